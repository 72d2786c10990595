/*
 * Processes the revoke step of an access-certification request on group membership.
 * commitReqMonitorFollowRequestTask sets the shared fields (login, resource bundle, base table,
 * domain, object id) and opens an audit record, then calls SetGroupPermissions.
 * SetGroupPermissions first runs performTaskWithResultList, which makes one directory call per
 * group in the request's domain and stores each group's outcome in inputVsObject; members in
 * another domain are held in delayedTaskObjList instead. It then calls commit for each revoked
 * member, which builds that member's status from the stored group outcomes and writes the audit
 * and result entries. Because commit only reads those stored outcomes, performTaskWithResultList
 * must run before any commit call.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.acc.entitlement.ADGroupMembershipEntitlement;
import com.adventnet.sym.adsm.common.server.admin.customactions.CustomActionTrigger;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationTrigger;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFAccessCertificationHandler;
import com.adventnet.sym.adsm.common.server.workflow.WFAttributeHandler;
import com.adventnet.sym.adsm.common.server.workflow.WFRequestUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.webclient.groups.GroupErrorHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.logging.Level;

public class CommitACCGroupMembership extends WorkFlowCommitListener {

    /**
     * Keyed by group DN and filled by modifyGroup. Each value holds userList, delayedObjList and
     * groupDN, plus one of these: errHdlr and groupSID after a call that returned; handleErrorList
     * and an empty errorOccurred after a LocalizedException; or errorOccurred holding the
     * exception message after any other failure.
     */
    private HashMap<String, HashMap> inputVsObject = new HashMap<String, HashMap>();
    /**
     * DNs of members whose domain differs from their group's domain. The list grows across all
     * groups for the life of this instance, and commit checks it to decide whether a member's
     * removal is queued as a delayed task.
     */
    private ArrayList<String> delayedTaskObjList = new ArrayList<String>();
    /**
     * Both ids are taken from the request details row in SetGroupPermissions; categoryId 1 selects
     * the user attribute ids in commit.
     */
    Integer subcategoryId = null;
    Integer categoryId = null;

    @Override
    public void commitReqMonitorFollowRequestTask(Long requestId, Long reqMonitorTaskId, Long loginId, HashMap inputDetails, AdventNetResourceBundle rb) {
        try {
            this.loginId = loginId;
            this.rb = rb;
            // Reset here, so SetGroupPermissions runs the post-sync only if the flag is set to
            // true while the members are processed.
            isPostSyncNeeded = false;
            reportId = (Integer) inputDetails.get("REPORT_ID");
            this.requestId = requestId;
            String moduleName = "admp.auto.acc.heading";
            // Stored back into inputDetails because fillAuditDetails below reads the module name
            // from the same map.
            inputDetails.put("MODULE_NAME", moduleName);
            Long reqActionId = WorkFlowUtil.getRequestActionId(reqMonitorTaskId);
            ArrayList columnList = WFAttributeHandler.getInstance().getCommitColumnList(requestId, reqActionId);
            // The first column entry carries the base table name, which decides the object class
            // and so objectId.
            HashMap tableName = (HashMap) columnList.get(0);
            baseTableName = (String) tableName.get("TABLE_NAME");
            domainName = AutomationUtil.getDomainNameForReqMonitorTaskId(reqMonitorTaskId);
            DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
            String hostId = System.getProperty("user.name");
            String subCategoryName = rb.getString((String) inputDetails.get("SUB_CATEGORY_NAME"));
            // reqActionId is unboxed for this comparison, and a matching action swaps the
            // localized sub-category label for a fixed key.
            if (reqActionId == 5036) {
                subCategoryName = rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.waad_bulk_group_management");
            }
            ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName(baseTableName);
            // Kept as a string; SetGroupPermissions and commit parse it back with Integer.valueOf.
            objectId = String.valueOf(objectClass.getId());
            // Creates the audit header inside auditDataObj and returns its id, which each member's
            // audit entry is then attached to. A missing REPORT_ID fails the unboxing here and
            // drops to the catch block below.
            Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, new Long((Integer) inputDetails.get("REPORT_ID")), (String) inputDetails.get("WF_ACTION_NAME"), subCategoryName, null, auditDataObj, rb, (String) inputDetails.get("MODULE_NAME"), requestId);
            SetGroupPermissions(inputDetails, reqMonitorTaskId, audit_id, auditDataObj, columnList, reqActionId);
            // All audit rows are saved in this one update after every member is done; if an
            // earlier step throws, nothing is saved.
            CommonUtil.getPersistence().update(auditDataObj);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in Removing NTFS Permission : " + e.getMessage());
        }
        // Set on both the normal path and the exception path, so callers waiting on isCompleted
        // are always released.
        isCompleted = true;
    }

    /**
     * Applies the group changes, then builds a status, audit entry and result row for each revoked
     * member of each selected group, and finally triggers post-sync, orchestration and custom
     * actions. isCompleted stays false until the finally block runs.
     */
    public void SetGroupPermissions(HashMap inputDetails, Long reqMonitorTaskId, Long audit_id, DataObject auditDataObj, ArrayList columnList, Long reqActionId) {
        // For the user-membership action, the columns for attribute 1023 are added so commit can
        // read the primary group through getValue(result, 1023).
        if (reqActionId.compareTo(WorkFlowUtil.GROUP_MEMBERSHIP_USER_ACTION_ID) == 0) {
            ArrayList<String> attribIds = new ArrayList<String>();
            attribIds.add("1023");
            columnList.addAll(WFAttributeHandler.getDefaultViewRequestColumnList(attribIds, false));
        }
        // These action ids are collected in actionIdlist and passed to OrchestrationTrigger
        // further down.
        if (reqActionId.compareTo(WorkFlowUtil.GROUP_MEMBERSHIP_USER_ACTION_ID) == 0) {
            actionIdlist.add("1234");
        }
        if (reqActionId.compareTo(WorkFlowUtil.GROUP_MEMBERSHIP_GROUP_ACTION_ID) == 0) {
            actionIdlist.add("1099");
        }
        // When no row is found, subcategoryId and categoryId keep their earlier values. A null
        // categoryId then makes the categoryId == 1 test throw, and the per-member catch handles
        // it.
        Row row = WorkFlowUtil.getWFRequestDetailsRow(requestId);
        if (row != null) {
            subcategoryId = (Integer) row.get("SUB_CATEGORY");
            categoryId = (Integer) row.get("CATEGORY");
        }
        HashMap tableName = (HashMap) columnList.get(0);
        baseTableName = (String) tableName.get("TABLE_NAME");
        addingManagerDnColumn(columnList, baseTableName);
        isCompleted = false;
        Long requestMode = WorkFlowUtil.getWorkFlowType(requestId);
        ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName(baseTableName);
        // This local variable shadows the string field and is the parsed integer form passed to
        // the triggers.
        Integer objectId = Integer.valueOf(this.objectId);
        ArrayList objectOUList = new ArrayList();
        ArrayList<Long> auditObjectIdList = new ArrayList<Long>();
        Hashtable namevsDetails = new Hashtable();
        LinkedHashMap<String, String> guidOUName = new LinkedHashMap<String, String>();
        try {
            inputDetails.put("REQUEST_MODE", requestMode);
            inputDetails.put("REQ_MONITOR_TASK_ID", reqMonitorTaskId);
            // Must run before the member loop: it performs the directory changes and fills
            // inputVsObject and delayedTaskObjList, which commit reads for each member.
            performTaskWithResultList(inputDetails);
            attributeList = getAttributeList();
            ArrayList multipleInputs = (ArrayList) inputDetails.get("MultipleInputs");
            // Only the first AdmpInput is used; the value of each option in it is a group SID.
            AdmpInput admpInput = (AdmpInput) multipleInputs.get(0);
            ArrayList<FcOption> multipleInput = admpInput.getMultipleInput();
            ArrayList domains = new ArrayList();
            String statusMessage = "";
            for (FcOption fcOption : multipleInput) {
                String groupSid = fcOption.getValue();
                // Revoked members for this group SID; a group with none is skipped.
                ArrayList<HashMap> revokedMeberDetails = WFRequestUtil.getRevokedObjectIdsResultsforMembership(reqMonitorTaskId, columnList, baseTableName, groupSid, reqActionId);
                if (revokedMeberDetails.isEmpty()) {
                    continue;
                }
                for (HashMap revokedMemberDetail : revokedMeberDetails) {
                    // A try block for each member, so one failing member is logged and the rest
                    // are still processed.
                    try {
                    String managerDn = getManagerDn(revokedMemberDetail);
                    String objName = getObjectName(revokedMemberDetail, subcategoryId);
                    Long uniqueId = Long.parseLong((String) revokedMemberDetail.get("UNIQUE_ID"));
                    String objectGuid = (String) revokedMemberDetail.get("OBJECT_GUID");
                    Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, objName, objectGuid, domainName, auditDataObj, objectClass.getObjectClass());
                    Hashtable audit_info = new Hashtable();
                    revokedMemberDetail.put("categoryId", categoryId);
                    audit_info.put("object_id", object_id);
                    // For a user request with the userMgmt license exceeded, commit is skipped and
                    // the license error becomes the status, but the member still gets an audit
                    // entry and a stored status.
                    if (categoryId == 1 && CommonUtil.isLicenseExceeded("userMgmt")) {
                        statusMessage = rb.getString("admp.mgmt.user_mgmt.naming_attribs.statmsg.license_error");
                    } else {
                        // The errorOccurred field is reset before each member so one member's
                        // failure does not carry over to the next.
                        errorOccurred = Boolean.FALSE;
                        statusMessage = commit(revokedMemberDetail, inputDetails, loginId, rb, audit_info, auditDataObj);
                    }
                    auditObjectIdList.add(object_id);
                    String ouName = getObjectOUName(revokedMemberDetail, subcategoryId);
                    // Insertion order is kept for orchestration; a repeated GUID overwrites its OU
                    // entry in place.
                    guidOUName.put(objectGuid, ouName);
                    if (managerDn != null && !managerDn.equals("")) {
                        audit_info.put("manager", managerDn);
                    }
                    objectOUList.add(ouName);
                    String resultDomainName = domainName;
                    // The domain of the monitor task is used when known; otherwise each member's
                    // own domain is resolved from its row.
                    if (resultDomainName == null) {
                        resultDomainName = getDomainName(revokedMemberDetail, subcategoryId);
                    }
                    domains.add(resultDomainName);
                    audit_info.put("error_msg", statusMessage);
                    // Keyed by object name, so two members with the same name leave only the later
                    // entry.
                    namevsDetails.put(objName, audit_info);
                    // The status is stored per UNIQUE_ID, so the message shown for each member
                    // matches the one audited below.
                    WFRequestUtil.setStatusMessageForGroupMembership(uniqueId, statusMessage);
                    HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
                    } catch (Exception memberEx) {
                        logger.log(Level.SEVERE, "Error in revoking group membership for member : " + revokedMemberDetail.get("UNIQUE_ID"), memberEx);
                    }
                }
            }
            WFAccessCertificationHandler.updateMsgForApproveAndPendingObjects(reqMonitorTaskId, rb);
            if (isPostSyncNeeded) {
                resultTableName = "ADSMWorkFlowResult";
                Random randomGenerator = new Random();
                // Gives each sync run a random generation id in the range 0 to 999,999,999.
                generationId = (long) randomGenerator.nextInt(1000000000);
                initiateSync(domains, attributeList, true);
                syncCompleted();
            }
            // Orchestration starts only when no delayed-task data object was built, meaning no
            // cross-domain removal was queued in this run.
            if (delayedTaskDO == null || delayedTaskDO.isEmpty()) {
                sIMFLogger.log(Level.INFO, "Orchestration triggered with report Id :: " + reportId + " :: 1018");
                OrchestrationTrigger orchestrationTrigger = null;
                orchestrationTrigger = new OrchestrationTrigger(auditDataObj, auditObjectIdList, guidOUName, objectId, namevsDetails, loginId, reportId, actionIdlist, domainName, rb);
                orchestrationTrigger.start();
            }
            // Custom actions start on every run that gets this far, whether or not orchestration
            // ran.
            new CustomActionTrigger(auditObjectIdList, objectId, null, loginId, reportId, domainName, rb, objectOUList).start();

        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("Error occured while updating the results of the executed task");
            // The return skips the triggers, but the finally block still marks the task completed.
            return;
        } finally {
            isCompleted = true;
        }
    }

    /**
     * Reads the group SIDs from the first input, looks up their properties, and for each group in
     * the request's domain sends its same-domain revoked members to modifyGroup. Members in
     * another domain are set aside for delayed handling.
     */
    public void performTaskWithResultList(HashMap requestActionDetails) {

        ArrayList<String> inputGroupSidList = new ArrayList<String>();
        ArrayList<AdmpInput> inputsDetails = (ArrayList) requestActionDetails.get("MultipleInputs");
        Long reqMonitorTaskId = (Long) requestActionDetails.get("REQ_MONITOR_TASK_ID");
        String detailsTable = WorkFlowUtil.getDetailsTableName(requestId);
        // With no inputs, nothing is modified and inputVsObject stays empty, so commit later finds
        // no group holding any member.
        if (!inputsDetails.isEmpty()) {
            AdmpInput admpInput = inputsDetails.get(0);
            ArrayList<FcOption> multiInputDetailsList = admpInput.getMultipleInput();
            for (FcOption fcoption : multiInputDetailsList) {
                inputGroupSidList.add(fcoption.getValue());
            }
            Hashtable<String, Properties> groupProps = new Hashtable<String, Properties>();
            if (!inputGroupSidList.isEmpty()) {
                groupProps = GroupHandler.getGroupPropsFromSid(inputGroupSidList);
            }
            Iterator<String> itr = groupProps.keySet().iterator();
            while (itr.hasNext()) {
                String key = itr.next();
                // A new list per group, so each group's delayedObjList holds only the cross-domain
                // members found for it.
                ArrayList<String> delayTaskObjectDN = new ArrayList<String>();
                Properties groupProp = groupProps.get(key);
                String groupDomain = groupProp.getProperty("DOMAIN_NAME");
                // Groups in another domain are skipped without an inputVsObject entry. If
                // domainName is null, equalsIgnoreCase returns false, so every group is skipped.
                if (!groupDomain.equalsIgnoreCase(domainName)) {
                    continue;
                }
                String groupDN = groupProp.getProperty("DISTINGUISHED_NAME");
                String groupSid = groupProp.getProperty("SID_STRING");
                ArrayList<String> objectDNList = WFAccessCertificationHandler.getRevokedObjectsForGroupSid(reqMonitorTaskId, groupSid, detailsTable);
                for (String objDN : objectDNList) {
                    String membersDomain = DomainUtil.getDomainNamefromDN(objDN);
                    // For example, a group in a.com with a member DN in b.com sends that member to
                    // the delayed lists instead of the direct call.
                    if (!membersDomain.equalsIgnoreCase(groupDomain)) {
                        delayedTaskObjList.add(objDN);
                        delayTaskObjectDN.add(objDN);
                    }
                }
                // Removes every DN collected so far, including those set aside for earlier groups,
                // from this group's direct list.
                objectDNList.removeAll(delayedTaskObjList);
                // Called even when the direct list is empty, so the group still gets an entry
                // whose delayedObjList commit can check.
                modifyGroup(groupProp, groupDN, objectDNList, delayTaskObjectDN);
            }
        }
    }

    /**
     * Records one group's outcome in inputVsObject under its DN. The directory is called only when
     * same-domain members remain.
     */
    private void modifyGroup(Properties groupValue, String groupDN, ArrayList usersForGroup, ArrayList<String> delayTaskObjectDN) {
        HashMap usersVsGroup = new HashMap();
        usersVsGroup.put("userList", usersForGroup);
        usersVsGroup.put("delayedObjList", delayTaskObjectDN);
        usersVsGroup.put("groupDN", groupDN);
        // With an empty list no call is made, and the entry has neither errHdlr nor errorOccurred,
        // so commit only looks at its delayed list.
        if (!usersForGroup.isEmpty()) {
            try {
                ArrayList<String> groupSIDList = new ArrayList<String>();
                groupSIDList.add((String) groupValue.get("SID_STRING"));
                // One call for the whole group, made in the domain taken from the group's own DN
                // and passing all of its same-domain members together.
                NativeError errHdlr = ADHandlerForMgmt.modifyGroupsWithUserDNList(DomainUtil.getDomainNamefromDN(groupDN), loginId, groupSIDList, groupDN, usersForGroup, true);
                usersVsGroup.put("errHdlr", errHdlr);
                usersVsGroup.put("groupSID", (String) groupValue.get("SID_STRING"));
                logger.log(Level.FINE, "Error while performing group task: {0}", errHdlr.getErrorDetails((String) groupValue.get("SID_STRING")));
            } catch (LocalizedException le) {
                ArrayList handleErrorList = new ArrayList();
                addErrorMsgDetails(handleErrorList, le.getErrorMsgList());
                usersVsGroup.put("handleErrorList", handleErrorList);
                usersVsGroup.put("errorOccurred", "");
            } catch (Exception ex) {
                logger.log(Level.INFO, "Error while performing group task for group: {0}", groupDN);
                // The exception message, which may be null, is later appended once to the status
                // of each member of this group.
                usersVsGroup.put("errorOccurred", ex.getMessage());
            }
        }
        inputVsObject.put(groupDN, usersVsGroup);
    }

    /**
     * Copies each native error entry into the handler list; a null or empty source list adds
     * nothing.
     */
    private void addErrorMsgDetails(ArrayList<Hashtable> handlerErrorMsgList, ArrayList nativeErrorMsgList) {
        if (nativeErrorMsgList != null && !nativeErrorMsgList.isEmpty()) {
            for (Object o : nativeErrorMsgList) {
                handlerErrorMsgList.add((Hashtable) o);
            }
        }
    }

    @Override
    protected String commit(HashMap result, HashMap requestActionDetails, Long loginId, AdventNetResourceBundle rb, Hashtable audit_info, DataObject auditDataObj) {
        ADGroupMembershipEntitlement groupEntitlement = new ADGroupMembershipEntitlement();
        StringBuilder message = new StringBuilder();
        Integer categoryId = (Integer) result.get("categoryId");
        String primaryGrp = "";
        String dn;
        String guid;
        // Category 1 reads the primary group, DN and GUID from user attributes 1023, 1004 and
        // 1145; any other category uses group attributes 2003 and 2022 and switches the reportId
        // field to the group report.
        if (categoryId.equals(1)) {
            primaryGrp = getValue(result, 1023);
            dn = (String) result.get(1004);
            guid = (String) result.get(1145);
        } else {
            dn = (String) result.get(2003);
            guid = (String) result.get(2022);
            reportId = ReportsUtil.GROUP_ORG_ATTR_MGMT_REPORT_ID;
        }
        // This local variable shadows the errorOccurred field and is the flag passed to
        // updateResult.
        boolean errorOccurred = true;
        int errorCount = 0;
        ArrayList<String> revokedGrpSIDList = new ArrayList<String>();
        ArrayList<String> revokedGrpDNList = new ArrayList<String>();
        ArrayList<String> inputFromGroupNameList = new ArrayList<String>();
        if (requestActionDetails.get("groupUserMap") == null) {
            requestActionDetails.put("groupUserMap", new HashMap());
        }
        ArrayList<AdmpInput> inputsDetails = (ArrayList) requestActionDetails.get("MultipleInputs");
        if (!inputsDetails.isEmpty()) {
            AdmpInput admpInput = inputsDetails.get(0);
            String groupActionType = admpInput.getName();
            ArrayList<FcOption> multiInputDetailsList = admpInput.getMultipleInput();
            ArrayList<Hashtable> handleErrorList = new ArrayList<Hashtable>();
            // Every group's outcome is visited for each member. errorOccurred is set when a group
            // that holds this member failed.
            errorOccurred = false;
            for (Map.Entry<String, HashMap> entry : inputVsObject.entrySet()) {
                HashMap groupVsUsers = entry.getValue();
                ArrayList userList = (ArrayList) groupVsUsers.get("userList");
                ArrayList<String> delayedObjList = (ArrayList<String>) groupVsUsers.get("delayedObjList");
                boolean groupFailed = groupVsUsers.containsKey("errorOccurred");
                String groupError = (String) groupVsUsers.get("errorOccurred");
                if (groupFailed && userList.contains(dn)) {
                    errorOccurred = true;
                    if (groupError != null && !message.toString().contains(groupError)) {
                        message.append(groupError);
                    }
                }
                // A group whose whole change failed counts one error and adds its messages for
                // each member that was in that group.
                if (groupVsUsers.containsKey("handleErrorList") && userList.contains(dn)) {
                    handleErrorList.addAll((ArrayList<Hashtable>) groupVsUsers.get("handleErrorList"));
                    errorCount++;
                    continue;
                }
                // The group call returned for this member: the group's SID is counted as revoked,
                // and error details are looked up first by member DN and then by group SID.
                // errHdlr is always present here, because a non-empty userList with no
                // errorOccurred key means the call returned.
                if (userList.contains(dn) && !groupFailed) {
                    NativeError errHdlr = (NativeError) groupVsUsers.get("errHdlr");
                    Hashtable errorDetails = errHdlr.getErrorDetails(dn);
                    revokedGrpSIDList.add((String) groupVsUsers.get("groupSID"));
                    if (errorDetails == null) {
                        String groupSID = (String) groupVsUsers.get("groupSID");
                        errorDetails = errHdlr.getErrorDetails(groupSID);
                    }
                    if (errorDetails != null && !errorDetails.isEmpty()) {
                        handleErrorList.add(errorDetails);
                        errorCount++;
                    }
                    continue;
                }
                // Cross-domain member: the group DN is collected for the delayed removal queued
                // below.
                if (delayedObjList.contains(dn)) {
                    revokedGrpDNList.add((String) groupVsUsers.get("groupDN"));
                }
            }
            inputFromGroupNameList = new ArrayList<String>();
            // Maps the revoked SIDs back to the option labels, so error messages show group names
            // instead of SIDs.
            for (FcOption fcoption : multiInputDetailsList) {
                String value = fcoption.getValue();
                if (revokedGrpSIDList.contains(value)) {
                    inputFromGroupNameList.add(fcoption.getLabel());
                }
            }
            // Fetches the member's current revocable groups; if none of them matches a SID in
            // revokedGrpSIDList, the status becomes the not-a-member message.
            ArrayList<Hashtable<String, String>> memberOfList = groupEntitlement.getRevokeListAvailableForUniqId((String) result.get("OBJECT_GUID"), (Long) result.get("reqMonitorTaskId"), Integer.valueOf(objectId), "", false, loginId);
            // The number of groups whose call returned for this member, passed as the total to the
            // error handler.
            int totalCount = revokedGrpSIDList.size();
            boolean isMember = false;
            for (Hashtable table : memberOfList) {
                if (revokedGrpSIDList.contains(table.get("SID_STRING"))) {
                    isMember = true;
                    break;
                }
            }
            if (!isMember) {
                message.append(rb.getString("admp.workflow.commitrequest.statmsg.user_not_memberof_msg"));
            } else {
                // The action passed is "add" only when the input name equals AddToGroup ignoring
                // case; any other name is passed as "remove".
                message.append(GroupErrorHandler.handleModifyGroupError(handleErrorList, totalCount, rb, inputFromGroupNameList, primaryGrp, groupActionType.equalsIgnoreCase("AddToGroup") ? "add" : "remove", errorCount));
            }
            // Both an empty message and the generic removal-success text are replaced by the
            // certification revoked-success message.
            if (message.toString().isEmpty() || message.toString().contains(rb.getString("admp.mgmt.mod_grp_attribs.statmsg.removegroup_operation_success"))) {
                message = new StringBuilder();
                message.append(rb.getString("admp.workflow.certification_status_revoked_success"));
            }
            // Describes the change to the "member" attribute for this DN in the form the audit
            // call expects.
            ArrayList list = new ArrayList();
            Properties p = new Properties();
            p.put("ATTRIB_VALUE", dn);
            p.put("ATTRIB_VALUE_COUNT", 1L);
            p.put("DATA_HANDLER_TYPE", 3L);
            p.put("ATTRIB_LDAP_NAME", "member");
            p.put("DW_CONTROL_CODE", 4L);
            list.add(p);
            ArrayList groupName = new ArrayList();
            groupName.add(result.get("groupName"));
            fillAttribs(list, "memberOf", groupName);
            // For a cross-domain member the status is the delayed-task message once the task is
            // queued, or the error message if queuing it throws.
            if (delayedTaskObjList.contains(dn)) {
                Hashtable<String, ArrayList<String>> crossDomainRemoveList = new Hashtable<String, ArrayList<String>>();
                // Keyed by the request's domain and holding the DNs of the groups that list this
                // member as delayed.
                crossDomainRemoveList.put(domainName, revokedGrpDNList);
                try {
                    processDelayTasks(new ArrayList(), new ArrayList(), new Hashtable<String, ArrayList<Properties>>(), crossDomainRemoveList, guid, dn);
                    // The queue row created by processDelayTasks gives the task id, and the extra
                    // input row ties the queued task to this monitor task.
                    Row delayQueueRow = delayedTaskDO.getRow("ADSMBackgroundTaskQueue");
                    Long delayedTaskId = (Long) delayQueueRow.get("TASK_QUEUE_ID");
                    Row r = new Row("BackgroundTaskInputDetails");
                    r.set("TASK_QUEUE_ID", delayedTaskId);
                    r.set("ATTRIB_NAME", "REQ_MONITOR_TASK_ID");
                    r.set("VALUE", requestActionDetails.get("REQ_MONITOR_TASK_ID"));
                    delayedTaskDO.addRow(r);
                    message = new StringBuilder();
                    message.append(rb.getString("admp.mgmt.delayed_task.audit_msg"));
                } catch (Exception e) {
                    e.printStackTrace();
                    errorOccurred = true;
                    message = new StringBuilder(rb.getString("admp.workflow.commitrequest.statmsg.error"));
                }
            }

            // User requests are audited as user modifications; all other categories are audited as
            // group modifications.
            if (categoryId.equals(1)) {
                TechAuditAPI.getInstance().auditUserModification(loginId, "admp.mgmt.user_mgmt.grp_attribs.mgmtname.remove_from_group", getValue(result, 1010), domainName, list, new ArrayList(), new ArrayList(), message.toString(), (Long) audit_info.get("object_id"), auditDataObj, rb);
            } else {
                TechAuditAPI.getInstance().auditGroupModification(loginId, "admp.mgmt.user_mgmt.grp_attribs.mgmtname.remove_from_group", getValue(result, 2043), domainName, list, new ArrayList(), new ArrayList(), message.toString(), (Long) audit_info.get("object_id"), auditDataObj, rb);
            }
            addDelayedTask((Long) audit_info.get("object_id"));
            // The result row gets the same message that is returned and audited, along with the
            // local error flag.
            updateResult(guid, message.toString(), errorOccurred);
        }
        return message.toString();
    }
}
