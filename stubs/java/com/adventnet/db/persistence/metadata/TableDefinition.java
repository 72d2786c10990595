/*
 * Stand-in for the vendor's persistence library: a table's metadata (columns in order, primary
 * key). Column lookups ignore letter case, since PostgreSQL folds unquoted names.
 */
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TableDefinition implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private String tableName;
	private String moduleName;
	private final List<ColumnDefinition> columnList = new ArrayList<ColumnDefinition>();
	private PrimaryKeyDefinition primaryKey;

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getModuleName() {
		return moduleName;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	public void addColumnDefinition(ColumnDefinition columnDefinition) {
		columnList.add(columnDefinition);
	}

	public List<ColumnDefinition> getColumnList() {
		return columnList;
	}

	public List<String> getColumnNames() {
		List<String> names = new ArrayList<String>();
		for (ColumnDefinition c : columnList) {
			names.add(c.getColumnName());
		}
		return names;
	}

	public ColumnDefinition getColumnDefinitionByName(String columnName) {
		for (ColumnDefinition c : columnList) {
			if (c.getColumnName().equalsIgnoreCase(columnName)) {
				return c;
			}
		}
		return null;
	}

	public boolean hasColumn(String columnName) {
		return getColumnDefinitionByName(columnName) != null;
	}

	public PrimaryKeyDefinition getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(PrimaryKeyDefinition primaryKey) {
		this.primaryKey = primaryKey;
	}

	@Override
	public String toString() {
		return tableName + columnList;
	}
}
