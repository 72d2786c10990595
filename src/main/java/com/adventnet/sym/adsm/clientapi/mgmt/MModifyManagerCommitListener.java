/*
 * Handles a mobile request that changes the manager attribute of one or more directory users and
 * records the outcome. commitMobileRequest walks the input array and hands each entry that has a
 * manager key to commit. commit resolves the user, converts names to DNs, checks delegated scope
 * for both the user and the new manager, checks the API quota, writes the change through
 * ADHandlerForMgmt.modifyUser and fills audit rows. commit returns one status object per entry and
 * appends audit ids, object ids and OU names to lists shared by the whole batch; after the loop
 * those lists decide whether orchestration, notifications and custom actions run. commit relies on
 * the action id that checkAuthorization stores on this object.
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
import com.adventnet.sym.adsm.common.server.layout.FcLayoutAuth;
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

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class MModifyManagerCommitListener extends MobileCommitListener {

	/**
	 * When modifyUser throws, unableMsgKey is the resource text placed before the exception
	 * message; errorMsgKey is used only when both attribute lists are empty.
	 */
	String unableMsgKey = "usermanagement.messages.unable_modify_user";
	String errorMsgKey = "admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error";
	
	/**
	 * Passed to the technician audit as the action label; it is never shown as a status message.
	 */
	String successMsgKey = "admp.mgmt.user_mgmt.mgmtname.address_org_attribs";
	
	public MModifyManagerCommitListener(HttpServletRequest request) throws Exception {
		super(request);
	}

	/**
	 * Looks up the auth object stored on the request and asks whether its domain-to-action map
	 * grants the modify-manager action for domainName. Any exception, such as a missing request
	 * attribute, is printed and leaves the result false, so a failed lookup denies the request.
	 */
	@Override
	public boolean checkAuthorization() {
		boolean isAuthorized = false;
		
		try
		{
			ADMPAuthObject authObject = (ADMPAuthObject)request.getAttribute("ADMP_AUTH_OBJECT");
			Hashtable domainVsIds = authObject.getDomainActionMap();
			Long actionId = MgmtActionIdConstants.USERS_MODIFY_MANAGER_ACTIONID;
			// The action id is stored before the check runs, so commit's delegated-OU lookup uses
			// it whatever the check returns.
			this.setActionId(actionId);
			isAuthorized = ClientUtil.checkAuthorization(domainVsIds, domainName, actionId.longValue());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return isAuthorized;
	}

	@Override
	public void commitMobileRequest() {
		// Set before the loop because commit writes reportId into every audit row, and the
		// orchestration and notification calls use it too.
		this.reportId = ReportsUtil.MODIFY_ADDRESS_ORGANIZATION_REPORT_ID.intValue();
		try{
			// auditIdList gets every audit id written and orchAuditObjectIdList every audited
			// object id, whether or not the change succeeded; auditObjectIdList gets only
			// successfully modified objects, and objectOUList holds distinct OU names.
			ArrayList<Long> auditIdList = new ArrayList<Long>();
			ArrayList<Long> auditObjectIdList = new ArrayList<Long>();
			ArrayList<Long> orchAuditObjectIdList = new ArrayList<Long>();
			ArrayList<String> objectOUList = new ArrayList<String>();
			
			LinkedHashMap<String, String> guidOUName = new LinkedHashMap<String, String>();
			for (int i = 0; i < inputFormat.length(); i++)
			{
				JSONObject jsonObj = inputFormat.getJSONObject(i);
				// Entries without a manager key produce no output item, so the output array can be
				// shorter than the input.
				if(jsonObj.has("manager"))
				{
					JSONObject singleResultFormat = commit(jsonObj, auditIdList, auditObjectIdList, objectOUList, orchAuditObjectIdList);
					
					// optString returns an empty string when commit returned before adding these
					// keys, so all such entries share one empty key in guidOUName.
					String objectGUID = singleResultFormat.optString("objectGUID");
					String ouName = singleResultFormat.optString("ouName");
					
					guidOUName.put(objectGUID, ouName);

					outputFormat.put(singleResultFormat);
				}
			}
			
			// Orchestration starts whenever any entry reached the audit stage, even if its
			// modification then failed.
			if(!orchAuditObjectIdList.isEmpty())
			{
				Integer userObjectId = 1;
				sIMFLogger.log(Level.INFO, "Orchestration triggered with report Id :: " + reportId + " :: 1028");
				OrchestrationTrigger orchestrationTrigger = new OrchestrationTrigger(auditIdList, orchAuditObjectIdList, guidOUName, userObjectId, new Hashtable(), loginId, reportId, domainName, rb);
				orchestrationTrigger.start();
			}
			
			// Notifications and custom actions run only for objects whose modifyUser call
			// succeeded, and they use the OU list collected across all entries.
			if(!auditObjectIdList.isEmpty())
			{
				Integer userObjectId = 1;
				Long viewId = FcExecuteActionConstants.BUC_LAYOUT_VIEW_ID;
				this.triggerNotification(auditIdList, auditObjectIdList, userObjectId, null, reportId, viewId, objectOUList);
				this.triggerCustomAction(auditObjectIdList, userObjectId, null, reportId, objectOUList);

			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Runs the checks and the change for one input entry and returns its result object with status
	 * "0" or "1" and a statusMessage. Each failed check returns early, before any audit row is
	 * created. Exceptions are caught and printed rather than thrown, so the caller always receives
	 * an object; if the failure came before a status was set, it gets status "0" and a message.
	 */
	public JSONObject commit(JSONObject jsonObj, ArrayList<Long> auditIdList, ArrayList<Long> auditObjectIdList, ArrayList<String> objectOUList, ArrayList<Long> orchAuditObjectIdList)
	{
		JSONObject singleResultJsonFormat = new JSONObject();
		String sAMAccountName;
		String userPrincipalName;
		String sid;
		String guid;
		String dn;
		DataObject auditDataObj = null;
		Hashtable audit_info = new Hashtable();
		try
		{
			{
				// Resolves the target user from the entry; an ERROR property ends processing with
				// its text as the message.
				Properties userProperties = getUserDetails(jsonObj);
				if(userProperties.get("ERROR") != null)
				{
					singleResultJsonFormat.put("status", "0");
					singleResultJsonFormat.put("statusMessage", userProperties.get("ERROR"));
					System.out.println("Finished executingt modify departmen in MModifyManagerCommitListener: singleResultJsonFormat " + singleResultJsonFormat);
					return singleResultJsonFormat;
				}
				sAMAccountName = (String) userProperties.get("SAM_ACCOUNT_NAME");
				userPrincipalName = (String) userProperties.get("LOGON_NAME");
				sid = (String) userProperties.get("SID_STRING");
				guid = (String) userProperties.get("OBJECT_GUID");
				dn = (String) userProperties.get("DISTINGUISHED_NAME");
			}
		
			Vector headerVector	= new Vector();
			Vector valuesVector	= new Vector();
			ArrayList<Vector> list = new ArrayList<Vector> ();

			// Copies each key and value of the entry into parallel header and value vectors, in
			// keys() order. For example, {"sAMAccountName":"u1","manager":"m1"} gives headers
			// [sAMAccountName, manager] and one row [u1, m1]. A non-string value fails the cast
			// and is handled by the outer catch.
			Iterator itr = jsonObj.keys();
			while(itr.hasNext())
			{
				String header = (String)itr.next();
				String value = (String)jsonObj.get(header);
				headerVector.add(header);
				valuesVector.add(value);
			}
			list.add(valuesVector);
			
			// The manager value is read back from list after this call and treated as a DN.
			JSONObject statusObject =  FcLayoutAuth.convertNameToDN(list, headerVector, domainName, loginId, Boolean.TRUE);
			
			// A null or empty status means the names could not be resolved, so the entry fails
			// with the DN-or-sAMAccountName message.
			if(statusObject == null || statusObject.length() == 0 ) 
			{
				singleResultJsonFormat.put("status", "0");
				StringBuilder msg = new StringBuilder();
				msg.append(MessageFormat.format(rb.getString("admp.mgmt.csv_import.common.statmsg.value_must_be_specified_in_dn_format_or_samaccountname"),new Object[]{}));
				singleResultJsonFormat.put("statusMessage", msg);
				return singleResultJsonFormat;
			}
			else if(statusObject.has("ERROR_KEY"))
			{
				singleResultJsonFormat.put("status", "0");
				StringBuilder msg = new StringBuilder();
				// ERROR_KEY_PARAMS must hold an Object array; its entries fill the placeholders of
				// the localized ERROR_KEY text.
				Object params[] = (Object[]) statusObject.get("ERROR_KEY_PARAMS");
				msg.append(MessageFormat.format(rb.getString(statusObject.getString("ERROR_KEY")),params));
				singleResultJsonFormat.put("statusMessage", msg);
				return singleResultJsonFormat;
			}
			
			singleResultJsonFormat.put("sAMAccountName", sAMAccountName);

			// Builds the delegated OU scope for this.actionId once; both the user's DN and the
			// manager's DN must fall inside it.
			ADMPAuthObject authObject = (ADMPAuthObject)request.getAttribute("ADMP_AUTH_OBJECT");
			HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, this.actionId, authObject);
			boolean isAuthorized = HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction);
			if(!isAuthorized)
			{
				singleResultJsonFormat.put("status", "0");
				singleResultJsonFormat.put("statusMessage", rb.getString("admp.mgmt.common.statmsg.access_denied"));
				System.out.println("Finished executing modify departmen in MModifyManagerCommitListener: singleResultJsonFormat " + singleResultJsonFormat);
				return singleResultJsonFormat;
			}
			
			singleResultJsonFormat.put("userPrincipalName", userPrincipalName);
			singleResultJsonFormat.put("objectSID", sid);
			singleResultJsonFormat.put("objectGUID", guid);
			
			int managerIndex = FcLayoutAuth.getLdapNameIndex(headerVector, "manager") ;

			String managerDN = list.get(0).get(managerIndex).toString();
			
			isAuthorized = HelpdeskUtil.isAuthorizedObject(managerDN, ouAndExcludeMapForAction);
			
			if(!isAuthorized)
			{
				singleResultJsonFormat.put("status", "0");
				singleResultJsonFormat.put("statusMessage", rb.getString("admp.mgmt.common.statmsg.access_denied"));
				System.out.println("Finished executing modify manager in MModifyManagerCommitListener: singleResultJsonFormat " + singleResultJsonFormat);
				return singleResultJsonFormat;
			}
			Long apiId = APIRequestsCountHandler.MODIFY_MANAGER_API_ID;
			
			// The quota is checked only after both scope checks pass, so refused entries consume
			// no quota and write no audit row.
			if(hasAPILimitExceeded(apiId))
			{
				singleResultJsonFormat.put("status", "0");
				singleResultJsonFormat.put("statusMessage", rb.getString("admp.api.mgmt.api_limit_exceeded"));
				System.out.println("Finished executing modify manager in MModifyModifyCommitListener: singleResultJsonFormat " + singleResultJsonFormat);
				return singleResultJsonFormat;
			}
			
			Hashtable result = new Hashtable();
			result.put("OBJECT_GUID", guid);
			// Keeps the text between the first opening brace and the first closing brace;
			// "{ab-12}" becomes "ab-12". The result map still holds the braced form.
			guid = guid.substring(guid.indexOf("{")+1,guid.indexOf("}"));
			StringBuffer message = new StringBuffer();
			String hostId = request.getRemoteHost();
			// A null remote host is recorded as "Mobile".
			hostId = (hostId == null) ? "Mobile" : hostId;
			// Add data to Audit table

			auditDataObj = CommonUtil.getPersistence().constructDataObject();
			String moduleUsed = getModule(); 
			String authTokenUsed = null;
			if(authToken != null)
			{
				// Only characters 0 to 3 and 31 to 35 of the token are kept around a fixed mask,
				// so the token must be at least 36 characters long.
				authTokenUsed= authToken.substring(0, 4)+"******************"+authToken.substring(31, 36);
			}			
			// The audit, object and status rows all go into the same auditDataObj, which is
			// written once by the update call further down.
			Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, authTokenUsed, reportId, auditDataObj, rb, moduleUsed);
			auditIdList.add(audit_id);
			Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, null, null, sAMAccountName, domainName, auditDataObj, true);
			audit_info.put("object_id", object_id);
			// Added before the modification is attempted, so orchestration covers failed entries
			// as well.
			orchAuditObjectIdList.add(object_id);

			ArrayList setAttributeList = new ArrayList();
			ArrayList modifyAttributeList = new ArrayList();
			ArrayList winNTProviderList = new ArrayList();
			
			// Describes a single-value change of the manager attribute, using the value read back
			// after DN conversion.
			Properties p1 = new Properties();
			p1.put("DATA_HANDLER_TYPE",new Long(1));
			p1.put("ATTRIB_VALUE_COUNT", new Long(1));
			p1.put("ATTRIB_LDAP_NAME", "manager");
			p1.put("ATTRIB_VALUE",  list.get(0).get(managerIndex).toString());
			modifyAttributeList.add(p1);
			
			HashMap policyStatusMap = new HashMap();
			if(modifyAttributeList.size() ==0 && setAttributeList.size() ==0) {
				singleResultJsonFormat.put("status", "0");
				singleResultJsonFormat.put("statusMessage", rb.getString(errorMsgKey));
			}
			else
			{
				try
				{
					// Only this path sets status "1" and adds the object to auditObjectIdList; a
					// LocalizedException is localized with rb, and any other exception uses its
					// raw message.
					ADHandlerForMgmt.modifyUser(domainName, loginId, sid, dn, userPrincipalName, modifyAttributeList, setAttributeList, winNTProviderList, getAttributeList(), null);
					singleResultJsonFormat.put("status", "1");
					message.append(rb.getString("client.contacts.AddressAttributeListener.successfully_modified"));
					auditObjectIdList.add(object_id);
					singleResultJsonFormat.put("statusMessage", message);
				}
				catch(LocalizedException le)
				{
					singleResultJsonFormat.put("status", "0");
					singleResultJsonFormat.put("statusMessage", rb.getString(unableMsgKey)+ le.getMessage(rb));
				}
				catch(Exception e)
				{
					singleResultJsonFormat.put("status", "0");
					singleResultJsonFormat.put("statusMessage", rb.getString(unableMsgKey)+ e.getMessage());
				}
			}
			
			if(policyStatusMap.size() >0 )
			{
				CommonUtil.getAttributeModified(policyStatusMap, modifyAttributeList, rb);
			}
			// Both audit calls read the final statusMessage, so they must run after the status has
			// been settled.
			TechAuditAPI.getInstance().auditUserModification(loginId, rb.getString(successMsgKey), sAMAccountName, domainName, setAttributeList, modifyAttributeList, new ArrayList(), singleResultJsonFormat.get("statusMessage").toString(), (Long) audit_info.get("object_id"), auditDataObj, rb);
			audit_info.put("error_msg", singleResultJsonFormat.get("statusMessage").toString());
			HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
			CommonUtil.getPersistence().update(auditDataObj);
			
			// message stays empty unless the modification succeeded, so a failed entry records an
			// empty result text for the token.
			AuthTokenUtil.fillAuthtokenAuditDetails(authToken, rb.getString("admp.auth_token.text.scope_modify_user"), getModule(), message.toString(), request.getRemoteHost(), domainName);
			
			// The OU is collected for every entry that got past the quota check, whether or not
			// the change succeeded.
			String ouName = DirectoryObjectUtil.getOUNameFromDN(dn);
			
			if(!objectOUList.contains(ouName))
			{
				objectOUList.add(ouName);
			}
			
			singleResultJsonFormat.put("ouName", ouName);
			
			// Usage counters go up by one per entry only when the API is limited by license and
			// the status set above is "1".
			if(isAPIRestrictedByLicense(apiId) && singleResultJsonFormat.get("status") == "1"){
				APIRequestsCountHandler.getInstance().updateCount(apiId, 1);
				ModuleFeatureCountsHandler.getInstance().updateFeatureCount("admp.mgmt.user_mgmt.mgmtname.modify_manager_api",METrackerConstantsUtil.OBJECTS_COUNT, 1L, loginId, false, false);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			if(!singleResultJsonFormat.has("status"))
			{
				try
				{
					singleResultJsonFormat.put("status", "0");
					singleResultJsonFormat.put("statusMessage", rb.getString(unableMsgKey)+ e.getMessage());
				}
				catch(JSONException je)
				{
					je.printStackTrace();
				}
			}
		}
		System.out.println("Finished executing modifyManager in MModifyManagerCommitListener: singleResultJsonFormat " + singleResultJsonFormat);
		return singleResultJsonFormat;

	}

	/**
	 * Builds an access-denied result for every input entry, including entries without a manager
	 * key, and copies whichever of the four identity keys are present. A JSONException stops the
	 * loop, leaving only the results added so far.
	 */
	@Override
	public void fillResultFormat() {

		JSONObject singleResultJsonFormat = new JSONObject();
		try
		{
		int size = inputFormat.length();
		for (int i = 0; i < size; i++) 
		{
			JSONObject jsonObj = inputFormat.getJSONObject(i);			
			singleResultJsonFormat = new JSONObject();
				
			if(jsonObj.has("sAMAccountName")){
				singleResultJsonFormat.put("sAMAccountName",jsonObj.getString("sAMAccountName"));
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
			singleResultJsonFormat.put("status","0");
			singleResultJsonFormat.put("statusMessage",rb.getString("admp.mgmt.common.statmsg.access_denied"));
			outputFormat.put(singleResultJsonFormat);
		}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}


	}

}
