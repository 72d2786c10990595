package com.adventnet.sym.adsm.common.server.admin.authentication;

import com.adventnet.authentication.PAM;
import com.adventnet.authentication.PAMException;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.LocalizedLoginException;
import com.adventnet.sym.adsm.common.server.api.AuthenticationAPIErrorHandler;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.HDTLogonReportHandler;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianDataHandler;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianHandler;
import com.adventnet.sym.adsm.common.server.delegation.workflow.RequesterPolicyHandler;
import com.adventnet.sym.adsm.common.server.delegation.workflow.SelfRequesterUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.RestAPIAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.reports.DashboardReportUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.RSAKeyPairGenerator;
import com.manageengine.ads.fw.authentication.ADSAuthenticator;
import com.manageengine.ads.fw.authentication.ADSAuthenticatorUtil;
import com.manageengine.ads.fw.captcha.CaptchaUtil;
import com.manageengine.ads.fw.iamapps.handler.sso.idpauth.SAMLIDPAuthHandler;
import com.manageengine.ads.fw.util.XMLHandler;
import com.zoho.mickey.bean.BeanHelper;

import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

import javax.security.auth.login.LoginException;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;
import org.mindrot.jbcrypt.BCrypt;

public class ADMPADAuthenticator extends ADSAuthenticator {

    /**
     * Bundle for the default locale, used by the static helpers and by authenticateForSAML.
     * authenticate and authenticateWithAPIKey shadow it with a local bundle resolved from the
     * request.
     */
    static AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
    /**
     * Literal domain name that marks a login against the product's own accounts rather than a
     * directory domain. The code compares domain names both with this constant and with the
     * localized label "admp.login.domain_name_admp_authentication".
     */
    public static final String ADMP_AUTHENTICATION = "ADManager Plus Authentication";
    /**
     * When true, authenticate calls CaptchaUtil.verifyCaptchaOnLogin before any credential check.
     * Callers that have no captcha to offer can turn it off through
     * setIsCaptchaVerificationRequired.
     */
    public boolean isCaptchaVerificationRequired = true;
    /**
     * Static cache of the ALGORITHM column's default value from the table metadata. It stays null
     * until initDefaultAlgorithm first runs after a successful local login, and every instance
     * then shares the cached value.
     */
    public static String defaultAlgorithm = null;

    /**
     * Interactive login entry point: passes true, so a successful login fills session attributes
     * instead of request attributes.
     */
    public boolean authenticate() throws LoginException {
        return authenticate(true);
    }

