package com.adventnet.sym.adsm.common.server.queue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The table queue of one object class: the rows that runs queue under their registration, per
 * table, keyed so that a later row of the same key replaces an earlier one, written to the
 * database when the run posts them (or when many are waiting). A row holds the values of the
 * table's registered columns in order (QueueUtil's format). Rows of a table whose primary key they
 * hold replace the row of that key; a base table's row keyed by OBJECT_GUID gets the object's
 * UNIQUE_ID from ObjectUVHCache, and the run's domain and IS_DELETED 1 (present) where the table
 * has those columns and the row not.
 */
public class Queue
{
	private static final Logger LOGGER = Logger.getLogger("ADSyncLogger");
	/** Rows of one registration that are written at once rather than kept waiting. */
	private static final int FLUSH_AT = 1000;

	private final Integer objectClassId;
	/** registration id -> table -> key -> row */
	private final Map<Long, Map<String, LinkedHashMap<String, String>>> pending = new HashMap<Long, Map<String, LinkedHashMap<String, String>>>();
	private final Map<Long, Integer> pendingCount = new HashMap<Long, Integer>();
	private final Map<Long, QueueProperties> properties = new HashMap<Long, QueueProperties>();

	Queue(Integer objectClassId)
	{
		this.objectClassId = objectClassId;
	}

	/** Keeps the run's sync type, domain and full-sync flag with its registration. */
	public synchronized void setQueueObject(Long regId, QueueProperties queueProp)
	{
		properties.put(regId, queueProp);
	}

	public synchronized QueueProperties getQueueProp(Long regId)
	{
		QueueProperties p = properties.get(regId);
		if (p == null)
		{
			p = new QueueProperties();
			properties.put(regId, p);
		}
		return p;
	}

	/** Queues rows: table -> (key -> row), or table -> rows. */
	public void updateData(Long regId, Map tableRows)
	{
		boolean flush = false;
		synchronized (this)
		{
			Map<String, LinkedHashMap<String, String>> tables = pending.get(regId);
			if (tables == null)
			{
				tables = new LinkedHashMap<String, LinkedHashMap<String, String>>();
				pending.put(regId, tables);
			}
			int count = pendingCount.containsKey(regId) ? pendingCount.get(regId).intValue() : 0;
			for (Object table : tableRows.keySet())
			{
				LinkedHashMap<String, String> rows = tables.get(table);
				if (rows == null)
				{
					rows = new LinkedHashMap<String, String>();
					tables.put((String) table, rows);
				}
				Object value = tableRows.get(table);
				if (value instanceof Map)
				{
					for (Object e : ((Map) value).entrySet())
					{
						Map.Entry row = (Map.Entry) e;
						rows.put(String.valueOf(row.getKey()), (String) row.getValue());
						count++;
					}
				}
				else if (value instanceof Collection)
				{
					for (Object row : (Collection) value)
					{
						rows.put((String) row, (String) row);
						count++;
					}
				}
			}
			pendingCount.put(regId, Integer.valueOf(count));
			flush = count >= FLUSH_AT;
		}
		if (flush)
		{
			updateData(regId);
		}
	}

	/** Queues each table -> (key -> row) map of the list. */
	public void updateData(Long regId, ArrayList tableRowMaps)
	{
		for (Object tableRows : tableRowMaps)
		{
			updateData(regId, (Map) tableRows);
		}
	}

	/** Writes the rows queued here under the registration to the database. */
	public void updateData(Long regId)
	{
		Map<String, LinkedHashMap<String, String>> tables;
		QueueProperties prop;
		synchronized (this)
		{
			tables = pending.remove(regId);
			pendingCount.remove(regId);
			prop = properties.get(regId);
		}
		if (tables == null)
		{
			return;
		}
		QueueHandler.Registration registration = QueueHandler.getInstance().getRegistration(regId);
		String domainName = prop != null ? prop.getDomainName() : null;
		for (Map.Entry<String, LinkedHashMap<String, String>> table : tables.entrySet())
		{
			List<String> columns = registration == null ? null : getColumns(registration, table.getKey());
			write(table.getKey(), columns, table.getValue().values(), domainName);
		}
		ObjectUVHCache.getInstance().updateDB(domainName);
	}

