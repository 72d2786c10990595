/*
 * The product's side of the directory sync: asks the sync engine (ADSyncLoadBalancer) for the
 * report sync of some attributes of a domain and waits for it, tells which attributes and tables
 * the sync keeps (the sync objects' attributes and the attribute tables), and the layout updates
 * after a sync.
 */
package com.adventnet.sym.adsm.common.server.adsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.manageengine.ads.fw.adsync.ADSyncLoadBalancer;
import com.manageengine.ads.fw.adsync.syncstatusupdater.ADSyncStatusObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADSyncUtil {

	private static final Logger LOGGER = Logger.getLogger("ADSyncLogger");

	/** The kinds of sync of the engine (ADSADSyncSettings.DATA_SYNC_ID). */
	static final Integer DOMAIN_DATA_SYNC = Integer.valueOf(1);
	static final Integer REPORT_SYNC = Integer.valueOf(2);
	static final Integer MULTI_DC_SYNC = Integer.valueOf(3);

	/** The linked attributes, read by the ranged attribute workers. */
	private static final String[] LINKED_ATTRIBUTES = { "member", "manager", "managedBy", "primaryGroupID" };

	/** The attributes the ranged attribute workers need besides the link itself. */
	private static final String[] LINK_IDENTITY = { "objectGUID", "distinguishedName", "isDeleted" };

	/** Runs the report sync of the attributes for the domain's report type and waits for it. */
	public static void runSyncAndWaitForCompletion(String domainName, String reportType, ArrayList attributes) {
		runSyncAndWaitForCompletion(domainName, reportType, attributes, false);
	}

	/** As runSyncAndWaitForCompletion; a full sync reads every object rather than the changes. */
	public static void runSyncAndWaitForCompletion(String domainName, String reportType, ArrayList attributes, boolean isFullSync) {
		waitForSyncCompletion(runSyncAndWaitForCompletion(domainName, reportType, attributes, Boolean.valueOf(isFullSync), Boolean.TRUE, Boolean.FALSE));
	}

	/**
	 * Asks the engine for the report sync and returns its status at once (the caller waits with
	 * waitForSyncCompletion); null when the domain's settings cannot be read. isAddRanged adds the
	 * attributes the linked attributes need; isWithIdentity reads the object's identity only when the
	 * attributes name none. A kind of object of the domain data sync in place of the report type
	 * ("user", "group", "organizationalUnit", ...) asks for the domain data sync of that kind, with
	 * all its attributes: that sync writes every column of the kind's table, so an attribute left
	 * unread would empty its column.
	 */
	public static ADSyncStatusObject runSyncAndWaitForCompletion(String domainName, String reportType, ArrayList attributes, Boolean isFullSync, Boolean isAddRanged, Boolean isWithIdentity) {
		try {
			ArrayList attrs = attributes == null ? new ArrayList() : new ArrayList(attributes);
			if (Boolean.TRUE.equals(isAddRanged)) {
				addRangedAttributes(attrs, reportType);
			}
			ArrayList domainList = new ArrayList();
			domainList.add(HDTDomainHandler.getConfiguredValues(domainName, CommonUtil.ADMIN_LOGIN_ID));
			ArrayList reportTypes = new ArrayList();
			if (isDomainDataObject(reportType)) {
				ArrayList objects = new ArrayList();
				objects.add(reportType);
				return ADSyncLoadBalancer.getInstance().synchronizeData(new ArrayList(), objects, domainList, reportTypes, CommonUtil.ADMIN_LOGIN_ID, Boolean.FALSE, new Hashtable(), DOMAIN_DATA_SYNC, Long.valueOf(new Random().nextLong()), isFullSync);
			}
			reportTypes.add(reportType);
			return ADSyncLoadBalancer.getInstance().synchronizeData(attrs, null, domainList, reportTypes, CommonUtil.ADMIN_LOGIN_ID, Boolean.FALSE, new Hashtable(), REPORT_SYNC, Long.valueOf(new Random().nextLong()), isFullSync);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Sync of " + reportType + " in " + domainName + " not started", e);
			return null;
		}
	}

	/** Whether the name is the object type of a sync object of the domain data sync. */
	private static boolean isDomainDataObject(String objectType) throws Exception {
		Criteria c = new Criteria(Column.getColumn("ADSADSyncObjects", "OBJECT_TYPE"), objectType, 0);
		return !DataAccess.get("ADSADSyncObjects", c.and(new Criteria(Column.getColumn("ADSADSyncObjects", "DATA_SYNC_ID"), DOMAIN_DATA_SYNC, 0))).isEmpty();
	}

	/**
	 * Asks the engine, for each configured domain, for the domain data sync of all its kinds of
	 * objects and then the report sync of each report type in turn (a sync object not synced
	 * before in the domain is read whole, the others from their last sync on); returns the
	 * requests' status objects at once.
	 */
	public static ArrayList<ADSyncStatusObject> syncConfiguredDomains() {
		ArrayList<ADSyncStatusObject> statuses = new ArrayList<ADSyncStatusObject>();
		for (String domainName : DomainInfoCache.getInstance().getconfiguredDomainList()) {
			try {
				ArrayList domainList = new ArrayList();
				domainList.add(HDTDomainHandler.getConfiguredValues(domainName, CommonUtil.ADMIN_LOGIN_ID));
				statuses.add(ADSyncLoadBalancer.getInstance().synchronizeData(new ArrayList(), null, domainList, new ArrayList(), CommonUtil.ADMIN_LOGIN_ID, Boolean.FALSE, new Hashtable(), DOMAIN_DATA_SYNC, Long.valueOf(new Random().nextLong()), Boolean.FALSE));
				for (String reportType : reportTypes()) {
					ArrayList reportTypes = new ArrayList();
					reportTypes.add(reportType);
					statuses.add(ADSyncLoadBalancer.getInstance().synchronizeData(new ArrayList(), null, domainList, reportTypes, CommonUtil.ADMIN_LOGIN_ID, Boolean.FALSE, new Hashtable(), REPORT_SYNC, Long.valueOf(new Random().nextLong()), Boolean.FALSE));
				}
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Sync of " + domainName + " not started", e);
			}
		}
		return statuses;
	}

	/** The report types of the report sync's objects, in the order of their objects. */
	private static List<String> reportTypes() throws Exception {
		DataObject d = DataAccess.get("ADSADSyncObjects", new Criteria(Column.getColumn("ADSADSyncObjects", "DATA_SYNC_ID"), REPORT_SYNC, 0));
		d.sortRows("ADSADSyncObjects", new SortColumn(Column.getColumn("ADSADSyncObjects", "OBJECT_ID"), true));
		List<String> types = new ArrayList<String>();
		Iterator it = d.getRows("ADSADSyncObjects");
		while (it.hasNext()) {
			String type = (String) ((Row) it.next()).get("REPORT_TYPE");
			if (type != null && !types.contains(type)) {
				types.add(type);
			}
		}
		return types;
	}

	/** Waits until the engine has run the request (at once when there is none). */
	public static void waitForSyncCompletion(ADSyncStatusObject status) {
		while (status != null && !status.isViewSyncCompleted) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
		if (status != null && !status.errors.isEmpty()) {
			LOGGER.log(Level.WARNING, "Sync ended with errors: {0}", status.errors);
		}
	}

	/**
	 * Runs the multi-DC sync (the attributes each domain controller keeps on its own) of the base
	 * table's objects in the domains and waits for it.
	 */
	public static void runMultiDCSyncAndWaitForCompletion(ArrayList domains, String baseTableName, Long loginId, Boolean isFullSync, Boolean isWaitForCompletion, Boolean isNewTable) {
		try {
			ArrayList domainList = new ArrayList();
			for (Object d : domains) {
				domainList.add(HDTDomainHandler.getConfiguredValues(d.toString(), loginId));
			}
			ArrayList reportTypes = new ArrayList();
			reportTypes.add("ADSMComputerGeneralDetails".equalsIgnoreCase(baseTableName) ? "COMPUTER_REPORTS" : "USER_REPORTS");
			ADSyncStatusObject status = ADSyncLoadBalancer.getInstance().synchronizeData(new ArrayList(Arrays.asList(ADSyncConstants.MULTIDC_COUNT_ATTR)), null, domainList, reportTypes, loginId, Boolean.TRUE, new Hashtable(), MULTI_DC_SYNC, Long.valueOf(new Random().nextLong()), isFullSync);
			if (Boolean.TRUE.equals(isWaitForCompletion)) {
				waitForSyncCompletion(status);
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Multi-DC sync of " + baseTableName + " not started", e);
		}
	}

	/** Adds to the list what the linked attributes in it need: the object's GUID, DN and deleted flag. */
	public static void addRangedAttributes(ArrayList attributes, String reportType) {
		boolean linked = false;
		for (String l : LINKED_ATTRIBUTES) {
			linked |= containsIgnoreCase(attributes, l);
		}
		if (!linked) {
			return;
		}
		for (String a : LINK_IDENTITY) {
			if (!containsIgnoreCase(attributes, a)) {
				attributes.add(a);
			}
		}
	}

	private static boolean containsIgnoreCase(List list, String value) {
		for (Object o : list) {
			if (o != null && o.toString().equalsIgnoreCase(value)) {
				return true;
			}
		}
		return false;
	}

	/** Every attribute the engine's sync objects read (lower case), optionally of one report type. */
	private static List<String> syncedAttributes(String reportType) {
		List<String> names = new ArrayList<String>();
		try {
			List<Long> ids = new ArrayList<Long>();
			Criteria c = reportType == null ? null : new Criteria(Column.getColumn("ADSADSyncObjects", "REPORT_TYPE"), reportType, 0);
			DataObject objects = DataAccess.get("ADSADSyncObjects", c);
			Iterator it = objects.getRows("ADSADSyncObjects");
			while (it.hasNext()) {
				ids.add((Long) ((Row) it.next()).get("OBJECT_ID"));
			}
			if (ids.isEmpty()) {
				return names;
			}
			DataObject attrs = DataAccess.get("ADSADSyncObjAttributes", new Criteria(Column.getColumn("ADSADSyncObjAttributes", "OBJECT_ID"), ids.toArray(), 8));
			it = attrs.getRows("ADSADSyncObjAttributes");
			while (it.hasNext()) {
				String n = ((String) ((Row) it.next()).get("ATTRIB_LDAP_NAME")).toLowerCase(Locale.ROOT);
				if (!names.contains(n)) {
					names.add(n);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Sync attributes not read", e);
		}
		return names;
	}

	/** Whether any of the attributes is kept by the sync. */
	public static boolean isSyncAttribsExists(ArrayList attributes) {
		List<String> synced = syncedAttributes(null);
		for (Object a : attributes) {
			if (a != null && synced.contains(a.toString().toLowerCase(Locale.ROOT))) {
				return true;
			}
		}
		return false;
	}

	/** The attributes the sync does not keep (those a report must read from the directory itself). */
	public static ArrayList getNonSyncAttributes(ArrayList attributes) {
		List<String> synced = syncedAttributes(null);
		ArrayList rest = new ArrayList();
		for (Object a : attributes) {
			if (a != null && !synced.contains(a.toString().toLowerCase(Locale.ROOT))) {
				rest.add(a);
			}
		}
		return rest;
	}

	/** The attributes (LDAP names) of the list that the report type's sync keeps. */
	public static ArrayList<String> getValidAttributeList(String reportType, ArrayList<String> attributes) {
		List<String> synced = syncedAttributes(reportType);
		ArrayList<String> valid = new ArrayList<String>();
		for (String a : attributes) {
			if (a != null && synced.contains(a.toLowerCase(Locale.ROOT))) {
				valid.add(a);
			}
		}
		return valid;
	}

	/** The tables of the attributes (their TABLE_NAME), in the order they first come. */
	public static ArrayList getTableNames(ArrayList attributes) {
		ArrayList tables = new ArrayList();
		for (Object a : attributes) {
			String t = ((Properties) a).getProperty("TABLE_NAME");
			if (t != null && !tables.contains(t)) {
				tables.add(t);
			}
		}
		return tables;
	}

	/** Whether the sync fills the table: a table of the attributes the sync objects read. */
	public static boolean isSyncTable(String tableName) {
		try {
			List<String> synced = syncedAttributes(null);
			DataObject d = DataAccess.get("ADSMAttributeDetails", new Criteria(Column.getColumn("ADSMAttributeDetails", "TABLE_NAME"), tableName, 0, false));
			Iterator it = d.getRows("ADSMAttributeDetails");
			while (it.hasNext()) {
				Object ldap = ((Row) it.next()).get("ATTRIB_LDAP_NAME");
				if (ldap != null && synced.contains(ldap.toString().toLowerCase(Locale.ROOT))) {
					return true;
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Attributes of " + tableName + " not read", e);
		}
		return false;
	}

	/**
	 * Applies the renames the last syncs recorded to the values the layouts keep; true when there
	 * was nothing to apply.
	 */
	public static boolean updateGUIDandDNForLayout() {
		try {
			if (DataAccess.get(PostADSyncHandler.RENAMES, (Criteria) null).isEmpty()) {
				return true;
			}
			PostADSyncHandler.updateDNsInLayoutTables();
			return false;
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Layout DNs not updated", e);
			return false;
		}
	}

	/**
	 * Gives the OU rows their object class (organizationalUnit, or container for the containers the
	 * sync keeps with the OUs) from their DN.
	 */
	public static void updateOUObjectClass() {
		try {
			DataObject d = DataAccess.get("ADSMOUDetails", new Criteria(Column.getColumn("ADSMOUDetails", "OBJECT_CLASS"), null, 0));
			Iterator it = d.getRows("ADSMOUDetails");
			boolean changed = false;
			while (it.hasNext()) {
				Row r = (Row) it.next();
				String dn = (String) r.get("DISTINGUISHED_NAME");
				r.set("OBJECT_CLASS", dn != null && dn.toUpperCase(Locale.ROOT).startsWith("CN=") ? "container" : "organizationalUnit");
				d.updateRow(r);
				changed = true;
			}
			if (changed) {
				DataAccess.update(d);
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "OU classes not updated", e);
		}
	}
}
