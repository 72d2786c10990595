package com.adventnet.sym.adsm.common.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The number of synced objects per domain, kept for a while, so that a popup over a very large
 * directory can leave out its total count, which would take long to compute on every page.
 */
public class ObjectCountInfoCache {

	private static Logger logger = Logger.getLogger(ObjectCountInfoCache.class.getName());
	private static ObjectCountInfoCache objectCountInfoCache = null;

	/**
	 * Above this many objects in the selected domains, the total is not counted.
	 */
	private static final long COUNT_LIMIT = 100000L;
	private static final long KEEP_MILLIS = 10L * 60 * 1000;

	private Hashtable<String, long[]> counts = new Hashtable<String, long[]>();

	public static synchronized ObjectCountInfoCache getInstance() {
		if (objectCountInfoCache == null) {
			objectCountInfoCache = new ObjectCountInfoCache();
		}
		return objectCountInfoCache;
	}

	/**
	 * Whether the module's popup over these domains leaves out its total count. The MemberOf
	 * module lists groups; the other modules list users.
	 */
	public boolean isTotalCountHidden(Long loginId, String module, ArrayList<String> domainNames, ADMPAuthObject authObject) {
		String table = "MemberOf".equalsIgnoreCase(module) ? "ADSMGroupGeneralDetails" : "ADSMUserGeneralDetails";
		long total = 0;
		for (String domainName : domainNames) {
			total += getCount(table, domainName);
		}
		return total > COUNT_LIMIT;
	}

	private long getCount(String table, String domainName) {
		String key = table + "/" + domainName;
		long[] cached = counts.get(key);
		long now = System.currentTimeMillis();
		if (cached == null || now - cached[1] > KEEP_MILLIS) {
			long count = 0;
			try {
				count = DBUtil.getCount(table, new Criteria(Column.getColumn(table, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Could not count " + key, e);
				return cached != null ? cached[0] : 0;
			}
			cached = new long[]{count, now};
			counts.put(key, cached);
		}
		return cached[0];
	}
}
