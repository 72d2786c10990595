/*
 * Static helpers over the automation tables. Many of them rest on the private value lookup, which
 * reads one column of the first row matching a key and turns a failed read into null. Id chains
 * resolve one lookup at a time: a request to its run through AutoRaisedToRequestMap, a run to its
 * automation through ADSMAutoRequests, and a schedule to its automation through ADSMAutomation.
 * Other methods build joined queries for callers to walk, turn status rows and error codes into
 * resource text, check policy sharing, build filter components by reflection, and delete old run
 * history and day-old preview tables.
 */
package com.adventnet.sym.adsm.common.server.automation;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HistoryRetentionUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads and keeps the automation tables: the automations (ADSMAutomation) and their schedules,
 * their runs (ADSMAutoRequests, with the requests and task sets each run raised) and the task sets
 * of the runs that wait for their time (ADSMReqMonitorTaskSet).
 */
public class AutomationUtil {

	private static final Logger LOGGER = Logger.getLogger("WFLogger");
	/** Tables that the preview of an external data source creates for one preview. */
	private static final String PREVIEW_HCM_TABLE_PREFIX = "admphcmpreview_";
	/**
	 * 86,400,000 ms, the age past which cleanUpPreviewHCMTables drops a preview table.
	 */
	private static final long DAY_MILLIS = 24L * 60L * 60L * 1000L;

