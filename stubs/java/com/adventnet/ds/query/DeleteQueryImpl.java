/*
 * Stand-in for the vendor's persistence library: the delete query (see DeleteQuery).
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class DeleteQueryImpl implements DeleteQuery {

	private static final long serialVersionUID = 1L;

	private final String tableName;
	private final List<Join> joins = new ArrayList<Join>();
	private Criteria criteria;
	private int limit = -1;

	public DeleteQueryImpl(String tableName) {
		this.tableName = tableName;
	}

	public DeleteQueryImpl(Table table) {
		this(table.getTableName());
	}

	@Override
	public String getTableName() {
		return tableName;
	}

	@Override
	public void addJoin(Join join) {
		joins.add(join);
	}

	@Override
	public List<Join> getJoins() {
		return joins;
	}

	@Override
	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	@Override
	public Criteria getCriteria() {
		return criteria;
	}

	@Override
	public void setLimit(int limit) {
		this.limit = limit;
	}

	/** The most rows to delete, -1 for no limit. */
	@Override
	public int getLimit() {
		return limit;
	}
}
