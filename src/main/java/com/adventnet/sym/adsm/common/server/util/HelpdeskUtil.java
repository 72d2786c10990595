package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTApi;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What a help desk technician may do, read from the delegation tables:
 * ADMPUsersRoleMapping (the technician's roles, per domain), ADMPRolePermissions (the actions of
 * each role), ADMPUsersOUMapping (the OUs he is delegated in a domain, each with or without its
 * child OUs; no row means the whole domain), ADMPUsersGroupOUMapping (OUs whose groups he may or
 * may not manage), ADMPUsersWAADAccountMapping (his Microsoft 365 tenants) and ADMPUsersPersonal
 * (his account: AD object, e-mail, time zone, enabled, expiry). The administrator
 * (CommonUtil.ADMIN_LOGIN_ID, or any login holding DelegationUtil.ADMIN_ROLE_ID) may do every
 * action in every configured domain; a limited administrator (ADMIN_LIMITED_ROLE_ID) every action
 * in the domains he holds that role in.
 *
 * An OU map is a HashMap of OU DN to Boolean "exclude child OUs": an object is inside it when
 * its DN is an OU's DN or lies under it (directly under it when the child OUs are excluded).
 */
public class HelpdeskUtil
{
	private static final Logger LOGGER = Logger.getLogger(HelpdeskUtil.class.getName());

	private static final String ROLE_MAPPING = "ADMPUsersRoleMapping";
	private static final String ROLE_PERMISSIONS = "ADMPRolePermissions";
	private static final String OU_MAPPING = "ADMPUsersOUMapping";
	private static final String GROUP_OU_MAPPING = "ADMPUsersGroupOUMapping";
	private static final String PERSONAL = "ADMPUsersPersonal";
	private static final String WAAD_MAPPING = "ADMPUsersWAADAccountMapping";

	// ---------------------------------------------------------------- roles and actions

	public static boolean isAdmin(Long loginId)
	{
		if (loginId == null)
		{
			return false;
		}
		if (CommonUtil.ADMIN_LOGIN_ID.equals(loginId))
		{
			return true;
		}
		for (Row row : CommonUtil.getRows(ROLE_MAPPING, new Criteria(Column.getColumn(ROLE_MAPPING, "ADMP_LOGIN_ID"), loginId, 0)))
		{
			if (DelegationUtil.ADMIN_ROLE_ID.equals(row.get("ADMP_ROLE_ID")))
			{
				return true;
			}
		}
		return false;
	}

	/** The roles a technician holds (in any domain). */
	public static ArrayList<Long> getRoleIds(Long loginId)
	{
		ArrayList<Long> roles = new ArrayList<Long>();
		if (CommonUtil.ADMIN_LOGIN_ID.equals(loginId))
		{
			roles.add(DelegationUtil.ADMIN_ROLE_ID);
		}
		for (Row row : CommonUtil.getRows(ROLE_MAPPING, new Criteria(Column.getColumn(ROLE_MAPPING, "ADMP_LOGIN_ID"), loginId, 0)))
		{
			Long roleId = (Long) row.get("ADMP_ROLE_ID");
			if (!roles.contains(roleId))
			{
				roles.add(roleId);
			}
		}
		return roles;
	}

	/** The configured domains a technician is delegated (all of them for the administrator). */
	public static ArrayList<String> getDelegatedDomainNames(Long loginId)
	{
		ArrayList<String> configured = DomainUtil.getDomainNames();
		if (isAdmin(loginId))
		{
			return configured;
		}
		ArrayList<String> domains = new ArrayList<String>();
		for (Row row : CommonUtil.getRows(ROLE_MAPPING, new Criteria(Column.getColumn(ROLE_MAPPING, "ADMP_LOGIN_ID"), loginId, 0)))
		{
			String domain = DomainUtil.getDomainName((String) row.get("ADMP_DOMAIN_NAME"));
			if (domain != null && !domains.contains(domain))
			{
				domains.add(domain);
			}
		}
		return domains;
	}

	/** The actions a technician may do in a domain (every action for the administrator). */
	public static HashSet<Long> getActionIds(Long loginId, String domainName)
	{
		if (isAdmin(loginId))
		{
			return getAllActions();
		}
		HashSet<Long> actions = new HashSet<Long>();
		Criteria criteria = new Criteria(Column.getColumn(ROLE_MAPPING, "ADMP_LOGIN_ID"), loginId, 0);
		if (domainName != null)
		{
			criteria = criteria.and(new Criteria(Column.getColumn(ROLE_MAPPING, "ADMP_DOMAIN_NAME"), domainName, 0, false));
		}
		HashSet<Long> roleIds = new HashSet<Long>();
		for (Row row : CommonUtil.getRows(ROLE_MAPPING, criteria))
		{
			roleIds.add((Long) row.get("ADMP_ROLE_ID"));
		}
		if (roleIds.contains(DelegationUtil.ADMIN_LIMITED_ROLE_ID))
		{
			return getAllActions();
		}
		if (!roleIds.isEmpty())
		{
			for (Row row : CommonUtil.getRows(ROLE_PERMISSIONS, new Criteria(Column.getColumn(ROLE_PERMISSIONS, "ADMP_ROLE_ID"), roleIds.toArray(), 8)))
			{
				actions.add((Long) row.get("ACTION_ID"));
			}
		}
		return actions;
	}

