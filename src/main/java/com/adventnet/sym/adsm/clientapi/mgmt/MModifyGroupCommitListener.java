/*
 * Applies group-membership changes (add to groups, remove from groups, remove from all groups, set
 * the primary group) to a batch of user or computer directory objects sent with a request. The
 * constructor reads the requested groups and object type once. For every entry in inputFormat,
 * commitMobileRequest calls commit, which runs addRemoveGroups: it resolves the object, checks
 * delegation, makes same-domain changes at once, queues other-domain or very large changes as
 * background-task rows in delayedTaskDO, audits, and returns a result JSON. checkAuthorization
 * must run before committing because it fills domainVsIds, which every later per-action check
 * reads. A second path goes through the overridden hooks, where setNativeProps creates the
 * ModifyObjectGroupAttributes helper that the other hooks delegate to and completeADActions writes
 * out the collected results.
 */
package com.adventnet.sym.adsm.clientapi.mgmt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.api.APIRequestsCountHandler;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationTrigger;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.metrack.METrackerConstantsUtil;
import com.adventnet.sym.adsm.common.server.metrack.ModuleFeatureCountsHandler;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.SidTableUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.api.ADMPAPIUtil;
import com.adventnet.sym.adsm.common.webclient.bulkMgmt.ModifyObjectGroupAttributes;
import com.adventnet.sym.adsm.common.webclient.groups.GroupErrorHandler;
import com.adventnet.sym.adsm.common.webclient.usermanagement.MgmtActionIdConstants;
import com.adventnet.sym.adsm.common.webclient.util.AuthTokenUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request-scoped listener: the parsed group lists, authorization map and action ids are set up
 * once per request and shared by every object the batch processes.
 */
public class MModifyGroupCommitListener extends MobileCommitListener {

    /**
     * Groups to add, parsed from the addGroup parameter. Entries may be JSON objects carrying
     * distinguishedName and groupName or sAMAccountName, or plain strings of the form name or
     * name\domain. The same list is applied to every object in the batch.
     */
    JSONArray addGroup = new JSONArray();
    /**
     * Groups to remove, parsed from removeGroup; JSON entries are resolved by groupName or
     * sAMAccountName, string entries by sAMAccountName or taken as a DN.
     */
    JSONArray removeGroup = new JSONArray();
    /**
     * Stays empty unless a primary group was requested and passed the group-type check;
     * addRemoveGroups skips the primary-group step when it has no keys.
     */
    JSONObject primaryGroup = new JSONObject();
    /**
     * Domain-to-action map copied from the auth object by checkAuthorization; until that runs it
     * is an empty table, so every ClientUtil.checkAuthorization call in addRemoveGroups sees no
     * granted actions.
     */
    Hashtable domainVsIds = new Hashtable();
    /**
     * Set by the constructor when the requested primary group has a type other than the two
     * accepted ones; commitMobileRequest then appends a cannot-set notice to every object's status
     * message.
     */
    private boolean isInvalidPrimaryGrp = false;
    /**
     * True only when the isRemoveFromAllGroup parameter reads true in any letter case, since the
     * Boolean string constructor treats null and any other text as false.
     */
    Boolean isRemoveFromAllGroup = false;


    /* Variables to check group authorization based on include and exclude group OU */
    public ArrayList groupIncludeList = null;
    /**
     * Filled by populateIncludedAndExcludedGroup and passed to HelpdeskUtil.isAuthorizedGroup;
     * being fields, they keep the values from the last object that requested a group operation and
     * stay null if none did.
     */
    public ArrayList groupExcludeList = null;

    
    /**
     * These action ids and the error text, report id and table below are chosen by initVariables,
     * user values first and computer values when the object type is computer.
     */
    Long modifyGroupAttrs;
    Long addToGroupActionId;
    Long primaryGroupActionId;
    Long removeFromGroupActionId;
    Long removeFromAllGroupActionId;
    String unableToModifyText;
    
    /**
     * Table read after a failed removal to fetch the object's PRIMARY_GROUP_ID by distinguished
     * name.
     */
    String baseTableName;

    protected static Logger logger = Logger.getLogger("ADMangLogger");
    
    //API
    protected Long apiId;
    /**
     * Together with apiId, picked by initVariables from the addToGroup request attribute and the
     * object type; used to check the API limit and to update API and feature usage counts after a
     * success.
     */
    protected String featureName;
    
    /**
     * Action ids performed, appended once per object per operation, so a batch can hold repeats;
     * handed to the orchestration trigger.
     */
    protected ArrayList actionIdList = new ArrayList();
    
    /**
     * Created only by setNativeProps; the hook methods that delegate to it fail with a
     * NullPointerException if that has not run.
     */
    protected ModifyObjectGroupAttributes modifyObjectGroupAttributes = null;
    
    /**
     * Result objects from postADActions keyed by distinguished name, so a second result for the
     * same DN replaces the first; completeADActions writes them to outputFormat.
     */
    Map<String, JSONObject> userDNvsResultObj = new HashMap<>();
    
