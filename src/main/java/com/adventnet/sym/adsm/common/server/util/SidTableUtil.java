package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Lookups in the SID tables: each domain has one (CommonUtil.getSIDTableName, filled by the sync
 * through SidQueue) with a row per user, group, computer and foreign security principal:
 * OBJECT_GUID, SID_STRING, RID_STRING (the RID; SidQueue writes the primaryGroupID instead where
 * the directory object it is given brings one), DN_STRING,
 * TYPE_STRING, SID_IDENTIFIER (1 user, 2 group, 3 computer, 4 foreign principal, 5 service
 * account), ...
 */
public class SidTableUtil {

	private static Logger logger = Logger.getLogger(SidTableUtil.class.getName());

	private static final String CREATE = "CREATE TABLE IF NOT EXISTS %s (OBJECT_GUID VARCHAR(100) PRIMARY KEY, SID_STRING VARCHAR(255), RID_STRING VARCHAR(50), DN_STRING VARCHAR(1000), OU_NAME VARCHAR(1000), OU_DN_NAME VARCHAR(1000), TYPE_STRING VARCHAR(100), IMAGE_ICON VARCHAR(255), SID_IDENTIFIER INTEGER, CREATION_TIME BIGINT, MODIFIED_TIME BIGINT, DISPLAY_NAME VARCHAR(500), IS_DELETED BOOLEAN DEFAULT FALSE)";

	/** The base table, object type and SID identifier of each kind of object the table holds. */
	private static final Object[][] BASE_TABLES = {
		{"ADSMUserGeneralDetails", "user", 1},
		{"ADSMGroupGeneralDetails", "group", 2},
		{"ADSMComputerGeneralDetails", "computer", 3}
	};

	/** Whether the domain's SID table holds its objects. The report id is not needed here. */
	public static boolean isSidTableUpdated(String domainName, int reportId) {
		String table = CommonUtil.getSIDTableName(domainName);
		try {
			return DynamicTableUtil.isTableExists(table) && !CommonUtil.getPersistence().get(table, (Criteria) null).isEmpty();
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the SID table of " + domainName, e);
			return false;
		}
	}

	/**
	 * Rebuilds the domain's SID table from the synced users, groups and computers of the domain:
	 * a row per object that has a SID.
	 */
	public static synchronized void modifySIDTable(String domainName) {
		String table = CommonUtil.getSIDTableName(domainName);
		try {
			RelationalAPI.getInstance().execute(String.format(CREATE, table));
			DataObject rows = CommonUtil.getPersistence().constructDataObject();
			Hashtable<String, Boolean> seen = new Hashtable<String, Boolean>();
			for (Object[] base : BASE_TABLES) {
				String baseTable = (String) base[0];
				DataObject objects = CommonUtil.getPersistence().get(baseTable, new Criteria(Column.getColumn(baseTable, "DOMAIN_NAME"), domainName, 0, false));
				Iterator it = objects.getRows(baseTable);
				while (it.hasNext()) {
					Row object = (Row) it.next();
					String guid = (String) object.get("OBJECT_GUID");
					String sid = (String) object.get("SID_STRING");
					if (guid == null || sid == null || seen.put(guid, Boolean.TRUE) != null) {
						continue;
					}
					Row row = new Row(table);
					row.set("OBJECT_GUID", guid);
					row.set("SID_STRING", sid);
					row.set("RID_STRING", sid.substring(sid.lastIndexOf('-') + 1));
					row.set("DN_STRING", object.get("DISTINGUISHED_NAME"));
					row.set("OU_NAME", object.get("OU_NAME"));
					row.set("OU_DN_NAME", object.get("OU_DN_NAME"));
					row.set("TYPE_STRING", base[1]);
					row.set("SID_IDENTIFIER", base[2]);
					rows.addRow(row);
				}
			}
			RelationalAPI.getInstance().execute("DELETE FROM " + table);
			if (!rows.isEmpty()) {
				CommonUtil.getPersistence().add(rows);
			}
			logger.log(Level.INFO, "SID table " + table + " rebuilt");
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot rebuild the SID table of " + domainName, e);
		}
	}

	private static Row getRow(String domainName, String column, Object value) throws Exception {
		String table = CommonUtil.getSIDTableName(domainName);
		if (!DynamicTableUtil.isTableExists(table)) {
			return null;
		}
		DataObject dataObject = CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, column), value, 0, false));
		return dataObject.isEmpty() ? null : dataObject.getFirstRow(table);
	}

	/** The RID of the object with the DN in the first of the domains that knows it, or null. */
	public static String getRidString(ArrayList domainList, String distinguishedName) {
		try {
			for (Object domain : domainList) {
				Row row = getRow((String) domain, "DN_STRING", distinguishedName);
				if (row != null) {
					return (String) row.get("RID_STRING");
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the RID of " + distinguishedName, e);
		}
		return null;
	}

	public static String getGUIDFromSID(String sid, String domainName) {
		try {
			Row row = getRow(domainName, "SID_STRING", sid);
			return row == null ? null : (String) row.get("OBJECT_GUID");
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the object of " + sid, e);
		}
		return null;
	}

	public static String getDNFromSid(String sid, String domainName) {
		try {
			Row row = getRow(domainName, "SID_STRING", sid);
			return row == null ? null : (String) row.get("DN_STRING");
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the object of " + sid, e);
		}
		return null;
	}

	/** The DN of the group whose RID is the given one (a primary group id), or null. */
	public static String getGroupDNfromRID(String domainName, String rid) {
		try {
			String table = CommonUtil.getSIDTableName(domainName);
			if (!DynamicTableUtil.isTableExists(table)) {
				return null;
			}
			Criteria criteria = new Criteria(Column.getColumn(table, "SID_STRING"), "-" + rid, 11).and(new Criteria(Column.getColumn(table, "SID_IDENTIFIER"), 2, 0));
			DataObject dataObject = CommonUtil.getPersistence().get(table, criteria);
			return dataObject.isEmpty() ? null : (String) dataObject.getFirstRow(table).get("DN_STRING");
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the group of RID " + rid, e);
		}
		return null;
	}

	/** The SID table row of the object (its columns that hold a value), empty when unknown. */
	public static Properties getSidFromGuid(String domainName, String guid) {
		Properties props = new Properties();
		try {
			Row row = getRow(domainName, "OBJECT_GUID", guid);
			if (row != null) {
				for (String column : row.getColumns()) {
					if (row.get(column) != null) {
						props.put(column, row.get(column));
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the SID of " + guid, e);
		}
		return props;
	}
}
