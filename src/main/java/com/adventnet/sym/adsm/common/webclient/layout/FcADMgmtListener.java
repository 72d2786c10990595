package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.IMgmtHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * The directory side of the management listeners: turns the current object's form fields into
 * LDAP-name/value properties through the category's management handler, writes the object to the
 * directory, audits it and reports the outcome in nativeStatusProps.
 */
public class FcADMgmtListener extends FcMgmtListener {

	public static final Logger sIMFLogger = Logger.getLogger("SIMFLogger");
	public static final Logger mgmtLog = Logger.getLogger("ADManagementLogger");

	/**
	 * Keys of the handler's properties that are no directory attributes.
	 */
	protected static final String[] NON_LDAP_KEYS = {"userName", "username", "domainDNSName", "domainName", "OUName", "M365AccountName", "password", "passwordType", "confirmPassword", "memberOf", "removeMemberOf", "primaryGroupID", "objectGuid", "templateName"};

	protected Properties ldapVsValuePropsForAudit = null;
	protected String userName = null;
	protected String displayName = null;
	protected String samAccountName = "";
	protected String password = null;
	protected String distinguishedName = null;
	protected String guid = null;
	protected String auditObjGuid = null;
	protected String templateName = null;
	protected boolean mgmtResult = false;
	protected Properties configProps = null;
	protected String fullName = "";
	protected String modifiedFullName = null;
	protected String keyLdapValue = "";
	protected String managerDN = null;
	protected boolean isMgmtBulkModification = false;
	protected boolean isWFBulkAction = false;
	protected boolean isOUModifiedfromWF = false;
	protected int templateSelectedSubTab = -1;
	protected ArrayList identifiedOUs = new ArrayList();

	/**
	 * The LDAP-name/value properties of the current object: the fields' attributes are refreshed
	 * and filled by the category's handler, which then flattens them.
	 */
	protected Properties getLdapVsValues(boolean isModification) {
		IMgmtHandler handler = FcExecuteFormFlow.getMgmtHandlerInstance(getTemplateCategoryId());
		handler.updateFieldsAttributes(fromClientData);
		handler.updateFieldValuesToAttributes(fromClientData);
		Properties prop = new Properties();
		if (domainName != null) {
			prop.setProperty("domainName", domainName);
		}
		Properties ldapVsValues = handler.getLdapVsValues(fromClientData, prop);
		ldapVsValuePropsForAudit = ldapVsValues;
		return ldapVsValues;
	}

	/**
	 * The DN of the container the object goes to: the run's common container, else the form's
	 * container field, else the domain's Users container.
	 */
	protected String getContainerDN() {
		String container = commonContainerName;
		if (container == null || container.equals("")) {
			container = FcLayoutUtil.getOUNameFromContainer(fromClientData);
		}
		if (container == null || container.equals("")) {
			container = "CN=Users," + DomainUtil.getDefaultNamingContext(domainName);
		}
		if (!identifiedOUs.contains(container)) {
			identifiedOUs.add(container);
		}
		return container;
	}

	/**
	 * The directory attributes of the properties: every non-empty value whose key is an LDAP
	 * name.
	 */
	protected Properties getDirectoryAttributes(Properties ldapVsValues) {
		Properties attributes = new Properties();
		ArrayList<String> skip = new ArrayList<String>(java.util.Arrays.asList(NON_LDAP_KEYS));
		for (Object keyObj : ldapVsValues.keySet()) {
			String key = (String) keyObj;
			String value = ldapVsValues.getProperty(key);
			if (skip.contains(key) || value == null || value.equals("") || !key.matches("[A-Za-z][A-Za-z0-9-]*")) {
				continue;
			}
			attributes.setProperty(key, value);
		}
		return attributes;
	}

	/**
	 * Creates the object under the container and records the outcome: CREATION_STATUS SUCCESS
	 * with successKey, or SEVERE with the directory's error.
	 */
	protected boolean addObjectToAD(String rdnValue, String[] objectClasses, Properties attributes, String successKey) {
		String container = getContainerDN();
		distinguishedName = "CN=" + CommonUtil.escapeDN(rdnValue) + "," + container;
		try {
			guid = addObject(distinguishedName, objectClasses, attributes, password);
			auditObjGuid = guid;
			setStatus("SUCCESS", rb.getString(successKey));
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Creation of " + distinguishedName + " failed", e);
			setStatus("SEVERE", e.getMessage() == null ? e.toString() : e.getMessage());
			return false;
		}
	}

