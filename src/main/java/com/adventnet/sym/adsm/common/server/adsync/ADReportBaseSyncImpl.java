/*
 * Runs a directory report sync for one domain by connecting the shared update queues, a SID queue
 * and a per-object sync implementation. Callers first call initialize(domain, objects, flag),
 * which resolves each object type to a base table, gathers its column sets and registers them with
 * QueueHandler. Then they call initialize(type, fullSync, ...), which picks the SyncImplInterface
 * that later receives every row passed to addRow. The two waitForCompletion overloads flush the
 * queues, finalize the implementation and release the registration. postNativeUpdation loads the
 * temporary DN file into its table and deletes the file.
 */
package com.adventnet.sym.adsm.common.server.adsync;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.SidQueue;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.queue.Queue;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.queue.QueueProperties;
import com.adventnet.sym.adsm.common.server.queue.QueueUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.FileManager;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroHandler;
import com.manageengine.ads.fw.adsync.ADSyncInterface;
import com.manageengine.ads.fw.adsync.ADSyncListener;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADReportBaseSyncImpl implements ADSyncInterface, NativeListener {
    /**
     * Shared by all instances, so sync logging from every domain goes to the same named logger.
     */
    protected static Logger logger = Logger.getLogger("ADSyncLogger");
    public AdventNetResourceBundle rb = null;
    protected String objType = null;
    protected String domainName = null;
    protected String baseTableName = null;
    protected String objectType = null;
    protected Long queueRegID = null;
    protected boolean isFullSync = false;
    protected boolean updateBaseTable = false;
    /**
     * Maps each table name to the list of attribute Properties chosen for it in getTableColumns;
     * handed to the sync implementation in initialize.
     */
    protected Hashtable attributeProps = null;
    protected ArrayList adAttributeList = null;
    protected ObjectClass objClass = null;
    protected QueueProperties queueProp = null;
    protected Hashtable listenerHash = null;
    ArrayList multiValueTables = null;
    /**
     * Becomes true once any collected attribute has the LDAP name isDeleted; handleDeletedObjects
     * does nothing unless this is set.
     */
    protected Boolean hasIsDeleted = false;
    protected boolean isCompleted = false;
    protected SyncImplInterface adsync = null;
    /**
     * Static, so every instance draws from one counter when naming its temporary file; only read
     * or changed while holding obj.
     */
    public static Long temp = null;
    private static Object obj = new Object();
    protected Hashtable otherPropertiesHash = null;
    protected SidQueue queue = null;
    protected String sidTableName = null;

    protected String tempTableName = null;
    protected String dirName = null;
    protected PrintWriter writer = null;
    /**
     * Filled through the sync implementation, which receives it in setProperties, and passed to
     * WFAssigneeMacroHandler.updateManager at the end of waitForCompletion().
     */
    protected Hashtable managerHash = null;
    public ADSyncListener adSyncListener = null;
    private String currSyncType = null;

    public ADReportBaseSyncImpl() {
        queue = new SidQueue();
        queueProp = new QueueProperties();
        rb = ResourceBundleMgr.getInstance().getBundle();
        attributeProps = new Hashtable();
        listenerHash = new Hashtable();
        managerHash = new Hashtable();
    }

    public void setOtherProperties(Hashtable otherPropertiesHash) {
        this.otherPropertiesHash = otherPropertiesHash;
    }

    public void addRow(Properties prop) {
        // Every row is forwarded unchanged, so adsync must already be set by initialize(type, ...)
        // or updateSecurityPrincipals.
        adsync.addRow(prop);
    }

    public void postADActions(Properties prop) {

    }

    public void deRegister() {

        // Hands a fresh empty table to the sync implementation rather than clearing the existing
        // one, so the implementation drops the listeners it held.
        listenerHash = new Hashtable();
        if (adsync != null)
            adsync.setListener(listenerHash);
    }

    public String getTableName() {

        return adsync.getTableName();

    }

    public boolean isCompleted() {
        return isCompleted;
    }

    public boolean handleError(Properties properties) {
        return true;
    }

    public boolean isExcludeChildOU() {
        return false;
    }

    public boolean isReturnData() {
        return false;
    }

    public boolean isDuplicateResultRow(Properties prop) {
        return false;
    }

    protected ArrayList getObjIdList(String tableName) {
        return getObjIdList(tableName, this.objType);
    }


    protected ArrayList getObjIdList(String tableName, String objectType) {
        // Also stores the class in objClass, which initialize and handleDeletedObjects later use
        // for the queue lookup.
        objClass = DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName(tableName, objectType);
        ArrayList objectIds = new ArrayList();
        objectIds.add(objClass.getId());
        return objectIds;
    }

    protected Hashtable getTableColumns(String tableName) {


        // The UVH mapping table used for ranged attributes takes its columns from
        // RangedAttributeSyncUtil instead of the report attribute handler.
        if (tableName.equals("ADSMADUVHVsGuidMapping") && objType.equals("rangedAttr")) {
            return RangedAttributeSyncUtil.getRangedAttributeTableColumns();
        } else {
            return getTableColumns(tableName, this.objType);
        }
    }

    protected Hashtable getTableColumns(String tableName, String objType) {

        Hashtable hash = new Hashtable();

        //for the report module,return objectGUID of every object
        this.adAttributeList.add("objectGUID");
        ArrayList attributeList = ReportAttributeHandler.getInstance().getAttributes(tableName, objType, this.adAttributeList, null);
        HashMap totalAttrHash = ReportAttributeHandler.getInstance().getTotalAttributesIds();
        ArrayList tableNames = ADSyncUtil.getTableNames(attributeList);

        for (int i = 0; i < tableNames.size(); i++) {
            String table = (String) tableNames.get(i);
            ArrayList attributes = new ArrayList();
            ArrayList columns = new ArrayList();
            for (int j = 0; j < attributeList.size(); j++) {
                Properties p = (Properties) attributeList.get(j);
                Boolean isMultiSyncAttr = (Boolean) p.get("SYNC_IN_MULTI_DC");
                String columnName = p.getProperty("ATTRIB_COLUMN_NAME");
                Integer attrId = (Integer) p.get("ATTRIB_ID");
                String ldapName = (String) p.get("ATTRIB_LDAP_NAME");
                // A column is kept in either of two cases. In the first, it belongs to this table,
                // is counted in the total-attribute set (or the table is the schema or
                // service-account table), and is not a multi-DC attribute unless it is
                // OBJECT_GUID. In the second, it is COMPUTER_UNIQUE_ID or OU_UNIQUE_ID of this
                // table. Everything else is dropped unless its id is in
                // ATTRIBS_NOT_IN_TOTAL_REPORTS and it belongs to this table.
                if ((isMultiSyncAttr && !columnName.equals("OBJECT_GUID") || !(table.equalsIgnoreCase(p.getProperty("TABLE_NAME")) && (totalAttrHash.containsKey(attrId) || (table.equalsIgnoreCase("ADSMAttributeSchemaDetails") || table.equalsIgnoreCase("ADSMServiceAccountGeneralDetails"))))) && !((columnName.equalsIgnoreCase("COMPUTER_UNIQUE_ID") || columnName.equalsIgnoreCase("OU_UNIQUE_ID")) && table.equalsIgnoreCase(p.getProperty("TABLE_NAME")))) {
                    if (Arrays.asList(ADSyncConstants.ATTRIBS_NOT_IN_TOTAL_REPORTS).contains(attrId) && table.equalsIgnoreCase(p.getProperty("TABLE_NAME"))) {
                        columns.add(columnName);
                        attributes.add(p);
                    }
                } else {
                    columns.add(columnName);
                    attributes.add(p);
                }
                if (ldapName.equals("isDeleted"))
                    this.hasIsDeleted = true;

            }

            // Moves UNIQUE_ID to the front, for example [NAME, UNIQUE_ID, SID] becomes [UNIQUE_ID,
            // NAME, SID]. It is added even when no attribute supplied it.
            if (columns.contains("UNIQUE_ID"))
                columns.remove("UNIQUE_ID");
            columns.add(0, "UNIQUE_ID");
            // BitLocker recovery objects get no UNIQUE_ID column at all.
            if (objType != null && objType.equalsIgnoreCase("msFVE-RecoveryInformation"))
                columns.remove("UNIQUE_ID");

            hash.put(table, columns);
            // Only tables that received at least one attribute get an entry in attributeProps,
            // while hash always gets a column list, which may hold only UNIQUE_ID.
            if (attributes != null && !attributes.isEmpty()) {
                attributeProps.put(table, attributes);
            }
        }

        return hash;
    }

    public void setSyncType(String syncType) {
        this.currSyncType = syncType;
    }

    /**
     * Initiliaze the creation of temporary files for ADSMUpdatedDNObjectDetails table
     */
    public void initializeTempFilesForValsTable() {

        try {
            // The first call seeds the counter with the current time and later calls add one. If
            // the seed is 1000, two instances get the suffixes _1000 and _1001 and never share a
            // file.
            synchronized (obj) { //temp variable is usefull to generate distinct file name
                if (this.temp == null) {
                    this.temp = System.currentTimeMillis();
                } else {
                    this.temp++;
                }
                tempTableName = "ADSMUpdatedDNObjectDetails" + "_" + this.temp.toString();
            }

            // The file lives under the server.home temp directory. After the next lines, dirName
            // holds the file's full canonical path with forward slashes, not the directory.
            dirName = System.getProperty("server.home") + File.separator + "temp" + File.separator;
            writer = new PrintWriter(dirName + "" + tempTableName + ".txt", QueueUtil.getFileEncoding());
            File tempFile = new File(dirName + "" + tempTableName + ".txt");
            dirName = tempFile.getCanonicalPath();
            dirName = dirName.replace('\\', '/');


        } catch (Exception e) {
            // On failure writer may stay null, and postNativeUpdation then skips the DN table
            // load.
            e.printStackTrace();
        }

    }

    public String initialize(String type, boolean isFullSync, String searchString, ArrayList objectAttrib, String baseDN) {
        // Needs sidTableName and otherPropertiesHash from earlier calls: initialize(domain,
        // objects, flag) sets the first, and setOtherProperties the second. A null hash fails at
        // the put below.
        objectType = type;
        this.isFullSync = isFullSync;
        queue.setProperties(this.sidTableName, isFullSync);
        // baseTableName still holds the table resolved for the last object in the earlier
        // initialize call.
        if (baseTableName != null) {
            objClass = DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName(this.baseTableName);
            Queue baseQueue = QueueHandler.getInstance().getQueue(objClass.getId());
            queueProp.setSyncType(type);
            queueProp.setDomainName(domainName);
            queueProp.setFullSync(isFullSync);
            baseQueue.setQueueObject(this.queueRegID, queueProp);
            this.multiValueTables = objClass.getMultiValueTables();
        }
        this.otherPropertiesHash.put("syncType", this.currSyncType);
        this.otherPropertiesHash.put("objectAttributes", objectAttrib);
        // The implementation is chosen from the raw type before getTableName runs, because
        // getTableName may replace objectType with a short form. For example, user_report_x
        // becomes user.
        adsync = SyncImplFactory.getInstance().getSyncImpl(objectType);
        getTableName(objectType);
        // Only security ACE implementations also receive the ADSyncListener.
        if (objectType.startsWith("securityACES")) {
            adsync.setProperties(domainName, baseTableName, objectType, this.queueRegID, isFullSync, queue, this.multiValueTables, this.attributeProps, this.writer, this.tempTableName, this.managerHash, this.otherPropertiesHash, this.adSyncListener);
        } else {
            adsync.setProperties(domainName, baseTableName, objectType, this.queueRegID, isFullSync, queue, this.multiValueTables, this.attributeProps, this.writer, this.tempTableName, this.managerHash, this.otherPropertiesHash);
        }
        return searchString;
    }

    /**
     * objectIds and columns collect every resolved table's class id and column lists into one
     * queue registration. Security ACE types are skipped, and if every entry is one, queueRegID
     * stays null.
     */
    public void initialize(String domainName, ArrayList objectList, boolean updateBaseTable) {

        this.domainName = domainName;
        this.updateBaseTable = updateBaseTable;
        this.sidTableName = CommonUtil.getSIDTableName(domainName);
        Hashtable columns = new Hashtable();
        ArrayList objectIds = new ArrayList();
        this.initializeTempFilesForValsTable();
        for (int i = 0; i < objectList.size(); i++) {
            if (!objectList.get(i).toString().startsWith("securityACES")) {
                getTableName((String) objectList.get(i));
                objectIds.addAll(getObjIdList(this.baseTableName));
                columns.putAll(getTableColumns(this.baseTableName));
            }
        }
        if (!objectIds.isEmpty()) {
            queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds, columns);
        }
        queue.start();

    }

    /**
     * Sets baseTableName and objType from the type string, and usually objectType too; unmatched
     * types leave all three unchanged. Branch order matters. The ranged, manager and managedBy
     * suffixes are tested first, so group_report_member_rangedAttr maps to the UVH table. The
     * exact BitLocker name is checked before the general computer_report prefix.
     */
    private void getTableName(String objectTyp) {
        if (objectTyp.endsWith("rangedAttr") || objectTyp.endsWith("managerAttr") || objectTyp.endsWith("managedByAttr")) {
            baseTableName = "ADSMADUVHVsGuidMapping";
            objType = "rangedAttr";
        } else if (objectTyp.startsWith("user_report")) {
            baseTableName = "ADSMUserGeneralDetails";
            objType = "user";
            objectType = "user";
        } else if (objectTyp.equalsIgnoreCase("computer_report_bitlockerkeys")) {
            baseTableName = "ADSMBitlockerGeneralDetails";
            objType = "msFVE-RecoveryInformation";
            objectType = "msFVE-RecoveryInformation";
        } else if (objectTyp.startsWith("computer_report")) {
            baseTableName = "ADSMComputerGeneralDetails";
            objType = "computer";
            objectType = "computer";
        } else if (objectTyp.startsWith("contact_report")) {
            baseTableName = "ADSMContactGeneralDetails";
            objType = "contact";
            objectType = "contact";
        } else if (objectTyp.startsWith("group_report")) {
            baseTableName = "ADSMGroupGeneralDetails";
            objType = "group";
            objectType = "group";
        } else if (objectTyp.startsWith("organizationalUnit")) {
            baseTableName = "ADSMOUDetails";
            objType = "organizationalUnit";
            objectType = "organizationalUnit";
        } else if (objectTyp.startsWith("attributeSchema")) {
            baseTableName = "ADSMAttributeSchemaDetails";
            objType = "attributeSchema";
            objectType = "attributeSchema";
        } else if (objectTyp.startsWith("serviceAccount")) {
            baseTableName = "ADSMServiceAccountGeneralDetails";
            objType = "serviceAccount";
            objectType = "serviceAccount";
        }

    }

    /**
     * Pushes the data queued under this registration, drains the SID queue, then lets the
     * implementation finalize. Always returns true.
     */
    public boolean waitForCompletion(String type) {
        if (baseTableName != null) {
            ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName(this.baseTableName, this.objType);
            Queue baseQueue = QueueHandler.getInstance().getQueue(objectClass.getId());
            baseQueue.updateData(queueRegID);
            if (queue != null) {
                queue.waitForCompletion();
            }
        }
        adsync.finalizeSync();
        return true;
    }

    /**
     * Must follow waitForCompletion(type). It posts native data before deregistering from
     * QueueHandler, writes the domain's UVH cache, drains and stops the SID queue, updates manager
     * reports, and only then marks the sync completed.
     */
    public void waitForCompletion() {

        if (baseTableName != null) {
            QueueHandler.getInstance().postNativeData(queueRegID);
            QueueHandler.getInstance().deRegister(queueRegID);
            ObjectUVHCache.getInstance().updateDB(this.domainName);
        }
        deRegister();
        if (queue != null) {
            queue.waitForCompletion();
            queue.shutDown();
        }
        //to update manager's report
        WFAssigneeMacroHandler.updateManager(managerHash);
        isCompleted = true;

    }

    public void setAttributeList(ArrayList list) {
        adAttributeList = list;
    }

    public void postNativeUpdation(Hashtable updateDetails) {
        // A full sync of groups also refreshes the layout template tables.
        if (this.isFullSync && objType != null && objType.equalsIgnoreCase("group")) {
            FcLayoutUtil.updateTemplateTables();
        }
        // Closing the writer flushes the temporary DN file before its path is handed to the loader
        // and the file is deleted.
        if (this.writer != null) {
            writer.close();
            PostADSyncHandler.updateDNObjectsTable(this.dirName);
            FileManager.deleteFile(this.dirName);
        }
    }

    public void updateOtherObjects(Properties prop) throws Exception {

    }

    public void handleDeletedObjects(String stage) throws Exception {
        // At the initial stage the base queue is switched to the usn method for this registration,
        // even on incremental syncs.
        if (this.baseTableName != null && stage.equalsIgnoreCase("initial")) {
            ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName(this.baseTableName);
            Queue baseQueue = QueueHandler.getInstance().getQueue(objectClass.getId());
            queueProp.setMethod("usn");
            baseQueue.setQueueObject(this.queueRegID, queueProp);
        }
        // Deleted-object handling runs only on full syncs, not for rangedAttr, and only when an
        // isDeleted attribute was collected. The initial, error and any other stage pass the
        // number pairs (1,2), (2,1) and (2,0) to updateDeletedObjects.
        if (this.isFullSync) {
            if (this.baseTableName != null) {
                if (!this.objType.equalsIgnoreCase("rangedAttr") && this.hasIsDeleted) {
                    logger.log(Level.FINE, "Handling the deleted objects  of stage " + stage);
                    objClass = DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName(this.baseTableName);
                    Queue baseQueue = QueueHandler.getInstance().getQueue(objClass.getId());
                    if (stage.equalsIgnoreCase("initial")) {
                        baseQueue.updateDeletedObjects(this.domainName, this.baseTableName, 1, 2);
                    } else if (stage.equalsIgnoreCase("error")) {
                        baseQueue.updateDeletedObjects(this.domainName, this.baseTableName, 2, 1);
                    } else {
                        baseQueue.updateDeletedObjects(this.domainName, this.baseTableName, 2, 0);
                    }
                }
            }
        }
    }

    public void setMultiDCTableName(String tableName) {

    }

    public String createMultiDCTable(String dcName) {
        return null;
    }

    public void setTableName(String tableName) {

    }

    @Override
    public void setIsExcludeChildOU(Boolean isExcludeChildOU) {
    }

    @Override
    public void setNativeError(String domainName, Hashtable errorHash) {
    }

    @Override
    public void setNativeError(String domainName, String dCName, Hashtable errorHash) {
        
    }

    /**
     * Both overloads always report false, whatever sync is running.
     */
    public boolean isFullSync() {
        return Boolean.FALSE;
    }

    public boolean isFullSync(int n) {
        return Boolean.FALSE;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    /**
     * Runs a complete non-full cookie sync of ranged group membership on its own. The order is
     * table registration, sync type, implementation setup, the cross-domain update, and then both
     * completion steps. A fresh otherPropertiesHash is created so the put in initialize has a
     * table to write into.
     */
    public void updateCrossDomainMemberDetails(String domainName) {
        //this method is used to update the group members from other domains
        boolean initialized = false;
        try {
            this.objectType = "group_report_member_rangedAttr";
            ArrayList objectList = new ArrayList();
            objectList.add(this.objectType);
            this.otherPropertiesHash = new Hashtable();
            this.otherPropertiesHash.put("DC_STATUS_OBJECT", new Hashtable());
            initialize(domainName, objectList, false);
            initialized = true;
            setSyncType("COOKIE");
            initialize(this.objectType, false, "", new ArrayList(), "");
            adsync.updateCrossDomainMemberDetails();
            waitForCompletion(objectType);
            waitForCompletion();
        } catch (Exception e) {
            e.printStackTrace();
            if (initialized && queue != null) {
                queue.shutDown();
            }
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * Starts the SID queue as a full sync and searches the well-known security principals
     * container under the domain's configuration naming context, passing this instance as the
     * listener that receives the rows. It then waits for the SID queue and shuts it down.
     * Exceptions are only printed.
     */
    public void updateSecurityPrincipals(String domainName,Long loginId) {
        try {
            this.domainName = domainName;
            this.sidTableName = CommonUtil.getSIDTableName(domainName);
            this.objectType = "foreignSecurityPrincipal";
            this.isFullSync = true;
            queue.setProperties(this.sidTableName, true);
            queue.start();
            adsync = SyncImplFactory.getInstance().getSyncImpl(this.objectType);
            adsync.setProperties(domainName, baseTableName, this.objectType, this.queueRegID, this.isFullSync, queue);
            Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName, loginId);
            ADHandler.searchSIDs(domainName, loginId, "CN=WellKnown Security Principals," + domainDetails.getProperty("CONFIGURATION_NAMING_CONTEXT"), "(objectClass=foreignSecurityPrincipal)", this);
            queue.waitForCompletion();
            queue.shutDown();
        } catch (Exception e) {
            e.printStackTrace();
            queue.shutDown();
        }

    }

    public boolean isSyncSuccess() {
        // Delegates to the current implementation, so a sync must have been initialized first.
        return adsync.isSyncSuccess();
    }

    public void setADSyncListener(ADSyncListener adSyncListener) {
       this.adSyncListener = adSyncListener;
    }
}
