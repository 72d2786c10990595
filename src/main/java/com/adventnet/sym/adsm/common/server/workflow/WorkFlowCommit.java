/*
 * Closes out workflow requests and reads back their per-object results and user-creation details.
 * commit loads each request action's listener class by reflection, waits for each to finish, and
 * passes the last translated status to commitRequest. commitRequest writes the workflow and
 * request status and picks the resource-bundle message key to return. updateCommitResult appends
 * text to one object's result row, and the two GUID-result methods join a result table with a
 * details table to build per-object attribute maps. The user-creation helpers turn a creation id
 * into domain, container, template and account details through the layout tables. All members are
 * static and share only the logger.
 */
package com.adventnet.sym.adsm.common.server.workflow;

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
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleConstants;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class WorkFlowCommit {

    private static Logger out = Logger.getLogger("WFLogger");

    /**
     * Shorthand for a non-popup commit with no task mappings. The request therefore goes through
     * modifyRequestWorkflow with the comment, and only the status text decides the outcome.
     */
    public static String commitRequest(Long rId, Long sessionUserId, String comment, String status) {
        return commitRequest(rId, sessionUserId, comment, status, false, new Hashtable());
    }

    /**
     * Starts from the success key and the closed request status. A task whose requestActionId is
     * 6001 switches to the orchestration key and a null status. Status text containing "error"
     * then forces the open status. Any exception, including a null status, returns the exception
     * key. taskMappings must not be null.
     */
    public static String commitRequest(Long rId, Long sessionUserId, String comment, String status, boolean isWorkflowPopUped, Hashtable taskMappings) {
        String messageID = "admp.workflow.viewrequest.statmsg.executed_success";
        Integer RequestActionStatus = WFRuleConstants.WORKFLOW_REQUEST_STAUS_CLOSED;
        Boolean isErrorOccured = false;
        // Values are cast to WFTask, so any other value type throws ClassCastException here. That
        // happens before the try block and so reaches the caller.
        if(!taskMappings.isEmpty()){
            Enumeration<Long> keys = taskMappings.keys();
            while(keys.hasMoreElements()){
                WFTask wftask = (WFTask) taskMappings.get(keys.nextElement());
                // request action 6001 leaves the request status to be set later
                if(wftask.requestActionId.longValue() == 6001L){
                    messageID = "admp.workflow.viewrequest.statmsg.executed_success_orch";
                    RequestActionStatus = null;
                    // The first matching task is enough, and the remaining mappings are not
                    // inspected.
                    break;
                }
            }
        }
        try {
            Integer workFlowStatus = WFRuleConstants.WORKFLOW_STATUS_COMMITED;
            // This runs after the task scan, so an error status replaces even the null status
            // chosen above. For example, the status "Error: 2 objects failed" gives the open
            // status. If the update then returns true, the key becomes the partial-error key.
            if (status.toLowerCase().contains("error")) {
                RequestActionStatus = WFRuleConstants.WORKFLOW_REQUEST_STAUS_OPEN;
                isErrorOccured = true;
            }
            boolean isupdated = true;
            // The popup path only changes the request status; comment, sessionUserId and the
            // committed workflow status are passed only on the other path.
            if(isWorkflowPopUped){
                isupdated = WorkFlow.updateWFStatus(rId, RequestActionStatus);
            }else{
                isupdated = WorkFlow.modifyRequestWorkflow(rId, sessionUserId, comment, workFlowStatus, RequestActionStatus);
            }
            // When the update returns false, the key chosen earlier is returned as it is.
            if(isupdated && isErrorOccured){
                messageID = "admp.workflow.viewrequest.statmsg.execute_success_but_some_object_error";
            }
            // Logged whether or not the update reported success.
            out.log(Level.INFO, " Request Id :" + rId + " changed to workflowstatus id to " + workFlowStatus + " status id " + RequestActionStatus);
        } catch (Exception ex) {
            ex.printStackTrace();
            messageID = "admp.workflow.viewrequest.statmsg.exception_occurred";
        }
        return messageID;
    }

    /**
     * Execute the Requests
     *
     * @param resourceID login session User Id
     * @param reqID Request ID
     * @param comment Request Comments
     * @param rb the thread Resource Bundle
     * @return the executed message status
     */
    public static String commit(Long resourceID, Long reqID, String comment, AdventNetResourceBundle rb) {
        // Stays empty if anything before commitRequest throws, so the caller receives "" rather
        // than a message key.
        String message = "";
        try {
            // With no request actions this default reaches commitRequest unchanged, which contains
            // no "error" and so closes the request.
            String requestCommitStatus = "success";
            ArrayList<HashMap> requestActionDetailsList = TaskInputsUtil.getRequestActionDetails(reqID);
            CommitListener commitListener = null;
            for (HashMap requestActionDetails : requestActionDetailsList) {
                String listenerClassName = (String) requestActionDetails.get("CLASS_NAME");
                // Each action row names a CommitListener class that needs a public no-argument
                // constructor. A load, instantiation or cast failure ends the whole commit, and
                // the remaining actions are not run.
                Class listnerClass = Class.forName(listenerClassName);
                commitListener = (CommitListener)listnerClass.newInstance();
                commitListener.commitRequest(reqID, resourceID, requestActionDetails, rb);
                // Polls every 100 ms with no upper bound, so the calling thread waits for as long
                // as the listener takes to report completion.
                while (!commitListener.isCompleted()) {
                    Thread.sleep(100);
                }
                // Overwritten on every action, so only the last listener's status, translated
                // through rb, reaches commitRequest. That status is then checked for the word
                // "error".
                requestCommitStatus = rb.getString(commitListener.getCommitStatus());
            }
            message = commitRequest(reqID, resourceID, comment, requestCommitStatus);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return message;
    }

    /**
     * Appends message to the MESSAGE of the first result row matching both the request and the
     * object guid. A stored null, or the text "null", counts as empty, so a stored "Moved." plus "
     * Reset." becomes "Moved. Reset.". isError true sets RESULT_STATUS to 0, and false leaves the
     * stored status as it was. A null isError throws on unboxing, which the DataAccessException
     * handler does not catch. When no row matches, nothing is written or logged.
     */
    public static void updateCommitResult(Long requestId, String guid, String message, Boolean isError) {
        try {
            Column reqCol = Column.getColumn("ADSMWorkFlowResult", "REQUEST_ID");
            Criteria criteria = new Criteria(reqCol, requestId, 0);
            Criteria guidCriteria = new Criteria(Column.getColumn("ADSMWorkFlowResult", "OBJECT_GUID"), guid, 0);
            criteria = criteria.and(guidCriteria);
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMWorkFlowResult", criteria);
            if (!dataObj.isEmpty()) {
                Row r = dataObj.getFirstRow("ADSMWorkFlowResult");
                String msg = (String) r.get("MESSAGE");
                if (msg != null && !"null".equalsIgnoreCase(msg)) {
                    msg += message;
                } else {
                    msg = message;
                }
                r.set("MESSAGE", msg);
                if (isError) {
                    r.set("RESULT_STATUS", 0);
                }
                // updateRow only records the change in the data object; the persistence update on
                // the next line writes it to the database.
                dataObj.updateRow(r);
                CommonUtil.getPersistence().update(dataObj);
                out.log(Level.INFO, "Updated the workflow result table for guid " + guid + " and message is " + msg);
            }
        } catch (DataAccessException ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Method to get the M365 Request Monitor Task GUID Result
     * @param reqMonitorTaskID
     * @param requestId
     * @param columnList
     * @param detailsTableName
     * @return
     */
    public static ArrayList getReqMonitorTaskGUIDResult(Long reqMonitorTaskID,Long requestId, ArrayList<HashMap> columnList, String detailsTableName) {
        // Works like getRequestGUIDResult, but reads ReqMonitorTaskResultDetails for one monitor
        // task. It can also join the O365 user and group tables by their own id columns. A null
        // columnList fails in the select loop and yields an empty list.
        ArrayList result = new ArrayList();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            // Matched without regard to case: O365Users joins on OBJECT_ID, O365Groups on
            // GROUP_ID, and any other table on OBJECT_GUID. The result side of the join is always
            // OBJECT_GUID.
            String key =null;
            if(detailsTableName.equalsIgnoreCase("O365Users"))
                key = "OBJECT_ID";
            else if(detailsTableName.equalsIgnoreCase("O365Groups"))
                key = "GROUP_ID";
            else
                key = "OBJECT_GUID";
            SelectQuery query = new SelectQueryImpl(Table.getTable("ReqMonitorTaskResultDetails"));
            query.addSelectColumn(Column.getColumn("ReqMonitorTaskResultDetails", "*"));
            query.addSelectColumn(Column.getColumn(detailsTableName,key));

            HashMap column;
            String columnName;
            for (Object columnList1 : columnList) {
                column = (HashMap) columnList1;
                columnName = (String) column.get("ATTRIB_COLUMN_NAME");
                // MESSAGE is never selected from the details table. A MESSAGE value can only come
                // from the result table's * selection.
                if (!columnName.equalsIgnoreCase("MESSAGE")) {
                    query.addSelectColumn(Column.getColumn(detailsTableName, columnName));
                }
            }
            Join adsmworkflowJoin = new Join("ReqMonitorTaskResultDetails", detailsTableName, new String[]{"OBJECT_GUID"}, new String[]{key}, 2);
            query.addJoin(adsmworkflowJoin);
            Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "REQ_MONITOR_TASK_ID"), reqMonitorTaskID, 0);
            query.setCriteria(criteria);
            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            dataSet = relAPI.executeQuery(query, connection);
            // Each row becomes a map from ATTRIB_ID to the value's string, and null values are
            // left out. For example, the attribute {ATTRIB_COLUMN_NAME "OBJECT_ID", ATTRIB_ID 5}
            // with value "abc" gives {"OBJECT_GUID" "abc", 5 "abc"}.
            while (dataSet.next()) {
                HashMap resultMap = new HashMap();
                for (int i = 0; (columnList != null) && (i < columnList.size()); i++) {
                    HashMap attibuteMap = columnList.get(i);
                    String columnName1 = (String) attibuteMap.get("ATTRIB_COLUMN_NAME");
                    Integer attributeIdd = (Integer) attibuteMap.get("ATTRIB_ID");
                    if((columnName1.equals("OBJECT_GUID")) ||(columnName1.equals("OBJECT_ID")) || (columnName1.equals("GROUP_ID"))) {
                        // Any of the three id column names is stored under the common key
                        // OBJECT_GUID. A non-String id value throws here.
                        resultMap.put("OBJECT_GUID", (String) dataSet.getValue(columnName1));
                    }
                    if (dataSet.getValue(columnName1) != null) {
                        Object obj = dataSet.getValue(columnName1);
                        resultMap.put(attributeIdd, obj.toString());
                    }
                }
                result.add(resultMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Returns the rows collected before the failure, which can be a partial list.
            return result;
        } finally {
            // Runs on both the normal and the failure path, releasing the data set and the
            // connection taken from RelationalAPI.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return result;
    }
    /**
     * Method to get the M365 Request Monitor Task User Creation Details
     */
    public static HashMap getReqTaskUserCreationDetails(Long reqMonitorTaskId) {
        // Uses only the first CSV-import result row for the task. Its USER_CREATION_ID is resolved
        // with the task id, so a layout id of -1 can still be recovered from the task's inputs.
        // Returns an empty map when there is no row or on any error.
        HashMap resultMap = new HashMap();
        String resultTableName = "ReqMonitorTaskCSVImportResult";
        try {
            Criteria criteria = new Criteria(Column.getColumn(resultTableName, "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0);
            DataObject dataObj = CommonUtil.getPersistence().get(resultTableName, criteria);
            if (!dataObj.isEmpty()) {
                Row r = dataObj.getFirstRow(resultTableName);
                Long objectCreationId = (Long) r.get("USER_CREATION_ID");
                resultMap = getObjectCreationIdDetails(objectCreationId, reqMonitorTaskId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultMap;
    }
    /**
     * Get the User Creation Details
     */
    public static HashMap getUserCreationDetails(Long reqMonitorTaskId) {
        // Unlike getReqTaskUserCreationDetails, this returns only the raw USER_CREATION_ID of the
        // first row and resolves nothing. The map is empty when the task has no row.
        HashMap resultMap = new HashMap();
        String resultTableName = "ReqMonitorTaskCSVImportResult";
        try {
            Criteria criteria = new Criteria(Column.getColumn(resultTableName, "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get(resultTableName, criteria);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow(resultTableName);
                resultMap.put("USER_CREATION_ID",row.get("USER_CREATION_ID"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultMap;
    }
    /**
     * Builds a details map for a creation id from the id's properties and the FcLayout row. Every
     * key is put at the end, so any exception returns an empty map.
     */
    public static HashMap getObjectCreationIdDetails(Long objectCreationId,Long reqMonitorTaskId){
        HashMap resultMap = new HashMap();
        try {
            Properties properties = FcLayoutViewHandler.getObjectCreationIdDetails(objectCreationId);
            Long layoutId = (Long) properties.get("LAYOUT_ID");
            String templateName = "";
            // A layout id of -1 with a task id takes the "template" input of the task instead, and
            // the template name stays empty. A missing LAYOUT_ID throws on unboxing.
            if (((Long) properties.get("LAYOUT_ID")) == -1 && (reqMonitorTaskId != null)) {
                //Check the Request monitor Task Input Details Table
                layoutId = getLayoutId(reqMonitorTaskId);
            } else {
                templateName = FcLayoutViewHandler.getLayoutName(layoutId,null);
            }
            String domainName = properties.get("DOMAIN_NAME")==null ?"":(String) properties.get("DOMAIN_NAME");
            String containerName = properties.get("CONTAINER_NAME")==null ?"":(String) properties.get("CONTAINER_NAME");
            Criteria criteria = new Criteria(Column.getColumn("FcLayout", "LAYOUT_ID"), layoutId, 0);
            DataObject dataObj = CommonUtil.getPersistence().get("FcLayout", criteria);
            // An account name in the properties wins. The layout row's M365_ACCOUNT_NAME is used
            // only when that name is blank and the layout row exists.
            String m365AccountName = (String) properties.getOrDefault("m365AccountName", "");
            if(m365AccountName.equals("")){
                if(!dataObj.isEmpty()){
                    Row layoutRow = dataObj.getFirstRow("FcLayout");
                    m365AccountName = (layoutRow.get("M365_ACCOUNT_NAME")!=null)?(String)layoutRow.get("M365_ACCOUNT_NAME"):"";
                }
            }
            // A missing layout row means the template was deleted. The reduced map then has an
            // empty TEMPLATE_NAME and no m365AccountName key.
            if(dataObj.isEmpty()) {
                out.log(Level.INFO, "Template with Layout Id :: " + layoutId + " is Deleted");
                resultMap.put("USER_CREATION_ID", objectCreationId);
                resultMap.put("DOMAIN_NAME", domainName);
                resultMap.put("CONTAINER_NAME", containerName);
                resultMap.put("TEMPLATE_NAME", "");
                resultMap.put("LAYOUT_ID", layoutId);
                return resultMap;
            }
            Boolean isADSelected=false;
            JSONObject additionalObject = new JSONObject();
            additionalObject.put("m365AccountName", m365AccountName);
            additionalObject.put("isM365WFMode", true);
            // The layout is built in M365 workflow mode with the resolved account name. Here it is
            // read only for its selected application ids.
            FcLayout fcLayout = new FcLayout(layoutId, ResourceBundleMgr.getInstance().getBundle(), domainName, additionalObject);
            for(int i=0;i<fcLayout.getSelectedIamAppsJsonArray().length();i++){
                // isADSelected becomes true as soon as any selected application id equals the
                // Active Directory application id.
                if(fcLayout.getSelectedIamAppsJsonArray().getInt(i)==FcLayoutConstants.ACTIVE_DIRECTORY_APPID){
                    isADSelected=true;
                    break;
                }
            }
            if(containerName.equals("") && layoutId != -1){
                containerName = FcLayoutUtil.getContainerFieldValue(layoutId, domainName , ResourceBundleMgr.getInstance().getBundle());
                if((containerName!=null && !containerName.equals("")) || !isADSelected){
                    containerName = "";
                }else{
                    containerName = "CN=Users,"+ DomainUtil.getDefaultNamingContext(domainName);
                }
            }
            // Unlike the deleted-template branch, the full map also carries m365AccountName.
            resultMap.put("USER_CREATION_ID", objectCreationId);
            resultMap.put("DOMAIN_NAME", domainName);
            resultMap.put("m365AccountName", m365AccountName);
            resultMap.put("CONTAINER_NAME", containerName);
            resultMap.put("TEMPLATE_NAME", templateName);
            resultMap.put("LAYOUT_ID", layoutId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultMap;
    }

    /**
     * Get the Select Criteria Result from the DataBase
     * @param requestId
     * @param columnList
     * @param detailsTableName
     * @return
     */
    public static ArrayList getRequestGUIDResult(Long requestId, ArrayList<HashMap> columnList, String detailsTableName) {
        // Joins ADSMWorkFlowResult to the details table by OBJECT_GUID on both sides for one
        // request. Each row turns into an ATTRIB_ID-keyed map, as in the monitor-task variant.
        ArrayList result = new ArrayList();
        String resultTableName = "ADSMWorkFlowResult";
        Connection connection = null;
        DataSet dataSet = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable(resultTableName));
            query.addSelectColumn(Column.getColumn(resultTableName, "*"));
            query.addSelectColumn(Column.getColumn(detailsTableName, "OBJECT_GUID"));
            HashMap column;
            String columnName;
            for (Object columnList1 : columnList) {
                column = (HashMap) columnList1;
                columnName = (String) column.get("ATTRIB_COLUMN_NAME");
                if (!columnName.equalsIgnoreCase("MESSAGE")) {
                    query.addSelectColumn(Column.getColumn(detailsTableName, columnName));
                }
            }
            Join adsmworkflowJoin = new Join(resultTableName, detailsTableName, new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, 2);
            query.addJoin(adsmworkflowJoin);
            Criteria criteria = new Criteria(Column.getColumn(resultTableName, "REQUEST_ID"), requestId, 0);
            query.setCriteria(criteria);
            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            dataSet = relAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                HashMap resultMap = new HashMap();
                for (int i = 0; (columnList != null) && (i < columnList.size()); i++) {
                    HashMap attibuteMap = columnList.get(i);
                    String columnName1 = (String) attibuteMap.get("ATTRIB_COLUMN_NAME");
                    Integer attributeIdd = (Integer) attibuteMap.get("ATTRIB_ID");
                    // Only an attribute named exactly OBJECT_GUID gets the string key. OBJECT_ID
                    // and GROUP_ID are not mapped to it here.
                    if(columnName1.equals("OBJECT_GUID")) {
                        resultMap.put(columnName1, (String) dataSet.getValue(columnName1));
                    }
                    if (dataSet.getValue(columnName1) != null) {
                        Object obj = dataSet.getValue(columnName1);
                        resultMap.put(attributeIdd, obj.toString());
                    }
                }
                result.add(resultMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Returns the rows gathered so far; the finally block still closes the data set and
            // connection.
            return result;
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return result;
    }

    /**
     * Get the User Creation Details
     */
    public static HashMap getRequestUserCreationDetails(Long requestId) {
        // Resolves the request's first ADSMWorkFlowUserCreation row. It passes a null task id, so
        // a layout id of -1 is not looked up from task inputs.
        HashMap resultMap = new HashMap();
        String resultTableName = "ADSMWorkFlowUserCreation";
        try {
            Criteria criteria = new Criteria(Column.getColumn(resultTableName, "REQUEST_ID"), requestId, 0);
            DataObject dataObj = CommonUtil.getPersistence().get(resultTableName, criteria);
            if (!dataObj.isEmpty()) {
                Row r = dataObj.getFirstRow(resultTableName);
                Long objectCreationId = (Long) r.get("USER_CREATION_ID");
                resultMap = getObjectCreationIdDetails(objectCreationId, null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultMap;
    }
    /**
     * Get the Layout Id for the Request Monitor Task ID
     * @param reqMonitorTaskId
     * @return
     */
    public static Long getLayoutId(Long reqMonitorTaskId) {
        String resultTableName = "ReqMonitorTaskInputDetails";
        // Returned when no "template" input exists or when the lookup fails before any value is
        // parsed.
        Long templateId = -1L;
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable(resultTableName));
            Criteria criteria = new Criteria(Column.getColumn(resultTableName, "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0);
            sq.setCriteria(criteria);
            sq.addSelectColumn(Column.getColumn(resultTableName, "*"));
            DataObject dataObject = CommonUtil.getPersistence().get(sq);
            Iterator i = dataObject.getRows(resultTableName);
            while (i.hasNext()) {
                Row row = (Row) i.next();
                String variable = (String) row.get("VARIABLE_NAME");
                // A later "template" row overrides an earlier one. VALUE must be decimal text; a
                // parse failure ends the loop and keeps the last value parsed, or -1.
                if (variable.equals("template")) {
                    templateId = Long.parseLong((String) row.get("VALUE"));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return templateId;
    }
    /**
     * Get the Layout Id by passing User Creation Id
     * @param userCreationId
     * @return the Layout Id
     */
    public static Long getLayoutIdForUserCreationId(Long userCreationId) {    
        // Has no try block, so any failure in the lookup or in the Long cast reaches the caller.
        Properties properties = FcLayoutViewHandler.getObjectCreationIdDetails(userCreationId);
        return (Long) properties.get("LAYOUT_ID");
    }
}
