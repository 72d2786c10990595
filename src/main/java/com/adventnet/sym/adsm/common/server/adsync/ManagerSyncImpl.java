/*
 * Synchronises a manager-type linked attribute for directory objects. For each received record it
 * resolves or creates the front-link object's ID, queues a base-table row holding the manager name
 * and DN, and adds or removes the manager links. setProperties must run first, because it
 * registers the base-table queue whose ID addRow uses. finalizeSync blanks the manager columns of
 * users and contacts whose manager is in the deletion temp table. It then flushes, posts and
 * deregisters every registration recorded in queueRegIdVsObjectType, purges rows marked as
 * deleted, and logs statistics.
 */
package com.adventnet.sym.adsm.common.server.adsync;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.SidQueue;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.queue.QueueUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Relies on the superclass for linkedAttributeType, frontLinkObjectTypeID, domainName, the
 * counters and the deletion temp table name used throughout.
 */
public class ManagerSyncImpl extends RangedAttributeSyncImpl {
	private static final Logger LOGGER = Logger.getLogger("ADSyncLogger");
	
    /**
     * Stays 0 until setProperties registers the base-table update; updateBaseTableDetails sends
     * every row under this ID.
     */
    private Long baseTableQueueRegID = 0L;
    private String baseTableNameStr;
    /**
     * The order must match the delimited rows built in updateBaseTableDetails and
     * updateManagerValueInBaseTables: ID, GUID, manager name, manager DN.
     */
    private String[] BASE_TABLE_COLUMNS = {"UNIQUE_ID","OBJECT_GUID","MANAGER","MANAGER_DN"};
    /**
     * Parallel to BASE_TABLE_OBJ_CLS_IDS: the table at index i belongs to the object class at the
     * same index.
     */
    private String[] BASE_TABLES = {"ADSMUserGeneralDetails","ADSMContactGeneralDetails"};
    private Integer[] BASE_TABLE_OBJ_CLS_IDS = {ADSyncConstants.USER_CLASS_ID,ADSyncConstants.CONTACT_CLASS_ID};
    /**
     * Holds every queue registration made by this instance, keyed to the object class whose queue
     * owns it, so finalizeSync can flush and deregister each one.
     */
    private HashMap<Long, Integer> queueRegIdVsObjectType = new HashMap<>();
    
    @Override
    public void addRow(Properties prop) {
        // Publishes the back-link count as it stands before this record is processed.
        dcStatusObject.put("COUNT", backLinksAddedCount);
        String receivedObjectGUID = RangedAttributeSyncUtil.getSyncProperty(prop, "objectGUID");
        // A record without a GUID cannot be matched to any object, so it is dropped after logging.
        if(receivedObjectGUID.isEmpty()) {
        	LOGGER.severe("Received empty GUID.. so can not proceed...:"+prop);
        	return;
        }
        // Normalises the GUID to upper case inside braces, e.g. "ab-12" becomes "{AB-12}". Writing
        // it back into prop lets updateBaseTableDetails and the link processing see the same form.
        String frontLinkObjectGUID = "{" + receivedObjectGUID + "}";
        frontLinkObjectGUID = frontLinkObjectGUID.toUpperCase();
        RangedAttributeSyncUtil.addOrUpdateSyncProperty(prop, "objectGUID", frontLinkObjectGUID);
        try {
            Long frontLinkObjectID = RangedAttributeSyncUtil.getFrontLinkObjectIDFromGUID(linkedAttributeType, frontLinkObjectTypeID, frontLinkObjectGUID);
            // For an object not yet known, this gets its ID from the cache and adds a row to the
            // object-specific table. A missing DN is stored as an empty string.
            if (frontLinkObjectID == null) {
                frontLinkObjectID = Long.valueOf(ObjectUVHCache.getUniqueIdForGuid(frontLinkObjectGUID, frontLinkObjectTypeID, domainName));
                String dn = (ObjectUVHCache.getInstance()).getDN(frontLinkObjectID);
                if(dn == null){
                	dn = "";
                }
                RangedAttributeSyncUtil.addRowForObjectSpeicifcTable(queueRegID, String.valueOf(frontLinkObjectID), frontLinkObjectGUID, dn, frontLinkObjectTypeID, domainName);
            }
            // The base-table row and the manager hash are updated for every record, before its
            // links are handled.
            updateBaseTableDetails(prop);
            updateManagerHash(prop);
            // A deleted object loses all its links and is itself queued for deletion; null is
            // passed as the first argument.
            if (RangedAttributeSyncUtil.getSyncProperty(prop, "isDeleted").equalsIgnoreCase("1")) {
                processFrontLinkDeletion(frontLinkObjectID);	//if the Front Link object is deleted, all its back links should also be deleted
                addRowForDeletionQueue(null, frontLinkObjectID);
            } 
            else if (prop.containsKey(linkedAttributeType.linkName)) {
                ArrayList<String> managerDN = (ArrayList) prop.get(linkedAttributeType.linkName);
                // An empty DN list means the manager was cleared, so the existing links are
                // removed instead of added.
                if(managerDN.size() == 0){
                	processFrontLinkDeletion(frontLinkObjectID);
                }
                else{
                	processLinksForAddition(frontLinkObjectID, managerDN);
                }
            }
            else if(isSyncUSNType) {
            	processFrontLinkDeletion(frontLinkObjectID);
            }
            
        } catch (Exception e) {
        	// The error is logged with the whole record, and the caller can go on with the next
        	// record.
        	LOGGER.severe("Exception in ManagerSyncImpl - addRow() for :: "+prop);
            e.printStackTrace();
        }
    }

