package com.adventnet.sym.adsm.common.webclient.api;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADAuthHandler;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.manageengine.ads.fw.api.RestAPIAuthorization;

import java.util.Properties;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

import org.mindrot.jbcrypt.BCrypt;

/**
 * The REST layer's authorization by credentials: the call names a login (loginName, password and
 * domainName) and is allowed when they are right: an account of the product's own authentication
 * against its stored password, any other against the directory of the domain. The login then goes
 * on the request as ADMPRestAPIAuthorization puts it.
 */
public class ADMPAPIAuthorization implements RestAPIAuthorization {

	@Override
	public boolean isAuthorized(HttpServletRequest request) throws Exception {
		String loginName = request.getParameter("loginName");
		String password = request.getParameter("password");
		String domainName = request.getParameter("domainName");
		if (loginName == null || password == null || domainName == null) {
			throw new LoginException("00001119");
		}
		String loginDomain = domainName;
		DataObject accountDO = AuthDBUtil.getAccountDO(loginName, "System", domainName);
		if (accountDO != null && accountDO.containsTable("AaaPassword")) {
			// an account of the product's own authentication, with its password
			if (!isRightPassword(accountDO.getFirstRow("AaaPassword"), password)) {
				throw new LoginException("00001119");
			}
		} else {
			domainName = ADMPAPIUtil.getDomainName(domainName);
			if (!ADHandler.authenticateUser(domainName, loginName, password)) {
				throw new LoginException("00001119");
			}
			Properties domain = DomainUtil.getDomainProperties(domainName);
			loginDomain = domain.getProperty("DOMAIN_FLAT_NAME", domainName);
			accountDO = ADAuthHandler.getAccountDO(loginName, loginDomain, "System");
		}
		Row login = accountDO == null ? null : accountDO.getRow("AaaLogin");
		if (login == null) {
			throw new LoginException("00001122");
		}
		request.setAttribute("ADMP_SESSION_LOGIN_ID", login.get("LOGIN_ID"));
		request.setAttribute("LOGIN_NAME", loginName);
		request.setAttribute("LOGIN_DOMAIN", loginDomain);
		request.setAttribute("isRestAPI", true);
		return true;
	}

	/** Whether the password hashes to the stored one, with the row's salt and algorithm. */
	private static boolean isRightPassword(Row passwordRow, String password) throws Exception {
		String stored = (String) passwordRow.get("PASSWORD");
		String algorithm = (String) passwordRow.get("ALGORITHM");
		if (stored == null) {
			return false;
		}
		if (algorithm == null || algorithm.equalsIgnoreCase("bcrypt")) {
			return BCrypt.checkpw(password, stored);
		}
		return stored.equals(AuthUtil.getEncryptedPassword(password, (String) passwordRow.get("SALT"), algorithm));
	}
}
