/*
 * Stand-in for the vendor's persistence library: table metadata read from PostgreSQL's catalog,
 * answered in the code's spelling. PostgreSQL folds unquoted names to lower case, so the spelling
 * of table and column names is learnt from the DDL that creates them (the schema files, and
 * TableDefinitions given to Persistence.createTable); a column never seen there is spelt in upper
 * case, as the code spells its columns.
 */
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MetaDataUtil {

	private static final Map<String, TableDefinition> TABLES = new ConcurrentHashMap<String, TableDefinition>();
	/** lower-case table name -> the code's spelling */
	private static final Map<String, String> TABLE_SPELLING = new ConcurrentHashMap<String, String>();
	/** lower-case "table.column" -> the code's spelling of the column */
	private static final Map<String, String> COLUMN_SPELLING = new ConcurrentHashMap<String, String>();

	private static final Pattern CREATE_TABLE = Pattern.compile(
			"^\\s*CREATE\\s+(?:(?:TEMP|TEMPORARY|UNLOGGED)\\s+)?TABLE\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?(\"?[\\w$]+\"?)\\s*\\((.*)\\)[^()]*$",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern ALTER_TABLE = Pattern.compile(
			"^\\s*ALTER\\s+TABLE\\s+(?:IF\\s+EXISTS\\s+)?(?:ONLY\\s+)?(\"?[\\w$]+\"?)\\s+(.*)$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern ADD_COLUMN = Pattern.compile(
			"\\bADD\\s+(?:COLUMN\\s+)?(?:IF\\s+NOT\\s+EXISTS\\s+)?(\"?[\\w$]+\"?)", Pattern.CASE_INSENSITIVE);
	private static final Pattern NOT_A_COLUMN = Pattern.compile(
			"^(CONSTRAINT|PRIMARY|UNIQUE|FOREIGN|CHECK|EXCLUDE|LIKE)$", Pattern.CASE_INSENSITIVE);

	/**
	 * The definition of the table, or null when the database has no such table.
	 */
	public static TableDefinition getTableDefinitionByName(String tableName) throws MetaDataException {
		if (tableName == null) {
			return null;
		}
		String key = tableName.toLowerCase(Locale.ROOT);
		TableDefinition def = TABLES.get(key);
		if (def != null) {
			return def;
		}
		if (!RelationalAPI.getInstance().isInitialized()) {
			return null;
		}
		Connection con = null;
		try {
			con = RelationalAPI.getInstance().getConnection();
			def = readTableDefinition(con, tableName);
		} catch (SQLException e) {
			throw new MetaDataException("Cannot read the definition of table " + tableName, e);
		} finally {
			close(con);
		}
		if (def != null) {
			TABLES.put(key, def);
		}
		return def;
	}

	/** The value of a text in the given data type (see ColumnDefinition). */
	public static Object convert(String value, String dataType) throws MetaDataException {
		if (value == null || dataType == null) {
			return value;
		}
		try {
			switch (dataType.toUpperCase(Locale.ROOT)) {
			case "INTEGER":
			case "SMALLINT":
			case "TINYINT":
				return Integer.valueOf(value.trim());
			case "BIGINT":
				return Long.valueOf(value.trim());
			case "BOOLEAN":
				return Boolean.valueOf(value.trim());
			case "DOUBLE":
			case "FLOAT":
				return Double.valueOf(value.trim());
			case "DECIMAL":
				return new BigDecimal(value.trim());
			default:
				return value;
			}
		} catch (NumberFormatException e) {
			throw new MetaDataException("\"" + value + "\" is no " + dataType, e);
		}
	}

	/** The code's spelling of a table name that the database gives in lower case. */
	public static String getTableSpelling(String tableName) {
		String spelt = TABLE_SPELLING.get(tableName.toLowerCase(Locale.ROOT));
		return spelt != null ? spelt : tableName;
	}

	/** The code's spelling of a column that the database gives in lower case. */
	public static String getColumnSpelling(String tableName, String columnName) {
		if (tableName != null) {
			String spelt = COLUMN_SPELLING.get((tableName + "." + columnName).toLowerCase(Locale.ROOT));
			if (spelt != null) {
				return spelt;
			}
		}
		return columnName.equals(columnName.toLowerCase(Locale.ROOT)) ? columnName.toUpperCase(Locale.ROOT) : columnName;
	}

	/**
	 * Learns the spelling of the table and columns that one DDL statement creates or adds, and
	 * forgets the cached definition of the table it changes.
	 */
	public static void learnSpelling(String statement) {
		Matcher m = CREATE_TABLE.matcher(statement);
		if (m.matches()) {
			String table = unquote(m.group(1));
			setTableSpelling(table);
			for (String item : splitTopLevel(m.group(2))) {
				String first = item.trim().split("\\s+")[0];
				if (!first.isEmpty() && !NOT_A_COLUMN.matcher(first).matches()) {
					setColumnSpelling(table, unquote(first));
				}
			}
			return;
		}
		m = ALTER_TABLE.matcher(statement);
		if (m.matches()) {
			String table = unquote(m.group(1));
			Matcher add = ADD_COLUMN.matcher(m.group(2));
			while (add.find()) {
				String column = unquote(add.group(1));
				if (!NOT_A_COLUMN.matcher(column).matches()) {
					setColumnSpelling(table, column);
				}
			}
			forget(table);
		}
	}

	public static void setTableSpelling(String tableName) {
		TABLE_SPELLING.put(tableName.toLowerCase(Locale.ROOT), tableName);
	}

	public static void setColumnSpelling(String tableName, String columnName) {
		COLUMN_SPELLING.put((tableName + "." + columnName).toLowerCase(Locale.ROOT), columnName);
	}

	/** Forgets the cached definition of a table that was created, changed or dropped. */
	public static void forget(String tableName) {
		TABLES.remove(tableName.toLowerCase(Locale.ROOT));
	}

	/** Forgets every cached definition (after DDL the layer cannot follow). */
	public static void forgetAll() {
		TABLES.clear();
	}

	private static TableDefinition readTableDefinition(Connection con, String tableName) throws SQLException {
		String physical = tableName.toLowerCase(Locale.ROOT);
		if (!TABLE_SPELLING.containsKey(physical)) {
			setTableSpelling(tableName);
		}
		String spelt = getTableSpelling(tableName);
		TableDefinition def = new TableDefinition();
		def.setTableName(spelt);
		PreparedStatement ps = con.prepareStatement("SELECT column_name, udt_name, character_maximum_length, numeric_precision, is_nullable, column_default, is_identity, pg_get_serial_sequence(table_schema || '.' || table_name, column_name)"
				+ " FROM information_schema.columns WHERE table_schema = current_schema() AND table_name = ? ORDER BY ordinal_position");
		try {
			ps.setString(1, physical);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				ColumnDefinition col = new ColumnDefinition();
				col.setTableName(spelt);
				String name = getColumnSpelling(spelt, rs.getString(1));
				col.setColumnName(name);
				col.setDescription(name);
				setType(col, rs.getString(2));
				int length = rs.getInt(3);
				if (!rs.wasNull()) {
					col.setMaxLength(length);
				}
				int precision = rs.getInt(4);
				col.setPrecision(rs.wasNull() ? col.getMaxLength() : precision);
				col.setNullable("YES".equals(rs.getString(5)));
				String defaultText = rs.getString(6);
				String sequence = rs.getString(8);
				if (sequence != null || "YES".equals(rs.getString(7))) {
					col.setUniqueValueGeneration(new UniqueValueGeneration(sequence));
				} else {
					col.setDefaultValue(parseDefault(defaultText, col.getDataType()));
				}
				def.addColumnDefinition(col);
			}
			rs.close();
		} finally {
			ps.close();
		}
		if (def.getColumnList().isEmpty()) {
			return null;
		}
		ps = con.prepareStatement("SELECT c.conname, a.attname FROM pg_constraint c JOIN pg_attribute a ON a.attrelid = c.conrelid AND a.attnum = ANY (c.conkey)"
				+ " WHERE c.contype = 'p' AND c.conrelid = to_regclass(?) ORDER BY array_position(c.conkey, a.attnum)");
		try {
			ps.setString(1, physical);
			ResultSet rs = ps.executeQuery();
			PrimaryKeyDefinition pk = null;
			while (rs.next()) {
				if (pk == null) {
					pk = new PrimaryKeyDefinition();
					pk.setName(rs.getString(1));
					pk.setTableName(spelt);
				}
				pk.addColumnName(getColumnSpelling(spelt, rs.getString(2)));
			}
			rs.close();
			def.setPrimaryKey(pk);
		} finally {
			ps.close();
		}
		return def;
	}

	private static void setType(ColumnDefinition col, String udt) {
		switch (udt) {
		case "int8":
			col.setDataType("BIGINT");
			col.setSQLType(Types.BIGINT);
			break;
		case "int4":
			col.setDataType("INTEGER");
			col.setSQLType(Types.INTEGER);
			break;
		case "int2":
			col.setDataType("SMALLINT");
			col.setSQLType(Types.SMALLINT);
			break;
		case "bool":
			col.setDataType("BOOLEAN");
			col.setSQLType(Types.BOOLEAN);
			break;
		case "float4":
		case "float8":
			col.setDataType("DOUBLE");
			col.setSQLType(Types.DOUBLE);
			break;
		case "numeric":
			col.setDataType("DECIMAL");
			col.setSQLType(Types.DECIMAL);
			break;
		case "timestamp":
		case "timestamptz":
			col.setDataType("TIMESTAMP");
			col.setSQLType(Types.TIMESTAMP);
			break;
		case "date":
			col.setDataType("DATE");
			col.setSQLType(Types.DATE);
			break;
		case "bytea":
			col.setDataType("BLOB");
			col.setSQLType(Types.BLOB);
			break;
		default:
			col.setDataType("CHAR");
			col.setSQLType(Types.VARCHAR);
		}
	}

	/** The Java value of a column default such as 'bcrypt'::character varying, 0 or false. */
	private static Object parseDefault(String text, String dataType) {
		if (text == null) {
			return null;
		}
		String t = text.trim();
		Matcher m = Pattern.compile("^'((?:[^']|'')*)'(?:::[\\w\\s]+)?$", Pattern.DOTALL).matcher(t);
		if (m.matches()) {
			t = m.group(1).replace("''", "'");
		} else if (t.startsWith("(") && t.endsWith(")")) {
			t = t.substring(1, t.length() - 1);
		}
		try {
			return convert(t, dataType);
		} catch (MetaDataException e) {
			return t;
		}
	}

	private static List<String> splitTopLevel(String body) {
		List<String> items = new ArrayList<String>();
		int depth = 0;
		boolean quoted = false;
		StringBuilder cur = new StringBuilder();
		for (char c : body.toCharArray()) {
			if (c == '\'') {
				quoted = !quoted;
			} else if (!quoted && c == '(') {
				depth++;
			} else if (!quoted && c == ')') {
				depth--;
			} else if (!quoted && depth == 0 && c == ',') {
				items.add(cur.toString());
				cur.setLength(0);
				continue;
			}
			cur.append(c);
		}
		items.add(cur.toString());
		return items;
	}

	private static String unquote(String name) {
		return name.startsWith("\"") && name.endsWith("\"") && name.length() > 1 ? name.substring(1, name.length() - 1) : name;
	}

	private static void close(Connection con) {
		if (con != null) {
			try {
				con.close();
			} catch (SQLException e) {
				// the connection goes back to the pool or is dropped
			}
		}
	}
}
