/*
 * Stand-in for the vendor's persistence library: a join of two tables, on column lists or on a
 * criteria, with the join type number the callers use (2 inner, 1 left).
 */
package com.adventnet.ds.query;

import java.io.Serializable;

public class Join implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	public static final int LEFT_JOIN = 1;
	public static final int INNER_JOIN = 2;

	private final Table baseTable;
	private final Table referencedTable;
	private final String[] baseColumns;
	private final String[] referencedColumns;
	private final Criteria criteria;
	private final int joinType;

	public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
		this(Table.getTable(baseTable), Table.getTable(referencedTable), baseColumns, referencedColumns, joinType);
	}

	public Join(Table baseTable, Table referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
		this.baseTable = baseTable;
		this.referencedTable = referencedTable;
		this.baseColumns = baseColumns;
		this.referencedColumns = referencedColumns;
		this.criteria = null;
		this.joinType = joinType;
	}

	public Join(Table baseTable, Table referencedTable, Criteria criteria, int joinType) {
		this.baseTable = baseTable;
		this.referencedTable = referencedTable;
		this.baseColumns = null;
		this.referencedColumns = null;
		this.criteria = criteria;
		this.joinType = joinType;
	}

	public Join(String baseTable, String referencedTable, Criteria criteria, int joinType) {
		this(Table.getTable(baseTable), Table.getTable(referencedTable), criteria, joinType);
	}

	public Table getBaseTable() {
		return baseTable;
	}

	public Table getReferencedTable() {
		return referencedTable;
	}

	public String[] getBaseTableColumns() {
		return baseColumns;
	}

	public String[] getReferencedTableColumns() {
		return referencedColumns;
	}

	public Criteria getCriteria() {
		return criteria;
	}

	public int getJoinType() {
		return joinType;
	}
}
