/*
 * Stand-in for the vendor's persistence library: what a select and a union have in common
 * (sort columns and a range); the comparator numbers come with it.
 */
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.List;

public interface Query extends QueryConstants, Serializable, Cloneable {

	void addSortColumn(SortColumn sortColumn);

	/** A copy of the sort columns: removing while iterating it is safe. */
	List<SortColumn> getSortColumns();

	void removeSortColumn(SortColumn sortColumn);

	void setRange(Range range);

	Range getRange();

	Object clone();
}
