/*
 * Deletes the groups of a REST call (inputFormat: one record per group, named by sAMAccountName,
 * name, distinguishedName or objectGUID) and builds one JSON result per group. Each group is
 * looked up among the synced groups of the domain, checked against the OUs delegated to the
 * technician for the delete group action, deleted in the directory and audited; after the batch
 * the domain's groups are synced again (the domain data sync of groups, which keeps the synced groups that calls name). fillResultFormat marks every record access denied.
 */
package com.adventnet.sym.adsm.clientapi.mgmt;

import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class MDeleteBulkGroupCommitListener extends MobileCommitListener {

	/** The action delegated for deleting groups: the delete group report's id. */
	private static final Long DELETE_GROUP_ACTION_ID = ReportsUtil.DELETE_GROUP_MGMT_REPORT_ID.longValue();

	public MDeleteBulkGroupCommitListener(HttpServletRequest request) {
		super(request);
		this.reportId = ReportsUtil.DELETE_GROUP_MGMT_REPORT_ID;
		this.objectType = "group";
		getInputRecords();
	}

	@Override
	public boolean checkAuthorization() {
		return ClientUtil.checkAuthorization(domainVsIds, domainName, DELETE_GROUP_ACTION_ID.longValue());
	}

	@Override
	public void commitMobileRequest() {
		commitGroupRecords(null, this::deleteGroup);
	}

	public JSONObject deleteGroup(JSONObject record) {
		JSONObject result = new JSONObject();
		Properties group = getGroupDetails(record);
		if (group.get("ERROR") != null) {
			result.put("status", "0");
			result.put("statusMessage", group.get("ERROR"));
			return result;
		}
		String dn = group.getProperty("DISTINGUISHED_NAME");
		String name = group.getProperty("SAM_ACCOUNT_NAME");
		result.put("sAMAccountName", name);
		result.put("distinguishedName", dn);
		result.put("objectGUID", group.getProperty("OBJECT_GUID"));
		if (!HelpdeskUtil.isAuthorizedObject(dn, HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, DELETE_GROUP_ACTION_ID, authObject))) {
			result.put("status", "0");
			result.put("statusMessage", rb.getString("admp.mgmt.common.statmsg.access_denied"));
			return result;
		}
		String message;
		try {
			ADHandlerForMgmt.deleteUser(domainName, loginId, dn);
			message = rb.getString("admp.mgmt.group_mgmt.del_group.statmsg.successfully_deleted_group");
			result.put("status", "1");
		} catch (LocalizedException le) {
			message = rb.getString("admp.workflow.commitrequest.statmsg.error") + le.getMessage(rb);
			result.put("status", "0");
		}
		result.put("statusMessage", message);
		auditObject(name, group.getProperty("OBJECT_GUID"), message, "admp.auth_token.text.scope_modify_group");
		return result;
	}
}
