package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Microsoft 365 look-ups over the tables the tenants' reports fill (O365Users, O365Groups,
 * O365GroupMembers, O365TeamChannels, O365TeamChannelMembers: rows of the tenant's account of the
 * client library, O365_ACCOUNT_ID) and the tenants' directory roles (ADSMWAADO365RoleDetails, per
 * linked tenant WAAD_DOMAIN_ID): a technician's verified domains, group and channel members, roles.
 */
public class O365Util {

	private static Logger logger = Logger.getLogger("ADManagerLogger");

	public static final String ROLE_TABLE = "ADSMWAADO365RoleDetails";
	/** The label of the option that stands for every role of the tenant. */
	public static final String ALL_ROLES = "selectedAllRoles";

	/** The tenant's account of the client library (O365Accounts), by the tenant's name; null when not linked. */
	static Long accountOf(String tenant) {
		Long waadDomainId = O365MgmtHandler.getWaadDomainId(tenant);
		return waadDomainId == null || waadDomainId == 0L ? null : O365MgmtHandler.getOMPAccountIDFromWaadValue(waadDomainId);
	}

	/**
	 * The verified domains of the tenant (ADSMWAADDomains) the technician may use: all of them when
	 * his delegation does not limit the tenant's domains.
	 */
	public static ArrayList<String> getAuthorizedWaadDomains(ADMPAuthObject authObject, String m365AccountName) {
		ArrayList<String> domains = new ArrayList<String>();
		try {
			Long waadDomainId = O365MgmtHandler.getWaadDomainId(m365AccountName);
			if (waadDomainId == null || waadDomainId == 0L) {
				return domains;
			}
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMWAADDomains"));
			query.addSelectColumn(Column.getColumn("ADSMWAADDomains", "*"));
			query.setCriteria(new Criteria(Column.getColumn("ADSMWAADDomains", "WAAD_DOMAIN_ID"), waadDomainId, QueryConstants.EQUAL));
			query.addSortColumn(new SortColumn(Column.getColumn("ADSMWAADDomains", "DOMAIN_NAME"), true));
			ArrayList delegated = authObject == null ? new ArrayList() : authObject.getDelegatedIamAppDomains(m365AccountName, new int[] { 3 });
			Iterator rows = CommonUtil.getPersistence().get(query).getRows("ADSMWAADDomains");
			while (rows.hasNext()) {
				String domain = (String) ((Row) rows.next()).get("DOMAIN_NAME");
				if (delegated.isEmpty() || containsIgnoreCase(delegated, domain)) {
					domains.add(domain);
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the domains of " + m365AccountName, e);
		}
		return domains;
	}

	private static boolean containsIgnoreCase(Collection values, String value) {
		for (Object v : values) {
			if (v != null && v.toString().equalsIgnoreCase(value)) {
				return true;
			}
		}
		return false;
	}

	/** The role rows whose OBJECT_ID or ROLE_NAME is one of the values. */
	public static DataObject getDOForO365RoleDetails(String[] roleIdsOrNames) throws Exception {
		String[] values = roleIdsOrNames == null ? new String[0] : roleIdsOrNames;
		Criteria criteria = new Criteria(Column.getColumn(ROLE_TABLE, "OBJECT_ID"), values, QueryConstants.IN)
				.or(new Criteria(Column.getColumn(ROLE_TABLE, "ROLE_NAME"), values, QueryConstants.IN));
		return CommonUtil.getPersistence().get(ROLE_TABLE, criteria);
	}

	/**
	 * The ids of the group's members in the tenant's group report: the users (isUserSelected) or
	 * the members that are not users (groups, contacts, devices).
	 */
	public static ArrayList<String> getO365GroupMembers(String tenant, String groupId, boolean isUserSelected) {
		ArrayList<String> members = new ArrayList<String>();
		try {
			Long account = accountOf(tenant);
			if (account == null) {
				return members;
			}
			Criteria criteria = new Criteria(Column.getColumn("O365GroupMembers", "OBJECT_ID"), groupId, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("O365GroupMembers", "O365_ACCOUNT_ID"), account, QueryConstants.EQUAL));
			Iterator rows = CommonUtil.getPersistence().get("O365GroupMembers", criteria).getRows("O365GroupMembers");
			Set<String> ids = new java.util.LinkedHashSet<String>();
			while (rows.hasNext()) {
				Object id = ((Row) rows.next()).get("MEMBER_ID");
				if (id != null) {
					ids.add(id.toString());
				}
			}
			if (ids.isEmpty()) {
				return members;
			}
			Set<String> users = new HashSet<String>();
			Criteria userCriteria = new Criteria(Column.getColumn("O365Users", "OBJECT_ID"), ids.toArray(), QueryConstants.IN)
					.and(new Criteria(Column.getColumn("O365Users", "O365_ACCOUNT_ID"), account, QueryConstants.EQUAL));
			Iterator userRows = CommonUtil.getPersistence().get("O365Users", userCriteria).getRows("O365Users");
			while (userRows.hasNext()) {
				users.add(((Row) userRows.next()).get("OBJECT_ID").toString());
			}
			for (String id : ids) {
				if (isUserSelected == users.contains(id)) {
					members.add(id);
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the members of group " + groupId, e);
		}
		return members;
	}

	/**
	 * The channels of the team in the tenant's channel report (reportId: the report that fills
	 * them, for the log): channel id → channel name.
	 */
	public static HashMap getO365TeamChannels(String teamId, Long reportId, String m365AccountName) {
		LinkedHashMap<String, String> channels = new LinkedHashMap<String, String>();
		try {
			Long account = accountOf(m365AccountName);
			if (account == null) {
				return new HashMap(channels);
			}
			SelectQuery query = new SelectQueryImpl(Table.getTable("O365TeamChannels"));
			query.addSelectColumn(Column.getColumn("O365TeamChannels", "*"));
			query.setCriteria(new Criteria(Column.getColumn("O365TeamChannels", "TEAM_ID"), teamId, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("O365TeamChannels", "O365_ACCOUNT_ID"), account, QueryConstants.EQUAL)));
			query.addSortColumn(new SortColumn(Column.getColumn("O365TeamChannels", "DISPLAY_NAME"), true));
			Iterator rows = CommonUtil.getPersistence().get(query).getRows("O365TeamChannels");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				channels.put((String) row.get("OBJECT_ID"), (String) row.get("DISPLAY_NAME"));
			}
			logger.log(Level.FINE, "Report {0}: {1} channels of team {2}", new Object[] { reportId, channels.size(), teamId });
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the channels of team " + teamId, e);
		}
		return channels;
	}

	/**
	 * The members of the channel in the tenant's channel member report: member id → {channel name →
	 * channel id}.
	 */
	public static HashMap<String, HashMap<String, String>> getO365TeamChannelMembers(String tenant, String channelId, String channelName, Long reportId, Long loginId) {
		HashMap<String, HashMap<String, String>> members = new HashMap<String, HashMap<String, String>>();
		try {
			Long account = accountOf(tenant);
			if (account == null) {
				return members;
			}
			Criteria criteria = new Criteria(Column.getColumn("O365TeamChannelMembers", "CHANNEL_ID"), channelId, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("O365TeamChannelMembers", "O365_ACCOUNT_ID"), account, QueryConstants.EQUAL));
			Iterator rows = CommonUtil.getPersistence().get("O365TeamChannelMembers", criteria).getRows("O365TeamChannelMembers");
			while (rows.hasNext()) {
				Object member = ((Row) rows.next()).get("OBJECT_ID");
				if (member != null && !member.toString().isEmpty()) {
					HashMap<String, String> channel = new HashMap<String, String>();
					channel.put(channelName, channelId);
					members.put(member.toString(), channel);
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the members of channel " + channelId, e);
		}
		return members;
	}

	/**
	 * The roles stored for the tenants (refreshed from the tenants by the roles popup), by name: the
	 * name containing the search text (letter case ignored), privilegeFilterValue "privileged" or
	 * "non_privileged" (else every role). isOrchestration: the roles of all the tenants, each once
	 * (no tenant column). Counting (isCount) takes every row; else the page of range rows from
	 * startIndex (1-based; -1: every row).
	 */
	public static SelectQuery getO365RolesSelectQuery(Collection<Long> waadDomainIds, String searchText, Boolean isCount, Integer startIndex, Integer range, Boolean isPrivilegedRoles, String privilegeFilterValue, boolean isOrchestration) {
		SelectQuery query = new SelectQueryImpl(Table.getTable(ROLE_TABLE));
		if (isOrchestration) {
			for (String column : new String[] { "OBJECT_ID", "ROLE_NAME", "DESCRIPTION", "OBJECT_TYPE", "IS_PRIVILEGED" }) {
				query.addSelectColumn(Column.getColumn(ROLE_TABLE, column));
			}
			query.setDistinct(true);
		} else {
			query.addSelectColumn(Column.getColumn(ROLE_TABLE, "*"));
		}
		Collection<Long> ids = waadDomainIds == null ? new ArrayList<Long>() : waadDomainIds;
		Criteria criteria = new Criteria(Column.getColumn(ROLE_TABLE, "WAAD_DOMAIN_ID"), ids.isEmpty() ? new Long[] { -1L } : ids.toArray(), QueryConstants.IN);
		if (searchText != null && !searchText.trim().isEmpty()) {
			criteria = criteria.and(new Criteria(Column.getColumn(ROLE_TABLE, "ROLE_NAME"), "*" + searchText.trim() + "*", QueryConstants.LIKE, false));
		}
		if (privilegeFilterValue != null) {
			String filter = privilegeFilterValue.replace("_", "").replace("-", "").toLowerCase();
			if (filter.equals("privileged")) {
				criteria = criteria.and(new Criteria(Column.getColumn(ROLE_TABLE, "IS_PRIVILEGED"), Boolean.TRUE, QueryConstants.EQUAL));
			} else if (filter.equals("nonprivileged")) {
				criteria = criteria.and(new Criteria(Column.getColumn(ROLE_TABLE, "IS_PRIVILEGED"), Boolean.TRUE, QueryConstants.NOT_EQUAL)
						.or(new Criteria(Column.getColumn(ROLE_TABLE, "IS_PRIVILEGED"), null, QueryConstants.EQUAL)));
			}
		}
		query.setCriteria(criteria);
		query.addSortColumn(new SortColumn(Column.getColumn(ROLE_TABLE, "ROLE_NAME"), true));
		if (!Boolean.TRUE.equals(isCount) && startIndex != null && range != null && startIndex > 0 && range > 0) {
			query.setRange(new Range(startIndex, range));
		}
		return query;
	}

	/** The rows of getO365RolesSelectQuery. */
	public static DataObject getO365Roles(Collection<Long> waadDomainIds, String searchText, Boolean isCount, int startIndex, int range, Boolean isPrivilegedRoles, String privilegeFilterValue, boolean isOrchestration) throws Exception {
		return CommonUtil.getPersistence().get(getO365RolesSelectQuery(waadDomainIds, searchText, isCount, startIndex, range, isPrivilegedRoles, privilegeFilterValue, isOrchestration));
	}

	/** The roles stored for one tenant (its WAAD_DOMAIN_ID). */
	public static DataObject getO365Roles(Long waadDomainId, String searchText, boolean isCount, int startIndex, int range, boolean isPrivilegedRoles, String privilegeFilterValue) throws Exception {
		return getO365Roles(Arrays.asList(waadDomainId), searchText, isCount, startIndex, range, isPrivilegedRoles, privilegeFilterValue, false);
	}

	/**
	 * What a request shows of the roles it removes: the roles' names (", "), or the key of "every
	 * role" when the input is the all-roles option.
	 */
	public static String getDisplayValueForM365RolesInput(AdmpInput admpInput) {
		if (admpInput == null) {
			return "";
		}
		ArrayList<FcOption> options = admpInput.getIsMultiple() ? admpInput.getMultipleInput() : null;
		if (options == null || options.isEmpty()) {
			return admpInput.getValue() == null ? "" : admpInput.getValue();
		}
		ArrayList<String> names = new ArrayList<String>();
		for (FcOption option : options) {
			if (ALL_ROLES.equalsIgnoreCase(option.getLabel()) || ALL_ROLES.equalsIgnoreCase(option.getValue())) {
				return "admp.workflow.m365_roles.all_roles";
			}
			names.add(option.getLabel() != null ? option.getLabel() : option.getValue());
		}
		return String.join(", ", names);
	}

	/**
	 * Joins the query's Microsoft 365 users (O365Users) to their directory users of the domain
	 * (ADSMUserGeneralDetails): a synced (hybrid) user has the directory user's user principal name.
	 * joinType is the join's type (Join.INNER_JOIN 2, Join.LEFT_JOIN 1); the query's criteria become criteria and the
	 * directory user's domain. In a workflow request (isWF) the users deleted from the directory
	 * still join, so that the request shows them.
	 */
	public static void setCriteriaForM365HybridUsers(String domainName, SelectQuery query, Criteria criteria, int joinType, boolean isWF) {
		query.addJoin(new Join("O365Users", "ADSMUserGeneralDetails", new String[] { "USER_PRINCIPAL_NAME" }, new String[] { "LOGON_NAME" }, joinType));
		Criteria hybrid = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false);
		if (!isWF) {
			hybrid = hybrid.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "IS_DELETED"), Integer.valueOf(1), QueryConstants.EQUAL)
					.or(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "IS_DELETED"), null, QueryConstants.EQUAL)));
		}
		query.setCriteria(criteria == null ? hybrid : criteria.and(hybrid));
	}
}
