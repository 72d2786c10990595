/*
 * A workflow request as it is viewed and executed: its state (mode, request and workflow status,
 * rule, approval count, subject, domain, raised id) and its task sets, split into the instant
 * ones, run when the request is executed, and the successive ones, run later by their time-based
 * schedule. commitRequestedTask executes the instant task sets that have not run, then the
 * request's additional actions (such as scheduling a revert) with what the tasks reported, and
 * closes the request through WorkFlowCommit.
 */
package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Construction loads the request and its task sets straight away, so an instance shows the
 * database as it stood then; commitRequestedTask afterwards reloads only the request state,
 * leaving the task set lists as they were.
 */
public class WFViewRequest {

    private static Logger out = Logger.getLogger("WFLogger");

    private Long requestId = null;
    /**
     * When set, only the task sets of this request monitor are loaded.
     */
    private Long reqMonitorId = null;
    /**
     * The bundle given at construction is the one handed to every WFTask while the task sets load
     * and to the lookup of additional actions; the methods that take their own bundle use that one
     * for their statuses.
     */
    private AdventNetResourceBundle rb = null;
    /**
     * These defaults stay in place when the request is not found, since loadRequestDetails returns
     * before touching any field.
     */
    private Long requestMode = 0L;
    private Long raisedRequestId = 0L;
    private Integer requestStatus = 0;
    private Integer workflowStatus = 0;
    /**
     * Rule 1 is also used when the stored RULE_ID is null.
     */
    private Long wfRuleId = 1L;
    private Long wFProcessedCount = 0L;
    private Long requesterId = null;
    private Long campaignId = null;
    private String subject = "";
    private String description = "";
    /**
     * Stays null unless the raised-request row supplies a domain; WFTaskSet turns null into an
     * empty string for its tasks.
     */
    private String domainName = null;
    /**
     * True unless IS_REQ_MONITOR_FOLLOWED holds FALSE, so a null column counts as followed.
     */
    private boolean isReqMonitorFlow = true;
    private boolean isCVCRequest = false;
    private Integer subCategory = 0;
    /**
     * Ids of the additional actions chosen for this execution; null or none runs every stored one.
     */
    private ArrayList<Long> additionalExecutionActions = null;
    private ArrayList<WFTaskSet> instantTaskSetList = new ArrayList<WFTaskSet>();
    private ArrayList<WFTaskSet> successiveTaskSetList = new ArrayList<WFTaskSet>();

    public WFViewRequest(Long requestId, AdventNetResourceBundle rb) {
        this(requestId, null, rb);
    }

    public WFViewRequest(Long requestId, Long reqMonitorId, AdventNetResourceBundle rb) {
        this.requestId = requestId;
        // Null and 0 both mean every request monitor of the request, which lets getTaskSetsDO test
        // only for null.
        this.reqMonitorId = (reqMonitorId == null || reqMonitorId == 0L) ? null : reqMonitorId;
        this.rb = rb;
        // The fields must be set first, as both loads read requestId, reqMonitorId and rb.
        updateWFTaskDetails();
    }

    /**
     * Reloads the request's state and task sets.
     */
    public void updateWFTaskDetails() {
        // This must run before loadTaskSets, which passes requestMode and domainName into every
        // WFTaskSet; the other order would build the tasks with mode 0 and a null domain.
        loadRequestDetails();
        loadTaskSets();
    }

