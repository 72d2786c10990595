/*
 * Stand-in for the vendor's authentication library: the credential of the user whose request the
 * current thread serves (AuthUtil.getUserCredential()). The sign-in host (ADSAuthenticationFilter)
 * sets it from the session at the start of each request and clears it at the end.
 */
package com.adventnet.authentication;

public class Credential {

	private final Long loginId;

	public Credential(Long loginId) {
		this.loginId = loginId;
	}

	public Long getLoginId() {
		return loginId;
	}
}
