/*
 * Stand-in for a Windows file server (and the domain's DFS namespace): the shares of the servers
 * with their share permissions, the folders under them with their NTFS permissions, seeded from
 * fileserver.json beside this class. Requests (POST, JSON):
 *   shares         {server, withPermissions}  -> {shares: [{name, path, localPath, description, type, sharePermissions}]}
 *   folders        {path}                     -> {folders: [{name, path, localPath, type, modifiedTime, ownerSid, ownerDomain}]}
 *   permissions    {path, kind}               -> {aces: [{sid, accessMask, aceType, inheritType}], ownerSid}
 *   setPermissions {kind: share|ntfs|dfs, path, aces: [{SID or TRUSTEE, ACCESS_MASK, ACE_TYPE, INHERIT_TYPE_FLAG, operation}]}
 *                                             -> {code}: 0 done, -1 the entry is there already, -2 no such entry, -3 invalid entry
 * An unknown server or path answers the Windows error 53 (network path not found) or 3 (path not found).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileServerStandIn extends HostStandIn {

	private static final String DOMAIN_SID = "S-1-5-21-1104483216-2846315601-3982310413";

	private final JSONObject servers;
	private final JSONObject folders;
	private final JSONObject dfs;
	private final String defaultOwner;

	public FileServerStandIn() {
		JSONObject s = seed("fileserver.json");
		servers = s.getJSONObject("servers");
		folders = new JSONObject();
		JSONObject f = s.getJSONObject("folders");
		for (String k : f.keySet()) {
			folders.put(k, expand(f.getJSONArray(k)));
		}
		for (String name : servers.keySet()) {
			JSONArray shares = servers.getJSONObject(name).getJSONArray("shares");
			for (int i = 0; i < shares.length(); i++) {
				JSONObject share = shares.getJSONObject(i);
				share.put("sharePermissions", expand(share.getJSONArray("sharePermissions")));
			}
		}
		dfs = s.getJSONObject("dfs");
		defaultOwner = s.getJSONObject("owners").getString("default").replace("$D", DOMAIN_SID);
	}

	private static JSONArray expand(JSONArray aces) {
		for (int i = 0; i < aces.length(); i++) {
			JSONObject a = aces.getJSONObject(i);
			a.put("sid", a.getString("sid").replace("$D", DOMAIN_SID));
		}
		return aces;
	}

	/** Starts a file server stand-in on the port (0: a free one) of the loopback address. */
	public static FileServerStandIn start(int port) throws java.io.IOException {
		FileServerStandIn s = new FileServerStandIn();
		s.listen(port);
		return s;
	}

	@Override
	Object handle(String method, String path, String query, JSONObject body, HttpExchange exchange) {
		switch (path) {
		case "shares":
			return shares(body);
		case "folders":
			return subFolders(body.optString("path"));
		case "permissions":
			// The owner reported here is always the seeded default, for any path and for share
			// permissions too; on a real Windows server each folder and share carries its own
			// owner.
			return new JSONObject().put("aces", acesOf(body.optString("kind", "ntfs"), body.optString("path"))).put("ownerSid", defaultOwner);
		case "setPermissions":
			return setPermissions(body);
		default:
			throw new Failure("404", "No operation " + path);
		}
	}

	private String serverKey(String server) {
		String s = server == null ? "" : server.toLowerCase(Locale.ROOT);
		for (String name : servers.keySet()) {
			JSONObject srv = servers.getJSONObject(name);
			if (name.equalsIgnoreCase(s) || srv.optString("dnsName").equalsIgnoreCase(s) || s.startsWith(name.toLowerCase(Locale.ROOT) + ".")) {
				return name;
			}
		}
		throw new Failure("53", "The network path was not found: " + server);
	}

	private JSONObject shares(JSONObject body) {
		String name = serverKey(body.optString("server"));
		JSONArray out = new JSONArray();
		JSONArray shares = servers.getJSONObject(name).getJSONArray("shares");
		for (int i = 0; i < shares.length(); i++) {
			JSONObject share = shares.getJSONObject(i);
			JSONObject s = new JSONObject();
			s.put("name", share.getString("name"));
			s.put("path", "\\\\" + name + "\\" + share.getString("name"));
			s.put("localPath", share.optString("localPath"));
			s.put("description", share.optString("description"));
			s.put("type", share.optInt("type"));
			s.put("ownerSid", defaultOwner);
			if (body.optBoolean("withPermissions")) {
				s.put("sharePermissions", new JSONArray(share.getJSONArray("sharePermissions").toString()));
			}
			out.put(s);
		}
		return new JSONObject().put("shares", out);
	}

	/** The folder key of a UNC path (case of the seed kept), through a DFS link when it is one. */
	private String folderKey(String path) {
		String p = path == null ? "" : path.trim().replace('/', '\\');
		while (p.endsWith("\\") && p.length() > 2) {
			p = p.substring(0, p.length() - 1);
		}
		for (String link : dfs.keySet()) {
			if (p.toLowerCase(Locale.ROOT).startsWith(link.toLowerCase(Locale.ROOT))) {
				p = dfs.getString(link) + p.substring(link.length());
			}
		}
		// a server named by its DNS name is the same server
		if (p.startsWith("\\\\") && p.length() > 2) {
			int end = p.indexOf('\\', 2);
			String server = end < 0 ? p.substring(2) : p.substring(2, end);
			for (String name : servers.keySet()) {
				if (servers.getJSONObject(name).optString("dnsName").equalsIgnoreCase(server)) {
					p = "\\\\" + name + (end < 0 ? "" : p.substring(end));
				}
			}
		}
		for (String k : folders.keySet()) {
			if (k.equalsIgnoreCase(p)) {
				return k;
			}
		}
		String[] parts = p.startsWith("\\\\") ? p.substring(2).split("\\\\") : new String[0];
		if (parts.length >= 1) {
			serverKey(parts[0]);
		}
		throw new Failure("3", "The system cannot find the path specified: " + path);
	}

	private JSONObject shareOf(String folderKey) {
		String[] parts = folderKey.substring(2).split("\\\\");
		JSONArray shares = servers.getJSONObject(serverKey(parts[0])).getJSONArray("shares");
		for (int i = 0; i < shares.length(); i++) {
			if (parts.length > 1 && shares.getJSONObject(i).getString("name").equalsIgnoreCase(parts[1])) {
				return shares.getJSONObject(i);
			}
		}
		throw new Failure("3", "No share for " + folderKey);
	}

	private JSONObject subFolders(String path) {
		String key = folderKey(path);
		JSONArray out = new JSONArray();
		String prefix = key.toLowerCase(Locale.ROOT) + "\\";
		JSONObject share = shareOf(key);
		String sharePath = key.substring(0, key.indexOf('\\', 2) + 1 + share.getString("name").length());
		for (String k : folders.keySet()) {
			String lower = k.toLowerCase(Locale.ROOT);
			if (lower.startsWith(prefix) && lower.indexOf('\\', prefix.length()) < 0) {
				JSONObject f = new JSONObject();
				f.put("name", k.substring(prefix.length()));
				f.put("path", k);
				f.put("localPath", share.optString("localPath") + k.substring(sharePath.length()));
				f.put("type", 1);
				// Every folder reports this same fixed modified time, owner and domain, whereas a
				// real file server gives each folder its own.
				f.put("modifiedTime", 1798761600000L);
				f.put("ownerSid", defaultOwner);
				f.put("ownerDomain", "CORP");
				out.put(f);
			}
		}
		return new JSONObject().put("folders", out);
	}

	private JSONArray acesOf(String kind, String path) {
		String key = folderKey(path);
		if ("share".equalsIgnoreCase(kind)) {
			return shareOf(key).getJSONArray("sharePermissions");
		}
		return folders.getJSONArray(key);
	}

	private JSONObject setPermissions(JSONObject body) {
		JSONArray aces = acesOf(body.optString("kind", "ntfs"), body.optString("path"));
		JSONArray changes = body.optJSONArray("aces");
		String code = "0";
		for (int i = 0; changes != null && i < changes.length(); i++) {
			String c = apply(aces, changes.getJSONObject(i));
			if (!"0".equals(c)) {
				code = c;
			}
		}
		return new JSONObject().put("code", code);
	}

	private static String apply(JSONArray aces, JSONObject change) {
		String sid = change.optString("SID", change.optString("TRUSTEE", change.optString("sid", "")));
		long mask = change.optLong("ACCESS_MASK", change.optLong("accessMask", 0));
		int type = change.optInt("ACE_TYPE", change.optInt("aceType", 0));
		int inherit = change.optInt("INHERIT_TYPE_FLAG", change.optInt("inheritType", 3));
		String op = change.optString("operation", "add").toLowerCase(Locale.ROOT);
		if (sid.isEmpty() || (mask == 0 && !op.startsWith("remove") && !op.startsWith("delete"))) {
			return "-3";
		}
		int found = -1;
		for (int i = 0; i < aces.length(); i++) {
			JSONObject a = aces.getJSONObject(i);
			if (a.getString("sid").equalsIgnoreCase(sid) && a.optInt("aceType") == type) {
				found = i;
				break;
			}
		}
		if (op.startsWith("remove") || op.startsWith("delete")) {
			if (found < 0) {
				return "-2";
			}
			JSONObject a = aces.getJSONObject(found);
			long left = mask == 0 ? 0 : a.getLong("accessMask") & ~mask;
			if (left == 0) {
				aces.remove(found);
			} else {
				a.put("accessMask", left);
			}
			return "0";
		}
		if (found >= 0) {
			JSONObject a = aces.getJSONObject(found);
			if (op.startsWith("modify")) {
				a.put("accessMask", mask);
				a.put("inheritType", inherit);
				return "0";
			}
			if ((a.getLong("accessMask") & mask) == mask) {
				return "-1";
			}
			a.put("accessMask", a.getLong("accessMask") | mask);
			return "0";
		}
		aces.put(new JSONObject().put("sid", sid).put("accessMask", mask).put("aceType", type).put("inheritType", inherit));
		return "0";
	}
}
