package com.adventnet.sym.adsm.common.webclient.util;

import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * Helpers of the web handlers: the session's technician (ADMP_SESSION_LOGIN_ID and
 * ADMP_AUTH_OBJECT, set at logon), delegation checks, localising and escaping, and writing JSON
 * or XML responses.
 */
public class ClientUtil
{
	private static final Logger LOGGER = Logger.getLogger("ADManagerLogger");

	public static Long getSessionLoginId(HttpServletRequest request)
	{
		HttpSession session = request.getSession(false);
		return session == null ? null : (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
	}

	public static ADMPAuthObject getAuthObject(HttpServletRequest request)
	{
		HttpSession session = request.getSession(false);
		return session == null ? null : (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
	}

	/** Whether the domain's actions in domainVsIds (domain to action ids) hold the action. */
	public static boolean checkAuthorization(Hashtable domainVsIds, String domainName, long actionId)
	{
		if (domainVsIds == null || domainName == null)
		{
			return false;
		}
		Object actions = domainVsIds.get(domainName);
		if (actions == null)
		{
			for (Object key : domainVsIds.keySet())
			{
				if (key.toString().equalsIgnoreCase(domainName))
				{
					actions = domainVsIds.get(key);
				}
			}
		}
		return actions instanceof java.util.Collection && ((java.util.Collection) actions).contains(Long.valueOf(actionId));
	}

	/** Whether the login holds one of the actions in the domain. */
	public static boolean checkAuthorization(Hashtable domainVsIds, String domainName, long[] actionIds)
	{
		for (long actionId : actionIds)
		{
			if (checkAuthorization(domainVsIds, domainName, actionId))
			{
				return true;
			}
		}
		return false;
	}

	/** Whether the session's technician may do the action in any domain. */
	public static boolean checkAuthorization(HttpServletRequest request, Long actionId)
	{
		ADMPAuthObject authObject = getAuthObject(request);
		return authObject != null && actionId != null && authObject.getActionList().contains(actionId);
	}

	/** Whether the session's technician may do one of the actions. */
	public static boolean checkAuthorization(HttpServletRequest request, long[] actionIds)
	{
		for (long actionId : actionIds)
		{
			if (checkAuthorization(request, Long.valueOf(actionId)))
			{
				return true;
			}
		}
		return false;
	}

	/** The delegation action of a report. */
	public static Long getActionId(Integer reportId)
	{
		return ReportsUtil.getActionId(reportId);
	}

	public static Long getActionId(int reportId)
	{
		return ReportsUtil.getActionId(Integer.valueOf(reportId));
	}

	/** The text of a resource key, or the value itself when it is no key; null stays null. */
	public static String getLocalizedString(AdventNetResourceBundle rb, String key)
	{
		if (key == null || rb == null)
		{
			return key;
		}
		return rb.getString(key);
	}

	public static String getLocaledString(AdventNetResourceBundle rb, String key)
	{
		return getLocalizedString(rb, key);
	}

	/** The CSP nonce of the request (set by the CSP filter), or "". */
	public static String getNonce(HttpServletRequest request)
	{
		Object nonce = request.getAttribute("nonce");
		return nonce == null ? "" : nonce.toString();
	}

	public static String htmlEscape(String value)
	{
		return EscapeUtil.htmlEscape(value);
	}

	/**
	 * Makes a value safe inside a script's quoted string: \ ' " and line breaks are escaped; the
	 * stored marker :BACKSLASH: stands for a backslash.
	 */
	public static String scriptEscape(String value)
	{
		if (value == null)
		{
			return null;
		}
		String v = value.replace(":BACKSLASH:", "\\");
		return v.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n");
	}

	public static void writeJSONResponse(HttpServletResponse response, JSONObject json) throws IOException
	{
		response.setContentType("application/json;charset=UTF-8");
		PrintWriter out = response.getWriter();
		out.print(json.toString());
		out.flush();
	}

	/** Writes a JSON answer for a request that passed the delegation check (isAuthorized is true unless set). */
	public static void writeAuthorizedJSONResponse(HttpServletResponse response, JSONObject json)
	{
		if (!json.has("isAuthorized"))
		{
			json.put("isAuthorized", true);
		}
		try
		{
			writeJSONResponse(response, json);
		}
		catch (IOException e)
		{
			LOGGER.log(Level.WARNING, "The answer could not be written", e);
		}
	}

	/** Writes the access control entries (each a Properties) as <ACL><ACE .../></ACL>. */
	public static void setACLXMLElement(HttpServletResponse response, ArrayList aceList) throws IOException
	{
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ACL>");
		for (Object o : aceList)
		{
			xml.append("<ACE");
			for (Map.Entry<Object, Object> entry : ((Properties) o).entrySet())
			{
				xml.append(' ').append(entry.getKey()).append("=\"").append(EscapeUtil.htmlEscape(String.valueOf(entry.getValue()))).append('"');
			}
			xml.append("/>");
		}
		xml.append("</ACL>");
		writeXML(response, xml.toString());
	}

	/** Writes <Status status="..." message="..."/>. */
	public static void setStatusXMLElement(HttpServletResponse response, String status, String message) throws IOException
	{
		writeXML(response, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Status status=\"" + EscapeUtil.htmlEscape(status) + "\" message=\"" + EscapeUtil.htmlEscape(message) + "\"/>");
	}

	private static void writeXML(HttpServletResponse response, String xml) throws IOException
	{
		response.setContentType("text/xml;charset=UTF-8");
		PrintWriter out = response.getWriter();
		out.print(xml);
		out.flush();
	}
}
