package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.cache.DomainCacheManager;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The configured domains, as the domain settings tables hold them:
 * ADSMDomainConfiguration (one row per domain: names, naming contexts, the bind account with its
 * password encrypted by CommonUtil, port and SSL), ADSMDCConfiguration (its domain controllers by
 * PRIORITY_ID), ADSMGCConfiguration and ADSMForests / ADSMForestDomains (forests and their global
 * catalogs), ADSMDomainTrustDetails (trusts) and ADSMUPNSuffixes.
 *
 * A domain's properties are its ADSMDomainConfiguration columns plus DOMAIN_CONTROLLER_LIST (the
 * DC names in priority order), DC_DETAILS, GC_LIST, FOREST_DOMAINS and USER_DOMAIN_NAME, the
 * shape the directory layer connects with.
 */
public class DomainUtil
{
	private static final Logger LOGGER = Logger.getLogger(DomainUtil.class.getName());

	public static final String DOMAIN_TABLE = "ADSMDomainConfiguration";
	public static final String DC_TABLE = "ADSMDCConfiguration";

	/** Every configured domain's row, in the order of the domain names. */
	private static List<Row> getDomainRows()
	{
		List<Row> rows = new ArrayList<Row>();
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable(DOMAIN_TABLE));
			query.addSelectColumn(Column.getColumn(DOMAIN_TABLE, "*"));
			query.addSortColumn(new SortColumn(Column.getColumn(DOMAIN_TABLE, "DOMAIN_NAME"), true));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator it = dataObject.getRows(DOMAIN_TABLE);
			while (it.hasNext())
			{
				rows.add((Row) it.next());
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot read the configured domains", e);
		}
		return rows;
	}

	/** The row of the domain named by its DNS, flat or DN name (case ignored), or null. */
	private static Row getDomainRow(String name)
	{
		if (name == null)
		{
			return null;
		}
		for (Row row : getDomainRows())
		{
			for (String column : new String[]{"DOMAIN_NAME", "DOMAIN_DNS_NAME", "DOMAIN_FLAT_NAME", "DEFAULT_NAMING_CONTEXT"})
			{
				Object value = row.get(column);
				if (value != null && value.toString().equalsIgnoreCase(name))
				{
					return row;
				}
			}
		}
		return null;
	}

	/** The cache of the domains' data (the directory's view of each configured domain). */
	public static DomainCacheManager getDomainCacheMgr()
	{
		return DomainCacheManager.getInstance();
	}

	/** The configured domain names. */
	public static ArrayList<String> getDomainNames()
	{
		ArrayList<String> names = new ArrayList<String>();
		for (Row row : getDomainRows())
		{
			names.add((String) row.get("DOMAIN_NAME"));
		}
		return names;
	}

	/** Every configured domain's properties. */
	public static ArrayList getDomainList()
	{
		ArrayList list = new ArrayList();
		for (Row row : getDomainRows())
		{
			list.add(getDomainProperties(row));
		}
		return list;
	}

	/** Every configured domain's properties, keyed by its default naming context. */
	public static Hashtable getConfiguredDomains()
	{
		Hashtable domains = new Hashtable();
		for (Row row : getDomainRows())
		{
			Properties props = getDomainProperties(row);
			domains.put(props.getProperty("DEFAULT_NAMING_CONTEXT", props.getProperty("DOMAIN_NAME")), props);
		}
		return domains;
	}

	/** The default domain (the one marked IS_DEFAULT_DOMAIN, else the first configured), or null. */
	public static String getDefaultDomain()
	{
		List<Row> rows = getDomainRows();
		for (Row row : rows)
		{
			if (Boolean.TRUE.equals(row.get("IS_DEFAULT_DOMAIN")))
			{
				return (String) row.get("DOMAIN_NAME");
			}
		}
		return rows.isEmpty() ? null : (String) rows.get(0).get("DOMAIN_NAME");
	}

	/** The properties of a domain named by its DNS, flat or DN name; empty when it is not configured. */
	public static Properties getDomainProperties(String domainName)
	{
		Row row = getDomainRow(domainName);
		return row == null ? new Properties() : getDomainProperties(row);
	}

	public static Properties getDomainDetails(String domainName)
	{
		return getDomainProperties(domainName);
	}

	/** The properties of the domain whose column (DOMAIN_NAME, DOMAIN_FLAT_NAME, ...) holds the value; empty when none. */
	public static Properties getDomainDetails(String value, String columnName)
	{
		for (Row row : getDomainRows())
		{
			Object columnValue = row.get(columnName);
			if (columnValue != null && columnValue.toString().equalsIgnoreCase(value))
			{
				return getDomainProperties(row);
			}
		}
		return new Properties();
	}

	private static Properties getDomainProperties(Row domainRow)
	{
		Properties props = new Properties();
		for (String column : domainRow.getColumns())
		{
			if (domainRow.get(column) != null)
			{
				props.put(column, domainRow.get(column));
			}
		}
		String domainName = (String) domainRow.get("DOMAIN_NAME");
		ArrayList<String> dcNames = new ArrayList<String>();
		ArrayList<Properties> dcDetails = new ArrayList<Properties>();
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable(DC_TABLE));
			query.addSelectColumn(Column.getColumn(DC_TABLE, "*"));
			query.setCriteria(new Criteria(Column.getColumn(DC_TABLE, "DOMAIN_NAME"), domainName, 0, false));
			query.addSortColumn(new SortColumn(Column.getColumn(DC_TABLE, "PRIORITY_ID"), true));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator it = dataObject.getRows(DC_TABLE);
			while (it.hasNext())
			{
				Row row = (Row) it.next();
				Properties dc = new Properties();
				for (String column : row.getColumns())
				{
					if (row.get(column) != null)
					{
						dc.put(column, row.get(column));
					}
				}
				dcDetails.add(dc);
				dcNames.add((String) row.get("DOMAIN_CONTROLLER_NAME"));
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot read the domain controllers of " + domainName, e);
		}
		props.put("DOMAIN_CONTROLLER_LIST", dcNames);
		props.put("DC_DETAILS", dcDetails);
		props.put("GC_LIST", getColumnValues("ADSMGCConfiguration", "GC_NAME", "DOMAIN_NAME", domainName));
		ArrayList<String> forestDomains = new ArrayList<String>();
		Object root = domainRow.get("ROOT_DOMAIN_NAMING_CONTEXT");
		for (Row row : getDomainRows())
		{
			if (root == null ? row.get("DOMAIN_NAME").equals(domainName) : root.toString().equalsIgnoreCase(String.valueOf(row.get("ROOT_DOMAIN_NAMING_CONTEXT"))))
			{
				forestDomains.add((String) row.get("DOMAIN_NAME"));
			}
		}
		props.put("FOREST_DOMAINS", forestDomains);
		String userDomain = domainName;
		String user = (String) domainRow.get("USER_NAME");
		if (user != null && user.contains("@"))
		{
			userDomain = user.substring(user.indexOf('@') + 1);
		}
		else if (user != null && user.contains("\\"))
		{
			userDomain = user.substring(0, user.indexOf('\\'));
		}
		props.put("USER_DOMAIN_NAME", userDomain);
		return props;
	}

	private static ArrayList<String> getColumnValues(String table, String column, String keyColumn, Object key)
	{
		ArrayList<String> values = new ArrayList<String>();
		try
		{
			DataObject dataObject = CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, keyColumn), key, 0, false));
			Iterator it = dataObject.getRows(table);
			while (it.hasNext())
			{
				Object value = ((Row) it.next()).get(column);
				if (value != null && !values.contains(value.toString()))
				{
					values.add(value.toString());
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot read " + table, e);
		}
		return values;
	}

	/** The default naming context (DC=corp,DC=test) of a configured domain, or null. */
	public static String getDefaultNamingContext(String domainName)
	{
		Row row = getDomainRow(domainName);
		return row == null ? null : (String) row.get("DEFAULT_NAMING_CONTEXT");
	}

	/**
	 * The configured domain that a DN or name stands for: a default naming context or a DNS, flat
	 * or domain name gives the domain's DOMAIN_NAME; null when no configured domain matches.
	 */
	public static String getDomainName(String dnOrName)
	{
		Row row = getDomainRow(dnOrName);
		return row == null ? null : (String) row.get("DOMAIN_NAME");
	}

	/** The DOMAIN_NAME of the domain with this NetBIOS (flat) name, or null. */
	public static String getDomainNameFromFlatName(String flatName)
	{
		Properties props = getDomainDetails(flatName, "DOMAIN_FLAT_NAME");
		return props.getProperty("DOMAIN_NAME");
	}

	/**
	 * The domain of an object from its DN: the configured domain whose naming context is the
	 * longest tail of the DN, else the DNS name made of the DN's DC= parts.
	 */
	public static String getDomainNamefromDN(String distinguishedName)
	{
		if (distinguishedName == null)
		{
			return null;
		}
		String best = null;
		int bestLength = -1;
		String dn = distinguishedName.toLowerCase();
		for (Row row : getDomainRows())
		{
			String nc = (String) row.get("DEFAULT_NAMING_CONTEXT");
			if (nc != null && (dn.equals(nc.toLowerCase()) || dn.endsWith("," + nc.toLowerCase())) && nc.length() > bestLength)
			{
				best = (String) row.get("DOMAIN_NAME");
				bestLength = nc.length();
			}
		}
		if (best != null)
		{
			return best;
		}
		StringBuilder dns = new StringBuilder();
		for (String part : distinguishedName.split("(?<!\\\\),"))
		{
			String p = part.trim();
			if (p.regionMatches(true, 0, "DC=", 0, 3))
			{
				dns.append(dns.length() > 0 ? "." : "").append(p.substring(3));
			}
		}
		return dns.length() > 0 ? dns.toString() : null;
	}

	/** A JSON array of the domains' DOMAIN_NAME, DOMAIN_FLAT_NAME and DEFAULT_NAMING_CONTEXT. */
	public static JSONArray getDomainJsonArray(ArrayList domainList)
	{
		JSONArray array = new JSONArray();
		if (domainList == null)
		{
			return array;
		}
		for (Object o : domainList)
		{
			Properties props = o instanceof Properties ? (Properties) o : getDomainProperties(String.valueOf(o));
			JSONObject json = new JSONObject();
			json.put("DOMAIN_NAME", props.getProperty("DOMAIN_NAME", String.valueOf(o)));
			json.put("DOMAIN_FLAT_NAME", props.getProperty("DOMAIN_FLAT_NAME", ""));
			json.put("DEFAULT_NAMING_CONTEXT", props.getProperty("DEFAULT_NAMING_CONTEXT", ""));
			array.put(json);
		}
		return array;
	}

	/** Each domain (DOMAIN_NAME) with the first of its domain controllers, for the technician's domains. */
	public static Properties getDomainDCMapping(Long loginId)
	{
		Properties mapping = new Properties();
		for (String domainName : HelpdeskUtil.getDelegatedDomainNames(loginId))
		{
			ArrayList dcs = (ArrayList) getDomainProperties(domainName).get("DOMAIN_CONTROLLER_LIST");
			if (dcs != null && !dcs.isEmpty())
			{
				mapping.put(domainName, dcs.get(0));
			}
		}
		return mapping;
	}

	/**
	 * The domains a technician may act on for an action: scope "ALL" gives every delegated domain,
	 * "FOREST" the delegated domains of domainName's forest, anything else domainName alone when
	 * delegated.
	 */
	public static ArrayList<String> getDomainListByScope(String scope, String domainName, Long loginId, Long actionId, ADMPAuthObject authObject, ArrayList<String> excludeDomains, boolean includeTrusted)
	{
		ArrayList<String> result = new ArrayList<String>();
		ArrayList<String> delegated = HelpdeskUtil.getDelegatedDomainsForAction(loginId, actionId);
		ArrayList<String> candidates = new ArrayList<String>();
		if ("ALL".equalsIgnoreCase(scope))
		{
			candidates.addAll(delegated);
		}
		else if ("FOREST".equalsIgnoreCase(scope))
		{
			ArrayList<String> forestDomains = (ArrayList<String>) getDomainProperties(domainName).get("FOREST_DOMAINS");
			if (forestDomains != null)
			{
				candidates.addAll(forestDomains);
			}
		}
		else if (domainName != null)
		{
			candidates.add(domainName);
		}
		if (includeTrusted && domainName != null)
		{
			for (Properties trust : getTrustedDomainList(domainName, loginId, 0))
			{
				candidates.add(trust.getProperty("DOMAIN_NAME"));
			}
		}
		for (String candidate : new LinkedHashSet<String>(candidates))
		{
			if (candidate != null && containsIgnoreCase(delegated, candidate) && (excludeDomains == null || !containsIgnoreCase(excludeDomains, candidate)))
			{
				result.add(candidate);
			}
		}
		return result;
	}

	/**
	 * The configured domains that a domain trusts or shares a forest with, each as its
	 * properties, limited to the technician's domains. dataLevel 0 gives the forest and the
	 * trusted domains, 1 the forest only.
	 */
	public static ArrayList<Properties> getTrustedDomainList(String domainName, Long loginId, int dataLevel)
	{
		LinkedHashSet<String> names = new LinkedHashSet<String>();
		Properties domain = getDomainProperties(domainName);
		if (domain.isEmpty())
		{
			return new ArrayList<Properties>();
		}
		names.addAll((ArrayList<String>) domain.get("FOREST_DOMAINS"));
		if (dataLevel != 1)
		{
			names.addAll(getColumnValues("ADSMDomainTrustDetails", "TRUSTED_DOMAIN_NAME", "DOMAIN_NAME", domain.getProperty("DOMAIN_NAME")));
		}
		ArrayList<String> delegated = HelpdeskUtil.getDelegatedDomainNames(loginId);
		ArrayList<Properties> list = new ArrayList<Properties>();
		for (String name : names)
		{
			Properties props = getDomainProperties(name);
			if (!props.isEmpty() && containsIgnoreCase(delegated, props.getProperty("DOMAIN_NAME")))
			{
				list.add(props);
			}
		}
		return list;
	}

	/** The TRUST_TYPE of the trust from domainName to trustedDomain (ADSMDomainTrustDetails), or -1 when there is none. */
	public static int getTrustType(String trustedDomain, String domainName)
	{
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("ADSMDomainTrustDetails", "DOMAIN_NAME"), domainName, 0, false);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSMDomainTrustDetails", "TRUSTED_DOMAIN_NAME"), trustedDomain, 0, false));
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMDomainTrustDetails", criteria);
			if (!dataObject.isEmpty())
			{
				Integer type = (Integer) dataObject.getFirstRow("ADSMDomainTrustDetails").get("TRUST_TYPE");
				return type == null ? -1 : type;
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot read the trust of " + domainName, e);
		}
		return -1;
	}

	/** The domain's maximum password age in days (MAX_PASSWORD_AGE; 42 when not read from the domain yet). */
	public static Integer getMaxPasswordAge(String domainName)
	{
		Row row = getDomainRow(domainName);
		Object age = row == null ? null : row.get("MAX_PASSWORD_AGE");
		return age == null ? Integer.valueOf(42) : (Integer) age;
	}

	// ---------------------------------------------------------------- values read from the directory

	/** Reads the GUID of each configured domain that has none stored from its domain root. */
	public static void updateDomainGuids()
	{
		for (Row row : getDomainRows())
		{
			if (row.get("DOMAIN_GUID") != null)
			{
				continue;
			}
			String domainName = (String) row.get("DOMAIN_NAME");
			try
			{
				Attributes attributes = readEntry(domainName, (String) row.get("DEFAULT_NAMING_CONTEXT"), new String[]{"objectGUID"});
				Attribute guid = attributes.get("objectGUID");
				if (guid != null && guid.get() instanceof byte[])
				{
					updateDomainColumn(domainName, "DOMAIN_GUID", "{" + guidToString((byte[]) guid.get()) + "}");
				}
			}
			catch (Exception e)
			{
				LOGGER.log(Level.WARNING, "Cannot read the GUID of " + domainName, e);
			}
		}
	}

	/**
	 * Keeps the UPN suffixes that the domain's forest offers (uPNSuffixes of the Partitions
	 * container, and the domain's own DNS name) in ADSMUPNSuffixes.
	 */
	public static void updateUpnSuffixes(String domainName, Long loginId)
	{
		Properties domain = getDomainProperties(domainName);
		if (domain.isEmpty())
		{
			return;
		}
		LinkedHashSet<String> suffixes = new LinkedHashSet<String>();
		suffixes.add(domain.getProperty("DOMAIN_DNS_NAME", domain.getProperty("DOMAIN_NAME")));
		String root = domain.getProperty("ROOT_DOMAIN_NAMING_CONTEXT", domain.getProperty("DEFAULT_NAMING_CONTEXT"));
		try
		{
			Attribute attribute = readEntry(domainName, "CN=Partitions,CN=Configuration," + root, new String[]{"uPNSuffixes"}).get("uPNSuffixes");
			if (attribute != null)
			{
				NamingEnumeration<?> values = attribute.getAll();
				while (values.hasMore())
				{
					suffixes.add(values.next().toString());
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.INFO, "No UPN suffixes read for " + domainName + ": " + e.getMessage());
		}
		try
		{
			String table = "ADSMUPNSuffixes";
			String name = domain.getProperty("DOMAIN_NAME");
			DataObject dataObject = CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, "DOMAIN_NAME"), name, 0));
			ArrayList<String> stored = new ArrayList<String>();
			Iterator it = dataObject.getRows(table);
			while (it.hasNext())
			{
				stored.add((String) ((Row) it.next()).get("UPN_SUFFIX"));
			}
			for (String suffix : suffixes)
			{
				if (!stored.contains(suffix))
				{
					Row row = new Row(table);
					row.set("DOMAIN_NAME", name);
					row.set("UPN_SUFFIX", suffix);
					dataObject.addRow(row);
				}
			}
			CommonUtil.getPersistence().update(dataObject);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot store the UPN suffixes of " + domainName, e);
		}
	}

	/**
	 * Fills ROOT_DOMAIN_NAMING_CONTEXT of the domains that have none with the root of their
	 * forest as the domain controller tells it (rootDomainNamingContext of the root DSE).
	 */
	public static void addLocalRootDomainNamingContext()
	{
		for (Row row : getDomainRows())
		{
			if (row.get("ROOT_DOMAIN_NAMING_CONTEXT") != null)
			{
				continue;
			}
			String domainName = (String) row.get("DOMAIN_NAME");
			try
			{
				Attribute root = readEntry(domainName, "", new String[]{"rootDomainNamingContext"}).get("rootDomainNamingContext");
				updateDomainColumn(domainName, "ROOT_DOMAIN_NAMING_CONTEXT", root != null ? root.get().toString() : row.get("DEFAULT_NAMING_CONTEXT"));
			}
			catch (Exception e)
			{
				LOGGER.log(Level.INFO, "Cannot read the forest root of " + domainName + ": " + e.getMessage());
			}
		}
	}

	private static void updateDomainColumn(String domainName, String column, Object value) throws Exception
	{
		DataObject dataObject = CommonUtil.getPersistence().get(DOMAIN_TABLE, new Criteria(Column.getColumn(DOMAIN_TABLE, "DOMAIN_NAME"), domainName, 0));
		if (!dataObject.isEmpty())
		{
			Row row = dataObject.getFirstRow(DOMAIN_TABLE);
			row.set(column, value);
			dataObject.updateRow(row);
			CommonUtil.getPersistence().update(dataObject);
		}
	}

	/** Reads one entry's attributes with the domain's bind account, from its first domain controller that answers. */
	private static Attributes readEntry(String domainName, String dn, String[] attributes) throws NamingException
	{
		Properties domain = getDomainProperties(domainName);
		ArrayList<String> hosts = new ArrayList<String>((ArrayList<String>) domain.get("DOMAIN_CONTROLLER_LIST"));
		if (hosts.isEmpty())
		{
			hosts.add(domain.getProperty("DOMAIN_DNS_NAME", domainName));
		}
		boolean ssl = Boolean.parseBoolean(String.valueOf(domain.get("SSL")));
		NamingException last = null;
		for (String host : hosts)
		{
			Hashtable<String, Object> env = new Hashtable<String, Object>();
			String port = host.contains(":") ? "" : ":" + (domain.get("PORT") != null ? domain.get("PORT") : (ssl ? 636 : 389));
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
			env.put(Context.PROVIDER_URL, (ssl ? "ldaps://" : "ldap://") + host + port);
			env.put("java.naming.ldap.attributes.binary", "objectGUID objectSid");
			env.put("com.sun.jndi.ldap.connect.timeout", "5000");
			String user = domain.getProperty("USER_NAME");
			if (user != null && !user.isEmpty())
			{
				env.put(Context.SECURITY_AUTHENTICATION, "simple");
				env.put(Context.SECURITY_PRINCIPAL, user);
				env.put(Context.SECURITY_CREDENTIALS, CommonUtil.decrypt(domain.getProperty("PASSWORD", "")));
			}
			DirContext ctx = null;
			try
			{
				ctx = new InitialDirContext(env);
				return ctx.getAttributes(CommonUtil.escapeDN(dn), attributes);
			}
			catch (NamingException e)
			{
				last = e;
			}
			finally
			{
				if (ctx != null)
				{
					ctx.close();
				}
			}
		}
		throw last != null ? last : new NamingException("No domain controller for " + domainName);
	}

	private static String guidToString(byte[] b)
	{
		return String.format("%02x%02x%02x%02x-%02x%02x-%02x%02x-%02x%02x-%02x%02x%02x%02x%02x%02x",
				b[3], b[2], b[1], b[0], b[5], b[4], b[7], b[6], b[8], b[9], b[10], b[11], b[12], b[13], b[14], b[15]);
	}

	private static boolean containsIgnoreCase(List<String> list, String value)
	{
		for (String s : list)
		{
			if (s != null && s.equalsIgnoreCase(value))
			{
				return true;
			}
		}
		return false;
	}
}
