/*
 * Moves a batch of directory users or computers into a target OU for a mobile or API request and
 * reports one result per input object. commitMobileRequest walks the inherited inputFormat array
 * and calls commit for each entry, which sends it to moveUser or moveComputer depending on the
 * object type. Those methods write per-object audit records and fill four caller-owned lists with
 * audit and audit-object ids and target OU DNs. After the loop, those lists drive a data sync,
 * orchestration, notifications and custom actions. fillResultFormat builds an access-denied result
 * for every input without moving anything.
 */
package com.adventnet.sym.adsm.clientapi.mgmt;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.api.APIRequestsCountHandler;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationTrigger;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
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

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-request state beyond what MobileCommitListener supplies (request, inputFormat,
 * outputFormat, domainName, loginId, authToken, rb, reportId). Every method reads those inherited
 * members.
 */
public class MMoveCommitListener extends MobileCommitListener
{
   /**
    * Writes the line logged when orchestration starts, kept apart from the general logger below.
    */
   private static Logger sIMFLogger  =    Logger.getLogger("SIMFLogger");
    protected static Logger logger = Logger.getLogger("ADMangLogger");
	
  /**
   * All request parsing happens in the superclass constructor, so the inherited fields are ready
   * before any method here runs.
   */
  public MMoveCommitListener(HttpServletRequest request) throws Exception
  {
	  super(request);
  }

  /**
   * Chooses the move-user or move-computer action id by object type and asks ClientUtil whether
   * the caller's domain-to-action map allows it in domainName. This checks only the domain; each
   * object's OU is checked later in moveUser and moveComputer.
   */
  public boolean checkAuthorization()
  {
	   boolean isAuthorized = false;            
       try{           
           // If the auth attribute is missing, the cast result is null and getDomainActionMap
           // throws. The catch then leaves isAuthorized false, so any failure here means denial.
           ADMPAuthObject authObject = (ADMPAuthObject) request.getAttribute("ADMP_AUTH_OBJECT");
	       Hashtable domainVsIds =  authObject.getDomainActionMap();
	       if(isUserObject())
	    	   isAuthorized = ClientUtil.checkAuthorization(domainVsIds, domainName, MgmtActionIdConstants.MOVE_USER_ACTION_ID.longValue());
	       else
	    	   isAuthorized = ClientUtil.checkAuthorization(domainVsIds, domainName, MgmtActionIdConstants.MOVE_COMPUTER_ACTION_ID.longValue());           
	   }catch(Exception e){e.printStackTrace();}
       // The result defaults to false and becomes true only on a successful ClientUtil check.
       return isAuthorized;
  }
  
