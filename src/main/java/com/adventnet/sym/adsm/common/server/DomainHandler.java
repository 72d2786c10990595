package com.adventnet.sym.adsm.common.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * A configured domain's details, and the syncs that refresh what the database holds of it: each
 * kind of object ("user", "group", "computer", "contact", "OU", ...) is synced through the sync
 * engine (ADSyncUtil), one kind after the other.
 */
public class DomainHandler
{
	private static final Logger LOGGER = Logger.getLogger(DomainHandler.class.getName());

	/** The domain's properties as a JSON object; empty when it is not configured. */
	public static JSONObject getDomainDetails(String domainName)
	{
		JSONObject json = new JSONObject();
		Properties props = DomainUtil.getDomainProperties(domainName);
		for (Object key : props.keySet())
		{
			json.put(key.toString(), props.get(key));
		}
		return json;
	}

	/** The domain's controllers in priority order. */
	public static List<String> getDCNames(String domainName)
	{
		Object list = DomainUtil.getDomainProperties(domainName).get("DOMAIN_CONTROLLER_LIST");
		return list instanceof List ? (List<String>) list : new ArrayList<String>();
	}

	/** The domain's DN (its default naming context). */
	public static String getDomainDNName(String domainName)
	{
		return DomainUtil.getDefaultNamingContext(domainName);
	}

	/** The domain's DNS name. */
	public static String getDomainDNSName(String domainName)
	{
		Properties props = DomainUtil.getDomainProperties(domainName);
		return props.getProperty("DOMAIN_DNS_NAME", props.getProperty("DOMAIN_NAME"));
	}

	/** The configured domains of the domain's forest. */
	public static ArrayList<String> getForestDomains(String domainName)
	{
		Object list = DomainUtil.getDomainProperties(domainName).get("FOREST_DOMAINS");
		return list instanceof ArrayList ? (ArrayList<String>) list : new ArrayList<String>();
	}

	/** Syncs the kinds of objects of the domain and returns when they are synced. */
	public static void updateDomainDatas(String domainName, Long loginId, String[] objectTypes)
	{
		updateDomainDatas(domainName, loginId, objectTypes, true);
	}

	/** Syncs the kinds of objects of the domain, waiting for the sync or in the background. */
	public static void updateDomainDatas(final String domainName, Long loginId, final String[] objectTypes, boolean waitForCompletion)
	{
		Runnable sync = new Runnable()
		{
			public void run()
			{
				sync(domainName, objectTypes);
			}
		};
		if (waitForCompletion)
		{
			sync.run();
		}
		else
		{
			new Thread(sync, "DomainSync-" + domainName).start();
		}
	}

	/**
	 * Starts a background sync of the kinds of objects for a report and returns its key: the key
	 * is registered with DomainProcess, which tells when the sync has ended.
	 */
	public static String doReportSync(final String domainName, long loginId, final String[] objectTypes)
	{
		final String key = domainName + "_" + UUID.randomUUID();
		DomainProcess.getInstance().startProcess(key);
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					sync(domainName, objectTypes);
				}
				finally
				{
					DomainProcess.getInstance().endProcess(key);
				}
			}
		}, "ReportSync-" + domainName).start();
		return key;
	}

	/**
	 * Syncs the kinds of objects whose tables hold nothing of the domain yet; with
	 * waitForCompletion, returns when they are synced.
	 */
	public static void checkForBaseTableRefresh(String domainName, Long loginId, String[] objectTypes, boolean waitForCompletion)
	{
		ArrayList<String> empty = new ArrayList<String>();
		for (String type : objectTypes)
		{
			String table = getBaseTable(type);
			if (table == null || !DBUtil.hasRow(table, new Criteria(Column.getColumn(table, "DOMAIN_NAME"), domainName, 0, false)))
			{
				empty.add(type);
			}
		}
		if (!empty.isEmpty())
		{
			updateDomainDatas(domainName, loginId, empty.toArray(new String[0]), waitForCompletion);
		}
	}

	/** Syncs the domain's objects other than users and groups: computers, contacts and OUs. */
	public static void updateOtherObjects(String domainName)
	{
		sync(domainName, new String[]{"computer", "contact", "OU"});
	}

	/** Refreshes the data of the home page's reports: syncs the domain's users, groups and computers in the background. */
	public static void updatehomePage(String domainName, Long loginId, int[] reportIds)
	{
		LOGGER.log(Level.INFO, "Refreshing {0} home page reports of {1}", new Object[]{reportIds == null ? 0 : reportIds.length, domainName});
		updateDomainDatas(domainName, loginId, new String[]{"user", "group", "computer"}, false);
	}

	private static void sync(String domainName, String[] objectTypes)
	{
		for (String type : objectTypes)
		{
			try
			{
				ADSyncUtil.runSyncAndWaitForCompletion(domainName, getSyncType(type), new ArrayList<String>(), true);
			}
			catch (Exception e)
			{
				LOGGER.log(Level.WARNING, "Cannot sync the " + type + " objects of " + domainName, e);
			}
		}
	}

	/** The sync's name of a kind of object: the directory's object class. */
	private static String getSyncType(String type)
	{
		String t = type.toLowerCase();
		if (t.equals("ou") || t.startsWith("organizational"))
		{
			return "organizationalUnit";
		}
		return t;
	}

	private static String getBaseTable(String type)
	{
		String t = type.toLowerCase();
		if (t.equals("user"))
		{
			return "ADSMUserGeneralDetails";
		}
		if (t.equals("group"))
		{
			return "ADSMGroupGeneralDetails";
		}
		if (t.equals("computer"))
		{
			return "ADSMComputerGeneralDetails";
		}
		if (t.equals("contact"))
		{
			return "ADSMContactGeneralDetails";
		}
		if (t.equals("ou") || t.startsWith("organizational"))
		{
			return "ADSMOUDetails";
		}
		return null;
	}
}