	/** Drops the rows queued under the registration, and its properties. */
	synchronized void discard(Long regId)
	{
		pending.remove(regId);
		pendingCount.remove(regId);
		properties.remove(regId);
	}

	/**
	 * Marks the domain's rows of the base table whose IS_DELETED is from as to (a full sync: 1
	 * present, 2 not yet seen, 0 deleted).
	 */
	public void updateDeletedObjects(String domainName, String baseTableName, int from, int to)
	{
		execute("UPDATE " + baseTableName + " SET IS_DELETED = ? WHERE DOMAIN_NAME = ? AND IS_DELETED = ?", Integer.valueOf(to), domainName, Integer.valueOf(from));
	}

	/** Sets the column of the base table's rows (of the domain's rows, when one is given) to the value. */
	public void updateBaseTableColumnString(String baseTableName, String domainName, String columnName, String value)
	{
		if (domainName == null)
		{
			execute("UPDATE " + baseTableName + " SET " + columnName + " = ?", value);
		}
		else
		{
			execute("UPDATE " + baseTableName + " SET " + columnName + " = ? WHERE DOMAIN_NAME = ?", value, domainName);
		}
	}

	/** Deletes the domain's rows of the table; every row, when the table keeps no domain. */
	public void deleteData(String domainName, String tableName)
	{
		try
		{
			TableDefinition def = MetaDataUtil.getTableDefinitionByName(tableName);
			if (def != null && def.hasColumn("DOMAIN_NAME"))
			{
				execute("DELETE FROM " + tableName + " WHERE DOMAIN_NAME = ?", domainName);
			}
			else
			{
				execute("DELETE FROM " + tableName);
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "The rows of " + tableName + " could not be deleted", e);
		}
	}

	private static List<String> getColumns(QueueHandler.Registration registration, String tableName)
	{
		for (Object table : registration.tableColumns.keySet())
		{
			if (tableName.equalsIgnoreCase((String) table))
			{
				return new ArrayList<String>((List<String>) registration.tableColumns.get(table));
			}
		}
		return null;
	}

	/** Writes the rows of one table; the columns are the registered ones, else the table's own. */
	private void write(String tableName, List<String> registered, Collection<String> rows, String domainName)
	{
		TableDefinition def;
		try
		{
			def = MetaDataUtil.getTableDefinitionByName(tableName);
		}
		catch (Exception e)
		{
			def = null;
		}
		if (def == null)
		{
			LOGGER.log(Level.SEVERE, "The table {0} does not exist; {1} rows not written", new Object[] { tableName, Integer.valueOf(rows.size()) });
			return;
		}
		List<String> columns = registered != null ? registered : def.getColumnNames();
		List<String> written = new ArrayList<String>();
		List<Object[]> values = new ArrayList<Object[]>();
		for (String c : columns)
		{
			if (def.hasColumn(c) && !written.contains(c.toUpperCase(Locale.ROOT)))
			{
				written.add(c.toUpperCase(Locale.ROOT));
			}
		}
		boolean addId = def.hasColumn("UNIQUE_ID") && !written.contains("UNIQUE_ID") && written.contains("OBJECT_GUID");
		boolean addDomain = def.hasColumn("DOMAIN_NAME") && !written.contains("DOMAIN_NAME") && domainName != null;
		boolean addDeleted = def.hasColumn("IS_DELETED") && !written.contains("IS_DELETED");
		for (String row : rows)
		{
			List<String> parsed = QueueUtil.parseRow(row);
			Map<String, String> byColumn = new HashMap<String, String>();
			for (int i = 0; i < columns.size() && i < parsed.size(); i++)
			{
				String c = columns.get(i).toUpperCase(Locale.ROOT);
				if (written.contains(c) && !byColumn.containsKey(c))
				{
					byColumn.put(c, parsed.get(i));
				}
			}
			List<Object> v = new ArrayList<Object>();
			for (String c : written)
			{
				v.add(convert(byColumn.get(c), def.getColumnDefinitionByName(c)));
			}
			if (addId)
			{
				String guid = byColumn.get("OBJECT_GUID");
				Long id = ObjectUVHCache.getInstance().getUniqueIdForObject(guid, byColumn.get("DISTINGUISHED_NAME"), objectClassId, domainName);
				if (id == null)
				{
					continue;
				}
				v.add(id);
			}
			if (addDomain)
			{
				v.add(domainName);
			}
			if (addDeleted)
			{
				v.add(Integer.valueOf(1));
			}
			values.add(v.toArray());
		}
		if (addId)
		{
			written.add("UNIQUE_ID");
		}
		if (addDomain)
		{
			written.add("DOMAIN_NAME");
		}
		if (addDeleted)
		{
			written.add("IS_DELETED");
		}
		if (!values.isEmpty())
		{
			store(tableName, def, written, values);
		}
	}

