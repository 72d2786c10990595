/*
 * Revokes Exchange mailbox permissions that an access-certification task has marked as revoked,
 * and records the outcome in audit records and in the task's result rows.
 * commitReqMonitorFollowRequestTask sets the shared state (resource bundle, request id, login id,
 * report id, base table name), starts an audit record and then calls SetMailboxPermissions.
 * SetMailboxPermissions groups revoked entries by mailbox DN through
 * getRevokedObjectIdsFromResults. It looks up each mailbox's GUID, domain and mail server, and
 * then picks one of three revoke paths by access mask: Send-As, send-on-behalf or other mailbox
 * rights. Each outcome is audited and stored with setStatusMessageForPermission, and the result
 * rows are written in one update at the end. The private helpers read rb and loginId from fields,
 * so those fields must be set before SetMailboxPermissions runs.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFAccessCertificationHandler;
import com.adventnet.sym.adsm.common.server.workflow.WFAttributeHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.security.webclient.TemplateAction;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONObject;

public class CommitACCExchMailBox extends WorkFlowCommitListener {

    /**
     * Entry point for the follow-up task. Any exception is logged and not rethrown, and the task
     * is still marked completed.
     */
    @Override
    public void commitReqMonitorFollowRequestTask(Long reqId, Long reqMonitorTaskId, Long loginId, HashMap inputDetails, AdventNetResourceBundle rb) {
        try {
            // rb is assigned through the class name, so every instance shares the last bundle set
            // here. The helper methods localize all their status messages with it.
            CommitACCExchMailBox.rb = rb;
            this.requestId = reqId;
            this.loginId = loginId;
            this.isPostSyncNeeded = false;
            // A missing REPORT_ID leaves null here, and the intValue call below then throws into
            // the catch block.
            this.reportId = (Integer) inputDetails.get("REPORT_ID");

            Long reqActionId = WorkFlowUtil.getRequestActionId(reqMonitorTaskId);
            ArrayList columnList = WFAttributeHandler.getInstance().getCommitColumnList(this.requestId, reqActionId);

            // The first entry of the commit column list carries the base table name.
            // SetMailboxPermissions later uses it to decide between user and group auditing.
            HashMap tableName = (HashMap) columnList.get(0);
            this.baseTableName = (String) tableName.get("TABLE_NAME");

            DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
            // Creates the audit header and returns its id. Per-mailbox audit rows are added to
            // auditDataObj in memory and are saved only by the update two lines below.
            Long audit_id = HDTAuditUtil.fillAuditDetails(this.loginId, System.getProperty("user.name"), Long.valueOf(this.reportId.intValue()),
                    (String) inputDetails.get("WF_ACTION_NAME"), (String) inputDetails.get("SUB_CATEGORY_NAME"), null, auditDataObj, rb, "admp.auto.acc.heading", this.requestId);

            SetMailboxPermissions(inputDetails, reqMonitorTaskId, audit_id, auditDataObj);
            // SetMailboxPermissions catches its own exceptions, so this update still runs and
            // keeps any audit rows built before a failure.
            CommonUtil.getPersistence().update(auditDataObj);

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in Removing Exchange Mailbox Permission : " + e.getMessage());
        }

        // Set after the try/catch, so a failed commit is still reported as completed.
        this.isCompleted = true;
    }

    /**
     * Removes the delegate's Send-As right by asking ADHandler.delegateTemplate to delete one ACE
     * for the delegate's SID on the mailbox object. It returns a localized status, or "" when the
     * native call returns an empty list.
     */
    private String setSendAsPermissions(String distinguishedName, String domainName, Properties permissionProp, Properties resultProperty) {
        String message = "";
        try {
            // Describes the removed value for the audit entry: the delegate's display name under
            // the permission name.
            resultProperty.put("ATTRIB_VALUE", new ArrayList<>(Collections.singletonList(permissionProp.get("OBJECT_NAME"))));
            resultProperty.put("ATTRIB_LDAP_NAME", permissionProp.get("PERMISSION"));

            Hashtable aceHash = new Hashtable<>();
            aceHash.put("PERMISSION_GUID", "{ab721a54-1e2f-11d0-9819-00aa0040529b}");
            aceHash.put("ACCESS_MASK", ACCConstants.ACC_EXCH_SEND_AS_DELEGATION);
            aceHash.put("INHERIT_TYPE_FLAG", Long.valueOf("2"));
            // Every other ACE field above is fixed. The delegate's identity comes only from the
            // SID list.
            aceHash.put("operation", "delete");
            aceHash.put("ACE_ID", Long.valueOf("1"));
            aceHash.put("ACE_TYPE", 5L);
            ArrayList aceList = new ArrayList<>();
            aceList.add(aceHash);
            ArrayList sidList = new ArrayList<>();
            sidList.add(permissionProp.get("SID"));

            ArrayList nativeResult = ADHandler.delegateTemplate(domainName, loginId, aceList, sidList, distinguishedName);
            if (!nativeResult.isEmpty()) {
                // A first result with ERROR_CODE "0" counts as full success. The remaining results
                // are not examined in that case.
                if (((Properties) nativeResult.get(0)).get("ERROR_CODE").equals("0")) {
                    message = rb.getString("admp.workflow.certification_status_revoked_success");
                } else {
                    ArrayList<String> errorList = new ArrayList<>();
                    // Each result's code, read from key Long 1, is mapped to an error resource
                    // key. Zero codes are ignored and repeated keys are kept once. For example,
                    // codes 5, 5 and 0 give one key.
                    for (int i = 0; i < nativeResult.size(); i++) {
                        Hashtable resultProp = (Hashtable) nativeResult.get(i);
                        Integer resultCode = Integer.parseInt((String) resultProp.get(new Long(1)));
                        String errorString = TemplateAction.getErrorCodeString(resultCode);
                        if (resultCode != 0) {
                            if (!errorList.contains(errorString)) {
                                errorList.add(errorString);
                            }
                        }
                    }
                    if (!errorList.isEmpty()) {
                        // Localized keys are joined with ", ". Two distinct keys A and B give "A,
                        // B".
                        for (int i = 0; i < errorList.size(); i++) {
                            if (i == 0) {
                                message += rb.getString(errorList.get(i));
                            } else {
                                message += ", " + rb.getString(errorList.get(i));
                            }
                        }
                    } else {
                        // All codes were zero, so the revoke is reported as successful even though
                        // ERROR_CODE was not "0".
                        message = rb.getString("admp.workflow.certification_status_revoked_success");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions become a status message, so the caller moves on to the next permission.
            message = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"), e.getMessage());
        }
        return message;
    }

    /**
     * Removes the delegate's DN from the mailbox's publicDelegates attribute and writes the
     * remaining list back with searchAndModifyUser. It returns a localized status.
     */
    private String setSendOnBehalfPermissions(String distinguishedName, String objectGuid, String domainName, Properties permissionProp, Properties resultProperty) {
        String message = "";
        try {
            String ObjectGUID = objectGuid;
            // Drops the first and last character of the stored GUID, so "{x}" becomes "x" and
            // objDN becomes "<GUID=x>". The object is therefore read by GUID, not by DN.
            ObjectGUID = ObjectGUID.substring(1, ObjectGUID.length() - 1);
            String objDN = "<GUID="+ObjectGUID+">";

            Properties prop = ADHandler.getObjectPropertiesWithMemberOfDN(domainName, loginId, objDN, new ArrayList<>(Collections.singletonList("publicDelegates")), true, null);
            String delegateObjectDN = (String) permissionProp.get("OBJECT_DN");
            ArrayList<String> distinguishedNames = (ArrayList) prop.get("publicDelegates");
            // If the delegate is not in the current list, the fixed "already revoked" warning is
            // returned. SetMailboxPermissions compares against this exact string to skip auditing.
            if (!distinguishedNames.contains(delegateObjectDN)) {
                message = rb.getString("admp.workflow.certification_status_already_revoked_warning");
                return message;
            }
            resultProperty.put("ATTRIB_VALUE", new ArrayList<>(Collections.singletonList(permissionProp.get("OBJECT_NAME"))));
            resultProperty.put("ATTRIB_LDAP_NAME", permissionProp.get("PERMISSION"));
            // Removes the delegate from the same list object read from prop. That reduced list is
            // what gets written back.
            distinguishedNames.remove(delegateObjectDN);
            Properties hdtConfiguredProperties = HDTDomainHandler.getConfiguredValues(domainName, loginId);
            String defaultNamingContext = hdtConfiguredProperties.getProperty("DEFAULT_NAMING_CONTEXT");

            // The DN is escaped before it is placed in the LDAP filter, so special characters in
            // names do not change the filter's structure.
            String updateDN = CommonUtil.escapeSpecialCharacters(distinguishedName);
            String searchString = "(&(objectClass=user)(objectCategory=user)"
                + "(distinguishedName=" + updateDN + "))";


            Hashtable properties = new Hashtable<>();
            // No remaining delegates writes "". One remaining delegate writes that single DN
            // string. Three remaining delegates write the list, with ATTRIB_VALUE_COUNT 3; the
            // count never drops below 1.
            properties.put("ATTRIB_VALUE", distinguishedNames.isEmpty() ? "" : (distinguishedNames.size() == 1) ? distinguishedNames.get(0) : distinguishedNames);
            properties.put("ATTRIB_DISP_NAME", "admp.common.attrib_disp_name.send_on_behalf");
            properties.put("ATTRIB_VALUE_COUNT", Math.max(distinguishedNames.size(), 1));
            properties.put("BULK_LAYOUT_TABLE_NAME", "FcBulkUserPublicDelegatesVals");
            // Control code 1 is sent when the list is now empty and 2 when values remain, which
            // matches the empty versus non-empty ATTRIB_VALUE above.
            properties.put("DW_CONTROL_CODE", distinguishedNames.isEmpty() ? 1L : 2L);
            properties.put("ATTRIB_COLUMN_NAME", "SEND_ON_BEHALF");
            properties.put("ATTRIB_LDAP_NAME", "publicDelegates");
            properties.put("DATA_HANDLER_TYPE", 1L);
            properties.put("SHOW_SEARCH", "false");
            properties.put("ATTRIB_DATA_TYPE", 1);
            properties.put("RELATIONAL_TYPE", 1);
            properties.put("ATTRIB_ID", ACCConstants.SEND_ON_BEHALF_ATTRIBUTE_ID);
            properties.put("HELP_TEXT", "");
            ArrayList propList = new ArrayList<>();
            propList.add(properties);

            // Searches from the domain's default naming context for the target user and modifies
            // publicDelegates on the match found under its container DN.
            NativeError error = ADHandler.searchAndModifyUser(domainName, loginId, defaultNamingContext, searchString, StrUtil.getContainerDNFromDN(distinguishedName), null, propList, null, null, null, null, false);

            // A null error collection means the modify succeeded.
            if (error.getErrors() == null) {
                message = rb.getString("admp.workflow.certification_status_revoked_success");
            } else if (error.getErrorMessage(searchString, rb) != null) {

                ArrayList<Hashtable> errorList = error.getErrorList(searchString);
                // Each error entry adds its localized message, its native message and, when
                // present, its error code. The entries are concatenated with no separator between
                // them.
                for (Hashtable hashtable : errorList) {
                    String errMessage = rb.getString((String) hashtable.get("ERROR_MESSAGE"));

                    errMessage = errMessage + rb.getString((String) hashtable.get("NATIVE_ERROR_MESSAGE"));
                    String errorCode = (String) hashtable.get("ERROR_CODE");
                    if (errorCode != null) {
                        errMessage = errMessage + rb.getString("admp.common.native.error_text.error_code") + " : " + errorCode + ". ";
                    }
                    message = message + errMessage;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            message = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"), e.getMessage());
        }
        return message;
    }

    /**
     * Removes a mailbox access-rights mask for the delegate's SID through the Exchange server
     * configured for the mailbox's mail server. It returns a localized status.
     */
    private String setAccessRightsPermissions(String distinguishedName, long accessMask, String mailServer, String domainName, Properties permissionProp, Properties resultProperty) {
        String message = "";
        try {
            String sidString = (String) permissionProp.get("SID");
            String objectName = (String) permissionProp.get("OBJECT_NAME");
            String accessMaskString = (String) permissionProp.get("PERMISSION");

            Properties exchangeServerDetails = ExchangeUtil.getExchangeServerProperty(domainName, mailServer);
            // With no server properties found, no removal is attempted and the "unable to load"
            // message is returned instead.
            if (!exchangeServerDetails.isEmpty()) {
                String statMessage = ADHandler.removeMailBoxPermission(domainName, loginId, exchangeServerDetails, distinguishedName, sidString, accessMask, 1L);
                // An empty return means success. Any other return is treated as a resource key and
                // localized.
                if (statMessage.isEmpty()) {
                    message = rb.getString("admp.workflow.certification_status_revoked_success");
                } else {
                    message = rb.getString(statMessage);
                }
            } else {
                message = rb.getString("admp.mgmt.user_mgmt.create_mailbox.error.unable_to_load_dll");
            }

            // The audit value is built whether or not the removal succeeded, for example "Sales,
            // FullAccess, <localized true>", stored under the fixed name "Permissions".
            String resultValue = objectName + ", " + accessMaskString + ", " + rb.getString("admp.mgmt.user_mgmt.inherit_perms.text.true");
            resultProperty.put("ATTRIB_VALUE", new ArrayList<>(Collections.singletonList(resultValue)));
            resultProperty.put("ATTRIB_LDAP_NAME", "Permissions");

        } catch (Exception e) {
            e.printStackTrace();
            message = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"), e.getMessage());
        }
        return message;
    }

    /**
     * Drives the revoke for every mailbox listed in the request input. It updates result-row
     * status messages in dataObj and audit rows in auditDataObj, saves dataObj, and sets
     * commitStatus to "error" on failure.
     */
    public void SetMailboxPermissions(HashMap inputDetails, Long reqMonitorTaskId, Long audit_id, DataObject auditDataObj) {
        DataObject dataObj = null;
        try {
            // Result rows are loaded once and their status messages are changed in memory. They
            // are written in one update after all mailboxes are processed, or after a failure.
            dataObj = CommonUtil.getPersistence().get("ReqMonitorTaskACCResults", new Criteria(Column.getColumn("ReqMonitorTaskACCResults", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0));
            // Only the first AdmpInput's option list is read.
            ArrayList multipleInputs = (ArrayList) inputDetails.get("MultipleInputs");
            AdmpInput admpInput = (AdmpInput) multipleInputs.get(0);
            ArrayList<FcOption> multipleInput = admpInput.getMultipleInput();
            ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName(this.baseTableName);
            boolean isUser = objectClass.getObjectClass().equalsIgnoreCase("user");
            HashMap<String, ArrayList<Properties>> mailboxObjectVsPermDetails = new HashMap<>();
            for (FcOption fcOption : multipleInput) {
                String label = fcOption.getLabel();
                String distinguishedName = fcOption.getValue();
                // Options labelled permissionDetails whose value parses as a JSON object are
                // skipped. Every other option value is taken as a mailbox DN. A value that is not
                // valid JSON throws into the outer catch.
                if (label.contains("permissionDetails")) {
                    JsonElement parser = JsonParser.parseString(distinguishedName);
                    if (parser.isJsonObject()) {
                        continue;
                    }
                }

                // Only mailboxes with at least one revoked, matching result row are kept. The
                // lookups below therefore cover just those.
                ArrayList<Properties> permDetails = getRevokedObjectIdsFromResults(this.requestId, reqMonitorTaskId, distinguishedName);
                if (!permDetails.isEmpty()) {
                    mailboxObjectVsPermDetails.put(distinguishedName, permDetails);
                }
            }

            // One query loads all the kept mailboxes. Each DN's row is then found in memory
            // instead of querying once per mailbox.
            Criteria criteria = new Criteria(Column.getColumn("ADSMMailBoxObjects", "DISTINGUISHED_NAME"), mailboxObjectVsPermDetails.keySet().toArray(), 8);
            DataObject mailboxDataObject = CommonUtil.getPersistence().get("ADSMMailBoxObjects", criteria);

            for (String distinguishedName : mailboxObjectVsPermDetails.keySet()) {
                Criteria critera = new Criteria(Column.getColumn("ADSMMailBoxObjects", "DISTINGUISHED_NAME"), distinguishedName, 0);
                Row row = mailboxDataObject.getRow("ADSMMailBoxObjects", critera);
                String objectGuid = row.get("OBJECT_GUID").toString();
                String domainName = row.get("DOMAIN_NAME").toString();
                String mailServer = row.get("MAIL_SERVER").toString();

                String fullName = StrUtil.getNameFromDN(distinguishedName);
                ArrayList<Properties> permDetails = mailboxObjectVsPermDetails.get(distinguishedName);
                for (Properties prop : permDetails) {
                    Properties resultProperty = new Properties();
                    // Fixed audit fields for one permission. Each permission gets its own
                    // resultProperty, which the chosen helper fills with the value and attribute
                    // name.
                    resultProperty.put("ATTRIB_VALUE_COUNT", 2L);
                    resultProperty.put("DATA_HANDLER_TYPE", 3L);
                    resultProperty.put("DW_CONTROL_CODE", 4L);

                    ArrayList resultList = new ArrayList<>();
                    resultList.add(resultProperty);

                    Properties permissionProp = (Properties) prop.get("PERMISSION");
                    JSONObject EntitlementDetails = new JSONObject((String) prop.get("ENTITLEMENT_DETAILS"));
                    // The access mask selects the revoke path: the Send-As constant, the
                    // send-on-behalf constant, or any other value treated as a mailbox
                    // access-rights mask.
                    long accessMask = (Long) permissionProp.get("ACCESS_MASK");

                    String message = "";

                    if (accessMask == ACCConstants.ACC_EXCH_SEND_AS_DELEGATION) {
                        message = setSendAsPermissions(distinguishedName, domainName, permissionProp, resultProperty);
                    } else if (accessMask == ACCConstants.ACC_EXCH_SEND_ON_BEHALF_DELEGATION) {
                        message = setSendOnBehalfPermissions(distinguishedName, objectGuid, domainName, permissionProp, resultProperty);
                        // An already-revoked delegate gets only its status message stored. No
                        // audit row is created for it.
                        if (message.equals(rb.getString("admp.workflow.certification_status_already_revoked_warning"))) {
                            setStatusMessageForPermission(dataObj, (Long) prop.get("UNIQUE_ID"), message);
                            continue;
                        }
                    } else {
                        message = setAccessRightsPermissions(distinguishedName, accessMask, mailServer, domainName, permissionProp, resultProperty);
                    }

                    // For an inherited ACE, the message is replaced after the removal call has
                    // already run. The stored status then says inherited permissions were not
                    // removed, whatever the call returned.
                    if ("true".equalsIgnoreCase(EntitlementDetails.getString("INHERITED_ACE"))) {
                        message = rb.getString("admp.auto.acc.fileserver.perm_mgmt.inherited_permissions_not_removed");
                    }

                    // One audit object per permission. isUser picks user or group modification
                    // auditing; both use the same action key and values.
                    Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, fullName, null, domainName, auditDataObj, "mailbox");
                    if (isUser) {
                        TechAuditAPI.getInstance().auditUserModification(this.loginId, "admp.auto.acc.modify_exch_mailbox_access_rights", fullName,
                                domainName, resultList, new ArrayList(), new ArrayList(), message.toString(), object_id, auditDataObj, rb);
                    } else {
                        TechAuditAPI.getInstance().auditGroupModification(this.loginId, "admp.auto.acc.modify_exch_mailbox_access_rights", fullName,
                                domainName, resultList, new ArrayList(), new ArrayList(), message.toString(), object_id, auditDataObj, rb);
                    }

                    Hashtable audit_info = new Hashtable<>();
                    audit_info.put("object_id", object_id);
                    audit_info.put("error_msg", message);
                    HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);

                    // This changes the result row in memory only. The update after the loops
                    // persists it.
                    setStatusMessageForPermission(dataObj, (Long) prop.get("UNIQUE_ID"), message);

                }
            }
            // All status messages are written in one update. WFAccessCertificationHandler is then
            // called for the same task.
            CommonUtil.getPersistence().update(dataObj);
            WFAccessCertificationHandler.updateMsgForApproveAndPendingObjects(reqMonitorTaskId, rb);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in Removing Exchange Mailbox Permissions : " + e.getMessage());
            e.printStackTrace();
            // On failure the task is flagged as an error, and any status messages already set are
            // still saved by the update below.
            commitStatus = "error";
            try {
                if (dataObj != null) {
                    CommonUtil.getPersistence().update(dataObj);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Joins the request's details table to ReqMonitorTaskACCResults on the details OBJECT_GUID and
     * the result OBJECT_ID. It keeps rows for this task and mailbox whose certification status is
     * revoked. It returns one Properties per row.
     */
    public ArrayList<Properties> getRevokedObjectIdsFromResults(Long requestId, Long reqMonitorTaskId, String resourceId) {
        ArrayList<Properties> permDetails = new ArrayList<>();
        DataSet dataSet = null;
        Connection connection = null;
        try {
            // The details table depends on the request, so the query cannot name a fixed table.
            String detailsTable = WorkFlowUtil.getDetailsTableName(requestId);

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(detailsTable));
            selectQuery.addJoin(new Join(detailsTable, "ReqMonitorTaskACCResults", new String[]{"OBJECT_GUID"}, new String[]{ACCConstants.OBJECT_ID}, 2));
            selectQuery.addSelectColumn(Column.getColumn(detailsTable, "SID_STRING"));
            selectQuery.addSelectColumn(Column.getColumn(detailsTable, "DISPLAY_NAME"));
            selectQuery.addSelectColumn(Column.getColumn(detailsTable, "OBJECT_CLASS"));
            selectQuery.addSelectColumn(Column.getColumn(detailsTable, "DISTINGUISHED_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("ReqMonitorTaskACCResults", "UNIQUE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ReqMonitorTaskACCResults", ACCConstants.ENTITLEMENT_DETAILS));
            selectQuery.addSelectColumn(Column.getColumn("ReqMonitorTaskACCResults", ACCConstants.OBJECT_ID));
            // resourceId is the mailbox DN passed by SetMailboxPermissions, matched against the
            // result's RESOURCE_ID column.
            Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskACCResults", ACCConstants.RESOURCE_ID), resourceId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ReqMonitorTaskACCResults", ACCConstants.CERTIFICATION_STATUS), ACCConstants.REVOKED_STATUS, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("ReqMonitorTaskACCResults", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0));
            selectQuery.setCriteria(criteria);

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);

            while (dataSet.next()) {
                // ENTITLEMENT_DETAILS must be JSON holding a numeric ACCESS_MASK and a string
                // PERMISSION. Otherwise the exception ends the loop and only the entries read so
                // far are returned.
                JSONObject entitlementDetails = new JSONObject(dataSet.getAsString(ACCConstants.ENTITLEMENT_DETAILS).toString());
                Properties prop = new Properties();
                prop.put("ACCESS_MASK", entitlementDetails.getLong("ACCESS_MASK"));
                prop.put("PERMISSION", entitlementDetails.getString("PERMISSION"));
                prop.put("OBJECT_NAME", dataSet.getAsString("DISPLAY_NAME"));
                prop.put("OBJECT_DN", dataSet.getAsString("DISTINGUISHED_NAME"));
                prop.put("SID", dataSet.getAsString("SID_STRING"));

                Properties permProp = new Properties();
                // The nested PERMISSION entry holds the revoke inputs (mask, permission name,
                // delegate name, DN, SID). UNIQUE_ID identifies the result row whose status is
                // updated later.
                permProp.put("PERMISSION", prop);
                permProp.put("UNIQUE_ID", dataSet.getAsLong("UNIQUE_ID"));
                permProp.put("ENTITLEMENT_DETAILS", dataSet.getAsString(ACCConstants.ENTITLEMENT_DETAILS).toString());
                permDetails.add(permProp);
            }
        } catch (Exception e) {
            out.log(Level.SEVERE, e.getMessage());
        } finally {
            // Closed in finally, so the connection is released on success and on failure.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        // Empty when nothing matched or the query failed. The caller then skips the mailbox.
        return permDetails;
    }

    /**
     * Sets STATUS_MESSAGE on the in-memory result rows with this UNIQUE_ID. Nothing is persisted
     * here; with no matching row nothing changes, and exceptions are only printed.
     */
    public void setStatusMessageForPermission(DataObject dataObject, Long uniqueId, String statusMessage) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskACCResults", "UNIQUE_ID"), uniqueId, 0);
            Iterator rows = dataObject.getRows("ReqMonitorTaskACCResults", criteria);
            while (rows.hasNext()) {
                Row r = (Row) rows.next();
                r.set("STATUS_MESSAGE", statusMessage);
                dataObject.updateRow(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