    /**
     * Returns true only when every check passes. A LoginException is audited and rethrown, while
     * any other exception only sets NTLM_ERROR_STATUS and makes the method return false.
     * loadSessionInfo picks session-scoped state (true) or request-scoped state (false) at the
     * end.
     */
    public boolean authenticate(Boolean loadSessionInfo) throws LoginException {
        boolean result = false;
        // Request-locale bundle, so the NTLM_ERROR_STATUS text set in the catch blocks matches the
        // user's language.
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        try {
            boolean forceSAML = SAMLIDPAuthHandler.isForceSAMLLogin();
            boolean isSSOConfigured = SAMLIDPAuthHandler.isSAMLEnabled();
            String serverName = null;
            String domainFlatName = null;
            HttpSession session = request.getSession();
            // The client marks an RSA-encrypted password with is_admp_pass_encrypted=true. It is
            // decrypted once here, before anything reads the password field. A decryption failure
            // becomes a LoginException, so the outer catch still audits it.
            String isADMPPasswordEncrypted = request.getParameter("is_admp_pass_encrypted");
            if (isADMPPasswordEncrypted != null && isADMPPasswordEncrypted.equals("true") && password != null) {
                try {
                    password = RSAKeyPairGenerator.getInstance().decrypt(password);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new LoginException("ads.ssl_tool.message.unexpected_error");//No I18N
                }
            }
            // Both indexes are -1 when the separator is absent. The backslash form is tested
            // first, so a name with both separators is split at the backslash.
            int backSlashindex = loginName.indexOf("\\");
            int atIndex = loginName.indexOf("@");
            String domainName = request.getParameter("domainName");
            // When SAML login is forced and SSO is configured, a domain-qualified name is rejected
            // before any domain lookup happens.
            if ((backSlashindex != -1 || atIndex != -1) && forceSAML && isSSOConfigured) {
                throw new LoginException("00001137");
            }
            // Example: "CORP\jdoe" gives domainName "CORP" and loginName "jdoe". The domain is
            // then looked up by its flat name to get the full name and the server.
            if (backSlashindex != -1) {
                domainName = loginName.substring(0, backSlashindex);
                loginName = loginName.substring(backSlashindex + 1);
                Properties properties = DomainUtil.getDomainDetails(domainName, "DOMAIN_FLAT_NAME");
                // An unknown flat name gives an empty Properties object and the same code that a
                // wrong password produces later.
                if (properties.isEmpty()) {
                    throw new LoginException("00001119");
                } else {
                    serverName = properties.getProperty("SERVER_NAME");
                    domainName = properties.getProperty("DOMAIN_NAME");
                	domainFlatName = properties.getProperty("DOMAIN_FLAT_NAME");
                }
            } else if (atIndex != -1) {
                DirectoryObjectAPI directoryObjectAPI = DirectoryObjectAPI.getInstance();
                Properties loginUserProp = directoryObjectAPI.getLoginUserDetails(loginName, Boolean.TRUE);
                if (loginUserProp.isEmpty() || loginUserProp == null) {
                    throw new LoginException("00001119");
                } else {
                    domainName = (String) loginUserProp.get("DOMAIN_NAME");
                    if (loginUserProp.get("SAM_ACCOUNT_NAME") != null) {
                        loginName = (String) loginUserProp.get("SAM_ACCOUNT_NAME");
                    }
                    Properties properties = DomainUtil.getDomainDetails(domainName, "DOMAIN_NAME");
                    serverName = properties.getProperty("SERVER_NAME");
                    domainName = properties.getProperty("DOMAIN_NAME");
                    domainFlatName = properties.getProperty("DOMAIN_FLAT_NAME");
                }
            } else if (domainName != null && !domainName.equals(rb.getString("admp.login.domain_name_admp_authentication")) && !domainName.equals(ADMP_AUTHENTICATION)) {
                Properties properties = DomainUtil.getDomainDetails(domainName);
                serverName = properties.getProperty("SERVER_NAME");
                domainName = properties.getProperty("DOMAIN_NAME");
                domainFlatName = properties.getProperty("DOMAIN_FLAT_NAME");
            }
            // Stores the resolved domain in the field so the failure audit in the catch block and
            // the password migration both see it.
            this.domainName = domainName;
            try {
            	// Captcha and block checks run before any credential comparison, so a blocked user
            	// never reaches the password or directory check. The inner catch rethrows the
            	// exception unchanged to the outer handler.
            	if(isCaptchaVerificationRequired) {
                    CaptchaUtil.verifyCaptchaOnLogin(loginName, domainName, request);
                } 
                if (ADSAuthenticatorUtil.isUserBlocked(loginName, domainName)) {
                    throw new LoginException("00001120");
                }
            } catch (LoginException e) {
                throw e;
            }
            // The session keeps the constant for local logins and the flat domain name otherwise.
            // The username is stored too, and both are set even if the credential check below
            // fails.
            if (domainName.equals(rb.getString("admp.login.domain_name_admp_authentication"))) {
                session.setAttribute("domainname", ADMP_AUTHENTICATION);
            } else {
                session.setAttribute("domainname", domainFlatName);
            }
            session.setAttribute("username", loginName);
            // With forced SAML and SSOAuthType "SAML", domain password logins are refused, while
            // accounts whose domain is the constant may still log in with a password.
            if (isSSOConfigured && forceSAML && !domainName.equals(ADMP_AUTHENTICATION)) {
                String ssoAuthType= ADSMPersUtil.getSyMParameter("SSOAuthType");
                if (ssoAuthType != null && ssoAuthType.equalsIgnoreCase("SAML")) {
                    throw new LoginException("00001121");
                }
            }
            // Local-account branch. The domain is normalised to the constant so that the account
            // lookup and the login-status record use the same key whichever form the user
            // selected.
            if (domainName.equals(rb.getString("admp.login.domain_name_admp_authentication")) || domainName.equals(ADMP_AUTHENTICATION)) {
                domainName = ADMP_AUTHENTICATION;
                logger.log(Level.FINEST, "authenticate invoked with loginName and password");
                Row passwordRow = null;
                Row userStatusRow = null;
                Row accountStatusRow = null;
                Row passwordStatusRow = null;
                Row loginRow = null;
                try {
                    // The account data object must contain the account, user-status and
                    // account-status tables. A missing password table gets a separate code. A
                    // DataAccessException is rewrapped as a PAMException carrying a localized
                    // message.
                    accountDO = AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
                    if (accountDO == null) {
                        throw new PAMException(rb.getString("admp.login.statmsg_accnt_do_fetched_null"));
                    }
                    if (!accountDO.containsTable("AaaAccount") || !accountDO.containsTable("AaaUserStatus") || !accountDO.containsTable("AaaAccountStatus")) {//No I18N
                        throw new LoginException("00001119");
                    }
                    if (!accountDO.containsTable("AaaPassword")) {//No I18N
                        throw new LoginException("00001123");
                    }
                    userStatusRow = accountDO.getFirstRow("AaaUserStatus");
                    accountStatusRow = accountDO.getFirstRow("AaaAccountStatus");
                    passwordStatusRow = accountDO.getFirstRow("AaaPasswordStatus");
                    passwordRow = accountDO.getFirstRow("AaaPassword");
                    loginRow = accountDO.getFirstRow("AaaLogin");
                } catch (DataAccessException dae) {
                    throw new PAMException(rb.getString("admp.login.statmsg_dataaccessexcep_occured_fetching_dataobj"), dae);
                }
                String userStatus = (String) userStatusRow.get("STATUS");
                Long loginid = (Long) loginRow.get("LOGIN_ID");
                // The administrator login id is exempt from the access-disabled switch, so the
                // admin can still log in while everyone else is refused.
                if (!loginid.equals(CommonUtil.ADMIN_LOGIN_ID) && CommonUtil.isAccessToProductDisabled()) {
                    result = false;
                    throw new LoginException("00001126");
                }
                // A user who is only a requester or reviewer needs at least one enabled workflow
                // board, or must be a self requester, to log in. isEnabledWFT is true when
                // getEnabledBoardsForUser returns a non-empty list.
                boolean isWFTOnly = RequesterPolicyHandler.isRequesterOrReviewerOnly(loginid);
                boolean isEnabledWFT = (!(WorkFlowUserHandler.getEnabledBoardsForUser(loginid).isEmpty())) ? true : false;
                boolean isSelfRequester = SelfRequesterUtil.isSelfRequester(loginid);
                if (isWFTOnly && !isEnabledWFT && !isSelfRequester) {
                    throw new LoginException("00001127");
                }
                // The disabled, deactivated and locked checks are all skipped for users with an
                // enabled workflow board.
                if ("DISABLED".equalsIgnoreCase(userStatus) && !isEnabledWFT) {//No I18N
                    throw new LoginException("00001127");
                }
                String accountStatus = (String) accountStatusRow.get("STATUS");
                if ("DEACTIVATED".equals(accountStatus) && !isEnabledWFT) {//No I18N
                    throw new LoginException("00001128");
                }
                if ("LOCKED".equals(accountStatus) && !isEnabledWFT) {//No I18N
                    throw new LoginException("00001129");
                }
              //checking if the status is bad-login
                Row pstatsRow = accountDO.getRow("AaaPasswordStatus");
                // BADLOGIN is a lockout that lasts UPDATE_INTERVAL minutes from UPDATEDTIME.
                // Example: interval 30 and UPDATEDTIME T keep the login refused until T +
                // 1,800,000 ms. An interval of zero or less keeps it refused until the status is
                // reset elsewhere.
                if (pstatsRow != null && pstatsRow.get("STATUS").equals("BADLOGIN")) {//No I18N
                    //checking if the duration time has already elapsed
                    int updateInterval = (int)(accountDO.getFirstValue("AaaPasswordProfile", "UPDATE_INTERVAL"));
                    long statusUpdatedTime = (long)accountDO.getFirstValue("AaaPasswordStatus", "UPDATEDTIME");
                    if (updateInterval == -1 || updateInterval <= 0 || (statusUpdatedTime + (updateInterval*60*1000L) >= System.currentTimeMillis())) {//No I18N
                        logger.log(Level.INFO, "current status of user is BADLOGIN. cannot login until reset");//No I18N
                        throw new LoginException("00001129");
                    }

                    //Duration time has elapsed
                    logger.log(Level.FINEST, "time duration has elapsed. The status can be reset as ACTIVE");//No I18N
                    // Once the interval has passed, the status is set back to ACTIVE with a fresh
                    // timestamp and persisted. accountDO is replaced by the result of
                    // DataAccess.update, so the later reads use the stored version.
                    Row passStatusRow = accountDO.getFirstRow("AaaPasswordStatus");
                    passStatusRow.set("STATUS", "ACTIVE");//No I18N
                    passStatusRow.set("UPDATEDTIME", System.currentTimeMillis());//No I18N
                    accountDO.updateRow(passStatusRow);
                    accountDO = DataAccess.update(accountDO);
                    logger.log(Level.FINEST, "password status updated from BADLOGIN to ACTIVE");//No I18N
                }
                // License gates apply only to non-admin logins. Without a helpdesk license, every
                // non-admin is refused. A reviewer-technician is refused when reviewers are
                // unlicensed and the account is not an enabled helpdesk technician. A specific
                // licensed product name also refuses non-admins.
                if(!LicenseMgr.getInstance().isHelpdeskLicenced() && !loginid.equals(CommonUtil.ADMIN_LOGIN_ID))
                {
                    throw new LoginException("00001116");
                }
                if(!loginid.equals(CommonUtil.ADMIN_LOGIN_ID) && !LicenseMgr.getInstance().isReviewerLicensed() && !TechnicianHandler.isEnabledHDT(loginid.toString()) && WorkFlowUserHandler.isTechnician("REVIEWER",loginid)) {
                    throw new LoginException("00001130");
                }
                String licProductName = LicenseMgr.getInstance().getLicenseProperty("LicenseDetails", "LicensedProductName");
                if(licProductName != null && licProductName.equalsIgnoreCase("ManageEngine Log360") && !loginid.equals(CommonUtil.ADMIN_LOGIN_ID)) {
                    throw new LoginException("00001116");
                }
                
                // The submitted password is hashed with the stored salt and algorithm and compared
                // as a string with the stored hash. Only bcrypt, MD5 and PBKDF2WithHmacSHA512 are
                // accepted; any other or null algorithm ends the login.
                String passwordFromDb = (String) passwordRow.get("PASSWORD");
                String salt = (String) passwordRow.get("SALT");
                String algorithm = (String) passwordRow.get("ALGORITHM");
                if (algorithm == null || (!algorithm.equals("bcrypt") && !algorithm.equals("MD5") && !algorithm.equals("PBKDF2WithHmacSHA512"))) {
                    throw new PAMException(rb.getString("admp.login.statmsg_unknown_algthm_only_bcrypt_supported"));
                }
                String encPassword = AuthUtil.getEncryptedPassword(password, salt, algorithm);
                result = passwordFromDb.equals(encPassword);
                // The outcome is recorded for both success and failure before the failure is
                // thrown, so failed attempts reach ADSAuthenticatorUtil too.
                String loginStatus = result == true ? "success" : "failure";
                ADSAuthenticatorUtil.updateLoginStatus(loginName, domainName, request, loginStatus);
                if (!result) {
                    throw new LoginException("00001119");
                }
                // Runs only after a hash match, while the plaintext password is still in the
                // field. It rehashes the password with the default algorithm when the stored
                // algorithm differs.
                migrateUserPwdDetails();
            } else if (CommonUtil.isAccessToProductDisabled()) {
                result = false;
                throw new LoginException("00001126");
            } else {
                // The directory checks the credentials first. isvalidDomainUser then either throws
                // or returns true, and when the product has no account row yet, one is created and
                // the data object is fetched again.
                result = ADHandler.authenticateUser(domainName, loginName, password);
            	String loginStatus = result == true ? "success" : "failure";
                ADSAuthenticatorUtil.updateLoginStatus(loginName, domainName, request, loginStatus);
                if (!result) {
                    throw new LoginException("00001119");
                }
                if (isvalidDomainUser(loginName, serviceName, domainName, domainFlatName)) {
                    accountDO = ADAuthHandler.getAccountDO(loginName, domainFlatName, serviceName);
                    if (accountDO == null || !accountDO.containsTable("AaaAccount")) {
                        ADMPUserHandler.addDomainUser(loginName, domainName, domainFlatName);
                        accountDO = ADAuthHandler.getAccountDO(loginName, domainFlatName, serviceName);
                    }
                }
                logger.log(Level.FINE, "Authentication Result for User {0} is {1}", new Object[]{loginName, result});
            }
            // Whichever branch ran, accountDO now supplies the login id used for session state and
            // the user id used for the concurrent-login check.
            Row row = accountDO.getRow("AaaLogin");
            Long loginId = (Long) row.get("LOGIN_ID");
            Long userId = (Long) row.get("USER_ID");
            
                // When DISABLE_CONCURRENT_LOGIN is "true" and this user id already has a logged-in
                // session, the new login is refused.
                if (Boolean.parseBoolean(ADSMPersUtil.getLogonParameter("DISABLE_CONCURRENT_LOGIN")) //No I18N
                        && HelpdeskUtil.isUserAlreadyLoggedIn(userId)) {
                    throw new LoginException("00001131");
                }
                // Interactive logins get session attributes. Other callers get request attributes
                // backed by a RestAPIAuthObject.
                if(loadSessionInfo) {
                    setSessionAttributes(session, loginId);
                } else {
                    setRequestAttributes(session,loginId,request);
                }
            

            // After validating the user's personal details, the submitted password is stored
            // against the login id under ADMP_SESSION_LOGIN_PWD.
            HelpdeskUtil.validateUserPersonalDetails(loginId);
            ADMPUserHandler.setUserPersonalDetails(loginId, "ADMP_SESSION_LOGIN_PWD", password);

        } catch (LoginException loginException) {
        	/* Get the Error Properties for given Exception Message */
        	String errorMsg = getErrorMessage(loginException.getMessage());
        	/* Set AttributeName for LoginException as NTLM_ERROR_STATUS */
            request.setAttribute("NTLM_ERROR_STATUS", rb.getString(errorMsg));
            // The code in the exception message was mapped by getErrorMessage to a status-message
            // key, and that key was localized into NTLM_ERROR_STATUS just above.
            logger.log(Level.INFO, "LoginException Exception - " + errorMsg);//No I18N
            // Gives -1 when the failure happened before accountDO was loaded. The audit entry then
            // carries -1 as the user id.
            long userId = getUserIdFromAccountDo(accountDO);
            HDTLogonReportHandler.failedLogonAudit(request, this.loginName, this.domainName, "admp.login.domain_name_manual_authentication", errorMsg, Long.valueOf(userId));//No I18N
            // Rethrown so the caller sees the failure after it has been audited.
            throw loginException;
        } catch (Exception e) {
        	// Any other exception is not rethrown: the error text is set on the request and the
        	// method returns false, even if result had already been set to true.
        	String errorMsg = getErrorMessage(e.getMessage());
            request.setAttribute("NTLM_ERROR_STATUS", rb.getString(errorMsg));
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Returns USER_ID from the first AaaLogin row. It returns -1 when the data object is null, has
     * no AaaLogin table or row, or the read fails.
     */
    protected static long getUserIdFromAccountDo(DataObject accountDO) {
        long userId = -1;
        /* Get UserId from AccountDO */
        try {
            if (accountDO != null && accountDO.containsTable("AaaLogin")) {//No I18N
                Row loginRow = accountDO.getFirstRow("AaaLogin");//No I18N
                if (loginRow != null) {
                    userId = loginRow.getLong("USER_ID");//No I18N
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userId;
    }

    /**
     * Authenticates a login identified by name and domain without comparing any password. A local
     * account must exist, have acceptable statuses and use a supported algorithm. A domain account
     * goes through isvalidDomainUser. Success always sets request attributes, never session
     * attributes.
     */
    public boolean authenticateWithAPIKey() throws Exception {
        boolean result = false;
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        try {
            String domainFlatName = null;
            HttpSession session = request.getSession();
            // The domain comes from the request parameter, or from a request attribute set earlier
            // when the parameter is absent.
            String domainName = request.getParameter("domainName");//No I18N
            if (domainName == null) {
                domainName = (String) request.getAttribute("domainName");//No I18N
            }
            // Any domain other than the constant is resolved into its full and flat names.
            if (domainName != null && !domainName.equals(ADMP_AUTHENTICATION)) {
                Properties properties = DomainUtil.getDomainProperties(domainName);
                domainName = properties.getProperty("DOMAIN_NAME");
                domainFlatName = properties.getProperty("DOMAIN_FLAT_NAME");
            }
            // A missing domain falls back to the localized local-authentication label. The local
            // branch below is taken only when that label text equals ADMP_AUTHENTICATION.
            if (domainName == null) {
                domainName = rb.getString("admp.login.domain_name_admp_authentication");
            }
            if (domainName.equals(ADMP_AUTHENTICATION)) {
                domainName = ADMP_AUTHENTICATION;
                logger.log(Level.FINEST, "authenticate invoked with loginName and password");
                Row passwordRow = null;
                Row userStatusRow = null;
                Row accountStatusRow = null;
                Row loginRow = null;
                try {
                    accountDO = AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
                    if (accountDO == null) {
                        throw new PAMException(rb.getString("admp.login.statmsg_accnt_do_fetched_null"));
                    }
                    if (!accountDO.containsTable("AaaAccount") || !accountDO.containsTable("AaaUserStatus") || !accountDO.containsTable("AaaAccountStatus")) {//No I18N
                        throw new LoginException("00001119");
                    }
                    if (!accountDO.containsTable("AaaPassword")) {//No I18N
                        throw new LoginException("00001123");
                    }
                    userStatusRow = accountDO.getFirstRow("AaaUserStatus");
                    accountStatusRow = accountDO.getFirstRow("AaaAccountStatus");
                    passwordRow = accountDO.getFirstRow("AaaPassword");
                    // The login row is read from a freshly fetched account data object rather than
                    // from the one whose status rows were just read.
                    accountDO = AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
                    loginRow = accountDO.getFirstRow("AaaLogin");
                } catch (DataAccessException dae) {
                    throw new PAMException(rb.getString("admp.login.statmsg_dataaccessexcep_occured_fetching_dataobj"), dae);
                }
                String userStatus = (String) userStatusRow.get("STATUS");
                if ("DISABLED".equalsIgnoreCase(userStatus)) {//No I18N
                    throw new LoginException("00001127");
                }
                String accountStatus = (String) accountStatusRow.get("STATUS");
                if ("DEACTIVATED".equals(accountStatus)) {//No I18N
                    throw new LoginException("00001128");
                }
                if ("LOCKED".equals(accountStatus)) {//No I18N
                    throw new LoginException("00001129");
                }
                // Same helpdesk-license gate as in authenticate: the admin login id always passes
                // it.
                Long loginid = (Long) loginRow.get("LOGIN_ID");
                if(!LicenseMgr.getInstance().isHelpdeskLicenced() && !loginid.equals(CommonUtil.ADMIN_LOGIN_ID))
                {
                    throw new LoginException("00001116");
                }
                String passwordFromDb = (String) passwordRow.get("PASSWORD");
                String salt = (String) passwordRow.get("SALT");
                String algorithm = (String) passwordRow.get("ALGORITHM");
                if (algorithm == null || (!algorithm.equals("bcrypt") && !algorithm.equals("MD5") && !algorithm.equals("PBKDF2WithHmacSHA512"))) {
                    throw new PAMException(rb.getString("admp.login.statmsg_unknown_algthm_only_brcypt_supported"));
                }
                // No hash comparison takes place. Reaching this line with a supported algorithm
                // and acceptable statuses is what counts as success.
                result = Boolean.TRUE;
            } else {
                if (isvalidDomainUser(loginName, serviceName, domainName, domainFlatName)) {
                    accountDO = ADAuthHandler.getAccountDO(loginName, domainFlatName, serviceName);
                    if (accountDO == null || !accountDO.containsTable("AaaAccount")) {
                        ADMPUserHandler.addDomainUser(loginName, domainName, domainFlatName);
                        accountDO = ADAuthHandler.getAccountDO(loginName, domainFlatName, serviceName);
                    }
                }
            }

            // A data object without an AaaLogin row fails with the same code as a bad password.
            // Otherwise the login id is bound to the request.
            Row row = accountDO.getRow("AaaLogin");
            Long loginId = null;
            if (row == null) {
                throw new LoginException("00001119");
            }
            loginId = (Long) row.get("LOGIN_ID");
            result = Boolean.TRUE;
            setRequestAttributes(session, loginId, request);
            return result;
        } catch (LoginException loginException) {
            String errorMsg = getErrorMessage(loginException.getMessage());
            logger.log(Level.INFO, "LoginException Exception - " + errorMsg);
            // This audit call passes no user id, unlike the one in authenticate.
            HDTLogonReportHandler.failedLogonAudit(request, this.loginName, this.domainName, "admp.login.domain_name_manual_authentication",errorMsg);//No I18N
            throw loginException;
        } catch (Exception e) {
            HDTLogonReportHandler.failedLogonAudit(request, this.loginName, this.domainName, "admp.login.domain_name_manual_authentication",getErrorMessage(e.getMessage()));
            e.printStackTrace();
            // The exception message is used as a bundle key, so non-login failures must carry a
            // key that exists in the bundle.
            throw new Exception(rb.getString(e.getMessage()));
        }
    }
    
    /**
     * SAML login for a user whose loginName was set before the call. It resolves the domain, makes
     * sure a product account exists through isvalidDomainUser, and then requires
     * HelpdeskUtil.checkCredentialAndAuthendicate to pass for the login id, name and domain.
     */
    public boolean authenticateForSAML() throws Exception {
    	
        boolean result = false;
        String providerName = "";
        String authenticationMethod = "";
        try {
            JSONObject samlConfigurations = SAMLIDPAuthHandler.getSAMLLoginConfigurations();
            // Every SAML configuration is visited, and each one overwrites providerName. With two
            // configurations, the name of whichever key the JSONObject iterates last is used.
            Iterator it = samlConfigurations.keys();
            while(it.hasNext()){
                 String SAMLConfigId= it.next().toString();
                if(SAMLConfigId != null){
                    JSONObject samlConfiguration = samlConfigurations.getJSONObject(SAMLConfigId);
                    providerName = samlConfiguration.has("IDP_PROVIDER_NAME") ? samlConfiguration.getString("IDP_PROVIDER_NAME"):"";
                }
            }
            // The audit label gains a mobile suffix for mobile requests. The authenticationMethod
            // request attribute set below never includes that suffix.
            authenticationMethod = "SAML "+providerName +" "+rb.getString("admp.admin.ms_sql_server.authentication");//No I18N
    		if (ADMPAuthUtil.isMobileAuthentication(request)) {
    			authenticationMethod += " - "+rb.getString("admp.login.domain_name_mobile_authentication");//No I18N
            }
            String domainFlatName = null;
            String domainName = request.getParameter("domainName");

            if (domainName == null) {
                domainName = (String) request.getAttribute("domainName");//No I18N
            }
            // Unlike authenticateWithAPIKey, only the localized label counts as local
            // authentication here. Any other domain is resolved to its full and flat names.
            if (domainName != null && !domainName.equals(rb.getString("admp.login.domain_name_admp_authentication"))) {
                Properties properties = DomainUtil.getDomainProperties(domainName);
                domainName = properties.getProperty("DOMAIN_NAME");
                domainFlatName = properties.getProperty("DOMAIN_FLAT_NAME");
            }
            // isvalidDomainUser either returns true or throws, so result becomes true whenever
            // execution passes this check.
            if (isvalidDomainUser(this.loginName, serviceName, domainName, domainFlatName)) {
                accountDO = ADAuthHandler.getAccountDO(this.loginName, domainFlatName, serviceName);
                if (accountDO == null || !accountDO.containsTable("AaaAccount")) {
                    ADMPUserHandler.addDomainUser(this.loginName, domainName, domainFlatName);
                    accountDO = ADAuthHandler.getAccountDO(this.loginName, domainFlatName, serviceName);
                }
            	result = true;
                request.setAttribute("authenticationMethod", "SAML "+providerName +" "+rb.getString("admp.admin.ms_sql_server.authentication"));//No I18N
            }
            Row row = accountDO.getRow("AaaLogin");
            Long loginId = (Long) row.get("LOGIN_ID");
            // This local variable holds the NAME column of AaaLogin and shadows the loginName
            // field for the credential check.
            String loginName = (String) row.get("NAME");
            
            // The failure message is a bundle key, and the catch block below localizes it.
            if(!HelpdeskUtil.checkCredentialAndAuthendicate(loginId, loginName, domainName)){
               throw new LoginException("admp.login.statmsg_pls_try_login_by_entering_credential");
            }
            
            HelpdeskUtil.validateUserPersonalDetails(loginId);
            // An impersonated login has no password, so "-" is stored as its session password.
            if (HelpdeskUtil.isImpersonated(loginId)) {
                 ADMPUserHandler.setUserPersonalDetails(loginId, "ADMP_SESSION_LOGIN_PWD", "-");
            }
            return result;
        } catch (LoginException loginException) {
            HDTLogonReportHandler.failedLogonAudit(request, this.loginName, this.domainName, authenticationMethod, loginException.getMessage());
            // The message is localized with the default-locale bundle, so every LoginException
            // raised in this method must carry a bundle key.
            throw new LoginException(rb.getString(loginException.getMessage()));
        } catch (Exception e) {
            HDTLogonReportHandler.failedLogonAudit(request, this.loginName, this.domainName, authenticationMethod, e.getMessage());
            e.printStackTrace();
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Fills the session for a logged-in account: login ids, the auth object, the domain names and
     * the idle timeout. An ADMP_AUTH_OBJECT already on the session is reused rather than rebuilt.
     * Any exception is only printed, so the session can be left partly filled.
     */
    public static void setSessionAttributes(HttpSession session, Long loginId) {
        try{
            session.setAttribute("ADMP_SESSION_LOGIN_ID", loginId);
            session.setAttribute("SESSION_LOGIN_ID", loginId);
            session.setAttribute("licenseMessage", "false");
            ADMPAuthObject authObject = null;
            if(session.getAttribute("ADMP_AUTH_OBJECT") == null)
            {
                authObject = new ADMPAuthObject(loginId);
            }
            else {
                authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            }
            session.setAttribute("ADMP_AUTH_OBJECT", authObject);

            // Dashboard checks are set up for everyone except the admin login id and holders of
            // the limited-admin role.
            if(loginId.compareTo(ADMPAuthUtil.ADMIN_LOGIN_ID)!=0 && !authObject.getRoleList().contains(DelegationUtil.ADMIN_LIMITED_ROLE_ID)){
                DashboardReportUtil.setDashboardCheck(loginId,authObject);
            }
            // Both names start from the same login domain. For a directory domain they are
            // replaced by its full and flat names; for local authentication both keep that same
            // value.
            String domainName = authObject.getLoginDomainName();
            String domainFlatName = authObject.getLoginDomainName();
            if(domainName!=null && !domainName.equals(rb.getString("admp.login.domain_name_admp_authentication")) && !domainName.equals(ADMP_AUTHENTICATION)){
                Properties properties = DomainUtil.getDomainDetails(domainName);
                domainName = properties.getProperty("DOMAIN_NAME");
                domainFlatName = properties.getProperty("DOMAIN_FLAT_NAME");
            }
            session.setAttribute("DOMAIN_NAME", domainName);
            session.setAttribute("domainname", domainFlatName);

            Row row = ADSMPersUtil.getUserAccountSettings(loginId);
            // The web.xml session setting is read in minutes and turned into seconds, so 30
            // becomes 1800.
            Integer timeout = Integer.valueOf(new XMLHandler("web.xml").getSessionSettings());//No I18N
            if (timeout != null) {
                timeout *= 60;
            }
            // A SESSION_EXPIRY_TIME in the user's account settings overrides the web.xml value.
            // Without a settings row, a computed 60 seconds, which comes from a one-minute
            // setting, is replaced by ADMPAuthUtil.DEFAULT_TIMEOUT.
            if (row != null) {
                if (row.get("SESSION_EXPIRY_TIME") != null) {//No I18N
                    timeout = (Integer) row.get("SESSION_EXPIRY_TIME");//No I18N
                }
            } else if(timeout == null || timeout.equals(60)) {
                logger.log(Level.INFO, "Since timeout value is : " + timeout + " ,we are going to set Timeout Value as 30 Mins");
                timeout = ADMPAuthUtil.DEFAULT_TIMEOUT;
            }
            session.setMaxInactiveInterval(timeout);
            ServletContext context = session.getServletContext();
            // The theme is loaded into the servlet context by the first login only and is shared
            // by all later sessions.
            if (context.getAttribute("selectedTheme") == null) {//No I18N
                context.setAttribute("selectedTheme", ADSMPersUtil.getSyMParameter("THEME"));//No I18N
            }
            logger.log(Level.INFO, "Maximum idle time for the session" + loginId + " will be " + timeout / 60 + " mins");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Request-scoped variant: a new RestAPIAuthObject is built for every call and nothing is
     * written to the session.
     */
    public void setRequestAttributes(HttpSession session, Long loginId, HttpServletRequest request) {
        ADMPAuthObject authObject = new RestAPIAuthObject(loginId,request);
        request.setAttribute("ADMP_SESSION_LOGIN_ID", loginId);
        request.setAttribute("ADMP_AUTH_OBJECT", authObject);
    }

    public void setIsCaptchaVerificationRequired(boolean isCaptchaVerificationRequired) {
        this.isCaptchaVerificationRequired = isCaptchaVerificationRequired;
    }

    /**
     * Returns true or throws a LoginException whose message is a code. For an existing account, it
     * refreshes the login data, checks roles against the license, then checks statuses and
     * blocking. For a new user, it adds login privileges or, subject to self-service rules,
     * creates the account. Both paths end with shared license-count checks.
     */
    public static boolean isvalidDomainUser(String loginName, String serviceName, String domainName, String domainFlatName) throws LoginException {
        try {
            // When the license turns self service off, the stored SelfService parameter is forced
            // to "false", so the value read next agrees with the license.
            String enableSelfService = LicenseMgr.getInstance().getLicenseProperty("SelfService", "SelfService");//No I18N
            if (enableSelfService.equalsIgnoreCase("false")) {//No I18N
                ADSMPersUtil.updateSyMParameter("SelfService", "false");//No I18N
            }
            String selfService = ADSMPersUtil.getSyMParameter("SelfService");//No I18N
            DataObject accountDO = ADAuthHandler.getAccountDO(loginName, domainFlatName, serviceName);
            // A missing helpdesk user count is treated as "0". Example: "5" gives 5, while a
            // non-numeric value ends in the generic catch as a LoginException.
            String string = LicenseMgr.getInstance().getLicenseProperty("HelpDeskUsers", "NumberOfUsers");//No I18N
            if(string==null)
            {
            	string = "0";
            }
            Integer noOfUsers= Integer.parseInt(string);
            Row userStatusRow = null;
            Row accountStatusRow = null;
            Long loginId = 0L;
            if (accountDO != null && !accountDO.isEmpty()) {
                Row row = accountDO.getRow("AaaLogin");
                loginId = (Long) row.get("LOGIN_ID");
                // Login data is updated before the role loop, so the data object is fetched again
                // to see the updated roles.
                ADMPUserHandler.updateLoginData(domainName, loginId, rb);
                // Fetch the account data again after the login data update
                accountDO = ADAuthHandler.getAccountDO(loginName, domainFlatName, serviceName);
                // The checks form an else-if chain over each role. DomainUser checks self service.
                // The administrator role checks the user count on paid editions. Any other role,
                // SdpUser included, is refused on the free edition with a count below 1. SdpUser
                // checks the service-desk license.
                Iterator iterator = accountDO.getRows("AaaRole");
                while (iterator.hasNext()) {
                    Row r = (Row) iterator.next();
                    String roleName = (String) r.get("NAME");//No I18N
                    if (roleName.equalsIgnoreCase("DomainUser")) {//No I18N
                        // Workflow requesters skip the self-service restrictions that otherwise
                        // block plain domain users.
                        if(!WorkFlowUserHandler.isRequester(loginId))
                        {
                            if (ADMPUserHandler.isSelfServiceIntegratedAndLicensed(loginName, domainName)) {
                                throw new LoginException("00001132");
                            } else if (enableSelfService.equalsIgnoreCase("false")) {//No I18N
                                throw new LoginException("00001133");
                            } else if (selfService.equalsIgnoreCase("false")) {//No I18N
                throw new LoginException("00001134");
            }
                        }
                    }                    
                    else if (roleName.equalsIgnoreCase("administrator") && noOfUsers<1 && !LicenseMgr.getInstance().isFreeEdition() && !LicenseMgr.getInstance().isStandardLicense()) {
                        	throw new LoginException("00001116");
                        }
                    else if( noOfUsers<1 && LicenseMgr.getInstance().isFreeEdition()) {
                    		throw new LoginException("00001116");
                        }
                    else if(roleName.equalsIgnoreCase("SdpUser")){
                        if(LicenseMgr.getInstance().isSDPModuleLicensed()){
                            // Service-desk users are refused only when the current count exceeds
                            // the licensed number. Example: a license of 10 allows 10 users and
                            // refuses at 11.
                            String noOfSdpUsers= LicenseMgr.getInstance().getLicenseProperty("ServiceDeskUsers", "NumberOfServiceDeskUsers");
                            Integer licenseCount=Integer.parseInt(noOfSdpUsers);
                            Integer usersCount = HelpdeskUtil.getSDPCount(); 
                            if(usersCount>licenseCount) {
                    throw new LoginException("00001116");
                }
                        }else {
                    throw new LoginException("00001116");
                }
                    }
                }
                userStatusRow = accountDO.getFirstRow("AaaUserStatus");
                accountStatusRow = accountDO.getFirstRow("AaaAccountStatus");
                String userStatus = (String) userStatusRow.get("STATUS");
                boolean isEnabledWFT = WorkFlowUserHandler.isWftActive(loginId);
                boolean isWFTOnly = RequesterPolicyHandler.isRequesterOrReviewerOnly(loginId);
                boolean isSelfRequester = SelfRequesterUtil.isSelfRequester(loginId);
                // Workflow access counts only when it is active and the user has at least one
                // enabled board.
                isEnabledWFT = (isEnabledWFT && WorkFlowUserHandler.getEnabledBoardsForUser(loginId).size()>0) ? true : false; 
                if (isWFTOnly && !isEnabledWFT && !isSelfRequester) {
                    throw new LoginException("00001127");
                }
                String accountStatus = (String) accountStatusRow.get("STATUS");
                // A forced-out account is treated as active again when checkAndUpdateForcedOut
                // returns true for it.
                if ("FORCEDOUT".equalsIgnoreCase(accountStatus) && TechnicianDataHandler.checkAndUpdateForcedOut(loginId, true)) {
                    accountStatus="ACTIVE";
                    userStatus="ACTIVE";                  
                }
                // Only the first matching status applies. Workflow users and self requesters
                // bypass the disabled, deactivated and forced-out checks, but never the locked
                // check.
                if ("DISABLED".equalsIgnoreCase(userStatus) && !isEnabledWFT && !isSelfRequester) {//No I18N
                    throw new LoginException("00001127");
                }
                else if ("DEACTIVATED".equals(accountStatus) && !isEnabledWFT && !isSelfRequester) {//No I18N
                    throw new LoginException("00001128");
                }
                else if ("FORCEDOUT".equalsIgnoreCase(accountStatus)&& !isEnabledWFT && !isSelfRequester) {//No I18N
                    throw new LoginException("00001135");
                }
                else if ("LOCKED".equals(accountStatus)) {//No I18N
                    throw new LoginException("00001129");
                }
                // The block check here covers accounts that already exist; new users are not
                // checked for blocking on this path.
                if (ADSAuthenticatorUtil.isUserBlocked(loginName, domainName)) {
                    throw new LoginException("00001120");
                }
            } else {
                // Domain User                
                ADMPUserHandler.checkAndAddLoginPrivileges(loginName, domainName, rb);
                // Adding login privileges may create the account, so it is fetched again. An
                // account that now exists and is a helpdesk technician is subject to the
                // user-count check on paid editions.
                accountDO = ADAuthHandler.getAccountDO(loginName, domainFlatName, serviceName);
                if (accountDO != null && !accountDO.isEmpty()) {
                    Row row = accountDO.getRow("AaaLogin");
                    loginId = (Long) row.get("LOGIN_ID");
                    Boolean isHDT = HelpdeskUtil.isHDT(loginId);
                    if(isHDT && noOfUsers<1 && !LicenseMgr.getInstance().isFreeEdition() && !LicenseMgr.getInstance().isStandardLicense()) {
                        throw new LoginException("00001116");
                    }
                 }
                 else {
                	// With still no account, self-service rules decide whether the user may be
                	// created. Any failure while creating the account becomes the generic
                	// credentials code.
                	if (ADMPUserHandler.isSelfServiceIntegratedAndLicensed(loginName, domainName)) {
                        throw new LoginException("00001132");
                	} else if (enableSelfService.equalsIgnoreCase("false")) {//No I18N
                        throw new LoginException("00001136");
                	} else if (selfService.equalsIgnoreCase("false")) {//No I18N
                            throw new LoginException("00001134");
                	}
                	try{
                           ADMPUserHandler.addDomainUser(loginName, domainName, domainFlatName);
                           accountDO = ADAuthHandler.getAccountDO(loginName, domainFlatName, serviceName);
                	 }
                	catch(Exception e) {
                		throw new LoginException("00001119");
                }
                }
            }
            Boolean isLog360LimitedLicense = CommonUtil.isLog360LimitedLicense();
            // Example for the limited license: with a technician limit of 5, a user count of 7
            // gives 6 > 5 and is refused, while a count of 6 gives 5 and passes.
            if((!LicenseMgr.getInstance().isHelpdeskLicenced() && noOfUsers>0 && !isLog360LimitedLicense) || (isLog360LimitedLicense && (HelpdeskUtil.getADMPUsersCount() -1) > CommonUtil.getLog360LimitedLicenseTechniciansCount()))
            {
                throw new LoginException("00001116");
            }
            // Unlike authenticate, this reviewer-license check has no admin exemption.
            if(!LicenseMgr.getInstance().isReviewerLicensed() && !TechnicianHandler.isEnabledHDT(loginId.toString()) && WorkFlowUserHandler.isTechnician("REVIEWER",loginId)) 
            {
                    throw new LoginException("00001130");
            }
            return true;
        } catch (LocalizedLoginException lle) {
            lle.printStackTrace();
            throw lle;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new LoginException(ex.getMessage());
        }
    }

    /*
     * Re-hashes the stored password with the default algorithm after a successful login.
     */
    private void migrateUserPwdDetails() throws PAMException {
        // The default algorithm has to be cached before the comparison, which reads the static
        // field.
        initDefaultAlgorithm();
        checkAndUpdateUserPasswordDetails(domainName);        	
    }
    
    /**
     * Loads the metadata default for AaaPassword.ALGORITHM once per JVM. A metadata failure is
     * raised as a PAMException.
     */
    private void initDefaultAlgorithm() throws PAMException {
        if(defaultAlgorithm == null ){
            try {
                defaultAlgorithm = (String) MetaDataUtil.getTableDefinitionByName("AaaPassword").getColumnDefinitionByName("ALGORITHM").getDefaultValue();
            } catch (MetaDataException e) {
                throw new PAMException("Exception occurred while getting default value of AAAPASSWORD.ALGORITHM",e);
            }
        	}
    	}
    
    /**
     * Rehashes the stored password with the default algorithm when the row uses a different one.
     * Example: a row stored with MD5 under a bcrypt default is rewritten with a new bcrypt salt
     * and hash. Any failure is only logged and does not affect the login.
     */
    private void checkAndUpdateUserPasswordDetails(String domainName) {
        	try {
            /* 
             * The account data object is fetched again before updating the password row.
             */
                        DataObject accDo = AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
                        // A positive FACTOR from the password profile overwrites the static
                        // PAM.workload used for bcrypt salts.
                        Row pwdProfileRow = accDo.getFirstRow("AaaPasswordProfile");
            Object workFactor = pwdProfileRow.get("FACTOR");
            if (workFactor != null && (Integer.parseInt(workFactor.toString()) > 0)) {
                            PAM.workload = Integer.parseInt(workFactor.toString());
                        }
                        String salt = null;
                        Row passwordRow = accDo.getFirstRow("AaaPassword");
                        String algo = (String) passwordRow.get("ALGORITHM");
                        if (!algo.equalsIgnoreCase(defaultAlgorithm)) {
                            // A bcrypt salt encodes the work factor, which is also saved in
                            // FACTOR. Other algorithms get a salt from the auth handler.
                            if (defaultAlgorithm.equalsIgnoreCase("bcrypt")) {
                                salt = BCrypt.gensalt(PAM.workload);
                                passwordRow.set("FACTOR", PAM.workload);
                            } else {
                                salt = AuthUtil.getAuthHandler().generateSalt(defaultAlgorithm);
                            }
                            String hashed_password = AuthUtil.getEncryptedPassword(password, salt, defaultAlgorithm);
                logger.info("password's algorithm successfully updated");
                            // The algorithm, hash, salt and creation time are replaced together
                            // and persisted through the persistence bean.
                            passwordRow.set("ALGORITHM", defaultAlgorithm);
                            passwordRow.set("PASSWORD", hashed_password);
                            passwordRow.set("SALT", salt);
                            passwordRow.set("CREATEDTIME", System.currentTimeMillis());
                            accDo.updateRow(passwordRow);
                            BeanHelper.getPurePersistenceBean().update(accDo);
                        }
                } catch (Exception e) {
                logger.log(Level.WARNING, "Failed to migrate the password's algorithm :: " + e.getMessage());
                    e.printStackTrace();
                }
        }
    
    /* Get StatusMessage for the given exceptionMsg */
    public static String getErrorMessage(String exceptionMsg) {
    	// Maps the raw exception message to the STATUS_MESSAGE property of its error properties.
    	// Callers then use that value as a bundle key.
    	AuthenticationAPIErrorHandler errorHandler = new AuthenticationAPIErrorHandler();
    	Properties statusProps = errorHandler.getErrorPropForAuthentication(exceptionMsg, null);
    	return statusProps.getProperty("STATUS_MESSAGE");
    }
}
