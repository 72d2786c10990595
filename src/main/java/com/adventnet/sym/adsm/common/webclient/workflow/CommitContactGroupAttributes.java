/*
 * Commits workflow requests that add contacts to, or remove them from, directory groups, and
 * builds each contact's status message and audit record. performTaskWithResultList runs first over
 * the whole batch. It resolves the selected group SIDs and applies one bulk membership change per
 * group in the contacts' domain, storing each outcome in inputVsObject. Groups in other domains
 * are queued in addOtherDomainGroups or removeOtherDomainGroups. commit then runs once per contact
 * and reads those shared fields to count failures and absences, hand other-domain groups to
 * delayed tasks, and write the audit. When the remove-from-all-groups option is set, the batch
 * step only sets oldFlow, and commit falls back to commitOld, which reads the contact's current
 * memberships and removes them one group at a time.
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

public class CommitContactGroupAttributes extends CommitGroupAttributes {

  /**
   * Keyed by group DN, filled by modifyGroup during the batch step (or by the batch step itself when
   * a remove cannot read a group's members) and read by every later commit; each value holds
   * userList and, depending on the outcome, errHdlr with groupSID, handleErrorList, or
   * errorOccurred.
   */
  private HashMap<String,HashMap> inputVsObject=new HashMap<String,HashMap>();
  /**
   * Groups outside the contacts' domain for an AddToGroup request, grouped by the group's domain;
   * filled in performTaskWithResultList and copied into each contact's delayed-task processing in
   * commit.
   */
  private Hashtable<String, ArrayList<Properties>> addOtherDomainGroups = new Hashtable<String,ArrayList<Properties>>();
  /**
   * Group DNs outside the contacts' domain for a RemoveFromGroup request, grouped by domain;
   * commitOld uses its own local table of the same name instead of this field.
   */
  private Hashtable<String, ArrayList<String>> removeOtherDomainGroups= new Hashtable<String,ArrayList<String>>();
  /**
   * Set only when the batch step sees isRemoveAllGroup true; nothing shown resets it, so once set
   * it applies to every later commit on this instance.
   */
  private boolean oldFlow = false;
  /**
   * Sets the inherited report id and the add, remove and remove-from-all action ids to their
   * contact variants.
   */
  public CommitContactGroupAttributes() {
      reportId = ReportsUtil.MODIFY_GROUP_CONTACT_MGMT_REPORT_ID;
      addToGroupActionId = MgmtActionIdConstants.CONTACT_ADDTOGROUP_ACTIONID;
      removeFromGroupActionId = MgmtActionIdConstants.CONTACT_REMOVEFROMGROUP_ACTIONID;
      clearAllGroupMembershipActionId = MgmtActionIdConstants.CONTACT_REMOVEFROMALLGROUP_ACTIONID;
  }
  
/**
 * Removes one contact from groups one at a time and returns the status message, which is also
 * passed to updateResult. It gathers the contact's current memberOf entries and turns the option
 * labels and SID values into removal lists. When isRemoveFromAllGroup is set, it replaces those
 * lists with the groups processRemoveGroupList accepts and counts the rest as failures.
 * Same-domain groups go through ADHandlerForMgmt.modifyGroup per SID, and other-domain groups
 * through removeCrossDomainMemberShip.
 */
