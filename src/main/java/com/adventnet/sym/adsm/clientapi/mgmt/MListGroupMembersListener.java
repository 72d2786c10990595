/*
 * Lists the members of the groups of a REST call (inputFormat: one record per group, named by
 * sAMAccountName, name, distinguishedName or objectGUID), as the directory holds them: one JSON
 * entry per member (the group's name, the member's distinguishedName and name, and for a synced
 * user its sAMAccountName and userPrincipalName), or one status "0" entry for a group that is not
 * found or lies outside the technician's delegated OUs. The technician needs the domain delegated.
 */
package com.adventnet.sym.adsm.clientapi.mgmt;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class MListGroupMembersListener extends MobileCommitListener {

	public MListGroupMembersListener(HttpServletRequest request) {
		super(request);
		this.objectType = "group";
		getInputRecords();
	}

	@Override
	public boolean checkAuthorization() {
		return authObject != null && authObject.getActionList(domainName) != null;
	}

	@Override
	public void commitMobileRequest() {
		for (int i = 0; i < inputFormat.length(); i++) {
			listMembers(inputFormat.getJSONObject(i));
		}
	}

	public void listMembers(JSONObject record) {
		Properties group = getGroupDetails(record);
		String error = (String) group.get("ERROR");
		String dn = group.getProperty("DISTINGUISHED_NAME");
		if (error == null && !HelpdeskUtil.isAuthorizedObject(dn, HelpdeskUtil.getOUMap(loginId, domainName))) {
			error = rb.getString("admp.mgmt.common.statmsg.access_denied");
		}
		ArrayList members = null;
		if (error == null) {
			try {
				members = (ArrayList) ADHandler.getObjectPropertiesWithMemberOfDN(domainName, loginId, dn, new ArrayList<String>(Collections.singletonList("member")), true).get("member");
			} catch (LocalizedException le) {
				error = rb.getString("admp.workflow.commitrequest.statmsg.error") + le.getMessage(rb);
			}
		}
		if (error != null) {
			outputFormat.put(new JSONObject().put("groupName", record.optString("sAMAccountName", record.optString("name", dn))).put("status", "0").put("statusMessage", error));
			return;
		}
		for (Object member : members == null ? new ArrayList() : members) {
			JSONObject entry = new JSONObject();
			entry.put("groupName", group.getProperty("SAM_ACCOUNT_NAME"));
			entry.put("distinguishedName", member);
			entry.put("name", DirectoryObjectUtil.getNameFromDN((String) member));
			Properties user = getUserDetails(new JSONObject().put("distinguishedName", member));
			if (user.get("ERROR") == null) {
				entry.put("sAMAccountName", user.getProperty("SAM_ACCOUNT_NAME"));
				entry.put("userPrincipalName", user.getProperty("LOGON_NAME", ""));
			}
			entry.put("status", "1");
			outputFormat.put(entry);
		}
	}
}
