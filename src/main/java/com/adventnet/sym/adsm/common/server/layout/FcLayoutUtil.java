package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers of the layout framework and its components: template categories, the bulk staging
 * tables, values of CSV cells, dates in the directory's format and the option lists the
 * components offer.
 */
public class FcLayoutUtil {

	private static final Logger LOGGER = Logger.getLogger("FcLogger");

	/** the login that sees every option (the default administrator) */
	public static final Long DEFAULT_LOGIN_ID = 1L;

	/** the container field of each creation category */
	private static final Long[] CONTAINER_FIELD_IDS = {FcExecuteActionConstants.USER_CREATION_CONTAINER_FIELD_ID, FcExecuteActionConstants.GROUP_CREATION_CONTAINER_FIELD_ID, FcExecuteActionConstants.COMPUTER_CREATION_CONTAINER_FIELD_ID, FcExecuteActionConstants.CONTACT_CREATION_CONTAINER_FIELD_ID, 4009L};

	/** 100-ns intervals between 1601-01-01 and 1970-01-01 */
	private static final long FILETIME_EPOCH_OFFSET = 116444736000000000L;

	/**
	 * Whether the category modifies existing objects (FcTemplateCategory.IS_MODIFICATION); the
	 * bulk modification categories do.
	 */
	public static boolean isModifyObjectCategory(Long templateCategoryId) {
		if (templateCategoryId == null) {
			return false;
		}
		if (FcExecuteActionConstants.bumTemplateCategoryIdList.contains(templateCategoryId)) {
			return true;
		}
		Row row = FcLayoutViewHandler.getTemplateCategoryRow(templateCategoryId);
		return row != null && Boolean.TRUE.equals(row.get("IS_MODIFICATION"));
	}

	public static boolean isModifyObjectCategory(long templateCategoryId) {
		return isModifyObjectCategory(Long.valueOf(templateCategoryId));
	}

