/*
 * Reads a domain's replication connections from the directory and keeps ADSMReplicationConnections
 * in step with them. ReplSyncThread looks up the domain's configuration naming context and
 * searches under its Sites container for nTDSConnection objects. It adds a row for each connection
 * DN the table lacks, optionally deletes the rows whose DN was not found, and writes both changes
 * in one update. The server, site and source server names come from the parts of the DNs, which
 * names() lists leftmost first, and first() reduces each multi-valued attribute to one string.
 */
package com.adventnet.sym.adsm.common.server.replication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;

/**
 * The replication topology of a domain's forest: the replication connections (nTDSConnection
 * objects under CN=Sites of the configuration naming context) by which each domain controller
 * pulls changes from another, kept in ADSMReplicationConnections after each domain sync.
 */
public class ReplicationUtil {

	private static final Logger LOGGER = Logger.getLogger("ADSyncLogger");
	private static final String TABLE = "ADSMReplicationConnections";

	private ReplicationUtil() {
	}

	/**
	 * Reads the domain's replication connections on a thread of its own; with removeOld the
	 * connections the directory no longer holds leave the table too.
	 */
	public static class ReplSyncThread extends Thread {

		private final String domainName;
		private final boolean removeOld;

		public ReplSyncThread(String domainName, Boolean removeOld) {
			super("ReplSyncThread-" + domainName);
			this.domainName = domainName;
			// Only Boolean.TRUE turns removal on; null counts as false.
			this.removeOld = Boolean.TRUE.equals(removeOld);
			// As a daemon the thread does not keep the JVM running.
			setDaemon(true);
		}

		public void run() {
			try {
				Properties details = ADHandler.getDomainDetails(domainName, Long.valueOf(1L));
				String base = "CN=Sites," + details.getProperty("CONFIGURATION_NAMING_CONTEXT");
				ArrayList attributes = new ArrayList(Arrays.asList("distinguishedName", "fromServer", "enabledConnection"));
				ArrayList rows;
				try {
					rows = ADHandler.getObjectsWithOutListener(details, base, attributes, "(objectClass=nTDSConnection)");
				} catch (LocalizedException e) {
					LOGGER.log(Level.FINE, "No replication connections for " + domainName, e);
					rows = new ArrayList();
				}
				Criteria domain = new Criteria(Column.getColumn(TABLE, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false);
				DataObject existing = DataAccess.get(TABLE, domain);
				Set<String> found = new HashSet<String>();
				for (Object o : rows) {
					Properties p = (Properties) o;
					String dn = first(p, "distinguishedName");
					// DNs are kept lower-cased so the check for removal below ignores case.
					found.add(dn.toLowerCase());
					if (existing.getRow(TABLE, new Criteria(Column.getColumn(TABLE, "CONNECTION_DN"), dn, QueryConstants.EQUAL, false)) != null) {
						continue;
					}
					// CN=<connection>,CN=NTDS Settings,CN=<server>,CN=Servers,CN=<site>,CN=Sites,...
					List<String> names = names(dn);
					Row r = new Row(TABLE);
					r.set("DOMAIN_NAME", domainName);
					r.set("CONNECTION_DN", dn);
					r.set("SERVER_NAME", names.size() > 2 ? names.get(2) : null);
					r.set("SITE_NAME", names.size() > 4 ? names.get(4) : null);
					// fromServer names the source's NTDS Settings object, CN=NTDS
					// Settings,CN=dc2,..., so index 1 is dc2.
					List<String> from = names(first(p, "fromServer"));
					r.set("FROM_SERVER_NAME", from.size() > 1 ? from.get(1) : null);
					// A connection counts as enabled unless the value is FALSE in any case, so a
					// missing value also counts as enabled.
					r.set("IS_ENABLED", Boolean.valueOf(!"FALSE".equalsIgnoreCase(first(p, "enabledConnection"))));
					existing.addRow(r);
				}
				if (removeOld) {
					// Rows are collected first and deleted afterwards, so deleting does not
					// disturb the iteration over the rows.
					List<Row> gone = new ArrayList<Row>();
					for (Iterator<Row> it = existing.getRows(TABLE); it.hasNext();) {
						Row r = it.next();
						if (!found.contains(String.valueOf(r.get("CONNECTION_DN")).toLowerCase())) {
							gone.add(r);
						}
					}
					for (Row r : gone) {
						existing.deleteRow(r);
					}
				}
				// Additions and deletions go out in this one update. An exception earlier in run()
				// leaves the table untouched and is only logged.
				DataAccess.update(existing);
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Replication connections of " + domainName + " could not be read", e);
			}
		}
	}

	private static String first(Properties p, String key) {
		Object v = p.get(key);
		if (v instanceof List) {
			return ((List) v).isEmpty() ? null : String.valueOf(((List) v).get(0));
		}
		return v == null ? null : v.toString();
	}

	/** The values of a DN's parts, the leftmost first; none for a DN that cannot be read. */
	private static List<String> names(String dn) {
		List<String> names = new ArrayList<String>();
		if (dn == null) {
			return names;
		}
		try {
			LdapName name = new LdapName(dn);
			// LdapName numbers its RDNs from the right, so counting down from the end yields the
			// leftmost part first.
			for (int i = name.size() - 1; i >= 0; i--) {
				names.add(String.valueOf(name.getRdn(i).getValue()));
			}
		} catch (InvalidNameException e) {
			LOGGER.log(Level.FINE, "Not a DN: " + dn, e);
		}
		return names;
	}
}
