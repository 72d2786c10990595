/*
 * Stand-in for the vendor framework's authentication chain: the sign-in host, a servlet filter.
 *
 * A POST to /j_security_check signs in: the authentication rule AUTHRULE_NAME (default
 * "ADAuthenticator"; table ADSAuthRules names the class of each first-factor rule) runs with the
 * request and the typed j_username, j_password and domainName (service "System"). An ADSAuthenticator
 * gets init and authenticate; a CustomSSOAuthenticator gets the sibling product's ticket of the
 * session (CUSTOM_SSO_TICKET_DETAILS), isValidAccount, authenticate and setSessionAttributes. When
 * the first factor passes, the product's post-authentication step (class named by the product
 * parameter ADS_AUTH_IMPL_CLASS, else ADSAuthDefaultImpl) checks the user, offers the second-factor
 * rules it picks (the sign-in then stops: no second factor can be run here) and creates the user's
 * principal, which sets up the session. The answer is JSON: status "success" with loginId, or
 * "failure" with message (the authenticator's code or key) and statusMessage (its text, when the
 * authenticator gave one); "secondFactorRequired" with the rules offered.
 *
 * Every other request passes on with the thread's user credential (AuthUtil.getUserCredential)
 * taken from the session's ADMP_SESSION_LOGIN_ID.
 */
package com.manageengine.ads.fw.authentication;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.authentication.impl.ADSAuthDefaultImpl;
import com.manageengine.ads.fw.sso.CustomSSOAuthenticator;
import com.manageengine.ads.fw.sso.cookie.Ticket;
import com.manageengine.ads.fw.util.CommonUtil;
import com.manageengine.ads.fw.util.XMLHandler;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADSAuthenticationFilter implements Filter {

	private static final Logger LOGGER = Logger.getLogger(ADSAuthenticationFilter.class.getName());
	private static final String SERVICE_NAME = "System";

	@Override
	public void init(FilterConfig filterConfig) {
		XMLHandler.setServletContext(filterConfig.getServletContext());
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;
		String path = request.getRequestURI().substring(request.getContextPath().length());
		if (path.equals("/j_security_check")) {
			if (!"POST".equalsIgnoreCase(request.getMethod())) {
				response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
				return;
			}
			JSONObject answer = signIn(request);
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			response.getWriter().print(answer.toString());
			return;
		}
		HttpSession session = request.getSession(false);
		Object loginId = session == null ? null : session.getAttribute("ADMP_SESSION_LOGIN_ID");
		AuthUtil.setUserCredential(loginId instanceof Long ? new Credential((Long) loginId) : null);
		try {
			chain.doFilter(request, response);
		} finally {
			AuthUtil.setUserCredential(null);
		}
	}

	@Override
	public void destroy() {
	}

	private JSONObject signIn(HttpServletRequest request) {
		String ruleName = request.getParameter("AUTHRULE_NAME");
		if (ruleName == null || ruleName.isEmpty()) {
			ruleName = "ADAuthenticator";
		}
		try {
			ADSAuthDO rule = ADSAuthenticatorUtil.getAuthRule(ruleName);
			if (rule == null || !ADSAuthenticatorUtil.FIRST_FACTOR_AUTH.equals(rule.getAuthFactorLevel())) {
				return failure(request, "ads.login.authentication_error_invalid_rule");
			}
			Object authenticator = AuthUtil.createInstance(rule.getClassName());
			boolean passed;
			String loginName;
			String domainName;
			if (authenticator instanceof ADSAuthenticator) {
				ADSAuthenticator first = (ADSAuthenticator) authenticator;
				first.init(request, request.getParameter("j_username"), request.getParameter("j_password"), request.getParameter("domainName"), SERVICE_NAME);
				if (first.loginName == null || first.loginName.isEmpty()) {
					return failure(request, "00001119");
				}
				passed = first.authenticate();
				loginName = first.loginName;
				domainName = first.domainName;
			} else if (authenticator instanceof CustomSSOAuthenticator) {
				CustomSSOAuthenticator sso = (CustomSSOAuthenticator) authenticator;
				Object ticket = request.getSession().getAttribute("CUSTOM_SSO_TICKET_DETAILS");
				if (!(ticket instanceof Ticket)) {
					return failure(request, "ads.login.authentication_error_invalid_ticket");
				}
				sso.init((Ticket) ticket);
				passed = sso.isValidAccount() && sso.authenticate();
				if (passed) {
					sso.setSessionAttributes(request);
				}
				loginName = ((Ticket) ticket).loginName;
				domainName = ((Ticket) ticket).domainName;
			} else {
				return failure(request, "ads.login.authentication_error_invalid_rule");
			}
			if (!passed) {
				return failure(request, "00001119");
			}
			String implClass = CommonUtil.getProductParamValue("ADS_AUTH_IMPL_CLASS");
			ADSAuthDefaultImpl impl = implClass == null ? new ADSAuthDefaultImpl() : (ADSAuthDefaultImpl) AuthUtil.createInstance(implClass);
			if (!impl.isValidUser(loginName, domainName)) {
				return failure(request, "00001119");
			}
			List<ADSAuthDO> secondFactor = impl.getAuthenticatorsList(ADSAuthenticatorUtil.SECOND_FACTOR_AUTH, ADSAuthenticatorUtil.getAuthRules(ADSAuthenticatorUtil.SECOND_FACTOR_AUTH), loginName, domainName);
			if (!secondFactor.isEmpty()) {
				JSONArray rules = new JSONArray();
				for (ADSAuthDO authDO : secondFactor) {
					rules.put(authDO.getName());
				}
				return new JSONObject().put("status", "secondFactorRequired").put("authRules", rules);
			}
			DataObject account = impl.createUserPrincipal(request, loginName, SERVICE_NAME, domainName);
			Row login = account == null ? null : account.getRow("AaaLogin");
			if (login == null) {
				return failure(request, "00001119");
			}
			return new JSONObject().put("status", "success").put("loginId", login.get("LOGIN_ID"));
		} catch (LoginException e) {
			return failure(request, e.getMessage());
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "The sign-in by rule " + ruleName + " failed", e);
			return failure(request, e.getMessage());
		}
	}

	private static JSONObject failure(HttpServletRequest request, String message) {
		JSONObject answer = new JSONObject().put("status", "failure").put("message", message == null ? "" : message);
		Object text = request.getAttribute("NTLM_ERROR_STATUS");
		if (text != null) {
			answer.put("statusMessage", text.toString());
		}
		return answer;
	}
}
