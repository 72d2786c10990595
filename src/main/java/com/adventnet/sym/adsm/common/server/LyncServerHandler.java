/*
 * Rebuilds a domain's ADSMLyncServers rows from the msRTCSIP-TrustedServer objects that ADHandler
 * reads. All earlier rows are deleted, then one row is added per directory object, with attributes
 * read through LCSServerHandler.first.
 */
package com.adventnet.sym.adsm.common.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The servers of the forest's unified communications topology (msRTCSIP-TrustedServer objects
 * under CN=Trusted Services,CN=RTC Service,CN=Services of the configuration naming context), kept
 * in ADSMLyncServers (one row per server and role) after each sync of the domain.
 */
public class LyncServerHandler {

	private static final Logger LOGGER = Logger.getLogger("ADManagerLogger");
	private static final String TABLE = "ADSMLyncServers";

	private LyncServerHandler() {
	}

	/** Replaces the domain's rows of ADSMLyncServers with the servers the directory lists. */
	public static void updateServerDetails(String domainName, Long loginId) {
		try {
			Properties details = ADHandler.getDomainDetails(domainName, loginId);
			String base = "CN=Trusted Services,CN=RTC Service,CN=Services," + details.getProperty("CONFIGURATION_NAMING_CONTEXT");
			ArrayList attributes = new ArrayList(Arrays.asList("msRTCSIP-TrustedServerFQDN", "msRTCSIP-TrustedServiceType", "msRTCSIP-TrustedServerVersion", "distinguishedName"));
			ArrayList rows;
			try {
				rows = ADHandler.getObjectsWithOutListener(details, base, attributes, "(objectClass=msRTCSIP-TrustedServer)");
			} catch (LocalizedException e) {
				LOGGER.log(Level.FINE, "No unified communications servers for " + domainName, e);
				rows = new ArrayList();
			}
			// Deleting unconditionally makes each run replace the domain's rows. An exception from
			// getDomainDetails comes before this point and leaves the stored rows in place.
			DataAccess.delete(new Criteria(Column.getColumn(TABLE, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
			DataObject d = DataAccess.constructDataObject();
			for (Object o : rows) {
				Properties p = (Properties) o;
				// Each directory object becomes one row, with ROLE taken from its service type and
				// any absent attribute stored as null.
				Row r = new Row(TABLE);
				r.set("DOMAIN_NAME", domainName);
				r.set("SERVER_DN", LCSServerHandler.first(p, "distinguishedName"));
				r.set("FQDN", LCSServerHandler.first(p, "msRTCSIP-TrustedServerFQDN"));
				r.set("ROLE", LCSServerHandler.first(p, "msRTCSIP-TrustedServiceType"));
				r.set("VERSION", LCSServerHandler.first(p, "msRTCSIP-TrustedServerVersion"));
				d.addRow(r);
			}
			DataAccess.update(d);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Unified communications servers of " + domainName + " could not be read", e);
		}
	}
}
