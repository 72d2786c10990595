/*
 * Schedules the reversal of a temporary user enable. It reads a duration and its type from the
 * action's JSON value and loads the workflow request by requestId. For the revert-duration action
 * with a duration other than "0", it builds a new task set with a time-based schedule. Each task
 * of the original request becomes a disableUsers task carrying the same object GUIDs, and the new
 * rows are saved in one add.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.taskengine.util.CalendarRowConfig;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONObject;

public class RevertEnableUsers extends AdditionalExecutionActions{
	
	/**
	 * Both stay empty when the JSON lacks them. An empty duration is not "0", so a schedule is
	 * still attempted and the parse fails, which executeAction catches and prints.
	 */
	String duration = "";
	String durationType = "";
	@Override
	public void executeAction() {
		try{
			JSONObject json = new JSONObject(this.value);
			if(json.has("duration")){
				this.duration = json.getString("duration");
			}
			if(json.has("durationType")){
				this.durationType = json.getString("durationType");
			}
			
			Criteria crit = new Criteria(Column.getColumn("ADSMRequestsToReqMonitorMap", "REQUEST_ID"), this.requestId, 0);
			DataObject dObj = AutomationUtil.getWFRequestDO(crit);
			if(dObj != null){
				executeActionForRequest(dObj);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void executeActionForRequest(DataObject dObj) throws Exception{
		
		if(this.actionId.equals(AdditionalExecutionActions.REVERT_ENABLE_USER_DURATION) && !this.duration.equals("0")){
			createRevertSchedule(dObj);
		}
		
	}

	private void createRevertSchedule(DataObject requestDO) throws Exception{
		DataObject dObj = CommonUtil.getPersistence().constructDataObject();
		// Takes the request monitor id from the first task set of the loaded request, so the new
		// task set belongs to that same request monitor.
		Long req_mon_id = (Long) requestDO.getFirstValue("ADSMReqMonitorTaskSet", "REQ_MONITOR_ID");
		Row taskSetRow = new Row("ADSMReqMonitorTaskSet");
		taskSetRow.set("REQ_MONITOR_ID", req_mon_id);
		taskSetRow.set("SCHEDULE_ID",0L);
		taskSetRow.set("IS_EXECUTED",true);
		taskSetRow.set("AUTOMATIC_EXECUTION_ENABLED",true);
		taskSetRow.set("EXECUTION_STATUS",WorkFlowUtil.TASKSET_SCHEDULER_STARTED);
		dObj.addRow(taskSetRow);
		// Filling generated values here makes REQ_MONITOR_TASKSET_ID readable before anything is
		// stored. The schedule name and the task rows need that id.
		DataAccess.fillGeneratedValues(dObj);
		
		Long taskSetId = (Long)taskSetRow.get("REQ_MONITOR_TASKSET_ID");
		
		
		// For example, task set 45 created at millisecond 1000 gives "Automaton_451000".
		String scheduleName = "Automaton_"+taskSetId+""+System.currentTimeMillis();
		
		/********************** Calendar Row ********************************/
		CalendarRowConfig calConfig = new CalendarRowConfig();
		calConfig.setScheduleType("None");
		Calendar calendar = Calendar.getInstance();
		// "date" treats the duration as an absolute yyyy/MM/dd HH:mm:ss time. Otherwise it is an
		// integer offset from now, so "hours" with "3" runs three hours from now. An unrecognised
		// type adds nothing, and the schedule time is now.
		if(this.durationType.equalsIgnoreCase("date")){
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");  
			Date date = formatter.parse(this.duration);
			long millis = date.getTime();
			calendar.setTimeInMillis(millis);
		}else{
			Integer durValue = Integer.parseInt(this.duration);
			calendar.setTimeInMillis(System.currentTimeMillis());
			if(this.durationType.equalsIgnoreCase("minutes")){
				calendar.add(Calendar.MINUTE, durValue);
			}else if(this.durationType.equalsIgnoreCase("hours")){
				calendar.add(Calendar.HOUR, durValue);
			}else if(this.durationType.equalsIgnoreCase("days") || this.durationType.equalsIgnoreCase("ndays")){
				calendar.add(Calendar.DATE, durValue);
			}
		}
		calConfig.setExecutionTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
		// Calendar months are zero-based and are passed on unchanged.
		calConfig.setStartDate(calendar.get(Calendar.DATE), calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));
		Row calendarRow = calConfig.toCalendarRow();

		/********************** Calendar Row Complete ********************************/
		
		Long scheduleId =	fillTimeBasedSchedule(dObj, scheduleName, calendarRow);
		
		taskSetRow.set("SCHEDULE_ID",scheduleId);
		
		
		CalendarRowConfig.Date1 date = new CalendarRowConfig.Date1(calendar.get(Calendar.DATE),calendar.get(Calendar.MONTH),
				calendar.get(Calendar.YEAR));
		CalendarRowConfig.Time1 time = new CalendarRowConfig.Time1(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
		// The summary text records the computed run date and time.
		Row schedRow = new Row("ADSMTimeBasedAutomation");
		schedRow.set("SCHEDULE_ID",scheduleId);
		schedRow.set("CREATION_TIME",System.currentTimeMillis());
		schedRow.set("TIME_SUMMARY", date.toString()+" "+time.toString());
		dObj.addRow(schedRow);
		
		
		// Request action 1 is used for every new task, whatever the original task's own action
		// was.
		Iterator itr = requestDO.getRows("ADSMReqMonitorTask");
		
		// schedule a disable task for the objects each original task acted on
		while(itr.hasNext()){
			
			Row actionRow = (Row) itr.next();
			String actionName = "disableUsers";
			Long requestAction = 1L;
			
			Row taskRow = new Row("ADSMReqMonitorTask");
			taskRow.set("REQ_MONITOR_TASKSET_ID", taskSetRow.get("REQ_MONITOR_TASKSET_ID"));
			taskRow.set("REQUEST_ACTION",requestAction);
			taskRow.set("CREATION_TIME",System.currentTimeMillis());
			dObj.addRow(taskRow);
			
			Criteria crit1 = new Criteria(Column.getColumn("ReqMonitorTaskResultDetails","REQ_MONITOR_TASK_ID"), actionRow.get("REQ_MONITOR_TASK_ID"),0);
			// The GUIDs are read with one query per original task and copied as result rows of the
			// new task.
			DataObject guids = CommonUtil.getPersistence().get("ReqMonitorTaskResultDetails", crit1);
			
			Iterator itr1 = guids.getRows("ReqMonitorTaskResultDetails");
			while(itr1.hasNext()){
				Row row = (Row) itr1.next();
				String guid = row.get("OBJECT_GUID").toString();
				
				Row guidRow = new Row("ReqMonitorTaskResultDetails");
				guidRow.set("REQ_MONITOR_TASK_ID", taskRow.get("REQ_MONITOR_TASK_ID"));
				guidRow.set("OBJECT_GUID", guid);
				dObj.addRow(guidRow);
				
			}
			
			// Each new task gets one multi-value input named disableUsers.
			Row inputRow = new Row("ReqMonitorTaskInputDetails");
			inputRow.set("VARIABLE_NAME", actionName);
			inputRow.set("IS_MULTIPLE_VALUE",true);
			inputRow.set("REQ_MONITOR_TASK_ID",taskRow.get("REQ_MONITOR_TASK_ID"));
			dObj.addRow(inputRow);
			
		}
		// Nothing is stored until this add, which writes the task set, schedule summary, tasks,
		// GUID rows and inputs together.
		CommonUtil.getPersistence().add(dObj);
		
	}
}
