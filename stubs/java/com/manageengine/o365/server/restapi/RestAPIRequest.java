/*
 * Stand-in for the vendor's Microsoft 365 client library: one REST request to Microsoft Graph for
 * a Microsoft 365 account (O365Accounts): the account's Graph address (endpoint), the request's URL,
 * method and JSON payload, and the token source that signs it in with the account's application
 * secret (the tenant's OAuth token endpoint under the same address).
 */
package com.manageengine.o365.server.restapi;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class RestAPIRequest {

	/** Gets access tokens of the account's tenant. */
	public static class TokenClass {
		private final String tenant;
		private final String clientSecret;

		TokenClass(String tenant, String clientSecret) {
			this.tenant = tenant;
			this.clientSecret = clientSecret;
		}

		/** A bearer token for calls to the endpoint, from {endpoint}/{tenant}/oauth2/v2.0/token. */
		public String getToken(String endpoint) throws Exception {
			URL url = new URL(endpoint + "/" + tenant + "/oauth2/v2.0/token");
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			try {
				con.setRequestMethod("POST");
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/json");
				try (OutputStream out = con.getOutputStream()) {
					out.write(new JSONObject().put("grant_type", "client_credentials").put("client_secret", clientSecret).toString().getBytes(StandardCharsets.UTF_8));
				}
				if (con.getResponseCode() >= 400) {
					throw new IllegalStateException("Token request for " + tenant + " failed: " + read(con.getErrorStream()));
				}
				return new JSONObject(read(con.getInputStream())).getString("access_token");
			} finally {
				con.disconnect();
			}
		}
	}

	static String read(InputStream in) throws java.io.IOException {
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		in.close();
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private final String endpoint;
	private final TokenClass tokenClass;
	private String url;
	private RestMethod type = RestMethod.GET;
	private JsonObject payload;

	RestAPIRequest(String endpoint, String url, String tenant, String clientSecret) {
		this.endpoint = endpoint;
		this.url = url;
		this.tokenClass = new TokenClass(tenant, clientSecret);
	}

	/** The account's Graph address, without a trailing slash. */
	public String getEndpoint() {
		return endpoint;
	}

	public TokenClass getTokenClass() {
		return tokenClass;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public RestMethod getType() {
		return type;
	}

	public void setType(RestMethod type) {
		this.type = type;
	}

	public JsonObject getPayload() {
		return payload;
	}

	public void setPayload(JsonObject payload) {
		this.payload = payload;
	}

	/**
	 * Sends the request with the token; the answer's JSON (an empty object when it has none).
	 * An error answer is raised with Graph's message.
	 */
	public JSONObject execute(String token) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (type == RestMethod.PATCH) {
				con.setRequestMethod("POST");
				con.setRequestProperty("X-HTTP-Method-Override", "PATCH");
			} else {
				con.setRequestMethod(type.name());
			}
			con.setRequestProperty("Authorization", "Bearer " + token);
			con.setRequestProperty("Content-Type", "application/json");
			if (payload != null) {
				con.setDoOutput(true);
				try (OutputStream out = con.getOutputStream()) {
					out.write(payload.toString().getBytes(StandardCharsets.UTF_8));
				}
			}
			int status = con.getResponseCode();
			String body = read(status >= 400 ? con.getErrorStream() : con.getInputStream());
			JSONObject answer = body.trim().startsWith("{") ? new JSONObject(body) : new JSONObject();
			if (status >= 400) {
				JSONObject error = answer.optJSONObject("error");
				throw new IllegalStateException(error == null ? "HTTP " + status : error.optString("message", error.toString()));
			}
			return answer;
		} finally {
			con.disconnect();
		}
	}
}
