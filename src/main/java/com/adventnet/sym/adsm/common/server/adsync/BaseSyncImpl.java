/*
 * The worker of the plain object types (users, groups, computers, contacts, OUs, ...): each
 * directory object becomes one row per table of the type's attributes, queued under the run's
 * registration on the queue of the object's class; its SID goes to the run's SID queue, its GUID, DN
 * and name to the run's temp file, and its manager to the run's manager hash. The row of a table is
 * led by the object's key: its GUID for the domain data sync (ADSyncImpl), its unique id for the
 * report sync (ADReportBaseSyncImpl, which passes additional properties). The ranged attribute
 * workers extend it and keep its fields.
 */
package com.adventnet.sym.adsm.common.server.adsync;

import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.SidQueue;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.queue.QueueUtil;
import com.adventnet.sym.adsm.common.server.reports.DBStringTransformerUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.manageengine.ads.fw.adsync.ADSyncListener;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BaseSyncImpl implements SyncImplInterface {

	private static final Logger BASE_LOGGER = Logger.getLogger("ADSyncLogger");

	protected String domainName = null;
	/** The domain's default naming context, e.g. DC=corp,DC=test. */
	protected String domainDN = null;
	protected String baseTableName = null;
	protected String objectType = null;
	protected Long queueRegID = null;
	protected boolean isFullSync = false;
	/** True when the run reads the changes since the last update sequence number (syncType USN). */
	protected boolean isSyncUSNType = false;
	protected SidQueue queue = null;
	protected ArrayList multiValueTables = null;
	/** Table name to the list of attribute Properties (ATTRIB_LDAP_NAME, ATTRIB_COLUMN_NAME, ...). */
	protected Hashtable tableColumns = null;
	protected PrintWriter writer = null;
	protected String tempTableName = null;
	/** Object GUID to its manager's DN. */
	protected Hashtable managerHash = null;
	protected Hashtable additionalProp = null;
	protected Hashtable listenerHash = new Hashtable();
	protected ADSyncListener adSyncListener = null;
	/** Memberships that the run found removed. */
	protected int deletedMemberCount = 0;
	protected boolean syncSuccess = true;

	public void setProperties(String domainName, String baseTableName, String objectType, Long queueRegID, boolean isFullSync, SidQueue queue) {
		setProperties(domainName, baseTableName, objectType, queueRegID, isFullSync, queue, null, null, null, null, null, null);
	}

	public void setProperties(String domainName, String baseTableName, String objectType, Long queueRegID, boolean isFullSync, SidQueue queue, ArrayList multiValueTables, Hashtable tableColumns, PrintWriter writer, String tempTableName, Hashtable managerHash) {
		setProperties(domainName, baseTableName, objectType, queueRegID, isFullSync, queue, multiValueTables, tableColumns, writer, tempTableName, managerHash, null);
	}

	public void setProperties(String domainName, String baseTableName, String objectType, Long queueRegID, boolean isFullSync, SidQueue queue, ArrayList multiValueTables, Hashtable tableColumns, PrintWriter writer, String tempTableName, Hashtable managerHash, Hashtable additionalProp) {
		this.domainName = domainName;
		this.baseTableName = baseTableName;
		this.objectType = objectType;
		this.queueRegID = queueRegID;
		this.isFullSync = isFullSync;
		this.queue = queue;
		this.multiValueTables = multiValueTables;
		this.tableColumns = tableColumns;
		this.writer = writer;
		this.tempTableName = tempTableName;
		this.managerHash = managerHash;
		this.additionalProp = additionalProp;
		this.isSyncUSNType = additionalProp != null && "USN".equalsIgnoreCase(String.valueOf(additionalProp.get("syncType")));
		try {
			this.domainDN = DomainUtil.getDefaultNamingContext(domainName);
		} catch (Exception e) {
			BASE_LOGGER.log(Level.WARNING, "No naming context for " + domainName, e);
		}
	}

	public void setProperties(String domainName, String baseTableName, String objectType, Long queueRegID, boolean isFullSync, SidQueue queue, ArrayList multiValueTables, Hashtable tableColumns, PrintWriter writer, String tempTableName, Hashtable managerHash, Hashtable additionalProp, ADSyncListener adSyncListener) {
		setProperties(domainName, baseTableName, objectType, queueRegID, isFullSync, queue, multiValueTables, tableColumns, writer, tempTableName, managerHash, additionalProp);
		this.adSyncListener = adSyncListener;
	}

	/** The report sync (additional properties given) keys its rows by unique id, the domain data sync by GUID. */
	private boolean isUniqueIdKey() {
		return additionalProp != null;
	}

	public void addRow(Properties prop) {
		String received = RangedAttributeSyncUtil.getSyncProperty(prop, "objectGUID");
		if (received.isEmpty()) {
			BASE_LOGGER.severe("Received empty GUID.. so can not proceed...:" + prop);
			return;
		}
		String guid = received.startsWith("{") ? received.toUpperCase() : "{" + received.toUpperCase() + "}";
		RangedAttributeSyncUtil.addOrUpdateSyncProperty(prop, "objectGUID", guid);
		try {
			Integer classId = classIdOf(prop);
			String dn = RangedAttributeSyncUtil.getSyncProperty(prop, "distinguishedName");
			if (isUniqueIdKey() && classId != null) {
				ObjectUVHCache.getUniqueIdForGuid(guid, classId, domainName);
				ObjectUVHCache.getInstance().addDnToHash(dn, ObjectUVHCache.getUniqueId(classId, guid), classId);
			}
			queueRows(prop, guid);
			addToSidQueue(prop);
			writeDN(prop, guid, dn, classId);
			updateManagerHash(prop);
			for (Enumeration e = listenerHash.elements(); e.hasMoreElements();) {
				Object listener = e.nextElement();
				if (listener instanceof NativeListener) {
					((NativeListener) listener).addRow(prop);
				}
			}
		} catch (Exception e) {
			syncSuccess = false;
			BASE_LOGGER.log(Level.SEVERE, "Exception in BaseSyncImpl - addRow() for :: " + prop, e);
		}
	}

	/** The id of the class whose table the worker fills, else of the object's own class. */
	protected Integer classIdOf(Properties prop) {
		if (baseTableName != null) {
			return DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName(baseTableName).getId();
		}
		return BackLinkObject.classId((ArrayList) prop.get("objectClass"));
	}

	/** Queues the object's row of each table of the type's attributes. */
	private void queueRows(Properties prop, String guid) {
		if (tableColumns == null || tableColumns.isEmpty() || baseTableName == null) {
			return;
		}
		Integer classId = DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName(baseTableName).getId();
		ArrayList attributes = new ArrayList();
		for (Enumeration e = tableColumns.keys(); e.hasMoreElements();) {
			Object table = e.nextElement();
			for (Object a : (ArrayList) tableColumns.get(table)) {
				Properties attribute = (Properties) a;
				String column = attribute.getProperty("ATTRIB_COLUMN_NAME");
				if ((isUniqueIdKey() && "UNIQUE_ID".equalsIgnoreCase(column)) || (!isUniqueIdKey() && "OBJECT_GUID".equalsIgnoreCase(column))) {
					continue;
				}
				// the run's tables of the other object classes are not this type's
				Object attributeClass = attribute.get("OBJECT_ID");
				if (attributeClass != null && !String.valueOf(attributeClass).equals(String.valueOf(classId))) {
					continue;
				}
				Properties copy = (Properties) attribute.clone();
				copy.put("TABLE_NAME", table);
				attributes.add(copy);
			}
		}
		Hashtable dbProps = new Hashtable();
		dbProps.put("appendUVH", Boolean.valueOf(isUniqueIdKey()));
		Hashtable rows = DBStringTransformerUtil.getReportRows(prop, attributes, domainName, new Properties(), dbProps, ResourceBundleMgr.getInstance().getBundle());
		if (!isUniqueIdKey()) {
			for (Object table : rows.keySet()) {
				Hashtable keyed = (Hashtable) rows.get(table);
				for (Object key : new ArrayList(keyed.keySet())) {
					keyed.put(key, EscapeUtil.getEscapedQuotedString(guid) + QueueUtil.COPY_FILE_TO_DB_DELIMITER + keyed.get(key));
				}
			}
		}
		if (!rows.isEmpty()) {
			QueueHandler.getInstance().getQueue(classId).updateData(queueRegID, rows);
		}
	}

	/** Hands the object to the run's SID queue, which keeps the domain's SID table. */
	private void addToSidQueue(Properties prop) {
		if (queue == null) {
			return;
		}
		Properties p = new Properties();
		for (Object key : prop.keySet()) {
			String k = key.toString();
			p.put(k.equalsIgnoreCase("objectSid") ? "objectSID" : k, prop.get(key));
		}
		// the directory layer gives an attribute the object lacks as an empty list
		Object sid = p.get("objectSID");
		if (sid == null || (sid instanceof ArrayList && ((ArrayList) sid).isEmpty())) {
			return;
		}
		p.setProperty("DOMAIN_NAME", domainName);
		queue.addToQueue(p);
	}

	/** Writes the object's GUID, DN, name and class to the run's temp file. */
	private void writeDN(Properties prop, String guid, String dn, Integer classId) {
		if (writer == null || dn.isEmpty()) {
			return;
		}
		String name = RangedAttributeSyncUtil.getSyncProperty(prop, "name");
		if (name.isEmpty()) {
			name = RangedAttributeSyncUtil.getSyncProperty(prop, "cn");
		}
		String d = QueueUtil.COPY_FILE_TO_DB_DELIMITER;
		synchronized (writer) {
			writer.println(guid + d + dn + d + name + d + (classId == null ? "" : classId.toString()));
		}
	}

	/** Keeps the object's manager (its GUID to the manager's DN) for the run's manager updates. */
	protected void updateManagerHash(Properties prop) {
		if (managerHash == null) {
			return;
		}
		String manager = RangedAttributeSyncUtil.getSyncProperty(prop, "manager");
		if (!manager.isEmpty()) {
			managerHash.put(RangedAttributeSyncUtil.getSyncProperty(prop, "objectGUID"), manager);
		}
	}

	public void finalizeSync() {
	}

	public String getTableName() {
		return baseTableName;
	}

	public boolean isSyncSuccess() {
		return syncSuccess;
	}

	public void setListener(Hashtable listenerHash) {
		this.listenerHash = listenerHash == null ? new Hashtable() : listenerHash;
	}

	public int getDeletedMemberCount() {
		return deletedMemberCount;
	}

	/** The plain worker keeps no memberships, so there is nothing to fill. */
	public void updateEmptyValuesGuidProp() {
	}

	/** The plain worker keeps no memberships, so there is nothing to apply. */
	public void updateMemberDetails() {
	}

	/** The plain worker keeps no links, so there is nothing to resolve. */
	public void updateCrossDomainMemberDetails() {
	}
}
