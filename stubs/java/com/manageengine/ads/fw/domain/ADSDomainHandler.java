/*
 * Stand-in for the vendor framework's domain settings: the configured domains (table
 * ADSMDomainConfiguration), found by DNS name or NetBIOS (flat) name, ignoring case.
 */
package com.manageengine.ads.fw.domain;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import org.json.JSONObject;

public class ADSDomainHandler {

	private ADSDomainHandler() {
	}

	public static boolean checkDomainExists(String domainName) throws DataAccessException {
		return getDomainRow(domainName) != null;
	}

	/** The domain's settings (the columns of its row), or an empty object. */
	public static JSONObject getDomainDetails(String domainName) throws DataAccessException {
		Row row = getDomainRow(domainName);
		JSONObject details = new JSONObject();
		if (row != null) {
			for (String column : row.getColumns()) {
				details.putOpt(column, row.get(column));
			}
		}
		return details;
	}

	private static Row getDomainRow(String domainName) throws DataAccessException {
		Criteria criteria = new Criteria(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false);
		criteria = criteria.or(new Criteria(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_FLAT_NAME"), domainName, QueryConstants.EQUAL, false));
		return Persistence.getInstance().get("ADSMDomainConfiguration", criteria).getFirstRow("ADSMDomainConfiguration");
	}
}
