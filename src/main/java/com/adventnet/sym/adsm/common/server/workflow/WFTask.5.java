/*
 * Holds the identifiers and flags of one workflow request or request-monitor task, and sends each
 * result, count, column, sort and export lookup to the matching WorkFlow, WFAttributeHandler or
 * WorkFlowUtil query. The flags decide the path in a fixed order: isACCTaskResultFlow first, then
 * isCVCRequest, then isReqMonitorFlow, and otherwise the plain request path keyed only by
 * requestId. Most fields have package or protected access and no setter here. requestActionId must
 * be filled in before the report, count and result methods run, and setReportId must come after
 * it. The paged, count and export methods choose the same details table: O365Groups or O365Users
 * for Office 365 actions, otherwise the table WorkFlowUtil gives for the request.
 */
package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroHandler;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroUtil;
import com.adventnet.sym.adsm.common.server.workflow.businessworkflow.BusinessWorkflowRule;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

public class WFTask {

	/**
	 * Key for every request-monitor lookup; it starts at 1 until setReqMonitorTaskId or
	 * same-package code replaces it.
	 */
	Long reqMonitorTaskId=1L;
	private Long requestId = 1L;
	/**
	 * Starts true, so unless it is cleared every lookup takes the request-monitor path rather than
	 * the plain request path.
	 */
	private boolean isReqMonitorFlow=true;
	/**
	 * Checked before isCVCRequest and isReqMonitorFlow in the result methods, so when it is true
	 * it wins even while the monitor flag is still true.
	 */
	private boolean isACCTaskResultFlow=false;


