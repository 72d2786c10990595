package com.adventnet.sym.adsm.common.server.delegation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The technicians: their logins (AaaLogin) with their personal details (ADMPUsersPersonal: full
 * name, mail, directory GUID and SID, enabled flag), and the sign-in roles (AaaRole).
 */
public class TechnicianHandler {

	private static Logger logger = Logger.getLogger(TechnicianHandler.class.getName());

	/** The id of the sign-in role of the name ("Administrator", ...), or null. */
	public static Long getRoleId(String roleName) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("AaaRole", new Criteria(Column.getColumn("AaaRole", "NAME"), roleName, QueryConstants.EQUAL, false));
			return dataObject.isEmpty() ? null : (Long) dataObject.getFirstRow("AaaRole").get("ROLE_ID");
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the role " + roleName, e);
			return null;
		}
	}

	/** Whether the technician of the login id (as text) is enabled. */
	public static boolean isEnabledHDT(String loginId) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("ADMPUsersPersonal", new Criteria(Column.getColumn("ADMPUsersPersonal", "LOGIN_ID"), Long.valueOf(loginId), QueryConstants.EQUAL));
			return !dataObject.isEmpty() && !Boolean.FALSE.equals(dataObject.getFirstRow("ADMPUsersPersonal").get("IS_ENABLED"));
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the technician " + loginId, e);
			return false;
		}
	}

	/** The login of the technician whose directory account has the SID, in the domain of the flat name; 0 when none. */
	public static Long getAvailableAccountLoginId(String sid, String domainFlatName) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("ADMPUsersPersonal", new Criteria(Column.getColumn("ADMPUsersPersonal", "SID_STRING"), sid, QueryConstants.EQUAL, false));
			Iterator it = dataObject.getRows("ADMPUsersPersonal");
			while (it.hasNext()) {
				Long loginId = (Long) ((Row) it.next()).get("LOGIN_ID");
				DataObject login = CommonUtil.getPersistence().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
				if (!login.isEmpty() && (domainFlatName == null || domainFlatName.equalsIgnoreCase((String) login.getFirstRow("AaaLogin").get("DOMAINNAME")))) {
					return loginId;
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the technician of " + sid, e);
		}
		return 0L;
	}

	/**
	 * The technicians, each with LOGIN_ID (text), NAME, DOMAINNAME, FULL_NAME and EMAIL_ADDRESS,
	 * sorted by the params' sortColumn (FULL_NAME by default; ascending unless false) and limited to
	 * the params' domainFilters (domain names separated by commas) when given.
	 */
	public static ArrayList getAvailableTechnicianDetails(JSONObject params, Object unused, AdventNetResourceBundle rb, Object unusedToo) {
		ArrayList technicians = new ArrayList();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
			query.addSortColumn(new SortColumn(Column.getColumn("AaaLogin", "NAME"), true));
			String domainFilters = params.optString("domainFilters", "");
			if (!domainFilters.trim().isEmpty()) {
				query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainFilters.split("\\s*,\\s*"), QueryConstants.IN, false));
			}
			Iterator it = CommonUtil.getPersistence().get(query).getRows("AaaLogin");
			while (it.hasNext()) {
				Row login = (Row) it.next();
				Hashtable technician = new Hashtable();
				technician.put("LOGIN_ID", String.valueOf(login.get("LOGIN_ID")));
				technician.put("NAME", login.get("NAME"));
				technician.put("DOMAINNAME", login.get("DOMAINNAME") == null ? "" : login.get("DOMAINNAME"));
				DataObject personal = CommonUtil.getPersistence().get("ADMPUsersPersonal", new Criteria(Column.getColumn("ADMPUsersPersonal", "LOGIN_ID"), login.get("LOGIN_ID"), QueryConstants.EQUAL));
				Row details = personal.isEmpty() ? null : personal.getFirstRow("ADMPUsersPersonal");
				technician.put("FULL_NAME", details == null || details.get("FULL_NAME") == null ? login.get("NAME") : details.get("FULL_NAME"));
				technician.put("EMAIL_ADDRESS", details == null || details.get("EMAIL_ADDRESS") == null ? "" : details.get("EMAIL_ADDRESS"));
				technicians.add(technician);
			}
			final String sortColumn = params.optString("sortColumn", "FULL_NAME");
			final boolean ascending = params.optBoolean("ascending", true);
			technicians.sort((a, b) -> {
				int c = String.valueOf(((Hashtable) a).get(sortColumn)).compareToIgnoreCase(String.valueOf(((Hashtable) b).get(sortColumn)));
				return ascending ? c : -c;
			});
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the technicians", e);
		}
		return technicians;
	}
}
