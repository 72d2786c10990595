package com.adventnet.sym.adsm.common.server.util;

/**
 * The page of a long list that a screen shows: the first row (1-based), the number of rows, and
 * the column and direction the list is sorted by.
 */
public class PageNavigation {

	private int startIndex;
	private int range;
	private String sortColumn;
	private boolean ascending;

	public PageNavigation(int startIndex, int range, String sortColumn, boolean ascending) {
		this.startIndex = startIndex;
		this.range = range;
		this.sortColumn = sortColumn;
		this.ascending = ascending;
	}
}
