package com.adventnet.sym.adsm.common.webclient.graphs;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns the description of a graph into the chart configuration the screens draw: the chart type
 * (gtype), the title (graph_title), the axis title (axis_title), a time axis when isDateTime is
 * set, and one series of the data points (data).
 */
public class GraphGenerator {

	public JSONObject generateGraph(JSONObject graphData) {
		JSONObject chart = new JSONObject();
		chart.put("chart", new JSONObject().put("type", graphData.optString("gtype", "line")));
		chart.put("title", new JSONObject().put("text", graphData.optString("graph_title", "")));
		JSONObject xAxis = new JSONObject();
		if (graphData.optBoolean("isDateTime", false)) {
			xAxis.put("type", "datetime");
		}
		chart.put("xAxis", xAxis);
		chart.put("yAxis", new JSONObject().put("title", new JSONObject().put("text", graphData.optString("axis_title", ""))));
		JSONObject series = new JSONObject();
		series.put("name", graphData.optString("axis_title", ""));
		series.put("data", graphData.optJSONArray("data") != null ? graphData.getJSONArray("data") : new JSONArray());
		chart.put("series", new JSONArray().put(series));
		if (graphData.optBoolean("graphChartForRisk", false)) {
			chart.put("isRiskChart", true);
		}
		return chart;
	}
}
