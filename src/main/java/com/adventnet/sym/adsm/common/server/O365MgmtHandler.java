package com.adventnet.sym.adsm.common.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.o365.O365RestAPIExecutor;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.manageengine.o365.server.authentication.account.RoleHandler;
import com.manageengine.o365.server.reports.ReportsActionHandler;
import com.manageengine.o365.server.restapi.RestAPIRequest;
import com.manageengine.o365.server.restapi.RestAPIUtil;
import com.manageengine.o365.server.restapi.RestMethod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Microsoft 365 tenants linked to the product (ADSMWAADDomainConfiguration: a linked tenant's
 * id WAAD_DOMAIN_ID, its name WAAD_TENANT_ID, administrator O365_TENANT and password
 * WAAD_TENANT_PASSWD; its domains in ADSMWAADDomains) and their accounts in the vendor's client
 * library (O365Accounts), the tenants' synced objects (O365Users, O365Groups), their licences
 * (ADSMWAADLicenses) and the management actions on their objects.
 */
public class O365MgmtHandler {

	private static final Logger LOGGER = Logger.getLogger("ADManagerLogger");
	private static final String TENANTS = "ADSMWAADDomainConfiguration";
	private static final String ACCOUNTS = "O365Accounts";
	private static final String GRAPH_USERS = "/v1.0/users/";

	private O365MgmtHandler() {
	}

	private static Row tenantRow(Criteria c) {
		try {
			DataObject d = DataAccess.get(TENANTS, c);
			return d.isEmpty() ? null : d.getFirstRow(TENANTS);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Linked tenants could not be read", e);
			return null;
		}
	}

