/*
 * Stand-in for the vendor framework's OAuth token: the access token, the refresh token and the time
 * the access token expires (epoch milliseconds), from a token endpoint's answer (access_token,
 * refresh_token, expires_in) or from a stored token (the same names with expires_at).
 */
package com.manageengine.ads.fw.oauth.token;

import org.json.JSONObject;

public class Token {

	/** A token this close to its expiry is refreshed already. */
	private static final long MARGIN_MS = 60000L;

	private final String accessToken;
	private final String refreshToken;
	private final long expiresAt;

	public Token(JSONObject token) {
		this.accessToken = token.optString("access_token", null);
		this.refreshToken = token.optString("refresh_token", null);
		if (token.has("expires_at")) {
			this.expiresAt = token.getLong("expires_at");
		} else {
			this.expiresAt = System.currentTimeMillis() + token.optLong("expires_in", 0L) * 1000L;
		}
	}

	public boolean isValid() {
		return accessToken != null && !accessToken.isEmpty() && System.currentTimeMillis() + MARGIN_MS < expiresAt;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public JSONObject toJSON() {
		return new JSONObject().put("access_token", accessToken).put("refresh_token", refreshToken).put("expires_at", expiresAt);
	}
}
