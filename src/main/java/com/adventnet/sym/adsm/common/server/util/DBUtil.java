package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Database helpers over the persistence layer: counts, single values, closing what a raw query
 * opened, running the code's own SQL, and the bookkeeping of CSV imports (ADMPCSVImportDetails:
 * one row per temporary table that a CSV file was loaded into, dropped a day later by the
 * clean-up).
 */
public class DBUtil
{
	private static final Logger LOGGER = Logger.getLogger(DBUtil.class.getName());

	public static void closeDataSetAndConnection(DataSet dataSet, Connection connection)
	{
		safeClose(null, dataSet, null, null, connection);
	}

	public static void closeStmtAndConnection(Statement statement, Connection connection)
	{
		safeClose(null, null, statement, null, connection);
	}

	public static void closeStmtAndConnection(PreparedStatement statement, Connection connection)
	{
		safeClose(null, null, null, statement, connection);
	}

	/** Closes whatever of these is not null, each on its own, logging a failure. */
	public static void safeClose(ResultSet resultSet, DataSet dataSet, Statement statement, PreparedStatement preparedStatement, Connection connection)
	{
		AutoCloseable[] all = new AutoCloseable[]{resultSet, statement, preparedStatement, connection};
		if (dataSet != null)
		{
			try
			{
				dataSet.close();
			}
			catch (Exception e)
			{
				LOGGER.log(Level.FINE, "Cannot close the data set", e);
			}
		}
		for (AutoCloseable closeable : all)
		{
			if (closeable != null)
			{
				try
				{
					closeable.close();
				}
				catch (Exception e)
				{
					LOGGER.log(Level.FINE, "Cannot close " + closeable, e);
				}
			}
		}
	}

	/** Runs a statement with its values as parameters; a failure is thrown to the caller. */
	public static void executeUpdate(String sql, Object... params) throws Exception
	{
		Connection connection = null;
		PreparedStatement statement = null;
		try
		{
			connection = RelationalAPI.getInstance().getConnection();
			statement = connection.prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
			{
				statement.setObject(i + 1, params[i]);
			}
			statement.executeUpdate();
		}
		finally
		{
			closeStmtAndConnection(statement, connection);
		}
	}

	/** Runs a statement of the code's own SQL (DDL, insert, update, delete); returns the rows it changed, -1 when it failed. */
	public static int executeQuery(String sql)
	{
		Connection connection = null;
		Statement statement = null;
		try
		{
			connection = RelationalAPI.getInstance().getConnection();
			statement = connection.createStatement();
			statement.execute(sql);
			return Math.max(statement.getUpdateCount(), 0);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot run " + sql, e);
			return -1;
		}
		finally
		{
			closeStmtAndConnection(statement, connection);
		}
	}

	/** The first value of a count query (a query whose one select column is a count); 0 when it fails. */
	public static Integer getCount(SelectQuery query)
	{
		Object value = getFirstValue(query);
		return Integer.valueOf(value instanceof Number ? ((Number) value).intValue() : 0);
	}

	/** The number of rows of the table that match (all rows for a null criteria). */
	public static Long getCount(String tableName, Criteria criteria)
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		query.addSelectColumn(Column.getColumn(tableName, "*").count());
		query.setCriteria(criteria);
		Object value = getFirstValue(query);
		return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(0L);
	}

	/** The number of rows of the table that match and have a value in the column. */
	public static Integer getCount(Criteria criteria, String tableName, String columnName)
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		query.addSelectColumn(Column.getColumn(tableName, columnName).count());
		query.setCriteria(criteria);
		return getCount(query);
	}

	/** The column's value in the first matching row, or null. */
	public static Object getColumnValue(String tableName, String columnName, Criteria criteria)
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		query.addSelectColumn(Column.getColumn(tableName, columnName));
		query.setCriteria(criteria);
		return getFirstValue(query);
	}

	public static boolean hasRow(String tableName, Criteria criteria)
	{
		return getCount(tableName, criteria) > 0;
	}

	private static Object getFirstValue(SelectQuery query)
	{
		Connection connection = null;
		DataSet dataSet = null;
		try
		{
			RelationalAPI relApi = RelationalAPI.getInstance();
			connection = relApi.getConnection();
			dataSet = relApi.executeQuery(query, connection);
			return dataSet.next() ? dataSet.getValue(1) : null;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot run the query", e);
			return null;
		}
		finally
		{
			closeDataSetAndConnection(dataSet, connection);
		}
	}

	/**
	 * Escapes the persistence layer's wildcard '*' in a search text, so that the text matches
	 * literally when the caller wraps it in wildcards. Backslashes are the caller's to double.
	 */
	public static String escapeDBWildChars(String text)
	{
		return text == null ? null : text.replace("*", "\\*");
	}

	/** Fills the generated key columns of a row that is not added yet. */
	public static void fillGeneratedValues(Row row) throws Exception
	{
		DataAccess.generateValues(row);
	}

	/**
	 * Deletes the rows of each child table whose key no longer appears in the matching parent
	 * table (childTables[i].childIds[i] against parentTables[i].parentIds[i]).
	 */
	public static void deleteOrphanedEntriesFromDB(String[] parentTables, String[] parentIds, String[] childTables, String[] childIds)
	{
		for (int i = 0; i < childTables.length; i++)
		{
			executeQuery("DELETE FROM " + childTables[i] + " WHERE " + childIds[i] + " NOT IN (SELECT " + parentIds[i] + " FROM " + parentTables[i] + " WHERE " + parentIds[i] + " IS NOT NULL)");
		}
	}

	/**
	 * Records a new CSV import of the login: its id is added to tableNamePrefix, which then names
	 * the temporary table the file is loaded into. Returns the id.
	 */
	public static Long newCSVImport(StringBuilder tableNamePrefix, Long loginId) throws Exception
	{
		DataObject dataObject = DataAccess.constructDataObject();
		Row row = new Row("ADMPCSVImportDetails");
		row.set("LOGIN_ID", loginId);
		row.set("IMPORT_TIME", System.currentTimeMillis());
		dataObject.addRow(row);
		dataObject = CommonUtil.getPersistence().add(dataObject);
		row = dataObject.getFirstRow("ADMPCSVImportDetails");
		Long importId = (Long) row.get("CSV_IMPORT_ID");
		tableNamePrefix.append(importId);
		row.set("CSV_TABLE_NAME", tableNamePrefix.toString());
		dataObject.updateRow(row);
		CommonUtil.getPersistence().update(dataObject);
		return importId;
	}
}
