/*
 * Runs as a scheduled task-engine job that executes a time-based workflow task set found by its
 * schedule. It finds the task-set row through AutomationUtil.getTimeBasedTaskSetDOForCVC, then
 * looks up the request mapped to that task set. When automatic execution is on and the product is
 * not in demo mode, it runs the set under the admin login. The returned status is stored as the
 * audit message. No notification macro is registered and no auto-request entry is updated, and
 * exceptions are logged and swallowed.
 */
package com.adventnet.sym.adsm.common.server.wengine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFViewRequest;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TimeBasedExecutionTask implements Task{
	protected static Logger workflowLogger = Logger.getLogger("WFLogger");
	public void executeTask(TaskContext taskContext) throws TaskExecutionException
	{
		// This log line and the next use the same shared "WFLogger" as TimeBasedAutomationTask.
		workflowLogger.log(Level.INFO,"It scheduled and Run ScheduleId "+taskContext.getScheduleID()+"TaskId "+taskContext.getTaskID());
		Row auditRow = taskContext.getAuditRow();
		String auditId = auditRow.get("AUDIT_ID") == null ? "Empty" : auditRow.get("AUDIT_ID").toString();
		workflowLogger.log(Level.INFO,"Execution Starts for Policy's Time based task - ScheduleId : "+taskContext.getScheduleID()+",Task ID : "+taskContext.getTaskID()+", TaskInstanceID : "+taskContext.getID()+", and Audit ID : "+auditId);
		
		Long scheduleId = taskContext.getScheduleID();
		
		Boolean isDemo = CommonUtil.isDemo();
		String statusMessage = "";
		Long autoMonitorTaskSetId = null;
		Long reqMonitorId = null;
		try
		{
			DataObject timeBasedTaskDO = AutomationUtil.getTimeBasedTaskSetDOForCVC(scheduleId);
			// Stays true when no row matches the schedule, so the branch below then depends only
			// on demo mode.
			boolean isAutoExecuation = true;
			if(!timeBasedTaskDO.isEmpty())
			{
				Row reqMonitorTaskSetRow = timeBasedTaskDO.getRow("ADSMReqMonitorTaskSet");
				isAutoExecuation = (Boolean)reqMonitorTaskSetRow.get("AUTOMATIC_EXECUTION_ENABLED");
				autoMonitorTaskSetId = (Long)reqMonitorTaskSetRow.get("REQ_MONITOR_TASKSET_ID");
				reqMonitorId = (Long)reqMonitorTaskSetRow.get("REQ_MONITOR_ID");
			}
			// The request is matched by task-set ID, and the REQUEST_ID is read from the
			// ADSMRequestsToReqMonitorMap row of the result.
			Criteria c = new Criteria(Column.getColumn("ADSMReqMonitorTaskSet", "REQ_MONITOR_TASKSET_ID"), autoMonitorTaskSetId,0);
			DataObject autoReqDetailsDO = AutomationUtil.getWFRequestDO(c);
			Long requestId = null;
			// Always runs as the admin login, which also selects the resource bundle, rather than
			// as a creator.
			Long loginId = CommonUtil.ADMIN_LOGIN_ID;
			if(!autoReqDetailsDO.isEmpty())
			{
				Row row = autoReqDetailsDO.getRow("ADSMRequestsToReqMonitorMap");
				requestId = (Long)row.get("REQUEST_ID");
			}
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
			// requestId stays null when no mapped request row was returned.
			WFViewRequest wfViewRequest = new WFViewRequest(requestId,reqMonitorId,rb);
			if(isAutoExecuation && !isDemo)
			{
				workflowLogger.log(Level.INFO,"Going to execute the time based task details ::  For the requestId "+requestId+" LoginId "+loginId);
				DataObject updateTaskDetailsDO = AutomationUtil.getUpdateDOForTaskDetails(autoMonitorTaskSetId,"REQ_MONITOR_TASKSET_ID");
				// The returned status is kept for the audit message set below.
				statusMessage = wfViewRequest.executeWFTaskSet(loginId,autoMonitorTaskSetId,updateTaskDetailsDO,rb,Boolean.TRUE);
			}
			else 
			{
				workflowLogger.log(Level.INFO,"Need to raise the request and send the notify mail. Product Mode "+isDemo);
			}
			// When execution was skipped, the audit message is "".
			taskContext.setAuditStatusMessage(statusMessage);
		}
		catch(Exception ex)
		{
			// On failure the audit message is never set and the task returns normally.
			workflowLogger.log(Level.INFO,"Exception occurred while executing time based scheduled task");
			ex.printStackTrace();
		}	
	}
	/**
	 * Does nothing, so a running execution is not interrupted.
	 */
	public void stopTask() throws TaskExecutionException
	{
		
	}
}
