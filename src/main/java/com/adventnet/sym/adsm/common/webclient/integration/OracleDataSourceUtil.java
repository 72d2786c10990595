package com.adventnet.sym.adsm.common.webclient.integration;

import java.sql.Connection;

import org.json.JSONObject;

/**
 * Connections to the configured Oracle databases (ADMPExternalDBServers).
 */
public class OracleDataSourceUtil {

	public static Connection prepareConnectionObject(int serverId, String dbName) throws Exception {
		return ExternalDBServers.connect(serverId, dbName, "oracle");
	}

	/** The columns of the table (schema.table) with their SQL type names. */
	public static JSONObject getColumnNameVsTypeMapping(int serverId, String dbName, String tableName) throws Exception {
		return ExternalDBServers.columns(serverId, dbName, tableName, "oracle");
	}
}
