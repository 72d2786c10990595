/*
 * Decides whether a REST API request may proceed, and on success records the caller's identity as
 * request attributes for later handlers. isAuthorized checks domainName when the API marks it
 * mandatory and lets a fixed set of token and public URIs through. It sends trust-configuration
 * URIs to a super-admin check. Other requests get a token from getAuthToken and a cached ticket,
 * then checks on expiry, licences, token scope and account state. Every failure leaves as an
 * Exception whose message is an error code.
 */
package com.adventnet.sym.adsm.common.webclient.api;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADAuthHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.RestAPIAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DebugUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.webclient.util.AuthTokenUtil;
import com.adventnet.sym.adsm.mobilesso.Ticket;
import com.adventnet.sym.adsm.mobilesso.TicketHandler;
import com.manageengine.ads.fw.api.RestAPIUtil;
import com.manageengine.ads.fw.authentication.ADSAuthenticatorUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementation of RestAPIAuthorization for ADManager Plus. Uses methods from
 * {@link ADMPAPIAuthorization}.
 */
 
public class ADMPRestAPIAuthorization extends ADMPAPIAuthorization{
	
	private static Logger out = Logger.getLogger("APILogger");
	/**
	 * Session idle limit in seconds, as setMaxInactiveInterval expects: 15 * 60 = 900, applied to
	 * every request that reaches isAuthorized.
	 */
	private static final Integer TIMEOUT =15*60;
	
