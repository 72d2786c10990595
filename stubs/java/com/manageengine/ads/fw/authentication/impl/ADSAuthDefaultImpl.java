/*
 * Stand-in for the vendor framework's authentication chain: the product's post-authentication step,
 * whose class the product names in its parameter ADS_AUTH_IMPL_CLASS (table ADSProductParams).
 * After a passed first factor the sign-in host asks isValidUser, then getAuthenticatorsList for the
 * second-factor rules to offer (none: the sign-in is complete), then createUserPrincipal, which sets
 * up the session and answers the account. These defaults accept every user, offer every rule given
 * and answer the account as the account tables hold it.
 */
package com.manageengine.ads.fw.authentication.impl;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.persistence.DataObject;
import com.manageengine.ads.fw.authentication.ADSAuthDO;

import java.util.List;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

public class ADSAuthDefaultImpl {

	public boolean isValidUser(String loginName, String domainName) throws LoginException {
		return true;
	}

	public List<ADSAuthDO> getAuthenticatorsList(Long authFactorLevel, List<ADSAuthDO> authDOs, String loginName, String domainName) {
		return authDOs;
	}

	public DataObject createUserPrincipal(HttpServletRequest request, String loginName, String serviceName, String domainName) throws LoginException {
		try {
			return AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
		} catch (Exception e) {
			LoginException le = new LoginException(e.getMessage());
			le.initCause(e);
			throw le;
		}
	}
}
