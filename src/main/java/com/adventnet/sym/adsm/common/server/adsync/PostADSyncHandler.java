/*
 * The work after a directory sync that keeps the rest of the database in step with the synced
 * objects: objects that the directory moved or renamed (their DN in the run's temp file differs from
 * the synced tables) get their new DN in the object tables and are recorded in
 * ADSMUpdatedDNObjectDetails; the recorded renames are then applied to the values that the forms
 * and the delegation keep by DN; values that point at deleted objects are dropped.
 */
package com.adventnet.sym.adsm.common.server.adsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.queue.QueueUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PostADSyncHandler {

	private static final Logger LOGGER = Logger.getLogger("ADSyncLogger");

	static final String RENAMES = "ADSMUpdatedDNObjectDetails";

	/** The form value tables of the member-of fields (group DNs in VALUE). */
	private static final String[] MEMBER_OF_TABLES = { "FcMemberOfVals", "FcConfigMemberOfVals", "FcConfigMemberOfWithPGVals" };

	/** Form value tables that keep object DNs in DISTINGUISHED_NAME. */
	private static final String[] DN_VALUE_TABLES = { "FcADObjectCollectionsVals" };

	/** Form value tables of the manager and container fields (DN with the object's GUID). */
	private static final String[] GUID_VALUE_TABLES = { "FcBulkUserManagerVals", "FcBulkUserSelectContainerVals" };

	/**
	 * Reads the run's temp file (GUID, DN, name, class id per line) and, for each object whose DN
	 * in its class's table differs, writes the new DN there and records the rename.
	 */
	public static void updateDNObjectsTable(String filePath) {
		String d = QueueUtil.COPY_FILE_TO_DB_DELIMITER;
		Map<String, String[]> objects = new LinkedHashMap<String, String[]>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), QueueUtil.getFileEncoding()))) {
			String line;
			while ((line = in.readLine()) != null) {
				String[] parts = line.split(java.util.regex.Pattern.quote(d), -1);
				if (parts.length >= 4 && !parts[3].isEmpty()) {
					objects.put(parts[0], parts);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Temp file " + filePath + " not read", e);
			return;
		}
		Map<Integer, List<String[]>> byClass = new LinkedHashMap<Integer, List<String[]>>();
		for (String[] o : objects.values()) {
			Integer classId = Integer.valueOf(o[3]);
			if (!byClass.containsKey(classId)) {
				byClass.put(classId, new ArrayList<String[]>());
			}
			byClass.get(classId).add(o);
		}
		for (Map.Entry<Integer, List<String[]>> e : byClass.entrySet()) {
			String table = DirectoryObjectAPI.getInstance().getObjectClass(e.getKey()).getBaseTable();
			applyNewDNs(table, e.getKey(), e.getValue());
		}
	}

	private static void applyNewDNs(String table, Integer classId, List<String[]> objects) {
		try {
			Map<String, String> newDN = new LinkedHashMap<String, String>();
			for (String[] o : objects) {
				newDN.put(o[0], o[1]);
			}
			DataObject dataObject = CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, "OBJECT_GUID"), newDN.keySet().toArray(), 8));
			DataObject renames = CommonUtil.getPersistence().constructDataObject();
			Iterator it = dataObject.getRows(table);
			boolean changed = false;
			while (it.hasNext()) {
				Row row = (Row) it.next();
				String guid = (String) row.get("OBJECT_GUID");
				String oldDN = (String) row.get("DISTINGUISHED_NAME");
				String dn = newDN.get(guid);
				if (dn != null && oldDN != null && !oldDN.equalsIgnoreCase(dn)) {
					row.set("DISTINGUISHED_NAME", dn);
					dataObject.updateRow(row);
					Row rename = new Row(RENAMES);
					rename.set("OBJECT_GUID", guid);
					rename.set("OLD_DN", oldDN);
					rename.set("NEW_DN", dn);
					rename.set("OBJECT_TYPE_ID", classId);
					rename.set("DOMAIN_NAME", row.get("DOMAIN_NAME"));
					rename.set("UPDATED_TIME", Long.valueOf(System.currentTimeMillis()));
					renames.addRow(rename);
					changed = true;
				}
			}
			if (changed) {
				CommonUtil.getPersistence().update(dataObject);
				CommonUtil.getPersistence().add(renames);
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "New DNs of " + table + " not written", e);
		}
	}

	/** The recorded renames, old DN to new DN, of the object class (all classes when null). */
	private static Map<String, String> renames(Integer classId) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		try {
			Criteria c = classId == null ? null : new Criteria(Column.getColumn(RENAMES, "OBJECT_TYPE_ID"), classId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get(RENAMES, c);
			Iterator it = dataObject.getRows(RENAMES);
			while (it.hasNext()) {
				Row r = (Row) it.next();
				map.put((String) r.get("OLD_DN"), (String) r.get("NEW_DN"));
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Renames not read", e);
		}
		return map;
	}

	/** Replaces the old DNs of the renames in the column of the table. */
	private static void applyRenames(String table, String column, Map<String, String> renames) {
		if (renames.isEmpty()) {
			return;
		}
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, column), renames.keySet().toArray(), 8, false));
			Iterator it = dataObject.getRows(table);
			boolean changed = false;
			while (it.hasNext()) {
				Row row = (Row) it.next();
				for (Map.Entry<String, String> e : renames.entrySet()) {
					if (e.getKey().equalsIgnoreCase((String) row.get(column))) {
						row.set(column, e.getValue());
						dataObject.updateRow(row);
						changed = true;
					}
				}
			}
			if (changed) {
				CommonUtil.getPersistence().update(dataObject);
			}
		} catch (Exception e) {
			LOGGER.log(Level.FINE, table + "." + column + " not updated", e);
		}
	}

	/** Applies the groups' renames to the member-of values of the forms. */
	public static void updateDNForMemberOfVals() {
		Map<String, String> groups = renames(ADSyncConstants.GROUP_CLASS_ID);
		for (String table : MEMBER_OF_TABLES) {
			applyRenames(table, "VALUE", groups);
		}
	}

	/** Applies every rename to the object DNs that the form values keep. */
	public static void updateLayoutvalsTable() {
		Map<String, String> all = renames(null);
		for (String table : DN_VALUE_TABLES) {
			applyRenames(table, "DISTINGUISHED_NAME", all);
		}
	}

	/** Gives the manager and container values of the bulk forms the GUID of the object their DN names. */
	public static void updateObjectGUIDForManagerandContainerBulkVals() {
		for (String table : GUID_VALUE_TABLES) {
			try {
				DataObject dataObject = CommonUtil.getPersistence().get(table, (Criteria) null);
				Iterator it = dataObject.getRows(table);
				boolean changed = false;
				while (it.hasNext()) {
					Row row = (Row) it.next();
					String guid = guidOfDN((String) row.get("DISTINGUISHED_NAME"));
					if (guid != null && !guid.equals(row.get("OBJECT_GUID"))) {
						row.set("OBJECT_GUID", guid);
						dataObject.updateRow(row);
						changed = true;
					}
				}
				if (changed) {
					CommonUtil.getPersistence().update(dataObject);
				}
			} catch (Exception e) {
				LOGGER.log(Level.FINE, table + " not updated", e);
			}
		}
	}

	private static String guidOfDN(String dn) {
		if (dn == null) {
			return null;
		}
		String[] tables = { "ADSMUserGeneralDetails", "ADSMOUDetails", "ADSMContactGeneralDetails" };
		for (String table : tables) {
			try {
				DataObject d = CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, "DISTINGUISHED_NAME"), dn, 0, false));
				if (!d.isEmpty()) {
					return (String) d.getFirstRow(table).get("OBJECT_GUID");
				}
			} catch (Exception e) {
				LOGGER.log(Level.FINE, table + " not read", e);
			}
		}
		return null;
	}

	/** Applies the OUs' renames to the OUs that the technicians are delegated. */
	public static void updateDNForDelegatedOUs() {
		Map<String, String> ous = renames(ADSyncConstants.OU_CLASS_ID);
		applyRenames("ADSMDelegatedOUs", "OU_DN", ous);
	}

	/** Every rename applied to every value kept by DN, then the recorded renames cleared. */
	public static void updateDNsInLayoutTables() {
		updateLayoutvalsTable();
		updateDNForMemberOfVals();
		updateDNForDelegatedOUs();
		updateObjectGUIDForManagerandContainerBulkVals();
		try {
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(RENAMES, "UPDATED_TIME"), Long.valueOf(System.currentTimeMillis()), 7));
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Renames not cleared", e);
		}
	}

	/**
	 * Drops from the form value tables the values that point at objects of baseTable in the domain
	 * that the sync found deleted.
	 */
	public static void deleteFromLayoutValsTables(String[] tables, String baseTable, String domainName) {
		try {
			Criteria deleted = new Criteria(Column.getColumn(baseTable, "DOMAIN_NAME"), domainName, 0).and(new Criteria(Column.getColumn(baseTable, "IS_DELETED"), Integer.valueOf(0), 0));
			DataObject dataObject = CommonUtil.getPersistence().get(baseTable, deleted);
			List<String> dns = new ArrayList<String>();
			Iterator it = dataObject.getRows(baseTable);
			while (it.hasNext()) {
				Object dn = ((Row) it.next()).get("DISTINGUISHED_NAME");
				if (dn != null) {
					dns.add(dn.toString());
				}
			}
			if (dns.isEmpty()) {
				return;
			}
			for (String table : tables) {
				try {
					CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(table, "VALUE"), dns.toArray(), 8, false));
				} catch (Exception e) {
					LOGGER.log(Level.FINE, table + " not cleaned", e);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Deleted objects of " + baseTable + " not read", e);
		}
	}
}
