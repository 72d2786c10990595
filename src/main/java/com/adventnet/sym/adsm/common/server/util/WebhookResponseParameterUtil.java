package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The parameters read from webhook responses (ADSMWebhookResponseParams: PARAM_ID, WEBHOOK_ID,
 * PARAM_NAME, PARAM_PATH, and CUSTOM_DETAILS, a JSON object of further settings such as
 * "<path>_timeFormat" for a date).
 */
public class WebhookResponseParameterUtil {

	private static Logger logger = Logger.getLogger(WebhookResponseParameterUtil.class.getName());
	private static final String TABLE = "ADSMWebhookResponseParams";

	/**
	 * For each condition's attribId (a response parameter id): PARAM_NAME, PARAM_PATH and the
	 * custom details of that parameter, by the id as text.
	 */
	public static HashMap<String, HashMap<String, String>> getParamIdVsParamInfo(JSONArray conditions) {
		HashMap<String, HashMap<String, String>> paramInfo = new HashMap<String, HashMap<String, String>>();
		try {
			for (int i = 0; i < conditions.length(); i++) {
				String paramId = String.valueOf(conditions.getJSONObject(i).get("attribId"));
				if (paramInfo.containsKey(paramId)) {
					continue;
				}
				DataObject dataObject = CommonUtil.getPersistence().get(TABLE, new Criteria(Column.getColumn(TABLE, "PARAM_ID"), Long.valueOf(paramId), 0));
				if (dataObject.isEmpty()) {
					continue;
				}
				Row row = dataObject.getFirstRow(TABLE);
				HashMap<String, String> info = new HashMap<String, String>();
				info.put("PARAM_NAME", (String) row.get("PARAM_NAME"));
				info.put("PARAM_PATH", (String) row.get("PARAM_PATH"));
				String custom = (String) row.get("CUSTOM_DETAILS");
				if (custom != null && !custom.trim().isEmpty()) {
					JSONObject details = new JSONObject(custom);
					for (String key : details.keySet()) {
						info.put(key, String.valueOf(details.get(key)));
					}
				}
				paramInfo.put(paramId, info);
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the webhook response parameters", e);
		}
		return paramInfo;
	}
}
