/*
 * One ADSMReqMonitorTaskSet of a request with its tasks, each a WFTask filled from the task set's
 * rows. execute runs the tasks in order through their listeners and marks the task set committed.
 */
package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WFTaskSet {

    private static Logger out = Logger.getLogger("WFLogger");

    private Long taskSetId = null;
    private Long scheduleId = 0L;
    private Long scheduleTime = null;
    private Integer executionStatus = WorkFlowUtil.TASKSET_SCHEDULER_YET_TO_COMMIT;
    private boolean isAutoExecution = false;
    private ArrayList<WFTask> admpTaskList = new ArrayList<WFTask>();

    /**
     * Builds the task set from its row and the data object that holds its tasks and their action,
     * input and mapping rows.
     */
    public WFTaskSet(Row taskSetRow, DataObject dataObject, Long requestId, Long requestMode, String domainName, AdventNetResourceBundle rb) throws Exception {
        this.taskSetId = (Long) taskSetRow.get("REQ_MONITOR_TASKSET_ID");
        this.scheduleId = taskSetRow.get("SCHEDULE_ID") == null ? 0L : (Long) taskSetRow.get("SCHEDULE_ID");
        this.scheduleTime = (Long) taskSetRow.get("SCHEDULE_TIME");
        this.executionStatus = taskSetRow.get("EXECUTION_STATUS") == null ? WorkFlowUtil.TASKSET_SCHEDULER_YET_TO_COMMIT : (Integer) taskSetRow.get("EXECUTION_STATUS");
        this.isAutoExecution = Boolean.TRUE.equals(taskSetRow.get("AUTOMATIC_EXECUTION_ENABLED"));
        Iterator it = dataObject.getRows("ADSMReqMonitorTask", new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASKSET_ID"), taskSetId, 0));
        while (it.hasNext()) {
            Row taskRow = (Row) it.next();
            WFTask task = new WFTask();
            task.setRequestMode(requestMode);
            task.setScheduleId(scheduleId);
            task.setAndCheckIsScheduleTask(scheduleId);
            task.initAdmpTask(taskRow, dataObject, rb);
            task.setRequestId(requestId);
            task.setDomainName(domainName == null ? "" : domainName);
            admpTaskList.add(task);
        }
    }

    public ArrayList<WFTask> getAdmpTaskList() {
        return admpTaskList;
    }

    public Long getTaskSetId() {
        return taskSetId;
    }

    public Long getScheduleId() {
        return scheduleId;
    }

    public Long getScheduleTime() {
        return scheduleTime;
    }

    public boolean isAutoExecution() {
        return isAutoExecution;
    }

    public boolean isCommitted() {
        return executionStatus.intValue() == WorkFlowUtil.TASKSET_SCHEDULER_COMMITED;
    }

    /**
     * Runs every task of the set that has not run yet, in order, and marks the set committed.
     * Returns "error" when any listener reported an error, "success" otherwise.
     */
    public String execute(Long loginId, DataObject updateTaskDetailsDO, AdventNetResourceBundle rb, String moduleName, String authTokenUsed) throws Exception {
        String status = "success";
        for (WFTask task : admpTaskList) {
            if (task.isExecuted()) {
                continue;
            }
            String taskStatus = task.executeWfTask(loginId, updateTaskDetailsDO, rb, moduleName, authTokenUsed);
            out.log(Level.INFO, "Task " + task.getReqMonitorTaskId() + " of task set " + taskSetId + " executed : " + taskStatus);
            if (!task.isExecuted() || taskStatus.equals(rb.getString("error"))) {
                status = "error";
            }
        }
        Row taskSetRow = updateTaskDetailsDO.getRow("ADSMReqMonitorTaskSet", new Criteria(Column.getColumn("ADSMReqMonitorTaskSet", "REQ_MONITOR_TASKSET_ID"), taskSetId, 0));
        if (taskSetRow != null) {
            taskSetRow.set("EXECUTION_STATUS", WorkFlowUtil.TASKSET_SCHEDULER_COMMITED);
            updateTaskDetailsDO.updateRow(taskSetRow);
        }
        CommonUtil.getPersistence().update(updateTaskDetailsDO);
        executionStatus = WorkFlowUtil.TASKSET_SCHEDULER_COMMITED;
        return status;
    }
}
