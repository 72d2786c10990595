/*
 * Stand-in for the vendor framework's business hours: read from conf/business_hours.properties in
 * the server home (DAYS: the days, as java.util.Calendar numbers 1 = Sunday .. 7 = Saturday,
 * separated by commas; START and END: the hours); null when none are configured.
 */
package com.manageengine.ads.fw.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusinessHoursHandler {

	public static JSONObject getBusinessHours(Long userId) throws Exception {
		File conf = new File(System.getProperty("server.home", "."), "conf" + File.separator + "business_hours.properties");
		if (!conf.isFile()) {
			return null;
		}
		Properties hours = new Properties();
		try (InputStream in = new FileInputStream(conf)) {
			hours.load(in);
		}
		JSONArray days = new JSONArray();
		for (String day : hours.getProperty("DAYS", "").split(",")) {
			if (!day.trim().isEmpty()) {
				days.put(day.trim());
			}
		}
		return new JSONObject().put("DAYS", days).put("START", hours.getProperty("START", "")).put("END", hours.getProperty("END", ""));
	}
}
