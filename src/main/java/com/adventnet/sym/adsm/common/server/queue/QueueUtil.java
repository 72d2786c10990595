package com.adventnet.sym.adsm.common.server.queue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The format of the rows that the table queues and the sync's temp files carry (values joined by
 * COPY_FILE_TO_DB_DELIMITER, each either plain or quoted "..." with '\' escaping '\' and '"', the
 * database null written as \N), and the temporary tables of the syncs: a table shaped like some
 * columns of a base table, led by UNIQUE_ID or by a row number ID, named after the base table and
 * the run's time (ADSMUserGeneralDetails_<time>), and the multi-DC tables that collect the values
 * each domain controller holds before they are merged into the base tables.
 */
public class QueueUtil
{
	private static final Logger LOGGER = Logger.getLogger("ADSyncLogger");

	/** The field delimiter of the queued rows and of the files loaded into the database. */
	public static final String COPY_FILE_TO_DB_DELIMITER = "\t";

	/** multi-DC temp table -> (base table -> its columns in the temp table) */
	private static final Map<String, Hashtable> MDC_SOURCES = new ConcurrentHashMap<String, Hashtable>();

	/** The encoding of the files loaded into the database (the database loader reads them in it). */
	public static String getFileEncoding()
	{
		return QueryGeneratorFactory.getInstance().getQueryGenerator(Boolean.FALSE).getFileEncoding();
	}

	/** A table of UNIQUE_ID and the columns of the base table, named <base table>_<time>. */
	public static String createTempTableWithUVHID(String baseTableName, Long time, ArrayList<String> columns) throws Exception
	{
		return createTempTable(baseTableName, time, "UNIQUE_ID", Types.BIGINT, "BIGINT", columns);
	}

	/** A table of a row number ID and the columns of the base table, named <base table>_<time>. */
	public static String createTempTableWithID(String baseTableName, Long time, List<String> columns) throws Exception
	{
		return createTempTable(baseTableName, time, "ID", Types.INTEGER, "INTEGER", columns);
	}

	private static String createTempTable(String baseTableName, Long time, String idColumn, int idSqlType, String idType, List<String> columns) throws Exception
	{
		String tableName = baseTableName + "_" + time;
		TableDefinition base = MetaDataUtil.getTableDefinitionByName(baseTableName);
		TableDefinition temp = new TableDefinition();
		temp.setTableName(tableName);
		temp.addColumnDefinition(column(tableName, idColumn, idType, idSqlType, 0));
		for (String name : columns)
		{
			if (name.equalsIgnoreCase(idColumn))
			{
				continue;
			}
			ColumnDefinition c = base == null ? null : base.getColumnDefinitionByName(name);
			temp.addColumnDefinition(c == null ? column(tableName, name, "VARCHAR", Types.VARCHAR, ColumnDefinition.UNLIMITED_LENGTH) : column(tableName, name, c.getDataType(), c.getSQLType(), c.getMaxLength()));
		}
		dropTempTable(tableName);
		CommonUtil.getPersistence().createTable("Temp", temp);
		return tableName;
	}

	/**
	 * Creates the multi-DC table: UNIQUE_ID and the columns of the base tables given (base table
	 * -> its columns), which the table's registration merges into them when it is posted.
	 */
	public static void createMDCTempTable(String tableName, Hashtable tableVsColumns) throws Exception
	{
		TableDefinition temp = new TableDefinition();
		temp.setTableName(tableName);
		temp.addColumnDefinition(column(tableName, "UNIQUE_ID", "BIGINT", Types.BIGINT, 0));
		for (Enumeration e = tableVsColumns.keys(); e.hasMoreElements();)
		{
			String baseTable = (String) e.nextElement();
			TableDefinition base = MetaDataUtil.getTableDefinitionByName(baseTable);
			for (Object o : (List) tableVsColumns.get(baseTable))
			{
				String name = (String) o;
				ColumnDefinition c = base == null ? null : base.getColumnDefinitionByName(name);
				if (c != null && !temp.hasColumn(name))
				{
					temp.addColumnDefinition(column(tableName, name, c.getDataType(), c.getSQLType(), c.getMaxLength()));
				}
			}
		}
		dropTempTable(tableName);
		CommonUtil.getPersistence().createTable("Temp", temp);
		MDC_SOURCES.put(tableName.toLowerCase(), tableVsColumns);
	}

	/** The base tables (-> columns) that the multi-DC table was made for; null when it is none. */
	static Hashtable getMDCSourceTables(String tableName)
	{
		return tableName == null ? null : MDC_SOURCES.get(tableName.toLowerCase());
	}

	/**
	 * Makes sure that the table the queue is to fill exists (it comes from the schema files), and
	 * reads its definition afresh for the rows to come.
	 */
	public static void checkAndCreateTable(String tableName) throws MetaDataException, SQLException
	{
		Connection con = RelationalAPI.getInstance().getConnection();
		try
		{
			ResultSet rs = con.getMetaData().getTables(null, null, tableName.toLowerCase(), null);
			boolean exists = rs.next();
			rs.close();
			if (!exists)
			{
				LOGGER.log(Level.SEVERE, "The table {0} does not exist; its rows cannot be kept", tableName);
				return;
			}
		}
		finally
		{
			con.close();
		}
		MetaDataUtil.forget(tableName);
		MetaDataUtil.getTableDefinitionByName(tableName);
	}

	/** Drops the temporary table when it exists. */
	public static void dropTempTable(String tableName)
	{
		if (tableName == null || tableName.isEmpty())
		{
			return;
		}
		try
		{
			CommonUtil.getPersistence().dropTable(tableName);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "The table " + tableName + " could not be dropped", e);
		}
		MDC_SOURCES.remove(tableName.toLowerCase());
	}

	/**
	 * The values of one queued row: split at the delimiter outside quotes; a quoted value loses its
	 * quotes and escapes, a plain \N is null.
	 */
	static List<String> parseRow(String row)
	{
		List<String> values = new ArrayList<String>();
		char delimiter = COPY_FILE_TO_DB_DELIMITER.charAt(0);
		StringBuilder value = new StringBuilder();
		boolean quoted = false;
		boolean wasQuoted = false;
		for (int i = 0; i < row.length(); i++)
		{
			char c = row.charAt(i);
			if (quoted)
			{
				if (c == '\\' && i + 1 < row.length())
				{
					value.append(row.charAt(++i));
				}
				else if (c == '"' && i + 1 < row.length() && row.charAt(i + 1) == '"')
				{
					value.append('"');
					i++;
				}
				else if (c == '"')
				{
					quoted = false;
				}
				else
				{
					value.append(c);
				}
			}
			else if (c == delimiter)
			{
				values.add(toValue(value, wasQuoted));
				value.setLength(0);
				wasQuoted = false;
			}
			else if (c == '"' && value.length() == 0 && !wasQuoted)
			{
				quoted = true;
				wasQuoted = true;
			}
			else
			{
				value.append(c);
			}
		}
		values.add(toValue(value, wasQuoted));
		return values;
	}

	private static String toValue(StringBuilder value, boolean wasQuoted)
	{
		String v = value.toString();
		return !wasQuoted && "\\N".equals(v) ? null : v;
	}

	private static ColumnDefinition column(String tableName, String name, String dataType, int sqlType, int maxLength)
	{
		ColumnDefinition c = new ColumnDefinition();
		c.setTableName(tableName);
		c.setColumnName(name);
		c.setDataType(dataType);
		c.setSQLType(sqlType);
		if (maxLength > 0)
		{
			c.setMaxLength(maxLength);
		}
		c.setNullable(true);
		return c;
	}
}
