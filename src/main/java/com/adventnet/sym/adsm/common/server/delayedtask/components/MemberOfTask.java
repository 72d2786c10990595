/*
 * Runs a queued background job that adds one directory object to some groups and removes it from
 * others, then records the outcome. The constructor reads the task's stored inputs once. The
 * object's identifying attributes become an LDAP filter that must match exactly one object. The
 * multi-value input rows become the pending addGroups and removeGroups lists, and rows already
 * marked SUCCESS are counted as done. run() performs removals before additions and writes
 * per-group results back in chunks, stopping early once the queue reports a status other than 1.
 * postRunAction() then, unless the task was paused or stopped, sets the final status, updates
 * audit, syslog, workflow and schedule records, and deletes the rows that succeeded.
 */
package com.adventnet.sym.adsm.common.server.delayedtask.components;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationTrigger;
import com.adventnet.sym.adsm.common.server.delayedtask.AbstractDelayedTask;
import com.adventnet.sym.adsm.common.server.delayedtask.DelayedTaskUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerHandler;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlow;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleConstants;
import com.adventnet.taskengine.util.CalendarRowConfig;
import com.manageengine.ads.fw.logforward.LogForwarderAPI;

import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/*
  This is used to add/remove users to/from groups
*/
public class MemberOfTask extends AbstractDelayedTask {

    /**
     * Set when reading inputs or running the group changes throws; postRunAction treats it like a
     * failed group and marks the task with status 4.
     */
    protected boolean hasException = Boolean.FALSE;
    /**
     * Becomes true only when an input row named isRemoveAll has the value true; fillInputDetails
     * then replaces the remove list with every group the object currently belongs to.
     */
    protected boolean isRemoveAll = Boolean.FALSE;
    /**
     * totalObjects counts every multi-value input row read, including rows already marked SUCCESS,
     * and each group that fillRemoveAllGroups queues; updatedObjects counts the SUCCESS rows plus
     * each group changed in this run, and both feed calculateCompletionPercent.
     */
    protected int totalObjects = 0;
    protected int failedObjects = 0;
    protected int updatedObjects = 0;
    /**
     * Compared with 0 in fillRemoveAllGroups to decide whether groups in the task's own domain are
     * queued; nothing shown here assigns it another value.
     */
    protected int dataLevel = 0;
    /**
     * TASK_INPUT_ID of the ADD_GROUPS and REMOVE_GROUPS input rows; 0 means that list was not
     * supplied, and these ids select the child rows in updateProcess and deleteSuccessEntries.
     */
    protected long addInputId = 0, removeInputId = 0;
    protected String objectSID, objectDN, samAccountName, displayName, guid;
    /**
     * Only groups still to be processed; groups whose stored row already says SUCCESS go into
     * resultDetails instead.
     */
    protected ArrayList<String> addGroups = new ArrayList<String>(), removeGroups = new ArrayList<String>();
    /**
     * Guards fillInputDetails so the inputs are read and the lists filled only once per instance,
     * which keeps run() from appending every group a second time.
     */
    protected boolean isInputFilled = Boolean.FALSE;
    protected Long reqMonitorTaskId=0L, taskSetId = 0L, scheduleId = 0L;
    protected Integer reportId, groupType = 0;
    /**
     * Number of groups handled before results are persisted and the task status is checked again
     * for a pause or cancel.
     */
    protected final int CHUNK_SIZE = 100;
    /**
     * Marker written into ERROR_MESSAGE for a group that was handled; fillInputDetails skips such
     * rows, and deleteSuccessEntries removes them after the run.
     */
    public static final String SUCCESS = "SUCCESS";
    protected String duration = "", durationType = "";

    /**
     * Report ids for which updateAuditEntries keeps the audit's USER_INDEX and updates the layout
     * tables; for any other report the index is forced to 0.
     */
    private Integer[] creationIds = {6001, 6002, 2006, 3001, 5004};

    /**
     * Reads the inputs while the task is built, so the field values are ready before
     * isConditionSatisfied and run are called; the flag is set afterwards, even when the input was
     * empty or a read failed.
     */
    public MemberOfTask(DataObject dObj) throws Exception {
        super(dObj);
        fillInputDetails();
        isInputFilled = Boolean.TRUE;
    }

    /**
    * If the task depends on a workflow request, checks whether that request has been executed.
    * Also requires the audit details of the object to be present.
    * @return : boolean
    */
    @Override
    public boolean isConditionSatisfied() {
        // The base class conditions are checked first, and a false result there ends the check
        // immediately.
        boolean isSatisfied = Boolean.FALSE;
        if (!super.isConditionSatisfied()) {
            return false;
        }
        /** If the task is dependent on workflow task execution, ensure the request has been executed. */
        if (hasWFSuccessiveTask && !requestId.equals(0L)) {
            isSatisfied = DelayedTaskUtil.isRequestExecuted(requestId);
        } else {
            isSatisfied = Boolean.TRUE;
        }

        if (isSatisfied) {
            // An audit entry must exist for objectId, because postRunAction's audit and status
            // updates read it through HDTAuditUtil.getAuditObjDetails.
            HashMap details = HDTAuditUtil.getAuditObjDetails(objectId);
            if (details == null || details.isEmpty()) {
                isSatisfied = Boolean.FALSE;
            }
        }
        return isSatisfied;
    }

    /**
     * Runs the group changes, and postRunAction always follows in the finally block, so status,
     * audit and cleanup are written even when an exception was thrown, unless the task was
     * paused or stopped meanwhile.
     */
    @Override
    public void run() {
        logg.log(Level.INFO, "background task " + delayedTaskId + " started.");
        try {
            startTime = System.currentTimeMillis();
            // Returns at once here, because the constructor already set isInputFilled.
            fillInputDetails();
            /**
             * If objectDN is empty, no group operation is performed and all groups are counted as failed.
             * */
            if (objectDN.isEmpty()) {
                failedObjects = removeGroups.size() + addGroups.size();
            } else {
                // Removals run before additions. Each method flushes its own progress, so a pause
                // during removal still lets the add loop start, and that loop stops after its
                // first chunk check.
                if (removeGroups.size() > 0) {
                    removeFromGroups();
                }
                if (addGroups.size() > 0) {
                    addToGroups();
                }
            }
        } catch (Exception e) {
            hasException = true;
            e.printStackTrace();
        } finally {
            postRunAction();
        }
        logg.log(Level.INFO, "background task " + delayedTaskId + " completed.");
    }

