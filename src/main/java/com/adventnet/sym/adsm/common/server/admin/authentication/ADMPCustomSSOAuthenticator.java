/*
 * Single sign-on authenticator with two login paths over shared fields. The ticket path runs
 * init(Ticket), isValidAccount, authenticate and setSessionAttributes in turn. It finds or checks
 * the account, refuses invalid tickets, creates a missing domain account, and writes the login id,
 * auth object and timeout into the session. The NTLM path stores properties with init(Properties),
 * then checks domain, account and status in ntlmAuthenticate. Either path sets accountDO, which
 * getDataObject exposes and setSessionAttributes needs.
 */
package com.adventnet.sym.adsm.common.server.admin.authentication;

import com.adventnet.authentication.PAMException;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.manageengine.ads.fw.domain.ADSDomainHandler;
import com.manageengine.ads.fw.sso.CustomSSOAuthenticator;
import com.manageengine.ads.fw.sso.cookie.Ticket;

import java.util.Properties;

import javax.security.auth.login.LoginException;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class ADMPCustomSSOAuthenticator implements CustomSSOAuthenticator {
    private Ticket ticketObj = null;
    private DataObject accountDO = null;
    private String domainFlatName = null;
    private Properties ntlmProperties = null;

    /**
     * Bundle loaded once with the class and shared by every instance to localize error keys.
     */
    static AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

    /**
     * For domain tickets, the domain name is replaced by the DOMAIN_NAME stored for it when the
     * domain is known; local tickets load the account under the fixed local authentication label.
     * Errors are only logged, so a local ticket may leave accountDO null.
     */
    public void init(Ticket ticketObj) {
        try {
            this.ticketObj = ticketObj;
            String domainName = "ADManager Plus Authentication";
           
            if (ticketObj.isDomainAuthentication) {
                JSONObject domainDetails = DomainHandler.getDomainDetails(ticketObj.domainName);
                if (domainDetails.length() != 0) {
                    ticketObj.domainName = domainDetails.getString("DOMAIN_NAME");
                }
                domainName = ticketObj.domainName;
            } else {
                accountDO = AuthDBUtil.getAccountDO(ticketObj.loginName, ticketObj.serviceName, domainName);
            }
            this.ticketObj = ticketObj;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Domain tickets need a known domain and load the account only for a valid domain user,
     * leaving authenticate to create it otherwise; local tickets need an account holding both
     * AaaAccount and AaaPassword. The catch localizes each thrown error key.
     */
    public boolean isValidAccount() throws LoginException {
        boolean isValid = true;
        try {
            if (ticketObj.isDomainAuthentication) {
                String domainName = ticketObj.domainName;
                JSONObject domainDetails = DomainHandler.getDomainDetails(domainName);
                if (domainDetails.length() == 0) {
                    throw new LoginException("admp.login.common.error.invalid_domain");
                }
                domainFlatName = domainDetails.getString("DOMAIN_FLAT_NAME");
                if (ADMPADAuthenticator.isvalidDomainUser(ticketObj.loginName, ticketObj.serviceName, domainName, domainFlatName)) {
                    accountDO = AuthDBUtil.getAccountDO(ticketObj.loginName, ticketObj.serviceName, domainFlatName);
                }
            } else {
                if (accountDO == null) {
                    throw new PAMException(rb.getString("admp.login.common.error.dataobject_null"));
                }
                if (!accountDO.containsTable("AaaAccount")) {
                    throw new LoginException("admp.login.statmsg_invalid_loginname_pwd");
                }
                if (!accountDO.containsTable("AaaPassword")) {
                    throw new LoginException("admp.login.common.error.no_password_configured");
                }
            }
        } catch (Exception e) {
            throw new LoginException(rb.getString(e.getMessage()));
        }
        return isValid;
    }

    /**
     * Returns true whenever it does not throw. An invalid ticket is refused, and a domain user
     * without an account gets one added and loaded with the flat name from isValidAccount. Unlike
     * isValidAccount, the catch rethrows the message unchanged.
     */
    public boolean authenticate() throws LoginException {
        boolean isValid = true;
        try {
            if (!ticketObj.isValidTicket) {
                throw new LoginException(rb.getString("ads.login.authentication_error_invalid_ticket"));
            }
            if (ticketObj.isDomainAuthentication && (accountDO == null || accountDO.isEmpty())) {
                ADMPUserHandler.addDomainUser(ticketObj.loginName, ticketObj.domainName, domainFlatName);
                accountDO = ADAuthHandler.getAccountDO(ticketObj.loginName, domainFlatName, ticketObj.serviceName);
            }
        } catch (Exception e) {
            throw new LoginException(e.getMessage());
        }
        return isValid;
    }

    public void setSessionAttributes(HttpServletRequest request) throws LoginException {
        HttpSession session = request.getSession();

        try {
            Row row = accountDO.getRow("AaaLogin");
            Long loginId = (Long) row.get("LOGIN_ID");
            session.setAttribute("ADMP_SESSION_LOGIN_ID", loginId);
            session.setAttribute("SESSION_LOGIN_ID", loginId);
            session.setAttribute("licenseMessage", "false");
            ADMPAuthObject authObject = new ADMPAuthObject(loginId);
            session.setAttribute("ADMP_AUTH_OBJECT", authObject);
            Row r = ADSMPersUtil.getUserAccountSettings(loginId);
            // Timeout in seconds. A settings row with SESSION_EXPIRY_TIME wins, so 900 gives 900.
            // With no row, a container interval of 60 becomes 1800. A row with a null expiry, or
            // any other interval, keeps the current value.
            Integer timeout = session.getMaxInactiveInterval();
            if (r != null) {
                if (r.get("SESSION_EXPIRY_TIME") != null) {
                    timeout = (Integer) r.get("SESSION_EXPIRY_TIME");
                }
            } else if (timeout.equals(60)) {
                timeout = ADMPAuthUtil.DEFAULT_TIMEOUT;
            }
            session.setMaxInactiveInterval(timeout);
            // The theme lives on the servlet context, shared by all sessions, so only the first
            // login that finds it unset stores it.
            ServletContext context = request.getSession().getServletContext();
            if (context.getAttribute("selectedTheme") == null) {
                context.setAttribute("selectedTheme", ADSMPersUtil.getSyMParameter("THEME"));
            }
        } catch (Exception e) {
            throw new LoginException(e.getMessage());
        }
    }

    public DataObject getDataObject() {
        return accountDO;
    }

    /**
     * Holds loginName, domainName and serviceName for ntlmAuthenticate; nothing is checked here.
     */
    public void init(Properties ntlmProperties){
        this.ntlmProperties = ntlmProperties;
    }

    /**
     * Returns true or throws. The domain must exist and have a flat name, and the user must be a
     * valid domain user with an existing account whose user and account statuses allow login.
     * Unlike the ticket path, a missing account is refused rather than created.
     */
    public boolean ntlmAuthenticate() throws LoginException {
        try {

            String loginName = (String) ntlmProperties.get("loginName");
            String domainName = (String) ntlmProperties.get("domainName");
            String serviceName = (String) ntlmProperties.get("serviceName");

            if (ADSDomainHandler.checkDomainExists(domainName) == false) {
                throw new LoginException("ads.login.authentication_error_invalid_domain");
            }
            JSONObject domainDetails = ADSDomainHandler.getDomainDetails(domainName);
            if (domainDetails.has("DOMAIN_FLAT_NAME") == false) {
                throw new LoginException(rb.getString("admp.login.common.error.invalid_domain"));
            }
            domainFlatName = domainDetails.getString("DOMAIN_FLAT_NAME");
            if (ADMPADAuthenticator.isvalidDomainUser(loginName, serviceName, domainName, domainFlatName)) {
                accountDO = AuthDBUtil.getAccountDO(loginName, serviceName, domainFlatName);
            }
            if (accountDO == null || accountDO.isEmpty()) {
                throw new LoginException("admp.login.statmsg_no_such_accnt_configured_for_user");
            }
            // The user status check ignores case, but the account status checks do not, so only
            // exact DEACTIVATED or LOCKED values refuse the account.
            Row userStatusRow = accountDO.getFirstRow("AaaUserStatus");
            Row accountStatusRow = accountDO.getFirstRow("AaaAccountStatus");
            String userStatus = (String) userStatusRow.get("STATUS");
            if ("DISABLED".equalsIgnoreCase(userStatus)) {
                throw new LoginException("admp.login.statmsg_user_disabled_in_admp");
            }
            String accountStatus = (String) accountStatusRow.get("STATUS");
            if ("DEACTIVATED".equals(accountStatus)) {
                throw new LoginException("admp.login.statmsg_user_accnt_disabled_in_admp");
            } else if ("LOCKED".equals(accountStatus)) {
                throw new LoginException("admp.login.statmsg_user_accnt_locked_in_admp");
            }
        } catch (Exception e) {
            throw new LoginException(e.getMessage());
        }
        
        return true;
    }

    /**
     * Resource-bundle keys for NTLM single sign-on configuration results and native errors.
     */
    public static String[] NTLM_SSO_ALERTS = { "ads.admin.product_settings.general.sso.ntlm_computer_creation_error",
            "ads.admin.logon_settings.success_and_syncnow.sync_failure",
            "ads.admin.logon_settings.partial_and_syncnow.sync_failure",
            "ads.admin.logon_settings.partial_success",
            "ads.admin.logon_settings.saved_succesfully",
            "ads.admin.logon_settings.save_failed",
            "ads.admin.logon_settings.ntlm_status_configured",
            "ads.common.text.disabled",
            "aads.error.native.nosuch_computer_object_on_the_server",
            "ads.error.native.servers_not_operational",
            "ads.error.product_settings.general.sso.no_credentials_found",
            "ads.error.native.computer_account_already_exists",
            "ads.error.native.computer_password_incorrect",
            "ads.error.native.dns_servers_not_correct" };

    

}
