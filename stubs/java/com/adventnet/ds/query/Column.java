/*
 * Stand-in for the vendor's persistence library: a column of a query, named by table alias and
 * column name, with an optional column alias, COUNT/DISTINCT, or a constant "function" column.
 */
package com.adventnet.ds.query;

import java.io.Serializable;

public class Column implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	/** getFunction(): no function. */
	public static final int NONE = 0;
	/** getFunction(): COUNT(...), an aggregate. */
	public static final int COUNT = 1;
	/** getFunction(): MAX(...), an aggregate. */
	public static final int MAX = 2;

	private String tableAlias;
	private String columnName;
	private String columnAlias;
	private int function = NONE;
	private boolean distinct;
	private String functionName;
	private Object[] functionArgs;
	private String dataType;

	public Column(String tableAlias, String columnName) {
		this.tableAlias = tableAlias;
		this.columnName = columnName;
	}

	public Column(String tableAlias, String columnName, String columnAlias) {
		this(tableAlias, columnName);
		this.columnAlias = columnAlias;
	}

	public static Column getColumn(String tableAlias, String columnName) {
		return new Column(tableAlias, columnName);
	}

	public static Column getColumn(String tableAlias, String columnName, String columnAlias) {
		return new Column(tableAlias, columnName, columnAlias);
	}

	/** A column whose value the database computes: DUMMY_COL gives its first argument as a constant. */
	public static Column createFunction(String functionName, Object[] args) {
		Column c = new Column(null, functionName);
		c.functionName = functionName;
		c.functionArgs = args;
		return c;
	}

	/** COUNT over this column (COUNT(*) for "*", COUNT(DISTINCT x) after distinct()). */
	public Column count() {
		Column c = copy();
		c.function = COUNT;
		c.columnAlias = null;
		return c;
	}

	/** MAX over this column. */
	public Column maximum() {
		Column c = copy();
		c.function = MAX;
		return c;
	}

	public Column distinct() {
		Column c = copy();
		c.distinct = true;
		return c;
	}

	private Column copy() {
		try {
			return (Column) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Object clone() {
		return copy();
	}

	public String getTableAlias() {
		return tableAlias;
	}

	public String getColumnName() {
		return columnName;
	}

	public String getColumnAlias() {
		return columnAlias;
	}

	public void setColumnAlias(String columnAlias) {
		this.columnAlias = columnAlias;
	}

	public int getFunction() {
		return function;
	}

	public boolean isDistinct() {
		return distinct;
	}

	public String getFunctionName() {
		return functionName;
	}

	public Object[] getFunctionArgs() {
		return functionArgs;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	@Override
	public String toString() {
		String name = (tableAlias == null ? "" : tableAlias + ".") + columnName;
		if (distinct) {
			name = "DISTINCT " + name;
		}
		if (function == COUNT) {
			name = "COUNT(" + name + ")";
		} else if (function == MAX) {
			name = "MAX(" + name + ")";
		}
		return columnAlias == null ? name : name + " AS " + columnAlias;
	}
}
