package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The accounts behind the SIDs met in permission entries, looked up once in the domain and kept:
 * each account's description and status (the bundle key of enabled or disabled, or "" for an
 * account that is not a user or computer).
 */
public class SIDCacheManager {

	private static Logger reportLogger = Logger.getLogger("ReportLogger");
	private static SIDCacheManager sidCacheManager = null;

	private Hashtable<String, Properties> accounts = new Hashtable<String, Properties>();

	public static synchronized SIDCacheManager getInstance() {
		if (sidCacheManager == null) {
			sidCacheManager = new SIDCacheManager();
		}
		return sidCacheManager;
	}

	/**
	 * The account of the SID in the domain, or null when the domain has no such account (a local
	 * account of the server the entry came from is not resolved).
	 */
	public Properties get(String domainName, Long loginId, String sid, String lookupServer) {
		String key = domainName + "/" + sid;
		Properties account = accounts.get(key);
		if (account != null) {
			return account;
		}
		try {
			Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName, loginId);
			ArrayList attributeList = new ArrayList();
			attributeList.add("description");
			attributeList.add("userAccountControl");
			ArrayList results = ADHandler.getObjectsWithOutListener(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), attributeList, "(objectSid=" + ADHandler.filterBytes(ADHandler.sidToBytes(sid)) + ")");
			if (results == null || results.isEmpty()) {
				return null;
			}
			Properties found = (Properties) results.get(0);
			account = new Properties();
			ArrayList description = new ArrayList();
			description.add(firstValue(found.get("description"), "-"));
			account.put("Description", description);
			ArrayList accountStatus = new ArrayList();
			String uac = firstValue(found.get("userAccountControl"), null);
			accountStatus.add(uac == null ? "" : "Disabled".equals(UserAccountControl.getAccountStatus(Integer.parseInt(uac))) ? "admp.reports.account_status.disabled" : "admp.reports.account_status.enabled");
			account.put("accountStatus", accountStatus);
			accounts.put(key, account);
		} catch (Exception e) {
			reportLogger.log(Level.SEVERE, "Could not look up " + sid + " in " + domainName, e);
		}
		return account;
	}

	private static String firstValue(Object values, String defaultValue) {
		if (values instanceof List && !((List) values).isEmpty()) {
			return String.valueOf(((List) values).get(0));
		}
		return values == null ? defaultValue : values.toString();
	}
}
