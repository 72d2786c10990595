package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.text.DateFormatSymbols;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the scheduler forms store beside a schedule: the summary of a custom timing (kept in a
 * scheduler's TIME as {resource key: [its arguments]}, the form the fixed timings use too), the
 * mail addresses a scheduler notifies (ADSMNotificationIds), and a scheduler's own columns
 * (ADSMScheduler).
 */
public class SchedulerInputsHandler {

	private static Logger logger = Logger.getLogger("ReportLogger");

	/** The forms' days of the week, 1 Sunday .. 7 Saturday. */
	private static final String[] DAYS = { "", "admp.common.days.sunday", "admp.common.days.monday", "admp.common.days.tuesday", "admp.common.days.wednesday",
			"admp.common.days.thursday", "admp.common.days.friday", "admp.common.days.saturday" };

	private static final String KEY = "client.reports.SchedulerInputsHandler.";

	/**
	 * The summary of a custom timing: repType repnone (once on startingDate), repdays, repweeks (on
	 * selectedDayValues), repmonths (on date monthsel2, or, when monthdaydate is day, on day
	 * weeklysel2 of week weekofmonth), repyears (the same, in selectedMonthValues) or repminutes,
	 * every repInterval of them from startingDate, at hours:minutes.
	 */
	public static JSONObject getTimeString(String repType, int repInterval, String startingDate, int hours, int minutes, String selectedDayValues, String monthdaydate, int monthsel2,
			int weekofmonth, int weeklysel2, String selectedMonthValues, AdventNetResourceBundle rb) {
		JSONArray args = new JSONArray();
		String key;
		boolean byDay = "day".equalsIgnoreCase(monthdaydate);
		if ("repnone".equals(repType)) {
			key = "once";
		} else {
			args.put(repInterval);
			if ("repweeks".equals(repType)) {
				key = "every_weeks";
				args.put(dayNames(selectedDayValues, rb));
			} else if ("repmonths".equals(repType)) {
				key = byDay ? "every_months_on_day" : "every_months_on_date";
			} else if ("repyears".equals(repType)) {
				key = byDay ? "every_years_on_day" : "every_years_on_date";
				args.put(monthNames(selectedMonthValues, rb));
			} else if ("repminutes".equals(repType)) {
				key = "every_minutes";
			} else {
				key = "every_days";
			}
			if (key.endsWith("_on_day")) {
				args.put(weekofmonth);
				String day = DAYS[weeklysel2 >= 1 && weeklysel2 <= 7 ? weeklysel2 : 1];
				args.put(rb == null ? day : rb.getString(day));
			} else if (key.endsWith("_on_date")) {
				args.put(monthsel2);
			}
		}
		args.put(startingDate);
		args.put(hours);
		args.put(minutes);
		return new JSONObject().put(KEY + key, args);
	}

	private static String dayNames(String selectedDayValues, AdventNetResourceBundle rb) {
		StringBuilder names = new StringBuilder();
		for (String value : values(selectedDayValues)) {
			int day = Integer.parseInt(value);
			if (day >= 1 && day <= 7) {
				names.append(names.length() == 0 ? "" : ", ").append(rb == null ? DAYS[day] : rb.getString(DAYS[day]));
			}
		}
		return names.toString();
	}

	/** The months (1 January .. 12 December) by their names in the bundle's language. */
	private static String monthNames(String selectedMonthValues, AdventNetResourceBundle rb) {
		Locale locale = rb == null || rb.getLocale() == null ? Locale.getDefault() : rb.getLocale();
		String[] months = DateFormatSymbols.getInstance(locale).getMonths();
		StringBuilder names = new StringBuilder();
		for (String value : values(selectedMonthValues)) {
			int month = Integer.parseInt(value);
			if (month >= 1 && month <= 12) {
				names.append(names.length() == 0 ? "" : ", ").append(months[month - 1]);
			}
		}
		return names.toString();
	}

	/** The numbers of a form's list: "1,3", "[1,3]" or ["1","3"]. */
	private static LinkedHashSet<String> values(String list) {
		LinkedHashSet<String> values = new LinkedHashSet<String>();
		if (list != null) {
			for (String value : list.replaceAll("[\\[\\]\"\\s]", "").split(",")) {
				if (value.matches("\\d+")) {
					values.add(value);
				}
			}
		}
		return values;
	}

	/** Replaces the mail addresses the scheduler notifies with those of the comma-separated list. */
	public static void addIDs(String mailIds, Long scheduleId) throws Exception {
		Criteria ofSchedule = new Criteria(Column.getColumn("ADSMNotificationIds", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
		DataObject ids = CommonUtil.getPersistence().get("ADSMNotificationIds", ofSchedule);
		ids.deleteRows("ADSMNotificationIds", (Criteria) null);
		LinkedHashSet<String> addresses = new LinkedHashSet<String>();
		if (mailIds != null) {
			for (String address : mailIds.split("[,;]")) {
				if (!address.trim().isEmpty()) {
					addresses.add(address.trim());
				}
			}
		}
		for (String address : addresses) {
			Row row = new Row("ADSMNotificationIds");
			row.set("SCHEDULE_ID", scheduleId);
			row.set("MAIL_ID", address);
			ids.addRow(row);
		}
		CommonUtil.getPersistence().update(ids);
	}

	/**
	 * Stores the scheduler's columns given (their names as keys; a TIME given as JSON is kept as
	 * its text): in its ADSMScheduler row when update is set and it has one, else in a new row.
	 */
	public static void addSchedulerInputDetails(String scheduleId, Hashtable schedulerValues, boolean update) throws Exception {
		Long id = Long.valueOf(scheduleId);
		DataObject scheduler = CommonUtil.getPersistence().get("ADSMScheduler", new Criteria(Column.getColumn("ADSMScheduler", "SCHEDULE_ID"), id, QueryConstants.EQUAL));
		Row row = update ? scheduler.getFirstRow("ADSMScheduler") : null;
		boolean isNew = row == null;
		if (isNew) {
			row = new Row("ADSMScheduler");
			row.set("SCHEDULE_ID", id);
			row.set("CREATED_TIME", System.currentTimeMillis());
		}
		for (Enumeration names = schedulerValues.keys(); names.hasMoreElements();) {
			String name = (String) names.nextElement();
			Object value = schedulerValues.get(name);
			row.set(name, value instanceof JSONObject ? value.toString() : value);
		}
		row.set("MODIFIED_TIME", System.currentTimeMillis());
		if (isNew) {
			scheduler.deleteRows("ADSMScheduler", (Criteria) null);
			scheduler.addRow(row);
		} else {
			scheduler.updateRow(row);
		}
		CommonUtil.getPersistence().update(scheduler);
		logger.log(Level.FINE, "Inputs of scheduler {0} stored", scheduleId);
	}
}