  /**
   * Runs the whole batch. reportId must be set before the loop, because the orchestration trigger
   * and notifications below read it after every object has been handled.
   */
  public void commitMobileRequest()
  {
	  if(isUserObject())
		  this.reportId = ReportsUtil.MOVE_USER_MGMT_REPORT_ID.intValue();
		else 
		  this.reportId = ReportsUtil.MOVE_COMPUTER_MGMT_REPORT_ID.intValue();
	  
	  try
	  {
		  // auditIdList gets one id per audited object. auditObjectIdList gets only the objects
		  // whose move attempt finished without an exception. orchAuditObjectIdList gets every
		  // object that reached audit creation. objectOUList gathers distinct destination OU DNs.
		  ArrayList<Long> auditIdList = new ArrayList<Long>();
		  ArrayList<Long> auditObjectIdList = new ArrayList<Long>();
		  ArrayList<Long> orchAuditObjectIdList = new ArrayList<Long>();
		  ArrayList<String> objectOUList = new ArrayList<String>();
		  // Keyed by objectGUID, so a repeated GUID keeps only the last OU. Results that returned
		  // before the GUID was set give "" from optString, so they all collapse onto one ""
		  // entry.
		  LinkedHashMap<String, String> guidOUName =  new LinkedHashMap<String,String>();
		  JSONObject jsonObj=null;
		  JSONObject singleResultFormat = null;
		  int size = inputFormat.length();
		  boolean statusCheck=false;
		  for(int i=0;i<size;i++)
		  {
			  jsonObj=inputFormat.getJSONObject(i);
			  // Each call adds to the shared lists as a side effect. The returned JSON is this
			  // object's entry in outputFormat, in input order.
			  singleResultFormat = commit(jsonObj,auditIdList,auditObjectIdList,objectOUList,orchAuditObjectIdList);
			  String status = singleResultFormat.optString("status");
			  String objectGUID = singleResultFormat.optString("objectGUID");
			  String ouName = singleResultFormat.optString("ouName");
              guidOUName.put(objectGUID, ouName);
			  // One success is enough. For example, statuses "0", "1", "0" set statusCheck true
			  // and trigger one sync for the batch.
			  if(!status.isEmpty() && status.equals("1"))
			  {
				  statusCheck=true;
			  }
			  // Every input gets exactly one output entry, whether it failed or not.
			  outputFormat.put(singleResultFormat);
		  }
		  //if atleast one task is complete triggering sync
		   if(statusCheck)
		   {
			   // This local domainName comes from the request parameter and shadows the inherited
			   // field. The orchestration trigger below passes this.domainName explicitly.
			   String domainName = ADMPAPIUtil.getDomainName(request.getParameter("domainName"));
			   ArrayList<String> domainList = new ArrayList<String>(Collections.singletonList(domainName));
			   ArrayList<String> reportTypes;
			   if(isUserObject())
			   {
				   reportTypes = new ArrayList<String>(Collections.singletonList("USER_REPORTS"));
			   }
			   else
			   {
				   reportTypes = new ArrayList<String>(Collections.singletonList("COMPUTER_REPORTS"));
			   }
			   // The report type matches the object type, so only user or computer report data is
			   // refreshed for that one domain.
			   syncData(domainList,reportTypes);
		   }
		  // Trigger Notification, Custom Action & Orchestration
	    	Integer userObjectId = 1;  
	    	// Defaults to the user layout view. The computer branch swaps both the object type id
	    	// (1 to 3) and the view id.
	    	Long viewId = FcExecuteActionConstants.BUC_LAYOUT_VIEW_ID;
			if(isComputerObject())
			{
				userObjectId = 3;
				viewId = FcExecuteActionConstants.BCPC_LAYOUT_VIEW_ID;
			}
	      //Trigger orchestration here
            if(!orchAuditObjectIdList.isEmpty())
            {
                // The trailing "1001" is a fixed marker in the log text.
                sIMFLogger.log(Level.INFO,"Orchestration triggered with report Id :: "+reportId+" :: 1001");
                // Receives every audited object, including ones whose move threw an exception,
                // together with the GUID-to-OU map built above.
                OrchestrationTrigger orchestrationTrigger = new OrchestrationTrigger(auditIdList, orchAuditObjectIdList, guidOUName, userObjectId, new Hashtable(), loginId, reportId, this.domainName, rb);
                orchestrationTrigger.start();
            }
			// Notifications and custom actions fire only for objects whose move attempt finished
			// without an exception, passing the collected destination OUs.
			if(!auditObjectIdList.isEmpty()) 
			{
				// A null is passed in the fourth argument both here and to triggerCustomAction.
				triggerNotification(auditIdList,auditObjectIdList,userObjectId,null,reportId,viewId,objectOUList);
				triggerCustomAction(auditObjectIdList,userObjectId,null,reportId,objectOUList);	
			}
	  }
	  catch(JSONException e){e.printStackTrace();}
  }
  
  /**
   * Sends the work on by object type alone. The empty JSONObject made first is always replaced by
   * the branch's result.
   */
  public JSONObject commit(JSONObject jsonObj ,ArrayList<Long> auditIdList,ArrayList<Long> auditObjectIdList,ArrayList<String> objectOUList,ArrayList<Long> orchAuditObjectIdList)
  {
	  JSONObject singelResultJsonFormat = new JSONObject(); 
	  if(isComputerObject()) 
		  singelResultJsonFormat = moveComputer(jsonObj, auditIdList, auditObjectIdList, objectOUList, orchAuditObjectIdList);
	  else
		  singelResultJsonFormat = moveUser(jsonObj, auditIdList, auditObjectIdList, objectOUList, orchAuditObjectIdList);
	  return singelResultJsonFormat;
  }
  
