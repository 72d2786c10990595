package com.adventnet.sym.adsm.common.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The attributes of a search profile (see SearchProfileConstants): the rows of a profile table
 * (ADSMSPSearchColumns: PROFILE_ID, OBJECT_ID, ATTRIB_ID, DISPLAY_ORDER) with their attribute's
 * details from ADSMAttributeDetails, in display order. Each attribute as Properties: ATTRIB_ID,
 * OBJECT_ID, ATTRIB_LDAP_NAME, ATTRIB_COLUMN_NAME, TABLE_NAME, ATTRIB_DISP_NAME, DATA_HANDLER_TYPE
 * (Long) and SHOW_SEARCH, those the attribute has.
 */
public class SearchProfileHandler {

	private static Logger logger = Logger.getLogger(SearchProfileHandler.class.getName());

	private static final String[] ATTRIBUTE_COLUMNS = { "ATTRIB_ID", "OBJECT_ID", "ATTRIB_LDAP_NAME", "ATTRIB_COLUMN_NAME", "TABLE_NAME", "ATTRIB_DISP_NAME", "DATA_HANDLER_TYPE", "SHOW_SEARCH" };

	/** The attributes of the profile, of every object type. */
	public static ArrayList getSPAttributeList(String profileTable, Long profileId) {
		return getAttributes(profileTable, profileId, null);
	}

	/** The attributes of the profile for one object type. */
	public static ArrayList getSPAttributeList(String profileTable, Long profileId, Integer objectId) {
		return getAttributes(profileTable, profileId, objectId);
	}

	/** The LDAP names of the profile's attributes. */
	public static ArrayList getLDAPAttributeList(String profileTable, Long profileId) {
		ArrayList ldapNames = new ArrayList();
		for (Object attribute : getAttributes(profileTable, profileId, null)) {
			String ldapName = ((Properties) attribute).getProperty("ATTRIB_LDAP_NAME");
			if (ldapName != null && !ldapNames.contains(ldapName)) {
				ldapNames.add(ldapName);
			}
		}
		return ldapNames;
	}

	/** The column names of the profile's attributes for one object type. */
	public static ArrayList getColumnsList(String profileTable, Long profileId, Integer objectId) {
		ArrayList columns = new ArrayList();
		for (Object attribute : getAttributes(profileTable, profileId, objectId)) {
			columns.add(((Properties) attribute).getProperty("ATTRIB_COLUMN_NAME"));
		}
		return columns;
	}

	/** The attributes of profile profileId (of ADSMSPSearchColumns) for object type objectId. */
	public static ArrayList getSearchAttributes(int profileId, int objectId) {
		return getAttributes("ADSMSPSearchColumns", Long.valueOf(profileId), Integer.valueOf(objectId));
	}

	/** The columns a screen shows of an object type (ADSMSPSearchColumns): ATTRIB_COLUMN_NAME, ATTRIB_DISP_NAME, ATTRIB_LDAP_NAME. */
	public static JSONArray getSearchProfileDisplayColumns(Long profileId, Integer objectId) {
		JSONArray columns = new JSONArray();
		for (Object attribute : getAttributes("ADSMSPSearchColumns", profileId, objectId)) {
			Properties props = (Properties) attribute;
			columns.put(new JSONObject().put("ATTRIB_COLUMN_NAME", props.getProperty("ATTRIB_COLUMN_NAME")).put("ATTRIB_DISP_NAME", props.getProperty("ATTRIB_DISP_NAME", props.getProperty("ATTRIB_LDAP_NAME", "")))
					.put("ATTRIB_LDAP_NAME", props.getProperty("ATTRIB_LDAP_NAME", "")));
		}
		return columns;
	}

	private static ArrayList getAttributes(String profileTable, Long profileId, Integer objectId) {
		ArrayList attributes = new ArrayList();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable(profileTable));
			query.addJoin(new Join(profileTable, "ADSMAttributeDetails", new String[] { "ATTRIB_ID" }, new String[] { "ATTRIB_ID" }, Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn(null, "*"));
			Criteria criteria = new Criteria(Column.getColumn(profileTable, "PROFILE_ID"), profileId, QueryConstants.EQUAL);
			if (objectId != null) {
				criteria = criteria.and(new Criteria(Column.getColumn(profileTable, "OBJECT_ID"), objectId, QueryConstants.EQUAL));
			}
			query.setCriteria(criteria);
			query.addSortColumn(new SortColumn(Column.getColumn(profileTable, "DISPLAY_ORDER"), true));
			Iterator it = DataAccess.get(query).getRows(profileTable);
			while (it.hasNext()) {
				Row profileRow = (Row) it.next();
				Row attribute = DataAccess.get("ADSMAttributeDetails", new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), profileRow.get("ATTRIB_ID"), QueryConstants.EQUAL)).getRow("ADSMAttributeDetails");
				if (attribute == null) {
					continue;
				}
				Properties props = new Properties();
				for (String column : ATTRIBUTE_COLUMNS) {
					Object value = attribute.getColumns().contains(column) ? attribute.get(column) : null;
					if (value != null) {
						props.put(column, value);
					}
				}
				attributes.add(props);
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the search profile " + profileId, e);
		}
		return attributes;
	}
}