    /**
     * Reads the object type, selects ids through initVariables, then parses the group parameters.
     * A JSONException is rethrown; any other exception inside the try block is only printed, so the
     * listener can be left with some group lists unparsed and without the bulk details from
     * initDetailsForBulk.
     */
    public MModifyGroupCommitListener(HttpServletRequest request) throws Exception {
        super(request);
        if(request.getParameter("objectType") != null){
            setObjectType(request.getParameter("objectType"));
        }
        // A URI containing Computers forces the computer type even over an explicit objectType
        // parameter.
        String requestURI=request.getRequestURI();
        if(requestURI.contains("Computers")){
           setObjectType("computer");
        }
        
        // Must run after the object type is settled, because it branches on isComputerObject.
        initVariables();
        
        try {
            String removeGroupStr = request.getParameter("removeGroup");
            if (removeGroupStr != null && !removeGroupStr.equals("")) {
                removeGroup = new JSONArray(removeGroupStr);
            }

            String primaryGroupStr = request.getParameter("primaryGroup");
            if (primaryGroupStr != null && !primaryGroupStr.equals("")) {
                try{
                    // The group is looked up with the raw parameter text before it is known
                    // whether that text is JSON or a plain name.
                    Properties primaryGrpDetails = getGroupDetails(primaryGroupStr);
                    String grpType = GroupHandler.getGroupType(primaryGrpDetails.getProperty("DISTINGUISHED_NAME"));
                    if(grpType != null && !grpType.equals("") && (!grpType.equals("-2147483646")) && !grpType.equals("-2147483640")) { //Only these group types can be set as primary group
                        // primaryGroup is then left empty, so no primary-group operation runs for
                        // any object in the batch.
                        isInvalidPrimaryGrp = true;
                    }else{
                        primaryGroup = new JSONObject(primaryGroupStr);
                    }
                   
                }catch(JSONException ex){
                    // Text that is not JSON is treated as a plain group name, so primaryGroup
                    // still gets a primaryGroupName key.
                    primaryGroup.put("primaryGroupName", primaryGroupStr);
                }
            }

            String addGroupStr = request.getParameter("addGroup");
            if (addGroupStr != null && !addGroupStr.equals("")) {
                addGroup = new JSONArray(addGroupStr);
                // Only runs when a primary group was requested, so the same group is not both
                // added as a member and set as primary.
                if (primaryGroupStr != null && !primaryGroupStr.equals("")) {
                    removePrimaryGroupFromAddGroup();
                }
            }
            
            isRemoveFromAllGroup = new Boolean(request.getParameter("isRemoveFromAllGroup"));
            Row reportRow = ReportHandler.getReportDetailsRow(reportId);

            // The report row for the id chosen in initVariables feeds the bulk setup in the
            // superclass.
            super.initDetailsForBulk(reportRow, true);
        } catch (JSONException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    
    /**
     * To initialize the required variables
     */
    private void initVariables() {

      // User defaults are set first and overwritten as a whole for computers, so every id, text
      // and table stays consistent with the object type; apiId and featureName are then picked
      // from the addToGroup request attribute.
      reportId = ReportsUtil.MODIFY_GROUP_USER_MGMT_REPORT_ID.intValue();
          addToGroupActionId = MgmtActionIdConstants.USER_ADDTOGROUP_ACTIONID;
          primaryGroupActionId = MgmtActionIdConstants.USER_PRIMARYGROUP_ACTIONID;
          removeFromGroupActionId = MgmtActionIdConstants.USER_REMOVEFROMGROUP_ACTIONID;
          removeFromAllGroupActionId = MgmtActionIdConstants.USER_REMOVEFROMALLGROUP_ACTIONID;
          unableToModifyText = rb.getString("admp.mgmt.user_mgmt.grp_attribs.statmsg.Unable_to_modify_user_error");
          baseTableName = "ADSMUserGeneralDetails";
          modifyGroupAttrs = MgmtActionIdConstants.MODIFY_USER_GROUP_ATTRIBUTES;
          
          
          if(isComputerObject()){
        	  reportId = ReportsUtil.MODIFY_GROUP_COMPUTER_MGMT_REPORT_ID.intValue();
       		  addToGroupActionId = MgmtActionIdConstants.COMPUTER_ADDTOGROUP_ACTIONID;
       	      primaryGroupActionId = MgmtActionIdConstants.COMPUTER_PRIMARYGROUP_ACTIONID;
       	      removeFromGroupActionId = MgmtActionIdConstants.COMPUTER_REMOVEFROMGROUP_ACTIONID;
       	      removeFromAllGroupActionId = MgmtActionIdConstants.COMPUTER_REMOVEFROMALLGROUP_ACTIONID;
       	      unableToModifyText = rb.getString("client.computermanagement.ModifyComputersGeneral.unable_to_modify_the_computer_error");
       	      baseTableName = "ADSMComputerGeneralDetails";
       	      modifyGroupAttrs = MgmtActionIdConstants.MODIFY_COMPUTER_GROUP_ATTRIBUTES;
        	  
          }
        
        // Read with getAttribute, so a query parameter of the same name has no effect; only the
        // exact value true selects the add-to-group API id.
        String isAddToGroupAPICall = (String)request.getAttribute("addToGroup");//No I18N
        if(isUserObject()){
        	if (isAddToGroupAPICall != null && isAddToGroupAPICall.equals("true")) { //No I18N
	            apiId = APIRequestsCountHandler.ADD_USERS_TO_GROUP;
	            featureName = "admp.mgmt.user_mgmt.mgmtname.add_users_to_group_api"; //No I18N
	        } else {
	            apiId = APIRequestsCountHandler.REMOVE_USERS_FROM_GROUP;
	            featureName = "admp.mgmt.user_mgmt.mgmtname.remove_users_from_group_api"; //No I18N
	        }
        } else {
        	if(isAddToGroupAPICall != null && isAddToGroupAPICall.equals("true")) { //No I18N
        		apiId = APIRequestsCountHandler.ADD_COMPUTERS_TO_GROUP;
        		featureName = "admp.mgmt.comp_mgmt.mgmtname.add_computers_to_group_api"; //No I18N
        	} else {
        		apiId = APIRequestsCountHandler.REMOVE_COMPUTERS_FROM_GROUP;
        		featureName = "admp.mgmt.comp_mgmt.mgmtname.remove_computers_from_group_api"; //No I18N
        	}
        }
    }
    
    /**
     * Hands the four action ids and this listener to the helper; setNativeProps calls it before
     * any other delegating hook.
     */
    public void initModifyObjectGroupAttributesObject(){
    	modifyObjectGroupAttributes = new ModifyObjectGroupAttributes(addToGroupActionId, removeFromGroupActionId, primaryGroupActionId, removeFromAllGroupActionId, this);
    }
    
    
    /**
     * To check whether the modify group options are authorized for the specified domain 
     */
    public boolean checkAuthorization() {
        // A missing auth object or any other exception is printed and the method answers false.
        boolean isAuthorized = false;
        try {
            ADMPAuthObject admpAuthObject = (ADMPAuthObject) request.getAttribute("ADMP_AUTH_OBJECT");
            // Side effect relied on later: the stored map is what addRemoveGroups uses for the
            // primary-group, remove, remove-all and add checks.
            domainVsIds = admpAuthObject.getDomainActionMap();
            isAuthorized = ClientUtil.checkAuthorization(domainVsIds, domainName, modifyGroupAttrs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isAuthorized;
    }
    
    
    /**
     * 1. To trigger commit to modify the user
     * 2. Invoke audit at the time of modify user
     */
    public void commitMobileRequest(){
        
        // Processes each input object in order and appends one result per object to outputFormat,
        // then starts orchestration and notifications for the collected audit ids. A JSONException
        // ends the whole batch at that point, leaving later objects unprocessed and no
        // notifications sent.
        try {
            // auditIdList and orchAuditObjectIdList receive every audited object;
            // auditObjectIdList receives only objects where at least one operation succeeded;
            // objectOUList collects distinct OUs.
            ArrayList<Long> auditIdList = new ArrayList();
            ArrayList<Long> auditObjectIdList = new ArrayList();
            ArrayList<Long> orchAuditObjectIdList = new ArrayList();
            ArrayList<String> objectOUList = new ArrayList();
            // Insertion-ordered map from object GUID to OU name; a repeated GUID keeps its first
            // position but takes the later OU.
            LinkedHashMap<String, String> guidOUName = new LinkedHashMap();
            StringBuffer msg=null;

            int size = inputFormat.length();

            for (int i = 0; i < size; i++) {
                JSONObject jsonObj = inputFormat.getJSONObject(i);
                JSONObject singleResultJsonFormat = commit(jsonObj, auditIdList, auditObjectIdList, objectOUList, orchAuditObjectIdList);
                singleResultJsonFormat.optString("status");
                String objectGUID=singleResultJsonFormat.optString("objectGUID");
                String ouName=singleResultJsonFormat.optString("ouName");
                guidOUName.put(objectGUID,ouName);
                if(isInvalidPrimaryGrp){
                    Object statusMessage = singleResultJsonFormat.get("statusMessage");
                    // The status message that addRemoveGroups sets is normally the StringBuffer
                    // itself, so the notice is appended to that same buffer; any other value is
                    // copied into a new one.
                    msg = statusMessage instanceof StringBuffer ? (StringBuffer) statusMessage : new StringBuffer(String.valueOf(statusMessage));
                    // Uses the raw primaryGroup parameter, which may be JSON text rather than a
                    // bare name.
                    msg.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt_add_user_to_group.cannot_set_primary_group"), request.getParameter("primaryGroup")));
                    singleResultJsonFormat.remove("statusMessage");   
                    singleResultJsonFormat.put("statusMessage",msg);
                }
                outputFormat.put(singleResultJsonFormat);
            }
            // Object type id and layout view passed to notifications and orchestration differ
            // between users and computers.
            Integer userObjectId=1;
            Long viewId=FcExecuteActionConstants.BUC_LAYOUT_VIEW_ID;
            if(isComputerObject()){
               userObjectId=3;
               viewId=FcExecuteActionConstants.BCPC_LAYOUT_VIEW_ID;
            }
            // delayedTaskDO (the inherited one that addDelayedTask queues and clears) holds only
            // the last object's rows, so rows it left unqueued keep the orchestration from
            // starting for the batch, including its earlier objects.
            if(!orchAuditObjectIdList.isEmpty() && (delayedTaskDO == null || delayedTaskDO.isEmpty())){
                sIMFLogger.log(Level.INFO, "Orchestration triggered with report Id :: "+reportId+" :: 1004");
                OrchestrationTrigger  orchestrationTrigger = new OrchestrationTrigger(auditIdList, orchAuditObjectIdList, guidOUName, userObjectId, new Hashtable(), loginId, reportId, actionIdList, domainName, rb);
                orchestrationTrigger.start();
            }
            // Notifications and custom actions run only when some object had at least one
            // successful operation.
            if(!auditObjectIdList.isEmpty()){
               triggerNotification(auditIdList, auditObjectIdList,userObjectId, null, reportId,viewId, objectOUList);
               triggerCustomAction(auditObjectIdList, userObjectId, null, reportId,objectOUList);
           }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
     /**
      * Thin wrapper: the freshly built JSONObject is discarded and the result of addRemoveGroups
      * is returned.
      */
     public JSONObject commit(JSONObject jsonObj, ArrayList<Long> auditIdList, ArrayList<Long> auditObjectIdList, ArrayList<String> objectOUList, ArrayList<Long> orchAuditObjectIdList) {
        JSONObject singelResultJsonFormat=new JSONObject();
        singelResultJsonFormat=addRemoveGroups(jsonObj, auditIdList, auditObjectIdList, objectOUList, orchAuditObjectIdList);
        return singelResultJsonFormat;
    }
     
    /**
     * Sets the primary group, removes and adds group memberships of a single object and audits the result.
     */
    public JSONObject addRemoveGroups(JSONObject userInputData, ArrayList<Long> auditIdList, ArrayList<Long> auditObjectIdList, ArrayList<String> objectOUList, ArrayList<Long> orchAuditObjectIdList) {

        // Every exit path puts a status of 1 or 0 and a statusMessage here, which
        // commitMobileRequest relies on when it reads statusMessage.
        JSONObject singleResultJsonFormat = new JSONObject();

        ArrayList modifiedMemberOfValues = new ArrayList();
        ArrayList modifyMembersList = new ArrayList();

        ArrayList invalidGroups = new ArrayList();
        ArrayList unAuthorizedGroups = new ArrayList();

        String userPrincipalName, sAMAccountName, userDN, sid, guid;
        String fullName="";
        try {
            int errorFlag = 0;

            // Reset per object so that the emptiness test after processDelayedTasks reflects only
            // this object's queued rows.
            delayedTaskDO = CommonUtil.getPersistence().constructDataObject();
            
            //converting  all obj values to String
            for (String key : userInputData.keySet()) {
                Object value = userInputData.get(key); 
                // Values become strings so the getString calls below work on numeric or boolean
                // input too; only existing keys are replaced during the iteration.
                userInputData.put(key, String.valueOf(value));
               
            }
            
            // Fast path: when the caller already supplied the identity attributes no directory
            // lookup is made. objectGUID is read with getString as well, so a missing GUID throws
            // into the outer catch and yields the unable-to-modify result.
            if (userInputData.has("sAMAccountName") && userInputData.has("userPrincipalName") && userInputData.has("objectSID") && userInputData.has("distinguishedName")) {
                sAMAccountName = userInputData.getString("sAMAccountName");
                userPrincipalName = userInputData.getString("userPrincipalName");
                sid = userInputData.getString("objectSID"); //In comp case sid will be computer sid
                userDN = userInputData.getString("distinguishedName");
                guid = userInputData.getString("objectGUID");
                singleResultJsonFormat.put("objectGUID",guid);
                
            } else {
                if(isUserObject()){
                    // Lookup from the remaining input attributes; an ERROR entry ends processing
                    // before any audit record is made.
                    Properties userProperties = getUserDetails(userInputData);
                    if(userProperties.get("ERROR") != null) {
                        singleResultJsonFormat.put("status", "0");
                        singleResultJsonFormat.put("statusMessage", userProperties.get("ERROR"));

                        logger.log(Level.INFO,"Finished executing addRemoveGroups in MModifyGroupCommitListener: singleResultJsonFormat " + singleResultJsonFormat);
                        return singleResultJsonFormat;
                    }
                    sAMAccountName = (String) userProperties.get("SAM_ACCOUNT_NAME");
                    userPrincipalName = (String) userProperties.get("LOGON_NAME");
                    sid = (String) userProperties.get("SID_STRING");

                    userDN = (String) userProperties.get("DISTINGUISHED_NAME");
                    guid = (String) userProperties.get("OBJECT_GUID");
                    singleResultJsonFormat.put("objectGUID",(String) userProperties.get("OBJECT_GUID"));
                } else {
                    Properties computerProperties = getComputerDetails(userInputData);
                    if(computerProperties.get("ERROR") != null) {
                        singleResultJsonFormat.put("status", "0");
                        singleResultJsonFormat.put("statusMessage", computerProperties.get("ERROR"));
                        
                        logger.log(Level.INFO,"Finished executing addRemoveGroups in MModifyGroupCommitListener: singleResultJsonFormat " + singleResultJsonFormat);
                        return singleResultJsonFormat;
                    }
                    
                    sAMAccountName = (String) computerProperties.get("SAM_ACCOUNT_NAME");
                    sid = (String) computerProperties.get("SID_STRING");
                    singleResultJsonFormat.put("objectGUID",(String) computerProperties.get("OBJECT_GUID"));
                    userDN = (String) computerProperties.get("DISTINGUISHED_NAME");
                    guid = (String) computerProperties.get("OBJECT_GUID");
                    // For computers the computer name stands in as the principal name in the
                    // result and in computer audit entries.
                    userPrincipalName = (String) computerProperties.get("COMPUTER_NAME");
                }
            }
    		
		// Display name for the audit: the name attribute, else sAMAccountName, else empty.
		if(userInputData.has("name")){
                    fullName = userInputData.getString("name");
                }else if(userInputData.has("sAMAccountName")){
                    fullName = userInputData.getString("sAMAccountName");
                }
            singleResultJsonFormat.put("sAMAccountName", sAMAccountName);

            //check for user delegation
            ADMPAuthObject authObject = (ADMPAuthObject)request.getAttribute("ADMP_AUTH_OBJECT");

            // Delegated OU and exclude map for the modify-group-attributes action; it is reused
            // later to check each group before removal.
            HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, modifyGroupAttrs, authObject);

            // Objects outside the delegated OUs are rejected before any audit record is created.
            boolean isAuthorized = HelpdeskUtil.isAuthorizedObject(userDN, ouAndExcludeMapForAction);

            if (!isAuthorized) {
                singleResultJsonFormat.put("status", "0");
                singleResultJsonFormat.put("statusMessage", rb.getString("admp.mgmt.common.statmsg.access_denied"));

                logger.log(Level.INFO,"Finished executing addRemoveGroups in MModifyGroupCommitListener: singleResultJsonFormat " + singleResultJsonFormat);
                return singleResultJsonFormat;
            }

            Hashtable audit_info = new Hashtable();
            String hostId = request.getRemoteHost();
            // A null remote host is recorded as Mobile.
            hostId = (hostId == null) ? "Mobile" : hostId;

            DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
            String moduleUsed = getModule();
            
            String authTokenUsed=null;
            if(authToken!=null){
               // Only a masked form is audited: the first four characters and the characters at
               // positions 31 to 35 around a run of asterisks. The token must be at least 36
               // characters long; a shorter one throws and the object ends in the outer catch.
               authTokenUsed=authToken.substring(0,4)+"******************"+authToken.substring(31,36);
             }
            // Audit header and object rows are built in auditDataObj in memory and persisted only
            // near the end, once the outcome is known.
            Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, authTokenUsed, reportId, auditDataObj, rb, moduleUsed);
            auditIdList.add(audit_id);

            Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, null, null, sAMAccountName, guid, domainName, auditDataObj, objectType, true);
            audit_info.put("object_id", object_id);
            // Added before the API-limit check, so objects stopped by the limit still reach the
            // orchestration list.
            orchAuditObjectIdList.add(object_id);

            String ouName;
            String status = "";
            String groupModifyStatusMessage = "";
            singleResultJsonFormat.put("objectSID", sid);
            singleResultJsonFormat.put("userPrincipalName", userPrincipalName);
            // The OU name feeds both the notification OU list and the ouName field that
            // commitMobileRequest maps by GUID.
            ouName = DirectoryObjectUtil.getOUNameFromDN(userDN);
            
            //Getting objectOUList, this list is needed for triggering notification
            if(!objectOUList.contains(ouName)){
               objectOUList.add(ouName);
            }

            singleResultJsonFormat.put("ouName", ouName);
            
            /* This is to check whether API limit is exceeded or not */
            if (hasAPILimitExceeded(apiId)) {
                // On this return the audit rows already built in auditDataObj are never persisted.
                singleResultJsonFormat.put("status", "0");
                singleResultJsonFormat.put("statusMessage", rb.getString("admp.api.mgmt.api_limit_exceeded"));
                logger.log(Level.INFO,"Finished executing addRemoveGroups in MModifyGroupCommitListener: singleResultJsonFormat " + singleResultJsonFormat);
                return singleResultJsonFormat;
            }

            StringBuffer message = new StringBuffer();
            ArrayList<String> addToGroupList = new ArrayList();
            ArrayList<String> removeGrpDNList = new ArrayList();
            Hashtable sidVsDnMap = new Hashtable();
            
            Hashtable<String, ArrayList<Properties>> addToOtherDomainGroups = new Hashtable();   // domainName vs list of groups (each group will be in properties)
            Hashtable<String, ArrayList<String>> removeOtherDomainGroups = new Hashtable(); // domainName vs list of groups (each group will be in dn)
            
            // The removal SID, display-name and plain-name lists are filled together, one entry
            // each per group, because the remove step reads the name lists at the SID list's
            // index.
            ArrayList addToGroupNameList = new ArrayList();
            ArrayList removeFromGroupSidList = new ArrayList();
            ArrayList removeFromGroupNameList = new ArrayList();
            ArrayList removeFromGroupNames = new ArrayList();
            
            // System parameter deciding whether the include and exclude group OUs are computed
            // with OU-based delegation.
            Boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));

            /* Populate the included and excluded group OUs when any group operation is requested */
            if (isRemoveFromAllGroup || addGroup.length() > 0 || removeGroup.length() > 0) {
                // Uses the add-to-group action id even when only removal is requested.
                populateIncludedAndExcludedGroup(domainName, loginId,isOUDelegation, authObject);
            }
            
            // Lower-cased DNs of authorized add candidates, later matched against the groups the
            // lookup can resolve.
            ArrayList<String> dnList = new ArrayList<String>();
            
            for (int i = 0; i < addGroup.length(); i++) {
                String groupDN = "";  
                String groupName="";
                
                Object addGroupObj = addGroup.get(i);
                
                if(addGroupObj instanceof JSONObject){
                    JSONObject addGroupJSON = (JSONObject)addGroupObj;
                    // JSON entries must carry distinguishedName; the name is only used for
                    // messages.
                    groupDN = (String) addGroupJSON.get("distinguishedName");
                   
                    if(addGroupJSON.has("groupName"))
                        groupName = (String) addGroupJSON.get("groupName");
                    else if (addGroupJSON.has("sAMAccountName"))
                        groupName = (String) addGroupJSON.get("sAMAccountName");
                } else if (addGroupObj instanceof String){
                     groupName = addGroupObj.toString();
                     String domainNameFromUPN=null;
                     // A name\domain string is split on the backslash: for Sales\corp.example,
                     // groupName becomes Sales and the lookup is limited to corp.example.
                     if(groupName.contains("\\")){
                        String[] arr = groupName.split("\\\\");
                        domainNameFromUPN = arr[1];
                        groupName = arr[0]; 
                     }
         
                    Properties groupProp=getGroupDetails("SAM_ACCOUNT_NAME",groupName,domainNameFromUPN);
                    groupDN= (String)groupProp.get("DISTINGUISHED_NAME");
                    // Unknown names are still accepted when the text itself is a valid DN;
                    // otherwise the group is reported as not found and skipped.
                    if(groupDN == null){
                             if(StrUtil.isValidDN(groupName)){
                                groupDN = groupName;
                             } else{
                                    invalidGroups.add(groupName);
                                    continue;
                             }
                     }
                    
                    
                }
                
                // Authorization uses the delegation map of the group's own domain together with
                // the include and exclude group OUs; refused groups are reported but not counted
                // as operations.
                String groupDomain = DomainUtil.getDomainNamefromDN(groupDN);
                boolean isAuthorizedWithGrpDN = HelpdeskUtil.isAuthorizedGroup(groupIncludeList, groupExcludeList, HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(groupDomain, addToGroupActionId, authObject), loginId, groupDN);                                                                                                             
                if (!isAuthorizedWithGrpDN) {
                    unAuthorizedGroups.add(groupName);
                    logger.log(Level.INFO,"Not Authorized Group- " + groupDN);
                    continue;
                }else{
                    dnList.add(groupDN.toLowerCase());
                }
            }
            
            // Resolves all candidate DNs in one cross-forest call; each DN that comes back is
            // taken out of dnList, so whatever remains afterwards could not be resolved.
            Hashtable groupProps=GroupHandler.getGroupsPropFromDN(domainName,loginId, dnList,"cross-forest");
            if(!groupProps.isEmpty()){
            	Iterator itr=groupProps.keySet().iterator();
                while(itr.hasNext()) {
                    String groupDN = (String)itr.next();
                    dnList.remove(groupDN);
                    Properties grpProps=(Properties)groupProps.get(groupDN);
                    String groupDomain=grpProps.getProperty("DOMAIN_NAME");
                    int groupType=(Integer)grpProps.get("GROUPTYPE");
                    
                    // Groups outside the object's domain are never added directly; depending on
                    // the group-type bit test they are queued for processDelayedTasks or reported
                    // as not found.
                    if (!groupDomain.equalsIgnoreCase(domainName)) {
                        if ((groupType & 1) != 1) { // Groups of other domains are added through a delayed task
                            ArrayList tempList = addToOtherDomainGroups.get(groupDomain);
                            if(tempList == null){
                                tempList = new ArrayList();
                                addToOtherDomainGroups.put(groupDomain, tempList);
                            }
                            tempList.add(grpProps); 
                         continue;
                        } else{
                          invalidGroups.add(groupDN);
                          continue;
                        }
                    }
                    addToGroupList.add(groupDN);
                    // Display form is the group name followed by its OU in brackets, for example
                    // Sales[Finance].
                    String groupName=grpProps.getProperty("GROUP_NAME")+"["+grpProps.getProperty("OU_NAME")+"]";
                    addToGroupNameList.add(groupName);
                        
                }
            }
            
            // Leftover DNs count as not found when the lookup returned nothing at all, and as
            // unauthorized when it resolved at least one other group.
            if(!dnList.isEmpty()){
            	if(groupProps.isEmpty()){
            		for(String groupDN : dnList){
            			 invalidGroups.add(StrUtil.getNameFromDN(groupDN));
            		}
            	}else{
            		for(String groupDN : dnList){
            			unAuthorizedGroups.add(StrUtil.getNameFromDN(groupDN));
            		}
            	}
            }
            
            /* Collect the DNs of the groups to remove */
            for (int i = 0; i < removeGroup.length(); i++) {
                String groupSID = "";
                String groupName="";
                String groupDN = "";
                
                Object removeGroupObj=removeGroup.get(i);
                // For JSON entries the DN comes from a lookup by groupName, else by
                // sAMAccountName; with neither key the DN stays empty and is still queued.
                if(removeGroupObj instanceof JSONObject){
                    JSONObject removeGroupJSON=(JSONObject)removeGroupObj;
                    groupSID=(String)removeGroupJSON.get("SID");
                    if(removeGroupJSON.has("groupName")){
                      groupName = (String)removeGroupJSON.get("groupName");
                      Properties groupProp=getGroupDetails("GROUP_NAME",groupName);
                      groupDN=(String)groupProp.get("DISTINGUISHED_NAME");
                    }else if(removeGroupJSON.has("sAMAccountName")){
                        groupName=(String)removeGroupJSON.get("sAMAccountName");
                        Properties groupProp=getGroupDetails("SAM_ACCOUNT_NAME",groupName);
                        groupDN=(String)groupProp.get("DISTINGUISHED_NAME");
                    }
                
                }else if (removeGroupObj instanceof String){
                    
                    groupName=removeGroupObj.toString();
                    // Plain strings are looked up by sAMAccountName only; unlike the add path
                    // there is no name\domain split here.
                    Properties groupProp=getGroupDetails("SAM_ACCOUNT_NAME",groupName);
                    groupSID=(String)groupProp.get("SID_STRING");
                    groupDN=(String)groupProp.get("DISTINGUISHED_NAME");
                    
                    if(groupSID == null){  // Group SID will be null when the group doesn't exist in domain
                        
                        if(StrUtil.isValidDN(groupName)){
                            groupDN = groupName;
                        } else{
                            invalidGroups.add(groupName);
                            continue;
                        }
                    }
                }
                
                // Lower-cased so the list can be matched against the resolved keys below.
                removeGrpDNList.add(groupDN.toLowerCase());
            }
            
            // Same resolve-and-remove pattern as for adds: other-domain groups go to
            // removeOtherDomainGroups for a delayed task, same-domain groups fill the three
            // aligned removal lists.
            Hashtable remGrpProps=GroupHandler.getGroupsPropFromDN(domainName,loginId, removeGrpDNList,"cross-forest");
            if(!remGrpProps.isEmpty()){
            	Iterator itr=remGrpProps.keySet().iterator();
				while(itr.hasNext()){
					String groupDN=(String)itr.next();
					removeGrpDNList.remove(groupDN);
					Properties grpProps=(Properties)remGrpProps.get(groupDN);
					String groupDomain=grpProps.getProperty("DOMAIN_NAME");
					String groupName=grpProps.getProperty("GROUP_NAME"); 
					String grpSid=grpProps.getProperty("SID_STRING");
					// groupDN is replaced with the DN stored in the group properties before being
					// queued for another domain.
					groupDN=grpProps.getProperty("DISTINGUISHED_NAME");
					int groupType=(Integer)grpProps.get("GROUPTYPE");
					
					if (!groupDomain.equalsIgnoreCase(domainName)) {
						ArrayList<String> tempList = removeOtherDomainGroups
								.get(groupDomain);
						if (tempList == null) {
							tempList = new ArrayList();
							removeOtherDomainGroups.put(groupDomain, tempList);
						}
						 tempList.add(groupDN);
						continue;
					}
					removeFromGroupSidList.add(grpSid);
					removeFromGroupNameList.add(groupName+ "[" + grpProps.getProperty("OU_NAME") + "]");
					removeFromGroupNames.add(groupName);
				}
            }
            
            // Unresolved removal DNs are always reported as unauthorized, never as not found.
            if(!removeGrpDNList.isEmpty()){
            	for(String groupDN : removeGrpDNList){
					unAuthorizedGroups.add(StrUtil.getNameFromDN(groupDN));
				}
            }

            // noOfOperation counts authorized operations attempted and noOfFailure counts failed
            // or refused steps; comparing them picks status, message prefix, notification and API
            // counting below. Example: a primary group set successfully plus a failing removal
            // gives 2 operations and 1 failure, so status 0, a partially-modified prefix and a
            // notification.
            int noOfFailure = 0, noOfOperation = 0;
            
            ArrayList<Hashtable> handleErrorList = new ArrayList();
            /**
             * To set the primary group
             */
            if(primaryGroup.length()!=0){
                Boolean isSetAsPrimaryGroupAuthorized = false;
                isSetAsPrimaryGroupAuthorized = ClientUtil.checkAuthorization(domainVsIds, domainName,primaryGroupActionId);


                // Needs both the domain-level right for the primary-group action and the object
                // inside that action's delegated OUs; otherwise a not-authorized notice is added
                // and counted as one failure.
                if (HelpdeskUtil.isAuthorizedObject(userDN, HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, primaryGroupActionId, authObject))&& isSetAsPrimaryGroupAuthorized) {
                    noOfOperation++;
                    handleErrorList = new ArrayList();//For setting primary group error messages
                    ArrayList removeGroupUserPropList = new ArrayList();
                    // Property set for the membership change made before primaryGroupID is
                    // written; fillAttribs later turns it into the audit entry.
                    Properties prop1 = new Properties();
                    prop1.put("ATTRIB_VALUE", userDN);
                    prop1.put("ATTRIB_VALUE_COUNT", new Long(1));
                    prop1.put("DATA_HANDLER_TYPE" , new Long(1));
                    prop1.put("ATTRIB_LDAP_NAME","member");
                    prop1.put("DW_CONTROL_CODE", new Long(3L));
                    removeGroupUserPropList.add(prop1);
                    
                    String primaryGroupSID="";
                    String primaryGroupName="";
                    String groupDN="";
                    actionIdList.add(primaryGroupActionId.toString());
                    
                    // The group is found by primaryGroupName; when no SID was supplied the lookup
                    // is repeated to take both SID and DN from it.
                    if(primaryGroup.has("primaryGroupName")){
                      primaryGroupName=(String)primaryGroup.get("primaryGroupName");
                      Properties groupProp=getGroupDetails("GROUP_NAME",primaryGroupName);
                      groupDN=(String)groupProp.get("DISTINGUISHED_NAME");
                    } 
                    if(primaryGroup.has("primaryGroupSID"))
                      primaryGroupSID=(String)primaryGroup.get("primaryGroupSID");
                    else{
                      Properties groupProp=getGroupDetails("GROUP_NAME",primaryGroupName);
                      primaryGroupSID=(String)groupProp.get("SID_STRING");
                      groupDN=(String)groupProp.get("DISTINGUISHED_NAME");
                    }
                            
                    String groupDomain = DomainUtil.getDomainNamefromDN(groupDN);
                    
                    // A missing SID or a group outside its domain's delegated OUs for this action
                    // reports the primary group as not found instead of attempting the change.
                    if (primaryGroupSID != null && HelpdeskUtil.isAuthorizedObject(groupDN, HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(groupDomain, primaryGroupActionId, authObject))) {
                        
                        try {
                            // A failure here is recorded in handleErrorList and status but not
                            // counted, and the primaryGroupID write below is still attempted.
                            ADHandlerForMgmt.modifyGroup(domainName, loginId, primaryGroupSID, userDN, removeGroupUserPropList, null, true);
                        } catch(LocalizedException le){
                            addErrorMsgDetails(handleErrorList,le.getErrorMsgList());
                            status = le.getMsgFromDetails(rb);
                        } catch (Exception e) {
                            message.append(e.getMessage());
                            status = e.getMessage();
                        }
                       
                        fillAttribs(removeGroupUserPropList, "memberOf", primaryGroupName);

                        ArrayList setAttributeList = new ArrayList();
                        String groupSID = primaryGroupSID;
                        // primaryGroupID takes only the last hyphen-separated part of the SID:
                        // S-1-5-21-10-20-30-1105 gives 1105.
                        groupSID = groupSID.substring(groupSID.lastIndexOf("-") + 1);

                        Properties prop3 = new Properties();
                        prop3.put("ATTRIB_LDAP_NAME", "primaryGroupID");
                        prop3.put("ATTRIB_VALUE", groupSID);
                        prop3.put("ATTRIB_VALUE_COUNT", new Long(1));
                        prop3.put("DATA_HANDLER_TYPE", new Long(3L));
                        setAttributeList.add(prop3);

                        String successMsg = rb.getString("admp.mgmt.mod_grp_attribs.statmsg.primary_group_success");
                        try {
                            // Writes primaryGroupID on the object itself, identified by its SID
                            // and DN.
                            ADHandlerForMgmt.modifyUser(domainName, loginId, sid, userDN, setAttributeList, new ArrayList(), null, null);
                        } catch(LocalizedException le) {
                            Hashtable primaryGroupErrorDetails = new Hashtable();
                            String errMsg = le.getMessage(rb);
                            // The error text is cut apart by position: the code runs from two
                            // characters after the first colon to two before the end, and the
                            // native text ends two characters before the first hyphen. A message
                            // without those marks throws into the outer catch.
                            String errorCode = errMsg.substring(errMsg.indexOf(":") + 2, (errMsg.length() - 2));

                            primaryGroupErrorDetails.put("ERROR_MESSAGE", rb.getString("admp.mgmt.mod_grp_attribs.statmsg.addtogroup_operation_failed"));       
                            primaryGroupErrorDetails.put("NATIVE_ERROR_MESSAGE", errMsg.substring(0, errMsg.indexOf("-") - 2));
                            primaryGroupErrorDetails.put("ERROR_CODE", errorCode);
                            handleErrorList.add(primaryGroupErrorDetails);
                            status = le.getMsgFromDetails(rb);
                            // Only a LocalizedException counts as a failure; any other exception
                            // clears the success text and adds its message but leaves noOfFailure
                            // unchanged.
                            successMsg = "";
                            noOfFailure++;
                        } catch (Exception e) {
                            message.append(e.getMessage());
                            status = e.getMessage();
                            successMsg = "";
                        }

                        groupModifyStatusMessage = GroupErrorHandler.setPrimaryGroupStatusMessage(handleErrorList, successMsg, rb);

                        message.append(groupModifyStatusMessage);
                        if(primaryGroupName != null){
                            modifiedMemberOfValues.add("<B>" + rb.getString("admp.common.attrib_disp_name.primary_group") + "</B> : <br/>" + primaryGroupName);
                        }
                        logger.log(Level.INFO,"User Mgmt - Primary Group Message " + groupModifyStatusMessage);
                    } else {
                        invalidGroups.add(primaryGroupName);
                    }
                } else {
                    message.append(MessageFormat.format(rb.getString("mgmt.messages.not_authorized_following_operation"), rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.set_as_primary_grp")));
                    noOfFailure++;
                }
            }

            // Checked once per object even when remove-all was not requested.
            boolean isRemoveFromAllGroupAuthorized = false;
            isRemoveFromAllGroupAuthorized = ClientUtil.checkAuthorization(domainVsIds, domainName, removeFromAllGroupActionId);
            if (isRemoveFromAllGroup) {

                /* Clear current groups. */
                if(HelpdeskUtil.isAuthorizedObject(userDN, HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, removeFromAllGroupActionId, authObject)) && isRemoveFromAllGroupAuthorized) {
                    
                    // Memberships are read across the trusted domains so that groups in other
                    // domains are found too.
                    ArrayList<Properties> domainList = DomainUtil.getTrustedDomainList(domainName, loginId, 2);
                    // Explicit removals gathered above are replaced by the object's current
                    // memberships; other-domain removals already in removeOtherDomainGroups stay
                    // queued.
                    removeFromGroupSidList = new ArrayList();
                    removeFromGroupNameList = new ArrayList();
                    removeFromGroupNames = new ArrayList();
                    ArrayList ldapNamesArray = new ArrayList();
                    ldapNamesArray.add("memberOf");
                    
                    Properties valuesProp = ADHandler.getObjectPropertiesWithMemberOfDN(domainName, loginId, userDN, ldapNamesArray, true, domainList);
                    
                    actionIdList.add(removeFromAllGroupActionId.toString());
                    
                    if(!valuesProp.isEmpty() && valuesProp.containsKey("memberOf")){
                    	ArrayList groupDNList = (ArrayList)valuesProp.get("memberOf");
                    	if(groupDNList != null){
                    		groupProps=GroupHandler.getGroupsPropFromDN(domainName,loginId, groupDNList,"cross-forest");
                    		if(!groupProps.isEmpty()){
                    			Iterator itr=groupProps.keySet().iterator();
                    			while(itr.hasNext()){
                    				String key=(String)itr.next();
                    				Properties prop=(Properties)groupProps.get(key);
                    				String groupDN=(String)prop.get("DISTINGUISHED_NAME");
                    				String groupDomainName=(String)prop.get("DOMAIN_NAME");
                    				
                    				if (!groupDomainName.equalsIgnoreCase(domainName)) {
                    					ArrayList<String> tempList = removeOtherDomainGroups.get(groupDomainName);
                    					if(tempList == null){
                    						tempList = new ArrayList();
                    						removeOtherDomainGroups.put(groupDomainName, tempList);
                    					}
                    					tempList.add(groupDN); 
                    					 continue;
                    				} 
                    				removeGrpDNList.add(groupDN);
                    				String groupSID=(String)prop.get("SID_STRING");
                    				String groupName=(String)prop.get("GROUP_NAME");
                    				// sidVsDnMap is filled only on this path; it lets the step
                    				// after processDelayedTasks drop SIDs whose DN was moved into
                    				// a background task.
                    				sidVsDnMap.put(groupSID, groupDN); 
                    				removeFromGroupSidList.add(groupSID);
                    				removeFromGroupNameList.add(groupName+"["+prop.getProperty("OU_NAME")+"]");
                    				removeFromGroupNames.add(groupName);
                    			}
                    		}
                    	}
                    	
                    	// Nothing is left to remove, directly or by delayed task. If the object
                    	// had memberships at all, none of them could be handled, so this is
                    	// reported as not authorized and counted as a failure.
                    	if(removeFromGroupNameList.isEmpty() && removeOtherDomainGroups.isEmpty()){
                    		 if(message.length() != 0){
                                 message.append(". ");
                             }
                    		
                    		if(!groupDNList.isEmpty()){
                    			message.append(new StringBuilder(rb.getString("groupmanagement.messages.not_authorized_remove_group")));
                    			noOfFailure++;
                    		}
                    	}
                    }else{
                    	 // No memberOf value came back, which is reported as no group other than
                    	 // the primary one and counted as a failure.
                    	 message.append(new StringBuilder(rb.getString("admp.workflow.view_request.stat_msg.user_not_part_of_any_group_other_than_primary")));
                    	 noOfFailure++;
                    }
                    
                } else {
                    message.append(MessageFormat.format(rb.getString("mgmt.messages.not_authorized_following_operation"), rb.getString("admp.mgmt.user_mgmt.grp_attribs.input.clear_existing_groups")));
                    noOfFailure++;
                }
            }
            
            // Moves a same-domain list longer than 10000 entries, and all other-domain groups,
            // into background-task rows. Moved DNs are taken out of addToGroupList and
            // removeGrpDNList, so the steps below do not also change them directly.
            processDelayedTasks(addToGroupList, removeGrpDNList, addToOtherDomainGroups, removeOtherDomainGroups, userDN, sAMAccountName, sid);
            
            // Queuing any background task counts as one operation, never as a failure.
            if(!delayedTaskDO.isEmpty()){
                noOfOperation++;
            }

            /* Drop the groups that were handed over to a delayed task */
            Enumeration e = sidVsDnMap.keys();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                String value = (String) sidVsDnMap.get(key);
                // Only SIDs recorded by remove-all can be dropped here; explicitly listed removals
                // have no sidVsDnMap entry and always stay.
                if (!removeGrpDNList.contains(value)) {
                    removeFromGroupSidList.remove(key);
                }
            }
            
            // The removal step runs only if at least one same-domain SID is left.
            if (!removeFromGroupSidList.isEmpty()) {
                /* Authorization for remove group operation */

                Boolean isRemoveFromGroupAuthorized = false;
                isRemoveFromGroupAuthorized = ClientUtil.checkAuthorization(domainVsIds, domainName, removeFromGroupActionId);

                if (HelpdeskUtil.isAuthorizedObject(userDN, HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, removeFromGroupActionId, authObject)) && isRemoveFromGroupAuthorized) {
                    noOfOperation++;
                    String userPrimaryGroup = "";
                    handleErrorList = new ArrayList();
                    // Property set shared by all removals and rewritten by fillAttribs into the
                    // audit entry after the loop.
                    ArrayList removeGroupUserPropList = new ArrayList();
                    Properties prop = new Properties();
                    prop.put("ATTRIB_VALUE", userDN);
                    prop.put("ATTRIB_VALUE_COUNT", new Long(1));
                    prop.put("DATA_HANDLER_TYPE" , new Long(3L));
                    prop.put("ATTRIB_LDAP_NAME", "member");
                    prop.put("DW_CONTROL_CODE", new Long(4L));
                    removeGroupUserPropList.add(prop);
                    
                    boolean flag = false;
                    int removeFailCount = 0;
                    if(!isRemoveFromAllGroup){ //remove from all groups has already added its own action id
                    	actionIdList.add(removeFromGroupActionId.toString());
                    }
                    ArrayList<String> removedGrpList = new ArrayList<String>();
                    // Each group is checked again against the delegated OUs of its own domain for
                    // the remove action, and against the include and exclude group OUs using the
                    // modify-attributes map. Refused groups join unAuthorizedGroups and are
                    // skipped without counting as failures.
                    for (int index = 0; index < removeFromGroupSidList.size(); index++) {
                        String groupSID = (String)removeFromGroupSidList.get(index);
                        // The DN is derived again from the SID through SidTableUtil rather than
                        // taken from the earlier lookup.
                        String groupDN = SidTableUtil.getDNFromSid(groupSID, domainName);
                        String groupDomain = DomainUtil.getDomainNamefromDN(groupDN);
                        boolean isIncludeExcludeGroupAuthorized = HelpdeskUtil.isAuthorizedGroup(groupIncludeList, groupExcludeList, ouAndExcludeMapForAction, loginId, groupDN);

                        if (!HelpdeskUtil.isAuthorizedObject(groupDN, HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(groupDomain, removeFromGroupActionId, authObject)) || !isIncludeExcludeGroupAuthorized) {
                            unAuthorizedGroups.add(StrUtil.getNameFromDN(groupDN));
                            continue;
                        }

                        try {
                            ADHandlerForMgmt.modifyGroup(domainName, loginId, (String) removeFromGroupSidList.get(index), userDN, removeGroupUserPropList, null, true);
                            // The display name is read at the same index as the SID, so both lists
                            // must stay aligned.
                            removedGrpList.add((String) removeFromGroupNameList.get(index)); 
                        } catch(LocalizedException le){
                            addErrorMsgDetails(handleErrorList,le.getErrorMsgList());
                            status = le.getMsgFromDetails(rb);
                            flag = true;
                            removeFailCount++;
                        } catch (Exception ex) {
                            message.append(ex.getMessage());
                            status = ex.getMessage();
                            flag = true;
                            removeFailCount++;
                        }

                    }
                    
                    
                    // Any number of failed groups counts as one failure; the stored
                    // PRIMARY_GROUP_ID is then fetched for the error text, and stays empty when no
                    // row matches the DN.
                    if (flag) {
                        noOfFailure++;
                        DataObject dataObj = CommonUtil.getPersistence().get(baseTableName, new Criteria(Column.getColumn(baseTableName, "DISTINGUISHED_NAME"), userDN, 0));
                        Iterator rows = dataObj.getRows(baseTableName);
                        while (rows.hasNext()) {
                            Row r = (Row) rows.next();
                            userPrimaryGroup = (String) r.get("PRIMARY_GROUP_ID");
                        }
                    }
                    // removeFailCount tells the error handler how many of the
                    // removeFromGroupSidList.size() groups failed.
                    groupModifyStatusMessage = GroupErrorHandler.handleModifyGroupError(handleErrorList, removeFromGroupSidList.size(), rb, removeFromGroupNames, userPrimaryGroup, "remove",removeFailCount);
                    message.append(groupModifyStatusMessage);
                    logger.log(Level.INFO,"User Mgmt - Remove from Group Message " + groupModifyStatusMessage);
                    fillAttribs(removeGroupUserPropList, "memberOf", removeFromGroupNameList);
                    StringBuilder removeGroupStr = new StringBuilder();
                    if(!removedGrpList.isEmpty()){
                        for(String removedGroup : removedGrpList){
                            if(removeGroupStr.length() > 0){
                                removeGroupStr.append(", ");
                            }
                            removeGroupStr.append(removedGroup);
                        }  
                    }else{
                      removeGroupStr.append("-");
                    }
                    // Only groups actually removed are listed for the audit; when none were, a
                    // dash is shown.
                    modifiedMemberOfValues.add("<B>"+rb.getString("admp.audit.display_text.removed")+"</B> : <br/>"+ removeGroupStr );

                } else {
                    message.append(MessageFormat.format(rb.getString("mgmt.messages.not_authorized_following_operation"), rb.getString("admp.mgmt.user_mgmt.grp_attribs.input.remove_frm_grp")));
                    noOfFailure++;
                }
            }

            /* Add to groups */
            if (!addToGroupList.isEmpty()) {

                Boolean isAddToGroupAuthorized = false;
                isAddToGroupAuthorized = ClientUtil.checkAuthorization(domainVsIds, domainName, addToGroupActionId);

                // Same two-part check as for the other actions, here with the add-to-group action
                // id.
                if (HelpdeskUtil.isAuthorizedObject(userDN, HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, addToGroupActionId, authObject)) && isAddToGroupAuthorized) {
                    ArrayList list = new ArrayList();
                    Properties p = new Properties();
                    p.put("ATTRIB_VALUE", addToGroupList);
                    p.put("ATTRIB_VALUE_COUNT", new Long((long) addToGroupList.size()));
                    p.put("DATA_HANDLER_TYPE" , new Long(1L));
                    p.put("ATTRIB_LDAP_NAME", "member");
                    p.put("DW_CONTROL_CODE", new Long(3L));

                    list.add(p);

                    noOfOperation++;
                    actionIdList.add(addToGroupActionId.toString());
                    try {
                        // All same-domain groups are added in one call, and the returned
                        // NativeError is then asked about each DN separately.
                        NativeError errHdlr = ADHandlerForMgmt.modifyGroup(domainName, loginId, sid, userDN, null, addToGroupList, true);

                        /*errorFlag counts the groups that could not be added*/
                        for (int index = 0; index < addToGroupList.size(); index++) {

                            String errorSeverity = errHdlr.getSeverityLevel(addToGroupList.get(index));

                            // Per-group WARNING results are counted in errorFlag; with 3 groups
                            // and 3 warnings errorFlag reaches 3 and the check after the try adds
                            // one failure.
                            if (errorSeverity != null && errorSeverity.equals("WARNING")) {
                                Hashtable errorDetails = errHdlr.getErrorDetails(addToGroupList.get(index));
                                if (errorDetails != null) {
                                    handleErrorList.add(errorDetails);
                                }
                                errorFlag++;
                            }

                        }

                    } catch(LocalizedException le) {
                        addErrorMsgDetails(handleErrorList,le.getErrorMsgList());
                        noOfFailure++;
                        status = le.getMsgFromDetails(rb);
                    } catch (Exception ex) {
                        message.append(ex.getMessage());
                        noOfFailure++;
                        status = ex.getMessage();
                    }
                    // A thrown error leaves errorFlag at 0, so for a non-empty list this extra
                    // failure is only added when every group returned a warning.
                    if( addToGroupList.size() == errorFlag)
                        noOfFailure++;

                    groupModifyStatusMessage = GroupErrorHandler.handleModifyGroupError(handleErrorList, addToGroupList.size(), rb, removeFromGroupSidList, "primaryGroupSid", "add", errorFlag, unAuthorizedGroups);
                    message.append(groupModifyStatusMessage);
                    fillAttribs(list, "memberOf", addToGroupNameList);
                    StringBuilder addedGroupsStr = new StringBuilder();
                    if(addToGroupNameList != null && !addToGroupNameList.isEmpty()) {
                        for(String addedGroup : (ArrayList<String>)addToGroupNameList){
                            if(addedGroupsStr.length() > 0){
                                addedGroupsStr.append(", ");
                            }
                            addedGroupsStr.append(addedGroup);
                        }    
                    } else {
                      addedGroupsStr.append("-");
                    }
                    // The added list shows every submitted group, including ones that returned a
                    // warning.
                    modifiedMemberOfValues.add("<B>"+rb.getString("admp.audit.display_text.added")+"</B> : <br/>"+addedGroupsStr);
                    logger.log(Level.INFO,"User Mgmt - Add To Group Message " + groupModifyStatusMessage);

                } else {
                    message.append(MessageFormat.format(rb.getString("mgmt.messages.not_authorized_following_operation"), rb.getString("admp.mgmt.user_mgmt.grp_attribs.input.add_to_group")));
                    noOfFailure++;
                }
            }
            
