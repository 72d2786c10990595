/*
 * Stand-in for an Exchange server's remote PowerShell: the mailboxes of the organisation with
 * their mailbox permissions, automatic replies and export requests, seeded from exchange.json
 * beside this class. A request (POST, JSON {server, command}) carries one command line; the
 * answer is {output: [objects the command writes]}. Commands: Get-Mailbox, Set-Mailbox,
 * Get-/Add-/Remove-MailboxPermission, Get-/Set-MailboxAutoReplyConfiguration,
 * New-/Get-/Remove-MailboxExportRequest, Enable-/Disable-Mailbox. A mailbox is named by its
 * distinguished name, GUID, alias, address or name; an unknown one answers the error
 * ManagementObjectNotFoundException.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mimics Exchange remote PowerShell over an in-memory copy of exchange.json, parsing each
 * request's command line, reading or changing the named mailbox or export request, and returning
 * the written objects as output.
 */
public class ExchangeStandIn extends HostStandIn {

	private final JSONArray mailboxes;
	private final JSONArray exportRequests;

	public ExchangeStandIn() {
		JSONObject s = seed("exchange.json");
		mailboxes = s.getJSONArray("mailboxes");
		exportRequests = s.getJSONArray("exportRequests");
	}

	/** Starts an Exchange stand-in on the port (0: a free one) of the loopback address. */
	public static ExchangeStandIn start(int port) throws java.io.IOException {
		ExchangeStandIn s = new ExchangeStandIn();
		s.listen(port);
		return s;
	}

