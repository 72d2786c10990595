package com.adventnet.sym.adsm.common.server.admin.authentication;

import com.adventnet.authentication.PAM;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The accounts of the people who sign in (the account tables that AuthDBUtil reads): a domain
 * user's account, added at his first sign-in (role DomainUser), a technician's (role
 * Administrator), kept up to date from the directory at each sign-in; the built-in administrator's
 * local account (login 1, "admin"); and, per login, the details of his current sign-in that the
 * product keeps in memory only (e.g. the typed password that impersonation uses).
 */
public class ADMPUserHandler {

	private static Logger logger = Logger.getLogger(ADMPUserHandler.class.getName());

	private static final String SERVICE_NAME = "System";
	private static final String[] USER_ATTRIBUTES = { "givenName", "sn", "displayName", "mail", "userAccountControl" };
	private static final ConcurrentHashMap<Long, Hashtable<String, String>> PERSONAL_DETAILS = new ConcurrentHashMap<Long, Hashtable<String, String>>();

	/** Adds the account of a domain user who signs in the first time (role DomainUser), with his names from the directory. */
	public static void addDomainUser(String loginName, String domainName, String domainFlatName) throws Exception {
		Long loginId = HelpdeskUtil.getHDTLoginId(loginName, domainFlatName);
		Long accountId = addAccount(loginId, loginName, domainFlatName, "DomainUser", null);
		logger.log(Level.INFO, "Added the account {0} of {1}\\{2}", new Object[] { accountId, domainFlatName, loginName });
		if (loginId == null) {
			loginId = HelpdeskUtil.getHDTLoginId(loginName, domainFlatName);
		}
		updateLoginData(domainName, loginId, null);
	}

	/**
	 * A domain user who is a technician (his login holds delegation roles) but has no account to sign
	 * in with gets one, with role Administrator.
	 */
	public static void checkAndAddLoginPrivileges(String loginName, String domainName, AdventNetResourceBundle rb) {
		try {
			String domainFlatName = DomainUtil.getDomainDetails(domainName).getProperty("DOMAIN_FLAT_NAME");
			Long loginId = HelpdeskUtil.getHDTLoginId(loginName, domainFlatName);
			if (loginId == null || !HelpdeskUtil.isHDT(loginId) || HelpdeskUtil.getAccountId(loginId) != null) {
				return;
			}
			addAccount(loginId, loginName, domainFlatName, "Administrator", null);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot add the account of the technician " + loginName + " of " + domainName, e);
		}
	}

