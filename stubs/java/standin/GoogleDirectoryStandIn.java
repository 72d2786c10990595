/*
 * Stand-in for the Google Workspace Directory API (admin/directory/v1 under the root address the
 * Google account's settings give): the account's users, seeded from google.json beside this class.
 * Calls need the bearer token of the seed. Supported: users list (customer, maxResults,
 * pageToken, query "field:value" and "field=value" terms, showDeleted), users get/insert/update/patch/delete by id
 * or primary address. Errors answer as the API does: {error: {code, message}}.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleDirectoryStandIn extends HostStandIn {

	private static final String ROOT = "admin/directory/v1/";

	private final JSONArray users;
	private final String token;
	private long nextId = 200000000000000000L;

	public GoogleDirectoryStandIn() {
		JSONObject s = seed("google.json");
		users = s.getJSONArray("users");
		token = s.getString("accessToken");
	}

	/** Starts a Google Directory stand-in on the port (0: a free one) of the loopback address. */
	public static GoogleDirectoryStandIn start(int port) throws java.io.IOException {
		GoogleDirectoryStandIn s = new GoogleDirectoryStandIn();
		s.listen(port);
		return s;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw == null) {
			return q;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			q.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
		return q;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Failure apiError(int code, String message) {
		return new Failure(String.valueOf(code), new JSONObject().put("code", code).put("message", message).toString());
	}

	@Override
	Object handle(String method, String path, String rawQuery, JSONObject body, HttpExchange exchange) {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.equals("Bearer " + token)) {
			throw apiError(401, "Login Required.");
		}
		if (!path.startsWith(ROOT + "users")) {
			throw apiError(404, "Not Found");
		}
		String rest = path.substring((ROOT + "users").length());
		String key = rest.startsWith("/") ? decode(rest.substring(1)) : "";
		Map<String, String> q = query(rawQuery);
		if (key.isEmpty()) {
			if ("POST".equals(method)) {
				return insert(body);
			}
			return list(q);
		}
		int i = indexOf(key);
		switch (method) {
		case "GET":
			return users.getJSONObject(i);
		case "PUT":
		case "PATCH":
			for (String k : body.keySet()) {
				users.getJSONObject(i).put(k, body.get(k));
			}
			return users.getJSONObject(i);
		case "DELETE":
			users.getJSONObject(i).put("deletionTime", java.time.Instant.now().toString());
			return null;
		default:
			throw apiError(405, "Method not allowed");
		}
	}

	private int indexOf(String key) {
		for (int i = 0; i < users.length(); i++) {
			JSONObject u = users.getJSONObject(i);
			if ((u.getString("id").equals(key) || u.getString("primaryEmail").equalsIgnoreCase(key)) && !u.has("deletionTime")) {
				return i;
			}
		}
		throw apiError(404, "Resource Not Found: userKey");
	}

	private JSONObject insert(JSONObject body) {
		// Only primaryEmail is required by this stub; the real users.insert also requires
		// name.givenName, name.familyName and password.
		String mail = body.optString("primaryEmail");
		if (mail.isEmpty()) {
			throw apiError(400, "Invalid Input: primary_user_email");
		}
		for (int i = 0; i < users.length(); i++) {
			if (users.getJSONObject(i).getString("primaryEmail").equalsIgnoreCase(mail) && !users.getJSONObject(i).has("deletionTime")) {
				throw apiError(409, "Entity already exists.");
			}
		}
		JSONObject u = new JSONObject(body.toString());
		u.remove("password");
		u.put("id", String.valueOf(nextId++));
		u.put("creationTime", java.time.Instant.now().toString());
		u.put("suspended", body.optBoolean("suspended"));
		users.put(u);
		return u;
	}

	private boolean matches(JSONObject u, String query) {
		if (query == null || query.trim().isEmpty()) {
			return true;
		}
		for (String term : query.trim().split("\\s+")) {
			int colon = term.indexOf(':') < 0 ? term.indexOf('=') : term.indexOf(':');
			String field = colon < 0 ? "" : term.substring(0, colon).toLowerCase(Locale.ROOT);
			String value = (colon < 0 ? term : term.substring(colon + 1)).replace("'", "").toLowerCase(Locale.ROOT);
			boolean prefix = value.endsWith("*");
			String v = prefix ? value.substring(0, value.length() - 1) : value;
			String actual;
			switch (field) {
			case "email":
				actual = u.getString("primaryEmail");
				break;
			case "givenname":
				actual = u.getJSONObject("name").optString("givenName");
				break;
			case "familyname":
				actual = u.getJSONObject("name").optString("familyName");
				break;
			case "issuspended":
				actual = String.valueOf(u.optBoolean("suspended"));
				break;
			case "orgunitpath":
				actual = u.optString("orgUnitPath");
				break;
			default:
				actual = u.getString("primaryEmail") + " " + u.getJSONObject("name").optString("fullName");
				prefix = true;
				v = value.replace("*", "");
				if (!actual.toLowerCase(Locale.ROOT).contains(v)) {
					return false;
				}
				continue;
			}
			String a = actual.toLowerCase(Locale.ROOT);
			if (prefix ? !a.startsWith(v) : !a.equals(v)) {
				return false;
			}
		}
		return true;
	}

	private JSONObject list(Map<String, String> q) {
		boolean deleted = "true".equalsIgnoreCase(q.get("showDeleted"));
		// The requested maxResults is used as given and customer is never checked here, while the
		// real users.list call allows at most 500 users per page and requires customer or domain.
		int max = q.containsKey("maxResults") ? Integer.parseInt(q.get("maxResults")) : 100;
		int start = q.containsKey("pageToken") ? Integer.parseInt(q.get("pageToken")) : 0;
		JSONArray selected = new JSONArray();
		for (int i = 0; i < users.length(); i++) {
			JSONObject u = users.getJSONObject(i);
			if (u.has("deletionTime") == deleted && matches(u, q.get("query"))) {
				selected.put(u);
			}
		}
		JSONArray page = new JSONArray();
		for (int i = start; i < selected.length() && i < start + max; i++) {
			page.put(selected.get(i));
		}
		JSONObject out = new JSONObject().put("kind", "admin#directory#users");
		if (page.length() > 0) {
			out.put("users", page);
		}
		if (start + max < selected.length()) {
			out.put("nextPageToken", String.valueOf(start + max));
		}
		return out;
	}
}
