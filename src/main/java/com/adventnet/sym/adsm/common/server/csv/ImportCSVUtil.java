package com.adventnet.sym.adsm.common.server.csv;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The rules of a CSV import: the attributes of an object class that a header may name
 * (ADSMAttributeDetails rows of the class, the custom ones, ids from the class's custom start
 * range on, only when custom columns are allowed), what happens to a header that names none of
 * them (ALLOW: kept as a custom attribute, IGNORE: dropped, ERROR: the import fails), and the
 * search over the staged rows.
 */
public class ImportCSVUtil {

	private static Logger logger = Logger.getLogger(ImportCSVUtil.class.getName());

	public static final Integer ALLOW = 1;
	public static final Integer ERROR = 2;
	public static final Integer IGNORE = 3;

	private static final String ATTRIBUTES = "ADSMAttributeDetails";

	/**
	 * The attribute definitions of the class, each with ATTRIB_ID, ATTRIB_LDAP_NAME,
	 * ATTRIB_COLUMN_NAME, TABLE_NAME, RELATIONAL_TYPE (1: multi-valued) and ATTRIB_LEVEL (0: kept
	 * only by the product, not in the directory).
	 */
	public static ArrayList<Hashtable> getAttributeList(ObjectClass objClass, Integer customAttributeHandling) {
		ArrayList<Hashtable> attributes = new ArrayList<Hashtable>();
		try {
			Criteria criteria = new Criteria(Column.getColumn(ATTRIBUTES, "OBJECT_ID"), objClass.getId(), QueryConstants.EQUAL);
			if (customAttributeHandling != ALLOW) {
				criteria = criteria.and(new Criteria(Column.getColumn(ATTRIBUTES, "ATTRIB_ID"), objClass.getCustomAttribStartRange(), QueryConstants.LESS_THAN));
			}
			DataObject dataObject = DataAccess.get(ATTRIBUTES, criteria);
			Iterator it = dataObject.getRows(ATTRIBUTES);
			while (it.hasNext()) {
				Row row = (Row) it.next();
				if (row.get("ATTRIB_LDAP_NAME") == null) {
					continue;
				}
				Hashtable attribute = new Hashtable();
				for (String column : row.getColumns()) {
					if (row.get(column) != null) {
						attribute.put(column, row.get(column));
					}
				}
				if (!attribute.containsKey("RELATIONAL_TYPE")) {
					attribute.put("RELATIONAL_TYPE", 0);
				}
				if (!attribute.containsKey("ATTRIB_LEVEL")) {
					attribute.put("ATTRIB_LEVEL", 1);
				}
				attributes.add(attribute);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Could not read the attributes of " + objClass.getObjectClass(), e);
		}
		return attributes;
	}

	/**
	 * Sorts out the headers that name no attribute of attributeList (letter case ignored): with
	 * ALLOW they are added to customAttribList, with IGNORE they are left out, and with ERROR the
	 * first one makes the result false.
	 */
	public static boolean doCustomAttributeValidation(ObjectClass objClass, ArrayList<Hashtable> attributeList, Vector headers, Integer customAttributeHandling, ArrayList<String> customAttribList, Integer multiValueAttributeHandling) {
		for (Object header : headers) {
			String name = (String) header;
			boolean known = false;
			for (Hashtable attribute : attributeList) {
				if (name.equalsIgnoreCase((String) attribute.get("ATTRIB_LDAP_NAME"))) {
					known = true;
					break;
				}
			}
			if (known) {
				continue;
			}
			if (customAttributeHandling == ERROR) {
				logger.log(Level.INFO, "The header " + name + " names no attribute of " + objClass.getObjectClass());
				return false;
			}
			if (customAttributeHandling == ALLOW && !customAttribList.contains(name)) {
				customAttribList.add(name);
			}
		}
		return true;
	}

	/** Whether a field is missing or blank. */
	public static boolean hasEmptyValue(Vector values) {
		for (Object value : values) {
			if (value == null || value.toString().trim().isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Rows where any of the columns (TABLE_NAME, ATTRIB_COLUMN_NAME of each) contains the text,
	 * letter case ignored.
	 */
	public static Criteria getSearchCriteria(String searchText, ArrayList columns) {
		Criteria criteria = null;
		for (Object column : columns) {
			Hashtable props = (Hashtable) column;
			Criteria one = new Criteria(Column.getColumn((String) props.get("TABLE_NAME"), (String) props.get("ATTRIB_COLUMN_NAME")), searchText, QueryConstants.CONTAINS, false);
			criteria = criteria == null ? one : criteria.or(one);
		}
		return criteria;
	}
}
