/*
 * Applies a request to add computers to groups or remove them from groups, and reports the outcome
 * for each computer. In the batched path, performTaskWithResultList runs first over all selected
 * computers. It modifies each same-domain group once, with the computer DNs that actually need the
 * change, and keeps the outcome per group DN. It queues groups in other domains per domain. commit
 * then runs once per computer and reads those stored outcomes to build that computer's status
 * text, audit record and delayed tasks. When the request asks to remove from all groups,
 * performTaskWithResultList only sets a flag, and commit hands each computer to commitOld, so
 * performTaskWithResultList must run before commit on the same instance.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.ForestHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.webclient.groups.GroupErrorHandler;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormFlow;
import com.adventnet.sym.adsm.common.webclient.usermanagement.MgmtActionIdConstants;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.regex.Pattern;

/**
 * Report id, action ids, domainName, loginId, requestId, delayedTaskDO, the loggers and helpers
 * such as processDelayTasks, fillAttribs and updateResult come from CommitGroupAttributes; only
 * their use is shown here.
 */
public class CommitComputerGroupAttributes extends CommitGroupAttributes {

    /**
     * Outcome per group DN, written by modifyGroup, or by performTaskWithResultList when a remove
     * cannot read the group's members. It always holds "userList". A successful call adds
     * "errHdlr" and "groupSID", a LocalizedException adds "handleErrorList" with an empty
     * "errorOccurred", and any other exception adds "errorOccurred" with its message. commit reads
     * every entry for each computer.
     */
    private HashMap<String, HashMap> inputVsObject = new HashMap<String, HashMap>();
    /**
     * Other-domain groups to add to, keyed by their domain name and holding the group Properties
     * from GroupHandler; commit passes a copy to processDelayTasks.
     */
    private Hashtable<String, ArrayList<Properties>> addOtherDomainGroups = new Hashtable<String, ArrayList<Properties>>();
    /**
     * Other-domain groups to remove from, keyed by domain and holding only group DNs. commitOld
     * builds and uses its own local table of the same name instead.
     */
    private Hashtable<String, ArrayList<String>> removeOtherDomainGroups = new Hashtable<String, ArrayList<String>>();
    /**
     * Set when the request carries isRemoveAllGroup=true; from then on every commit call on this
     * instance is routed to commitOld.
     */
    private boolean oldFlow = false;

    /**
     * Selects the computer-management report and the computer action ids that the inherited
     * group-commit logic reads.
     */
    public CommitComputerGroupAttributes() {
        reportId = ReportsUtil.MODIFY_GROUP_COMPUTER_MGMT_REPORT_ID;
        addToGroupActionId = MgmtActionIdConstants.COMPUTER_ADDTOGROUP_ACTIONID;
        removeFromGroupActionId = MgmtActionIdConstants.COMPUTER_REMOVEFROMGROUP_ACTIONID;
        setPrimaryGroupActionId = MgmtActionIdConstants.COMPUTER_PRIMARYGROUP_ACTIONID;
        clearAllGroupMembershipActionId = MgmtActionIdConstants.COMPUTER_REMOVEFROMALLGROUP_ACTIONID;
    }

