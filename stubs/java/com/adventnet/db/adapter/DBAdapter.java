/*
 * Stand-in for the vendor's persistence library: the database adapter, here for PostgreSQL only.
 */
package com.adventnet.db.adapter;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DBAdapter {

	/** The names of the tables of the connection's schema, as the database spells them. */
	public List<String> getTables(Connection connection) throws SQLException {
		List<String> tables = new ArrayList<String>();
		ResultSet rs = connection.getMetaData().getTables(null, connection.getSchema(), "%", new String[] { "TABLE" });
		try {
			while (rs.next()) {
				tables.add(rs.getString("TABLE_NAME"));
			}
		} finally {
			rs.close();
		}
		return tables;
	}

	public SQLGenerator getSQLGenerator() {
		return SQLGenerator.getInstance();
	}
}
