package com.adventnet.sym.adsm.common.server.iam;

import com.adventnet.sym.adsm.common.server.GoogleAppMgmtHandler;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;

import java.util.ArrayList;

/**
 * Which identity applications are set up for the domains: Active Directory (the configured
 * domains), Google Workspace (a Google account linked to the domain) and Microsoft 365 (a tenant
 * linked to the domain). The configuration of a technician covers only the domains delegated to
 * him; that of the product (getInstance()) every domain.
 */
public class FcIamAppsConfiguration
{
	private static final FcIamAppsConfiguration PRODUCT = new FcIamAppsConfiguration(null);

	/** The technician, or null for the product as a whole. */
	private final Long loginId;

	private FcIamAppsConfiguration(Long loginId)
	{
		this.loginId = loginId;
	}

	public static FcIamAppsConfiguration getInstance()
	{
		return PRODUCT;
	}

	public static FcIamAppsConfiguration getInstance(Long loginId)
	{
		return new FcIamAppsConfiguration(loginId);
	}

	/** Whether the application is set up for any domain (of the technician's). */
	public boolean isConfiguredIamApps(Integer iamAppId)
	{
		ArrayList<String> domains = loginId == null ? DomainUtil.getDomainNames() : HDTDomainHandler.getDomainNamesList(loginId);
		for (String domainName : domains)
		{
			if (isConfiguredIamApps(iamAppId, domainName))
			{
				return true;
			}
		}
		return false;
	}

	/** Whether the application is set up for the domain (and the domain is the technician's). */
	public boolean isConfiguredIamApps(Integer iamAppId, String domainName)
	{
		if (domainName == null || DomainUtil.getDomainName(domainName) == null)
		{
			return false;
		}
		if (loginId != null && !containsIgnoreCase(HDTDomainHandler.getDomainNamesList(loginId), DomainUtil.getDomainName(domainName)))
		{
			return false;
		}
		if (FcLayoutConstants.OFFICE_365_APPID.equals(iamAppId))
		{
			return O365MgmtHandlerUtil.getWaadIdFromADDomain(DomainUtil.getDomainName(domainName)) != null;
		}
		if (FcLayoutConstants.GOOGLE_APPS_APPID.equals(iamAppId))
		{
			return containsIgnoreCase(new ArrayList<Object>(GoogleAppMgmtHandler.getGSuiteDetailsForCache().keySet()), DomainUtil.getDomainName(domainName));
		}
		return FcLayoutConstants.ACTIVE_DIRECTORY_APPID.equals(iamAppId);
	}

	private static boolean containsIgnoreCase(ArrayList<?> names, String name)
	{
		for (Object n : names)
		{
			if (String.valueOf(n).equalsIgnoreCase(name))
			{
				return true;
			}
		}
		return false;
	}
}
