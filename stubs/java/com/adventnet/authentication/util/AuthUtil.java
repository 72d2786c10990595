/*
 * Stand-in for the vendor's authentication library: its helpers over the account tables (account
 * and role ids, password hashing through AuthHandler), the credential of the user that the current
 * thread serves, the host's name and the creation of configured classes.
 */
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;

public class AuthUtil {

	private static final AuthHandler AUTH_HANDLER = new AuthHandler();
	private static final ThreadLocal<Credential> CREDENTIAL = new ThreadLocal<Credential>();

	private AuthUtil() {
	}

	public static AuthHandler getAuthHandler() {
		return AUTH_HANDLER;
	}

	/** The hash of password with the salt and algorithm of an AaaPassword row (see AuthHandler). */
	public static String getEncryptedPassword(String password, String salt, String algorithm) throws GeneralSecurityException {
		return AUTH_HANDLER.hash(password, salt, algorithm);
	}

	/** The ACCOUNT_ID of the account (see AuthDBUtil.getAccountDO), or null when there is none. */
	public static Long getAccountId(String loginName, String serviceName, String domainName) throws DataAccessException {
		DataObject accountDO = AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
		return accountDO.containsTable("AaaAccount") ? (Long) accountDO.getFirstValue("AaaAccount", "ACCOUNT_ID") : null;
	}

	/** The ROLE_ID of the role of that name (AaaRole.NAME, ignoring case), or null. */
	public static Long getRoleId(String roleName) throws DataAccessException {
		DataObject roles = Persistence.getInstance().get("AaaRole", new Criteria(Column.getColumn("AaaRole", "NAME"), roleName, QueryConstants.EQUAL, false));
		return roles.containsTable("AaaRole") ? (Long) roles.getFirstValue("AaaRole", "ROLE_ID") : null;
	}

	/** The credential of the signed-in user whose request this thread serves, or null. */
	public static Credential getUserCredential() {
		return CREDENTIAL.get();
	}

	/** Sets (or, with null, clears) the credential of the request this thread serves. */
	public static void setUserCredential(Credential credential) {
		if (credential == null) {
			CREDENTIAL.remove();
		} else {
			CREDENTIAL.set(credential);
		}
	}

	public static String getLocalHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return "localhost";
		}
	}

	/** A new instance of the named class (its no-argument constructor). */
	public static Object createInstance(String className) throws ReflectiveOperationException {
		return Class.forName(className).getDeclaredConstructor().newInstance();
	}
}
