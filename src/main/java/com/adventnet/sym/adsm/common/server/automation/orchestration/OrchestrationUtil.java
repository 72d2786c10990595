/*
 * Starts template runs on the workflow engine and keeps their bookkeeping. Both executeTemplate
 * overloads gather the object's properties and their own inputs; runTemplate then creates an
 * execution, writes an audit row that links it to the audited object, builds one input map per
 * block and queues an IMExecuteTemplateAction. A time delay is persisted as a one-time task-engine
 * schedule from createScheduler plus a row from addOrchestrationScheduledTask naming the block to
 * resume. The remaining helpers read webhooks, check script paths, the licence and technician
 * rights, build the profile screen's options, and find where templates are referenced by pulling
 * ids out of stored input values. The only mutable shared state is the profile sync attribute set,
 * which is rebuilt and read under its own lock.
 */
package com.adventnet.sym.adsm.common.server.automation.orchestration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRule;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleField;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.taskengine.util.CalendarRowConfig;
import com.manageengine.ads.fw.incident.imworkflow.IMDBlock;
import com.manageengine.ads.fw.incident.imworkflow.IMDLink;
import com.manageengine.ads.fw.incident.imworkflow.IMDataTemplate;
import com.manageengine.ads.fw.incident.imworkflow.IMExecuteTemplateAction;
import com.manageengine.ads.fw.incident.imworkflow.IMExecutionHandler;
import com.manageengine.ads.fw.incident.imworkflow.IMUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The orchestration helpers: running a template on an object through the workflow engine (with
 * the inputs each block reads and the audit that links the run to the action), the time-delay
 * schedules that resume a run, the webhook definitions, the checks of the profile and template
 * screens and the lists of what uses a template.
 */
public class OrchestrationUtil {

	/**
	 * Every method here that swallows an exception logs it through this logger at SEVERE level.
	 */
	private static final Logger LOGGER = Logger.getLogger("SIMFLogger");
	/** The task-engine task that resumes a run after a time delay (schema/10-taskengine.sql). */
	public static final String ORCHESTRATION_TASK_NAME = "OrchestrationScheduledTask";
	/**
	 * Holds the webhook rows; their headers and parameters live in separate tables keyed by
	 * WEBHOOK_ID and are read by pairs.
	 */
	public static final String WEBHOOK_TABLE = "ADSMWebHooks";
	/**
	 * Matches a macro wrapped in percent signs. Group 1 is the macro without the signs and group 2
	 * is the block name, which may not contain a dot or a percent sign. For example,
	 * %<prefix>.Notify.status% gives group 1 <prefix>.Notify.status and group 2 Notify.
	 */
	private static final Pattern ORCH_MACRO = Pattern.compile("%(" + OrchestrationConstants.ORCHESTRATION_MACRO_PREFIX + "\\.([^%.]+)\\.[^%]+)%");
	/**
	 * Any run of decimal digits, so template ids are found in a stored value whatever separators
	 * or JSON wrapping surround them.
	 */
	private static final Pattern NUMBER = Pattern.compile("\\d+");

	// ---------------------------------------------------------------- running a template

	/** Runs a template on a directory object of an audited action; returns the run's execution id. */
	public static Long executeTemplate(Hashtable nameVsDetails, String actionId, Long templateId, String objectGUID, Long loginId, int objectType, String domainName, String dn,
			AdventNetResourceBundle rb, DataObject auditDataObj, Long auditObjId, String moduleName, String subject, Long generationId) throws Exception {
		// The template is loaded once, and its name, blocks and links are read from this object
		// for the rest of the run setup.
		IMDataTemplate template = new IMDataTemplate(templateId);
		// The parser is bound to the audit object and to the target object so that blocks can
		// expand macros against them. It is initialised here, before runTemplate places it in
		// every block's inputs.
		ADMPMacroParser macroParser = new ADMPMacroParser(auditObjId, objectGUID, Integer.valueOf(objectType), nameVsDetails, loginId, domainName, template.getTemplateName(),
				"admp.common.text.orchestration", rb);
		macroParser.init();
		HashMap userProps = getUserProperties(template, objectGUID, Integer.valueOf(objectType), domainName, loginId);
		// The caller's DN fills in DISTINGUISHED_NAME only when a row was found but lacks that
		// column. An empty map, meaning the object is not in the tables, stays empty.
		if (dn != null && userProps.get("DISTINGUISHED_NAME") == null && !userProps.isEmpty()) {
			userProps.put("DISTINGUISHED_NAME", dn);
		}
		// These are the inputs specific to the audited-action path. runTemplate copies them and
		// then adds the common inputs on top.
		HashMap inputs = new HashMap();
		inputs.put("actionId", actionId);
		inputs.put("generationId", generationId);
		return runTemplate(template, objectGUID, loginId, objectType, domainName, rb, auditDataObj, auditObjId, macroParser, userProps, inputs, moduleName, subject);
	}

	/** Runs a template on an object given by its properties (a directory object or a third-party one). */
	public static Long executeTemplate(Long templateId, Long loginId, Integer objectType, String domainName, AdventNetResourceBundle rb, Map objectProps, Long objectId,
			DataObject auditDataObj, ADMPMacroParser macroParser, IMDataTemplate template, String moduleName, Long objectIndexId, String subject) throws Exception {
		// An empty GUID is treated like no GUID. Such an object skips the table lookup and runs
		// with an empty property map.
		String objectGUID = macroParser.getObjectGuid() == null || macroParser.getObjectGuid().isEmpty() ? null : macroParser.getObjectGuid();
		HashMap userProps = objectGUID == null ? new HashMap() : getUserProperties(template, objectGUID, objectType, domainName, loginId);
		HashMap inputs = new HashMap();
		inputs.put("objectIndexId", objectIndexId);
		// The flag is stored as the text "true" or "false", not as a Boolean.
		inputs.put("isNonADObjectUsage", String.valueOf(!macroParser.getIsADObject()));
		// The properties are copied into a new map, so later changes to the caller's map do not
		// reach the queued run. The copy is shallow, and the values themselves are shared.
		inputs.put("objectProps", new HashMap(objectProps));
		// objectType is unboxed here, so a null objectType throws before any execution or audit
		// row is created.
		return runTemplate(template, objectGUID, loginId, objectType.intValue(), domainName, rb, auditDataObj, objectId, macroParser, userProps, inputs, moduleName, subject);
	}

