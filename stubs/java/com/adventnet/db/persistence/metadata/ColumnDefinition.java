/*
 * Stand-in for the vendor's persistence library: a column's metadata. The data type is named as
 * the callers compare it: CHAR (text and varchar), INTEGER, BIGINT, BOOLEAN, SMALLINT, DOUBLE,
 * DECIMAL, TIMESTAMP, DATE, BLOB.
 */
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;

public class ColumnDefinition implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	/** getMaxLength() of a text column with no declared length. */
	public static final int UNLIMITED_LENGTH = Integer.MAX_VALUE;

	private String tableName;
	private String columnName;
	private String description;
	private String dataType;
	private int maxLength = UNLIMITED_LENGTH;
	private int sqlType;
	private int precision;
	private boolean nullable = true;
	private Object defaultValue;
	private UniqueValueGeneration uniqueValueGeneration;

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public int getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	/** The java.sql.Types number. */
	public int getSQLType() {
		return sqlType;
	}

	public void setSQLType(int sqlType) {
		this.sqlType = sqlType;
	}

	public int getPrecision() {
		return precision;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public boolean isNullable() {
		return nullable;
	}

	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	/** Non-null for a column whose values the database generates. */
	public UniqueValueGeneration getUniqueValueGeneration() {
		return uniqueValueGeneration;
	}

	public void setUniqueValueGeneration(UniqueValueGeneration uniqueValueGeneration) {
		this.uniqueValueGeneration = uniqueValueGeneration;
	}

	@Override
	public String toString() {
		return columnName + " " + dataType;
	}
}
