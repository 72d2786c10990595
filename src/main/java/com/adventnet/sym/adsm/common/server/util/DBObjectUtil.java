package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads and writes the stored directory objects of a base table and the tables beside it, joined
 * by a key column (OBJECT_GUID, OBJECT_ID, ...).
 */
public class DBObjectUtil {

	private static Logger logger = Logger.getLogger(DBObjectUtil.class.getName());

	/**
	 * Stores the rows built for the objects (the key values in keyList). The rows of tableRowMap
	 * (table to its rows, one per object) replace the stored row of the same key or are added; the
	 * rows of relationalTableRowMap (the values of multi-valued attributes) replace all stored rows
	 * of the objects in their table. A failure to store them is raised unchecked (a caller saves
	 * outside any try).
	 */
	public static void addOrUpdate(String baseTableName, String tableKey, ArrayList keyList, Hashtable tableRowMap, Hashtable relationalTableRowMap) {
		try {
			store(baseTableName, tableKey, keyList, tableRowMap, relationalTableRowMap);
		} catch (Exception e) {
			throw new IllegalStateException("The objects of " + baseTableName + " could not be stored", e);
		}
	}

	private static void store(String baseTableName, String tableKey, ArrayList keyList, Hashtable tableRowMap, Hashtable relationalTableRowMap) throws Exception {
		if (keyList == null || keyList.isEmpty()) {
			return;
		}
		DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
		for (Enumeration tables = tableRowMap.keys(); tables.hasMoreElements();) {
			String table = (String) tables.nextElement();
			DataObject stored = CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, tableKey), keyList.toArray(), 8));
			for (Object item : (ArrayList) tableRowMap.get(table)) {
				Row row = (Row) item;
				Row existing = stored.getRow(table, new Criteria(Column.getColumn(table, tableKey), row.get(tableKey), 0));
				if (existing == null) {
					dataObject.addRow(row);
				} else {
					for (String column : row.getColumns()) {
						existing.set(column, row.get(column));
					}
					dataObject.updateRow(existing);
				}
			}
		}
		for (Enumeration tables = relationalTableRowMap.keys(); tables.hasMoreElements();) {
			String table = (String) tables.nextElement();
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(table, tableKey), keyList.toArray(), 8));
			for (Object item : (ArrayList) relationalTableRowMap.get(table)) {
				dataObject.addRow((Row) item);
			}
		}
		if (!dataObject.isEmpty()) {
			CommonUtil.getPersistence().update(dataObject);
		}
		logger.log(Level.FINE, "Stored " + keyList.size() + " objects of " + baseTableName);
	}

	/**
	 * The objects of the base table that match the criteria, each as its attribute values by
	 * attribute id (the attributes' TABLE_NAME and ATTRIB_COLUMN_NAME; an attribute of another
	 * table is read from that table's row of the same key; a multi-valued one, RELATIONAL_TYPE 1,
	 * as the list of its values) and its key column and OBJECT_GUID by their names.
	 */
	public static ArrayList getObjects(String baseTableName, String tableKey, ArrayList attributeList, Criteria criteria) {
		ArrayList objects = new ArrayList();
		try {
			DataObject base = CommonUtil.getPersistence().get(baseTableName, criteria);
			Iterator it = base.getRows(baseTableName);
			while (it.hasNext()) {
				Row row = (Row) it.next();
				Object key = row.get(tableKey);
				Hashtable object = new Hashtable();
				putIfSet(object, tableKey, key);
				putIfSet(object, "OBJECT_GUID", row.get("OBJECT_GUID"));
				for (Object attribute : attributeList) {
					Properties props = (Properties) attribute;
					String table = props.getProperty("TABLE_NAME");
					String column = props.getProperty("ATTRIB_COLUMN_NAME");
					Object attribId = props.get("ATTRIB_ID");
					if (table == null || column == null || attribId == null) {
						continue;
					}
					if (table.equalsIgnoreCase(baseTableName)) {
						putIfSet(object, attribId, row.get(column));
						continue;
					}
					DataObject other = CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, tableKey), key, 0));
					ArrayList values = new ArrayList();
					Iterator rows = other.getRows(table);
					while (rows.hasNext()) {
						Object value = ((Row) rows.next()).get(column);
						if (value != null) {
							values.add(value);
						}
					}
					if (Integer.valueOf(1).equals(props.get("RELATIONAL_TYPE"))) {
						object.put(attribId, values);
					} else if (!values.isEmpty()) {
						object.put(attribId, values.get(0));
					}
				}
				objects.add(object);
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the objects of " + baseTableName, e);
		}
		return objects;
	}

	/**
	 * The CSV rows of a form run (values by LDAP name), each with the OBJECT_GUID and
	 * distinguishedName of the stored object of the report's base table whose key attribute
	 * (keyLdapName) has the row's value, where the row lacks them.
	 */
	public static ArrayList<Hashtable> modifyUserDetails(ArrayList<Hashtable> userDetailsList, Integer reportId, String keyLdapName) {
		if (userDetailsList == null || keyLdapName == null) {
			return userDetailsList;
		}
		try {
			String baseTableName = (String) com.adventnet.sym.adsm.common.server.reports.ReportHandler.getReportDetailsRow(reportId).get("BASE_TABLE_NAME");
			String keyColumn = "distinguishedName".equalsIgnoreCase(keyLdapName) ? "DISTINGUISHED_NAME" : "objectGUID".equalsIgnoreCase(keyLdapName) ? "OBJECT_GUID" : null;
			DataObject attribute = CommonUtil.getPersistence().get("ADSMAttributeDetails", new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"), keyLdapName, 0, false)
					.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "TABLE_NAME"), baseTableName, 0, false)));
			if (keyColumn == null && !attribute.isEmpty()) {
				keyColumn = (String) attribute.getFirstRow("ADSMAttributeDetails").get("ATTRIB_COLUMN_NAME");
			}
			for (Hashtable user : userDetailsList) {
				Object key = user.get(keyLdapName);
				if (keyColumn == null || key == null || user.containsKey("OBJECT_GUID")) {
					continue;
				}
				DataObject stored = CommonUtil.getPersistence().get(baseTableName, new Criteria(Column.getColumn(baseTableName, keyColumn), key.toString(), 0, false));
				if (!stored.isEmpty()) {
					Row row = stored.getFirstRow(baseTableName);
					putIfSet(user, "OBJECT_GUID", row.get("OBJECT_GUID"));
					putIfSet(user, "distinguishedName", row.get("DISTINGUISHED_NAME"));
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot complete the CSV rows of report " + reportId, e);
		}
		return userDetailsList;
	}

	private static void putIfSet(Hashtable object, Object key, Object value) {
		if (value != null) {
			object.put(key, value);
		}
	}
}