    @Override
    protected void fillInputDetails() {
        // Runs at most once: the constructor sets isInputFilled after the first call.
        if (isInputFilled) {
            return;
        }
        try {
            /** Fetching details from BackgroundTaskInputDetails */
            DataObject inputDO = DelayedTaskUtil.getInputDetails(delayedTaskId);
            if (inputDO == null || inputDO.isEmpty()) {
                return;
            }
            Iterator inputItr = inputDO.getRows("BackgroundTaskInputDetails");
            // Builds an AND filter from the identifying inputs. For example, sAMAccountName abc
            // alone gives (&(|(sAMAccountName=abc)(sAMAccountName=abc$))). Each attribute value is
            // escaped with CommonUtil.escapeSpecialCharacters before being inserted.
            String searchString = "(&";
            while (inputItr.hasNext()) {
                Row inputRow = (Row) inputItr.next();
                String name = (String) inputRow.get("ATTRIB_NAME");
                String value = (String) inputRow.get("VALUE");
                boolean isMultiValue = (Boolean) inputRow.get("IS_MULTIPLE_VALUE");
                if (name.equalsIgnoreCase("sAMAccountName")) {
                    samAccountName = value;
                    searchString += "(|";
                    searchString += "(sAMAccountName=" + CommonUtil.escapeSpecialCharacters(samAccountName) + ")";
                    // A name that already ends in $ is searched as given; any other name is also
                    // tried with a trailing $, so either form of the account name can match.
                    if (!value.endsWith("$")) {
                        searchString += "(sAMAccountName=" + CommonUtil.escapeSpecialCharacters(samAccountName) + "$)";
                    }
                    searchString += ")";
                }
                if (name.equalsIgnoreCase("cn")) {
                    searchString += "(cn=" + CommonUtil.escapeSpecialCharacters(value) + ")";
                }
                if (name.equalsIgnoreCase("displayName")) {
                    displayName = value;
                    searchString += "(displayName=" + CommonUtil.escapeSpecialCharacters(displayName) + ")";
                }
                if (name.equalsIgnoreCase("distinguishedName")) {
                    objectDN = value;
                    searchString += "(distinguishedName=" + CommonUtil.escapeSpecialCharacters(objectDN) + ")";
                }
                if (name.equalsIgnoreCase("isRemoveAll") && value.equalsIgnoreCase("true")) {
                    isRemoveAll = Boolean.TRUE;
                }
                if (name.equalsIgnoreCase("REQUEST_ID")) {
                    requestId = Long.parseLong(value);
                }
                
                if(name.equalsIgnoreCase("HAS_SUCCESSIVE_TASK") && value.equalsIgnoreCase("true")){
                    hasWFSuccessiveTask = Boolean.TRUE;
                }
                // A comma-separated list of task ids, for example "12,15,12", adds 12 and 15 once
                // each to dependentTasks. A non-numeric entry throws NumberFormatException, and
                // the outer catch sets hasException.
                if(name.equalsIgnoreCase("dependent_task_id")){
                    String[] idsArray=value.split(",");
                    for(String id : idsArray){
                        Long delayId=Long.parseLong(id);
                        if(!dependentTasks.contains(delayId)){
                            dependentTasks.add(delayId);
                        }
                    }
                }
                if (name.equalsIgnoreCase("REQ_MON_TASK_SET_ID")) {
                    taskSetId = Long.parseLong(value);
                }
                if (name.equalsIgnoreCase("SCHEDULE_ID")) {
                    scheduleId = Long.parseLong(value);
                }
                if(name.equalsIgnoreCase("duration")){
                    duration = value;
                }
                if(name.equalsIgnoreCase("duration_type")){
                    durationType = value;
                }
                if (name.equalsIgnoreCase("REPORT_ID")) {
                    reportId =Integer.parseInt(value);
                }if (name.equalsIgnoreCase("REQ_MONITOR_TASK_ID")) {
                    reqMonitorTaskId = Long.parseLong(value);
                }
                /** Fetching details from BackgroundTaskMultiInputDetails */
                if (isMultiValue) {
                    Long inputId = (Long) inputRow.get("TASK_INPUT_ID");
                    boolean isAddList = false;
                    if (name.equalsIgnoreCase("ADD_GROUPS")) {
                        addInputId = inputId;
                        isAddList = Boolean.TRUE;
                    } else if (name.equalsIgnoreCase("REMOVE_GROUPS")) {
                        removeInputId = inputId;
                    }
                    // The child rows are taken from inputDO itself, so their values are the ones
                    // read at the start of this call.
                    Criteria crit = new Criteria(Column.getColumn("BackgroundTaskMultiInputDetails", "TASK_INPUT_ID"), inputId, QueryConstants.EQUAL);
                    Iterator multiItr = inputDO.getRows("BackgroundTaskMultiInputDetails", crit);
                    ArrayList<String> processedList = new ArrayList<String>();
                    while (multiItr.hasNext()) {
                        Row multiInputRow = (Row) multiItr.next();
                        String dn = (String) multiInputRow.get("VALUE");
                        Object errorMsgStr = multiInputRow.get("ERROR_MESSAGE");
                        totalObjects++;
                        // For example, five child rows with two marked SUCCESS give totalObjects 5
                        // and updatedObjects 2, queue three groups, and make the run start at 40
                        // percent.
                        if (errorMsgStr != null && ((String) errorMsgStr).equalsIgnoreCase(SUCCESS)) {
                            // Success case, no need to process again
                            updatedObjects++;
                            processedList.add(dn);
                        } else if (isAddList) {
                            addGroups.add(dn);
                        } else {
                            removeGroups.add(dn);
                        }
                    }
                    /** This ArrayList will be used to update the audit entries, so save it to resultDetails */
                    if (isAddList) {
                        resultDetails.put("ADDED_GROUPS", processedList);
                    } else {
                        resultDetails.put("REMOVED_GROUPS", processedList);
                    }
                }
            }
            // Closes the AND filter; with no identifying inputs the filter is just "(&)".
            searchString += ")";
            ArrayList attributeList = new ArrayList();
            attributeList.add("objectSID");
            attributeList.add("objectGUID");
            attributeList.add("distinguishedName");
            attributeList.add("sAMAccountName");
            attributeList.add("displayName");
            attributeList.add("groupType");
            // The search runs from the domain's DEFAULT_NAMING_CONTEXT and asks only for the
            // listed attributes.
            Properties domainDetail = HDTDomainHandler.getConfiguredValues(domainName, loginId);

            ArrayList propsList = ADHandler.getObjectsWithOutListener(domainDetail, domainDetail.getProperty("DEFAULT_NAMING_CONTEXT"),
                    attributeList, searchString);
            // The object fields are filled only when exactly one object matches. Otherwise the
            // method returns with objectDN as given in the inputs, possibly still null, and a
            // remove-all request is not expanded.
            if (propsList == null || propsList.size() != 1) {
                if(propsList !=null && propsList.size() > 1) {
                    logg.log(Level.INFO, "Search criteria matches more than one object.");
                }
                return;
            }
            // Each directory attribute arrives as a list, and only its first value is used.
            Properties objectProps = (Properties) propsList.get(0);
            Iterator propItr = objectProps.keySet().iterator();
            while (propItr.hasNext()) {
                String propKey = (String) propItr.next();
                ArrayList temp = (ArrayList) objectProps.get(propKey);
                if (propKey.equalsIgnoreCase("objectSID")) {
                    objectSID = (String) temp.get(0);
                } else if (propKey.equalsIgnoreCase("distinguishedName")) {
                    objectDN = (String) temp.get(0);
                } else if (propKey.equalsIgnoreCase("objectGUID")) {
                    guid = (String) temp.get(0);
                } else if (displayName == null && propKey.equalsIgnoreCase("displayName")) {
                    displayName = (String) temp.get(0);
                } else if (samAccountName == null && propKey.equalsIgnoreCase("sAMAccountName")) {
                    samAccountName = (String) temp.get(0);
                }else if (propKey.equalsIgnoreCase("groupType")) {
                    final String grpTypeObj = (String) temp.get(0);
                    groupType =Integer.parseInt(grpTypeObj) ;
                } 
            }
            // An object without a SID uses its DN in objectSID, so updateObject's non-null check
            // still passes.
            if (objectSID == null || objectSID.isEmpty()) {
                objectSID = objectDN;
            }
            // Expansion needs guid from the lookup above, so it runs only after exactly one object
            // was found.
            if (isRemoveAll) {
                fillRemoveAllGroups();
            }
        } catch (Exception e) {
            hasException = true;
            e.printStackTrace();
        }
    }

