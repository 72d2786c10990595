package com.adventnet.sym.adsm.common.webclient.integration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.json.JSONObject;

/**
 * The external database servers that automations and orchestration blocks reach over JDBC
 * (ADMPExternalDBServers): a server is reached through its JDBC_URL when one is given, else through
 * the URL of its type built from SERVER_NAME and PORT.
 */
class ExternalDBServers {

	static Connection connect(int serverId, String dbName, String type) throws Exception {
		DataObject dataObject = CommonUtil.getPersistence().get("ADMPExternalDBServers", new Criteria(Column.getColumn("ADMPExternalDBServers", "SERVER_ID"), Long.valueOf(serverId), 0));
		if (dataObject.isEmpty()) {
			throw new IllegalArgumentException("No database server with id " + serverId);
		}
		Row server = dataObject.getFirstRow("ADMPExternalDBServers");
		String url = (String) server.get("JDBC_URL");
		if (url == null || url.isEmpty()) {
			url = "mssql".equals(type) ? "jdbc:sqlserver://" + server.get("SERVER_NAME") + ":" + server.get("PORT") + ";databaseName=" + dbName + ";encrypt=false"
					: "jdbc:oracle:thin:@//" + server.get("SERVER_NAME") + ":" + server.get("PORT") + "/" + dbName;
		}
		return DriverManager.getConnection(url, (String) server.get("USER_NAME"), (String) server.get("PASSWORD"));
	}

	/** The columns of schema.table with their SQL type names. */
	static JSONObject columns(int serverId, String dbName, String tableName, String type) throws Exception {
		JSONObject columns = new JSONObject();
		String[] parts = tableName.split("\\.");
		try (Connection connection = connect(serverId, dbName, type);
				ResultSet rs = connection.getMetaData().getColumns(null, parts.length > 1 ? parts[0] : null, parts[parts.length - 1], null)) {
			while (rs.next()) {
				columns.put(rs.getString("COLUMN_NAME"), rs.getString("TYPE_NAME"));
			}
		}
		return columns;
	}
}
