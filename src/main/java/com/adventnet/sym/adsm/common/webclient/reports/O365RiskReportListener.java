/*
 * Runs the Office 365 risk report: row requests for display and export go to O365ReportResultUtil,
 * and management actions on the selected objects run on a background thread. mgmtAction resets the
 * shared flags, reads the login id and auth object from the session, registers for result updates,
 * then starts NewO365ModifyAction. The thread looks up display names for the selected ids and
 * calls O365MgmtHandler.mgmtAction for each object. For each object it pushes the returned message
 * to the status controller and result table and builds audit rows, then notifies on successes and
 * saves the audit data. The inherited flags isCompleted, continueAction and updateResult are
 * shared between the request thread and the worker.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.CategoryHandler;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.MgmtNotificationListener;
import com.adventnet.sym.adsm.common.server.delegation.O365DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.webclient.reports.o365.O365ReportResultUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class O365RiskReportListener extends AbstractListener {
    
    /**
     * Intentionally empty: no attribute checks are made before acting.
     */
    @Override
    protected void checkAttributeList(ArrayList attributeList) {
    }

    /**
     * Per-object changes are not made here; the worker thread started by mgmtAction does them.
     */
    @Override
    protected void doAction(String sid, Long objectId, String displayValue, ArrayList modifiedColumns, NativeListener listener) throws Exception {
    }
      
    @Override
    public ArrayList<?> getRows(ArrayList rOfInterestNames, Properties menuProperty, boolean isAscending, int startInd, int endInd, Hashtable multipleValuesSids, Criteria reportFilterCriteria, Criteria columnSearchCriteria, Criteria dbFilterCriteria, ArrayList screenColumnNames, ArrayList reportFilterTableNames, String isMemberOfOrMembers, HashMap memberBasedCriteriaMap, String theme) {
        // isMemberOfOrMembers and memberBasedCriteriaMap are not forwarded; the argument before
        // theme is always null.
        return O365ReportResultUtil.getO365ReportExportRows(this.loginId, this.domainName, this.reportId, baseTableName, rOfInterestNames, menuProperty, isAscending, startInd, endInd, multipleValuesSids, reportFilterCriteria, columnSearchCriteria, dbFilterCriteria, screenColumnNames, reportFilterTableNames, null, theme);
    }
    
    @Override
    public ArrayList<?> getRows(ArrayList rOfInterestNames, Properties menuProperty, boolean isAscending, int startInd, int endInd, Hashtable multipleValuesSids, Criteria reportFilterCriteria, Criteria columnSearchCriteria, ArrayList reportFilterTableNames, String theme) {
        // This shorter overload passes null for the db filter criteria and uses the inherited
        // tableNames where the longer overload passes screenColumnNames.
        return O365ReportResultUtil.getO365ReportExportRows(this.loginId, this.domainName, this.reportId, baseTableName, rOfInterestNames, menuProperty, isAscending, startInd, endInd, multipleValuesSids, reportFilterCriteria, columnSearchCriteria, null, this.tableNames, reportFilterTableNames, null, theme);
    }
    
    /**
     * Returns as soon as the worker thread starts. Any failure here is only printed and marks the
     * job complete, so the caller is never told.
     */
    public void mgmtAction(HttpServletRequest request, Hashtable<String, Object> inputParams, ArrayList<String> selectedSids) {
        try {
            // Both flags are reset so a rerun starts incomplete and not stopped; the worker loop
            // checks continueAction before each object.
            this.isCompleted = false;
            this.continueAction = true;
            HttpSession session = request.getSession();
            // Session values are read here on the request thread; the worker gets the remote host
            // and auth object as constructor arguments, not the request.
            this.loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            this.rb = ResourceBundleMgr.getInstance().getBundle(this.loginId);
            // Registration happens before the thread starts, so it is in place before the first
            // status message is written.
            this.resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate(this.mgmtResultTableName);
            final NewO365ModifyAction action = new NewO365ModifyAction(request.getRemoteHost(), selectedSids, inputParams, authObject);
            action.start();
        } catch (Exception ex) {
            ex.printStackTrace();
            this.isCompleted = true;
            // statusController may be unset, so it is only told about completion when present.
            if (this.statusController != null) {
                this.statusController.setIsCompleted(this.isCompleted);
            }
        }
    }
    
    /**
     * Worker that runs the action once per selected id; its fields hold this run's input.
     */
    protected class NewO365ModifyAction extends Thread
    {
        private String hostId = null;
        private ArrayList<String> sids = null;
        /**
         * Both stay null until the first object is processed, then keep that object's value, or 1
         * if none was put in its audit info.
         */
        private Integer reportIdForNotification = null;
        private Integer objectIdForNotification = null;
        private Hashtable<String, Object> inputParams = null;

        private ADMPAuthObject authObject = null;

        public NewO365ModifyAction(String hostName, ArrayList<String> selectedSids, Hashtable<String, Object> mgmtReportParams, ADMPAuthObject authObject) {
            this.hostId = hostName;
            this.sids = selectedSids;
            this.inputParams = mgmtReportParams;
            this.authObject = authObject;
            super.setName("O365MgmtActionThread");
        }

        /**
         * Each message goes to two places: the live status controller and the result table row for
         * this generation id and sid.
         */
        private void updateMessage(String sid, String message) {
            Properties mgmtStatus = new Properties();
            mgmtStatus.put("message", message);
            O365RiskReportListener.this.statusController.updateStatus(mgmtStatus, "", sid);
            ReportHandler.updateSIDMessage(O365RiskReportListener.this.mgmtResultTableName, O365RiskReportListener.this.mgmtGenerationId, sid, message);
        }

        @Override
        public void run() {
            DataObject auditDataObj = null;
            try {
                // The catch block saves the audit data only while this is false. It is set true
                // just before the final save, so a failure in that save is not attempted a second
                // time.
                O365RiskReportListener.this.updateResult = false;
                String showObjectName = "o365user";

                // For the last-activity table the audit object class stays "o365user". Otherwise
                // getObjIdList is called first and the class is read from objClass after it.
                if(!O365RiskReportListener.this.baseTableName.equalsIgnoreCase("O365OfficeUserLastActivity")){
                    O365RiskReportListener.this.getObjIdList();
                    showObjectName = O365RiskReportListener.this.objClass.getObjectClass();
                }

                auditDataObj = CommonUtil.getPersistence().constructDataObject();
                // The audit header is created once; its id links every per-object audit row added
                // below.
                final Long audit_id = HDTAuditUtil.fillAuditDetails(O365RiskReportListener.this.loginId, this.hostId, (Integer) this.inputParams.get("mgmtReportId"), auditDataObj, AbstractListener.rb, "admp.risk.reports.ad_security_risk");
                String getValueCol = "OBJECT_ID";
                String showCol = "USER_PRINCIPAL_NAME";
                String object_type = "USER";
                String[] table = {O365RiskReportListener.this.baseTableName};


                // Example: baseTableName "O365Groups" looks up DISPLAY_NAME by GROUP_ID with
                // object type GROUP. "O365OfficeUserLastActivity" keeps the user columns but reads
                // them from O365Users.
                if(O365RiskReportListener.this.baseTableName.equalsIgnoreCase("O365Groups")){
                    getValueCol = "GROUP_ID";
                    showCol = "DISPLAY_NAME";
                    object_type = "GROUP";
                } else if(O365RiskReportListener.this.baseTableName.equalsIgnoreCase("O365OfficeUserLastActivity")){
                    table = new String[]{"O365Users"};
                }

                // Yields one Properties row per match, each holding the showCol value.
                ArrayList displayValues = FcLayoutUtil.getValuesFromTable(table, new String[]{showCol}, getValueCol, this.sids, Boolean.TRUE, Boolean.FALSE);

                // With no names found, nothing is acted on, but the job is still marked complete
                // and the audit header is saved.
                if (!displayValues.isEmpty()) {
                    String objectDisplayName = null;

                    ArrayList<Long> successAuditObjIds = new ArrayList<Long>();
                    final Long o365DomainId = (Long)this.inputParams.get("o365DomainId");
                    final Long menuId = (Long)this.inputParams.get("menuId");
                    final Long actionId = (Long)CategoryHandler.getMenuProps(menuId).get("ACTION_ID");
                    // The delegation check set is fetched once and reused for every object in the
                    // loop.
                    final HashSet<String> authorizedM365ObjectList = O365DelegationUtil.getAuthorizedM365ObjectList(O365RiskReportListener.this.loginId,o365DomainId,object_type, actionId, this.authObject);

                    // A stop request takes effect between objects; the object in progress always
                    // finishes first.
                    for (int i = 0; i < this.sids.size() && O365RiskReportListener.this.continueAction; i++) {
                        final String objectId = this.sids.get(i);

                        String message = null;
                        Long object_id = null;

                        final Hashtable<String, Object> auditInfoTable = new Hashtable<String, Object>();
                        // Assumes displayValues.get(i) belongs to sids.get(i). If there are fewer
                        // rows than sids, the exception ends the run early and only the audit
                        // rows gathered so far are saved.
                        final Properties rProp = (Properties) displayValues.get(i);
                        objectDisplayName = (String) rProp.get(showCol);
                        // Returns the id of the audit object row, which later identifies this
                        // object in the success list.
                        object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, objectDisplayName, objectId, O365RiskReportListener.this.domainName, auditDataObj, showObjectName);
                        auditInfoTable.put("object_id", object_id);
                        // The auditInfoTable entries read below are whatever the calls above put
                        // in it; this call also receives the shared audit data object.
                        message = O365MgmtHandler.mgmtAction(O365RiskReportListener.this.loginId, O365RiskReportListener.this.domainName, objectId, objectDisplayName, this.inputParams, auditInfoTable, auditDataObj, authorizedM365ObjectList, AbstractListener.rb);
                        this.updateMessage(objectId, message);
                        auditInfoTable.put("error_msg", message);
                        // The object's audit status is derived from the message stored under
                        // error_msg.
                        HDTAuditUtil.fillAuditObjectStatus(auditInfoTable, auditDataObj, AbstractListener.rb);

                        // Only the first object decides the notification ids used for the whole
                        // run.
                        if (this.objectIdForNotification == null) {
                            this.objectIdForNotification = auditInfoTable.get("objectIdForNotification") != null ? (((Integer) auditInfoTable.get("objectIdForNotification")).intValue()) : 1;
                        }
                        if (this.reportIdForNotification == null) {
                            this.reportIdForNotification = auditInfoTable.get("reportIdForNotification") != null ? (((Integer) auditInfoTable.get("reportIdForNotification")).intValue()) : 1;
                        }

                        message = message.trim();
                        // Success is found by substring match against localized success texts from
                        // the same bundle. For example, a message containing the block-user
                        // success text adds this object's audit row id.
                        if (message.contains(AbstractListener.rb.getString("admp.admin.custom_settgs.del_policy.delete_o365_account_success")) || message.contains(AbstractListener.rb.getString("admp.admin.custom_settgs.dis_policy.block_o365_user_success")) || message.contains(AbstractListener.rb.getString("admp.admin.custom_settgs.dis_policy.unblock_o365_user_success")) || message.contains(AbstractListener.rb.getString("admp.admin.custom_settgs.dis_policy.o365_enable_mfa_success")) || message.contains(AbstractListener.rb.getString("admp.risk.management.dis_policy.remove_from_all_o365_roles_success")) || message.contains(AbstractListener.rb.getString("admp.risk.management.dis_policy.remove_from_selected_o365_roles_success")) || message.contains(AbstractListener.rb.getString("admp.risk.management.dis_policy.remove_from_all_o365_licenses_success")) || message.contains(AbstractListener.rb.getString("admp.risk.management.dis_policy.remove_from_selected_o365_licenses_success")) || message.contains(AbstractListener.rb.getString("admp.admin.custom_settgs.dis_policy.o365_group_deleted"))){
                            successAuditObjIds.add(object_id);
                        }
                    }

                    // At most one notification per run, covering only objects whose message
                    // matched a success text.
                    if (!successAuditObjIds.isEmpty()) {
                        final MgmtNotificationListener notifyListener = new MgmtNotificationListener();
                        notifyListener.triggerNotification(auditDataObj, successAuditObjIds, this.objectIdForNotification, new Hashtable(), O365RiskReportListener.this.loginId, this.reportIdForNotification, O365RiskReportListener.this.domainName, AbstractListener.rb, null, null);
                    }
                }
                // Completion is signalled before the audit save, so a poller can see the job
                // complete while the save is still running.
                O365RiskReportListener.this.isCompleted = true;
                if (O365RiskReportListener.this.statusController != null) {
                    O365RiskReportListener.this.statusController.setIsCompleted(O365RiskReportListener.this.isCompleted);
                }
                O365RiskReportListener.this.updateResult = true;
                // One update writes the header, object rows and statuses together.
                CommonUtil.getPersistence().update(auditDataObj);

            } catch (Exception ex) {
                ex.printStackTrace();
                O365RiskReportListener.this.isCompleted = true;
                if (O365RiskReportListener.this.statusController != null) {
                    O365RiskReportListener.this.statusController.setIsCompleted(O365RiskReportListener.this.isCompleted);
                }
                // A null auditDataObj means the failure came before it was built, so there is
                // nothing to save.
                if (auditDataObj != null && !O365RiskReportListener.this.updateResult) {
                    try {
                        CommonUtil.getPersistence().update(auditDataObj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
