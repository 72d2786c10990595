/*
 * Deletes a batch of directory users, computers or OUs described by JSON entries, and produces one
 * JSON result per entry. commitMobileRequest chooses a report id by object kind and walks
 * inputFormat. For each entry it calls commit, which routes to deleteUser, deleteComputer or
 * deleteOU. Each of those looks up the object, checks delegated-OU rights and the API limit,
 * writes audit rows, deletes the object and returns a status object. The loop shares lists of
 * audit ids, audit object ids and OU names across entries. After the loop these drive a data sync,
 * an orchestration run, notifications and custom actions. checkAuthorization does a domain-level
 * permission check, and fillResultFormat marks every entry as denied without deleting anything.
 */
package com.adventnet.sym.adsm.clientapi.mgmt;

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
import com.adventnet.sym.adsm.common.webclient.api.ADMPAPIUtil;
import com.adventnet.sym.adsm.common.webclient.usermanagement.MgmtActionIdConstants;
import com.adventnet.sym.adsm.common.webclient.util.AuthTokenUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.DeleteUtil;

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
 * Reads request, inputFormat, outputFormat, domainName, loginId, objectType, rb, authToken and
 * reportId through this, although they are not declared here. The isComputerObject, isOUObject and
 * isUserObject checks pick the branch in every method, always in the same order: computer first,
 * then OU, then user.
 */
