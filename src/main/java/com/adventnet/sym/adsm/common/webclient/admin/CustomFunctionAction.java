/*
 * Serves the admin screens for custom functions as Struts dispatch actions, and each action writes
 * a JSON body to the response. Each public handler first checks the custom function permission and
 * sends isAuthorized false when it fails; getCustomFunctionDetails also accepts the naming formats
 * permission. The list screen calls getCustomFunctionLayoutDetails for grid columns and paging,
 * then getCustomFunctionDetails for rows, macros and domains. testCustomScript resolves a script
 * path against the configured script folder, fills argument macros and runs the script once.
 * saveCustomFunction applies the same path rule before inserting or updating a row in
 * ADMPCustomFunctionDetails, and removeCustomFunction deletes rows according to their type, with
 * the session supplying the login id and auth object.
 */
package com.adventnet.sym.adsm.common.webclient.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.constants.AdminConfigConstants;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.automation.orchestration.ADMPMacroParser;
import com.adventnet.sym.adsm.common.server.automation.orchestration.Macro;
import com.adventnet.sym.adsm.common.server.automation.orchestration.Webhook;
import com.adventnet.sym.adsm.common.server.automation.orchestration.WebhookHandler;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.CustomFunctionUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class CustomFunctionAction extends DispatchAction {
    /**
     * Lazily created single instance; volatile so the double-checked lock in getInstance publishes
     * a fully constructed object to other threads.
     */
    private static volatile CustomFunctionAction instance = null;
    /**
     * Function type codes stored in FUNCTION_TYPE. saveCustomFunction switches on these constants,
     * while the update and remove paths compare the same values as the literals 0, 1 and 2, so
     * both must stay in step.
     */
    private static final int USER_CREATED_CUSTOM_FUNCTIONS = 0;
    private static final int IN_BUILT_CUSTOM_FUNCTIONS = 1;
    private static final int SQL_CUSTOM_FUNCTIONS = 2;

    public CustomFunctionAction()
    {
    }

    /**
     * Double-checked locking: the unsynchronized null check avoids taking the class lock after the
     * first call, and the second check inside the lock stops two racing threads from each creating
     * an instance.
     */
    public static CustomFunctionAction getInstance() {
        if (instance == null) {
            synchronized(CustomFunctionAction.class){
                if(instance == null){
                    instance = new CustomFunctionAction();
                }
            }
        }
        return instance;
    }

    /**
     * Supplies the grid setup for the custom function list: the paging config stored for this
     * login under the "CustomFunction" key, plus the column definitions, with labels from the
     * bundle for the request locale. On an exception the trace is only printed, and the caller
     * gets no JSON if the failure came before the write.
     */
    public void getCustomFunctionLayoutDetails(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        try{
            JSONObject responseObj = new JSONObject();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
            HttpSession session = request.getSession();
            // Unauthorized callers get only isAuthorized false; the paging and column data are
            // skipped.
            if(!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.CUSTOM_FUNCTION_ACTION_ID))
            {
                responseObj.put("isAuthorized", false);
            }
            else
            {
                responseObj.put("isAuthorized", true);
                Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
                JSONObject jsonObj = NavigateRangeUtil.getDefaultNavigationConfig(loginId, "CustomFunction");
                // Forces the count to zero and turns off both navigation flags, whatever the
                // stored config held, so the grid opens without paging controls.
                jsonObj.put("totalCount", Integer.valueOf(0));
                jsonObj.put("isMiniNav", Boolean.valueOf(false));
                jsonObj.put("isNavigate", Boolean.valueOf(false));
                responseObj.put("pageNavigateData", jsonObj);
                responseObj.put("cols", getCustomFunctionColumns(rb));
            }
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.print(responseObj.toString());
            out.close();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the function rows together with the webhook macros usable as arguments and the
     * domains of the signed-in user. Access needs either the custom function or the naming formats
     * permission, but the isAuthorized value sent back reflects only the custom function
     * permission, so a naming-formats-only user receives the data with isAuthorized false.
     */
    public void getCustomFunctionDetails(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        try{
            if(!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.CUSTOM_FUNCTION_ACTION_ID) && !ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.NAMING_FORMATS_ACTION_ID)){
                response.setContentType("application/json");
                ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized", false));
                return;
            }
            
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            HttpSession session = request.getSession();
            Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            boolean isFromNamingFormat = false;
            String paramStr = request.getParameter("params");
            // A missing params parameter is treated like an empty JSON object.
            JSONObject reqParams = paramStr == null ? new JSONObject() : new JSONObject(paramStr);
            // An empty request, with no params or with "{}", is taken as a call from the naming
            // formats screen and passed to CustomFunctionUtil that way.
            if(reqParams.isEmpty()) {
            	isFromNamingFormat = true;
            }
            JSONObject responseObj = CustomFunctionUtil.getCustomFunctionDetails(reqParams, loginId, rb, isFromNamingFormat);
            
            /* Webhook specific Macro List initialized */
            JSONArray macroArrayForCustomFunction = new JSONArray();
            // Categories are matched by localized name, so the filter only works when categoryName
            // holds text from the same bundle rb; macros in these two categories are left out of
            // the list.
            ArrayList<String> excludeCategories = new ArrayList<String>(Arrays.asList(new String[]{
                    rb.getString("admp.orchestration.webhook.macro.function"),
                    rb.getString("admp.orchestration.webhook.macro.utility")}));
            
            JSONArray macroArray = WebhookHandler.getWebhookMacros("USER", false, new String[]{"orch"} , rb);
            for(int i=0;i<macroArray.length();i++)
            {
                JSONObject macroObject = (JSONObject) macroArray.get(i);
                // Keeps a macro only if its category is not one of the two excluded; a macro
                // without categoryName makes getString throw, which ends in the catch below with
                // no response written.
                if(! excludeCategories.contains(macroObject.getString("categoryName")))
                {
                    macroArrayForCustomFunction.put(macroObject);
                }
            }
            responseObj.put("macros", macroArrayForCustomFunction);
            /* Webhook specific Macro List initialized */
            
            /* Adding Domain List details */
            ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
            // The auth object must be in the session; if it is absent the call throws here and the
            // handler writes nothing.
            ArrayList domainList = authObject.getDomainList();
            responseObj.put("domainList",domainList);
            /* Adding Domain List details */
            
            responseObj.put("isAuthorized", ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.CUSTOM_FUNCTION_ACTION_ID));
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(responseObj.toString());
            writer.close();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds the four grid columns in display order: actions, display name, function type and
     * description. Only DISPLAY_NAME is marked sortable, the actions column has no IS_SORT key at
     * all, and the widths are 10%, 25%, 15% and 15%.
     */
    private JSONArray getCustomFunctionColumns(AdventNetResourceBundle rb){
        JSONArray cols = new JSONArray();
        JSONObject col = new JSONObject();
        col.put("columnName", "actions");
        col.put("columnDispName", rb.getString("admp.admin.custom_settgs.ldap_attrbs.text_actions"));
        col.put("colWidth", "10%");
        cols.put(col);     
        col = new JSONObject();
        col.put("columnName", "DISPLAY_NAME");
        col.put("columnDispName", rb.getString("admp.admin.custom_settgs.ldap_attrbs.attribname_display_name"));
        col.put("colWidth", "25%");
        col.put("IS_SORT", true);
        cols.put(col);
        col = new JSONObject();
        col.put("columnName","FUNCTION_TYPE_NAME");
        col.put("columnDispName", rb.getString("admp.admin.custom_func_type"));
        col.put("colWidth", "15%");
        col.put("IS_SORT", false);
        cols.put(col);
        col = new JSONObject();
        col.put("columnName","DESCRIPTION");
        col.put("columnDispName", rb.getString("admp.admin.customaction.desc"));
        col.put("colWidth", "15%");
        col.put("IS_SORT", false);
        cols.put(col);

        return cols;
    }
    
    /**
     * Runs a script once for a test with the arguments entered on the form. The path is resolved
     * and validated, macros in the arguments are filled either from a chosen directory object or
     * from a parser with no object, and the script runs with the given timeout. The reply carries
     * status, result as a localized message, and scriptOutput, which stays empty unless the script
     * returned output.
     */
    public void testCustomScript(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject responseObj = new JSONObject();
        String status = "success";
        String result = "admp.common.text.success";
        String scriptOutput = "";
        JSONObject auditProps = new JSONObject();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
        // True only when the CUSTOM_SCRIPT_SAFE_EXECUTION parameter is the text "false" in any
        // case; null or any other value gives false.
        boolean unSafeExecution = "false".equalsIgnoreCase(ADSMPersUtil.getSyMParameter("CUSTOM_SCRIPT_SAFE_EXECUTION")) ? true : false;
        String safeFolderValue = ADSMPersUtil.getSyMParameter("CUSTOM_SCRIPT_SAFE_FOLDER");
        // Defaults to the Scripts folder under the server.dir system property; a non-empty
        // CUSTOM_SCRIPT_SAFE_FOLDER parameter replaces it.
        File safeFolder = new File(System.getProperty("server.dir") + File.separator + "Scripts");
        if (safeFolderValue != null && !safeFolderValue.isEmpty()) {
            safeFolder = new File(safeFolderValue);
        }
        String safeFolderPath = safeFolder.toPath().toString();
        // Unauthorized callers get only isAuthorized false; status, result and scriptOutput are
        // not sent.
        if(!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.CUSTOM_FUNCTION_ACTION_ID)) {
            response.setContentType("application/json");
            ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized", false));
            return;
        }
        try {
            // params must be a JSON object with VAR_VALUE, TIMEOUT, ARGUMENTS, FUNCTION_NAME and
            // objectDetails; a missing params value or key throws and is reported with the generic
            // script_execution_failed message.
            JSONObject variable = new JSONObject(request.getParameter("params"));
            String scriptPath = variable.getString("VAR_VALUE");
            // A bare name is placed under the script folder: folder C:\Tool\Scripts and VAR_VALUE
            // test.ps1 give C:\Tool\Scripts\test.ps1. A path already starting with the folder is
            // kept, and a UNC path (starting with \\) or a drive path (containing :\) is kept only
            // when unSafeExecution is true; otherwise it also gets the folder prefix.
            if(!scriptPath.startsWith(safeFolderPath) &&  !(unSafeExecution && (scriptPath.startsWith("\\\\") || scriptPath.contains(":\\")))) {
                scriptPath = safeFolderPath + File.separator + scriptPath;
            }
            // The final decision on the path rests with validateScriptPath; any value other than
            // "success" becomes result and is looked up in the bundle when the reply is built.
            result = CustomFunctionUtil.validateScriptPath(unSafeExecution, safeFolderValue, scriptPath, rb);
            if (!result.equalsIgnoreCase("success")) {
                status = "error";
            } else {
                // Replaces the validator's literal "success" with the standard success key used
                // for the reply.
                result = "admp.common.text.success";
                Long timeout = variable.getLong("TIMEOUT");
                JSONArray arguments = variable.getJSONArray("ARGUMENTS");
                String functionName = variable.getString("FUNCTION_NAME");
                JSONArray scriptArguments = new JSONArray();
                try {
                    JSONObject objectDetails = variable.getJSONObject("objectDetails");
                    // Defaults are name "-", domain "" and type -1, so an object counts as
                    // selected only when objectDetails carries a non-empty domainName and an
                    // objectType; a missing name still passes as "-".
                    String testObjName = objectDetails.optString("SAM_ACCOUNT_NAME", "-");
                    String testObjDomain = objectDetails.optString("domainName", "");
                    int testObjType = objectDetails.optInt("objectType", -1);
                    // Unboxes the session login id; if it is absent, the NullPointerException is
                    // caught below and reported as a failed execution.
                    long loginId = (Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
                    boolean isTestObjSelected = (!testObjName.isEmpty() && !testObjDomain.isEmpty() && testObjType != -1);
                    ADMPMacroParser macroParser = null;
                    ArrayList<Macro> macroList = CustomFunctionUtil.getMacroList(arguments);
                    if (isTestObjSelected) {
                        // objectDetails carries the domain as a DN; it is turned into a domain
                        // name for the sync and the parser.
                        String domainName = DomainUtil.getDomainNamefromDN(testObjDomain);
                        // Type 1 reads user attributes; every other type reads group attributes.
                        String reportType = (testObjType == 1) ? "USER_REPORTS" : "GROUP_REPORTS";
                        // Only attributes named by the argument macros are synced, narrowed to
                        // those valid for the report type.
                        ArrayList<String> macroNameList = Webhook.getAllMacroNames(macroList); 
                        macroNameList = ADSyncUtil.getValidAttributeList(reportType, macroNameList);
                        // objectGUID and distinguishedName are dropped from the sync list; if
                        // nothing else remains, no sync runs.
                        macroNameList.remove("objectGUID");
                        macroNameList.remove("distinguishedName");
                        try {
                            if (!macroNameList.isEmpty()) {
                                // Runs a sync of just these attributes for the domain and waits
                                // for it to finish before any macro is parsed; a failure only
                                // prints the trace.
                                ADSyncUtil.runSyncAndWaitForCompletion(domainName, reportType, macroNameList, Boolean.valueOf(true));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Continue macro parsing with available data
                        }
                        // With a selected object, the parser is bound to that account name, object
                        // type, login and domain.
                        macroParser =  new ADMPMacroParser(testObjName, null, testObjType, loginId, domainName, null,
                                "admp.admin.server_settings.env_script_var.select_object_title", rb);
                    } else {
                        // Without a selected object, the parser is built from the login id alone.
                        macroParser =  new ADMPMacroParser(loginId, null,
                                "admp.admin.server_settings.env_script_var.select_object_title", rb);
                    }
                    // In both branches init runs first, then fillObjPropforMacros for the whole
                    // macro list, and only then is any argument parsed.
                    macroParser.init();
                    macroParser.fillObjPropforMacros(macroList, true);
                    // Each argument is parsed on its own and the results keep input order: two
                    // arguments give a two-entry array of {"value": ...} objects.
                    for (int ind = 0; ind < arguments.length(); ind++) {
                        String value = macroParser.parseMacro(arguments.getJSONObject(ind).getString("value"), Boolean.valueOf(false));
                        scriptArguments.put(new JSONObject().put("value", value));
                    }
                    // The saved function's id is looked up by name and recorded with the name and
                    // test object in the audit properties passed to the script run.
                    Long customFunId = CustomFunctionUtil.getCustomFunctionId(functionName);
                    JSONObject customFunProps = new JSONObject();
                    customFunProps.put("FUNCTION_NAME", functionName);
                    customFunProps.put("FUNCTION_ID", customFunId);
                    auditProps.put("CUSTOM_FUNCTION_DETAILS", customFunProps);
                    auditProps.put("OBJECT_NAME", testObjName);
                    scriptOutput = CustomFunctionUtil.executePowerShellScript(scriptArguments, scriptPath, timeout, null,
                            "admp.admin.server_settings.env_script_var.select_object_title", auditProps, rb);
                    // A non-empty executionStatus written into auditProps during the run marks
                    // failure and becomes the result key, even when the script returned output.
                    if (auditProps.opt("executionStatus") != null && !auditProps.getString("executionStatus").isEmpty()) {
                        status = "error";
                        result = auditProps.getString("executionStatus");
                    }
                } catch (Exception e) {
                    // Any failure in the test run reports the generic failure key; scriptOutput
                    // keeps whatever it held, which is empty if the script did not return.
                    status = "error";
                    result = "admp.admin.env_variable.script_execution_failed";
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            status = "error";
            result = "admp.admin.env_variable.script_execution_failed";
            e.printStackTrace();
        }
        responseObj.put("status", status);
        // result is looked up as a key here, so every value assigned to it above must be a bundle
        // key.
        responseObj.put("result", rb.getString(result));
        responseObj.put("scriptOutput", scriptOutput);
        response.setContentType("application/json");
        PrintWriter out = response.getWriter();
        out.print(responseObj.toString());
        out.close();
    }

    /**
     * Inserts a new custom function row or, when update is true, rewrites an existing one found by
     * UNIQUE_ID. Type 0 (user script) has its path resolved and validated as in testCustomScript
     * and its script saved through saveCustomScript. Type 2 (SQL) has its file checked by
     * validateFilePath and is saved through saveSQLFunction. The finally block writes status and a
     * localized message for every outcome, including each early return.
     */
    public void saveCustomFunction(HttpServletRequest request, HttpServletResponse response) throws Exception{
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        String status = "failure";
        String message="admp.admin.server_settings.env_var.unable_to_update_variables";
        JSONObject responseObj = new JSONObject();
        HttpSession session =request.getSession();
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        // Same path settings as testCustomScript: unSafeExecution is true only for the text
        // "false", and a non-empty CUSTOM_SCRIPT_SAFE_FOLDER replaces the Scripts folder under
        // server.dir.
        boolean unSafeExecution = "false".equalsIgnoreCase(ADSMPersUtil.getSyMParameter("CUSTOM_SCRIPT_SAFE_EXECUTION")) ? true : false;
        String safeFolderValue = ADSMPersUtil.getSyMParameter("CUSTOM_SCRIPT_SAFE_FOLDER");
        File safeFolder = new File(System.getProperty("server.dir") + File.separator + "Scripts");
        if (safeFolderValue != null && !safeFolderValue.isEmpty()) {
            safeFolder = new File(safeFolderValue);
        }
        String safeFolderPath = safeFolder.toPath().toString();
        try{
            if(!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.CUSTOM_FUNCTION_ACTION_ID))
            {
                message="admp.reports.reports_to_mgmt.errmsg_access_denied";
                responseObj.put("isAuthorized", false);
            } else {
                // Only the text "true" in any case selects an update; a missing or other value
                // inserts a new row.
                boolean isUpdate = request.getParameter("update") != null && Boolean.parseBoolean(request.getParameter("update"));
                String functionName = request.getParameter("FUNCTION_NAME");
                String displayName = request.getParameter("DISPLAY_NAME");
                String description = request.getParameter("DESCRIPTION");
                // FUNCTION_TYPE must be an integer; a missing or non-numeric value throws and ends
                // in the catch below.
                Integer functionType = Integer.valueOf(request.getParameter("FUNCTION_TYPE"));
                Long timeout = -1L;
                JSONObject config = new JSONObject(); 
                // ScriptConfiguration collects settings for the script and SQL types, and config
                // holds what is written to CONFIG_DATA; a type outside 0 to 2 leaves both empty.
                JSONObject ScriptConfiguration = new JSONObject();
                switch(functionType){
                    case USER_CREATED_CUSTOM_FUNCTIONS:
                                String varValue = request.getParameter("VAR_VALUE");
                                String arguments=request.getParameter("ARGUMENTS");
                                timeout = Long.valueOf(request.getParameter("TIMEOUT"));
                                String scriptPath = varValue; 
                            // Same resolving rule as testCustomScript: a bare name such as run.ps1
                            // goes under the script folder, while UNC and drive paths are kept as
                            // given only when unSafeExecution is true.
                            if(!scriptPath.startsWith(safeFolderPath) &&  !(unSafeExecution && (scriptPath.startsWith("\\\\") || scriptPath.contains(":\\")))) {
                                scriptPath = safeFolderPath + File.separator + scriptPath;
                            }
                            final String result = CustomFunctionUtil.validateScriptPath(unSafeExecution, safeFolderValue, scriptPath, rb);
                            if (!result.equalsIgnoreCase("success")) { 
                                message= result;
                                status = "failure";
                                // Returning here still runs the finally block, which sends failure
                                // with the validator's key as the message.
                                return;
                            }
                            // The resolved full path, not the text entered, is what gets saved.
                            varValue = scriptPath;
                            ScriptConfiguration.put("SCRIPT_PATH", varValue);
                            ScriptConfiguration.put("ARGUMENTS", arguments);
                            ScriptConfiguration.put("TIMEOUT", timeout);
                         break;
                        case IN_BUILT_CUSTOM_FUNCTIONS:
                                String arguments1 = request.getParameter("ARGUMENTS");
                                // Built-in functions keep their arguments directly in config; no
                                // script record is involved.
                                config.put("ARGUMENTS", arguments1);
                         break;   
                        case SQL_CUSTOM_FUNCTIONS:
                                String variableValue = request.getParameter("VAR_VALUE");
                                String argument = request.getParameter("ARGUMENTS");
                                ScriptConfiguration.put("ARGUMENTS", argument);
                                // For SQL functions VAR_VALUE is a file path, checked later by
                                // validateFilePath.
                                ScriptConfiguration.put("FILE_PATH", variableValue);
                        break;
                    }
                if(isUpdate){
                    // UNIQUE_ID is required; a missing or non-numeric value throws and goes to the
                    // catch.
                    final Long uniqueId = Long.parseLong(request.getParameter("UNIQUE_ID"));
                    final Criteria criteria = new Criteria(Column.getColumn("ADMPCustomFunctionDetails", "UNIQUE_ID"), uniqueId, 0);
                    final DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get("ADMPCustomFunctionDetails", criteria);
                    // If no row matches this UNIQUE_ID, no field is changed.
                    if (!dataObject.isEmpty()) {
                        final Row row = dataObject.getFirstRow("ADMPCustomFunctionDetails");
                        row.set("FUNCTION_NAME", functionName);
                        row.set("DISPLAY_NAME", displayName);
                        row.set("DESCRIPTION", description);
                        row.set("FUNCTION_TYPE", functionType);
                        // FUNCTION_TYPE was just set, so this tests the new type. When the stored
                        // CONFIG_DATA has a SCRIPT_ID, that id is passed to saveCustomScript and
                        // its result replaces config; otherwise the config built by the switch is
                        // written, which for type 0 is an empty object.
                        if (row.get("FUNCTION_TYPE").equals(0) || row.get("FUNCTION_TYPE").equals(1)) {
                            final String conf = (row.get("CONFIG_DATA") != null) ? ((String)row.get("CONFIG_DATA")) : "{}";
                            final JSONObject configObj = new JSONObject(conf);
                            if (configObj.has("SCRIPT_ID")) {
                                ScriptConfiguration.put("SCRIPT_ID", configObj.get("SCRIPT_ID"));
                                config = CustomFunctionUtil.saveCustomScript(ScriptConfiguration);
                            }
                            row.set("CONFIG_DATA", config.toString());
                            dataObject.updateRow(row);
                        } else if (functionType.equals(2)) {
                            // validateFilePath gets the raw VAR_VALUE and the function name; any
                            // value other than "success" becomes the failure message and the
                            // finally block sends it.
                            message = CustomFunctionUtil.validateFilePath(request.getParameter("VAR_VALUE"), functionName, ScriptConfiguration, rb);
                            if (!message.equalsIgnoreCase("success")) {
                                status = "failure";
                                return;
                            }
                            // isUpdate is true here, so saveSQLFunction receives the existing id
                            // and the loaded DataObject.
                            CustomFunctionUtil.saveSQLFunction(uniqueId, isUpdate, dataObject, ScriptConfiguration);
                            dataObject.updateRow(row);
                        }
                    }
                    // Persists the changes held in the DataObject; status success is set only if
                    // nothing above threw.
                    CommonUtil.getPersistence(new boolean[0]).update(dataObject);
                    status = "success";
                    message = "admp.admin.server_settings.cus_func.statmsg_variable_updated";
                 }
                else {
                    // For a new row CONFIG_DATA is set only for type 0, from the record
                    // saveCustomScript returns.
                    final DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).constructDataObject();
                    final Row row = new Row("ADMPCustomFunctionDetails");
                    row.set("FUNCTION_NAME", functionName);
                    row.set("DISPLAY_NAME", displayName);
                    row.set("DESCRIPTION", description);
                    row.set("FUNCTION_TYPE", functionType);
                    if (functionType == 0) {
                        config = CustomFunctionUtil.saveCustomScript(ScriptConfiguration);
                        row.set("CONFIG_DATA", config.toString());
                    }
                    dataObject.addRow(row);
                    // The file check runs after addRow but before anything is persisted, so a
                    // failed check returns without storing the row.
                    if (functionType.equals(2)) {
                        message = CustomFunctionUtil.validateFilePath(request.getParameter("VAR_VALUE"), functionName, ScriptConfiguration, rb);
                        if (!message.equalsIgnoreCase("success")) {
                            status = "failure";
                            return;
                        }
                        // Fills the generated UNIQUE_ID on the new row before it is stored, since
                        // saveSQLFunction is given that id on the next lines.
                        DataAccess.fillGeneratedValues(dataObject);
                        final Long uniqueId = (Long)row.get("UNIQUE_ID");
                        CustomFunctionUtil.saveSQLFunction(uniqueId, isUpdate, dataObject, ScriptConfiguration);
                    }
                    // Stores the DataObject, which holds the new row and, for type 2, was also
                    // passed to saveSQLFunction.
                    CommonUtil.getPersistence(new boolean[0]).add(dataObject);
                    status = "success";
                    message = "admp.admin.server_settings.cus_func.statmsg_variable_added";
                    // A reply for an added function also carries the new row's id and function
                    // name; VARTYPE is always Plain Text.
                    responseObj.put("VARTYPE","Plain Text");
                    responseObj.put("uniqueId", (Long)row.get("UNIQUE_ID"));
                    responseObj.put("functionName", (String)row.get("FUNCTION_NAME"));
                }
            }
        }catch(Exception e){
             // Every exception, whatever its cause, reports the statmsg_variable_present message.
             e.printStackTrace();
             status = "failure";
             message="admp.admin.server_settings.cus_func.statmsg_variable_present";
        }
           finally {
             // Runs after every path, including the early returns for a failed path or file check,
             // so each call gets one JSON reply.
             responseObj.put("status",status);
             responseObj.put("message", rb.getString(message));
             response.setContentType("application/json");
             PrintWriter out = response.getWriter();
             out.print(responseObj);
             out.close();
        }
     }
    
    /**
     * Deletes a custom function by UNIQUE_ID according to its stored type. User scripts (type 0)
     * are removed together with their ADMPCustomScriptDetails row, SQL functions (type 2) only
     * when checkFuncNameConfigurationInCR returns false, and built-in functions (type 1) are never
     * removed. If no row matches, or the type is none of these, the reply is an empty JSON object.
     */
    public void removeCustomFunction(HttpServletRequest request, HttpServletResponse response) throws Exception{
       AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        try{
            JSONObject responseObj = new JSONObject();
            if(!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.CUSTOM_FUNCTION_ACTION_ID))
            {
                responseObj.put("isAuthorized", false);
            }
            else
            {
                final Long uniqueId = Long.parseLong(request.getParameter("UNIQUE_ID"));
                final Criteria criteria = new Criteria(Column.getColumn("ADMPCustomFunctionDetails", "UNIQUE_ID"), uniqueId, 0);
                final DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get("ADMPCustomFunctionDetails", criteria);
                if (!dataObject.isEmpty()) {
                    final Row row = dataObject.getFirstRow("ADMPCustomFunctionDetails");
                    if (((Integer)row.get("FUNCTION_TYPE")).equals(0)) {
                        final String conf = (row.get("CONFIG_DATA") != null) ? ((String)row.get("CONFIG_DATA")) : "{}";
                        final JSONObject configObj = new JSONObject(conf);
                        if (configObj.has("SCRIPT_ID")) {
                            // SCRIPT_ID is read back from JSON as an Integer and widened to Long
                            // for the criteria; a value parsed as another number type would fail
                            // the cast.
                            final Long scriptId = Long.parseLong(((Integer)configObj.get("SCRIPT_ID")).toString());
                            final Criteria scriptCri = new Criteria(Column.getColumn("ADMPCustomScriptDetails", "SCRIPT_ID"), scriptId, 0);
                            // The script record is deleted before the function row that refers to
                            // it.
                            DataAccess.delete(scriptCri);
                        }
                        DataAccess.delete(criteria);
                        responseObj.put("status", "success");
                        responseObj.put("message", rb.getString("admp.cus_function.status_message.succesfully_deleted"));
                    } else if (((Integer)row.get("FUNCTION_TYPE")).equals(2)) {
                        final String functionName = (String)row.get("FUNCTION_NAME");
                        // A function name still found by this check blocks deletion with a failure
                        // message.
                        final Boolean isCRContainFuncName = CustomFunctionUtil.checkFuncNameConfigurationInCR(functionName);
                        if (isCRContainFuncName) {
                            responseObj.put("status", "failure");
                            responseObj.put("message", rb.getString("admp.admin.Customfunc.FunctionName.Configured.Message"));
                        } else {
                            DataAccess.delete(criteria);
                            responseObj.put("status", "success");
                            responseObj.put("message", rb.getString("admp.cus_function.status_message.succesfully_deleted"));
                        }
                    } else if (((Integer)row.get("FUNCTION_TYPE")).equals(1)) {
                        // Built-in functions answer failure and are left in place.
                        responseObj.put("status", "failure");
                        responseObj.put("message", rb.getString("admp.cus_function.status_message.unsuccesfully_deleted"));
                    }
                }
            }
            // The reply is written only if no exception occurred; on an exception the trace is
            // printed and no JSON is sent.
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.print(responseObj.toString());
            out.close();
        }catch(Exception e){
            e.printStackTrace();
        }
    }


}
