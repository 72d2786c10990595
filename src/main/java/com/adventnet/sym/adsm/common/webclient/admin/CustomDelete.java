/*
 * Serves JSON endpoints for the delete/disable deprovisioning policy page and its mailbox-export
 * history grid. Every public handler first checks DELETE_POLICY_ACTION_ID and, when that fails,
 * writes only isAuthorized false. getDeleteDisablePolicy loads policies for the domains the login
 * may manage, and saveDeleteDisablePolicy stores submitted policies per domain. getExportHistory
 * builds the grid's columns and paging state with the two helper methods, and
 * listExportRequestRows supplies its rows. Exceptions are printed and swallowed, so a failure
 * before the writer is used leaves an empty response.
 */
package com.adventnet.sym.adsm.common.webclient.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.admin.DeprovisionConfig;
import com.adventnet.sym.adsm.common.server.admin.constants.AdminConfigConstants;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.iam.FcIamAppsConfiguration;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DeprovisionUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class CustomDelete extends DispatchAction{
	
	/**
	 * Declared volatile so that the double-checked locking in getInstance publishes a fully
	 * constructed object to other threads.
	 */
	private static volatile CustomDelete instance=null;
	@SuppressWarnings("unchecked")
	public static CustomDelete getInstance(){
		if(instance==null){
			synchronized (CustomDelete.class) {
				if(instance==null){
					instance= new CustomDelete();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Writes the stored policies for the permitted domains, along with each domain's default OU,
	 * its cloud-app flags, the Azure AD flag and whether any export requests exist.
	 */
	public void getDeleteDisablePolicy(HttpServletRequest request,HttpServletResponse response) {
		try{
			JSONObject responseObj = new JSONObject();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			HttpSession session = request.getSession();
			// The login id taken from the session scopes the domain lists and the per-login IAM
			// app configuration used below.
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");

			if (!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.DELETE_POLICY_ACTION_ID)) {
				responseObj.put("isAuthorized", false);
			} else {
				ArrayList<String> configuredDomainList = HDTDomainHandler.getDomainNamesList(loginId);
				ArrayList<String>unAuthorizedDomainList=new ArrayList<String>();
				// Only non-admin logins are filtered domain by domain. The admin keeps every
				// configured domain.
				if(loginId != CommonUtil.ADMIN_LOGIN_ID){
					for(String domain:configuredDomainList){

						if(!ClientAuthorizationUtil.isAuthorized(request, domain, AdminConfigConstants.DELETE_POLICY_ACTION_ID)){

							unAuthorizedDomainList.add(domain);
						}
					}
				}
				// Unauthorized domains are collected first and removed after the loop, because
				// removing them while iterating the same list would throw.
				if(configuredDomainList!=null)
					configuredDomainList.removeAll(unAuthorizedDomainList);
				// This replaces the response object built so far, which is why isAuthorized is
				// added afterwards.
				responseObj = DeprovisionUtil.getPolicyObject(configuredDomainList);
				responseObj.put("domainList", FcJSONUtility.listToJSONArray(configuredDomainList));
				// The default-OU data comes from this delegated list, which is separate from the
				// filtered configuredDomainList.
				Hashtable domains = HDTDomainHandler.getDomainsAndOUs(loginId);
				ArrayList delegatedDomainList = (ArrayList) domains.get("domainList");
				responseObj.put("domains", DomainUtil.getDomainJsonArray(delegatedDomainList));
				JSONObject defaultOUs = new JSONObject();
				for(int i = 0; i < delegatedDomainList.size(); i++)
				{
					Properties prop = (Properties) delegatedDomainList.get(i);
					String domainName = (String) prop.get("DOMAIN_NAME");
					String domainPath = (String) prop.get("DEFAULT_NAMING_CONTEXT");
					ArrayList ouList =  ClientAuthorizationUtil.getAuthorizedOUList(request, domainName);
					// A domain with no authorized OU falls back to the Users container under its
					// naming context. For example, "DC=corp,DC=local" gives
					// "CN=Users,DC=corp,DC=local". Otherwise the first authorized OU is used.
					if(ouList.size() == 0)
					{
						defaultOUs.put(domainName, "CN=Users,"+domainPath);
					}
					else
					{
						defaultOUs.put(domainName, (String)ouList.get(0));
					}
				}
				responseObj.put("defaultOUs", defaultOUs);
				responseObj.put("isAuthorized", true);

				JSONObject domainVsCloudAppsDetails = new JSONObject();
				for(int i=0;i<configuredDomainList.size();i++)
				{
					String domainName=configuredDomainList.get(i);
					JSONObject cloudAppsDetails=new JSONObject();
					// Both flags start disabled and turn false only when that app is configured
					// for the domain under this login.
					boolean gappsDisabled=true;
					if(FcIamAppsConfiguration.getInstance(loginId).isConfiguredIamApps(FcLayoutConstants.GOOGLE_APPS_APPID,domainName)){
						gappsDisabled=false; 
					}
					boolean o365Disabled=true;
					if(FcIamAppsConfiguration.getInstance(loginId).isConfiguredIamApps(FcLayoutConstants.OFFICE_365_APPID,domainName)){
						o365Disabled=false;
					}
					cloudAppsDetails.put("gappsDisabled",gappsDisabled);
					cloudAppsDetails.put("o365Disabled",o365Disabled);

					domainVsCloudAppsDetails.put(domainName,cloudAppsDetails);
				}
				responseObj.put("domainVsCloudAppsDetails",domainVsCloudAppsDetails);

				Boolean azureADDisabled = Boolean.TRUE;
				// Azure AD is reported as enabled only when the installed module is exactly
				// "AzureAD".
				if(O365InfoCache.getInstance().getInstalledModule().equals("AzureAD"))
				{
					azureADDisabled = Boolean.FALSE;
				}
				responseObj.put("azureADDisabled", azureADDisabled);
				
				// Any count above zero across the permitted domains turns on the export-history
				// option in the client.
				int exportCount = ExchangeUtil.getExportRequestCount(configuredDomainList);
				if(exportCount > 0)
				{
					responseObj.put("exportMailboxHistory", true);
				}
				else
				{
					responseObj.put("exportMailboxHistory", false);
				}
			}
			// This point is reached on both branches, so an unauthorized caller still gets a JSON
			// body.
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(responseObj.toString());
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Expects a policyJson parameter that maps each domain name to an object holding delete_policy
	 * and disable_policy. It saves them and returns a status and message.
	 */
	public void saveDeleteDisablePolicy(HttpServletRequest request,HttpServletResponse response) {

		try{
			JSONObject responseObj = new JSONObject();
			if(!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.DELETE_POLICY_ACTION_ID)) {

				responseObj.put("isAuthorized", false);
				response.setContentType("application/json");
				ClientUtil.writeJSONResponse(response, responseObj);
				return;
				
			}

			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			// A missing parameter or malformed JSON throws here. The exception is caught and
			// nothing is written.
			JSONObject policyJson = new JSONObject(request.getParameter("policyJson"));
			
			ArrayList<DeprovisionConfig> policyList = new ArrayList<DeprovisionConfig>();
			Iterator<?> keys = policyJson.keys();
			int noOfDomainList=0;
			int noOfUnAuthDomains=0;
			while(keys.hasNext())
			{
				// Every key is counted, authorized or not, so that the check at the end can tell
				// when all domains were refused.
				noOfDomainList++;
				String domainName = (String) keys.next();
				if(!ClientAuthorizationUtil.isAuthorized(request, domainName, AdminConfigConstants.DELETE_POLICY_ACTION_ID)){
					
					noOfUnAuthDomains++;
					continue;
					
				}
				// A domain entry that lacks either policy object throws before addPolicyDetails
				// runs, so nothing from the request is stored.
				JSONObject policyObj = policyJson.getJSONObject(domainName);
				JSONObject deletePolicyObj = policyObj.getJSONObject("delete_policy");
				DeprovisionConfig deletePolicyConfig = new DeprovisionConfig(deletePolicyObj, domainName, DeprovisionUtil.DELETE_POLICY_ID);
				policyList.add(deletePolicyConfig);
				
				JSONObject disablePolicyObj = policyObj.getJSONObject("disable_policy");
				// A newly entered password is encrypted before it joins the disable policy.
				if( !disablePolicyObj.getString(DeprovisionUtil.PASSWORD_TASK_ID).equals("") )
				{
					disablePolicyObj.put(DeprovisionUtil.PASSWORD_TASK_ID, CommonUtil.encrypt(disablePolicyObj.getString(DeprovisionUtil.PASSWORD_TASK_ID)));
				}
				else
				{
					// Keep the previously stored password when none was entered
					String oldPassword = "";
					// When the password is blank, the stored value is looked up by domain and
					// PASSWORD_TASK_ID. If several rows match, the last one wins. If none match,
					// an empty string is saved.
					SelectQuery passwordQuery = new SelectQueryImpl(Table.getTable("ADSMDeprovisionPolicyInputs"));
					passwordQuery.addSelectColumn(Column.getColumn(null,"*"));
					Criteria crit = new Criteria(Column.getColumn("ADSMDeprovisionPolicyInputs", "DOMAIN_NAME"), domainName, 0);
					crit = crit.and(new Criteria(Column.getColumn("ADSMDeprovisionPolicyInputs", "TASK_ID"),DeprovisionUtil.PASSWORD_TASK_ID, 0));
					passwordQuery.setCriteria(crit);
					DataObject dataObject = CommonUtil.getPersistence().get(passwordQuery);
					if(!dataObject.isEmpty())
					{
						Iterator it = dataObject.getRows("ADSMDeprovisionPolicyInputs");
						while(it.hasNext())
						{
							Row r = (Row)it.next();    
							oldPassword = (String)r.get("VALUE");
						}
					}
					disablePolicyObj.put(DeprovisionUtil.PASSWORD_TASK_ID, oldPassword);
				}
				// Each authorized domain adds two configs, delete first and then disable.
				DeprovisionConfig disablePolicyConfig = new DeprovisionConfig(disablePolicyObj, domainName, DeprovisionUtil.DISABLE_POLICY_ID);
				policyList.add(disablePolicyConfig);
				
			}
			// The resource key itself stays the message when no keys arrive or every domain is
			// refused. For example, with 2 keys that are both unauthorized, both counters reach 2
			// and nothing is saved.
			String message="admp.mgmt.common.statmsg.access_denied";
			if(noOfDomainList!=noOfUnAuthDomains && noOfDomainList>0)
				message = DeprovisionUtil.addPolicyDetails(policyList, rb);
			
			// Success is reported only when the returned message matches the localized success
			// text, ignoring case. Any other text becomes an error.
			if( message.equalsIgnoreCase((rb.getString("admp.admin.custom_settgs.del_policy.statmsg.successfully_saved_policy")))){
				responseObj.put("status", "success");
			}else{
				responseObj.put("status", "error");
			}
			responseObj.put("statusMessage", message);
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(responseObj.toString());
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the empty shell of the export grid: the columns, the paging state and an empty
	 * exportRequests array. Its rows come from listExportRequestRows.
	 */
	public void getExportHistory(HttpServletRequest request, HttpServletResponse response) {
		JSONObject responseObj = new JSONObject();

		try {
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");

			if (!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.DELETE_POLICY_ACTION_ID)) {
				responseObj.put("isAuthorized", false);
			}else{
				responseObj.put("isAuthorized", true);
				JSONArray exportRequests=new JSONArray();


				responseObj.put("exportRequests", exportRequests);
				// The column layout comes from the default custom view of "ExportMbxRequests". The
				// paging module below uses the different name "ExportMailboxRequests".
				Long cvId = ColumnConfiguration.getDefaultCvId("ExportMbxRequests");
				ArrayList viewColumnList = ColumnConfiguration.getViewColumnList(cvId.longValue());
				responseObj.put("cols", getExportHistoryColumns(viewColumnList, rb));
				responseObj.put("pageNavigateData", setPageNavigationData("ExportMailboxRequests", loginId));

			}
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(responseObj.toString());
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Returns the paging state for the first page. The start index is 1, the end index is the
	 * login's default range, the total count is 0 and navigation is off. For example, a default
	 * range of 25 shows rows 1 to 25. If an exception occurs, the keys added so far are still
	 * returned.
	 */
	public JSONObject setPageNavigationData(String moduleName, Long loginId){

		JSONObject jsonObj=new JSONObject();
		try{
			ArrayList rangeList = NavigateRangeUtil.getRangeListForModule(moduleName);
			Integer range = NavigateRangeUtil.getDefaultRange(moduleName, loginId);
			jsonObj.put("startIndex", 1);
			jsonObj.put("toIndex", range);
			jsonObj.put("rangeList", new JSONArray(rangeList));
			jsonObj.put("range", range);
			jsonObj.put("isMiniNav", false);
			jsonObj.put("totalCount", 0);
			jsonObj.put("isNavigate", false);


		}catch(Exception e){
			e.printStackTrace();
		}
		return jsonObj;
	}

	/**
	 * Turns view-column maps into grid column descriptors with localized names. Sorting is off and
	 * every column gets an equal width.
	 */
	public JSONArray getExportHistoryColumns(ArrayList viewColumnList, AdventNetResourceBundle rb){
		JSONArray formatCols=new JSONArray();
		try{
			Integer i;
			HashMap attributeProp;
			Integer len = viewColumnList.size();
			// Integer division gives each column an equal share. For example, 3 columns get 33%
			// each, which totals 99%. An empty list throws ArithmeticException here, which is
			// caught, and an empty array is returned.
			Integer width = 100 / len;
			for (i = 0; i < len; i++) 
			{
				attributeProp = (HashMap) viewColumnList.get(i);
				String dispNameKey = (String) attributeProp.get("DISPLAY_NAME");
				String dispName = rb.getString(dispNameKey);
				JSONObject col=new JSONObject();


				String columnName=(String) attributeProp.get("COLUMN_NAME");
				col.put("columnName",columnName);
				// The STATUS column is flagged so the client can render it as a percentage.
				if(columnName.equals("STATUS")){
					col.put("statusPercentageCol",true);
				}
				col.put("columnDispName", rb.getString((String) attributeProp.get("DISPLAY_NAME")));
				col.put("colWidth", width.toString()+"%");
				col.put("IS_SORT", false);
				formatCols.put(col);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return formatCols;
	}


	/**
	 * Passes the request to ExchangeUtil.getExportRequests for the row data. The authorized result
	 * is written as returned, without an isAuthorized key added here.
	 */
	public void listExportRequestRows(HttpServletRequest request, HttpServletResponse response) {
		JSONObject responseObj = new JSONObject();
		try {
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");

			if (!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.DELETE_POLICY_ACTION_ID)) 
			{
				responseObj.put("isAuthorized", false);
			} 
			else 
			{
				responseObj = ExchangeUtil.getExportRequests(request, loginId, rb);
			}

			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(responseObj.toString());
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
