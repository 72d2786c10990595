/*
 * Answers product-version requests. Callers whose module name is in a fixed list get a small JSON
 * object with the build number and product name, and every other caller gets the inherited
 * GetProductVersion response.
 */
package com.adventnet.sym.adsm.common.webclient.api;

import com.manageengine.ads.fw.servlet.GetProductVersion;
import com.manageengine.ads.fw.util.CommonUtil;

import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ADMPGetProductVersion extends GetProductVersion{

	private static Logger out = Logger.getLogger("APILogger");
	
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		String moduleName = ADMPAPIUtil.getModuleName(request);
		/**
		 * Sending custom response for the mobile apps and the helpdesk integrations
		 */
		if (moduleName.equals("admp.mobile.android.androidapp") || moduleName.equals("admp.mobile.android.iphoneapp") || moduleName.equals("ManageEngine ServiceDesk Plus Cloud") 
				|| moduleName.equals("ServiceNow") || moduleName.equals("Jira Service Desk") || moduleName.equals("Freshservice") || moduleName.equals("Zendesk") || moduleName.equals("ManageEngine ServiceDesk Plus") || moduleName.equals("MEAnalyticsPlus"))
		{
			
			JSONObject versionDetails = new JSONObject();
			try{
				// Putting null into an org.json object removes the key, so a property missing from
				// the product details leaves its key out of the reply.
				Properties productDetails = CommonUtil.getProductDetails();
				versionDetails.put("BUILD_NUMBER", productDetails.getProperty("product.build_number"));
				versionDetails.put("PRODUCT_NAME", productDetails.getProperty("product.name"));
				// The CORS header is set before the body is written, because headers added after
				// the response is committed are not sent.
				ADMPAPIUtil.setAllowCORSHeader(request, response);
				CommonUtil.setResponseJSON(response, versionDetails);
			}catch(Exception e){
				// On any failure the exception is only logged, and nothing further is written by
				// this method.
				out.log(Level.INFO, " ", e);
			}
		}
		else
		{
			super.doPost(request, response);	
		}
	}
}
