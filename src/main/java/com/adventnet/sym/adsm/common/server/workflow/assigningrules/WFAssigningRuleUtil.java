/*
 * Lookups of the assigning rules: the enabled rules in order, the fields their criteria test
 * (WFFields: the component class and the request detail each field reads), the details of a
 * request those fields are tested against, the technicians and templates of a rule trigger, and
 * the assignment of a request to technicians (WFRequestVsTechnicianMapping).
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
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFViewRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkflowGroupHandler;
import com.adventnet.sym.adsm.common.server.workflow.businessworkflow.BusinessWorkflowRule;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class WFAssigningRuleUtil {

    private static Logger out = Logger.getLogger("WFLogger");

    /**
     * Returns the RULE_ID of the first row whose RULE_NAME matches; null when no rule matches or
     * the read fails.
     */
    public static Long getRuleId(String ruleName) {
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("WFAssigningRules", new Criteria(Column.getColumn("WFAssigningRules", "RULE_NAME"), ruleName, 0));
            if (!dataObject.isEmpty()) {
                return (Long) dataObject.getFirstValue("WFAssigningRules", "RULE_ID");
            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to read rule " + ruleName, e);
        }
        return null;
    }

    public static boolean checkForDefaultRule(Long ruleId) {
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("WFAssigningRules", new Criteria(Column.getColumn("WFAssigningRules", "RULE_ID"), ruleId, 0));
            // True only when the rule exists and IS_DEFAULT holds Boolean.TRUE; a null flag, a
            // missing rule or a failed read all give false.
            return !dataObject.isEmpty() && Boolean.TRUE.equals(dataObject.getFirstValue("WFAssigningRules", "IS_DEFAULT"));
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to read rule " + ruleId, e);
        }
        return false;
    }

    /**
     * Ids of the enabled rules in the order they are tried.
     */
    public static ArrayList getRuleList() {
        ArrayList<Long> ruleIds = new ArrayList<Long>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("WFAssigningRules"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            // Disabled rules are left out, and the rest come back sorted by RULE_ORDER; on a
            // failed read the list is empty.
            query.setCriteria(new Criteria(Column.getColumn("WFAssigningRules", "IS_ENABLED"), Boolean.TRUE, 0));
            query.addSortColumn(new SortColumn(Column.getColumn("WFAssigningRules", "RULE_ORDER"), true));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Iterator it = dataObject.getRows("WFAssigningRules");
            while (it.hasNext()) {
                ruleIds.add((Long) ((Row) it.next()).get("RULE_ID"));
            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to read the assigning rules", e);
        }
        return ruleIds;
    }

    /**
     * Field id (Long) to {dataProviderClass, propertyName} of every criteria field.
     */
    public static Hashtable getWfFieldsDetails() {
        Hashtable fields = new Hashtable();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("WFFields"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Iterator it = dataObject.getRows("WFFields");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                Properties prop = new Properties();
                // The map is a Properties, which rejects null values, so a WFFields row with a
                // null DATA_PROVIDER_CLASS or PROPERTY_NAME throws here; the catch logs it and the
                // fields read before it are returned.
                prop.put("dataProviderClass", row.get("DATA_PROVIDER_CLASS"));
                prop.put("propertyName", row.get("PROPERTY_NAME"));
                fields.put(row.get("FIELD_ID"), prop);
            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to read the workflow fields", e);
        }
        return fields;
    }

    public static Hashtable getRequestDetails(Long requestId) {
        // Uses the request's workflow type as its request_mode.
        return getRequestDetails(requestId, WorkFlowUtil.getWorkFlowType(requestId));
    }

    /**
     * The request's details as the criteria fields read them: request_id, request_mode,
     * requester_id, requester, priority, subject, object_type and domain_name.
     */
    public static Hashtable getRequestDetails(Long requestId, Long requestMode) {
        Hashtable details = new Hashtable();
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMRequests", new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"), requestId, 0));
            // An unknown request gives an empty table, so callers must allow for every key to be
            // missing.
            if (dataObject.isEmpty()) {
                return details;
            }
            Row row = dataObject.getFirstRow("ADSMRequests");
            details.put("request_id", requestId);
            details.put("request_mode", requestMode);
            // Hashtable rejects null values, so a null REQUESTER or PRIORITY ends the read here
            // with only the keys set so far; the subject, object_type and domain_name steps below
            // each check for null first.
            details.put("requester_id", row.get("REQUESTER"));
            details.put("requester", WorkFlowUtil.getFullName((Long) row.get("REQUESTER")));
            details.put("priority", row.get("PRIORITY"));
            Row detailsRow = WorkFlowUtil.getWFRequestDetailsRow(requestId);
            if (detailsRow != null) {
                // A null SUBJECT is stored as "", so subject is present whenever a details row
                // exists; object_type is added only when SUB_CATEGORY is set.
                details.put("subject", detailsRow.get("SUBJECT") == null ? "" : detailsRow.get("SUBJECT"));
                if (detailsRow.get("SUB_CATEGORY") != null) {
                    details.put("object_type", detailsRow.get("SUB_CATEGORY"));
                }
            }
            String domainName = new WFViewRequest(requestId, null).getDomainName();
            if (domainName != null) {
                details.put("domain_name", domainName);
            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to read the details of request " + requestId, e);
        }
        return details;
    }

    /**
     * The technicians of a rule trigger (or its fallback technicians): logins as CLASSTYPE USER
     * with LOGIN_ID, FULL_NAME and DIRECT_USER, workflow groups as CLASSTYPE GROUP with
     * WF_GROUP_ID followed by their members unless directUserOnly.
     */
    public static ArrayList<Properties> getAssigningTechnicianList(Long ruleTriggerDetailId, boolean directUserOnly, boolean isFallback) {
        ArrayList<Properties> technicians = new ArrayList<Properties>();
        // loginIds holds every login already listed, so group expansion below adds no login twice,
        // whether it was listed directly or is in several groups.
        ArrayList<Long> loginIds = new ArrayList<Long>();
        ArrayList<Long> groupIds = new ArrayList<Long>();
        try {
            Criteria criteria = new Criteria(Column.getColumn("WFRuleTriggerTechnicians", "RULE_TRIGGER_DETAIL_ID"), ruleTriggerDetailId, 0)
                    .and(new Criteria(Column.getColumn("WFRuleTriggerTechnicians", "IS_FALLBACK"), isFallback, 0));
            DataObject dataObject = CommonUtil.getPersistence().get("WFRuleTriggerTechnicians", criteria);
            Iterator it = dataObject.getRows("WFRuleTriggerTechnicians");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                Properties prop = new Properties();
                // A row with a WF_GROUP_ID is treated as a group even if it also has a LOGIN_ID,
                // and its FULL_NAME holds the group id, not a name.
                if (row.get("WF_GROUP_ID") != null) {
                    prop.setProperty("CLASSTYPE", "GROUP");
                    prop.setProperty("WF_GROUP_ID", row.get("WF_GROUP_ID").toString());
                    prop.setProperty("FULL_NAME", row.get("WF_GROUP_ID").toString());
                    groupIds.add((Long) row.get("WF_GROUP_ID"));
                } else {
                    Long loginId = (Long) row.get("LOGIN_ID");
                    prop.setProperty("CLASSTYPE", "USER");
                    // A row with neither id throws on toString here; the catch logs it, and only
                    // the entries built before that row are returned.
                    prop.setProperty("LOGIN_ID", loginId.toString());
                    prop.setProperty("FULL_NAME", WorkFlowUtil.getFullName(loginId));
                    prop.setProperty("DIRECT_USER", "true");
                    loginIds.add(loginId);
                }
                prop.setProperty("DOMAINNAME", "");
                technicians.add(prop);
            }
            if (!directUserOnly) {
                // The whole member map is read once for all groups; if that read fails, the map
                // comes back empty and the groups add no members.
                Map<Long, List<Long>> groupMembers = WorkflowGroupHandler.getPolicyIdVsLoginId();
                for (Long groupId : groupIds) {
                    List<Long> members = groupMembers.get(groupId);
                    // A group with no member rows has a null list and adds nothing.
                    for (int i = 0; members != null && i < members.size(); i++) {
                        Long loginId = members.get(i);
                        // Members are appended after all the trigger rows, not right after their
                        // own group. Example: rows for login 5 and group 9, where group 9 has
                        // members 5 and 7, give USER 5 (DIRECT_USER true), GROUP 9, then USER 7
                        // (DIRECT_USER false); 5 is not repeated.
                        if (!loginIds.contains(loginId)) {
                            Properties prop = new Properties();
                            prop.setProperty("CLASSTYPE", "USER");
                            prop.setProperty("LOGIN_ID", loginId.toString());
                            prop.setProperty("FULL_NAME", WorkFlowUtil.getFullName(loginId));
                            prop.setProperty("DIRECT_USER", "false");
                            prop.setProperty("DOMAINNAME", "");
                            technicians.add(prop);
                            loginIds.add(loginId);
                        }
                    }
                }
            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to read the technicians of rule trigger " + ruleTriggerDetailId, e);
        }
        return technicians;
    }

    /**
     * Ids of the templates the rule notifies with at ruleTriggerId, or when the request is
     * rejected there.
     */
    public static JSONArray getNotificationTemplateIds(Long ruleId, Long ruleTriggerId, boolean isRejected) {
        JSONArray templateIds = new JSONArray();
        try {
            // All three keys must match, so the templates for a rejection and those for a normal
            // trigger are read separately.
            Criteria criteria = new Criteria(Column.getColumn("WFRuleNotificationTemplates", "RULE_ID"), ruleId, 0)
                    .and(new Criteria(Column.getColumn("WFRuleNotificationTemplates", "RULE_TRIGGER_ID"), ruleTriggerId, 0))
                    .and(new Criteria(Column.getColumn("WFRuleNotificationTemplates", "IS_REJECTED"), isRejected, 0));
            DataObject dataObject = CommonUtil.getPersistence().get("WFRuleNotificationTemplates", criteria);
            Iterator it = dataObject.getRows("WFRuleNotificationTemplates");
            while (it.hasNext()) {
                templateIds.put(((Row) it.next()).get("TEMPLATE_ID"));
            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to read the templates of rule " + ruleId, e);
        }
        return templateIds;
    }

    /**
     * Assigns the request, under the given rule, to the listed technicians (their USER entries)
     * for the element that follows currentElementId; isUpdateReq first drops the assignments made
     * for that element before.
     */
    public static void assignRequestToTechnician(ArrayList<Properties> technicianList, boolean isUpdateReq, Long requestId, Long ruleId, long currentElementId) {
        try {
            // Assignments are stored under the element that follows currentElementId in the rule's
            // business workflow, not under currentElementId itself.
            Integer nextElement = BusinessWorkflowRule.getBusinessWorkflowRule(ruleId).getNextElement((int) currentElementId);
            // Loads the request's existing assignments for that next element; any new rows are
            // added to this same DataObject.
            DataObject dataObject = CommonUtil.getPersistence().get("WFRequestVsTechnicianMapping", new Criteria(Column.getColumn("WFRequestVsTechnicianMapping", "REQUEST_ID"), requestId, 0)
                    .and(new Criteria(Column.getColumn("WFRequestVsTechnicianMapping", "WORKFLOW_STATUS"), nextElement, 0)));
            if (isUpdateReq) {
                // The rows are copied out first and only then deleted, so no row is deleted while
                // the DataObject's row iterator is still being walked.
                ArrayList<Row> oldRows = new ArrayList<Row>();
                for (Iterator it = dataObject.getRows("WFRequestVsTechnicianMapping"); it.hasNext();) {
                    oldRows.add((Row) it.next());
                }
                for (Row oldRow : oldRows) {
                    dataObject.deleteRow(oldRow);
                }
            }
            for (Properties technician : technicianList) {
                String loginId = technician.getProperty("LOGIN_ID");
                // GROUP entries and entries without LOGIN_ID are skipped, so a group takes part
                // only through the USER entries listed for its members.
                if (!"USER".equals(technician.getProperty("CLASSTYPE")) || loginId == null) {
                    continue;
                }
                Criteria loginCriteria = new Criteria(Column.getColumn("WFRequestVsTechnicianMapping", "LOGIN_ID"), Long.valueOf(loginId), 0);
                // Without isUpdateReq, a login already assigned for this element keeps its
                // existing row and gets no second one; with isUpdateReq the old rows are gone and
                // every listed login is added again.
                if (!isUpdateReq && dataObject.getRow("WFRequestVsTechnicianMapping", loginCriteria) != null) {
                    continue;
                }
                Row row = new Row("WFRequestVsTechnicianMapping");
                row.set("REQUEST_ID", requestId);
                row.set("LOGIN_ID", Long.valueOf(loginId));
                row.set("WORKFLOW_STATUS", nextElement);
                // A technician flagged EXCLUDED "true" is stored with EXCLUDED_NOT_ASSIGNED; any
                // other value gives 0.
                row.set("EXCLUDE_TYPE", "true".equals(technician.getProperty("EXCLUDED")) ? WFRuleConstants.EXCLUDED_NOT_ASSIGNED : 0);
                // An entry with no MACRO property stores null here, which
                // getMacroBasedTechnicianHash in WFAssigneeMacroUtil reads as not assigned by a
                // macro.
                row.set("MACRO", technician.getProperty("MACRO"));
                dataObject.addRow(row);
            }
            // The deletions and additions are written together in this one update.
            CommonUtil.getPersistence().update(dataObject);

            // The request row is updated only after the mapping update succeeds, since an
            // exception above skips this step; it records the rule and the next element.
            DataObject requestDO = CommonUtil.getPersistence().get("ADSMRequests", new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"), requestId, 0));
            if (!requestDO.isEmpty()) {
                Row requestRow = requestDO.getFirstRow("ADSMRequests");
                requestRow.set("RULE_ID", ruleId);
                requestRow.set("NEXT_WORKFLOW_STATUS", nextElement);
                requestDO.updateRow(requestRow);
                CommonUtil.getPersistence().update(requestDO);
            }
            out.log(Level.INFO, "Request " + requestId + " assigned by rule " + ruleId + " for workflow element " + nextElement);
        } catch (Exception e) {
            out.log(Level.WARNING, "Unable to assign request " + requestId, e);
        }
    }
}
