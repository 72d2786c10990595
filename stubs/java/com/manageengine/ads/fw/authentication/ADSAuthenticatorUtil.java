/*
 * Stand-in for the vendor framework's authentication chain: the authentication factors, the
 * authentication rules of a factor (table ADSAuthRules), and the blocking of users after failed
 * sign-ins. Each sign-in's outcome is recorded per login name and domain (ADSLoginAttempts); when
 * blocking is on (AuthConfigHandler's settings, table ADSBlockUserSettings), BAD_LOGIN_COUNT
 * failures within BAD_LOGIN_PERIOD minutes block the user for BLOCK_DURATION minutes. A success
 * clears the count.
 */
package com.manageengine.ads.fw.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ADSAuthenticatorUtil {

	private static final Logger LOGGER = Logger.getLogger(ADSAuthenticatorUtil.class.getName());

	public static final Long FIRST_FACTOR_AUTH = 1L;
	public static final Long SECOND_FACTOR_AUTH = 2L;

	private ADSAuthenticatorUtil() {
	}

	/** Whether failed sign-ins have blocked the user of that name in that domain (now). */
	public static boolean isUserBlocked(String loginName, String domainName) {
		try {
			JSONObject settings = AuthConfigHandler.getBlockUserSettings();
			Row attempts = getAttempts(loginName, domainName).getRow("ADSLoginAttempts");
			if (!settings.optBoolean("IS_ENABLED") || attempts == null || attempts.get("BLOCKED_TIME") == null) {
				return false;
			}
			long blockedTime = (Long) attempts.get("BLOCKED_TIME");
			return blockedTime + settings.getInt("BLOCK_DURATION") * 60000L > System.currentTimeMillis();
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Cannot read the failed sign-ins of " + loginName, e);
			return false;
		}
	}

	/** Records a sign-in's outcome ("success" or "failure") of the user of that name in that domain. */
	public static void updateLoginStatus(String loginName, String domainName, HttpServletRequest request, String loginStatus) {
		try {
			DataObject dataObject = getAttempts(loginName, domainName);
			Row attempts = dataObject.getRow("ADSLoginAttempts");
			long now = System.currentTimeMillis();
			if ("success".equalsIgnoreCase(loginStatus)) {
				if (attempts != null) {
					dataObject.deleteRow(attempts);
					Persistence.getInstance().update(dataObject);
				}
				return;
			}
			JSONObject settings = AuthConfigHandler.getBlockUserSettings();
			if (attempts == null) {
				attempts = new Row("ADSLoginAttempts");
				attempts.set("LOGIN_NAME", loginName.toLowerCase());
				attempts.set("DOMAIN_NAME", domainName == null ? "" : domainName.toLowerCase());
				attempts.set("FAILED_COUNT", 0);
				attempts.set("FIRST_FAILED_TIME", now);
				dataObject.addRow(attempts);
			}
			long firstFailed = (Long) attempts.get("FIRST_FAILED_TIME");
			int count = (Integer) attempts.get("FAILED_COUNT");
			if (firstFailed + settings.getInt("BAD_LOGIN_PERIOD") * 60000L < now) {
				firstFailed = now;
				count = 0;
				attempts.set("BLOCKED_TIME", null);
			}
			count++;
			attempts.set("FAILED_COUNT", count);
			attempts.set("FIRST_FAILED_TIME", firstFailed);
			if (settings.optBoolean("IS_ENABLED") && count >= settings.getInt("BAD_LOGIN_COUNT")) {
				attempts.set("BLOCKED_TIME", now);
			}
			Persistence.getInstance().update(dataObject);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Cannot record the sign-in of " + loginName, e);
		}
	}

	/** The rules of a factor, in the order of their ids. */
	static List<ADSAuthDO> getAuthRules(Long authFactorLevel) throws DataAccessException {
		DataObject rules = Persistence.getInstance().get("ADSAuthRules", new Criteria(Column.getColumn("ADSAuthRules", "AUTH_FACTOR_LEVEL"), authFactorLevel, QueryConstants.EQUAL));
		List<ADSAuthDO> authDOs = new ArrayList<ADSAuthDO>();
		Iterator<Row> it = rules.getRows("ADSAuthRules");
		while (it.hasNext()) {
			authDOs.add(new ADSAuthDO(it.next()));
		}
		authDOs.sort((a, b) -> a.getId().compareTo(b.getId()));
		return authDOs;
	}

	/** The rule of that name, or null. */
	static ADSAuthDO getAuthRule(String ruleName) throws DataAccessException {
		DataObject rules = Persistence.getInstance().get("ADSAuthRules", new Criteria(Column.getColumn("ADSAuthRules", "RULE_NAME"), ruleName, QueryConstants.EQUAL));
		return rules.containsTable("ADSAuthRules") ? new ADSAuthDO(rules.getFirstRow("ADSAuthRules")) : null;
	}

	private static DataObject getAttempts(String loginName, String domainName) throws DataAccessException {
		Criteria criteria = new Criteria(Column.getColumn("ADSLoginAttempts", "LOGIN_NAME"), loginName.toLowerCase(), QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("ADSLoginAttempts", "DOMAIN_NAME"), domainName == null ? "" : domainName.toLowerCase(), QueryConstants.EQUAL));
		return Persistence.getInstance().get("ADSLoginAttempts", criteria);
	}
}
