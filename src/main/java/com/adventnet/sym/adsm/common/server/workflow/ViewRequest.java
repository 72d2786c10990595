/*
 * ViewRequest loads one workflow request's flags and raised-request link from ADSMRequests joined
 * with ADSMRequestDetails, then sends every later lookup either to per-task request-monitor
 * helpers or to request-level helpers. The choice depends on isReqMonitorFlow. Callers must call
 * init first: until then requestId is 0 and isReqMonitorFlow defaults to true.
 * multipleActionDetails is filled only by updateTaskAndInputDetails, and getRequestActionDetails
 * searches it. Database failures are printed and swallowed, so fields keep their defaults and
 * counts stay 0.
 */
package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerHandler;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

public class ViewRequest {

	public ViewRequest() {
		// Starting with an empty list means getRequestActionDetails returns null instead of
		// throwing if it runs before updateTaskAndInputDetails.
		multipleActionDetails = new ArrayList<HashMap>();
	}

	/**
	 * Checks whether the request is policy based requests or not 
	 * @return
	 */
	public boolean isPolicyBasedRequest() {
		return isPolicyBasedRequest;
	}

	/**
	 * Returns the request mode
	 * @return
	 */
	public Long getRequestMode() {
		return requestMode;
	}

	/**
	 * Returns the report sub category of the request
	 * @return
	 */
	public Integer getReportSubCategory() {
		return reportSubCategory;
	}

	/**
	 * Initializes the request identifier and loads the request details
	 * @param reqId - request identifier
	 */
	public void init(Long reqId) {
		// requestId must be set before setRequestDetails runs, because its query filters on this
		// field.
		requestId  = reqId;		
		setRequestDetails();
	}

	/**
	 * Returns the task and Input Details and Performed Task details associated to
	 * the requests
	 * @return ArrayList
	 */
	public ArrayList<HashMap> getInstantTaskDetails() {
		ArrayList<HashMap> taskDetailsList = new ArrayList<HashMap>();
		HashMap taskDetailsMap = null;

		// The branch follows IS_REQ_MONITOR_FOLLOWED as loaded by init; the empty list created
		// above is always replaced by the helper's result.
		if (isReqMonitorFlow) {
			taskDetailsList = WorkFlow.getExecutedTaskDetails(requestId);
		} else {
			taskDetailsList = TaskInputsUtil.getRequestActionDetails(requestId);
		}
		return taskDetailsList;	}
	
	/**
	 * Returns the task and Input Details and Performed Task details which is yet to be executed
	 * @return ArrayList
	 */
	public ArrayList<HashMap> getYetToExecutedTaskDetails() {
		ArrayList<HashMap> taskDetailsList = new ArrayList<HashMap>();
		HashMap taskDetailsMap = null;
		// Only the request-monitor flow has pending tasks; for other requests the empty list is
		// returned.
		if (isReqMonitorFlow) {
			taskDetailsList = WorkFlow.getYetExecutedTaskDetails(requestId);
		} 
		return taskDetailsList;	
	}
	
