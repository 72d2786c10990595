/*
 * Stand-in for the vendor framework's authentication chain: two-factor authentication. Its modes
 * are the rows of ADSTFAProviderModes (MODE_ID, the id of the second-factor rule in ADSAuthRules;
 * MODE_NAME; ENABLED); it is on when a mode is enabled. A user's enrolment (ADSTFAUserEnrollment)
 * names the mode (PAMMODULE_ID) the user has set up.
 */
package com.manageengine.ads.fw.authentication.twofactor;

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

import org.json.JSONObject;

public class ADSTwoFactorHandler {

	private ADSTwoFactorHandler() {
	}

	public static boolean isTwoFactorAuthEnabled() throws DataAccessException {
		return !getEnabledTFAModes().isEmpty();
	}

	/** The MODE_IDs of the enabled modes. */
	public static List<Long> getEnabledTFAModes() throws DataAccessException {
		List<Long> modes = new ArrayList<Long>();
		DataObject dataObject = Persistence.getInstance().get("ADSTFAProviderModes", new Criteria(Column.getColumn("ADSTFAProviderModes", "ENABLED"), Boolean.TRUE, QueryConstants.EQUAL));
		Iterator<Row> it = dataObject.getRows("ADSTFAProviderModes");
		while (it.hasNext()) {
			modes.add((Long) it.next().get("MODE_ID"));
		}
		return modes;
	}

	/** The user's enrolment: PAMMODULE_ID and ENROLLED_TIME; empty when the user has not enrolled. */
	public static JSONObject getTwoFactorAuthUserDetails(String loginName, String domainName) throws DataAccessException {
		Row row = getEnrollment(loginName, domainName);
		JSONObject details = new JSONObject();
		if (row != null) {
			details.put("PAMMODULE_ID", row.get("PAMMODULE_ID"));
			details.put("ENROLLED_TIME", row.get("ENROLLED_TIME"));
		}
		return details;
	}

	public static boolean isUserEnrolledInTFA(String loginName, String domainName) throws DataAccessException {
		return getEnrollment(loginName, domainName) != null;
	}

	private static Row getEnrollment(String loginName, String domainName) throws DataAccessException {
		Criteria criteria = new Criteria(Column.getColumn("ADSTFAUserEnrollment", "LOGIN_NAME"), loginName, QueryConstants.EQUAL, false);
		criteria = criteria.and(new Criteria(Column.getColumn("ADSTFAUserEnrollment", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
		return Persistence.getInstance().get("ADSTFAUserEnrollment", criteria).getFirstRow("ADSTFAUserEnrollment");
	}
}
