/*
 * Removes a user's active admin role assignments in a cloud tenant. execute builds a map of role
 * ids to names, taken either from every role stored for the tenant account (refreshed once when
 * none are stored) or from the selected roles only. For each role it fetches the active
 * assignments, finds the one whose object id matches the user's cloud object id, and removes it.
 * Role names go into the audit only when no removal returned an empty message. The final status
 * message is resolved through the resource bundle before windUp.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.o365.O365CommandExecutor;
import com.adventnet.sym.adsm.common.server.o365.O365RestAPIExecutor;
import com.adventnet.sym.adsm.common.server.popup.datasource.O365RolesDataSource;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.O365Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONObject;

public class IMRemoveM365Roles extends IMM365BlockAction {

    @Override
    public void execute(HashMap input, Properties status) {

        try {
            initialize(input, status);
            reportID = ReportsUtil.O365_ROLES_MGMT_REPORT_ID;
            long waadDomainId = O365MgmtHandler.getWaadDomainId(this.tenantId);
            JSONObject roles = new JSONObject((String) input.get("m365Roles"));
            ArrayList<String> roleNameList = new ArrayList<>();
            Map<String, String> roleIdsVsRoleNames = new HashMap<>();
            // When "selectedAllRoles" is present, the individual selection is ignored and every
            // stored role is used.
            if (roles.has("selectedAllRoles")) {
                roles.clear();
                Long o365AccountId = (Long)DomainInfoCache.getInstance().getO356AccountProperties(domainName).get("WAAD_DOMAIN_ID");
                Iterator<Row> itr = O365Util.getO365Roles(o365AccountId, null, false, -1, -1, true,"all").getRows("ADSMWAADO365RoleDetails");
                // If no roles are stored, the privileged roles are refreshed and queried once
                // more; a result that is still empty leaves the map empty, so nothing is removed.
                if (!itr.hasNext()) {
                    O365RolesDataSource.refreshO365PrivilegedRoles(waadDomainId);
                    itr = O365Util.getO365Roles(o365AccountId, null, false, -1, -1, true,"all").getRows("ADSMWAADO365RoleDetails");
                }
                while (itr.hasNext()) {
                    Row row = itr.next();
                    roleIdsVsRoleNames.put(row.getString("OBJECT_ID"), row.getString("ROLE_NAME"));
                }
            } else {
                Map<String, List<String>> tenantIdVsRoleObjectId = new HashMap<>();
                roles.keySet().forEach(uniqueM365RoleId -> {
                    // Selected keys have the form roleObjectId;tenantId, so "r1;t1" and "r2;t1"
                    // group as t1 → [r1, r2]; a key without ";" throws and ends in the generic
                    // catch.
                    String[] parts = uniqueM365RoleId.split(";");
                    tenantIdVsRoleObjectId.computeIfAbsent(parts[1], k -> new ArrayList<>()).add(parts[0]);
                });
                //Get role names for the selected role object ids.
                roleIdsVsRoleNames = O365RolesDataSource.getRoleObjectIdsVsRoleNames(tenantIdVsRoleObjectId, waadDomainId);
            }
            // The user's cloud object id is looked up from the domain, GUID and login id in the
            // input, and is matched against each assignment.
            String objectId = (String) O365CommandExecutor.getObjectIdForADUser((String) input.get("domainName"), (String) input.get("objectGuid"), (Long) input.get("loginId")).get("objectID");
            boolean isError = false;
            for (String roleId : roleIdsVsRoleNames.keySet()) {

                ArrayList userObjs = O365RestAPIExecutor.getO365PrivilegedRoleAssignment(this.tenantId, roleId, "active", true);
                // Stays empty when the user holds no active assignment for this role, and then
                // nothing is removed for it.
                String assignmentId = "";
                Iterator<HashMap<String, String>> iterator = userObjs.iterator();
                while (iterator.hasNext()) {
                    HashMap<String, String> userObj = iterator.next();
                    // Matching ignores case.
                    if (userObj.get("OBJECT_GUID").equalsIgnoreCase(objectId)) {
                        assignmentId = userObj.get("ASSIGNMENT_ID");
                        break;
                    }
                }
                if (!assignmentId.isEmpty()) {
                    executionStatusMsg = O365RestAPIExecutor.removeO365RoleAssignment(tenantId, assignmentId, roleId, objectId,"active" ,"",rb);
                    sIMFLogger.log(Level.INFO, "Remove M365 Roles for Users - Status Message: {0}", executionStatusMsg);
                    // An empty message from a removal marks the whole run as failed, though later
                    // roles are still processed.
                    if (executionStatusMsg.isEmpty()) {
                        isError = true;
                    }
                }
                // The role name is listed whether or not an assignment was removed.
                roleNameList.add(roleIdsVsRoleNames.get(roleId));
            }
            // Status 2 and the audit attribute are set only if no removal failed; on failure
            // executionStatus is left unchanged.
            if (!isError) {
                executionStatusMsg = "admp.admin.custom_settgs.dis_policy.remove_m365_roles_success";
                executionStatus = 2;
                Properties auditProp = new Properties();
                auditProp.put("ATTRIB_LDAP_NAME", rb.getString("admp.orchestration.prop.m365_roles"));
                auditProp.put("ATTRIB_VALUE", roleNameList.toString());
                auditAttributesList.add(auditProp);
            } else {
                executionStatusMsg = "admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation";
            }
            sIMFLogger.log(Level.INFO, "Remove M365 Roles for Users - Status Message: {0}", executionStatusMsg);
        } catch (LocalizedException ex) {
            ex.printStackTrace();
            sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
            executionStatusMsg = ex.getMessage();
        } catch (Exception ex) {
            ex.printStackTrace();
            sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
            executionStatusMsg = "admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation";
        }
        // Each path leaves a resource key in the message, including a LocalizedException's
        // message, and it is resolved here before windUp.
        executionStatusMsg = rb.getString(executionStatusMsg);
        windUp(status);
    }
}