	/**
	 * Stores the rows: by the primary key when they hold it (the row of that key is replaced), by
	 * the object key that leads them when the table has no primary key, else as new rows.
	 */
	private void store(String tableName, TableDefinition def, List<String> columns, List<Object[]> values)
	{
		PrimaryKeyDefinition pk = def.getPrimaryKey();
		List<String> pkColumns = new ArrayList<String>();
		if (pk != null)
		{
			for (String c : pk.getColumnList())
			{
				pkColumns.add(c.toUpperCase(Locale.ROOT));
			}
		}
		StringBuilder insert = new StringBuilder("INSERT INTO ").append(tableName).append(" (").append(String.join(", ", columns)).append(") VALUES (");
		for (int i = 0; i < columns.size(); i++)
		{
			insert.append(i == 0 ? "?" : ", ?");
		}
		insert.append(')');
		if (!pkColumns.isEmpty() && columns.containsAll(pkColumns))
		{
			StringBuilder set = new StringBuilder();
			for (String c : columns)
			{
				if (!pkColumns.contains(c))
				{
					set.append(set.length() == 0 ? "" : ", ").append(c).append(" = EXCLUDED.").append(c);
				}
			}
			insert.append(" ON CONFLICT (").append(String.join(", ", pkColumns)).append(set.length() == 0 ? ") DO NOTHING" : ") DO UPDATE SET " + set);
			batch(tableName, def, insert.toString(), columns, values);
		}
		else if (pkColumns.isEmpty() && columns.size() > 1 && ("UNIQUE_ID".equals(columns.get(0)) || "OBJECT_GUID".equals(columns.get(0))))
		{
			StringBuilder update = new StringBuilder("UPDATE ").append(tableName).append(" SET ");
			for (int i = 1; i < columns.size(); i++)
			{
				update.append(i == 1 ? "" : ", ").append(columns.get(i)).append(" = ?");
			}
			update.append(" WHERE ").append(columns.get(0)).append(" = ?");
			updateOrInsert(tableName, def, update.toString(), insert.toString(), columns, values);
		}
		else
		{
			batch(tableName, def, insert.toString(), columns, values);
		}
	}

	/** Runs the statement for every row in one transaction; when that fails, row by row. */
	private void batch(String tableName, TableDefinition def, String sql, List<String> columns, List<Object[]> values)
	{
		Connection con = null;
		PreparedStatement ps = null;
		try
		{
			con = RelationalAPI.getInstance().getConnection();
			con.setAutoCommit(false);
			ps = con.prepareStatement(sql);
			for (Object[] row : values)
			{
				bind(ps, def, columns, row, 0);
				ps.addBatch();
			}
			ps.executeBatch();
			con.commit();
			return;
		}
		catch (Exception e)
		{
			rollback(con);
			LOGGER.log(Level.WARNING, "The rows of " + tableName + " are written one by one: " + e.getMessage());
		}
		finally
		{
			restore(con);
			DBUtil.closeStmtAndConnection(ps, con);
		}
		for (Object[] row : values)
		{
			run(sql, def, columns, row);
		}
	}

