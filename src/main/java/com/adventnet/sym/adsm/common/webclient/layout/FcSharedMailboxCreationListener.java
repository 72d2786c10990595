/*
 * Creates a shared mailbox as a disabled user account in the directory. doAction records the form
 * context and calls createSharedMailbox. That method stops with NO_AD when no directory is
 * selected, derives the object name and sAMAccountName from the form values and requires both. It
 * then passes the built attributes to addObjectToAD with the user object classes, recording the
 * outcome in nativeStatusProps through setStatus.
 */
package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcIamApps;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;

import java.util.Properties;

/**
 * Creates the shared mailbox of the current form: a disabled user account that carries the
 * mailbox attributes of the form (alias, addresses, ...).
 */
public class FcSharedMailboxCreationListener extends FcADMgmtListener {

	protected static final String[] USER_OBJECT_CLASSES = {"top", "person", "organizationalPerson", "user"};

	/** userAccountControl of a disabled normal account */
	private static final String DISABLED_ACCOUNT = "514";

	@Override
	protected Long getTemplateCategoryId() {
		return FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId;
	}

	@Override
	public void doAction(Long creationId, String domainName, FcLayout executeLayout, FcFormDataContainer fromClientData, FcFormDataContainer userData, FcFormDataContainer adData, FcIamApps fcIamApps, Long loginId) {
		super.doAction(creationId, domainName, executeLayout, fromClientData, userData, adData, fcIamApps, loginId);
		createSharedMailbox();
	}

	public void createSharedMailbox() {
		nativeStatusProps = new Properties();
		if (!isADSelected) {
			// NO_AD carries an empty message; setIsCreationSuccess counts it as success because it
			// is not SEVERE.
			setStatus("NO_AD", "");
			return;
		}
		Properties ldapVsValues = getLdapVsValues(false);
		displayName = ldapVsValues.getProperty("displayName", "");
		// The name falls back to displayName, and sAMAccountName to mailNickname. For example,
		// displayName "Support" and mailNickname "support", with neither name nor sAMAccountName
		// set, give userName "Support" and samAccountName "support".
		userName = ldapVsValues.getProperty("name", displayName);
		samAccountName = ldapVsValues.getProperty("sAMAccountName", ldapVsValues.getProperty("mailNickname", ""));
		// Both values are required; when either is empty the status is SEVERE and nothing is
		// written.
		if (userName.equals("") || samAccountName.equals("")) {
			setStatus("SEVERE", rb.getString("admp.mgmt.exchange.cre_shared_mailbox.msg_mandatory_values_missing"));
			return;
		}
		Properties attributes = getDirectoryAttributes(ldapVsValues);
		// "name" and "cn" are dropped because userName goes to addObjectToAD as its first
		// argument.
		attributes.remove("name");
		attributes.remove("cn");
		// These two are set after the attributes are built, so the derived sAMAccountName and the
		// disabled flag override any value from the form. mailNickname, by contrast, is filled in
		// only when the form left it out.
		attributes.setProperty("sAMAccountName", samAccountName);
		attributes.setProperty("userAccountControl", DISABLED_ACCOUNT);
		if (!attributes.containsKey("mailNickname")) {
			attributes.setProperty("mailNickname", samAccountName);
		}
		addObjectToAD(userName, USER_OBJECT_CLASSES, attributes, "admp.mgmt.exchange.cre_shared_mailbox.msg_sucessfully_created");
	}

	@Override
	protected String getAuditActionName() {
		return "admp.deleg.hdt_deleg.cre_role.action_name.cre_shared_mailbox";
	}
}
