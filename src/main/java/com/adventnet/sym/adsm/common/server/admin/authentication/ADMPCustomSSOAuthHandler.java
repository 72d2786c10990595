/*
 * Cookie-ticket single sign-on handler that adds product login rules to the inherited
 * CookieSSOAuthenticator flow. init prepares the ticket and, for local logins, loads the account.
 * isValidAccount rejects invalid or blocked accounts and, for domain tickets, loads the account
 * only for a valid domain user. postAuthenticate creates a missing domain account and then runs
 * the helpdesk credential check. The inherited ticketObj and accountDO fields carry state between
 * these calls, so the calls must run in that order.
 */
package com.adventnet.sym.adsm.common.server.admin.authentication;

import com.adventnet.authentication.PAMException;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.manageengine.ads.fw.authentication.ADSAuthenticatorUtil;
import com.manageengine.ads.fw.sso.cookie.CookieSSOAuthenticator;
import com.manageengine.ads.fw.sso.cookie.Ticket;

import javax.security.auth.login.LoginException;

import org.json.JSONObject;

public class ADMPCustomSSOAuthHandler extends CookieSSOAuthenticator {
    
    /**
     * Flat domain name found in isValidAccount and reused by postAuthenticate to add and load the
     * domain user.
     */
    private String domainFlatName;
       
    /**
     * For domain tickets, the ticket's domain name is replaced by the DOMAIN_NAME from the details
     * lookup whenever that lookup returns data; local tickets load the account under the fixed
     * local authentication label. Errors are only logged, leaving accountDO unset for
     * isValidAccount to reject.
     */
    public void init(Ticket ticketObj) {
        try {
            String domainName = "ADManager Plus Authentication";
           
            if (ticketObj.isDomainAuthentication) {
                JSONObject domainDetails = DomainHandler.getDomainDetails(domainName);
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
     * Errors are thrown with resource-bundle keys as messages, and the catch turns each key into
     * localized text. When product access is disabled, every local login except admin is blocked;
     * domain logins skip that check.
     */
    public boolean isValidAccount() throws LoginException {
        boolean isValid = true;
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        try {
            if (!ticketObj.loginName.equalsIgnoreCase("admin") && !ticketObj.isDomainAuthentication && CommonUtil.isAccessToProductDisabled()) {
                isValid = false;
                throw new LoginException("admp.login.statmsg_pls_inform_admin_to_complete_security_actions");
            }
            if (ticketObj.isDomainAuthentication) {
                String domainName = ticketObj.domainName;
                JSONObject domainDetails = DomainHandler.getDomainDetails(domainName);
                if (domainDetails.length() == 0) {
                    throw new LoginException("admp.login.common.error.invalid_domain");
                }
                domainFlatName = domainDetails.getString("DOMAIN_FLAT_NAME");
                // If the user is not a valid domain user, accountDO is left as it was, and
                // postAuthenticate then adds the user.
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
                if (ADSAuthenticatorUtil.isUserBlocked(ticketObj.loginName, rb.getString("ADManager Plus Authentication"))) {
                    throw new LoginException("admp.login.common.error.user_blocked");
                }
            }
        } catch (Exception e) {
            throw new LoginException(rb.getString(e.getMessage()));
        }
        return isValid;
        
    }
    
    @Override
    public void postAuthenticate() throws LoginException {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        // getSession creates a session if none exists before authentication completes.
        request.getSession();

        try {
            // A domain user has no local account on first login, so one is created from the ticket
            // and then loaded by login name and flat domain name.
            if (ticketObj.isDomainAuthentication && (accountDO == null || accountDO.isEmpty())) {
                ADMPUserHandler.addDomainUser(ticketObj.loginName,ticketObj.domainName, domainFlatName);
                accountDO = ADAuthHandler.getAccountDO(ticketObj.loginName, domainFlatName, ticketObj.serviceName);
            }
            Row row = accountDO.getRow("AaaLogin");
            Long loginId = (Long) row.get("LOGIN_ID");
            String loginName = (String) row.get("NAME");
            if (!HelpdeskUtil.checkCredentialAndAuthendicate(loginId, loginName, domainName)) {
                throw new LoginException(rb.getString("admp.login.statmsg_pls_try_login_by_entering_credential"));
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw new LoginException(e.getMessage());
        }
    }
        

      
  
}
