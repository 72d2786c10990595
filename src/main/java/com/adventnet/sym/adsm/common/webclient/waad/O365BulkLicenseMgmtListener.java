package com.adventnet.sym.adsm.common.webclient.waad;

import org.json.JSONObject;

/**
 * The outcome texts of Microsoft 365 license changes: an error that the service answered as JSON
 * ({"error":{"code":..,"message":..}}) becomes its message; any other text is kept.
 */
public class O365BulkLicenseMgmtListener {

	public String getResultString(String result) {
		if (result == null) {
			return "";
		}
		String text = result.trim();
		if (text.startsWith("{")) {
			try {
				JSONObject json = new JSONObject(text);
				JSONObject error = json.optJSONObject("error");
				if (error != null && error.has("message")) {
					return error.getString("message");
				}
			} catch (Exception e) {
				return text;
			}
		}
		return text;
	}
}
