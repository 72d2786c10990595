/*
 * Stand-in for the vendor's Microsoft 365 client library: what its report listeners share, here
 * whether a report is being generated for an account (and user, for reports kept per user).
 */
package com.manageengine.o365.server.reports.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.manageengine.o365.server.reports.handler.ReportHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractListener {

	private static final Logger LOGGER = Logger.getLogger("O365Logger");

	/**
	 * Whether a generation of the report is running for the account (for the user too with
	 * GenerationType.USER). reportKind names the kind of run (such as _REPORT); every kind of a
	 * report shares its generations here.
	 */
	public static boolean isReportRunningForUser(Long userId, Long o365AccountId, Long reportId, String reportKind, ReportHandler.GenerationType generationType) {
		try {
			String t = "O365ReportGenerationDetails";
			Criteria c = new Criteria(Column.getColumn(t, "REPORT_ID"), reportId, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn(t, "O365_ACCOUNT_ID"), o365AccountId, QueryConstants.EQUAL))
					.and(new Criteria(Column.getColumn(t, "STATUS"), Integer.valueOf(1), QueryConstants.EQUAL));
			if (generationType == ReportHandler.GenerationType.USER) {
				c = c.and(new Criteria(Column.getColumn(t, "USER_ID"), userId, QueryConstants.EQUAL));
			}
			return !DataAccess.get(t, c).isEmpty();
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Generations of report " + reportId + " could not be read", e);
			return false;
		}
	}
}
