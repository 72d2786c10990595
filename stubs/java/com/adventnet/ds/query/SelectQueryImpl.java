/*
 * Stand-in for the vendor's persistence library: the select query (see SelectQuery).
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {

	private static final long serialVersionUID = 1L;

	private Table baseTable;
	private ArrayList<Column> selectColumns = new ArrayList<Column>();
	private ArrayList<Join> joins = new ArrayList<Join>();
	private Criteria criteria;
	private ArrayList<SortColumn> sortColumns = new ArrayList<SortColumn>();
	private GroupByClause groupByClause;
	private Range range;
	private boolean distinct;

	public SelectQueryImpl(Table baseTable) {
		this.baseTable = baseTable;
	}

	public SelectQueryImpl(String baseTableName) {
		this(Table.getTable(baseTableName));
	}

	public Table getBaseTable() {
		return baseTable;
	}

	@Override
	public void addSelectColumn(Column column) {
		selectColumns.add(column);
	}

	@Override
	public void addSelectColumns(List columns) {
		for (Object c : columns) {
			selectColumns.add((Column) c);
		}
	}

	@Override
	public List<Column> getSelectColumns() {
		return new ArrayList<Column>(selectColumns);
	}

	@Override
	public Column getSelectColumn(int index) {
		return selectColumns.get(index);
	}

	@Override
	public void removeSelectColumn(int index) {
		selectColumns.remove(index);
	}

	@Override
	public void addJoin(Join join) {
		joins.add(join);
	}

	@Override
	public List<Join> getJoins() {
		return new ArrayList<Join>(joins);
	}

	/** The base table, then each table that a join brings in. */
	@Override
	public List<Table> getTableList() {
		List<Table> tables = new ArrayList<Table>();
		tables.add(baseTable);
		for (Join join : joins) {
			tables.add(join.getReferencedTable());
		}
		return tables;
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
	public void addSortColumn(SortColumn sortColumn) {
		sortColumns.add(sortColumn);
	}

	@Override
	public void addSortColumns(List sortColumns) {
		for (Object s : sortColumns) {
			this.sortColumns.add((SortColumn) s);
		}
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
	public void setGroupByClause(GroupByClause groupByClause) {
		this.groupByClause = groupByClause;
	}

	@Override
	public GroupByClause getGroupByClause() {
		return groupByClause;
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
	public void setDistinct(boolean distinct) {
		this.distinct = distinct;
	}

	@Override
	public boolean isDistinct() {
		return distinct;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Object clone() {
		try {
			SelectQueryImpl q = (SelectQueryImpl) super.clone();
			q.selectColumns = (ArrayList<Column>) selectColumns.clone();
			q.joins = (ArrayList<Join>) joins.clone();
			q.sortColumns = (ArrayList<SortColumn>) sortColumns.clone();
			return q;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return com.adventnet.db.adapter.SQLGenerator.getInstance().getSQLForSelect(this);
	}
}