            // Groups refused on authorization, or left unresolved on removal, count as one failure
            // in total and are listed in both the audit values and the message.
            if (unAuthorizedGroups.size() > 0) {
                noOfFailure++;
                StringBuilder invalidGroupsStr = new StringBuilder();
                for(String invalidGroup : (ArrayList<String>)unAuthorizedGroups){
                    if(invalidGroupsStr.length() > 0){
                        invalidGroupsStr.append(", ");
                    }
                    invalidGroupsStr.append(invalidGroup);
                }
                modifiedMemberOfValues.add("<B>"+rb.getString("groupmanagement.messages.not_authorized_remove_group") + "</B> : <br/>" + invalidGroupsStr.toString());
                message.append(rb.getString("groupmanagement.messages.not_authorized_remove_group") + ": " + invalidGroupsStr.toString()+ " . ");
            }
            
            // Unresolvable groups also count once. When any exist, their list ends the message and
            // neither the success text nor the partial prefix is applied.
            if (invalidGroups.size() > 0){
                noOfFailure++;
                StringBuilder invalidGroupsStr = new StringBuilder();
                for(String invalidGroup : (ArrayList<String>)invalidGroups){
                    if(invalidGroupsStr.length() > 0){
                        invalidGroupsStr.append(", ");
                    }
                    invalidGroupsStr.append(invalidGroup);
                }
                modifiedMemberOfValues.add("<B>"+rb.getString("admp.api.mgmt.cannot_find_matching_groups") + "</B> : <br/>" +invalidGroupsStr.toString());
                message.append(rb.getString("admp.api.mgmt.cannot_find_matching_groups") + ": " + invalidGroupsStr.toString());
            } else if (noOfFailure == 0) {
                // With no failures the accumulated step messages are discarded and only the
                // success text remains; this also happens when no operation ran at all.
                message = new StringBuffer(rb.getString("admp.mgmt.common.statmsg.successfully_modified"));
            } else if (noOfFailure < noOfOperation) {
                // The prefix is added only when at least one operation succeeded, as with 1
                // failure out of 2 operations; when every operation failed the message is left as
                // built.
                message.insert(0, rb.getString("admp.mgmt.common.statmsg.partially_modified") + ". ");
            }
            
