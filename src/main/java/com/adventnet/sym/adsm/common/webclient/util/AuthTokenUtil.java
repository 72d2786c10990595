package com.adventnet.sym.adsm.common.webclient.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The scopes of the REST API's auth tokens, their names, and the audit of what a token did.
 * <ul>
 * <li>A scope (table ADMPAuthTokenScopes) has a name, a display key, and the REST operations it
 * covers: the last segment of the request URI (/RestAPI/ResetPwd: ResetPwd), compared without
 * letter case, with the HTTP methods it covers (none listed: every method).</li>
 * <li>A token's SCOPES (AdmpMobileAuthTokens) is a comma-separated list of scope names. A token
 * without scopes is not restricted. A request whose operation no scope covers (a report, a look-up)
 * is open to every token; one whose operation some scope covers needs one of those scopes on the
 * token.</li>
 * <li>Scopes only narrow a token: the request still runs as the token's technician, whose own
 * permissions the management handlers check. So every scope is offered to every technician.</li>
 * </ul>
 */
public class AuthTokenUtil {

	private static Logger logger = Logger.getLogger(AuthTokenUtil.class.getName());

	public static final String TOKEN_TABLE = "AdmpMobileAuthTokens";
	public static final String SCOPE_TABLE = "ADMPAuthTokenScopes";
	public static final String AUDIT_TABLE = "AdmpAuthTokensAudit";

	/** The longest token name. */
	public static final int MAX_NAME_LENGTH = 100;
	/** Letters, digits, spaces, '_', '.' and '-'. */
	private static final Pattern NAME_PATTERN = Pattern.compile("[\\p{L}\\p{N} _.\\-]+");

	/** A scope as its table row holds it. */
	private static class Scope {
		String name;
		String displayKey;
		List<String> operations = new ArrayList<String>();
		List<String> methods = new ArrayList<String>();

		boolean covers(String operation) {
			for (String op : operations) {
				if (op.equalsIgnoreCase(operation)) {
					return true;
				}
			}
			return false;
		}

		boolean allows(String method) {
			if (methods.isEmpty() || method == null) {
				return true;
			}
			for (String m : methods) {
				if (m.equalsIgnoreCase(method)) {
					return true;
				}
			}
			return false;
		}
	}

	private static List<String> split(String value) {
		List<String> parts = new ArrayList<String>();
		if (value != null) {
			for (String part : value.split(",")) {
				if (!part.trim().isEmpty()) {
					parts.add(part.trim());
				}
			}
		}
		return parts;
	}

