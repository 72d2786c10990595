/*
 * Serves the admin pages that create, list, edit, delete and test named variables stored as rows
 * of the ADSMEnvironmentalVariables table, and answers each request with a JSON object. A variable
 * is either plain text (type 1) or a script (type 2). For a script, the value is a script path
 * resolved against a configured safe folder, and the configuration holds the arguments and the
 * timeout. The list handler masks secure plain values and puts a marker in front of them, and the
 * update path skips any value that carries that marker, so a masked value sent back from the page
 * never overwrites the stored one. Script tests fill argument macros from a chosen directory
 * object, run the script through CustomScript, and report its output and status.
 */
package com.adventnet.sym.adsm.common.webclient.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.automation.orchestration.ADMPMacroParser;
import com.adventnet.sym.adsm.common.server.automation.orchestration.Macro;
import com.adventnet.sym.adsm.common.server.automation.orchestration.Webhook;
import com.adventnet.sym.adsm.common.server.automation.orchestration.WebhookHandler;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.webclient.usermanagement.CustomScript;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.CustomFunctionUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As a Struts DispatchAction, each public handler that takes a request and a response is picked by
 * a request parameter. The static helpers are also called directly with a JSON map of variable
 * details.
 */
public class EnvironmentalVariableAction extends DispatchAction {
    public static final String ENVIRONMENTAL_VAR_TABLE_NAME = "ADSMEnvironmentalVariables";
    /**
     * Marker that getEnvVariableList puts in front of masked values and that updateEnvVariable
     * checks for, so it keeps the stored value.
     */
    private static final String MASK_VALUE_PREFIX = "#SEC:";	
	/**
	 * Action id passed to ClientAuthorizationUtil.isAuthorized by every request handler in this
	 * class.
	 */
	private static final Long ENVIRONMENTAL_VAR_ACTION_ID = 5305L;
    /**
     * Volatile so that a thread reading a non-null value in getInstance sees a fully constructed
     * object under double-checked locking.
     */
    private static volatile EnvironmentalVariableAction instance = null;

    /**
     * Creates the single shared instance lazily. The second null check inside the lock stops two
     * threads that both saw null from each creating one.
     */
    public static EnvironmentalVariableAction getInstance() {
        if (instance == null) {
            synchronized (EnvironmentalVariableAction.class) {
                if (instance == null) {
                    instance = new EnvironmentalVariableAction();
                }
            }
        }
        return instance;
    }

