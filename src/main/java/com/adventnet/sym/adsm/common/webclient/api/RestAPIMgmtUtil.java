package com.adventnet.sym.adsm.common.webclient.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.admin.SearchProfileHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helpers of the REST API v2 handlers: the attributes and columns a call asks for (fields), the
 * order it asks for (sort: comma-separated fields, each descending when it starts with "-"), the
 * OUs a technician may act on per domain, and the data sync a call may ask for first.
 */
public class RestAPIMgmtUtil {

	private static Logger out = Logger.getLogger("APILogger");

	/**
	 * The delegated OUs (each with its exclude-child flag) of the action in each domain: null for a
	 * domain where the technician may not do it; an empty map where he is not restricted.
	 */
	public static Map<String, HashMap> getDomainVsOUMapForAction(ArrayList<String> domainList, Long loginId, ADMPAuthObject authObject, boolean isExcludeChildOU, Long actionId) {
		Map<String, HashMap> domainVsOUs = new LinkedHashMap<String, HashMap>();
		ADMPAuthObject auth = authObject != null ? authObject : new ADMPAuthObject(loginId);
		for (String domainName : domainList) {
			HashMap ouMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, actionId, auth);
			if (ouMap != null && isExcludeChildOU) {
				for (Object ou : ouMap.keySet()) {
					ouMap.put(ou, Boolean.TRUE);
				}
			}
			domainVsOUs.put(domainName, ouMap);
		}
		return domainVsOUs;
	}

	/** The token with all but its last four characters masked, for audits. */
	public static String getMaskedAuthToken(String authToken) {
		if (authToken == null || authToken.length() <= 4) {
			return "****";
		}
		StringBuilder masked = new StringBuilder();
		for (int i = 0; i < authToken.length() - 4; i++) {
			masked.append('*');
		}
		return masked.append(authToken.substring(authToken.length() - 4)).toString();
	}

	/**
	 * The attributes of the search profile for the object type that the call asks for: those
	 * whose keyColumnName value (ATTRIB_LDAP_NAME by default) is among the comma-separated fields,
	 * or all of them when fields is not given.
	 */
	public static ArrayList<Properties> getSelectAttribList(String fields, Long searchProfileId, Integer objectId, String keyColumnName) {
		ArrayList<Properties> attributes = SearchProfileHandler.getSPAttributeList("ADSMSPSearchColumns", searchProfileId, objectId);
		if (fields == null || fields.trim().isEmpty()) {
			return attributes;
		}
		String key = keyColumnName != null ? keyColumnName : "ATTRIB_LDAP_NAME";
		ArrayList<Properties> selected = new ArrayList<Properties>();
		for (String field : fields.split(",")) {
			for (Properties attribute : attributes) {
				if (field.trim().equalsIgnoreCase(attribute.getProperty(key)) && !selected.contains(attribute)) {
					selected.add(attribute);
				}
			}
		}
		return selected;
	}

	/**
	 * The columns of the table for the comma-separated fields (names of availableColumns): under
	 * "columns" the columns, under "columnNames" the fields' names, in the order asked; a field
	 * not available is left out.
	 */
	public static HashMap getSelectColumnList(String fields, String tableName, HashMap<String, String> availableColumns) {
		HashMap selected = new HashMap();
		List<Column> columns = new ArrayList<Column>();
		List<String> columnNames = new ArrayList<String>();
		for (String field : fields.split(",")) {
			String column = availableColumns.get(field.trim());
			if (column != null && !columnNames.contains(field.trim())) {
				columns.add(Column.getColumn(tableName, column, field.trim()));
				columnNames.add(field.trim());
			}
		}
		selected.put("columns", columns);
		selected.put("columnNames", columnNames);
		return selected;
	}

	/** The order of the sort fields (names of availableColumns) on the table's columns. */
	public static List<SortColumn> getSortColumnCriteria(String sort, String tableName, HashMap<String, String> availableColumns) {
		List<SortColumn> sortColumns = new ArrayList<SortColumn>();
		if (sort == null || sort.trim().isEmpty()) {
			return sortColumns;
		}
		for (String field : sort.split(",")) {
			field = field.trim();
			boolean ascending = !field.startsWith("-");
			String column = availableColumns.get(ascending ? field : field.substring(1));
			if (column != null) {
				sortColumns.add(new SortColumn(Column.getColumn(tableName, column), ascending));
			}
		}
		return sortColumns;
	}

	/**
	 * The order of the sort fields (LDAP names of the object class's attributes) on the columns
	 * that hold them.
	 */
	public static List<SortColumn> getSortColumnCriteria(String sort, String objectClass) {
		List<SortColumn> sortColumns = new ArrayList<SortColumn>();
		if (sort == null || sort.trim().isEmpty()) {
			return sortColumns;
		}
		try {
			DataObject objectClasses = CommonUtil.getPersistence().get("ADSMObjectClasses", new Criteria(Column.getColumn("ADSMObjectClasses", "OBJECT_CLASS"), objectClass, 0, false));
			if (objectClasses.isEmpty()) {
				return sortColumns;
			}
			Object objectId = objectClasses.getFirstValue("ADSMObjectClasses", "OBJECT_ID");
			for (String field : sort.split(",")) {
				field = field.trim();
				boolean ascending = !field.startsWith("-");
				String ldapName = ascending ? field : field.substring(1);
				Criteria criteria = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"), ldapName, 0, false);
				criteria = criteria.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "OBJECT_ID"), objectId, 0));
				DataObject attribute = CommonUtil.getPersistence().get("ADSMAttributeDetails", criteria);
				if (!attribute.isEmpty()) {
					sortColumns.add(new SortColumn(Column.getColumn((String) attribute.getFirstValue("ADSMAttributeDetails", "TABLE_NAME"), (String) attribute.getFirstValue("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME")), ascending));
				}
			}
		} catch (Exception e) {
			out.log(Level.WARNING, "The sort of " + objectClass + " could not be read", e);
		}
		return sortColumns;
	}

	/**
	 * When the call asks for fresh data (refresh), syncs the objects of the report's kind
	 * (syncReportId: User, Group, Computer, ...) of each domain from the directory before they are
	 * read.
	 */
	public static void syncData(Boolean refresh, ArrayList<String> domainList, String syncReportId, ArrayList<Properties> selectAttribList, List<Properties> searchAttribList, String filter) {
		if (!Boolean.TRUE.equals(refresh) || syncReportId == null) {
			return;
		}
		for (String domainName : domainList) {
			DomainHandler.updateDomainDatas(domainName, CommonUtil.ADMIN_LOGIN_ID, new String[] { syncReportId }, true);
		}
	}
}
