package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.webclient.layout.FcUserCreationListener;

import java.util.Properties;
import java.util.Vector;

import org.json.JSONObject;

/**
 * Creates one user in the directory from a row of attributes (LDAP names in the header, their
 * values in the row) over the values of a creation template: the user entry is named by name
 * (else cn, displayName, sAMAccountName) and goes to the row's or the template's OUName, else the
 * domain's Users container. The creation is audited.
 */
public class CreateUser extends FcUserCreationListener {

	private Vector headerVector = new Vector();
	private Vector valuesVector = new Vector();
	private Long templateCategoryId = null;
	private Long layoutId = null;
	private Properties toAudit = null;

	public CreateUser(String domainName, Long loginId, AdventNetResourceBundle rb) {
		this.domainName = domainName;
		this.loginId = loginId;
		this.rb = rb;
	}

	public void init(Vector headerVector, Vector valuesVector, Long templateCategoryId, Long layoutId, Properties toAudit, String moduleUsed, String actionName) {
		this.headerVector = headerVector;
		this.valuesVector = valuesVector;
		this.templateCategoryId = templateCategoryId;
		this.layoutId = layoutId;
		this.toAudit = toAudit == null ? new Properties() : toAudit;
		this.toAudit.setProperty("ACTION_NAME", actionName);
		this.moduleUsed = moduleUsed;
		this.reportId = ReportsUtil.BULK_USER_CREATION_REPORT_ID;
	}

	/**
	 * Creates the user; answers {"status": SUCCESS or SEVERE, "statusMessage", "auditId"}.
	 */
	public JSONObject execute() {
		Properties values = ModifyUser.getTemplateValues(templateCategoryId, layoutId, null, domainName, rb);
		values.putAll(ModifyUser.getRowValues(headerVector, valuesVector));
		nativeStatusProps = new Properties();
		samAccountName = values.getProperty("sAMAccountName", "");
		displayName = values.getProperty("displayName", "");
		userName = values.getProperty("name", values.getProperty("cn", displayName));
		if (userName.equals("")) {
			userName = samAccountName;
		}
		password = values.getProperty("password", values.getProperty("unicodePwd"));
		if (values.getProperty("OUName", "").length() > 0) {
			commonContainerName = values.getProperty("OUName");
		}
		if (samAccountName.equals("") || userName.equals("")) {
			setStatus("SEVERE", rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.msg_mandatory_values_missing"));
		} else {
			// the account flags of the row are the user's userAccountControl bits
			if (values.getProperty("userFlags") != null && values.getProperty("userAccountControl") == null) {
				values.setProperty("userAccountControl", values.getProperty("userFlags"));
			}
			values.remove("userFlags");
			Properties attributes = getDirectoryAttributes(values);
			attributes.remove("unicodePwd");
			attributes.remove("name");
			attributes.remove("cn");
			addObjectToAD(userName, USER_OBJECT_CLASSES, attributes, "admp.mgmt.user_mgmt.cre_bulk_user.msg_sucessfully_created_user");
		}
		Long auditId = updateAuditEntries(null, toAudit, null, guid);
		JSONObject result = new JSONObject();
		result.put("status", nativeStatusProps.getProperty("CREATION_STATUS", "SEVERE"));
		result.put("statusMessage", nativeStatusProps.getProperty("CREATION_MESSAGE", ""));
		result.put("auditId", auditId == null ? -1L : auditId.longValue());
		return result;
	}
}
