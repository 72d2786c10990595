/*
 * Adds product rules to the framework's default authentication: which second-factor authenticators
 * a user is offered, and how a logged-in account becomes session state and an audit record.
 * getAuthenticatorsList filters the framework's authenticator list against the enabled two-factor
 * modes and the user's own choice. createUserPrincipal resolves the domain and loads the account.
 * It then fills the HTTP session and announces the new session. When the request names an
 * authentication rule, it records the logon with a display key from getAuthMethodDisplayName.
 */
package com.adventnet.sym.adsm.common.server.admin.authentication;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.delegation.ADMPSkipTwoFactorHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTApi;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.server.websocket.TechnicianWebSocket;
import com.manageengine.ads.fw.authentication.ADSAuthDO;
import com.manageengine.ads.fw.authentication.ADSAuthenticatorUtil;
import com.manageengine.ads.fw.authentication.impl.ADSAuthDefaultImpl;
import com.manageengine.ads.fw.authentication.twofactor.ADSTwoFactorHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class ADMPAuthImpl extends ADSAuthDefaultImpl{
  
  private static Logger logger = Logger.getLogger(ADMPAuthImpl.class.getName());

  /**
   * Returns true for any login and domain without a lookup.
   */
  @Override
  public boolean isValidUser(String loginName,String domainName) throws LoginException {    
    return true;
  }
  
  @Override
  public List<ADSAuthDO> getAuthenticatorsList(Long authFactorLevel, List<ADSAuthDO> authDOs, String loginName,String domainName){
    List<ADSAuthDO> enabledAuthDOs = new ArrayList<ADSAuthDO>();
    try{
      // Only second-factor requests get authenticators, and only while two-factor authentication
      // is enabled. Any other level yields an empty list, and so does a null authFactorLevel,
      // whose exception is caught below.
      if(!authFactorLevel.equals(ADSAuthenticatorUtil.SECOND_FACTOR_AUTH) || !ADSTwoFactorHandler.isTwoFactorAuthEnabled()){
        return enabledAuthDOs;
      }
      List<Long> tfaConfigList  = ADSTwoFactorHandler.getEnabledTFAModes();
      JSONObject tfaUserDetails  =  ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName);
      if(!ADMPSkipTwoFactorHandler.isSkipTwoFactorAuthEnabled(loginName, domainName)){
        Long selectedPAM = null;
        // The user's stored choice counts only while that mode is still enabled; otherwise every
        // enabled mode is offered. For example, with enabled modes [2, 5] and authenticator ids
        // [1, 2, 5], a stored 5 yields only authenticator 5. A stored 3 falls back to the
        // authenticators with ids 2 and 5.
        if(tfaUserDetails.has("PAMMODULE_ID")){
          selectedPAM  = tfaUserDetails.getLong("PAMMODULE_ID");
          if(!tfaConfigList.contains(selectedPAM)){
            selectedPAM = null;
          }
        }
        if(selectedPAM != null){
          for(int i=0;i<authDOs.size();i++) {
            ADSAuthDO auth = authDOs.get(i);
            // Only the first authenticator with the chosen id is kept.
            if(auth.getId().equals(selectedPAM)) {
              enabledAuthDOs.add(auth);
              break;
            }
          }
        }else {
          for(int i=0;i<authDOs.size();i++) {
            ADSAuthDO auth = authDOs.get(i);
            if(tfaConfigList.contains(auth.getId())) {
              enabledAuthDOs.add(auth);
            }
          }
        }
      } else{
        // Users exempted from two-factor authentication get an empty list.
        enabledAuthDOs.clear();
      }
    }catch (Exception e) {
      logger.log(Level.INFO, "Exception in getAuthenticatorsList", e);
    }
    return enabledAuthDOs;
  }
  
  @Override
  public DataObject createUserPrincipal(HttpServletRequest request,String loginName,String serviceName,String domainName) throws LoginException{
    DataObject accountDO = null;
    try{
      AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
      HttpSession session = request.getSession();
      Boolean isClusterLogin = false;
      String domainFlatName = null;
      // A domain name is replaced by the DOMAIN_NAME and DOMAIN_FLAT_NAME from its stored
      // properties. The built-in label, in its localized or literal form, skips this lookup. If
      // DOMAIN_NAME is missing, the name becomes null and is then treated as built-in.
      if(domainName != null && ( !domainName.equals(rb.getString("admp.login.domain_name_admp_authentication")) && !domainName.equals("ADManager Plus Authentication")) ){
        Properties properties=DomainUtil.getDomainProperties(domainName);
        domainName = properties.getProperty("DOMAIN_NAME");   
        domainFlatName = properties.getProperty("DOMAIN_FLAT_NAME");   
      }
      if(domainName == null){
        domainName = "ADManager Plus Authentication";
      }
      if(domainName.equals(rb.getString("admp.login.domain_name_admp_authentication")) || domainName.equals("ADManager Plus Authentication")) {
        domainName = "ADManager Plus Authentication";
        accountDO = ADAuthHandler.getAccountDO(loginName,domainName, serviceName);
      }else{
        // Domain accounts are looked up by flat name, and built-in accounts by the fixed label.
        accountDO = ADAuthHandler.getAccountDO(loginName,domainFlatName, serviceName);
      }
      Row loginRow = accountDO.getRow("AaaLogin");
      Long loginId = (Long)loginRow.get("LOGIN_ID");      
      Long userId = (Long)loginRow.get("USER_ID");
      
      ADMPAuthObject authObject = null;
      
      // An auth object already in the session is reused; otherwise a new one is built from this
      // login id.
      if(session.getAttribute("ADMP_AUTH_OBJECT") == null){
        authObject  = new ADMPAuthObject(loginId);
      }
      else{
        authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
      }

      session.setAttribute("AUTH_OBJECT", authObject);

      ADMPADAuthenticator.setSessionAttributes(session, loginId);
      session.setAttribute("CLIENT_IP", request.getRemoteAddr());
    
      // The locale is resolved once per session; a stored locale is kept.
      Locale locale = (Locale) session.getAttribute("USER_LOCALE");
      if(locale == null) {
        locale = I18NUtil.getClientLocale(loginId, request);
        session.setAttribute("USER_LOCALE", locale);
      }
      
      HDTApi.getInstance().addActiveSessionCreateEvent(session);
      TechnicianWebSocket.sendConcurrentMessage(session);
      
      // The cluster flag is read and then removed, so a later principal created in the same
      // session is not marked as a cluster login.
      isClusterLogin = session.getAttribute("fromClusterAuthentication") != null ? (Boolean)session.getAttribute("fromClusterAuthentication") : false;
      
      if(isClusterLogin) {
        session.removeAttribute("fromClusterAuthentication");
      }
      
      // Audit the logon details when the request names an authentication rule
      String authRule = request.getParameter("AUTHRULE_NAME");
      if(authRule != null){
        JSONObject prop = new JSONObject();
        Boolean isUserEnrolledInTFA = ADSTwoFactorHandler.isUserEnrolledInTFA(loginName, domainName);
        prop.put("authenticationMethod",getAuthMethodDisplayName(authRule,request,isUserEnrolledInTFA));
        prop.put("request",request);
        prop.put("userId", userId);
        prop.put("name", loginName);
        prop.put("domainName",domainName);
        Row userRow = accountDO.getRow("AaaUser");
        prop.put("fullName",(String)userRow.get("FULL_NAME"));
        prop.put("clusterLogin",isClusterLogin);
        ADMPHDTLogonAudit.updateLogonDetails(prop);
      }
    }catch(Exception e){
      // Any failure, such as a null account object, is rethrown as a LoginException that carries
      // only the message.
      e.printStackTrace();
      throw new LoginException(e.getMessage());
    }
    
    return accountDO;
    
  }
  /**
   * Maps a rule name to a resource key for the audit record. The two-factor modes fall back to the
   * manual key when the user is not enrolled. SAML prefers an authenticationMethod attribute on
   * the request, and an unknown name gives the empty string. A null isUserEnrolledInTFA reaching a
   * two-factor branch throws.
   */
  public String getAuthMethodDisplayName(String modeName,HttpServletRequest request,Boolean isUserEnrolledInTFA){
    if(modeName.equals("TFA_DUO_AUTHENTICATOR")) {
      return isUserEnrolledInTFA ? "admp.login.domain_name_duo_authentication":"admp.login.domain_name_manual_authentication";
    }
    else if(modeName.equals("TFA_GOOGLE_AUTHENTICATOR")) {
      return isUserEnrolledInTFA ? "admp.login.domain_name_google_authentication":"admp.login.domain_name_manual_authentication";
     }
    else if(modeName.equals("TFA_RSA_AUTHENTICATOR")) {
      return isUserEnrolledInTFA ? "admp.login.domain_name_rsa_authentication":"admp.login.domain_name_manual_authentication";
     }
    else if(modeName.equals("TFA_MAIL_AUTHENTICATOR")) {
      return isUserEnrolledInTFA ? "admp.login.domain_name_otp_authentication":"admp.login.domain_name_manual_authentication";
     }
    else if(modeName.equals("CustomSSOAuthenticator")) {
      return "ads.layout.admin.logon_setting.sso_authentication";
     }
    else if(modeName.equals("SAMLSSOAuthenticator")) {
	  String authenticationMethod =(String) request.getAttribute("authenticationMethod");
	  return  authenticationMethod != null ? authenticationMethod :"ads.saml.config.saml_authentication";
     }
    else if(modeName.equals("NTLMSSOAuthenticator")) {
	  return "admp.login.domain_name_ntlm_authentication";
     }
    else if(modeName.equals("ADAuthenticator")) {
	  return "admp.login.domain_name_manual_authentication";
     }
    else if(modeName.equals("SmartCardAuthenticator")) {
      return "admp.login.domain_name_smartcard_authentication";
     }
    else if(modeName.equals("TFA_MS_AUTHENTICATOR")) {
      return isUserEnrolledInTFA ? "admp.login.domain_name_microsoft_authentication":"admp.login.domain_name_manual_authentication";
     }
    else if(modeName.equals("TFA_SMS_AUTHENTICATOR")){
      return isUserEnrolledInTFA ? "admp.login.domain_name_sms_verification":"admp.login.domain_name_manual_authentication";
    }
    return "";
  }
}
