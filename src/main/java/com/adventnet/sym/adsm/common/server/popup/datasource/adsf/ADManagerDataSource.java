/*
 * Serves a popup table of user and contact rows from the general-details tables of one domain, and
 * adds group rows when the action id equals 1053. getTableData and getTotalCount both start from
 * getDataSourceUnionQuery. That method reads APPLICATION_INFO from the popup parameters, splits
 * the requested columns by table and builds one select per table through getObjectSelectQuery.
 * getTableData adds an optional caller sort and page range and turns the rows into JSON.
 * getTotalCount counts the same union through getUnmodifiedQueryCount. popupReqParams comes from
 * the inherited CommonDataSource.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource.adsf;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.template.ADMPTablePopupParams;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.manageengine.ads.fw.common.db.DBHandler;
import com.manageengine.ads.fw.common.db.DBUtil;
import com.manageengine.ads.fw.common.popup.datasource.CommonDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADManagerDataSource extends CommonDataSource{
	
	/**
	 * updateQuery first receives the columns and search text. Whatever criteria it leaves on the
	 * query are then combined with a DOMAIN_NAME match, an IS_DELETED value of 1 and the OU
	 * criteria from OUUtil.
	 */
	private SelectQuery getObjectSelectQuery(String tableName, ArrayList columns, String searchText, String selectedPopupDomainName, Long actionId, ADMPAuthObject authObject) {
		
		Table baseTable = Table.getTable(tableName);
		SelectQuery query = new SelectQueryImpl(baseTable);
		updateQuery(query, columns, searchText);
		Criteria existingCriteria = query.getCriteria();
		Criteria domainCriteria = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), selectedPopupDomainName, 0);
		existingCriteria = domainCriteria.and(existingCriteria);
		Criteria isDeletedCriteria = new Criteria(Column.getColumn(tableName, "IS_DELETED"), 1, 0);
		existingCriteria = existingCriteria.and(isDeletedCriteria);
		Criteria ouCriteria = OUUtil.getOUCriteriaForExludedOus(tableName, selectedPopupDomainName, actionId, authObject);
		existingCriteria = existingCriteria.and(ouCriteria);
		query.setCriteria(existingCriteria);
		
		return query;
	}
	
	public Query getDataSourceUnionQuery(ArrayList columns, String searchText) {

		// The popup names ADMPTablePopupParams as its request class, so the endpoint hands one in.
		ADMPTablePopupParams tablePopupParams = (ADMPTablePopupParams) (Object) popupReqParams;
		JSONObject appInfo = tablePopupParams.getPopupDataParams().getJSONObject("APPLICATION_INFO");
		ADMPAuthObject authObject = tablePopupParams.getAuthObject();
		String domainName = appInfo.getString("domainName");
		Long actionId = appInfo.getLong("actionId");
		// When no popup domain was chosen, the application's own domainName is used.
		String selectedPopupDomainName = appInfo.optString("selectedPopupDomainName", domainName);
		
		ArrayList userGeneralDetailsColumns = new ArrayList();
		ArrayList groupGeneralDetailsColumns = new ArrayList();
		ArrayList contactGeneralDetailsColumns = new ArrayList();
		// Columns are split by TABLE_NAME, ignoring case. Columns from any other table are dropped
		// from every branch of the union.
		Iterator iter = columns.iterator();
		while(iter.hasNext()) {
			HashMap columnDetails = (HashMap)iter.next();
			String tableName = (String)columnDetails.get("TABLE_NAME");
			if(tableName.equalsIgnoreCase("ADSMUserGeneralDetails")) {
				userGeneralDetailsColumns.add(columnDetails);
			} else if(tableName.equalsIgnoreCase("ADSMGroupGeneralDetails")) {
				groupGeneralDetailsColumns.add(columnDetails);
			} else if(tableName.equalsIgnoreCase("ADSMContactGeneralDetails")) {
				contactGeneralDetailsColumns.add(columnDetails);
			}
		}
		
		SelectQuery userQuery = getObjectSelectQuery("ADSMUserGeneralDetails", userGeneralDetailsColumns, searchText, selectedPopupDomainName, actionId, authObject);
		SelectQuery contactQuery = getObjectSelectQuery("ADSMContactGeneralDetails", contactGeneralDetailsColumns, searchText, selectedPopupDomainName, actionId, authObject);
		//User Contact Union Query
		UnionQuery unionAllObjectsQuery = new UnionQueryImpl(userQuery, contactQuery, false);
		// The group branch is built only for this action id; otherwise the group columns collected
		// above go unused.
		if(actionId == 1053L) {
			SelectQuery groupQuery = getObjectSelectQuery("ADSMGroupGeneralDetails", groupGeneralDetailsColumns, searchText, selectedPopupDomainName, actionId, authObject);
			//Group User Contact Union Query
			unionAllObjectsQuery = unionAllObjectsQuery.union(groupQuery, false);
		}
		// FULL_NAME of the user table is the default order of the combined result.
		unionAllObjectsQuery.addSortColumn(new SortColumn(Column.getColumn("ADSMUserGeneralDetails", "FULL_NAME"),true));
		return unionAllObjectsQuery;
	}
	
	public JSONArray getTableData(int startIndex, int numOfObjects, String sortColumnNameId, boolean isAscDesc, ArrayList totalColumns, String searchText) {

		Connection connection = null;
		DataSet dataSet = null;
		JSONArray tableData = new JSONArray();
		try {
			Query query = getDataSourceUnionQuery(totalColumns, searchText);
			// The caller's sort column is looked up by id through the popup handler and added
			// after the FULL_NAME sort already on the query.
			if (sortColumnNameId != null) {
				HashMap<String, Object> columnDetails = popupReqParams.getPopupHandler().getColumnInfo(sortColumnNameId);
				query.addSortColumn(new SortColumn((String) columnDetails.get("TABLE_NAME"), (String) columnDetails.get("COLUMN_NAME"), isAscDesc));
			}
			// A start index of -1 means no paging, so every matching row is returned.
			if (startIndex != -1) {
				query.setRange(new Range(startIndex, numOfObjects));
			}
			RelationalAPI relationalAPI = DBHandler.getRelationalAPI();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			while (dataSet.next()) {
				JSONObject tableRowInfo = new JSONObject();
				for (int index = 0; index < totalColumns.size(); index++) {
					HashMap columnDetail = (HashMap) totalColumns.get(index);
					String columnName = (String) columnDetail.get("COLUMN_NAME");
					// Null values are stored as "-" so every row carries every configured column.
					tableRowInfo.put(columnName,dataSet.getValue(columnName) == null ? "-" :(Object) dataSet.getValue(columnName));
				}
				tableData.put(tableRowInfo);
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		} finally {
			// Always closes the dataset and connection, even when the query fails.
			DBUtil.safeClose((ResultSet) null, dataSet, (Statement) null, (PreparedStatement) null, connection);
		}
		return tableData;
	}
	
	public Long getTotalCount(ArrayList viewColumns, String searchText) {

		Long count = 0L;
		try {
			// Counts the same union that getTableData pages through, without the caller sort or
			// range; it returns 0 on any failure.
			Query query = getDataSourceUnionQuery(viewColumns, searchText);
			count =	(long) getUnmodifiedQueryCount(query);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		return count;
	}
	
	/**
	 * Counts the rows of any query by wrapping it as the derived table COUNT_TABLE and selecting
	 * COUNT(*) over it. It returns 0 when it fails or when no row comes back.
	 */
	public static int getUnmodifiedQueryCount(Query query) {

		int count = 0;
		DataSet dataSet = null;
		Connection connection = null;
		try {

			// The clone lets sort columns be stripped without changing the caller's query, which
			// getTableData-style callers may still execute.
			Query select = (Query) query.clone();
			List list = select.getSortColumns();
			Iterator<SortColumn> iterator = list.iterator();
			while (iterator.hasNext()) {
				SortColumn sortColumn = iterator.next();
				select.removeSortColumn(sortColumn);
			}
			DerivedTable derivedTable = new DerivedTable("COUNT_TABLE", select);
			RelationalAPI relationalAPI = DBHandler.getRelationalAPI();
			connection = relationalAPI.getConnection();
			SelectQuery sq = new SelectQueryImpl(derivedTable);
			Column countColumn = new Column((String) null, "*");
			countColumn.setColumnAlias("COUNT_COLUMN");
			sq.addSelectColumn(countColumn.count());
			// The SQL is generated from the adapter's generator and passed explicitly with the
			// query.
			String sqlString = relationalAPI.getDBAdapter().getSQLGenerator().getSQLForSelect(sq);
			dataSet = relationalAPI.executeQuery(sq, connection, sqlString);
			if (dataSet.next()) {
				// The single count value is read from the first column and cast to Integer.
				count = (Integer) dataSet.getValue(1);
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		} finally {
			DBUtil.safeClose((ResultSet) null, dataSet, (Statement) null, (PreparedStatement) null, connection);
		}
		return count;
	}
}
