/*
 * Stand-in for the vendor's persistence library: a table of a query, by name and optional alias.
 */
package com.adventnet.ds.query;

import java.io.Serializable;

public class Table implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private final String tableName;
	private final String tableAlias;

	public Table(String tableName) {
		this(tableName, null);
	}

	public Table(String tableName, String tableAlias) {
		this.tableName = tableName;
		this.tableAlias = tableAlias;
	}

	public static Table getTable(String tableName) {
		return new Table(tableName);
	}

	public static Table getTable(String tableName, String tableAlias) {
		return new Table(tableName, tableAlias);
	}

	public String getTableName() {
		return tableName;
	}

	/** The alias, or the table name when the table has none. */
	public String getTableAlias() {
		return tableAlias == null ? tableName : tableAlias;
	}

	@Override
	public String toString() {
		return tableAlias == null ? tableName : tableName + " " + tableAlias;
	}
}