	/**
	 * Adds the entry to the domain's directory, through a domain controller of the domain settings
	 * (HDTDomainHandler.getConfiguredValues), sets its password when one is given (through
	 * ADHandlerForMgmt) and answers its objectGUID. A user without userAccountControl is enabled
	 * (512) when it has a password, else disabled with no password required (546).
	 */
	protected String addObject(String dn, String[] objectClasses, Properties attributes, String password) throws Exception {
		Properties details = HDTDomainHandler.getConfiguredValues(domainName, loginId);
		BasicAttributes entry = new BasicAttributes(true);
		BasicAttribute objectClass = new BasicAttribute("objectClass");
		for (String oc : objectClasses) {
			objectClass.add(oc);
		}
		entry.put(objectClass);
		boolean isUser = Arrays.asList(objectClasses).contains("user");
		if (isUser && attributes.getProperty("userAccountControl") == null) {
			entry.put(new BasicAttribute("userAccountControl", "546"));
		}
		for (Object keyObj : attributes.keySet()) {
			String key = (String) keyObj;
			entry.put(new BasicAttribute(key, attributes.getProperty(key)));
		}
		DirContext ctx = new InitialDirContext(directoryEnvironment(details));
		try {
			ctx.createSubcontext(dn, entry).close();
			Attributes created = ctx.getAttributes(dn, new String[]{"objectGUID"});
			Object guidValue = created.get("objectGUID") == null ? null : created.get("objectGUID").get();
			if (password != null && !password.equals("")) {
				ADHandlerForMgmt.setPassword(domainName, loginId, null, dn, password);
				if (isUser && attributes.getProperty("userAccountControl") == null) {
					Properties enable = new Properties();
					enable.setProperty("userAccountControl", "512");
					modifyObject(dn, enable, new ArrayList<String>());
				}
			}
			return guidValue instanceof byte[] ? ADHandler.guidToString((byte[]) guidValue) : (guidValue == null ? null : guidValue.toString());
		} finally {
			ctx.close();
		}
	}