    /**
     * Handles remove-from-all-groups for one computer. It reads the current memberships and lets
     * processRemoveGroupList pick the groups to remove, given the request mode and, for modes 0
     * and 3, the requester's OU list; that call also splits off other-domain groups.
     * processDelayTasks then defers what it takes, and the rest are removed group by group before
     * the status, audit and delayed task are recorded. Returns the status text that is also stored
     * through updateResult.
     */
    @Override
    protected String commitOld(HashMap result,
            HashMap requestActionDetails, Long loginId,
            AdventNetResourceBundle rb, Hashtable audit_info, DataObject auditDataObj) {

        StringBuffer message = new StringBuffer();
        String guid = "";
        // Stays true unless removals are actually attempted, so outcomes such as "not a member of
        // any group" are recorded with the error flag set.
        boolean errorOccured = true;
        // Keys of result as read here: 3016 domain name, 3020 DN, 3018 SID, 3022 primary group,
        // 3017 GUID, 3032 account name.
        domainName = ((String) result.get(3016));
        ArrayList list = new ArrayList();
        try {

            String dn = (String) result.get(3020);
            String sid = (String) result.get(3018);
            String primaryGrp = getValue(result, Integer.valueOf(3022));
            guid = (String) result.get(3017);
            String samAccountName = (String) result.get(3032);
            String groupModifyStatusMessage = "";

            ArrayList<AdmpInput> inputsDetails = (ArrayList<AdmpInput>) requestActionDetails.get("MultipleInputs");

            if (!inputsDetails.isEmpty()) {
                AdmpInput admpInput = inputsDetails.get(0);
                String groupActionType = admpInput.getName();
                ArrayList handleErrorList = new ArrayList();

                ArrayList<FcOption> multiInputDetailsList = admpInput.getMultipleInput();
                boolean isRemoveFromAllGroup = false;
                ArrayList removeFromGroupSidList = new ArrayList();
                ArrayList removeFromGroupNameList = new ArrayList();
                Hashtable<String, ArrayList<String>> removeOtherDomainGroups = new Hashtable<String, ArrayList<String>>();
                Hashtable<String, ArrayList<Properties>> addToOtherDomainGroups = new Hashtable<String, ArrayList<Properties>>();

                // Every option other than isRemoveAllGroup is read as a group, with the SID as
                // value and the name as label. This method is only reached when the flag is true,
                // so these lists are replaced below whenever the computer has memberships.
                for (FcOption fcoption : multiInputDetailsList) {
                    if (fcoption.getLabel().equalsIgnoreCase("isRemoveAllGroup")) {
                        isRemoveFromAllGroup = Boolean.parseBoolean(fcoption.getValue());
                    } else {
                        removeFromGroupSidList.add(fcoption.getValue());
                        removeFromGroupNameList.add(fcoption.getLabel());
                    }
                }
                // With no primary group in the request, it is read from the directory by searching
                // the default naming context for a computer with this SID. If nothing matches,
                // primaryGrp stays empty; it is only passed on to the error formatter.
                if (primaryGrp.equals("")) {
                    String searchStr = "(&(objectClass=Computer)(objectCategory=Computer)(objectSID=" + sid + "))";
                    ArrayList<String> computerAttributeList = new ArrayList<String>();
                    computerAttributeList.add("memberOf");
                    computerAttributeList.add("primaryGroupID");
                    computerAttributeList.add("objectSID");
                    computerAttributeList.add("distinguishedName");
                    computerAttributeList.add("objectClass");
                    Properties domainDetail = HDTDomainHandler.getConfiguredValues(domainName, loginId);
                    ArrayList compPropsList = ADHandler.getObjectsWithOutListener(domainDetail, domainDetail.getProperty("DEFAULT_NAMING_CONTEXT"), computerAttributeList, searchStr);
                    if (compPropsList.size() > 0) {
                        Properties compProps = (Properties) compPropsList.get(0);
                        ArrayList primaryGroup = (ArrayList) compProps.get("primaryGroupID");
                        primaryGrp = (!primaryGroup.isEmpty()) ? (String) primaryGroup.get(0) : "";
                    }
                }
                //Existing group membership of the computer
                ArrayList existingMemberOfList = new ArrayList();
                ArrayList existingMemberOfSidsList = new ArrayList();
                ArrayList memberOfList = new ArrayList();
                // Fills memberOfList with one Properties per group of this DN; only its
                // distinguishedName and objectSID are used here.
                getExistingMemberOf(memberOfList, domainName, loginId, dn, 2);

                for (Object o : memberOfList) {
                    Properties memberOfProps = (Properties) o;
                    existingMemberOfList.add(memberOfProps.get("distinguishedName"));
                    existingMemberOfSidsList.add(memberOfProps.get("objectSID"));
                }

                //List to which the user has access
                ArrayList ouList = null;
                Hashtable includeExcludeGroupOUMap = null;
                Long requestMode = 0L;

                int totalNoOfGroups = 0;
                int actualNoOfGroups = 0;
                ArrayList<String> remGrpList = new ArrayList<String>();
                Hashtable sidVsDnMap = new Hashtable();

                //Getting the OU list for which the requester has access, for request modes 0 and 3
                if (requestId != null) {
                    Properties requesterProps = WFRequesterUtil.getRequestProps(requestId);
                    requestMode = (Long) requesterProps.get("REQUEST_MODE");
                    Long requesterId = (Long) requesterProps.get("REQUESTER_ID");
                    if (requestMode.equals(0L) || requestMode.equals(3L)) {
                        ouList = WFRequesterUtil.getOUListDN(domainName, requesterId);
                    }
                }
                if (isRemoveFromAllGroup) {
                    out.log(Level.INFO, "Going to Remove From all group from the user : " + dn);
                    ArrayList grouplistProps = memberOfList;
                    out.log(Level.INFO, "Membership details of the user : " + grouplistProps);
                    // With no memberships only the message is set, and the lists built from the
                    // options are kept as they were.
                    if (grouplistProps.isEmpty()) {
                        message = new StringBuffer(rb.getString("admp.workflow.view_request.stat_msg.computer_not_part_of_any_group_other_than_primary"));
                    } else {
                        removeFromGroupSidList = new ArrayList();
                        removeFromGroupNameList = new ArrayList();
                        totalNoOfGroups = grouplistProps.size();
                        // processRemoveGroupList returns how many memberships it kept. For
                        // example, 5 memberships of which it keeps 3 give totalNoOfGroups 5 and
                        // actualNoOfGroups 3, and the gap of 2 is later counted as failures.
                        actualNoOfGroups = processRemoveGroupList(grouplistProps, removeFromGroupSidList, removeFromGroupNameList, requestMode, ouList, existingMemberOfSidsList, removeOtherDomainGroups);
                    }

                    // Maps SID to DN for every group selected for direct removal, so the SID list
                    // can be matched afterwards against the DNs still left in remGrpList.
                    for (Object propObj : grouplistProps) {
                        Properties grpProps = (Properties) propObj;
                        String grpSid = grpProps.getProperty("objectSID");
                        String grpDN = grpProps.getProperty("distinguishedName");
                        if (removeFromGroupSidList.contains(grpSid)) {
                            sidVsDnMap.put(grpSid, grpDN);
                            remGrpList.add(grpDN);
                        }
                    }
                }

                // Hands the same-domain DNs and the other-domain table to processDelayTasks for
                // this GUID and DN. It must run before the removals, because the loop below prunes
                // the SID list against remGrpList as this call leaves it.
                processDelayTasks(new ArrayList(), remGrpList, addToOtherDomainGroups, removeOtherDomainGroups, guid, dn);
                list = new ArrayList();
                // Describes the change made to each group: this DN as the single value of the
                // group's member attribute, with control code 4. The same list is reused as the
                // audit attribute list.
                Properties p = new Properties();
                p.put( "ATTRIB_VALUE",dn);
                p.put( "ATTRIB_VALUE_COUNT", 1L);
                p.put( "DATA_HANDLER_TYPE", 3L);
                p.put( "ATTRIB_LDAP_NAME", "member");
                p.put( "DW_CONTROL_CODE", 4L);

                list.add(p);

                // Both lists empty means nothing can be removed in any domain, so only the
                // not-a-member text is added and errorOccured stays true.
                if (removeFromGroupSidList.isEmpty() && removeOtherDomainGroups.isEmpty()) {
                    out.log(Level.INFO, "Remove group sid list was empty... this should not be the case..severity ..need to check might be there is no group other pG associated with the selected dn " + dn);
                    message.append(rb.getString("admp.workflow.commitrequest.statmsg.computer_not_memberof_msg"));
                } else {

                    /**
                     * Groups whose DN is no longer in the removal list are
                     * dropped from the SID list.
                     */
                    Enumeration en = sidVsDnMap.keys();
                    while (en.hasMoreElements()) {
                        String key = (String) en.nextElement();
                        String value = (String) sidVsDnMap.get(key);
                        if (!remGrpList.contains(value)) {
                            removeFromGroupSidList.remove(key);
                        }
                    }

                    // From here errorOccured is reset, and any failure sets it again. Each failure
                    // of either kind adds one to removeFailCount.
                    handleErrorList = new ArrayList();
                    errorOccured = false;
                    int removeFailCount = 0;
                    out.log(Level.INFO, "Modifying Group :RemoveFromGroup,  Domain Name : " + domainName);
                    if (!removeFromGroupSidList.isEmpty()) {
                        for (int index = 0; index < removeFromGroupSidList.size(); index++) {
                            try {
                                // One modifyGroup call per group SID. A LocalizedException passes
                                // its native error tables on to the formatter, while any other
                                // exception contributes only its message text.
                                ADHandlerForMgmt.modifyGroup(domainName, loginId, (String) removeFromGroupSidList.get(index), dn, list, new ArrayList(), true);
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
                    if (!removeOtherDomainGroups.isEmpty()) {
                        // A group counts as cross-forest only when its domain's forest id differs
                        // from that of the computer's domain. The group list of each other domain
                        // is fetched once and shared by all its groups.
                        Long forestId = ForestHandler.getForestId(domainName);
                        Enumeration e = removeOtherDomainGroups.keys();
                        while (e.hasMoreElements()) {
                            String groupDomain = (String) e.nextElement();
                            ArrayList<String> crossDomainList = removeOtherDomainGroups.get(groupDomain);
                            String defNC = DomainUtil.getDefaultNamingContext(groupDomain);
                            ArrayList otherDomainGroupList = UserMgmtUtil.getGroupList(loginId, defNC);
                            Long tempForestId = ForestHandler.getForestId(groupDomain);
                            boolean isCrossForest = true;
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
                    //When some groups were skipped and no delayed task exists, an empty error entry is added
                    //so that the skipped groups are reported as failures.
                    if (totalNoOfGroups != actualNoOfGroups && (delayedTaskDO == null || delayedTaskDO.isEmpty())) {
                        handleErrorList.add(new Hashtable());
                    }
                    // Groups skipped by processRemoveGroupList count as failures. With 5
                    // memberships, 3 kept and 1 removal failing, removeFailCount becomes 1 + (5 -
                    // 3) = 3.
                    removeFailCount = removeFailCount + (totalNoOfGroups - actualNoOfGroups);
                    groupModifyStatusMessage = GroupErrorHandler.handleModifyGroupError(handleErrorList, totalNoOfGroups, rb, removeFromGroupNameList, primaryGrp, "remove", removeFailCount);
                    message.append(groupModifyStatusMessage);
                    if ((delayedTaskDO != null) && (!delayedTaskDO.isEmpty())) {

                        message.append(rb.getString("admp.mgmt.delayed_task.audit_msg"));
                    }
                    out.log(Level.INFO, "User Mgmt - Remove from Group Message " + groupModifyStatusMessage);
                }
                // Adds the names of the groups removed as memberOf values to the audit list before
                // the computer change is audited.
                fillAttribs(list, "memberOf", removeFromGroupNameList);
                TechAuditAPI.getInstance().auditComputerModification(loginId, rb.getString("admp.mgmt.user_mgmt.grp_attribs.mgmtname.remove_from_group"), getValue(result, Integer.valueOf(3001)), domainName, list, new ArrayList(), new ArrayList(), message.toString(), (Long) audit_info.get("object_id"), auditDataObj, rb);
                // Registers any delayed tasks against the audit object id.
                addDelayedTask((Long) audit_info.get("object_id"));

            }

        } catch (Exception e) {
            e.printStackTrace();
            // An exception outside the per-group handlers replaces the whole message with the
            // generic error text and sets errorOccured.
            message = new StringBuffer(rb.getString("admp.workflow.commitrequest.statmsg.error"));
            errorOccured = true;
        }
        updateResult(guid, message.toString(), Boolean.valueOf(errorOccured));
        return message.toString();
    }

    /**
     * Copies each native error entry into the handler list used by the formatter. Each entry must
     * be a Hashtable or the cast throws, and a null or empty source adds nothing.
     */
    private void addErrorMsgDetails(ArrayList<Hashtable> handlerErrorMsgList, ArrayList nativeErrorMsgList) {
        if (nativeErrorMsgList != null && !nativeErrorMsgList.isEmpty()) {
            for (Object o : nativeErrorMsgList) {
                handlerErrorMsgList.add((Hashtable) o);
            }
        }
    }

    /**
     * Batched phase, called with all selected objects before commit runs for each of them.
     * Same-domain groups are modified here with one call each. For example, adding computers A and
     * B to a group that already lists A sends only B, while removing A and B from it sends only A.
     */
    @Override
    public void performTaskWithResultList(HashMap requestActionDetails, ArrayList resultList, Integer subcategoryId) {

        ArrayList<String> inputGroupSidList = new ArrayList<String>();
        ArrayList<AdmpInput> inputsDetails = (ArrayList<AdmpInput>) requestActionDetails.get("MultipleInputs");

        if (!inputsDetails.isEmpty()) {
            AdmpInput admpInput = inputsDetails.get(0);
            String groupActionType = admpInput.getName();
            boolean isRemoveFromAllGroup = false;
            String value;
            ArrayList<FcOption> multiInputDetailsList = admpInput.getMultipleInput();

            for (FcOption fcoption : multiInputDetailsList) {
                value = fcoption.getValue();

                if (fcoption.getLabel().equalsIgnoreCase("isRemoveAllGroup")) {
                    isRemoveFromAllGroup = Boolean.parseBoolean(value);
                }

                // Any option value starting with "S-" is taken as a group SID, whatever its label.
                if (Pattern.matches("^S-.*", value)) {
                    inputGroupSidList.add(fcoption.getValue());
                }
            }
            // Remove-from-all-groups is not batched; the flag leaves all the work to commitOld,
            // which commit calls once per object.
            if (isRemoveFromAllGroup) {
                this.oldFlow = true;
                return;
            }

            ArrayList<String> userDNList = new ArrayList<String>();
            HashMap object = new HashMap();
            // Collects every object's DN from key 3020. domainName is then derived from the last
            // object only, and each group is judged same-domain or other-domain against it.
            for (Object o : resultList) {
                object = (HashMap) o;
                userDNList.add(
                        (String) object.get(Integer.valueOf(3020)));
            }
            domainName = getDomainName(object, subcategoryId);

            Hashtable<String, Properties> groupProps = new Hashtable<String, Properties>();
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
                if (!groupDomain.equalsIgnoreCase(domainName)) {

                    // Other-domain groups are queued per domain only when bit 1 of GROUPTYPE is
                    // clear; otherwise they are dropped. Queued groups get no inputVsObject entry;
                    // commit counts them as resolved.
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
                    ArrayList<String> attributeList = new ArrayList<String>();
                    attributeList.add("member");
                    Properties valuesProp = new Properties();
                    try {
                        // If reading the member attribute fails, an add treats the group as having
                        // no members and sends every DN, while a remove records the group as
                        // failed for every DN.
                        valuesProp = FcExecuteFormFlow.getObjectProperties(groupGUID, domainName, loginId, attributeList);
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (groupActionType.equalsIgnoreCase("RemoveFromGroup")) {
                            HashMap usersVsGroup = new HashMap();
                            usersVsGroup.put("userList", new ArrayList<String>(userDNList));
                            usersVsGroup.put("errorOccurred", e.getMessage());
                            inputVsObject.put(groupDN, usersVsGroup);
                            continue;
                        }
                    }
                    ArrayList<String> containedUsersList = valuesProp.containsKey("member") ? (ArrayList) valuesProp.get("member") : new ArrayList();
                    ArrayList<String> usersForGroup = new ArrayList<String>(userDNList);
                    if (groupActionType.equalsIgnoreCase("AddToGroup")) {
                        usersForGroup.removeAll(containedUsersList);
                    } else {
                        if (groupActionType.equalsIgnoreCase("RemoveFromGroup")) {
                            usersForGroup.retainAll(containedUsersList);
                        }
                    }
                    // Called even when no DN remains, so every same-domain group still gets an
                    // inputVsObject entry.
                    modifyGroup(groupProp, groupDN, usersForGroup, groupActionType);
                }
            }
        }

    }

    /**
     * Applies one add or remove of the given DNs to one group, in the domain taken from the group
     * DN, and stores the outcome under the group DN. An empty DN list skips the directory call and
     * leaves only "userList", which commit reads as the computer being absent.
     */
    private void modifyGroup(Properties groupValue, String groupDN, ArrayList usersForGroup, String groupActionType) {

        HashMap usersVsGroup = new HashMap();
        usersVsGroup.put("userList", usersForGroup);

        if (!usersForGroup.isEmpty()) {
            try {
                ArrayList<String> groupSIDList = new ArrayList<String>();
                groupSIDList.add((String) groupValue.get("SID_STRING"));
                NativeError errHdlr = ADHandlerForMgmt.modifyGroupsWithUserDNList(DomainUtil.getDomainNamefromDN(groupDN), loginId, groupSIDList, groupDN, usersForGroup, groupActionType.equalsIgnoreCase("RemoveFromGroup"));
                usersVsGroup.put("errHdlr", errHdlr);
                usersVsGroup.put("groupSID", (String) groupValue.get("SID_STRING"));
                // Logged at FINE after every successful call, with whatever details the handler
                // holds for the group SID.
                logger.log(Level.FINE, "Error while performing group task: {0}", errHdlr.getErrorDetails((String) groupValue.get("SID_STRING")));
            } catch (LocalizedException le) {
                ArrayList handleErrorList = new ArrayList();
                addErrorMsgDetails(handleErrorList, le.getErrorMsgList());
                usersVsGroup.put("handleErrorList", handleErrorList);
                // The empty "errorOccurred" marks a failure without adding text: commit's contains
                // check on an empty string is always true, so nothing is appended.
                usersVsGroup.put("errorOccurred", "");
            } catch (Exception ex) {
                logger.log(Level.INFO, "Error while performing group task for group: {0}", groupDN);
                usersVsGroup.put("errorOccurred", ex.getMessage());
            }
        }

        inputVsObject.put(groupDN, usersVsGroup);
    }

    /**
     * Per-object phase after performTaskWithResultList. It first records, under "groupUserMap" in
     * requestActionDetails, the GUIDs requested for each group SID. It then classifies every
     * stored group outcome for this computer's DN, picks the status message, audits the change and
     * queues other-domain groups as delayed tasks.
     */
    @Override
    protected String commit(HashMap result,
            HashMap requestActionDetails, Long loginId,
            AdventNetResourceBundle rb, Hashtable audit_info, DataObject auditDataObj) {
        StringBuilder message = new StringBuilder();

        if (this.oldFlow) {
            message.append(commitOld(result, requestActionDetails, loginId, rb, audit_info, auditDataObj));
            return message.toString();
        }

        String primaryGrp = getValue(result, Integer.valueOf(3022));
        String dn = (String) result.get(3020);
        String guid = (String) result.get(3017);
        domainName = ((String) result.get(3016));
        // errorCount counts groups that failed for this DN; absentCount counts groups whose
        // processed DN list did not include it.
        int errorCount = 0, absentCount = 0;
        boolean errorOccurred = true;
        
        ArrayList<String> inputFromGroupNameList = new ArrayList<String>();

        if (requestActionDetails.get("groupUserMap") == null) {
            requestActionDetails.put("groupUserMap", new HashMap<String, ArrayList<String>>());
        }
        HashMap<String, ArrayList<String>> groupUserMap = (HashMap<String, ArrayList<String>>) requestActionDetails.get("groupUserMap");
        ArrayList<AdmpInput> inputsDetails = (ArrayList<AdmpInput>) requestActionDetails.get("MultipleInputs");

        if (!inputsDetails.isEmpty()) {
            AdmpInput admpInput = inputsDetails.get(0);
            String groupActionType = admpInput.getName();
            String value;
            ArrayList<FcOption> multiInputDetailsList = admpInput.getMultipleInput();

            for (FcOption fcoption : multiInputDetailsList) {
                value = fcoption.getValue();
                if (Pattern.matches("^S-.*", value)) {
                    inputFromGroupNameList.add(fcoption.getLabel());
                    // The map lives in requestActionDetails and grows across commit calls. For
                    // example, two computers requested for one SID leave that SID mapped to both
                    // GUIDs.
                    if (groupUserMap.get(value) == null) {
                        groupUserMap.put(value, new ArrayList<String>());
                    }
                    groupUserMap.get(value).add(guid);
                }
            }

            final int totalCount = inputFromGroupNameList.size();
            ArrayList<Hashtable> handleErrorList = new ArrayList<Hashtable>();
            // Groups of other domains queued for delayed tasks count as resolved.
            int resolvedCount = inputVsObject.size() + countOtherDomainGroups(addOtherDomainGroups, removeOtherDomainGroups);
            errorOccurred = resolvedCount == 0;

            for (Map.Entry<String, HashMap> entry : inputVsObject.entrySet()) {
                HashMap groupVsUsers = entry.getValue();
                // An entry with any "errorOccurred" key is a failure, and its text is appended
                // only once even when several groups failed the same way.
                boolean groupFailed = groupVsUsers.containsKey("errorOccurred");
                errorOccurred = errorOccurred || groupFailed;
                String errorText = (String) groupVsUsers.get("errorOccurred");
                if (groupFailed && errorText != null && !message.toString().contains(errorText)) {
                    message.append(errorText);
                }

                ArrayList userList = (ArrayList) groupVsUsers.get("userList");
                if (groupVsUsers.containsKey("handleErrorList")) {
                    handleErrorList.addAll((ArrayList) groupVsUsers.get("handleErrorList"));
                    errorCount++;
                } else if (userList.contains(dn) && !groupFailed) {
                    NativeError errHdlr = (NativeError) groupVsUsers.get("errHdlr");
                    Hashtable errorDetails = errHdlr.getErrorDetails(dn);
                    if (errorDetails == null) {
                        String groupSID = (String) groupVsUsers.get("groupSID");
                        errorDetails = errHdlr.getErrorDetails(groupSID);
                    }
                    if (errorDetails != null && !errorDetails.isEmpty()) {
                        handleErrorList.add(errorDetails);
                        errorCount++;
                    }
                } else {
                    // A failed call or an absent DN counts as an error. An absent DN means the
                    // computer was already in the group (add) or not in it (remove): add passes a
                    // table with a fixed error code to the formatter, and remove passes an empty
                    // table.
                    ++errorCount;
                    if (!userList.contains(dn)) {
                        ++absentCount;
                        if (groupActionType.equalsIgnoreCase("AddToGroup")) {
                            Hashtable errorTable = new Hashtable();
                            errorTable.put("ERROR_CODE", "80071392");
                            handleErrorList.add(errorTable);
                        } else if (groupActionType.equalsIgnoreCase("RemoveFromGroup")) {
                            handleErrorList.add(new Hashtable());
                        }
                    }
                }
            }

            // Example: removing from two groups that both lacked the DN gives absentCount 2, equal
            // to totalCount 2, and the not-a-member text. With no group resolved at all, the
            // not-found text is used and errorOccurred becomes false. Fewer resolved than selected
            // groups gives partial success plus not found; otherwise the formatter builds the text
            // from the collected errors.
            if (absentCount == totalCount) {
                if (groupActionType.equalsIgnoreCase("AddToGroup")) {
                    message.append(rb.getString("admp.workflow.commitrequest.statmsg.computer_already_memberof_msg"));
                } else if (groupActionType.equalsIgnoreCase("RemoveFromGroup")) {
                    message.append(rb.getString("admp.workflow.commitrequest.statmsg.computer_not_memberof_msg"));
                }
            } else if (resolvedCount == 0) {
                errorOccurred = false;
                message.append(rb.getString("admp.mgmt.mod_grp_attribs.statmsg.addtogroup_operation_selected_group_not_found"));
            } else if (inputFromGroupNameList.size() > resolvedCount) {
                if (groupActionType.equalsIgnoreCase("AddToGroup")) {
                    message.append(rb.getString("admp.mgmt.mod_grp_attribs.statmsg.addtogroup_operation_partial_success")).append(" ");
                } else {
                    message.append(rb.getString("admp.mgmt.mod_grp_attribs.statmsg.removegroup_operation_partial_success")).append(" ");
                }
                message.append(rb.getString("admp.mgmt.mod_grp_attribs.statmsg.addtogroup_operation_selected_group_not_found"));
            } else {
                message.append(GroupErrorHandler.handleModifyGroupError(handleErrorList, totalCount, rb, inputFromGroupNameList, primaryGrp, groupActionType.equalsIgnoreCase("AddToGroup") ? "add" : "remove", errorCount));
            }

            // Audit attribute list: for add, an empty memberOf value with control code 1, followed
            // by the group names from fillAttribs.
            ArrayList list = new ArrayList();
            if (groupActionType.equalsIgnoreCase("AddToGroup")) {
                Properties p = new Properties();
                p.put("ATTRIB_VALUE", "");
                p.put("ATTRIB_VALUE_COUNT", 1L);
                p.put("DATA_HANDLER_TYPE", 3L);
                p.put("ATTRIB_LDAP_NAME", "memberOf");
                p.put("DW_CONTROL_CODE", 1L);
                list.add(p);

                fillAttribs(list, "memberOf", inputFromGroupNameList);
                // A shallow copy of the field table goes to processDelayTasks, so any entries
                // removed from the table it receives stay in the field for the next computer.
                Hashtable<String, ArrayList<Properties>> tempOtherDomainGroups = (Hashtable<String, ArrayList<Properties>>) addOtherDomainGroups.clone();
                processDelayTasks(new ArrayList(), new ArrayList(), tempOtherDomainGroups, new Hashtable<String, ArrayList<String>>(), guid, dn, false);

                if ((delayedTaskDO != null) && (!delayedTaskDO.isEmpty())) {

                    message.append(rb.getString("admp.mgmt.delayed_task.audit_msg"));
                }
                
                TechAuditAPI.getInstance().auditComputerModification(loginId, rb.getString("admp.mgmt.user_mgmt.grp_attribs.mgmtname.add_to_group"), getValue(result, Integer.valueOf(3001)), domainName, list, new ArrayList(), new ArrayList(), message.toString(), (Long) audit_info.get("object_id"), auditDataObj, rb);

                 // The returned task ids are stored under this computer's GUID in the request's
                 // "delayTaskProps", and "hasDelayedTask" is set in requestActionDetails.
                 ArrayList<Long> taskIdList = addDelayedTasks((Long)audit_info.get("object_id"));
                 if(!taskIdList.isEmpty())
                 {
                   requestActionDetails.put("hasDelayedTask",Boolean.TRUE);
                   Properties delayTaskProps = new Properties();
                   if(requestActionDetails.containsKey("delayTaskProps"))
                   {
                    delayTaskProps = (Properties) requestActionDetails.get("delayTaskProps");
                   }
                   delayTaskProps.put(guid, taskIdList);
                   requestActionDetails.put("delayTaskProps",delayTaskProps);
                 }
                
            } else if (groupActionType.equalsIgnoreCase("RemoveFromGroup")) {

                list = new ArrayList();
                Properties p = new Properties();
                // For remove, the audit entry mirrors the group change: this DN as a member value
                // with control code 4.
                p.put("ATTRIB_VALUE", dn);
                p.put("ATTRIB_VALUE_COUNT", 1L);
                p.put("DATA_HANDLER_TYPE", 3L);
                p.put("ATTRIB_LDAP_NAME", "member");
                p.put("DW_CONTROL_CODE", 4L);
                list.add(p);

                fillAttribs(list, "memberOf", inputFromGroupNameList);
                Hashtable<String, ArrayList<String>> tempOtherDomainGroups = (Hashtable<String, ArrayList<String>>) removeOtherDomainGroups.clone();
                processDelayTasks(new ArrayList(), new ArrayList(), new Hashtable<String, ArrayList<Properties>>(), tempOtherDomainGroups, guid, dn);
                TechAuditAPI.getInstance().auditComputerModification(loginId, rb.getString("admp.mgmt.user_mgmt.grp_attribs.mgmtname.remove_from_group"), getValue(result, Integer.valueOf(3001)), domainName, list, new ArrayList(), new ArrayList(), message.toString(), (Long) audit_info.get("object_id"), auditDataObj, rb);
            }
            addDelayedTask((Long) audit_info.get("object_id"));
            // Records this computer's final status under its GUID, with the errorOccurred value
            // left by the classification above.
            updateResult(guid, message.toString(), Boolean.valueOf(errorOccurred));
        }
        return message.toString();
    }
}
