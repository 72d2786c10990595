/*
 * Queues removal of all NTFS folder permissions of the target principal as a background task.
 * execute fills an audit entry, reports the background-task message as success and calls windUp.
 * Only then does it hand the audit id, the SID-to-type map and the SID-to-name JSON to
 * FileServerMgmtUtil.addToDelayedTask. The woundUp flag keeps the catch from calling windUp again
 * once the main path has done so.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.FileServerMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONObject;

public class IMRemoveAllNTFSPermissions extends ADMPIMBlockAction {

    @Override
    protected void execute(HashMap input, Properties status) {
        boolean woundUp = false;
        try {
            // init is not wrapped here, so its failures go straight to the catch.
            this.init(input, status, this.getClass().getName());
            this.reportID = ReportsUtil.REMOVE_FOLDER_PERMISSIONS_REPORT_ID;
            // An empty data object that fillAuditDetails fills; the delayed task then receives the
            // same object.
            DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
            if (this.loginId == null) {
                this.loginId = HelpdeskUtil.getLoginId(this.executedBy);
            }

            // Status is set to success before the audit is filled and the task is queued; a later
            // exception overwrites it with status 3.
            this.executionStatus = 2;
            this.executionStatusMsg = rb.getString("admp.auto.automations.perm_mgmt_remove_all_perm_background_task");

            Properties auditProp = new Properties();
            auditProp.put("ATTRIB_LDAP_NAME", rb.getString("admp.auto.automations.perm_mgmt.remove_ntfs_permission"));
            auditProp.put("ATTRIB_VALUE", rb.getString("admp.auto.automations.perm_mgmt_remove_all_perm_background_task"));
            auditAttributesList.add(auditProp);

            // The audit entry gets the operating-system user name and the orchestration module
            // key, and its id is passed on to the delayed task.
            Long auditId = HDTAuditUtil.fillAuditDetails(this.loginId, System.getProperty("user.name"), reportID, auditDataObj, this.rb, "admp.common.text.orchestration");

            windUp(status);
            woundUp = true;
            CommonUtil.getPersistence().constructDataObject();
            Hashtable sidVsObjectType = new Hashtable();
            // Maps the principal's SID to the object type derived from objectType.
            sidVsObjectType.put(sid, OrchestrationUtil.getObjectType(objectType));
            FileServerMgmtUtil.addToDelayedTask(auditId, auditDataObj, domainName, loginId, sidVsObjectType, new JSONObject().put(sid, this.sAMAccountName),"orchestration", rb);

        } catch (Exception e) {
            e.printStackTrace();
            this.executionStatus = 3;
            this.executionStatusMsg = rb.getString("admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation");
            // If windUp already ran, a failure in the queuing step only changes the status fields.
            if (!woundUp) {
                try {
                    windUp(status);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
