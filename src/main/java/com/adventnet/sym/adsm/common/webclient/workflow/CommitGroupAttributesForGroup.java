/*
 * Commits add-to-group, remove-from-group and remove-from-all-groups changes for group objects
 * that were picked through a request, then writes audit records, delayed tasks and a per-object
 * result. For add and remove, performTaskWithResultList must run first: it changes each
 * same-domain group once for all selected objects and stores the outcome in inputVsObject. commit
 * then runs once per object and turns the stored outcome into that object's status message. When
 * the remove-all option is set, performTaskWithResultList only sets oldFlow, and commit hands
 * every object to commitOld, which changes memberships one object at a time. Groups in other
 * domains are queued per domain and passed to processDelayTasks instead of being changed directly.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.persistence.DataObject;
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
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.webclient.bulkMgmt.ModifyObjectOrganizationalAttributes;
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
 * This implementation class will be used to perform AddToGroup, RemoveFromGroup and RemoveFromAllGroup commit operations for group objects
 * using request module
 */
public class CommitGroupAttributesForGroup extends CommitGroupAttributes {

    /**
     * Filled by performTaskWithResultList and modifyGroup and read by every commit call, so the
     * same results serve all selected objects. Keyed by group DN; each value holds "userList", and
     * then either "errHdlr" with "groupSID", or "errorOccurred", with "handleErrorList" added when
     * a LocalizedException was caught.
     */
    private HashMap<String, HashMap> inputVsObject = new HashMap<String,HashMap>();

    /**
     * addOtherDomainGroups hash table stores the groups that are from non parent domain. This will be
     * used in AddToGroup operation.
     * Key will be the otherDomainName and Value will be the arrayList containing the properties of different groups part of the domain.
     */
    private Hashtable<String, ArrayList<Properties>> addOtherDomainGroups = new Hashtable<>();

    /**
     * removeOtherDomainGroups hash table stores the groups that are from non parent domain. This will be
     * used in removeFromGroup operation.
     * Key will be the otherDomainName and Value will be the arrayList containing the distinguishedName of different groups part of the domain.
     */
    private Hashtable<String, ArrayList<String>> removeOtherDomainGroups = new Hashtable<>();

    
    /**
     * Set to true only by performTaskWithResultList when the remove-all option is true; commit
     * then sends every object to commitOld and never reads inputVsObject.
     */
    private boolean oldFlow = false;

    /**
     *  Constructor to construct the commit class object and set the action ids for the operations which are supported by GROUP Management Report Type
     */
    public CommitGroupAttributesForGroup() {
        // These inherited ids are later passed to ModifyObjectOrganizationalAttributes in
        // setNativeProps, so they must be set before that call.
        reportId = ReportsUtil.GROUP_ORG_ATTR_MGMT_REPORT_ID;
        addToGroupActionId = MgmtActionIdConstants.GROUP_ADDTOGROUP_ACTIONID;
        removeFromGroupActionId = MgmtActionIdConstants.GROUP_REMOVEFROMGROUP_ACTIONID;
        clearAllGroupMembershipActionId = MgmtActionIdConstants.GROUP_REMOVEFROMALLGROUP_ACTIONID;
    }

