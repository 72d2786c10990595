package com.adventnet.sym.adsm.common.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Look-ups about the configured domains that many callers make: name and naming-context maps,
 * domain SIDs, forests, site-based OUs, the Exchange servers and stores found by the sync
 * (ADSMExchangeServers), the Microsoft 365 tenants (ADSMWAADDomainConfiguration with their
 * verified domains in ADSMWAADDomains) and the file-server permission lists. Every answer is read
 * from the tables when asked, so a change to the settings shows at once; only the permission
 * lists, which never change while the program runs, are kept once read.
 */
public class DomainInfoCache
{
	private static final Logger LOGGER = Logger.getLogger(DomainInfoCache.class.getName());
	private static DomainInfoCache instance = null;

	private final Hashtable<String, HashMap<Long, HashMap>> accessMaskCache = new Hashtable<String, HashMap<Long, HashMap>>();
	private final Hashtable<String, HashMap<Long, HashMap>> inheritTypeCache = new Hashtable<String, HashMap<Long, HashMap>>();
	private Hashtable<Long, ArrayList<String>> forestLinkedDomains = null;

	private DomainInfoCache()
	{
	}

	public static synchronized DomainInfoCache getInstance()
	{
		if (instance == null)
		{
			instance = new DomainInfoCache();
		}
		return instance;
	}

	/** The configured domain names. */
	public ArrayList<String> getconfiguredDomainList()
	{
		return DomainUtil.getDomainNames();
	}

	public boolean isValidDomain(String domainName)
	{
		return domainName != null && DomainUtil.getDomainName(domainName) != null;
	}

	/** Each configured domain (DOMAIN_NAME) with its default naming context. */
	public Hashtable<String, String> getDomainVsDefaultNamingContext()
	{
		Hashtable<String, String> map = new Hashtable<String, String>();
		for (Object o : DomainUtil.getDomainList())
		{
			Properties props = (Properties) o;
			if (props.getProperty("DEFAULT_NAMING_CONTEXT") != null)
			{
				map.put(props.getProperty("DOMAIN_NAME"), props.getProperty("DEFAULT_NAMING_CONTEXT"));
			}
		}
		return map;
	}

	/** Each default naming context with its domain (DOMAIN_NAME). */
	public Hashtable<String, String> getDefaultNamingContextVsDomainName()
	{
		Hashtable<String, String> map = new Hashtable<String, String>();
		Hashtable<String, String> domains = getDomainVsDefaultNamingContext();
		for (String domain : domains.keySet())
		{
			map.put(domains.get(domain), domain);
		}
		return map;
	}

	/** Each NetBIOS (flat) name with its domain (DOMAIN_NAME). */
	public Hashtable<String, String> getDomainFlatNameVsDomainName()
	{
		Hashtable<String, String> map = new Hashtable<String, String>();
		for (Object o : DomainUtil.getDomainList())
		{
			Properties props = (Properties) o;
			if (props.getProperty("DOMAIN_FLAT_NAME") != null)
			{
				map.put(props.getProperty("DOMAIN_FLAT_NAME"), props.getProperty("DOMAIN_NAME"));
			}
		}
		return map;
	}

	/** Each configured domain with its properties (DOMAIN_NAME and DOMAIN_SID among them). */
	public Hashtable getDomainSidCache()
	{
		Hashtable map = new Hashtable();
		for (Object o : DomainUtil.getDomainList())
		{
			Properties props = (Properties) o;
			map.put(props.getProperty("DOMAIN_NAME"), props);
		}
		return map;
	}

	/** The configured domain that an object SID belongs to (its SID minus the last part is the domain's), or null. */
	public String getDomainNameForSid(String sid)
	{
		if (sid == null || sid.lastIndexOf('-') < 0)
		{
			return null;
		}
		String domainSid = sid.substring(0, sid.lastIndexOf('-'));
		for (Object o : DomainUtil.getDomainList())
		{
			Properties props = (Properties) o;
			if (domainSid.equalsIgnoreCase(props.getProperty("DOMAIN_SID")) || sid.equalsIgnoreCase(props.getProperty("DOMAIN_SID")))
			{
				return props.getProperty("DOMAIN_NAME");
			}
		}
		return null;
	}

	/** The configured domains that connect to their domain controllers over LDAPS. */
	public ArrayList<String> getLdapSSLEnabledDomainList()
	{
		ArrayList<String> list = new ArrayList<String>();
		for (Object o : DomainUtil.getDomainList())
		{
			Properties props = (Properties) o;
			if (Boolean.parseBoolean(String.valueOf(props.get("SSL"))))
			{
				list.add(props.getProperty("DOMAIN_NAME"));
			}
		}
		return list;
	}

	/** Each forest (ADSMForestDomains.FOREST_ID) with its configured domains; null until read. */
	public Hashtable<Long, ArrayList<String>> getAllForestLinkedDomains()
	{
		return forestLinkedDomains;
	}

