/*
 * Keeps one thread-safe int counter per constant of an enum in an AtomicIntegerArray indexed by
 * ordinal. The array is sized to the constant count. reset swaps in a fresh zeroed array, and
 * getNumbers copies each current count into a map sorted in enum declaration order.
 */
package com.adventnet.iam.security;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicIntegerArray;

public class Metrics<E extends Enum>
{
	private E[] values; 
	
	private AtomicIntegerArray array;
	
	public Metrics(Class<E> enumClass)
	{
		 values = enumClass.getEnumConstants();
		 // reset sizes the array from values, so values must be assigned before this call.
		 reset();
	}
	
	public void inc( E name )
	{
		int index = name.ordinal();
		array.incrementAndGet(index);
	}
	
	public void inc( E name, int delta )
	{
		int index = name.ordinal();
		array.getAndAdd(index, delta);
	}
	
	public void set( E name, int value )
	{
		int index = name.ordinal();
		array.set(index, value);
	}
	
	public int getAndSet( E name, int value )
	{
		int index = name.ordinal();
		return array.getAndSet(index, value);
	}
	
	public  int get(E name )
	{
		int index = name.ordinal();
		return array.get( index );
	}
	
	public void reset()
	{
		array = new AtomicIntegerArray(values.length);
	}
	
	public Map<E, Integer> getNumbers()
	{
		Map<E, Integer> map = new TreeMap<>();
		for(E key : values)
		{
			map.put( key , get( key ));
		}
		return map;
	}
}
