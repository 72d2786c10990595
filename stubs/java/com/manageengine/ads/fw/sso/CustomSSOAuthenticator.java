/*
 * Stand-in for the vendor framework's single sign-on: the product's custom SSO authenticator, run
 * for the rule "CustomSSOAuthenticator". For a sibling product's ticket (see Ticket) the sign-in
 * host calls init(ticket), isValidAccount, authenticate and setSessionAttributes; for a sign-in that
 * the integrated Windows sign-in of the front end vouches for, init(properties: loginName,
 * domainName, serviceName) and ntlmAuthenticate. getDataObject answers the account.
 */
package com.manageengine.ads.fw.sso;

import com.adventnet.persistence.DataObject;
import com.manageengine.ads.fw.sso.cookie.Ticket;

import java.util.Properties;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

public interface CustomSSOAuthenticator {

	void init(Ticket ticketObj);

	boolean isValidAccount() throws LoginException;

	boolean authenticate() throws LoginException;

	void setSessionAttributes(HttpServletRequest request) throws LoginException;

	DataObject getDataObject();

	void init(Properties ntlmProperties);

	boolean ntlmAuthenticate() throws LoginException;
}
