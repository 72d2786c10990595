package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Checks and conversions of imported (CSV or automation) values before they reach the form
 * framework.
 */
public class FcLayoutAuth {

	private static final Logger LOGGER = Logger.getLogger("FcLogger");

	/** columns whose values name users (by DN or sAMAccountName) */
	private static final String[] USER_REF_LDAP_NAMES = {"manager", "managedBy"};
	/** columns whose values name groups */
	private static final String[] GROUP_REF_LDAP_NAMES = {"memberOf", "removeMemberOf"};

	/**
	 * The index of ldapName in the header (case ignored), or -1.
	 */
	public static int getLdapNameIndex(Vector headerVector, String ldapName) {
		for (int i = 0; i < headerVector.size(); i++) {
			if (headerVector.get(i) != null && headerVector.get(i).toString().equalsIgnoreCase(ldapName)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Replaces, in each row of values (a Vector parallel to the header), the names in the
	 * manager, managedBy, memberOf and removeMemberOf columns by the DNs of the objects of the
	 * domain with those sAMAccountNames (semicolon separated for the group columns; DNs stay).
	 * Answers {"status": "success"}, or the first value found nowhere as "ERROR_KEY" with
	 * "ERROR_KEY_PARAMS" {column, value}.
	 */
	public static JSONObject convertNameToDN(ArrayList rows, Vector headerVector, String domainName, Long loginId, String dataSource) {
		JSONObject status = new JSONObject();
		for (Object rowObj : rows) {
			Vector values = (Vector) rowObj;
			for (String ldapName : USER_REF_LDAP_NAMES) {
				if (!convertColumn(values, headerVector, ldapName, domainName, "ADSMUserGeneralDetails", status)) {
					return status;
				}
			}
			for (String ldapName : GROUP_REF_LDAP_NAMES) {
				if (!convertColumn(values, headerVector, ldapName, domainName, "ADSMGroupGeneralDetails", status)) {
					return status;
				}
			}
		}
		status.put("status", "success");
		return status;
	}

	/** The same; the REST API's manager change passes a flag where the others name the data source, which is not read. */
	public static JSONObject convertNameToDN(ArrayList rows, Vector headerVector, String domainName, Long loginId, Boolean isRestAPI) {
		return convertNameToDN(rows, headerVector, domainName, loginId, (String) null);
	}

	private static boolean convertColumn(Vector values, Vector headerVector, String ldapName, String domainName, String tableName, JSONObject status) {
		int index = getLdapNameIndex(headerVector, ldapName);
		if (index == -1 || index >= values.size() || values.get(index) == null) {
			return true;
		}
		List<String> names = FcLayoutUtil.getMultiValueListFromCSV(values.get(index).toString());
		ArrayList<String> dns = new ArrayList<String>();
		for (String name : names) {
			if (name.contains("=")) {
				dns.add(name);
				continue;
			}
			String dn = findDN(tableName, name, domainName);
			if (dn == null) {
				status.put("ERROR_KEY", "admp.mgmt.csv_import.common.text.invalid_value");
				status.put("ERROR_KEY_PARAMS", new Object[]{ldapName, name});
				return false;
			}
			dns.add(dn);
		}
		values.set(index, FcLayoutUtil.getSemiColonSeparatedValue(dns));
		return true;
	}

	private static String findDN(String tableName, String samAccountName, String domainName) {
		try {
			Criteria criteria = new Criteria(Column.getColumn(tableName, "SAM_ACCOUNT_NAME"), samAccountName, QueryConstants.EQUAL, false);
			criteria = criteria.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get(tableName, criteria);
			return dataObject.isEmpty() ? null : (String) dataObject.getFirstRow(tableName).get("DISTINGUISHED_NAME");
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "DN of " + samAccountName + " not read", e);
			return null;
		}
	}
}
