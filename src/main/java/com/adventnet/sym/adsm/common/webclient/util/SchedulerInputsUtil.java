/*
 * Turns scheduler form input into rows of the scheduler tables, and those tables back into pages
 * of JSON for the scheduler screens. Each store method loads the scheduler's existing row (no row
 * means a new scheduler) and rewrites its fields. It replaces its child rows (containers, mail
 * addresses, template link) inside the same DataObject and writes all of it in one update. It then
 * rebuilds the report mappings separately, after SchedulerHandler.deleteReportMappings. The list
 * methods build every visible row as JSON and hand them to page, which sorts and slices in memory,
 * so totalCount is counted before paging. Timings are stored as JSON keyed by a resource key and
 * rendered by getTimeStringFromJson.
 */
package com.adventnet.sym.adsm.common.webclient.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.filter.ColumnFilter;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.adventnet.sym.adsm.common.server.util.FileManager;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerHandler;
import com.adventnet.sym.adsm.common.server.util.SchedulerInputsHandler;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;

import java.io.File;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The scheduler screens' work on what a scheduler holds besides its schedule (see
 * SchedulerHandler): the report schedulers (ADSMScheduler, their domains and containers, reports
 * with their column filters, mail addresses or notification templates), the advanced ones
 * (ADSMAdvancedScheduler: one report each) and the audit report schedulers (ADSMAuditScheduler,
 * the technicians whose actions they report, ADSMAuditTechnicians); the lists of the schedulers a
 * technician may see and of their runs; the summary texts of their timings; the files of a run.
 */
public class SchedulerInputsUtil {

	/**
	 * Uses the same logger name, "ReportLogger", as ReportClientUtil, so scheduler saves and
	 * report generations log together.
	 */
	private static Logger logger = Logger.getLogger("ReportLogger");

	/** The Microsoft 365 reports (users, groups, contacts, their Exchange views, Teams), no longer scheduled here. */
	public static final Long[] O365_SCH_REPORT_ID = { 47L, 48L, 58L, 59L, 60L, 61L, 71L };

	/**
	 * Task names resolved through SchedulerUtil.getTaskID to tell which Scheduled_Task rows belong
	 * to plain report schedulers and which to advanced ones; the lists and the run history both
	 * filter by them.
	 */
	private static final String REPORTS_TASK = "ScheduleSelectedReports";
	private static final String ADVANCED_REPORTS_TASK = "AdvancedScheduleReports";
	/**
	 * The SELECTED_MAIL_OPTION value that switches mail to a notification template; setTemplate
	 * and mailAddresses compare it ignoring case.
	 */
	private static final String TEMPLATE_MAIL_OPTION = "notificationTemplate";

	// ---------------------------------------------------------------- timing texts

	/** The summary of a custom timing (see SchedulerInputsHandler.getTimeString). */
	public static JSONObject getTimeString(String repType, int repInterval, String startingDate, int hours, int minutes, String selectedDayValues, String monthdaydate, int monthsel2,
			int weekofmonth, int weeklysel2, String selectedMonthValues, AdventNetResourceBundle rb) {
		// Pure delegation: no localization, checking or defaulting happens here.
		return SchedulerInputsHandler.getTimeString(repType, repInterval, startingDate, hours, minutes, selectedDayValues, monthdaydate, monthsel2, weekofmonth, weeklysel2, selectedMonthValues, rb);
	}

	/**
	 * The text of a timing kept as {resource key: [arguments]}: the key's message with its
	 * arguments, each text argument itself localized, and an hour or minute beside a colon in two
	 * digits. A text that is not such JSON is returned as it is.
	 */
	public static String getTimeStringFromJson(String timeJson, AdventNetResourceBundle rb) {
		// A stored TIME that is not a JSON object (plain text) is passed through unchanged; null
		// becomes an empty string so callers can put the result straight into JSON.
		if (timeJson == null || !timeJson.trim().startsWith("{")) {
			return timeJson == null ? "" : timeJson;
		}
		JSONObject time;
		try {
			// A text that starts with a brace but does not parse falls back to the raw text
			// instead of throwing.
			time = new JSONObject(timeJson);
		} catch (Exception e) {
			return timeJson;
		}
		if (time.isEmpty()) {
			return "";
		}
		// Only the first key is read and any others are ignored; the key order of a JSONObject is
		// not fixed, so a stored timing should hold exactly one key.
		String key = time.keys().next();
		String pattern = rb.getString(key);
		// A value under the key that is not an array gives no arguments, and the pattern is
		// formatted with none.
		JSONArray values = time.optJSONArray(key);
		Object[] args = new Object[values == null ? 0 : values.length()];
		for (int i = 0; i < args.length; i++) {
			Object value = values.get(i);
			// Numbers are passed as text rather than as numbers, so MessageFormat applies no
			// locale grouping to them (a year of 2024 would otherwise print with a separator).
			if (value instanceof Number) {
				// Clock check: in a pattern such as "{0}:{1}", the arguments [9, 5] become "09"
				// and "05", giving "09:05". A number not touching a colon keeps its plain form, so
				// 3 stays "3".
				boolean clock = pattern.contains("{" + i + "}:") || pattern.contains(":{" + i + "}");
				args[i] = clock ? String.format("%02d", ((Number) value).intValue()) : value.toString();
			} else {
				// A non-number argument is itself a resource key (for example a day or month name)
				// and is localized through the same bundle.
				args[i] = rb.getString(value.toString());
			}
		}
		// Single quotes are doubled because MessageFormat treats an apostrophe as a quote mark;
		// without this, localized text after an apostrophe, placeholders included, would come out
		// literally.
		return MessageFormat.format(pattern.replace("'", "''"), args);
	}

	// ---------------------------------------------------------------- names