    protected void processBackLinksDeletion(String backLinkObjectGUID) throws MetaDataException, DataAccessException {
        // The GUID is resolved with the front-link type ID. An unknown GUID queues nothing.
        Long backLinkObjectID = RangedAttributeSyncUtil.getFrontLinkObjectIDFromGUID(linkedAttributeType, frontLinkObjectTypeID, backLinkObjectGUID);
        if(backLinkObjectID != null) {
        	 addRowForDeletionQueue(null, backLinkObjectID);
       }
    }
    
    @Override
    public void setProperties(String domainName, String baseTableName, String objectType, Long queueRegID, boolean isFullSync, SidQueue queue, ArrayList multiValueTables, Hashtable tableColumns, PrintWriter writer, String tempTableName, Hashtable managerHash, Hashtable additionalProp) {
        // Must run first, because frontLinkObjectTypeID and the other inherited fields used below
        // are set by it.
        super.setProperties(domainName, baseTableName, objectType, queueRegID, isFullSync, queue, multiValueTables, tableColumns, writer, tempTableName, managerHash, additionalProp);
    	
        ArrayList baseTableObjId = new ArrayList();
        baseTableObjId.add(frontLinkObjectTypeID);
        Hashtable hash = new Hashtable();
        ArrayList columns = new ArrayList();
        for (int j = 0 ; j < BASE_TABLE_COLUMNS.length ; j++ )
        {
            String columnName = BASE_TABLE_COLUMNS[j];
            // Groups store the DN column as MANAGED_BY_DN instead of MANAGER_DN, so the registered
            // column list differs for that class.
            if(columnName.equalsIgnoreCase("MANAGER_DN") && frontLinkObjectTypeID.equals(ADSyncConstants.GROUP_CLASS_ID)){
            	columnName = "MANAGED_BY_DN";
            }
            columns.add(columnName);
        }
        baseTableNameStr = DirectoryObjectAPI.getInstance().getObjectClass(frontLinkObjectTypeID).getBaseTable();
        
        hash.put(baseTableNameStr, columns);
        // Registers one update channel for these four columns of the class's base table. It is
        // recorded in queueRegIdVsObjectType so finalizeSync flushes it.
        baseTableQueueRegID = QueueHandler.getInstance().registerForUpdate(baseTableObjId, hash);
        queueRegIdVsObjectType.put(baseTableQueueRegID, frontLinkObjectTypeID);
    }
    