	/**
	 * Loads the request details such as the identifier of the raised request
	 */
	private void setRequestDetails() {
		SelectQuery query = new SelectQueryImpl(Table
				.getTable("ADSMRequests"));
		// The join on REQUEST_ID lets one fetch bring back both the request row and its details
		// row.
		query.addJoin(new Join("ADSMRequests", "ADSMRequestDetails",
				new String[] { "REQUEST_ID" }, new String[] { "REQUEST_ID" },
				2));
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.setCriteria(new Criteria(Column.getColumn("ADSMRequests",
				"REQUEST_ID"), requestId, 0));
		DataObject dataObject = null;
		try {
			dataObject = CommonUtil.getPersistence().get(query);
			// If no request row exists, every field keeps its initial value, so isReqMonitorFlow
			// stays true and requestMode stays 0.
			if (!dataObject.isEmpty()) {
				Row requestRow = dataObject.getRow("ADSMRequests");
				// A null in a Boolean column throws on unboxing; the catch below absorbs it, and
				// every field after that point keeps its default.
				isPolicyBasedRequest = (Boolean) requestRow
						.get("IS_POLICYBASED_REQUEST");
				requestMode = (Long) requestRow.get("REQUEST_MODE");
				isReqMonitorFlow = (Boolean) requestRow.get("IS_REQ_MONITOR_FOLLOWED");
				requestMode = (Long) requestRow.get("REQUEST_MODE");
				Row requestDetailsRow = dataObject.getRow("ADSMRequestDetails");
				reportSubCategory = (Integer) requestDetailsRow.get("SUB_CATEGORY");
				subject= (String) requestDetailsRow.get("SUBJECT");
				// The request mode decides which mapping table holds the raised id: the manual map
				// gives MANUAL_REQ_ID and the auto map gives AUTO_RAISED_ID. If there is no
				// mapping row, raisedRequestId stays 0.
				if (WorkFlowUtil.isManualRequest(requestMode)) {
					dataObject = CommonUtil.getPersistence().get(
							"ManualRaisedToRequestMap",
							new Criteria(Column.getColumn(
									"ManualRaisedToRequestMap", "REQUEST_ID"),
									requestId, 0));
					if (!dataObject.isEmpty()) {
						Row manualReqRow = dataObject
								.getRow("ManualRaisedToRequestMap");
						raisedRequestId = (Long) manualReqRow
								.get("MANUAL_REQ_ID");
					}
				} else {
					dataObject = CommonUtil.getPersistence().get(
							"AutoRaisedToRequestMap",
							new Criteria(Column.getColumn(
									"AutoRaisedToRequestMap", "REQUEST_ID"),
									requestId, 0));
					if (!dataObject.isEmpty()) {
						Row autoReqRow = dataObject
								.getRow("AutoRaisedToRequestMap");
						raisedRequestId = (Long) autoReqRow.get("AUTO_RAISED_ID");
					}
				}

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public ArrayList getActionDetailsForMacro(AdventNetResourceBundle rb){
		ArrayList<HashMap> multipleActions = new ArrayList<HashMap>();
		if(isReqMonitorFlow){
			// The request-monitor variant takes no resource bundle, so rb is used only for the
			// other flow.
			multipleActions = WFNotificationMacro.getRequestActionDetails(requestId);
		}else{
			multipleActions = WFNotificationMacro.getRequestActionDetails(requestId,rb);
		}
		return multipleActions;
	}
	
	public ArrayList getACCActionDetailsForMacro(Long requestId,AdventNetResourceBundle rb){
		// This uses the requestId argument rather than the field, together with this instance's
		// getInstantTaskDetails, which still follows the loaded flow flag.
		return WFNotificationMacro.getRequestActionDetails(requestId,this.getInstantTaskDetails(),rb);
	}

	/**
	 * Build Multiple Action list
	 */

	public void updateTaskAndInputDetails() {
		if (isReqMonitorFlow) {
			// This replaces the whole list, so lookups through getRequestActionDetails see only
			// the last load.
			multipleActionDetails = WorkFlow.getTaskAndInputDetails(requestId);
		} else {
			multipleActionDetails = TaskInputsUtil.getRequestActionDetails(requestId);
		}
	}

	/**
	 * Fetches Task Details Count uses Common or Fetches Columns Count of Task
	 * Details
	 * @param taskDetailsId
	 * @return
	 */
	public Long getTaskResultDetailsCount(Long taskDetailsId) {
		Long count = 0L;
		if (isReqMonitorFlow) {
			// In the request-monitor flow the count is per task; otherwise taskDetailsId is
			// ignored and the whole request is counted. Each result is narrowed to int and then
			// widened back to long.
			count = (long) WorkFlow.getViewReqMonitorTaskCount(taskDetailsId).intValue();
		} else {
			count = (long) WorkFlow.getViewReqResultCount(requestId).intValue();
		}
		return count;
	}
	
	/**
	 * Fetch the count of objects created for the corresponding Req Monitor task.
	 * @param taskDetailsId
	 * @return
	 */
	public Long getCreateUserTaskObjectCount(Long taskDetailsId){
		// A user creation id is found first, either from the task's CSV import result or from the
		// request's user creation row. Distinct USER_INDEX values for that id are then counted.
		// For example, naming rows with indexes 1, 1, 2 give 2. With no id found, 0 is returned.
		Long count = 0L;
		Long userCreationId = null;
		if(isReqMonitorFlow){
			try {
				Criteria crit = new Criteria(Column.getColumn("ReqMonitorTaskCSVImportResult", "REQ_MONITOR_TASK_ID"), taskDetailsId, 0);
				DataObject dataObj = CommonUtil.getPersistence().get("ReqMonitorTaskCSVImportResult",crit );
				if(!dataObj.isEmpty()){
					Row r = dataObj.getRow("ReqMonitorTaskCSVImportResult");
					userCreationId = (Long) r.get("USER_CREATION_ID");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}else{
			try {
				Criteria crit = new Criteria(Column.getColumn("ADSMWorkFlowUserCreation", "REQUEST_ID"), requestId, 0);
				DataObject dataObj = CommonUtil.getPersistence().get("ADSMWorkFlowUserCreation",crit );
				if(!dataObj.isEmpty()){
					Row r = dataObj.getRow("ADSMWorkFlowUserCreation");
					userCreationId = (Long) r.get("USER_CREATION_ID");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// Without a user creation id the count query is skipped, so the result stays 0.
		if(userCreationId != null){
			try{
				SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAUNamingAttributes"));
				Column col = Column.getColumn("ADSMAUNamingAttributes", "USER_INDEX");
				Criteria crit = new Criteria(Column.getColumn("ADSMAUNamingAttributes", "USER_CREATION_ID"), userCreationId, 0);
				Column countColumn = col.distinct();
				query.addSelectColumn(countColumn.count());
				query.setCriteria(crit);
				count = (long) DBUtil.getCount(query).intValue();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return count;
	}

	/**
	 * Marks a rejected robo mode request: cancels its task set schedulers and
	 * records the rejection on the auto raised request
	 */
	public void updateRejectRequestTaskStatus() {

		// Only robo-mode requests are handled; requestMode must be non-null here, which init
		// guarantees only when a request row was found.
		if (requestMode.compareTo(AutomationConstants.REQUEST_ROBO_MODE) == 0) {
			try {
				DataObject dataObject = null;
				// In the manual branch nothing is written back; only raisedRequestId is refreshed
				// from the manual mapping.
				if (WorkFlowUtil.isManualRequest(requestMode)) {
					dataObject = CommonUtil.getPersistence().get(
							"ManualRaisedToRequestMap",
							new Criteria(Column.getColumn(
									"ManualRaisedToRequestMap", "REQUEST_ID"),
									requestId, 0));

					if (!dataObject.isEmpty()) {
						Row manualReqRow = dataObject
								.getRow("ManualRaisedToRequestMap");
						raisedRequestId = (Long) manualReqRow
								.get("MANUAL_REQ_ID");

					}
					
				} else {
					// Task-set schedulers are stopped and committed before the auto request is
					// marked rejected.
					updateTaskSetSchedulerAndExecutionStatus();
					dataObject = CommonUtil.getPersistence().get(
							"AutoRaisedToRequestMap",
							new Criteria(Column.getColumn(
									"AutoRaisedToRequestMap", "REQUEST_ID"),
									requestId, 0));
					Row autoReqRow = (Row) dataObject
							.getRow("AutoRaisedToRequestMap");
					if (autoReqRow == null) {
						return;
					}
					raisedRequestId = (Long) autoReqRow.get("AUTO_RAISED_ID");
					
					// The auto request row is located through the AUTO_RAISED_ID just read from
					// the mapping table.
					dataObject = CommonUtil.getPersistence().get(
							"ADSMAutoRequests",
							new Criteria(Column.getColumn("ADSMAutoRequests",
									"AUTO_RAISED_ID"), raisedRequestId,
									0));
					
					Row autoRequestRow = dataObject.getFirstRow("ADSMAutoRequests");
					// END_TIME is stored as epoch milliseconds.
					autoRequestRow.set("END_TIME", System.currentTimeMillis() );
					autoRequestRow.set("STATUS_MESSAGE", "Request rejected");
					dataObject.updateRow(autoRequestRow);
					// A single update persists both the end time and the status message; any
					// failure is only printed.
					CommonUtil.getPersistence().update(dataObject);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public void updateTaskSetSchedulerAndExecutionStatus(){
		try {
			// Task sets are reached through ADSMRequestsToReqMonitorMap, so only those linked to
			// this request are fetched.
			Criteria criteria = new Criteria(Column.getColumn(
					"ADSMRequestsToReqMonitorMap", "REQUEST_ID"), requestId,
					0);
			SelectQuery query = new SelectQueryImpl(Table
					.getTable("ADSMReqMonitorTaskSet"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.addJoin(new Join("ADSMReqMonitorTaskSet",
					"ADSMRequestsToReqMonitorMap",
					new String[] { "REQ_MONITOR_ID" },
					new String[] { "REQ_MONITOR_ID" }, 2));
			query.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(query);

			// This filters the fetched rows in memory to task sets whose scheduler is still in the
			// started state; only their schedules are passed to enableDisableScheduler.
			Iterator iterator = dataObject.getRows("ADSMReqMonitorTaskSet",
					new Criteria(Column.getColumn("ADSMReqMonitorTaskSet",
							"EXECUTION_STATUS"),
							WorkFlowUtil.TASKSET_SCHEDULER_STARTED,
							0));

			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				Long scheduleId = (Long) row.get("SCHEDULE_ID");
				// The WorkFlow scheduler task id is looked up again for every row.
				Long taskId = SchedulerUtil.getTaskID("WorkFlow");
				SchedulerHandler.enableDisableScheduler(scheduleId, taskId,
						4);
				
			}

			// All task sets of the request, not only the started ones, are set to committed and
			// marked executed, and one update writes them all.
			iterator = dataObject.getRows("ADSMReqMonitorTaskSet");
			while (iterator.hasNext()) {
				Row updateTaskSetRow = (Row) iterator.next();
				updateTaskSetRow.set("EXECUTION_STATUS",
						WorkFlowUtil.TASKSET_SCHEDULER_COMMITED);
				updateTaskSetRow.set("IS_EXECUTED", true);
				dataObject.updateRow(updateTaskSetRow);
			}
			CommonUtil.getPersistence().update(dataObject);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}


	/**
	 * Returns Request Identifier
	 * @return
	 */
	public Long getRequestId() {
		return requestId;
	}

	public Long getRaisedRequestId() {
		return raisedRequestId;
	}

	/**
	 * taskDetailsId is read as REQ_MONITOR_TASK_ID in the request-monitor flow and as RADetails_ID
	 * otherwise. The result is null when no row matches or the lookup fails.
	 */
	public Long getRequestAction(Long taskDetailsId) {
		Long requestAction = null;
		if (isReqMonitorFlow) {

			try {
				DataObject dataObj = CommonUtil.getPersistence().get(
						"ADSMReqMonitorTask",
						new Criteria(Column.getColumn("ADSMReqMonitorTask",
								"REQ_MONITOR_TASK_ID"), taskDetailsId,
								0));
				if (dataObj != null && !dataObj.isEmpty()) {
					Row row = dataObj.getRow("ADSMReqMonitorTask");
					requestAction = (Long) row.get("REQUEST_ACTION");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		} else {

			try {
				DataObject dataObj = CommonUtil.getPersistence().get(
						"ADSMRequestActionDetails",
						new Criteria(Column.getColumn("ADSMRequestActionDetails",
								"RADetails_ID"), taskDetailsId,
								0));
				if (dataObj != null && !dataObj.isEmpty()) {
					Row row = dataObj
							.getRow("ADSMRequestActionDetails");
					requestAction = (Long) row.get("REQUEST_ACTION");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
		return requestAction;
	}

	public ArrayList<HashMap> getMultipleActionDetails() {
		return multipleActionDetails;
	}

	public HashMap getRequestActionDetails(Long reqTaskDetailsId) {

		HashMap resultMap = null;
		// The first entry whose "taskDetailsId" equals the argument is returned; null means no
		// match. A null argument, or an entry without that key, throws in compareTo.
		for (HashMap singleAction : multipleActionDetails) {
			Long taskDetailsId = (Long) singleAction.get("taskDetailsId");
			if (reqTaskDetailsId.compareTo(taskDetailsId) == 0) {
				resultMap = singleAction;
				break;
			}

		}
		return resultMap;
	}
	
	
	public HashMap getRequestUserCreationDetails(Long reqActionId){
		HashMap resultMap = new HashMap<>();
		// In the request-monitor flow the lookup is per task action; otherwise reqActionId is
		// ignored and the whole request is used.
		if(isReqMonitorFlow){
			resultMap = WorkFlowCommit.getReqTaskUserCreationDetails(reqActionId); 
		}else{
			resultMap = WorkFlowCommit.getRequestUserCreationDetails(requestId);
		}
		return resultMap;
	}

	/**
	 * Returns Sorted Task Result 
	 * @param taskDetailsId
	 * @param requestProperties
	 * @param columnList
	 * @return
	 */
	public ArrayList getRequestResult(Long taskDetailsId,Hashtable requestProperties,ArrayList<HashMap> columnList) {
		ArrayList resultList = null;
		// requestProperties must hold RANGE as an Integer and FROM_INDEX as a Long, because both
		// are unboxed below; a missing entry throws.
		Integer range = (Integer)requestProperties.get("RANGE");
		Long startIndex = (Long)requestProperties.get("FROM_INDEX");
		String ascending = (String)requestProperties.get("ascending");
		Integer sortAttributeId = (Integer)requestProperties.get("attributeId");
		String detailsTableName = WorkFlowUtil.getDetailsTableName(requestId);
		if (isReqMonitorFlow) {
			// The request-monitor path runs as CommonUtil.ADMIN_LOGIN_ID and gets a fresh empty
			// Hashtable.
			resultList = WorkFlow.getReqMonitorTaskIdResult(taskDetailsId,requestId,startIndex.intValue(),
					range.intValue(),sortAttributeId,columnList,ascending,detailsTableName,new Hashtable(),CommonUtil.ADMIN_LOGIN_ID);
		} else {
			resultList = WorkFlow.getRequestResult(requestId, startIndex
					.intValue(), range, null, columnList, sortAttributeId, ascending,
					detailsTableName,new Hashtable());
		}
		return resultList;
	}
	
	
	/**
	 * This overload has no paging or sorting and uses export-style retrieval for non-monitor
	 * requests.
	 */
	public ArrayList getRequestResult(Long taskDetailsId,ArrayList<Properties> columnList) {
		ArrayList resultList = null;
		String detailsTableName = WorkFlowUtil.getDetailsTableName(requestId);
		if (isReqMonitorFlow) {
			resultList = WorkFlow.getReqMonitorTaskIdResult(taskDetailsId,requestId,columnList,detailsTableName,new Hashtable());
		} else {
			resultList = WorkFlow.getRequestResultToExport(requestId, columnList,new Hashtable());
		}
		return resultList;
	}
	
	public boolean isReqMonitorFlow() {
		return isReqMonitorFlow;
	}
	
    public String getSubject() {
		return subject;
	}

	private Long requestId = 0L;
	
	/**
	 * This stays 0 until a manual or auto mapping row is found.
	 */
	private Long raisedRequestId = 0L;
	
	private boolean isPolicyBasedRequest = false;
	
	/**
	 * Because this defaults to true, an instance that is not initialised or has no request row
	 * takes the request-monitor branches.
	 */
	private boolean isReqMonitorFlow = true;
	
	private Long requestMode = 0L;
	
	/**
	 * The empty list from the constructor is replaced by updateTaskAndInputDetails.
	 */
	private ArrayList<HashMap> multipleActionDetails = null;

	private Integer reportSubCategory;

	private String subject=null;
}