	/**
	 * Every action: the actions of ADMPActionDetails, and any other action id asked about (the
	 * administrators may do every action, including those that are no row of the table).
	 */
	private static HashSet<Long> getAllActions()
	{
		HashSet<Long> actions = new AllActions();
		for (Row row : CommonUtil.getRows("ADMPActionDetails", null))
		{
			actions.add((Long) row.get("ACTION_ID"));
		}
		return actions;
	}

	/** The action set of an administrator: it holds every action id. */
	private static class AllActions extends HashSet<Long>
	{
		private static final long serialVersionUID = 1L;

		@Override
		public boolean contains(Object actionId)
		{
			return actionId instanceof Number;
		}
	}

	/** Each delegated domain with the actions the technician may do there. */
	public static Hashtable<String, HashSet<Long>> getDomainActionMap(Long loginId)
	{
		Hashtable<String, HashSet<Long>> map = new Hashtable<String, HashSet<Long>>();
		for (String domain : getDelegatedDomainNames(loginId))
		{
			map.put(domain, getActionIds(loginId, domain));
		}
		return map;
	}

	/** Whether the technician may do the action in at least one domain. */
	public static boolean isAuthorizedAction(Long loginId, Long actionId)
	{
		if (isAdmin(loginId))
		{
			return true;
		}
		for (String domain : getDelegatedDomainNames(loginId))
		{
			if (getActionIds(loginId, domain).contains(actionId))
			{
				return true;
			}
		}
		return false;
	}

	/** Whether the technician of authObject may do the action in the domain. */
	public static boolean isAuthorized(ADMPAuthObject authObject, String domainName, Long actionId)
	{
		if (authObject == null || actionId == null)
		{
			return false;
		}
		HashSet<Long> actions = authObject.getActionList(domainName);
		return actions != null && actions.contains(actionId);
	}

	/** The delegated domains in which the technician may do the action. */
	public static ArrayList<String> getDelegatedDomainsForAction(Long loginId, Long actionId)
	{
		ArrayList<String> domains = new ArrayList<String>();
		for (String domain : getDelegatedDomainNames(loginId))
		{
			if (actionId == null || getActionIds(loginId, domain).contains(actionId))
			{
				domains.add(domain);
			}
		}
		return domains;
	}

	// ---------------------------------------------------------------- OUs

