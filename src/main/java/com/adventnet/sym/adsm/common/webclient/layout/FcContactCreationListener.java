/*
 * Creates a directory contact from the current form. doAction runs the inherited action first,
 * then createContact reads the form's LDAP name/value pairs, keeps a copy in fcNativeProperties,
 * picks the contact's name and adds the object with the contact object classes. Each outcome is
 * recorded through setStatus into nativeStatusProps.
 */
package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcIamApps;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;

import java.util.Properties;

/**
 * Creates the contact of the current form in the directory.
 */
public class FcContactCreationListener extends FcADMgmtListener {

	protected static final String[] CONTACT_OBJECT_CLASSES = {"top", "person", "organizationalPerson", "contact"};

	/**
	 * The attribute values the current contact was created with.
	 */
	public static class NativeProperties {
		private Properties props = new Properties();

		public Properties getProps() {
			return props;
		}
	}

	protected NativeProperties fcNativeProperties = new NativeProperties();

	@Override
	protected Long getTemplateCategoryId() {
		return FcExecuteActionConstants.contactCreationTemplateCategoryId;
	}

	@Override
	public void doAction(Long creationId, String domainName, FcLayout executeLayout, FcFormDataContainer fromClientData, FcFormDataContainer userData, FcFormDataContainer adData, FcIamApps fcIamApps, Long loginId) {
		// The base action runs first; createContact then works from the inherited fields, such as
		// isADSelected, as they stand after it.
		super.doAction(creationId, domainName, executeLayout, fromClientData, userData, adData, fcIamApps, loginId);
		createContact();
	}

	/**
	 * Creates the current contact, named by its name or display name; the outcome is in
	 * nativeStatusProps.
	 */
	public void createContact() {
		// A fresh status object on each call keeps an earlier outcome from showing.
		nativeStatusProps = new Properties();
		if (!isADSelected) {
			setStatus("NO_AD", "");
			return;
		}
		Properties ldapVsValues = getLdapVsValues(false);
		// Cleared before the copy so the stored values belong only to this contact.
		fcNativeProperties.getProps().clear();
		fcNativeProperties.getProps().putAll(ldapVsValues);
		displayName = ldapVsValues.getProperty("displayName", "");
		// The name falls back from name to cn to displayName; with only displayName "Jo Lee" set,
		// userName becomes "Jo Lee", and with none of them it is empty.
		userName = ldapVsValues.getProperty("name", ldapVsValues.getProperty("cn", displayName));
		if (userName == null || userName.equals("")) {
			setStatus("SEVERE", rb.getString("admp.mgmt.contact_mgmt.cre_bulk_contact.msg_mandatory_values_missing"));
			return;
		}
		Properties attributes = getDirectoryAttributes(ldapVsValues);
		// The naming values are taken out of the attributes; the name reaches addObjectToAD as its
		// own argument.
		attributes.remove("name");
		attributes.remove("cn");
		addObjectToAD(userName, CONTACT_OBJECT_CLASSES, attributes, "admp.mgmt.contact_mgmt.cre_bulk_contact.msg_sucessfully_created_contact");
	}

	@Override
	protected String getAuditActionName() {
		return "admp.deleg.hdt_deleg.cre_role.action_name.cre_bulk_contacts";
	}

	@Override
	protected String getAuditObjectType() {
		return "contact";
	}
}
