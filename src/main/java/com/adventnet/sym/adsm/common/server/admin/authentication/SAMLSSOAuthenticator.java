/*
 * Completes a SAML login that arrives with a login name and a `SAML_USER_NAME` stored in the
 * session. It first takes a provider name from the SAML configurations and checks the
 * product-access gate. It then requires the session user to match the login name, no pending
 * status message, and SAML to be enabled. Next it resolves the domain from the form of the login
 * name or from the request, writes the result into the session, and creates an account for a valid
 * domain user who has none. The credential check, the concurrent-login rule and the session setup
 * follow. A `LoginException` is audited, recorded in `NTLM_ERROR_STATUS` and rethrown translated;
 * any other exception is audited the same way and yields false.
 */
package com.adventnet.sym.adsm.common.server.admin.authentication;

import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.delegation.HDTLogonReportHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.manageengine.ads.fw.iamapps.handler.sso.idpauth.SAMLIDPAuthHandler;

import java.util.Iterator;
import java.util.Properties;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class SAMLSSOAuthenticator extends ADMPADAuthenticator{
	static AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
    public static final String ADMP_AUTHENTICATION =  "ADManager Plus Authentication";
    
    
	@Override
	public boolean authenticate() throws LoginException {
		boolean result = false;
		String providerName = "";
		AdventNetResourceBundle rb = SAMLSSOAuthenticator.rb;
		try{
			JSONObject samlConfigurations = SAMLIDPAuthHandler.getSAMLLoginConfigurations();
			Iterator it = samlConfigurations.keys();
			// Each configuration overwrites `providerName`, so the name of the last configuration
			// iterated is the one used in audit and method labels.
			while (it.hasNext()) {
				String SAMLConfigId = it.next().toString();
				if ((SAMLConfigId != null)) {
					JSONObject samlConfiguration = samlConfigurations.getJSONObject(SAMLConfigId);
					providerName = samlConfiguration.has("IDP_PROVIDER_NAME") ? samlConfiguration.getString("IDP_PROVIDER_NAME"): "";
				}
			}
			  
			if(CommonUtil.isAccessToProductDisabled()){
				result = false;
				throw new LoginException("admp.login.statmsg_pls_inform_admin_to_complete_security_actions");
			}
			HttpSession session = request.getSession();
	    	rb = ResourceBundleMgr.getInstance().getBundle(request);
	    	
	    	String domainFlatName=null;
	    	int backSlashindex = loginName.indexOf("\\");
	    	int atIndex = loginName.indexOf("@");
	    	String domainName = request.getParameter("domainName");
	    	String samlusername             = (String)session.getAttribute("SAML_USER_NAME");
	    	String errorMessage =  (session.getAttribute("statusMessage")!=null)?(String)session.getAttribute("statusMessage"):"";
	    	 
		    // The match is exact and case-sensitive, so "User" does not match "user".
		    if(samlusername == null || !samlusername.equals(loginName)){
		    	throw new LoginException("admp.login.statmsg_invalid_loginname_pwd");
		    }
		    // Any non-empty `statusMessage` in the session aborts the login, and its text is used
		    // as the bundle key.
		    if(!errorMessage.equals("")){
		    	throw new LoginException(errorMessage);
		    }
		    
		    if(!SAMLIDPAuthHandler.isSAMLEnabled()){
		    	throw new LoginException("ads.admin.saml.sso_is_disabled");
		    }
	    	if(backSlashindex != -1){
	    		domainName = loginName.substring(0,backSlashindex); 			
	    		this.loginName = loginName.substring(backSlashindex+1);    	    		
	    		Properties properties = DomainUtil.getDomainDetails(domainName,"DOMAIN_FLAT_NAME");
	    		domainName = properties.getProperty("DOMAIN_NAME");
	    		domainFlatName = properties.getProperty("DOMAIN_FLAT_NAME");
	    	}else if(atIndex != -1){
				// For the form "user@suffix", a directory lookup supplies the domain, and its SAM
				// account name replaces the login name when present.
				DirectoryObjectAPI directoryObjectAPI = DirectoryObjectAPI.getInstance();
	    		Properties loginUserProp= directoryObjectAPI.getLoginUserDetails(loginName);
	    		if(loginUserProp.isEmpty() || loginUserProp== null){
	    			throw new LoginException("admp.login.statmsg_invalid_loginname_pwd");
	    		}
	    		domainName =(String)loginUserProp.get("DOMAIN_NAME");
	    		if(loginUserProp.get("SAM_ACCOUNT_NAME")!=null){
	    			this.loginName =(String)loginUserProp.get("SAM_ACCOUNT_NAME");
	    		}
	    		Properties properties = DomainUtil.getDomainDetails(domainName,"DOMAIN_NAME");
	    		domainName = properties.getProperty("DOMAIN_NAME");
	    		domainFlatName = properties.getProperty("DOMAIN_FLAT_NAME");
	    	}else if(domainName != null && !domainName.equals(rb.getString("admp.login.domain_name_admp_authentication")) && !this.domainName.equals(ADMP_AUTHENTICATION)){
	    		Properties properties = DomainUtil.getDomainDetails(domainName);
	    		domainName = properties.getProperty("DOMAIN_NAME");
	    		domainFlatName = properties.getProperty("DOMAIN_FLAT_NAME");

	    	}else if(domainName == null){
				// With no domain parameter, the same directory lookup as the "@" form is used.
				// When the parameter is the local label, no branch runs and `domainFlatName` stays
				// null.
				DirectoryObjectAPI directoryObjectAPI = DirectoryObjectAPI.getInstance();
	    		Properties loginUserProp= directoryObjectAPI.getLoginUserDetails(loginName);
	    		if(loginUserProp.isEmpty() || loginUserProp== null){
	    			throw new LoginException("admp.login.statmsg_invalid_loginname_pwd");
	    		}
	    		domainName =(String)loginUserProp.get("DOMAIN_NAME");
	    		if(loginUserProp.get("SAM_ACCOUNT_NAME")!=null){
	    			this.loginName =(String)loginUserProp.get("SAM_ACCOUNT_NAME");
	    		}
	    		Properties properties = DomainUtil.getDomainDetails(domainName,"DOMAIN_NAME");
	    		domainName = properties.getProperty("DOMAIN_NAME");
	    		domainFlatName = properties.getProperty("DOMAIN_FLAT_NAME");
	    	} 
	    	this.domainName = domainName;
	    	session.setAttribute("domainname"    ,domainFlatName);
	    	session.setAttribute("username",loginName);
	    	
	    	// If this check fails, `result` stays false and `accountDO` keeps its earlier value.
	    	if(isvalidDomainUser(loginName,serviceName,domainName,domainFlatName)){
	
				accountDO = ADAuthHandler.getAccountDO(loginName,domainFlatName,serviceName);
				// On the first SAML login of a valid domain user with no account row, the user is
				// added and the account record is read again.
				if(accountDO == null || !accountDO.containsTable("AaaAccount")) {
					ADMPUserHandler.addDomainUser(loginName,domainName,domainFlatName);
					accountDO = ADAuthHandler.getAccountDO(loginName, domainFlatName, serviceName);
				}  
				result = true;	
		    	request.setAttribute("authenticationMethod","SAML "+providerName+" "+ rb.getString("admp.admin.ms_sql_server.authentication"));

	    	}
	    	
		    	// From here the local `loginName` holds the stored AaaLogin NAME and shadows the
		    	// field.
		    	Row row=accountDO.getRow("AaaLogin"); 
				Long loginId=(Long)row.get("LOGIN_ID"); 
				String loginName=(String)row.get("NAME");
				if(!HelpdeskUtil.checkCredentialAndAuthendicate(loginId, loginName, domainName)){
					throw new LoginException("admp.login.statmsg_pls_try_login_by_entering_credential");
				}
				Long userId = (Long)row.get("USER_ID"); 
				if(Boolean.parseBoolean(ADSMPersUtil.getLogonParameter("DISABLE_CONCURRENT_LOGIN")) && HelpdeskUtil.isUserAlreadyLoggedIn(userId)){
					throw new LoginException("admp.deleg.session.text.user_already_logged_in");
				}   	    	
				// Session attributes are set only after every check has passed.
				setSessionAttributes(session,loginId);
				session.setAttribute("domainFlatName", domainFlatName);
			    
				HelpdeskUtil.validateUserPersonalDetails(loginId);
				// For impersonated users, the session login password detail is set to "-".
				if(HelpdeskUtil.isImpersonated(loginId)){
					ADMPUserHandler.setUserPersonalDetails(loginId,"ADMP_SESSION_LOGIN_PWD","-"); 
				}
			    	
		}catch(LoginException loginException){		
			loginException.printStackTrace();
			// The mapped key is shown to the user and audited, but the rethrown message translates
			// the original key.
			String errorMsg = getErrorMessage(loginException.getMessage());
			request.setAttribute("NTLM_ERROR_STATUS",rb.getString(errorMsg));
			HDTLogonReportHandler.failedLogonAudit(request, loginName, domainName, "SAML "+providerName+" "+ rb.getString("admp.admin.ms_sql_server.authentication"), errorMsg);
			throw new LoginException(rb.getString(loginException.getMessage()));
		}catch(Exception e){
			e.printStackTrace();
			// Failures other than `LoginException` are reported with the generic
			// invalid-credentials key, and the method returns false instead of throwing.
			String errorMsg = "admp.login.statmsg_invalid_loginname_pwd";
			request.setAttribute("NTLM_ERROR_STATUS",rb.getString(errorMsg));
			HDTLogonReportHandler.failedLogonAudit(request, loginName, domainName, "SAML "+providerName+" "+ rb.getString("admp.admin.ms_sql_server.authentication"), errorMsg);
			result = false;
		} 
		return result;
	}

}
