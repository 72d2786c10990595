/*
 * Stand-in for the vendor framework's privacy settings: whether exports of data are audited; one
 * row of table ADSPrivacySettings (EXPORT_AUDIT_ENABLED; no row: audited).
 */
package com.manageengine.ads.fw.privacy;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PrivacyHandler {

	private static final Logger LOGGER = Logger.getLogger(PrivacyHandler.class.getName());
	private static final PrivacyHandler INSTANCE = new PrivacyHandler();

	private PrivacyHandler() {
	}

	public static PrivacyHandler getInstance() {
		return INSTANCE;
	}

	public boolean isExportAuditEnabled() {
		try {
			Row row = Persistence.getInstance().get("ADSPrivacySettings", (Criteria) null).getFirstRow("ADSPrivacySettings");
			return row == null || !Boolean.FALSE.equals(row.get("EXPORT_AUDIT_ENABLED"));
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Cannot read the privacy settings", e);
			return true;
		}
	}
}
