/*
 * Runs an orchestration template, as a background thread, against each selected user, taken either
 * from directory users (by UVH or unique id) or from rows of an uploaded CSV batch chosen by user
 * index. For each user it checks OU delegation with checkAuthorization, writes an audit object,
 * calls OrchestrationUtil.executeTemplate and reports progress to a StatusUpdater. The constructor
 * creates that updater reflectively and registers it with MgmtController under generationId, and
 * run() fetches it back from there, so construction must come before start(). Both loops check
 * isStopped before each user, and a thrown exception still marks the updater completed.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.MgmtController;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBObjectUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.api.RestAPIMgmtUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds every input for one bulk run; run() reads these fields once, so they must be set before
 * the thread is started.
 */
public class OrchestrationManagementListener extends Thread {

    /**
     * Key under which the status updater is registered and fetched; the directory branch also
     * passes it as the last argument of executeTemplate.
     */
    long generationId;

    /**
     * In directory mode each entry is a UVH known to ObjectUVHCache or a numeric unique id; in CSV
     * mode each entry is a user index of the batch.
     */
    JSONArray selectedUsersList;

    /**
     * LDAP names of the CSV columns, read only in the CSV branch to build the attribute list for
     * the batch lookup.
     */
    JSONArray headerJsonArray;
    boolean connectToOffice365 = false;
    /**
     * Batch id whose rows the CSV branch loads through AddUserHandler.
     */
    Long userCreationID;

    String hostId;

    /**
     * Passed only to the audit call used when an auth token is present.
     */
    Integer reportId;

    Long loginId;

    AdventNetResourceBundle rb;

    String domainName;

    String[] mandatoryLdapAttrNames;

    String[] nativeParamNames;

    /**
     * Unboxed in run() to choose between the directory branch and the CSV branch.
     */
    Boolean isCsvMgmt = false;

    /**
     * Shared between run() and the per-user status calls; it holds the id returned by the last
     * executeTemplate call for the current user.
     */
    Long executionId;

    Long templateId;

    /**
     * JSON objects with ATTRIB_COLUMN_NAME and TABLE_NAME; they choose both the columns queried
     * per user and the columns copied into each status entry.
     */
    JSONArray displayAttributes;

    /**
     * Used only when OU_BASED_DELEGATION is on, to fetch the delegated OU and exclude map.
     */
    ADMPAuthObject authObject;

    /**
     * When non-empty, the directory branch audits with the masked token and module instead of the
     * plain audit variant.
     */
    String authToken;

    String module;

    StatusUpdater statusUpdater;

    /**
     * Copies the arguments and registers a new status updater under generationId; authToken and
     * module stay null here, so audits use the plain variant.
     */
    public OrchestrationManagementListener(long generationId, JSONArray selectedUsersList, JSONArray headerJsonArray, JSONArray displayAttributes, Long userCreationID, Long loginId, Integer reportId, String domainName, String hostId, AdventNetResourceBundle rb, String[] mandatoryLdapAttrNames, String[] nativeParamNames, Boolean isCsvMgmt, final Long templateId,ADMPAuthObject authObject) {
        this.generationId = generationId;
        this.selectedUsersList = selectedUsersList;
        this.headerJsonArray = headerJsonArray;
        this.connectToOffice365 = connectToOffice365;
        this.userCreationID = userCreationID;
        this.hostId = hostId;
        this.loginId = loginId;
        this.displayAttributes = displayAttributes;
        this.reportId = reportId;
        this.isCsvMgmt = isCsvMgmt;
        this.templateId = templateId;
        this.rb = rb;
        this.domainName=domainName;
        this.mandatoryLdapAttrNames=mandatoryLdapAttrNames;
        this.nativeParamNames=nativeParamNames;
        this.authObject=authObject;
        initDynamicStausUpdater();
    }

