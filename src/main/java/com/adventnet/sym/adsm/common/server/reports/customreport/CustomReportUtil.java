package com.adventnet.sym.adsm.common.server.reports.customreport;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Custom reports (and the dynamic group rules kept as custom reports). A custom report's inputs
 * are stored as JSON in ADSMCustomReportInputs: the object types it lists (selectObjectTypes),
 * per type an LDAP query (ldapQueries, by object id) and column filters (ldapFilterDetails:
 * objectId, filters), the quick filters per type (reportDataList: objectId, rfConfig), and the
 * objects always included or excluded (includeDetails, excludeDetails: GUID to name). A column
 * filter names an attribute (attribId), a match (matchCriteriaId, see MATCH_CRITERIA) and its
 * value(s).
 */
public class CustomReportUtil {

	private static Logger reportLogger = Logger.getLogger("ReportLogger");

	static final String INPUTS = "ADSMCustomReportInputs";

	/**
	 * Match criteria ids: equals, not equals, contains, starts with, ends with, is present, is not
	 * present.
	 */
	private static final int EQUALS = 1, NOT_EQUALS = 2, CONTAINS = 3, STARTS_WITH = 4, ENDS_WITH = 5, PRESENT = 6, NOT_PRESENT = 7;

	/**
	 * The stored inputs of the report, or null when it has none.
	 */
	static Row getInputsRow(Integer reportId) throws Exception {
		DataObject dataObject = CommonUtil.getPersistence().get(INPUTS, new Criteria(Column.getColumn(INPUTS, "REPORT_ID"), reportId, QueryConstants.EQUAL));
		return dataObject.isEmpty() ? null : dataObject.getFirstRow(INPUTS);
	}

	private static JSONObject getInputs(Integer reportId) throws Exception {
		Row row = getInputsRow(reportId);
		return row == null || row.get("INPUT_DATA") == null ? new JSONObject() : new JSONObject((String) row.get("INPUT_DATA"));
	}

	public static boolean isCustomReport(Integer reportId) {
		try {
			return reportId != null && getInputsRow(reportId) != null;
		} catch (Exception e) {
			reportLogger.log(Level.SEVERE, "Could not read report " + reportId, e);
		}
		return false;
	}

	/**
	 * The report's stored inputs, by input name.
	 */
	public static Hashtable<String, Object> getReportDetails(Integer reportId) {
		Hashtable<String, Object> details = new Hashtable<String, Object>();
		try {
			JSONObject inputs = getInputs(reportId);
			for (String key : inputs.keySet()) {
				details.put(key, inputs.get(key));
			}
		} catch (Exception e) {
			reportLogger.log(Level.SEVERE, "Could not read the inputs of report " + reportId, e);
		}
		return details;
	}

	/**
	 * The object class ids the report lists.
	 */
	public static ArrayList getObjectIds(Integer reportId) {
		ArrayList objectIds = new ArrayList();
		try {
			JSONArray types = getInputs(reportId).optJSONArray("selectObjectTypes");
			if (types != null) {
				for (int i = 0; i < types.length(); i++) {
					objectIds.add(types.getInt(i));
				}
			}
		} catch (Exception e) {
			reportLogger.log(Level.SEVERE, "Could not read the object types of report " + reportId, e);
		}
		return objectIds;
	}

	public static Long getCreatedBy(Integer reportId, AdventNetResourceBundle rb) {
		try {
			Row row = getInputsRow(reportId);
			return row == null ? null : (Long) row.get("LOGIN_ID");
		} catch (Exception e) {
			reportLogger.log(Level.SEVERE, "Could not read report " + reportId, e);
		}
		return null;
	}

	/**
	 * The creator, the administrator and the technicians it is shared with in full may change the
	 * report.
	 */
	public static boolean hasFullPermission(Integer reportId, Long loginId) {
		return hasPermission(reportId, loginId, true);
	}

	/**
	 * The creator, the administrator and the technicians it is shared with may run it.
	 */
	public static boolean hasReadPermission(Integer reportId, Long loginId) {
		return hasPermission(reportId, loginId, false);
	}

