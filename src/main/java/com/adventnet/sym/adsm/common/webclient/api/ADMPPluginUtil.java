package com.adventnet.sym.adsm.common.webclient.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.security.server.RSAKeyPairGenerator;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Values that the help desk plug-ins and the mobile apps send encrypted with the server's public
 * key (RSAKeyPairGenerator, served by the GetPublicKey call): an auth token, which a plug-in may
 * send only from the server configured for its product (ADMPRestAPITrust, set by ConfigureTrust),
 * and other values such as a password, sent encrypted when the call says isEncrypted=true.
 */
public class ADMPPluginUtil {

	private static Logger out = Logger.getLogger("APILogger");

	/**
	 * The auth token that the plug-in of the product sent encrypted: "referrer_not_configured"
	 * when the call does not come from the server configured for the product, "" when the token
	 * cannot be decrypted.
	 */
	public static String getDecryptedAuthToken(String encryptedAuthToken, String productName, String referrer) {
		try {
			DataObject trust = CommonUtil.getPersistence().get("ADMPRestAPITrust", new Criteria(Column.getColumn("ADMPRestAPITrust", "PRODUCT_NAME"), productName, 0, false));
			String serverUrl = trust.isEmpty() ? null : (String) trust.getFirstValue("ADMPRestAPITrust", "SERVER_URL");
			if (serverUrl == null || !referrer.toLowerCase().startsWith(serverUrl.toLowerCase())) {
				return "referrer_not_configured";
			}
			return RSAKeyPairGenerator.getInstance().decrypt(encryptedAuthToken);
		} catch (Exception e) {
			out.log(Level.INFO, "The auth token of " + productName + " could not be decrypted", e);
			return "";
		}
	}

	/** The value as sent, decrypted when the call says isEncrypted=true. */
	public static String getDecryptedData(HttpServletRequest request, String data) throws Exception {
		if (data == null || !"true".equals(request.getParameter("isEncrypted"))) {
			return data;
		}
		return RSAKeyPairGenerator.getInstance().decrypt(data);
	}
}
