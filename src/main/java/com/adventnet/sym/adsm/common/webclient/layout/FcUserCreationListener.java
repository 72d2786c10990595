package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcIamApps;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Creates the user of the current form in the directory: a user entry named by the form's name
 * (or display name) under the chosen container, with the form's attributes and password.
 */
public class FcUserCreationListener extends FcADMgmtListener {

	protected static final String[] USER_OBJECT_CLASSES = {"top", "person", "organizationalPerson", "user"};

	/**
	 * Values of the current user that go to the product's own attribute table ("TABLEROW" and its
	 * columns), and the columns they fill.
	 */
	protected Hashtable<String, StringBuilder> admpLevelAttrTableRow = null;
	protected ArrayList<String> admpLevelColumns = new ArrayList<String>();
	protected Properties notifExchProps = new Properties();

	@Override
	protected Long getTemplateCategoryId() {
		return FcExecuteActionConstants.userCreationTemplateCategoryId;
	}

	@Override
	public void doAction(Long creationId, String domainName, FcLayout executeLayout, FcFormDataContainer fromClientData, FcFormDataContainer userData, FcFormDataContainer adData, FcIamApps fcIamApps, Long loginId) {
		super.doAction(creationId, domainName, executeLayout, fromClientData, userData, adData, fcIamApps, loginId);
		createUser();
	}

	/**
	 * Creates the current user; the outcome is in nativeStatusProps. Without Active Directory
	 * among the selected applications the status is NO_AD and nothing is written.
	 */
	public void createUser() {
		nativeStatusProps = new Properties();
		if (!isADSelected) {
			setStatus("NO_AD", "");
			return;
		}
		Properties ldapVsValues = getLdapVsValues(false);
		samAccountName = ldapVsValues.getProperty("sAMAccountName", "");
		displayName = ldapVsValues.getProperty("displayName", "");
		userName = ldapVsValues.getProperty("name", "");
		if (userName.equals("")) {
			userName = ldapVsValues.getProperty("cn", displayName);
		}
		password = ldapVsValues.getProperty("password", ldapVsValues.getProperty("unicodePwd"));
		if (samAccountName.equals("") || userName.equals("")) {
			setStatus("SEVERE", rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.msg_mandatory_values_missing"));
			return;
		}
		Properties attributes = getDirectoryAttributes(ldapVsValues);
		attributes.remove("unicodePwd");
		attributes.remove("name");
		attributes.remove("cn");
		if (addObjectToAD(userName, USER_OBJECT_CLASSES, attributes, "admp.mgmt.user_mgmt.cre_bulk_user.msg_sucessfully_created_user")) {
			admpLevelAttrTableRow = null;
		}
	}

	@Override
	protected String getAuditActionName() {
		return "admp.deleg.hdt_deleg.cre_role.action_name.cre_bulk_users";
	}

	@Override
	public void reInit() {
		super.reInit();
		admpLevelAttrTableRow = null;
	}
}