	/** Whether the domain's users sign in to the integrated self-service portal instead (SyM parameter SelfServiceIntegrated). */
	public static boolean isSelfServiceIntegratedAndLicensed(String loginName, String domainName) {
		return Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("SelfServiceIntegrated"));
	}

	/** Keeps a detail of the login's current sign-in (e.g. ADMP_SESSION_LOGIN_PWD) in memory. */
	public static void setUserPersonalDetails(Long loginId, String key, String value) {
		if (loginId == null || key == null) {
			return;
		}
		Hashtable<String, String> details = PERSONAL_DETAILS.computeIfAbsent(loginId, id -> new Hashtable<String, String>());
		if (value == null) {
			details.remove(key);
		} else {
			details.put(key, value);
		}
	}

	/**
	 * Brings a domain login's user up to date from the directory: first, last and display name and
	 * mail address; the user is disabled while his directory account is (userAccountControl 0x2).
	 */
	public static void updateLoginData(String domainName, Long loginId, AdventNetResourceBundle rb) {
		try {
			Row login = DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL)).getRow("AaaLogin");
			if (login == null || login.get("USER_ID") == null) {
				return;
			}
			Properties domainDetails = DomainUtil.getDomainDetails(domainName);
			String filter = "(&(objectCategory=person)(objectClass=user)(sAMAccountName=" + escapeFilterValue((String) login.get("NAME")) + "))";
			ArrayList objects = ADHandler.getObjectsWithOutListener(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), new ArrayList(Arrays.asList(USER_ATTRIBUTES)), filter);
			if (objects.isEmpty()) {
				return;
			}
			Properties user = (Properties) objects.get(0);
			Long userId = (Long) login.get("USER_ID");
			DataObject dataObject = DataAccess.get("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL));
			dataObject.append(DataAccess.get("AaaUserStatus", new Criteria(Column.getColumn("AaaUserStatus", "USER_ID"), userId, QueryConstants.EQUAL)));
			Row userRow = dataObject.getRow("AaaUser");
			if (userRow != null) {
				userRow.set("FIRST_NAME", first(user, "givenName"));
				userRow.set("LAST_NAME", first(user, "sn"));
				userRow.set("DISPLAY_NAME", first(user, "displayName"));
				userRow.set("FULL_NAME", first(user, "displayName") != null ? first(user, "displayName") : login.get("NAME"));
				userRow.set("EMAIL_ADDRESS", first(user, "mail"));
			}
			Row status = dataObject.getRow("AaaUserStatus");
			String control = first(user, "userAccountControl");
			if (status != null && control != null) {
				status.set("STATUS", (Long.parseLong(control) & 0x2) != 0 ? "DISABLED" : "ACTIVE");
				status.set("UPDATEDTIME", System.currentTimeMillis());
			}
			DataAccess.update(dataObject);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot update the login " + loginId + " of " + domainName + " from the directory", e);
		}
	}

	/**
	 * The built-in administrator (login CommonUtil.ADMIN_LOGIN_ID "admin", password "admin", local
	 * authentication, role Administrator), added at the start when it is not there.
	 */
	public static void addDefaultAdministrator() throws Exception {
		if (!DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), CommonUtil.ADMIN_LOGIN_ID, QueryConstants.EQUAL)).isEmpty()) {
			return;
		}
		addAccount(null, "admin", ADMPADAuthenticator.ADMP_AUTHENTICATION, "Administrator", "admin");
		logger.log(Level.INFO, "Added the built-in administrator's account");
	}

	/**
	 * Adds an account for the service System with the role: to the login when given, else to a new
	 * user and login (the built-in administrator's when the role is Administrator and a password is
	 * given); a password is bcrypt-hashed. Answers the account id.
	 */
	private static Long addAccount(Long loginId, String loginName, String domainName, String roleName, String password) throws Exception {
		DataObject dataObject = DataAccess.constructDataObject();
		long now = System.currentTimeMillis();
		boolean isBuiltInAdmin = loginId == null && password != null;
		if (loginId == null) {
			Row user = new Row("AaaUser");
			if (isBuiltInAdmin) {
				user.set("USER_ID", CommonUtil.ADMIN_LOGIN_ID);
			}
			user.set("FIRST_NAME", loginName);
			user.set("FULL_NAME", loginName);
			user.set("CREATEDTIME", now);
			dataObject.addRow(user);
			DataAccess.generateValues(user);
			Row userStatus = new Row("AaaUserStatus");
			userStatus.set("USER_ID", user.get("USER_ID"));
			userStatus.set("STATUS", "ACTIVE");
			userStatus.set("UPDATEDTIME", now);
			dataObject.addRow(userStatus);
			Row login = new Row("AaaLogin");
			if (isBuiltInAdmin) {
				login.set("LOGIN_ID", CommonUtil.ADMIN_LOGIN_ID);
			}
			login.set("USER_ID", user.get("USER_ID"));
			login.set("NAME", loginName);
			login.set("DOMAINNAME", domainName);
			dataObject.addRow(login);
			DataAccess.generateValues(login);
			loginId = (Long) login.get("LOGIN_ID");
		}
		Row account = new Row("AaaAccount");
		account.set("LOGIN_ID", loginId);
		account.set("SERVICE_ID", DataAccess.get("AaaService", new Criteria(Column.getColumn("AaaService", "NAME"), SERVICE_NAME, QueryConstants.EQUAL)).getFirstValue("AaaService", "SERVICE_ID"));
		account.set("CREATEDTIME", now);
		dataObject.addRow(account);
		DataAccess.generateValues(account);
		Long accountId = (Long) account.get("ACCOUNT_ID");
		Row accountStatus = new Row("AaaAccountStatus");
		accountStatus.set("ACCOUNT_ID", accountId);
		accountStatus.set("STATUS", "ACTIVE");
		accountStatus.set("UPDATEDTIME", now);
		dataObject.addRow(accountStatus);
		Row role = new Row("AaaAuthorizedRole");
		role.set("ACCOUNT_ID", accountId);
		role.set("ROLE_ID", AuthUtil.getRoleId(roleName));
		dataObject.addRow(role);
		if (password != null) {
			Row profile = DataAccess.get("AaaPasswordProfile", (Criteria) null).getRow("AaaPasswordProfile");
			Row passwordRow = new Row("AaaPassword");
			String salt = AuthUtil.getAuthHandler().generateSalt("bcrypt");
			passwordRow.set("PASSWORD", AuthUtil.getEncryptedPassword(password, salt, "bcrypt"));
			passwordRow.set("SALT", salt);
			passwordRow.set("ALGORITHM", "bcrypt");
			passwordRow.set("FACTOR", PAM.workload);
			passwordRow.set("PASSWDPROFILE_ID", profile == null ? null : profile.get("PASSWDPROFILE_ID"));
			passwordRow.set("CREATEDTIME", now);
			dataObject.addRow(passwordRow);
			DataAccess.generateValues(passwordRow);
			Row accPassword = new Row("AaaAccPassword");
			accPassword.set("ACCOUNT_ID", accountId);
			accPassword.set("PASSWORD_ID", passwordRow.get("PASSWORD_ID"));
			dataObject.addRow(accPassword);
			Row passwordStatus = new Row("AaaPasswordStatus");
			passwordStatus.set("PASSWORD_ID", passwordRow.get("PASSWORD_ID"));
			passwordStatus.set("STATUS", "ACTIVE");
			passwordStatus.set("UPDATEDTIME", now);
			dataObject.addRow(passwordStatus);
		}
		DataAccess.update(dataObject);
		if (isBuiltInAdmin) {
			// the sequences must not hand out the ids given to the built-in administrator again
			RelationalAPI.getInstance().execute("SELECT setval(pg_get_serial_sequence('aaauser', 'user_id'), (SELECT MAX(USER_ID) FROM AaaUser))");
			RelationalAPI.getInstance().execute("SELECT setval(pg_get_serial_sequence('aaalogin', 'login_id'), (SELECT MAX(LOGIN_ID) FROM AaaLogin))");
		}
		return accountId;
	}

	private static String first(Properties object, String attribute) {
		Object value = object.get(attribute);
		if (value instanceof ArrayList) {
			value = ((ArrayList) value).isEmpty() ? null : ((ArrayList) value).get(0);
		}
		return value == null || value.toString().isEmpty() ? null : value.toString();
	}

	/** An LDAP filter value with its special characters escaped (RFC 4515). */
	private static String escapeFilterValue(String value) {
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
			if (c == '\\' || c == '*' || c == '(' || c == ')' || c == '\0') {
				sb.append(String.format("\\%02x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
