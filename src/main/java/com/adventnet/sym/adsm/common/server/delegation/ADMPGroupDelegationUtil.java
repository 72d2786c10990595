/*
 * Keeps, per delegated directory group, the login ids of the technicians among its members, and
 * reads them back. getDelegatedGroupDetails lists the groups, optionally filtered by name, and
 * getLoginIdsForGroupId reads a group's stored member login ids, which isHDTGroup checks.
 * updateADMPGroupConfigurations rebuilds those member rows for one domain: it finds each group's
 * synced directory group by OBJECT_GUID, follows its member links to user rows, maps each user's
 * GUID to technician login ids, then replaces the group's member rows. Each method logs a failure
 * and returns whatever it had gathered by then.
 */
package com.adventnet.sym.adsm.common.server.delegation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Delegation to directory groups: a delegated group (ADMPGroupDelegation: GROUP_ID, GROUP_NAME,
 * DOMAIN_NAME, OBJECT_GUID of the group) makes the technicians among its members act as one; its
 * members that are technicians (by their directory GUID in ADMPUsersPersonal) are kept in
 * ADMPGroupDelegationMembers after each sync of the domain.
 */
public class ADMPGroupDelegationUtil {

	private static Logger logger = Logger.getLogger(ADMPGroupDelegationUtil.class.getName());
	private static final String GROUPS = "ADMPGroupDelegation";
	private static final String MEMBERS = "ADMPGroupDelegationMembers";

	/** The delegated groups whose name contains the pattern (all for an empty one): GROUP_ID, GROUP_NAME, DOMAIN_NAME. */
	public static ArrayList<Properties> getDelegatedGroupDetails(Object unused, String searchPattern) {
		ArrayList<Properties> groups = new ArrayList<Properties>();
		try {
			// A null or empty pattern leaves the criteria null, so every group row is read;
			// otherwise only rows whose GROUP_NAME contains the pattern are read.
			Criteria criteria = searchPattern == null || searchPattern.isEmpty() ? null : new Criteria(Column.getColumn(GROUPS, "GROUP_NAME"), searchPattern, QueryConstants.CONTAINS, false);
			Iterator it = CommonUtil.getPersistence().get(GROUPS, criteria).getRows(GROUPS);
			while (it.hasNext()) {
				Row row = (Row) it.next();
				Properties props = new Properties();
				props.put("GROUP_ID", row.get("GROUP_ID"));
				props.put("GROUP_NAME", row.get("GROUP_NAME"));
				// Properties rejects null values, so DOMAIN_NAME is put only when set; a null
				// GROUP_ID or GROUP_NAME would throw and end the loop with the groups collected so
				// far.
				if (row.get("DOMAIN_NAME") != null) {
					props.put("DOMAIN_NAME", row.get("DOMAIN_NAME"));
				}
				groups.add(props);
			}
		} catch (Exception e) {
			// The returned list then holds only the groups added before the failure, possibly
			// none.
			logger.log(Level.WARNING, "Cannot read the delegated groups", e);
		}
		return groups;
	}

	public static ArrayList<Long> getLoginIdsForGroupId(Long groupId) {
		ArrayList<Long> loginIds = new ArrayList<Long>();
		try {
			Iterator it = CommonUtil.getPersistence().get(MEMBERS, new Criteria(Column.getColumn(MEMBERS, "GROUP_ID"), groupId, QueryConstants.EQUAL)).getRows(MEMBERS);
			while (it.hasNext()) {
				// Each member row gives one login id; the list keeps the stored order and any
				// repeats.
				loginIds.add((Long) ((Row) it.next()).get("LOGIN_ID"));
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the members of group " + groupId, e);
		}
		return loginIds;
	}

	public static boolean isHDTGroup(Long groupId, Long loginId) {
		// Each call reads the member rows again, so the answer follows the last sync of the
		// group's domain.
		return getLoginIdsForGroupId(groupId).contains(loginId);
	}

	/** Renews the technician members of the domain's delegated groups from the synced memberships. */
	public static void updateADMPGroupConfigurations(String domainName) {
		try {
			// Only the groups whose DOMAIN_NAME matches the synced domain are renewed here.
			Iterator groups = CommonUtil.getPersistence().get(GROUPS, new Criteria(Column.getColumn(GROUPS, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false)).getRows(GROUPS);
			while (groups.hasNext()) {
				Row group = (Row) groups.next();
				Long groupId = (Long) group.get("GROUP_ID");
				DataObject adGroup = CommonUtil.getPersistence().get("ADSMGroupGeneralDetails", new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_GUID"), group.get("OBJECT_GUID"), QueryConstants.EQUAL, false));
				// A set, so a technician reached twice, e.g. through two member links, still gets
				// one member row.
				HashSet<Long> loginIds = new HashSet<Long>();
				// When the group's GUID is not among the synced groups, the set stays empty and
				// the group ends with no members.
				if (!adGroup.isEmpty()) {
					Object groupUniqueId = adGroup.getFirstRow("ADSMGroupGeneralDetails").get("UNIQUE_ID");
					Iterator links = CommonUtil.getPersistence().get("ADSMLinkedAttrMemberDetails", new Criteria(Column.getColumn("ADSMLinkedAttrMemberDetails", "FRONTLINK_OBJECT_ID"), groupUniqueId, QueryConstants.EQUAL)).getRows("ADSMLinkedAttrMemberDetails");
					while (links.hasNext()) {
						Object memberId = ((Row) links.next()).get("BACKLINK_OBJECT_ID");
						DataObject user = CommonUtil.getPersistence().get("ADSMUserGeneralDetails", new Criteria(Column.getColumn("ADSMUserGeneralDetails", "UNIQUE_ID"), memberId, QueryConstants.EQUAL));
						// Only direct member links are read; a member with no user row is skipped,
						// so members of nested groups are not followed.
						if (user.isEmpty()) {
							continue;
						}
						Object guid = user.getFirstRow("ADSMUserGeneralDetails").get("OBJECT_GUID");
						Iterator technicians = CommonUtil.getPersistence().get("ADMPUsersPersonal", new Criteria(Column.getColumn("ADMPUsersPersonal", "OBJECT_GUID"), guid, QueryConstants.EQUAL, false)).getRows("ADMPUsersPersonal");
						while (technicians.hasNext()) {
							loginIds.add((Long) ((Row) technicians.next()).get("LOGIN_ID"));
						}
					}
				}
				// The old rows go first so that technicians no longer in the group lose their
				// membership.
				CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(MEMBERS, "GROUP_ID"), groupId, QueryConstants.EQUAL));
				DataObject members = CommonUtil.getPersistence().constructDataObject();
				for (Long loginId : loginIds) {
					Row member = new Row(MEMBERS);
					member.set("GROUP_ID", groupId);
					member.set("LOGIN_ID", loginId);
					members.addRow(member);
				}
				// With no technician found, nothing is added and the group is left with no member
				// rows.
				if (!members.isEmpty()) {
					CommonUtil.getPersistence().add(members);
				}
			}
		} catch (Exception e) {
			// A failure ends the loop, so the groups after the failing one keep their previous
			// members.
			logger.log(Level.WARNING, "Cannot update the delegated groups of " + domainName, e);
		}
	}
}
