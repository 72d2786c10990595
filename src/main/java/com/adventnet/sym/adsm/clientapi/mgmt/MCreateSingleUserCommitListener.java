/*
 * Creates a single directory user from a mobile request and appends one JSON result object to the
 * inherited outputFormat. Callers check checkAuthorization first, then call either
 * commitMobileRequest or fillResultFormat. The commit step rebuilds the form layout from the
 * posted "layout" JSON and reuses or creates a session-held execution bean. It passes the layout,
 * client data and bean data to the bean's management listener. It finally assembles a status
 * message from request attributes that the listener leaves behind. Session state (execution bean,
 * login ID, auth object) is shared across these steps.
 */
package com.adventnet.sym.adsm.clientapi.mgmt;

import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.IMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.IMgmtListener;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormBean;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormFlow;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class MCreateSingleUserCommitListener extends MobileCommitListener{
	
	public MCreateSingleUserCommitListener(HttpServletRequest request) throws Exception {
		super(request);
	}

	/**
	 * Any failure, including a missing ADMP_AUTH_OBJECT session attribute that makes
	 * getDomainActionMap throw, is caught, so the method returns false and the request is denied.
	 */
	public boolean checkAuthorization(){
		boolean isAuthorized = false;
		try {
			HttpSession session = request.getSession();
			ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
	    	Hashtable domainVsIds = authObject.getDomainActionMap();
			isAuthorized = ClientUtil.checkAuthorization(domainVsIds, domainName,1002L);
		}catch (Exception e) {
			e.printStackTrace();
		}
	    return isAuthorized;
	}
	
		/**
		 * Every exception in this method is caught and printed, so a parse failure or missing
		 * attribute leaves outputFormat without an entry for this request.
		 */
		public void commitMobileRequest(){
			boolean isModifyObject =false; 
	    AdventNetResourceBundle rb=ResourceBundleMgr.getInstance().getBundle(request);
		  try {
		  	String jsonString = request.getParameter("layout");
		  	// The layoutId and templateCategoryId parameters must be numeric, or Long.parseLong
		  	// throws before any result is built.
		  	Long LayoutId = Long.parseLong(request.getParameter("layoutId"));
		      
		     JSONObject fcLayoutJsonObj = new JSONObject();
		 	    fcLayoutJsonObj = new JSONObject(jsonString);

		 	    //constructs executeFormLayout used to initialise fromClient data
		 	    FcLayout executeFormLayout = new FcLayout();
		 	    executeFormLayout.init(fcLayoutJsonObj);             
		 	                
		         FcFormDataContainer fromClientData = new FcFormDataContainer();
		         fromClientData.init(executeFormLayout);                 
		         FcFormDataContainer fromClientDatatoAD = new FcFormDataContainer();
		         // A second container is built from the same client layout with the extra true
		         // flag. This is the data later passed to updateUserData and to doAction.
		         fromClientDatatoAD.init(executeFormLayout, true);
		         
		         HttpSession session = request.getSession();
		         FcExecuteFormBean fcExecuteFormBean = (FcExecuteFormBean)session.getAttribute("FcExecuteFormBean");
		 	    // The execution bean persists in the session across requests, and a fresh one is
		 	    // stored only when none exists yet.
		 	    if(fcExecuteFormBean == null){
		             fcExecuteFormBean = new FcExecuteFormBean();
		             session.setAttribute("FcExecuteFormBean",fcExecuteFormBean);
		         }         
		         // The login ID is copied from the request into the session before
		         // initForExecution. It is read back from the session as a Long when doAction is
		         // called.
		         session.setAttribute("ADMP_SESSION_LOGIN_ID", request.getAttribute("ADMP_SESSION_LOGIN_ID"));
		 	    fcExecuteFormBean.initForExecution(request);
		 	    session.setAttribute("FcExecuteFormBean", fcExecuteFormBean);
		 	   //constructs executeFormLayout used to initialize toClient data.
		        FcLayout toClientExecuteLayout = new FcLayout(LayoutId, rb);
		        FcFormDataContainer fcFormDataContainer = new FcFormDataContainer();
		        fcFormDataContainer.init(toClientExecuteLayout);
		        
	       		FcExecuteFormFlow.initDataContainerData(request, toClientExecuteLayout);
	    		
	    		Long templateCategoryId = Long.parseLong(request.getParameter("templateCategoryId"));
	    		isModifyObject = FcLayoutUtil.isModifyObjectCategory(templateCategoryId);
	            
	    		FcFormDataContainer userData = fcExecuteFormBean.getUserData();
	            
	    		// The template category picks the management handler, which adjusts the bean's
	    		// to-client fields. The client's data is then merged into the bean's user data.
	    		IMgmtHandler iMgmtHandlerrr = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);
	            iMgmtHandlerrr.updateFieldsAttributes(fcExecuteFormBean.getToClientData());
	            FcExecuteFormFlow.updateUserData(templateCategoryId,fromClientDatatoAD,fcExecuteFormBean.getToClientData(), userData);
	    		
	    		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		        String moduleUsed = this.getModule();
		        IMgmtListener listener = fcExecuteFormBean.getIMgmtListener();
		        listener.init(request);
		        listener.setAuthObject((ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT"));
		        boolean isExecutionSuceeded  = false;
		        listener.setIsWorkFlowMode(false);
		        listener.setModuleUsed( moduleUsed );
		        listener.setAuthTokenUsed( authToken );
		        // The listener receives the auth object, module and auth token before doAction.
		        // Its success flag is only read after setIsCreationSuccess has run.
		        listener.doAction(fcExecuteFormBean.getCreationId(),executeFormLayout.getDomainName(),executeFormLayout,fromClientDatatoAD,fcExecuteFormBean.getUserData(),fcExecuteFormBean.getADData(),fcExecuteFormBean.getIamApps(),loginId);
		        listener.setStatusMsgForResponse(request);
		        listener.setIsCreationSuccess();
		        isExecutionSuceeded  = listener.getIsCreationSuccess();

		        String status = "failure";
		        if(isExecutionSuceeded){
		        	status = "success";
		        }
		        JSONObject resultJson =new JSONObject();
		        
		        HashMap propList = (HashMap)(request.getAttribute("list"));
		        
		        // The "list" attribute is a HashMap read with integer keys 0 to size-1. The first
		        // key of each Properties entry is treated as its display name, and the loop stops
		        // at the first entry whose key matches the logon-name resource key. The value of
		        // that entry becomes samAccountName.
		        for(int i=0;i<propList.size();i++){
		        	
		        	Properties prop  = (Properties)propList.get(i);
		            if(prop != null){
		            	Set keys = prop.keySet();
		            	String displayName = (String)keys.iterator().next();
		            	if(displayName.equalsIgnoreCase("admp.common.attrib_disp_name.logon_name")){
		            		resultJson.put("samAccountName", prop.getProperty(displayName));
		            		break;
		            	}
		            }
		        
		        }
				Properties props = (Properties)request.getAttribute("statusProps");
				StringBuilder statusMessage = new StringBuilder();
				
				//STATUS_MESSAGE
				String statusMsg = props.getProperty("STATUS_MESSAGE");
				if(statusMsg != null){
					statusMessage.append(statusMsg);
				}
				
				//CREATION_MESSAGE
				ArrayList creationMsg = (ArrayList)props.get("CREATION_MESSAGE");                     
				// When a status message is already present, a localized connector text is placed
				// between it and the creation errors.
				if((creationMsg != null) && (!creationMsg.isEmpty())){
					if(!statusMessage.toString().equals("")){
						statusMessage.append(rb.getString("admp.mgmt.user_mgmt.cre_single_user.text_but_follng_error_occured"));
					}
					for(int i=0;i<creationMsg.size();i++){
						Hashtable creationMessage = (Hashtable)creationMsg.get(i);
						String errorCode = (String)creationMessage.get("ERROR_CODE");
						// A code of "0" or a missing code is not shown. For example, ERROR_CODE
						// "5" appends the localized label, then " - 5 : ", then the message.
						// ERROR_MESSAGE is itself looked up as a resource key, and any native
						// message follows it directly.
						if((errorCode != null) && !(errorCode.equalsIgnoreCase("0"))) {
							statusMessage.append(rb.getString("admp.mgmt.user_mgmt.mod_single_user.text_error_code")+" - "+errorCode+" : ");
						}
						statusMessage.append(rb.getString((String)creationMessage.get("ERROR_MESSAGE")));
						if(creationMessage.get("NATIVE_ERROR_MESSAGE") != null){
							statusMessage.append(creationMessage.get("NATIVE_ERROR_MESSAGE"));
						}
					}
				}
				
		        
		        // The rusMessage attribute must be present, even if it is empty. A non-empty value
		        // is appended after a single space.
		        if(!request.getAttribute("rusMessage").equals("")){
		        	statusMessage.append(" "+request.getAttribute("rusMessage")); 
		        }
		        
		        resultJson.put("statusMessage", statusMessage.toString());
		        resultJson.put("status", status);
		        
		        outputFormat.put(resultJson);
	        
		  	}catch (Exception ee){
		  		ee.printStackTrace();
		  	}
	}
		
		/**
		 * Used on the denied path; it adds a fixed English failure message with status "failure"
		 * to outputFormat.
		 */
		public void fillResultFormat(){
			JSONObject errorJson =new JSONObject();
			try{
				errorJson.put("statusMessage", "Error in creating user, Access is denied.");
				errorJson.put("status", "failure");
				outputFormat.put(errorJson);
			}catch (Exception e) {
				e.printStackTrace();
			}
		}

}