	/**
	 * Reads column from the first row of table whose keyColumn matches key. No matching row, a
	 * null column and a failed read (logged) all return null, so callers cannot tell them apart.
	 */
	private static Object value(String table, String keyColumn, Object key, String column) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, keyColumn), key, 0));
			return dataObject.isEmpty() ? null : dataObject.getFirstValue(table, column);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The " + column + " of " + table + " " + key + " could not be read", e);
			return null;
		}
	}

	/** The automation that the schedule runs. */
	public static Long getAutomationId(Long scheduleId) {
		// Null when no automation uses this schedule or the read fails.
		return (Long) value("ADSMAutomation", "SCHEDULE_ID", scheduleId, "AUTOMATION_ID");
	}

	public static String getAutomationNameFromAutomationId(Long automationId) {
		return (String) value("ADSMAutomation", "AUTOMATION_ID", automationId, "AUTOMATION_NAME");
	}

	/**
	 * Boxes the primitive id and uses the Long overload.
	 */
	public static String getAutomationNameFromAutomationId(long automationId) {
		return getAutomationNameFromAutomationId(Long.valueOf(automationId));
	}

	/** The automation of a run. */
	public static Long getAutomationIdFromRaisedId(Long autoRaisedId) {
		return (Long) value("ADSMAutoRequests", "AUTO_RAISED_ID", autoRaisedId, "AUTOMATION_ID");
	}

	/** The automation whose run raised the request; null for a request no automation raised. */
	public static Long getAutomationIdForRequest(Long requestId) {
		// Two lookups: first request to run, then run to automation. A null at either step gives
		// null.
		Object autoRaisedId = value("AutoRaisedToRequestMap", "REQUEST_ID", requestId, "AUTO_RAISED_ID");
		return autoRaisedId == null ? null : getAutomationIdFromRaisedId((Long) autoRaisedId);
	}

	/** The report an automation takes its objects from; 0 when it has none. */
	public static Integer getReportId(Long automationId) {
		Object reportId = value("ADSMAutomation", "AUTOMATION_ID", automationId, "REPORT_ID");
		// A missing automation, a null REPORT_ID and a failed read all give 0. The cast expects
		// the column to come back as an Integer.
		return reportId == null ? Integer.valueOf(0) : (Integer) reportId;
	}

	public static boolean isNotifyEnabledAutomation(Long automationId) {
		// Boolean.TRUE.equals turns a missing row or a null column into false.
		return Boolean.TRUE.equals(value("ADSMAutomation", "AUTOMATION_ID", automationId, "IS_NOTIFY_ENABLED"));
	}

	/** Whether the automation whose run raised the request executes its tasks itself. */
	public static boolean isAutomationExecutionEnabled(Long requestId) {
		Long automationId = getAutomationIdForRequest(requestId);
		// A request that no automation raised gives false before the second read.
		return automationId != null && Boolean.TRUE.equals(value("ADSMAutomation", "AUTOMATION_ID", automationId, "AUTOMATIC_EXECUTION_ENABLED"));
	}

	/** The name (a resource key) of an automation's management policy. */
	public static String getPolicyNameFromAutomationID(Long automationId) {
		Object policyId = value("ADSMAutomationPolicyMapping", "AUTOMATION_ID", automationId, "AUTO_POLICY_ID");
		// An automation with no policy mapping gives "". A mapped policy whose name cannot be read
		// gives null.
		return policyId == null ? "" : (String) value("ADSMAutomationPolicy", "AUTO_POLICY_ID", policyId, "AUTO_POLICY_NAME");
	}

	/** Whether the technician may run the policy: the administrator, its creator, or a technician it is shared with. */
	public static boolean isAutomationPolicyShared(Long policyId, Long loginId) {
		// The administrator is allowed before any database read.
		if (CommonUtil.ADMIN_LOGIN_ID.equals(loginId)) {
			return true;
		}
		try {
			// A missing policy or a null CREATED_BY reads as null, which does not equal loginId,
			// so the share table then decides.
			if (loginId.equals(value("ADSMAutomationPolicy", "AUTO_POLICY_ID", policyId, "CREATED_BY"))) {
				return true;
			}
			Criteria criteria = new Criteria(Column.getColumn("ADSMAutomationPolicyShare", "AUTO_POLICY_ID"), policyId, 0)
					.and(new Criteria(Column.getColumn("ADSMAutomationPolicyShare", "LOGIN_ID"), loginId, 0));
			// Any share row for this policy and technician grants access.
			return !CommonUtil.getPersistence().get("ADSMAutomationPolicyShare", criteria).isEmpty();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The sharing of policy " + policyId + " could not be read", e);
			return false;
		}
	}

	/** The management actions (workflow action ids) of a policy's tasks. */
	public static ArrayList getRequestActionsForAutoPolicy(Long policyId) {
		ArrayList actions = new ArrayList();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMTaskSet"));
			query.addJoin(new Join("ADSMTaskSet", "ADSMTaskSetDetails", new String[] { "ADTASK_SET_ID" }, new String[] { "ADTASK_SET_ID" }, 2));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.setCriteria(new Criteria(Column.getColumn("ADSMTaskSet", "AUTO_POLICY_ID"), policyId, 0));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator rows = dataObject.getRows("ADSMTaskSetDetails");
			while (rows.hasNext()) {
				Object action = ((Row) rows.next()).get("ADTASK_ID");
				// Removes duplicate ADTASK_ID values across task sets and keeps them in the order
				// the rows arrive. For example, sets with actions [5, 7] and [7, 9] give [5, 7,
				// 9].
				if (!actions.contains(action)) {
					actions.add(action);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The actions of policy " + policyId + " could not be read", e);
		}
		return actions;
	}

	/** The name of a management action (ADSMWorkFlowActions.WF_ACTION_NAME, a resource key). */
	public static String getActionName(Long actionId) {
		return (String) value(AutomationConstants.ADSMWorkFlowActions, "WF_ACTION_ID", actionId, "WF_ACTION_NAME");
	}

	/** The automation a schedule runs, as the run-now screen lists it: SCHEDULER_NAME, DOMAIN_NAME, DESCRIPTION. */
	public static ArrayList getAutomationDetails(Long scheduleId) {
		ArrayList details = new ArrayList();
		try {
			// Lists every automation on the schedule. The list is empty when there is none or the
			// read fails before any row is added.
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMAutomation", new Criteria(Column.getColumn("ADSMAutomation", "SCHEDULE_ID"), scheduleId, 0));
			Iterator rows = dataObject.getRows("ADSMAutomation");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				Hashtable automation = new Hashtable();
				automation.put("AUTOMATION_ID", row.get("AUTOMATION_ID"));
				automation.put("SCHEDULER_NAME", row.get("AUTOMATION_NAME"));
				// Hashtable rejects null values, so an absent domain or description is stored as
				// an empty string.
				automation.put("DOMAIN_NAME", row.get("DOMAIN_NAME") == null ? "" : row.get("DOMAIN_NAME"));
				automation.put("DESCRIPTION", row.get("DESCRIPTION") == null ? "" : row.get("DESCRIPTION"));
				details.add(automation);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The automation of schedule " + scheduleId + " could not be read", e);
		}
		return details;
	}

	/** A run with the request it raised and its automation (ADSMAutoRequests, AutoRaisedToRequestMap, ADSMAutomation). */
	public static DataObject getAutoReqDetailsDO(Long autoRaisedId) throws Exception {
		// Unlike the value-based lookups, this method throws on failure, so callers must handle
		// read errors.
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAutoRequests"));
		query.addJoin(new Join("ADSMAutoRequests", "AutoRaisedToRequestMap", new String[] { "AUTO_RAISED_ID" }, new String[] { "AUTO_RAISED_ID" }, 2));
		query.addJoin(new Join("ADSMAutoRequests", "ADSMAutomation", new String[] { "AUTOMATION_ID" }, new String[] { "AUTOMATION_ID" }, 2));
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.setCriteria(new Criteria(Column.getColumn("ADSMAutoRequests", "AUTO_RAISED_ID"), autoRaisedId, 0));
		return CommonUtil.getPersistence().get(query);
	}

	/** Closes a run whose timed tasks have all run: its end time and status message. */
	public static void updateAutoRequestEntries(Long autoRaisedId, String statusMessage) throws Exception {
		DataObject dataObject = CommonUtil.getPersistence().get("ADSMAutoRequests", new Criteria(Column.getColumn("ADSMAutoRequests", "AUTO_RAISED_ID"), autoRaisedId, 0));
		// A run that is not found is skipped without an error.
		if (dataObject.isEmpty()) {
			return;
		}
		Row row = dataObject.getFirstRow("ADSMAutoRequests");
		// END_TIME is the time of this call.
		row.set("END_TIME", Long.valueOf(System.currentTimeMillis()));
		row.set("STATUS_MESSAGE", statusMessage);
		dataObject.updateRow(row);
		CommonUtil.getPersistence().update(dataObject);
	}

	/** The text of a run's outcome: its error messages (ADSMAutoRequestStatus), else its status message. */
	public static String getAutoRequestStatus(Long autoRaisedId, AdventNetResourceBundle rb, String separator) {
		StringBuilder status = new StringBuilder();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMAutoRequestStatus", new Criteria(Column.getColumn("ADSMAutoRequestStatus", "AUTO_RAISED_ID"), autoRaisedId, 0));
			Iterator rows = dataObject.getRows("ADSMAutoRequestStatus");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				// A row's ERROR_MESSAGE resource key takes precedence over its ERROR_CODE. A row
				// with no message is resolved through errorKey, where a null code also falls back.
				String message = row.get("ERROR_MESSAGE") != null ? rb.getString((String) row.get("ERROR_MESSAGE")) : rb.getString(errorKey((Integer) row.get("ERROR_CODE")));
				// Messages are joined with separator, or with "\n" when separator is null, and
				// nothing goes before the first. Two rows A and B with a null separator give
				// "A\nB".
				status.append(status.length() == 0 ? "" : separator == null ? "\n" : separator).append(message);
			}
			// The run's STATUS_MESSAGE is used only when it has no status rows at all.
			if (status.length() == 0) {
				Object message = value("ADSMAutoRequests", "AUTO_RAISED_ID", autoRaisedId, "STATUS_MESSAGE");
				status.append(message == null ? "" : rb.getString(String.valueOf(message)));
			}
		} catch (Exception e) {
			// If a read fails, the text built so far is returned, possibly empty.
			LOGGER.log(Level.SEVERE, "The status of run " + autoRaisedId + " could not be read", e);
		}
		return status.toString();
	}

	/** The resource key of an automation error code (AutomationConstants). */
	static String errorKey(Integer errorCode) {
		// A null code is treated as DEFULAT_ERROR_MESSAGE. Any code without its own case goes to
		// the default key below.
		int code = errorCode == null ? AutomationConstants.DEFULAT_ERROR_MESSAGE : errorCode.intValue();
		switch (code) {
		case AutomationConstants.CUSTOM_REPORT_NOT_AUTHORIZED:
			return "admp.automation.error.custom_report_not_authorized";
		case AutomationConstants.AUTO_POLICY_NOT_AUTHORIZED:
			return "admp.automation.error.policy_not_authorized";
		case AutomationConstants.INVALID_OU_CONFIG:
			return "admp.automation.error.invalid_ou_configuration";
		case AutomationConstants.CSV_ERROR_OCCURRED:
			return "admp.automation.error.csv_error";
		case AutomationConstants.DUPLICATE_HEADERS:
			return "admp.automation.error.duplicate_csv_headers";
		case AutomationConstants.PROCESSED_OBJECTS_EXCLUDED:
			return "admp.automation.error.processed_objects_excluded";
		default:
			return "admp.workflow.robo_requester.history.empty_result_request_not_created";
		}
	}

	/** The domain of the request that a task of a request monitor belongs to; withM365 gives the automation's M365 account when it has one. */
	public static String getDomainNameForReqMonitorTaskId(Long reqMonitorTaskId, boolean withM365) {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMReqMonitorTask"));
			query.addJoin(new Join("ADSMReqMonitorTask", "ADSMReqMonitorTaskSet", new String[] { "REQ_MONITOR_TASKSET_ID" }, new String[] { "REQ_MONITOR_TASKSET_ID" }, 2));
			query.addJoin(new Join("ADSMReqMonitorTaskSet", "ADSMRequestsToReqMonitorMap", new String[] { "REQ_MONITOR_ID" }, new String[] { "REQ_MONITOR_ID" }, 2));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.setCriteria(new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			// No matching task, or a task with no linked request, gives null.
			if (dataObject.isEmpty()) {
				return null;
			}
			Long requestId = (Long) dataObject.getFirstValue("ADSMRequestsToReqMonitorMap", "REQUEST_ID");
			// With withM365, the raising automation's M365_ACCOUNT_NAME is returned in place of
			// the domain when it is non-empty. In every other case, including a request no
			// automation raised, getDomainNameForRequestId decides.
			if (withM365) {
				Long automationId = getAutomationIdForRequest(requestId);
				Object account = automationId == null ? null : value("ADSMAutomation", "AUTOMATION_ID", automationId, "M365_ACCOUNT_NAME");
				if (account != null && !String.valueOf(account).isEmpty()) {
					return String.valueOf(account);
				}
			}
			return getDomainNameForRequestId(requestId);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The domain of task " + reqMonitorTaskId + " could not be read", e);
			return null;
		}
	}

	public static String getDomainNameForReqMonitorTaskId(Long reqMonitorTaskId) {
		return getDomainNameForReqMonitorTaskId(reqMonitorTaskId, false);
	}

	/** The domain of the automation run (or of the certification campaign) that raised the request. */
	public static String getDomainNameForRequestId(Long requestId) {
		Object autoRaisedId = value("AutoRaisedToRequestMap", "REQUEST_ID", requestId, "AUTO_RAISED_ID");
		// A request that no automation run raised is looked up as a certification campaign
		// request: request to campaign, then the campaign's DOMAIN_NAME. Null at either step gives
		// null.
		if (autoRaisedId == null) {
			Object campaignId = value("ADSMACCRequestHistory", "REQUEST_ID", requestId, "CAMPAIGN_ID");
			return campaignId == null ? null : (String) value("ADSMACCDetails", "CAMPAIGN_ID", campaignId, "DOMAIN_NAME");
		}
		return autoRaisedId == null ? null : (String) value("ADSMAutoRequests", "AUTO_RAISED_ID", autoRaisedId, "DOMAIN_NAME");
	}

	/** Requests (ADSMRequestsToReqMonitorMap) with their task sets, tasks and task inputs, chosen by criteria on ADSMReqMonitorTaskSet. */
	public static DataObject getWFRequestDO(Criteria criteria) throws Exception {
		// Starts from the task sets so the caller's criteria are applied to ADSMReqMonitorTaskSet
		// columns. The one DataObject carries each request's task sets, tasks, inputs and multiple
		// inputs.
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMReqMonitorTaskSet"));
		query.addJoin(new Join("ADSMReqMonitorTaskSet", "ADSMRequestsToReqMonitorMap", new String[] { "REQ_MONITOR_ID" }, new String[] { "REQ_MONITOR_ID" }, 2));
		query.addJoin(new Join("ADSMReqMonitorTaskSet", "ADSMReqMonitorTask", new String[] { "REQ_MONITOR_TASKSET_ID" }, new String[] { "REQ_MONITOR_TASKSET_ID" }, 1));
		query.addJoin(new Join("ADSMReqMonitorTask", "ReqMonitorTaskInputDetails", new String[] { "REQ_MONITOR_TASK_ID" }, new String[] { "REQ_MONITOR_TASK_ID" }, 1));
		query.addJoin(new Join("ReqMonitorTaskInputDetails", "ReqMonitorTaskMultiInput", new String[] { "TASK_SINGLE_INPUT_ID" }, new String[] { "TASK_SINGLE_INPUT_ID" }, 1));
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.setCriteria(criteria);
		return CommonUtil.getPersistence().get(query);
	}

	/** The task set of a workflow request that the schedule runs. */
	public static DataObject getTimeBasedTaskSetDOForCVC(Long scheduleId) throws Exception {
		// Looks up the task sets by their own SCHEDULE_ID and joins in their request map rows.
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMReqMonitorTaskSet"));
		query.addJoin(new Join("ADSMReqMonitorTaskSet", "ADSMRequestsToReqMonitorMap", new String[] { "REQ_MONITOR_ID" }, new String[] { "REQ_MONITOR_ID" }, 2));
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.setCriteria(new Criteria(Column.getColumn("ADSMReqMonitorTaskSet", "SCHEDULE_ID"), scheduleId, 0));
		return CommonUtil.getPersistence().get(query);
	}

	/** The tasks (ADSMReqMonitorTask) of the task set (or task) whose column has the id, for their execution to update. */
	public static DataObject getUpdateDOForTaskDetails(Long id, String column) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMReqMonitorTaskSet"));
		query.addJoin(new Join("ADSMReqMonitorTaskSet", "ADSMReqMonitorTask", new String[] { "REQ_MONITOR_TASKSET_ID" }, new String[] { "REQ_MONITOR_TASKSET_ID" }, 1));
		query.addSelectColumn(Column.getColumn(null, "*"));
		// Only the column name REQ_MONITOR_TASK_ID filters on the task table. Any other name, such
		// as REQ_MONITOR_ID or SCHEDULE_ID, is looked up on ADSMReqMonitorTaskSet.
		String table = "REQ_MONITOR_TASK_ID".equals(column) ? "ADSMReqMonitorTask" : "ADSMReqMonitorTaskSet";
		query.setCriteria(new Criteria(Column.getColumn(table, column), id, 0));
		return CommonUtil.getPersistence().get(query);
	}

	/** The objects (ReqMonitorTaskResultDetails) each of the tasks acted on. */
	public static DataObject getReqMonitorTaskIdVsGuidListDO(ArrayList<Long> reqMonitorTaskIds) throws Exception {
		// Reads the result rows of all the listed tasks in one query. Callers group them by
		// REQ_MONITOR_TASK_ID.
		return CommonUtil.getPersistence().get("ReqMonitorTaskResultDetails",
				new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "REQ_MONITOR_TASK_ID"), reqMonitorTaskIds.toArray(new Long[0]), 8));
	}

	/** Whether the report filters of automations offer the advanced criteria (setting AUTOMATION_ADVANCED_CRITERIA). */
	public static Boolean getAutomationAdvancedCriteriaFlag() {
		try {
			// Boolean.valueOf gives true only for "true" in any letter case, so an unset or other
			// value gives false.
			return Boolean.valueOf(ADSMPersUtil.getSyMParameter("AUTOMATION_ADVANCED_CRITERIA"));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The advanced criteria setting could not be read", e);
			return Boolean.FALSE;
		}
	}

	/** The input component of a filter field (componentId, fieldValues, domain-specific provider) with its values. */
	public static IComponent getComponentObject(JSONObject field, String domainName, Long loginId, AdventNetResourceBundle rb) {
		try {
			JSONObject componentDetails = AdmpTask.getComponentDetails(field.getLong("componentId"));
			// The component class is named by DATA_PROVIDER_CLASS in the component's details and
			// is built through its no-argument constructor.
			IComponent component = (IComponent) Class.forName(componentDetails.getString("DATA_PROVIDER_CLASS")).getDeclaredConstructor().newInstance();
			// The domain-specific provider runs only when the flag is set and a class name is
			// given. It receives the component, its id, the domain, the bundle and the technician.
			if (field.optBoolean("isDomainSpecificField") && !field.optString("domainSpecificDataProviderClassName").isEmpty()) {
				IDataProvider provider = (IDataProvider) Class.forName(field.getString("domainSpecificDataProviderClassName")).getDeclaredConstructor().newInstance();
				provider.setDefaultValue(new Hashtable(), component, field.getInt("componentId"), domainName, rb, loginId);
			}
			JSONArray values = field.optJSONArray("fieldValues");
			// Only the first fieldValues entry initialises the component; no later entry is read
			// here.
			if (values != null && values.length() > 0) {
				component.init(values.getJSONObject(0));
			}
			return component;
		} catch (Exception e) {
			// Any failure, from reflection or from a missing JSON key, is rethrown unchecked with
			// the field in the message.
			throw new IllegalArgumentException("The component of the field could not be made: " + field, e);
		}
	}

	/** Deletes the runs of automations older than the history retention (module AUTOMATION), with their outcome rows. */
	public static void cleanUpAutomationHistory() {
		try {
			Long before = HistoryRetentionUtil.getRetentionTimestamp("AUTOMATION");
			// With no retention timestamp, no history is deleted.
			if (before == null) {
				return;
			}
			// The run rows are picked by START_TIME against the retention timestamp. The same
			// criterion deletes them below.
			Criteria old = new Criteria(Column.getColumn("ADSMAutoRequests", "START_TIME"), before, 7);
			DataObject runs = CommonUtil.getPersistence().get("ADSMAutoRequests", old);
			ArrayList<Long> runIds = new ArrayList<Long>();
			Iterator rows = runs.getRows("ADSMAutoRequests");
			while (rows.hasNext()) {
				runIds.add((Long) ((Row) rows.next()).get("AUTO_RAISED_ID"));
			}
			if (runIds.isEmpty()) {
				return;
			}
			// The status rows of the selected runs are deleted first, by run id, and the runs
			// themselves after. The ids had to be read beforehand because the status rows carry
			// only AUTO_RAISED_ID.
			DataAccess.delete(new Criteria(Column.getColumn("ADSMAutoRequestStatus", "AUTO_RAISED_ID"), runIds.toArray(new Long[0]), 8));
			DataAccess.delete(old);
			LOGGER.log(Level.INFO, "Automation history cleaned: {0} runs", runIds.size());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The automation history could not be cleaned", e);
		}
	}

	/** Drops the tables of external data source previews that are more than a day old. */
	public static void cleanUpPreviewHCMTables() {
		// The cut-off is now minus one day. For example, at 172,800,000 it is 86,400,000.
		long before = System.currentTimeMillis() - DAY_MILLIS;
		ArrayList<String> stale = new ArrayList<String>();
		try (Connection con = RelationalAPI.getInstance().getConnection();
				ResultSet tables = con.getMetaData().getTables(null, null, PREVIEW_HCM_TABLE_PREFIX + "%", new String[] { "TABLE" })) {
			while (tables.next()) {
				String name = tables.getString("TABLE_NAME");
				// The part after the prefix is read as a creation time in milliseconds. With a
				// cut-off of 86,400,000, admphcmpreview_1000 is dropped, while names with any
				// non-digit suffix are kept.
				String created = name.substring(PREVIEW_HCM_TABLE_PREFIX.length());
				// A digit string too long for a long throws here and ends the listing at the
				// catch. Tables collected before it are still dropped below.
				if (created.matches("\\d+") && Long.parseLong(created) < before) {
					stale.add(name);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The preview tables could not be listed", e);
		}
		// The drops run after the connection and result set are closed. Each drop is caught on its
		// own, so one failure does not stop the rest.
		for (String table : stale) {
			try {
				DataAccess.dropTable(table);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "The preview table " + table + " could not be dropped", e);
			}
		}
	}
}
