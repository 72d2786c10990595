package com.adventnet.sym.adsm.common.webclient.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.reports.AbstractListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Reports as the management screens reach them: the listener of a report, and the objects of one
 * report's result carried into a management action's result (a new generation of the action's
 * report whose rows name the same objects by OBJECT_GUID).
 */
public class ReportClientUtil {

	private static Logger reportLogger = Logger.getLogger("ReportLogger");

	public static final String GENERATION_COLUMN = "REPORT_GENERATION_ID";
	public static final String OBJECT_COLUMN = "OBJECT_GUID";

	/**
	 * A listener of the report, as a report run creates it: the class of ADSMReports.CLASS_NAME,
	 * initialized with the request and the report's row.
	 */
	public static AbstractListener getReportListener(Integer reportId, HttpServletRequest request) throws Exception {
		Row reportRow = ReportHandler.getReportDetailsRow(reportId);
		if (reportRow == null || reportRow.get("CLASS_NAME") == null) {
			throw new IllegalArgumentException("No listener for report " + reportId);
		}
		AbstractListener listener = (AbstractListener) Class.forName(((String) reportRow.get("CLASS_NAME")).trim()).getConstructor().newInstance();
		listener.init(request, reportRow);
		return listener;
	}

	/**
	 * The objects that the old generation's result holds (those meeting filterCriteria, e.g. the
	 * ones an action changed; or only the selectedSids when given), copied under a new generation of
	 * the management report into its result table. The new generation's id.
	 */
	public static Long copyUserResult(ArrayList selectedSids, Integer reportId, Criteria filterCriteria, String oldResultTableName, Long oldGenerationId, String resultTableName, Long loginId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable(oldResultTableName));
		query.addSelectColumn(Column.getColumn(oldResultTableName, "*"));
		Criteria criteria = new Criteria(Column.getColumn(oldResultTableName, GENERATION_COLUMN), oldGenerationId, 0);
		if (filterCriteria != null) {
			criteria = criteria.and(filterCriteria);
		}
		if (selectedSids != null && !selectedSids.isEmpty()) {
			criteria = criteria.and(new Criteria(Column.getColumn(oldResultTableName, OBJECT_COLUMN), selectedSids.toArray(), 8));
		}
		query.setCriteria(criteria);
		DataObject old = CommonUtil.getPersistence().get(query);
		ArrayList<String> objects = new ArrayList<String>();
		Iterator rows = old.getRows(oldResultTableName);
		while (rows.hasNext()) {
			Object guid = ((Row) rows.next()).get(OBJECT_COLUMN);
			if (guid != null) {
				objects.add(guid.toString());
			}
		}
		String description = "Copied from generation " + oldGenerationId + " of " + oldResultTableName;
		return copyUserResult(objects, reportId, resultTableName, loginId, description);
	}

	/**
	 * A new generation of the report (with the description) whose result rows are the selected
	 * objects (by GUID, each once, in order). The new generation's id.
	 */
	public static Long copyUserResult(ArrayList selectedSids, Integer reportId, String resultTableName, Long loginId, String description) throws Exception {
		Long generationId = ReportHandler.addReportGenerationDetails(reportId, description, loginId);
		if (generationId == null) {
			throw new Exception("Cannot add a generation of report " + reportId);
		}
		LinkedHashSet<String> objects = new LinkedHashSet<String>();
		if (selectedSids != null) {
			for (Object sid : selectedSids) {
				if (sid != null && !sid.toString().trim().isEmpty()) {
					objects.add(sid.toString().trim());
				}
			}
		}
		if (!objects.isEmpty()) {
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			for (String guid : objects) {
				Row row = new Row(resultTableName);
				row.set(GENERATION_COLUMN, generationId);
				row.set(OBJECT_COLUMN, guid);
				dataObject.addRow(row);
			}
			CommonUtil.getPersistence().add(dataObject);
		}
		ReportHandler.updateReportGenerationDetails(generationId, 1, description, resultTableName, loginId);
		reportLogger.log(Level.INFO, "Generation {0} of report {1}: {2} objects", new Object[] { generationId, reportId, objects.size() });
		return generationId;
	}
}
