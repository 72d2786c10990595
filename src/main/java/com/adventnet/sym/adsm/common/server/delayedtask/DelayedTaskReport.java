package com.adventnet.sym.adsm.common.server.delayedtask;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.audit.AuditTask;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The export of the delayed tasks' list (report 7010, ADSMReports CLASS_NAME): the tasks of the
 * criteria with the list's columns as the list shows them, sorted by a sortable column (else by
 * task id).
 */
public class DelayedTaskReport extends AuditTask {

	@Override
	protected List<LinkedHashMap<String, Object>> getExportRows(Criteria criteria, String sortColumn, boolean ascending, Long loginId, AdventNetResourceBundle rb) throws Exception {
		JSONArray columns = DelayedTaskUtil.getDelayedTaskColumns(rb, loginId);
		List<LinkedHashMap<String, Object>> rows = new ArrayList<LinkedHashMap<String, Object>>();
		Iterator tasks = DelayedTaskUtil.getTasks(criteria, sortColumn, ascending, null).getRows(DelayedTaskUtil.QUEUE_TABLE);
		while (tasks.hasNext()) {
			Map<String, Object> values = DelayedTaskUtil.getDisplayValues((Row) tasks.next(), loginId, rb);
			LinkedHashMap<String, Object> row = new LinkedHashMap<String, Object>();
			for (int i = 0; i < columns.length(); i++) {
				JSONObject column = columns.getJSONObject(i);
				Object value = values.get(column.getString("columnName"));
				row.put(column.getString("columnDispName"), value == null ? "-" : value);
			}
			rows.add(row);
		}
		return rows;
	}
}
