package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

/**
 * Modifies the user of the current form in the directory: the object's directory values are read
 * into the listener (fillMandatoryFields) and fillADValues merges them into the form, then
 * modifyUser writes the form's attributes to the object.
 */
public class FcUserModificationListener extends FcADMgmtListener {

	/**
	 * Attributes read for every object, whatever the form holds.
	 */
	protected static final String[] MANDATORY_LDAP_NAMES = {"distinguishedName", "sAMAccountName", "name", "displayName", "objectGUID", "userPrincipalName", "manager"};

	protected static final String[] LYNC_LDAP_NAMES = {"msRTCSIP-PrimaryUserAddress", "msRTCSIP-UserEnabled", "msRTCSIP-PrimaryHomeServer", "msRTCSIP-OptionFlags"};

	protected Long triggeredBy = null;
	protected ArrayList<String> actionIdList = null;
	protected HashMap emailVsGuidMap = new HashMap();
	protected HashMap GSuiteDetails = new HashMap();
	protected Properties lyncAttributeValues = null;

	@Override
	protected Long getTemplateCategoryId() {
		return FcExecuteActionConstants.userModificationTemplateCategoryId;
	}

	public ArrayList getMandatoryFields() {
		return new ArrayList(Arrays.asList(MANDATORY_LDAP_NAMES));
	}

	public void fillMandatoryFields(Properties valuesList) {
		fillMandatoryFields(valuesList, false);
	}

	/**
	 * Takes the object's identity from its directory values; the Lync attributes read are kept
	 * for getLyncAttributeValues.
	 */
	public void fillMandatoryFields(Properties valuesList, boolean getUserFlags) {
		if (valuesList == null) {
			return;
		}
		distinguishedName = firstValue(valuesList, "distinguishedName", distinguishedName);
		samAccountName = firstValue(valuesList, "sAMAccountName", samAccountName == null ? "" : samAccountName);
		fullName = firstValue(valuesList, "name", fullName);
		displayName = firstValue(valuesList, "displayName", displayName);
		managerDN = firstValue(valuesList, "manager", managerDN);
		Properties lync = new Properties();
		for (String lyncName : LYNC_LDAP_NAMES) {
			String value = firstValue(valuesList, lyncName, null);
			if (value != null) {
				lync.setProperty(lyncName, value);
			}
		}
		lyncAttributeValues = lync.isEmpty() ? null : lync;
	}

	/**
	 * Lync attributes are read separately from the other directory values.
	 */
	public void removeLyncAttributes(ArrayList ldapNames) {
		ldapNames.removeAll(Arrays.asList(LYNC_LDAP_NAMES));
	}

	public Properties getLyncAttributeValues() {
		return lyncAttributeValues;
	}

	/**
	 * Writes the form's attributes to the current object: a value replaces the attribute, an
	 * empty value clears it and a null one leaves it alone.
	 */
	public void modifyUser() {
		modifyObject("admp.mgmt.user_mgmt.mod_bulk_user.msg_successfully_modified");
	}

	@Override
	protected String getAuditActionName() {
		return "admp.deleg.hdt_deleg.cre_role.action_name.mod_bulk_users";
	}

	@Override
	public void reInit() {
		super.reInit();
		lyncAttributeValues = null;
	}
}
