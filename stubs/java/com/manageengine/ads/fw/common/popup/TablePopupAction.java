/*
 * Stand-in for the vendor framework's table popups: the endpoint of a table popup. The request
 * names the popup (popupName) and carries its data parameters as JSON (popupDataParams) and the
 * page (startIndex, range, sortColumnId, isAscending, searchText). ADSTablePopups names the
 * popup's data source class and, optionally, the class of its request parameters. The answer is
 * {"columns": [...], "tableData": [...], "totalCount": n}.
 */
package com.manageengine.ads.fw.common.popup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.popup.datasource.CommonDataSource;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class TablePopupAction {

	private static Logger logger = Logger.getLogger(TablePopupAction.class.getName());
	private static TablePopupAction instance = null;

	public static synchronized TablePopupAction getInstance() {
		if (instance == null) {
			instance = new TablePopupAction();
		}
		return instance;
	}

	public void getTablePopupData(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String popupName = request.getParameter("popupName");
		DataObject popupDO = DataAccess.get("ADSTablePopups", new Criteria(Column.getColumn("ADSTablePopups", "POPUP_NAME"), popupName, QueryConstants.EQUAL));
		if (popupDO.isEmpty()) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		Row popup = popupDO.getFirstRow("ADSTablePopups");
		PopupHandler popupHandler = new PopupHandler(popupName);
		String dataParams = request.getParameter("popupDataParams");
		JSONObject popupDataParams = new JSONObject(dataParams != null ? dataParams : "{}");
		String paramsClass = (String) popup.get("PARAMS_CLASS");
		TablePopupParams params = paramsClass == null || paramsClass.isEmpty() ? new TablePopupParams(popupDataParams, popupHandler, request)
				: (TablePopupParams) Class.forName(paramsClass.trim()).getConstructor(JSONObject.class, PopupHandler.class, HttpServletRequest.class).newInstance(popupDataParams, popupHandler, request);
		CommonDataSource dataSource = (CommonDataSource) Class.forName(((String) popup.get("DATA_SOURCE_CLASS")).trim()).getConstructor().newInstance();
		dataSource.setPopupReqParams(params);

		ArrayList columns = popupHandler.getColumns();
		String searchText = request.getParameter("searchText");
		int startIndex = request.getParameter("startIndex") != null ? Integer.parseInt(request.getParameter("startIndex")) : -1;
		int range = request.getParameter("range") != null ? Integer.parseInt(request.getParameter("range")) : 0;
		JSONObject result = new JSONObject();
		result.put("columns", new JSONArray(columns));
		result.put("tableData", dataSource.getTableData(startIndex, range, request.getParameter("sortColumnId"), !"false".equalsIgnoreCase(request.getParameter("isAscending")), columns, searchText));
		result.put("totalCount", dataSource.getTotalCount(columns, searchText));
		response.setContentType("application/json");
		response.getWriter().write(result.toString());
		logger.log(Level.FINE, "Table popup {0} served", popupName);
	}
}