	/** A command line taken apart: the cmdlet and its parameters (a switch has the value "true"). */
	static Map<String, String> parse(String line, StringBuilder cmdlet) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		int i = 0;
		int n = line.length();
		while (i < n && !Character.isWhitespace(line.charAt(i))) {
			cmdlet.append(line.charAt(i++));
		}
		while (i < n) {
			while (i < n && Character.isWhitespace(line.charAt(i))) {
				i++;
			}
			if (i >= n) {
				break;
			}
			if (line.charAt(i) != '-') {
				throw new Failure("ParameterBindingException", "A positional parameter cannot be found near " + line.substring(i));
			}
			int start = ++i;
			while (i < n && !Character.isWhitespace(line.charAt(i)) && line.charAt(i) != ':') {
				i++;
			}
			String name = line.substring(start, i).toLowerCase(Locale.ROOT);
			String value = "true";
			if (i < n && line.charAt(i) == ':') {
				int vs = ++i;
				while (i < n && !Character.isWhitespace(line.charAt(i))) {
					i++;
				}
				value = line.substring(vs, i);
			} else {
				int j = i;
				while (j < n && Character.isWhitespace(line.charAt(j))) {
					j++;
				}
				if (j < n && line.charAt(j) != '-') {
					StringBuilder v = new StringBuilder();
					char q = line.charAt(j);
					if (q == '\'' || q == '"') {
						j++;
						while (j < n) {
							char c = line.charAt(j);
							if (c == q && j + 1 < n && line.charAt(j + 1) == q) {
								v.append(q);
								j += 2;
							} else if (c == q) {
								j++;
								break;
							} else {
								v.append(c);
								j++;
							}
						}
					} else {
						while (j < n && !Character.isWhitespace(line.charAt(j))) {
							v.append(line.charAt(j++));
						}
					}
					value = v.toString();
					i = j;
				}
			}
			params.put(name, value);
		}
		return params;
	}

	private JSONObject mailbox(String identity) {
		String id = identity == null ? "" : identity.replace("{", "").replace("}", "").trim();
		for (int i = 0; i < mailboxes.length(); i++) {
			JSONObject m = mailboxes.getJSONObject(i);
			for (String k : new String[] { "dn", "guid", "alias", "primarySmtpAddress", "name" }) {
				if (m.optString(k).equalsIgnoreCase(id)) {
					return m;
				}
			}
		}
		throw new Failure("ManagementObjectNotFoundException", "The operation couldn't be performed because object '" + identity + "' couldn't be found.");
	}

	private static JSONObject view(JSONObject m) {
		return new JSONObject().put("Name", m.getString("name")).put("Alias", m.getString("alias")).put("DistinguishedName", m.getString("dn"))
				.put("Guid", m.getString("guid")).put("PrimarySmtpAddress", m.optString("primarySmtpAddress")).put("Database", m.optString("database"))
				.put("ServerName", m.optString("server")).put("ArchiveStatus", m.optString("archive", "None")).put("RecipientTypeDetails", m.optString("type", "UserMailbox"));
	}

	@Override
	Object handle(String method, String path, String query, JSONObject body, HttpExchange exchange) {
		StringBuilder cmdlet = new StringBuilder();
		Map<String, String> p = parse(body.optString("command").trim(), cmdlet);
		JSONArray out = new JSONArray();
		String c = cmdlet.toString().toLowerCase(Locale.ROOT);
		switch (c) {
		case "get-mailbox":
			if (p.containsKey("identity")) {
				out.put(view(mailbox(p.get("identity"))));
			} else {
				for (int i = 0; i < mailboxes.length(); i++) {
					out.put(view(mailboxes.getJSONObject(i)));
				}
			}
			break;
		case "set-mailbox": {
			JSONObject m = mailbox(p.get("identity"));
			// Any parameter besides Identity and Confirm is stored on the mailbox unchecked,
			// whereas Exchange rejects a parameter that Set-Mailbox does not define.
			for (Map.Entry<String, String> e : p.entrySet()) {
				if (!e.getKey().equals("identity") && !e.getKey().equals("confirm")) {
					m.put(e.getKey(), e.getValue());
				}
			}
			if (p.containsKey("type")) {
				// Type:Regular gives RecipientTypeDetails RegularMailbox here, while Exchange
				// reports UserMailbox for a regular mailbox.
				m.put("type", p.get("type") + "Mailbox");
			}
			break;
		}
		case "enable-mailbox":
			mailbox(p.get("identity")).put("archive", p.containsKey("archive") ? "Active" : "None");
			break;
		case "disable-mailbox":
			// Without -Archive this only clears the archive, whereas Exchange's Disable-Mailbox
			// disconnects the whole mailbox from its user.
			mailbox(p.get("identity")).put("archive", "None");
			break;
		case "get-mailboxpermission": {
			JSONObject m = mailbox(p.get("identity"));
			JSONArray perms = m.getJSONArray("permissions");
			for (int i = 0; i < perms.length(); i++) {
				JSONObject e = new JSONObject(perms.getJSONObject(i).toString());
				e.put("Identity", m.getString("dn"));
				if (!p.containsKey("user") || e.optString("User").equalsIgnoreCase(p.get("user")) || e.optString("UserSid").equalsIgnoreCase(p.get("user"))) {
					out.put(e);
				}
			}
			break;
		}
		case "add-mailboxpermission":
			addPermission(mailbox(p.get("identity")), p.get("user"), p.get("accessrights"), "true".equalsIgnoreCase(p.get("deny")));
			break;
		case "remove-mailboxpermission":
			removePermission(mailbox(p.get("identity")), p.get("user"), p.get("accessrights"));
			break;
		case "get-mailboxautoreplyconfiguration": {
			JSONObject m = mailbox(p.get("identity"));
			out.put(new JSONObject(m.getJSONObject("autoReply").toString()).put("Identity", m.getString("dn")));
			break;
		}
		case "set-mailboxautoreplyconfiguration": {
			JSONObject r = mailbox(p.get("identity")).getJSONObject("autoReply");
			String[][] keys = { { "autoreplystate", "AutoReplyState" }, { "internalmessage", "InternalMessage" }, { "externalmessage", "ExternalMessage" },
					{ "starttime", "StartTime" }, { "endtime", "EndTime" }, { "externalaudience", "ExternalAudience" } };
			for (String[] k : keys) {
				if (p.containsKey(k[0])) {
					r.put(k[1], p.get(k[0]));
				}
			}
			break;
		}
		case "new-mailboxexportrequest": {
			JSONObject m = mailbox(p.get("mailbox"));
			if (p.get("filepath") == null || !p.get("filepath").startsWith("\\\\")) {
				throw new Failure("RemotePermanentException", "The file path must be a UNC path.");
			}
			JSONObject r = new JSONObject().put("Name", "MailboxExport" + (exportRequests.length() + 1)).put("Mailbox", m.getString("dn"))
					.put("FilePath", p.get("filepath")).put("Status", "Completed").put("PercentComplete", 100);
			exportRequests.put(r);
			out.put(r);
			break;
		}
		case "get-mailboxexportrequest":
			for (int i = 0; i < exportRequests.length(); i++) {
				JSONObject r = exportRequests.getJSONObject(i);
				if (!p.containsKey("mailbox") || r.getString("Mailbox").equalsIgnoreCase(mailbox(p.get("mailbox")).getString("dn"))) {
					out.put(r);
				}
			}
			break;
		case "remove-mailboxexportrequest":
			for (int i = exportRequests.length() - 1; i >= 0; i--) {
				if (exportRequests.getJSONObject(i).getString("Name").equalsIgnoreCase(p.get("identity"))) {
					exportRequests.remove(i);
				}
			}
			break;
		default:
			throw new Failure("CommandNotFoundException", "The term '" + cmdlet + "' is not recognized as the name of a cmdlet.");
		}
		return new JSONObject().put("output", out);
	}

	private static void addPermission(JSONObject m, String user, String rights, boolean deny) {
		if (user == null || rights == null) {
			throw new Failure("ParameterBindingException", "User and AccessRights are required.");
		}
		JSONArray perms = m.getJSONArray("permissions");
		for (int i = 0; i < perms.length(); i++) {
			JSONObject e = perms.getJSONObject(i);
			if (e.optString("User").equalsIgnoreCase(user) && e.optBoolean("Deny") == deny) {
				for (String r : rights.split(",")) {
					if (!e.getString("AccessRights").toLowerCase(Locale.ROOT).contains(r.trim().toLowerCase(Locale.ROOT))) {
						e.put("AccessRights", e.getString("AccessRights") + ", " + r.trim());
					}
				}
				return;
			}
		}
		perms.put(new JSONObject().put("User", user).put("UserSid", user.startsWith("S-1-") ? user : "").put("AccessRights", rights.replace(",", ", ").replaceAll(",\\s+", ", "))
				.put("IsInherited", false).put("Deny", deny));
	}

	private static void removePermission(JSONObject m, String user, String rights) {
		JSONArray perms = m.getJSONArray("permissions");
		for (int i = perms.length() - 1; i >= 0; i--) {
			JSONObject e = perms.getJSONObject(i);
			if (!e.optString("User").equalsIgnoreCase(user)) {
				continue;
			}
			StringBuilder left = new StringBuilder();
			for (String r : e.getString("AccessRights").split(",")) {
				boolean removed = false;
				for (String x : (rights == null ? r : rights).split(",")) {
					removed |= x.trim().equalsIgnoreCase(r.trim());
				}
				if (!removed) {
					left.append(left.length() > 0 ? ", " : "").append(r.trim());
				}
			}
			if (left.length() == 0) {
				perms.remove(i);
			} else {
				e.put("AccessRights", left.toString());
			}
			return;
		}
		throw new Failure("ManagementObjectNotFoundException", "No permission of " + user + " on " + m.getString("dn"));
	}
}
