/*
 * Builds, for one workflow request and one login ID, a snapshot of where the request stands and
 * what that login may do with it. The constructor runs init, which loads the request details from
 * WorkFlow and resolves the next workflow status through the request's BusinessWorkflowRule. It
 * then checks the technician mapping table for an assignment, asks WorkFlowUtil whether the status
 * may be changed, and reads the board members of the next status. Later calls (the getters,
 * isAllowToModifyRequestData and serializeToJsonObject) read only these cached fields, apart from
 * a fresh query for executor board members. Nothing is refreshed after construction, so a changed
 * request needs a new instance.
 */
package com.adventnet.sym.adsm.common.server.workflow.businessworkflow;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlow;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleConstants;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class will hold core functionalities of a workflow such as currentStatus, getNextLevelBoardMembers, authorization check for tasks etc.
 */
public class BusinessWorkflow {

    private Long requestId = null;
    private Integer requestStatus = null;
    private Integer currentWorkFlowStatus = null;
    private Integer nextWorkflowStatus = null;
    private boolean isAssignedToNextLevelBoardMember = false;
    private boolean isAuthorizeToMangeRequest = false;
    private ArrayList<Long> nextLevelBoardMemberList = null;
    private Long loginId = null;
    private Long requestorId = null;
    private boolean isRequestorOfThisRequest = false;
    private boolean isAllowToModifyWorkflowStatus = false;
    
    /**
     * The member list is created before init runs because getNextLevelBoardMembers appends to it
     * rather than assigning it.
     */
    public BusinessWorkflow(Long requestId,Long loginId){
        this.requestId = requestId;
        this.loginId = loginId;
        this.nextLevelBoardMemberList = new ArrayList<Long>();
        init();
    }

    /**
     * Order matters here: nextWorkflowStatus must be set before isAllowToModifyWorkflowStatus and
     * getNextLevelBoardMembers, since both use it as input.
     */
    private void init() {
        HashMap requestDetails = WorkFlow.getRequestDetails(requestId, loginId);
        this.currentWorkFlowStatus = (Integer)  requestDetails.get("WFStatus");
        this.requestStatus = (Integer) requestDetails.get("requestStatus");
        Long ruleId =  (Long) requestDetails.get("ruleId");
        Long wFCount = (Long) requestDetails.get("WFCount");
        this.requestorId = (Long) requestDetails.get("requestor_id");
        // compareTo compares the numeric values, not the Long references, so equal IDs from
        // different boxes still mark the login as the requestor; a null loginId leaves the flag
        // false.
        if(loginId !=null && requestorId.compareTo(loginId)==0){
            isRequestorOfThisRequest = true;
        }
        // The next status is derived from the current status together with the WFCount value,
        // using the rule attached to the request.
        this.nextWorkflowStatus = BusinessWorkflowRule.getBusinessWorkflowRule(ruleId).getNextElement(this.currentWorkFlowStatus,wFCount);
        // The query also sets isAuthorizeToMangeRequest as a side effect, so after init both flags
        // hold the result of the same assignment lookup.
        isAssignedToNextLevelBoardMember = isAuthorisedToManageRequest();
        isAllowToModifyWorkflowStatus = WorkFlowUtil.isAllowToModifyWorkflowStatus(requestId, loginId, nextWorkflowStatus);
        getNextLevelBoardMembers();
    }

