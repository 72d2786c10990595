/*
 * Modifies one directory user from an imported row, laid over the values of a modification
 * template. Call init before execute; the anchor setters and setCSVAttributeConfig are optional.
 * execute merges the template and row values, looks the user up with findUser, and sorts each
 * value into one of three kinds: an attribute change, a group membership change, or a move to a
 * new container. It writes the attribute changes first, then the memberships, then the move, and
 * records the result through the inherited status and audit state.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.IMgmtHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormFlow;
import com.adventnet.sym.adsm.common.webclient.layout.FcUserModificationListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Modifies one user in the directory from a row of attributes (LDAP names in the header, their
 * values in the row), over the values of the modification template the row names
 * ("templateName"). The user is the one whose anchor attribute has the anchor value, else the
 * row's ObjectGUID or sAMAccountName. Empty values are skipped unless the attribute
 * configuration clears them; memberOf and removeMemberOf (group DNs, ";" separated) add the user
 * to and remove it from groups; OUName moves it. The modification is audited.
 */
public class ModifyUser extends FcUserModificationListener {

	/** Row columns that name the object or the template, no attribute. */
	private static final List<String> NO_ATTRIBUTES = Arrays.asList("ObjectGUID", "objectGUID", "templateName", "distinguishedName");

	/**
	 * When null or empty, findUser falls back to the row's ObjectGUID or sAMAccountName.
	 */
	private String anchorLDAP = null;
	private String anchorLDAPValue = null;
	/**
	 * Starts as an empty object, so with no config both flags read false and the attribute
	 * selection is empty, which means every attribute is processed.
	 */
	private JSONObject csvAttributeConfig = new JSONObject();
	private Vector headerVector = new Vector();
	private Vector valuesVector = new Vector();
	private Long templateCategoryId = null;
	/**
	 * init replaces a null with fresh Properties, so execute can always hand this to the audit.
	 */
	private Properties toAudit = null;

	public ModifyUser(String domainName, Long loginId, AdventNetResourceBundle rb, boolean isRestAPI) {
		this.domainName = domainName;
		this.loginId = loginId;
		this.rb = rb;
	}

	public void setAnchorLDAP(String anchorLDAP) {
		this.anchorLDAP = anchorLDAP;
	}

	public void setAnchorLDAPValue(String anchorLDAPValue) {
		this.anchorLDAPValue = anchorLDAPValue;
	}

	/**
	 * The attributes to modify (modAttrNames, customAttrs; all when neither is given) and whether
	 * empty values clear (isClearEmptyValue) and ";" separated values append (isAppendMultiValue).
	 */
	public void setCSVAttributeConfig(JSONObject csvAttributeConfig) {
		this.csvAttributeConfig = csvAttributeConfig;
	}

	/**
	 * Must run before execute, which reads the header, values, category and audit properties set
	 * here.
	 */
	public void init(Vector headerVector, Vector valuesVector, Long templateCategoryId, String modifyByType, Properties toAudit, Long loginId, String domainName, String moduleUsed, String actionName, AdventNetResourceBundle rb) {
		this.headerVector = headerVector;
		this.valuesVector = valuesVector;
		this.templateCategoryId = templateCategoryId;
		this.toAudit = toAudit == null ? new Properties() : toAudit;
		this.toAudit.setProperty("ACTION_NAME", actionName);
		this.loginId = loginId;
		this.domainName = domainName;
		this.moduleUsed = moduleUsed;
		this.rb = rb;
		this.reportId = ReportsUtil.SINGLE_USER_MODIFICATION_REPORT_ID;
	}

	/** The strings of up to three JSON arrays (null ones left out), one after the other. */
	public static String[] toStringArrayAndAppend(Object first, Object second, Object third) {
		// Anything that is not a JSONArray is skipped, not only null. For example ["a","b"], null
		// and ["c"] give {"a","b","c"}.
		ArrayList<String> all = new ArrayList<String>();
		for (Object array : new Object[]{first, second, third}) {
			if (array instanceof JSONArray) {
				for (int i = 0; i < ((JSONArray) array).length(); i++) {
					all.add(((JSONArray) array).optString(i));
				}
			}
		}
		return all.toArray(new String[all.size()]);
	}

