/*
 * Applies an assigning rule's result to a request that reaches a workflow element: the request
 * is assigned to the technicians the rule names for the next element (or to those its assignee
 * macro finds for the request's objects), the requester is marked not assigned when the rule
 * excludes requesters, the fallback technicians are used when nobody else is left, and the
 * priority is set when the rule changes it.
 */
package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroHandler;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFAssignToRule;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFAssigningRuleUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WFAssignToTechnicianHandler {

    private static Logger out = Logger.getLogger("WFLogger");

    private Hashtable requestDetails;
    private WFAssignToRule rule;

    public WFAssignToTechnicianHandler(Hashtable requestDetails, WFAssignToRule rule) {
        this.requestDetails = requestDetails;
        this.rule = rule;
    }

    public void assignWorkFlowRequest(Long requestId, Long nextElementId, long currentElementId, boolean isUpdateReq) {
        ArrayList<Properties> technicians = new ArrayList<Properties>();
        for (Properties technician : rule.getAssignToList(nextElementId, false)) {
            technicians.add((Properties) technician.clone());
        }
        String macro = rule.getAssignedToMacro(nextElementId);
        if (macro != null) {
            for (Long loginId : WFAssigneeMacroHandler.getMacroTechnicians(macro, requestId)) {
                Properties technician = new Properties();
                technician.setProperty("CLASSTYPE", "USER");
                technician.setProperty("LOGIN_ID", loginId.toString());
                technician.setProperty("MACRO", macro);
                technicians.add(technician);
            }
        }
        Object requesterId = requestDetails.get("requester_id");
        boolean hasAssignee = false;
        for (Properties technician : technicians) {
            if (rule.isExcludeRequester(nextElementId) && requesterId != null && requesterId.toString().equals(technician.getProperty("LOGIN_ID"))) {
                technician.setProperty("EXCLUDED", "true");
            } else if ("USER".equals(technician.getProperty("CLASSTYPE"))) {
                hasAssignee = true;
            }
        }
        if (!hasAssignee) {
            technicians.addAll(rule.getAssignToList(nextElementId, true));
        }
        WFAssigningRuleUtil.assignRequestToTechnician(technicians, isUpdateReq, requestId, rule.getRuleId(), currentElementId);

        Integer priority = rule.getModifyPriorityAs(nextElementId);
        if (priority != -1) {
            try {
                DataObject dataObject = CommonUtil.getPersistence().get("ADSMRequests", new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"), requestId, 0));
                Row row = dataObject.getFirstRow("ADSMRequests");
                row.set("PRIORITY", priority);
                dataObject.updateRow(row);
                CommonUtil.getPersistence().update(dataObject);
            } catch (Exception e) {
                out.log(Level.WARNING, "Unable to set the priority of request " + requestId, e);
            }
        }
    }
}