	/**
	 * The LDAP connection to the first domain controller of the domain settings (or the domain's
	 * DNS name), on PORT (389, 636 with SSL), bound as USER_NAME with the stored PASSWORD.
	 */
	private static Hashtable<String, Object> directoryEnvironment(Properties details) {
		String host = null;
		Object dcList = details.get("DOMAIN_CONTROLLER_LIST");
		if (dcList instanceof java.util.Collection && !((java.util.Collection) dcList).isEmpty()) {
			host = ((java.util.Collection) dcList).iterator().next().toString().trim();
		}
		if (host == null || host.equals("")) {
			host = details.getProperty("DOMAIN_DNS_NAME", details.getProperty("DOMAIN_NAME"));
		}
		boolean ssl = "true".equalsIgnoreCase(String.valueOf(details.get("SSL")));
		String port = details.get("PORT") == null || details.get("PORT").toString().equals("") ? (ssl ? "636" : "389") : details.get("PORT").toString();
		if (host.indexOf(':') > 0) {
			port = host.substring(host.indexOf(':') + 1);
			host = host.substring(0, host.indexOf(':'));
		}
		Hashtable<String, Object> env = new Hashtable<String, Object>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, (ssl ? "ldaps://" : "ldap://") + host + ":" + port);
		env.put("java.naming.ldap.attributes.binary", "objectGUID objectSid");
		String user = details.getProperty("USER_NAME", details.getProperty("USER_DISTINGUISHED_NAME"));
		if (user != null && !user.equals("")) {
			String stored = details.getProperty("PASSWORD", "");
			String plain = stored;
			try {
				plain = stored.equals("") ? stored : CommonUtil.decrypt(stored);
			} catch (Exception e) {
				plain = stored;
			}
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, user);
			env.put(Context.SECURITY_CREDENTIALS, plain == null ? stored : plain);
		}
		return env;
	}

	/**
	 * The objectSid (string form) of the entry, or null when there is none.
	 */
	protected static String getObjectSid(String domainName, Long loginId, String dn) throws Exception {
		ArrayList<String> names = new ArrayList<String>();
		names.add("objectSid");
		Properties props = ADHandler.getObjectPropertiesWithMemberOfDN(domainName, loginId, dn, names, true);
		Object sid = props == null ? null : props.get("objectSid");
		if (sid instanceof ArrayList) {
			sid = ((ArrayList) sid).isEmpty() ? null : ((ArrayList) sid).get(0);
		}
		return sid == null ? null : sid.toString();
	}

	/**
	 * Grants the account of sid the rights a domain join needs on the computer dn: reset password
	 * (extended right), validated writes of the DNS host name and the service principal names,
	 * and writing the account restrictions property set.
	 */
	protected static void grantJoinRights(String domainName, Long loginId, String computerDN, String sid) throws Exception {
		String[][] rights = {{"256", "00299570-246d-11d0-a768-00aa006e0529"}, {"8", "72e39547-7b18-11d1-adef-00c04fd8d5cd"}, {"8", "f3a64788-5306-11d1-a9c5-0000f80367c1"}, {"32", "4c164200-20c0-11d0-a768-00aa003049e2"}};
		ArrayList<Hashtable<String, Object>> aceList = new ArrayList<Hashtable<String, Object>>();
		for (String[] right : rights) {
			Hashtable<String, Object> ace = new Hashtable<String, Object>();
			ace.put("operation", "add");
			ace.put("ACCESS_MASK", right[0]);
			ace.put("PERMISSION_GUID", right[1]);
			ace.put("ACE_TYPE", "5");
			aceList.add(ace);
		}
		ArrayList<String> trustees = new ArrayList<String>();
		trustees.add(sid);
		ArrayList results = ADHandler.delegateTemplate(domainName, loginId, aceList, trustees, computerDN);
		for (Object result : results) {
			Object code = ((Map) result).get("ERROR_CODE");
			if (code != null && !code.toString().equals("0")) {
				throw new Exception("Join rights not granted on " + computerDN + ": " + code);
			}
		}
	}

	/**
	 * Replaces the attributes of the entry with the values given and clears those listed (through
	 * ADHandlerForMgmt).
	 */
	protected void modifyObject(String dn, Properties replace, ArrayList<String> clear) throws Exception {
		ArrayList<Properties> changes = new ArrayList<Properties>();
		for (Object keyObj : replace.keySet()) {
			Properties change = new Properties();
			change.put("ATTRIB_LDAP_NAME", keyObj);
			change.put("ATTRIB_VALUE", replace.getProperty((String) keyObj));
			change.put("DW_CONTROL_CODE", "2");
			changes.add(change);
		}
		for (String ldapName : clear) {
			Properties change = new Properties();
			change.put("ATTRIB_LDAP_NAME", ldapName);
			change.put("DW_CONTROL_CODE", "1");
			changes.add(change);
		}
		if (!changes.isEmpty()) {
			ADHandlerForMgmt.modifyUser(domainName, loginId, null, dn, changes, new ArrayList(), new ArrayList(), null);
		}
	}

	/**
	 * The directory values of the object, through each field's component: the component adopts
	 * the value when showADValue is set and its own is empty, and adData gets an AD copy of the
	 * field.
	 */
	public void fillADValues(FcFormDataContainer resultDataContainer, FcFormDataContainer adData, Properties valuesList, Long loginId, boolean showADValue, Properties configProps) {
		FcExecuteFormFlow.fillADValues(resultDataContainer, adData, valuesList, loginId, domainName, showADValue, configProps);
	}

	public void setTemplateSelectedSubTab(int templateSelectedSubTab) {
		this.templateSelectedSubTab = templateSelectedSubTab;
	}

	protected static String firstValue(Properties valuesList, String ldapName, String defaultValue) {
		Object value = valuesList.get(ldapName);
		if (value instanceof ArrayList) {
			ArrayList list = (ArrayList) value;
			value = list.isEmpty() ? null : list.get(0);
		}
		return value == null ? defaultValue : value.toString();
	}

	protected void modifyObject(String successKey) {
		nativeStatusProps = new Properties();
		if (distinguishedName == null || distinguishedName.equals("")) {
			setStatus("SEVERE", rb.getString("admp.workflow.robo_requester.history.object_not_exist"));
			return;
		}
		try {
			Properties ldapVsValues = getLdapVsValues(true);
			ldapVsValuePropsForAudit = ldapVsValues;
			Properties replace = new Properties();
			ArrayList<String> clear = new ArrayList<String>();
			ArrayList<String> skip = new ArrayList<String>(Arrays.asList(NON_LDAP_KEYS));
			for (Object keyObj : ldapVsValues.keySet()) {
				String key = (String) keyObj;
				if (skip.contains(key) || !key.matches("[A-Za-z][A-Za-z0-9-]*") || key.equalsIgnoreCase("distinguishedName") || key.equalsIgnoreCase("objectGUID")) {
					continue;
				}
				String value = ldapVsValues.getProperty(key);
				if (value.equals("")) {
					if (isClearedByForm(key)) {
						clear.add(key);
					}
				} else {
					replace.setProperty(key, value);
				}
			}
			if (replace.containsKey("name")) {
				modifiedFullName = replace.getProperty("name");
				replace.remove("name");
			}
			modifyObject(distinguishedName, replace, clear);
			setStatus("SUCCESS", rb.getString(successKey));
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Modification of " + distinguishedName + " failed", e);
			setStatus("SEVERE", e.getMessage() == null ? e.toString() : e.getMessage());
		}
	}

	/**
	 * Whether an empty value of the attribute clears it: only for fields that clear when empty.
	 */
	private boolean isClearedByForm(String ldapName) {
		Enumeration<FcLayoutField> e = fromClientData.elements();
		while (e.hasMoreElements()) {
			FcLayoutField field = e.nextElement();
			for (FcAttributes attribute : field.getFcAttributeList()) {
				if (ldapName.equalsIgnoreCase(attribute.getAttribLdapName())) {
					return field.getIsClearInADIfEmpty() && attribute.getAttribValue() != null;
				}
			}
		}
		return false;
	}

	protected void setStatus(String status, String message) {
		nativeStatusProps.setProperty("CREATION_STATUS", status);
		nativeStatusProps.setProperty("CREATION_MESSAGE", message == null ? "" : message);
		isCreationSuccess = !status.equalsIgnoreCase("SEVERE");
	}

	/**
	 * For the report columns given (maps with TABLE_NAME and COLUMN_NAME), in order, the display
	 * key and value of the current object's attribute stored in that bulk-table column; a column
	 * no attribute fills has no entry.
	 */
	public HashMap ldapToDisplayMapping(ArrayList columnList) {
		HashMap mapping = new HashMap();
		if (columnList == null || fromClientData == null) {
			return mapping;
		}
		int i = 0;
		for (Iterator it = columnList.iterator(); it.hasNext();) {
			HashMap column = (HashMap) it.next();
			String tableName = (String) column.get("TABLE_NAME");
			String columnName = (String) column.get("COLUMN_NAME");
			Enumeration<FcLayoutField> e = fromClientData.elements();
			while (e.hasMoreElements()) {
				FcLayoutField field = e.nextElement();
				for (FcAttributes attribute : field.getFcAttributeList()) {
					if (tableName != null && tableName.equalsIgnoreCase(attribute.getBulkLayoutTableName()) && columnName != null && columnName.equalsIgnoreCase(attribute.getAttribColumnName())) {
						Object value = attribute.getAttribValue();
						if (value == null && ldapVsValuePropsForAudit != null) {
							value = ldapVsValuePropsForAudit.getProperty(attribute.getAttribLdapName());
						}
						Properties entry = new Properties();
						entry.setProperty(attribute.getAttribDisplayName(), value == null ? "" : value.toString());
						mapping.put(i, entry);
					}
				}
			}
			i++;
		}
		return mapping;
	}

	@Override
	public HashMap ldapToDisplayMapping() {
		HashMap mapping = new HashMap();
		if (fromClientData == null) {
			return mapping;
		}
		int i = 0;
		Enumeration<FcLayoutField> e = fromClientData.elements();
		while (e.hasMoreElements()) {
			FcLayoutField field = e.nextElement();
			for (FcAttributes attribute : field.getFcAttributeList()) {
				Object value = attribute.getAttribValue();
				if (value == null && ldapVsValuePropsForAudit != null) {
					value = ldapVsValuePropsForAudit.getProperty(attribute.getAttribLdapName());
				}
				if (value == null) {
					continue;
				}
				Properties entry = new Properties();
				entry.setProperty(attribute.getAttribDisplayName(), value.toString());
				mapping.put(i++, entry);
			}
		}
		return mapping;
	}

	/**
	 * Records whether the run so far had errors (true) for the completion report.
	 */
	public void setMgmtResult(boolean hasErrors) {
		this.mgmtResult = hasErrors;
	}

	/**
	 * Forgets the containers the run's objects went to.
	 */
	public void clearIdentifiedOUs() {
		identifiedOUs = new ArrayList();
	}

	/**
	 * Audits the current object: one audit row for the action of the run's report and one object
	 * row with its status. Answers the audit id and adds the object row's id to both lists.
	 */
	public Long updateAuditEntries(ArrayList auditObjectIdList, Properties toAudit) {
		return updateAuditEntries(auditObjectIdList, toAudit, null, null, guid);
	}

	public Long updateAuditEntries(ArrayList auditObjectIdList, Properties toAudit, ArrayList orchAuditObjectIdList) {
		return updateAuditEntries(auditObjectIdList, toAudit, null, orchAuditObjectIdList, guid);
	}

	/**
	 * customErrorMsg is added to the object's audited message.
	 */
	public Long updateAuditEntries(ArrayList auditObjectIdList, Properties toAudit, String customErrorMsg, ArrayList orchAuditObjectIdList) {
		return updateAuditEntries(auditObjectIdList, toAudit, customErrorMsg, orchAuditObjectIdList, guid);
	}

	public Long updateAuditEntries(ArrayList auditObjectIdList, Properties toAudit, ArrayList orchAuditObjectIdList, String objectGuid) {
		return updateAuditEntries(auditObjectIdList, toAudit, null, orchAuditObjectIdList, objectGuid);
	}

	public Long updateAuditEntries(ArrayList auditObjectIdList, Properties toAudit, boolean isCSV, ArrayList orchAuditObjectIdList) {
		return updateAuditEntries(auditObjectIdList, toAudit, null, orchAuditObjectIdList, guid);
	}

	private Long updateAuditEntries(ArrayList auditObjectIdList, Properties toAudit, String customErrorMsg, ArrayList orchAuditObjectIdList, String objectGuid) {
		Long auditId = null;
		try {
			if (auditDataObject == null) {
				auditDataObject = CommonUtil.getPersistence().constructDataObject();
			}
			DataObject auditDO = CommonUtil.getPersistence().constructDataObject();
			String actionName = toAudit != null ? toAudit.getProperty("ACTION_NAME", getAuditActionName()) : getAuditActionName();
			auditId = HDTAuditUtil.fillAuditDetails(loginId, hostId, reportId == null ? 0L : reportId.longValue(), actionName, "admp.mgmt", null, auditDO, rb, moduleUsed);
			String objectName = samAccountName != null && !samAccountName.equals("") ? samAccountName : userName;
			Long objectId = HDTAuditUtil.fillAuditObjDetails(auditId, objectName, objectGuid, domainName, auditDO, getAuditObjectType());
			Hashtable<String, Object> auditInfo = new Hashtable<String, Object>();
			auditInfo.put("object_id", objectId);
			String message = nativeStatusProps.getProperty("CREATION_MESSAGE", "");
			if (customErrorMsg != null && !customErrorMsg.equals("")) {
				message = message + " " + customErrorMsg;
			}
			auditInfo.put("error_msg", message);
			auditInfo.put("status", nativeStatusProps.getProperty("CREATION_STATUS", "SEVERE"));
			HDTAuditUtil.fillAuditObjectStatus(auditInfo, auditDO, rb);
			CommonUtil.getPersistence().update(auditDO);
			auditDataObject.append(auditDO);
			if (auditObjectIdList != null) {
				auditObjectIdList.add(objectId);
			}
			if (orchAuditObjectIdList != null) {
				orchAuditObjectIdList.add(objectId);
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Audit entry not written", e);
		}
		return auditId;
	}

	/**
	 * Audits an object that failed validation before any directory call.
	 */
	public void updateAuditEntriesForFailedObject(FcFormDataContainer fcFormDataContainer, String validationStatusMsg) {
		FcFormDataContainer current = fromClientData;
		fromClientData = fcFormDataContainer;
		setStatus("SEVERE", validationStatusMsg);
		updateAuditEntries(null, new Properties());
		fromClientData = current;
	}

	/**
	 * Starts the run's audit data, so automation notifications have it even when no object gets
	 * to the directory.
	 */
	public void updateAuditEntriesForAutoNotification() {
		try {
			if (auditDataObject == null) {
				auditDataObject = CommonUtil.getPersistence().constructDataObject();
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Audit data not started", e);
		}
	}

	protected String getAuditActionName() {
		return "";
	}

	protected String getAuditObjectType() {
		return "user";
	}

	@Override
	public void reInit() {
		super.reInit();
		ldapVsValuePropsForAudit = null;
		userName = null;
		displayName = null;
		samAccountName = "";
		password = null;
		distinguishedName = null;
		guid = null;
		auditObjGuid = null;
		fullName = "";
		modifiedFullName = null;
		keyLdapValue = "";
		managerDN = null;
		templateSelectedSubTab = -1;
	}
}
