package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The SMS gateway settings (ADSMSMSSettings: the provider's HTTP API settings as JSON in
 * API_SETTINGS); without a configured gateway the settings have no API_SETTINGS.
 */
public class SMSServerUtil {

	private static Logger logger = Logger.getLogger(SMSServerUtil.class.getName());

	public static JSONObject getSMSSettings() {
		JSONObject settings = new JSONObject();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMSMSSettings", (Criteria) null);
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("ADSMSMSSettings");
				String api = (String) row.get("API_SETTINGS");
				if (api != null && !api.trim().isEmpty()) {
					settings.put("API_SETTINGS", new JSONObject(api));
				}
				if (row.get("SETTINGS_TYPE") != null) {
					settings.put("SETTINGS_TYPE", row.get("SETTINGS_TYPE"));
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the SMS settings", e);
		}
		return settings;
	}
}
