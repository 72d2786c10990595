/*
 * Adds product-side checks on top of the parent's NTLM single sign-on handshake. The
 * product-access gate runs first, then `super.authenticate()`, and then the stored domain record
 * supplies the flat and full domain names. The account record is loaded for the user and checked
 * in turn for user status, account status, the credential check and the concurrent-login rule.
 * Every failure, whether thrown here or inside a called method, is written to the failed-logon
 * audit and rethrown as a `LoginException` whose text is looked up in the resource bundle. So each
 * message thrown above must be a bundle key.
 */
package com.adventnet.sym.adsm.common.server.admin.authentication;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.delegation.HDTLogonReportHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.manageengine.ads.fw.sso.ntlm.NTLMSSOAuthenticator;

import javax.security.auth.login.LoginException;

import org.json.JSONObject;

public class ADMPNTLMSSOAuthHandler extends NTLMSSOAuthenticator{
	
	@Override
	public boolean authenticate() throws LoginException {
		
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		boolean result = false;
		
		// `getSession()` with no arguments creates a session if none exists, so one is present
		// before any check runs.
		request.getSession();
		
		
		try{
			
			if(CommonUtil.isAccessToProductDisabled()){
				result = false;
				throw new LoginException("admp.login.statmsg_pls_inform_admin_to_complete_security_actions");
			}
			
			// The parent's NTLM outcome becomes the return value, provided none of the later
			// checks throws.
			result = super.authenticate();
			
			String domainFlatName = "";
			JSONObject domainDetails = DomainHandler.getDomainDetails(domainName);
			
			// The flat name is required because it keys the account lookup below. A domain record
			// without it is rejected as an invalid domain.
			if(!domainDetails.has("DOMAIN_FLAT_NAME")){
				throw new LoginException("admp.login.common.error.invalid_domain");
			}
			
			domainFlatName = domainDetails.getString("DOMAIN_FLAT_NAME");
			
			if(domainDetails.has("DOMAIN_NAME")){
				// Overwrites the `domainName` field with the stored full name, which the validity
				// check, credential check and audit then use.
				domainName = domainDetails.getString("DOMAIN_NAME");
			}			
			
			if (ADMPADAuthenticator.isvalidDomainUser(this.loginName,serviceName,domainName,domainFlatName)){
	
				// `accountDO` is assigned only when the domain-user check passes. Otherwise it
				// keeps its earlier value, and a null or empty value falls into the "no such
				// account" failure just below.
				accountDO = AuthDBUtil.getAccountDO(this.loginName,serviceName,domainFlatName);
				
			}			
			
			//Check if account is valid
			if(accountDO==null || accountDO.isEmpty()){
	   	    		throw new LoginException("admp.login.statmsg_no_such_accnt_configured_for_user");
	   	    	}
			
			//check if user is active
			Row userStatusRow=accountDO.getFirstRow("AaaUserStatus");
	   	    	Row accountStatusRow=accountDO.getFirstRow("AaaAccountStatus");
	
	   	    	//check user status
	   	    	String userStatus=(String)userStatusRow.get("STATUS");
	   	    	// User status is compared without regard to case, while the account-status values
	   	    	// below must match exactly.
	   	    	if("DISABLED".equalsIgnoreCase(userStatus)){
	   	    		throw new LoginException("admp.login.statmsg_user_disabled_in_admp");
	   	    	}
	
	   	    	//check account status
	   	    	String accountStatus=(String)accountStatusRow.get("STATUS");
	   	    	if("DEACTIVATED".equals(accountStatus)){
	   	    		throw new LoginException("admp.login.statmsg_user_accnt_disabled_in_admp");
	   	    	}
	   	    	//check if account is locked
				if("LOCKED".equals(accountStatus)){
	   	    		throw new LoginException("admp.login.statmsg_user_accnt_locked_in_admp");
	   	    	}
			Row row=accountDO.getRow("AaaLogin");
			Long loginId=(Long)row.get("LOGIN_ID");
			String loginName=(String)row.get("NAME");
			// Uses the stored login ID and name from the AaaLogin row, not the name NTLM supplied.
			if(!HelpdeskUtil.checkCredentialAndAuthendicate(loginId, loginName,domainName)){
				throw new LoginException("admp.login.statmsg_pls_try_login_by_entering_credential");
			}
			
			Long userId = (Long)row.get("USER_ID");
			// This rule applies only when the logon parameter parses as "true".
			// `Boolean.parseBoolean` gives false for null or any other text.
			if(Boolean.parseBoolean(ADSMPersUtil.getLogonParameter("DISABLE_CONCURRENT_LOGIN")) && HelpdeskUtil.isUserAlreadyLoggedIn(userId)){
				throw new LoginException("admp.deleg.session.text.user_already_logged_in");
			}
		}catch(Exception e){
			e.printStackTrace();	
			
			// The audit records the message mapped through `getErrorMessage`, while the rethrow
			// below translates the raw key.
			HDTLogonReportHandler.failedLogonAudit(request, this.loginName, domainName, "admp.login.domain_name_ntlm_authentication", ADMPADAuthenticator.getErrorMessage(e.getMessage()));
			throw new LoginException(rb.getString(e.getMessage()));
		}		

		return result;
	}

}