            // An empty status, meaning no step recorded an error, becomes the success text before
            // the delayed-task notice is appended to both status and message.
            if (delayedTaskDO != null && !delayedTaskDO.isEmpty()) {
                
                if(status != null && status.length() == 0){
                   status = rb.getString("admp.mgmt.common.statmsg.successfully_modified");
                }
                status = status + rb.getString("admp.mgmt.delayed_task.audit_msg");
                message.append( rb.getString("admp.mgmt.delayed_task.audit_msg"));
            }
            
            // The HTML fragments for primary group, removed, added, unauthorized and not-found
            // lists become a single memberOf audit entry.
            if(!modifiedMemberOfValues.isEmpty() ){
                Properties auditProps = new Properties();
                auditProps.put("ATTRIB_VALUE", modifiedMemberOfValues);
                auditProps.put("ATTRIB_VALUE_COUNT", new Long(modifiedMemberOfValues.size()));
                auditProps.put("DATA_HANDLER_TYPE" , new Long(3));
                auditProps.put("ATTRIB_LDAP_NAME", "memberOf");
                auditProps.put("DW_CONTROL_CODE", new Long(4L));

                modifyMembersList.add(auditProps);
            }
            
            // Status 1 only when nothing failed, even if no operation ran.
            if (noOfFailure == 0) {
                singleResultJsonFormat.put("status", "1");
            } else {
                singleResultJsonFormat.put("status", "0");
            }
            