    private void updateBaseTableDetails(Properties prop) {
        try{
        	// Deleted objects get no base-table update, since addRow queues them for deletion.
        	if (RangedAttributeSyncUtil.getSyncProperty(prop, "isDeleted").equalsIgnoreCase("1")) {
        		return;
            }
            
            String objectGUID = RangedAttributeSyncUtil.getSyncProperty(prop, "objectGUID");
            Long uvhID = RangedAttributeSyncUtil.getFrontLinkObjectIDFromGUID(linkedAttributeType, frontLinkObjectTypeID, objectGUID);
            if (uvhID == null) {
                uvhID = Long.valueOf(ObjectUVHCache.getUniqueIdForGuid(objectGUID, frontLinkObjectTypeID, domainName));
            }
            // Both columns default to "-". They keep it when the attribute is absent, the list is
            // empty, or the manager lives in the Deleted Objects container.
            String managerDN = "-" ;
            String manager ="-";
            if(prop.containsKey(linkedAttributeType.linkName)){
            	ArrayList<String> managerDNList = (ArrayList<String>)prop.get(linkedAttributeType.linkName);
            	if(managerDNList.size() > 0){
            		// Only the first DN in the list is used.
            		String managerDnValue = managerDNList.get(0);
            		if(!managerDnValue.endsWith("CN=Deleted Objects,"+domainDN)){	//ignore Deleted Objects manager DNs, leave it as "-"
            			managerDN = managerDnValue;
            			manager = StrUtil.getNameFromDN(managerDnValue);
            		}
            	}
            }
            QueryGeneratorFactory.getInstance().getQueryGenerator(Boolean.FALSE);
            Hashtable tableRowMap = new Hashtable();
            Hashtable hash = new Hashtable();
            StringBuilder sb = new StringBuilder();
    		// Builds one delimited row of ID, GUID, escaped and quoted manager name, and escaped
    		// and quoted manager DN, in the column order registered in setProperties.
    		sb.append(uvhID + QueueUtil.COPY_FILE_TO_DB_DELIMITER + objectGUID + QueueUtil.COPY_FILE_TO_DB_DELIMITER +
    				EscapeUtil.getEscapedQuotedString(manager) + QueueUtil.COPY_FILE_TO_DB_DELIMITER + EscapeUtil.getEscapedQuotedString(managerDN));
            // Keyed by object ID, so a later update for the same object in this map replaces the
            // earlier one.
            hash.put(String.valueOf(uvhID), sb.toString());
            tableRowMap.put(baseTableNameStr, hash);
            // Only queues the row; the queue is flushed and posted in finalizeSync.
            QueueHandler.getInstance().getQueue(frontLinkObjectTypeID).updateData(baseTableQueueRegID,tableRowMap);
        }
        catch(Exception e){
        	e.printStackTrace();
        }
    }

