package com.adventnet.sym.adsm.common.server.reports;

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
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A report named in ADSMReports.CLASS_NAME, as the result readers see it: the rows of one
 * generation, read from the report's result table joined to its base table (the result table's
 * tableKey column matches the base table's) and to the tables of the other columns shown (on
 * UNIQUE_ID). Each row maps attribute ids to values.
 */
public class ReportTask {

	protected static Logger reportLogger = Logger.getLogger("ReportLogger");

	protected Integer reportId = null;
	protected String baseTableName = null;
	protected String resultTableName = null;
	protected String title = null;
	protected String onClickText = null;
	protected Long generationId = null;
	/**
	 * The column that ties a result row to its object in the base table.
	 */
	protected String tableKey = "OBJECT_GUID";
	/**
	 * The column of the rows that spread one object's multi-valued attributes over several rows.
	 */
	protected String tempTableKey = "OBJECT_GUID";

	/**
	 * Takes the report's settings from its ADSMReports row.
	 */
	public void init(Row r) {
		reportId = (Integer) r.get("REPORT_ID");
		baseTableName = (String) r.get("BASE_TABLE_NAME");
		resultTableName = (String) r.get("RESULT_TABLE_NAME");
		title = (String) r.get("REPORT_NAME");
		onClickText = (String) r.get("ONCLICK_TEXT");
	}

	public void setGenerationId(long generationId) {
		this.generationId = generationId;
	}

	public void setOnClickText(String onClickText) {
		this.onClickText = onClickText;
	}

	/**
	 * A report that filters its scheduled results further adds its criteria here; by default the
	 * criteria stay as they are.
	 */
	public Criteria getScheduledReportFilterCriteria(Criteria criteria, ReportFilterConfig reportFilterConfig, ArrayList tableNames) {
		return criteria;
	}

	/**
	 * One page of the generation's rows: startIndex counts from 1, and a range below 1 reads every
	 * row. The rows are sorted on the column of sortProp, when given.
	 */
	public ArrayList getRows(ArrayList attributeList, Properties sortProp, boolean isAscending, int startIndex, int range, Hashtable multipleValuesSids, Criteria criteria, Criteria filterCriteria, ArrayList tableNames, ReportFilterConfig reportFilterConfig) {
		ArrayList rows = new ArrayList();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			SelectQuery query = getResultQuery(attributeList, criteria, filterCriteria, tableNames);
			for (Object attribute : attributeList) {
				Properties attributeProps = (Properties) attribute;
				Column column = Column.getColumn(attributeProps.getProperty("TABLE_NAME"), attributeProps.getProperty("ATTRIB_COLUMN_NAME"));
				column.setColumnAlias("C_" + attributeProps.get("ATTRIB_ID"));
				query.addSelectColumn(column);
			}
			if (sortProp != null) {
				query.addSortColumn(new SortColumn(Column.getColumn(sortProp.getProperty("TABLE_NAME"), sortProp.getProperty("ATTRIB_COLUMN_NAME")), isAscending));
			}
			if (range > 0) {
				query.setRange(new Range(startIndex, range));
			}
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			while (dataSet.next()) {
				Hashtable row = new Hashtable();
				for (Object attribute : attributeList) {
					Integer attributeId = (Integer) ((Properties) attribute).get("ATTRIB_ID");
					Object value = dataSet.getValue("C_" + attributeId);
					row.put(attributeId, value != null ? value : "-");
				}
				rows.add(row);
			}
		} catch (Exception e) {
			reportLogger.log(Level.SEVERE, "Could not read the rows of report " + reportId, e);
			throw new RuntimeException("Could not read the rows of report " + reportId, e);
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return rows;
	}

	/**
	 * Counts the generation's rows that getRows pages through with the same criteria.
	 */
	public SelectQuery getCountSQ(Criteria criteria, ArrayList tableNames, ReportFilterConfig reportFilterConfig) {
		SelectQuery query = getResultQuery(new ArrayList(), null, criteria, tableNames);
		query.addSelectColumn(Column.getColumn(resultTableName, tableKey).count());
		return query;
	}

	/**
	 * Turns the stored values of the rows into the text shown: boolean values become the yes or
	 * no text of the bundle.
	 */
	public void getCustomizedSingleValues(ArrayList attributeList, ArrayList rows, Long loginId, AdventNetResourceBundle rb) {
		for (Object row : rows) {
			Hashtable values = (Hashtable) row;
			for (Object key : new ArrayList(values.keySet())) {
				Object value = values.get(key);
				if (value instanceof Boolean) {
					values.put(key, rb.getString((Boolean) value ? "admp.deleg.hdt_deleg.hdt_export.yes" : "admp.deleg.hdt_deleg.hdt_export.no"));
				}
			}
		}
	}

	/**
	 * The result table of the generation joined to the base table, and to each other table that
	 * the attributes or the criteria name.
	 */
	protected SelectQuery getResultQuery(ArrayList attributeList, Criteria criteria, Criteria filterCriteria, ArrayList tableNames) {
		SelectQuery query = new SelectQueryImpl(Table.getTable(resultTableName));
		query.addJoin(new Join(resultTableName, baseTableName, new String[]{tableKey}, new String[]{tableKey}, Join.INNER_JOIN));
		ArrayList<String> joined = new ArrayList<String>();
		joined.add(resultTableName.toLowerCase());
		joined.add(baseTableName.toLowerCase());
		ArrayList<String> otherTables = new ArrayList<String>();
		for (Object attribute : attributeList) {
			otherTables.add(((Properties) attribute).getProperty("TABLE_NAME"));
		}
		if (tableNames != null) {
			otherTables.addAll(tableNames);
		}
		for (String table : otherTables) {
			if (table != null && !joined.contains(table.toLowerCase())) {
				joined.add(table.toLowerCase());
				query.addJoin(new Join(baseTableName, table, new String[]{"UNIQUE_ID"}, new String[]{"UNIQUE_ID"}, Join.LEFT_JOIN));
			}
		}
		Criteria queryCriteria = new Criteria(Column.getColumn(resultTableName, "REPORT_GENERATION_ID"), generationId, QueryConstants.EQUAL);
		if (criteria != null) {
			queryCriteria = queryCriteria.and(criteria);
		}
		if (filterCriteria != null) {
			queryCriteria = queryCriteria.and(filterCriteria);
		}
		query.setCriteria(queryCriteria);
		return query;
	}
}
