/*
 * Exposes computer management actions (enable, disable, password reset, delete, move) as static
 * request handlers that each return a JSON array string. Every handler builds a commit listener
 * from the request and marks its object type as "computer". It then calls getInputRecords before
 * checkAuthorization, so the authorization check runs against the records just read. A failed
 * check yields an error result through fillResultFormat, and a passed check runs
 * commitMobileRequest. Both branches end by serialising getFormattedResult, so callers always get
 * the same output shape.
 */
package com.adventnet.sym.adsm.clientapi.mgmt;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;

public class MComputerMgmtAPIcall {
	
	/**
	 * A missing isEnable parameter counts as enable, and any value other than a case-insensitive
	 * "true" counts as disable; for example "TRUE" gives "true" and "yes" gives "false". The flag
	 * is stored as a request attribute so it travels with the request into enableDisableComputer.
	 */
	public static  String enableComputer(HttpServletRequest request) throws Exception{
		String isEnable = request.getParameter("isEnable");
    	if(isEnable == null || "true".equalsIgnoreCase(isEnable)){
    		
    		request.setAttribute("isEnable", "true");
    	}else
    		request.setAttribute("isEnable", "false");
		return enableDisableComputer(request);
	}
	
	/**
	 * Disable ignores any isEnable parameter and always forces the attribute to "false".
	 */
	public static  String disableComputer(HttpServletRequest request) throws Exception{
		
		request.setAttribute("isEnable", "false");
		return enableDisableComputer(request);
	}
	
	 /**
	  * Shared by enableComputer and disableComputer, which must set the isEnable attribute first.
	  * Input records are read before authorization is checked. An unauthorized request still
	  * returns a formatted array rather than throwing, so the caller gets a result either way.
	  */
	 public static  String enableDisableComputer(HttpServletRequest request) throws Exception{
	    	JSONArray jsonArray = new JSONArray();
	    	MEnableDisableCommitListener enableDisable = new  MEnableDisableCommitListener(request);
	    	enableDisable.setObjectType("computer");
	    	enableDisable.getInputRecords();
	        if(!enableDisable.checkAuthorization()){
	        	enableDisable.fillResultFormat();
	           	jsonArray = enableDisable.getFormattedResult();
	           	return jsonArray.toString();
	        }
	        else{
	            
	        	enableDisable.commitMobileRequest();
	        	jsonArray = enableDisable.getFormattedResult();
	            return jsonArray.toString();
	         }
	     }
	 
	 /**
	  * Unlike the other handlers, the denial path passes a localized access-denied text from the
	  * request's resource bundle into fillResultFormat.
	  */
	 public static  String resetComputer(HttpServletRequest request) throws Exception{
			AdventNetResourceBundle rb=ResourceBundleMgr.getInstance().getBundle(request);
			MResetPwdCommitListener pesetPwdUserListener = new MResetPwdCommitListener(request);
			pesetPwdUserListener.setObjectType("computer");
			pesetPwdUserListener.getInputRecords();
			if(!pesetPwdUserListener.checkAuthorization()){
				String message=rb.getString("admp.mgmt.common.statmsg.access_denied");
				pesetPwdUserListener.fillResultFormat(message);
	        	JSONArray jsonArray = pesetPwdUserListener.getFormattedResult();
	           	return jsonArray.toString();
	        }
	        else{
	        	pesetPwdUserListener.commitMobileRequest();
	        	JSONArray jsonArray = pesetPwdUserListener.getFormattedResult();
	            return jsonArray.toString();
	        }
	    }
	 
	 /**
	  * Follows the same read, authorize, then commit-or-report order as enableDisableComputer.
	  */
	 public static  String deleteComputer(HttpServletRequest request) throws Exception{
	    	JSONArray jsonArray = new JSONArray();
	    	MDeleteCommitListener deleteUserListener = new  MDeleteCommitListener(request);
	    	deleteUserListener.setObjectType("computer");
	    	deleteUserListener.getInputRecords();
	        if(!deleteUserListener.checkAuthorization()){
	        	deleteUserListener.fillResultFormat();
	           	jsonArray = deleteUserListener.getFormattedResult();
	           	return jsonArray.toString();
	        }
	        else{
	        	deleteUserListener.commitMobileRequest();
	        	jsonArray = deleteUserListener.getFormattedResult();
	            return jsonArray.toString();
	         }
	     }
	 
	 /**
	  * Follows the same read, authorize, then commit-or-report order as enableDisableComputer.
	  */
	 public static  String moveComputer(HttpServletRequest request) throws Exception{
	    	JSONArray jsonArray = new JSONArray();
	    	MMoveCommitListener moveComputerListener = new  MMoveCommitListener(request);
	    	moveComputerListener.setObjectType("computer");
	    	moveComputerListener.getInputRecords();
	        if(!moveComputerListener.checkAuthorization()){
	        	moveComputerListener.fillResultFormat();
	           	jsonArray = moveComputerListener.getFormattedResult();
	           	return jsonArray.toString();
	        }
	        else{
	        	moveComputerListener.commitMobileRequest();
	        	jsonArray = moveComputerListener.getFormattedResult();
	            return jsonArray.toString();
	         }
	     }

}