    /**
     * Checks whether the logged-in technician is assigned to this request (excluding "not assigned" exclusions).
     * @return true if at least one matching assignment exists
     */
    private Boolean isAuthorisedToManageRequest() {
        Connection connection = null;
        DataSet dataSet = null;
        boolean isAssignedToAnyOne = false;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMRequests"));
            query.addJoin(new Join("ADSMRequests", "WFRequestVsTechnicianMapping",
                    new String[] { "REQUEST_ID" }, new String[] { "REQUEST_ID" }, 1));
            query.addSelectColumn(Column.getColumn("ADSMRequests", "REQUEST_ID"));
            query.addSelectColumn(Column.getColumn("WFRequestVsTechnicianMapping", "LOGIN_ID"));
            query.addSelectColumn(Column.getColumn("WFRequestVsTechnicianMapping", "WORKFLOW_STATUS"));
            // The row must belong to this request and this login, and its EXCLUDE_TYPE is compared
            // against EXCLUDED_NOT_ASSIGNED so that rows marked not assigned do not count.
            query.setCriteria(new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"),
                    this.requestId, 0)
                    .and(Column.getColumn("WFRequestVsTechnicianMapping", "LOGIN_ID"), this.loginId,
                            0)
                    .and(Column.getColumn("WFRequestVsTechnicianMapping", "EXCLUDE_TYPE"),
                            WFRuleConstants.EXCLUDED_NOT_ASSIGNED, 1));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            // A single returned row is enough to grant the flag; any query failure is printed and
            // leaves the result false.
            while (dataSet.next()) {
                isAssignedToAnyOne = true;
                this.isAuthorizeToMangeRequest = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs whether or not the query failed, so the pooled connection is always handed
            // back.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return isAssignedToAnyOne;
    }

