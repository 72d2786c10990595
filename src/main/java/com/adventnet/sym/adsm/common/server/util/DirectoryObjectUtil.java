package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.DirectoryObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Distinguished names taken apart (name, container, canonical and relative forms) and the OU trees
 * of the OU pickers: a tree of directory objects, a node per domain, OU or container, built from
 * the directory or from the synced OUs (ADSMOUDetails). Each node's user object is a map with
 * NAME, DISTINGUISHED_NAME, OBJECT_GUID and OBJECT_CLASS; its name is what it shows.
 */
public class DirectoryObjectUtil {

	private static final Logger LOGGER = Logger.getLogger("ADManagerLogger");
	private static final String OU_TABLE = "ADSMOUDetails";
	private static final ArrayList<String> NODE_ATTRIBUTES = new ArrayList<String>(Arrays.asList("name", "ou", "cn", "distinguishedName", "objectGUID", "objectClass"));

	private DirectoryObjectUtil() {
	}

	private static List<Rdn> rdns(String dn) {
		try {
			return dn == null || dn.trim().isEmpty() ? Collections.<Rdn>emptyList() : new LdapName(dn).getRdns();
		} catch (InvalidNameException e) {
			return Collections.<Rdn>emptyList();
		}
	}

	private static boolean isDomainComponent(Rdn rdn) {
		return rdn.getType().equalsIgnoreCase("DC");
	}

	/** The value of the first component of a DN: CN=Alice Smith,OU=Sales,... gives Alice Smith; "" when the DN cannot be read. */
	public static String getNameFromDN(String dn) {
		List<Rdn> r = rdns(dn);
		return r.isEmpty() ? "" : String.valueOf(r.get(r.size() - 1).getValue());
	}

	/** The DN of the container an object is in: CN=Alice,OU=Sales,DC=corp,DC=test gives OU=Sales,DC=corp,DC=test. */
	public static String getOUNameFromDN(String dn) {
		List<Rdn> r = rdns(dn);
		if (r.size() < 2) {
			return "";
		}
		return new LdapName(r.subList(0, r.size() - 1)).toString();
	}

	/** The name of an OU from its DN: OU=East,OU=Sales,DC=corp,DC=test gives East. */
	public static String getOUNameFromOuDN(String ouDN) {
		return getNameFromDN(ouDN);
	}

	/** The canonical name of an object: OU=East,OU=Sales,DC=corp,DC=test in corp.test gives corp.test/Sales/East. */
	public static String getCanonicalNameFromDN(String dn, String domainName) {
		List<Rdn> r = rdns(dn);
		StringBuilder dnsName = new StringBuilder();
		StringBuilder path = new StringBuilder();
		for (int i = 0; i < r.size(); i++) {
			Rdn rdn = r.get(i);
			if (isDomainComponent(rdn)) {
				dnsName.insert(0, rdn.getValue() + (dnsName.length() > 0 ? "." : ""));
			} else {
				path.append('/').append(rdn.getValue());
			}
		}
		String domain = domainName != null && !domainName.isEmpty() ? domainName : dnsName.toString();
		return domain + path;
	}

	/** A DN without the domain's naming context: CN=Alice,OU=Sales,DC=corp,DC=test gives CN=Alice,OU=Sales. */
	public static String getRelativeDN(String dn, String domainName) {
		List<Rdn> r = rdns(dn);
		int keep = 0;
		while (keep < r.size() && isDomainComponent(r.get(keep))) {
			keep++;
		}
		if (keep == 0 || keep == r.size()) {
			return dn;
		}
		return new LdapName(r.subList(keep, r.size())).toString();
	}

	/**
	 * The outermost of the OUs: an OU under another OU of the list is left out, each OU once, in
	 * the order of the list.
	 */
	public static ArrayList getParentOUs(ArrayList ouList) {
		ArrayList result = new ArrayList();
		if (ouList == null) {
			return result;
		}
		for (Object o : ouList) {
			String dn = String.valueOf(o);
			boolean inner = false;
			for (Object p : ouList) {
				String parent = String.valueOf(p);
				if (!parent.equalsIgnoreCase(dn) && isUnder(dn, parent)) {
					inner = true;
					break;
				}
			}
			if (!inner && !containsIgnoreCase(result, dn)) {
				result.add(dn);
			}
		}
		return result;
	}