	/**
	 * Creates the execution, audits it, builds the input map of every block and hands the whole
	 * run to the engine, in that order.
	 */
	private static Long runTemplate(IMDataTemplate template, String objectGUID, Long loginId, int objectType, String domainName, AdventNetResourceBundle rb, DataObject auditDataObj,
			Long auditObjId, ADMPMacroParser macroParser, HashMap userProps, HashMap extraInputs, String moduleName, String subject) throws Exception {
		Long templateId = template.getTemplateId();
		// The execution id must exist first, because both the audit row and the queued action
		// reference it.
		Long executionId = IMUtil.createExecution(templateId, loginId);
		// The audit row is written before the action is queued, so the link between run and object
		// exists before any block starts. The profile id is null on this path.
		addOrchestrationAudit(auditObjId, null, templateId, executionId, auditDataObj, moduleName, subject);
		// The extra inputs are copied so the caller's map is not modified. The common inputs put
		// next replace any extra input of the same name.
		HashMap inputs = new HashMap(extraInputs);
		inputs.put("rb", rb);
		inputs.put("domainName", domainName);
		inputs.put("objectType", Integer.valueOf(objectType));
		inputs.put("objectGuid", objectGUID);
		inputs.put("executedBy", loginId);
		// The login id goes in under both executedBy and loginId.
		inputs.put("loginId", loginId);
		inputs.put("macroParser", macroParser);
		inputs.put("orchestrationTemplateName", template.getTemplateName());
		inputs.put("userProps", userProps);
		inputs.put("auditDataObj", auditDataObj);
		// Maps each orchestration macro a block reads to the name of the block that shares it, so
		// a block can resolve values written by earlier blocks.
		inputs.put("templateOrchMacroMap", getTemplateOrchMacroMap(template));
		HashMap blockVsInputMap = new HashMap();
		// Each block gets its own map: its stored input details first, then the shared inputs laid
		// over them. A block input named like a shared key, such as domainName, is therefore
		// overwritten.
		for (IMDBlock block : template.getDBlockList()) {
			HashMap blockInputs = new HashMap(block.getInputDetails().toMap());
			blockInputs.putAll(inputs);
			// This is the block the first outgoing link points to, or -1 for a last block. It is
			// the same kind of id that addOrchestrationScheduledTask stores as the block at which
			// to resume.
			blockInputs.put("destinationBlockId", getDestinationBlockId(block.getDBlockId(), template.getDLinkList()));
			// The outer map is keyed by the block id as text, the same value stored under
			// dBlockId.
			blockInputs.put("dBlockId", block.getDBlockId().toString());
			blockVsInputMap.put(block.getDBlockId().toString(), blockInputs);
		}
		// A Boolean entry sits among the per-block maps under a non-numeric key, so code walking
		// this map cannot assume every value is a block's input map.
		blockVsInputMap.put("isEnhancedFlow", true);
		// The run is handed to the execution handler singleton, and this method returns the id as
		// soon as addTask returns.
		IMExecutionHandler.getInstance().addTask(new IMExecuteTemplateAction(null, templateId, executionId, blockVsInputMap), executionId, templateId);
		return executionId;
	}

	/** Links a run of a template (or a webhook call) to the audited object it ran on. */
	public static void addOrchestrationAudit(Long auditObjId, Long profileId, Long templateId, Long executionId, DataObject auditDataObj, String moduleName, String subject) throws Exception {
		Row row = new Row(OrchestrationConstants.ADSM_ORCHESTRATION_EXECUTION_AUDIT);
		row.set("EXECUTION_ID", executionId);
		row.set("OBJECT_ID", auditObjId);
		Long auditId = null;
		// AUDIT_ID comes from the first ADSMAuditDetails row of the data object when that table is
		// present. Otherwise the column stays null and only OBJECT_ID links the run.
		if (auditDataObj != null && auditDataObj.containsTable("ADSMAuditDetails")) {
			auditId = (Long) auditDataObj.getFirstValue("ADSMAuditDetails", "AUDIT_ID");
		}
		row.set("AUDIT_ID", auditId);
		row.set("ORCHESTRATION_PROFILE_ID", profileId);
		row.set("TEMPLATE_ID", templateId);
		row.set("MODULE_NAME", moduleName);
		row.set("SUBJECT", subject);
		// The execution time is the server clock in epoch milliseconds at the moment of auditing,
		// not the time the blocks run.
		row.set("EXECUTION_TIME", Long.valueOf(System.currentTimeMillis()));
		// A fresh data object holds just this row, which is added in a persistence call of its
		// own.
		DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
		dataObject.addRow(row);
		CommonUtil.getPersistence().add(dataObject);
	}

	/** The object's properties that the blocks read: its row in the product's tables (empty when it is gone). */
	public static HashMap getUserProperties(IMDataTemplate template, String objectGUID, Integer objectType, String domainName, Long loginId) throws Exception {
		HashMap props = new HashMap();
		// With no GUID, as for a third-party object, no table is read and the map stays empty.
		if (objectGUID == null) {
			return props;
		}
		// Only the group type reads ADSMGroupGeneralDetails; every other type, including null,
		// reads the user table.
		String table = objectType != null && objectType.intValue() == OrchestrationConstants.OBJECT_TYPE_GROUP ? "ADSMGroupGeneralDetails" : "ADSMUserGeneralDetails";
		Criteria criteria = new Criteria(Column.getColumn(table, "OBJECT_GUID"), objectGUID, 0);
		// Without a domain, the GUID alone selects the rows, and the first matching row is used.
		if (domainName != null) {
			criteria = criteria.and(new Criteria(Column.getColumn(table, "DOMAIN_NAME"), domainName, 0));
		}
		DataObject dataObject = CommonUtil.getPersistence().get(table, criteria);
		if (!dataObject.isEmpty()) {
			Row row = dataObject.getFirstRow(table);
			// Only non-null columns are copied, so a column missing from the map means null in the
			// row. The DISTINGUISHED_NAME fallback in executeTemplate depends on this.
			for (Object column : row.getColumns()) {
				if (row.get((String) column) != null) {
					props.put(column, row.get((String) column));
				}
			}
		}
		return props;
	}

