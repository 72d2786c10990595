/*
 * Stand-in for the vendor's persistence library: loads many rows into one existing table. Values
 * of a row are set by column name, or by column position (from 1) in the table; flush() ends the
 * row; rows are inserted a buffer at a time, and close() inserts the rest.
 */
package com.adventnet.ds.query;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BulkLoad {

	private final String tableName;
	private int bufferSize = 100;
	private boolean dataTypeCheck;
	private boolean tempTable;
	private LinkedHashMap<String, Object> current = new LinkedHashMap<String, Object>();
	private final List<LinkedHashMap<String, Object>> buffer = new ArrayList<LinkedHashMap<String, Object>>();
	private TableDefinition definition;

	public BulkLoad(String tableName) {
		this.tableName = tableName;
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = Math.max(1, bufferSize);
	}

	/** With the check on, each value is turned into its column's type before it is written. */
	public void enableDataTypeCheck(boolean check) {
		this.dataTypeCheck = check;
	}

	/** Marks the table as a temporary work table, which the caller creates and drops. */
	public void createTempTable(boolean temp) {
		this.tempTable = temp;
	}

	public void setString(String columnName, String value) throws MetaDataException {
		set(columnName, value);
	}

	public void setInt(int columnIndex, int value) throws MetaDataException {
		List<ColumnDefinition> columns = definition().getColumnList();
		if (columnIndex < 1 || columnIndex > columns.size()) {
			throw new MetaDataException("No column " + columnIndex + " in " + tableName);
		}
		set(columns.get(columnIndex - 1).getColumnName(), Integer.valueOf(value));
	}

	/** Ends the current row; a full buffer is written. */
	public void flush() throws SQLException {
		if (!current.isEmpty()) {
			buffer.add(current);
			current = new LinkedHashMap<String, Object>();
		}
		if (buffer.size() >= bufferSize) {
			write();
		}
	}

	/** Writes the rows not written yet. */
	public void close() throws SQLException {
		if (!current.isEmpty()) {
			buffer.add(current);
			current = new LinkedHashMap<String, Object>();
		}
		write();
	}

	private void set(String columnName, Object value) throws MetaDataException {
		if (dataTypeCheck && value != null) {
			ColumnDefinition col = definition().getColumnDefinitionByName(columnName);
			if (col == null) {
				throw new MetaDataException("No column " + columnName + " in " + tableName);
			}
			value = MetaDataUtil.convert(value.toString(), col.getDataType());
		}
		current.put(columnName, value);
	}

	private TableDefinition definition() throws MetaDataException {
		if (definition == null) {
			definition = MetaDataUtil.getTableDefinitionByName(tableName);
			if (definition == null) {
				throw new MetaDataException("No table " + tableName + (tempTable ? " (the temporary table is not created yet)" : ""));
			}
		}
		return definition;
	}

	private void write() throws SQLException {
		if (buffer.isEmpty()) {
			return;
		}
		Connection con = RelationalAPI.getInstance().getConnection();
		try {
			con.setAutoCommit(false);
			String sql = null;
			PreparedStatement ps = null;
			try {
				for (Map<String, Object> row : buffer) {
					StringBuilder sb = new StringBuilder("INSERT INTO ").append(tableName).append(" (").append(String.join(", ", row.keySet())).append(") VALUES (");
					for (int i = 0; i < row.size(); i++) {
						sb.append(i == 0 ? "?" : ", ?");
					}
					String next = sb.append(")").toString();
					if (!next.equals(sql)) {
						if (ps != null) {
							ps.executeBatch();
							ps.close();
						}
						sql = next;
						ps = con.prepareStatement(sql);
					}
					SQLGenerator.bind(ps, new ArrayList<Object>(row.values()));
					ps.addBatch();
				}
				if (ps != null) {
					ps.executeBatch();
				}
			} finally {
				if (ps != null) {
					ps.close();
				}
			}
			con.commit();
			buffer.clear();
		} finally {
			con.close();
		}
	}
}
