/*
 * Serves the JSON endpoints behind the LDAP custom attribute settings page: the empty page layout,
 * listing and searching attributes, saving, deleting, checking an attribute's schema entry across
 * configured domains, and testing text for personal-data attributes. Each handler first checks the
 * caller's authorization and, if refused, answers with only isAuthorized false. Saving matches the
 * submitted report and management-action names against parallel arrays in CustomAttribUtil, where
 * one index links a report to its table, base report, search string and object class. For each
 * linked base report it registers the attribute with, or removes it from, the AD sync balancer.
 * Handlers write their results as JSON and print exceptions instead of rethrowing them.
 */
package com.adventnet.sym.adsm.common.webclient.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.admin.constants.AdminConfigConstants;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationConstants;
import com.adventnet.sym.adsm.common.server.cache.LayoutCache;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.usermanagement.SystemLevelAttrUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.CustomAttribUtil;
import com.manageengine.ads.fw.adsync.ADSyncLoadBalancer;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class CustomAction extends DispatchAction{
	
	/**
	 * Created lazily and shared; volatile so that a thread reading it in getInstance without the
	 * lock sees a fully constructed object.
	 */
	private static volatile CustomAction instance = null;

	/**
	 * @return CustomAction instance
	 */
	public static CustomAction getInstance() {
		// The outer check avoids locking once the instance exists; the inner check under the class
		// lock stops two threads that both saw null from each creating an instance.
		if(instance == null) {
			synchronized(CustomAction.class) {
				if(instance == null) {
					instance = new CustomAction();
				}
			}
		}
		return instance;
	}
	
	/**
	 * This API prepares layout for Custom Attribute settings page in the GUI.
	 * @param request
	 * @param response
	 */
	
	public void getCustomAttrLayout(HttpServletRequest request,HttpServletResponse response){
		
		// The object is written out on both branches, so an unauthorized caller still gets a JSON
		// body, holding only isAuthorized false.
		JSONObject responseObj = new JSONObject();
		try {
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			HttpSession session = request.getSession();
			Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			if(!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.LDAP_ATTRIBUTES_ACTION_ID)) {
				responseObj.put("isAuthorized", false);
			}else {
				responseObj.put("isAuthorized", true);
			// The attribute list and table rows start empty, and totalCount below is 0; the page
			// must load the real rows with a later request such as getCustomAttributes.
			responseObj.put("customAttrs", new JSONArray());
			responseObj.put("customAttrCols", getCustomAttrColumns(rb));
			responseObj.put("tableData", new JSONArray());
	
			JSONObject jsonObj = new JSONObject();
			ArrayList rangeList = NavigateRangeUtil.getRangeListForModule("CustomAttribute");
			// The page size is the per-login default for the module; for a default of 25 the page
			// starts as rows 1 to 25, with no navigation and a total of 0.
			Integer range 		= NavigateRangeUtil.getDefaultRange("CustomAttribute", loginId);
			jsonObj.put("startIndex", 1);
			jsonObj.put("toIndex", range);
			jsonObj.put("rangeList", new JSONArray(rangeList));
			jsonObj.put("range", range);
			jsonObj.put("isMiniNav", false);
			jsonObj.put("totalCount", 0);
			jsonObj.put("isNavigate", false);
			responseObj.put("pageNavigateData", jsonObj);
			// The initial sort is on DISPLAY_NAME, one of the two columns that
			// getCustomAttrColumns marks sortable.
			responseObj.put("sortCol", "DISPLAY_NAME");
			responseObj.put("sortingOrder", true);
			responseObj.put("isGDPRComplianceEnabled", CommonUtil.isGDPRComplianceEnabled());
	
			// Each filter option pairs an untranslated resource key, left for the client to
			// translate, with a data-type value; the first option's empty value stands for no
			// data-type filter.
			JSONArray filterValues = new JSONArray();
	
			JSONObject optionList = new JSONObject();
			optionList.put("label", "admp.common.text.all");
			optionList.put("value", "");
			filterValues.put(optionList);
	
			optionList = new JSONObject();
			optionList.put("label", "admp.admin.custom_settgs.ldap_attrbs.attribvalue_unicode_string");
			optionList.put("value", "Unicode String");
			filterValues.put(optionList);
	
			optionList = new JSONObject();
			optionList.put("label", "admp.admin.custom_settgs.ldap_attrbs.attribvalue_integer");
			optionList.put("value", "Integer");
			filterValues.put(optionList);
	
			optionList = new JSONObject();
			optionList.put("label", "admp.admin.custom_settgs.ldap_attrbs.attribvalue_large_integer");
			optionList.put("value", "Large Integer");
			filterValues.put(optionList);
	
			optionList = new JSONObject();
			optionList.put("label", "admp.admin.custom_settgs.ldap_attrbs.attribvalue_boolean");
			optionList.put("value", "Boolean");
			filterValues.put(optionList);

			optionList = new JSONObject();
			optionList.put("label", "admp.admin.custom_settgs.ldap_attrbs.attribvalue_multivalue_string");
			optionList.put("value", "Multivalue");
			filterValues.put(optionList);

			optionList = new JSONObject();
			optionList.put("label", "admp.admin.custom_settgs.ldap_attrbs.attribvalue_utc_coded_time");
			optionList.put("value", "UTC Coded Time");
			filterValues.put(optionList);

			responseObj.put("filterValues", filterValues);
			}
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(responseObj.toString());
			writer.close();
		}catch(Exception e){
			// A failure here writes nothing, so the client gets an empty response body.
			e.printStackTrace();
		}
	}

	/**
	 * This API populates layout columns in Custom Attribute settings page in the GUI.
	 * @param rb
	 * @return
	 */
	
	public JSONArray getCustomAttrColumns(AdventNetResourceBundle rb) {
		// Builds six columns in display order, with widths of 10, 15, 15, 15, 20 and 25 percent
		// that add up to 100; only DISPLAY_NAME and LDAP_NAME are sortable, and the actions column
		// has no IS_SORT key. Headers are translated here through rb. If a lookup throws, the
		// columns added before the failure are still returned.
		JSONArray cols = new JSONArray();

		try{
			JSONObject col = new JSONObject();
			col.put("columnName", "actions");
			col.put("columnDispName", rb.getString("admp.admin.custom_settgs.ldap_attrbs.text_actions"));
			col.put("colWidth", "10%");
			cols.put(col);

			col = new JSONObject();
			col.put("columnName", "DISPLAY_NAME");
			col.put("columnDispName", rb.getString("admp.admin.custom_settgs.ldap_attrbs.attribname_display_name"));
			col.put("colWidth", "15%");
			col.put("IS_SORT", true);
			cols.put(col);
			
			col = new JSONObject();
			col.put("columnName", "LDAP_NAME");
			col.put("columnDispName", rb.getString("admp.admin.custom_settgs.ldap_attrbs.attribname_ldap_name"));
			col.put("colWidth", "15%");
			col.put("IS_SORT", true);
			cols.put(col);

			col = new JSONObject();
			col.put("columnName", "DATA_TYPE");
			col.put("columnDispName", rb.getString("admp.admin.custom_settgs.ldap_attrbs.attribname_data_type"));
			col.put("colWidth", "15%");
			col.put("IS_SORT", false);
			cols.put(col);

			col = new JSONObject();
			col.put("columnName", "FOR_REPORTS");
			col.put("columnDispName", rb.getString("admp.admin.custom_settgs.ldap_attrbs.text_reports_associated"));
			col.put("colWidth", "20%");
			col.put("IS_SORT", false);
			cols.put(col);

			col = new JSONObject();
			col.put("columnName", "MGMT_ACTIONS");
			col.put("columnDispName", rb.getString("admp.admin.custom_settgs.ldap_attrbs.text_mgmt_action_associated"));
			col.put("colWidth", "25%");
			col.put("IS_SORT", false);
			cols.put(col);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return cols;
	}
	
	/**
	 * This API controller gets custom attributes to be shown under custom settings -> LDAP attributes
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	
	public void getCustomAttributes(HttpServletRequest request,HttpServletResponse response) throws Exception {
		
		try{
			// Authorization is checked before the params parameter is read, so a refused caller's
			// input is never parsed.
			if(!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.LDAP_ATTRIBUTES_ACTION_ID)) {
				response.setContentType("application/json");
				ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized", false));
				return;
			}
			
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			HttpSession session = request.getSession();
			Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			// params must be a JSON object string; if it is not, construction throws, the catch
			// below prints the error and no body is written.
			JSONObject reqParams = new JSONObject(request.getParameter("params"));
			
			// CustomAttribUtil.getAttributes builds the whole response from the request
			// parameters, the login id and the bundle; this handler only writes it out.
			JSONObject responseObj = CustomAttribUtil.getAttributes(reqParams, loginId, rb);
			
			response.setContentType("application/json");	
			PrintWriter writer = response.getWriter();
			writer.print(responseObj.toString());
			writer.close();

		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * This API saves the newly added or edited attribute details.
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	
	@SuppressWarnings("unchecked")
	public void saveCustomAttributes(HttpServletRequest request,HttpServletResponse response) throws Exception {
		
		
		try{
			JSONObject responseObj = new JSONObject();
			if(!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.LDAP_ATTRIBUTES_ACTION_ID)) {
				responseObj.put("isAuthorized", false);
				response.setContentType("application/json");	
				ClientUtil.writeJSONResponse(response, responseObj);
				return;
			}
			
			SystemLevelAttrUtil.getProductLevelLdaps();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			HttpSession session = request.getSession();
			Long loginId= (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			// Only "add" is tested for the add path below; any other value, not just "edit", runs
			// the update path.
			String operation = request.getParameter("action");
			JSONObject attributeDetails = new JSONObject(request.getParameter("attributeDetails"));
			ArrayList<Long> modifiedRoles=new ArrayList<Long>();

			// fieldId is read with getLong even when adding, so the key must be present; a missing
			// key throws, and the outer catch leaves no body written.
			Long fieldId 			= attributeDetails.getLong("fieldId");
			String displayName 		= attributeDetails.getString("displayName");
			// The display name is trimmed before the duplicate checks, so " Dept" and "Dept"
			// collide; the LDAP name is not trimmed.
			displayName   	 		= displayName.trim();
			String ldapName 		= attributeDetails.getString("ldapName");
			String msg 				= null;
			// Read through get and toString, so a JSON true and the string "true" both give
			// "true".
			String enablePII        = attributeDetails.get("PII").toString();

			HashMap fieldDetails 	= new HashMap();
			String reportTxt = "";
			fieldDetails.put("displayName", displayName);
			fieldDetails.put("ldapName", ldapName);
			fieldDetails.put("dataType", attributeDetails.getString("dataType"));
			
			// On add, both the LDAP name and the display name must be unused; on edit only the
			// display name is checked, and fieldId is passed so the attribute's own current name
			// is not counted as a clash.
			if( 		(operation.equalsIgnoreCase("add") && (CustomAttribUtil.isDuplicateAttribute(ldapName,"LDAP_NAME"))) 
					|| 	(operation.equalsIgnoreCase("add") && CustomAttribUtil.isDuplicateAttribute(displayName,"DISPLAY_NAME"))
					|| 	(operation.equalsIgnoreCase("edit") && CustomAttribUtil.isDuplicateAttribute(displayName,"DISPLAY_NAME",fieldId)))
				{	
				msg = rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg_custom_attribute_already_exist");
				responseObj.put("status", "warning");
				responseObj.put("statusMessage", msg);
			} else if(!(reportTxt = CustomAttribUtil.isAlreadyAssociatedLdap(attributeDetails.getJSONArray("associateReports"),ldapName,displayName)).equals("")) {
				//checks for already Associated LDAP's attributes and shows warning message
				msg = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg_custom_attribute_already_associated"),rb.getString(reportTxt));
				responseObj.put("status", "warning");
				responseObj.put("statusMessage", msg);
			} else {
				// Each submitted report name is matched, ignoring case, against reports[i]; on a
				// match tableArray[i] is collected, and the array's own spelling is appended. Two
				// matches give "R1, R2", joined by a comma and a space.
				JSONArray associateReports = attributeDetails.getJSONArray("associateReports");
				String forReports 	= "";
				ArrayList<String> associatedTables = new ArrayList<String>();
				for(int j=0;j<associateReports.length();j++){
					String report = (String)associateReports.get(j);
					for(int i=0; i<CustomAttribUtil.reports.length; i++){	
						if(report.equalsIgnoreCase(CustomAttribUtil.reports[i])){
							associatedTables.add(CustomAttribUtil.tableArray[i]);
							if(forReports != ""){
								forReports  = forReports+", ";
							}
							forReports  = forReports+CustomAttribUtil.reports[i];
						}
					}
				}
	 
				// && binds tighter than ||, so each operation is paired only with its own
				// column-name check; on edit ldapName is passed where add passes null.
				if(operation.equalsIgnoreCase("add") && CustomAttribUtil.isColumnNameDuplicate(displayName,associatedTables,null) 
						|| operation.equalsIgnoreCase("edit") && CustomAttribUtil.isColumnNameDuplicate(displayName,associatedTables,ldapName)){
					msg = rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg_custom_attribute_already_exist");
					responseObj.put("status", "warning");
					responseObj.put("statusMessage", msg);
				}
				else{
				fieldDetails.put("associatedTables", associatedTables);
				fieldDetails.put("forReports", forReports);

				// Management actions are matched against paramArray ignoring case and joined with
				// a bare comma, so two matches give "M1,M2", unlike the comma and space used for
				// reports.
				JSONArray associateMgmts = attributeDetails.getJSONArray("associateMgmts");
				String mgmtAction = "";
				ArrayList<String> mgmtArray = new ArrayList<String>();
				for(int j=0;j<associateMgmts.length();j++){
					String mgmt = (String)associateMgmts.get(j);
					for(int i=0; i<CustomAttribUtil.paramArray.length; i++){
						if(mgmt.equalsIgnoreCase(CustomAttribUtil.paramArray[i])){
							if(!mgmtAction.equals("")){
								mgmtAction = mgmtAction+",";
							}
							mgmtAction = mgmtAction+CustomAttribUtil.paramArray[i];
							mgmtArray.add(CustomAttribUtil.paramArray[i]);
						}
					}
				}
				fieldDetails.put("mgmtAction", mgmtAction);
				fieldDetails.put("mgmtArray", mgmtArray);
				
				// Rebuilds the report and management-action entries of fieldDetails from
				// attributeDetails, and appends matched tables to the same associatedTables list
				// used below.
				updateFieldDetailsTosave(attributeDetails,fieldDetails,associatedTables);
				
				if(operation.equalsIgnoreCase("add")){
					try{
						// msg is still null here, so it becomes non-null only if this add or its
						// sync registration throws; that is what triggers the cleanup below.
						modifiedRoles=CustomAttribUtil.addCustomFields(loginId,fieldDetails, enablePII);
						addCustomAttrToSync(associateReports, ldapName);
						responseObj.put("status", "success");
						responseObj.put("statusMessage", rb.getString("admp.admin.custom_settgs.ldap_attrbs.statmsg_custom_attribute_added"));
						SystemLevelAttrUtil.refreshAttributes();
					}catch(Exception e){
						e.printStackTrace();
						msg = rb.getString("admp.admin.custom_settgs.ldap_attrbs.statmsg_exception_occured_while_adding");
					}
					// Deletes the ADSMCustomFields rows matched by this LDAP name so that a failed
					// add leaves no partial record, then reports the error; if that delete also
					// fails, the response carries no status at all.
					if(msg != null){
						try{
							Criteria criter = new Criteria(Column.getColumn("ADSMCustomFields", "LDAP_NAME"),ldapName, 0);
							CommonUtil.getPersistence(new boolean[0]).delete(criter);
							msg = rb.getString("admp.admin.custom_settgs.ldap_attrbs.statmsg_exception_occured_while_adding");
							responseObj.put("status", "error");
							responseObj.put("statusMessage", msg);
						}catch(Exception e){
							e.printStackTrace();
						}
					}	
				} else {
					try{
						// Reached for every operation other than "add"; any exception in the
						// update or sync steps is turned into an error status instead of reaching
						// the outer catch.
						updateCustomAttribs(loginId,fieldDetails,associatedTables,fieldId, enablePII);
						modifiedRoles=CustomAttribUtil.updateCustomFields(loginId,fieldDetails,fieldId, enablePII);
						addCustomAttrToSync(associateReports, ldapName);
						
						// Removes the attribute from sync for every table the user did not select.
						// With tables T0, T1 and T2 and only T1 chosen, indices 0 and 2 are
						// removed, unless their base report is "-".
						for(int i = 0; i<CustomAttribUtil.tableArray.length; i++){
							if(!associatedTables.contains(CustomAttribUtil.tableArray[i])){
								if(!CustomAttribUtil.basereports[i].equals("-")){
									ADSyncLoadBalancer.getInstance().removeCustomAttrFromSync(CustomAttribUtil.basereports[i],ldapName);
								}
							}
						}
						responseObj.put("status", "success");
						responseObj.put("statusMessage", rb.getString("admp.admin.custom_settgs.ldap_attrbs.statmsg_custom_attribute_updated"));
						SystemLevelAttrUtil.refreshAttributes();
					}catch(Exception e){
						e.printStackTrace();
						msg = rb.getString("admp.admin.custom_settgs.ldap_attrbs.statmsg_exception_occured_while_updating");
						responseObj.put("status", "error");
						responseObj.put("statusMessage", msg);
					}
				  }
				}
			}
			// Every outcome from the checks above, whether warning, success or error, reaches this
			// single write.
			response.setContentType("application/json");	
			PrintWriter writer = response.getWriter();
			writer.print(responseObj.toString());
			writer.close();

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	
	/**
	 * A base report of "-" means no sync registration; any other base report of a matched report
	 * registers ldapName with the sync balancer under that report's search string and a key made
	 * of objectClass[i] plus a fixed suffix.
	 */
	private static void addCustomAttrToSync(JSONArray associateReports, String ldapName) throws Exception
	{
		for(int j=0;j<associateReports.length();j++){
			String report = (String)associateReports.get(j);
			for(int i=0; i<CustomAttribUtil.reports.length; i++){
				if(report.equalsIgnoreCase(CustomAttribUtil.reports[i]) && !CustomAttribUtil.basereports[i].equals("-")){
					ADSyncLoadBalancer.getInstance().addNewCustomAttrToSync(CustomAttribUtil.basereports[i], ldapName,CustomAttribUtil.searchString[i],CustomAttribUtil.objectClass[i]+"_report_custom_attributes_");
				}
			}
		}
	}
	
	/**
	 * Updates the stored field through CustomAttribUtil.updateCustomFields. It then removes the
	 * attribute from sync under the base report of each table in tableArray that is absent from
	 * associatedTables, pairing table i with base report i and skipping entries marked "-".
	 * Exceptions from either step propagate to the caller.
	 */
	public static void updateCustomAttribs(Long loginId,HashMap fieldDetails,ArrayList<String> associatedTables,Long fieldId,String enablePII) throws Exception
	{
		String ldapName = (String)fieldDetails.get("ldapName");
		CustomAttribUtil.updateCustomFields(loginId,fieldDetails,fieldId, enablePII);
		for(int i = 0; i<CustomAttribUtil.tableArray.length; i++){
			if(!associatedTables.contains(CustomAttribUtil.tableArray[i])){
				if(!CustomAttribUtil.basereports[i].equals("-")){
					ADSyncLoadBalancer.getInstance().removeCustomAttrFromSync(CustomAttribUtil.basereports[i],ldapName);
				}
			}
		}
	}
	
	/**
	 * Fills fieldDetails with associatedTables, forReports, mgmtAction and mgmtArray from the
	 * submitted report and management-action names, and registers the attribute for sync for each
	 * linked base report. Unlike the loop in saveCustomAttributes, the sync call here passes no
	 * object-class key. Matched tables are appended to the caller's list, not to a new one.
	 */
	public static void updateFieldDetailsTosave(JSONObject attributeDetails,HashMap fieldDetails,ArrayList<String> associatedTables) throws Exception
	{
		String ldapName = attributeDetails.getString("ldapName");
			JSONArray associateReports = attributeDetails.getJSONArray("associateReports");
			String forReports 	= "";
			for(int j=0;j<associateReports.length();j++){
				String report = (String)associateReports.get(j);
				for(int i=0; i<CustomAttribUtil.reports.length; i++){	
					if(report.equalsIgnoreCase(CustomAttribUtil.reports[i]))
						{
							associatedTables.add(CustomAttribUtil.tableArray[i]);
							// The first match gets no separator and each later one is prefixed
							// with ", "; matching reports[1] and then reports[3] gives reports[1]
							// + ", " + reports[3].
							if(forReports != ""){
								forReports  = forReports+", ";
							}
							forReports  = forReports+CustomAttribUtil.reports[i];
							if(!CustomAttribUtil.basereports[i].equals("-")){
								ADSyncLoadBalancer.getInstance().addNewCustomAttrToSync(CustomAttribUtil.basereports[i], ldapName,CustomAttribUtil.searchString[i]);
							}
						}
					}
				}
			fieldDetails.put("associatedTables", associatedTables);
			fieldDetails.put("forReports", forReports);
			JSONArray associateMgmts = attributeDetails.getJSONArray("associateMgmts");
			String mgmtAction = "";
			ArrayList<String> mgmtArray = new ArrayList<String>();
			for(int j=0;j<associateMgmts.length();j++){
				String mgmt = (String)associateMgmts.get(j);
				for(int i=0; i<CustomAttribUtil.paramArray.length; i++){
					if(mgmt.equalsIgnoreCase(CustomAttribUtil.paramArray[i])){
						// Joined with a bare comma; each matched entry is also added to mgmtArray,
						// so the same set is stored both as one string and as a list.
						if(!mgmtAction.equals("")){
							mgmtAction = mgmtAction+",";
						}
						mgmtAction = mgmtAction+CustomAttribUtil.paramArray[i];
						mgmtArray.add(CustomAttribUtil.paramArray[i]);
					}
				}
			}
			fieldDetails.put("mgmtAction", mgmtAction);
			fieldDetails.put("mgmtArray", mgmtArray);
			
	}
	
	/**
	 * This API deletes custom attributes.
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	
	public void deleteCustomAttribute(HttpServletRequest request,HttpServletResponse response) throws Exception {
		
		try{
			JSONObject responseObj = new JSONObject();
			if(!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.LDAP_ATTRIBUTES_ACTION_ID)) {
				responseObj.put("isAuthorized", false);
				response.setContentType("application/json");	
				ClientUtil.writeJSONResponse(response, responseObj);
				return;
			}
			
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);	
			String fieldIdstr = request.getParameter("fieldId");
			// A missing or non-numeric fieldId makes parseLong throw; the catch prints it and no
			// body is written.
			Long fieldId = Long.parseLong(fieldIdstr);
			// Looked up before deleteCustomFields so that the name is in hand for the sync removal
			// that follows the delete.
			String ldapName = CustomAttribUtil.getFieldLDAPName(fieldId);
			String message = CustomAttribUtil.deleteCustomFields(fieldId);
			// Only this exact success key counts as success and is translated; any other returned
			// message is sent untranslated with an error status.
			if(message.equalsIgnoreCase("admp.CustomFields.custom_fields.successfully_deleted")){
				// Removal is attempted under every base report, including entries marked "-",
				// once the delete has succeeded.
				for(String reportName : CustomAttribUtil.basereports){
					ADSyncLoadBalancer.getInstance().removeCustomAttrFromSync(reportName,ldapName);
				}
				responseObj.put("status", "success");
				responseObj.put("statusMessage", rb.getString(message));
				SystemLevelAttrUtil.refreshAttributes();
			} else {
				responseObj.put("status", "error");
				responseObj.put("statusMessage", message);
			}

			// The layout cache is cleared on both success and error.
			LayoutCache.getInstance().clear();
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(responseObj.toString());
			writer.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * This API checks whether LDAP attribute is multivalue or not.
	 * @param request
	 * @param response
	 */
	
	public void checkIfMultivalue(HttpServletRequest request,HttpServletResponse response) {
		
		try{
			JSONObject responseObj = new JSONObject();
			if(!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.LDAP_ATTRIBUTES_ACTION_ID)) {
				responseObj.put("isAuthorized", false);
				response.setContentType("application/json");	
				ClientUtil.writeJSONResponse(response, responseObj);
				return;
			}
			
			boolean isMultiValue = false;
			boolean IsConstructed = false;
			boolean isAvailable = false;
			String ldapName = request.getParameter("LDAP_NAME");
			// Domains are read under the admin login id rather than the caller's login, so every
			// configured domain is searched.
			ArrayList domainPropList = HDTDomainHandler.getConfiguredDomainsNativeProps(CommonUtil.ADMIN_LOGIN_ID);
			ArrayList attributeSchemaList = new ArrayList();
			ArrayList attributeList = new ArrayList();
			attributeList.add("isSingleValued");
			attributeList.add("systemFlags");
			// Matches the schema entry whose lDAPDisplayName equals the requested name; the value
			// is escaped so a name such as a*b becomes a\2ab and is matched literally instead of
			// as a wildcard.
			String searchString="(&(objectClass=attributeSchema)(lDAPDisplayName="+escapeLdapFilterValue(ldapName)+"))";
			for(int i=0;i<domainPropList.size();i++){
				Properties domainDetails = (Properties) domainPropList.get(i);
				String domainName = (String) domainDetails.get("DOMAIN_NAME");
				
				// Each domain's schema naming context is searched for only the isSingleValued and
				// systemFlags values, and the first result is used.
				attributeSchemaList =  ADHandler.getObjectsWithOutListener(domainDetails,domainDetails.getProperty("SCHEMA_NAMING_CONTEXT"),attributeList,searchString);
				if(attributeSchemaList.size() > 0)
				{
					isAvailable = true;
					Properties attributeProp = (Properties)attributeSchemaList.get(0);
					// The value is compared in its string form: "[0]" is treated as multivalued,
					// and a missing systemFlags value means not constructed.
					isMultiValue = attributeProp.get("isSingleValued").toString().equalsIgnoreCase("[0]");
					IsConstructed = attributeProp.get("systemFlags") == null?false : attributeProp.get("systemFlags").toString().equalsIgnoreCase("[29]");
				}
				// The loop stops at the first domain that reports multivalued; otherwise a later
				// domain that has the attribute overwrites the flags, so the last such domain
				// decides.
				if(isMultiValue)
					break;
			}
			// The checks run in order: a constructed attribute wins over everything else, and
			// notAvailable is reported when no domain returned a schema entry, including when none
			// are configured.
			if(IsConstructed)
				responseObj.put("status", "IsConstructed");
			else if(isAvailable && isMultiValue)
				{
				  responseObj.put("status", "true");
				 }
			else if(isAvailable)
				{
				 responseObj.put("status", "false");
				}
			else{
				responseObj.put("status", "notAvailable");
			}

			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(responseObj.toString());
			writer.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Escapes the special characters of an LDAP search filter value (RFC 4515).
	 * @param value
	 * @return escaped value, or null when value is null
	 */
	private static String escapeLdapFilterValue(String value) {
		// A null value is returned as null. Each of the five special characters becomes a
		// backslash and two hex digits, and every other character is copied as is, so "(cn)"
		// becomes "\28cn\29".
		if(value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for(int i=0; i<value.length(); i++) {
			char c = value.charAt(i);
			switch(c) {
				case '\\': sb.append("\\5c"); break;
				case '*': sb.append("\\2a"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\0': sb.append("\\00"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * This API searches the result.
	 * @param request
	 * @param response
	 */
	
	public void showSearchResult(HttpServletRequest request,HttpServletResponse response) {
	
		HttpSession session = request.getSession();
		JSONObject responseObj = new JSONObject();
		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		String params = request.getParameter("params");
		
		try{
			if(!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.LDAP_ATTRIBUTES_ACTION_ID)) {
				responseObj.put("isAuthorized", false);
				response.setContentType("application/json");	
				ClientUtil.writeJSONResponse(response, responseObj);
				return;
			}
			// Parsed after the authorization check, so an invalid params string is printed by
			// the catch below.
			JSONObject reqParams = new JSONObject(params);
			Long cvId 			  = ColumnConfiguration.getDefaultCvId("CustomAttrs");
			
			ArrayList columnList  = ColumnConfiguration.getTotalColumnList(cvId);
			// Rows are read from the table named by the first configured column's TABLE_NAME, so
			// every column in the list is read from that table.
			HashMap<String,String> columnProp = (HashMap)columnList.get(0);
			String tableName = columnProp.get("TABLE_NAME");

			DataObject dataObj = CustomAttribUtil.getResultList(params,loginId,columnList);
			
			JSONArray tableData = new JSONArray();
			Iterator it = dataObj.getRows(tableName);
			while (it.hasNext()) {
				Row r            	= (Row) it.next();			
				JSONObject tableRow = new JSONObject();
				for(int i=0; i<columnList.size(); i++){
					HashMap mapDetails = (HashMap)columnList.get(i);
					String columnName = (String)mapDetails.get("COLUMN_NAME");
					// Columns flagged IS_UNIQUE_VALUE_COLUMN are read as Long and all others as
					// String, so the flag must match the type stored in each column.
					if((Boolean)mapDetails.get("IS_UNIQUE_VALUE_COLUMN")){
						Long columnValue = (Long)r.get(columnName);	
						tableRow.put(columnName, columnValue);
					}else{
						String columnValue = (String)r.get(columnName);	
						tableRow.put(columnName, columnValue);
					}
				}
				tableData.put(tableRow);
			}
			// Only the rows are returned; this response carries no paging or sort data.
			responseObj.put("tableData", tableData);

			response.setContentType("application/json");			
			PrintWriter writer = response.getWriter();
			writer.print(responseObj.toString());
			writer.close();

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void hasPIIAttribute(HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject responseObj = new JSONObject();
		try{
			// Access is granted to holders of either the notification template or the
			// orchestration template action, not the LDAP attributes action used by the other
			// handlers.
			if (ClientUtil.checkAuthorization(request, new long[]{AdminConfigConstants.NOTIFICATION_TEMPLATE_ACTION_ID,OrchestrationConstants.ORCHESTRATION_TEMPLATE_ACTION_ID})) {
				String content = request.getParameter("content");
				// The result is true only when GDPR compliance is enabled and the content names a
				// PII attribute; when compliance is off, && skips the content check entirely.
				responseObj.put("hasPIIAttribute", CommonUtil.isGDPRComplianceEnabled() && CustomAttribUtil.containsPIIAttribute(content));
			}
			else {
				responseObj.put("isAuthorized", Boolean.FALSE);
			}
			ClientUtil.writeJSONResponse(response, responseObj);
		}catch (Exception e){
			e.printStackTrace();
		}
	}
}
