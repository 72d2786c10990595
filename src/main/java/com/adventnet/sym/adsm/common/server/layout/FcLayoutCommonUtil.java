package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

/**
 * Display forms of attribute values shared by the layout and audit pages.
 */
public class FcLayoutCommonUtil {

	private static final String[] DAY_KEYS = {"admp.common.day.sunday", "admp.common.day.monday", "admp.common.day.tuesday", "admp.common.day.wednesday", "admp.common.day.thursday", "admp.common.day.friday", "admp.common.day.saturday"};

	/**
	 * The logonHours value (21 bytes as hex, one bit per hour from Sunday 0:00 UTC) as text: per
	 * day the hours allowed, e.g. "Monday: 8-17". A value that is not 42 hex digits is returned
	 * as it is.
	 */
	public static String convertLogonHoursText(Long loginId, String logonHours, AdventNetResourceBundle rb) {
		if (logonHours == null || !logonHours.matches("[0-9a-fA-F]{42}")) {
			return logonHours;
		}
		boolean[] hours = new boolean[168];
		for (int b = 0; b < 21; b++) {
			int value = Integer.parseInt(logonHours.substring(2 * b, 2 * b + 2), 16);
			for (int bit = 0; bit < 8; bit++) {
				hours[b * 8 + bit] = (value & (1 << bit)) != 0;
			}
		}
		StringBuilder text = new StringBuilder();
		for (int day = 0; day < 7; day++) {
			StringBuilder ranges = new StringBuilder();
			int start = -1;
			for (int hour = 0; hour <= 24; hour++) {
				boolean allowed = hour < 24 && hours[day * 24 + hour];
				if (allowed && start == -1) {
					start = hour;
				} else if (!allowed && start != -1) {
					ranges.append(ranges.length() > 0 ? ", " : "").append(start).append('-').append(hour);
					start = -1;
				}
			}
			if (ranges.length() > 0) {
				text.append(text.length() > 0 ? "; " : "").append(rb != null ? rb.getString(DAY_KEYS[day]) : DAY_KEYS[day]).append(": ").append(ranges);
			}
		}
		return text.toString();
	}
}
