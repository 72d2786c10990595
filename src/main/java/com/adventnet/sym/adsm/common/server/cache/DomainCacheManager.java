/*
 * Caches one Properties bundle per Active Directory domain in a shared table, filling it lazily
 * from the domain, domain-controller, forest, global-catalog and trust tables the first time a
 * name is asked for. Every public getter goes through getDomainData, which takes the class lock,
 * loads a missing or empty entry and adds the new domain to the FOREST_DOMAINS list of cached
 * domains in the same forest. When the loaded row enables it, a background task times the domain
 * controllers and writes the faster-first order back through setDomainControllerList, which also
 * reorders DC_DETAILS to match. The table is created inside getInstance, so callers must obtain
 * the instance through it before any other call.
 */
package com.adventnet.sym.adsm.common.server.cache;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.thread.ThreadHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.RecordCollectors;
import com.zoho.mickey.ds.Records;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

public class DomainCacheManager {

	/**
	 * Lazily created single instance; the private constructor leaves getInstance as the only way
	 * to get one.
	 */
	private static DomainCacheManager domainCacheMgr = null;

	/** The domain cache hash. */
	private static Hashtable domainCacheHash = null;

	/**
	 * Creates the instance and the shared table together, once; later calls return the same
	 * instance without locking.
	 */
	public static DomainCacheManager getInstance() {
		if (domainCacheMgr == null) {

			synchronized (DomainCacheManager.class) {
				if (domainCacheMgr == null) {
					try {
						domainCacheMgr = new DomainCacheManager();
						domainCacheHash = new Hashtable();

					} catch (Exception e) {
						e.printStackTrace();
						System.out.println("Domain cache data cannot be loaded");

					}
				}
			}
		}
		return domainCacheMgr;
	}

	private DomainCacheManager() {
	}

	/**
	 * Same result as getDomainData, including loading on a cache miss.
	 */
	public Properties getDomainDataAsProps(String domainName) throws Exception {

		return getDomainData(domainName);
	}

	/**
	 * Removes the cached data of the domain and drops it from the forest
	 * domain lists of the other cached domains.
	 */
	public void removeCacheData(String domainName) throws Exception {
		System.out.println("remove cache data for --" + domainName);
		synchronized (DomainCacheManager.class) {
			// Other entries may still list this domain among their forest siblings, so it is
			// removed from each of those lists as well.
			domainCacheHash.remove(domainName);
			Enumeration e = domainCacheHash.keys();

			while (e.hasMoreElements()) {
				String domName = (String) e.nextElement();
				Properties domProps = (Properties) domainCacheHash.get(domName);
				ArrayList tempForestDomains = (ArrayList) domProps.get("FOREST_DOMAINS");
				if (tempForestDomains != null) {
					// Removes only the first equal, case-sensitive match from each sibling list.
					tempForestDomains.remove(domainName);
				}
			}
		}
	}

	/**
	 * Clears the domain cache data
	 */
	public void clearCacheData() throws Exception {
		System.out.println("clear all the cache data");
		synchronized (DomainCacheManager.class) {
			domainCacheHash.clear();
		}
	}

	/**
	 * Loads the domain on a miss; returns null when the load failed and left the entry empty.
	 */
	public String getDefaultNamingContext(String domainName) throws Exception {
		Properties prop = getDomainData(domainName);
		return prop.getProperty("DEFAULT_NAMING_CONTEXT");

	}

	public JSONObject getDomainDataAsJSONObject(String domainName) throws Exception {
		Properties domainProps = getDomainData(domainName);
		return FcJSONUtility.propertiesToJSONObject(domainProps);

	}

	/**
	 * Copies only the named keys that have a value, turning each value into a string, so list
	 * values come back in their toString form; an unknown or failed domain yields an empty
	 * Properties.
	 */
	public Properties getSelectedProps(String domainName, String[] props) throws Exception {
		Properties domainProps = getDomainData(domainName);
		Properties selectedDomainProps = new Properties();
		for (String propName : props) {
			if (domainProps.get(propName) != null) {
				selectedDomainProps.put(propName, domainProps.get(propName).toString());
			}
		}
		return selectedDomainProps;

	}

