/*
 * The groups as the sync keeps them (ADSMGroupGeneralDetails, members in
 * ADSMLinkedAttrMemberDetails): the group lists and counts of the pickers, the properties of groups
 * given by DN, SID or GUID (restricted to the OUs a technician is delegated when a login is given),
 * the group type values of the directory and the criteria on them, the members of groups. A report
 * that was never generated gets its objects synced from the directory first (init).
 */
package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GroupHandler {

	private static final Logger LOGGER = Logger.getLogger("ReportLogger");

	private static final String GROUPS = "ADSMGroupGeneralDetails";
	private static final String MEMBERS = "ADSMLinkedAttrMemberDetails";

	/** The groupType values of the directory (scope bits, with 0x80000000 for security groups). */
	public static class GroupPropsConstants {
		public static final long GLOBAL_DISTRIBUTION_LONG_VALUE = 2L;
		public static final long DOMAIN_LOCAL_DISTRIBUTION_LONG_VALUE = 4L;
		public static final long UNIVERSAL_DISTRIBUTION_LONG_VALUE = 8L;
		public static final long GLOBAL_SECURITY_LONG_VALUE = -2147483646L;
		public static final long BUILTIN_DOMAIN_LOCAL_SECURITY_LONG_VALUE = -2147483643L;
		public static final long DOMAIN_LOCAL_SECURITY_LONG_VALUE = -2147483644L;
		public static final long UNIVERSAL_SECURITY_LONG_VALUE = -2147483640L;
	}

	public static final long globalSecurity = GroupPropsConstants.GLOBAL_SECURITY_LONG_VALUE;
	public static final long domainLocalSecurity = GroupPropsConstants.DOMAIN_LOCAL_SECURITY_LONG_VALUE;
	public static final long builtInDomainLocalSecurity = GroupPropsConstants.BUILTIN_DOMAIN_LOCAL_SECURITY_LONG_VALUE;
	public static final long domainLocalDsitribution = GroupPropsConstants.DOMAIN_LOCAL_DISTRIBUTION_LONG_VALUE;

	/**
	 * Fills the tables of a report that was never generated: the report sync of its objects in the
	 * domain (groups, or the report's own object type), waited for.
	 */
	protected static void init(String domainName, String defaultNamingContext, Integer reportId) {
		String reportType = "GROUP_REPORTS";
		try {
			DataObject d = CommonUtil.getPersistence().get("ADSMReports", new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"), reportId, 0));
			String base = d.isEmpty() ? null : (String) d.getFirstRow("ADSMReports").get("BASE_TABLE_NAME");
			if ("ADSMComputerGeneralDetails".equalsIgnoreCase(base)) {
				reportType = "COMPUTER_REPORTS";
			} else if ("ADSMUserGeneralDetails".equalsIgnoreCase(base)) {
				reportType = "USER_REPORTS";
			} else if ("ADSMContactGeneralDetails".equalsIgnoreCase(base)) {
				reportType = "CONTACT_REPORTS";
			} else if ("ADSMOUDetails".equalsIgnoreCase(base)) {
				reportType = "OU_REPORTS";
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Report " + reportId + " not read", e);
		}
		ADSyncUtil.runSyncAndWaitForCompletion(domainName, reportType, null, true);
	}

	/** The scope bit of a group scope: 2 global, 4 domain local, 8 universal. */
	public static int getGroupTypeBit(String groupScope) {
		String s = groupScope == null ? "" : groupScope.replace(" ", "").toLowerCase(Locale.ROOT);
		if (s.equals("domainlocal")) {
			return 4;
		}
		if (s.equals("universal")) {
			return 8;
		}
		return 2;
	}

	/**
	 * The criteria on GROUPTYPE for a group type (security or distribution, any when null) and
	 * scope (any when null, empty or all); the built-in local groups are left out when asked.
	 */
	public static Criteria getCriteria(String groupType, String groupScope, boolean isExcludeBuiltInLocalGroups) {
		if (groupScope == null || groupScope.isEmpty() || groupScope.equalsIgnoreCase("all")) {
			return getCriteria(groupType, "global", isExcludeBuiltInLocalGroups).or(getCriteria(groupType, "domainlocal", isExcludeBuiltInLocalGroups)).or(getCriteria(groupType, "universal", isExcludeBuiltInLocalGroups));
		}
		Column column = Column.getColumn(GROUPS, "GROUPTYPE");
		List<Long> values = new ArrayList<Long>();
		long bit = getGroupTypeBit(groupScope);
		boolean security = groupType == null || groupType.equalsIgnoreCase("security");
		boolean distribution = groupType == null || groupType.equalsIgnoreCase("distribution");
		if (security) {
			values.add(Long.valueOf((int) (0x80000000L | bit)));
			if (bit == 4 && !isExcludeBuiltInLocalGroups) {
				values.add(Long.valueOf(GroupPropsConstants.BUILTIN_DOMAIN_LOCAL_SECURITY_LONG_VALUE));
			}
		}
		if (distribution) {
			values.add(Long.valueOf(bit));
		}
		return new Criteria(column, values.toArray(), 8);
	}

	/** The group's type, "Security" or "Distribution", by its DN; null when the group is not known. */
	public static String getGroupType(String dn) {
		Row r = groupRow("DISTINGUISHED_NAME", dn);
		if (r == null || r.get("GROUPTYPE") == null) {
			return null;
		}
		return (((Number) r.get("GROUPTYPE")).longValue() & 0x80000000L) != 0 ? "Security" : "Distribution";
	}

	public static String getGUID(String dn) {
		Row r = groupRow("DISTINGUISHED_NAME", dn);
		return r == null ? null : (String) r.get("OBJECT_GUID");
	}

	/** The group's name by its DN; the DN's first value when the group is not known. */
	public static String getDisplayNameFromDN(String domainName, Long loginId, String dn) {
		Row r = groupRow("DISTINGUISHED_NAME", dn);
		if (r != null && r.get("GROUP_NAME") != null) {
			return (String) r.get("GROUP_NAME");
		}
		int eq = dn.indexOf('=');
		int comma = dn.indexOf(',');
		return eq > 0 ? dn.substring(eq + 1, comma > eq ? comma : dn.length()) : dn;
	}

	/** The DN of the group with the SID in the domain. */
	public static String getDN(String sid, String domainName) {
		Row r = groupRow("SID_STRING", sid);
		return r == null ? null : (String) r.get("DISTINGUISHED_NAME");
	}

	/** The DNs of the groups with the SIDs. */
	public static ArrayList<String> getDNList(String domainName, ArrayList sids) {
		ArrayList<String> dns = new ArrayList<String>();
		for (Properties p : getGroupPropsFromSid(sids).values()) {
			dns.add(p.getProperty("DISTINGUISHED_NAME"));
		}
		return dns;
	}

	private static Row groupRow(String column, String value) {
		if (value == null) {
			return null;
		}
		try {
			DataObject d = CommonUtil.getPersistence().get(GROUPS, new Criteria(Column.getColumn(GROUPS, column), value, 0, false).and(new Criteria(Column.getColumn(GROUPS, "IS_DELETED"), Integer.valueOf(1), 0)));
			return d.isEmpty() ? null : d.getFirstRow(GROUPS);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Group " + value + " not read", e);
			return null;
		}
	}

	/** A row as Properties of its columns (the values that are not null). */
	private static Properties props(Row r, String[] columns) {
		Properties p = new Properties();
		List<String> names = columns == null || columns.length == 0 ? r.getColumns() : java.util.Arrays.asList(columns);
		for (String c : names) {
			Object v = r.get(c);
			if (v != null) {
				p.put(c, v);
			}
		}
		for (String c : new String[] { "UNIQUE_ID", "OBJECT_GUID", "DISTINGUISHED_NAME", "DOMAIN_NAME", "GROUP_NAME", "SID_STRING", "GROUPTYPE" }) {
			if (r.get(c) != null && p.get(c) == null) {
				p.put(c, r.get(c));
			}
		}
		return p;
	}

	private static List<Row> groups(Criteria c) {
		List<Row> rows = new ArrayList<Row>();
		try {
			Criteria live = new Criteria(Column.getColumn(GROUPS, "IS_DELETED"), Integer.valueOf(1), 0);
			DataObject d = CommonUtil.getPersistence().get(GROUPS, c == null ? live : c.and(live));
			Iterator it = d.getRows(GROUPS);
			while (it.hasNext()) {
				rows.add((Row) it.next());
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Groups not read", e);
		}
		return rows;
	}

	/** The groups with the SIDs: SID to the group's properties. */
	public static Hashtable<String, Properties> getGroupPropsFromSid(ArrayList sids) {
		Hashtable<String, Properties> result = new Hashtable<String, Properties>();
		if (sids == null || sids.isEmpty()) {
			return result;
		}
		for (Row r : groups(new Criteria(Column.getColumn(GROUPS, "SID_STRING"), sids.toArray(), 8, false))) {
			result.put((String) r.get("SID_STRING"), props(r, null));
		}
		return result;
	}

	/** One group's properties by the value of a column (e.g. DISTINGUISHED_NAME) in the domain; empty when none. */
	public static Properties getGroupProperties(String column, String value, String domainName, boolean isCaseSensitive) {
		Criteria c = new Criteria(Column.getColumn(GROUPS, column), value, 0, isCaseSensitive);
		if (domainName != null) {
			c = c.and(new Criteria(Column.getColumn(GROUPS, "DOMAIN_NAME"), domainName, 0, false));
		}
		List<Row> rows = groups(c);
		return rows.isEmpty() ? new Properties() : props(rows.get(0), null);
	}

	/** The groups with the DNs, in the order of the DNs: DN to properties. */
	public static LinkedHashMap<String, Properties> getGroupDnVsProps(List<String> dns) {
		LinkedHashMap<String, Properties> result = new LinkedHashMap<String, Properties>();
		if (dns == null || dns.isEmpty()) {
			return result;
		}
		Hashtable byDN = getUnrestrictedGroupList(new ArrayList<String>(dns));
		for (String dn : dns) {
			Properties p = (Properties) byDN.get(dn.toLowerCase(Locale.ROOT));
			if (p != null) {
				result.put(dn, p);
			}
		}
		return result;
	}

	/** The groups with the DNs, GUID to OU name, in the order of the DNs. */
	public static LinkedHashMap<String, String> getOrderedGUIDOUName(List<String> dns) {
		LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();
		for (Properties p : getGroupDnVsProps(dns).values()) {
			result.put(p.getProperty("OBJECT_GUID"), p.getProperty("OU_NAME", ""));
		}
		return result;
	}

	/** The groups with the DNs whatever the login: lower-case DN to properties. */
	public static Hashtable getUnrestrictedGroupList(ArrayList<String> dns) {
		return getGroupsPropFromDN(null, null, dns, "forest", null);
	}

	/** The groups (not deleted) that match the criteria, with all their columns; the caller reads the columns it names. */
	public static DataObject getGroupsProps(String[] columns, Criteria criteria) {
		Criteria live = new Criteria(Column.getColumn(GROUPS, "IS_DELETED"), Integer.valueOf(1), 0);
		try {
			return CommonUtil.getPersistence().get(GROUPS, criteria == null ? live : criteria.and(live));
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Groups not read", e);
			return CommonUtil.getPersistence().constructDataObject();
		}
	}

	public static Hashtable getGroupsPropFromDN(String domainName, Long loginId, ArrayList dns, String scope) {
		return getGroupsPropFromDN(domainName, loginId, dns, scope, null);
	}

	/**
	 * The groups with the DNs (of the domain only for scope "domain"), limited to the OUs the login
	 * is delegated when a login is given: lower-case DN to the given columns (all when none).
	 */
	public static Hashtable getGroupsPropFromDN(String domainName, Long loginId, ArrayList dns, String scope, String[] columns) {
		return getGroupsPropFromDN(domainName, loginId, dns, scope, columns, Boolean.FALSE, Boolean.FALSE);
	}

	public static Hashtable getGroupsPropFromDN(String domainName, Long loginId, ArrayList dns, String scope, String[] columns, Boolean isWorkFlowMode, Boolean isExcludeChildOU) {
		Hashtable result = new Hashtable();
		if (dns == null || dns.isEmpty()) {
			return result;
		}
		Criteria c = new Criteria(Column.getColumn(GROUPS, "DISTINGUISHED_NAME"), dns.toArray(), 8, false);
		if (domainName != null && "domain".equalsIgnoreCase(scope)) {
			c = c.and(new Criteria(Column.getColumn(GROUPS, "DOMAIN_NAME"), domainName, 0, false));
		}
		ArrayList ous = loginId == null || domainName == null ? null : HelpdeskUtil.getOUList(domainName, loginId);
		for (Row r : groups(c)) {
			String dn = (String) r.get("DISTINGUISHED_NAME");
			if (ous != null && !ous.isEmpty() && !inOUs(dn, ous, Boolean.TRUE.equals(isExcludeChildOU))) {
				continue;
			}
			result.put(dn.toLowerCase(Locale.ROOT), props(r, columns));
		}
		return result;
	}

	/** The groups with the DNs that the login may act on for the action: lower-case DN to properties. */
	public static Hashtable getGroupsPropFromDN(String domainName, Long loginId, ArrayList dns, Long actionId, ADMPAuthObject authObject, String scope) {
		Hashtable all = getGroupsPropFromDN(domainName, null, dns, scope, null);
		HashMap delegated = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, actionId, authObject);
		Hashtable result = new Hashtable();
		for (Object key : all.keySet()) {
			Properties p = (Properties) all.get(key);
			if (delegated == null || HelpdeskUtil.isAuthorizedObject(p.getProperty("DISTINGUISHED_NAME"), delegated)) {
				result.put(key, p);
			}
		}
		return result;
	}

	private static boolean inOUs(String dn, ArrayList ous, boolean isExcludeChildOU) {
		String lower = dn.toLowerCase(Locale.ROOT);
		for (Object o : ous) {
			String ou = o.toString().toLowerCase(Locale.ROOT);
			if (isExcludeChildOU ? lower.substring(lower.indexOf(',') + 1).equals(ou) : lower.endsWith(ou)) {
				return true;
			}
		}
		return false;
	}

	/** The DNs of the list that are not groups the login may see (outside its delegated OUs or unknown). */
	public static ArrayList getUnAuthorisedGroups(String domainName, Long loginId, ArrayList dns, String scope, Boolean isWorkFlowMode, Boolean isExcludeChildOU) {
		Hashtable authorized = getGroupsPropFromDN(domainName, loginId, dns, scope, null, isWorkFlowMode, isExcludeChildOU);
		ArrayList rest = new ArrayList();
		for (Object dn : dns) {
			if (!authorized.containsKey(dn.toString().toLowerCase(Locale.ROOT))) {
				rest.add(dn);
			}
		}
		return rest;
	}

	public static Hashtable getGroupsProperties(String domainName, Long loginId, Object unused, String keyColumn, String scope, String[] columns, Object unused2, Long actionId, ADMPAuthObject authObject) {
		return getGroupsProperties(domainName, loginId, unused, keyColumn, scope, columns, unused2, actionId, authObject, false, false);
	}

	/**
	 * Every group of the domain (all domains for a scope other than "domain") that the login may act
	 * on for the action: the value of keyColumn (lower case) to the given columns.
	 */
	public static Hashtable getGroupsProperties(String domainName, Long loginId, Object unused, String keyColumn, String scope, String[] columns, Object unused2, Long actionId, ADMPAuthObject authObject, boolean isWorkFlowMode, boolean isExcludeChildOU) {
		Criteria c = domainName != null && "domain".equalsIgnoreCase(scope) ? new Criteria(Column.getColumn(GROUPS, "DOMAIN_NAME"), domainName, 0, false) : null;
		HashMap delegated = actionId == null || domainName == null ? null : HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, actionId, authObject);
		Hashtable result = new Hashtable();
		for (Row r : groups(c)) {
			String dn = (String) r.get("DISTINGUISHED_NAME");
			if (delegated != null && !HelpdeskUtil.isAuthorizedObject(dn, delegated)) {
				continue;
			}
			Object key = r.get(keyColumn);
			if (key != null) {
				result.put(key.toString().toLowerCase(Locale.ROOT), props(r, columns));
			}
		}
		return result;
	}

	/**
	 * The members (objects of the base table, within the OU criteria) of the groups with the GUIDs:
	 * member GUID to the groups it belongs to among them, each group's name to its SID.
	 */
	public static HashMap<String, HashMap<String, String>> getGroupMembersGUID(ArrayList<String> groupGuids, String domainName, String memberTable, Criteria ouCriteria) {
		HashMap<String, HashMap<String, String>> members = new HashMap<String, HashMap<String, String>>();
		if (groupGuids == null || groupGuids.isEmpty()) {
			return members;
		}
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable(GROUPS));
			sq.addJoin(new Join(GROUPS, MEMBERS, new String[] { "UNIQUE_ID" }, new String[] { "FRONTLINK_OBJECT_ID" }, 2));
			sq.addJoin(new Join(MEMBERS, memberTable, new String[] { "BACKLINK_OBJECT_ID" }, new String[] { "UNIQUE_ID" }, 2));
			sq.addSelectColumn(Column.getColumn(GROUPS, "OBJECT_GUID", "GROUP_GUID"));
			sq.addSelectColumn(Column.getColumn(GROUPS, "GROUP_NAME"));
			sq.addSelectColumn(Column.getColumn(GROUPS, "SID_STRING"));
			sq.addSelectColumn(Column.getColumn(memberTable, "OBJECT_GUID", "MEMBER_GUID"));
			Criteria c = new Criteria(Column.getColumn(GROUPS, "OBJECT_GUID"), groupGuids.toArray(), 8, false).and(new Criteria(Column.getColumn(memberTable, "IS_DELETED"), Integer.valueOf(1), 0));
			if (domainName != null) {
				c = c.and(new Criteria(Column.getColumn(memberTable, "DOMAIN_NAME"), domainName, 0, false));
			}
			sq.setCriteria(ouCriteria == null ? c : c.and(ouCriteria));
			DataObject d = CommonUtil.getPersistence().get(sq);
			Iterator git = d.getRows(GROUPS);
			while (git.hasNext()) {
				Row g = (Row) git.next();
				Iterator mit = d.getRows(memberTable, new Criteria(Column.getColumn(GROUPS, "OBJECT_GUID"), g.get("OBJECT_GUID"), 0));
				while (mit.hasNext()) {
					Row m = (Row) mit.next();
					HashMap<String, String> groups = members.get((String) m.get("OBJECT_GUID"));
					if (groups == null) {
						groups = new HashMap<String, String>();
						members.put((String) m.get("OBJECT_GUID"), groups);
					}
					groups.put((String) g.get("GROUP_NAME"), (String) g.get("SID_STRING"));
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Members of " + groupGuids + " not read", e);
		}
		return members;
	}

	/**
	 * Whether the object (unique id) is a member of the group (unique id), directly or, when asked,
	 * through nested groups.
	 */
	public static boolean isValidGroupMember(Long groupId, Long memberId, boolean isNested) {
		return isMember(groupId, memberId, isNested, new java.util.HashSet<Long>());
	}

	private static boolean isMember(Long groupId, Long memberId, boolean isNested, java.util.Set<Long> seen) {
		if (groupId == null || memberId == null || !seen.add(groupId)) {
			return false;
		}
		try {
			DataObject d = CommonUtil.getPersistence().get(MEMBERS, new Criteria(Column.getColumn(MEMBERS, "FRONTLINK_OBJECT_ID"), groupId, 0));
			Iterator it = d.getRows(MEMBERS);
			List<Long> nested = new ArrayList<Long>();
			while (it.hasNext()) {
				Row r = (Row) it.next();
				Long back = (Long) r.get("BACKLINK_OBJECT_ID");
				if (memberId.equals(back)) {
					return true;
				}
				if (Integer.valueOf(2).equals(r.get("BACKLINK_OBJECT_TYPE_ID"))) {
					nested.add(back);
				}
			}
			if (isNested) {
				for (Long g : nested) {
					if (isMember(g, memberId, true, seen)) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Members of " + groupId + " not read", e);
		}
		return false;
	}

	/**
	 * The criteria of the group pickers: live groups under the naming context, of the type and
	 * scope, in the given OUs (only directly in them when child OUs are excluded), matching the
	 * picker's criteria.
	 */
	private static Criteria listCriteria(String defaultNamingContext, String groupType, String groupScope, Criteria criteria, ArrayList ouList, HashMap ouAndExcludeMap, boolean isExcludeChildOu, boolean isExcludeBuiltInLocalGroups) {
		Criteria c = new Criteria(Column.getColumn(GROUPS, "IS_DELETED"), Integer.valueOf(1), 0);
		if (defaultNamingContext != null && !defaultNamingContext.isEmpty()) {
			c = c.and(new Criteria(Column.getColumn(GROUPS, "DISTINGUISHED_NAME"), defaultNamingContext, 11, false));
		}
		if ((groupType != null && !groupType.isEmpty() && !groupType.equalsIgnoreCase("all")) || (groupScope != null && !groupScope.isEmpty() && !groupScope.equalsIgnoreCase("all"))) {
			c = c.and(getCriteria(groupType == null || groupType.isEmpty() || groupType.equalsIgnoreCase("all") ? null : groupType, groupScope, isExcludeBuiltInLocalGroups));
		}
		if (criteria != null) {
			c = c.and(criteria);
		}
		List ous = ouAndExcludeMap != null && !ouAndExcludeMap.isEmpty() ? new ArrayList(ouAndExcludeMap.keySet()) : ouList;
		if (ous != null && !ous.isEmpty()) {
			Criteria ouCrit = null;
			for (Object o : ous) {
				boolean direct = isExcludeChildOu || (ouAndExcludeMap != null && Boolean.TRUE.equals(ouAndExcludeMap.get(o)));
				Criteria one = direct ? new Criteria(Column.getColumn(GROUPS, "OU_DN_NAME"), o.toString(), 0, false) : new Criteria(Column.getColumn(GROUPS, "DISTINGUISHED_NAME"), o.toString(), 11, false);
				ouCrit = ouCrit == null ? one : ouCrit.or(one);
			}
			c = c.and(ouCrit);
		}
		return c;
	}

	/** How many groups the picker lists; with refresh "true" the groups are synced from the directory first. */
	public static int getGroupsCount(String defaultNamingContext, Object unused, String groupType, String groupScope, Long loginId, ArrayList ouList, String refresh, String field, Criteria criteria, boolean isWFReqCreation, HashMap ouAndExcludeMap, Boolean isExcludeChildOu, boolean isExcludeBuiltInLocalGroups, Long roleActionId) {
		try {
			if ("true".equalsIgnoreCase(refresh)) {
				String domain = DomainUtil.getDomainName(defaultNamingContext);
				if (domain != null) {
					ADSyncUtil.runSyncAndWaitForCompletion(domain, "GROUP_REPORTS", null, false);
				}
			}
			SelectQuery sq = new SelectQueryImpl(Table.getTable(GROUPS));
			sq.addSelectColumn(Column.getColumn(null, "*").count());
			sq.setCriteria(listCriteria(defaultNamingContext, groupType, groupScope, criteria, ouList, ouAndExcludeMap, Boolean.TRUE.equals(isExcludeChildOu), isExcludeBuiltInLocalGroups));
			return DBUtil.getCount(sq);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Groups of " + defaultNamingContext + " not counted", e);
			return 0;
		}
	}

	/** One page of the groups the picker lists, with the columns and additional columns asked, sorted. */
	public static DataObject getGroups(String defaultNamingContext, Object unused, String groupType, String groupScope, Integer startIndex, Integer range, Criteria criteria, Long loginId, ArrayList ouList, boolean isWFReqCreation, String[] columns, String[] additionalColumns, HashMap ouAndExcludeMap, Boolean isExcludeChildOu, String sortColumn, boolean isAscending, boolean isExcludeBuiltInLocalGroups, Long roleActionId) {
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable(GROUPS));
			sq.addSelectColumn(Column.getColumn(GROUPS, "UNIQUE_ID"));
			List<String> asked = new ArrayList<String>();
			for (String[] list : new String[][] { columns, additionalColumns }) {
				if (list != null) {
					for (String col : list) {
						if (col != null && !col.isEmpty() && !asked.contains(col) && !"UNIQUE_ID".equalsIgnoreCase(col)) {
							asked.add(col);
							sq.addSelectColumn(Column.getColumn(GROUPS, col));
						}
					}
				}
			}
			if (asked.isEmpty()) {
				sq.addSelectColumn(Column.getColumn(GROUPS, "*"));
			}
			sq.setCriteria(listCriteria(defaultNamingContext, groupType, groupScope, criteria, ouList, ouAndExcludeMap, Boolean.TRUE.equals(isExcludeChildOu), isExcludeBuiltInLocalGroups));
			sq.addSortColumn(new SortColumn(Column.getColumn(GROUPS, sortColumn == null || sortColumn.isEmpty() ? "GROUP_NAME" : sortColumn), isAscending));
			if (range != null && range > 0) {
				sq.setRange(new Range(startIndex == null || startIndex < 1 ? 1 : startIndex, range));
			}
			return CommonUtil.getPersistence().get(sq);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Groups of " + defaultNamingContext + " not read", e);
			return null;
		}
	}
}
