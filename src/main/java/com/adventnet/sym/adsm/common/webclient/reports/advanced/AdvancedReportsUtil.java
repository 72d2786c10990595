package com.adventnet.sym.adsm.common.webclient.reports.advanced;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helpers of the advanced reports: the CVC data a login is editing for a report, and whether a
 * generation has its results.
 */
public class AdvancedReportsUtil {

	private static Logger reportLogger = Logger.getLogger("ReportLogger");

	/**
	 * The CVC data the login last saved for the report in this session, or null.
	 */
	public static Long getCVCDataId(Integer reportId, Long loginId, String sessionId) {
		try {
			String table = "CVConfigurationData";
			SelectQuery query = new SelectQueryImpl(Table.getTable(table));
			query.addSelectColumn(Column.getColumn(table, "*"));
			Criteria criteria = new Criteria(Column.getColumn(table, "REPORT_ID"), reportId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(table, "LOGIN_ID"), loginId, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn(table, "SESSION_ID"), sessionId, QueryConstants.EQUAL));
			query.setCriteria(criteria);
			query.addSortColumn(new SortColumn(Column.getColumn(table, "CVC_DATA_ID"), false));
			query.setRange(new Range(1, 1));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if (!dataObject.isEmpty()) {
				return (Long) dataObject.getFirstRow(table).get("CVC_DATA_ID");
			}
		} catch (Exception e) {
			reportLogger.log(Level.SEVERE, "Could not read the CVC data of report " + reportId, e);
		}
		return null;
	}

	/**
	 * The table recorded for the generation's results, or null.
	 */
	public static String getResultAvailableForGenerationId(Long generationId) {
		return ReportHandler.getResultAvailableForGenerationId(generationId);
	}

	/**
	 * Whether the generation of the report has completed.
	 */
	public static boolean isResultAvailableForGenerationId(Long generationId, Integer reportId, Long loginId) {
		Row generation = ReportHandler.getGeneratedReportDetails(generationId, loginId);
		return generation != null && reportId.equals(generation.get("REPORT_ID")) && Integer.valueOf(1).equals(generation.get("STATUS"));
	}
}