  /**
   * Moves one user, with all checks done in a fixed order. The destination OU is resolved first,
   * then the user's identity, delegated rights on the user's DN, the same-OU check and the API
   * limit. Each failing check returns status "0" before any audit row exists. Once past them, an
   * audit row is always written, and the outcome, an exception included, is saved to it at the
   * end.
   */
  public JSONObject moveUser(JSONObject jsonObj ,ArrayList<Long> auditIdList,ArrayList<Long> auditObjectIdList,ArrayList<String> objectOUList,ArrayList<Long> orchAuditObjectIdList)
  {
      AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
	  StringBuffer message = new StringBuffer();
	  boolean errorOccurred = false;
	  JSONObject singleResultJsonFormat = new JSONObject();
	  DataObject auditDataObj = null;
	  Hashtable   audit_info   = new Hashtable();
	  JSONObject  auditDetails = new JSONObject();
	  String sAMAccountName = "", dn ="", ouName = "";
	  // Both "TargetOu" and "targetOU" are accepted. The capitalised form wins unless it is absent
	  // or empty.
	  String destinationOU = request.getParameter("TargetOu");
	  if(destinationOU == null || destinationOU.equals(""))
          destinationOU = request.getParameter("targetOU");
      String destinationOUName = "";
      JSONObject ouJsonObject = new JSONObject();
      ouJsonObject.put("distinguishedName", destinationOU);
      // The target OU is checked outside the try block. When it fails, the method returns before
      // any id list or audit is touched.
      Properties ouProperties = getOUDetails(ouJsonObject);
      if(ouProperties.get("ERROR") != null)
      {
          singleResultJsonFormat.put("status", "0");
          singleResultJsonFormat.put("statusMessage", ouProperties.get("ERROR"));
	      logger.log(java.util.logging.Level.INFO, "Finished executing moveUser in MMoveCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
          return singleResultJsonFormat;
      }
      else
      {
          singleResultJsonFormat.put("destinationOUName", ouProperties.get("DISTINGUISHED_NAME"));
          // objectOUList is shared across the batch, so a DN is added only once even when many
          // objects move to the same OU.
          if(!objectOUList.contains(ouProperties.get("DISTINGUISHED_NAME")))
              objectOUList.add((String) ouProperties.get("DISTINGUISHED_NAME"));
      }
	  try
	  {
		  String userPrincipalName = "", sid ="", guid ="";
          // The user is looked up only when the input lacks any of the five identity fields. A
          // fully filled entry is trusted as given and skips the lookup.
          if(jsonObj.has("sAMAccountName") && jsonObj.has("userPrincipalName") && jsonObj.has("objectSID") && jsonObj.has("objectGUID") && jsonObj.has("distinguishedName"))
          {
              sAMAccountName = jsonObj.getString("sAMAccountName");
              userPrincipalName = jsonObj.getString("userPrincipalName");
              sid = jsonObj.getString("objectSID");
              guid = jsonObj.getString("objectGUID");
              dn = jsonObj.getString("distinguishedName");
          }
          else
          {
              // getUserDetails reports failure through an "ERROR" key instead of an exception.
              // That error text becomes the status message.
              Properties userProperties = getUserDetails(jsonObj);
              if(userProperties.get("ERROR") != null)
              {
                  singleResultJsonFormat.put("status", "0");
                  singleResultJsonFormat.put("statusMessage", userProperties.get("ERROR"));
      	          logger.log(java.util.logging.Level.INFO, "Finished executing moveUser in MMoveCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
                  return singleResultJsonFormat;
              }
              sAMAccountName = (String) userProperties.get("SAM_ACCOUNT_NAME");
              // LOGON_NAME fills the userPrincipalName field of the result.
              userPrincipalName = (String) userProperties.get("LOGON_NAME");
              sid = (String) userProperties.get("SID_STRING");
              guid = (String) userProperties.get("OBJECT_GUID");
              dn = (String) userProperties.get("DISTINGUISHED_NAME");
          }
		  singleResultJsonFormat.put("sAMAccountName", sAMAccountName);
		  ADMPAuthObject authObject = (ADMPAuthObject) request.getAttribute("ADMP_AUTH_OBJECT");
		  // Rights are checked against the object's current DN, using the OUs delegated to this
		  // technician for the move-user action. The destination OU is checked separately further
		  // down.
		  HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, MgmtActionIdConstants.MOVE_USER_ACTION_ID, authObject);
		  boolean isAuthorized = HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction);
		  if(!isAuthorized)
		  {
		      singleResultJsonFormat.put("status", "0");
              singleResultJsonFormat.put("statusMessage", rb.getString("admp.mgmt.common.statmsg.access_denied"));
	          logger.log(java.util.logging.Level.INFO, "Finished executing moveUser in MMoeCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
              return singleResultJsonFormat;
		  }
		  // ouName is derived from the object's DN. It is used in the same-OU check, in the result
		  // and as the source OU in the tech audit.
		  ouName = DirectoryObjectUtil.getOUNameFromDN(dn);
		  
          // Compared without regard to case, so a request to move an object into the OU it already
          // sits in is refused before any audit or API count.
          if(destinationOU.equalsIgnoreCase(ouName))
          {
              message.append(rb.getString("admp.mgmt.user_mgmt.move_user.statmsg.user_already_present_in_the_ou"));
              singleResultJsonFormat.put("status", "0");
              singleResultJsonFormat.put("statusMessage", message);
	          logger.log(java.util.logging.Level.INFO, "Finished executing moveUser in MMoveCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
              return singleResultJsonFormat;
          }
          // Identity fields are added only after the checks above pass, so early failures carry
          // just sAMAccountName and destinationOUName.
          singleResultJsonFormat.put("objectGUID", guid);
          singleResultJsonFormat.put("objectSID", sid);
          singleResultJsonFormat.put("userPrincipalName", userPrincipalName); 
          singleResultJsonFormat.put("distinguishedName", dn); 
          singleResultJsonFormat.put("ouName", ouName); 
          // The limit is checked before any audit row is built, so a rejected request leaves no
          // audit trail here.
          if(hasAPILimitExceeded(APIRequestsCountHandler.MOVE_USER_API_ID))
          {
              singleResultJsonFormat.put("status", "0");
              singleResultJsonFormat.put("statusMessage", rb.getString("admp.api.mgmt.api_limit_exceeded")); 
	          logger.log(java.util.logging.Level.INFO, "Finished executing MoveUser in MMoveCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
              return singleResultJsonFormat;
          }
          Hashtable result = new Hashtable();
          result.put(new Integer(1144),sid); //SID
          result.put(new Integer(1004),dn); //DN
         
          // When no remote host is reported, the audit records "Mobile" as the host.
          String hostId = request.getRemoteHost();
          hostId = hostId == null ? "Mobile" : hostId;
          // The data object collects every audit row for this one object and is saved once, near
          // the end of the method.
          auditDataObj = CommonUtil.getPersistence().constructDataObject();
          String moduleUsed = this.getModule();
          Long requestId = this.getClientRequestId(); 
          // Only the first four characters and characters 31 to 35 of the token are kept, with
          // asterisks between them. substring(31, 36) needs a token at least 36 characters long,
          // or it throws into the generic catch.
          String authTokenUsed = null;
          if(authToken != null)
              authTokenUsed = authToken.substring(0, 4)+"******************"+authToken.substring(31, 36);
		  //Audit code starts here
          Long audit_id=HDTAuditUtil.fillAuditDetails(loginId,hostId,authTokenUsed,ReportsUtil.MOVE_USER_MGMT_REPORT_ID,auditDataObj,rb, moduleUsed, requestId); 
          // The audit id is recorded before the move is attempted, so it is listed even if the
          // move fails.
          auditIdList.add(audit_id);
          // The audit object id links this user's row to the audit entry. It is added to the
          // orchestration list straight away, but to auditObjectIdList only after the move attempt
          // ends without an exception.
          Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id,null,null,sAMAccountName,domainName,auditDataObj,true);
          audit_info.put("object_id",object_id);
          
          // Added for triggering orchestration
          orchAuditObjectIdList.add(object_id);
          
          auditDetails.put("auditDataObject", auditDataObj);
          auditDetails.put("objectDN", dn);
          auditDetails.putOpt("auditInfo", audit_info);
          // Audit code ends here
		  
			 if(!HelpdeskUtil.isAuthorizedOU(domainName, loginId, destinationOU, MgmtActionIdConstants.MOVE_USER_ACTION_ID, authObject))
			 {
				    // A destination the technician may not use is not an exception. It leaves a
				    // non-success message, so status becomes "0" below.
				    message.append(rb.getString("admp.mgmt.csv_imp.mod_users_attribs.statmsg.error_unauth_OU"));
			 }
			 else
			 {
			      // This is the only step that changes the directory. If it throws, control jumps
			      // to the catches and the object is not added to auditObjectIdList.
			      ADHandlerForMgmt.moveObject(domainName, loginId, dn, destinationOU);
			      // message is empty at this point along this path, so the plain success text is
			      // what gets appended.
			      if(message.length() == 0) 
			    	  message.append(rb.getString("admp.mgmt.user_mgmt.move_user.statmsg.successfully_moved_the_user"));
			      else
			    	  message.insert(0, rb.getString("admp.mgmt.common.statmsg.successfully_modified_error"));
			 }
          // Success is decided by text equality with the localized success string. Any other
          // message, including an unauthorised-OU message, gives status "0".
          if(message.toString().equals(rb.getString("admp.mgmt.user_mgmt.move_user.statmsg.successfully_moved_the_user")))
          {
              singleResultJsonFormat.put("status", "1");
              singleResultJsonFormat.put("statusMessage", message);
          }
          else
          {
              errorOccurred = true;
              singleResultJsonFormat.put("status", "0");
              singleResultJsonFormat.put("statusMessage", message);
          }        
          // Reached only when no exception occurred, whether the move happened or the OU was
          // refused.
          auditObjectIdList.add(object_id);
	  }
	  catch(LocalizedException le)
	  {
		 // A LocalizedException gets its message in the bundle's language. Other exceptions use
		 // getMessage directly in the same format string.
		 errorOccurred = true;
		 le.printStackTrace();
		 message = new StringBuffer(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"),String.valueOf(le.getMessage(rb))));
	  }
	  catch(Exception e)
	  {
		 errorOccurred = true;
		 e.printStackTrace();
		 message = new StringBuffer(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"),String.valueOf(e.getMessage())));	    
	  }
	  // The catches change only message, so the result JSON is rewritten here to carry the
	  // exception text with status "0".
	  if(errorOccurred)
	  {
		  try
		  {
              singleResultJsonFormat.put("status", "0");
              singleResultJsonFormat.put("statusMessage", message);
		  } catch(JSONException e){ e.printStackTrace();}
	  }
	   try
       {
           // This runs for every object that got past the early returns. If the exception came
           // before the audit row was built, auditDataObj and the object id are still null here.
           // Any failure in this block is only printed and does not change the result.
           TechAuditAPI.getInstance().auditMoveUser(loginId, rb.getString("admp.mgmt.common.mgmtname.move_user"), sAMAccountName, domainName, ouName, destinationOU, message.toString(),(Long)audit_info.get("object_id"),auditDataObj,rb);
           //Audit code starts here
		   audit_info.put("error_msg",message.toString());
		   // The final message is stored as the object's error text, and the status is derived
		   // from it before the single update to persistence.
		   HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
	   	   CommonUtil.getPersistence().update(auditDataObj);
		   
		   // This reads the raw "AuthToken" request parameter, not the inherited authToken field
		   // that was masked above.
		   if(request.getParameter("AuthToken") != null)
		       AuthTokenUtil.fillAuthtokenAuditDetails(request.getParameter("AuthToken"), rb.getString("admp.auth_token.text.scope_modify_user"), rb.getString(ADMPAPIUtil.getModuleName(request)), message.toString(),request.getRemoteHost(), domainName);
           // API limit counting starts here
           if(this.isAPIRestrictedByLicense(APIRequestsCountHandler.MOVE_USER_API_ID) && singleResultJsonFormat.get("status") == "1")
           {
               // The API usage and feature counts go up by one per moved object, and only when the
               // license restricts this API and the result status is "1".
               APIRequestsCountHandler.getInstance().updateCount(APIRequestsCountHandler.MOVE_USER_API_ID, 1);
               ModuleFeatureCountsHandler.getInstance().updateFeatureCount("admp.mgmt.user_mgmt.mgmtname.move_user_api", METrackerConstantsUtil.OBJECTS_COUNT, 1L, loginId, false, false);
           } 
       }
       catch(Exception e)
       {
           e.printStackTrace();
       }
       // Every path that gets this far logs the full result, with the same text as the early
       // returns.
       logger.log(java.util.logging.Level.INFO, "Finished executing moveUser in MMoveCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
	  return singleResultJsonFormat;
  }
  
  /**
   * Mirrors moveUser for computers. It uses the move-computer action and API ids,
   * getComputerDetails for lookup, and computer message keys. It has the same order of checks, the
   * same audit points and the same list updates.
   */
  public JSONObject moveComputer(JSONObject jsonObj ,ArrayList<Long> auditIdList,ArrayList<Long> auditObjectIdList,ArrayList<String> objectOUList,ArrayList<Long> orchAuditObjectIdList)
  {
      AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
      StringBuffer message = new StringBuffer();
      boolean errorOccurred = false;
      JSONObject singleResultJsonFormat = new JSONObject();
      DataObject auditDataObj = null;
      Hashtable   audit_info   = new Hashtable();
      JSONObject  auditDetails = new JSONObject();
      String sAMAccountName = "", userPrincipalName = "", dn ="", ouName = "";
      String destinationOU = request.getParameter("TargetOu");
      if(destinationOU == null || destinationOU.equals(""))
          destinationOU = request.getParameter("targetOU");
      String destinationOUName = "";
      JSONObject ouJsonObject = new JSONObject();
      ouJsonObject.put("distinguishedName", destinationOU);
      Properties ouProperties = getOUDetails(ouJsonObject);
      if(ouProperties.get("ERROR") != null)
      {
          singleResultJsonFormat.put("status", "0");
          singleResultJsonFormat.put("statusMessage", ouProperties.get("ERROR"));
          logger.log(java.util.logging.Level.INFO, "Finished executing moveComputer in MMoveCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
          return singleResultJsonFormat;
      }
      else
      {
          singleResultJsonFormat.put("destinationOUName", ouProperties.get("DISTINGUISHED_NAME"));
          if(!objectOUList.contains(ouProperties.get("DISTINGUISHED_NAME")))
              objectOUList.add((String) ouProperties.get("DISTINGUISHED_NAME"));
      }
      
      try
      {
          String sid ="", guid ="";
          if(jsonObj.has("sAMAccountName") && jsonObj.has("userPrincipalName") && jsonObj.has("objectSID") && jsonObj.has("objectGUID") && jsonObj.has("distinguishedName"))
          {
              sAMAccountName = jsonObj.getString("sAMAccountName");
              userPrincipalName = jsonObj.getString("userPrincipalName");
              sid = jsonObj.getString("objectSID");
              guid = jsonObj.getString("objectGUID");
              dn = jsonObj.getString("distinguishedName");
          }
          else
          {
              // Lookup failure is signalled by an "ERROR" key, as in the user path.
              Properties userProperties = getComputerDetails(jsonObj);
              if(userProperties.get("ERROR") != null)
              {
                  singleResultJsonFormat.put("status", "0");
                  singleResultJsonFormat.put("statusMessage", userProperties.get("ERROR"));
                  logger.log(java.util.logging.Level.INFO, "Finished executing moveComputer in MMoveCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
                  return singleResultJsonFormat;
              }
              sAMAccountName = (String) userProperties.get("SAM_ACCOUNT_NAME");
              // The computer's COMPUTER_NAME is stored under the userPrincipalName name and echoed
              // in the result under that key.
              userPrincipalName = (String) userProperties.get("COMPUTER_NAME");
              sid = (String) userProperties.get("SID_STRING");
              guid = (String) userProperties.get("OBJECT_GUID");
              dn = (String) userProperties.get("DISTINGUISHED_NAME");
          }
          singleResultJsonFormat.put("sAMAccountName", sAMAccountName);
          ADMPAuthObject authObject = (ADMPAuthObject) request.getAttribute("ADMP_AUTH_OBJECT");
          // Delegation is checked with the move-computer action id against the computer's current
          // DN.
          HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, MgmtActionIdConstants.MOVE_COMPUTER_ACTION_ID, authObject);
          boolean isAuthorized = HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction);
          if(!isAuthorized)
          {
              singleResultJsonFormat.put("status", "0");
              singleResultJsonFormat.put("statusMessage", rb.getString("admp.mgmt.common.statmsg.access_denied"));
              logger.log(java.util.logging.Level.INFO, "Finished executing moveComputer in MMoeCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
              return singleResultJsonFormat;
          }
          ouName = DirectoryObjectUtil.getOUNameFromDN(dn);
          
          // The same case-insensitive same-OU check as for users, with a computer-specific
          // message.
          if(destinationOU.equalsIgnoreCase(ouName))
          {
              message.append(rb.getString("admp.mgmt.comp_mgmt.move_comps.statmsg.computer_already_present_in_the_ou"));
              singleResultJsonFormat.put("status", "0");
              singleResultJsonFormat.put("statusMessage", message);
              logger.log(java.util.logging.Level.INFO, "Finished executing moveComputer in MMoveCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
              return singleResultJsonFormat;
          }
          singleResultJsonFormat.put("objectGUID", guid);
          singleResultJsonFormat.put("objectSID", sid);
          singleResultJsonFormat.put("userPrincipalName", userPrincipalName); 
          singleResultJsonFormat.put("distinguishedName", dn); 
          singleResultJsonFormat.put("ouName", ouName); 
          // The API limit uses the computer move API id, separate from the user move counter.
          if(hasAPILimitExceeded(APIRequestsCountHandler.MOVE_COMPUTER_API_ID))
          {
              singleResultJsonFormat.put("status", "0");
              singleResultJsonFormat.put("statusMessage", rb.getString("admp.api.mgmt.api_limit_exceeded")); 
              logger.log(java.util.logging.Level.INFO, "Finished executing moveComputer in MMoveCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
              return singleResultJsonFormat;
          }
          Hashtable result = new Hashtable();
          result.put(new Integer(3018),sid); //SID
          result.put(new Integer(3020),dn); //DN
          
          String hostId = request.getRemoteHost();
          hostId = hostId == null ? "Mobile" : hostId;
          auditDataObj = CommonUtil.getPersistence().constructDataObject();
          String moduleUsed = this.getModule();
          Long requestId = this.getClientRequestId(); 
          String authTokenUsed = null;
          // The same masking as for users, with the same rule that the token must be at least 36
          // characters long.
          if(authToken != null)
              authTokenUsed = authToken.substring(0, 4)+"******************"+authToken.substring(31, 36);
          //Audit code starts here
          Long audit_id=HDTAuditUtil.fillAuditDetails(loginId,hostId,authTokenUsed,ReportsUtil.MOVE_COMPUTER_MGMT_REPORT_ID,auditDataObj,rb, moduleUsed, requestId); 
          auditIdList.add(audit_id);
          // The id goes into the orchestration list now, and into auditObjectIdList only after a
          // move attempt that ends without an exception.
          Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id,null,null,sAMAccountName,domainName,auditDataObj,true);
          audit_info.put("object_id",object_id);
          
          // Added for triggering orchestration
          orchAuditObjectIdList.add(object_id);
          auditDetails.put("auditDataObject", auditDataObj);
          auditDetails.put("objectDN", dn);
          auditDetails.putOpt("auditInfo", audit_info);
          // Audit code ends here
             if(!HelpdeskUtil.isAuthorizedOU(domainName, loginId, destinationOU, MgmtActionIdConstants.MOVE_COMPUTER_ACTION_ID, authObject))
             {
                    message.append(rb.getString("admp.mgmt.csv_imp.mod_users_attribs.statmsg.error_unauth_OU"));
             }
             else
             {
                  // This is the only step that changes the directory. An exception here skips the
                  // add to auditObjectIdList.
                  ADHandlerForMgmt.moveObject(domainName, loginId, dn, destinationOU);
                  if(message.length() == 0) 
                      message.append(rb.getString("client.computermanagement.MoveComputers.successfully_modified"));
                  else
                      message.insert(0, rb.getString("client.computermanagement.MoveComputers.successfully_modified_error"));
             }
          // Status "1" only when the message is exactly the localized computer success text.
          if(message.toString().equals(rb.getString("client.computermanagement.MoveComputers.successfully_modified")))
          {
              singleResultJsonFormat.put("status", "1");
              singleResultJsonFormat.put("statusMessage", message);
          }
          else
          {
              errorOccurred = true;
              singleResultJsonFormat.put("status", "0");
              singleResultJsonFormat.put("statusMessage", message);
          }        
          auditObjectIdList.add(object_id);
      }
      catch(LocalizedException le)
      {
         // The message is rebuilt from the computer "unable to modify" template with the exception
         // text.
         errorOccurred = true;
         le.printStackTrace();
         message = new StringBuffer(MessageFormat.format(rb.getString("client.computermanagement.MoveComputers.unable_to_modify_the_computer_error"),String.valueOf(le.getMessage(rb))));
      }
      catch(Exception e)
      {
         errorOccurred = true;
         e.printStackTrace();
         message = new StringBuffer(MessageFormat.format(rb.getString("client.computermanagement.MoveComputers.unable_to_modify_the_computer_error"),String.valueOf(e.getMessage())));     
      }
      if(errorOccurred)
      {
          try
          {
              singleResultJsonFormat.put("status", "0");
              singleResultJsonFormat.put("statusMessage", message);
          } catch(JSONException e){ e.printStackTrace();}
      }
       try
       {
           // Unlike the user path, the tech audit names the object by userPrincipalName, which
           // holds the computer name, not by sAMAccountName.
           TechAuditAPI.getInstance().auditMoveComputer(loginId, rb.getString("admp.mgmt.comp_mgmt.move_comps.mgmtname.move_comps"), userPrincipalName, domainName, ouName, destinationOU, message.toString(),(Long)audit_info.get("object_id"),auditDataObj,rb);
           //Audit code starts here
           audit_info.put("error_msg",message.toString());
           HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
           CommonUtil.getPersistence().update(auditDataObj);
           
           if(request.getParameter("AuthToken") != null)
               AuthTokenUtil.fillAuthtokenAuditDetails(request.getParameter("AuthToken"), rb.getString("admp.auth_token.text.scope_modify_computer"), rb.getString(ADMPAPIUtil.getModuleName(request)), message.toString(),request.getRemoteHost(), domainName);
           // API limit counting starts here
           if(this.isAPIRestrictedByLicense(APIRequestsCountHandler.MOVE_COMPUTER_API_ID) && singleResultJsonFormat.get("status") == "1")
           {
               // Counts are updated only for a licence-restricted API and a successful result.
               APIRequestsCountHandler.getInstance().updateCount(APIRequestsCountHandler.MOVE_COMPUTER_API_ID, 1);
               ModuleFeatureCountsHandler.getInstance().updateFeatureCount("admp.mgmt.comp_mgmt.mgmtname.move_computer_api", METrackerConstantsUtil.OBJECTS_COUNT, 1L, loginId, false, false);
           } 
       }
       catch(Exception e)
       {
           e.printStackTrace();
       }
       logger.log(java.util.logging.Level.INFO, "Finished executing moveComputer in MMoveCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
      return singleResultJsonFormat;
  }
  
  /**
   * Reads an optional request id from the "additionalData" JSON parameter. For example,
   * {"reqId":42} gives 42L, while {"reqId":"-"}, an empty value, a missing key or a missing
   * parameter gives 0L. Text that is not a number makes Long.valueOf throw, and the catch returns
   * 0L.
   */
  public Long getClientRequestId()
  {
      Long requestId = 0L;
      try
      {
          String additionalData = request.getParameter("additionalData");
          if(additionalData != null && !additionalData.equals(""))
          {
              JSONObject additionalDataJson = new JSONObject(additionalData);
              if(additionalDataJson.has("reqId"))
              {
                  // String.valueOf lets reqId be given as either a JSON number or a string.
                  String reqId = String.valueOf(additionalDataJson.get("reqId"));
                  if(!reqId.equals("-") && !reqId.equals(""))
                  {
                      requestId = Long.valueOf(reqId);
                  }
              }
          }
      }
      catch(Exception e)
      {
          e.printStackTrace();
      }
      return requestId;
  }
  /**
   * Fills outputFormat with one access-denied entry per input, in order, without contacting the
   * directory, writing audits or triggering anything.
   */
  public void fillResultFormat()
  {
	  JSONObject singleResultJsonFormat=null;
	  try
	  {
		  JSONObject jsonObj=null;
		  int size = inputFormat.length();
		  for(int i=0;i<size;i++)
		  {
			  jsonObj=inputFormat.getJSONObject(i);
			  singleResultJsonFormat=new JSONObject();
			  // Only the identity fields present in the input are echoed back, so a caller can
			  // match each denial to its request.
			  if(jsonObj.has("sAMAccountName"))
				  singleResultJsonFormat.put("sAMAccountName", jsonObj.getString("sAMAccountName"));
			  if(jsonObj.has("userPrincipalName"))
                  singleResultJsonFormat.put("userPrincipalName", jsonObj.getString("userPrincipalName"));
			  if(jsonObj.has("distinguishedName"))
                  singleResultJsonFormat.put("distinguishedName", jsonObj.getString("distinguishedName"));
			  if(jsonObj.has("objectGUID"))
                  singleResultJsonFormat.put("objectGUID", jsonObj.getString("objectGUID"));
		      // Each entry is always a failure, with the localized access-denied message.
		      singleResultJsonFormat.put("status","0");
              singleResultJsonFormat.put("statusMessage", rb.getString("admp.mgmt.common.statmsg.access_denied"));
			  outputFormat.put(singleResultJsonFormat);
		  }  
	  }
      catch(JSONException e){ e.printStackTrace();}
	  
  }
}
