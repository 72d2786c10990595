/*
 * Stand-in for the vendor's persistence library: a condition on a column (value, comparator number,
 * case-sensitivity flag), or two conditions joined by AND / OR, possibly negated. The database
 * evaluates it through SQLGenerator; a DataObject evaluates it in memory on its rows.
 */
package com.adventnet.ds.query;

import java.io.Serializable;

public class Criteria implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private Column column;
	private Object value;
	private int comparator;
	private boolean caseSensitive = true;

	private Criteria leftCriteria;
	private Criteria rightCriteria;
	private String operator;

	private boolean negated;

	public Criteria(Column column, Object value, int comparator) {
		this(column, value, comparator, true);
	}

	public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
		this.column = column;
		this.value = value;
		this.comparator = comparator;
		this.caseSensitive = caseSensitive;
	}

	private Criteria(Criteria left, String operator, Criteria right) {
		this.leftCriteria = left;
		this.operator = operator;
		this.rightCriteria = right;
	}

	public Criteria and(Criteria criteria) {
		return criteria == null ? this : new Criteria(this, "AND", criteria);
	}

	public Criteria and(Column column, Object value, int comparator) {
		return and(new Criteria(column, value, comparator));
	}

	public Criteria or(Criteria criteria) {
		return criteria == null ? this : new Criteria(this, "OR", criteria);
	}

	public Criteria or(Column column, Object value, int comparator) {
		return or(new Criteria(column, value, comparator));
	}

	/** A copy of this criteria that holds where this one does not. */
	public Criteria negate() {
		Criteria c = (Criteria) clone();
		c.negated = !negated;
		return c;
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public Column getColumn() {
		return column;
	}

	public Object getValue() {
		return value;
	}

	public int getComparator() {
		return comparator;
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	public Criteria getLeftCriteria() {
		return leftCriteria;
	}

	public Criteria getRightCriteria() {
		return rightCriteria;
	}

	/** "AND" or "OR" for a compound criteria, null for a simple one. */
	public String getOperator() {
		return operator;
	}

	public boolean isNegate() {
		return negated;
	}

	@Override
	public String toString() {
		String s;
		if (operator != null) {
			s = "(" + leftCriteria + " " + operator + " " + rightCriteria + ")";
		} else {
			Object v = value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : value;
			s = "(" + column + " <" + comparator + (caseSensitive ? "" : ",i") + "> " + v + ")";
		}
		return negated ? "NOT " + s : s;
	}
}
