/*
 * Resolves a directory user, given by the GUID and domain in a JSON config, to its distinguished
 * name, SID and sAMAccountName when the listener is built. It then gives subclasses helpers that
 * write an audit record for a management action and start the follow-up orchestration and
 * notifications for it. The constructor fixes the object type to "user" and loads the object class
 * and the login's resource bundle, then calls init. createAuditReportLog and prepareToolResponse
 * read reportID, executionStatusMsg, status and actionIdList, so these must be set before either
 * helper is called.
 */
package com.adventnet.sym.adsm.common.server.ziaassistant.mgmtListeners;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.CategoryHandler;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.admin.notification.MgmtNotificationListener;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationTrigger;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.ziaassistant.constants.AIAgentConstants;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONObject;

public class DefaultAIMgmtListener implements AIMgmtActionListener {
    
    protected String objectGuid;
    protected String dn;
    protected String sid;
    protected String domainName;
    protected Long loginId;
    protected AdventNetResourceBundle rb;
    /**
     * Used twice: as the status text of the audit record and as "executionStatusMessage" in the
     * tool response.
     */
    protected String executionStatusMsg;
    /**
     * Appears only in the tool response. The audit status comes from executionStatusMsg instead.
     */
    protected String status;
    protected ObjectClass objClass = null;
    protected Integer reportID;
    protected String sAMAccountName;
    protected String objectType;
    /**
     * Starts empty and is passed unchanged to both the orchestration trigger and the notification
     * listener.
     */
    protected List actionIdList = new ArrayList<>();

    /**
     * The order of these steps matters. objectType must be set before the object class lookup, and
     * loginId before the resource bundle lookup. init runs last because it needs only the config.
     */
    public DefaultAIMgmtListener(JSONObject configJson, Long loginId){
        this.loginId = loginId;
        this.objectType = "user";
        this.objClass = DirectoryObjectAPI.getInstance().getObjectClass(this.objectType);
        rb = ResourceBundleMgr.getInstance().getBundle(this.loginId);
        init(configJson);
    }

    /**
     * Looks up the user by its OBJECT_GUID in the given domain. The results are read by position,
     * so the three attribute names must keep this order: index 0 is the distinguished name, 1 is
     * the SID and 2 is the sAMAccountName.
     */
    private void init(JSONObject configJson) {
        this.objectGuid = configJson.optString("uniqueId", null);
        this.domainName = configJson.optString("domainName", null);
        Objects.requireNonNull(this.objectGuid, "Object Guid Not Found");
        Objects.requireNonNull(this.domainName, "Domain Not found");

        Properties ldapvsvalueprops = new Properties();
        ldapvsvalueprops.put("OBJECT_GUID", this.objectGuid);
        Vector<String> propValuesRequiredAsInDB = new Vector();
        propValuesRequiredAsInDB.add("DISTINGUISHED_NAME");
        propValuesRequiredAsInDB.add("SID_STRING");
        propValuesRequiredAsInDB.add("SAM_ACCOUNT_NAME");

        Vector<String> resultVal = UserHandler.getUserValueVectorFromAvailableAttribs(ldapvsvalueprops,(this.domainName), propValuesRequiredAsInDB);
        this.dn = resultVal.get(0);
        this.sid = resultVal.get(1);
        this.sAMAccountName = resultVal.get(2);
    }

    @Override
    public JSONObject executeMgmtAction() {
        return new JSONObject();
    }

    /**
     * Builds every audit row in one DataObject and saves them with a single update. The steps are:
     * action ID from the report, action details, the audit header, the audited object, the user
     * attribute changes, and finally the status. Any failure is only logged. Post actions still
     * run afterwards, and audit_id and object_id stay 0 if the failure came before they were
     * assigned.
     */
    protected void createAuditReportLog(ArrayList<Properties> attrList) {
        AIAgentConstants.AI_ASSISTANT_LOGGER.log(Level.INFO, "Started Creating Audit Report Log");
        DataObject auditDataObj = null;
        Long audit_id = 0L, object_id = 0L;
        try {
            auditDataObj = CommonUtil.getPersistence().constructDataObject();

            // This local variable shadows the status field. It holds executionStatusMsg, not
            // status.
            String status = this.executionStatusMsg;
            DataObject reportObj = CategoryHandler.getReportDetails(reportID);
            Long actionID = (Long) reportObj.getFirstRow("ADSMReports").get("ACTION_ID");

            Properties actionDetails = HDTAuditUtil.getActionDetails(actionID);
            String actionCategory = (String) actionDetails.get("ACTION_CATEGORY");
            String actionName = (String) actionDetails.get("ACTION_NAME");
            String hostId = System.getProperty("server.name");
            // The cast unboxes reportID, so a null reportID throws here. The generic catch below
            // logs that exception.
            audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, (long) reportID, actionName, actionCategory, null, auditDataObj, rb, "admp.common.text.ai_assistant");
            object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, sAMAccountName, this.objectGuid, this.domainName, auditDataObj, this.objectType);

