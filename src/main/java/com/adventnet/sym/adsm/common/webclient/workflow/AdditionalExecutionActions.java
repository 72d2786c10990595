/*
 * Base of the actions that run after a workflow task has executed and undo its effect later
 * (RevertEnableUsers, RevertGroupMembership, RevertNTFSPermission). The properties handed over
 * by setActionProps fill the fields the subclasses read: the action id and its JSON value, the
 * request, and what the task reported (the group memberships it added and its delayed tasks).
 * fillTimeBasedSchedule adds a one-time "WorkFlow" schedule that runs the revert task set later.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.server.workflow.AdditionalExecutionActionInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

public abstract class AdditionalExecutionActions implements AdditionalExecutionActionInterface {

    /* ADSMAdditionalExeActions.ACTION_ID */
    public static final Long REVERT_PERMISSION_DURATION = 1L;
    public static final Long REVERT_MEMBERSHIP_DURATION = 2L;
    public static final Long REVERT_ENABLE_USER_DURATION = 3L;

    protected Long actionId = 0L;
    protected String actionName = "";
    /**
     * The action's stored value, a JSON object such as {"duration":"2","durationType":"hours"}.
     */
    protected String value = "{}";
    protected Long requestId = null;
    protected Integer subCategoryId = null;
    protected boolean isCVCRequest = false;
    protected boolean isAutomationTask = false;
    /**
     * Group to the member GUIDs the task added to it.
     */
    protected HashMap<String, ArrayList<String>> groupUserSuccessMap = new HashMap<String, ArrayList<String>>();
    /**
     * Object GUID to the ids of the delayed tasks queued for it; null when none were queued.
     */
    protected Properties delayedTaskProps = null;

    @Override
    public void setActionProps(Properties actionProps) {
        if (actionProps.get("actionId") != null) {
            actionId = Long.valueOf(actionProps.get("actionId").toString());
        }
        actionName = actionProps.getProperty("actionName", actionName);
        if (actionProps.get("value") != null) {
            value = actionProps.get("value").toString();
        }
        requestId = (Long) actionProps.get("requestId");
        subCategoryId = (Integer) actionProps.get("subCategoryId");
        isCVCRequest = Boolean.TRUE.equals(actionProps.get("isCVCRequest"));
        if (actionProps.get("groupUserSuccessMap") != null) {
            groupUserSuccessMap = (HashMap<String, ArrayList<String>>) actionProps.get("groupUserSuccessMap");
        }
        delayedTaskProps = (Properties) actionProps.get("delayedTaskProps");
    }

    @Override
    public void setIsAutomationTask(Boolean isAutomationTask) {
        this.isAutomationTask = Boolean.TRUE.equals(isAutomationTask);
    }

    /**
     * Adds to dataObject a schedule named scheduleName firing at the calendar row's time, with the
     * "WorkFlow" task that executes the task set stored under that schedule id, and returns the
     * schedule id.
     */
    protected Long fillTimeBasedSchedule(DataObject dataObject, String scheduleName, Row calRow) throws Exception {
        Row schRow = new Row("Schedule");
        schRow.set("SCHEDULE_NAME", scheduleName);
        dataObject.addRow(schRow);
        DataAccess.fillGeneratedValues(dataObject);
        Long scheduleId = (Long) schRow.get("SCHEDULE_ID");

        calRow.set("SCHEDULE_ID", scheduleId);
        dataObject.addRow(calRow);

        Long taskId = SchedulerUtil.getTaskID("WorkFlow");
        Row taskRow = new Row("Scheduled_Task");
        taskRow.set("ADMIN_STATUS", Integer.valueOf(3));
        taskRow.set("AUDIT_FLAG", Boolean.TRUE);
        taskRow.set("SCHEDULE_ID", scheduleId);
        taskRow.set("TASK_ID", taskId);
        taskRow.set("TRANSACTION_TIME", Integer.valueOf(-1));
        dataObject.addRow(taskRow);

        Row taskInputRow = new Row("Task_Input");
        taskInputRow.set("SCHEDULE_ID", scheduleId);
        taskInputRow.set("TASK_ID", taskId);
        taskInputRow.set("SCHEDULE_TIME", null);
        dataObject.addRow(taskInputRow);
        return scheduleId;
    }
}
