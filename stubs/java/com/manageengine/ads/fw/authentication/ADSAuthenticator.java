/*
 * Stand-in for the vendor framework's authentication chain: the first-factor authenticator that an
 * authentication rule names (table ADSAuthRules). The sign-in host (ADSAuthenticationFilter) creates
 * the rule's class, gives it the request and the typed credentials with init, and calls
 * authenticate; true, with accountDO holding the account, is a passed first factor, false or a
 * LoginException a refused one. The subclass may rewrite loginName and domainName (e.g. from
 * "DOMAIN\\user"); the host reads them back for the post-authentication step.
 */
package com.manageengine.ads.fw.authentication;

import com.adventnet.persistence.DataObject;

import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

public abstract class ADSAuthenticator {

	protected static Logger logger = Logger.getLogger(ADSAuthenticator.class.getName());

	protected HttpServletRequest request;
	protected String loginName;
	protected String password;
	protected String domainName;
	protected String serviceName;
	protected DataObject accountDO;

	public void init(HttpServletRequest request, String loginName, String password, String domainName, String serviceName) {
		this.request = request;
		this.loginName = loginName;
		this.password = password;
		this.domainName = domainName;
		this.serviceName = serviceName;
	}

	public abstract boolean authenticate() throws LoginException;
}
