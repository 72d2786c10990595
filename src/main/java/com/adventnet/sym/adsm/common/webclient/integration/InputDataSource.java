package com.adventnet.sym.adsm.common.webclient.integration;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The conditions that the filters of external data sources and the decision blocks of
 * orchestration apply to one value. The match criteria are those of the management rules:
 * 1 is, 2 contains, 3 is not, 4 is empty, 5 is not empty, 6 starts with, 7 ends with, 8 is
 * (ignoring leading zeros), 9 does not contain; for dates also 10 is before and 11 is after.
 */
public class InputDataSource {

	public static boolean processSingleCondition(int matchCriteriaId, String value, String conditionValue) {
		String actual = value == null ? "" : value;
		String expected = conditionValue == null ? "" : conditionValue;
		switch (matchCriteriaId) {
		case 1:
			return actual.equals(expected);
		case 2:
			return actual.contains(expected);
		case 3:
			return !actual.equals(expected);
		case 4:
			return actual.isEmpty();
		case 5:
			return !actual.isEmpty();
		case 6:
			return actual.startsWith(expected);
		case 7:
			return actual.endsWith(expected);
		case 8:
			return actual.equals(expected) || actual.replaceFirst("^0*", "").equals(expected.replaceFirst("^0*", ""));
		case 9:
			return !actual.contains(expected);
		default:
			return false;
		}
	}

	/**
	 * Compares a date-time value written in timeFormat with the condition: a date in the same
	 * format, or a number of days from today. Same day for is / is not; before or after for 10 and
	 * 11. A value that does not parse meets no condition but "is empty".
	 */
	public static boolean processSingleConditionForDateTime(int matchCriteriaId, String value, String conditionValue, String timeFormat) {
		if (value == null || value.isEmpty()) {
			return matchCriteriaId == 4;
		}
		try {
			SimpleDateFormat format = new SimpleDateFormat(timeFormat);
			Date actual = format.parse(value);
			if (matchCriteriaId == 5) {
				return true;
			}
			Date reference;
			if (conditionValue.trim().matches("-?\\d+")) {
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.DATE, Integer.parseInt(conditionValue.trim()));
				reference = cal.getTime();
			} else {
				reference = format.parse(conditionValue);
			}
			SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
			boolean sameDay = day.format(actual).equals(day.format(reference));
			switch (matchCriteriaId) {
			case 1:
				return sameDay;
			case 3:
				return !sameDay;
			case 5:
				return true;
			case 10:
				return actual.before(reference);
			case 11:
				return actual.after(reference);
			default:
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}
}
