package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.CalendarRowConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The task engine's schedules of the product's schedulers: a scheduler is a Schedule named as the
 * scheduler, its timing (a Calendar row, or a Periodic row for the hourly and by-the-minute
 * ones), the Scheduled_Task that runs the scheduler's task (ADMIN_STATUS 3 enabled, 4 disabled)
 * and its task instance (Task_Input). The forms give the timing as a type (hourly: every hours
 * hours; daily, weekly on day (1 Sunday .. 7 Saturday), monthly on date, at hours:minutes; or
 * custom, described by customProp: repType repnone (once), repdays, repweeks (on selectedDays),
 * repmonths (on dayofmonth, or on the dayofweek of the weekofmonth), repyears (in
 * selectedMonths) or repminutes, every skipFrequency of them from startingDate). The Calendar
 * keeps the days of the week as the task engine counts them (1 Monday .. 7 Sunday), and its start
 * date is the first day the schedule may run, so that no run falls before the time is set.
 */
public class SchedulerHandler {

	private static Logger logger = Logger.getLogger("ReportLogger");

	private static final int ENABLED = 3;

	/** The product's rows that belong to a scheduler, by the table's schedule column. */
	private static final String[] SCHEDULER_TABLES = { "ADSMScheduler", "ADSMAdvancedScheduler", "ADSMAuditScheduler", "ADSMSchedulerContainers", "ADSMSchedulerSharedTechnicians",
			"ScheduleReportToNotifyTemplate", "ADSMNotificationIds", "ADSMAuditTechnicians" };

	/**
	 * Creates the schedule of a new scheduler that runs the task of that name, enabled; returns the
	 * schedule's id. Throws when there is no such task or the timing is not one the task engine runs.
	 */
	public static Long createScheduler(String schedulerName, String scheduleType, int hours, int minutes, int day, int date, String taskName, Hashtable customProp) throws Exception {
		Long taskId = SchedulerUtil.getTaskID(taskName);
		if (taskId == null) {
			throw new Exception("No task " + taskName + " is registered with the task engine");
		}
		DataObject scheduleDO = CommonUtil.getPersistence().constructDataObject();
		Row schedule = new Row("Schedule");
		schedule.set("SCHEDULE_NAME", schedulerName);
		scheduleDO.addRow(schedule);
		addTiming(scheduleDO, schedule, scheduleType, hours, minutes, day, date, customProp);
		Row scheduledTask = new Row("Scheduled_Task");
		scheduledTask.set("SCHEDULE_ID", schedule.get("SCHEDULE_ID"));
		scheduledTask.set("TASK_ID", taskId);
		scheduledTask.set("ADMIN_STATUS", ENABLED);
		scheduledTask.set("AUDIT_FLAG", Boolean.TRUE);
		scheduledTask.set("TRANSACTION_TIME", -1);
		scheduleDO.addRow(scheduledTask);
		Row taskInput = new Row("Task_Input");
		taskInput.set("SCHEDULE_ID", schedule.get("SCHEDULE_ID"));
		taskInput.set("TASK_ID", taskId);
		scheduleDO.addRow(taskInput);
		CommonUtil.getPersistence().add(scheduleDO);
		Long scheduleId = (Long) schedule.get("SCHEDULE_ID");
		logger.log(Level.INFO, "Scheduler {0} created: schedule {1} of task {2}", new Object[] { schedulerName, scheduleId, taskName });
		return scheduleId;
	}

	/** Renames the scheduler's schedule and gives it the new timing; false when there is no such schedule. */
	public static boolean updateScheduler(Long scheduleId, String schedulerName, String scheduleType, int hours, int minutes, int day, int date, Hashtable customProp) throws Exception {
		DataObject scheduleDO = getSchedule(scheduleId);
		Row schedule = scheduleDO.getFirstRow("Schedule");
		if (schedule == null) {
			return false;
		}
		schedule.set("SCHEDULE_NAME", schedulerName);
		scheduleDO.updateRow(schedule);
		scheduleDO.deleteRows("Periodic", (Criteria) null);
		scheduleDO.deleteRows("Calendar", (Criteria) null);
		addTiming(scheduleDO, schedule, scheduleType, hours, minutes, day, date, customProp);
		CommonUtil.getPersistence().update(scheduleDO);
		return true;
	}

