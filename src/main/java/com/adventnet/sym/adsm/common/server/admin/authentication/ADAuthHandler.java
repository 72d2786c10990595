package com.adventnet.sym.adsm.common.server.admin.authentication;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.persistence.DataObject;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The product's access to the account tables: the account of a login in a domain (the NetBIOS
 * name for a domain account, the local authentication name for a local one) for a service.
 */
public class ADAuthHandler {

	private static Logger logger = Logger.getLogger(ADAuthHandler.class.getName());

	/** The account's rows (see AuthDBUtil.getAccountDO), empty when there is none; null when it cannot be read. */
	public static DataObject getAccountDO(String loginName, String domainName, String serviceName) {
		try {
			return AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the account of " + loginName + " in " + domainName, e);
			return null;
		}
	}
}
