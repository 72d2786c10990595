/*
 * Holds one ordered group of automation tasks with its scheduling data, and moves that data
 * between JSON, database rows and scheduler records. A set is filled either from JSON through a
 * constructor or from an ADSMTaskSet row plus its ADSMTaskSetDetails rows through initForTimeBased
 * or initForInstant. It writes itself back through addAdmpTaskSetRow or serializeToJsonObject.
 * When a request runs, one of the two history methods adds an ADSMReqMonitorTaskSet row and then
 * asks each AdmpTask to add its own rows under the generated id. For delayed sets, timeSummary is
 * parsed into timeType and timeValue, which calculateScheduleTime turns into an offset; the
 * resulting Calendar is kept in curTaskCalendar and can be chained into the next set.
 */
package com.adventnet.sym.adsm.common.server.automation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.server.workflow.ScheduledRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.taskengine.util.CalendarRowConfig;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdmpTaskSet {
	
	
	Long taskSetId = null;

	/**
	 * Defaults to true when a set is built with the no-argument constructor; it is copied into
	 * AUTOMATIC_EXECUTION_ENABLED of the task set row and of each history row.
	 */
	private Boolean isAutomaticExecutionEnabled = true;

    public Boolean getIsAutomaticExecutionEnabled() {
        return isAutomaticExecutionEnabled;
    }

    public Long getTaskSetId() {
        return taskSetId;
    }

    public ArrayList getTaskIds() {
        return taskIds;
    }

	String taskSetName="";
	
	/**
	 * A value of 1 makes the time-based history row carry the request's scheduler id as
	 * REGENERATE_REPORT_SCHEDULE_ID; any other value stores -1.
	 */
	Integer regenerateReport = 0;
	Integer priority = 1;
	/**
	 * "0" marks a set with no delay, which toString(AdventNetResourceBundle) prints as plain task
	 * names; otherwise it holds a JSON object whose key becomes timeType and whose value becomes
	 * timeValue.
	 */
	String timeSummary = "0";
	/**
	 * These defaults apply whenever no summary has been parsed, so calculateScheduleTime then adds
	 * 30 days to the start time.
	 */
	String timeType = "admp.reports.user_reports.logonhour_report.reportinput.days";
	String timeValue = "30";
	/**
	 * Last result of calculateScheduleTime; when a preTaskCalendar was given, this is that same
	 * object.
	 */
	Calendar curTaskCalendar = null;
	Long loginId = 0L;
	
	public void setLoginId(Long loginId){
		this.loginId = loginId;
	}

    ArrayList<AdmpTask> admpTaskList = new ArrayList<>();
	/**
	 * Distinct task ids, filled only by initAdmpTaskSet; the JSON constructors leave it empty.
	 */
	ArrayList taskIds = new ArrayList();
    /**
     * Generated REQ_MONITOR_TASKSET_ID of the latest history row, set by either history method
     * before the tasks' rows are added.
     */
    private Long reqMonitorTaskSetId = null;
    public ArrayList<AdmpTask> getAdmpTaskList(){
		return admpTaskList;
	}

	/**
	 * The guard tests the summary already held, not the argument, so callers that want parsing
	 * assign the field first and then pass the same string, as initForTimeBased does.
	 */
	public void setTimeSummary(String timeSummary){
		if(!this.timeSummary.equalsIgnoreCase("0")){
			try {
				JSONObject obj = new JSONObject(timeSummary);
				Iterator<String> keys = obj.keys();
				// Only the first key the iterator returns is read; org.json does not fix key
				// order, so a summary with several keys yields an unspecified pair.
				if(keys.hasNext()){
					String key = keys.next();
					timeType = key;
					timeValue = obj.get(key).toString();
				}
			} catch (JSONException e) {
				// On malformed JSON the old timeType and timeValue stay, but the new string is
				// still stored below.
				e.printStackTrace();
			}
		}
		this.timeSummary = timeSummary;
	}
	
	public AdmpTaskSet(){}
	
	public void setTaskSetName(String taskSetName){this.taskSetName = taskSetName;}
	
	/**
	 * Reads required keys with the throwing getters, so a missing taskSetId, taskSetName,
	 * priority, isAutomaticExecutionEnabled or regenerate_report aborts construction; timeType and
	 * timeValue keep their defaults because setTimeSummary is not called.
	 */
	public AdmpTaskSet(JSONObject admpTaskSetJson, Long loginId, AdventNetResourceBundle rb) throws Exception {
		this.loginId = loginId;
		
		taskSetId = admpTaskSetJson.getLong("taskSetId");
		taskSetName = admpTaskSetJson.getString("taskSetName");
		priority = admpTaskSetJson.getInt("priority") ;
		isAutomaticExecutionEnabled = admpTaskSetJson.getBoolean("isAutomaticExecutionEnabled");
		regenerateReport = admpTaskSetJson.getInt("regenerate_report");
		if(admpTaskSetJson.has("timeSummary")){
			timeSummary = admpTaskSetJson.get("timeSummary").toString();
		}
		admpTaskList = new ArrayList<>();
		if(admpTaskSetJson.has("admpTaskArray")){
			JSONArray admpTaskArray = admpTaskSetJson.getJSONArray("admpTaskArray");
			for(int i=0; i<admpTaskArray.length(); i++){
				AdmpTask admpTask = new AdmpTask(admpTaskArray.getJSONObject(i), loginId, rb);
				admpTaskList.add(admpTask);
			}
		}
		
	}
	
	/**
	 * Same keys as above, but a JSONException is only printed, leaving an object filled up to the
	 * failing key and holding defaults for the rest.
	 */
	public AdmpTaskSet(JSONObject admpTaskSetJson){
		
		try {
			
			taskSetId = admpTaskSetJson.getLong("taskSetId");
			taskSetName = admpTaskSetJson.getString("taskSetName");
			priority = admpTaskSetJson.getInt("priority");
			isAutomaticExecutionEnabled = admpTaskSetJson.getBoolean("isAutomaticExecutionEnabled");
			regenerateReport = admpTaskSetJson.getInt("regenerate_report");
			if(admpTaskSetJson.has("timeSummary")){
				timeSummary = admpTaskSetJson.get("timeSummary").toString();
			}
			admpTaskList = new ArrayList<>();
			if(admpTaskSetJson.has("admpTaskArray")){
				JSONArray admpTaskArray = admpTaskSetJson.getJSONArray("admpTaskArray");
				for(int i=0; i<admpTaskArray.length(); i++){
					AdmpTask admpTask = new AdmpTask(admpTaskArray.getJSONObject(i));
					admpTaskList.add(admpTask);
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Unlike the other JSON constructors, it assigns timeSummary and then passes it to
	 * setTimeSummary, so a summary other than "0" is parsed into timeType and timeValue; JSON
	 * errors are printed, not thrown.
	 */
	public AdmpTaskSet(JSONObject admpTaskSetJson, String domainName, AdventNetResourceBundle rb, Long loginId, String m365AccountName){
		
		try {
			
			taskSetId = admpTaskSetJson.getLong("taskSetId");
			taskSetName = admpTaskSetJson.getString("taskSetName");
			priority = admpTaskSetJson.getInt("priority");
			isAutomaticExecutionEnabled = admpTaskSetJson.getBoolean("isAutomaticExecutionEnabled");
			regenerateReport = admpTaskSetJson.getInt("regenerate_report");
			if(admpTaskSetJson.has("timeSummary")){
				timeSummary = admpTaskSetJson.get("timeSummary").toString();
				setTimeSummary(timeSummary);
			}
			admpTaskList = new ArrayList<>();
			if(admpTaskSetJson.has("admpTaskArray")){
				JSONArray admpTaskArray = admpTaskSetJson.getJSONArray("admpTaskArray");
				for(int i=0; i<admpTaskArray.length(); i++){
					AdmpTask admpTask = new AdmpTask(admpTaskArray.getJSONObject(i), domainName, rb, loginId, m365AccountName);
					admpTaskList.add(admpTask);
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true as soon as any task reports a create-user task, and false for an empty list;
	 * the four checks below follow the same pattern for their task kinds.
	 */
	public boolean isCreateUserTaskAvailable(){
		
		boolean isCreateUser = false;
		for(AdmpTask admpTask : admpTaskList){
			isCreateUser = admpTask.isCreateUserTaskAvailable();
			if(isCreateUser){
				break;
			}
		}
		
		return isCreateUser;
	}
	
	public boolean isCreateComputerTaskAvailable(){
		
		boolean isCreateComputer = false;
		for(AdmpTask admpTask : admpTaskList){
			isCreateComputer = admpTask.isCreateComputerTaskAvailable();
			if(isCreateComputer){
				break;
			}
		}
		
		return isCreateComputer;
	}
	
	public boolean isCreateContactTaskAvailable(){
		
		boolean isCreateContact = false;
		for(AdmpTask admpTask : admpTaskList){
			isCreateContact = admpTask.isCreateContactTaskAvailable();
			if(isCreateContact){
				break;
			}
		}
		
		return isCreateContact;
	}
	
	public boolean isCreateGroupTaskAvailable(){
		
		boolean isCreateGroup = false;
		for(AdmpTask admpTask : admpTaskList){
			isCreateGroup = admpTask.isCreateGroupTaskAvailable();
			if(isCreateGroup){
				break;
			}
		}
		
		return isCreateGroup;
	}
	
	public boolean isModifyPhotoTaskAvailable(){
		
		boolean isModifyPhoto = false;
		for(AdmpTask admpTask : admpTaskList){
			isModifyPhoto = admpTask.isModifyPhotoTaskAvailable();
			if(isModifyPhoto){
				break;
			}
		}
		
		return isModifyPhoto;
	}
	
	public void updateTaskInputDetails(JSONObject inputDetails, DataObject dataObject) throws Exception{
		
		for(AdmpTask admpTask : admpTaskList){
			admpTask.updateTaskInputDetails(inputDetails, dataObject);
		}
		
	}

    /**
     * Merges each task's result into one object; when two tasks return the same key, the later
     * task's value wins.
     */
    public JSONObject isTaskAvailable(Long[] actionIds) {
        JSONObject jsonObject = new JSONObject();

        for(AdmpTask admpTask : admpTaskList){
            JSONObject tempObject = admpTask.isTaskAvailable(actionIds);

            Iterator<String> tempKeys = tempObject.keys();

            while (tempKeys.hasNext()){
                String tempKey = tempKeys.next();
                jsonObject.put(tempKey, tempObject.get(tempKey));
            }
        }

        return jsonObject;
    }
	
	/**
	 * POLICY_TIME_SUMMARY is assigned before setTimeSummary so the guard there sees the new value,
	 * and it is parsed before the tasks are loaded.
	 */
	public void initForTimeBased(Row row, DataObject dataObject, AdventNetResourceBundle rb)
	{
		timeSummary = (String)row.get("POLICY_TIME_SUMMARY");
		setTimeSummary(timeSummary);
		initAdmpTaskSet(row, dataObject, rb);
	}
	
	/**
	 * Leaves timeSummary at its current value, "0" for a new object, so the set reads as having no
	 * delay.
	 */
	public void initForInstant(Row row, DataObject dataObject, AdventNetResourceBundle rb)
	{
		initAdmpTaskSet(row, dataObject, rb);
	}
	
	/**
	 * Example: tasks named A and B give "A, B..."; a single task without inputs gives "A", the
	 * same task with inputs gives "A...", and an empty list gives an empty string.
	 */
	@Override
	public String toString()
	{
		
		StringBuilder taskString = new StringBuilder("");
		int index = 0;
		boolean isInputAvailable = false;
		for(AdmpTask admpTask : admpTaskList)
		{
			if(index != 0)
			{
				taskString.append(", ");
			}
			taskString.append(admpTask.getTaskName());
			
			if(!admpTask.inputList.isEmpty()){
				isInputAvailable = true;
			}
			index++;
		}
		if(isInputAvailable || (admpTaskList.size() > 1) ){
			taskString.append("...");
		}

		return taskString.toString();
	}
	
	/**
	 * Each task is formatted through one message pattern with timeValue, the localized timeType
	 * and the task name, joined by commas; setTimeSummary runs again per task but re-parses the
	 * same string.
	 */
	public String toString(AdventNetResourceBundle rb) {
		StringBuilder taskString = new StringBuilder("");
		int index = 0;
		boolean isTimeBasedTask = true;
		if(timeSummary.equals("0"))
			isTimeBasedTask = false;
		for(AdmpTask admpTask : admpTaskList)
		{
			if(index != 0)
			{
				taskString.append(", ");
			}
			if(isTimeBasedTask)
			{
				setTimeSummary(timeSummary);
				String scheduleType = rb.getString(timeType);
				taskString.append(MessageFormat.format(rb.getString("admp.workflow.notification.macros.successvie_task_details"), timeValue, scheduleType, admpTask.getTaskName()));
			}
			else{
				taskString.append(admpTask.getTaskName());
			}
			
			index++;
		
	}
	
		return taskString.toString();
	}
	
	/**
	 * Appends to admpTaskList without clearing it, so running an init method twice on one object
	 * lists the tasks twice, while taskIds stays free of duplicates.
	 */
	private void initAdmpTaskSet(Row taskSetRow, DataObject dataObject, AdventNetResourceBundle rb)
	{
		taskSetId = (Long)taskSetRow.get("ADTASK_SET_ID");
		taskSetName = (String)taskSetRow.get("TASK_SET_NAME");
		priority = (Integer)taskSetRow.get("PRIORITY");
		isAutomaticExecutionEnabled = (Boolean)taskSetRow.get("AUTOMATIC_EXECUTION_ENABLED");
		regenerateReport = (Integer)taskSetRow.get("REGENERATE_REPORT");
		try {
			// Sorting the shared dataObject on PRIORITY before reading fixes the order tasks are
			// added in, which toString and the history methods then follow.
			SortColumn sortCol = new SortColumn("ADSMTaskSetDetails", "PRIORITY", true);
			dataObject.sortRows("ADSMTaskSetDetails", new SortColumn[]{sortCol});
			Iterator itr = dataObject.getRows("ADSMTaskSetDetails", new Criteria(Column.getColumn("ADSMTaskSetDetails","ADTASK_SET_ID"), taskSetId, 0));
			while(itr.hasNext()){
				Row row = (Row)itr.next();
				AdmpTask admpTask = new AdmpTask();
				admpTask.init(row, dataObject, rb);
				admpTaskList.add(admpTask);
				if (!taskIds.contains(admpTask.getTaskId())) {
					taskIds.add(admpTask.getTaskId());
				}
			}
		} catch (DataAccessException e) {
			// The unchecked wrapper means callers of the init methods see no checked exception.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Records one run of this set for a request, either immediately or at scheduleTime, then
	 * delegates to each task with the generated task set history id.
	 */
	public void addInstantAdmpTaskSetHistoryRow(DataObject dataObject, long reqMonitorId, long scheduleId, Long scheduleTime, boolean executeNow,
												List<String> guidList, List<String> objectList, ScheduledRequest robo) throws Exception {

		Row reqMonitorTaskSetRow = new Row("ADSMReqMonitorTaskSet");
		reqMonitorTaskSetRow.set("REQ_MONITOR_ID", reqMonitorId);
		reqMonitorTaskSetRow.set("SCHEDULE_ID",scheduleId);
		reqMonitorTaskSetRow.set("IS_EXECUTED", executeNow);
		reqMonitorTaskSetRow.set("AUTOMATIC_EXECUTION_ENABLED", this.isAutomaticExecutionEnabled);
		// An immediate run records the yet-to-commit status; a deferred run records the started
		// status together with SCHEDULE_TIME.
		reqMonitorTaskSetRow.set("EXECUTION_STATUS", executeNow ? WorkFlowUtil.TASKSET_SCHEDULER_YET_TO_COMMIT : WorkFlowUtil.TASKSET_SCHEDULER_STARTED);
		reqMonitorTaskSetRow.set("REGENERATE_REPORT_SCHEDULE_ID", Long.valueOf(-1L));
		if(!executeNow) {
			reqMonitorTaskSetRow.set("SCHEDULE_TIME",scheduleTime);
		}
		
		dataObject.addRow(reqMonitorTaskSetRow);
		// Fills the generated REQ_MONITOR_TASKSET_ID so it can be read back and handed to each
		// task's history rows below.
		DataAccess.fillGeneratedValues(dataObject);
		this.reqMonitorTaskSetId = (Long)reqMonitorTaskSetRow.get("REQ_MONITOR_TASKSET_ID");
		// Deferred runs with a known time also get an ADSMTimeBasedAutomation row whose
		// TIME_SUMMARY is the formatted schedule time.
		if(!executeNow && scheduleTime != null) {
			Row timeBasedAutoRow = new Row("ADSMTimeBasedAutomation");
			timeBasedAutoRow.set("SCHEDULE_ID",scheduleId);
			timeBasedAutoRow.set("CREATION_TIME", System.currentTimeMillis());
			timeBasedAutoRow.set("TIME_SUMMARY", WorkFlowUtil.getTimeString(scheduleTime));
			dataObject.addRow(timeBasedAutoRow);
		}
		for (AdmpTask admpTask : this.admpTaskList) {
			admpTask.addAdmpTaskHistoryRow(dataObject, reqMonitorTaskSetId, guidList, objectList, robo);
		}
	}

	/**
	 * Starts from scheduleTime only when preTaskCalendar is null, in which case scheduleTime must
	 * be non-null; otherwise it adds to preTaskCalendar itself, changing the caller's object.
	 * Example: timeType of hours and timeValue "2" move 10:15 to 12:15. An unrecognised timeType
	 * adds nothing, and a non-numeric timeValue throws NumberFormatException.
	 */
	public Calendar calculateScheduleTime(String timeSummary, Long scheduleTime, Calendar preTaskCalendar){
		Calendar c = Calendar.getInstance();
		if(preTaskCalendar == null){
			c.setTimeInMillis(scheduleTime);
		}else {
			c = preTaskCalendar;
		}
		// Because setTimeSummary tests the held summary, a different argument is parsed only when
		// the held value is not "0".
		setTimeSummary(timeSummary);
		if(timeType.equalsIgnoreCase("admp.reports.user_reports.logonhour_report.reportinput.days")){
			c.add(Calendar.DATE, Integer.parseInt(timeValue));
		}
		else if(timeType.equalsIgnoreCase("admp.date_picker.common.text_hours")){
			c.add(Calendar.HOUR_OF_DAY, Integer.parseInt(timeValue));
		}
		else if(timeType.equalsIgnoreCase("admp.date_picker.common.text_minutes")){
			c.add(Calendar.MINUTE, Integer.parseInt(timeValue));
		}
		this.curTaskCalendar = c;
		return c;
	}
	
	/**
	 * Example of chaining: two sets delayed by 2 hours and then 30 minutes, started at 09:00 with
	 * a null preTaskCalendar, are scheduled for 11:00 and 11:30, since the second call receives
	 * and advances the Calendar returned by the first.
	 */
	public Calendar addTimeBasedAdmpTaskSetHistoryRow(DataObject dataObject, Long reqMonitorId,
			List<String> guidList, List<String> objectList, ScheduledRequest robo, Calendar preTaskCalendar) throws Exception {
		// The schedule is created first because that step computes curTaskCalendar, which is
		// returned for the next task set. If scheduling fails, an exception is thrown.
		Long scheduleId = createTimeBasedSchedule(robo, preTaskCalendar);
		Row reqMonitorTaskSetRow = new Row("ADSMReqMonitorTaskSet");
		reqMonitorTaskSetRow.set("REQ_MONITOR_ID", reqMonitorId);
		reqMonitorTaskSetRow.set("SCHEDULE_ID",scheduleId);
		reqMonitorTaskSetRow.set("IS_EXECUTED", false);
		reqMonitorTaskSetRow.set("AUTOMATIC_EXECUTION_ENABLED", this.isAutomaticExecutionEnabled);
		reqMonitorTaskSetRow.set("EXECUTION_STATUS", WorkFlowUtil.TASKSET_SCHEDULER_STARTED);
		// The scheduler id comes from the request, not from the schedule created above.
		if(regenerateReport.equals(1)){
			reqMonitorTaskSetRow.set("REGENERATE_REPORT_SCHEDULE_ID", robo.getSchedulerId());
		}else{
			reqMonitorTaskSetRow.set("REGENERATE_REPORT_SCHEDULE_ID", Long.valueOf(-1L));

		}
		dataObject.addRow(reqMonitorTaskSetRow);
		DataAccess.fillGeneratedValues(dataObject);
		this.reqMonitorTaskSetId = (Long)reqMonitorTaskSetRow.get("REQ_MONITOR_TASKSET_ID");
		Row timeBasedAutoRow = new Row("ADSMTimeBasedAutomation");
		timeBasedAutoRow.set("SCHEDULE_ID",scheduleId);
		timeBasedAutoRow.set("CREATION_TIME", System.currentTimeMillis());
		// TIME_SUMMARY is left null here, while the instant path stores a formatted time.
		timeBasedAutoRow.set("TIME_SUMMARY", null);
		dataObject.addRow(timeBasedAutoRow);
		for(AdmpTask admpTask: this.admpTaskList){
			admpTask.addAdmpTaskHistoryRow(dataObject, reqMonitorTaskSetId, guidList, objectList, robo);
		}

		return curTaskCalendar;

	}

	/**
	 * Builds Schedule, Calendar, Scheduled_Task and Task_Input rows in a separate DataObject, all
	 * keyed by the new schedule's SCHEDULE_ID, and returns that id.
	 */
	private Long createTimeBasedSchedule(ScheduledRequest robo, Calendar preTaskCalendar) {
		Long scheduleId=0L;
		try {
			DataObject schedulerDataObject = CommonUtil.getPersistence().constructDataObject();
			Row schRow = new Row("Schedule");
			// The name joins the automation id, this task set's id and the current milliseconds,
			// the last two with no separator.
			schRow.set("SCHEDULE_NAME", "Automaton_" + robo.getAutomationId() + "_" + this.taskSetId +
					"" + System.currentTimeMillis());
			schedulerDataObject.addRow(schRow);

			CalendarRowConfig calRowConf = new CalendarRowConfig();
			calRowConf.setScheduleType("None");

			// The current time is the base only when there is no previous set's Calendar.
			Long scheduleTime = System.currentTimeMillis();
			Calendar cal = calculateScheduleTime(getTimeSummary(), scheduleTime, preTaskCalendar);
			// Execution time and start date are copied field by field from the Calendar computed
			// by calculateScheduleTime.
			calRowConf.setExecutionTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
			calRowConf.setStartDate(cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
			Row calRow = calRowConf.toCalendarRow();
			calRow.set("SCHEDULE_ID", schRow.get("SCHEDULE_ID"));
			schedulerDataObject.addRow(calRow);

			Row taskRow = new Row("Scheduled_Task");
			taskRow.set("ADMIN_STATUS", Integer.valueOf(3));
			taskRow.set("AUDIT_FLAG", Boolean.valueOf(true));
			taskRow.set("SCHEDULE_ID", schRow.get("SCHEDULE_ID"));
			// Both the task row and its input row point at the task id registered under
			// TimeBasedAutomation.
			taskRow.set("TASK_ID", SchedulerUtil.getTaskID("TimeBasedAutomation"));
			taskRow.set("TRANSACTION_TIME", Integer.valueOf(-1));
			schedulerDataObject.addRow(taskRow);

			Row task_input_row = new Row("Task_Input");
			task_input_row.set("SCHEDULE_ID", schRow.get("SCHEDULE_ID"));
			task_input_row.set("TASK_ID", SchedulerUtil.getTaskID("TimeBasedAutomation"));
			task_input_row.set("SCHEDULE_TIME", null);
			schedulerDataObject.addRow(task_input_row);

			DataAccess.fillGeneratedValues(schedulerDataObject);
			scheduleId = (Long) schRow.get("SCHEDULE_ID");
			// This is stored through its own persistence call, not through the caller's
			// dataObject. On DataAccessException the method throws.
			CommonUtil.getPersistence().add(schedulerDataObject);

		} catch (DataAccessException e) {
			throw new IllegalStateException(e);
		}
		return scheduleId;
	}
	
	/**
	 * POLICY_TIME_SUMMARY stores timeSummary unchanged, and initForTimeBased later reads it back
	 * and parses it.
	 */
	public void addAdmpTaskSetRow(DataObject dataObject, Row mgmtPolicyRow, boolean isTimeBasedTaskSet) {
		try{
			Row newRow = new Row("ADSMTaskSet");
			newRow.set("AUTO_POLICY_ID", mgmtPolicyRow.get("AUTO_POLICY_ID"));
			newRow.set("POLICY_TIME_SUMMARY", timeSummary);
			newRow.set("IS_TIMEBASED_TASKSET", isTimeBasedTaskSet);
			newRow.set("TASK_SET_NAME", taskSetName);
			newRow.set("PRIORITY", priority);
			newRow.set("AUTOMATIC_EXECUTION_ENABLED", isAutomaticExecutionEnabled);
			newRow.set("REGENERATE_REPORT", regenerateReport);
			
			dataObject.addRow(newRow);
			
			// Each task row references newRow, so the task set row is added before them.
			// DataAccessException is rethrown unchecked.
			for(AdmpTask admpTask : admpTaskList){
				admpTask.addAdmpTaskRow(dataObject, newRow, mgmtPolicyRow);
			}
			
		} catch (DataAccessException e) {
			throw new IllegalStateException(e);
		}		
	}
	
	public String getTaskSetName(){
		return taskSetName;
	}
	
	public void setAdmpTaskSetId(Long taskSetId){
		this.taskSetId = taskSetId;
	}
	
	public String getTimeSummary(){
		return timeSummary;
	}
	
	public String getTimeType(){
		return timeType;
	}
	
	public String getTimeValue(){
		return timeValue;
	}
	
	public Integer getRegenerateReport(){
		return regenerateReport;
	}
	
	/**
	 * Writes the task array under both taskSetArray and admpTaskArray as two separately built
	 * arrays; the constructors read only admpTaskArray, and they re-derive timeType and timeValue
	 * from timeSummary rather than reading them back.
	 */
	public JSONObject serializeToJsonObject() throws Exception {
		JSONObject taskSetJson = new JSONObject();
		taskSetJson.put("taskSetId", taskSetId);
		taskSetJson.put("taskSetName", taskSetName);
		taskSetJson.put("timeSummary", timeSummary);
		taskSetJson.put("timeType", timeType);
		taskSetJson.put("timeValue", timeValue);
		taskSetJson.put("priority", priority);
		taskSetJson.put("regenerate_report", regenerateReport);
		taskSetJson.put("isAutomaticExecutionEnabled", isAutomaticExecutionEnabled);
		taskSetJson.put("taskSetArray", getAdmpTaskJSONArray());
		taskSetJson.put("admpTaskArray", getAdmpTaskJSONArray());
		return taskSetJson;
	}

	/**
	 * Serializes tasks in list order; an exception from any task propagates.
	 */
	public JSONArray getAdmpTaskJSONArray() throws Exception {
		JSONArray admpTaskArray = new JSONArray();
		for (AdmpTask admpTask : admpTaskList) {
			admpTaskArray.put(admpTask.serializeToJsonObject());
		}
		return admpTaskArray;
	}

}
