package com.adventnet.sym.adsm.common.server.o365;

import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.google.gson.JsonParser;
import com.manageengine.o365.server.restapi.RestAPIRequest;
import com.manageengine.o365.server.restapi.RestAPIUtil;
import com.manageengine.o365.server.restapi.RestMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Microsoft 365 changes and reads through Microsoft Graph: the tenant (its name, as the linked
 * tenants in ADSMWAADDomainConfiguration give it) is reached through its Microsoft 365 account of
 * the vendor's client library, which signs the requests in. Messages returned are resource keys
 * (o365.mgmt.common.success on success) or Graph's error text; the JSON-returning calls give Graph's
 * answer or {error: {message}}.
 */
public class O365RestAPIExecutor {

	private static final Logger LOGGER = Logger.getLogger("ADManagerLogger");
	private static final String SUCCESS = "o365.mgmt.common.success";
	private static final String FAILED = "admp.mgmt.gpo_mgmt_some_err_occ";
	private static final Long ADD_TO_GROUP = Long.valueOf(74L);

	private O365RestAPIExecutor() {
	}

	/** A Graph call failed: Graph's message. */
	private static final class GraphException extends Exception {
		private static final long serialVersionUID = 1L;

		GraphException(String message) {
			super(message);
		}
	}

	private static Long accountOf(String tenantId) throws GraphException {
		Long waadDomainId = O365MgmtHandler.getWaadDomainId(tenantId);
		Long account = waadDomainId == null || waadDomainId == 0L ? null : O365MgmtHandler.getOMPAccountIDFromWaadValue(waadDomainId);
		if (account == null) {
			throw new GraphException("admp.o365.tenant_not_configured");
		}
		return account;
	}

	/** Sends one call of the account: method, URL relative to the Graph address, payload (or null). */
	private static JSONObject call(Long o365AccountId, RestMethod method, String relativeUrl, JSONObject payload) throws GraphException {
		RestAPIRequest request = RestAPIUtil.getRestAPIRequest("USERS", o365AccountId);
		if (request == null) {
			throw new GraphException("admp.o365.tenant_not_configured");
		}
		request.setUrl(request.getEndpoint() + relativeUrl);
		request.setType(method);
		if (payload != null) {
			request.setPayload(JsonParser.parseString(payload.toString()).getAsJsonObject());
		}
		try {
			return request.execute(request.getTokenClass().getToken(request.getEndpoint()));
		} catch (Exception e) {
			throw new GraphException(String.valueOf(e.getMessage()));
		}
	}

	private static JSONObject call(String tenantId, RestMethod method, String relativeUrl, JSONObject payload) throws GraphException {
		return call(accountOf(tenantId), method, relativeUrl, payload);
	}

	private static String errorJson(String message) {
		return new JSONObject().put("error", new JSONObject().put("message", message)).toString();
	}

	private static JSONArray values(JSONObject answer) {
		JSONArray v = answer.optJSONArray("value");
		return v == null ? new JSONArray() : v;
	}

	/** Creates a user of the tenant from the Graph user payload; Graph's user, or {error: {message}}. */
	public static JSONObject createNewM365User(String tenantId, JSONObject userPayload) {
		try {
			return call(tenantId, RestMethod.POST, "/v1.0/users", userPayload);
		} catch (GraphException e) {
			return new JSONObject(errorJson(e.getMessage()));
		}
	}

	/**
	 * Updates a user's properties; "" when done, else {IS_ERROR: true, MESSAGE: Graph's text} as
	 * JSON text.
	 */
	public static String updateM365User(String tenantId, String objectId, JSONObject properties) {
		try {
			call(tenantId, RestMethod.PATCH, "/v1.0/users/" + objectId, properties);
			return "";
		} catch (GraphException e) {
			return new JSONObject().put("IS_ERROR", true).put("MESSAGE", e.getMessage()).toString();
		}
	}

	/**
	 * Adds (action 74) or removes (any other action) the object as a member of the group; "" when
	 * done, else {error: {message}} as JSON text.
	 */
	public static String addRemoveGroupMembers(Long actionToPerform, String tenantId, String groupId, String objectId, AdventNetResourceBundle rb) {
		try {
			if (ADD_TO_GROUP.equals(actionToPerform)) {
				JSONObject ref = new JSONObject().put("@odata.id", "https://graph.microsoft.com/v1.0/directoryObjects/" + objectId);
				call(tenantId, RestMethod.POST, "/v1.0/groups/" + groupId + "/members/$ref", ref);
			} else {
				call(tenantId, RestMethod.DELETE, "/v1.0/groups/" + groupId + "/members/" + objectId + "/$ref", null);
			}
			return "";
		} catch (GraphException e) {
			return errorJson(e.getMessage());
		}
	}

