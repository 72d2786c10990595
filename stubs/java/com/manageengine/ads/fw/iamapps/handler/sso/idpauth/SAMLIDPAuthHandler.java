/*
 * Stand-in for the vendor framework's SAML single sign-on. No identity provider can be had here:
 * the configured providers are the rows of ADSSAMLConfigurations (CONFIG_ID, IDP_PROVIDER_NAME,
 * IDP_LOGIN_URL, IS_ENABLED); SAML sign-in is on when one is enabled, and forced when the product
 * parameter FORCE_SAML_LOGIN (table ADSProductParams) is true. The sign-in URL of a provider is its
 * IDP_LOGIN_URL with the product's assertion consumer URL, issuer and relay state as parameters.
 */
package com.manageengine.ads.fw.iamapps.handler.sso.idpauth;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class SAMLIDPAuthHandler {

	private SAMLIDPAuthHandler() {
	}

	public static boolean isSAMLEnabled() throws DataAccessException {
		return getSAMLLoginConfigurations().length() > 0;
	}

	public static boolean isForceSAMLLogin() {
		return Boolean.parseBoolean(CommonUtil.getProductParamValue("FORCE_SAML_LOGIN"));
	}

	/** The enabled providers: CONFIG_ID (as text) to its IDP_PROVIDER_NAME and IDP_LOGIN_URL. */
	public static JSONObject getSAMLLoginConfigurations() throws DataAccessException {
		JSONObject configurations = new JSONObject();
		DataObject dataObject = Persistence.getInstance().get("ADSSAMLConfigurations", new Criteria(Column.getColumn("ADSSAMLConfigurations", "IS_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL));
		Iterator<Row> it = dataObject.getRows("ADSSAMLConfigurations");
		while (it.hasNext()) {
			Row row = it.next();
			configurations.put(String.valueOf(row.get("CONFIG_ID")), new JSONObject().put("IDP_PROVIDER_NAME", row.get("IDP_PROVIDER_NAME")).put("IDP_LOGIN_URL", row.get("IDP_LOGIN_URL")));
		}
		return configurations;
	}

	/** customServerUrl: the product's host and port as the identity provider reaches it (parameter CUSTOM_SERVER_URL, else the request's). */
	public static JSONObject getCustomServerUrl(HttpServletRequest request) {
		String url = CommonUtil.getProductParamValue("CUSTOM_SERVER_URL");
		if (url == null || url.isEmpty()) {
			url = request.getServerName() + ":" + request.getServerPort();
		}
		return new JSONObject().put("customServerUrl", url);
	}

	/** IDP_LOGIN_URL: where to send the browser to sign in at provider configId; empty when it is not enabled. */
	public static JSONObject getIDPLoginUrl(long configId, String acsUrl, String issuer, String nameIdFormat, String relayState) throws DataAccessException {
		JSONObject provider = getSAMLLoginConfigurations().optJSONObject(String.valueOf(configId));
		JSONObject result = new JSONObject();
		if (provider != null) {
			String loginUrl = provider.getString("IDP_LOGIN_URL");
			result.put("IDP_LOGIN_URL", loginUrl + (loginUrl.contains("?") ? "&" : "?") + "acs=" + encode(acsUrl) + "&issuer=" + encode(issuer) + "&RelayState=" + encode(relayState));
		}
		return result;
	}

	private static String encode(String value) {
		return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
	}
}
