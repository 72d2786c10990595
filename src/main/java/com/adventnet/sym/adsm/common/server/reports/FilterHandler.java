/*
 * Answers whether a report filter is logical. The answer is read from ADSMReportFilters.IS_LOGICAL
 * on the first call for a filter id and cached in the singleton for all later calls.
 */
package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The report filters (ADSMReportFilters). A logical filter cannot be handed to the directory
 * search; the report applies it to each object it gets back (ReportFilterHandler).
 */
public class FilterHandler {

	private static Logger reportLogger = Logger.getLogger("ReportLogger");
	private static FilterHandler filterHandler = null;

	/**
	 * Hashtable locks each call, but concurrent first calls for one id may each read the table and
	 * each store an answer.
	 */
	private Hashtable<Long, Boolean> logicalFilters = new Hashtable<Long, Boolean>();

	public static synchronized FilterHandler getInstance() {
		if (filterHandler == null) {
			filterHandler = new FilterHandler();
		}
		return filterHandler;
	}

	public boolean isLogicalFilter(Long filterId) {
		Boolean isLogical = logicalFilters.get(filterId);
		if (isLogical == null) {
			isLogical = Boolean.FALSE;
			try {
				DataObject dataObject = CommonUtil.getPersistence().get("ADSMReportFilters", new Criteria(Column.getColumn("ADSMReportFilters", "FILTER_ID"), filterId, QueryConstants.EQUAL));
				// An unknown filter id counts as not logical, and that answer is cached too.
				if (!dataObject.isEmpty()) {
					isLogical = Boolean.TRUE.equals(dataObject.getFirstRow("ADSMReportFilters").get("IS_LOGICAL"));
				}
			} catch (Exception e) {
				reportLogger.log(Level.SEVERE, "Could not read filter " + filterId, e);
				// A failed read answers false without caching it, so the next call reads the table
				// again.
				return isLogical;
			}
			logicalFilters.put(filterId, isLogical);
		}
		return isLogical;
	}
}
