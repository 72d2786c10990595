package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

public class FcDLGroupMgmtHandler extends FcADMgmtHandler {
			
			private static FcDLGroupMgmtHandler fcDLGroupMgmtHandler =  null;

			private void FcDLGroupMgmtHandler (){}

			public static FcDLGroupMgmtHandler getInstance() {
					synchronized (FcDLGroupMgmtHandler.class) {
							if (fcDLGroupMgmtHandler == null) {
									fcDLGroupMgmtHandler = new FcDLGroupMgmtHandler();
									fcDLGroupMgmtHandler.templateCategoryId= FcExecuteActionConstants.dlGroupCreationTemplateCategoryId;
									fcDLGroupMgmtHandler.initDataObjForFieldsToAttributes();
							}
					}
					return fcDLGroupMgmtHandler;
			}
			@Override
			public Properties getLdapVsValues(FcFormDataContainer fromClientData, Properties prop) {
					Properties ldapVsValue = super.getLdapVsValues(fromClientData, prop);
					try {
					    if(prop != null) {
        					if(prop.get("domainDNSName") != null) {
        					    ldapVsValue.setProperty("domainDNSName", prop.getProperty("domainDNSName"));
        					}
        					else if(prop.get("domainName") != null) {
        					    ldapVsValue.setProperty("domainDNSName", prop.getProperty("domainName"));
        					}
					    }
					    if(ldapVsValue.get("displayName") != null) {
							ldapVsValue.setProperty("userName", ldapVsValue.getProperty("displayName"));	
							ldapVsValue.setProperty("username", ldapVsValue.getProperty("displayName"));
					    }
					}catch(Exception ex){
							ex.printStackTrace();
					}
					return ldapVsValue;
			}

			public static String getDLGroupGUID(Properties ldapvsvalueprops,String domainName){
					String guid = "";
					try{
							String searchString = "(&(objectClass=msExchDynamicDistributionList)";
							for(Object key : ldapvsvalueprops.keySet()){

                            String value = escapeLdapFilterValue((String) ldapvsvalueprops.get(key));
									searchString = searchString + "("+key+"="+value+")";
							}
							searchString += ")";

							ArrayList obj = ADHandler.getObjectsWithOutListener(HDTDomainHandler.getConfiguredValues(domainName,CommonUtil.ADMIN_LOGIN_ID), DomainUtil.getDefaultNamingContext(domainName), new ArrayList(Arrays.asList("objectGUID")),searchString);
							Properties userProps = (Properties)obj.get(0);
							guid = (String)((ArrayList)userProps.get("objectGUID")).get(0);
					}catch(Exception e){
							e.printStackTrace();
					}

					return guid;
			}

			// escapes the characters that are special in an LDAP search filter value
			private static String escapeLdapFilterValue(String value) {
					if(value == null) {
							return null;
					}
					StringBuilder escaped = new StringBuilder();
					for(char ch : value.toCharArray()) {
							switch(ch) {
									case '\\': escaped.append("\\5c"); break;
									case '*': escaped.append("\\2a"); break;
									case '(': escaped.append("\\28"); break;
									case ')': escaped.append("\\29"); break;
									case '\u0000': escaped.append("\\00"); break;
									default: escaped.append(ch);
							}
					}
					return escaped.toString();
			}
    
    @Override
	public void updateFieldValuesToAttributes(FcFormDataContainer fromClientData, Properties ConfigProps) {
    	super.updateFieldValuesToAttributes(fromClientData, ConfigProps);
    	
    	if(!fromClientData.containsKey(3513L) || fromClientData.get(3513L) == null || !fromClientData.containsKey(3512L) || fromClientData.get(3512L) == null) {
    		return ;
    	}
    	FcLayoutField recipientFilter = fromClientData.get(3513L);
    	FcLayoutField field	= fromClientData.get(3512L);
    	
    }
}
