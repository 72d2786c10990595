/*
 * Enables or disables a batch of Active Directory users or computers sent as a JSON array, and
 * builds one JSON result per object. checkAuthorization picks the enable/disable action id for the
 * object type and tests the domain delegation. commitMobileRequest then walks inputFormat and
 * calls commit, which calls enableDisable, for each entry. enableDisable fills shared audit lists
 * and the instance-level actionIdlist while it works. After the loop, those lists drive
 * orchestration, notifications and custom actions. fillResultFormat writes an access-denied result
 * for every input entry without touching the directory.
 */
package com.adventnet.sym.adsm.clientapi.mgmt;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.CategoryHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.api.APIRequestsCountHandler;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationTrigger;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.metrack.METrackerConstantsUtil;
import com.adventnet.sym.adsm.common.server.metrack.ModuleFeatureCountsHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.api.ADMPAPIUtil;
import com.adventnet.sym.adsm.common.webclient.usermanagement.MgmtActionIdConstants;
import com.adventnet.sym.adsm.common.webclient.util.AuthTokenUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.DeleteUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class MEnableDisableCommitListener extends MobileCommitListener {
    /**
     * Raw request flag; it is replaced in the constructor, and any value other than "true"
     * (ignoring case), null included, means disable.
     */
    String isEnable = "true";
    /**
     * OR mask for userAccountControl; 0 means no bits are to be set, which the check before
     * building the modify entry relies on.
     */
    int userAccountControl =0;
    /**
     * AND mask for userAccountControl; 0xFFFFFFF means no bits are to be cleared. Both masks are
     * instance fields, so they keep their value across the objects of one batch.
     */
    int andUserAccountControl = 0xFFFFFFF;
    
    /**
     * Message keys default to the user wording; commitMobileRequest switches all three to computer
     * wording before any object is processed.
     */
    String unableMsgKey = "usermanagement.messages.unable_modify_user";
    String errorMsgKey = "admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error";
    String successMsgKey = "admp.mgmt.user_mgmt.mgmtname.enable_disable_user";
    
    protected static Logger logger = Logger.getLogger("ADMangLogger");
    /**
     * Action ids gathered across the whole batch and handed to orchestration and notifications;
     * each processed object appends to it, so entries repeat once per object.
     */
    List<String> actionIdlist = new ArrayList<String>();
	
    /**
     * The isEnable request attribute overwrites the "true" default, so a missing attribute leaves
     * null and enableDisable then takes the disable path.
     */
    public MEnableDisableCommitListener(HttpServletRequest request) throws Exception {
        super(request);
        isEnable = (String)request.getAttribute("isEnable");
    }
    
    /**
     * Chooses the user or computer enable/disable action id and stores it through setActionId
     * before the delegation check for domainName. Any exception, such as a missing auth object, is
     * printed and the method returns false.
     */
    public boolean checkAuthorization() {
        boolean isAuthorized = false;
        try {
            ADMPAuthObject authObject = (ADMPAuthObject) request.getAttribute("ADMP_AUTH_OBJECT");
            Hashtable domainVsIds = authObject.getDomainActionMap();
            Long actionId = MgmtActionIdConstants.USERS_ENABLE_DISABLE_ACTIONID;
            if(isComputerObject()) {
                actionId = MgmtActionIdConstants.COMPUTERS_ENABLE_DISABLE_ACTIONID;
            }
            setActionId(actionId);
            isAuthorized = ClientUtil.checkAuthorization(domainVsIds, domainName, actionId.longValue());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isAuthorized;
    }
    
    /**
     * Sets the report id and message keys for the object type, then runs each input entry through
     * commit in order and appends every result to outputFormat. After the loop, it fires follow-up
     * actions from the lists the entries filled.
     */
    public void commitMobileRequest() {
    	if(isUserObject()) {
        	reportId = ReportsUtil.ENABLE_DISABLE_USER_MGMT_REPORT_ID.intValue();
        } else if(isComputerObject()) {
        	reportId = ReportsUtil.ENABLE_DISABLE_COMPUTER_MGMT_REPORT_ID.intValue();
        	unableMsgKey = "client.computermanagement.EnableDisableComputers.unable_to_modify_the_computer_error";
            errorMsgKey = "client.computermanagement.EnableDisableComputers.unable_to_modify_the_computer";
            successMsgKey = "admp.mgmt.comp_mgmt.common.mgmtname.enable_disable_computers";
        }
		try {
			ArrayList<Long> auditIdList = new ArrayList<>();
			ArrayList<Long> auditObjectIdList = new ArrayList<>();
			ArrayList<Long> orchAuditObjectIdList = new ArrayList<>();
			ArrayList<String> objectOUList = new ArrayList<>();
			LinkedHashMap<String, String> guidOUName = new LinkedHashMap<String, String>();
			Hashtable<String,String> pwdHash = new Hashtable<String,String>();
			Hashtable nameVsDetails =  new Hashtable();
			
			// Entries are handled one by one; a failure in one entry becomes a status "0" result
			// and does not stop the loop.
			int size = inputFormat.length();
			for(int i=0;i<size;i++){
				JSONObject jsonObj = inputFormat.getJSONObject(i);
				JSONObject singleResultFormat = commit(jsonObj,auditIdList,auditObjectIdList,objectOUList, orchAuditObjectIdList);
				String status=singleResultFormat.optString("status");
				String objectGUID = singleResultFormat.optString("objectGUID");
				String ouName = singleResultFormat.optString("ouName");
				String name = singleResultFormat.optString("sAMAccountName");
				// Early failures return no objectGUID or ouName, so optString yields "" and such
				// entries all share the "" key in this map.
				guidOUName.put(objectGUID,ouName);
				// Only successful entries (status "1") can carry a reset password back from
				// enableDisable.
				if(!status.isEmpty() && status.equals("1")){
					String password = null;
					// The reset password is kept out of the response
					if(singleResultFormat.has("restPwdValue")) {
						password = (String) singleResultFormat.get("restPwdValue");
						singleResultFormat.remove("restPwdValue");
						if(password != null && !password.equals("")) {
							// One pwdHash instance serves the whole batch, so a later password
							// overwrites the earlier one under the same "password" key.
							pwdHash.put("password", password);
						}
						if(name != null && !name.equals("")) {
							nameVsDetails.put(name, pwdHash);
						}
					}
				}
				outputFormat.put(singleResultFormat);
				
			}
			
			// Object type code handed to orchestration and notifications: 1 for users, 3 for
			// computers.
			Integer userObjectId = 1;
			Long viewId = FcExecuteActionConstants.BUC_LAYOUT_VIEW_ID;
			if(isComputerObject()) {
				userObjectId = 3;
				viewId = FcExecuteActionConstants.BCPC_LAYOUT_VIEW_ID;
			}
			
			// Orchestration gets every object that reached the audit stage, whether it succeeded
			// or failed.
			if(!orchAuditObjectIdList.isEmpty()) {
				sIMFLogger.log(Level.INFO, "Orchestration triggered with report Id :: "+ reportId + " :: 1002");
				OrchestrationTrigger orchestrationTrigger = new OrchestrationTrigger(auditIdList, orchAuditObjectIdList, guidOUName, userObjectId, new Hashtable(), loginId, reportId,actionIdlist,domainName, rb);
				orchestrationTrigger.start();
			}
			
			// Notifications and custom actions run only for objects whose directory change
			// succeeded, because enableDisable adds to auditObjectIdList only on success.
			if(!auditObjectIdList.isEmpty()) {
				triggerNotification(auditIdList,auditObjectIdList,userObjectId,null,loginId,reportId,actionIdlist,domainName,rb, null, null,objectOUList,null);
				triggerCustomAction(auditObjectIdList,userObjectId,null,reportId,objectOUList);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Thin wrapper that passes all arguments to enableDisable and returns its result unchanged.
     */
    public JSONObject commit(JSONObject jsonObj,ArrayList<Long> auditIdList,ArrayList<Long> auditObjectIdList,ArrayList<String> objectOUList, ArrayList<Long> orchAuditObjectIdList){
    	 JSONObject singelResultJsonFormat = new JSONObject();
         singelResultJsonFormat = enableDisable(jsonObj,auditIdList,auditObjectIdList, objectOUList, orchAuditObjectIdList);
         return singelResultJsonFormat;
    }
    
    /**
     * Runs the full sequence for one object: directory lookup, delegated-OU check, API limit
     * check, audit record, userAccountControl (and optional accountExpires) change, disable policy
     * tasks, audit and usage counters. Returns a JSON result whose status is "1" on success or "0"
     * with a statusMessage. Any unexpected exception is printed, and whatever fields were set up
     * to that point are returned.
     */
    public JSONObject enableDisable(JSONObject jsonObj,ArrayList<Long> auditIdList,ArrayList<Long> auditObjectIdList,ArrayList<String> objectOUList,ArrayList<Long> orchAuditObjectIdList ) {
        JSONObject singleResultJsonFormat = new JSONObject();
        DataObject auditDataObj = null;
        Hashtable audit_info = new Hashtable();
        boolean isMobileRequest = ADMPAPIUtil.isMobileAuthentication(request);
        try{
        	String sAMAccountName,userPrincipalName,sid,guid, dn;
        	{
        		Properties userProperties = new Properties();
        		// If the object is neither a user nor a computer, the properties stay empty and
        		// the final else branch reports failure.
        		if(isUserObject()) {
        			userProperties = getUserDetails(jsonObj);
        		} else if(isComputerObject()) {
        			userProperties = getComputerDetails(jsonObj);
        		}
        		if(userProperties.get("ERROR") == null && isUserObject()) {
        			sAMAccountName = (String)userProperties.get("SAM_ACCOUNT_NAME");
           	 		userPrincipalName = (String)userProperties.get("LOGON_NAME");
           	 		sid = (String)userProperties.get("SID_STRING");
           	 		guid = (String)userProperties.get("OBJECT_GUID");
           	 		dn = (String)userProperties.get("DISTINGUISHED_NAME");
                } else  if (userProperties.get("ERROR") == null & isComputerObject()){
        			sAMAccountName = (String)userProperties.get("SAM_ACCOUNT_NAME");
           	 		sid = (String)userProperties.get("SID_STRING");
           	 		guid = (String)userProperties.get("OBJECT_GUID");
           	 		dn = (String)userProperties.get("DISTINGUISHED_NAME");
           	 		// For computers the COMPUTER_NAME value travels in userPrincipalName, and
           	 		// later audit calls use it as the computer's display name.
           	 		userPrincipalName = (String) userProperties.get("COMPUTER_NAME");
        		} else {
        			singleResultJsonFormat.put("status", "0");
                    singleResultJsonFormat.put("statusMessage", userProperties.get("ERROR"));
                    logger.log(Level.INFO, "Finished executing enableDisable in MEnableDisableCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
                    return singleResultJsonFormat;
        		}
        	}
        	
             singleResultJsonFormat.put("sAMAccountName", sAMAccountName);
             singleResultJsonFormat.put("objectGUID", guid);
             ADMPAuthObject authObject = (ADMPAuthObject)request.getAttribute("ADMP_AUTH_OBJECT");
             HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,actionId,authObject);
             // Checks the object's DN against the OUs delegated for the current action id; a
             // refusal returns before anything is audited or changed.
             boolean isAuthorized = HelpdeskUtil.isAuthorizedObject(dn,ouAndExcludeMapForAction);
             if(!isAuthorized){
                 singleResultJsonFormat.put("status", "0");
                 singleResultJsonFormat.put("statusMessage", rb.getString("admp.mgmt.common.statmsg.access_denied"));
                 logger.log(Level.INFO, "Finished executing enableDisable in MEnableDisableCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
                 return singleResultJsonFormat;
             }
               singleResultJsonFormat.put("userPrincipalName", userPrincipalName);
               singleResultJsonFormat.put("objectSID", sid);
              
               String ouName = DirectoryObjectUtil.getOUNameFromDN(dn);
               if(!objectOUList.contains(ouName)){
                 objectOUList.add(ouName);        
               }
               singleResultJsonFormat.put("ouName", ouName);
               Long apiId ;
               // Computer ids are used only for non-mobile computer requests. Users and every
               // mobile request use the user ids, and only those append an Enable_1208 or
               // Disable_1208 entry to actionIdlist.
               if(!isUserObject() && !isMobileRequest) {
            	  if("true".equalsIgnoreCase(isEnable)) {
            		  apiId = APIRequestsCountHandler.ENABLE_COMPUTER_API_ID;
            	  }else {
            		  apiId = APIRequestsCountHandler.DISABLE_COMPUTER_API_ID;
            	  }
               }else {
            	  if("true".equalsIgnoreCase(isEnable)) {
                	  apiId = APIRequestsCountHandler.ENABLE_USER_API_ID;
                	  actionIdlist.add("Enable_1208");
            	  }else {
            		  actionIdlist.add("Disable_1208");
                	  apiId = APIRequestsCountHandler.DISABLE_USER_API_ID;
                	  
            	  }
               }
                // Stopping here means no audit row is written and the API counter is not raised
                // for this object.
                if(hasAPILimitExceeded(apiId)){
                    singleResultJsonFormat.put("status", "0");
                    singleResultJsonFormat.put("statusMessage",rb.getString("admp.api.mgmt.api_limit_exceeded"));
                    logger.log(Level.INFO, "Finished executing enableDisable in MEnableDisableCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
                    return singleResultJsonFormat;
                }
               Hashtable result = new Hashtable();
              String disablePolicyMsg = "";
              boolean disableUserTask = false;
              // The braced GUID goes into result and the audit, and objectGuid keeps that form.
              // Only the bare form cut out below goes to the disable policy tasks.
              result.put("OBJECT_GUID",guid); 
              String objectGuid = guid;
              // Strip the surrounding braces from the GUID
              guid=guid.substring(guid.indexOf("{")+1, guid.indexOf("}"));
              StringBuffer message = new StringBuffer();
              String hostId = request.getRemoteHost();
              // Falls back to the label "Mobile" when the request gives no remote host.
              hostId = (hostId == null) ? "Mobile" : hostId;
              auditDataObj = CommonUtil.getPersistence().constructDataObject();
              String moduleUsed = getModule();
              String authTokenUsed =null;
              // Only a masked form of the auth token goes into the audit
              if(authToken!=null){
              // Keeps the first four characters and the characters at index 31 to 35 of the token,
              // with a fixed run of asterisks between them.
              authTokenUsed = authToken.substring(0,4)+"******************"+authToken.substring(31,36);
              }
              // Creates the audit header row in auditDataObj; the object row added next hangs off
              // this audit id.
              Long audit_id = HDTAuditUtil.fillAuditDetails(loginId,hostId,authTokenUsed,reportId,auditDataObj,rb, moduleUsed);
              auditIdList.add(audit_id);
              Long object_id;
              // Computers are audited under the computer name, users under sAMAccountName.
              if(isComputerObject()) {
            	  object_id = HDTAuditUtil.fillAuditObjDetails(audit_id,null, null, userPrincipalName, objectGuid, domainName, auditDataObj, objectType,true);
              } else {
            	  object_id = HDTAuditUtil.fillAuditObjDetails(audit_id,null, null, sAMAccountName, objectGuid, domainName, auditDataObj, objectType,true);
              }
              
              audit_info.put("object_id",object_id);
              ArrayList setAttributeList = new ArrayList();
                 ArrayList modifyAttributeList = new ArrayList();
                 ArrayList winNTProviderList = new ArrayList();
              String accountStatus="";
              if("true".equalsIgnoreCase(isEnable)){
                    // Enable clears the 0x2 bit in the AND mask: 0x0FFFFFFF & 0x0FFFFFFD gives
                    // 0x0FFFFFFD.
                    andUserAccountControl = andUserAccountControl & 0xFFFFFFD;
                    accountStatus = rb.getString("admp.ad_explorer.view_props.user.common.statmsg.enabled");
              } else {
                    // Disable sets the 0x2 bit in the OR mask: 0 | 0x2 gives 2. Neither mask alone
                    // removes the other's effect, since each field is changed by only one branch.
                    userAccountControl = userAccountControl | 0x2;
                    accountStatus = rb.getString("admp.ad_explorer.view_props.user.common.statmsg.disabled");
                    disableUserTask = true;
              }
              // After either branch one mask differs from its default (2 vs 0, or 0xFFFFFFD vs
              // 0xFFFFFFF). So this entry is always added, and the audit step later reads it as
              // element 0.
              if (userAccountControl != 0 || andUserAccountControl != 0xFFFFFFF) {
                    Properties p1 = new Properties();
                    p1.put("DATA_HANDLER_TYPE", new Long(7));
                    p1.put("ATTRIB_VALUE_COUNT", new Long(1));
                    p1.put("ATTRIB_LDAP_NAME", "userAccountControl");
                    p1.put("ATTRIB_VALUE", String.valueOf(userAccountControl));
                    p1.put("ATTRIB_AND_VALUE", String.valueOf(andUserAccountControl));
                    modifyAttributeList.add(p1);
              }
              String accountExpires = request.getParameter("accountExpires");
              HashMap policyStatusMap = new HashMap();
              // accountExpires is changed only for "Never" or "EndOf", and only if the caller is
              // also delegated action 1209 on this DN; otherwise a not-authorized note is added to
              // the message.
              if (accountExpires != null && (accountExpires.equalsIgnoreCase("Never") || accountExpires.equalsIgnoreCase("EndOf"))) {
                    boolean accountExpiresAuthorized = HelpdeskUtil.isAuthorizedObject(dn,HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,Long.valueOf(1209L),authObject)); 
                    if (accountExpiresAuthorized) {
                          Properties p = new Properties();
                          p.put("DATA_HANDLER_TYPE", new Long(10));
                          p.put("ATTRIB_VALUE_COUNT", new Long(1));
                          p.put("ATTRIB_LDAP_NAME", "accountExpires");
                          // "Never" keeps the value 0, while "EndOf" replaces it with a value
                          // computed from the expireTime parameter.
                          Long expireTime = new Long(0);
                          try {
                                if (accountExpires.equalsIgnoreCase("EndOf")) {
                                      String s1 = request.getParameter("expireTime");
                                      // expireTime must be month-day-year with dashes. A parse or
                                      // number error appends a warning and skips only the
                                      // accountExpires change; the enable/disable still runs.
                                      DateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy");
                                      Date p1 = dateFormat.parse(s1);
                                      expireTime = DateTimeUtil.getFileTimeFromSystemTimeEndOf(p1.getTime());
                                }
                                p.put("ATTRIB_VALUE",expireTime);
                                setAttributeList.add(p);
                          }
                          catch (NumberFormatException | ParseException ex) {
                                ex.printStackTrace();
                                 message.append(rb.getString("admp.user_mgmt.native.warning.setting_attributes") + " accountExpires : " + rb.getString("admp.admin.gen_settgs.person.statmsg.invalid_date_time_format"));
                          } catch (Exception ex) {
                                 ex.printStackTrace();
                                 message.append(rb.getString("admp.user_mgmt.native.warning.setting_attributes") + " accountExpires : " + ex.getMessage());
                          }
                    } else {
                          message.append(MessageFormat.format(rb.getString("admp.admin.tp_integ.createsingleuser.statmsg.follng_attributes_not_authorized"),"accountExpires"));
                    }
              }
                if ( modifyAttributeList.size() == 0 && setAttributeList.size() == 0 ) {
                    singleResultJsonFormat.put("status", "0");
                    singleResultJsonFormat.put("statusMessage", rb.getString(errorMsgKey));
                }else{
                    try{
                        // Both lists go in one modifyUser call; status becomes "1" only if it
                        // returns without throwing.
                        ADHandlerForMgmt.modifyUser(domainName,loginId,sid,dn,userPrincipalName,setAttributeList,modifyAttributeList,winNTProviderList,getAttributeList(),null);
                       
                        singleResultJsonFormat.put("status","1");
                        
                        // The account-expires action id is appended on every success, even when
                        // accountExpires was not requested.
                        actionIdlist.add(DelegationUtil.ACCOUNT_EXPIRES_USER_ACTION_ID.toString());
                        if(disableUserTask){
                        	 message.append(rb.getString("admp.mgmt.common.statmsg.successfully_disabled"));
                        }else{
                        	 message.append(rb.getString("admp.mgmt.common.statmsg.successfully_enabled"));
                        }
                        // Only successful objects join auditObjectIdList, which gates
                        // notifications and custom actions in commitMobileRequest.
                        auditObjectIdList.add(object_id);
                        singleResultJsonFormat.put("statusMessage",message);
                        
                      // Disable policy tasks run only when a user is disabled. They may put a
                      // "password" entry into audit_info, which is passed back as restPwdValue for
                      // the caller to collect.
                      if(disableUserTask && isUserObject()){
                            disablePolicyMsg  = DeleteUtil.executeDisablePolicyTasks(domainName,loginId,guid,dn,sid,result,rb,policyStatusMap,object_id,audit_info);
                            singleResultJsonFormat.put("statusMessage",message+disablePolicyMsg);
                            if(audit_info.get("password") != null) {
                            	singleResultJsonFormat.put("restPwdValue",audit_info.get("password"));	
                            }
                     }
                    }catch(LocalizedException le){
                        singleResultJsonFormat.put("status", "0");
                        singleResultJsonFormat.put("statusMessage",rb.getString(unableMsgKey)+le.getMessage(rb));
                    }
                    catch(Exception le){
                        singleResultJsonFormat.put("status", "0");
                        singleResultJsonFormat.put("statusMessage",rb.getString(unableMsgKey)+le.getMessage());
                    }
                }
                // Added whether or not the change succeeded, so orchestration also sees failed
                // attempts.
                orchAuditObjectIdList.add(object_id);
                // Only the disable policy tasks fill policyStatusMap, and its contents are merged
                // into modifyAttributeList for the audit.
                if(policyStatusMap.size() > 0){
                    CommonUtil.getAttributeModified(policyStatusMap,modifyAttributeList,rb);
                }
                if(!accountStatus.equals("")){
                     // This is the same Properties object sent to modifyUser. Rewriting it now
                     // only changes how the audit shows the change: as UserAccountStatus with the
                     // localized Enabled/Disabled text.
                     Properties p2 = (Properties)modifyAttributeList.get(0);
                     p2.put("ATTRIB_LDAP_NAME","UserAccountStatus");
                     p2.put("ATTRIB_VALUE", accountStatus);
                }
                if(isComputerObject()) {
                	TechAuditAPI.getInstance().auditComputerModification(loginId,rb.getString(successMsgKey),userPrincipalName,domainName,setAttributeList,modifyAttributeList,new ArrayList(),singleResultJsonFormat.get("statusMessage").toString(),(Long)audit_info.get("object_id"),auditDataObj,rb);
                } else {
                	TechAuditAPI.getInstance().auditUserModification(loginId,rb.getString(successMsgKey),sAMAccountName,domainName,setAttributeList,modifyAttributeList,new ArrayList(),singleResultJsonFormat.get("statusMessage").toString(),(Long)audit_info.get("object_id"),auditDataObj,rb);
                }
                // The final status message becomes the audit object's error text before the audit
                // status is filled in and the data object is saved.
                audit_info.put("error_msg",singleResultJsonFormat.get("statusMessage").toString());
                HDTAuditUtil.fillAuditObjectStatus(audit_info,auditDataObj,rb);
                CommonUtil.getPersistence().update(auditDataObj);
                 // Looks up the report's action name to choose the scope text for the auth-token
                 // audit; any other action name leaves actionPerformed null.
                 DataObject reportObj = CategoryHandler.getReportDetails(reportId);
                 Long reportActId = (Long) reportObj.getFirstRow("ADSMReports").get("ACTION_ID");
                 String  actionPerformed = null;
                 String actionName = (String) HDTAuditUtil.getActionDetails(reportActId).get("ACTION_NAME");
                 if (actionName.equals("admp.deleg.hdt_deleg.cre_role.action_name.enable_disable_computer")) {
                	 actionPerformed = rb.getString("admp.auth_token.text.scope_modify_computer");
                 } else if (actionName.equals("admp.deleg.hdt_deleg.cre_role.action_name.account_attrib")) {
                	 actionPerformed = rb.getString("admp.auth_token.text.scope_modify_user");
                 }
                 AuthTokenUtil.fillAuthtokenAuditDetails(authToken,actionPerformed,moduleUsed,singleResultJsonFormat.get("statusMessage").toString(), request.getRemoteHost(), domainName);
                // Usage counters rise by one only on success. The user counter is used for users
                // or any mobile request, and the computer counter only for non-mobile computer
                // requests.
                if(isAPIRestrictedByLicense(apiId) && singleResultJsonFormat.get("status") == "1" && ( isUserObject() || isMobileRequest)){
     		       APIRequestsCountHandler.getInstance().updateCount(apiId,1);
     		       ModuleFeatureCountsHandler.getInstance().updateFeatureCount("admp.mgmt.user_mgmt.mgmtname.enable_disable_user_api",METrackerConstantsUtil.OBJECTS_COUNT,1L,loginId, false, false);
                }else if (isAPIRestrictedByLicense(apiId) && singleResultJsonFormat.get("status") == "1" && isComputerObject() && !isMobileRequest) {
    			   APIRequestsCountHandler.getInstance().updateCount(apiId,1);
    		       ModuleFeatureCountsHandler.getInstance().updateFeatureCount("admp.mgmt.comp_mgmt.mgmtname.enable_disable_computer_api",METrackerConstantsUtil.OBJECTS_COUNT,1L,loginId, false,false);
    		   }
        }catch(Exception e){
            e.printStackTrace();
        }
        // The reset password is left out of the log
        Object resetPassword = singleResultJsonFormat.remove("restPwdValue");
        logger.log(Level.INFO, "Finished executing enableDisable in MEnableDisableCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
        if(resetPassword != null){
            try{
                singleResultJsonFormat.put("restPwdValue", resetPassword);
            }catch(JSONException e){
                e.printStackTrace();
            }
        }
        return singleResultJsonFormat;
    }
    
    /**
     * For every input entry, copies whichever of sAMAccountName, userPrincipalName,
     * distinguishedName and objectGUID are present, and marks the entry access denied with status
     * "0". A JSONException stops the loop, and results written so far stay in outputFormat.
     */
    public void fillResultFormat(){
    	JSONObject singleResultJsonFormat = new JSONObject();
        try{
        	int size = inputFormat.length();
        	for(int i=0;i<size;i++){
        		JSONObject jsonObj = inputFormat.getJSONObject(i);
        		singleResultJsonFormat = new JSONObject();
	        	if(jsonObj.has("sAMAccountName")){
	        		singleResultJsonFormat.put("sAMAccountName", jsonObj.getString("sAMAccountName"));
	        	}
	        	if(jsonObj.has("userPrincipalName")){
	        		singleResultJsonFormat.put("userPrincipalName", jsonObj.getString("userPrincipalName"));
	        	}
	        	if(jsonObj.has("distinguishedName")){
	        		singleResultJsonFormat.put("distinguishedName", jsonObj.getString("distinguishedName"));
	        	}
	        	if(jsonObj.has("objectGUID")){
	        		singleResultJsonFormat.put("objectGUID", jsonObj.getString("objectGUID"));
	        	}
	        	singleResultJsonFormat.put("status", "0");
                singleResultJsonFormat.put("statusMessage", rb.getString("admp.mgmt.common.statmsg.access_denied"));
                outputFormat.put(singleResultJsonFormat);
        	}
        }catch(JSONException e){
        	e.printStackTrace();
        }
    }

}
