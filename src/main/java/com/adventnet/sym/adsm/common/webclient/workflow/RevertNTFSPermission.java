/*
 * Reads the revert duration from this action's JSON value and, for CVC or automation requests,
 * schedules a one-time task set that reverts the request's earlier changes. createRevertSchedule
 * builds a new task-set row, works out the target time, attaches a time-based schedule, and then
 * clones each existing monitor task as a revert task. For automation tasks the clone carries the
 * original inputs and result GUIDs; for CVC requests it carries only the permission summaries that
 * were applied. All new rows are collected in one DataObject and added in a single persistence
 * call. executeAction fills duration and durationType, which createRevertSchedule reads later.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.FileServerMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.taskengine.util.CalendarRowConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class RevertNTFSPermission extends AdditionalExecutionActions {

	/**
	 * Kept as text: a count when durationType is minutes, hours, days or ndays, or a "yyyy/MM/dd
	 * HH:mm:ss" timestamp when durationType is "date". It stays empty when the JSON has no such
	 * key.
	 */
	String duration = "";
	String durationType = "";
	

	@Override
	public void executeAction() {
		try {
			JSONObject durationJSON = new JSONObject(this.value);
			if(durationJSON.has("duration")){
				// get().toString() accepts either a JSON number or a string, so 30 and "30" both
				// become "30" for Integer.parseInt later.
				this.duration = durationJSON.get("duration").toString();
			}
			if(durationJSON.has("durationType")){
				this.durationType = durationJSON.getString("durationType");
			}           	
			// Other request kinds fall through and nothing is scheduled.
			if(isCVCRequest || isAutomationTask){
            	Criteria criteria = new Criteria(Column.getColumn("ADSMRequestsToReqMonitorMap", "REQUEST_ID"), this.requestId, QueryConstants.EQUAL);
            	DataObject dataObject = AutomationUtil.getWFRequestDO(criteria);
            	if(dataObject != null){
            		executeActionForCVCRequest(dataObject);
            		
            	}
            }
		
		} catch (Exception e) {
			// Bad JSON, an unparsable duration or a persistence error is only printed here, so no
			// schedule is created and the caller is not told.
			e.printStackTrace();
		}
	}
	private void executeActionForCVCRequest(DataObject requestDO) throws Exception{
		// A duration of exactly "0" means no revert is wanted; the comparison is on the string,
		// not a parsed number.
		if(actionId.equals(AdditionalExecutionActions.REVERT_PERMISSION_DURATION) && !duration.equals("0")){
			createRevertSchedule(requestDO);
		}
	}
	private void createRevertSchedule(DataObject requestDO) throws Exception{
		DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
		Long reqMonitorId = (Long) requestDO.getFirstValue("ADSMReqMonitorTaskSet", "REQ_MONITOR_ID");
		Row reqMonitorTaskSetRow = new Row("ADSMReqMonitorTaskSet");
		reqMonitorTaskSetRow.set("REQ_MONITOR_ID", reqMonitorId);
		// Placeholder schedule id, replaced once fillTimeBasedSchedule returns the real one.
		reqMonitorTaskSetRow.set("SCHEDULE_ID", 0l);
		reqMonitorTaskSetRow.set("IS_EXECUTED", true);
		reqMonitorTaskSetRow.set("AUTOMATIC_EXECUTION_ENABLED", true);
		reqMonitorTaskSetRow.set("EXECUTION_STATUS", WorkFlowUtil.TASKSET_SCHEDULER_STARTED);
		dataObject.addRow(reqMonitorTaskSetRow);
		// Assigns the generated REQ_MONITOR_TASKSET_ID before anything is persisted, because the
		// schedule name and every cloned task row need it.
		DataAccess.fillGeneratedValues(dataObject);
		
		Long taskSetId =  (Long) reqMonitorTaskSetRow.get("REQ_MONITOR_TASKSET_ID");
		
		// With task-set id 12 the name is "Automaton_12" followed by the current millisecond
		// count, so repeated calls give distinct names.
		String scheduleName = "Automaton_"+taskSetId+""+System.currentTimeMillis();
		
		CalendarRowConfig calRowConf = new CalendarRowConfig();
    	calRowConf.setScheduleType("None");
    	
    	Calendar cal = Calendar.getInstance();
    	// "date" gives an absolute target time; every other type is added relative to now.
    	if(this.durationType.equalsIgnoreCase("date")){
    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    		Date date = sdf.parse(this.duration);
    		long millis = date.getTime();
    		cal.setTimeInMillis(millis);
    	}
    	else{
    		// A non-integer duration throws NumberFormatException, which executeAction catches. An
    		// unmatched durationType leaves cal at the current time. For example, "hours" with "3"
    		// at 22:30 gives 01:30, and Calendar moves the day forward.
    		Integer revertTime = Integer.parseInt(duration);
    		cal.setTimeInMillis(System.currentTimeMillis());
    		if(this.durationType.equalsIgnoreCase("minutes")){
    			cal.add(Calendar.MINUTE,revertTime);
    		}
    		else if(this.durationType.equalsIgnoreCase("hours")){
    			cal.add(Calendar.HOUR ,revertTime);
    		}
    		else if(this.durationType.equalsIgnoreCase("days") || this.durationType.equalsIgnoreCase("ndays")){
    			cal.add(Calendar.DATE   ,revertTime);
    		}
    	}
    	
    	// Calendar.MONTH is zero-based and is passed on unchanged, and so is the value in Date1
    	// below.
    	calRowConf.setExecutionTime(cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE),cal.get(Calendar.SECOND));
    	calRowConf.setStartDate(cal.get(Calendar.DATE),cal.get(Calendar.MONTH),cal.get(Calendar.YEAR));
    	Row calRow = calRowConf.toCalendarRow();
    	// fillTimeBasedSchedule comes from the superclass; it is given the shared dataObject and
    	// returns the schedule id that links the task set and the automation row.
    	Long scheduleId = fillTimeBasedSchedule(dataObject,scheduleName,calRow);
    	
    	reqMonitorTaskSetRow.set("SCHEDULE_ID",scheduleId);

    	CalendarRowConfig.Date1 date = new CalendarRowConfig.Date1(cal.get(Calendar.DATE), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
    	CalendarRowConfig.Time1 time = new CalendarRowConfig.Time1(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
    	Row timeBasedAutoRow = new Row("ADSMTimeBasedAutomation");
    	timeBasedAutoRow.set("SCHEDULE_ID", scheduleId);
    	timeBasedAutoRow.set("CREATION_TIME", System.currentTimeMillis());
    	timeBasedAutoRow.set("TIME_SUMMARY", date.toString()+" "+time.toString());
    	dataObject.addRow(timeBasedAutoRow);
		
		// Default revert action for CVC requests. Automation tasks overwrite it for each task
		// below.
		Long requestAction = 5002L;//CVC_REQUEST_REVERT_NTFS_PERM
    	Iterator monitorTaskIt = requestDO.getRows("ADSMReqMonitorTask");
    	while(monitorTaskIt.hasNext()){
    		Row taskRow = (Row) monitorTaskIt.next();
			Row reqMonitorTaskRow = new Row("ADSMReqMonitorTask");
			if(isAutomationTask){
				Long reqAction = (Long)taskRow.get("REQUEST_ACTION");
				// An automation task whose action is 5003 is reverted with 5004; every other
				// action maps to 5008.
				if(reqAction.compareTo(5003l)==0){
					requestAction =  5004L;//after Windows Revert to All other ex CVC_REQUEST_REVERT_WINDOWS_MODIFY_FOLDER
				}
				else{
					requestAction =  5008L;//after apple revert to other like (5004,5006)
				}
			}
			// Each original task gets exactly one new task row under the new task set.
			reqMonitorTaskRow.set("REQ_MONITOR_TASKSET_ID", reqMonitorTaskSetRow.get("REQ_MONITOR_TASKSET_ID"));
			reqMonitorTaskRow.set("REQUEST_ACTION", requestAction);//CVC_REQUEST_REVERT_NTFS_PERM/CVC_REQUEST_REVERT_WINDOWS_MODIFY_FOLDER
			reqMonitorTaskRow.set("CREATION_TIME", System.currentTimeMillis());
			dataObject.addRow(reqMonitorTaskRow);
			
			if(isAutomationTask){
				// Only this task's ReqMonitorTaskInputDetails rows are copied. For each copy, the
				// multi-input rows of its source row are relinked to it, and the original task's
				// result GUIDs are added once.
				Iterator singleInputTaskIt = requestDO.getRows("ReqMonitorTaskInputDetails",new Criteria(Column.getColumn("ReqMonitorTaskInputDetails", "REQ_MONITOR_TASK_ID"),taskRow.get("REQ_MONITOR_TASK_ID"),QueryConstants.EQUAL));
				while(singleInputTaskIt.hasNext()){
					Row singleInputRow = (Row) singleInputTaskIt.next();
					Row newSingleInputRow = new Row("ReqMonitorTaskInputDetails");
					newSingleInputRow.set("REQ_MONITOR_TASK_ID", reqMonitorTaskRow.get("REQ_MONITOR_TASK_ID"));
					newSingleInputRow.set("VARIABLE_NAME", singleInputRow.get("VARIABLE_NAME"));
					newSingleInputRow.set("VALUE", singleInputRow.get("VALUE"));
					newSingleInputRow.set("IS_MULTIPLE_VALUE", singleInputRow.get("IS_MULTIPLE_VALUE"));
					dataObject.addRow(newSingleInputRow);

					Iterator multiInputIt = requestDO.getRows("ReqMonitorTaskMultiInput",new Criteria(Column.getColumn("ReqMonitorTaskMultiInput", "TASK_SINGLE_INPUT_ID"),singleInputRow.get("TASK_SINGLE_INPUT_ID"),QueryConstants.EQUAL));
					while(multiInputIt.hasNext()){
						Row multiInputRow = (Row) multiInputIt.next();
						Row newMultiInputRow = new Row("ReqMonitorTaskMultiInput");
						newMultiInputRow.set("TASK_SINGLE_INPUT_ID", newSingleInputRow.get("TASK_SINGLE_INPUT_ID"));
						newMultiInputRow.set("CLIENT_VALUE", multiInputRow.get("CLIENT_VALUE"));
						newMultiInputRow.set("SERVER_VALUE", multiInputRow.get("SERVER_VALUE"));
						dataObject.addRow(newMultiInputRow);
					}
				}
				ArrayList<Long> reqMonitorTaskIdList = new ArrayList<Long>();
				reqMonitorTaskIdList.add((Long)taskRow.get("REQ_MONITOR_TASK_ID"));
				// Looks up the result GUIDs of the original task, so the revert task targets
				// the same objects.
				DataObject dataObj = AutomationUtil.getReqMonitorTaskIdVsGuidListDO(reqMonitorTaskIdList);
				Iterator itr = dataObj.getRows("ReqMonitorTaskResultDetails");
				while(itr.hasNext()){
					Row r = (Row) itr.next();
					String guid = (String)r.get("OBJECT_GUID");
					Row newResultDetailsRow = new Row("ReqMonitorTaskResultDetails");
					newResultDetailsRow.set("REQ_MONITOR_TASK_ID", reqMonitorTaskRow.get("REQ_MONITOR_TASK_ID"));
					newResultDetailsRow.set("OBJECT_GUID", guid);
					dataObject.addRow(newResultDetailsRow);
				}
			} else{
				Long resultGenerationId = 0l;
	    		DataObject resultDO = null;
	    		// The table name is taken from generation id 0L unless the task has a generation
	    		// mapping. resultDO stays null when the task has no generation mapping, and then no
	    		// permission summary qualifies below.
	    		String resultTable = FileServerMgmtHandler.getModifyFolderResultTableName(resultGenerationId);
	    		Row resultGenRow = requestDO.getRow("RequestCVCResultGenerationMap",new Criteria(Column.getColumn("RequestCVCResultGenerationMap", "REQ_MONITOR_TASK_ID"),taskRow.get("REQ_MONITOR_TASK_ID"),QueryConstants.EQUAL));
	    		if(resultGenRow != null){
	    			resultGenerationId = (Long)resultGenRow.get("REPORT_GENERATION_ID");
	    			resultDO = FileServerMgmtUtil.getFolderModificationResult(resultGenerationId);
	    			resultTable = FileServerMgmtHandler.getModifyFolderResultTableName(resultGenerationId);
	    		}
	    		Criteria cvcCriteria = new Criteria(Column.getColumn("WFCVCDataSummary", "REQ_MONITOR_TASK_ID"),taskRow.get("REQ_MONITOR_TASK_ID"),QueryConstants.EQUAL);
	    		cvcCriteria = cvcCriteria.and(new Criteria(Column.getColumn("WFCVCDataSummary", "IS_REMOVED"),false,QueryConstants.EQUAL));
	    		// cvcDO is loaded before the ACTION_RESULT filter is added, so it holds every
	    		// non-removed summary of the task, including its access-mask data. The loop below
	    		// sees only rows whose ACTION_RESULT is still null.
	    		DataObject cvcDO = WorkFlowUtil.getCVCWorkFlowObjectsDO(cvcCriteria);
	    		cvcCriteria = cvcCriteria.and(new Criteria(Column.getColumn("WFCVCDataSummary", "ACTION_RESULT"),null,QueryConstants.EQUAL));
	    		Iterator cvcDataIt = requestDO.getRows("WFCVCDataSummary",cvcCriteria);
	    		while(cvcDataIt.hasNext()){
	    			Row cvcDataRow = (Row) cvcDataIt.next();
					Long actionId = (Long) cvcDataRow.get("ACTION_ID");
					// Group-membership actions are cloned unchanged, without checking folder
					// results.
					if(actionId.equals(WorkFlowUtil.ADD_TO_GROUP_HAVING_SAME_PERMISSION) || actionId.equals(WorkFlowUtil.ADD_TO_GROUP_ASSIGN_PERMISSION_TO_GROUP)){
						addCVCDataSummaryRow(dataObject, cvcDataRow,reqMonitorTaskRow,actionId);
					}
					else{
						String cvcDataJSONStr = (String) cvcDataRow.get("CVC_DATA_SUMMARY");
						JSONObject cvcDataJSON = new JSONObject(cvcDataJSONStr);
						Long folderId = cvcDataJSON.has("CVC_FOLDER_INPUT_ID")?cvcDataJSON.getLong("CVC_FOLDER_INPUT_ID"):null;
						Long permId = cvcDataJSON.has("CVC_PERMISSION_INPUT_ID")?cvcDataJSON.getLong("CVC_PERMISSION_INPUT_ID"):null;
						// Gathers the access-mask ids recorded for this summary's permission
						// input. A missing CVC_PERMISSION_INPUT_ID gives a null criteria value.
						Criteria resultCri = new Criteria(Column.getColumn("CVCAccessMaskData","PERM_DATA_ID"),permId,QueryConstants.EQUAL);
						ArrayList<Long> maskIdList = new ArrayList<Long>();
						Iterator maskIt = cvcDO.getRows("CVCAccessMaskData",resultCri);
						while(maskIt.hasNext()){
							Row maskRow = (Row) maskIt.next();
							Long uniqueId = (Long) maskRow.get("UNIQUE_ID");
							maskIdList.add(uniqueId);
						}
						Boolean check = true;
						JSONArray maskIdJSONArray = new JSONArray();
						resultCri = new Criteria(Column.getColumn(resultTable,"CVC_FOLDER_ID"),folderId,QueryConstants.EQUAL);
						resultCri = resultCri.and(new Criteria(Column.getColumn(resultTable,"CVC_PERMISSION_ID"),StrUtil.getLongArray(maskIdList),QueryConstants.IN));
						// Only result rows with ERROR_CODE 0 or -1 for this folder and these masks
						// count as applied. Their permission ids become the masks the revert
						// should undo.
						resultCri = resultCri.and(new Criteria(Column.getColumn(resultTable,"ERROR_CODE"),new Long[] {0L,-1l},QueryConstants.IN));
						if(resultDO != null){
							Iterator resultValueIt = resultDO.getRows(resultTable,resultCri);
							while(resultValueIt.hasNext()){
    							Row resultValueRow = (Row) resultValueIt.next();
    							Long maskId = (Long)resultValueRow.get("CVC_PERMISSION_ID");
    							maskIdJSONArray.put(maskId);
    						}
						}	    				
						
						// A summary with no applied masks is skipped, so nothing is reverted for
						// it.
						if(maskIdJSONArray.length() != 0){
							cvcDataJSON.put("CVC_ACCESS_MASK_INPUT_ID", maskIdJSONArray);
							// This rewrites the row held in requestDO itself, and the clone then
							// copies the narrowed summary.
							cvcDataRow.set("CVC_DATA_SUMMARY",cvcDataJSON.toString());
		    				addCVCDataSummaryRow(dataObject, cvcDataRow,reqMonitorTaskRow,actionId);
						}
		    				
					}
		    		
		     	}
			}
			
    	}
    	
    	// The rows are persisted only if at least one summary was cloned or the request is an
    	// automation task. Otherwise the task set and schedule rows built above are dropped.
    	if(dataObject.containsTable("WFCVCDataSummary") || isAutomationTask)
    	{
    		CommonUtil.getPersistence().add(dataObject);
    	
    	}
    	
	}
	/**
	 * Clones one summary onto the new revert task. The action id is swapped through
	 * getRevertEditActionId using subCategoryId, and the clone is marked not executed with a
	 * single edit action.
	 */
	private void addCVCDataSummaryRow(DataObject dataObject,Row cvcDataRow, Row reqMonitorTaskRow,Long editActionId) throws Exception
	{
		Long revertEditActionId = WorkFlowUtil.getRevertEditActionId(editActionId,this.subCategoryId);
		Row summaryRow = new Row("WFCVCDataSummary");
		summaryRow.set("CVC_DATA_ID", cvcDataRow.get("CVC_DATA_ID"));
		summaryRow.set("CVC_DATA_SUMMARY", cvcDataRow.get("CVC_DATA_SUMMARY"));
		summaryRow.set("REQ_MONITOR_TASK_ID", reqMonitorTaskRow.get("REQ_MONITOR_TASK_ID"));
		summaryRow.set("ACTION_ID",revertEditActionId);
		summaryRow.set("ACTION_VALUE", cvcDataRow.get("ACTION_VALUE"));
		summaryRow.set("ACTION_VALUE_ID", cvcDataRow.get("ACTION_VALUE_ID"));
		summaryRow.set("ACTION_VALUE_DOMAIN", cvcDataRow.get("ACTION_VALUE_DOMAIN"));
		summaryRow.set("IS_EXECUTED", false);
		summaryRow.set("HAS_MULTIPLE_EDIT_ACTIONS", false);
		dataObject.addRow(summaryRow);
		
	}

}
