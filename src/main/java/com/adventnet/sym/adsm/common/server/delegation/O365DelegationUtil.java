package com.adventnet.sym.adsm.common.server.delegation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Microsoft 365 side of the delegation: which tenants, verified domains and objects a
 * technician may manage (ADMPUsersWAADAccountMapping; ADMPAuthObject), and the OU restriction,
 * which limits a tenant's objects to those synced from the technician's OUs of the AD domain linked
 * to the tenant (an object's IMMUTABLE_ID is its AD object's GUID, Base64).
 */
public class O365DelegationUtil {

	private static Logger logger = Logger.getLogger(O365DelegationUtil.class.getName());

	/** The GUID (as the sync writes it) that a Base64 immutable id holds; the text unchanged when it holds none. */
	public static String decodeImmutableId(String immutableId) {
		try {
			byte[] b = Base64.getDecoder().decode(immutableId);
			if (b.length != 16) {
				return immutableId;
			}
			ByteBuffer buffer = ByteBuffer.allocate(16);
			buffer.put(new byte[] {b[3], b[2], b[1], b[0], b[5], b[4], b[7], b[6]});
			buffer.put(b, 8, 8);
			buffer.flip();
			return new UUID(buffer.getLong(), buffer.getLong()).toString().toUpperCase();
		} catch (IllegalArgumentException e) {
			return immutableId;
		}
	}

	private static String encodeGuid(String guid) {
		UUID uuid = UUID.fromString(guid.replace("{", "").replace("}", ""));
		ByteBuffer buffer = ByteBuffer.allocate(16);
		buffer.putLong(uuid.getMostSignificantBits());
		buffer.putLong(uuid.getLeastSignificantBits());
		byte[] b = buffer.array();
		byte[] ms = {b[3], b[2], b[1], b[0], b[5], b[4], b[7], b[6], b[8], b[9], b[10], b[11], b[12], b[13], b[14], b[15]};
		return Base64.getEncoder().encodeToString(ms);
	}

	/** Whether the technician's objects of the tenant are limited to his OUs. */
	public static boolean getApplyOURestriction(Long loginId, String tenant, String objectType) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADMPUsersWAADAccountMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ADMPUsersWAADAccountMapping", "WAAD_TENANT_ID"), tenant, QueryConstants.EQUAL, false));
			DataObject dataObject = CommonUtil.getPersistence().get("ADMPUsersWAADAccountMapping", criteria);
			Iterator it = dataObject.getRows("ADMPUsersWAADAccountMapping");
			while (it.hasNext()) {
				if (Boolean.TRUE.equals(((Row) it.next()).get("APPLY_OU_RESTRICTION"))) {
					return true;
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the delegation of " + loginId + " in " + tenant, e);
		}
		return false;
	}

