/*
 * Stand-in for the vendor framework's authentication chain: the settings that block a user after
 * failed sign-ins, one row of table ADSBlockUserSettings: IS_ENABLED, BAD_LOGIN_COUNT failures
 * within BAD_LOGIN_PERIOD minutes block the user for BLOCK_DURATION minutes.
 */
package com.manageengine.ads.fw.authentication;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AuthConfigHandler {

	private static final Logger LOGGER = Logger.getLogger(AuthConfigHandler.class.getName());
	private static final String[] INTEGER_SETTINGS = { "BAD_LOGIN_COUNT", "BAD_LOGIN_PERIOD", "BLOCK_DURATION" };

	private AuthConfigHandler() {
	}

	public static JSONObject getBlockUserSettings() throws DataAccessException {
		Row row = Persistence.getInstance().get("ADSBlockUserSettings", (Criteria) null).getFirstRow("ADSBlockUserSettings");
		JSONObject settings = new JSONObject();
		settings.put("IS_ENABLED", row != null && Boolean.TRUE.equals(row.get("IS_ENABLED")));
		for (String name : INTEGER_SETTINGS) {
			settings.put(name, row == null ? 0 : (Integer) row.get(name));
		}
		return settings;
	}

	/** Saves the settings given (each count and period at least 1); the answer has sSTATUS, or eSTATUS when refused. */
	public static JSONObject updateBlockUserSettings(JSONObject settings) {
		JSONObject status = new JSONObject();
		try {
			DataObject dataObject = Persistence.getInstance().get("ADSBlockUserSettings", (Criteria) null);
			Row row = dataObject.getFirstRow("ADSBlockUserSettings");
			if (row == null) {
				row = new Row("ADSBlockUserSettings");
				row.set("SETTING_ID", 1);
				dataObject.addRow(row);
			}
			row.set("IS_ENABLED", settings.optBoolean("IS_ENABLED", Boolean.TRUE.equals(row.get("IS_ENABLED"))));
			for (String name : INTEGER_SETTINGS) {
				if (settings.has(name)) {
					int value = settings.getInt(name);
					if (value < 1) {
						return status.put("eSTATUS", "ads.admin.logonsettings.error");
					}
					row.set(name, value);
				}
			}
			Persistence.getInstance().update(dataObject);
			status.put("sSTATUS", "ads.admin.logonsettings.success");
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Cannot save the block user settings", e);
			status.put("eSTATUS", "ads.admin.logonsettings.error");
		}
		return status;
	}
}
