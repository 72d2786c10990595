package com.adventnet.sym.adsm.common.server.delegation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps a technician's personal details (ADMPUsersPersonal) in step with his directory account
 * (the synced ADSMUserGeneralDetails row of the same GUID), and lets a technician who was forced
 * out (deleted or disabled in the directory) back in once the account is there and enabled again.
 */
public class TechnicianDataHandler {

	private static Logger logger = Logger.getLogger(TechnicianDataHandler.class.getName());
	private static final TechnicianDataHandler HANDLER = new TechnicianDataHandler();

	public static TechnicianDataHandler getDataHandler() {
		return HANDLER;
	}

	private static Row getDirectoryAccount(Long loginId) throws Exception {
		DataObject personal = CommonUtil.getPersistence().get("ADMPUsersPersonal", new Criteria(Column.getColumn("ADMPUsersPersonal", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
		if (personal.isEmpty() || personal.getFirstRow("ADMPUsersPersonal").get("OBJECT_GUID") == null) {
			return null;
		}
		Object guid = personal.getFirstRow("ADMPUsersPersonal").get("OBJECT_GUID");
		DataObject account = CommonUtil.getPersistence().get("ADSMUserGeneralDetails", new Criteria(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"), guid, QueryConstants.EQUAL, false));
		return account.isEmpty() ? null : account.getFirstRow("ADSMUserGeneralDetails");
	}

	/** Copies the account's full name, mail and SID into the technician's details. */
	public void updateTechnicianData(Long loginId, AdventNetResourceBundle rb) {
		try {
			Row account = getDirectoryAccount(loginId);
			if (account == null) {
				return;
			}
			DataObject personal = CommonUtil.getPersistence().get("ADMPUsersPersonal", new Criteria(Column.getColumn("ADMPUsersPersonal", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
			Row row = personal.getFirstRow("ADMPUsersPersonal");
			if (account.get("FULL_NAME") != null) {
				row.set("FULL_NAME", account.get("FULL_NAME"));
			}
			if (account.get("EMAIL_ADDRESS") != null) {
				row.set("EMAIL_ADDRESS", account.get("EMAIL_ADDRESS"));
			}
			if (account.get("SID_STRING") != null) {
				row.set("SID_STRING", account.get("SID_STRING"));
			}
			personal.updateRow(row);
			CommonUtil.getPersistence().update(personal);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot update the technician " + loginId, e);
		}
	}

	/**
	 * Whether the forced-out technician may come back: his directory account is synced and not
	 * disabled (the ACCOUNTDISABLE flag of its USER_ACCOUNT_CONTROL). With update, his account
	 * status (AaaAccountStatus) is then made ACTIVE again.
	 */
	public static boolean checkAndUpdateForcedOut(Long loginId, boolean update) {
		try {
			Row account = getDirectoryAccount(loginId);
			if (account == null) {
				return false;
			}
			Object control = account.get("USER_ACCOUNT_CONTROL");
			if (control != null && (((Number) control).intValue() & 2) != 0) {
				return false;
			}
			if (update) {
				DataObject accounts = CommonUtil.getPersistence().get("AaaAccount", new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
				if (!accounts.isEmpty()) {
					DataObject status = CommonUtil.getPersistence().get("AaaAccountStatus", new Criteria(Column.getColumn("AaaAccountStatus", "ACCOUNT_ID"), accounts.getFirstRow("AaaAccount").get("ACCOUNT_ID"), QueryConstants.EQUAL));
					if (!status.isEmpty()) {
						Row row = status.getFirstRow("AaaAccountStatus");
						row.set("STATUS", "ACTIVE");
						status.updateRow(row);
						CommonUtil.getPersistence().update(status);
					}
				}
			}
			return true;
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot check the technician " + loginId, e);
			return false;
		}
	}
}