	/** Adds the user to each security group (ids); "" when all were done, else the groups' errors joined. */
	public static String addUserToO365SecurityGroups(String tenantId, String objectId, ArrayList<String> groupIds, AdventNetResourceBundle rb) {
		StringBuilder errors = new StringBuilder();
		for (String groupId : groupIds) {
			String r = addRemoveGroupMembers(ADD_TO_GROUP, tenantId, groupId, objectId, rb);
			if (!r.isEmpty()) {
				String m = new JSONObject(r).getJSONObject("error").optString("message");
				errors.append(errors.length() > 0 ? " " : "").append(rb == null ? m : rb.getString(m));
			}
		}
		return errors.toString();
	}

	/**
	 * Removes the member (its object id) from the team's channel, when the channel is one of the
	 * selected channels (channel id to name; any channel when none are given); "" when done, else
	 * {error: {message}} as JSON text.
	 */
	public static String removeTeamChannelMembers(String tenantId, String channelId, String teamId, String memberObjectId, HashMap<String, String> selectedChannels) {
		try {
			if (selectedChannels != null && !selectedChannels.isEmpty() && !selectedChannels.containsKey(channelId)) {
				return "";
			}
			JSONArray members = values(call(tenantId, RestMethod.GET, "/v1.0/teams/" + teamId + "/channels/" + encode(channelId) + "/members", null));
			for (int i = 0; i < members.length(); i++) {
				JSONObject m = members.getJSONObject(i);
				if (memberObjectId.equalsIgnoreCase(m.optString("userId"))) {
					call(tenantId, RestMethod.DELETE, "/v1.0/teams/" + teamId + "/channels/" + encode(channelId) + "/members/" + m.getString("id"), null);
				}
			}
			return "";
		} catch (GraphException e) {
			return errorJson(e.getMessage());
		}
	}

