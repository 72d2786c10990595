package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The filters of a report run: the criteria an object met, as a bit mask, and the filters chosen
 * in its CVC data (CVCFilterConfigData).
 */
public class FiltersUtil {

	private static Logger logger = Logger.getLogger(FiltersUtil.class.getName());

	/** The criteria (their indexes) as a bit mask: criteria 0 and 2 give 5; none gives 0. */
	public static Long getCriteriaFlag(ArrayList criterias) {
		long flag = 0;
		if (criterias != null) {
			for (Object criteria : criterias) {
				flag |= 1L << Integer.parseInt(criteria.toString().trim());
			}
		}
		return flag;
	}

	/** The values of the chosen filters of the group type (INCLUDE or EXCLUDE), in order. */
	public static ArrayList getNativeFilters(DataObject cvcDO, String groupType) {
		ArrayList filters = new ArrayList();
		try {
			if (cvcDO != null && cvcDO.containsTable("CVCFilterConfigData")) {
				Iterator it = cvcDO.getRows("CVCFilterConfigData", new Criteria(Column.getColumn("CVCFilterConfigData", "GROUP_TYPE"), groupType, 0, false));
				while (it.hasNext()) {
					Object value = ((Row) it.next()).get("FILTER_VALUE");
					if (value != null) {
						filters.add(value);
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the " + groupType + " filters", e);
		}
		return filters;
	}
}
