/*
 * Resets passwords of directory user accounts, or resets computer accounts, for mobile and REST
 * requests, and writes one JSON result per target into the shared output array. The constructor,
 * and again commitMobileRequest, validates how the new password is supplied, and
 * checkAuthorization adds per-action permission checks. commitMobileRequest then runs commit for
 * each input record, which dispatches to resetPwdUser or resetComputer; these audit the change,
 * apply it, mirror it to linked cloud accounts when the domain policy asks, and fill shared lists
 * that drive orchestration, notifications and custom actions once the loop ends. A second path,
 * setNativeProps and then postADActions for each object, prepares attribute details for a bulk
 * native operation and turns its outcome into results. The password field is shared state that
 * each record overwrites, so it must be read right after that record's call.
 */
package com.adventnet.sym.adsm.clientapi.mgmt;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.admin.PasswordPolicy;
import com.adventnet.sym.adsm.common.server.api.APIRequestsCountHandler;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationTrigger;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.iam.GAppsUtil;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.metrack.METrackerConstantsUtil;
import com.adventnet.sym.adsm.common.server.metrack.ModuleFeatureCountsHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.security.PasswordGenerator;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.util.BulkMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DeprovisionUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.webclient.api.ADMPPluginUtil;
import com.adventnet.sym.adsm.common.webclient.bulkMgmt.BulkMgmtHandler;
import com.adventnet.sym.adsm.common.webclient.layout.gapps.GappsMgmtUtil;
import com.adventnet.sym.adsm.common.webclient.usermanagement.MgmtActionIdConstants;
import com.adventnet.sym.adsm.common.webclient.util.AuthTokenUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.DeleteUtil;
import com.adventnet.sym.adsm.common.webclient.util.MgmtUtil;
import com.adventnet.sym.adsm.mobilesso.TicketHandler;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads state it does not declare: request, rb, domainName, loginId, authToken, reportId,
 * objectType, inputFormat, outputFormat, modifyObjectsList and actionIdList.
 */
public class MResetPwdCommitListener extends MobileCommitListener {

    /**
     * Shared across instances; it carries the orchestration trigger message and the early-exit
     * trace in resetComputer, while the other traces go to standard output.
     */
    private static Logger sIMFLogger = Logger.getLogger("SIMFLogger");

    /**
     * Password for the record being processed. It starts empty and is filled from the decoded and
     * decrypted "pwd" parameter. It is replaced per object when passwords are generated
     * (setNativeProps, resetPwdUser) and per computer with the computer name plus "$"
     * (resetComputer). An empty value makes resetPwdUser skip the directory reset.
     */
    protected String password = "";
    /**
     * Raw "passwordType" parameter, matched case-insensitively against "password" and "generate";
     * any other non-null value is rejected with an exception.
     */
    protected String passwordType="";
    /**
     * True when a password must be generated per object; set by an explicit "generate" type or by
     * checkAuthorization when the caller may only generate.
     */
    protected boolean isRandomPassword = false;
    /**
     * Raw "mustChangePassword" parameter; null means the caller did not ask for the flag. Only
     * "true" or the quoted "\"true\"", case-insensitive, count as true, so "yes" or "1" count as
     * false.
     */
    protected String mustChangePassword = "";
    /**
     * Action ids gathered across all records of one request and handed to orchestration and
     * notifications; entries are appended per record, so the same id can appear many times.
     */
    protected List<String> actionList = new ArrayList<String>();

    /**
     * Reads the password options for user objects, picks the report for the object kind, then
     * loads the report row so the bulk details can be initialised. Worked cases: type "password"
     * with pwd given uses pwd; "generate" ignores pwd and sets isRandomPassword; no type but pwd
     * given uses pwd; neither given throws; "password" without pwd, or an unknown type, throws.
     * For a computer no password parameter is read.
     */
    public MResetPwdCommitListener(HttpServletRequest request)
            throws Exception {
        super(request);

        if (isUserObject()) {
            this.reportId = ReportsUtil.RESET_PASSWORD_USER_MGMT_REPORT_ID;
            this.passwordType = request.getParameter("passwordType");
            String pwd = request.getParameter("pwd");
            // With both missing there is no source for the password, so construction fails.
            if(passwordType == null && pwd == null){
                throw new Exception("00000007");
            }else if(passwordType != null){
                if(passwordType.equalsIgnoreCase("password")){
                    if(pwd == null){
                        throw new Exception("00000007");
                    }else{
                        this.password = getDecodedData(request, "pwd");
                    }
                }else if(passwordType.equalsIgnoreCase("generate")){
                    isRandomPassword = true;
                }else{
                    throw new Exception("00001140"); //-- No I18N
                }
            }else if(pwd != null){
                // Without a type, a supplied pwd is taken as a typed password; checkAuthorization
                // may still switch the request to generated passwords.
                this.password = getDecodedData(request, "pwd"); //-- No I18N
            }
            // Decryption runs on every user request, including the generate case where password is
            // still empty.
            this.password = ADMPPluginUtil.getDecryptedData(request, password);
            this.mustChangePassword = request.getParameter("mustChangePassword");

        } else if (isComputerObject()) {
            // Computer resets use report 2013; the computer's password is derived later from its
            // name, so no parameter is read here.
            this.reportId = 2013;
        }

        // Runs for both kinds; for an object that is neither, reportId keeps whatever value it
        // already had.
        Row reportRow = ReportHandler.getReportDetailsRow(this.reportId);
        super.initDetailsForBulk(reportRow, true);
    }