	private static boolean hasPermission(Integer reportId, Long loginId, boolean full) {
		if (loginId == null) {
			return false;
		}
		if (loginId.equals(CommonUtil.ADMIN_LOGIN_ID) || loginId.equals(getCreatedBy(reportId, null))) {
			return true;
		}
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSMCustomReportShare", "REPORT_ID"), reportId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSMCustomReportShare", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMCustomReportShare", criteria);
			if (!dataObject.isEmpty()) {
				return !full || Boolean.TRUE.equals(dataObject.getFirstRow("ADSMCustomReportShare").get("FULL_PERMISSION"));
			}
		} catch (Exception e) {
			reportLogger.log(Level.SEVERE, "Could not read the sharing of report " + reportId, e);
		}
		return false;
	}

	/**
	 * The LDAP search of the report's stored inputs in the given domains.
	 */
	public static String getSearchString(Hashtable<String, Object> reportDetails, ArrayList<String> domainList, Long loginId, AdventNetResourceBundle rb) {
		JSONObject inputs = new JSONObject();
		for (String key : reportDetails.keySet()) {
			inputs.put(key, reportDetails.get(key));
		}
		JSONArray types = inputs.optJSONArray("selectObjectTypes");
		JSONObject rfConfig = new JSONObject().put("reportDataList", inputs.optJSONArray("reportDataList") != null ? inputs.getJSONArray("reportDataList") : new JSONArray());
		if (types != null) {
			rfConfig.put("selectObjectTypes", types);
		}
		return getSearchString(inputs.optJSONObject("ldapQueries") != null ? inputs.getJSONObject("ldapQueries") : new JSONObject(),
				inputs.optJSONArray("ldapFilterDetails") != null ? inputs.getJSONArray("ldapFilterDetails") : new JSONArray(), rfConfig, domainList, loginId, rb,
				inputs.optJSONObject("excludeDetails") != null ? inputs.getJSONObject("excludeDetails") : new JSONObject(),
				inputs.optJSONObject("includeDetails") != null ? inputs.getJSONObject("includeDetails") : new JSONObject());
	}

	/**
	 * The LDAP search of a rule: the objects of each type (those of ldapQueries when rfConfig
	 * names no types) that meet the type's LDAP query and column filters, or that are included,
	 * less those excluded.
	 */
	public static String getSearchString(JSONObject ldapQueries, JSONArray ldapFilterDetails, JSONObject rfConfig, ArrayList<String> domainList, Long loginId, AdventNetResourceBundle rb, JSONObject excludeDetails, JSONObject includeDetails) {
		ArrayList<Integer> objectIds = new ArrayList<Integer>();
		JSONArray types = rfConfig.optJSONArray("selectObjectTypes");
		if (types != null) {
			for (int i = 0; i < types.length(); i++) {
				objectIds.add(types.getInt(i));
			}
		} else {
			for (String key : ldapQueries.keySet()) {
				objectIds.add(Integer.valueOf(key));
			}
		}
		StringBuilder any = new StringBuilder();
		for (Integer objectId : objectIds) {
			StringBuilder type = new StringBuilder("(&").append(getObjectClassFilter(objectId));
			String ldapQuery = ldapQueries.optString(objectId.toString(), "").trim();
			if (!ldapQuery.isEmpty()) {
				type.append(ldapQuery.startsWith("(") ? ldapQuery : "(" + ldapQuery + ")");
			}
			for (int i = 0; i < ldapFilterDetails.length(); i++) {
				JSONObject filterProp = ldapFilterDetails.getJSONObject(i);
				if (filterProp.getInt("objectId") == objectId) {
					type.append(getColumnFiltersQuery(filterProp.getJSONArray("filters")));
				}
			}
			any.append(type).append(')');
		}
		for (String guid : includeDetails.keySet()) {
			String dn = ObjectUVHCache.getInstance().getDnFromGuid(guid);
			if (dn != null) {
				any.append("(distinguishedName=").append(escape(dn)).append(')');
			}
		}
		StringBuilder search = new StringBuilder("(&(|").append(any).append(')');
		for (String guid : excludeDetails.keySet()) {
			String dn = ObjectUVHCache.getInstance().getDnFromGuid(guid);
			if (dn != null) {
				search.append("(!(distinguishedName=").append(escape(dn)).append("))");
			}
		}
		return search.append(')').toString();
	}

	private static String getObjectClassFilter(Integer objectId) {
		ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClass(objectId);
		String name = objectClass.getObjectClass();
		if ("user".equalsIgnoreCase(name)) {
			return "(objectCategory=person)(objectClass=user)";
		}
		return "(objectClass=" + name + ")";
	}

	/**
	 * The LDAP form of column filters: each names an attribute, a match and its value, and joins
	 * the filters before it by its processMatchCriteria (AND or OR).
	 */
	private static String getColumnFiltersQuery(JSONArray filters) {
		String query = "";
		for (int i = 0; i < filters.length(); i++) {
			JSONObject filter = filters.getJSONObject(i);
			Properties attribute = ReportAttributeHandler.getAttributeProp(filter.getInt("attribId"));
			if (attribute == null) {
				continue;
			}
			String ldapName = attribute.getProperty("ATTRIB_LDAP_NAME");
			ArrayList<AdmpInput> inputs = getFilterInputList(filter);
			String value = inputs.isEmpty() ? "" : escape(inputs.get(0).getValue());
			String condition;
			switch (filter.getInt("matchCriteriaId")) {
			case NOT_EQUALS:
				condition = "(!(" + ldapName + "=" + value + "))";
				break;
			case CONTAINS:
				condition = "(" + ldapName + "=*" + value + "*)";
				break;
			case STARTS_WITH:
				condition = "(" + ldapName + "=" + value + "*)";
				break;
			case ENDS_WITH:
				condition = "(" + ldapName + "=*" + value + ")";
				break;
			case PRESENT:
				condition = "(" + ldapName + "=*)";
				break;
			case NOT_PRESENT:
				condition = "(!(" + ldapName + "=*))";
				break;
			default:
				condition = "(" + ldapName + "=" + value + ")";
			}
			if (query.isEmpty()) {
				query = condition;
			} else {
				query = ("OR".equalsIgnoreCase(filter.optString("processMatchCriteria")) ? "(|" : "(&") + query + condition + ")";
			}
		}
		return query;
	}

	/**
	 * Escapes the characters that LDAP filters reserve.
	 */
	private static String escape(String value) {
		StringBuilder escaped = new StringBuilder();
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\': escaped.append("\\5c"); break;
			case '*': escaped.append("\\2a"); break;
			case '(': escaped.append("\\28"); break;
			case ')': escaped.append("\\29"); break;
			case '\0': escaped.append("\\00"); break;
			default: escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/**
	 * The values of a column filter: its "values" (each an input as JSON), or its single
	 * "value".
	 */
	public static ArrayList<AdmpInput> getFilterInputList(JSONObject filter) {
		ArrayList<AdmpInput> inputs = new ArrayList<AdmpInput>();
		JSONArray values = filter.optJSONArray("values");
		if (values != null) {
			for (int i = 0; i < values.length(); i++) {
				inputs.add(new AdmpInput(values.getJSONObject(i)));
			}
		} else {
			inputs.add(new AdmpInput("value", filter.optString("value", ""), false));
		}
		return inputs;
	}

	/**
	 * The quick filters of a report's rfConfig as text: "attribute: value" for each, joined by
	 * ", "; "" when it has none.
	 */
	public static String getDetailedReportInfo(JSONObject rfConfig, AdventNetResourceBundle rb) {
		JSONArray filters = rfConfig.optJSONArray("filters");
		if (filters == null) {
			return "";
		}
		ArrayList<String> parts = new ArrayList<String>();
		for (int i = 0; i < filters.length(); i++) {
			JSONObject filter = filters.getJSONObject(i);
			Properties attribute = ReportAttributeHandler.getAttributeProp(filter.optInt("attribId"));
			String name = attribute == null ? String.valueOf(filter.opt("attribId")) : rb.getString(attribute.getProperty("ATTRIB_DISPLAY_NAME", attribute.getProperty("ATTRIB_LDAP_NAME")));
			parts.add(name + ": " + filter.optString("value"));
		}
		return String.join(", ", parts);
	}

	/**
	 * The rule of a report as its screen's tabs show it: per object type (tabList, or the
	 * report's types) its name (TAB_NAME), LDAP query, column filters and quick filters, with the
	 * included and excluded objects and the database-level filters of each type.
	 */
	public static JSONObject getReportDetailsUpdatedTabList(HttpServletRequest request, Integer reportId, Long loginId, JSONArray tabList, ArrayList domainList, AdventNetResourceBundle rb) {
		JSONObject details = new JSONObject();
		JSONArray updatedTabList = new JSONArray();
		JSONArray dbFilterDetails = new JSONArray();
		try {
			JSONObject inputs = getInputs(reportId);
			JSONObject ldapQueries = inputs.optJSONObject("ldapQueries") != null ? inputs.getJSONObject("ldapQueries") : new JSONObject();
			JSONArray ldapFilterDetails = inputs.optJSONArray("ldapFilterDetails") != null ? inputs.getJSONArray("ldapFilterDetails") : new JSONArray();
			JSONArray reportDataList = inputs.optJSONArray("reportDataList") != null ? inputs.getJSONArray("reportDataList") : new JSONArray();
			ArrayList objectIds = getObjectIds(reportId);
			if (tabList != null && tabList.length() > 0) {
				objectIds = new ArrayList();
				for (int i = 0; i < tabList.length(); i++) {
					Object entry = tabList.get(i);
					objectIds.add(entry instanceof JSONObject ? ((JSONObject) entry).getInt("objectId") : tabList.getInt(i));
				}
			}
			for (Object objectId : objectIds) {
				Integer id = (Integer) objectId;
				JSONObject tab = new JSONObject();
				tab.put("objectId", id);
				tab.put("TAB_NAME", DirectoryObjectAPI.getInstance().getObjectClass(id).getObjectClass());
				tab.put("ldapQuery", ldapQueries.optString(id.toString(), "-"));
				JSONArray filters = new JSONArray();
				for (int i = 0; i < ldapFilterDetails.length(); i++) {
					if (ldapFilterDetails.getJSONObject(i).getInt("objectId") == id) {
						filters = ldapFilterDetails.getJSONObject(i).getJSONArray("filters");
					}
				}
				String ldapFilter = getColumnFiltersQuery(filters);
				tab.put("ldapFilter", ldapFilter.isEmpty() ? "-" : ldapFilter);
				String quickFilter = "-";
				for (int i = 0; i < reportDataList.length(); i++) {
					JSONObject entry = reportDataList.getJSONObject(i);
					if (entry.getInt("objectId") == id && entry.optJSONObject("rfConfig") != null) {
						String text = getDetailedReportInfo(entry.getJSONObject("rfConfig"), rb);
						quickFilter = text.isEmpty() ? "-" : text;
					}
				}
				tab.put("quickFilter", quickFilter);
				updatedTabList.put(tab);
				dbFilterDetails.put(new JSONObject().put("objectId", id).put("filters", filters));
			}
			details.put("includeDetails", inputs.optJSONObject("includeDetails") != null ? inputs.getJSONObject("includeDetails") : new JSONObject());
			details.put("excludeDetails", inputs.optJSONObject("excludeDetails") != null ? inputs.getJSONObject("excludeDetails") : new JSONObject());
		} catch (Exception e) {
			reportLogger.log(Level.SEVERE, "Could not read the rule of report " + reportId, e);
		}
		details.put("updatedTabList", updatedTabList);
		details.put("dbFilterDetails", dbFilterDetails);
		return details;
	}

	public static JSONObject getReportDetailsUpdatedTabList(Integer reportId, Long loginId, JSONArray tabList, ArrayList domainList, AdventNetResourceBundle rb) {
		return getReportDetailsUpdatedTabList(null, reportId, loginId, tabList, domainList, rb);
	}

	/**
	 * The database form of column filters over the synced tables: the criteria (dbFilterCriteria)
	 * and the tables it reads (added to tableNames). Filters on group membership are kept apart
	 * (memberbasedCritList, isMembersBasedListPresent, and which of memberOf or members in
	 * isMemberOfOrMembers).
	 */
	public static HashMap getDBlevelFilterCriteria(JSONArray filters, ArrayList tableNames, AdventNetResourceBundle rb) {
		HashMap result = new HashMap();
		Criteria criteria = null;
		ArrayList memberBasedCriteria = new ArrayList();
		String isMemberOfOrMembers = "";
		for (int i = 0; i < filters.length(); i++) {
			JSONObject filter = filters.getJSONObject(i);
			Properties attribute = ReportAttributeHandler.getAttributeProp(filter.getInt("attribId"));
			if (attribute == null) {
				continue;
			}
			String table = attribute.getProperty("TABLE_NAME");
			Column column = Column.getColumn(table, attribute.getProperty("ATTRIB_COLUMN_NAME"));
			ArrayList<AdmpInput> inputs = getFilterInputList(filter);
			String value = inputs.isEmpty() ? "" : inputs.get(0).getValue();
			Criteria condition;
			switch (filter.getInt("matchCriteriaId")) {
			case NOT_EQUALS: condition = new Criteria(column, value, QueryConstants.NOT_EQUAL); break;
			case CONTAINS: condition = new Criteria(column, value, QueryConstants.CONTAINS); break;
			case STARTS_WITH: condition = new Criteria(column, value, QueryConstants.STARTS_WITH); break;
			case ENDS_WITH: condition = new Criteria(column, value, QueryConstants.ENDS_WITH); break;
			case PRESENT: condition = new Criteria(column, null, QueryConstants.NOT_EQUAL); break;
			case NOT_PRESENT: condition = new Criteria(column, null, QueryConstants.EQUAL); break;
			default: condition = new Criteria(column, value, QueryConstants.EQUAL);
			}
			String ldapName = attribute.getProperty("ATTRIB_LDAP_NAME");
			if ("memberOf".equalsIgnoreCase(ldapName) || "member".equalsIgnoreCase(ldapName)) {
				memberBasedCriteria.add(condition);
				isMemberOfOrMembers = ldapName;
			} else {
				criteria = criteria == null ? condition : ("OR".equalsIgnoreCase(filter.optString("processMatchCriteria")) ? criteria.or(condition) : criteria.and(condition));
			}
			if (tableNames != null && !tableNames.contains(table)) {
				tableNames.add(table);
			}
		}
		result.put("dbFilterCriteria", criteria);
		result.put("isMemberOfOrMembers", isMemberOfOrMembers);
		result.put("memberbasedCritList", memberBasedCriteria);
		result.put("isMembersBasedListPresent", !memberBasedCriteria.isEmpty());
		return result;
	}

	/**
	 * The columns the login chose for one object type of the report, or else the report's default
	 * view of that type.
	 */
	public static ArrayList getViewColumnIds(Long loginId, Integer reportId, Integer objectId) {
		ArrayList ids = new ArrayList();
		for (Object attribute : ReportAttributeHandler.getInstance().getViewColumn(reportId, loginId)) {
			Properties props = (Properties) attribute;
			Object attributeObjectId = props.get("OBJECT_ID");
			if (attributeObjectId == null || attributeObjectId.equals(objectId)) {
				ids.add(props.get("ATTRIB_ID"));
			}
		}
		return ids;
	}

	public static ArrayList getViewColumns(ArrayList attributeIds, AdventNetResourceBundle rb) {
		ArrayList columns = new ArrayList();
		for (Object attributeId : attributeIds) {
			Properties attribute = ReportAttributeHandler.getAttributeProp((Integer) attributeId);
			if (attribute != null) {
				columns.add(attribute);
			}
		}
		return columns;
	}

	/**
	 * A custom report run over several domain controllers keeps one row per object: the criteria
	 * pass unchanged, as the result table holds no per-controller rows.
	 */
	public static Criteria getMultiDCReportFilterCriteria(Criteria criteria, long generationId, Integer reportId, Integer objectId, AdventNetResourceBundle rb) {
		return criteria;
	}

	/**
	 * Replaces, for an attribute whose values are object DNs, each input DN by the object's GUID.
	 */
	public static void changeDNToGuid(ArrayList<AdmpInput> inputs, Integer attributeId, int matchCriteriaId) {
		if (!isDNAttribute(attributeId)) {
			return;
		}
		for (AdmpInput input : inputs) {
			Long uniqueId = ObjectUVHCache.getInstance().getUniqueIdFromDNString(input.getValue());
			String guid = uniqueId == null ? null : ObjectUVHCache.getInstance().getGuid(uniqueId);
			if (guid != null) {
				input.setValue(guid);
			}
		}
	}

	/**
	 * Replaces, for an attribute whose values are object DNs, each input GUID by the object's DN.
	 */
	public static void changeGuidToDn(ArrayList<AdmpInput> inputs, Integer attributeId, Integer matchCriteriaId) {
		if (!isDNAttribute(attributeId)) {
			return;
		}
		for (AdmpInput input : inputs) {
			String dn = ObjectUVHCache.getInstance().getDnFromGuid(input.getValue());
			if (dn != null) {
				input.setValue(dn);
			}
		}
	}

	private static boolean isDNAttribute(Integer attributeId) {
		Properties attribute = attributeId == null ? null : ReportAttributeHandler.getAttributeProp(attributeId);
		String ldapName = attribute == null ? "" : attribute.getProperty("ATTRIB_LDAP_NAME", "");
		return ldapName.equalsIgnoreCase("manager") || ldapName.equalsIgnoreCase("member") || ldapName.equalsIgnoreCase("memberOf") || ldapName.equalsIgnoreCase("managedBy") || ldapName.equalsIgnoreCase("distinguishedName");
	}
}
