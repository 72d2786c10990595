package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The report schedulers and the task engine's schedules (see schema 07-scheduler.sql): a
 * scheduler's id is its Schedule.SCHEDULE_ID, its timing the Calendar (REPEAT_FREQUENCY daily,
 * weekly, monthly, TIME_OF_DAY in seconds) or Periodic (hourly) row, its state the
 * Scheduled_Task's ADMIN_STATUS (3 enabled, 4 disabled); the rest is ADSMScheduler. A technician
 * may use a scheduler he made, or one shared with him (view: run it, edit: change it too, full:
 * also share and delete it); the administrator every one.
 */
public class SchedulerUtil
{
	private static final Logger LOGGER = Logger.getLogger("ReportLogger");

	/** The separator of the report files of one run kept in one text. */
	public static final String FILE_LIST_SEPARATOR = "|";
	/** The base tables of the general reports of the directory objects. */
	public static final String[] GENERAL_DETAILS_TABLES = { "ADSMUserGeneralDetails", "ADSMGroupGeneralDetails", "ADSMComputerGeneralDetails", "ADSMContactGeneralDetails", "ADSMOUDetails" };

	private static final String ENABLED = "server.util.SchedulerUtil.Enabled";
	private static final String DISABLED = "server.util.SchedulerUtil.Disabled";
	private static final int ADMIN_STATUS_ENABLED = 3;
	private static final int ADMIN_STATUS_DISABLED = 4;
	private static final String TEMPLATE_MAIL_OPTION = "notificationTemplate";

	// ---------------------------------------------------------------- the task engine's schedules

	/** The id of the task of that name; null when there is none. */
	public static Long getTaskID(String taskName)
	{
		return toLong(first("SELECT TASK_ID FROM TaskEngine_Task WHERE TASK_NAME = ?", taskName));
	}

	/** The task the schedule runs; null when it runs none. */
	public static Long getTaskIDFromSchedulerID(Long scheduleId)
	{
		return toLong(first("SELECT TASK_ID FROM Scheduled_Task WHERE SCHEDULE_ID = ? ORDER BY TASK_ID", scheduleId));
	}

	/** The task instance (Task_Input.INSTANCE_ID) of the schedule; null when it has none. */
	public static Long getTaskInstanceId(Long scheduleId)
	{
		return toLong(first("SELECT INSTANCE_ID FROM Task_Input WHERE SCHEDULE_ID = ? ORDER BY INSTANCE_ID", scheduleId));
	}

	/** The id of the schedule of that name; null when there is none. */
	public static Long getSchedulerId(String scheduleName)
	{
		return toLong(first("SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = ?", scheduleName));
	}

	/** The resource key of the state of the schedule of that name: ...SchedulerUtil.Enabled or ...Disabled. */
	public static String getStatus(String scheduleName)
	{
		Object status = first("SELECT st.ADMIN_STATUS FROM Scheduled_Task st JOIN Schedule s ON s.SCHEDULE_ID = st.SCHEDULE_ID WHERE s.SCHEDULE_NAME = ?", scheduleName);
		return status instanceof Number && ((Number) status).intValue() == ADMIN_STATUS_ENABLED ? ENABLED : DISABLED;
	}

	/** Enables or disables the scheduled runs of the task (or schedule) of that name. */
	public static void enableDisableTaskByName(String name, Boolean enable)
	{
		update("UPDATE Scheduled_Task SET ADMIN_STATUS = ? WHERE TASK_ID IN (SELECT TASK_ID FROM TaskEngine_Task WHERE TASK_NAME = ?) OR SCHEDULE_ID IN (SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = ?)",
				Integer.valueOf(Boolean.TRUE.equals(enable) ? ADMIN_STATUS_ENABLED : ADMIN_STATUS_DISABLED), name, name);
	}

	/** Stores the schedule's rows (Schedule, Calendar, ...) that the caller changed. */
	public static void updateScheduleInScheduleNode(DataObject scheduleDO) throws Exception
	{
		CommonUtil.getPersistence().update(scheduleDO);
	}

