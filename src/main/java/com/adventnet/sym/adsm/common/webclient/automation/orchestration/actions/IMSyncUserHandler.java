/*
 * Synchronizes a user account from the domain that triggered an orchestration block into a second,
 * target domain, by creating, modifying, deleting or disabling the account with the same
 * sAMAccountName there. execute reads the sync settings and runs a directory sync to check whether
 * the account already exists in the target domain. It then picks one action from the triggering
 * audit action and the enabled options. The create and modify paths build two parallel vectors,
 * LDAP attribute names and their values at the same index, from one of four sources: third-party
 * data, the object's stored data, the audit record of the triggering change, or the bulk creation
 * tables. Values tied to the source domain are rewritten for the target domain before the vectors
 * reach CreateUser or ModifyUser. Results go into the inherited executionStatus,
 * executionStatusMsg and audit fields, and windUp runs once per execute call.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationUtil;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutAuth;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.IMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.component.FcAccountExpires;
import com.adventnet.sym.adsm.common.server.layout.component.FcPhotoFileUpload;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LinkedAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.SidTableUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.WfAuditActivitiesUtil;
import com.adventnet.sym.adsm.common.webclient.layout.FcBulkExecuteFormFlow;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormFlow;
import com.adventnet.sym.adsm.common.webclient.usermanagement.CreateUser;
import com.adventnet.sym.adsm.common.webclient.usermanagement.ModifyUser;
import com.adventnet.sym.adsm.common.webclient.util.DeleteUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * State is kept in instance fields for the length of one execute call: the target domain, the
 * selected attribute list and the membership DN lists are written early and read by the later
 * helpers, so the helpers can only run after execute has set them.
 */
public class IMSyncUserHandler extends ADMPIMBlockAction {

    /**
     * Audit action names that count as a creation trigger. createUserSync and modifyUserSync also
     * use this list to decide that values come from the bulk creation tables rather than from the
     * audit change list.
     */
    static final ArrayList<String> CREATE_USER_ACTION_NAMES = new ArrayList<>(Arrays.asList(
            "admp.deleg.hdt_deleg.cre_role.action_name.cre_bulk_user",
            "admp.deleg.hdt_deleg.cre_role.action_name.cre_single_user"));
    /**
     * Audit action names that count as a deletion trigger, checked with contains against the
     * ACTION_NAME of the trigger's ADSMAuditDetails row.
     */
    static final ArrayList<String> DELETE_USER_ACTION_NAMES = new ArrayList<>(Arrays.asList(
            "admp.deleg.hdt_deleg.cre_role.action_name.del_users",
            "admp.deleg.hdt_deleg.cre_role.action_name.del_users"));

    /**
     * Codes for the action chosen in execute; the value 0 means no action and falls through to the
     * default branch of the switch.
     */
    static final int CREATE_USER = 1;
    static final int MODIFY_USER = 2;
    static final int DELETE_USER = 3;
    static final int DISABLE_USER = 4;

    /**
     * Audit data object of the triggering activity. It is taken from input when init fails for a
     * missing object, then replaced from actionProps, and it is read by the bulk-table and audit
     * fill methods.
     */
    DataObject auditDataObj;
    /**
     * Target domain, from the modify_template_domain action property; every create, modify, delete
     * and disable call goes to this domain, while the inherited domainName stays the source domain
     * until a delete or disable succeeds.
     */
    String syncDomainName = "";
    /**
     * isUserExistsInOtherDomain comes from isUserExistsInDB; isThirdPartyData is set for a non-AD
     * object and makes both create and modify read third-party data.
     */
    boolean isUserExistsInOtherDomain = false, isThirdPartyData = false;
    /**
     * Layout IDs of the creation and modification templates, taken from the configured template ID
     * or, when that is empty, from the default system template of the category.
     */
    Long syncDomainCreationLayoutId, syncDomainModificationLayoutId;

    /**
     * LDAP names allowed for sync, filled by getSyncUserAllLDAPNamesList; every fill method drops
     * any attribute whose name is not in this list.
     */
    List<Object> syncUserAllLDAPNamesList;
    /**
     * Attribute ID to LDAP name map, rebuilt as a side effect of getSyncUserAllLDAPNamesList;
     * getSelectedLDAPNames reads it, so that call has to come first.
     */
    Hashtable<String, String> syncUserAllAttribIDVsLDAPNamesTable;
    /**
     * True when the selected list contains "ALL"; the fill methods then skip the selection check
     * entirely.
     */
    boolean isAllAttributesSelected;
    /**
     * Selected attributes: the raw IDs from the settings when ALL is chosen, otherwise the LDAP
     * names mapped from those IDs.
     */
    List<Object> selectedAttributeIdList;

    /**
     * Attribute IDs always added to the creation selection; each is one of the fixed IDs added in
     * getSyncUserAllLDAPNamesList, so they always resolve to userPrincipalName, sAMAccountName,
     * primaryGroupID, password and userFlags.
     */
    List<Object> mandatoryAttribListForUserCreation = Arrays.asList("1005", "1006", "1023", "1047", "1045");
    /**
     * Membership DNs already rewritten for the target domain.
     * fillUserHeaderAndValuesVectorFromAuditData collects them when it records audit data, and
     * modifyUserSync reads them to turn DNs into group names; modifyUserSync resets both before
     * filling.
     */
    ArrayList<String> modifyMemberOfDNList, modifyRemoveMemberOfDNList;