	private void updateOrInsert(String tableName, TableDefinition def, String update, String insert, List<String> columns, List<Object[]> values)
	{
		Connection con = null;
		try
		{
			con = RelationalAPI.getInstance().getConnection();
			for (Object[] row : values)
			{
				try
				{
					PreparedStatement ps = con.prepareStatement(update);
					int changed;
					try
					{
						bind(ps, def, columns, row, 1);
						ColumnDefinition key = def.getColumnDefinitionByName(columns.get(0));
						setValue(ps, columns.size(), row[0], key);
						changed = ps.executeUpdate();
					}
					finally
					{
						ps.close();
					}
					if (changed == 0)
					{
						ps = con.prepareStatement(insert);
						try
						{
							bind(ps, def, columns, row, 0);
							ps.executeUpdate();
						}
						finally
						{
							ps.close();
						}
					}
				}
				catch (Exception e)
				{
					LOGGER.log(Level.WARNING, "A row of " + tableName + " could not be written", e);
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "The rows of " + tableName + " could not be written", e);
		}
		finally
		{
			DBUtil.safeClose(null, null, null, null, con);
		}
	}

	private void run(String sql, TableDefinition def, List<String> columns, Object[] row)
	{
		Connection con = null;
		PreparedStatement ps = null;
		try
		{
			con = RelationalAPI.getInstance().getConnection();
			ps = con.prepareStatement(sql);
			bind(ps, def, columns, row, 0);
			ps.executeUpdate();
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "A row could not be written: " + sql, e);
		}
		finally
		{
			DBUtil.closeStmtAndConnection(ps, con);
		}
	}

	/** Runs a statement with its values. */
	private static void execute(String sql, Object... params)
	{
		try
		{
			DBUtil.executeUpdate(sql, params);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot run " + sql, e);
		}
	}

	/** Binds the row's values from the first (0) or the second (1) on, from parameter 1. */
	private static void bind(PreparedStatement ps, TableDefinition def, List<String> columns, Object[] row, int from) throws Exception
	{
		for (int i = from; i < columns.size(); i++)
		{
			setValue(ps, i - from + 1, row[i], def.getColumnDefinitionByName(columns.get(i)));
		}
	}

	private static void setValue(PreparedStatement ps, int index, Object value, ColumnDefinition column) throws Exception
	{
		if (value == null)
		{
			ps.setNull(index, column.getSQLType());
		}
		else if (value instanceof String && column.getSQLType() != Types.VARCHAR)
		{
			ps.setObject(index, value, Types.OTHER);
		}
		else
		{
			ps.setObject(index, value);
		}
	}

	/** The row's text as a value of the column's type; null when it is none. */
	private static Object convert(String value, ColumnDefinition column)
	{
		if (value == null)
		{
			return null;
		}
		String type = column.getDataType() == null ? "CHAR" : column.getDataType().toUpperCase(Locale.ROOT);
		if ("CHAR".equals(type) || "VARCHAR".equals(type) || "NCHAR".equals(type))
		{
			return value;
		}
		if (value.trim().isEmpty())
		{
			return null;
		}
		if ("BOOLEAN".equals(type))
		{
			String v = value.trim().toLowerCase(Locale.ROOT);
			return Boolean.valueOf("true".equals(v) || "1".equals(v) || "t".equals(v) || "yes".equals(v));
		}
		if ("TIMESTAMP".equals(type) || "DATE".equals(type) || "BLOB".equals(type))
		{
			return value;
		}
		try
		{
			return MetaDataUtil.convert(value.trim(), type);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static void rollback(Connection con)
	{
		try
		{
			if (con != null)
			{
				con.rollback();
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.FINE, "rollback", e);
		}
	}

	private static void restore(Connection con)
	{
		try
		{
			if (con != null)
			{
				con.setAutoCommit(true);
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.FINE, "autocommit", e);
		}
	}
}
