package com.adventnet.sym.adsm.common.server.o365;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Properties;

import javax.servlet.http.HttpSession;

/**
 * To handle the methods related to M365-AD - account delegation 
 */
public class M365AccountDelegation {

	public static final Long M365_ACC_SELCTION_FIELDS [] = {22065L,22066L,22528L,23021L,4178L,23157L,23204L};
	public static final Long M365_MULTIPLE_SELECTION_COMMON_FIELDS [] = {23016L,23017L,23018L,2078L,4127L,4174L,4176L,4177L};
	public static final Long REMOTE_ROUTING_ADDRESS_FIELDS [] = {2078L,4127L};
	public static final Long M365_EMAIL_FIELDS [] = {22034L,23019L,4173L}; //mail field
	public static final Long M365_UPN_FIELD = 22034L;
	
	/**
	 * To get the M365 Account for which the logged-in user has  
	 * delegated, but which are also linked to the AD domain
	 * @param AdDomainName Domain Name of the AD Account
	 * @param authObject This holds the m365 tenant & its Workflows 
	 * @return ArrayList<String>  delegated and available M365 Tenants
	 */
	public static ArrayList getAuthorizedM365AccountList(String AdDomainName, ADMPAuthObject authObject, boolean isWorkFlow)
	{
		return getAuthorizedM365AccountList(AdDomainName,authObject,isWorkFlow,null);
	}
	
