/*
 * Stand-in for the vendor framework's table popups: the base of a product's table popup data
 * source, which the popup endpoint (TablePopupAction) gives the request and asks for one page and
 * the total count.
 */
package com.manageengine.ads.fw.common.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.manageengine.ads.fw.common.popup.TablePopupParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public abstract class CommonDataSource {

	protected TablePopupParams popupReqParams;

	public void setPopupReqParams(TablePopupParams popupReqParams) {
		this.popupReqParams = popupReqParams;
	}

	/**
	 * One page of rows (column name to value); a start index of -1 asks for every row.
	 */
	public abstract JSONArray getTableData(int startIndex, int numOfObjects, String sortColumnNameId, boolean isAscDesc, ArrayList totalColumns, String searchText);

	public abstract Long getTotalCount(ArrayList viewColumns, String searchText);

	/**
	 * Selects the given columns (each a map with TABLE_NAME and COLUMN_NAME), under their column
	 * names, and keeps the rows where any of them contains the search text.
	 */
	protected void updateQuery(SelectQuery query, ArrayList columns, String searchText) {
		Criteria search = null;
		for (Object item : columns) {
			HashMap column = (HashMap) item;
			Column selectColumn = Column.getColumn((String) column.get("TABLE_NAME"), (String) column.get("COLUMN_NAME"));
			selectColumn.setColumnAlias((String) column.get("COLUMN_NAME"));
			query.addSelectColumn(selectColumn);
			if (searchText != null && !searchText.isEmpty()) {
				Criteria contains = new Criteria(Column.getColumn((String) column.get("TABLE_NAME"), (String) column.get("COLUMN_NAME")), searchText, QueryConstants.CONTAINS);
				search = search == null ? contains : search.or(contains);
			}
		}
		if (search != null) {
			query.setCriteria(search);
		}
	}
}
