/*
 * Applies department changes to directory user accounts sent in a mobile request, returning one
 * JSON result per entry. checkAuthorization hands the modify-department action id to setActionId,
 * and commit later reads actionId to find the OUs the logged-in technician is delegated for that
 * action. commitMobileRequest sends each input entry that has a "department" key through commit,
 * which appends audit and object ids to lists shared across the loop. After the loop it starts
 * orchestration and sends notifications and custom actions once for the whole batch.
 * fillResultFormat instead marks every input entry as access denied without touching the
 * directory.
 */
package com.adventnet.sym.adsm.clientapi.mgmt;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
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
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.usermanagement.MgmtActionIdConstants;
import com.adventnet.sym.adsm.common.webclient.util.AuthTokenUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class MModifyDepartmentCommitListener  extends MobileCommitListener {
	/**
	 * Prefix for failure messages when the directory modify call throws; the exception text is
	 * appended after it.
	 */
	String unableMsgKey = "usermanagement.messages.unable_modify_user";
	/**
	 * Used only when neither the modify nor the set attribute list holds any entry.
	 */
	String errorMsgKey = "admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error";
	/**
	 * Passed to the technician audit as the label of the operation performed.
	 */
	String successMsgKey = "admp.mgmt.user_mgmt.mgmtname.address_org_attribs";

	public MModifyDepartmentCommitListener(HttpServletRequest request) throws Exception {
		super(request);
	}
	
	/**
	 * Returns false on any exception, including a missing ADMP_AUTH_OBJECT request attribute,
	 * because the resulting NullPointerException is caught here.
	 */
	public boolean checkAuthorization() {
		boolean isAuthorized = false;
		try {
			ADMPAuthObject authObject = (ADMPAuthObject)request.getAttribute("ADMP_AUTH_OBJECT");
			Hashtable domainVsIds = authObject.getDomainActionMap();
			Long actionId = MgmtActionIdConstants.USERS_MODIFY_DEPT_ACTIONID;
			this.setActionId(actionId);
			isAuthorized = ClientUtil.checkAuthorization(domainVsIds,domainName,actionId.longValue());
		}catch(Exception e) {
			e.printStackTrace();
		}
		return isAuthorized;
	}
	
	public void commitMobileRequest() {
		// Set before the loop because commit writes this report id into each audit record.
		reportId = ReportsUtil.MODIFY_ADDRESS_ORGANIZATION_REPORT_ID.intValue();
		try {
			ArrayList<Long> auditIdList = new ArrayList<Long>();
			ArrayList<Long> auditObjectIdList = new ArrayList<Long>();
			ArrayList<Long> orchAuditObjectIdList = new ArrayList<Long>();
			ArrayList<String> objectOUList = new ArrayList<String>();
			LinkedHashMap<String, String> guidOUName = new LinkedHashMap<String, String>();
			// Entries without a "department" key are skipped entirely and get no entry in
			// outputFormat, so output can be shorter than input.
			for(int i=0;i<inputFormat.length();i++){
				JSONObject jsonObj = inputFormat.getJSONObject(i);
				if(jsonObj.has("department")) {
					JSONObject singleResultFormat = commit(jsonObj,auditIdList,auditObjectIdList,objectOUList,orchAuditObjectIdList);
					String status = singleResultFormat.optString("status");
					String objectGUID = singleResultFormat.optString("objectGUID");
					String ouName = singleResultFormat.optString("ouName");
					// Keyed by GUID in insertion order; a GUID repeated in the input keeps only
					// the OU of its last entry.
					guidOUName.put(objectGUID, ouName);
					outputFormat.put(singleResultFormat);
				}
			}
			Integer userObjectId = 1;
			Long viewId = FcExecuteActionConstants.BUC_LAYOUT_VIEW_ID;
			// Orchestration receives every object that reached auditing, whether or not the modify
			// succeeded, whereas notifications below receive only successful ones.
			if(!orchAuditObjectIdList.isEmpty()) {
				sIMFLogger.log(Level.INFO, "Orchestration triggered with report Id :: "+reportId+" :: 1027");
				OrchestrationTrigger orchestrationTrigger = new OrchestrationTrigger(auditIdList, orchAuditObjectIdList, guidOUName, userObjectId, new Hashtable(), loginId, reportId, domainName, rb);
				orchestrationTrigger.start();
			}
			if(!auditObjectIdList.isEmpty()) {
				triggerNotification(auditIdList,auditObjectIdList,userObjectId,null,reportId,viewId,objectOUList);
				triggerCustomAction(auditObjectIdList, userObjectId, null, reportId, objectOUList);
			}
		}catch(JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Validates, audits and applies one department change, adding ids to the caller's lists. The
	 * status is "1" on success or "0" with a statusMessage. Rejections for lookup errors, OU
	 * delegation or API limits return before any audit record is created.
	 */
	public JSONObject commit(JSONObject jsonObj,ArrayList<Long> auditIdList,ArrayList<Long> auditObjectIdList,ArrayList<String> objectOUList,ArrayList<Long> orchAuditObjectIdList) {
		JSONObject singleResultJsonFormat = new JSONObject();
		DataObject auditDataObj = null;
		Hashtable audit_info = new Hashtable();
		try{
			String sAMAccountName;
			String userPrincipalName;
			String sid;
			String guid;
			String dn;
			String department="";
			// Uses the identifiers sent by the client only when all five are present; otherwise
			// the user is resolved through getUserDetails.
			if (jsonObj.has("sAMAccountName") && jsonObj.has("userPrincipalName") && jsonObj.has("objectSID") && jsonObj.has("objectGUID") && jsonObj.has("distinguishedName")) {
				sAMAccountName = jsonObj.getString("sAMAccountName");
				userPrincipalName = jsonObj.getString("userPrincipalName");
				sid = jsonObj.getString("objectSID");
				guid = jsonObj.getString("objectGUID");
				dn = jsonObj.getString("distinguishedName");
			}else {
				Properties userProperties = getUserDetails(jsonObj);
				if(userProperties.get("ERROR") != null) {
					singleResultJsonFormat.put("status", "0");
					singleResultJsonFormat.put("statusMessage", userProperties.get("ERROR"));
					System.out.println("Finished executingt modify departmen in MModifyDepartmentCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
					return singleResultJsonFormat;
				}else {
					sAMAccountName = (String)userProperties.get("SAM_ACCOUNT_NAME");
					userPrincipalName = (String)userProperties.get("LOGON_NAME");
					sid = (String)userProperties.get("SID_STRING");
					guid = (String)userProperties.get("OBJECT_GUID");
					dn = (String)userProperties.get("DISTINGUISHED_NAME");
				}
			}
			if(jsonObj.has("department")) {
				department = jsonObj.getString("department");
				// The mobile client sends HTML-escaped text, so the value is unescaped before it
				// is written to the directory.
				department = StrUtil.getHTMLUnescapedForMobileWFInput(department);
			}
			singleResultJsonFormat.put("sAMAccountName", sAMAccountName);
			ADMPAuthObject authObject = (ADMPAuthObject)request.getAttribute("ADMP_AUTH_OBJECT");
			HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, actionId, authObject);
			// The DN must fall inside the technician's delegated OUs for this action and outside
			// its excluded ones.
			boolean isAuthorized = HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction);
			if(!isAuthorized) {
				singleResultJsonFormat.put("status", "0");
				singleResultJsonFormat.put("statusMessage", rb.getString("admp.mgmt.common.statmsg.access_denied"));
				System.out.println("Finished executing modify department in MModifyDepartmentCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
				return singleResultJsonFormat;
			}
			singleResultJsonFormat.put("userPrincipalName", userPrincipalName);
			singleResultJsonFormat.put("objectSID", sid);
			singleResultJsonFormat.put("objectGUID", guid);
			Long apiId = APIRequestsCountHandler.MODIFY_DEPARTMENT_API_ID;
			if(hasAPILimitExceeded(apiId)) {
				singleResultJsonFormat.put("status", "0");
				singleResultJsonFormat.put("statusMessage", rb.getString("admp.api.mgmt.api_limit_exceeded"));
				System.out.println("Finished executing modify department in MModifyDepartmentCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
				return singleResultJsonFormat;
			}
			Hashtable result = new Hashtable();
			result.put("OBJECT_GUID", guid);
			// Strips the surrounding braces, e.g. "{1a2b}" becomes "1a2b". A GUID without braces
			// makes substring throw, and the outer catch then reports failure.
			guid = guid.substring(guid.indexOf("{")+1,guid.indexOf("}"));
			StringBuffer message = new StringBuffer();
			String hostId =request.getRemoteHost();
			// Falls back to the label "Mobile" when the servlet cannot report a remote host.
			hostId = (hostId==null)?"Mobile":hostId;
			auditDataObj = CommonUtil.getPersistence().constructDataObject();
			String moduleUsed = getModule();
			String authTokenUsed = null;
			// Only a masked form of the auth token goes into the audit
			if(authToken != null) {
				// Keeps characters 0–3 and 31–35, so a 36-character token becomes 4 visible
				// characters, 18 asterisks and 5 visible characters. Shorter tokens throw here.
				authTokenUsed = authToken.substring(0,4)+"******************"+authToken.substring(31,36);
			}
			Long audit_id = HDTAuditUtil.fillAuditDetails(loginId,hostId,authTokenUsed,reportId,auditDataObj,rb,moduleUsed);
			// Added for every audited entry, successful or not, so auditIdList and
			// orchAuditObjectIdList grow together.
			auditIdList.add(audit_id);
			Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id,null,null,sAMAccountName,domainName,auditDataObj, true);
			audit_info.put("object_id",object_id);
			orchAuditObjectIdList.add(object_id);
			ArrayList setAttributeList = new ArrayList();
			ArrayList modifyAttributeList=new ArrayList();
			ArrayList winNTProviderList = new ArrayList();
			Properties departmentAttrib = new Properties();
			// Describes a single-valued replacement of the LDAP attribute "department". An empty
			// department string is sent as is when the key is absent.
			departmentAttrib.put("DATA_HANDLER_TYPE", new Long(3L));
			departmentAttrib.put("ATTRIB_VALUE_COUNT",new Long(1L));
			departmentAttrib.put("ATTRIB_LDAP_NAME","department");
			departmentAttrib.put("ATTRIB_VALUE",department);
			modifyAttributeList.add(departmentAttrib);
			HashMap policyStatusMap = new HashMap();
			if(modifyAttributeList.size()==0 && setAttributeList.size()==0){
				singleResultJsonFormat.put("status", "0");
				singleResultJsonFormat.put("statusMessage", rb.getString(errorMsgKey));
			}else{					
				try{
					// Only reaching the line after this call adds object_id to auditObjectIdList,
					// so notifications and custom actions cover successful changes only.
					ADHandlerForMgmt.modifyUser(domainName,loginId,sid,dn,userPrincipalName,modifyAttributeList,setAttributeList,winNTProviderList,getAttributeList(), null);
					singleResultJsonFormat.put("status", "1");
					message.append(rb.getString("client.contacts.AddressAttributeListener.successfully_modified"));
					auditObjectIdList.add(object_id);
					singleResultJsonFormat.put("statusMessage", message);
				}catch(LocalizedException le){
					singleResultJsonFormat.put("status", "0");
					// LocalizedException renders its message through the resource bundle, while
					// other exceptions use their raw message.
					singleResultJsonFormat.put("statusMessage", rb.getString(unableMsgKey)+le.getMessage(rb));
				}catch(Exception e){
					singleResultJsonFormat.put("status", "0");
					singleResultJsonFormat.put("statusMessage", rb.getString(unableMsgKey)+e.getMessage());
				}
			}
			if(policyStatusMap.size()>0){
				CommonUtil.getAttributeModified(policyStatusMap,modifyAttributeList, rb);
			}
			// The status message recorded here is the same text returned to the client, for
			// success and failure alike.
			TechAuditAPI.getInstance().auditUserModification(loginId,rb.getString (successMsgKey),sAMAccountName,domainName,setAttributeList,modifyAttributeList,new ArrayList(),singleResultJsonFormat.get("statusMessage").toString(),(Long)audit_info.get("object_id"),auditDataObj,rb);
			audit_info.put("error_msg",singleResultJsonFormat.get("statusMessage").toString());
			HDTAuditUtil.fillAuditObjectStatus(audit_info,auditDataObj,rb);
			// The audit rows built into auditDataObj by the fill calls above are persisted in this
			// single update.
			CommonUtil.getPersistence().update(auditDataObj);
			// message is appended to only on success, so a failed entry records an empty message
			// in the auth-token audit.
			AuthTokenUtil.fillAuthtokenAuditDetails(authToken, rb.getString ("admp.auth_token.text.scope_modify_user"), getModule(), message.toString(), request.getRemoteHost(), domainName);
			String ouName = DirectoryObjectUtil.getOUNameFromDN(dn);
			// Keeps objectOUList free of duplicates when several users sit in the same OU.
			if(!objectOUList.contains(ouName)) {
				objectOUList.add(ouName);
			}
			singleResultJsonFormat.put("ouName",ouName);
			// Usage counters grow only for successful entries and only when the API is restricted
			// by license.
			if(this.isAPIRestrictedByLicense(apiId) && singleResultJsonFormat.get("status") == "1") {
				APIRequestsCountHandler.getInstance().updateCount(apiId, 1);
				ModuleFeatureCountsHandler.getInstance().updateFeatureCount("admp.mgmt.user_mgmt.mgmtname.modify_department_api", METrackerConstantsUtil.OBJECTS_COUNT, 1L, loginId, false, false);
			}
		}catch(Exception e){
			e.printStackTrace();
			try{
				if(!singleResultJsonFormat.has("status")) {
					singleResultJsonFormat.put("status", "0");
					singleResultJsonFormat.put("statusMessage", rb.getString(unableMsgKey)+e.getMessage());
				}
			}catch(JSONException je){
				je.printStackTrace();
			}
		}
		System.out.println("Finished executing ModifyDepartment in MModifyDepartmentCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
		return singleResultJsonFormat;
	}

	/**
	 * Builds an access-denied result for every input entry, echoing whichever identifiers it
	 * carried. Unlike commitMobileRequest, it does not skip entries without a "department" key.
	 */
	public void fillResultFormat() {
		JSONObject singleResultJsonFormat = new JSONObject();
		try {
			int size = inputFormat.length();
			for(int i=0;i<size;i++) {
				JSONObject jsonObj = inputFormat.getJSONObject(i);
				singleResultJsonFormat = new JSONObject();
				if(jsonObj.has("sAMAccountName")) {
					singleResultJsonFormat.put("sAMAccountName",jsonObj.getString("sAMAccountName"));
				}
				if(jsonObj.has("userPrincipalName")) {
					singleResultJsonFormat.put("userPrincipalName",jsonObj.getString("userPrincipalName"));
				}
				if(jsonObj.has("distinguishedName")) {
					singleResultJsonFormat.put("distinguishedName",jsonObj.getString("distinguishedName"));
				}
				if(jsonObj.has("objectGUID")) {
					singleResultJsonFormat.put("objectGUID",jsonObj.getString("objectGUID"));
				}
				singleResultJsonFormat.put("status", "0");
				singleResultJsonFormat.put("statusMessage", rb.getString("admp.mgmt.common.statmsg.access_denied"));
				outputFormat.put(singleResultJsonFormat);
			}
		}catch(JSONException e) {
			e.printStackTrace();
		}
	}

}