	/**
	 * Adds or updates one variable from request parameters and always writes a JSON status and a
	 * localized message. This holds because the response is built in the finally block, which also
	 * runs after the early returns below. An unauthorized caller gets failure with the
	 * access-denied message and isAuthorized=false.
	 */
	public void saveEnvVariable(HttpServletRequest request, HttpServletResponse response) throws Exception {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
	    String status = "failure";
	    String message = "admp.admin.server_settings.env_var.unable_to_update_variables";
	    JSONObject responseObj = new JSONObject();
        HttpSession session = request.getSession();
        Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
        // Unsafe execution is on only when the parameter is "false", in any case. A missing
        // parameter keeps safe execution.
        boolean unSafeExecution = "false".equalsIgnoreCase(ADSMPersUtil.getSyMParameter("CUSTOM_SCRIPT_SAFE_EXECUTION"));
		JSONObject varDetails = new JSONObject();
        // The safe folder defaults to a Scripts folder under the server.dir system property. It is
        // replaced by CUSTOM_SCRIPT_SAFE_FOLDER when that is set and non-empty.
        String safeFolderValue = ADSMPersUtil.getSyMParameter("CUSTOM_SCRIPT_SAFE_FOLDER");
        File safeFolder = new File(System.getProperty("server.dir")+File.separator+"Scripts");
		if (safeFolderValue!=null && !safeFolderValue.isEmpty()) {
			safeFolder = new File(safeFolderValue);
		}
		String safeFolderPath = safeFolder.toPath().toString();
		try {
            if (!ClientAuthorizationUtil.isAuthorized(request, ENVIRONMENTAL_VAR_ACTION_ID)) {
				message = "admp.reports.reports_to_mgmt.errmsg_access_denied";
                responseObj.put("isAuthorized", false);;
		    } 
		    else {
				// Only an update parameter that parses as true selects the update path. If it is
				// absent or holds any other text, the variable is added.
				boolean isUpdate = request.getParameter("update")!=null && Boolean.parseBoolean(request.getParameter("update"));
				String varName = request.getParameter("VAR_NAME");
		        String varValue = request.getParameter("VAR_VALUE");
		        String description = request.getParameter("DESCRIPTION");
		        String isSecure = request.getParameter("IS_SECURE");
		        String arguments = request.getParameter("ARGUMENTS");
				Long timeout = -1L;
		        JSONObject configuration = new JSONObject(); 	
				// Type defaults to 1 (plain text) when VAR_TYPE is absent. A non-numeric value
				// throws and lands in the catch below.
				Integer varType = 1;
				if(request.getParameter("VAR_TYPE")!=null){
			 		varType = Integer.valueOf(request.getParameter("VAR_TYPE"));
				}
				if(varType.equals(2)){
					timeout = Long.valueOf(request.getParameter("TIMEOUT"));
					String scriptPath = varValue;
					// With safe execution on, every path not already under the safe folder gets
					// that folder as a prefix, e.g. "run.ps1" becomes the safe folder path, a
					// separator and "run.ps1". With it off, paths starting with two backslashes or
					// containing a colon and backslash, such as a drive path, are kept as given.
					if (!scriptPath.startsWith(safeFolderPath) && (!unSafeExecution || !scriptPath.startsWith("\\\\") && !scriptPath.contains(":\\"))) {
						scriptPath = safeFolderPath + File.separator + scriptPath;
					}
					// validateScriptPath returns "success" or another string. That other string
					// stays in message and is looked up in the bundle by the finally block.
					message = CustomFunctionUtil.validateScriptPath(unSafeExecution, safeFolderValue, scriptPath, rb);
					if (!message.equalsIgnoreCase("success")) {
						status = "failure";
						return;
					}
					// The stored value is the resolved path, so later listings and tests see the
					// full path rather than what the user typed.
					varValue = scriptPath;
					// ARGUMENTS is stored as the raw parameter text. getEnvVariableList parses it
					// back into a JSON array when listing.
					configuration.put("ARGUMENT",arguments);
					configuration.put("TIMEOUT",timeout);
				}
				varDetails.put("variable_name", varName);
				varDetails.put("variable_value", varValue);
				varDetails.put("variable_type", varType);
				varDetails.put("description", description);
				varDetails.put("configuration", configuration);
				// is_secure stays a string here. updateEnvVariable reads it with optBoolean, and
				// addEnvVariable reads it with optString.
				varDetails.put("is_secure", isSecure);
				if(isUpdate){
					// UNIQUE_ID is required on update. A missing or non-numeric value throws and
					// is reported through the catch below.
					Long uniqueId = Long.parseLong(request.getParameter("UNIQUE_ID"));
					updateEnvVariable(uniqueId, loginId, varDetails);
					status = "success";
					message = "admp.admin.server_settings.env_var.statmsg_variable_updated";
					// Returning here skips the "added" message set after the else. The finally
					// block still writes the response.
					return;
				} else {
					addEnvVariable(loginId, varDetails, responseObj);
				}
				status = "success";
				message = "admp.admin.server_settings.env_var.statmsg_variable_added";
			}
		} 
        catch(Exception e) {
		    e.printStackTrace();
			status = "failure";
		    // Any failure, including parse errors, is reported with this one message key.
		    message = "admp.admin.server_settings.env_var.statmsg_variable_present";
        } finally {
            responseObj.put("status", status);
            // message holds a resource key at this point, so the reply carries localized text
            // rather than the key.
            responseObj.put("message", rb.getString(message));
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.print(responseObj);
            out.close();
        }
	}

