package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The attributes that reports show and the sync writes (ADSMAttributeDetails: LDAP name, column,
 * table, object type, ...), the attributes of each report (ADSMReportAttributes: the default view,
 * the attributes a management report modifies, the index fields) and the columns each login chose
 * to see (ADSMReportViewColumns). An attribute is handed out as a Properties of its row's columns.
 * The attribute definitions are read once.
 */
public class ReportAttributeHandler {

	private static Logger reportLogger = Logger.getLogger("ReportLogger");
	private static ReportAttributeHandler reportAttributeHandler = null;

	private static final String ATTRIBUTES = "ADSMAttributeDetails";
	private static final String REPORT_ATTRIBUTES = "ADSMReportAttributes";
	private static final String VIEW_COLUMNS = "ADSMReportViewColumns";

	private LinkedHashMap<Integer, Properties> attributes = null;
	private Random random = new Random();

	public static synchronized ReportAttributeHandler getInstance() {
		if (reportAttributeHandler == null) {
			reportAttributeHandler = new ReportAttributeHandler();
		}
		return reportAttributeHandler;
	}

	/**
	 * Every attribute by id, in id order, read on first use.
	 */
	private synchronized LinkedHashMap<Integer, Properties> getAllAttributes() {
		if (attributes == null) {
			LinkedHashMap<Integer, Properties> all = new LinkedHashMap<Integer, Properties>();
			try {
				SelectQuery query = new SelectQueryImpl(Table.getTable(ATTRIBUTES));
				query.addSelectColumn(Column.getColumn(ATTRIBUTES, "*"));
				query.addSortColumn(new SortColumn(Column.getColumn(ATTRIBUTES, "ATTRIB_ID"), true));
				DataObject dataObject = CommonUtil.getPersistence().get(query);
				Iterator it = dataObject.getRows(ATTRIBUTES);
				while (it.hasNext()) {
					Properties attribute = toProperties((Row) it.next());
					all.put((Integer) attribute.get("ATTRIB_ID"), attribute);
				}
				attributes = all;
			} catch (Exception e) {
				reportLogger.log(Level.SEVERE, "Could not read the attribute definitions", e);
			}
		}
		return attributes != null ? attributes : new LinkedHashMap<Integer, Properties>();
	}

	private static Properties toProperties(Row row) {
		Properties props = new Properties();
		for (Object column : row.getColumns()) {
			Object value = row.get((String) column);
			if (value != null) {
				props.put(column, value);
			}
		}
		return props;
	}

	/**
	 * A copy of the attribute, so that callers may change it, or null for an unknown id.
	 */
	public static Properties getAttributeProp(int attributeId) {
		Properties attribute = getInstance().getAllAttributes().get(attributeId);
		return attribute == null ? null : (Properties) attribute.clone();
	}

