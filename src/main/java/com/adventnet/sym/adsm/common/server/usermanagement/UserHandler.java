/*
 * The users as the sync keeps them (ADSMUserGeneralDetails) and, where the table does not know the
 * user yet, as the directory has them: the user lists and counts of the pickers, a user's DN, GUID
 * and other values, the lockout state, the stored password after a reset, and the helpers of the
 * REST listing (the tables a criteria names, the values of a multi-valued custom attribute).
 */
package com.adventnet.sym.adsm.common.server.usermanagement;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserHandler {

	private static final Logger LOGGER = Logger.getLogger("ADHandlerLogger");

	private static final String USERS = "ADSMUserGeneralDetails";

	/** The live users of the domain that match the criteria, the search text and the delegated OUs. */
	private static Criteria userCriteria(String domainName, String searchText, Criteria criteria, String[] searchColumns, HashMap ouAndExcludeMap) {
		Criteria c = new Criteria(Column.getColumn(USERS, "IS_DELETED"), Integer.valueOf(1), 0);
		if (domainName != null) {
			c = c.and(new Criteria(Column.getColumn(USERS, "DOMAIN_NAME"), domainName, 0, false));
		}
		if (criteria != null) {
			c = c.and(criteria);
		}
		if (searchText != null && !searchText.trim().isEmpty() && searchColumns != null && searchColumns.length > 0) {
			Criteria search = null;
			for (String column : searchColumns) {
				Criteria one = new Criteria(Column.getColumn(USERS, column), "*" + searchText.trim() + "*", 2, false);
				search = search == null ? one : search.or(one);
			}
			c = c.and(search);
		}
		if (ouAndExcludeMap != null && !ouAndExcludeMap.isEmpty()) {
			Criteria ous = null;
			for (Object o : ouAndExcludeMap.keySet()) {
				String ou = o.toString();
				Criteria one = new Criteria(Column.getColumn(USERS, "DISTINGUISHED_NAME"), ou, 11, false);
				if (Boolean.TRUE.equals(ouAndExcludeMap.get(o))) {
					one = one.and(new Criteria(Column.getColumn(USERS, "OU_DN_NAME"), ou, 0, false));
				}
				ous = ous == null ? one : ous.or(one);
			}
			c = c.and(ous);
		}
		return c;
	}

	/**
	 * How many users of the domain match. list (the OUs chosen in the picker) narrows them to those
	 * OUs when it is not empty.
	 */
	public static int getUserCount(String domainName, String searchText, ArrayList list, Criteria criteria, String[] searchColumns, HashMap ouAndExcludeMap) {
		try {
			Criteria c = userCriteria(domainName, searchText, criteria, searchColumns, ouAndExcludeMap);
			if (list != null && !list.isEmpty()) {
				Criteria ous = null;
				for (Object ou : list) {
					Criteria one = new Criteria(Column.getColumn(USERS, "DISTINGUISHED_NAME"), ou.toString(), 11, false);
					ous = ous == null ? one : ous.or(one);
				}
				c = c.and(ous);
			}
			SelectQuery sq = new SelectQueryImpl(Table.getTable(USERS));
			sq.addSelectColumn(Column.getColumn(null, "*").count());
			sq.setCriteria(c);
			return DBUtil.getCount(sq);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Users of " + domainName + " not counted", e);
			return 0;
		}
	}

	public static DataObject getUserListDO(String defaultNamingContext, int startIndex, int range, Criteria criteria, String sortColumn, boolean isAscending) {
		return getUserListDO(defaultNamingContext, startIndex, range, criteria, sortColumn, isAscending, null);
	}

	/**
	 * One page of the domain's live users (the domain given by its naming context) matching the
	 * criteria, sorted; columns limits the columns read when it is given.
	 */
	public static DataObject getUserListDO(String defaultNamingContext, int startIndex, int range, Criteria criteria, String sortColumn, boolean isAscending, ArrayList columns) {
		try {
			Criteria c = userCriteria(null, null, criteria, null, null);
			if (defaultNamingContext != null) {
				c = c.and(new Criteria(Column.getColumn(USERS, "DISTINGUISHED_NAME"), defaultNamingContext, 11, false));
			}
			SelectQuery sq = new SelectQueryImpl(Table.getTable(USERS));
			if (columns == null || columns.isEmpty()) {
				sq.addSelectColumn(Column.getColumn(USERS, "*"));
			} else {
				sq.addSelectColumn(Column.getColumn(USERS, "UNIQUE_ID"));
				for (Object col : columns) {
					// a column name, or a view column (its COLUMN_NAME) as the user popup passes them
					String name = col instanceof Map ? (String) ((Map) col).get("COLUMN_NAME") : col.toString();
					if (!"UNIQUE_ID".equalsIgnoreCase(name)) {
						sq.addSelectColumn(Column.getColumn(USERS, name));
					}
				}
			}
			sq.setCriteria(c);
			sq.addSortColumn(new SortColumn(Column.getColumn(USERS, sortColumn == null || sortColumn.isEmpty() ? "SAM_ACCOUNT_NAME" : sortColumn), isAscending));
			if (range > 0) {
				sq.setRange(new Range(Math.max(startIndex, 1), range));
			}
			return CommonUtil.getPersistence().get(sq);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Users of " + defaultNamingContext + " not read", e);
			return null;
		}
	}

	/** Whether the user of the data set's current row is locked out (a lockout time is set). */
	public static boolean getLockoutStatus(DataSet dataSet) {
		try {
			Object v = dataSet.getValue("LOCK_OUT_TIME");
			return v != null && Long.parseLong(v.toString().trim()) > 0;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The DN of a user given by its unique id (or GUID); read from the directory when the table
	 * does not have it.
	 */
	public static String getUserDN(String domainName, String id, Long loginId) {
		try {
			Criteria c;
			if (id.matches("\\d+")) {
				c = new Criteria(Column.getColumn(USERS, "UNIQUE_ID"), Long.valueOf(id), 0);
			} else {
				c = new Criteria(Column.getColumn(USERS, "OBJECT_GUID"), id.startsWith("{") ? id.toUpperCase() : "{" + id.toUpperCase() + "}", 0, false);
			}
			DataObject d = CommonUtil.getPersistence().get(USERS, c);
			if (!d.isEmpty()) {
				return (String) d.getFirstRow(USERS).get("DISTINGUISHED_NAME");
			}
			if (!id.matches("\\d+")) {
				Properties row = ADHandler.getObjectFromGUID(domainName, loginId, id, new ArrayList(Arrays.asList("distinguishedName")));
				return (String) ((ArrayList) row.get("distinguishedName")).get(0);
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "DN of user " + id + " not found", e);
		}
		return null;
	}

	/**
	 * The synced users of the domain whose column (SAM_ACCOUNT_NAME, OBJECT_GUID, ...) holds one of
	 * the values, in the order of the values: each user's GUID to its OU's name.
	 */
	public static LinkedHashMap<String, String> getOrderedGUIDOUName(String domainName, List<String> values, String columnName) {
		LinkedHashMap<String, String> guidOUName = new LinkedHashMap<String, String>();
		try {
			Criteria c = new Criteria(Column.getColumn(USERS, columnName), values.toArray(), 8, false);
			c = c.and(new Criteria(Column.getColumn(USERS, "DOMAIN_NAME"), domainName, 0, false));
			DataObject d = CommonUtil.getPersistence().get(USERS, c.and(new Criteria(Column.getColumn(USERS, "IS_DELETED"), Integer.valueOf(1), 0)));
			for (String value : values) {
				Iterator it = d.getRows(USERS, new Criteria(Column.getColumn(USERS, columnName), value, 0, false));
				if (it.hasNext()) {
					Row r = (Row) it.next();
					guidOUName.put((String) r.get("OBJECT_GUID"), (String) r.get("OU_NAME"));
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "The users of " + domainName + " could not be read", e);
		}
		return guidOUName;
	}

	/** Gives the synced user of the GUID its new DN (after a move) and the container of it. */
	public static void updateDN(String objectGUID, String dn) {
		try {
			String guid = objectGUID.startsWith("{") ? objectGUID.toUpperCase() : "{" + objectGUID.toUpperCase() + "}";
			DataObject d = CommonUtil.getPersistence().get(USERS, new Criteria(Column.getColumn(USERS, "OBJECT_GUID"), guid, 0, false));
			Iterator it = d.getRows(USERS);
			while (it.hasNext()) {
				Row r = (Row) it.next();
				r.set("DISTINGUISHED_NAME", dn);
				r.set("OU_DN_NAME", StrUtil.getContainerDNFromDN(dn));
				d.updateRow(r);
			}
			CommonUtil.getPersistence().update(d);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "The DN of user " + objectGUID + " could not be updated", e);
		}
	}

	/**
	 * The GUID of the user whose attributes (LDAP name to value) the properties give, found in the
	 * directory of the domain.
	 */
	public static String getUserGUID(Properties properties, String domainName) {
		try {
			StringBuilder f = new StringBuilder("(&(objectCategory=person)(objectClass=user)");
			for (Map.Entry<Object, Object> e : properties.entrySet()) {
				f.append('(').append(e.getKey()).append('=').append(escape(String.valueOf(e.getValue()))).append(')');
			}
			f.append(')');
			Properties details = HDTDomainHandler.getConfiguredValues(domainName, CommonUtil.ADMIN_LOGIN_ID);
			ArrayList rows = ADHandler.getObjectsWithOutListener(details, details.getProperty("DEFAULT_NAMING_CONTEXT"), new ArrayList(Arrays.asList("objectGUID")), f.toString());
			if (rows.size() == 1) {
				return "{" + ((ArrayList) ((Properties) rows.get(0)).get("objectGUID")).get(0) + "}";
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "GUID of user " + properties + " not found", e);
		}
		return "";
	}

	private static String escape(String v) {
		return v.replace("\\", "\\5c").replace("*", "\\2a").replace("(", "\\28").replace(")", "\\29");
	}

	/**
	 * The user's values of the requested columns, in their order, for the user the properties
	 * select (column name to value); an empty string for each when no user matches.
	 */
	public static Vector<String> getUserValueVectorFromAvailableAttribs(Properties properties, String domainName, Vector<String> columns) {
		Vector<String> values = new Vector<String>();
		try {
			Criteria c = new Criteria(Column.getColumn(USERS, "DOMAIN_NAME"), domainName, 0, false);
			for (Map.Entry<Object, Object> e : properties.entrySet()) {
				c = c.and(new Criteria(Column.getColumn(USERS, e.getKey().toString()), e.getValue(), 0, false));
			}
			DataObject d = CommonUtil.getPersistence().get(USERS, c);
			Row row = d.isEmpty() ? null : d.getFirstRow(USERS);
			for (String col : columns) {
				Object v = row == null ? null : row.get(col);
				values.add(v == null ? "" : v.toString());
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Values of user " + properties + " not read", e);
			for (int i = values.size(); i < columns.size(); i++) {
				values.add("");
			}
		}
		return values;
	}

	/**
	 * Keeps the password just set for the user (stored encrypted) in the user's row, for the
	 * notifications that send it.
	 */
	public static void updatePassword(String domainName, String sid, String password) {
		try {
			DataObject d = CommonUtil.getPersistence().get(USERS, new Criteria(Column.getColumn(USERS, "SID_STRING"), sid, 0, false).and(new Criteria(Column.getColumn(USERS, "DOMAIN_NAME"), domainName, 0, false)));
			Iterator it = d.getRows(USERS);
			boolean changed = false;
			while (it.hasNext()) {
				Row r = (Row) it.next();
				r.set("PASSWORD", CommonUtil.encrypt(password));
				d.updateRow(r);
				changed = true;
			}
			if (changed) {
				CommonUtil.getPersistence().update(d);
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Password of " + sid + " not stored", e);
		}
	}

	/** Adds to the set every table that a column of the criteria belongs to. */
	public static void getAllTablesInvolvedInCriteria(Criteria criteria, Set<String> tableNames) {
		if (criteria == null) {
			return;
		}
		if (criteria.getColumn() != null && criteria.getColumn().getTableAlias() != null) {
			tableNames.add(criteria.getColumn().getTableAlias());
		}
		getAllTablesInvolvedInCriteria(criteria.getLeftCriteria(), tableNames);
		getAllTablesInvolvedInCriteria(criteria.getRightCriteria(), tableNames);
	}

	/** The values of a multi-valued custom attribute of the object (its rows in the attribute's table). */
	public static ArrayList<String> getCustomAttribMultiValueData(Long uniqueId, String tableName, String columnName, String uniqueColumn) {
		ArrayList<String> values = new ArrayList<String>();
		try {
			DataObject d = CommonUtil.getPersistence().get(tableName, new Criteria(Column.getColumn(tableName, uniqueColumn), uniqueId, 0));
			Iterator it = d.getRows(tableName);
			while (it.hasNext()) {
				Object v = ((Row) it.next()).get(columnName);
				if (v != null) {
					values.add(v.toString());
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Values of " + tableName + "." + columnName + " not read", e);
		}
		return values;
	}
}
