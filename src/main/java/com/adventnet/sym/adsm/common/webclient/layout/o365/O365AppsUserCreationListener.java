package com.adventnet.sym.adsm.common.webclient.layout.o365;

import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcIamApps;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormFlow;
import com.adventnet.sym.adsm.common.webclient.layout.FcMgmtListener;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Creates Microsoft 365 users. As the Microsoft 365 listener of the user creation categories it
 * creates, in the run's tenant, the account of the user the form created in AD; subclasses
 * create accounts for existing AD users. The form's Microsoft 365 values are read into the
 * lists the creation takes: attributes, Exchange Online attributes, licenses, security and mail
 * groups, and the password choice.
 */
public class O365AppsUserCreationListener extends FcMgmtListener {

	/** values of the creation ({"PARAMETER", "VALUE"}) */
	protected ArrayList<Properties> attribListToNative = new ArrayList<Properties>();
	/** Exchange Online values, set after the account exists */
	protected ArrayList<Properties> exchangeAttribToNative = new ArrayList<Properties>();
	/** the report attributes refreshed for the created users */
	protected ArrayList<Hashtable> attributeList = new ArrayList<Hashtable>();
	protected Hashtable attributeListHash = new Hashtable();
	protected ArrayList<String> licenseList = new ArrayList<String>();
	protected ArrayList<String> securityGroupList = new ArrayList<String>();
	protected ArrayList<Properties> mailGroupList = new ArrayList<Properties>();
	protected ArrayList<Properties> auditList = new ArrayList<Properties>();
	protected Properties passwordList = new Properties();
	protected Properties nativeStatusProperties = new Properties();
	protected boolean isBulkUserMgmt = false;
	protected boolean isRandomPassword = true;
	protected String passwordStr = "";
	protected String upnSuffix = "";
	/** 1: the account follows the AD user (synced, with its source anchor); 2: cloud only */
	protected Integer o365UserCreationType = 2;
	protected Long queueRegID = null;
	protected Properties o365ConfigProp = new Properties();
	protected ArrayList objIdList = new ArrayList();

	/**
	 * The attributes of the report the created users are added to.
	 */
	public void initAttributeList(Integer reportId) {
		attributeList = new ArrayList<Hashtable>();
		for (String ldapName : new String[]{"userPrincipalName", "displayName", "objectId"}) {
			Hashtable attribute = new Hashtable();
			attribute.put("ATTRIB_LDAP_NAME", ldapName);
			attributeList.add(attribute);
		}
		attributeListHash = new Hashtable();
		attributeListHash.put(reportId, attributeList);
	}

	/**
	 * Reads the form's Microsoft 365 values (fromClientData, attributes already filled) into the
	 * creation lists, and the tenant settings (dir sync, source anchor, default UPN suffix).
	 */
	public void initAttributeIAMValues(Properties o365ConfigProp, boolean isBulk) {
		this.o365ConfigProp = o365ConfigProp == null ? new Properties() : o365ConfigProp;
		this.isBulkUserMgmt = isBulk;
		o365UserCreationType = Boolean.TRUE.equals(this.o365ConfigProp.get("IS_DIR_SYNC_ENABLED")) ? 1 : 2;
		if (this.o365ConfigProp.getProperty("DEFAULT_DOMAIN") != null) {
			upnSuffix = this.o365ConfigProp.getProperty("DEFAULT_DOMAIN");
		}
		if (fromClientData == null) {
			return;
		}
		Enumeration<FcLayoutField> e = fromClientData.elements();
		while (e.hasMoreElements()) {
			FcLayoutField field = e.nextElement();
			for (FcAttributes attribute : field.getFcAttributeList()) {
				Object value = attribute.getAttribValue();
				if (value == null || value.toString().equals("")) {
					continue;
				}
				readValue(attribute.getAttribLdapName(), value);
				auditList.add(getAuditProps(attribute.getAttribDisplayName(), attribute.getAttribLdapName().equalsIgnoreCase("Password") ? "" : value.toString()));
			}
		}
	}

	private void readValue(String name, Object value) {
		if (name.equalsIgnoreCase("licenses")) {
			licenseList.addAll(toList(value));
		} else if (name.equalsIgnoreCase("securityGroups")) {
			securityGroupList.addAll(toList(value));
		} else if (name.equalsIgnoreCase("mailGroups")) {
			for (String group : toList(value)) {
				Properties mailGroup = new Properties();
				mailGroup.put("GROUP_ID", group);
				mailGroupList.add(mailGroup);
			}
		} else if (name.equalsIgnoreCase("Password")) {
			passwordStr = value.toString();
			isRandomPassword = false;
		} else if (name.equalsIgnoreCase("upnSuffix")) {
			upnSuffix = value.toString().startsWith("@") ? value.toString().substring(1) : value.toString();
		} else if (name.equalsIgnoreCase("o365UserCreationType")) {
			o365UserCreationType = Integer.valueOf(value.toString());
		} else if (name.startsWith("exch")) {
			Properties exchange = new Properties();
			exchange.put("PARAMETER", name.substring(4));
			exchange.put("VALUE", value.toString());
			exchangeAttribToNative.add(exchange);
		} else {
			Properties attribute = new Properties();
			attribute.put("PARAMETER", name);
			attribute.put("VALUE", "S:" + value);
			attribListToNative.add(attribute);
		}
	}

