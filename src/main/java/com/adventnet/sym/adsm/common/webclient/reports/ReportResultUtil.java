package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

/**
 * Helpers of the result screens: the search a screen keeps (terms "search<attribute id>=<text>"
 * joined by "&"), the count query of a result table, and the multi-valued columns of result rows
 * (multipleValuesSids: object key -> Hashtable of attribute id -> ArrayList of values) made into
 * the text a notification shows.
 */
public class ReportResultUtil {

	/**
	 * The text searched for in the attribute, or "" when the search has no term for it.
	 */
	public static String getSearchString(String searchString, Integer attributeId) {
		if (searchString == null) {
			return "";
		}
		String key = "search" + attributeId + "=";
		for (String term : searchString.split("&")) {
			if (term.startsWith(key)) {
				return term.substring(key.length());
			}
		}
		return "";
	}

	/**
	 * The search with the attribute's term set to the text: replaced when there is one, else
	 * added at the end.
	 */
	public static String setSearchString(String searchString, Integer attributeId, String value) {
		String key = "search" + attributeId + "=";
		StringBuilder result = new StringBuilder();
		boolean replaced = false;
		for (String term : (searchString == null ? "" : searchString).split("&")) {
			if (term.isEmpty()) {
				continue;
			}
			if (result.length() > 0) {
				result.append('&');
			}
			if (term.startsWith(key)) {
				result.append(key).append(value);
				replaced = true;
			} else {
				result.append(term);
			}
		}
		if (!replaced) {
			if (result.length() > 0) {
				result.append('&');
			}
			result.append(key).append(value);
		}
		return result.toString();
	}

	/**
	 * Counts the objects (keyColumn) of the result table that meet the criteria, joined to the
	 * other tables the criteria read (on UNIQUE_ID); membership criteria, when present, must all
	 * hold too.
	 */
	public static SelectQuery getCountSQ(Criteria criteria, Criteria filterCriteria, String resultTableName, String baseTableName, ArrayList tableNames, String keyColumn, Properties sortProp, Boolean isDistinct, String isMemberOfOrMembers, HashMap memberBasedCriteriaMap, String viewType) {
		SelectQuery query = new SelectQueryImpl(Table.getTable(resultTableName));
		ArrayList<String> joined = new ArrayList<String>();
		joined.add(resultTableName.toLowerCase());
		if (baseTableName != null && !joined.contains(baseTableName.toLowerCase())) {
			joined.add(baseTableName.toLowerCase());
			query.addJoin(new Join(resultTableName, baseTableName, new String[]{"UNIQUE_ID"}, new String[]{"UNIQUE_ID"}, Join.INNER_JOIN));
		}
		if (tableNames != null) {
			for (Object table : tableNames) {
				if (!joined.contains(((String) table).toLowerCase())) {
					joined.add(((String) table).toLowerCase());
					query.addJoin(new Join(resultTableName, (String) table, new String[]{"UNIQUE_ID"}, new String[]{"UNIQUE_ID"}, Join.LEFT_JOIN));
				}
			}
		}
		Criteria all = criteria;
		if (filterCriteria != null) {
			all = all == null ? filterCriteria : all.and(filterCriteria);
		}
		if (memberBasedCriteriaMap != null && Boolean.TRUE.equals(memberBasedCriteriaMap.get("isMembersBasedListPresent"))) {
			for (Object memberCriteria : (ArrayList) memberBasedCriteriaMap.get("memberbasedCritList")) {
				all = all == null ? (Criteria) memberCriteria : all.and((Criteria) memberCriteria);
			}
		}
		query.setCriteria(all);
		Column count = Column.getColumn(resultTableName, keyColumn);
		query.addSelectColumn(Boolean.TRUE.equals(isDistinct) ? count.distinct().count() : count.count());
		return query;
	}

	/**
	 * The rows of a result table that a management action changed (those with a status message).
	 */
	public static Criteria getModifiedSidCriteria(String resultTableName) {
		return new Criteria(Column.getColumn(resultTableName, "STATUS_MESSAGE"), null, QueryConstants.NOT_EQUAL);
	}

	/**
	 * Each value of the objects' multi-valued columns (Microsoft 365 memberships among them) as the
	 * result screen shows it, in the bundle's language: yes or no for a flag, "-" for nothing.
	 */
	public static void getCustomizedO365Values(Hashtable multipleValuesSids, AdventNetResourceBundle rb) {
		for (Object objectValues : multipleValuesSids.values()) {
			for (Object entryObj : ((Map) objectValues).entrySet()) {
				Map.Entry entry = (Map.Entry) entryObj;
				if (entry.getValue() instanceof ArrayList) {
					ArrayList values = (ArrayList) entry.getValue();
					for (int i = 0; i < values.size(); i++) {
						values.set(i, rb.getString(ListenerUtil.getUICustomizedValues((Integer) entry.getKey(), values.get(i))));
					}
				}
			}
		}
	}

	/**
	 * Each multi-valued column of the objects as one text, its values joined by ", ".
	 */
	public static void getCustomizedMultipleValues(Hashtable multipleValuesSids) {
		for (Object objectValues : multipleValuesSids.values()) {
			for (Object entryObj : ((Map) objectValues).entrySet()) {
				Map.Entry entry = (Map.Entry) entryObj;
				if (entry.getValue() instanceof ArrayList) {
					ArrayList<String> texts = new ArrayList<String>();
					for (Object value : (ArrayList) entry.getValue()) {
						texts.add(String.valueOf(value));
					}
					entry.setValue(String.join(", ", texts));
				}
			}
		}
	}
}