	/** Reads the forests' domains again. */
	public synchronized void reinitForestDetails()
	{
		Hashtable<Long, ArrayList<String>> map = new Hashtable<Long, ArrayList<String>>();
		for (Row row : CommonUtil.getRows("ADSMForestDomains", null))
		{
			Long forestId = (Long) row.get("FOREST_ID");
			ArrayList<String> domains = map.get(forestId);
			if (domains == null)
			{
				domains = new ArrayList<String>();
				map.put(forestId, domains);
			}
			domains.add((String) row.get("DOMAIN_NAME"));
		}
		forestLinkedDomains = map;
	}

	/**
	 * The domain's OUs that are bound to a site (ADSMSiteBasedOUs): OU name to its Properties
	 * with DC_LIST, the domain controllers of the site.
	 */
	public Properties getSiteBasedOUHash(String domainName)
	{
		Properties map = new Properties();
		for (Row row : CommonUtil.getRows("ADSMSiteBasedOUs", new Criteria(Column.getColumn("ADSMSiteBasedOUs", "DOMAIN_NAME"), domainName, 0, false)))
		{
			String ouName = (String) row.get("OU_NAME");
			Properties ou = (Properties) map.get(ouName);
			if (ou == null)
			{
				ou = new Properties();
				ou.put("DC_LIST", new ArrayList<String>());
				ou.put("SITE_NAME", row.get("SITE_NAME") == null ? "" : row.get("SITE_NAME"));
				map.put(ouName, ou);
			}
			if (row.get("DOMAIN_CONTROLLER_NAME") != null)
			{
				((ArrayList<String>) ou.get("DC_LIST")).add((String) row.get("DOMAIN_CONTROLLER_NAME"));
			}
		}
		return map;
	}

	// ---------------------------------------------------------------- Exchange

	/** The domain's Exchange mailbox servers: server DN to Properties with serverName and storeList (store DNs). */
	public Hashtable getExchangeStoreCache(String domainName)
	{
		Hashtable map = new Hashtable();
		for (Row row : CommonUtil.getRows("ADSMExchangeServers", new Criteria(Column.getColumn("ADSMExchangeServers", "DOMAIN_NAME"), domainName, 0, false)))
		{
			String serverDN = (String) row.get("SERVER_DN");
			Properties server = (Properties) map.get(serverDN);
			if (server == null)
			{
				server = new Properties();
				server.put("serverName", row.get("SERVER_NAME") == null ? "" : row.get("SERVER_NAME"));
				server.put("storeList", new ArrayList<String>());
				map.put(serverDN, server);
			}
			if (row.get("STORE_DN") != null)
			{
				((ArrayList<String>) server.get("storeList")).add((String) row.get("STORE_DN"));
			}
		}
		return map;
	}

	/** The default quotas of a mailbox store: WarningQuota, SendQuota and ReceiveQuota (those set). */
	public Hashtable getExchangeStoreDefaultQuotaCache(String storeDN)
	{
		Hashtable map = new Hashtable();
		List<Row> rows = CommonUtil.getRows("ADSMExchangeServers", new Criteria(Column.getColumn("ADSMExchangeServers", "STORE_DN"), storeDN, 0, false));
		if (!rows.isEmpty())
		{
			Row row = rows.get(0);
			putIfSet(map, "WarningQuota", row.get("WARNING_QUOTA"));
			putIfSet(map, "SendQuota", row.get("SEND_QUOTA"));
			putIfSet(map, "ReceiveQuota", row.get("RECEIVE_QUOTA"));
		}
		return map;
	}

	/** The mailbox server that "automatic" selection gives for a domain: the first with a store; its LEGACY_EXCHANGE_DN and SERVER_DN. */
	public Hashtable getAutoMailServerForDomain(String domainName)
	{
		Hashtable map = new Hashtable();
		for (Row row : CommonUtil.getRows("ADSMExchangeServers", new Criteria(Column.getColumn("ADSMExchangeServers", "DOMAIN_NAME"), domainName, 0, false)))
		{
			if (row.get("STORE_DN") != null)
			{
				putIfSet(map, "LEGACY_EXCHANGE_DN", row.get("LEGACY_EXCHANGE_DN"));
				putIfSet(map, "SERVER_DN", row.get("SERVER_DN"));
				break;
			}
		}
		return map;
	}

	/** A mailbox server of a database availability group (its legacy DN), or the group's name when none is known. */
	public String getMailServerForDAG(String domainName, String dagName)
	{
		Criteria criteria = new Criteria(Column.getColumn("ADSMExchangeServers", "DAG_NAME"), dagName, 0, false);
		if (domainName != null)
		{
			criteria = criteria.and(new Criteria(Column.getColumn("ADSMExchangeServers", "DOMAIN_NAME"), domainName, 0, false));
		}
		for (Row row : CommonUtil.getRows("ADSMExchangeServers", criteria))
		{
			Object dn = row.get("LEGACY_EXCHANGE_DN") != null ? row.get("LEGACY_EXCHANGE_DN") : row.get("SERVER_DN");
			if (dn != null)
			{
				return dn.toString();
			}
		}
		return dagName;
	}

