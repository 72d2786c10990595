/*
 * The request side of the workflow: a request's workflow state (ADSMRequests with its rule,
 * status and process count), the moves between statuses with their history rows
 * (ADSMRequestWorkflowDetails), the tasks of a request with their inputs, and the per-object
 * results of its tasks joined with the synced details of those objects. Result rows are HashMaps
 * with OBJECT_GUID and one entry per view column keyed by its ATTRIB_ID.
 */
package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroHandler;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroUtil;
import com.adventnet.sym.adsm.common.server.workflow.businessworkflow.BusinessWorkflowRule;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers and one logger. Most methods catch their own persistence failures and
 * log them to WFLogger, then return an empty map or list, false, or zero instead of throwing. An
 * empty or negative result can therefore mean either that no data exists or that the read or write
 * failed.
 */
public class WorkFlow {

    /**
     * WfAuditActivitiesUtil asks for a logger with the same name, and Logger.getLogger returns one
     * shared logger per name, so both classes write to a single log.
     */
    private static Logger out = Logger.getLogger("WFLogger");

    public static final String ADSMRequestActionDetails = "ADSMRequestActionDetails";
    public static final String ADSMRequestActionInputs = "ADSMRequestActionInputs";

    /**
     * Returns the one ADSMRequests row for the id. It returns null both when no row exists and
     * when the read throws; the failure is only logged, so every caller treats either case as "no
     * such request".
     */
    private static Row getRequestRow(Long requestId) {
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMRequests", new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"), requestId, 0));
            // An empty DataObject means the id matched nothing, and the method falls through to
            // return null.
            if (!dataObject.isEmpty()) {
                return dataObject.getFirstRow("ADSMRequests");
            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to read request " + requestId, e);
        }
        return null;
    }

    /**
     * ruleId, WFStatus (the workflow status), WFCount (approvals counted at that status) and
     * nextWFStatus of the request; empty when it does not exist.
     */
    public static HashMap getRequestWorkflowDetails(Long requestId) {
        // The map stays empty when the request is missing, so "ruleId" and "WFCount" come back
        // null. Callers must supply their own defaults, as modifyRequestWorkflowWithCount does
        // with rule 1 and count 0.
        HashMap details = new HashMap();
        Row row = getRequestRow(requestId);
        if (row != null) {
            details.put("ruleId", row.get("RULE_ID"));
            details.put("WFStatus", row.get("WORKFLOW_STATUS"));
            details.put("WFCount", row.get("WORKFLOW_PROCESS_COUNT"));
            details.put("nextWFStatus", row.get("NEXT_WORKFLOW_STATUS"));
        }
        return details;
    }

    /**
     * The workflow details plus requestStatus (open or closed), requestor_id, the request mode
     * and whether loginId raised it.
     */
    public static HashMap getRequestDetails(Long requestId, Long loginId) {
        // Starts from the workflow map, then reads the same request row again in a second,
        // separate query to add the remaining fields.
        HashMap details = getRequestWorkflowDetails(requestId);
        Row row = getRequestRow(requestId);
        if (row != null) {
            details.put("requestStatus", row.get("STATUS"));
            details.put("requestor_id", row.get("REQUESTER"));
            details.put("requestMode", row.get("REQUEST_MODE"));
            details.put("priority", row.get("PRIORITY"));
            // Uses equals on the boxed ids, so a null loginId or a different requester gives
            // false. For example, loginId 5 and REQUESTER 5 give true, and the value is stored as
            // a Boolean in the map.
            details.put("isRequestor", loginId != null && loginId.equals(row.get("REQUESTER")));
        }
        return details;
    }

    /**
     * Sets the request status (open or closed); a null status leaves the request as it is.
     */
    public static boolean updateWFStatus(Long requestId, Integer requestStatus) {
        // Returns true without touching the database, so a caller that only moves the workflow can
        // pass null and still see success.
        if (requestStatus == null) {
            return true;
        }
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMRequests", new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"), requestId, 0));
            // A missing request returns false, as do a failed read and a failed update; both
            // failures are caught below.
            if (dataObject.isEmpty()) {
                return false;
            }
            Row row = dataObject.getFirstRow("ADSMRequests");
            // The changed row is marked on the DataObject with updateRow, and the whole DataObject
            // is then written back in one update call.
            row.set("STATUS", requestStatus);
            dataObject.updateRow(row);
            CommonUtil.getPersistence().update(dataObject);
            return true;
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to update the status of request " + requestId, e);
        }
        return false;
    }

    /**
     * Moves the request to workFlowStatus (and to requestStatus when given): the next status is
     * taken from the request's business workflow rule, the approval count restarts, and a history
     * row records who moved it, from which status, when and why.
     */
    public static boolean modifyRequestWorkflow(Long requestId, Long loginId, String comment, Integer workFlowStatus, Integer requestStatus) {
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMRequests", new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"), requestId, 0));
            if (dataObject.isEmpty()) {
                return false;
            }
            Row row = dataObject.getFirstRow("ADSMRequests");
            // The status is captured before it is overwritten because the history row records the
            // move from this value to workFlowStatus.
            Integer previousStatus = (Integer) row.get("WORKFLOW_STATUS");
            row.set("WORKFLOW_STATUS", workFlowStatus);
            // A null requestStatus keeps the current STATUS. WORKFLOW_STATUS is set on the line
            // above even when workFlowStatus is null.
            if (requestStatus != null) {
                row.set("STATUS", requestStatus);
            }
            Long ruleId = (Long) row.get("RULE_ID");
            // A request without a rule falls back to rule 1. The next status is whatever that rule
            // places after the new one: with no rule and workFlowStatus 3, NEXT_WORKFLOW_STATUS
            // becomes rule 1's element after 3.
            row.set("NEXT_WORKFLOW_STATUS", BusinessWorkflowRule.getBusinessWorkflowRule(ruleId == null ? 1L : ruleId).getNextElement(workFlowStatus));
            // The approval count restarts at 0 so that modifyRequestWorkflowWithCount counts
            // approvals at the new status from scratch.
            row.set("WORKFLOW_PROCESS_COUNT", 0L);
            dataObject.updateRow(row);

            // The history row is added to the same DataObject as the changed request row, so the
            // single update call below writes both.
            Row historyRow = new Row("ADSMRequestWorkflowDetails");
            historyRow.set("REQUEST_ID", requestId);
            historyRow.set("MODIFIER", loginId);
            historyRow.set("MODIFIER_NAME", WorkFlowUtil.getFullName(loginId));
            historyRow.set("WORKFLOW_STATUS", previousStatus);
            historyRow.set("MODIFIED_STATUS", workFlowStatus);
            historyRow.set("MODIFIED_TIME", System.currentTimeMillis());
            // A null comment is stored as an empty string.
            historyRow.set("COMMENTS", comment == null ? "" : comment);
            historyRow.set("RETRY_COUNT", 0);
            dataObject.addRow(historyRow);
            CommonUtil.getPersistence().update(dataObject);
            out.log(Level.INFO, "Request " + requestId + " moved from workflow status " + previousStatus + " to " + workFlowStatus + " by " + loginId);
            return true;
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to modify the workflow of request " + requestId, e);
        }
        return false;
    }

    /**
     * Counts one more approval at workFlowStatus. When the count reaches what the rule asks for
     * at that status the request moves there (isWFStatusChanged true); otherwise only the count
     * and a history row are stored.
     */
    public static Hashtable modifyRequestWorkflowWithCount(WFViewRequest viewRequest, Long loginId, String comment, Integer workFlowStatus, Integer requestStatus) {
        Hashtable result = new Hashtable();
        Long requestId = viewRequest.getRequestId();
        HashMap details = getRequestWorkflowDetails(requestId);
        // Missing rule and count default to rule 1 and zero approvals, matching the fallback used
        // in modifyRequestWorkflow.
        Long ruleId = details.get("ruleId") == null ? 1L : (Long) details.get("ruleId");
        Long count = details.get("WFCount") == null ? 0L : (Long) details.get("WFCount");
        // The number of approvals the rule needs before the request may move to workFlowStatus.
        int required = BusinessWorkflowRule.getBusinessWorkflowRule(ruleId).getRequiredCount(workFlowStatus);
        boolean isChanged = false;
        // storedCount starts at the old count, so a failed write below reports the count that is
        // still stored.
        Long storedCount = count;
        // The current approval is included by adding 1. With required 2 and a stored count of 1, 2
        // >= 2 and the request moves. With a stored count of 0, 1 < 2 and only the count becomes
        // 1. A required count of 0 or 1 moves the request on the first approval.
        if (count + 1 >= required) {
            // isChanged takes modifyRequestWorkflow's result. When that call fails, the map
            // reports no change and the old count.
            isChanged = modifyRequestWorkflow(requestId, loginId, comment, workFlowStatus, requestStatus);
        } else {
            try {
                DataObject dataObject = CommonUtil.getPersistence().get("ADSMRequests", new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"), requestId, 0));
                Row row = dataObject.getFirstRow("ADSMRequests");
                row.set("WORKFLOW_PROCESS_COUNT", count + 1);
                dataObject.updateRow(row);
                Row historyRow = new Row("ADSMRequestWorkflowDetails");
                historyRow.set("REQUEST_ID", requestId);
                historyRow.set("MODIFIER", loginId);
                historyRow.set("MODIFIER_NAME", WorkFlowUtil.getFullName(loginId));
                // WORKFLOW_STATUS keeps the status the request still sits at, while
                // MODIFIED_STATUS holds the status being approved toward. A partial approval
                // therefore appears in the history as a move that has not yet happened.
                historyRow.set("WORKFLOW_STATUS", row.get("WORKFLOW_STATUS"));
                historyRow.set("MODIFIED_STATUS", workFlowStatus);
                historyRow.set("MODIFIED_TIME", System.currentTimeMillis());
                historyRow.set("COMMENTS", comment == null ? "" : comment);
                historyRow.set("RETRY_COUNT", 0);
                dataObject.addRow(historyRow);
                CommonUtil.getPersistence().update(dataObject);
                storedCount = count + 1;
            } catch (Exception e) {
                out.log(Level.WARNING, "Unable to count the approval of request " + requestId, e);
            }
        }
        result.put("isWFStatusChanged", isChanged);
        // Reports 0 after a move because modifyRequestWorkflow reset the stored count.
        result.put("WFCount", isChanged ? 0L : storedCount);
        return result;
    }

    /**
     * A requester may still edit the objects of a request they raised while it waits at its first
     * status.
     */
    public static boolean isRequesterEdit(Long requestId, Long loginId) {
        Row row = getRequestRow(requestId);
        // A missing request gives false. Otherwise the decision is left to WorkFlowUserHandler,
        // which receives the requester and the current workflow status read from the row.
        return row != null && WorkFlowUserHandler.isRequesterAuthorizedToEdit(loginId, (Long) row.get("REQUESTER"), (Integer) row.get("WORKFLOW_STATUS"));
    }

    /**
     * One map per request-monitor task of the request: taskDetailsId, the action (REQUEST_ACTION,
     * WF_ACTION_NAME, CLASS_NAME, SUB_CATEGORY_NAME, REPORT_ID), its inputs as AdmpInput in
     * MultipleInputs, the folders of file-server actions in selectedFolders, and whether it has
     * run.
     */
    private static ArrayList<HashMap> getTaskDetails(Long requestId, Boolean executed) {
        ArrayList<HashMap> taskList = new ArrayList<HashMap>();
        try {
            // Starting from the task table, the inner joins through the task set and the request
            // map keep only tasks of this request. The left joins keep tasks that have no action
            // row or no inputs.
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMReqMonitorTask"));
            query.addJoin(new Join("ADSMReqMonitorTask", "ADSMReqMonitorTaskSet", new String[]{"REQ_MONITOR_TASKSET_ID"}, new String[]{"REQ_MONITOR_TASKSET_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ADSMReqMonitorTaskSet", "ADSMRequestsToReqMonitorMap", new String[]{"REQ_MONITOR_ID"}, new String[]{"REQ_MONITOR_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ADSMReqMonitorTask", "ADSMWorkFlowActions", new String[]{"REQUEST_ACTION"}, new String[]{"WF_ACTION_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("ADSMWorkFlowActions", "ADSMRequestSubCategory", new String[]{"SUB_CATEGORY"}, new String[]{"SUB_CATEGORY"}, Join.LEFT_JOIN));
            query.addJoin(new Join("ADSMReqMonitorTask", "ReqMonitorTaskInputDetails", new String[]{"REQ_MONITOR_TASK_ID"}, new String[]{"REQ_MONITOR_TASK_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("ReqMonitorTaskInputDetails", "ReqMonitorTaskMultiInput", new String[]{"TASK_SINGLE_INPUT_ID"}, new String[]{"TASK_SINGLE_INPUT_ID"}, Join.LEFT_JOIN));
            // Selects every column of every joined table so that the DataObject holds rows of each
            // table. The loop below looks those rows up by table name with getRow and getRows.
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(new Criteria(Column.getColumn("ADSMRequestsToReqMonitorMap", "REQUEST_ID"), requestId, 0));
            // Sorting by ascending task id fixes the order of the returned list.
            query.addSortColumn(new SortColumn(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASK_ID"), true));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            AdventNetResourceBundle rb = com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr.getInstance().getBundle();
            Iterator it = dataObject.getRows("ADSMReqMonitorTask");
            while (it.hasNext()) {
                Row taskRow = (Row) it.next();
                // A task counts as executed when it has a finish time or a non-empty result
                // status; either one is enough. For example, a null finish time with a
                // RESULT_STATUS set still counts as executed.
                boolean isExecuted = taskRow.get("EXECUTION_FINISH_TIME") != null || (taskRow.get("RESULT_STATUS") != null && !"".equals(taskRow.get("RESULT_STATUS")));
                // A null filter keeps every task. TRUE keeps only executed tasks and FALSE keeps
                // only the others.
                if (executed != null && executed.booleanValue() != isExecuted) {
                    continue;
                }
                Long taskId = (Long) taskRow.get("REQ_MONITOR_TASK_ID");
                HashMap task = new HashMap();
                // The same id is stored under two keys so callers may read either name.
                task.put("taskDetailsId", taskId);
                task.put("REQ_MONITOR_TASK_ID", taskId);
                task.put("REQ_MONITOR_TASKSET_ID", taskRow.get("REQ_MONITOR_TASKSET_ID"));
                task.put("REQUEST_ACTION", taskRow.get("REQUEST_ACTION"));
                task.put("isExecuted", isExecuted);
                // The action row is found in the joined data. It is null when the left join found
                // no action, and then the action keys are simply absent from the task map.
                Row actionRow = dataObject.getRow("ADSMWorkFlowActions", new Criteria(Column.getColumn("ADSMWorkFlowActions", "WF_ACTION_ID"), taskRow.get("REQUEST_ACTION"), 0));
                if (actionRow != null) {
                    task.put("WF_ACTION_NAME", actionRow.get("WF_ACTION_NAME"));
                    task.put("CLASS_NAME", actionRow.get("CLASS_NAME"));
                    task.put("CATEGORY", actionRow.get("CATEGORY"));
                    task.put("SUB_CATEGORY", actionRow.get("SUB_CATEGORY"));
                    task.put("MGMT_ACTION_ID", actionRow.get("MGMT_ACTION_ID"));
                    Row subCategoryRow = dataObject.getRow("ADSMRequestSubCategory", new Criteria(Column.getColumn("ADSMRequestSubCategory", "SUB_CATEGORY"), actionRow.get("SUB_CATEGORY"), 0));
                    // A missing subcategory row yields an empty SUB_CATEGORY_NAME rather than
                    // null.
                    task.put("SUB_CATEGORY_NAME", subCategoryRow == null ? "" : subCategoryRow.get("SUB_CATEGORY_NAME"));
                }
                // The report id is looked up separately for each task from its action id, outside
                // the joined query.
                task.put("REPORT_ID", com.adventnet.sym.adsm.common.server.reports.ReportsUtil.getRequestReportId((Long) taskRow.get("REQUEST_ACTION")));
                ArrayList<AdmpInput> inputs = new ArrayList<AdmpInput>();
                HashSet<String> selectedFolders = new HashSet<String>();
                // Picks this task's input rows out of the shared DataObject, since it holds the
                // inputs of all tasks of the request.
                Iterator inputIt = dataObject.getRows("ReqMonitorTaskInputDetails", new Criteria(Column.getColumn("ReqMonitorTaskInputDetails", "REQ_MONITOR_TASK_ID"), taskId, 0));
                while (inputIt.hasNext()) {
                    Row inputRow = (Row) inputIt.next();
                    AdmpInput input = new AdmpInput();
                    // Each AdmpInput is built from its input row plus the matching
                    // ReqMonitorTaskMultiInput rows in the same DataObject, with the resource
                    // bundle passed in.
                    input.init(inputRow, dataObject, "ReqMonitorTaskMultiInput", "TASK_SINGLE_INPUT_ID", rb);
                    inputs.add(input);
                    // The variable name is compared ignoring case and null values are skipped. The
                    // HashSet drops a folder path that appears twice.
                    if ("FOLDER_PATH".equalsIgnoreCase((String) inputRow.get("VARIABLE_NAME")) && inputRow.get("VALUE") != null) {
                        selectedFolders.add((String) inputRow.get("VALUE"));
                    }
                }
                task.put("MultipleInputs", inputs);
                // The selectedFolders key is set only for action ids listed in
                // WorkFlowUtil.FSM_ACTIONS_IDS, so other tasks have no such key at all.
                if (Arrays.asList(WorkFlowUtil.FSM_ACTIONS_IDS).contains(taskRow.get("REQUEST_ACTION"))) {
                    task.put("selectedFolders", selectedFolders);
                }
                taskList.add(task);
            }
        } catch (Exception e) {
            // On failure, the tasks gathered before the error are still returned.
            out.log(Level.WARNING, "Unable to read the tasks of request " + requestId, e);
        }
        return taskList;
    }

    public static ArrayList<HashMap> getTaskAndInputDetails(Long requestId) {
        // Returns every task, run or not.
        return getTaskDetails(requestId, null);
    }

    public static ArrayList<HashMap> getExecutedTaskDetails(Long requestId) {
        // Returns only tasks with a finish time or a non-empty result status.
        return getTaskDetails(requestId, Boolean.TRUE);
    }

    public static ArrayList<HashMap> getYetExecutedTaskDetails(Long requestId) {
        // Returns only the tasks that getTaskDetails does not count as executed.
        return getTaskDetails(requestId, Boolean.FALSE);
    }

    /**
     * Turns a null count and any failure into 0, so callers see zero in both cases.
     */
    private static Integer count(String tableName, Criteria criteria) {
        try {
            Long count = DBUtil.getCount(tableName, criteria);
            return count == null ? 0 : count.intValue();
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to count " + tableName, e);
        }
        return 0;
    }

    public static Integer getViewReqMonitorTaskCount(Long reqMonitorTaskId) {
        // Counts every result row of the task, successful or not.
        return count("ReqMonitorTaskResultDetails", new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0));
    }

    /**
     * The task's objects that loginId handles: all of them unless the request was assigned to the
     * login through an assignee macro, then the macro's objects (less the login's own object when
     * self certification is prevented).
     */
    public static Integer getViewReqMonitorTaskCount(Long requestId, Long reqMonitorTaskId, Long loginId, boolean preventSelfCert) {
        Hashtable macroHash = WFAssigneeMacroUtil.getMacroBasedTechnicianHash(requestId, loginId);
        // Any value other than Boolean.TRUE, including a missing key, counts all of the task's
        // objects.
        if (!Boolean.TRUE.equals(macroHash.get("IS_ASSIGNED_BY_MACRO"))) {
            return getViewReqMonitorTaskCount(reqMonitorTaskId);
        }
        Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0);
        Criteria technicianCriteria = WFAssigneeMacroHandler.getCriteriaForTechnician((String) macroHash.get("MACRO"), requestId, reqMonitorTaskId, loginId, preventSelfCert);
        // When the macro yields no criteria, only the task filter applies.
        return count("ReqMonitorTaskResultDetails", technicianCriteria == null ? criteria : criteria.and(technicianCriteria));
    }

    public static Integer getViewReqMonitorTaskFailureCount(Long reqMonitorTaskId) {
        // Counts only the task's result rows whose IS_SUCCESS equals false.
        return count("ReqMonitorTaskResultDetails", new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0)
                .and(new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "IS_SUCCESS"), Boolean.FALSE, 0)));
    }

    public static Integer getViewReqResultCount(Long requestId) {
        // Counts the request-level rows in ADSMWorkFlowResult, not the per-task results.
        return count("ADSMWorkFlowResult", new Criteria(Column.getColumn("ADSMWorkFlowResult", "REQUEST_ID"), requestId, 0));
    }

    /**
     * Rows of a result table (keyed by keyColumn = keyValue) joined by OBJECT_GUID with the details
     * table: one HashMap per object with OBJECT_GUID, IS_SUCCESS and each view column's value
     * under its ATTRIB_ID. Each object also gets an entry in multipleValuesSids for its
     * multi-valued columns.
     */
    private static ArrayList getResultRows(String resultTable, String keyColumn, Long keyValue, String detailsTable, List columnList, int startIndex, Integer range, Integer sortAttributeId, String ascending, Criteria extraCriteria, Hashtable multipleValuesSids) {
        ArrayList resultList = new ArrayList();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            // The detail key depends on the table name, compared ignoring case: O365Users joins on
            // OBJECT_ID, O365Groups on GROUP_ID, and any other table on OBJECT_GUID.
            String detailsKey = "O365Users".equalsIgnoreCase(detailsTable) ? "OBJECT_ID" : ("O365Groups".equalsIgnoreCase(detailsTable) ? "GROUP_ID" : "OBJECT_GUID");
            SelectQuery query = new SelectQueryImpl(Table.getTable(resultTable));
            // A left join keeps result rows whose object has no details row. Those objects then
            // carry only the result-table entries in their map.
            query.addJoin(new Join(resultTable, detailsTable, new String[]{"OBJECT_GUID"}, new String[]{detailsKey}, Join.LEFT_JOIN));
            Column guidColumn = Column.getColumn(resultTable, "OBJECT_GUID");
            // The WF_ aliases let the loop read the result table's GUID and message by alias
            // without clashing with same-named detail columns.
            guidColumn.setColumnAlias("WF_OBJECT_GUID");
            query.addSelectColumn(guidColumn);
            Column messageColumn = Column.getColumn(resultTable, "MESSAGE");
            messageColumn.setColumnAlias("WF_MESSAGE");
            query.addSelectColumn(messageColumn);
            // IS_SUCCESS exists only for task results, so maps built from ADSMWorkFlowResult have
            // no IS_SUCCESS entry.
            if (resultTable.equals("ReqMonitorTaskResultDetails")) {
                Column successColumn = Column.getColumn(resultTable, "IS_SUCCESS");
                successColumn.setColumnAlias("WF_IS_SUCCESS");
                query.addSelectColumn(successColumn);
            }
            ArrayList<Map> selected = new ArrayList<Map>();
            Column sortColumn = null;
            for (Object columnObj : columnList) {
                Map column = (Map) columnObj;
                String columnName = (String) column.get("ATTRIB_COLUMN_NAME");
                Object relationalType = column.get("RELATIONAL_TYPE");
                // Skips columns with no name, MESSAGE (already read from the result table),
                // columns of another table, and any column whose RELATIONAL_TYPE is non-zero.
                // RELATIONAL_TYPE is read through toString, so an Integer or a String both work. A
                // non-numeric value throws, and the method then returns the rows read so far,
                // which is none.
                if (columnName == null || "MESSAGE".equalsIgnoreCase(columnName) || !detailsTable.equals(column.get("TABLE_NAME"))
                        || (relationalType != null && Integer.valueOf(relationalType.toString()) != 0)) {
                    continue;
                }
                Column select = Column.getColumn(detailsTable, columnName);
                // The alias follows the position in selected: the first kept column is WF_C0 and
                // the second WF_C1. The read loop relies on this to map each alias back to its
                // column's ATTRIB_ID.
                select.setColumnAlias("WF_C" + selected.size());
                query.addSelectColumn(select);
                selected.add(column);
                // Only columns that passed the filter can become the sort column. equals is
                // type-sensitive, so an ATTRIB_ID held as a String never matches the Integer, and
                // if several columns match, the last one wins.
                if (sortAttributeId != null && sortAttributeId.equals(column.get("ATTRIB_ID"))) {
                    sortColumn = Column.getColumn(detailsTable, columnName);
                }
            }
            Criteria criteria = new Criteria(Column.getColumn(resultTable, keyColumn), keyValue, 0);
            if (extraCriteria != null) {
                criteria = criteria.and(extraCriteria);
            }
            query.setCriteria(criteria);
            // Falls back to OBJECT_GUID when no sort column matched. The order is ascending unless
            // the text is "false" in any case, so null or any other text sorts ascending.
            query.addSortColumn(new SortColumn(sortColumn != null ? sortColumn : Column.getColumn(resultTable, "OBJECT_GUID"), !"false".equalsIgnoreCase(ascending)));
            // A null or non-positive range sets no limit. The export and count callers pass -1 to
            // get every row.
            if (range != null && range > 0) {
                query.setRange(new Range(startIndex, range));
            }
            RelationalAPI relAPI = RelationalAPI.getInstance();
            // The connection is taken from RelationalAPI directly and is closed together with the
            // DataSet in the finally block.
            connection = relAPI.getConnection();
            dataSet = relAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                HashMap result = new HashMap();
                String guid = (String) dataSet.getValue("WF_OBJECT_GUID");
                result.put("OBJECT_GUID", guid);
                Object message = dataSet.getValue("WF_MESSAGE");
                // A null message is shown as "-".
                result.put(WFAttributeHandler.MESSAGE_ATTRIB_ID, message == null ? "-" : message.toString());
                if (resultTable.equals("ReqMonitorTaskResultDetails")) {
                    result.put("IS_SUCCESS", dataSet.getValue("WF_IS_SUCCESS"));
                }
                for (int i = 0; i < selected.size(); i++) {
                    Object value = dataSet.getValue("WF_C" + i);
                    // Null detail values are left out, so a missing ATTRIB_ID key means the object
                    // has no value for that column.
                    if (value != null) {
                        result.put(selected.get(i).get("ATTRIB_ID"), value.toString());
                    }
                }
                // Each GUID gets an empty Hashtable only if it has none yet. Existing entries are
                // kept, and the tables are left empty for callers to fill.
                if (multipleValuesSids != null && guid != null && !multipleValuesSids.containsKey(guid)) {
                    multipleValuesSids.put(guid, new Hashtable());
                }
                resultList.add(result);
            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to read the results of " + resultTable + " " + keyValue, e);
        } finally {
            // Runs on success and on failure, so the connection is released even when the query
            // throws.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return resultList;
    }

    /**
     * Builds the extra filter for result rows. Logins other than the admin get the assignee-macro
     * filter when the request was assigned to them by a macro; a null login or the admin gets
     * none. Search text adds a further condition, and null is returned when neither applies.
     */
    private static Criteria getTechnicianCriteria(Long requestId, Long reqMonitorTaskId, Long loginId, boolean preventSelfCert, String searchText, List columnList) {
        Criteria criteria = null;
        if (loginId != null && !loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) {
            Hashtable macroHash = WFAssigneeMacroUtil.getMacroBasedTechnicianHash(requestId, loginId);
            if (Boolean.TRUE.equals(macroHash.get("IS_ASSIGNED_BY_MACRO"))) {
                criteria = WFAssigneeMacroHandler.getCriteriaForTechnician((String) macroHash.get("MACRO"), requestId, reqMonitorTaskId, loginId, preventSelfCert);
            }
        }
        if (searchText != null && !searchText.isEmpty()) {
            ArrayList<HashMap> columns = new ArrayList<HashMap>();
            // Each column, which may be a HashMap or Properties, is copied into a new HashMap
            // because searchCriteria takes a list of HashMaps.
            for (Object column : columnList) {
                columns.add(new HashMap((Map) column));
            }
            Criteria search = WorkFlowUtil.searchCriteria(columns, new ArrayList<String>(), searchText);
            if (search != null) {
                criteria = criteria == null ? search : criteria.and(search);
            }
        }
        return criteria;
    }

    /**
     * Maps a status filter to an IS_SUCCESS condition. Null, empty or "-1" means no filter. "1" or
     * "true" in any case selects successful rows, and anything else, for example "0" or "2",
     * selects failed rows.
     */
    private static Criteria getStatusCriteria(Object statusFilter) {
        if (statusFilter == null || "".equals(statusFilter.toString()) || "-1".equals(statusFilter.toString())) {
            return null;
        }
        boolean success = "1".equals(statusFilter.toString()) || "true".equalsIgnoreCase(statusFilter.toString());
        return new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "IS_SUCCESS"), success, 0);
    }

    /**
     * An AND that tolerates null on either side. It returns the other criteria or null, so callers
     * can combine optional filters without null checks.
     */
    private static Criteria and(Criteria first, Criteria second) {
        return first == null ? second : (second == null ? first : first.and(second));
    }

    public static ArrayList getReqMonitorTaskIdResult(Long reqMonitorTaskId, Long requestId, int startIndex, Integer range, Integer sortAttributeId, ArrayList<HashMap> columnList, String ascending, String detailsTableName, Hashtable multipleValuesSids, Long loginId) {
        // Applies no search text, no self-certification restriction and no status filter.
        return getReqMonitorTaskIdResult(reqMonitorTaskId, requestId, startIndex, range, sortAttributeId, columnList, ascending, detailsTableName, multipleValuesSids, loginId, null, false, null);
    }

    public static ArrayList getReqMonitorTaskIdResult(Long reqMonitorTaskId, Long requestId, int startIndex, Integer range, Integer sortAttributeId, ArrayList<HashMap> columnList, String ascending, String detailsTableName, Hashtable multipleValuesSids, Long loginId, String searchText, boolean preventSelfCert, String statusFilter) {
        // Here the status filter is applied inside the query, before paging.
        Criteria criteria = and(getTechnicianCriteria(requestId, reqMonitorTaskId, loginId, preventSelfCert, searchText, columnList), getStatusCriteria(statusFilter));
        return getResultRows("ReqMonitorTaskResultDetails", "REQ_MONITOR_TASK_ID", reqMonitorTaskId, detailsTableName, columnList, startIndex, range, sortAttributeId, ascending, criteria, multipleValuesSids);
    }

    public static ArrayList getReqMonitorTaskIdResult(Long reqMonitorTaskId, Long requestId, int startIndex, Integer range, ArrayList<HashMap> columnList, Long loginId) {
        // Sorts by OBJECT_GUID ascending and reads the details table from the request. The
        // Hashtable is new and never returned, so its multi-value entries are dropped.
        return getReqMonitorTaskIdResult(reqMonitorTaskId, requestId, startIndex, range, null, columnList, "true", WorkFlowUtil.getDetailsTableName(requestId), new Hashtable(), loginId);
    }

    public static ArrayList getReqMonitorTaskIdResult(Long reqMonitorTaskId, Long requestId, ArrayList<Properties> columnList, String detailsTableName, Hashtable multipleValuesSids) {
        // Returns every result row of the task with no login, search or status filter and no
        // paging.
        return getResultRows("ReqMonitorTaskResultDetails", "REQ_MONITOR_TASK_ID", reqMonitorTaskId, detailsTableName, columnList, 0, -1, null, "true", null, multipleValuesSids);
    }

    public static ArrayList getReqMonitorTaskIdResult(Long reqMonitorTaskId, Long requestId, ArrayList<Properties> columnList, String detailsTableName, Hashtable multipleValuesSids, Integer sortAttributeId, String ascending, Long loginId, String searchText, Integer statusFilter) {
        // Self-certification is never restricted here. The Integer status filter is read through
        // toString by getStatusCriteria.
        Criteria criteria = and(getTechnicianCriteria(requestId, reqMonitorTaskId, loginId, false, searchText, columnList), getStatusCriteria(statusFilter));
        return getResultRows("ReqMonitorTaskResultDetails", "REQ_MONITOR_TASK_ID", reqMonitorTaskId, detailsTableName, columnList, 0, -1, sortAttributeId, ascending, criteria, multipleValuesSids);
    }

    public static Long getReqMonitorTaskIdResultCount(Long reqMonitorTaskId, Long requestId, Integer sortAttributeId, ArrayList<HashMap> columnList, String ascending, String detailsTableName, Hashtable multipleValuesSids, Long loginId, String searchText, boolean preventSelfCert) {
        // Counts by fetching every matching row and taking the list size, with no status filter
        // applied.
        return (long) getReqMonitorTaskIdResult(reqMonitorTaskId, requestId, 0, -1, sortAttributeId, columnList, ascending, detailsTableName, multipleValuesSids, loginId, searchText, preventSelfCert, null).size();
    }

    /**
     * Access certification results: the task's objects as seen by the certifier, each with its
     * certification status under the action column.
     */
    public static ArrayList getACCReqMonitorTaskIdResult(Long reqMonitorTaskId, Long requestId, int startIndex, Integer range, Integer sortAttributeId, ArrayList<HashMap> columnList, String ascending, String detailsTableName, Hashtable multipleValuesSids, Long loginId, String searchText, boolean preventSelfCert, String statusFilter, String domainName, Boolean isGroupView, Long requestActionId, String m365AccountName) {
        // Null, empty and "-1" all mean no certification filter, matching the rule in
        // addCertificationStatus.
        boolean filterStatus = statusFilter != null && !statusFilter.isEmpty() && !"-1".equals(statusFilter);
        // With a status filter, every row is fetched with range -1 because the certification
        // status is attached in memory after the query. Paging must wait until that filtering is
        // done. The query's own status filter is left null because it filters on IS_SUCCESS, not
        // on certification status.
        ArrayList rows = getReqMonitorTaskIdResult(reqMonitorTaskId, requestId, filterStatus ? 0 : startIndex, filterStatus ? -1 : range, sortAttributeId, columnList, ascending, detailsTableName, multipleValuesSids, loginId, searchText, preventSelfCert, null);
        ArrayList filtered = addCertificationStatus(reqMonitorTaskId, rows, statusFilter);
        if (!filterStatus || range == null || range <= 0) {
            return filtered;
        }
        // startIndex is one-based and clamped: startIndex 11 with range 10 gives subList(10, 20).
        // A startIndex past the end gives an empty list, and 0 or 1 both start at the first row.
        int from = Math.max(startIndex - 1, 0);
        return new ArrayList(filtered.subList(Math.min(from, filtered.size()), Math.min(from + range, filtered.size())));
    }

    public static ArrayList getACCReqMonitorTaskIdExportResult(Long reqMonitorTaskId, Long requestId, ArrayList<Properties> columnList, String detailsTableName, Hashtable multipleValuesSids, Integer sortAttributeId, String ascending, Long loginId, String searchText, Integer statusFilter, Boolean isGroupView) {
        // Export fetches every row and leaves the query's status filter null, so statusFilter only
        // filters on certification status.
        ArrayList rows = getReqMonitorTaskIdResult(reqMonitorTaskId, requestId, columnList, detailsTableName, multipleValuesSids, sortAttributeId, ascending, loginId, searchText, null);
        return addCertificationStatus(reqMonitorTaskId, rows, statusFilter == null ? null : statusFilter.toString());
    }

    /**
     * Builds a GUID-to-status map by asking for each of the three statuses in turn. A GUID listed
     * under more than one status keeps the last one: revoked over approved over pending.
     */
    private static ArrayList addCertificationStatus(Long reqMonitorTaskId, ArrayList rows, String statusFilter) {
        HashMap<String, Integer> guidVsStatus = new HashMap<String, Integer>();
        for (Integer status : new Integer[]{ACCConstants.PENDING_STATUS, ACCConstants.APPROVED_STATUS, ACCConstants.REVOKED_STATUS}) {
            for (String guid : WFAccessCertificationHandler.getCertificationStatusObjs(reqMonitorTaskId, status)) {
                guidVsStatus.put(guid, status);
            }
        }
        ArrayList filtered = new ArrayList();
        for (Object rowObj : rows) {
            HashMap row = (HashMap) rowObj;
            Integer status = guidVsStatus.get(row.get("OBJECT_GUID"));
            // Objects in none of the three lists are shown as pending. The status is written into
            // the caller's row maps in place.
            row.put(WFAttributeHandler.ACTION_ATTRIB_ID, status == null ? ACCConstants.PENDING_STATUS : status);
            // The filter is compared with String.valueOf of the status, so it must be the decimal
            // text of the status constant.
            if (statusFilter == null || statusFilter.isEmpty() || "-1".equals(statusFilter) || statusFilter.equals(String.valueOf(row.get(WFAttributeHandler.ACTION_ATTRIB_ID)))) {
                filtered.add(row);
            }
        }
        return filtered;
    }

    /**
     * File-server requests: one row per folder and account with FOLDER_PATH, ACCOUNT_NAME and
     * ACCESS_MASK.
     */
    public static ArrayList getCVCReqMonitorTaskIdResult(Long reqMonitorTaskId, Long cvcDataId, Integer subCategory, ArrayList<Properties> columnList, Hashtable multipleValuesSids, AdventNetResourceBundle rb, Long loginId, Long requestId) {
        ArrayList rows = new ArrayList();
        for (Properties prop : WorkFlowUtil.getCVCPropList(cvcDataId, reqMonitorTaskId, subCategory, rb, loginId, requestId)) {
            // Each Properties object is copied into a new HashMap, one row per entry of the list
            // WorkFlowUtil returns.
            rows.add(new HashMap(prop));
        }
        return rows;
    }

    public static ArrayList getCVCReqMonitorTaskIdResult(Long reqMonitorTaskId, Long cvcDataId, Integer subCategory, int startIndex, Integer range, ArrayList<HashMap> columnList, Hashtable multipleValuesSids, AdventNetResourceBundle rb, Long loginId, Long requestId) {
        // The null is cast to ArrayList<Properties> to select the unpaged overload.
        ArrayList rows = getCVCReqMonitorTaskIdResult(reqMonitorTaskId, cvcDataId, subCategory, (ArrayList<Properties>) null, multipleValuesSids, rb, loginId, requestId);
        if (range == null || range <= 0) {
            return rows;
        }
        // Uses the same one-based, clamped paging as the certification view: startIndex 1 with
        // range 25 gives rows 0 to 24 of the list.
        int from = Math.max(startIndex - 1, 0);
        return new ArrayList(rows.subList(Math.min(from, rows.size()), Math.min(from + range, rows.size())));
    }

    public static ArrayList getRequestResult(Long requestId, int startIndex, Integer range, Criteria criteria, ArrayList<HashMap> columnList, Integer sortAttributeId, String ascending, String detailsTableName, Hashtable multipleValuesSids) {
        // Pages and filters in the query itself through getResultRows, with criteria ANDed onto
        // the request id.
        return getResultRows("ADSMWorkFlowResult", "REQUEST_ID", requestId, detailsTableName, columnList, startIndex, range, sortAttributeId, ascending, criteria, multipleValuesSids);
    }

    public static ArrayList getRequestResultToExport(Long requestId, ArrayList<Properties> columnList, Hashtable multipleValuesSids) {
        // Sorts by OBJECT_GUID ascending.
        return getRequestResultToExport(requestId, columnList, multipleValuesSids, null, "true");
    }

    public static ArrayList getRequestResultToExport(Long requestId, ArrayList<Properties> columnList, Hashtable multipleValuesSids, Integer sortAttributeId, String ascending) {
        // Reads every row with no paging, taking the details table from the request.
        return getResultRows("ADSMWorkFlowResult", "REQUEST_ID", requestId, WorkFlowUtil.getDetailsTableName(requestId), columnList, 0, -1, sortAttributeId, ascending, null, multipleValuesSids);
    }

    /**
     * The requests loginId may see (all for the admin; otherwise those it raised or is assigned
     * to), newest first unless asked otherwise, filtered by request id, actions, mode and the
     * status filter ("0" all, "1" open, "2" closed), as {REQUEST_LIST:[...], REQUEST_COUNT:n}.
     */
    public static JSONObject getAllRequests(int startIndex, int toIndex, String searchFilter, ArrayList columns, int attributeId, boolean ascending, Long loginId, String requestId, AdventNetResourceBundle rb, boolean isSingleRequest, Long[] requestActions, boolean includeDetails, boolean includeTasks, Long requestMode) {
        JSONObject result = new JSONObject();
        JSONArray requestList = new JSONArray();
        int count = 0;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMRequests"));
            query.addJoin(new Join("ADSMRequests", "ADSMRequestDetails", new String[]{"REQUEST_ID"}, new String[]{"REQUEST_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria criteria = null;
            // requestId arrives as text and is parsed with Long.valueOf. Non-numeric text throws,
            // and the method returns an empty list with count 0.
            if (requestId != null) {
                criteria = new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"), Long.valueOf(requestId), 0);
            }
            if (requestMode != null) {
                criteria = and(criteria, new Criteria(Column.getColumn("ADSMRequests", "REQUEST_MODE"), requestMode, 0));
            }
            // "0" or empty means all statuses. Any other value is parsed as an Integer and must
            // equal STATUS, and non-numeric text ends the listing through the catch below.
            if (searchFilter != null && !searchFilter.equals("0") && !searchFilter.isEmpty()) {
                criteria = and(criteria, new Criteria(Column.getColumn("ADSMRequests", "STATUS"), Integer.valueOf(searchFilter), 0));
            }
            if (criteria != null) {
                query.setCriteria(criteria);
            }
            // Sorts by REQUEST_ID unless a column's ATTRIB_ID equals attributeId. That column's
            // own table and name are then used, and the last match wins.
            String sortColumnName = "REQUEST_ID";
            String sortTable = "ADSMRequests";
            for (Object columnObj : columns) {
                Map column = (Map) columnObj;
                if (Integer.valueOf(attributeId).equals(column.get("ATTRIB_ID"))) {
                    sortColumnName = (String) column.get("ATTRIB_COLUMN_NAME");
                    sortTable = (String) column.get("TABLE_NAME");
                }
            }
            query.addSortColumn(new SortColumn(Column.getColumn(sortTable, sortColumnName), ascending));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Iterator it = dataObject.getRows("ADSMRequests");
            int index = 0;
            while (it.hasNext()) {
                Row row = (Row) it.next();
                Long reqId = (Long) row.get("REQUEST_ID");
                // Visibility is checked per row in memory after the query. For logins other than
                // the admin and the requester, each row costs one count query.
                if (!isVisibleTo(reqId, (Long) row.get("REQUESTER"), loginId)) {
                    continue;
                }
                // The action filter loads the full task list of each remaining request to look for
                // any matching action.
                if (requestActions != null && !hasAnyAction(reqId, requestActions)) {
                    continue;
                }
                // Every visible, matching request is counted, including those outside the page, so
                // REQUEST_COUNT is the total behind the page.
                count++;
                index++;
                // The page is one-based and inclusive: startIndex 1 with toIndex 25 keeps rows 1
                // to 25. A startIndex of 0 or less keeps every row.
                if (startIndex > 0 && (index < startIndex || index > toIndex)) {
                    continue;
                }
                Row detailsRow = dataObject.getRow("ADSMRequestDetails", new Criteria(Column.getColumn("ADSMRequestDetails", "REQUEST_ID"), reqId, 0));
                JSONObject request = new JSONObject();
                request.put("REQUEST_ID", reqId);
                request.put("SUBJECT", detailsRow == null ? "" : detailsRow.get("SUBJECT"));
                request.put("DESCRIPTION", detailsRow == null || detailsRow.get("DESCRIPTION") == null ? "" : detailsRow.get("DESCRIPTION"));
                request.put("REQUESTER", WorkFlowUtil.getFullName((Long) row.get("REQUESTER")));
                request.put("REQUESTER_ID", row.get("REQUESTER"));
                request.put("WORKFLOW_STATUS", row.get("WORKFLOW_STATUS"));
                // The status name comes from the resource bundle under the key WorkFlowUtil gives
                // for the status.
                request.put("WORKFLOW_STATUS_NAME", rb.getString(WorkFlowUtil.getWorkflowStatusKey((Integer) row.get("WORKFLOW_STATUS"))));
                request.put("STATUS", row.get("STATUS"));
                request.put("REQUEST_MODE", row.get("REQUEST_MODE"));
                request.put("PRIORITY", row.get("PRIORITY"));
                request.put("CREATION_TIME", WorkFlowUtil.getTimeString((Long) row.get("CREATION_TIME")));
                requestList.put(request);
                // Stops after the first emitted request. REQUEST_COUNT then covers only the rows
                // examined up to that point.
                if (isSingleRequest) {
                    break;
                }
            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to list the requests", e);
        }
        result.put("REQUEST_LIST", requestList);
        result.put("REQUEST_COUNT", count);
        return result;
    }

    /**
     * A null login, the admin and the requester see the request. Any other login needs a
     * WFRequestVsTechnicianMapping row linking it to the request.
     */
    private static boolean isVisibleTo(Long requestId, Long requesterId, Long loginId) {
        if (loginId == null || loginId.equals(CommonUtil.ADMIN_LOGIN_ID) || loginId.equals(requesterId)) {
            return true;
        }
        return count("WFRequestVsTechnicianMapping", new Criteria(Column.getColumn("WFRequestVsTechnicianMapping", "REQUEST_ID"), requestId, 0)
                .and(new Criteria(Column.getColumn("WFRequestVsTechnicianMapping", "LOGIN_ID"), loginId, 0))) > 0;
    }

    /**
     * True as soon as any task of the request has one of the listed actions. A request with no
     * tasks never matches.
     */
    private static boolean hasAnyAction(Long requestId, Long[] requestActions) {
        for (HashMap task : getTaskAndInputDetails(requestId)) {
            if (Arrays.asList(requestActions).contains(task.get("REQUEST_ACTION"))) {
                return true;
            }
        }
        return false;
    }
}
