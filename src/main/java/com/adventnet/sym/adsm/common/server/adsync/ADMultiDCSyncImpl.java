/*
 * Prepares a multi-DC sync run for one object type and hands each incoming row to a
 * MultiDCSyncImpl delegate. initialize(domainName, objectList, updateBaseTable) picks the base
 * table, object type and report id. createMultiDCTable(dcName) reads those values, so that call
 * comes first. It then creates a MULTI_DC_ temp table. setOtherProperties supplies the extra
 * settings, and the five-argument initialize registers the temp table with the QueueHandler and
 * builds the delegate. Rows then flow through addRow, and waitForCompletion posts the queued data,
 * drops the registration and updates the ObjectUVHCache for the domain. Column lists come from
 * report attributes flagged SYNC_IN_MULTI_DC whose LDAP names are in
 * ADSyncConstants.MULTIDC_COUNT_ATTR.
 */
package com.adventnet.sym.adsm.common.server.adsync;

import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.SidQueue;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.queue.QueueUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.manageengine.ads.fw.adsync.ADSyncInterface;
import com.manageengine.ads.fw.adsync.ADSyncListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Random;

public class ADMultiDCSyncImpl implements ADSyncInterface, NativeListener {

    public AdventNetResourceBundle rb;
    protected String domainName;
    protected String baseTableName;
    /**
     * Whether the Multi DC temp table is created and updated; set for user reports.
     */
    protected Boolean needTempTableUpdate;
    /**
     * Report id passed to ReportAttributeHandler to pick the attribute set; assigned from the
     * object type by initialize or initReportId.
     */
    Integer reportId;
    protected String objectType;
    /**
     * Registration id from QueueHandler; it stays null unless the temp table is registered, and
     * waitForCompletion posts and deregisters it.
     */
    protected Long queueRegID;
    protected Long resultRegID;
    /**
     * Maps a table name to the list of attribute Properties chosen for it; the column builders
     * fill it, and it is passed to the delegate.
     */
    protected Hashtable attributeProps;

    protected Hashtable otherPropertiesHash;
    protected ArrayList adAttributeList;
    protected boolean isFullSync;
    protected boolean isCompleted;
    /**
     * Delegate built by the five-argument initialize; addRow and isSyncSuccess call it, so that
     * initialize must have succeeded.
     */
    protected SyncImplInterface adsync;

    /**
     * Name of the MULTI_DC_ temp table; once it is set, createMultiDCTable returns it without
     * creating another.
     */
    private String tableName;

    /**
     * Starts with no object type and needTempTableUpdate false; only the resource bundle and an
     * empty attributeProps are set up.
     */
    public ADMultiDCSyncImpl() {
        this.rb = null;
        this.domainName = null;
        this.baseTableName = null;
        this.needTempTableUpdate = Boolean.FALSE;
        this.reportId = null;
        this.objectType = null;
        this.queueRegID = null;
        this.resultRegID = null;
        this.attributeProps = null;
        this.otherPropertiesHash = null;
        this.adAttributeList = null;
        this.isFullSync = false;
        this.isCompleted = false;
        this.adsync = null;
        this.tableName = null;
        this.rb = ResourceBundleMgr.getInstance().getBundle();
        this.attributeProps = new Hashtable();
    }

    /**
     * Passes each row straight to the delegate without filtering.
     */
    @Override
    public void addRow(final Properties prop) {
        this.adsync.addRow(prop);
    }

    @Override
    public void postADActions(final Properties prop) {
    }

    public String getTableName() {
        return this.tableName;
    }

    /**
     * The table name argument is not read; the list always holds the single id that QueueHandler
     * maps to the queue name "MultiDCQueue".
     */
    protected ArrayList getObjIdList(final String tableName) {
        final ArrayList objectIds = new ArrayList();
        final int objId = QueueHandler.getInstance().getObjectIdFromQueueName("MultiDCQueue").intValue();
        objectIds.add(Integer.valueOf(objId));

        return objectIds;
    }

