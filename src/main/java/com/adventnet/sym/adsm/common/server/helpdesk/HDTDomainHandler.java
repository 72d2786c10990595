package com.adventnet.sym.adsm.common.server.helpdesk;

import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The configured domains as a technician sees them: only those delegated to him (all of them for
 * the administrator), each with the settings the directory layer connects with.
 */
public class HDTDomainHandler
{
	/**
	 * The settings of a domain (DNS, flat or DN name) for a technician: the domain's properties
	 * (names, naming contexts, DOMAIN_CONTROLLER_LIST, PORT, SSL, USER_NAME, PASSWORD as stored);
	 * empty when the domain is not configured or not delegated to him.
	 */
	public static Properties getConfiguredValues(String domainName, Long loginId)
	{
		Properties props = DomainUtil.getDomainProperties(domainName);
		if (props.isEmpty() || loginId == null)
		{
			return props;
		}
		return HelpdeskUtil.getDelegatedDomainNames(loginId).contains(props.getProperty("DOMAIN_NAME")) ? props : new Properties();
	}

	public static Properties getConfiguredValues(String domainName, long loginId)
	{
		return getConfiguredValues(domainName, Long.valueOf(loginId));
	}

	/** The names of the domains delegated to the technician. */
	public static ArrayList<String> getDomainNamesList(Long loginId)
	{
		return HelpdeskUtil.getDelegatedDomainNames(loginId);
	}

	/** The properties of each domain delegated to the technician for the action. */
	public static ArrayList getDomainListForUser(Long loginId, Long actionId, ADMPAuthObject authObject)
	{
		ArrayList list = new ArrayList();
		for (String domain : HelpdeskUtil.getDelegatedDomainsForAction(loginId, actionId))
		{
			list.add(DomainUtil.getDomainProperties(domain));
		}
		return list;
	}

	/** The properties of every domain delegated to the technician. */
	public static ArrayList getConfiguredDomainsNativeProps(Long loginId)
	{
		return getDomainListForUser(loginId, null, null);
	}

	/**
	 * domainList: the properties of each delegated domain; ouList: each delegated domain with
	 * the technician's OUs there.
	 */
	public static Hashtable getDomainsAndOUs(Long loginId)
	{
		Hashtable map = new Hashtable();
		map.put("domainList", getDomainListForUser(loginId, null, null));
		map.put("ouList", HelpdeskUtil.getOUList(loginId));
		return map;
	}

	/** The domain a technician works in by default: the default domain when delegated, else his first; empty when none. */
	public static Properties getSelectedDomain(Long loginId)
	{
		ArrayList<String> domains = HelpdeskUtil.getDelegatedDomainNames(loginId);
		String defaultDomain = DomainUtil.getDefaultDomain();
		String domain = defaultDomain != null && domains.contains(defaultDomain) ? defaultDomain : (domains.isEmpty() ? null : domains.get(0));
		return domain == null ? new Properties() : DomainUtil.getDomainProperties(domain);
	}

	/** As above, among the domains where the technician may do the action. */
	public static Properties getSelectedDomain(Long actionId, ADMPAuthObject authObject)
	{
		ArrayList<String> domains = HelpdeskUtil.getDelegatedDomainsForAction(authObject.getLoginId(), actionId);
		String defaultDomain = DomainUtil.getDefaultDomain();
		String domain = defaultDomain != null && domains.contains(defaultDomain) ? defaultDomain : (domains.isEmpty() ? null : domains.get(0));
		return domain == null ? new Properties() : DomainUtil.getDomainProperties(domain);
	}

	/** The domain of the technician's own account (his logon domain); empty when it is not configured. */
	public static Properties getUserDomainDetails(Long loginId)
	{
		String loginDomain = HelpdeskUtil.getLoginUserDetails(loginId).getProperty("LOGIN_DOMAIN_NAME");
		return loginDomain == null ? new Properties() : DomainUtil.getDomainProperties(loginDomain);
	}

	/**
	 * The domains where the session's technician may do the action, as DOMAIN_NAME /
	 * DOMAIN_FLAT_NAME / DEFAULT_NAMING_CONTEXT / IS_DEFAULT_DOMAIN ("true" or "false") objects.
	 */
	public static JSONArray getAuthorizedDomainArrayForUser(HttpServletRequest request, Long actionId)
	{
		HttpSession session = request.getSession();
		Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		ArrayList<String> domains = HelpdeskUtil.getDelegatedDomainsForAction(loginId, actionId);
		String defaultDomain = DomainUtil.getDefaultDomain();
		if (defaultDomain == null || !domains.contains(defaultDomain))
		{
			defaultDomain = domains.isEmpty() ? null : domains.get(0);
		}
		JSONArray array = DomainUtil.getDomainJsonArray(new ArrayList(domains));
		for (int i = 0; i < array.length(); i++)
		{
			JSONObject domain = array.getJSONObject(i);
			domain.put("IS_DEFAULT_DOMAIN", String.valueOf(domain.getString("DOMAIN_NAME").equals(defaultDomain)));
		}
		return array;
	}
}