    /**
     * Initializes the block, selects the action, runs it and then calls windUp, so the status is
     * reported even after an exception; any exception caught here sets status 3 with the localized
     * generic message.
     */
    public void execute(HashMap input, Properties status) {

        try {
            try {
                // init can fail because the triggering object no longer exists, as after a
                // deletion. That case is recognized by the localized object_not_exist message and
                // is not fatal: a delete or disable only needs the sAMAccountName, which is
                // recovered from the audit data object passed in input.
                init(input, status,this.getClass().getName());
            } catch (Exception e) {
                if (rb.getString("admp.workflow.robo_requester.history.object_not_exist").equalsIgnoreCase(e.getMessage())) {
                    sIMFLogger.log(Level.INFO, "Block initialization not success so get details from audit object");
                    auditDataObj = (DataObject) input.get("auditDataObj");
                    // Bulk creation audits hold the name in FcBulkUserSingleVals; other audits
                    // carry it as OBJECT_NAME of the first ADSMAuditObjs row.
                    if(auditDataObj.containsTable("FcBulkUserSingleVals")) {
                        Row fcBulkUserSingleVals = auditDataObj.getFirstRow("FcBulkUserSingleVals");
                        sAMAccountName = fcBulkUserSingleVals.get("SAM_ACCOUNT_NAME").toString();
                    } else {
                        Row adsmAuditObjsRow = auditDataObj.getFirstRow("ADSMAuditObjs");
                        sAMAccountName = adsmAuditObjsRow.get("OBJECT_NAME").toString();

                    }

                } else {
                    sIMFLogger.log(Level.INFO, "Exception occurred while initializing 'sync user to other domain' orch block - " + e.getMessage());
                    // Any other init failure is rethrown to the outer catch, which records status
                    // 3 and still reaches windUp.
                    throw e;
                }
            }

            // An objectType of 2 ends the block through the outer catch, with status 3.
            if (objectType == 2) {
                throw new LocalizedException(rb.getString("ads.login.session_attrib_differs_exception"));
            }

            // Getting sync settings from action props
            syncDomainName = actionProps.get("modify_template_domain").toString();
            // sync_settings holds a JSON string; optBoolean returns false for a missing flag, so
            // an absent option counts as disabled.
            JSONObject syncSettings = new JSONObject(actionProps.get("sync_settings").toString());

            boolean isCreationSyncEnabled = syncSettings.optBoolean("AUTO_CREATE_USER");
            boolean isCreationSyncEnabledForNonAD = syncSettings.optBoolean("AUTO_CREATE_NON_AD_USER");

            boolean isModificationSyncEnabled = syncSettings.optBoolean("MODIFY_USER_WHEN_EXISTS");
            boolean isModificationSyncEnabledForNonAD = syncSettings.optBoolean("MODIFY_NON_AD_USER");

            boolean isDeletionSyncEnabled = syncSettings.optBoolean("DELETE_OR_DISABLE_USER");

            // The target domain goes into the block audit properties before any branch, so even a
            // same-domain or no-action result shows it.
            blockAuditProps.put("admp.deleg.hdt_deleg.targetdomain", syncDomainName);

            // If object used to trigger this action is from the same domain in which we are trying to sync as well then execution is unnecessary
            if (syncDomainName.equalsIgnoreCase(domainName)) {
                // Same source and target domain: status 3 with delegation audit off. windUp is
                // called here because the return skips the call at the end.
                executionStatus = 3;
                executionStatusMsg = "admp.orchestration.block.sync_user.settings.same_domain_in_target";
                delegationAuditEnabled = false;
                windUp(status);
                return;
            } else if ((!objectGUID.startsWith("{") && !macroParser.getIsADObject())) {

                // For third party data (non-AD user), create and modify run only if the
                // corresponding non-AD user settings are enabled as well
                isThirdPartyData = true;
                // The object counts as third-party data when its GUID does not start with "{" and
                // the macro parser does not report it as an AD object. isThirdPartyData then
                // switches both fill paths to third-party data, while deletion keeps its single
                // flag.
                isCreationSyncEnabled = isCreationSyncEnabled && isCreationSyncEnabledForNonAD;
                isModificationSyncEnabled = isModificationSyncEnabled && isModificationSyncEnabledForNonAD;
                sIMFLogger.log(Level.INFO, "Sync User block executing for Non-AD user object: " + sAMAccountName + " with create action=" + isCreationSyncEnabled + "and with modification action=" + isModificationSyncEnabled);
            }

            // getting the trigger activity
            auditDataObj =  (DataObject) actionProps.get("auditDataObj");
            // auditDataObj is read again from actionProps and replaces any value from the init
            // fallback; without an ADSMAuditDetails row sourceAction stays empty and matches
            // neither action list.
            Row auditDetailsRow = auditDataObj.getFirstRow("ADSMAuditDetails");
            String sourceAction = "";
            if (auditDetailsRow != null) {
                sourceAction = auditDetailsRow.getString("ACTION_NAME");
            }

            // checking whether the user already exists in the target domain
            isUserExistsInOtherDomain = isUserExistsInDB(syncDomainName);

            // Decision example: the trigger is a single user creation, AUTO_CREATE_USER is on and
            // the user already exists in the target; with MODIFY_USER_WHEN_EXISTS on this gives
            // MODIFY_USER, and with it off there is no action and a name-exists message. A
            // deletion trigger with the user absent gives no action and a container message. Any
            // other trigger modifies an existing user, or creates a missing one if creation is on,
            // or records status 3. When modification is off, creation runs without checking
            // existence.
            int actionToBePerformed = 0;
            // Handling Action priority [whether to create or modify or delete when trigger activity is create or delete or other]
            if (CREATE_USER_ACTION_NAMES.contains(sourceAction) && isCreationSyncEnabled) {
                if (isUserExistsInOtherDomain) {
                    if (isModificationSyncEnabled) {
                        actionToBePerformed = MODIFY_USER;
                    } else {
                        setExecutionStatus("admp.mgmt.user_mgmt.user_creation.sam_upn_name_already_exists");
                    }
                } else {
                    actionToBePerformed = CREATE_USER;
                }
            } else if (DELETE_USER_ACTION_NAMES.contains(sourceAction) && isDeletionSyncEnabled) {
                if (isUserExistsInOtherDomain) {
                    // Only the exact delete option key yields DELETE_USER; any other value of
                    // DELETE_OR_DISABLE_OPTION disables the account, and get throws when the key
                    // is missing.
                    actionToBePerformed = syncSettings.get("DELETE_OR_DISABLE_OPTION").equals("admp.mgmt.user_mgmt.csv_mod_users.delete") ? DELETE_USER : DISABLE_USER;
                } else {
                    setExecutionStatus("admp.ad_delegation.modify_security_role.native.failure.container_does_not_exist");
                }

            } else if (isModificationSyncEnabled) {
                if (isUserExistsInOtherDomain) {
                    actionToBePerformed = MODIFY_USER;
                } else if (isCreationSyncEnabled) {
                    actionToBePerformed = CREATE_USER;
                } else {
                    setExecutionStatus(3, "admp.ad_delegation.modify_security_role.native.failure.container_does_not_exist", false);
                }
            } else if (isCreationSyncEnabled) {
                actionToBePerformed = CREATE_USER;
            }
            // toAudit collects the display properties passed to CreateUser and ModifyUser as audit
            // data, starting with the orchestration template name from input.
            Properties toAudit = new Properties();
            toAudit.setProperty("ORCHESTRATION_TEMPLATE_NAME", (String) input.get("orchestrationTemplateName"));

            switch (actionToBePerformed) {
                case CREATE_USER:
                    // This call fills syncUserAllAttribIDVsLDAPNamesTable, which
                    // getSelectedLDAPNames reads a few lines below, so it must stay first.
                    syncUserAllLDAPNamesList = getSyncUserAllLDAPNamesList();
                    String creationTemplateID = syncSettings.optString("CREATION_TEMPLATE_ID", "");
                    // An empty CREATION_TEMPLATE_ID falls back to the default system creation
                    // template; getSystemTemplateLayoutId returns 0 when no such template is
                    // found.
                    syncDomainCreationLayoutId = !creationTemplateID.isEmpty() ? Long.valueOf(creationTemplateID) : getSystemTemplateLayoutId(FcExecuteActionConstants.userCreationTemplateCategoryId.longValue());
                    // toList returns a new mutable list, so the mandatory IDs can be appended.
                    // Example: settings ["1010"] become
                    // ["1010","1005","1006","1023","1047","1045"], which are then mapped to LDAP
                    // names, and IDs absent from the map are dropped. With "ALL" the list keeps
                    // the raw IDs, because no filter reads it then.
                    selectedAttributeIdList = syncSettings.optJSONArray("selectAttributeToCreateSync", new JSONArray()).toList();
                    selectedAttributeIdList.addAll(mandatoryAttribListForUserCreation); // mandatory attributes are always included
                    isAllAttributesSelected = selectedAttributeIdList.contains("ALL");
                    selectedAttributeIdList = isAllAttributesSelected ? selectedAttributeIdList : getSelectedLDAPNames(selectedAttributeIdList);


                    blockAuditProps.put("admp.auto.wf.request.action.performed", "admp.workflow.requestersrole.role.user_creation");
                    // The LAYOUT_NAME stored in FcLayout is itself a resource key, so it is passed
                    // through rb.getString.
                    blockAuditProps.put("usermanagement.select_template.template_name", rb.getString(getTemplateName(syncDomainCreationLayoutId)));
                    createUserSync(toAudit, sourceAction);
                    break;
                case MODIFY_USER:

                    syncUserAllLDAPNamesList = getSyncUserAllLDAPNamesList();
                    String modificationTemplateID = syncSettings.optString("MODIFICATION_TEMPLATE_ID", "");
                    syncDomainModificationLayoutId = !modificationTemplateID.isEmpty() ? Long.valueOf(modificationTemplateID) : getSystemTemplateLayoutId(FcExecuteActionConstants.userModificationTemplateCategoryId.longValue());
                    selectedAttributeIdList = syncSettings.optJSONArray("selectAttributeToModifySync", new JSONArray()).toList();
                    // Modification only forces the userPrincipalName and sAMAccountName IDs; the
                    // other mandatory creation IDs are not added here.
                    selectedAttributeIdList.addAll(Arrays.asList("1005", "1006"));// userPrincipalName and sAMAccountName are always included
                    isAllAttributesSelected = selectedAttributeIdList.contains("ALL");
                    selectedAttributeIdList = isAllAttributesSelected ? selectedAttributeIdList : getSelectedLDAPNames(selectedAttributeIdList);

                    blockAuditProps.put("admp.auto.wf.request.action.performed", "admp.workflow.layout.createrequest.category_user_modification");
                    blockAuditProps.put("usermanagement.select_template.template_name", rb.getString(getTemplateName(syncDomainModificationLayoutId)));
                    modifyUserSync(toAudit, sourceAction);
                    break;
                case DELETE_USER:
                    // Delete and disable need no attribute selection; they act only on the account
                    // with this sAMAccountName in the target domain.
                    blockAuditProps.put("admp.common.attrib_disp_name.sam_name_ad", sAMAccountName);
                    blockAuditProps.put("admp.auto.wf.request.action.performed", "admp.deleg.hdt_deleg.mod_hdt.imgtitle_delete_user");
                    deleteUserSync(toAudit);
                    break;
                case DISABLE_USER:
                    blockAuditProps.put("admp.common.attrib_disp_name.sam_name_ad", sAMAccountName);
                    blockAuditProps.put("admp.auto.wf.request.action.performed", "admp.orchestration.block.disable");
                    disableUserSync(toAudit);
                    break;
                default:
                    // No action: status 2, keeping any message already set by the decision above
                    // and otherwise using the no_action key, with delegation audit off.
                    executionStatus = 2;
                    this.executionStatusMsg = executionStatusMsg.isEmpty() ? "admp.orchestration.block.sync_user.settings.no_action_to_perform": executionStatusMsg;
                    delegationAuditEnabled=false;
            }

        } catch (Exception le) {
            sIMFLogger.log(Level.INFO, "Exception occurred in sync user block execution - " + le.getMessage());
            executionStatus = 3;
            // Status 3 with the localized generic message; windUp below still runs.
            executionStatusMsg = rb.getString("admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation");
            le.printStackTrace();
        }
        windUp(status);
    }

    /**
     * Shorthand for status 2 with delegation audit off.
     */
    private void setExecutionStatus(String statusMsg) {
        setExecutionStatus(null, statusMsg, false);
    }

    /**
     * A null exeStatus becomes 2. All three fields are overwritten, so a later call replaces an
     * earlier message and audit flag.
     */
    private void setExecutionStatus(Integer exeStatus, String statusMsg, boolean delegationAudit) {
        this.executionStatus = exeStatus == null ? 2 : exeStatus;
        this.executionStatusMsg = statusMsg;
        this.delegationAuditEnabled = delegationAudit;
    }

    /**
     * Fills the vectors from the source that matches the trigger and creates the account in the
     * target domain through CreateUser with the creation layout. If either vector is empty or
     * their sizes differ, nothing is created and the status fields keep their earlier values. An
     * exception only sets the generic message key.
     */
    private void createUserSync(Properties toAudit, String sourceAction) {
        try {
            Vector headerVector = new Vector();
            Vector valuesVector = new Vector();
            // Source order: third-party data comes first. A non-creation trigger uses the stored
            // object data and then overlays the audit change list, whose values replace same-named
            // headers through setProcessedValueForAD. A creation trigger reads the bulk creation
            // tables.
            if (isThirdPartyData) {
                fillUserHeaderAndValuesVectorFromTPData(headerVector, valuesVector, isAllAttributesSelected, selectedAttributeIdList);
            } else if(!CREATE_USER_ACTION_NAMES.contains(sourceAction)) {
                fillUserHeaderAndValuesVectorFromObjData(headerVector, valuesVector, isAllAttributesSelected, selectedAttributeIdList);
                fillUserHeaderAndValuesVectorFromAuditData(headerVector, valuesVector, isAllAttributesSelected, selectedAttributeIdList, toAudit, false);
            } else {
                fillUserHeaderAndValuesVectorFromDBData(headerVector, valuesVector, isAllAttributesSelected, selectedAttributeIdList);
            }
            if (!headerVector.isEmpty() && !valuesVector.isEmpty() && headerVector.size() == valuesVector.size()) {
                JSONObject result;
                // The single-user creation action name is used even when the trigger was a bulk
                // creation.
                String actionName = "admp.deleg.hdt_deleg.cre_role.action_name.cre_single_user";

                CreateUser action = new CreateUser(syncDomainName, executedBy, rb);
                action.init(headerVector, valuesVector, FcExecuteActionConstants.userCreationTemplateCategoryId, syncDomainCreationLayoutId, toAudit, "admp.common.text.orchestration", actionName);
                result = action.execute();
                executionStatusMsg = result.getString("statusMessage");
                // The returned status message may contain HTML entities; they are unescaped before
                // it is stored.
                executionStatusMsg = StringEscapeUtils.unescapeHtml4(executionStatusMsg);

                // SUCCESS gives status 2 and WARNING gives 3. For any other status, 3 and a
                // formatted message are set only when the returned message is empty; otherwise the
                // returned message is kept and the status is left as it was.
                if(result.optString("status").equals("SUCCESS")) {
                    executionStatus = 2;
                } else if(result.optString("status").equals("WARNING")) {
                    executionStatus = 3;
                } else if(executionStatusMsg.isEmpty()){
                    executionStatus = 3;
                    executionStatusMsg = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"), executionStatusMsg);
                }

            }

        } catch (Exception ex) {
            ex.printStackTrace();
            sIMFLogger.log(Level.INFO, "Exception in sync user block - " + ex.getMessage());
            executionStatusMsg = "admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation";
        }
    }

