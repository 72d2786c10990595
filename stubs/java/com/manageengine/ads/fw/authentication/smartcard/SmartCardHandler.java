/*
 * Stand-in for the vendor framework's smart-card sign-in. No card reader can be had here: the
 * client certificate that the TLS front end accepted comes as the request attribute
 * javax.servlet.request.X509Certificate. Its subject names the user: CN the login name, the DC
 * components the domain (DNS name), the first DC in upper case its NetBIOS name. The sign-in is on
 * when the product parameter SMARTCARD_ENABLED (table ADSProductParams) is true.
 */
package com.manageengine.ads.fw.authentication.smartcard;

import com.manageengine.ads.fw.util.CommonUtil;

import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Locale;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.servlet.http.HttpServletRequest;

public class SmartCardHandler {

	private SmartCardHandler() {
	}

	public static boolean isSmartCardEnabled() {
		return Boolean.parseBoolean(CommonUtil.getProductParamValue("SMARTCARD_ENABLED"));
	}

	/** Whether the server must restart before the setting applies: never, as nothing is set at start. */
	public static boolean getIsRestartRequired() {
		return false;
	}

	/** IS_AUTHORIZED; when true LOGIN_NAME, DOMAIN_NAME and DOMAIN_FLAT_NAME, else ErrorMessage. */
	public static Hashtable authorizeUsingCertificates(HttpServletRequest request) {
		Hashtable result = new Hashtable();
		result.put("IS_AUTHORIZED", Boolean.FALSE);
		result.put("ErrorMessage", "");
		Object certificates = request.getAttribute("javax.servlet.request.X509Certificate");
		if (!(certificates instanceof X509Certificate[]) || ((X509Certificate[]) certificates).length == 0) {
			return result;
		}
		X509Certificate certificate = ((X509Certificate[]) certificates)[0];
		try {
			certificate.checkValidity();
			String loginName = null;
			StringBuilder domainName = new StringBuilder();
			String flatName = null;
			LdapName subject = new LdapName(certificate.getSubjectX500Principal().getName());
			for (int i = subject.size() - 1; i >= 0; i--) {
				Rdn rdn = subject.getRdns().get(i);
				if ("CN".equalsIgnoreCase(rdn.getType()) && loginName == null) {
					loginName = rdn.getValue().toString();
				} else if ("DC".equalsIgnoreCase(rdn.getType())) {
					if (flatName == null) {
						flatName = rdn.getValue().toString().toUpperCase(Locale.ROOT);
					}
					domainName.append(domainName.length() == 0 ? "" : ".").append(rdn.getValue());
				}
			}
			if (loginName == null || flatName == null) {
				result.put("ErrorMessage", "admp.login.statmsg_unable_to_login_using_smart_card");
				return result;
			}
			result.put("IS_AUTHORIZED", Boolean.TRUE);
			result.put("LOGIN_NAME", loginName);
			result.put("DOMAIN_NAME", domainName.toString());
			result.put("DOMAIN_FLAT_NAME", flatName);
		} catch (java.security.cert.CertificateException | InvalidNameException e) {
			result.put("ErrorMessage", "admp.login.statmsg_unable_to_login_using_smart_card");
		}
		return result;
	}
}
