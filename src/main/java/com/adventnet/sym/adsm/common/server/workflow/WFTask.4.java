/*
 * Holds the state of one workflow request task and answers view queries about it: its result
 * count, whether any of its objects failed, its input details and the attribute columns to show.
 * Nearly every method first branches on requestActionId. Object creation and modification actions
 * (users, bulk users, groups, contacts, computers, CSV template modify) take one path and the rest
 * take another. Within each path, isCVCRequest and isReqMonitorFlow decide whether data is looked
 * up by reqCVCDataId, reqMonitorTaskId or requestId. Lookups are delegated to WorkFlowCommit,
 * WorkFlow and WorkFlowUtil, and counts and the failure flag are also cached in fields. The fields
 * must be set before any query, because requestActionId starts out null.
 */
package com.adventnet.sym.adsm.common.server.workflow;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

public class WFTask {
    /**
     * Action type identifier that every branching method compares against WorkFlowUtil constants;
     * while it is null, the first equals or compareTo call throws NullPointerException.
     */
    Long requestActionId = null;
    /**
     * Key for task rows in the request monitor tables; deleteTask removes rows by this id, and
     * monitor-flow lookups use it.
     */
    Long reqMonitorTaskId = 1L;
    Long scheduleId = 0L;
    String reqActionName = "";
    String reqActionInputValue = "";
    /**
     * Upper bound on the number of columns getUserDetailsResultAttribList picks for the result
     * view.
     */
    public static final Integer VIEW_COLUMNS_COUNT = 4;
    ArrayList<AdmpInput> inputList = new ArrayList<AdmpInput>();
    /**
     * Every getReqActionResultCount variant overwrites this field, so it holds the count from the
     * most recent call.
     */
    Long reqActionResultCount = null;
    Long reqActionAccessedCount = null;
    String subCategoryName = "";
    Integer reportSubcategory = null;
    Boolean isCVCRequest = false;
    /**
     * Null until hasFailedTasks() runs and sets it to true or false.
     */
    Boolean hasFailedTasks;
    Long reqCVCDataId = null;
    AdventNetResourceBundle rb = null;
    /**
     * True selects lookups keyed by reqMonitorTaskId; false selects lookups keyed by requestId.
     */
    private boolean isReqMonitorFlow = true;
    private Long requestId = 1L;
    private String domainName = "";

    public HashMap getRequestUserCreationDetails() {
        HashMap resultMap = null;

        // In the monitor flow, object creation and modification actions read task-level creation
        // records and other actions use a different per-task lookup. Outside the monitor flow, the
        // details come from the request id alone.
        if (isReqMonitorFlow) {
            if (requestActionId.equals(WorkFlowUtil.CREATE_USER_ACTION_ID) || requestActionId.equals(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID)
                    || requestActionId.equals(WorkFlowUtil.CREATE_GROUP_ACTION_ID)
                    || requestActionId.equals(WorkFlowUtil.CREATE_CONTACT_ACTION_ID)
                    || requestActionId.equals(WorkFlowUtil.MODIFY_USER_ACTION_ID)
                    || requestActionId.equals(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID)
                    || requestActionId.equals(WorkFlowUtil.MODIFY_GROUP_ACTION_ID)
                    || requestActionId.equals(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE)) {
                resultMap = WorkFlowCommit.getReqTaskUserCreationDetails(reqMonitorTaskId);
            } else {
                resultMap = WorkFlowCommit.getUserCreationDetails(reqMonitorTaskId);
            }
        } else {
            resultMap = WorkFlowCommit.getRequestUserCreationDetails(requestId);
        }
        return resultMap;
    }

