/*
 * Stand-in for the vendor's persistence library: reads and writes DataObjects over JDBC on this
 * machine's PostgreSQL (the database that PersistenceInitializer.initialize opens from
 * conf/database_params.conf).
 *
 * The one instance: Persistence.getInstance(). Product code reaches it through
 * CommonUtil.getPersistence(); DataAccess offers the same calls statically.
 *
 * get(...) selects into a DataObject, one Row per table of the query and result row (rows of a
 * table repeated by a join are kept once). add / update write what the DataObject holds that the
 * database does not: new rows are inserted (generated keys written back into the Row), changed
 * rows updated by primary key, deleted rows deleted; all in one transaction.
 */
package com.adventnet.persistence;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Persistence {

	private static final Logger LOGGER = Logger.getLogger(Persistence.class.getName());
	private static final Persistence INSTANCE = new Persistence();

	protected Persistence() {
	}

	public static Persistence getInstance() {
		return INSTANCE;
	}

	public DataObject constructDataObject() {
		return new WritableDataObject();
	}

	// ---- reading ----

	public DataObject get(SelectQuery query) throws DataAccessException {
		SelectQueryImpl q = (SelectQueryImpl) query.clone();
		// the table (alias) each result column belongs to, and its name in the Row
		List<String[]> targets = new ArrayList<String[]>();
		Map<String, Table> tablesByAlias = new LinkedHashMap<String, Table>();
		for (Table t : q.getTableList()) {
			tablesByAlias.put(t.getTableAlias().toLowerCase(Locale.ROOT), t);
		}
		List<Column> columns = q.getSelectColumns();
		while (q.getSelectColumns().size() > 0) {
			q.removeSelectColumn(0);
		}
		if (columns.isEmpty()) {
			columns.add(Column.getColumn(null, "*"));
		}
		for (Column c : columns) {
			if ("*".equals(c.getColumnName()) && c.getFunction() == Column.NONE) {
				for (Table t : tablesByAlias.values()) {
					if (c.getTableAlias() == null || c.getTableAlias().equalsIgnoreCase(t.getTableAlias())) {
						for (String name : columnNames(t)) {
							q.addSelectColumn(Column.getColumn(t.getTableAlias(), name));
							targets.add(new String[] { t.getTableAlias(), name });
						}
					}
				}
			} else {
				q.addSelectColumn(c);
				String alias = c.getTableAlias() != null ? c.getTableAlias() : q.getBaseTable().getTableAlias();
				String name = c.getFunction() != Column.NONE || c.getFunctionName() != null ? (c.getColumnAlias() != null ? c.getColumnAlias() : c.getColumnName()) : c.getColumnName();
				targets.add(new String[] { alias, name });
			}
		}
		List<Object> params = new ArrayList<Object>();
		String sql = SQLGenerator.getInstance().getSQLForSelect(q, params);
		DataObject result = new WritableDataObject();
		Connection con = null;
		try {
			con = RelationalAPI.getInstance().getConnection();
			PreparedStatement ps = con.prepareStatement(sql);
			try {
				SQLGenerator.bind(ps, params);
				ResultSet rs = ps.executeQuery();
				Map<String, Row> seen = new HashMap<String, Row>();
				while (rs.next()) {
					Map<String, Row> rows = new LinkedHashMap<String, Row>();
					for (int i = 0; i < targets.size(); i++) {
						String alias = targets.get(i)[0];
						Row row = rows.get(alias.toLowerCase(Locale.ROOT));
						if (row == null) {
							Table t = tablesByAlias.get(alias.toLowerCase(Locale.ROOT));
							String tableName = t != null ? t.getTableName() : alias;
							row = new Row(tableName, t instanceof DerivedTable ? null : definition(tableName));
							rows.put(alias.toLowerCase(Locale.ROOT), row);
						}
						row.load(targets.get(i)[1], read(rs, i + 1));
					}
					List<Row> tuple = new ArrayList<Row>();
					List<String> aliases = new ArrayList<String>();
					for (Map.Entry<String, Row> e : rows.entrySet()) {
						Row row = e.getValue();
						if (allNull(row)) {
							continue;
						}
						String id = e.getKey() + identity(row);
						Row held = seen.get(id);
						if (held == null) {
							seen.put(id, row);
							result.addLoaded(row);
							held = row;
						}
						tuple.add(held);
						aliases.add(e.getKey());
					}
					for (int a = 0; a < tuple.size(); a++) {
						for (int b = 0; b < tuple.size(); b++) {
							if (a != b) {
								tuple.get(a).join(aliases.get(b), tuple.get(b));
								tuple.get(a).join(tuple.get(b).getTableName(), tuple.get(b));
							}
						}
					}
				}
				rs.close();
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new DataAccessException(e.getMessage() + " [" + sql + "]", e);
		} finally {
			close(con);
		}
		return result;
	}

	public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
		SelectQuery q = new SelectQueryImpl(Table.getTable(tableName));
		q.addSelectColumn(Column.getColumn(null, "*"));
		q.setCriteria(criteria);
		return get(q);
	}

	/** The rows of a personality (see QueryConstructor) that the criteria selects. */
	public DataObject getForPersonality(String personalityName, Criteria criteria) throws DataAccessException {
		return get(QueryConstructor.getForPersonality(personalityName, criteria));
	}

	// ---- writing ----

	public DataObject add(DataObject dataObject) throws DataAccessException {
		return write(dataObject);
	}

	public DataObject update(DataObject dataObject) throws DataAccessException {
		return write(dataObject);
	}

	public int update(UpdateQuery query) throws DataAccessException {
		List<Object> params = new ArrayList<Object>();
		return executeUpdate(SQLGenerator.getInstance().getSQLForUpdate(query, params), params);
	}

	public int delete(DeleteQuery query) throws DataAccessException {
		List<Object> params = new ArrayList<Object>();
		return executeUpdate(SQLGenerator.getInstance().getSQLForDelete(query, params), params);
	}

	/** Deletes the rows of the criteria's table (the table of its first column) that it selects. */
	public int delete(Criteria criteria) throws DataAccessException {
		Criteria first = criteria;
		while (first.getColumn() == null) {
			first = first.getLeftCriteria();
		}
		DeleteQuery q = new DeleteQueryImpl(first.getColumn().getTableAlias());
		q.setCriteria(criteria);
		return delete(q);
	}

	public void createTable(String moduleName, TableDefinition tableDefinition) throws DataAccessException {
		String table = tableDefinition.getTableName();
		StringBuilder ddl = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table).append(" (");
		boolean first = true;
		for (ColumnDefinition c : tableDefinition.getColumnList()) {
			ddl.append(first ? "" : ", ").append(c.getColumnName()).append(' ').append(sqlType(c));
			if (!c.isNullable()) {
				ddl.append(" NOT NULL");
			}
			first = false;
		}
		PrimaryKeyDefinition pk = tableDefinition.getPrimaryKey();
		if (pk != null && !pk.getColumnList().isEmpty()) {
			ddl.append(", PRIMARY KEY (").append(String.join(", ", pk.getColumnList())).append(")");
		}
		ddl.append(")");
		MetaDataUtil.learnSpelling(ddl.toString());
		List<Object> params = new ArrayList<Object>();
		params.add(table);
		params.add(moduleName != null ? moduleName : tableDefinition.getModuleName());
		try {
			RelationalAPI.getInstance().execute(ddl.toString());
			executeUpdate("INSERT INTO TableDetails (TABLE_NAME, MODULE_NAME, CREATETABLE) VALUES (?, ?, TRUE) ON CONFLICT (TABLE_NAME) DO NOTHING", params);
		} catch (SQLException e) {
			throw new DataAccessException(e.getMessage() + " [" + ddl + "]", e);
		} finally {
			MetaDataUtil.forget(table);
		}
	}

	public void dropTable(String tableName) throws DataAccessException {
		try {
			RelationalAPI.getInstance().execute("DROP TABLE IF EXISTS " + tableName);
		} catch (SQLException e) {
			throw new DataAccessException("Cannot drop " + tableName + ": " + e.getMessage(), e);
		} finally {
			MetaDataUtil.forget(tableName);
		}
		List<Object> params = new ArrayList<Object>();
		params.add(tableName);
		executeUpdate("DELETE FROM TableDetails WHERE LOWER(TABLE_NAME) = LOWER(?)", params);
	}

	/** Gives each ungenerated UniqueValueHolder of the row its value from the column's sequence. */
	void generateValues(Row row) throws DataAccessException {
		Connection con = null;
		try {
			con = RelationalAPI.getInstance().getConnection();
			generate(row, con);
		} catch (SQLException e) {
			throw new DataAccessException(e.getMessage(), e);
		} finally {
			close(con);
		}
	}

	void fillGeneratedValues(DataObject dataObject) throws DataAccessException {
		Connection con = null;
		try {
			con = RelationalAPI.getInstance().getConnection();
			for (Row row : dataObject.allRows()) {
				generate(row, con);
			}
		} catch (SQLException e) {
			throw new DataAccessException(e.getMessage(), e);
		} finally {
			close(con);
		}
	}

	// ---- the work ----

	private DataObject write(DataObject dataObject) throws DataAccessException {
		Connection con = null;
		String sql = null;
		List<Row> written = new ArrayList<Row>();
		try {
			con = RelationalAPI.getInstance().getConnection();
			con.setAutoCommit(false);
			for (Row row : dataObject.deletedRows()) {
				List<Object> params = new ArrayList<Object>();
				sql = "DELETE FROM " + row.getTableName() + where(row, params);
				run(con, sql, params);
			}
			for (Row row : dataObject.allRows()) {
				if (!row.isSaved()) {
					sql = insert(row, con);
					written.add(row);
				} else {
					List<String> changed = row.changedColumns();
					if (changed.isEmpty()) {
						continue;
					}
					generate(row, con);
					List<Object> params = new ArrayList<Object>();
					StringBuilder sb = new StringBuilder("UPDATE ").append(row.getTableName()).append(" SET ");
					for (int i = 0; i < changed.size(); i++) {
						sb.append(i == 0 ? "" : ", ").append(changed.get(i)).append(" = ?");
						params.add(row.get(changed.get(i)));
					}
					sql = sb.append(where(row, params)).toString();
					run(con, sql, params);
					written.add(row);
				}
			}
			con.commit();
		} catch (SQLException e) {
			rollback(con);
			throw new DataAccessException(e.getMessage() + (sql == null ? "" : " [" + sql + "]"), e);
		} catch (RuntimeException e) {
			rollback(con);
			throw e;
		} finally {
			close(con);
		}
		for (Row row : written) {
			row.markSaved();
		}
		dataObject.deletedRows().clear();
		return dataObject;
	}

	/** Inserts a new row, and writes the values the database gave (keys, defaults) back into it. */
	private String insert(Row row, Connection con) throws SQLException {
		generate(row, con);
		List<String> columns = new ArrayList<String>();
		List<Object> params = new ArrayList<Object>();
		for (String c : row.getColumns()) {
			if (row.get(c) != null) {
				columns.add(c);
				params.add(row.get(c));
			}
		}
		StringBuilder sb = new StringBuilder("INSERT INTO ").append(row.getTableName());
		if (columns.isEmpty()) {
			sb.append(" DEFAULT VALUES");
		} else {
			sb.append(" (").append(String.join(", ", columns)).append(") VALUES (");
			for (int i = 0; i < columns.size(); i++) {
				sb.append(i == 0 ? "?" : ", ?");
			}
			sb.append(")");
		}
		String sql = sb.append(" RETURNING *").toString();
		PreparedStatement ps = con.prepareStatement(sql);
		try {
			SQLGenerator.bind(ps, params);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				ResultSetMetaData md = rs.getMetaData();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					String name = MetaDataUtil.getColumnSpelling(row.getTableName(), md.getColumnName(i));
					if (row.get(name) == null) {
						row.load(name, read(rs, i));
					}
				}
			}
			rs.close();
		} finally {
			ps.close();
		}
		LOGGER.log(Level.FINER, "{0} {1}", new Object[] { sql, params });
		return sql;
	}

	private void generate(Row row, Connection con) throws SQLException {
		for (String c : row.getColumns()) {
			Object v = row.get(c);
			if (!(v instanceof UniqueValueHolder)) {
				continue;
			}
			UniqueValueHolder uvh = (UniqueValueHolder) v;
			if (uvh.getValue() == null) {
				if (uvh.getGeneratorName() == null) {
					throw new SQLException("No sequence gives the values of " + uvh.getTableName() + "." + uvh.getColumnName());
				}
				PreparedStatement ps = con.prepareStatement("SELECT nextval(CAST(? AS regclass))");
				try {
					ps.setString(1, uvh.getGeneratorName());
					ResultSet rs = ps.executeQuery();
					rs.next();
					uvh.setValue(Long.valueOf(rs.getLong(1)));
					rs.close();
				} finally {
					ps.close();
				}
			}
			row.set(c, uvh.getValue());
		}
	}

	/** WHERE on the row's primary key (as the database holds it), or on all its known values. */
	private static String where(Row row, List<Object> params) throws SQLException {
		TableDefinition def = row.getDefinition();
		List<String> key = def != null && def.getPrimaryKey() != null ? def.getPrimaryKey().getColumnList() : row.getColumns();
		StringBuilder sb = new StringBuilder(" WHERE ");
		boolean first = true;
		for (String c : key) {
			Object v = row.savedValue(c);
			if (v instanceof UniqueValueHolder) {
				v = ((UniqueValueHolder) v).getValue();
			}
			sb.append(first ? "" : " AND ");
			first = false;
			if (v == null) {
				sb.append(c).append(" IS NULL");
			} else {
				sb.append(c).append(" = ?");
				params.add(v);
			}
		}
		if (first) {
			throw new SQLException("No key to find the row by: " + row);
		}
		return sb.toString();
	}

	private static void run(Connection con, String sql, List<Object> params) throws SQLException {
		LOGGER.log(Level.FINER, "{0} {1}", new Object[] { sql, params });
		PreparedStatement ps = con.prepareStatement(sql);
		try {
			SQLGenerator.bind(ps, params);
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	private static int executeUpdate(String sql, List<Object> params) throws DataAccessException {
		Connection con = null;
		try {
			con = RelationalAPI.getInstance().getConnection();
			LOGGER.log(Level.FINER, "{0} {1}", new Object[] { sql, params });
			PreparedStatement ps = con.prepareStatement(sql);
			try {
				SQLGenerator.bind(ps, params);
				return ps.executeUpdate();
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new DataAccessException(e.getMessage() + " [" + sql + "]", e);
		} finally {
			close(con);
		}
	}

	private static List<String> columnNames(Table t) throws DataAccessException {
		if (t instanceof DerivedTable) {
			throw new DataAccessException("Name the columns to read from the derived table " + t.getTableAlias());
		}
		TableDefinition def = definition(t.getTableName());
		if (def == null) {
			throw new DataAccessException("No table " + t.getTableName());
		}
		return def.getColumnNames();
	}

	private static TableDefinition definition(String tableName) throws DataAccessException {
		try {
			return MetaDataUtil.getTableDefinitionByName(tableName);
		} catch (MetaDataException e) {
			throw new DataAccessException(e.getMessage(), e);
		}
	}

	private static Object read(ResultSet rs, int index) throws SQLException {
		Object v = rs.getObject(index);
		return v instanceof Short ? Integer.valueOf(((Short) v).intValue()) : v;
	}

	private static boolean allNull(Row row) {
		for (String c : row.getColumns()) {
			if (row.get(c) != null) {
				return false;
			}
		}
		return true;
	}

	/** What tells one row of a table from another: its primary key, else all its values. */
	private static String identity(Row row) {
		TableDefinition def = row.getDefinition();
		List<String> key = def != null && def.getPrimaryKey() != null ? def.getPrimaryKey().getColumnList() : null;
		if (key != null && row.getColumns().stream().map(String::toLowerCase).collect(java.util.stream.Collectors.toSet())
				.containsAll(key.stream().map(String::toLowerCase).collect(java.util.stream.Collectors.toSet()))) {
			StringBuilder sb = new StringBuilder();
			for (String c : key) {
				sb.append('|').append(row.get(c));
			}
			return sb.toString();
		}
		return row.toString();
	}

	private static String sqlType(ColumnDefinition c) {
		String type = c.getDataType() == null ? "CHAR" : c.getDataType().toUpperCase(Locale.ROOT);
		switch (type) {
		case "CHAR":
		case "NCHAR":
		case "VARCHAR":
			return c.getMaxLength() > 0 && c.getMaxLength() < ColumnDefinition.UNLIMITED_LENGTH ? "VARCHAR(" + c.getMaxLength() + ")" : "TEXT";
		case "TINYINT":
			return "SMALLINT";
		case "DOUBLE":
		case "FLOAT":
			return "DOUBLE PRECISION";
		case "BLOB":
			return "BYTEA";
		default:
			return type;
		}
	}

	private static void rollback(Connection con) {
		if (con != null) {
			try {
				con.rollback();
			} catch (SQLException e) {
				LOGGER.log(Level.FINE, "rollback", e);
			}
		}
	}

	private static void close(Connection con) {
		if (con != null) {
			try {
				con.close();
			} catch (SQLException e) {
				LOGGER.log(Level.FINE, "close", e);
			}
		}
	}
}
