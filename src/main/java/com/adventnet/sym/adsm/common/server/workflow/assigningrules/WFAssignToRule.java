/*
 * One assigning rule (WFAssigningRules) with its criteria (WFRuleCriteria rows, tested against a
 * request's details) and, per workflow element it triggers at, the result to apply
 * (WFRuleTriggerDetails): the technicians to assign, the fallback technicians, the priority and
 * the notification templates.
 */
package com.adventnet.sym.adsm.common.server.workflow.assigningrules;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WFAssignToRule {

    private static Logger out = Logger.getLogger("WFLogger");

    private Long ruleId;
    private AdventNetResourceBundle rb;
    /**
     * Result of each trigger (workflow element id) of the rule, filled by initRuleResultData.
     */
    private HashMap<Long, WFRuleResultDetails> triggerResults = new HashMap<Long, WFRuleResultDetails>();

    public WFAssignToRule(Long ruleId, AdventNetResourceBundle rb) {
        this.ruleId = ruleId;
        this.rb = rb;
    }

    public void initRuleResultData(boolean initForExecution) {
        initRuleResultData(0L, initForExecution, false);
    }

    /**
     * Loads the results of the rule's triggers, or of one trigger when ruleTriggerId is not 0.
     * directUserOnly leaves out the members of technician groups.
     */
    public void initRuleResultData(long ruleTriggerId, boolean initForExecution, boolean directUserOnly) {
        triggerResults.clear();
        try {
            Criteria criteria = new Criteria(Column.getColumn("WFRuleTriggerDetails", "RULE_ID"), ruleId, 0);
            if (ruleTriggerId != 0L) {
                criteria = criteria.and(new Criteria(Column.getColumn("WFRuleTriggerDetails", "RULE_TRIGGER_ID"), ruleTriggerId, 0));
            }
            DataObject dataObject = CommonUtil.getPersistence().get("WFRuleTriggerDetails", criteria);
            Iterator it = dataObject.getRows("WFRuleTriggerDetails");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                triggerResults.put((Long) row.get("RULE_TRIGGER_ID"), new WFRuleResultDetails(ruleId, row, initForExecution, directUserOnly, rb));
            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to read the triggers of rule " + ruleId, e);
        }
    }

    /**
     * {"fieldsDetails":[{fieldId, matchCriteriaId, fieldValues, processingOrder,
     * processMatchCriteria}, ...]} in processing order.
     */
    public JSONObject getRuleCriteriaDetails() throws Exception {
        JSONArray fields = new JSONArray();
        SelectQuery query = new SelectQueryImpl(Table.getTable("WFRuleCriteria"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(new Criteria(Column.getColumn("WFRuleCriteria", "RULE_ID"), ruleId, 0));
        query.addSortColumn(new SortColumn(Column.getColumn("WFRuleCriteria", "PROCESSING_ORDER"), true));
        DataObject dataObject = CommonUtil.getPersistence().get(query);
        Iterator it = dataObject.getRows("WFRuleCriteria");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            JSONObject field = new JSONObject();
            field.put("fieldId", row.get("FIELD_ID"));
            field.put("matchCriteriaId", row.get("MATCH_CRITERIA_ID"));
            field.put("fieldValues", new JSONArray(row.get("FIELD_VALUES") == null ? "[]" : (String) row.get("FIELD_VALUES")));
            field.put("processingOrder", row.get("PROCESSING_ORDER"));
            field.put("processMatchCriteria", row.get("PROCESS_MATCH_CRITERIA") == null ? "and" : row.get("PROCESS_MATCH_CRITERIA"));
            fields.put(field);
        }
        JSONObject criteriaDetails = new JSONObject();
        criteriaDetails.put("fieldsDetails", fields);
        return criteriaDetails;
    }

    /**
     * Templates to notify with when the rule triggers at ruleTriggerId; null when the rule has no
     * result for it.
     */
    public Long[] getNotificationTemplateIdList(long ruleTriggerId) {
        WFRuleResultDetails result = triggerResults.get(ruleTriggerId);
        if (result == null) {
            return null;
        }
        JSONArray ids = result.getNotificationTemplateIds();
        Long[] templateIds = new Long[ids.length()];
        for (int i = 0; i < ids.length(); i++) {
            templateIds[i] = ids.getLong(i);
        }
        return templateIds;
    }

    public Long getRuleId() {
        return ruleId;
    }

    /**
     * Technicians the rule assigns at ruleTriggerId (fallback ones when asked), each a Properties
     * with CLASSTYPE USER and LOGIN_ID, or CLASSTYPE GROUP and WF_GROUP_ID.
     */
    public ArrayList<Properties> getAssignToList(Long ruleTriggerId, boolean isFallback) {
        WFRuleResultDetails result = triggerResults.get(ruleTriggerId);
        if (result == null) {
            return new ArrayList<Properties>();
        }
        return isFallback ? result.getAssignToFallbackList() : result.getAssignToList();
    }

    public boolean isExcludeRequester(Long ruleTriggerId) {
        WFRuleResultDetails result = triggerResults.get(ruleTriggerId);
        return result == null || !Boolean.FALSE.equals(result.isExcludeRequester());
    }

    /**
     * The priority the request gets at ruleTriggerId, -1 to leave it.
     */
    public Integer getModifyPriorityAs(Long ruleTriggerId) {
        WFRuleResultDetails result = triggerResults.get(ruleTriggerId);
        return result == null || result.getModifyPriorityAs() == null ? -1 : result.getModifyPriorityAs();
    }

    public String getAssignedToMacro(Long ruleTriggerId) {
        WFRuleResultDetails result = triggerResults.get(ruleTriggerId);
        return result == null ? null : result.getAssignedToMacro();
    }
}