	// ---------------------------------------------------------------- Microsoft 365

	/**
	 * A Microsoft 365 tenant (by its tenant name or its id): its ADSMWAADDomainConfiguration
	 * columns, O365_TENANT, WAAD_DOMAINS (its verified domains) and AD_DOMAIN_NAME (its first
	 * linked AD domain); null when it is not configured.
	 */
	public Properties getWAADDomainProperties(String tenant)
	{
		if (tenant == null)
		{
			return null;
		}
		Criteria criteria = new Criteria(Column.getColumn("ADSMWAADDomainConfiguration", "WAAD_TENANT_ID"), tenant, 0, false);
		if (tenant.matches("\\d+"))
		{
			criteria = criteria.or(new Criteria(Column.getColumn("ADSMWAADDomainConfiguration", "WAAD_DOMAIN_ID"), Long.valueOf(tenant), 0));
		}
		List<Row> rows = CommonUtil.getRows("ADSMWAADDomainConfiguration", criteria);
		if (rows.isEmpty())
		{
			return null;
		}
		Row row = rows.get(0);
		Properties props = new Properties();
		for (String column : row.getColumns())
		{
			putIfSet(props, column, row.get(column));
		}
		String tenantId = (String) row.get("WAAD_TENANT_ID");
		props.put("O365_TENANT", tenantId);
		ArrayList<String> domains = new ArrayList<String>();
		for (Row domain : CommonUtil.getRows("ADSMWAADDomains", new Criteria(Column.getColumn("ADSMWAADDomains", "WAAD_DOMAIN_ID"), row.get("WAAD_DOMAIN_ID"), 0)))
		{
			domains.add((String) domain.get("DOMAIN_NAME"));
		}
		props.put("WAAD_DOMAINS", domains);
		ArrayList<String> adDomains = O365InfoCache.getInstance().getLinkedADDomains(tenantId);
		if (!adDomains.isEmpty())
		{
			props.put("AD_DOMAIN_NAME", adDomains.get(0));
		}
		return props;
	}

	/** The Microsoft 365 tenant linked to an AD domain (its first), as getWAADDomainProperties gives it; empty when none. */
	public Properties getO356AccountProperties(String adDomainName)
	{
		ArrayList<String> tenants = O365InfoCache.getInstance().getADVsM365Tenants(adDomainName);
		Properties props = tenants.isEmpty() ? null : getWAADDomainProperties(tenants.get(0));
		if (props == null)
		{
			props = getWAADDomainProperties(adDomainName);
		}
		return props == null ? new Properties() : props;
	}

	// ---------------------------------------------------------------- file-server permissions

	/**
	 * The access masks of a kind of permission (NTFS, share, ...): mask to its details; the
	 * advanced list when getAdvanced. The file-server part reads them
	 * (FileServerMgmtHandler.getAccessMaskListForCache); they are kept once read.
	 */
	public HashMap<Long, HashMap> getAccessMaskListFromCache(String permObjectType, Boolean getAdvanced)
	{
		boolean advanced = Boolean.TRUE.equals(getAdvanced);
		String key = permObjectType + (advanced ? "#advanced" : "");
		HashMap<Long, HashMap> masks = accessMaskCache.get(key);
		if (masks == null)
		{
			masks = new HashMap<Long, HashMap>();
			Object lists = callFileServerLoader("getAccessMaskListForCache", permObjectType);
			if (lists instanceof ArrayList && !((ArrayList) lists).isEmpty())
			{
				ArrayList all = (ArrayList) lists;
				Object list = advanced && all.size() > 1 ? all.get(1) : all.get(0);
				if (list instanceof HashMap)
				{
					masks.putAll((HashMap<Long, HashMap>) list);
				}
			}
			if (!masks.isEmpty())
			{
				accessMaskCache.put(key, masks);
			}
		}
		return masks;
	}

	/** The inheritance choices of a kind of permission, kept once read from the file-server part. */
	public HashMap<Long, HashMap> getInheritTypeListFromCache(String permObjectType)
	{
		HashMap<Long, HashMap> types = inheritTypeCache.get(permObjectType);
		if (types == null)
		{
			types = new HashMap<Long, HashMap>();
			Object list = callFileServerLoader("getInheritTypeListForCache", permObjectType);
			if (list instanceof HashMap)
			{
				types.putAll((HashMap<Long, HashMap>) list);
			}
			inheritTypeCache.put(permObjectType, types);
		}
		return types;
	}

	/**
	 * Calls FileServerMgmtHandler's loader by name, looked up when first needed; null when the
	 * call fails.
	 */
	private Object callFileServerLoader(String methodName, String permObjectType)
	{
		try
		{
			Class<?> handler = Class.forName("com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtHandler");
			Method method = handler.getMethod(methodName, String.class);
			return method.invoke(null, permObjectType);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot read the file-server permissions of " + permObjectType, e);
			return null;
		}
	}

	private static void putIfSet(java.util.Map map, String key, Object value)
	{
		if (value != null)
		{
			map.put(key, value);
		}
	}
}
