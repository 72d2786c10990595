/*
 * Carries out one approved request per target user against Microsoft 365. The supported actions
 * are blocking or unblocking sign-in, switching per-user MFA, adding to or removing from groups,
 * creating a cloud account for an existing AD user, cancelling the user's meetings, revoking
 * refresh tokens, leaving all Teams and removing admin roles. commit reads the action code and
 * tenant settings, runs the matching REST or Exchange Online call, then reports the outcome
 * through updateResult and the audit helpers. Users whose cloud account was found are collected in
 * objectIds, and updateObjects later reloads their stored attributes in chunks of 2500 and writes
 * them to ReqMonitorModifiedO365Fields. The last action code and a per-role assignment cache live
 * in fields, so state carries from one commit call to the next on the same instance.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.admin.PasswordPolicy;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.o365.M365RestApiExecutor;
import com.adventnet.sym.adsm.common.server.o365.O365ExchOnlineCMDExecutor;
import com.adventnet.sym.adsm.common.server.o365.O365RestAPIExecutor;
import com.adventnet.sym.adsm.common.server.popup.datasource.O365RolesDataSource;
import com.adventnet.sym.adsm.common.server.reports.O365ReportRefreshListener;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.security.PasswordGenerator;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBObjectUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.O365Util;
import com.adventnet.sym.adsm.common.webclient.layout.o365.O365MgmtUtil;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.Records;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads inherited members such as O365OprerationMap, authObject, ouAndExcludeMap,
 * automationDomainName, rb, isPostSyncNeeded, updateResult and addRow rather than receiving them
 * as arguments.
 */
public class CommitO365UserOperations extends WorkFlowCommitListener {

    private boolean connectToOffice365;
    /**
     * Action codes that commit compares with equals against the request's REQUEST_ACTION value;
     * each code selects one branch of commit.
     */
    private Long blockO365Users = 61L;
    private Long unblockO365Users = 62L;
    private Long enableMFA = 63L;
    private Long disableMFA = 64L;
    private Long addToO365Group = 74L;
    private Long removeM365Roles = 94L;
    /**
     * No branch of commit handles this code; updateObjects only uses it to decide whether the user
     * report must be refreshed first.
     */
    private Long assignLicense = 20L;
    private Long createM365AccForExistingADUser = 76L;
    private Long removeFromO365Group = 75L;
    /**
     * Shared by every account creation on this instance; commit reloads its details with
     * setPolicyDetails before each random password is generated.
     */
    PasswordPolicy pwdPolicy = new PasswordPolicy();

    private Long cancelMeetingsOrganisedByUser = 80L;
    private Long revokeAzureAdUserRefreshToken = 81L;
    private Long removeFromAllTeams = 82L;

    /**
     * Cache from role id to the role's active assignments, keyed by user object id, then by field
     * name such as ASSIGNMENT_ID. Each role is fetched from the API once per instance, so later
     * users in a batch reuse the first lookup.
     */
    private Map<String, Map<String, Map<String, String>>> roleVsAssignmentId = new HashMap();

    /**
     * Overwritten by every commit call; updateObjects reads whichever value the last commit left
     * here.
     */
    private Long actionToPerform = 0l;

    /**
     * Object ids of users whose cloud account was found during commit; the contains check in
     * commit keeps it free of duplicates, and updateObjects returns at once when it is empty.
     */
    private ArrayList<String> objectIds = new ArrayList<>();

    public CommitO365UserOperations() {
        // Points the inherited reportId at the license management report.
        reportId = ReportsUtil.O365_LICENSE_MGMT_REPORT_ID.intValue();
        connectToOffice365 = false;
    }

