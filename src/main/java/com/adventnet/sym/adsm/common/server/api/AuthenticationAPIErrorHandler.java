package com.adventnet.sym.adsm.common.server.api;

import java.util.Properties;

/**
 * Maps the error codes of a refused sign-in to SEVERITY, STATUS_MESSAGE (a resource-bundle key) and
 * ERROR_CODE. A message that is no such code is itself taken as the key (ERROR_CODE empty).
 */
public class AuthenticationAPIErrorHandler {

	private static final String[][] CODES = {
		{ "00001116", "admp.login.statmsg_addtnl_hdt_not_purchased_contact_admin_for_further_details" },
		{ "00001119", "admp.login.statmsg_invalid_loginname_pwd" },
		{ "00001120", "admp.login.common.error.user_blocked" },
		{ "00001121", "admp.mgmt.common.statmsg.access_denied" },
		{ "00001122", "admp.login.statmsg_no_such_accnt_configured_for_user" },
		{ "00001123", "admp.login.statmsg_no_pwd_configured_for_ths_accnt" },
		{ "00001124", "admp.login.statmsg_no_such_user_configured" },
		{ "00001125", "admp.login.statmsg_no_such_accnt_configured" },
		{ "00001126", "admp.login.statmsg_pls_inform_admin_to_complete_security_actions" },
		{ "00001127", "admp.login.statmsg_user_disabled_in_admp" },
		{ "00001128", "admp.login.statmsg_user_accnt_disabled_in_admp" },
		{ "00001129", "admp.login.statmsg_user_accnt_locked_in_admp" },
		{ "00001130", "admp.login.statmsg_addtnl_reviewer_not_purchased_contact_admin_for_further_details" },
		{ "00001131", "admp.deleg.session.text.user_already_logged_in" },
		{ "00001132", "admp.login.statmsg_self_service_not_allowed" },
		{ "00001133", "admp.login.statmsg_self_service_portal_not_supported_in_edition" },
		{ "00001134", "admp.login.statmsg_pls_contac_admin_to_enable_self_service_portal" },
		{ "00001135", "admp.login.statmsg_user_forced_out_in_admp" },
		{ "00001136", "admp.login.status_msq_not_helpdesk_technician" },
		{ "00001137", "admp.login.statmsg_force_saml_dont_use_domain_name" }
	};

	/** The properties of the error; params are not used by these codes. */
	public Properties getErrorPropForAuthentication(String errorCode, Properties params) {
		Properties prop = new Properties();
		prop.put("SEVERITY", "SEVERE");
		prop.put("ERROR_CODE", "");
		prop.put("STATUS_MESSAGE", errorCode == null ? "admp.login.statmsg_invalid_loginname_pwd" : errorCode);
		for (String[] code : CODES) {
			if (code[0].equals(errorCode)) {
				prop.put("ERROR_CODE", code[0]);
				prop.put("STATUS_MESSAGE", code[1]);
			}
		}
		return prop;
	}
}