	/**
	 * Gives the schedule held in scheduleDO (its Schedule row, and its timing rows when it has any)
	 * the calendar timing of calRowConf, in place of the timing it had; the caller stores the
	 * DataObject.
	 */
	public static void createCalendarScheduler(DataObject scheduleDO, CalendarRowConfig calRowConf) throws Exception {
		Row schedule = scheduleDO.getFirstRow("Schedule");
		Row timing = calRowConf.toCalendarRow();
		timing.set("SCHEDULE_ID", schedule.get("SCHEDULE_ID"));
		scheduleDO.deleteRows("Periodic", (Criteria) null);
		Row calendar = scheduleDO.getFirstRow("Calendar");
		if (calendar == null) {
			scheduleDO.addRow(timing);
			return;
		}
		for (String column : new String[] { "REPEAT_FREQUENCY", "TIME_OF_DAY", "START_DAY", "START_MONTH", "START_YEAR", "DAYS_OF_WEEK", "DATES_OF_MONTH" }) {
			calendar.set(column, timing.get(column));
		}
		scheduleDO.updateRow(calendar);
	}

	/** Enables (3) or disables (4) the scheduled runs of the schedule's task (of all its tasks when taskId is null). */
	public static void enableDisableScheduler(Long scheduleId, Long taskId, int status) throws Exception {
		UpdateQuery query = new UpdateQueryImpl("Scheduled_Task");
		Criteria criteria = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
		if (taskId != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("Scheduled_Task", "TASK_ID"), taskId, QueryConstants.EQUAL));
		}
		query.setCriteria(criteria);
		query.setUpdateColumn("ADMIN_STATUS", Integer.valueOf(status));
		CommonUtil.getPersistence().update(query);
	}

	/**
	 * Deletes the scheduler: its schedule (with its timing, tasks and instances) and the product's
	 * rows of it. With a taskId, only that task stops being run by the schedule.
	 */
	public static void deleteScheduler(Long scheduleId, Long taskId) throws Exception {
		if (taskId != null) {
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("Scheduled_Task", "TASK_ID"), taskId, QueryConstants.EQUAL)));
			return;
		}
		deleteReportMappings(scheduleId);
		DataObject advanced = CommonUtil.getPersistence().get("ADSMAdvancedScheduler", new Criteria(Column.getColumn("ADSMAdvancedScheduler", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
		Iterator rows = advanced.getRows("ADSMAdvancedScheduler");
		while (rows.hasNext()) {
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSMAdvSchedulerMailIds", "ADMP_SCHEDULE_ID"), ((Row) rows.next()).get("ADMP_SCHEDULE_ID"), QueryConstants.EQUAL));
		}
		for (String table : SCHEDULER_TABLES) {
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(table, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
		}
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
		logger.log(Level.INFO, "Scheduler {0} deleted", scheduleId);
	}

	/** Deletes the reports of the schedule with the column filters stored for each. */
	public static void deleteReportMappings(Long scheduleId) throws Exception {
		DataObject mappings = CommonUtil.getPersistence().get("ADSMScheduleReportsMapping", new Criteria(Column.getColumn("ADSMScheduleReportsMapping", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
		ArrayList<Object> valueMappings = new ArrayList<Object>();
		Iterator rows = mappings.getRows("ADSMScheduleReportsMapping");
		while (rows.hasNext()) {
			Object valueMapping = ((Row) rows.next()).get("SCHEDULER_VALUES_MAPPING");
			if (valueMapping != null) {
				valueMappings.add(valueMapping);
			}
		}
		if (!valueMappings.isEmpty()) {
			DataObject filters = CommonUtil.getPersistence().get("ScheduleReportCFRowDetails",
					new Criteria(Column.getColumn("ScheduleReportCFRowDetails", "SCHEDULER_VALUES_MAPPING"), valueMappings.toArray(), QueryConstants.IN));
			ArrayList<Object> filterIds = new ArrayList<Object>();
			Iterator filterRows = filters.getRows("ScheduleReportCFRowDetails");
			while (filterRows.hasNext()) {
				filterIds.add(((Row) filterRows.next()).get("COLUMN_FILTER_DETAILS_ID"));
			}
			if (!filterIds.isEmpty()) {
				DataObject inputs = CommonUtil.getPersistence().get("ScheduleReportCFInputDetails",
						new Criteria(Column.getColumn("ScheduleReportCFInputDetails", "COLUMN_FILTER_DETAILS_ID"), filterIds.toArray(), QueryConstants.IN));
				ArrayList<Object> inputIds = new ArrayList<Object>();
				Iterator inputRows = inputs.getRows("ScheduleReportCFInputDetails");
				while (inputRows.hasNext()) {
					inputIds.add(((Row) inputRows.next()).get("COLUMN_FILTER_SINGLE_INPUT_ID"));
				}
				if (!inputIds.isEmpty()) {
					CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ScheduleReportCFMultipleInputs", "COLUMN_FILTER_SINGLE_INPUT_ID"), inputIds.toArray(), QueryConstants.IN));
				}
				CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ScheduleReportCFInputDetails", "COLUMN_FILTER_DETAILS_ID"), filterIds.toArray(), QueryConstants.IN));
			}
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ScheduleReportCFRowDetails", "SCHEDULER_VALUES_MAPPING"), valueMappings.toArray(), QueryConstants.IN));
		}
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSMScheduleReportsMapping", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
	}

	/**
	 * A copy of the report scheduler under a new name, made by loginId: the same timing, task, state,
	 * settings, domains and containers, reports with their filters, mail addresses and templates;
	 * it is shared with no one. Returns the new schedule's id.
	 */
	public static Long copyScheduler(Long scheduleId, String schedulerName, Long loginId, String moduleName) throws Exception {
		DataObject source = getSchedule(scheduleId);
		Row sourceSchedule = source.getFirstRow("Schedule");
		if (sourceSchedule == null) {
			throw new Exception("No scheduler " + scheduleId);
		}
		DataObject copy = CommonUtil.getPersistence().constructDataObject();
		Row schedule = new Row("Schedule");
		schedule.set("SCHEDULE_NAME", schedulerName);
		schedule.set("DESCRIPTION", sourceSchedule.get("DESCRIPTION"));
		copy.addRow(schedule);
		for (String table : new String[] { "Periodic", "Calendar" }) {
			Row timing = source.getFirstRow(table);
			if (timing != null) {
				copy.addRow(copyOf(timing, schedule.get("SCHEDULE_ID")));
			}
		}
		DataObject tasks = CommonUtil.getPersistence().get("Scheduled_Task", new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
		Iterator taskRows = tasks.getRows("Scheduled_Task");
		while (taskRows.hasNext()) {
			Row task = (Row) taskRows.next();
			copy.addRow(copyOf(task, schedule.get("SCHEDULE_ID")));
			Row taskInput = new Row("Task_Input");
			taskInput.set("SCHEDULE_ID", schedule.get("SCHEDULE_ID"));
			taskInput.set("TASK_ID", task.get("TASK_ID"));
			copy.addRow(taskInput);
		}
		Row scheduler = CommonUtil.getPersistence().get("ADSMScheduler", new Criteria(Column.getColumn("ADSMScheduler", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL)).getFirstRow("ADSMScheduler");
		if (scheduler != null) {
			Row schedulerCopy = copyOf(scheduler, schedule.get("SCHEDULE_ID"));
			long now = System.currentTimeMillis();
			schedulerCopy.set("SCHEDULER_NAME", schedulerName);
			schedulerCopy.set("LOGIN_ID", loginId);
			schedulerCopy.set("IS_DEFAULT", Boolean.FALSE);
			schedulerCopy.set("CREATED_TIME", now);
			schedulerCopy.set("MODIFIED_TIME", now);
			copy.addRow(schedulerCopy);
		}
		for (String table : new String[] { "ADSMSchedulerContainers", "ScheduleReportToNotifyTemplate", "ADSMNotificationIds" }) {
			Iterator rows = CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL)).getRows(table);
			while (rows.hasNext()) {
				copy.addRow(copyOf((Row) rows.next(), schedule.get("SCHEDULE_ID")));
			}
		}
		CommonUtil.getPersistence().add(copy);
		Long newScheduleId = (Long) schedule.get("SCHEDULE_ID");
		copyReportMappings(scheduleId, newScheduleId);
		logger.log(Level.INFO, "Scheduler {0} of {1} copied to {2} ({3})", new Object[] { scheduleId, moduleName, newScheduleId, schedulerName });
		return newScheduleId;
	}

	/** Copies the reports of a schedule, each with its column filters and their inputs, to another. */
	private static void copyReportMappings(Long scheduleId, Long newScheduleId) throws Exception {
		DataObject mappings = CommonUtil.getPersistence().get("ADSMScheduleReportsMapping", new Criteria(Column.getColumn("ADSMScheduleReportsMapping", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
		Iterator rows = mappings.getRows("ADSMScheduleReportsMapping");
		while (rows.hasNext()) {
			Row mapping = (Row) rows.next();
			DataObject copy = CommonUtil.getPersistence().constructDataObject();
			Row mappingCopy = copyOf(mapping, newScheduleId);
			copy.addRow(mappingCopy);
			DataAccess.generateValues(mappingCopy);
			Object valueMapping = mapping.get("SCHEDULER_VALUES_MAPPING");
			if (valueMapping != null) {
				mappingCopy.set("SCHEDULER_VALUES_MAPPING", mappingCopy.get("UNIQUE_ID"));
				Iterator filters = CommonUtil.getPersistence().get("ScheduleReportCFRowDetails",
						new Criteria(Column.getColumn("ScheduleReportCFRowDetails", "SCHEDULER_VALUES_MAPPING"), valueMapping, QueryConstants.EQUAL)).getRows("ScheduleReportCFRowDetails");
				while (filters.hasNext()) {
					Row filter = (Row) filters.next();
					Row filterCopy = copyOf(filter, null);
					filterCopy.set("SCHEDULER_VALUES_MAPPING", mappingCopy.get("UNIQUE_ID"));
					copy.addRow(filterCopy);
					DataAccess.generateValues(filterCopy);
					Iterator inputs = CommonUtil.getPersistence().get("ScheduleReportCFInputDetails",
							new Criteria(Column.getColumn("ScheduleReportCFInputDetails", "COLUMN_FILTER_DETAILS_ID"), filter.get("COLUMN_FILTER_DETAILS_ID"), QueryConstants.EQUAL)).getRows("ScheduleReportCFInputDetails");
					while (inputs.hasNext()) {
						Row input = (Row) inputs.next();
						Row inputCopy = copyOf(input, null);
						inputCopy.set("COLUMN_FILTER_DETAILS_ID", filterCopy.get("COLUMN_FILTER_DETAILS_ID"));
						copy.addRow(inputCopy);
						DataAccess.generateValues(inputCopy);
						Iterator values = CommonUtil.getPersistence().get("ScheduleReportCFMultipleInputs",
								new Criteria(Column.getColumn("ScheduleReportCFMultipleInputs", "COLUMN_FILTER_SINGLE_INPUT_ID"), input.get("COLUMN_FILTER_SINGLE_INPUT_ID"), QueryConstants.EQUAL)).getRows("ScheduleReportCFMultipleInputs");
						while (values.hasNext()) {
							Row valueCopy = copyOf((Row) values.next(), null);
							valueCopy.set("COLUMN_FILTER_SINGLE_INPUT_ID", inputCopy.get("COLUMN_FILTER_SINGLE_INPUT_ID"));
							copy.addRow(valueCopy);
						}
					}
				}
			}
			CommonUtil.getPersistence().add(copy);
		}
	}

	/**
	 * A new row of the row's table with the row's values, except the ones the database generates;
	 * its SCHEDULE_ID is scheduleId when that is given.
	 */
	private static Row copyOf(Row row, Object scheduleId) {
		Row copy = new Row(row.getTableName());
		for (String name : row.getColumns()) {
			if (!(copy.get(name) instanceof com.adventnet.persistence.internal.UniqueValueHolder)) {
				copy.set(name, row.get(name));
			}
		}
		if (scheduleId != null) {
			copy.set("SCHEDULE_ID", scheduleId);
		}
		return copy;
	}

	/**
	 * Shares the scheduler with the technicians and the technician groups (-1 among the
	 * technicians: with everyone) with the permission (view, edit or full); a technician or group
	 * it was shared with already keeps the permission it has.
	 */
	public static void shareScheduler(Long scheduleId, ArrayList<Long> userTechnicians, ArrayList<Long> groupTechnicians, String permission, Long loginId) throws Exception {
		DataObject shared = CommonUtil.getPersistence().get("ADSMSchedulerSharedTechnicians",
				new Criteria(Column.getColumn("ADSMSchedulerSharedTechnicians", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
		addShares(shared, scheduleId, userTechnicians, "User", permission);
		addShares(shared, scheduleId, groupTechnicians, "Group", permission);
		CommonUtil.getPersistence().update(shared);
		logger.log(Level.INFO, "Scheduler {0} shared by {1} with {2} technicians and {3} groups", new Object[] { scheduleId, loginId, userTechnicians.size(), groupTechnicians.size() });
	}

	private static void addShares(DataObject shared, Long scheduleId, ArrayList<Long> ids, String type, String permission) throws Exception {
		for (Long id : ids) {
			Criteria existing = new Criteria(Column.getColumn("ADSMSchedulerSharedTechnicians", "TECHNICIAN_ID"), id, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("ADSMSchedulerSharedTechnicians", "TYPE"), type, QueryConstants.EQUAL));
			if (shared.getRow("ADSMSchedulerSharedTechnicians", existing) != null) {
				continue;
			}
			Row row = new Row("ADSMSchedulerSharedTechnicians");
			row.set("SCHEDULE_ID", scheduleId);
			row.set("TECHNICIAN_ID", id);
			row.set("TYPE", type);
			row.set("PERMISSION", permission);
			shared.addRow(row);
		}
	}

	/**
	 * Changes the permission with which the scheduler is shared with a technician (techType 2: a
	 * technician group; -1: everyone), or, with the action remove, stops sharing it with them.
	 */
	public static void updateSchedulerPermission(Long loginId, Long scheduleId, Long techId, String permission, String action, Long techType) throws Exception {
		String type = techType != null && techType.longValue() == 2L ? "Group" : "User";
		Criteria criteria = new Criteria(Column.getColumn("ADSMSchedulerSharedTechnicians", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ADSMSchedulerSharedTechnicians", "TECHNICIAN_ID"), techId, QueryConstants.EQUAL))
				.and(new Criteria(Column.getColumn("ADSMSchedulerSharedTechnicians", "TYPE"), type, QueryConstants.EQUAL));
		if ("remove".equalsIgnoreCase(action)) {
			CommonUtil.getPersistence().delete(criteria);
		} else {
			UpdateQuery query = new UpdateQueryImpl("ADSMSchedulerSharedTechnicians");
			query.setCriteria(criteria);
			query.setUpdateColumn("PERMISSION", permission);
			CommonUtil.getPersistence().update(query);
		}
		logger.log(Level.INFO, "Sharing of scheduler {0} with {1} {2}: {3} {4}, by {5}", new Object[] { scheduleId, type, techId, action, permission, loginId });
	}

	private static DataObject getSchedule(Long scheduleId) throws Exception {
		return CommonUtil.getPersistence().getForPersonality("Schedule_Pers", new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
	}

	// ---------------------------------------------------------------- timing

	/** Adds the timing row of the form's schedule type to the schedule. */
	private static void addTiming(DataObject scheduleDO, Row schedule, String scheduleType, int hours, int minutes, int day, int date, Hashtable customProp) throws Exception {
		Object scheduleId = schedule.get("SCHEDULE_ID");
		String type = scheduleType == null ? "" : scheduleType.toLowerCase();
		Calendar now = Calendar.getInstance();
		if ("hourly".equals(type)) {
			scheduleDO.addRow(periodic(scheduleId, hours, "hours", null));
		} else if ("daily".equals(type)) {
			scheduleDO.addRow(calendar(scheduleId, "Daily", hours, minutes, firstDay(now, hours, minutes, null), null, null));
		} else if ("weekly".equals(type)) {
			String days = String.valueOf(engineDayOfWeek(day));
			scheduleDO.addRow(calendar(scheduleId, "Weekly", hours, minutes, firstDay(now, hours, minutes, null), days, null));
		} else if ("monthly".equals(type)) {
			scheduleDO.addRow(calendar(scheduleId, "Monthly", hours, minutes, firstDay(now, hours, minutes, Integer.valueOf(date)), null, String.valueOf(date)));
		} else if ("custom".equals(type)) {
			addCustomTiming(scheduleDO, scheduleId, hours, minutes, customProp);
		} else {
			throw new Exception("Unknown schedule type " + scheduleType);
		}
	}

	private static void addCustomTiming(DataObject scheduleDO, Object scheduleId, int hours, int minutes, Hashtable customProp) throws Exception {
		String repType = String.valueOf(customProp.get("repType"));
		int every = customProp.get("skipFrequency") == null ? 1 : Integer.parseInt(customProp.get("skipFrequency").toString());
		Calendar start = parseDate(String.valueOf(customProp.get("startingDate")));
		if ("repminutes".equals(repType)) {
			start.set(Calendar.HOUR_OF_DAY, hours);
			start.set(Calendar.MINUTE, minutes);
			scheduleDO.addRow(periodic(scheduleId, every, "minutes", new java.sql.Timestamp(start.getTimeInMillis())));
			return;
		}
		if ("repnone".equals(repType)) {
			scheduleDO.addRow(calendar(scheduleId, "None", hours, minutes, start, null, null));
			return;
		}
		if (every != 1) {
			throw new Exception("The task engine repeats a custom schedule every day, week or month only, not every " + every);
		}
		if ("repdays".equals(repType)) {
			scheduleDO.addRow(calendar(scheduleId, "Daily", hours, minutes, firstDay(start, hours, minutes, null), null, null));
		} else if ("repweeks".equals(repType)) {
			StringBuilder days = new StringBuilder();
			for (String selected : String.valueOf(customProp.get("selectedDays")).replaceAll("[\\[\\]\"\\s]", "").split(",")) {
				if (!selected.isEmpty()) {
					days.append(days.length() == 0 ? "" : ",").append(engineDayOfWeek(Integer.parseInt(selected)));
				}
			}
			if (days.length() == 0) {
				throw new Exception("A weekly schedule needs a day of the week");
			}
			scheduleDO.addRow(calendar(scheduleId, "Weekly", hours, minutes, firstDay(start, hours, minutes, null), days.toString(), null));
		} else if ("repmonths".equals(repType) && customProp.get("dayofmonth") != null) {
			Integer date = Integer.valueOf(customProp.get("dayofmonth").toString());
			scheduleDO.addRow(calendar(scheduleId, "Monthly", hours, minutes, firstDay(start, hours, minutes, date), null, date.toString()));
		} else {
			throw new Exception("The task engine runs no " + repType + " schedule on a day of a week of the month or in chosen months");
		}
	}

	private static Row periodic(Object scheduleId, int period, String unit, java.sql.Timestamp start) {
		Row row = new Row("Periodic");
		row.set("SCHEDULE_ID", scheduleId);
		row.set("TIME_PERIOD", Long.valueOf(period));
		row.set("UNIT_OF_TIME", unit);
		row.set("START_DATE", start);
		return row;
	}

	private static Row calendar(Object scheduleId, String frequency, int hours, int minutes, Calendar startDay, String daysOfWeek, String datesOfMonth) {
		CalendarRowConfig config = new CalendarRowConfig();
		config.setScheduleType(frequency);
		config.setExecutionTime(hours, minutes, 0);
		config.setStartDate(startDay.get(Calendar.DAY_OF_MONTH), startDay.get(Calendar.MONTH), startDay.get(Calendar.YEAR));
		Row row = config.toCalendarRow();
		row.set("SCHEDULE_ID", scheduleId);
		row.set("DAYS_OF_WEEK", daysOfWeek);
		row.set("DATES_OF_MONTH", datesOfMonth);
		return row;
	}

	/**
	 * The first day, from the given one on, whose time of day is still to come (and that is the
	 * given date of its month, when date is given).
	 */
	private static Calendar firstDay(Calendar from, int hours, int minutes, Integer date) {
		Calendar now = Calendar.getInstance();
		Calendar day = (Calendar) (from.after(now) ? from : now).clone();
		day.set(Calendar.HOUR_OF_DAY, hours);
		day.set(Calendar.MINUTE, minutes);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		if (!day.after(now)) {
			day.add(Calendar.DATE, 1);
		}
		for (int i = 0; date != null && i < 400 && day.get(Calendar.DAY_OF_MONTH) != date.intValue(); i++) {
			day.add(Calendar.DATE, 1);
		}
		return day;
	}

	/** The task engine's day of the week (1 Monday .. 7 Sunday) of a form's (1 Sunday .. 7 Saturday). */
	private static int engineDayOfWeek(int formDay) {
		return formDay == 1 ? 7 : formDay - 1;
	}

	/** A start date of a form: yyyy-MM-dd or yyyy/MM/dd; today when there is none. */
	private static Calendar parseDate(String text) throws Exception {
		Calendar day = Calendar.getInstance();
		if (text != null && !text.trim().isEmpty() && !"null".equals(text)) {
			Date date = new SimpleDateFormat("yyyy-MM-dd").parse(text.trim().replace('/', '-'));
			day.setTime(date);
		}
		return day;
	}
}