    private void loadRequestDetails() {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMRequests"));
            // An inner join, so a request with no ADSMRequestDetails row returns nothing and keeps
            // its defaults; the left joins below make each raised-request source optional.
            query.addJoin(new Join("ADSMRequests", "ADSMRequestDetails", new String[]{"REQUEST_ID"}, new String[]{"REQUEST_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ADSMRequests", "ManualRaisedToRequestMap", new String[]{"REQUEST_ID"}, new String[]{"REQUEST_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("ManualRaisedToRequestMap", "ADSMManualRequests", new String[]{"MANUAL_REQ_ID"}, new String[]{"MANUAL_REQ_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("ADSMRequests", "AutoRaisedToRequestMap", new String[]{"REQUEST_ID"}, new String[]{"REQUEST_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("AutoRaisedToRequestMap", "ADSMAutoRequests", new String[]{"AUTO_RAISED_ID"}, new String[]{"AUTO_RAISED_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("ADSMRequests", "ADSMACCRequestHistory", new String[]{"REQUEST_ID"}, new String[]{"REQUEST_ID"}, Join.LEFT_JOIN));
            // All columns of every joined table are selected so getFirstRow and getRow can read
            // whichever table the mode needs.
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"), requestId, 0));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            // On an empty result every field keeps its current value: the defaults on the first
            // load, the earlier values on a reload.
            if (dataObject.isEmpty()) {
                return;
            }
            Row requestRow = dataObject.getFirstRow("ADSMRequests");
            // REQUEST_MODE is expected to be present, as the mode test below calls equals on it.
            requestMode = (Long) requestRow.get("REQUEST_MODE");
            requestStatus = (Integer) requestRow.get("STATUS");
            workflowStatus = (Integer) requestRow.get("WORKFLOW_STATUS");
            wfRuleId = requestRow.get("RULE_ID") == null ? 1L : (Long) requestRow.get("RULE_ID");
            wFProcessedCount = requestRow.get("WORKFLOW_PROCESS_COUNT") == null ? 0L : (Long) requestRow.get("WORKFLOW_PROCESS_COUNT");
            requesterId = (Long) requestRow.get("REQUESTER");
            isReqMonitorFlow = !Boolean.FALSE.equals(requestRow.get("IS_REQ_MONITOR_FOLLOWED"));
            isCVCRequest = Boolean.TRUE.equals(requestRow.get("IS_CVC_REQUEST"));
            Row detailsRow = dataObject.getFirstRow("ADSMRequestDetails");
            subject = detailsRow.get("SUBJECT") == null ? "" : (String) detailsRow.get("SUBJECT");
            description = detailsRow.get("DESCRIPTION") == null ? "" : (String) detailsRow.get("DESCRIPTION");
            subCategory = detailsRow.get("SUB_CATEGORY") == null ? 0 : (Integer) detailsRow.get("SUB_CATEGORY");
            // The mode picks where the raised id and domain come from: campaign history for access
            // certification, the manual request table for manual modes, and the automatic request
            // table for the rest.
            if (requestMode.equals(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE)) {
                Row accRow = dataObject.getRow("ADSMACCRequestHistory");
                // With no matching row, raisedRequestId, campaignId and domainName keep their
                // current values.
                if (accRow != null) {
                    raisedRequestId = (Long) accRow.get("ACC_RAISED_ID");
                    campaignId = (Long) accRow.get("CAMPAIGN_ID");
                    Object details = accRow.get("CAMPAIGN_DETAILS");
                    if (details != null) {
                        // The domain is read from the "Domain" key of the CAMPAIGN_DETAILS JSON;
                        // when that key is absent optString returns the null default, so
                        // domainName becomes null.
                        domainName = new JSONObject(details.toString()).optString("Domain", null);
                    }
                }
            } else if (WorkFlowUtil.isManualRequest(requestMode)) {
                Row manualRow = dataObject.getRow("ADSMManualRequests");
                if (manualRow != null) {
                    raisedRequestId = (Long) manualRow.get("MANUAL_REQ_ID");
                    domainName = (String) manualRow.get("DOMAIN_NAME");
                }
            } else {
                Row autoRow = dataObject.getRow("ADSMAutoRequests");
                if (autoRow != null) {
                    raisedRequestId = (Long) autoRow.get("AUTO_RAISED_ID");
                    domainName = (String) autoRow.get("DOMAIN_NAME");
                }
            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to load request " + requestId, e);
        }
    }

    /**
     * The request's task sets with their tasks and everything WFTask reads while it is filled.
     */
    private DataObject getTaskSetsDO(Criteria extraCriteria) throws Exception {
        // Inner joins from the request-to-monitor map to task sets and tasks return only task sets
        // that have at least one task; the left joins add the optional action, summary and input
        // rows each WFTask reads.
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMRequestsToReqMonitorMap"));
        query.addJoin(new Join("ADSMRequestsToReqMonitorMap", "ADSMReqMonitorTaskSet", new String[]{"REQ_MONITOR_ID"}, new String[]{"REQ_MONITOR_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ADSMReqMonitorTaskSet", "ADSMReqMonitorTask", new String[]{"REQ_MONITOR_TASKSET_ID"}, new String[]{"REQ_MONITOR_TASKSET_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ADSMReqMonitorTask", "ADSMWorkFlowActions", new String[]{"REQUEST_ACTION"}, new String[]{"WF_ACTION_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("ADSMWorkFlowActions", "ADSMRequestSubCategory", new String[]{"SUB_CATEGORY"}, new String[]{"SUB_CATEGORY"}, Join.LEFT_JOIN));
        query.addJoin(new Join("ADSMReqMonitorTask", "WFCVCDataSummary", new String[]{"REQ_MONITOR_TASK_ID"}, new String[]{"REQ_MONITOR_TASK_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("ADSMReqMonitorTask", "ReqMonitorTaskInputDetails", new String[]{"REQ_MONITOR_TASK_ID"}, new String[]{"REQ_MONITOR_TASK_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("ReqMonitorTaskInputDetails", "ReqMonitorTaskMultiInput", new String[]{"TASK_SINGLE_INPUT_ID"}, new String[]{"TASK_SINGLE_INPUT_ID"}, Join.LEFT_JOIN));
        // Joined so loadTaskSets can tell a time-based task set by whether a row for its schedule
        // is present.
        query.addJoin(new Join("ADSMReqMonitorTaskSet", "ADSMTimeBasedAutomation", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn(null, "*"));
        Criteria criteria = new Criteria(Column.getColumn("ADSMRequestsToReqMonitorMap", "REQUEST_ID"), requestId, 0);
        if (reqMonitorId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("ADSMRequestsToReqMonitorMap", "REQ_MONITOR_ID"), reqMonitorId, 0));
        }
        // Every call in this class passes null here.
        if (extraCriteria != null) {
            criteria = criteria.and(extraCriteria);
        }
        query.setCriteria(criteria);
        // Sorting asks for task sets in ascending id order and their tasks in ascending id order,
        // the order the task set and task lists are filled from these rows.
        query.addSortColumn(new SortColumn(Column.getColumn("ADSMReqMonitorTaskSet", "REQ_MONITOR_TASKSET_ID"), true));
        query.addSortColumn(new SortColumn(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASK_ID"), true));
        return CommonUtil.getPersistence().get(query);
    }

    private void loadTaskSets() {
        // The lists are replaced before loading, so a failure part way leaves only the task sets
        // built before it, never those of an earlier load.
        instantTaskSetList = new ArrayList<WFTaskSet>();
        successiveTaskSetList = new ArrayList<WFTaskSet>();
        try {
            DataObject dataObject = getTaskSetsDO(null);
            Iterator it = dataObject.getRows("ADSMReqMonitorTaskSet");
            while (it.hasNext()) {
                Row taskSetRow = (Row) it.next();
                WFTaskSet taskSet = new WFTaskSet(taskSetRow, dataObject, requestId, requestMode, domainName, rb);
                Long scheduleId = (Long) taskSetRow.get("SCHEDULE_ID");
                // A task set counts as successive only when its schedule id is non-zero and a
                // matching ADSMTimeBasedAutomation row exists; for example a null or 0 schedule
                // id, or an id with no automation row, puts it in the instant list.
                boolean isTimeBased = scheduleId != null && scheduleId != 0L
                        && dataObject.getRow("ADSMTimeBasedAutomation", new Criteria(Column.getColumn("ADSMTimeBasedAutomation", "SCHEDULE_ID"), scheduleId, 0)) != null;
                if (isTimeBased) {
                    successiveTaskSetList.add(taskSet);
                } else {
                    instantTaskSetList.add(taskSet);
                }
            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to load the task sets of request " + requestId, e);
        }
    }

    /**
     * Only the task set and task rows, which executeWfTask and the task set update.
     */
    private DataObject getUpdateDO(Long taskSetId) throws Exception {
        // A fresh data object holding just this task set and its task rows, so the persistence
        // update done by WFTaskSet.execute writes back only these tables, from rows read just
        // before the run.
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMReqMonitorTaskSet"));
        query.addJoin(new Join("ADSMReqMonitorTaskSet", "ADSMReqMonitorTask", new String[]{"REQ_MONITOR_TASKSET_ID"}, new String[]{"REQ_MONITOR_TASKSET_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ADSMReqMonitorTaskSet", "*"));
        query.addSelectColumn(Column.getColumn("ADSMReqMonitorTask", "*"));
        query.setCriteria(new Criteria(Column.getColumn("ADSMReqMonitorTaskSet", "REQ_MONITOR_TASKSET_ID"), taskSetId, 0));
        return CommonUtil.getPersistence().get(query);
    }

    public String commitRequestedTask(Long loginId, String comment, AdventNetResourceBundle rb) {
        return commitRequestedTask(loginId, comment, rb, false, null, null);
    }

    /**
     * Executes the instant task sets that have not run yet, runs the additional actions, and
     * closes the request; returns the resource key of the outcome.
     */
    public String commitRequestedTask(Long loginId, String comment, AdventNetResourceBundle rb, boolean isWorkflowPopUped, String productName, String authTokenUsed) {
        // Stays "success" unless a task set returns "error" or an exception is caught; this
        // unlocalized key is what WorkFlowCommit receives.
        String status = "success";
        // Maps each task id of the executed task sets to its WFTask for WorkFlowCommit.
        Hashtable taskMappings = new Hashtable();
        ArrayList<WFTask> executedTasks = new ArrayList<WFTask>();
        boolean anyExecuted = false;
        try {
            for (WFTaskSet taskSet : instantTaskSetList) {
                // A task set already committed, from the stored EXECUTION_STATUS or an earlier
                // execute on this instance, is skipped so calling this again does not run it
                // twice.
                if (taskSet.isCommitted()) {
                    continue;
                }
                // WFTaskSet.execute returns the plain keys "success" and "error", not localized
                // text, so the literal comparison works.
                if ("error".equals(taskSet.execute(loginId, getUpdateDO(taskSet.getTaskSetId()), rb, productName, authTokenUsed))) {
                    status = "error";
                }
                // Every task of an executed set is recorded, including those execute skipped
                // because they had already run.
                for (WFTask task : taskSet.getAdmpTaskList()) {
                    taskMappings.put(task.getReqMonitorTaskId(), task);
                    executedTasks.add(task);
                }
                anyExecuted = true;
            }
            // Additional actions run only when this call executed at least one task set; an
            // exception in the loop above also skips them.
            if (anyExecuted) {
                runAdditionalActions(executedTasks);
            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to execute request " + requestId, e);
            status = "error";
        }
        // The request is closed even after an error, with status "error", and the message
        // WorkFlowCommit returns is the result of this method.
        String message = WorkFlowCommit.commitRequest(requestId, loginId, comment, status, isWorkflowPopUped, taskMappings);
        // Refreshes the status fields the commit changed; the task set lists are not reloaded.
        loadRequestDetails();
        return message;
    }

    /**
     * Executes one task set (a time-based or revert task set when its schedule fires); returns the
     * localized status. The additional actions ran when the request was executed, so a revert task
     * set schedules no revert of its own.
     */
    public String executeWFTaskSet(Long loginId, Long taskSetId, DataObject updateTaskDetailsDO, AdventNetResourceBundle rb, Boolean isAutomationTask) {
        String status = "success";
        try {
            // Both lists are searched so an instant task set can run here as well as a time-based
            // one.
            ArrayList<WFTaskSet> all = new ArrayList<WFTaskSet>(instantTaskSetList);
            all.addAll(successiveTaskSetList);
            for (WFTaskSet taskSet : all) {
                if (taskSet.getTaskSetId().equals(taskSetId)) {
                    // When no task set has this id nothing runs and status stays "success".
                    status = taskSet.execute(loginId, getUpdateDO(taskSetId), rb, null, null);
                }
            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to execute task set " + taskSetId + " of request " + requestId, e);
            status = "error";
        }
        // Unlike commitRequestedTask, the result is the bundle's text for the "success" or "error"
        // key.
        return rb.getString(status);
    }

    public void setAdditionalExecutionActions(ArrayList<Long> additionalExecutionActions) {
        this.additionalExecutionActions = additionalExecutionActions;
    }

    /**
     * Hands each stored additional action of the request the group memberships and delayed tasks
     * the given tasks reported, then runs it.
     */
    private void runAdditionalActions(ArrayList<WFTask> tasks) {
        // Group results from all tasks are merged into one map; when two tasks report the same
        // group, the later task's entry replaces the earlier one.
        HashMap<String, ArrayList<String>> groupUserMap = new HashMap<String, ArrayList<String>>();
        // Remains null when no task has delayed task properties, and then the key is not put into
        // the action's properties.
        Properties delayedTaskProps = null;
        for (WFTask task : tasks) {
            if (task.getGroupUserMap() != null) {
                groupUserMap.putAll(task.getGroupUserMap());
            }
            if (task.hasDelayedTask() && task.getDelayedTaskProps() != null) {
                if (delayedTaskProps == null) {
                    delayedTaskProps = new Properties();
                }
                delayedTaskProps.putAll(task.getDelayedTaskProps());
            }
        }
        for (Properties actionProps : WorkFlowUtil.getAdditionalExecutionActionDetails(requestId, false, rb)) {
            Long actionId = (Long) actionProps.get("actionId");
            // A null or empty selection runs every stored action; a selection of [5], for example,
            // runs only action 5 and skips the rest.
            if (additionalExecutionActions != null && !additionalExecutionActions.isEmpty() && !additionalExecutionActions.contains(actionId)) {
                continue;
            }
            // Each action has its own try, so one failing action is logged and the following ones
            // still run.
            try {
                actionProps.put("groupUserSuccessMap", groupUserMap);
                if (delayedTaskProps != null) {
                    actionProps.put("delayedTaskProps", delayedTaskProps);
                }
                actionProps.put("isCVCRequest", isCVCRequest);
                actionProps.put("subCategoryId", subCategory);
                // The action class is named in the stored properties and created through its
                // no-argument constructor; a class that does not implement
                // AdditionalExecutionActionInterface fails the cast and is logged below.
                AdditionalExecutionActionInterface action = (AdditionalExecutionActionInterface) Class.forName((String) actionProps.get("className")).newInstance();
                action.setActionProps(actionProps);
                // The automation flag is true only for requests in robo mode.
                action.setIsAutomationTask(AutomationConstants.REQUEST_ROBO_MODE.equals(requestMode));
                action.executeAction();
                out.log(Level.INFO, "Additional action " + actionProps.get("actionName") + " run for request " + requestId);
            } catch (Exception e) {
                out.log(Level.WARNING, "Unable to run the additional action " + actionId + " of request " + requestId, e);
            }
        }
    }

    /**
     * Only the instant task sets are included; the template, password, details and source lookups
     * below never see time-based task sets.
     */
    private ArrayList<WFTask> getInstantTasks() {
        ArrayList<WFTask> tasks = new ArrayList<WFTask>();
        for (WFTaskSet taskSet : instantTaskSetList) {
            tasks.addAll(taskSet.getAdmpTaskList());
        }
        return tasks;
    }

    /**
     * The create, modify and CSV-modify actions that work from a template; a null id never
     * matches.
     */
    private static boolean isTemplateBasedAction(Long actionId) {
        return actionId != null && (actionId.equals(WorkFlowUtil.CREATE_USER_ACTION_ID) || actionId.equals(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID)
                || actionId.equals(WorkFlowUtil.CREATE_GROUP_ACTION_ID) || actionId.equals(WorkFlowUtil.CREATE_CONTACT_ACTION_ID)
                || actionId.equals(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID) || actionId.equals(WorkFlowUtil.MODIFY_USER_ACTION_ID)
                || actionId.equals(WorkFlowUtil.MODIFY_GROUP_ACTION_ID) || actionId.equals(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE));
    }

    /**
     * The first match in task set order and then task order wins; null when no instant task uses a
     * template action.
     */
    public WFTask getTemplateBasedWFTask() {
        for (WFTask task : getInstantTasks()) {
            if (isTemplateBasedAction(task.getRequestActionId())) {
                return task;
            }
        }
        return null;
    }

    public boolean isTemplateBasedWFActionAvailable() {
        return getTemplateBasedWFTask() != null;
    }

    /**
     * The object creation id of the request's template-based task, for the notification of the
     * objects it created; null without one.
     */
    public Long getADMPTaskForNotification() {
        WFTask task = getTemplateBasedWFTask();
        // Null when there is no template-based task.
        return task == null ? null : task.getUserCreationId();
    }

    public boolean getIsResetPasswordAction() {
        for (WFTask task : getInstantTasks()) {
            if (WorkFlowUtil.PASSWORD_ACTION_ID.equals(task.getRequestActionId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The passwords the reset task set, by object GUID, for the notification of the reset.
     */
    public HashMap getResetPasswordNotification() {
        HashMap auditInfo = new HashMap();
        for (WFTask task : getInstantTasks()) {
            // Passwords from every reset task are merged; a GUID present in two tasks keeps the
            // later task's value.
            if (WorkFlowUtil.PASSWORD_ACTION_ID.equals(task.getRequestActionId()) && task.guidvsPasswordDetails != null) {
                auditInfo.putAll(task.guidvsPasswordDetails);
            }
        }
        return auditInfo;
    }

    /**
     * Clears the password values stored with the request's reset-password tasks once they are no
     * longer needed.
     */
    public void deletePasswordFromDBForResetPasswordAction() {
        try {
            for (WFTask task : getInstantTasks()) {
                if (!WorkFlowUtil.PASSWORD_ACTION_ID.equals(task.getRequestActionId())) {
                    continue;
                }
                SelectQuery query = new SelectQueryImpl(Table.getTable("ReqMonitorTaskInputDetails"));
                // The inner join keeps only input values that have a multi-input row, and the
                // criteria below limits them to those whose CLIENT_VALUE is "password".
                query.addJoin(new Join("ReqMonitorTaskInputDetails", "ReqMonitorTaskMultiInput", new String[]{"TASK_SINGLE_INPUT_ID"}, new String[]{"TASK_SINGLE_INPUT_ID"}, Join.INNER_JOIN));
                query.addSelectColumn(Column.getColumn(null, "*"));
                query.setCriteria(new Criteria(Column.getColumn("ReqMonitorTaskInputDetails", "REQ_MONITOR_TASK_ID"), task.getReqMonitorTaskId(), 0)
                        .and(new Criteria(Column.getColumn("ReqMonitorTaskMultiInput", "CLIENT_VALUE"), "password", 0, false)));
                DataObject dataObject = CommonUtil.getPersistence().get(query);
                Iterator it = dataObject.getRows("ReqMonitorTaskMultiInput");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    // The stored value is blanked rather than the row deleted, so the input row
                    // itself remains.
                    row.set("SERVER_VALUE", "");
                    dataObject.updateRow(row);
                }
                // Each task's rows are written separately; an exception stops the tasks after it,
                // while the ones already written stay cleared.
                CommonUtil.getPersistence().update(dataObject);
            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to clear the passwords of request " + requestId, e);
        }
    }

    /**
     * The request with its tasks, as the workflow API returns it.
     */
    public JSONObject getRequestDetails(AdventNetResourceBundle rb) throws Exception {
        JSONObject details = new JSONObject();
        details.put("REQUEST_ID", requestId);
        details.put("SUBJECT", subject);
        details.put("DESCRIPTION", description);
        details.put("REQUEST_MODE", requestMode);
        details.put("REQUEST_STATUS", requestStatus);
        details.put("WORKFLOW_STATUS", workflowStatus);
        // The status number is turned into its resource key and then into the bundle's text.
        details.put("WORKFLOW_STATUS_NAME", rb.getString(WorkFlowUtil.getWorkflowStatusKey(workflowStatus)));
        details.put("DOMAIN_NAME", domainName == null ? "" : domainName);
        details.put("REQUESTER", WorkFlowUtil.getFullName(requesterId));
        JSONArray tasks = new JSONArray();
        // TASK_DETAILS holds only the tasks of the instant task sets.
        for (WFTask task : getInstantTasks()) {
            tasks.put(task.getTaskDetails(rb));
        }
        details.put("TASK_DETAILS", tasks);
        return details;
    }

    public ArrayList<WFTaskSet> getInstantTaskSetList() {
        return instantTaskSetList;
    }

    public ArrayList<WFTaskSet> getSuccessiveTaskSetList() {
        return successiveTaskSetList;
    }

    public Long getRequestId() {
        return requestId;
    }

    public Long getRaisedRequestId() {
        return raisedRequestId;
    }

    public Long getRequestMode() {
        return requestMode;
    }

    public Integer getRequestStatus() {
        return requestStatus;
    }

    public Integer getWorkflowStatus() {
        return workflowStatus;
    }

    public Long getWfRuleId() {
        return wfRuleId;
    }

    public Long getwFProcessedCount() {
        return wFProcessedCount;
    }

    public Long getCampaignId() {
        return campaignId;
    }

    public String getDomainName() {
        return domainName;
    }

    public String getSubject() {
        return subject;
    }

    /**
     * What raised the request: the subject for automations and campaigns, otherwise the first
     * task's action.
     */
    public String getSource() {
        ArrayList<WFTask> tasks = getInstantTasks();
        // A manual request with at least one instant task reports that task's action name; a
        // manual request with none, like every other mode, falls back to the subject.
        if (WorkFlowUtil.isManualRequest(requestMode) && !tasks.isEmpty()) {
            return tasks.get(0).getReqActionName();
        }
        return subject;
    }

    public boolean isReqMonitorFlow() {
        return isReqMonitorFlow;
    }
}
