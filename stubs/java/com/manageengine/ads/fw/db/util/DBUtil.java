/*
 * Stand-in for the vendor framework's database helper of the REST layer: counts rows and closes
 * what a raw query opened.
 */
package com.manageengine.ads.fw.db.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBUtil {

	private static final Logger LOGGER = Logger.getLogger(DBUtil.class.getName());

	/** The number of rows of the table that match the criteria (all rows when it is null). */
	public static Long getCount(String tableName, Criteria criteria) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		query.addSelectColumn(Column.getColumn(null, "*").count());
		if (criteria != null) {
			query.setCriteria(criteria);
		}
		Connection connection = null;
		DataSet dataSet = null;
		try {
			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
			return dataSet.next() ? Long.valueOf(((Number) dataSet.getValue(1)).longValue()) : 0L;
		} finally {
			closeDataSetAndConnection(dataSet, connection);
		}
	}

	public static void closeDataSetAndConnection(DataSet dataSet, Connection connection) {
		try {
			if (dataSet != null) {
				dataSet.close();
			}
		} catch (Exception e) {
			LOGGER.log(Level.FINE, "Could not close a data set", e);
		}
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (Exception e) {
			LOGGER.log(Level.FINE, "Could not close a connection", e);
		}
	}
}
