/*
 * Stand-in for the vendor framework's proxy settings: the first row of table ADSProxySettings
 * (SERVER_NAME, PORT, USER_NAME, PASSWORD), as JSON; empty when no proxy is set.
 */
package com.manageengine.ads.fw.common.proxy;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import org.json.JSONObject;

public class ProxyHandler {

	public static JSONObject getProxySettings() throws Exception {
		JSONObject settings = new JSONObject();
		DataObject dataObject = DataAccess.get("ADSProxySettings", (Criteria) null);
		if (!dataObject.isEmpty()) {
			Row row = dataObject.getFirstRow("ADSProxySettings");
			for (String column : row.getColumns()) {
				if (row.get(column) != null) {
					settings.put(column, row.get(column).toString());
				}
			}
		}
		return settings;
	}
}
