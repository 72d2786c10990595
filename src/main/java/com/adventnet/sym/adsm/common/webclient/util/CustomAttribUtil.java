package com.adventnet.sym.adsm.common.webclient.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The LDAP custom attributes (ADSMCustomFields): each with its display and LDAP name, data type,
 * the reports it is shown in (FOR_REPORTS, one category per report in ADSMCustomIds), the
 * management actions it is offered in (MGMT_ACTIONS) and whether it holds personal data (IS_PII).
 * The arrays below are parallel: index i links a report to its custom attribute table, its sync
 * report type ("-" for none), the search filter of its objects, its object class and its category.
 */
public class CustomAttribUtil {

	private static Logger logger = Logger.getLogger(CustomAttribUtil.class.getName());

	private static final String FIELDS = "ADSMCustomFields";
	private static final String IDS = "ADSMCustomIds";

	public static String[] reports = new String[] { "User Reports", "Group Reports", "Computer Reports", "Contact Reports", "OU Reports" };
	public static String[] tableArray = new String[] { "ADSMUserCustomDetails", "ADSMGroupCustomDetails", "ADSMComputerCustomDetails", "ADSMContactCustomDetails", "ADSMOUCustomDetails" };
	public static String[] basereports = new String[] { "USER_REPORTS", "GROUP_REPORTS", "COMPUTER_REPORTS", "CONTACT_REPORTS", "OU_REPORTS" };
	public static String[] searchString = new String[] { "(&(objectCategory=person)(objectClass=user))", "(objectClass=group)", "(objectCategory=computer)",
			"(&(objectCategory=person)(objectClass=contact))", "(objectClass=organizationalUnit)" };
	public static String[] objectClass = new String[] { "user", "group", "computer", "contact", "organizationalUnit" };
	private static final Integer[] categoryIds = new Integer[] { 1, 3, 4, 7, 8 };
	/** The management actions a custom attribute can be offered in. */
	public static String[] paramArray = new String[] { "userCreation", "userModification" };

	/**
	 * The custom attributes screen's rows: params startIndex, range, searchText (display or LDAP
	 * name), sortCol (DISPLAY_NAME or LDAP_NAME), sortingOrder, filterValue (a data type) and
	 * isNavigate (the range becomes the login's default).
	 */
	public static JSONObject getAttributes(JSONObject params, Long loginId, AdventNetResourceBundle rb) throws Exception {
		int startIndex = Math.max(1, params.optInt("startIndex", 1));
		int range = params.has("range") ? params.getInt("range") : NavigateRangeUtil.getDefaultRange("CustomAttribute", loginId);
		if (params.optBoolean("isNavigate", false)) {
			NavigateRangeUtil.setDefaultRange("CustomAttribute", range, loginId);
		}
		Criteria criteria = searchCriteria(params.optString("searchText", ""));
		String dataType = params.optString("filterValue", "");
		if (!dataType.isEmpty()) {
			Criteria typeCriteria = new Criteria(Column.getColumn(FIELDS, "DATA_TYPE"), dataType, QueryConstants.EQUAL, false);
			criteria = criteria == null ? typeCriteria : criteria.and(typeCriteria);
		}
		String sortCol = "LDAP_NAME".equals(params.optString("sortCol")) ? "LDAP_NAME" : "DISPLAY_NAME";
		int total = CommonUtil.getPersistence().get(FIELDS, criteria).size(FIELDS);
		SelectQuery query = new SelectQueryImpl(Table.getTable(FIELDS));
		query.addSelectColumn(Column.getColumn(FIELDS, "*"));
		query.setCriteria(criteria);
		query.addSortColumn(new SortColumn(Column.getColumn(FIELDS, sortCol), params.optBoolean("sortingOrder", true)));
		query.setRange(new Range(startIndex, range));
		JSONArray tableData = new JSONArray();
		Iterator it = CommonUtil.getPersistence().get(query).getRows(FIELDS);
		while (it.hasNext()) {
			Row row = (Row) it.next();
			JSONObject attribute = new JSONObject();
			for (String column : new String[] { "FIELD_ID", "DISPLAY_NAME", "LDAP_NAME", "DATA_TYPE", "FOR_REPORTS", "MGMT_ACTIONS", "IS_PII" }) {
				attribute.put(column, row.get(column) == null ? "" : row.get(column));
			}
			tableData.put(attribute);
		}
		JSONObject pageData = new JSONObject();
		pageData.put("startIndex", startIndex);
		pageData.put("toIndex", Math.min(total, startIndex + range - 1));
		pageData.put("range", range);
		pageData.put("rangeList", new JSONArray(NavigateRangeUtil.getRangeListForModule("CustomAttribute")));
		pageData.put("totalCount", total);
		pageData.put("isNavigate", total > range);
		pageData.put("isMiniNav", false);
		JSONObject result = new JSONObject();
		result.put("isAuthorized", true);
		result.put("tableData", tableData);
		result.put("pageNavigateData", pageData);
		result.put("sortCol", sortCol);
		result.put("sortingOrder", params.optBoolean("sortingOrder", true));
		return result;
	}