	/** The product action of a Microsoft 365 task (the actionTable's ACTION_ID of the row whose column holds the task), or null. */
	public static Long getActionId(Long taskId, String actionTable, String column) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(actionTable, new Criteria(Column.getColumn(actionTable, column), taskId, QueryConstants.EQUAL));
			return dataObject.isEmpty() ? null : (Long) dataObject.getFirstRow(actionTable).get("ACTION_ID");
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the action of task " + taskId, e);
			return null;
		}
	}

	private static String getLinkedADDomain(String tenant) {
		Properties props = DomainInfoCache.getInstance().getWAADDomainProperties(tenant);
		return props == null ? null : (String) props.get("AD_DOMAIN_NAME");
	}

	/** The technician's OUs (OU DN to "exclude child OUs") in the AD domain linked to the tenant; none when he may not do the action there. */
	public static HashMap getAuthorizedOUMap(Long loginId, String tenant, Long actionId) {
		String domainName = getLinkedADDomain(tenant);
		return domainName == null || (actionId != null && !HelpdeskUtil.getActionIds(loginId, domainName).contains(actionId)) ? new HashMap() : HelpdeskUtil.getOUMap(loginId, domainName);
	}

	/** The technician's OUs for the action in the domain. */
	public static HashMap getAuthorizedOUMap(Long loginId, Long actionId, String domainName, ADMPAuthObject authObject) {
		return HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, actionId, authObject);
	}

	/** The technician's OUs in the AD domain linked to the tenant. */
	public static ArrayList getAuthorizedOUList(ADMPAuthObject authObject, String tenant) {
		String domainName = getLinkedADDomain(tenant);
		return domainName == null ? new ArrayList() : HelpdeskUtil.getOUList(domainName, authObject.getLoginId());
	}

	/**
	 * Limits the query to the table's objects synced from the OUs (users by their IMMUTABLE_ID);
	 * without OUs nothing matches.
	 */
	public static void addOURestrictionToQuery(ArrayList authOUList, Object unused1, Object unused2, boolean isExcludeChild, Long waadDomainId, SelectQuery query, String objectType, String tableName) {
		try {
			ArrayList<String> immutableIds = new ArrayList<String>();
			Properties props = DomainInfoCache.getInstance().getWAADDomainProperties(String.valueOf(waadDomainId));
			String domainName = props == null ? null : (String) props.get("AD_DOMAIN_NAME");
			if (domainName != null && authOUList != null) {
				String adTable = "group".equalsIgnoreCase(objectType) ? "ADSMGroupGeneralDetails" : "ADSMUserGeneralDetails";
				for (Object ou : authOUList) {
					Criteria inOU = new Criteria(Column.getColumn(adTable, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false).and(new Criteria(Column.getColumn(adTable, "DISTINGUISHED_NAME"), "," + ou, QueryConstants.ENDS_WITH, false));
					Iterator it = CommonUtil.getPersistence().get(adTable, inOU).getRows(adTable);
					while (it.hasNext()) {
						Object guid = ((Row) it.next()).get("OBJECT_GUID");
						if (guid != null) {
							immutableIds.add(encodeGuid(guid.toString()));
						}
					}
				}
			}
			Criteria restriction = new Criteria(Column.getColumn(tableName, "IMMUTABLE_ID"), immutableIds.isEmpty() ? new Object[] {""} : immutableIds.toArray(), QueryConstants.IN);
			query.setCriteria(query.getCriteria() == null ? restriction : query.getCriteria().and(restriction));
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot limit the query to the OUs", e);
			Criteria none = new Criteria(Column.getColumn(tableName, "IMMUTABLE_ID"), new Object[] {""}, QueryConstants.IN);
			query.setCriteria(query.getCriteria() == null ? none : query.getCriteria().and(none));
		}
	}

	/**
	 * The tenant's objects in the verified domains given (users by USER_PRINCIPAL_NAME, groups by
	 * EMAIL_ADDRESS); null when the list is empty (all domains).
	 */
	public static Criteria getO365DelegatedDomainCrit(ArrayList delegatedDomains, Long waadDomainId, String objectType, String tableName) {
		if (delegatedDomains == null || delegatedDomains.isEmpty()) {
			return null;
		}
		String column = "group".equalsIgnoreCase(objectType) ? "EMAIL_ADDRESS" : "USER_PRINCIPAL_NAME";
		Criteria criteria = null;
		for (Object domain : delegatedDomains) {
			Criteria one = new Criteria(Column.getColumn(tableName, column), "@" + domain, QueryConstants.ENDS_WITH, false);
			criteria = criteria == null ? one : criteria.or(one);
		}
		return criteria;
	}

	/** The ids (OBJECT_ID) of the tenant's objects of the type the technician may act on for the action. */
	public static HashSet<String> getAuthorizedM365ObjectList(Long loginId, String tenant, String objectType, Long actionId, ADMPAuthObject authObject) {
		Properties props = DomainInfoCache.getInstance().getWAADDomainProperties(tenant);
		return getAuthorizedM365ObjectList(loginId, props == null ? null : (Long) props.get("WAAD_DOMAIN_ID"), objectType, actionId, authObject);
	}

	public static HashSet<String> getAuthorizedM365ObjectList(Long loginId, Long waadDomainId, String objectType, Long actionId, ADMPAuthObject authObject) {
		HashSet<String> ids = new HashSet<String>();
		try {
			Properties props = DomainInfoCache.getInstance().getWAADDomainProperties(String.valueOf(waadDomainId));
			if (props == null) {
				return ids;
			}
			String tenant = (String) props.get("WAAD_TENANT_ID");
			String table = "group".equalsIgnoreCase(objectType) ? "O365Groups" : "O365Users";
			SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable(table));
			query.addSelectColumn(Column.getColumn(table, "*"));
			// the Microsoft 365 tables hold the tenant's account of the client library (O365Accounts)
			Long account = O365MgmtHandler.getOMPAccountIDFromWaadValue(waadDomainId);
			if (account == null) {
				return ids;
			}
			query.setCriteria(new Criteria(Column.getColumn(table, "O365_ACCOUNT_ID"), account, QueryConstants.EQUAL));
			Criteria domainCrit = getO365DelegatedDomainCrit(authObject.getDelegatedIamAppDomains(tenant, new int[] {3}), waadDomainId, objectType, table);
			if (domainCrit != null) {
				query.setCriteria(query.getCriteria().and(domainCrit));
			}
			if (authObject.getApplyOURestriction(tenant, objectType)) {
				String adDomain = getLinkedADDomain(tenant);
				ArrayList ouList = (actionId == null || adDomain == null) ? getAuthorizedOUList(authObject, tenant) : new ArrayList(getAuthorizedOUMap(loginId, actionId, adDomain, authObject).keySet());
				addOURestrictionToQuery(ouList, null, null, false, waadDomainId, query, objectType, table);
			}
			Iterator it = CommonUtil.getPersistence().get(query).getRows(table);
			while (it.hasNext()) {
				Object id = ((Row) it.next()).get("OBJECT_ID");
				if (id != null) {
					ids.add(id.toString());
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the delegated objects of " + loginId, e);
		}
		return ids;
	}
}
