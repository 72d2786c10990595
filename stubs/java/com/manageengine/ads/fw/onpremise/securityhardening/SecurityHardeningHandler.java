/*
 * Stand-in for the vendor framework's security hardening advisor: which of the hardening settings
 * it knows are on, and SECURE_PERCENTAGE, the share of them that are. It knows two-factor
 * authentication (ADSTwoFactorHandler), blocking users after failed sign-ins (AuthConfigHandler)
 * and HTTPS (product parameter ENABLE_HTTPS, table ADSProductParams).
 */
package com.manageengine.ads.fw.onpremise.securityhardening;

import com.manageengine.ads.fw.authentication.AuthConfigHandler;
import com.manageengine.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.manageengine.ads.fw.util.CommonUtil;

import org.json.JSONObject;

public class SecurityHardeningHandler {

	private SecurityHardeningHandler() {
	}

	public static JSONObject getSecuritySettings() throws Exception {
		JSONObject settings = new JSONObject();
		settings.put("TWO_FACTOR_AUTHENTICATION", ADSTwoFactorHandler.isTwoFactorAuthEnabled());
		settings.put("BLOCK_USER", AuthConfigHandler.getBlockUserSettings().getBoolean("IS_ENABLED"));
		settings.put("HTTPS", Boolean.parseBoolean(CommonUtil.getProductParamValue("ENABLE_HTTPS")));
		int on = 0;
		for (String name : JSONObject.getNames(settings)) {
			on += settings.getBoolean(name) ? 1 : 0;
		}
		settings.put("SECURE_PERCENTAGE", on * 100 / 3);
		return settings;
	}
}
