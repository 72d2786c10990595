/*
 * Runs as a scheduled task-engine job for time-based automation. It reads the task-set row for the
 * schedule, joined to its auto-raised mapping, then loads that auto-raised request's details. Only
 * when automatic execution is on, the product is not in demo mode and an automation row was found
 * does it register a notification macro under the request ID and run the workflow task set. After
 * that, a pending-execution check decides whether the auto-request entries are updated with the
 * status. The status is also stored as the audit message. Any exception is logged and swallowed,
 * so the task engine never receives an exception from here.
 */
package com.adventnet.sym.adsm.common.server.wengine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationMacro;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.automation.AutomationNotificationMacro;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.RequestExecutionFlow;
import com.adventnet.sym.adsm.common.server.workflow.WFViewRequest;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TimeBasedAutomationTask implements Task{
	/**
	 * Logger.getLogger returns the same named instance, so this class and TimeBasedExecutionTask
	 * write to one "WFLogger".
	 */
	protected static Logger workflowLogger = Logger.getLogger("WFLogger");
	public void executeTask(TaskContext taskContext) throws TaskExecutionException
	{
		workflowLogger.log(Level.INFO,"It scheduled and Run ScheduleId "+taskContext.getScheduleID()+"TaskId "+taskContext.getTaskID());
		Row auditRow = taskContext.getAuditRow();
		// The audit ID falls back to "Empty" so the start log line always shows a value.
		String auditId = auditRow.get("AUDIT_ID") == null ? "Empty" : auditRow.get("AUDIT_ID").toString();
		workflowLogger.log(Level.INFO,"Execution Starts for Policy's Time based task - ScheduleId : "+taskContext.getScheduleID()+",Task ID : "+taskContext.getTaskID()+", TaskInstanceID : "+taskContext.getID()+", and Audit ID : "+auditId);
		
		Long scheduleId = taskContext.getScheduleID();
		
		Boolean isDemo = CommonUtil.isDemo();
		AdventNetResourceBundle rb = null;
		String statusMessage = "";
		Long autoMonitorId = null;
		Long autoRaisedId = null;
		Long autoMonitorTaskSetId = null;
		Long automationId = null;
		String automationName = null;
		// License check is currently always passed
		boolean isLicensed = true;
		if(isLicensed){
		try
		{
			DataObject timeBasedTaskDO = getTimeBasedTaskSetDO(scheduleId);
			// Stays true when no task-set row exists, leaving the automationId check below to
			// decide whether anything runs.
			boolean isAutoExecuation = true;
			if(!timeBasedTaskDO.isEmpty())
			{
			Row reqMonitorTaskSetRow = timeBasedTaskDO.getRow("ADSMReqMonitorTaskSet");
			// These IDs are left null when the schedule matched no row, and the null autoRaisedId
			// is then passed to every lookup and update below.
			autoMonitorId = (Long)reqMonitorTaskSetRow.get("REQ_MONITOR_ID");
			isAutoExecuation = (Boolean)reqMonitorTaskSetRow.get("AUTOMATIC_EXECUTION_ENABLED");
			autoMonitorTaskSetId = (Long)reqMonitorTaskSetRow.get("REQ_MONITOR_TASKSET_ID");
			 
			Row autoRaisedIDMapRow = timeBasedTaskDO.getRow("AutoRaisedToReqMonitorMap");
			autoRaisedId = (Long)autoRaisedIDMapRow.get("AUTO_RAISED_ID");
			}
			DataObject autoReqDetailsDO = AutomationUtil.getAutoReqDetailsDO(autoRaisedId);
			Long requestId = null;
			Long loginId = null;
			if(!autoReqDetailsDO.isEmpty())
			{
				Row row = autoReqDetailsDO.getRow("AutoRaisedToRequestMap");
				requestId = (Long)row.get("REQUEST_ID");
				
				Row row1 = autoReqDetailsDO.getRow("ADSMAutomation");
				// The creator's login picks the resource bundle and is the login the task set runs
				// under.
				loginId = (Long)row1.get("CREATED_BY");
				automationId = (Long)row1.get("AUTOMATION_ID");
				automationName = (String)row1.get("AUTOMATION_NAME");

			}
			// loginId is null here when no automation row was found.
			rb = ResourceBundleMgr.getInstance().getBundle(loginId);
			WFViewRequest wfViewRequest = new WFViewRequest(requestId,autoMonitorId,rb);
			// Example: an automation is found but isDemo is true, so only the log line runs and
			// statusMessage stays "".
			if(isAutoExecuation && !isDemo && automationId != null)
			{
				//register the notification macro for this request before executing the task set
				workflowLogger.log(Level.INFO,"Going to execute the time based task details ::  For the requestId "+requestId+" LoginId "+loginId);
				NotificationMacro notificationMacro = new AutomationNotificationMacro();
				Hashtable ids = new Hashtable();
				ids.put("automationId", automationId);
				ids.put("autoRaisedId", autoRaisedId);
				ids.put("requestId", requestId);
				// The macro receives the success text under the "errorMessage" key as its initial
				// message.
				ids.put("errorMessage", rb.getString("admp.automation.notification.success_message"));
				notificationMacro.init(ids);
				
				// The macro is put into a shared static map keyed by requestId before the task set
				// runs.
				NotificationTemplateHandler.macroMap.put(requestId, notificationMacro);
				// The update DataObject is built for this task-set ID and handed to
				// executeWFTaskSet along with it.
				DataObject updateTaskDetailsDO = AutomationUtil.getUpdateDOForTaskDetails(autoMonitorTaskSetId,"REQ_MONITOR_TASKSET_ID");
				// The returned string becomes both the auto-request status and the audit message.
				statusMessage = wfViewRequest.executeWFTaskSet(loginId,autoMonitorTaskSetId,updateTaskDetailsDO,rb,Boolean.TRUE);
			}
			else
			{
				workflowLogger.log(Level.INFO,"Need to raise the request and send the notify mail. Product Mode "+isDemo);
			}
			//Update Request table alone
			boolean bool = RequestExecutionFlow.isPendingExecutionTaskAvailable(autoRaisedId);
			// The auto-request entries are updated only when this check returns true, which the
			// log text treats as every time-based set being done.
			if(bool)
			{
				workflowLogger.log(Level.INFO,"All the time based task are executed.. So update Autorequest table");
				AutomationUtil.updateAutoRequestEntries(autoRaisedId, statusMessage);
			}
			else
			{
				workflowLogger.log(Level.INFO,"Some time based taskset are pending");
			}
			// Also runs when execution was skipped, in which case the audit message is "".
			taskContext.setAuditStatusMessage(statusMessage);
			}
			catch(Exception ex)
			{
				// On failure the audit message is never set and the task still returns normally.
				workflowLogger.log(Level.INFO,"Exception occurred while executing time based scheduled task");
				ex.printStackTrace();
			}
			}
			else{
				workflowLogger.log(Level.INFO,"Scheduled Automation Time based task cant able to executed as license restriction");
			}
	}
	
	/**
	 * Selects all columns from ADSMReqMonitorTaskSet joined to AutoRaisedToReqMonitorMap on
	 * REQ_MONITOR_ID, filtered by SCHEDULE_ID. Returns null if the query throws.
	 */
	private DataObject getTimeBasedTaskSetDO(Long scheduleId){
		DataObject dObj = null;
		try{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSMReqMonitorTaskSet"));
			selectQuery.addJoin(new Join("ADSMReqMonitorTaskSet","AutoRaisedToReqMonitorMap",new String[]{"REQ_MONITOR_ID"},new String[]{"REQ_MONITOR_ID"},2));
			Criteria scheduleCriteria = new Criteria(Column.getColumn("ADSMReqMonitorTaskSet", "SCHEDULE_ID"), scheduleId, 0);
			selectQuery.setCriteria(scheduleCriteria);
			selectQuery.addSelectColumn(Column.getColumn(null,"*"));
			dObj = CommonUtil.getPersistence().get(selectQuery);
			
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
	return dObj;
	
	}
	
	/**
	 * Does nothing, so a run already in progress is not interrupted.
	 */
	public void stopTask() throws TaskExecutionException
	{
		
		}
}
