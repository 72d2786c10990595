package com.adventnet.sym.adsm.common.server.ziaassistant;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.queryparser.SqlParser;
import com.adventnet.sym.adsm.common.server.ziaassistant.utils.NLPReportUtil;

import java.sql.Connection;

import net.sf.jsqlparser.JSQLParserException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the SQL that the assistant's model wrote, as the technician may see it: the query is parsed
 * into a SelectQuery and, on a table of directory objects, narrowed to the live objects
 * (NLPReportUtil.getDeleteCriteri) in the OUs delegated to the technician for the assistant
 * (NLPReportUtil.getOUCriteria).
 */
public class QueryProcessor {

	public static SelectQuery getSelectQuery(ADMPAuthObject authObject, String sqlQuery) throws JSQLParserException {
		SelectQuery selectQuery = (SelectQuery) SqlParser.parseQuery(sqlQuery);
		Table baseTable = selectQuery.getTableList().get(0);
		Criteria deleteCriteria = NLPReportUtil.getDeleteCriteri(baseTable.getTableName(), baseTable.getTableAlias());
		if (deleteCriteria != null) {
			Criteria criteria = selectQuery.getCriteria();
			Criteria ouCriteria = NLPReportUtil.getOUCriteria(baseTable.getTableAlias(), criteria, authObject);
			criteria = criteria == null ? deleteCriteria : criteria.and(deleteCriteria);
			if (ouCriteria != null) {
				criteria = criteria.and(ouCriteria);
			}
			selectQuery.setCriteria(criteria);
		}
		return selectQuery;
	}

	/** The query of the number of rows the select gives (of groups, when it groups). */
	public static SelectQuery getSelectCountQuery(SelectQuery selectQuery) {
		SelectQuery countQuery = (SelectQuery) selectQuery.clone();
		Column counted = Column.getColumn(null, "*");
		if (countQuery.getGroupByClause() != null && !countQuery.getGroupByClause().getGroupByColumns().isEmpty()) {
			counted = (Column) countQuery.getGroupByClause().getGroupByColumns().get(0).clone();
			counted = counted.distinct();
			countQuery.setGroupByClause(null);
		} else if (countQuery.isDistinct() && !countQuery.getSelectColumns().isEmpty()) {
			counted = ((Column) countQuery.getSelectColumns().get(0).clone()).distinct();
		}
		countQuery.setDistinct(false);
		while (!countQuery.getSelectColumns().isEmpty()) {
			countQuery.removeSelectColumn(0);
		}
		for (SortColumn sortColumn : countQuery.getSortColumns()) {
			countQuery.removeSortColumn(sortColumn);
		}
		countQuery.setRange(null);
		countQuery.addSelectColumn(counted.count());
		return countQuery;
	}

	/** The rows of the select, each as {column alias: value}. */
	public static JSONArray getTableData(SelectQuery selectQuery, ADMPAuthObject authObject) throws Exception {
		JSONArray rows = new JSONArray();
		try (Connection connection = RelationalAPI.getInstance().getConnection(); DataSet dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection)) {
			int columns = dataSet.getColumnCount();
			while (dataSet.next()) {
				JSONObject row = new JSONObject();
				for (int i = 1; i <= columns; i++) {
					Object value = dataSet.getValue(i);
					row.put(dataSet.getColumnName(i), value == null ? JSONObject.NULL : value);
				}
				rows.put(row);
			}
		}
		return rows;
	}
}