    @Override
    protected String commit(HashMap result, HashMap requestActionDetails, Long loginId, AdventNetResourceBundle rb, Hashtable audit_info, DataObject auditDataObj) {

        // Collects the status text for this user; on return it is passed through rb.getString, so
        // the resource key set by the catch block is resolved there.
        StringBuffer message = new StringBuffer();
        String objectId = "", upn = "", tenantId = "", tenantPwd = "";
        String command = "";
        Long waadDomainId = 0L;
        String[] columns = {};
        ArrayList auditPropList = new ArrayList();
        HashMap immutableIdProps = new HashMap();

        // isDirSync may come from the operation map and is then overridden by an isDirSyncEnabled
        // input in the create branch; isRandomPassword stays true unless a non-empty
        // passwordProfile input is supplied.
        Boolean isDirSync = false, isRandomPassword = true;
        Boolean processLogicalJoin = false;

        ArrayList attributePropsList = new ArrayList();
        String macroParamName = "UserPrincipalName";
        String attributeName = null;
        String attributeValue = null;
        ArrayList nativeCommandList = null;

        // Starts as failure and only a branch's success path clears it, so an unknown action code
        // or an empty input list is reported as an error.
        Boolean error = true;
        isPostSyncNeeded = false;
        // Cleared when the service reports that the user or object cannot be found, which keeps
        // that user out of objectIds and so out of the later attribute refresh.
        Boolean isO365UserExists = Boolean.TRUE;
        String taskName = "";
        String domainName = null;

        // The boxed code from the request; every branch test below uses equals on it.
        actionToPerform = (Long) requestActionDetails.get("REQUEST_ACTION");

        try {
            // The cloud object id and UPN come from the result map; account creation instead uses
            // the AD user's values and the request's domainName, since no cloud account exists
            // yet.
            objectId = (String) result.get(17001);
            upn = (String) result.get(17004);
            if (actionToPerform.equals(createM365AccForExistingADUser)) {
                upn = (String) result.get(1006);
                objectId = (String) result.get(1145);
                domainName = (String) requestActionDetails.get("domainName");
            }

            // The map lives in requestActionDetails, so group-to-user entries build up across
            // every commit that shares the same request details.
            if (requestActionDetails.get("groupUserMap") == null) {
                requestActionDetails.put("groupUserMap", new HashMap<String, ArrayList<String>>());
            }
            HashMap<String, ArrayList<String>> groupUserMap = (HashMap<String, ArrayList<String>>) requestActionDetails.get("groupUserMap");

            // Each setting is optional; a missing key keeps the default above, for example an
            // empty tenantId and a waadDomainId of 0.
            if (O365OprerationMap != null && O365OprerationMap.size() > 0) {
                if (O365OprerationMap.get("processLogicalJoin") != null) {
                    processLogicalJoin = (Boolean) O365OprerationMap.get("processLogicalJoin");
                }
                if (O365OprerationMap.get("isDirSync") != null) {
                    isDirSync = (Boolean) O365OprerationMap.get("isDirSync");
                }
                if (O365OprerationMap.get("immutableIdProps") != null) {
                    immutableIdProps = (HashMap) O365OprerationMap.get("immutableIdProps");
                }
                if (O365OprerationMap.get("attributePropsList") != null) {
                    attributePropsList = (ArrayList) O365OprerationMap.get("attributePropsList");
                }
                if (O365OprerationMap.get("tenantId") != null) {
                    tenantId = (String) O365OprerationMap.get("tenantId");
                }
                if (O365OprerationMap.get("waadDomainId") != null) {
                    waadDomainId = (Long) O365OprerationMap.get("waadDomainId");
                }
            }

            // Only the account creation branch uses this list, to reject an M365 domain the
            // operator is not authorized for.
            ArrayList<String> authorizedWaadDomainList = O365Util.getAuthorizedWaadDomains(authObject, tenantId);
            // Success is detected by the returned text containing the localized success string;
            // any other text is appended unchanged as the error message.
            if (actionToPerform.equals(blockO365Users) || actionToPerform.equals(unblockO365Users)) {
                String successMessage = null;
                String msgValue = "";
                if (actionToPerform.equals(blockO365Users)) {
                    attributeName = "admp.common.attrib_disp_name.block_cred";
                    attributeValue = "admp.common.attribvalue.true";
                    taskName = "admp.reports.report_actions.create_request.options.block_o365_users";
                    successMessage = rb.getString("admp.admin.custom_settgs.dis_policy.block_o365_user_success");
                    msgValue = M365RestApiExecutor.blockO365User(upn, waadDomainId);
                } else {
                    attributeName = "admp.common.attrib_disp_name.block_cred";
                    attributeValue = "admp.common.attribvalue.false";
                    taskName = "admp.reports.report_actions.create_request.options.unblock_o365_users";
                    successMessage = rb.getString("admp.admin.custom_settgs.dis_policy.unblock_o365_user_success");
                    msgValue = (String) M365RestApiExecutor.unBlockO365User(upn, waadDomainId);
                }
                if (msgValue.contains(rb.getString("o365.mgmt.common.success"))) {
                    error = Boolean.FALSE;
                    message.append(successMessage);
                } else {
                    error = Boolean.TRUE;
                    String errorMessage = msgValue;
                    message.append(errorMessage);
                }
            } else if (actionToPerform.equals(enableMFA) || actionToPerform.equals(disableMFA)) {
                // Unlike the other branches, success here needs the returned message to equal the
                // success string exactly, not just contain it.
                String mfaStatus;
                if (actionToPerform.equals(enableMFA)) {
                    mfaStatus = "enabled";
                    attributeName = "admp.reports.report_actions.create_request.options.mfa_settings";
                    attributeValue = "admp.mgmt.common.text.enabled";
                    taskName = "admp.reports.report_actions.create_request.options.enable_mfa";
                } else {
                    mfaStatus = "disabled";
                    attributeName = "admp.reports.report_actions.create_request.options.mfa_settings";
                    attributeValue = "admp.mgmt.common.text.disabled";
                    taskName = "admp.reports.report_actions.create_request.options.disable_mfa";
                }
                String resultMsg = O365RestAPIExecutor.updatePerUserMFAState(tenantId, objectId, mfaStatus, rb);
                if (resultMsg.equals(rb.getString("o365.mgmt.common.success"))) {
                    error = Boolean.FALSE;
                    message.append(actionToPerform.equals(enableMFA) ? rb.getString("admp.admin.custom_settgs.dis_policy.o365_enable_mfa_success") : rb.getString("admp.admin.custom_settgs.dis_policy.o365_disable_mfa_success"));
                } else {
                    message.append(resultMsg);
                }
            } else if (actionToPerform.equals(addToO365Group) || actionToPerform.equals(removeFromO365Group)) {

                // Groups are split by stored type: Security, UnifiedGroup and Microsoft 365 Group
                // members change through the REST API, all other types through Exchange Online
                // commands. The request succeeds only if neither side sets its error flag.
                String successMessage = "";
                if (actionToPerform.equals(addToO365Group)) {
                    taskName = "admp.reports.report_actions.create_request.options.add_user_to_o365_group";
                } else {
                    taskName = "admp.reports.report_actions.create_request.options.remove_user_from_o365_group";
                }
                Boolean restApiError = Boolean.FALSE, exchangeError = Boolean.FALSE;
                attributeName = "admp.common.attrib_disp_name.group_selection";
                // Reading the selected groups from AdmpInput
                ArrayList<AdmpInput> inputsDetails = (ArrayList) requestActionDetails.get("MultipleInputs");
                // restApiDetails holds the ids of REST-managed groups; exchMap maps an Exchange
                // group's email address to its group id.
                ArrayList<String> restApiDetails = new ArrayList(), groupsList;
                Map<String, String> exchMap = new HashMap<>();
                Boolean disTribution = false, mailEnabled = false;
                // With no inputs, nothing runs and error stays true, so the request is reported as
                // failed.
                if (!inputsDetails.isEmpty()) {
                    groupsList = new ArrayList<>();
                    for (AdmpInput admpInput : inputsDetails) {
                        // Only multi-select inputs carry group ids; the
                        // REVERT_GROUP_MEMBERSHIP_DURATION option sits in the same list but is not
                        // a group, so it is skipped.
                        if (admpInput.getIsMultiple()) { // True for multi check boxes
                            ArrayList<FcOption> inputsList = admpInput.getMultipleInput();
                            for (FcOption fcOption : inputsList) {
                                if (!fcOption.getLabel().equalsIgnoreCase("REVERT_GROUP_MEMBERSHIP_DURATION")) {
                                    groupsList.add(fcOption.getValue()); // Group id
                                }
                            }
                        }
                    }
                    // Loads the stored rows for the selected group ids to learn each group's type,
                    // display name and email address.
                    SelectQuery query = new SelectQueryImpl(Table.getTable("O365Groups"));
                    query.addSelectColumn(Column.getColumn("O365Groups", "*"));
                    query.setCriteria(new Criteria(new Column("O365Groups", "GROUP_ID"), groupsList.toArray(), 8));
                    DataObject dataObject = CommonUtil.getPersistence().get(query);
                    Iterator it = dataObject.getRows("O365Groups");
                    // Builds the audit value as a comma-separated list of display names, for
                    // example "Sales, Finance" for two groups.
                    attributeValue = "";
                    while (it.hasNext()) {
                        Row r = (Row) it.next();
                        String groupType = (String) r.get("GROUP_TYPE");
                        String groupName = (String) r.get("DISPLAY_NAME");
                        if (!attributeValue.isEmpty()) {
                            attributeValue += ", ";
                        }
                        attributeValue += groupName;
                        if (groupType.equalsIgnoreCase("Security") || groupType.equalsIgnoreCase("UnifiedGroup") || groupType.equalsIgnoreCase("Microsoft 365 Group")) {
                            restApiDetails.add((String) r.get("GROUP_ID"));
                        } else {
                            if (groupType.equalsIgnoreCase("MailEnabledSecurity")) {
                                mailEnabled = true;
                            }
                            if (groupType.equalsIgnoreCase("DistributionList")) {
                                disTribution = true;
                            }
                            // Keyed by email address, so two rows that share an address collapse
                            // into a single Exchange command.
                            exchMap.put((String) r.get("EMAIL_ADDRESS"), (String) r.get("GROUP_ID"));
                        }
                    }

                    String escapedUpn = CommonUtil.getPowerShellEscapedValue(upn);
                    StringBuilder exchCmdBuilder = new StringBuilder();
                    // Each Exchange group adds one semicolon-terminated command, and all of them
                    // run as one script. Two groups give two Add-DistributionGroupMember calls in
                    // one string, each quoting the escaped group address and the escaped UPN.
                    for (Map.Entry<String, String> exchEntry : exchMap.entrySet()) {
                        if (actionToPerform.equals(addToO365Group)) {
                            exchCmdBuilder.append("Add-DistributionGroupMember -Identity \"");
                            // For additions the Exchange group is recorded in groupUserMap before
                            // the script runs, so it is listed even if the command later fails.
                            groupUserMap.computeIfAbsent(exchEntry.getValue(), k -> new ArrayList<>());
                            groupUserMap.get(exchEntry.getValue()).add(objectId);
                        } else {
                            exchCmdBuilder.append("Remove-DistributionGroupMember -Identity \"");
                        }

                        exchCmdBuilder.append(CommonUtil.getPowerShellEscapedValue(exchEntry.getKey()))
                                .append("\" -Confirm:$false -Member \"")
                                .append(escapedUpn).append("\" -BypassSecurityGroupManagerCheck;");

                    }
                    String exchangeCommand = exchCmdBuilder.toString();
                    // Exchange Online is contacted only when at least one non-REST group was
                    // selected.
                    if (!exchangeCommand.isEmpty()) {
                        Hashtable resultData = O365ExchOnlineCMDExecutor.executeExchOnlineCommand(exchangeCommand, tenantId, new String[]{}, rb);
                        if (((Boolean) resultData.get("IS_ERROR"))) {
                            String errorMessage = rb.getString((String) resultData.get("ERROR_MESSAGE"));
                            // A "Couldn't find object" error means the user is missing in the
                            // cloud, so a fixed message is used and the user is kept out of the
                            // refresh.
                            if (errorMessage.contains("Couldn't find object")) {
                                isO365UserExists = Boolean.FALSE;
                                message.append("Cannot find the specified Microsoft 365 User.");
                            } else {
                                message.append(errorMessage);
                            }
                            message.append("\n");
                            // An "already a member" error is not treated as a failure; the test
                            // scans the whole accumulated message.
                            if (!message.toString().contains("already a member of the group")) {
                                exchangeError = Boolean.TRUE;
                            }
                        } else {
                            // The wording depends on which group kinds were seen: with no
                            // mail-enabled security group the distribution-list text is used, with
                            // no distribution list the mail-enabled text is used, and with both
                            // the generic Exchange text is used.
                            if (actionToPerform.equals(addToO365Group)) {
                                if (!mailEnabled) {
                                    message.append(rb.getString("admp.workflow.workflow_action.create_request.added_to_o365_distribution_groups"));
                                } else if (!disTribution) {
                                    message.append(rb.getString("admp.workflow.workflow_action.create_request.added_to_o365_mail_enabled_security_groups"));
                                } else {
                                    message.append(rb.getString("admp.workflow.workflow_action.create_request.added_to_o365_exchange_groups"));
                                }
                            } else {
                                if (!mailEnabled) {
                                    message.append(rb.getString("admp.workflow.workflow_action.create_request.removed_from_o365_distribution_groups"));
                                } else if (!disTribution) {
                                    message.append(rb.getString("admp.workflow.workflow_action.create_request.removed_from_mail_enabled_security_groups"));
                                } else {
                                    message.append(rb.getString("admp.workflow.workflow_action.create_request.removed_from_o365_exchange_groups"));
                                }
                            }
                        }
                    }
                    // An empty response means the change succeeded; a non-empty one is parsed as
                    // JSON and its error.message is localized and appended.
                    if (!restApiDetails.isEmpty()) {
                        String response = null;
                        for (int index = 0; index < restApiDetails.size(); index++) {
                            response = O365RestAPIExecutor.addRemoveGroupMembers(actionToPerform, tenantId, restApiDetails.get(index), objectId, rb);
                            if (!response.isEmpty()) {
                                // Once a REST error has been recorded, further error messages are
                                // no longer appended.
                                if (!restApiError) {
                                    JSONObject responseObj = new JSONObject(response);
                                    String errorMessage = (String) ((JSONObject) responseObj.get("error")).get("message");
                                    message.append(rb.getString(errorMessage));
                                }
                                // Duplicate-reference and "already a member" responses count as
                                // success for the overall result, though they are not added to
                                // groupUserMap.
                                if (message.toString().contains("One or more added object references already exist for the following modified properties") || message.toString().contains("already a member of the group")) {
                                } else {
                                    isO365UserExists = Boolean.FALSE;
                                    restApiError = Boolean.TRUE;
                                }
                            } else {
                                // Each successful REST change records the user under its group id,
                                // for both additions and removals.
                                if (groupUserMap.get(restApiDetails.get(index)) == null) {
                                    groupUserMap.put(restApiDetails.get(index), new ArrayList<String>());
                                }
                                groupUserMap.get(restApiDetails.get(index)).add(objectId);
                            }
                        }
                        if (!restApiError) {
                            if (actionToPerform.equals(addToO365Group)) {
                                message.append(rb.getString("admp.workflow.workflow_action.create_request.added_to_o365_rest_api_groups"));
                            } else {
                                message.append(rb.getString("admp.workflow.workflow_action.create_request.removed_from_o365_rest_api_groups"));
                            }
                        }
                    }
                    if (!restApiError && !exchangeError) {
                        error = Boolean.FALSE;
                    }
                }
            } else if (actionToPerform.equals(createM365AccForExistingADUser)) {
                // Creates a cloud account from the AD user's stored attributes. The UPN is built
                // from the AD logon name plus the chosen M365 domain, and the password is either
                // the supplied one or a new one from the password policy.
                String password = "";
                String sourceAnchorValue = null;
                String o365Domain = null;

                // Reading the domain name from AdmpInput
                ArrayList<AdmpInput> inputsDetails = (ArrayList) requestActionDetails.get("MultipleInputs");
                attributeName = "admp.common.attrib_disp_name.o365_upn";
                taskName = "admp.reports.report_actions.create_request.options.create_m365_account";
                if (!inputsDetails.isEmpty()) {
                    for (AdmpInput admpInput : inputsDetails) {
                        if (admpInput.getIsMultiple()) { // True for multi check boxes
                            ArrayList<FcOption> inputsList = admpInput.getMultipleInput();
                            for (FcOption fcOption : inputsList) {
                                if (fcOption.getLabel().equals("o365Domain")) {
                                    o365Domain = fcOption.getValue();
                                    // An unauthorized domain returns the localized error at once,
                                    // skipping updateResult, all auditing and the objectIds update
                                    // below.
                                    if (authorizedWaadDomainList.contains(o365Domain) == false) {
                                        error = Boolean.TRUE;
                                        String errorMessage = rb.getString("admp.admin.notificationTemplate.automation.m365waad_domain_not_authorized");
                                        return errorMessage;
                                    }
                                } else if (fcOption.getLabel().equals("isDirSyncEnabled")) {
                                    isDirSync = Boolean.parseBoolean(fcOption.getValue());

                                } else if (fcOption.getLabel().equalsIgnoreCase("passwordProfile")) {
                                    // An empty passwordProfile value leaves isRandomPassword true,
                                    // so a password is generated later.
                                    if (!fcOption.getValue().equalsIgnoreCase("")) {
                                        isRandomPassword = false;
                                        password = CommonUtil.decrypt(fcOption.getValue());
                                    }
                                }
                            }
                        }
                    }
                }
                upn.split("@");
                // AD columns read for the new account; SAM_ACCOUNT_NAME and DISTINGUISHED_NAME are
                // fetched only as rows to replace with the ImmutableId and Password entries below.
                ArrayList attribToSelect = new ArrayList();
                attribToSelect.add("OBJECT_GUID");
                attribToSelect.add("CITY");
                attribToSelect.add("COUNTRY");
                attribToSelect.add("DEPARTMENT");
                attribToSelect.add("FAX");
                attribToSelect.add("FIRST_NAME");
                attribToSelect.add("LAST_NAME");
                attribToSelect.add("MOBILE");
                attribToSelect.add("ZIP_POSTAL_CODE");
                attribToSelect.add("OFFICE");
                attribToSelect.add("STATE_PROVINCE");
                attribToSelect.add("STREET_ADDRESS");
                attribToSelect.add("TITLE");
                attribToSelect.add("LOGON_NAME");
                attribToSelect.add("DISPLAY_NAME");
                attribToSelect.add("SAM_ACCOUNT_NAME");
                attribToSelect.add("DISTINGUISHED_NAME");

                String[] objectIdArr = {objectId};
                // The helper returns a map keyed by the lowercased object GUID, so the lookup
                // lowercases objectId to match.
                ArrayList<Properties> attribListFromDb = (ArrayList) (O365MgmtHandlerUtil.getWAADADSMUserDetails(attribToSelect, objectIdArr, "", domainName, "OBJECT_GUID", null, ouAndExcludeMap).get(objectId.toLowerCase()));
                for (int index = 0; index < attribListFromDb.size(); index++) {
                    if (attribListFromDb.get(index).getProperty("LOGON_NAME") != null) {
                        // The value carries a two-character prefix like the "S:" and "I:" used
                        // below. For example, "S:abc" with domain "xyz" becomes "S:abcxyz" in the
                        // payload and "abcxyz" in the audit.
                        String value = attribListFromDb.get(index).getProperty("VALUE");
                        value = value + o365Domain;//appending the m365 domain name to the logon name
                        attributeValue = value.substring(2);//m365 upn without the value prefix, for the audit
                        attribListFromDb.get(index).put("VALUE", value);
                    } else if (attribListFromDb.get(index).getProperty("SAM_ACCOUNT_NAME") != null) {
                        Properties attribProp = new Properties();
                        // With directory sync the SAM_ACCOUNT_NAME row is replaced by an
                        // ImmutableId of "I:" plus the AD object id; without it the row is simply
                        // dropped.
                        if (isDirSync) {
                            attribProp.put("PARAMETER", "ImmutableId");
                            attribProp.put("VALUE", "I:" + objectId);
                            attribListFromDb.add(attribProp);
                        }
                        // Removing shifts the next row into the current index, so the decrement
                        // makes the loop revisit that slot. Appended ImmutableId and Password rows
                        // carry only PARAMETER and VALUE, so no branch matches them when the loop
                        // reaches them.
                        attribListFromDb.remove(index--);
                    } else if (attribListFromDb.get(index).getProperty("DISTINGUISHED_NAME") != null) {
                        // A random password is generated from the freshly loaded policy unless the
                        // request supplied one.
                        if (isRandomPassword) {
                            pwdPolicy.setPolicyDetails();
                            password = PasswordGenerator.generatePassword(pwdPolicy, rb);
                        }
                        Properties attribProp = new Properties();
                        attribProp.put("PARAMETER", "Password");
                        attribProp.put("VALUE", "S:" + password);
                        attribListFromDb.add(attribProp);
                        attribListFromDb.remove(index--);
                    }
                }
                // Builds the creation payload from the rewritten rows and sends it; a null
                // response appends nothing and leaves error true.
                JSONObject userAttributes = O365MgmtUtil.constructUserCreationPayLoad(attribListFromDb, null);
                JSONObject jsonResponse = O365RestAPIExecutor.createNewM365User(tenantId, userAttributes);

                if (jsonResponse != null) {
                    if (jsonResponse.has("error")) {
                        JSONObject errorObj = jsonResponse.getJSONObject("error");
                        if (errorObj.has("message")) {
                            message.append(" " + rb.getString((String) errorObj.get("message")));
                            // For a password complexity rejection the audit value becomes "-"
                            // instead of the UPN.
                            if (rb.getString((String) errorObj.get("message")).contains("does not comply with password complexity requirements")) {
                                attributeValue = "-";
                            }
                        } else {
                            // When the error has no message, the first entry of details supplies
                            // the text, and the user is treated as missing.
                            isO365UserExists = Boolean.FALSE;
                            JSONArray details = (JSONArray) errorObj.get("details");
                            message.append(" " + rb.getString((String) details.getJSONObject(0).get("message")));
                        }
                    } else {
                        message.append(rb.getString("admp.workflow.success.status.msg.create_m365_account_for_existing_ad_user"));
                        error = Boolean.FALSE;
                        // On success the password used and the directory sync flag are added as
                        // extra audit attributes.
                        Properties passwordAuditProp = new Properties();
                        passwordAuditProp.put("ATTRIB_LDAP_NAME", "Password");    //No S18N
                        passwordAuditProp.put("ATTRIB_VALUE", password);        //No S18N
                        Properties isDirSyncEnabledProp = new Properties();
                        isDirSyncEnabledProp.put("ATTRIB_LDAP_NAME", "IsDirSync Enabled");  //No I18N
                        isDirSyncEnabledProp.put("ATTRIB_VALUE", isDirSync); //No I18N
                        auditPropList.add(passwordAuditProp);
                        auditPropList.add(isDirSyncEnabledProp);
                    }
                }
            } else if (actionToPerform.equals(cancelMeetingsOrganisedByUser)) {
                // The failure text returned by cancelMeetings is a resource key, so it is
                // localized before being appended.
                String successMessage = "";
                String msgValue = "";

                attributeName = "admp.reports.report_actions.create_request.options.cancel_meetings_organised_by_user";
                attributeValue = "admp.auto.automation.text.cancel_all_meetings";
                taskName = "admp.reports.report_actions.create_request.options.cancel_meetings_organised_by_user";
                successMessage = rb.getString("admp.auto.automation.text.cancel_meeting_success_message");
                msgValue = O365RestAPIExecutor.cancelMeetings(upn, tenantId, rb);
                if (msgValue.contains(rb.getString("o365.mgmt.common.success"))) {
                    error = Boolean.FALSE;
                    message.append(successMessage);
                } else {
                    error = Boolean.TRUE;
                    String errorMessage = rb.getString(msgValue);
                    message.append(errorMessage);
                }
            } else if (actionToPerform.equals(revokeAzureAdUserRefreshToken)) {
                String successMessage = "";
                String msgValue = "";

                attributeName = "admp.auto.automation.text.refresh_token";
                attributeValue = "admp.workflow.object_history.status_revoked";
                taskName = "admp.admin.custom_settgs.dis_policy.revoke_o365_sessions";
                successMessage = rb.getString("admp.auto.automation.text.refresh_token_success_message");
                // Success here is checked against a different resource key,
                // admp.common.text.success, than in the other branches.
                msgValue = O365RestAPIExecutor.revokeRefreshToken(upn, tenantId, objectId, waadDomainId, rb);
                if (msgValue.contains(rb.getString("admp.common.text.success"))) {
                    error = Boolean.FALSE;
                    message.append(successMessage);
                } else {
                    error = Boolean.TRUE;
                    String errorMessage = msgValue;
                    message.append(errorMessage);
                }
            } else if (actionToPerform.equals(removeFromAllTeams)) {
                String successMessage = "";
                String msgValue = "";

                attributeName = "admp.auto.automation.text.teams_membership";
                attributeValue = "admp.auto.automation.text.remove_from_all_teams";
                taskName = "admp.reports.report_actions.create_request.options.remove_users_from_all_teams";
                successMessage = rb.getString("admp.auto.automation.text.remove_teams_success");

                // As in block and unblock, any text without the success string is appended
                // unchanged as the error.
                msgValue = O365RestAPIExecutor.removeFromAllTeams(tenantId, objectId, waadDomainId, rb);
                if (msgValue.contains(rb.getString("o365.mgmt.common.success"))) {
                    error = Boolean.FALSE;
                    message.append(successMessage);
                } else {
                    error = Boolean.TRUE;
                    String errorMessage = msgValue;
                    message.append(errorMessage);
                }
            } else if (actionToPerform.equals(removeM365Roles)) {
                // Removes the user's active assignments for the selected roles, or for every known
                // role when "select all" was chosen. Roles the user does not hold are skipped but
                // still listed in the audit value.
                boolean isError = false;
                String removalMessage = "";

                // Reading the selected roles from AdmpInput
                ArrayList<AdmpInput> inputsDetails = (ArrayList) requestActionDetails.get("MultipleInputs");
                if (!inputsDetails.isEmpty()) {
                    ArrayList<String> roleNameList = new ArrayList();
                    // Only the first input is read; any further inputs are ignored.
                    AdmpInput admpInput = inputsDetails.get(0);
                    if (admpInput.getIsMultiple()) { // True for multi check boxes
                        ArrayList<FcOption> inputsList = admpInput.getMultipleInput();
                        ArrayList<FcOption> o365RolesList = new ArrayList<>();

                        // A first option labeled selectedAllRoles means every stored role is
                        // targeted, so the role list comes from the database instead of the
                        // inputs.
                        if (inputsList.get(0).getLabel().equalsIgnoreCase("selectedAllRoles")) {
                            DataObject dobj = O365Util.getO365Roles(waadDomainId, null, false, -1, -1, true, "all");
                            Iterator<Row> itr = dobj.getRows("ADSMWAADO365RoleDetails");
                            // If no roles are stored yet, the privileged roles are refreshed from
                            // the service and the query is run once more.
                            if (!itr.hasNext()) {
                                O365RolesDataSource.refreshO365PrivilegedRoles(waadDomainId);
                                dobj = O365Util.getO365Roles(waadDomainId, null, false, -1, -1, true, "all");
                                itr = dobj.getRows("ADSMWAADO365RoleDetails");
                            }

                            while (itr.hasNext()) {
                                Row row = itr.next();
                                // Wraps each stored role as an option whose value is the role's
                                // object id and whose label is its name, matching the shape of the
                                // user's selections.
                                o365RolesList.add(new FcOption(row.getString("OBJECT_ID"), row.getString("ROLE_NAME"), true));
                            }
                            // If the role list is still empty after the refresh, the request fails
                            // with a fetch error.
                            if (o365RolesList.isEmpty()) {
                                isError = true;
                                message.append(rb.getString("admp.auto.automation.text.remove_m365_roles_error_fetching_roles"));
                            }
                        } else {
                            o365RolesList.addAll(inputsList);
                        }

                        for (FcOption fcOption : o365RolesList) {

                            String roleId = fcOption.getValue();

                            // Assignments for a role are fetched only on first use; later users in
                            // the same batch read them from the cache.
                            if (!roleVsAssignmentId.containsKey(roleId)) {
                                roleVsAssignmentId.put(roleId, O365RestAPIExecutor.getO365PrivilegedRoleAssignmentMap(O365RestAPIExecutor.getO365PrivilegedRoleAssignment(tenantId, roleId, "active", true)));
                            }

                            if (roleVsAssignmentId.get(roleId).containsKey(objectId)) {
                                removalMessage = O365RestAPIExecutor.removeO365RoleAssignment(tenantId, roleVsAssignmentId.get(roleId).get(objectId).get("ASSIGNMENT_ID"), roleId, objectId, "active", "", rb);
                                // An empty or "error" result marks the request failed, but the
                                // loop goes on with the remaining roles.
                                if (removalMessage.isEmpty() || removalMessage.equalsIgnoreCase("error")) {
                                    isError = true;
                                }
                            }
                            roleNameList.add(fcOption.getLabel());
                        }
                    }
                    if (!isError) {
                        error = false;
                        message.append(rb.getString("admp.auto.automation.text.remove_m365_roles_success"));
                    }
                    attributeName = "admp.auto.automation.text.m365_roles";
                    // List form of the role names, for example "[RoleA, RoleB]" for two roles.
                    attributeValue = roleNameList.toString();
                    taskName = "admp.reports.report_actions.create_request.options.o365.remove_m365_roles";
                }
            }

        } catch (Exception e) {
            // Any exception replaces the collected text with the generic error key; error keeps
            // whatever value it had when the exception was thrown.
            e.printStackTrace();
            message = new StringBuffer(("admp.workflow.commitrequest.statmsg.error"));
        }

        // Reports this user's outcome using the localized message and the final error flag.
        updateResult(objectId, rb.getString(message.toString()), error);

        // The branch's attribute and value resource keys are localized into the main audit entry,
        // appended after any entries added during account creation.
        Properties auditProp = new Properties();
        auditProp.put("ATTRIB_LDAP_NAME", rb.getString(attributeName));
        auditProp.put("ATTRIB_VALUE", rb.getString(attributeValue));
        auditPropList.add(auditProp);

        HDTAuditUtil.updateAuditData((Long) audit_info.get("object_id"), upn, "OBJECT_NAME", auditDataObj);
        // Account creation audits the AD domain name as the object domain; all other actions use
        // the tenant id.
        if (actionToPerform.equals(createM365AccForExistingADUser)) {
            HDTAuditUtil.updateAuditData((Long) audit_info.get("object_id"), domainName, "OBJECT_DOMAIN", auditDataObj);
        } else {
            HDTAuditUtil.updateAuditData((Long) audit_info.get("object_id"), tenantId, "OBJECT_DOMAIN", auditDataObj);
        }

        TechAuditAPI.getInstance().auditO365Modification(loginId, rb.getString(taskName), upn,
                tenantId, auditPropList, new ArrayList(), new ArrayList(), message.toString(),
                (Long) audit_info.get("object_id"), auditDataObj, rb);

        // Only users still believed to exist in the cloud are queued for the attribute refresh in
        // updateObjects.
        if (isO365UserExists && !objectIds.contains(objectId)) {
            objectIds.add(objectId);
        }
        return rb.getString(message.toString());
    }

