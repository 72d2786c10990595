package com.adventnet.sym.adsm.common.server.automation.orchestration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Replaces the %macro% names in webhook, notification, script and block texts with the values of
 * the object an action runs on: "ad.<attribute>" (or a bare attribute name) from the object's row
 * in the product's tables or, when absent there, from the directory; the columns of a non-directory
 * (third-party) object; "orch.<block>.<value>" from the values earlier blocks of an orchestration
 * run shared; and the audit of the action ("audit.<column>"). An unknown macro is left as written.
 * Values that a secured parse put into a text are masked by maskSecuredMacro.
 */
public class ADMPMacroParser {

	private static final Logger LOGGER = Logger.getLogger("SIMFLogger");
	public static final String MASK = "******";

	private Long auditObjId;
	private DataObject auditDataObj;
	private String objectGuid;
	private String objectName;
	private Integer objectType = Integer.valueOf(1);
	private Long loginId;
	private String domainName;
	private String templateName;
	private String moduleName;
	private AdventNetResourceBundle rb;
	private boolean isADObject = true;
	private Hashtable nameVsDetails = new Hashtable();
	private HashMap objData = new HashMap();
	private DataObject objDataObject;
	private HashMap<String, String> thirdPartyData = new HashMap<String, String>();
	private String uniqueColumnName;
	private HashMap auditData = new HashMap();
	private HashMap sharedProps = new HashMap();
	private HashMap orchMacroValues = new HashMap();
	private final ArrayList<String> macroNames = new ArrayList<String>();
	private final Set<String> securedValues = new HashSet<String>();
	private String source;
	private String module;

	/** The object of an audited action: its audit object row and GUID. */
	public ADMPMacroParser(Long auditObjId, String objectGuid, Integer objectType, Hashtable nameVsDetails, Long loginId, String domainName, String templateName, String moduleName, AdventNetResourceBundle rb) {
		this.auditObjId = auditObjId;
		this.objectGuid = objectGuid;
		this.objectType = objectType;
		this.nameVsDetails = nameVsDetails == null ? new Hashtable() : nameVsDetails;
		this.loginId = loginId;
		this.domainName = domainName;
		this.templateName = templateName;
		this.moduleName = moduleName;
		this.rb = rb;
	}

	/** An object named by its logon name (a test object of the settings pages). */
	public ADMPMacroParser(String objectName, String objectGuid, int objectType, Long loginId, String domainName, String templateName, String moduleName, AdventNetResourceBundle rb) {
		this((Long) null, objectGuid, Integer.valueOf(objectType), null, loginId, domainName, templateName, moduleName, rb);
		this.objectName = objectName;
	}

	/** No object: only the macros that need none are replaced. */
	public ADMPMacroParser(Long loginId, String templateName, String moduleName, AdventNetResourceBundle rb) {
		this((Long) null, null, Integer.valueOf(1), null, loginId, null, templateName, moduleName, rb);
	}

	/** The object of an audited workflow action (objectGuid; nameVsDetails by logon name), with its audit rows. */
	public ADMPMacroParser(DataObject auditDataObj, Long auditObjId, String objectGuid, Integer objectType, Hashtable nameVsDetails, Long loginId, String domainName, String templateName, String moduleName, AdventNetResourceBundle rb) {
		this(auditObjId, objectGuid, objectType == null ? Integer.valueOf(1) : objectType, nameVsDetails, loginId, domainName, templateName, moduleName, rb);
		this.auditDataObj = auditDataObj;
	}

	/** An object given by its properties: a directory object (looked up by them) or a third-party one. */
	public ADMPMacroParser(Map objectProps, Integer objectType, Long loginId, String domainName, String templateName, String moduleName, AdventNetResourceBundle rb, boolean isADObject) {
		this((Long) null, null, objectType, null, loginId, domainName, templateName, moduleName, rb);
		this.isADObject = isADObject;
		for (Object key : objectProps.keySet()) {
			Object value = objectProps.get(key);
			this.thirdPartyData.put(String.valueOf(key), value == null ? "" : String.valueOf(value));
			if (this.uniqueColumnName == null) {
				this.uniqueColumnName = String.valueOf(key);
			}
		}
		Object guid = objectProps.get("OBJECT_GUID");
		this.objectGuid = guid == null ? null : String.valueOf(guid);
		Object name = objectProps.get("SAM_ACCOUNT_NAME");
		this.objectName = name == null ? null : String.valueOf(name);
	}