    /**
     * Returns the LOGIN_IDs of the executor board; it queries on every call, and a
     * DataAccessException yields an empty list instead of an error.
     */
    private ArrayList getLastLevelBoardMembers() {
        ArrayList lastLevelMemberList = new ArrayList();
        try {
            DataObject datatObject = CommonUtil.getPersistence().get(WorkFlowUserHandler.ADSM_BOARD_MEMBERS,
                    new Criteria(Column.getColumn(WorkFlowUserHandler.ADSM_BOARD_MEMBERS, "BOARD_ID"),
                            WorkFlowUserHandler.EXECUTOR_BOARD_ID, 0));
            if (!datatObject.isEmpty()) {
                Iterator iterator = datatObject.getRows(WorkFlowUserHandler.ADSM_BOARD_MEMBERS);
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    lastLevelMemberList.add((Long) row.get("LOGIN_ID"));
                }
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        return lastLevelMemberList;
    }
    
    /**
     * The next workflow status value is used directly as the BOARD_ID, so the members collected
     * are those of the board matching that status; on a DataAccessException the list stays empty.
     */
    private void getNextLevelBoardMembers() {
        try {
            DataObject datatObject = CommonUtil.getPersistence().get(WorkFlowUserHandler.ADSM_BOARD_MEMBERS,
                    new Criteria(Column.getColumn(WorkFlowUserHandler.ADSM_BOARD_MEMBERS, "BOARD_ID"),
                            nextWorkflowStatus, 0));
            if (!datatObject.isEmpty()) {
                Iterator iterator = datatObject.getRows(WorkFlowUserHandler.ADSM_BOARD_MEMBERS);
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    nextLevelBoardMemberList.add((Long) row.get("LOGIN_ID"));
                }
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The first matching branch decides. A closed and executed request is never editable, even by
     * the admin. A requester whom WorkFlowUserHandler allows to edit always may. When the login is
     * not among the next-level board members, only an unexecuted request can be edited, and then
     * only under the admin or executor-board conditions below. Everyone else reaching the final
     * else may edit.
     */
    public boolean isAllowToModifyRequestData(boolean isExecuted){
        boolean isAllow = false;
        /*
         * Authorization check for Request Data modification.
         */
        //Request data is not editable once closed and executed
        if (requestStatus.equals(WorkFlowUtil.WORKFLOW_REQUEST_STAUS_CLOSED) && isExecuted) {
            isAllow = false;
        } else if(WorkFlowUserHandler.isRequesterAuthorizedToEdit(loginId, requestorId, currentWorkFlowStatus)){
            isAllow = true;
        } else if ((!this.isAuthorizeToMangeRequest() && this.isAssignedToNextLevelBoardMember())
                || (!this.getNextLevelBoardMemberList().contains(loginId))) {
            // Executed requests in this branch keep isAllow false.
            if(!isExecuted){
                // The admin login may edit unless the current status is rejected, canceled, closed
                // or expired.
                if (currentWorkFlowStatus.intValue() != WorkFlowUtil.WORKFLOW_STATUS_REJECTED && loginId.equals(CommonUtil.ADMIN_LOGIN_ID)
                        && currentWorkFlowStatus.intValue() != WorkFlowUtil.WORKFLOW_STATUS_CANCELED
                        && currentWorkFlowStatus.intValue() != WorkFlowUtil.WORKFLOW_STATUS_CLOSED
                        && currentWorkFlowStatus.intValue() != WorkFlowUtil.WORKFLOW_STATUS_EXPIRED) {
                    isAllow = true;
                } else if ((this.isAuthorizeToMangeRequest() || !this.isAssignedToNextLevelBoardMember())
                        && this.getLastLevelBoardMembers().contains(loginId)
                        && currentWorkFlowStatus.intValue() == WorkFlowUtil.WORKFLOW_STATUS_COMMITED) {
                    isAllow = true;
                }
            }
        } else {
            isAllow = true;
        }
        return isAllow;
    }
    
    /**
     * Only some of the state is written. requestStatus, isRequestorOfThisRequest and
     * isAllowToModifyWorkflowStatus are left out, and the member list becomes a JSON array.
     */
    public String serializeToJsonObject() throws JSONException{
        JSONObject jsonObject =  new JSONObject();
        jsonObject.put("requestId", requestId);
        jsonObject.put("currentWorkFlowStatus", currentWorkFlowStatus);
        jsonObject.put("nextWorkflowStatus", nextWorkflowStatus);
        jsonObject.put("isAssignedToNextLevelBoardMember", isAssignedToNextLevelBoardMember);
        jsonObject.put("isAuthorizeToMangeRequest", isAuthorizeToMangeRequest);
        jsonObject.put("loginId", loginId);
        jsonObject.put("requestorId", requestorId);
        jsonObject.put("nextLevelBoardMemberList", nextLevelBoardMemberList);
        return jsonObject.toString();
    }

    public Long getRequestId() {
        return requestId;
    }

    public Integer getCurrentWorkFlowStatus() {
        return currentWorkFlowStatus;
    }

    public Integer getNextWorkflowStatus() {
        return nextWorkflowStatus;
    }

    public boolean isAssignedToNextLevelBoardMember() {
        return isAssignedToNextLevelBoardMember;
    }

    public boolean isAuthorizeToMangeRequest() {
        return isAuthorizeToMangeRequest;
    }
    
    public ArrayList<Long> getNextLevelBoardMemberList() {
        return nextLevelBoardMemberList;
    }

    public Long getLoginId() {
        return loginId;
    }

    public Long getRequestorId() {
        return requestorId;
    }

    public boolean isRequestorOfThisRequest() {
        return isRequestorOfThisRequest;
    }

    public boolean isAllowToModifyWorkflowStatus() {
        return isAllowToModifyWorkflowStatus;
    }
    
    /**
     * Returns false only when no ADSMReqMonitorTaskSet row has this ID with EXECUTION_STATUS equal
     * to TASKSET_SCHEDULER_STARTED; if the lookup throws, the result stays true.
     */
    private boolean isTaskAllowedToEdit(Long taskId){
    	boolean isTaskAllowedToEdit = true;
    	try {
			Criteria criteria = new Criteria(Column.getColumn("ADSMReqMonitorTaskSet", "EXECUTION_STATUS"), 
					Integer.valueOf(WorkFlowUtil.TASKSET_SCHEDULER_STARTED), 0);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSMReqMonitorTaskSet", "REQ_MONITOR_TASKSET_ID"), taskId, 0));
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMReqMonitorTaskSet", criteria);
			if(dataObj.isEmpty()){
				isTaskAllowedToEdit = false;
			}
    	} catch (Exception ex) {
			ex.printStackTrace();
		}
    	return isTaskAllowedToEdit;
    }
}
