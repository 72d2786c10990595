/*
 * Serves the notification-profile admin screen as a Struts dispatch action, and every handler
 * writes a JSON body to the response. listProfiles builds the grid metadata (columns, paging
 * defaults, server-settings banner) and stores the view's column list in viewColumnList.
 * listProfileRows later passes that list to NotificationProfileHandler to fetch rows, so
 * listProfiles must have run on the same instance first. editProfile supplies form data for
 * creating or editing a profile, saveProfile checks the name and persists the profile, and
 * enableDisableProfile and deleteProfile act on a single profile. Each handler checks the
 * notification-profile permission first and turns the handler's status codes into localized
 * messages.
 */
package com.adventnet.sym.adsm.common.webclient.admin;

import com.adventnet.sym.adsm.common.server.admin.constants.AdminConfigConstants;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationConstants;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationProfileHandler;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleGroup;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleHandler;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.MailServerUtil;
import com.adventnet.sym.adsm.common.server.util.SMSServerUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationProfileAction extends DispatchAction
{
	/**
	 * Column definitions loaded by listProfiles from the view's default configuration and read by
	 * listProfileRows. The field belongs to this instance, so every request through it shares the
	 * list, and it stays null until listProfiles has run.
	 */
	ArrayList viewColumnList=null;
	private static Logger logger = Logger.getLogger(NotificationProfileAction.class.getName());
	/**
	 * volatile so that the double-checked locking in getInstance publishes a fully constructed
	 * object to other threads.
	 */
	private static volatile NotificationProfileAction instance = null;
	public static NotificationProfileAction getInstance()
	{
		if (instance == null) {
            synchronized (NotificationProfileAction.class) {
                // Checked again under the lock because another thread may have created the
                // instance between the first check and entering the block.
                if (instance == null) {
                    instance = new NotificationProfileAction();
                }
            }
        }
        return instance;
	}
	/**
	 * Returns only the grid's layout and paging defaults with an empty resultList; the rows
	 * themselves are fetched later through listProfileRows.
	 */
	public void listProfiles(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		try {
			JSONObject responseObj = new JSONObject();
			AdventNetResourceBundle rb=ResourceBundleMgr.getInstance().getBundle(request);
			HttpSession session = request.getSession();
			Long loginId  = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			// An unauthorized caller gets a body holding only isAuthorized false, with no column
			// or paging data.
			if(!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.NOTIFICATION_PROFILE_ACTION_ID)) 
			{
				responseObj.put("isAuthorized", false);
			}
			else
			{
				// Defaults to false so the key is always present, then flips to true only when the
				// template permission is also granted.
				responseObj.put("isAuthorizedForNotificationTemplate", false);
				if(ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.NOTIFICATION_TEMPLATE_ACTION_ID)) {
					responseObj.put("isAuthorizedForNotificationTemplate", true);
				}
				responseObj.put("isAuthorized", true);
				responseObj.put("resultList", new JSONArray());
				responseObj.put("multiValueList", new JSONObject());
				JSONArray cols = new JSONArray();
				JSONObject col = null;
				
				// Each call reloads the module's default view columns into the shared
				// viewColumnList.
				Long cvId = ColumnConfiguration.getDefaultCvId("NotificationProfile");
				viewColumnList = ColumnConfiguration.getViewColumnList(cvId.longValue());//get DB name-disp name from db
										
				// The synthetic actions column always comes first at 10% width and is not part of
				// the stored view columns.
				col = new JSONObject();
				col.put("columnName", "actions");
				col.put("columnDispName", rb.getString("admp.admin.custom_settgs.ldap_attrbs.text_actions"));
				col.put("colWidth", "10%");
				cols.put(col);
				
				// Each entry is a map whose COLUMN_NAME is the database column, whose DISPLAY_NAME
				// is a resource-bundle key translated here, and whose IS_SORT flag is passed
				// straight through.
				for(int i=0;i<viewColumnList.size();i++)
				{	
					HashMap columnProp=(HashMap)viewColumnList.get(i);
					col = new JSONObject();
					String columnName =(String)columnProp.get("COLUMN_NAME");
					col.put("columnName", columnName);
					col.put("columnDispName", rb.getString((String)columnProp.get("DISPLAY_NAME")));
					col.put("IS_SORT", (Boolean)columnProp.get("IS_SORT"));
					// Width rules: associated templates 30% with a list popup, associated rules
					// 40% with a table popup, and every other column 20%.
					if(columnName.equalsIgnoreCase("ASSOCIATED_TEMPLATES")){
						col.put("isMoreLink", true);
						col.put("linkResultView","listView");
						col.put("colWidth", "30%");
					}else if(columnName.equalsIgnoreCase("ASSOCIATED_RULES")){
						col.put("colWidth", "40%");
						col.put("isMoreLink", true);
						col.put("linkResultView","tableView");
						// Sub-columns for the rules popup table; their widths are plain numbers
						// rather than percentages, unlike the outer grid.
						JSONArray tableCols = new JSONArray();
						
						JSONObject tableCol = new JSONObject();
						tableCol.put("columnName", "PROCESSING_ORDER");
						tableCol.put("columnDispName", rb.getString("admp.reports.common.export.Serial_no"));
						tableCol.put("colWidth", "20");
						tableCols.put(tableCol);
						
						tableCol = new JSONObject();
						tableCol.put("columnName", "PROCESS_MATCH_CRITERIA");
						tableCol.put("columnDispName", rb.getString("admp.orchestration.template.list.operator"));
						tableCol.put("colWidth", "20");
						tableCols.put(tableCol);
						
						tableCol = new JSONObject();
						tableCol.put("columnName", "FIELD_NAME");
						tableCol.put("columnDispName", rb.getString("admp.mgmt.bulk_creation.common.text.name"));
						tableCol.put("colWidth", "20");
						tableCols.put(tableCol);
						
						tableCol = new JSONObject();
						tableCol.put("columnName", "MATCH_CRITERIA");
						tableCol.put("columnDispName", rb.getString("admp.workflow.assigningrule.list_rules.rule_criteria"));
						tableCol.put("colWidth", "20");
						tableCols.put(tableCol);
						
						tableCol = new JSONObject();
						tableCol.put("columnName", "ACTIONS");
						tableCol.put("columnDispName", rb.getString("admp.orchestration.template.list.selected_values"));
						tableCol.put("colWidth","70");
						tableCols.put(tableCol);
						col.put("tableCols",tableCols);
						
					}else{
						col.put("colWidth", "20%");
					}					
					cols.put(col);	
				}
				
				responseObj.put("cols", cols);
				
				
				// Paging starts at row 1 and shows up to the user's default range. totalCount is 0
				// and isNavigate is false because no rows are loaded in this call.
				JSONObject jsonObj=new JSONObject();
				ArrayList rangeList = NavigateRangeUtil.getRangeListForModule("NotificationProfile");
				Integer range = NavigateRangeUtil.getDefaultRange("NotificationProfile",loginId);
				jsonObj.put("startIndex", 1);
				jsonObj.put("toIndex", range);
				jsonObj.put("rangeList", new JSONArray(rangeList));
				jsonObj.put("range", range);
				jsonObj.put("isMiniNav", false);
				jsonObj.put("totalCount",0);
				jsonObj.put("isNavigate", false);
				responseObj.put("pageNavigateData", jsonObj);
				// Initial sort is by profile name, with sortingOrder set to true.
				responseObj.put("sortCol", "NOTIFICATION_PROFILE_NAME");
				responseObj.put("sortingOrder", true);
				responseObj.put("serverSettingsAlert", getServerSettingsAlert(request, rb));
			}
			// Reached for both authorized and unauthorized callers, so the client always receives
			// JSON.
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(responseObj.toString());
			writer.close();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the warning banner about missing delivery servers. Mail counts as configured when the
	 * mail properties hold a non-empty MAIL_SERVER, and SMS counts when the SMS settings have a
	 * non-null API_SETTINGS.
	 */
	public JSONObject getServerSettingsAlert(HttpServletRequest request, AdventNetResourceBundle rb) throws Exception
	{
		boolean isMailServerConfigured = false;
		boolean isSMSServerConfigured = false;
		Properties prop=MailServerUtil.getMailProps();
		String mailserver="";
		// Null properties or a missing key leave mailserver as the empty string, which counts as
		// not configured.
		if(prop!=null &&(String)prop.get("MAIL_SERVER")!=null){
			mailserver=(String)prop.get("MAIL_SERVER");
		}
		JSONObject smsSettings=SMSServerUtil.getSMSSettings();
		if(mailserver!=null && !mailserver.equals(""))
		{
			isMailServerConfigured = true;
		}
		if(smsSettings!=null && !smsSettings.isNull("API_SETTINGS"))
		{
			isSMSServerConfigured = true;
		}
		JSONObject serverSettingsAlert = new JSONObject();
		String serverSettingsAlertMsg = "";
		String actionArg = "mail";
		// status is always warning; the show flag alone decides whether the client displays the
		// banner.
		serverSettingsAlert.put("status", "warning");
		// Example: with mail set but SMS missing, the SMS message is chosen and actionArg becomes
		// "sms". When mail is missing, whether or not SMS is set, actionArg keeps "mail". Only
		// when both are configured is show false and the message empty.
		if(isMailServerConfigured && isSMSServerConfigured)
		{
			serverSettingsAlertMsg = "";
			serverSettingsAlert.put("show", false);
		}
		else if(!isMailServerConfigured && isSMSServerConfigured)
		{
			serverSettingsAlertMsg = rb.getString("admp.admin.gen_settgs.server.text.configure_mail_server_settings");
			serverSettingsAlert.put("show", true);
			
		}
		else if(!isSMSServerConfigured && isMailServerConfigured )
		{
			serverSettingsAlertMsg = rb.getString("admp.admin.server_settings.configure_sms_server_settings");
			serverSettingsAlert.put("show", true);
			actionArg = "sms";
		}
		else
		{
			serverSettingsAlertMsg = rb.getString("admp.admin.server_settings.configure_server_settings");
			serverSettingsAlert.put("show", true);
		}
		// The "click here" link is appended only for users who also hold the server-settings
		// permission and only when there is a message. actionArg tells the showServerSettings
		// callback which settings to open.
		boolean isServerSettingsDelegated = ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.SERVER_ACTION_ID);
		if(isServerSettingsDelegated && !serverSettingsAlertMsg.equalsIgnoreCase("")){
			serverSettingsAlertMsg = serverSettingsAlertMsg+" "+rb.getString("admp.admin.server_settings.configuration.ember_link");
			serverSettingsAlert.put("actionText", rb.getString("admp.common.text.here"));
			serverSettingsAlert.put("actionArg", actionArg);
			serverSettingsAlert.put("callbackAction","showServerSettings");
		}
		serverSettingsAlert.put("message", serverSettingsAlertMsg);
		return serverSettingsAlert;
	}
	
	/**
	 * Returns the grid rows for the paging, sort and filter values the client sends, using the
	 * column list cached by listProfiles.
	 */
	public void listProfileRows(HttpServletRequest request,HttpServletResponse response) throws Exception 
	{
		try 
		{
			if(!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.NOTIFICATION_PROFILE_ACTION_ID)) 
			{
				response.setContentType("application/json");
				ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized",false));
				return;
			}
			AdventNetResourceBundle rb=ResourceBundleMgr.getInstance().getBundle(request);
			HttpSession session = request.getSession();
			Long loginId  = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			// params must be a JSON object string. If it is missing or malformed, the constructor
			// throws, the exception is printed below, and only an error status is sent.
			JSONObject reqParams = new JSONObject(request.getParameter("params"));
			JSONObject responseObj = NotificationProfileHandler.getProfileList(reqParams, ColumnConfiguration.getViewColumnList(ColumnConfiguration.getDefaultCvId("NotificationProfile").longValue()), loginId, rb);
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(responseObj.toString());
			writer.close();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
	
	public void enableDisableProfile(HttpServletRequest request,HttpServletResponse response) throws Exception {
		logger.log(Level.INFO, "Enable/disable profile");
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		String statusMessage = null;
		Integer statusCode = 0;
		try {
			if(!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.NOTIFICATION_PROFILE_ACTION_ID)) {
				response.setContentType("application/json");
				ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized",false));
				return;
			}
			// A missing or non-numeric profileId makes parseLong throw, so no response body is
			// written.
			Long profileId = Long.parseLong(request.getParameter("profileId"));
			// The Boolean string constructor yields true only for "true" in any letter case. Any
			// other value, or a missing parameter, yields false and so requests disabling.
			Boolean isEnabled = new Boolean(request.getParameter("isEnabled"));
			statusCode = NotificationProfileHandler.enableDisableProfile(profileId,isEnabled);
			// Four known codes are mapped to messages. Any other code leaves statusMessage null,
			// and org.json drops a key put with a null value, so the client then gets statusCode
			// alone.
			if(statusCode.equals(NotificationConstants.ENABLE_PROFILE_SUCCESS)) {
				statusMessage = rb.getString("admp.admin.notification_profile.enable_profile.success");
			}else if(statusCode.equals(NotificationConstants.DISABLE_PROFILE_SUCCESS)) {
				statusMessage = rb.getString("admp.admin.notification_profile.disable_profile.success");
			}else if(statusCode.equals(NotificationConstants.ENABLE_PROFILE_FAILURE)) {
				statusMessage = rb.getString("admp.admin.notification_profile.enable_profile.failure");
			}else if(statusCode.equals(NotificationConstants.DISABLE_PROFILE_FAILURE)) {
				statusMessage = rb.getString("admp.admin.notification_profile.disable_profile.failure");
			}
			
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("statusCode", statusCode);
			jsonObj.put("statusMessage", statusMessage);
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(jsonObj.toString());
			writer.close();
				
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public void deleteProfile(HttpServletRequest request,HttpServletResponse response) throws Exception {
		logger.log(Level.INFO, "Going to delete profile");
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		String statusMessage = null;
		Integer statusCode = 0;
		try 
		{
			if(!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.NOTIFICATION_PROFILE_ACTION_ID)) {
				response.setContentType("application/json");
				ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized",false));
			return;
		}
			// Without a profileId the handler is not called, and statusCode keeps its initial
			// value of 0.
			String profileId = request.getParameter("profileId");
			if(profileId != null){
				statusCode = NotificationProfileHandler.deleteProfile(new Long(profileId), rb);
			}
			// 0 is the only code given a message; any other code goes out with no statusMessage
			// key.
			if(statusCode.equals(0)){
				statusMessage = rb.getString("admp.admin.notification_profile.delete_profile.success");
			}	
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("statusCode", statusCode);
			jsonObj.put("statusMessage", statusMessage);
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(jsonObj.toString());
			writer.close();
		
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Supplies everything the create/edit form needs: the profile itself, the rule-building
	 * metadata, the objects the user has delegated access to, and the server banner.
	 */
	public void editProfile(HttpServletRequest request, HttpServletResponse response) {
		JSONObject responseObj = new JSONObject();
		try {
			HttpSession session = request.getSession();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
			if (!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.NOTIFICATION_PROFILE_ACTION_ID)) {
				responseObj.put("isAuthorized", false);
			} else {
				responseObj.put("isAuthorized", true);
				JSONObject profileDetails = null;
				String profileId = request.getParameter("profileId");
				// A non-empty profileId loads that profile. Otherwise a new profile is started
				// whose associatedRules is an empty, serialized MgmtRuleGroup, so the form always
				// receives that key.
				if (profileId != null && !profileId.equals("")) {
					logger.log(Level.INFO, "Editing profile Started ");
					profileDetails = NotificationProfileHandler.getProfileDetails(Long.valueOf(profileId), rb);
					logger.log(Level.INFO, "profile details : " + profileDetails.toString());
				} else {
					profileDetails = new JSONObject();
					MgmtRuleGroup mgmtRuleGroup = new MgmtRuleGroup();
					profileDetails.put("associatedRules",mgmtRuleGroup.serializeToJsonObject());
				}
				responseObj.put("profileDetails", profileDetails);
				// The field-to-criteria mapping and the condition fields are looked up by these
				// configuration names and localized through rb.
				JSONObject supportedMatchCriteriaArray = MgmtRuleHandler.getSupportedMatchCriteriaDetails("NotifyConditionFieldVsCrit","ADMPMgmtRulesMatchCriterias",rb);
				responseObj.put("supportedMatchCriteriaArray", supportedMatchCriteriaArray);
				JSONArray fieldsArray = MgmtRuleHandler.getReportConditionFields("NotificationConditionFields",rb);
				responseObj.put("fieldsArray", fieldsArray);
				// The domains, technicians and domain list are all limited to what loginId has
				// been delegated; the domain list is further narrowed to the notification-profile
				// permission.
				ArrayList<String> delegatedDomains = HDTDomainHandler.getDomainNamesList(loginId);
				responseObj.put("delegatedDomains", FcJSONUtility.getJSONArray(delegatedDomains));	
				JSONArray delegatedTechnicians = HelpdeskUtil.getPermittedTechnicians(loginId,rb,null);
				responseObj.put("delegatedTechnicians", delegatedTechnicians);
				ArrayList delegatedDomainList = HDTDomainHandler.getDomainListForUser(loginId,AdminConfigConstants.NOTIFICATION_PROFILE_ACTION_ID,authObject);
				responseObj.put("domainList", DomainUtil.getDomainJsonArray(delegatedDomainList));
				responseObj.put("serverSettingsAlert", getServerSettingsAlert(request, rb));
				// Object filter choices are built fresh for each request.
				responseObj.put("filterValues", getObjectFilterValues());
			}
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(responseObj.toString());
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
	
	/**
	 * Two fixed options, users as "1" and groups as "2". Labels are resource-bundle keys left
	 * untranslated for the client to resolve.
	 */
	private JSONArray getObjectFilterValues() throws JSONException {
			JSONArray filterValues = new JSONArray();
			JSONObject filterValue = new JSONObject();
			filterValue.put("value", "1");
			filterValue.put("label", "admp.common.text.users");
			filterValues.put(filterValue);
			filterValue = new JSONObject();
			filterValue.put("value", "2");
			filterValue.put("label", "admp.common.text.groups");
			filterValues.put(filterValue);
			return filterValues;
	}
	
	/**
	 * Creates or updates a profile from the params JSON after rejecting a name that another
	 * profile already uses.
	 */
	public void saveProfile(HttpServletRequest request, HttpServletResponse response) {
		try {
			if(!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.NOTIFICATION_PROFILE_ACTION_ID)){
				response.setContentType("application/json");
				ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized",false));
				return;
			}
			 String params = request.getParameter("params");
			 logger.log(Level.INFO, "Profile creation params: " + params);
			 Long sessionLoginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
			 AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			 Integer statusCode = 0;
			 String statusMessage = "";
			 logger.log(Level.INFO,  " check profile Name Called");
			 JSONObject json = new JSONObject(params);
			 // Both fields are cast to String, so profileId must arrive as a JSON string; a
			 // numeric value would throw ClassCastException.
			 String profileName = (String) json.get("profileName");
			 Long currentProfileId = Long.valueOf((String) json.get("profileId"));
			 Long profileId = NotificationProfileHandler.getProfileId(profileName);
			 // A result of 0 means no profile has this name. A match equal to currentProfileId is
			 // the profile being edited keeping its own name. Example: editing profile 5 named A,
			 // where getProfileId returns 5, is allowed; if another profile 7 is already named A,
			 // the request is rejected as a duplicate.
			 if (!profileId.equals(0L) && !profileId.equals(currentProfileId)) {
				 	statusCode = NotificationConstants.DUPLICATE_TEMPLATE_NAME;
					statusMessage = rb.getString("admp.admin.notification_profile.duplicate_profile_name");
				}	
			 else {
				 	// Five known codes are mapped to localized messages. Any other code keeps the
				 	// empty message but is still returned to the client.
				 	statusCode = NotificationProfileHandler.addProfileDetails(json,sessionLoginId,rb);
				 	 if(statusCode.equals(NotificationConstants.EDIT_TEMPLATE_FAILURE)) {
						 statusMessage = rb.getString("admp.admin.notification_profile.editprofile_failure");
				     } else if(statusCode.equals(NotificationConstants.CREATE_TEMPLATE_FAILURE)) {
						 statusMessage = rb.getString("admp.admin.notification_profile.createprofile_failure");
				     }else if(statusCode.equals(NotificationConstants.EDIT_TEMPLATE_PARTIAL_SUCCESS)) {
						 statusMessage = rb.getString("admp.admin.notification_profile.editprofile_partially_updated");
				     } else if(statusCode.equals(NotificationConstants.EDIT_TEMPLATE_SUCCESS)) {
						 statusMessage = rb.getString("admp.admin.notification_profile.editprofile_success");
				     } else if(statusCode.equals(NotificationConstants.CREATE_TEMPLATE_SUCCESS)) {
						 statusMessage = rb.getString("admp.admin.notification_profile.createprofile_success");
				     }
					 logger.log(Level.INFO, "Profile creation : " + statusMessage);
			 }
			 JSONObject jsonObj = new JSONObject();
			 jsonObj.put("statusCode", statusCode);
			 jsonObj.put("statusMessage", statusMessage);
			 response.setContentType("application/json");
			 PrintWriter writer = response.getWriter();
			 writer.print(jsonObj.toString());
			 writer.close();
		 }catch (Exception e) {
				e.printStackTrace();
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		 }
	}
}