	private static List<String> toList(Object value) {
		ArrayList<String> list = new ArrayList<String>();
		if (value instanceof List) {
			for (Object element : (List) value) {
				list.add(element.toString());
			}
		} else if (value instanceof JSONArray) {
			for (Object element : (JSONArray) value) {
				list.add(element.toString());
			}
		} else {
			for (String element : value.toString().split(";")) {
				if (!element.trim().equals("")) {
					list.add(element.trim());
				}
			}
		}
		return list;
	}

	/**
	 * The ids of the accounts created so far in the run.
	 */
	public ArrayList getObjIdList() {
		return objIdList;
	}

	/**
	 * The AD attribute the tenant's accounts are anchored on (objectGUID unless the tenant names
	 * another).
	 */
	public String getSourceAnchor(String tenantId) {
		return o365ConfigProp.getProperty("SOURCE_ANCHOR", "objectGUID");
	}

	/**
	 * An audited value: {"ATTRIB_LDAP_NAME": name, "ATTRIB_VALUE": value}.
	 */
	public Properties getAuditProps(String name, String value) {
		Properties props = new Properties();
		props.put("ATTRIB_LDAP_NAME", name == null ? "" : name);
		props.put("ATTRIB_VALUE", value == null ? "" : value);
		return props;
	}

	/**
	 * The run is over.
	 */
	public void completedAction() {
		isCompleted = true;
	}

	/**
	 * As the Microsoft 365 listener of a user creation: creates the account of the form's user in
	 * the tenant of m365Details ("m365AccountName"). nativeStatusProps answers "isSuccess" and
	 * the message key under "message".
	 */
	@Override
	public void doAction(Long creationId, String domainName, FcLayout executeLayout, FcFormDataContainer fromClientData, FcFormDataContainer userData, FcFormDataContainer adData, FcIamApps fcIamApps, Long loginId) {
		super.doAction(creationId, domainName, executeLayout, fromClientData, userData, adData, fcIamApps, loginId);
		nativeStatusProps = new Properties();
		try {
			Properties ldapVsValues = FcExecuteFormFlow.getMgmtHandlerInstance(FcExecuteActionConstants.userCreationTemplateCategoryId).getLdapVsValues(fromClientData, new Properties());
			Properties tenant = DomainInfoCache.getInstance().getWAADDomainProperties(m365UserValue.optString("m365AccountName"));
			String tenantId = tenant == null ? null : tenant.getProperty("O365_TENANT");
			String suffix = tenant == null || tenant.getProperty("DEFAULT_DOMAIN") == null ? "" : "@" + tenant.getProperty("DEFAULT_DOMAIN");
			String samAccountName = ldapVsValues.getProperty("sAMAccountName", "");
			ArrayList<Properties> attributes = new ArrayList<Properties>();
			addParameter(attributes, "DisplayName", ldapVsValues.getProperty("displayName", ldapVsValues.getProperty("name")));
			addParameter(attributes, "FirstName", ldapVsValues.getProperty("givenName"));
			addParameter(attributes, "LastName", ldapVsValues.getProperty("sn"));
			addParameter(attributes, "UserPrincipalName", samAccountName + suffix);
			addParameter(attributes, "MailNickname", samAccountName);
			addParameter(attributes, "Password", ldapVsValues.getProperty("password"));
			JSONObject result = new JSONObject(O365MgmtUtil.createNewO365User(tenantId, attributes, null, licenseList, rb));
			boolean success = result.optString("statusMsg").equals("");
			if (success) {
				objIdList.add(result.optString("ObjectId"));
			}
			nativeStatusProps.put("isSuccess", success);
			nativeStatusProps.put("message", success ? "admp.mgmt.o365.user_created_in_o365" : result.optString("statusMsg"));
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Microsoft 365 account not created", e);
			nativeStatusProps.put("isSuccess", false);
			nativeStatusProps.put("message", "admp.mgmt.gpo_mgmt_some_err_occ");
		}
	}

	private static void addParameter(ArrayList<Properties> attributes, String parameter, String value) {
		if (value == null || value.equals("")) {
			return;
		}
		Properties entry = new Properties();
		entry.put("PARAMETER", parameter);
		entry.put("VALUE", "S:" + value);
		attributes.add(entry);
	}
}