	/**
	 * Modifies the user; answers {"errorOccured", "resultMsg", "auditId" (-1 when nothing was
	 * audited)} and, when the logon name, container or password changed,
	 * "additionalUserDetails" (sAMAccountName, OUName, password).
	 */
	public JSONObject execute() {
		// Starts as a failure, so each early return below reports errorOccured true with auditId
		// -1.
		JSONObject result = new JSONObject().put("errorOccured", true).put("resultMsg", "").put("auditId", -1L);
		Properties row = getRowValues(headerVector, valuesVector);
		// The template values are loaded first and the row values are put over them, so the row
		// wins on a shared name. For example, a template department=Sales and a row department=HR
		// give HR.
		Properties values = getTemplateValues(templateCategoryId, null, row.getProperty("templateName"), domainName, rb);
		values.putAll(row);
		try {
			Properties user = findUser(row);
			// Returns before the audit step, so an unknown user leaves no audit entry.
			if (user == null) {
				result.put("resultMsg", rb.getString("admp.workflow.robo_requester.history.object_not_exist"));
				return result;
			}
			distinguishedName = firstValue(user, "distinguishedName", "");
			guid = firstValue(user, "objectGUID", null);
			fillMandatoryFields(user);
			Hashtable additional = new Hashtable();
			ArrayList<Properties> changes = new ArrayList<Properties>();
			ArrayList<String[]> groups = new ArrayList<String[]>();
			String newContainer = null;
			boolean clearEmpty = csvAttributeConfig.optBoolean("isClearEmptyValue");
			boolean append = csvAttributeConfig.optBoolean("isAppendMultiValue");
			// Empty when neither modAttrNames nor customAttrs is given.
			List<String> selected = Arrays.asList(toStringArrayAndAppend(csvAttributeConfig.opt("modAttrNames"), csvAttributeConfig.opt("customAttrs"), null));
			for (Object keyObj : values.keySet()) {
				String name = (String) keyObj;
				String value = values.getProperty(name);
				// The selection filters only the row's own columns, so a value found only in the
				// template still passes. For example, with selected=[title], a row with title and
				// mail, and a template with company, title and company are processed and mail is
				// skipped.
				if (NO_ATTRIBUTES.contains(name) || (!selected.isEmpty() && !selected.contains(name) && row.containsKey(name))) {
					continue;
				}
				if (value.equals("") && !clearEmpty) {
					continue;
				}
				if (name.equalsIgnoreCase("memberOf") || name.equalsIgnoreCase("removeMemberOf")) {
					for (String group : value.split(";")) {
						if (!group.trim().equals("")) {
							// Code "3" adds this user's DN to the group's member attribute and "4"
							// removes it. Blank parts, such as those from "a;;b", are dropped.
							groups.add(new String[]{group.trim(), name.equalsIgnoreCase("memberOf") ? "3" : "4"});
						}
					}
				} else if (name.equals("OUName")) {
					// The case-insensitive comparison with the current container stops a move into
					// the place the user already is.
					if (!value.equals("") && !value.equalsIgnoreCase(StrUtil.getContainerDNFromDN(distinguishedName))) {
						newContainer = value;
					}
				} else if (name.equalsIgnoreCase("password")) {
					// Always sent with code "2", never compared with a current value.
					changes.add(change(name, value, "2"));
					additional.put("password", value);
				} else if (!value.equals(firstValue(user, name, ""))) {
					boolean multiple = append && value.contains(";");
					// An empty value gets "1", a ";" list with append on gets "3" as an ArrayList,
					// and anything else gets "2". For example, "a;b" becomes [a,b] with "3" when
					// append is on, and the single string "a;b" with "2" when it is off.
					changes.add(change(name, multiple ? new ArrayList<String>(Arrays.asList(value.split(";"))) : value, value.equals("") ? "1" : multiple ? "3" : "2"));
					if (name.equalsIgnoreCase("sAMAccountName")) {
						additional.put("sAMAccountName", value);
					}
				}
			}
			if (changes.isEmpty() && groups.isEmpty() && newContainer == null) {
				result.put("resultMsg", rb.getString("admp.mgmt.csv_import.common.statmsg.no_changes_done_on_attribute"));
				return result;
			}
			// The attribute change and the group updates both use the DN read before the move,
			// because the move, done last, changes where the user sits.
			ADHandlerForMgmt.modifyUser(domainName, loginId, null, distinguishedName, changes, new ArrayList(), new ArrayList(), null);
			for (String[] group : groups) {
				ArrayList<Properties> member = new ArrayList<Properties>();
				// Membership is written on the group object, with group[0] as the target DN.
				member.add(change("member", distinguishedName, group[1]));
				ADHandlerForMgmt.modifyUser(domainName, loginId, null, group[0], member, new ArrayList(), new ArrayList(), null);
			}
			if (newContainer != null) {
				ADHandlerForMgmt.moveObject(domainName, loginId, distinguishedName, newContainer);
				additional.put("OUName", newContainer);
			}
			if (additional.get("sAMAccountName") != null) {
				samAccountName = (String) additional.get("sAMAccountName");
			}
			setStatus("SUCCESS", rb.getString("admp.mgmt.common.statmsg.successfully_modified"));
			result.put("errorOccured", false);
			if (!additional.isEmpty()) {
				result.put("additionalUserDetails", additional);
			}
		} catch (LocalizedException e) {
			// A LocalizedException gives its own localized message, and any other failure gives a
			// generic one. Both fall through to the audit below.
			LOGGER.log(Level.INFO, "Modification of " + distinguishedName + " failed", e);
			setStatus("SEVERE", e.getMessage(rb));
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Modification of " + distinguishedName + " failed", e);
			setStatus("SEVERE", rb.getString("admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation"));
		}
		// Read from the inherited status properties, and empty when CREATION_MESSAGE is absent.
		result.put("resultMsg", nativeStatusProps.getProperty("CREATION_MESSAGE", ""));
		Long auditId = updateAuditEntries(null, toAudit, null, guid);
		// A null audit id is reported as -1, the same as when no audit happened.
		result.put("auditId", auditId == null ? -1L : auditId.longValue());
		return result;
	}

