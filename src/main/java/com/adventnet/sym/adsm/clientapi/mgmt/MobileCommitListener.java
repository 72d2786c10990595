/*
 * The base of the management REST API's listeners (the mobile app uses the same calls). It reads
 * the call: the technician the API sign-in put on the request (ADMP_SESSION_LOGIN_ID,
 * ADMP_AUTH_OBJECT), the auth token, the domain, the kind of object and the records to act on
 * (inputFormat, a JSON array). A subclass checks the technician's authorization and then either
 * commits each record (commit, through commitMobileRequest) or marks them all refused
 * (fillResultFormat); getFormattedResult is the answer, one JSON object per record. The helpers
 * resolve a record to its synced object, keep the licence's limits on API use and start the
 * notifications and custom actions after the records.
 */
package com.adventnet.sym.adsm.clientapi.mgmt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.customactions.CustomActionTrigger;
import com.adventnet.sym.adsm.common.server.admin.notification.MgmtNotificationListener;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.api.APIRequestsCountHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.metrack.METrackerConstantsUtil;
import com.adventnet.sym.adsm.common.server.metrack.ModuleFeatureCountsHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.webclient.api.ADMPAPIUtil;
import com.adventnet.sym.adsm.common.webclient.usermanagement.BulkMgmtListener;
import com.adventnet.sym.adsm.common.webclient.util.AuthTokenUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.function.Function;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class MobileCommitListener extends BulkMgmtListener {

	protected HttpServletRequest request = null;
	protected String authToken = null;
	/** "user" (also when the call names none), "computer", "ou" or "group". */
	protected String objectType = "user";
	protected Long actionId = null;
	protected JSONArray inputFormat = new JSONArray();
	protected JSONArray outputFormat = new JSONArray();

	public MobileCommitListener(HttpServletRequest request) {
		super();
		this.request = request;
		BulkMgmtListener.rb = ResourceBundleMgr.getInstance().getBundle(request);
		this.loginId = (Long) request.getAttribute("ADMP_SESSION_LOGIN_ID");
		this.authObject = (ADMPAuthObject) request.getAttribute("ADMP_AUTH_OBJECT");
		if (authObject != null) {
			this.domainVsIds = authObject.getDomainActionMap();
		}
		this.authToken = request.getParameter("AuthToken");
		this.domainName = ADMPAPIUtil.getDomainName(request.getParameter("domainName"));
		if (request.getParameter("objectType") != null) {
			this.objectType = request.getParameter("objectType");
		}
	}

	/** Whether the technician may do the call's action in the domain. */
	public abstract boolean checkAuthorization();

	/** Carries out every record, putting one result per record in outputFormat. */
	public abstract void commitMobileRequest() throws Exception;

	/** Marks every record refused (access denied). */
	public void fillResultFormat() {
		fillResultFormat(rb.getString("admp.mgmt.common.statmsg.access_denied"));
	}

	/** Marks every record as not done, with the message; its identity fields are kept. */
	public void fillResultFormat(String message) {
		for (int i = 0; i < inputFormat.length(); i++) {
			outputFormat.put(getRefusedResult(inputFormat.optJSONObject(i), message));
		}
	}

	/** The result of a record that is not done: its identity fields, status "0", the message. */
	private JSONObject getRefusedResult(JSONObject record, Object message) {
		JSONObject result = new JSONObject();
		if (record != null) {
			for (String key : new String[]{"sAMAccountName", "userPrincipalName", "distinguishedName", "objectGUID", "name"}) {
				if (record.has(key)) {
					result.put(key, record.get(key));
				}
			}
		}
		result.put("status", "0");
		result.put("statusMessage", message);
		return result;
	}

	/** One record's result; the subclass carries the record out. */
	public JSONObject commit(JSONObject jsonObj, ArrayList<Long> auditIdList, ArrayList<Long> auditObjectIdList, ArrayList<String> objectOUList, ArrayList<Long> orchAuditObjectIdList) {
		return new JSONObject();
	}

	/** The records of the call (inputFormat: a JSON array, or one JSON object). */
	public JSONArray getInputRecords() {
		String input = request.getParameter("inputFormat");
		if (input != null && !input.trim().isEmpty()) {
			input = input.trim();
			inputFormat = input.startsWith("[") ? new JSONArray(input) : new JSONArray().put(new JSONObject(input));
		}
		return inputFormat;
	}

	public JSONArray getFormattedResult() {
		return outputFormat;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public void setActionId(Long actionId) {
		this.actionId = actionId;
	}

	public boolean isUserObject() {
		return objectType == null || objectType.equalsIgnoreCase("user");
	}

	public boolean isComputerObject() {
		return "computer".equalsIgnoreCase(objectType);
	}

	public boolean isOUObject() {
		return "ou".equalsIgnoreCase(objectType);
	}

	/** The module the call came from (its resource text), for the audit. */
	public String getModule() {
		return rb.getString(getModuleNoLocale());
	}

	/** The module's resource key. */
	public String getModuleNoLocale() {
		return ADMPAPIUtil.getModuleName(request);
	}

	/** A request parameter as the container decoded it; null when the call has none. */
	public String getDecodedData(HttpServletRequest request, String name) {
		return request.getParameter(name);
	}

	/**
	 * The synced user a record names (by sAMAccountName, userPrincipalName, mail,
	 * distinguishedName, objectGUID or objectSID), as its columns; ERROR holds the message when
	 * none or more than one matches.
	 */
	public Properties getUserDetails(JSONObject record) {
		return getObjectDetails("ADSMUserGeneralDetails", record, new String[][]{{"sAMAccountName", "SAM_ACCOUNT_NAME"}, {"userPrincipalName", "LOGON_NAME"}, {"mail", "EMAIL_ADDRESS"},
				{"distinguishedName", "DISTINGUISHED_NAME"}, {"objectGUID", "OBJECT_GUID"}, {"objectSID", "SID_STRING"}});
	}

	public Properties getComputerDetails(JSONObject record) {
		return getObjectDetails("ADSMComputerGeneralDetails", record, new String[][]{{"sAMAccountName", "SAM_ACCOUNT_NAME"}, {"name", "COMPUTER_NAME"}, {"computerName", "COMPUTER_NAME"},
				{"distinguishedName", "DISTINGUISHED_NAME"}, {"objectGUID", "OBJECT_GUID"}, {"objectSID", "SID_STRING"}});
	}

	public Properties getOUDetails(JSONObject record) {
		return getObjectDetails("ADSMOUDetails", record, new String[][]{{"distinguishedName", "DISTINGUISHED_NAME"}, {"OUName", "NAME"}, {"name", "NAME"}, {"objectGUID", "OBJECT_GUID"}});
	}

	/** The synced OU that the call names as its target, by TargetOu (or targetOU), as getOUDetails finds it. */
	protected Properties getTargetOUDetails() {
		String targetOU = request.getParameter("TargetOu");
		if (targetOU == null || targetOU.equals("")) {
			targetOU = request.getParameter("targetOU");
		}
		return getOUDetails(new JSONObject().put("distinguishedName", targetOU == null ? "" : targetOU));
	}

	/** The synced group a record names (by sAMAccountName, name, distinguishedName or objectGUID), as getUserDetails does. */
	public Properties getGroupDetails(JSONObject record) {
		return getObjectDetails("ADSMGroupGeneralDetails", record, new String[][]{{"sAMAccountName", "SAM_ACCOUNT_NAME"}, {"name", "GROUP_NAME"}, {"distinguishedName", "DISTINGUISHED_NAME"},
				{"objectGUID", "OBJECT_GUID"}});
	}

	/**
	 * Audits one object of the call as the report's action by the technician (host, masked auth
	 * token, module) with its outcome message, and records the auth token's use.
	 */
	protected void auditObject(String objectName, String objectGuid, String message, String scopeKey) {
		try {
			DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
			String hostId = request.getRemoteHost() == null ? "Mobile" : request.getRemoteHost();
			String authTokenUsed = authToken != null && authToken.length() >= 36 ? authToken.substring(0, 4) + "******************" + authToken.substring(31, 36) : null;
			Long auditId = HDTAuditUtil.fillAuditDetails(loginId, hostId, authTokenUsed, reportId, auditDataObj, rb, getModule());
			Hashtable auditInfo = new Hashtable();
			auditInfo.put("object_id", HDTAuditUtil.fillAuditObjDetails(auditId, null, null, objectName, objectGuid, domainName, auditDataObj, objectType, Boolean.TRUE));
			auditInfo.put("error_msg", message);
			HDTAuditUtil.fillAuditObjectStatus(auditInfo, auditDataObj, rb);
			CommonUtil.getPersistence().update(auditDataObj);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot audit " + objectName, e);
		}
		AuthTokenUtil.fillAuthtokenAuditDetails(authToken, rb.getString(scopeKey), getModule(), message, request.getRemoteHost(), domainName);
	}

	private Properties getObjectDetails(String table, JSONObject record, String[][] keys) {
		Properties details = new Properties();
		Criteria criteria = null;
		for (String[] key : keys) {
			String value = record.optString(key[0], null);
			if (value != null && !value.isEmpty()) {
				criteria = new Criteria(Column.getColumn(table, key[1]), value, 0, false);
				break;
			}
		}
		if (criteria == null) {
			details.put("ERROR", rb.getString("admp.mgmt.common.statmsg.object_not_exist_access_denied"));
			return details;
		}
		ArrayList<Properties> found = getRows(table, criteria.and(new Criteria(Column.getColumn(table, "DOMAIN_NAME"), domainName, 0, false)));
		if (found.isEmpty()) {
			details.put("ERROR", rb.getString("admp.mgmt.common.statmsg.object_not_exist_access_denied"));
		} else if (found.size() > 1) {
			details.put("ERROR", rb.getString("admp.mgmt.common.statmsg.duplicate_object_exists"));
		} else {
			details = found.get(0);
		}
		return details;
	}

	private ArrayList<Properties> getRows(String table, Criteria criteria) {
		ArrayList<Properties> rows = new ArrayList<Properties>();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(table, criteria);
			Iterator it = dataObject.getRows(table);
			while (it.hasNext()) {
				Row row = (Row) it.next();
				Properties p = new Properties();
				for (Object column : row.getColumns()) {
					Object value = row.get((String) column);
					if (value != null) {
						p.put(column, value instanceof String ? value : value.toString());
					}
				}
				rows.add(p);
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read " + table, e);
		}
		return rows;
	}

	/** The synced group whose sAMAccountName is name, in the call's domain; empty when none. */
	public Properties getGroupDetails(String name) {
		return getGroupDetails("SAM_ACCOUNT_NAME", name, domainName);
	}

	public Properties getGroupDetails(String column, String value) {
		return getGroupDetails(column, value, domainName);
	}

	public Properties getGroupDetails(String column, String value, String groupDomainName) {
		Criteria criteria = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", column), value, 0, false);
		if (groupDomainName != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "DOMAIN_NAME"), groupDomainName, 0, false));
		}
		ArrayList<Properties> found = getRows("ADSMGroupGeneralDetails", criteria);
		return found.isEmpty() ? new Properties() : found.get(0);
	}

	/**
	 * Whether the licence limits the API's use: always, unless it grants the management module an
	 * unlimited number of objects.
	 */
	public boolean isAPIRestrictedByLicense(Long apiId) {
		return !"unlimited".equalsIgnoreCase(LicenseMgr.getInstance().getLicenseProperty("ADMgmt", "NumberOfUsers"));
	}

	/** Whether the API has been used as many times as the licence lets it. */
	public boolean hasAPILimitExceeded(Long apiId) {
		if (!isAPIRestrictedByLicense(apiId)) {
			return false;
		}
		long used = 0;
		try {
			DataObject count = CommonUtil.getPersistence().get("ADSMAPIRequestsCount", new Criteria(Column.getColumn("ADSMAPIRequestsCount", "API_ID"), apiId, 0));
			if (!count.isEmpty() && count.getFirstValue("ADSMAPIRequestsCount", "REQUEST_COUNT") != null) {
				used = ((Number) count.getFirstValue("ADSMAPIRequestsCount", "REQUEST_COUNT")).longValue();
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the use of API " + apiId, e);
		}
		return used >= LicenseMgr.getLicenseRestrictionCount(Integer.MAX_VALUE);
	}

	/** Whether the call names more records than the licence lets the API handle. */
	public boolean hasLicenseExceeded() {
		return inputFormat.length() > LicenseMgr.getLicenseRestrictionCount(inputFormat.length());
	}

	/** The notifications of the records done (the management notification of the report). */
	public void triggerNotification(ArrayList<Long> auditIdList, ArrayList<Long> auditObjectIdList, Integer objectId, Hashtable nameVsDetails, Integer reportId, Long viewId, ArrayList<String> objectOUList) {
		new MgmtNotificationListener().triggerNotification(auditIdList, auditObjectIdList, objectId, nameVsDetails == null ? new Hashtable() : nameVsDetails, loginId, reportId, domainName, rb,
				new ArrayList(), objectOUList);
	}

	public void triggerNotification(ArrayList<Long> auditIdList, ArrayList<Long> auditObjectIdList, Integer objectId, Hashtable nameVsDetails, Long loginId, Integer reportId, List actionIdList,
			String domainName, com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle rb, ArrayList viewColumnList, Long wfRequestId, ArrayList<String> objectOUList, Properties exchangeProps) {
		new MgmtNotificationListener().triggerNotification(auditIdList, auditObjectIdList, objectId, nameVsDetails == null ? new Hashtable() : nameVsDetails, loginId, reportId, actionIdList, domainName,
				rb, viewColumnList == null ? new ArrayList() : viewColumnList, wfRequestId, objectOUList, exchangeProps);
	}

	/** The custom actions of the records done. */
	public void triggerCustomAction(ArrayList<Long> auditObjectIdList, Integer objectId, Hashtable nameVsDetails, Integer reportId, ArrayList<String> objectOUList) {
		new CustomActionTrigger(auditObjectIdList, objectId, nameVsDetails, loginId, reportId, domainName, rb, objectOUList).start();
	}

	/**
	 * Puts one result per record in outputFormat: every record refused with the message when
	 * refusal is not null, else the result of commitRecord; when a record was done, the domain's
	 * groups are synced again.
	 */
	protected void commitGroupRecords(String refusal, Function<JSONObject, JSONObject> commitRecord) {
		boolean isDone = false;
		for (int i = 0; i < inputFormat.length(); i++) {
			JSONObject result = refusal != null ? new JSONObject().put("status", "0").put("statusMessage", refusal) : commitRecord.apply(inputFormat.getJSONObject(i));
			isDone |= "1".equals(result.get("status"));
			outputFormat.put(result);
		}
		if (isDone) {
			syncData(new ArrayList<String>(Collections.singletonList(domainName)), new ArrayList<String>(Collections.singletonList("group")));
		}
	}

	/** Syncs the report types of the domains, so that the synced tables show the changes. */
	public void syncData(ArrayList<String> domainList, ArrayList<String> reportTypes) {
		for (String domain : domainList) {
			for (String reportType : reportTypes) {
				ADSyncUtil.runSyncAndWaitForCompletion(domain, reportType, null);
			}
		}
	}

	/**
	 * The records as the objects to change of the bulk run: each record's user, or its failure,
	 * which is answered at once (the bulk run answers only the objects it changes).
	 */
	public void getObjectsProps() {
		for (int i = 0; i < inputFormat.length(); i++) {
			JSONObject record = inputFormat.optJSONObject(i);
			if (record == null) {
				continue;
			}
			Properties details = isComputerObject() ? getComputerDetails(record) : getUserDetails(record);
			Properties prop = new Properties();
			if (details.get("ERROR") != null) {
				prop.put("isValid", false);
				prop.put("STATUS", details.get("ERROR"));
				prop.put("OBJECT_GUID", record.optString("objectGUID", record.toString()));
				outputFormat.put(getRefusedResult(record, details.get("ERROR")));
			} else {
				prop.putAll(details);
				prop.put("distinguishedName", details.getProperty("DISTINGUISHED_NAME"));
				prop.put("SID", details.getProperty("SID_STRING", ""));
				if (details.get("UNIQUE_ID") != null) {
					prop.put("UNIQUE_ID", Long.valueOf(details.getProperty("UNIQUE_ID")));
				}
			}
			prop.put("inputRecord", record);
			addObjectToList(prop);
		}
	}

	/** The answer for one object of the bulk run: its identity, status "1" or "0", its message. */
	public JSONObject getResultObj(Properties prop) {
		JSONObject result = new JSONObject();
		String[][] keys = {{"SAM_ACCOUNT_NAME", "sAMAccountName"}, {"LOGON_NAME", "userPrincipalName"}, {"DISTINGUISHED_NAME", "distinguishedName"}, {"OBJECT_GUID", "objectGUID"},
				{"SID_STRING", "objectSID"}};
		for (String[] key : keys) {
			if (prop.get(key[0]) != null) {
				result.put(key[1], prop.get(key[0]));
			}
		}
		Object success = prop.get("IS_SUCCESS");
		result.put("status", success != null && Boolean.parseBoolean(success.toString()) ? "1" : "0");
		result.put("statusMessage", prop.get("STATUS") == null ? "" : prop.get("STATUS"));
		return result;
	}

	/** Counts a done request of the API where the licence limits its use, and the feature's use. */
	public void updateAPIRequestCount(Long apiId, String featureName, boolean isSuccess) {
		if (isSuccess && isAPIRestrictedByLicense(apiId)) {
			APIRequestsCountHandler.getInstance().updateCount(apiId, 1);
			ModuleFeatureCountsHandler.getInstance().updateFeatureCount(featureName, METrackerConstantsUtil.OBJECTS_COUNT, 1L, loginId, false, false);
		}
	}

	/** Waits until the bulk run is over. */
	public void waitForCompletion() {
		while (!isCompleted()) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
