package com.adventnet.sym.adsm.security.webclient.filter;

import com.adventnet.sym.adsm.common.server.admin.authentication.ticket.ADMPTicket;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * The custom single sign-on step of ADMPFilter. A sibling product or another node of the cluster
 * that has signed the user in hands the user over with a ticket in the cookie ADMP_SSO_TICKET: a
 * JSON object (loginName, domainName, serviceName, isDomainAuthentication, sessionKey: the logon
 * audit key of the session it comes from, generatedTime in ms) encrypted with CommonUtil.encrypt.
 * The ticket goes into the session as CUSTOM_SSO_TICKET_DETAILS, from where the sign-in by the
 * rule CustomSSOAuthenticator takes it; it is valid for TICKET_VALIDITY_MILLIS after it was made.
 * The cookie is used once. A cookie that is no ticket stops the request at the 403 page.
 */
public class ADMPCustomSSOFilter
{
	private static final Logger LOGGER = Logger.getLogger(ADMPCustomSSOFilter.class.getName());

	public static final String TICKET_COOKIE = "ADMP_SSO_TICKET"; // No I18N
	public static final long TICKET_VALIDITY_MILLIS = 60 * 1000L;

	public static boolean doAction(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String value = getTicketCookie(request);
		if(value == null)
		{
			return true;
		}
		Cookie used = new Cookie(TICKET_COOKIE, "");
		used.setMaxAge(0);
		used.setPath("/");
		response.addCookie(used);

		JSONObject details;
		try
		{
			details = new JSONObject(CommonUtil.decrypt(value));
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING, "A single sign-on ticket that cannot be read came from {0}", request.getRemoteAddr());
			response.sendRedirect("/403Error.do");
			return false;
		}
		long age = System.currentTimeMillis() - details.optLong("generatedTime", 0L);
		boolean isValidTicket = age >= 0 && age <= TICKET_VALIDITY_MILLIS;
		ADMPTicket ticket = new ADMPTicket(details.optString("loginName", null), details.optString("domainName", null), details.optString("serviceName", "System"),
			details.optBoolean("isDomainAuthentication", false), isValidTicket, details.optString("sessionKey", null));
		request.getSession().setAttribute("CUSTOM_SSO_TICKET_DETAILS", ticket);
		return true;
	}

	private static String getTicketCookie(HttpServletRequest request)
	{
		Cookie[] cookies = request.getCookies();
		if(cookies != null)
		{
			for(Cookie cookie : cookies)
			{
				if(TICKET_COOKIE.equals(cookie.getName()) && cookie.getValue() != null && !cookie.getValue().isEmpty())
				{
					return cookie.getValue();
				}
			}
		}
		return null;
	}
}