    /**
     * Modifies the existing target account by template. It builds the vectors starting with
     * sAMAccountName and the template name, fills the attribute values, turns membership DNs back
     * into group names, and lets FcLayoutAuth convert name-based values to DNs before ModifyUser
     * runs. After a completed call it also records the audited attributes and puts any password
     * into the macro parser's name-to-details table. A LocalizedException keeps its own message;
     * other exceptions set the generic key.
     */
    private void modifyUserSync(Properties toAudit, String sourceAction) {
        Vector headerVector = new Vector();
        Vector valuesVector = new Vector();
        // Reset before filling, because fillUserHeaderAndValuesVectorFromAuditData appends to both
        // lists.
        modifyMemberOfDNList = new ArrayList<>();
        modifyRemoveMemberOfDNList = new ArrayList<>();

        try {
            ModifyUser action = new ModifyUser(syncDomainName, executedBy, rb, false);
            String actionName = "admp.orchestration.block.sync_user";

            // sAMAccountName and templateName are the first two header entries; ModifyUser
            // receives the account to change and the template among the ordinary headers.
            headerVector.add("sAMAccountName");
            valuesVector.add(sAMAccountName);

            headerVector.add("templateName");
            String templateName = rb.getString(getTemplateName(syncDomainModificationLayoutId));
            valuesVector.add(templateName);

            toAudit.setProperty("TEMPLATE_NAME", rb.getString(templateName));
            toAudit.setProperty("admp.orchestration.action.modify_by", rb.getString(actionName));
            toAudit.setProperty("admp.mgmt.user_mgmt.cre_template.text_template_name", templateName);

            if (isThirdPartyData) {
                fillUserHeaderAndValuesVectorFromTPData(headerVector, valuesVector, isAllAttributesSelected, selectedAttributeIdList);
            } else if (CREATE_USER_ACTION_NAMES.contains(sourceAction)) {
                fillUserHeaderAndValuesVectorFromDBData(headerVector, valuesVector, isAllAttributesSelected, selectedAttributeIdList);
            } else {
                // Audit data is read with setInAuditData true, so changed values are also written
                // to toAudit and blockAuditProps, and the membership DN lists are filled.
                fillUserHeaderAndValuesVectorFromAuditData(headerVector, valuesVector, isAllAttributesSelected, selectedAttributeIdList, toAudit, true);
            }

            // membership DN to name mapping if value exists (already filled as DN)
            String[] membersLDAPAttr = {"memberOf", "removeMemberOf"};
            // For each membership header that is present and has collected DNs, each group is
            // looked up in the target domain by its escaped DN and replaced by its
            // SAM_ACCOUNT_NAME; groups that are not found are left out. If any names were found,
            // the DN entry is removed at its index from both vectors and the names are appended at
            // the end, joined with ";", so the two vectors stay aligned.
            for (int i = 0; i < membersLDAPAttr.length; i++) {
                String attribute = membersLDAPAttr[i];
                int attributeIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector, attribute);
                ArrayList<String> listOfGroupDN = attribute.equals("memberOf") ? modifyMemberOfDNList : modifyRemoveMemberOfDNList;
                if (attributeIndex != -1 && !listOfGroupDN.isEmpty()) {
                    ArrayList listOfGroupNames = new ArrayList();
                    for (String groupDN : listOfGroupDN) {
                        String groupOU = groupDN.substring(3);
                        int splitIndex = groupOU.contains("CN=") ? groupOU.indexOf("CN=") : groupOU.indexOf("DC=");

                        groupOU = groupOU.substring(splitIndex);
                        String groupName = groupDN.substring(3, splitIndex + 2);

                        String escapedGroupDn = "CN=" + CommonUtil.escapeString(groupName, UserMgmtUtil.USERNAME_ESCAPE_CHARECTERS) + "," + groupOU;
                        Properties groupProp = GroupHandler.getGroupProperties("DISTINGUISHED_NAME", escapedGroupDn, syncDomainName, false);
                        if (!groupProp.isEmpty()) {
                            listOfGroupNames.add(groupProp.get("SAM_ACCOUNT_NAME"));
                        }
                    }
                    if (!listOfGroupNames.isEmpty()) {
                        headerVector.remove(attributeIndex);
                        valuesVector.remove(attributeIndex);

                        headerVector.add(attribute);
                        valuesVector.add(String.join(";", listOfGroupNames));
                    }
                }
            }

            //manager,managedBy,memberOf,removeMemberOf
            ArrayList array = new ArrayList();
            // The single values row is wrapped in a list because convertNameToDN takes rows; a
            // null or empty status object sends control to the DN-format error branch below.
            array.add(valuesVector);
            JSONObject statusObject = FcLayoutAuth.convertNameToDN(array, headerVector, syncDomainName, executedBy, "");
            
            if (statusObject!= null && statusObject.length()!=0){
                // An error key gives status 3 with the formatted message and delegation audit on;
                // ERROR_KEY_PARAMS is cast to an Object array, and its first element also feeds
                // the attribute info text.
                if(statusObject.has("ERROR_KEY")) {
                    JSONObject errorString = new JSONObject();
                    Object[] params = (Object[]) statusObject.get("ERROR_KEY_PARAMS");
                    errorString.put("errorMsg", MessageFormat.format(rb.getString(statusObject.getString("ERROR_KEY")), params));
                    errorString.put("errorInfo", MessageFormat.format(rb.getString("admp.mgmt.csv_import.common.text.attribute_info"), params[0]));
                    setExecutionStatus(3, MessageFormat.format(rb.getString(statusObject.getString("ERROR_KEY")),params), true);
                    
                } else {
                    // Reached only when the conversion reported no error key.
                    action.init(headerVector, valuesVector, FcExecuteActionConstants.userModificationTemplateCategoryId, "modify_by_template", toAudit, executedBy, syncDomainName, "admp.common.text.orchestration", "admp.orchestration.action.modify_by_template", rb);
                    JSONObject result = action.execute();
                    executionStatusMsg = result.getString("resultMsg");
                    executionStatusMsg = StringEscapeUtils.unescapeHtml4(executionStatusMsg);
                    // errorOccured false gives status 2; otherwise the status is untouched, and an
                    // empty message is replaced by the formatted unable-to-modify text.
                    if (!result.getBoolean("errorOccured")){
                        executionStatus = 2;
                    } else if(executionStatusMsg.isEmpty()){
                        executionStatusMsg = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"), executionStatusMsg);
                    }
                    //for creating and linking sys audit
                    for (int i =0 ;i<headerVector.size(); i++) {
                        // Each header and value pair becomes one entry of auditAttributesList,
                        // with the password value masked.
                        Properties auditProp = new Properties();
                        auditProp.put("ATTRIB_LDAP_NAME", headerVector.get(i));
                        auditProp.put("ATTRIB_VALUE", "password".equals(headerVector.get(i)) ? CommonUtil.getMaskValue() : valuesVector.get(i));
                        auditAttributesList.add(auditProp);
                    }
                    String password = null;
                    // When sAMAccountName is null it is taken from the macro parser's object data,
                    // so the details lookup below has a key.
                    if(sAMAccountName == null) {
                        HashMap objectDetails = macroParser.getObjData();
                        sAMAccountName = (String) objectDetails.get("SAM_ACCOUNT_NAME");
                    }
                    Hashtable userDetails = macroParser.getNameVsDetails();
                    Hashtable details = null;
                    if (userDetails != null && userDetails.containsKey(sAMAccountName)) {
                        details = (Hashtable) userDetails.get(sAMAccountName);
                    }
                    // The password comes from the vectors when present, else from
                    // additionalUserDetails of the result, and is stored under the user's name in
                    // the details table; a null table or entry is replaced by a new Hashtable.
                    if (headerVector.contains("password")) {
                        password = (String) valuesVector.get(headerVector.indexOf("password"));
                    } else if (result.has("additionalUserDetails")) {
                        password = (String) ((Hashtable) result.get("additionalUserDetails")).get("password");
                    }

                    if (password != null) {
                        if (details == null) {
                            details = new Hashtable();
                        }
                        details.put("password", password);
                        if (userDetails == null) {
                            userDetails = new Hashtable();
                        }
                        userDetails.put(sAMAccountName, details);
                    }

                    // An auditId of -1 means there is no delegation audit to update.
                    Long delegationAuditId = result.getLong("auditId");
                    if(delegationAuditId != -1) {
                        updateDelegationAuditTechnicianDetails(delegationAuditId);
                    }

                }
            } else {
                // Reached when convertNameToDN returned nothing: status 3 with a message naming
                // the four attributes whose values must be in DN or sAMAccountName form, with
                // delegation audit on.
                String[] attributeArr = {"manager","managedBy","memberOf","removeMemberOf"};
                JSONObject errorString = new JSONObject();
                errorString.put("errorMsg", MessageFormat.format(rb.getString("admp.mgmt.csv_import.common.statmsg.value_must_be_specified_in_dn_format_or_samaccountname"), new Object[]{attributeArr}));
                errorString.put("errorInfo", rb.getString("admp.mgmt.csv_import.common.text.dn_example"));
                setExecutionStatus(3, MessageFormat.format(rb.getString("admp.mgmt.csv_import.common.statmsg.value_must_be_specified_in_dn_format_or_samaccountname"), new Object[]{attributeArr}), true);
            }

            sIMFLogger.log(Level.INFO, "Modify user  - Status Message: {0}", executionStatusMsg);

        } catch (LocalizedException ex) {
            ex.printStackTrace();
            sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
            executionStatusMsg = ex.getMessage();
        } catch (Exception ex) {
            ex.printStackTrace();
            sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
            executionStatusMsg = "admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation";
        }

    }

    /**
     * Resolves the account's DN, SID and GUID in the target domain from sAMAccountName and deletes
     * it through DeleteUtil. Success is detected only by the returned message containing the
     * localized success text; any other message sets status 3 with that text. Exceptions only set
     * the message.
     */
    private void deleteUserSync(Properties toAudit) {
        // delete user when already exists
        Hashtable result = new Hashtable();
        StringBuffer message = new StringBuffer();
        HashMap policyStatusMap = new HashMap();
        StringBuffer policyMsg = new StringBuffer();
        try {
            // reportID is set before any lookup, so it holds even when the deletion fails.
            reportID = ReportsUtil.DELETE_USER_MGMT_REPORT_ID;
            // Values are keyed by attribute ID: 1006 maps to sAMAccountName in
            // getSyncUserAllLDAPNamesList, 1012 holds the container DN, and the distinguishedName
            // ID, when it is found, holds the full DN.
            result.put(1006, sAMAccountName);

            String dn = OrchestrationUtil.getDNFromSamAccountNameForUser(sAMAccountName, syncDomainName);
            String sid = UserMgmtUtil.getSIDFromDN(syncDomainName, dn);
            String guid = SidTableUtil.getGUIDFromSID(sid, syncDomainName);
            // Keeps the text between the braces, so "{abc-123}" becomes "abc-123"; a GUID without
            // a closing brace throws StringIndexOutOfBoundsException, which ends in the generic
            // catch.
            guid = guid.substring(guid.indexOf("{") + 1, guid.indexOf("}"));

            String ou = StrUtil.getContainerDNFromDN(dn);
            result.put(1012, ou);
            Integer dnId = UserMgmtUtil.getAttributeId("distinguishedName");
            
            if(dnId != null) {
                result.put(dnId, dn);
            }
            
            message = DeleteUtil.deleteUser(syncDomainName, loginId, dn, guid, result, rb, policyStatusMap, policyMsg, null);
            
            if(message.toString().contains(rb.getString("admp.mgmt.user_mgmt.del_users.statmsg.successfully_deleted_user"))) {
                executionStatus = 2;
                executionStatusMsg = String.valueOf(message);
                
                Properties auditProp = new Properties();
                auditProp.put("ATTRIB_LDAP_NAME", "distinguishedName");
                auditProp.put("ATTRIB_VALUE", dn);
                auditAttributesList.add(auditProp);
                
                // After a successful deletion, dn and domainName point at the target account, so
                // anything later in the block that reads them refers to the target domain.
                this.dn = dn;
                domainName = syncDomainName;
            } else {
                setExecutionStatus(3, String.valueOf(message), false);
            }
            
            
        } catch (LocalizedException ex) {
            ex.printStackTrace();
            sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
            executionStatusMsg = MessageFormat.format(rb.getString("admp.auto.orches.unable_to_modify_user_error"), ex.getMessage(rb));
        } catch (Exception ex) {
            ex.printStackTrace();
            sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
            executionStatusMsg = "admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation";
        }
    }

    /**
     * Writes userAccountControl on the target account through ADHandlerForMgmt.modifyUser, passing
     * a value and an AND mask in one attribute property. On return it reports success with a
     * localized message and adds an audit row showing the disabled account status. An exception
     * from the lookup or the modify leaves the status untouched and only sets the message.
     */
    private void disableUserSync(Properties toAudit) {
        // disable user when already exists
        reportID = ReportsUtil.ENABLE_DISABLE_USER_MGMT_REPORT_ID;
        // Both numbers go into the attribute property as strings, the first as ATTRIB_AND_VALUE
        // and the second as ATTRIB_VALUE.
        int andUserControlPropertyValue = 268435455;
        int userAccountControlPropertyValue = 2;

        try {
            Integer reportId = ReportsUtil.ENABLE_DISABLE_USER_MGMT_REPORT_ID.intValue();
            // The attribute list of the enable/disable report is passed to modifyUser as its
            // attribute list argument.
            ArrayList attributeList = OrchestrationUtil.getAttributeList(reportId);

            ArrayList modifyAttributeList = new ArrayList();
            Properties prop = new Properties();
            // One attribute-change property: data handler type 7, a value count of 1, the LDAP
            // name, the new value and the AND mask.
            prop.put("DATA_HANDLER_TYPE", Long.valueOf("7"));
            prop.put("ATTRIB_VALUE_COUNT", Long.valueOf("1"));
            prop.put("ATTRIB_LDAP_NAME", "userAccountControl");
            prop.put("ATTRIB_VALUE", String.valueOf(userAccountControlPropertyValue));
            prop.put("ATTRIB_AND_VALUE", String.valueOf(andUserControlPropertyValue));
            modifyAttributeList.add(prop);

            String dn = OrchestrationUtil.getDNFromSamAccountNameForUser(sAMAccountName, syncDomainName);
            String sid = UserMgmtUtil.getSIDFromDN(syncDomainName, dn);

            ADHandlerForMgmt.modifyUser(syncDomainName, executedBy, sid, dn, new ArrayList(), modifyAttributeList, attributeList, null);

            executionStatus = 2;
            executionStatusMsg = rb.getString("admp.admin.custom_settgs.common.statmsg.success_disabled");

            Properties auditProp = new Properties();
            auditProp.put("ATTRIB_LDAP_NAME", "UserAccountStatus");
            auditProp.put("ATTRIB_VALUE", rb.getString("admp.ad_explorer.view_props.user.common.statmsg.disabled"));
            auditAttributesList.add(auditProp);

            this.dn = dn;
            domainName = syncDomainName;

        } catch (LocalizedException ex) {
            ex.printStackTrace();
            sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
            executionStatusMsg = MessageFormat.format(rb.getString("admp.auto.orches.unable_to_modify_user_error"), ex.getMessage(rb));
        } catch (Exception ex) {
            ex.printStackTrace();
            sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
            executionStatusMsg = "admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation";
        }

    }

    /**
     * Reads the values entered in a bulk user creation. It finds the FcBulkUserSingleVals row for
     * sAMAccountName in the audit data, loads the creation layout's fields for that object index,
     * fills them from the bulk tables and lets the management handler update field attributes.
     * Each field's attributes then pass the sync filters into the vectors; userAccountControl and
     * msRTCSIP-OptionFlags are merged and appended last, and the password is added at the end.
     */
    private void fillUserHeaderAndValuesVectorFromDBData(Vector headerVector, Vector valuesVector, boolean isAllAttributesSelected, List<Object> selectedAttributeList) throws Exception {
        ArrayList<String> skipLDAPList = new ArrayList<>(Arrays.asList("objectGUID", "objectSID", "mail", "passwordType"));
        // Without a matching row objectIndexId stays null and is passed on as it is.
        Criteria criteria = new Criteria(Column.getColumn("FcBulkUserSingleVals", "SAM_ACCOUNT_NAME"), sAMAccountName, 0);
        Row auditDetailsRow = auditDataObj.getRow("FcBulkUserSingleVals",criteria);
        Long objectIndexId = null;
        if (auditDetailsRow != null) {
            objectIndexId = auditDetailsRow.getLong("OBJECT_INDEX_ID");
        }

        // dpValues are loaded with the source domainName and login, and are passed both to the
        // container builder and, inside prop, to the audit display value step.
        Hashtable dpValues = FcLayoutUtil.getDPValues(FcExecuteActionConstants.userCreationTemplateCategoryId, loginId, domainName, rb, false);
        FcFormDataContainer resultDataContainer = FcBulkExecuteFormFlow.getResultDataContainer(objectIndexId, FcExecuteActionConstants.userCreationTemplateCategoryId, rb, domainName, loginId, null, null, null, null, false, dpValues, false, null);

        Properties prop = new Properties();
        prop.put("domainName", domainName);
        prop.put("loginId", loginId);
        prop.put("dpValues", dpValues);

        // The order matters: the container is built, filled from this object's bulk tables, and
        // updated by updateFieldsAttributes before any value is read.
        DataObject dataObj = FcExecuteFormFlow.getSingleObjectDetailsFromDB(objectIndexId, FcExecuteActionConstants.resultDataId, FcExecuteActionConstants.userCreationTemplateCategoryId, false, null);
        FcBulkExecuteFormFlow.fillFieldsFromBulkLayoutTables(resultDataContainer, dataObj, FcExecuteActionConstants.userCreationTemplateCategoryId, prop, rb);

        IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(FcExecuteActionConstants.userCreationTemplateCategoryId);
        iMgmtHandler.updateFieldsAttributes(resultDataContainer);

        // Accumulators: userAccountControl starts at 512 and each field value is OR'd in, while
        // the option flags start at 0 and are summed. Example: field values 32 and 65536 give
        // 512|32|65536 = 66080.
        long userAccountControl = 512;
        long lcsOptionFlags = 0;

        // IAM application IDs chosen in the bulk creation; when none were chosen, ID 1 is the only
        // one used.
        ArrayList selectIamAppIds = new ArrayList();
        Iterator itr = dataObj.getRows("FcBulkUserSelectedIamAppVals");
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            selectIamAppIds.add(row.get("IAMAPP_ID"));
        }
        if (selectIamAppIds.size() == 0) {
            selectIamAppIds.add(Integer.valueOf(1));
        }

        HashMap objectProperties = new HashMap();
        List<Long> m365DelayedTaskAttrFieldIdList = Arrays.asList(FcExecuteFormFlow.M365_DELAYED_TASK_ATTRFIELD_IDS);
        Enumeration<FcLayoutField> e = resultDataContainer.elements();
        while (e.hasMoreElements()) {
            FcLayoutField fcLayoutField = e.nextElement();
            // Fields listed in M365_DELAYED_TASK_ATTRFIELD_IDS are never synced.
            if (m365DelayedTaskAttrFieldIdList.contains(fcLayoutField.getFieldId())) {
                continue;
            }
            Integer iamAppId = fcLayoutField.getIamAppId();
            int componentId = fcLayoutField.getComponentId().intValue();
            // A field is skipped when its component is empty (component 4 excepted), or when it
            // belongs to an IAM app that was not selected and has no child fields. A skipped
            // component 20 field still emits its expiry value unless that value is empty or "0".
            if ((fcLayoutField.getIComponent().hasEmptyValue(false) && componentId != 4) || (iamAppId != null && !selectIamAppIds.contains(iamAppId) && (fcLayoutField.getChildFieldArr() == null || fcLayoutField.getChildFieldArr().size() <= 0))) {
                if (componentId == 20) {
                    FcAccountExpires fcAccountExpires = (FcAccountExpires) fcLayoutField.getIComponent();
                    fcLayoutField.setValueForAuditDisplay(prop, resultDataContainer);
                    ArrayList<FcAttributes> fcAttributeList = fcLayoutField.getFcAttributeList();
                    for (FcAttributes fcAttribute : fcAttributeList) {
                        String ldapName = fcAttribute.getAttribLdapName();
                        String value = fcAccountExpires.getExpiryValue();
                        if (!value.isEmpty() && !value.equals("0")) {
                            headerVector.add(ldapName);
                            valuesVector.add(value);
                        }
                    }
                }
                continue;
            }
            fcLayoutField.setValueForAuditDisplay(prop, resultDataContainer);
            ArrayList<FcAttributes> fcAttributeList = fcLayoutField.getFcAttributeList();
            for (FcAttributes fcAttribute : fcAttributeList) {
                String ldapName = fcAttribute.getAttribLdapName();
                // keyForHashMap is the localized display name, the LDAP name for custom fields, or
                // the photo attribute for component 159; it keys objectProperties and drives the
                // Primary Group check.
                String keyForHashMap = rb.getString(fcAttribute.getAttribDisplayName());
                if (fcLayoutField.getIsCustomField()) {
                    keyForHashMap = fcAttribute.getAttribLdapName();
                }
                if (fcLayoutField.getComponentId().longValue() == 159) {
                    keyForHashMap = ((FcPhotoFileUpload) fcLayoutField.getIComponent()).getPhotoAttribute();
                }
                Object object = fcAttribute.getAttribValue();
                // Null values, names outside the allowed list, skipped names and, unless ALL was
                // chosen, unselected names are all dropped.
                if (object == null || (!syncUserAllLDAPNamesList.contains(ldapName) || skipLDAPList.contains(ldapName)) || !(isAllAttributesSelected || selectedAttributeList.contains(ldapName))) {
                    continue;
                }
                object = replaceDomainBasedAttributeValues(ldapName, object);
                if (ldapName.equals("primaryGroupID")) {
                    // primaryGroupID is taken only from the attribute whose key is "Primary
                    // Group", compared ignoring case.
                    if (keyForHashMap.equalsIgnoreCase("Primary Group")) {
                        setProcessedValueForAD(ldapName, object.toString(), headerVector, valuesVector);
                    }
                }
                else if (ldapName.equals("userAccountControl")) {
                    // The parsed value is OR'd into the accumulator instead of being added as a
                    // header, so it is sent once, after the loop.
                    userAccountControl |= Long.parseLong(object.toString());
                }
                else if (ldapName.equals("msRTCSIP-OptionFlags")) {
                    lcsOptionFlags += Long.parseLong(object.toString());
                }
                else if (ldapName.equals("userFlags")) {
                    headerVector.add(ldapName);
                    valuesVector.add(object.toString());
                }
                else if (ldapName.equals("dLMemRejectPerms") || ldapName.equals("dLMemSubmitPerms") || ldapName.equals("authOrig") || ldapName.equals("unauthOrig")) {
                    // objectProperties keeps one list per key. If a list exists and lacks this
                    // value's first element, that element is appended and the combined list is
                    // added as another header entry; otherwise this value's list becomes the key's
                    // list and is added.
                    ArrayList attribVal = (ArrayList) objectProperties.get(keyForHashMap);
                    ArrayList objLst = (ArrayList) object;
                    if (attribVal != null && !attribVal.contains(objLst.get(0))) {
                        attribVal.add(objLst.get(0));
                        objectProperties.put(keyForHashMap, attribVal);
                        headerVector.add(ldapName);
                        valuesVector.add(attribVal);
                    }
                    else {
                        objectProperties.put(keyForHashMap, objLst);
                        headerVector.add(ldapName);
                        valuesVector.add(objLst);
                    }
                }
                else if (WfAuditActivitiesUtil.M365_AUDIT_NAMES.contains(ldapName)) {
                    continue;
                } else if (object instanceof String) {
                    String value = object.toString().trim();
                    if (value.length() > 0) {
                        headerVector.add(ldapName);
                        valuesVector.add(value);
                    }
                } else if (fcLayoutField.getFieldId().equals(22030L)){ // field 22030 is not synced
                    continue;
                }else {
                    setProcessedValueForAD(ldapName, object.toString(), headerVector, valuesVector);
                }
            }
        }
        // userAccountControl is appended after all fields so its combined value is sent once; the
        // option flags are sent only when their sum is positive.
        if (userAccountControl > 0) {
            headerVector.add("userAccountControl");
            valuesVector.add(userAccountControl);
        }
        if (lcsOptionFlags > 0) {
            headerVector.add("msRTCSIP-OptionFlags");
            valuesVector.add(lcsOptionFlags);
        }

        // The password comes from the macro parser's details for this user, not from the bulk
        // tables.
        addPasswordValue(headerVector,valuesVector);
    }

    /**
     * Reads the stored directory data of the triggering object from the macro parser: for each
     * table the first row's columns are mapped to LDAP names and filtered. Several columns can map
     * to one LDAP name, so some attributes take their value only from one particular column or
     * from a DN column of the same row. Group memberships come from the linked attributes, and the
     * password is added last.
     */
    private void fillUserHeaderAndValuesVectorFromObjData(Vector headerVector, Vector valuesVector, boolean isAllAttributesSelected, List<Object> selectedAttributeList) throws Exception {
        ArrayList<String> skipList = new ArrayList<>(Arrays.asList("objectGUID", "objectSID", "mail", "canonicalName", "isDeleted", "whenCreated", "whenChanged", "objectClass", "lastLogon", "lastLogonTimestamp", "lastLogoff", "cn", "badPwdCount", "logonCount", "badPasswordTime", "lockoutTime"));

        DataObject datobject = macroParser.getObjDataObject();
        List tableNames = datobject.getTableNames();
        for (int i = 0; i < tableNames.size(); i++) {
            String table = (String) tableNames.get(i);
            Row r = datobject.getFirstRow(table);
            List columnNames = r.getColumns();
            for (int count = 0; count < columnNames.size(); count++) {
                String colName = (String) columnNames.get(count);
                Object colValue = r.get(colName);

                // An empty string or "-" counts as no value.
                if (colValue != null && !"".equals(colValue.toString()) && !"-".equals(colValue.toString())) {
                    String ldapName = ReportAttributesUtil.getLdapName(table, colName);
                    if (ldapName != null && syncUserAllLDAPNamesList.contains(ldapName) && !skipList.contains(ldapName) && (isAllAttributesSelected || selectedAttributeList.contains(ldapName))) {
                        colValue = replaceDomainBasedAttributeValues(ldapName, colValue);
                        // A substring test against the space-separated names: any of these four
                        // with the value "0" is skipped, e.g. countryCode "0".
                        if ("countryCode msRTCSIP-ArchivingEnabled msExchOmaAdminWirelessEnable msExchVersion".contains(ldapName) && colValue.toString().equals("0")) {
                            continue;
                        }
                        // handling non-derivable attrib values from IM
                        if (ldapName.equals("userAccountControl")) {
                            if (colName.equals("USER_ACCOUNT_CONTROL")) {
                                headerVector.add(ldapName);
                                valuesVector.add(colValue);
                            }
                        } else if (ldapName.equals("pwdLastSet")) {
                            if (colName.equals("PASSWORD_LAST_SET") && !colValue.toString().equals("0")) {
                                headerVector.add(ldapName);
                                valuesVector.add(colValue);
                            }
                        } else if (ldapName.equals("OUName")) {
                            // OUName takes the OU_DN_NAME column of the same row, rewritten for
                            // the target domain; when that column is null nothing is added.
                            if (r.get("OU_DN_NAME") != null) {
                                colValue = r.get("OU_DN_NAME");
                                headerVector.add("OUName");
                                valuesVector.add(String.valueOf(replaceDomainBasedAttributeValues("OUName", colValue)));
                            }
                        } else if (ldapName.equals("primaryGroupID")) {
                            if (colName.equals("PRIMARY_GROUP_ID") && !colValue.toString().isEmpty()) {
                                // The primary group name becomes a DN in the source domain, and
                                // replaceDomainBasedAttributeValues then rewrites it and converts
                                // it to a RID string for the target domain.
                                colValue = OrchestrationUtil.getDNFromGroupName(colValue.toString(), domainName);
                                colValue = replaceDomainBasedAttributeValues(ldapName, colValue);
                                setProcessedValueForAD(ldapName, colValue.toString(), headerVector, valuesVector);
                            }
                        } else if (ldapName.equals("accountExpires")) {
                            if (colName.equals("ACCOUNT_EXPIRY_DATE") && !colValue.toString().equals("0")) {
                                headerVector.add(ldapName);
                                valuesVector.add(colValue);
                            }
                        } else if (ldapName.equals("manager")) {
                            // manager likewise takes the MANAGER_DN column of the row, rewritten
                            // for the target domain.
                            if(r.get("MANAGER_DN") != null) {
                                colValue = r.get("MANAGER_DN");
                                colValue = String.valueOf(replaceDomainBasedAttributeValues("manager",colValue));
                                headerVector.add(ldapName);
                                valuesVector.add(colValue);
                            }
                        } else {
                            setProcessedValueForAD(ldapName, colValue.toString(), headerVector, valuesVector);
                        }
                    }
                }
            }
        }

        // memberOf is filled separately from the linked attributes
        if ((isAllAttributesSelected || selectedAttributeList.contains("memberOf")) && objectGUID != null) {
            // The object's unique ID comes from ObjectUVHCache with type 1; the MEMBEROF_DN values
            // are collected, and replaceDomainBasedAttributeValues turns the list into a
            // ";"-joined string. With no entry for the ID, no memberOf is added.
            Long uniqueId = ObjectUVHCache.getUniqueId(1, objectGUID);
            Hashtable<Long, ArrayList<Properties>> linkedAttrProp = LinkedAttributesUtil.getMemberOf(new ArrayList(Arrays.asList(uniqueId)), loginId, domainName, new String[]{"MEMBER_OF", "MEMBEROF_DN"}, LinkedAttributesUtil.ALL_TYPES, Boolean.FALSE, Boolean.TRUE, "default");
            ArrayList<String> memberOfDNList = new ArrayList();
            if (linkedAttrProp != null && linkedAttrProp.containsKey(uniqueId)) {
                ArrayList<Properties> memberOfList = linkedAttrProp.get(uniqueId);
                for (Properties memberOfProp : memberOfList) {
                    memberOfDNList.add((String) memberOfProp.get("MEMBEROF_DN"));
                }

                String ldapValue = replaceDomainBasedAttributeValues("memberOf", memberOfDNList).toString();
                setProcessedValueForAD("memberOf", ldapValue, headerVector, valuesVector);
            }
        }
        addPasswordValue(headerVector,valuesVector);

    }

    /**
     * Replays the attribute changes recorded for the triggering activity, where each
     * ADSMAuditObjProps row gives an LDAP name and its display-formatted value. Values shown in
     * HTML audit markup for membership, container moves, primary group and userFlags are parsed
     * back into plain values before the domain rewrite. Removed memberships from all rows are
     * gathered and added as one removeMemberOf entry at the end. With setInAuditData true, each
     * added value is also recorded in toAudit and blockAuditProps, and membership DNs go to the DN
     * lists that modifyUserSync reads.
     */
    private void fillUserHeaderAndValuesVectorFromAuditData(Vector headerVector, Vector valuesVector, boolean isAllAttributesSelected, List<Object> selectedAttributeIdList, Properties toAudit, boolean setInAuditData) throws Exception {
        // These are display names, compared against the PROP_LDAP_NAME values.
        ArrayList<String> skipList = new ArrayList<>(Arrays.asList("Password Type", "Distinguished Name"));
        ArrayList<String> removeMemberOfList = new ArrayList<>();

        Iterator auditObjProps = auditDataObj.getRows("ADSMAuditObjProps");
        while (auditObjProps.hasNext()) {
            Row auditPropRow = (Row) auditObjProps.next();
            String ldapName = (String) auditPropRow.get("PROP_LDAP_NAME");
            String ldapValue = (String) auditPropRow.get("PROP_VALUE");
            // The container property, stored as "container" or as the localized move-to text, is
            // handled as OUName.
            ldapName = ldapName.equals("container") || ldapName.equals(rb.getString("admp.mgmt.common.text.move_to"))  ? "OUName" : ldapName;

            if (syncUserAllLDAPNamesList.contains(ldapName) && !skipList.contains(ldapName) && !ldapName.equals(rb.getString("admp.mgmt.user_mgmt.cre_template.text_template_name")) && (isAllAttributesSelected || selectedAttributeIdList.contains(ldapName))) {
                // A recorded password value is never copied: the current password from the macro
                // parser details is used, and the audit shows a mask.
                if (ldapName.equals("password")) {
                    addPasswordValue(headerVector,valuesVector);
                    if(setInAuditData) {
                        toAudit.setProperty(rb.getString("admp.common.attrib_disp_name.password"), CommonUtil.getMaskValue());
                        blockAuditProps.put(rb.getString("admp.common.attrib_disp_name.password"), CommonUtil.getMaskValue());
                    }
                    continue;
                }

                ArrayList<String> unProcessedAuditAttributes = new ArrayList<>(Arrays.asList("memberOf", "primaryGroupID", "OUName", "userFlags"));

                Object ldapValueAsObject = ldapValue;
                ArrayList<String> addedMemberOfList = new ArrayList<>();
                if (unProcessedAuditAttributes.contains(ldapName)) {
                    switch (ldapName) {
                        case "primaryGroupID":
                            String dn = SidTableUtil.getGroupDNfromRID(domainName, ldapValue);
                            ldapValueAsObject = dn == null ? ldapValue : dn;
                            break;
                        // Example value "[<B>Added</B>][CN=G1,DC=s,DC=com],
                        // [CN=G2,DC=s,DC=com][<BR/><B>Removed</B>][CN=G3,DC=s,DC=com]" yields the
                        // added list [CN=G1,DC=s,DC=com, CN=G2,DC=s,DC=com] and puts
                        // CN=G3,DC=s,DC=com in the removal list. The pattern takes each bracketed
                        // item that is followed by ", " or by the end.
                        case "memberOf":
                            String addedTag = "[<B>Added</B>]";
                            String removedTag = "[<B>Removed</B>]";
                            if (ldapValue.contains("<B>Added</B>]")) {
                                int addedIndex = ldapValue.indexOf(addedTag);
                                String afterAdded = ldapValue.substring(addedIndex + addedTag.length());

                                int removedIndex = afterAdded.indexOf("[<BR/><B>Removed</B>]");
                                String addedMemberOfPart;

                                if (removedIndex != -1) {
                                    addedMemberOfPart = afterAdded.substring(0, removedIndex);
                                    String removedMemberOfPart = afterAdded.substring(removedIndex + "[<BR/><B>Removed</B>]".length());

                                    Pattern bracketPattern = Pattern.compile("\\[(.*?)](?:, |$)");
                                    Matcher matcher = bracketPattern.matcher(removedMemberOfPart);
                                    while (matcher.find()) {
                                        removeMemberOfList.add(matcher.group(1).trim());
                                    }

                                } else {
                                    addedMemberOfPart = afterAdded;
                                }

                                Pattern bracketPattern = Pattern.compile("\\[(.*?)](?:, |$)");
                                Matcher matcher = bracketPattern.matcher(addedMemberOfPart);
                                while (matcher.find()) {
                                    addedMemberOfList.add(matcher.group(1).trim());
                                }
                                ldapValueAsObject = addedMemberOfList;
                            } else if (ldapValue.contains(removedTag)) {
                                int removedIndex = ldapValue.indexOf(removedTag);
                                String removedPart = ldapValue.substring(removedIndex + removedTag.length());
                                Pattern bracketPattern = Pattern.compile("\\[(.*?)](?:, |$)");
                                Matcher matcher = bracketPattern.matcher(removedPart);
                                while (matcher.find()) {
                                    removeMemberOfList.add(matcher.group(1).trim());
                                }
                                ldapValueAsObject = "";
                            }
                            break;
                        case "OUName":
                            String movedFrom = "[<B>Move From </B><br/>";
                            String movedTo = "[<br/><B>Move To </B><br/> ";

                            // Example "[<B>Move From </B><br/>OU=A,DC=s[<br/><B>Move To </B><br/>
                            // OU=B,DC=s]" gives "OU=B,DC=s", the text after the move-to marker
                            // without its last character. It is rewritten for the target domain
                            // and cleared when the target has no such OU, so it is then not added;
                            // without both markers the raw value passes on.
                            if (ldapValue.contains(movedFrom) && ldapValue.contains(movedTo)) {
                                int moveToIndex = ldapValue.indexOf(movedTo);
                                ldapValueAsObject = ldapValue.substring(moveToIndex + movedTo.length(), ldapValue.length() - 1);
                                ldapValueAsObject = replaceDomainBasedAttributeValues(ldapName, ldapValueAsObject).toString();
                                Properties ouDetails = ReportsUtil.getOUDetails(syncDomainName, ldapValueAsObject.toString(), loginId);
                                if(ouDetails.isEmpty()) {
                                    ldapValueAsObject = "";
                                }
                            }
                            break;
                        case "userFlags":
                            // The localized cant-change-password-true text gives "64"; any other
                            // text gives "0".
                            if (ldapValueAsObject.equals(rb.getString("admp.reports.common.reportresulttxt.cant_change_password_true"))) {
                                ldapValueAsObject = "64";
                            } else {
                                ldapValueAsObject = "0";
                            }
                            break;
                    }
                }

                // Every value, parsed or raw, passes the domain rewrite; for memberOf this turns
                // the added list into a ";"-joined string.
                ldapValueAsObject = replaceDomainBasedAttributeValues(ldapName, ldapValueAsObject);
                Boolean valueAdded = setProcessedValueForAD(ldapName, ldapValueAsObject.toString(), headerVector, valuesVector);
                // Audit text: memberOf lists the added DNs, rewritten for the target domain, under
                // the localized added label and fills modifyMemberOfDNList; primaryGroupID and
                // OUName show the processed value, and other attributes keep their original audit
                // text. The key is the localized display name, or the LDAP name when no display
                // name is stored.
                if (valueAdded && setInAuditData) {
                    if (!(ldapName.equals("primaryGroupID") || ldapName.equals("OUName"))) {
                        if (ldapName.equals("memberOf")) {
                            ldapValue = "";
                            for(String member : addedMemberOfList) {
                                if(ldapValue.length() > 0) {
                                    ldapValue += ", ";
                                }
                                member= member.replace(DomainHandler.getDomainDNName(domainName), DomainHandler.getDomainDNName(syncDomainName));
                                modifyMemberOfDNList.add(member);
                                ldapValue += "[" + member + "]";
                            }
                            ldapValue = "[" + rb.getString("admp.audit.display_text.added") + "], " + ldapValue;
                        }
                    } else {
                        ldapValue = ldapValueAsObject.toString();
                    }
                    toAudit.setProperty(rb.getString(((auditPropRow.get("PROP_DISP_NAME") == null) ? (String) auditPropRow.get("PROP_LDAP_NAME") : (String) auditPropRow.get("PROP_DISP_NAME"))), ldapValue);
                    blockAuditProps.put(rb.getString(((auditPropRow.get("PROP_DISP_NAME") == null) ? (String) auditPropRow.get("PROP_LDAP_NAME") : (String) auditPropRow.get("PROP_DISP_NAME"))), ldapValue);
                }

            }
        }
        // Removed memberships from all rows become one removeMemberOf entry; its audit text is
        // appended to any memberOf audit entry so added and removed groups show together.
        if (removeMemberOfList.size() > 0) {
            String ldapName = "removeMemberOf";
            String ldapValue = replaceDomainBasedAttributeValues(ldapName, removeMemberOfList).toString();
            Boolean valueAdded = setProcessedValueForAD(ldapName, ldapValue, headerVector, valuesVector);

            if(valueAdded && setInAuditData) {
                ldapValue = "";
                for(String member : removeMemberOfList) {
                    if(ldapValue.length() > 0) {
                        ldapValue += ", ";
                    }
                    member= member.replace(DomainHandler.getDomainDNName(domainName), DomainHandler.getDomainDNName(syncDomainName));
                    modifyRemoveMemberOfDNList.add(member);
                    ldapValue += "[" + member + "]";
                }
                ldapValue = "[" + rb.getString("admp.audit.display_text.removed") + "], " + ldapValue;

                toAudit.setProperty("memberOf", (toAudit.getProperty("memberOf") == null) ? ldapValue : toAudit.getProperty("memberOf") + ", " + ldapValue);
                blockAuditProps.put("memberOf", blockAuditProps.has("memberOf") ? blockAuditProps.get("memberOf") + ", " + ldapValue : ldapValue);
            }
        }
    }

    /**
     * Maps third-party column names to LDAP names through ADSMAttributeDetails and adds each
     * allowed, selected, non-empty value after the domain rewrite; columns without a mapping are
     * ignored. "password" is appended to the passed selection list, which is the shared
     * selectedAttributeIdList, so it passes the selection check; that list must be mutable.
     */
    private void fillUserHeaderAndValuesVectorFromTPData(Vector headerVector, Vector valuesVector, boolean isAllAttributesSelected, List<Object> selectedAttributeList) {

        ArrayList<String> skipList = new ArrayList<>(Arrays.asList("objectGUID", "objectSID", "mail", "canonicalName", "isDeleted", "whenCreated", "whenChanged", "objectClass", "lastLogon", "lastLogonTimestamp", "lastLogoff", "cn", "badPwdCount", "logonCount", "badPasswordTime", "lockoutTime"));
        selectedAttributeList.add("password");
        Map<String, String> thirdPartyData = macroParser.getThirdPartyData();
        Hashtable<String, String> columnNameVsLDAPNameTable = getColumnNameVsLDAPNameTable(thirdPartyData);

        for (Map.Entry<String, String> entry : thirdPartyData.entrySet()) {
            String columnName = entry.getKey();

            if (columnNameVsLDAPNameTable.containsKey(columnName)) {
                String ldapName = columnNameVsLDAPNameTable.get(columnName);

                if (syncUserAllLDAPNamesList.contains(ldapName) && !skipList.contains(ldapName) && (isAllAttributesSelected || selectedAttributeList.contains(ldapName))) {
                    String ldapValue = entry.getValue();

                    if(ldapValue.isEmpty() || ldapValue.equals("-1")) { // -1 with 3rd Party Data is not considered as value
                        continue;
                    }

                    ldapValue = replaceDomainBasedAttributeValues(ldapName, ldapValue).toString();
                    setProcessedValueForAD(ldapName, ldapValue, headerVector, valuesVector);
                }

            }
        }
    }

    /**
     * One query returns the ATTRIB_COLUMN_NAME and ATTRIB_LDAP_NAME of rows matched against the
     * map's keys, and a later row with the same column name replaces an earlier one. On any
     * exception the stack trace is printed and the partly filled or empty table is returned, so
     * the caller then syncs fewer or no attributes.
     */
    private Hashtable<String, String> getColumnNameVsLDAPNameTable(Map<String, String> columnNames) {
        Hashtable<String, String> columnNameVsLDAPNameTable = new Hashtable<>();
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMAttributeDetails"));
            sq.addSelectColumn(new Column("ADSMAttributeDetails", "ATTRIB_ID"));
            sq.addSelectColumn(new Column("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"));
            sq.addSelectColumn(new Column("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"));

            sq.setCriteria(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"), columnNames.keySet().toArray(), 8));
            DataObject dataObj = CommonUtil.getPersistence().get(sq);
            Iterator dataItr = dataObj.getRows("ADSMAttributeDetails");
            while (dataItr.hasNext()) {
                Row row = (Row) dataItr.next();

                String columnName = (String) row.get("ATTRIB_COLUMN_NAME");
                String ldapName = (String) row.get("ATTRIB_LDAP_NAME");

                columnNameVsLDAPNameTable.put(columnName, ldapName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return columnNameVsLDAPNameTable;
    }

    /**
     * Rewrites values that name the source domain so they fit the target domain; names outside the
     * six listed, and unhandled value types, pass through unchanged. DN rewrites replace the
     * source domain's DN text, as given by DomainHandler.getDomainDNName, with the target's.
     */
    private Object replaceDomainBasedAttributeValues(String ldapName, Object object) {

        ArrayList<String> domainBasedAttributes = new ArrayList<>(Arrays.asList("memberOf", "removeMemberOf", "primaryGroupID", "userPrincipalName", "OUName", "manager"));
        if (domainBasedAttributes.contains(ldapName)) {
            switch (ldapName) {
                case "userPrincipalName":
                    if(object.toString().contains("@" + domainName)) {
                        object = object.toString().replace("@" + domainName, "");
                    } else if(object.toString().contains("@")){
                        object = object.toString().split("@")[0];
                    }
                    break;
                case "memberOf":
                case "removeMemberOf":
                    // Only lists are converted; a string value is returned as it is. Each DN is
                    // followed by ";", so two groups give "CN=G1,DC=t;CN=G2,DC=t;".
                    if (object instanceof ArrayList) {
                        String listStr = "";
                        Hashtable<String, Hashtable> forestCache = new Hashtable<>();
                        ArrayList groupList = (ArrayList) object;
                        Iterator itr = groupList.iterator();
                        while (itr.hasNext()) {
                            String groupDN = (String) itr.next();
                            if (groupDN.contains("Domain Users")) { // For default membership option
                                groupDN = groupDN.replace(DomainHandler.getDomainDNName(domainName), DomainHandler.getDomainDNName(syncDomainName));
                                listStr = listStr + groupDN + ";";
                                continue;
                            }

                            // For other groups the domain is derived from the DC= part of the DN.
                            // The trust type between that domain and the target is fetched once
                            // per default naming context within this call and cached; groups with
                            // trust type 3 keep their DN, and all others are rewritten to the
                            // target domain.
                            String groupDomain = DomainUtil.getDomainNamefromDN(groupDN.substring(groupDN.indexOf("DC=")));
                            String defNC= DomainUtil.getDefaultNamingContext(groupDomain);
                            int trustType = 0;
                            Hashtable cachedDetails = forestCache.get(defNC);
                            if(cachedDetails == null) {
                                cachedDetails = new Hashtable<>();
                                forestCache.put(defNC, cachedDetails);
                                trustType = DomainUtil.getTrustType(groupDomain, syncDomainName);
                                cachedDetails.put("trustType", trustType);
                            }

                            trustType = (Integer) cachedDetails.get("trustType");
                            if (trustType != 3) {
                                groupDN = groupDN.replace(DomainHandler.getDomainDNName(domainName), DomainHandler.getDomainDNName(syncDomainName));
                            }

                            listStr = listStr + groupDN + ";";
                        }
                        object = listStr;
                    }
                    break;
                case "primaryGroupID":
                    // Applies only when the value contains the source domain DN: after the rewrite
                    // the DN is converted to a RID string looked up in the target domain, while a
                    // value without that DN passes unchanged.
                    if (object.toString().contains(DomainHandler.getDomainDNName(domainName))) {
                        object = object.toString().replace(DomainHandler.getDomainDNName(domainName), DomainHandler.getDomainDNName(syncDomainName));
                        ArrayList domainNames = new ArrayList();
                        domainNames.add(syncDomainName);
                        object = SidTableUtil.getRidString(domainNames, object.toString());
                    }
                    break;
                case "manager":
                case "OUName":
                    object = object.toString().replace(DomainHandler.getDomainDNName(domainName), DomainHandler.getDomainDNName(syncDomainName));
                    break;
            }
        }
        return object;
    }

    /**
     * Puts one header and value pair into the vectors, replacing the value at the first matching
     * header or appending both, and returns true. It returns false without any change for an empty
     * membership, primary group or OU value, or a null userFlags value. logonHours values are
     * first converted to a bit string, and callers use the return value to decide whether to write
     * audit text.
     */
    private boolean setProcessedValueForAD(String ldapName, String ldapValue, Vector headerVector, Vector valuesVector) {
        switch (ldapName) {
            case "logonHours":
                ldapValue = getLogonHoursValue(ldapValue);
                break;
            case "memberOf":
            case "removeMemberOf":
            case "primaryGroupID":
            case "OUName":
                if(ldapValue == null || ldapValue.isEmpty()) {
                    return false;
                }
                break;
            case "userFlags":
                if(ldapValue == null) {
                    return false;
                }
                break;
        }

        // Replacing in place keeps each name once when several sources supply it, and the later
        // source wins.
        int index = headerVector.indexOf(ldapName);
        if (index != -1) {
            valuesVector.set(index, ldapValue);
        } else {
            headerVector.add(ldapName);
            valuesVector.add(ldapValue);
        }
        return true;
    }

    /**
     * Sets the password header from the macro parser's details entry for sAMAccountName, or to ""
     * when the table, the entry or its password is missing; an existing password header is
     * overwritten, so exactly one is present after this call.
     */
    private void addPasswordValue(Vector headerVector, Vector valuesVector) {
        String pwd = "";
        Hashtable<String, String> managerAndPwd = macroParser.getNameVsDetails() != null ? (Hashtable) macroParser.getNameVsDetails().get(sAMAccountName) : new Hashtable();
        if (managerAndPwd != null && managerAndPwd.get("password") != null) {
            pwd = managerAndPwd.get("password");
        }
        int index = headerVector.indexOf("password");
        if (index != -1) {
            valuesVector.set(index, pwd);
        } else {
            headerVector.add("password");
            valuesVector.add(pwd);
        }
    }

    /**
     * Syncs objectGUID and isDeleted for the target domain's users, waits for completion, then
     * queries ADSMUserGeneralDetails filtered on domain, IS_DELETED and sAMAccountName; any
     * returned row means the user exists. Exceptions from the sync or the query propagate to
     * execute's outer catch.
     */
    private boolean isUserExistsInDB(String syncDomainName) throws Exception {

        ArrayList attributeList = new ArrayList();
        attributeList.add("objectGUID");
        attributeList.add("isDeleted");// isDeleted is synced as the query below filters on IS_DELETED

        // Blocks until the sync has finished, so the query below sees current target-domain data;
        // this makes the existence check the slowest step of execute.
        ADSyncUtil.runSyncAndWaitForCompletion(syncDomainName, "USER_REPORTS", attributeList, true);
        String tableName = "ADSMUserGeneralDetails";
        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
        sq.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "UNIQUE_ID"));
        Criteria criteria = new Criteria(new Column(tableName, "DOMAIN_NAME"), syncDomainName, 0);
        criteria = criteria.and(new Criteria(new Column(tableName, "IS_DELETED"), new Integer(1), 0));
        criteria = criteria.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "SAM_ACCOUNT_NAME"), sAMAccountName, 0));
        sq.setCriteria(criteria);
        DataObject dataObj = CommonUtil.getPersistence().get(sq);
        return !dataObj.isEmpty() ? true : false;
    }

    /**
     * Returns LAYOUT_NAME of the FcLayout row with this ID; callers treat the result as a resource
     * key.
     */
    private String getTemplateName(Long layoutID) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("FcLayout", "LAYOUT_ID"), layoutID, 0);
        DataObject dataObj = CommonUtil.getPersistence().get("FcLayout", crit);
        Row row = dataObj.getFirstRow("FcLayout");
        return (String) row.get("LAYOUT_NAME");
    }

    /**
     * Finds the layout named by the default-template key in the given category and returns its ID;
     * returns 0 when nothing matches, the result is empty, or the query throws.
     */
    private Long getSystemTemplateLayoutId(long templateCategoryId) {
        Long id = 0L;
        try {
            Criteria criteria = new Criteria(Column.getColumn("Fclayout", "LAYOUT_NAME"), "admp.mgmt.fc_layout.template_name_default_template", 0);
            criteria = criteria.and(new Criteria(Column.getColumn("Fclayout", "TEMPLATE_CATEGORY_ID"), Long.valueOf(templateCategoryId), 0));
            DataObject dataObject = CommonUtil.getPersistence().get("Fclayout", criteria);
            if (dataObject != null && !dataObject.isEmpty()) {
                Row firstRow = dataObject.getFirstRow("Fclayout");
                id = (Long) firstRow.get("LAYOUT_ID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Turns a 42-character hex logonHours value into a 168-character string of "0" and "1", then
     * rotates it by the negated helpdesk time zone bias. The value needs at least 42 characters,
     * or charAt throws.
     */
    private String getLogonHoursValue(String ldapValue) {
        String adValue = ldapValue.toString();
        int timeZoneBias = HelpdeskUtil.getHDTTimeZoneBias(loginId) * -1;

        int[] hours = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24};
        int[] dayByte = {1, 0, 3, 2, 5, 4, 7, 6, 9, 8, 11, 10, 13, 12, 15, 14, 17, 16, 19, 18, 21, 20, 23, 22, 25, 24, 27, 26, 29, 28, 31, 30, 33, 32, 35, 34, 37, 36, 39, 38, 41, 40};

        int[] byteArray = new int[42];
        int bytes = 0;

        // Characters are read in swapped pairs, positions 1,0,3,2 and so on, so each byte's low
        // nibble comes before its high nibble: for "a1" the nibbles read are 1, then a.
        for (int p = 0; p < dayByte.length; p++) {
            char c = adValue.charAt(dayByte[bytes++]);
            int t = Character.digit(c, 16);
            byteArray[p] = t;
        }

        StringBuilder binaryBuilder = new StringBuilder();
        String binaryString = "";
        String leftString = "";
        String rightString = "";
        String tempString = "";
        int totalBits = 168;
        int indexPosition = 0;

        for (int q = 0; q < dayByte.length; q++) {
            // Each nibble becomes four binary digits, reversed so the lowest bit comes first: 1
            // gives "0001" and then "1000", 10 gives "1010" and then "0101". Together "10000101"
            // is one byte's bits, lowest first.
            StringBuffer tempBuffer = new StringBuffer("000");
            tempBuffer.append(Integer.toString(byteArray[q], 2));
            tempBuffer = tempBuffer.delete(0, tempBuffer.length() - 4);
            tempString = tempBuffer.reverse().toString();
            binaryBuilder.append(tempString);
        }
        binaryString = binaryBuilder.toString();
        // Rotation to the left, counted in bit positions: a bias of 5 moves the first five bits to
        // the end, a bias of -3 gives 165 and moves the last three bits to the front, and 0 leaves
        // the string as it is.
        if (timeZoneBias > 0) {
            indexPosition = timeZoneBias;
        } else if (timeZoneBias < 0) {
            indexPosition = totalBits + timeZoneBias;
        }

        if (indexPosition != 0) {
            leftString = binaryString.substring(indexPosition);
            rightString = binaryString.substring(0, indexPosition);
            binaryBuilder = new StringBuilder();
            binaryBuilder.append(leftString);
            binaryBuilder.append(rightString);
            binaryString = binaryBuilder.toString();
        }
        ldapValue = binaryString;
        return ldapValue;
    }

    /**
     * Loads the LDAP names of ADSMIntegrationLDAPAttribs rows filtered on LDAP_NAME, OBJECT_ID 1
     * and AUTOMATION_CATEGORY 18, and rebuilds syncUserAllAttribIDVsLDAPNamesTable from the same
     * rows. The six fixed IDs are then added to both, so a name already returned by the query may
     * appear twice in the list, which the contains checks in the fill methods do not notice.
     */
    private List<Object> getSyncUserAllLDAPNamesList() throws Exception {
        List<Object> LDAPNamesList = new ArrayList<>();
        syncUserAllAttribIDVsLDAPNamesTable = new Hashtable<>();
        String tableName = "ADSMIntegrationLDAPAttribs";
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMIntegrationLDAPAttribs"));
        Criteria criteria = new Criteria(Column.getColumn("ADSMIntegrationLDAPAttribs", "LDAP_NAME"), null, 1);
        criteria = criteria.and(new Criteria(Column.getColumn("ADSMIntegrationLDAPAttribs", "OBJECT_ID"), Integer.valueOf(1), 0));
        criteria = criteria.and(new Criteria(Column.getColumn("ADSMIntegrationLDAPAttribs", "AUTOMATION_CATEGORY"), 18L, 0));
        
        query.setCriteria(criteria);
        query.addSelectColumn(Column.getColumn(null, "*"));
        DataObject dataObject = CommonUtil.getPersistence().get(query);
        Iterator itr = dataObject.getRows(tableName);
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            LDAPNamesList.add(row.get("LDAP_NAME"));
            syncUserAllAttribIDVsLDAPNamesTable.put(row.get("ATTRIB_ID").toString(), row.get("LDAP_NAME").toString());
        }
        // attributes handled separately that are always available for sync
        syncUserAllAttribIDVsLDAPNamesTable.put("1005", "userPrincipalName");
        LDAPNamesList.add("userPrincipalName");
        syncUserAllAttribIDVsLDAPNamesTable.put("1006", "sAMAccountName");
        LDAPNamesList.add("sAMAccountName");
        syncUserAllAttribIDVsLDAPNamesTable.put("1023", "primaryGroupID");
        LDAPNamesList.add("primaryGroupID");
        syncUserAllAttribIDVsLDAPNamesTable.put("1047", "password");
        LDAPNamesList.add("password");
        syncUserAllAttribIDVsLDAPNamesTable.put("1045", "userFlags");
        LDAPNamesList.add("userFlags");
        // pwdLastSet is allowed for sync but is not forced into either selection.
        syncUserAllAttribIDVsLDAPNamesTable.put("1038", "pwdLastSet");
        LDAPNamesList.add("pwdLastSet");

        return LDAPNamesList;
    }

    /**
     * Maps each selected ID, by its string form, to its LDAP name in
     * syncUserAllAttribIDVsLDAPNamesTable, dropping IDs without an entry and keeping the input
     * order. Example: ["1005", 1023, "999"] gives ["userPrincipalName", "primaryGroupID"] when 999
     * has no entry.
     */
    private List<Object> getSelectedLDAPNames(List<Object> selectedAttributeIdList) {
        List<Object> selectedLDAPNamesList = new ArrayList<>();

        for (Object attributeId : selectedAttributeIdList) {
            if (syncUserAllAttribIDVsLDAPNamesTable.containsKey(attributeId.toString())) {
                selectedLDAPNamesList.add(syncUserAllAttribIDVsLDAPNamesTable.get(attributeId.toString()));
            }
        }
        return selectedLDAPNamesList;
    }
}