    /**
     * Performs the commit task on the current object alone, used for the RemoveFromAllGroup operation.
     * @param currentObjProperties The properties of the object which is getting committed
     * @param input Details entered for the current commit task
     * @param loginId loginId of the user who requested for this commit
     * @param rb Resource bundle for localization
     * @param auditInfo Info like object_id of the commit task
     * @return The status message of the commit operation
     */
    @Override
    protected String commitOld(HashMap currentObjProperties, HashMap input, Long loginId,
                               AdventNetResourceBundle rb, Hashtable auditInfo,
                               DataObject auditDataObj) {
        StringBuffer message = new StringBuffer();
        String guid = "";
        boolean errorOccured = true;
        // Set on the inherited field before the try block, so the modify, lookup and audit calls
        // below all use the committed object's domain.
        domainName = (String) currentObjProperties.get(2021);
        try {
            ArrayList list;
            String dn = (String) currentObjProperties.get(2003);
            String sid = (String) currentObjProperties.get(2023);
            guid = (String) currentObjProperties.get(2022);
            String samAccountName = (String) currentObjProperties.get(2043);

            String groupModifyStatusMessage = "";
            // Only the first AdmpInput is used. If "MultipleInputs" is missing, isEmpty throws on
            // null, and the outer catch turns this into the generic error message.
            ArrayList<AdmpInput> inputsDetails = (ArrayList<AdmpInput>) input.get("MultipleInputs");
            if (!inputsDetails.isEmpty()) {
                AdmpInput admpInput = inputsDetails.get(0);
                String groupActionType = admpInput.getName();
                ArrayList<Hashtable> handleErrorList = new ArrayList<Hashtable>();
                ArrayList<FcOption> multiInputDetailsList = admpInput.getMultipleInput();
                boolean isRemoveFromAllGroup = false;
                ArrayList removeFromGroupSidList = new ArrayList();
                ArrayList removeFromGroupNameList = new ArrayList();
                Hashtable otherDomainName_VS_distName = new Hashtable<String,ArrayList<String>>();
                Hashtable addToGroupTaskList = new Hashtable<String,ArrayList<Properties>>();
                groupModifyStatusMessage = "";
                Long requestMode = (Long) input.get("REQUEST_MODE");
                // The option labelled isRemoveAllGroup carries the flag. Any other option whose
                // value starts with "S-" is taken as a group SID, and its label is kept in a
                // parallel name list at the same index.
                for (FcOption fcoption : multiInputDetailsList) {

                    if (fcoption.getLabel().equalsIgnoreCase("isRemoveAllGroup")) {
                        isRemoveFromAllGroup = Boolean.parseBoolean(fcoption.getValue());
                    } else {
                        if ( (Pattern.matches("^S-.*", fcoption.getValue())))
                        {
                            removeFromGroupSidList.add(fcoption.getValue());
                            removeFromGroupNameList.add(fcoption.getLabel());

                        }
                    }}

                
                ArrayList existingMemberOfList = new ArrayList();
                ArrayList existingMemberOfSidsList = new ArrayList();
                ArrayList memberOfList = new ArrayList();
                // The lookup fills memberOfList in place. Because the list is created just above,
                // the null check below always passes, and an empty result simply leaves both
                // existing lists empty.
                getExistingMemberOf(memberOfList, domainName, loginId, dn, 2);
                if (memberOfList != null) {
                    for (int i = 0; i < memberOfList.size(); i++) {
                        Properties memberOfProps = (Properties) memberOfList.get(i);
                        existingMemberOfList.add(memberOfProps.get("distinguishedName"));
                        existingMemberOfSidsList.add(memberOfProps.get("objectSID"));
                    }
                }
                
                
                ArrayList ouList = null;
                Hashtable includeExcludeGroupOUMap = null;
                // From here on, requestMode is 0 unless the stored request record supplies a
                // value. ouList stays null when no requestId is set.
                requestMode = 0L;
                int totalNoOfGroups = 0;
                int actualNoOfGroups = 0;
                ArrayList<String> remGrpList = new ArrayList<String>();
                Hashtable sidVsDnMap = new Hashtable();
                
                if (this.requestId != null) {
                    Properties requesterProps = WFRequesterUtil.getRequestProps(requestId);
                    requestMode = (Long) requesterProps.get("REQUEST_MODE");
                    Long requesterId = (Long) requesterProps.get("REQUESTER_ID");
                    // Only request modes 0 and 3 load the requester's OU list, which
                    // processRemoveGroupList then receives to limit which groups it may remove.
                    if (requestMode.equals(0L) || requestMode.equals(3L)) {
                        ouList = WFRequesterUtil.getOUListDN(domainName, requesterId);
                    }
                }
                // If the flag is false, the SIDs gathered from the options are kept, but
                // sidVsDnMap and remGrpList stay empty and no groups are queued for other domains.
                if (isRemoveFromAllGroup) {
                    out.log(Level.INFO, "Going to Remove From all group membership from the group : " + dn);
                    ArrayList grouplistProps = memberOfList;
                    out.log(Level.INFO, "Membership details of the group : " + grouplistProps);
                    // If the group belongs to no group, this message is set, and the later check
                    // finds both SID lists empty and appends the not-member message.
                    if (grouplistProps.isEmpty()) {
                        message = new StringBuffer(rb.getString("admp.workflow.view_request.stat_msg.group_not_part_of_any_group"));
                    } else {
                        removeFromGroupSidList = new ArrayList();
                        removeFromGroupNameList = new ArrayList();
                        totalNoOfGroups = grouplistProps.size();
                        // The SID and name lists are rebuilt from the membership. Cross-domain DNs
                        // go into otherDomainName_VS_distName. The returned count is how many of
                        // totalNoOfGroups were accepted, and the gap is counted as failures later.
                        actualNoOfGroups = processRemoveGroupList(grouplistProps, removeFromGroupSidList, removeFromGroupNameList, requestMode, ouList, existingMemberOfSidsList, otherDomainName_VS_distName);
                    }
                    // Records the DN of every accepted same-domain group, so the check after
                    // processDelayTasks can tell which SIDs still need a direct change.
                    for(Object propObj: grouplistProps){
                        Properties grpProps = (Properties)propObj;
                        String grpSid = grpProps.getProperty("objectSID");
                        String grpDN = grpProps.getProperty("distinguishedName");
                        if(removeFromGroupSidList.contains(grpSid)){
                            sidVsDnMap.put(grpSid, grpDN);
                            remGrpList.add(grpDN);
                        }
                    }
                }
                // Nothing is queued for adding here; only the removal DNs and the cross-domain map
                // are passed, together with the object's guid and DN.
                processDelayTasks(new ArrayList(), remGrpList, addToGroupTaskList,
                        otherDomainName_VS_distName, guid, dn);
                
                // One property set describes removing this object's DN from a group's "member"
                // attribute. The same list is passed to every modifyGroup call and later to the
                // audit.
                list = new ArrayList();
                Properties p = new Properties();
                p.put("ATTRIB_VALUE", dn);
                p.put("ATTRIB_VALUE_COUNT", (long) 1);
                p.put("DATA_HANDLER_TYPE", 3l);
                p.put("ATTRIB_LDAP_NAME", "member");
                p.put("DW_CONTROL_CODE", 4l);
                list.add(p);

                if ((removeFromGroupSidList != null && !removeFromGroupSidList.isEmpty()) || !otherDomainName_VS_distName.isEmpty()) {
                   
                    // Any group whose DN is no longer in remGrpList after processDelayTasks has
                    // its SID dropped, so it is not also modified directly below.
                    Enumeration en = sidVsDnMap.keys();
                    while(en.hasMoreElements()){
                        String key = (String)en.nextElement();
                        String value  = (String)sidVsDnMap.get(key);
                        if(!remGrpList.contains(value)){
                            removeFromGroupSidList.remove(key);
                        }
                    }
                    handleErrorList = new ArrayList<Hashtable>();
                    // This is the only place errorOccured becomes false. When there is nothing to
                    // remove, the result is still recorded as an error.
                    errorOccured = false;
                    int removeFailCount = 0;
                    out.log(Level.INFO, "Modifying Group :" + "RemoveFromGroup" + ",  Domain Name : " + domainName);
                    
                    if (removeFromGroupSidList != null && !removeFromGroupSidList.isEmpty()) {
                        // Each group is changed with its own call. A failure adds its errors or
                        // message, raises the fail count, and the loop goes on to the next group.
                        for (int index = 0; index < removeFromGroupSidList.size(); index++) {

                            try {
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
                   
                    if (!otherDomainName_VS_distName.isEmpty()) {
                        // Each foreign domain's forest id is compared with this one to choose the
                        // cross-forest mode for removeCrossDomainMemberShip.
                        Long forestId = ForestHandler.getForestId(domainName);

                        Enumeration e = otherDomainName_VS_distName.keys();
                        while (e.hasMoreElements()) {
                            String groupDomain = (String) e.nextElement();
                            ArrayList<String> crossDomainList = (ArrayList<String>) otherDomainName_VS_distName.get(groupDomain);

                            String defNC = DomainUtil.getDefaultNamingContext(groupDomain);
                            // Loaded once per foreign domain and reused for every group DN of that
                            // domain in the inner loop.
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
                    
                    // When some groups were skipped and no delayed task was created, an empty
                    // entry stands in for them in the error list handed to GroupErrorHandler.
                    if (totalNoOfGroups != actualNoOfGroups && (delayedTaskDO == null || delayedTaskDO.isEmpty())) {
                        handleErrorList.add(new Hashtable());
                    }
                    // Skipped groups count as failures. For example, 5 member-of groups with 3
                    // accepted and 1 failed removal gives removeFailCount = 1 + (5 - 3) = 3.
                    removeFailCount += totalNoOfGroups - actualNoOfGroups;
                    groupModifyStatusMessage = GroupErrorHandler.handleModifyGroupError(handleErrorList, totalNoOfGroups, rb, removeFromGroupNameList, "", "remove", removeFailCount);
                    message.append(groupModifyStatusMessage);
                    // delayedTaskDO is inherited, and a non-empty value is taken to mean
                    // processDelayTasks queued work, so the delayed-task note is appended.
                    if(delayedTaskDO != null && !delayedTaskDO.isEmpty()){
                        message.append(rb.getString("admp.mgmt.delayed_task.audit_msg"));
                    }
                    out.log(Level.INFO, "User Mgmt - Remove from Group Message " + groupModifyStatusMessage);
                } else {
                    // Reached when there is no SID to remove and no cross-domain group, for
                    // example when the selected SIDs were not in the options or the group belongs
                    // to no group.
                    out.log(Level.INFO, "Remove group sid list was empty... this should not be the case..severity ..need to check might be there is no group other pG associated with the selected dn " + dn);
                    message.append(rb.getString("admp.workflow.commitrequest.statmsg.group_not_memberof_msg"));
                    
                }
                // Adds the removed group names to the audit list under "memberOf" before the audit
                // call, so the audit records which groups were involved.
                fillAttribs(list, "memberOf", removeFromGroupNameList);
                TechAuditAPI.getInstance().auditGroupModification(loginId, rb.getString("admp.mgmt.user_mgmt.grp_attribs.mgmtname.remove_from_group"), getValue(currentObjProperties, Integer.valueOf(2043)), domainName, list, message.toString(), (Long) auditInfo.get("object_id"), auditDataObj, rb);
                // Uses the commit task's object_id from auditInfo to tie the queued delayed tasks
                // to this audit entry.
                addDelayedTask((Long) auditInfo.get("object_id"));
            }//end list empty
        } catch (Exception e) {
            e.printStackTrace();
            message = new StringBuffer(rb.getString("admp.workflow.commitrequest.statmsg.error"));
            errorOccured = true;
        }
        // guid is still the empty string if the failure came before it was read from the object's
        // properties.
        updateResult(guid, message.toString(), errorOccured);
        return message.toString();
    }

     /**
     * This method will add all the errors present in nativeErrorMsgList to handlerErrorMsgList
     * @param handlerErrorMsgList - It hold the list of all the errors
     * @param nativeErrorMsgList - It hold the list of all the errors
     */
    private void addErrorMsgDetails(ArrayList<Hashtable> handlerErrorMsgList, ArrayList nativeErrorMsgList) {
        // Null or empty input adds nothing. Every element is cast to Hashtable, so any other
        // element type throws ClassCastException.
        if (nativeErrorMsgList != null && !nativeErrorMsgList.isEmpty()) {
            for (Object o : nativeErrorMsgList) {
                handlerErrorMsgList.add((Hashtable) o);
            }
        }
    }

    /**
     * This method will be used for performing the commit operation after getting the resultList from the query.
     * @param reqParams - This will contain all the request params
     * @param resultList - This will contain the details of the objects on which the task has been dispatched
     * @param groupingColumn - Used to resolve the domain name of the objects
     */
    @Override
    public void performTaskWithResultList(HashMap reqParams, ArrayList resultList, Integer groupingColumn) {

        // Holds every option value that starts with "S-". These are the groups this run will add
        // the selected objects to or remove them from.
        ArrayList<String> inputGroupSidList = new ArrayList<String>();
        ArrayList<AdmpInput> inputsDetails = (ArrayList<AdmpInput>) reqParams.get("MultipleInputs");

        if (!inputsDetails.isEmpty()) {
            AdmpInput admpInput = inputsDetails.get(0);
            String groupActionType = admpInput.getName();
            boolean isRemoveFromAllGroup = false;
            ArrayList<FcOption> multiInputDetailsList = admpInput.getMultipleInput();

            // Unlike commitOld, this loop tests the isRemoveAllGroup option's value against the
            // SID pattern too. Pattern.matches must match the whole value, which "^S-.*" does for
            // any value beginning with "S-".
            for (FcOption fcoption : multiInputDetailsList) {
                String value = fcoption.getValue();
                if (fcoption.getLabel().equalsIgnoreCase("isRemoveAllGroup")) {
                    isRemoveFromAllGroup = Boolean.parseBoolean(value);
                }

                if ((Pattern.matches("^S-.*", value))) {
                    inputGroupSidList.add(fcoption.getValue());                    
                }
            }
            
            // For remove-all, nothing is done here and inputVsObject stays empty. Each object is
            // handled later through commitOld.
            if(isRemoveFromAllGroup){
                oldFlow = true;
                return;
            }

            //Collect the DNs of the selected objects
            ArrayList<String> userDNList = new ArrayList<String>();
            HashMap object = new HashMap();
            // Gathers the value under key 2003 of every selected object as its DN. object is left
            // pointing at the last row, or at an empty map when resultList is empty.
            for(Object o:resultList){
                object = (HashMap)o;
                userDNList.add((String) object.get(Integer.valueOf(2003)));
            }
            //Now Perform the operation
            domainName = getDomainName(object, groupingColumn);
            Hashtable<String,Properties> groupProps = new Hashtable<>();
            // With no SID options, groupProps stays empty, nothing is modified, and each commit
            // then reports that the selected group was not found.
            if(!inputGroupSidList.isEmpty()){
              groupProps = GroupHandler.getGroupPropsFromSid(inputGroupSidList);
            }
            
            Iterator<String> itr = groupProps.keySet().iterator();
            while(itr.hasNext()){ //The operation is performed separately for each group

                String key = itr.next(); //This is group sid
                Properties groupProp = groupProps.get(key);
                String groupDomain = groupProp.getProperty("DOMAIN_NAME");
                String groupDN = groupProp.getProperty("DISTINGUISHED_NAME");
                String groupGUID = groupProp.getProperty("OBJECT_GUID");
                int groupType = Integer.parseInt(groupProp.getProperty("GROUPTYPE"));
                // Groups outside the objects' domain are never changed here and never enter
                // inputVsObject; commit counts the queued ones as resolved.
                if(!groupDomain.equalsIgnoreCase(domainName)){
                    // Only groups whose GROUPTYPE has bit 1 clear are queued per domain for
                    // delayed handling. Groups with that bit set are skipped entirely.
                    if((groupType & 1) != 1){
                        if(groupActionType.equalsIgnoreCase("AddToGroup")){
                            ArrayList<Properties> tempList = addOtherDomainGroups.get(groupDomain);
                            if(tempList == null){
                                tempList = new ArrayList<>();
                                addOtherDomainGroups.put(groupDomain, tempList);
                            }
                            tempList.add(groupProp);
                        }
                        else if(groupActionType.equalsIgnoreCase("RemoveFromGroup")){
                            ArrayList<String> tempList = removeOtherDomainGroups.get(groupDomain);
                            if(tempList == null){
                                tempList = new ArrayList<>();
                                removeOtherDomainGroups.put(groupDomain, tempList);
                            }
                            tempList.add(groupDN);
                        }
                    }
                    continue;
                }
                //If we have the guid of the group then we can get the list of its current members
                ArrayList<String> attributeList = new ArrayList<String>();
                attributeList.add("member");
                Properties valuesProp = new Properties();
                // If reading the members fails, the group is recorded as failed for every selected
                // object and is not changed.
                try{
                    valuesProp = FcExecuteFormFlow.getObjectProperties(groupGUID, groupDomain, loginId, attributeList);
                } catch (Exception e){
                    e.printStackTrace();
                    HashMap failedGroup = new HashMap();
                    failedGroup.put("userList", new ArrayList<String>(userDNList));
                    failedGroup.put("errorOccurred", e.getMessage() == null ? "" : e.getMessage());
                    inputVsObject.put(groupDN, failedGroup);
                    continue;
                }
                ArrayList<String> containedUsersList;
                containedUsersList = valuesProp.containsKey("member") ? (ArrayList<String>) valuesProp.get("member") : new ArrayList<String>();
                ArrayList<String> usersForGroup = new ArrayList<String>(userDNList); //This will be the list of users who needs to be made a part of the group or removed from the group/
                //If the action type was to add the groups for the users then we need to filter the users who are already members of it.
                if(groupActionType.equalsIgnoreCase("AddToGroup")){ //Add to group operation
                    usersForGroup.removeAll(containedUsersList);
                } else if(groupActionType.equalsIgnoreCase("RemoveFromGroup")){
                    usersForGroup.retainAll(containedUsersList);
                }
                // time to perform the group task for the provided group and the userList
                modifyGroup(groupProp, groupDN, usersForGroup, groupActionType);
            }
        }
    }
    
    private void modifyGroup(Properties groupValue, String groupDN, ArrayList usersForGroup, String groupActionType)
    {
        // The filtered list is always stored, so commit can tell whether an object took part in
        // this group's change.
        HashMap usersVsGroup = new HashMap();
        usersVsGroup.put("userList", usersForGroup);
        // When no object needs a change, no directory call is made, and the entry holds only
        // "userList".
        if(!usersForGroup.isEmpty()){
            try {
                    ArrayList<String> groupSIDList = new ArrayList<String>();    
                    groupSIDList.add((String)groupValue.get("SID_STRING"));
                    // One call changes the group for all listed DNs. The last argument is true
                    // only for RemoveFromGroup, and any other action type is sent as an add.
                    NativeError errHdlr = ADHandlerForMgmt.modifyGroupsWithUserDNList(DomainUtil.getDomainNamefromDN(groupDN),loginId,groupSIDList, groupDN, usersForGroup, groupActionType.equalsIgnoreCase("RemoveFromGroup"));
                    usersVsGroup.put("errHdlr", errHdlr);
                    usersVsGroup.put("groupSID", (String)groupValue.get("SID_STRING"));
                    // Logs the error details recorded against the group's own SID. Commit also
                    // checks these details when a DN has none of its own.
                    logger.log(Level.FINE, "Error while performing group task: {0}", errHdlr.getErrorDetails((String)groupValue.get("SID_STRING")));
            } catch (LocalizedException le) {
                ArrayList handleErrorList = new ArrayList();
                addErrorMsgDetails(handleErrorList, le.getErrorMsgList());
                usersVsGroup.put("handleErrorList", handleErrorList);
                // An empty string marks a LocalizedException or a failure without a message.
                // Because every message contains "", commit never appends anything for it.
                usersVsGroup.put("errorOccurred", "");
            } catch (Exception ex) {
                logger.log(Level.INFO, "Error while performing group task for group: {0}", groupDN);
                usersVsGroup.put("errorOccurred", ex.getMessage() == null ? "" : ex.getMessage());
            }
        } 
        // Keyed by DN, so if two input SIDs resolve to the same DN, the later result replaces the
        // earlier one.
        inputVsObject.put(groupDN, usersVsGroup);
    }

    /**
     * Performs the commit task on the current object alone.	 
     * @param currentObjProperties The properties of the object which is getting committed
     * @param input Details entered for the current commit task
     * @param loginId loginId of the user who requested for this commit
     * @param rb Resource bundle for localization
     * @param auditInfo Info like object_id of the commit task
     * @return The status message of the commit operation
     */
    @Override
    protected String commit(HashMap currentObjProperties, HashMap input, Long loginId, AdventNetResourceBundle rb, Hashtable auditInfo, DataObject auditDataObj) {
        StringBuilder message = new StringBuilder();
        // Set by performTaskWithResultList for remove-all, so every object in that run takes the
        // per-object path.
        if(oldFlow){
            message.append(commitOld(currentObjProperties, input, loginId, rb, auditInfo, auditDataObj));
        }
        else{
            String dn = (String) currentObjProperties.get(2003);
            String guid = (String) currentObjProperties.get(2022); //This will be used for updating the result entry
            domainName = (String) currentObjProperties.get(2021);
            int errorCount = 0;
            int absentCount = 0;
            boolean errorOccurred = true;
            ArrayList<String> inputFromGroupNameList = new ArrayList<String>();
            // The map is stored back into input. When commit is called again with the same input
            // map, each group SID collects the guids of all committed objects.
            if(input.get("groupUserMap") == null){
                input.put("groupUserMap", new HashMap());
            }
            HashMap<String,ArrayList<String>> groupUserMap = (HashMap<String, ArrayList<String>>) input.get("groupUserMap");
            
            ArrayList<AdmpInput> inputsDetails = (ArrayList<AdmpInput>) input.get("MultipleInputs");
            if (!inputsDetails.isEmpty()) {
                AdmpInput admpInput = inputsDetails.get(0);
                String groupActionType = admpInput.getName();
                ArrayList<FcOption> multiInputDetailsList = admpInput.getMultipleInput();

                //Filter the values
                for (FcOption fcoption : multiInputDetailsList) {
                    String value = fcoption.getValue();
                    if ((Pattern.matches("^S-.*", value))) {
                        inputFromGroupNameList.add(fcoption.getLabel());                    
                        if(groupUserMap.get(value) == null){
                            groupUserMap.put(value, new ArrayList<String>());
                        }
                        groupUserMap.get(value).add(guid);
                    }
                }
                //Now Get the errorHandlers from the Hashtable and check if they have the object identified by the dn.
                
                int totalCount = inputFromGroupNameList.size();
                ArrayList<Hashtable> handleErrorList = new ArrayList<Hashtable>();
                // Groups of other domains queued for delayed tasks count as resolved.
                int resolvedCount = inputVsObject.size() + countOtherDomainGroups(addOtherDomainGroups, removeOtherDomainGroups);
                errorOccurred = resolvedCount == 0;
                // Every stored group result is checked for this object. errorOccurred is set again
                // for each entry, and after the loop it is true if any entry checked failed.
                boolean groupFailed = false;
                for(Map.Entry<String,HashMap> entry:inputVsObject.entrySet()){
                    HashMap groupVsUsers = entry.getValue();
                    errorOccurred = groupVsUsers.containsKey("errorOccurred");
                    // A failure message shared by all objects is appended at most once, because
                    // the append is skipped when the text is already in the message.
                    if(errorOccurred && !message.toString().contains((String)groupVsUsers.get("errorOccurred"))){
                        message.append((String)groupVsUsers.get("errorOccurred"));
                    }
                    ArrayList userList = (ArrayList) groupVsUsers.get("userList");
                    //If we have the handleErrorList then this group operation totally failed for the provided users, so no other checks are needed...
                    if(groupVsUsers.containsKey("handleErrorList")){
                        handleErrorList.addAll((ArrayList<Hashtable>)groupVsUsers.get("handleErrorList"));
                        errorCount += 1;
                    }
                    else{
                        // The errors recorded for this object's DN are used first. If there are
                        // none, the errors recorded for the group's SID are used, so a failure of
                        // the whole group still reaches each object.
                        if(userList.contains(dn) && !errorOccurred){
                            NativeError errHdlr = (NativeError) groupVsUsers.get("errHdlr");
                            Hashtable errorDetails = errHdlr.getErrorDetails(dn);
                            if(errorDetails == null){
                                String groupSID = (String)groupVsUsers.get("groupSID");
                                errorDetails = errHdlr.getErrorDetails(groupSID);
                            }
                            if(errorDetails != null && !errorDetails.isEmpty()){
                                errorOccurred = true;
                                handleErrorList.add(errorDetails);
                                errorCount += 1;
                            }
                        } else {
                            // An object that was filtered out or whose group call threw counts as
                            // an error. Only filtered-out objects also count as absent and add an
                            // error entry for the message handler.
                            errorCount += 1;
                            if(!userList.contains(dn)){
                                absentCount++;
                                if(groupActionType.equalsIgnoreCase("AddToGroup")){
                                    Hashtable errorTable = new Hashtable();
                                    errorTable.put("ERROR_CODE", "80071392");
                                    handleErrorList.add(errorTable);
                                }
                                else if(groupActionType.equalsIgnoreCase("RemoveFromGroup")){
                                    handleErrorList.add(new Hashtable());
                                }
                            }
                        }
                    }
                    errorOccurred = groupFailed = groupFailed || errorOccurred;
                }
                // Example: two groups chosen and the object is already a member of both, so
                // absentCount is 2, which equals totalCount, and the "already member" message is
                // used in place of the detailed result.
                if(absentCount == totalCount){
                    if(groupActionType.equalsIgnoreCase("AddToGroup")){
                        message.append(rb.getString("admp.workflow.commitrequest.statmsg.group_already_memberof_msg"));
                    }
                    else if(groupActionType.equalsIgnoreCase("RemoveFromGroup")){
                        message.append(rb.getString("admp.workflow.commitrequest.statmsg.group_not_memberof_msg"));
                    }
                }
                else if(resolvedCount == 0){
                    errorOccurred = false;
                    message.append(rb.getString("admp.mgmt.mod_grp_attribs.statmsg.addtogroup_operation_selected_group_not_found"));
                }
                else if(inputFromGroupNameList.size() > resolvedCount){
                    if(groupActionType.equalsIgnoreCase("AddToGroup")){
                        message.append(rb.getString("admp.mgmt.mod_grp_attribs.statmsg.addtogroup_operation_partial_success")).append(" ");
                    }
                    else{
                        message.append(rb.getString("admp.mgmt.mod_grp_attribs.statmsg.removegroup_operation_partial_success")).append(" ");
                    }
                    message.append(rb.getString("admp.mgmt.mod_grp_attribs.statmsg.addtogroup_operation_selected_group_not_found"));
                }
                else{
                    message.append(GroupErrorHandler.handleModifyGroupError(handleErrorList, totalCount, rb, inputFromGroupNameList, "", groupActionType.equalsIgnoreCase("AddToGroup") ? "add" : "remove", errorCount));
                }
                //Call the audit operations
                ArrayList list = new ArrayList();
                // The add audit uses an empty value on "memberOf" with control code 1, followed by
                // the chosen group names.
                if(groupActionType.equalsIgnoreCase("AddToGroup")){
                    Properties p = new Properties();
                    p.put("ATTRIB_VALUE", "");
                    p.put("ATTRIB_VALUE_COUNT", (long) 1);
                    p.put("DATA_HANDLER_TYPE", 3l);
                    p.put("ATTRIB_LDAP_NAME", "memberOf");
                    p.put("DW_CONTROL_CODE", 1l);
                    list.add(p);
                    fillAttribs(list, "memberOf", inputFromGroupNameList);
                    // A shallow clone is passed, so processDelayTasks can change the table while
                    // the field keeps its domain keys for the next object. The lists inside are
                    // shared.
                    Hashtable<String, ArrayList<Properties>> tempOtherDomainGroups = (Hashtable)addOtherDomainGroups.clone();
                    processDelayTasks(new ArrayList(), new ArrayList(), tempOtherDomainGroups,
                            new Hashtable<String, ArrayList<String>>(), guid, dn, false);
                    if(delayedTaskDO != null && !delayedTaskDO.isEmpty()){
                        message.append(rb.getString("admp.mgmt.delayed_task.audit_msg"));
                    }
                    TechAuditAPI.getInstance().auditGroupModification(loginId, rb.getString("admp.mgmt.user_mgmt.grp_attribs.mgmtname.add_to_group"), getValue(currentObjProperties, Integer.valueOf(2047)), domainName, list, new ArrayList(), new ArrayList(), message.toString(), (Long) auditInfo.get("object_id"), auditDataObj, rb);
                    // When delayed tasks were created, their ids are saved in input under this
                    // object's guid, and input is flagged as having delayed tasks.
                    ArrayList<Long> taskIdList = addDelayedTasks((Long) auditInfo.get("object_id"));
                    if(!taskIdList.isEmpty()){
                        input.put("hasDelayedTask", Boolean.TRUE);
                        Properties delayTaskProps = new Properties();
                        if(input.containsKey("delayTaskProps")){
                            delayTaskProps = (Properties) input.get("delayTaskProps");
                        }
                        delayTaskProps.put(guid, taskIdList);
                        input.put("delayTaskProps", delayTaskProps);
                    }
                } else if(groupActionType.equalsIgnoreCase("RemoveFromGroup")){
                    // The remove audit reuses commitOld's "member" property with this object's DN,
                    // followed by the group names.
                    list = new ArrayList();
                    Properties p = new Properties();
                    p.put("ATTRIB_VALUE", dn);
                    p.put("ATTRIB_VALUE_COUNT", (long) 1);
                    p.put("DATA_HANDLER_TYPE", 3l);
                    p.put("ATTRIB_LDAP_NAME", "member");
                    p.put("DW_CONTROL_CODE", 4l);
                    list.add(p);
                    fillAttribs(list, "memberOf", inputFromGroupNameList);
                    // Same shallow clone as in the add branch, here of the removal table of
                    // foreign group DNs keyed by domain.
                    Hashtable<String, ArrayList<String>> tempOtherDomainGroups = (Hashtable)removeOtherDomainGroups.clone();
                    processDelayTasks(new ArrayList(), new ArrayList(), new Hashtable<String, ArrayList<Properties>>(),
                            tempOtherDomainGroups, guid, dn);
                    TechAuditAPI.getInstance().auditGroupModification(loginId, rb.getString("admp.mgmt.user_mgmt.grp_attribs.mgmtname.remove_from_group"), getValue(currentObjProperties, Integer.valueOf(2047)), domainName, list, new ArrayList(), new ArrayList(), message.toString(), (Long) auditInfo.get("object_id"), auditDataObj, rb);
                    
                }
                // Runs for both action types. For add, it is called after addDelayedTasks has
                // already returned task ids.
                addDelayedTask((Long) auditInfo.get("object_id"));
                // The result entry is found by the guid read from the object's properties.
                updateResult(guid, message.toString(), errorOccurred);
            }
        }
        return message.toString();
    }

    /**
     * This method will be used to setup the nativeProperties
     */
    @Override
    public void setNativeProps() {
        try{
            // The helper gets the action ids set in the constructor and a reference to this commit
            // object. If building it fails, the trace is printed and modifyObjectGroupAttributes
            // keeps its previous value.
            modifyObjectGroupAttributes = new ModifyObjectOrganizationalAttributes(addToGroupActionId, removeFromGroupActionId, clearAllGroupMembershipActionId, this);
            modifyObjectGroupAttributes.setNativeProps();
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
