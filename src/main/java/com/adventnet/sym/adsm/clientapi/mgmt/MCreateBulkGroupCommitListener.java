/*
 * Creates the groups of a REST call (inputFormat: one record per group: name, with
 * sAMAccountName, description and mail when given) in the OU given by TargetOu (or targetOU),
 * with one JSON result per group. The OU must be a synced OU of the domain and lie in the OUs
 * delegated to the technician for the group creation action; a record without a name is refused.
 * Each creation is audited; after the batch the domain's groups are synced (the domain data sync of groups), so that the new
 * groups can be named in the next calls. fillResultFormat marks every record access denied.
 */
package com.adventnet.sym.adsm.clientapi.mgmt;

import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.util.Properties;

import javax.naming.ldap.Rdn;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class MCreateBulkGroupCommitListener extends MobileCommitListener {

	/** The action delegated for creating groups: the bulk group creation report's id. */
	private static final Long CREATE_GROUP_ACTION_ID = ReportsUtil.BULK_GROUP_CREATION_REPORT_ID.longValue();

	private static final String[] GROUP_OBJECT_CLASSES = {"top", "group"};

	public MCreateBulkGroupCommitListener(HttpServletRequest request) throws Exception {
		super(request);
		this.reportId = ReportsUtil.BULK_GROUP_CREATION_REPORT_ID;
		this.objectType = "group";
		getInputRecords();
	}

	@Override
	public boolean checkAuthorization() {
		return ClientUtil.checkAuthorization(domainVsIds, domainName, CREATE_GROUP_ACTION_ID.longValue());
	}

	@Override
	public void commitMobileRequest() {
		Properties ou = getTargetOUDetails();
		String ouError = (String) ou.get("ERROR");
		if (ouError == null && !HelpdeskUtil.isAuthorizedObject(ou.getProperty("DISTINGUISHED_NAME"), HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, CREATE_GROUP_ACTION_ID, authObject), true)) {
			ouError = rb.getString("admp.mgmt.common.statmsg.access_denied");
		}
		commitGroupRecords(ouError, record -> createGroup(record, ou.getProperty("DISTINGUISHED_NAME")));
	}

	public JSONObject createGroup(JSONObject record, String container) {
		JSONObject result = new JSONObject();
		String name = record.optString("name", "").trim();
		String samAccountName = record.optString("sAMAccountName", name).trim();
		result.put("name", name);
		if (name.isEmpty()) {
			result.put("status", "0");
			result.put("statusMessage", rb.getString("admp.mgmt.group_mgmt.cre_bulk_group.msg_mandatory_values_missing"));
			return result;
		}
		String dn = "CN=" + Rdn.escapeValue(name) + "," + container;
		result.put("sAMAccountName", samAccountName);
		result.put("distinguishedName", dn);
		Properties attributes = new Properties();
		attributes.setProperty("sAMAccountName", samAccountName);
		for (String attribute : new String[]{"description", "mail"}) {
			if (!record.optString(attribute, "").isEmpty()) {
				attributes.setProperty(attribute, record.getString(attribute));
			}
		}
		String message;
		try {
			ADHandlerForMgmt.createObject(domainName, loginId, dn, GROUP_OBJECT_CLASSES, attributes);
			message = rb.getString("admp.mgmt.group_mgmt.cre_bulk_group.msg_sucessfully_created_group");
			result.put("status", "1");
		} catch (LocalizedException le) {
			message = rb.getString("admp.workflow.commitrequest.statmsg.error") + le.getMessage(rb);
			result.put("status", "0");
		}
		result.put("statusMessage", message);
		auditObject(samAccountName, null, message, "admp.auth_token.text.scope_modify_group");
		return result;
	}
}