	/** Whether a schedule of that name (in any letter case) exists. */
	public static boolean checkForDuplicateScheduler(String schedulerName) throws Exception {
		// Looks in the Schedule table, so a name clashes with schedules of every scheduler kind,
		// not only report schedulers; one match is enough to return true.
		return CommonUtil.getPersistence().get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), schedulerName, QueryConstants.EQUAL, false)).size("Schedule") > 0;
	}

	/** Whether a schedule other than the given one has that name (in any letter case). */
	public static boolean checkForDuplicateSchedulerOnUpdate(Long scheduleId, String schedulerName) throws Exception {
		// The scheduler's own id is excluded, so saving it under its current name, or the same
		// name in another letter case, is not reported as a duplicate.
		Criteria criteria = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), schedulerName, QueryConstants.EQUAL, false)
				.and(new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId, QueryConstants.NOT_EQUAL));
		return CommonUtil.getPersistence().get("Schedule", criteria).size("Schedule") > 0;
	}

	// ---------------------------------------------------------------- storing a scheduler

	/**
	 * Stores a report scheduler's settings (a new one's, or an update's, which keeps the
	 * scheduler's owner): its name, description, timing text, export formats, storage folder,
	 * mail (addresses, subject and content, or the notification template), domains and their
	 * containers (included, excluded, and whether only their direct objects count), and the reports
	 * of the request parameter selected_reports_detail (a JSON list of report configurations, in
	 * their order, each with its column filters and its file name reportFileName).
	 */
	public static void addSchedulerDetails(String scheduleId, String schedulerName, String schedulerDesc, JSONObject time, String formats, String fileServerPath, String attachmentType,
			String mailSubject, String mailIds, String mailContent, boolean overwriteFiles, Boolean disableMailNotification, JSONArray domains, JSONObject domainOUList,
			JSONObject excludedOUList, JSONObject domainVsExcludeChildOU, String scheduleType, HttpServletRequest request, Long loginId, boolean isUpdate, boolean dontCreateExtraFolder,
			String selectedMailOption, Long selectedTemplateId) throws Exception {
		// scheduleId must be a decimal long; a NumberFormatException from a bad value propagates
		// to the caller.
		Long id = Long.valueOf(scheduleId);
		Criteria ofSchedule = new Criteria(Column.getColumn("ADSMScheduler", "SCHEDULE_ID"), id, QueryConstants.EQUAL);
		DataObject scheduler = CommonUtil.getPersistence().get("ADSMScheduler", ofSchedule);
		Row row = scheduler.getFirstRow("ADSMScheduler");
		long now = System.currentTimeMillis();
		// No ADSMScheduler row for the id means this call creates the scheduler; CREATED_TIME is
		// set only then, so updates keep the original creation time.
		boolean isNew = row == null;
		if (isNew) {
			row = new Row("ADSMScheduler");
			row.set("SCHEDULE_ID", id);
			row.set("CREATED_TIME", now);
		}
		// On a save that is not an update, the caller becomes the owner even when a row already
		// exists. An update keeps the recorded owner and only fills it when none is stored.
		if (isNew || !isUpdate || row.get("LOGIN_ID") == null) {
			row.set("LOGIN_ID", loginId);
		}
		// Domains are joined with commas and no spaces, so ["a.com","b.com"] becomes
		// "a.com,b.com"; a null or empty array gives an empty DOMAIN_NAME.
		StringBuilder domainNames = new StringBuilder();
		for (int i = 0; domains != null && i < domains.length(); i++) {
			domainNames.append(i == 0 ? "" : ",").append(domains.getString(i));
		}
		row.set("SCHEDULER_NAME", schedulerName);
		row.set("DESCRIPTION", schedulerDesc);
		row.set("DOMAIN_NAME", domainNames.toString());
		// The timing is stored as its JSON text, which getTimeStringFromJson renders for the
		// lists.
		row.set("TIME", time == null ? null : time.toString());
		row.set("CUSTOM_SCHEDULER", Boolean.valueOf("custom".equalsIgnoreCase(scheduleType)));
		row.set("MAIL_SUBJECT", mailSubject);
		row.set("MAIL_CONTENT", mailContent);
		row.set("MAIL_IDS", mailIds);
		row.set("SELECTED_MAIL_OPTION", selectedMailOption);
		row.set("DISABLE_MAIL_NOTIFICATION", Boolean.TRUE.equals(disableMailNotification));
		row.set("MAILING_FORMAT", formats);
		row.set("ATTACHMENT_TYPE", attachmentType);
		// Attachment type "link" sets IS_SEND_LINK and clears IS_ATTACHMENT; any other non-empty
		// value does the reverse; null or empty clears both.
		row.set("IS_SEND_LINK", Boolean.valueOf("link".equalsIgnoreCase(attachmentType)));
		row.set("IS_ATTACHMENT", Boolean.valueOf(attachmentType != null && !attachmentType.isEmpty() && !"link".equalsIgnoreCase(attachmentType)));
		row.set("FILE_SERVER_PATH", fileServerPath);
		row.set("OVERWRITE_FILES", overwriteFiles);
		row.set("DONT_CREATE_EXTRA_FOLDER", dontCreateExtraFolder);
		row.set("MODIFIED_TIME", now);
		// The row is only staged here; it is written together with the container and template
		// changes by the single update further down.
		if (isNew) {
			scheduler.addRow(row);
		} else {
			scheduler.updateRow(row);
		}

		// Old containers are fetched separately because the scheduler DataObject holds only
		// ADSMScheduler rows. Deleting them through it puts the deletes and the new inserts into
		// the same update.
		Criteria containersOf = new Criteria(Column.getColumn("ADSMSchedulerContainers", "SCHEDULE_ID"), id, QueryConstants.EQUAL);
		Iterator oldContainers = CommonUtil.getPersistence().get("ADSMSchedulerContainers", containersOf).getRows("ADSMSchedulerContainers");
		while (oldContainers.hasNext()) {
			scheduler.deleteRow((Row) oldContainers.next());
		}
		for (int i = 0; domains != null && i < domains.length(); i++) {
			String domain = domains.getString(i);
			// The direct-objects-only flag is read per domain, defaults to false, and applies only
			// to included containers; excluded containers are always stored with it false.
			boolean excludeChild = domainVsExcludeChildOU != null && domainVsExcludeChildOU.optBoolean(domain, false);
			addContainers(scheduler, id, domainOUList, domain, false, excludeChild);
			addContainers(scheduler, id, excludedOUList, domain, true, false);
		}

		// The template link is replaced before the update so it is written along with the rest of
		// the scheduler.
		setTemplate(scheduler, id, selectedMailOption, selectedTemplateId);
		CommonUtil.getPersistence().update(scheduler);

		// Called before the request's reports are added. When the request is null or has no
		// selected_reports_detail, nothing is added after it.
		SchedulerHandler.deleteReportMappings(id);
		String reports = request == null ? null : request.getParameter("selected_reports_detail");
		if (reports != null && !reports.trim().isEmpty()) {
			JSONArray reportList = new JSONArray(reports);
			for (int i = 0; i < reportList.length(); i++) {
				JSONObject report = reportList.getJSONObject(i);
				// Each list element is turned back into JSON text for ReportFilterConfig and
				// initialized before its fields are read.
				ReportFilterConfig rfConfig = new ReportFilterConfig(report.toString());
				rfConfig.init();
				// Each report gets its own DataObject and its own add call.
				DataObject mappings = CommonUtil.getPersistence().constructDataObject();
				Row mapping = addReportFilterDetails(rfConfig, id, mappings);
				// mapping is null when the configuration has no reportId; the empty DataObject is
				// still passed to add. The priority is the 1-based list position, so the third
				// report gets 3. A missing reportFileName is stored as null.
				if (mapping != null) {
					mapping.set("SCHEDULE_PRIORITY", i + 1);
					mapping.set("REPORT_FILE_NAME", report.optString("reportFileName", null));
				}
				CommonUtil.getPersistence().add(mappings);
			}
		}
		logger.log(Level.INFO, "Report scheduler {0} ({1}) stored", new Object[] { scheduleId, schedulerName });
	}

	/** The containers of a domain of the form's domain-to-containers object (a list, or one container). */
	private static void addContainers(DataObject scheduler, Long scheduleId, JSONObject domainVsContainers, String domain, boolean excluded, boolean excludeChild) throws Exception {
		// A domain missing from the map adds no rows, so a domain with no chosen containers stores
		// none.
		if (domainVsContainers == null || !domainVsContainers.has(domain)) {
			return;
		}
		JSONArray containers = domainVsContainers.optJSONArray(domain);
		// A single value instead of a list is wrapped as a one-element list, giving one container
		// row.
		if (containers == null) {
			containers = new JSONArray().put(domainVsContainers.get(domain).toString());
		}
		for (int i = 0; i < containers.length(); i++) {
			String container = containers.get(i).toString();
			// Blank entries are skipped, so an empty string in the form never becomes a container.
			if (container.trim().isEmpty()) {
				continue;
			}
			Row row = new Row("ADSMSchedulerContainers");
			row.set("SCHEDULE_ID", scheduleId);
			row.set("CONTAINER_DN", container);
			row.set("IS_EXCLUDED", excluded);
			row.set("EXCLUDE_CHILD", excludeChild);
			scheduler.addRow(row);
		}
	}

	/** The notification template the scheduler mails through, in place of the one it had (none unless it mails through templates). */
	private static void setTemplate(DataObject scheduler, Long scheduleId, String selectedMailOption, Long templateId) throws Exception {
		// Old links are deleted through the caller's DataObject, so the removal only takes effect
		// with the caller's update.
		Criteria templatesOf = new Criteria(Column.getColumn("ScheduleReportToNotifyTemplate", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
		Iterator oldTemplates = CommonUtil.getPersistence().get("ScheduleReportToNotifyTemplate", templatesOf).getRows("ScheduleReportToNotifyTemplate");
		while (oldTemplates.hasNext()) {
			scheduler.deleteRow((Row) oldTemplates.next());
		}
		// A new link is added only for the template mail option with a positive id; any other
		// option or id leaves the scheduler with no template link.
		if (TEMPLATE_MAIL_OPTION.equalsIgnoreCase(selectedMailOption) && templateId != null && templateId.longValue() > 0) {
			Row row = new Row("ScheduleReportToNotifyTemplate");
			row.set("SCHEDULE_ID", scheduleId);
			row.set("MGMT_NOTIFICATION_TEMPLATE_ID", templateId);
			scheduler.addRow(row);
		}
	}

	/**
	 * Stores an advanced scheduler's settings from the request: schedulerData (JSON: schedulerName,
	 * reportId, cvcDataId, schDesc, domains, selectedFormat, FILE_SERVER_PATH, OVERWRITE_FILES,
	 * DONT_CREATE_EXTRA_FOLDER, selectedMailOption, selectedNotificationTemplateId, mailId (comma
	 * separated), MAIL_SUBJECT, MAIL_CONTENT, attachmentType, isEnableAttachment, isSendLink,
	 * DISABLE_MAIL_NOTIFICATION, and advancedSettings: showLogo, showSerialNumber, showHyphen,
	 * fixedExportWidth, exportEnableDescription, exportShowSummary, reportName, exportViewType) and
	 * TimeFrequencyData (repSchedule custom for a custom timing); time is the timing's text. An
	 * update keeps the scheduler's owner and creation time.
	 */
	public static void addSchedulerDetails(Long scheduleId, Long loginId, HttpServletRequest request, boolean isUpdate, String time) throws Exception {
		// schedulerData must be present and valid JSON; a parse failure propagates before anything
		// is read or stored.
		JSONObject data = new JSONObject(request.getParameter("schedulerData"));
		String frequency = request.getParameter("TimeFrequencyData");
		// TimeFrequencyData is optional; when it is absent the scheduler is stored as not custom.
		boolean custom = frequency != null && "custom".equalsIgnoreCase(new JSONObject(frequency).optString("repSchedule"));
		Criteria ofSchedule = new Criteria(Column.getColumn("ADSMAdvancedScheduler", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
		DataObject scheduler = CommonUtil.getPersistence().get("ADSMAdvancedScheduler", ofSchedule);
		Row row = scheduler.getFirstRow("ADSMAdvancedScheduler");
		long now = System.currentTimeMillis();
		boolean isNew = row == null;
		// A new row is owned by the caller. An existing row changes owner only when this is not an
		// update, or when no owner is recorded.
		if (isNew) {
			row = new Row("ADSMAdvancedScheduler");
			row.set("SCHEDULE_ID", scheduleId);
			row.set("CREATED_TIME", now);
			row.set("LOGIN_ID", loginId);
		} else if (!isUpdate || row.get("LOGIN_ID") == null) {
			row.set("LOGIN_ID", loginId);
		}
		JSONArray domains = data.optJSONArray("domains");
		StringBuilder domainNames = new StringBuilder();
		for (int i = 0; domains != null && i < domains.length(); i++) {
			domainNames.append(i == 0 ? "" : ",").append(domains.getString(i));
		}
		row.set("SCHEDULER_NAME", data.getString("schedulerName"));
		row.set("DESCRIPTION", data.optString("schDesc", ""));
		// reportId is required and may arrive as a number or as numeric text; a missing key or
		// non-integer text throws.
		row.set("REPORT_ID", Integer.valueOf(data.get("reportId").toString()));
		// A missing or JSON-null cvcDataId stores null rather than failing.
		row.set("CVC_DATA_ID", data.has("cvcDataId") && !data.isNull("cvcDataId") ? Long.valueOf(data.get("cvcDataId").toString()) : null);
		row.set("DOMAIN_NAME", domainNames.toString());
		row.set("TIME", time);
		row.set("CUSTOM_SCHEDULER", custom);
		row.set("MAILING_FORMAT", data.optString("selectedFormat", "PDF"));
		row.set("FILE_SERVER_PATH", data.optString("FILE_SERVER_PATH", ""));
		row.set("OVERWRITE_FILES", data.optBoolean("OVERWRITE_FILES", false));
		row.set("DONT_CREATE_EXTRA_FOLDER", data.optBoolean("DONT_CREATE_EXTRA_FOLDER", false));
		// The mail option defaults to "customEmail"; the same value decides below whether a
		// template link is kept.
		String mailOption = data.optString("selectedMailOption", "customEmail");
		row.set("SELECTED_MAIL_OPTION", mailOption);
		row.set("MAIL_SUBJECT", data.optString("MAIL_SUBJECT", ""));
		row.set("MAIL_CONTENT", CommonUtil.checkAndSanitizeHTML(data.optString("MAIL_CONTENT", "")));
		row.set("ATTACHMENT_TYPE", data.optString("attachmentType", ""));
		row.set("IS_ATTACHMENT", data.optBoolean("isEnableAttachment", true));
		row.set("IS_SEND_LINK", data.optBoolean("isSendLink", false));
		row.set("DISABLE_MAIL_NOTIFICATION", data.optBoolean("DISABLE_MAIL_NOTIFICATION", false));
		row.set("MODIFIED_TIME", now);
		if (isNew) {
			scheduler.addRow(row);
			// The new row's generated values are filled now, so the ADMP_SCHEDULE_ID read next
			// exists before the row is written and can key the mail address rows.
			DataAccess.generateValues(row);
		} else {
			scheduler.updateRow(row);
		}
		// Mail address rows are keyed by ADMP_SCHEDULE_ID, not SCHEDULE_ID; old ones are fetched
		// separately and deleted through this DataObject so one update replaces them.
		Object admpScheduleId = row.get("ADMP_SCHEDULE_ID");
		Iterator oldMailIds = CommonUtil.getPersistence().get("ADSMAdvSchedulerMailIds", new Criteria(Column.getColumn("ADSMAdvSchedulerMailIds", "ADMP_SCHEDULE_ID"), admpScheduleId, QueryConstants.EQUAL))
				.getRows("ADSMAdvSchedulerMailIds");
		while (oldMailIds.hasNext()) {
			scheduler.deleteRow((Row) oldMailIds.next());
		}
		int index = 0;
		Set<String> added = new HashSet<String>();
		// Addresses are split on commas or semicolons, trimmed, and blanks and repeats dropped.
		// MAIL_INDEX numbers the kept ones from 1, so "a; b,a" stores a as 1 and b as 2.
		for (String mailId : data.optString("mailId", "").split("[,;]")) {
			if (!mailId.trim().isEmpty() && added.add(mailId.trim())) {
				Row mail = new Row("ADSMAdvSchedulerMailIds");
				mail.set("ADMP_SCHEDULE_ID", admpScheduleId);
				mail.set("MAIL_ID", mailId.trim());
				mail.set("MAIL_INDEX", ++index);
				scheduler.addRow(mail);
			}
		}
		// The template id is passed only when its key is present; optLong gives 0 for a value that
		// is not a number, and setTemplate ignores ids that are not positive.
		setTemplate(scheduler, scheduleId, mailOption, data.has("selectedNotificationTemplateId") ? Long.valueOf(data.optLong("selectedNotificationTemplateId")) : null);
		CommonUtil.getPersistence().update(scheduler);

		// Called before the single mapping below is added, outside the update above.
		SchedulerHandler.deleteReportMappings(scheduleId);
		// A missing advancedSettings object leaves every export setting at its default.
		JSONObject settings = data.optJSONObject("advancedSettings") == null ? new JSONObject() : data.getJSONObject("advancedSettings");
		JSONObject exportSettings = new JSONObject();
		// Export settings are stored as JSON with column-style keys. Every flag defaults to true
		// except FIXED_EXPORT_WIDTH, which defaults to false.
		exportSettings.put("SHOW_LOGO", settings.optBoolean("showLogo", true));
		exportSettings.put("SHOW_SERIAL_NUMBER", settings.optBoolean("showSerialNumber", true));
		exportSettings.put("SHOW_HYPHEN", settings.optBoolean("showHyphen", true));
		exportSettings.put("FIXED_EXPORT_WIDTH", settings.optBoolean("fixedExportWidth", false));
		exportSettings.put("EXPORT_ENABLE_DESCRIPTION", settings.optBoolean("exportEnableDescription", true));
		exportSettings.put("EXPORT_SHOW_SUMMARY", settings.optBoolean("exportShowSummary", true));
		DataObject mappings = CommonUtil.getPersistence().constructDataObject();
		// An advanced scheduler has exactly one mapping, always at priority 1, for the report
		// stored in its own row.
		Row mapping = new Row("ADSMScheduleReportsMapping");
		mapping.set("SCHEDULE_ID", scheduleId);
		mapping.set("REPORT_ID", row.get("REPORT_ID"));
		mapping.set("SCHEDULE_PRIORITY", 1);
		mapping.set("ADVANCED_SETTINGS", exportSettings.toString());
		// Without a reportName, the file name is stored as the placeholder "%REPORTNAME%".
		mapping.set("REPORT_FILE_NAME", settings.optString("reportName", "%REPORTNAME%"));
		mapping.set("EXPORT_DATA_VIEW", settings.optString("exportViewType", null));
		mappings.addRow(mapping);
		CommonUtil.getPersistence().add(mappings);
		logger.log(Level.INFO, "Advanced scheduler {0} stored", scheduleId);
	}

	/**
	 * Adds to mappings the report of rfConfig for the schedule, with its column filters and their
	 * inputs; with isUpdate, the report's earlier filters of the schedule are deleted through
	 * mappings. mappings is stored by the caller. Nothing is added for a configuration without a report.
	 */
	public static void addReportFilterDetails(ReportFilterConfig rfConfig, Long scheduleId, DataObject mappings, boolean isUpdate) throws Exception {
		JSONObject config = rfConfig.serializeToJsonObject();
		// Old mappings are removed only for updates and only when the configuration names a
		// report. Each old mapping's filters are deleted before the mapping itself, all through
		// mappings, so the caller's single write covers both the deletions and the new add.
		if (isUpdate && config.has("reportId")) {
			Criteria ofReport = new Criteria(Column.getColumn("ADSMScheduleReportsMapping", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("ADSMScheduleReportsMapping", "REPORT_ID"), config.getInt("reportId"), QueryConstants.EQUAL));
			Iterator old = CommonUtil.getPersistence().get("ADSMScheduleReportsMapping", ofReport).getRows("ADSMScheduleReportsMapping");
			while (old.hasNext()) {
				Row mapping = (Row) old.next();
				deleteFilters(mappings, mapping.get("SCHEDULER_VALUES_MAPPING"));
				mappings.deleteRow(mapping);
			}
		}
		// The replacement mapping goes into the same DataObject, after the deletions.
		addReportFilterDetails(rfConfig, scheduleId, mappings);
	}

	private static Row addReportFilterDetails(ReportFilterConfig rfConfig, Long scheduleId, DataObject mappings) throws Exception {
		JSONObject config = rfConfig.serializeToJsonObject();
		// A configuration without reportId adds nothing and returns null; the storing caller
		// relies on this null.
		if (!config.has("reportId")) {
			return null;
		}
		Row mapping = new Row("ADSMScheduleReportsMapping");
		mapping.set("SCHEDULE_ID", scheduleId);
		mapping.set("REPORT_ID", config.getInt("reportId"));
		mappings.addRow(mapping);
		// Generating values fills the new mapping's UNIQUE_ID before storage. It is copied into
		// SCHEDULER_VALUES_MAPPING, the key that the column filter rows carry and that
		// deleteFilters looks them up by.
		DataAccess.generateValues(mapping);
		Long valueMapping = (Long) mapping.get("UNIQUE_ID");
		mapping.set("SCHEDULER_VALUES_MAPPING", valueMapping);
		JSONArray filters = config.optJSONArray("columnFilterList");
		// Each filter is built from its JSON and adds its own rows to mappings under that key; a
		// missing columnFilterList adds none.
		for (int i = 0; filters != null && i < filters.length(); i++) {
			ColumnFilter filter = new ColumnFilter();
			filter.init(filters.getJSONObject(i));
			filter.addRow(mappings, valueMapping);
		}
		return mapping;
	}

	/** Deletes, through the DataObject, the column filters kept under a report mapping's value id, with their inputs. */
	private static void deleteFilters(DataObject dataObject, Object valueMapping) throws Exception {
		// A mapping without a value key has no filters to delete.
		if (valueMapping == null) {
			return;
		}
		// Deletes three levels deepest first: each input's multiple values, then the input, then
		// the filter row. All deletions go through the given DataObject and take effect when it is
		// written.
		Iterator filters = CommonUtil.getPersistence().get("ScheduleReportCFRowDetails",
				new Criteria(Column.getColumn("ScheduleReportCFRowDetails", "SCHEDULER_VALUES_MAPPING"), valueMapping, QueryConstants.EQUAL)).getRows("ScheduleReportCFRowDetails");
		while (filters.hasNext()) {
			Row filter = (Row) filters.next();
			Iterator inputs = CommonUtil.getPersistence().get("ScheduleReportCFInputDetails",
					new Criteria(Column.getColumn("ScheduleReportCFInputDetails", "COLUMN_FILTER_DETAILS_ID"), filter.get("COLUMN_FILTER_DETAILS_ID"), QueryConstants.EQUAL))
					.getRows("ScheduleReportCFInputDetails");
			while (inputs.hasNext()) {
				Row input = (Row) inputs.next();
				Iterator values = CommonUtil.getPersistence().get("ScheduleReportCFMultipleInputs",
						new Criteria(Column.getColumn("ScheduleReportCFMultipleInputs", "COLUMN_FILTER_SINGLE_INPUT_ID"), input.get("COLUMN_FILTER_SINGLE_INPUT_ID"), QueryConstants.EQUAL))
						.getRows("ScheduleReportCFMultipleInputs");
				while (values.hasNext()) {
					dataObject.deleteRow((Row) values.next());
				}
				dataObject.deleteRow(input);
			}
			dataObject.deleteRow(filter);
		}
	}

	/**
	 * Replaces the technicians (TECHNICIAN_TYPE 1, ID its login id) and technician groups
	 * (TECHNICIAN_TYPE 2, ID the group's id) whose actions the audit report scheduler reports.
	 */
	public static void addHDTforScheduler(Long scheduleId, ArrayList<Hashtable<String, Object>> selectedHDT) throws Exception {
		// All current technician rows of the schedule are loaded and marked deleted, then the new
		// ones are added, so the single update below replaces the whole list.
		DataObject technicians = CommonUtil.getPersistence().get("ADSMAuditTechnicians", new Criteria(Column.getColumn("ADSMAuditTechnicians", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
		technicians.deleteRows("ADSMAuditTechnicians", (Criteria) null);
		Set<String> added = new HashSet<String>();
		for (Hashtable<String, Object> hdt : selectedHDT) {
			// Entries missing ID or TECHNICIAN_TYPE are skipped. Repeats are dropped by the pair
			// type:id, so a technician 5 listed twice gives one row, while technician 5 and group
			// 5 are both kept.
			if (hdt.get("ID") == null || hdt.get("TECHNICIAN_TYPE") == null || !added.add(hdt.get("TECHNICIAN_TYPE") + ":" + hdt.get("ID"))) {
				continue;
			}
			Row row = new Row("ADSMAuditTechnicians");
			row.set("SCHEDULE_ID", scheduleId);
			// ID and TECHNICIAN_TYPE must be Number instances; any other type throws
			// ClassCastException.
			row.set("TECHNICIAN_ID", ((Number) hdt.get("ID")).longValue());
			row.set("TECHNICIAN_TYPE", ((Number) hdt.get("TECHNICIAN_TYPE")).intValue());
			technicians.addRow(row);
		}
		CommonUtil.getPersistence().update(technicians);
	}

	// ---------------------------------------------------------------- lists

	/**
	 * One page of the report schedulers the technician may see (the administrator: all; others:
	 * their own and those shared with them). params: startIndex (from 1), range, sortCol,
	 * sortingOrder (true: ascending), searchProp (column to text it contains), isNavigate (the range
	 * is kept as the technician's). The answer: resultList and totalCount.
	 */
	public static JSONObject getSchedulerList(JSONObject params, ArrayList viewColumnList, Long loginId, AdventNetResourceBundle rb) throws Exception {
		// Sorted by SCHEDULE_ID unless sortCol says otherwise. The module name is where a
		// navigated range is saved.
		return list(params, schedulerRows("ADSMScheduler", REPORTS_TASK, loginId, rb), "SCHEDULE_ID", "ScheduleReports", loginId);
	}

	/** The same list of the advanced report schedulers. */
	public static JSONObject getAdvSchedulerList(HttpServletRequest request, JSONObject params, ArrayList viewColumnList, Long loginId, AdventNetResourceBundle rb) throws Exception {
		// Sorted by CREATED_TIME unless sortCol says otherwise, newest first by default (see
		// list).
		return list(params, schedulerRows("ADSMAdvancedScheduler", ADVANCED_REPORTS_TASK, loginId, rb), "CREATED_TIME", "AdvScheduleReports", loginId);
	}

	/**
	 * One page of the runs of the report schedulers the technician may see, scheduled ones and
	 * ones started by hand: ID (the run), SCHEDULE_ID, SCHEDULER_NAME, SCHEDULE_START_TIME,
	 * SCHEDULE_FINISH_TIME, STATUS, RUN_NOW and REPORT_DETAILS (the run's folder, or its files
	 * joined by SchedulerUtil.FILE_LIST_SEPARATOR). params as for getSchedulerList; newest first.
	 */
	public static JSONObject getSchedulerHistoryList(JSONObject params, ArrayList viewColumnList, ArrayList totalColumnList, Long loginId, AdventNetResourceBundle rb) throws Exception {
		// Sorted by run start time unless sortCol says otherwise; list turns that into a numeric,
		// newest-first sort.
		return list(params, historyRows("ADSMScheduler", REPORTS_TASK, loginId, rb), "SCHEDULE_START_TIME", "ScheduleReports", loginId);
	}

	/** The same list of the runs of the advanced report schedulers. */
	public static JSONObject getAdvSchedulerHistoryList(JSONObject params, ArrayList viewColumnList, ArrayList totalColumnList, Long loginId, AdventNetResourceBundle rb) throws Exception {
		return list(params, historyRows("ADSMAdvancedScheduler", ADVANCED_REPORTS_TASK, loginId, rb), "SCHEDULE_START_TIME", "AdvScheduleReports", loginId);
	}

	/**
	 * One page (from startIndex, range rows) of the audit report schedulers of the technician (the
	 * administrator: all) whose name matches searchText (* for any text): SCHEDULE_ID,
	 * SCHEDULER_NAME, DESCRIPTION, TIME, NOTIFICATION_EMAIL_ADDRESS, STATUS, isEnabled; as
	 * resultList with totalCount.
	 */
	public static JSONObject getAuditReportSchedulers(Long loginId, String searchText, Integer startIndex, Integer range, AdventNetResourceBundle rb) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAuditScheduler"));
		query.addSelectColumn(Column.getColumn("ADSMAuditScheduler", "*"));
		// A null or empty search becomes "*", matching every name; the false argument makes the
		// match ignore case.
		Criteria criteria = new Criteria(Column.getColumn("ADSMAuditScheduler", "SCHEDULER_NAME"), searchText == null || searchText.isEmpty() ? "*" : searchText, QueryConstants.LIKE, false);
		// A non-administrator sees only schedulers whose LOGIN_ID is their own; shared ones are
		// not added here, unlike schedulerRows.
		if (!HelpdeskUtil.isAdmin(loginId)) {
			criteria = criteria.and(new Criteria(Column.getColumn("ADSMAuditScheduler", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
		}
		query.setCriteria(criteria);
		// Newest id first. This order is kept, because page is given no comparator for this list.
		query.addSortColumn(new SortColumn(Column.getColumn("ADSMAuditScheduler", "SCHEDULE_ID"), false));
		List<JSONObject> rows = new ArrayList<JSONObject>();
		Iterator iterator = CommonUtil.getPersistence().get(query).getRows("ADSMAuditScheduler");
		while (iterator.hasNext()) {
			Row row = (Row) iterator.next();
			Long scheduleId = (Long) row.get("SCHEDULE_ID");
			JSONObject entry = new JSONObject();
			entry.put("SCHEDULE_ID", scheduleId);
			entry.put("SCHEDULER_NAME", row.get("SCHEDULER_NAME"));
			entry.put("DESCRIPTION", row.get("DESCRIPTION") == null ? "" : row.get("DESCRIPTION"));
			entry.put("TIME", getTimeStringFromJson((String) row.get("TIME"), rb));
			StringBuilder mailIds = new StringBuilder();
			// Notification addresses come from ADSMNotificationIds, one query per scheduler,
			// joined with commas.
			Iterator ids = CommonUtil.getPersistence().get("ADSMNotificationIds", new Criteria(Column.getColumn("ADSMNotificationIds", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL))
					.getRows("ADSMNotificationIds");
			while (ids.hasNext()) {
				mailIds.append(mailIds.length() == 0 ? "" : ",").append(((Row) ids.next()).get("MAIL_ID"));
			}
			entry.put("NOTIFICATION_EMAIL_ADDRESS", mailIds.toString());
			putStatus(entry, scheduleId, rb);
			rows.add(entry);
		}
		// startIndex defaults to 1 and range to 0, which page reads as every row.
		JSONObject params = new JSONObject().put("startIndex", startIndex == null ? 1 : startIndex.intValue()).put("range", range == null ? 0 : range.intValue());
		return page(params, rows, null);
	}

	/** The schedulers of the table that run the task and that the technician may see, one JSON row each. */
	private static List<JSONObject> schedulerRows(String table, String taskName, Long loginId, AdventNetResourceBundle rb) throws Exception {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		// When the task is unknown, no rows are returned and no query runs.
		Long taskId = SchedulerUtil.getTaskID(taskName);
		if (taskId == null) {
			return rows;
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable(table));
		// The inner join with Scheduled_Task, limited to the task's id, keeps only schedulers of
		// this kind.
		query.addJoin(new Join(table, "Scheduled_Task", new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn(table, "*"));
		query.setCriteria(new Criteria(Column.getColumn("Scheduled_Task", "TASK_ID"), taskId, QueryConstants.EQUAL));
		boolean isAdmin = HelpdeskUtil.isAdmin(loginId);
		// The shared list is fetched once, for non-administrators only, rather than once per row.
		ArrayList<Long> shared = isAdmin ? new ArrayList<Long>() : SchedulerUtil.getSharedScheduleList(loginId);
		Iterator iterator = CommonUtil.getPersistence().get(query).getRows(table);
		while (iterator.hasNext()) {
			Row row = (Row) iterator.next();
			Long scheduleId = (Long) row.get("SCHEDULE_ID");
			Long owner = row.get("LOGIN_ID") == null ? null : ((Number) row.get("LOGIN_ID")).longValue();
			// A non-administrator keeps a row only if they own it or it is shared with them; a row
			// without an owner is visible to them only when shared.
			if (!isAdmin && !loginId.equals(owner) && !shared.contains(scheduleId)) {
				continue;
			}
			JSONObject entry = new JSONObject();
			entry.put("SCHEDULE_ID", scheduleId);
			entry.put("chkBoxId", scheduleId);
			entry.put("SCHEDULER_NAME", row.get("SCHEDULER_NAME"));
			entry.put("DESCRIPTION", row.get("DESCRIPTION") == null ? "" : row.get("DESCRIPTION"));
			entry.put("DOMAIN_NAME", row.get("DOMAIN_NAME") == null ? "" : row.get("DOMAIN_NAME"));
			entry.put("TIME", getTimeStringFromJson((String) row.get("TIME"), rb));
			entry.put("MAILING_FORMAT", row.get("MAILING_FORMAT") == null ? "" : row.get("MAILING_FORMAT"));
			entry.put("EMAIL_Address", mailAddresses(table, row, rb));
			// The owner is shown by name, not by login id; an unowned row shows an empty string.
			entry.put("LOGIN_ID", owner == null ? "" : HelpdeskUtil.getName(owner));
			// A missing creation time becomes 0, so a sort by CREATED_TIME still compares numbers.
			entry.put("CREATED_TIME", row.get("CREATED_TIME") == null ? 0L : row.get("CREATED_TIME"));
			entry.put("isCustom", Boolean.TRUE.equals(row.get("CUSTOM_SCHEDULER")));
			entry.put("isOwner", loginId.equals(owner));
			// Edit and delete rights are checked per scheduler and per technician, independently
			// of visibility.
			entry.put("isEditAllowed", SchedulerUtil.isActionsAllowedForScheduler(scheduleId, loginId, "edit"));
			entry.put("isDeleteAllowed", SchedulerUtil.isActionsAllowedForScheduler(scheduleId, loginId, "delete"));
			putStatus(entry, scheduleId, rb);
			rows.add(entry);
		}
		return rows;
	}

	/** The scheduler's mail addresses, or the names of the notification templates it mails through. */
	private static String mailAddresses(String table, Row row, AdventNetResourceBundle rb) throws Exception {
		// With the template option, the names of the linked notification templates are shown in
		// place of addresses, each name passed through the resource bundle.
		if (TEMPLATE_MAIL_OPTION.equalsIgnoreCase((String) row.get("SELECTED_MAIL_OPTION"))) {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ScheduleReportToNotifyTemplate"));
			query.addJoin(new Join("ScheduleReportToNotifyTemplate", "MgmtNotifyTemplates", new String[] { "MGMT_NOTIFICATION_TEMPLATE_ID" }, new String[] { "MGMT_NOTIFY_TEMPLATE_ID" },
					Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn("MgmtNotifyTemplates", "*"));
			query.setCriteria(new Criteria(Column.getColumn("ScheduleReportToNotifyTemplate", "SCHEDULE_ID"), row.get("SCHEDULE_ID"), QueryConstants.EQUAL));
			StringBuilder names = new StringBuilder();
			Iterator templates = CommonUtil.getPersistence().get(query).getRows("MgmtNotifyTemplates");
			while (templates.hasNext()) {
				names.append(names.length() == 0 ? "" : ",").append(rb.getString(String.valueOf(((Row) templates.next()).get("MGMT_NOTIFY_TEMPLATE_NAME"))));
			}
			return names.toString();
		}
		// An advanced scheduler keeps its addresses in separate rows keyed by ADMP_SCHEDULE_ID,
		// read through AdvancedSchedulerUtil.
		if ("ADSMAdvancedScheduler".equals(table)) {
			StringBuilder ids = new StringBuilder();
			for (String id : com.adventnet.sym.adsm.common.server.util.AdvancedSchedulerUtil.getAdvancedSchedulerMailIds((Long) row.get("ADMP_SCHEDULE_ID"), false)) {
				ids.append(ids.length() == 0 ? "" : ",").append(id);
			}
			return ids.toString();
		}
		// A plain report scheduler keeps its addresses in its own MAIL_IDS text.
		return row.get("MAIL_IDS") == null ? "" : (String) row.get("MAIL_IDS");
	}

	/** STATUS (Enabled or Disabled, localized) and isEnabled of a schedule. */
	private static void putStatus(JSONObject entry, Long scheduleId, AdventNetResourceBundle rb) throws Exception {
		// Enabled only when a Scheduled_Task row of the schedule has ADMIN_STATUS 3; every other
		// status, or no row, counts as disabled.
		boolean enabled = CommonUtil.getPersistence().get("Scheduled_Task", new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("Scheduled_Task", "ADMIN_STATUS"), 3, QueryConstants.EQUAL))).size("Scheduled_Task") > 0;
		entry.put("isEnabled", enabled);
		entry.put("STATUS", rb.getString(enabled ? "server.util.SchedulerUtil.Enabled" : "server.util.SchedulerUtil.Disabled"));
	}

	/** The runs of the schedulers of the table that run the task and that the technician may see. */
	private static List<JSONObject> historyRows(String table, String taskName, Long loginId, AdventNetResourceBundle rb) throws Exception {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		Map<Long, String> names = new java.util.HashMap<Long, String>();
		// Visibility is reused from schedulerRows, so runs are listed only for schedulers the
		// technician may see; the map also supplies each run's scheduler name.
		for (JSONObject scheduler : schedulerRows(table, taskName, loginId, rb)) {
			names.put(scheduler.getLong("SCHEDULE_ID"), scheduler.getString("SCHEDULER_NAME"));
		}
		// With no visible schedulers, nothing is queried, which also avoids an IN criterion with
		// an empty array.
		if (names.isEmpty()) {
			return rows;
		}
		Long[] scheduleIds = names.keySet().toArray(new Long[0]);
		SelectQuery runs = new SelectQueryImpl(Table.getTable("Schedule_Audit"));
		// A left join keeps runs that have no folder mapping; their REPORT_DETAILS becomes "-".
		runs.addJoin(new Join("Schedule_Audit", "ADSMSchedulerAuditMapping", new String[] { "AUDIT_ID" }, new String[] { "AUDIT_ID" }, Join.LEFT_JOIN));
		runs.addSelectColumn(Column.getColumn(null, "*"));
		runs.setCriteria(new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"), scheduleIds, QueryConstants.IN)
				.and(new Criteria(Column.getColumn("Schedule_Audit", "TASK_NAME"), taskName, QueryConstants.EQUAL)));
		DataObject audits = CommonUtil.getPersistence().get(runs);
		Iterator iterator = audits.getRows("Schedule_Audit");
		while (iterator.hasNext()) {
			Row run = (Row) iterator.next();
			// The folder mapping is looked up by AUDIT_ID inside the already fetched DataObject,
			// not with another query.
			Row mapping = audits.getRow("ADSMSchedulerAuditMapping", new Criteria(Column.getColumn("ADSMSchedulerAuditMapping", "AUDIT_ID"), run.get("AUDIT_ID"), QueryConstants.EQUAL));
			rows.add(historyRow(run.get("AUDIT_ID"), (Long) run.get("SCHEDULE_ID"), names, (Timestamp) run.get("SCHEDULE_TIME"), (Timestamp) run.get("SCHEDULE_FINISH_TIME"),
					(String) run.get("AUDIT_STATUS"), Boolean.TRUE.equals(run.get("RUN_NOW")), mapping == null ? null : (String) mapping.get("DIRECTORY_NAME"), loginId, rb));
		}
		// Runs started by hand are read from their own table, filtered only by schedule id, and
		// always marked RUN_NOW; their ID is the row's UNIQUE_ID.
		Iterator byHand = CommonUtil.getPersistence().get("ADSMSchedulerRunNowAudit", new Criteria(Column.getColumn("ADSMSchedulerRunNowAudit", "SCHEDULE_ID"), scheduleIds, QueryConstants.IN))
				.getRows("ADSMSchedulerRunNowAudit");
		while (byHand.hasNext()) {
			Row run = (Row) byHand.next();
			rows.add(historyRow(run.get("UNIQUE_ID"), (Long) run.get("SCHEDULE_ID"), names, (Timestamp) run.get("START_TIME"), (Timestamp) run.get("FINISH_TIME"), (String) run.get("STATUS"), true,
					(String) run.get("DIRECTORY_NAME"), loginId, rb));
		}
		return rows;
	}

	private static JSONObject historyRow(Object runId, Long scheduleId, Map<Long, String> names, Timestamp start, Timestamp finish, String status, boolean runNow, String directory,
			Long loginId, AdventNetResourceBundle rb) {
		JSONObject entry = new JSONObject();
		entry.put("ID", runId);
		entry.put("SCHEDULE_ID", scheduleId);
		entry.put("SCHEDULER_NAME", names.get(scheduleId));
		// The start time is also kept in milliseconds, so list can sort on it numerically rather
		// than on the formatted text; a missing time gives 0 and "-".
		entry.put("START_TIME_MILLIS", start == null ? 0L : start.getTime());
		entry.put("SCHEDULE_START_TIME", start == null ? "-" : DateTimeUtil.formatDate(start.getTime(), loginId));
		entry.put("SCHEDULE_FINISH_TIME", finish == null ? "-" : DateTimeUtil.formatDate(finish.getTime(), loginId));
		// The stored status is a resource key and is localized here; a missing status shows "-".
		entry.put("STATUS", status == null ? "-" : rb.getString(status));
		entry.put("RUN_NOW", runNow);
		entry.put("REPORT_DETAILS", directory == null ? "-" : directory);
		return entry;
	}

	/** Filters, sorts and pages the rows as the list's params say; keeps a navigated range as the technician's. */
	private static JSONObject list(JSONObject params, List<JSONObject> rows, String defaultSort, String module, Long loginId) throws Exception {
		// Every searchProp column filters in turn, so a row must match all of them. Matching is a
		// case-insensitive substring test: {"SCHEDULER_NAME":"week"} keeps "Weekly users". Blank
		// texts are ignored.
		JSONObject search = params.optJSONObject("searchProp");
		if (search != null) {
			for (Iterator<String> columns = search.keys(); columns.hasNext();) {
				String column = columns.next();
				String text = search.optString(column, "").trim().toLowerCase();
				if (text.isEmpty()) {
					continue;
				}
				for (Iterator<JSONObject> it = rows.iterator(); it.hasNext();) {
					if (!it.next().optString(column, "").toLowerCase().contains(text)) {
						it.remove();
					}
				}
			}
		}
		// The range is saved for the technician only on navigation and only when positive.
		if (params.optBoolean("isNavigate", false) && params.optInt("range", 0) > 0) {
			NavigateRangeUtil.setDefaultRange(module, params.getInt("range"), loginId);
		}
		String sortColumn = params.optString("sortCol", defaultSort);
		// Sorting on SCHEDULE_START_TIME uses the millisecond field, because the displayed value
		// is formatted text.
		final String sortBy = "SCHEDULE_START_TIME".equals(sortColumn) ? "START_TIME_MILLIS" : sortColumn;
		// Without sortingOrder, start time and creation time sort newest first; every other column
		// sorts ascending.
		final boolean ascending = params.optBoolean("sortingOrder", !"SCHEDULE_START_TIME".equals(sortColumn) && !"CREATED_TIME".equals(sortColumn));
		return page(params, rows, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				Object x = a.opt(sortBy);
				Object y = b.opt(sortBy);
				int order;
				// Two numbers compare numerically. Anything else compares as text ignoring case,
				// with missing values as "", so they come first when ascending.
				if (x instanceof Number && y instanceof Number) {
					order = Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
				} else {
					order = String.valueOf(x == null ? "" : x).compareToIgnoreCase(String.valueOf(y == null ? "" : y));
				}
				return ascending ? order : -order;
			}
		});
	}

	private static JSONObject page(JSONObject params, List<JSONObject> rows, Comparator<JSONObject> order) {
		if (order != null) {
			Collections.sort(rows, order);
		}
		// startIndex is 1-based and raised to at least 1; a range of 0 or less returns every row.
		// For 23 rows, start 21 and range 10: end is min(23, 30) = 23, so positions 20 to 22 give
		// 3 rows. A start past the end gives an empty list.
		int startIndex = Math.max(1, params.optInt("startIndex", 1));
		int range = params.optInt("range", 0);
		int end = range > 0 ? Math.min(rows.size(), startIndex - 1 + range) : rows.size();
		JSONArray resultList = new JSONArray();
		for (int i = startIndex - 1; i < end; i++) {
			resultList.put(rows.get(i));
		}
		JSONObject response = new JSONObject();
		response.put("resultList", resultList);
		// totalCount is the number of rows after filtering but before paging.
		response.put("totalCount", rows.size());
		return response;
	}

	// ---------------------------------------------------------------- the files of a run

	/** The files of the types (by extension, in any case) in a run's folder on this server: Link (the name), Modified, Size. */
	public static JSONArray getFilesInFolder(String folder, ArrayList<String> types) {
		JSONArray files = new JSONArray();
		// A null folder, or a path listFiles cannot read (missing, not a directory), gives an
		// empty array.
		File[] entries = folder == null ? null : new File(folder).listFiles();
		if (entries == null) {
			return files;
		}
		// Sorting by path gives a stable listing order, which listFiles does not promise.
		java.util.Arrays.sort(entries);
		for (File file : entries) {
			addFile(files, file, types);
		}
		return files;
	}

	/** The files of the types among a run's files (their paths joined by SchedulerUtil.FILE_LIST_SEPARATOR), as getFilesInFolder gives them. */
	public static JSONArray getFilesFromFileList(String fileList, ArrayList<String> types) {
		JSONArray files = new JSONArray();
		if (fileList == null) {
			return files;
		}
		// The separator is quoted so that any regex characters in it are matched literally.
		for (String path : fileList.split(java.util.regex.Pattern.quote(SchedulerUtil.FILE_LIST_SEPARATOR))) {
			if (!path.trim().isEmpty()) {
				addFile(files, new File(path.trim()), types);
			}
		}
		return files;
	}

	private static void addFile(JSONArray files, File file, ArrayList<String> types) {
		// Directories and paths that no longer exist are skipped.
		if (!file.isFile()) {
			return;
		}
		String extension = FileManager.getFileExtension(file);
		// A null or empty type list accepts every file; otherwise the extension must equal one of
		// the types, ignoring case.
		boolean wanted = types == null || types.isEmpty();
		for (int i = 0; !wanted && i < types.size(); i++) {
			wanted = types.get(i).equalsIgnoreCase(extension);
		}
		if (wanted) {
			// Modified is the last-modified time as a java.util.Date and Size is the length in
			// bytes.
			files.put(new JSONObject().put("Link", file.getName()).put("Modified", new java.util.Date(file.lastModified())).put("Size", file.length()));
		}
	}
}
