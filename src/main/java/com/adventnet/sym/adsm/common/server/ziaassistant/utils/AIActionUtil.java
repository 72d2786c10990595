package com.adventnet.sym.adsm.common.server.ziaassistant.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.ziaassistant.constants.AITableConstants.ADSMAIActionDetails;

import org.json.JSONObject;

/**
 * The actions the assistant prepared in a chat session (AIActionConfigDetails): a management
 * action to run when the user confirms it, or the configuration of a report it generated, each
 * with the user's query it came from.
 */
public class AIActionUtil {

	public enum ActionType {
		MANAGEMENT_ACTION(1), REPORT_CONFIGURATION(2);

		private final int value;

		ActionType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/** Stores the action; its id. */
	public static Long saveActionDetails(Long sessionId, ActionType actionType, JSONObject configJson, String userQuery) {
		try {
			Row row = new Row(ADSMAIActionDetails.TABLE_NAME);
			row.set(ADSMAIActionDetails.SESSION_ID, sessionId);
			row.set(ADSMAIActionDetails.ACTION_TYPE, Integer.valueOf(actionType.getValue()));
			row.set(ADSMAIActionDetails.AI_RESPONSE, configJson.toString());
			row.set(ADSMAIActionDetails.USER_QUERY, userQuery);
			row.set("CREATED_TIME", Long.valueOf(System.currentTimeMillis()));
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			dataObject.addRow(row);
			CommonUtil.getPersistence().add(dataObject);
			return (Long) row.get(ADSMAIActionDetails.AI_ACTION_ID);
		} catch (Exception e) {
			throw new IllegalStateException("The action of session " + sessionId + " could not be stored", e);
		}
	}

	/** The stored configuration of the action; empty when there is no such action. */
	public static JSONObject getActionConfigDetails(Long actionId) throws Exception {
		DataObject dataObject = CommonUtil.getPersistence().get(ADSMAIActionDetails.TABLE_NAME,
				new Criteria(Column.getColumn(ADSMAIActionDetails.TABLE_NAME, ADSMAIActionDetails.AI_ACTION_ID), actionId, 0));
		if (dataObject.isEmpty()) {
			return new JSONObject();
		}
		return new JSONObject((String) dataObject.getFirstValue(ADSMAIActionDetails.TABLE_NAME, ADSMAIActionDetails.AI_RESPONSE));
	}
}
