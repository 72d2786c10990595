/*
 * Adds or removes a Microsoft 365 user (held in o365UserObjectId) to or from conditional access
 * policies as an orchestration action. execute first refreshes the stored conditional access
 * policy report for the account. It then reads either "conditional_access_policy" (add) or
 * "conditional_access_remove_policy" (remove the listed policies, or all of them when absent or
 * "removeFromAllPolicies"). For each policy, getPolicyDetails reads the stored user lists from
 * O365ConditionalAccessPolicies. Those identities are turned into object ids, the user is added or
 * dropped, and the full list is sent back as a PATCH to the Graph conditional access policy
 * endpoint. The per-policy result lines are joined into executionStatusMsg, which decides the
 * status and audit entry before windUp runs.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.o365.M365RestApiExecutor;
import com.adventnet.sym.adsm.common.server.reports.O365ReportRefreshListener;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.google.gson.JsonParser;
import com.manageengine.o365.server.reports.handler.ReportHandler;
import com.manageengine.o365.server.restapi.RestAPIRequest;
import com.manageengine.o365.server.restapi.RestAPIUtil;
import com.manageengine.o365.server.restapi.RestMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class IMAssignRemoveConditionalAccessPolicy extends IMM365BlockAction {
    @Override
    public void execute(HashMap input, Properties status) {
        try {
            // The class-wide lock serializes whole runs across instances. Each PATCH rewrites a
            // complete user list built from the stored snapshot, so overlapping runs could
            // overwrite one another's changes.
            synchronized (IMAssignRemoveConditionalAccessPolicy.class) {
                this.initialize(input, status);
                this.reportID = ReportsUtil.ASSIGN_REMOVE_CONDITIONAL_ACCESS_POLICY;
                long waadDomainId = O365MgmtHandler.getWaadDomainId(this.tenantId);
                String actionToBeDone = "";
                Long o365AccountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(waadDomainId);
                // The report is refreshed before any policy is read, because the PATCH payloads
                // are built from the stored rows and stale rows would drop or restore users.
                O365ReportRefreshListener reportRefreshListener = new O365ReportRefreshListener(o365AccountId, "CONDITIONAL_ACCESS_POLICIES", this.rb);
                reportRefreshListener.refreshO365Reports();
                String data = (String) input.get("conditional_access_policy");

                if (data != null) {
                    sIMFLogger.log(Level.INFO, "Add to policy action");
                    actionToBeDone = this.rb.getString("admp.orchestration.prop.assign_remove_conditional_access_policy");
                    JSONObject policies = new JSONObject(data);

                    // The "domainName" entry is removed so that every remaining key is a policy
                    // object id.
                    if (policies.has("domainName")) {
                        policies.remove("domainName");
                    }

                    JSONObject usersList = new JSONObject();

                    for (String policy : policies.keySet()) {
                        // Each value is a comma-separated string whose last element picks the
                        // list. For example, "Policy A,include" gives includeUsers; any last
                        // element other than "include" (in any case) gives excludeUsers.
                        String[] name = policies.getString(policy).split(",");
                        String action = name[name.length - 1];

                        if (action.equalsIgnoreCase("include")) {
                            action = "includeUsers";
                        }
                        else {
                            action = "excludeUsers";
                        }

                        usersList.put(policy, action);
                    }

                    // usersList maps each policy id to the name of the list to change, and
                    // addToPolices uses that name both as the stored-details key and as the PATCH
                    // field.
                    this.executionStatusMsg = this.addToPolices(this.o365UserObjectId, usersList, o365AccountId);
                }
                else {
                    actionToBeDone = this.rb.getString("admp.orchestration.prop.remove_conditional_access_policy");
                    data = (String) input.get("conditional_access_remove_policy");

                    // When the remove input is absent or equals "removeFromAllPolicies", the user
                    // is removed from every stored policy for the account.
                    if (data != null && !data.equalsIgnoreCase("removeFromAllPolicies")) {
                        sIMFLogger.log(Level.INFO, "Remove from policy action");
                        JSONObject policies = new JSONObject(data);

                        if (policies.has("domainName")) {
                            policies.remove("domainName");
                        }

                        // Only the policy ids (the keys) are used; the values of the remove input
                        // are ignored.
                        ArrayList policyIds = new ArrayList(policies.keySet());
                        this.executionStatusMsg = this.removeFromPolicy(this.o365UserObjectId, o365AccountId, policyIds, false);
                    }
                    else {
                        sIMFLogger.log(Level.INFO, "Remove All policies action");
                        this.executionStatusMsg = this.removeFromPolicy(this.o365UserObjectId, o365AccountId, null, true);
                    }
                }

                // For the missing-permission help link, the message is cut at the first '<' so
                // only the plain text before the markup is kept.
                if (this.executionStatusMsg.contains("/help/ts/troubleshooting.html#missing-azure-ad-application-scope-or-permission")) {
                    this.executionStatusMsg = this.executionStatusMsg.substring(0, this.executionStatusMsg.indexOf('<'));
                }

                // Success means the localized success text appears anywhere in the combined
                // message, so one successful policy among several is enough to set status 2 and
                // add the audit attribute.
                if (this.executionStatusMsg.contains(this.rb.getString("o365.mgmt.common.success"))) {
                    this.executionStatus = 2;
                    Properties auditProp = new Properties();
                    auditProp.put("ATTRIB_LDAP_NAME", this.rb.getString("admp.reports.o365.conditional_access_policies"));
                    auditProp.put("ATTRIB_VALUE", actionToBeDone);
                    this.auditAttributesList.add(auditProp);
                }

                sIMFLogger.log(Level.INFO, "Assign/Remove Conditional Access Policy - Status Message: " + this.executionStatusMsg);
            }
        }
        catch (LocalizedException ex) {
            ex.printStackTrace();
            sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
            this.executionStatusMsg = ex.getMessage();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
            this.executionStatusMsg = "admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation";
        }

        // windUp runs after both success and failure and outside the lock, with whatever status
        // and message were set.
        this.windUp(status);
    }

    /**
     * Builds one JSON entry per stored policy row, holding the include/exclude user and group
     * lists, the policy id and the display name. The query is limited by the report-generation
     * criteria for this account. When removeAll is false, it is also limited by OBJECT_ID matching
     * policyId. If there are no generation criteria and removeAll is true, the query runs without
     * criteria. Errors are printed, and the list built so far is returned, possibly empty.
     */
    public ArrayList<JSONObject> getPolicyDetails(String policyId, boolean removeAll, Long o365AccountId) {
        ArrayList<JSONObject> policyDetails = new ArrayList<JSONObject>();

        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365ConditionalAccessPolicies"));
            query.addSelectColumn(Column.getColumn("O365ConditionalAccessPolicies", "INCLUDED_USERS"));
            query.addSelectColumn(Column.getColumn("O365ConditionalAccessPolicies", "EXCLUDED_USERS"));
            query.addSelectColumn(Column.getColumn("O365ConditionalAccessPolicies", "INCLUDED_GROUPS"));
            query.addSelectColumn(Column.getColumn("O365ConditionalAccessPolicies", "EXCLUDED_GROUPS"));
            query.addSelectColumn(Column.getColumn("O365ConditionalAccessPolicies", "HASH_ID"));
            query.addSelectColumn(Column.getColumn("O365ConditionalAccessPolicies", "OBJECT_ID"));
            query.addSelectColumn(Column.getColumn("O365ConditionalAccessPolicies", "DISPLAY_NAME"));
            Long reportId = ReportHandler.getReportId("CONDITIONAL_ACCESS_POLICIES");
            Criteria generationIdCriteria = O365ReportRefreshListener.O365ReportGenerationIdCriteria(o365AccountId, reportId);

            if (!removeAll) {
                Criteria crit = new Criteria(Column.getColumn("O365ConditionalAccessPolicies", "OBJECT_ID"), policyId, 0);

                // The policy filter is ANDed onto the generation criteria when there are any;
                // otherwise it becomes the only criterion.
                if (generationIdCriteria != null) {
                    generationIdCriteria = generationIdCriteria.and(crit);
                }
                else {
                    generationIdCriteria = crit;
                }
            }

            if (generationIdCriteria != null) {
                query.setCriteria(generationIdCriteria);
            }

            DataObject dataObject = CommonUtil.getPersistence().get(query);

            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator itertaor = dataObject.getRows("O365ConditionalAccessPolicies");

                while (itertaor.hasNext()) {
                    JSONObject details = new JSONObject();
                    Row row = (Row) itertaor.next();
                    details.put("includeUsers", row.get("INCLUDED_USERS"));

                    String excluded = (String) row.get("EXCLUDED_USERS");

                    // A null exclude list is stored as "None" because org.json drops keys put with
                    // null. removePolicy's getString("excludeUsers") would then throw.
                    if (excluded == null) {
                        excluded = "None";
                    }

                    details.put("excludeUsers", excluded);
                    details.put("includeGroups", row.get("INCLUDED_GROUPS"));
                    details.put("excludeGroups", row.get("EXCLUDED_GROUPS"));
                    details.put("policyId", row.get("OBJECT_ID"));
                    details.put("name", row.get("DISPLAY_NAME"));
                    policyDetails.add(details);
                }
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return policyDetails;
    }

    /**
     * Adds o365ObjectId to the list named by each entry of userList, one PATCH per policy, and
     * returns one line per policy. A policy with no stored row adds a "success, no changes" line.
     * An exception stops the loop and returns only the lines built so far.
     */
    public String addToPolices(String o365ObjectId, JSONObject userList, Long o365AccountId) {
        String message = "";

        try {
            for (String policy : userList.keySet()) {
                String operation = userList.getString(policy);
                String policyId = policy;
                ArrayList<JSONObject> policyDetails = getPolicyDetails(policyId, false, o365AccountId);

                if (policyDetails != null && policyDetails.size() > 0) {
                    JSONObject details = policyDetails.get(0);
                    // The stored list is a comma-separated string of identities; for example,
                    // "userA,userB" becomes two entries before being mapped to object ids.
                    ArrayList userswithUPN = new ArrayList(Arrays.asList(details.getString(operation).split(",")));

                    ArrayList includeUsers = O365MgmtHandlerUtil.getO365ObjectIdFromIdentity("o365SendAs", userswithUPN);

                    // The user is appended only if absent, so the PATCH never carries a duplicate
                    // id.
                    if (!includeUsers.contains(o365ObjectId)) {
                        includeUsers.add(o365ObjectId);
                    }

                    JSONObject patchData = new JSONObject();
                    JSONObject newData = new JSONObject();
                    // Only the chosen list is sent under conditions.users, so the other list of
                    // the policy is left out of the payload.
                    newData.put(operation, new JSONArray(includeUsers));
                    JSONObject userData = new JSONObject();
                    userData.put("users", newData);
                    patchData.put("conditions", userData);
                    RestAPIRequest restApi = RestAPIUtil.getRestAPIRequest("CONDITIONAL_ACCESS_POLICIES", o365AccountId);
                    String relativeUrl = "/v1.0/identity/conditionalAccess/policies/{id}";
                    // The "{id}" placeholder is cut out of the relative path and replaced by the
                    // policy id, then prefixed with the account's REST endpoint.
                    String apiEntity = relativeUrl.substring(relativeUrl.indexOf("{"), relativeUrl.lastIndexOf("}") + 1);
                    String url = restApi.getEndpoint() + relativeUrl.replace(apiEntity, policyId);

                    restApi.setUrl(url);

                    restApi.setPayload(JsonParser.parseString(patchData.toString()).getAsJsonObject());
                    restApi.setType(RestMethod.PATCH);
                    String token = restApi.getTokenClass().getToken(restApi.getEndpoint());
                    String auditResult = this.rb.getString("admp.mgmt.policy.include");

                    if (operation.equalsIgnoreCase("excludeUsers")) {
                        auditResult = this.rb.getString("admp.mgmt.policy.exclude");
                    }

                    // Each result line is the escaped policy name, the localized include or
                    // exclude word, and the executor's reply, followed by a newline.
                    message = message + EscapeUtil.xssSecurityFilterHtmlEscape(details.getString("name"), true) + "-" + auditResult + "-" + M365RestApiExecutor.executeRequest(restApi, token) + "\n";
                }
                else {
                    message = message + this.rb.getString("o365.mgmt.common.success") + ". " + this.rb.getString("admp.mgmt.fc_layout_title.text_no_changes_found") + "\n";
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return message;
    }

    /**
     * Drops o365ObjectId from both the include and exclude lists of one stored policy and PATCHes
     * both lists back. It returns a single line, or "" if any step throws, for example when a
     * details key is missing.
     */
    public String removePolicy(JSONObject details, String o365ObjectId, Long o365AccountId) {
        String message = "";

        try {
            ArrayList includeUserswithUPN = new ArrayList(Arrays.asList(details.getString("includeUsers").split(",")));

            ArrayList includeUsers = O365MgmtHandlerUtil.getO365ObjectIdFromIdentity("o365SendAs", includeUserswithUPN);

            if (includeUsers.contains(o365ObjectId)) {
                includeUsers.remove(o365ObjectId);
            }

            ArrayList excludeUserswithUPN = new ArrayList(Arrays.asList(details.getString("excludeUsers").split(",")));

            ArrayList excludeUsers = O365MgmtHandlerUtil.getO365ObjectIdFromIdentity("o365SendAs", excludeUserswithUPN);

            if (excludeUsers.contains(o365ObjectId)) {
                excludeUsers.remove(o365ObjectId);
            }

            //API needs atleast one value for include users...
            if (includeUsers.size() == 0) {
                // "None" is sent in place of an empty include list.
                includeUsers.add("None");
            }

            JSONObject patchData = new JSONObject();
            JSONObject newData = new JSONObject();
            newData.put("includeUsers", new JSONArray(includeUsers));
            newData.put("excludeUsers", new JSONArray(excludeUsers));
            JSONObject userData = new JSONObject();
            userData.put("users", newData);
            patchData.put("conditions", userData);
            RestAPIRequest restApi = RestAPIUtil.getRestAPIRequest("CONDITIONAL_ACCESS_POLICIES", o365AccountId);
            String relativeUrl = "/v1.0/identity/conditionalAccess/policies/{id}";
            String apiEntity = relativeUrl.substring(relativeUrl.indexOf("{"), relativeUrl.lastIndexOf("}") + 1);
            // The policy id for the URL comes from the stored details rather than from the
            // caller's input.
            String url = restApi.getEndpoint() + relativeUrl.replace(apiEntity, details.getString("policyId"));
            restApi.setUrl(url);

            restApi.setPayload(JsonParser.parseString(patchData.toString()).getAsJsonObject());
            restApi.setType(RestMethod.PATCH);
            String token = restApi.getTokenClass().getToken(restApi.getEndpoint());
            message = EscapeUtil.xssSecurityFilterHtmlEscape(details.getString("name"), true) + "-" + this.rb.getString("admp.audit.display_text.removed") + "-" + M365RestApiExecutor.executeRequest(restApi, token) + "\n";
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return message;
    }

    /**
     * With removeAll false, each id in policyIds is looked up and handled on its own; ids with no
     * stored row add a "success, no changes" line. With removeAll true, every stored policy for
     * the account is patched. If none exist, a single "no changes" message without a trailing
     * newline is returned.
     */
    public String removeFromPolicy(String o365ObjectId, Long o365AccountId, ArrayList policyIds, boolean removeAll) {
        String message = "";

        try {
            if (!removeAll) {
                for (Object policy : policyIds) {
                    String policyId = (String) policy;
                    ArrayList<JSONObject> policyDetails = getPolicyDetails(policyId, false, o365AccountId);

                    if (policyDetails != null && policyDetails.size() > 0) {
                        JSONObject details = policyDetails.get(0);
                        message = message + this.removePolicy(details, this.o365UserObjectId, o365AccountId);
                    }
                    else {
                        message = message + this.rb.getString("o365.mgmt.common.success") + ". " + this.rb.getString("admp.mgmt.fc_layout_title.text_no_changes_found") + "\n";
                    }
                }
            }
            else {
                // The empty policy id is ignored because removeAll skips the OBJECT_ID filter in
                // getPolicyDetails.
                ArrayList<JSONObject> policyDetails = getPolicyDetails("", true, o365AccountId);

                if (policyDetails != null && policyDetails.size() > 0) {
                    for (JSONObject details : policyDetails) {
                        message = message + this.removePolicy(details, o365ObjectId, o365AccountId);
                    }
                }
                else {
                    message = this.rb.getString("o365.mgmt.common.success") + ". " + this.rb.getString("admp.mgmt.fc_layout_title.text_no_changes_found");
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return message;
    }
}