	/** The audit rows (ADSMAuditDetails, ADSMAuditObjs, ADSMAuditObjProps) of the given audits or audit objects. */
	public static DataObject getAuditDataObject(ArrayList<Long> auditIds, ArrayList<Long> objectIds) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAuditObjs"));
		// ADSMAuditDetails is joined on AUDIT_ID and ADSMAuditObjProps on OBJECT_ID, each with a
		// different join type.
		query.addJoin(new Join("ADSMAuditObjs", "ADSMAuditDetails", new String[] { "AUDIT_ID" }, new String[] { "AUDIT_ID" }, 2));
		query.addJoin(new Join("ADSMAuditObjs", "ADSMAuditObjProps", new String[] { "OBJECT_ID" }, new String[] { "OBJECT_ID" }, 1));
		query.addSelectColumn(Column.getColumn(null, "*"));
		Criteria criteria = null;
		// When both object ids and audit ids are given, they combine with AND. When neither is
		// given, the criteria is left null.
		if (objectIds != null && !objectIds.isEmpty()) {
			criteria = new Criteria(Column.getColumn("ADSMAuditObjs", "OBJECT_ID"), objectIds.toArray(new Long[0]), 8);
		}
		// Only the first audit id is checked for null. For example, [null] is skipped, while [5,
		// null] is used as given.
		if (auditIds != null && !auditIds.isEmpty() && auditIds.get(0) != null) {
			Criteria byAudit = new Criteria(Column.getColumn("ADSMAuditObjs", "AUDIT_ID"), auditIds.toArray(new Long[0]), 8);
			criteria = criteria == null ? byAudit : criteria.and(byAudit);
		}
		query.setCriteria(criteria);
		return CommonUtil.getPersistence().get(query);
	}

	/** The status of a run as the audit shows it: success, failure, running or waiting for its schedule. */
	public static String getExecutionHistoryStatus(String executionId, AdventNetResourceBundle rb) {
		try {
			// executionId is text. A non-numeric value throws NumberFormatException, which the
			// catch below turns into returning the id unchanged.
			DataObject dataObject = CommonUtil.getPersistence().get("ADSIMExecution", new Criteria(Column.getColumn("ADSIMExecution", "EXECUTION_ID"), Long.valueOf(executionId), 0));
			// A missing execution returns the id itself, so the caller shows the raw id instead of
			// a status.
			if (dataObject.isEmpty()) {
				return executionId;
			}
			int status = ((Integer) dataObject.getFirstValue("ADSIMExecution", "STATUS")).intValue();
			switch (status) {
			case IMUtil.STATUS_RUNNING:
				return rb.getString("ads.incident_workflow.exec_status.executing");
			case IMUtil.STATUS_SUCCESS:
				return rb.getString("ads.incident_workflow.success");
			case IMUtil.STATUS_WAITING:
				return rb.getString("admp.workflow.view_request.workflow_status.schedule");
			// Every status other than running, success or waiting reads as failed.
			default:
				return rb.getString("ads.incident_workflow.failed");
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The status of execution " + executionId + " could not be read", e);
			return executionId;
		}
	}

	/** Whether the template can run: it exists and is enabled. */
	public static boolean getTemplateStatus(Long templateId, Integer objectType) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("ADSIMDataTemplate", new Criteria(Column.getColumn("ADSIMDataTemplate", "TEMPLATE_ID"), templateId, 0));
			// STATUS must equal 1 exactly. A missing row, any other value or a read failure all
			// give false.
			return !dataObject.isEmpty() && Integer.valueOf(1).equals(dataObject.getFirstValue("ADSIMDataTemplate", "STATUS"));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The status of template " + templateId + " could not be read", e);
			return false;
		}
	}

	/** For each audit object, the runs of templates on it: execution id, template name and status. */
	public static Hashtable getOrchestrationPropsForReport(ArrayList objectIdList, boolean fetchArchiveData, Long archiveTime, Long loginId) {
		Hashtable result = new Hashtable();
		if (objectIdList == null || objectIdList.isEmpty()) {
			return result;
		}
		try {
			// An archived audit lives in a table whose name ends with the archive time. For
			// example, archiveTime 42 reads <audit table>_42.
			String auditTable = fetchArchiveData ? OrchestrationConstants.ADSM_ORCHESTRATION_EXECUTION_AUDIT + "_" + archiveTime : OrchestrationConstants.ADSM_ORCHESTRATION_EXECUTION_AUDIT;
			SelectQuery query = new SelectQueryImpl(Table.getTable(auditTable));
			query.addJoin(new Join(auditTable, "ADSIMExecution", new String[] { "EXECUTION_ID" }, new String[] { "EXECUTION_ID" }, 2));
			query.addJoin(new Join("ADSIMExecution", "ADSIMDataTemplate", new String[] { "TEMPLATE_ID" }, new String[] { "TEMPLATE_ID" }, 1));
			query.addSelectColumn(Column.getColumn(null, "*"));
			// A single query covers every object in the list, and its rows are grouped by
			// OBJECT_ID afterwards.
			query.setCriteria(new Criteria(Column.getColumn(auditTable, "OBJECT_ID"), objectIdList.toArray(), 8));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator rows = dataObject.getRows(auditTable);
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				// Each audit row's execution and template are looked up in the fetched data
				// object, not in the database again.
				Row execution = dataObject.getRow("ADSIMExecution", new Criteria(Column.getColumn("ADSIMExecution", "EXECUTION_ID"), row.get("EXECUTION_ID"), 0));
				Properties props = new Properties();
				props.put("EXECUTION_ID", row.get("EXECUTION_ID"));
				props.put("STATUS", execution.get("STATUS"));
				Row template = dataObject.getRow("ADSIMDataTemplate", new Criteria(Column.getColumn("ADSIMDataTemplate", "TEMPLATE_ID"), execution.get("TEMPLATE_ID"), 0));
				// When the template row is absent from the result, the entry simply has no
				// TEMPLATE_NAME key.
				if (template != null) {
					props.put("TEMPLATE_NAME", template.get("TEMPLATE_NAME"));
				}
				// The result maps each object id to a list of Properties, one per run, in the
				// order the rows were iterated.
				ArrayList runs = (ArrayList) result.get(row.get("OBJECT_ID"));
				if (runs == null) {
					runs = new ArrayList();
					result.put(row.get("OBJECT_ID"), runs);
				}
				runs.add(props);
			}
		} catch (Exception e) {
			// The runs gathered before a failure are still returned.
			LOGGER.log(Level.SEVERE, "The orchestration runs of the audit objects could not be read", e);
		}
		return result;
	}

	// ---------------------------------------------------------------- time delays

	/** A one-time schedule of the orchestration task, after value unit (seconds, minutes, hours or days) from now. */
	public static Long createScheduler(String scheduleName, String value, String unit) throws Exception {
		// The due time is the server's local time now plus the amount. Calendar.add rolls over
		// larger fields, so 90 minutes added at 23:00 gives 00:30 on the next day.
		Calendar cal = Calendar.getInstance();
		// value must parse as an int, otherwise NumberFormatException is thrown before anything is
		// built. A negative amount gives a time in the past.
		int amount = Integer.parseInt(value);
		if ("seconds".equalsIgnoreCase(unit)) {
			cal.add(Calendar.SECOND, amount);
		} else if ("minutes".equalsIgnoreCase(unit)) {
			cal.add(Calendar.MINUTE, amount);
		} else if ("hours".equalsIgnoreCase(unit)) {
			cal.add(Calendar.HOUR_OF_DAY, amount);
		} else if ("days".equalsIgnoreCase(unit)) {
			cal.add(Calendar.DATE, amount);
		} else {
			// Units are matched ignoring case. Any other unit fails before any row is created.
			throw new IllegalArgumentException("Unknown unit of time: " + unit);
		}
		DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
		Row schedule = new Row("Schedule");
		schedule.set("SCHEDULE_NAME", scheduleName);
		dataObject.addRow(schedule);
		CalendarRowConfig calRowConf = new CalendarRowConfig();
		// A one-off calendar fixed to the computed time of day and date. Note that
		// cal.get(Calendar.MONTH) is zero-based, with January as 0.
		calRowConf.setScheduleType("None");
		calRowConf.setExecutionTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
		calRowConf.setStartDate(cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
		Row calendar = calRowConf.toCalendarRow();
		// The calendar, task and task input rows all take SCHEDULE_ID from the schedule row in the
		// same data object, and the whole set is saved by the one add call below.
		calendar.set("SCHEDULE_ID", schedule.get("SCHEDULE_ID"));
		dataObject.addRow(calendar);
		// The orchestration task must already exist in TaskEngine_Task; its TASK_ID ties this
		// schedule to it.
		DataObject taskDO = CommonUtil.getPersistence().get("TaskEngine_Task", new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), ORCHESTRATION_TASK_NAME, 0));
		Long taskId = (Long) taskDO.getFirstValue("TaskEngine_Task", "TASK_ID");
		Row task = new Row("Scheduled_Task");
		task.set("SCHEDULE_ID", schedule.get("SCHEDULE_ID"));
		task.set("TASK_ID", taskId);
		task.set("ADMIN_STATUS", Integer.valueOf(3));
		task.set("AUDIT_FLAG", Boolean.TRUE);
		task.set("TRANSACTION_TIME", Integer.valueOf(-1));
		dataObject.addRow(task);
		Row taskInput = new Row("Task_Input");
		taskInput.set("SCHEDULE_ID", schedule.get("SCHEDULE_ID"));
		taskInput.set("TASK_ID", taskId);
		// SCHEDULE_TIME holds the same instant as the calendar row, as a SQL timestamp.
		taskInput.set("SCHEDULE_TIME", new java.sql.Timestamp(cal.getTimeInMillis()));
		dataObject.addRow(taskInput);
		CommonUtil.getPersistence().add(dataObject);
		// The caller passes this id on to addOrchestrationScheduledTask next to the execution it
		// resumes.
		return (Long) schedule.get("SCHEDULE_ID");
	}

	/** What the orchestration task needs to resume the run at destinationBlockId when the schedule comes. */
	public static void addOrchestrationScheduledTask(Long scheduleId, Long executionId, Long destinationBlockId, JSONObject inputData) throws Exception {
		// One row per pending delay: the schedule that fires, the execution to resume, the block
		// to resume at and the block inputs.
		Row row = new Row("OrchestrationScheduledTask");
		row.set("SCHEDULE_ID", scheduleId);
		row.set("EXECUTION_ID", executionId);
		row.set("BLOCK_ID", destinationBlockId);
		// The inputs are stored as JSON text; a null inputData throws here, before anything is
		// saved.
		row.set("INPUT_DATA", inputData.toString());
		DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
		dataObject.addRow(row);
		CommonUtil.getPersistence().add(dataObject);
	}

	/** The block after blockId, -1 when none follows. */
	public static Long getDestinationBlockId(Long blockId, ArrayList<IMDLink> links) {
		// The first link in list order whose source is blockId wins. For example, with links 1→2
		// and 2→3, blockId 2 gives 3 and blockId 3 gives -1.
		for (IMDLink link : links) {
			if (link.getSourceBlockId().equals(blockId)) {
				return link.getDestinationBlockId();
			}
		}
		// -1 marks a block with no outgoing link.
		return Long.valueOf(-1L);
	}

	/** The orchestration macro under which a block shares a value: orch.<block name>.<key>. */
	public static String getOrchMacroName(String blockName, String key) {
		// For example, block Notify and key status give <prefix>.Notify.status, the form
		// ORCH_MACRO finds between percent signs.
		return OrchestrationConstants.ORCHESTRATION_MACRO_PREFIX + "." + blockName + "." + key;
	}

	/** The orchestration macros the template's blocks read, each with the name of the block that shares it. */
	public static JSONObject getTemplateOrchMacroMap(IMDataTemplate template) {
		JSONObject macroMap = new JSONObject();
		for (IMDBlock block : template.getDBlockList()) {
			// Each block's input JSON is scanned as text, so a macro anywhere in any value is
			// found. A macro seen twice maps to the same block name again, because the key already
			// contains that name.
			Matcher matcher = ORCH_MACRO.matcher(block.getInputDetails().toString());
			while (matcher.find()) {
				macroMap.put(matcher.group(1), matcher.group(2));
			}
		}
		return macroMap;
	}

	// ---------------------------------------------------------------- objects

	public static String getDNFromSamAccountNameForUser(String samAccountName, String domainName) throws Exception {
		// Returns the DN of the first user with that account name in the domain, or null when
		// there is none.
		return (String) getObjectValue("ADSMUserGeneralDetails", "SAM_ACCOUNT_NAME", samAccountName, domainName, "DISTINGUISHED_NAME");
	}

	public static String getDNFromGroupName(String groupName, String domainName) throws Exception {
		// Looks up by group name first, then falls back to treating the same text as the group's
		// account name.
		String dn = (String) getObjectValue("ADSMGroupGeneralDetails", "GROUP_NAME", groupName, domainName, "DISTINGUISHED_NAME");
		return dn != null ? dn : (String) getObjectValue("ADSMGroupGeneralDetails", "SAM_ACCOUNT_NAME", groupName, domainName, "DISTINGUISHED_NAME");
	}

	/**
	 * Returns the wanted column of the first matching row, or null. A null domainName leaves the
	 * domain out of the match.
	 */
	private static Object getObjectValue(String table, String column, Object value, String domainName, String wanted) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn(table, column), value, 0);
		if (domainName != null) {
			criteria = criteria.and(new Criteria(Column.getColumn(table, "DOMAIN_NAME"), domainName, 0));
		}
		DataObject dataObject = CommonUtil.getPersistence().get(table, criteria);
		return dataObject.isEmpty() ? null : dataObject.getFirstValue(table, wanted);
	}

	/** The GUID of the user whose column keyColumn holds value: NOT_FOUND, or MORE_THAN_ONE_OBJECT when several match. */
	public static String getObjectGUId(String domainName, String keyColumn, Object value) throws Exception {
		// Unlike the lookups above, the domain is always part of the criteria here.
		Criteria criteria = new Criteria(Column.getColumn("ADSMUserGeneralDetails", keyColumn), value, 0);
		criteria = criteria.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"), domainName, 0));
		DataObject dataObject = CommonUtil.getPersistence().get("ADSMUserGeneralDetails", criteria);
		// Matches are counted so that duplicates are reported instead of one being picked. For
		// example, two users with the same value give MORE_THAN_ONE_OBJECT.
		int count = dataObject.size("ADSMUserGeneralDetails");
		if (count <= 0) {
			return "NOT_FOUND";
		}
		return count > 1 ? "MORE_THAN_ONE_OBJECT" : (String) dataObject.getFirstValue("ADSMUserGeneralDetails", "OBJECT_GUID");
	}

	/** The object type as the file-server permission tasks name it. */
	public static String getObjectType(int objectType) {
		// Every type other than group maps to "user".
		return objectType == OrchestrationConstants.OBJECT_TYPE_GROUP ? "group" : "user";
	}

	/** One attribute of an object from the report table of its type (USER_REPORTS or GROUP_REPORTS). */
	public static HashMap getObjectAttribute(String domainName, String objectGUID, String attribute, String reportType) throws Exception {
		HashMap result = new HashMap();
		// Any report type other than GROUP_REPORTS reads the user table, and the match is by GUID
		// alone.
		String table = "GROUP_REPORTS".equals(reportType) ? "ADSMGroupGeneralDetails" : "ADSMUserGeneralDetails";
		Criteria criteria = new Criteria(Column.getColumn(table, "OBJECT_GUID"), objectGUID, 0);
		DataObject dataObject = CommonUtil.getPersistence().get(table, criteria);
		if (!dataObject.isEmpty()) {
			Row row = dataObject.getFirstRow(table);
			// Names are compared with underscores removed and case ignored, so attribute
			// "displayName" matches column DISPLAY_NAME. The value is stored under the attribute
			// as given and may be null.
			String wanted = attribute.replace("_", "").toLowerCase();
			for (Object column : row.getColumns()) {
				if (String.valueOf(column).replace("_", "").toLowerCase().equals(wanted)) {
					result.put(attribute, row.get((String) column));
				}
			}
		}
		return result;
	}

	/** The attributes an action of the report reads and audits. */
	public static ArrayList getAttributeList(Integer reportId) {
		// The column list comes entirely from the report attribute handler for that report id.
		return ReportAttributeHandler.getInstance().getModifiedColumns(reportId);
	}

	// ---------------------------------------------------------------- webhooks and scripts

	/** A stored webhook: WEBHOOK_NAME, DESCRIPTION, URL, Method, MESSAGE_TYPE, MESSAGE, HEADERS and PARAMETERS (NAME/VALUE pairs) and APPID. */
	public static JSONObject getWebhookDetails(Long webhookId) {
		// Returns an empty object when the webhook is missing, and a partly filled one if a read
		// fails midway.
		JSONObject webhook = new JSONObject();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(WEBHOOK_TABLE, new Criteria(Column.getColumn(WEBHOOK_TABLE, "WEBHOOK_ID"), webhookId, 0));
			if (dataObject.isEmpty()) {
				return webhook;
			}
			Row row = dataObject.getFirstRow(WEBHOOK_TABLE);
			webhook.put("WEBHOOK_NAME", row.get("WEBHOOK_NAME"));
			webhook.put("DESCRIPTION", row.get("DESCRIPTION"));
			webhook.put("URL", row.get("URL"));
			webhook.put("Method", row.get("Method"));
			webhook.put("MESSAGE_TYPE", row.get("MESSAGE_TYPE"));
			webhook.put("MESSAGE", row.get("MESSAGE"));
			// The APP_ID column is exposed under the key APPID.
			webhook.put("APPID", row.get("APP_ID"));
			// Headers and parameters come from their own tables, each as an array of NAME/VALUE
			// objects.
			webhook.put("HEADERS", pairs("ADSMWebHookHeaderDetails", "HEADER_ID", "HEADER_KEY", "HEADER_VALUE", webhookId));
			webhook.put("PARAMETERS", pairs("ADSMWebhookParamDetails", "PARAM_ID", "PARAM_NAME", "PARAM_VALUE", webhookId));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The webhook " + webhookId + " could not be read", e);
		}
		return webhook;
	}

	private static JSONArray pairs(String table, String idColumn, String nameColumn, String valueColumn, Long webhookId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable(table));
		query.addSelectColumn(Column.getColumn(table, "*"));
		query.setCriteria(new Criteria(Column.getColumn(table, "WEBHOOK_ID"), webhookId, 0));
		// Pairs come back in ascending order of the table's id column.
		query.addSortColumn(new SortColumn(Column.getColumn(table, idColumn), true));
		DataObject dataObject = CommonUtil.getPersistence().get(query);
		JSONArray pairs = new JSONArray();
		Iterator rows = dataObject.getRows(table);
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			// A null value becomes an empty string. A null name leaves the NAME key out, since
			// JSONObject.put with a null value stores nothing.
			pairs.put(new JSONObject().put("NAME", row.get(nameColumn)).put("VALUE", row.get(valueColumn) == null ? "" : row.get(valueColumn)));
		}
		return pairs;
	}

	/** "success" when the script is a file inside the safe Scripts folder, else the key of the reason. */
	public static String validateScriptPath(String scriptPath, AdventNetResourceBundle rb) {
		try {
			// Both paths are made canonical, which resolves ".." and symbolic links, before the
			// prefix check. So <server.dir>/Scripts/../x.ps1 falls outside the folder. If
			// server.dir is unset, File treats the parent as absent and Scripts resolves against
			// the working directory.
			File safeFolder = new File(System.getProperty("server.dir"), "Scripts").getCanonicalFile();
			File script = new File(scriptPath).getCanonicalFile();
			// Path.startsWith compares whole name elements, so a sibling folder such as Scripts2
			// does not pass.
			if (!script.toPath().startsWith(safeFolder.toPath())) {
				return "admp.orchestration.script.invalid_path";
			}
			// Inside the folder, a directory or a missing file gives the not-found key.
			return script.isFile() ? "success" : "ads.incident_workflow.file_not_found";
		} catch (Exception e) {
			// Any failure to resolve a path, including a null scriptPath, counts as an invalid
			// path.
			return "admp.orchestration.script.invalid_path";
		}
	}

	// ---------------------------------------------------------------- licence and authorization

	public static boolean isOrchestrationLicensed() {
		// The answer rests entirely on the licence manager's answer for the module name
		// "Orchestration".
		return LicenseMgr.getInstance().isModuleLicensed("Orchestration");
	}

	/**
	 * Whether the technician may open or change the profile: the administrator always; another
	 * technician when he created it (checkCreator) and every template it runs is delegated to him
	 * (checkTemplates). A new profile (no id) may always be created.
	 */
	public static boolean isProfileAuthorized(Long profileId, Long loginId, boolean checkTemplates, boolean checkCreator) {
		// These cases return true before any read: a null or zero id, or the administrator's
		// login.
		if (profileId == null || profileId.longValue() == 0L || CommonUtil.ADMIN_LOGIN_ID.equals(loginId)) {
			return true;
		}
		try {
			DataObject profile = CommonUtil.getPersistence().get(OrchestrationConstants.ORCHESTRATION_PROFILE,
					new Criteria(Column.getColumn(OrchestrationConstants.ORCHESTRATION_PROFILE, "ORCHESTRATION_PROFILE_ID"), profileId, 0));
			if (profile.isEmpty()) {
				return false;
			}
			// CREATED_BY is compared with the user id mapped from the login, not with the login id
			// itself.
			if (checkCreator && !CommonUtil.getUserId(loginId).equals(profile.getFirstValue(OrchestrationConstants.ORCHESTRATION_PROFILE, "CREATED_BY"))) {
				return false;
			}
			if (checkTemplates) {
				// Every profile row with a TEMPLATE_ID must be in the technician's delegated set.
				// Rows without a TEMPLATE_ID are not checked.
				Set<Long> delegated = getDelegatedTemplateIds(loginId);
				DataObject templates = CommonUtil.getPersistence().get(OrchestrationConstants.ORCHESTRATION_PROFILE_VS_TEMPLATE,
						new Criteria(Column.getColumn(OrchestrationConstants.ORCHESTRATION_PROFILE_VS_TEMPLATE, "ORCHESTRATION_PROFILE_ID"), profileId, 0));
				Iterator rows = templates.getRows(OrchestrationConstants.ORCHESTRATION_PROFILE_VS_TEMPLATE);
				while (rows.hasNext()) {
					Object templateId = ((Row) rows.next()).get("TEMPLATE_ID");
					if (templateId != null && !delegated.contains(templateId)) {
						return false;
					}
				}
			}
			return true;
		} catch (Exception e) {
			// Any read failure denies access.
			LOGGER.log(Level.SEVERE, "The authorization of profile " + profileId + " could not be read", e);
			return false;
		}
	}

	public static boolean isProfileAuthorized(long profileId, Long loginId, boolean checkTemplates, boolean checkCreator) {
		// Boxes the primitive id, so 0 still counts as a new profile.
		return isProfileAuthorized(Long.valueOf(profileId), loginId, checkTemplates, checkCreator);
	}

	/** Whether every template the posted profile (request parameter "params") runs is delegated to the technician. */
	public static boolean isTemplateAuthorised(HttpServletRequest request) {
		try {
			// The login comes from the session, and the template ids come from the JSON in
			// parameter params, as a comma-separated selectedTemplateIds.
			Long loginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
			JSONObject params = new JSONObject(request.getParameter("params"));
			String selected = params.optString("selectedTemplateIds", "");
			Set<Long> delegated = getDelegatedTemplateIds(loginId);
			// Blank entries are skipped, so "" or "3,,5" check only the real ids. A non-numeric
			// entry throws and ends in the catch as a denial.
			for (String id : selected.split(",")) {
				if (!id.trim().isEmpty() && !delegated.contains(Long.valueOf(id.trim()))) {
					return false;
				}
			}
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The templates of the profile could not be checked", e);
			return false;
		}
	}

	// ---------------------------------------------------------------- profile screen

	/** The attributes a profile condition can test, keyed by field id. */
	public static JSONObject getAttributeInputDetails(AdventNetResourceBundle rb, Long loginId) throws Exception {
		JSONObject details = new JSONObject();
		JSONArray fields = MgmtRuleHandler.getReportConditionFields(OrchestrationConstants.ORCHESTRATION_CONDITION_FIELDS, rb);
		for (int i = 0; i < fields.length(); i++) {
			JSONObject field = fields.getJSONObject(i);
			// Each field is keyed by its fieldId as text, so fieldId 12 sits under "12"; a later
			// field with the same id replaces an earlier one.
			details.put(String.valueOf(field.opt("fieldId")), field);
		}
		return details;
	}

	/** The modules (categories) a profile applies to, their fields, and the filter fields of each field. */
	public static JSONObject getProfileModuleOptions(AdventNetResourceBundle rb) throws Exception {
		JSONObject options = new JSONObject();
		JSONArray categories = new JSONArray();
		// Every category row is read, and its label is the resource-bundle text of the stored name
		// key.
		DataObject categoryDO = CommonUtil.getPersistence().get(OrchestrationConstants.ORCHESTRATION_PROFILE_MODULE_CATEGORIES, (Criteria) null);
		Iterator rows = categoryDO.getRows(OrchestrationConstants.ORCHESTRATION_PROFILE_MODULE_CATEGORIES);
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			categories.put(new JSONObject().put("value", row.get("CATEGORY_ID")).put("label", rb.getString(String.valueOf(row.get("CATEGORY_NAME")))));
		}
		JSONObject fieldsList = new JSONObject();
		JSONObject fieldVsFilters = new JSONObject();
		DataObject fieldDO = CommonUtil.getPersistence().get(OrchestrationConstants.ORCHESTRATION_PROFILE_MODULE_CATEGORY_FIELDS, (Criteria) null);
		rows = fieldDO.getRows(OrchestrationConstants.ORCHESTRATION_PROFILE_MODULE_CATEGORY_FIELDS);
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			String categoryId = String.valueOf(row.get("CATEGORY_ID"));
			// Fields are grouped under their category id as text, and a field with null filter ids
			// maps to "".
			JSONArray fields = fieldsList.optJSONArray(categoryId);
			if (fields == null) {
				fields = new JSONArray();
				fieldsList.put(categoryId, fields);
			}
			fields.put(new JSONObject().put("value", row.get("CATEGORY_FIELD_ID")).put("label", rb.getString(String.valueOf(row.get("FIELD_NAME")))));
			fieldVsFilters.put(String.valueOf(row.get("CATEGORY_FIELD_ID")), row.get("FILTER_FIELD_IDS") == null ? "" : row.get("FILTER_FIELD_IDS"));
		}
		options.put("moduleCategory", categories);
		options.put("moduleCategoryFieldsList", fieldsList);
		options.put("moduleCategoryFieldsListVsFilterFields", fieldVsFilters);
		return options;
	}

	/** The filter fields of the profile conditions, with the additional attributes the screen registered. */
	public static JSONObject getProfileCategoryFilterOptions(AdventNetResourceBundle rb, HashMap<Long, JSONObject> additionalAttributesMap) throws Exception {
		// Extra attributes are put after the standard fields, so an id present in both takes the
		// extra attribute's definition.
		JSONObject options = getAttributeInputDetails(rb, null);
		for (Map.Entry<Long, JSONObject> attribute : additionalAttributesMap.entrySet()) {
			options.put(String.valueOf(attribute.getKey()), attribute.getValue());
		}
		return options;
	}

	/**
	 * Shared between initializeProfileSyncAttributes and its readers. All access is synchronized
	 * on this set, and LinkedHashSet keeps the first-seen order without duplicates.
	 */
	private static final Set<String> PROFILE_SYNC_ATTRIBUTES = new LinkedHashSet<String>();

	/** Collects the directory attributes that the rules of the enabled profiles test, which the trigger syncs before it evaluates them. */
	public static void initializeProfileSyncAttributes() {
		// The set is built locally first, so readers never see it half-built. After a failure,
		// whatever was gathered so far still replaces the old set.
		Set<String> attributes = new LinkedHashSet<String>();
		try {
			DataObject attributeDetails = CommonUtil.getPersistence().get("ADSMAttributeDetails", (Criteria) null);
			for (OrchestrationProfile profile : OrchestrationProfileHandler.getEnabledProfiles(null)) {
				// A profile without a rule group contributes nothing.
				if (profile.profileRuleGroup == null) {
					continue;
				}
				for (MgmtRule rule : profile.profileRuleGroup.getMgmtRuleList()) {
					for (MgmtRuleField field : rule.getMgmtRuleFieldList()) {
						// Rule field ids are matched against ATTRIB_ID in the one table read
						// above. Unknown ids and null LDAP names are skipped.
						Row attribute = attributeDetails.getRow("ADSMAttributeDetails", new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), field.getFieldId(), 0));
						if (attribute != null && attribute.get("ATTRIB_LDAP_NAME") != null) {
							attributes.add((String) attribute.get("ATTRIB_LDAP_NAME"));
						}
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The attributes of the profiles could not be read", e);
		}
		// Clearing and refilling happen in one synchronized block, so a reader sees either the old
		// set or the new one.
		synchronized (PROFILE_SYNC_ATTRIBUTES) {
			PROFILE_SYNC_ATTRIBUTES.clear();
			PROFILE_SYNC_ATTRIBUTES.addAll(attributes);
		}
	}

	static ArrayList<String> getProfileSyncAttributes() {
		synchronized (PROFILE_SYNC_ATTRIBUTES) {
			// Returns a copy, so callers can iterate over it or change it without holding the
			// lock.
			return new ArrayList<String>(PROFILE_SYNC_ATTRIBUTES);
		}
	}

	// ---------------------------------------------------------------- what uses a template

	/** Template ids held by automation inputs named inputName. */
	public static HashSet<Long> getAutomationTemplateIds(String inputName) {
		// The union of the template ids referenced by all automations, found by scanning their
		// stored inputs for digit runs.
		return ids(templateUses("ADSMAutomationRequestActionInputs", "AUTOMATION_ID", inputName));
	}

	/** Template ids held by automation-policy task inputs named inputName. */
	public static HashSet<Long> getAutomationPolicyTemplateIds(String inputName) {
		return ids(templateUses("ADSMTaskMultipleInputDetails", "TASK_SINGLE_INPUT_ID", inputName));
	}

	/** Template ids (column TEMPLATE_ID) or webhook ids (WEBHOOK_ID) that orchestration profiles run. */
	public static HashSet<Long> getOrchestrationProfileTemplateIds(String column) {
		// column selects TEMPLATE_ID or WEBHOOK_ID, and rows holding null in it are skipped.
		HashSet<Long> result = new HashSet<Long>();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(OrchestrationConstants.ORCHESTRATION_PROFILE_VS_TEMPLATE, (Criteria) null);
			Iterator rows = dataObject.getRows(OrchestrationConstants.ORCHESTRATION_PROFILE_VS_TEMPLATE);
			while (rows.hasNext()) {
				Object id = ((Row) rows.next()).get(column);
				if (id != null) {
					result.add((Long) id);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The templates of the profiles could not be read", e);
		}
		return result;
	}

	/** Template ids held by workflow request inputs named inputName. */
	public static HashSet<Long> getWFReqTemplateIds(String inputName) {
		return ids(templateUses("ReqMonitorTaskInputDetails", "REQ_MONITOR_TASK_ID", inputName));
	}

	/** Template ids delegated to the technician. */
	public static HashSet<Long> getDelegatedTemplateIds(Long loginId) {
		HashSet<Long> result = new HashSet<Long>();
		try {
			// A read failure is logged and yields an empty set, which isProfileAuthorized and
			// isTemplateAuthorised then treat as nothing delegated.
			DataObject dataObject = CommonUtil.getPersistence().get("FcHDTtoTemplateMapping", new Criteria(Column.getColumn("FcHDTtoTemplateMapping", "LOGIN_ID"), loginId, 0));
			Iterator rows = dataObject.getRows("FcHDTtoTemplateMapping");
			while (rows.hasNext()) {
				result.add((Long) ((Row) rows.next()).get("TEMPLATE_ID"));
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The templates of technician " + loginId + " could not be read", e);
		}
		return result;
	}

	public static String getAutomationList(Long templateId, String inputName) {
		// Returns the names of the automations whose inputs reference the template, separated by
		// commas.
		return names(templateUses("ADSMAutomationRequestActionInputs", "AUTOMATION_ID", inputName), templateId, "ADSMAutomation", "AUTOMATION_ID", "AUTOMATION_NAME");
	}

	public static String getAutomationPolicyList(Long templateId, String inputName) {
		return names(templateUses("ADSMTaskMultipleInputDetails", "TASK_SINGLE_INPUT_ID", inputName), templateId, "ADSMAutomationPolicy", "AUTO_POLICY_ID", "AUTO_POLICY_NAME");
	}

	public static String getWFReqList(Long templateId, String inputName) {
		// No name table is passed, so workflow requests are listed by their owner id.
		return names(templateUses("ReqMonitorTaskInputDetails", "REQ_MONITOR_TASK_ID", inputName), templateId, null, null, null);
	}

	/** The names of the profiles that run the template (column TEMPLATE_ID) or webhook (WEBHOOK_ID). */
	public static String getOrchestrationProfileList(Long templateId, AdventNetResourceBundle rb, String column) {
		StringBuilder names = new StringBuilder();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable(OrchestrationConstants.ORCHESTRATION_PROFILE_VS_TEMPLATE));
			query.addJoin(new Join(OrchestrationConstants.ORCHESTRATION_PROFILE_VS_TEMPLATE, OrchestrationConstants.ORCHESTRATION_PROFILE, new String[] { "ORCHESTRATION_PROFILE_ID" },
					new String[] { "ORCHESTRATION_PROFILE_ID" }, 2));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.setCriteria(new Criteria(Column.getColumn(OrchestrationConstants.ORCHESTRATION_PROFILE_VS_TEMPLATE, column), templateId, 0));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			// Names come from the joined profile rows, and each stored name is translated as a
			// resource-bundle key.
			Iterator rows = dataObject.getRows(OrchestrationConstants.ORCHESTRATION_PROFILE);
			while (rows.hasNext()) {
				names.append(names.length() == 0 ? "" : ", ").append(rb.getString(String.valueOf(((Row) rows.next()).get("ORCHESTRATION_PROFILE_NAME"))));
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The profiles of template " + templateId + " could not be read", e);
		}
		return names.toString();
	}

	/** The technicians the template is delegated to. */
	public static String getUserDelegationList(Long templateId) {
		return delegationNames("FcHDTtoTemplateMapping", templateId);
	}

	/** The technician groups the template is delegated to. */
	public static String getGroupDelegationList(Long templateId) {
		return delegationNames("FcWFTtoTemplateMapping", templateId);
	}

	/**
	 * Returns the names of the LOGIN_ID rows mapped to the template in the given table, separated
	 * by commas.
	 */
	private static String delegationNames(String table, Long templateId) {
		StringBuilder names = new StringBuilder();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, "TEMPLATE_ID"), templateId, 0));
			Iterator rows = dataObject.getRows(table);
			while (rows.hasNext()) {
				Long loginId = (Long) ((Row) rows.next()).get("LOGIN_ID");
				names.append(names.length() == 0 ? "" : ", ").append(HelpdeskUtil.getName(loginId));
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The delegations of template " + templateId + " could not be read", e);
		}
		return names.toString();
	}

	/** owner id → template ids, from the rows of an input table whose VARIABLE_NAME is inputName. */
	private static HashMap<Long, Set<Long>> templateUses(String table, String ownerColumn, String inputName) {
		// Every run of digits in a value counts as a template id, with SERVER_VALUE used over
		// VALUE when set. For example, "[4, 17]" gives {4, 17}, and two null values become the
		// text "null", which yields none.
		HashMap<Long, Set<Long>> uses = new HashMap<Long, Set<Long>>();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, "VARIABLE_NAME"), inputName, 0));
			Iterator rows = dataObject.getRows(table);
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				Object value = row.get("SERVER_VALUE") != null ? row.get("SERVER_VALUE") : row.get("VALUE");
				// An owner whose values hold no digits still gets an empty set.
				Set<Long> ids = uses.computeIfAbsent((Long) row.get(ownerColumn), k -> new HashSet<Long>());
				Matcher matcher = NUMBER.matcher(String.valueOf(value));
				while (matcher.find()) {
					ids.add(Long.valueOf(matcher.group()));
				}
			}
		} catch (Exception e) {
			// The owners read before a failure are still returned.
			LOGGER.log(Level.SEVERE, "The templates used in " + table + " could not be read", e);
		}
		return uses;
	}

	/**
	 * The union of the id sets of all owners.
	 */
	private static HashSet<Long> ids(HashMap<Long, Set<Long>> uses) {
		HashSet<Long> result = new HashSet<Long>();
		for (Set<Long> ids : uses.values()) {
			result.addAll(ids);
		}
		return result;
	}

	/**
	 * Keeps only the owners whose ids contain templateId; since a HashMap is iterated, the order
	 * of the names is unspecified.
	 */
	private static String names(HashMap<Long, Set<Long>> uses, Long templateId, String table, String idColumn, String nameColumn) {
		StringBuilder names = new StringBuilder();
		for (Map.Entry<Long, Set<Long>> use : uses.entrySet()) {
			if (!use.getValue().contains(templateId)) {
				continue;
			}
			// The owner id is the name used when no table is given, when the row is missing or
			// when the lookup fails.
			String name = String.valueOf(use.getKey());
			if (table != null) {
				try {
					DataObject dataObject = CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, idColumn), use.getKey(), 0));
					if (!dataObject.isEmpty()) {
						name = String.valueOf(dataObject.getFirstValue(table, nameColumn));
					}
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "The name of " + use.getKey() + " could not be read", e);
				}
			}
			names.append(names.length() == 0 ? "" : ", ").append(name);
		}
		return names.toString();
	}
}
