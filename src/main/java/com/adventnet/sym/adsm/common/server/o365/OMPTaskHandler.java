/*
 * Hooks into Microsoft 365 task handling by overriding TaskInterceptor at three points: preview,
 * execution and authorization. For the task preview, password inputs and PASSWORD columns are
 * hidden unless a random password was chosen. Before a cmdlet runs, a "-" password placeholder is
 * replaced with a generated password. isAuthorized decides whether the user may act on the target
 * object. It resolves the WAAD tenant, action and source-anchor settings, then uses
 * getObjectDetails and getOMPLogicalJoinColumnName to find the object's distinguished name and
 * check it against the user's delegated OUs.
 */
package com.adventnet.sym.adsm.common.server.o365;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.admin.PasswordPolicy;
import com.adventnet.sym.adsm.common.server.delegation.O365DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.security.PasswordGenerator;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.manageengine.o365.server.management.TaskInterceptor;
import com.manageengine.o365.server.management.TaskUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

public class OMPTaskHandler extends TaskInterceptor {
	
	// This function is used to modify the data table shown in Task Preview page
	public boolean modifyDataTableForPreview(List<JSONObject> uiInputs, List<Column> selectColumns) throws Exception {
		// PasswordChangeType counts as random when either PARAM_VALUE or VALUE equals
		// RandomPassword, ignoring case; the scan stops at the first match.
		boolean isRandomPassword = false;
		for(JSONObject uiInput : uiInputs) {
			if("PasswordChangeType".equalsIgnoreCase(uiInput.optString("PARAM_NAME")) && ("RandomPassword".equalsIgnoreCase(uiInput.optString("PARAM_VALUE")) || "RandomPassword".equalsIgnoreCase(uiInput.optString("VALUE")))) {
				isRandomPassword = true;
				break;
			}
		}
		//Remove Password attribute from preview if passwords are to be hidden and RandomPassword is not selected in 'PasswordChangeType'
		if(!isRandomPassword && PasswordUtil.getHidePasswordValue()) {
			// Entries are removed from the caller's own list. The i-- keeps the index on the
			// element that shifts into slot i, so adjacent entries such as NewPassword at 2 and
			// Password at 3 are both removed.
			for(int i=0; i<uiInputs.size(); i++) {
				JSONObject uiInput = uiInputs.get(i);
				if("NewPassword".equalsIgnoreCase(uiInput.optString("PARAM_NAME")) || "Password".equalsIgnoreCase(uiInput.optString("PARAM_NAME")) ) {
					uiInputs.remove(i);
					i--;
				}
			}
			for(int i=0; i<selectColumns.size(); i++) {
				if(selectColumns.get(i).getColumnName().equalsIgnoreCase("PASSWORD")) {
					selectColumns.remove(i);
					i--;
				}
			}
		}
		// Returns true on every path that does not throw.
		return true;
	}
	
