/*
 * Stand-in for the vendor framework's single sign-on: the authenticator of a sign-in by a sibling
 * product's ticket (see Ticket). The sign-in host gives it the request like any authenticator and
 * calls authenticate, which hands it the session's ticket (init), checks the account
 * (isValidAccount) and finishes (postAuthenticate). A missing or unchecked ticket is refused.
 */
package com.manageengine.ads.fw.sso.cookie;

import com.manageengine.ads.fw.authentication.ADSAuthenticator;

import javax.security.auth.login.LoginException;

public abstract class CookieSSOAuthenticator extends ADSAuthenticator {

	protected Ticket ticketObj;

	public abstract void init(Ticket ticketObj);

	public abstract boolean isValidAccount() throws LoginException;

	public void postAuthenticate() throws LoginException {
	}

	@Override
	public boolean authenticate() throws LoginException {
		Object ticket = request.getSession().getAttribute("CUSTOM_SSO_TICKET_DETAILS");
		if (!(ticket instanceof Ticket) || !((Ticket) ticket).isValidTicket) {
			throw new LoginException("ads.login.authentication_error_invalid_ticket");
		}
		init((Ticket) ticket);
		if (ticketObj == null || !isValidAccount()) {
			return false;
		}
		loginName = ticketObj.loginName;
		domainName = ticketObj.domainName;
		postAuthenticate();
		return accountDO != null && !accountDO.isEmpty();
	}
}