    public void setOtherProperties(final Hashtable otherPropertiesHash) {
        this.otherPropertiesHash = otherPropertiesHash;
    }

    /**
     * Creates the temp table at most once per instance, named MULTI_DC_ plus the absolute value of
     * a random long, with columns built from the current baseTableName and objectType. A failure
     * is printed, and the name assigned so far is still returned.
     */
    public String createMultiDCTable(final String dcName) {
        try {
            if (this.tableName == null) {
                final Random randomno = new Random();
                final Long registrationID = Math.abs(randomno.nextLong());
                this.tableName = "MULTI_DC_" + registrationID;
                final Hashtable hash = this.getCreateTableColumns(this.baseTableName, this.objectType);
                QueueUtil.createMDCTempTable(this.tableName, hash);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this.tableName;
    }

    /**
     * Derives the base table and type from the object list itself, where the last user_report or
     * computer_report entry wins. It creates the table only for user reports, the only case that
     * sets needTempTableUpdate; for computers only a name is assigned. The dcName argument is not
     * read.
     */
    public String createMultiDCTable(final String dcName, final ArrayList objectList) {
        try {
            if (this.tableName == null) {

                for (int i = 0; i < objectList.size(); i++) {
                    final String type = (String) objectList.get(i);
                    if (type.startsWith("user_report")) {
                        this.baseTableName = "ADSMUserGeneralDetails";
                        this.objectType = "user";
                        this.needTempTableUpdate = true;
                    } else if (type.startsWith("computer_report")) {
                        this.baseTableName = "ADSMComputerGeneralDetails";
                        this.objectType = "computer";
                    }
                }

                final Random randomno = new Random();
                final Long registrationID = Math.abs(randomno.nextLong());
                this.tableName = "MULTI_DC_" + registrationID;

                if (this.needTempTableUpdate) {
                    final Hashtable hash = this.getCreateTableColumns(this.baseTableName, "user");
                    QueueUtil.createMDCTempTable(this.tableName, hash);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this.tableName;
    }

    protected Hashtable getTableColumns(final String tableName) {
        return this.getTableColumns(tableName, this.objectType);
    }

    /**
     * Collects, for every table the attributes span, the columns whose attribute belongs to that
     * table, is flagged SYNC_IN_MULTI_DC and has an LDAP name in MULTIDC_COUNT_ATTR. Columns and
     * attributes from all tables accumulate in one list stored under the temp table name, not
     * under each table.
     */
    protected Hashtable getTableColumns(final String tableName, final String objType) {
        final Hashtable hash = new Hashtable();
        this.initReportId(objType);
        final ArrayList attributeList = ReportAttributeHandler.getInstance().getAttributes(tableName, objType, this.adAttributeList, this.reportId);
        final ArrayList tableNames = ADSyncUtil.getTableNames(attributeList);
        final ArrayList columns = new ArrayList();
        final ArrayList attributes = new ArrayList();
        final ArrayList multiDCAttributes = StrUtil.getList(ADSyncConstants.MULTIDC_COUNT_ATTR);
        for (int i = 0; i < tableNames.size(); i++) {
            final String table = (String) tableNames.get(i);
            for (int j = 0; j < attributeList.size(); j++) {
                final Properties p = (Properties) attributeList.get(j);
                if (table.equalsIgnoreCase(p.getProperty("TABLE_NAME"))) {
                    final String columnName = p.getProperty("ATTRIB_COLUMN_NAME");
                    final Boolean isMultiSyncAttr = (Boolean) p.get("SYNC_IN_MULTI_DC");
                    final String ldapName = p.getProperty("ATTRIB_LDAP_NAME");
                    if (isMultiSyncAttr && multiDCAttributes.contains(ldapName)) {
                        columns.add(columnName);
                        attributes.add(p);
                    }
                }
            }
            // Removing UNIQUE_ID and inserting it at index 0 moves it to the front, for example
            // [A, UNIQUE_ID, B] becomes [UNIQUE_ID, A, B], and adds it even when no attribute
            // supplied it.
            if (columns.contains("UNIQUE_ID")) {
                columns.remove("UNIQUE_ID");
            }
            columns.add(0, "UNIQUE_ID");
            this.attributeProps.put(this.tableName, attributes);
        }

        hash.put(this.tableName, columns);
        return hash;
    }

    /**
     * Builds one column list per table for the table-creation step. Unlike getTableColumns, the
     * inner loop does not compare TABLE_NAME, so each table gets every qualifying column. Each
     * list starts with UNIQUE_ID, and its attributes are stored in attributeProps under that
     * table.
     */
    protected Hashtable getCreateTableColumns(final String tableName, final String objType) {
        final Hashtable hash = new Hashtable();
        this.initReportId(objType);
        final ArrayList attributeList = ReportAttributeHandler.getInstance().getAttributes(tableName, objType, this.adAttributeList, this.reportId);
        final ArrayList tableNames = ADSyncUtil.getTableNames(attributeList);
        final ArrayList multiDCAttributes = StrUtil.getList(ADSyncConstants.MULTIDC_COUNT_ATTR);
        for (int i = 0; i < tableNames.size(); i++) {
            final String table = (String) tableNames.get(i);
            final ArrayList attributes = new ArrayList();
            final ArrayList columns = new ArrayList();
            for (int j = 0; j < attributeList.size(); j++) {
                final Properties p = (Properties) attributeList.get(j);
                final Boolean isMultiSyncAttr = (Boolean) p.get("SYNC_IN_MULTI_DC");
                final String columnName = p.getProperty("ATTRIB_COLUMN_NAME");
                final String ldapName = p.getProperty("ATTRIB_LDAP_NAME");
                if (isMultiSyncAttr && multiDCAttributes.contains(ldapName)) {
                    columns.add(columnName);
                    attributes.add(p);
                }
            }
            if (columns.contains("UNIQUE_ID")) {
                columns.remove("UNIQUE_ID");
            }
            columns.add(0, "UNIQUE_ID");
            hash.put(table, columns);
            this.attributeProps.put(table, attributes);
        }

        return hash;
    }

    public void setSyncType(final String syncType) {
    }

    public String initialize(final String type, final boolean isFullSync, final String searchString) throws Exception {

        return searchString;
    }

    /**
     * Registers the temp table with the QueueHandler only when user reports need it and records
     * needTempTableUpdate in otherPropertiesHash for the delegate. It then builds the
     * MultiDCSyncImpl and passes it the domain, table, type, registration and attribute map.
     * setOtherProperties must have been called first. An exception before the delegate is built is
     * printed and leaves adsync null, and searchString is returned unchanged.
     */
    public String initialize(final String objectType, final boolean isFullSync, final String searchString, final ArrayList objectAttrib, final String baseDN) {
        try {
            final ArrayList objectIds = new ArrayList();
            objectIds.addAll(this.getObjIdList(this.baseTableName));
            final Hashtable columns = new Hashtable();
            columns.putAll(this.getTableColumns(this.baseTableName));
            if (!objectIds.isEmpty() && this.needTempTableUpdate) {
                this.queueRegID = QueueHandler.getInstance().registerForUpdateWithTempTable(objectIds, this.getTableColumns(this.baseTableName), this.tableName);
            }
            this.otherPropertiesHash.put("needTempTableUpdate", this.needTempTableUpdate);
            this.adsync = new MultiDCSyncImpl(this.tableName);
            this.adsync.setProperties(this.domainName, this.baseTableName, this.objectType, this.queueRegID, isFullSync, (SidQueue) null, null, this.attributeProps, null, null, null, this.otherPropertiesHash);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return searchString;
    }

    /**
     * Maps each entry of objectList by prefix to a base table, object type and report id; when
     * several entries match, the last one wins. Only user_report turns on needTempTableUpdate, and
     * updateBaseTable is not read.
     */
    public void initialize(final String domainName, final ArrayList objectList, final boolean updateBaseTable) {
        this.domainName = domainName;

        for (int i = 0; i < objectList.size(); i++) {
            final String type = (String) objectList.get(i);
            if (type.startsWith("user_report")) {
                this.needTempTableUpdate = true;
                this.baseTableName = "ADSMUserGeneralDetails";
                this.objectType = "user";
                this.reportId = -15;
            } else if (type.startsWith("computer_report")) {
                this.baseTableName = "ADSMComputerGeneralDetails";
                this.objectType = "computer";
                this.reportId = -201;
            } else if (type.startsWith("serviceAccount_mdc")) {
                this.baseTableName = "ADSMServiceAccountGeneralDetails";
                this.objectType = "serviceAccount";
                this.reportId = -30052;
            }
        }
    }

    /**
     * Always returns true once the run is finished; type is not read.
     */
    public boolean waitForCompletion(final String type) {
        this.waitForCompletion();
        return true;
    }

    /**
     * With no base table set, this only marks the run complete. Otherwise it posts and then
     * deregisters the queue registration when user reports registered a temp table, and always
     * updates the domain's ObjectUVHCache.
     */
    public void waitForCompletion() {
        if (this.baseTableName != null) {
            if (this.needTempTableUpdate) {
                QueueHandler.getInstance().postNativeData(this.queueRegID);
                QueueHandler.getInstance().deRegister(this.queueRegID);
            }
            ObjectUVHCache.getInstance().updateDB(this.domainName);
        }
        this.isCompleted = true;
    }

    /**
     * Object types such as "user" or "computer" match none of these prefixes, so reportId keeps
     * the value initialize gave it; "serviceAccount" does match and gives -30052.
     */
    public void initReportId(final String type) {
        if (type.startsWith("user_report")) {
            this.reportId = -15;
        } else if (type.startsWith("computer_report")) {
            this.reportId = -201;
        } else if (type.startsWith("serviceAccount")) {
            this.reportId = -30052;
        }
    }

    public void setAttributeList(final ArrayList list) {
        this.adAttributeList = list;
    }

    /**
     * A name set here makes createMultiDCTable reuse it and skip creating a table.
     */
    public void setMultiDCTableName(final String tableName) {
        this.tableName = tableName;
    }

    @Override
    public boolean isCompleted() {
        return this.isCompleted;
    }

    /**
     * Returns false whatever isFullSync was passed to initialize.
     */
    public boolean isFullSync() {
        return false;
    }

    /**
     * Accepts every error by always returning true.
     */
    public boolean handleError(final Properties properties) {
        return true;
    }

    @Override
    public boolean isExcludeChildOU() {
        return false;
    }

    @Override
    public boolean isReturnData() {
        return false;
    }

    @Override
    public boolean isDuplicateResultRow(final Properties prop) {
        return false;
    }

    /**
     * Does nothing; waitForCompletion releases the queue registration instead.
     */
    public void deRegister() {
    }

    private void updateGroupMembers() {
    }

    public void postNativeUpdation(final Hashtable updateDetails) {
    }

    public void updateSecurityPrincipals(final String domainName, final Long loginId) {
    }

    protected void updateSecurityPrincipals() {
    }

    protected void updateCrossDomainGroupMembers(final String domainName) {
    }

    protected void updateForeignSecurityPrincipals(final String domainName) {
    }

    public void updateOtherObjects(final Properties prop) throws Exception {
    }

    public void handleDeletedObjects(final String baseDN) throws Exception {
    }

    @Override
    public void setIsExcludeChildOU(final Boolean isExcludeChildOU) {
    }

    @Override
    public void setNativeError(final String domainName, final Hashtable errorHash) {
    }

    @Override
    public void setNativeError(final String domainName, final String dCName, final Hashtable errorHash) {
    }

    @Override
    public void setDomainName(final String domainName) {
    }

    /**
     * Answers from the delegate, so the five-argument initialize must have built it.
     */
    public boolean isSyncSuccess() {
        return this.adsync.isSyncSuccess();
    }

    public void setADSyncListener(final ADSyncListener adSyncListener) {
    }
}