	/**
	 * Inserts one row built from varDetails. When responseObj is given, it also copies the new
	 * row's UNIQUE_ID and name into it. variable_name and variable_value are required. The rest
	 * fall back to an empty description, "false" for is_secure, type 1 and an empty configuration.
	 */
	public static void addEnvVariable(Long loginId,JSONObject varDetails,JSONObject responseObj) throws Exception{
		try {
			String varName = varDetails.getString("variable_name");
			String varValue = varDetails.getString("variable_value");
			String description = varDetails.optString("description","");
			String isSecure = varDetails.optString("is_secure","false");
			Integer varType = varDetails.optInt("variable_type",1);
			JSONObject configuration = varDetails.optJSONObject("configuration",new JSONObject());
			DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).constructDataObject();
			Row row = new Row(ENVIRONMENTAL_VAR_TABLE_NAME);
			row.set("VAR_NAME", varName);
			row.set("VAR_VALUE", varValue);
			row.set("DESCRIPTION", description);
			row.set("IS_SECURE", isSecure);
			row.set("CREATED_BY", loginId );
			row.set("MODIFIED_BY", loginId);
			row.set("VAR_TYPE", varType);
			// Configuration is stored as JSON text. getEnvVariableList treats a null column as
			// "{}".
			row.set("CONFIGURATION", configuration.toString());
			dataObject.addRow(row);
			CommonUtil.getPersistence(new boolean[0]).add(dataObject);
			// responseObj may be null for callers that only need the insert.
			if(responseObj != null){
				responseObj.put("VARTYPE","Plain Text");
				// The id is read from the row after the add call, not before it.
				responseObj.put("uniqueId",(Long)row.get("UNIQUE_ID"));
				responseObj.put("varName",(String)row.get("VAR_NAME"));
			}
		}
        catch(JSONException ex) {
            ex.printStackTrace();
            throw new RuntimeException("admp.restapi.error.given_input_format_invalid");
        }
		catch(Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException("admp.admin.server_settings.env_var.statmsg_variable_present");
        }
    }
	
	/**
	 * Updates the row matched by varId. When no row matches, nothing is written and no error is
	 * raised. Keys missing from varDetails keep the row's current value, except CONFIGURATION,
	 * which is always replaced and becomes "{}" when absent. Any failure is rethrown wrapped in a
	 * RuntimeException.
	 */
	public static void updateEnvVariable(Long varId, Long loginId, JSONObject varDetails) {
		try {
			Criteria criteria = new Criteria(Column.getColumn(ENVIRONMENTAL_VAR_TABLE_NAME, "UNIQUE_ID"), varId, 0);
			DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get(ENVIRONMENTAL_VAR_TABLE_NAME, criteria);
			if(dataObject != null && !dataObject.isEmpty()){
				Row row = dataObject.getFirstRow(ENVIRONMENTAL_VAR_TABLE_NAME);
				row.set("VAR_NAME", varDetails.optString("variable_name",row.getString("VAR_NAME")));
				//leave unchanged if value is prefixed with "#SEC:"
                String varValue = varDetails.optString("variable_value",row.getString("VAR_VALUE"));
                // For example, "#SEC:pas*******234" sent from the list page leaves the stored
                // secret as it was, while "newsecret" replaces it.
                if(!varValue.startsWith(MASK_VALUE_PREFIX))
                row.set("VAR_VALUE",varValue);
				row.set("DESCRIPTION", varDetails.optString("description",row.getString("DESCRIPTION")));
				row.set("VAR_TYPE",varDetails.optInt("variable_type",row.getInt("VAR_TYPE")));
				row.set("CONFIGURATION",varDetails.optJSONObject("configuration",new JSONObject()).toString());
				// IS_SECURE is written only when the input is true, so this method can mark a
				// variable secure but never clears the flag.
				boolean isSecure = varDetails.optBoolean("is_secure",false);
				if(isSecure){
					row.set("IS_SECURE", isSecure);
				}
				row.set("MODIFIED_BY", loginId);
				// updateRow records the changed row in the data object, and the update call then
				// passes that data object to persistence.
				dataObject.updateRow(row);
				CommonUtil.getPersistence(new boolean[0]).update(dataObject);		
			}
		}
        catch(Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
    }
	
	/**
	 * This method will give the necessary informations to create layout
	 * for Environmental Variables page.
	 */
	public void getEnvVarLayoutDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Users lacking the action get only isAuthorized=false. Others get navigation settings
		// with a zero count and navigation turned off, the column list, and VAR_NAME as the sort
		// column. On any exception it is logged and nothing is written to the response.
		try{
            JSONObject responseObj = new JSONObject();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
			HttpSession session = request.getSession();
 			if (!ClientAuthorizationUtil.isAuthorized(request, ENVIRONMENTAL_VAR_ACTION_ID)) {
             	responseObj.put("isAuthorized", false);
			}
			else {
				responseObj.put("isAuthorized", true);
				//Get NavigateRangeObject
				Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
				JSONObject jsonObj = NavigateRangeUtil.getDefaultNavigationConfig(loginId, "EnvironmentalVariables");
				// The count is zero here. The filtered total is sent by getEnvVariableList when
				// the rows are fetched.
				jsonObj.put("totalCount",0);
				jsonObj.put("isMiniNav",false);
				jsonObj.put("isNavigate",false);
				responseObj.put("pageNavigateData",jsonObj);
				responseObj.put("cols",getEnvVariableColumns(rb));
				responseObj.put("sortCol","VAR_NAME");
			}
			response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.print(responseObj.toString());
            out.close();
        }
		catch(Exception e){
	      e.printStackTrace();
        }
	}
	
	/**
	 * Builds the table columns: a fixed actions column first, then the configured view columns in
	 * list order with localized headers. VAR_TYPE_STRING gets 10% width and every other view
	 * column gets 20%.
	 */
	private static JSONArray getEnvVariableColumns(AdventNetResourceBundle rb) throws Exception {
		Long cvId = ColumnConfiguration.getDefaultCvId("EnvironmentalVariables");
		ArrayList viewColumnList = ColumnConfiguration.getViewColumnList(cvId);
		JSONArray cols = new JSONArray();
		JSONObject col = new JSONObject();
		col.put("columnName","actions");
		col.put("columnDispName",rb.getString("admp.admin.custom_settgs.ldap_attrbs.text_actions"));
		col.put("colWidth","10%");
		cols.put(col);
		for(int i =0 ;i< viewColumnList.size();i++){
			HashMap columnProp = (HashMap) viewColumnList.get(i);
            col =new JSONObject();
            String columnName = (String) columnProp.get("COLUMN_NAME");
			col.put("columnName",columnName);
			// DISPLAY_NAME holds a resource key, which is translated here.
			col.put("columnDispName",rb.getString((String) columnProp.get("DISPLAY_NAME")));
            col.put("IS_SORT",(Boolean)columnProp.get("IS_SORT"));
            col.put("SHOW_SEARCH",true);
			if(columnName.equalsIgnoreCase("VAR_TYPE_STRING")){
				col.put("colWidth","10%");
			}
			else{
				col.put("colWidth","20%");
			}
			cols.put(col);
		}
		return cols;
	}
	
    /*
		This function is used to test the given script from UI. All the argument macros
		will be filled from the "objectDetails" recieved in the request params.
	*/
    public void testCustomScript(HttpServletRequest request, HttpServletResponse response) throws Exception{
        // status and result start as success, and each failure branch overwrites them. The reply
        // is written after both try blocks, so it is sent whenever the outer catch completes.
        JSONObject responseObj = new JSONObject();
        String status = "success";
        String result = "success";
        String scriptOutput =""; 
		JSONObject auditProps = new JSONObject();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
        // Uses the same safe-folder and path resolution as saveEnvVariable, so a test resolves a
        // given input to the same path a save would store.
        boolean unSafeExecution = "false".equalsIgnoreCase(ADSMPersUtil.getSyMParameter("CUSTOM_SCRIPT_SAFE_EXECUTION"));
        String safeFolderValue = ADSMPersUtil.getSyMParameter("CUSTOM_SCRIPT_SAFE_FOLDER");
        File safeFolder = new File(System.getProperty("server.dir")+File.separator+"Scripts");
        if (safeFolderValue != null && !safeFolderValue.isEmpty()) {
            safeFolder = new File(safeFolderValue);
        }
        String safeFolderPath = safeFolder.toPath().toString();
        try {
            JSONObject variable = new JSONObject(request.getParameter("params"));
			String scriptPath = variable.getString("VAR_VALUE");
            if (!scriptPath.startsWith(safeFolderPath) && (!unSafeExecution || !scriptPath.startsWith("\\\\") && !scriptPath.contains(":\\"))) {
                scriptPath = safeFolderPath + File.separator + scriptPath;
            }
            result = CustomFunctionUtil.validateScriptPath(unSafeExecution, safeFolderValue, scriptPath, rb);

            // Authorization is checked before the path result, so an unauthorized user gets access
            // denied even when the path is invalid.
            if (!ClientAuthorizationUtil.isAuthorized(request, ENVIRONMENTAL_VAR_ACTION_ID)) {
                responseObj.put("isAuthorized", false);
                status = "error";
                result = "admp.reports.reports_to_mgmt.errmsg_access_denied";
            } else if (!result.equalsIgnoreCase("success")) {
                status = "error";
            } else {
                Long timeout = variable.getLong("TIMEOUT");
                JSONArray arguments = variable.getJSONArray("ARGUMENTS");
                String varName = variable.getString("VAR_NAME");
                JSONArray scriptArguments = new JSONArray();
                try {
                    JSONObject objectDetails = variable.getJSONObject("objectDetails");
                    String testObjName = objectDetails.optString("SAM_ACCOUNT_NAME", "-");
                    String testObjSid = objectDetails.optString("SID_STRING", "-");
                    String testObjDomain = objectDetails.optString("domainName", "");
                    int testObjType = objectDetails.optInt("objectType", -1);
                    long loginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
                    // testObjName defaults to "-", so selection depends on a non-empty domain and
                    // an object type other than -1.
                    boolean isTestObjSelected = !testObjName.isEmpty() && !testObjDomain.isEmpty() && testObjType != -1;
                    ADMPMacroParser macroParser = null;
                    ArrayList<Macro> macroList = getMacroList(arguments);
                    if (isTestObjSelected) {
                        String domainName = DomainUtil.getDomainNamefromDN(testObjDomain);
                        // Object type 1 uses the user attribute set, and any other type uses the
                        // group set.
                        String reportType = testObjType == 1 ? "USER_REPORTS" : "GROUP_REPORTS";
                        ArrayList<String> macroNameList = Webhook.getAllMacroNames(macroList);
                        // Only macro names that are valid attributes for the report type are kept.
                        // objectGUID and distinguishedName are then removed, and no sync call is
                        // made when none remain. A sync failure is only logged, and the test goes
                        // on to build the parser.
                        macroNameList = ADSyncUtil.getValidAttributeList(reportType, macroNameList);
						macroNameList.remove("objectGUID");
						macroNameList.remove("distinguishedName");
                        try {
                            if (!macroNameList.isEmpty()) {
                                ADSyncUtil.runSyncAndWaitForCompletion(domainName, reportType, macroNameList, true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        macroParser = new ADMPMacroParser(testObjName, null, testObjType, loginId, domainName, null, "admp.admin.server_settings.env_script_var.select_object_title", rb);
                    } else {
                        // With no object chosen, the parser is built without an object name or
                        // domain, only from the login id.
                        macroParser = new ADMPMacroParser(loginId, null, "admp.admin.server_settings.env_script_var.select_object_title", rb);
                    }
                    macroParser.init();
                    macroParser.fillObjPropforMacros(macroList, true);
                    // Arguments keep their order. Each value has its macros replaced before it is
                    // passed to the script.
                    for (int ind = 0; ind < arguments.length(); ind++) {
                        String value = macroParser.parseMacro(arguments.getJSONObject(ind).getString("value"), false);
                        scriptArguments.put(new JSONObject().put("value", value));
                    }
					// The id is -1 when no stored variable has this name, e.g. a script tested
					// before it is saved.
					Long envVarId = getEnvVarId(varName);
					JSONObject envVarProps = new JSONObject();
					envVarProps.put("ENV_VAR_NAME",varName);
					envVarProps.put("ENV_VAR_ID",envVarId);
					auditProps.put("ENV_VAR_DETAILS",envVarProps);
					auditProps.put("OBJECT_NAME",testObjName);
					scriptOutput = executePowerShellScript(scriptArguments, scriptPath, timeout,null,"admp.admin.server_settings.env_script_var.select_object_title",auditProps, rb);
					// A non-empty executionStatus set by executePowerShellScript turns the reply
					// into an error, with that status as the result key.
					if(auditProps.opt("executionStatus")!= null && !auditProps.getString("executionStatus").isEmpty()){
						status = "error";
						result = auditProps.getString("executionStatus");
					}
                } catch (Exception e) {
                    status = "error";
                    result = "admp.admin.env_variable.script_execution_failed";
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            status = "error";
            result = rb.getString("admp.admin.env_variable.script_execution_failed");

            e.printStackTrace();
        }
        responseObj.put("status", status);
        // result is passed to the bundle here, so the reply carries the text for that key.
        responseObj.put("result", rb.getString(result));
        responseObj.put("scriptOutput", scriptOutput);
        response.setContentType("application/json");
        PrintWriter out = response.getWriter();
        out.print(responseObj.toString());
        out.close();
    }

	/**
	 * Gathers macros from every argument's value, in argument order. The lists are concatenated
	 * without removing repeats. Each argument must have a value string, or a JSONException is
	 * thrown.
	 */
	public static ArrayList<Macro> getMacroList(JSONArray arguments){
		ArrayList<Macro> macros = new ArrayList<Macro>();
		for (int ind = 0; ind < arguments.length(); ind++) {
			String value = arguments.getJSONObject(ind).getString("value");
			macros.addAll(Webhook.getMacros(value));
		}
		return macros;
	}
	
	/**
 	 * This method will execute the given PowerShell script and return the script output
	 * @param scriptArguments JSONArray, the arguments to run along with PowerShell script
	 * @param scriptPath String, the full path of powershell script
	 * @param timeout Long, timeou given tor the script execution.
 	 */
	public static String executePowerShellScript(JSONArray scriptArguments,String scriptPath,Long timeout,String source,String module,JSONObject auditProps, AdventNetResourceBundle rb) throws IOException,InterruptedException {
		ArrayList<String> arguments = new ArrayList<String>();
        // Adding Arguments to the script's argument list, each as it is
        for(int i = 0; i < scriptArguments.length(); i++){
            arguments.add(((JSONObject) scriptArguments.get(i)).getString("value"));
        }
        CustomScript customScript = new CustomScript(rb, timeout, scriptPath, arguments, source, module, auditProps);
		// runThread returns the script output. The execution status is read afterwards from the
		// same object.
		String output = customScript.runThread();
		String executionStatus = customScript.getScriptExecutionStatus();
		if(executionStatus!=null){
			auditProps.put("executionStatus",executionStatus);
		}
        return output;
    }
	
	/**
	 * This method will get all the Environmental variable List from 
	 * ADSMEnvironmentalVariables db table
	 * and it returns the list as jsonArray
	 */
	public void getEnvVariableList(HttpServletRequest request, HttpServletResponse response) throws Exception{
		// Reads paging, sorting and search settings from the JSON params parameter. It replies
		// with the matching page of variables, the filtered total, the USER webhook macros for the
		// "orch" category, and the domain list from the session's auth object. Unauthorized users
		// get isAuthorized=false. Any exception is logged, and nothing is written.
		try {
            JSONObject responseObj = new JSONObject();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
			HttpSession session = request.getSession();
			Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			
			if(!ClientAuthorizationUtil.isAuthorized(request, ENVIRONMENTAL_VAR_ACTION_ID)) {
                responseObj.put("isAuthorized", false);;
		    }
			else{
				JSONObject params = new JSONObject(request.getParameter("params"));
				Integer startIndex = params.getInt("startIndex");
				Integer range = params.getInt("range");
				Boolean isNavigate = params.getBoolean("isNavigate");
				String sortCol = params.getString("sortCol");
				Boolean isAscending = params.getBoolean("sortingOrder");
				// An empty search text keeps "*" alone. For example, "db" becomes "*db*", which
				// the criteria apply to VAR_NAME.
				String searchPattern = "*";
				String searchText = params.getString("searchText");
				if (searchText != null && !searchText.equals("")) {
					searchPattern = "*"+searchText+"*";
				}
				Criteria criteria = new Criteria(Column.getColumn(ENVIRONMENTAL_VAR_TABLE_NAME, "VAR_NAME"), searchPattern, 2,false);
				// When navigating, the page size is saved as the user's default for this view.
				if(isNavigate){
					NavigateRangeUtil.setDefaultRange("EnvironmentalVariables", range, loginId);
				}
				// Counted with the same criteria as the page query, so the total reflects the
				// search filter rather than the whole table.
				Integer totalCount = getEnvVariableCount(criteria);
				JSONArray envVarList = getEnvVariableList(criteria,loginId, startIndex,range,sortCol,isAscending,rb);
				responseObj.put("totalCount",totalCount);
				responseObj.put("envVariableList",envVarList);
				responseObj.put("macros", WebhookHandler.getWebhookMacros("USER", false, new String[]{"orch"}, rb));
				ADMPAuthObject authObject  = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
				ArrayList domainList = authObject.getDomainList();
				responseObj.put("domainList",domainList);
			}
			response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            PrintWriter out = response.getWriter();
            out.print(responseObj.toString());
            out.close();
        } 
		catch(Exception e) {
            e.printStackTrace();
        }
    }
	
    /**
     * Returns null when the count query fails. The error is only logged.
     */
    private static Integer getEnvVariableCount(Criteria criteria) {
        Integer count = null;
        try {
            count = DBUtil.getCount(criteria, ENVIRONMENTAL_VAR_TABLE_NAME, "UNIQUE_ID");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }
	
    /**
     * Fetches one page sorted by sortCol, starting at startIndex and holding at most range rows,
     * and turns each row into the JSON shape the page uses. On an exception, the rows already
     * converted are returned, so an early failure yields an empty array.
     */
    public static JSONArray getEnvVariableList(Criteria criteria,Long loginId, Integer startIndex, Integer range, String sortCol, Boolean isAscending, AdventNetResourceBundle rb) {
		JSONArray variableList = new JSONArray();
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable(ENVIRONMENTAL_VAR_TABLE_NAME));
			sq.setCriteria(criteria);
			sq.addSelectColumn(Column.getColumn(ENVIRONMENTAL_VAR_TABLE_NAME, "*"));
			sq.addSortColumn((new SortColumn(Column.getColumn(ENVIRONMENTAL_VAR_TABLE_NAME, sortCol), isAscending)));
			sq.setRange(new Range(startIndex, range));
			DataObject dataObj = DataAccess.get(sq);
			if(!dataObj.isEmpty()){
				Iterator rowIterator = dataObj.getRows(ENVIRONMENTAL_VAR_TABLE_NAME);
				while(rowIterator.hasNext()) {
					Row row = (Row)rowIterator.next();
					JSONObject variableObj = new JSONObject();
					variableObj.put("UNIQUE_ID", row.get("UNIQUE_ID"));
					variableObj.put("VAR_NAME", row.get("VAR_NAME"));
					variableObj.put("DESCRIPTION", row.get("DESCRIPTION"));
					int varType = (int)row.get("VAR_TYPE");
					// A null configuration is read as "{}", which leaves arguments empty and
					// timeout at -1.
					String config = row.get("CONFIGURATION")!=null? (String)row.get("CONFIGURATION"): "{}";
					JSONObject configuration = new JSONObject(config);
					JSONArray arguments = new JSONArray();
					Long timeout = -1L;
					if(!configuration.isEmpty()){
						if(configuration.has("ARGUMENT")){
							// ARGUMENT holds a JSON array as text, as saved by saveEnvVariable,
							// and is parsed back here.
							arguments = new JSONArray((String)configuration.get("ARGUMENT"));
						}
						else{
							arguments =	new JSONArray();
						}
						// String.valueOf accepts TIMEOUT whether it was stored as a number or as
						// text.
						timeout = Long.parseLong(String.valueOf(configuration.get("TIMEOUT")));
					}
					variableObj.put("VAR_TYPE",varType);
					// Type 1 gets the plain-text label, and every other type gets the
					// script-output label.
					String varTypeString = varType==1?rb.getString("admp.admin.server_settings.environment_variable_type_plain"):rb.getString("admp.admin.server_settings.environment_variable_type_script_output");
					variableObj.put("VAR_TYPE_STRING",varTypeString);
					variableObj.put("ARGUMENTS",arguments);
					variableObj.put("TIMEOUT",timeout);
					String value = (String)row.get("VAR_VALUE");
					String securedValue = value;
					boolean isSecuredColumn = row.get("IS_SECURE") != null ? (boolean)row.get("IS_SECURE") : false;
					// Only secure plain-text values are masked. Script paths are shown even when
					// the secure flag is set.
					if(isSecuredColumn && varType == 1){
						// Login id 1 sees part of the value. Over 10 characters keeps 3 at each
						// end, e.g. "password1234" becomes "pas*******234". 6 to 10 characters
						// keeps 2, e.g. "secret" becomes "se*******et". 5 or fewer becomes
						// "******". Any other login sees "**********".
						if(loginId.equals(1L)){
							if(value.length() > 10){
								value = value.substring(0,3)+"*******"+value.substring(value.length()-3);
							}
							else if(value.length() > 5){
								value = value.substring(0,2)+"*******"+value.substring(value.length()-2);
							}
							else{
								value = "******";
							}
						}
						else{
							value = "**********";
						}
						// VAR_VALUE carries the marker so that an edit sending this value back
						// leaves the stored secret unchanged in updateEnvVariable.
						securedValue = MASK_VALUE_PREFIX+value;
					}
					variableObj.put("DISPLAY_VALUE", value);
					variableObj.put("VAR_VALUE", securedValue);
					variableObj.put("IS_SECURE",Boolean.toString(isSecuredColumn));
					variableList.put(variableObj);
				}
			}
		}
        catch(Exception e) {
			e.printStackTrace();
		}
		return variableList;
	}
	
	/**
	 * Deletes the rows matched by the UNIQUE_ID parameter and reports success with a localized
	 * message. A missing or non-numeric id throws. As with any exception here, it is logged and no
	 * response is written.
	 */
	public void removeEnvVariable(HttpServletRequest request, HttpServletResponse response) throws Exception {
	    AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		try{
			JSONObject responseObj = new JSONObject();
			if(!ClientAuthorizationUtil.isAuthorized(request, ENVIRONMENTAL_VAR_ACTION_ID)) {
                responseObj.put("isAuthorized", false);
			} else {
				Long uniqueId = Long.parseLong(request.getParameter("UNIQUE_ID"));
				Criteria criteria = new Criteria(Column.getColumn(ENVIRONMENTAL_VAR_TABLE_NAME, "UNIQUE_ID"), uniqueId, 0);
				DataAccess.delete(criteria);
				responseObj.put("status", "success");
				responseObj.put("message", rb.getString("admp.env_variable.status_message.succesfully_deleted"));
			}
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
            out.print(responseObj.toString());
            out.close();
		}
        catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the UNIQUE_ID of the first row matched by envName on VAR_NAME. It returns -1 when
	 * none matches or the lookup fails.
	 */
	public static Long getEnvVarId(String envName){
		Long envVarId = -1L;
		try{
			Criteria criteria = new Criteria(Column.getColumn(ENVIRONMENTAL_VAR_TABLE_NAME, "VAR_NAME"), envName, 0);
			DataObject dataObject = com.manageengine.ads.fw.util.CommonUtil.getPersistence().get(ENVIRONMENTAL_VAR_TABLE_NAME, criteria);
			if(dataObject != null && !dataObject.isEmpty()){
				Row row = dataObject.getFirstRow(ENVIRONMENTAL_VAR_TABLE_NAME);
				envVarId = (Long) row.get("UNIQUE_ID");
			}
		}
		catch(Exception e){
  			e.printStackTrace();
		}
		return envVarId;
	}
	
	/**
	 * Returns true only when a row matched by this UNIQUE_ID is found. A lookup error counts as
	 * not found.
	 */
	public static boolean isValidEnvVarId(Long var_id){
		try{
			Criteria criteria = new Criteria(Column.getColumn(ENVIRONMENTAL_VAR_TABLE_NAME, "UNIQUE_ID"), var_id, 0);
			DataObject dataObject = com.manageengine.ads.fw.util.CommonUtil.getPersistence().get(ENVIRONMENTAL_VAR_TABLE_NAME, criteria);
			if(dataObject == null ||dataObject.isEmpty()){
				return false;
			}
		}
		catch(Exception e){
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
