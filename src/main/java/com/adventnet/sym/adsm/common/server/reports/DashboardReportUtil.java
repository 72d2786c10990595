/*
 * Prunes a login's dashboard of the reports it may no longer open. setDashboardCheck reads the
 * login's ADSMDashboardReports rows, looks up each report through ReportHandler and deletes the
 * rows that fail the check in a single update.
 */
package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The reports a login keeps on its dashboard (ADSMDashboardReports).
 */
public class DashboardReportUtil {

	private static Logger reportLogger = Logger.getLogger("ReportLogger");

	/**
	 * Run when a technician signs in: the dashboard keeps only the reports whose action the
	 * technician is still delegated.
	 */
	public static void setDashboardCheck(Long loginId, ADMPAuthObject authObject) {
		try {
			DataObject dashboardDO = CommonUtil.getPersistence().get("ADSMDashboardReports", new Criteria(Column.getColumn("ADSMDashboardReports", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
			if (dashboardDO.isEmpty()) {
				return;
			}
			Collection actionList = authObject.getActionList();
			ArrayList<Row> unauthorized = new ArrayList<Row>();
			Iterator it = dashboardDO.getRows("ADSMDashboardReports");
			while (it.hasNext()) {
				Row row = (Row) it.next();
				Row reportRow = ReportHandler.getReportDetailsRow((Integer) row.get("REPORT_ID"));
				Object actionId = reportRow == null ? null : reportRow.get("ACTION_ID");
				// A row goes when its report is gone, or when the report's action id is neither
				// null nor 0 and the action list lacks it. A null action list therefore drops
				// every report with such an action.
				if (reportRow == null || (actionId != null && !Long.valueOf(0L).equals(actionId) && (actionList == null || !actionList.contains(actionId)))) {
					unauthorized.add(row);
				}
			}
			// The update is written only when a row was removed.
			if (!unauthorized.isEmpty()) {
				for (Row row : unauthorized) {
					dashboardDO.deleteRow(row);
				}
				CommonUtil.getPersistence().update(dashboardDO);
			}
		} catch (Exception e) {
			// Errors are logged and not passed on to the caller.
			reportLogger.log(Level.SEVERE, "Could not check the dashboard of login " + loginId, e);
		}
	}
}
