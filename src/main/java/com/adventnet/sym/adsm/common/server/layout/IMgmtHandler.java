package com.adventnet.sym.adsm.common.server.layout;

import java.util.Properties;

import org.json.JSONObject;

/**
 * Maps the fields of one template category to their directory attributes and turns a form's
 * fields into LDAP-name/value properties. FcExecuteFormFlow.getMgmtHandlerInstance gives the
 * handler of a category, the class named in FcTemplateCategory.MGMT_HANDLER_CLASS.
 */
public interface IMgmtHandler {

	public void initDataObjForFieldsToAttributes();

	/**
	 * The attribute whose ATTRIB_TABLE column columnName holds value, or null.
	 */
	public FcAttributes getAttributeDetails(String columnName, String value);

	public void updateFieldsAttributes(FcFormDataContainer fromClientData);

	public void updateFieldsAttributes(FcFormDataContainer fromClientData, boolean fetchArchiveData, Long archiveTime);

	public void updateFieldsAttributes(FcLayoutField field);

	public void updateFieldsAttributes(FcLayoutField field, boolean fetchArchiveData, Long archiveTime);

	public void updateFieldValuesToAttributes(FcFormDataContainer fromClientData);

	public void updateFieldValuesToAttributes(FcFormDataContainer fromClientData, Properties configProps);

	public Properties getLdapVsValues(FcFormDataContainer fromClientData, Properties prop);

	public Properties getLdapVsValuesFromAD(Properties singleValue, Properties ldapVsValue);

	/**
	 * For mail-enabled object categories: which mail sub-tab ("noMail", "mailbox", "mailEnabled")
	 * the form's values or the layout select; empty for other categories.
	 */
	public JSONObject getSelectedSubTabDetails(FcFormDataContainer fromClientData, Properties prop);

	public JSONObject getSelectedSubTabDetails(FcLayout fcLayout, boolean isUserData);

	/**
	 * Drops the fields of the mail sub-tabs that the details do not select.
	 */
	public void removeUnSelectedSubTabFields(FcFormDataContainer fromClientData, JSONObject selectedSubTabDetails);
}
