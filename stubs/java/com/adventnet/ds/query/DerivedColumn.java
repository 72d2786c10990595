/*
 * Stand-in for the vendor's persistence library: a sub-query used as a value, e.g. the right side
 * of an IN / NOT IN criteria.
 */
package com.adventnet.ds.query;

public class DerivedColumn extends Column {

	private static final long serialVersionUID = 1L;

	private final Query subQuery;

	public DerivedColumn(String columnAlias, Query subQuery) {
		super(null, columnAlias, columnAlias);
		this.subQuery = subQuery;
	}

	public Query getSubQuery() {
		return subQuery;
	}
}
