package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.manageengine.ads.fw.onpremise.elasticsearch.ESHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A report over the permission entries of file-server shares and folders. Each entry the file
 * server returns (a "permission" list of entries: sid, trustee, aceType, accessMask, ...) is
 * written as a document of the run's search index (indexPattern names the report's indexes,
 * indexName the run's), which the result screens and exports read. A filter of the run is a JSON
 * object of a show-only group ("1") and an exclude group ("2"), each mapping filter codes to
 * their values.
 */
public abstract class AbstractNTFSReportsListener extends AbstractListener {

	protected ESHandler.ESIndexer esIndexer = null;
	protected String indexPattern = null;
	protected String indexName = null;

	public AbstractNTFSReportsListener() {
		attrKey = "Location";
	}

	/**
	 * The indexes of this report are named after it: adsm_report_<report id>.
	 */
	protected void setESIndexPattern() {
		indexPattern = "adsm_report_" + reportId;
	}

	/**
	 * Keeps the search and sort settings of the request's tab (its "params" JSON) for the export:
	 * in tabSelectionDetails under the report id, and in inputParams as "tabSelectionDetails".
	 * A request without them changes nothing.
	 */
	public void fillTabSelectionDetails(HttpServletRequest request, Map inputParams) {
		String params = request == null ? null : request.getParameter("params");
		if (params == null || params.isEmpty()) {
			return;
		}
		JSONObject json = new JSONObject(params);
		Properties prop = new Properties();
		for (String key : json.keySet()) {
			prop.put(key, json.get(key));
		}
		tabSelectionDetails.put(String.valueOf(reportId), prop);
		inputParams.put("tabSelectionDetails", prop);
	}

	/**
	 * A run with no tab (a scheduled export) keeps an empty tab selection under the report id: no
	 * search and the report's own sort order.
	 */
	public void fillDefaultTabSelectionDetails(ReportFilterConfig rfConfig) {
		tabSelectionDetails.put(String.valueOf(reportId), new Properties());
	}

	/**
	 * The values of the attribute as fetched, or null when the entry has none.
	 */
	public ArrayList getDBCustomizedValues(String columnName, String ldapName, Properties prop) {
		Object values = prop.get(ldapName);
		if (values instanceof List) {
			return new ArrayList((List) values);
		}
		if (values == null) {
			return null;
		}
		ArrayList single = new ArrayList();
		single.add(values);
		return single;
	}

	/**
	 * Adds combinedAccessMask: the rights of all the object's permission entries together.
	 */
	protected void fillAccessMaskProps(Properties prop) {
		long combined = 0L;
		Object permissions = prop.get("permission");
		if (permissions instanceof List) {
			for (Object entry : (List) permissions) {
				Object mask = ((Properties) entry).get("accessMask");
				Object value = mask instanceof List && !((List) mask).isEmpty() ? ((List) mask).get(0) : mask;
				if (value != null) {
					try {
						combined |= Long.parseLong(value.toString());
					} catch (NumberFormatException e) {
						reportLogger.fine("Access mask " + value + " is not a number");
					}
				}
			}
		}
		ArrayList values = new ArrayList();
		values.add(String.valueOf(combined));
		prop.put("combinedAccessMask", values);
	}

	/**
	 * Adds criteriaFlag: the bit of each criterion (by index, in CRITERIAS) that the object met.
	 */
	protected void fillCriteriaFlag(Properties prop) {
		long flag = 0L;
		Object criterias = prop.get("CRITERIAS");
		if (criterias instanceof List) {
			for (Object index : (List) criterias) {
				flag |= 1L << Integer.parseInt(index.toString());
			}
		}
		ArrayList values = new ArrayList();
		values.add(String.valueOf(flag));
		prop.put("criteriaFlag", values);
	}

	/**
	 * The key of the object the entry belongs to: its first value under attrKey (the share or
	 * folder path), or null.
	 */
	protected String getGuid(Properties prop) {
		Object values = prop.get(attrKey);
		if (values instanceof List) {
			return ((List) values).isEmpty() ? null : String.valueOf(((List) values).get(0));
		}
		return values == null ? null : values.toString();
	}

	/**
	 * "showOnly" when the filter has a show-only group, else "exclude" when it has an exclude
	 * group, else "".
	 */
	public static String fillIncludeOrExcludeDetails(JSONObject filter, Integer reportId) {
		JSONObject showOnly = filter.optJSONObject("1");
		if (showOnly != null && !showOnly.isEmpty()) {
			return "showOnly";
		}
		JSONObject exclude = filter.optJSONObject("2");
		if (exclude != null && !exclude.isEmpty()) {
			return "exclude";
		}
		return "";
	}

	/**
	 * Turns the filter's groups into what the file-server search filters on: for the code of
	 * everyone with full control EVERYONE_FULL_CONTROL, for the code of chosen accounts ACCOUNTS
	 * (their SIDs), for the code of the members of chosen groups GROUPS (the groups' SIDs).
	 */
	protected void getRefineResultFilterProps(JSONObject filters, Properties showOnlyFilter, Properties excludeFilter, String everyoneWithFullControlCode, String selectedAccountsCode, String selectedGroupsMembersCode, String domainName, Long loginId) {
		fillRefineProps(filters.optJSONObject("1"), showOnlyFilter, everyoneWithFullControlCode, selectedAccountsCode, selectedGroupsMembersCode);
		fillRefineProps(filters.optJSONObject("2"), excludeFilter, everyoneWithFullControlCode, selectedAccountsCode, selectedGroupsMembersCode);
	}

	private static void fillRefineProps(JSONObject group, Properties props, String everyoneCode, String accountsCode, String groupsCode) {
		if (group == null) {
			return;
		}
		if (group.has(everyoneCode)) {
			props.put("EVERYONE_FULL_CONTROL", "true");
		}
		if (group.has(accountsCode)) {
			props.put("ACCOUNTS", getKeys(group.get(accountsCode)));
		}
		if (group.has(groupsCode)) {
			props.put("GROUPS", getKeys(group.get(groupsCode)));
		}
	}

	/**
	 * The SIDs of a filter value: the keys of an object (SID to name), or the items of an array.
	 */
	private static ArrayList getKeys(Object value) {
		ArrayList keys = new ArrayList();
		if (value instanceof JSONObject) {
			Iterator it = ((JSONObject) value).keys();
			while (it.hasNext()) {
				keys.add(it.next());
			}
		} else if (value instanceof JSONArray) {
			for (int i = 0; i < ((JSONArray) value).length(); i++) {
				keys.add(((JSONArray) value).get(i).toString());
			}
		}
		return keys;
	}
}
