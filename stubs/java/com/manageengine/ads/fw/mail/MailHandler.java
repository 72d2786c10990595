/*
 * Stand-in for the vendor framework's mail settings (com.manageengine.ads.fw.mail.MailHandler): the
 * one mail server configuration, kept as the single row of table ADSMailSettings (every value as
 * text), and the names of the connection security ids. Only the members the product calls.
 */
package com.manageengine.ads.fw.mail;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MailHandler {

	private static final Logger LOGGER = Logger.getLogger(MailHandler.class.getName());
	private static final String TABLE = "ADSMailSettings";
	private static final String[] COLUMNS = { "SERVER_NAME", "PORT", "FROM_MAIL_ID", "USER_NAME", "PASSWORD", "CONNECTION_SECURITY_ID", "ADMIN_MAIL_ID", "MAIL_SETTING_TYPE", "IS_MODERN_SMTP_AUTH", "AUTH_CREDENTIAL_ID" };

	/** The connection security ids and their names. */
	public static JSONObject getConnectionSecurity() {
		JSONObject names = new JSONObject();
		names.put("1", "None");
		names.put("2", "SSL");
		names.put("3", "TLS");
		return names;
	}

	/**
	 * The mail server settings (with CONNECTION_SECURITY, the name of the id; USER_NAME and PASSWORD
	 * empty for a server without authentication); empty when none are kept.
	 */
	public static JSONObject getMailSettings() {
		JSONObject settings = new JSONObject();
		Row row = getRow();
		if (row != null) {
			for (String column : COLUMNS) {
				Object value = row.get(column);
				if (value != null) {
					settings.put(column, value.toString());
				} else if ("USER_NAME".equals(column) || "PASSWORD".equals(column)) {
					// a server without authentication: an empty account
					settings.put(column, "");
				}
			}
			String id = settings.optString("CONNECTION_SECURITY_ID", null);
			if (id != null && getConnectionSecurity().has(id)) {
				settings.put("CONNECTION_SECURITY", getConnectionSecurity().getString(id));
			}
		}
		return settings;
	}

	/** Whether a mail server (or the credential of a mail service) is kept. */
	public static boolean isMailConfigured() {
		Row row = getRow();
		return row != null && (notEmpty(row.get("SERVER_NAME")) || notEmpty(row.get("AUTH_CREDENTIAL_ID")));
	}

	/** Keeps the settings given (the keys of COLUMNS), replacing those kept. */
	public static void setMailSettings(JSONObject settings) {
		try {
			DataObject dataObject = Persistence.getInstance().get(TABLE, (Criteria) null);
			Row row = dataObject.isEmpty() ? new Row(TABLE) : dataObject.getFirstRow(TABLE);
			for (String column : COLUMNS) {
				if (settings.has(column)) {
					row.set(column, String.valueOf(settings.get(column)));
				}
			}
			if (dataObject.isEmpty()) {
				dataObject.addRow(row);
				Persistence.getInstance().add(dataObject);
			} else {
				dataObject.updateRow(row);
				Persistence.getInstance().update(dataObject);
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "The mail settings could not be kept", e);
		}
	}

	private static Row getRow() {
		try {
			DataObject dataObject = Persistence.getInstance().get(TABLE, (Criteria) null);
			return dataObject.isEmpty() ? null : dataObject.getFirstRow(TABLE);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "The mail settings could not be read", e);
			return null;
		}
	}

	private static boolean notEmpty(Object value) {
		return value != null && !value.toString().trim().isEmpty();
	}
}
