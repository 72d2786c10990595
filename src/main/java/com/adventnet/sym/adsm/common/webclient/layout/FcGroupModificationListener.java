/*
 * Holds the state for modifying a group. It keeps a fixed list of directory attributes to read for
 * each group, the current group's identifying values copied from those values by
 * fillMandatoryFields, and the OU lists set by the caller. modifyGroup delegates to the base
 * class's modifyObject with the group success message key.
 */
package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

/**
 * Modifies the group of the current form in the directory (see FcUserModificationListener for the
 * flow). The group OUs the technician may (and may not) manage limit the membership changes.
 */
public class FcGroupModificationListener extends FcADMgmtListener {

	protected static final String[] MANDATORY_LDAP_NAMES = {"distinguishedName", "sAMAccountName", "name", "displayName", "objectGUID", "groupType", "managedBy"};

	protected ArrayList includeGroupOuList = new ArrayList();
	protected ArrayList excludeGroupOuList = new ArrayList();

	@Override
	protected Long getTemplateCategoryId() {
		return FcExecuteActionConstants.groupModificationTemplateCategoryId;
	}

	public ArrayList getMandatoryFields() {
		// A new list on each call, so callers may add or remove entries without touching
		// MANDATORY_LDAP_NAMES.
		return new ArrayList(Arrays.asList(MANDATORY_LDAP_NAMES));
	}

	public void fillMandatoryFields(Properties valuesList) {
		// A null map leaves every identifying field as it was.
		if (valuesList == null) {
			return;
		}
		distinguishedName = firstValue(valuesList, "distinguishedName", distinguishedName);
		// The current values go in as the third argument; a null samAccountName is passed as ""
		// instead.
		samAccountName = firstValue(valuesList, "sAMAccountName", samAccountName == null ? "" : samAccountName);
		fullName = firstValue(valuesList, "name", fullName);
		displayName = firstValue(valuesList, "displayName", displayName);
	}

	public void setIncludeGroupOuList(ArrayList includeGroupOuList) {
		// A null list is replaced by an empty one, so later reads of either OU list never meet
		// null.
		this.includeGroupOuList = includeGroupOuList == null ? new ArrayList() : includeGroupOuList;
	}

	public void setExcludeGroupOuList(ArrayList excludeGroupOuList) {
		this.excludeGroupOuList = excludeGroupOuList == null ? new ArrayList() : excludeGroupOuList;
	}

	public void modifyGroup() {
		modifyObject("admp.mgmt.group_mgmt.mod_bulk_group.msg_successfully_modified");
	}

	@Override
	protected String getAuditActionName() {
		return "admp.deleg.hdt_deleg.cre_role.action_name.mod_bulk_groups";
	}

	@Override
	protected String getAuditObjectType() {
		return "group";
	}
}