    public void updateManagerValueInBaseTables(){
        try{
            // Subquery listing the back-link IDs held in the deletion temp table.
            SelectQuery backLinkSelectQuery = new SelectQueryImpl(Table.getTable(linkedAttrDeletionTempTableName));
            backLinkSelectQuery.addSelectColumn(Column.getColumn(linkedAttrDeletionTempTableName, "BACKLINK_OBJECT_ID"));
            DerivedColumn backLinkDerivedColumn = new DerivedColumn(linkedAttrDeletionTempTableName, backLinkSelectQuery);
            // Starts from manager link rows whose back-link is in that subquery. It left-joins
            // users and contacts on the front-link ID, so each row matches whichever table holds
            // the managed object.
            SelectQuery selectQuery = new SelectQueryImpl(new Table("ADSMLinkedAttrManagerDetails"));
            selectQuery.addSelectColumn(Column.getColumn("ADSMLinkedAttrManagerDetails", "UNIQUE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "UNIQUE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ADSMContactGeneralDetails", "UNIQUE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"));
            selectQuery.addSelectColumn(Column.getColumn("ADSMContactGeneralDetails", "OBJECT_GUID"));
            // 8: IN comparison against the backlink IDs of the deletion temp table
            Criteria crit = new Criteria(Column.getColumn("ADSMLinkedAttrManagerDetails", "BACKLINK_OBJECT_ID"), backLinkDerivedColumn, 8);
            // 1: left join
            selectQuery.addJoin(new Join("ADSMLinkedAttrManagerDetails", "ADSMUserGeneralDetails", new String[]{"FRONTLINK_OBJECT_ID"}, new String[]{"UNIQUE_ID"}, 1));
            selectQuery.addJoin(new Join("ADSMLinkedAttrManagerDetails", "ADSMContactGeneralDetails", new String[]{"FRONTLINK_OBJECT_ID"}, new String[]{"UNIQUE_ID"}, 1));
            selectQuery.setCriteria(crit);
            // A single fetch serves both base tables; each table's rows are then read separately.
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            for(int index = 0; index < BASE_TABLES.length; index++){
                Hashtable hash = new Hashtable();
                String tableName = BASE_TABLES[index];
                Iterator it = dataObject.getRows(tableName);
                boolean isUpdate = false;
                
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    StringBuilder sb = new StringBuilder();
                    String val = String.valueOf(row.get("UNIQUE_ID"));
                    String objGuid = (String) row.get("OBJECT_GUID");
                    // Resets manager and manager DN to unquoted "-" and keeps the object's ID and
                    // GUID, in the same four-column layout.
                    sb.append(val + QueueUtil.COPY_FILE_TO_DB_DELIMITER + objGuid + QueueUtil.COPY_FILE_TO_DB_DELIMITER + "-" + QueueUtil.COPY_FILE_TO_DB_DELIMITER + "-");
                    hash.put(val, sb.toString());
                    isUpdate = true;
                }
                
                // No registration is made for a table with no matching rows.
                if(isUpdate){
                    Hashtable tableRowMap = new Hashtable();
                    Hashtable tableNameVsColumns = new Hashtable();
                    ArrayList baseTableObjIds = new ArrayList();
                    baseTableObjIds.add(BASE_TABLE_OBJ_CLS_IDS[index]);
                    tableNameVsColumns.put(tableName, new ArrayList(Arrays.asList(BASE_TABLE_COLUMNS)));
                    // A fresh registration per table, using the plain MANAGER_DN column list.
                    // Recording it in queueRegIdVsObjectType lets finalizeSync flush and
                    // deregister it.
                    Long queueRegId = QueueHandler.getInstance().registerForUpdate(baseTableObjIds, tableNameVsColumns);
                    queueRegIdVsObjectType.put(queueRegId, BASE_TABLE_OBJ_CLS_IDS[index]);
                    tableRowMap.put(tableName,hash);
    				QueueHandler.getInstance().getQueue(BASE_TABLE_OBJ_CLS_IDS[index]).updateData(queueRegId,tableRowMap);
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }   
    
    @Override
    public void finalizeSync() {
        // Must run before the loop below, so the registrations it creates are flushed with the
        // rest.
        updateManagerValueInBaseTables();
        try {
            for(Long queueRegId : queueRegIdVsObjectType.keySet()) {
                // For each registration, the owning queue is flushed first, then its data is
                // posted, then it is deregistered; an exception here skips the remaining
                // registrations.
                QueueHandler.getInstance().getQueue(queueRegIdVsObjectType.get(queueRegId)).updateData(queueRegId);
                QueueHandler.getInstance().postNativeData(queueRegId);
                QueueHandler.getInstance().deRegister(queueRegId);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        
      //check the previous backlinks and delete them
        processMarkedAsDeletedRows(linkedAttrDeletionTempTableName,  linkedAttributeType.linkedAttrTableName, "FRONTLINK_OBJECT_ID","BACKLINK_OBJECT_ID");
        
        //Stats
        finalizeStats();
        LOGGER.info("*****************PRINTING THE STATISTICS OF RANGED ATTR*****************");
        LOGGER.info("total object rows added :"+totalObjectsAddedCount);
        LOGGER.info("total Back link rows added : "+totalBackLinksAddedCount);
        LOGGER.info("total Back link rows removed :"+totalBackLinksRemovedCount);
        LOGGER.info("total Front link rows removed :"+totalFrontLinksRemovedCount);
        LOGGER.info("get GUID call :"+getGUIDCall);
        // Elapsed milliseconds since startSyncTime.
        LOGGER.info("Taken time for all the above mentioned : "+(System.currentTimeMillis()-startSyncTime));
        LOGGER.info("*****************END OF STATISTICS OF RANGED ATTR*****************");

    }
}