    /**
     * Adds all the groups of an user to removeGroups list, which will be used in the removal from group execution.
     * @throws Exception 
     */
    protected void fillRemoveAllGroups() throws Exception {
        DataObject dObj = new WritableDataObject();
        // An existing REMOVE_GROUPS input has all of its child rows deleted, including SUCCESS
        // ones, before being filled again from the directory; its pending groups leave
        // removeGroups and the count with them.
        if (removeInputId != 0) {
            Criteria delCrit = new Criteria(Column.getColumn("BackgroundTaskMultiInputDetails", "TASK_INPUT_ID"), removeInputId, QueryConstants.EQUAL);
            CommonUtil.getPersistence().delete(delCrit);
            totalObjects -= removeGroups.size();
            removeGroups.clear();
        } else {
            /** Create removeInputId row in BackgroundTaskInputDetails and save it */
            Row r = new Row("BackgroundTaskInputDetails");
            r.set("ATTRIB_NAME", "REMOVE_GROUPS");
            r.set("VALUE", "");
            r.set("IS_MULTIPLE_VALUE", Boolean.TRUE);
            r.set("TASK_QUEUE_ID", delayedTaskId);
            dObj.addRow(r);
            DataAccess.fillGeneratedValues(dObj);
            removeInputId = (Long) r.get("TASK_INPUT_ID");
        }
        ArrayList<Properties> domainList = DomainUtil.getTrustedDomainList(domainName, loginId, dataLevel);
        ArrayList ldapNamesArray = new ArrayList();
        ldapNamesArray.add("memberOf");
        // A braced GUID such as {abc-1} is reduced to abc-1, giving the bind string <GUID=abc-1>,
        // which is used to read the object's memberOf values.
        String guidStr = guid;
        if (guid.startsWith("{")) {
            guidStr = guid.substring(guid.indexOf("{") + 1, guid.indexOf("}"));
        }
        String bindString = "<GUID=" + guidStr + ">";
        Properties valuesProp = ADHandler.getObjectPropertiesWithMemberOfDN(domainName, loginId, bindString, ldapNamesArray, true, domainList);

        ArrayList grpList = (ArrayList) valuesProp.get("memberOf");
        if (grpList == null || grpList.isEmpty()) {
            return;
        }
        // Group DNs are resolved to property sets that carry each group's DOMAIN_NAME and
        // DISTINGUISHED_NAME, across forests.
        Hashtable authorizedGroupList = GroupHandler.getGroupsPropFromDN(domainName, loginId, grpList, "cross-forest");
        Iterator iter = authorizedGroupList.keySet().iterator();

        while (iter.hasNext()) {
            String key = (String) iter.next();
            Properties properties = (Properties) authorizedGroupList.get(key);
            String grpDomain = properties.getProperty("DOMAIN_NAME");
            String grpDN = properties.getProperty("DISTINGUISHED_NAME");
            Row r = new Row("BackgroundTaskMultiInputDetails");
            r.set("VALUE", grpDN);
            r.set("TASK_INPUT_ID", removeInputId);

            // Groups in another domain are always queued. Groups in the task's own domain are
            // queued only while dataLevel is 0. Each queued group is added to removeGroups in
            // memory, stored as a child row in the same pass and counted in totalObjects.
            if (dataLevel == 0 && domainName.equalsIgnoreCase(grpDomain)) {
                /**Within domain removal*/
                removeGroups.add(grpDN);
                dObj.addRow(r);
                totalObjects++;
            } else if (!domainName.equalsIgnoreCase(grpDomain)) {
                /** Cross domain removal */
                removeGroups.add(grpDN);
                dObj.addRow(r);
                totalObjects++;
            }
        }
        // The new parent row, if any, and all queued child rows are written in one update.
        CommonUtil.getPersistence().update(dObj);

        /** Delete the isRemoveAll row of this task from 'BackgroundTaskInputDetails' */
        Criteria delCrit = new Criteria(Column.getColumn("BackgroundTaskInputDetails", "TASK_QUEUE_ID"), delayedTaskId, QueryConstants.EQUAL);
        delCrit = delCrit.and(new Criteria(Column.getColumn("BackgroundTaskInputDetails", "ATTRIB_NAME"), "isRemoveAll", QueryConstants.EQUAL));
        CommonUtil.getPersistence().delete(delCrit);
    }

    /**
     * Removes object from groups in the removeGroups list.
     */
    protected void removeFromGroups() {
        try {
            String defaultNamingContext = DomainUtil.getDefaultNamingContext(domainName);
            // The group list for the login and naming context is fetched once and used to turn
            // each group DN into a SID.
            ArrayList groupList = UserMgmtUtil.getGroupList(loginId, defaultNamingContext);
            boolean isPaused = Boolean.FALSE;
            ArrayList list = new ArrayList();
            // Describes a single-value change to the member attribute with objectDN as the value;
            // the add path builds the same description except for DW_CONTROL_CODE, which is 4 here
            // and 3 there.
            Properties p = new Properties();
            p.put("ATTRIB_VALUE", objectDN);
            p.put("ATTRIB_VALUE_COUNT", new Long(1));
            p.put("DATA_HANDLER_TYPE", new Long(3L));
            p.put("ATTRIB_LDAP_NAME", "member");
            p.put("DW_CONTROL_CODE", new Long(4L));
            list.add(p);
            
            Properties errorDetails = new Properties();
            /** ArrayList to save the groups the object is actually removed from */
            ArrayList<String> removedGroups = (ArrayList) resultDetails.get("REMOVED_GROUPS");
            if (removedGroups == null) {
                removedGroups = new ArrayList<String>();
                resultDetails.put("REMOVED_GROUPS", removedGroups);
            }
            int count = 0;
            for (String groupDN : removeGroups) {
                // A DN not found in the group list, or a RID with no matching SID, leaves groupSid
                // null, and the group is recorded as not authorized.
                Properties prop = UserMgmtUtil.getPropertiesfromDN(groupDN, groupList);
                String groupSid = null;
                if(prop != null){
                    groupSid = UserMgmtUtil.getGroupSIDfromRID((String) prop.get("objectRID"),groupList);
                } 
                // count includes failed and unauthorized groups, so each chunk covers CHUNK_SIZE
                // groups whatever their outcome.
                count++;
                if (groupSid != null) {
                    try {
                        ADHandlerForMgmt.modifyGroup(domainName, loginId, groupSid, objectDN, list, null);
                        updatedObjects++;
                        removedGroups.add(groupDN);
                    } catch (LocalizedException le) {
                        failedObjects++;
                        errorDetails.put(groupDN, le.getMessage(rb));
                    } catch (Exception e) {
                        e.printStackTrace();
                        failedObjects++;
                        errorDetails.put(groupDN, e.getMessage());
                    }
                } else {
                    errorDetails.put(groupDN, "groupmanagement.messages.not_authorized_group");
                    failedObjects++;
                }
                // With 250 groups, results are flushed after the 100th and the 200th, and the
                // remaining 50 are flushed after the loop. errorDetails starts fresh for each
                // chunk, while the success list keeps growing.
                if (count >= CHUNK_SIZE) {
                    isPaused = updateProcess(errorDetails, removedGroups, removeInputId);
                    count = 0;
                    errorDetails = new Properties();
                }
                // isPaused changes only at a chunk flush, so a pause or cancel takes effect at
                // most CHUNK_SIZE groups after it was requested.
                if (isPaused) {
                    break;
                }
            }
            // Flushes the last partial chunk. A break right after a flush leaves count at 0, so
            // nothing is written twice.
            if (count > 0) {
                updateProcess(errorDetails, removedGroups, removeInputId);
            }
        } catch (Exception e) {
            hasException = true;
            e.printStackTrace();
        }
    }

