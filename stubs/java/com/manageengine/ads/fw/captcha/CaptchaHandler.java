/*
 * Stand-in for the vendor framework's captcha settings: whether the sign-in page asks for a
 * captcha, and after how many failed sign-ins; one row of table ADSCaptchaSettings (IS_ENABLED,
 * BAD_LOGIN_COUNT).
 */
package com.manageengine.ads.fw.captcha;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CaptchaHandler {

	private static final Logger LOGGER = Logger.getLogger(CaptchaHandler.class.getName());

	private CaptchaHandler() {
	}

	public static JSONObject getLogonCaptchaSettings() throws DataAccessException {
		Row row = Persistence.getInstance().get("ADSCaptchaSettings", (Criteria) null).getFirstRow("ADSCaptchaSettings");
		JSONObject settings = new JSONObject();
		settings.put("IS_ENABLED", row != null && Boolean.TRUE.equals(row.get("IS_ENABLED")));
		settings.put("BAD_LOGIN_COUNT", row == null ? 0 : (Integer) row.get("BAD_LOGIN_COUNT"));
		return settings;
	}

	/** Saves the settings given (the count at least 1); the answer has sSTATUS, or eSTATUS when refused. */
	public static JSONObject updateLogonCaptchaSettings(JSONObject settings) {
		JSONObject status = new JSONObject();
		try {
			DataObject dataObject = Persistence.getInstance().get("ADSCaptchaSettings", (Criteria) null);
			Row row = dataObject.getFirstRow("ADSCaptchaSettings");
			if (row == null) {
				row = new Row("ADSCaptchaSettings");
				row.set("SETTING_ID", 1);
				dataObject.addRow(row);
			}
			row.set("IS_ENABLED", settings.optBoolean("IS_ENABLED", Boolean.TRUE.equals(row.get("IS_ENABLED"))));
			if (settings.has("BAD_LOGIN_COUNT")) {
				int count = settings.getInt("BAD_LOGIN_COUNT");
				if (count < 1) {
					return status.put("eSTATUS", "ads.admin.logonsettings.error");
				}
				row.set("BAD_LOGIN_COUNT", count);
			}
			Persistence.getInstance().update(dataObject);
			status.put("sSTATUS", "ads.admin.logon.captcha.settings.success");
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Cannot save the captcha settings", e);
			status.put("eSTATUS", "ads.admin.logonsettings.error");
		}
		return status;
	}
}
