/*
 * Stand-in for the vendor's persistence library: a page of a select, from a 1-based start index
 * (0 is taken as 1) and a number of rows (0 or less: no limit).
 */
package com.adventnet.ds.query;

import java.io.Serializable;

public class Range implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private final int startIndex;
	private final int numOfObjects;

	public Range(int startIndex, int numOfObjects) {
		this.startIndex = startIndex;
		this.numOfObjects = numOfObjects;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public int getNumberOfObjects() {
		return numOfObjects;
	}
}
