/*
 * Fills the macros of a workflow notification (see WFNotificationUtil) with the values of one
 * request: its id, subject, requester, workflow status, actions, domain, priority and creation
 * time. init receives requestId, triggerId, adsmWorkFlowStatusID, domainName, audit_info,
 * storageDir and the execution flags; the values are read once, when the first content is parsed.
 * Workflow notifications go to technicians, so the object user and manager recipients are left
 * as the caller gave them.
 */
package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationMacro;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class WFNotificationMacro implements NotificationMacro {

    private static Logger out = Logger.getLogger("WFLogger");

    /**
     * Starts as an empty table, so the getters that read from it return null before init rather
     * than failing.
     */
    private Hashtable ids = new Hashtable();
    private Long requestId = null;
    private Integer notifyType = null;
    /**
     * Cached by getActionDetails on its first call and never refreshed.
     */
    private HashMap actionDetails = null;
    /**
     * Stays null until the first macro parse. It is then built once and reused by every later
     * parse and by getObjectProperties.
     */
    private HashMap<String, String> macroValues = null;

    /**
     * The request-monitor tasks of a request with their action and inputs.
     */
    public static ArrayList<HashMap> getRequestActionDetails(Long requestId) {
        // Reads the request-monitor tasks, unlike the two-argument form, which reads the older
        // action detail rows through TaskInputsUtil.
        return WorkFlow.getTaskAndInputDetails(requestId);
    }

    /**
     * The actions of a request outside the request monitor, their names localized.
     */
    public static ArrayList<HashMap> getRequestActionDetails(Long requestId, AdventNetResourceBundle rb) {
        return getRequestActionDetails(requestId, TaskInputsUtil.getRequestActionDetails(requestId), rb);
    }

    /**
     * The given task details with ACTION_NAME holding each action's localized name.
     */
    public static ArrayList<HashMap> getRequestActionDetails(Long requestId, ArrayList<HashMap> taskDetails, AdventNetResourceBundle rb) {
        ArrayList<HashMap> actions = new ArrayList<HashMap>();
        for (HashMap task : taskDetails) {
            // Each task is copied, so adding ACTION_NAME leaves the caller's maps unchanged. Tasks
            // without WF_ACTION_NAME are kept but get no ACTION_NAME.
            HashMap action = new HashMap(task);
            if (task.get("WF_ACTION_NAME") != null) {
                action.put("ACTION_NAME", rb.getString((String) task.get("WF_ACTION_NAME")));
            }
            actions.add(action);
        }
        return actions;
    }

    @Override
    public void init(Hashtable hashtable) {
        // The whole table is replaced by the caller's table, and requestId must be a Long there.
        // Cached macro values are not cleared here, so a second init on the same instance keeps
        // the first request's macro values.
        this.ids = hashtable;
        this.requestId = (Long) hashtable.get("requestId");
    }

    /**
     * Synchronized so concurrent parses build the map only once. The resource bundle of the first
     * call fixes the localized text for all later calls. After an exception the map stays
     * non-null, possibly partly filled, and is not rebuilt.
     */
    private synchronized HashMap<String, String> getMacroValues(AdventNetResourceBundle rb) {
        if (macroValues == null) {
            macroValues = new HashMap<String, String>();
            try {
                WFViewRequest request = new WFViewRequest(requestId, rb);
                Object statusId = ids.get("adsmWorkFlowStatusID");
                // A status passed to init wins over the request's current status; for example, a
                // value "3" passed to init is parsed to 3.
                Integer workflowStatus = statusId == null ? request.getWorkflowStatus() : Integer.valueOf(statusId.toString());
                StringBuilder actions = new StringBuilder();
                // Action names are joined with ", ": two tasks named Reset Password and Unlock
                // give "Reset Password, Unlock". A task without a name adds an empty entry.
                for (HashMap action : getRequestActionDetails(requestId, WorkFlow.getTaskAndInputDetails(requestId), rb)) {
                    actions.append(actions.length() == 0 ? "" : ", ").append(action.get("ACTION_NAME") == null ? "" : action.get("ACTION_NAME"));
                }
                HashMap details = WorkFlow.getRequestDetails(requestId, null);
                macroValues.put(WFNotificationUtil.REQUEST_ID_MACRO, String.valueOf(requestId));
                macroValues.put(WFNotificationUtil.SUBJECT_MACRO, request.getSubject());
                macroValues.put(WFNotificationUtil.REQUESTER_MACRO, WorkFlowUtil.getFullName((Long) details.get("requestor_id")));
                macroValues.put(WFNotificationUtil.STATUS_MACRO, rb.getString(WorkFlowUtil.getWorkflowStatusKey(workflowStatus)));
                macroValues.put(WFNotificationUtil.ACTION_MACRO, actions.toString());
                // A domain name passed to init wins over the request's own domain. When neither
                // exists, an empty string is used.
                macroValues.put(WFNotificationUtil.DOMAIN_MACRO, ids.get("domainName") != null ? (String) ids.get("domainName") : (request.getDomainName() == null ? "" : request.getDomainName()));
                // A missing priority becomes the text "null", since String.valueOf turns a null
                // object into that string.
                macroValues.put(WFNotificationUtil.PRIORITY_MACRO, String.valueOf(details.get("priority")));
                // The creation time is null when the request row is missing.
                macroValues.put(WFNotificationUtil.CREATED_TIME_MACRO, WorkFlowUtil.getTimeString(getCreationTime()));
            } catch (Exception e) {
                out.log(Level.WARNING, "Unable to read the macro values of request " + requestId, e);
            }
        }
        return macroValues;
    }

    private Long getCreationTime() throws Exception {
        DataObject dataObject = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().get("ADSMRequests",
                new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("ADSMRequests", "REQUEST_ID"), requestId, 0));
        // Returns null when no ADSMRequests row matches the request id.
        return dataObject.isEmpty() ? null : (Long) dataObject.getFirstValue("ADSMRequests", "CREATION_TIME");
    }

    private String replaceMacros(String content, AdventNetResourceBundle rb) {
        if (content == null) {
            return null;
        }
        for (java.util.Map.Entry<String, String> macro : getMacroValues(rb).entrySet()) {
            // Each %KEY% token is replaced by its value, with null values becoming empty text.
            // Tokens that have no macro entry are left in the content as written.
            content = content.replace("%" + macro.getKey() + "%", macro.getValue() == null ? "" : macro.getValue());
        }
        return content;
    }

    @Override
    public String parseMacroForAdmin(String content, AdventNetResourceBundle resourceBundle, Long customerId, HashSet<String> emailIds, boolean copyUserDetails) {
        // Admin content only gets its macros replaced; the recipient, customer and copy arguments
        // are not read.
        return replaceMacros(content, resourceBundle);
    }

    @Override
    public String parseMacroForAdmin(String content, AdventNetResourceBundle resourceBundle, Long customerId, HashSet<String> emailIds, boolean copyUserDetails, ArrayList<Long> objectIds) {
        return replaceMacros(content, resourceBundle);
    }

    @Override
    public String parseMacroForAdminWithTable(AdventNetResourceBundle resourceBundle, Long customerId, ArrayList<String> macroNames, ArrayList<Long> objectIds, ArrayList<String> resultArrayList) {
        // Table forms of the content produce an empty string for workflow notifications.
        return "";
    }

    @Override
    public String parseMacroForManagerWithTable(AdventNetResourceBundle resourceBundle, Long customerId, ArrayList<String> macroNames, ArrayList<String> fieldNames, ArrayList<Long> objectIds, ArrayList<String> managerNames) {
        return "";
    }

    @Override
    public void parseMacroUserNotificationMaildIds(JSONObject mailDetails, Long customerId) {
    }

    @Override
    public void parseMacroUserNotificationMaildIds(JSONObject mailDetails, Long customerId, ArrayList<Long> objectIds) {
    }

    @Override
    public void parseMacroManagerNotificationMaildIds(JSONObject mailDetails, Hashtable<String, ArrayList<String>> managerMailIds, Long customerId, ArrayList<String> fieldNames) {
    }

    @Override
    public void parseMacroManagerMaildIds(JSONObject mailDetails, Hashtable<String, ArrayList<String>> managerToMailIds, AdventNetResourceBundle resourceBundle, Long customerId, HashSet<String> emailIds, ArrayList<String> fieldNames) {
    }

    private JSONObject parseMail(String content, String subject, AdventNetResourceBundle resourceBundle, JSONObject mailDetails) {
        // The caller's mail object is filled in place when given, otherwise a new one is made. A
        // null subject makes org.json drop the subject key.
        JSONObject mail = mailDetails == null ? new JSONObject() : mailDetails;
        mail.put("subject", replaceMacros(subject, resourceBundle));
        mail.put("content", replaceMacros(content, resourceBundle));
        return mail;
    }

    @Override
    public JSONObject parseMacroForUserNotification(String content, String subject, AdventNetResourceBundle resourceBundle, Long customerId, HashSet<String> emailIds, JSONObject mailDetails) {
        return parseMail(content, subject, resourceBundle, mailDetails);
    }

    @Override
    public JSONObject parseMacroForUserNotification(String content, String subject, AdventNetResourceBundle resourceBundle, Long customerId, HashSet<String> emailIds, JSONObject mailDetails, ArrayList<Long> objectIds) {
        return parseMail(content, subject, resourceBundle, mailDetails);
    }

    @Override
    public JSONObject parseMacroForUserNotification(String content, String subject, AdventNetResourceBundle resourceBundle, Long customerId, HashSet<String> emailIds, JSONObject mailDetails, ArrayList<Long> objectIds, Hashtable hash) {
        return parseMail(content, subject, resourceBundle, mailDetails);
    }

    @Override
    public JSONObject parseMacroForManagerNotification(String content, String subject, AdventNetResourceBundle resourceBundle, Long customerId, ArrayList<String> fieldNames, HashSet<String> emailIds, String managerName) {
        // Manager notifications always get a fresh JSON object.
        return parseMail(content, subject, resourceBundle, null);
    }

    @Override
    public JSONObject parseMacroForManagerNotification(String content, String subject, AdventNetResourceBundle resourceBundle, Long customerId, ArrayList<String> fieldNames, HashSet<String> emailIds, String managerName, ArrayList<Long> objectIds) {
        return parseMail(content, subject, resourceBundle, null);
    }

    @Override
    public void parseMacroUserMobileNo(JSONObject result, Long customerId) {
    }

    @Override
    public void parseMacroUserMobileNo(JSONObject result, Long customerId, ArrayList<Long> objectIds) {
    }

    @Override
    public Hashtable getIds() {
        return ids;
    }

    @Override
    public HashMap getObjIdVsUserIndexId(ArrayList<Long> objectIds) {
        return new HashMap();
    }

    @Override
    public String getStorageDir() {
        return (String) ids.get("storageDir");
    }

    @Override
    public Long getRequestId() {
        return requestId;
    }

    @Override
    public void exportResults(Long customerId, String csvFileName, AdventNetResourceBundle resourceBundle, Long[] notificationType, String exportFormat, String form_tool) {
    }

    @Override
    public String parseSMSMacroForAdmin(String content, AdventNetResourceBundle resourceBundle, Long customerId, HashSet<String> smsTo) {
        return replaceMacros(content, resourceBundle);
    }

    @Override
    public String parseSMSMacroForAdmin(String content, AdventNetResourceBundle resourceBundle, Long customerId, HashSet<String> smsTo, ArrayList<Long> objectIds) {
        return replaceMacros(content, resourceBundle);
    }

    @Override
    public JSONObject parseSMSMacroForUserNotification(String content, AdventNetResourceBundle resourceBundle, Long customerId, HashSet<String> smsTo, JSONObject jsonObject) {
        // SMS passes no subject, so only the content is set, and any existing subject key in the
        // given object is removed.
        return parseMail(content, null, resourceBundle, jsonObject);
    }

    @Override
    public JSONObject parseSMSMacroForUserNotification(String content, AdventNetResourceBundle resourceBundle, Long customerId, HashSet<String> smsTo, JSONObject jsonObject, ArrayList<Long> objectIds) {
        return parseMail(content, null, resourceBundle, jsonObject);
    }

    @Override
    public String parseMacro(AdventNetResourceBundle resourceBundle, Long customerId, HashSet<String> users) {
        // Returns only the request subject, which builds the macro values if they are not built
        // yet.
        return getMacroValues(resourceBundle).get(WFNotificationUtil.SUBJECT_MACRO);
    }

    @Override
    public DataObject getAuditDO() {
        return (DataObject) ids.get("auditDO");
    }

    @Override
    public void getAndSetManagerDetails(Long customerId) {
    }

    @Override
    public JSONObject getObjectProperties() {
        // Gives an empty object until the first parse has built the macro values.
        return new JSONObject(macroValues == null ? new HashMap() : macroValues);
    }

    @Override
    public List<String> getGuidList(List<String> fieldValue) {
        return fieldValue;
    }

    @Override
    public void setNotifyType(Integer key) {
        this.notifyType = key;
    }

    @Override
    public Integer getNotifyType() {
        return notifyType;
    }

    @Override
    public boolean isAutomationAction() {
        return false;
    }

    @Override
    public boolean getWorkflowExecution() {
        // Only a Boolean TRUE counts; the string "true" gives false.
        return Boolean.TRUE.equals(ids.get("isWorkflowExecution"));
    }

    /**
     * The request's first action with its inputs.
     */
    @Override
    public HashMap getActionDetails() {
        if (actionDetails == null) {
            ArrayList<HashMap> actions = getRequestActionDetails(requestId);
            // When the request has no request-monitor tasks, an empty map is cached and returned
            // on every later call.
            actionDetails = actions.isEmpty() ? new HashMap() : actions.get(0);
        }
        return actionDetails;
    }

    @Override
    public String[] getWfCommentMailIds() {
        // Workflow notifications add no comment recipients.
        return new String[0];
    }
}