public class MDeleteCommitListener extends MobileCommitListener {
	/**
	 * Used only to log that orchestration was triggered.
	 */
	private static Logger sIMFLogger = Logger.getLogger("SIMFLogger");
	/**
	 * Logs the final result object of each per-object delete, including early returns.
	 */
	protected static Logger logger = Logger.getLogger("ADMangLogger");
	/**
	 * Passes the request straight to MobileCommitListener and propagates anything its constructor
	 * throws.
	 */
	public MDeleteCommitListener(HttpServletRequest request) throws Exception{
		super(request);
	}
	/**
	 * Picks the delete action id for the object kind and asks ClientUtil whether the
	 * domain-to-actions map from the request's auth object allows it in this.domainName. Anything
	 * that is neither a computer nor an OU is checked as a user. If the ADMP_AUTH_OBJECT attribute
	 * is missing, getDomainActionMap throws a NullPointerException. That exception is caught, so
	 * the method returns false.
	 */
	public boolean checkAuthorization(){
		boolean isAuthorized = false;
		try {
			ADMPAuthObject authObject = (ADMPAuthObject) this.request.getAttribute("ADMP_AUTH_OBJECT");
			Hashtable domainVsIds = authObject.getDomainActionMap();
			if (isComputerObject()) {
				isAuthorized = ClientUtil.checkAuthorization(domainVsIds, this.domainName, MgmtActionIdConstants.DELETE_COMPUTERS_ACTIONID);
			} else if (isOUObject()) {
				isAuthorized = ClientUtil.checkAuthorization(domainVsIds, this.domainName, MgmtActionIdConstants.DELETE_OUS_ACTIONID);
			} else {
				isAuthorized = ClientUtil.checkAuthorization(domainVsIds, this.domainName, MgmtActionIdConstants.DELETE_USERS_ACTIONID);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return isAuthorized;
	}
	/**
	 * Sets reportId before the loop because the orchestration trigger and the notification and
	 * custom-action calls after the loop read it.
	 */
	public void commitMobileRequest() {
		if (isComputerObject()) {
			this.reportId = ReportsUtil.DELETE_COMPUTER_MGMT_REPORT_ID.intValue();
		} else if (isOUObject()) {
			this.reportId = ReportsUtil.DELETE_OU_MGMT_REPORT_ID.intValue();
		} else {
			this.reportId = ReportsUtil.DELETE_USER_MGMT_REPORT_ID.intValue();
		}
		try {
			// Holds one audit id for every entry that reached audit creation, whether or not its
			// delete later succeeded.
			ArrayList<Long> auditIdList = new ArrayList<Long>();
			// Holds only objects whose delete succeeded; notifications and custom actions fire
			// from this list.
			ArrayList<Long> auditObjectIdList = new ArrayList<Long>();
			// Holds every object that got an audit object row, failures included, so orchestration
			// sees failed deletes too.
			ArrayList<Long> orchAuditObjectIdList = new ArrayList<Long>();
			// The per-object methods add OU names here only if they are not already present, so
			// each OU appears once.
			ArrayList<String> objectOUList = new ArrayList<String>();
			// Maps GUID to OU name in input order. Entries that returned early before objectGUID
			// was set all land under the key "" because optString returns "" for a missing key,
			// and later ones overwrite earlier ones.
			LinkedHashMap<String, String> guidOUName = new LinkedHashMap<String, String>();
			

			boolean statusCheck = false;
			int size = this.inputFormat.length();
			// One timestamp-based batch name is shared by all entries of this call. It is only put
			// on user entries, because deleteUser is the only branch that reads it.
			String batchName = "ADMP_EXPORT_"+System.currentTimeMillis();
			for (int i = 0; i < size; i++) {
				JSONObject jsonObj = this.inputFormat.getJSONObject(i);
				if(!this.isComputerObject() && !this.isOUObject()) {
					jsonObj.put("batchName", batchName);
				}
				// Each call appends to the shared lists as a side effect, so results depend on the
				// order of the input.
				JSONObject singleResultFormat = commit(jsonObj, auditIdList,
						auditObjectIdList, objectOUList, orchAuditObjectIdList);
				
				String status = singleResultFormat.optString("status");
				String objectGUID = singleResultFormat.optString("objectGUID");
				String ouName = singleResultFormat.optString("ouName");
				
				guidOUName.put(objectGUID, ouName);
				
				// Set true if at least one entry succeeded; a single success is enough to trigger
				// the sync below.
				if (!status.isEmpty() && status.equals("1")) {
					statusCheck = true;
				}

				this.outputFormat.put(singleResultFormat);
				
			}
			
			// Sync runs only after at least one success and only for requests that are not
			// mobile-authenticated. It takes its domain from the domainName request parameter
			// rather than from this.domainName.
			if(statusCheck && !ADMPAPIUtil.isMobileAuthentication(this.request)){
				String domainName = ADMPAPIUtil.getDomainName(this.request.getParameter("domainName"));
				ArrayList<String> domainList = new ArrayList<String>(Collections.singletonList(domainName));
				ArrayList<String> reportTypes = new ArrayList<String>();
				
				// If no kind matches, reportTypes stays empty and syncData is still called with
				// the domain list.
				if (this.isOUObject()) {
					reportTypes = new ArrayList<String>(Collections.singletonList("OU_REPORTS"));
				} else if(this.isComputerObject()) {
					reportTypes = new ArrayList<String>(Collections.singletonList("COMPUTER_REPORTS"));
				} else if(this.isUserObject()) {
					reportTypes = new ArrayList<String>(Collections.singletonList("USER_REPORTS"));
				}
				
				this.syncData(domainList, reportTypes);
			}
			
			// Defaults suit user deletions; computers switch to 3 and OUs to 5, and both use the
			// BCPC layout view.
			Integer userObjectId = 1;
			Long viewId = FcExecuteActionConstants.BUC_LAYOUT_VIEW_ID;

			if (this.isComputerObject()) {
				userObjectId = 3;
				viewId = FcExecuteActionConstants.BCPC_LAYOUT_VIEW_ID;
			} else if (this.isOUObject()) {
				userObjectId = 5;
				viewId = FcExecuteActionConstants.BCPC_LAYOUT_VIEW_ID;
			}
			// Runs whenever any object received an audit object id, including objects whose delete
			// failed. It receives the GUID-to-OU map built in the loop.
			if (!orchAuditObjectIdList.isEmpty()) {
				sIMFLogger.log(Level.INFO, "Orchestration triggered with report Id :: " + this.reportId + " :: 1001");
				OrchestrationTrigger orchestrationTrigger = new OrchestrationTrigger(auditIdList, orchAuditObjectIdList,
						guidOUName, userObjectId, new Hashtable(), this.loginId, this.reportId,
						this.domainName, this.rb);
				orchestrationTrigger.start();
			}
			
			// Notifications and custom actions are only raised for successfully deleted objects,
			// grouped with the collected OU list.
			if (!auditObjectIdList.isEmpty()) {
				triggerNotification(auditIdList, auditObjectIdList, userObjectId, null, this.reportId, viewId, objectOUList);
				triggerCustomAction(auditObjectIdList, userObjectId,null, this.reportId, objectOUList);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the branch's result object unchanged. The initial empty JSONObject is always
	 * replaced, because one of the three branches always runs.
	 */
	public JSONObject commit(JSONObject jsonObj, ArrayList<Long> auditIdList,
			ArrayList<Long> auditObjectIdList, ArrayList<String> objectOUList,
			ArrayList<Long> orchAuditObjectIdList) {
		JSONObject singelResultJsonFormat = new JSONObject();
		if (isComputerObject()) {
			singelResultJsonFormat = deleteComputer(jsonObj, auditIdList,
					auditObjectIdList, objectOUList, orchAuditObjectIdList);
		} else if (isOUObject()) {
			singelResultJsonFormat = deleteOU(jsonObj, auditIdList,
					auditObjectIdList, objectOUList, orchAuditObjectIdList);
		} else {//User
			singelResultJsonFormat = deleteUser(jsonObj, auditIdList,
					auditObjectIdList, objectOUList, orchAuditObjectIdList);
		}
		return singelResultJsonFormat;
	}

	/**
	 * Order matters: lookup errors, authorization denials and API-limit hits return before any
	 * audit row exists. Those outcomes therefore get no audit record, no tech audit and no count
	 * update. From audit creation onward, every success or exception falls through to the shared
	 * audit block at the end.
	 */
	public JSONObject deleteUser(JSONObject jsonObj,
			ArrayList<Long> auditIdList, ArrayList<Long> auditObjectIdList,
			ArrayList<String> objectOUList, ArrayList<Long> orchAuditObjectIdList) {
		StringBuffer message = new StringBuffer();
		boolean errorOccurred = false;
		JSONObject singleResultJsonFormat = new JSONObject();
		DataObject auditDataObj = null;
		Hashtable audit_info = new Hashtable();
		String sAMAccountName = "";
		JSONObject auditDetails = new JSONObject();
		Long object_id = null;
		try {
			String userPrincipalName;
			String sid;
			String guid;
			String dn;
			// A non-null ERROR property marks a failed lookup, and its value becomes the status
			// message.
			Properties userProperties = getUserDetails(jsonObj);
			if (userProperties.get("ERROR") != null) {
				singleResultJsonFormat.put("status", "0");
				singleResultJsonFormat.put("statusMessage", userProperties.get("ERROR"));
				logger.log(Level.INFO,"Finished executing deleteUser in MDeleteCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
				return singleResultJsonFormat;
			}

			sAMAccountName = (String) userProperties.get("SAM_ACCOUNT_NAME");
			userPrincipalName = (String) userProperties.get("LOGON_NAME");
			sid = (String) userProperties.get("SID_STRING");
			guid = (String) userProperties.get("OBJECT_GUID");
			dn = (String) userProperties.get("DISTINGUISHED_NAME");
			
			// sAMAccountName goes into the result before the rights check, so denied results still
			// identify the user. The GUID, SID, UPN and DN are added only after the check passes.
			singleResultJsonFormat.put("sAMAccountName", sAMAccountName);
			ADMPAuthObject authObject = (ADMPAuthObject) this.request.getAttribute("ADMP_AUTH_OBJECT");
			HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(this.domainName, MgmtActionIdConstants.DELETE_USERS_ACTIONID, authObject);
			// Authorization here is per object: the DN must fall inside the OUs delegated for user
			// deletion, minus any exclusions.
			boolean isAuthorized = HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction);
			
			if (!isAuthorized) {
				singleResultJsonFormat.put("status", "0");
				singleResultJsonFormat.put("statusMessage", this.rb.getString("admp.mgmt.common.statmsg.access_denied"));
				logger.log(Level.INFO,"Finished executing deleteUser in MDeleteCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
				return singleResultJsonFormat;
			}
			
			singleResultJsonFormat.put("objectGUID", guid);
			singleResultJsonFormat.put("objectSID", sid);
			singleResultJsonFormat.put("userPrincipalName", userPrincipalName);
			singleResultJsonFormat.put("distinguishedName", dn);
			
			String ouName = DirectoryObjectUtil.getOUNameFromDN(dn);
			if (!objectOUList.contains(ouName)) {
				objectOUList.add(ouName);
			}
			singleResultJsonFormat.put("ouName", ouName);


			// The limit is checked after authorization, so denied requests never count against it.
			if (hasAPILimitExceeded(APIRequestsCountHandler.DELETE_USER_API_ID)) {
				singleResultJsonFormat.put("status", "0");
				singleResultJsonFormat.put("statusMessage", this.rb.getString("admp.api.mgmt.api_limit_exceeded"));
				logger.log(Level.INFO,"Finished executing deleteUser in MDeleteCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
				return singleResultJsonFormat;
			}

			// This map is handed to DeleteUtil.deleteUser. If the entry has no batchName,
			// getString throws a JSONException, and the generic catch turns that into status 0
			// after audit setup has not yet started.
			Hashtable result = new Hashtable();
			result.put("OBJECT_GUID", guid);
			result.put(new Integer(1006), sAMAccountName);
			result.put("batchName",jsonObj.getString("batchName"));
			
			// The braced GUID is kept for the audit object row. The stripped form is what the
			// delete call receives, for example "{ab-12}" becomes "ab-12". A GUID without braces
			// makes substring(0, -1) throw, and that surfaces as an error result.
			String objectGuid = guid;
			guid = guid.substring(guid.indexOf("{") + 1, guid.indexOf("}"));

			String hostId = this.request.getRemoteHost();
			// A missing remote host is recorded as "Mobile" in the audit row.
			hostId = hostId == null ? "Mobile" : hostId;
			auditDataObj = CommonUtil.getPersistence().constructDataObject();

			String moduleUsed =  this.getModule();

			Long requestId = this.getClientRequestId();

			String authTokenUsed = null;
			// The token is masked to its first 4 characters, a fixed run of asterisks, and
			// characters 31 to 35. A token shorter than 36 characters makes substring throw, and
			// that becomes an error result.
			if(this.authToken != null){
				authTokenUsed = this.authToken.substring(0,4)+"******************"+this.authToken.substring(31,36);
			}
			
			// This row id is added to auditIdList immediately, so it stays there even if the
			// delete below fails.
			Long audit_id = HDTAuditUtil.fillAuditDetails(this.loginId, hostId, authTokenUsed, ReportsUtil.DELETE_USER_MGMT_REPORT_ID,
					auditDataObj, this.rb, moduleUsed, requestId);
			auditIdList.add(audit_id);

			// Once object_id is set, the block after the try adds it to orchAuditObjectIdList
			// whatever the delete outcome.
			object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, null, null, sAMAccountName, objectGuid,
					this.domainName, auditDataObj, this.objectType, new Boolean(true));
			audit_info.put("object_id", object_id);

			// Bundles the audit data object, the DN and the audit_info map so that TechAuditAPI
			// can record this deletion.
			auditDetails.put("auditDataObject", auditDataObj);
			auditDetails.put("objectDN", dn);
			auditDetails.putOpt("auditInfo", audit_info);

			// The message returned by DeleteUtil becomes the status message. If the call throws,
			// status 1 is never written.
			message = DeleteUtil.deleteUser(this.domainName, this.loginId, dn, guid, result, this.rb, object_id);

			guid = "{" + guid + "}";

			singleResultJsonFormat.put("status", "1");
			singleResultJsonFormat.put("statusMessage", message);

			auditObjectIdList.add(object_id);
		} catch (LocalizedException le) {
			errorOccurred = true;
			le.printStackTrace();
			message = new StringBuffer(
					this.rb.getString("admp.workflow.commitrequest.statmsg.error") + le.getMessage(this.rb));
		} catch (Exception e) {
			errorOccurred = true;
			e.printStackTrace();
			message = new StringBuffer(
					this.rb.getString("admp.workflow.commitrequest.statmsg.error") + e.getMessage());
		}
		
		// Runs on both success and failure, as long as the audit object row was created before the
		// error.
		if(object_id != null) {
			orchAuditObjectIdList.add(object_id);
		}
		// Overwrites any status already set, so an exception after a partial success still reports
		// 0.
		if (errorOccurred) {
			try {
				singleResultJsonFormat.put("status", "0");
				singleResultJsonFormat.put("statusMessage", message);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Reached on success and after exceptions, but never after the early returns. Any
		// exception in this block skips the remaining steps; for example, a failing tech audit
		// leaves the persisted audit data object without its status update.
		try {
			TechAuditAPI.getInstance().auditDeleteUser(this.loginId,
					this.rb.getString("admp.mgmt.user_mgmt.del_users.mgmtname.delete_users"),
					sAMAccountName, this.domainName, 
					message.toString(),
					this.rb, auditDetails);
			
			// The final message, success or error text, is stored as error_msg, and
			// fillAuditObjectStatus derives the object's audit status from audit_info.
			audit_info.put("error_msg", message.toString());
			HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, this.rb);
			CommonUtil.getPersistence().update(auditDataObj);

			// Uses the token held on this object and getModule, while the computer and OU branches
			// read the AuthToken request parameter and a bundle-resolved module name.
			if (this.authToken != null) {
				AuthTokenUtil.fillAuthtokenAuditDetails(this.authToken,
						this.rb.getString("admp.auth_token.text.scope_delete_user"),
						this.getModule(), message.toString(), this.request.getRemoteHost(), this.domainName);
			}

			// The usage counters move only for successful deletions, and only when the license
			// restricts this API.
			if (this.isAPIRestrictedByLicense(APIRequestsCountHandler.DELETE_USER_API_ID) && singleResultJsonFormat.get("status") == "1"){
				APIRequestsCountHandler.getInstance().updateCount(APIRequestsCountHandler.DELETE_USER_API_ID, 1);
				ModuleFeatureCountsHandler.getInstance().updateFeatureCount("admp.mgmt.user_mgmt.mgmtname.delete_users_api",
				METrackerConstantsUtil.OBJECTS_COUNT, 1L, this.loginId, false, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		logger.log(Level.INFO,"Finished executing deleteUser in MDeleteCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
		return singleResultJsonFormat;
	}
	
	/**
	 * Reads reqId from the JSON in the additionalData parameter and accepts any JSON type by
	 * stringifying it. For example, {"reqId":42} gives 42, while {"reqId":"-"}, an empty value, a
	 * missing key, a non-numeric value or malformed JSON all give 0. Failures are caught, so this
	 * method never throws.
	 */
	public Long getClientRequestId() {
		Long requestId = 0L;

		try {
			String additionalData = this.request.getParameter("additionalData");
			if (additionalData != null && !additionalData.equals("")) {
				JSONObject additionalDataJson = new JSONObject(additionalData);
				if (additionalDataJson.has("reqId")) {
					String reqId = String.valueOf(additionalDataJson.get("reqId"));
					if (!reqId.equals("-") && !reqId.equals("")) {
						requestId = Long.valueOf(reqId);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return requestId;
	}

	/**
	 * Follows the deleteUser flow with these differences: identifiers are written before the
	 * rights check, the computer name fills the userPrincipalName field, no request id is passed
	 * to the audit, and the success message is a fixed bundle string. The delete goes through
	 * DeleteUtil.deleteUser with a map holding only the GUID.
	 */
	public JSONObject deleteComputer(JSONObject jsonObj,
			ArrayList<Long> auditIdList, ArrayList<Long> auditObjectIdList,
			ArrayList<String> objectOUList, ArrayList<Long> orchAuditObjectIdList) {
			String sAMAccountName="";
		StringBuffer message = new StringBuffer();
		boolean errorOccurred = false;
		JSONObject singleResultJsonFormat = new JSONObject();
		DataObject auditDataObj = null;
		Hashtable audit_info = new Hashtable();
		JSONObject auditDetails = new JSONObject();
		Long object_id = null;
		try {
			String sid;
			String userPrincipalName;
			String guid;
			String dn;
			// A non-null ERROR property short-circuits, just as in the user branch.
			Properties computerProperties = getComputerDetails(jsonObj);
			if (computerProperties.get("ERROR") != null) {
				singleResultJsonFormat.put("status", "0");
				singleResultJsonFormat.put("statusMessage", computerProperties.get("ERROR"));
				logger.log(Level.INFO,"Finished executing deleteComputer in MDeleteCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
				return singleResultJsonFormat;
			}

			sAMAccountName = (String) computerProperties.get("SAM_ACCOUNT_NAME");
			sid = (String) computerProperties.get("SID_STRING");
			guid = (String) computerProperties.get("OBJECT_GUID");
			dn = (String) computerProperties.get("DISTINGUISHED_NAME");
			userPrincipalName = (String) computerProperties.get("COMPUTER_NAME");
			
			// Written before authorization, so denied results still carry every identifier. The
			// later audit block reads userPrincipalName back from this object.
			singleResultJsonFormat.put("userPrincipalName", userPrincipalName);
			singleResultJsonFormat.put("objectGUID", guid);
			singleResultJsonFormat.put("objectSID", sid);
			singleResultJsonFormat.put("sAMAccountName", sAMAccountName);
			singleResultJsonFormat.put("distinguishedName", dn);
			
			String ouName = DirectoryObjectUtil.getOUNameFromDN(dn);
			if (!objectOUList.contains(ouName)) {
				objectOUList.add(ouName);
			}
			singleResultJsonFormat.put("ouName", ouName);

			ADMPAuthObject authObject = (ADMPAuthObject) this.request.getAttribute("ADMP_AUTH_OBJECT");
			HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(this.domainName, MgmtActionIdConstants.DELETE_COMPUTERS_ACTIONID, authObject);
			boolean isAuthorized = HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction);
			
			if (!isAuthorized) {
				singleResultJsonFormat.put("status", "0");
				singleResultJsonFormat.put("statusMessage", this.rb.getString("admp.mgmt.common.statmsg.access_denied"));
				logger.log(Level.INFO,"Finished executing deleteComputer in MDeleteCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
				return singleResultJsonFormat;
			}

			// The limit is checked after authorization, so denied computers are not counted.
			if (hasAPILimitExceeded(APIRequestsCountHandler.DELETE_COMPUTER_API_ID)) {
				singleResultJsonFormat.put("status", "0");
				singleResultJsonFormat.put("statusMessage", this.rb.getString("admp.api.mgmt.api_limit_exceeded"));
				logger.log(Level.INFO," Finished executing deleteComputer in MDeleteCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
				return singleResultJsonFormat;
			}

			Hashtable result = new Hashtable();
			result.put("OBJECT_GUID", guid);
			// Keeps the braced GUID for the audit object row; the stripped copy goes to the delete
			// call.
			String auditGUID = guid;
			guid = guid.substring(guid.indexOf("{") + 1, guid.indexOf("}"));

			String hostId = this.request.getRemoteHost();
			
			hostId = hostId == null ? "Mobile" : hostId;
			auditDataObj = CommonUtil.getPersistence().constructDataObject();

			String moduleUsed =  this.getModule();
			
			String authTokenUsed = null;
			if(this.authToken != null){
				// The same 4-plus-5 character masking as for users, with the same need for at
				// least 36 characters.
				authTokenUsed = this.authToken.substring(0,4)+"******************"+this.authToken.substring(31,36);
			}
			
			// This overload takes no client request id, unlike the user and OU branches.
			Long audit_id = HDTAuditUtil.fillAuditDetails(this.loginId, hostId, authTokenUsed, ReportsUtil.DELETE_COMPUTER_MGMT_REPORT_ID,
					auditDataObj, this.rb, moduleUsed);
			auditIdList.add(audit_id);

			// The audit object is named by the computer name rather than the sAMAccountName.
			object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, null, null, userPrincipalName, auditGUID,
					this.domainName, auditDataObj, this.objectType, new Boolean(true));
			audit_info.put("object_id", object_id);

			auditDetails.put("auditDataObject", auditDataObj);
			auditDetails.put("objectDN", dn);
			auditDetails.putOpt("auditInfo", audit_info);

			// The return value is ignored, and success is assumed when no exception is thrown.
			DeleteUtil.deleteUser(this.domainName, this.loginId, dn, guid, result, this.rb, object_id);

			message = new StringBuffer(this.rb.getString("client.computermanagement.DeleteComputers.successfully_deleted_the_computer"));

			guid = "{" + guid + "}";

			singleResultJsonFormat.put("status", "1");
			singleResultJsonFormat.put("statusMessage", message);

			auditObjectIdList.add(object_id);
		} catch (LocalizedException le) {
			errorOccurred = true;
			le.printStackTrace();
			message = new StringBuffer(
					this.rb.getString("admp.workflow.commitrequest.statmsg.error") + le.getMessage(this.rb));
		} catch (Exception e) {
			// Unlike the other branches, no stack trace is printed here; only the message carries
			// the error.
			errorOccurred = true;
			message = new StringBuffer(
					this.rb.getString("admp.workflow.commitrequest.statmsg.error") + e.getMessage());
		}

		if(object_id != null) {
			orchAuditObjectIdList.add(object_id);
		}
		
		if (errorOccurred) {
			try {
				singleResultJsonFormat.put("status", "0");
				singleResultJsonFormat.put("statusMessage", message);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		try {
			// getString throws if the key is absent, for example when the lookup itself threw
			// before the identifiers were written or COMPUTER_NAME was null (org.json drops keys
			// put with null). In that case the whole audit block is skipped.
			String userPrincipalName = singleResultJsonFormat.getString("userPrincipalName");
			TechAuditAPI.getInstance().auditDeleteComputer(this.loginId,
					this.rb.getString("admp.mgmt.comp_mgmt.common.mgmtname.delete_computers"),
					userPrincipalName, this.domainName,
					message.toString(),this.rb, auditDetails);

			audit_info.put("error_msg", message.toString());
			HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, this.rb);
			CommonUtil.getPersistence().update(auditDataObj);

			// The token audit runs only when the raw AuthToken request parameter is present.
			if (this.request.getParameter("AuthToken") != null) {
				AuthTokenUtil.fillAuthtokenAuditDetails(this.request.getParameter("AuthToken"),
						this.rb.getString("admp.auth_token.text.scope_delete_computer"),
						this.rb.getString(ADMPAPIUtil.getModuleName(this.request)),
						message.toString(), this.request.getRemoteHost(), this.domainName);
			}

			// Counters increase only for successful deletions under a license-restricted API.
			if( this.isAPIRestrictedByLicense(APIRequestsCountHandler.DELETE_COMPUTER_API_ID) && singleResultJsonFormat.get("status") == "1"){
				APIRequestsCountHandler.getInstance().updateCount(APIRequestsCountHandler.DELETE_COMPUTER_API_ID, 1);
				ModuleFeatureCountsHandler.getInstance().updateFeatureCount("admp.mgmt.comp_mgmt.mgmtname.delete_computer_api",
				METrackerConstantsUtil.OBJECTS_COUNT, 1L, this.loginId, false, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		logger.log(Level.INFO,"Finished executing deleteUser in MDeleteCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
		return singleResultJsonFormat;
	}

	/**
	 * Follows the same guard sequence as the user branch: lookup, delegated-OU check, API limit,
	 * audit, delete, shared audit block. Success is decided by the text DeleteUtil.deleteOU
	 * returns rather than by the absence of an exception.
	 */
	public JSONObject deleteOU(JSONObject jsonObj, ArrayList<Long> auditIdList, ArrayList<Long> auditObjectIdList,
			ArrayList<String> objectOUList, ArrayList<Long> orchAuditObjectIdList) {
		StringBuffer message = new StringBuffer();
		boolean errorOccurred = false;
		JSONObject singleResultJsonFormat = new JSONObject();
		DataObject auditDataObj = null;
		Hashtable audit_info = new Hashtable();
		String name;
		// dn and guid start as "" so the audit block after the try has non-null values even if the
		// lookup failed by throwing.
		String dn = "";
		String guid = "";
		JSONObject auditDetails = new JSONObject();
		Long object_id = null;
		try {
			Properties ouProperties = getOUDetails(jsonObj);
			if (ouProperties.get("ERROR") != null) {
				
				singleResultJsonFormat.put("status", "0");
				singleResultJsonFormat.put("statusMessage", ouProperties.get("ERROR"));
				logger.log(Level.INFO,"Finished executing deleteOU in MDeleteCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
				return singleResultJsonFormat;
			}
			name = (String) ouProperties.get("NAME");
			guid = (String) ouProperties.get("OBJECT_GUID");
			dn = (String) ouProperties.get("DISTINGUISHED_NAME");
			
			// Only the name is exposed before the rights check; the GUID and DN are added once it
			// passes.
			singleResultJsonFormat.put("name", name);
			ADMPAuthObject authObject = (ADMPAuthObject) this.request.getAttribute("ADMP_AUTH_OBJECT");
			HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(this.domainName, MgmtActionIdConstants.DELETE_OUS_ACTIONID, authObject);
			boolean isAuthorized = HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction);
			if (!isAuthorized) {
				singleResultJsonFormat.put("status", "0");
				singleResultJsonFormat.put("statusMessage", this.rb.getString("admp.mgmt.common.statmsg.access_denied"));
				logger.log(Level.INFO,"Finished executing deleteOU in MDeleteCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
				return singleResultJsonFormat;
			}
			
			singleResultJsonFormat.put("objectGUID", guid);
			singleResultJsonFormat.put("distinguishedName", dn);
			
			String ouName = DirectoryObjectUtil.getOUNameFromDN(dn);
			if (!objectOUList.contains(ouName)) {
				objectOUList.add(ouName);
			}
			singleResultJsonFormat.put("ouName", ouName);


			if (hasAPILimitExceeded(APIRequestsCountHandler.DELETE_OU_API_ID)) {
				singleResultJsonFormat.put("status", "0");
				singleResultJsonFormat.put("statusMessage", this.rb.getString("admp.api.mgmt.api_limit_exceeded"));
				logger.log(Level.INFO,"Finished executing deleteOU in MDeleteCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
				return singleResultJsonFormat;
			}

			Hashtable result = new Hashtable();
			// DeleteUtil.deleteOU reads the GUID and DN from these integer keys.
			result.put(new Integer(8007), guid);
			result.put(new Integer(8003), dn);

			String hostId = this.request.getRemoteHost();
			hostId = hostId == null ? "Mobile" : hostId;
			auditDataObj = CommonUtil.getPersistence().constructDataObject();

			String moduleUsed =  this.getModule();

			Long requestId = this.getClientRequestId();

			String authTokenUsed = null;
			if(this.authToken != null){
				authTokenUsed = this.authToken.substring(0,4)+"******************"+this.authToken.substring(31,36);
			}
			Long audit_id = HDTAuditUtil.fillAuditDetails(this.loginId, hostId, authTokenUsed, ReportsUtil.DELETE_OU_MGMT_REPORT_ID,
					auditDataObj, this.rb, moduleUsed, requestId);
			auditIdList.add(audit_id);

			// This overload records only the OU name, with no GUID or object type.
			object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, null, null, name,
					this.domainName, auditDataObj, new Boolean(true));
			audit_info.put("object_id", object_id);

			auditDetails.put("auditDataObject", auditDataObj);
			auditDetails.put("objectDN", dn);
			auditDetails.putOpt("auditInfo", audit_info);

			// The returned map carries a message and, optionally, an overrideDeletionFlag entry.
			HashMap<String,String> deleteResult = DeleteUtil.deleteOU(result, this.domainName, this.loginId);
				
			// A missing message key appends the text "null", which then fails the comparison
			// below.
			message.append(deleteResult.get("message"));
			// Only this exact English text counts as success. Any other wording, including a
			// translated one, yields status 0 and sets errorOccurred, and the shared audit block
			// then records it.
			if (message.toString().equals("Successfully deleted the OU.")) {
				singleResultJsonFormat.put("status", "1");
				singleResultJsonFormat.put("statusMessage", message);

				auditObjectIdList.add(object_id);
			} else {
				errorOccurred = true;
				singleResultJsonFormat.put("status", "0");
				singleResultJsonFormat.put("statusMessage", message);
			}
			
			// The flag is copied into the audit details only when it parses as true; parseBoolean
			// ignores case and treats null as false.
			if (!deleteResult.isEmpty() && Boolean.parseBoolean(deleteResult.get("overrideDeletionFlag"))) {
				auditDetails.put("overrideDeletionFlag",deleteResult.get("overrideDeletionFlag"));
			}
			
		} catch (Exception e) {
			errorOccurred = true;
			e.printStackTrace();
			message = new StringBuffer(
					this.rb.getString("admp.workflow.commitrequest.statmsg.error") + e.getMessage());
		}

		if(object_id != null) {
			orchAuditObjectIdList.add(object_id);
		}
		
		if (errorOccurred) {
			try {
				singleResultJsonFormat.put("status", "0");
				singleResultJsonFormat.put("statusMessage", message);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		try {
			// The braced GUID, never stripped in this branch, identifies the OU in the tech audit.
			TechAuditAPI.getInstance().auditDeleteObject(this.loginId,
					this.rb.getString("admp.mgmt.heading.ou_mgmt"),
					this.rb.getString("jsp.UserManagement.UserAdmin.delete_ou") , guid, this.domainName, 
					message.toString(),this.rb, auditDetails);
			
			audit_info.put("error_msg", message.toString());
			HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, this.rb);
			CommonUtil.getPersistence().update(auditDataObj);

			// As with computers, the token audit keys off the raw AuthToken request parameter.
			if (this.request.getParameter("AuthToken") != null) {
				AuthTokenUtil.fillAuthtokenAuditDetails(this.request.getParameter("AuthToken"),
						this.rb.getString("admp.auth_token.text.scope_delete_ou"),
						this.rb.getString(ADMPAPIUtil.getModuleName(this.request)),
						message.toString(), this.request.getRemoteHost(), this.domainName);
			}

			// Counters increase only when the OU was deleted and the license restricts this API.
			if(this.isAPIRestrictedByLicense(APIRequestsCountHandler.DELETE_OU_API_ID) && singleResultJsonFormat.get("status") == "1"){
				APIRequestsCountHandler.getInstance().updateCount(APIRequestsCountHandler.DELETE_OU_API_ID, 1);
				ModuleFeatureCountsHandler.getInstance().updateFeatureCount("admp.mgmt.ou_mgmt.mgmtname.delete_ou_api",
				METrackerConstantsUtil.OBJECTS_COUNT, 1L, this.loginId, false, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		logger.log(Level.INFO,"Finished executing deleteOU in MDeleteCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
		return singleResultJsonFormat;
	}

	/**
	 * Builds a denial result for every input entry without deleting or auditing anything. It
	 * copies whichever of the four identifying fields the entry carries and always sets status 0
	 * with the access-denied message. A JSONException stops the loop, and entries already added
	 * stay in outputFormat.
	 */
	public void fillResultFormat() {
		JSONObject singleResultJsonFormat = null;

		try {
			int size = this.inputFormat.length();
			for (int i = 0; i < size; i++) {
				JSONObject jsonObj = this.inputFormat.getJSONObject(i);

				singleResultJsonFormat = new JSONObject();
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
				singleResultJsonFormat.put("statusMessage", this.rb.getString("admp.mgmt.common.statmsg.access_denied"));
				this.outputFormat.put(singleResultJsonFormat);

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
