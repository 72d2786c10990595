package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Queries over the links of the linked attributes (ADSMLinkedAttrMemberDetails and its siblings:
 * FRONTLINK_OBJECT_ID the object whose attribute lists the link, e.g. a group, BACKLINK_OBJECT_ID
 * the object listed, e.g. a member, BACKLINK_OBJECT_TYPE_ID its object class id). Object ids are
 * the UNIQUE_IDs of the synced objects.
 */
public class LinkedAttributesUtil {

	private static Logger logger = Logger.getLogger(LinkedAttributesUtil.class.getName());

	/** Object class ids of ADSMObjectClasses. */
	public static final Integer USER_TYPE_ID = 1;
	public static final Integer GROUP_TYPE_ID = 2;
	public static final Integer COMPUTER_TYPE_ID = 3;
	public static final Integer CONTACT_TYPE_ID = 4;
	public static final Integer FOREIGN_SECURITY_PRINCIPALS_TYPE_ID = 8;
	public static final Integer[] ALL_TYPES = {USER_TYPE_ID, GROUP_TYPE_ID, COMPUTER_TYPE_ID, CONTACT_TYPE_ID, FOREIGN_SECURITY_PRINCIPALS_TYPE_ID};

	/** The report tables whose memberOf attribute is read from the member links. */
	public static final List<String> MEMBEROF_TABLES = Arrays.asList("ADSMUserMemberOf", "ADSMGroupMemberOf", "ADSMComputerMemberOf", "ADSMContactMemberOf");

	private static final String MEMBERS = "ADSMLinkedAttrMemberDetails";
	private static final String NESTED = "ADSMNestedLinkedAttrMemberDetails";

	/** The links whose front end is the object, to back ends of the given types. */
	public static SelectQuery getForwardLinkValues(Long frontLinkId, String tableName, Integer[] types) {
		return getLinkQuery(tableName, "FRONTLINK_OBJECT_ID", new Criteria(Column.getColumn(tableName, "FRONTLINK_OBJECT_ID"), frontLinkId, 0), types);
	}

	/** The links whose front end is one of the objects, to back ends of the given types. */
	public static SelectQuery getForwardLinkValues(ArrayList<Long> frontLinkIds, String tableName, Integer[] types) {
		return getLinkQuery(tableName, "FRONTLINK_OBJECT_ID", new Criteria(Column.getColumn(tableName, "FRONTLINK_OBJECT_ID"), frontLinkIds.toArray(), 8), types);
	}

	/** The links whose back end is the object (for members: the groups it is in). */
	public static SelectQuery getBackLinkValues(Long backLinkId, String tableName, Integer[] types) {
		return getLinkQuery(tableName, "BACKLINK_OBJECT_ID", new Criteria(Column.getColumn(tableName, "BACKLINK_OBJECT_ID"), backLinkId, 0), types);
	}

	private static SelectQuery getLinkQuery(String tableName, String column, Criteria criteria, Integer[] types) {
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		query.addSelectColumn(Column.getColumn(tableName, "FRONTLINK_OBJECT_ID"));
		query.addSelectColumn(Column.getColumn(tableName, "BACKLINK_OBJECT_ID"));
		if (types != null && types.length > 0 && !"ADSMNestedLinkedAttrMemberDetails".equals(tableName)) {
			criteria = criteria.and(new Criteria(Column.getColumn(tableName, "BACKLINK_OBJECT_TYPE_ID"), types, 8));
		}
		query.setCriteria(criteria);
		return query;
	}

