package com.adventnet.sym.adsm.common.server.resultview;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The result view configurations (ADSMRVCDataConfiguration): per report and object type, the
 * view, its data source class and its base table.
 */
public class ResultViewDataHandler {

	private static final String TABLE = "ADSMRVCDataConfiguration";

	/**
	 * The configurations of the report, of the given object types when any are given.
	 */
	public static DataObject getRVCDataObject(Integer reportId, ArrayList objectIds) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn(TABLE, "REPORT_ID"), reportId, QueryConstants.EQUAL);
		if (objectIds != null && !objectIds.isEmpty()) {
			criteria = criteria.and(new Criteria(Column.getColumn(TABLE, "OBJECT_ID"), objectIds.toArray(), QueryConstants.IN));
		}
		return getRVCDataObject(criteria);
	}

	public static DataObject getRVCDataObject(Criteria criteria) throws Exception {
		return CommonUtil.getPersistence().get(TABLE, criteria);
	}

	/**
	 * The view a screen draws: the configuration and the columns the login sees in it (attribute
	 * id, display text, column name).
	 */
	public static JSONObject getRVCConfigJson(int viewModelId, Integer rvcId, Object viewDetails, DataObject rvcDataObject, AdventNetResourceBundle rb, Long loginId) throws Exception {
		JSONObject config = new JSONObject();
		config.put("rvcId", rvcId);
		config.put("viewModelId", viewModelId);
		Row row = rvcDataObject.getRow(TABLE, new Criteria(Column.getColumn(TABLE, "RVC_ID"), rvcId, QueryConstants.EQUAL));
		if (row == null) {
			return config;
		}
		Integer reportId = (Integer) row.get("REPORT_ID");
		config.put("reportId", reportId);
		config.put("baseTableName", row.get("BASE_TABLE_NAME"));
		JSONArray columns = new JSONArray();
		for (Object attribute : ReportAttributeHandler.getInstance().getViewColumn(reportId, loginId)) {
			Properties props = (Properties) attribute;
			JSONObject column = new JSONObject();
			column.put("attribId", props.get("ATTRIB_ID"));
			column.put("columnName", props.getProperty("ATTRIB_COLUMN_NAME"));
			column.put("displayName", rb.getString(props.getProperty("ATTRIB_DISPLAY_NAME", props.getProperty("ATTRIB_LDAP_NAME"))));
			columns.put(column);
		}
		config.put("columns", columns);
		return config;
	}
}
