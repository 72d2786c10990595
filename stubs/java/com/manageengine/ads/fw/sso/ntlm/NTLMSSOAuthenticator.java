/*
 * Stand-in for the vendor framework's single sign-on: the integrated Windows (NTLM) sign-in. No
 * NTLM handshake can be had here; the front end that performs it hands on the Windows user as the
 * request's remote user, "DOMAIN\\user". authenticate takes the user from there (loginName,
 * domainName = the NetBIOS domain) and is refused when the request carries none.
 */
package com.manageengine.ads.fw.sso.ntlm;

import com.manageengine.ads.fw.authentication.ADSAuthenticator;

import javax.security.auth.login.LoginException;

public class NTLMSSOAuthenticator extends ADSAuthenticator {

	@Override
	public boolean authenticate() throws LoginException {
		String remoteUser = request.getRemoteUser();
		int slash = remoteUser == null ? -1 : remoteUser.indexOf('\\');
		if (slash <= 0 || slash == remoteUser.length() - 1) {
			throw new LoginException("admp.login.statmsg_no_such_accnt_configured_for_user");
		}
		domainName = remoteUser.substring(0, slash);
		loginName = remoteUser.substring(slash + 1);
		return true;
	}
}
