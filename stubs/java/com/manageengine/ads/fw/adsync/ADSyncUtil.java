/*
 * Stand-in for the vendor's directory-sync engine: what the engine keeps about its syncs, read for
 * the scheduled full syncs: the full-sync interval of each kind of sync (ADSADSyncSettings), the
 * last syncs of each domain (ADSADSynchronization) and the sync objects with their report types and
 * attributes (ADSADSyncObjects, ADSADSyncObjAttributes).
 */
package com.manageengine.ads.fw.adsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADSyncUtil {

	private static final Logger LOGGER = Logger.getLogger("ADSyncLogger");

	/** The full-sync interval (milliseconds) of each of the kinds of sync (DATA_SYNC_ID). */
	public static HashMap<Integer, Long> getSyncSettings(ArrayList<Integer> dataSyncIds) {
		HashMap<Integer, Long> settings = new HashMap<Integer, Long>();
		try {
			DataObject d = DataAccess.get("ADSADSyncSettings", new Criteria(Column.getColumn("ADSADSyncSettings", "DATA_SYNC_ID"), dataSyncIds.toArray(), 8));
			Iterator it = d.getRows("ADSADSyncSettings");
			while (it.hasNext()) {
				Row r = (Row) it.next();
				settings.put((Integer) r.get("DATA_SYNC_ID"), (Long) r.get("FULL_SYNC_INTERVAL"));
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Sync settings not read", e);
		}
		return settings;
	}

	/**
	 * The last sync of each sync object in each domain: domain name to a list of {OBJECT_ID,
	 * DATA_SYNC_ID, FULL_REFRESHED_TIME, LAST_REFRESHED_TIME, HIGHEST_USN}.
	 */
	public static HashMap<String, ArrayList> getSynchronizationDetails() {
		HashMap<String, ArrayList> details = new HashMap<String, ArrayList>();
		try {
			DataObject d = DataAccess.get("ADSADSynchronization", (Criteria) null);
			Iterator it = d.getRows("ADSADSynchronization");
			while (it.hasNext()) {
				Row r = (Row) it.next();
				HashMap h = new HashMap();
				for (Object column : r.getColumns()) {
					h.put(column, r.get(column.toString()));
				}
				String domain = (String) r.get("DOMAIN_NAME");
				if (!details.containsKey(domain)) {
					details.put(domain, new ArrayList());
				}
				details.get(domain).add(h);
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Synchronization details not read", e);
		}
		return details;
	}

	/** Each sync object: OBJECT_ID to {OBJECT_TYPE, REPORT_TYPE (list), ATTRIB_LIST (list), DATA_SYNC_ID}. */
	public static HashMap<Long, HashMap> getSyncObjectDetails() {
		HashMap<Long, HashMap> objects = new HashMap<Long, HashMap>();
		try {
			DataObject d = DataAccess.get("ADSADSyncObjects", (Criteria) null);
			Iterator it = d.getRows("ADSADSyncObjects");
			while (it.hasNext()) {
				Row r = (Row) it.next();
				HashMap h = new HashMap();
				h.put("OBJECT_TYPE", r.get("OBJECT_TYPE"));
				ArrayList<String> reportTypes = new ArrayList<String>();
				reportTypes.add((String) r.get("REPORT_TYPE"));
				h.put("REPORT_TYPE", reportTypes);
				h.put("DATA_SYNC_ID", r.get("DATA_SYNC_ID"));
				h.put("ATTRIB_LIST", new ArrayList());
				objects.put((Long) r.get("OBJECT_ID"), h);
			}
			DataObject a = DataAccess.get("ADSADSyncObjAttributes", (Criteria) null);
			it = a.getRows("ADSADSyncObjAttributes");
			while (it.hasNext()) {
				Row r = (Row) it.next();
				HashMap h = objects.get(r.get("OBJECT_ID"));
				if (h != null) {
					((ArrayList) h.get("ATTRIB_LIST")).add(r.get("ATTRIB_LDAP_NAME"));
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Sync objects not read", e);
		}
		return objects;
	}
}
