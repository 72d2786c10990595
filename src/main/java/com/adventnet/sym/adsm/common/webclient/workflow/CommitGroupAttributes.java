/*
 * Carries out an approved workflow request that adds users to groups, removes them from groups, or
 * clears all of a user's group memberships in Active Directory, then builds each user's status
 * message, audit record and delayed tasks. In the batch flow, performTaskWithResultList runs first
 * over every requested user. For each selected group in the request's domain, it reads the current
 * members, makes one directory change for only the users who need it, and stores the outcome in
 * inputVsObject keyed by group DN. Groups from other domains are queued in addOtherDomainGroups or
 * removeOtherDomainGroups instead. commit then runs once per user and reads those shared tables to
 * pick that user's message and error flag. When the input asks to clear all memberships, the batch
 * step only sets oldFlow, and each commit runs commitOld, which lists and removes that one user's
 * groups itself; the remaining overrides hand native-mode work to a ModifyObjectGroupAttributes
 * helper.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.ForestHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportConstants;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.webclient.bulkMgmt.ModifyObjectGroupAttributes;
import com.adventnet.sym.adsm.common.webclient.groups.GroupErrorHandler;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormFlow;
import com.adventnet.sym.adsm.common.webclient.usermanagement.MgmtActionIdConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;

public class CommitGroupAttributes extends WorkFlowBulkCommitListener {
    /**
     * SIDs of every result that had a DN, gathered in performTaskWithResultList in the same order
     * as the DN list built there.
     */
    private ArrayList<String> sidList = new ArrayList<String>();
    /**
     * Outcome per same-domain group, keyed by group DN, written in the batch step and read by
     * every later commit call. Each value holds "userList" (the users the change targeted) and,
     * depending on how the change went, "errHdlr" with "groupSID", "handleErrorList", or an
     * "errorOccurred" text.
     */
    private HashMap<String, HashMap> inputVsObject = new HashMap<String, HashMap>();
    /**
     * Groups outside the request's domain that are to be added, grouped by their domain name and
     * holding the full group properties; commit hands a copy of this table to the delayed-task
     * step.
     */
    private  Hashtable<String, ArrayList<Properties>> addOtherDomainGroups = new Hashtable<String, ArrayList<Properties>>();
    /**
     * Group DNs outside the request's domain to remove from, grouped by domain; commitOld also
     * passes this table to processRemoveGroupList to be filled.
     */
    private  Hashtable<String, ArrayList<String>> removeOtherDomainGroups = new Hashtable<String, ArrayList<String>>();
    private boolean oldFlow = false;// set when "remove from all groups" is requested; commit then runs commitOld
    /**
     * Protected so that a subclass can use different action ids; they are read only when
     * initModifyObjectGroupAttributesObject builds the helper, so any change must come before
     * setNativeProps.
     */
    protected long addToGroupActionId = MgmtActionIdConstants.USER_ADDTOGROUP_ACTIONID;
    protected long removeFromGroupActionId = MgmtActionIdConstants.USER_REMOVEFROMGROUP_ACTIONID;
    protected long setPrimaryGroupActionId = MgmtActionIdConstants.USER_PRIMARYGROUP_ACTIONID;
    protected long clearAllGroupMembershipActionId = MgmtActionIdConstants.USER_REMOVEFROMALLGROUP_ACTIONID;
    /**
     * Stays null until setNativeProps runs; getNativeErrorMessage, postAuditAction and
     * postADActions all dereference it.
     */
    protected ModifyObjectGroupAttributes modifyObjectGroupAttributes = null;

    public CommitGroupAttributes() {
        // Ties this listener to the modify-group user management report, for the base class to
        // use.
        reportId = ReportsUtil.MODIFY_GROUP_USER_MGMT_REPORT_ID.intValue();
    }

    public void initModifyObjectGroupAttributesObject() {
        // Passes this listener to the helper together with the four action ids, so the helper
        // works against the ids current at this call.
        modifyObjectGroupAttributes = new ModifyObjectGroupAttributes(addToGroupActionId, removeFromGroupActionId, setPrimaryGroupActionId, clearAllGroupMembershipActionId, this);
    }

    // oldFlow code
    protected String commitOld(HashMap result, HashMap requestActionDetails, Long loginId, AdventNetResourceBundle rb, Hashtable audit_info, DataObject auditDataObj) {
        // The message is the status text stored for the user and also the text written to the
        // audit record.
        StringBuffer message = new StringBuffer();
        String guid = "";
        // Starts as true, so the case with nothing to remove leaves the user marked as failed; it
        // becomes false only once a removal is actually attempted.
        boolean errorOccured = true;
        // The result map is keyed by integer attribute ids: 1143 domain, 1004 DN, 1144 SID, 1145
        // GUID, 1006 account name and 1023 primary group.
        domainName = (String) result.get(1143);
        ArrayList list = new ArrayList();
        try {
            String dn = (String) result.get(1004);
            String sid = (String) result.get(1144);
            String primaryGrp = getValue(result, Integer.valueOf(1023));
            guid = (String) result.get(1145);
            String samAccountName = (String) result.get(1006);

            String groupModifyStatusMessage = "";
            ArrayList ouList = null;
            Hashtable includeExcludeGroupOUMap = null;
            Long requestMode = 0L;
            ArrayList<String> remGrpList = new ArrayList<String>();
            Hashtable sidVsDnMap = new Hashtable();
            // When the commit belongs to a request, the requester's scope is loaded; for request
            // modes 0 and 3, the requester's OU list is fetched and passed on to
            // processRemoveGroupList.
            if (requestId != null) {
                Properties requesterProps = WFRequesterUtil.getRequestProps(requestId);
                requestMode = (Long) requesterProps.get("REQUEST_MODE");
                Long requesterId = (Long) requesterProps.get("REQUESTER_ID");
                if (requestMode.equals(0L) || requestMode.equals(3L)) {
                    ouList = WFRequesterUtil.getOUListDN(domainName, requesterId);
                }
            }
            int totalNoOfGroups = 0;
            int actualNoOfGroups = 0;

            out.log(Level.INFO, "Going to Remove From all group from the user : " + dn);

            ArrayList removeFromGroupSidList = new ArrayList();
            ArrayList removeFromGroupNameList = new ArrayList();
            Properties p;
            ArrayList<Properties> grouplistProps = new ArrayList();

            // Fills grouplistProps with one Properties per group the user belongs to, each
            // carrying objectSID and distinguishedName.
            getExistingMemberOf(grouplistProps, domainName, loginId, dn, 2);
            ArrayList<String> existingMemberOfSidsList = new ArrayList<String>();

            for (Properties prop : grouplistProps) {
                existingMemberOfSidsList.add(prop.getProperty("objectSID"));
            }

            out.log(Level.INFO, "Membership details of the user : " + grouplistProps);
            // An empty list gets the message that the user is in no group besides the primary
            // group; the branch further down then adds the not-member text as well.
            if (grouplistProps.isEmpty()) {
                message = new StringBuffer(rb.getString("admp.workflow.view_request.stat_msg.user_not_part_of_any_group_other_than_primary"));
            } else {
                removeFromGroupSidList = new ArrayList();
                removeFromGroupNameList = new ArrayList();

                // totalNoOfGroups counts every group found, and actualNoOfGroups is the count
                // processRemoveGroupList returns; the gap between the two is counted further down
                // as failures.
                totalNoOfGroups = grouplistProps.size();
                actualNoOfGroups = processRemoveGroupList(grouplistProps, removeFromGroupSidList, removeFromGroupNameList, requestMode, ouList, existingMemberOfSidsList, removeOtherDomainGroups);
            }

            // Matches the selected SIDs to their DNs, both as a SID to DN map and as a DN list for
            // the delayed-task step.
            for (Object propObj : grouplistProps) {
                Properties grpProps = (Properties) propObj;
                String grpSid = grpProps.getProperty("objectSID");
                String grpDN = grpProps.getProperty("distinguishedName");
                if (removeFromGroupSidList.contains(grpSid)) {
                    sidVsDnMap.put(grpSid, grpDN);
                    remGrpList.add(grpDN);
                }
            }
            // Only the remove lists are passed here; the add list and the add table are empty,
            // because this flow never adds.
            processDelayTasks(new ArrayList(), remGrpList, new Hashtable<String, ArrayList<Properties>>(), removeOtherDomainGroups, guid, dn);

            // Audit entry that records the user's DN leaving the groups' member attribute, with
            // control code 4, the same entry commit builds for RemoveFromGroup.
            list = new ArrayList();
            p = new Properties();
            p.put("ATTRIB_VALUE", dn);
            p.put("ATTRIB_VALUE_COUNT", Long.valueOf(1));
            p.put("DATA_HANDLER_TYPE", 3l);
            p.put("ATTRIB_LDAP_NAME", "member");
            p.put("DW_CONTROL_CODE", 4L);
            list.add(p);

            // With no same-domain SIDs and no other-domain groups, no directory call is made and
            // errorOccured keeps its starting value of true.
            if (removeFromGroupSidList.isEmpty() && removeOtherDomainGroups.isEmpty()) {
                out.log(Level.INFO, "Remove group sid list was empty... this should not be the case..severity ..need to check might be there is no group other pG associated"
                    + " with the selected dn " + dn);
                message.append(rb.getString("admp.workflow.commitrequest.statmsg.user_not_memberof_msg"));
            } else {
                ArrayList<Hashtable> handleErrorList = new ArrayList();
                errorOccured = false;

                // Drops from the SID list each group whose DN is no longer in remGrpList after
                // processDelayTasks ran, so the direct call below only covers groups still listed
                // there.
                Enumeration en = sidVsDnMap.keys();

                while (en.hasMoreElements()) {
                    String key = (String) en.nextElement();
                    String value = (String) sidVsDnMap.get(key);
                    if (!remGrpList.contains(value)) {
                        removeFromGroupSidList.remove(key);
                    }
                }

                int removeFailCount = 0;

                out.log(Level.INFO, "Modifying Group :RemoveFromGroup,  Domain Name : " + domainName + ", DNList : " + removeFromGroupSidList + ", list : " + list + " removeFromGroupNameList : " + removeFromGroupNameList);
                // Remove from group

                if (!removeFromGroupSidList.isEmpty()) {
                    try {
                        ArrayList<String> userList = new ArrayList<String>();
                        userList.add(dn);
                        // One call removes the single user DN from all remaining SIDs; the final
                        // true selects removal, the same flag modifyGroup passes for
                        // RemoveFromGroup.
                        NativeError errHdlr = ADHandlerForMgmt.modifyGroupsWithUserDNList(domainName, loginId, removeFromGroupSidList, "", userList, true);

                        errorOccured = false;
                        // Errors recorded against the user's DN are counted one per entry, so 2
                        // entries mean 2 failed groups.
                        ArrayList errorDetails = errHdlr.getErrorList(dn);
                        if (errorDetails != null && !errorDetails.isEmpty()) {
                            removeFailCount = errorDetails.size();
                            addErrorMsgDetails(handleErrorList, errorDetails);
                            errorOccured = true;
                        }

                        // Warnings are kept per group SID rather than per user, so each removed
                        // group is checked; a warning does not raise removeFailCount but still
                        // flags the user's result.
                        for (Object groupSid : removeFromGroupSidList) {
                            String errorSeverity = errHdlr.getSeverityLevel(groupSid);
                            if (errorSeverity != null && errorSeverity.equals("WARNING")) {
                                Hashtable errorDetail = errHdlr.getErrorDetails(groupSid);
                                if (errorDetail != null) {
                                    handleErrorList.add(errorDetail);
                                }
                                errorOccured = true;
                            }
                        }
                    } catch (LocalizedException le) {
                        addErrorMsgDetails(handleErrorList, le.getErrorMsgList());
                        errorOccured = true;
                        removeFailCount++;
                    } catch (Exception ex) {
                        message.append(ex.getMessage());
                        errorOccured = true;
                        removeFailCount++;
                    }
                }
                // Groups from other domains are removed one DN at a time, so one failing group
                // does not stop the rest; each failure adds one to removeFailCount.
                if (!removeOtherDomainGroups.isEmpty()) {
                    Long forestId = ForestHandler.getForestId(domainName);
                    Enumeration e = removeOtherDomainGroups.keys();
                    while (e.hasMoreElements()) {
                        boolean isCrossForest = true;
                        String groupDomain = (String) e.nextElement();
                        ArrayList<String> crossDomainList = removeOtherDomainGroups.get(groupDomain);
                        // The group list of the other domain is read once per domain and reused
                        // for every group DN of that domain.
                        String defNC = DomainUtil.getDefaultNamingContext(groupDomain);
                        ArrayList otherDomainGroupList = UserMgmtUtil.getGroupList(loginId, defNC);
                        Long tempForestId = ForestHandler.getForestId(groupDomain);
                        // A group domain in the same forest as the user's domain is handled as
                        // cross-domain; any other is handled as cross-forest.
                        if (forestId.equals(tempForestId)) {
                            isCrossForest = false;
                        }
                        for (String groupDN : crossDomainList) {
                            try {
                                FcExecuteFormFlow.removeCrossDomainMemberShip(loginId, sid, groupDomain, otherDomainGroupList, groupDN, dn, isCrossForest);
                            } catch (LocalizedException le) {
                                addErrorMsgDetails(handleErrorList, le.getErrorMsgList());
                                errorOccured = true;
                                removeFailCount++;
                            } catch (Exception ex) {
                                message.append(ex.getMessage());
                                errorOccured = true;
                                removeFailCount++;
                            }
                        }
                    }
                }
                // If processRemoveGroupList skipped some groups and no delayed task took them
                // over, an empty error entry stands in for the skipped groups in the error list.
                if (totalNoOfGroups != actualNoOfGroups)
                {
                    if (delayedTaskDO == null || delayedTaskDO.isEmpty()) {
                        handleErrorList.add(new Hashtable());
                    }
                } // skipping the groups
                // Skipped groups count as failures. For example, 5 groups found, 3 processed and 1
                // failed removal give 1 + (5 − 3) = 3.
                removeFailCount = removeFailCount + (totalNoOfGroups - actualNoOfGroups);
                groupModifyStatusMessage = GroupErrorHandler.handleModifyGroupError(handleErrorList, totalNoOfGroups, rb, removeFromGroupNameList, primaryGrp, "remove", removeFailCount);
                message.append(groupModifyStatusMessage);

                // When delayed tasks were created, a note about them is added after the status
                // text.
                if (delayedTaskDO != null && !delayedTaskDO.isEmpty()) {
                    message.append(rb.getString("admp.mgmt.delayed_task.audit_msg"));
                }

                out.log(Level.INFO, "User Mgmt - Remove from Group Message " + groupModifyStatusMessage);
            }

            // Adds the removed group names as memberOf values to the audit entry, next to the
            // member entry built above.
            fillAttribs(list, "memberOf", removeFromGroupNameList);
            TechAuditAPI.getInstance().auditUserModification(loginId, rb.getString("admp.mgmt.user_mgmt.grp_attribs.mgmtname.remove_from_group"), getValue(result, Integer.valueOf(1010)), domainName, list, new ArrayList(), new ArrayList(), message.toString(), (Long) audit_info.get("object_id"), auditDataObj, rb);
            // The delayed task is registered against the same audited object id as the audit
            // record just written.
            addDelayedTask((Long) audit_info.get("object_id"));
            try {
                // If the clear-all-membership report exists, the user's stored details are
                // refreshed through updateUser after init loads that report. A localized failure
                // here only adds its text to the message; by then the audit has already been
                // written.
                Row reportDetails = ReportHandler.getReportDetailsRow(ReportConstants.ADD_REMOVE_CLEAR_ALL_EXISTING_MEM_GROUP_REPORT_ID);
                if (reportDetails != null) {
                    init(reportDetails);
                    ADHandlerForMgmt.updateUser(domainName, loginId, sid, dn, attributeList, this);
                }
            } catch (LocalizedException le) {
                message.append(le.getMessage(rb));
            }
        } catch (Exception e) {
            e.printStackTrace();
            message = new StringBuffer(rb.getString("admp.workflow.commitrequest.statmsg.error"));
            errorOccured = true;
        }

        // The user's result is stored under their GUID, so a failure before the GUID is read
        // stores it under an empty GUID.
        updateResult(guid, message.toString(), errorOccured);
        return message.toString();
    }

    /**
     * Number of selected groups in other domains that a batch step queued for delayed tasks.
     */
    protected static int countOtherDomainGroups(Hashtable<String, ArrayList<Properties>> addOtherDomainGroups, Hashtable<String, ArrayList<String>> removeOtherDomainGroups) {
        // Sums the list sizes of both tables. For example, an add table holding {d1: [a, b]} and a
        // remove table holding {d2: [c]} give 3.
        int count = 0;
        for (ArrayList<Properties> groups : addOtherDomainGroups.values()) {
            count += groups.size();
        }
        for (ArrayList<String> groups : removeOtherDomainGroups.values()) {
            count += groups.size();
        }
        return count;
    }

    // add the Hashtable elements provided in nativeErrorMsgList to handlerErrorMsgList
    private void addErrorMsgDetails(ArrayList<Hashtable> handlerErrorMsgList, ArrayList nativeErrorMsgList) {
        // Each element is cast to Hashtable. A null or empty source leaves the target unchanged.
        if (nativeErrorMsgList != null && !nativeErrorMsgList.isEmpty()) {
            for (Object o : nativeErrorMsgList) {
                handlerErrorMsgList.add((Hashtable) o);
            }
        }
    }
    @Override
    public void updateObjects() {
        // Deliberately does nothing for this action.
        ;
    }
    // default implementation. Override this method to have optimized implementation. we are optimising
    // based on input. so this is overriden. In case if nothing given performTaskWithResult will be
    // called on each result
    @Override
    public void performTaskWithResultList(HashMap requestActionDetails, ArrayList resultList, Integer subcategoryId) {
        // Runs once per batch, before the per-user commit calls, and fills the instance tables
        // those calls read. It returns early with no directory work when all memberships are to be
        // cleared.
        ArrayList<String> inputGroupSidList = new ArrayList<String>();

        // Only the first input is read: its name is the action type (AddToGroup or
        // RemoveFromGroup), and its options hold the selected groups and flags.
        ArrayList<AdmpInput> inputsDetails = (ArrayList<AdmpInput>) requestActionDetails.get("MultipleInputs");

        Long reqMonitorTaskId = (Long) requestActionDetails.get("REQ_MONITOR_TASK_ID");
        Long requestMode = (Long) requestActionDetails.get("REQUEST_MODE");
		WorkFlowUtil.getDetailsTableName(requestId);
        if (!inputsDetails.isEmpty()) {
            AdmpInput admpInput = inputsDetails.get(0);
            String groupActionType = admpInput.getName();
            boolean isRemoveFromAllGroup = false;
            ArrayList<FcOption> multiInputDetailsList = admpInput.getMultipleInput();
            boolean hasRevertAction = Boolean.FALSE;
            // An option whose label is isRemoveAllGroup sets the clear-all flag. An option whose
            // value starts with "S-" is taken as a group SID. The revert-duration option counts as
            // a revert only when its JSON has both a duration other than "0" and a durationType
            // other than "-".
            for (FcOption fcoption : multiInputDetailsList) {
                String value = fcoption.getValue();
                if (fcoption.getLabel().equalsIgnoreCase("isRemoveAllGroup")) {
                    isRemoveFromAllGroup = Boolean.parseBoolean(value);
                }
                if (Pattern.matches("^S-.*", value)) // the option's value is a group SID //No I18N
                    {
                    inputGroupSidList.add(fcoption.getValue());
                } else if(fcoption.getLabel().equalsIgnoreCase("REVERT_GROUP_MEMBERSHIP_DURATION"))
                {
                	JSONObject revertDetails = new JSONObject(fcoption.getValue());
                	if (!revertDetails.optString("duration", "0").equalsIgnoreCase("0") && !revertDetails.optString("durationType", "-").equalsIgnoreCase("-")){
                		hasRevertAction = Boolean.TRUE;
                	}
                }
            }
            // Clearing all memberships is done user by user in commitOld, so the batch step only
            // records that choice.
            if (isRemoveFromAllGroup) {
                oldFlow = true;
                return;
            }
            ArrayList<String> userDNList = new ArrayList<String>();
            HashMap object = new HashMap();
            // Results without a DN are logged and left out, so they are neither changed nor added
            // to sidList.
            for (Object o : resultList) {
                object = (HashMap) o;
                String userDn = (String) object.get(1004);
                if (userDn != null) {
                    userDNList.add((String) object.get(Integer.valueOf(1004)));
                    sidList.add((String) object.get(Integer.valueOf(1144)));
                } else {
                    logger.log(Level.INFO, "Error: userDn is null for the object: " + object);
                }
            }
            // The domain is taken from the last result map in the loop, or from an empty map if
            // resultList is empty; each group's domain is compared against this value.
            domainName = this.getDomainName(object, subcategoryId);

            Hashtable<String, Properties> groupProps = new Hashtable<String, Properties>();

            // With no SIDs selected, the table stays empty and no group is processed, so
            // inputVsObject stays empty too.
            if (!inputGroupSidList.isEmpty()) {
                groupProps = GroupHandler.getGroupPropsFromSid(inputGroupSidList);
            }

            Iterator<String> itr = groupProps.keySet().iterator();
            while (itr.hasNext()) {
                String key = itr.next();
                Properties groupProp = groupProps.get(key);
                String groupDomain = groupProp.getProperty("DOMAIN_NAME");
                String groupDN = groupProp.getProperty("DISTINGUISHED_NAME");
                String groupGUID = groupProp.getProperty("OBJECT_GUID");
                int groupType = Integer.parseInt(groupProp.getProperty("GROUPTYPE"));
                groupProp.getProperty("SID_STRING");
                // Groups in other domains get no directory change here. Those whose groupType has
                // its lowest bit clear are queued by domain for the delayed-task step in commit;
                // the others are left out completely.
                if (!groupDomain.equalsIgnoreCase(domainName)) {
                    if ((groupType & 1) != 1) {
                        if (groupActionType.equalsIgnoreCase("AddToGroup")) {
                            ArrayList<Properties> tempList = addOtherDomainGroups.get(groupDomain);
                            if (tempList == null) {
                                tempList = new ArrayList<Properties>();
                                addOtherDomainGroups.put(groupDomain, tempList);
                            }
                            tempList.add(groupProp);
                        } else if (groupActionType.equalsIgnoreCase("RemoveFromGroup")) {
                            ArrayList<String> tempList = removeOtherDomainGroups.get(groupDomain);
                            if (tempList == null) {
                                tempList = new ArrayList<String>();
                                removeOtherDomainGroups.put(groupDomain, tempList);
                            }
                            tempList.add(groupDN);
                        }
                    }
                } else {

                    // Reads the group's current member attribute, so that only users whose
                    // membership actually changes are sent to the directory.
                    ArrayList<String> attributeList = new ArrayList<String>();
                    attributeList.add("member");
                    Properties valuesProp = new Properties();
                    try {
                        // If reading the members fails, the member list is empty and add targets
                        // every user, while remove records the group as failed for every user.
                        valuesProp = FcExecuteFormFlow.getObjectProperties(groupGUID, groupDomain, loginId, attributeList);
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (groupActionType.equalsIgnoreCase("RemoveFromGroup")) {
                            HashMap failedGroup = new HashMap();
                            failedGroup.put("userList", new ArrayList<String>(userDNList));
                            failedGroup.put("errorOccurred", e.getMessage() == null ? "" : e.getMessage());
                            inputVsObject.put(groupDN, failedGroup);
                            continue;
                        }
                    }
                    // Narrows the batch to users who need the change. For example, with users [u1,
                    // u2, u3] and members [u2], adding targets [u1, u3] and removing targets [u2].
                    ArrayList<String> containedUsersList = valuesProp.containsKey("member") ? (ArrayList<String>) valuesProp.get("member") : new ArrayList<String>();
                    ArrayList<String> usersForGroup = new ArrayList<String>(userDNList);
                    if (groupActionType.equalsIgnoreCase("AddToGroup")) {
                        usersForGroup.removeAll(containedUsersList);
                    } else if (groupActionType.equalsIgnoreCase("RemoveFromGroup")) {
                        usersForGroup.retainAll(containedUsersList);
                    }
                    // The outcome is stored even when no user needs the change, so commit can tell
                    // that a user was already a member, or not a member, of that group.
                    modifyGroup(groupProp, groupDN, usersForGroup, groupActionType);
                }
            }
        }
    }

    private void modifyGroup(Properties groupValue, String groupDN, ArrayList usersForGroup, String groupActionType) {
        // Records the outcome for one group in inputVsObject. The stored userList lets commit
        // check whether a given user was part of the change.
        HashMap usersVsGroup = new HashMap();
        usersVsGroup.put("userList", usersForGroup);
        // With no users to change, no call is made and only the empty user list is stored; commit
        // then treats every user as absent for this group.
        if (!usersForGroup.isEmpty()) {
            try {
                ArrayList<String> groupSIDList = new ArrayList<String>();
                groupSIDList.add((String) groupValue.get("SID_STRING"));
                // The group's own domain, taken from its DN, is used for the call, together with
                // the single group SID and all target user DNs in one request.
                NativeError errHdlr = ADHandlerForMgmt.modifyGroupsWithUserDNList(DomainUtil.getDomainNamefromDN(groupDN), loginId, groupSIDList, groupDN, usersForGroup, groupActionType.equalsIgnoreCase("RemoveFromGroup"));
                // The NativeError is kept so that commit can look up each user's errors, or the
                // group's errors, later.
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
                // Any other failure stores its message text, which commit adds to the status of
                // each user who was in the batch.
                usersVsGroup.put("errorOccurred", ex.getMessage() == null ? "" : ex.getMessage());
            }
        }
        inputVsObject.put(groupDN, usersVsGroup);
    }

    // user requested(resultList) vs inputs(Input list)
    @Override
    protected String commit(HashMap result, HashMap requestActionDetails, Long loginId, AdventNetResourceBundle rb, Hashtable audit_info, DataObject auditDataObj) {
        StringBuilder message = new StringBuilder();
        // Called once per user after performTaskWithResultList has filled the shared tables. It
        // chooses the per-user remove-all path when oldFlow is set.
        if (oldFlow) {
            message.append(commitOld(result, requestActionDetails, loginId, rb, audit_info, auditDataObj)); // old commit code for groupAttributes user vs group
        } else {
            String primaryGrp = getValue(result, Integer.valueOf(1023));
            String dn = (String) result.get(1004);
            String guid = (String) result.get(1145);
            domainName = (String) result.get(1143);
            int errorCount = 0;
            int absentCount = 0;
            boolean errorOccurred = true;
            ArrayList<String> inputFromGroupNameList = new ArrayList<String>();
            // groupUserMap lives in requestActionDetails so that it builds up across the per-user
            // calls: each call adds this user's GUID under every selected group SID.
            if(requestActionDetails.get("groupUserMap") == null){
                requestActionDetails.put("groupUserMap", new HashMap<String, ArrayList<String>>());
            }
            Long requestMode = (Long) requestActionDetails.get("REQUEST_MODE");
            HashMap<String, ArrayList<String>> groupUserMap = (HashMap<String, ArrayList<String>>) requestActionDetails.get("groupUserMap");
            ArrayList<AdmpInput> inputsDetails = (ArrayList<AdmpInput>) requestActionDetails.get("MultipleInputs");
            if (!inputsDetails.isEmpty()) {
                AdmpInput admpInput = inputsDetails.get(0);
                String groupActionType = admpInput.getName();
                ArrayList<FcOption> multiInputDetailsList = admpInput.getMultipleInput();
                boolean hasRevertAction = Boolean.FALSE;
                // The labels of the SID options are taken as group names for messages and audit;
                // totalCount below is the number of selected groups.
                for (FcOption fcoption : multiInputDetailsList) {
                    String value = fcoption.getValue();
                    if (Pattern.matches("^S-.*", value)) // the option's value is a group SID // No I18N
                        {
                        inputFromGroupNameList.add(fcoption.getLabel());
                        if(groupUserMap.get(value) == null) {
                            groupUserMap.put(value, new ArrayList<String>());
                        }
                        groupUserMap.get(value).add(guid);
                    } else if (fcoption.getLabel().equalsIgnoreCase(
                        "REVERT_GROUP_MEMBERSHIP_DURATION")) { // No I18N
                    	JSONObject revertDetails = new JSONObject(fcoption.getValue());
                    	if (!revertDetails.optString("duration", "0").equalsIgnoreCase("0") && !revertDetails.optString("durationType", "-").equalsIgnoreCase("-")){   // No I18N
                    		hasRevertAction = Boolean.TRUE;
                    	}
                    }
                }

                int totalCount = inputFromGroupNameList.size();
                ArrayList<Hashtable> handleErrorList = new ArrayList<Hashtable>();

                // With other-domain add groups queued, the user starts as not failed; the loop
                // below then overwrites this flag for each same-domain group.
                if(!addOtherDomainGroups.isEmpty()){
                    errorOccurred = false;
                }
                boolean groupFailed = false;
                // Classifies this user against each same-domain group: a stored error list, being
                // absent from the group's target list, an error marker, or errors inside the
                // group's NativeError.
                for (Map.Entry<String, HashMap> entry : inputVsObject.entrySet()) {
                    HashMap groupVsUsers = entry.getValue();
                    // The flag is true whenever the group stored an errorOccurred entry. Each
                    // distinct text is appended to the message only once across groups.
                    errorOccurred = groupVsUsers.containsKey("errorOccurred");
                    if (errorOccurred && !(message.toString().contains((String) groupVsUsers.get("errorOccurred")))) {
                        message.append((String) groupVsUsers.get("errorOccurred"));
                    }
                    ArrayList userList = (ArrayList) groupVsUsers.get("userList");
                    // A stored error list counts as one error for the user, whether or not the
                    // user was in that group's batch.
                    if (groupVsUsers.containsKey("handleErrorList")) {
                        handleErrorList.addAll((ArrayList) groupVsUsers.get("handleErrorList"));
                        errorCount++;
                    } else if (!userList.contains(dn) || errorOccurred) {
                        errorCount++;
                        if (!userList.contains(dn)) {
                            absentCount++;
                            if (groupActionType.equalsIgnoreCase("AddToGroup")) {
                                Hashtable errorTable = new Hashtable();
                                errorTable.put("ERROR_CODE", "80071392");
                                handleErrorList.add(errorTable);
                            } else if (groupActionType.equalsIgnoreCase("RemoveFromGroup")) {
                                handleErrorList.add(new Hashtable());
                            }
                        }
                    } else {
                        // Reaching here means the user was in a non-empty batch and no failure was
                        // stored, so the call returned and errHdlr is set. Errors are looked up
                        // first by the user's DN and then by the group SID.
                        NativeError errHdlr = (NativeError) groupVsUsers.get("errHdlr");
                        Hashtable errorDetails = errHdlr.getErrorDetails(dn);
                        if (errorDetails == null) {
                            String groupSID = (String) groupVsUsers.get("groupSID");
                            errorDetails = errHdlr.getErrorDetails(groupSID);
                        }
                        if (errorDetails != null && !errorDetails.isEmpty()) {
                            handleErrorList.add(errorDetails);
                            errorCount++;
                            errorOccurred = true;
                        }
                    }
                    // A failure of any group, not only of the last one, marks the user's result.
                    errorOccurred = groupFailed = groupFailed || errorOccurred;
                }

                // Only the queued add groups are counted here; queued remove groups are not part
                // of this count.
                int crossDomainGroupsCount = 0;
                for (Map.Entry<String, ArrayList<Properties>> entry : addOtherDomainGroups.entrySet()) {
                    crossDomainGroupsCount = crossDomainGroupsCount + entry.getValue().size();
                }
                // If every selected group found the user absent, the message is already-member for
                // add and not-member for remove. Note that totalCount counts selected SIDs while
                // absentCount counts stored groups.
                if (absentCount == totalCount) {
                    if (groupActionType.equalsIgnoreCase("AddToGroup")) {
                        message.append(rb.getString("admp.workflow.commitrequest.statmsg.user_already_memberof_msg"));
                    } else if (groupActionType.equalsIgnoreCase("RemoveFromGroup")) {
                        message.append(rb.getString("admp.workflow.commitrequest.statmsg.user_not_memberof_msg"));
                    }
                } else if (inputVsObject.size() == 0 && crossDomainGroupsCount == 0) {
                    errorOccurred = false;
                    message.append(rb.getString("admp.mgmt.mod_grp_attribs.statmsg.addtogroup_operation_selected_group_not_found"));
                } else if (inputFromGroupNameList.size() > inputVsObject.size() + crossDomainGroupsCount) {
                    if (groupActionType.equalsIgnoreCase("AddToGroup")) {
                        message.append(rb.getString("admp.mgmt.mod_grp_attribs.statmsg.addtogroup_operation_partial_success")).append(" ");
                    } else {
                        message.append(rb.getString("admp.mgmt.mod_grp_attribs.statmsg.removegroup_operation_partial_success")).append(" ");
                    }
                    message.append(rb.getString("admp.mgmt.mod_grp_attribs.statmsg.addtogroup_operation_selected_group_not_found"));
                } else {
                    message.append(GroupErrorHandler.handleModifyGroupError(handleErrorList, totalCount, rb, inputFromGroupNameList, primaryGrp, groupActionType.equalsIgnoreCase("AddToGroup") ? "add" : "remove", errorCount));
                }
                // Drops the revert-duration label if one was collected, so that only group names
                // reach the audit's memberOf values.
                inputFromGroupNameList.remove("REVERT_GROUP_MEMBERSHIP_DURATION");
                ArrayList list = new ArrayList();
                Properties p = null;
                // For add, the audit carries a memberOf entry with control code 1 and the group
                // names; for remove, it carries a member entry with the user's DN and control code
                // 4, as in commitOld.
                if (groupActionType.equalsIgnoreCase("AddToGroup")) {
                    p = new Properties();
                    p.put("ATTRIB_VALUE", "");
                    p.put("ATTRIB_VALUE_COUNT", Long.valueOf(1));
                    p.put("DATA_HANDLER_TYPE", 3l);
                    p.put("ATTRIB_LDAP_NAME", "memberOf");
                    p.put("DW_CONTROL_CODE", 1L);
                    list.add(p);

                    fillAttribs(list, "memberOf", inputFromGroupNameList);
                    // Hashtable.clone makes a shallow copy, so the delayed-task step gets its own
                    // table while the per-domain lists are still shared with the field used by the
                    // next user's commit.
                    Hashtable<String, ArrayList<Properties>> tempOtherDomainGroups = (Hashtable<String, ArrayList<Properties>>) addOtherDomainGroups.clone();
                    processDelayTasks(new ArrayList(), new ArrayList(), tempOtherDomainGroups, new Hashtable<String, ArrayList<String>>(), guid, dn,hasRevertAction);
                    if (delayedTaskDO != null && !delayedTaskDO.isEmpty()) {
                        message.append(rb.getString("admp.mgmt.delayed_task.audit_msg"));
                    }
                    TechAuditAPI.getInstance().auditUserModification(loginId, rb.getString("admp.mgmt.user_mgmt.grp_attribs.mgmtname.add_to_group"), getValue(result, Integer.valueOf(1010)), domainName,
                            list, new ArrayList(), new ArrayList(), message.toString(), (Long) audit_info.get("object_id"), auditDataObj, rb);
                    // The created task ids are saved by user GUID in requestActionDetails, and
                    // hasDelayedTask is set there, for use after the commit.
                    ArrayList<Long> taskIdList = addDelayedTasks((Long) audit_info.get("object_id"));
                    if (!taskIdList.isEmpty()) {
                        requestActionDetails.put("hasDelayedTask", Boolean.TRUE);
                        Properties delayTaskProps = new Properties();
                        if (requestActionDetails.containsKey("delayTaskProps")) {
                            delayTaskProps = (Properties) requestActionDetails.get("delayTaskProps");
                        }
                        delayTaskProps.put(guid, taskIdList);
                        requestActionDetails.put("delayTaskProps", delayTaskProps);
                    }
                } else if (groupActionType.equalsIgnoreCase("RemoveFromGroup")) {
                    list = new ArrayList();
                    p = new Properties();
                    p.put("ATTRIB_VALUE", dn);
                    p.put("ATTRIB_VALUE_COUNT", Long.valueOf(1));
                    p.put("DATA_HANDLER_TYPE", 3l);
                    p.put("ATTRIB_LDAP_NAME", "member");
                    p.put("DW_CONTROL_CODE", 4L);
                    list.add(p);
                    fillAttribs(list, "memberOf", inputFromGroupNameList);
                    // Same shallow copy as for add; the revert flag is not passed for removals.
                    Hashtable<String, ArrayList<String>> tempOtherDomainGroups =  (Hashtable<String, ArrayList<String>>) removeOtherDomainGroups.clone();
                    processDelayTasks(new ArrayList(), new ArrayList(), new Hashtable<String, ArrayList<Properties>>(), tempOtherDomainGroups, guid, dn);
                    if (delayedTaskDO != null && !delayedTaskDO.isEmpty()) {
                        // For removals, an existing delayed task replaces the whole status text
                        // with the delayed-task note, whereas add appends the note.
                        message = new StringBuilder();
                        message.append(rb.getString("admp.mgmt.delayed_task.audit_msg"));
                    }
                    TechAuditAPI.getInstance().auditUserModification(loginId, rb.getString("admp.mgmt.user_mgmt.grp_attribs.mgmtname.remove_from_group"), getValue(result, Integer.valueOf(1010)), domainName,
                            list, new ArrayList(), new ArrayList(), message.toString(), (Long) audit_info.get("object_id"), auditDataObj, rb);
                }
                addDelayedTask((Long) audit_info.get("object_id"));
                // The stored error flag is the one gathered over all groups, unless the not-found
                // branch cleared it.
                updateResult(guid, message.toString(), errorOccurred);
            }
        }
        return message.toString();
    }

    private void addToGroupSIDVsUserGuidMap(Collection<String> groupSIDList) {
        // A null or empty SID collection leaves inputDetails untouched.
        if((groupSIDList == null) || (groupSIDList.isEmpty())){
            return;
        }

        // Adds the GUID of every object in modifyObjectsList under each given SID, creating the
        // map in inputDetails and the per-SID lists on first use.
        Map<String, ArrayList<String>> groupUserMap = (Map<String, ArrayList<String>>) inputDetails.computeIfAbsent("groupUserMap", key -> new HashMap<>());

        List<String> userGUIDList = modifyObjectsList.stream().map(prop -> (String) prop.get("OBJECT_GUID")).collect(Collectors.toList());
        groupSIDList.forEach(groupSID -> groupUserMap.computeIfAbsent(groupSID, key -> new ArrayList<>()).addAll(userGUIDList));
    }

    @Override
    public HashMap<String, Object> getInputMap() {
        HashMap<String,Object> inputMap = new HashMap<>();
        // Reads only the first input; iterator().next() throws NoSuchElementException if the list
        // is empty.
        ArrayList<AdmpInput> inputsDetails = (ArrayList<AdmpInput>) inputDetails.get("MultipleInputs");
        AdmpInput admpInput = inputsDetails.iterator().next();
        ArrayList<String> groupSIDList = new ArrayList<>();
        for(FcOption fcoption : admpInput.getMultipleInput() )
        {
            String value = fcoption.getValue();
            // Labels are matched exactly here, unlike the case-insensitive checks in the other
            // methods; any other label whose value starts with "S-" is taken as a group SID.
            switch(fcoption.getLabel()) {
                case "isRemoveAllGroup":
                    boolean isRemoveAllGroup = Boolean.parseBoolean(value);
                    // Clearing all memberships returns at once, with the flag and any entries set
                    // by options before it, and without group DNs.
                    if (isRemoveAllGroup) {
                        inputMap.put("clearAllGroupMembership", isRemoveAllGroup);
                        return inputMap;
                    }
                    break;
                case "REVERT_GROUP_MEMBERSHIP_DURATION":
                    JSONObject revertDetails = new JSONObject(fcoption.getValue());
                    // Same revert test as in the batch step: a duration other than "0" and a
                    // durationType other than "-". The request id is put in the map only together
                    // with the flag.
                    boolean hasRevertAction = !revertDetails.optString("duration", "0").equalsIgnoreCase("0") && !revertDetails.optString("durationType", "-").equalsIgnoreCase("-");
                    inputMap.put("hasRevertAction", hasRevertAction);
                    inputMap.put("requestId", requestId);
                    break;
                default:
                    if(Pattern.matches("^S-.*", value)){
                        groupSIDList.add(value);
                    }

            }
        }

        if(!groupSIDList.isEmpty()) {
            addToGroupSIDVsUserGuidMap(groupSIDList);
        }

        // Looks up the selected groups by SID_STRING in ADSMGroupGeneralDetails, fetching only the
        // three listed columns.
        Criteria groupSIDCriteria = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "SID_STRING"), groupSIDList.toArray(), 8);
        String[] columns = new String[] {"UNIQUE_ID", "DISTINGUISHED_NAME", "SID_STRING"};
        DataObject groupPropsDO = GroupHandler.getGroupsProps(columns, groupSIDCriteria);

        try {
            try (Stream<Row> groupPropRowStream = groupPropsDO.getRowsAsStream("ADSMGroupGeneralDetails")) {
                Set<String> groupDNs = groupPropRowStream.map(groupPropsRow -> groupPropsRow.getString("DISTINGUISHED_NAME")).collect(Collectors.toSet());

                // The DN set is stored under removeFromGroupDNList when the action name matches
                // removeFromGroup in any case, and under addToGroupDNSet for any other action.
                String actionName =  "removeFromGroup".equalsIgnoreCase(admpInput.getName()) ? "removeFromGroupDNList" : "addToGroupDNSet";
                inputMap.put(actionName, groupDNs);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }

        return inputMap;
    }

    @Override
    public String getNativeErrorMessage(Properties prop, Properties adAttributeDetails) {
        // Needs setNativeProps to have run first, since the helper it delegates to is created
        // there.
        return modifyObjectGroupAttributes.getNativeErrorMessage(prop, adAttributeDetails);
    }

    @Override
    public void setNativeProps() {
        // Builds a new helper on every call, so action ids changed before this call take effect.
        initModifyObjectGroupAttributesObject();
        modifyObjectGroupAttributes.setNativeProps();
    }

    @Override
    public void postAuditAction(Properties properties, Properties adAttributeDetails, Hashtable audit_info) {
        modifyObjectGroupAttributes.postAuditAction(properties, adAttributeDetails, audit_info);
    }

    @Override
    public void postADActions(Properties prop) {
        // The helper returns the user's properties or null; only a non-null result updates the
        // task result with its STATUS and adds its domain to the domains list.
        Properties userProps = modifyObjectGroupAttributes.postADActions(prop);
        if(userProps != null) {
            super.updateTaskResultDetails(userProps, userProps.getProperty("STATUS"));
            super.addDomainToDomainsList(userProps);
        }
    }

}
