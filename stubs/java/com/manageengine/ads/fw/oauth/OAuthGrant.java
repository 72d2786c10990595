/*
 * Stand-in for the vendor framework's OAuth grant: the grant_type of a token request.
 */
package com.manageengine.ads.fw.oauth;

public class OAuthGrant {

	private final String grantType;

	public OAuthGrant(String grantType) {
		this.grantType = grantType;
	}

	public String getGrantType() {
		return grantType;
	}
}
