/*
 * Stand-in for the vendor framework's down-time alarm settings: whether a mail goes out when the
 * product goes down, and its subject and content (resource keys), from table
 * ADSDownTimeAlarmSettings by product name; null when none is set.
 */
package com.manageengine.ads.fw.alarm;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import org.json.JSONObject;

public class DownTimeAlarm {

	public static JSONObject getDownTimeSettings(String productName) throws Exception {
		DataObject dataObject = DataAccess.get("ADSDownTimeAlarmSettings", new Criteria(Column.getColumn("ADSDownTimeAlarmSettings", "PRODUCT_NAME"), productName, 0));
		if (dataObject.isEmpty()) {
			return null;
		}
		Row row = dataObject.getFirstRow("ADSDownTimeAlarmSettings");
		return new JSONObject().put("IS_ENABLED", Boolean.TRUE.equals(row.get("IS_ENABLED"))).put("SUBJECT", row.get("SUBJECT")).put("CONTENT", row.get("CONTENT"));
	}
}
