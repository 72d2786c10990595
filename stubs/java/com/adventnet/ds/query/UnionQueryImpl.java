/*
 * Stand-in for the vendor's persistence library: the union query (see UnionQuery).
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class UnionQueryImpl implements UnionQuery {

	private static final long serialVersionUID = 1L;

	private final Query leftQuery;
	private final Query rightQuery;
	private final boolean unionAll;
	private ArrayList<SortColumn> sortColumns = new ArrayList<SortColumn>();
	private Range range;

	public UnionQueryImpl(Query leftQuery, Query rightQuery, boolean unionAll) {
		this.leftQuery = leftQuery;
		this.rightQuery = rightQuery;
		this.unionAll = unionAll;
	}

	@Override
	public UnionQuery union(Query query, boolean all) {
		return new UnionQueryImpl(this, query, all);
	}

	@Override
	public Query getLeftQuery() {
		return leftQuery;
	}

	@Override
	public Query getRightQuery() {
		return rightQuery;
	}

	@Override
	public boolean isUnionAll() {
		return unionAll;
	}

	@Override
	public void addSortColumn(SortColumn sortColumn) {
		sortColumns.add(sortColumn);
	}

	@Override
	public List<SortColumn> getSortColumns() {
		return new ArrayList<SortColumn>(sortColumns);
	}

	@Override
	public void removeSortColumn(SortColumn sortColumn) {
		sortColumns.remove(sortColumn);
	}

	@Override
	public void setRange(Range range) {
		this.range = range;
	}

	@Override
	public Range getRange() {
		return range;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Object clone() {
		try {
			UnionQueryImpl q = (UnionQueryImpl) super.clone();
			q.sortColumns = (ArrayList<SortColumn>) sortColumns.clone();
			return q;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
