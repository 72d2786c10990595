/*
 * Serves the JSON requests behind the orchestration profile screens as a Struts DispatchAction:
 * the list layout, the list rows, enable or disable, delete, the data for the edit form, and save.
 * Every request handler first checks ClientAuthorizationUtil for ORCHESTRATION_PROFILE_ACTION_ID.
 * Most also check the orchestration license and OrchestrationUtil.isProfileAuthorized before
 * handing the work to OrchestrationProfileHandler and writing one JSON object to the response. The
 * static additionalAttributesMap, filled once when the class loads, is passed to the row listing
 * and to the edit form's filter options. Successful status changes, deletes and saves also write
 * admin audit records.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration;

import com.adventnet.sym.adsm.common.server.audit.AdminAuditConstants;
import com.adventnet.sym.adsm.common.server.audit.AdminAuditUtil;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationAdminAuditHandler;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationConstants;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationProfileHandler;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationUtil;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleGroup;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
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

public class OrchestrationProfileAction extends DispatchAction
{
	/**
	 * Filled by listProfiles from the default custom view each time it runs;
	 * listOrchestrationProfileRows reads its own local copy rather than this field.
	 */
	ArrayList viewColumnList = null;
	private static Logger logger = Logger.getLogger(OrchestrationProfileAction.class.getName());

	/**
	 * The field is volatile so that the double-checked locking in getInstance lets other threads
	 * see a fully built object once the reference is non-null.
	 */
	private static volatile OrchestrationProfileAction instance = null;

	/**
	 * Gets the instance.
	 *
	 * @return the instance
	 */
	public static OrchestrationProfileAction getInstance() {
		// The outer check skips the lock once the instance exists. The inner check stops a second
		// thread that was waiting on the lock from creating another instance.
		if(instance == null) {
			synchronized (OrchestrationProfileAction.class) {
				if(instance == null) {
					instance = new OrchestrationProfileAction();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Maps extra attribute ids to JSON descriptions holding ldapName, ldapDisplayName, componentId
	 * and attributeGroupId. The map is handed to OrchestrationProfileHandler.getProfileList and
	 * OrchestrationUtil.getProfileCategoryFilterOptions so these entries can be offered alongside
	 * the configured attributes.
	 */
	public static HashMap<Long, JSONObject> additionalAttributesMap = new HashMap<Long, JSONObject>();

	static {
		// JSONObject.put declares the checked JSONException, so it is caught here and class
		// loading still succeeds. If a put fails, the entries added before it stay in the map and
		// the later ones are skipped.
		try {
			addAttribute(20000L, "addedMemberOf", "Added MemberOf", 129, 2L);
			addAttribute(20001L, "removedMemberOf", "Removed MemberOf", 129, 2L);
			addAttribute(20002L, "oldOUName", "Old OU Name", 19104, 2L);
		} catch (Exception e) {
			logger.log(Level.WARNING,"Error while fetching additional attributes",e);
		}
	}

	/**
	 * Builds one attribute description and stores it under id; because this is HashMap.put, a
	 * repeated id replaces the earlier entry.
	 */
	private static void addAttribute(Long id, String ldapName,
			String displayName, int componentId, Long groupId)
			throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("ldapName", ldapName);
		obj.put("ldapDisplayName", displayName);
		obj.put("componentId", componentId);
		obj.put("attributeGroupId", groupId);
		additionalAttributesMap.put(id, obj);
	}
	
	/**
	 * Returns only the table skeleton: an empty resultList and multiValueList, the column
	 * definitions, default paging and the sort column. Rows are fetched afterwards through
	 * listOrchestrationProfileRows. An unauthorized caller gets only isAuthorized false. The
	 * license flag is reported to the client but does not block the response.
	 */
	public void listProfiles(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try
		{
			JSONObject responseObj = new JSONObject();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			HttpSession session = request.getSession();
			Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			if (!ClientAuthorizationUtil.isAuthorized(request, OrchestrationConstants.ORCHESTRATION_PROFILE_ACTION_ID)) {
				responseObj.put("isAuthorized", false);
				
			} else {
				responseObj.put("isAuthorized", true);
				responseObj.put("isLicensed", OrchestrationUtil.isOrchestrationLicensed());
			responseObj.put("resultList", new JSONArray());  

		    responseObj.put("multiValueList", new JSONObject()); 

		    // The columns come from the default custom view registered under the module name
		    // "OrchestrationProfile", the same name used for the range lookups below.
		    Long cvId = ColumnConfiguration.getDefaultCvId("OrchestrationProfile");

		    viewColumnList =ColumnConfiguration.getViewColumnList(cvId);

		    JSONArray cols = new JSONArray(); 

		    // The actions column is added first, ahead of the configured ones, with a fixed 10%
		    // width; it is not part of the column configuration.
		    JSONObject col = new JSONObject();
		    col.put("columnName","actions");
		    col.put("columnDispName",rb.getString("admp.admin.custom_settgs.ldap_attrbs.text_actions"));
		    col.put("colWidth","10%");
		    cols.put(col);

		    // Each configured column's DISPLAY_NAME is a resource key translated through rb, and
		    // IS_SORT is copied so the client knows which headers can be sorted.
		    for(int i=0; i<viewColumnList.size(); i++){
		     HashMap columnProp = (HashMap) viewColumnList.get(i);
		     col = new JSONObject(); 
		     String columnName = (String)columnProp.get("COLUMN_NAME");
		     col.put("columnName",columnName);
		     col.put("columnDispName",rb.getString((String)columnProp.get("DISPLAY_NAME")));
		     col.put("IS_SORT", (Boolean)columnProp.get("IS_SORT"));
		     // The three association columns get a more link that opens a table view. The two
		     // template columns wrap their text at different widths, and the rules column also
		     // describes the columns of that popup table.
		     if(columnName.equalsIgnoreCase("ASSOCIATED_TEMPLATES")) {
    col.put("isMoreLink", true);
    col.put("linkResultView", "tableView");
			col.put("wrapColumn", true);
			col.put("colWidth","20%");
			} else if(columnName.equalsIgnoreCase("ASSOCIATED_WEBHOOK_TEMPLATES")) {
				col.put("isMoreLink", true);
		    	col.put("linkResultView", "tableView");
				col.put("wrapColumn", true);
				col.put("colWidth","15%");
		     }  else if(columnName.equalsIgnoreCase("ASSOCIATED_RULES")){
				col.put("colWidth","15%");
				col.put("isMoreLink", true);
		    	col.put("linkResultView", "tableView");
				// The popup table for rules has five columns in this order: processing order,
				// operator, field name, criteria and selected values. Their widths are bare
				// numbers, not percentages like the main columns.
				JSONArray tableCols = new JSONArray();

			    JSONObject tableCol = new JSONObject();
			    tableCol.put("columnName","PROCESSING_ORDER");
			    tableCol.put("columnDispName", rb.getString("admp.ad_explorer.view_security.attrib_disp_name.s_no"));
			    tableCol.put("colWidth","20");
			    tableCols.put(tableCol);

			    tableCol = new JSONObject();
			    tableCol.put("columnName","PROCESS_MATCH_CRITERIA");
			    tableCol.put("columnDispName",rb.getString("admp.orchestration.template.list.operator"));
			    tableCol.put("colWidth","20");
			    tableCols.put(tableCol);

			    tableCol = new JSONObject();
			    tableCol.put("columnName","FIELD_NAME");
			    tableCol.put("columnDispName",rb.getString("admp.mgmt.bulk_creation.common.text.name"));
			    tableCol.put("colWidth","20");
			    tableCols.put(tableCol);

			    tableCol = new JSONObject();
			    tableCol.put("columnName","MATCH_CRITERIA");
			    tableCol.put("columnDispName",rb.getString("admp.workflow.assigningrule.list_rules.rule_criteria"));
			    tableCol.put("colWidth","20");
			    tableCols.put(tableCol);

			    tableCol = new JSONObject();
			    tableCol.put("columnName","ACTIONS");
			    tableCol.put("columnDispName",rb.getString("admp.orchestration.template.list.selected_values"));
			    tableCol.put("colWidth","70");
			    tableCols.put(tableCol);

			    col.put("tableCols", tableCols);
		        } else {
				 // Every other configured column gets a fixed 15% width.
				 col.put("colWidth","15%");
		     }
		     cols.put(col);
		    }

		    responseObj.put("cols",cols); 	

		    JSONObject jsonObj = new JSONObject();
		    // Paging starts at row 1 and ends at the login's default range; for example, a default
		    // range of 25 gives startIndex 1 and toIndex 25. totalCount is 0 and isNavigate false
		    // because no rows have been loaded yet.
		    ArrayList rangeList = NavigateRangeUtil.getRangeListForModule("OrchestrationProfile");

		    Integer range = NavigateRangeUtil.getDefaultRange("OrchestrationProfile", loginId);
		    jsonObj.put("startIndex", 1);
		    jsonObj.put("toIndex",range);
		    jsonObj.put("rangeList",new JSONArray(rangeList));
		    jsonObj.put("range",range);
		    jsonObj.put("isMiniNav",false);
		    jsonObj.put("totalCount",0);
		    jsonObj.put("isNavigate",false);
		    responseObj.put("pageNavigateData",jsonObj);

		    // The list is sorted by profile name by default, with sortingOrder true.
		    responseObj.put("sortCol","ORCHESTRATION_PROFILE_NAME");
		    responseObj.put("sortingOrder",true);
			
			
			}
			// Written for both the authorized and the unauthorized response.
			ClientUtil.writeJSONResponse(response, responseObj);
		}
		catch(Exception exp)
		{
			// Any exception is only printed, so nothing further is written to the response by this
			// method.
			exp.printStackTrace();
		}
	}
	
	/**
	 * Returns the rows for the list. The "params" request parameter is parsed as JSON and passed,
	 * together with the current column list, the login id and the extra attributes, to
	 * getProfileList, whose result replaces the whole response object.
	 */
	public void listOrchestrationProfileRows(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try
		{
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		HttpSession session = request.getSession();
		JSONObject responseObj = new JSONObject();
		if (!ClientAuthorizationUtil.isAuthorized(request, OrchestrationConstants.ORCHESTRATION_PROFILE_ACTION_ID)) {
			responseObj.put("isAuthorized", false);
		}	else {
		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		JSONObject reqParams = new JSONObject(request.getParameter("params"));
		ArrayList viewColumnList = ColumnConfiguration.getViewColumnList(ColumnConfiguration.getDefaultCvId("OrchestrationProfile"));
		responseObj = OrchestrationProfileHandler.getProfileList(reqParams, viewColumnList, loginId, rb,
                additionalAttributesMap);
		}
		ClientUtil.writeJSONResponse(response, responseObj);
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
		}
	}
	
	/**
	 * Turns one profile on or off. The license is checked first, and an unlicensed call gets
	 * statusCode 0 with the license message. Both the action-level and the profile-level
	 * authorization must then pass. profileId is parsed before the try block, so a missing or
	 * non-numeric value throws out of this method instead of being caught.
	 */
	public void enableDisableProfile(HttpServletRequest request, HttpServletResponse response) throws Exception {
		logger.log(Level.INFO, "Enable/disable profile");
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		JSONObject jsonObj = new JSONObject();
		HttpSession session = request.getSession();
		Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		CommonUtil.getUserId(loginId);
		String technicianName = WorkFlowUtil.getFullName(loginId);
		Long profileId = Long.parseLong(request.getParameter("profileId"));
		try {
			
			if(!OrchestrationUtil.isOrchestrationLicensed()){
				jsonObj.put("statusCode", 0);
				jsonObj.put("statusMessage", rb.getString("admp.orch.license_error"));
			} else if(ClientAuthorizationUtil.isAuthorized(request, OrchestrationConstants.ORCHESTRATION_PROFILE_ACTION_ID) && OrchestrationUtil.isProfileAuthorized(profileId, loginId,true,true)){
				String statusMessage = null;
				Integer statusCode = 0;
				// Boolean.valueOf is true only for "true" in any case; a missing or other value
				// means disable.
				Boolean isEnabled = Boolean.valueOf(request.getParameter("isEnabled"));
				// The handler returns one of four status constants. Only the two success codes
				// lead to an audit record, with the profile name looked up after the change.
				statusCode = OrchestrationProfileHandler.enableDisableProfile(profileId, isEnabled);
				if (statusCode.equals(OrchestrationConstants.ENABLE_PROFILE_SUCCESS)) {
					statusMessage = rb.getString("admp.admin.notification_profile.enable_profile.success");
					String profileName = OrchestrationProfileHandler.getProfileName(profileId);
					AdminAuditUtil.saveAuditDetails(technicianName, AdminAuditConstants.ORCHESTRATION_PROFILE_CATEGORY_ID, profileName, AdminAuditConstants.ACTION_ENABLED, loginId, profileId, new HashMap<>());
				} else if (statusCode.equals(OrchestrationConstants.DISABLE_PROFILE_SUCCESS)) {
					statusMessage = rb.getString("admp.admin.notification_profile.disable_profile.success");
					String profileName = OrchestrationProfileHandler.getProfileName(profileId);
					AdminAuditUtil.saveAuditDetails(technicianName, AdminAuditConstants.ORCHESTRATION_PROFILE_CATEGORY_ID, profileName, AdminAuditConstants.ACTION_DISABLED, loginId, profileId, new HashMap<>());
				} else if (statusCode.equals(OrchestrationConstants.ENABLE_PROFILE_FAILURE)) {
					statusMessage = rb.getString("admp.admin.notification_profile.enable_profile.failure");
				} else if (statusCode.equals(OrchestrationConstants.DISABLE_PROFILE_FAILURE)) {
					statusMessage = rb.getString("admp.admin.notification_profile.disable_profile.failure");
				}
				// If the code matches none of the four constants, statusMessage stays null, and
				// org.json drops a key put with a null value, so statusMessage is absent from the
				// response.
				jsonObj.put("statusCode", statusCode);
				jsonObj.put("statusMessage", statusMessage);
			} else {
				jsonObj.put("isAuthorized", false);
			}
			// Writes the JSON by hand and closes the writer, unlike the list handlers, which use
			// ClientUtil.writeJSONResponse.
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(jsonObj.toString());
			writer.close();
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}
	
	/**
	 * Deletes one profile. Authorization is checked before the license here, which is the reverse
	 * of enableDisableProfile, and the profile-level check passes false for both flags. An
	 * unlicensed call gets statusCode -1.
	 */
	public void deleteProfile(HttpServletRequest request, HttpServletResponse response) throws Exception {
		logger.log(Level.INFO, "Going to delete profile");
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		HttpSession session = request.getSession();
		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		CommonUtil.getUserId(loginId);
		String technicianName = WorkFlowUtil.getFullName(loginId);
		String profileId = request.getParameter("profileId");

		try {

			JSONObject jsonObj = new JSONObject();
			if (ClientAuthorizationUtil.isAuthorized(request, OrchestrationConstants.ORCHESTRATION_PROFILE_ACTION_ID) && OrchestrationUtil.isProfileAuthorized(Long.parseLong(profileId),loginId,false,false)) {
				if (!OrchestrationUtil.isOrchestrationLicensed()) {
					jsonObj.put("statusCode", -1);
					jsonObj.put("statusMessage", rb.getString("admp.orch.license_error"));
				} else {
					String statusMessage = null;
					Integer statusCode = 0;
					// The name is read before the delete call, so the audit record carries the
					// name the profile had.
					String profileName = OrchestrationProfileHandler.getProfileName(Long.valueOf(profileId));
					if (profileId != null) {
						statusCode = OrchestrationProfileHandler.deleteProfile(new Long(profileId), rb);
					}
					// A code of 0 means the delete succeeded; only then is an audit record
					// written. For any other code statusMessage is null, so that key is left out
					// of the response.
					if (statusCode.equals(0)) {
						statusMessage = rb.getString("admp.admin.notification_profile.delete_profile.success");
						AdminAuditUtil.saveAuditDetails(technicianName, AdminAuditConstants.ORCHESTRATION_PROFILE_CATEGORY_ID, profileName, AdminAuditConstants.ACTION_DELETED, loginId, Long.valueOf(profileId), new HashMap<>());
					}
					jsonObj.put("statusCode", statusCode);
					jsonObj.put("statusMessage", statusMessage);

				}

			} else {
				jsonObj.put("isAuthorized", false);
			}

			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(jsonObj.toString());
			writer.close();
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}
	
	/**
	 * Returns everything the create/edit form needs: the profile itself plus the option lists for
	 * categories, fields, filters, match criteria, templates, delegated domains and technicians,
	 * and attribute inputs. A missing profileId means a new profile, and null is passed to
	 * isProfileAuthorized in that case.
	 */
	public void editProfile(HttpServletRequest request, HttpServletResponse response) {
		JSONObject responseObj = new JSONObject();
		try {
			HttpSession session = request.getSession();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			CommonUtil.getUserId(loginId);
			ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
			String profileId = request.getParameter("profileId");
			// For example, "42" becomes 42L, and an absent parameter becomes null.
			Long profileIdLong = 0L;
			if(profileId!=null)
				profileIdLong = Long.parseLong(profileId);
			else
				profileIdLong = null;
			if (ClientAuthorizationUtil.isAuthorized(request, OrchestrationConstants.ORCHESTRATION_PROFILE_ACTION_ID) && OrchestrationUtil.isProfileAuthorized(profileIdLong,loginId,true,true)) {
				responseObj.put("isAuthorized", true);
				JSONObject profileDetails = null;
				// An existing profile is loaded with its details. A new one starts with an empty,
				// serialized MgmtRuleGroup as associatedRules and isNewUI set to true.
				if(profileId!=null && !profileId.equals("")) {
					logger.log(Level.INFO, "Editing profile Started ");
					profileDetails = OrchestrationProfileHandler.getProfileDetails(Long.valueOf(profileId), rb);
					logger.log(Level.INFO, "profile details : "+profileDetails.toString());
				} else {
					profileDetails = new JSONObject();
					MgmtRuleGroup mgmtRuleGroup = new MgmtRuleGroup();
					profileDetails.put("associatedRules", mgmtRuleGroup.serializeToJsonObject());
					profileDetails.put("isNewUI", true);
				}
				responseObj.put("profileDetails", profileDetails);
				// One call to getProfileModuleOptions provides three parts of the response: the
				// categories, the fields per category, and the filter fields per category field.
				JSONObject profileModuleOptions = OrchestrationUtil.getProfileModuleOptions(rb);
				responseObj.put("profileCategoryOptions", profileModuleOptions.get("moduleCategory"));
				responseObj.put("profileCategoryFieldOptions", profileModuleOptions.get("moduleCategoryFieldsList"));
				responseObj.put("profileCategoryFieldVsFilterOptions", profileModuleOptions.get("moduleCategoryFieldsListVsFilterFields"));
				responseObj.put("profileCategoryFilterOptions", OrchestrationUtil.getProfileCategoryFilterOptions(rb,additionalAttributesMap));
				// Match criteria come from the named condition-field and match-criteria tables,
				// translated through rb.
				JSONObject supportedMatchCriteriaArray = MgmtRuleHandler.getSupportedMatchCriteriaDetails("OrchestrationConditionFieldVsCrit", "ADMPMgmtRulesMatchCriterias", rb);
				responseObj.put("supportedMatchCriteriaArray", supportedMatchCriteriaArray);
				
				JSONObject templateList = FcLayoutViewHandler.getAllLayoutsUnchecked(loginId);
				responseObj.put("templateList", templateList);
				
				JSONArray fieldsArray = MgmtRuleHandler.getReportConditionFields("OrchestrationConditionFields", rb);
				responseObj.put("fieldsArray", fieldsArray);
				// Domain and technician lists are limited to what this login is delegated for this
				// action.
				ArrayList delegatedDomains = HelpdeskUtil.getDelegatedDomainsForAction(loginId,OrchestrationConstants.ORCHESTRATION_PROFILE_ACTION_ID);
				responseObj.put("delegatedDomains", FcJSONUtility.getJSONArray(delegatedDomains));
				JSONArray delegatedTechnicians = HelpdeskUtil.getPermittedTechnicians(loginId, rb, null);
				responseObj.put("delegatedTechnicians", delegatedTechnicians);
				ArrayList delegatedDomainList = HDTDomainHandler.getDomainListForUser(loginId, OrchestrationConstants.ORCHESTRATION_PROFILE_ACTION_ID, authObject);
		        responseObj.put("domainList", DomainUtil.getDomainJsonArray(delegatedDomainList));
		        
		        // The object type choices are fixed and come from getObjectFilterValues.
		        responseObj.put("filterValues", getObjectFilterValues());
		        responseObj.put("attribInputDetails", OrchestrationUtil.getAttributeInputDetails(rb, loginId));
			} else {
				responseObj.put("isAuthorized", false);
			}
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(responseObj.toString());
			writer.close();
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
		}
	}
	
	/**
	 * Returns two fixed choices, value "1" for users and "2" for groups. The labels are resource
	 * keys and are returned without being translated.
	 */
	private JSONArray getObjectFilterValues() throws JSONException{
		JSONArray filterValues = new JSONArray();
	    JSONObject filterValue = new JSONObject();
	    filterValue.put("value", "1");
	    filterValue.put("label","admp.common.text.users");
	    filterValues.put(filterValue);
	    filterValue = new JSONObject();
	    filterValue.put("value", "2");
	    filterValue.put("label","admp.common.text.groups");
	    filterValues.put(filterValue);
	    return filterValues;
	}

	/**
	 * Creates or updates a profile from the "params" JSON. The order of steps is: license check,
	 * action authorization, look up the name, domain, template and profile authorization, snapshot
	 * the old profile for an update, duplicate-name check, save, audit, then reinitialize profile
	 * sync attributes. A missing profileId key in params makes getLong throw, which the outer
	 * catch handles.
	 */
	public void saveProfile(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject jsonObj = new JSONObject();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			if(!OrchestrationUtil.isOrchestrationLicensed()){
				jsonObj.put("statusCode", -1);
				jsonObj.put("statusMessage", rb.getString("admp.orch.license_error"));
			} else if (!ClientAuthorizationUtil.isAuthorized(request, OrchestrationConstants.ORCHESTRATION_PROFILE_ACTION_ID)) {
				jsonObj.put("isAuthorized", false);
			} else {
				String params = request.getParameter("params");
				logger.log(Level.INFO, "Profile creation params: "+params);
				Long userId = CommonUtil.getUserId((Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID"));
				Long loginId = (Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
				Integer statusCode = 0;
				String statusMessage = "";
				JSONObject json = new JSONObject(params);
				String profileName = (String) json.get("profileName");
				Long currentProfileId = json.getLong("profileId");
				// Looks up the id of any profile that already uses this name. The check at 437
				// treats 0 as no such profile.
				Long profileId = OrchestrationProfileHandler.getProfileId(
						profileName);
					// The admin login skips the domain and template checks, but every login must
					// pass the profile-level check. A refusal is written and returned at once,
					// before anything is saved.
					if ((!loginId.equals(CommonUtil.ADMIN_LOGIN_ID)
							&& (!checkDomainAuthorization(json, request, loginId)
							|| !OrchestrationUtil.isTemplateAuthorised(request)))
							|| !OrchestrationUtil.isProfileAuthorized(currentProfileId, loginId, true, true)) {
						jsonObj.put("isAuthorized", false);
						response.setContentType("application/json");
						PrintWriter writer = response.getWriter();
						writer.print(jsonObj.toString());
						writer.close();
						return;
					 }
					    // These start empty, so a create is audited against an empty old profile.
					    JSONObject oldProfile = new JSONObject();
					    Properties props = new Properties();
					    JSONObject profileVsCriteira = new JSONObject();
						// Only an explicit action of "Update" takes a snapshot of the current
						// profile and its criteria (stored as associatedRules1) to compare with
						// the saved result in the audit.
						if (json.has("action") && "Update".equals(json.getString("action"))) {
							oldProfile = OrchestrationProfileHandler.getProfileDetails(currentProfileId, rb);
							profileVsCriteira = OrchestrationProfileHandler.getProfileVsCriteria(currentProfileId, rb);
							oldProfile.put("associatedRules1", profileVsCriteira);
						}
						// The name counts as a duplicate only when it belongs to a different
						// profile. For example, saving profile 7 under a name held by profile 9 is
						// rejected; keeping profile 7's own name, or using an unused name (id 0),
						// proceeds.
						if (!profileId.equals(0L)
								&& !profileId.equals(currentProfileId)) {
							statusCode = OrchestrationConstants.DUPLICATE_TEMPLATE_NAME;
							statusMessage = rb.getString("admp.admin.notification_profile.duplicate_profile_name");

						} else {
							// addProfileDetails returns its status and the saved profile's id as
							// strings in Properties. profileId is replaced with that id so the
							// fresh read below uses the saved profile.
							props = OrchestrationProfileHandler.addProfileDetails(json,userId,rb);
							statusCode = Integer.parseInt(props.getProperty("statusCode"));
							profileId = Long.parseLong(props.getProperty("profileId"));
							// The failure codes only set a message. Partial and full edit success
							// are audited as modified, and a create as created, each against a
							// fresh read of the profile and its criteria.
							if (statusCode.equals(OrchestrationConstants.EDIT_TEMPLATE_FAILURE)) {
								statusMessage = rb.getString("admp.admin.notification_profile.editprofile_failure");
							} else if (statusCode.equals(OrchestrationConstants.CREATE_TEMPLATE_FAILURE)) {
								statusMessage = rb.getString("admp.admin.notification_profile.createprofile_failure");
							} else if (statusCode.equals(OrchestrationConstants.EDIT_TEMPLATE_PARTIAL_SUCCESS)) {
								statusMessage = rb.getString("admp.admin.notification_profile.editprofile_partially_updated");
								JSONObject newProfile = OrchestrationProfileHandler.getProfileDetails(profileId, rb);
								profileVsCriteira  = OrchestrationProfileHandler.getProfileVsCriteria(profileId, rb);
								newProfile.put("associatedRules1", profileVsCriteira);
								OrchestrationAdminAuditHandler.fillOrchestrationProfileAuditDetails(loginId, AdminAuditConstants.ACTION_MODIFIED, oldProfile,
										newProfile, rb);
							} else  if (statusCode.equals(OrchestrationConstants.EDIT_TEMPLATE_SUCCESS)) {
								statusMessage = rb.getString("admp.admin.management_profile.editprofile_success");
								JSONObject newProfile = OrchestrationProfileHandler.getProfileDetails(profileId, rb);
								profileVsCriteira  = OrchestrationProfileHandler.getProfileVsCriteria(profileId, rb);
								newProfile.put("associatedRules1", profileVsCriteira);
								OrchestrationAdminAuditHandler.fillOrchestrationProfileAuditDetails(loginId, AdminAuditConstants.ACTION_MODIFIED, oldProfile,
										newProfile, rb);
							} else if (statusCode.equals(OrchestrationConstants.CREATE_TEMPLATE_SUCCESS)) {
								statusMessage = rb.getString("admp.admin.management_profile.createprofile_success");
								JSONObject newProfile = OrchestrationProfileHandler.getProfileDetails(profileId, rb);
								profileVsCriteira  = OrchestrationProfileHandler.getProfileVsCriteria(profileId, rb);
								newProfile.put("associatedRules1", profileVsCriteira);
								OrchestrationAdminAuditHandler.fillOrchestrationProfileAuditDetails(loginId, AdminAuditConstants.ACTION_CREATED, oldProfile,
										newProfile, rb);
						}
					
					// Runs after every call to addProfileDetails, whatever status it returned, but
					// not when the name was rejected as a duplicate.
					OrchestrationUtil.initializeProfileSyncAttributes();
					logger.log(Level.INFO, "Profile creation : " + statusMessage);
				}

				jsonObj.put("statusCode", statusCode);
				jsonObj.put("statusMessage", statusMessage);
			}
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(jsonObj.toString());
			writer.close();
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	/*
	 * Checks that the technician is authorized for the objects (field 19102)
	 * and OUs (field 19104) used in the rule criteria.
	 */
	private boolean checkDomainAuthorization(JSONObject ruleCriteriaJsonObj, HttpServletRequest request, Long loginId) {
		// Starts as authorized. Any parse error, such as a missing rulesList, fieldsDetails,
		// componentVals or multipleInput, is caught and turns the result into false.
		boolean result = true;
		try {
			// A profile without rule criteria names no object or OU to check. The criteria may
			// come as an object or as a JSON string, as OrchestrationProfile reads them.
			if (!ruleCriteriaJsonObj.has("ruleCriteria")) {
				return true;
			}
			// Converting to a string and parsing again gives a JSONObject whether ruleCriteria is
			// stored as an object or as a string.
			JSONObject ruleCriteriaObj = new JSONObject(ruleCriteriaJsonObj.get("ruleCriteria").toString());
			JSONArray rulesList = ruleCriteriaObj.getJSONArray("rulesList");
			for (int i = 0; i < rulesList.length(); i++) {
				JSONObject ruleObj = rulesList.getJSONObject(i);
				JSONArray fieldsDetails = ruleObj.getJSONArray("fieldsDetails");
				for (int j = 0; j < fieldsDetails.length(); j++) {
					JSONObject fieldObj = fieldsDetails.getJSONObject(j);
					// componentVals is parsed as a single object and wrapped in a one-element
					// array, so the k loop runs exactly once for each field.
					JSONArray fieldValues = new JSONArray()
							.put(new JSONObject(String.valueOf(fieldObj.get("componentVals"))));
					for (int k = 0; k < fieldValues.length(); k++) {
						JSONObject fieldValueObj = fieldValues.getJSONObject(k);
						// Each selected value of this field is checked on its own against the
						// orchestration profile action; the first value that is not allowed ends
						// the check with false.
						if (fieldObj.getInt("fieldId") == 19102) {
							JSONArray multipleInput = fieldValueObj.getJSONArray("multipleInput");
							for (int l = 0; l < multipleInput.length(); l++) {
								JSONObject multipleInputObj = multipleInput.getJSONObject(l);
								if (!ClientAuthorizationUtil.isAuthorized(request, multipleInputObj.getString("value"), OrchestrationConstants.ORCHESTRATION_PROFILE_ACTION_ID)) {
									return false;
								}
							}
						} else if (fieldObj.getInt("fieldId") == 19104) {
							JSONArray multipleInput = fieldValueObj.getJSONArray("multipleInput");
							for (int l = 0; l < multipleInput.length(); l++) {
								JSONObject multipleInputObj = multipleInput.getJSONObject(l);
								String label=multipleInputObj.getString("label");
								if (!label.equalsIgnoreCase("DomainName")) {
									String ouDnName = multipleInputObj.getString("value");
									String domainName = DomainUtil.getDomainNamefromDN(ouDnName);
									ADMPAuthObject authObject = ClientUtil.getAuthObject(request);
									if(!HelpdeskUtil.isAuthorizedOU(domainName, loginId, ouDnName, OrchestrationConstants.ORCHESTRATION_PROFILE_ACTION_ID, authObject)){
										return false;
									}
								} 
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		// true here means every object and OU value in the criteria passed its check, or the
		// criteria named none.
		return result;
	}
}