	/**
	 * The id of the linked tenant named by its tenant name, administrator account or one of its
	 * domains; 0 when none is linked.
	 */
	public static Long getWaadDomainId(String tenantName) {
		if (tenantName == null || tenantName.trim().isEmpty()) {
			return Long.valueOf(0L);
		}
		Row r = tenantRow(new Criteria(Column.getColumn(TENANTS, "WAAD_TENANT_ID"), tenantName, QueryConstants.EQUAL, false)
				.or(new Criteria(Column.getColumn(TENANTS, "O365_TENANT"), tenantName, QueryConstants.EQUAL, false)));
		if (r != null) {
			return (Long) r.get("WAAD_DOMAIN_ID");
		}
		try {
			DataObject d = DataAccess.get("ADSMWAADDomains", new Criteria(Column.getColumn("ADSMWAADDomains", "DOMAIN_NAME"), tenantName, QueryConstants.EQUAL, false));
			if (!d.isEmpty()) {
				return (Long) d.getFirstValue("ADSMWAADDomains", "WAAD_DOMAIN_ID");
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Tenant domains could not be read", e);
		}
		return Long.valueOf(0L);
	}

	/** The tenant name of a linked tenant; null when there is none. */
	public static String getWaadTenantId(Long waadDomainId) {
		Row r = tenantRow(new Criteria(Column.getColumn(TENANTS, "WAAD_DOMAIN_ID"), waadDomainId, QueryConstants.EQUAL));
		return r == null ? null : (String) r.get("WAAD_TENANT_ID");
	}

	/** The client library's account of a linked tenant; null when it has none. */
	public static Long getOMPAccountIDFromWaadValue(Long waadDomainId) {
		try {
			DataObject d = DataAccess.get(ACCOUNTS, new Criteria(Column.getColumn(ACCOUNTS, "WAAD_DOMAIN_ID"), waadDomainId, QueryConstants.EQUAL));
			return d.isEmpty() ? null : (Long) d.getFirstValue(ACCOUNTS, "O365_ACCOUNT_ID");
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Accounts could not be read", e);
			return null;
		}
	}

	/** The linked tenant of a client library account; null when there is none. */
	public static Long getWaadAccountIDFromOMPValue(Long o365AccountId) {
		try {
			DataObject d = DataAccess.get(ACCOUNTS, new Criteria(Column.getColumn(ACCOUNTS, "O365_ACCOUNT_ID"), o365AccountId, QueryConstants.EQUAL));
			return d.isEmpty() ? null : (Long) d.getFirstValue(ACCOUNTS, "WAAD_DOMAIN_ID");
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Accounts could not be read", e);
			return null;
		}
	}

	/** The client library's accounts of the linked tenants: tenant id to account id (tenants without one left out). */
	public static Map<Long, Long> getO365AccountIdsFromWaadDomainIds(Collection<Long> waadDomainIds) {
		Map<Long, Long> map = new HashMap<Long, Long>();
		for (Long id : waadDomainIds) {
			Long account = getOMPAccountIDFromWaadValue(id);
			if (account != null) {
				map.put(id, account);
			}
		}
		return map;
	}

	/**
	 * The settings of a linked tenant (named as getWaadDomainId takes it) for a technician: the
	 * tenant row's columns, username (the tenant name Exchange Online and Graph take) and password
	 * (decrypted), SOURCE_ANCHOR (the AD attribute users are matched on) and O365_ACCOUNT_ID; null
	 * when the tenant is not linked or not the technician's.
	 */
	public static Properties getO365ConfigDataWithTenantId(String tenantName, Long loginId) {
		Long id = getWaadDomainId(tenantName);
		if (id == 0L || !checkM365TenantAuthorized(getWaadTenantId(id), loginId)) {
			return null;
		}
		Row r = tenantRow(new Criteria(Column.getColumn(TENANTS, "WAAD_DOMAIN_ID"), id, QueryConstants.EQUAL));
		Properties p = new Properties();
		for (String c : r.getColumns()) {
			if (r.get(c) != null) {
				p.put(c, r.get(c));
			}
		}
		p.put("username", r.get("WAAD_TENANT_ID"));
		Object pwd = r.get("WAAD_TENANT_PASSWD");
		p.put("password", pwd == null ? "" : CommonUtil.decrypt(pwd.toString()));
		if (p.get("O365_TENANT") == null) {
			p.put("O365_TENANT", r.get("WAAD_TENANT_ID"));
		}
		p.put("IS_DIR_SYNC_ENABLED", Boolean.TRUE.equals(r.get("IS_DIR_SYNC_ENABLED")));
		HashMap anchor = O365MgmtHandlerUtil.getImmutableIdDetails(id, "user");
		p.put("SOURCE_ANCHOR", anchor.get("ATTRIB_LDAP_NAME"));
		Long account = getOMPAccountIDFromWaadValue(id);
		if (account != null) {
			p.put("O365_ACCOUNT_ID", account);
		}
		return p;
	}

	/**
	 * Whether the technician may manage the tenant: the administrator may manage every linked
	 * tenant, a technician those mapped to it in ADMPUsersWAADAccountMapping.
	 */
	public static boolean checkM365TenantAuthorized(String tenantName, Long loginId) {
		Long id = getWaadDomainId(tenantName);
		if (id == 0L) {
			return false;
		}
		if (loginId == null || CommonUtil.ADMIN_LOGIN_ID.equals(loginId)) {
			return true;
		}
		return O365MgmtHandlerUtil.getAllDelegatedO365List(loginId).containsKey(id);
	}

	/** After a domain's sync: refreshes the users and groups of the tenants linked to it. */
	public static void updateDomainData(String domainName) {
		try {
			DataObject links = DataAccess.get("ADSMADVsM365Tenants", new Criteria(Column.getColumn("ADSMADVsM365Tenants", "AD_DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
			java.util.Iterator it = links.getRows("ADSMADVsM365Tenants");
			while (it.hasNext()) {
				String tenant = (String) ((Row) it.next()).get("WAAD_TENANT_ID");
				Long account = getOMPAccountIDFromWaadValue(getWaadDomainId(tenant));
				if (account != null) {
					ReportsActionHandler.runReports(new String[] { "ALL_USERS", "ALL_GROUPS" }, account, RoleHandler.getDefaultAdminUserId());
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Microsoft 365 objects of the tenants of " + domainName + " could not be refreshed", e);
		}
	}

	/** The synced Microsoft 365 user by object id, identity or user principal name; null when none. */
	public static Row getUserDetails(String idOrIdentity) {
		try {
			Criteria c = new Criteria(Column.getColumn("O365Users", "OBJECT_ID"), idOrIdentity, QueryConstants.EQUAL, false)
					.or(new Criteria(Column.getColumn("O365Users", "IDENTITY"), idOrIdentity, QueryConstants.EQUAL, false))
					.or(new Criteria(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"), idOrIdentity, QueryConstants.EQUAL, false));
			DataObject d = DataAccess.get("O365Users", c);
			return d.isEmpty() ? null : d.getFirstRow("O365Users");
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Microsoft 365 user " + idOrIdentity + " could not be read", e);
			return null;
		}
	}

	/** The Exchange Online identity (alias) of a synced user by object id; "" when unknown. */
	public static String getExchangeIdentityForObjectId(String objectId) {
		Row r = getUserDetails(objectId);
		return r == null || r.get("IDENTITY") == null ? "" : (String) r.get("IDENTITY");
	}

	/** The display name of a synced user or group by object id, for audit entries; the id itself when unknown. */
	public static String getDisplayNameForAudit(String objectId) {
		Row r = getUserDetails(objectId);
		if (r != null) {
			return (String) r.get("DISPLAY_NAME");
		}
		try {
			DataObject d = DataAccess.get("O365Groups", new Criteria(Column.getColumn("O365Groups", "OBJECT_ID"), objectId, QueryConstants.EQUAL, false));
			if (!d.isEmpty()) {
				return (String) d.getFirstValue("O365Groups", "DISPLAY_NAME");
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Microsoft 365 group " + objectId + " could not be read", e);
		}
		return objectId;
	}

	/**
	 * The resource key of a licence's display name (admp.o365.license.<part number in lower
	 * case>); the licence's part number comes from ADSMWAADLicenses when skuId is an id.
	 */
	public static String getDispNameForWAADAccountSKU(String skuId) {
		String part = skuId == null ? "" : skuId;
		try {
			DataObject d = DataAccess.get("ADSMWAADLicenses", new Criteria(Column.getColumn("ADSMWAADLicenses", "ACCOUNT_SKU_ID"), skuId, QueryConstants.EQUAL, false));
			if (!d.isEmpty() && d.getFirstValue("ADSMWAADLicenses", "LICENSE_NAME") != null) {
				part = (String) d.getFirstValue("ADSMWAADLicenses", "LICENSE_NAME");
			}
		} catch (Exception e) {
			LOGGER.log(Level.FINE, "Licence " + skuId + " could not be read", e);
		}
		int colon = part.indexOf(':');
		return "admp.o365.license." + (colon < 0 ? part : part.substring(colon + 1)).toLowerCase(Locale.ROOT);
	}

	/** The resource key of a service plan's display name (admp.o365.service_plan.<name in lower case>). */
	public static String getDisplayNameForWAADServicePlan(String servicePlanName) {
		return "admp.o365.service_plan." + (servicePlanName == null ? "" : servicePlanName.toLowerCase(Locale.ROOT));
	}

	/** "n of m available" for a licence of the tenant (ADSMWAADLicenses), localised; "" when unknown. */
	public static String getLicenseAvailabilityText(String skuId, AdventNetResourceBundle rb, String tenantName) {
		try {
			Criteria c = new Criteria(Column.getColumn("ADSMWAADLicenses", "ACCOUNT_SKU_ID"), skuId, QueryConstants.EQUAL, false)
					.and(new Criteria(Column.getColumn("ADSMWAADLicenses", "WAAD_TENANT_ID"), tenantName, QueryConstants.EQUAL, false));
			DataObject d = DataAccess.get("ADSMWAADLicenses", c);
			if (d.isEmpty()) {
				return "";
			}
			Row r = d.getFirstRow("ADSMWAADLicenses");
			int enabled = r.get("ENABLED_UNITS") == null ? 0 : ((Number) r.get("ENABLED_UNITS")).intValue();
			int consumed = r.get("CONSUMED_UNITS") == null ? 0 : ((Number) r.get("CONSUMED_UNITS")).intValue();
			String available = String.valueOf(Math.max(0, enabled - consumed));
			return rb == null ? available + " / " + enabled : java.text.MessageFormat.format(rb.getString("admp.o365.license.available_of_total"), available, String.valueOf(enabled));
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Licence " + skuId + " could not be read", e);
			return "";
		}
	}

	/** The help page of a Microsoft 365 management report. */
	public static String getHelpLink(int reportId) {
		return "help/m365-management.html#report-" + reportId;
	}

	/**
	 * The criteria on synced AD users for the selected OUs: users under a selected OU (directly in
	 * it with excludeChildOU) and not under an unselected one, limited to the technician's OUs
	 * (authOUList, when given). Null when nothing is selected or allowed.
	 */
	public static Criteria getAuthentictedOUCriteria(JSONArray selectedOUs, JSONArray unSelectedOUs, ArrayList authOUList, Boolean excludeChildOU) {
		String t = "ADSMUserGeneralDetails";
		Criteria in = null;
		for (int i = 0; selectedOUs != null && i < selectedOUs.length(); i++) {
			String ou = selectedOUs.getString(i);
			if (authOUList != null && !authOUList.isEmpty() && !underAny(ou, authOUList)) {
				continue;
			}
			Criteria c = Boolean.TRUE.equals(excludeChildOU) ? new Criteria(Column.getColumn(t, "OU_DN_NAME"), ou, QueryConstants.EQUAL, false)
					: new Criteria(Column.getColumn(t, "DISTINGUISHED_NAME"), "," + ou, QueryConstants.ENDS_WITH, false);
			in = in == null ? c : in.or(c);
		}
		if (in == null && authOUList != null) {
			for (Object ou : authOUList) {
				Criteria c = new Criteria(Column.getColumn(t, "DISTINGUISHED_NAME"), "," + ou, QueryConstants.ENDS_WITH, false);
				in = in == null ? c : in.or(c);
			}
		}
		for (int i = 0; in != null && unSelectedOUs != null && i < unSelectedOUs.length(); i++) {
			in = in.and(new Criteria(Column.getColumn(t, "DISTINGUISHED_NAME"), "*," + unSelectedOUs.getString(i), QueryConstants.NOT_LIKE, false));
		}
		return in;
	}

	private static boolean underAny(String ou, List authOUs) {
		for (Object a : authOUs) {
			String s = String.valueOf(a).toLowerCase(Locale.ROOT);
			String o = ou.toLowerCase(Locale.ROOT);
			if (o.equals(s) || o.endsWith("," + s)) {
				return true;
			}
		}
		return false;
	}

	private static JSONArray graphList(Long account, String relative) throws Exception {
		RestAPIRequest r = RestAPIUtil.getRestAPIRequest("USERS", account);
		if (r == null) {
			return new JSONArray();
		}
		r.setUrl(r.getEndpoint() + relative);
		JSONArray v = r.execute(r.getTokenClass().getToken(r.getEndpoint())).optJSONArray("value");
		return v == null ? new JSONArray() : v;
	}

	/**
	 * The assignments of the enterprise applications (inputDetails applicationIds: their service
	 * principal ids) of the account's tenant, for an access certification campaign: each
	 * {OBJECT_GUID, OBJECT_NAME, ASSIGNMENT_ID, APPLICATION_ID, APPLICATION_NAME, OWNER_GUIDS}.
	 */
	public static ArrayList<Map<String, String>> getACCO365ApplicationAssignments(Long createdBy, String m365Account, HashMap inputDetails, Object accObject) {
		ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Long account = getOMPAccountIDFromWaadValue(getWaadDomainId(m365Account));
		if (account == null || !checkM365TenantAuthorized(m365Account, createdBy)) {
			return list;
		}
		try {
			for (Object appId : (List) inputDetails.get("applicationIds")) {
				JSONArray assignments = graphList(account, "/v1.0/servicePrincipals/" + appId + "/appRoleAssignedTo");
				for (int i = 0; i < assignments.length(); i++) {
					JSONObject a = assignments.getJSONObject(i);
					Map<String, String> m = new HashMap<String, String>();
					m.put("OBJECT_GUID", a.optString("principalId"));
					m.put("OBJECT_NAME", getDisplayNameForAudit(a.optString("principalId")));
					m.put("ASSIGNMENT_ID", a.optString("id"));
					m.put("APPLICATION_ID", String.valueOf(appId));
					m.put("APPLICATION_NAME", a.optString("resourceDisplayName"));
					m.put("OWNER_GUIDS", "");
					list.add(m);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Application assignments of " + m365Account + " could not be read", e);
		}
		return list;
	}

	/**
	 * The assignments of the directory roles (inputDetails roleTemplateIds) of the account's tenant,
	 * for an access certification campaign: each {OBJECT_GUID, OBJECT_NAME, ASSIGNMENT_ID,
	 * ROLE_TEMPLATE_ID, ROLE_NAME, IS_PRIVILEGED, ASSIGNMENT_TYPE, DIRECTORY_SCOPE_ID}.
	 */
	public static ArrayList<Map<String, String>> getACCO365RoleAssignments(Long createdBy, String m365Account, HashMap inputDetails, Object accObject) {
		ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Long account = getOMPAccountIDFromWaadValue(getWaadDomainId(m365Account));
		if (account == null || !checkM365TenantAuthorized(m365Account, createdBy)) {
			return list;
		}
		try {
			Map<String, JSONObject> roles = new HashMap<String, JSONObject>();
			JSONArray defs = graphList(account, "/v1.0/roleManagement/directory/roleDefinitions");
			for (int i = 0; i < defs.length(); i++) {
				roles.put(defs.getJSONObject(i).getString("id"), defs.getJSONObject(i));
			}
			for (Object roleId : (List) inputDetails.get("roleTemplateIds")) {
				for (HashMap<String, String> a : O365RestAPIExecutor.getO365PrivilegedRoleAssignment(getWaadTenantId(getWaadDomainId(m365Account)), String.valueOf(roleId), null, true)) {
					JSONObject role = roles.get(String.valueOf(roleId));
					Map<String, String> m = new HashMap<String, String>();
					m.put("OBJECT_GUID", a.get("OBJECT_GUID"));
					m.put("OBJECT_NAME", a.get("DISPLAY_NAME"));
					m.put("ASSIGNMENT_ID", a.get("ASSIGNMENT_ID"));
					m.put("ROLE_TEMPLATE_ID", String.valueOf(roleId));
					m.put("ROLE_NAME", role == null ? String.valueOf(roleId) : role.optString("displayName"));
					m.put("IS_PRIVILEGED", String.valueOf(role == null || role.optBoolean("isPrivileged", true)));
					m.put("ASSIGNMENT_TYPE", "active");
					m.put("DIRECTORY_SCOPE_ID", a.get("DIRECTORY_SCOPE_ID"));
					list.add(m);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Role assignments of " + m365Account + " could not be read", e);
		}
		return list;
	}

	/**
	 * One management action of the risk reports on a Microsoft 365 object (inputParams action:
	 * deleteUser, blockUser, unblockUser, enableMFA, removeAllRoles, removeAllLicenses, deleteGroup)
	 * of the tenant (inputParams o365DomainId, else domainName); the localised outcome. Objects
	 * outside the technician's delegation (authorizedObjects, when given) are refused.
	 */
	public static String mgmtAction(Long loginId, String domainName, String objectId, String displayName, Hashtable inputParams, Hashtable auditInfo, DataObject auditDataObj, HashSet<String> authorizedObjects, AdventNetResourceBundle rb) {
		if (authorizedObjects != null && !authorizedObjects.isEmpty() && !authorizedObjects.contains(objectId)) {
			return rb.getString("admp.common.statmsg.not_authorized");
		}
		Object domainId = inputParams.get("o365DomainId");
		Long waadDomainId = domainId instanceof Long ? (Long) domainId : getWaadDomainId(domainName);
		String tenant = getWaadTenantId(waadDomainId);
		Long account = getOMPAccountIDFromWaadValue(waadDomainId);
		String action = String.valueOf(inputParams.get("action"));
		if (tenant == null || account == null) {
			return rb.getString("admp.o365.tenant_not_configured");
		}
		try {
			RestAPIRequest r = RestAPIUtil.getRestAPIRequest("USERS", account);
			String token = r.getTokenClass().getToken(r.getEndpoint());
			switch (action) {
			case "deleteUser":
				send(r, token, RestMethod.DELETE, GRAPH_USERS + objectId, null);
				return rb.getString("admp.admin.custom_settgs.del_policy.delete_o365_account_success");
			case "blockUser":
			case "unblockUser":
				send(r, token, RestMethod.PATCH, GRAPH_USERS + objectId, new JSONObject().put("accountEnabled", action.equals("unblockUser")));
				return rb.getString(action.equals("blockUser") ? "admp.admin.custom_settgs.dis_policy.block_o365_user_success" : "admp.admin.custom_settgs.dis_policy.unblock_o365_user_success");
			case "enableMFA":
				send(r, token, RestMethod.PATCH, "/beta/users/" + objectId + "/authentication/requirements", new JSONObject().put("perUserMfaState", "enforced"));
				return rb.getString("admp.admin.custom_settgs.dis_policy.o365_enable_mfa_success");
			case "removeAllRoles": {
				r.setUrl(r.getEndpoint() + "/v1.0/roleManagement/directory/roleAssignments?$filter=principalId%20eq%20'" + objectId + "'");
				r.setType(RestMethod.GET);
				r.setPayload(null);
				JSONArray assignments = r.execute(token).optJSONArray("value");
				for (int i = 0; assignments != null && i < assignments.length(); i++) {
					send(r, token, RestMethod.DELETE, "/v1.0/roleManagement/directory/roleAssignments/" + assignments.getJSONObject(i).getString("id"), null);
				}
				return rb.getString("admp.risk.management.dis_policy.remove_from_all_o365_roles_success");
			}
			case "removeAllLicenses": {
				r.setUrl(r.getEndpoint() + GRAPH_USERS + objectId);
				r.setType(RestMethod.GET);
				r.setPayload(null);
				JSONArray assigned = r.execute(token).optJSONArray("assignedLicenses");
				JSONArray remove = new JSONArray();
				for (int i = 0; assigned != null && i < assigned.length(); i++) {
					remove.put(assigned.getJSONObject(i).getString("skuId"));
				}
				send(r, token, RestMethod.POST, GRAPH_USERS + objectId + "/assignLicense", new JSONObject().put("addLicenses", new JSONArray()).put("removeLicenses", remove));
				return rb.getString("admp.risk.management.dis_policy.remove_from_all_o365_licenses_success");
			}
			case "deleteGroup":
				send(r, token, RestMethod.DELETE, "/v1.0/groups/" + objectId, null);
				return rb.getString("admp.admin.custom_settgs.dis_policy.o365_group_deleted");
			default:
				return rb.getString("admp.mgmt.gpo_mgmt_some_err_occ");
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Action " + action + " on " + objectId + " failed", e);
			return String.valueOf(e.getMessage());
		}
	}

	private static void send(RestAPIRequest r, String token, RestMethod method, String relative, JSONObject payload) throws Exception {
		r.setUrl(r.getEndpoint() + relative);
		r.setType(method);
		r.setPayload(payload == null ? null : com.google.gson.JsonParser.parseString(payload.toString()).getAsJsonObject());
		r.execute(token);
	}
}
