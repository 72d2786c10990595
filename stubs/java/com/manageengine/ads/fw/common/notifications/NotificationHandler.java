/*
 * Stand-in for the vendor framework's notifications: the id of a notification by its name (table
 * ADSNotifications: NOTIFICATION_ID, NOTIFICATION_NAME), null when there is none.
 */
package com.manageengine.ads.fw.common.notifications;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

public class NotificationHandler {

	public static Long getNotificationId(String notificationName) throws Exception {
		DataObject dataObject = DataAccess.get("ADSNotifications", new Criteria(Column.getColumn("ADSNotifications", "NOTIFICATION_NAME"), notificationName, 0));
		return dataObject.isEmpty() ? null : (Long) dataObject.getFirstRow("ADSNotifications").get("NOTIFICATION_ID");
	}
}
