/*
 * Stand-in for the vendor's persistence library: tells which SQL Server errors leave a pooled
 * connection unusable: the connection errors (SQL state class 08).
 */
package com.adventnet.db.adapter.mssql;

import java.sql.SQLException;

public class MssqlExceptionSorter {

	public boolean isExceptionFatal(SQLException sqlException) {
		String state = sqlException.getSQLState();
		return state != null && state.startsWith("08");
	}
}
