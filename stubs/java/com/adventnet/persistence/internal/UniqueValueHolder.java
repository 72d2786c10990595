/*
 * Stand-in for the vendor's persistence library: the place of a value that the database generates
 * (a BIGSERIAL column) in a new Row. Rows may share one holder; the value is taken from the
 * column's sequence by DataAccess.generateValues / fillGeneratedValues or when the row is added,
 * and every row that holds it gets the same value.
 */
package com.adventnet.persistence.internal;

import java.io.Serializable;

public class UniqueValueHolder implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String tableName;
	private final String columnName;
	private final String generatorName;
	private Object value;

	public UniqueValueHolder(String tableName, String columnName, String generatorName) {
		this.tableName = tableName;
		this.columnName = columnName;
		this.generatorName = generatorName;
	}

	public String getTableName() {
		return tableName;
	}

	public String getColumnName() {
		return columnName;
	}

	/** The sequence the value comes from. */
	public String getGeneratorName() {
		return generatorName;
	}

	/** The generated value, null until it is generated. */
	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value != null ? value.toString() : "UVH@" + tableName + "." + columnName;
	}
}
