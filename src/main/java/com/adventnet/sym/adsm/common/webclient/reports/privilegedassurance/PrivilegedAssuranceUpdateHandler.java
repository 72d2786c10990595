package com.adventnet.sym.adsm.common.webclient.reports.privilegedassurance;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.reports.privilegedassurance.BlastRadius;
import com.adventnet.sym.adsm.common.server.reports.privilegedassurance.PrivilegedAssuranceConstants;
import com.adventnet.sym.adsm.common.server.reports.privilegedassurance.PrivilegedAssuranceUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Refreshes the privileged-assurance paths of a domain on a thread of its own, one refresh per
 * domain at a time: for every enabled privileged object of the domain the blast-radius search is
 * run again, then the domain's last refreshed time is set.
 */
public class PrivilegedAssuranceUpdateHandler {

	private static Logger reportLogger = Logger.getLogger("ReportLogger");

	private static PrivilegedAssuranceUpdateHandler instance = null;

	private final Set<String> domainsInProgress = Collections.synchronizedSet(new HashSet<String>());

	public static synchronized PrivilegedAssuranceUpdateHandler getInstance() {
		if (instance == null) {
			instance = new PrivilegedAssuranceUpdateHandler();
		}
		return instance;
	}

	/** Domain names are compared without regard to case. */
	public boolean isUpdateInProgress(String domainName) {
		return domainName != null && domainsInProgress.contains(domainName.toLowerCase());
	}

	/**
	 * Starts a refresh of the domain and returns true, or returns false when one is already
	 * running for it.
	 */
	public boolean update(final String domainName, final Long loginId) {
		if (domainName == null || !domainsInProgress.add(domainName.toLowerCase())) {
			return false;
		}
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					updateNow(domainName);
				} finally {
					domainsInProgress.remove(domainName.toLowerCase());
				}
			}
		}, "PrivilegedAssuranceUpdate-" + domainName);
		thread.setDaemon(true);
		thread.start();
		reportLogger.log(Level.INFO, "Privileged assurance refresh of " + domainName + " started by " + loginId);
		return true;
	}

	/** The refresh itself, on the caller's thread. */
	public void updateNow(String domainName) {
		try {
			String table = "ADSMPrivilegedObjectDetails";
			Criteria crit = new Criteria(Column.getColumn(table, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false);
			crit = crit.and(new Criteria(Column.getColumn(table, "IS_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL));
			DataObject dataObject = DataAccess.get(table, crit);
			Iterator<Row> it = dataObject.getRows(table);
			while (it.hasNext()) {
				Row row = it.next();
				Long uvhId = Long.valueOf(row.get("UVH_ID").toString());
				Properties target = new Properties();
				target.put("UVH_ID", uvhId);
				putIfNotNull(target, PrivilegedAssuranceConstants.NAME, row.get("OBJECT_NAME"));
				putIfNotNull(target, "OBJECT_CLASS", row.get("OBJECT_CLASS"));
				putIfNotNull(target, "OU_NAME", row.get("OU_NAME"));
				putIfNotNull(target, PrivilegedAssuranceConstants.DOMAIN_NAME, domainName);
				String guid = row.getColumns().contains("OBJECT_GUID") && row.get("OBJECT_GUID") != null ? (String) row.get("OBJECT_GUID")
						: ObjectUVHCache.getInstance().getGuid(uvhId);
				if (guid == null) {
					continue;
				}
				target.put(PrivilegedAssuranceConstants.OBJECT_GUID, guid);
				new BlastRadius().generate(domainName, uvhId, target);
			}
			PrivilegedAssuranceUtil.updateLastRefreshedTime(domainName);
		} catch (Exception e) {
			reportLogger.log(Level.WARNING, "Privileged assurance refresh of " + domainName + " failed", e);
		}
	}

	private static void putIfNotNull(Properties prop, String key, Object value) {
		if (value != null) {
			prop.put(key, value);
		}
	}
}
