/*
 * Builds and runs one query for a result view page and keeps its rows and the total match count.
 * initDataSource first assembles the query: the base table from the view's configuration, a left
 * join on UNIQUE_ID for each further table that holds a view column, a domain filter and the
 * search filter. It then counts the matches from a copy of that query. For a count-only call it
 * stops there; otherwise it adds the columns, applies the page range and reads the rows into
 * tableData, where getTableData and getTotalResultCount read them after the call.
 */
package com.adventnet.sym.adsm.common.server.resultview;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/**
 * A result view read as a table: the synced rows of the view's base table
 * (ADSMRVCDataConfiguration.BASE_TABLE_NAME) in the view's domain, with the report's view columns
 * (joined from their tables on UNIQUE_ID), narrowed by the search of the request (column name to
 * text, matched as the request's match criteria says), one page at a time. Each row maps the
 * attribute ids to their values as text.
 */
public class TableDataSource extends DataSource {

	/**
	 * Rows added by initDataSource, one HashMap per row from attribute id (Integer) to value text;
	 * a second call adds to the rows of the first.
	 */
	private ArrayList tableData = new ArrayList();
	private Long totalResultCount = 0L;

	public TableDataSource(String domainName) {
		super(domainName);
	}

	@Override
	public void initDataSource(AdventNetResourceBundle rb, RVReqParams reqParams, DataObject rvcDataObject, boolean isExport, boolean isCountOnly) throws Exception {
		super.initDataSource(rb, reqParams, rvcDataObject, isExport, isCountOnly);
		// Only the first configuration row is read, so the caller must pass a DataObject holding
		// this view's configuration.
		String baseTable = (String) rvcDataObject.getFirstRow("ADSMRVCDataConfiguration").get("BASE_TABLE_NAME");
		ArrayList attributes = ReportAttributeHandler.getInstance().getViewColumn(reqParams.getReportId(), reqParams.getLoginId());
		SelectQuery query = new SelectQueryImpl(Table.getTable(baseTable));
		// Table names kept in lower case so each table is joined once, whatever its case in the
		// attribute rows; the base table is listed first, so its own columns add no join.
		ArrayList<String> joined = new ArrayList<String>();
		joined.add(baseTable.toLowerCase());
		for (Object attribute : attributes) {
			String table = ((Properties) attribute).getProperty("TABLE_NAME");
			if (!joined.contains(table.toLowerCase())) {
				joined.add(table.toLowerCase());
				query.addJoin(new Join(baseTable, table, new String[]{"UNIQUE_ID"}, new String[]{"UNIQUE_ID"}, Join.LEFT_JOIN));
			}
		}
		// A null or empty domain name leaves the domain filter out, so rows of every domain match.
		Criteria criteria = domainName == null || domainName.isEmpty() ? null : new Criteria(Column.getColumn(baseTable, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
		Criteria search = null;
		for (Object attribute : attributes) {
			Properties props = (Properties) attribute;
			String column = props.getProperty("ATTRIB_COLUMN_NAME");
			String text = reqParams.getSearchStringJson().optString(column, "");
			if (text.isEmpty() || "*".equals(text)) {
				continue;
			}
			Criteria match = new Criteria(Column.getColumn(props.getProperty("TABLE_NAME"), column), text, QueryConstants.CONTAINS);
			// For example, with {"NAME":"ab","MAIL":"x"} and match criteria "OR", a row matches
			// when NAME contains "ab" or MAIL contains "x"; the whole search is then ANDed with
			// the domain filter.
			search = search == null ? match : ("AND".equalsIgnoreCase(reqParams.getMatchCriteria()) ? search.and(match) : search.or(match));
		}
		if (search != null) {
			criteria = criteria == null ? search : criteria.and(search);
		}
		query.setCriteria(criteria);

		// The copy is taken before any select column is added, so the count query selects only the
		// count of UNIQUE_ID over the same joins and filters. The count runs even when only the
		// count is wanted.
		SelectQuery countQuery = (SelectQuery) query.clone();
		countQuery.addSelectColumn(Column.getColumn(baseTable, "UNIQUE_ID").count());
		totalResultCount = (long) DBUtil.getCount(countQuery);
		if (isCountOnly) {
			return;
		}
		for (Object attribute : attributes) {
			Properties props = (Properties) attribute;
			Column column = Column.getColumn(props.getProperty("TABLE_NAME"), props.getProperty("ATTRIB_COLUMN_NAME"));
			// The alias C_<attribute id> lets each value be read back by attribute id, even when
			// two joined tables have columns of the same name.
			column.setColumnAlias("C_" + props.get("ATTRIB_ID"));
			query.addSelectColumn(column);
		}
		// An export reads every matching row, ignoring the page.
		if (!isExport && reqParams.getRange() != null && reqParams.getRange() > 0) {
			query.setRange(new Range(reqParams.getFromIndex(), reqParams.getRange()));
		}
		Connection connection = null;
		DataSet dataSet = null;
		try {
			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
			while (dataSet.next()) {
				HashMap row = new HashMap();
				for (Object attribute : attributes) {
					Integer attributeId = (Integer) ((Properties) attribute).get("ATTRIB_ID");
					Object value = dataSet.getValue("C_" + attributeId);
					// A null column value is stored as "-", so every row has an entry for every
					// view column.
					row.put(attributeId, value == null ? "-" : value.toString());
				}
				tableData.add(row);
			}
		} finally {
			// The data set and connection are closed even when the query or reading throws.
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
	}

	public ArrayList getTableData() {
		return tableData;
	}

	public Long getTotalResultCount() {
		return totalResultCount;
	}
}