	/**
	 * Loads data to cache if it is not already there in the cache
	 */

	public Properties getDomainData(String domainName) throws Exception {
		Properties domainProps = null;
		synchronized (DomainCacheManager.class) {
			domainProps = (Properties) domainCacheHash.get(domainName);

			// An empty entry marks a failed load (no row or an exception), so it is retried on
			// every call instead of being served from the cache.
			if (domainProps == null || domainProps.isEmpty()) {
				domainProps = getDomainDataFromTable(domainName);
				domainCacheHash.put(domainName, domainProps);
				Enumeration e = domainCacheHash.keys();
				// A failed load leaves no FOREST_DOMAINS key, so the loop below is skipped
				// entirely.
				ArrayList forestDomains = (ArrayList) domainProps.get("FOREST_DOMAINS");
				while (e.hasMoreElements() && forestDomains != null) {
					String domName = (String) e.nextElement();
					// Example: loading b.corp whose forest list holds a.corp, with a.corp already
					// cached, appends b.corp to a.corp's list so both entries see each other; the
					// self-check ignores case but the list lookups do not.
					if (!domainName.equalsIgnoreCase(domName) && forestDomains.contains(domName)) {
						Properties domProps = (Properties) domainCacheHash.get(domName);
						ArrayList tempForestDomains = (ArrayList) domProps.get("FOREST_DOMAINS");
						if (!tempForestDomains.contains(domainName)) {
							tempForestDomains.add(domainName);
							domProps.put("FOREST_DOMAINS", tempForestDomains);
							domainCacheHash.put(domName, domProps);
						}
					}
				}
				// Sort the domain controllers in the background when the domain is loaded.
				if (!domainProps.isEmpty()) {
					// A domain without IS_DC_SORT_ENABLED (a null column is not put) is not sorted.
					// Each domain gets its own executor name, for example "CORP_DCSORT".
					Boolean isDcSortEnabled = Boolean.TRUE.equals(domainProps.get("IS_DC_SORT_ENABLED"));
					if (isDcSortEnabled) {
						String executorName = (String) domainProps.get("DOMAIN_FLAT_NAME") + "_DCSORT";
						// The task runs later on another thread and reads the entry then, so it
						// sorts whatever data is cached at that time.
						ThreadHandler.executeTask(()->sortDomainControllerList(domainName), executorName);
					}
				}
				
			}
		}

		return domainProps;
	}

