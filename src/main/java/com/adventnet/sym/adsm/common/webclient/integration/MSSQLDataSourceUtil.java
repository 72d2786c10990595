package com.adventnet.sym.adsm.common.webclient.integration;

import java.sql.Connection;

import org.json.JSONObject;

/**
 * Connections to the configured Microsoft SQL Server databases (ADMPExternalDBServers).
 */
public class MSSQLDataSourceUtil {

	public static Connection prepareConnectionObject(int serverId, String dbName) throws Exception {
		return ExternalDBServers.connect(serverId, dbName, "mssql");
	}

	/** The columns of the table (schema.table) with their SQL type names. */
	public static JSONObject getColumnNameVsTypeMapping(int serverId, String dbName, String tableName) throws Exception {
		return ExternalDBServers.columns(serverId, dbName, tableName, "mssql");
	}
}
