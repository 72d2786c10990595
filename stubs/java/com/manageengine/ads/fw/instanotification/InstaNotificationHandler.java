/*
 * Stand-in for the vendor framework's instant notifications: the notification types of table
 * ADSInstaNotificationTypes (ID, NAME, NOTIFICATION_PARENT_NAME, IS_ENABLED), one JSON object each
 * with the columns that hold a value.
 */
package com.manageengine.ads.fw.instanotification;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class InstaNotificationHandler {

	public static JSONArray getAllNotificationTypes() throws Exception {
		JSONArray types = new JSONArray();
		DataObject dataObject = DataAccess.get("ADSInstaNotificationTypes", (Criteria) null);
		Iterator<Row> it = dataObject.getRows("ADSInstaNotificationTypes");
		while (it.hasNext()) {
			Row row = it.next();
			JSONObject type = new JSONObject();
			for (String column : row.getColumns()) {
				if (row.get(column) != null) {
					type.put(column, row.get(column));
				}
			}
			types.put(type);
		}
		return types;
	}
}
