/*
 * Reads a domain's communications server pools through ADHandler and adds one ADSMLCSServers row
 * for each pool not yet stored, matched by the pool's distinguished name. Also holds first, the
 * attribute reader that LyncServerHandler uses as well.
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
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The communications server pools of a domain's forest (msRTCSIP-Pool objects under
 * CN=Pools,CN=RTC Service,CN=Services of the configuration naming context), kept in
 * ADSMLCSServers for the user pages that enable users for instant messaging.
 */
public class LCSServerHandler {

	private static final Logger LOGGER = Logger.getLogger("ADManagerLogger");
	private static final String TABLE = "ADSMLCSServers";

	private LCSServerHandler() {
	}

	/** Reads the pools into ADSMLCSServers; with deleteOld the domain's earlier rows are replaced. */
	public static void addLCSServers(String domainName, Long loginId, boolean deleteOld) {
		try {
			Properties details = ADHandler.getDomainDetails(domainName, loginId);
			String base = "CN=Pools,CN=RTC Service,CN=Services," + details.getProperty("CONFIGURATION_NAMING_CONTEXT");
			ArrayList attributes = new ArrayList(Arrays.asList("cn", "dnsHostName", "msRTCSIP-PoolDisplayName", "msRTCSIP-PoolVersion", "distinguishedName"));
			ArrayList rows;
			try {
				rows = ADHandler.getObjectsWithOutListener(details, base, attributes, "(objectClass=msRTCSIP-Pool)");
			} catch (LocalizedException e) {
				LOGGER.log(Level.FINE, "No communications server pools for " + domainName, e);
				rows = new ArrayList();
			}
			// The delete runs before existing is read, so with deleteOld every pool is added anew.
			// Without it, pools already stored are skipped and pools gone from the directory stay.
			if (deleteOld) {
				DataAccess.delete(new Criteria(Column.getColumn(TABLE, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
			}
			DataObject existing = DataAccess.get(TABLE, new Criteria(Column.getColumn(TABLE, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
			// New rows go into a fresh object, so the update below carries only the pools added in
			// this run.
			DataObject d = DataAccess.constructDataObject();
			for (Object o : rows) {
				Properties p = (Properties) o;
				String dn = first(p, "distinguishedName");
				if (existing.getRow(TABLE, new Criteria(Column.getColumn(TABLE, "SERVER_DN"), dn, QueryConstants.EQUAL, false)) != null) {
					continue;
				}
				Row r = new Row(TABLE);
				r.set("DOMAIN_NAME", domainName);
				r.set("SERVER_NAME", first(p, "cn"));
				r.set("SERVER_DN", dn);
				r.set("FQDN", first(p, "dnsHostName"));
				r.set("DISPLAY_NAME", first(p, "msRTCSIP-PoolDisplayName"));
				r.set("VERSION", first(p, "msRTCSIP-PoolVersion"));
				d.addRow(r);
			}
			DataAccess.update(d);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Communications server pools of " + domainName + " could not be read", e);
		}
	}

	static String first(Properties p, String key) {
		Object v = p.get(key);
		// Multi-valued attributes come as a List: the first value is taken, and an empty list
		// counts as absent.
		if (v instanceof List) {
			return ((List) v).isEmpty() ? null : String.valueOf(((List) v).get(0));
		}
		return v == null ? null : v.toString();
	}
}