	/**
	 * Marks the cached entry with SSL "true" or "false" according to DomainInfoCache, has
	 * ADHandler time each controller, then stores the controller names ordered by measured time.
	 * If NativeError records an error for this domain, the error is printed and the current order
	 * stays. Any exception is printed and ignored, so a failed sort never affects callers.
	 */
	private void sortDomainControllerList(String domainName) {
		try {
			NativeError nativeError = new NativeError();
			Properties domainProps = (Properties) domainCacheHash.get(domainName);
			if (domainProps != null && !domainProps.isEmpty()) {
				ArrayList<String> ldapSslEnabledDomainList = DomainInfoCache.getInstance().getLdapSSLEnabledDomainList();
				String enableLdapSsl = "false";
				if (ldapSslEnabledDomainList.contains(domainName)) {
					enableLdapSsl = "true";
				}
				domainProps.put("SSL", enableLdapSsl);
				ArrayList<Properties> domainControllerVsTimeList = ADHandler.DcSelectionIntelligence(domainProps, nativeError);
				Hashtable domainError = nativeError.getError(domainName);
				if (domainError != null) {
					System.out.println(domainError);
				}

				else {
					// sort by time.
					Collections.sort(domainControllerVsTimeList, Comparator.comparingDouble(domainControllerVsTime -> (Double) domainControllerVsTime.get("time")));
					ArrayList<String> domainControllerList = new ArrayList<String>();
					for (int i = 0; i < domainControllerVsTimeList.size(); i++) {
						Properties domainControllerVsTime = domainControllerVsTimeList.get(i);
						String domainControllerName = domainControllerVsTime.getProperty("domainControllerName");
						domainControllerList.add(domainControllerName);
					}
					// Set list to domain cache after sorting.
					setDomainControllerList(domainName, domainControllerList);
				}
			}
		}

		catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Replaces the domain controller list of an already cached domain
	 */
	public void setDomainControllerList(String domainName, ArrayList domainControllerList) throws Exception {
		Properties domainProps = null;
		synchronized (DomainCacheManager.class) {
			domainProps = (Properties) domainCacheHash.get(domainName);
			if (domainProps != null && !domainProps.isEmpty()) {
				domainProps.put("DOMAIN_CONTROLLER_LIST", domainControllerList);
				ArrayList dcDetails = (ArrayList) domainProps.get("DC_DETAILS");
				if (dcDetails != null) {
					// Keeps DC_DETAILS in step with the new list so both describe the controllers
					// in the same order.
					domainProps.put("DC_DETAILS", orderDcDetails(dcDetails, domainControllerList));
				}
				System.out.println("sorted domain controller list for the domain: " + domainName + " = " + domainControllerList.toString());
			}
		}

	}

	/**
	 * Returns the DC details in the order of the given DC list, followed by any details not named in it.
	 */
	private static ArrayList orderDcDetails(ArrayList dcDetails, ArrayList domainControllerList) {
		ArrayList orderedDcDetails = new ArrayList();
		for (Object dcName : domainControllerList) {
			for (Object dcProps : dcDetails) {
				if (!orderedDcDetails.contains(dcProps) && ((Properties) dcProps).get("DOMAIN_CONTROLLER_NAME").equals(dcName)) {
					orderedDcDetails.add(dcProps);
					break;
				}
			}
		}
		for (Object dcProps : dcDetails) {
			if (!orderedDcDetails.contains(dcProps)) {
				orderedDcDetails.add(dcProps);
			}
		}
		return orderedDcDetails;
	}

	/**
	 * Reads the domain row, its controllers, forest functional level, global catalogs, user
	 * domain, sibling domains, forest details and trusts into one Properties. A missing row
	 * returns it empty; any exception clears it, so the caller caches nothing usable and retries
	 * later.
	 */
	public Properties getDomainDataFromTable(String domainName) {
		Properties domainProps = new Properties();

		try {
			System.out.println("init cache for the domain-- " + domainName);
			// Domain Table
			Criteria domainCriteria = new Criteria(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"), domainName, 0, false);
			// The given name may match the full, flat or DNS name column.
			domainCriteria = domainCriteria.or(new Criteria(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_FLAT_NAME"), domainName, 0, false));
			domainCriteria = domainCriteria.or(new Criteria(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_DNS_NAME"), domainName, 0, false));
			// Retrieve all the columns in Domain Configuration table
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMDomainConfiguration", domainCriteria);
			// The first matching row is used if several match.
			Row domainRow = dataObj.getRow("ADSMDomainConfiguration");
			if (domainRow == null) {
				System.out.println("Domaincache for the domain--" + domainName + "-cannot be initialized..The Domain might have been deleted.");
				return domainProps;
			}

			// Set the domain properties from the values in database
			List columnNames = domainRow.getColumns();
			for (int i = 0; i < columnNames.size(); i++) {
				String columnName = (String) columnNames.get(i);
				if (columnName.equals("DOMAIN_NAME")) {
					// From here on the canonical DOMAIN_NAME is used for every later query,
					// whichever form the caller gave; the cache key in getDomainData stays the
					// caller's form.
					domainName = (String) domainRow.get(columnName);
				}
				// Null columns are skipped because Properties does not accept null values.
				if (domainRow.get(columnName) != null) {
					domainProps.put(columnName, domainRow.get(columnName));
				}
			}

			// Domain Controller Table
			Criteria dcCriteria = new Criteria(Column.getColumn("ADSMDCConfiguration", "DOMAIN_NAME"), domainName, 0);
			SelectQuery dcQuery = new SelectQueryImpl(Table.getTable("ADSMDCConfiguration"));
			dcQuery.addSelectColumn(Column.getColumn("ADSMDCConfiguration", "*"));
			dcQuery.setCriteria(dcCriteria);
			// Gives DOMAIN_CONTROLLER_LIST and DC_DETAILS their initial order by PRIORITY_ID,
			// before any background sort.
			dcQuery.addSortColumn(new SortColumn(Column.getColumn("ADSMDCConfiguration", "PRIORITY_ID"), true));

			dataObj = CommonUtil.getPersistence().get(dcQuery);

			// Retrieve all the columns in Domain Controller Table
			Iterator iter = dataObj.getRows("ADSMDCConfiguration", dcCriteria);
			ArrayList dcNames = new ArrayList();
                        ArrayList dcDetails =new ArrayList();
			while (iter.hasNext()) {
				Row row = (Row) iter.next();
				String dcName = (String) row.get("DOMAIN_CONTROLLER_NAME");
				String msg = (String) row.get("MESSAGE");
				Properties dcProps = new Properties();
				dcProps.put("DOMAIN_CONTROLLER_NAME", dcName);
				if (msg != null) {
					dcProps.put("MESSAGE", msg);
				}
				// Properties rejects null values: a DC without a priority or a site (not yet
				// discovered) would end the whole load, so those keys are left out.
				if (row.get("PRIORITY_ID") != null) {
					dcProps.put("PRIORITY_ID", (Long)row.get("PRIORITY_ID"));
				}
				if (row.get("SITE_ASSOCIATED") != null) {
					dcProps.put("SITE_ASSOCIATED", (String)row.get("SITE_ASSOCIATED"));
				}
				// A missing operating system becomes an empty string rather than being left out.
				dcProps.put("OPERATING_SYSTEM", row.get("OPERATING_SYSTEM") != null ?(String)row.get("OPERATING_SYSTEM") :"");
                                
                                dcDetails.add(dcProps);
				dcNames.add(dcName);
			}
                        domainProps.put("DC_DETAILS", dcDetails);
			domainProps.put("DOMAIN_CONTROLLER_LIST", dcNames);

			// getting forest functional level from Forest Table
			String forestFunctionalLevel = "";
			SelectQuery forestFuncQuery = new SelectQueryImpl(Table.getTable("ADSMDomainConfiguration"));
			forestFuncQuery.addSelectColumn(Column.getColumn(null, "*"));
			forestFuncQuery.addJoin(new Join("ADSMDomainConfiguration", "ADSMForests", new String[] { "ROOT_DOMAIN_NAMING_CONTEXT" }, new String[] { "FOREST_DN" }, 2));
			Criteria forestFuncCriteria = new Criteria(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"), domainName, 0);
			forestFuncQuery.setCriteria(forestFuncCriteria);
			DataObject forestFuncDataObj = CommonUtil.getPersistence().get(forestFuncQuery);
			if (!forestFuncDataObj.isEmpty()) {
				Row r = forestFuncDataObj.getFirstRow("ADSMForests");
				forestFunctionalLevel = (String) r.get("FOREST_FUNCTIONAL_LEVEL");
			}

			// The column itself may be null even when the forest row exists, so null is stored as
			// an empty string.
			if (forestFunctionalLevel != null) {
				domainProps.put("FOREST_FUNCTIONAL_LEVEL", forestFunctionalLevel);
			} else {
				domainProps.put("FOREST_FUNCTIONAL_LEVEL", "");
			}

			// GC server list Table
			ArrayList gcList = new ArrayList();
			// The first query, limited to GCs whose own DOMAIN_NAME is this domain, puts the
			// domain's own GCs at the front of GC_LIST.
			SelectQuery gcSelectQuery = new SelectQueryImpl(Table.getTable("ADSMGCConfiguration"));
			gcSelectQuery.addSelectColumn(Column.getColumn(null, "*"));
			gcSelectQuery.addJoin(new Join("ADSMGCConfiguration", "ADSMForestDomains", new String[] { "FOREST_ID" }, new String[] { "FOREST_ID" }, 2));
			Criteria gcForestCriteria = new Criteria(Column.getColumn("ADSMForestDomains", "DOMAIN_NAME"), domainName, 0);
			Criteria gcTableCriteria = gcForestCriteria.and(new Criteria(Column.getColumn("ADSMGCConfiguration", "DOMAIN_NAME"), domainName, 0));
			gcSelectQuery.setCriteria(gcTableCriteria);
			DataObject gcDataObj = CommonUtil.getPersistence().get(gcSelectQuery);
			if (!gcDataObj.isEmpty()) {
				Iterator it = gcDataObj.getRows("ADSMGCConfiguration");
				while (it.hasNext()) {
					Row gcRow = (Row) it.next();
					gcList.add((String) gcRow.get("GC_NAME"));
				}
			}
			// Append the remaining GCs of the forest after the domain's own GCs
			gcSelectQuery.setCriteria(gcForestCriteria);
			gcDataObj = CommonUtil.getPersistence().get(gcSelectQuery);
			if (!gcDataObj.isEmpty()) {
				Iterator it = gcDataObj.getRows("ADSMGCConfiguration");
				while (it.hasNext()) {
					Row gcRow = (Row) it.next();
					String gcName = (String) gcRow.get("GC_NAME");
					// Skips GCs already added by the first query, so each name appears once.
					if (!gcList.contains(gcName)) {
						gcList.add(gcName);
					}
				}
			}
			domainProps.put("GC_LIST", gcList);

			// For updating USER_DOMAIN_NAME

			String userDNName = (String) domainProps.get("USER_DISTINGUISHED_NAME");

			String userDomain = (String) domainProps.get("DOMAIN_NAME");

			if (userDNName != null) {
				if (userDNName.contains("@")) {
					int pos = userDNName.indexOf('@');
					userDomain = userDNName.substring(pos + 1, userDNName.length());
				} else if (userDNName.contains("\\")) {
					int pos = userDNName.indexOf('\\');
					userDomain = userDNName.substring(0, pos);
				}

			}

			domainProps.put("USER_DOMAIN_NAME", userDomain);

			// Forest Domains
			ArrayList forestDomains = new ArrayList();
			// Every domain sharing this root naming context, this one included, goes into
			// FOREST_DOMAINS.
			String rootDomainNamingContext = (String) domainProps.get("ROOT_DOMAIN_NAMING_CONTEXT");
			Criteria rootDNCriteria = new Criteria(Column.getColumn("ADSMDomainConfiguration", "ROOT_DOMAIN_NAMING_CONTEXT"), rootDomainNamingContext, 0);

			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMDomainConfiguration"));
			sq.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"));
			sq.setCriteria(rootDNCriteria);
			dataObj = CommonUtil.getPersistence().get(sq);
			if (!dataObj.isEmpty()) {
				Iterator it = dataObj.getRows("ADSMDomainConfiguration");
				while (it.hasNext()) {
					Row domainNameRow = (Row) it.next();
					forestDomains.add((String) domainNameRow.get("DOMAIN_NAME"));
				}
			}
			domainProps.put("FOREST_DOMAINS", forestDomains);

			// Forest Details
			Properties forestProps = new Properties();

			SelectQuery forestSq = new SelectQueryImpl(Table.getTable("ADSMForests"));
			forestSq.addSelectColumn(Column.getColumn("ADSMForests", "FOREST_DN"));
			forestSq.addSelectColumn(Column.getColumn("ADSMForests", "FOREST_NAME"));
			forestSq.addSelectColumn(Column.getColumn("ADSMForests", "FOREST_ID"));

			Criteria forestCriteria = new Criteria(Column.getColumn("ADSMForests", "FOREST_DN"), rootDomainNamingContext, 0);
			forestSq.setCriteria(forestCriteria);

			DataObject forestDataObj = CommonUtil.getPersistence().get(forestSq);
			// When no forest row matches, FOREST_DETAILS is stored as an empty Properties.
			if (!forestDataObj.isEmpty()) {
				Row forestRow = forestDataObj.getFirstRow("ADSMForests");
				forestProps.put("FOREST_ID", forestRow.get("FOREST_ID"));
				forestProps.put("FOREST_DN", (String) forestRow.get("FOREST_DN"));
				String forestName = (String) forestRow.get("FOREST_NAME");
				if (forestName != null) {
					forestProps.put("FOREST_NAME", forestName);

				}
			}
			domainProps.put("FOREST_DETAILS", forestProps);

			// TrustDetails
			domainProps.put("TRUST_DETAILS", getTrustedDomainList(domainName));
		} catch (Exception e) {
			System.out.println("Domaincache for the domain--" + domainName + "-cannot be initialized..The Domain might have been deleted.");
			e.printStackTrace();
			domainProps.clear();
		}

		return domainProps;

	}

	/**
	 * Returns three lists in a fixed order: inbound (direction 1), outbound (2) and bidirectional
	 * (3); rows with any other direction are dropped. The lists are added only after every row is
	 * read, so an exception, such as a null field rejected by Properties or by the switch, leaves
	 * the outer list empty.
	 */
	public ArrayList<ArrayList<Properties>> getTrustedDomainList(String domainName) {
		ArrayList<ArrayList<Properties>> trustedDomainList = new ArrayList<ArrayList<Properties>>();

		try {
			SelectQuery query = new SelectQueryImpl(new Table("ADSMDomainTrustDetails"));
			Criteria domainCrit = new Criteria(Column.getColumn("ADSMDomainTrustDetails", "DOMAIN_NAME"), domainName, 0);
			query.addSelectColumn(Column.getColumn("ADSMDomainTrustDetails", "*"));
			query.setCriteria(domainCrit);

			List<Record> trustedDomains = Records.query(query).collect(RecordCollectors.toReadOnlyList());

			ArrayList<Properties> inboundTrust = new ArrayList<Properties>();
			ArrayList<Properties> outboundTrust = new ArrayList<Properties>();
			ArrayList<Properties> biDirectionalTrust = new ArrayList<Properties>();

			trustedDomains.stream().forEach(details -> {
				Properties trustDetails = new Properties();
				Integer trustDirection = details.getAsInt("TRUST_DIRECTION");
				trustDetails.put("TRUST_DIRECTION", trustDirection);
                trustDetails.put("TRUST_TYPE", details.getAsInt("TRUST_TYPE"));
                trustDetails.put("IS_CROSS_FOREST", details.getAsBoolean("IS_CROSS_FOREST"));
                trustDetails.put("IS_TRANSITIVE", details.getAsBoolean("IS_TRANSITIVE"));
                trustDetails.put("TRUSTED_DOMAIN_NAME", details.getString("TRUSTED_DOMAIN_NAME"));

				switch (trustDirection) {
				case 1: // INBOUND_TRUST
					inboundTrust.add(trustDetails);
					break;
				case 2: // OUTBOUND_TRUST
					outboundTrust.add(trustDetails);
					break;
				case 3: // BI-DIRECTIONAL_TRUST
					biDirectionalTrust.add(trustDetails);
					break;
				default:
					break;
				}
			});

			trustedDomainList.add(inboundTrust);
			trustedDomainList.add(outboundTrust);
			trustedDomainList.add(biDirectionalTrust);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return trustedDomainList;

	}

}