	/**
	 * The values the domain-specific data providers read: the login, domain, its DNS name, the
	 * category and the Microsoft 365 tenant.
	 */
	public static Hashtable getDPValues(Long templateCategoryId, Long loginId, String domainName, AdventNetResourceBundle rb, boolean isWorkFlowMode, boolean isModification, JSONObject additionalDetails, String m365AccountName) {
		Hashtable dpValues = new Hashtable();
		if (templateCategoryId != null) {
			dpValues.put("templateCategoryId", templateCategoryId);
		}
		if (loginId != null) {
			dpValues.put("loginId", loginId);
		}
		if (domainName != null) {
			dpValues.put("domainName", domainName);
			String dnsName = getDomainDNSName(domainName);
			if (dnsName != null) {
				dpValues.put("domainDNSName", dnsName);
			}
		}
		if (rb != null) {
			dpValues.put("rb", rb);
		}
		dpValues.put("isWorkFlowMode", isWorkFlowMode);
		dpValues.put("isModification", isModification);
		if (m365AccountName != null && !m365AccountName.equals("")) {
			dpValues.put("dpM365AccountName", m365AccountName);
		}
		if (additionalDetails != null) {
			Iterator<String> keys = additionalDetails.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				if (!additionalDetails.isNull(key)) {
					dpValues.put(key, additionalDetails.get(key));
				}
			}
		}
		return dpValues;
	}

	public static Hashtable getDPValues(Long templateCategoryId, Long loginId, String domainName, AdventNetResourceBundle rb, boolean isWorkFlowMode) {
		return getDPValues(templateCategoryId, loginId, domainName, rb, isWorkFlowMode, isModifyObjectCategory(templateCategoryId), null, null);
	}

	public static Hashtable getDPValues(Long loginId, String domainName, AdventNetResourceBundle rb) {
		return getDPValues(null, loginId, domainName, rb, false, false, null, null);
	}

	public static String getDomainDNSName(String domainName) {
		try {
			return DomainHandler.getDomainDNSName(domainName);
		} catch (Exception e) {
			LOGGER.log(Level.FINE, "No DNS name for " + domainName, e);
			return domainName;
		}
	}

	/**
	 * The row of the object and index type in dataObj's table, or null.
	 */
	public static Row getObjectIndexRow(DataObject dataObj, String tableName, Long objectIndexId, Integer objectIndexType) throws DataAccessException {
		if (dataObj == null || tableName == null || !dataObj.containsTable(tableName)) {
			return null;
		}
		Criteria criteria = new Criteria(Column.getColumn(tableName, "OBJECT_INDEX_ID"), objectIndexId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn(tableName, "OBJECT_INDEX_TYPE"), objectIndexType, QueryConstants.EQUAL));
		return dataObj.getRow(tableName, criteria);
	}

	/**
	 * The staging table of the custom attributes of the category's objects.
	 */
	public static String getFcBulkCustomAttrTableName(Long templateCategoryId) {
		return "FcBulkUserCustomAttrVals";
	}

	/**
	 * Stages one custom attribute value of an object.
	 */
	public static void addCustomAttribRow(DataObject dataObj, Long templateCategoryId, String ldapName, String value, Long objectIndexId, Integer objectIndexType) throws DataAccessException {
		if (value == null || value.equals("")) {
			return;
		}
		String tableName = getFcBulkCustomAttrTableName(templateCategoryId);
		Row row = new Row(tableName);
		row.set("OBJECT_INDEX_ID", objectIndexId);
		row.set("OBJECT_INDEX_TYPE", objectIndexType);
		row.set("ATTRIB_LDAP_NAME", ldapName);
		row.set("ATTRIB_VALUE", value);
		dataObj.addRow(row);
	}

	/**
	 * The values of a multi-valued CSV cell: separated by semicolons, trimmed, empty ones left
	 * out.
	 */
	public static ArrayList<String> getMultiValueListFromCSV(String cellValue) {
		ArrayList<String> values = new ArrayList<String>();
		if (cellValue == null) {
			return values;
		}
		for (String value : cellValue.split(";")) {
			if (!value.trim().equals("")) {
				values.add(value.trim());
			}
		}
		return values;
	}

	public static String[] getMultiValuesFromCSV(String cellValue) {
		ArrayList<String> values = getMultiValueListFromCSV(cellValue);
		return values.toArray(new String[values.size()]);
	}

	public static String getSemiColonSeparatedValue(ArrayList values) {
		StringBuilder joined = new StringBuilder();
		for (Object value : values) {
			if (joined.length() > 0) {
				joined.append(';');
			}
			joined.append(value);
		}
		return joined.toString();
	}

	/**
	 * The values as the report tables keep them: DNs (for DN columns) without blanks around their
	 * separators, other values trimmed.
	 */
	public static ArrayList<String> getEscapedList(ArrayList values, String columnName) {
		ArrayList<String> escaped = new ArrayList<String>();
		boolean isDN = columnName != null && (columnName.toUpperCase().contains("DISTINGUISHED_NAME") || columnName.toUpperCase().endsWith("_DN"));
		for (Object valueObj : values) {
			String value = valueObj == null ? "" : valueObj.toString().trim();
			if (isDN) {
				value = value.replaceAll("(?<!\\\\)\\s*,\\s*", ",").replaceAll("\\s*=\\s*", "=");
			}
			escaped.add(value);
		}
		return escaped;
	}

	/**
	 * The name (first RDN value) of a DN, unescaped; the input when it is no DN.
	 */
	public static String getNameFromDN(String dn) {
		if (dn == null || !dn.contains("=")) {
			return dn;
		}
		StringBuilder name = new StringBuilder();
		int i = dn.indexOf('=') + 1;
		for (; i < dn.length(); i++) {
			char ch = dn.charAt(i);
			if (ch == '\\' && i + 1 < dn.length()) {
				name.append(dn.charAt(++i));
			} else if (ch == ',') {
				break;
			} else {
				name.append(ch);
			}
		}
		return name.toString();
	}

	/**
	 * For a CSV cell of group names or DNs (semicolon separated), the DNs of the groups of the
	 * domain with those names; values that are DNs, or that name no known group, stay as they are.
	 */
	public static String convertNametoDN(String cellValue, String domainName) {
		ArrayList<String> values = getMultiValueListFromCSV(cellValue);
		ArrayList<String> converted = new ArrayList<String>();
		for (String value : values) {
			if (value.contains("=")) {
				converted.add(value);
				continue;
			}
			String dn = null;
			try {
				Criteria criteria = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_NAME"), value, QueryConstants.EQUAL, false);
				criteria = criteria.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
				DataObject dataObject = CommonUtil.getPersistence().get("ADSMGroupGeneralDetails", criteria);
				if (!dataObject.isEmpty()) {
					dn = (String) dataObject.getFirstRow("ADSMGroupGeneralDetails").get("DISTINGUISHED_NAME");
				}
			} catch (Exception e) {
				LOGGER.log(Level.FINE, "Group " + value + " not resolved", e);
			}
			converted.add(dn == null ? value : dn);
		}
		return getSemiColonSeparatedValue(converted);
	}

	/**
	 * The OU DN the form puts its object in: the value of its container field, or "".
	 */
	public static String getOUNameFromContainer(FcFormDataContainer container) {
		if (container == null) {
			return "";
		}
		for (Long fieldId : CONTAINER_FIELD_IDS) {
			FcLayoutField field = container.get(fieldId);
			if (field != null && field.getIComponent() != null) {
				Object value = field.getIComponent().getValueForValidation();
				if (value != null && !value.toString().equals("")) {
					return value.toString();
				}
			}
		}
		Enumeration<FcLayoutField> e = container.elements();
		while (e.hasMoreElements()) {
			FcLayoutField field = e.nextElement();
			for (FcAttributes attribute : field.getFcAttributeList()) {
				if ("OUName".equalsIgnoreCase(attribute.getAttribLdapName()) && field.getIComponent() != null) {
					Object value = field.getIComponent().getValueForValidation();
					if (value != null) {
						return value.toString();
					}
				}
			}
		}
		return "";
	}

	/**
	 * The container a stored layout puts its objects in (its container field's value), or "".
	 */
	public static String getContainerFieldValue(Long layoutId, String domainName, AdventNetResourceBundle rb) {
		FcLayout layout = new FcLayout(layoutId, rb, domainName);
		FcFormDataContainer container = new FcFormDataContainer();
		container.init(layout);
		return getOUNameFromContainer(container);
	}

	/**
	 * Copies the values kept under an IAM application's own attribute names to the directory
	 * names they mirror (the Microsoft 365 account names to the user's, ...), where these are not
	 * set.
	 */
	public static void fillMappedIAMAttributes(Properties ldapVsValue) {
		String[][] mapped = {{"o365UserPrincipalName", "userPrincipalName"}, {"o365DisplayName", "displayName"}, {"gappsPrimaryEmail", "mail"}};
		for (String[] pair : mapped) {
			String value = ldapVsValue.getProperty(pair[0]);
			if (value != null && !value.equals("") && ldapVsValue.getProperty(pair[1], "").equals("")) {
				ldapVsValue.setProperty(pair[1], value);
			}
		}
	}

	/**
	 * The accountExpires value for the end of the given day (in dateFormat, default MM/dd/yyyy);
	 * 0 (never expires) for an empty value.
	 */
	public static Long getADLongValueForDate(String value, String dateFormat) throws Exception {
		if (value == null || value.trim().equals("")) {
			return 0L;
		}
		SimpleDateFormat format = new SimpleDateFormat(dateFormat == null || dateFormat.equals("") ? "MM/dd/yyyy" : dateFormat, Locale.US);
		format.setLenient(false);
		Date date = format.parse(value.trim());
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.DATE, 1);
		return calendar.getTimeInMillis() * 10000L + FILETIME_EPOCH_OFFSET;
	}

	public static Long getADLongValueForDate(String value) throws Exception {
		return getADLongValueForDate(value, null);
	}

	/**
	 * A column of a layout-data table, for the field of that table in the layout, or (with no
	 * layout) in the layout the staged object was created from.
	 */
	public static String getColumnValueForTemplate(String columnName, String tableName, Long layoutId, Long objectIndexId) {
		try {
			if (layoutId == null && objectIndexId != null) {
				DataObject indexDO = CommonUtil.getPersistence().get("FcBulkObjectIndexDetails", new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_INDEX_ID"), objectIndexId, QueryConstants.EQUAL));
				if (indexDO.isEmpty()) {
					return null;
				}
				layoutId = (Long) indexDO.getFirstRow("FcBulkObjectIndexDetails").get("LAYOUT_ID");
			}
			if (layoutId == null) {
				return null;
			}
			DataObject fieldsDO = CommonUtil.getPersistence().get("FcLayoutFields", new Criteria(Column.getColumn("FcLayoutFields", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL));
			ArrayList<Long> layoutFieldIds = new ArrayList<Long>();
			Iterator it = fieldsDO.getRows("FcLayoutFields");
			while (it.hasNext()) {
				layoutFieldIds.add((Long) ((Row) it.next()).get("LAYOUT_FIELD_ID"));
			}
			if (layoutFieldIds.isEmpty()) {
				return null;
			}
			DataObject valuesDO = CommonUtil.getPersistence().get(tableName, new Criteria(Column.getColumn(tableName, "LAYOUT_FIELD_ID"), layoutFieldIds.toArray(new Long[layoutFieldIds.size()]), QueryConstants.IN));
			if (valuesDO.isEmpty()) {
				return null;
			}
			Object value = valuesDO.getFirstRow(tableName).get(columnName);
			return value == null ? null : value.toString();
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Template value " + tableName + "." + columnName + " not read", e);
			return null;
		}
	}

	/**
	 * The country row (ADSMCountriesList) of a two-letter code: its "countryCode" (numeric),
	 * "countryName" and "twoDigitCode".
	 */
	public static Properties getCountryDetails(String twoDigitCode) {
		Properties details = new Properties();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMCountriesList", new Criteria(Column.getColumn("ADSMCountriesList", "c"), twoDigitCode, QueryConstants.EQUAL, false));
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("ADSMCountriesList");
				if (row.get("countryCode") != null) {
					details.put("countryCode", row.get("countryCode"));
				}
				if (row.get("co") != null) {
					details.put("countryName", row.get("co"));
				}
				details.put("twoDigitCode", twoDigitCode);
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Country " + twoDigitCode + " not read", e);
		}
		return details;
	}

	/**
	 * The organization attribute values of a type (TITLE, DEPARTMENT, ...) that are not deleted.
	 */
	public static DataObject comboAttribs(String attribType) {
		return comboAttribs(attribType, 0, 0);
	}

	/**
	 * As comboAttribs, one page (range rows from startIndex; all when range is 0), by name.
	 */
	public static DataObject comboAttribs(String attribType, int range, int startIndex) {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMOrgAttributes"));
			query.addSelectColumn(Column.getColumn("ADSMOrgAttributes", "*"));
			query.setCriteria(getOrgAttributeCriteria(attribType));
			query.addSortColumn(new SortColumn(Column.getColumn("ADSMOrgAttributes", "ORG_ATTRIB_NAME"), true));
			if (range > 0) {
				query.setRange(new Range(startIndex, range));
			}
			return CommonUtil.getPersistence().get(query);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Organization attributes " + attribType + " not read", e);
			return null;
		}
	}

	public static int comboAttribsCount(String attribType) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMOrgAttributes", getOrgAttributeCriteria(attribType));
			return dataObject.size("ADSMOrgAttributes");
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Organization attributes " + attribType + " not counted", e);
			return 0;
		}
	}

	private static Criteria getOrgAttributeCriteria(String attribType) {
		Criteria criteria = new Criteria(Column.getColumn("ADSMOrgAttributes", "ORG_ATTRIB_TYPE"), attribType, QueryConstants.EQUAL);
		return criteria.and(new Criteria(Column.getColumn("ADSMOrgAttributes", "IS_DELETED"), "FALSE", QueryConstants.EQUAL));
	}

	/**
	 * The name of a template group category, translated where it is a resource key.
	 */
	public static String getGroupCategoryName(Long templateGroupCategoryId) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("FcTemplateGroupCategory", new Criteria(Column.getColumn("FcTemplateGroupCategory", "TEMPLATE_GROUP_CATEGORY_ID"), templateGroupCategoryId, QueryConstants.EQUAL));
			if (dataObject.isEmpty()) {
				return "";
			}
			return (String) dataObject.getFirstRow("FcTemplateGroupCategory").get("TEMPLATE_GROUP_CATEGORY_NAME");
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Group category " + templateGroupCategoryId + " not read", e);
			return "";
		}
	}

	/**
	 * The display column of the entry whose DISTINGUISHED_NAME is dn in a report table, or null.
	 */
	public static String getGroupDisplayName(String tableName, String displayColumn, String dn) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(tableName, new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), dn, QueryConstants.EQUAL, false));
			if (dataObject.isEmpty()) {
				return null;
			}
			return (String) dataObject.getFirstRow(tableName).get(displayColumn);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Display name of " + dn + " not read", e);
			return null;
		}
	}

	/**
	 * Rows of requiredColumns of the report tables (the first table is queried) whose
	 * criteriaColumn is one of the values; deleted entries are left out when checkIsDeleted is set.
	 * Each row is a Properties of its non-null columns.
	 */
	public static ArrayList getValuesFromTable(String[] tables, String[] requiredColumns, String criteriaColumn, ArrayList values, boolean checkIsDeleted, boolean ignoreCase) {
		ArrayList rows = new ArrayList();
		if (values == null || values.isEmpty()) {
			return rows;
		}
		try {
			String tableName = tables[0];
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			for (String column : requiredColumns) {
				query.addSelectColumn(Column.getColumn(tableName, column));
			}
			Criteria criteria = new Criteria(Column.getColumn(tableName, criteriaColumn), values.toArray(new String[values.size()]), QueryConstants.IN, !ignoreCase);
			if (checkIsDeleted) {
				criteria = criteria.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"), Boolean.FALSE, QueryConstants.EQUAL));
			}
			query.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator it = dataObject.getRows(tableName);
			while (it.hasNext()) {
				Row row = (Row) it.next();
				Properties props = new Properties();
				for (String column : requiredColumns) {
					if (row.get(column) != null) {
						props.put(column, row.get(column));
					}
				}
				rows.add(props);
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Values of " + criteriaColumn + " not read", e);
		}
		return rows;
	}

	public static ArrayList getValuesFromTable(String[] tables, String[] requiredColumns, String criteriaColumn, ArrayList values, Boolean checkIsDeleted, Boolean ignoreCase) {
		return getValuesFromTable(tables, requiredColumns, criteriaColumn, values, checkIsDeleted.booleanValue(), ignoreCase.booleanValue());
	}

	public static ArrayList getValuesFromTable(String[] tables, String[] requiredColumns, String criteriaColumn, ArrayList values, boolean checkIsDeleted) {
		return getValuesFromTable(tables, requiredColumns, criteriaColumn, values, checkIsDeleted, true);
	}

	/**
	 * Whether a rule's conditions hold: their statuses ("status"), taken in "processingOrder" and
	 * each joined to the ones before it by its "processMatchCriteria" (and/or; the first one's is
	 * not used). A rule with no conditions gives emptyResult.
	 */
	public static boolean isConditionsSatisfied(JSONArray critFieldsStatusArray, boolean emptyResult) {
		if (critFieldsStatusArray == null || critFieldsStatusArray.length() == 0) {
			return emptyResult;
		}
		ArrayList<JSONObject> statuses = new ArrayList<JSONObject>();
		for (int i = 0; i < critFieldsStatusArray.length(); i++) {
			statuses.add(critFieldsStatusArray.getJSONObject(i));
		}
		java.util.Collections.sort(statuses, new java.util.Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(a.optLong("processingOrder", 0), b.optLong("processingOrder", 0));
			}
		});
		boolean result = statuses.get(0).optBoolean("status", false);
		for (int i = 1; i < statuses.size(); i++) {
			JSONObject status = statuses.get(i);
			boolean satisfied = status.optBoolean("status", false);
			if ("or".equalsIgnoreCase(status.optString("processMatchCriteria", "and"))) {
				result = result || satisfied;
			} else {
				result = result && satisfied;
			}
		}
		return result;
	}

	/**
	 * Stamps each field with the action id of its FcFields row in this category (or, when given,
	 * with actionId), so authorization checks use the right action.
	 */
	public static void setActionIDsForFields(FcFormDataContainer container, Long templateCategoryId, Long actionId) {
		Enumeration<FcLayoutField> e = container.elements();
		while (e.hasMoreElements()) {
			FcLayoutField field = e.nextElement();
			if (actionId != null) {
				field.setActionId(actionId);
			} else if (field.getActionId() == null) {
				Row fieldRow = FcLayoutViewHandler.getFieldRow(field.getFieldId());
				if (fieldRow != null) {
					field.setActionId((Long) fieldRow.get("ACTION_ID"));
				}
			}
		}
	}

	public static void setActionIDsForFields(FcFormDataContainer container, Long templateCategoryId) {
		setActionIDsForFields(container, templateCategoryId, null);
	}

	/**
	 * The custom-attribute fields of the staged object that the layout lacks, added to it (and
	 * answered) so their values are applied too.
	 */
	public static ArrayList<FcLayoutField> addAdditionalCustomFields(FcLayout layout, FcFormDataContainer userDataContainer) {
		ArrayList<FcLayoutField> added = new ArrayList<FcLayoutField>();
		Enumeration<FcLayoutField> e = userDataContainer.elements();
		while (e.hasMoreElements()) {
			FcLayoutField field = e.nextElement();
			if (field.getIsCustomField() && !containsField(layout, field.getFieldId())) {
				FcLayoutField copy = field.clone();
				layout.getFcLayoutFields().add(copy);
				added.add(copy);
			}
		}
		return added;
	}

	private static boolean containsField(FcLayout layout, Long fieldId) {
		for (FcLayoutField field : layout.getFcLayoutFields()) {
			if (field.getFieldId().equals(fieldId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The default primary group of the category's objects in the domain: Domain Users (by its
	 * well-known RID) as selected option, value its DN.
	 */
	public static FcOption getDefaultGroupOption(Long templateCategoryId, String domainName, Long loginId) {
		String dn = "CN=Domain Users,CN=Users," + DomainUtil.getDefaultNamingContext(domainName);
		String name = "Domain Users";
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_NAME"), name, QueryConstants.EQUAL, false));
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMGroupGeneralDetails", criteria);
			if (!dataObject.isEmpty()) {
				dn = (String) dataObject.getFirstRow("ADSMGroupGeneralDetails").get("DISTINGUISHED_NAME");
			}
		} catch (Exception e) {
			LOGGER.log(Level.FINE, "Default group of " + domainName + " not read", e);
		}
		return new FcOption(dn, name, true);
	}

	/**
	 * The Microsoft 365 license SKUs the login may assign in the tenant: "skuIds" and
	 * "displayNames", from the tenant's synced SKUs.
	 */
	public static HashMap<String, ArrayList> getAuthorizedSKUDetails(String m365AccountName, AdventNetResourceBundle rb, Long loginId) {
		HashMap<String, ArrayList> details = new HashMap<String, ArrayList>();
		ArrayList skuIds = new ArrayList();
		ArrayList displayNames = new ArrayList();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMWAADAccountSKUDetails", new Criteria(Column.getColumn("ADSMWAADAccountSKUDetails", "M365_ACCOUNT_NAME"), m365AccountName, QueryConstants.EQUAL));
			Iterator it = dataObject.getRows("ADSMWAADAccountSKUDetails");
			while (it.hasNext()) {
				Row row = (Row) it.next();
				skuIds.add(row.get("SKU_ID"));
				displayNames.add(row.get("SKU_NAME"));
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "License SKUs of " + m365AccountName + " not read", e);
		}
		details.put("skuIds", skuIds);
		details.put("displayNames", displayNames);
		return details;
	}

	/**
	 * The Teams policy packages of the tenant as options.
	 */
	public static ArrayList<FcOption> getTeamsPolicyPackage(String m365AccountName, AdventNetResourceBundle rb) {
		ArrayList<FcOption> options = new ArrayList<FcOption>();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMO365TeamsPolicyPackages", new Criteria(Column.getColumn("ADSMO365TeamsPolicyPackages", "M365_ACCOUNT_NAME"), m365AccountName, QueryConstants.EQUAL));
			Iterator it = dataObject.getRows("ADSMO365TeamsPolicyPackages");
			while (it.hasNext()) {
				Row row = (Row) it.next();
				options.add(new FcOption((String) row.get("PACKAGE_ID"), (String) row.get("PACKAGE_NAME"), false));
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Teams policy packages of " + m365AccountName + " not read", e);
		}
		return options;
	}

	/**
	 * The mailbox servers of the domain (ADSMExchangeServers) as options, value the server DN.
	 */
	public static ArrayList<FcOption> getMailBoxServerDetails(String domainName, AdventNetResourceBundle rb, Long loginId) {
		ArrayList<FcOption> options = new ArrayList<FcOption>();
		for (Row row : getExchangeRows("ADSMExchangeServers", domainName)) {
			options.add(new FcOption((String) row.get("SERVER_DN"), (String) row.get("SERVER_NAME"), false));
		}
		return options;
	}

	/**
	 * The database availability groups of the domain as options.
	 */
	public static ArrayList<FcOption> getDagDetails(String domainName) {
		ArrayList<FcOption> options = new ArrayList<FcOption>();
		for (Row row : getExchangeRows("ADSMExchangeDAGs", domainName)) {
			options.add(new FcOption((String) row.get("DAG_DN"), (String) row.get("DAG_NAME"), false));
		}
		return options;
	}

	/**
	 * Per mailbox server of the domain, its stores: [{"mailBoxServer": server DN, "mailBoxStores":
	 * [{"value": store DN, "label": store name}, ...]}, ...].
	 */
	public static JSONArray getMailBoxStoreDetails(String domainName, AdventNetResourceBundle rb) {
		JSONArray details = new JSONArray();
		HashMap<String, JSONArray> serverVsStores = new HashMap<String, JSONArray>();
		for (Row row : getExchangeRows("ADSMExchangeMailStores", domainName)) {
			String server = (String) row.get("SERVER_DN");
			JSONArray stores = serverVsStores.get(server);
			if (stores == null) {
				stores = new JSONArray();
				serverVsStores.put(server, stores);
				details.put(new JSONObject().put("mailBoxServer", server).put("mailBoxStores", stores));
			}
			stores.put(new JSONObject().put("value", row.get("STORE_DN")).put("label", row.get("STORE_NAME")));
		}
		return details;
	}

	private static ArrayList<Row> getExchangeRows(String tableName, String domainName) {
		ArrayList<Row> rows = new ArrayList<Row>();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(tableName, new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
			Iterator it = dataObject.getRows(tableName);
			while (it.hasNext()) {
				rows.add((Row) it.next());
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, tableName + " of " + domainName + " not read", e);
		}
		return rows;
	}

	/**
	 * After a directory sync changed the groups: drops the layout values that point at groups
	 * no longer in the report tables (the member-of values of the templates).
	 */
	public static void updateTemplateTables() {
		String[] tables = {"FcMemberOfVals", "FcConfigMemberOfVals", "FcConfigMemberOfWithPGVals"};
		for (String table : tables) {
			try {
				DataObject dataObject = CommonUtil.getPersistence().get(table, (Criteria) null);
				Iterator it = dataObject.getRows(table);
				ArrayList<Row> stale = new ArrayList<Row>();
				while (it.hasNext()) {
					Row row = (Row) it.next();
					String dn = (String) row.get("VALUE");
					if (dn != null && CommonUtil.getPersistence().get("ADSMGroupGeneralDetails", new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "DISTINGUISHED_NAME"), dn, QueryConstants.EQUAL, false)).isEmpty()) {
						stale.add(row);
					}
				}
				for (Row row : stale) {
					dataObject.deleteRow(row);
				}
				if (!stale.isEmpty()) {
					CommonUtil.getPersistence().update(dataObject);
				}
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "Template values of " + table + " not updated", e);
			}
		}
	}
}
