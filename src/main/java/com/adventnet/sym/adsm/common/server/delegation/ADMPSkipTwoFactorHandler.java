/*
 * Tells whether a technician, matched by login name and domain, is listed to sign in without the
 * second factor.
 */
package com.adventnet.sym.adsm.common.server.delegation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The technicians who sign in without the second factor (ADMPSkipTwoFactorUsers: LOGIN_NAME,
 * DOMAIN_NAME).
 */
public class ADMPSkipTwoFactorHandler {

	private static Logger logger = Logger.getLogger(ADMPSkipTwoFactorHandler.class.getName());

	public static boolean isSkipTwoFactorAuthEnabled(String loginName, String domainName) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADMPSkipTwoFactorUsers", "LOGIN_NAME"), loginName, QueryConstants.EQUAL, false);
			// Both columns must match, so a login name listed only under another domain still
			// needs the second factor.
			criteria = criteria.and(new Criteria(Column.getColumn("ADMPSkipTwoFactorUsers", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
			return !CommonUtil.getPersistence().get("ADMPSkipTwoFactorUsers", criteria).isEmpty();
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the second factor setting of " + loginName, e);
			// A failed read answers false, so the second factor stays required.
			return false;
		}
	}
}