@Override
protected String commitOld(HashMap result,HashMap requestActionDetails,Long loginId,AdventNetResourceBundle rb,Hashtable audit_info, DataObject auditDataObj) {
    StringBuffer message        = new StringBuffer();
    String guid = "";
    // Starts true and is cleared only once the removal branch is entered, so a request with no
    // inputs or nothing to remove is reported as an error.
    boolean errorOccured = true;
    domainName = ((String)result.get(10048));
    ArrayList list =new ArrayList();
    try {
        String dn = (String) result.get(10004);
        guid = (String) result.get(10050);
        String groupModifyStatusMessage = "";
        // Only the first AdmpInput is read; its name is the action type, and its options carry
        // group labels and SIDs plus the isRemoveAllGroup flag.
        ArrayList<AdmpInput> inputsDetails = (ArrayList)requestActionDetails.get("MultipleInputs");
        if (!inputsDetails.isEmpty()){
        AdmpInput admpInput = inputsDetails.get(0);
        String groupActionType = admpInput.getName();
        ArrayList<Hashtable> handleErrorList = new ArrayList();
        ArrayList<FcOption> multiInputDetailsList = admpInput.getMultipleInput();
        boolean grpType = admpInput.getIsMultiple();
        boolean isRemoveFromAllGroup=false;

        ArrayList existingGroupSidList = new ArrayList();
        ArrayList existingGroupNameList = new ArrayList();
        // Local table that shadows the field of the same name; processRemoveGroupList fills it
        // with other-domain group DNs keyed by domain.
        Hashtable<String, ArrayList<String>> removeOtherDomainGroups = new Hashtable<String,ArrayList<String>>();
        Hashtable<String, ArrayList<Properties>> addToOtherDomainGroups = new Hashtable<String,ArrayList<Properties>>();
        groupModifyStatusMessage="";
        ArrayList ouList = null;
        Hashtable includeExcludeGroupOUMap = null;
        Long requestMode = 0L;
        // The requester's OU DN list is fetched only when there is a request id and its
        // REQUEST_MODE is 0 or 3; otherwise ouList stays null.
        if (requestId != null) {
            Properties requesterProps = WFRequesterUtil.getRequestProps(requestId);
            requestMode = (Long) requesterProps.get("REQUEST_MODE");
            Long requesterId = (Long) requesterProps.get("REQUESTER_ID");
            if (requestMode.equals(0L) || requestMode.equals(3L)) {
                ouList = WFRequesterUtil.getOUListDN(domainName, requesterId);
            }
        }
        ArrayList memberOfList = new ArrayList();
        // Fills memberOfList with Properties holding distinguishedName and objectSID for each
        // group the contact belongs to; the two parallel lists below keep those values in the same
        // order.
        getExistingMemberOf(memberOfList, domainName, loginId, dn, 1);
        if (memberOfList != null) {
            for (int i = 0; i < memberOfList.size(); i++) {
                Properties memberOfProps = (Properties) memberOfList.get(i);
                existingGroupNameList.add(memberOfProps.get("distinguishedName"));
                existingGroupSidList.add(memberOfProps.get("objectSID"));
            }
        }
        ArrayList removeFromGroupSidList = new ArrayList();
        ArrayList removeFromGroupNameList = new ArrayList();
        ArrayList remGrpList = new ArrayList();
        Hashtable sidVsDnMap = new Hashtable();
        // The isRemoveAllGroup option only sets the flag; every other option adds its value as a
        // SID and its label as a group name.
        for (FcOption fcoption : multiInputDetailsList) {
            if (fcoption.getLabel().equalsIgnoreCase("isRemoveAllGroup")){
                isRemoveFromAllGroup=Boolean.parseBoolean(fcoption.getValue());
                continue;
            }
            removeFromGroupSidList.add(fcoption.getValue());
            removeFromGroupNameList.add(fcoption.getLabel());
        }
        int totalNoOfGroups = 0;
        int actualNoOfGroups = 0;
        // totalNoOfGroups counts every current membership and actualNoOfGroups the ones
        // processRemoveGroupList keeps; for example, 5 memberships with 3 kept later add 2 to the
        // failure count.
        if(isRemoveFromAllGroup){
        ArrayList grouplistProps = memberOfList;
        if (grouplistProps.isEmpty()) {
            message = new StringBuffer(rb.getString("admp.workflow.view_request.stat_msg.contact_not_part_of_any_group"));
        } else {
            removeFromGroupSidList = new ArrayList();
            removeFromGroupNameList = new ArrayList();
            totalNoOfGroups = grouplistProps.size();
            actualNoOfGroups = processRemoveGroupList( grouplistProps,removeFromGroupSidList,removeFromGroupNameList,requestMode, ouList, existingGroupSidList, removeOtherDomainGroups);
        }
        // Maps SID to DN and lists the DN only for memberships chosen for removal, so remGrpList
        // and sidVsDnMap stay empty when the flag is off.
        for (Object propObj: grouplistProps) {
            Properties grpProps = (Properties) propObj;
            String grpSid = grpProps.getProperty("objectSID");
            String grpDN = grpProps.getProperty("distinguishedName");
            if(removeFromGroupSidList.contains(grpSid)){
                sidVsDnMap.put(grpSid, grpDN);
                remGrpList.add(grpDN);
            }
        }
    }
        // Hands the chosen DNs and the other-domain table to processDelayTasks before any direct
        // change is made.
        processDelayTasks(new ArrayList(), remGrpList, addToOtherDomainGroups, removeOtherDomainGroups, guid, dn);
        list = new ArrayList();
        // Audit entry recording the contact DN as a member value with control code 4; fillAttribs
        // later adds the group names under memberOf.
        Properties p = new Properties();
        p.put("ATTRIB_VALUE",dn);
        p.put("ATTRIB_VALUE_COUNT",1L);
        p.put("DATA_HANDLER_TYPE",3L);
        p.put("ATTRIB_LDAP_NAME","member");
        p.put("DW_CONTROL_CODE",4L);
        list.add(p);
        if((removeFromGroupSidList!=null && !removeFromGroupSidList.isEmpty()) || !removeOtherDomainGroups.isEmpty()) {
            // Every DN in sidVsDnMap was in remGrpList when the map was built, so this only drops
            // SIDs whose DN processDelayTasks took out of remGrpList, keeping those groups out of
            // the direct removal.
            Enumeration en = sidVsDnMap.keys();
            while (en.hasMoreElements()) {
                String key = (String) en.nextElement();
                String value = (String)sidVsDnMap.get(key);
                if (remGrpList.contains(value)) {
                    continue;
                }
                removeFromGroupSidList.remove(key);
            }
            handleErrorList = new ArrayList();
        errorOccured=false;   
        int removeFailCount = 0;
        out.log(Level.INFO, "Modifying Group :RemoveFromGroup,  Domain Name : "+domainName);
        
        if((removeFromGroupSidList!=null && !removeFromGroupSidList.isEmpty())){
            // Each SID is removed separately, and a failure is counted without stopping the loop;
            // localized errors feed handleErrorList, while other messages go straight into the
            // text.
            for (int index = 0; index < removeFromGroupSidList.size(); index++) {
                try {
                    ADHandlerForMgmt.modifyGroup(domainName, loginId, (String) removeFromGroupSidList.get(index), dn, list,new ArrayList(), true);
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
            // Compares each group domain's forest with the contact domain's forest so
            // removeCrossDomainMemberShip knows whether the change crosses forests.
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
                        FcExecuteFormFlow.removeCrossDomainMemberShip(loginId, null, groupDomain, otherDomainGroupList, groupDN, dn, isCrossForest);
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
        // An empty error entry stands for the memberships processRemoveGroupList left out, but
        // only when no delayed task was created.
        if(totalNoOfGroups != actualNoOfGroups && (delayedTaskDO == null || delayedTaskDO.isEmpty()) ){
                handleErrorList.add(new Hashtable());
        }
        // Example: a total of 5, an actual of 3 and one failed removal give 1 + (5 - 3) = 3
        // failures for the status text.
        removeFailCount = removeFailCount + (totalNoOfGroups - actualNoOfGroups);
        groupModifyStatusMessage = GroupErrorHandler.handleModifyGroupError(handleErrorList, totalNoOfGroups, rb, removeFromGroupNameList,null,"remove", removeFailCount);
        message.append(groupModifyStatusMessage);
        if (delayedTaskDO != null && !delayedTaskDO.isEmpty()) {
            message.append(rb.getString("admp.mgmt.delayed_task.audit_msg"));
        }
        out.log(Level.INFO, "User Mgmt - Remove from Group Message " + groupModifyStatusMessage);
        
        }else{
          // Reached when nothing is left to remove in either domain, so the contact is reported as
          // not a member.
          out.log(Level.INFO, "Remove group sid list was empty... this should not be the case..severity .. " + dn);
          message.append(rb.getString("admp.workflow.commitrequest.statmsg.contact_not_memberof_msg"));
          
        }
        // Runs whether or not removals happened, so the audit always lists the requested group
        // names under memberOf.
        fillAttribs(list, "memberOf", removeFromGroupNameList);
        TechAuditAPI.getInstance().auditContactModification(loginId, rb.getString("admp.mgmt.user_mgmt.grp_attribs.mgmtname.remove_from_group"), getValue(result, Integer.valueOf(10008)), domainName, list, new ArrayList(), new ArrayList(), message.toString(),(Long)audit_info.get("object_id"),auditDataObj, rb);
        addDelayedTask((Long)audit_info.get("object_id"));
        }
    }catch(Exception e){
    	// Any exception escaping the steps above discards the message built so far and reports the
    	// generic error text instead.
    	e.printStackTrace();
        message = new StringBuffer(rb.getString("admp.workflow.commitrequest.statmsg.error"));
        errorOccured = true;
    }
    // The result row for the contact's GUID is updated; when no input details exist, the message
    // is empty and errorOccured is still true.
    updateResult(guid, message.toString(), errorOccured);
    return message.toString();
    }

    /**
     * Copies each native error entry, cast to Hashtable, into the handler list; a null or empty
     * source adds nothing.
     */
    private void addErrorMsgDetails(ArrayList<Hashtable> handlerErrorMsgList, ArrayList nativeErrorMsgList) {
        if (nativeErrorMsgList == null || nativeErrorMsgList.isEmpty()) {
            return;
        }
        for (Object o : nativeErrorMsgList) {
            handlerErrorMsgList.add((Hashtable) o);
        }
    }

/**
 * Batch step run over all contacts of the request before any commit. It reads the chosen group
 * SIDs and resolves them with GroupHandler. For each group in the contacts' domain, it calls
 * modifyGroup once with every contact that needs changing. Groups in other domains are queued per
 * domain for commit's delayed tasks. With isRemoveAllGroup true, it only sets oldFlow.
 */
@Override
public void performTaskWithResultList(HashMap requestActionDetails,ArrayList resultList,Integer subcategoryId) {
    ArrayList <String> inputGroupSidList = new ArrayList<String>();
    ArrayList<AdmpInput> inputsDetails = (ArrayList)requestActionDetails.get("MultipleInputs");
    if (!inputsDetails.isEmpty()){
    AdmpInput admpInput = inputsDetails.get(0);
    String groupActionType=admpInput.getName();
    boolean isRemoveFromAllGroup = false;
    ArrayList<FcOption> multiInputDetailsList = admpInput.getMultipleInput();
    for (FcOption fcoption : multiInputDetailsList){
          String value= fcoption.getValue();
          if(fcoption.getLabel().equalsIgnoreCase("isRemoveAllGroup")){
              isRemoveFromAllGroup=Boolean.parseBoolean(value);
          }
      // Pattern.matches needs the whole value to match, and the trailing .* accepts any rest, so
      // this keeps values that start with S-; the flag option's value does not match.
      if(Pattern.matches("^S-.*",value)){
        inputGroupSidList.add(fcoption.getValue());
      }
    }
    if(isRemoveFromAllGroup){
        oldFlow=true;
        return;
    }
    ArrayList<String> userDNList = new ArrayList<String>();
    HashMap object = new HashMap();
    // Collects every contact DN; object ends as the last entry, so the domain comes from the last
    // contact, and object stays an empty map when resultList is empty.
    for (Object o : resultList){
      object = (HashMap)o;
      userDNList.add((String)object.get(Integer.valueOf(10004)));
    }
    domainName=getDomainName(object,subcategoryId);
    Hashtable<String, Properties> groupProps = new Hashtable<String, Properties>();
    // With no SIDs, the table stays empty and no group is touched.
    if (!inputGroupSidList.isEmpty()){
      groupProps = GroupHandler.getGroupPropsFromSid(inputGroupSidList);
    }
    Iterator<String> itr = groupProps.keySet().iterator();
    while(itr.hasNext()){
      String key = itr.next();
      Properties groupProp = groupProps.get(key);
      String groupDomain = groupProp.getProperty("DOMAIN_NAME");
      String groupDN = groupProp.getProperty("DISTINGUISHED_NAME");
      String groupGUID = groupProp.getProperty("OBJECT_GUID");
      int groupType = Integer.parseInt(groupProp.getProperty("GROUPTYPE"));
      // Groups in the contacts' domain are changed now; the domain comparison ignores case.
      if(groupDomain.equalsIgnoreCase(domainName)){
        ArrayList<String> attributeList = new ArrayList<String>();
        attributeList.add("member");
        Properties valuesProp = new Properties();
        // If reading the member attribute fails, a remove request records the group as failed for
        // every contact; other requests treat the group as having no members.
        try {
          valuesProp = FcExecuteFormFlow.getObjectProperties(groupGUID, domainName, loginId, attributeList);
        } catch (Exception e) {
          e.printStackTrace();
          if (groupActionType.equalsIgnoreCase("RemoveFromGroup")) {
            HashMap failedGroup = new HashMap();
            failedGroup.put("userList", userDNList);
            failedGroup.put("errorOccurred", "");
            inputVsObject.put(groupDN, failedGroup);
            continue;
          }
        }
        // Filters the contacts against current members: with contacts A, B and C and member B,
        // AddToGroup keeps A and C, and RemoveFromGroup keeps B; any other action type keeps all
        // three.
        ArrayList<String> containedUsersList = valuesProp.containsKey("member")?(ArrayList)valuesProp.get("member"):new ArrayList<String>();
        ArrayList<String> usersForGroup = new ArrayList<String>(userDNList);
        if (groupActionType.equalsIgnoreCase("AddToGroup")){
          usersForGroup.removeAll(containedUsersList);
        }else if(groupActionType.equalsIgnoreCase("RemoveFromGroup")){
          usersForGroup.retainAll(containedUsersList);
        }
        modifyGroup(groupProp, groupDN,usersForGroup,groupActionType);
      } else if ((groupType & 1) == 1) {//No I18N
        continue;
      } else if(groupActionType.equalsIgnoreCase("AddToGroup")){
        // Creates the per-domain list on first use and appends the whole group Properties, which
        // the add path of processDelayTasks later receives.
        ArrayList<Properties> tempList = addOtherDomainGroups.get(groupDomain);
        if (tempList == null) {
          tempList = new ArrayList<Properties>();
          addOtherDomainGroups.put(groupDomain,tempList);
        }
        tempList.add(groupProp);
      } else if(groupActionType.equalsIgnoreCase("RemoveFromGroup")){
        // Remove requests keep only the group DN per domain.
        ArrayList<String> tempList = removeOtherDomainGroups.get(groupDomain);
        if(tempList == null){
          tempList = new ArrayList<String>();
          removeOtherDomainGroups.put(groupDomain, tempList);
        }
        tempList.add(groupDN);
        }
      }
    }
  }
/**
 * Applies one bulk membership change for a single group and stores the outcome in inputVsObject
 * under the group DN, overwriting any earlier entry for that DN. An empty user list skips the call
 * and stores only userList, which commit later counts as the contact being absent. The domain is
 * derived from the group DN, and the last argument selects removal for RemoveFromGroup and
 * addition otherwise.
 */
private void modifyGroup(Properties groupValue,String groupDN,ArrayList usersForGroup ,String groupActionType){
  HashMap usersVsGroup = new HashMap();
  usersVsGroup.put("userList",usersForGroup);
  if (!usersForGroup.isEmpty()) {
    try {
      ArrayList<String> groupSIDList = new ArrayList<String>();
      groupSIDList.add((String) groupValue.get("SID_STRING"));
      NativeError errHdlr = ADHandlerForMgmt.modifyGroupsWithUserDNList(DomainUtil.getDomainNamefromDN(groupDN), loginId, groupSIDList, groupDN, usersForGroup, groupActionType.equalsIgnoreCase("RemoveFromGroup"));
      // The NativeError and group SID are kept so commit can look up each contact's error, falling
      // back to the group-level entry.
      usersVsGroup.put("errHdlr", errHdlr);
      usersVsGroup.put("groupSID", (String) groupValue.get("SID_STRING"));
      logger.log(Level.FINE, "Error while performing group task: {0}",errHdlr.getErrorDetails((String) groupValue.get("SID_STRING")));
    }catch (LocalizedException le) {
      // A localized failure stores its error entries and an empty errorOccurred marker, which
      // flags the error without adding text to the message.
      ArrayList handleErrorList = new ArrayList();
      addErrorMsgDetails(handleErrorList, le.getErrorMsgList());
      usersVsGroup.put("handleErrorList", handleErrorList);
      usersVsGroup.put("errorOccurred","");
    } catch(Exception ex) {
      logger.log(Level.INFO, "Error while performing group task for group: {0}",groupDN);
      // Any other failure stores its message as errorOccurred, which commit appends to each
      // contact's message that does not already contain it.
      usersVsGroup.put("errorOccurred",ex.getMessage() == null ? "" : ex.getMessage());
      }
    }
    inputVsObject.put(groupDN, usersVsGroup);
  }

/**
 * Builds one contact's status, audit and delayed tasks from the outcomes the batch step stored, or
 * delegates to commitOld when oldFlow is set. Across all groups in inputVsObject, it counts the
 * ones that failed and the ones whose change list lacked this contact. It then picks a message
 * from those counts and from how many selected groups were resolved. Other-domain groups go to
 * processDelayTasks through copies of the shared tables.
 */
@Override
protected String commit(HashMap result,HashMap requestActionDetails,Long loginId,AdventNetResourceBundle rb,Hashtable audit_info, DataObject auditDataObj){
  StringBuilder message         = new StringBuilder();
  if(oldFlow){
    message.append(commitOld(result,requestActionDetails,loginId,rb,audit_info,auditDataObj));
  }else{
    String dn = (String) result.get(10004);
    String guid = (String) result.get(10050);
    domainName = ((String)result.get(10048));
    int errorCount = 0;
    int absentCount = 0;
    boolean errorOccurred=true;
    ArrayList<String> inputFromGroupNameList  = new ArrayList<String>();
    // groupUserMap lives in requestActionDetails, so it collects, per group SID, the GUIDs of
    // every contact committed with the same map.
    if(requestActionDetails.get("groupUserMap") == null) {
        requestActionDetails.put("groupUserMap",new HashMap<String, ArrayList<String>>());
    }
    HashMap<String,ArrayList<String>> groupUserMap = (HashMap<String,ArrayList<String>>)requestActionDetails.get("groupUserMap");
    ArrayList<AdmpInput> inputsDetails = (ArrayList)requestActionDetails.get("MultipleInputs");
    if (!inputsDetails.isEmpty()){
      AdmpInput admpInput = inputsDetails.get(0);
      String groupActionType = admpInput.getName();
      ArrayList<FcOption> multiInputDetailsList = admpInput.getMultipleInput();
      // Only options whose value starts with S- count as selected groups; their labels form the
      // names used for counting, messages and the audit.
      for (FcOption fcoption:multiInputDetailsList){
        String value= fcoption.getValue();
          if(Pattern.matches("^S-.*",value)){
            inputFromGroupNameList.add(fcoption.getLabel());
          if(groupUserMap.get(value)== null){
            groupUserMap.put(value, new ArrayList<String>());
          }
          groupUserMap.get(value).add(guid);
        }
      }
      int totalCount = inputFromGroupNameList.size();
      ArrayList<Hashtable> handleErrorList = new ArrayList<Hashtable>();
      // errorOccurred holds each group's generic failure state inside the loop; after the loop it
      // is set from the failures counted for this contact, unless a later branch overrides it.
      for (Map.Entry<String,HashMap> entry : inputVsObject.entrySet()) {
        HashMap groupVsUsers = entry.getValue();
        errorOccurred=groupVsUsers.containsKey("errorOccurred");
        // An exception message is appended only if the text does not already contain it, so one
        // failure shared by many groups appears once.
        if(errorOccurred && !message.toString().contains((String)groupVsUsers.get("errorOccurred"))){
          message.append((String)groupVsUsers.get("errorOccurred"));
        }
        ArrayList userList = (ArrayList) groupVsUsers.get("userList");
        // A localized failure counts once for the group and contributes all its error entries,
        // whether or not the contact was in the change list.
        if (groupVsUsers.containsKey("handleErrorList")) {
          handleErrorList.addAll((ArrayList) groupVsUsers.get("handleErrorList"));
          errorCount = errorCount + 1;
          continue;
        }else if (userList.contains(dn) && !errorOccurred) {
          NativeError errHdlr = (NativeError) groupVsUsers.get("errHdlr");
          Hashtable errorDetails = errHdlr.getErrorDetails(dn);
          if (errorDetails == null) {
            String groupSID = (String) groupVsUsers.get("groupSID");
            errorDetails = errHdlr.getErrorDetails(groupSID);
          }
          if (errorDetails != null && !errorDetails.isEmpty()) {
            handleErrorList.add(errorDetails);
            errorCount = errorCount + 1;
          }
          continue;
        }
        // Reached for a generic failure or when the contact was not in the change list; only the
        // latter counts as absent.
        errorCount = errorCount + 1;
        if(!userList.contains(dn)){
          absentCount=absentCount+1;
          // An absent contact gets a fixed error code entry for add requests and an empty entry
          // for remove requests.
          if(groupActionType.equalsIgnoreCase("AddToGroup")){
            Hashtable errorTable = new Hashtable();
            errorTable.put("ERROR_CODE", "80071392");
            handleErrorList.add(errorTable);
          }else if(groupActionType.equalsIgnoreCase("RemoveFromGroup")){
            handleErrorList.add(new Hashtable());
          }
        }
      }
      errorOccurred = errorCount > absentCount;
      int resolvedCount = inputVsObject.size() + countOtherDomainGroups(addOtherDomainGroups, removeOtherDomainGroups);
      // Example: with two groups selected and the contact already in both under AddToGroup,
      // absentCount 2 equals totalCount 2, so only the already-member text is used; with no
      // selected groups both are 0, and this branch is taken too.
      if (absentCount == totalCount) {
        if (groupActionType.equalsIgnoreCase("AddToGroup")) {
          message.append(rb.getString("admp.workflow.commitrequest.statmsg.contact_already_memberof_msg"));
        } else if (groupActionType.equalsIgnoreCase("RemoveFromGroup")) {
          message.append(rb.getString("admp.workflow.commitrequest.statmsg.contact_not_memberof_msg"));
        }
      } else if (resolvedCount == 0) { //All the group selected wern't fetched properly.
        errorOccurred = false;
        message.append(rb.getString("admp.mgmt.mod_grp_attribs.statmsg.addtogroup_operation_selected_group_not_found"));
      } else if (inputFromGroupNameList.size() > resolvedCount) {
        if (groupActionType.equalsIgnoreCase("AddToGroup")) {
          message.append(rb.getString("admp.mgmt.mod_grp_attribs.statmsg.addtogroup_operation_partial_success")).append(" ");
        } else {
          message.append(rb.getString("admp.mgmt.mod_grp_attribs.statmsg.removegroup_operation_partial_success")).append(" ");
        }
        message.append(rb.getString("admp.mgmt.mod_grp_attribs.statmsg.addtogroup_operation_selected_group_not_found"));  //For some reason.. we could'nt fetch the some selected group Props...
      }else {
        // Otherwise, GroupErrorHandler turns the collected entries and the error count into the
        // per-group summary.
        message.append(GroupErrorHandler.handleModifyGroupError(handleErrorList, totalCount, rb, inputFromGroupNameList, "", groupActionType.equalsIgnoreCase("AddToGroup") ? "add" : "remove", errorCount));
      }     
      ArrayList list = new ArrayList();
      if(groupActionType.equalsIgnoreCase("AddToGroup")){
        // Audit entry for an addition: an empty value under memberOf with control code 1, followed
        // by the group names from fillAttribs.
        Properties p = new Properties();
        p.put("ATTRIB_VALUE", "");//No I18N
        p.put("ATTRIB_VALUE_COUNT", 1L);
        p.put("DATA_HANDLER_TYPE", 3L);//No I18N
        p.put("ATTRIB_LDAP_NAME", "memberOf");
        p.put("DW_CONTROL_CODE",1L);//No I18N
        list.add(p);
        fillAttribs(list, "memberOf", inputFromGroupNameList);
        // Hashtable.clone is shallow, so processDelayTasks gets its own table and cannot remove
        // domains from the field the next contact reads, while the per-domain lists are still
        // shared.
        Hashtable<String, ArrayList<Properties>> tempOtherDomainGroups = (Hashtable<String, ArrayList<Properties>>)addOtherDomainGroups.clone();
        processDelayTasks(new ArrayList(), new ArrayList(), tempOtherDomainGroups, new Hashtable<String, ArrayList<String>>(), guid, dn,false);
        if (delayedTaskDO != null && !delayedTaskDO.isEmpty()) {
            message.append(rb.getString("admp.mgmt.delayed_task.audit_msg"));
        }
        TechAuditAPI.getInstance().auditContactModification(loginId,
            rb.getString("admp.mgmt.user_mgmt.grp_attribs.mgmtname.add_to_group"),
            getValue(result, Integer.valueOf(10008)), domainName, list, new ArrayList(),
            new ArrayList(), message.toString(), (Long) audit_info.get("object_id"), auditDataObj, rb);
        // Delayed task ids created for this contact are stored under its GUID in delayTaskProps;
        // hasDelayedTask is set only when at least one exists.
        ArrayList<Long> taskIdList = addDelayedTasks((Long) audit_info.get("object_id"));
        if (!taskIdList.isEmpty()) {
        requestActionDetails.put("hasDelayedTask", true);
        Properties delayTaskProps = new Properties();
        if (requestActionDetails.containsKey("delayTaskProps")) {
        delayTaskProps = (Properties) requestActionDetails.get("delayTaskProps");
        }
        delayTaskProps.put(guid, taskIdList);
        requestActionDetails.put("delayTaskProps", delayTaskProps);
        }

      }else if(groupActionType.equalsIgnoreCase("RemoveFromGroup")){
        list=new ArrayList();
        // Audit entry for a removal: the contact DN as a member value with control code 4,
        // followed by the group names.
        Properties p = new Properties();
        p.put("ATTRIB_VALUE", dn);
        p.put("ATTRIB_VALUE_COUNT", 1L);
        p.put("DATA_HANDLER_TYPE", 3L);//No I18N
        p.put("ATTRIB_LDAP_NAME", "member");//No I18N
        p.put("DW_CONTROL_CODE",4L);//No I18N
        list.add(p);
        fillAttribs(list, "memberOf", inputFromGroupNameList);
        Hashtable<String, ArrayList<String>> tempOtherDomainGroups = (Hashtable<String, ArrayList<String>>)removeOtherDomainGroups.clone();
        // Remove requests pass a copy of removeOtherDomainGroups through the six-argument
        // processDelayTasks, and no delayed-task text is added to the message on this path.
        processDelayTasks(new ArrayList(), new ArrayList(), new Hashtable<String, ArrayList<Properties>>(), tempOtherDomainGroups, guid, dn);
        TechAuditAPI.getInstance().auditContactModification(loginId,
            rb.getString("admp.mgmt.user_mgmt.grp_attribs.mgmtname.remove_from_group"),
            getValue(result, Integer.valueOf(10008)), domainName, list, new ArrayList(), new ArrayList(), message.toString(),(Long)audit_info.get("object_id"),auditDataObj, rb);
      }
    // Runs for both action types after the audit; the result row for the contact's GUID then takes
    // the final message and error flag.
    addDelayedTask((Long)audit_info.get("object_id"));
    updateResult(guid, message.toString(), errorOccurred);
   }
  }
  // In the new flow, an empty input list skips all of the above, so an empty message is returned
  // without calling updateResult.
  return message.toString();
  }
}