    /**
     * Decides whether the caller may reset passwords in domainName. The base reset right for users
     * or computers must be held, and an explicit passwordType also needs the typed-password or
     * generated-password right. With no passwordType, a caller without the typed right but with
     * the generate right is switched to generated passwords, and a user reset with neither right
     * is refused. Any exception, such as a missing auth object, is printed and the value reached
     * so far is returned, false if none.
     */
    public boolean checkAuthorization() {
        boolean isAuthorized = false;
        try {
            ADMPAuthObject authObject = (ADMPAuthObject) request.getAttribute("ADMP_AUTH_OBJECT");
            Hashtable domainVsIds = authObject.getDomainActionMap();
            Long actionId = MgmtActionIdConstants.RESET_PWD_ACTIONID;
            if (this.isComputerObject()) {
                actionId = MgmtActionIdConstants.COMPUTERS_RESET_ACTIONID;
            }
            isAuthorized = ClientUtil.checkAuthorization(domainVsIds, domainName, actionId);
            String pwdType = request.getParameter("passwordType");
            // A non-null type is checked only when the base right is held; an unknown type keeps
            // the base result, and the constructor rejects it anyway.
            if(isAuthorized && pwdType != null){
                if(pwdType.equalsIgnoreCase("password")){
                    actionId = MgmtActionIdConstants.TYPE_PWD_ACTIONID;
                    isAuthorized = ClientUtil.checkAuthorization(domainVsIds, domainName, actionId);
                }else if(pwdType.equalsIgnoreCase("generate")){
                    actionId = MgmtActionIdConstants.GEN_PWD_ACTIONID;
                    isAuthorized = ClientUtil.checkAuthorization(domainVsIds, domainName, actionId);
                }
            }else if(pwdType == null){
                if(!ClientUtil.checkAuthorization(domainVsIds, domainName, MgmtActionIdConstants.TYPE_PWD_ACTIONID)){
                    // This fallback changes later behaviour: setNativeProps and resetPwdUser will
                    // generate a password per object instead of using pwd.
                    if(ClientUtil.checkAuthorization(domainVsIds, domainName, MgmtActionIdConstants.GEN_PWD_ACTIONID)){
                       this.isRandomPassword = true;  
                    }else if(isUserObject()){
                        isAuthorized = false;
                    }
                }
                // A REST call that supplies pwd without a type needs the typed-password right, and
                // that check's result replaces the one reached above.
                if (request.getRequestURI().equals("/RestAPI/ResetPwd") && request.getParameter("pwd") != null) {
                    actionId = MgmtActionIdConstants.TYPE_PWD_ACTIONID;
                    isAuthorized = ClientUtil.checkAuthorization(domainVsIds, domainName, actionId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isAuthorized;
    }

    @Override
    public void setNativeProps() {
        try {
            PasswordPolicy pwdPolicy = null;
            if (this.isRandomPassword) {
                pwdPolicy = new PasswordPolicy();
                pwdPolicy.setPolicyDetails();
            }

            for (Properties objProp : modifyObjectsList) {
                String dnValue = getDN(objProp);
                Properties adAttributeDetails = new Properties();
                ArrayList setAttributeList = new ArrayList();
                ArrayList modifyAttributeList = new ArrayList();
                ArrayList winNTProviderList = new ArrayList();
                ArrayList otherAttributeList = new ArrayList();
                Properties otherAttributeProp = new Properties();
                
                if (this.isRandomPassword) {
                    // Overwrites the shared field; the per-object value survives because it is
                    // stored in objProp right after.
                    this.password = PasswordGenerator.generatePassword(pwdPolicy, rb);
                    // postADActions reads this marker back from the first entry of
                    // otherAttributeList to build the password-type audit entry.
                    otherAttributeProp.put("passwordType","randomPassword");
                } else {
                    otherAttributeProp.put("passwordType","ownPasswordPlain");
                }
                objProp.put("password", this.password); 

                // Appended on every pass, so actionIdList ends up with one such pair per object.
                actionIdList.add("1277");
                actionIdList.add("1012");

                
                // A missing or empty flag leaves pwdLastSet untouched.
                if (this.mustChangePassword != null && !this.mustChangePassword.isEmpty()) {
                    // The change-at-next-logon update needs its own delegation on the object's OU;
                    // without it the password is still reset and an error note is attached to the
                    // object instead.
                    Boolean isOUDelegated = isOUDelegated(dnValue, DelegationUtil.CHANGE_PWD_NEXT_LOGON_ACTION_ID);
                    if (isOUDelegated) {
                        boolean mustChangePasswordFlag = false;
                        if (this.mustChangePassword.equalsIgnoreCase("\"true\"") || this.mustChangePassword.equalsIgnoreCase("true")) {
                            mustChangePasswordFlag = true;
                        }

                        // True maps to 0 and false to -1, the same pwdLastSet values resetPwdUser
                        // writes; for example "\"true\"" gives 0 and "false" gives -1.
                        Long mustChangePassword = mustChangePasswordFlag ? (long) 0 : (long) -1;

                        Properties prop = new Properties();
                        prop.put("DATA_HANDLER_TYPE", 10L);
                        prop.put("ATTRIB_VALUE_COUNT", 1L);
                        prop.put("ATTRIB_LDAP_NAME", "pwdLastSet");
                        prop.put("ATTRIB_VALUE", mustChangePassword);
                        // Stored as a Boolean, which postADActions casts back and passes to the
                        // linked-application reset.
                        otherAttributeProp.put("changePasswordAtNextLogin", (mustChangePassword == 0));
                        setAttributeList.add(prop);
                        actionIdList.add("1201");
                        actionIdList.add("1012");
                    } else {
                        objProp.put("actionSpecifErrorMessage", rb.getString("admp.user_mgmt.hdt_reset_pwd.alert.no_permission_modify_chagne_pwd_next_logon"));
                    }
                }
                // The flags table goes into the list even when it holds only passwordType, so
                // postADActions finds a first entry for every object built here.
                otherAttributeList.add(otherAttributeProp);
                adAttributeDetails.put("setAttributeList", setAttributeList);
                adAttributeDetails.put("modifyAttributeList", modifyAttributeList);
                adAttributeDetails.put("winNTProviderList", winNTProviderList);
                adAttributeDetails.put("otherAttributeList", otherAttributeList);
                objProp.put("adAttributeDetails", adAttributeDetails);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs every record in inputFormat through commit and appends one result per record to
     * outputFormat, then starts follow-up work for the whole batch. It first repeats the
     * constructor's parsing of the password parameters, with the same rules and exceptions. A
     * failure in one record becomes a status "0" result and the loop carries on; an exception
     * after the loop is only printed.
     */
    public void commitMobileRequest() throws Exception {

        if (isUserObject()) {
            this.reportId = ReportsUtil.RESET_PASSWORD_USER_MGMT_REPORT_ID;
            this.passwordType = request.getParameter("passwordType");
            String pwd = request.getParameter("pwd");
            if(passwordType == null && pwd == null){
                throw new Exception("00000007");
            }else if(passwordType != null){
                if(passwordType.equalsIgnoreCase("password")){
                    if(pwd == null){
                        throw new Exception("00000007");
                    }else{
                        this.password = getDecodedData(request, "pwd");
                    }
                }else if(passwordType.equalsIgnoreCase("generate")){
                    isRandomPassword = true;
                }else{
                    throw new Exception("00001140"); //-- No I18N
                }
            }else if(pwd != null){
                this.password = getDecodedData(request, "pwd"); //-- No I18N
            }
            this.password = ADMPPluginUtil.getDecryptedData(request, password);
            this.mustChangePassword = request.getParameter("mustChangePassword");

        } else if (isComputerObject()) {
            this.reportId = 2013;
        }
        
        try{

            // Per-batch lists that commit fills: audit ids, ids of objects whose reset succeeded,
            // ids of every object whose audit row was created whether or not it succeeded, and
            // distinct OU names.
            ArrayList<Long> auditIdList = new ArrayList<Long>();
            ArrayList<Long> auditObjectIdList = new ArrayList<Long>();
            ArrayList<Long> orchAuditObjectIdList = new ArrayList<Long>();
            ArrayList<String> objectOUList = new ArrayList();
            ArrayList<String> uniqueKeyList = new ArrayList<String>(Arrays.asList("sAMAccountName",
                "userPrincipalName","mail","employeeID","distinguishedName","objectGUID","objectSID"));
            // Insertion-ordered map from each result's objectGUID to its OU name, passed to
            // orchestration.
            LinkedHashMap<String, String> guidOUName = new LinkedHashMap();
            // Maps each sAMAccountName to a table holding that record's password, for the triggers
            // below.
            Hashtable nameVsDetails = new Hashtable();

        	int size = inputFormat.length();
        	for(int i=0; i<size; i++){
                try{
                JSONObject jsonObj = inputFormat.getJSONObject(i);
                // For generated passwords and computers, commit overwrites the shared password
                // field, so the block below must run before the next record is processed.
                JSONObject singleResultFormat = commit(jsonObj, auditIdList, auditObjectIdList, objectOUList, orchAuditObjectIdList);

                String singleStatus = singleResultFormat.optString("status");
                String objectGUID = singleResultFormat.optString("objectGUID");
				String ouName = singleResultFormat.optString("ouName");
				guidOUName.put(objectGUID, ouName);
				outputFormat.put(singleResultFormat);

                // Reads the value commit just set: with a typed password every record shares it,
                // with generation each record has its own. Skipped when no password is set.
                if(password != null && !password.equals("")){
                    Hashtable<String,String> managerAndPwd = new Hashtable();
                    String providedUniqueIdentifier = "";
                    for(int j=0; j!=uniqueKeyList.size(); j++){
                        if(jsonObj.has(uniqueKeyList.get(j))){
                            providedUniqueIdentifier = jsonObj.getString(uniqueKeyList.get(j));
                            break;
                        }
                    }

                    managerAndPwd.put("password", password);

                    // Keyed by the returned sAMAccountName, so a later record with the same name
                    // replaces the earlier entry.
                    nameVsDetails.put(singleResultFormat.optString("sAMAccountName"),managerAndPwd);
                }
                }catch (Exception e){
                    e.printStackTrace();
                    // The error result holds only status and message, with no identity fields to
                    // match it to its input.
                    JSONObject errorResult = new JSONObject();
                    errorResult.put("status", "0");
                    errorResult.put("statusMessage", rb.getString("admp.workflow.commitrequest.statmsg.error") + e.getMessage());
                    outputFormat.put(errorResult);
                }
            }
            
            // Object kind code passed to the triggers: 1 for users and 3 for computers.
            Integer userObjectId = 1;
            Long viewId = FcExecuteActionConstants.BUC_LAYOUT_VIEW_ID;
            if(isComputerObject()) {
                userObjectId = 3;
                viewId = FcExecuteActionConstants.BCPC_LAYOUT_VIEW_ID;
            }

            // Orchestration covers every object that reached auditing, including those whose reset
            // then failed.
            if (!orchAuditObjectIdList.isEmpty()) {
                sIMFLogger.log(Level.INFO, "Orchestration triggered with report Id :: " + this.reportId + " :: 1005");
                OrchestrationTrigger orchestrationTrigger = new OrchestrationTrigger(auditIdList, orchAuditObjectIdList, guidOUName, userObjectId, nameVsDetails, loginId, reportId, actionList, domainName, rb);
                orchestrationTrigger.start();
            }

            // Notifications and custom actions run only when at least one record succeeded, and
            // they receive only those records' ids.
            if(!auditObjectIdList.isEmpty()) {
                triggerNotification(auditIdList, auditObjectIdList, userObjectId, nameVsDetails, loginId, reportId, actionList, domainName, rb, null, null, objectOUList, null);
                triggerCustomAction(auditObjectIdList, userObjectId, null, reportId, objectOUList);
            }
        }catch (Exception e){
            e.printStackTrace();
        }


    }

    /**
     * Routes one input record to the user or computer reset; both fill the same shared lists and
     * return that record's result.
     */
    public JSONObject commit(JSONObject jsonObj, ArrayList<Long> auditIdList, ArrayList<Long> auditObjectIdList, ArrayList<String> objectOUList, ArrayList<Long> orchAuditObjectIdList){
        JSONObject singelResultJsonFormat = new JSONObject();
        if(isComputerObject()){
        	singelResultJsonFormat = resetComputer(jsonObj, auditIdList, auditObjectIdList, objectOUList, orchAuditObjectIdList);
        }
        else{
        	singelResultJsonFormat = resetPwdUser(jsonObj, auditIdList, auditObjectIdList, objectOUList, orchAuditObjectIdList);
        }
        
        return singelResultJsonFormat;
    }

    /**
     * Resets one user's password and related flags, audits the change and returns a result with
     * status, message and identity fields. Checks run in order (identity lookup, delegated OU
     * authorization, API limit), and each failure returns early without an audit row. Once the
     * audit row exists, the reset runs first, then the optional flag changes, then linked cloud
     * resets and ticket invalidation as the domain policy allows. The final block sets the status,
     * saves the audit and counts successful API use.
     */
    public JSONObject resetPwdUser(JSONObject jsonObj, ArrayList<Long> auditIdList, ArrayList<Long> auditObjectIdList, ArrayList<String> objectOUList, ArrayList<Long> orchAuditObjectIdList) {
        HashMap props = new HashMap();
        StringBuffer message=new StringBuffer();
        boolean errorOccurred = false;
        JSONObject singleResultJsonFormat = new JSONObject();
        Hashtable audit_info = new Hashtable();
        DataObject auditDataObj=null;
        int resetStatus = 0;
        boolean changePasswordAtNextLogin = false;
        int pwdNeverExpires = -1;
        String guid;
        String dn;
        String sid;
        String userPrincipalName;
        String sAMAccountName = null;
        ArrayList<Properties> properties = new ArrayList<Properties>();

        try {

            // When the caller supplies all five identity attributes they are used as given;
            // otherwise getUserDetails resolves the record, and an "ERROR" entry ends processing
            // with status "0".
            if (jsonObj.has("sAMAccountName") && jsonObj.has("userPrincipalName") 
                        && jsonObj.has("objectSID") && jsonObj.has("objectGUID") && jsonObj.has("distinguishedName")) {

                sAMAccountName = jsonObj.getString("sAMAccountName");
                userPrincipalName = jsonObj.getString("userPrincipalName");
                sid = jsonObj.getString("objectSID");
                guid = jsonObj.getString("objectGUID");
                dn = jsonObj.getString("distinguishedName");
            }else{
                Properties userProperties = getUserDetails(jsonObj);
                if (userProperties.get("ERROR") != null) {
                    singleResultJsonFormat.put("status", "0");
                    singleResultJsonFormat.put("statusMessage", userProperties.get("ERROR"));
                    System.out.println("Finished executing resetPwdUser in MResetPwdCommitListener: singleResultJsonFormat " + singleResultJsonFormat);
                    return singleResultJsonFormat;
                }
                
                sAMAccountName = (String) userProperties.get("SAM_ACCOUNT_NAME");
                userPrincipalName = (String) userProperties.get("LOGON_NAME");
                sid = (String) userProperties.get("SID_STRING");
                guid = (String) userProperties.get("OBJECT_GUID");
                dn = (String) userProperties.get("DISTINGUISHED_NAME");
            }

            singleResultJsonFormat.put("sAMAccountName", sAMAccountName);

           	ADMPAuthObject authObject = (ADMPAuthObject) request.getAttribute("ADMP_AUTH_OBJECT");
            // Authorization is per object: its DN must be accepted by the delegated OU map for the
            // reset action.
            HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, MgmtActionIdConstants.RESET_PWD_ACTIONID, authObject);
            boolean isAuthorized = HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction);

        	if(!isAuthorized){
        		singleResultJsonFormat.put("status", "0");
                singleResultJsonFormat.put("statusMessage", rb.getString("admp.mgmt.common.statmsg.access_denied"));
                System.out.println("Finished executing resetPwdUser in MResetPwdCommitListener: singleResultJsonFormat " + singleResultJsonFormat);
                return singleResultJsonFormat;
        	}

            singleResultJsonFormat.put("objectGUID", guid);
            singleResultJsonFormat.put("objectSID", sid);
            singleResultJsonFormat.put("userPrincipalName", userPrincipalName);
            singleResultJsonFormat.put("distinguishedName", dn);
            String ouName = DirectoryObjectUtil.getOUNameFromDN(dn);
            // Added before the API limit check, so a record refused there still contributes its
            // OU.
            if (!objectOUList.contains(ouName)) {
                objectOUList.add(ouName);
            }
            singleResultJsonFormat.put("ouName", ouName);
            // A refusal here returns before auditing, so nothing is recorded for the object.
            if(hasAPILimitExceeded(APIRequestsCountHandler.RESET_USER_PASSWORD_API_ID)){
                singleResultJsonFormat.put("status", "0");
                singleResultJsonFormat.put("statusMessage",rb.getString("admp.api.mgmt.api_limit_exceeded"));
                System.out.println("Finished executing resetPwdUser in MResetPwdCommitListener: singleResultJsonFormat " + singleResultJsonFormat);
                return singleResultJsonFormat; 
            }
            PasswordPolicy pwdPolicy = null;
            // A fresh password per user overwrites the shared field, and the policy is reloaded on
            // each call.
            if (this.isRandomPassword) {
                pwdPolicy = new PasswordPolicy();
                pwdPolicy.setPolicyDetails();
                this.password = PasswordGenerator.generatePassword(pwdPolicy, rb);
            }

            // Per-record flags are used only when all three are present, and they then take the
            // place of the request-level mustChangePassword. pwdNeverExpires becomes 1 for "true",
            // 0 for "false" and stays -1 otherwise; it is passed to the Office 365 reset.
            if(jsonObj.has("mustChangePassword") && jsonObj.has("cantChangePassword") && jsonObj.has("passwordNeverExpires")){
                props.put("mustChangePassword",jsonObj.get("mustChangePassword").toString());
                props.put("cantChangePassword",jsonObj.get("cantChangePassword").toString());
                props.put("passwordNeverExpires",jsonObj.get("passwordNeverExpires").toString());

                String mustChangePwd = jsonObj.get("mustChangePassword").toString();
                if(mustChangePwd.equalsIgnoreCase("true")){
                    changePasswordAtNextLogin = true;
                }
                String passwordNeverExpires = jsonObj.get("passwordNeverExpires").toString();
                if (passwordNeverExpires.equalsIgnoreCase("true")) {
                    pwdNeverExpires = 1;
                } else if (passwordNeverExpires.equalsIgnoreCase("false")) {
                    pwdNeverExpires = 0;
                }
            }
            String hostId = request.getRemoteHost();
            // A null remote host is recorded as "Mobile".
            hostId = hostId == null ? "Mobile": hostId;

            auditDataObj=CommonUtil.getPersistence().constructDataObject();
        	String moduleUsed=this.getModule();
            String authTokenUsed=null;

            if(authToken != null){
                 // Masks the token for auditing as its first 4 characters, 18 asterisks and
                 // characters 31 to 35. A token shorter than 36 characters throws here, and the
                 // record fails before any change.
                 authTokenUsed=authToken.substring(0,4)+"******************"+authToken.substring(31,36);
            }
            
            Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, authTokenUsed, ReportsUtil.RESET_PASSWORD_USER_MGMT_REPORT_ID,auditDataObj, rb, moduleUsed);
            auditIdList.add(audit_id);
            // The object id goes into orchAuditObjectIdList at once, but into auditObjectIdList
            // only after success.
            Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, null, null, sAMAccountName, guid,domainName,auditDataObj, objectType, Boolean.TRUE);
            audit_info.put("object_id", object_id);
            orchAuditObjectIdList.add(object_id);

            // With an empty password, as in a flag-only request, the directory reset is skipped
            // and nothing is added to actionList, yet resetStatus still becomes 1.
            if (!this.password.equals("")) {
                Boolean isSingleModify=Boolean.FALSE;
                MgmtUtil.resetPassword(domainName, sid,dn, sAMAccountName, this.password, request, audit_info, auditDataObj,isSingleModify);
                // These entries feed the syslog message built in the final block: the password
                // value and whether it was typed or generated.
                Properties resetPasswordProps = new Properties();
                resetPasswordProps.put("ATTRIB_VALUE", this.password); 
                resetPasswordProps.put("ATTRIB_LDAP_NAME", "password"); 
                properties.add(resetPasswordProps);

                Properties pwdType = new Properties();
                pwdType.put("ATTRIB_LDAP_NAME", rb.getString("admp.common.attrib_disp_name.pwd_type"));
                if(this.isRandomPassword){
                    pwdType.put("ATTRIB_VALUE", rb.getString("admp.mgmt.user_mgmt.reset_pwd.input.generate_pwd"));
                }else{
                    pwdType.put("ATTRIB_VALUE",rb.getString("admp.mgmt.fc_layout_common.text_own_password"));
                }
                properties.add(pwdType);

                actionList.add(MgmtActionIdConstants.RESET_PWD_ACTIONID.toString());           
            }
            // Marks that the reset step is done, so an error from a later step is reported as a
            // successful reset followed by that error.
            resetStatus = 1;

            // props is only ever filled with all three keys at once, from non-null toString
            // values, so each of the three blocks below runs whenever props is non-empty.
            if(props.size() > 0){
                String mustChangePassword = (String)props.get("mustChangePassword");
                String cantChangePassword = (String)props.get("cantChangePassword");
                String passwordNeverExpires =(String)props.get("passwordNeverExpires");

                MgmtUtil.modifyPasswordAttributes(domainName, sid,dn, sAMAccountName, props, request, audit_info, auditDataObj);

                if(mustChangePassword != null){
                    actionList.add(DelegationUtil.USER_MUST_CHANGE_PASSWORD_NEXT_LOGIN_ACTION_ID.toString());
                    Properties p = new Properties();
                    p.put("DATA_HANDLER_TYPE",new Long(10));
                    p.put("ATTRIB_VALUE_COUNT",new Long(1));
                    p.put("ATTRIB_LDAP_NAME","pwdLastSet");
                    if(mustChangePassword.equalsIgnoreCase("true")){
                        p.put("ATTRIB_VALUE",new Long(0));
                    }else{
                        p.put("ATTRIB_VALUE",new Long(-1));
                    }
                    properties.add(p);
                }

                if(cantChangePassword != null){
                    actionList.add("1202");
                    Properties p = new Properties();
                    p.put("DATA_HANDLER_TYPE",new Long(3));
                    p.put("ATTRIB_VALUE_COUNT",new Long(1));
                    p.put("ATTRIB_LDAP_NAME","userFlags");
                    // 64 is recorded for true and -65 for false; -65 equals ~64, which has every
                    // bit set except that one.
                    if(cantChangePassword.equalsIgnoreCase("true")){
                        p.put("ATTRIB_VALUE", String.valueOf(64));
                    }else{
                        p.put("ATTRIB_VALUE", String.valueOf(-65));
                    }
                    properties.add(p);
                }

                if(passwordNeverExpires != null){
                    actionList.add(DelegationUtil.USER_MUST_CHANGE_PASSWORD_NEXT_LOGIN_ACTION_ID.toString());
                    int userAccountControl = 0;
                    // The AND mask stays 268435455 when the flag is set; when it is cleared the
                    // mask becomes 268435455 & (268435455 - 65536) = 268369919.
                    int andUserAccountControl = 268435455;
                    Properties p1 = new Properties();
                    p1.put("DATA_HANDLER_TYPE",new Long(7));
                    p1.put("ATTRIB_VALUE_COUNT",new Long(1));
                    p1.put("ATTRIB_LDAP_NAME","userAccountControl");
                    if(passwordNeverExpires.equalsIgnoreCase("true")){
                        userAccountControl = userAccountControl | 65536;
                        p1.put("ATTRIB_VALUE",MessageFormat.format(rb.getString("admp.auditing.uac_password_never_expire_flag"),rb.getString("admp.common.attribvalue.true")));
                        p1.put("ATTRIB_AND_VALUE", String.valueOf(andUserAccountControl));
                    }else{
                        // clears the "password never expires" bit (0x10000)
                        andUserAccountControl = andUserAccountControl & (268435455 - 65536);
                        p1.put("ATTRIB_VALUE",MessageFormat.format(rb.getString("admp.auditing.uac_password_never_expire_flag"),rb.getString("admp.common.attribvalue.false")));
                        p1.put("ATTRIB_AND_VALUE", String.valueOf(andUserAccountControl));
                    }
                    properties.add(p1);
                }
            }else if(this.mustChangePassword != null){
                actionList.add(DelegationUtil.USER_MUST_CHANGE_PASSWORD_NEXT_LOGIN_ACTION_ID.toString());
                props.put("mustChangePassword","No");
                if(this.mustChangePassword.equalsIgnoreCase("\"true\"") ||this.mustChangePassword.equalsIgnoreCase("true")){
                    changePasswordAtNextLogin = true;
                    props.put("mustChangePassword","Yes");
                }
                props.put("cantChangePassword","--");
                props.put("passwordNeverExpires","--");
                MgmtUtil.modifyPasswordAttributes(domainName, sid, dn, sAMAccountName,props,request,audit_info,auditDataObj);

                Properties mustChangePasswordProps = new Properties();
                mustChangePasswordProps.put("ATTRIB_LDAP_NAME", "pwdLastSet");
                mustChangePasswordProps.put("DATA_HANDLER_TYPE",new Long(10));
                mustChangePasswordProps.put("ATTRIB_VALUE_COUNT",new Long(1));
                // Defaults to -1 and switches to 0 when the request value counts as true; for
                // example "\"true\"" gives 0 and "no" gives -1.
                mustChangePasswordProps.put("ATTRIB_VALUE",new Long(-1));
                if(this.mustChangePassword.equalsIgnoreCase("\"true\"") ||this.mustChangePassword.equalsIgnoreCase("true")){
                    mustChangePasswordProps.put("ATTRIB_VALUE",new Long(0));
                }
                properties.add(mustChangePasswordProps);
            }

            singleResultJsonFormat.put("status", "1");
            singleResultJsonFormat.put("statusMessage", rb.getString("admp.mgmt.common.statmsg.successfully_modified"));
            auditObjectIdList.add(object_id);
            message = new StringBuffer(rb.getString("admp.mgmt.common.statmsg.successfully_modified"));

            // Policy entries go through Boolean.valueOf, so a missing entry, or one that is not
            // "true", skips that step.
            HashMap<String, String> policyMap = DeprovisionUtil.getResetPasswordPolicyMap(domainName);

            if (Boolean.valueOf(policyMap.get("reset_password_google_apps"))) {
                String objectId = GAppsUtil.getObjectId(guid);
                // The cloud reset needs a mapped object id and a domain id; if either is missing,
                // nothing is attempted and no note is appended.
                if (objectId != null && !objectId.isEmpty()) {
                    Long gappDomainId = GAppsUtil.getGappsDomainId(objectId);
                    if (gappDomainId != null) {
                        // Uses the shared password field, which holds this user's value set above.
                        if (GappsMgmtUtil.resetPassword(gappDomainId, loginId, objectId, password, changePasswordAtNextLogin)) {
                            message.append(" " + rb.getString("admp.mgmt.user_mgmt.reset_password_google_apps.statmsg_successful"));
                        } else {
                            message.append(" " + rb.getString("admp.mgmt.user_mgmt.reset_password_google_apps.statmsg_failure"));
                        }
                    }
                }
            }
            if (Boolean.valueOf(policyMap.get("reset_password_in_o365"))) {
                // Whatever text the call returns is appended to the success message.
                message.append(DeleteUtil.resetO365UserPwd(domainName, loginId, guid, password, Boolean.valueOf(changePasswordAtNextLogin), pwdNeverExpires, rb));
            }
            singleResultJsonFormat.put("statusMessage", message.toString());
            // Invalidates the user's existing tickets when the domain policy asks for it; a login
            // id of -1 skips the step.
            if (Boolean.valueOf(policyMap.get("invalidate_authtokens"))) {
                String domainFlatName = DomainUtil.getDomainDetails(domainName).getProperty("DOMAIN_FLAT_NAME");
                Long loginIdOfHdt = HelpdeskUtil.getHDTLoginId(sAMAccountName, domainFlatName);
                if(loginIdOfHdt != -1){
                    TicketHandler ticketHandler = TicketHandler.getInstance();
                    ticketHandler.invalidateTickets(loginIdOfHdt);
                }
            }
        } catch (LocalizedException le) {
            // Localized exceptions are rendered with the request's resource bundle; other
            // exceptions contribute their raw message.
            errorOccurred = true;
            le.printStackTrace();
            message = new StringBuffer(rb.getString("admp.workflow.commitrequest.statmsg.error")+le.getMessage(rb));
        } catch (Exception e) {
            errorOccurred = true;
            message = new StringBuffer(rb.getString("admp.workflow.commitrequest.statmsg.error")+e.getMessage());
        }

        try{
        	// On error the status is set to "0". The message stays as it is when the reset never
        	// finished, and gets the reset-success text in front when only a later step failed.
        	if(errorOccurred) {
            	singleResultJsonFormat.put("status", "0");
                if(resetStatus == 0){
                    singleResultJsonFormat.put("statusMessage",message);
                }else{
       			    message = new StringBuffer(rb.getString("admp.workflow.commitrequest.statmsg.success_resetpwd") + "\n" + message);
                    singleResultJsonFormat.put("statusMessage", message);
                }
            }

            // The plain password goes back to the caller only when saving is enabled and the
            // record fully succeeded.
            if (PasswordUtil.getSavePasswordValue()) {
                if (!errorOccurred && resetStatus != 0) {
                    singleResultJsonFormat.put("USER_PASSWORD", password);
                }
            }
            singleResultJsonFormat.put("reset", "yes");
            audit_info.put("error_msg",message.toString());

            JSONObject syslogMessage=new JSONObject();
            // auditDataObj is null when the failure came before the audit row was built, and then
            // syslog and audit saving are skipped.
            if (auditDataObj != null) {
                syslogMessage=TechAuditAPI.getInstance().fillSyslog(loginId, properties, (Long)audit_info.get("object_id") , auditDataObj, syslogMessage,rb);
                TechAuditAPI.getInstance().sendSysLogs(loginId,syslogMessage,domainName,sAMAccountName,message.toString(),rb);
            
                HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj,rb);
                CommonUtil.getPersistence().update(auditDataObj);
            }
            if(authToken != null){
                AuthTokenUtil.fillAuthtokenAuditDetails(authToken, rb.getString("admp.auth_token.text.scope_modify_user"), this.getModule(), message.toString(), request.getRemoteHost(), domainName);
            }
            // Only successful records count toward licensed API usage and feature counts.
            if(isAPIRestrictedByLicense(APIRequestsCountHandler.RESET_USER_PASSWORD_API_ID) && (singleResultJsonFormat.get("status") == "1")) {
                APIRequestsCountHandler.getInstance().updateCount(APIRequestsCountHandler.RESET_USER_PASSWORD_API_ID, 1);
                ModuleFeatureCountsHandler.getInstance().updateFeatureCount("admp.mgmt.user_mgmt.mgmtname.reset_user_password_api", METrackerConstantsUtil.OBJECTS_COUNT, 1L, this.loginId,false,false);
        	}
        } catch (JSONException e) {
        	e.printStackTrace();
        } catch (DataAccessException e) {
        	e.printStackTrace();
        }
        // The logged text leaves out USER_PASSWORD, while the returned object still carries it.
        System.out.println("Finished executing resetPwdUser in MResetPwdCommitListener: singleResultJsonFormat " + toLoggableString(singleResultJsonFormat));
        return singleResultJsonFormat;
    }

    /**
     * Resets one computer account, in the same order as resetPwdUser: identity, authorization and
     * API limit checks, then auditing, the change and the final status. All five identity
     * attributes must be present in the record; a missing one makes getString throw, and the
     * record fails with the raw exception message. The new password is the computer name with a
     * trailing "$", so "PC01" gives "PC01$", and it is also left in the shared field.
     */
    public JSONObject resetComputer(JSONObject jsonObj, ArrayList<Long> auditIdList, ArrayList<Long> auditObjectIdList, ArrayList<String> objectOUList, ArrayList<Long> orchAuditObjectIdList) {
        HashMap props = new HashMap();
        String sAMAccountName ="";
        StringBuffer message=new StringBuffer();
        boolean errorOccurred = false;
        JSONObject singleResultJsonFormat = new JSONObject();
        Hashtable audit_info = new Hashtable();
        DataObject auditDataObj=null;
        int resetStatus = 0;
        try {
            // The computer name is read from the "userPrincipalName" key and is also the name that
            // gets audited.
            String computerName = jsonObj.getString("userPrincipalName");
            String sid = jsonObj.getString("objectSID");
            sAMAccountName = jsonObj.getString("sAMAccountName");
            String guid = jsonObj.getString("objectGUID");
            String dn = jsonObj.getString("distinguishedName");

            singleResultJsonFormat.put("objectGUID", guid);
            singleResultJsonFormat.put("objectSID", sid);
            singleResultJsonFormat.put("userPrincipalName", computerName);
            singleResultJsonFormat.put("sAMAccountName",  sAMAccountName);
            singleResultJsonFormat.put("distinguishedName", dn);
            String ouName = DirectoryObjectUtil.getOUNameFromDN(dn);
            // Recorded before the authorization and limit checks, so refused computers still add
            // their OU.
            if (!objectOUList.contains(ouName)) {
                objectOUList.add(ouName);
            }
            singleResultJsonFormat.put("ouName", ouName);

            ADMPAuthObject authObject = (ADMPAuthObject) request.getAttribute("ADMP_AUTH_OBJECT");
            HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, MgmtActionIdConstants.COMPUTERS_RESET_ACTIONID, authObject);
            boolean isAuthorized = HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction);

            if(!isAuthorized){
                singleResultJsonFormat.put("status", "0");
                singleResultJsonFormat.put("statusMessage", rb.getString("admp.mgmt.common.statmsg.access_denied"));
                sIMFLogger.log(Level.INFO, "Finished executing resetComputer in MResetPwdCommitListener: singleResultJsonFormat " + singleResultJsonFormat);
                return singleResultJsonFormat;
            }
            if(hasAPILimitExceeded(APIRequestsCountHandler.RESET_COMPUTER_PASSWORD_API_ID)){
                singleResultJsonFormat.put("status", "0");
                singleResultJsonFormat.put("statusMessage",rb.getString("admp.api.mgmt.api_limit_exceeded"));
                System.out.println(" Finished exectuing resetComputer in MResetpwdCommitListener: singleResultJsonFormat " + singleResultJsonFormat); 
                return singleResultJsonFormat; 
            }

        	String hostId = request.getRemoteHost();
            hostId = hostId == null ? "Mobile": hostId;

            auditDataObj=CommonUtil.getPersistence().constructDataObject();
        	String moduleUsed=this.getModule();
            String authTokenUsed=null;

            if(authToken != null){
                 authTokenUsed=authToken.substring(0,4)+"******************"+authToken.substring(31,36);
            }

            // Audited under this.reportId, which the constructor set to the computer report.
            Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, authTokenUsed, this.reportId,auditDataObj, rb, moduleUsed);
            auditIdList.add(audit_id);
            Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, null, null, computerName, guid,domainName,auditDataObj, objectType, Boolean.TRUE);
            audit_info.put("object_id", object_id);
            orchAuditObjectIdList.add(object_id);

