/*
 * Unlocks a batch of directory user accounts requested from the mobile client and builds one JSON
 * result per requested user. commitMobileRequest walks inputFormat and sends each entry through
 * commit to unlockUser, which resolves the user, checks the delegated OU scope and the API limit,
 * writes audit records, performs the unlock and returns a status object that is appended to
 * outputFormat. The audit id lists and the OU list are shared across all entries and filled by
 * unlockUser. Orchestration, notifications and custom actions fire once, after the whole batch.
 * fillResultFormat marks every input entry as access denied without touching the directory.
 */
package com.adventnet.sym.adsm.clientapi.mgmt;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.api.APIRequestsCountHandler;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationTrigger;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.metrack.METrackerConstantsUtil;
import com.adventnet.sym.adsm.common.server.metrack.ModuleFeatureCountsHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.usermanagement.MgmtActionIdConstants;
import com.adventnet.sym.adsm.common.webclient.util.AuthTokenUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.MgmtUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class MUnlockCommitListener extends MobileCommitListener{
	
	/**
	 * reportId is the unlock report id, which is later passed to the audit, orchestration,
	 * notification and custom action calls.
	 */
	public MUnlockCommitListener(HttpServletRequest request)throws Exception{
		super(request);
		this.reportId = ReportsUtil.UNLOCK_USER_USER_MGMT_REPORT_ID.intValue();
	}

	/**
	 * Domain-level check only. Any exception, such as a missing auth object on the request, is
	 * printed and leaves the result false.
	 */
	@Override
	public boolean checkAuthorization() {
		boolean isAuthorized = false;
		try{
			ADMPAuthObject authObject = (ADMPAuthObject) request.getAttribute("ADMP_AUTH_OBJECT");
			Hashtable domainVsIds = authObject.getDomainActionMap();
			isAuthorized = ClientUtil.checkAuthorization(domainVsIds, this.domainName, MgmtActionIdConstants.USERS_UNLOCK_ACTIONID.longValue());
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return isAuthorized;
	}

	@Override
	public void commitMobileRequest() {
		try{
			ArrayList<Long> auditIdList = new ArrayList<Long>();
			ArrayList<Long> auditObjectIdList = new ArrayList<Long>();
			ArrayList<Long> orchAuditObjectIdList= new ArrayList<Long>();
			ArrayList<String> objectOUList = new ArrayList<String>();
			// Keyed by GUID, so a repeated user keeps the OU of its last entry. Entries that fail
			// before the GUID is known all fall under the empty key, because optString returns an
			// empty string for a missing field.
			LinkedHashMap<String,String> guidOUName = new LinkedHashMap<String, String>();
			JSONObject jsonObj = null;
			JSONObject singleResultFormat = null;
			int size = this.inputFormat.length();
			for (int i = 0; i < size; i++) {
				try{
					jsonObj = this.inputFormat.getJSONObject(i);
				}
				catch(JSONException e){
					e.printStackTrace();
					singleResultFormat = new JSONObject();
					singleResultFormat.put("status","0");
					singleResultFormat.put("statusMessage",rb.getString("admp.workflow.commitrequest.statmsg.error")+e.getMessage());
					this.outputFormat.put(singleResultFormat);
					continue;
				}
				singleResultFormat = commit(jsonObj, auditIdList, auditObjectIdList, objectOUList, orchAuditObjectIdList);
				singleResultFormat.optString("status");
				String objectGUID = singleResultFormat.optString("objectGUID");
				String ouName = singleResultFormat.optString("ouName");
				guidOUName.put(objectGUID, ouName);
				this.outputFormat.put(singleResultFormat);
			}
			Integer userObjectId = 1;
			// orchAuditObjectIdList receives an object id before the unlock is attempted, so
			// orchestration also covers entries whose unlock threw after auditing began.
			if(!orchAuditObjectIdList.isEmpty()){
				sIMFLogger.log(Level.INFO,"Orchestration triggered with report Id :: "+this.reportId+" :: 1006");
				OrchestrationTrigger orchestrationTrigger = new OrchestrationTrigger(auditIdList, orchAuditObjectIdList, guidOUName, userObjectId, new Hashtable(), this.loginId,this.reportId,this.domainName,this.rb);
				orchestrationTrigger.start();
			}
			// auditObjectIdList holds only the entries that unlocked, so notifications and custom
			// actions fire only for those.
			if(!auditObjectIdList.isEmpty()){
				Long viewId = FcExecuteActionConstants.BUC_LAYOUT_VIEW_ID; 
				triggerNotification(auditIdList,auditObjectIdList,userObjectId,null,reportId,viewId, objectOUList);
				triggerCustomAction(auditObjectIdList,userObjectId,null,reportId,objectOUList);
			}
		}
		catch(JSONException e){
			e.printStackTrace();
		}
	}

	@Override
	public JSONObject commit(JSONObject jsonObj, ArrayList<Long> auditIdList,
			ArrayList<Long> auditObjectIdList,ArrayList<String> objectOUList,ArrayList<Long> orchAuditObjectIdList) {
			JSONObject singelResultJsonFormat = new JSONObject();
            singelResultJsonFormat = unlockUser(jsonObj, auditIdList, auditObjectIdList,objectOUList,orchAuditObjectIdList);
			return singelResultJsonFormat;
		}
	
	/**
	 * Returns a status of "1" or "0" and a statusMessage, plus identity fields once the user is
	 * resolved. All lists passed in are appended to in place.
	 */
	public JSONObject unlockUser(JSONObject jsonObj, ArrayList<Long> auditIdList,
			ArrayList<Long> auditObjectIdList,ArrayList<String> objectOUList,ArrayList<Long> orchAuditObjectIdList){
		StringBuffer message = new StringBuffer();
		boolean errorOccurred = false;
		boolean isAuthorized =false;
		JSONObject singleResultJsonFormat = new JSONObject();
		String sAMAccountName = null;
		String userPrincipalName = null;
		String sid = null;
		String guid = null;
		String dn = null;
		Hashtable  audit_info = new Hashtable();
		DataObject auditDataObj = null;

		try{
			{
				// On a lookup failure the method returns before any audit record exists, so the
				// final audit and token bookkeeping below is skipped.
				Properties userProperties=getUserDetails(jsonObj);
				if(userProperties.get("ERROR") != null)
				{
					singleResultJsonFormat.put("status","0");
					singleResultJsonFormat.put("statusMessage",	userProperties.get("ERROR"));
					System.out.println(
							"Finished executing unlockUser in MUnlockCommitListener: singleResultJsonFormat "
									+ singleResultJsonFormat);
					return singleResultJsonFormat;
				}
				sAMAccountName = (String) userProperties.get("SAM_ACCOUNT_NAME");
				userPrincipalName = (String) userProperties.get("LOGON_NAME");
				sid = (String) userProperties.get("SID_STRING");
				guid = (String) userProperties.get("OBJECT_GUID");
				dn = (String) userProperties.get("DISTINGUISHED_NAME");
			} 
			singleResultJsonFormat.put("sAMAccountName",sAMAccountName);
			ADMPAuthObject authObject = (ADMPAuthObject) request.getAttribute("ADMP_AUTH_OBJECT");
            // Scope is checked per object. The DN must fall within the OUs delegated to the caller
            // for the unlock action and outside their excluded entries.
            HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(this.domainName ,MgmtActionIdConstants.USERS_UNLOCK_ACTIONID ,authObject);
            isAuthorized = HelpdeskUtil.isAuthorizedObject( dn , ouAndExcludeMapForAction);
            // Like the lookup failure, this early return writes no audit record.
            if(!isAuthorized)
    		{
            	singleResultJsonFormat.put("status","0");
    			singleResultJsonFormat.put("statusMessage",rb.getString("admp.mgmt.common.statmsg.access_denied"));
				System.out.println(
						"Finished executing unlockUser in MUnlockCommitListener: singleResultJsonFormat "
								+ singleResultJsonFormat);
				return singleResultJsonFormat;
    		}
			singleResultJsonFormat.put("objectGUID",guid);
			singleResultJsonFormat.put("objectSID",sid);
			singleResultJsonFormat.put("userPrincipalName",userPrincipalName);
			singleResultJsonFormat.put("distinguishedName",dn);
			String ouName = DirectoryObjectUtil.getOUNameFromDN(dn);
			// Each OU is recorded once. For example, two users in the same OU add only one entry.
			if(!objectOUList.contains(ouName)){
				objectOUList.add(ouName);
			}
			singleResultJsonFormat.put("ouName",ouName);
			
			// This check runs after the identity fields are set, so a limit rejection still
			// reports which user it concerned.
			if(hasAPILimitExceeded(APIRequestsCountHandler.UNLOCK_USER_API_ID)){
				singleResultJsonFormat.put("status","0");
				singleResultJsonFormat.put("statusMessage",this.rb.getString("admp.api.mgmt.api_limit_exceeded"));
				System.out.println(
						"Finished executing unlockUser in MUnlockCommitListener: singleResultJsonFormat "
								+ singleResultJsonFormat);
				return singleResultJsonFormat;
				
			}
			String hostId = request.getRemoteHost();
			// Audit rows need a host value, so "Mobile" is recorded when the remote host is
			// unavailable.
			hostId = hostId == null? "Mobile" : hostId;
			auditDataObj = CommonUtil.getPersistence().constructDataObject();
			String moduleUsed = this.getModule();
			String authTokenUsed=null;
			if(this.authToken != null){
				 // For a 36-character token, the audit shows the first four and last five
				 // characters with asterisks between them.
				 authTokenUsed = this.authToken.substring(0,4)+"******************"+this.authToken.substring(31,36);
			}
			// Creates the audit row for this single unlock inside auditDataObj. The row is
			// persisted only in the final block.
			Long audit_id = HDTAuditUtil.fillAuditDetails(this.loginId,hostId,authTokenUsed,ReportsUtil.UNLOCK_USER_USER_MGMT_REPORT_ID,auditDataObj,rb,moduleUsed);
			auditIdList.add(audit_id);
			Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, null, null, sAMAccountName,guid,this.domainName, auditDataObj,this.objectType,Boolean.TRUE);
			// Added before the unlock so that orchestration sees this object even if the unlock
			// fails.
			orchAuditObjectIdList.add(object_id);
			audit_info.put("object_id", object_id);
			// Describes the change for the technician audit as lockoutTime set to 0, a single
			// value.
			ArrayList<Properties> setAttributeList = new ArrayList<Properties>();
			Properties p = new Properties();
            p.put("DATA_HANDLER_TYPE", new Long(10) );
            p.put("ATTRIB_VALUE_COUNT", new Long(1));
            p.put("ATTRIB_LDAP_NAME", "lockoutTime");
            p.put("ATTRIB_VALUE" ,new Long(0));
            setAttributeList.add(p);
			TechAuditAPI.getInstance().auditUserModification(this.loginId, rb.getString("admp.mgmt.user_mgmt.unlock_users.mgmtname.unlock_users"), sAMAccountName, this.domainName, setAttributeList, new ArrayList(), new ArrayList(), message.toString(), (Long) audit_info.get("object_id"), auditDataObj, rb);
			Boolean isSingleModify = Boolean.FALSE;
			// The empty string and the false isSingleModify are passed exactly as given.
			// audit_info carries object_id into the unlock call.
			MgmtUtil.unlock(this.domainName, sid, dn, sAMAccountName, "", request, audit_info, auditDataObj, isSingleModify);
			singleResultJsonFormat.put("status","1");
			singleResultJsonFormat.put("statusMessage",rb.getString("admp.mgmt.common.statmsg.successfully_modified"));
			message = new StringBuffer(rb.getString("admp.mgmt.common.statmsg.successfully_modified"));
			// Reached only when the unlock returned without throwing.
			auditObjectIdList.add(object_id);
		}
		catch(LocalizedException le){
			errorOccurred = true;
			le.printStackTrace();
			message = new StringBuffer(rb.getString("admp.workflow.commitrequest.statmsg.error")+le.getMessage(this.rb));
		}
		catch(Exception e){
			errorOccurred = true;
			e.printStackTrace();
			message = new StringBuffer(rb.getString("admp.workflow.commitrequest.statmsg.error")+e.getMessage());
		}
		// Runs after both success and failure, but not after the three early returns above.
		try{
			if(errorOccurred){
				singleResultJsonFormat.put("status","0");
				singleResultJsonFormat.put("statusMessage",message);
			}
			// error_msg carries the success text or the error text, and fillAuditObjectStatus sets
			// the object's status from it.
			audit_info.put("error_msg",message.toString()); 
			if(auditDataObj != null){
			HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
			// Persists the audit rows and the status built up in auditDataObj during this call.
			CommonUtil.getPersistence().update(auditDataObj);          
			}
			AuthTokenUtil.fillAuthtokenAuditDetails(this.authToken, rb.getString("admp.auth_token.text.scope_modify_user"), this.getModule(), message.toString(), request.getRemoteHost(), this.domainName);
			// The usage counters grow only when the license restricts this API and the entry
			// reported status "1".
			if(isAPIRestrictedByLicense(APIRequestsCountHandler.UNLOCK_USER_API_ID) && singleResultJsonFormat.get("status") == "1"){
				APIRequestsCountHandler.getInstance().updateCount(APIRequestsCountHandler.UNLOCK_USER_API_ID,1);
				ModuleFeatureCountsHandler.getInstance().updateFeatureCount("admp.mgmt.user_mgmt.mgmtname.unlock_users_api",METrackerConstantsUtil.OBJECTS_COUNT,1l,this.loginId,false,false);
			}
		}
		catch(JSONException e){
			e.printStackTrace();
		}
		catch(DataAccessException e){
			e.printStackTrace();
		}
		System.out.println(
				"Finished executing unlockUser in MUnlockCommitListener: singleResultJsonFormat "
						+ singleResultJsonFormat);
		return singleResultJsonFormat;
	}
	/**
	 * Every entry gets status "0" with the access-denied message. Identity fields are copied from
	 * the input only where they are present.
	 */
	@Override
	public void fillResultFormat() {	
		JSONObject jsonObj = null;
		try {
			int size = this.inputFormat.length();
			for (int i = 0; i < size; i++) {
				JSONObject singleResultJsonFormat = new JSONObject();
				jsonObj = this.inputFormat.getJSONObject(i);
				if (jsonObj.has("sAMAccountName")) {
					singleResultJsonFormat.put("sAMAccountName", jsonObj.getString("sAMAccountName"));
				}
				if (jsonObj.has("userPrincipalName")) {
					singleResultJsonFormat.put("userPrincipalName", jsonObj.getString("userPrincipalName"));
				}
				if (jsonObj.has("distinguishedName")) {
					singleResultJsonFormat.put("distinguishedName", jsonObj.getString("distinguishedName"));
				}
				if (jsonObj.has("objectGUID")) {
					singleResultJsonFormat.put("objectGUID", jsonObj.getString("objectGUID"));
				}
				singleResultJsonFormat.put("status", "0");
				singleResultJsonFormat.put("statusMessage",
						rb.getString("admp.mgmt.common.statmsg.access_denied"));
				this.outputFormat.put(singleResultJsonFormat);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
