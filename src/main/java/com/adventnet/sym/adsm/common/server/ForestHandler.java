/*
 * Keeps a configured domain's forest data in line with its directory. updateForestDetails finds or
 * creates the forest row by root naming context and links the domain to it. addGCs and
 * filltrustDetails then read the domain controller through ADHandler and rewrite the global
 * catalog and trust rows, and updateTrustedDomainName respells the stored trust partners. addGCs
 * depends on getForestId, so it records nothing for a domain until updateForestDetails has stored
 * its ADSMForestDomains row. Each public method catches and logs every Exception instead of
 * throwing it.
 */
package com.adventnet.sym.adsm.common.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The forests of the configured domains, kept up to date by the sync: the forest of each domain
 * (ADSMForests, by its root naming context, and ADSMForestDomains), its global catalogs
 * (ADSMGCConfiguration) and the domain's trusts (ADSMDomainTrustDetails, from the trustedDomain
 * objects under CN=System).
 */
public class ForestHandler
{
	private static final Logger LOGGER = Logger.getLogger(ForestHandler.class.getName());

	/** The forest of a configured domain, or null when the sync has not recorded it yet. */
	public static Long getForestId(String domainName)
	{
		try
		{
			// The name is first mapped to the configured domain's spelling through DomainUtil, and
			// the name as given is used when DomainUtil returns null.
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMForestDomains", new Criteria(Column.getColumn("ADSMForestDomains", "DOMAIN_NAME"), DomainUtil.getDomainName(domainName) != null ? DomainUtil.getDomainName(domainName) : domainName, 0, false));
			if (!dataObject.isEmpty())
			{
				return (Long) dataObject.getFirstRow("ADSMForestDomains").get("FOREST_ID");
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot read the forest of " + domainName, e);
		}
		// Null both when no row exists and when the read fails, and addGCs stores nothing in
		// either case.
		return null;
	}

	/** Records the domain's forest (by the root naming context the domain controller gives) and the domain in it. */
	public static void updateForestDetails(String domainName)
	{
		try
		{
			Properties details = ADHandler.getDomainDetails(domainName, CommonUtil.ADMIN_LOGIN_ID);
			// The forest is identified by the root naming context. When the domain details lack
			// it, the domain's own default naming context is stored as the forest DN.
			String root = details.getProperty("ROOT_DOMAIN_NAMING_CONTEXT", details.getProperty("DEFAULT_NAMING_CONTEXT"));
			String name = DomainUtil.getDomainNamefromDN(root);
			DataObject forests = CommonUtil.getPersistence().get("ADSMForests", new Criteria(Column.getColumn("ADSMForests", "FOREST_DN"), root, 0, false));
			if (forests.isEmpty())
			{
				Row forest = new Row("ADSMForests");
				forest.set("FOREST_DN", root);
				forest.set("FOREST_NAME", name);
				forests.addRow(forest);
				// The object returned by add replaces the one built here, and FOREST_ID on the
				// next line is read from that returned object.
				forests = CommonUtil.getPersistence().add(forests);
			}
			Long forestId = (Long) forests.getFirstRow("ADSMForests").get("FOREST_ID");
			String domain = details.getProperty("DOMAIN_NAME");
			DataObject members = CommonUtil.getPersistence().get("ADSMForestDomains", new Criteria(Column.getColumn("ADSMForestDomains", "DOMAIN_NAME"), domain, 0, false));
			// A domain has one ADSMForestDomains row: a new domain is inserted and a known one is
			// moved to this forest, so a rerun updates the row rather than adding another.
			if (members.isEmpty())
			{
				Row member = new Row("ADSMForestDomains");
				member.set("FOREST_ID", forestId);
				member.set("DOMAIN_NAME", domain);
				members.addRow(member);
				CommonUtil.getPersistence().add(members);
			}
			else
			{
				Row member = members.getFirstRow("ADSMForestDomains");
				member.set("FOREST_ID", forestId);
				members.updateRow(member);
				CommonUtil.getPersistence().update(members);
			}
			// Runs only when no step above threw, so a failed read or write leaves the cache as it
			// was.
			DomainInfoCache.getInstance().reinitForestDetails();
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot record the forest of " + domainName, e);
		}
	}

	/**
	 * Records the forest's global catalogs: the domain controllers whose NTDS settings carry the
	 * global catalog option; with replace, the domain's earlier entries are dropped first.
	 */
	public static void addGCs(String domainName, boolean replace)
	{
		Long forestId = getForestId(domainName);
		// No forest row means updateForestDetails has not recorded this domain yet or the read
		// failed, and nothing is stored in that case.
		if (forestId == null)
		{
			return;
		}
		try
		{
			Properties details = ADHandler.getDomainDetails(domainName, CommonUtil.ADMIN_LOGIN_ID);
			String root = details.getProperty("ROOT_DOMAIN_NAMING_CONTEXT", details.getProperty("DEFAULT_NAMING_CONTEXT"));
			ArrayList<String> attributes = new ArrayList<String>();
			attributes.add("distinguishedName");
			ArrayList settings = ADHandler.getObjectsWithOutListener(details, "CN=Sites,CN=Configuration," + root, attributes, "(&(objectClass=nTDSDSA)(options:1.2.840.113556.1.4.803:=1))");
			ArrayList<String> serverAttributes = new ArrayList<String>();
			serverAttributes.add("distinguishedName");
			serverAttributes.add("dNSHostName");
			ArrayList servers = ADHandler.getObjectsWithOutListener(details, "CN=Sites,CN=Configuration," + root, serverAttributes, "(objectClass=server)");
			// Server DNs are keyed in lower case, so the lookup below matches however the
			// directory cased each RDN.
			HashMap<String, String> hosts = new HashMap<String, String>();
			for (Object o : servers)
			{
				String serverDn = first((Properties) o, "distinguishedName");
				String host = first((Properties) o, "dNSHostName");
				if (serverDn != null && host != null)
				{
					hosts.put(serverDn.toLowerCase(), host);
				}
			}
			ArrayList<String> gcs = new ArrayList<String>();
			for (Object o : settings)
			{
				String dn = first((Properties) o, "distinguishedName");
				// CN=NTDS Settings,CN=<server>,CN=Servers,...: the server's name is the second RDN
				String[] rdns = dn == null ? new String[0] : dn.split("(?<!\\\\),");
				if (rdns.length > 1 && rdns[1].regionMatches(true, 0, "CN=", 0, 3))
				{
					// Dropping the first RDN and its comma gives the server object's DN. For
					// CN=NTDS Settings,CN=DC1,CN=Servers,CN=Site1,CN=Sites,... the key is
					// cn=dc1,cn=servers,cn=site1,cn=sites,..., which finds DC1's dNSHostName.
					String host = hosts.get(dn.substring(rdns[0].length() + 1).toLowerCase());
					// Without a host name the server's CN is joined to this domain's DNS name, so
					// DC1 under corp.example is stored as DC1.corp.example.
					gcs.add(host != null ? host : rdns[1].substring(3) + "." + details.getProperty("DOMAIN_NAME"));
				}
			}
			String domain = details.getProperty("DOMAIN_NAME");
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMGCConfiguration", new Criteria(Column.getColumn("ADSMGCConfiguration", "DOMAIN_NAME"), domain, 0, false));
			ArrayList<String> stored = new ArrayList<String>();
			Iterator it = dataObject.getRows("ADSMGCConfiguration");
			while (it.hasNext())
			{
				Row row = (Row) it.next();
				// With replace, stored catalogs missing from the directory's list are deleted.
				// Without it every stored name is kept and only new ones are added.
				if (replace && !gcs.contains(row.get("GC_NAME")))
				{
					dataObject.deleteRow(row);
				}
				else
				{
					stored.add((String) row.get("GC_NAME"));
				}
			}
			for (String gc : gcs)
			{
				// stored holds the names kept above, so a catalog already recorded is not added
				// twice; deletions and additions go out together in the single update below.
				if (!stored.contains(gc))
				{
					Row row = new Row("ADSMGCConfiguration");
					row.set("FOREST_ID", forestId);
					row.set("DOMAIN_NAME", domain);
					row.set("GC_NAME", gc);
					dataObject.addRow(row);
				}
			}
			CommonUtil.getPersistence().update(dataObject);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot record the global catalogs of " + domainName, e);
		}
	}

	/** Replaces the domain's trusts with the trustedDomain objects its directory holds. */
	public static void filltrustDetails(String domainName)
	{
		try
		{
			Properties details = ADHandler.getDomainDetails(domainName, CommonUtil.ADMIN_LOGIN_ID);
			String domain = details.getProperty("DOMAIN_NAME");
			ArrayList<String> attributes = new ArrayList<String>();
			attributes.add("trustPartner");
			attributes.add("trustDirection");
			attributes.add("trustType");
			attributes.add("trustAttributes");
			ArrayList trusts = ADHandler.getObjectsWithOutListener(details, "CN=System," + details.getProperty("DEFAULT_NAMING_CONTEXT"), attributes, "(objectClass=trustedDomain)");
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMDomainTrustDetails", new Criteria(Column.getColumn("ADSMDomainTrustDetails", "DOMAIN_NAME"), domain, 0, false));
			// Every stored trust of the domain is deleted before the current ones are added, so
			// the single update below both drops vanished trusts and records present ones. If the
			// directory read above throws, nothing is deleted.
			Iterator it = dataObject.getRows("ADSMDomainTrustDetails");
			while (it.hasNext())
			{
				dataObject.deleteRow((Row) it.next());
			}
			for (Object o : trusts)
			{
				Properties trust = (Properties) o;
				String partner = first(trust, "trustPartner");
				if (partner == null)
				{
					// A trust without a partner name is skipped, and since the old rows were
					// deleted it disappears from the table.
					continue;
				}
				// For trustAttributes 8 the flags give IS_TRANSITIVE true and IS_CROSS_FOREST
				// true; for 1 they give false and false. A missing or unparsable value counts as
				// 0, which is transitive and not cross-forest.
				int attributesFlag = toInt(first(trust, "trustAttributes"));
				Row row = new Row("ADSMDomainTrustDetails");
				row.set("DOMAIN_NAME", domain);
				row.set("TRUSTED_DOMAIN_NAME", partner);
				row.set("TRUST_DIRECTION", toInt(first(trust, "trustDirection")));
				row.set("TRUST_TYPE", toInt(first(trust, "trustType")));
				// TRUST_ATTRIBUTE_NON_TRANSITIVE 0x1, TRUST_ATTRIBUTE_FOREST_TRANSITIVE 0x8
				row.set("IS_TRANSITIVE", (attributesFlag & 0x1) == 0);
				row.set("IS_CROSS_FOREST", (attributesFlag & 0x8) != 0);
				dataObject.addRow(row);
			}
			CommonUtil.getPersistence().update(dataObject);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot record the trusts of " + domainName, e);
		}
	}

	/** Writes the trusted domains' names as the configured domains spell them. */
	public static void updateTrustedDomainName(String domainName)
	{
		try
		{
			String domain = DomainUtil.getDomainName(domainName);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMDomainTrustDetails", new Criteria(Column.getColumn("ADSMDomainTrustDetails", "DOMAIN_NAME"), domain, 0, false));
			Iterator it = dataObject.getRows("ADSMDomainTrustDetails");
			while (it.hasNext())
			{
				Row row = (Row) it.next();
				String configured = DomainUtil.getDomainName((String) row.get("TRUSTED_DOMAIN_NAME"));
				// Only names that DomainUtil knows and spells differently are rewritten; a partner
				// that is not a configured domain keeps the name filltrustDetails stored.
				if (configured != null && !configured.equals(row.get("TRUSTED_DOMAIN_NAME")))
				{
					row.set("TRUSTED_DOMAIN_NAME", configured);
					dataObject.updateRow(row);
				}
			}
			CommonUtil.getPersistence().update(dataObject);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot update the trusts of " + domainName, e);
		}
	}

	private static String first(Properties row, String attribute)
	{
		Object value = row.get(attribute);
		if (value instanceof ArrayList)
		{
			// Multi-valued attributes arrive as an ArrayList: the first value is used, and an
			// empty list counts as absent.
			return ((ArrayList) value).isEmpty() ? null : String.valueOf(((ArrayList) value).get(0));
		}
		return value == null ? null : value.toString();
	}

	private static int toInt(String value)
	{
		try
		{
			// Absent or unparsable values become 0, so a bad attribute yields a 0 column instead
			// of failing the whole trust update.
			return value == null ? 0 : Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}
}
