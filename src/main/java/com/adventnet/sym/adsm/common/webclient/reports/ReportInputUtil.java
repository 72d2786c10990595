package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The input components of report forms (ADSMReportInputComponents): per report, its components in
 * order, each with a type (COMPONENT_TYPE, such as DATE_SELECTOR), the name of the screen
 * component that draws it and its data (COMPONENT_DATA, JSON: the texts, the choices and the
 * default value under DEFAULT_VALUE).
 */
public class ReportInputUtil {

	private static Logger reportLogger = Logger.getLogger("ReportLogger");

	private static final String COMPONENTS = "ADSMReportInputComponents";

	/**
	 * The type of the date range picker.
	 */
	public static final int DATE_SELECTOR = 1;

	private static DataObject getComponents(Integer reportId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable(COMPONENTS));
		query.addSelectColumn(Column.getColumn(COMPONENTS, "*"));
		query.setCriteria(new Criteria(Column.getColumn(COMPONENTS, "REPORT_ID"), reportId, QueryConstants.EQUAL));
		query.addSortColumn(new SortColumn(Column.getColumn(COMPONENTS, "PRIORITY"), true));
		return CommonUtil.getPersistence().get(query);
	}

	private static JSONObject toComponent(Row row) {
		JSONObject component = new JSONObject();
		component.put("componentId", row.get("COMPONENT_ID"));
		component.put("componentType", row.get("COMPONENT_TYPE"));
		component.put("name", row.get("COMPONENT_NAME"));
		String data = (String) row.get("COMPONENT_DATA");
		component.put("data", data == null ? new JSONObject() : new JSONObject(data));
		return component;
	}

	public static void fillReportInputs(Integer reportId, JSONObject report) {
		fillReportInputs(reportId, report, null);
	}

	/**
	 * Puts the report's input components into the report's JSON (inputComponents), their texts
	 * in the bundle's language when one is given.
	 */
	public static void fillReportInputs(Integer reportId, JSONObject report, AdventNetResourceBundle rb) {
		JSONArray components = new JSONArray();
		try {
			Iterator it = getComponents(reportId).getRows(COMPONENTS);
			while (it.hasNext()) {
				JSONObject component = toComponent((Row) it.next());
				if (rb != null) {
					localize(component.getJSONObject("data"), rb);
				}
				components.put(component);
			}
		} catch (Exception e) {
			reportLogger.log(Level.SEVERE, "Could not read the inputs of report " + reportId, e);
		}
		report.put("inputComponents", components);
	}

	private static void localize(JSONObject data, AdventNetResourceBundle rb) {
		if (data.has("TITLE")) {
			data.put("TITLE", rb.getString(data.getString("TITLE")));
		}
	}

	/**
	 * The data of the report's first component of that type (empty when it has none).
	 */
	public static JSONObject getComponentSpecificData(int reportId, int componentType, int occurrence) {
		try {
			Iterator it = getComponents(reportId).getRows(COMPONENTS);
			int seen = 0;
			while (it.hasNext()) {
				Row row = (Row) it.next();
				if (Integer.valueOf(componentType).equals(row.get("COMPONENT_TYPE")) && ++seen == occurrence) {
					return toComponent(row).getJSONObject("data");
				}
			}
		} catch (Exception e) {
			reportLogger.log(Level.SEVERE, "Could not read the inputs of report " + reportId, e);
		}
		return new JSONObject();
	}

	/**
	 * Sets each component's value to its default (DEFAULT_VALUE) where it has none yet.
	 */
	public static void fillDefaultConfig(JSONArray inputComponents, int reportId, AdventNetResourceBundle rb) {
		for (int i = 0; i < inputComponents.length(); i++) {
			JSONObject data = inputComponents.getJSONObject(i).getJSONObject("data");
			if (!data.has("value") && data.has("DEFAULT_VALUE")) {
				data.put("value", data.get("DEFAULT_VALUE"));
			}
		}
	}

	public static void fillInputComponentsData(JSONObject details) {
		fillInputComponentsData(details, null);
	}

	/**
	 * Gives each report of the list (reportList, each with reportId) its input components, with
	 * the values it holds (its inputs by component id, under inputValues) or else the defaults.
	 */
	public static void fillInputComponentsData(JSONObject details, AdventNetResourceBundle rb) {
		JSONArray reportList = details.optJSONArray("reportList");
		if (reportList == null) {
			return;
		}
		for (int i = 0; i < reportList.length(); i++) {
			JSONObject report = reportList.getJSONObject(i);
			int reportId = report.getInt("reportId");
			fillReportInputs(reportId, report, rb);
			JSONObject values = report.optJSONObject("inputValues");
			JSONArray components = report.getJSONArray("inputComponents");
			for (int j = 0; j < components.length(); j++) {
				JSONObject component = components.getJSONObject(j);
				String id = String.valueOf(component.get("componentId"));
				if (values != null && values.has(id)) {
					component.getJSONObject("data").put("value", values.get(id));
				}
			}
			fillDefaultConfig(components, reportId, rb);
		}
	}

	/**
	 * The inputs of an advanced report for its scheduler (into reportInputs), and an answer that
	 * tells whether the login may schedule it (isAuthorized).
	 */
	public static JSONObject fillSchAdvancedReportInputs(Integer reportId, JSONObject reportInputs, ADMPAuthObject authObject) {
		fillReportInputs(reportId, reportInputs, null);
		fillDefaultConfig(reportInputs.getJSONArray("inputComponents"), reportId, null);
		JSONObject response = new JSONObject();
		response.put("reportId", reportId);
		response.put("isAuthorized", authObject != null);
		return response;
	}
}