            Hashtable<String, Object> audit_info = new Hashtable<>();
            audit_info.put("object_id", object_id);

            // This class always sets objectType to "user", so this branch runs unless a subclass
            // changes objectType.
            if (this.objectType.equalsIgnoreCase("user")) {
                TechAuditAPI.getInstance().auditUserModification(loginId, actionName, sAMAccountName, this.domainName, attrList, null, null, status, (Long) audit_info.get("object_id"), auditDataObj, rb);
            }
            audit_info.put("error_msg", status);
            HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
            CommonUtil.getPersistence().update(auditDataObj);
        } catch (DataAccessException e) {
            AIAgentConstants.AI_ASSISTANT_LOGGER.log(Level.INFO, "Audit Log creation failed. Unable to create Audit Data Object");
        } catch (Exception e) {
            AIAgentConstants.AI_ASSISTANT_LOGGER.log(Level.INFO, e.getMessage());
        }
        AIAgentConstants.AI_ASSISTANT_LOGGER.log(Level.INFO, "Audit Report Log creation completed");
        //Post Audit Actions(Orchestration, Notifications)
        triggerPostActions(audit_id,object_id,attrList);
        AIAgentConstants.AI_ASSISTANT_LOGGER.log(Level.INFO, "Post Actions Triggered");
    }

    /**
     * Wraps the single audit entry in the list and map shapes that the orchestration and
     * notification APIs take. The OU name comes from the distinguished name resolved in init.
     */
    private void triggerPostActions(Long audit_id, Long object_id, ArrayList<Properties> attrList) {
        ArrayList<Long> auditIdList = new ArrayList<Long>();
        auditIdList.add(audit_id);
        ArrayList<Long> auditObjectIdList = new ArrayList<Long>();
        auditObjectIdList.add(object_id);
        String ouName = DirectoryObjectUtil.getOUNameFromDN(this.dn);
        LinkedHashMap<String, String> guidOUNameMap = new LinkedHashMap<String, String>();
        guidOUNameMap.put(this.objectGuid, ouName);
        Hashtable<String, String> notifyObjProps = new Hashtable<String, String>();
        notifyObjProps.put("object_guid", this.objectGuid);
        // Only entries whose ATTRIB_LDAP_NAME equals "password", ignoring case, add a value. If
        // there are several, the last one wins.
        for(Properties prop:attrList){
            String ldapName = (String)prop.get("ATTRIB_LDAP_NAME");
            if(ldapName.equalsIgnoreCase("password")){
                notifyObjProps.put("password", (String)prop.get("ATTRIB_VALUE"));
            }
        }
        Hashtable<String, Hashtable> nameVsDetails = new Hashtable<String, Hashtable>();
        // The details map is keyed by sAMAccountName and holds the GUID and any password value
        // collected above.
        nameVsDetails.put(sAMAccountName, notifyObjProps);
        ArrayList<String> objectOUList = new ArrayList<>();
        objectOUList.add(ouName);
        OrchestrationTrigger orchestrationTrigger = new OrchestrationTrigger(auditIdList, auditObjectIdList, guidOUNameMap, objClass.getId(), nameVsDetails, loginId, reportID, actionIdList, domainName, rb);
        orchestrationTrigger.start();

        MgmtNotificationListener notifyListener = new MgmtNotificationListener();
        notifyListener.triggerNotification(auditIdList, auditObjectIdList, objClass.getId(), nameVsDetails, loginId, reportID, actionIdList, domainName, rb, null, null, objectOUList, null);
    }

    /**
     * org.json's put with a null value removes the key. So if status or executionStatusMsg was
     * never set, that key is missing from the response.
     */
    protected JSONObject prepareToolResponse(){
        JSONObject response = new JSONObject();
        response.put("status", status);
        response.put("executionStatusMessage", executionStatusMsg);
        return response;
    }
}