	/**
	 * The groups the object is in through other groups: the nested links (ADSMNestedLinkedAttrMemberDetails,
	 * a group held by another group) whose held group the object is in, directly or so; each holding
	 * group's id also under NESTED_VAL_COL, by which the multi-valued column popup tells the groups apart.
	 */
	public static SelectQuery getNestedMemberOfSelectQuery(Long uniqueId) {
		LinkedHashSet<Long> groups = new LinkedHashSet<Long>();
		ArrayList<Long> pending = new ArrayList<Long>();
		pending.add(uniqueId);
		try {
			while (!pending.isEmpty()) {
				Iterator it = CommonUtil.getPersistence().get(getBackLinkValues(pending.remove(0), MEMBERS, null)).getRows(MEMBERS);
				while (it.hasNext()) {
					Long group = (Long) ((Row) it.next()).get("FRONTLINK_OBJECT_ID");
					if (groups.add(group)) {
						pending.add(group);
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the groups of " + uniqueId, e);
		}
		SelectQuery query = getLinkQuery(NESTED, "BACKLINK_OBJECT_ID", new Criteria(Column.getColumn(NESTED, "BACKLINK_OBJECT_ID"), groups.toArray(), 8), null);
		query.addSelectColumn(Column.getColumn(NESTED, "FRONTLINK_OBJECT_ID", "NESTED_VAL_COL"));
		return query;
	}

	/**
	 * The member links of the group and of every group nested in it, to members of the given
	 * types: the group's members directly or through nested groups.
	 */
	public static SelectQuery getNestedMemberSelectQuery(Long groupId, Integer[] types) {
		LinkedHashSet<Long> groups = new LinkedHashSet<Long>();
		ArrayList<Long> pending = new ArrayList<Long>();
		pending.add(groupId);
		try {
			while (!pending.isEmpty()) {
				Long group = pending.remove(0);
				if (!groups.add(group)) {
					continue;
				}
				DataObject dataObject = CommonUtil.getPersistence().get(getForwardLinkValues(group, MEMBERS, new Integer[]{GROUP_TYPE_ID}));
				Iterator it = dataObject.getRows(MEMBERS);
				while (it.hasNext()) {
					pending.add((Long) ((Row) it.next()).get("BACKLINK_OBJECT_ID"));
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the nested groups of " + groupId, e);
		}
		return getForwardLinkValues(new ArrayList<Long>(groups), MEMBERS, types);
	}

	/**
	 * The groups each object is directly in, each group as the columns asked for: MEMBER_OF (the
	 * group's name), MEMBEROF_DN (its DN) or a column of ADSMGroupGeneralDetails.
	 */
	public static Hashtable<Long, ArrayList<Properties>> getMemberOf(ArrayList<Long> uniqueIds, Long loginId, String domainName, String[] columns, Integer[] types, boolean isNested, boolean isPrimaryGroupIncluded, String viewType) {
		Hashtable<Long, ArrayList<Properties>> memberOf = new Hashtable<Long, ArrayList<Properties>>();
		try {
			for (Row link : getGroupLinks(uniqueIds, types, isPrimaryGroupIncluded)) {
				Row group = getGroup((Long) link.get("FRONTLINK_OBJECT_ID"));
				if (group == null) {
					continue;
				}
				Properties props = new Properties();
				for (String column : columns) {
					Object value = group.get("MEMBER_OF".equalsIgnoreCase(column) ? "GROUP_NAME" : "MEMBEROF_DN".equalsIgnoreCase(column) ? "DISTINGUISHED_NAME" : column);
					if (value != null) {
						props.put(column, value);
					}
				}
				Long member = (Long) link.get("BACKLINK_OBJECT_ID");
				ArrayList<Properties> list = memberOf.get(member);
				if (list == null) {
					list = new ArrayList<Properties>();
					memberOf.put(member, list);
				}
				list.add(props);
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the groups of " + uniqueIds, e);
		}
		return memberOf;
	}

	/** The groups each object of the class is directly in: per object, each column's values over its groups. */
	public static HashMap getMemberOf(ArrayList<Long> uniqueIds, String[] columns, Integer objectTypeId) {
		HashMap result = new HashMap();
		try {
			for (Row link : getGroupLinks(uniqueIds, new Integer[]{objectTypeId}, true)) {
				Row group = getGroup((Long) link.get("FRONTLINK_OBJECT_ID"));
				if (group == null) {
					continue;
				}
				Long member = (Long) link.get("BACKLINK_OBJECT_ID");
				HashMap<String, ArrayList<Object>> values = (HashMap<String, ArrayList<Object>>) result.get(member);
				if (values == null) {
					values = new HashMap<String, ArrayList<Object>>();
					result.put(member, values);
				}
				for (String column : columns) {
					ArrayList<Object> list = values.get(column);
					if (list == null) {
						list = new ArrayList<Object>();
						values.put(column, list);
					}
					if (group.get(column) != null) {
						list.add(group.get(column));
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the groups of " + uniqueIds, e);
		}
		return result;
	}

	private static ArrayList<Row> getGroupLinks(ArrayList<Long> uniqueIds, Integer[] types, boolean isPrimaryGroupIncluded) throws Exception {
		ArrayList<Row> links = new ArrayList<Row>();
		if (uniqueIds == null || uniqueIds.isEmpty()) {
			return links;
		}
		Criteria criteria = new Criteria(Column.getColumn(MEMBERS, "BACKLINK_OBJECT_ID"), uniqueIds.toArray(), 8);
		if (types != null && types.length > 0) {
			criteria = criteria.and(new Criteria(Column.getColumn(MEMBERS, "BACKLINK_OBJECT_TYPE_ID"), types, 8));
		}
		if (!isPrimaryGroupIncluded) {
			criteria = criteria.and(new Criteria(Column.getColumn(MEMBERS, "IS_PRIMARY_GROUP_LINK"), 1, 1));
		}
		Iterator it = CommonUtil.getPersistence().get(MEMBERS, criteria).getRows(MEMBERS);
		while (it.hasNext()) {
			links.add((Row) it.next());
		}
		return links;
	}

	private static Row getGroup(Long uniqueId) throws Exception {
		DataObject dataObject = CommonUtil.getPersistence().get("ADSMGroupGeneralDetails", new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "UNIQUE_ID"), uniqueId, 0));
		return dataObject.isEmpty() ? null : dataObject.getFirstRow("ADSMGroupGeneralDetails");
	}
}