	/** Every scope, by name, in the table's order. */
	private static Map<String, Scope> getScopes() throws Exception {
		Map<String, Scope> scopes = new LinkedHashMap<String, Scope>();
		SelectQuery query = new SelectQueryImpl(Table.getTable(SCOPE_TABLE));
		query.addSelectColumn(Column.getColumn(SCOPE_TABLE, "*"));
		query.addSortColumn(new SortColumn(Column.getColumn(SCOPE_TABLE, "SCOPE_ID"), true));
		DataObject dataObject = CommonUtil.getPersistence().get(query);
		Iterator rows = dataObject.getRows(SCOPE_TABLE);
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			Scope scope = new Scope();
			scope.name = (String) row.get("SCOPE_NAME");
			scope.displayKey = (String) row.get("DISPLAY_KEY");
			scope.operations = split((String) row.get("OPERATIONS"));
			scope.methods = split((String) row.get("HTTP_METHODS"));
			scopes.put(scope.name, scope);
		}
		return scopes;
	}

	private static String localize(AdventNetResourceBundle rb, String key) {
		try {
			return rb != null && key != null ? rb.getString(key) : key;
		} catch (Exception e) {
			return key;
		}
	}

	/**
	 * The scopes a technician may give a token: scope name → display name (in the technician's
	 * language).
	 */
	public static JSONObject getAvailableScopeList(Long loginId) {
		JSONObject scopeList = new JSONObject();
		try {
			AdventNetResourceBundle rb = loginId != null ? ResourceBundleMgr.getInstance().getBundle(loginId) : ResourceBundleMgr.getInstance().getBundle();
			for (Scope scope : getScopes().values()) {
				scopeList.put(scope.name, localize(rb, scope.displayKey));
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the auth token scopes", e);
		}
		return scopeList;
	}

	/** Scope name → the REST operations it covers. */
	public static Hashtable getScopeMapping() {
		Hashtable mapping = new Hashtable();
		try {
			for (Scope scope : getScopes().values()) {
				mapping.put(scope.name, new JSONArray(scope.operations));
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the auth token scopes", e);
		}
		return mapping;
	}

	/** The operation of a REST request URI: its last path segment. */
	public static String getOperation(String uri) {
		if (uri == null) {
			return "";
		}
		String path = uri;
		int query = path.indexOf('?');
		if (query >= 0) {
			path = path.substring(0, query);
		}
		while (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * Whether a token with these scopes (comma-separated names; null or empty: not restricted) may
	 * call this URI with this HTTP method.
	 */
	public static boolean isValidScopeAction(String uri, String method, String tokenScopes) throws Exception {
		List<String> granted = split(tokenScopes);
		if (granted.isEmpty()) {
			return true;
		}
		String operation = getOperation(uri);
		boolean restricted = false;
		for (Scope scope : getScopes().values()) {
			if (scope.covers(operation)) {
				restricted = true;
				if (scope.allows(method) && containsIgnoreCase(granted, scope.name)) {
					return true;
				}
			}
		}
		return !restricted;
	}

	/**
	 * Whether the token of this ticket may call this URI with this HTTP method. The ticket is the
	 * REST layer's ticket object: its scopes are read from its getScopes() when it has one, else
	 * from the token row of its getAuthToken(); a String is taken as the token itself.
	 */
	public static Boolean isValidScopeAction(String uri, String method, Object ticket) {
		try {
			if (ticket == null) {
				return Boolean.FALSE;
			}
			String scopes;
			Object fromTicket = call(ticket, "getScopes");
			if (fromTicket != null) {
				scopes = fromTicket.toString();
			} else {
				Object token = ticket instanceof String ? ticket : call(ticket, "getAuthToken");
				if (token == null) {
					logger.log(Level.WARNING, "The ticket {0} gives neither its scopes nor its token", ticket.getClass().getName());
					return Boolean.FALSE;
				}
				Row row = getTokenRow(token.toString());
				if (row == null) {
					return Boolean.FALSE;
				}
				scopes = (String) row.get("SCOPES");
			}
			return isValidScopeAction(uri, method, scopes);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot check the scope of the token for " + uri, e);
			return Boolean.FALSE;
		}
	}

	private static Object call(Object target, String getter) {
		if (target instanceof String) {
			return null;
		}
		try {
			Method method = target.getClass().getMethod(getter);
			return method.invoke(target);
		} catch (NoSuchMethodException e) {
			return null;
		} catch (Exception e) {
			logger.log(Level.FINE, "Cannot call " + getter, e);
			return null;
		}
	}

	private static boolean containsIgnoreCase(List<String> values, String value) {
		for (String v : values) {
			if (v.equalsIgnoreCase(value)) {
				return true;
			}
		}
		return false;
	}

	/** The token's row, or null. */
	public static Row getTokenRow(String authToken) throws Exception {
		if (authToken == null) {
			return null;
		}
		DataObject dataObject = CommonUtil.getPersistence().get(TOKEN_TABLE, new Criteria(Column.getColumn(TOKEN_TABLE, "AuthToken"), authToken, 0));
		return dataObject.isEmpty() ? null : dataObject.getFirstRow(TOKEN_TABLE);
	}

	/**
	 * Whether the name can name a token: not blank, at most 100 characters of letters, digits,
	 * spaces, '_', '.' and '-', and no other token's name (letter case ignored).
	 */
	public static Boolean isValidAuthTokenName(String authTokenName) {
		if (authTokenName == null) {
			return Boolean.FALSE;
		}
		String name = authTokenName.trim();
		if (name.isEmpty() || name.length() > MAX_NAME_LENGTH || !NAME_PATTERN.matcher(name).matches()) {
			return Boolean.FALSE;
		}
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(TOKEN_TABLE, new Criteria(Column.getColumn(TOKEN_TABLE, "AUTHTOKEN_NAME"), name, 0, false));
			return dataObject.isEmpty();
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot check the token name " + name, e);
			return Boolean.FALSE;
		}
	}

	/** Renames the token (the caller has checked the name and the ownership). */
	public static void updateAuthTokenName(String authToken, String authTokenName) throws Exception {
		DataObject dataObject = CommonUtil.getPersistence().get(TOKEN_TABLE, new Criteria(Column.getColumn(TOKEN_TABLE, "AuthToken"), authToken, 0));
		if (dataObject.isEmpty()) {
			throw new Exception("No auth token to rename");
		}
		Row row = dataObject.getFirstRow(TOKEN_TABLE);
		row.set("AUTHTOKEN_NAME", authTokenName.trim());
		dataObject.updateRow(row);
		CommonUtil.getPersistence().update(dataObject);
	}

	/**
	 * What the token list shows of a token's scopes: their display names, comma-separated; a token
	 * without scopes shows "all operations".
	 */
	public static String fillAuthtokenScope(String scopes) {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		List<String> granted = split(scopes);
		if (granted.isEmpty()) {
			return localize(rb, "admp.auth_token.text.all_scopes");
		}
		Map<String, Scope> known = new LinkedHashMap<String, Scope>();
		try {
			known = getScopes();
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the auth token scopes", e);
		}
		StringBuilder text = new StringBuilder();
		for (String name : granted) {
			Scope scope = null;
			for (Scope s : known.values()) {
				if (s.name.equalsIgnoreCase(name)) {
					scope = s;
				}
			}
			if (text.length() > 0) {
				text.append(", ");
			}
			text.append(scope != null ? localize(rb, scope.displayKey) : name);
		}
		return text.toString();
	}

	/**
	 * Records what a token did: the action (display text of its scope), the module, the result
	 * message, the caller's address and the domain. The row names the token by its UNIQUE_ID and
	 * name, never by the token itself. A request without a token records nothing.
	 */
	public static void fillAuthtokenAuditDetails(String authToken, String action, String module, String message, String remoteHost, String domainName) {
		if (authToken == null || authToken.trim().isEmpty()) {
			return;
		}
		try {
			Row tokenRow = getTokenRow(authToken);
			Row row = new Row(AUDIT_TABLE);
			if (tokenRow != null) {
				row.set("TOKEN_UNIQUE_ID", toLong(tokenRow.get("UNIQUE_ID")));
				row.set("AUTHTOKEN_NAME", tokenRow.get("AUTHTOKEN_NAME"));
				row.set("LOGIN_ID", toLong(tokenRow.get("LOGIN_ID")));
			}
			row.set("ACTION_NAME", action);
			row.set("MODULE_NAME", module);
			row.set("MESSAGE", message);
			row.set("IP_ADDRESS", remoteHost);
			row.set("DOMAIN_NAME", domainName);
			row.set("DATE_TIME_OF_ACTION", System.currentTimeMillis());
			DataObject dataObject = new WritableDataObject();
			dataObject.addRow(row);
			CommonUtil.getPersistence().add(dataObject);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot audit the use of an auth token", e);
		}
	}

	private static Long toLong(Object value) {
		if (value == null) {
			return null;
		}
		return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
	}

}
