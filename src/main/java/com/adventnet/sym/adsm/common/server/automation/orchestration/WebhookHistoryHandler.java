/*
 * Serves the webhook history screen from the rows that WebhookHandler.addWebhookAudit writes: a
 * column list, a filtered count, one page of rows and one call's stored details. The count and the
 * page share one criteria builder, so the count always matches the rows the filters select. The
 * stored status is turned into localised success or failure text in both the page and the details.
 */
package com.adventnet.sym.adsm.common.server.automation.orchestration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the history of webhook calls (ADSMWebhookAudit) for the webhook history screen. The rows
 * are filtered by params: fromTime/toTime (milliseconds, on START_TIME) and searchText (in the
 * webhook name), sorted by sortCol/sortingOrder and paged by startIndex/range.
 */
public class WebhookHistoryHandler {

	private static final String TABLE = OrchestrationConstants.WEBHOOK_HISTORY_TABLE;
	/**
	 * Pairs each column name with the resource key of its header. The order gives both the
	 * screen's column order and the fields copied into each row.
	 */
	private static final String[][] COLUMNS = {
			{ OrchestrationConstants.WEBHOOK_AUDIT_TIME, "admp.webhook.history.start_time" },
			{ OrchestrationConstants.WEBHOOK_NAME_COL, "admp.auto.mgmt_profile.webhook_template.webhook" },
			{ OrchestrationConstants.ORCHESTRATION_TEMPLATE_COL, "admp.auto.mgmt_profile.orchestration_template" },
			{ OrchestrationConstants.OBJECT_NAME_COL, "admp.common.text.object_name" },
			{ OrchestrationConstants.OBJECT_TYPE_COL, "admp.common.text.object_type" },
			{ OrchestrationConstants.WEBHOOK_HISTORY_STATUS, "admp.common.text.status" } };

	public static JSONArray getColumnList(Long loginId, AdventNetResourceBundle rb) {
		JSONArray columns = new JSONArray();
		for (String[] column : COLUMNS) {
			// Every column is offered as sortable.
			columns.put(new JSONObject().put("columnName", column[0]).put("columnDispName", rb.getString(column[1])).put("IS_SORT", true));
		}
		return columns;
	}

	/**
	 * Returns null when no filter is given, which selects the whole table. Each filter present is
	 * ANDed with the others, and fromTime and toTime are compared with the start time column.
	 * searchText is wrapped in "*", so "sync" becomes "*sync*" and matches names that contain it.
	 */
	private static Criteria criteria(JSONObject params) {
		Criteria criteria = null;
		if (params.has("fromTime")) {
			criteria = new Criteria(Column.getColumn(TABLE, OrchestrationConstants.WEBHOOK_AUDIT_TIME), params.getLong("fromTime"), 5);
		}
		if (params.has("toTime")) {
			Criteria to = new Criteria(Column.getColumn(TABLE, OrchestrationConstants.WEBHOOK_AUDIT_TIME), params.getLong("toTime"), 7);
			criteria = criteria == null ? to : criteria.and(to);
		}
		String searchText = params.optString("searchText", "");
		if (!searchText.isEmpty()) {
			Criteria search = new Criteria(Column.getColumn(TABLE, OrchestrationConstants.WEBHOOK_NAME_COL), "*" + searchText + "*", 2);
			criteria = criteria == null ? search : criteria.and(search);
		}
		return criteria;
	}

	public static long getWebhookHistoryCount(JSONObject params) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable(TABLE));
		// Only the id column is fetched; the count is the number of matching rows loaded.
		query.addSelectColumn(Column.getColumn(TABLE, OrchestrationConstants.WEBHOOK_AUDIT_ID));
		query.setCriteria(criteria(params));
		return CommonUtil.getPersistence().get(query).size(TABLE);
	}

	public static JSONArray getWebhookHistoryRows(JSONObject params, Long loginId, AdventNetResourceBundle rb) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable(TABLE));
		query.addSelectColumn(Column.getColumn(TABLE, "*"));
		query.setCriteria(criteria(params));
		// Sorts on sortCol, defaulting to the start time column. sortingOrder is the sort flag and
		// is false when absent.
		query.addSortColumn(new SortColumn(Column.getColumn(TABLE, params.optString("sortCol", OrchestrationConstants.WEBHOOK_AUDIT_TIME)), params.optBoolean("sortingOrder", false)));
		// Pages with startIndex and range, which default to 1 and 25.
		query.setRange(new Range(params.optInt("startIndex", 1), params.optInt("range", 25)));
		DataObject dataObject = CommonUtil.getPersistence().get(query);
		JSONArray rows = new JSONArray();
		Iterator iterator = dataObject.getRows(TABLE);
		while (iterator.hasNext()) {
			Row row = (Row) iterator.next();
			JSONObject item = new JSONObject();
			// The id is included so a row can later be opened with getWebhookHistoryDetails.
			item.put(OrchestrationConstants.WEBHOOK_AUDIT_ID, row.get(OrchestrationConstants.WEBHOOK_AUDIT_ID));
			for (String[] column : COLUMNS) {
				item.put(column[0], row.get(column[0]));
			}
			// Replaces the raw status copied above with its display text.
			item.put(OrchestrationConstants.WEBHOOK_HISTORY_STATUS, statusText(row.get(OrchestrationConstants.WEBHOOK_HISTORY_STATUS), rb));
			rows.put(item);
		}
		return rows;
	}

	public static JSONObject getWebhookHistoryDetails(Long auditId, AdventNetResourceBundle rb) throws Exception {
		DataObject dataObject = CommonUtil.getPersistence().get(TABLE, new Criteria(Column.getColumn(TABLE, OrchestrationConstants.WEBHOOK_AUDIT_ID), auditId, 0));
		// An unknown id gives an empty object rather than an error.
		if (dataObject.isEmpty()) {
			return new JSONObject();
		}
		Row row = dataObject.getFirstRow(TABLE);
		// The detail column holds the JSON text written by addWebhookAudit, so this parse returns
		// that audit object with the status text added.
		JSONObject details = new JSONObject(String.valueOf(row.get(OrchestrationConstants.WEBHOOK_HISTORY_DETAIL)));
		details.put(OrchestrationConstants.WEBHOOK_HISTORY_STATUS, statusText(row.get(OrchestrationConstants.WEBHOOK_HISTORY_STATUS), rb));
		return details;
	}

	private static String statusText(Object status, AdventNetResourceBundle rb) {
		// Only an Integer equal to 2 shows as success; any other value, null included, shows as
		// failed.
		return Integer.valueOf(2).equals(status) ? rb.getString("ads.incident_workflow.success") : rb.getString("ads.incident_workflow.failed");
	}
}
