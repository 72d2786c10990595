/*
 * What the technicians did to a request's task at each workflow status: the inputs they set for
 * it (ReqMonitorTaskInputToADSMBoard, such as the template a create task uses) and the objects a
 * resource owner or manager took out of it, each with an audit row (WFTaskAudit).
 */
package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WFTaskAuditActivities {

    private static Logger out = Logger.getLogger("WFLogger");

    private Long requestId;
    private Long reqMonitorTaskId;
    private Long loginId;
    private Integer currentWFStatus = WorkFlowUtil.WORKFLOW_STATUS_CREATED;

    public WFTaskAuditActivities(Long requestId, Long reqMonitorTaskId, Long loginId) {
        this.requestId = requestId;
        this.reqMonitorTaskId = reqMonitorTaskId;
        this.loginId = loginId;
    }

    public void setCurrentWFStatus(Integer currentWFStatus) {
        this.currentWFStatus = currentWFStatus;
    }

    private static Row getAuditRow(Long requestId, Long reqMonitorTaskId, Long loginId, Integer workflowStatus) {
        Row auditRow = new Row("WFTaskAudit");
        auditRow.set("REQUEST_ID", requestId);
        auditRow.set("REQ_MONITOR_TASK_ID", reqMonitorTaskId);
        auditRow.set("LOGIN_ID", loginId);
        auditRow.set("WORKFLOW_STATUS", workflowStatus);
        auditRow.set("AUDIT_TIME", System.currentTimeMillis());
        return auditRow;
    }

    /**
     * Records the input's value (an id, such as the layout of the template a create task uses)
     * for the task at the current status, replacing the value set there before, and audits the
     * change.
     */
    public void updateReqMonitorTaskToWFBoradStatus(AdmpInput admpInput) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskInputToADSMBoard", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0)
                    .and(new Criteria(Column.getColumn("ReqMonitorTaskInputToADSMBoard", "WF_ELEMENT_ID"), currentWFStatus, 0))
                    .and(new Criteria(Column.getColumn("ReqMonitorTaskInputToADSMBoard", "VARIABLE_NAME"), admpInput.getName(), 0));
            DataObject dataObject = CommonUtil.getPersistence().get("ReqMonitorTaskInputToADSMBoard", criteria);
            if (dataObject.isEmpty()) {
                Row row = new Row("ReqMonitorTaskInputToADSMBoard");
                row.set("REQ_MONITOR_TASK_ID", reqMonitorTaskId);
                row.set("WF_ELEMENT_ID", currentWFStatus);
                row.set("VARIABLE_NAME", admpInput.getName());
                row.set("VALUE", Long.valueOf(admpInput.getValue()));
                dataObject.addRow(row);
            } else {
                Row row = dataObject.getFirstRow("ReqMonitorTaskInputToADSMBoard");
                row.set("VALUE", Long.valueOf(admpInput.getValue()));
                dataObject.updateRow(row);
            }
            Row auditRow = getAuditRow(requestId, reqMonitorTaskId, loginId, currentWFStatus);
            auditRow.set("ATTRIBUTE_NAME", admpInput.getName());
            auditRow.set("ATTRIBUTE_VALUE", admpInput.getValue());
            dataObject.addRow(auditRow);
            CommonUtil.getPersistence().update(dataObject);
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to record the input of task " + reqMonitorTaskId, e);
        }
    }

    /**
     * Audits the objects a resource owner or manager validated, or rejected, in the task.
     */
    public static void updateManagerAuditActivities(Long loginId, Long reqMonitorTaskId, Integer workflowStatus, ArrayList objectNames, String comment, Boolean isRejected) {
        try {
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            Row auditRow = getAuditRow(null, reqMonitorTaskId, loginId, workflowStatus);
            auditRow.set("ATTRIBUTE_NAME", "OBJECTS");
            auditRow.set("ATTRIBUTE_VALUE", String.valueOf(objectNames));
            auditRow.set("COMMENTS", comment);
            auditRow.set("IS_REJECTED", isRejected);
            dataObject.addRow(auditRow);
            CommonUtil.getPersistence().add(dataObject);
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to audit the objects of task " + reqMonitorTaskId, e);
        }
    }
}