    /**
     * Reads the request's rule id, WFStatus and WFCount from WorkFlow and asks that rule for the
     * next workflow element; a null WFStatus gives false without consulting the rule.
     */
    public boolean isAllowToRunSuccessiveTask() {
        boolean isAllow = false;
        HashMap requestDetails = WorkFlow.getRequestWorkflowDetails(requestId);
        Long ruleId = (Long) requestDetails.get("ruleId");
        Integer wFstatusId =  (Integer) requestDetails.get("WFStatus");
        Long wFCount = (Long) requestDetails.get("WFCount");
        Integer currentWorkFlow=0;
       	if(wFstatusId!=null){
       		currentWorkFlow= BusinessWorkflowRule.getBusinessWorkflowRule(ruleId).getNextElement(wFstatusId, wFCount);
       		// Only a next element of 0 on a task that has not run yet allows the successive task;
       		// any other element, or isExecuted being true, keeps the result false.
       		if( currentWorkFlow==0 && !isExecuted){
       			isAllow = true;
       		}
       	}
        return isAllow;
    }

    
    /**
     * Finds the USER_CREATION_ID behind this task and turns it into an object count according to
     * requestActionId; any lookup failure or unmatched action leaves the count at 0.
     */
    public Long getCreateUserTaskObjectCount () {
    	Long count = 0L;
    	Long userCreationId = null;
    	// A monitor task stores its creation id in ReqMonitorTaskCSVImportResult keyed by
    	// reqMonitorTaskId, while a plain request stores it in ADSMWorkFlowUserCreation keyed by
    	// requestId; only the first matching row is read.
    	if(isReqMonitorFlow){
    		try {
    			Criteria crit = new Criteria(Column.getColumn("ReqMonitorTaskCSVImportResult", "REQ_MONITOR_TASK_ID"),reqMonitorTaskId, 0);
        		DataObject dataObj = CommonUtil.getPersistence().get("ReqMonitorTaskCSVImportResult", crit);
        		if(!dataObj.isEmpty()) {
        			Row r = dataObj.getRow("ReqMonitorTaskCSVImportResult");
        			userCreationId = (Long)r.get("USER_CREATION_ID");
        		}
			} catch (Exception ex) {
				// The exception is only printed, so userCreationId stays null and the method falls
				// through to return 0.
				ex.printStackTrace();
			}
    	}
    	else{
    		try {
    			Criteria crit = new Criteria(Column.getColumn("ADSMWorkFlowUserCreation", "REQUEST_ID"),requestId, 0);
        		DataObject dataObj = CommonUtil.getPersistence().get("ADSMWorkFlowUserCreation", crit);
        		if(!dataObj.isEmpty()) {
        			Row r = dataObj.getRow("ADSMWorkFlowUserCreation");
        			userCreationId = (Long)r.get("USER_CREATION_ID");
        		}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
    	}
    	
    	// Without a creation id neither branch runs; requestActionId is still compared only inside
    	// this block, so it is not read when no id was found.
    	if(userCreationId != null) {
       		if(requestActionId.compareTo(WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID) == 0) {
       			try {
       				// Counts distinct USER_INDEX values rather than rows, so several attribute
       				// rows for the same user count once; for example rows with indexes 1, 1 and 2
       				// give 2.
       				SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAUNamingAttributes"));
       				Column col = Column.getColumn("ADSMAUNamingAttributes", "USER_INDEX");
       				Criteria crit = new Criteria(Column.getColumn("ADSMAUNamingAttributes", "USER_CREATION_ID"),userCreationId, 0);
       				Column countColumn  = col.distinct();
       				query.addSelectColumn(countColumn.count());
       				query.setCriteria(crit);
       				count = (long) DBUtil.getCount(query).intValue();
       			} catch (Exception ex) {
       				ex.printStackTrace();
				}
       		}
       		else if(requestActionId.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) == 0||requestActionId.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID) == 0||requestActionId.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) == 0||requestActionId.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) == 0||requestActionId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0||requestActionId.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID) == 0||requestActionId.compareTo(WorkFlowUtil.MODIFY_GROUP_ACTION_ID) == 0||requestActionId.compareTo(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE) == 0){
       			// For the listed create and modify actions the total comes from the bulk object
       			// details stored under the creation id; any other action keeps 0.
       			count = (long) FcLayoutViewHandler.getBulkObjectDetailsTotalCount(userCreationId);
       		}
       	}
    	return count;
    }

    /**
     * Same lookup as the no-argument version, except that for the bulk create and modify actions
     * the count can be limited to the objects the given login handles through an assignee macro.
     */
    public Long getCreateUserTaskObjectCount (Long loginId) {
    	Long count = 0L;
    	Long userCreationId = null;
    	
    	if(isReqMonitorFlow){
    		try {
    			Criteria crit = new Criteria(Column.getColumn("ReqMonitorTaskCSVImportResult", "REQ_MONITOR_TASK_ID"),reqMonitorTaskId, 0);
        		DataObject dataObj = CommonUtil.getPersistence().get("ReqMonitorTaskCSVImportResult", crit);
        		if(!dataObj.isEmpty()) {
        			Row r = dataObj.getRow("ReqMonitorTaskCSVImportResult");
        			userCreationId = (Long)r.get("USER_CREATION_ID");
        		}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
    	}
    	else{
    		try {
    			Criteria crit = new Criteria(Column.getColumn("ADSMWorkFlowUserCreation", "REQUEST_ID"),requestId, 0);
        		DataObject dataObj = CommonUtil.getPersistence().get("ADSMWorkFlowUserCreation", crit);
        		if(!dataObj.isEmpty()) {
        			Row r = dataObj.getRow("ADSMWorkFlowUserCreation");
        			userCreationId = (Long)r.get("USER_CREATION_ID");
        		}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
    	}
    	
    	
    	if(userCreationId != null) {
       		if(requestActionId.compareTo(WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID) == 0) {
       			try {
       				SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAUNamingAttributes"));
       				Column col = Column.getColumn("ADSMAUNamingAttributes", "USER_INDEX");
       				Criteria crit = new Criteria(Column.getColumn("ADSMAUNamingAttributes", "USER_CREATION_ID"),userCreationId, 0);
       				Column countColumn  = col.distinct();
       				query.addSelectColumn(countColumn.count());
       				query.setCriteria(crit);
       				count = (long) DBUtil.getCount(query).intValue();
       			} catch (Exception ex) {
       				ex.printStackTrace();
				}
       		}
       		else if(requestActionId.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) == 0||requestActionId.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID) == 0||requestActionId.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) == 0||requestActionId.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) == 0||requestActionId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0||requestActionId.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID) == 0||requestActionId.compareTo(WorkFlowUtil.MODIFY_GROUP_ACTION_ID) == 0||requestActionId.compareTo(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE) == 0){

       			// The macro check happens only for the bulk actions; the attribute-modification
       			// branch above counts all users whatever the login.
       			Hashtable macroHash = WFAssigneeMacroUtil.getMacroBasedTechnicianHash(requestId, loginId);
       			Boolean isMacroBasedTechnician = (Boolean)macroHash.get("IS_ASSIGNED_BY_MACRO");
       			// When the technician was assigned by a macro, the count is the size of that
       			// technician's object table and the method returns at once, or 0 when the handler
       			// returns null; the IS_ASSIGNED_BY_MACRO entry is unboxed, so it must be present.
       			if (isMacroBasedTechnician) {
       				String macro = (String)macroHash.get("MACRO");
       				Hashtable hash = WFAssigneeMacroHandler.getObjectsForTechnician(macro, requestId, loginId);
       				if (hash != null) {
       					return (long)hash.size();
       				}
       				else {
       					return 0L;
       				}
       			}
       			else {
       				count = (long) FcLayoutViewHandler.getBulkObjectDetailsTotalCount(userCreationId);
       			}
       		}
       	}
    	return count;
    }
    
    /**
     * Starts as the enable/disable user report id and changes only through setReportId.
     */
    private Integer reportId = ReportsUtil.ENABLE_DISABLE_USER_MGMT_REPORT_ID;
    ArrayList<AdmpInput> inputList = new ArrayList<AdmpInput>();
    /**
     * Reads requestActionId, so call it only after that field is set; before that the default
     * report id stays in place.
     */
    public void setReportId () {
    	reportId = ReportsUtil.getRequestReportId(requestActionId);
    } 
    
    public Integer getReportId () {
    	return reportId;
    
    }
    
        
    
    /**
     * Monitor tasks export by report id, after the pre-execution mapping, and request; plain
     * requests export by request alone.
     */
    public ArrayList<Properties> getAttributeListForExport(){
    	ArrayList<Properties> columnList = new ArrayList<Properties>();
    	if(isReqMonitorFlow){
    		int report_id=reportId;
    		// Before execution, map the report to its request-status variant
    		if(!isExecuted){
    			// For example a task with reportId 46 that has not run exports with report 72,
    			// while an executed task keeps 46; ids not listed pass through unchanged.
    			switch(reportId){
    			case 46:
    				report_id = 72;
    				break;
    			case 47:
    				report_id = 73;
    				break;
    			case 65:
    				report_id = 74;
    				break;
    			case 8058:
					report_id = 75;
					break;
    			case 8062:
					report_id = 76;
					break;
				default : break;
    			}
    		}
    		// Action columns are requested only in access-certification request mode.
    		boolean isActionNeeded = requestMode.equals(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE);
    		columnList = WFAttributeHandler.getInstance().getAttributeListForExport(report_id, requestId, isActionNeeded);
    	} else {
    		columnList = WFAttributeHandler.getInstance().getAttributeListForExport(requestId);
    	}
    	return columnList;
    }
    
    /**
     * Builds the result grid columns with the same report id mapping as the export list, then
     * decides whether the message column and the action columns are shown.
     */
    public ArrayList<HashMap> getColumnList(){
		ArrayList<HashMap> columnList = new ArrayList<HashMap>();
		if(isReqMonitorFlow){
    		int report_id=reportId;
    		// Before execution, map the report to its request-status variant
    		if(!isExecuted){
    			switch(reportId){
    			case 46:
    				report_id = 72;
    				break;
    			case 47:
    				report_id = 73;
    				break;
    			case 65:
    				report_id = 74;
    				break;
    			case 8058:
					report_id = 75;
					break;
    			case 8062:
					report_id = 76;
					break;
				default : break;
    			}
    		}
    		boolean includeMessageColumn=true;
    		// The check uses the mapped id, so it applies to report 8011 whether or not the task
    		// has run.
    		if(report_id == 8011)
    		{
    			includeMessageColumn=false;
    		}
    		boolean isActionNeeded=false;
    		// In access-certification mode the action column is added, and the message column is
    		// dropped until the request's workflow status equals the committed status.
    		if(requestMode.equals(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE)){
    			isActionNeeded = true;
    			Integer wfStatusId = WorkFlowUtil.getWorkflowStatus(requestId);
    			if(wfStatusId.compareTo(WorkFlowUtil.WORKFLOW_STATUS_COMMITED)!=0){
    				includeMessageColumn = false;
    			}
    		}
    		
    		columnList = WFAttributeHandler.getInstance().getModifiedColumns(report_id, includeMessageColumn, isActionNeeded);
    	} else {
    		columnList = WFAttributeHandler.getInstance().getDefaultViewRequestColumnList(requestId);
    	}
    	return columnList;
	}

	/**
	 * Unlike the column methods, the monitor branch sorts by reportId without the pre-execution
	 * mapping.
	 */
	public Integer getSortColumnId(){
    	Integer attribId = 0;
    	if(isReqMonitorFlow){
    		attribId = WorkFlowUtil.getModifiedSortColumnId(reportId);
    	} else {
    		attribId = WorkFlowUtil.getDefaultSortColumnId(requestId);
    	}
    	return attribId;
    }

	
    public ArrayList getRequestResultRows(Hashtable requestProperties, ArrayList<HashMap> columnList, Hashtable multipleValuesSids) {
    	// Uses the administrator login id, so the rows are fetched as the administrator would see
    	// them.
    	return getRequestResultRows(requestProperties, columnList, multipleValuesSids, CommonUtil.ADMIN_LOGIN_ID);
    }
    
    /**
     * Reads paging, sort, search and filter options from requestProperties and fetches one page of
     * result rows through the flag-selected path; FROM_INDEX must be present because it is unboxed
     * with intValue.
     */
    public ArrayList getRequestResultRows(Hashtable requestProperties, ArrayList<HashMap> columnList, Hashtable multipleValuesSids, Long loginId) {
    	ArrayList resultList = null;
    	Integer range = (Integer)requestProperties.get("RANGE");
    	Long startIndex = (Long)requestProperties.get("FROM_INDEX");
    	String ascending = (String)requestProperties.get("ascending");    	
    	Integer sortAttributeId = (Integer)requestProperties.get("attributeId");
    	// A missing preventSelfCertification key means false; searchText and statusFilter stay
    	// null when absent, and m365AccountName becomes an empty string.
    	boolean preventSelfCertification = requestProperties.containsKey("preventSelfCertification") ? (boolean)requestProperties.get("preventSelfCertification") : false;
    	String searchText = null;
    	if(requestProperties.containsKey("searchText"))
    	{
    		searchText = (String)requestProperties.get("searchText");
    	}
		String statusFilter = null;
		if(requestProperties.containsKey("statusFilter"))
		{
			statusFilter = (String)requestProperties.get("statusFilter");
		}
		String m365AccountName=(String)requestProperties.getOrDefault("m365AccountName", "");
		String detailsTableName = null;
    	// Office 365 management actions and Office 365 access-certification revoke actions read
    	// from the O365 tables, with group actions using O365Groups and all others O365Users.
    	if(WorkFlowUtil.isO365MgmtAction(requestActionId) || ACCConstants.O365_ACC_REVOKE_WF_ACTION_IDS.contains(requestActionId)) {
    		if(Arrays.asList(WorkFlowUtil.O365_GROUP_MGMT_ACTION_IDS).contains(requestActionId) || ACCConstants.O365_ACC_GROUP_REVOKE_WF_ACTION_IDS.contains(requestActionId)) {
    			detailsTableName = "O365Groups";
    		}
    		else {
    			detailsTableName = "O365Users";
    		}
    	}
    	else {
    		detailsTableName = WorkFlowUtil.getDetailsTableName(requestId);
    	}
    	
    	// Only the ACC path receives the group-view option, domain name and Office 365 account
    	// name, and the plain request path ignores the search text, login and status filter.
    	if(isACCTaskResultFlow){
    		Boolean isGroupView = (Boolean)requestProperties.get("isGroupView");
    		resultList = WorkFlow.getACCReqMonitorTaskIdResult(reqMonitorTaskId, requestId, startIndex.intValue(), range, sortAttributeId, columnList, ascending, detailsTableName, multipleValuesSids, loginId, searchText, preventSelfCertification, statusFilter, domainName, isGroupView, requestActionId,m365AccountName);
    	} else if(isCVCRequest) {
    		resultList  = WorkFlow.getCVCReqMonitorTaskIdResult(reqMonitorTaskId, reqCVCDataId, reportSubcategory, startIndex.intValue(), range, columnList, multipleValuesSids, rb, loginId, requestId);
        }else if(isReqMonitorFlow){
    		resultList = WorkFlow.getReqMonitorTaskIdResult(reqMonitorTaskId, requestId, startIndex.intValue(), range, sortAttributeId, columnList, ascending, detailsTableName, multipleValuesSids, loginId, searchText,preventSelfCertification,statusFilter);
    	} else {
    		resultList = WorkFlow.getRequestResult(requestId, startIndex.intValue(), range, null, columnList, sortAttributeId, ascending, detailsTableName, multipleValuesSids);
    	}
    	return resultList;
    }
    
    /**
     * Counts the rows the paged query would return; isACCTaskResultFlow is not consulted, so ACC
     * tasks still in the monitor flow are counted by the monitor query.
     */
    public Long getRequestResultRowsCount(Hashtable requestProperties, ArrayList<HashMap> columnList, Hashtable multipleValuesSids, Long loginId) {
    	Long count = null;
    	String ascending = (String)requestProperties.get("ascending");
    	Integer sortAttributeId = (Integer)requestProperties.get("attributeId");
    	boolean preventSelfCertification = requestProperties.containsKey("preventSelfCertification") ? (Boolean)requestProperties.get("preventSelfCertification") : false;
    	String searchText = null;
    	if(requestProperties.containsKey("searchText"))
    	{
    		searchText = (String)requestProperties.get("searchText");
    	}
    	String detailsTableName = null;
    	if(WorkFlowUtil.isO365MgmtAction(requestActionId) || ACCConstants.O365_ACC_REVOKE_WF_ACTION_IDS.contains(requestActionId)) {
    		if(Arrays.asList(WorkFlowUtil.O365_GROUP_MGMT_ACTION_IDS).contains(requestActionId) || ACCConstants.O365_ACC_GROUP_REVOKE_WF_ACTION_IDS.contains(requestActionId)) {
    			detailsTableName = "O365Groups";
    		}
    		else {
    			detailsTableName = "O365Users";
    		}
    	}
    	else {
    		detailsTableName = WorkFlowUtil.getDetailsTableName(requestId);
    	}
    	
    	// CVC requests and plain requests are both counted by getReqActionResultCount with the
    	// login id, and the sort and search options go unused for them.
    	if(!isCVCRequest && isReqMonitorFlow) {
			count = WorkFlow.getReqMonitorTaskIdResultCount(reqMonitorTaskId, requestId, sortAttributeId, columnList, ascending, detailsTableName, multipleValuesSids, loginId, searchText, preventSelfCertification);
		} else {
			count = getReqActionResultCount(loginId);
		}
		return count;
    }
    
    /**
     * Always uses the request-monitor fetcher whatever the flags say; null properties give range
     * and start index -1, but a non-null table must contain FROM_INDEX.
     */
    public ArrayList getRequestModifyPermissionResultRows(Hashtable requestProperties, ArrayList<HashMap> columnList, Long loginId) {
    	ArrayList resultList = null;
    	Integer range = -1;
    	Long startIndex = -1L;
		if(requestProperties != null ) {
			range = (Integer)requestProperties.get("RANGE");
			startIndex = (Long)requestProperties.get("FROM_INDEX");
		}
    	
		resultList = WorkFlow.getReqMonitorTaskIdResult(reqMonitorTaskId, requestId, startIndex.intValue(), range, columnList, loginId);
    	return resultList;
    }

	
	/**
	 * Export variant of getRequestResultRows: the same flag order and details table choice, with
	 * no paging, and statusFilter taken as an Integer instead of a String.
	 */
	public ArrayList getRequestResult(ArrayList<Properties> columnList, Hashtable multipleValuesSids, Integer attributeId, String ascending, Long loginId, String searchText, Integer statusFilter, Boolean isGroupView){
        ArrayList resultList = null;
        String detailsTableName = null;
        if(WorkFlowUtil.isO365MgmtAction(requestActionId) || ACCConstants.O365_ACC_REVOKE_WF_ACTION_IDS.contains(requestActionId)) {
    		if(Arrays.asList(WorkFlowUtil.O365_GROUP_MGMT_ACTION_IDS).contains(requestActionId) || ACCConstants.O365_ACC_GROUP_REVOKE_WF_ACTION_IDS.contains(requestActionId)) {
    			detailsTableName = "O365Groups";
    		}
    		else {
    			detailsTableName = "O365Users";
    		}
    	}
    	else {
    		detailsTableName = WorkFlowUtil.getDetailsTableName(requestId);
    	}
        if(isACCTaskResultFlow){
        	resultList = WorkFlow.getACCReqMonitorTaskIdExportResult(reqMonitorTaskId, requestId, columnList, detailsTableName, multipleValuesSids, attributeId, ascending, loginId, searchText,statusFilter, isGroupView);
        } else if(isCVCRequest) {
        	resultList  = WorkFlow.getCVCReqMonitorTaskIdResult(reqMonitorTaskId, reqCVCDataId, reportSubcategory, columnList, multipleValuesSids, rb, loginId, requestId);
        } else if(isReqMonitorFlow){
        	resultList = WorkFlow.getReqMonitorTaskIdResult(reqMonitorTaskId, requestId, columnList, detailsTableName, multipleValuesSids, attributeId, ascending, loginId, searchText, statusFilter);
        } else {
        	resultList = WorkFlow.getRequestResultToExport(requestId, columnList, multipleValuesSids, attributeId, ascending);
        }
        return resultList;
    }

	/**
	 * Method to get request action id
	 */
	public Long getRequestActionId(){
		return this.requestActionId;
	}

	public Long getReqMonitorTaskId(){
		return this.reqMonitorTaskId;
	}
		
	public void setReqMonitorTaskId(Long reqMonitorTaskId)
	{
		this.reqMonitorTaskId = reqMonitorTaskId;
	}
	
	public Long getReqMonitorTaskSetId(){
		return this.reqMonitorTaskSetId;
	}
    
    public String getReqActionName()
    {
		return this.reqActionName;
	}

    public String getSubCategoryName()
	{
		return this.subCategoryName;
	}

    public String getListenerClassName()
	{
		return this.listenerClassName;
	}
	
	public Long getActionId()
	{
		return this.actionId;
	}
	
    public Integer getReportSubcategory()
	{
		return this.reportSubcategory;
	}

    public Integer getReportCategory()
	{
		return this.reportCategory;
	}

	public boolean isReqMonitorFlow() {
		return this.isReqMonitorFlow;
	}
	
	public boolean isCVCRequest() {
		return this.isCVCRequest;
	}
	
	public Long getRequestId()
	{
		return this.requestId;
	}
	
	public boolean isACCTaskResultFlow(){
		return this.isACCTaskResultFlow;
	}
	
	public ArrayList<AdmpInput> getInputList(){
	    return this.inputList;
	}

	/**
	 * An empty value is replaced by "-" and stored back, so later calls also return "-".
	 */
	public String getReqActionInputDisplayValue() {
		if(reqActionInputDisplayValue.equals("")) {
			reqActionInputDisplayValue = "-";
		}
		return reqActionInputDisplayValue;
	}

	public void setReqActionInputDisplayValue (String reqActionInputDisplayValue) {
		this.reqActionInputDisplayValue = reqActionInputDisplayValue;
	}
	
	public Long getReqCVCDataId(){
		return this.reqCVCDataId;
	}

	/**
	 * Starts null and is compared or looked up by the report, count, column and result methods, so
	 * it must be assigned before they run.
	 */
	Long requestActionId = null;
    Long reqMonitorTaskSetId = 1L;
	String reqActionName = "";
	String reqActionInputDisplayValue = "";
	String subCategoryName ="";
	String listenerClassName = "";
	Long actionId = null;
	Boolean isCVCRequest = false ;
	Long reqCVCDataId = null;
	AdventNetResourceBundle rb = null;
	Integer reportSubcategory = null;
	Integer reportCategory = null;
	/**
	 * Switches off the pre-execution report mapping and blocks isAllowToRunSuccessiveTask once
	 * true.
	 */
	protected boolean isExecuted=false;
	private String domainName="";
	/**
	 * Compared with the access-certification request mode to decide whether action columns are
	 * included; the default 0 applies when nothing assigns it.
	 */
	private Long requestMode = 0L;
	
}
