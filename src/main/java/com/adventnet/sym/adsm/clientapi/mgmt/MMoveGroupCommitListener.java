/*
 * Moves the groups of a REST call (inputFormat: one record per group, named by sAMAccountName,
 * name, distinguishedName or objectGUID) into the OU given by TargetOu (or targetOU), with one
 * JSON result per group, as MMoveCommitListener does for users: the target OU must be a synced OU
 * of the domain, each group must lie in the OUs delegated to the technician for the move group
 * action and not already be in the target OU. Each move is audited; after the batch the domain's
 * groups are synced again. fillResultFormat marks every record access denied.
 */
package com.adventnet.sym.adsm.clientapi.mgmt;

import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class MMoveGroupCommitListener extends MobileCommitListener {

	/** The action delegated for moving groups: the move group report's id. */
	private static final Long MOVE_GROUP_ACTION_ID = ReportsUtil.MOVE_GROUP_MGMT_REPORT_ID.longValue();

	public MMoveGroupCommitListener(HttpServletRequest request) {
		super(request);
		this.reportId = ReportsUtil.MOVE_GROUP_MGMT_REPORT_ID;
		this.objectType = "group";
		getInputRecords();
	}

	@Override
	public boolean checkAuthorization() {
		return ClientUtil.checkAuthorization(domainVsIds, domainName, MOVE_GROUP_ACTION_ID.longValue());
	}

	@Override
	public void commitMobileRequest() {
		Properties ou = getTargetOUDetails();
		commitGroupRecords(ou.getProperty("ERROR"), record -> moveGroup(record, ou.getProperty("DISTINGUISHED_NAME")));
	}

	public JSONObject moveGroup(JSONObject record, String targetOU) {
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
		result.put("destinationOUName", targetOU);
		if (!HelpdeskUtil.isAuthorizedObject(dn, HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, MOVE_GROUP_ACTION_ID, authObject))) {
			result.put("status", "0");
			result.put("statusMessage", rb.getString("admp.mgmt.common.statmsg.access_denied"));
			return result;
		}
		if (targetOU.equalsIgnoreCase(DirectoryObjectUtil.getOUNameFromDN(dn))) {
			result.put("status", "0");
			result.put("statusMessage", rb.getString("admp.mgmt.group_mgmt.move_group.statmsg.group_already_present_in_the_ou"));
			return result;
		}
		String message;
		try {
			ADHandlerForMgmt.moveObject(domainName, loginId, dn, targetOU);
			message = rb.getString("admp.mgmt.group_mgmt.move_group.statmsg.successfully_moved_group");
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
