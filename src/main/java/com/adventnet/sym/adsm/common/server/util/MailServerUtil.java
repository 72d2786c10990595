/*
 * Reads, compares and saves the outgoing-mail settings, and turns them into mail-session
 * properties; it also gathers notification recipients and notification settings.
 * getMailServerSettings returns the stored values as strings, with the connection-security id
 * shown as its label, or builds defaults from the first stored exchange server when mail is not
 * configured. setMailServerSettings takes a form in that same label form, maps the label back to
 * its key, and saves only when a value differs. getMailProperties builds javax.mail style
 * properties from such an object and can swap the password for an OAuth access token from
 * getSMTPAuthToken. getDownTimeProps copies properties and adds a downtime subject, a body and an
 * encrypted password.
 */
package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.manageengine.ads.fw.common.credentials.BaseCredential;
import com.manageengine.ads.fw.common.credentials.CredentialHandler;
import com.manageengine.ads.fw.common.proxy.ProxyHandler;
import com.manageengine.ads.fw.instanotification.InstaNotificationHandler;
import com.manageengine.ads.fw.mail.MailHandler;
import com.manageengine.ads.fw.oauth.OAuthGrant;
import com.manageengine.ads.fw.oauth.token.Token;
import com.manageengine.ads.fw.oauth.token.TokenRequest;
import com.manageengine.ads.fw.oauth.util.OAuthUtil;
import com.manageengine.ads.fw.onpremise.alarm.DownTimeAlarm;
import com.manageengine.ads.startup.util.StartupUtil;
import com.zoho.framework.utils.crypto.EnDecrypt;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MailServerUtil {

    /**
     * Attribute order matters: the default array in getMailServerSettings is matched to this one
     * by index, so adding or reordering names here must be mirrored there.
     */
    public static String[] mailServerAttr = {"SERVER_NAME", "PORT", "FROM_MAIL_ID", "USER_NAME",
            "PASSWORD", "CONNECTION_SECURITY_ID", "ADMIN_MAIL_ID", "MAIL_SETTING_TYPE", "IS_MODERN_SMTP_AUTH"};

    /**
     * Only getMailProperties and getSMTPAuthToken log through this; the other methods print stack
     * traces and return a default or partial result.
     */
    private static Logger logger = Logger.getLogger("ReportLogger");

    /**
     * Returns every mailServerAttr entry as a string, empty when absent, with connection security
     * shown as its label. For example, stored id 2 with the map {"2":"SSL"} gives "SSL"; an id
     * missing from the map is kept as is, and an absent id becomes "None" unless the map has that
     * key.
     */
    public static JSONObject getMailServerSettings(){
        JSONObject mailObj = new JSONObject();
        try {
            // The object from MailHandler is changed in place and returned, so an exception in the
            // loop returns it only partly converted.
            mailObj = MailHandler.getMailSettings();
            JSONObject connnectionSecurity = MailHandler.getConnectionSecurity();
            if (MailHandler.isMailConfigured()) {
                for (String str : mailServerAttr) {
                    if (str.equalsIgnoreCase("CONNECTION_SECURITY_ID")) {
                        String conSecurityId = mailObj.has("CONNECTION_SECURITY_ID") ? mailObj.get("CONNECTION_SECURITY_ID").toString() : "None";
                        String conSecurity = connnectionSecurity.has(conSecurityId) ? connnectionSecurity.getString(conSecurityId) : conSecurityId;
                        mailObj.put(str, conSecurity);
                    } else if (str.equalsIgnoreCase("IS_MODERN_SMTP_AUTH")) {
                        // This attribute is read as a boolean and stored back as "true" or
                        // "false", so callers see only strings.
                        mailObj.put(str, mailObj.has(str) ? String.valueOf(mailObj.getBoolean("IS_MODERN_SMTP_AUTH")) : "");
                    } else {
                        mailObj.put(str, mailObj.has(str) ? mailObj.getString(str) : "");
                    }
                }
            } else {
                String mailServer = "";
                // With no mail settings, the first ADSMExchangeServers row supplies the server
                // name; an empty table leaves it as "".
                DataObject dataObj = CommonUtil.getPersistence().get("ADSMExchangeServers", (Criteria) null);
                if (!dataObj.isEmpty()) {
                    Row r = dataObj.getFirstRow("ADSMExchangeServers");
                    mailServer = (String) r.get("SERVER_NAME");
                    // Keeps only the text after the last slash, so "site/host1" becomes "host1".
                    // Because the test is indexOf > 0, a name such as "/host" with only a leading
                    // slash is left unchanged.
                    if (mailServer.indexOf("/") > 0) {
                        mailServer = mailServer.substring(mailServer.lastIndexOf("/") + 1);
                    }
                }
                // Defaults matched by index to mailServerAttr: the server name from above, PORT
                // 25, a fixed sender, empty credentials and ids, type SMTP, and modern auth false.
                String[] ar = {mailServer, "25", "noreply@mailer.example", "", "", "", "", "SMTP", "false"};
                for (int i = 0; i < mailServerAttr.length; i++) {
                    mailObj.put(mailServerAttr[i], ar[i]);
                }
                // In FIPS mode this branch stores the key "3" as the id and adds the label "TLS"
                // under a separate CONNECTION_SECURITY field, unlike the configured branch, which
                // puts the label in the id field.
                if(com.manageengine.ads.fw.util.CommonUtil.isFIPSModeEnabled()){
                    mailObj.put("CONNECTION_SECURITY_ID","3");
                    mailObj.put("CONNECTION_SECURITY","TLS");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mailObj;
    }
	
	/**
	 * Returns true only when something was written. obj must carry CONNECTION_SECURITY_ID as a
	 * string label, as getMailServerSettings returns it. Otherwise obj.get or the cast throws, the
	 * exception is caught and false is returned.
	 */
	public static boolean setMailServerSettings(JSONObject obj){
		boolean updated = false;
		try{
			boolean toBeUpdate = false;
			// The current values come back in label form, so the comparison below for connection
			// security checks label against label.
			JSONObject mailObj = getMailServerSettings();
			JSONObject connnectionSecurity = MailHandler.getConnectionSecurity();
			Iterator it = connnectionSecurity.keys();
			String connValue = "";
			String formConnectionVal = "NONE";
			// Finds the key whose label matches the form value, ignoring case. For example, form
			// "tls" with the map {"3":"TLS"} gives connValue "3" and formConnectionVal "TLS". With
			// no match, connValue stays "" and formConnectionVal stays "NONE".
			while(it.hasNext()){
				String key = (String) it.next();
				String value = (String) connnectionSecurity.get(key);
				if(value.equalsIgnoreCase((String) obj.get("CONNECTION_SECURITY_ID"))) {
				 	connValue = key;
				 	formConnectionVal = value;
				 	break;
				}else {
					connValue = "";
				}
			}
			// The caller's object is changed here, before any save, so it holds the key afterwards
			// even if the method returns false.
			obj.put("CONNECTION_SECURITY_ID", connValue);
			if (MailHandler.isMailConfigured()) {
				for (String str : mailServerAttr) {
					if(obj.has(str)){
						String formProp = (String) obj.get(str);
						// An attribute counts as changed when its non-null form value differs from
						// the current one, ignoring case; a case-only change never triggers a
						// save. CONNECTION_SECURITY_ID now holds a key while mailObj holds a
						// label, so that attribute is skipped when the current label equals the
						// matched label. Example: current PORT "25" and form "587" gives a save.
						if((!str.equalsIgnoreCase("CONNECTION_SECURITY_ID") || !((String)mailObj.get(str)).equalsIgnoreCase(formConnectionVal)) && formProp != null && !formProp.equalsIgnoreCase((String) mailObj.get(str))) {									
							toBeUpdate = true;
							break;
						}			
					}
				}
			}else{
				// First-time setup passes obj to MailHandler as it is, apart from the key swap
				// above, and always reports true.
				MailHandler.setMailSettings(obj);
				updated = true;
			}
			if(toBeUpdate){
				saveMailServerProp(obj);
				updated = true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return updated;
	}

	/**
	 * Saves without comparing against the current values; a failure is only printed, so the caller
	 * cannot tell that the save did not happen.
	 */
	public static void updateMailServerProp(JSONObject obj){
		try{
			saveMailServerProp(obj);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Overwrites the first ADSMailSettings row. Every value is cast to String, so a boolean
	 * IS_MODERN_SMTP_AUTH or a numeric PORT in obj throws ClassCastException before the update.
	 */
	private static void saveMailServerProp(JSONObject obj) throws Exception {
			DataObject updateDO = CommonUtil.getPersistence().get("ADSMailSettings",(Criteria)null);
			// Each listed key must be present in obj, or obj.get throws before anything is saved.
			// USER_NAME and PASSWORD are written when obj has them; otherwise they stay as stored.
			String[] mailServerAttributes = {"SERVER_NAME","PORT","FROM_MAIL_ID","CONNECTION_SECURITY_ID","ADMIN_MAIL_ID","MAIL_SETTING_TYPE", "IS_MODERN_SMTP_AUTH"};
			Row row = updateDO.getFirstRow("ADSMailSettings");
			for(String attribute : mailServerAttributes){
				row.set(attribute,(String) obj.get(attribute));
			}
			row.set("USER_NAME",obj.optString("USER_NAME",(String) row.get("USER_NAME")));
			row.set("PASSWORD",obj.optString("PASSWORD",(String) row.get("PASSWORD")));
			updateDO.updateRow(row);
			CommonUtil.getPersistence().update(updateDO);
	}
	/**
	 * Returns flat properties from the stored settings. For the SMTP type they hold the server,
	 * port, sender, security label, credentials (empty when absent) and an optional admin id. For
	 * other types they hold only MAIL_SERVER "true", and only when an AUTH_CREDENTIAL_ID exists.
	 * Empty settings give empty Properties.
	 */
	public static Properties getMailProps(){					  
		Properties prop = new Properties();
		try{
			JSONObject obj = MailHandler.getMailSettings();
			JSONObject connnectionSecurity = MailHandler.getConnectionSecurity();
			if(obj.length() > 0){
				if(obj.getString("MAIL_SETTING_TYPE").equalsIgnoreCase("SMTP")){
					prop.put("MAIL_SERVER", obj.get("SERVER_NAME"));
					prop.put("SMTP_PORT", obj.get("PORT"));
					prop.put("FROM_ADDRESS", obj.get("FROM_MAIL_ID"));
					// The fallback here is "NONE", which is looked up in the same map as a real id
					// and kept as is when the map lacks it.
					String conSecurityId = obj.has("CONNECTION_SECURITY_ID") ? obj.get("CONNECTION_SECURITY_ID").toString() : "NONE";
					String conSecurity = connnectionSecurity.has(conSecurityId) ? connnectionSecurity.getString(conSecurityId) : conSecurityId;
					prop.put("USE_SECURE_CONN",conSecurity);
					// The password is only included together with a user name; a stored password
					// without USER_NAME yields "" for both.
					if(obj.has("USER_NAME")){
						prop.put("USER_NAME", obj.get("USER_NAME"));
						if(obj.has("PASSWORD")){
							prop.put("PASSWORD", obj.get("PASSWORD"));
						}else{
							prop.put("PASSWORD","");
						}
					}else{
						prop.put("USER_NAME", "");
						prop.put("PASSWORD","");
					}
					if(obj.has("ADMIN_MAIL_ID")){
						prop.put("ADMIN_MAIL_ID", obj.getString("ADMIN_MAIL_ID") );
					}
				}else{
					if(obj.has("AUTH_CREDENTIAL_ID")){
						prop.put("MAIL_SERVER","true");	
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return prop;
	}

    // Returns mail configuration as properties object
    public static Properties getMailProperties(JSONObject serverProps, boolean skipTimeout) {
        // SERVER_NAME and PORT default to null, and for the SMTP type Properties.put with a null
        // value throws NullPointerException, which this method does not catch.
        String mailServer = serverProps.optString("SERVER_NAME", null);
        String mailPort = serverProps.optString("PORT", null);
        String mailAuthenUser = serverProps.optString("USER_NAME", "");
        String mailAuthenPwd = serverProps.optString("PASSWORD", "");
        // The CONNECTION_SECURITY label wins over the id. Only "SSL" and "TLS", in any case, are
        // acted on below, so a numeric key falls into the plain branch.
        String securityType = serverProps.optString("CONNECTION_SECURITY", serverProps.optString("CONNECTION_SECURITY_ID", ""));
        boolean isModerAuth = serverProps.optBoolean("IS_MODERN_SMTP_AUTH");
        // A copy of the JVM system properties is the starting point: any mail.smtp value preset
        // there stays unless it is overwritten or removed below, and the system properties
        // themselves are not changed.
        Properties systemProps = System.getProperties();
        Properties properties = (Properties) systemProps.clone();
        // With modern auth, a fetched access token replaces the password and XOAUTH2 is selected.
        // If the fetch fails or returns null, the configured password stays and the error is
        // logged.
        if (isModerAuth) {
            try {
                String authToken = getSMTPAuthToken(serverProps);
                if (authToken != null) {
                    mailAuthenPwd = authToken;
                    properties.put("mail.smtp.auth.mechanisms", "XOAUTH2");
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Unable to get SMTPOAuthToken....  ", e);
            }
        }
        // getString throws if MAIL_SETTING_TYPE is missing, and nothing here catches it. Non-SMTP
        // types get no host, port, auth flag or timeouts, only the security and proxy entries.
        if (serverProps.getString("MAIL_SETTING_TYPE").equalsIgnoreCase("SMTP")) {
            properties.put("mail.smtp.host", mailServer);
            properties.put("mail.smtp.port", mailPort);
            properties.put("mail.smtp.sendpartial", "true");
            properties.put("mail.smtp.auth", "false");
            // Auth is switched on when either the user or the password is non-empty. For example,
            // an empty user with an OAuth token still gives "true".
            if (mailAuthenUser != null && mailAuthenPwd != null) {
                if (!(mailAuthenUser.equals("") && mailAuthenPwd.equals(""))) {
                    properties.put("mail.smtp.auth", "true");
                }
            }
            // The 60000 ms timeouts are only added when the system properties did not already set
            // them; skipTimeout leaves whatever the system properties hold.
            if (!skipTimeout) {
                if (properties.get("mail.smtp.timeout") == null) {
                    properties.put("mail.smtp.timeout", 60000);
                }
                if (properties.get("mail.smtp.connectiontimeout") == null) {
                    properties.put("mail.smtp.connectiontimeout", 60000);
                }
            }
        }
        // SSL wraps the socket from the start on the same port, and the STARTTLS and protocol keys
        // are removed so that preset system values cannot mix in. TLS requires STARTTLS, picks a
        // protocol list unless one is preset (only TLSv1.2 in FIPS mode) and removes the
        // socket-factory keys. Anything else clears all of these keys.
        if ("SSL".equalsIgnoreCase(securityType)) {
            properties.put("mail.smtp.socketFactory.port", mailPort);
            properties.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            properties.put("mail.smtp.socketFactory.fallback", "false");
            properties.remove("mail.smtp.starttls.enable");
            properties.remove("mail.smtp.starttls.required");
            properties.remove("mail.smtp.ssl.protocols");
        } else if ("TLS".equalsIgnoreCase(securityType)) {
            properties.put("mail.smtp.starttls.enable", "true");
            properties.put("mail.smtp.starttls.required", "true");
            if (properties.getProperty("mail.smtp.ssl.protocols", null) == null) {
                if (com.manageengine.ads.fw.common.util.CommonUtil.isFIPSModeEnabled()) {
                    properties.put("mail.smtp.ssl.protocols", "TLSv1.2");
                } else {
                    properties.put("mail.smtp.ssl.protocols", "TLSv1.2 TLSv1.1 TLSv1");
                }
            }
            properties.remove("mail.smtp.socketFactory.port");
            properties.remove("mail.smtp.socketFactory.class");
            properties.remove("mail.smtp.socketFactory.fallback");
        } else {
            properties.remove("mail.smtp.starttls.enable");
            properties.remove("mail.smtp.starttls.required");
            properties.remove("mail.smtp.socketFactory.port");
            properties.remove("mail.smtp.socketFactory.class");
            properties.remove("mail.smtp.socketFactory.fallback");
            properties.remove("mail.smtp.ssl.protocols");
        }
        // A proxy is used when either the object flag or the product parameter is set. Proxy
        // credentials are added only when USER_NAME is present. On an exception, the properties
        // keep whatever proxy entries were set before it.
        if(serverProps.optBoolean("ENABLE_MAIL_PROXY") || com.manageengine.ads.fw.util.CommonUtil.getProductParamBooleanValue(com.manageengine.ads.fw.util.CommonUtil.getProductId(), "ENABLE_MAIL_PROXY")) {
            try {
                JSONObject proxySettings = ProxyHandler.getProxySettings();
                if (proxySettings != null && !proxySettings.isEmpty()) {
                    properties.put("mail.smtp.proxy.host", (String) proxySettings.get("SERVER_NAME"));
                    properties.put("mail.smtp.proxy.port", (String) proxySettings.get("PORT"));
                    if (proxySettings.has("USER_NAME")) {
                        properties.put("mail.smtp.proxy.user", (String) proxySettings.get("USER_NAME"));
                        properties.put("mail.smtp.proxy.password", (String) proxySettings.get("PASSWORD"));
                    }
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, " ", e);
            }
        }
        return properties;
    }

    /**
     * The token comes from an inline TOKENS object or from storage by AUTH_CREDENTIAL_ID. An
     * invalid token is refreshed with CREDENTIAL, ENVIRONMENT, optional ADDITIONAL_PARAMS and
     * PROXY_SETTING. Unless PERSIST_TOKEN is false, the new token is stored against
     * AUTH_CREDENTIAL_ID, which must therefore exist even when TOKENS is given. Exceptions are
     * thrown to the caller.
     */
    public static String getSMTPAuthToken(JSONObject serverProps) throws Exception {
        Token token;
        if(serverProps.has("TOKENS")) {
            token = new Token(serverProps.getJSONObject("TOKENS"));
        } else {
            token = OAuthUtil.getTokenUsingCredentialId(serverProps.getLong("AUTH_CREDENTIAL_ID"));
        }
        if(!token.isValid()) {
            logger.log(Level.INFO,"Access Token has expired. Initiating Refresh Access Token");
            String [] params = null;
            if (serverProps.has("ADDITIONAL_PARAMS")) {
                params = OAuthUtil.getAdditionalParams(serverProps);
            }
            OAuthGrant oAuthGrant = new OAuthGrant("refresh_token");
            BaseCredential oauth2Cred = CredentialHandler.getCustomCredentialFromObject(serverProps.getJSONObject("CREDENTIAL"));
            TokenRequest tokenRequest = new TokenRequest(serverProps.getString("ENVIRONMENT"), oauth2Cred, oAuthGrant, params);
            // The refresh token from the expired token is sent as an extra URL parameter of the
            // refresh_token grant.
            tokenRequest.setAdditionalURLParams(new JSONObject().put("refresh_token", token.getRefreshToken()));
            tokenRequest.setProxySetting(serverProps.optJSONObject("PROXY_SETTING"));
            token = tokenRequest.getToken();
            if(serverProps.optBoolean("PERSIST_TOKEN", true)) {
                OAuthUtil.storeToken(token, serverProps.getLong("AUTH_CREDENTIAL_ID"));
                DownTimeAlarm.storeConfig();
            }
        }
        return token.getAccessToken();
    }

    /**
     * Works on a copy, so the caller's properties are never changed. The copy comes back unchanged
     * when the downtime settings are null or disabled. On an exception, it holds whatever was
     * added before the failure.
     */
    public static Properties getDownTimeProps(Properties properties) {
        Properties prop = (Properties) properties.clone();
        try {
            String productName = com.manageengine.ads.fw.util.CommonUtil.getProductName();
            JSONObject downTimeSettings = com.manageengine.ads.fw.alarm.DownTimeAlarm.getDownTimeSettings(productName);
            if (downTimeSettings != null && downTimeSettings.getBoolean("IS_ENABLED")) {
                // The HOST for the message body is read from product_detail.conf under
                // server.home. SUBJECT and CONTENT are resource-bundle keys, and the body pattern
                // gets the product name as {0} and HOST as {1}.
                String confFile = System.getProperty("server.home") + File.separator + "conf" + File.separator + "product_detail.conf";
                java.util.Properties productProps = StartupUtil.getProperties(confFile);
                String downTimeSubject = downTimeSettings.getString("SUBJECT");
                String downTimeBody = downTimeSettings.getString("CONTENT");
                AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
                prop.put("MAIL_SUBJECT", rb.getString(downTimeSubject));
                prop.put("MAIL_CONTENT", java.text.MessageFormat
                        .format(rb.getString(downTimeBody), productName, productProps.get("HOST")));
                String password = (String) prop.get("PASSWORD");
                if (password != null && !password.equals("")) {
                    EnDecrypt enDecrypt = new EnDecryptAES256Impl();
                    // Only a non-empty password is encrypted, and only in the copy.
                    prop.put("PASSWORD", enDecrypt.encrypt(password));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return prop;
    }

    /**
     * Collects MAIL_ID from every ADSMNotificationIds row for the schedule, keeping duplicates. On
     * an error it returns the ids gathered so far, which may be none.
     */
    public static ArrayList getMailIds(Long schedule_id) {
        ArrayList mailId = new ArrayList();
        try {
            Column column = Column.getColumn("ADSMNotificationIds", "SCHEDULE_ID");
            Criteria criteria1 = new Criteria(column, schedule_id, 0);
            DataObject datobject = CommonUtil.getPersistence().get("ADSMNotificationIds", criteria1);
            Iterator iterator = datobject.getRows("ADSMNotificationIds");
            while (iterator.hasNext()) {
                Row r = (Row) iterator.next();
                String mail_id = (String) r.get("MAIL_ID");
                mailId.add(mail_id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mailId;
    }

    /**
     * Boolean.valueOf turns a missing or non-"true" parameter into false. Instant notification
     * counts as enabled only when the task status equals 3. Only types with a
     * NOTIFICATION_PARENT_NAME are kept, together with a map from each type ID to its IS_ENABLED.
     */
    public static JSONObject getNotificationSettings() {
        JSONObject notificationSettings = new JSONObject();
        try {
            notificationSettings.put("isLicenseExpiry",Boolean.valueOf(ADSMPersUtil.getSyMParameter("LICENSE_EXPIRY")));
            notificationSettings.put("ENABLE_INSTA_NOTIFICATION",com.manageengine.ads.fw.onpremise.scheduler.util.SchedulerUtil.getTaskInputAdminStatus("InstaNotification") == 3);
            notificationSettings.put("SHOW_INSTA_NOTIFY_TYPES",Boolean.valueOf(ADSMPersUtil.getSyMParameter("SHOW_INSTA_NOTIFY_TYPES")));
            JSONArray allNotifyTypes = InstaNotificationHandler.getAllNotificationTypes();
            JSONObject notifyStatus = new JSONObject();
            JSONArray requiredNotifyTypes = new JSONArray();
            for(int i = 0 ; i < allNotifyTypes.length() ; i++){
                JSONObject notifyObj = allNotifyTypes.getJSONObject(i);
                if(notifyObj.has("NOTIFICATION_PARENT_NAME")){
                    notifyStatus.put(notifyObj.get("ID").toString(),notifyObj.getBoolean("IS_ENABLED"));
                    requiredNotifyTypes.put(notifyObj);
                }
            }
            notificationSettings.put("INSTA_NOTIFICATION_TYPES",requiredNotifyTypes);
            notificationSettings.put("INSTA_NOTIFICATION_TYPES_STATUS",notifyStatus);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return notificationSettings;
    }
    
    /**
     * True only when getMailProps yields a non-empty MAIL_SERVER. For non-SMTP types that is the
     * "true" marker added when an AUTH_CREDENTIAL_ID exists.
     */
    public static boolean isMailServerConfigured(){
        boolean isMailServerConfigured = false;
        try{
            Properties prop = MailServerUtil.getMailProps();
            String mailserver ="";
            if(prop!=null && (String)prop.get("MAIL_SERVER")!=null) {
                mailserver = (String)prop.get("MAIL_SERVER");
            }
            if(mailserver!=null && (!mailserver.equals(""))){
                isMailServerConfigured = true;
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return isMailServerConfigured;
    }
}
