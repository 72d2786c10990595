/*
 * Struts dispatch handlers that serve a logged-in user's API auth tokens as JSON: available
 * scopes, default expiry, name checks, creating, renaming, deleting and listing tokens. Each
 * handler takes the login id from the session and writes one JSON body to the response. Five
 * handlers first run the same access test, which passes for a local user, for either of two action
 * permissions, or whenever two-factor authentication is on. A token table is built in two steps:
 * getAuthTokenLayoutDetails supplies columns and paging defaults, then getAuthTokenList fetches
 * one page and turns each row into JSON through fillResultObject. The only shared state is the
 * lazily created singleton.
 */
package com.adventnet.sym.adsm.security.webclient;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.clientapi.mgmt.ADMgmtAPIcall;
import com.adventnet.sym.adsm.common.server.admin.constants.AdminConfigConstants;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.util.AuthTokenUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.mobilesso.TicketHandler;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.manageengine.ads.fw.authentication.twofactor.ADSTwoFactorHandler;

import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class ManageAuthTokens extends DispatchAction{
	
    private static Logger logger = Logger.getLogger(ManageAuthTokens.class.getName());
    /**
     * Volatile so that a thread reading a non-null instance in getInstance sees a fully
     * constructed object under double-checked locking.
     */
    private static volatile ManageAuthTokens instance = null;

    /**
     * Returns the single shared instance, creating it on first use; the second null check inside
     * the lock stops two threads that both passed the outer check from each creating one.
     */
    public static ManageAuthTokens getInstance() {
        if (instance == null) {
            synchronized (ManageAuthTokens.class) {
                if (instance == null) {
                    instance = new ManageAuthTokens();
                }
            }
        }
        return instance;
    }
	
	/**
	 * Responds with the login id, the scopes this login may choose, and the global scope mapping.
	 * Unlike most handlers here, it rethrows after logging, so the dispatcher sees the failure.
	 */
	public void getScopeList(HttpServletRequest request , HttpServletResponse response) throws Exception {
		try{
			HttpSession session		= request.getSession();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);

			Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			boolean isTFAEnabled   = ADSTwoFactorHandler.isTwoFactorAuthEnabled();

			// The request is refused only when all four tests fail; for example, with two-factor
			// authentication enabled, every login passes regardless of permissions.
			if (!HelpdeskUtil.isADMPLocalUser(loginId, true) && !ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.PERSONALIZE_ACTION_ID) && !ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.SESSION_ACTION_ID) && !isTFAEnabled)
			{
				throw new Exception(rb.getString("admp.mgmt.common.statmsg.access_denied"));
			}	
			
			JSONObject responseObj	= new JSONObject();
			responseObj.put("LoginId", loginId);
			
			JSONObject scopeList	= AuthTokenUtil.getAvailableScopeList(loginId);
			Hashtable scopeMapping	= AuthTokenUtil.getScopeMapping();
			responseObj.put("scopeList", scopeList);
			responseObj.put("scopeMapping", scopeMapping);
			response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.println(responseObj.toString());
            out.close();
		}
		catch(Exception e){
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Reports the maximum password age of the domain the login belongs to, found through the
	 * LOGIN_DOMAIN_NAME property of the login details. Any exception is only logged and no body is
	 * written.
	 */
	public void getDefaultExpiryDate(HttpServletRequest request, HttpServletResponse response) {
		try{
			HttpSession session		= request.getSession();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);

			Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			boolean isTFAEnabled   = ADSTwoFactorHandler.isTwoFactorAuthEnabled();

			if (!HelpdeskUtil.isADMPLocalUser(loginId, true) && !ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.PERSONALIZE_ACTION_ID) && !ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.SESSION_ACTION_ID) && !isTFAEnabled)
			{
				throw new Exception(rb.getString("admp.mgmt.common.statmsg.access_denied"));
			}	
			
			JSONObject responseObj	= new JSONObject();
			String domainFlatName	= HelpdeskUtil.getLoginUserDetails(loginId).getProperty("LOGIN_DOMAIN_NAME");
			Integer maxPasswordAge	= DomainUtil.getMaxPasswordAge(domainFlatName);
			responseObj.put("maxPasswordAge", maxPasswordAge);

			response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.println(responseObj.toString());
            out.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Reports whether the authTokenName parameter is an acceptable token name; the result is sent
	 * as the string "true" or "false", not as a JSON boolean.
	 */
	public void checkAuthTokenName(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try{
			HttpSession session		= request.getSession();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);

			Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			boolean isTFAEnabled   = ADSTwoFactorHandler.isTwoFactorAuthEnabled();

			if (!HelpdeskUtil.isADMPLocalUser(loginId, true) && !ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.PERSONALIZE_ACTION_ID) && !ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.SESSION_ACTION_ID) && !isTFAEnabled)
			{
				throw new Exception(rb.getString("admp.mgmt.common.statmsg.access_denied"));
			}	
			
			JSONObject responseObj	= new JSONObject();
			String authTokenName	= request.getParameter("authTokenName");
			Boolean isValidTokenName= AuthTokenUtil.isValidAuthTokenName(authTokenName);
			responseObj.put("isValidAuthTokenName",isValidTokenName.toString());
			response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.println(responseObj.toString());
            out.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Runs the same access test written in positive form, then leaves token creation entirely to
	 * ADMgmtAPIcall.generateAuthToken and writes its returned text unchanged as UTF-8 JSON. The
	 * writer is flushed rather than closed.
	 */
	public void generateAuthToken(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			Long loginId				= ClientUtil.getSessionLoginId(request);
			boolean isTFAEnabled		= ADSTwoFactorHandler.isTwoFactorAuthEnabled();
			boolean isAuthorised = HelpdeskUtil.isADMPLocalUser(loginId, true) || ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.PERSONALIZE_ACTION_ID)
					|| ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.SESSION_ACTION_ID) || isTFAEnabled;
			if (!isAuthorised) {
				throw new Exception(rb.getString("admp.mgmt.common.statmsg.access_denied"));
			}
			String responseMsg	= ADMgmtAPIcall.generateAuthToken(request);
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			PrintWriter out = response.getWriter();
			out.print(responseMsg);
			out.flush();
		} catch (Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Renames one token identified by its full authToken value. The response object is created
	 * outside the try, but on an exception nothing is written.
	 */
	public void updateAuthTokenName(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseObj	= new JSONObject();
		try{
			HttpSession session		= request.getSession();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			boolean isTFAEnabled   = ADSTwoFactorHandler.isTwoFactorAuthEnabled();

			if (!HelpdeskUtil.isADMPLocalUser(loginId, true) && !ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.PERSONALIZE_ACTION_ID) && !ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.SESSION_ACTION_ID) && !isTFAEnabled)
			{
				throw new Exception(rb.getString("admp.mgmt.common.statmsg.access_denied"));
			}

			String authToken 		= request.getParameter("authToken");
			String authTokenName	= request.getParameter("authTokenName");
			Boolean isValidTokenName= AuthTokenUtil.isValidAuthTokenName(authTokenName);
			// Only tokens owned by the current login are renamed, unless the login is the admin
			boolean isOwner = loginId.compareTo(CommonUtil.ADMIN_LOGIN_ID) == 0;
			// For a non-admin login, ownership is proven by loading every token row that login
			// owns and looking for one whose AuthToken column equals the supplied value; a null
			// result counts as not owned.
			if(!isOwner){
				DataObject dataObj = TicketHandler.getAllAuthTicketRows(null, loginId, "UNIQUE_ID", true);
				Criteria criteria = new Criteria(Column.getColumn("AdmpMobileAuthTokens", "AuthToken"), authToken, 0);
				isOwner = dataObj != null && dataObj.getRows("AdmpMobileAuthTokens", criteria).hasNext();
			}
			// Both conditions must hold, so an invalid name and a token the login does not own
			// both yield isValidName false, and the client cannot tell the two apart.
			if(isValidTokenName && isOwner){
				AuthTokenUtil.updateAuthTokenName(authToken, authTokenName);
				responseObj.put("isValidName", true);
			}
			else{
				responseObj.put("isValidName", false);
			}
			response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.println(responseObj.toString());
            out.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the tokens listed in the comma-separated uniqueIds parameter. The login's own token
	 * rows are loaded once before the loop, and each id is removed only if it appears among them
	 * or the login is the admin. For example, "12,15" from a non-admin who owns only 12 removes
	 * 12, skips 15, and still reports success.
	 */
	public void removeAuthTokens(HttpServletRequest request, HttpServletResponse response){
		AdventNetResourceBundle rb =  ResourceBundleMgr.getInstance().getBundle(request);
		JSONObject responseObj	= new JSONObject();
		HttpSession session     = request.getSession();
		Long loginId			= (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		Boolean isAdmin = Boolean.FALSE;
		// The admin test is made once, before any parsing, and lets the loop delete ids that the
		// admin does not own.
		if( loginId.compareTo(CommonUtil.ADMIN_LOGIN_ID) == 0 ){
			isAdmin = Boolean.TRUE;
		}
		try{
			String uniqueIds = request.getParameter("uniqueIds");
			DataObject dataObj;
			String[] authTokenUniqueIds = uniqueIds.split(",");
			dataObj = TicketHandler.getAllAuthTicketRows(null, loginId, "UNIQUE_ID", true);
			for (String uniqueId : authTokenUniqueIds){
				// Only tokens owned by the current login are removed, unless the login is the admin
				Criteria criteria = new Criteria(Column.getColumn("AdmpMobileAuthTokens", "UNIQUE_ID"), uniqueId, 0);
				Iterator it = dataObj.getRows("AdmpMobileAuthTokens",criteria);
				if(it.hasNext() || isAdmin){
					TicketHandler.removeAuthToken(uniqueId);
				}
			}
			// Status and message are set only after every id is handled; an exception anywhere in
			// the loop leaves the response object empty.
			responseObj.put("status", "success");
			responseObj.put("message", rb.getString("admp.auth_token.status_message.succesfully_deleted"));
		}
		catch(Exception e){
			e.printStackTrace();
		}
		// Writing happens in its own try so a body is still sent after a failed deletion, in which
		// case it is just an empty JSON object.
		try {
				response.setContentType("application/json");
				PrintWriter out = response.getWriter();
				out.print(responseObj.toString());
				out.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Supplies the initial layout of the token table: the stored navigation settings for the
	 * ActiveAuthTokens view with totalCount zero, mini navigation on and navigation off, the
	 * column list, and TIME_GENERATED as the default sort column. The resource bundle is chosen
	 * from the request locale.
	 */
	public void getAuthTokenLayoutDetails(HttpServletRequest request, HttpServletResponse response){
		try {
			JSONObject responseObj	= new JSONObject();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
			HttpSession session		= request.getSession();
			Long loginId			= (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			JSONObject jsonObj		= NavigateRangeUtil.getDefaultNavigationConfig(loginId, "ActiveAuthTokens");
			jsonObj.put("totalCount", 0);
			jsonObj.put("isMiniNav", true);
			jsonObj.put("isNavigate", false);
			responseObj.put("pageNavigateData", jsonObj);
			responseObj.put("cols", getAuthTokenColumns(rb));
			responseObj.put("sortCol", "TIME_GENERATED");
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.print(responseObj.toString());
			out.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
	}

	/**
	 * Builds the three table columns in display order. Only the last column sets isViewDetails,
	 * matching the TIME_LAST_ACCESSED object that fillResultObject gives an action name. If a
	 * lookup fails partway, the columns added so far are still returned.
	 */
	private static JSONArray getAuthTokenColumns(AdventNetResourceBundle rb){
		JSONArray cols = new JSONArray();
		try{			
			JSONObject column = new JSONObject();
			column.put("columnName", "AUTHTOKEN_NAME");
			column.put("columnDispName", rb.getString("admp.auth_token.text.token_name"));
			column.put("IS_SORT", false);
			column.put("colWidth", "225px");
			cols.put(column);
			
			column = new JSONObject();
			column.put("columnName", "TIME_GENERATED");
			column.put("columnDispName", rb.getString("admp.auth_token.table.column_name.time_generated"));
			column.put("IS_SORT", true);
			column.put("colWidth", "150px");
			cols.put(column);
			
			column = new JSONObject();
			column.put("columnName", "TIME_LAST_ACCESSED");
			column.put("columnDispName", rb.getString("admp.auth_token.table.column_name.time_last_accessed"));
			column.put("IS_SORT", true);
			column.put("isViewDetails", true);
			cols.put(column);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return cols;
	}

	/**
	 * Returns one page of the login's tokens. The params parameter must be a JSON object with
	 * startIndex, range, isNavigate, sortCol and sortingOrder, where true means ascending; a
	 * missing key throws, the exception is logged and no body is written.
	 */
	public void getAuthTokenList(HttpServletRequest request, HttpServletResponse response){
		try{
			JSONObject responseObj	= new JSONObject();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
			HttpSession session		= request.getSession();
			Long loginId			= (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			JSONObject params		= new JSONObject(request.getParameter("params"));
			Integer startIndex		= params.getInt("startIndex");
			Integer range			= params.getInt("range");
			Boolean isNavigate		= params.getBoolean("isNavigate");
			String sortCol			= params.getString("sortCol");
			Boolean isAscending 	= params.getBoolean("sortingOrder");

			// When the user has changed the page size, it is saved as this login's default range
			// for the view, so later layout requests start with it.
			if(isNavigate)
			{
				NavigateRangeUtil.setDefaultRange("ActiveAuthTokens", range ,loginId );
			}

			// The count covers all of the login's tokens, not just this page, so the client can
			// size its paging; for example, 23 tokens with a range of 10 make three pages.
			Integer totalCount = TicketHandler.getAuthTicketCount(null,loginId);
			DataObject dataObj = TicketHandler.getAuthTicketRows(null, loginId, startIndex, range, sortCol, isAscending);
			JSONArray authTokenList = new JSONArray();

			// An empty or null page still produces a valid response with an empty authTokenList.
			if(dataObj != null && !dataObj.isEmpty()){
				Iterator rowIterator = dataObj.getRows("AdmpMobileAuthTokens");
				while(rowIterator.hasNext()){
					Row row = (Row)rowIterator.next();
					JSONObject authTokenObj = new JSONObject();
					fillResultObject(authTokenObj, row, loginId, rb);
					authTokenList.put(authTokenObj);
				}
			}
			responseObj.put("cols", getAuthTokenColumns(rb));
			responseObj.put("totalCount", totalCount);
			responseObj.put("authTokenList", authTokenList);
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			PrintWriter out = response.getWriter();
			out.print(responseObj.toString());
			out.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies one token row into the JSON shape the table expects. UNIQUE_ID serves both as the row
	 * id and as the checkbox id. Any failure is logged and leaves the object partly filled.
	 */
	public static void fillResultObject(JSONObject authTokenObj, Row row, Long loginId, AdventNetResourceBundle rb) {
		try{
			authTokenObj.put("uniqueId", row.get("UNIQUE_ID"));
			authTokenObj.put("chkBoxId", row.get("UNIQUE_ID"));
			String authToken = row.get("AuthToken").toString();
			// Keeps characters 0 to 3 and 31 to 35 with eighteen asterisks between them; for a
			// 36-character token that gives the first four, eighteen stars and the last five, 27
			// characters in all. A token shorter than 36 characters throws here.
			String authTokenHidden = authToken.substring(0,4) + "******************" + authToken.substring(31,36);
			authTokenObj.put("AuthToken",authTokenHidden);
			// The full token is sent as well, under AuthTokenShown, next to the masked form.
			authTokenObj.put("AuthTokenShown", row.get("AuthToken"));
			String timeGenerated = "-";
			// A stored value of "0" means the time was never set and is shown as "-"; otherwise
			// the millisecond value is parsed and formatted for this login.
			if(!row.get("TIME_GENERATED").toString().equals("0")){
				timeGenerated = DateTimeUtil.formatDate(Long.valueOf(row.get("TIME_GENERATED").toString()),loginId).toString();
			}
			authTokenObj.put("TIME_GENERATED", timeGenerated);
			String timeLastAccessed = "-";
			if(!row.get("TIME_LAST_ACCESSED").toString().equals("0")){
				timeLastAccessed = DateTimeUtil.formatDate(Long.valueOf(row.get("TIME_LAST_ACCESSED").toString()),loginId).toString();
			}
			// Last-accessed time is wrapped with an action name so the table can open the token's
			// details from that cell.
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("VALUE", timeLastAccessed);
			jsonObj.put("ACTION_NAME", "showAuthTokenDetails");
			authTokenObj.put("TIME_LAST_ACCESSED", jsonObj);
			String validDate = "-";
			if(!row.get("ValidDate").toString().equals("0")){
				validDate = DateTimeUtil.formatDate(Long.valueOf(row.get("ValidDate").toString()),loginId).toString();
			}
			authTokenObj.put("ValidDate", validDate);
			// The domain comes from the login that generated the token, not the viewing login; the
			// built-in authentication domain is replaced by a localized label.
			String domainName = HelpdeskUtil.getLoginUserDetails(Long.valueOf(row.get("GENERATOR_LOGIN_ID").toString())).getProperty("LOGIN_DOMAIN_NAME");
			if(domainName.equalsIgnoreCase("ADManager Plus Authentication")){
				domainName = rb.getString("admp.deleg.hdt_deleg.view_hdt.text.built_in_technician");
			}
			// GENERATOR_NAME is used as a resource key, so the result reads like "localized name
			// (domain)".
			String generatedBy = rb.getString(row.get("GENERATOR_NAME").toString())+ " (" +domainName+ ")";
			authTokenObj.put("GENERATED_BY",generatedBy);
			authTokenObj.put("IP_ADDRESS_GENERATED", row.get("IP_ADDRESS_GENERATED"));
			authTokenObj.put("IP_ADDRESS_LAST_ACCESSED", row.get("IP_ADDRESS_LAST_ACCESSED"));
			authTokenObj.put("USER_AGENT_LAST_ACCESSED", row.get("USER_AGENT_LAST_ACCESSED"));
			authTokenObj.put("AUTHTOKEN_NAME",row.get("AUTHTOKEN_NAME"));
			String scopes = (String)row.get("SCOPES");
			// The raw SCOPES string is converted into display form by
			// AuthTokenUtil.fillAuthtokenScope before being sent.
			String scopeUrl = AuthTokenUtil.fillAuthtokenScope(scopes);
			authTokenObj.put("SCOPES", scopeUrl);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

}
