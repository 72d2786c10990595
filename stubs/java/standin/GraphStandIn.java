/*
 * Stand-in for Microsoft Graph and Exchange Online: the tenants of graph.json beside this class
 * (users, groups, teams and channels, directory roles, enterprise applications, conditional access
 * policies, licences, meetings, contacts, mailbox permissions), on which the calls really act.
 *   POST {tenant}/oauth2/v2.0/token (client_secret)        -> {access_token, expires_in}
 *   POST tenant/objects {kind, ...} with X-Tenant-Account/X-Tenant-Password
 *                                                            -> {objects: [...]} (kinds: users, inactiveUsers, mailUsers,
 *        groups, teams, contacts, mailboxes, exchangeUsers, exchangeGroups, exchangeContacts)
 *   v1.0/... and beta/... with "Authorization: Bearer <token>": users, groups (members, owners, $ref),
 *        users/{id}/manager, assignLicense, licenseDetails, revokeSignInSessions, events (cancel),
 *        authentication/requirements, teams/{id}/channels/{id}/members, roleManagement/directory/
 *        roleDefinitions and roleAssignments, servicePrincipals/{id}/appRoleAssignedTo,
 *        identity/conditionalAccess/policies, subscribedSkus, contacts, and the Exchange Online
 *        mailbox permissions (admin/exchange/mailboxPermissions: mailboxId, User, AccessRights).
 * Errors answer as Graph does: {error: {code, message}} with the HTTP status.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphStandIn extends HostStandIn {

	private final JSONArray tenants;

	public GraphStandIn() {
		tenants = seed("graph.json").getJSONArray("tenants");
	}

	/** Starts a Graph stand-in on the port (0: a free one) of the loopback address. */
	public static GraphStandIn start(int port) throws java.io.IOException {
		GraphStandIn s = new GraphStandIn();
		s.listen(port);
		return s;
	}

	private static Failure graphError(int status, String code, String message) {
		return new Failure(String.valueOf(status), new JSONObject().put("code", code).put("message", message).toString());
	}

	private JSONObject tenant(String name) {
		for (int i = 0; i < tenants.length(); i++) {
			JSONObject t = tenants.getJSONObject(i);
			if (t.getString("tenantId").equalsIgnoreCase(name) || t.getString("directoryId").equalsIgnoreCase(name)) {
				return t;
			}
			JSONArray domains = t.getJSONArray("domains");
			for (int j = 0; j < domains.length(); j++) {
				if (domains.getString(j).equalsIgnoreCase(name)) {
					return t;
				}
			}
		}
		throw graphError(400, "invalid_tenant", "Tenant '" + name + "' not found.");
	}

	@Override
	Object handle(String method, String path, String query, JSONObject body, HttpExchange ex) {
		if (path.endsWith("oauth2/v2.0/token")) {
			JSONObject t = tenant(path.substring(0, path.indexOf('/')));
			String form = body.length() > 0 ? body.optString("client_secret") : "";
			// A request with no client_secret still gets a token in this stub, unlike the
			// Microsoft identity platform, which rejects a client-credentials request that carries
			// no credential.
			if (!form.isEmpty() && !form.equals(t.getString("clientSecret"))) {
				throw graphError(401, "invalid_client", "Invalid client secret.");
			}
			// The token is only the tenant id after a prefix and its age is never checked, so the
			// expires_in of 3600 is not enforced here, unlike Graph, which refuses an expired
			// token.
			return new JSONObject().put("access_token", "graph:" + t.getString("tenantId")).put("token_type", "Bearer").put("expires_in", 3600);
		}
		if (path.equals("tenant/objects")) {
			String account = ex.getRequestHeaders().getFirst("X-Tenant-Account");
			JSONObject t = tenant(account == null ? "" : account);
			if (!t.getString("password").equals(ex.getRequestHeaders().getFirst("X-Tenant-Password"))) {
				throw new Failure("401", "AADSTS50126: Error validating credentials due to invalid username or password.");
			}
			return new JSONObject().put("objects", objects(t, body));
		}
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Bearer graph:")) {
			throw graphError(401, "InvalidAuthenticationToken", "Access token is empty.");
		}
		JSONObject t = tenant(auth.substring("Bearer graph:".length()));
		int slash = path.indexOf('/');
		String[] seg = slash < 0 ? new String[0] : path.substring(slash + 1).split("/");
		for (int i = 0; i < seg.length; i++) {
			seg[i] = decode(seg[i]);
		}
		return rest(t, method, seg, query == null ? "" : decode(query), body);
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- tenant/objects: the reads of the directory layer ----

	private JSONArray objects(JSONObject t, JSONObject req) {
		String kind = req.optString("kind");
		JSONArray out = new JSONArray();
		switch (kind) {
		case "users":
		case "exchangeUsers":
		case "mailUsers":
		case "inactiveUsers":
		case "mailboxes": {
			long days = req.optLong("inactiveDays", 0);
			JSONArray users = t.getJSONArray("users");
			for (int i = 0; i < users.length(); i++) {
				JSONObject u = users.getJSONObject(i);
				boolean mailbox = "UserMailbox".equals(u.optString("recipientTypeDetails"));
				if ((kind.equals("exchangeUsers") || kind.equals("mailboxes")) && !mailbox) {
					continue;
				}
				if (kind.equals("mailUsers") && u.optString("mail").isEmpty()) {
					continue;
				}
				if (kind.equals("inactiveUsers") && !inactive(u, days)) {
					continue;
				}
				if (req.optInt("userFilter", 1) == 2 && u.getJSONArray("assignedLicenses").length() == 0) {
					continue;
				}
				if (req.optInt("userFilter", 1) == 3 && u.getJSONArray("assignedLicenses").length() > 0) {
					continue;
				}
				out.put(flat(u));
			}
			return out;
		}
		case "groups":
		case "exchangeGroups":
		case "teams": {
			JSONArray groups = t.getJSONArray("groups");
			for (int i = 0; i < groups.length(); i++) {
				JSONObject g = groups.getJSONObject(i);
				if (kind.equals("teams") && g.optJSONArray("resourceProvisioningOptions") == null) {
					continue;
				}
				if (kind.equals("exchangeGroups") && !g.optBoolean("mailEnabled")) {
					continue;
				}
				out.put(flat(g));
			}
			return out;
		}
		case "contacts":
		case "exchangeContacts":
			return new JSONArray(t.getJSONArray("contacts").toString());
		default:
			throw new Failure("400", "Unknown kind " + kind);
		}
	}

	private static boolean inactive(JSONObject u, long days) {
		String last = u.optJSONObject("signInActivity") == null ? "" : u.getJSONObject("signInActivity").optString("lastSignInDateTime");
		if (last.isEmpty()) {
			return true;
		}
		return java.time.Instant.parse(last).isBefore(java.time.Instant.now().minus(java.time.Duration.ofDays(days)));
	}

	/** An object with its lists of strings kept and its nested objects as their text. */
	private static JSONObject flat(JSONObject o) {
		JSONObject f = new JSONObject();
		for (String k : o.keySet()) {
			Object v = o.get(k);
			f.put(k, v instanceof JSONObject ? v.toString() : v);
		}
		return f;
	}

	// ---- the Graph REST calls ----

	private static JSONObject list(JSONArray items) {
		// Every match comes back in one response with no @odata.nextLink, and $top is ignored;
		// Graph pages large collections and honours $top.
		return new JSONObject().put("value", items);
	}

	private static JSONObject find(JSONArray items, String id, String... alsoBy) {
		for (int i = 0; i < items.length(); i++) {
			JSONObject o = items.getJSONObject(i);
			if (o.optString("id").equalsIgnoreCase(id)) {
				return o;
			}
			for (String k : alsoBy) {
				if (o.optString(k).equalsIgnoreCase(id)) {
					return o;
				}
			}
		}
		throw graphError(404, "Request_ResourceNotFound", "Resource '" + id + "' does not exist or one of its queried reference-property objects are not present.");
	}

	private static void remove(JSONArray items, JSONObject o) {
		for (int i = 0; i < items.length(); i++) {
			if (items.get(i) == o) {
				items.remove(i);
				return;
			}
		}
	}

	/** Applies a $filter of "prop eq 'value'" terms joined by "and". */
	private static JSONArray filter(JSONArray items, String query) {
		String f = null;
		for (String part : query.split("&")) {
			if (part.startsWith("$filter=")) {
				f = part.substring("$filter=".length());
			}
		}
		if (f == null) {
			return items;
		}
		JSONArray out = new JSONArray();
		String[] terms = f.split("\\s+and\\s+");
		for (int i = 0; i < items.length(); i++) {
			JSONObject o = items.getJSONObject(i);
			boolean ok = true;
			for (String term : terms) {
				// Only eq is understood: a term without it is skipped, so every item passes it,
				// while Graph also evaluates operators such as ne and startswith.
				String[] p = term.trim().split("\\s+eq\\s+", 2);
				if (p.length == 2) {
					ok &= o.optString(p[0].trim()).equalsIgnoreCase(p[1].trim().replaceAll("^'|'$", ""));
				}
			}
			if (ok) {
				out.put(o);
			}
		}
		return out;
	}

	private static String idFromRef(JSONObject body) {
		String ref = body.optString("@odata.id");
		return ref.substring(ref.lastIndexOf('/') + 1);
	}

	private Object rest(JSONObject t, String method, String[] s, String query, JSONObject body) {
		if (s.length == 0) {
			throw graphError(400, "BadRequest", "No resource");
		}
		switch (s[0]) {
		case "users":
			return users(t, method, s, query, body);
		case "groups":
			return groups(t, method, s, query, body);
		case "teams":
			return teams(t, method, s, body);
		case "roleManagement":
			return roles(t, method, s, query);
		case "servicePrincipals":
			if (s.length == 4 && s[2].equals("appRoleAssignedTo") && method.equals("DELETE")) {
				JSONArray a = t.getJSONArray("appRoleAssignments");
				JSONObject o = find(a, s[3]);
				if (!o.getString("resourceId").equalsIgnoreCase(s[1])) {
					throw graphError(404, "Request_ResourceNotFound", "Assignment not found.");
				}
				remove(a, o);
				return null;
			}
			if (s.length == 3 && s[2].equals("appRoleAssignedTo")) {
				return list(filter(t.getJSONArray("appRoleAssignments"), "$filter=resourceId eq '" + s[1] + "'"));
			}
			return s.length == 1 ? list(t.getJSONArray("servicePrincipals")) : find(t.getJSONArray("servicePrincipals"), s[1]);
		case "identity": {
			JSONArray policies = t.getJSONArray("conditionalAccessPolicies");
			if (s.length < 4) {
				return list(policies);
			}
			JSONObject p = find(policies, s[3]);
			if (method.equals("PATCH")) {
				merge(p, body);
				return null;
			}
			return p;
		}
		case "subscribedSkus":
			return list(t.getJSONArray("subscribedSkus"));
		case "contacts":
			return list(t.getJSONArray("contacts"));
		case "directoryObjects":
			return directoryObject(t, s[1]);
		case "admin":
			if (s.length == 3 && s[1].equals("exchange") && s[2].equals("mailboxPermissions")) {
				return list(t.getJSONArray("mailboxPermissions"));
			}
			throw graphError(400, "BadRequest", "Resource not found for the segment 'admin'.");
		default:
			throw graphError(400, "BadRequest", "Resource not found for the segment '" + s[0] + "'.");
		}
	}

	private static void merge(JSONObject target, JSONObject patch) {
		for (String k : patch.keySet()) {
			Object v = patch.get(k);
			if (v instanceof JSONObject && target.opt(k) instanceof JSONObject) {
				merge(target.getJSONObject(k), (JSONObject) v);
			} else {
				target.put(k, v);
			}
		}
	}

	private JSONObject directoryObject(JSONObject t, String id) {
		for (String c : new String[] { "users", "groups", "contacts" }) {
			JSONArray items = t.getJSONArray(c);
			for (int i = 0; i < items.length(); i++) {
				if (items.getJSONObject(i).getString("id").equalsIgnoreCase(id)) {
					return items.getJSONObject(i);
				}
			}
		}
		throw graphError(404, "Request_ResourceNotFound", "Resource '" + id + "' does not exist.");
	}

	private Object users(JSONObject t, String method, String[] s, String query, JSONObject body) {
		JSONArray users = t.getJSONArray("users");
		if (s.length == 1) {
			if (method.equals("POST")) {
				String upn = body.optString("userPrincipalName");
				// Only userPrincipalName and displayName are checked here; Graph also requires
				// accountEnabled, mailNickname and passwordProfile when creating a user.
				if (upn.isEmpty() || body.optString("displayName").isEmpty()) {
					throw graphError(400, "Request_BadRequest", "Invalid value specified for property 'userPrincipalName' of resource 'User'.");
				}
				for (int i = 0; i < users.length(); i++) {
					if (users.getJSONObject(i).getString("userPrincipalName").equalsIgnoreCase(upn)) {
						throw graphError(400, "Request_BadRequest", "Another object with the same value for property userPrincipalName already exists.");
					}
				}
				JSONObject u = new JSONObject(body.toString());
				u.remove("passwordProfile");
				u.put("id", UUID.randomUUID().toString());
				u.put("assignedLicenses", new JSONArray());
				u.put("perUserMfaState", "disabled");
				u.put("recipientTypeDetails", "User");
				users.put(u);
				return u;
			}
			return list(filter(users, query));
		}
		JSONObject u = find(users, s[1], "userPrincipalName");
		if (s.length == 2) {
			switch (method) {
			case "PATCH":
				merge(u, body);
				return null;
			case "DELETE":
				// The user is removed outright here, whereas Graph moves a deleted user to the
				// deleted items, where it can be restored for 30 days.
				remove(users, u);
				return null;
			default:
				return u;
			}
		}
		switch (s[2]) {
		case "manager":
			if (method.equals("PUT")) {
				u.put("managerId", idFromRef(body));
				return null;
			}
			if (method.equals("DELETE")) {
				u.remove("managerId");
				return null;
			}
			if (!u.has("managerId")) {
				throw graphError(404, "Request_ResourceNotFound", "Resource 'manager' does not exist or one of its queried reference-property objects are not present.");
			}
			return find(users, u.getString("managerId"));
		case "assignLicense": {
			JSONArray assigned = u.getJSONArray("assignedLicenses");
			JSONArray removeIds = body.optJSONArray("removeLicenses");
			for (int i = 0; removeIds != null && i < removeIds.length(); i++) {
				for (int j = assigned.length() - 1; j >= 0; j--) {
					if (assigned.getJSONObject(j).getString("skuId").equalsIgnoreCase(removeIds.getString(i))) {
						assigned.remove(j);
					}
				}
			}
			JSONArray add = body.optJSONArray("addLicenses");
			for (int i = 0; add != null && i < add.length(); i++) {
				if (u.optString("usageLocation").isEmpty()) {
					throw graphError(400, "Request_BadRequest", "License assignment cannot be done for user with invalid usage location.");
				}
				JSONObject sku = null;
				for (int k = 0; k < t.getJSONArray("subscribedSkus").length(); k++) {
					// No check of the subscription's free units is made, so a licence can be
					// assigned beyond its count, which Graph refuses.
					if (t.getJSONArray("subscribedSkus").getJSONObject(k).getString("skuId").equalsIgnoreCase(add.getJSONObject(i).getString("skuId"))) {
						sku = t.getJSONArray("subscribedSkus").getJSONObject(k);
					}
				}
				if (sku == null) {
					throw graphError(400, "Request_BadRequest", "License " + add.getJSONObject(i).getString("skuId") + " does not correspond to a valid company License.");
				}
				for (int j = assigned.length() - 1; j >= 0; j--) {
					if (assigned.getJSONObject(j).getString("skuId").equalsIgnoreCase(sku.getString("skuId"))) {
						assigned.remove(j);
					}
				}
				assigned.put(new JSONObject(add.getJSONObject(i).toString()));
			}
			// Any licence makes the user a UserMailbox at once here, whether or not its plans
			// include Exchange Online; a real mailbox comes only with an Exchange plan.
			u.put("recipientTypeDetails", assigned.length() > 0 ? "UserMailbox" : "User");
			return u;
		}
		case "licenseDetails": {
			JSONArray out = new JSONArray();
			JSONArray assigned = u.getJSONArray("assignedLicenses");
			for (int i = 0; i < assigned.length(); i++) {
				JSONArray skus = t.getJSONArray("subscribedSkus");
				for (int k = 0; k < skus.length(); k++) {
					if (skus.getJSONObject(k).getString("skuId").equalsIgnoreCase(assigned.getJSONObject(i).getString("skuId"))) {
						out.put(new JSONObject().put("skuId", skus.getJSONObject(k).getString("skuId")).put("skuPartNumber", skus.getJSONObject(k).getString("skuPartNumber"))
								.put("servicePlans", skus.getJSONObject(k).getJSONArray("servicePlans")));
					}
				}
			}
			return list(out);
		}
		case "revokeSignInSessions":
			u.put("signInSessionsValidFromDateTime", java.time.Instant.now().toString());
			return new JSONObject().put("value", true);
		case "authentication":
			if (method.equals("PATCH")) {
				u.put("perUserMfaState", body.optString("perUserMfaState", u.optString("perUserMfaState")));
				return null;
			}
			return new JSONObject().put("perUserMfaState", u.optString("perUserMfaState"));
		case "memberOf":
		// Both calls return only the groups whose memberIds hold the user directly; Graph also
		// returns directory roles, and transitiveMemberOf adds the groups reached through nesting.
		case "transitiveMemberOf":
			return list(memberOf(t, u.getString("id")));
		case "joinedTeams": {
			JSONArray out = new JSONArray();
			for (Object o : memberOf(t, u.getString("id"))) {
				if (((JSONObject) o).optJSONArray("resourceProvisioningOptions") != null) {
					out.put(o);
				}
			}
			return list(out);
		}
		case "events": {
			JSONArray events = t.getJSONArray("events");
			if (s.length == 5 && s[4].equals("cancel")) {
				// The event is looked up among all the tenant's events without checking that the
				// user in the path organises it, while Graph resolves it in that user's calendar.
				find(events, s[3]).put("isCancelled", true);
				return null;
			}
			return list(filter(events, "$filter=organizerId eq '" + u.getString("id") + "'"));
		}
		case "mailboxSettings":
			return new JSONObject().put("automaticRepliesSetting", u.optJSONObject("automaticRepliesSetting") == null ? new JSONObject().put("status", "disabled") : u.getJSONObject("automaticRepliesSetting"));
		default:
			throw graphError(400, "BadRequest", "Resource not found for the segment '" + s[2] + "'.");
		}
	}

	private static JSONArray memberOf(JSONObject t, String id) {
		JSONArray out = new JSONArray();
		JSONArray groups = t.getJSONArray("groups");
		for (int i = 0; i < groups.length(); i++) {
			JSONArray m = groups.getJSONObject(i).getJSONArray("memberIds");
			for (int j = 0; j < m.length(); j++) {
				if (m.getString(j).equalsIgnoreCase(id)) {
					out.put(groups.getJSONObject(i));
				}
			}
		}
		return out;
	}

	private Object groups(JSONObject t, String method, String[] s, String query, JSONObject body) {
		JSONArray groups = t.getJSONArray("groups");
		if (s.length == 1) {
			return list(filter(groups, query));
		}
		JSONObject g = find(groups, s[1]);
		if (s.length == 2) {
			if (method.equals("PATCH")) {
				merge(g, body);
				return null;
			}
			return g;
		}
		String listName = s[2].equals("owners") ? "ownerIds" : "memberIds";
		JSONArray ids = g.getJSONArray(listName);
		if (s.length == 4 && s[3].equals("$ref") && method.equals("POST")) {
			String id = idFromRef(body);
			directoryObject(t, id);
			for (int i = 0; i < ids.length(); i++) {
				if (ids.getString(i).equalsIgnoreCase(id)) {
					throw graphError(400, "Request_BadRequest", "One or more added object references already exist for the following modified properties: 'members'.");
				}
			}
			if (!g.optBoolean("securityEnabled") && g.getJSONArray("groupTypes").length() == 0 && g.optBoolean("mailEnabled")) {
				throw graphError(400, "Request_BadRequest", "Cannot Update a mail-enabled security groups and or distribution list.");
			}
			ids.put(id);
			return null;
		}
		if (s.length == 5 && s[4].equals("$ref") && method.equals("DELETE")) {
			for (int i = 0; i < ids.length(); i++) {
				if (ids.getString(i).equalsIgnoreCase(s[3])) {
					ids.remove(i);
					return null;
				}
			}
			throw graphError(404, "Request_ResourceNotFound", "Resource '" + s[3] + "' does not exist or one of its queried reference-property objects are not present.");
		}
		JSONArray out = new JSONArray();
		for (int i = 0; i < ids.length(); i++) {
			out.put(directoryObject(t, ids.getString(i)));
		}
		return list(out);
	}

	private Object teams(JSONObject t, String method, String[] s, JSONObject body) {
		JSONObject g = find(t.getJSONArray("groups"), s[1]);
		if (g.optJSONArray("resourceProvisioningOptions") == null) {
			throw graphError(404, "NotFound", "No team found with Group Id " + s[1]);
		}
		if (s.length == 2) {
			return g;
		}
		if (s[2].equals("members")) {
			JSONArray out = new JSONArray();
			JSONArray ids = g.getJSONArray("memberIds");
			for (int i = 0; i < ids.length(); i++) {
				JSONObject u = directoryObject(t, ids.getString(i));
				out.put(new JSONObject().put("id", ids.getString(i)).put("userId", ids.getString(i)).put("displayName", u.optString("displayName")));
			}
			return list(out);
		}
		JSONArray channels = filter(t.getJSONArray("channels"), "$filter=teamId eq '" + s[1] + "'");
		if (s.length == 3) {
			return list(channels);
		}
		JSONObject c = find(channels, s[3]);
		if (s.length == 4) {
			return c;
		}
		JSONArray members = t.getJSONArray("channelMembers");
		if (s.length == 6 && method.equals("DELETE")) {
			JSONObject m = find(members, s[5]);
			if (!m.getString("channelId").equalsIgnoreCase(c.getString("id"))) {
				throw graphError(404, "NotFound", "Member not found.");
			}
			remove(members, m);
			return null;
		}
		if (method.equals("POST")) {
			String userRef = body.optString("user@odata.bind");
			JSONObject m = new JSONObject().put("id", UUID.randomUUID().toString()).put("channelId", c.getString("id")).put("teamId", s[1])
					.put("userId", userRef.substring(userRef.lastIndexOf('(') + 2, userRef.length() - 2)).put("roles", body.optJSONArray("roles") == null ? new JSONArray() : body.getJSONArray("roles"));
			members.put(m);
			return m;
		}
		return list(filter(members, "$filter=channelId eq '" + c.getString("id") + "'"));
	}

	private Object roles(JSONObject t, String method, String[] s, String query) {
		if (s.length < 3) {
			throw graphError(400, "BadRequest", "No resource");
		}
		JSONArray items = t.getJSONArray(s[2].equals("roleDefinitions") ? "roleDefinitions" : "roleAssignments");
		if (s.length == 3) {
			return list(filter(items, query));
		}
		JSONObject o = find(items, s[3]);
		if (method.equals("DELETE")) {
			remove(items, o);
			return null;
		}
		return o;
	}
}
