/*
 * Reads a domain's msWMI-Som objects from the directory and stores them as ADSMWMIFilters rows
 * tagged with the domain. The update deletes the domain's earlier rows and then writes one row per
 * object read. If the directory read itself fails, the update stops before the delete, so the
 * earlier rows stay. Other failures are only logged.
 */
package com.adventnet.sym.adsm.common.server.gpomgmt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Group policy management: the WMI filters of a domain (msWMI-Som objects under
 * CN=SOM,CN=WMIPolicy,CN=System of the domain) as the GPO pages offer them, kept in
 * ADSMWMIFilters after each sync of the domain.
 */
public class GPOMgmtHandler {

	private static final Logger LOGGER = Logger.getLogger("ADManagerLogger");
	private static final String TABLE = "ADSMWMIFilters";

	private GPOMgmtHandler() {
	}

	/** Reads the domain's WMI filters from the directory into ADSMWMIFilters, replacing the domain's earlier rows. */
	public static void updateWMIFilters(String domainName, Long loginId) {
		try {
			Properties details = ADHandler.getDomainDetails(domainName, loginId);
			String base = "CN=SOM,CN=WMIPolicy,CN=System," + details.getProperty("DEFAULT_NAMING_CONTEXT");
			ArrayList attributes = new ArrayList(Arrays.asList("msWMI-ID", "msWMI-Name", "msWMI-Parm1", "msWMI-Parm2", "distinguishedName", "whenChanged"));
			ArrayList rows;
			// Kept separate from the outer try so that a failed read returns before any rows are
			// deleted.
			try {
				rows = ADHandler.getObjectsWithOutListener(details, base, attributes, "(objectClass=msWMI-Som)");
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "WMI filters of " + domainName + " could not be read; earlier rows kept", e);
				return;
			}
			// This runs only after a successful read. If the later write fails, the outer catch
			// logs it and the domain is left with no rows.
			DataAccess.delete(new Criteria(Column.getColumn(TABLE, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
			DataObject d = DataAccess.constructDataObject();
			for (Object o : rows) {
				Properties p = (Properties) o;
				Row r = new Row(TABLE);
				r.set("DOMAIN_NAME", domainName);
				r.set("FILTER_ID", first(p, "msWMI-ID"));
				r.set("FILTER_NAME", first(p, "msWMI-Name"));
				r.set("DESCRIPTION", first(p, "msWMI-Parm1"));
				r.set("QUERY", first(p, "msWMI-Parm2"));
				r.set("DISTINGUISHED_NAME", first(p, "distinguishedName"));
				d.addRow(r);
			}
			DataAccess.update(d);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "WMI filters of " + domainName + " could not be updated", e);
		}
	}

	/**
	 * A multi-valued attribute gives its first value as text, and an empty list gives null. Any
	 * other value gives its toString.
	 */
	private static String first(Properties p, String key) {
		Object v = p.get(key);
		if (v instanceof List) {
			return ((List) v).isEmpty() ? null : String.valueOf(((List) v).get(0));
		}
		return v == null ? null : v.toString();
	}
}
