/*
 * Helpers of the linked (ranged) attribute sync: the kinds of links and their tables, the rows that
 * the workers queue for the link tables and for the objects' id table, the temporary tables that
 * collect the links to delete or update, and the lookups of the objects' unique ids.
 *
 * The link tables hold FRONTLINK_OBJECT_ID (the object whose attribute lists the links, e.g. a
 * group), BACKLINK_OBJECT_ID and BACKLINK_OBJECT_TYPE_ID (the object listed, e.g. a member) and
 * IS_PRIMARY_GROUP_LINK; the cross-domain table keeps the back link's DN (BACKLINK_OBJECT_DN)
 * instead. Queued rows are the columns' values joined by QueueUtil.COPY_FILE_TO_DB_DELIMITER.
 */
package com.adventnet.sym.adsm.common.server.adsync;

import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.queue.QueueUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RangedAttributeSyncUtil {

	private static final Logger LOGGER = Logger.getLogger("ADSyncLogger");

	/** The kinds of linked attributes: the LDAP name of the link and the table of its links. */
	public enum LinkTypes {
		MEMBER("member", "ADSMLinkedAttrMemberDetails"),
		CROSS_DOMAIN_MEMBER("member", "ADSMLinkedAttrCrossDomainDetails"),
		NESTED_MEMBER("member", "ADSMNestedLinkedAttrMemberDetails"),
		MANAGER("manager", "ADSMLinkedAttrManagerDetails"),
		MANAGED_BY("managedBy", "ADSMLinkedAttrManagedByDetails"),
		PRIMARY_GROUP("primaryGroupID", "ADSMLinkedAttrMemberDetails");

		public final String linkName;
		public final String linkedAttrTableName;

		LinkTypes(String linkName, String linkedAttrTableName) {
			this.linkName = linkName;
			this.linkedAttrTableName = linkedAttrTableName;
		}
	}

	/** The table that keeps every synced object's unique id with its GUID, DN, class and domain. */
	static final String UVH_TABLE = "ADSMADUVHVsGuidMapping";
	static final String[] UVH_COLUMNS = { "UNIQUE_ID", "OBJECT_GUID", "DISTINGUISHED_NAME", "OBJECT_TYPE_ID", "DOMAIN_NAME" };
	static final String[] LINK_COLUMNS = { "FRONTLINK_OBJECT_ID", "BACKLINK_OBJECT_ID", "BACKLINK_OBJECT_TYPE_ID", "IS_PRIMARY_GROUP_LINK" };
	static final String[] CROSS_DOMAIN_COLUMNS = { "FRONTLINK_OBJECT_ID", "BACKLINK_OBJECT_DN" };
	static final String[] NESTED_COLUMNS = { "FRONTLINK_OBJECT_ID", "BACKLINK_OBJECT_ID" };
	/** The template of the deletion temp tables: a link given by its two ends, either may be null. */
	static final String DELETE_INFO_TABLE = "ADSMLinkedAttributesDeleteInfo";

	/** The first value of the attribute in the row, "" when it has none. */
	public static String getSyncProperty(Properties prop, String attribute) {
		Object v = prop.get(attribute);
		if (v instanceof ArrayList) {
			ArrayList list = (ArrayList) v;
			return list.isEmpty() || list.get(0) == null ? "" : list.get(0).toString();
		}
		return v == null ? "" : v.toString();
	}

	/** The first value as an Integer, null when it has none or is no number. */
	public static Integer getSyncIntegerProperty(Properties prop, String attribute) {
		String v = getSyncProperty(prop, attribute).trim();
		if (v.isEmpty()) {
			return null;
		}
		try {
			return Integer.valueOf(v);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Sets the attribute of the row to the one value. */
	public static void addOrUpdateSyncProperty(Properties prop, String attribute, String value) {
		ArrayList<String> list = new ArrayList<String>();
		list.add(value);
		prop.put(attribute, list);
	}

	public static String getTempTableOfRangedAttrDeletion(Long queueRegID) {
		return "TempLinkedAttrDel_" + Math.abs(queueRegID);
	}

	public static String getTempTableOfRangedAttrUpdation(Long queueRegID) {
		return "TempLinkedAttrUpd_" + Math.abs(queueRegID);
	}

	public static String getTempTableOfCrossDomainAttrDeletion(Long queueRegID) {
		return "TempCrossDomainAttrDel_" + Math.abs(queueRegID);
	}

	public static String getTempTableOfNestedAttrDeletion(Long queueRegID) {
		return "TempNestedAttrDel_" + Math.abs(queueRegID);
	}

	/** Creates the temp table (dropped first when left over) with the columns of the deletion template. */
	public static void createLinkedAttrDeletionTable(String tempTableName) {
		createLinkedAttrDeletionTable(tempTableName, DELETE_INFO_TABLE);
	}

	/** Creates the temp table with the columns of the template table. */
	public static void createLinkedAttrDeletionTable(String tempTableName, String templateTable) {
		QueueUtil.dropTempTable(tempTableName);
		DBUtil.executeQuery("CREATE TABLE " + tempTableName + " (LIKE " + templateTable + " INCLUDING DEFAULTS)");
	}

	/** The tables and columns that a ranged attribute sync registers with the queue. */
	public static Hashtable getRangedAttributeTableColumns() {
		Hashtable columns = new Hashtable();
		columns.put(UVH_TABLE, new ArrayList<String>(Arrays.asList(UVH_COLUMNS)));
		for (LinkTypes t : LinkTypes.values()) {
			if (t == LinkTypes.CROSS_DOMAIN_MEMBER) {
				columns.put(t.linkedAttrTableName, new ArrayList<String>(Arrays.asList(CROSS_DOMAIN_COLUMNS)));
			} else if (t == LinkTypes.NESTED_MEMBER) {
				columns.put(t.linkedAttrTableName, new ArrayList<String>(Arrays.asList(NESTED_COLUMNS)));
			} else {
				columns.put(t.linkedAttrTableName, new ArrayList<String>(Arrays.asList(LINK_COLUMNS)));
			}
		}
		return columns;
	}

	private static String nullValue() {
		return QueryGeneratorFactory.getInstance().getQueryGenerator(Boolean.FALSE).getDBNullValue();
	}

	private static String value(Object v) {
		return v == null ? nullValue() : String.valueOf(v);
	}

	private static Integer rangedAttrClassId() {
		return DirectoryObjectAPI.getInstance().getObjectClass("rangedAttr").getId();
	}

	private static void queue(Long queueRegID, String tableName, String key, String row) {
		Hashtable tableRowMap = new Hashtable();
		Hashtable rows = new Hashtable();
		rows.put(key, row);
		tableRowMap.put(tableName, rows);
		QueueHandler.getInstance().getQueue(rangedAttrClassId()).updateData(queueRegID, tableRowMap);
	}

	/**
	 * The row of one link (or of a cross-domain link, when backLinkDN is given) as a table row map,
	 * not queued; empty when the link lacks an end.
	 */
	public static Hashtable addRowForAdditionQueueForUSNSyncType(String tableName, Long frontLinkId, Long backLinkId, Integer backLinkTypeId, boolean isPrimaryGroupSync, String backLinkDN) {
		Hashtable tableRowMap = new Hashtable();
		String[] keyAndRow = linkRow(frontLinkId, backLinkId, backLinkTypeId, isPrimaryGroupSync, backLinkDN);
		if (keyAndRow != null) {
			Hashtable rows = new Hashtable();
			rows.put(keyAndRow[0], keyAndRow[1]);
			tableRowMap.put(tableName, rows);
		}
		return tableRowMap;
	}

	private static String[] linkRow(Long frontLinkId, Long backLinkId, Integer backLinkTypeId, boolean isPrimaryGroupSync, String backLinkDN) {
		if (frontLinkId == null || (backLinkId == null && backLinkDN == null)) {
			return null;
		}
		String d = QueueUtil.COPY_FILE_TO_DB_DELIMITER;
		if (backLinkDN != null) {
			return new String[] { frontLinkId + "_" + backLinkDN, frontLinkId + d + EscapeUtil.getEscapedQuotedString(backLinkDN) };
		}
		return new String[] { frontLinkId + "_" + backLinkId, frontLinkId + d + backLinkId + d + value(backLinkTypeId) + d + (isPrimaryGroupSync ? "1" : "0") };
	}

	/** Queues one link (or cross-domain link) for the table; false when the link lacks an end. */
	public static boolean addRowForAdditionQueue(Long queueRegID, String tableName, Long frontLinkId, Long backLinkId, Integer backLinkTypeId, boolean isPrimaryGroupSync, String backLinkDN) {
		String[] keyAndRow = linkRow(frontLinkId, backLinkId, backLinkTypeId, isPrimaryGroupSync, backLinkDN);
		if (keyAndRow == null) {
			return false;
		}
		try {
			queue(queueRegID, tableName, keyAndRow[0], keyAndRow[1]);
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Link " + keyAndRow[0] + " not queued", e);
			return false;
		}
	}

	/** Queues a nested membership (group in group) for the nested table. */
	public static boolean addRowForNestedAdditionQueue(Long queueRegID, String tableName, Long frontLinkId, Long backLinkId) {
		if (frontLinkId == null || backLinkId == null) {
			return false;
		}
		try {
			queue(queueRegID, tableName, frontLinkId + "_" + backLinkId, frontLinkId + QueueUtil.COPY_FILE_TO_DB_DELIMITER + backLinkId);
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Nested link not queued", e);
			return false;
		}
	}

	/** Queues the object's row of the id table (unique id, GUID, DN, class, domain). */
	public static void addRowForObjectSpeicifcTable(Long queueRegID, String uniqueId, String guid, String dn, Integer objectTypeId, String domainName) {
		String d = QueueUtil.COPY_FILE_TO_DB_DELIMITER;
		String row = uniqueId + d + EscapeUtil.getEscapedQuotedString(guid) + d + EscapeUtil.getEscapedQuotedString(dn == null ? "" : dn) + d + value(objectTypeId) + d + EscapeUtil.getEscapedQuotedString(domainName);
		queue(queueRegID, UVH_TABLE, uniqueId, row);
	}

	/**
	 * Writes the deletion row of a link (front, back; either may be null) into sb and returns its key;
	 * null when both ends are null.
	 */
	public static String formLinkedAttributeDeletionTableRow(StringBuilder sb, String templateTable, Long frontLinkId, Long backLinkId) {
		if (frontLinkId == null && backLinkId == null) {
			return null;
		}
		sb.append(value(frontLinkId)).append(QueueUtil.COPY_FILE_TO_DB_DELIMITER).append(value(backLinkId));
		return frontLinkId + "_" + backLinkId;
	}

	/** As formLinkedAttributeDeletionTableRow for a cross-domain link (front id, back link DN). */
	public static String formCrossDomainAttrDeletionTableRow(StringBuilder sb, Long frontLinkId, String backLinkDN) {
		if (frontLinkId == null && backLinkDN == null) {
			return null;
		}
		sb.append(value(frontLinkId)).append(QueueUtil.COPY_FILE_TO_DB_DELIMITER).append(backLinkDN == null ? nullValue() : EscapeUtil.getEscapedQuotedString(backLinkDN));
		return frontLinkId + "_" + backLinkDN;
	}

	/** The front link object's unique id, when the synced objects of its class hold the GUID. */
	public static Long getFrontLinkObjectIDFromGUID(LinkTypes linkType, Integer frontLinkObjectTypeID, String guid) {
		return ObjectUVHCache.getUniqueId(frontLinkObjectTypeID, guid);
	}

	/** The back link from the synced objects by its DN; its id stays null when it is not synced yet. */
	public static BackLinkObject getBackLinkObjectInfoFromDn(LinkTypes linkType, String dn) {
		BackLinkObject backLink = new BackLinkObject();
		Long id = ObjectUVHCache.getInstance().getUniqueIdFromDNString(dn);
		if (id != null) {
			backLink.backLinkObjectID = id;
			backLink.backLinkObjectGUID = ObjectUVHCache.getInstance().getGuid(id);
			backLink.backLinkObjectTypeID = backLink.backLinkObjectGUID == null ? null : ObjectUVHCache.getInstance().getObjectIdForGuid(backLink.backLinkObjectGUID);
			if (backLink.backLinkObjectTypeID == null) {
				backLink.backLinkObjectID = null;
			}
		}
		return backLink;
	}

	/** The back link from the synced objects by its GUID; its id stays null when it is not synced yet. */
	public static BackLinkObject getBackLinkObjectInfoFromGUID(LinkTypes linkType, String guid) {
		BackLinkObject backLink = new BackLinkObject();
		backLink.backLinkObjectGUID = guid;
		Integer type = ObjectUVHCache.getInstance().getObjectIdForGuid(guid);
		if (type != null) {
			backLink.backLinkObjectTypeID = type;
			backLink.backLinkObjectID = ObjectUVHCache.getUniqueId(type, guid);
		}
		return backLink;
	}
}
