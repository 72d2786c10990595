package com.adventnet.sym.adsm.common.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Look-ups around the linked Microsoft 365 tenants: the tenants a technician may manage, the AD
 * domains linked to a tenant, how users are matched (source anchor), the synced tenant objects'
 * names and ids, licences, countries, and the AD users' details a Microsoft 365 user is created
 * from.
 */
public class O365MgmtHandlerUtil {

	private static final String TENANTS = "ADSMWAADDomainConfiguration";
	private static final String LINKS = "ADSMADVsM365Tenants";

	private O365MgmtHandlerUtil() {
	}

	/**
	 * The linked tenants the technician may manage: tenant id to tenant name; every linked tenant
	 * for the administrator, else those of ADMPUsersWAADAccountMapping for the technician.
	 */
	public static HashMap<Long, String> getAllDelegatedO365List(Long loginId) {
		HashMap<Long, String> map = new HashMap<Long, String>();
		HashSet<String> mapped = null;
		if (loginId != null && !CommonUtil.ADMIN_LOGIN_ID.equals(loginId)) {
			mapped = new HashSet<String>();
			for (Row r : CommonUtil.getRows("ADMPUsersWAADAccountMapping", new Criteria(Column.getColumn("ADMPUsersWAADAccountMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL))) {
				mapped.add(String.valueOf(r.get("WAAD_TENANT_ID")).toLowerCase(Locale.ROOT));
			}
		}
		for (Row r : CommonUtil.getRows(TENANTS, new Criteria(Column.getColumn(TENANTS, "IAMAPP_ID"), Integer.valueOf(3), QueryConstants.EQUAL))) {
			String tenant = (String) r.get("WAAD_TENANT_ID");
			if (mapped == null || (tenant != null && mapped.contains(tenant.toLowerCase(Locale.ROOT)))) {
				map.put((Long) r.get("WAAD_DOMAIN_ID"), tenant);
			}
		}
		return map;
	}

	/** The AD domains linked to the tenant of the application (2 Google Workspace, 3 Microsoft 365). */
	public static ArrayList<String> getLinkedDomainNames(String tenantName, int appId) {
		ArrayList<String> names = new ArrayList<String>();
		for (Row r : CommonUtil.getRows(LINKS, new Criteria(Column.getColumn(LINKS, "WAAD_TENANT_ID"), tenantName, QueryConstants.EQUAL, false))) {
			names.add((String) r.get("AD_DOMAIN_NAME"));
		}
		return names;
	}

	/** The linked tenant of an AD domain (the first linked one); null when none is linked. */
	public static Long getWaadIdFromADDomain(String domainName) {
		for (Row r : CommonUtil.getRows(LINKS, new Criteria(Column.getColumn(LINKS, "AD_DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false))) {
			Long id = O365MgmtHandler.getWaadDomainId((String) r.get("WAAD_TENANT_ID"));
			if (id != null && id != 0L) {
				return id;
			}
		}
		return null;
	}

	private static Row anchor(Long waadDomainId, String objectClass) {
		if (waadDomainId == null) {
			return null;
		}
		List<Row> r = CommonUtil.getRows("ADSMWAADSourceAnchor", new Criteria(Column.getColumn("ADSMWAADSourceAnchor", "WAAD_DOMAIN_ID"), waadDomainId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ADSMWAADSourceAnchor", "OBJECT_CLASS"), objectClass, QueryConstants.EQUAL, false)));
		return r.isEmpty() ? null : r.get(0);
	}

	/**
	 * How the tenant's objects of the class match AD objects: ATTRIB_LDAP_NAME (the AD attribute,
	 * objectGUID by default), COLUMN_NAME (its column in the synced tables) and WAAD_ATTRIB_NAME
	 * (the tenant attribute holding it, onPremisesImmutableId).
	 */
	public static HashMap getImmutableIdDetails(Long waadDomainId, String objectClass) {
		HashMap details = new HashMap();
		Row r = anchor(waadDomainId, objectClass);
		details.put("ATTRIB_LDAP_NAME", r == null || r.get("LDAP_NAME") == null ? "objectGUID" : r.get("LDAP_NAME"));
		details.put("COLUMN_NAME", r == null || r.get("COLUMN_NAME") == null ? "OBJECT_GUID" : r.get("COLUMN_NAME"));
		details.put("WAAD_ATTRIB_NAME", "onPremisesImmutableId");
		return details;
	}

	/** Whether the tenant matches objects of the class on an AD attribute other than objectGUID or ms-DS-ConsistencyGuid. */
	public static boolean isSourceAnchorCustomAttribute(Long waadDomainId, String objectClass) {
		Row r = anchor(waadDomainId, objectClass);
		String ldap = r == null ? null : (String) r.get("LDAP_NAME");
		return ldap != null && !ldap.equalsIgnoreCase("objectGUID") && !ldap.equalsIgnoreCase("ms-DS-ConsistencyGuid");
	}

	/** Whether the tenant (by name, administrator or domain) has directory synchronisation on. */
	public static boolean isDirSyncEnabledAccount(String tenantName) {
		Long id = O365MgmtHandler.getWaadDomainId(tenantName);
		for (Row r : CommonUtil.getRows(TENANTS, new Criteria(Column.getColumn(TENANTS, "WAAD_DOMAIN_ID"), id, QueryConstants.EQUAL))) {
			return Boolean.TRUE.equals(r.get("IS_DIR_SYNC_ENABLED"));
		}
		return false;
	}

	/**
	 * The mail routing domain of the tenant: its initial domain with mail inserted
	 * (corp.onmicrosoft.com gives corp.mail.onmicrosoft.com); "" when it has none.
	 */
	public static String getRoutingMailDomain(String tenantName) {
		Long id = O365MgmtHandler.getWaadDomainId(tenantName);
		for (Row r : CommonUtil.getRows("ADSMWAADDomains", new Criteria(Column.getColumn("ADSMWAADDomains", "WAAD_DOMAIN_ID"), id, QueryConstants.EQUAL))) {
			String d = ((String) r.get("DOMAIN_NAME")).toLowerCase(Locale.ROOT);
			if (d.endsWith(".mail.onmicrosoft.com")) {
				return d;
			}
			if (d.endsWith(".onmicrosoft.com")) {
				return d.substring(0, d.length() - ".onmicrosoft.com".length()) + ".mail.onmicrosoft.com";
			}
		}
		String tenant = O365MgmtHandler.getWaadTenantId(id);
		if (tenant != null && tenant.toLowerCase(Locale.ROOT).endsWith(".onmicrosoft.com")) {
			return tenant.substring(0, tenant.length() - ".onmicrosoft.com".length()) + ".mail.onmicrosoft.com";
		}
		return "";
	}

	/** The ISO code of a country given by name (or code); "-" when unknown. */
	public static String getCountryCode(String country) {
		if (country == null) {
			return "-";
		}
		for (String code : Locale.getISOCountries()) {
			if (code.equalsIgnoreCase(country.trim()) || new Locale("", code).getDisplayCountry(Locale.ENGLISH).equalsIgnoreCase(country.trim())) {
				return code;
			}
		}
		return "-";
	}

	/** The English name of a country given by its ISO code; the value itself when it is not a code. */
	public static String getCountryName(String code) {
		if (code == null || code.trim().length() != 2) {
			return code;
		}
		String name = new Locale("", code.trim().toUpperCase(Locale.ROOT)).getDisplayCountry(Locale.ENGLISH);
		return name.isEmpty() || name.equalsIgnoreCase(code.trim()) ? code : name;
	}

	/** The licences (part numbers) the synced user has. */
	public static ArrayList getExistingLicensesForUser(String objectId) {
		ArrayList licences = new ArrayList();
		for (Row r : CommonUtil.getRows("O365Users", new Criteria(Column.getColumn("O365Users", "OBJECT_ID"), objectId, QueryConstants.EQUAL, false))) {
			String details = (String) r.get("LICENSE_DETAILS");
			if (details != null && !details.isEmpty()) {
				for (String l : details.split(",")) {
					if (!licences.contains(l.trim())) {
						licences.add(l.trim());
					}
				}
			}
		}
		return licences;
	}

	private static HashMap<String, String> names(String table, String idColumn, HashSet<String> ids) {
		HashMap<String, String> map = new HashMap<String, String>();
		if (ids == null || ids.isEmpty()) {
			return map;
		}
		for (Row r : CommonUtil.getRows(table, new Criteria(Column.getColumn(table, idColumn), ids.toArray(), QueryConstants.IN))) {
			map.put((String) r.get(idColumn), (String) r.get("DISPLAY_NAME"));
		}
		return map;
	}

	/** The display names of synced groups by id. */
	public static HashMap<String, String> getM365GroupDisplayNamesForIds(HashSet<String> ids) {
		return names("O365Groups", "OBJECT_ID", ids);
	}

	/** The display names of synced teams by id. */
	public static HashMap<String, String> getM365TeamDisplayNameForId(HashSet<String> ids) {
		return names("O365Teams", "OBJECT_ID", ids);
	}

	/** The display names of synced team channels by id. */
	public static HashMap<String, String> getM365ChannelDisplayNameForId(HashSet<String> ids) {
		return names("O365TeamChannels", "OBJECT_ID", ids);
	}

	/**
	 * The object ids of users given by identity (user principal name, identity or object id), in
	 * order; the special values All, None and GuestsOrExternalUsers and unknown identities are
	 * kept as they are. The kind names the list (o365SendAs: users).
	 */
	public static ArrayList getO365ObjectIdFromIdentity(String kind, ArrayList identities) {
		ArrayList ids = new ArrayList();
		for (Object o : identities) {
			String identity = String.valueOf(o).trim();
			if (identity.isEmpty()) {
				continue;
			}
			Row r = Arrays.asList("All", "None", "GuestsOrExternalUsers").contains(identity) ? null : O365MgmtHandler.getUserDetails(identity);
			String id = r == null ? identity : (String) r.get("OBJECT_ID");
			if (!ids.contains(id)) {
				ids.add(id);
			}
		}
		return ids;
	}

	/** The Microsoft 365 user parameter each column of ADSMUserGeneralDetails gives. */
	private static final HashMap<String, String> M365_PARAMETERS = new HashMap<String, String>();
	static {
		String[][] pairs = {{"CITY", "City"}, {"COUNTRY", "Country"}, {"DEPARTMENT", "Department"}, {"FAX", "Fax"}, {"FIRST_NAME", "FirstName"}, {"LAST_NAME", "LastName"},
				{"MOBILE", "MobilePhone"}, {"ZIP_POSTAL_CODE", "PostalCode"}, {"OFFICE", "Office"}, {"STATE_PROVINCE", "State"}, {"STREET_ADDRESS", "StreetAddress"},
				{"TITLE", "Title"}, {"LOGON_NAME", "UserPrincipalName"}, {"DISPLAY_NAME", "DisplayName"}};
		for (String[] pair : pairs) {
			M365_PARAMETERS.put(pair[0], pair[1]);
		}
	}

	/**
	 * The synced AD users' attributes a Microsoft 365 user is made from: for each user (by the
	 * column uniqueColumn: OBJECT_GUID, SAM_ACCOUNT_NAME, ...; ids given in objectIds) of the
	 * domain, in the OUs allowed (authOUList; ouAndExcludeMap: OU to "not its child OUs"), the list
	 * of its attributes, one {column: its value, COLUMN_NAME, VALUE: "S:" and the value (the logon
	 * name up to its "@"), PARAMETER: the Microsoft 365 parameter of a non-empty mapped column}
	 * per attribute of attributeColumns. Keyed by the id in lower case.
	 */
	public static HashMap getWAADADSMUserDetails(ArrayList attributeColumns, String[] objectIds, String filter, String domainName, String uniqueColumn, ArrayList authOUList, HashMap ouAndExcludeMap) {
		HashMap result = new HashMap();
		String t = "ADSMUserGeneralDetails";
		if (objectIds == null || objectIds.length == 0) {
			return result;
		}
		Criteria c = new Criteria(Column.getColumn(t, uniqueColumn), objectIds, QueryConstants.IN, false)
				.and(new Criteria(Column.getColumn(t, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
		for (Row r : CommonUtil.getRows(t, c)) {
			String dn = String.valueOf(r.get("DISTINGUISHED_NAME"));
			if (!allowed(dn, String.valueOf(r.get("OU_DN_NAME")), authOUList, ouAndExcludeMap)) {
				continue;
			}
			ArrayList<Properties> attributes = new ArrayList<Properties>();
			for (Object col : attributeColumns) {
				Properties p = new Properties();
				Object v = r.get(String.valueOf(col));
				String value = v == null ? "" : v.toString();
				p.put(col, value);
				p.put("COLUMN_NAME", col);
				if ("LOGON_NAME".equals(col) && !value.isEmpty()) {
					// the logon name up to its "@": the callers append the tenant's domain
					value = value.contains("@") ? value.substring(0, value.indexOf('@') + 1) : value + "@";
				}
				p.put("VALUE", "S:" + value);
				if (M365_PARAMETERS.containsKey(col) && !value.equals("")) {
					p.put("PARAMETER", M365_PARAMETERS.get(col));
				}
				attributes.add(p);
			}
			result.put(String.valueOf(r.get(uniqueColumn)).toLowerCase(Locale.ROOT), attributes);
		}
		return result;
	}

	private static boolean allowed(String dn, String ouDN, List authOUList, HashMap ouAndExcludeMap) {
		String d = dn.toLowerCase(Locale.ROOT);
		if (authOUList != null && !authOUList.isEmpty()) {
			boolean in = false;
			for (Object ou : authOUList) {
				in |= d.endsWith("," + String.valueOf(ou).toLowerCase(Locale.ROOT));
			}
			if (!in) {
				return false;
			}
		}
		if (ouAndExcludeMap != null && !ouAndExcludeMap.isEmpty()) {
			for (Object k : ouAndExcludeMap.keySet()) {
				String ou = String.valueOf(k);
				boolean onlyDirect = Boolean.TRUE.equals(ouAndExcludeMap.get(k));
				if (onlyDirect ? ou.equalsIgnoreCase(ouDN) : d.endsWith("," + ou.toLowerCase(Locale.ROOT))) {
					return true;
				}
			}
			return false;
		}
		return true;
	}
}