	/** The technician's OU map in a domain: his delegated OUs, or the whole domain. */
	public static HashMap<String, Boolean> getOUMap(Long loginId, String domainName)
	{
		HashMap<String, Boolean> map = new HashMap<String, Boolean>();
		String domainDN = DomainUtil.getDefaultNamingContext(domainName);
		if (!isAdmin(loginId))
		{
			Criteria criteria = new Criteria(Column.getColumn(OU_MAPPING, "ADMP_LOGIN_ID"), loginId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn(OU_MAPPING, "ADMP_DOMAIN_NAME"), domainName, 0, false));
			for (Row row : CommonUtil.getRows(OU_MAPPING, criteria))
			{
				map.put((String) row.get("OU_DISTINGUISHED_NAME"), Boolean.TRUE.equals(row.get("IS_EXCLUDE_CHILD")));
			}
		}
		if (map.isEmpty() && domainDN != null)
		{
			map.put(domainDN, Boolean.FALSE);
		}
		return map;
	}

	/** The OU map of the action: the technician's OUs when he may do the action in the domain, else empty. */
	public static HashMap getDelegatedOUAndExcludeMapForAction(String domainName, Long actionId, ADMPAuthObject authObject)
	{
		if (authObject == null)
		{
			return new HashMap();
		}
		String domain = DomainUtil.getDomainName(domainName);
		if (domain == null || !isAuthorized(authObject, domain, actionId))
		{
			return new HashMap();
		}
		HashMap map = (HashMap) authObject.getDomainOUAndExcludeMap().get(domain);
		return map == null ? new HashMap() : new HashMap(map);
	}

	public static HashMap getDelegatedOUAndExcludeMapForAction(String domainName, long actionId, ADMPAuthObject authObject)
	{
		return getDelegatedOUAndExcludeMapForAction(domainName, Long.valueOf(actionId), authObject);
	}

	/** The same map with its DNs escaped for a search with wildcards. */
	public static HashMap getDelegatedEscapedOUAndExcludeMapForAction(String domainName, Long actionId, ADMPAuthObject authObject)
	{
		HashMap escaped = new HashMap();
		HashMap map = getDelegatedOUAndExcludeMapForAction(domainName, actionId, authObject);
		for (Object ou : map.keySet())
		{
			escaped.put(escapeForSearch((String) ou), map.get(ou));
		}
		return escaped;
	}

	/** The OUs of the action's map. */
	public static ArrayList getDelegatedOUListForAction(String domainName, Long actionId, ADMPAuthObject authObject)
	{
		return new ArrayList(getDelegatedOUAndExcludeMapForAction(domainName, actionId, authObject).keySet());
	}

	/** The technician's OUs in a domain. */
	public static ArrayList getOUList(String domainName, Long loginId)
	{
		return new ArrayList(getOUMap(loginId, domainName).keySet());
	}

	/** Each delegated domain with the technician's OUs there. */
	public static Hashtable getOUList(Long loginId)
	{
		Hashtable map = new Hashtable();
		for (String domain : getDelegatedDomainNames(loginId))
		{
			map.put(domain, getOUList(domain, loginId));
		}
		return map;
	}

	/** The technician's OUs in a domain, escaped for a search with wildcards. */
	public static ArrayList getEscapedOUDNList(String domainName, Long loginId)
	{
		ArrayList list = new ArrayList();
		for (Object ou : getOUList(domainName, loginId))
		{
			list.add(escapeForSearch((String) ou));
		}
		return list;
	}

	/** The part of an OU map that lies in a domain. */
	public static HashMap getOUAndExcludeMapForDomain(HashMap ouAndExcludeMap, String domainName)
	{
		HashMap map = new HashMap();
		String domainDN = DomainUtil.getDefaultNamingContext(domainName);
		if (ouAndExcludeMap == null || domainDN == null)
		{
			return map;
		}
		for (Object ou : ouAndExcludeMap.keySet())
		{
			if (isUnder(String.valueOf(ou), domainDN, false) && domainDN.equalsIgnoreCase(DomainUtil.getDefaultNamingContext(DomainUtil.getDomainNamefromDN(String.valueOf(ou)))))
			{
				map.put(ou, ouAndExcludeMap.get(ou));
			}
		}
		return map;
	}

	/** Whether an object with the DN lies in the OU map (no map means no restriction). */
	public static boolean isAuthorizedObject(String distinguishedName, HashMap ouAndExcludeMap)
	{
		return isAuthorizedObject(distinguishedName, ouAndExcludeMap, false);
	}

	/** As isAuthorizedObject; with isOU the DN is an OU, which may also be one of the map's OUs itself. */
	public static boolean isAuthorizedObject(String distinguishedName, HashMap ouAndExcludeMap, boolean isOU)
	{
		if (ouAndExcludeMap == null)
		{
			return true;
		}
		if (distinguishedName == null)
		{
			return false;
		}
		for (Object key : ouAndExcludeMap.keySet())
		{
			String ou = String.valueOf(key);
			boolean excludeChild = Boolean.TRUE.equals(ouAndExcludeMap.get(key));
			if ((isOU && distinguishedName.equalsIgnoreCase(ou)) || isUnder(distinguishedName, ou, excludeChild))
			{
				return true;
			}
		}
		return false;
	}

	/** Whether the technician of authObject may do the action on the object (or OU) with the DN. */
	public static boolean isAuthorizedObject(String distinguishedName, String domainName, Long actionId, ADMPAuthObject authObject, boolean isOU)
	{
		HashMap map = getDelegatedOUAndExcludeMapForAction(domainName, actionId, authObject);
		return !map.isEmpty() && isAuthorizedObject(distinguishedName, map, isOU);
	}

	/** Whether the technician may do the action on objects of the OU. */
	public static boolean isAuthorizedOU(String domainName, Long loginId, String ouDN, Long actionId, ADMPAuthObject authObject)
	{
		ADMPAuthObject auth = authObject != null ? authObject : new ADMPAuthObject(loginId);
		return isAuthorizedObject(ouDN, domainName, actionId, auth, true);
	}

	/** A criteria on the DISTINGUISHED_NAME of ADSMGroupGeneralDetails (the groups, as its callers read it) restricting it to the technician's OUs. */
	public static Criteria getOUCriteria(Long loginId, String domainName)
	{
		return getOUCriteria(loginId, domainName, "ADSMGroupGeneralDetails", "DISTINGUISHED_NAME", null, getOUMap(loginId, domainName));
	}

	/**
	 * A criteria on a DN column restricting it to the OUs (the map's, or ouList with child OUs),
	 * the domain's DN for a technician not restricted within the domain; null when there is no OU.
	 */
	public static Criteria getOUCriteria(Long loginId, String domainName, String tableName, String columnName, ArrayList ouList, HashMap ouAndExcludeMap)
	{
		HashMap map = new HashMap();
		if (ouAndExcludeMap != null)
		{
			map.putAll(ouAndExcludeMap);
		}
		if (ouList != null)
		{
			for (Object ou : ouList)
			{
				if (!map.containsKey(ou))
				{
					map.put(ou, Boolean.FALSE);
				}
			}
		}
		if (map.isEmpty())
		{
			return null;
		}
		Criteria criteria = null;
		for (Object key : map.keySet())
		{
			String ou = escapeForSearch(String.valueOf(key));
			Criteria ouCriteria = new Criteria(Column.getColumn(tableName, columnName), "*," + ou, 2, false);
			if (Boolean.TRUE.equals(map.get(key)))
			{
				ouCriteria = ouCriteria.and(new Criteria(Column.getColumn(tableName, columnName), "*,*," + ou, 3, false));
			}
			criteria = criteria == null ? ouCriteria : criteria.or(ouCriteria);
		}
		return criteria;
	}

	// ---------------------------------------------------------------- groups

	/** The OUs whose groups the technician may manage in the domain, and those he may not. */
	public static Hashtable getIncludeExcludeGroupOUMap(Long loginId, String domainName)
	{
		Hashtable map = new Hashtable();
		map.put("INCLUDED_GROUPOU", getDelegatedIncludeGroupOUList(domainName, loginId));
		map.put("EXCLUDED_GROUPOU", getDelegatedExcludeGroupOUList(domainName, loginId));
		return map;
	}

	/**
	 * As above, for an action: with OU delegation the OUs of the action's map count as included
	 * group OUs too; IS_APPEND_GROUPS holds the technician's appendGroups setting.
	 */
	public static Hashtable getIncludeExcludeGroupOUMap(Long loginId, String domainName, Long actionId, Boolean isOUDelegation, ADMPAuthObject authObject)
	{
		Hashtable map = getIncludeExcludeGroupOUMap(loginId, domainName);
		map.put("IS_APPEND_GROUPS", Boolean.valueOf(appendGroups(loginId)));
		if (Boolean.TRUE.equals(isOUDelegation) && authObject != null && !isAdmin(loginId))
		{
			ArrayList included = (ArrayList) map.get("INCLUDED_GROUPOU");
			for (Object ou : getDelegatedOUListForAction(domainName, actionId, authObject))
			{
				if (!included.contains(ou))
				{
					included.add(ou);
				}
			}
		}
		return map;
	}

	/**
	 * As above, starting from the lists the caller already read: with appendGroups the caller's
	 * lists are added to the technician's; the group type criteria is kept in the map.
	 */
	public static Hashtable getIncludeExcludeGroupOUMap(Long loginId, String domainName, Long actionId, boolean isOUDelegation, ADMPAuthObject authObject, ArrayList includeGroupOUList, ArrayList excludeGroupOUList, boolean appendGroups, Criteria groupTypeCriteria)
	{
		Hashtable map = getIncludeExcludeGroupOUMap(loginId, domainName, actionId, Boolean.valueOf(isOUDelegation), authObject);
		if (appendGroups)
		{
			addAll((ArrayList) map.get("INCLUDED_GROUPOU"), includeGroupOUList);
			addAll((ArrayList) map.get("EXCLUDED_GROUPOU"), excludeGroupOUList);
		}
		if (groupTypeCriteria != null)
		{
			map.put("GROUP_TYPE_CRITERIA", groupTypeCriteria);
		}
		return map;
	}

	public static ArrayList getDelegatedIncludeGroupOUList(String domainName, Long loginId)
	{
		return getGroupOUs(domainName, loginId, false);
	}

	public static ArrayList getDelegatedExcludeGroupOUList(String domainName, Long loginId)
	{
		return getGroupOUs(domainName, loginId, true);
	}

	private static ArrayList getGroupOUs(String domainName, Long loginId, boolean excluded)
	{
		ArrayList list = new ArrayList();
		if (isAdmin(loginId))
		{
			return list;
		}
		Criteria criteria = new Criteria(Column.getColumn(GROUP_OU_MAPPING, "ADMP_LOGIN_ID"), loginId, 0);
		criteria = criteria.and(new Criteria(Column.getColumn(GROUP_OU_MAPPING, "ADMP_DOMAIN_NAME"), domainName, 0, false));
		criteria = criteria.and(new Criteria(Column.getColumn(GROUP_OU_MAPPING, "IS_EXCLUDED"), excluded, 0));
		for (Row row : CommonUtil.getRows(GROUP_OU_MAPPING, criteria))
		{
			list.add(row.get("OU_DISTINGUISHED_NAME"));
		}
		return list;
	}

	/** Whether the group lies in one of the OUs (an empty list allows every group). */
	public static boolean isAuthorizedGroup(String groupDN, ArrayList includeList)
	{
		if (includeList == null || includeList.isEmpty())
		{
			return true;
		}
		return inAnyOU(groupDN, includeList);
	}

	/** Whether the group lies in one of the excluded OUs. */
	public static boolean isExcludedGroup(String groupDN, ArrayList excludeList)
	{
		return excludeList != null && !excludeList.isEmpty() && inAnyOU(groupDN, excludeList);
	}

	/**
	 * Whether the technician may manage the group: not in an excluded OU, and either in an
	 * included OU or inside his OU map.
	 */
	public static boolean isAuthorizedGroup(ArrayList includeList, ArrayList excludeList, HashMap ouAndExcludeMap, Long loginId, String groupDN)
	{
		return isAuthorizedGroup(includeList, excludeList, ouAndExcludeMap, loginId, groupDN, false);
	}

	/** As above; with appendGroup an included OU suffices even outside the OU map. */
	public static boolean isAuthorizedGroup(ArrayList includeList, ArrayList excludeList, HashMap ouAndExcludeMap, Long loginId, String groupDN, boolean appendGroup)
	{
		if (isAdmin(loginId))
		{
			return true;
		}
		return isAuthorizedGroup(includeList, excludeList, ouAndExcludeMap, appendGroup, groupDN);
	}

	public static boolean isAuthorizedGroup(ArrayList includeList, ArrayList excludeList, HashMap ouAndExcludeMap, boolean appendGroup, String groupDN)
	{
		if (isExcludedGroup(groupDN, excludeList))
		{
			return false;
		}
		boolean included = includeList != null && !includeList.isEmpty() && inAnyOU(groupDN, includeList);
		if (included && appendGroup)
		{
			return true;
		}
		return isAuthorizedObject(groupDN, ouAndExcludeMap) && (includeList == null || includeList.isEmpty() || included);
	}

	/** Whether the technician may add the group (found by its DN in the domain) for the action. */
	public static boolean isAuthorizedGroup(Long loginId, String domainName, Long actionId, String groupDN, ADMPAuthObject authObject, boolean isOUDelegation)
	{
		Hashtable map = getIncludeExcludeGroupOUMap(loginId, domainName, actionId, Boolean.valueOf(isOUDelegation), authObject);
		HashMap ouMap = getDelegatedOUAndExcludeMapForAction(domainName, actionId, authObject);
		return isAuthorizedGroup((ArrayList) map.get("INCLUDED_GROUPOU"), (ArrayList) map.get("EXCLUDED_GROUPOU"), ouMap, loginId, groupDN, appendGroups(loginId));
	}

	/** Whether the technician's included group OUs add to his OU map (ADMPUsersPersonal.APPEND_GROUPS). */
	public static boolean appendGroups(Long loginId)
	{
		Row row = getPersonalRow(loginId);
		return row != null && Boolean.TRUE.equals(row.get("APPEND_GROUPS"));
	}

	/** The kind of groups the technician may manage: "all" (default), "security" or "distribution". */
	public static String getAuthorizedGroupType(Long loginId, String domainName)
	{
		Row row = isAdmin(loginId) ? null : getPersonalRow(loginId);
		Object type = row == null ? null : row.get("DELEGATED_GROUP_TYPE");
		return type == null ? "all" : type.toString();
	}

	/**
	 * A criteria on ADSMGroupGeneralDetails.GROUPTYPE for the technician's group type (security
	 * groups have the 0x80000000 bit, that is a negative groupType); null when every type is
	 * allowed.
	 */
	public static Criteria getGroupTypeCriteria(String domainName, Long loginId, boolean isGroupTable)
	{
		String type = getAuthorizedGroupType(loginId, domainName);
		String table = isGroupTable ? "ADSMGroupGeneralDetails" : "ADSMGroupGeneralDetails";
		if ("security".equalsIgnoreCase(type))
		{
			return new Criteria(Column.getColumn(table, "GROUPTYPE"), 0, 7);
		}
		if ("distribution".equalsIgnoreCase(type))
		{
			return new Criteria(Column.getColumn(table, "GROUPTYPE"), 0, 4);
		}
		return null;
	}

	// ---------------------------------------------------------------- technicians

	private static Row getPersonalRow(Long loginId)
	{
		List<Row> rows = CommonUtil.getRows(PERSONAL, new Criteria(Column.getColumn(PERSONAL, "LOGIN_ID"), loginId, 0));
		return rows.isEmpty() ? null : rows.get(0);
	}

	private static Row getLoginRow(Long loginId)
	{
		List<Row> rows = CommonUtil.getRows("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, 0));
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** Adds the technician's personal details row with its defaults when he has none. */
	public static void validateUserPersonalDetails(Long loginId)
	{
		if (loginId == null || getPersonalRow(loginId) != null)
		{
			return;
		}
		try
		{
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			Row row = new Row(PERSONAL);
			row.set("LOGIN_ID", loginId);
			Row login = getLoginRow(loginId);
			if (login != null)
			{
				row.set("DOMAIN_NAME", login.get("DOMAINNAME"));
			}
			dataObject.addRow(row);
			CommonUtil.getPersistence().add(dataObject);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot add the personal details of " + loginId, e);
		}
	}

	/** Whether a login is a help desk technician: it holds a role other than the administrator's. */
	public static boolean isHDT(Long loginId)
	{
		if (CommonUtil.ADMIN_LOGIN_ID.equals(loginId))
		{
			return false;
		}
		for (Long role : getRoleIds(loginId))
		{
			if (!DelegationUtil.ADMIN_ROLE_ID.equals(role))
			{
				return true;
			}
		}
		return false;
	}

	/** Whether the technician's directory actions run with his own credentials. */
	public static boolean isImpersonated(Long loginId)
	{
		Row row = getPersonalRow(loginId);
		return row != null && Boolean.TRUE.equals(row.get("IS_IMPERSONATED"));
	}

	/** Whether the technician's account is enabled and not past its expiry time. */
	public static boolean isTechnicianEnabledAndNotExpired(Long loginId)
	{
		Row row = getPersonalRow(loginId);
		if (row == null)
		{
			return getLoginRow(loginId) != null;
		}
		if (Boolean.FALSE.equals(row.get("IS_ENABLED")))
		{
			return false;
		}
		Long expiry = (Long) row.get("EXPIRY_TIME");
		return expiry == null || expiry <= 0 || expiry > System.currentTimeMillis();
	}

	/**
	 * Whether the login that signs on with an existing session may go on without typing his
	 * credentials: it must be the login of that name and domain, enabled and not expired.
	 */
	public static boolean checkCredentialAndAuthendicate(Long loginId, String loginName, String domainName)
	{
		Row login = getLoginRow(loginId);
		if (login == null || loginName == null || !loginName.equalsIgnoreCase((String) login.get("NAME")))
		{
			return false;
		}
		String loginDomain = (String) login.get("DOMAINNAME");
		if (domainName != null && loginDomain != null && !domainName.equalsIgnoreCase(loginDomain))
		{
			Properties domain = DomainUtil.getDomainProperties(domainName);
			if (!loginDomain.equalsIgnoreCase(domain.getProperty("DOMAIN_FLAT_NAME")) && !loginDomain.equalsIgnoreCase(domain.getProperty("DOMAIN_NAME")))
			{
				return false;
			}
		}
		return isTechnicianEnabledAndNotExpired(loginId);
	}

	/** Whether the user already has a session (HDTApi keeps the active sessions). */
	public static boolean isUserAlreadyLoggedIn(Long userId)
	{
		Long loginId = CommonUtil.getLoginId(userId);
		return loginId != null && HDTApi.getInstance().hasActiveSession(loginId);
	}

	/** Whether the login signs on with the product's own account rather than a domain account. */
	public static boolean isADMPLocalUser(Long loginId, boolean countAdminAsLocal)
	{
		if (CommonUtil.ADMIN_LOGIN_ID.equals(loginId))
		{
			return countAdminAsLocal;
		}
		Row login = getLoginRow(loginId);
		if (login == null)
		{
			return false;
		}
		String domain = (String) login.get("DOMAINNAME");
		return domain == null || DomainUtil.getDomainName(domain) == null;
	}

	/** The number of logins of the product. */
	public static int getADMPUsersCount()
	{
		return CommonUtil.getRows("AaaLogin", null).size();
	}

	/** The number of logins holding the role SdpUser. */
	public static Integer getSDPCount()
	{
		int count = 0;
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("AaaAuthorizedRole"));
			query.addJoin(new com.adventnet.ds.query.Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 2));
			query.addSelectColumn(Column.getColumn("AaaAuthorizedRole", "*"));
			query.setCriteria(new Criteria(Column.getColumn("AaaRole", "NAME"), "SdpUser", 0, false));
			count = CommonUtil.getPersistence().get(query).size("AaaAuthorizedRole");
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot count the service desk users", e);
		}
		return count;
	}

	/** The account of a login (AaaAccount.ACCOUNT_ID), or null. */
	public static Long getAccountId(Long loginId)
	{
		List<Row> rows = CommonUtil.getRows("AaaAccount", new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginId, 0));
		return rows.isEmpty() ? null : (Long) rows.get(0).get("ACCOUNT_ID");
	}

	/** The login of a user (AaaLogin by USER_ID). */
	public static Long getLoginId(Long userId)
	{
		return CommonUtil.getLoginId(userId);
	}

	/** The login of a technician by his account name and the domain's NetBIOS name, or null. */
	public static Long getHDTLoginId(String loginName, String domainFlatName)
	{
		Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, 0, false);
		criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainFlatName, 0, false));
		List<Row> rows = CommonUtil.getRows("AaaLogin", criteria);
		return rows.isEmpty() ? null : (Long) rows.get(0).get("LOGIN_ID");
	}

	/** The technicians delegated in a domain. */
	public static ArrayList<Long> getAllHDTs(String domainName)
	{
		ArrayList<Long> loginIds = new ArrayList<Long>();
		for (Row row : CommonUtil.getRows(ROLE_MAPPING, new Criteria(Column.getColumn(ROLE_MAPPING, "ADMP_DOMAIN_NAME"), domainName, 0, false)))
		{
			Long loginId = (Long) row.get("ADMP_LOGIN_ID");
			if (!loginIds.contains(loginId))
			{
				loginIds.add(loginId);
			}
		}
		return loginIds;
	}

	/**
	 * Disables the technicians of a domain whose directory account the last sync found deleted
	 * (ADSMUserGeneralDetails by OBJECT_GUID, IS_DELETED 0), and ends their sessions.
	 */
	public static void forceOutDeletedorDisabledAcc(String domainName)
	{
		for (Row row : CommonUtil.getRows(PERSONAL, new Criteria(Column.getColumn(PERSONAL, "DOMAIN_NAME"), domainName, 0, false)))
		{
			String guid = (String) row.get("OBJECT_GUID");
			if (guid == null || Boolean.FALSE.equals(row.get("IS_ENABLED")))
			{
				continue;
			}
			List<Row> users = CommonUtil.getRows("ADSMUserGeneralDetails", new Criteria(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"), guid, 0, false));
			if (users.isEmpty() || Integer.valueOf(0).equals(users.get(0).get("IS_DELETED")))
			{
				Long loginId = (Long) row.get("LOGIN_ID");
				setPersonalValue(loginId, "IS_ENABLED", Boolean.FALSE);
				HDTApi.getInstance().invalidateSessions(loginId);
				LOGGER.log(Level.INFO, "Technician {0} disabled: his directory account is gone", loginId);
			}
		}
	}

	/**
	 * Refreshes the technicians' names and e-mail addresses of a domain from their synced
	 * directory accounts (ADSMUserGeneralDetails by OBJECT_GUID).
	 */
	public static void updateAAAUserConfigurations(String domainName)
	{
		for (Row row : CommonUtil.getRows(PERSONAL, new Criteria(Column.getColumn(PERSONAL, "DOMAIN_NAME"), domainName, 0, false)))
		{
			String guid = (String) row.get("OBJECT_GUID");
			if (guid == null)
			{
				continue;
			}
			List<Row> users = CommonUtil.getRows("ADSMUserGeneralDetails", new Criteria(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"), guid, 0, false));
			if (!users.isEmpty())
			{
				Row user = users.get(0);
				Long loginId = (Long) row.get("LOGIN_ID");
				if (user.getColumns().contains("FULL_NAME") && user.get("FULL_NAME") != null)
				{
					setPersonalValue(loginId, "FULL_NAME", user.get("FULL_NAME"));
				}
				if (user.getColumns().contains("EMAIL_ADDRESS") && user.get("EMAIL_ADDRESS") != null)
				{
					setPersonalValue(loginId, "EMAIL_ADDRESS", user.get("EMAIL_ADDRESS"));
				}
			}
		}
	}

	private static void setPersonalValue(Long loginId, String column, Object value)
	{
		try
		{
			DataObject dataObject = CommonUtil.getPersistence().get(PERSONAL, new Criteria(Column.getColumn(PERSONAL, "LOGIN_ID"), loginId, 0));
			if (!dataObject.isEmpty())
			{
				Row row = dataObject.getFirstRow(PERSONAL);
				row.set(column, value);
				dataObject.updateRow(row);
				CommonUtil.getPersistence().update(dataObject);
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot update " + column + " of " + loginId, e);
		}
	}

	/** The directory account (OBJECT_GUID) behind a technician, or null. */
	public static String getGuidForTechnician(Long loginId)
	{
		Row row = getPersonalRow(loginId);
		return row == null ? null : (String) row.get("OBJECT_GUID");
	}

	public static String getGUIDFromLoginId(Long loginId)
	{
		return getGuidForTechnician(loginId);
	}

	/** The technician's time zone offset from UTC in minutes (ADMPUsersPersonal.TIME_ZONE_BIAS, 0 by default). */
	public static int getHDTTimeZoneBias(Long loginId)
	{
		Row row = getPersonalRow(loginId);
		Integer bias = row == null ? null : (Integer) row.get("TIME_ZONE_BIAS");
		return bias == null ? 0 : bias;
	}

	/** The login's LOGIN_NAME, LOGIN_DOMAIN_NAME, FULL_NAME and EMAIL_ADDRESS (those that are set). */
	public static Properties getLoginUserDetails(Long loginId)
	{
		Properties props = new Properties();
		Row login = getLoginRow(loginId);
		if (login != null)
		{
			putIfSet(props, "LOGIN_ID", login.get("LOGIN_ID"));
			putIfSet(props, "LOGIN_NAME", login.get("NAME"));
			putIfSet(props, "LOGIN_DOMAIN_NAME", login.get("DOMAINNAME"));
			putIfSet(props, "USER_ID", login.get("USER_ID"));
		}
		Row personal = getPersonalRow(loginId);
		if (personal != null)
		{
			putIfSet(props, "FULL_NAME", personal.get("FULL_NAME"));
			putIfSet(props, "EMAIL_ADDRESS", personal.get("EMAIL_ADDRESS"));
		}
		if (!props.containsKey("FULL_NAME") && login != null)
		{
			putIfSet(props, "FULL_NAME", login.get("NAME"));
		}
		return props;
	}

	/** The technician's LOGIN_NAME, DOMAIN_NAME, FULL_NAME and EMAIL_ADDRESS; the administrator's name from the bundle. */
	public static Properties getHDTProp(Long loginId, AdventNetResourceBundle rb)
	{
		Properties props = getLoginUserDetails(loginId);
		if (props.containsKey("LOGIN_DOMAIN_NAME"))
		{
			props.put("DOMAIN_NAME", props.get("LOGIN_DOMAIN_NAME"));
		}
		return props;
	}

	public static String getLoginUserName(Long loginId)
	{
		return getLoginUserDetails(loginId).getProperty("LOGIN_NAME");
	}

	/** The technician's full name, else his login name, else "". */
	public static String getName(Long loginId)
	{
		Properties props = getLoginUserDetails(loginId);
		return props.getProperty("FULL_NAME", props.getProperty("LOGIN_NAME", ""));
	}

	/** The e-mail address of each of the technicians that has one. */
	public static Hashtable<Long, String> getEmailIdsOfTechnicians(ArrayList<Long> loginIds)
	{
		Hashtable<Long, String> map = new Hashtable<Long, String>();
		for (Long loginId : loginIds)
		{
			String mail = getLoginUserDetails(loginId).getProperty("EMAIL_ADDRESS");
			if (mail != null && !mail.isEmpty())
			{
				map.put(loginId, mail);
			}
		}
		return map;
	}

	/**
	 * The technicians that a login may pick (every technician for the administrator, else
	 * himself), those holding actionId when it is given, as LOGIN_ID / NAME objects.
	 */
	public static JSONArray getPermittedTechnicians(Long loginId, AdventNetResourceBundle rb, Long actionId)
	{
		JSONArray array = new JSONArray();
		List<Row> logins = isAdmin(loginId) ? CommonUtil.getRows("AaaLogin", null) : CommonUtil.getRows("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, 0));
		for (Row login : logins)
		{
			Long id = (Long) login.get("LOGIN_ID");
			if (actionId != null && !isAuthorizedAction(id, actionId))
			{
				continue;
			}
			JSONObject json = new JSONObject();
			json.put("LOGIN_ID", id);
			json.put("NAME", getName(id));
			json.put("DOMAIN_NAME", login.get("DOMAINNAME") == null ? "" : login.get("DOMAINNAME"));
			array.put(json);
		}
		return array;
	}

	// ---------------------------------------------------------------- file servers

	/**
	 * The file servers delegated to a login (or to a request policy): isAllSelected when the
	 * all-servers table holds the key, else fileServerList with each server's OBJECT_GUID from
	 * the mapping table.
	 */
	public static Hashtable getFileServersList(long key, String allFileServerTable, String fileServerTable, String columnName, String objectClass)
	{
		Hashtable result = new Hashtable();
		boolean all = ("User".equals(objectClass) && isAdmin(key)) || !CommonUtil.getRows(allFileServerTable, new Criteria(Column.getColumn(allFileServerTable, columnName), key, 0)).isEmpty();
		result.put("isAllSelected", Boolean.valueOf(all));
		ArrayList<Properties> servers = new ArrayList<Properties>();
		if (!all)
		{
			for (Row row : CommonUtil.getRows(fileServerTable, new Criteria(Column.getColumn(fileServerTable, columnName), key, 0)))
			{
				Properties props = new Properties();
				putIfSet(props, "OBJECT_GUID", row.get("OBJECT_GUID"));
				servers.add(props);
			}
		}
		result.put("fileServerList", servers);
		return result;
	}

	// ---------------------------------------------------------------- Microsoft 365

	/** Each Microsoft 365 tenant delegated to the login, with ApplyOURestriction and TYPE_OF_DATA. */
	public static Hashtable getWAADAccountDetails(Long loginId)
	{
		Hashtable map = new Hashtable();
		for (Row row : CommonUtil.getRows(WAAD_MAPPING, new Criteria(Column.getColumn(WAAD_MAPPING, "LOGIN_ID"), loginId, 0)))
		{
			Hashtable details = new Hashtable();
			details.put("ApplyOURestriction", Boolean.TRUE.equals(row.get("APPLY_OU_RESTRICTION")));
			if (row.get("TYPE_OF_DATA") != null)
			{
				details.put("TYPE_OF_DATA", row.get("TYPE_OF_DATA"));
			}
			map.put(row.get("WAAD_TENANT_ID"), details);
		}
		return map;
	}

	/** The Microsoft 365 tenants the login may manage (all configured ones for the administrator). */
	public static JSONArray getAuthorizedM365Domains(Long loginId)
	{
		JSONArray array = new JSONArray();
		Set<String> delegated = new LinkedHashSet<String>();
		for (Row row : CommonUtil.getRows(WAAD_MAPPING, new Criteria(Column.getColumn(WAAD_MAPPING, "LOGIN_ID"), loginId, 0)))
		{
			delegated.add(String.valueOf(row.get("WAAD_TENANT_ID")));
		}
		boolean all = isAdmin(loginId) || delegated.contains("All Accounts");
		for (Row row : CommonUtil.getRows("ADSMWAADDomainConfiguration", null))
		{
			String tenant = (String) row.get("WAAD_TENANT_ID");
			if (all || delegated.contains(tenant))
			{
				array.put(tenant);
			}
		}
		return array;
	}

	/** The verified domains of a tenant that the login may manage. */
	public static ArrayList getAuthorizedWaadDomainList(Long waadDomainId, Long loginId, int iamAppId)
	{
		ArrayList domains = new ArrayList();
		List<Row> tenants = CommonUtil.getRows("ADSMWAADDomainConfiguration", new Criteria(Column.getColumn("ADSMWAADDomainConfiguration", "WAAD_DOMAIN_ID"), waadDomainId, 0));
		if (tenants.isEmpty())
		{
			return domains;
		}
		String tenant = (String) tenants.get(0).get("WAAD_TENANT_ID");
		JSONArray authorized = getAuthorizedM365Domains(loginId);
		for (int i = 0; i < authorized.length(); i++)
		{
			if (authorized.getString(i).equals(tenant))
			{
				Properties props = com.adventnet.sym.adsm.common.server.DomainInfoCache.getInstance().getWAADDomainProperties(tenant);
				Object list = props == null ? null : props.get("WAAD_DOMAINS");
				if (list instanceof ArrayList)
				{
					domains.addAll((ArrayList) list);
				}
			}
		}
		return domains;
	}

	// ---------------------------------------------------------------- helpers

	/** Whether dn is ou or lies under it (directly under it when excludeChild). */
	private static boolean isUnder(String dn, String ou, boolean excludeChild)
	{
		String d = dn.toLowerCase().replace(", ", ",");
		String o = ou.toLowerCase().replace(", ", ",");
		if (d.equals(o))
		{
			return true;
		}
		if (!d.endsWith("," + o))
		{
			return false;
		}
		if (!excludeChild)
		{
			return true;
		}
		String rdn = d.substring(0, d.length() - o.length() - 1);
		return !rdn.matches(".*(?<!\\\\),.*");
	}

	private static boolean inAnyOU(String dn, List ous)
	{
		if (dn == null)
		{
			return false;
		}
		for (Object ou : ous)
		{
			if (ou != null && isUnder(dn, ou.toString(), false))
			{
				return true;
			}
		}
		return false;
	}

	/** A DN made safe for a search with the persistence layer's wildcards (\ doubled, * escaped). */
	private static String escapeForSearch(String dn)
	{
		return DBUtil.escapeDBWildChars(dn.replace("\\", "\\\\"));
	}

	private static void addAll(ArrayList target, ArrayList source)
	{
		if (source != null)
		{
			for (Object o : source)
			{
				if (!target.contains(o))
				{
					target.add(o);
				}
			}
		}
	}

	private static void putIfSet(Properties props, String key, Object value)
	{
		if (value != null)
		{
			props.put(key, value);
		}
	}
}
