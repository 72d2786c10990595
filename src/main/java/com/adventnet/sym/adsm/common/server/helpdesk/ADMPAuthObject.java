package com.adventnet.sym.adsm.common.server.helpdesk;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

/**
 * What one technician may do, read once from the delegation tables when he logs on (and kept in
 * his session as ADMP_AUTH_OBJECT): his login, roles, delegated domains with the actions he may do
 * in each and his OUs there, and his Microsoft 365 tenants. HDTApi rebuilds it after a sync.
 */
public class ADMPAuthObject implements Serializable
{
	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = Logger.getLogger(ADMPAuthObject.class.getName());

	/** The workflow boards of requesters and reviewers (ADSMBoardMembers.BOARD_ID). */
	private static final Integer REQUESTER_BOARD_ID = 1;
	private static final Integer REVIEWER_BOARD_ID = 2;
	private static final int O365_IAMAPP_ID = 3;

	private final Long loginId;
	private String loginName = null;
	private String loginDomainName = null;
	private final ArrayList<Long> roleList;
	private final ArrayList<String> domainNameList;
	private final Hashtable<String, HashSet<Long>> domainActionMap;
	private final Hashtable<String, HashMap<String, Boolean>> domainOUAndExcludeMap = new Hashtable<String, HashMap<String, Boolean>>();
	private final Hashtable iamAppAccountDetails;
	private boolean isRequester = false;
	private boolean isReviewer = false;

	public ADMPAuthObject(Long loginId)
	{
		this.loginId = loginId;
		Properties login = HelpdeskUtil.getLoginUserDetails(loginId);
		this.loginName = login.getProperty("LOGIN_NAME");
		this.loginDomainName = login.getProperty("LOGIN_DOMAIN_NAME");
		this.roleList = HelpdeskUtil.getRoleIds(loginId);
		this.domainNameList = HelpdeskUtil.getDelegatedDomainNames(loginId);
		this.domainActionMap = HelpdeskUtil.getDomainActionMap(loginId);
		for (String domain : domainNameList)
		{
			domainOUAndExcludeMap.put(domain, HelpdeskUtil.getOUMap(loginId, domain));
		}
		this.iamAppAccountDetails = readIamAppAccountDetails();
		try
		{
			DataObject boards = CommonUtil.getPersistence().get("ADSMBoardMembers", new Criteria(Column.getColumn("ADSMBoardMembers", "LOGIN_ID"), loginId, 0));
			Iterator it = boards.getRows("ADSMBoardMembers");
			while (it.hasNext())
			{
				Row row = (Row) it.next();
				if (!"ACTIVE".equalsIgnoreCase(String.valueOf(row.get("STATUS"))))
				{
					continue;
				}
				isRequester |= REQUESTER_BOARD_ID.equals(row.get("BOARD_ID"));
				isReviewer |= REVIEWER_BOARD_ID.equals(row.get("BOARD_ID"));
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.FINE, "No workflow boards read for " + loginId, e);
		}
	}

	/** Each tenant the login is delegated: iamAppId, isWaadAccountSelected, ApplyOURestriction, WaadSelectedDomainsHash. */
	private Hashtable readIamAppAccountDetails()
	{
		Hashtable details = new Hashtable();
		Hashtable delegated = HelpdeskUtil.getWAADAccountDetails(loginId);
		boolean all = HelpdeskUtil.isAdmin(loginId) || delegated.containsKey("All Accounts");
		JSONArray tenants = HelpdeskUtil.getAuthorizedM365Domains(loginId);
		for (int i = 0; i < tenants.length(); i++)
		{
			String tenant = tenants.getString(i);
			Hashtable account = new Hashtable();
			Hashtable mapping = (Hashtable) (delegated.containsKey(tenant) ? delegated.get(tenant) : delegated.get("All Accounts"));
			account.put("iamAppId", O365_IAMAPP_ID);
			account.put("isWaadAccountSelected", Boolean.valueOf(all || mapping != null));
			account.put("ApplyOURestriction", mapping != null && Boolean.TRUE.equals(mapping.get("ApplyOURestriction")));
			Hashtable selectedDomains = new Hashtable();
			Properties props = DomainInfoCache.getInstance().getWAADDomainProperties(tenant);
			Object domains = props == null ? null : props.get("WAAD_DOMAINS");
			if (domains instanceof ArrayList)
			{
				for (Object domain : (ArrayList) domains)
				{
					selectedDomains.put(domain, Boolean.TRUE);
				}
			}
			account.put("WaadSelectedDomainsHash", selectedDomains);
			details.put(tenant, account);
		}
		return details;
	}

	public Long getLoginId()
	{
		return loginId;
	}

	public String getLoginName()
	{
		return loginName;
	}

	/** The domain the technician logs on to (AaaLogin.DOMAINNAME). */
	public String getLoginDomainName()
	{
		return loginDomainName;
	}

	public ArrayList<Long> getRoleList()
	{
		return roleList;
	}

	/** Each delegated domain with the actions the technician may do there. */
	public Hashtable getDomainActionMap()
	{
		return domainActionMap;
	}

	/** The actions the technician may do in a domain, or null when it is not delegated to him. */
	public HashSet<Long> getActionList(String domainName)
	{
		if (domainName == null)
		{
			return null;
		}
		HashSet<Long> actions = domainActionMap.get(domainName);
		if (actions == null)
		{
			String name = DomainUtil.getDomainName(domainName);
			actions = name == null ? null : domainActionMap.get(name);
		}
		return actions;
	}