    /**
     * Adds object to groups in the addGroups list.
     */
    protected void addToGroups() {
        try {
            String defaultNamingContext = DomainUtil.getDefaultNamingContext(domainName);
            ArrayList groupList = UserMgmtUtil.getGroupList(loginId, defaultNamingContext);
            // Same member change as in removeFromGroups but with DW_CONTROL_CODE 3; the loop,
            // counting and chunking below follow that method step for step.
            ArrayList list = new ArrayList();
            Properties p = new Properties();
            p.put("ATTRIB_VALUE", objectDN);
            p.put("ATTRIB_VALUE_COUNT", new Long(1));
            p.put("DATA_HANDLER_TYPE", new Long(3L));
            p.put("ATTRIB_LDAP_NAME", "member");
            p.put("DW_CONTROL_CODE", new Long(3L));
            list.add(p);

            /** ArrayList to save the objects which are actually added to groups */
            ArrayList<String> addedGroups = (ArrayList) resultDetails.get("ADDED_GROUPS");
            boolean isPaused = Boolean.FALSE;
            if (addedGroups == null) {
                addedGroups = new ArrayList<String>();
                resultDetails.put("ADDED_GROUPS", addedGroups);
            }
            int count = 0;
            Properties errorDetails = new Properties();
            for (String groupDN : addGroups) {
                Properties prop = UserMgmtUtil.getPropertiesfromDN(groupDN, groupList);
                String groupSid = null;
                if(prop != null){
                    groupSid = UserMgmtUtil.getGroupSIDfromRID((String) prop.get("objectRID"),groupList);
                }
                count++;
                if (groupSid != null) {
                    try {
                        ADHandlerForMgmt.modifyGroup(domainName, loginId, groupSid, objectDN, list, null);
                        updatedObjects++;
                        addedGroups.add(groupDN);
                    } catch (LocalizedException le) {
                        failedObjects++;
                        errorDetails.put(groupDN, le.getMessage(rb));
                    } catch (Exception e) {
                        e.printStackTrace();
                        failedObjects++;
                        errorDetails.put(groupDN, e.getMessage());
                    }
                } else {
                    errorDetails.put(groupDN, "groupmanagement.messages.not_authorized_group");
                    failedObjects++;
                }
                // Each full chunk is written to the ADD_GROUPS child rows through addInputId, and
                // the task status is checked for a pause.
                if (count >= CHUNK_SIZE) {
                    isPaused = updateProcess(errorDetails, addedGroups, addInputId);
                    count = 0;
                    errorDetails = new Properties();
                }
                if (isPaused) {
                    break;
                }
            }
            // Writes the final partial chunk; when the group count is an exact multiple of
            // CHUNK_SIZE, the last flush already happened inside the loop.
            if (count > 0) {
                updateProcess(errorDetails, addedGroups, addInputId);
            }
        } catch (Exception e) {
            hasException = true;
            e.printStackTrace();
        }
    }

    /**
     * Writes one chunk of outcomes to the child rows of inputId, recomputes and stores the
     * completion percent, and returns true when the stored task status is no longer 1. An
     * exception is logged and returns false, so the caller keeps going.
     */
    protected boolean updateProcess(Properties errorDetails, ArrayList<String> processedGroups, long inputId) {
        boolean isPaused = Boolean.FALSE;
        try {
            // The success list keeps every group from earlier chunks. Because the lookup below
            // only takes rows whose ERROR_MESSAGE is null or an error from an earlier run, rows
            // marked SUCCESS in earlier chunks are not matched again.
            ArrayList tempList = (ArrayList) processedGroups.clone();
            HashSet processedSet = new HashSet<String>(processedGroups);
            tempList.addAll(errorDetails.keySet());
            Criteria crit = new Criteria(Column.getColumn("BackgroundTaskMultiInputDetails", "TASK_INPUT_ID"), inputId, QueryConstants.EQUAL);
            // The IN list joins the successful DNs with the failed DNs held as keys of
            // errorDetails.
            crit = crit.and(Column.getColumn("BackgroundTaskMultiInputDetails", "VALUE"), tempList.toArray(), QueryConstants.IN);
            crit = crit.and(new Criteria(Column.getColumn("BackgroundTaskMultiInputDetails", "ERROR_MESSAGE"), null, QueryConstants.EQUAL).or(Column.getColumn("BackgroundTaskMultiInputDetails", "ERROR_MESSAGE"), SUCCESS, QueryConstants.NOT_EQUAL));
            DataObject dObj = CommonUtil.getPersistence().get("BackgroundTaskMultiInputDetails", crit);
            if (dObj == null || dObj.isEmpty()) {
                logg.log(Level.SEVERE, "DataObject empty for background task" + delayedTaskId);
            } else {
                Iterator itr = dObj.getRows("BackgroundTaskMultiInputDetails");
                while (itr.hasNext()) {
                    Row r = (Row) itr.next();
                    String dn = (String) r.get("VALUE");
                    // A DN in both sets gets SUCCESS, because the success check comes first.
                    if (processedSet.contains(dn)) {
                        r.set("ERROR_MESSAGE", SUCCESS);
                    } else if (errorDetails.containsKey(dn)) {
                        r.set("ERROR_MESSAGE", errorDetails.getProperty(dn));
                    }
                    dObj.updateRow(r);
                }
                CommonUtil.getPersistence().update(dObj);
                /** updating completed percent in ADSMBackgroundTaskQueue table */
                calculateCompletionPercent();
                DelayedTaskUtil.updateCompletionStatus(delayedTaskId, completedPrecent);

                /** check for pause or cancel task */
                int taskStatus = DelayedTaskUtil.getTaskStatus(delayedTaskId);
                // Any status other than 1, such as one set by a pause or cancel, makes the caller
                // leave its loop after this chunk.
                if (1 != taskStatus) {
                    /** If task is no longer running, exit the loop */
                    isPaused = Boolean.TRUE;
                }
            }
        } catch (Exception e) {
            logg.log(Level.SEVERE, "Exception while updating status" + delayedTaskId);
            e.printStackTrace();
        }
        return isPaused;
    }

