/*
 * Maps the Windows error code returned by applying a template's access-control entries to a
 * message key, using a fixed table filled once at class load. Codes missing from the table, and a
 * null code, fall back to the general error key.
 */
package com.adventnet.sym.adsm.security.webclient;

import java.util.HashMap;
import java.util.Map;

/**
 * Security templates (permissions applied to directory objects): the message key for the Windows
 * error code that applying a template's access-control entries returned.
 */
public class TemplateAction
{
	/**
	 * Two codes share the no-such-object key, so the table is many-to-one, and code 0 maps to the
	 * success key rather than to an error.
	 */
	private static final Map<Integer, String> ERROR_CODE_KEYS = new HashMap<Integer, String>();
	static
	{
		ERROR_CODE_KEYS.put(0, "admp.mgmt.common.text.successfully_modified");
		ERROR_CODE_KEYS.put(5, "admp.mgmt.security_mgmt.error_code.access_denied");
		ERROR_CODE_KEYS.put(53, "admp.mgmt.security_mgmt.error_code.network_path_not_found");
		ERROR_CODE_KEYS.put(1326, "admp.mgmt.security_mgmt.error_code.logon_failure");
		ERROR_CODE_KEYS.put(1332, "admp.mgmt.security_mgmt.error_code.no_mapping_for_sid");
		ERROR_CODE_KEYS.put(1722, "admp.mgmt.security_mgmt.error_code.server_unavailable");
		ERROR_CODE_KEYS.put(8240, "admp.mgmt.security_mgmt.error_code.no_such_object");
		ERROR_CODE_KEYS.put(8333, "admp.mgmt.security_mgmt.error_code.no_such_object");
	}

	/**
	 * For example, 1326 gives the logon-failure key, while 1327 gives the general error key.
	 */
	public static String getErrorCodeString(Integer errorCode)
	{
		String key = ERROR_CODE_KEYS.get(errorCode);
		return key != null ? key : "admp.mgmt.security_mgmt.statmsg.error_occurred_message";
	}
}