	/**
	 * To get the M365 Account for which the logged-in user has  
	 * delegated, but which are also linked to the AD domain
	 * @param AdDomainName Domain Name of the AD Account
	 * @param authObject This holds the m365 tenant & its Workflows 
	 * @return ArrayList<String>  delegated and available M365 Tenants
	 */
	public static ArrayList getAuthorizedM365AccountList(String AdDomainName, ADMPAuthObject authObject, boolean isWorkFlow, ArrayList<String> o365AccountList)
	{
		ArrayList<String> accList = new ArrayList<String>();
		try {
			ArrayList<String> allDelegatedAccList = new ArrayList<String>();
			if (authObject != null) {
				allDelegatedAccList = authObject.getAuthorizedO365AccountList();
			} else if (o365AccountList != null && !o365AccountList.isEmpty()) {
				allDelegatedAccList = o365AccountList; 
			}
			ArrayList<String> accADLinkedList = O365InfoCache.getInstance().getADVsM365Tenants(AdDomainName);
			for(String account:accADLinkedList) {
				if(isWorkFlow || allDelegatedAccList.contains(account)) {
					accList.add(account);
				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return accList;
	}
	
	/**
	 * To get the M365 Account for which the logged-in user has  
	 * delegated, but which are also linked to the AD domain
	 * @param domainName Domain Name of the AD Account
	 * @param authObject This holds the m365 tenant & its Workflows of delegated Account
	 * @param isWorkFlow To denotes whether it's a workflow or not
	 * @return String  Returns the Primary Delegated M365 Tenant of AD Domain
	 */
	public static String getPrimaryM365Tenant(String domainName, ADMPAuthObject authObject, boolean isWorkFlow)
	{
		return getPrimaryM365Tenant(domainName, authObject, isWorkFlow, null);
	}
	
	/**
	 * To get the M365 Account for which the logged-in user has  
	 * delegated, but which are also linked to the AD domain
	 * @param domainName Domain Name of the AD Account
	 * @param authObject This holds the m365 tenant & its Workflows
	 * @param isWorkFlow To denotes whether it's a workflow or not
	 * @return String  Returns the Primary Delegated M365 Tenant of AD Domain
	 */
	public static String getPrimaryM365Tenant(String domainName, ADMPAuthObject authObject, boolean isWorkFlow, ArrayList<String> o365AccountList)
	{
		try
		{
			ArrayList<String> m365TenantList = getAuthorizedM365AccountList(domainName,authObject,isWorkFlow, o365AccountList);
			if (m365TenantList == null || m365TenantList.isEmpty()) {
				return "";
			}
			return m365TenantList.get(0);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Retrieves the Primary Delegated M365 Tenant of AD Domain - from session.
	 * @param domainName Domain Name of the AD Account
	 * @param session httpSession of the Request
	 * @return String  Returns the Primary Delegated M365 Tenant of AD Domain
	 */
	public static String getPrimaryM365Tenant(String domainName, HttpSession session, boolean isWorkFlow)
	{
		return getPrimaryM365Tenant(domainName, session, isWorkFlow, null);
	}
	
	/**
	 * Retrieves the Primary Delegated M365 Tenant of AD Domain - from session.
	 * @param domainName Domain Name of the AD Account
	 * @param session httpSession of the Request
	 * @return String  Returns the Primary Delegated M365 Tenant of AD Domain
	 */
	public static String getPrimaryM365Tenant(String domainName, HttpSession session, boolean isWorkFlow, ArrayList<String> o365AccountList)
	{
		ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
		return getPrimaryM365Tenant(domainName,authObject,isWorkFlow, o365AccountList);
	}
	
	/**
	 * Returns all the M365 Tenants list of Delegated AD Tenants
	 * @param domainList AD Domain List of Logged In Domain Id's
	 * @param selectedDomainNameList listed AD Domain List
	 * @return ArrayList Delegated M365 Tenants List
	 */
	public static ArrayList getM365TenantList(ArrayList domainList,ArrayList<String> selectedDomainNameList) {
		
		ArrayList o365TenantList = new ArrayList();
		 
		try{
			ArrayList<String> m365TenantList = new ArrayList<String>();
			ArrayList m365AllTenantList = new ArrayList();
			 
			for (int i = 0; i < domainList.size(); i++) {
				Properties prop = (Properties) domainList.get(i);
				String adDomainName = prop.getProperty("DOMAIN_NAME");
				if(selectedDomainNameList.contains(adDomainName) || selectedDomainNameList.size() == 0){
					m365TenantList = O365InfoCache.getInstance().getADVsM365Tenants(adDomainName);
					if (m365TenantList != null) {
						for(String m365Tenant: m365TenantList){
							if (!m365AllTenantList.contains(m365Tenant)) {
								m365AllTenantList.add(m365Tenant);
								Properties val = new Properties();
								val.put("DOMAIN_NAME",m365Tenant);
								val.put("DEFAULT_NAMING_CONTEXT",m365Tenant);
								o365TenantList.add(val);
			                }
						}
					 }
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return o365TenantList;
	}
	
	/**
	 * Retrieves the M365 Account to execute the Template while scheduling a layout.
	 * @param templateId Layout id which is going to execute
	 * @param domainName AD Domain Name
	 * @param session HttpSession to fetch authorized o365 Tenant for Logged in User
	 * @return String  Returns the M365Account to execute
	 */
	public static String getM365AccountForExecution(Long templateId,String domainName, HttpSession session, boolean isWorkFlow)
	{
		return getM365AccountForExecution(templateId, domainName, session, isWorkFlow, null);
	}
	
	/**
	 * Retrieves the M365 Account to execute the Template while scheduling a layout.
	 * @param templateId Layout id which is going to execute
	 * @param domainName AD Domain Name
	 * @param session HttpSession to fetch authorized o365 Tenant for Logged in User
	 * @return String  Returns the M365Account to execute
	 */
	public static String getM365AccountForExecution(Long templateId, String domainName, HttpSession session, boolean isWorkFlow, ArrayList<String> o365AccountList)
	{
		String m365AccountName = "";
		try
		{
			Criteria crit = new Criteria(Column.getColumn("FcLayout", "LAYOUT_ID"), templateId, QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("FcLayout", crit);
			Row row = dataObj.getRow("FcLayout");
			if(row != null){
				m365AccountName = (row.get("M365_ACCOUNT_NAME") != null) ? (String) row.get("M365_ACCOUNT_NAME") : "";
			}
			if (!m365AccountName.isEmpty() && domainName != null) {
				ArrayList<String> m365TenantList = O365InfoCache.getInstance().getADVsM365Tenants(domainName);
				if (!m365TenantList.contains(m365AccountName)) {
					m365AccountName = "";
				}
			}
			if(m365AccountName.equals("") && domainName != null){
				m365AccountName = getPrimaryM365Tenant(domainName,session,isWorkFlow, o365AccountList);
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return m365AccountName;
	}
	
	/**
	 * Retrieves the M365 Account to apply templates.
	 * @param templateId Layout id which is going to execute
	 * @param domainName AD Domain Name
	 * @param session HttpSession to fetch authorized o365 Tenant for Logged in User
	 * @param isWorkFlow Whether it is a Workflow or not
	 * @param isModifyObject Whether it is modify user operation or not
	 * @param existingO365AccountName For get more details operation while fetching O365 Account Name to Execute
	 * @return String  Returns the M365Account Name
	 */
	public static String getM365AccForTemplateApply(Long templateId, String domainName, HttpSession session, boolean isWorkFlow, boolean isModifyObject, String existingO365AccountName){
		
		String  m365AccountName = "";
		try {
			m365AccountName = getM365AccountForExecution(templateId, domainName, session, isWorkFlow);
			ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
			if(authObject.getAuthorizedO365AccountList().contains(m365AccountName)){
				if(isModifyObject && !m365AccountName.equals(existingO365AccountName)){
					m365AccountName = existingO365AccountName;
				}
			}
			else{
				m365AccountName = existingO365AccountName;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return m365AccountName;
	}
	
	public static Boolean getDelegatedM365Account(Long loginId, String waadTenantId) {

		boolean isAuthorized = false;

		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPUsersWAADAccDetailsMapping"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			Criteria criteria = new Criteria(Column.getColumn("ADMPUsersWAADAccDetailsMapping", "LOGIN_ID"), loginId,
					QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersWAADAccDetailsMapping", "TYPE_OF_DATA"),
					DelegationUtil.RESULT_DATA, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersWAADAccDetailsMapping", "WAAD_TENANT_ID"),
					waadTenantId, QueryConstants.EQUAL));

			DataObject dataObj = CommonUtil.getPersistence().get("ADMPUsersWAADAccDetailsMapping", criteria);
			Row accountDetailsRow = dataObj.getRow("ADMPUsersWAADAccDetailsMapping");
			if (accountDetailsRow != null) {

				isAuthorized = true;
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
		return isAuthorized;
	}
	
	
}
