/*
 * Stand-in for the vendor framework's credential handler: builds a credential from its JSON.
 */
package com.manageengine.ads.fw.common.credentials;

import org.json.JSONObject;

public class CredentialHandler {

	public static BaseCredential getCustomCredentialFromObject(JSONObject credential) {
		return new BaseCredential(credential);
	}
}