	private static Criteria searchCriteria(String searchText) {
		if (searchText == null || searchText.trim().isEmpty()) {
			return null;
		}
		String pattern = "*" + searchText.trim() + "*";
		return new Criteria(Column.getColumn(FIELDS, "DISPLAY_NAME"), pattern, QueryConstants.LIKE, false)
				.or(new Criteria(Column.getColumn(FIELDS, "LDAP_NAME"), pattern, QueryConstants.LIKE, false));
	}

	/** The rows of the search (params: a JSON object with searchText), sorted by display name. */
	public static DataObject getResultList(String params, Long loginId, ArrayList columnList) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable(FIELDS));
		query.addSelectColumn(Column.getColumn(FIELDS, "*"));
		query.setCriteria(searchCriteria(new JSONObject(params).optString("searchText", "")));
		query.addSortColumn(new SortColumn(Column.getColumn(FIELDS, "DISPLAY_NAME"), true));
		return CommonUtil.getPersistence().get(query);
	}

	/** Whether a custom attribute has the value in the column (LDAP_NAME or DISPLAY_NAME), case ignored. */
	public static boolean isDuplicateAttribute(String value, String columnName) throws Exception {
		return isDuplicateAttribute(value, columnName, null);
	}

	/** As above, not counting the custom attribute fieldId itself. */
	public static boolean isDuplicateAttribute(String value, String columnName, Long fieldId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn(FIELDS, columnName), value, QueryConstants.EQUAL, false);
		if (fieldId != null) {
			criteria = criteria.and(new Criteria(Column.getColumn(FIELDS, "FIELD_ID"), fieldId, QueryConstants.NOT_EQUAL));
		}
		return !CommonUtil.getPersistence().get(FIELDS, criteria).isEmpty();
	}

	/**
	 * The first of the reports (names of the reports array) whose objects already have the LDAP
	 * attribute among their own attributes (ADSMAttributeDetails outside the custom tables), or ""
	 * when none has it.
	 */
	public static String isAlreadyAssociatedLdap(JSONArray associateReports, String ldapName, String displayName) throws Exception {
		for (int j = 0; j < associateReports.length(); j++) {
			String report = associateReports.getString(j);
			for (int i = 0; i < reports.length; i++) {
				if (report.equalsIgnoreCase(reports[i])) {
					Criteria criteria = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"), ldapName, QueryConstants.EQUAL, false);
					criteria = criteria.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "OBJECT_ID"), objectId(i), QueryConstants.EQUAL));
					criteria = criteria.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "TABLE_NAME"), tableArray[i], QueryConstants.NOT_EQUAL));
					if (!CommonUtil.getPersistence().get("ADSMAttributeDetails", criteria).isEmpty()) {
						return reports[i];
					}
				}
			}
		}
		return "";
	}

	/** The ADSMObjectClasses id of the object class of index i. */
	private static Integer objectId(int i) {
		return new Integer[] { 1, 2, 3, 4, 5 }[i];
	}

	/**
	 * Whether an attribute of the tables (ADSMAttributeDetails) other than ldapName's own (null: any)
	 * is already shown under the display name.
	 */
	public static boolean isColumnNameDuplicate(String displayName, ArrayList<String> tables, String ldapName) throws Exception {
		if (tables.isEmpty()) {
			return false;
		}
		Criteria criteria = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_DISP_NAME"), displayName, QueryConstants.EQUAL, false);
		criteria = criteria.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "TABLE_NAME"), tables.toArray(), QueryConstants.IN));
		if (ldapName != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"), ldapName, QueryConstants.NOT_EQUAL, false));
		}
		return !CommonUtil.getPersistence().get("ADSMAttributeDetails", criteria).isEmpty();
	}

	/**
	 * Adds the custom attribute of fieldDetails (displayName, ldapName, dataType, associatedTables,
	 * forReports, mgmtAction) with its report categories; answers the roles whose permissions
	 * changed (none: a new attribute is in no role yet).
	 */
	public static ArrayList<Long> addCustomFields(Long loginId, HashMap fieldDetails, String enablePII) throws Exception {
		DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
		Row row = new Row(FIELDS);
		setFieldColumns(row, fieldDetails, enablePII);
		dataObject.addRow(row);
		addCategories(dataObject, row, fieldDetails);
		CommonUtil.getPersistence().add(dataObject);
		return new ArrayList<Long>();
	}

	/** Updates the custom attribute fieldId from fieldDetails, its report categories replaced. */
	public static ArrayList<Long> updateCustomFields(Long loginId, HashMap fieldDetails, Long fieldId, String enablePII) throws Exception {
		DataObject dataObject = CommonUtil.getPersistence().get(FIELDS, new Criteria(Column.getColumn(FIELDS, "FIELD_ID"), fieldId, QueryConstants.EQUAL));
		if (dataObject.isEmpty()) {
			throw new IllegalArgumentException("No custom attribute " + fieldId);
		}
		Row row = dataObject.getFirstRow(FIELDS);
		setFieldColumns(row, fieldDetails, enablePII);
		dataObject.updateRow(row);
		CommonUtil.getPersistence().update(dataObject);
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(IDS, "FIELD_ID"), fieldId, QueryConstants.EQUAL));
		DataObject ids = CommonUtil.getPersistence().constructDataObject();
		addCategories(ids, row, fieldDetails);
		if (!ids.isEmpty()) {
			CommonUtil.getPersistence().add(ids);
		}
		return new ArrayList<Long>();
	}

	private static void setFieldColumns(Row row, HashMap fieldDetails, String enablePII) {
		row.set("DISPLAY_NAME", fieldDetails.get("displayName"));
		row.set("LDAP_NAME", fieldDetails.get("ldapName"));
		row.set("DATA_TYPE", fieldDetails.get("dataType"));
		row.set("FOR_REPORTS", fieldDetails.get("forReports"));
		row.set("MGMT_ACTIONS", fieldDetails.get("mgmtAction"));
		row.set("IS_PII", Boolean.valueOf(enablePII));
	}

	private static void addCategories(DataObject dataObject, Row field, HashMap fieldDetails) throws Exception {
		ArrayList tables = (ArrayList) fieldDetails.get("associatedTables");
		for (int i = 0; i < tableArray.length; i++) {
			if (tables != null && tables.contains(tableArray[i])) {
				Row id = new Row(IDS);
				id.set("FIELD_ID", field.get("FIELD_ID"));
				id.set("CATEGORY_ID", categoryIds[i]);
				dataObject.addRow(id);
			}
		}
	}

	/** The LDAP name of the custom attribute, or null when there is none. */
	public static String getFieldLDAPName(Long fieldId) throws Exception {
		DataObject dataObject = CommonUtil.getPersistence().get(FIELDS, new Criteria(Column.getColumn(FIELDS, "FIELD_ID"), fieldId, QueryConstants.EQUAL));
		return dataObject.isEmpty() ? null : (String) dataObject.getFirstRow(FIELDS).get("LDAP_NAME");
	}

	/** Deletes the custom attribute and its report categories; answers the message key of the outcome. */
	public static String deleteCustomFields(Long fieldId) {
		try {
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(IDS, "FIELD_ID"), fieldId, QueryConstants.EQUAL));
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(FIELDS, "FIELD_ID"), fieldId, QueryConstants.EQUAL));
			return "admp.CustomFields.custom_fields.successfully_deleted";
		} catch (Exception e) {
			logger.log(Level.WARNING, "The custom attribute " + fieldId + " was not deleted", e);
			return "admp.CustomFields.custom_fields.error_while_deleting";
		}
	}

	/** Whether the content names a personal-data custom attribute as a macro (%name% or %ad.name%). */
	public static boolean containsPIIAttribute(String content) throws Exception {
		if (content == null || content.isEmpty()) {
			return false;
		}
		String text = content.toLowerCase();
		Iterator it = CommonUtil.getPersistence().get(FIELDS, new Criteria(Column.getColumn(FIELDS, "IS_PII"), Boolean.TRUE, QueryConstants.EQUAL)).getRows(FIELDS);
		while (it.hasNext()) {
			String ldapName = ((String) ((Row) it.next()).get("LDAP_NAME")).toLowerCase();
			if (text.contains("%" + ldapName + "%") || text.contains("%ad." + ldapName + "%")) {
				return true;
			}
		}
		return false;
	}
}