	/** Reads the object's data and the values of the synced macros. */
	public void init() {
		try {
			if (auditDataObj == null && auditObjId != null) {
				auditDataObj = OrchestrationUtil.getAuditDataObject(null, new ArrayList<Long>(java.util.Collections.singletonList(auditObjId)));
			}
			if (auditDataObj != null && !auditDataObj.isEmpty()) {
				auditData = new HashMap();
				for (Object table : auditDataObj.getTableNames()) {
					Row row = auditDataObj.getFirstRow((String) table);
					for (Object column : row.getColumns()) {
						if (row.get((String) column) != null) {
							auditData.put(column, row.get((String) column));
						}
					}
				}
				if (objectGuid == null && auditData.get("OBJECT_GUID") != null) {
					objectGuid = String.valueOf(auditData.get("OBJECT_GUID"));
				}
				if (auditObjId == null && auditData.get("OBJECT_ID") != null) {
					auditObjId = (Long) auditData.get("OBJECT_ID");
				}
			}
			if (isADObject && (objectGuid != null && !objectGuid.isEmpty() || objectName != null)) {
				String table = objectType != null && objectType.intValue() == 2 ? "ADSMGroupGeneralDetails" : "ADSMUserGeneralDetails";
				Criteria criteria = objectGuid != null && !objectGuid.isEmpty()
						? new Criteria(Column.getColumn(table, "OBJECT_GUID"), objectGuid, 0)
						: new Criteria(Column.getColumn(table, "SAM_ACCOUNT_NAME"), objectName, 0);
				if (domainName != null) {
					criteria = criteria.and(new Criteria(Column.getColumn(table, "DOMAIN_NAME"), domainName, 0));
				}
				objDataObject = CommonUtil.getPersistence().get(table, criteria);
				objData = new HashMap();
				if (!objDataObject.isEmpty()) {
					Row row = objDataObject.getFirstRow(table);
					for (Object column : row.getColumns()) {
						objData.put(column, row.get((String) column));
					}
					objectGuid = (String) row.get("OBJECT_GUID");
				}
				fetchDirectoryValues();
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The data of the object " + objectGuid + " could not be read", e);
		}
	}

	/** The synced macros that the object's row lacks are read from the directory. */
	private void fetchDirectoryValues() throws Exception {
		ArrayList<String> attributes = new ArrayList<String>();
		for (String name : macroNames) {
			String attribute = attributeOf(name);
			if (attribute != null && lookup(objData, attribute) == null) {
				attributes.add(attribute);
			}
		}
		if (attributes.isEmpty() || objectGuid == null || domainName == null) {
			return;
		}
		String guid = objectGuid.replace("{", "").replace("}", "");
		Properties values = ADHandler.getObjectFromGUID(domainName, loginId, guid, attributes);
		if (values != null) {
			for (Object key : values.keySet()) {
				Object value = values.get(key);
				if (value instanceof List) {
					List list = (List) value;
					StringBuilder joined = new StringBuilder();
					for (Object item : list) {
						joined.append(joined.length() == 0 ? "" : ";").append(item);
					}
					value = joined.toString();
				}
				objData.put(key, value);
			}
		}
	}

	/** The attribute a directory macro names: "ad.mail" and "mail" name mail; other prefixes name none. */
	private static String attributeOf(String macroName) {
		int dot = macroName.indexOf('.');
		if (dot < 0) {
			return macroName;
		}
		return OrchestrationConstants.AD_MACRO_PREFIX.equalsIgnoreCase(macroName.substring(0, dot)) ? macroName.substring(dot + 1) : null;
	}

	/** A value by name, ignoring case and underscores (sAMAccountName finds SAM_ACCOUNT_NAME). */
	private static Object lookup(Map map, String name) {
		if (map == null || name == null) {
			return null;
		}
		String wanted = name.replace("_", "").toLowerCase();
		for (Object key : map.keySet()) {
			if (String.valueOf(key).replace("_", "").toLowerCase().equals(wanted)) {
				return map.get(key);
			}
		}
		return null;
	}

	/** The value of one macro, or null when the macro is unknown. */
	private String valueOf(String macroName) {
		int dot = macroName.indexOf('.');
		String prefix = dot < 0 ? "" : macroName.substring(0, dot);
		if (OrchestrationConstants.ORCHESTRATION_MACRO_PREFIX.equalsIgnoreCase(prefix)) {
			Object value = orchMacroValues.get(macroName);
			for (Object blockProps : sharedProps.values()) {
				if (blockProps instanceof Map && ((Map) blockProps).get("blockOrchMacroValueMap") instanceof Map) {
					Map blockValues = (Map) ((Map) blockProps).get("blockOrchMacroValueMap");
					if (blockValues.containsKey(macroName)) {
						value = blockValues.get(macroName);
					}
				}
			}
			return value == null ? null : String.valueOf(value);
		}
		if ("audit".equalsIgnoreCase(prefix)) {
			Object value = lookup(auditData, macroName.substring(dot + 1));
			return value == null ? null : String.valueOf(value);
		}
		String attribute = attributeOf(macroName);
		if (attribute == null) {
			return null;
		}
		Object value = isADObject ? lookup(objData, attribute) : lookup(thirdPartyData, attribute);
		return value == null ? null : String.valueOf(value);
	}

	public String parseMacro(String input, boolean isSecured) {
		if (input == null) {
			return null;
		}
		StringBuilder result = new StringBuilder();
		int position = 0;
		int start = Webhook.getNextIndex(input, "%", 0);
		while (start != -1) {
			int end = Webhook.getNextIndex(input, "%", start + 1);
			if (end == -1) {
				break;
			}
			String name = input.substring(start + 1, end);
			String value = name.isEmpty() ? null : valueOf(name);
			if (value == null) {
				result.append(input, position, end);
				position = end;
				start = end;
				continue;
			}
			result.append(input, position, start).append(value);
			if (isSecured && !value.isEmpty()) {
				securedValues.add(value);
			}
			position = end + 1;
			start = Webhook.getNextIndex(input, "%", position);
		}
		result.append(input.substring(position));
		return result.toString();
	}

	public String parseMacro(String input, Boolean isSecured) {
		return parseMacro(input, isSecured != null && isSecured.booleanValue());
	}

	/** Replaces the values that secured parses put into the text by a mask. */
	public String maskSecuredMacro(String text) {
		if (text == null) {
			return null;
		}
		String masked = text;
		for (String value : securedValues) {
			masked = masked.replace(value, MASK);
		}
		return masked;
	}

	public JSONObject maskSecuredMacro(JSONObject json) {
		JSONObject masked = new JSONObject();
		for (String key : json.keySet()) {
			Object value = json.get(key);
			masked.put(key, value instanceof String ? maskSecuredMacro((String) value) : value);
		}
		return masked;
	}

	/** The macros whose values init reads. */
	public void syncMacros(ArrayList names) {
		for (Object name : names) {
			if (name != null && !macroNames.contains(String.valueOf(name))) {
				macroNames.add(String.valueOf(name));
			}
		}
	}

	/** Reads the values of the given macros for the object; with refresh, read again from the directory. */
	public void fillObjPropforMacros(ArrayList macroList, boolean refresh) {
		ArrayList<String> names = new ArrayList<String>();
		for (Object macro : macroList) {
			names.add(macro instanceof Macro ? ((Macro) macro).getName() : String.valueOf(macro));
		}
		syncMacros(names);
		try {
			if (isADObject && objectGuid != null) {
				if (refresh && domainName != null) {
					for (String name : names) {
						String attribute = attributeOf(name);
						if (attribute == null) {
							continue;
						}
						String wanted = attribute.replace("_", "").toLowerCase();
						for (Iterator keys = objData.keySet().iterator(); keys.hasNext();) {
							if (String.valueOf(keys.next()).replace("_", "").toLowerCase().equals(wanted)) {
								keys.remove();
							}
						}
					}
				}
				fetchDirectoryValues();
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The macros of " + objectGuid + " could not be read", e);
		}
	}

	/** What the parsed texts are for (the template or webhook) and the module that runs them, for the audit. */
	public void setSourceAndModule(String source, String module, HashMap input) {
		this.source = source;
		this.module = module;
		if (input != null && input.get("sharedProps") instanceof HashMap) {
			this.sharedProps = (HashMap) input.get("sharedProps");
		}
	}

	public void setSharedProps(HashMap sharedProps) {
		this.sharedProps = sharedProps == null ? new HashMap() : sharedProps;
	}

	/** The orchestration macro values of the blocks an earlier part of the run (before a time delay) passed. */
	public void setOrchMacroValues(HashMap orchMacroValues) {
		this.orchMacroValues = orchMacroValues == null ? new HashMap() : orchMacroValues;
	}

	public void setNameVsDetails(Hashtable nameVsDetails) {
		this.nameVsDetails = nameVsDetails;
	}

	public Hashtable getNameVsDetails() {
		return nameVsDetails;
	}

	public HashMap getObjData() {
		return objData;
	}

	public DataObject getObjDataObject() {
		return objDataObject;
	}

	public HashMap<String, String> getThirdPartyData() {
		return thirdPartyData;
	}

	public String getUniqueColumnName() {
		return uniqueColumnName;
	}

	public HashMap getAuditData() {
		return auditData;
	}

	public Long getAuditObjId() {
		return auditObjId;
	}

	public String getObjectGuid() {
		return objectGuid;
	}

	public Integer getObjectType() {
		return objectType;
	}

	public Long getLoginId() {
		return loginId;
	}

	public boolean getIsADObject() {
		return isADObject;
	}
}
