/*
 * The product's directory layer. Everything that reads Active Directory goes through here: LDAP
 * through JNDI to a domain controller named in the domain settings (the Properties that
 * HDTDomainHandler.getConfiguredValues returns), searches with the filters and attribute lists the
 * callers pass, and each result handed over as a Properties of attribute name to an ArrayList of
 * String values (GUIDs and SIDs in their text forms), either one row at a time to a NativeListener or
 * collected in a list. Failures are reported as the directory layer's own errors: a NativeError entry
 * or a LocalizedException whose error list holds ERROR_CODE, ERROR_MESSAGE (a resource key) and
 * NATIVE_ERROR_MESSAGE. Writes go through ADHandlerForMgmt, which shares the connection and the
 * conversions kept here. Besides the domain controllers, this class reaches the other Windows and
 * cloud hosts the reports read: file servers (shares, folders, NTFS, share and DFS permissions),
 * Exchange through its PowerShell, Exchange Online and Microsoft Graph; their addresses come from
 * conf/hosts.conf in the server home.
 */
package com.adventnet.sym.adsm.common.server;

import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.powershell.PowerShellCommand;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.ContextNotEmptyException;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.OperationNotSupportedException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.AttributeInUseException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidAttributeValueException;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.NoSuchAttributeException;
import javax.naming.directory.SchemaViolationException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.BasicControl;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADHandler {

	private static final Logger LOGGER = Logger.getLogger("ADHandlerLogger");

	/** Attributes the directory holds as octet strings; the rows carry their text forms. */
	static final String BINARY_ATTRIBUTES = "objectGUID objectSid sIDHistory tokenGroups msExchMailboxGuid msExchMasterAccountSid nTSecurityDescriptor mS-DS-ConsistencyGuid schemaIDGUID attributeSecurityGUID securityIdentifier thumbnailPhoto";

	/** Control that makes the directory return tombstones (objects in the Deleted Objects container). */
	static final String SHOW_DELETED_OID = "1.2.840.113556.1.4.417";

	/** Control that selects the parts of nTSecurityDescriptor returned (owner, group, DACL). */
	static final String SD_FLAGS_OID = "1.2.840.113556.1.4.801";

	static final int PAGE_SIZE = 1000;

	/** The directory's error codes (HRESULT form) and the resource keys that tell them to users. */
	static final String ERROR_SERVER_DOWN = "8007203A";
	static final String ERROR_LOGON_FAILURE = "8007052E";
	static final String ERROR_NO_SUCH_OBJECT = "80072030";
	static final String ERROR_ACCESS_DENIED = "80070005";
	static final String ERROR_UNWILLING = "80072035";
	static final String ERROR_OBJECT_EXISTS = "80071392";
	static final String ERROR_VALUE_EXISTS = "8007200D";
	static final String ERROR_NO_SUCH_ATTRIBUTE = "8007200A";
	static final String ERROR_CONSTRAINT = "8007202F";
	static final String ERROR_NOT_LEAF = "80072015";
	static final String ERROR_UNKNOWN = "80004005";

	private static final String ACE_ALLOW_KEY = "admp.native.reports.ntfs_reports.permissions.accesstype_allow";
	private static final String ACE_DENY_KEY = "admp.native.reports.ntfs_reports.permissions.accesstype_deny";

	// ------------------------------------------------------------------------------------------
	// Connection
	// ------------------------------------------------------------------------------------------

	/**
	 * Opens an LDAP connection to the first domain controller that answers: dcName when given,
	 * otherwise the domain's DOMAIN_CONTROLLER_LIST in its order, otherwise the domain's DNS name. A
	 * controller name may carry its port (host:port); otherwise PORT of the domain settings, or 389
	 * (636 when SSL is true). The bind account is USER_NAME (or USER_DISTINGUISHED_NAME) with the
	 * stored PASSWORD, decrypted.
	 */
	static LdapContext connect(Properties domainDetails, String dcName) throws NamingException {
		List<String> hosts = new ArrayList<String>();
		if (dcName != null && !dcName.trim().isEmpty()) {
			hosts.add(dcName.trim());
		} else {
			Object dcList = domainDetails.get("DOMAIN_CONTROLLER_LIST");
			if (dcList instanceof Collection) {
				for (Object dc : (Collection) dcList) {
					if (dc != null && !dc.toString().trim().isEmpty()) {
						hosts.add(dc.toString().trim());
					}
				}
			}
			if (hosts.isEmpty()) {
				String dns = domainDetails.getProperty("DOMAIN_DNS_NAME", domainDetails.getProperty("DOMAIN_NAME"));
				if (dns != null) {
					hosts.add(dns);
				}
			}
		}
		if (hosts.isEmpty()) {
			throw new CommunicationException("No domain controller is configured for " + domainDetails.getProperty("DOMAIN_NAME"));
		}
		NamingException last = null;
		for (String host : hosts) {
			try {
				return new InitialLdapContext(environment(domainDetails, host), null);
			} catch (AuthenticationException e) {
				throw e;
			} catch (NamingException e) {
				LOGGER.log(Level.INFO, "Domain controller {0} does not answer: {1}", new Object[] { host, e.getMessage() });
				last = e;
			}
		}
		throw last;
	}

	private static Hashtable<String, Object> environment(Properties domainDetails, String host) {
		boolean ssl = "true".equalsIgnoreCase(String.valueOf(domainDetails.get("SSL")));
		String port = null;
		if (host.indexOf(':') > 0 && host.indexOf(':') == host.lastIndexOf(':')) {
			port = host.substring(host.indexOf(':') + 1);
			host = host.substring(0, host.indexOf(':'));
		} else if (domainDetails.get("PORT") != null && !domainDetails.get("PORT").toString().isEmpty()) {
			port = domainDetails.get("PORT").toString();
		}
		if (port == null) {
			port = ssl ? "636" : "389";
		}
		Hashtable<String, Object> env = new Hashtable<String, Object>();
		env.put(javax.naming.Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(javax.naming.Context.PROVIDER_URL, (ssl ? "ldaps://" : "ldap://") + host + ":" + port);
		env.put("java.naming.ldap.attributes.binary", BINARY_ATTRIBUTES);
		env.put("java.naming.referral", "ignore");
		env.put("com.sun.jndi.ldap.connect.timeout", "5000");
		env.put("com.sun.jndi.ldap.read.timeout", "120000");
		String user = domainDetails.getProperty("USER_NAME");
		if (user == null || user.isEmpty()) {
			user = domainDetails.getProperty("USER_DISTINGUISHED_NAME");
		}
		if (user != null && !user.isEmpty()) {
			env.put(javax.naming.Context.SECURITY_AUTHENTICATION, "simple");
			env.put(javax.naming.Context.SECURITY_PRINCIPAL, user);
			env.put(javax.naming.Context.SECURITY_CREDENTIALS, password(domainDetails));
		}
		return env;
	}

	private static String password(Properties domainDetails) {
		String stored = domainDetails.getProperty("PASSWORD");
		if (stored == null || stored.isEmpty()) {
			return "";
		}
		try {
			String plain = CommonUtil.decrypt(stored);
			return plain == null ? stored : plain;
		} catch (Exception e) {
			return stored;
		}
	}

	/** The domain settings of a configured domain, as the login sees them. */
	static Properties domainDetails(String domainName, Long loginId) throws LocalizedException {
		try {
			Properties details = HDTDomainHandler.getConfiguredValues(domainName, loginId);
			if (details == null || details.isEmpty()) {
				throw localized(ERROR_NO_SUCH_OBJECT, "ads.error.native.domain_not_configured", domainName);
			}
			return details;
		} catch (LocalizedException e) {
			throw e;
		} catch (Exception e) {
			throw localized(ERROR_UNKNOWN, "ads.error.native.domain_not_configured", domainName + ": " + e.getMessage());
		}
	}

	static void close(DirContext ctx) {
		if (ctx != null) {
			try {
				ctx.close();
			} catch (NamingException e) {
				LOGGER.log(Level.FINE, "close", e);
			}
		}
	}

	// ------------------------------------------------------------------------------------------
	// Errors
	// ------------------------------------------------------------------------------------------

	/** The directory's error code for a JNDI failure. */
	static String errorCode(NamingException e) {
		if (e instanceof CommunicationException || e instanceof ServiceUnavailableException) {
			return ERROR_SERVER_DOWN;
		}
		if (e instanceof AuthenticationException) {
			return ERROR_LOGON_FAILURE;
		}
		if (e instanceof NameNotFoundException) {
			return ERROR_NO_SUCH_OBJECT;
		}
		if (e instanceof NoPermissionException) {
			return ERROR_ACCESS_DENIED;
		}
		if (e instanceof NameAlreadyBoundException) {
			return ERROR_OBJECT_EXISTS;
		}
		if (e instanceof AttributeInUseException) {
			return ERROR_VALUE_EXISTS;
		}
		if (e instanceof NoSuchAttributeException) {
			return ERROR_NO_SUCH_ATTRIBUTE;
		}
		if (e instanceof SchemaViolationException || e instanceof InvalidAttributeValueException) {
			return ERROR_CONSTRAINT;
		}
		if (e instanceof ContextNotEmptyException) {
			return ERROR_NOT_LEAF;
		}
		if (e instanceof OperationNotSupportedException) {
			return ERROR_UNWILLING;
		}
		return ERROR_UNKNOWN;
	}

	/** The resource key that tells users the error. */
	static String errorKey(String code) {
		if (ERROR_SERVER_DOWN.equals(code)) {
			return "ads.error.native.servers_not_operational";
		}
		if (ERROR_LOGON_FAILURE.equals(code)) {
			return "ads.error.native.logon_failure";
		}
		if (ERROR_NO_SUCH_OBJECT.equals(code)) {
			return "ads.error.native.no_such_object";
		}
		if (ERROR_ACCESS_DENIED.equals(code)) {
			return "ads.error.native.access_denied";
		}
		if (ERROR_OBJECT_EXISTS.equals(code)) {
			return "ads.error.native.object_already_exists";
		}
		if (ERROR_VALUE_EXISTS.equals(code)) {
			return "ads.error.native.value_already_exists";
		}
		if (ERROR_NO_SUCH_ATTRIBUTE.equals(code)) {
			return "ads.error.native.no_such_attribute";
		}
		if (ERROR_CONSTRAINT.equals(code)) {
			return "ads.error.native.constraint_violation";
		}
		if (ERROR_NOT_LEAF.equals(code)) {
			return "ads.error.native.not_leaf";
		}
		if (ERROR_UNWILLING.equals(code)) {
			return "ads.error.native.unwilling_to_perform";
		}
		return "ads.error.native.unknown_error";
	}

	/** One error entry as NativeError and LocalizedException carry it. */
	static Hashtable<String, String> errorEntry(String code, String key, String nativeMessage) {
		Hashtable<String, String> entry = new Hashtable<String, String>();
		entry.put("SEVERITY", "SEVERE");
		entry.put("ERROR_CODE", code);
		entry.put("ERROR_MESSAGE", key);
		entry.put("NATIVE_ERROR_MESSAGE", nativeMessage == null ? "" : nativeMessage);
		return entry;
	}

	static LocalizedException localized(String code, String key, String nativeMessage) {
		ArrayList<Hashtable<String, String>> list = new ArrayList<Hashtable<String, String>>();
		list.add(errorEntry(code, key, nativeMessage));
		return new LocalizedException(list);
	}

	static LocalizedException localized(NamingException e) {
		String code = errorCode(e);
		return localized(code, errorKey(code), e.getMessage());
	}

	/** Records the failure under key in the NativeError (severity SEVERE). */
	static void recordError(NativeError nativeError, String key, NamingException e) {
		String code = errorCode(e);
		nativeError.setErrorList(key, "SEVERE", code, errorKey(code), e.getMessage());
	}

	/** Throws the errors recorded under key, if any. */
	public static void handleError(NativeError nativeError, String key) throws LocalizedException {
		if (nativeError == null) {
			return;
		}
		ArrayList errors = nativeError.getErrorList(key);
		if (errors != null && !errors.isEmpty()) {
			throw new LocalizedException(errors);
		}
	}

	/** As handleError, for warnings as well as errors: any entry recorded under key is thrown. */
	public static void handleErrorsWarning(NativeError nativeError, String key) throws LocalizedException {
		handleError(nativeError, key);
	}

	private static Hashtable errorHash(String code, String nativeMessage) {
		Hashtable hash = new Hashtable();
		hash.put("ERROR_CODE", code);
		hash.put("ERROR_MESSAGE", errorKey(code));
		hash.put("NATIVE_ERROR_MESSAGE", nativeMessage == null ? "" : nativeMessage);
		return hash;
	}

	// ------------------------------------------------------------------------------------------
	// Values
	// ------------------------------------------------------------------------------------------

	/** The text form of a GUID as the directory stores it (first three fields little-endian). */
	public static String guidToString(byte[] b) {
		if (b == null || b.length != 16) {
			return b == null ? "" : hex(b);
		}
		return String.format("%02X%02X%02X%02X-%02X%02X-%02X%02X-%02X%02X-%02X%02X%02X%02X%02X%02X", b[3], b[2], b[1], b[0], b[5], b[4], b[7], b[6], b[8], b[9], b[10], b[11], b[12], b[13], b[14], b[15]);
	}

	/** The 16 bytes of a GUID given as text, with or without braces. */
	static byte[] guidToBytes(String guid) {
		String g = guid.replace("{", "").replace("}", "").replace("-", "");
		if (g.length() != 32) {
			throw new IllegalArgumentException("Not a GUID: " + guid);
		}
		byte[] be = new byte[16];
		for (int i = 0; i < 16; i++) {
			be[i] = (byte) Integer.parseInt(g.substring(2 * i, 2 * i + 2), 16);
		}
		if (guid.indexOf('-') < 0) {
			return be;
		}
		return new byte[] { be[3], be[2], be[1], be[0], be[5], be[4], be[7], be[6], be[8], be[9], be[10], be[11], be[12], be[13], be[14], be[15] };
	}

	/** S-1-5-21-... from the binary SID. */
	public static String sidToString(byte[] sid) {
		if (sid == null || sid.length < 8) {
			return "";
		}
		StringBuilder sb = new StringBuilder("S-").append(sid[0] & 0xFF);
		long authority = 0;
		for (int i = 2; i < 8; i++) {
			authority = (authority << 8) | (sid[i] & 0xFF);
		}
		sb.append('-').append(authority);
		int count = sid[1] & 0xFF;
		ByteBuffer buf = ByteBuffer.wrap(sid).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < count && 8 + 4 * i + 4 <= sid.length; i++) {
			sb.append('-').append(buf.getInt(8 + 4 * i) & 0xFFFFFFFFL);
		}
		return sb.toString();
	}

	/** The binary SID of S-1-5-21-... . */
	public static byte[] sidToBytes(String sid) {
		String[] parts = sid.trim().split("-");
		int count = parts.length - 3;
		ByteBuffer buf = ByteBuffer.allocate(8 + 4 * count).order(ByteOrder.LITTLE_ENDIAN);
		buf.put((byte) Integer.parseInt(parts[1]));
		buf.put((byte) count);
		long authority = Long.parseLong(parts[2]);
		for (int i = 5; i >= 0; i--) {
			buf.put((byte) ((authority >> (8 * i)) & 0xFF));
		}
		for (int i = 0; i < count; i++) {
			buf.putInt((int) Long.parseLong(parts[3 + i]));
		}
		return buf.array();
	}

	/** The bytes escaped for a search filter, e.g. \01\05. */
	public static String filterBytes(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append('\\').append(String.format("%02x", x & 0xFF));
		}
		return sb.toString();
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02X", x & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * The text form of one attribute value: SIDs and GUIDs in their text forms, other binary values
	 * in base64, the times of creation and change (generalized time) in milliseconds since 1970.
	 */
	static String valueText(String attr, Object value) {
		if (value instanceof byte[]) {
			byte[] b = (byte[]) value;
			String a = attr.toLowerCase(Locale.ROOT);
			if (a.equals("objectsid") || a.equals("sidhistory") || a.equals("tokengroups") || a.equals("msexchmasteraccountsid") || a.equals("securityidentifier")) {
				return sidToString(b);
			}
			if (b.length == 16 && (a.endsWith("guid") || a.equals("ms-ds-consistencyguid"))) {
				return guidToString(b);
			}
			return java.util.Base64.getEncoder().encodeToString(b);
		}
		String text = value == null ? "" : value.toString();
		if ((attr.equalsIgnoreCase("whenCreated") || attr.equalsIgnoreCase("whenChanged")) && text.matches("\\d{14}(\\.\\d+)?Z")) {
			java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT);
			f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
			try {
				return String.valueOf(f.parse(text.substring(0, 14)).getTime());
			} catch (java.text.ParseException e) {
				return text;
			}
		}
		return text;
	}

	/**
	 * A search result as the callers read it: each requested attribute under the name the caller
	 * asked for (an absent one as an empty list), the others under the directory's names, and
	 * distinguishedName always.
	 */
	static Properties toRow(SearchResult result, List<String> requested) throws NamingException {
		Properties row = new Properties();
		Map<String, String> asked = new HashMap<String, String>();
		if (requested != null) {
			for (String r : requested) {
				asked.put(r.toLowerCase(Locale.ROOT), r);
				row.put(r, new ArrayList<String>());
			}
		}
		NamingEnumeration<? extends Attribute> all = result.getAttributes().getAll();
		while (all.hasMore()) {
			Attribute a = all.next();
			String id = a.getID();
			String base = id.indexOf(';') > 0 ? id.substring(0, id.indexOf(';')) : id;
			String key = asked.containsKey(base.toLowerCase(Locale.ROOT)) ? asked.get(base.toLowerCase(Locale.ROOT)) : base;
			ArrayList<String> values = new ArrayList<String>();
			NamingEnumeration<?> vals = a.getAll();
			while (vals.hasMore()) {
				values.add(valueText(base, vals.next()));
			}
			row.put(key, values);
		}
		ArrayList dn = (ArrayList) row.get("distinguishedName");
		if (dn == null || dn.isEmpty()) {
			ArrayList<String> d = new ArrayList<String>();
			d.add(result.getNameInNamespace());
			row.put("distinguishedName", d);
		}
		return row;
	}

	static String[] attributeArray(Collection<?> attributes) {
		if (attributes == null) {
			return null;
		}
		List<String> list = new ArrayList<String>();
		for (Object a : attributes) {
			if (a != null && !a.toString().isEmpty()) {
				list.add(a.toString());
			}
		}
		if (list.isEmpty()) {
			return null;
		}
		return list.toArray(new String[0]);
	}

	static List<String> attributeNames(Collection<?> attributes) {
		String[] arr = attributeArray(attributes);
		return arr == null ? null : Arrays.asList(arr);
	}

	/** Adds the parentheses a filter needs, e.g. name=*x becomes (name=*x). */
	static String filter(String filter) {
		if (filter == null || filter.trim().isEmpty()) {
			return "(objectClass=*)";
		}
		String f = filter.trim();
		return f.startsWith("(") ? f : "(" + f + ")";
	}

	/** The first value of an attribute in a row, or null. */
	static String first(Properties row, String attribute) {
		Object v = row.get(attribute);
		if (v instanceof List && !((List) v).isEmpty()) {
			return String.valueOf(((List) v).get(0));
		}
		return v instanceof String ? (String) v : null;
	}

	// ------------------------------------------------------------------------------------------
	// Searches
	// ------------------------------------------------------------------------------------------

	/** Where the results of a search go: a listener, a list, or both. */
	interface RowSink {
		/** false stops the search */
		boolean add(Properties row);
	}

	/**
	 * The one search all readers share: paged, subtree unless scope says otherwise. Each result
	 * goes to the sink; a failure is raised as LocalizedException after it was reported to the
	 * listener (setNativeError) when there is one.
	 */
	static void search(Properties domainDetails, String dcName, String base, String filter, Collection<?> attributes, int scope, Control[] controls, NativeListener listener, RowSink sink) throws LocalizedException {
		LdapContext ctx = null;
		String domainName = domainDetails.getProperty("DOMAIN_NAME");
		try {
			ctx = connect(domainDetails, dcName);
			search(ctx, base, filter, attributes, scope, controls, sink);
		} catch (NamingException e) {
			LOGGER.log(Level.WARNING, "Search of " + base + " with " + filter + " failed", e);
			if (listener != null) {
				Hashtable hash = errorHash(errorCode(e), e.getMessage());
				if (dcName != null) {
					listener.setNativeError(domainName, dcName, hash);
				} else {
					listener.setNativeError(domainName, hash);
				}
			}
			throw localized(e);
		} finally {
			close(ctx);
		}
	}

	static void search(LdapContext ctx, String base, String filter, Collection<?> attributes, int scope, Control[] controls, RowSink sink) throws NamingException {
		SearchControls sc = new SearchControls();
		sc.setSearchScope(scope);
		String[] attrs = attributeArray(attributes);
		sc.setReturningAttributes(attrs);
		List<String> requested = attrs == null ? null : Arrays.asList(attrs);
		byte[] cookie = null;
		do {
			List<Control> request = new ArrayList<Control>();
			try {
				request.add(new PagedResultsControl(PAGE_SIZE, cookie, Control.NONCRITICAL));
			} catch (java.io.IOException e) {
				throw new NamingException(e.getMessage());
			}
			if (controls != null) {
				request.addAll(Arrays.asList(controls));
			}
			ctx.setRequestControls(request.toArray(new Control[0]));
			NamingEnumeration<SearchResult> results = ctx.search(base, filter(filter), sc);
			try {
				while (results.hasMore()) {
					if (!sink.add(toRow(results.next(), requested))) {
						return;
					}
				}
			} finally {
				results.close();
			}
			cookie = null;
			Control[] response = ctx.getResponseControls();
			if (response != null) {
				for (Control c : response) {
					if (c instanceof PagedResultsResponseControl) {
						cookie = ((PagedResultsResponseControl) c).getCookie();
					}
				}
			}
		} while (cookie != null && cookie.length > 0);
	}

	private static RowSink toListener(final NativeListener listener) {
		return new RowSink() {
			public boolean add(Properties row) {
				if (listener.isCompleted()) {
					return false;
				}
				if (!listener.isDuplicateResultRow(row)) {
					listener.addRow(row);
				}
				return true;
			}
		};
	}

	private static RowSink toList(final List<Properties> list) {
		return new RowSink() {
			public boolean add(Properties row) {
				list.add(row);
				return true;
			}
		};
	}

	private static int scopeFor(NativeListener listener) {
		return listener != null && listener.isExcludeChildOU() ? SearchControls.ONELEVEL_SCOPE : SearchControls.SUBTREE_SCOPE;
	}

	/** Hands every object under base that matches the filter to the listener, one row at a time. */
	public static void getObjects(Properties domainDetails, String base, ArrayList attributeList, String searchString, NativeListener listener) throws LocalizedException {
		search(domainDetails, null, base, searchString, attributeList, scopeFor(listener), null, listener, toListener(listener));
	}

	public static void getObjects(String domainName, Long loginId, String base, ArrayList<String> attributeList, String searchString, NativeListener listener) throws LocalizedException {
		getObjects(domainDetails(domainName, loginId), base, attributeList, searchString, listener);
	}

	/**
	 * The objects under base that match the filter, as a list of rows; an attribute the object has
	 * no value of is left out of its row (its callers test for the attribute, not for an empty list).
	 */
	public static ArrayList getObjectsWithOutListener(Properties domainDetails, String base, ArrayList attributeList, String searchString) throws LocalizedException {
		ArrayList<Properties> list = new ArrayList<Properties>();
		search(domainDetails, null, base, searchString, attributeList, SearchControls.SUBTREE_SCOPE, null, null, toList(list));
		for (Properties row : list) {
			row.values().removeIf(v -> v instanceof List && ((List) v).isEmpty());
		}
		return list;
	}

	/**
	 * Reads from one domain controller: the objects under base that match the filter, or, with a
	 * list of objects (distinguished names, SIDs or GUIDs), each of those objects.
	 */
	public static void getSearchObjects(Properties domainDetails, String base, String dcName, String searchString, ArrayList attributeList, NativeListener listener) throws LocalizedException {
		search(domainDetails, dcName, base, searchString, attributeList, scopeFor(listener), null, listener, toListener(listener));
	}

	public static void getSearchObjects(Properties domainDetails, String base, String dcName, ArrayList objectList, ArrayList attributeList, NativeListener listener) throws LocalizedException {
		searchEach(domainDetails, dcName, base, objectList, attributeList, listener);
	}

	/** Reads the listed objects (from a domain other than the report's) from one of its controllers. */
	public static void getOtherDomainObjects(Properties domainDetails, String base, String dcName, ArrayList objectList, ArrayList attributeList, NativeListener listener) throws LocalizedException {
		searchEach(domainDetails, dcName, base, objectList, attributeList, listener);
	}

	private static void searchEach(Properties domainDetails, String dcName, String base, List objectList, ArrayList attributeList, NativeListener listener) throws LocalizedException {
		if (objectList == null || objectList.isEmpty()) {
			return;
		}
		StringBuilder f = new StringBuilder("(|");
		int n = 0;
		for (Object o : objectList) {
			f.append(identityFilter(String.valueOf(o)));
			if (++n == 200) {
				f.append(')');
				search(domainDetails, dcName, base, f.toString(), attributeList, SearchControls.SUBTREE_SCOPE, null, listener, toListener(listener));
				f = new StringBuilder("(|");
				n = 0;
			}
		}
		if (n > 0) {
			f.append(')');
			search(domainDetails, dcName, base, f.toString(), attributeList, SearchControls.SUBTREE_SCOPE, null, listener, toListener(listener));
		}
	}

	/** A filter that finds one object by its distinguished name, SID or GUID. */
	static String identityFilter(String identity) {
		String id = identity.trim();
		if (id.toUpperCase(Locale.ROOT).startsWith("S-1-")) {
			return "(objectSid=" + filterBytes(sidToBytes(id)) + ")";
		}
		if (id.matches("\\{?[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}\\}?")) {
			return "(objectGUID=" + filterBytes(guidToBytes(id)) + ")";
		}
		return "(distinguishedName=" + CommonUtil.escapeSpecialCharacters(id) + ")";
	}

	/** Searches for SIDs (security principals, service accounts): every attribute of each object found. */
	public static void searchSIDs(String domainName, Long loginId, String base, String searchString, NativeListener listener) throws LocalizedException {
		Properties details = domainDetails(domainName, loginId);
		search(details, null, base, searchString, null, SearchControls.SUBTREE_SCOPE, null, listener, toListener(listener));
	}

	public static void searchSIDs(String domainName, long loginId, String base, String searchString, NativeListener listener) throws LocalizedException {
		searchSIDs(domainName, Long.valueOf(loginId), base, searchString, listener);
	}

	/** One object by its GUID (braces optional). */
	public static Properties getObjectFromGUID(String domainName, Long loginId, String guid, ArrayList attributeList) throws LocalizedException {
		Properties details = domainDetails(domainName, loginId);
		ArrayList<Properties> list = new ArrayList<Properties>();
		search(details, null, details.getProperty("DEFAULT_NAMING_CONTEXT"), identityFilter(guid), attributeList, SearchControls.SUBTREE_SCOPE, null, null, toList(list));
		if (list.isEmpty()) {
			throw localized(ERROR_NO_SUCH_OBJECT, errorKey(ERROR_NO_SUCH_OBJECT), guid);
		}
		return list.get(0);
	}

	/**
	 * The attributes of one object, given by its distinguished name or as &lt;GUID=...&gt; or
	 * &lt;SID=...&gt;. With memberOf asked, the groups of the other domains in domainList that hold
	 * the object as a member are added to it; with isDNValue the values of memberOf and member stay
	 * distinguished names.
	 */
	public static Properties getObjectPropertiesWithMemberOfDN(String domainName, Long loginId, String objectDN, ArrayList attributeList, boolean isDNValue) throws LocalizedException {
		return getObjectPropertiesWithMemberOfDN(domainName, loginId, objectDN, attributeList, isDNValue, null);
	}

	public static Properties getObjectPropertiesWithMemberOfDN(String domainName, Long loginId, String objectDN, ArrayList attributeList, boolean isDNValue, ArrayList<Properties> domainList) throws LocalizedException {
		Properties details = domainDetails(domainName, loginId);
		ArrayList<Properties> list = new ArrayList<Properties>();
		String base = objectDN;
		String f = "(objectClass=*)";
		int scope = SearchControls.OBJECT_SCOPE;
		if (objectDN.startsWith("<GUID=") || objectDN.startsWith("<SID=")) {
			String id = objectDN.substring(objectDN.indexOf('=') + 1, objectDN.length() - 1);
			base = details.getProperty("DEFAULT_NAMING_CONTEXT");
			f = identityFilter(id);
			scope = SearchControls.SUBTREE_SCOPE;
		} else if (objectDN.startsWith("(")) {
			base = details.getProperty("DEFAULT_NAMING_CONTEXT");
			f = objectDN;
			scope = SearchControls.SUBTREE_SCOPE;
		}
		search(details, null, base, f, attributeList, scope, null, null, toList(list));
		if (list.isEmpty()) {
			return new Properties();
		}
		Properties row = list.get(0);
		boolean memberOf = attributeList != null && containsIgnoreCase(attributeList, "memberOf");
		if (memberOf && domainList != null) {
			String dn = first(row, "distinguishedName");
			ArrayList values = (ArrayList) row.get(keyIgnoreCase(row, "memberOf"));
			for (Properties other : domainList) {
				String otherDomain = other.getProperty("DOMAIN_NAME");
				if (otherDomain == null || otherDomain.equalsIgnoreCase(details.getProperty("DOMAIN_NAME"))) {
					continue;
				}
				try {
					Properties otherDetails = other.get("DEFAULT_NAMING_CONTEXT") != null && other.get("DOMAIN_CONTROLLER_LIST") != null ? other : domainDetails(otherDomain, loginId);
					ArrayList<Properties> groups = new ArrayList<Properties>();
					search(otherDetails, null, otherDetails.getProperty("DEFAULT_NAMING_CONTEXT"), "(&(objectClass=group)(member=" + CommonUtil.escapeSpecialCharacters(dn) + "))", Arrays.asList("distinguishedName"), SearchControls.SUBTREE_SCOPE, null, null, toList(groups));
					for (Properties g : groups) {
						String gdn = first(g, "distinguishedName");
						if (!values.contains(gdn)) {
							values.add(gdn);
						}
					}
				} catch (LocalizedException e) {
					LOGGER.log(Level.INFO, "Groups of {0} in {1} not read", new Object[] { dn, otherDomain });
				}
			}
		}
		return row;
	}

	private static boolean containsIgnoreCase(Collection<?> c, String s) {
		for (Object o : c) {
			if (o != null && o.toString().equalsIgnoreCase(s)) {
				return true;
			}
		}
		return false;
	}

	private static String keyIgnoreCase(Properties row, String key) {
		for (Object k : row.keySet()) {
			if (k.toString().equalsIgnoreCase(key)) {
				return k.toString();
			}
		}
		row.put(key, new ArrayList<String>());
		return key;
	}

	/** Deleted objects (tombstones in the Deleted Objects container) that match the filter. */
	public static void getDeletedObjects(String domainName, Long loginId, ArrayList attributeList, String searchString, NativeListener listener) throws LocalizedException {
		Properties details = domainDetails(domainName, loginId);
		search(details, null, "CN=Deleted Objects," + details.getProperty("DEFAULT_NAMING_CONTEXT"), "(&(isDeleted=TRUE)" + filter(searchString) + ")", attributeList, SearchControls.SUBTREE_SCOPE, new Control[] { new BasicControl(SHOW_DELETED_OID, true, null) }, listener, toListener(listener));
	}

	public static ArrayList getDeletedObjectsWithOutListener(Properties domainDetails, ArrayList attributeList, String searchString) throws LocalizedException {
		ArrayList<Properties> list = new ArrayList<Properties>();
		search(domainDetails, null, "CN=Deleted Objects," + domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), "(&(isDeleted=TRUE)" + filter(searchString) + ")", attributeList, SearchControls.SUBTREE_SCOPE, new Control[] { new BasicControl(SHOW_DELETED_OID, true, null) }, null, toList(list));
		return list;
	}

	// ------------------------------------------------------------------------------------------
	// Domain and domain controllers
	// ------------------------------------------------------------------------------------------

	/** Whether a domain controller of the domain answers. */
	public static boolean checkServerStatus(String domainName, Long loginId) {
		LdapContext ctx = null;
		try {
			ctx = connect(domainDetails(domainName, loginId), null);
			ctx.getAttributes("", new String[] { "defaultNamingContext" });
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "The domain controllers of {0} do not answer: {1}", new Object[] { domainName, e.getMessage() });
			return false;
		} finally {
			close(ctx);
		}
	}

	/**
	 * The domain settings completed with what the directory says of itself: the naming contexts of
	 * the root DSE and the domain's SID and NetBIOS name.
	 */
	public static Properties getDomainDetails(String domainName, Long loginId) throws LocalizedException {
		Properties details = new Properties();
		details.putAll(domainDetails(domainName, loginId));
		LdapContext ctx = null;
		try {
			ctx = connect(details, null);
			Attributes root = ctx.getAttributes("", new String[] { "defaultNamingContext", "configurationNamingContext", "schemaNamingContext", "rootDomainNamingContext", "dnsHostName", "highestCommittedUSN" });
			String[] names = { "defaultNamingContext", "configurationNamingContext", "schemaNamingContext", "rootDomainNamingContext" };
			String[] keys = { "DEFAULT_NAMING_CONTEXT", "CONFIGURATION_NAMING_CONTEXT", "SCHEMA_NAMING_CONTEXT", "ROOT_DOMAIN_NAMING_CONTEXT" };
			for (int i = 0; i < names.length; i++) {
				Attribute a = root.get(names[i]);
				if (a != null && details.get(keys[i]) == null) {
					details.put(keys[i], a.get().toString());
				}
			}
			Attribute usn = root.get("highestCommittedUSN");
			if (usn != null) {
				details.put("HIGHEST_COMMITTED_USN", usn.get().toString());
			}
			Attributes domain = ctx.getAttributes(details.getProperty("DEFAULT_NAMING_CONTEXT"), new String[] { "objectSid", "objectGUID", "nETBIOSName" });
			if (domain.get("objectSid") != null && details.get("DOMAIN_SID") == null) {
				details.put("DOMAIN_SID", sidToString((byte[]) domain.get("objectSid").get()));
			}
			if (domain.get("objectGUID") != null && details.get("DOMAIN_GUID") == null) {
				details.put("DOMAIN_GUID", "{" + guidToString((byte[]) domain.get("objectGUID").get()) + "}");
			}
			if (domain.get("nETBIOSName") != null && details.get("DOMAIN_FLAT_NAME") == null) {
				details.put("DOMAIN_FLAT_NAME", domain.get("nETBIOSName").get().toString());
			}
		} catch (NamingException e) {
			throw localized(e);
		} finally {
			close(ctx);
		}
		return details;
	}

	/**
	 * Times a connection to each domain controller of the domain. Each answering controller gives
	 * {domainControllerName, time (milliseconds, Double)}; when none answers the domain's error is
	 * recorded in nativeError.
	 */
	public static ArrayList<Properties> DcSelectionIntelligence(Properties domainProps, NativeError nativeError) {
		ArrayList<Properties> result = new ArrayList<Properties>();
		String domainName = domainProps.getProperty("DOMAIN_NAME");
		Object dcList = domainProps.get("DOMAIN_CONTROLLER_LIST");
		NamingException last = null;
		if (dcList instanceof Collection) {
			for (Object dc : (Collection) dcList) {
				long start = System.nanoTime();
				LdapContext ctx = null;
				try {
					ctx = connect(domainProps, dc.toString());
					ctx.getAttributes("", new String[] { "currentTime" });
					Properties p = new Properties();
					p.put("domainControllerName", dc.toString());
					p.put("time", Double.valueOf((System.nanoTime() - start) / 1000000.0));
					result.add(p);
				} catch (NamingException e) {
					last = e;
				} finally {
					close(ctx);
				}
			}
		}
		if (result.isEmpty() && nativeError != null) {
			if (last == null) {
				last = new CommunicationException("No domain controller is configured");
			}
			recordError(nativeError, domainName, last);
		}
		return result;
	}

	/** Checks a user's password against the domain (a bind as that user). */
	public static boolean authenticateUser(String domainName, String loginName, String password) throws LocalizedException {
		Properties details = new Properties();
		details.putAll(domainDetails(domainName, CommonUtil.ADMIN_LOGIN_ID));
		String flat = details.getProperty("DOMAIN_FLAT_NAME");
		String user = loginName.contains("@") || loginName.contains("\\") || loginName.contains("=") ? loginName : (flat != null ? flat + "\\" + loginName : loginName + "@" + domainName);
		details.put("USER_NAME", user);
		details.remove("PASSWORD");
		LdapContext ctx = null;
		try {
			Hashtable<String, Object> env = null;
			NamingException last = null;
			for (String host : hostsOf(details)) {
				env = environment(details, host);
				env.put(javax.naming.Context.SECURITY_CREDENTIALS, password == null ? "" : password);
				if (password == null || password.isEmpty()) {
					return false;
				}
				try {
					ctx = new InitialLdapContext(env, null);
					return true;
				} catch (AuthenticationException e) {
					LOGGER.log(Level.INFO, "Login of {0} refused: {1}", new Object[] { user, e.getMessage() });
					return false;
				} catch (NamingException e) {
					last = e;
				}
			}
			throw localized(last != null ? last : new CommunicationException(domainName));
		} finally {
			close(ctx);
		}
	}

	private static List<String> hostsOf(Properties details) {
		List<String> hosts = new ArrayList<String>();
		Object dcList = details.get("DOMAIN_CONTROLLER_LIST");
		if (dcList instanceof Collection) {
			for (Object dc : (Collection) dcList) {
				hosts.add(dc.toString());
			}
		}
		if (hosts.isEmpty()) {
			hosts.add(details.getProperty("DOMAIN_DNS_NAME", details.getProperty("DOMAIN_NAME")));
		}
		return hosts;
	}

	/** The subnets of the forest's sites: SUBNET_NAME, DISTINGUISHED_NAME, OBJECT_GUID, DOMAIN_NAME, SITE_OBJECT, DESCRIPTION, LOCATION. */
	public static ArrayList getAllSubnets(String domainOrNamingContext, Long loginId) throws LocalizedException {
		String domainName = domainOrNamingContext;
		if (domainOrNamingContext.toUpperCase(Locale.ROOT).startsWith("DC=")) {
			domainName = domainOrNamingContext.replaceAll("(?i)DC=", "").replace(',', '.');
		}
		Properties details = domainDetails(domainName, loginId);
		String config = details.getProperty("CONFIGURATION_NAMING_CONTEXT", "CN=Configuration," + details.getProperty("DEFAULT_NAMING_CONTEXT"));
		ArrayList<Properties> rows = new ArrayList<Properties>();
		search(details, null, "CN=Subnets,CN=Sites," + config, "(objectClass=subnet)", Arrays.asList("name", "distinguishedName", "objectGUID", "siteObject", "description", "location"), SearchControls.ONELEVEL_SCOPE, null, null, toList(rows));
		ArrayList<Properties> subnets = new ArrayList<Properties>();
		for (Properties r : rows) {
			Properties s = new Properties();
			s.put("SUBNET_NAME", nz(first(r, "name")));
			s.put("DISTINGUISHED_NAME", nz(first(r, "distinguishedName")));
			s.put("OBJECT_GUID", "{" + nz(first(r, "objectGUID")) + "}");
			s.put("DOMAIN_NAME", details.getProperty("DOMAIN_NAME"));
			s.put("SITE_OBJECT", nz(first(r, "siteObject")));
			s.put("DESCRIPTION", nz(first(r, "description")));
			s.put("LOCATION", nz(first(r, "location")));
			subnets.add(s);
		}
		return subnets;
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}

	/**
	 * The extended rights (control access rights) that apply to the class with the given
	 * schemaIDGUID: one Properties per right, its name mapped to its rights GUID in braces.
	 */
	public static ArrayList getExtendedRights(String domainName, Long loginId, String classGuid) throws LocalizedException {
		Properties details = domainDetails(domainName, loginId);
		String config = details.getProperty("CONFIGURATION_NAMING_CONTEXT", "CN=Configuration," + details.getProperty("DEFAULT_NAMING_CONTEXT"));
		String applies = classGuid.replace("{", "").replace("}", "").toLowerCase(Locale.ROOT);
		ArrayList<Properties> rows = new ArrayList<Properties>();
		search(details, null, "CN=Extended-Rights," + config, "(&(objectClass=controlAccessRight)(appliesTo=" + CommonUtil.escapeSpecialCharacters(applies) + "))", Arrays.asList("name", "displayName", "rightsGuid"), SearchControls.ONELEVEL_SCOPE, null, null, toList(rows));
		ArrayList rights = new ArrayList();
		for (Properties r : rows) {
			String guid = first(r, "rightsGuid");
			if (guid != null && !guid.isEmpty()) {
				Properties right = new Properties();
				right.put(first(r, "name"), "{" + guid.toUpperCase(Locale.ROOT) + "}");
				rights.add(right);
			}
		}
		return rights;
	}

	// ------------------------------------------------------------------------------------------
	// Group members for the reports
	// ------------------------------------------------------------------------------------------

	/**
	 * The members of a group (recursively unless nested groups are excluded) that are of the listed
	 * object classes and match the filters, handed to the listener. Members in other domains are
	 * read from their own domain (domainDCList names a controller for each); members from other
	 * forests (foreign security principals) are skipped here and read by getAdvGrpMembersCrossForest.
	 */
	public static void getAdvGrpMembers(String domainName, Long loginId, String groupDN, ArrayList attributeList, ArrayList objectsList, Properties filters, Properties domainDCList, boolean isExcludeNestedGroups, NativeListener listener) throws LocalizedException {
		getAdvGrpMembers(domainName, loginId, groupDN, null, true, attributeList, objectsList, filters, domainDCList, isExcludeNestedGroups, listener);
	}

	public static void getAdvGrpMembers(String domainName, Long loginId, String groupDN, String dcName, boolean isFirstDC, ArrayList attributeList, ArrayList objectsList, Properties filters, Properties domainDCList, boolean isExcludeNestedGroups, NativeListener listener) throws LocalizedException {
		Properties details = domainDetails(domainName, loginId);
		Set<String> seen = new HashSet<String>();
		collectMembers(details, dcName, loginId, groupDN, attributeList, objectsList, filters, domainDCList, isExcludeNestedGroups, listener, seen);
	}

	private static void collectMembers(Properties details, String dcName, Long loginId, String groupDN, ArrayList attributeList, ArrayList objectsList, Properties filters, Properties domainDCList, boolean isExcludeNestedGroups, NativeListener listener, Set<String> seen) throws LocalizedException {
		if (!seen.add(groupDN.toLowerCase(Locale.ROOT))) {
			return;
		}
		List<String> asked = new ArrayList<String>();
		if (attributeList != null) {
			for (Object a : attributeList) {
				asked.add(a.toString());
			}
		}
		for (String a : new String[] { "objectClass", "distinguishedName", "member" }) {
			if (!containsIgnoreCase(asked, a)) {
				asked.add(a);
			}
		}
		String memberFilter = "(memberOf=" + CommonUtil.escapeSpecialCharacters(groupDN) + ")";
		String extra = filters == null ? null : filters.getProperty("FILTER");
		String f = extra == null || extra.isEmpty() ? memberFilter : "(&" + memberFilter + filter(extra) + ")";
		final ArrayList<Properties> members = new ArrayList<Properties>();
		search(details, dcName, details.getProperty("DEFAULT_NAMING_CONTEXT"), f, asked, SearchControls.SUBTREE_SCOPE, null, listener, toList(members));
		for (Properties m : members) {
			ArrayList classes = (ArrayList) m.get(keyIgnoreCase(m, "objectClass"));
			boolean isGroup = containsIgnoreCase(classes, "group");
			if (objectsList == null || objectsList.isEmpty() || matchesClass(classes, objectsList)) {
				if (listener.isCompleted()) {
					return;
				}
				m.put("parentGroup", new ArrayList<String>(Arrays.asList(groupDN)));
				listener.addRow(m);
			}
			if (isGroup && !isExcludeNestedGroups) {
				collectMembers(details, dcName, loginId, first(m, "distinguishedName"), attributeList, objectsList, filters, domainDCList, isExcludeNestedGroups, listener, seen);
			}
		}
	}

	private static boolean matchesClass(List classes, List objectsList) {
		for (Object o : objectsList) {
			String want = o.toString();
			if (containsIgnoreCase(classes, want)) {
				if (want.equalsIgnoreCase("user") && containsIgnoreCase(classes, "computer")) {
					continue;
				}
				return true;
			}
		}
		return false;
	}

	/** The cross-forest members (given by their SIDs) read from their own domain. */
	public static void getAdvGrpMembersCrossForest(String domainName, Long loginId, ArrayList sidList, ArrayList attributeList, ArrayList objectsList, Properties filters, Properties domainDCList, boolean isExcludeNestedGroups, NativeListener listener) throws LocalizedException {
		getAdvGrpMembersCrossForest(domainName, loginId, sidList, null, true, attributeList, objectsList, filters, domainDCList, isExcludeNestedGroups, listener);
	}

	public static void getAdvGrpMembersCrossForest(String domainName, Long loginId, ArrayList sidList, String dcName, boolean isFirstDC, ArrayList attributeList, ArrayList objectsList, Properties filters, Properties domainDCList, boolean isExcludeNestedGroups, NativeListener listener) throws LocalizedException {
		Properties details = domainDetails(domainName, loginId);
		List<String> asked = new ArrayList<String>();
		if (attributeList != null) {
			for (Object a : attributeList) {
				asked.add(a.toString());
			}
		}
		asked.add("objectClass");
		final ArrayList<Properties> found = new ArrayList<Properties>();
		searchEach(details, dcName, details.getProperty("DEFAULT_NAMING_CONTEXT"), sidList, new ArrayList(asked), new CollectingListener(found, false));
		Set<String> seen = new HashSet<String>();
		for (Properties m : found) {
			ArrayList classes = (ArrayList) m.get(keyIgnoreCase(m, "objectClass"));
			if (objectsList == null || objectsList.isEmpty() || matchesClass(classes, objectsList)) {
				listener.addRow(m);
			}
			if (containsIgnoreCase(classes, "group") && !isExcludeNestedGroups) {
				collectMembers(details, dcName, loginId, first(m, "distinguishedName"), attributeList, objectsList, filters, domainDCList, isExcludeNestedGroups, listener, seen);
			}
		}
	}

	/** The members of an Exchange query-based (dynamic) distribution list: the objects its filter selects. */
	public static void getQueryDLMembers(String domainName, Long loginId, String dlDN, ArrayList attributeList, ArrayList objectsList, Properties filters, boolean isExcludeNestedGroups, NativeListener listener) throws LocalizedException {
		getQueryDLMembers(domainName, loginId, dlDN, null, true, attributeList, objectsList, filters, isExcludeNestedGroups, listener);
	}

	public static void getQueryDLMembers(String domainName, Long loginId, String dlDN, String dcName, boolean isFirstDC, ArrayList attributeList, ArrayList objectsList, Properties filters, boolean isExcludeNestedGroups, NativeListener listener) throws LocalizedException {
		Properties details = domainDetails(domainName, loginId);
		ArrayList<Properties> dl = new ArrayList<Properties>();
		search(details, dcName, dlDN, "(objectClass=*)", Arrays.asList("msExchDynamicDLFilter", "msExchDynamicDLBaseDN", "msExchQueryFilter", "purportedSearch"), SearchControls.OBJECT_SCOPE, null, listener, toList(dl));
		if (dl.isEmpty()) {
			return;
		}
		String query = first(dl.get(0), "msExchDynamicDLFilter");
		if (query == null || query.isEmpty()) {
			query = first(dl.get(0), "purportedSearch");
		}
		if (query == null || query.isEmpty()) {
			return;
		}
		String base = first(dl.get(0), "msExchDynamicDLBaseDN");
		if (base == null || base.isEmpty()) {
			base = details.getProperty("DEFAULT_NAMING_CONTEXT");
		}
		List<String> asked = new ArrayList<String>();
		if (attributeList != null) {
			for (Object a : attributeList) {
				asked.add(a.toString());
			}
		}
		asked.add("objectClass");
		final ArrayList<Properties> members = new ArrayList<Properties>();
		search(details, dcName, base, query, asked, SearchControls.SUBTREE_SCOPE, null, listener, toList(members));
		for (Properties m : members) {
			if (objectsList == null || objectsList.isEmpty() || matchesClass((ArrayList) m.get(keyIgnoreCase(m, "objectClass")), objectsList)) {
				if (listener.isCompleted()) {
					return;
				}
				listener.addRow(m);
			}
		}
	}

	/**
	 * The users that hold membership of a group (through nested groups too unless excluded) and,
	 * when a trustee is given, only those the trustee's SID is found on; objType picks the object
	 * class of the rows handed to the listener.
	 */
	public static void getGroupBasedUsers(String domainName, Long loginId, String groupDN, String trustee, ArrayList attributeList, String isExcludeNestedGroups, String objType, NativeListener listener) throws LocalizedException {
		ArrayList objects = new ArrayList();
		objects.add(objType == null || objType.isEmpty() ? "user" : objType);
		Properties filters = new Properties();
		if (trustee != null && !trustee.isEmpty()) {
			filters.put("FILTER", identityFilter(trustee));
		}
		getAdvGrpMembers(domainName, loginId, groupDN, attributeList, objects, filters, null, "true".equalsIgnoreCase(isExcludeNestedGroups), listener);
	}

	/** A listener that only keeps the rows; with oneLevel, the search reads only the level right under its base. */
	public static final class CollectingListener implements NativeListener {
		private final List<Properties> rows;
		private final boolean oneLevel;

		public CollectingListener(List<Properties> rows, boolean oneLevel) {
			this.rows = rows;
			this.oneLevel = oneLevel;
		}

		public void addRow(Properties prop) {
			rows.add(prop);
		}

		public void postADActions(Properties prop) {
		}

		public boolean isCompleted() {
			return false;
		}

		public void setDomainName(String domainName) {
		}

		public boolean isExcludeChildOU() {
			return oneLevel;
		}

		public boolean isReturnData() {
			return true;
		}

		public boolean isDuplicateResultRow(Properties prop) {
			return false;
		}

		public void setIsExcludeChildOU(Boolean excludeChildOU) {
		}

		public void setNativeError(String domainName, Hashtable errorHash) {
		}

		public void setNativeError(String domainName, String dCName, Hashtable errorHash) {
		}
	}

	// ------------------------------------------------------------------------------------------
	// Writes that search first
	// ------------------------------------------------------------------------------------------

	/**
	 * Applies the attribute changes (ADSI style: DW_CONTROL_CODE 1 clear, 2 update, 3 append, 4
	 * delete; ATTRIB_AND_VALUE for bit masks) to every group under base that the filter selects.
	 * Errors are recorded in the returned NativeError under the filter and under each group's DN.
	 */
	public static NativeError searchAndModifyGroup(String domainName, Long loginId, String base, String searchString, Object nullArg, ArrayList propList, ArrayList returnList, boolean isDNValue) throws LocalizedException {
		return searchAndModify(domainName, loginId, base, searchString, propList, returnList);
	}

	/** As searchAndModifyGroup, for user objects; the arguments after the changes are not used by the directory. */
	public static NativeError searchAndModifyUser(String domainName, Long loginId, String base, String searchString, String containerDN, Object nullArg, ArrayList propList, Object a1, Object a2, Object a3, Object a4, boolean isDNValue) throws LocalizedException {
		return searchAndModify(domainName, loginId, base, searchString, propList, null);
	}

	private static NativeError searchAndModify(String domainName, Long loginId, String base, String searchString, ArrayList propList, ArrayList returnList) throws LocalizedException {
		Properties details = domainDetails(domainName, loginId);
		NativeError nativeError = new NativeError();
		LdapContext ctx = null;
		try {
			ctx = connect(details, null);
			final ArrayList<Properties> found = new ArrayList<Properties>();
			String searchBase = base == null || base.isEmpty() ? details.getProperty("DEFAULT_NAMING_CONTEXT") : base;
			search(ctx, searchBase, searchString, Arrays.asList("distinguishedName", "userAccountControl", "groupType"), SearchControls.SUBTREE_SCOPE, null, toList(found));
			if (found.isEmpty()) {
				nativeError.setErrorList(searchString, "SEVERE", ERROR_NO_SUCH_OBJECT, errorKey(ERROR_NO_SUCH_OBJECT), searchString);
			}
			for (Properties obj : found) {
				String dn = first(obj, "distinguishedName");
				try {
					ctx.modifyAttributes(dn, modifications(propList, obj));
					if (returnList != null) {
						returnList.add(dn);
					}
				} catch (NamingException e) {
					recordError(nativeError, searchString, e);
					recordError(nativeError, dn, e);
				}
			}
		} catch (NamingException e) {
			recordError(nativeError, searchString, e);
		} finally {
			close(ctx);
		}
		return nativeError;
	}

	/**
	 * Reads the listed attributes of a computer (found by its SID, or its DN) and hands the row to
	 * the listener, as the refresh of one object after a change.
	 */
	public static void updateComputer(String domainName, Long loginId, String sid, String dn, ArrayList attributeList, NativeListener listener) throws LocalizedException {
		updateObject(domainName, loginId, sid, dn, attributeList, listener);
	}

	/** As updateComputer, for a contact found by its GUID or DN. */
	public static void updateContact(String domainName, Long loginId, String guid, String dn, ArrayList attributeList, NativeListener listener) throws LocalizedException {
		updateObject(domainName, loginId, guid, dn, attributeList, listener);
	}

	static void updateObject(String domainName, Long loginId, String id, String dn, ArrayList attributeList, NativeListener listener) throws LocalizedException {
		Properties details = domainDetails(domainName, loginId);
		String f = id != null && !id.isEmpty() ? identityFilter(id) : identityFilter(dn);
		search(details, null, details.getProperty("DEFAULT_NAMING_CONTEXT"), f, attributeList, SearchControls.SUBTREE_SCOPE, null, listener, toListener(listener));
	}

	/**
	 * Gives the user found by the filter an ms-DS-ConsistencyGuid equal to its objectGUID, when it
	 * has none, and returns the source anchor (the base64 of those bytes).
	 */
	public static String setConsistencyGuid(String domainName, Long loginId, String base, String searchString) throws LocalizedException {
		Properties details = domainDetails(domainName, loginId);
		LdapContext ctx = null;
		try {
			ctx = connect(details, null);
			SearchControls sc = new SearchControls();
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
			sc.setReturningAttributes(new String[] { "objectGUID", "mS-DS-ConsistencyGuid" });
			NamingEnumeration<SearchResult> results = ctx.search(base, filter(searchString), sc);
			if (!results.hasMore()) {
				throw localized(ERROR_NO_SUCH_OBJECT, errorKey(ERROR_NO_SUCH_OBJECT), searchString);
			}
			SearchResult r = results.next();
			results.close();
			Attribute existing = r.getAttributes().get("mS-DS-ConsistencyGuid");
			byte[] value = existing != null ? (byte[]) existing.get() : (byte[]) r.getAttributes().get("objectGUID").get();
			if (existing == null) {
				ctx.modifyAttributes(r.getNameInNamespace(), new ModificationItem[] { new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("mS-DS-ConsistencyGuid", value)) });
			}
			return java.util.Base64.getEncoder().encodeToString(value);
		} catch (NamingException e) {
			throw localized(e);
		} finally {
			close(ctx);
		}
	}

	// ------------------------------------------------------------------------------------------
	// Attribute changes
	// ------------------------------------------------------------------------------------------

	/**
	 * The LDAP modifications for a list of attribute descriptions (ATTRIB_LDAP_NAME, ATTRIB_VALUE,
	 * optional DW_CONTROL_CODE and ATTRIB_AND_VALUE). current holds the object's present values,
	 * needed for the bit masks.
	 */
	static ModificationItem[] modifications(List propList, Properties current) {
		List<ModificationItem> items = new ArrayList<ModificationItem>();
		if (propList == null) {
			return new ModificationItem[0];
		}
		for (Object o : propList) {
			if (!(o instanceof Map)) {
				continue;
			}
			Map p = (Map) o;
			Object nameObj = p.get("ATTRIB_LDAP_NAME");
			if (nameObj == null || nameObj.toString().isEmpty()) {
				continue;
			}
			String name = nameObj.toString();
			Object value = p.get("ATTRIB_VALUE");
			if (name.equalsIgnoreCase("password") || name.equalsIgnoreCase("unicodePwd")) {
				if (value != null) {
					items.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("unicodePwd", unicodePwd(value.toString()))));
				}
				continue;
			}
			if (p.get("ATTRIB_AND_VALUE") != null) {
				long now = 0;
				String cur = current == null ? null : first(current, name);
				if (cur != null && !cur.isEmpty()) {
					now = Long.parseLong(cur.trim());
				}
				long and = Long.parseLong(p.get("ATTRIB_AND_VALUE").toString().trim());
				long or = value == null || value.toString().trim().isEmpty() ? 0 : Long.parseLong(value.toString().trim());
				long result = (now & and) | or;
				items.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(name, String.valueOf((int) result))));
				continue;
			}
			int code = p.get("DW_CONTROL_CODE") == null ? 2 : Integer.parseInt(p.get("DW_CONTROL_CODE").toString());
			BasicAttribute attr = new BasicAttribute(name);
			for (Object v : values(value)) {
				attr.add(v);
			}
			switch (code) {
			case 1:
				items.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(name)));
				break;
			case 3:
				if (attr.size() > 0) {
					items.add(new ModificationItem(DirContext.ADD_ATTRIBUTE, attr));
				}
				break;
			case 4:
				if (attr.size() > 0) {
					items.add(new ModificationItem(DirContext.REMOVE_ATTRIBUTE, attr));
				}
				break;
			default:
				items.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attr));
			}
		}
		return items.toArray(new ModificationItem[0]);
	}

	/** The LDAP values of an ATTRIB_VALUE: one per list element; "-" and "" mean no value. */
	static List<Object> values(Object value) {
		List<Object> out = new ArrayList<Object>();
		if (value == null) {
			return out;
		}
		if (value instanceof Collection) {
			for (Object v : (Collection) value) {
				out.addAll(values(v));
			}
			return out;
		}
		if (value instanceof Object[]) {
			for (Object v : (Object[]) value) {
				out.addAll(values(v));
			}
			return out;
		}
		if (value instanceof byte[]) {
			out.add(value);
			return out;
		}
		String s = value instanceof Boolean ? ((Boolean) value ? "TRUE" : "FALSE") : value.toString();
		if (!s.isEmpty() && !s.equals("-")) {
			out.add(s);
		}
		return out;
	}

	/** The unicodePwd value of a password: the password in double quotes, UTF-16LE. */
	static byte[] unicodePwd(String password) {
		return ("\"" + password + "\"").getBytes(StandardCharsets.UTF_16LE);
	}

	// ------------------------------------------------------------------------------------------
	// Security descriptors (nTSecurityDescriptor)
	// ------------------------------------------------------------------------------------------

	/** One access control entry of a DACL. */
	static final class Ace {
		int type;
		int flags;
		long mask;
		String objectType;
		String inheritedObjectType;
		String sid;

		boolean isObjectAce() {
			return type == 5 || type == 6;
		}

		boolean isAllow() {
			return type == 0 || type == 5;
		}
	}

	/** A self-relative security descriptor: owner, group and DACL. */
	static final class SecurityDescriptor {
		String owner;
		String group;
		int control = 0x8004;
		List<Ace> aces = new ArrayList<Ace>();

		static SecurityDescriptor parse(byte[] b) {
			SecurityDescriptor sd = new SecurityDescriptor();
			if (b == null || b.length < 20) {
				return sd;
			}
			ByteBuffer buf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
			sd.control = buf.getShort(2) & 0xFFFF;
			int owner = buf.getInt(4);
			int group = buf.getInt(8);
			int dacl = buf.getInt(16);
			sd.owner = owner > 0 ? sidAt(b, owner) : null;
			sd.group = group > 0 ? sidAt(b, group) : null;
			if (dacl > 0) {
				int count = buf.getShort(dacl + 4) & 0xFFFF;
				int pos = dacl + 8;
				for (int i = 0; i < count; i++) {
					Ace ace = new Ace();
					ace.type = b[pos] & 0xFF;
					ace.flags = b[pos + 1] & 0xFF;
					int size = buf.getShort(pos + 2) & 0xFFFF;
					ace.mask = buf.getInt(pos + 4) & 0xFFFFFFFFL;
					int p = pos + 8;
					if (ace.isObjectAce()) {
						int objFlags = buf.getInt(p);
						p += 4;
						if ((objFlags & 1) != 0) {
							ace.objectType = "{" + guidToString(Arrays.copyOfRange(b, p, p + 16)) + "}";
							p += 16;
						}
						if ((objFlags & 2) != 0) {
							ace.inheritedObjectType = "{" + guidToString(Arrays.copyOfRange(b, p, p + 16)) + "}";
							p += 16;
						}
					}
					ace.sid = sidAt(b, p);
					sd.aces.add(ace);
					pos += size;
				}
			}
			return sd;
		}

		private static String sidAt(byte[] b, int pos) {
			int count = b[pos + 1] & 0xFF;
			return sidToString(Arrays.copyOfRange(b, pos, pos + 8 + 4 * count));
		}

		byte[] toBytes() {
			java.io.ByteArrayOutputStream daclBody = new java.io.ByteArrayOutputStream();
			for (Ace ace : aces) {
				byte[] sidBytes = sidToBytes(ace.sid);
				int objFlags = (ace.objectType != null ? 1 : 0) | (ace.inheritedObjectType != null ? 2 : 0);
				int size = 8 + sidBytes.length + (ace.isObjectAce() ? 4 + (ace.objectType != null ? 16 : 0) + (ace.inheritedObjectType != null ? 16 : 0) : 0);
				ByteBuffer a = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
				a.put((byte) ace.type).put((byte) ace.flags).putShort((short) size).putInt((int) ace.mask);
				if (ace.isObjectAce()) {
					a.putInt(objFlags);
					if (ace.objectType != null) {
						a.put(guidToBytes(ace.objectType));
					}
					if (ace.inheritedObjectType != null) {
						a.put(guidToBytes(ace.inheritedObjectType));
					}
				}
				a.put(sidBytes);
				daclBody.write(a.array(), 0, size);
			}
			byte[] aceBytes = daclBody.toByteArray();
			byte[] ownerBytes = owner == null ? new byte[0] : sidToBytes(owner);
			byte[] groupBytes = group == null ? new byte[0] : sidToBytes(group);
			int daclSize = 8 + aceBytes.length;
			ByteBuffer out = ByteBuffer.allocate(20 + ownerBytes.length + groupBytes.length + daclSize).order(ByteOrder.LITTLE_ENDIAN);
			int ownerOffset = ownerBytes.length > 0 ? 20 : 0;
			int groupOffset = groupBytes.length > 0 ? 20 + ownerBytes.length : 0;
			int daclOffset = 20 + ownerBytes.length + groupBytes.length;
			out.put((byte) 1).put((byte) 0).putShort((short) (control | 0x8004)).putInt(ownerOffset).putInt(groupOffset).putInt(0).putInt(daclOffset);
			out.put(ownerBytes).put(groupBytes);
			out.put((byte) 4).put((byte) 0).putShort((short) daclSize).putShort((short) aces.size()).putShort((short) 0);
			out.put(aceBytes);
			return out.array();
		}
	}

	static SecurityDescriptor readSecurityDescriptor(LdapContext ctx, String dn) throws NamingException {
		ctx.setRequestControls(new Control[] { new BasicControl(SD_FLAGS_OID, false, new byte[] { 0x30, 0x03, 0x02, 0x01, 0x07 }) });
		Attributes attrs = ctx.getAttributes(dn, new String[] { "nTSecurityDescriptor" });
		Attribute sd = attrs.get("nTSecurityDescriptor");
		return SecurityDescriptor.parse(sd == null ? null : (byte[]) sd.get());
	}

	static void writeSecurityDescriptor(LdapContext ctx, String dn, SecurityDescriptor sd) throws NamingException {
		ctx.setRequestControls(new Control[] { new BasicControl(SD_FLAGS_OID, false, new byte[] { 0x30, 0x03, 0x02, 0x01, 0x07 }) });
		ctx.modifyAttributes(dn, new ModificationItem[] { new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("nTSecurityDescriptor", sd.toBytes())) });
	}

	private static Properties aceProperties(Ace ace) {
		Properties p = new Properties();
		p.put("sid", ace.sid);
		p.put("accessMask", Long.valueOf(ace.mask));
		p.put("aceType", ace.isAllow() ? ACE_ALLOW_KEY : ACE_DENY_KEY);
		p.put("aceTypeId", Long.valueOf(ace.type));
		p.put("aceFlags", Long.valueOf(ace.flags));
		p.put("isInherited", Boolean.valueOf((ace.flags & 0x10) != 0));
		p.put("objectTypeGUID", ace.objectType == null ? "" : ace.objectType);
		p.put("inheritedObjectTypeGUID", ace.inheritedObjectType == null ? "" : ace.inheritedObjectType);
		return p;
	}

	/** The owner and the access control entries of one object: {owner, acls (ArrayList of ACE Properties)}. */
	public static Properties getACLsFromDNWithoutLookup(String domainName, Long loginId, String dn) throws LocalizedException {
		Properties details = domainDetails(domainName, loginId);
		LdapContext ctx = null;
		try {
			ctx = connect(details, null);
			SecurityDescriptor sd = readSecurityDescriptor(ctx, dn);
			Properties result = new Properties();
			ArrayList<Properties> acls = new ArrayList<Properties>();
			for (Ace ace : sd.aces) {
				acls.add(aceProperties(ace));
			}
			result.put("acls", acls);
			result.put("owner", sd.owner == null ? "" : sd.owner);
			return result;
		} catch (NamingException e) {
			throw localized(e);
		} finally {
			close(ctx);
		}
	}

	/**
	 * Finds the objects (under the given paths, or the whole domain) whose DACL holds an entry for
	 * one of the trustee SIDs with one of the listed permissions; each match goes to the listener as
	 * {distinguishedName, objectGUID, name, FQDN (text), objectClass, sid, accessMask, aceType,
	 * isInherited, objectTypeGUID, ACE_ID, inputName (the input ids of the entry's trustee)}.
	 */
	public static void searchACE(String domainName, Long loginId, ArrayList adsPathList, ArrayList sidList, Object showOnlyFilters, ArrayList inputIds, ArrayList aceList, Properties dnSIDMap, NativeListener listener) throws LocalizedException {
		Properties details = domainDetails(domainName, loginId);
		List<String> paths = new ArrayList<String>();
		if (adsPathList == null || adsPathList.isEmpty()) {
			paths.add(details.getProperty("DEFAULT_NAMING_CONTEXT"));
		} else {
			for (Object p : adsPathList) {
				paths.add(p.toString());
			}
		}
		Set<String> trustees = new HashSet<String>();
		if (sidList != null) {
			for (Object s : sidList) {
				trustees.add(s.toString().toUpperCase(Locale.ROOT));
			}
		}
		if (dnSIDMap != null) {
			for (Object s : dnSIDMap.values()) {
				trustees.add(s.toString().toUpperCase(Locale.ROOT));
			}
		}
		LdapContext ctx = null;
		try {
			ctx = connect(details, null);
			for (int i = 0; i < paths.size(); i++) {
				final ArrayList<Properties> objects = new ArrayList<Properties>();
				search(ctx, paths.get(i), "(objectClass=*)", Arrays.asList("distinguishedName", "objectGUID", "objectClass", "name"), SearchControls.SUBTREE_SCOPE, null, toList(objects));
				for (Properties obj : objects) {
					if (listener.isCompleted()) {
						return;
					}
					String dn = first(obj, "distinguishedName");
					SecurityDescriptor sd = readSecurityDescriptor(ctx, dn);
					for (Ace ace : sd.aces) {
						if (!trustees.isEmpty() && !trustees.contains(ace.sid.toUpperCase(Locale.ROOT))) {
							continue;
						}
						Object aceId = matchingAce(ace, aceList);
						if (aceId == null) {
							continue;
						}
						Properties row = (Properties) obj.clone();
						for (Map.Entry<Object, Object> e : aceProperties(ace).entrySet()) {
							row.put(e.getKey(), new ArrayList<Object>(Arrays.asList(e.getValue())));
						}
						row.put("ACE_ID", new ArrayList<Object>(Arrays.asList(aceId)));
						// the object's name, DN, GUID and place as text; under inputName the input id of the trustee (inputIds go with sidList)
						for (String key : new String[] { "name", "distinguishedName", "objectGUID" }) {
							row.put(key, first(obj, key));
						}
						row.put("FQDN", dn);
						ArrayList<Object> ids = new ArrayList<Object>();
						for (int t = 0; inputIds != null && sidList != null && t < sidList.size() && t < inputIds.size(); t++) {
							if (ace.sid.equalsIgnoreCase(sidList.get(t).toString())) {
								ids.add(inputIds.get(t));
							}
						}
						row.put("inputName", ids);
						listener.addRow(row);
					}
				}
			}
		} catch (NamingException e) {
			listener.setNativeError(domainName, errorHash(errorCode(e), e.getMessage()));
			throw localized(e);
		} finally {
			close(ctx);
		}
	}

	/** The ACE_ID of the first entry of aceList the ACE carries (all its access bits, same object type), or null. */
	private static Object matchingAce(Ace ace, List aceList) {
		if (aceList == null || aceList.isEmpty()) {
			return Long.valueOf(0);
		}
		for (Object o : aceList) {
			Map want = (Map) o;
			long mask = want.get("ACCESS_MASK") == null ? 0 : Long.parseLong(want.get("ACCESS_MASK").toString());
			Object guid = want.get("PERMISSION_GUID");
			if ((ace.mask & mask) != mask) {
				continue;
			}
			if (guid != null && !guid.toString().isEmpty() && (ace.objectType == null || !ace.objectType.equalsIgnoreCase(brace(guid.toString())))) {
				continue;
			}
			return want.get("ACE_ID") == null ? Long.valueOf(0) : want.get("ACE_ID");
		}
		return null;
	}

	private static String brace(String guid) {
		String g = guid.trim();
		return g.startsWith("{") ? g : "{" + g + "}";
	}

	/**
	 * Adds (operation add) an access entry for each trustee on the object, or takes off the
	 * trustee's entries of that permission: those holding the whole mask (delete) or all of them
	 * (replace, as the privileged-assurance remediation sends it). The entry: ACCESS_MASK,
	 * PERMISSION_GUID (an object ACE when given), ACE_TYPE (0/5 allow, 1/6 deny), INHERIT_TYPE_FLAG
	 * (ACE flags). One result per trustee: ERROR_CODE "0" on success, else the code, and the message
	 * under the key Long 1.
	 */
	public static ArrayList delegateTemplate(String domainName, Long loginId, ArrayList aceList, ArrayList trustees, String dn) throws LocalizedException {
		Properties details = domainDetails(domainName, loginId);
		ArrayList<Properties> results = new ArrayList<Properties>();
		LdapContext ctx = null;
		try {
			ctx = connect(details, null);
			SecurityDescriptor sd = readSecurityDescriptor(ctx, dn);
			for (Object t : trustees) {
				String sid = t.toString();
				for (Object o : aceList) {
					Map want = (Map) o;
					String op = want.get("operation") == null ? "add" : want.get("operation").toString();
					long mask = want.get("ACCESS_MASK") == null ? 0 : Long.parseLong(want.get("ACCESS_MASK").toString());
					String guid = want.get("PERMISSION_GUID") == null ? null : brace(want.get("PERMISSION_GUID").toString());
					int type = want.get("ACE_TYPE") == null ? (guid != null ? 5 : 0) : Integer.parseInt(want.get("ACE_TYPE").toString());
					if (guid != null && type < 5) {
						type += 5;
					}
					final int aceType = type;
					Iterator<Ace> it = sd.aces.iterator();
					while (it.hasNext()) {
						Ace a = it.next();
						boolean sameTrustee = a.sid.equalsIgnoreCase(sid) && (a.flags & 0x10) == 0;
						boolean sameObject = guid == null ? a.objectType == null : guid.equalsIgnoreCase(a.objectType);
						if (sameTrustee && sameObject && a.isAllow() == (aceType == 0 || aceType == 5) && (op.equalsIgnoreCase("replace") || (op.equalsIgnoreCase("delete") && (a.mask & mask) == mask))) {
							it.remove();
						}
					}
					if (op.equalsIgnoreCase("add")) {
						Ace ace = new Ace();
						ace.type = aceType;
						ace.mask = mask;
						ace.flags = want.get("INHERIT_TYPE_FLAG") == null ? 0 : Integer.parseInt(want.get("INHERIT_TYPE_FLAG").toString());
						ace.objectType = guid;
						ace.sid = sid;
						// canonical order: explicit denies, explicit allows, then the inherited entries
						int at = 0;
						while (ace.isAllow() && at < sd.aces.size() && (sd.aces.get(at).flags & 0x10) == 0) {
							at++;
						}
						sd.aces.add(at, ace);
					}
				}
				Properties r = new Properties();
				r.put("SID", sid);
				results.add(r);
			}
			writeSecurityDescriptor(ctx, dn, sd);
			for (Properties r : results) {
				r.put("ERROR_CODE", "0");
			}
		} catch (NamingException e) {
			String code = errorCode(e);
			if (results.isEmpty()) {
				Properties r = new Properties();
				results.add(r);
			}
			for (Properties r : results) {
				r.put("ERROR_CODE", code);
				r.put(Long.valueOf(1), errorKey(code));
			}
		} finally {
			close(ctx);
		}
		return results;
	}

	/** Makes the trustee the owner of the object (relative DN within the domain, or a full DN). */
	public static void changeOwnership(String domainName, Long loginId, String ownerSID, String relativeDN) throws LocalizedException {
		Properties details = domainDetails(domainName, loginId);
		String nc = details.getProperty("DEFAULT_NAMING_CONTEXT");
		String dn = relativeDN.toLowerCase(Locale.ROOT).endsWith(nc.toLowerCase(Locale.ROOT)) ? relativeDN : relativeDN + "," + nc;
		LdapContext ctx = null;
		try {
			ctx = connect(details, null);
			SecurityDescriptor sd = readSecurityDescriptor(ctx, dn);
			sd.owner = ownerSID;
			writeSecurityDescriptor(ctx, dn, sd);
		} catch (NamingException e) {
			throw localized(e);
		} finally {
			close(ctx);
		}
	}

	/**
	 * Removes every explicit entry of the trustee (the listed permissions only, when aceList names
	 * some) from the DACL of each object.
	 */
	public static void removeAllPermission(String domainName, Long loginId, String sid, ArrayList objectDNList, ArrayList aceList) throws LocalizedException {
		Properties details = domainDetails(domainName, loginId);
		LdapContext ctx = null;
		try {
			ctx = connect(details, null);
			for (Object o : objectDNList) {
				String dn = o.toString();
				SecurityDescriptor sd = readSecurityDescriptor(ctx, dn);
				Iterator<Ace> it = sd.aces.iterator();
				boolean changed = false;
				while (it.hasNext()) {
					Ace a = it.next();
					if (a.sid.equalsIgnoreCase(sid) && (a.flags & 0x10) == 0 && (aceList == null || aceList.isEmpty() || matchingAce(a, aceList) != null)) {
						it.remove();
						changed = true;
					}
				}
				if (changed) {
					writeSecurityDescriptor(ctx, dn, sd);
				}
			}
		} catch (NamingException e) {
			throw localized(e);
		} finally {
			close(ctx);
		}
	}

	// ------------------------------------------------------------------------------------------
	// The other hosts: file servers, Exchange, Exchange Online and Microsoft Graph
	// ------------------------------------------------------------------------------------------

	/** The address of a host the product talks to, from conf/hosts.conf in the server home. */
	static String hostAddress(String key) throws LocalizedException {
		File conf = new File(System.getProperty("server.home", System.getProperty("app.home", ".")), "conf" + File.separator + "hosts.conf");
		Properties hosts = new Properties();
		if (conf.isFile()) {
			try (InputStream in = new FileInputStream(conf)) {
				hosts.load(in);
			} catch (java.io.IOException e) {
				throw localized(ERROR_UNKNOWN, errorKey(ERROR_UNKNOWN), e.getMessage());
			}
		}
		String address = hosts.getProperty(key);
		if (address == null || address.trim().isEmpty()) {
			throw localized(ERROR_SERVER_DOWN, errorKey(ERROR_SERVER_DOWN), "No address for " + key + " in conf/hosts.conf");
		}
		return address.trim();
	}

	/**
	 * Sends one JSON request to a host (POST to its address plus path) and returns its JSON answer;
	 * an answer with "error" is raised as the directory layer's error.
	 */
	static JSONObject callHost(String hostKey, String path, JSONObject request, Map<String, String> headers) throws LocalizedException {
		String address = hostAddress(hostKey);
		HttpURLConnection con = null;
		try {
			URL url = new URL(address.endsWith("/") || path.startsWith("/") ? address + path : address + "/" + path);
			con = (HttpURLConnection) url.openConnection();
			con.setConnectTimeout(5000);
			con.setReadTimeout(120000);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			if (headers != null) {
				for (Map.Entry<String, String> h : headers.entrySet()) {
					con.setRequestProperty(h.getKey(), h.getValue());
				}
			}
			try (OutputStream out = con.getOutputStream()) {
				out.write(request.toString().getBytes(StandardCharsets.UTF_8));
			}
			int status = con.getResponseCode();
			InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
			String body = in == null ? "{}" : new String(readAll(in), StandardCharsets.UTF_8);
			JSONObject answer = new JSONObject(body.isEmpty() ? "{}" : body);
			if (answer.has("error") || status >= 400) {
				String code = answer.optString("code", ERROR_UNKNOWN);
				throw localized(code, errorKey(code), answer.optString("error", hostKey + ": HTTP " + status));
			}
			return answer;
		} catch (LocalizedException e) {
			throw e;
		} catch (java.io.IOException e) {
			throw localized(ERROR_SERVER_DOWN, errorKey(ERROR_SERVER_DOWN), hostKey + ": " + e.getMessage());
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	/** A JSON object as a row: every value as a list of strings. */
	static Properties jsonRow(JSONObject o) {
		Properties row = new Properties();
		for (String key : o.keySet()) {
			Object v = o.get(key);
			ArrayList<String> values = new ArrayList<String>();
			if (v instanceof JSONArray) {
				JSONArray a = (JSONArray) v;
				for (int i = 0; i < a.length(); i++) {
					values.add(String.valueOf(a.get(i)));
				}
			} else if (v != null && v != JSONObject.NULL) {
				values.add(String.valueOf(v));
			}
			row.put(key, values);
		}
		return row;
	}

	private static JSONObject fileServerRequest(Properties domainDetails, String server) {
		JSONObject r = new JSONObject();
		r.put("domain", domainDetails.getProperty("DOMAIN_NAME", ""));
		r.put("user", domainDetails.getProperty("USER_NAME", ""));
		if (server != null) {
			r.put("server", server);
		}
		return r;
	}

	/**
	 * Writes rows to a delimited result file for the database's bulk load: the first column the
	 * generation, then the row's values (the columns the caller loads them into, in order).
	 */
	private static void writeRows(String outputFileName, String genId, String delimiter, List<List<String>> rows) throws LocalizedException {
		try (PrintWriter w = new PrintWriter(outputFileName, "UTF-8")) {
			for (List<String> row : rows) {
				StringBuilder sb = new StringBuilder();
				sb.append(genId);
				for (String v : row) {
					sb.append(delimiter).append(v == null ? "" : v);
				}
				w.print(sb);
				w.print("\r\n");
			}
		} catch (java.io.IOException e) {
			throw localized(ERROR_UNKNOWN, errorKey(ERROR_UNKNOWN), e.getMessage());
		}
	}

	/**
	 * The shares of a file server, written to outputFileName one per line as the share result
	 * tables load them: generation, FOLDER_NAME, FOLDER_PATH (UNC), FOLDER_TYPE (SHARE),
	 * LOCAL_PATH, OWNER_SID, OWNER_DOMAIN. uniqueId is the generator's own key and not written.
	 */
	public static void getShares(Properties domainDetails, String genId, String serverName, String outputFileName, String uniqueId, String delimiter) throws LocalizedException {
		JSONObject answer = callHost("fileserver.url", "shares", fileServerRequest(domainDetails, serverName), null);
		JSONArray shares = answer.optJSONArray("shares");
		List<List<String>> rows = new ArrayList<List<String>>();
		for (int i = 0; shares != null && i < shares.length(); i++) {
			JSONObject s = shares.getJSONObject(i);
			rows.add(Arrays.asList(s.optString("name"), s.optString("path"), "SHARE", s.optString("localPath"), s.optString("ownerSid"), s.optString("ownerDomain", domainDetails.getProperty("DOMAIN_FLAT_NAME", ""))));
		}
		writeRows(outputFileName, genId, delimiter, rows);
	}

	/**
	 * The sub-folders of a folder (a UNC path), written as the folder result tables load them:
	 * generation, FOLDER_NAME, FOLDER_PATH, FOLDER_TYPE (FOLDER), MODIFIED_TIME, OWNER_SID,
	 * OWNER_DOMAIN.
	 */
	public static void getSubDirectoryList(Properties domainDetails, String genId, String folderPath, String outputFileName, String uniqueId, String delimiter) throws LocalizedException {
		JSONObject req = fileServerRequest(domainDetails, null);
		req.put("path", folderPath);
		JSONObject answer = callHost("fileserver.url", "folders", req, null);
		JSONArray folders = answer.optJSONArray("folders");
		List<List<String>> rows = new ArrayList<List<String>>();
		for (int i = 0; folders != null && i < folders.length(); i++) {
			JSONObject f = folders.getJSONObject(i);
			rows.add(Arrays.asList(f.optString("name"), f.optString("path"), "FOLDER", String.valueOf(f.optLong("modifiedTime")), f.optString("ownerSid"), f.optString("ownerDomain")));
		}
		writeRows(outputFileName, genId, delimiter, rows);
	}

	/**
	 * The NTFS permission entries of a folder (a UNC path) on its file server, each {SID,
	 * ACCESS_MASK, ACE_TYPE (0 allow, 1 deny), INHERIT_TYPE_FLAG, INHERITED, OWNER_SID (the
	 * folder's owner)}.
	 */
	public static ArrayList<Properties> getFolderPermissions(String domainName, Long loginId, String folderPath) throws LocalizedException {
		JSONObject req = fileServerRequest(domainDetails(domainName, loginId), null);
		req.put("kind", "ntfs");
		req.put("path", folderPath);
		JSONObject answer = callHost("fileserver.url", "permissions", req, null);
		JSONArray aces = answer.optJSONArray("aces");
		ArrayList<Properties> list = new ArrayList<Properties>();
		for (int i = 0; aces != null && i < aces.length(); i++) {
			JSONObject a = aces.getJSONObject(i);
			Properties p = new Properties();
			p.put("SID", a.optString("sid"));
			p.put("ACCESS_MASK", Long.valueOf(a.optLong("accessMask")));
			p.put("ACE_TYPE", Long.valueOf(a.optLong("aceType")));
			p.put("INHERIT_TYPE_FLAG", Long.valueOf(a.optLong("inheritType")));
			p.put("INHERITED", Boolean.valueOf(a.optBoolean("inherited")));
			p.put("OWNER_SID", answer.optString("ownerSid"));
			list.add(p);
		}
		return list;
	}

	/** The shares of one server: {shares: ArrayList of {SHARE_NAME, PATH, LOCAL_PATH, DESCRIPTION}}. */
	public static Properties getSharesForServer(String domainName, Long loginId, String serverName) throws LocalizedException {
		Properties details = domainDetails(domainName, loginId);
		JSONObject answer = callHost("fileserver.url", "shares", fileServerRequest(details, serverName), null);
		JSONArray shares = answer.optJSONArray("shares");
		ArrayList<Properties> list = new ArrayList<Properties>();
		for (int i = 0; shares != null && i < shares.length(); i++) {
			JSONObject s = shares.getJSONObject(i);
			Properties p = new Properties();
			p.put("SHARE_NAME", s.optString("name"));
			p.put("PATH", s.optString("path"));
			p.put("LOCAL_PATH", s.optString("localPath"));
			p.put("DESCRIPTION", s.optString("description"));
			p.put("HOST_COMPUTER", serverName);
			list.add(p);
		}
		Properties result = new Properties();
		result.put("shares", list);
		return result;
	}

	/**
	 * Every share of the server named by inputName with its share permissions, one row per
	 * permission entry: SHARE_NAME, PATH, Location (the share's path), permissionType "share", sid,
	 * accessMask, aceType, and the entry itself as the one item of permission; rows whose trustee is in
	 * excludeFilters are left out, and with showOnlyFilters only those trustees are kept.
	 */
	public static void getAllShares(String domainName, Long loginId, NativeListener listener, String inputName, Object criteriaFilters, Object showOnlyFilters, Object excludeFilters) throws LocalizedException {
		Properties details = domainDetails(domainName, loginId);
		JSONObject req = fileServerRequest(details, inputName);
		req.put("withPermissions", true);
		JSONObject answer = callHost("fileserver.url", "shares", req, null);
		JSONArray shares = answer.optJSONArray("shares");
		for (int i = 0; shares != null && i < shares.length(); i++) {
			JSONObject s = shares.getJSONObject(i);
			JSONArray perms = s.optJSONArray("sharePermissions");
			for (int j = 0; perms != null && j < perms.length(); j++) {
				JSONObject p = perms.getJSONObject(j);
				String sid = p.optString("sid");
				if (listed(excludeFilters, sid) || (showOnlyFilters != null && !isEmpty(showOnlyFilters) && !listed(showOnlyFilters, sid))) {
					continue;
				}
				if (listener.isCompleted()) {
					return;
				}
				JSONObject row = new JSONObject();
				row.put("SHARE_NAME", s.optString("name"));
				row.put("PATH", s.optString("path"));
				row.put("LOCAL_PATH", s.optString("localPath"));
				row.put("HOST_COMPUTER", inputName);
				row.put("sid", sid);
				row.put("accessMask", p.optLong("accessMask"));
				row.put("aceType", p.optInt("aceType") == 0 ? ACE_ALLOW_KEY : ACE_DENY_KEY);
				row.put("Location", s.optString("path"));
				row.put("permissionType", "share");
				Properties entry = jsonRow(row);
				entry.put("permission", new ArrayList<Object>(Arrays.asList(jsonRow(row))));
				listener.addRow(entry);
			}
		}
	}

	private static boolean isEmpty(Object filters) {
		return filters instanceof Collection ? ((Collection) filters).isEmpty() : filters instanceof Map ? ((Map) filters).isEmpty() : filters.toString().isEmpty();
	}

	private static boolean listed(Object filters, String sid) {
		if (filters == null) {
			return false;
		}
		if (filters instanceof Collection) {
			return containsIgnoreCase((Collection) filters, sid);
		}
		if (filters instanceof Map) {
			return containsIgnoreCase(((Map) filters).keySet(), sid) || containsIgnoreCase(((Map) filters).values(), sid);
		}
		return filters.toString().toUpperCase(Locale.ROOT).contains(sid.toUpperCase(Locale.ROOT));
	}

	/**
	 * Sets share permissions on a share (shareDetails {SERVER_NAME, SHARE_NAME or FOLDER_PATH}), or
	 * NTFS permissions when its FOLDER_TYPE is "folder" (as the workflow commits give it):
	 * aceList holds, per trustee, {TRUSTEE: SID, PERMISSION: the entries {ACCESS_MASK, ACE_TYPE,
	 * INHERIT_TYPE_FLAG, operation}} (or single entries with SID). Each entry's outcome goes to the
	 * listener as a row {TRUSTEE, ACE_PROP, ERROR_CODE, NAME}.
	 */
	public static void setPermissions(Properties domainDetails, ArrayList aceList, Properties shareDetails, int level, Properties options, NativeListener listener) {
		String path = shareDetails.getProperty("FOLDER_PATH", shareDetails.getProperty("PATH", "\\\\" + shareDetails.getProperty("SERVER_NAME") + "\\" + shareDetails.getProperty("SHARE_NAME")));
		for (Properties ace : entries(aceList)) {
			JSONObject req = fileServerRequest(domainDetails, shareDetails.getProperty("SERVER_NAME"));
			req.put("kind", "folder".equalsIgnoreCase(shareDetails.getProperty("FOLDER_TYPE")) ? "ntfs" : "share");
			req.put("path", path);
			req.put("aces", new JSONArray().put(aceJson(ace)));
			String[] outcome = applyPermission(req);
			if (listener != null) {
				listener.addRow(permissionRow(ace, outcome, shareDetails.getProperty("SHARE_NAME", shareDetails.getProperty("FOLDER_NAME", path)), path));
			}
		}
	}

	/**
	 * The single entries of a permission list: a trustee's {TRUSTEE, PERMISSION: [entries]}
	 * gives each entry with SID set; an entry with SID or TRUSTEE stands for itself.
	 */
	private static List<Properties> entries(List permissionList) {
		List<Properties> out = new ArrayList<Properties>();
		if (permissionList == null) {
			return out;
		}
		for (Object o : permissionList) {
			Map m = (Map) o;
			Object perms = m.get("PERMISSION");
			Object trustee = m.get("TRUSTEE") != null ? m.get("TRUSTEE") : m.get("SID");
			if (perms instanceof List) {
				for (Object p : (List) perms) {
					Properties e = new Properties();
					e.putAll((Map) p);
					if (trustee != null) {
						e.put("SID", trustee);
					}
					out.add(e);
				}
			} else {
				Properties e = new Properties();
				e.putAll(m);
				if (trustee != null) {
					e.put("SID", trustee);
				}
				out.add(e);
			}
		}
		return out;
	}

	private static JSONObject aceJson(Map ace) {
		JSONObject a = new JSONObject();
		for (Object k : ace.keySet()) {
			Object v = ace.get(k);
			if (v instanceof Collection) {
				a.put(k.toString(), new JSONArray((Collection) v));
			} else if (v instanceof Number || v instanceof Boolean) {
				a.put(k.toString(), v);
			} else if (v != null) {
				a.put(k.toString(), v.toString());
			}
		}
		return a;
	}

	/** Sends one permission change; the outcome's code and native message. */
	private static String[] applyPermission(JSONObject req) {
		try {
			return new String[] { callHost("fileserver.url", "setPermissions", req, null).optString("code", "0"), "" };
		} catch (LocalizedException e) {
			Hashtable entry = (Hashtable) e.getErrorMsgList().get(0);
			return new String[] { String.valueOf(entry.get("ERROR_CODE")), String.valueOf(entry.get("NATIVE_ERROR_MESSAGE")) };
		}
	}

	private static Properties permissionRow(Properties ace, String[] outcome, String name, String path) {
		Properties row = new Properties();
		row.put("NAME", name == null ? "" : name);
		row.put("FOLDER_NAME", name == null ? "" : name);
		row.put("FOLDER_PATH", path == null ? "" : path);
		row.put("TRUSTEE", ace.get("SID") == null ? "" : ace.get("SID"));
		Properties aceProp = new Properties();
		aceProp.putAll(ace);
		row.put("ACE_PROP", aceProp);
		row.put("ERROR_CODE", outcome[0]);
		row.put("ERROR_MESSAGE", outcome[1]);
		return row;
	}

	/**
	 * Adds or removes NTFS permissions on a folder (folderProp {FOLDER_PATH, FOLDER_NAME,
	 * CVC_FOLDER_ID}) for the trustees and entries of permissionDetails (as setPermissions takes
	 * them; operation add, modify or delete). Each entry's outcome goes to the listener as
	 * setPermissions reports it and, when outputFileName is given, to that file as the folder
	 * modification results load it: generation, FOLDER_NAME, FOLDER_PATH, CVC_FOLDER_ID,
	 * CVC_PERMISSION_ID, ERROR_CODE.
	 */
	public static void modifyFolderPermissions(Properties domainDetails, String genId, ArrayList permissionDetails, Properties folderProp, Properties inputProp, int folderLevel, String outputFileName, ArrayList columnList, NativeListener listener, String uniqueId, String delimiter) throws LocalizedException {
		changeFolderPermissions("ntfs", domainDetails, genId, permissionDetails, folderProp, outputFileName, listener, delimiter, false);
	}

	/** As modifyFolderPermissions, on the folder's DFS target (the namespace link). */
	public static void modifyDFSPermissions(Properties domainDetails, String genId, ArrayList permissionDetails, Properties folderProp, Properties inputProp, int folderLevel, String outputFileName, ArrayList columnList, NativeListener listener, String uniqueId, String delimiter) throws LocalizedException {
		changeFolderPermissions("dfs", domainDetails, genId, permissionDetails, folderProp, outputFileName, listener, delimiter, false);
	}

	/** Removes the DFS link permissions named in permissionDetails. */
	public static void removeDFSPermissions(Properties domainDetails, String genId, ArrayList permissionDetails, Properties folderProp, Properties inputProp, int folderLevel, String outputFileName, ArrayList columnList, NativeListener listener, String uniqueId, String delimiter) throws LocalizedException {
		changeFolderPermissions("dfs", domainDetails, genId, permissionDetails, folderProp, outputFileName, listener, delimiter, true);
	}

	private static void changeFolderPermissions(String kind, Properties domainDetails, String genId, ArrayList permissionDetails, Properties folderProp, String outputFileName, NativeListener listener, String delimiter, boolean remove) throws LocalizedException {
		String path = folderProp.getProperty("FOLDER_PATH", folderProp.getProperty("FOLDER_NAME"));
		String name = folderProp.getProperty("FOLDER_NAME", path);
		List<List<String>> rows = new ArrayList<List<String>>();
		for (Properties ace : entries(permissionDetails)) {
			if (remove) {
				ace.put("operation", "remove");
			}
			JSONObject req = fileServerRequest(domainDetails, null);
			req.put("kind", kind);
			req.put("path", path);
			req.put("aces", new JSONArray().put(aceJson(ace)));
			String[] outcome = applyPermission(req);
			Object permissionId = ace.get("CVC_PERMISSION_ID") != null ? ace.get("CVC_PERMISSION_ID") : ace.get("ACE_ID");
			rows.add(Arrays.asList(name, path, folderProp.getProperty("CVC_FOLDER_ID", ""), permissionId == null ? "" : permissionId.toString(), outcome[0]));
			if (listener != null) {
				listener.addRow(permissionRow(ace, outcome, name, path));
			}
		}
		if (outputFileName != null && !outputFileName.isEmpty()) {
			writeRows(outputFileName, genId, delimiter, rows);
		}
	}

	/**
	 * Runs a command on the Exchange server (its remote PowerShell) for the object and returns the
	 * resource key of the outcome: admp.mgmt.common.statmsg.successfully_modified, or the error's
	 * key.
	 */
	public static String executePowershellCMD(String domainName, Long loginId, String dn, PowerShellCommand command, Properties exchangeServerDetails) throws LocalizedException {
		try {
			exchangeCommand(exchangeServerDetails, command.toString());
			return "admp.mgmt.common.statmsg.successfully_modified";
		} catch (LocalizedException e) {
			Hashtable entry = (Hashtable) e.getErrorMsgList().get(0);
			LOGGER.log(Level.WARNING, "Exchange command for {0} failed: {1}", new Object[] { dn, entry.get("NATIVE_ERROR_MESSAGE") });
			return String.valueOf(entry.get("ERROR_MESSAGE"));
		}
	}

	/** One command line for the Exchange server's PowerShell; the objects it outputs come back. */
	public static JSONArray exchangeCommand(Properties exchangeServerDetails, String commandLine) throws LocalizedException {
		JSONObject req = new JSONObject();
		req.put("server", exchangeServerDetails == null ? "" : exchangeServerDetails.getProperty("SERVER_NAME", exchangeServerDetails.getProperty("EXCHANGE_SERVER_NAME", "")));
		req.put("command", commandLine);
		JSONObject answer = callHost("exchange.powershell.url", "", req, null);
		JSONArray output = answer.optJSONArray("output");
		return output == null ? new JSONArray() : output;
	}

	private static String psQuote(String s) {
		return "'" + (s == null ? "" : s.replace("'", "''")) + "'";
	}

	/**
	 * Sets mailbox rights (full access and the like) on a mailbox: each entry {SID or TRUSTEE,
	 * ACCESS_MASK or ACCESS_RIGHTS, ACE_TYPE 1 for deny, operation add/remove} applied through the
	 * Exchange server of the domain's first mailbox server.
	 */
	public static void setMailBoxRights(String domainName, Long loginId, ArrayList mbrRights, String dn) throws LocalizedException {
		setMailBoxRights2007(domainName, loginId, mbrRights, dn, null, true);
	}

	/** As setMailBoxRights through the given Exchange server; returns the outcome's resource key. */
	public static String setMailBoxRights2007(String domainName, Long loginId, ArrayList mbrRights, String dn, Properties exchangeServerDetails, boolean isNew) throws LocalizedException {
		for (Object o : mbrRights) {
			Map right = (Map) o;
			String trustee = String.valueOf(right.get(right.containsKey("SID") ? "SID" : "TRUSTEE"));
			Object rightsObj = right.get("ACCESS_RIGHTS");
			String rights = rightsObj != null ? rightsObj.toString() : mailboxRights(right.get("ACCESS_MASK"));
			boolean remove = "remove".equalsIgnoreCase(String.valueOf(right.get("operation"))) || "4".equals(String.valueOf(right.get("DW_CONTROL_CODE")));
			boolean deny = "1".equals(String.valueOf(right.get("ACE_TYPE")));
			exchangeCommand(exchangeServerDetails, (remove ? "Remove-MailboxPermission" : "Add-MailboxPermission") + " -Identity " + psQuote(dn) + " -User " + psQuote(trustee) + " -AccessRights " + rights + (deny ? " -Deny" : "") + (remove ? " -Confirm:$false" : ""));
		}
		return "admp.mgmt.common.statmsg.successfully_modified";
	}

	/** Mailbox rights names for a mask (the masks of the mailBox permissions: 1 full access, 4 external account, 0x10000 delete item, 0x20000 read permission, 0x40000 change permission, 0x80000 change owner). */
	private static String mailboxRights(Object mask) {
		long m = mask == null ? 1 : Long.parseLong(mask.toString());
		long[] bits = { 1L, 4L, 65536L, 131072L, 262144L, 524288L };
		String[] names = { "FullAccess", "ExternalAccount", "DeleteItem", "ReadPermission", "ChangePermission", "ChangeOwner" };
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < names.length; i++) {
			if ((m & bits[i]) != 0) {
				sb.append(sb.length() > 0 ? "," : "").append(names[i]);
			}
		}
		return sb.length() == 0 ? "FullAccess" : sb.toString();
	}

	/** Removes a trustee's mailbox rights (accessMask as in setMailBoxRights) from the mailbox; returns the outcome's resource key. */
	public static String removeMailBoxPermission(String domainName, Long loginId, Properties exchangeServerDetails, String dn, String sid, Object accessMask, Long inheritance) {
		try {
			exchangeCommand(exchangeServerDetails, "Remove-MailboxPermission -Identity " + psQuote(dn) + " -User " + psQuote(sid) + " -AccessRights " + mailboxRights(accessMask) + " -InheritanceType " + (inheritance != null && inheritance == 1L ? "All" : "None") + " -Confirm:$false");
			return "admp.mgmt.common.statmsg.successfully_modified";
		} catch (LocalizedException e) {
			return String.valueOf(((Hashtable) e.getErrorMsgList().get(0)).get("ERROR_MESSAGE"));
		}
	}

	/**
	 * The mailbox permissions of a mailbox (by its GUID) as a JSON array text: each entry
	 * {User, UserSid, AccessRights, IsInherited, Deny}; only the listed rights (all of them with
	 * requireAll) and, for flags 2/0, explicit allow entries.
	 */
	public static String getMailBoxPermissionList(String domainName, Long loginId, Properties exchangeServerDetails, String objectGuid, ArrayList permissionNames, long aceType, long inherited, boolean requireAll) throws LocalizedException {
		JSONArray perms = exchangeCommand(exchangeServerDetails, "Get-MailboxPermission -Identity " + psQuote(objectGuid.replace("{", "").replace("}", "")));
		JSONArray out = new JSONArray();
		for (int i = 0; i < perms.length(); i++) {
			JSONObject p = perms.getJSONObject(i);
			if (p.optBoolean("IsInherited") && inherited == 0L) {
				continue;
			}
			if (p.optBoolean("Deny") && aceType == 2L) {
				continue;
			}
			String rights = p.optString("AccessRights");
			boolean ok = permissionNames == null || permissionNames.isEmpty() || requireAll;
			if (permissionNames != null) {
				for (Object n : permissionNames) {
					boolean has = rights.toLowerCase(Locale.ROOT).contains(n.toString().toLowerCase(Locale.ROOT));
					ok = requireAll ? ok && has : ok || has;
				}
			}
			if (ok) {
				out.put(p);
			}
		}
		return out.length() == 0 ? "" : out.toString();
	}

	/**
	 * Reads one kind of Exchange Online / Microsoft 365 object of the tenant and hands each to the
	 * listener (every property as a list of strings). The tenant is addressed by its account and
	 * password; the answer is "" on success, else the error's text.
	 */
	private static String readTenant(String tenantId, String tenantPassword, String kind, JSONObject options, NativeListener listener, ArrayList attributeList) {
		try {
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("X-Tenant-Account", tenantId == null ? "" : tenantId);
			headers.put("X-Tenant-Password", tenantPassword == null ? "" : tenantPassword);
			JSONObject req = options == null ? new JSONObject() : options;
			req.put("kind", kind);
			if (attributeList != null) {
				req.put("attributes", new JSONArray(attributeList));
			}
			JSONObject answer = callHost("graph.url", "tenant/objects", req, headers);
			JSONArray objects = answer.optJSONArray("objects");
			for (int i = 0; objects != null && i < objects.length(); i++) {
				if (listener.isCompleted()) {
					break;
				}
				listener.addRow(jsonRow(objects.getJSONObject(i)));
			}
			return "";
		} catch (LocalizedException e) {
			Hashtable entry = (Hashtable) e.getErrorMsgList().get(0);
			return String.valueOf(entry.get("NATIVE_ERROR_MESSAGE"));
		}
	}

	private static JSONObject joinOptions(String attribLdapName, String waadAttribName, boolean processLogicalJoin, boolean isDirSync) {
		JSONObject o = new JSONObject();
		o.put("anchorAttribute", attribLdapName == null ? JSONObject.NULL : attribLdapName);
		o.put("tenantAttribute", waadAttribName == null ? JSONObject.NULL : waadAttribName);
		o.put("logicalJoin", processLogicalJoin);
		o.put("dirSync", isDirSync);
		return o;
	}

	public static String getExchangeOnlineUsers(String tenantId, String tenantPassword, NativeListener listener, ArrayList attributeList, String attribLdapName, String waadAttribName, boolean processLogicalJoin, boolean isDirSyncEnabled) {
		return readTenant(tenantId, tenantPassword, "exchangeUsers", joinOptions(attribLdapName, waadAttribName, processLogicalJoin, isDirSyncEnabled), listener, attributeList);
	}

	public static String getExchangeOnlineGroups(String tenantId, String tenantPassword, NativeListener listener, ArrayList attributeList, String attribLdapName, String waadAttribName, boolean processLogicalJoin) {
		return readTenant(tenantId, tenantPassword, "exchangeGroups", joinOptions(attribLdapName, waadAttribName, processLogicalJoin, false), listener, attributeList);
	}

	public static String getExchangeOnlineContacts(String tenantId, String tenantPassword, NativeListener listener, ArrayList attributeList) {
		return readTenant(tenantId, tenantPassword, "exchangeContacts", null, listener, attributeList);
	}

	public static String getO365Groups(String tenantId, String tenantPassword, NativeListener listener, ArrayList attributeList, String attribLdapName, String waadAttribName, boolean processLogicalJoin, boolean isDirSync) {
		return readTenant(tenantId, tenantPassword, "groups", joinOptions(attribLdapName, waadAttribName, processLogicalJoin, isDirSync), listener, attributeList);
	}

	public static String getO365Teams(String tenantId, String tenantPassword, NativeListener listener, ArrayList attributeList, String attribLdapName, String waadAttribName, boolean processLogicalJoin, boolean isDirSync) {
		return readTenant(tenantId, tenantPassword, "teams", joinOptions(attribLdapName, waadAttribName, processLogicalJoin, isDirSync), listener, attributeList);
	}

	public static String getO365Contacts(String tenantId, String tenantPassword, NativeListener listener, ArrayList attributeList, String attribLdapName, String waadAttribName, boolean processLogicalJoin, boolean isDirSync) {
		return readTenant(tenantId, tenantPassword, "contacts", joinOptions(attribLdapName, waadAttribName, processLogicalJoin, isDirSync), listener, attributeList);
	}

	/** The tenant's users; userFilter 1 is every user. */
	public static String getO365Users(String tenantId, String tenantPassword, NativeListener listener, ArrayList attributeList, int userFilter, String attribLdapName, String waadAttribName, boolean processLogicalJoin, boolean isDirSync) {
		JSONObject o = joinOptions(attribLdapName, waadAttribName, processLogicalJoin, isDirSync);
		o.put("userFilter", userFilter);
		return readTenant(tenantId, tenantPassword, "users", o, listener, attributeList);
	}

	/** The users that have not signed in for inactiveDays days. */
	public static String getO365InactiveUsers(String tenantId, String tenantPassword, NativeListener listener, ArrayList attributeList, long inactiveDays, String attribLdapName, String waadAttribName, boolean processLogicalJoin, boolean isDirSync) {
		JSONObject o = joinOptions(attribLdapName, waadAttribName, processLogicalJoin, isDirSync);
		o.put("inactiveDays", inactiveDays);
		return readTenant(tenantId, tenantPassword, "inactiveUsers", o, listener, attributeList);
	}

	public static String getO365MailUsers(String tenantId, String tenantPassword, NativeListener listener, ArrayList attributeList, String attribLdapName, String waadAttribName, boolean processLogicalJoin, boolean isDirSync) {
		return readTenant(tenantId, tenantPassword, "mailUsers", joinOptions(attribLdapName, waadAttribName, processLogicalJoin, isDirSync), listener, attributeList);
	}

	/** The mailboxes with their settings (and mailbox statistics when withStatistics). */
	public static String getO365Mbs(String tenantId, String tenantPassword, NativeListener listener, ArrayList attributeList, String attribLdapName, String waadAttribName, boolean processLogicalJoin, boolean isDirSync, boolean withStatistics) {
		JSONObject o = joinOptions(attribLdapName, waadAttribName, processLogicalJoin, isDirSync);
		o.put("statistics", withStatistics);
		return readTenant(tenantId, tenantPassword, "mailboxes", o, listener, attributeList);
	}

	/**
	 * The mailboxes that the given Exchange Online command selects (the command's mailbox
	 * selection, with FullPermission and SendAs for the permission script).
	 */
	public static String getO365Mailboxes(String tenantId, String tenantPassword, String command, NativeListener listener, ArrayList attributeList, String attribLdapName, String waadAttribName, boolean processLogicalJoin, boolean isDirSync) {
		JSONObject o = joinOptions(attribLdapName, waadAttribName, processLogicalJoin, isDirSync);
		o.put("command", command);
		return readTenant(tenantId, tenantPassword, "mailboxes", o, listener, attributeList);
	}
}
