/*
 * Maps numeric API error code strings to Properties holding a severity, a localized status
 * message, the code itself and, for one code, a framework error key. getErrorProperties first asks
 * the local table in getAPIStatus, then the parent class's getErrorProperties when the code is not
 * listed there. If both give nothing, it builds a minimal SEVERE entry whose message is the raw
 * code. Every listed entry goes through getFormattedStatusProp, which fetches the resource bundle
 * from ResourceBundleMgr on each call and resolves the message key into text.
 */
package com.adventnet.sym.adsm.common.webclient.api;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;

import java.util.Properties;
import java.util.logging.Logger;

public class APIErrorHandler extends ADMPAPIErrorHandler {
	private static Logger out = Logger.getLogger("APILogger");

	/**
	 * Passes a null framework key, so the result never carries FW_ERROR_KEY.
	 */
	public Properties getFormattedStatusProp(String severity, String statusMsg, String errorCode) {
		return getFormattedStatusProp(severity, statusMsg, errorCode, null);
	}

	/**
	 * statusMsg is a resource bundle key, not display text. The stored STATUS_MESSAGE is the text
	 * the bundle returns for it.
	 */
	public Properties getFormattedStatusProp(String severity, String statusMsg, String errorCode, String fwErrorKey)
	{
		Properties prop=new Properties();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

		// Properties rejects null values. So a null severity or error code, or a failed bundle
		// lookup, throws partway through and is caught below. For example, if rb.getString throws,
		// the returned Properties holds only SEVERITY.
		try
		{
			prop.put("SEVERITY",severity);
			prop.put("STATUS_MESSAGE",rb.getString(statusMsg));
			prop.put("ERROR_CODE",errorCode);
			// Added only when given, because putting a null value into Properties would throw.
			if(fwErrorKey != null) {
				prop.put("FW_ERROR_KEY",fwErrorKey);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return prop;
	}

	/**
	 * With no params, code 00001101 resolves to the generic attributes message rather than the
	 * per-attribute key.
	 */
	public Properties getAPIStatus(String errorCode) {
		return getAPIStatus(errorCode, null);
	}

	/**
	 * errorCode must be non-null, since equals is called on it directly. Codes are compared as
	 * exact strings, each branch returns a SEVERE entry, and an unlisted code returns null.
	 */
	public Properties getAPIStatus(String errorCode, Properties params){

		if(errorCode.equals("00001104")){
			// 00001104 and 00000003 share the same message key but keep their own codes in
			// ERROR_CODE.
			return getFormattedStatusProp("SEVERE","ads.restapi.error.hskey_auth_failed","00001104");
		}else if(errorCode.equals("00001103")){
			return getFormattedStatusProp("SEVERE","admp.restapi.error.unable_to_connect","00001103");
		}else if(errorCode.equals("00001102")){
			return getFormattedStatusProp("SEVERE","admp.restapi.error.cannot_create_more_ad_object","00001102");
		}else if(errorCode.equals("00001101")){
			if ( params == null  ) {
				return getFormattedStatusProp("SEVERE","admp.restapi.error.no_premission_to_update_attributes","00001101");
			}
			// The UN_AUTHOR_ATTRIBS value is appended straight onto the key prefix with no
			// separator. For example, a value "X" looks up
			// "admp.restapi.error.no_premission_to_updateX", and a missing value makes the key end
			// in "null".
			return getFormattedStatusProp("SEVERE","admp.restapi.error.no_premission_to_update" + params.get("UN_AUTHOR_ATTRIBS"),"00001101");
		}else if(errorCode.equals("00001105")){
			return getFormattedStatusProp("SEVERE","admp.restapi.error.manadatory_attribute_needed_user_creation","00001105");
		}else if(errorCode.equals("00001106")){
			return getFormattedStatusProp("SEVERE","admp.restapi.error.given_template_not_found","00001106");
		}else if(errorCode.equals("00001107")){
			return getFormattedStatusProp("SEVERE","admp.restapi.error.no_premission_for_template","00001107");
		}else if(errorCode.equals("00001108")){
			return getFormattedStatusProp("SEVERE","admp.restapi.error.disabled_techinician_desired_operation","00001108");
		}else if(errorCode.equals("00001109")){
			return getFormattedStatusProp("SEVERE","admp.restapi.error.no_premission_for_container","00001109");
		}else if(errorCode.equals("00001110")){
			return getFormattedStatusProp("SEVERE","admp.restapi.error.super_admin_configure_trust","00001110");
		}else if(errorCode.equals("00001111")){
			return getFormattedStatusProp("SEVERE","admp.restapi.error.api_key_invalid_key","00001111");
		}else if(errorCode.equals("00001112")){
			return getFormattedStatusProp("SEVERE","admp.restapi.error.given_product_name_invalid","00001112");
		}else if(errorCode.equals("00001113")){
			return getFormattedStatusProp("SEVERE","admp.restapi.error.given_input_format_invalid","00001113");
		}else if(errorCode.equals("00001114")){
			return getFormattedStatusProp("SEVERE","admp.restapi.error.given_authtoken_has_expired","00001114");
		}else if(errorCode.equals("00001115")){
			return getFormattedStatusProp("SEVERE","admp.restapi.error.given_authtoken_is_invalid","00001115");
		// ads_specific_errors
		}else if(errorCode.equals("00000006")){
			return getFormattedStatusProp("SEVERE","ads.restapi.error.api_not_found","00000006");
		}else if(errorCode.equals("00000007")){
			return getFormattedStatusProp("SEVERE","ads.restapi.error.invalid_params","00000007");
		}else if(errorCode.equals("00000014")){
			return getFormattedStatusProp("SEVERE","ads.restapi.error.url_restricted_for_demo","00000014");
		}else if(errorCode.equals("00000003")){
			return getFormattedStatusProp("SEVERE","ads.restapi.error.hskey_auth_failed","00000003");
		}else if(errorCode.equals("00000010")){
			// This is the only listed code that also sets FW_ERROR_KEY.
			return getFormattedStatusProp("SEVERE","ads.restapi.error.domain_not_found","00000010","DOMAIN_NOT_FOUND");
		}else if(errorCode.equals("00000001")){
			return getFormattedStatusProp("SEVERE","ads.restapi.error.no_product_configured","00000001");
		// admp_login_errors
		}else if(errorCode.equals("00001116")){
			return getFormattedStatusProp("SEVERE","admp.login.statmsg_addtnl_hdt_not_purchased_contact_admin_for_further_details","00001116");
		}else if(errorCode.equals("00001117")){
			return getFormattedStatusProp("SEVERE","ads.restapi.error.referrer_not_found","00001117");
		}else if(errorCode.equals("00001118")){
			return getFormattedStatusProp("SEVERE","admp.restapi.error.requested_scope_not_assigned","00001118");
		}else if(errorCode.equals("00001119")){
			return getFormattedStatusProp("SEVERE","admp.login.statmsg_invalid_loginname_pwd","00001119");
		}else if(errorCode.equals("00001120")){
			return getFormattedStatusProp("SEVERE","admp.login.common.error.user_blocked","00001120");
		}else if(errorCode.equals("00001121")){
			return getFormattedStatusProp("SEVERE","admp.mgmt.common.statmsg.access_denied","00001121");
		}else if(errorCode.equals("00001122")){
			return getFormattedStatusProp("SEVERE","admp.login.statmsg_no_such_accnt_configured_for_user","00001122");
		}else if(errorCode.equals("00001123")){
			return getFormattedStatusProp("SEVERE","admp.login.statmsg_no_pwd_configured_for_ths_accnt","00001123");
		}else if(errorCode.equals("00001124")){
			return getFormattedStatusProp("SEVERE","admp.login.statmsg_no_such_user_configured","00001124");
		}else if(errorCode.equals("00001125")){
			return getFormattedStatusProp("SEVERE","admp.login.statmsg_no_such_accnt_configured","00001125");
		}else if(errorCode.equals("00001126")){
			return getFormattedStatusProp("SEVERE","admp.login.statmsg_pls_inform_admin_to_complete_security_actions","00001126");
		}else if(errorCode.equals("00001127")){
			return getFormattedStatusProp("SEVERE","admp.login.statmsg_user_disabled_in_admp","00001127");
		}else if(errorCode.equals("00001128")){
			return getFormattedStatusProp("SEVERE","admp.login.statmsg_user_accnt_disabled_in_admp","00001128");
		}else if(errorCode.equals("00001129")){
			return getFormattedStatusProp("SEVERE","admp.login.statmsg_user_accnt_locked_in_admp","00001129");
		}else if(errorCode.equals("00001131")){
			return getFormattedStatusProp("SEVERE","admp.deleg.session.text.user_already_logged_in","00001131");
		}else if(errorCode.equals("00001132")){
			return getFormattedStatusProp("SEVERE","admp.login.statmsg_self_service_not_allowed","00001132");
		}else if(errorCode.equals("00001133")){
			return getFormattedStatusProp("SEVERE","admp.login.statmsg_self_service_portal_not_supported_in_edition","00001133");
		}else if(errorCode.equals("00001134")){
			return getFormattedStatusProp("SEVERE","admp.login.statmsg_pls_contac_admin_to_enable_self_service_portal","00001134");
		}else if(errorCode.equals("00001135")){
			return getFormattedStatusProp("SEVERE","admp.login.statmsg_user_forced_out_in_admp","00001135");
		}else if(errorCode.equals("00001136")){
			return getFormattedStatusProp("SEVERE","admp.login.status_msq_not_helpdesk_technician","00001136");
		}else if(errorCode.equals("00001130")){
			return getFormattedStatusProp("SEVERE","admp.login.statmsg_addtnl_reviewer_not_purchased_contact_admin_for_further_details","00001130");
		}else if(errorCode.equals("00001137")){
			return getFormattedStatusProp("SEVERE","admp.login.statmsg_force_saml_dont_use_domain_name","00001137");
		}else if(errorCode.equals("00001140")){
			return getFormattedStatusProp("SEVERE","admp.restapi.error.invalid_password_type", "00001140");
		}else if(errorCode.equals("00001154")){
			return getFormattedStatusProp("SEVERE","admp.delegation.mobile.access_denied", "00001154");
		}

		// A null return tells getErrorProperties to fall back to the parent class's lookup.
		return null;
	}

	@Override
	public Properties getErrorProperties(String errorCode, Properties params) {
		// The local table is tried first, so an entry here takes precedence over the parent's
		// entry for the same code.
		Properties prop = getAPIStatus(errorCode, params);

		if (prop == null) {
			prop = super.getErrorProperties(errorCode, params);
		}

		// An empty result is treated like a missing one. The fallback stores the raw code as the
		// message and adds no ERROR_CODE entry.
		if (prop == null || prop.isEmpty()) {
			try {
				prop = new Properties();
				prop.put("SEVERITY","SEVERE");
				prop.put("STATUS_MESSAGE",errorCode);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		return prop;
	}
}