    @Override
    public boolean postRunAction() {
        try {
            // A task paused or stopped from the list during the run keeps that status and its
            // pending groups, and goes on from them when it is resumed or retried.
            if (DelayedTaskUtil.getTaskStatus(delayedTaskId) != DelayedTaskUtil.STATUS_RUNNING) {
                return false;
            }
            // The completion percent is computed before the status, so the queue row gets the
            // final percent even for a failed task.
            calculateCompletionPercent();
            // A single failed group or any exception gives the whole task status 4 and records the
            // failure key and count in resultDetails; otherwise the status is 0.
            if(failedObjects > 0 || hasException){
                resultDetails.put("ERROR_MESSAGE", "admp.mgmt.delayed_task.task_failed");
                resultDetails.put("FAILED_COUNT", failedObjects);
                status = 4;
            }else{
                status = 0;
            }
            endTime = System.currentTimeMillis();
            Criteria crit = new Criteria(Column.getColumn("ADSMBackgroundTaskQueue", "TASK_QUEUE_ID"), delayedTaskId, QueryConstants.EQUAL);
            DataObject dObj = CommonUtil.getPersistence().get("ADSMBackgroundTaskQueue", crit);
            if (dObj != null && !dObj.isEmpty()) {
                Row r = dObj.getFirstRow("ADSMBackgroundTaskQueue");
                r.set("STATUS", status);
                r.set("COMPLETED_PERCENT", completedPrecent);
                // RETRY_COUNT goes up on every run. A failed task also gets a new QUEUED_TIME, and
                // the queue row and a new BackgroundTaskResult row are saved in one update.
                r.set("RETRY_COUNT", ++retryCount);
                if(status == 4){
                    r.set("QUEUED_TIME", System.currentTimeMillis());
                }
                dObj.updateRow(r);
                // RESULT_MESSAGE stays null when the task succeeded, because ERROR_MESSAGE is put
                // into resultDetails only on failure.
                r = new Row("BackgroundTaskResult");
                r.set("TASK_QUEUE_ID", delayedTaskId);
                r.set("START_TIME", startTime);
                r.set("END_TIME", endTime);
                r.set("RESULT_MESSAGE", resultDetails.get("ERROR_MESSAGE"));
                dObj.addRow(r);
                CommonUtil.getPersistence().update(dObj);
            }
            // The workflow request is closed only when the task finished with status 0; a failed
            // task leaves it unchanged.
            if(status == 0){
               //Updating wfstatus as closed only once the background task is completed.
                WorkFlow.updateWFStatus(requestId, WFRuleConstants.WORKFLOW_REQUEST_STAUS_CLOSED);
            }
            // Runs before updateObject and may replace reportId with the audit entry's REPORT_ID,
            // or with 0 when the entry has none, so updateObject can use a different report than
            // the one given in the inputs.
            updateAuditEntries();
            if(reportId != null && objectSID != null){
                updateObject();
            }
            if (hasWFSuccessiveTask) {
                updateWFDetails();
            }
            if(!reqMonitorTaskId.equals(0L)){
                updateReqMonitorTaskResultTable();
            }
            // Runs last, after audit and workflow updates have read the results from memory.
            // Deleting the SUCCESS rows leaves a later run of this task with only the groups that
            // still failed.
            deleteSuccessEntries();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Adds every newly added group to the RemoveFromGroup input of the request-monitor task set,
     * then moves the set's schedule when a duration was given.
     */
    protected void updateWFDetails() throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMReqMonitorTask"));
        sq.addJoin(new Join("ADSMReqMonitorTask", "ReqMonitorTaskInputDetails", new String[]{"REQ_MONITOR_TASK_ID"}, new String[]{"REQ_MONITOR_TASK_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("ReqMonitorTaskInputDetails", "ReqMonitorTaskMultiInput", new String[]{"TASK_SINGLE_INPUT_ID"}, new String[]{"TASK_SINGLE_INPUT_ID"}, Join.INNER_JOIN));
        Criteria reqCrit = new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASKSET_ID"), taskSetId, QueryConstants.EQUAL);
        reqCrit = reqCrit.and(new Criteria(Column.getColumn("ReqMonitorTaskInputDetails", "VARIABLE_NAME"), "RemoveFromGroup", QueryConstants.EQUAL));
        sq.setCriteria(reqCrit);
        // Selects every column of the three joined tables, so the DataObject carries the
        // ReqMonitorTaskMultiInput rows that are read and then extended below.
        sq.addSelectColumn(Column.getColumn(null, "*"));
        DataObject dObj = CommonUtil.getPersistence().get(sq);
        ArrayList<String> existingGrp = new ArrayList<String>();
        Long reqInputId = 0L;
        if (dObj != null && !dObj.isEmpty()) {
            Iterator itr = dObj.getRows("ReqMonitorTaskMultiInput");
            while (itr.hasNext()) {
                Row r = (Row) itr.next();
                String grpSid = (String) r.get("SERVER_VALUE");
                // When several input rows match, the id from the last row read is the one new rows
                // are attached to.
                reqInputId = (Long) r.get("TASK_SINGLE_INPUT_ID");
                if (!existingGrp.contains(grpSid)) {
                    existingGrp.add(grpSid);
                }
            }
            // Groups are matched by SID. A group already present in the RemoveFromGroup input is
            // skipped, so running this again does not duplicate rows.
            ArrayList<String> addedGrpList = resultDetails.containsKey("ADDED_GROUPS") ?
                    (ArrayList) resultDetails.get("ADDED_GROUPS") : null;
            Hashtable groupProps = addedGrpList != null ? GroupHandler.getGroupsPropFromDN(domainName, loginId, addedGrpList, "cross-forest") : null;
            if (groupProps != null && !groupProps.isEmpty()) {
                Properties props;
                Enumeration e = groupProps.elements();
                String grpSid, grpName;
                while (e.hasMoreElements()) {
                    props = (Properties) e.nextElement();
                    grpSid = props.getProperty("SID_STRING");
                    if (existingGrp.contains(grpSid)) {
                        continue;
                    }
                    grpName = props.getProperty("GROUP_NAME");
                    Row r = new Row("ReqMonitorTaskMultiInput");
                    // New rows store the group name as CLIENT_VALUE and its SID as SERVER_VALUE,
                    // following the pattern of the existing rows.
                    r.set("TASK_SINGLE_INPUT_ID", reqInputId);
                    r.set("CLIENT_VALUE", grpName);
                    r.set("SERVER_VALUE", grpSid);
                    dObj.addRow(r);
                }
                CommonUtil.getPersistence().update(dObj);
            }
        }
        // The schedule is changed only when both a duration and a duration type were given.
        if (!duration.isEmpty() && !durationType.isEmpty()) {
            CalendarRowConfig calRowConf = new CalendarRowConfig();
            calRowConf.setScheduleType("None");

            Calendar cal = Calendar.getInstance();

            // A date type parses an absolute time such as 2024-01-05 18:30:00. Any other type is
            // an integer offset from now; for example, 2 hours at 10:15:00 gives 12:15:00. An
            // unknown type leaves the time at now.
            if (durationType.equalsIgnoreCase("date")) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = sdf.parse(duration);
                long millis = date.getTime();
                cal.setTimeInMillis(millis);
            } else {
                Integer revertTime = Integer.parseInt(duration);
                cal.setTimeInMillis(System.currentTimeMillis());
                if (durationType.equalsIgnoreCase("minutes")) {
                    cal.add(Calendar.MINUTE, revertTime);
                } else if (durationType.equalsIgnoreCase("hours")) {
                    cal.add(Calendar.HOUR, revertTime);
                } else if (durationType.equalsIgnoreCase("days") || durationType.equalsIgnoreCase("ndays")) {
                    cal.add(Calendar.DATE, revertTime);
                }
            }

            // The one-time start comes from the calendar fields; Calendar.MONTH is zero-based and
            // is passed through without change.
            calRowConf.setExecutionTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
            calRowConf.setStartDate(cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));

            Criteria schCrit = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
            DataObject schDO = CommonUtil.getPersistence().getForPersonality("Schedule_Pers", schCrit);
            SchedulerHandler.createCalendarScheduler(schDO, calRowConf);
            SchedulerUtil.updateScheduleInScheduleNode(schDO);

            CalendarRowConfig.Date1 date = new CalendarRowConfig.Date1(cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
            CalendarRowConfig.Time1 time = new CalendarRowConfig.Time1(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));

            // Refreshes the TIME_SUMMARY text of the automation linked to this schedule with the
            // same date and time.
            Criteria timeBasedCrit = new Criteria(Column.getColumn("ADSMTimeBasedAutomation", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
            DataObject timeBasedDO = CommonUtil.getPersistence().get("ADSMTimeBasedAutomation", timeBasedCrit);
            if (timeBasedDO != null && !timeBasedDO.isEmpty()) {
                Row timeBasedAutoRow = timeBasedDO.getFirstRow("ADSMTimeBasedAutomation");
                timeBasedAutoRow.set("CREATION_TIME", System.currentTimeMillis());
                timeBasedAutoRow.set("TIME_SUMMARY", date.toString() + " " + time.toString());
                timeBasedDO.updateRow(timeBasedAutoRow);
            }
            CommonUtil.getPersistence().update(timeBasedDO);

            Long taskId = SchedulerUtil.getTaskIDFromSchedulerID(scheduleId);
            // Looks up the scheduler task for scheduleId and calls enableDisableScheduler with the
            // value 3 after the new start time was stored.
            SchedulerHandler.enableDisableScheduler(scheduleId, taskId, 3);
        }
    }

    /**
     * Writes this run's outcome into the request-monitor result row matched by task id and object
     * GUID: the failure key when one was set, otherwise the localized success text.
     */
    protected void updateReqMonitorTaskResultTable(){
        try {
            final Object errMsg = resultDetails.get("ERROR_MESSAGE");
            Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "OBJECT_GUID"), guid, QueryConstants.EQUAL));
            DataObject dataObject = CommonUtil.getPersistence().get("ReqMonitorTaskResultDetails", criteria);
            Row row = dataObject.getRow("ReqMonitorTaskResultDetails");
            // getRow returns a single row, so only one row matching the criteria is updated.
            row.set("MESSAGE", errMsg != null ? errMsg : rb.getString("admp.workflow.certification_status_revoked_success"));
            dataObject.updateRow(row) ;
            CommonUtil.getPersistence().update(dataObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
    /**
     * Adds the audited groups to the form-layout member-of rows of the object at userIndex,
     * skipping DNs that are already stored.
     */
    protected void updateLayoutAuditEntries(Long userIndex, Long templateCategoryId, ArrayList<String> auditList) {
        try {
            // FcExecuteFormFlow is loaded and called by reflection with userIndex,
            // FcExecuteActionConstants.resultDataId and templateCategoryId.
            Class klass = Class.forName("com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormFlow");
            Object fcExecFormFlowObj = klass.newInstance();
            Method getDetailsMethod = klass.getDeclaredMethod("getSingleObjectDetailsFromDB", Long.class, Integer.class, Long.class);
            DataObject dObj = (DataObject) getDetailsMethod.invoke(fcExecFormFlowObj, userIndex, FcExecuteActionConstants.resultDataId, templateCategoryId);
            if(dObj == null || dObj.isEmpty()){
                return;
            }
            String memberOfTable = "FcBulkUserMemberOfVals";
            String singleValsTable = "FcBulkUserSingleVals";
            Row singleValRow = dObj.getFirstRow(singleValsTable);
            Object pgDNObj = singleValRow.get("PRIMARY_GROUP_ID");
            // The primary group's DN is added to auditList itself. That list is the ADDED_GROUPS
            // list, so the syslog text built afterwards includes it as well.
            if(pgDNObj != null){
                String pgDN = (String) pgDNObj;
                if(!pgDN.isEmpty() && !auditList.contains(pgDN))
                    auditList.add(pgDN);
            }
            ArrayList<String> existingList = new ArrayList<String>();
            Iterator itr = dObj.getRows(memberOfTable);
            while(itr.hasNext()){
                Row existingRow = (Row) itr.next();
                String dn = (String) existingRow.get("MEMBER_OF");
                existingList.add(dn);
            }
            // Only groups that resolve through GroupHandler are written, and each row takes its
            // DN, group type and GUID from the resolved properties.
            Hashtable groupProps = GroupHandler.getGroupsPropFromDN(domainName, loginId, auditList, "cross-forest");
            if(groupProps != null && !groupProps.isEmpty()){
                Enumeration keyEnum = groupProps.keys();
                while(keyEnum.hasMoreElements()){
                    String key = (String) keyEnum.nextElement();
                    Properties prop = (Properties) groupProps.get(key);
                    String groupDN = prop.getProperty("DISTINGUISHED_NAME");
                    // Compares the resolved DN with the stored MEMBER_OF values, so groups the
                    // layout already shows are not added twice.
                    if(!existingList.contains(groupDN)){
                        Row r = new Row(memberOfTable);
                        r.set("OBJECT_INDEX_ID", userIndex);
                        r.set("OBJECT_INDEX_TYPE", FcExecuteActionConstants.resultDataId);
                        r.set("MEMBER_OF", groupDN);
                        r.set("GROUPTYPE", prop.getProperty("GROUPTYPE"));
                        r.set("OBJECT_GUID", prop.getProperty("OBJECT_GUID"));
                        dObj.addRow(r);
                    }
                }
                CommonUtil.getPersistence().update(dObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Merges auditGroupList into the audit property named ldapName for objectId. The stored value
     * is a list of bracketed DNs separated by comma and space.
     */
    protected void updateCreationAuditEntries(ArrayList<String> auditGroupList, String ldapName) {
        // Captures the text between "[" and either "], " or a final "]". For example,
        // "[CN=A,DC=x], [CN=B,DC=x]" yields CN=A,DC=x and CN=B,DC=x, because commas inside a DN
        // are not followed by "]".
        Pattern regexPattern = Pattern.compile("(?<=\\[)(.*?)(?=],\\s|(?=]$))");
        try {
            ArrayList<String> existingList = new ArrayList<String>();
            StringBuffer valueStr = new StringBuffer();
            Criteria crit = new Criteria(Column.getColumn("ADSMAuditObjProps", "OBJECT_ID"), objectId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("ADSMAuditObjProps", "PROP_LDAP_NAME"), ldapName, QueryConstants.EQUAL));
            DataObject dObj = CommonUtil.getPersistence().get("ADSMAuditObjProps", crit);
            Row memberOfRow = null;
            if (dObj != null && !dObj.isEmpty()) {
                memberOfRow = dObj.getFirstRow("ADSMAuditObjProps");
                String value = (String) memberOfRow.get("PROP_VALUE");
                value = EscapeUtil.deEscapeNewLineChars(value);
                Matcher match = regexPattern.matcher(value);
                String dn;
                while (match.find()) {
                    // The existing DNs are written back in their original order, and new groups
                    // are appended after them.
                    dn = match.group();
                    valueStr.append("[" + dn + "], ");
                    existingList.add(dn);
                }
            }
            Hashtable groupProps = GroupHandler.getGroupsPropFromDN(domainName, loginId, auditGroupList, "cross-forest");
            if(groupProps != null && !groupProps.isEmpty()){
                Enumeration keyEnum = groupProps.keys();
                while(keyEnum.hasMoreElements()){
                    String key = (String) keyEnum.nextElement();
                    Properties prop = (Properties) groupProps.get(key);
                    String groupDN = prop.getProperty("DISTINGUISHED_NAME");
                    // New entries come from the resolved DISTINGUISHED_NAME and are skipped when
                    // that exact DN is already present.
                    if(!existingList.contains(groupDN)){
                        valueStr.append("[" + groupDN + "], ");
                    }
                }
                // With no stored property, a new row keyed by object id and ldapName is created.
                // The update below needs dObj to exist, even when the lookup returned no rows.
                if(memberOfRow == null){
                    memberOfRow = new Row("ADSMAuditObjProps");
                    memberOfRow.set("OBJECT_ID", objectId);
                    memberOfRow.set("PROP_LDAP_NAME", ldapName);
                }
                if(valueStr.length() > 0){
                    // Cuts off the trailing ", ". For example, "[CN=A,DC=x], " is stored as
                    // "[CN=A,DC=x]", with newlines escaped.
                    memberOfRow.set("PROP_VALUE", EscapeUtil.escapeNewLineChars(valueStr.substring(0, valueStr.length()-2)));
                    // findRow decides between updating the stored row and adding the new one.
                    if(dObj.findRow(memberOfRow) != null){
                        dObj.updateRow(memberOfRow);
                    }else{
                        dObj.addRow(memberOfRow);
                    }
                    CommonUtil.getPersistence().update(dObj);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites the audit entry's STATUS text and STATUS_CODE from the final task status: 4 gives
     * FAILURE and any other value gives SUCCESS.
     */
    protected void removeDelayTaskMsg() {
        // Matches each period-ended segment that has more text after its period, so the last
        // segment is dropped. For example, "A.B.C." becomes "A.B.", and a status with no period
        // gives no match.
        Pattern regex = Pattern.compile("(?<=^|\\.)(.*?)(?=\\..)");
        try {
            HashMap auditObj = HDTAuditUtil.getAuditObjDetails(objectId);
            if (!auditObj.isEmpty()) {
                StringBuffer updatedValue = new StringBuffer();
                String status = (String) auditObj.get("STATUS");
                Matcher match = regex.matcher(status);
                while (match.find()) {
                    updatedValue.append(match.group() + ".");
                }
                // When earlier segments remain, a failed task also gets the failed-task message
                // with its id appended before STATUS is saved.
                if (updatedValue.length() > 0) {
                    if (this.status == 4) {
                        updatedValue.append(MessageFormat.format(rb.getString("admp.mgmt.delayed_task.audit_failed_task_msg"), delayedTaskId.toString()));
                    }
                    Criteria crit = new Criteria(Column.getColumn("ADSMAuditObjs", "OBJECT_ID"), objectId, QueryConstants.EQUAL);
                    UpdateQuery uq = new UpdateQueryImpl("ADSMAuditObjs");
                    uq.setCriteria(crit);
                    uq.setUpdateColumn("STATUS", EscapeUtil.escapeNewLineChars(updatedValue.toString()));
                    if (this.status == 4) {
                        uq.setUpdateColumn("STATUS_CODE", HDTAuditUtil.FAILURE);
                    } else {
                        uq.setUpdateColumn("STATUS_CODE", HDTAuditUtil.SUCCESS);
                    }
                    CommonUtil.getPersistence().update(uq);
                } else if (status.equalsIgnoreCase(rb.getString("admp.mgmt.delayed_task.audit_msg"))) {
                    if (this.status == 4) {
                        updatedValue.append(MessageFormat.format(rb.getString("admp.mgmt.delayed_task.audit_failed_task_msg"), delayedTaskId.toString()));
                        Criteria crit = new Criteria(Column.getColumn("ADSMAuditObjs", "OBJECT_ID"), objectId, QueryConstants.EQUAL);
                        UpdateQuery uq = new UpdateQueryImpl("ADSMAuditObjs");
                        uq.setCriteria(crit);
                        uq.setUpdateColumn("STATUS", EscapeUtil.escapeNewLineChars(updatedValue.toString()));
                        uq.setUpdateColumn("STATUS_CODE", HDTAuditUtil.FAILURE);
                        CommonUtil.getPersistence().update(uq);
                    } else {
                        Criteria crit = new Criteria(Column.getColumn("ADSMAuditObjs", "OBJECT_ID"), objectId, QueryConstants.EQUAL);
                        UpdateQuery uq = new UpdateQueryImpl("ADSMAuditObjs");
                        uq.setCriteria(crit);
                        // On success, STATUS is replaced only when a REMOVE_GROUPS input exists.
                        // Otherwise only STATUS_CODE changes.
                        if (removeInputId!=0) {
                            uq.setUpdateColumn("STATUS", rb.getString("admp.mgmt.mod_grp_attribs.statmsg.removegroup_operation_success"));
                        }
                        uq.setUpdateColumn("STATUS_CODE", HDTAuditUtil.SUCCESS);
                        CommonUtil.getPersistence().update(uq);
                    }
                } else {
                    logg.log(Level.WARNING, "Unable to update status for task: " + delayedTaskId);
                }
            } else {
                logg.log(Level.WARNING, "Unable to update status for task audit obj empty: " + delayedTaskId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Fills the syslog record with the action, the object and domain names, the technician and a
     * localized status text.
     */
    protected void fillSyslogDetails(JSONObject syslogMessage) {
        try {
            syslogMessage.put("ACTION", rb.getString(actionName));
            syslogMessage.put(rb.getString("admp.mgmt.common.text.task"), rb.getString("admp.common.delayed.background_task"));
            // The object name is sAMAccountName, or displayName when sAMAccountName is null or
            // empty.
            syslogMessage.put(rb.getString("admp.mgmt.common.text.object_name"), samAccountName != null && !samAccountName.isEmpty() ? samAccountName : displayName);
            syslogMessage.put(rb.getString("admp.mgmt.common.text.domain_name"), domainName);
            syslogMessage.put(rb.getString("admp.common.text.status"), this.status);
            Properties hdtProp = HelpdeskUtil.getHDTProp(loginId, rb);
            String hdtName = hdtProp.getProperty("FULL_NAME");
            if (hdtName != null) {
                syslogMessage.put("TechnicianName", hdtName);
            } else {
                syslogMessage.put("TechnicianName", "");
            }
            String status = rb.getString("admp.mgmt.common.text.successfully_modified");
            // The second put on the same status key replaces the numeric task status with text:
            // the failure key set by postRunAction when present, otherwise the success text.
            if(resultDetails.containsKey("ERROR_MESSAGE") && !(((String) resultDetails.get("ERROR_MESSAGE")).isEmpty())){
                status = rb.getString((String) resultDetails.get("ERROR_MESSAGE"));
            }
            syslogMessage.put(rb.getString("admp.common.text.status"), status);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the syslog record, merges the added and removed groups into the audit records, starts
     * an orchestration trigger with the collected action codes, sends the syslog message, and then
     * rewrites the audit status text.
     */
    protected void updateAuditEntries() {
        try {
            JSONObject syslogMessage = new JSONObject();
            fillSyslogDetails(syslogMessage);
            ArrayList<String> auditGroupList = resultDetails.containsKey("ADDED_GROUPS") ? (ArrayList) resultDetails.get("ADDED_GROUPS") : null;
            List<String> actionList = new ArrayList<String>();
            ArrayList<Long> auditList = new ArrayList<Long>();
            ArrayList<Long> auditObjectIdList = new ArrayList<Long>();
            Integer userObjectId = 0;
            if(auditGroupList != null){
                HashMap auditDetails = HDTAuditUtil.getAuditObjDetails(objectId);
                // reportId is replaced by the audit's REPORT_ID, or by 0 when the audit has none,
                // and it is used later by postRunAction's updateObject check and by the
                // orchestration trigger.
                reportId = auditDetails.containsKey("REPORT_ID") ? (Integer)auditDetails.get("REPORT_ID") : 0;
                Long userIndex = auditDetails.containsKey("USER_INDEX") ? Long.parseLong((String)auditDetails.get("USER_INDEX")) : 0L;
                Long templateCategoryId = auditDetails.containsKey("TEMPLATE_CATEGORY_ID") ? Long.parseLong((String)auditDetails.get("TEMPLATE_CATEGORY_ID")) : 0L;
                // For a report outside creationIds, userIndex is cleared, so the layout tables are
                // updated only for those reports and the audit property is updated for all others.
                if(!Arrays.asList(creationIds).contains(reportId)){
                    userIndex = 0L;
                }
                if(!userIndex.equals(0L)){
                    updateLayoutAuditEntries(userIndex, templateCategoryId, auditGroupList);
                }else{
                    // For contact, computer and group creation templates, the added groups go into
                    // the memberOf audit property; for any other template they go into the
                    // property named by the add-groups resource key.
                    if (FcExecuteActionConstants.contactCreationTemplateCategoryId.equals(templateCategoryId) || FcExecuteActionConstants.computerCreationTemplateCategoryId.equals(templateCategoryId) || FcExecuteActionConstants.groupCreationTemplateCategoryId.equals(templateCategoryId)) {
                        updateCreationAuditEntries(auditGroupList, "memberOf");
                    } else {
                        updateCreationAuditEntries(auditGroupList, "admp.mgmt.delayed_task.add_groups");
                    }
                }
                syslogMessage.put(rb.getString("admp.mgmt.delayed_task.add_groups"), auditGroupList.toString());
                // A missing OBJECT_TYPE counts as user. A user records two action codes and
                // userObjectId 1, a group records one code and 2, and any other type records none.
                String objectType = auditDetails.containsKey("OBJECT_TYPE") ? (String)auditDetails.get("OBJECT_TYPE") : "user";
                if(objectType.equalsIgnoreCase("user")){
                    userObjectId = 1;
                    actionList.add(DelegationUtil.ADD_TO_GROUP.toString());
                    actionList.add("1019");
                }else if(objectType.equalsIgnoreCase("group")){
                    userObjectId = 2;
                    actionList.add("1097");
                }
                Long auditId = auditDetails.containsKey("AUDIT_ID") ? Long.parseLong((String)auditDetails.get("AUDIT_ID")) : 0L;
                Long auditObject = auditDetails.containsKey("OBJECT_ID") ? Long.parseLong((String)auditDetails.get("OBJECT_ID")) : 0L;
                auditList.add(auditId);
                auditObjectIdList.add(auditObject);
            }
            // The removed groups are handled separately, with their own audit property and action
            // codes. When both lists exist, auditList and auditObjectIdList each receive two
            // entries.
            auditGroupList = resultDetails.containsKey("REMOVED_GROUPS") ? (ArrayList) resultDetails.get("REMOVED_GROUPS") : null;
            if(auditGroupList != null){
                updateCreationAuditEntries(auditGroupList, "admp.mgmt.delayed_task.removed_groups");
                syslogMessage.put(rb.getString("admp.mgmt.delayed_task.removed_groups"), auditGroupList.toString());
                HashMap auditDetails = HDTAuditUtil.getAuditObjDetails(objectId);
                final String objectType = auditDetails.containsKey("OBJECT_TYPE") ? (String)auditDetails.get("OBJECT_TYPE") : "user";
                reportId = auditDetails.containsKey("REPORT_ID") ? (Integer)auditDetails.get("REPORT_ID") : 0;
                if(objectType.equalsIgnoreCase("user")){
                    userObjectId = 1;
                    actionList.add("1234");
                    actionList.add("1019");
                }else if(objectType.equalsIgnoreCase("group")){
                    userObjectId = 2;
                    actionList.add("1099");
                }
                Long auditId = auditDetails.containsKey("AUDIT_ID") ? Long.parseLong((String)auditDetails.get("AUDIT_ID")) : 0L;
                Long auditObject = auditDetails.containsKey("OBJECT_ID") ? Long.parseLong((String)auditDetails.get("OBJECT_ID")) : 0L;
                auditList.add(auditId);
                auditObjectIdList.add(auditObject);
            }
            // guid and the OU name from objectDN form the single map entry given to the
            // orchestration trigger.
            String OUName = DirectoryObjectUtil.getOUNameFromDN(objectDN);
            LinkedHashMap<String, String> guidOUNameMap = new LinkedHashMap<String, String>();
            guidOUNameMap.put(guid, OUName);
            
            // The trigger receives the ids, the action codes and the reportId that may have just
            // been replaced from the audit entry.
            OrchestrationTrigger orchestrationTrigger = new OrchestrationTrigger(auditList, auditObjectIdList, guidOUNameMap, userObjectId , new Hashtable(), loginId, reportId, actionList, domainName, rb);
            orchestrationTrigger.start();
            
            LogForwarderAPI.getInstance().sendMessage(syslogMessage);
            // Runs after the syslog message was sent, using the status that postRunAction already
            // set.
            removeDelayTaskMsg();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Runs the listener of the report's result table against the changed object, choosing the
     * update call by the object class that the listener reports.
     */
    protected void updateObject() {
        try {
            final Criteria reportCrit = new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"), reportId, QueryConstants.EQUAL);
            final DataObject dObj = CommonUtil.getPersistence().get("ADSMReports", reportCrit);
            if (dObj == null || dObj.isEmpty()) {
                return;
            }
            final Row r = dObj.getFirstRow("ADSMReports");
            final String resultTableName = (String) r.get("RESULT_TABLE_NAME");
            if (resultTableName == null || resultTableName.isEmpty()) {
                return;
            }
            // ModifyUserListener is created by reflection, and its initForBGTask returns the
            // objectClass and the attribute list for the update.
            Class klass = Class.forName("com.adventnet.sym.adsm.common.webclient.usermanagement.ModifyUserListener");
            Object listener = klass.getDeclaredConstructor().newInstance();
            Method initMethod = klass.getDeclaredMethod("initForBGTask", Row.class, String.class, Long.class, AdventNetResourceBundle.class);
            final HashMap initProps = (HashMap)initMethod.invoke(listener, r, domainName, loginId, rb);
            final String objectClass = (String) initProps.get("objectClass");
            final ArrayList attributeList = (ArrayList) initProps.get("attrList");
            // Users and groups both go through updateUser, computers through updateComputer and
            // contacts through updateContact; any other class changes nothing.
            switch (objectClass) {
                case "user":
                    ADHandlerForMgmt.updateUser(domainName, loginId, objectSID, objectDN, attributeList, (NativeListener)listener);
                    break;
                case "group":
                    ADHandlerForMgmt.updateUser(domainName, loginId, objectSID, objectDN, attributeList, (NativeListener)listener);
                    break;
                case "computer":
                    ADHandler.updateComputer(domainName, loginId, objectSID, objectDN, attributeList, (NativeListener)listener);
                    break;
                // Contacts are addressed by guid instead of objectSID.
                case "contact":
                    ADHandler.updateContact(domainName, loginId, guid, objectDN, attributeList, (NativeListener)listener);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Deletes the child rows chosen by the two input ids and the SUCCESS marker, so a later run of
     * this task reads only rows that are still unresolved.
     */
    protected void deleteSuccessEntries(){
        try {
            Criteria crit = new Criteria(Column.getColumn("BackgroundTaskMultiInputDetails", "TASK_INPUT_ID"), removeInputId, QueryConstants.EQUAL);
            crit = crit.or(new Criteria(Column.getColumn("BackgroundTaskMultiInputDetails", "TASK_INPUT_ID"), addInputId, QueryConstants.EQUAL));
            crit = crit.and(new Criteria(Column.getColumn("BackgroundTaskMultiInputDetails", "ERROR_MESSAGE"), SUCCESS, QueryConstants.EQUAL));
            CommonUtil.getPersistence().delete(crit);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Integer percentage of rows that succeeded. For example, 3 of 7 gives 300 / 7 = 42. A task
     * with no rows leaves the percent unchanged.
     */
    @Override
    protected void calculateCompletionPercent() {
        if (totalObjects > 0) {
            completedPrecent = (updatedObjects * 100) / totalObjects;
        }
    }
}
