package com.adventnet.sym.adsm.common.server.admin.authentication.ticket;

import com.manageengine.ads.fw.sso.cookie.Ticket;

/**
 * A single sign-on ticket that another node of the cluster issued: besides the user it carries the
 * logon audit key (ADMPHDTLogonAudit.SESSION_KEY) of the session it came from, so that the logon
 * audit links this node's session to that one.
 */
public class ADMPTicket extends Ticket {

	private static final long serialVersionUID = 1L;

	private final String generatedSessionID;

	public ADMPTicket(String loginName, String domainName, String serviceName, boolean isDomainAuthentication, boolean isValidTicket, String generatedSessionID) {
		super(loginName, domainName, serviceName, isDomainAuthentication, isValidTicket);
		this.generatedSessionID = generatedSessionID;
	}

	public String getGeneratedSessionID() {
		return generatedSessionID;
	}
}