    /**
     * Deletes the ADSMReqMonitorTask rows selected by a criteria on REQ_MONITOR_TASK_ID and
     * reqMonitorTaskId; any persistence failure propagates to the caller.
     */
    public void deleteTask() throws Exception {
        System.out.println("Going to delete the task : " + requestActionId);
        Criteria criteria = new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASK_ID"),
                reqMonitorTaskId, 0);
        CommonUtil.getPersistence().delete(criteria);
    }

    /**
     * Builds a fresh map on each call from the current field values, so it reflects the task state
     * at the moment of the call.
     */
    public HashMap getTaskInputDetailsMap() {
        HashMap inputDetails = new HashMap<>();
        inputDetails.put("REQUEST_ACTION", requestActionId);
        inputDetails.put("WF_ACTION_NAME", reqActionName);
        inputDetails.put("SUB_CATEGORY_NAME", subCategoryName);
        inputDetails.put("SUB_CATEGORY", reportSubcategory);
        inputDetails.put("MultipleInputs", getInputList());
        inputDetails.put("REPORT_ID", getReportId());
        inputDetails.put("SCHEDULE_ID", scheduleId);
        inputDetails.put("DOMAIN_NAME", domainName);
        return inputDetails;
    }

    /**
     * Computes and caches the count without any login filter. Object creation and modification
     * actions count the objects they touched. Every other action counts CVC property rows, monitor
     * task rows or request result rows, and isCVCRequest is checked first, so it wins over
     * isReqMonitorFlow.
     */
    public Long getReqActionResultCount() {
        if ((requestActionId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) != 0)
                && (requestActionId.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) != 0)
                && (requestActionId.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) != 0)
                && (requestActionId.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) != 0)
                && (requestActionId.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID) != 0)
                && (requestActionId.compareTo(WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID) != 0)
                && (requestActionId.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID) != 0)
                && (requestActionId.compareTo(WorkFlowUtil.MODIFY_GROUP_ACTION_ID) != 0)
                && (requestActionId.compareTo(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE) != 0)) {
            if (isCVCRequest) {
                ArrayList resultList = WorkFlowUtil.getCVCPropList(reqCVCDataId, reqMonitorTaskId, reportSubcategory,
                        rb);
                reqActionResultCount = (long) resultList.size();
            } else if (isReqMonitorFlow) {
                // The count passes through intValue before it is widened back to long, so it is
                // limited to the int range.
                reqActionResultCount = (long) WorkFlow.getViewReqMonitorTaskCount(reqMonitorTaskId).intValue();
            } else {
                reqActionResultCount = (long) WorkFlow.getViewReqResultCount(requestId).intValue();
            }
        } else {
            reqActionResultCount = getCreateUserTaskObjectCount();
        }
        return reqActionResultCount;
    }

    /**
     * Counts failures and caches the answer in hasFailedTasks. This exclusion list has only seven
     * actions, so MODIFY_GROUP and MODIFY_USERS_BY_CSV_WITH_TEMPLATE take the generic branch here,
     * although the result count treats them as object actions. In the generic branch, a CVC
     * request counts failures only for add or remove folder permission. A non-CVC request outside
     * the monitor flow is never counted, so it leaves count at zero and returns false.
     */
    public boolean hasFailedTasks() {
        long count = 0L;
        if ((requestActionId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) != 0)
                && (requestActionId.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) != 0)
                && (requestActionId.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) != 0)
                && (requestActionId.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) != 0)
                && (requestActionId.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID) != 0)
                && (requestActionId.compareTo(WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID) != 0)
                && (requestActionId.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID) != 0)) {
            if (isCVCRequest) {
                if ((requestActionId.compareTo(WorkFlowUtil.ADD_FOLDER_PERMISSION_ACTION_ID) == 0)
                        || (requestActionId.compareTo(WorkFlowUtil.REMOVE_FOLDER_PERMISSION_ACTION_ID) == 0)) {
                    count = WorkFlowUtil.getFailedCVCFolderPermissionTaskCount(reqCVCDataId);
                }
            } else if (isReqMonitorFlow) {
                count = WorkFlow.getViewReqMonitorTaskFailureCount(reqMonitorTaskId).intValue();
            }
        } else {
            // Object actions pass both ids and the flow flag, so the failed-object lookup can
            // choose its own key.
            count = WorkFlowUtil.getCreateUserTaskFailedObjectCount(isReqMonitorFlow, reqMonitorTaskId, requestId,
                    requestActionId);
        }
        if (count == 0L) {
            hasFailedTasks = false;
        } else {
            hasFailedTasks = true;
        }
        // A task whose action name matches this resource key, ignoring case, always reports no
        // failures whatever the count.
        if (reqActionName.equalsIgnoreCase("admp.workflow.createrequest.advanced_management")) {
            hasFailedTasks = false;
        }
        return hasFailedTasks;
    }

    /**
     * Shorthand for the per-login count with self-certification prevention turned off.
     */
    public Long getReqActionResultCount(Long loginId) {
        return getReqActionResultCount(loginId, false);
    }

    /**
     * Count as seen by one login; the admin login skips filtering. Non-admin logins get object
     * counts restricted to the login, CVC add-folder-permission rows restricted to the login and
     * request, or monitor task rows filtered by login and preventSelfCert. loginId must be
     * non-null, because equals is called on it first.
     */
    public Long getReqActionResultCount(Long loginId, boolean preventSelfCert) {
        if (loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) {
            return getReqActionResultCount();
        } else if ((requestActionId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0)
                || (requestActionId.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) == 0)
                || (requestActionId.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) == 0)
                || (requestActionId.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) == 0)
                || (requestActionId.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID) == 0)
                || (requestActionId.compareTo(WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID) == 0)
                || (requestActionId.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID) == 0)
                || (requestActionId.compareTo(WorkFlowUtil.MODIFY_GROUP_ACTION_ID) == 0)
                || (requestActionId.compareTo(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE) == 0)) {
            this.reqActionResultCount = getCreateUserTaskObjectCount(loginId);
        } else if (isCVCRequest && requestActionId.equals(WorkFlowUtil.ADD_FOLDER_PERMISSION_ACTION_ID)) {
            ArrayList resultList = WorkFlowUtil.getCVCPropList(reqCVCDataId, reqMonitorTaskId, reportSubcategory,
                    rb, loginId, requestId);
            this.reqActionResultCount = (long) resultList.size();
        } else if (isCVCRequest) {
            // The return value is discarded; the call runs for its side effect of storing the
            // count without a login filter in reqActionResultCount, which this method then
            // returns.
            this.getReqActionResultCount();
        } else if (isReqMonitorFlow) {
            this.reqActionResultCount
                    = (long) WorkFlow.getViewReqMonitorTaskCount(requestId, reqMonitorTaskId, loginId, preventSelfCert).intValue();
        } else {
            // Requests outside the monitor flow are not filtered by login; the count without a
            // login filter is stored and returned.
            this.getReqActionResultCount();
        }
        return this.reqActionResultCount;
    }

    public String getReqActionInputValue() {
        return reqActionInputValue;
    }

    public void setReqActionResultCount(Long reqActionResultCount) {
        this.reqActionResultCount = reqActionResultCount;
    }

    public void setreqActionAccessedCount(Long reqActionAccessedCount) {
        this.reqActionAccessedCount = reqActionAccessedCount;
    }

    /**
     * Reads USER_CREATION_ID from the map chosen by getRequestUserCreationDetails; the cast
     * expects a Long, and a null map throws NullPointerException.
     */
    public Long getUserCreationId() {
        HashMap resultMap = this.getRequestUserCreationDetails();
        Long userCreationID = (Long) resultMap.get("USER_CREATION_ID");
        return userCreationID;
    }

    /**
     * Returns attribute table rows for the attributes the task shows. Create and bulk create read
     * the input named attributeListString, a semicolon-separated list of attribute ids. CSV
     * template modify merges two JSON arrays of LDAP names, and all other actions use a
     * totalAttributes option.
     */
    public ArrayList<Hashtable> getUserDetailsAttribList() {
        String attributeListString = "";
        if (requestActionId.equals(WorkFlowUtil.CREATE_USER_ACTION_ID)
                || requestActionId.equals(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID)) {
            for (AdmpInput admpInput : this.getInputList()) {
                if (admpInput.getName().equalsIgnoreCase("attributeListString")) {
                    attributeListString = admpInput.getValue();
                    break;
                }
            }
        } else if (requestActionId.equals(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE)) {
            // The set drops names that appear in both allLdapNames and searchCritLdapNames, and
            // its iteration order need not follow the input order.
            Set<String> attributes = new HashSet<>();
            for (AdmpInput admpInput : this.getInputList()) {
                if (admpInput.getName().equalsIgnoreCase("allLdapNames")) {
                    if (StringUtils.isNotBlank(admpInput.getValue())) {
                        attributes.addAll(FcJSONUtility.getJsonArrayAsList(new JSONArray(admpInput.getValue())));
                    }
                } else if (admpInput.getName().equalsIgnoreCase("searchCritLdapNames")) {
                    if (StringUtils.isNotBlank(admpInput.getValue())) {
                        attributes.addAll(FcJSONUtility.getJsonArrayAsList(new JSONArray(admpInput.getValue())));
                    }
                }
            }
            // Set.toString gives bracketed, comma-separated text such as [mail, cn], which is
            // handed to the JSONArray parse below.
            attributeListString = attributes.toString();
        } else {
            // The break leaves only the inner loop, so when several inputs carry totalAttributes
            // the last one found wins.
            for (AdmpInput admpInput : inputList) {
                for (FcOption fcoption :admpInput.getMultipleInput()) {
                    if (fcoption.getLabel().equalsIgnoreCase("totalAttributes")) {
                        attributeListString = fcoption.getValue();
                        break;
                    }
                }
            }
        }
        // CSV template attributes are LDAP names rather than ids, so they are resolved by name; a
        // blank string or a null array gives an empty list instead of reaching the id path.
        if (requestActionId.equals(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE)) {
            if (StringUtils.isNotBlank(attributeListString)) {
                String[] attribNamesList = FcJSONUtility.getStringArray(new JSONArray(attributeListString));
                if (attribNamesList != null) {
                    return AddUserHandler.getInstance().getAttributeTableMap(attribNamesList, Boolean.TRUE);
                }
            }
            return new ArrayList<>();
        }
        // Example: "12;15;30" becomes ids 12, 15 and 30. An empty string splits into one empty
        // element, so Integer.parseInt throws NumberFormatException when no attribute string was
        // found; any non-numeric element throws the same way.
        String[] attribList = attributeListString.split(";");
        int[] attribIdList = new int[attribList.length];
        for (int i = 0; i < attribList.length; i++) {
            attribIdList[i] = Integer.parseInt(attribList[i]);
        }
        return AddUserHandler.getInstance().getAttributeTableMap(attribIdList);
    }

    /**
     * Builds label and value rows that describe the task's inputs for display; the rb parameter
     * shadows the field of the same name. Any exception is swallowed, including an empty inputList
     * or a missing resource key, and the rows added so far are returned, possibly none.
     */
    public ArrayList<AdmpInput> getUserDetailsInputs(AdventNetResourceBundle rb) {
        ArrayList<AdmpInput> taskInputDetails = new ArrayList<AdmpInput>();
        AdmpInput admpInputs;
        try {
            // The map is fetched before the action check, so a failure in this lookup also ends
            // with an empty list, even for actions that do not use it.
            HashMap resultMap = getRequestUserCreationDetails();

            if ((requestActionId.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) != 0)
                    && (requestActionId.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID) != 0)
                    && (requestActionId.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) != 0)
                    && (requestActionId.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) != 0)
                    && (requestActionId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) != 0)
                    && (requestActionId.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID) != 0)
                    && (requestActionId.compareTo(WorkFlowUtil.MODIFY_GROUP_ACTION_ID) != 0)
                    && (requestActionId.compareTo(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE) != 0)) {
                // Non-object actions show the options of the first input only.
                taskInputDetails = TaskInputsUtil.getModifyUserAttribInput(inputList.get(0).getMultipleInput(), rb);
            } else {
                // This local shadows the domainName field, and its value comes from the creation
                // details rather than from the task.
                String domainName = (String) resultMap.get("DOMAIN_NAME");
                String containerName = (String) resultMap.get("CONTAINER_NAME");
                String templateName = (String) resultMap.get("TEMPLATE_NAME");

                // Template names are stored as resource keys and localized here; a null name shows
                // the no-template-selected text instead.
                if (templateName == null) {
                    templateName = rb.getString("admp.workflow.viewrequest.user_request_no_template_selected");
                } else {
                    templateName = rb.getString(templateName);
                }

                // Example: containerName Users and domainName example.local give the value
                // Users(example.local); a null part shows as the text null.
                admpInputs = new AdmpInput(rb.getString("admp.workflow.requests.text.container"), containerName + "(" + domainName + ")", false);
                taskInputDetails.add(admpInputs);

                admpInputs = new AdmpInput(rb.getString("admp.workflow.requests.text.template"), templateName, false);
                taskInputDetails.add(admpInputs);
            }
        } catch (Exception e) {

        }
        return taskInputDetails;
    }

    /**
     * Picks the status columns for a task's result view. Create user, bulk create user and modify
     * user use statusProp, and group, contact and computer actions use their own fixed arrays. CSV
     * template modify and all other actions build up to VIEW_COLUMNS_COUNT names from the task's
     * attributes, key names first.
     */
    public String[] getUserDetailsResultAttribList() {
        String[] resultAttribList = null;
        if ((requestActionId.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) != 0) && (requestActionId.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID) != 0)) {
            if ((requestActionId.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) == 0) || (requestActionId.compareTo(WorkFlowUtil.MODIFY_GROUP_ACTION_ID) == 0)) {
                resultAttribList = UserMgmtUtil.groupStatusProp;
            } else if (requestActionId.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) == 0) {
                resultAttribList = UserMgmtUtil.contactStatusProp;
            } else if (requestActionId.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID) == 0) {
                resultAttribList = UserMgmtUtil.computerStatusProp;
            } else if (requestActionId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0) {
                resultAttribList = UserMgmtUtil.statusProp;
            } else if (requestActionId.compareTo(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE) == 0) {
                try {
                    ArrayList<String> attribArrayList = new ArrayList<>();
                    // Only the first allLdapNames input is read; its value must be a JSON array of
                    // strings, or parsing fails into the catch below.
                    for(AdmpInput admpInput : this.inputList) {
                        if (admpInput.getName().equalsIgnoreCase("allLdapNames")) {
                            JSONArray attribArray = new JSONArray(admpInput.getValue());
                            for (int i = 0; i < attribArray.length(); i++) {
                                attribArrayList.add((String) attribArray.getString(i));
                            }
                            break;
                        }
                    }

                    ArrayList<String> resultLdapNameList = new ArrayList<String>();
                    // Scans attributes in input order and keeps those listed as key LDAP names
                    // until VIEW_COLUMNS_COUNT are taken. Example: for input [A, B, C] where only
                    // B is a key name, this pass yields [B] and the fill pass below yields [B, A,
                    // C].
                    for(String str:attribArrayList) {
                        for(int i=0; i<AutomationConstants.keyLdapNames.length; i++) {
                            if(str.equalsIgnoreCase(AutomationConstants.keyLdapNames[i])) {
                                // distinguishedName is not shown as a key column
                                if (!str.equalsIgnoreCase("distinguishedName"))
                                    resultLdapNameList.add(str);
                                // This break only leaves the inner loop; the matching size check
                                // right after it stops the outer loop.
                                if(resultLdapNameList.size() == VIEW_COLUMNS_COUNT) {
                                    break;
                                }
                            }
                        }
                        if(resultLdapNameList.size() == VIEW_COLUMNS_COUNT) {
                            break;
                        }
                    }


                    // Fills the remaining slots with non-key attributes in input order. The
                    // contains check only prevents duplicates, so distinguishedName can still be
                    // added here.
                    if(resultLdapNameList.size() < VIEW_COLUMNS_COUNT) {
                        for(String str:attribArrayList) {
                            if(!resultLdapNameList.contains(str)) {
                                resultLdapNameList.add(str);
                            }
                            if(resultLdapNameList.size() == VIEW_COLUMNS_COUNT) {
                                break;
                            }
                        }
                    }
                    resultAttribList = resultLdapNameList.toArray(new String[resultLdapNameList.size()]);
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                    e.printStackTrace();
                }
            } else {
                String totalAttributeList = "";
                String[] totalAttributesList;

                // totalAttributeList carries over between inputs: a later totalAttributes option
                // overwrites it, while validSelected is consulted only while it is still empty.
                for (AdmpInput admpInput : inputList) {
                    for (FcOption fcoption : admpInput.getMultipleInput()) {
                        if (fcoption.getLabel().equalsIgnoreCase("totalAttributes")) {
                            totalAttributeList = fcoption.getValue();
                        }
                    }
                    if(totalAttributeList.equals("")){
                        for(FcOption fcoption : admpInput.getMultipleInput()) {
                            if(fcoption.getLabel().equalsIgnoreCase("validSelected")){
                                totalAttributeList = fcoption.getValue();
                            }
                        }
                    }
                }
                // The semicolon-separated ids are mapped to their ATTRIB_COLUMN_NAME values before
                // key column matching.
                totalAttributesList = totalAttributeList.split(";");
                ArrayList<String> attributeList = ReportAttributesUtil.getAttributeNameList(totalAttributesList, "ATTRIB_COLUMN_NAME");

                ArrayList<String> resultLdapNameList = new ArrayList<String>();
                // Same selection as the CSV path, but matched against keyColumnNames and with no
                // name excluded.
                for(String str:attributeList) {
                    for(int i=0; i<AutomationConstants.keyColumnNames.length; i++) {
                        if(str.equalsIgnoreCase(AutomationConstants.keyColumnNames[i])) {
                            resultLdapNameList.add(str);
                            if(resultLdapNameList.size() == VIEW_COLUMNS_COUNT) {
                                break;
                            }
                        }
                    }
                    if(resultLdapNameList.size() == VIEW_COLUMNS_COUNT) {
                        break;
                    }
                }

                if(resultLdapNameList.size() < VIEW_COLUMNS_COUNT) {
                    for(String str:attributeList) {
                        if(!resultLdapNameList.contains(str)) {
                            resultLdapNameList.add(str);
                        }
                        if(resultLdapNameList.size() == VIEW_COLUMNS_COUNT) {
                            break;
                        }
                    }
                }
                resultAttribList = resultLdapNameList.toArray(new String[resultLdapNameList.size()]);
            }
        } else {
            // Create user and bulk create user tasks always use statusProp.
            resultAttribList = UserMgmtUtil.statusProp;
        }
        return resultAttribList;
    }
}