	/** The schedule's kind: its Calendar's REPEAT_FREQUENCY (daily, weekly, monthly, ...), hourly for a periodic one; null when it has neither. */
	public static String getScheduleType(Long scheduleId)
	{
		Object frequency = first("SELECT REPEAT_FREQUENCY FROM Calendar WHERE SCHEDULE_ID = ?", scheduleId);
		if (frequency != null)
		{
			return frequency.toString();
		}
		return first("SELECT SCHEDULE_ID FROM Periodic WHERE SCHEDULE_ID = ?", scheduleId) != null ? "hourly" : null;
	}

	/**
	 * The schedule's timing, one Hashtable: for hourly, TIME_PERIOD (Long), UNIT_OF_TIME, startDate
	 * (yyyy-MM-dd), hours and minutes of the start; else EXECUTION_TIME (HH:mm:ss), DATE_OF_MONTH,
	 * MONTH_OF_YEAR, YEAR_OF_DECADE, DAYS_OF_WEEK (int[]), DAY_OF_WEEK (the first of them),
	 * DATES_OF_MONTH (int[]) and SKIP_FREQUENCY (0: the task engine's calendar skips none).
	 */
	public static ArrayList getScheduleTimeDetails(String scheduleType, Long scheduleId)
	{
		ArrayList details = new ArrayList();
		Hashtable time = new Hashtable();
		if ("hourly".equalsIgnoreCase(scheduleType))
		{
			Map<String, Object> periodic = row("SELECT TIME_PERIOD, UNIT_OF_TIME, START_DATE FROM Periodic WHERE SCHEDULE_ID = ?", scheduleId);
			if (periodic != null)
			{
				put(time, "TIME_PERIOD", toLong(periodic.get("TIME_PERIOD")));
				put(time, "UNIT_OF_TIME", periodic.get("UNIT_OF_TIME"));
				Timestamp start = (Timestamp) periodic.get("START_DATE");
				if (start != null)
				{
					time.put("startDate", new SimpleDateFormat("yyyy-MM-dd").format(start));
					time.put("hours", Integer.valueOf(Integer.parseInt(new SimpleDateFormat("H").format(start))));
					time.put("minutes", Integer.valueOf(Integer.parseInt(new SimpleDateFormat("m").format(start))));
				}
			}
		}
		else
		{
			Map<String, Object> calendar = row("SELECT TIME_OF_DAY, START_DAY, START_MONTH, START_YEAR, DAYS_OF_WEEK, DATES_OF_MONTH FROM Calendar WHERE SCHEDULE_ID = ?", scheduleId);
			if (calendar != null)
			{
				int seconds = calendar.get("TIME_OF_DAY") == null ? 0 : ((Number) calendar.get("TIME_OF_DAY")).intValue();
				time.put("EXECUTION_TIME", String.format("%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60));
				put(time, "DATE_OF_MONTH", calendar.get("START_DAY"));
				put(time, "MONTH_OF_YEAR", calendar.get("START_MONTH"));
				put(time, "YEAR_OF_DECADE", calendar.get("START_YEAR"));
				int[] days = toInts((String) calendar.get("DAYS_OF_WEEK"));
				time.put("DAYS_OF_WEEK", days);
				if (days.length > 0)
				{
					time.put("DAY_OF_WEEK", Integer.valueOf(days[0]));
				}
				time.put("DATES_OF_MONTH", toInts((String) calendar.get("DATES_OF_MONTH")));
				time.put("SKIP_FREQUENCY", Integer.valueOf(0));
			}
		}
		details.add(time);
		return details;
	}

	/** Whether the scheduler's row of that table (ADSMScheduler, ADSMAuditScheduler, ...) has a custom timing. */
	public static Boolean isCustomScheduler(Long scheduleId, String tableName)
	{
		return Boolean.valueOf(Boolean.TRUE.equals(first("SELECT CUSTOM_SCHEDULER FROM " + tableName + " WHERE SCHEDULE_ID = ?", scheduleId)));
	}

	/** The custom timing text (TIME) of the scheduler's row of that table; "" when it has none. */
	public static String getCustomDetailsTxt(String tableName, Long scheduleId)
	{
		Object time = first("SELECT TIME FROM " + tableName + " WHERE SCHEDULE_ID = ?", scheduleId);
		return time == null ? "" : time.toString();
	}

	/**
	 * Fills the schedule duration of a form with the schedule's timing: repSchedule (hourly, daily,
	 * weekly, monthly, or custom), dailysel1 and dailysel2 (hour and minute; the hours of an hourly
	 * one), selectedDayValues, selectedMonthValues, startDate, isCustomSch and cusDetailsTxt.
	 */
	public static JSONObject getScheduleDuration(Boolean custom, Long scheduleId, JSONObject scheduleDuration)
	{
		JSONObject duration = scheduleDuration == null ? new JSONObject() : scheduleDuration;
		String type = getScheduleType(scheduleId);
		boolean isCustom = Boolean.TRUE.equals(custom);
		duration.put("isCustomSch", isCustom);
		duration.put("cusDetailsTxt", getCustomDetailsTxt("ADSMScheduler", scheduleId));
		if (type == null)
		{
			return duration;
		}
		Hashtable time = (Hashtable) getScheduleTimeDetails(type, scheduleId).get(0);
		duration.put("repSchedule", isCustom ? "custom" : type.toLowerCase());
		if ("hourly".equalsIgnoreCase(type))
		{
			Long period = (Long) time.get("TIME_PERIOD");
			duration.put("dailysel1", period == null ? 1 : period.intValue());
			duration.putOpt("startDate", time.get("startDate"));
		}
		else
		{
			String[] hm = ((String) time.get("EXECUTION_TIME")).split(":");
			duration.put("dailysel1", Integer.parseInt(hm[0]));
			duration.put("dailysel2", Integer.parseInt(hm[1]));
			duration.put("selectedDayValues", join((int[]) time.get("DAYS_OF_WEEK")));
			duration.put("selectedMonthValues", join((int[]) time.get("DATES_OF_MONTH")));
			if (time.get("DATE_OF_MONTH") != null && time.get("MONTH_OF_YEAR") != null && time.get("YEAR_OF_DECADE") != null)
			{
				duration.put("startDate", String.format("%04d-%02d-%02d", ((Number) time.get("YEAR_OF_DECADE")).intValue(), ((Number) time.get("MONTH_OF_YEAR")).intValue() + 1, ((Number) time.get("DATE_OF_MONTH")).intValue()));
			}
		}
		return duration;
	}

	// ---------------------------------------------------------------- the report schedulers

	/** The scheduler's name (of the report, then of the audit schedulers, else the schedule's own); null when there is none. */
	public static String getSchedulerName(Long scheduleId)
	{
		Object name = first("SELECT SCHEDULER_NAME FROM ADSMScheduler WHERE SCHEDULE_ID = ?", scheduleId);
		if (name == null)
		{
			name = first("SELECT SCHEDULER_NAME FROM ADSMAuditScheduler WHERE SCHEDULE_ID = ?", scheduleId);
		}
		if (name == null)
		{
			name = first("SELECT SCHEDULE_NAME FROM Schedule WHERE SCHEDULE_ID = ?", scheduleId);
		}
		return name == null ? null : name.toString();
	}

	/** The scheduler's ADSMScheduler columns, one Hashtable in a list; empty when it is none. */
	public static ArrayList getSchedulerDetails(Long scheduleId)
	{
		ArrayList details = new ArrayList();
		Map<String, Object> row = row("SELECT * FROM ADSMScheduler WHERE SCHEDULE_ID = ?", scheduleId);
		if (row != null)
		{
			Hashtable table = new Hashtable();
			for (Map.Entry<String, Object> e : row.entrySet())
			{
				put(table, e.getKey(), e.getValue());
			}
			details.add(table);
		}
		return details;
	}

	/** The containers whose objects the scheduler's reports (or automation) cover. */
	public static ArrayList getSchedulerContainers(Long scheduleId)
	{
		return strings("SELECT CONTAINER_DN FROM ADSMSchedulerContainers WHERE SCHEDULE_ID = ? AND IS_EXCLUDED = FALSE", scheduleId);
	}

	/** The containers whose objects the scheduler leaves out. */
	public static ArrayList getSchedulerExcludedContainers(Long scheduleId)
	{
		return strings("SELECT CONTAINER_DN FROM ADSMSchedulerContainers WHERE SCHEDULE_ID = ? AND IS_EXCLUDED = TRUE", scheduleId);
	}

	/** Whether the scheduler covers only the objects right in its containers, not in those beneath. */
	public static Boolean getSchedulerExcludeChildContainers(Long scheduleId)
	{
		return Boolean.valueOf(first("SELECT SCHEDULE_ID FROM ADSMSchedulerContainers WHERE SCHEDULE_ID = ? AND EXCLUDE_CHILD = TRUE", scheduleId) != null);
	}

	public static boolean getDontCreateExtraFolder(Long scheduleId)
	{
		return Boolean.TRUE.equals(first("SELECT DONT_CREATE_EXTRA_FOLDER FROM ADSMScheduler WHERE SCHEDULE_ID = ?", scheduleId));
	}

	/** Whether each run's files replace those of the run before (named after the scheduler, without a time). */
	public static boolean getFilesOverWrite(Long scheduleId)
	{
		return Boolean.TRUE.equals(first("SELECT OVERWRITE_FILES FROM ADSMScheduler WHERE SCHEDULE_ID = ?", scheduleId));
	}

	/** The format the scheduler exports its reports in (PDF, HTML, XLSX, CSV, ...). */
	public static String getReportType(Long scheduleId)
	{
		Object format = first("SELECT MAILING_FORMAT FROM ADSMScheduler WHERE SCHEDULE_ID = ?", scheduleId);
		return format == null ? null : format.toString();
	}

	/** Whether the scheduler mails through notification templates rather than to its mail addresses. */
	public static boolean scheduleNotificationType(Long scheduleId)
	{
		return TEMPLATE_MAIL_OPTION.equalsIgnoreCase(String.valueOf(first("SELECT SELECTED_MAIL_OPTION FROM ADSMScheduler WHERE SCHEDULE_ID = ?", scheduleId)));
	}

	/** The export formats of the notification templates the scheduler mails through. */
	public static ArrayList<String> reportTypesForNotificationTemplatesAssociated(Long scheduleId)
	{
		ArrayList<String> formats = new ArrayList<String>();
		for (Object format : strings("SELECT t.ATTACHMENT_FORMAT FROM ScheduleReportToNotifyTemplate m JOIN MgmtNotifyTemplates t ON t.MGMT_NOTIFY_TEMPLATE_ID = m.MGMT_NOTIFICATION_TEMPLATE_ID WHERE m.SCHEDULE_ID = ?", scheduleId))
		{
			if (format != null && !formats.contains(format))
			{
				formats.add((String) format);
			}
		}
		return formats;
	}

	/** Whether the scheduler's runs are mailed: to its mail addresses, or through its templates. */
	public static boolean isMailIdAttached(Long scheduleId)
	{
		Map<String, Object> row = row("SELECT MAIL_IDS, SELECTED_MAIL_OPTION, DISABLE_MAIL_NOTIFICATION FROM ADSMScheduler WHERE SCHEDULE_ID = ?", scheduleId);
		if (row == null || Boolean.TRUE.equals(row.get("DISABLE_MAIL_NOTIFICATION")))
		{
			return false;
		}
		if (TEMPLATE_MAIL_OPTION.equalsIgnoreCase(String.valueOf(row.get("SELECTED_MAIL_OPTION"))))
		{
			return first("SELECT SCHEDULE_ID FROM ScheduleReportToNotifyTemplate WHERE SCHEDULE_ID = ?", scheduleId) != null;
		}
		return row.get("MAIL_IDS") != null && !row.get("MAIL_IDS").toString().trim().isEmpty();
	}

	/** Whether the scheduler is one the product comes with. */
	public static boolean isDefaultScheduler(Long scheduleId)
	{
		return Boolean.TRUE.equals(first("SELECT IS_DEFAULT FROM ADSMScheduler WHERE SCHEDULE_ID = ?", scheduleId));
	}

	/** Records that the (advanced, when isAdvanced) scheduler was changed now. */
	public static void updateScheduleModifiedTime(Long scheduleId, boolean isAdvanced)
	{
		update("UPDATE " + (isAdvanced ? "ADSMAdvancedScheduler" : "ADSMScheduler") + " SET MODIFIED_TIME = ? WHERE SCHEDULE_ID = ?", Long.valueOf(System.currentTimeMillis()), scheduleId);
	}

	/** The files of a run (its audit id, else its run-now id): the run's folder, or its files. Null when the run is unknown. */
	public static ArrayList<String> getFileList(String runId, Long loginId)
	{
		Long id;
		try
		{
			id = Long.valueOf(runId.trim());
		}
		catch (Exception e)
		{
			return null;
		}
		Object directory = first("SELECT DIRECTORY_NAME FROM ADSMSchedulerAuditMapping WHERE AUDIT_ID = ?", id);
		if (directory == null)
		{
			directory = first("SELECT DIRECTORY_NAME FROM ADSMSchedulerRunNowAudit WHERE UNIQUE_ID = ?", id);
		}
		if (directory == null || directory.toString().isEmpty())
		{
			return null;
		}
		return new ArrayList<String>(Arrays.asList(directory.toString().split("\\" + FILE_LIST_SEPARATOR)));
	}

	// ---------------------------------------------------------------- sharing and authorization

	/** The schedulers shared with the technician (himself, a group of his, or everyone). */
	public static ArrayList<Long> getSharedScheduleList(Long loginId)
	{
		ArrayList<Long> ids = new ArrayList<Long>();
		for (Object id : strings("SELECT DISTINCT SCHEDULE_ID FROM ADSMSchedulerSharedTechnicians WHERE (TYPE = 'User' AND TECHNICIAN_ID IN (?, -1)) OR (TYPE = 'Group' AND TECHNICIAN_ID IN (SELECT GROUP_ID FROM ADMPGroupDelegationMembers WHERE LOGIN_ID = ?))", loginId, loginId))
		{
			ids.add(toLong(id));
		}
		return ids;
	}

	/**
	 * Whom the scheduler is shared with, in shareWithDetails (type User or Group, value its id, -1
	 * for everyone, fullName, permission) and shareWithAll; put into details when it is given.
	 */
	public static JSONObject getSharedScheduleTechniciansWithName(Long scheduleId, JSONObject details)
	{
		JSONObject shared = details == null ? new JSONObject() : details;
		JSONArray shareWith = new JSONArray();
		boolean all = false;
		for (Map<String, Object> row : rows("SELECT TECHNICIAN_ID, TYPE, PERMISSION FROM ADSMSchedulerSharedTechnicians WHERE SCHEDULE_ID = ? ORDER BY TYPE, TECHNICIAN_ID", scheduleId))
		{
			Long id = toLong(row.get("TECHNICIAN_ID"));
			String type = (String) row.get("TYPE");
			all = all || id.longValue() == -1L;
			String name = id.longValue() == -1L ? "admp.common.text.all" : "Group".equalsIgnoreCase(type) ? String.valueOf(first("SELECT GROUP_NAME FROM ADMPGroupDelegation WHERE GROUP_ID = ?", id)) : HelpdeskUtil.getName(id);
			shareWith.put(new JSONObject().put("type", type).put("value", id).put("fullName", name).put("permission", row.get("PERMISSION")));
		}
		shared.put("shareWithDetails", shareWith);
		shared.put("shareWithAll", all);
		return shared;
	}

	/** Whether the technician may run the scheduler. */
	public static boolean isActionsAllowedForScheduler(Long scheduleId, Long loginId)
	{
		return isActionsAllowedForScheduler(scheduleId, loginId, "run");
	}

	/**
	 * Whether the technician may do the action (run or view; edit; share or delete) on the
	 * scheduler: his own or the administrator's every action, a shared one as its permission allows.
	 */
	public static boolean isActionsAllowedForScheduler(Long scheduleId, Long loginId, String action)
	{
		if (loginId == null)
		{
			return false;
		}
		if (HelpdeskUtil.isAdmin(loginId) || loginId.equals(toLong(first("SELECT LOGIN_ID FROM ADSMScheduler WHERE SCHEDULE_ID = ?", scheduleId))))
		{
			return true;
		}
		int needed = "edit".equalsIgnoreCase(action) ? 1 : ("share".equalsIgnoreCase(action) || "delete".equalsIgnoreCase(action)) ? 2 : 0;
		int granted = -1;
		for (Map<String, Object> row : rows("SELECT PERMISSION FROM ADSMSchedulerSharedTechnicians WHERE SCHEDULE_ID = ? AND ((TYPE = 'User' AND TECHNICIAN_ID IN (?, -1)) OR (TYPE = 'Group' AND TECHNICIAN_ID IN (SELECT GROUP_ID FROM ADMPGroupDelegationMembers WHERE LOGIN_ID = ?)))", scheduleId, loginId, loginId))
		{
			String permission = String.valueOf(row.get("PERMISSION"));
			granted = Math.max(granted, "full".equalsIgnoreCase(permission) ? 2 : "edit".equalsIgnoreCase(permission) ? 1 : 0);
		}
		return granted >= needed;
	}

	/**
	 * Whether the technician may see (or, with isModify, change) the scheduler, and, with
	 * checkReports, holds the action of each of its reports.
	 */
	public static boolean isSchedulerAuthorized(Long scheduleId, Long loginId, boolean isModify, boolean checkReports, ADMPAuthObject authObject)
	{
		if (!isActionsAllowedForScheduler(scheduleId, loginId, isModify ? "edit" : "run"))
		{
			return false;
		}
		if (checkReports && !HelpdeskUtil.isAdmin(loginId))
		{
			for (Map<String, Object> row : rows("SELECT r.ACTION_ID FROM ADSMScheduleReportsMapping m JOIN ADSMReports r ON r.REPORT_ID = m.REPORT_ID WHERE m.SCHEDULE_ID = ?", scheduleId))
			{
				Long actionId = toLong(row.get("ACTION_ID"));
				if (actionId != null && actionId.longValue() != 0L && !HelpdeskUtil.isAuthorizedAction(loginId, actionId))
				{
					return false;
				}
			}
		}
		return true;
	}

	// ---------------------------------------------------------------- the scheduler form

	/** The form of a new scheduler: every field empty or at its default, the technician's domains, no reports. */
	public static JSONObject getNewScheduledReportDetails(AdventNetResourceBundle rb, Long loginId, ADMPAuthObject authObject)
	{
		JSONObject form = new JSONObject();
		form.put("schId", -1L);
		form.put("schName", "");
		form.put("schDesc", "");
		form.put("MAIL_SUBJECT", "");
		form.put("MAIL_CONTENT", "");
		form.put("mailId", "");
		form.put("selectedMailOption", "mailIds");
		form.put("DISABLE_MAIL_NOTIFICATION", false);
		form.put("selectedFormat", "PDF");
		form.put("attachmentType", "");
		form.put("isEnableAttachment", true);
		form.put("isSendLink", false);
		form.put("FILE_SERVER_PATH", "");
		form.put("OVERWRITE_FILES", false);
		form.put("DONT_CREATE_EXTRA_FOLDER", false);
		form.put("domains", new JSONArray(HelpdeskUtil.getDelegatedDomainNames(loginId)));
		form.put("selectedReports", new JSONArray());
		form.put("scheduleDuration", durationForm(rb, false, ""));
		return form;
	}

	/** The form of the scheduler as it is stored: its fields, domains, reports and schedule duration. */
	public static JSONObject getScheduledReportDetails(Long scheduleId, AdventNetResourceBundle rb, Long loginId, ADMPAuthObject authObject)
	{
		JSONObject form = getNewScheduledReportDetails(rb, loginId, authObject);
		Map<String, Object> row = row("SELECT * FROM ADSMScheduler WHERE SCHEDULE_ID = ?", scheduleId);
		if (row == null)
		{
			return form;
		}
		form.put("schId", scheduleId);
		form.put("schName", row.get("SCHEDULER_NAME"));
		form.put("schDesc", value(row, "DESCRIPTION"));
		form.put("MAIL_SUBJECT", value(row, "MAIL_SUBJECT"));
		form.put("MAIL_CONTENT", value(row, "MAIL_CONTENT"));
		form.put("mailId", value(row, "MAIL_IDS"));
		form.put("selectedMailOption", row.get("SELECTED_MAIL_OPTION") == null ? "mailIds" : row.get("SELECTED_MAIL_OPTION"));
		form.put("DISABLE_MAIL_NOTIFICATION", Boolean.TRUE.equals(row.get("DISABLE_MAIL_NOTIFICATION")));
		form.put("selectedFormat", value(row, "MAILING_FORMAT"));
		form.put("attachmentType", value(row, "ATTACHMENT_TYPE"));
		form.put("isEnableAttachment", Boolean.TRUE.equals(row.get("IS_ATTACHMENT")));
		form.put("isSendLink", Boolean.TRUE.equals(row.get("IS_SEND_LINK")));
		form.put("FILE_SERVER_PATH", value(row, "FILE_SERVER_PATH"));
		form.put("OVERWRITE_FILES", Boolean.TRUE.equals(row.get("OVERWRITE_FILES")));
		form.put("DONT_CREATE_EXTRA_FOLDER", Boolean.TRUE.equals(row.get("DONT_CREATE_EXTRA_FOLDER")));
		form.put("selectedDomains", new JSONArray(Arrays.asList(value(row, "DOMAIN_NAME").split(","))));
		JSONArray reports = new JSONArray();
		for (Map<String, Object> report : rows("SELECT REPORT_ID FROM ADSMScheduleReportsMapping WHERE SCHEDULE_ID = ? ORDER BY SCHEDULE_PRIORITY, UNIQUE_ID", scheduleId))
		{
			reports.put(report.get("REPORT_ID"));
		}
		form.put("selectedReports", reports);
		boolean custom = Boolean.TRUE.equals(row.get("CUSTOM_SCHEDULER"));
		form.put("scheduleDuration", getScheduleDuration(Boolean.valueOf(custom), scheduleId, durationForm(rb, custom, value(row, "TIME"))));
		return form;
	}

	/**
	 * The columns a scheduled run of the report can filter on (the attributes of its base table:
	 * ATTRIB_ID, the column, the localized name), as JSON text.
	 */
	public static String getCFDetails(Integer reportId, Boolean isMultipleDomain, AdventNetResourceBundle rb)
	{
		JSONObject details = new JSONObject();
		details.put("reportId", reportId);
		details.put("isMultipleDomain", Boolean.TRUE.equals(isMultipleDomain));
		JSONArray columns = new JSONArray();
		Object baseTable = first("SELECT BASE_TABLE_NAME FROM ADSMReports WHERE REPORT_ID = ?", reportId);
		if (baseTable != null)
		{
			for (Object o : ReportAttributeHandler.getInstance().getAttributes(baseTable.toString(), reportId))
			{
				Properties attribute = (Properties) o;
				String name = attribute.getProperty("ATTRIB_DISPLAY_NAME", attribute.getProperty("ATTRIB_DISP_NAME", attribute.getProperty("ATTRIB_LDAP_NAME", "")));
				columns.put(new JSONObject().put("ATTRIB_ID", attribute.get("ATTRIB_ID")).put("COLUMN_NAME", attribute.getProperty("ATTRIB_COLUMN_NAME")).put("DISPLAY_NAME", rb == null ? name : rb.getString(name)));
			}
		}
		details.put("columns", columns);
		return details.toString();
	}

	/** The schedule duration part of the scheduler form with its choices. */
	private static JSONObject durationForm(AdventNetResourceBundle rb, boolean custom, String customText)
	{
		JSONObject duration = new JSONObject();
		duration.put("schTypesDisp", new JSONArray(Arrays.asList(rb.getString("admp.reports.schedule_reports.scheduler_creation.hourly"), rb.getString("admp.reports.schedule_reports.scheduler_creation.daily"), rb.getString("admp.reports.schedule_reports.scheduler_creation.weekly"), rb.getString("admp.reports.schedule_reports.scheduler_creation.monthly"))));
		duration.put("schTypes", new JSONArray(Arrays.asList("hourly", "daily", "weekly", "monthly")));
		duration.put("cusSchTypesDisp", new JSONArray(Arrays.asList(rb.getString("admp.reports.sched_reports.sch_create.input_text.days"), rb.getString("admp.reports.sched_reports.sch_create.input_text.weeks"), rb.getString("admp.reports.sched_reports.sch_create.input_text.months"), rb.getString("admp.reports.sched_reports.sch_create.input_text.years"), rb.getString("admp.reports.sched_reports.sch_create.input_text.minutes"))));
		duration.put("cusSchTypes", new JSONArray(Arrays.asList("repdays", "repweeks", "repmonths", "repyears", "repminutes")));
		duration.put("repSchedule", "daily");
		duration.put("frequency", "repnone");
		duration.put("repeatType", "repdays");
		duration.put("selectedMonthValues", "");
		duration.put("selectedDayValues", "");
		duration.put("startDate", "");
		duration.put("dailysel1", 0);
		duration.put("dailysel2", 0);
		duration.put("isCustomSch", custom);
		duration.put("cusDetailsTxt", customText == null ? "" : customText);
		return duration;
	}

	// ---------------------------------------------------------------- database

	private static Object first(String sql, Object... params)
	{
		List<Map<String, Object>> rows = rows(sql, params);
		return rows.isEmpty() ? null : rows.get(0).values().iterator().next();
	}

	private static Map<String, Object> row(String sql, Object... params)
	{
		List<Map<String, Object>> rows = rows(sql, params);
		return rows.isEmpty() ? null : rows.get(0);
	}

	private static ArrayList strings(String sql, Object... params)
	{
		ArrayList values = new ArrayList();
		for (Map<String, Object> row : rows(sql, params))
		{
			values.add(row.values().iterator().next());
		}
		return values;
	}

	/** The rows of a query, each column by its upper-case name in select order. */
	private static List<Map<String, Object>> rows(String sql, Object... params)
	{
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		Connection con = null;
		PreparedStatement ps = null;
		try
		{
			con = RelationalAPI.getInstance().getConnection();
			ps = con.prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
			{
				ps.setObject(i + 1, params[i]);
			}
			ResultSet rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next())
			{
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				for (int i = 1; i <= md.getColumnCount(); i++)
				{
					row.put(md.getColumnLabel(i).toUpperCase(), rs.getObject(i));
				}
				rows.add(row);
			}
			rs.close();
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot read the schedulers: " + sql, e);
		}
		finally
		{
			DBUtil.closeStmtAndConnection(ps, con);
		}
		return rows;
	}

	private static void update(String sql, Object... params)
	{
		try
		{
			DBUtil.executeUpdate(sql, params);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot change the schedulers: " + sql, e);
		}
	}

	private static Long toLong(Object value)
	{
		return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : null;
	}

	private static int[] toInts(String csv)
	{
		if (csv == null || csv.trim().isEmpty())
		{
			return new int[0];
		}
		String[] parts = csv.split(",");
		int[] values = new int[parts.length];
		for (int i = 0; i < parts.length; i++)
		{
			values[i] = Integer.parseInt(parts[i].trim());
		}
		return values;
	}

	private static String join(int[] values)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; values != null && i < values.length; i++)
		{
			sb.append(i == 0 ? "" : ",").append(values[i]);
		}
		return sb.toString();
	}

	private static String value(Map<String, Object> row, String column)
	{
		return row.get(column) == null ? "" : row.get(column).toString();
	}

	private static void put(Hashtable table, String key, Object value)
	{
		if (value != null)
		{
			table.put(key, value);
		}
	}
}
