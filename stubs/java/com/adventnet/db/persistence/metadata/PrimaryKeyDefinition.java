/*
 * Stand-in for the vendor's persistence library: a table's primary key (name and columns).
 */
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PrimaryKeyDefinition implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String tableName;
	private final List<String> columnList = new ArrayList<String>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public void addColumnName(String columnName) {
		columnList.add(columnName);
	}

	public List<String> getColumnList() {
		return columnList;
	}
}
