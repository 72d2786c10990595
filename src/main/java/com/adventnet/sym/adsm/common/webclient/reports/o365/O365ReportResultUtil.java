/*
 * Reads the runs and rows of the Microsoft 365 reports through the persistence layer.
 * getReportGenerationDetailsForOMP queries the generations table once per report id, keeps only
 * its newest row, and turns that row's status and time into a JSON entry keyed by the report id.
 * getO365ReportExportRows builds one select on the base table, left-joins every other table that
 * its attributes or filters read, and turns each result row into a Hashtable keyed by attribute
 * id. Both methods log any failure and return what they had gathered up to that point.
 */
package com.adventnet.sym.adsm.common.webclient.reports.o365;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The results of the Microsoft 365 reports: their generations (O365ReportGenerationDetails, per
 * report and linked tenant domain) and their rows (the report's base table).
 */
public class O365ReportResultUtil {

	private static Logger reportLogger = Logger.getLogger("ReportLogger");

	/**
	 * The generations table name, used for the table and for every column of the query below.
	 */
	private static final String GENERATIONS = "O365ReportGenerationDetails";

	/**
	 * For each of the reports that has run in the tenant, its latest run: whether it has results
	 * (isResultAvailable), whether it is still running (isReportRunning) and when it ran
	 * (genTime, in the login's date format).
	 */
	public static Hashtable<Long, JSONObject> getReportGenerationDetailsForOMP(ArrayList<Long> reportIds, Long waadDomainId, Long loginId, AdventNetResourceBundle rb) {
		// A report with no run in the domain gets no entry, and a failure part way returns only
		// the reports read so far, so callers must treat a missing key as no run.
		Hashtable<Long, JSONObject> details = new Hashtable<Long, JSONObject>();
		try {
			for (Long reportId : reportIds) {
				SelectQuery query = new SelectQueryImpl(Table.getTable(GENERATIONS));
				query.addSelectColumn(Column.getColumn(GENERATIONS, "*"));
				Criteria criteria = new Criteria(Column.getColumn(GENERATIONS, "REPORT_ID"), reportId, QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn(GENERATIONS, "WAAD_DOMAIN_ID"), waadDomainId, QueryConstants.EQUAL));
				query.setCriteria(criteria);
				// Sorting on GENERATION_ID in descending order and keeping a range of one row
				// leaves only the run with the highest id.
				query.addSortColumn(new SortColumn(Column.getColumn(GENERATIONS, "GENERATION_ID"), false));
				query.setRange(new Range(1, 1));
				DataObject dataObject = CommonUtil.getPersistence().get(query);
				if (dataObject.isEmpty()) {
					continue;
				}
				Row row = dataObject.getFirstRow(GENERATIONS);
				JSONObject generation = new JSONObject();
				// Status 1 sets isResultAvailable to true and status 0 adds isReportRunning; any
				// other status, null included, gives isResultAvailable false and no
				// isReportRunning key.
				Integer status = (Integer) row.get("STATUS");
				generation.put("isResultAvailable", Integer.valueOf(1).equals(status));
				if (Integer.valueOf(0).equals(status)) {
					generation.put("isReportRunning", true);
				}
				// The stored value is read as milliseconds since the epoch; a null time leaves
				// genTime out of the entry.
				Long time = (Long) row.get("GENERATED_TIME");
				if (time != null) {
					generation.put("genTime", DateTimeUtil.getDateFormat(loginId).format(new Date(time)));
				}
				details.put(reportId, generation);
			}
		} catch (Exception e) {
			reportLogger.log(Level.SEVERE, "Could not read the Microsoft 365 report runs", e);
		}
		return details;
	}

	/**
	 * One page of the report's rows in the tenant domain: the columns (attributes) of interest of
	 * the base table and the tables they come from (joined on OBJECT_ID), meeting the criteria,
	 * sorted on the menu's attribute. Each row maps the attribute ids to their values.
	 */
	public static ArrayList getO365ReportExportRows(Long loginId, String domainName, Integer reportId, String baseTableName, ArrayList attributes, Properties sortProp, boolean isAscending, int startIndex, int range, Hashtable multipleValuesSids, Criteria reportFilterCriteria, Criteria columnSearchCriteria, Criteria dbFilterCriteria, ArrayList screenColumnNames, ArrayList reportFilterTableNames, Criteria additionalCriteria, String theme) {
		ArrayList rows = new ArrayList();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));
			// Table names are kept in lower case, so each table, the base table included, is
			// joined only once whatever its case; attributes from "O365User" and "o365user" give a
			// single join.
			ArrayList<String> joined = new ArrayList<String>();
			joined.add(baseTableName.toLowerCase());
			ArrayList<String> tables = new ArrayList<String>();
			for (Object attribute : attributes) {
				tables.add(((Properties) attribute).getProperty("TABLE_NAME"));
			}
			// The filter tables are joined too, so the criteria can read their columns even when
			// no shown attribute comes from them.
			if (reportFilterTableNames != null) {
				tables.addAll(reportFilterTableNames);
			}
			for (String table : tables) {
				// An attribute with no TABLE_NAME adds no join.
				if (table != null && !joined.contains(table.toLowerCase())) {
					joined.add(table.toLowerCase());
					query.addJoin(new Join(baseTableName, table, new String[]{"OBJECT_ID"}, new String[]{"OBJECT_ID"}, Join.LEFT_JOIN));
				}
			}
			Criteria criteria = null;
			// The criteria that are present are joined with AND in this order; when all four are
			// null the criteria stays null.
			for (Criteria part : new Criteria[]{reportFilterCriteria, columnSearchCriteria, dbFilterCriteria, additionalCriteria}) {
				if (part != null) {
					criteria = criteria == null ? part : criteria.and(part);
				}
			}
			query.setCriteria(criteria);
			for (Object attribute : attributes) {
				Properties props = (Properties) attribute;
				Column column = Column.getColumn(props.getProperty("TABLE_NAME"), props.getProperty("ATTRIB_COLUMN_NAME"));
				// The alias C_<attribute id> lets the read loop fetch each value by attribute id,
				// and it keeps two attributes with the same column name in different tables apart.
				column.setColumnAlias("C_" + props.get("ATTRIB_ID"));
				query.addSelectColumn(column);
			}
			if (sortProp != null) {
				query.addSortColumn(new SortColumn(Column.getColumn(sortProp.getProperty("TABLE_NAME"), sortProp.getProperty("ATTRIB_COLUMN_NAME")), isAscending));
			}
			// A range of zero or less sets no range, so the query is not paged.
			if (range > 0) {
				query.setRange(new Range(startIndex, range));
			}
			// The data set and connection are closed in the finally block, on failure as well.
			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
			while (dataSet.next()) {
				Hashtable row = new Hashtable();
				for (Object attribute : attributes) {
					Integer attributeId = (Integer) ((Properties) attribute).get("ATTRIB_ID");
					Object value = dataSet.getValue("C_" + attributeId);
					// A null value is stored as "-", so every attribute has a key in each row.
					row.put(attributeId, value == null ? "-" : value);
				}
				rows.add(row);
			}
		} catch (Exception e) {
			reportLogger.log(Level.SEVERE, "Could not read the rows of report " + reportId, e);
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return rows;
	}
}