	/**
	 * One change record in the form ADHandlerForMgmt.modifyUser receives: the attribute's LDAP
	 * name, its value (a String or a list) and the control code.
	 */
	private static Properties change(String name, Object value, String controlCode) {
		Properties change = new Properties();
		change.put("ATTRIB_LDAP_NAME", name);
		change.put("ATTRIB_VALUE", value);
		change.put("DW_CONTROL_CODE", controlCode);
		return change;
	}

	/**
	 * The user's directory values (its identity and the attributes of the row), found by the
	 * anchor, else the row's ObjectGUID or sAMAccountName; null when there is none.
	 */
	private Properties findUser(Properties row) throws LocalizedException {
		// Fetches the mandatory fields plus each row attribute, each once, so execute can compare
		// the row's values with the current ones.
		ArrayList<String> attributes = new ArrayList<String>(getMandatoryFields());
		for (Object name : row.keySet()) {
			if (!attributes.contains(name) && !NO_ATTRIBUTES.contains(name)) {
				attributes.add((String) name);
			}
		}
		String anchor = anchorLDAP;
		String anchorValue = anchorLDAPValue;
		// Falls back when the anchor name is missing or empty, or when its value is null.
		// ObjectGUID is preferred over sAMAccountName when the row has it.
		if (anchor == null || anchor.equals("") || anchorValue == null) {
			anchor = row.getProperty("ObjectGUID") != null ? "objectGUID" : "sAMAccountName";
			anchorValue = row.getProperty("ObjectGUID", row.getProperty("sAMAccountName"));
		}
		// With no usable value there is nothing to search, and execute reports that the object
		// does not exist.
		if (anchorValue == null || anchorValue.equals("")) {
			return null;
		}
		if (anchor.equals("objectGUID")) {
			try {
				return ADHandler.getObjectFromGUID(domainName, loginId, anchorValue, attributes);
			} catch (LocalizedException e) {
				return null;
			}
		}
		Properties details = HDTDomainHandler.getConfiguredValues(domainName, loginId);
		// Searches the whole default naming context with the value LDAP-escaped, and takes the
		// first user found when several match.
		ArrayList found = ADHandler.getObjectsWithOutListener(details, details.getProperty("DEFAULT_NAMING_CONTEXT"), attributes, "(&(objectCategory=person)(objectClass=user)(" + anchor + "=" + StrUtil.ldapEscape(anchorValue) + "))");
		return found.isEmpty() ? null : (Properties) found.get(0);
	}