            this.password = computerName + "$";
            MgmtUtil.resetComputer(domainName, sid, dn, computerName, this.password, request, audit_info, auditDataObj);

            // Set only after MgmtUtil.resetComputer returns, so any later error is shown after the
            // reset-success text.
            resetStatus = 1;
            singleResultJsonFormat.put("status", "1");
            singleResultJsonFormat.put("statusMessage", rb.getString("admp.mgmt.common.statmsg.successfully_modified"));
            auditObjectIdList.add(object_id);
            message = new StringBuffer(rb.getString("admp.mgmt.common.statmsg.successfully_modified"));
        }catch (LocalizedException le) {
            // Unlike the user path, error messages here get no generic error prefix.
            errorOccurred = true;
            le.printStackTrace();
            message = new StringBuffer(le.getMessage(rb));
        } catch (Exception e) {
            errorOccurred = true;
            message = new StringBuffer(e.getMessage());
        }

        try{
            // Same status rule as resetPwdUser: "0" on error, with the reset-success text in front
            // when resetStatus is already 1.
            if (errorOccurred) {
                singleResultJsonFormat.put("status", "0");
                if(resetStatus == 0){
                    singleResultJsonFormat.put("statusMessage",message);
                }else{
                    message = new StringBuffer(rb.getString("admp.workflow.commitrequest.statmsg.success_resetpwd") + "\n" + message);
                    singleResultJsonFormat.put("statusMessage", message);
                }
            }
            singleResultJsonFormat.put("reset", "yes");
            audit_info.put("error_msg",message.toString());

            HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj,rb);
            if (auditDataObj != null) { // a record without the computer's identity fails before its audit exists
                CommonUtil.getPersistence().update(auditDataObj);
            }
            if(authToken != null){
                AuthTokenUtil.fillAuthtokenAuditDetails(authToken, rb.getString("admp.auth_token.text.scope_modify_computer"), this.getModule(), message.toString(), request.getRemoteHost(), domainName);
            }
            // Only successful records count toward the computer API limit.
            if(isAPIRestrictedByLicense(APIRequestsCountHandler.RESET_COMPUTER_PASSWORD_API_ID) && (singleResultJsonFormat.get("status") == "1")) {
                APIRequestsCountHandler.getInstance().updateCount(APIRequestsCountHandler.RESET_COMPUTER_PASSWORD_API_ID, 1);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        return singleResultJsonFormat;
    }

     @Override
    public void postADActions(Properties prop) {
        Properties adAttributeDetails = (Properties)prop.get("adAttributeDetails");
        // Every change below is made on the details returned by getClonedADAttributeDetails, and
        // those are what doPostActions receives.
        adAttributeDetails = getClonedADAttributeDetails(adAttributeDetails);
        ArrayList setAttributeList = (ArrayList)adAttributeDetails.get("setAttributeList");
        ArrayList modifyAttributeList = (ArrayList)adAttributeDetails.get("modifyAttributeList");
        ArrayList winNTProviderList = (ArrayList)adAttributeDetails.get("winNTProviderList");
        ArrayList otherAttributeList=(ArrayList)adAttributeDetails.get("otherAttributeList");
        String message = getNativeErrorMessage(prop, adAttributeDetails);
        // Only a "true" string, in any case, counts as success; a missing entry counts as failure.
        boolean isResetPasswordSuccess =(prop.get("isResetPasswordSuccess") != null && Boolean.parseBoolean((String)prop.get("isResetPasswordSuccess")));
        String password = "";
        String passwordType = "";
        if(prop.containsKey("password")){
            password = (String)prop.get("password");
            Properties iamResetPwdFalgsValues = new Properties();
            // The first entry is the flags table built in setNativeProps, and its passwordType
            // decides the audited password type.
            if(otherAttributeList !=null && otherAttributeList.size() > 0){
                iamResetPwdFalgsValues = (Properties) otherAttributeList.get(0);
                passwordType = (String)iamResetPwdFalgsValues.getOrDefault("passwordType","");
            }
            if(isResetPasswordSuccess){
                String sid = getValue(prop,1144);
                // Updates the stored password of the account whose SID getValue returns.
                UserHandler.updatePassword(domainName,sid,password); 
                if(!iamResetPwdFalgsValues.isEmpty()){
                    String guid = (String)prop.get("OBJECT_GUID");
                    String samAccountName = getValue(prop,1006);
                    StringBuffer actionSpecifErrorMessage = new StringBuffer();
                    boolean changePasswordAtNextLogin =false;
                    int pwdNeverExpires = -1;
                    // Flags missing from the table keep the defaults false and -1.
                    if(iamResetPwdFalgsValues.containsKey("changePasswordAtNextLogin")) {
                        changePasswordAtNextLogin = (Boolean)iamResetPwdFalgsValues.get("changePasswordAtNextLogin");
                    }
                    if(iamResetPwdFalgsValues.containsKey("pwdNeverExpires")) {
                        pwdNeverExpires = (Integer)iamResetPwdFalgsValues.get("pwdNeverExpires");
                    }
                    BulkMgmtHandler.doResetPasswordForIAMApps(guid,password,loginId,samAccountName,domainName,actionSpecifErrorMessage,changePasswordAtNextLogin,pwdNeverExpires,rb);
                    prop.put("actionSpecifErrorMessage",actionSpecifErrorMessage);
                }
            }else{
                // On a failed reset, clearing leaves only the password entries added below in the
                // audit lists.
                setAttributeList.clear();
                modifyAttributeList.clear();
                winNTProviderList.clear();
            }
            Properties passwordPropAudit = new Properties();
            passwordPropAudit.put("ATTRIB_LDAP_NAME", "password");
            passwordPropAudit.put("ATTRIB_VALUE", password);
            Properties passwordTypeAuditProp = BulkMgmtUtil.getPasswordTypeAuditProp(passwordType, rb);
            // Added after any clearing, so they are audited whether or not the reset succeeded.
            setAttributeList.add(passwordPropAudit);
            setAttributeList.add(passwordTypeAuditProp);
        }
        // Appends any note left by setNativeProps, such as a missing delegation, or by the
        // linked-application reset.
        if(prop.containsKey("actionSpecifErrorMessage")) {
            message = message + prop.get("actionSpecifErrorMessage");
        }
        
        doPostActions(prop, adAttributeDetails);
        JSONObject singleResultJsonFormat = new JSONObject();
        try {
            // A missing IS_SUCCESS entry throws when unboxed and, like false, gives status "0"
            // with the error prefix in front of the message.
            boolean IS_SUCCESS = (Boolean) prop.get("IS_SUCCESS");
            if(!IS_SUCCESS) {
                throw new Exception(message);
            }
            String sAMAccountName = (String) prop.get("SAM_ACCOUNT_NAME");
            String userPrincipalName = (String) prop.get("LOGON_NAME");
            String sid = (String) prop.get("SID_STRING");
            String guid = (String) prop.get("OBJECT_GUID");
            String dn = (String) prop.get("DISTINGUISHED_NAME");
            singleResultJsonFormat.put("sAMAccountName", sAMAccountName);
            singleResultJsonFormat.put("objectGUID", guid);
            singleResultJsonFormat.put("objectSID", sid);
            singleResultJsonFormat.put("userPrincipalName", userPrincipalName);
            singleResultJsonFormat.put("distinguishedName", dn);
            // Depends only on the save setting and on IS_SUCCESS having been true.
            if (PasswordUtil.getSavePasswordValue()) {
                singleResultJsonFormat.put("USER_PASSWORD", password);
            }
            singleResultJsonFormat.put("ouName", DirectoryObjectUtil.getOUNameFromDN(dn));
            singleResultJsonFormat.put("status", "1");
        } catch (Exception ex) {
            singleResultJsonFormat.put("status", "0");
            message = rb.getString("admp.workflow.commitrequest.statmsg.error")+ex.getMessage();
        }
        if(isAPIRestrictedByLicense(APIRequestsCountHandler.RESET_USER_PASSWORD_API_ID) && (singleResultJsonFormat.get("status") == "1")) {
                APIRequestsCountHandler.getInstance().updateCount(APIRequestsCountHandler.RESET_USER_PASSWORD_API_ID, 1);
                ModuleFeatureCountsHandler.getInstance().updateFeatureCount("admp.mgmt.user_mgmt.mgmtname.reset_user_password_api", METrackerConstantsUtil.OBJECTS_COUNT, 1L, this.loginId,false,false);
        }
            // Every result carries reset "yes" and the final message, whatever its status.
            singleResultJsonFormat.put("reset", "yes");
            singleResultJsonFormat.put("statusMessage", message);
            outputFormat.put(singleResultJsonFormat);            
        System.out.println("Finished executing resetPwdUser in MResetPwdCommitListener: singleResultJsonFormat "+toLoggableString(singleResultJsonFormat));
    }

    // Renders the result for logging without the saved user password.
    private static String toLoggableString(JSONObject result) {
        // Removes the password before serialising and puts it back afterwards, so the caller's
        // object is unchanged; a result without the key is logged as it is.
        Object savedPassword = result.remove("USER_PASSWORD");
        String text = result.toString();
        if (savedPassword != null) {
            result.put("USER_PASSWORD", savedPassword);
        }
        return text;
    }
}
