/*
 * Serves the distribution-group modification template category through one shared instance. It
 * reuses the base field-to-attribute mapping, then adds a domain DNS name and user-name keys to
 * the LDAP value set.
 */
package com.adventnet.sym.adsm.common.server.layout;

import java.util.Properties;

public class FcDLGroupModificationMgmtHandler extends FcADMgmtHandler {
			
			private static FcDLGroupModificationMgmtHandler fcDLGroupModificationMgmtHandler =  null;

			private void FcDLGroupModificationMgmtHandler (){}

			public static FcDLGroupModificationMgmtHandler getInstance() {
					// Under the class lock, the first call creates the instance, sets its category
					// id and builds the attribute cache. Later calls return that same instance.
					synchronized (FcDLGroupModificationMgmtHandler.class) {
							if (fcDLGroupModificationMgmtHandler == null) {
								fcDLGroupModificationMgmtHandler = new FcDLGroupModificationMgmtHandler();
								fcDLGroupModificationMgmtHandler.templateCategoryId= FcExecuteActionConstants.dlGroupModificationTemplateCategoryId;
								fcDLGroupModificationMgmtHandler.initDataObjForFieldsToAttributes();
							}
					}
					return fcDLGroupModificationMgmtHandler;
			}
			@Override
			public Properties getLdapVsValues(FcFormDataContainer fromClientData, Properties prop) {
					Properties ldapVsValue = super.getLdapVsValues(fromClientData, prop);
					try {
					    if(prop != null) {
        					// domainDNSName is preferred over domainName. Either one is stored
        					// under the key domainDNSName.
        					if(prop.get("domainDNSName") != null) {
        					    ldapVsValue.setProperty("domainDNSName", prop.getProperty("domainDNSName"));
        					}
        					else if(prop.get("domainName") != null) {
        					    ldapVsValue.setProperty("domainDNSName", prop.getProperty("domainName"));
        					}
					    }
					    // The group's "name" value is copied under both userName and username.
					    if(ldapVsValue.get("name") != null) {
							ldapVsValue.setProperty("userName", ldapVsValue.getProperty("name"));	
							ldapVsValue.setProperty("username", ldapVsValue.getProperty("name"));
					    }
					}catch(Exception ex){
							ex.printStackTrace();
					}
					return ldapVsValue;
			}
	
    @Override
	public void updateFieldValuesToAttributes(FcFormDataContainer fromClientData, Properties ConfigProps) {
    	// Only delegates to the base behaviour.
    	super.updateFieldValuesToAttributes(fromClientData, ConfigProps);
    }


}
