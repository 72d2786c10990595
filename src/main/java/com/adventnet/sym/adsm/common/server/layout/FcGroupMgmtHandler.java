/*
 * Gives out one shared handler built for the group creation template category and adds domain and
 * name aliases to the LDAP-name-to-value properties built by the superclass.
 */
package com.adventnet.sym.adsm.common.server.layout;

import java.util.Properties;

public class FcGroupMgmtHandler extends FcADMgmtHandler {

    private static FcGroupMgmtHandler fcGroupMgmtHandler;

    private void FcGroupMgmtHandler(){

    }

    /**
     * Creates the instance under the class lock on the first call, setting templateCategoryId to 7
     * before initDataObjForFieldsToAttributes runs; every later caller gets the same object.
     */
    public static FcGroupMgmtHandler getInstance(){
        synchronized(FcGroupMgmtHandler.class){
            if(fcGroupMgmtHandler == null){
                fcGroupMgmtHandler = new FcGroupMgmtHandler();
                fcGroupMgmtHandler.templateCategoryId = FcExecuteActionConstants.groupCreationTemplateCategoryId;
                fcGroupMgmtHandler.initDataObjForFieldsToAttributes();
            }
        }
        return fcGroupMgmtHandler;
    }
    
    @Override
    public Properties getLdapVsValues(FcFormDataContainer fromClientData, Properties prop) {
        
        // If the superclass returns null, the first setProperty or get call here throws, the catch
        // prints the stack trace and null is returned.
        Properties ldapVsValue = super.getLdapVsValues(fromClientData, prop);
        try {
            if (prop != null) {
                // domainDNSName takes precedence over domainName; get sees only keys set directly
                // on prop, not its defaults.
                if (prop.get("domainDNSName") != null) {
                    ldapVsValue.setProperty("domainDNSName", prop.getProperty("domainDNSName"));
                } else if (prop.get("domainName") != null) {
                    ldapVsValue.setProperty("domainDNSName", prop.getProperty("domainName"));
                }
            }
                // A name such as Sales is copied to userName and to username, and to displayName
                // only when displayName is absent.
                if (ldapVsValue.get("name") != null) {
                    ldapVsValue.setProperty("userName", ldapVsValue.getProperty("name"));
                    ldapVsValue.setProperty("username", ldapVsValue.getProperty("name"));
                    if (!ldapVsValue.containsKey("displayName")) {
                        ldapVsValue.setProperty("displayName", ldapVsValue.getProperty("name"));
                    }
                }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ldapVsValue;
    }
}
