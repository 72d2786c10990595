/*
 * Tracks which technicians have accepted the USER_DISCLAIMER notification, using
 * ADMPUserVsNotification rows keyed by notification id and login id. updateAcceptanceForTech adds
 * a row, and showDisclaimerForTechnician reports that the disclaimer should be shown while no such
 * row exists. resetStatusForAllTechnicians deletes every row for that notification, so every
 * technician is asked again.
 */
package com.adventnet.sym.adsm.common.server.delegation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.manageengine.ads.fw.common.notifications.NotificationHandler;

public class LogonSettingsHandler {

    public static void resetStatusForAllTechnicians() {
        try {
            Long notificationId = NotificationHandler.getNotificationId("USER_DISCLAIMER");
            Criteria criteria = new Criteria(Column.getColumn("ADMPUserVsNotification", "NOTIFICATION_ID"), notificationId, 0);
            CommonUtil.getPersistence().delete(criteria);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the login has no acceptance row. It also returns true when the lookup
     * fails, so an error leads to showing the disclaimer rather than skipping it.
     */
    public static boolean showDisclaimerForTechnician(Long loginId) {
        try {
            Long notificationId = NotificationHandler.getNotificationId("USER_DISCLAIMER");
            Criteria criteria = new Criteria(Column.getColumn("ADMPUserVsNotification", "NOTIFICATION_ID"), notificationId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ADMPUserVsNotification", "LOGIN_ID"), loginId, 0));
            DataObject dataObject = CommonUtil.getCachedPersistence().get("ADMPUserVsNotification", criteria);
            return dataObject.isEmpty();
        }catch(Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    public static void updateAcceptanceForTech(Long loginId) {
        try {
            Long notificationId = NotificationHandler.getNotificationId("USER_DISCLAIMER");
            Row row = new Row("ADMPUserVsNotification");
            row.set("NOTIFICATION_ID", notificationId);
            row.set("LOGIN_ID", loginId);
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            dataObject.addRow(row);
            CommonUtil.getPersistence().add(dataObject);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }
}
