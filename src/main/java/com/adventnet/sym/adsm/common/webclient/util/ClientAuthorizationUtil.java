package com.adventnet.sym.adsm.common.webclient.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * The delegation checks of the web handlers, for the technician of the request's session
 * (ADMP_AUTH_OBJECT): may he do an action (anywhere, or in a domain), and which OUs are his.
 * A request without a logged-on technician is authorized for nothing.
 */
public class ClientAuthorizationUtil
{
	private static final Logger LOGGER = Logger.getLogger(ClientAuthorizationUtil.class.getName());

	/** Whether the session's technician may do the action in at least one domain. */
	public static boolean isAuthorized(HttpServletRequest request, Long actionId)
	{
		ADMPAuthObject authObject = ClientUtil.getAuthObject(request);
		return authObject != null && actionId != null && authObject.getActionList().contains(actionId);
	}

	public static boolean isAuthorized(HttpServletRequest request, long actionId)
	{
		return isAuthorized(request, Long.valueOf(actionId));
	}

	public static boolean isAuthorized(HttpServletRequest request, Integer actionId)
	{
		return actionId != null && isAuthorized(request, Long.valueOf(actionId.longValue()));
	}

	/** Whether the session's technician may do the action in the domain. */
	public static boolean isAuthorized(HttpServletRequest request, String domainName, Long actionId)
	{
		ADMPAuthObject authObject = ClientUtil.getAuthObject(request);
		return authObject != null && HelpdeskUtil.isAuthorized(authObject, domainName, actionId);
	}

	/**
	 * Whether the session's technician may do, in the domain, the report's action; when the
	 * report names a denying action in the column given (ADSMReports), holding that action denies
	 * it (the administrators are never denied).
	 */
	public static boolean isAuthorized(HttpServletRequest request, String domainName, Integer reportId, String denyActionColumn)
	{
		ADMPAuthObject authObject = ClientUtil.getAuthObject(request);
		if (authObject == null)
		{
			return false;
		}
		if (HelpdeskUtil.isAdmin(authObject.getLoginId()))
		{
			return true;
		}
		try
		{
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMReports", new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"), reportId, 0));
			if (dataObject.isEmpty())
			{
				return false;
			}
			Row row = dataObject.getFirstRow("ADSMReports");
			Long denyAction = row.getColumns().contains(denyActionColumn) ? (Long) row.get(denyActionColumn) : null;
			HashSet<Long> actions = authObject.getActionList(domainName);
			if (actions == null || (denyAction != null && actions.contains(denyAction)))
			{
				return false;
			}
			Long actionId = (Long) row.get("ACTION_ID");
			return actionId == null || actions.contains(actionId);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot read report " + reportId, e);
			return false;
		}
	}

	/** A domain where the technician may do the action: the default one when he may, else his first; null when none. */
	public static String getAuthorizedDomain(ADMPAuthObject authObject, Long actionId)
	{
		if (authObject == null)
		{
			return null;
		}
		ArrayList<String> domains = HelpdeskUtil.getDelegatedDomainsForAction(authObject.getLoginId(), actionId);
		String defaultDomain = DomainUtil.getDefaultDomain();
		if (defaultDomain != null && domains.contains(defaultDomain))
		{
			return defaultDomain;
		}
		return domains.isEmpty() ? null : domains.get(0);
	}

	/** The session's technician's OUs in the domain. */
	public static ArrayList getAuthorizedOUList(HttpServletRequest request, String domainName)
	{
		ADMPAuthObject authObject = ClientUtil.getAuthObject(request);
		if (authObject == null)
		{
			return new ArrayList();
		}
		Object map = authObject.getDomainOUAndExcludeMap().get(DomainUtil.getDomainName(domainName) != null ? DomainUtil.getDomainName(domainName) : domainName);
		return map == null ? new ArrayList() : new ArrayList(((HashMap) map).keySet());
	}

	/** Whether the session's technician may do the action in one of the AD domains linked to a tenant. */
	public static boolean isAuthorizedForIamAppAction(HttpServletRequest request, ArrayList<String> linkedDomainNames, Long actionId)
	{
		if (linkedDomainNames != null)
		{
			for (String domain : linkedDomainNames)
			{
				if (isAuthorized(request, domain, actionId))
				{
					return true;
				}
			}
		}
		return false;
	}

	/** Whether the object with the DN lies in (or under) one of the OUs. */
	public static boolean isAuthorizedObject(String distinguishedName, ArrayList ouList)
	{
		HashMap map = new HashMap();
		if (ouList != null)
		{
			for (Object ou : ouList)
			{
				map.put(ou, Boolean.FALSE);
			}
		}
		return HelpdeskUtil.isAuthorizedObject(distinguishedName, map);
	}
}
