/*
 * Stand-in for the vendor's directory-sync engine. It does the host's part of a sync and no more:
 * for each domain of a request it creates the product's sync class of the kind of sync
 * (ADSADSyncSettings.CLASS_NAME: 1 domain data, 2 report attributes, 3 multi-DC), reads the
 * directory through the product's directory layer (ADHandler, reached by name as the engine reaches
 * the product's classes) for each sync object of the request's
 * report types (ADSADSyncObjects with their attributes in ADSADSyncObjAttributes) and hands every
 * object to the sync class, as the engine's contract (ADSyncInterface) orders the calls. A sync
 * object synced before in the domain is read incrementally, only the objects whose uSNChanged is
 * above the highest update sequence number of the last sync (ADSADSynchronization), the objects
 * deleted since then among them, unless the request asks for a full sync. The linked attributes of the …member_rangedAttr types come as the
 * engine's native layer gives them: in a full sync under member;range=1-1 (the values added), in an
 * incremental sync as the whole list under member. Requests run one at a time on the engine's
 * thread; the returned status object tells when a request is done. A multi-DC request reads the
 * objects from each domain controller of the domain into a table of that controller's, which the
 * status object names.
 */
package com.manageengine.ads.fw.adsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.manageengine.ads.fw.adsync.syncstatusupdater.ADSyncStatusObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADSyncLoadBalancer {

	private static final Logger LOGGER = Logger.getLogger("ADSyncLogger");

	private static final ADSyncLoadBalancer INSTANCE = new ADSyncLoadBalancer();

	/** The attributes every object is read with, for its identity in the synced tables. */
	private static final String[] IDENTITY = { "objectGUID", "objectSid", "distinguishedName", "name", "objectClass", "whenCreated", "whenChanged", "uSNChanged", "isDeleted" };

	private final ExecutorService engine = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "ADSyncEngine");
		t.setDaemon(true);
		return t;
	});

	private ADSyncLoadBalancer() {
	}

	public static ADSyncLoadBalancer getInstance() {
		return INSTANCE;
	}

	public ADSyncStatusObject synchronizeData(ArrayList attributes, ArrayList objects, ArrayList domainList, ArrayList reportTypes, Long loginId, Boolean isMultiDC, Hashtable otherProperties, Integer dataSyncId, Long registrationId) {
		return synchronizeData(attributes, objects, domainList, reportTypes, loginId, isMultiDC, otherProperties, dataSyncId, registrationId, Boolean.FALSE);
	}

	/**
	 * Queues a sync of the domains (the domains' settings, as HDTDomainHandler.getConfiguredValues
	 * gives them) for the report types: their sync objects of the kind dataSyncId, limited to the
	 * given attributes when there are any (and to the given object types when objects is given).
	 */
	public ADSyncStatusObject synchronizeData(final ArrayList attributes, final ArrayList objects, final ArrayList domainList, final ArrayList reportTypes, final Long loginId, final Boolean isMultiDC, final Hashtable otherProperties, final Integer dataSyncId, final Long registrationId, final Boolean isFullSync) {
		final ADSyncStatusObject status = new ADSyncStatusObject();
		engine.submit(() -> {
			try {
				for (Object d : domainList) {
					Properties domain = (Properties) d;
					try {
						if (Boolean.TRUE.equals(isMultiDC)) {
							syncDomainControllers(domain, attributes, objects, reportTypes, loginId, otherProperties, dataSyncId, status);
						} else {
							syncDomain(domain, attributes, objects, reportTypes, loginId, otherProperties, dataSyncId, Boolean.TRUE.equals(isFullSync), status);
						}
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE, "Sync of " + domain.getProperty("DOMAIN_NAME") + " failed", e);
						status.errors.put(domain.getProperty("DOMAIN_NAME"), String.valueOf(e.getMessage()));
					}
				}
			} finally {
				status.isViewSyncCompleted = true;
			}
		});
		return status;
	}

	/** One sync object: its id, object type, search filter and attributes. */
	private static final class SyncObject {
		Long id;
		String type;
		String filter;
		List<String> attributes = new ArrayList<String>();
	}

	private List<SyncObject> syncObjects(ArrayList reportTypes, Integer dataSyncId, ArrayList objects) throws Exception {
		Criteria c = new Criteria(Column.getColumn("ADSADSyncObjects", "DATA_SYNC_ID"), dataSyncId, 0);
		if (reportTypes != null && !reportTypes.isEmpty()) {
			c = c.and(new Criteria(Column.getColumn("ADSADSyncObjects", "REPORT_TYPE"), reportTypes.toArray(), 8));
		}
		DataObject d = DataAccess.get("ADSADSyncObjects", c);
		List<SyncObject> list = new ArrayList<SyncObject>();
		Iterator it = d.getRows("ADSADSyncObjects");
		while (it.hasNext()) {
			Row r = (Row) it.next();
			SyncObject o = new SyncObject();
			o.id = (Long) r.get("OBJECT_ID");
			o.type = (String) r.get("OBJECT_TYPE");
			o.filter = (String) r.get("SEARCH_FILTER");
			if (objects != null && !objects.isEmpty() && !objects.contains(o.type)) {
				continue;
			}
			list.add(o);
		}
		list.sort((a, b) -> Long.compare(a.id, b.id));
		if (!list.isEmpty()) {
			Long[] ids = new Long[list.size()];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = list.get(i).id;
			}
			DataObject a = DataAccess.get("ADSADSyncObjAttributes", new Criteria(Column.getColumn("ADSADSyncObjAttributes", "OBJECT_ID"), ids, 8));
			Iterator ai = a.getRows("ADSADSyncObjAttributes");
			while (ai.hasNext()) {
				Row r = (Row) ai.next();
				for (SyncObject o : list) {
					if (o.id.equals(r.get("OBJECT_ID"))) {
						o.attributes.add((String) r.get("ATTRIB_LDAP_NAME"));
					}
				}
			}
		}
		return list;
	}

	/** Whether the sync object reads general attributes (not a linked attribute's ranged, manager or managedBy values). */
	private static boolean isGeneral(SyncObject o) {
		return !(o.type.endsWith("rangedAttr") || o.type.endsWith("managerAttr") || o.type.endsWith("managedByAttr"));
	}

	private static String className(Integer dataSyncId) throws Exception {
		DataObject d = DataAccess.get("ADSADSyncSettings", new Criteria(Column.getColumn("ADSADSyncSettings", "DATA_SYNC_ID"), dataSyncId, 0));
		if (d.isEmpty()) {
			throw new IllegalStateException("No sync class for data sync " + dataSyncId);
		}
		return (String) d.getFirstRow("ADSADSyncSettings").get("CLASS_NAME");
	}

	/** The highest update sequence number that the last sync of the object in the domain read up to, or null. */
	private static Row lastSync(Long objectId, String domainName) throws Exception {
		DataObject d = DataAccess.get("ADSADSynchronization", new Criteria(Column.getColumn("ADSADSynchronization", "OBJECT_ID"), objectId, 0).and(new Criteria(Column.getColumn("ADSADSynchronization", "DOMAIN_NAME"), domainName, 0)));
		return d.isEmpty() ? null : d.getFirstRow("ADSADSynchronization");
	}

	private static void recordSync(Long objectId, String domainName, Integer dataSyncId, Long usn, boolean full) throws Exception {
		DataObject d = DataAccess.get("ADSADSynchronization", new Criteria(Column.getColumn("ADSADSynchronization", "OBJECT_ID"), objectId, 0).and(new Criteria(Column.getColumn("ADSADSynchronization", "DOMAIN_NAME"), domainName, 0)));
		long now = System.currentTimeMillis();
		if (d.isEmpty()) {
			Row r = new Row("ADSADSynchronization");
			r.set("OBJECT_ID", objectId);
			r.set("DOMAIN_NAME", domainName);
			r.set("DATA_SYNC_ID", dataSyncId);
			r.set("HIGHEST_USN", usn);
			r.set("FULL_REFRESHED_TIME", Long.valueOf(now));
			r.set("LAST_REFRESHED_TIME", Long.valueOf(now));
			d.addRow(r);
			DataAccess.update(d);
		} else {
			Row r = d.getFirstRow("ADSADSynchronization");
			r.set("HIGHEST_USN", usn);
			r.set("LAST_REFRESHED_TIME", Long.valueOf(now));
			if (full) {
				r.set("FULL_REFRESHED_TIME", Long.valueOf(now));
			}
			d.updateRow(r);
			DataAccess.update(d);
		}
	}

	private void syncDomain(Properties domain, ArrayList attributes, ArrayList objects, ArrayList reportTypes, Long loginId, Hashtable otherProperties, Integer dataSyncId, boolean fullRequested, ADSyncStatusObject status) throws Exception {
		String domainName = domain.getProperty("DOMAIN_NAME");
		List<SyncObject> syncObjects = syncObjects(reportTypes, dataSyncId, objects);
		if (syncObjects.isEmpty()) {
			return;
		}
		// the domain controller's details, its highest update sequence number first of all: a
		// controller that does not answer ends the sync before anything is marked
		Properties details = (Properties) directory("getDomainDetails", new Class[] {String.class, Long.class}, domainName, loginId);
		String base = domain.getProperty("DEFAULT_NAMING_CONTEXT") != null ? domain.getProperty("DEFAULT_NAMING_CONTEXT") : details.getProperty("DEFAULT_NAMING_CONTEXT");
		Long usn = details.getProperty("HIGHEST_COMMITTED_USN") == null ? null : Long.valueOf(details.getProperty("HIGHEST_COMMITTED_USN"));

		boolean full = fullRequested;
		for (SyncObject o : syncObjects) {
			Row last = lastSync(o.id, domainName);
			full |= last == null || last.get("HIGHEST_USN") == null;
		}
		Set<String> requested = new LinkedHashSet<String>();
		if (attributes != null) {
			for (Object a : attributes) {
				requested.add(a.toString());
			}
		}

		ADSyncInterface sync = (ADSyncInterface) Class.forName(className(dataSyncId)).getDeclaredConstructor().newInstance();
		Hashtable other = otherProperties == null ? new Hashtable() : otherProperties;
		if (other.get("DC_STATUS_OBJECT") == null) {
			other.put("DC_STATUS_OBJECT", new Hashtable());
		}
		sync.setOtherProperties(other);
		sync.setSyncType(full ? "FULL" : "USN");
		ArrayList syncAttributes = new ArrayList();
		for (SyncObject o : syncObjects) {
			for (String a : o.attributes) {
				if ((requested.isEmpty() || containsIgnoreCase(requested, a)) && !containsIgnoreCase(syncAttributes, a)) {
					syncAttributes.add(a);
				}
			}
		}
		sync.setAttributeList(syncAttributes);
		ArrayList types = new ArrayList();
		for (SyncObject o : syncObjects) {
			types.add(o.type);
		}
		sync.initialize(domainName, types, false);

		Long usnFrom = null;
		if (!full) {
			for (SyncObject o : syncObjects) {
				Long v = (Long) lastSync(o.id, domainName).get("HIGHEST_USN");
				usnFrom = usnFrom == null || v < usnFrom ? v : usnFrom;
			}
		}
		for (SyncObject o : syncObjects) {
			ArrayList attrs = new ArrayList();
			for (String a : o.attributes) {
				if (requested.isEmpty() || containsIgnoreCase(requested, a)) {
					attrs.add(a);
				}
			}
			if (attrs.isEmpty() && !requested.isEmpty()) {
				continue;
			}
			// the objects of one search fill the same table's row: a general object (not a linked
			// attribute's) comes with the attributes of the request's other general objects of that
			// search, so that its row leaves none of their columns empty
			for (SyncObject same : syncObjects) {
				if (same != o && isGeneral(o) && isGeneral(same) && String.valueOf(o.filter).equalsIgnoreCase(String.valueOf(same.filter))) {
					for (String a : same.attributes) {
						if ((requested.isEmpty() || containsIgnoreCase(requested, a)) && !containsIgnoreCase(attrs, a)) {
							attrs.add(a);
						}
					}
				}
			}
			for (String a : IDENTITY) {
				if (!containsIgnoreCase(attrs, a)) {
					attrs.add(a);
				}
			}
			String filter = o.filter == null || o.filter.isEmpty() ? "(objectClass=*)" : o.filter;
			if (!full) {
				filter = "(&" + filter + "(uSNChanged>=" + (usnFrom + 1) + "))";
			}
			sync.initialize(o.type, full, filter, attrs, base);
			sync.handleDeletedObjects("initial");
			String stage = "final";
			try {
				NativeListener rows = new Rows((NativeListener) sync, o.type, full);
				directory("getObjects", new Class[] {Properties.class, String.class, ArrayList.class, String.class, NativeListener.class}, details, base, attrs, filter, rows);
				if (!full) {
					directory("getDeletedObjects", new Class[] {String.class, Long.class, ArrayList.class, String.class, NativeListener.class}, domainName, loginId, attrs, filter, rows);
				}
			} catch (Exception e) {
				stage = "error";
				status.errors.put(domainName, String.valueOf(e.getMessage()));
				LOGGER.log(Level.WARNING, "Read of " + o.type + " in " + domainName + " failed", e);
			}
			sync.handleDeletedObjects(stage);
			sync.waitForCompletion(o.type);
			if (!"error".equals(stage)) {
				recordSync(o.id, domainName, dataSyncId, usn, full);
			}
		}
		sync.waitForCompletion();
		Hashtable update = new Hashtable();
		update.put("OBJECTS", types);
		update.put("IS_OTHERS_SYNC", Boolean.valueOf(Integer.valueOf(1).equals(dataSyncId)));
		sync.postNativeUpdation(update);
		if (Integer.valueOf(1).equals(dataSyncId)) {
			Properties prop = new Properties();
			prop.put("DOMAIN_NAME", domainName);
			sync.updateOtherObjects(prop);
		}
	}

	/**
	 * A multi-DC request: for each domain controller of the domain (DOMAIN_CONTROLLER_LIST) a sync
	 * class of its own reads every object of the sync objects from that controller into the
	 * controller's table (createMultiDCTable), which the status object then names for the
	 * controller.
	 */
	private void syncDomainControllers(Properties domain, ArrayList attributes, ArrayList objects, ArrayList reportTypes, Long loginId, Hashtable otherProperties, Integer dataSyncId, ADSyncStatusObject status) throws Exception {
		String domainName = domain.getProperty("DOMAIN_NAME");
		List<SyncObject> syncObjects = syncObjects(reportTypes, dataSyncId, objects);
		Object dcs = domain.get("DOMAIN_CONTROLLER_LIST");
		if (syncObjects.isEmpty() || !(dcs instanceof List)) {
			return;
		}
		Properties details = (Properties) directory("getDomainDetails", new Class[] {String.class, Long.class}, domainName, loginId);
		String base = details.getProperty("DEFAULT_NAMING_CONTEXT");
		ArrayList types = new ArrayList();
		ArrayList syncAttributes = new ArrayList();
		for (SyncObject o : syncObjects) {
			types.add(o.type);
			for (String a : o.attributes) {
				if ((attributes == null || attributes.isEmpty() || containsIgnoreCase(attributes, a)) && !containsIgnoreCase(syncAttributes, a)) {
					syncAttributes.add(a);
				}
			}
		}
		for (Object dc : (List) dcs) {
			String dcName = String.valueOf(dc);
			ADSyncInterface sync = (ADSyncInterface) Class.forName(className(dataSyncId)).getDeclaredConstructor().newInstance();
			Hashtable other = otherProperties == null ? new Hashtable() : otherProperties;
			if (other.get("DC_STATUS_OBJECT") == null) {
				other.put("DC_STATUS_OBJECT", new Hashtable());
			}
			sync.setOtherProperties(other);
			sync.setSyncType("FULL");
			sync.setAttributeList(syncAttributes);
			sync.initialize(domainName, types, false);
			String table = sync.createMultiDCTable(dcName);
			try {
				for (SyncObject o : syncObjects) {
					ArrayList attrs = new ArrayList(syncAttributes);
					for (String a : IDENTITY) {
						if (!containsIgnoreCase(attrs, a)) {
							attrs.add(a);
						}
					}
					String filter = o.filter == null || o.filter.isEmpty() ? "(objectClass=*)" : o.filter;
					sync.initialize(o.type, true, filter, attrs, base);
					directory("getSearchObjects", new Class[] {Properties.class, String.class, String.class, String.class, ArrayList.class, NativeListener.class}, details, base, dcName, filter, attrs, new Rows((NativeListener) sync, o.type, true));
					sync.waitForCompletion(o.type);
				}
				sync.waitForCompletion();
				status.multiDCTables.put(dcName, table);
			} catch (Exception e) {
				status.errors.put(domainName, String.valueOf(e.getMessage()));
				LOGGER.log(Level.WARNING, "Read of " + domainName + " from " + dcName + " failed", e);
			}
		}
	}

	private static final String DIRECTORY_LAYER = "com.adventnet.sym.adsm.common.server.ADHandler";

	/** Calls a static method of the product's directory layer; its own exceptions pass through. */
	private static Object directory(String method, Class[] types, Object... args) throws Exception {
		try {
			return Class.forName(DIRECTORY_LAYER).getMethod(method, types).invoke(null, args);
		} catch (java.lang.reflect.InvocationTargetException e) {
			Throwable t = e.getCause();
			throw t instanceof Exception ? (Exception) t : new Exception(t);
		}
	}

	private static boolean containsIgnoreCase(java.util.Collection<?> c, String s) {
		for (Object o : c) {
			if (o.toString().equalsIgnoreCase(s)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The rows as the engine's native layer hands them on: tombstones marked isDeleted "1", a
	 * single-valued attribute schema entry isSingleValued "1", and the member values of a full sync
	 * of a ranged type under member;range=1-1.
	 */
	private static final class Rows implements NativeListener {
		private final NativeListener target;
		private final String type;
		private final boolean full;

		Rows(NativeListener target, String type, boolean full) {
			this.target = target;
			this.type = type;
			this.full = full;
		}

		public void addRow(Properties prop) {
			Object deleted = prop.get("isDeleted");
			if (deleted instanceof List && !((List) deleted).isEmpty() && "TRUE".equalsIgnoreCase(String.valueOf(((List) deleted).get(0)))) {
				prop.put("isDeleted", new ArrayList<String>(Arrays.asList("1")));
			}
			Object single = prop.get("isSingleValued");
			if (single instanceof List && !((List) single).isEmpty() && "TRUE".equalsIgnoreCase(String.valueOf(((List) single).get(0)))) {
				prop.put("isSingleValued", new ArrayList<String>(Arrays.asList("1")));
			}
			if (full && type.endsWith("member_rangedAttr") && prop.get("member") != null) {
				prop.put("member;range=1-1", prop.remove("member"));
			}
			target.addRow(prop);
		}

		public void postADActions(Properties prop) {
			target.postADActions(prop);
		}

		public boolean isCompleted() {
			return target.isCompleted();
		}

		public void setDomainName(String domainName) {
			target.setDomainName(domainName);
		}

		public boolean isExcludeChildOU() {
			return target.isExcludeChildOU();
		}

		public boolean isReturnData() {
			return target.isReturnData();
		}

		public boolean isDuplicateResultRow(Properties prop) {
			return target.isDuplicateResultRow(prop);
		}

		public void setIsExcludeChildOU(Boolean excludeChildOU) {
			target.setIsExcludeChildOU(excludeChildOU);
		}

		public void setNativeError(String domainName, Hashtable errorHash) {
			target.setNativeError(domainName, errorHash);
		}

		public void setNativeError(String domainName, String dCName, Hashtable errorHash) {
			target.setNativeError(domainName, dCName, errorHash);
		}
	}

	/** Records the end of a multi-DC request: the last refresh of its sync objects in its domains. */
	public void updateMultiDCStatus(ADSyncStatusObject status) {
		try {
			DataObject d = DataAccess.get("ADSADSynchronization", new Criteria(Column.getColumn("ADSADSynchronization", "DATA_SYNC_ID"), Integer.valueOf(3), 0));
			Iterator it = d.getRows("ADSADSynchronization");
			while (it.hasNext()) {
				Row r = (Row) it.next();
				if (status == null || !status.errors.containsKey(r.get("DOMAIN_NAME"))) {
					r.set("LAST_REFRESHED_TIME", Long.valueOf(System.currentTimeMillis()));
					d.updateRow(r);
				}
			}
			DataAccess.update(d);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Multi-DC status not recorded", e);
		}
	}

	/**
	 * Adds a custom attribute to the report sync of the report type: a sync object of its own
	 * (objectTypePrefix plus the LDAP name; the report type's custom attribute prefix when none is
	 * given) reading the attribute from the objects the search filter selects.
	 */
	public void addNewCustomAttrToSync(String reportType, String ldapName, String searchString) {
		addNewCustomAttrToSync(reportType, ldapName, searchString, reportType.toLowerCase(Locale.ROOT).replace("_reports", "") + "_report_custom_attributes_");
	}

	public void addNewCustomAttrToSync(String reportType, String ldapName, String searchString, String objectTypePrefix) {
		try {
			String type = objectTypePrefix + ldapName;
			DataObject d = DataAccess.get("ADSADSyncObjects", new Criteria(Column.getColumn("ADSADSyncObjects", "OBJECT_TYPE"), type, 0));
			if (!d.isEmpty()) {
				return;
			}
			Row o = new Row("ADSADSyncObjects");
			o.set("OBJECT_TYPE", type);
			o.set("REPORT_TYPE", reportType);
			o.set("DATA_SYNC_ID", Integer.valueOf(2));
			o.set("SEARCH_FILTER", searchString);
			d.addRow(o);
			DataAccess.update(d);
			DataObject a = DataAccess.constructDataObject();
			Row attr = new Row("ADSADSyncObjAttributes");
			attr.set("OBJECT_ID", o.get("OBJECT_ID"));
			attr.set("ATTRIB_LDAP_NAME", ldapName);
			a.addRow(attr);
			DataAccess.update(a);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Custom attribute " + ldapName + " not added to the sync", e);
		}
	}

	/** Removes the attribute from the sync objects of the report type, and the objects left without attributes. */
	public void removeCustomAttrFromSync(String reportType, String ldapName) {
		try {
			DataObject d = DataAccess.get("ADSADSyncObjects", new Criteria(Column.getColumn("ADSADSyncObjects", "REPORT_TYPE"), reportType, 0));
			Iterator it = d.getRows("ADSADSyncObjects");
			while (it.hasNext()) {
				Long id = (Long) ((Row) it.next()).get("OBJECT_ID");
				DataAccess.delete(new Criteria(Column.getColumn("ADSADSyncObjAttributes", "OBJECT_ID"), id, 0).and(new Criteria(Column.getColumn("ADSADSyncObjAttributes", "ATTRIB_LDAP_NAME"), ldapName, 0, false)));
				if (DataAccess.get("ADSADSyncObjAttributes", new Criteria(Column.getColumn("ADSADSyncObjAttributes", "OBJECT_ID"), id, 0)).isEmpty()) {
					DataAccess.delete(new Criteria(Column.getColumn("ADSADSynchronization", "OBJECT_ID"), id, 0));
					DataAccess.delete(new Criteria(Column.getColumn("ADSADSyncObjects", "OBJECT_ID"), id, 0));
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Custom attribute " + ldapName + " not removed from the sync", e);
		}
	}
}
