package com.adventnet.sym.adsm.common.server.objects;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The directory object classes the product keeps (ADSMObjectClasses: user, group, computer,
 * contact, organizationalUnit, the linked attributes, ...), each with its id, its base table and
 * the ranges of its attribute ids, looked up by name, id or base table; and the look-up of a
 * login name given as a user principal name.
 */
public class DirectoryObjectAPI {

	private static final Logger LOGGER = Logger.getLogger("ADSyncLogger");
	private static final String TABLE = "ADSMObjectClasses";
	private static DirectoryObjectAPI instance;

	private final Map<Integer, ObjectClass> byId = new LinkedHashMap<Integer, ObjectClass>();
	private final Map<String, ObjectClass> byName = new LinkedHashMap<String, ObjectClass>();

	public static synchronized DirectoryObjectAPI getInstance() {
		if (instance == null) {
			DirectoryObjectAPI api = new DirectoryObjectAPI();
			api.load();
			instance = api;
		}
		return instance;
	}

	private void load() {
		try {
			DataObject d = DataAccess.get(TABLE, (Criteria) null);
			Iterator it = d.getRows(TABLE);
			while (it.hasNext()) {
				Row r = (Row) it.next();
				ObjectClass oc = new ObjectClass(r);
				byId.put((Integer) r.get("OBJECT_ID"), oc);
				byName.put(((String) r.get("OBJECT_CLASS")).toLowerCase(Locale.ROOT), oc);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Object classes could not be read", e);
		}
	}

	/** The class of an LDAP object class name (user, group, organizationalUnit, rangedAttr, ...); null when unknown. */
	public ObjectClass getObjectClass(String objectClass) {
		if (objectClass == null) {
			return null;
		}
		ObjectClass oc = byName.get(objectClass.trim().toLowerCase(Locale.ROOT));
		if (oc == null && objectClass.trim().matches("\\d+")) {
			oc = byId.get(Integer.valueOf(objectClass.trim()));
		}
		return oc;
	}

	/** The class of an object id (1 user, 2 group, 3 computer, 4 contact, 5 OU, ...); null when unknown. */
	public ObjectClass getObjectClass(Integer objectId) {
		return objectId == null ? null : byId.get(objectId);
	}

	/** The class whose base table this is; of several, the first. */
	public ObjectClass getObjectClassFromBaseTableName(String baseTableName) {
		for (ObjectClass oc : byId.values()) {
			if (oc.getBaseTable() != null && oc.getBaseTable().equalsIgnoreCase(baseTableName)) {
				return oc;
			}
		}
		return null;
	}

	/**
	 * The class of a base table for a sync object type: the types of the linked attributes
	 * (…_rangedAttr, …managerAttr, …managedByAttr) are the linked-attribute class, the others the
	 * class of the base table, else the class the type names (user_report → user).
	 */
	public ObjectClass getObjectClassFromBaseTableName(String baseTableName, String objectType) {
		if (objectType != null) {
			String t = objectType.toLowerCase(Locale.ROOT);
			if (t.endsWith("rangedattr") || t.endsWith("managerattr") || t.endsWith("managedbyattr")) {
				ObjectClass ranged = getObjectClass("rangedAttr");
				if (ranged != null) {
					return ranged;
				}
			}
		}
		ObjectClass oc = getObjectClassFromBaseTableName(baseTableName);
		if (oc == null && objectType != null) {
			int cut = objectType.indexOf('_');
			oc = getObjectClass(cut > 0 ? objectType.substring(0, cut) : objectType);
		}
		return oc;
	}

	/** As getLoginUserDetails(loginName, false). */
	public Properties getLoginUserDetails(String loginName) {
		return getLoginUserDetails(loginName, Boolean.FALSE);
	}

	/**
	 * The user a login name given as user@suffix stands for: DOMAIN_NAME, SAM_ACCOUNT_NAME,
	 * DISTINGUISHED_NAME and OBJECT_GUID, from the synced users (logon name or mail), else, when
	 * lookUpDirectory is true, from the directory of each configured domain. Empty when nobody
	 * has that name.
	 */
	public Properties getLoginUserDetails(String loginName, Boolean lookUpDirectory) {
		Properties p = new Properties();
		if (loginName == null || loginName.trim().isEmpty()) {
			return p;
		}
		String name = loginName.trim();
		try {
			Criteria c = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "LOGON_NAME"), name, QueryConstants.EQUAL, false)
					.or(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "EMAIL_ADDRESS"), name, QueryConstants.EQUAL, false));
			c = c.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "IS_DELETED"), Integer.valueOf(1), QueryConstants.EQUAL));
			DataObject d = DataAccess.get("ADSMUserGeneralDetails", c);
			if (!d.isEmpty()) {
				Row r = d.getFirstRow("ADSMUserGeneralDetails");
				put(p, "DOMAIN_NAME", r.get("DOMAIN_NAME"));
				put(p, "SAM_ACCOUNT_NAME", r.get("SAM_ACCOUNT_NAME"));
				put(p, "DISTINGUISHED_NAME", r.get("DISTINGUISHED_NAME"));
				put(p, "OBJECT_GUID", r.get("OBJECT_GUID"));
				return p;
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Synced users could not be read for " + name, e);
		}
		if (!Boolean.TRUE.equals(lookUpDirectory)) {
			return p;
		}
		ArrayList attributes = new ArrayList(Arrays.asList("sAMAccountName", "distinguishedName", "objectGUID", "userPrincipalName"));
		String filter = "(&(objectCategory=person)(objectClass=user)(|(userPrincipalName=" + CommonUtil.escapeSpecialCharacters(name) + ")(mail=" + CommonUtil.escapeSpecialCharacters(name) + ")))";
		for (Object domain : DomainUtil.getDomainNames()) {
			try {
				Properties details = ADHandler.getDomainDetails((String) domain, CommonUtil.ADMIN_LOGIN_ID);
				ArrayList rows = ADHandler.getObjectsWithOutListener(details, details.getProperty("DEFAULT_NAMING_CONTEXT"), attributes, filter);
				if (!rows.isEmpty()) {
					Properties row = (Properties) rows.get(0);
					put(p, "DOMAIN_NAME", domain);
					put(p, "SAM_ACCOUNT_NAME", first(row, "sAMAccountName"));
					put(p, "DISTINGUISHED_NAME", first(row, "distinguishedName"));
					put(p, "OBJECT_GUID", first(row, "objectGUID"));
					return p;
				}
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Directory of " + domain + " could not be searched for " + name, e);
			}
		}
		return p;
	}

	private static Object first(Properties row, String key) {
		Object v = row.get(key);
		if (v instanceof java.util.List) {
			return ((java.util.List) v).isEmpty() ? null : ((java.util.List) v).get(0);
		}
		return v;
	}

	private static void put(Properties p, String key, Object value) {
		if (value != null) {
			p.put(key, value);
		}
	}
}