	private static boolean isUnder(String dn, String parent) {
		String d = dn.toLowerCase(Locale.ROOT);
		String p = parent.toLowerCase(Locale.ROOT);
		return d.length() > p.length() && d.endsWith("," + p);
	}

	private static boolean containsIgnoreCase(List list, String s) {
		for (Object o : list) {
			if (String.valueOf(o).equalsIgnoreCase(s)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The nodes to open so that the OUs show in a tree: the containers above each OU up to the
	 * domain (the domain itself left out), each once, outermost first.
	 */
	public static ArrayList getOpenNodes(ArrayList ouList) {
		ArrayList<String> nodes = new ArrayList<String>();
		if (ouList == null) {
			return nodes;
		}
		for (Object o : ouList) {
			List<Rdn> r = rdns(String.valueOf(o));
			int domainParts = 0;
			while (domainParts < r.size() && isDomainComponent(r.get(domainParts))) {
				domainParts++;
			}
			for (int end = domainParts + 1; end < r.size(); end++) {
				String parent = new LdapName(r.subList(0, end)).toString();
				if (!containsIgnoreCase(nodes, parent)) {
					nodes.add(parent);
				}
			}
		}
		Collections.sort(nodes, (a, b) -> rdns(a).size() - rdns(b).size());
		return nodes;
	}

	private static DirectoryObject node(String name, String dn, String guid, String objectClass) {
		DirectoryObject n = new DirectoryObject();
		n.setName(name);
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("NAME", name);
		data.put("DISTINGUISHED_NAME", dn);
		data.put("OBJECT_GUID", guid == null ? "" : guid);
		data.put("OBJECT_CLASS", objectClass == null ? "organizationalUnit" : objectClass);
		n.setUserObject(data);
		return n;
	}

	private static String dnOf(DirectoryObject n) {
		Object data = n.getUserObject();
		return data instanceof HashMap ? (String) ((HashMap) data).get("DISTINGUISHED_NAME") : null;
	}

	private static DirectoryObject find(DirectoryObject root, String dn) {
		Enumeration e = root.breadthFirstEnumeration();
		while (e.hasMoreElements()) {
			DirectoryObject n = (DirectoryObject) e.nextElement();
			String d = dnOf(n);
			if (d != null && d.equalsIgnoreCase(dn)) {
				return n;
			}
		}
		return null;
	}

	/** Reads the OUs and containers right under base from the directory (one level). */
	private static ArrayList<Properties> children(String domainName, Long loginId, String base, ArrayList<String> classFilter) throws Exception {
		List<String> classes = classFilter == null || classFilter.isEmpty() ? Arrays.asList("organizationalUnit", "container", "builtinDomain") : classFilter;
		StringBuilder f = new StringBuilder("(|");
		for (String c : classes) {
			f.append("(objectClass=").append(c).append(')');
		}
		f.append(')');
		final ArrayList<Properties> rows = new ArrayList<Properties>();
		ADHandler.getObjects(domainName, loginId, base, NODE_ATTRIBUTES, f.toString(), new ADHandler.CollectingListener(rows, true));
		Collections.sort(rows, (a, b) -> value(a, "name").compareToIgnoreCase(value(b, "name")));
		return rows;
	}

	private static String value(Properties row, String key) {
		Object v = row.get(key);
		if (v instanceof List) {
			return ((List) v).isEmpty() ? "" : String.valueOf(((List) v).get(((List) v).size() - 1));
		}
		return v == null ? "" : v.toString();
	}

	private static DirectoryObject nodeOf(Properties row) {
		String dn = value(row, "distinguishedName");
		String name = value(row, "name");
		return node(name.isEmpty() ? getNameFromDN(dn) : name, dn, value(row, "objectGUID"), value(row, "objectClass"));
	}

	/** As getDirectoryObject(domainName, loginId, baseDN, ouList, filter, isChild, false). */
	public static DirectoryObject getDirectoryObject(String domainName, Long loginId, String baseDN, ArrayList ouList, ArrayList<String> filter, boolean isChild) {
		return getDirectoryObject(domainName, loginId, baseDN, ouList, filter, isChild, Boolean.FALSE);
	}

	/**
	 * The node of baseDN with the OUs and containers right under it read from the directory
	 * (filter: the object classes to show, all containers when null). With an OU list only those
	 * OUs show: for a child node the children that are in the list, for the root the listed OUs
	 * themselves under it. isExcludeChildOu marks the nodes as not to be opened further.
	 */
	public static DirectoryObject getDirectoryObject(String domainName, Long loginId, String baseDN, ArrayList ouList, ArrayList<String> filter, boolean isChild, Boolean isExcludeChildOu) {
		DirectoryObject root = node(isChild ? getNameFromDN(baseDN) : domainName, baseDN, null, isChild ? "organizationalUnit" : "domainDNS");
		try {
			if (!isChild && ouList != null && !ouList.isEmpty()) {
				for (Object o : ouList) {
					String dn = String.valueOf(o);
					DirectoryObject n = node(getNameFromDN(dn), dn, guidOf(dn), "organizationalUnit");
					mark(n, isExcludeChildOu);
					root.add(n);
				}
				return root;
			}
			for (Properties row : children(domainName, loginId, baseDN, filter)) {
				DirectoryObject n = nodeOf(row);
				if (ouList != null && !ouList.isEmpty() && !containsIgnoreCase(ouList, dnOf(n))) {
					continue;
				}
				mark(n, isExcludeChildOu);
				root.add(n);
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Containers under " + baseDN + " could not be read", e);
		}
		return root;
	}

	private static void mark(DirectoryObject n, Boolean isExcludeChildOu) {
		if (Boolean.TRUE.equals(isExcludeChildOu)) {
			((HashMap) n.getUserObject()).put("EXCLUDE_CHILD_OU", "true");
		}
	}

	private static String guidOf(String dn) {
		try {
			DataObject d = DataAccess.get(OU_TABLE, new Criteria(Column.getColumn(OU_TABLE, "DISTINGUISHED_NAME"), dn, QueryConstants.EQUAL, false));
			return d.isEmpty() ? null : (String) d.getFirstValue(OU_TABLE, "OBJECT_GUID");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Puts the node of one OU (objectGuid, dn) into the tree under root, with the nodes of the
	 * containers above it that are not there yet; with withChildren its own child OUs and
	 * containers are read from the directory too. Returns the OU's node.
	 */
	public static DirectoryObject getDirectoryObject(DirectoryObject root, String objectGuid, String dn, String domainName, Long loginId, boolean isOU, boolean withChildren) {
		DirectoryObject existing = find(root, dn);
		if (existing == null) {
			String parentDN = getOUNameFromDN(dn);
			DirectoryObject parent = parentDN.isEmpty() || parentDN.equalsIgnoreCase(dnOf(root)) || rdns(parentDN).size() <= rdns(dnOf(root)).size()
					? root : find(root, parentDN);
			if (parent == null) {
				parent = getDirectoryObject(root, guidOf(parentDN), parentDN, domainName, loginId, true, false);
			}
			existing = node(getNameFromDN(dn), dn, objectGuid, isOU ? "organizationalUnit" : "container");
			parent.add(existing);
		}
		if (withChildren && existing.getChildCount() == 0) {
			try {
				for (Properties row : children(domainName, loginId, dn, null)) {
					existing.add(nodeOf(row));
				}
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Containers under " + dn + " could not be read", e);
			}
		}
		return existing;
	}

	/** As getDirectoryObjectFromDB(root, openNodeGUIDs, openNodes, guidVsDN, null). */
	public static void getDirectoryObjectFromDB(DirectoryObject root, ArrayList openNodeGUIDs, ArrayList openNodes, Hashtable guidVsDN) {
		getDirectoryObjectFromDB(root, openNodeGUIDs, openNodes, guidVsDN, null);
	}

	/**
	 * Opens the branches of the open nodes from the synced OUs: each open node gets its child OUs
	 * (ADSMOUDetails rows whose container is the node). With the delegated OUs
	 * (ouAndExcludeMap: OU DN to "exclude child OUs") only delegated OUs and the containers above
	 * them are added, and a delegated OU excluding its children gets none.
	 */
	public static void getDirectoryObjectFromDB(DirectoryObject root, ArrayList openNodeGUIDs, ArrayList openNodes, Hashtable guidVsDN, HashMap ouAndExcludeMap) {
		if (root == null || openNodeGUIDs == null) {
			return;
		}
		String domainDN = dnOf(root);
		for (Object g : openNodeGUIDs) {
			String dn = (String) guidVsDN.get(g);
			if (dn == null) {
				continue;
			}
			DirectoryObject n = find(root, dn);
			if (n == null) {
				DirectoryObject parent = root;
				String parentDN = getOUNameFromDN(dn);
				if (!parentDN.equalsIgnoreCase(domainDN)) {
					DirectoryObject p = find(root, parentDN);
					parent = p == null ? root : p;
				}
				n = node(getNameFromDN(dn), dn, (String) g, "organizationalUnit");
				parent.add(n);
			}
			if (ouAndExcludeMap != null && Boolean.TRUE.equals(ouAndExcludeMap.get(dn))) {
				continue;
			}
			for (Row r : childOUs(dn)) {
				String childDN = (String) r.get("DISTINGUISHED_NAME");
				if (find(n, childDN) != null) {
					continue;
				}
				if (ouAndExcludeMap != null && !ouAndExcludeMap.isEmpty() && !delegatedOrAbove(childDN, ouAndExcludeMap)) {
					continue;
				}
				n.add(node((String) r.get("NAME"), childDN, (String) r.get("OBJECT_GUID"), (String) r.get("OBJECT_CLASS")));
			}
		}
	}

	private static boolean delegatedOrAbove(String dn, HashMap ouAndExcludeMap) {
		for (Object k : ouAndExcludeMap.keySet()) {
			String ou = String.valueOf(k);
			if (ou.equalsIgnoreCase(dn) || isUnder(ou, dn) || (isUnder(dn, ou) && !Boolean.TRUE.equals(ouAndExcludeMap.get(k)))) {
				return true;
			}
		}
		return false;
	}

	private static List<Row> childOUs(String parentDN) {
		List<Row> rows = new ArrayList<Row>();
		try {
			Criteria c = new Criteria(Column.getColumn(OU_TABLE, "OU_DN_NAME"), parentDN, QueryConstants.EQUAL, false)
					.and(new Criteria(Column.getColumn(OU_TABLE, "IS_DELETED"), Integer.valueOf(1), QueryConstants.EQUAL));
			DataObject d = DataAccess.get(OU_TABLE, c);
			Iterator it = d.getRows(OU_TABLE);
			while (it.hasNext()) {
				rows.add((Row) it.next());
			}
			Collections.sort(rows, (a, b) -> String.valueOf(a.get("NAME")).compareToIgnoreCase(String.valueOf(b.get("NAME"))));
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Synced OUs under " + parentDN + " could not be read", e);
		}
		return rows;
	}

	/**
	 * Opens the open nodes (outermost first) in the tree from the directory: each gets its child
	 * OUs and containers, except the OUs of excludedOUs, which are shown but not opened; with
	 * isExcludeChildOu the children of the open nodes are not opened further.
	 */
	public static void setChildNodes(String domainName, Long loginId, String domainDN, ArrayList openNodes, ArrayList excludedOUs, DirectoryObject root, Boolean isExcludeChildOu) {
		if (root == null || openNodes == null) {
			return;
		}
		for (Object o : openNodes) {
			String dn = String.valueOf(o);
			if (excludedOUs != null && containsIgnoreCase(excludedOUs, dn)) {
				continue;
			}
			DirectoryObject n = getDirectoryObject(root, guidOf(dn), dn, domainName, loginId, true, true);
			if (Boolean.TRUE.equals(isExcludeChildOu)) {
				Enumeration e = n.children();
				while (e.hasMoreElements()) {
					mark((DirectoryObject) e.nextElement(), Boolean.TRUE);
				}
			}
		}
	}
}
