/*
 * Stand-in for the vendor framework's single sign-on: the ticket by which a sibling product of the
 * suite vouches for a user already signed in there: who (loginName, in domainName for serviceName),
 * whether a domain account (isDomainAuthentication, else a local account of the product), and
 * whether the ticket checked out (isValidTicket). The code that receives the sibling's ticket keeps
 * it in the session as CUSTOM_SSO_TICKET_DETAILS; the sign-in host hands it to the custom SSO
 * authenticator from there.
 */
package com.manageengine.ads.fw.sso.cookie;

import java.io.Serializable;

public class Ticket implements Serializable {

	private static final long serialVersionUID = 1L;

	public String loginName;
	public String domainName;
	public String serviceName;
	public boolean isDomainAuthentication;
	public boolean isValidTicket;

	public Ticket(String loginName, String domainName, String serviceName, boolean isDomainAuthentication, boolean isValidTicket) {
		this.loginName = loginName;
		this.domainName = domainName;
		this.serviceName = serviceName;
		this.isDomainAuthentication = isDomainAuthentication;
		this.isValidTicket = isValidTicket;
	}
}