	/** The row's values by LDAP name (a value of null left out). */
	static Properties getRowValues(Vector headerVector, Vector valuesVector) {
		Properties values = new Properties();
		// Stops at the shorter vector. A repeated header overwrites the value it had earlier.
		for (int i = 0; i < headerVector.size() && i < valuesVector.size(); i++) {
			if (headerVector.get(i) != null && valuesVector.get(i) != null) {
				values.setProperty(headerVector.get(i).toString(), valuesVector.get(i).toString());
			}
		}
		return values;
	}

	/**
	 * The values a template of the category gives (its non-empty attribute values, by LDAP name):
	 * the layout layoutId, else the one named templateName (its name or its display text); none
	 * without either.
	 */
	static Properties getTemplateValues(Long templateCategoryId, Long layoutId, String templateName, String domainName, AdventNetResourceBundle rb) {
		Properties values = new Properties();
		try {
			// A given layoutId skips the name search. Without either a layoutId or a name, no
			// template is read.
			if (layoutId == null && templateName != null) {
				DataObject layouts = CommonUtil.getPersistence().get("FcLayout", new Criteria(Column.getColumn("FcLayout", "TEMPLATE_CATEGORY_ID"), templateCategoryId, QueryConstants.EQUAL));
				Iterator it = layouts.getRows("FcLayout");
				// Stops at the first layout whose name, or its resource-bundle text, equals
				// templateName.
				while (it.hasNext() && layoutId == null) {
					Row layout = (Row) it.next();
					String name = (String) layout.get("LAYOUT_NAME");
					if (templateName.equals(name) || templateName.equals(rb.getString(name))) {
						layoutId = (Long) layout.get("LAYOUT_ID");
					}
				}
			}
			if (layoutId == null) {
				return values;
			}
			FcFormDataContainer template = new FcFormDataContainer();
			template.init(new FcLayout(layoutId, rb, domainName), true);
			IMgmtHandler handler = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);
			// Fills the template's fields and their values before asking the handler for the LDAP
			// name-to-value map.
			handler.updateFieldsAttributes(template);
			handler.updateFieldValuesToAttributes(template);
			Properties prop = new Properties();
			prop.setProperty("domainName", domainName);
			Properties all = handler.getLdapVsValues(template, prop);
			for (Object name : all.keySet()) {
				Object value = all.get(name);
				// Only non-empty String values are kept, so a template never clears an attribute
				// and never supplies a non-String value.
				if (value instanceof String && !value.equals("")) {
					values.put(name, value);
				}
			}
		} catch (Exception e) {
			// Any failure is only logged, and the values collected before it are returned, so the
			// row alone drives the modification.
			LOGGER.log(Level.INFO, "Values of template " + (layoutId != null ? layoutId : templateName) + " not read", e);
		}
		return values;
	}
}
