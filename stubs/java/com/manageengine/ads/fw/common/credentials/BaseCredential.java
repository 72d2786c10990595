/*
 * Stand-in for the vendor framework's stored credential: an OAuth client (CLIENT_ID, CLIENT_SECRET
 * and, when the provider wants it, SCOPE) as its JSON holds it.
 */
package com.manageengine.ads.fw.common.credentials;

import org.json.JSONObject;

public class BaseCredential {

	private final JSONObject credential;

	public BaseCredential(JSONObject credential) {
		this.credential = credential;
	}

	public String get(String key) {
		return credential.optString(key, null);
	}
}
