/*
 * Stand-in for the vendor's persistence library: one result row of Records.query, its columns
 * found by name in any letter case.
 */
package com.zoho.mickey.ds;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class Record {

	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	void put(String columnName, Object value) {
		values.put(columnName.toLowerCase(Locale.ROOT), value);
	}

	public Object get(String columnName) {
		return values.get(columnName.toLowerCase(Locale.ROOT));
	}

	public Object getObject(String columnName) {
		return get(columnName);
	}

	public String getString(String columnName) {
		Object v = get(columnName);
		return v == null ? null : v.toString();
	}

	public Long getAsLong(String columnName) {
		Object v = get(columnName);
		if (v == null || v instanceof Long) {
			return (Long) v;
		}
		return v instanceof Number ? Long.valueOf(((Number) v).longValue()) : Long.valueOf(v.toString().trim());
	}

	public Integer getAsInt(String columnName) {
		Object v = get(columnName);
		if (v == null || v instanceof Integer) {
			return (Integer) v;
		}
		return v instanceof Number ? Integer.valueOf(((Number) v).intValue()) : Integer.valueOf(v.toString().trim());
	}

	public Boolean getAsBoolean(String columnName) {
		Object v = get(columnName);
		if (v == null || v instanceof Boolean) {
			return (Boolean) v;
		}
		return v instanceof Number ? Boolean.valueOf(((Number) v).intValue() != 0) : Boolean.valueOf(v.toString().trim());
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
