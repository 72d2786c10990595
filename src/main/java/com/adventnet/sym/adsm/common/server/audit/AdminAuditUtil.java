/*
 * Records and reads back an admin audit trail kept in three levels of persistence rows: one detail
 * row per audited action, setting-input rows under it, and multi-input rows under multi-valued
 * inputs. saveAuditDetails builds all three levels in one DataObject and stores them with a single
 * add. getRows pages and sorts detail rows into JSON for a listing, using fillResultObj to
 * translate the category, time and action columns, and isPropsAvailable to decide whether a row
 * links to a detail view. fillDetails groups a fetched DataObject's input rows into old/new value
 * maps and passes them to a handler class chosen by category. Most methods catch and print
 * exceptions, then return an empty or null result instead of throwing.
 */
package com.adventnet.sym.adsm.common.server.audit;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminAuditUtil {
	
	// this method fills the settings props given the settings category Id
	public static HashMap getSettingsProps(Long categoryId) {
		
		// Maps SETTINGS_ID to SETTINGS_NAME; being a HashMap, its iteration order does not follow
		// the PRIORITY sort applied below.
		HashMap settingsMap = new HashMap();
		
		try {
			
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSMAdminAuditSettings"));
			selectQuery.addSelectColumn(Column.getColumn("ADSMAdminAuditSettings", "*"));
			
			// The inner join keeps only settings mapped to the requested category; settings with
			// no mapping row are never returned.
			selectQuery.addJoin(new Join("ADSMAdminAuditSettings", "ADSMAdminAuditCategoryVsSettingsMapping",new String[]{"SETTINGS_ID"}, new String[]{"SETTINGS_ID"}, Join.INNER_JOIN));
			selectQuery.setCriteria(new Criteria(Column.getColumn("ADSMAdminAuditCategoryVsSettingsMapping", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL));
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("ADSMAdminAuditCategoryVsSettingsMapping", "PRIORITY"), true));
			
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			
			if(!dataObject.isEmpty()){
				Iterator it = dataObject.getRows("ADSMAdminAuditSettings");
				while(it.hasNext()){
					Row row = (Row) it.next();
					settingsMap.put(row.get("SETTINGS_ID"), row.get("SETTINGS_NAME"));
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return settingsMap;
	}
	
	/**
	 * Returns "" when no settings row matches or the lookup fails; if several rows match, only the
	 * first is read.
	 */
	public static String getSettingsName(Long settingsId) {
		String settingsName = "";
		try{
			Criteria crit = new Criteria(Column.getColumn("ADSMAdminAuditSettings", "SETTINGS_ID"), settingsId, QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMAdminAuditSettings",crit);
			
			if(!dataObj.isEmpty()){
				Row row  = dataObj.getFirstRow("ADSMAdminAuditSettings");
				settingsName = (String) row.get("SETTINGS_NAME");
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return settingsName;
	}
	
	/**
	 * auditDetails maps a Long settings id to an ArrayList of HashMaps, each read for the keys
	 * "variable", "value", "isMultiple", "old_new" and, when multiple, "multiInput".
	 */
	public static void saveAuditDetails(String technicianName , Long categoryId , String objectName , Integer actionName , Long technicianLoginId , Long objectId , HashMap auditDetails) {
		
		Long auditId = 0L;
		try{
			Row row = new Row("ADSMAdminAuditDetails");
			// AUDIT_TIME holds epoch milliseconds; fillResultObj later formats it per viewer
			// login.
			row.set("AUDIT_TIME", System.currentTimeMillis());
			row.set("TECHNICIAN_NAME", technicianName);
			row.set("CATEGORY_ID", categoryId);
			row.set("OBJECT_NAME", objectName);
			row.set("ACTION_NAME", actionName);
			row.set("TECHNICIAN_LOGIN_ID", technicianLoginId);
			row.set("OBJECT_ID", objectId);
			DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
			dataObj.addRow(row);
			// Generated values are filled in before anything is stored, so the next line can read
			// AUDIT_ID and stamp it on every child input row.
			DataAccess.fillGeneratedValues(dataObj);
			
			// reading the generated auditId for the input rows
			auditId = (Long) row.get("AUDIT_ID");

			// With no details, only the detail row itself is saved.
			if (auditDetails != null && !auditDetails.isEmpty()) {
				
				Iterator it = auditDetails.entrySet().iterator();

				while (it.hasNext()) {
					
					Map.Entry entry = (Map.Entry) it.next();
					Long settingsId = (Long) entry.getKey();
					
					ArrayList settingsList = (ArrayList) entry.getValue();
					
					for(int i = 0; i < settingsList.size() ; i++){
						
						HashMap settings = (HashMap) settingsList.get(i);
						
						Row singleInputrow = new Row("ADSMAdminAuditSingleInput");
						singleInputrow.set("AUDIT_ID", auditId);
						singleInputrow.set("SETTINGS_ID", settingsId);
						
						// Without a "variable" entry, VARIABLE_NAME stays unset; fillDetails then
						// groups such rows under a null variable name.
						if(settings.containsKey("variable")){
							singleInputrow.set("VARIABLE_NAME", settings.get("variable"));
						}
						
						singleInputrow.set("VALUE", settings.get("value"));
						
						// A missing "isMultiple" counts as single-valued.
						boolean isMultiple = false;
						
						if(settings.containsKey("isMultiple")){
							isMultiple = (Boolean) settings.get("isMultiple");
						}
						
						singleInputrow.set("IS_MULTIPLE_VALUE", isMultiple);
						
						// fillDetails reads IS_OLD_NEW as a Boolean, with true meaning the new
						// value and false the old one.
						singleInputrow.set("IS_OLD_NEW", settings.get("old_new"));
						dataObj.addRow(singleInputrow);
						
						if(isMultiple){
							
							// The single-input key is generated now, not at the final add, because
							// each multi-input row below needs it as AUDIT_SINGLE_INPUT_ID.
							DataAccess.generateValues(singleInputrow);
							
							Long singleInputId = (Long) singleInputrow.get("AUDIT_SINGLE_INPUT_ID");
							
							// A multi-valued entry needs a "multiInput" map; if it is absent, the
							// iteration throws, the catch below runs, and nothing at all is stored
							// because the add comes last.
							HashMap multiInputs = (HashMap) settings.get("multiInput");
							
							Iterator multiIt = multiInputs.entrySet().iterator();
							
							while(multiIt.hasNext()){
								
								Map.Entry multiEntry = (Map.Entry) multiIt.next();
								
								Row multiInputRow = new Row("ADSMAdminAuditMultiInput");
								
								multiInputRow.set("AUDIT_SINGLE_INPUT_ID", singleInputId);
								
								// Each map key becomes CLIENT_VALUE and its value SERVER_VALUE;
								// getMultiValues rebuilds the same map from these columns.
								multiInputRow.set("CLIENT_VALUE", multiEntry.getKey());
								multiInputRow.set("SERVER_VALUE", multiEntry.getValue());
								
								dataObj.addRow(multiInputRow);
								
							}
						}
						
					}
				}
			}
			
			// One add stores the detail, single-input and multi-input rows together, so an
			// exception anywhere earlier leaves no partial audit entry.
			CommonUtil.getPersistence().add(dataObj);
		}
		catch(Exception e){
				e.printStackTrace();
		}
		}
	
	/**
	 * attributeList holds Properties read for TABLE_NAME, ATTRIB_COLUMN_NAME and ATTRIB_ID;
	 * fillResultObj relies on the category (19002) and action (19005) attributes being present.
	 */
	public static JSONArray getRows(ArrayList attributeList , int startIndex , int range , boolean ascending , String sortColumn , Criteria criteria , Long loginId , AdventNetResourceBundle rb) {
		JSONArray resultList = new JSONArray();
		try{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMAdminAuditDetails"));
			sq.setCriteria(criteria);
			
			ArrayList selectColumnList = new ArrayList();
			for(int i=0 ; i<attributeList.size() ; i++ ){
				Properties attributeProperties = (Properties)attributeList.get(i);
	
				String table = attributeProperties.getProperty("TABLE_NAME");
				String columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
				Column column = Column.getColumn(table, columnName);
				// A sort is added only when sortColumn equals one of the attribute column names;
				// any other value leaves the result unsorted.
				if( sortColumn != null && sortColumn.equals(columnName) ){
					sq.addSortColumn( new SortColumn(Column.getColumn(table,sortColumn) , ascending) );
				}
				selectColumnList.add(column);
			}
			
			sq.addSelectColumns(selectColumnList);
			// AUDIT_ID is always selected, whatever the attributes, because each JSON row carries
			// it.
			sq.addSelectColumn(Column.getColumn("ADSMAdminAuditDetails", "AUDIT_ID"));
			
			// A startIndex of -1 turns paging off and returns every matching row; otherwise Range
			// takes the start index and the row count.
			if(startIndex != -1) {
				sq.setRange(new Range(startIndex , range));
			}
			
			DataObject dataObj = CommonUtil.getPersistence().get(sq);
			
			JSONObject resultObj = null;
			ArrayList columnList = null;
			
			// Caches category names for this call, so each distinct category is queried once
			// however many rows share it.
			Hashtable categoryIdVsName = new Hashtable();
			if( ! dataObj.isEmpty() ){
				for(Iterator ite = dataObj.getRows("ADSMAdminAuditDetails"); ite.hasNext();){
					Row row = (Row)ite.next();
					resultObj = new JSONObject();
					
					fillResultObj(row,resultObj,attributeList,categoryIdVsName,loginId,rb);
					resultObj.put("AUDIT_ID", row.get("AUDIT_ID"));
					
					// getJSONObject throws if fillResultObj put no ACTION_NAME object; the outer
					// catch then ends the loop and returns only the rows added so far.
					JSONObject actionObj = resultObj.getJSONObject("ACTION_NAME");
					
					// The action VALUE here is already translated text, which is why
					// isPropsAvailable compares against resource strings rather than action ids.
					if(isPropsAvailable((Long) resultObj.get("categoryId"), (String) resultObj.getJSONObject("ACTION_NAME").get("VALUE"), rb)){
						// Sets a nested ACTION_NAME key inside the action object, marking that row
						// as having a detail view.
						actionObj.put("ACTION_NAME", "showAuditDetails");
					}
					
					resultList.put(resultObj);
				}
			}
		}
		
		catch(Exception ex){
			ex.printStackTrace();
		}
		return resultList;
	}
	
	/**
	 * Returns false for category and action pairs that have no detail view, and true otherwise;
	 * the checks run top to bottom and the first match decides.
	 */
	public static boolean isPropsAvailable(Long categoryId , String actionName , AdventNetResourceBundle rb) {
		
		
		if(categoryId.equals(AdminAuditConstants.HELP_DESK_ROLES_CATEGORY_ID)){
			return false;
		}
		if(AdminAuditConstants.TEMPLATE_CATEGORY_IDS.contains(categoryId)){
			return false;
		}
		if(AdminAuditConstants.COMMAND_UTIL_CATEGORY.equals(categoryId)){
			return false;
		}
		// Enabled, disabled, unlocked, user-disabled and password-modified actions never have
		// details, whatever the category.
		if(actionName.equalsIgnoreCase(rb.getString("admp.deleg.hdt_deleg.hdd_reports.enabled"))){
			return false;
		}
		else if(actionName.equalsIgnoreCase(rb.getString("admp.deleg.hdt_deleg.hdd_reports.disabled"))){
			return false;
		}
		else if(actionName.equalsIgnoreCase(rb.getString("admp.deleg.hdt_deleg.hdd_reports.unlocked"))){
			return false;
		}
		else if(actionName.equalsIgnoreCase(rb.getString("admp.login.statmsg_user_disabled_in_admp_enable_it"))){
			return false;
		}
		else if(actionName.equalsIgnoreCase(rb.getString("admp.deleg.hdt_deleg.hdd_reports.password_modified"))){
			return false;
		}
		else if(actionName.equalsIgnoreCase(rb.getString("admp.deleg.hdt_deleg.hdd_reports.deleted")) &&
				!categoryId.equals(AdminAuditConstants.AUTOMATION_CATEGORY_ID)
		){
			return false;
		}
		else if(AdminAuditConstants.ADVANCED_SCHEDULE_CATEGORY_ID.equals(categoryId) && 
				!actionName.equalsIgnoreCase(rb.getString("admp.deleg.hdt_deleg.hdd_reports.shared"))
				){
			return false;
		}
		else if(AdminAuditConstants.PRODUCT_CONFIGURATION_CATEGORY_ID.equals(categoryId) && 
				actionName.equalsIgnoreCase(rb.getString("admp.deleg.hdt_deleg.hdd_reports.reset_to_default"))
				){
			return false;
		}
		else if(AdminAuditConstants.EXTENSION_CATEGORY_ID.equals(categoryId) && 
			(
				actionName.equalsIgnoreCase(rb.getString("admp.deleg.hdt_deleg.hdd_reports.uninstalled")) ||
				actionName.equalsIgnoreCase(rb.getString("admp.deleg.hdt_deleg.hdd_reports.modified")))
			){
			return false;
		}
		return true;
	}
	
	/**
	 * Translates one detail row into resultObj, keyed by column name; each attribute has its own
	 * try, so a failure skips only that column.
	 */
	private static void fillResultObj(Row row,JSONObject resultObj,ArrayList attributeList,Hashtable categoryIdVsName,Long loginId , AdventNetResourceBundle rb) {
		Object obj = null;
		for(int i = 0 ; attributeList != null && i < attributeList.size() ; i++){
			try {
				Properties attributeProperties = (Properties)attributeList.get(i);
				String columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
				Integer attributeId = (Integer)attributeProperties.get("ATTRIB_ID");
				obj = null;
				// Null columns are left out of resultObj entirely rather than stored as null.
				if( row.get(columnName) != null){
					obj = row.get(columnName);
					
					// 19002: category, 19004: audit time, 19005: action
					if(attributeId.intValue() == 19002 ){
						// The raw category id is kept under "categoryId" for isPropsAvailable,
						// while obj becomes the category name, which the generic put below then
						// uses as a resource key.
						resultObj.put("categoryId", (Long)obj);
						if(categoryIdVsName.get((Long)obj) == null) {
							categoryIdVsName.put((Long)obj, AdminAuditUtil.getCategoryName((Long)obj));
						}
						obj = categoryIdVsName.get((Long)obj);
					}
					else if(attributeId.intValue() == 19004){
						// The stored millis are formatted according to the viewer's login.
						obj = DateTimeUtil.formatDate(Long.valueOf(obj.toString()), loginId);
					}
					else if(attributeId.intValue() == 19005){
						// The action is stored as a nested object holding the translated VALUE, so
						// getRows can add a link marker beside it; continue skips the generic put.
						JSONObject value = new JSONObject();
						value.put("VALUE", rb.getString(AdminAuditUtil.getActionName(Integer.parseInt(obj.toString()))));
						resultObj.put(columnName, value);
						continue;
					}
					
					// Every other value, including the category name, is treated as a resource key
					// and replaced by its translation.
					resultObj.put(columnName, rb.getString(obj.toString()));
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns "" when the category is missing or the lookup fails.
	 */
	public static String getCategoryName(Long categoryId) {
		String categoryName = "";
		try{
			Criteria crit = new Criteria(Column.getColumn("ADSMAdminAuditCategory", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMAdminAuditCategory",crit);
			
			if(!dataObj.isEmpty()){
				Row row  = dataObj.getFirstRow("ADSMAdminAuditCategory");
				categoryName = (String) row.get("CATEGORY_NAME");
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return categoryName;
	}
	
	public static Long getCategoryIdFromTemplateCatId(Long templateCategoryId) {
		return AdminAuditConstants.TEMPLATE_CATID_VS_AUDIT_CATID.get(templateCategoryId);
	}
	
	/**
	 * Maps an action id to a resource key; created and copied share the same key, and an unmatched
	 * id yields "".
	 */
	public static String getActionName(Integer actionId) {
		String actionName = "";
		if(actionId.equals(AdminAuditConstants.ACTION_CREATED) || actionId.equals(AdminAuditConstants.ACTION_COPIED)){
			actionName = "admp.deleg.hdt_deleg.hdd_reports.created";
		}
		else if(actionId.equals(AdminAuditConstants.ACTION_MODIFIED)){
			actionName = "admp.deleg.hdt_deleg.hdd_reports.modified";
		}
		else if(actionId.equals(AdminAuditConstants.ACTION_DELETED)){
			actionName = "admp.deleg.hdt_deleg.hdd_reports.deleted";
		}
		else if(actionId.equals(AdminAuditConstants.ACTION_ENABLED)){
			actionName = "admp.deleg.hdt_deleg.hdd_reports.enabled";
		}
		else if(actionId.equals(AdminAuditConstants.ACTION_DISABLED)){
			actionName = "admp.deleg.hdt_deleg.hdd_reports.disabled";
		}
		else if(actionId.equals(AdminAuditConstants.ACTION_UNLOCKED)){
			actionName = "admp.deleg.hdt_deleg.hdd_reports.unlocked";
		}
		else if(actionId.equals(AdminAuditConstants.ACTION_SHARED)){
			actionName = "admp.deleg.hdt_deleg.hdd_reports.shared";
		}
		else if(actionId.equals(AdminAuditConstants.ACTION_DEFAULT_SET)) {
			actionName = "admp.deleg.hdt_deleg.hdd_reports.default_set";
		}
		else if(actionId.equals(AdminAuditConstants.ACTION_DEFAULT_REMOVED)) {
			actionName = "admp.deleg.hdt_deleg.hdd_reports.default_removed";
		}
		else if(actionId.equals(AdminAuditConstants.ACTION_RESET_TO_DEFAULT)) {
			actionName = "admp.deleg.hdt_deleg.hdd_reports.reset_to_default";
		}
		else if(actionId.equals(AdminAuditConstants.ACTION_PASSWORD_MODIFIED)) {
			actionName = "admp.deleg.hdt_deleg.hdd_reports.password_modified";
		}
		else if(actionId.equals(AdminAuditConstants.ACTION_INSTALLED)) {
			actionName = "admp.deleg.hdt_deleg.hdd_reports.installed";
		}
		else if(actionId.equals(AdminAuditConstants.ACTION_UPDATED)) {
			actionName = "admp.deleg.hdt_deleg.hdd_reports.updated";
		}
		else if(actionId.equals(AdminAuditConstants.ACTION_UNINSTALLED)) {
			actionName = "admp.deleg.hdt_deleg.hdd_reports.uninstalled";
		}
		return actionName;
	}
	
	/**
	 * Returns a resource key for DOMAIN_NAME or VALUE, and null for any other column name.
	 */
	private static String getDisplayName(String columnName) {
		Hashtable columnNameVsDisplayName = new Hashtable();
		columnNameVsDisplayName.put("DOMAIN_NAME", "admp.deleg.hdt_deleg.hdd_reports.domain_name");
		columnNameVsDisplayName.put("VALUE", "admp.deleg.hdt_deleg.hdd_reports.values");
		return (String)columnNameVsDisplayName.get(columnName);
	}
	
	/**
	 * Filters rows already loaded in dataObject and runs no query; if a CLIENT_VALUE repeats, the
	 * last row read wins.
	 */
	public static HashMap getMultiValues(DataObject dataObject,Long singleInputId) {
		HashMap multiValueMap = new HashMap();
		
		try{
			for(Iterator multiValueIt = dataObject.getRows("ADSMAdminAuditMultiInput" , new Criteria(Column.getColumn("ADSMAdminAuditMultiInput", "AUDIT_SINGLE_INPUT_ID"), singleInputId, QueryConstants.EQUAL)); multiValueIt.hasNext();){
				Row multiValueRow = (Row) multiValueIt.next();
				
				multiValueMap.put(multiValueRow.get("CLIENT_VALUE"), multiValueRow.get("SERVER_VALUE"));
				
			}
		}
			catch(Exception e){
				e.printStackTrace();
		}
		
		return multiValueMap;
	}
	
	/**
	 * dataObject must already hold the single-input rows and their multi-input rows. Returns the
	 * handler's JSON, or null on any failure.
	 */
	public static JSONArray fillDetails(Long auditId,DataObject dataObject,Long categoryId,boolean fillAccountTypeDetails,boolean isTranslate,boolean isNoHtml ,AdventNetResourceBundle rb) {
		JSONArray data = null;
		try {
			
			
			HashMap inputData;
			
			LinkedHashMap settingsInputData = new LinkedHashMap();
		
			Criteria criteria = null;
			
			// With a null auditId the criteria stay null and every single-input row in dataObject
			// is taken.
			if(auditId != null){
				criteria = new Criteria(Column.getColumn("ADSMAdminAuditDetails", "AUDIT_ID"), auditId, QueryConstants.EQUAL);
			}
			
			for(Iterator singleTableIt = dataObject.getRows("ADSMAdminAuditSingleInput",criteria); singleTableIt.hasNext();){
				
				Row singleInputRow = (Row) singleTableIt.next();
				Boolean isMultiple = (Boolean) singleInputRow.get("IS_MULTIPLE_VALUE");
				Long settingsId= (Long) singleInputRow.get("SETTINGS_ID");
				String variableName = (String)singleInputRow.get("VARIABLE_NAME");
				Boolean isNew = (Boolean) singleInputRow.get("IS_OLD_NEW");
				String value = (String) singleInputRow.get("VALUE");
				Long singleInputId = (Long) singleInputRow.get("AUDIT_SINGLE_INPUT_ID");
				
				HashMap oldNewData;
				
				// Builds settingsId → variableName → {oldVal/newVal, IS_MULTIPLE}. For example,
				// rows (5, "x", old "a") and (5, "x", new "b") end up as {5: {x: {oldVal: a,
				// newVal: b, IS_MULTIPLE: false}}}.
				if(settingsInputData.get(settingsId) != null){
					inputData = (HashMap) settingsInputData.get(settingsId);
					if(inputData.get(variableName) != null){
						oldNewData = (HashMap) inputData.get(variableName);
					}
					else{
						oldNewData = new HashMap();
					}
				}
				else{
					inputData = new HashMap();
					oldNewData = new HashMap();
				}
				
				// If two rows share settings, variable and the same flag, the later row overwrites
				// the earlier one.
				String oldNewText =  isNew.booleanValue()? "newVal" : "oldVal";
				
				// multiple-valued inputs are read from the multi input rows
				if(!isMultiple){
					oldNewData.put(oldNewText, value);
				}
				else{
					// For multi-valued inputs the VALUE column is ignored and the
					// CLIENT_VALUE→SERVER_VALUE map is stored instead.
					HashMap multiValueMap = AdminAuditUtil.getMultiValues(dataObject,singleInputId);
					oldNewData.put(oldNewText, multiValueMap);
				}
				// IS_MULTIPLE is taken from whichever row for this variable was read last.
				oldNewData.put("IS_MULTIPLE", isMultiple);	

				inputData.put(variableName,oldNewData);
				// The LinkedHashMap keeps settings in the order their first input row was read.
				settingsInputData.put(settingsId, inputData);
			}
			String handlerClass = null;

			// The handler is picked by category; a category that matches no branch leaves
			// handlerClass null, so the reflective load below throws, is caught, and null is
			// returned.
			if(categoryId.equals(AdminAuditConstants.HELP_DESK_TECHNICIAN_CATEGORY_ID) || categoryId.equals(AdminAuditConstants.HELP_DESK_TECHNICIAN_GROUP_CATEGORY_ID)){
				handlerClass = "com.adventnet.sym.adsm.common.server.delegation.DelegationAdminAuditHandler";
			}
			else if(categoryId.equals(AdminAuditConstants.AUTOMATION_CATEGORY_ID) || categoryId.equals(AdminAuditConstants.PRODUCT_CONFIGURATION_CATEGORY_ID)) {
				handlerClass = "com.adventnet.sym.adsm.common.server.automation.AutomationAdminAuditHandler";
			}
			else if(categoryId.equals(AdminAuditConstants.SCHEDULE_CATEGORY_ID) || categoryId.equals(AdminAuditConstants.ADVANCED_SCHEDULE_CATEGORY_ID)) {
				handlerClass = "com.adventnet.sym.adsm.common.server.reports.SchedulerAdminAuditHandler";
			}
			else if(categoryId.equals(AdminAuditConstants.CUSTOM_REPORT_CATEGORY_ID)) {
				handlerClass = "com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportAdminAuditHandler";
			}
			else if(categoryId.equals(AdminAuditConstants.ORCHESTRATION_PROFILE_CATEGORY_ID) || categoryId.equals(AdminAuditConstants.ORCHESTRATION_TEMPLATE_CATEGORY_ID)|| categoryId.equals(AdminAuditConstants.WEBHOOK_TEMPLATE_CATEGORY_ID)) {
				handlerClass = "com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationAdminAuditHandler";
			}
			else if(categoryId.equals(AdminAuditConstants.ZIA_CATEGORY_ID)) {
				handlerClass = "com.adventnet.sym.adsm.common.webclient.ai.ZiaAdminAuditHandler";

			}
			else if(categoryId.equals(AdminAuditConstants.EXTENSION_CATEGORY_ID)) {
				handlerClass = "com.adventnet.sym.adsm.common.server.admin.extensions.ADMPExtensionAdminAuditHandler";

			}
			// Loaded by name through reflection, so the named class must implement
			// AdminAuditHandler and have an accessible no-argument constructor.
			AdminAuditHandler handler = (AdminAuditHandler) Class.forName(handlerClass).newInstance();
			data = handler.getSettingsData(settingsInputData, rb, isNoHtml);

		}
		catch(Exception e){
			e.printStackTrace();
		}
		return data;
	}
}