            // Objects with at least one successful operation are queued for notifications and
            // custom actions in commitMobileRequest.
            if(noOfFailure <  noOfOperation){
                auditObjectIdList.add(object_id);
            }
            
            singleResultJsonFormat.put("statusMessage", message);
            audit_info.put("error_msg", message.toString());
            
            String addToGroup=(String)request.getAttribute("addToGroup");
            // This branch is taken only for users, when addToGroup equals true or
            // isMobileAuthentication is true. User audits receive status, while computer audits
            // receive the full message text.
            if((addToGroup != null && addToGroup.equals("true") || ADMPAPIUtil.isMobileAuthentication(request)) && isUserObject()){
                TechAuditAPI.getInstance().auditUserModification(loginId, rb.getString("admp.mgmt.user_mgmt.grp_attribs.mgmtname.add_to_group"), fullName, domainName, modifyMembersList, new ArrayList(), new ArrayList(), status, (Long)audit_info.get("object_id"), auditDataObj, rb);
            }else if(isUserObject()){
                TechAuditAPI.getInstance().auditUserModification(loginId, rb.getString("admp.mgmt.user_mgmt.grp_attribs.mgmtname.remove_from_group"), fullName, domainName, modifyMembersList, new ArrayList(), new ArrayList(), status, (Long)audit_info.get("object_id"), auditDataObj, rb);
            }else if(addToGroup !=null && request.getAttribute("addToGroup").equals("true") && isComputerObject()){
                TechAuditAPI.getInstance().auditComputerModification(loginId, rb.getString("admp.mgmt.user_mgmt.grp_attribs.mgmtname.add_to_group"), userPrincipalName, domainName, modifyMembersList, new ArrayList(), new ArrayList(), message.toString(), (Long)audit_info.get("object_id"), auditDataObj, rb);
            }else if(isComputerObject()){
                TechAuditAPI.getInstance().auditComputerModification(loginId, rb.getString("admp.mgmt.user_mgmt.grp_attribs.mgmtname.remove_from_group"), userPrincipalName, domainName, modifyMembersList, new ArrayList(), new ArrayList(), message.toString(), (Long)audit_info.get("object_id"), auditDataObj, rb);
            }
            