	/** Every action the technician may do in any domain. */
	public HashSet<Long> getActionList()
	{
		if (HelpdeskUtil.isAdmin(loginId))
		{
			return HelpdeskUtil.getActionIds(loginId, null);
		}
		HashSet<Long> all = new HashSet<Long>();
		for (HashSet<Long> actions : domainActionMap.values())
		{
			all.addAll(actions);
		}
		return all;
	}

	public Long[] getActionArray()
	{
		return getActionList().toArray(new Long[0]);
	}

	/** The actions of a domain, as a list (the request actions a requester may raise there). */
	public ArrayList getWorkflowActionList(String domainName)
	{
		HashSet<Long> actions = getActionList(domainName);
		return actions == null ? null : new ArrayList(actions);
	}

	/** Each delegated domain with the technician's OU map there (OU DN to "exclude child OUs"). */
	public Hashtable<String, HashMap<String, Boolean>> getDomainOUAndExcludeMap()
	{
		return domainOUAndExcludeMap;
	}

	/** Each delegated domain with the technician's OUs there. */
	public Hashtable getDomainOUsMap()
	{
		Hashtable map = new Hashtable();
		for (String domain : domainOUAndExcludeMap.keySet())
		{
			map.put(domain, new ArrayList<String>(domainOUAndExcludeMap.get(domain).keySet()));
		}
		return map;
	}

	public ArrayList<String> getDomainNameList()
	{
		return new ArrayList<String>(domainNameList);
	}

	/** The delegated domains' names. */
	public ArrayList getDomainList()
	{
		return new ArrayList(domainNameList);
	}

	/** The delegated domains as DOMAIN_NAME / DOMAIN_FLAT_NAME / DEFAULT_NAMING_CONTEXT objects. */
	public JSONArray getDomainListJSON()
	{
		return DomainUtil.getDomainJsonArray(new ArrayList(domainNameList));
	}

	/** The default domain when it is delegated, else the first delegated domain, else null. */
	public String getDefaultDomainName()
	{
		String defaultDomain = DomainUtil.getDefaultDomain();
		if (defaultDomain != null && domainNameList.contains(defaultDomain))
		{
			return defaultDomain;
		}
		return domainNameList.isEmpty() ? null : domainNameList.get(0);
	}

	/** Each delegated Microsoft 365 tenant with its delegation details. */
	public Hashtable getAuthorizedIamAppAccountDetails()
	{
		return iamAppAccountDetails;
	}

	/** The delegation details of the tenant linked to an AD domain, or null. */
	public Hashtable getAuthorizedIamAppAccountDetails(String adDomainName, int iamAppId)
	{
		for (Object tenant : iamAppAccountDetails.keySet())
		{
			Hashtable details = (Hashtable) iamAppAccountDetails.get(tenant);
			Properties props = DomainInfoCache.getInstance().getWAADDomainProperties(tenant.toString());
			Object linked = props == null ? null : props.get("AD_DOMAIN_NAME");
			if (Integer.valueOf(iamAppId).equals(details.get("iamAppId")) && linked != null && linked.toString().equalsIgnoreCase(adDomainName))
			{
				return details;
			}
		}
		return null;
	}

	/** The delegated Microsoft 365 tenants. */
	public ArrayList<String> getAuthorizedO365AccountList()
	{
		ArrayList<String> list = new ArrayList<String>();
		for (Object tenant : iamAppAccountDetails.keySet())
		{
			if (Boolean.TRUE.equals(((Hashtable) iamAppAccountDetails.get(tenant)).get("isWaadAccountSelected")))
			{
				list.add(tenant.toString());
			}
		}
		return list;
	}

	/** The tenant's verified domains the technician may manage (empty when all of them). */
	public ArrayList getDelegatedIamAppDomains(String tenant, int[] iamAppIds)
	{
		ArrayList domains = new ArrayList();
		Hashtable details = tenant == null ? null : (Hashtable) iamAppAccountDetails.get(tenant);
		if (details == null)
		{
			return domains;
		}
		Hashtable selected = (Hashtable) details.get("WaadSelectedDomainsHash");
		boolean all = true;
		for (Object domain : selected.keySet())
		{
			if (Boolean.TRUE.equals(selected.get(domain)))
			{
				domains.add(domain);
			}
			else
			{
				all = false;
			}
		}
		return all ? new ArrayList() : domains;
	}

	/** Whether the technician's objects of the tenant are limited to his OUs. */
	public boolean getApplyOURestriction(String tenant, String objectType)
	{
		Hashtable details = tenant == null ? null : (Hashtable) iamAppAccountDetails.get(tenant);
		return details != null && Boolean.TRUE.equals(details.get("ApplyOURestriction"));
	}

	public boolean getApplyOURestriction(Long waadDomainId, String objectType)
	{
		for (Object tenant : iamAppAccountDetails.keySet())
		{
			Properties props = DomainInfoCache.getInstance().getWAADDomainProperties(tenant.toString());
			if (props != null && waadDomainId != null && waadDomainId.equals(props.get("WAAD_DOMAIN_ID")))
			{
				return getApplyOURestriction(tenant.toString(), objectType);
			}
		}
		return false;
	}

	/** Whether the technician holds a role for Microsoft 365 configuration (or is the administrator). */
	public boolean getIsO365ConfigRoleAvailable()
	{
		return HelpdeskUtil.isAdmin(loginId) || getActionList().contains(com.adventnet.sym.adsm.common.server.admin.constants.AdminConfigConstants.O365_ACTION_ID);
	}

	public boolean isRequester()
	{
		return isRequester;
	}

	public boolean isReviewer()
	{
		return isReviewer;
	}
}
