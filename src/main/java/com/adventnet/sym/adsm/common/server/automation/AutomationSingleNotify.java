package com.adventnet.sym.adsm.common.server.automation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The single notification of an automation (ADSMAutomation.IS_SINGLE_NOTIFY): instead of a mail per
 * run, each run leaves an entry (ADSMAutomationSingleNotify) with its outcome and the time its
 * tasks ran, and the entries are sent together.
 */
public class AutomationSingleNotify {

	private static final Logger LOGGER = Logger.getLogger("WFLogger");
	private static final String TABLE = "ADSMAutomationSingleNotify";

	public static boolean isAutomationWithSingleNotify(Long automationId) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMAutomation", new Criteria(Column.getColumn("ADSMAutomation", "AUTOMATION_ID"), automationId, 0));
			return !dataObject.isEmpty() && Boolean.TRUE.equals(dataObject.getFirstValue("ADSMAutomation", "IS_SINGLE_NOTIFY"));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The notification of automation " + automationId + " could not be read", e);
			return false;
		}
	}

	private static void addEntry(Long automationId, Long autoRaisedId, Long requestId, boolean isSuccess, String actionTitle, Long requestAction) {
		try {
			Row row = new Row(TABLE);
			row.set("AUTOMATION_ID", automationId);
			row.set("AUTO_RAISED_ID", autoRaisedId);
			row.set("REQUEST_ID", requestId);
			row.set("IS_SUCCESS", Boolean.valueOf(isSuccess));
			row.set("ACTION_TITLE", actionTitle);
			row.set("REQUEST_ACTION", requestAction);
			row.set("CREATION_TIME", Long.valueOf(System.currentTimeMillis()));
			row.set("IS_NOTIFIED", Boolean.FALSE);
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			dataObject.addRow(row);
			CommonUtil.getPersistence().add(dataObject);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The notification entry of automation " + automationId + " could not be written", e);
		}
	}

	/** A run that raised the request; its automation is the one that raised it. */
	public static void addSingleNotifyEntryForSuccessAutomation(Long requestId, String actionTitle) {
		addEntry(AutomationUtil.getAutomationIdForRequest(requestId), null, requestId, true, actionTitle, null);
	}

	/** A run of a policy automation that raised no request. */
	public static void addSingleNotifyEntryForFailedAutomation(Long automationId, String actionTitle, Long autoRaisedId) {
		addEntry(automationId, autoRaisedId, null, false, actionTitle, null);
	}

	/** A run of an automation of one action that raised no request. */
	public static void addSingleNotifyEntryForFailedAutomationNonPolicy(String actionTitle, Long autoRaisedId, Long requestAction) {
		addEntry(AutomationUtil.getAutomationIdFromRaisedId(autoRaisedId), autoRaisedId, null, false, actionTitle, requestAction);
	}

	/** Records when the tasks of a request ran, on the entry of its request. */
	public static void updateExecutionTime(Long reqMonitorTaskId, Long executionTime) {
		try {
			DataObject task = AutomationUtil.getUpdateDOForTaskDetails(reqMonitorTaskId, "REQ_MONITOR_TASK_ID");
			if (task.isEmpty() || !task.containsTable("ADSMReqMonitorTaskSet")) {
				return;
			}
			Object reqMonitorId = task.getFirstValue("ADSMReqMonitorTaskSet", "REQ_MONITOR_ID");
			DataObject request = CommonUtil.getPersistence().get("ADSMRequestsToReqMonitorMap", new Criteria(Column.getColumn("ADSMRequestsToReqMonitorMap", "REQ_MONITOR_ID"), reqMonitorId, 0));
			if (request.isEmpty()) {
				return;
			}
			DataObject entries = CommonUtil.getPersistence().get(TABLE, new Criteria(Column.getColumn(TABLE, "REQUEST_ID"), request.getFirstValue("ADSMRequestsToReqMonitorMap", "REQUEST_ID"), 0));
			if (!entries.isEmpty()) {
				Row entry = entries.getFirstRow(TABLE);
				entry.set("EXECUTION_TIME", executionTime);
				entries.updateRow(entry);
				CommonUtil.getPersistence().update(entries);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The execution time of task " + reqMonitorTaskId + " could not be recorded", e);
		}
	}

	/** The notification entries of a request, for the macros of its mail. */
	public static DataObject getDataObjectForMacro(Long requestId) {
		try {
			return CommonUtil.getPersistence().get(TABLE, new Criteria(Column.getColumn(TABLE, "REQUEST_ID"), requestId, 0));
		} catch (Exception e) {
			throw new IllegalStateException("The notification entries of request " + requestId + " could not be read", e);
		}
	}
}
