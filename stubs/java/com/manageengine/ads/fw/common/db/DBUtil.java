/*
 * Stand-in for the vendor framework's database helpers: closes what a query left open.
 */
package com.manageengine.ads.fw.common.db;

import com.adventnet.ds.query.DataSet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBUtil {

	private static Logger logger = Logger.getLogger(DBUtil.class.getName());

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
