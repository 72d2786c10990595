/*
 * Stand-in for the vendor framework's table popups: the columns of one popup, read from
 * ADSTablePopupColumns (POPUP_NAME, COLUMN_ID, TABLE_NAME, COLUMN_NAME, DISPLAY_NAME, PRIORITY).
 */
package com.manageengine.ads.fw.common.popup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class PopupHandler {

	private ArrayList<HashMap<String, Object>> columns = new ArrayList<HashMap<String, Object>>();

	public PopupHandler(String popupName) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSTablePopupColumns"));
		query.addSelectColumn(Column.getColumn("ADSTablePopupColumns", "*"));
		query.setCriteria(new Criteria(Column.getColumn("ADSTablePopupColumns", "POPUP_NAME"), popupName, QueryConstants.EQUAL));
		query.addSortColumn(new SortColumn(Column.getColumn("ADSTablePopupColumns", "PRIORITY"), true));
		DataObject dataObject = DataAccess.get(query);
		Iterator it = dataObject.getRows("ADSTablePopupColumns");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			HashMap<String, Object> column = new HashMap<String, Object>();
			for (String name : row.getColumns()) {
				if (row.get(name) != null) {
					column.put(name, row.get(name));
				}
			}
			columns.add(column);
		}
	}

	/**
	 * The popup's columns in their order, each by column name of ADSTablePopupColumns.
	 */
	public ArrayList<HashMap<String, Object>> getColumns() {
		return columns;
	}

	/**
	 * The column with that COLUMN_ID, or null.
	 */
	public HashMap<String, Object> getColumnInfo(String columnId) {
		for (HashMap<String, Object> column : columns) {
			if (String.valueOf(column.get("COLUMN_ID")).equals(columnId)) {
				return column;
			}
		}
		return null;
	}
}
