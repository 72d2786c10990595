package com.adventnet.sym.adsm.common.webclient.reports.riskassessment;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskAssessmentConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Criteria over the result table of a misconfiguration risk report: the rows of one generation
 * that match the report's misconfiguration filters.
 */
public class RiskReportResultUtil {

	private static Logger riskreportLogger = Logger.getLogger("RiskReportLogger");

	/**
	 * The rows of resultTableName that belong to generationId (when the table has GENERATION_ID)
	 * and match every filter of ADSMRiskMisconfigFilter for the report (COLUMN_NAME, COMPARATOR,
	 * FILTER_VALUE; when riskId is given only the filters of that risk). Null when nothing
	 * applies, so the whole table counts.
	 */
	public static Criteria getRiskMisconfigIndicatorResultCriteria(Integer reportId, String resultTableName, Long generationId, Long riskId) {
		Criteria criteria = null;
		try {
			if (resultTableName == null) {
				return null;
			}
			TableDefinition resultDef = MetaDataUtil.getTableDefinitionByName(resultTableName);
			if (resultDef == null) {
				return null;
			}
			if (generationId != null && resultDef.hasColumn("GENERATION_ID")) {
				criteria = new Criteria(Column.getColumn(resultTableName, "GENERATION_ID"), generationId, QueryConstants.EQUAL);
			}
			String filterTable = RiskAssessmentConstants.RISK_MISCONFIG_FILTER_TABLE;
			TableDefinition filterDef = MetaDataUtil.getTableDefinitionByName(filterTable);
			if (filterDef == null) {
				return criteria;
			}
			Criteria filterCrit = new Criteria(Column.getColumn(filterTable, "REPORT_ID"), reportId, QueryConstants.EQUAL);
			if (riskId != null && filterDef.hasColumn("RISK_ID")) {
				filterCrit = filterCrit.and(new Criteria(Column.getColumn(filterTable, "RISK_ID"), riskId, QueryConstants.EQUAL));
			}
			DataObject filters = DataAccess.get(filterTable, filterCrit);
			Iterator<Row> it = filters.getRows(filterTable);
			while (it.hasNext()) {
				Row filter = it.next();
				String column = (String) filter.get("COLUMN_NAME");
				if (column == null || !resultDef.hasColumn(column)) {
					continue;
				}
				Object value = filter.get("FILTER_VALUE");
				Object comparator = filter.get("COMPARATOR");
				int comparatorValue = comparator == null ? QueryConstants.EQUAL : Integer.parseInt(comparator.toString());
				Object typedValue = value == null ? null : MetaDataUtil.convert(value.toString(), resultDef.getColumnDefinitionByName(column).getDataType());
				Criteria one = new Criteria(Column.getColumn(resultTableName, column), typedValue, comparatorValue);
				criteria = criteria == null ? one : criteria.and(one);
			}
		} catch (Exception e) {
			riskreportLogger.log(Level.WARNING, "Could not build the misconfiguration criteria of report " + reportId, e);
		}
		return criteria;
	}

	/** Rows of the result table that match the criteria; 0 when the table is missing. */
	public static int getResultCount(String resultTableName, Criteria criteria) {
		try {
			if (resultTableName == null || MetaDataUtil.getTableDefinitionByName(resultTableName) == null) {
				return 0;
			}
			DataObject dataObject = CommonUtil.getPersistence().get(resultTableName, criteria);
			return dataObject.size(resultTableName);
		} catch (Exception e) {
			riskreportLogger.log(Level.WARNING, "Could not count the rows of " + resultTableName, e);
		}
		return 0;
	}
}
