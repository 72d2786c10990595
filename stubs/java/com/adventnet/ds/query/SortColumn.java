/*
 * Stand-in for the vendor's persistence library: an ORDER BY entry.
 */
package com.adventnet.ds.query;

import java.io.Serializable;

public class SortColumn implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private final Column column;
	private final boolean ascending;

	public SortColumn(Column column, boolean ascending) {
		this.column = column;
		this.ascending = ascending;
	}

	public SortColumn(String tableAlias, String columnName, boolean ascending) {
		this(Column.getColumn(tableAlias, columnName), ascending);
	}

	public Column getColumn() {
		return column;
	}

	public boolean isAscending() {
		return ascending;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SortColumn)) {
			return false;
		}
		SortColumn s = (SortColumn) o;
		return ascending == s.ascending && String.valueOf(column).equals(String.valueOf(s.column));
	}

	@Override
	public int hashCode() {
		return String.valueOf(column).hashCode();
	}
}
