/*
 * Stand-in for the vendor framework's database helpers: reads one column value and closes what a
 * query left open.
 */
package com.manageengine.ads.fw.common.db;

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

public class DBUtil {

	private static Logger logger = Logger.getLogger(DBUtil.class.getName());

	/**
	 * The value of columnName in the first row of tableName that matches criteria (all rows when
	 * criteria is null), or null when no row matches or the read fails.
	 */
	public static Object getColumnValue(String tableName, String columnName, Criteria criteria) {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			query.addSelectColumn(Column.getColumn(tableName, "*"));
			if (criteria != null) {
				query.setCriteria(criteria);
			}
			DataObject dataObject = DataAccess.get(query);
			if (dataObject != null && !dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow(tableName);
				return row == null ? null : row.get(columnName);
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Could not read " + tableName + "." + columnName, e);
		}
		return null;
	}

	/**
	 * Closes each of the given objects that is not null, the connection last; a failure to close
	 * one does not keep the others open.
	 */
	public static void safeClose(ResultSet resultSet, DataSet dataSet, Statement statement, PreparedStatement preparedStatement, Connection connection) {
		try {
			if (resultSet != null) {
				resultSet.close();
			}
		} catch (Exception e) {
			logger.log(Level.FINE, "Could not close a result set", e);
		}
		try {
			if (dataSet != null) {
				dataSet.close();
			}
		} catch (Exception e) {
			logger.log(Level.FINE, "Could not close a data set", e);
		}
		try {
			if (statement != null) {
				statement.close();
			}
		} catch (Exception e) {
			logger.log(Level.FINE, "Could not close a statement", e);
		}
		try {
			if (preparedStatement != null) {
				preparedStatement.close();
			}
		} catch (Exception e) {
			logger.log(Level.FINE, "Could not close a statement", e);
		}
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (Exception e) {
			logger.log(Level.FINE, "Could not close a connection", e);
		}
	}
}
