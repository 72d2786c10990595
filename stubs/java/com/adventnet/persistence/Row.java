/*
 * Stand-in for the vendor's persistence library: one row of a table. Column names are matched in
 * any letter case and answered in the code's spelling. A new Row(table) holds every column of the
 * table (null), with a UniqueValueHolder in each column the database generates. set() gives a
 * value the Java type of its column (BIGINT Long, INTEGER Integer, BOOLEAN Boolean, text String).
 * A row read from the database remembers its values, so that Persistence.update writes only what
 * changed.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class Row implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = Logger.getLogger(Row.class.getName());

	private final String tableName;
	/** lower-case name -> the code's spelling, in column order */
	private LinkedHashMap<String, String> columns = new LinkedHashMap<String, String>();
	private HashMap<String, Object> values = new HashMap<String, Object>();
	/** the values as the database holds them; null for a row not in the database */
	private HashMap<String, Object> original;
	private transient TableDefinition definition;
	/** the rows that a join read together with this one, by lower-case table name and alias */
	private transient HashMap<String, List<Row>> joinedRows;

	public Row(String tableName) {
		this.tableName = tableName;
		this.definition = definitionOf(tableName);
		if (definition != null) {
			for (ColumnDefinition col : definition.getColumnList()) {
				String key = key(col.getColumnName());
				columns.put(key, col.getColumnName());
				if (col.getUniqueValueGeneration() != null) {
					values.put(key, new UniqueValueHolder(tableName, col.getColumnName(), col.getUniqueValueGeneration().getGeneratorName()));
				}
			}
		}
	}

	/** A row of no table yet, to be replaced by one found. */
	public Row() {
		this.tableName = null;
	}

	/** A row read from the database: only the columns read. */
	Row(String tableName, TableDefinition definition) {
		this.tableName = tableName;
		this.definition = definition;
	}

	public String getTableName() {
		return tableName;
	}

	public Object get(String columnName) {
		return values.get(key(columnName));
	}

	public void set(String columnName, Object value) {
		String key = key(columnName);
		String spelt = columns.get(key);
		if (spelt == null) {
			columns.put(key, columnName);
		}
		values.put(key, convert(spelt == null ? columnName : spelt, value));
	}

	public String getString(String columnName) {
		Object v = get(columnName);
		return v == null ? null : v.toString();
	}

	public Long getLong(String columnName) {
		Object v = value(columnName);
		if (v == null || v instanceof Long) {
			return (Long) v;
		}
		return v instanceof Number ? Long.valueOf(((Number) v).longValue()) : Long.valueOf(v.toString().trim());
	}

	public Integer getInt(String columnName) {
		Object v = value(columnName);
		if (v == null || v instanceof Integer) {
			return (Integer) v;
		}
		return v instanceof Number ? Integer.valueOf(((Number) v).intValue()) : Integer.valueOf(v.toString().trim());
	}

	public Boolean getBoolean(String columnName) {
		Object v = get(columnName);
		if (v == null || v instanceof Boolean) {
			return (Boolean) v;
		}
		return v instanceof Number ? Boolean.valueOf(((Number) v).intValue() != 0) : Boolean.valueOf(v.toString().trim());
	}

	/** The row as a JSON object: column name (in the code's spelling) to value. */
	public JSONObject getAsJSON() {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, String> c : columns.entrySet()) {
			json.put(c.getValue(), value(c.getValue()) == null ? JSONObject.NULL : value(c.getValue()));
		}
		return json;
	}

	/** The names of the row's columns, in the code's spelling. */
	public List<String> getColumns() {
		return new ArrayList<String>(columns.values());
	}

	@Override
	@SuppressWarnings("unchecked")
	public Object clone() {
		try {
			Row r = (Row) super.clone();
			r.columns = (LinkedHashMap<String, String>) columns.clone();
			r.values = (HashMap<String, Object>) values.clone();
			r.original = original == null ? null : (HashMap<String, Object>) original.clone();
			return r;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(tableName).append(":{");
		boolean first = true;
		for (Map.Entry<String, String> c : columns.entrySet()) {
			if (!first) {
				sb.append(", ");
			}
			first = false;
			sb.append(c.getValue()).append('=').append(values.get(c.getKey()));
		}
		return sb.append('}').toString();
	}

	// ---- for the layer ----

	/** Sets a value read from the database, as it is. */
	void load(String columnName, Object value) {
		String key = key(columnName);
		if (!columns.containsKey(key)) {
			columns.put(key, columnName);
		}
		values.put(key, value);
	}

	/** Marks the row as the database now holds it. */
	void markSaved() {
		original = new HashMap<String, Object>(values);
	}

	/** Marks a row that the database holds but whose earlier values are unknown. */
	void markToUpdate() {
		original = new HashMap<String, Object>();
	}

	boolean isSaved() {
		return original != null;
	}

	/** The columns whose value differs from the database's. */
	List<String> changedColumns() {
		List<String> changed = new ArrayList<String>();
		for (Map.Entry<String, String> c : columns.entrySet()) {
			Object now = values.get(c.getKey());
			if (original == null || !original.containsKey(c.getKey()) ? now != null : !same(now, original.get(c.getKey()))) {
				changed.add(c.getValue());
			}
		}
		return changed;
	}

	/** The value that the database holds for the column (the current one when unknown). */
	Object savedValue(String columnName) {
		String key = key(columnName);
		return original != null && original.containsKey(key) ? original.get(key) : values.get(key);
	}

	/** Remembers a row that a join read together with this one. */
	void join(String tableOrAlias, Row other) {
		if (joinedRows == null) {
			joinedRows = new HashMap<String, List<Row>>();
		}
		String key = tableOrAlias.toLowerCase(Locale.ROOT);
		List<Row> rows = joinedRows.get(key);
		if (rows == null) {
			rows = new ArrayList<Row>();
			joinedRows.put(key, rows);
		}
		for (Row r : rows) {
			if (r == other) {
				return;
			}
		}
		rows.add(other);
	}

	/** The rows of a table that a join read together with this one; null when none is known. */
	List<Row> joined(String tableOrAlias) {
		return joinedRows == null ? null : joinedRows.get(tableOrAlias.toLowerCase(Locale.ROOT));
	}

	TableDefinition getDefinition() {
		if (definition == null) {
			definition = definitionOf(tableName);
		}
		return definition;
	}

	static String key(String columnName) {
		return columnName.toLowerCase(Locale.ROOT);
	}

	private Object value(String columnName) {
		Object v = get(columnName);
		return v instanceof UniqueValueHolder ? ((UniqueValueHolder) v).getValue() : v;
	}

	private static boolean same(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	private static TableDefinition definitionOf(String tableName) {
		if (tableName == null) {
			return null;
		}
		try {
			return MetaDataUtil.getTableDefinitionByName(tableName);
		} catch (Exception e) {
			LOGGER.log(Level.FINE, "No definition for " + tableName, e);
			return null;
		}
	}

	/** The value in the Java type of the column, when the table's definition is known. */
	private Object convert(String columnName, Object value) {
		if (value == null || value instanceof UniqueValueHolder || getDefinition() == null) {
			return value;
		}
		ColumnDefinition col = definition.getColumnDefinitionByName(columnName);
		if (col == null) {
			return value;
		}
		String type = col.getDataType();
		try {
			if ("BIGINT".equals(type)) {
				if (value instanceof Number) {
					return Long.valueOf(((Number) value).longValue());
				}
				if (value instanceof String && !((String) value).trim().isEmpty()) {
					return Long.valueOf(((String) value).trim());
				}
			} else if ("INTEGER".equals(type) || "SMALLINT".equals(type)) {
				if (value instanceof Number) {
					return Integer.valueOf(((Number) value).intValue());
				}
				if (value instanceof String && !((String) value).trim().isEmpty()) {
					return Integer.valueOf(((String) value).trim());
				}
			} else if ("BOOLEAN".equals(type)) {
				if (value instanceof String) {
					return Boolean.valueOf(((String) value).trim());
				}
				if (value instanceof Number) {
					return Boolean.valueOf(((Number) value).intValue() != 0);
				}
			} else if ("CHAR".equals(type) && !(value instanceof String)) {
				return value.toString();
			}
		} catch (NumberFormatException e) {
			// kept as given: the database refuses it when the row is written
		}
		return value;
	}
}
