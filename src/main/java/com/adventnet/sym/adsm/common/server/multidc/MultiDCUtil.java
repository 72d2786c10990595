/*
 * The attributes of a report split by whether a DC keeps them for itself: an attribute flagged
 * SYNC_IN_MULTI_DC in ADSMAttributeDetails (lastLogon, badPwdCount, ...) is not replicated, so a
 * report that shows it must read every DC. A report's chosen attributes are its
 * CVCAttributeSelectData rows.
 */
package com.adventnet.sym.adsm.common.server.multidc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MultiDCUtil {

	private static Logger logger = Logger.getLogger(MultiDCUtil.class.getName());
	private static final String ATTRIBUTES = "ADSMAttributeDetails";

	/** The columns of the row that hold a value, by column name. */
	public static Properties getProps(Row row) {
		Properties props = new Properties();
		for (String column : row.getColumns()) {
			Object value = row.get(column);
			if (value != null) {
				props.put(column, value);
			}
		}
		return props;
	}

	/** The chosen attributes that every DC keeps for itself, as getProps of their rows. */
	public static ArrayList getMultiDCAttributeProps(DataObject cvcDO) {
		return getSelectedAttributes(cvcDO, true);
	}

	/** The LDAP names of the chosen attributes that every DC keeps for itself. */
	public static ArrayList getMultiDCAttributes(DataObject cvcDO) {
		return getLdapNames(getSelectedAttributes(cvcDO, true));
	}

	/** The LDAP names of the chosen attributes that are replicated. */
	public static ArrayList getNonMultiDCAttributes(DataObject cvcDO) {
		return getLdapNames(getSelectedAttributes(cvcDO, false));
	}

	/** The table and columns of each chosen attribute that is replicated: table name to column names. */
	public static Hashtable getNonMultiDCTableColumns(DataObject cvcDO) {
		Hashtable tableColumns = new Hashtable();
		for (Object attribute : getSelectedAttributes(cvcDO, false)) {
			Properties props = (Properties) attribute;
			String tableName = props.getProperty("TABLE_NAME");
			String columnName = props.getProperty("ATTRIB_COLUMN_NAME");
			if (tableName == null || columnName == null) {
				continue;
			}
			ArrayList columns = (ArrayList) tableColumns.get(tableName);
			if (columns == null) {
				columns = new ArrayList();
				tableColumns.put(tableName, columns);
			}
			if (!columns.contains(columnName)) {
				columns.add(columnName);
			}
		}
		return tableColumns;
	}

	/**
	 * Whether the LDAP attribute (any letter case) is one that every DC keeps for itself, for the
	 * object class id given, or for any object class when it is null.
	 */
	public static boolean isSupportedAttribute(String ldapName, Integer objectId) {
		try {
			Criteria criteria = new Criteria(Column.getColumn(ATTRIBUTES, "ATTRIB_LDAP_NAME"), ldapName, QueryConstants.EQUAL, false);
			criteria = criteria.and(new Criteria(Column.getColumn(ATTRIBUTES, "SYNC_IN_MULTI_DC"), Boolean.TRUE, QueryConstants.EQUAL));
			if (objectId != null) {
				criteria = criteria.and(new Criteria(Column.getColumn(ATTRIBUTES, "OBJECT_ID"), objectId, QueryConstants.EQUAL));
			}
			return !DataAccess.get(ATTRIBUTES, criteria).isEmpty();
		} catch (Exception e) {
			logger.log(Level.WARNING, "Could not read the attribute " + ldapName, e);
		}
		return false;
	}

	private static ArrayList getSelectedAttributes(DataObject cvcDO, boolean multiDC) {
		ArrayList attributes = new ArrayList();
		try {
			if (cvcDO == null || !cvcDO.containsTable("CVCAttributeSelectData")) {
				return attributes;
			}
			ArrayList attribIds = new ArrayList();
			Iterator it = cvcDO.getRows("CVCAttributeSelectData");
			while (it.hasNext()) {
				Object attribId = ((Row) it.next()).get("ATTRIB_ID");
				if (attribId != null && !attribIds.contains(attribId)) {
					attribIds.add(attribId);
				}
			}
			if (attribIds.isEmpty()) {
				return attributes;
			}
			DataObject attributeDO = DataAccess.get(ATTRIBUTES, new Criteria(Column.getColumn(ATTRIBUTES, "ATTRIB_ID"), attribIds.toArray(), QueryConstants.IN));
			Iterator rows = attributeDO.getRows(ATTRIBUTES);
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				if (Boolean.TRUE.equals(row.get("SYNC_IN_MULTI_DC")) == multiDC) {
					attributes.add(getProps(row));
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Could not read the chosen attributes", e);
		}
		return attributes;
	}

	private static ArrayList getLdapNames(ArrayList attributes) {
		ArrayList names = new ArrayList();
		for (Object attribute : attributes) {
			String ldapName = ((Properties) attribute).getProperty("ATTRIB_LDAP_NAME");
			if (ldapName != null && !names.contains(ldapName)) {
				names.add(ldapName);
			}
		}
		return names;
	}
}
