/*
 * Builds the URLs used for SAML single sign-on. `getProductAccessUrl` joins a protocol, chosen by
 * the SSL setting, to the custom server URL. `getIDPLoginUrl` asks the configured SAML
 * implementation for its ACS URL and issuer and passes them to the IdP handler to build the login
 * URL.
 */
package com.adventnet.sym.adsm.common.server.admin.authentication;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.manageengine.ads.fw.iamapps.handler.sso.idpauth.SAMLIDPAuthHandler;
import com.manageengine.ads.fw.iamapps.interfaces.SAMLInterface;
import com.manageengine.ads.fw.util.CommonUtil;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ADMPSSOUtil {
	
	/**
	 * Returns an empty string if any step throws, because the exception is only printed.
	 */
	public static String getProductAccessUrl(HttpServletRequest request){
		
		String accessURL="";
		
		try{
			String protocol = "http://";
			
			String isADMPProtocolSecured = ADSMPersUtil.getSyMParameter("SSL");
			// Only the value "true", in any letter case, selects https; any other value leaves
			// http.
			if(isADMPProtocolSecured.equalsIgnoreCase("true")){
				protocol = "https://";
			}
			
			JSONObject customUrlProps = SAMLIDPAuthHandler.getCustomServerUrl(request);
			String customAccessURL = customUrlProps.optString("customServerUrl", null);
			
			accessURL = protocol+customAccessURL;
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return accessURL;
	}
	
	public static JSONObject getIDPLoginUrl(HttpServletRequest request)throws Exception{
		
		String accessUrl = "";
		String relayState = "";
		String issuerUrl ="";
		
		// The implementation class is named by the `SAML_IMPL_CLASS` product parameter and is
		// instantiated reflectively on every call.
		SAMLInterface samlImplClass = (SAMLInterface) AuthUtil.createInstance(CommonUtil.getProductParamValue("SAML_IMPL_CLASS"));
		
		accessUrl = samlImplClass.getACSUrl(request);
		
		issuerUrl = samlImplClass.getIssuer(request);
		
		// Passes a fixed configuration id of 1, an empty relay state and null for the fourth
		// argument.
		return SAMLIDPAuthHandler.getIDPLoginUrl(1l, accessUrl, issuerUrl, null, relayState);
		
	}

}
