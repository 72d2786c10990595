package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

/**
 * The password settings: whether the passwords that technicians set are saved (SyM parameter
 * SAVE_PASSWORD, off unless set), hidden in audits and previews (HIDE_PASSWORD, on unless set off),
 * and whether generated random passwords are hidden too (HIDE_RANDOM_PASSWORD, off unless set);
 * and the password with which a technician's exported files are protected
 * (ADSMUserAccountSettings.EXPORT_FILE_PASSWORD, kept encrypted).
 */
public class PasswordUtil
{
	public static boolean getSavePasswordValue()
	{
		return Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("SAVE_PASSWORD"));
	}

	public static boolean getHidePasswordValue()
	{
		return !"false".equalsIgnoreCase(ADSMPersUtil.getSyMParameter("HIDE_PASSWORD"));
	}

	public static boolean getHideRandomPasswordValue()
	{
		return Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("HIDE_RANDOM_PASSWORD"));
	}

	/** The password of the login's exported files; null when none is set. */
	public static String getExportFilePassword(Long loginId)
	{
		Object value = DBUtil.getColumnValue("ADSMUserAccountSettings", "EXPORT_FILE_PASSWORD", new Criteria(Column.getColumn("ADSMUserAccountSettings", "LOGIN_ID"), loginId, 0));
		return value == null || value.toString().isEmpty() ? null : CommonUtil.decrypt(value.toString());
	}
}
