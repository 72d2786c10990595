package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The inputs a report run was given (its CVC data: the domains, object types and check boxes
 * chosen), and the organisation attribute settings and values (titles, departments, offices,
 * companies offered in the forms).
 */
public class InputsUtil {

	private static Logger logger = Logger.getLogger(InputsUtil.class.getName());
	private static final String ORG_ATTRIBUTES = "ADSMOrgAttributes";

	/** The DNs of the domains chosen, in order. */
	public static ArrayList getDomainList(DataObject cvcDO) {
		return getColumnValues(cvcDO, "CVCDomainSelectData", "DOMAIN_DN");
	}

	/** The object classes chosen ("user", "group", "computer", ...), in order. */
	public static ArrayList getObjectsList(DataObject cvcDO) {
		return getColumnValues(cvcDO, "CVCObjectSelectData", "OBJECT_CLASS");
	}

	/** Whether the EXCLUDE_NESTED_GROUPS check box was ticked. */
	public static boolean isExcludeNestedGroups(DataObject cvcDO) {
		try {
			if (cvcDO != null && cvcDO.containsTable("CVCCheckBoxData")) {
				Row row = cvcDO.getRow("CVCCheckBoxData", new Criteria(Column.getColumn("CVCCheckBoxData", "CHECKBOX_NAME"), "EXCLUDE_NESTED_GROUPS", 0));
				return row != null && Boolean.TRUE.equals(row.get("VALUE"));
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the check boxes", e);
		}
		return false;
	}

	private static ArrayList getColumnValues(DataObject cvcDO, String table, String column) {
		ArrayList values = new ArrayList();
		try {
			if (cvcDO != null && cvcDO.containsTable(table)) {
				Iterator it = cvcDO.getRows(table);
				while (it.hasNext()) {
					Object value = ((Row) it.next()).get(column);
					if (value != null && !values.contains(value)) {
						values.add(value);
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read " + table, e);
		}
		return values;
	}

	/**
	 * An organisation attribute setting (TITLE_IS_SYNC_WITH_AD, DEPT_COMBO, ...), a product
	 * setting that is off unless it is "true".
	 */
	public static Boolean getRefValue(String name) {
		return Boolean.valueOf(ADSMPersUtil.getSyMParameter(name));
	}

	/**
	 * Adds to the organisation attribute values of the type (ADSMOrgAttributes: ORG_ATTRIB_NAME,
	 * ORG_ATTRIB_TYPE, DOMAIN_NAME) each value of the column that the domain's objects of the table
	 * hold and the values lack.
	 */
	public static synchronized void updateOrgAttribValuesFromAD(String domainName, String tableName, String columnName, String attribType) {
		try {
			Criteria typeCriteria = new Criteria(Column.getColumn(ORG_ATTRIBUTES, "ORG_ATTRIB_TYPE"), attribType, 0).and(new Criteria(Column.getColumn(ORG_ATTRIBUTES, "DOMAIN_NAME"), domainName, 0, false));
			HashSet<String> known = new HashSet<String>();
			Iterator it = CommonUtil.getPersistence().get(ORG_ATTRIBUTES, typeCriteria).getRows(ORG_ATTRIBUTES);
			while (it.hasNext()) {
				known.add(((String) ((Row) it.next()).get("ORG_ATTRIB_NAME")).toLowerCase());
			}
			DataObject objects = CommonUtil.getPersistence().get(tableName, new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0, false));
			DataObject added = CommonUtil.getPersistence().constructDataObject();
			it = objects.getRows(tableName);
			while (it.hasNext()) {
				Object value = ((Row) it.next()).get(columnName);
				if (value == null || value.toString().trim().isEmpty() || !known.add(value.toString().trim().toLowerCase())) {
					continue;
				}
				Row row = new Row(ORG_ATTRIBUTES);
				row.set("ORG_ATTRIB_NAME", value.toString().trim());
				row.set("ORG_ATTRIB_TYPE", attribType);
				row.set("DOMAIN_NAME", domainName);
				added.addRow(row);
			}
			if (!added.isEmpty()) {
				CommonUtil.getPersistence().add(added);
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot update the " + attribType + " values of " + domainName, e);
		}
	}
}