    /**
     * Copies the current stored attributes of every user in objectIds into
     * ReqMonitorModifiedO365Fields. For block, unblock and license actions, the M365 user report
     * is refreshed first so the stored rows reflect the change. Any exception is printed and ends
     * the method, so chunks after a failing one are not written.
     */
    @Override
    public void updateObjects() {
        try {
            if (objectIds.isEmpty()) {
                return;
            }

            // The refresh uses the O365 account configured for the inherited automationDomainName
            // and reloads the ALL_USERS report.
            if (actionToPerform.equals(blockO365Users) || actionToPerform.equals(unblockO365Users) || actionToPerform.equals(assignLicense)) {
                Properties o365ConfigProp = DomainInfoCache.getInstance().getO356AccountProperties(automationDomainName);
                Long o365AccountId = (Long) o365ConfigProp.get("O365_ACCOUNT_ID");
                O365ReportRefreshListener refreshM365Users = new O365ReportRefreshListener(o365AccountId, "ALL_USERS", rb);
                refreshM365Users.refreshO365Reports();

            }
            // Keeps only report attributes whose LDAP name appears among the values of
            // M365RestApiExecutor.attributePropsMap, mapping each one to its O365Users column.
            ArrayList<String> attribList = new ArrayList(M365RestApiExecutor.attributePropsMap.values());
            ArrayList<Properties> allO365Attributes = ReportAttributeHandler.getInstance().getAttributes("O365Users");

            Map<String, String> ldapVsColName = new HashMap<>();
            for (Properties prop : allO365Attributes) {
                String ldapName = prop.getProperty("ATTRIB_LDAP_NAME");
                String columnName = prop.getProperty("ATTRIB_COLUMN_NAME");
                if (ldapName != null && columnName != null && attribList.contains(ldapName)) {
                    ldapVsColName.put(ldapName, columnName);
                }
            }

            // Processes ids in slices of at most 2500 per query; for example, 6000 ids give the
            // slices 0-2500, 2500-5000 and 5000-6000.
            int chunkSize = 2500;
            List<String> objectIdList = new ArrayList<>(objectIds);
            int start = 0;
            while (start < objectIdList.size()) {
                int end = Math.min(start + chunkSize, objectIdList.size());
                List<String> subList = objectIdList.subList(start, end);
                SelectQuery query = new SelectQueryImpl(Table.getTable("O365Users"));
                query.setCriteria(new Criteria(Column.getColumn("O365Users", "OBJECT_ID"), subList.toArray(), 8));
                for (String columnName : ldapVsColName.values()) {
                    query.addSelectColumn(Column.getColumn("O365Users", columnName));
                }
                // LICENSE_DETAILS and OBJECT_ID are read for every record below, so they are added
                // when the attribute mapping does not already select them.
                if (!ldapVsColName.containsValue("LICENSE_DETAILS")) {
                    query.addSelectColumn(Column.getColumn("O365Users", "LICENSE_DETAILS"));
                }

                if (!ldapVsColName.containsValue("OBJECT_ID")) {
                    query.addSelectColumn(Column.getColumn("O365Users", "OBJECT_ID"));
                }

                HashMap<String, Properties> objectIdVsProps = new HashMap<>();
                try (Stream<Record> records = Records.query(query).stream()) {
                    records.forEach(record -> {
                        Properties props = new Properties();
                        ldapVsColName.forEach((ldapName, columnName) -> {
                            Object value = record.getObject(columnName);
                            if (value != null) {
                                // Each attribute value is stored as a one-element list of its
                                // string form, keyed by LDAP name; null columns are left out.
                                props.put(ldapName, Collections.singletonList(value.toString()));
                            }
                        });
                        Object licenseDetails = record.getObject("LICENSE_DETAILS");
                        // LICENSE_DETAILS is a JSON object whose keys are license names and whose
                        // values are objects keyed by service plan. For example,
                        // {"LicA":{"PlanX":..,"PlanY":..}} becomes one Properties entry
                        // LicA=[PlanX, PlanY] in the Licenses list.
                        if (licenseDetails != null && !licenseDetails.toString().equals("[]")) {
                            JSONObject licenseDetailsJson = new JSONObject(licenseDetails.toString());
                            ArrayList<Properties> licenseList = new ArrayList<>();
                            Iterator<String> it = licenseDetailsJson.keys();
                            while (it.hasNext()) {
                                String licenseName = it.next();
                                JSONObject servicePlans = licenseDetailsJson.getJSONObject(licenseName);
                                Properties licenseProps = new Properties();
                                licenseProps.put(licenseName, new ArrayList<>(servicePlans.keySet()));
                                licenseList.add(licenseProps);
                            }
                            // An empty JSON object yields no licenses, so neither Licenses nor
                            // IsLicensed is set; only a null value or "[]" sets IsLicensed to
                            // false.
                            if (!licenseList.isEmpty()) {
                                props.put("Licenses", licenseList);
                                props.put("IsLicensed", Collections.singletonList("true"));
                            }
                        } else {
                            props.put("IsLicensed", Collections.singletonList("false"));
                        }
                        // Keyed by object id, so a duplicate record for the same user replaces the
                        // earlier one.
                        objectIdVsProps.put(record.getString("OBJECT_ID"), props);
                    });
                }
                Hashtable<String, ArrayList> tableRowMap = new Hashtable<>();
                Hashtable<String, ArrayList> relationalTableRowMap = new Hashtable<>();
                Hashtable<String, Object> uiValues = new Hashtable<>();
                String baseTableName = "ReqMonitorModifiedO365Fields";
                String tableKey = "OBJECT_ID";
                for (Map.Entry<String, Properties> entry : objectIdVsProps.entrySet()) {
                    String objectId = entry.getKey();
                    Properties props = entry.getValue();
                    Hashtable<String, ArrayList> tempTableRowMap = new Hashtable<>();
                    Hashtable<String, ArrayList> tempRelationalTableRowMap = new Hashtable<>();
                    // Rows for each user are built into fresh maps and then merged, so the chunk's
                    // rows are grouped by table before one addOrUpdate call.
                    addRow(props, objectId, tempTableRowMap, tempRelationalTableRowMap, uiValues, Integer.valueOf(72), tableKey);
                    mergeTableRowMaps(tableRowMap, tempTableRowMap);
                    mergeTableRowMaps(relationalTableRowMap, tempRelationalTableRowMap);
                }
                // Writes the whole chunk in one call, keyed by OBJECT_ID with the chunk's object
                // ids.
                DBObjectUtil.addOrUpdate(baseTableName, tableKey, new ArrayList<>(objectIdVsProps.keySet()), tableRowMap, relationalTableRowMap);
                start = end;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Merges per-user row lists into the chunk-wide maps by table name. A list for a new table is
     * stored as is rather than copied, so later merges extend that same list object.
     */
    private void mergeTableRowMaps(Hashtable<String, ArrayList> mainMap, Hashtable<String, ArrayList> tempMap) {
        for (Map.Entry<String, ArrayList> entry : tempMap.entrySet()) {
            String key = entry.getKey();
            ArrayList valueList = entry.getValue();
            if (mainMap.containsKey(key)) {
                ArrayList mainList = mainMap.get(key);
                mainList.addAll(valueList);
            } else {
                mainMap.put(key, valueList);
            }
        }
    }
}