	// This function is used to modify the cmdlet param json object
	public boolean modifyCmdletParamsForExecution(JSONObject inputAttributesVsValues) {
		try {
			if(inputAttributesVsValues != null ) {
				// optString gives "" for a missing key, so only an explicit "-" triggers
				// generation. Key lookups are case-sensitive, which makes password, newpassword
				// and Password three separate keys.
				if("-".equalsIgnoreCase(inputAttributesVsValues.optString("password")) || "-".equalsIgnoreCase(inputAttributesVsValues.optString("newpassword")) || "-".equalsIgnoreCase(inputAttributesVsValues.optString("Password"))) {
					PasswordPolicy pwdPolicy = new PasswordPolicy();
					pwdPolicy.setPolicyDetails();
					AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
					String passwordStr = PasswordGenerator.generatePassword(pwdPolicy, rb);
					// Only one key is written, in this order: Password if present at all, else
					// password if it holds "-", else newpassword. For example, {password:"-",
					// newpassword:"-"} has only password replaced.
					if(inputAttributesVsValues.has("Password")) {
						inputAttributesVsValues.put("Password", passwordStr);
					} else if("-".equalsIgnoreCase(inputAttributesVsValues.optString("password"))) {
						inputAttributesVsValues.put("password", passwordStr);
					} else {
						inputAttributesVsValues.put("newpassword", passwordStr);
					}
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			// Any exception gives false; a null input object returns true unchanged.
			return false;
		}
		return true;
	}
	
	public boolean isAuthorized(JSONObject inputRow, Long taskId, Long userId, Long OMPAccId, String objectType) throws Exception {
		// No WAAD tenant for the account: treat as authorized
		Long o365AccountId = O365MgmtHandler.getWaadAccountIDFromOMPValue(OMPAccId);
		String waadTenantId = O365MgmtHandler.getWaadTenantId(o365AccountId);
		// An account with no WAAD tenant is authorized without any OU check.
		if(waadTenantId == null) {
			return true;
		}

		String actionTableName = "O365ActionsVsTasks";
		String actionColumnName = "TASK_ID";
		Long admpActionId = O365DelegationUtil.getActionId(taskId, actionTableName, actionColumnName);
		Properties sourceAnchorDetails= O365InfoCache.getInstance().getSourceAnchorDetails(o365AccountId);
		// Directory sync decides the join column below: with sync on, the object type's
		// JOIN_COLUMN is used; with it off, the column mapped from WAAD_ATTRIB_NAME is used.
		boolean isDirSyncEnabled = (Boolean)(sourceAnchorDetails.get("IS_DIR_SYNC_ENABLED"));
		
		JSONObject objectDetails = getObjectDetails(objectType);
		// An empty JSONObject from a missing row or a failed query skips OU processing and ends in
		// true.
		if(objectDetails != null && objectDetails.length() > 1) { // If object details obtained from DB, then process OU management
			
			String objectClass = (String) objectDetails.get("OBJECT_CLASS");
			String baseTableName = (String)objectDetails.get("BASE_TABLE_NAME");
			
			// The source-anchor details keyed by object class supply the synced table, its anchor
			// column and, optionally, WAAD_ATTRIB_NAME.
			Properties immutableIdProps = (Properties) sourceAnchorDetails.get(objectClass);
			String tableName = (String) immutableIdProps.get("TABLE_NAME");
			String columnName = (String) immutableIdProps.get("COLUMN_NAME");
			
			Long loginId = CommonUtil.getLoginId(userId);
			boolean applyOURestriction = O365DelegationUtil.getApplyOURestriction(loginId, waadTenantId, objectClass);
			if(!applyOURestriction)					// If OU is not defined for the objectClass, then return true
				return true;
			
			String logicalJoinColumnName = "";
			boolean processLogicalJoin = false;
			// An attribute with no column mapping, or sync off with no WAAD_ATTRIB_NAME, leaves
			// both flags false. The check at 428 then fails and the method returns true.
			if(!isDirSyncEnabled && immutableIdProps.containsKey("WAAD_ATTRIB_NAME")) {
				String waadAttribName = (String) immutableIdProps.get("WAAD_ATTRIB_NAME");
				waadAttribName = getOMPLogicalJoinColumnName(waadAttribName);
				if(waadAttribName != null) {
					processLogicalJoin = true;
					logicalJoinColumnName = waadAttribName;
				}
			} else {
				logicalJoinColumnName = (String) objectDetails.get("JOIN_COLUMN");
			}
			if (isDirSyncEnabled || processLogicalJoin) {

				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
				selectQuery.addSelectColumn(Column.getColumn(tableName, "OBJECT_GUID"));
				selectQuery.addSelectColumn(Column.getColumn(tableName, "DISTINGUISHED_NAME"));
				selectQuery.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
				
				// The target is taken from UserPrincipalName first, then from Manager for the
				// BULK_EXTERNAL_USER_CREATION_CSV task, and otherwise from Identity.
				String inputUser = inputRow.optString("UserPrincipalName");
				if(inputUser.equals("") && TaskUtils.getTask(taskId, userId).optString("TASK_NAME").equalsIgnoreCase("BULK_EXTERNAL_USER_CREATION_CSV")){
					inputUser = inputRow.optString("Manager");
				} else if(inputUser.equals("")) {
					inputUser = inputRow.optString("Identity");
				}
		        Criteria criteria = new Criteria(Column.getColumn(baseTableName, "USER_PRINCIPAL_NAME"), inputUser, QueryConstants.EQUAL);
				selectQuery.setCriteria(criteria);
				
				// The inner join keeps only synced objects whose anchor column equals the base
				// table's join column, so the UPN filter reaches the synced row and its
				// distinguished name.
				Criteria joinCriteria = new Criteria(Column.getColumn(tableName, columnName), Column.getColumn(baseTableName, logicalJoinColumnName), QueryConstants.EQUAL);
				selectQuery.addJoin(new Join(Table.getTable(tableName), Table.getTable(baseTableName), joinCriteria, Join.INNER_JOIN));
				
				DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
				Iterator it = dataObject.getRows(tableName);
				// Only the first joined row is checked.
				if(it.hasNext()){
					Row r = (Row)it.next();
					String dn = (String) r.get("DISTINGUISHED_NAME");
					// A null distinguished name falls through to return true.
					if(dn != null) {
						HashMap ouAndExcludeMap = O365DelegationUtil.getAuthorizedOUMap(loginId, waadTenantId, admpActionId);
						return HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMap);
					}
				} else if(inputUser.contains("@")) {
					// With no matching object, an input containing "@" is denied; any other input
					// falls through to true.
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Matches case-insensitively, so "displayName" and "DISPLAYNAME" both give DISPLAY_NAME; any
	 * other name gives null.
	 */
	public static String getOMPLogicalJoinColumnName(String waadAttribName) {
		
		if(waadAttribName.equalsIgnoreCase("firstName")) {
			return "FIRST_NAME";
		} else if(waadAttribName.equalsIgnoreCase("lastName")) {
			return "LAST_NAME";
		} else if(waadAttribName.equalsIgnoreCase("userPrincipalName")) {
			return "USER_PRINCIPAL_NAME";
		} else if(waadAttribName.equalsIgnoreCase("displayName")) {
			return "DISPLAY_NAME";
		} else if(waadAttribName.equalsIgnoreCase("phoneNumber")) {
			return "PHONE_NUMBER";
		} else if(waadAttribName.equalsIgnoreCase("description")) {
			return "DESCRIPTION";
		} else if(waadAttribName.equalsIgnoreCase("emailAddress")) {
			return "EMAIL_ADDRESS";
		} else if(waadAttribName.equalsIgnoreCase("commonName")) {
			return "COMMON_NAME";
		}
		return null;
	}
	
	/**
	 * Copies every column of the first O365ObjectDetails row matching the type into a JSONObject.
	 * It returns an empty object when no row matches or the query throws.
	 */
	public static JSONObject getObjectDetails(String objectType) {
		
		JSONObject objectDetails = new JSONObject();
		try {
			Criteria criteria = new Criteria(Column.getColumn("O365ObjectDetails", "OBJECT_TYPE"), objectType, QueryConstants.EQUAL);
			DataObject dObj = CommonUtil.getPersistence().get("O365ObjectDetails", criteria);
			if (!dObj.isEmpty()) {
				Row row = dObj.getRow("O365ObjectDetails");
				if(row != null) {
					List<String> columns = row.getColumns();
					for (String col : columns) {
						objectDetails.put(col, row.get(col));
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return objectDetails;
	}
}
