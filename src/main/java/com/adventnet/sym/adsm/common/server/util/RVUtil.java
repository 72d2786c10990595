package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The result views of the reports (ADSMRVCDataConfiguration: per report the view id RV_ID and the
 * data source class that fills it) and the columns of a report's ADSMReports row.
 */
public class RVUtil {

	private static Logger logger = Logger.getLogger(RVUtil.class.getName());
	private static final String RVC_TABLE = "ADSMRVCDataConfiguration";

	/** The view of the report, or null when it has none. */
	public static Integer getRvIdForReportId(Integer reportId) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(RVC_TABLE, new Criteria(Column.getColumn(RVC_TABLE, "REPORT_ID"), reportId, 0));
			if (!dataObject.isEmpty()) {
				return (Integer) dataObject.getFirstRow(RVC_TABLE).get("RV_ID");
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the view of report " + reportId, e);
		}
		return null;
	}

	/** The data source class of the view among the configuration rows given, or null. */
	public static String getClassNameForRVId(DataObject rvcDataObject, Integer rvId) throws Exception {
		Row row = rvcDataObject.getRow(RVC_TABLE, new Criteria(Column.getColumn(RVC_TABLE, "RV_ID"), rvId, 0));
		return row == null ? null : (String) row.get("DATA_SOURCE_CLASS");
	}

	/** A column of the report's ADSMReports row (REPORT_NAME, ...), or null. */
	public static String getReportColumnValue(Integer reportId, String columnName) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMReports", new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"), reportId, 0));
			if (!dataObject.isEmpty()) {
				Object value = dataObject.getFirstRow("ADSMReports").get(columnName);
				return value == null ? null : value.toString();
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read " + columnName + " of report " + reportId, e);
		}
		return null;
	}
}
