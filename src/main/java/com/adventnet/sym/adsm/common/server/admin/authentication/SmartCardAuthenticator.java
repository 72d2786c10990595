/*
 * Logs a user in from a client certificate. The method requires smart-card login to be enabled
 * with no restart pending. `SmartCardHandler.authorizeUsingCertificates` then returns a table
 * holding `IS_AUTHORIZED`, `ErrorMessage`, `LOGIN_NAME`, `DOMAIN_NAME` and `DOMAIN_FLAT_NAME`. The
 * product-access gate is checked only after authorization succeeds. The identity taken from the
 * certificate goes through the same create-if-missing account step, credential check,
 * concurrent-login rule and session setup as the other authenticators. A `LoginException` is
 * logged and rethrown translated; any other exception is logged as severe and rethrown with the
 * generic smart-card message.
 */
package com.adventnet.sym.adsm.common.server.admin.authentication;

import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.delegation.HDTLogonReportHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.manageengine.ads.fw.authentication.smartcard.SmartCardHandler;

import java.util.Hashtable;
import java.util.logging.Level;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpSession;

public class SmartCardAuthenticator extends ADMPADAuthenticator {

    @Override
    public boolean authenticate() throws LoginException {
        HttpSession session = request.getSession();
        boolean result=false;
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        try{
        	String domainFlatName=null;
        	if(!SmartCardHandler.isSmartCardEnabled()){
        		// Both the disabled case and the restart-pending case report the same message.
        		throw new LoginException(rb.getString("admp.login.statmsg_smart_card_login_is_disabled"));
        	}
        	if(SmartCardHandler.getIsRestartRequired()){
        		throw new LoginException(rb.getString("admp.login.statmsg_smart_card_login_is_disabled"));	
        	}
        	Hashtable hash = SmartCardHandler.authorizeUsingCertificates(request);
        	Boolean isAuthorized = (Boolean)hash.get("IS_AUTHORIZED");
        	if(!isAuthorized){
        		String errorMsg = (String)hash.get("ErrorMessage");
        		// An empty error message is replaced by the generic "unable to login using smart
        		// card" key; any other message is used as the key itself.
        		if("".equals(errorMsg))
        			throw new LoginException("admp.login.statmsg_unable_to_login_using_smart_card");
        		throw new LoginException(errorMsg);
        	}
        	if(CommonUtil.isAccessToProductDisabled()){
				result = false;
				throw new LoginException("admp.login.statmsg_pls_inform_admin_to_complete_security_actions");
			}
        	// The login name and both domain names come only from the certificate result and
        	// overwrite the inherited fields.
        	this.loginName = (String)hash.get("LOGIN_NAME");
        	domainName = (String)hash.get("DOMAIN_NAME");
        	domainFlatName = (String)hash.get("DOMAIN_FLAT_NAME");
        	if(isvalidDomainUser(loginName,serviceName,domainName,domainFlatName)){
	
        		// A valid domain user with no account row is added, and the account record is read
        		// again.
        		accountDO = ADAuthHandler.getAccountDO(loginName,domainFlatName,serviceName);
				if(accountDO == null || !accountDO.containsTable("AaaAccount")) {
			    	ADMPUserHandler.addDomainUser(loginName,domainName,domainFlatName);
			    	accountDO = ADAuthHandler.getAccountDO(loginName, domainFlatName, serviceName);
				}  
				result = true;	
        	}	
        	Row row=accountDO.getRow("AaaLogin"); 
			Long loginId=(Long)row.get("LOGIN_ID"); 
			String loginName=(String)row.get("NAME");
			if(!HelpdeskUtil.checkCredentialAndAuthendicate(loginId, loginName, domainName)){
				// This is the only failure that is audited inside this method; the catch blocks
				// only log it.
				HDTLogonReportHandler.failedLogonAudit(request, loginName, domainName, "admp.login.domain_name_smartcard_authentication", rb.getString("admp.login.statmsg_pls_try_login_by_entering_credential"));
				throw new LoginException(rb.getString("admp.login.statmsg_pls_try_login_by_entering_credential"));
			}
			Long userId = (Long)row.get("USER_ID"); 
			if(Boolean.parseBoolean(ADSMPersUtil.getLogonParameter("DISABLE_CONCURRENT_LOGIN")) && HelpdeskUtil.isUserAlreadyLoggedIn(userId)){
				throw new LoginException("admp.deleg.session.text.user_already_logged_in");
			}
			// Session attributes are set only after every check has passed.
			setSessionAttributes(session,loginId);
			HelpdeskUtil.validateUserPersonalDetails(loginId);
	        	
        }catch(LoginException loginException){		
			// `LoginException` cases are logged at INFO, while unexpected exceptions are logged at
			// SEVERE below.
			String errorMsg = getErrorMessage(loginException.getMessage());
			logger.log(Level.INFO, "LoginException with loginName "+loginName+" error Message"+errorMsg);
			request.setAttribute("NTLM_ERROR_STATUS",rb.getString(errorMsg));
			throw new LoginException(rb.getString(loginException.getMessage()));
        }catch(Exception e){
			e.printStackTrace();
			logger.log(Level.SEVERE, "Exception during smart card login with loginName "+loginName, e);
			String errorMsg = "admp.login.statmsg_unable_to_login_using_smart_card";
			// The generic message is translated and stored only when a bundle is available;
			// otherwise the raw key is thrown.
			if(rb != null){
				errorMsg = rb.getString(errorMsg);
				request.setAttribute("NTLM_ERROR_STATUS", errorMsg);
			}
			throw new LoginException(errorMsg);
	   }
       return result;
	}
}
