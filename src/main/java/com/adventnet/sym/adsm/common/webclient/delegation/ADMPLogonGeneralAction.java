/*
 * Reads and saves the logon-page settings as JSON: captcha, blocked-user, mobile-app access,
 * general logon options and the disclaimer. Each section is read or written only when
 * ClientAuthorizationUtil authorizes the request for that section's action id. Mobile-app and
 * concurrent-login values live as rows of ADSMLogonParams. The forgot-password, remember-me and
 * logon-to flags are SyM parameters, and the disclaimer is stored as logon parameters. Saving or
 * resetting the disclaimer clears acceptance for all technicians, and proceedWithDisclaimer
 * records the current user's acceptance in storage and in the session.
 */
package com.adventnet.sym.adsm.common.webclient.delegation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.LogonSettingsHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.manageengine.ads.fw.authentication.AuthConfigHandler;
import com.manageengine.ads.fw.captcha.CaptchaHandler;
import com.manageengine.ads.fw.util.CommonUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class ADMPLogonGeneralAction {
	private Logger logger = Logger.getLogger(ADMPLogonGeneralAction.class.getName());
	
	/**
	 * Lazily created shared instance, guarded by the same double-checked locking as getInstance
	 * below.
	 */
	private volatile static ADMPLogonGeneralAction instance = null;
	
	public static ADMPLogonGeneralAction getInstance() {
		if (instance == null) {
			synchronized (ADMPLogonGeneralAction.class) {
				if (instance == null) {
					instance = new ADMPLogonGeneralAction();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Each authorization flag is written into the response before any data, and a section is added
	 * only when its flag is true. An unauthorized user therefore sees false flags and no section
	 * keys. Any failure replaces the whole reply with a fixed eSTATUS error key.
	 */
	public void getLogonGeneralSettings(HttpServletRequest request,HttpServletResponse response){
		
		try{
			JSONObject logonSettings = new JSONObject(); 
			HttpSession session = request.getSession();
	  		Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
	  		logonSettings.put("isCaptchaAuthorized", ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.CAPTCHA_SETTINGS_ACTION_ID));
	  		logonSettings.put("isBlockUserAuthorized", ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.BLOCK_USER_SETTINGS_ACTION_ID));
	  		logonSettings.put("isMobileAppSettingsAuthorized", ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.MOBILE_APP_SETTINGS_ACTION_ID));
	  		logonSettings.put("isLogonSettingsAuthorized", ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.LOGON_SETTINGS_ACTION_ID));
	  		if(logonSettings.optBoolean("isCaptchaAuthorized")){
	  			logonSettings.put("CAPTCHA_SETTINGS", CaptchaHandler.getLogonCaptchaSettings());
	  		}
	  		if(logonSettings.optBoolean("isBlockUserAuthorized")){
	  			logonSettings.put("BLOCKUSER_SETTINGS", AuthConfigHandler.getBlockUserSettings());
	  		}
	  		if(logonSettings.optBoolean("isMobileAppSettingsAuthorized")){
	  			logonSettings.put("MOBILE_APP_SETTINGS", getMobileAppSettings());
	  		}	
	  		if(logonSettings.optBoolean("isLogonSettingsAuthorized")){
	  			logonSettings.put("LOGON_SETTINGS", getLogonSettings(loginId));
	  		}
	  		CommonUtil.setResponseText(response, logonSettings.toString());
			
		}catch(Exception e){
			CommonUtil.setResponseText(response, "{\"eSTATUS\":\"ads.admin.logonsettings.get.error\"}");
			logger.log(Level.INFO, "Exception while getting logon settings", e);
		}
		
	}
	
/**
 * Acceptance is stored first and only then marked in the session as DISCLAIMER_ACCEPTED. If
 * storing throws, the session flag stays unset and no response body is written.
 */
public void proceedWithDisclaimer(HttpServletRequest request, HttpServletResponse response) {
		
		try {
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			request.getParameter("action");
			JSONObject status = new JSONObject();
			LogonSettingsHandler.updateAcceptanceForTech(loginId);
			session.setAttribute("DISCLAIMER_ACCEPTED", Boolean.TRUE);
			status.put("status", "success");
			CommonUtil.setResponseText(response, status.toString());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each matching row becomes one key, its PARAM_NAME, with the PARAM_VALUE string as value. A
	 * missing row simply leaves its key out. On failure the settings gathered so far are returned.
	 */
	private  JSONObject getMobileAppSettings(){
		
		JSONObject mobileSettings = new JSONObject();
		try{
			Criteria crit = new Criteria(Column.getColumn("ADSMLogonParams", "PARAM_NAME"), "ALLOW_ACCESS_FROM_ANDROID", 2);
			crit = crit.or(new Criteria(Column.getColumn("ADSMLogonParams", "PARAM_NAME"), "ALLOW_ACCESS_FROM_IOS", 2));
			DataObject logonDO = CommonUtil.getPersistence().get("ADSMLogonParams",crit);
			Row r=null;
			for (Iterator it = logonDO.getRows("ADSMLogonParams"); it.hasNext();) {
				r = (Row) it.next();
				mobileSettings.put(r.get("PARAM_NAME").toString(), (String)r.get("PARAM_VALUE"));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return mobileSettings;
	}
	
	/**
	 * Unset SyM parameters default to "true" for forgot-password and logon-to and to "false" for
	 * remember-me. All values are returned as strings under JSON keys that differ from the stored
	 * names, for example showLogonToOption becomes LOGON_TO.
	 */
	private  JSONObject getLogonSettings(Long loginId){
		JSONObject logonSettings = new JSONObject();
		try{
			logonSettings.put("DISABLE_CONCURRENT_LOGIN", ADSMPersUtil.getLogonParameter("DISABLE_CONCURRENT_LOGIN"));//for disabling concurrent logon
			String showForgetPassword=ADSMPersUtil.getSyMParameter("showForgetPassword");
			if(showForgetPassword == null)
			{showForgetPassword = "true";}
			String showRememberPassword=ADSMPersUtil.getSyMParameter("showRememberPassword");
			if(showRememberPassword == null)
			{showRememberPassword = "false";}
			String showlogonto=ADSMPersUtil.getSyMParameter("showLogonToOption");
			if(showlogonto == null)
			{showlogonto = "true";}
			logonSettings.put("SHOW_FORGET_PASSWORD", showForgetPassword);
			logonSettings.put("REMEMBER_ME",showRememberPassword);
			logonSettings.put("LOGON_TO", showlogonto);
			
			logonSettings.put("SHOW_DISCLAIMER", ADSMPersUtil.getLogonParameter("SHOW_DISCLAIMER"));
			// The login id is passed on so the disclaimer texts are translated into that user's
			// language.
			logonSettings.put("DISCLAIMER_SETTINGS",getDisclaimerSettings(loginId));

		}catch(Exception e){
			e.printStackTrace();
		}
		return logonSettings;
	}
	
	/**
	 * A missing logonDetails parameter is treated as "{}", which skips every update and writes
	 * "{}". In demo mode nothing is changed. Each authorized section requires its key in the
	 * payload; a missing key throws and yields the generic error, though sections handled before
	 * it stay saved.
	 */
	public  void updateLogonGeneralSettings(HttpServletRequest request,HttpServletResponse response){
		try
		{
			String logonDetails=	 request.getParameter("logonDetails")!=null? request.getParameter("logonDetails"):"{}";
			
			JSONObject logonSettings = new JSONObject(logonDetails);
			JSONObject status = new JSONObject();
			JSONObject updateResponse = new JSONObject();
			if(logonSettings.length() != 0){
				if(CommonUtil.isDemo()){
					status.put("eSTATUS", "ads.common.error.demo_mode"); //No I18N
				}else {
					if(ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.CAPTCHA_SETTINGS_ACTION_ID)){
						updateResponse = CaptchaHandler.updateLogonCaptchaSettings(logonSettings.getJSONObject("CAPTCHA_SETTINGS"));
						// A section reports success by putting sSTATUS in its result. The later
						// checks test !status.has, so after the first failing section later
						// failures add nothing.
						if(!updateResponse.has("sSTATUS"))
							status.put("eSTATUS", "ads.admin.logonsettings.error");
					}
					if(ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.BLOCK_USER_SETTINGS_ACTION_ID)){
						updateResponse = AuthConfigHandler.updateBlockUserSettings(logonSettings.getJSONObject("BLOCKUSER_SETTINGS"));
						if(!updateResponse.has("sSTATUS") && !status.has("eSTATUS"))
							status.put("eSTATUS", "ads.admin.logonsettings.error");
					}
					if(ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.MOBILE_APP_SETTINGS_ACTION_ID)){
						updateResponse = updateMobileAppSettings(logonSettings.getJSONObject("MOBILE_APP_SETTINGS"));
						if(!updateResponse.has("sSTATUS") && !status.has("eSTATUS"))
							status.put("eSTATUS", "ads.admin.logonsettings.error");
					}
					if(ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.LOGON_SETTINGS_ACTION_ID)){
						
						String[] jsonSymKeys = {"SHOW_FORGET_PASSWORD","REMEMBER_ME","LOGON_TO"};//No i18n
						String[] symKeys = {"showForgetPassword","showRememberPassword","showLogonToOption"};//No i18n
						JSONObject jsonSymKeysList ;
						jsonSymKeysList = logonSettings.getJSONObject("LOGON_SETTINGS");
						// The two arrays are paired by index and must keep the same length and
						// order. Remember-me is always stored as "false", yet its submitted value
						// must still be a boolean because getBoolean runs first. The other flags
						// are written only when they differ ignoring case, so a submitted true
						// matches a stored "True" and nothing is written.
						for(int i=0 ; i< jsonSymKeys.length; i++)
						{
							String jsonSymKey = String.valueOf(jsonSymKeysList.getBoolean(jsonSymKeys[i]));
							String symValue = ADSMPersUtil.getSyMParameter(symKeys[i]);
							if(symKeys[i].equalsIgnoreCase("showRememberPassword")){			//No i18n
								ADSMPersUtil.updateSyMParameter(symKeys[i], String.valueOf(false));
							}
							else if(!jsonSymKey.equalsIgnoreCase(symValue)){	
								ADSMPersUtil.updateSyMParameter(symKeys[i], jsonSymKey);
							}
						}
						// DISABLE_CONCURRENT_LOGIN is written as a table row, while
						// SHOW_DISCLAIMER is then written unconditionally and is not counted in
						// the status.
						updateResponse = updateLogonSettings(new JSONObject().put("DISABLE_CONCURRENT_LOGIN", jsonSymKeysList.getBoolean("DISABLE_CONCURRENT_LOGIN")));
						if(!updateResponse.has("sSTATUS") && !status.has("eSTATUS"))
						{	status.put("eSTATUS", "ads.admin.logonsettings.error");}
						Boolean showDisclaimer=logonSettings.getJSONObject("LOGON_SETTINGS").getBoolean("SHOW_DISCLAIMER");
						ADSMPersUtil.updateLogonParameter("SHOW_DISCLAIMER",showDisclaimer.toString());
					}
					// Success is reported only when no section set eSTATUS.
					if(!status.has("eSTATUS"))
					{
						status.put("sSTATUS", "ads.admin.logonsettings.success");
					}
				}
			}
			CommonUtil.setResponseText(response,status.toString());
			
		}
		catch(Exception e)
		{
			CommonUtil.setResponseText(response, "{\"eSTATUS\":\"ads.admin.logonsettings.error\"}");
			logger.log(Level.INFO, "Exception while updating logon deatils", e);
		}
	}
	
	/**
	 * Loads the whole table and picks the two rows in memory, then saves both in one update. On
	 * any failure the returned status is empty, and the caller treats that as an error because
	 * sSTATUS is absent.
	 */
	private  JSONObject updateMobileAppSettings(JSONObject mobileAppSettings){
		String tableName = "ADSMLogonParams";	
		JSONObject status = new JSONObject();
		
		try{
			Criteria crit = new Criteria(Column.getColumn(tableName, "PARAM_NAME"), "ALLOW_ACCESS_FROM_ANDROID", 2);
			DataObject settingsDO = CommonUtil.getPersistence().get(tableName,(Criteria)null);
			Row r = settingsDO.getRow(tableName,crit);
			r.set("PARAM_VALUE", mobileAppSettings.get("ALLOW_ACCESS_FROM_ANDROID"));
			settingsDO.updateRow(r);  
			
			crit = new Criteria(Column.getColumn(tableName, "PARAM_NAME"), "ALLOW_ACCESS_FROM_IOS", 2);
			r = settingsDO.getRow(tableName,crit);
			r.set("PARAM_VALUE", mobileAppSettings.get("ALLOW_ACCESS_FROM_IOS"));
			settingsDO.updateRow(r);  
			
			CommonUtil.getPersistence().update(settingsDO);
			
			status.put("sSTATUS","ads.admin.logon.captcha.settings.success");
			
		} catch(Exception e){
			logger.log(Level.INFO, "Exception while updating mobile app settings", e);
		}
		return status;
	}
	
	
	private  JSONObject updateLogonSettings(JSONObject logonSettings){
		String tableName = "ADSMLogonParams";	
		JSONObject status = new JSONObject();
		
		try{
			Criteria crit = new Criteria(Column.getColumn(tableName, "PARAM_NAME"), "DISABLE_CONCURRENT_LOGIN", 2);
			DataObject settingsDO = CommonUtil.getPersistence().get(tableName,crit);
			// The query matched only the DISABLE_CONCURRENT_LOGIN row, so the first row of the
			// data object is that row.
			Row r = settingsDO.getRow(tableName);
			r.set("PARAM_VALUE", logonSettings.get("DISABLE_CONCURRENT_LOGIN"));
			settingsDO.updateRow(r);  
			CommonUtil.getPersistence().update(settingsDO);
			
			status.put("sSTATUS","ads.admin.logon.captcha.settings.success");
			
		} catch(Exception e){
			logger.log(Level.INFO, "Exception while updating disable concurrent login settings", e);
		}
		return status;
	}
	
	/**
	 * The stored title, content and button values are used as resource keys and translated through
	 * the user's bundle. Boolean.parseBoolean makes anything other than "true", ignoring case,
	 * read as false. On failure the partly filled object is returned.
	 */
	private  JSONObject getDisclaimerSettings(Long loginId){
		JSONObject disclaimerSettings=new JSONObject();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
		try{
            String disclaimerText = ADSMPersUtil.getLogonParameter("DISCLAIMER_TITLE");
            String disclaimerContent = ADSMPersUtil.getLogonParameter("DISCLAIMER_CONTENT");
            String disclaimerBtnContent = ADSMPersUtil.getLogonParameter("DISCLAIMER_BUTTON_CONTENT");
            Boolean showOnEveryLogin=Boolean.parseBoolean(ADSMPersUtil.getLogonParameter("DISCLAIMER_SHOW_ON_EVERY_LOGIN"));
			
            //I18N Translation for fetching default pre-defined values i.e key values of DB
            disclaimerSettings.put("DISCLAIMER_TITLE",rb.getString(disclaimerText));
            disclaimerSettings.put("DISCLAIMER_CONTENT",rb.getString(disclaimerContent));
            disclaimerSettings.put("DISCLAIMER_BUTTON_CONTENT",rb.getString(disclaimerBtnContent));
            
            disclaimerSettings.put("DISCLAIMER_SHOW_ON_EVERY_LOGIN",showOnEveryLogin);
		}catch(Exception e){
			e.printStackTrace();
		}
		return disclaimerSettings;
	}
	
	public void saveDisclaimerSettings(HttpServletRequest request, HttpServletResponse response) {
		JSONObject responseObj = new JSONObject();
        try {
        	String action=request.getParameter("action");
        	// A missing action parameter throws here, and the catch then leads to an empty JSON
        	// object being written. An unrecognized action also yields an empty object.
        	if(action.equalsIgnoreCase("updateDisclaimerSettings")){
        		JSONObject disclaimerSettings=new JSONObject(request.getParameter("disclaimerSettings"));
        		String disclaimerTitle=disclaimerSettings.getString("DISCLAIMER_TITLE");
        		String disclaimerContent=disclaimerSettings.getString("DISCLAIMER_CONTENT");
        		String disclaimerBtnContent=disclaimerSettings.getString("DISCLAIMER_BUTTON_CONTENT");
        		Boolean showOnEveryLogin=disclaimerSettings.getBoolean("DISCLAIMER_SHOW_ON_EVERY_LOGIN");
        		
        		// Only the content is passed through HTML sanitizing. A null result is rejected
        		// with an error reply before anything is stored.
        		disclaimerContent = com.adventnet.sym.adsm.common.server.util.CommonUtil.checkAndSanitizeHTML(disclaimerContent);
            
                if (disclaimerContent == null || disclaimerTitle == null || disclaimerBtnContent==null) {
                    responseObj.put("isSuccess", false);
                    responseObj.put("message", "admp.mgmt.user_mgmt.cre_single_user.statmsg.error_occurred");
                    ClientUtil.writeAuthorizedJSONResponse(response, responseObj);
                    return;
                }
        		
        		
        		ADSMPersUtil.updateLogonParameter("DISCLAIMER_TITLE", disclaimerTitle);
        		ADSMPersUtil.updateLogonParameter("DISCLAIMER_CONTENT", disclaimerContent);
        		ADSMPersUtil.updateLogonParameter("DISCLAIMER_BUTTON_CONTENT", disclaimerBtnContent);
        		ADSMPersUtil.updateLogonParameter("DISCLAIMER_SHOW_ON_EVERY_LOGIN", showOnEveryLogin.toString());
                // Clears the disclaimer acceptance of all technicians after the new texts are
                // stored.
                LogonSettingsHandler.resetStatusForAllTechnicians();
        		
        		responseObj.put("isSuccess", true);
        		responseObj.put("message","ads.admin.logonsettings.success");
        		
        		
        	}else if(action.equalsIgnoreCase("resetDisclaimerStatus")){
        		// This action only clears acceptance statuses and leaves the stored disclaimer
        		// text unchanged.
        		LogonSettingsHandler.resetStatusForAllTechnicians();
        		responseObj.put("isSuccess", true);
        		responseObj.put("message", "admp.logon_settings.user_disclaimer_reset_status_message");
        	}
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This single write serves both branches and the exception path. The early return above is
        // the only other place a response is sent.
        ClientUtil.writeAuthorizedJSONResponse(response, responseObj);
	}
	
}