	private static String encode(String s) {
		try {
			return java.net.URLEncoder.encode(s, "UTF-8").replace("+", "%20");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Sets the user's per-user multi-factor state (enabled, enforced, disabled); the outcome's message. */
	public static String updatePerUserMFAState(String tenantId, String objectId, String state, AdventNetResourceBundle rb) {
		try {
			call(tenantId, RestMethod.PATCH, "/beta/users/" + objectId + "/authentication/requirements", new JSONObject().put("perUserMfaState", state));
			return rb == null ? SUCCESS : rb.getString(SUCCESS);
		} catch (GraphException e) {
			return e.getMessage();
		}
	}

	/** Cancels the meetings the user organises from now on; success key or the error's key. */
	public static String cancelMeetings(String upn, String tenantId, AdventNetResourceBundle rb) {
		try {
			String path = "/v1.0/users/" + encode(upn) + "/events";
			String now = java.time.LocalDateTime.now(java.time.ZoneOffset.UTC).format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
			JSONArray events = new JSONArray();
			for (String url = path; url != null;) {
				JSONObject page = call(tenantId, RestMethod.GET, url, null);
				JSONArray v = values(page);
				for (int i = 0; i < v.length(); i++) {
					events.put(v.get(i));
				}
				String next = page.optString("@odata.nextLink", null);
				url = next == null || next.indexOf("/v1.0/") < 0 ? null : next.substring(next.indexOf("/v1.0/"));
			}
			for (int i = 0; i < events.length(); i++) {
				JSONObject e = events.getJSONObject(i);
				JSONObject start = e.optJSONObject("start");
				// A series that began earlier is upcoming while its recurrence has not ended.
				JSONObject range = e.optJSONObject("recurrence") == null ? null : e.getJSONObject("recurrence").optJSONObject("range");
				boolean upcoming = start != null && start.optString("dateTime").compareTo(now) >= 0
						|| range != null && (!"endDate".equals(range.optString("type")) || range.optString("endDate").compareTo(now.substring(0, 10)) >= 0);
				if (!e.optBoolean("isCancelled") && e.optBoolean("isOrganizer") && upcoming) {
					call(tenantId, RestMethod.POST, path + "/" + e.getString("id") + "/cancel", new JSONObject().put("comment", ""));
				}
			}
			return rb == null ? SUCCESS : rb.getString(SUCCESS);
		} catch (GraphException e) {
			return FAILED;
		}
	}

	/** Signs the user out of every session (revokes refresh tokens); success text or the error. */
	public static String revokeRefreshToken(String upn, String tenantId, String objectId, Long waadDomainId, AdventNetResourceBundle rb) {
		try {
			call(tenantId, RestMethod.POST, "/v1.0/users/" + (objectId == null || objectId.isEmpty() ? upn : objectId) + "/revokeSignInSessions", new JSONObject());
			return rb == null ? "admp.common.text.success" : rb.getString("admp.common.text.success");
		} catch (GraphException e) {
			return e.getMessage();
		}
	}

	/** Removes the user from every team it is a member of; success text or the error. */
	public static String removeFromAllTeams(String tenantId, String objectId, Long waadDomainId, AdventNetResourceBundle rb) {
		try {
			JSONArray teams = values(call(tenantId, RestMethod.GET, "/v1.0/users/" + objectId + "/joinedTeams", null));
			for (int i = 0; i < teams.length(); i++) {
				call(tenantId, RestMethod.DELETE, "/v1.0/groups/" + teams.getJSONObject(i).getString("id") + "/members/" + objectId + "/$ref", null);
			}
			return rb == null ? SUCCESS : rb.getString(SUCCESS);
		} catch (GraphException e) {
			return e.getMessage();
		}
	}

	/**
	 * The directory roles of the account's tenant that are privileged: Graph's role definitions,
	 * each with templateId (the role's id), displayName and description.
	 */
	public static JSONArray getO365PrivilegedRoles(Long o365AccountId) {
		JSONArray roles = new JSONArray();
		try {
			JSONArray all = values(call(o365AccountId, RestMethod.GET, "/v1.0/roleManagement/directory/roleDefinitions", null));
			for (int i = 0; i < all.length(); i++) {
				JSONObject r = all.getJSONObject(i);
				if (r.optBoolean("isPrivileged", true)) {
					roles.put(new JSONObject().put("templateId", r.optString("templateId", r.getString("id"))).put("displayName", r.optString("displayName"))
							.put("description", r.optString("description")));
				}
			}
		} catch (GraphException e) {
			LOGGER.log(Level.WARNING, "Roles of account {0} could not be read: {1}", new Object[] { o365AccountId, e.getMessage() });
		}
		return roles;
	}

	/**
	 * The assignments of a directory role (of the assignment type, active or eligible): each
	 * {OBJECT_GUID: the principal's id, ASSIGNMENT_ID, ROLE_ID, DIRECTORY_SCOPE_ID, and with
	 * withNames the principal's DISPLAY_NAME and USER_PRINCIPAL_NAME}.
	 */
	public static ArrayList<HashMap<String, String>> getO365PrivilegedRoleAssignment(String tenantId, String roleId, String assignmentType, boolean withNames) {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		try {
			JSONArray all = values(call(tenantId, RestMethod.GET, "/v1.0/roleManagement/directory/roleAssignments?$filter=roleDefinitionId%20eq%20'" + roleId + "'", null));
			for (int i = 0; i < all.length(); i++) {
				JSONObject a = all.getJSONObject(i);
				if (assignmentType != null && !a.optString("assignmentType", "active").equalsIgnoreCase(assignmentType)) {
					continue;
				}
				HashMap<String, String> m = new HashMap<String, String>();
				m.put("OBJECT_GUID", a.getString("principalId"));
				m.put("ASSIGNMENT_ID", a.getString("id"));
				m.put("ROLE_ID", roleId);
				m.put("DIRECTORY_SCOPE_ID", a.optString("directoryScopeId", "/"));
				if (withNames) {
					try {
						JSONObject p = call(tenantId, RestMethod.GET, "/v1.0/directoryObjects/" + a.getString("principalId"), null);
						m.put("DISPLAY_NAME", p.optString("displayName"));
						m.put("USER_PRINCIPAL_NAME", p.optString("userPrincipalName"));
					} catch (GraphException e) {
						m.put("DISPLAY_NAME", a.getString("principalId"));
					}
				}
				list.add(m);
			}
		} catch (GraphException e) {
			LOGGER.log(Level.WARNING, "Assignments of role {0} could not be read: {1}", new Object[] { roleId, e.getMessage() });
		}
		return list;
	}

	/** The assignments keyed by their principal's id. */
	public static Map<String, Map<String, String>> getO365PrivilegedRoleAssignmentMap(List<HashMap<String, String>> assignments) {
		Map<String, Map<String, String>> map = new HashMap<String, Map<String, String>>();
		for (HashMap<String, String> a : assignments) {
			map.put(a.get("OBJECT_GUID"), a);
		}
		return map;
	}

	/**
	 * Removes a role assignment (its id) of the principal; the success text, or "error" when it
	 * could not be removed.
	 */
	public static String removeO365RoleAssignment(String tenantId, String assignmentId, String roleId, String principalId, String assignmentType, String directoryScopeId, AdventNetResourceBundle rb) {
		try {
			call(tenantId, RestMethod.DELETE, "/v1.0/roleManagement/directory/roleAssignments/" + assignmentId, null);
			return rb == null ? SUCCESS : rb.getString(SUCCESS);
		} catch (GraphException e) {
			LOGGER.log(Level.WARNING, "Role assignment {0} of {1} could not be removed: {2}", new Object[] { assignmentId, principalId, e.getMessage() });
			return "error";
		}
	}

	/** Removes an enterprise application's assignment of the principal; the success text or the error. */
	public static String removeO365ApplicationAssignment(String tenantId, String assignmentId, String applicationId, String principalId, AdventNetResourceBundle rb) {
		try {
			call(tenantId, RestMethod.DELETE, "/v1.0/servicePrincipals/" + applicationId + "/appRoleAssignedTo/" + assignmentId, null);
			return rb == null ? SUCCESS : rb.getString(SUCCESS);
		} catch (GraphException e) {
			return e.getMessage();
		}
	}

	/**
	 * Fills userVsManagerDetails for each user (object id) that has a manager: user id to
	 * {OBJECT_ID, MANAGER_NAME, USER_PRINCIPAL_NAME, MAIL} of the manager.
	 */
	public static void getManagerDetailsOfM365User(String tenantId, ArrayList objectIds, HashMap<String, HashMap<String, String>> userVsManagerDetails) {
		for (Object id : objectIds) {
			try {
				JSONObject m = call(tenantId, RestMethod.GET, "/v1.0/users/" + id + "/manager", null);
				HashMap<String, String> details = new HashMap<String, String>();
				details.put("OBJECT_ID", m.optString("id"));
				details.put("MANAGER_NAME", m.optString("displayName"));
				details.put("USER_PRINCIPAL_NAME", m.optString("userPrincipalName"));
				details.put("MAIL", m.optString("mail"));
				userVsManagerDetails.put(String.valueOf(id), details);
			} catch (GraphException e) {
				LOGGER.log(Level.FINE, "No manager for {0}: {1}", new Object[] { id, e.getMessage() });
			}
		}
	}

	/**
	 * Assigns licences to the user: each {LicenseName (or SkuId), ServicePlans: [{ServicePlanName,
	 * IsDisabled}]}, the disabled plans left out. Returns a resource key: o365.mgmt.common.success
	 * or the error's.
	 */
	public static String addM365License(String objectId, String tenantId, ArrayList licenses, String userDN, String domainName) {
		try {
			JSONArray skus = values(call(tenantId, RestMethod.GET, "/v1.0/subscribedSkus", null));
			JSONArray add = new JSONArray();
			for (Object o : licenses) {
				Map lic = (Map) o;
				Object name = lic.get("LicenseName") != null ? lic.get("LicenseName") : lic.get("SkuId");
				JSONObject sku = null;
				for (int i = 0; i < skus.length(); i++) {
					JSONObject s = skus.getJSONObject(i);
					if (s.optString("skuPartNumber").equalsIgnoreCase(String.valueOf(name)) || s.optString("skuId").equalsIgnoreCase(String.valueOf(name))
							|| String.valueOf(name).endsWith(":" + s.optString("skuPartNumber"))) {
						sku = s;
					}
				}
				if (sku == null) {
					return "admp.mgmt.o365.license_not_available";
				}
				JSONArray disabled = new JSONArray();
				Object plans = lic.get("ServicePlans");
				if (plans instanceof List) {
					for (Object p : (List) plans) {
						Map plan = (Map) p;
						if (Boolean.TRUE.equals(plan.get("IsDisabled")) || "true".equals(String.valueOf(plan.get("IsDisabled")))) {
							JSONArray sp = sku.optJSONArray("servicePlans");
							for (int i = 0; sp != null && i < sp.length(); i++) {
								if (sp.getJSONObject(i).optString("servicePlanName").equalsIgnoreCase(String.valueOf(plan.get("ServicePlanName")))) {
									disabled.put(sp.getJSONObject(i).getString("servicePlanId"));
								}
							}
						}
					}
				}
				add.put(new JSONObject().put("skuId", sku.getString("skuId")).put("disabledPlans", disabled));
			}
			call(tenantId, RestMethod.POST, "/v1.0/users/" + objectId + "/assignLicense", new JSONObject().put("addLicenses", add).put("removeLicenses", new JSONArray()));
			return SUCCESS;
		} catch (GraphException e) {
			LOGGER.log(Level.WARNING, "Licences of {0} could not be assigned: {1}", new Object[] { objectId, e.getMessage() });
			return e.getMessage();
		}
	}
}