	@Override
	public boolean isAuthorized(HttpServletRequest request) throws Exception {
			
		try {
			HttpSession session = request.getSession();
			session.setMaxInactiveInterval(TIMEOUT);
			String uri = request.getRequestURI();
			String method = request.getMethod();
			Long apiId = (Long)request.getAttribute("API_ID");

			// For checking Domain

			if(RestAPIUtil.isMandatoryParameter(apiId, "domainName"))
			{
				if(!isValidDomain(request.getParameter("domainName")))
				{
					DebugUtil.printMsg(DomainInfoCache.getInstance().getconfiguredDomainList(), new Object[]{"Configured Domains in ADMP"});
					throw new Exception("00000010");
				}
			}

			// The no-auth and super-admin checks come after the domain check, so an invalid
			// mandatory domainName is rejected even on those URIs.
			if(isNoAuthURI(uri)){
				return true;	
			}
			if(isSuperAdminAuthorizationRequiredURI(uri))
			{
				return ADMPAPIUtil.isAuthorizedSuperAdmin( request);
			}
			// For this create-user call from one integration, the body is parsed up front into the
			// inputFormat attribute by getBody.
			if(uri.contains("CreateUser") && request.getParameter("PRODUCT_NAME")!=null && request.getParameter("PRODUCT_NAME").equalsIgnoreCase("ManageEngine ServiceDesk Plus Cloud"))
			{
				getBody(request);
			}
			// getAuthToken can also throw LoginException for encrypted tokens, and the first catch
			// block turns that into a code.
			String authToken = getAuthToken(request);
			if(authToken == null){
				throw new Exception("00001115");
			}
			request.setAttribute("AuthToken", authToken);
			// Tickets come only from TicketHandler's cache; GetAuthObject is the one URI that may
			// go on without a cached ticket.
			Ticket authTokenObj = TicketHandler.getInstance().getTicketFrmCache(authToken);
			if(authTokenObj == null){
				if(uri.contains("GetAuthObject")){
					/*
					 * In Get Auth Object request we call super class's isAuthorized method. In that method
					 * we authenticate the username and password. So ticket will be null in this case.
					 */
					return super.isAuthorized(request);
				}
				// If the authToken is not Valid
				throw new Exception("00001115");
			}
			// Checking presence of authToken's validity.
			if((authTokenObj.getValidDate()-System.currentTimeMillis())<0){
				// Expiry is a plain millisecond comparison, so a valid date even 1 ms in the past
				// fails.
				throw new Exception("00001114");
			}
			
			Long loginId = authTokenObj.getLoginId();
			ADMPAuthObject authObject = new RestAPIAuthObject(loginId,request);
			String loginName = authObject.getLoginName();
			String loginDomain = authObject.getLoginDomainName();
			
			if(loginName == null || loginDomain == null){
				throw new LoginException("00001104");
			}
			
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			// Accounts in the built-in authentication domain, matched by the localized or the
			// literal name, pass only with the helpdesk licence or as the fixed admin login id;
			// directory accounts go through the role loop instead.
			if (loginDomain.equals(rb.getString("admp.login.domain_name_admp_authentication")) || loginDomain.equals("ADManager Plus Authentication"))
			{
				if(!(LicenseMgr.getInstance().isHelpdeskLicenced()) && !loginId.equals(CommonUtil.ADMIN_LOGIN_ID))
				{
					throw new LoginException("00001116");
				}
			}
			else{
				DataObject accountDO = ADAuthHandler.getAccountDO(loginName, loginDomain, "System");
				Iterator iterator = accountDO.getRows("AaaRole");
				while (iterator.hasNext())
				{
					Row r = (Row) iterator.next();
					String roleName = (String) r.get("NAME");
					// The helpdesk user count is read again for each role row, and a missing
					// property counts as 0.
					String noOfUsersStr = LicenseMgr.getInstance().getLicenseProperty("HelpDeskUsers", "NumberOfUsers");
					if (noOfUsersStr == null) {
						noOfUsersStr = "0";
					}
					Integer noOfUsers = Integer.parseInt(noOfUsersStr);
					// For each role the first matching branch wins. With a count of 0, an
					// administrator on a licence that is neither free nor standard is rejected,
					// and on a free edition any role is rejected. A count above 0 without the
					// helpdesk licence rejects roles that reach the last branch.
					if(roleName.equalsIgnoreCase("administrator") && noOfUsers < 1 && !(LicenseMgr.getInstance().isFreeEdition()) && !(LicenseMgr.getInstance().isStandardLicense()))
					{
						throw new LoginException("00001116");
					}
					else if(noOfUsers < 1 && LicenseMgr.getInstance().isFreeEdition())
					{
						throw new LoginException("00001116");
					}
					else if(roleName.equalsIgnoreCase("SdpUser")){
						// SdpUser roles need the module licence and a user count not above the
						// licensed one: 6 users against a licence of 5 is rejected, and 5 against
						// 5 passes.
						if(LicenseMgr.getInstance().isSDPModuleLicensed())
						{
							String noOfSdpUsers =LicenseMgr.getInstance().getLicenseProperty("ServiceDeskUsers", "NumberOfServiceDeskUsers");
							Integer licenseCount = Integer.parseInt(noOfSdpUsers);
							Integer usersCount = HelpdeskUtil.getSDPCount();
							if(usersCount > licenseCount)
							{
								throw new LoginException("00001116");
							}		
						}
						else{
							throw new LoginException("00001116");
						}
					}
					else if(!(LicenseMgr.getInstance().isHelpdeskLicenced())&&noOfUsers>0)
					{
						throw new LoginException("00001116");
					}
				}
			}
			
			/**
			 * Checking the authToken is valid scope for action.
			 */
			if(authToken != null)
			{
				Boolean isValidScopeAction=AuthTokenUtil.isValidScopeAction(uri,method,authTokenObj);
				if(!isValidScopeAction)
				{
					throw new Exception("00001118");
				}
			}
			// The account is refused if the technician is disabled or expired, if it is neither an
			// active user nor an active workflow requester, or if it is blocked; the block check
			// maps the login domain through the flat-name table.
			if(!HelpdeskUtil.isTechnicianEnabledAndNotExpired(loginId) || (!ADMPAPIUtil.isUserAccountActive(loginId) && !ADMPAPIUtil.isWFRequesterAccountActive(loginId)) || ADSAuthenticatorUtil.isUserBlocked(loginName,(String)DomainInfoCache.getInstance().getDomainFlatNameVsDomainName().get(loginDomain))){
				out.log(Level.INFO,"User Account Not Active :00001108 for loginId : "+loginId);
				throw new Exception("00001108");
			}
			// Downstream handlers read these attributes to learn who is calling, and they are set
			// only after every check above has passed.
			request.setAttribute("ADMP_SESSION_LOGIN_ID", loginId);
			request.setAttribute("ADMP_AUTH_OBJECT", authObject);
			request.setAttribute("LOGIN_NAME", loginName);
			request.setAttribute("LOGIN_DOMAIN", loginDomain);

			request.setAttribute("isRestAPI", true);
			// The ticket is updated last, so a rejected request never touches it.
			TicketHandler.getInstance().updateTicket(request, authTokenObj);
		} catch (LoginException e) 
		{
			// LoginException is thrown when an authtoken is present, but credentials are incorrect or
			// no admp or technician licenses are present
							
			e.printStackTrace();
			DebugUtil.printRequestParams(request);
			String errorCode=String.valueOf(e.getMessage());
			// Only three LoginException codes are passed through, and any other becomes 00001104.
			// Sibling catch clauses do not cover each other, so this Exception reaches the caller
			// without the remapping below.
			if(errorCode.equals("00001116"))
			{
				throw new Exception("00001116");
			}
			else if(errorCode.equals("00001117"))
			{
				throw new Exception("00001117");
			}
			else if(errorCode.equals("00001115"))
			{
				throw new Exception("00001115");
			}
			else
			{
				throw new Exception("00001104");
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			DebugUtil.printRequestParams(request);
			String errorCode=String.valueOf(e.getMessage());
			String productName=request.getParameter("PRODUCT_NAME");
			// Order matters: 00001108 is checked first. After it, any failure on a GetAuthInfo URI
			// with this PRODUCT_NAME becomes 00000007, ahead of the codes below, and codes not
			// listed become 00001103.
			if(errorCode.equals("00001108"))
			{
				throw new Exception("00001108");
			}
			else if(request.getRequestURI().contains("GetAuthInfo") && productName != null && productName.equalsIgnoreCase("ManageEngine ServiceDesk Plus"))
			{
				throw new Exception("00000007");
			}
			
			else if(errorCode.equals("00001114"))
			{
				throw new Exception("00001114");
			}
			else if(errorCode.equals("00001115"))
			{
				throw new Exception("00001115");
			}	
			else if(errorCode.equals("00000010"))
			{
				throw new Exception("00000010");
			}
			else if(errorCode.equals("00001118"))
			{
				throw new Exception("00001118");
			}
			else
			{
				throw new Exception("00001103");
			}
		}
		
		return true;
	}
	private boolean isSuperAdminAuthorizationRequiredURI(String uri) {
		if(uri!=null && uri.contains("RestAPI/ConfigureTrust"))
		{
			return true;
		}
			return false;
	}
	
	/**
	 * Checks whether the URI requires Auth Token.
	 * @param uri
	 * @return <b> true </b> if no Auth Token is required, <b> false </b> otherwise.
	 */
	private boolean isNoAuthURI(String uri){
		// This is a suffix match on the URI with path parameters and a trailing slash removed, as
		// the REST filter takes the operation. APIAuthTokenOnBehalf is excluded explicitly as well.
		if(uri != null)
		{
			// For example, /RestAPI/GetAuthToken;jsessionid=x/ becomes /RestAPI/GetAuthToken: path
			// parameters are dropped up to the next slash, then one trailing slash.
			uri = uri.replaceAll(";[^/]*", "").replaceAll("/$", "");
		}
		if( uri != null &&  
				( uri.endsWith("MobileLogin")
				|| (uri.endsWith("RestAPI/APIAuthToken") && !uri.endsWith("RestAPI/APIAuthTokenOnBehalf")) 
				|| uri.endsWith("RestAPI/GetAuthToken")
				|| uri.endsWith("RestAPI/RemoveAuthToken")
				|| uri.endsWith("RestAPI/RemoveTrust")
				|| uri.endsWith("GetPublicKey")
				|| uri.endsWith("RestAPI/VerifyTFA")				
						) )
			{
				return true;	
			}
			return false;
	}
	
	/**
	 * 
	 * @param request
	 * @return {@link String}<br><b>AuthToken</b> If the request has the AuthToken value.<br>
	 * <b> null </b> otherwise.
	 */
	public static String getAuthToken(HttpServletRequest request) throws LoginException
	{
		// Sources are tried in this order: the Authorization header, then the AuthToken parameter,
		// then AUTH_TOKEN. The header value is used as it is.
		String authToken = request.getHeader("Authorization");
		if(authToken == null)
		{
			authToken = request.getParameter("AuthToken");
		}
		if(authToken == null)
		{
			authToken = request.getParameter("AUTH_TOKEN");
		}
		if(authToken!=null) 
		{
			String isAuthTokenEncrypted = request.getParameter("isAuthEncrypted");
			if(isAuthTokenEncrypted != null && isAuthTokenEncrypted.equals("true"))
			{
				/**
				* When AuthToken is encrypted, we Decrypt this encrypted AuthToken and set the decryptedAuthToken as authToken
				* So that it can internally treated as AuthToken instead of encrypted AuthToken
				* */
				String productName= request.getParameter("PRODUCT_NAME");
				String referrer = request.getHeader("Referer");
				// referrer is checked before doing any decryption
				if(referrer == null)
				{
					throw new LoginException("00001117");
				}
				// ADMPPluginUtil reports failure through the returned text: a zero-length result
				// and the referrer_not_configured sentinel each map to their own code, and any
				// other value replaces the token.
				authToken = ADMPPluginUtil.getDecryptedAuthToken(authToken,productName,referrer);
				if(authToken.length()==0)
				{
					throw new LoginException("00001115");
				}
				else if(authToken.equalsIgnoreCase("referrer_not_configured"))
				{
					throw new LoginException("00001104");
				}
			}
		}
		return authToken;
	}
	/**
	 * Checks for valid domain
	 * @param domainName
	 * @return
	 */
	private boolean isValidDomain(String domainName){
		// A null name is invalid, and the built-in authentication name is accepted directly. Any
		// other name is first normalized by ADMPAPIUtil.getDomainName, then checked against
		// DomainInfoCache.
		boolean isValid = false;
		if(domainName != null)
		{
			if("ADManager Plus Authentication".equals(domainName))
			{
				isValid = true;
			}
			else{
				domainName = ADMPAPIUtil.getDomainName(domainName);
				isValid = DomainInfoCache.getInstance().isValidDomain(domainName);
			}
		}
		return isValid;
	}
	
	private void getBody(HttpServletRequest request) throws Exception
	{
		StringBuilder stringBuilder = new StringBuilder();
		BufferedReader bufferReader = null;
		ServletInputStream inputStream = request.getInputStream();
		if (inputStream != null) {
		bufferReader = new BufferedReader(new InputStreamReader(inputStream));
		char[] chars = new char[128];
		int length;
		// The whole body is read here in 128-character chunks, so later code takes the parsed
		// array from the inputFormat attribute instead of reading the body again.
		while ((length = bufferReader.read(chars)) > 0) {
		stringBuilder.append(chars, 0, length);
		}
		} else {
		stringBuilder.append("");
		}
		String objectString = stringBuilder.toString();
		if(!objectString.equalsIgnoreCase(""))
		{
		JSONObject jsonObject=new JSONObject(objectString);
		// The inputFormat member holds URL-encoded JSON array text and is decoded as UTF-8 before
		// parsing. A missing member or malformed text throws, and isAuthorized maps that to an
		// error code.
		request.setAttribute("inputFormat", new JSONArray(URLDecoder.decode(jsonObject.get("inputFormat").toString(), "UTF-8")));
		}
		}
}