            /* To add delayed Task into ADSMBackgroundTaskQueue */
            addDelayedTask((Long)audit_info.get("object_id"));
            
            // The audit rows are saved only here, so an exception earlier in the method leaves
            // this object without a stored audit.
            HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);       
            CommonUtil.getPersistence().update(auditDataObj);
            
            AuthTokenUtil.fillAuthtokenAuditDetails(authToken, rb.getString("admp.auth_token.text.scope_modify_group"), moduleUsed, message.toString(),request.getRemoteHost(),domainName);
            
            //Updates API Count always when atleast one operation succeeds
            if ((noOfFailure == 0 || noOfFailure < noOfOperation) && isAPIRestrictedByLicense(apiId)) {
                // The condition also holds with zero operations and zero failures, so an object
                // that changed nothing still counts when the API is license-restricted.
                APIRequestsCountHandler.getInstance().updateCount(apiId, 1);
                ModuleFeatureCountsHandler.getInstance().updateFeatureCount(featureName, METrackerConstantsUtil.OBJECTS_COUNT, 1L, loginId, false, false);
            }

        } catch (Exception e) {
            // Any exception, including one thrown after the directory was already changed, reports
            // the object as failed with the generic unable-to-modify text; the audit data is not
            // saved on this path.
            try {
                singleResultJsonFormat.put("status", "0");
                singleResultJsonFormat.put("statusMessage", unableToModifyText);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            e.printStackTrace();
        }
        logger.log(Level.INFO,"Finished executing addRemoveGroups in MModifyGroupCommitListener: singleResultJsonFormat " + singleResultJsonFormat);
        return singleResultJsonFormat;
    }
    
    /**
     * Marks every input object as denied without touching the directory, copying only the identity
     * attributes present; the message is a fixed English string rather than a resource-bundle
     * text.
     */
    public void fillResultFormat()
    {
        JSONObject singleResultJsonFormat=new JSONObject(); 
        
        try{
            int size=inputFormat.length();
            
            for(int i=0;i<size;i++)
            {
                singleResultJsonFormat=new JSONObject();
                JSONObject jsonObj=inputFormat.getJSONObject(i);
                if(jsonObj.has("objectSID"))
                    singleResultJsonFormat.put("objectSID",jsonObj.getString("objectSID"));
                if(jsonObj.has("userPrincipalName"))
                    singleResultJsonFormat.put("userPrincipalName",jsonObj.getString("userPrincipalName"));
                if(jsonObj.has("sAMAccountName"))
                    singleResultJsonFormat.put("sAMAccountName", jsonObj.getString("sAMAccountName"));
                
                singleResultJsonFormat.put("status", "0");
                singleResultJsonFormat.put("statusMessage","Access Denied");
                
                outputFormat.put(singleResultJsonFormat);
            }
        }catch(JSONException e)
        {
            e.printStackTrace();
        }
        
        
    }
    
    
    /**
     * Appends each native error entry to the handler list; a null or empty native list changes
     * nothing, and every entry must be a Hashtable.
     */
    private void addErrorMsgDetails(ArrayList<Hashtable> handlerErrorMsgList,ArrayList nativeErrorMsgList)
    {

        if(nativeErrorMsgList!=null && !nativeErrorMsgList.isEmpty()){
                    for(int count= 0 ;count <nativeErrorMsgList.size();count++ ){
                        handlerErrorMsgList.add((Hashtable)nativeErrorMsgList.get(count));
                    }
            }
    }
    
    /**
     * Rewrites the first property set in list into an audit entry for attribName. A string
     * replaces only the value, a list replaces value and count, and any other type changes only
     * the LDAP name. The list must not be empty.
     */
    @Override
    public void fillAttribs(ArrayList list, String attribName, Object attribValue){

        Properties prop=(Properties) list.get(0);
        prop.put("ATTRIB_LDAP_NAME", attribName);

        if(attribValue instanceof String){
            prop.put("ATTRIB_VALUE", attribValue.toString());
        }else if(attribValue instanceof ArrayList){
            prop.put("ATTRIB_LDAP_NAME", attribName);
            prop.put("ATTRIB_VALUE_COUNT", 2L);
            prop.put("ATTRIB_VALUE", attribValue);
        }
    }
    
    /**
     * Fetches the included and excluded group OUs for the add-to-group action and stores them in
     * the shared fields; a missing key leaves the field null.
     */
    public void populateIncludedAndExcludedGroup(String domainName, Long loginId, Boolean isOUDelegation, ADMPAuthObject authObject) {
        Hashtable includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId, domainName, addToGroupActionId, isOUDelegation, authObject); //Get the inclued and excluded group OU

        groupIncludeList = (ArrayList) includeExcludeGroupOUMap.get("INCLUDED_GROUPOU");
        groupExcludeList = (ArrayList) includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU");
    }

    /**
     * Appends background-task rows to delayedTaskDO in two cases. When either same-domain list
     * exceeds 10000 entries, a task with TASK_ID 1 takes the same-domain DNs; when other-domain
     * groups exist, a task with TASK_ID 2 takes them together with their domains. Moved DNs are
     * removed from the caller's lists and both tables are cleared, and errors are only printed.
     */
    private boolean processDelayedTasks(ArrayList<String> groupList, ArrayList<String> removeList, Hashtable<String, ArrayList<Properties>> otherDomainGroups, Hashtable<String, ArrayList<String>> toBeRemovedGroups, String objectDN, String samName, String objectSid) {
        boolean hasDelayedTask = Boolean.FALSE;
        boolean isRemoveAll = Boolean.FALSE;
        try {
            String sourceAction = getModuleNoLocale();
            // The threshold applies to each list on its own: 10001 adds with 5 removals still
            // moves both lists into the first task.
            if (groupList.size() > 10000 || (removeList != null && removeList.size() > 10000)) {
                Row r = new Row("ADSMBackgroundTaskQueue");
                r.set("LOGIN_ID", loginId);
                r.set("SOURCE_ACTION", sourceAction);
                r.set("ACTION_NAME", "admp.mgmt.user_mgmt.mgmtname.group_attribs");
                r.set("DOMAIN_NAME", domainName);
                r.set("TASK_ID", 1);
                delayedTaskDO.addRow(r);
                // fillGeneratedValues assigns TASK_QUEUE_ID at once, so child rows can refer to
                // the task before anything is saved.
                DataAccess.fillGeneratedValues(delayedTaskDO);
                Long delayedTaskId = (Long) r.get("TASK_QUEUE_ID");

                fillDelayedTaskInputDetails(delayedTaskId, objectDN, samName, objectSid);

                if (!groupList.isEmpty()) {
                    r = new Row("BackgroundTaskInputDetails");
                    r.set("TASK_QUEUE_ID", delayedTaskId);
                    r.set("ATTRIB_NAME", "ADD_GROUPS");
                    r.set("VALUE", "");
                    r.set("IS_MULTIPLE_VALUE", Boolean.TRUE);
                    delayedTaskDO.addRow(r);
                    DataAccess.fillGeneratedValues(delayedTaskDO);
                    Long taskInputId = (Long) r.get("TASK_INPUT_ID");

                    // Iterates a clone because DNs are removed from the caller's list inside the
                    // loop.
                    ArrayList tempList = (ArrayList) groupList.clone();
                    for (Object obj : tempList) {
                        String dn = (String) obj;
                        r = new Row("BackgroundTaskMultiInputDetails");
                        r.set("TASK_INPUT_ID", taskInputId);
                        r.set("VALUE", dn);
                        groupList.remove(dn);
                        delayedTaskDO.addRow(r);
                    }
                }

                if (removeList != null && !removeList.isEmpty()) {
                    r = new Row("BackgroundTaskInputDetails");
                    r.set("TASK_QUEUE_ID", delayedTaskId);
                    r.set("ATTRIB_NAME", "REMOVE_GROUPS");
                    r.set("IS_MULTIPLE_VALUE", Boolean.TRUE);
                    delayedTaskDO.addRow(r);
                    DataAccess.fillGeneratedValues(delayedTaskDO);
                    Long taskInputId = (Long) r.get("TASK_INPUT_ID");

                    ArrayList tempList = (ArrayList) removeList.clone();
                    for (Object obj : tempList) {
                        String dn = (String) obj;
                        String groupDomain = DomainUtil.getDomainNamefromDN(dn);

                        // Other-domain DNs are skipped here and stay in removeList.
                        if (!groupDomain.equalsIgnoreCase(domainName)) {
                            continue;
                        } else {
                            // A DN equal to the text true stops the loop and switches the second
                            // task to remove-all mode.
                            if (dn.equalsIgnoreCase("true")) {
                                isRemoveAll = Boolean.TRUE;
                                break;
                            } else {
                                r = new Row("BackgroundTaskMultiInputDetails");
                                r.set("TASK_INPUT_ID", taskInputId);
                                r.set("VALUE", dn);
                                removeList.remove(dn);
                                delayedTaskDO.addRow(r);
                            }
                        }
                    }
                }
            }

            // The second task is built when other-domain adds or removals exist, or when
            // remove-all mode was set above.
            if (!otherDomainGroups.isEmpty() || !toBeRemovedGroups.isEmpty() || isRemoveAll) {
                Row r = new Row("ADSMBackgroundTaskQueue");
                r.set("LOGIN_ID", loginId);
                r.set("SOURCE_ACTION", sourceAction);
                r.set("ACTION_NAME", "admp.mgmt.user_mgmt.mgmtname.group_attribs");
                r.set("DOMAIN_NAME", domainName);
                r.set("TASK_ID", 2);
                delayedTaskDO.addRow(r);
                DataAccess.fillGeneratedValues(delayedTaskDO);
                Long delayedTaskId = (Long) r.get("TASK_QUEUE_ID");

                fillDelayedTaskInputDetails(delayedTaskId, objectDN, samName, objectSid);

                if (!otherDomainGroups.isEmpty()) {
                    r = new Row("BackgroundTaskInputDetails");
                    r.set("TASK_QUEUE_ID", delayedTaskId);
                    r.set("ATTRIB_NAME", "ADD_GROUPS");
                    r.set("VALUE", "");
                    r.set("IS_MULTIPLE_VALUE", Boolean.TRUE);
                    delayedTaskDO.addRow(r);
                    DataAccess.fillGeneratedValues(delayedTaskDO);
                    Long taskInputId = (Long) r.get("TASK_INPUT_ID");

                    // Each distinct domain is recorded once, while all groups hang off the single
                    // ADD_GROUPS input row.
                    ArrayList<String> addDomains = new ArrayList();
                    Enumeration<String> k = otherDomainGroups.keys();
                    while (k.hasMoreElements()) {
                        String domName = k.nextElement();

                        if (!addDomains.contains(domName)) {
                            addDomains.add(domName);
                        }

                        ArrayList<Properties> propList = otherDomainGroups.get(domName);
                        for(Properties prop : propList){
                            String dn = prop.getProperty("DISTINGUISHED_NAME");
                            r = new Row("BackgroundTaskMultiInputDetails");
                            r.set("TASK_INPUT_ID", taskInputId);
                            r.set("VALUE", dn);
                            delayedTaskDO.addRow(r);
                        }
                    }

                    r = new Row("BackgroundTaskInputDetails");
                    r.set("TASK_QUEUE_ID", delayedTaskId);
                    r.set("ATTRIB_NAME", "ADD_DOMAINS");
                    // ArrayList.toString gives [a.example, b.example]; stripping the brackets
                    // stores a.example, b.example.
                    String domainStr = addDomains.toString();
                    r.set("VALUE", domainStr.substring(1, domainStr.length() - 1));
                    r.set("IS_MULTIPLE_VALUE", Boolean.FALSE);
                    delayedTaskDO.addRow(r);

                    otherDomainGroups.clear();
                }

                if (!toBeRemovedGroups.isEmpty() || isRemoveAll) {
                    r = new Row("BackgroundTaskInputDetails");
                    r.set("TASK_QUEUE_ID", delayedTaskId);
                    r.set("ATTRIB_NAME", "REMOVE_GROUPS");
                    // VALUE holds the number of domains in the table, not the number of groups.
                    r.set("VALUE", toBeRemovedGroups.size());
                    r.set("IS_MULTIPLE_VALUE", Boolean.TRUE);
                    delayedTaskDO.addRow(r);
                    DataAccess.fillGeneratedValues(delayedTaskDO);
                    Long taskInputId = (Long) r.get("TASK_INPUT_ID");

                    ArrayList<String> removeDomains = new ArrayList();

                    // In remove-all mode no group DNs are listed; the domain list is the whole
                    // trusted domain list instead.
                    if (isRemoveAll) {
                        r = new Row("BackgroundTaskInputDetails");
                        r.set("TASK_QUEUE_ID", delayedTaskId);
                        r.set("ATTRIB_NAME", "isRemoveAll");
                        r.set("VALUE", "true");
                        delayedTaskDO.addRow(r);

                        ArrayList<Properties> trustedDomainList = DomainUtil.getTrustedDomainList(domainName, loginId, 2);
                        for (Properties domainProp : trustedDomainList) {
                            String trustedDomain = domainProp.getProperty("DOMAIN_NAME");
                            removeDomains.add(trustedDomain);
                        }

                    } else {

                        Enumeration<String> k = toBeRemovedGroups.keys();
                        while (k.hasMoreElements()) {
                            String domName = k.nextElement();

                            if (!removeDomains.contains(domName)) {
                                removeDomains.add(domName);
                            }

                            ArrayList<String> tempList = toBeRemovedGroups.get(domName);
                            for(String grpDN : tempList){
                                r = new Row("BackgroundTaskMultiInputDetails");
                                r.set("TASK_INPUT_ID", taskInputId);
                                r.set("VALUE", grpDN);
                                // Queued DNs are also taken out of removeList, so the caller's SID
                                // pruning drops them from direct removal.
                                removeList.remove(grpDN);
                                delayedTaskDO.addRow(r);
                            }
                        }
                    }

                    r = new Row("BackgroundTaskInputDetails");
                    r.set("TASK_QUEUE_ID", delayedTaskId);
                    r.set("ATTRIB_NAME", "REMOVE_DOMAINS");
                    String domainStr = removeDomains.toString();
                    r.set("VALUE", domainStr.substring(1, domainStr.length() - 1));
                    r.set("IS_MULTIPLE_VALUE", Boolean.FALSE);
                    delayedTaskDO.addRow(r);

                    // Both other-domain tables end up cleared once their groups are queued.
                    toBeRemovedGroups.clear();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasDelayedTask;
    }

    /**
     * Adds the object's identity rows for a task plus an OBJECT_NAME row. The name is the
     * sAMAccountName, else derived from the SID, else from the DN, and may end up empty. Null or
     * empty identity values get no row.
     */
    private void fillDelayedTaskInputDetails(Long delayedTaskId, String objectDN, String samName, String objectSid) throws Exception {

        String objectName = "";

        Row r = new Row("BackgroundTaskInputDetails");
        if (samName != null && !samName.isEmpty()) {
            objectName = samName;
            r.set("TASK_QUEUE_ID", delayedTaskId);
            r.set("ATTRIB_NAME", "sAMAccountName");
            r.set("VALUE", samName);
            delayedTaskDO.addRow(r);
        }

        if (objectSid != null && !objectSid.isEmpty()) {
            if (objectName.isEmpty()) {
                objectName = CommonUtil.getNameFromID(objectSid, domainName, Boolean.TRUE);
            }
            r = new Row("BackgroundTaskInputDetails");
            r.set("TASK_QUEUE_ID", delayedTaskId);
            r.set("ATTRIB_NAME", "objectSID");
            r.set("VALUE", objectSid);
            delayedTaskDO.addRow(r);
        }

        if (objectDN != null && !objectDN.isEmpty()) {
            if (objectName.isEmpty()) {
                objectName = StrUtil.getNameFromDN(objectDN);
            }
            r = new Row("BackgroundTaskInputDetails");
            r.set("TASK_QUEUE_ID", delayedTaskId);
            r.set("ATTRIB_NAME", "distinguishedName");
            r.set("VALUE", objectDN);
            delayedTaskDO.addRow(r);
        }

        r = new Row("BackgroundTaskInputDetails");
        r.set("TASK_QUEUE_ID", delayedTaskId);
        r.set("ATTRIB_NAME", "OBJECT_NAME");
        r.set("VALUE", objectName);
        delayedTaskDO.addRow(r);
    }
    
    /**
     * Removes the first addGroup entry whose name equals primaryGroupName. JSON entries are
     * compared by groupName and plain entries by their text, case-sensitively, so a name\domain
     * string or a different letter case does not match.
     */
    private void removePrimaryGroupFromAddGroup() {
        for (int i = 0; i < addGroup.length(); i++) {
            String groupName=addGroup.get(i).toString();
            try{
                JSONObject groupObj=new JSONObject( groupName);
                // A JSON entry without groupName also lands in the catch and is then compared by
                // its whole JSON text.
                groupName=groupObj.getString("groupName"); 
            }
            catch(JSONException e){
                // plain group names are used as they are
            }
            if(groupName.equals(primaryGroup.optString("primaryGroupName"))){
                // The loop stops after one removal, so the index shift caused by remove does not
                // matter.
                addGroup.remove(i);
                break;
            }
        }
    }
    
    /**
     * Returns distinguishedName from the entry. JSONObject.get throws when the key is absent, so
     * only an empty value falls back to a lookup by groupName, or by sAMAccountName when groupName
     * is missing or empty; a failed lookup gives null.
     */
    private String getGroupDNFromInputJSONObject(JSONObject groupPropJSONObject){
        String groupDN = (String) groupPropJSONObject.get("distinguishedName");   // expected group dn to be present in the input Json
                    
        if(groupDN==null || groupDN.isEmpty()){  // If group DN is not present in the Input Json, the group is looked up by the following column name
            String colName = "groupName";     // Control is given in the order of Group, sAN

            String colValue = groupPropJSONObject.optString(colName);
            if(colValue==null || colValue.isEmpty()){
                colName = "sAMAccountName";
                colValue = groupPropJSONObject.optString(colName);
            }

            Properties groupProp = getGroupDetails(colName, colValue);
            groupDN = (String) groupProp.get("DISTINGUISHED_NAME");
        }
        return groupDN;
    }
    
    /**
     * Resolves each entry to a DN in a set, so duplicates collapse. Strings that are valid DNs are
     * used before any lookup, the reverse order of the add loop in addRemoveGroups, and all
     * unresolved entries together add a single null.
     */
    private Set<String> getGroupDNSetFromInput(JSONArray inputArray){
        Set<String> dnSet = new HashSet<>();
        for(Object groupPropObject : inputArray){
            String groupDN = "";  
            if(groupPropObject instanceof JSONObject) {
                groupDN = getGroupDNFromInputJSONObject((JSONObject)groupPropObject);
            } else if(groupPropObject instanceof String){
                String groupName = (String)groupPropObject;
                String domainNameFromUPN=null;
                if(groupName.contains("\\")){
                    String[] arr = groupName.split("\\\\");
                    // Same split as in addRemoveGroups: the part after the backslash limits the
                    // lookup to that domain.
                    domainNameFromUPN = arr[1];
                    groupName = arr[0]; 
                }
                if(StrUtil.isValidDN(groupName)){
                   groupDN = groupName;
                }else {
                    Properties groupProp = getGroupDetails("SAM_ACCOUNT_NAME", groupName, domainNameFromUPN);
                    groupDN = (String) groupProp.get("DISTINGUISHED_NAME");
                }
            }
            dnSet.add(groupDN);
        }
        return dnSet;
    }
    
    
    
    /**
     * Describes the requested change for the superclass. Remove-all returns only
     * clearAllGroupMembership; otherwise it returns the removal and add DN sets plus the primary
     * group DN, looked up by primaryGroupName in the request's domain with an empty name when no
     * primary group was given.
     */
    @Override
    public HashMap<String,Object> getInputMap(){
        HashMap<String, Object> inputMap = new HashMap<>();
        if(isRemoveFromAllGroup){
            inputMap.put("clearAllGroupMembership", isRemoveFromAllGroup);
            return inputMap;
        }
        inputMap.put("removeFromGroupDNList", getGroupDNSetFromInput(removeGroup));
        inputMap.put("addToGroupDNSet", getGroupDNSetFromInput(addGroup));
        
        String setPrimaryGroupDN = (String) getGroupDetails("SAM_ACCOUNT_NAME", primaryGroup.optString("primaryGroupName"), domainName).get("DISTINGUISHED_NAME");
        inputMap.put("setPrimaryGroupDN", setPrimaryGroupDN);
        
        return inputMap;
    }
    
    /**
     * Delegates to the helper created by setNativeProps.
     */
    @Override
    public String getNativeErrorMessage(Properties prop, Properties adAttributeDetails){
        return modifyObjectGroupAttributes.getNativeErrorMessage(prop, adAttributeDetails);
    }
    
    /**
     * Creates the helper first, so this hook must run before the other delegating hooks.
     */
    @Override
    public void setNativeProps(){
        initModifyObjectGroupAttributesObject();
        modifyObjectGroupAttributes.setNativeProps();
    }
    
    /**
     * Forwards to the helper; setNativeProps must have run.
     */
    @Override
    public void postAuditAction(Properties properties, Properties adAttributeDetails, Hashtable audit_info){
        modifyObjectGroupAttributes.postAuditAction(properties, adAttributeDetails, audit_info);
    }
    
    /**
     * A null result from the helper adds nothing; otherwise the result object is stored by DN,
     * with a repeated DN replacing the earlier entry.
     */
    @Override
    public void postADActions(Properties prop){
       Properties userProps = modifyObjectGroupAttributes.postADActions(prop);
       if(userProps != null){
         userDNvsResultObj.put(userProps.getProperty("DISTINGUISHED_NAME"), super.getResultObj(userProps));
       }
    }
    
    /**
     * Writes every stored result and counts API usage per object, as a success when its status is
     * 1, before the superclass completes.
     */
    @Override
    public void completeADActions(){
        for(JSONObject resultObj : userDNvsResultObj.values()){
            outputFormat.put(resultObj);
            super.updateAPIRequestCount(apiId, featureName, resultObj.getString("status").equals("1"));
        }
        super.completeADActions();
    }
    
}
