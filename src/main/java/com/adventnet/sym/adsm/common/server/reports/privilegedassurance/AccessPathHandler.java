package com.adventnet.sym.adsm.common.server.reports.privilegedassurance;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Data access behind the access-path searches. The permissions on an object are read from
 * ADSMObjectACEs, one row per allowed right of a trustee on an object (no class of the code fills
 * it; the directory stand-in carries no security descriptors). Node, path and relation rows are
 * written to the tables the search names.
 */
public class AccessPathHandler {

	private static Logger reportLogger = Logger.getLogger("ReportLogger");

	public static final String ACE_TABLE = "ADSMObjectACEs";

	/** Synced object tables searched, in this order, when a trustee is looked up by SID, name or DN. */
	private static final String[][] OBJECT_TABLES = {
			{ "ADSMUserGeneralDetails", "user" },
			{ "ADSMGroupGeneralDetails", "group" },
			{ "ADSMComputerGeneralDetails", "computer" } };

	/** Permission name used in ADSMObjectACEs for the object's owner. */
	public static final String OWNER_PERMISSION = "Owner";

	/**
	 * The ACE rows on one object as maps of column name to value (TRUSTEE_SID, TRUSTEE_GUID,
	 * TRUSTEE_NAME, TRUSTEE_CLASS, TRUSTEE_DN, TRUSTEE_OU, PERMISSION). Empty when the object has
	 * none or the table is missing.
	 */
	public static ArrayList<Map<String, Object>> getObjectsWithPermissions(String objectGuid, String domainName) {
		ArrayList<Map<String, Object>> result = new ArrayList<>();
		try {
			if (MetaDataUtil.getTableDefinitionByName(ACE_TABLE) == null) {
				return result;
			}
			Criteria crit = new Criteria(Column.getColumn(ACE_TABLE, "OBJECT_GUID"), objectGuid, QueryConstants.EQUAL, false);
			crit = crit.and(new Criteria(Column.getColumn(ACE_TABLE, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
			DataObject dataObject = DataAccess.get(ACE_TABLE, crit);
			Iterator<?> it = dataObject.getRows(ACE_TABLE);
			while (it.hasNext()) {
				Row row = (Row) it.next();
				Map<String, Object> entry = new LinkedHashMap<>();
				for (String column : row.getColumns()) {
					if (row.get(column) != null) {
						entry.put(column, row.get(column));
					}
				}
				result.add(entry);
			}
		} catch (Exception e) {
			reportLogger.log(Level.WARNING, "Could not read the permissions on " + objectGuid, e);
		}
		return result;
	}

	/**
	 * Trustees of the entries whose PERMISSION is one of permissions (ignoring case), as node
	 * properties. A trustee holding several of the rights appears once per entry; callers drop the
	 * repeats by UVH_ID.
	 */
	public static ArrayList<Properties> getObjectsWithPermissions(ArrayList<Map<String, Object>> aceList, String[] permissions) {
		ArrayList<Properties> trustees = new ArrayList<>();
		List<String> wanted = new ArrayList<>();
		for (String permission : permissions) {
			wanted.add(permission.toLowerCase());
		}
		for (Map<String, Object> ace : aceList) {
			Object permission = ace.get("PERMISSION");
			if (permission != null && wanted.contains(permission.toString().toLowerCase())) {
				Properties trustee = getTrusteeProps(ace);
				if (!trustee.isEmpty()) {
					trustees.add(trustee);
				}
			}
		}
		return trustees;
	}

	/** The owner of the object from its "Owner" entry, or empty properties when none is recorded. */
	public static Properties getOwnerAsDetails(String objectGuid, String domainName) {
		ArrayList<Properties> owners = getObjectsWithPermissions(getObjectsWithPermissions(objectGuid, domainName), new String[] { OWNER_PERMISSION });
		return owners.isEmpty() ? new Properties() : owners.get(0);
	}

	private static Properties getTrusteeProps(Map<String, Object> ace) {
		Properties prop = new Properties();
		String guid = (String) ace.get("TRUSTEE_GUID");
		if (guid == null && ace.get("TRUSTEE_SID") != null) {
			Properties found = findObject("OBJECT_SID", ace.get("TRUSTEE_SID"), (String) ace.get("DOMAIN_NAME"));
			if (!found.isEmpty()) {
				return found;
			}
		}
		if (guid == null) {
			return prop;
		}
		prop.put(PrivilegedAssuranceConstants.OBJECT_GUID, guid);
		putIfNotNull(prop, PrivilegedAssuranceConstants.NAME, ace.get("TRUSTEE_NAME"));
		putIfNotNull(prop, "OBJECT_CLASS", ace.get("TRUSTEE_CLASS"));
		putIfNotNull(prop, "DISTINGUISHED_NAME", ace.get("TRUSTEE_DN"));
		putIfNotNull(prop, "OU_NAME", ace.get("TRUSTEE_OU"));
		putIfNotNull(prop, "OBJECT_SID", ace.get("TRUSTEE_SID"));
		putIfNotNull(prop, PrivilegedAssuranceConstants.DOMAIN_NAME, ace.get("DOMAIN_NAME"));
		putIfNotNull(prop, "UVH_ID", getUVHId(guid));
		return prop;
	}

	private static void putIfNotNull(Properties prop, String key, Object value) {
		if (value != null) {
			prop.put(key, value);
		}
	}

	private static Long getUVHId(String guid) {
		try {
			Object id = ObjectUVHCache.getInstance().getUniqueId(guid);
			return id == null ? null : Long.valueOf(id.toString());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The first synced user, group or computer of the domain whose column equals value, as node
	 * properties, or empty properties when there is none.
	 */
	public static Properties findObject(String column, Object value, String domainName) {
		Properties prop = new Properties();
		for (String[] table : OBJECT_TABLES) {
			try {
				TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(table[0]);
				if (tableDef == null || !tableDef.hasColumn(column)) {
					continue;
				}
				Criteria crit = new Criteria(Column.getColumn(table[0], column), value, QueryConstants.EQUAL, false);
				if (domainName != null && tableDef.hasColumn("DOMAIN_NAME")) {
					crit = crit.and(new Criteria(Column.getColumn(table[0], "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
				}
				DataObject dataObject = DataAccess.get(table[0], crit);
				if (!dataObject.isEmpty()) {
					Row row = dataObject.getFirstRow(table[0]);
					putIfNotNull(prop, PrivilegedAssuranceConstants.OBJECT_GUID, row.get("OBJECT_GUID"));
					Object name = tableDef.hasColumn("SAM_ACCOUNT_NAME") ? row.get("SAM_ACCOUNT_NAME") : null;
					putIfNotNull(prop, PrivilegedAssuranceConstants.NAME, name != null ? name : row.get("NAME"));
					prop.put("OBJECT_CLASS", table[1]);
					putIfNotNull(prop, "DISTINGUISHED_NAME", row.get("DISTINGUISHED_NAME"));
					putIfNotNull(prop, "OU_NAME", tableDef.hasColumn("OU_NAME") ? row.get("OU_NAME") : null);
					putIfNotNull(prop, "OBJECT_SID", tableDef.hasColumn("OBJECT_SID") ? row.get("OBJECT_SID") : null);
					putIfNotNull(prop, PrivilegedAssuranceConstants.DOMAIN_NAME, row.get("DOMAIN_NAME"));
					putIfNotNull(prop, "MANAGED_BY", tableDef.hasColumn("MANAGED_BY") ? row.get("MANAGED_BY") : null);
					Object uvhId = tableDef.hasColumn("UNIQUE_ID") ? row.get("UNIQUE_ID") : null;
					if (uvhId == null && row.get("OBJECT_GUID") != null) {
						uvhId = getUVHId((String) row.get("OBJECT_GUID"));
					}
					putIfNotNull(prop, "UVH_ID", uvhId == null ? null : Long.valueOf(uvhId.toString()));
					return prop;
				}
			} catch (Exception e) {
				reportLogger.log(Level.FINE, "Lookup in " + table[0] + " failed", e);
			}
		}
		return prop;
	}

	/** The synced object with this account name in the domain (for example a built-in group). */
	public static Properties getObjectByName(String name, String domainName) {
		Properties prop = findObject("SAM_ACCOUNT_NAME", name, domainName);
		return prop.isEmpty() ? findObject("NAME", name, domainName) : prop;
	}

	/** The object named in the MANAGED_BY value of objProp, or empty properties. */
	public static Properties getManagedBy(Properties objProp, String domainName) {
		Object managedBy = objProp.get("MANAGED_BY");
		if (managedBy == null || managedBy.toString().isEmpty()) {
			return new Properties();
		}
		return findObject("DISTINGUISHED_NAME", managedBy, domainName);
	}

	/** The SID_HISTORY values of the object whose UNIQUE_ID is objectId, from a loaded SID history table. */
	public static ArrayList<String> getSidHistoryFromUniqueId(Long objectId, DataObject sidHistoryDO) {
		ArrayList<String> sids = new ArrayList<>();
		try {
			if (sidHistoryDO == null || sidHistoryDO.isEmpty()) {
				return sids;
			}
			for (String table : sidHistoryDO.getTableNames()) {
				Iterator<?> it = sidHistoryDO.getRows(table);
				while (it.hasNext()) {
					Row row = (Row) it.next();
					Object uniqueId = row.get("UNIQUE_ID");
					if (uniqueId != null && Long.valueOf(uniqueId.toString()).equals(objectId) && row.get("SID_HISTORY") != null) {
						sids.add(row.get("SID_HISTORY").toString());
					}
				}
			}
		} catch (Exception e) {
			reportLogger.log(Level.FINE, "Could not read SID history of " + objectId, e);
		}
		return sids;
	}

	/** The synced objects whose OBJECT_SID is one of sids; SIDs that resolve to nothing are skipped. */
	public static ArrayList<Properties> getObjectsFromSidList(ArrayList<String> sids) {
		ArrayList<Properties> objects = new ArrayList<>();
		for (String sid : sids) {
			Properties prop = findObject("OBJECT_SID", sid, null);
			if (!prop.isEmpty()) {
				objects.add(prop);
			}
		}
		return objects;
	}

	/**
	 * Writes or refreshes the node row of an object and returns its id, which is the object's UVH
	 * id. isNew only tells whether the search saw the GUID before; the row is looked up either way.
	 */
	public static Long updateNodeTableRow(Long queueRegID, Properties objProp, String objGuid, String domainName, Boolean isNew) throws Exception {
		String table = PrivilegedAssuranceConstants.ACCESS_PATH_NODES_TABLE;
		Long objectId = objProp.get("UVH_ID") != null ? Long.valueOf(objProp.get("UVH_ID").toString()) : getUVHId(objGuid);
		Criteria crit = objectId != null ? new Criteria(Column.getColumn(table, "OBJECT_ID"), objectId, QueryConstants.EQUAL)
				: new Criteria(Column.getColumn(table, "OBJECT_GUID"), objGuid, QueryConstants.EQUAL, false);
		DataObject dataObject = DataAccess.get(table, crit);
		Row row = dataObject.isEmpty() ? new Row(table) : dataObject.getFirstRow(table);
		if (objectId != null) {
			row.set("OBJECT_ID", objectId);
		}
		row.set("OBJECT_GUID", objGuid);
		row.set("DOMAIN_NAME", objProp.get(PrivilegedAssuranceConstants.DOMAIN_NAME) != null ? objProp.get(PrivilegedAssuranceConstants.DOMAIN_NAME) : domainName);
		for (String column : Arrays.asList("NAME", "OBJECT_CLASS", "OU_NAME", "DISTINGUISHED_NAME", "OBJECT_SID")) {
			if (objProp.get(column) != null) {
				row.set(column, objProp.get(column));
			}
		}
		if (dataObject.isEmpty()) {
			if (objectId == null) {
				DataAccess.generateValues(row);
			}
			dataObject.addRow(row);
		} else {
			dataObject.updateRow(row);
		}
		DataAccess.update(dataObject);
		return Long.valueOf(row.get("OBJECT_ID").toString());
	}

	/**
	 * A path row for later writing: "tableRowMap" holds it as a JSON string and "pathId" its
	 * generated PATH_ID, so relation rows can point at it before it is written.
	 */
	public static HashMap getPathTableRowMap(String tableName, Long parentId, Long objectId, Long targetId) throws Exception {
		Row row = new Row(tableName);
		DataAccess.generateValues(row);
		JSONObject json = new JSONObject();
		json.put(PrivilegedAssuranceConstants.PATH_ID, row.get(PrivilegedAssuranceConstants.PATH_ID));
		json.put(PrivilegedAssuranceConstants.OBJECT_ID, objectId);
		json.put(PrivilegedAssuranceConstants.PARENT_ID, parentId);
		json.put(PrivilegedAssuranceConstants.TARGET_ID, targetId);
		HashMap<String, Object> hash = new HashMap<>();
		hash.put("tableRowMap", json.toString());
		hash.put("pathId", Long.valueOf(row.get(PrivilegedAssuranceConstants.PATH_ID).toString()));
		return hash;
	}

	/** A relation row (PATH_ID, RELATION_ID) as a JSON string. */
	public static String getPathRelationTableRowMap(String tableName, Long pathId, Integer relationId) {
		JSONObject json = new JSONObject();
		json.put(PrivilegedAssuranceConstants.PATH_ID, pathId);
		json.put(PrivilegedAssuranceConstants.RELATION_ID, relationId);
		return json.toString();
	}

	/** Writes the rows made by the two methods above into tableName. */
	public static void updatePathTables(Long queueRegID, String tableName, Long targetId, List<String> rows, String domainName) {
		if (rows == null || rows.isEmpty()) {
			return;
		}
		try {
			DataObject dataObject = new WritableDataObject();
			for (String rowJson : rows) {
				JSONObject json = new JSONObject(rowJson);
				Row row = new Row(tableName);
				for (String key : json.keySet()) {
					if (!json.isNull(key)) {
						row.set(key, json.get(key) instanceof Integer && !key.equals(PrivilegedAssuranceConstants.RELATION_ID) ? Long.valueOf(json.getLong(key)) : json.get(key));
					}
				}
				dataObject.addRow(row);
			}
			DataAccess.update(dataObject);
		} catch (Exception e) {
			reportLogger.log(Level.WARNING, "Could not write " + rows.size() + " rows to " + tableName + " for target " + targetId, e);
		}
	}
}
