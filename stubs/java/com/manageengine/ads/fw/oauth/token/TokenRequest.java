/*
 * Stand-in for the vendor framework's OAuth token request: posts the grant, the client's id and
 * secret (and scope), the additional URL parameters and the extra "name=value" parameters as a form
 * to the token endpoint (the environment's URL), through the proxy when one is set, and reads the
 * token from the JSON answer.
 */
package com.manageengine.ads.fw.oauth.token;

import com.manageengine.ads.fw.common.credentials.BaseCredential;
import com.manageengine.ads.fw.oauth.OAuthGrant;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class TokenRequest {

	private final String tokenUrl;
	private final BaseCredential credential;
	private final OAuthGrant grant;
	private final String[] params;
	private JSONObject additionalURLParams = new JSONObject();
	private JSONObject proxySetting;

	public TokenRequest(String tokenUrl, BaseCredential credential, OAuthGrant grant, String[] params) {
		this.tokenUrl = tokenUrl;
		this.credential = credential;
		this.grant = grant;
		this.params = params;
	}

	public void setAdditionalURLParams(JSONObject additionalURLParams) {
		this.additionalURLParams = additionalURLParams;
	}

	public void setProxySetting(JSONObject proxySetting) {
		this.proxySetting = proxySetting;
	}

	public Token getToken() throws IOException {
		StringBuilder form = new StringBuilder();
		append(form, "grant_type", grant.getGrantType());
		append(form, "client_id", credential.get("CLIENT_ID"));
		append(form, "client_secret", credential.get("CLIENT_SECRET"));
		append(form, "scope", credential.get("SCOPE"));
		for (String key : additionalURLParams.keySet()) {
			append(form, key, additionalURLParams.get(key).toString());
		}
		if (params != null) {
			for (String param : params) {
				int eq = param.indexOf('=');
				if (eq > 0) {
					append(form, param.substring(0, eq), param.substring(eq + 1));
				}
			}
		}
		Proxy proxy = Proxy.NO_PROXY;
		if (proxySetting != null && proxySetting.has("SERVER_NAME")) {
			proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxySetting.getString("SERVER_NAME"), Integer.parseInt(proxySetting.get("PORT").toString())));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(tokenUrl).openConnection(proxy);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		int status = connection.getResponseCode();
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null) {
			try (InputStream stream = in) {
				byte[] buffer = new byte[4096];
				int n;
				while ((n = stream.read(buffer)) > 0) {
					body.write(buffer, 0, n);
				}
			}
		}
		String answer = new String(body.toByteArray(), StandardCharsets.UTF_8);
		if (status >= 400) {
			throw new IOException("The token endpoint answered " + status + ": " + answer);
		}
		return new Token(new JSONObject(answer));
	}

	private static void append(StringBuilder form, String name, String value) throws IOException {
		if (value == null) {
			return;
		}
		if (form.length() > 0) {
			form.append('&');
		}
		form.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
	}
}
