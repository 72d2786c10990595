package com.adventnet.sym.adsm.common.server.riskassessment;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Counts of the Microsoft 365 risks: the report's rows of a tenant (column O365_ACCOUNT_ID), in its
 * result table for the risky objects, in its base table for all objects.
 */
public class O365RiskReportUtil {

	private static Logger riskreportLogger = Logger.getLogger("RiskReportLogger");

	public static Integer getO365ObjectsCount(Integer reportId, Long waadDomainId, Boolean isRiskyObjects, Criteria criteria, String searchText, Long loginId, ADMPAuthObject authObject) {
		try {
			DataObject report = CommonUtil.getPersistence().get("ADSMReports", new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"), reportId, QueryConstants.EQUAL));
			if (report.isEmpty()) {
				return 0;
			}
			Row row = report.getFirstRow("ADSMReports");
			String table = (String) row.get(Boolean.TRUE.equals(isRiskyObjects) ? "RESULT_TABLE_NAME" : "BASE_TABLE_NAME");
			if (table == null) {
				return 0;
			}
			// the Microsoft 365 tables hold the tenant's account of the client library (O365Accounts)
			Long account = waadDomainId == null ? null : O365MgmtHandler.getOMPAccountIDFromWaadValue(waadDomainId);
			if (account == null) {
				return 0;
			}
			Criteria tenant = new Criteria(Column.getColumn(table, "O365_ACCOUNT_ID"), account, QueryConstants.EQUAL);
			return CommonUtil.getPersistence().get(table, criteria == null ? tenant : tenant.and(criteria)).size(table);
		} catch (Exception e) {
			riskreportLogger.log(Level.WARNING, "Cannot count the objects of report " + reportId, e);
		}
		return 0;
	}
}
