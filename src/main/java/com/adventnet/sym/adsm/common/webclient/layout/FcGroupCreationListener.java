/*
 * Creates a directory group from the current form. doAction stores the form context through the
 * base class and then calls createGroup. createGroup takes the group name from the form values,
 * builds the attribute set and passes it to addObjectToAD with the group object classes, recording
 * the outcome through setStatus. reInit clears groupName along with the base class's per-object
 * state between objects of a run.
 */
package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcIamApps;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;

import java.util.Properties;

/**
 * Creates the group of the current form in the directory, named by its name (or
 * sAMAccountName).
 */
public class FcGroupCreationListener extends FcADMgmtListener {

	protected static final String[] GROUP_OBJECT_CLASSES = {"top", "group"};

	protected String groupName = null;

	@Override
	protected Long getTemplateCategoryId() {
		return FcExecuteActionConstants.groupCreationTemplateCategoryId;
	}

	@Override
	public void doAction(Long creationId, String domainName, FcLayout executeLayout, FcFormDataContainer fromClientData, FcFormDataContainer userData, FcFormDataContainer adData, FcIamApps fcIamApps, Long loginId) {
		super.doAction(creationId, domainName, executeLayout, fromClientData, userData, adData, fcIamApps, loginId);
		createGroup();
	}

	public void createGroup() {
		// A fresh status object, so an earlier object's outcome cannot leak into this one.
		nativeStatusProps = new Properties();
		Properties ldapVsValues = getLdapVsValues(false);
		// The name falls back from "name" to "sAMAccountName" to "". For example, a form with only
		// sAMAccountName "Sales" gives groupName "Sales", and a form with only name "Sales" also
		// gets sAMAccountName "Sales".
		groupName = ldapVsValues.getProperty("name", ldapVsValues.getProperty("sAMAccountName", ""));
		samAccountName = ldapVsValues.getProperty("sAMAccountName", groupName);
		userName = groupName;
		// An empty name means the form had neither attribute, so the status is SEVERE and nothing
		// is written to the directory.
		if (groupName.equals("")) {
			setStatus("SEVERE", rb.getString("admp.mgmt.group_mgmt.cre_bulk_group.msg_mandatory_values_missing"));
			return;
		}
		Properties attributes = getDirectoryAttributes(ldapVsValues);
		// "name" and "cn" are dropped from the attributes because the name goes to addObjectToAD
		// as its first argument.
		attributes.remove("name");
		attributes.remove("cn");
		// The form's own sAMAccountName wins; groupName is only the fallback.
		if (!attributes.containsKey("sAMAccountName")) {
			attributes.setProperty("sAMAccountName", groupName);
		}
		addObjectToAD(groupName, GROUP_OBJECT_CLASSES, attributes, "admp.mgmt.group_mgmt.cre_bulk_group.msg_sucessfully_created_group");
	}

	@Override
	protected String getAuditActionName() {
		return "admp.deleg.hdt_deleg.cre_role.action_name.cre_bulk_groups";
	}

	@Override
	protected String getAuditObjectType() {
		return "group";
	}

	@Override
	public void reInit() {
		super.reInit();
		groupName = null;
	}
}
