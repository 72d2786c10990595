package com.adventnet.sym.adsm.common.webclient.admin;

import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

/**
 * Helpers of the admin settings screens.
 */
public class AdminUtil {

	/**
	 * Whether a reference setting is on (SyM parameter of that name, e.g. DEPT_COMBO: the department
	 * may only be picked from its list, not typed).
	 */
	public static boolean getRefValue(String refParamName) {
		return Boolean.parseBoolean(ADSMPersUtil.getSyMParameter(refParamName));
	}
}
