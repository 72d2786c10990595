package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * How long the history of each module is kept: ADSMHistoryRetention holds the days per module
 * (MODULE_NAME, RETENTION_DAYS). What is older than the retention is cleaned up; a module with no
 * row, or with 0 or fewer days, keeps its history.
 */
public class HistoryRetentionUtil {

	private static Logger logger = Logger.getLogger(HistoryRetentionUtil.class.getName());
	private static final long DAY_MS = 24L * 60 * 60 * 1000;

	/** The time (epoch milliseconds) before which the module's history goes, or null to keep it all. */
	public static Long getRetentionTimestamp(String moduleName) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMHistoryRetention", new Criteria(Column.getColumn("ADSMHistoryRetention", "MODULE_NAME"), moduleName, 0));
			if (dataObject.isEmpty()) {
				return null;
			}
			Integer days = (Integer) dataObject.getFirstRow("ADSMHistoryRetention").get("RETENTION_DAYS");
			if (days == null || days <= 0) {
				return null;
			}
			return System.currentTimeMillis() - days * DAY_MS;
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the retention of " + moduleName, e);
		}
		return null;
	}
}
