/*
 * Stand-in for the vendor framework's down-time watchdog configuration: storeConfig writes what the
 * watchdog outside the product needs to mail the administrator when the product is down (the mail
 * server settings of table ADSMailSettings, with the stored OAuth token of its credential) to
 * <server home>/conf/downtime_alarm.json.
 */
package com.manageengine.ads.fw.onpremise.alarm;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

public class DownTimeAlarm {

	public static synchronized void storeConfig() throws Exception {
		JSONObject config = new JSONObject();
		DataObject dataObject = DataAccess.get("ADSMailSettings", (Criteria) null);
		if (!dataObject.isEmpty()) {
			Row row = dataObject.getFirstRow("ADSMailSettings");
			for (String column : row.getColumns()) {
				if (row.get(column) != null) {
					config.put(column, row.get(column));
				}
			}
			Object credentialId = row.get("AUTH_CREDENTIAL_ID");
			if (credentialId != null) {
				DataObject tokens = DataAccess.get("ADSOAuthTokens", new Criteria(com.adventnet.ds.query.Column.getColumn("ADSOAuthTokens", "CREDENTIAL_ID"), credentialId, 0));
				if (!tokens.isEmpty()) {
					config.put("TOKENS", new JSONObject((String) tokens.getFirstRow("ADSOAuthTokens").get("TOKEN_DATA")));
				}
			}
		}
		String home = System.getProperty("server.home", System.getProperty("app.home", "."));
		File file = new File(home, "conf" + File.separator + "downtime_alarm.json");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), config.toString().getBytes(StandardCharsets.UTF_8));
	}
}
