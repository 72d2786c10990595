package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Applies the logical filters of a report's CVC data (CVCFilterConfigData rows whose filter is
 * logical) to the objects the directory search returned. Each filter compares one attribute
 * (ADSMReportFilters.ATTRIB_LDAP_NAME) with the value chosen (FILTER_VALUE) by its OPERATOR; a
 * filter met sets the bit CRITERIA_INDEX of the object's criteria flag.
 */
public class ReportFilterHandler {

	private static Logger reportLogger = Logger.getLogger("ReportLogger");

	/**
	 * The criteria flag of the logical filters of the object type that the object meets.
	 */
	public static Long processFilters(DataObject cvcDO, Integer objectId, Properties prop) {
		long flag = 0L;
		for (Row filter : getLogicalFilters(cvcDO, objectId, null)) {
			if (isMet(filter, prop)) {
				flag |= getBit(filter);
			}
		}
		return flag;
	}

	/**
	 * Drops from the results the objects that had to meet the show-only filters of their type
	 * and met neither those nor any logical show-only filter.
	 */
	public static void processFilters(DataObject cvcDO, Hashtable resultData, Hashtable showOnlyFilters, Hashtable nestedResultList) {
		Hashtable<Integer, Long> includeMasks = new Hashtable<Integer, Long>();
		Enumeration guids = new Hashtable(resultData).keys();
		while (guids.hasMoreElements()) {
			Object guid = guids.nextElement();
			Hashtable resultProps = (Hashtable) resultData.get(guid);
			Integer objectId = (Integer) resultProps.get("OBJECT_ID");
			if (objectId == null || showOnlyFilters.get(objectId) == null || !"FALSE".equalsIgnoreCase((String) resultProps.get("MEETS_CVC_FILTER"))) {
				continue;
			}
			Long mask = includeMasks.get(objectId);
			if (mask == null) {
				mask = 0L;
				for (Row filter : getLogicalFilters(cvcDO, objectId, "INCLUDE")) {
					mask |= getBit(filter);
				}
				includeMasks.put(objectId, mask);
			}
			Long criteriaFlag = (Long) resultProps.get("CRITERIA_FLAG");
			if (criteriaFlag == null || (criteriaFlag & mask) == 0) {
				resultData.remove(guid);
				nestedResultList.remove(guid);
			}
		}
	}

	private static long getBit(Row filter) {
		Integer index = (Integer) filter.get("CRITERIA_INDEX");
		return index == null ? 0L : 1L << index;
	}

	/**
	 * The CVC filter rows of the object type whose filter is logical, each with the filter's
	 * attribute and operator added.
	 */
	private static ArrayList<Row> getLogicalFilters(DataObject cvcDO, Integer objectId, String groupType) {
		ArrayList<Row> filters = new ArrayList<Row>();
		try {
			if (cvcDO == null || !cvcDO.containsTable("CVCFilterConfigData")) {
				return filters;
			}
			Criteria criteria = new Criteria(Column.getColumn("CVCFilterConfigData", "OBJECT_ID"), objectId, QueryConstants.EQUAL);
			if (groupType != null) {
				criteria = criteria.and(new Criteria(Column.getColumn("CVCFilterConfigData", "GROUP_TYPE"), groupType, QueryConstants.EQUAL));
			}
			Iterator it = cvcDO.getRows("CVCFilterConfigData", criteria);
			while (it.hasNext()) {
				Row row = (Row) it.next();
				Long filterId = (Long) row.get("FILTER_ID");
				if (!FilterHandler.getInstance().isLogicalFilter(filterId)) {
					continue;
				}
				DataObject filterDO = CommonUtil.getPersistence().get("ADSMReportFilters", new Criteria(Column.getColumn("ADSMReportFilters", "FILTER_ID"), filterId, QueryConstants.EQUAL));
				Row definition = filterDO.getFirstRow("ADSMReportFilters");
				Row filter = (Row) row.clone();
				filter.set("ATTRIB_LDAP_NAME", definition.get("ATTRIB_LDAP_NAME"));
				filter.set("OPERATOR", definition.get("OPERATOR"));
				filters.add(filter);
			}
		} catch (Exception e) {
			reportLogger.log(Level.SEVERE, "Could not read the report filters", e);
			throw new IllegalStateException("Could not read the report filters", e);
		}
		return filters;
	}

	private static boolean isMet(Row filter, Properties prop) {
		Object values = prop.get(filter.get("ATTRIB_LDAP_NAME"));
		String operator = (String) filter.get("OPERATOR");
		String expected = filter.get("FILTER_VALUE") == null ? "" : filter.get("FILTER_VALUE").toString().toLowerCase();
		if ("exists".equalsIgnoreCase(operator)) {
			return values != null;
		}
		List valueList = values instanceof List ? (List) values : values == null ? new ArrayList() : java.util.Collections.singletonList(values);
		for (Object value : valueList) {
			String actual = String.valueOf(value).toLowerCase();
			if (("equals".equalsIgnoreCase(operator) && actual.equals(expected))
					|| ("contains".equalsIgnoreCase(operator) && actual.contains(expected))
					|| ("starts_with".equalsIgnoreCase(operator) && actual.startsWith(expected))
					|| ("ends_with".equalsIgnoreCase(operator) && actual.endsWith(expected))) {
				return true;
			}
		}
		return "not_equals".equalsIgnoreCase(operator) && !valueList.stream().anyMatch(v -> String.valueOf(v).equalsIgnoreCase(expected));
	}
}
