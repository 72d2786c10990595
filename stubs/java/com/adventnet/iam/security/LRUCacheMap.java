/*
 * Stand-in for the vendor's security filter library: a bounded map that drops its least recently
 * used entry beyond maxSize, and entries not used for the expiry time, when new ones are put.
 */
package com.adventnet.iam.security;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class LRUCacheMap<K, V> {

	public static class ValueWrap<K, V> {
		public final K key;
		public final V value;
		long lastAccessTimeInMillis;

		ValueWrap(K key, V value, long lastAccessTimeInMillis) {
			this.key = key;
			this.value = value;
			this.lastAccessTimeInMillis = lastAccessTimeInMillis;
		}
	}

	private final int maxSize;
	private final long expiryInMillis;
	private final LinkedHashMap<K, ValueWrap<K, V>> map;

	public LRUCacheMap(int maxSize, int initialCapacity, long expiry, TimeUnit unit) {
		this.maxSize = maxSize;
		this.expiryInMillis = unit.toMillis(expiry);
		this.map = new LinkedHashMap<K, ValueWrap<K, V>>(initialCapacity, 0.75f, true);
	}

	public synchronized V put(K key, V value) {
		long now = System.currentTimeMillis();
		ValueWrap<K, V> old = map.put(key, new ValueWrap<K, V>(key, value, now));
		Iterator<ValueWrap<K, V>> it = map.values().iterator();
		while (it.hasNext()) {
			ValueWrap<K, V> eldest = it.next();
			if (map.size() > maxSize || now - eldest.lastAccessTimeInMillis > expiryInMillis) {
				it.remove();
			} else {
				break;
			}
		}
		return old != null ? old.value : null;
	}

	public synchronized V remove(K key) {
		ValueWrap<K, V> old = map.remove(key);
		return old != null ? old.value : null;
	}

	/** A copy of the entries, so the caller may remove keys while it walks them. */
	public synchronized Set<Map.Entry<K, ValueWrap<K, V>>> getAllEntriesSet() {
		Set<Map.Entry<K, ValueWrap<K, V>>> entries = new LinkedHashSet<Map.Entry<K, ValueWrap<K, V>>>();
		for (Map.Entry<K, ValueWrap<K, V>> entry : map.entrySet()) {
			entries.add(new AbstractMap.SimpleImmutableEntry<K, ValueWrap<K, V>>(entry));
		}
		return entries;
	}
}