	/**
	 * The report's attribute rows (ADSMReportAttributes), by attribute id in priority order.
	 */
	private LinkedHashMap<Integer, Row> getReportAttributeRows(Integer reportId) {
		LinkedHashMap<Integer, Row> rows = new LinkedHashMap<Integer, Row>();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable(REPORT_ATTRIBUTES));
			query.addSelectColumn(Column.getColumn(REPORT_ATTRIBUTES, "*"));
			query.setCriteria(new Criteria(Column.getColumn(REPORT_ATTRIBUTES, "REPORT_ID"), reportId, QueryConstants.EQUAL));
			query.addSortColumn(new SortColumn(Column.getColumn(REPORT_ATTRIBUTES, "PRIORITY"), true));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator it = dataObject.getRows(REPORT_ATTRIBUTES);
			while (it.hasNext()) {
				Row row = (Row) it.next();
				rows.put((Integer) row.get("ATTRIB_ID"), row);
			}
		} catch (Exception e) {
			reportLogger.log(Level.SEVERE, "Could not read the attributes of report " + reportId, e);
		}
		return rows;
	}

	private ArrayList<Properties> copies(Iterable<Integer> attributeIds) {
		ArrayList<Properties> list = new ArrayList<Properties>();
		for (Integer attributeId : attributeIds) {
			Properties attribute = getAllAttributes().get(attributeId);
			if (attribute != null) {
				list.add((Properties) attribute.clone());
			}
		}
		return list;
	}

	/**
	 * The id of the object type, or null when the type is not a known object class.
	 */
	private Integer getObjectId(String objType) {
		if (objType == null) {
			return null;
		}
		try {
			ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClass(objType);
			return objectClass != null ? objectClass.getId() : null;
		} catch (Exception e) {
			return null;
		}
	}

	private ArrayList getAttributes(String tableName, String objType, ArrayList ldapNames, Integer reportId, boolean checkObjectType) {
		Integer objectId = checkObjectType ? getObjectId(objType) : null;
		java.util.Set<Integer> reportAttributes = reportId != null ? getReportAttributeRows(reportId).keySet() : null;
		ArrayList list = new ArrayList();
		for (Properties attribute : getAllAttributes().values()) {
			if (tableName != null && !tableName.equalsIgnoreCase(attribute.getProperty("TABLE_NAME"))) {
				continue;
			}
			if (objectId != null && attribute.get("OBJECT_ID") != null && !objectId.equals(attribute.get("OBJECT_ID"))) {
				continue;
			}
			if (ldapNames != null && !containsIgnoreCase(ldapNames, attribute.getProperty("ATTRIB_LDAP_NAME"))) {
				continue;
			}
			if (reportAttributes != null && !reportAttributes.contains(attribute.get("ATTRIB_ID"))) {
				continue;
			}
			list.add(attribute.clone());
		}
		return list;
	}

	private static boolean containsIgnoreCase(ArrayList values, String value) {
		for (Object item : values) {
			if (item != null && item.toString().equalsIgnoreCase(value)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Every attribute stored in the table.
	 */
	public ArrayList getAttributes(String tableName) {
		return getAttributes(tableName, null, null, null, false);
	}

	/**
	 * The report's attributes stored in the table.
	 */
	public ArrayList getAttributes(String tableName, Integer reportId) {
		return getAttributes(tableName, null, null, reportId, false);
	}

	/**
	 * The attributes of the object type stored in the table; every attribute of the table when
	 * the type is not an object class.
	 */
	public ArrayList getAttributes(String tableName, String objType) {
		return getAttributes(tableName, objType, null, null, true);
	}

	/**
	 * As getAttributes(tableName, objType), narrowed to the given LDAP names (when given) and to
	 * the report's attributes (when a report is given).
	 */
	public ArrayList getAttributes(String tableName, String objType, ArrayList ldapNames, Integer reportId) {
		return getAttributes(tableName, objType, ldapNames, reportId, true);
	}

	/**
	 * The tables that hold the report's attributes of the object type, in the report's order.
	 */
	public ArrayList getTableNames(Integer reportId, String objType) {
		Integer objectId = getObjectId(objType);
		ArrayList tableNames = new ArrayList();
		for (Properties attribute : copies(getReportAttributeRows(reportId).keySet())) {
			if (objectId != null && attribute.get("OBJECT_ID") != null && !objectId.equals(attribute.get("OBJECT_ID"))) {
				continue;
			}
			String table = attribute.getProperty("TABLE_NAME");
			if (!tableNames.contains(table)) {
				tableNames.add(table);
			}
		}
		return tableNames;
	}

	public ArrayList getTableNames(int reportId) {
		return getTableNames(reportId, null);
	}

	/**
	 * The ids of the report's attributes of the object type (of every type when none is given).
	 */
	public ArrayList getTotalAttributesList(Integer reportId, String objType) {
		Integer objectId = getObjectId(objType);
		ArrayList attributeIds = new ArrayList();
		for (Properties attribute : copies(getReportAttributeRows(reportId).keySet())) {
			if (objectId == null || attribute.get("OBJECT_ID") == null || objectId.equals(attribute.get("OBJECT_ID"))) {
				attributeIds.add(attribute.get("ATTRIB_ID"));
			}
		}
		return attributeIds;
	}

	/**
	 * The attributes that the total reports read from the synced tables (IS_IN_TOTAL_REPORTS), by
	 * id.
	 */
	public HashMap getTotalAttributesIds() {
		HashMap ids = new HashMap();
		for (Properties attribute : getAllAttributes().values()) {
			if (Boolean.TRUE.equals(attribute.get("IS_IN_TOTAL_REPORTS"))) {
				ids.put(attribute.get("ATTRIB_ID"), Boolean.TRUE);
			}
		}
		return ids;
	}

	/**
	 * The columns the login shows in the report: those it chose, or else the report's default
	 * view.
	 */
	public ArrayList getViewColumn(Integer reportId, Long loginId) {
		return copies(getViewAttributesList(reportId, loginId));
	}

	public ArrayList getViewAttributesList(Integer reportId, Long loginId) {
		ArrayList<Integer> attributeIds = new ArrayList<Integer>();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable(VIEW_COLUMNS));
			query.addSelectColumn(Column.getColumn(VIEW_COLUMNS, "*"));
			Criteria criteria = new Criteria(Column.getColumn(VIEW_COLUMNS, "REPORT_ID"), reportId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(VIEW_COLUMNS, "LOGIN_ID"), loginId, QueryConstants.EQUAL));
			query.setCriteria(criteria);
			query.addSortColumn(new SortColumn(Column.getColumn(VIEW_COLUMNS, "PRIORITY"), true));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator it = dataObject.getRows(VIEW_COLUMNS);
			while (it.hasNext()) {
				attributeIds.add((Integer) ((Row) it.next()).get("ATTRIB_ID"));
			}
		} catch (Exception e) {
			reportLogger.log(Level.SEVERE, "Could not read the chosen columns of report " + reportId, e);
		}
		if (attributeIds.isEmpty()) {
			for (Map.Entry<Integer, Row> entry : getReportAttributeRows(reportId).entrySet()) {
				if (Boolean.TRUE.equals(entry.getValue().get("IS_DEFAULT_VIEW"))) {
					attributeIds.add(entry.getKey());
				}
			}
		}
		return attributeIds;
	}

	/**
	 * The view columns as the preview popup lists them: COLUMN_ID (the attribute id),
	 * COLUMN_NAME, DISPLAY_NAME and TABLE_NAME.
	 */
	public ArrayList getReportPreviewColumns(Integer reportId, Long loginId) {
		return getPreviewColumns(getViewColumn(reportId, loginId));
	}

	/**
	 * The preview columns of one object type of a report that lists several.
	 */
	public ArrayList getReportPreviewColumns(Integer reportId, Long loginId, Integer objectId) {
		ArrayList attributes = new ArrayList();
		for (Object attribute : getViewColumn(reportId, loginId)) {
			Object attributeObjectId = ((Properties) attribute).get("OBJECT_ID");
			if (attributeObjectId == null || attributeObjectId.equals(objectId)) {
				attributes.add(attribute);
			}
		}
		return getPreviewColumns(attributes);
	}

	private ArrayList getPreviewColumns(ArrayList attributes) {
		ArrayList columns = new ArrayList();
		for (Object attribute : attributes) {
			Properties props = (Properties) attribute;
			HashMap column = new HashMap();
			column.put("COLUMN_ID", props.get("ATTRIB_ID"));
			column.put("COLUMN_NAME", props.getProperty("ATTRIB_COLUMN_NAME"));
			column.put("DISPLAY_NAME", props.getProperty("ATTRIB_DISPLAY_NAME"));
			column.put("TABLE_NAME", props.getProperty("TABLE_NAME"));
			columns.add(column);
		}
		return columns;
	}

	/**
	 * The attributes a management report changes (IS_MODIFIED).
	 */
	public ArrayList getModifiedColumns(Integer reportId) {
		ArrayList<Integer> attributeIds = new ArrayList<Integer>();
		for (Map.Entry<Integer, Row> entry : getReportAttributeRows(reportId).entrySet()) {
			if (Boolean.TRUE.equals(entry.getValue().get("IS_MODIFIED"))) {
				attributeIds.add(entry.getKey());
			}
		}
		return copies(attributeIds);
	}

	/**
	 * The report's attributes that are written into the search index, each with the index field
	 * it goes into (FIELD_ID, FIELD_NAME).
	 */
	public ArrayList getIndexFieldAttributes(String indexPattern, Integer reportId) {
		ArrayList list = new ArrayList();
		for (Map.Entry<Integer, Row> entry : getReportAttributeRows(reportId).entrySet()) {
			Row row = entry.getValue();
			Properties attribute = getAttributeProp(entry.getKey());
			if (row.get("FIELD_NAME") != null && attribute != null) {
				attribute.put("FIELD_NAME", row.get("FIELD_NAME"));
				if (row.get("FIELD_ID") != null) {
					attribute.put("FIELD_ID", row.get("FIELD_ID"));
				}
				list.add(attribute);
			}
		}
		return list;
	}

	/**
	 * The tables whose rows are written per generation into a copy named after the generation
	 * (see ReportHandler.useTableName).
	 */
	public ArrayList getWriterTables() {
		ArrayList tables = new ArrayList();
		for (Properties attribute : getAllAttributes().values()) {
			String table = attribute.getProperty("TABLE_NAME");
			if (table != null && !tables.contains(table) && ReportHandler.useTableName(table)) {
				tables.add(table);
			}
		}
		return tables;
	}

	/**
	 * The configured domains, each with DOMAIN_NAME and DEFAULT_NAMING_CONTEXT.
	 */
	public ArrayList getDomainListCache() {
		ArrayList domainList = new ArrayList();
		Hashtable<String, String> ncVsDomainName = DomainInfoCache.getInstance().getDefaultNamingContextVsDomainName();
		for (Map.Entry<String, String> entry : ncVsDomainName.entrySet()) {
			Properties domain = new Properties();
			domain.put("DEFAULT_NAMING_CONTEXT", entry.getKey());
			domain.put("DOMAIN_NAME", entry.getValue());
			domainList.add(domain);
		}
		return domainList;
	}

	/**
	 * The container that holds the object, as a path from the domain: CN=Ann,OU=Sales,OU=EMEA,
	 * DC=corp,DC=local in corp.local gives corp.local/EMEA/Sales. An object at the domain's root
	 * gives "".
	 */
	public String getOUName(String domainName, String distinguishedName) {
		return getContainerPath(domainName, distinguishedName, false);
	}

	/**
	 * The organizational unit that holds the object, as a path from the domain; "" when no OU
	 * holds it (CN=Ann,CN=Users,DC=corp,DC=local).
	 */
	public String getLocation(String domainName, String distinguishedName) {
		return getContainerPath(domainName, distinguishedName, true);
	}

	private String getContainerPath(String domainName, String distinguishedName, boolean onlyOUs) {
		if (distinguishedName == null) {
			return "";
		}
		String[] parts = distinguishedName.split("(?<!\\\\),");
		StringBuilder path = new StringBuilder();
		boolean inOU = false;
		for (int i = parts.length - 1; i >= 1; i--) {
			String part = parts[i].trim();
			int equals = part.indexOf('=');
			if (equals < 0) {
				continue;
			}
			String type = part.substring(0, equals);
			if (type.equalsIgnoreCase("DC")) {
				continue;
			}
			if (type.equalsIgnoreCase("OU")) {
				inOU = true;
			}
			if (onlyOUs && !type.equalsIgnoreCase("OU")) {
				continue;
			}
			path.append('/').append(part.substring(equals + 1));
		}
		if (path.length() == 0 || (onlyOUs && !inOU)) {
			return "";
		}
		return domainName + path;
	}

	public Long getRandomNumber() {
		return Math.abs(random.nextLong());
	}
}
