/*
 * Records sent notifications and their per-recipient outcomes, and deletes records older than the
 * retention period. The two audit methods each build one history row with historyRow and link
 * detail rows to it by the generated NOTIFICATION_ID. All rows go into one DataObject that is
 * stored with a single update at the end. Failures are logged and never thrown, so the sending
 * code always carries on.
 */
package com.adventnet.sym.adsm.common.server.admin.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.mail.SendMailAPI;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.HistoryRetentionUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The history of the notifications sent (ADSMNotificationHistory) and of each recipient's outcome
 * (ADSMNotificationHistoryDetails). The history of module "Notification" is kept as long as
 * HistoryRetentionUtil says.
 */
public class NotificationHistoryAuditUtil {

	private static Logger logger = Logger.getLogger(NotificationHistoryAuditUtil.class.getName());

	/**
	 * The constant's name() is what goes into the FORMAT column, so renaming a constant changes
	 * the stored value.
	 */
	public enum NOTIFICATION_FORMAT {
		EMAIL, SMS
	}

	/**
	 * Records a notification and, for each recipient, whether it went out: statusMap holds the
	 * recipient's SUCCESS or FAILURE (and STATUS, the overall acknowledgement key, kept as the
	 * message of recipients without an entry).
	 */
	public static void auditNotificationHistory(String templateName, NOTIFICATION_FORMAT format, String module, long loginId, String domainName, String source,
			Map<String, String> statusMap, ArrayList<String> recipients) {
		try {
			DataObject dataObject = DataAccess.constructDataObject();
			Row history = historyRow(templateName, format, module, loginId, domainName, source);
			dataObject.addRow(history);
			// The history row gets its NOTIFICATION_ID here. The detail rows below read that id,
			// so this call has to come before them.
			DataAccess.generateValues(history);
			String overall = statusMap == null ? null : statusMap.get("STATUS");
			// A null or empty recipient list skips the loop, so only the history row is stored.
			for (int i = 0; recipients != null && i < recipients.size(); i++) {
				String recipient = recipients.get(i);
				String status = statusMap == null ? null : statusMap.get(recipient);
				Row detail = new Row(NotificationConstants.NOTIFICATION_HISTORY_DETAILS_TABLE);
				detail.set(NotificationConstants.NOTIFICATION_ID, history.get(NotificationConstants.NOTIFICATION_ID));
				detail.set(NotificationConstants.RECIPIENT_ID, recipient);
				// Traced: a recipient mapped to "success" (any case) gives true with message
				// "success"; a recipient mapped to "FAILURE" gives false. A recipient with no
				// entry falls back to the overall STATUS, which gives true only when it equals
				// SendMailAPI.SENT.
				detail.set(NotificationConstants.IS_SUCCESS, status == null ? Boolean.valueOf(SendMailAPI.SENT.equals(overall)) : Boolean.valueOf("SUCCESS".equalsIgnoreCase(status)));
				// With a null statusMap, both status and overall are null, so the message is null.
				detail.set(NotificationConstants.STATUS_MESSAGE, status == null ? overall : status);
				dataObject.addRow(detail);
			}
			DataAccess.update(dataObject);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot record the notification " + templateName, e);
		}
	}

	/** Records a notification that was not sent because it had no recipient. */
	public static void auditNotificationNotTriggered(String templateName, NOTIFICATION_FORMAT format, String module, long loginId, String domainName, String source) {
		try {
			DataObject dataObject = DataAccess.constructDataObject();
			Row history = historyRow(templateName, format, module, loginId, domainName, source);
			dataObject.addRow(history);
			DataAccess.generateValues(history);
			Row detail = new Row(NotificationConstants.NOTIFICATION_HISTORY_DETAILS_TABLE);
			detail.set(NotificationConstants.NOTIFICATION_ID, history.get(NotificationConstants.NOTIFICATION_ID));
			// The single detail row has no RECIPIENT_ID and is always marked as failed.
			detail.set(NotificationConstants.IS_SUCCESS, Boolean.FALSE);
			detail.set(NotificationConstants.STATUS_MESSAGE, "admp.notification.history.no_recipients");
			dataObject.addRow(detail);
			DataAccess.update(dataObject);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot record the notification " + templateName, e);
		}
	}

	/** Deletes the history older than the retention of module "Notification". */
	public static void cleanUpNotificationHistory() {
		// A null timestamp means no cutoff applies, so nothing is deleted.
		Long before = HistoryRetentionUtil.getRetentionTimestamp("Notification");
		if (before == null) {
			return;
		}
		try {
			// Strictly LESS_THAN, so a row stamped exactly at the cutoff is kept.
			DataAccess.delete(new Criteria(Column.getColumn(NotificationConstants.NOTIFICATION_HISTORY_TABLE, NotificationConstants.AUDIT_TIME), before, QueryConstants.LESS_THAN));
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot clean up the notification history", e);
		}
	}

	/**
	 * A null format throws here on name(). The callers' catch blocks log it, and nothing is
	 * stored.
	 */
	private static Row historyRow(String templateName, NOTIFICATION_FORMAT format, String module, long loginId, String domainName, String source) {
		Row history = new Row(NotificationConstants.NOTIFICATION_HISTORY_TABLE);
		history.set(NotificationConstants.TEMPLATE_NAME, templateName);
		history.set(NotificationConstants.FORMAT, format.name());
		history.set(NotificationConstants.MODULE, module);
		history.set(NotificationConstants.LOGIN_ID, loginId);
		history.set(NotificationConstants.TRIGGERED_BY, HelpdeskUtil.getName(loginId));
		history.set(NotificationConstants.DOMAIN_NAME, domainName);
		history.set(NotificationConstants.SOURCE, source);
		// The value is epoch milliseconds. cleanUpNotificationHistory compares it with the
		// retention timestamp, so both must use the same unit.
		history.set(NotificationConstants.AUDIT_TIME, System.currentTimeMillis());
		return history;
	}
}