    /**
     * Same as the shorter constructor, and also keeps the auth token and module so the directory
     * branch can record them in its audit.
     */
    public OrchestrationManagementListener(long generationId, JSONArray selectedUsersList, JSONArray headerJsonArray, JSONArray displayAttributes, Long userCreationID, Long loginId, Integer reportId, String domainName, String hostId, AdventNetResourceBundle rb, String[] mandatoryLdapAttrNames, String[] nativeParamNames, Boolean isCsvMgmt, final Long templateId, ADMPAuthObject authObject, String authToken, String module) {
      this(generationId, selectedUsersList, headerJsonArray, displayAttributes, userCreationID, loginId, reportId, domainName, hostId, rb, mandatoryLdapAttrNames, nativeParamNames, isCsvMgmt, templateId, authObject);
      this.authToken = authToken;
      this.module = module;
    }

    /**
     * Creates the updater by class name and registers it with MgmtController; if creation fails
     * the trace is printed and statusUpdater stays null, so run() throws at its first use of the
     * updater and its catch block then skips setIsCompleted.
     */
    private void initDynamicStausUpdater() {
        try {
            String dynamicHandlerClassName = "com.adventnet.sym.adsm.common.webclient.usermanagement.AutoReplyMgmtStatusUpdator";
            // Class.newInstance needs an accessible no-argument constructor; the later casts in
            // run() need this exact class.
            statusUpdater = (StatusUpdater) Class.forName(dynamicHandlerClassName.trim()).newInstance();
            // Registration makes the same instance reachable by generationId, which is how run()
            // gets it back.
            MgmtController.getInstance().addStatusUpdator(generationId, statusUpdater);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public StatusUpdater getStatusUpdater() {
        return this.statusUpdater;
    }

    /**
     * Processes users one at a time until the list ends or the updater reports a stop, writing
     * audit rows, result rows and status entries for each, and finally marks the updater
     * completed.
     */
    public void run() {
        try {
            Long generationId = this.generationId;
            JSONArray selectedUsers = this.selectedUsersList;
            // Set on the instance made in the constructor, before either branch re-reads the
            // updater from MgmtController by generationId.
            statusUpdater.setDisplayAttributes(displayAttributes);
            boolean isCSV = isCsvMgmt;
            Long userCreationID = null;
            if (!isCSV) {
                statusUpdater = MgmtController.getInstance().getStatusUpdator(generationId);
                String[] objectIdArr = StrUtil.getStringArray(selectedUsers);
                // One query for all selected users; the result is keyed by UNIQUE_ID, which the
                // loop below resolves for each entry.
                Hashtable<Long, Properties> objDetails = getUserDetails(statusUpdater.getDisplayAttributes(), null, objectIdArr);

                DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
                Long audit_id;
                // An empty token is treated the same as no token, so the plain audit call is used.
                if(authToken!=null && !authToken.isEmpty()) {
                  audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, RestAPIMgmtUtil.getMaskedAuthToken(authToken), reportId, auditDataObj, rb, this.module);
                } else {
                  audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, Integer.valueOf(12099), auditDataObj, rb);
                }

                boolean isAllObjectsSucceeded = true;
                ArrayList attributeList = ReportAttributeHandler.getInstance().getModifiedColumns(Integer.valueOf(12099));
                attributeList.add(getSIDProps());
                String message = "";
                String guid = null;
                // The cast requires the registered updater to be an AutoReplyMgmtStatusUpdator; a
                // stop request takes effect only between users.
                for (int i = 0; !((AutoReplyMgmtStatusUpdator) statusUpdater).isStopped() && i < selectedUsers.length(); i++) {
                    // Entries known to the cache are GUIDs; anything else must parse as a Long,
                    // for example "42" gives uniqueId 42 and its GUID from the cache, while a
                    // value that is neither throws and ends the whole run through the outer catch.
                    String uvh = String.valueOf(selectedUsers.get(i));
                    Long uniqueId = 0L;
                    if (ObjectUVHCache.getInstance().getUniqueId(uvh) != null) {
                        guid = uvh;
                        uniqueId = ObjectUVHCache.getInstance().getUniqueId(uvh);
                    } else {
                        uniqueId = Long.parseLong(uvh);
                        guid = ObjectUVHCache.getInstance().getGuid(uniqueId);
                    }
                    // objDetails is keyed by UNIQUE_ID. A user missing from the query result gives
                    // a null prop here and is skipped.
                    Properties prop = objDetails.get(uniqueId);
                    if (prop == null) {
                        continue;
                    }
                    // getUserDetails copies only the display columns plus DOMAIN_NAME, OBJECT_GUID
                    // and MANAGER_DN, so the account name and DN are null unless displayAttributes
                    // include those columns.
                    String objName = prop.getProperty("SAM_ACCOUNT_NAME");
                    String DN = prop.getProperty("DISTINGUISHED_NAME");
                    String domainname = prop.getProperty("DOMAIN_NAME");
                    final Hashtable audit_info = new Hashtable();
                    executionId = null;

                    // Unauthorized users still get a result row and a status entry below, but no
                    // audit object and no template run.
                    if (checkAuthorization(domainname, loginId, guid)) {
                        ObjectClass objClass = DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName("ADSMUserGeneralDetails");
                        // The returned id links the per-object status written after the template
                        // call to this audit entry.
                        Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, objName, guid, domainname, auditDataObj, objClass.getObjectClass());
                        audit_info.put("object_id", object_id);
                        // executeTemplate receives a map from the account name to that user's GUID
                        // and, when known, the manager DN.
                        Hashtable nameVsDetails = new Hashtable();
                        Hashtable nameVsDetails1 = new Hashtable();
                        nameVsDetails1.put("object_guid", guid);
                        if (prop.getProperty("MANAGER_DN") != null) {
                            nameVsDetails1.put("manager", prop.getProperty("MANAGER_DN"));
                        }
                        nameVsDetails.put(objName, nameVsDetails1);

                        // Persists the audit rows collected so far before the template runs,
                        // because executeTemplate is handed the same auditDataObj and object id.
                        com.manageengine.ads.fw.util.CommonUtil.getPersistence().update(auditDataObj);

                        // executionId is a field, cleared before each user and assigned here. A
                        // user who fails authorization therefore reports no id.
                        executionId = OrchestrationUtil.executeTemplate(nameVsDetails, "12011", templateId, guid, loginId, 1, domainname, DN, rb, auditDataObj, object_id, "AD_MGMT", null,generationId);
                        // In this branch the message is already a resolved string, while the CSV
                        // branch keeps resource keys and resolves them later.
                        message = rb.getString("ads.incident_workflow.exec_status.executing"); 
                    } 
                    else {
                        message = rb.getString("admp.workflow.robo_requester.history.given_users_not_delegated_normal_message");
                    }   

                    // One row per user, keyed by GUID and generation id, is written whether or not
                    // the user was authorized.
                    String resultTable = "ADSMModifyUserResult";
                    audit_info.put("error_msg", message);
                    HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
                    // Publishes the display columns of this user with the message and execution id
                    // to the status updater.
                    updateStatus(prop, message, statusUpdater, executionId);
                    Row row = new Row(resultTable);
                    row.set("OBJECT_GUID", guid);
                    row.set("REPORT_GENERATION_ID", generationId);
                    row.set("MESSAGE", message);

                    // Each row is added in its own DataObject right away, so results of earlier
                    // users persist even if a later user throws.
                    DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
                    dataObj.addRow(row);
                    CommonUtil.getPersistence().add(dataObj);
                }

                ((AutoReplyMgmtStatusUpdator) statusUpdater).setIsAllObjectsSucceeded(isAllObjectsSucceeded);
                // Saves the per-object statuses added during the loop.
                CommonUtil.getPersistence().update(auditDataObj);
                // Reached only when the loop ends normally; the outer catch covers the failure
                // path.
                statusUpdater.setIsCompleted(true);
            } else {
                // CSV branch: users are rows of a stored batch, identified by a key attribute
                // instead of a GUID.
                String domainName = this.domainName;
                userCreationID = this.userCreationID;
                statusUpdater = MgmtController.getInstance().getStatusUpdator(generationId);
                ((AutoReplyMgmtStatusUpdator) statusUpdater).setCsvMgmt(true);
                String[] userIndexes = StrUtil.getStringArray(selectedUsers);
                JSONArray headerJsonArray = this.headerJsonArray;
                // Limits the naming-attribute rows to the selected user indexes.
                Criteria crit = new Criteria(Column.getColumn("ADSMAUNamingAttributes", "USER_INDEX"), userIndexes, 8);
                ArrayList<Hashtable> attributeList = new ArrayList<Hashtable>();
                // Each CSV header name is resolved to its attribute details, in header order, for
                // the batch lookup.
                for (int i = 0; i < headerJsonArray.length(); i++) {
                    String attr = headerJsonArray.getString(i);
                    Hashtable attributesdetails = null;
                    attributesdetails = AddUserHandler.getInstance().getAttributeDetails("ATTRIB_LDAP_NAME", attr);
                    attributeList.add(attributesdetails);
                }
                // Each returned entry is a Hashtable with USER_INDEX and a USER_VALUES list of
                // attribute Hashtables.
                ArrayList userDetails = AddUserHandler.getInstance().getUserDetailsList(userCreationID, attributeList, -1, 0, null, crit, false, Integer.valueOf(12099));

                DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
                // The CSV branch always uses the plain audit call, even when an auth token was
                // given.
                Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, Integer.valueOf(12099), auditDataObj, rb);

                boolean isAllObjectsSucceeded = true;
                // Adding the SID and manager descriptors makes the later user lookup also return
                // those columns, keyed by ATTRIB_ID.
                ArrayList attributeListnaming = ReportAttributeHandler.getInstance().getModifiedColumns(Integer.valueOf(12099));
                attributeListnaming.add(getSIDProps());
                attributeListnaming.add(getManagerProps());
                ArrayList<String> objectOUList = new ArrayList<String>();
                LinkedHashMap<String,String> guidOUName = new LinkedHashMap<String,String>();
                for (int i = 0; !((AutoReplyMgmtStatusUpdator) statusUpdater).isStopped() && i < userDetails.size(); i++) {
                    final Hashtable hashtable = (Hashtable) userDetails.get(i);
                    final Long userIndex = (Long) hashtable.get("USER_INDEX");
                    final ArrayList<Hashtable> valuesList = (ArrayList<Hashtable>) hashtable.get("USER_VALUES");
                    executionId = null;

                    String mandatoryAttrVal = null;
                    String keyLdapName = "";
                    String columnName = "";
                    // The outer loop follows the order of CommonUtil.KEY_LDAP_NAMES, so the first
                    // key name found anywhere in the row wins even if another key name comes
                    // earlier in the row; if none is found the value stays null and the column
                    // name stays empty.
                    for (int j = 0; j < CommonUtil.KEY_LDAP_NAMES.length; j++) {
                        for (Hashtable hash : valuesList) {
                            String attrLdapName = (String) hash.get("ATTRIB_LDAP_NAME");
                            String ldapVal = (String) hash.get("ATTRIB_VALUE");
                            String colName = (String) hash.get("ATTRIB_COLUMN_NAME");
                            if (attrLdapName.equalsIgnoreCase(CommonUtil.KEY_LDAP_NAMES[j])) {
                                mandatoryAttrVal = ldapVal;
                                keyLdapName = attrLdapName;
                                columnName = colName;
                                break;
                            }
                        }
                        if (mandatoryAttrVal != null) break;
                    }

                    final Hashtable audit_info = new Hashtable();
                    System.out.println("mandatoryAttrVal " + mandatoryAttrVal + " " + domainName);
                    // The audit object is named by the key attribute value, since no account name
                    // is known yet.
                    final Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, mandatoryAttrVal, domainName, auditDataObj);
                    audit_info.put("object_id", object_id);
                    String message = "";
                    Properties properties = new Properties();
                    // Finds the chosen key attribute again and puts its value into properties, the
                    // only input getUserGUID gets besides the domain.
                    for (Hashtable hashtable1 : valuesList) {
                        final String ldapName = (String) hashtable1.get("ATTRIB_LDAP_NAME");

                        if (ldapName.equals(keyLdapName)) {
                            mandatoryAttrVal = hashtable1.get("ATTRIB_VALUE").toString();
                            properties.put(keyLdapName, mandatoryAttrVal);
                            break;
                        }
                    }

                    String objectGUID = "";
                    objectGUID = UserHandler.getUserGUID(properties, domainName);
                    // The GUID comes from the key attribute value, so a row whose key matches no
                    // user fails here and gets the not-delegated message.
                    if (checkAuthorization(domainName, loginId, objectGUID)) {
                        // The three criteria are ANDed: the key column against its value,
                        // IS_DELETED against 1, and DOMAIN_NAME against the domain.
                        Criteria crit1 = new Criteria(new Column("ADSMUserGeneralDetails", columnName), mandatoryAttrVal, 0);
                        crit1 =  crit1.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "IS_DELETED"), Integer.valueOf(1), 0));
                        crit1 =  crit1.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"), domainName, 0));

                        ArrayList list = DBObjectUtil.getObjects("ADSMUserGeneralDetails", "OBJECT_GUID", attributeListnaming, crit1);
                        // Exactly one match runs the template; more than one gives the duplicate
                        // message, and zero gives the not-delegated message.
                        if (list != null && list.size() == 1) {
                            Hashtable r = (Hashtable) list.get(0);
                            // Values come back keyed by attribute id; 1251 is the ATTRIB_ID set in
                            // getManagerProps.
                            String dnValue = (String) r.get(1004);
                            String managerDn = (String) r.get(1251);

                            String ouName = DirectoryObjectUtil.getOUNameFromDN(dnValue);
                            guidOUName.put(r.get("OBJECT_GUID").toString(), ouName);
                            if (!objectOUList.contains(ouName)) {
                                objectOUList.add(ouName);
                            }
                            Hashtable nameVsDetails = new Hashtable();
                            Hashtable nameVsDetails1 = new Hashtable();
                            nameVsDetails1.put("object_guid", objectGUID);
                            if (managerDn != null) {
                                nameVsDetails1.put("manager", managerDn);
                            }
                            // Here the template map is keyed by the key attribute value instead of
                            // the account name.
                            nameVsDetails.put(mandatoryAttrVal, nameVsDetails1);

                            com.manageengine.ads.fw.util.CommonUtil.getPersistence().update(auditDataObj);

                            // The last argument is the row's user index, not generationId as in
                            // the directory branch.
                            executionId = OrchestrationUtil.executeTemplate(nameVsDetails, "12011", templateId, objectGUID, loginId, 1, domainName, dnValue, rb, auditDataObj, object_id, "AD_MGMT_CSV", null, userIndex);
                            // Stored as a resource key; rb.getString resolves it for the audit and
                            // the CSV status below.
                            message = "ads.incident_workflow.exec_status.executing"; 
                        } else if (list.size() > 1) {
                            message = "admp.mgmt.common.statmsg.duplicate_object_exists";
                        } else {
                            message = "admp.workflow.robo_requester.history.given_users_not_delegated";
                        }
                    } else {
                        message = "admp.workflow.robo_requester.history.given_users_not_delegated";
                    }
                    // Every row is saved with CREATION_STATUS WARNING whatever the outcome, and
                    // the message key tells the cases apart.
                    Properties prop = new Properties();
                    prop.setProperty("CREATION_STATUS", "WARNING");
                    prop.setProperty("CREATION_MESSAGE", message);
                    prop.put("USER_INDEX", userIndex);
                    AddUserHandler.getInstance().updateCreationStatus(rb, prop);

                    audit_info.put("error_msg", rb.getString(message));
                    HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
                    // Appends a DETAIL value to the row's own values list so the CSV status shows
                    // the execution id, or an empty string when no template ran.
                    Hashtable detail = new Hashtable<>();
                    detail.put("ATTRIB_LDAP_NAME", "DETAIL");
                    // no template has been executed yet when the first objects were skipped
                    detail.put("ATTRIB_VALUE", this.executionId != null ? this.executionId.toString() : "");
                    valuesList.add(detail);
                    ((AutoReplyMgmtStatusUpdator) statusUpdater).updateCsvStatus(valuesList, rb.getString(message));
                }

                // Saves the per-object statuses added for all rows.
                com.manageengine.ads.fw.util.CommonUtil.getPersistence().update(auditDataObj);

                ((AutoReplyMgmtStatusUpdator) statusUpdater).setIsAllObjectsSucceeded(isAllObjectsSucceeded);
                statusUpdater.setIsCompleted(true);
            }
        } catch (Exception e) {
            // Any exception ends the remaining users; marking the updater completed lets it report
            // the run as finished after a failure too.
            e.printStackTrace();
            if (statusUpdater != null) {
                statusUpdater.setIsCompleted(true);
            }
        }
    }

    /**
     * Checks whether the user behind the GUID may be managed: with OU_BASED_DELEGATION on it uses
     * the delegated OU and exclude map, otherwise the login's OU list. An empty OU list allows
     * everything; otherwise the object's DN is read from the directory, and any exception gives
     * false.
     */
    public boolean checkAuthorization(String domainName, Long loginId, String guid) {
        boolean ret = false;
        ArrayList ouList;
        HashMap ouAndExcludeMapForAction = null;
        // Boolean.parseBoolean gives false for null or any value other than "true" in any letter
        // case, which selects the OU-list mode.
        if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))) {
            ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, 12011L, authObject);
            if (ouAndExcludeMapForAction == null) {
                // No delegation map for this action means no access.
                return false;
            }
            ouList = new ArrayList(ouAndExcludeMapForAction.keySet());
        } else {
            ouList = HelpdeskUtil.getOUList(domainName, loginId);
        }
        try {
            // An empty OU list means the login is not limited to OUs, so the user is allowed
            // without a directory lookup.
            if (ouList.size() != 0) {
                ArrayList attribList = new ArrayList();
                attribList.add("distinguishedName");
                // Strips the braces, for example "{abc}" gives "abc"; a GUID without braces makes
                // substring throw, and a null GUID throws too, both caught below and giving false.
                guid = guid.substring(guid.indexOf("{") + 1, guid.lastIndexOf("}"));
                Properties prop = ADHandler.getObjectFromGUID(domainName, loginId, guid, attribList);
                // Only the first distinguishedName value is used.
                String dn = (String) ((ArrayList) prop.get("distinguishedName")).get(0);
                if (ouAndExcludeMapForAction == null) {
                    for (int i = 0; i < ouList.size(); i++) {
                        String distinguishedName = (String) ouList.get(i);
                        String domainDN = DomainUtil.getDefaultNamingContext(domainName);
                        // Both tests are case-insensitive suffix checks, for example OU
                        // "OU=Sales,DC=x,DC=y" in domain "DC=x,DC=y" allows
                        // "CN=A,OU=Sales,DC=x,DC=y".
                        if (!(distinguishedName.toLowerCase().endsWith(domainDN.toLowerCase()) && dn.toLowerCase().endsWith(distinguishedName.toLowerCase()))) continue;
                        ret = true;
                        break;
                    }
                } else {
                    // In delegation-map mode the decision, including any excluded OUs, is left to
                    // HelpdeskUtil.isAuthorizedObject.
                    ret = HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction);
                }
            } else {
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }


    /**
     * Queries ADSMUserGeneralDetails for the given ids and returns one Properties per row, keyed
     * by UNIQUE_ID, holding only the non-null values of the listed columns plus DOMAIN_NAME,
     * OBJECT_GUID and MANAGER_DN. On failure the trace is printed and whatever was read so far is
     * returned.
     */
    public Hashtable<Long, Properties> getUserDetails(JSONArray columnList, String sortColumn, String[] objectIdArr) {
        Hashtable<Long, Properties> userDetails = new Hashtable<Long, Properties>();
        DataSet dataSet = null;
        Connection connection = null;
        try {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            String baseTableName = "ADSMUserGeneralDetails";

            SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));

            ArrayList<Column> selectColumnList = new ArrayList<Column>();
            ArrayList<String> selectColumnNames = new ArrayList<String>();
            selectColumnList.add(Column.getColumn(baseTableName, "OBJECT_GUID"));
            for (int i = 0; i < columnList.length(); i++) {
                JSONObject column = columnList.getJSONObject(i);
                String columnName = column.getString("ATTRIB_COLUMN_NAME");
                String tableName = column.getString("TABLE_NAME");
                // Each column is taken from the table named in its JSON object, not only from the
                // base table.
                selectColumnList.add(Column.getColumn(tableName, columnName));
                selectColumnNames.add(columnName);
            }
            // UNIQUE_ID is selected for use as the map key but is not in selectColumnNames, so it
            // is not copied into the Properties.
            selectColumnList.add(Column.getColumn(baseTableName, "UNIQUE_ID"));
            selectColumnList.add(Column.getColumn(baseTableName, "DOMAIN_NAME"));
            selectColumnList.add(Column.getColumn(baseTableName, "MANAGER_DN"));
            selectColumnNames.add("DOMAIN_NAME");
            selectColumnNames.add("OBJECT_GUID");
            selectColumnNames.add("MANAGER_DN");
            query.addSelectColumns(selectColumnList);

            Boolean isGuid = false;
            // The id type is chosen from the first element only, so ["{a}", "7"] is treated as
            // GUIDs; an empty array falls back to UNIQUE_ID.
            if (objectIdArr.length > 0) {
                isGuid = (objectIdArr[0].startsWith("{") && objectIdArr[0].endsWith("}"));
            }

            if (isGuid) {
                query.setCriteria(new Criteria(Column.getColumn(baseTableName, "OBJECT_GUID"), (Object) objectIdArr, 8));
            } else {
                query.setCriteria(new Criteria(Column.getColumn(baseTableName, "UNIQUE_ID"), (Object) objectIdArr, 8));
            }

            dataSet = (DataSet) relationalAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                Properties userData = new Properties();
                Long objectId = (Long) dataSet.getValue("UNIQUE_ID");

                for (String columnName : selectColumnNames) {
                    // Values are read by column name and null values are skipped, so callers get
                    // null from getProperty for those.
                    if (dataSet.getValue(columnName) != null) {
                        userData.put(columnName, dataSet.getValue(columnName));
                    }
                }
                userDetails.put(objectId, userData);

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Runs on success and failure alike, releasing the data set and the connection.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }

        return userDetails;
    }


    /**
     * Attribute descriptor with ATTRIB_ID 1144 in the shape of the lists from getModifiedColumns;
     * appending it makes a lookup also return SID_STRING.
     */
    public Properties getSIDProps() {
        Properties sidProps = new Properties();
        sidProps.put("ATTRIB_ID", new Integer(1144));
        sidProps.put("ATTRIB_COLUMN_NAME", "SID_STRING");
        sidProps.put("TABLE_NAME", "ADSMUserGeneralDetails");
        sidProps.put("RELATIONAL_TYPE", new Integer(0));
        return sidProps;
    }

    /**
     * Same shape for MANAGER_DN; its ATTRIB_ID 1251 is the key run() reads the manager DN under.
     */
    public Properties getManagerProps() {
        Properties sidProps = new Properties();
        sidProps.put("ATTRIB_ID", new Integer(1251));
        sidProps.put("ATTRIB_COLUMN_NAME", "MANAGER_DN");
        sidProps.put("TABLE_NAME", "ADSMUserGeneralDetails");
        sidProps.put("RELATIONAL_TYPE", new Integer(0));
        return sidProps;
    }

    /**
     * Builds one status entry: the display columns present in prop, the execution id as DETAIL and
     * the message as STATUS_MESSAGE; errors are printed and do not stop the calling loop.
     */
    public void updateStatus(Properties prop, String statusMessage, StatusUpdater statusUpdater, Long executionId) {
        try {
            JSONArray columnList = statusUpdater.getDisplayAttributes();
            Properties resProp = new Properties();
            if (columnList != null) {
                for (int i = 0; i < columnList.length(); i++) {
                    JSONObject column = columnList.getJSONObject(i);
                    String columnName = column.getString("ATTRIB_COLUMN_NAME");
                    if (prop.getProperty(columnName) != null) {
                        resProp.put(columnName, prop.getProperty(columnName));
                    }
                }
            }
            // A user with no template run, such as one that failed authorization, gets an empty
            // DETAIL.
            resProp.put("DETAIL", executionId != null ? executionId.toString() : "");
            resProp.put("STATUS_MESSAGE", statusMessage);
            statusUpdater.updateStatus(resProp, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
