/*
 * Keeps each user's and computer's primary group link in step with the directory during a ranged
 * attribute sync. setProperties must run first. It builds a map from group RID to group UVH and
 * name, creates the deletion temp table and registers a queue for the user and computer base
 * tables. addRow then handles one received object: it queues a MEMBER link from its primary group,
 * a base-table row carrying the group name, or a deletion row. finalizeSync flushes and releases
 * the base-table queue, then applies the queued deletions and logs the counters.
 */
package com.adventnet.sym.adsm.common.server.adsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.queue.QueueUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Logger;

public class PrimaryGroupRangedAttrImpl extends RangedAttributeSyncImpl
{
    private static final Logger LOGGER = Logger.getLogger("ADSyncLogger");

    /**
     * Maps a group RID to a map holding UNIQUE_ID (the group's UVH as text) and DISPLAY_NAME (its
     * GROUP_NAME). It is filled once by fillRidVsObjectIds and only read by addRow.
     */
    private HashMap<Integer, HashMap<String, String>> ridVsObjectId = new HashMap<Integer, HashMap<String, String>>();
    /**
     * Counts objects queued for link deletion in addRow; it is only logged in finalizeSync.
     */
    private int isDeletedCount = 0;
    /**
     * Registration id returned by QueueHandler in setProperties; it stays 0 until then and is
     * released in finalizeSync.
     */
    private Long baseTableQueueRegID = 0L;
    /**
     * Column order must match the three fields that updateBaseTableDetails joins for each row.
     */
    private String[] BASE_TABLE_COLUMNS = {"UNIQUE_ID", "OBJECT_GUID", "PRIMARY_GROUP_ID"};
    
    @Override
    public void addRow(final Properties prop) 
    {   
        // The count reported here is the value from before this row is handled.
        dcStatusObject.put("COUNT", backLinksAddedCount);

        final String receivedObjectGUID = RangedAttributeSyncUtil.getSyncProperty(prop, "objectGUID");
        
        if(receivedObjectGUID.isEmpty())
        {
            LOGGER.severe("Received empty GUID.. so can not proceed...:" + prop);
            return;
        }

        // The GUID is wrapped in braces and upper-cased before lookup, e.g. "a1b2-c3" becomes
        // "{A1B2-C3}". The normalised value is written back into prop.
        String backLinkObjectGUID = "{"+receivedObjectGUID+"}";
        backLinkObjectGUID = backLinkObjectGUID.toUpperCase();

        RangedAttributeSyncUtil.addOrUpdateSyncProperty(prop,"objectGUID", backLinkObjectGUID);
        String backLinkDn = RangedAttributeSyncUtil.getSyncProperty(prop, "distinguishedName");
        
        try {
            
            if(RangedAttributeSyncUtil.getSyncProperty(prop, "isDeleted").equalsIgnoreCase("1") || backLinkDn.endsWith("CN=Deleted Objects,"+domainDN))
            {
                // In a full sync, a deleted object (isDeleted "1" or a DN under this domain's
                // deleted objects container) is dropped before any lookup. In other syncs it goes
                // on so its link can be removed below.
                if(isFullSync)  return;
            }

            BackLinkObject backLinkObject = RangedAttributeSyncUtil.getBackLinkObjectInfoFromGUID(linkedAttributeType, backLinkObjectGUID);

            // When the GUID has no local id, processBackLinkObjectFromAD gets a chance to resolve
            // it. The id is checked again afterwards because it may still be null.
            if(backLinkObject.backLinkObjectID==null){
                processBackLinkObjectFromAD(backLinkObject, backLinkDn);
            }

            if(backLinkObject.backLinkObjectID != null)
            {
                if(RangedAttributeSyncUtil.getSyncProperty(prop, "isDeleted").equalsIgnoreCase("1") || backLinkDn.endsWith("CN=Deleted Objects,"+domainDN))
                {
                    // The deletion row carries only the object id, with no front link.
                    // finalizeSync applies it against the MEMBER link table.
                    isDeletedCount++;
                    addRowForDeletionQueue(null, backLinkObject.backLinkObjectID);
                    return;
                }
            }
            
            final Integer primaryGroupId = RangedAttributeSyncUtil.getSyncIntegerProperty(prop,"primaryGroupID");
            
            // An empty string rather than null makes the base table get an escaped empty name
            // instead of the DB null marker.
            if(primaryGroupId ==null)
            {
                // No primary group ID received: store an empty primary group name
                updateBaseTableDetails("", backLinkObject);
                return;
            }
            // primaryGroupID is matched against RIDs taken from the tail of each group SID. A RID
            // with no matching group is logged and nothing is written for the object.
            final HashMap<String, String> hash = ridVsObjectId.get(primaryGroupId);

            if(hash == null)
            {
                LOGGER.severe("Group uvhID for corresponding rid_string is not found :: " + prop);
                return;
            }

            // UNIQUE_ID is held as text, so it is parsed back, e.g. "4021" gives 4021L. It always
            // comes from a non-null cached UVH.
            final Long frontLinkObjectId = Long.valueOf(hash.get("UNIQUE_ID"));
            if(backLinkObject.backLinkObjectID != null && frontLinkObjectId != null) 
            {
                addRowForAdditionQueue(RangedAttributeSyncUtil.LinkTypes.MEMBER.linkedAttrTableName, frontLinkObjectId, backLinkObject.backLinkObjectID , backLinkObject.backLinkObjectTypeID, true);
                // The group's GROUP_NAME becomes the third field of the base-table row.
                updateBaseTableDetails(hash.get("DISPLAY_NAME"), backLinkObject);
                // Records the object's primary group UVH in the shared cache for other readers.
                ObjectUVHCache.getInstance().setObjectUVHVsPrimaryGroupUVH(backLinkObject.backLinkObjectID, frontLinkObjectId);
            }
        } 
        catch (Exception e) {
            LOGGER.severe("Exception in PrimaryGroupRangedAttrImpl - addRow() for :: " + prop);
            e.printStackTrace();
        }
    }

    @Override 
    public void setProperties(String domainName, String baseTableName, String objectType, Long queueRegID, boolean isFullSync, SidQueue queue,
            ArrayList multiValueTables, Hashtable tableColumns, PrintWriter writer, String tempTableName, Hashtable managerHash, Hashtable additionalProp) 
    {
        startSyncTime = System.currentTimeMillis();
        setRangedSyncCommonProperties(domainName, baseTableName, objectType, queueRegID, isFullSync, queue, multiValueTables, tableColumns, writer, tempTableName, managerHash, additionalProp);
        
        // additionalProp must carry DC_STATUS_OBJECT, because addRow puts COUNT into it on every
        // call.
        dcStatusObject = (Hashtable) additionalProp.get("DC_STATUS_OBJECT");
        linkedAttributeType = RangedAttributeSyncUtil.LinkTypes.PRIMARY_GROUP;
        linkedAttrDeletionTempTableName = RangedAttributeSyncUtil.getTempTableOfRangedAttrDeletion(queueRegID);
        
        // Failures here are only logged, so queue registration below still runs, possibly with an
        // empty or partial RID map. Later addRow calls then log missing RIDs.
        try {
            RangedAttributeSyncUtil.createLinkedAttrDeletionTable(linkedAttrDeletionTempTableName);
            fillRidVsObjectIds();
        } catch (Exception e) {
            LOGGER.severe("Exception in PrimaryGroupRangedAttrImpl - setProperties()");
            e.printStackTrace();
        }
        
        ArrayList baseTableObjId = new ArrayList();
        baseTableObjId.add(DirectoryObjectAPI.getInstance().getObjectClass("user").getId());
        baseTableObjId.add(DirectoryObjectAPI.getInstance().getObjectClass("computer").getId());

        Hashtable hash = new Hashtable();
        ArrayList columns = new ArrayList();
        for(int j=0; j<BASE_TABLE_COLUMNS.length; j++)
        {
            columns.add(BASE_TABLE_COLUMNS[j]);
        }
        // Both tables share the same column list: id, GUID, then the column that receives the
        // group name.
        hash.put("ADSMUserGeneralDetails", columns);
        hash.put("ADSMComputerGeneralDetails", columns);
        // Later updates and the final flush all use this id.
        baseTableQueueRegID = QueueHandler.getInstance().registerForUpdate(baseTableObjId, hash);
    }
    
    private void updateBaseTableDetails(String primaryGroup, BackLinkObject backLinkObject)
    {
    	try {
    		QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator(Boolean.FALSE);
            Hashtable tableRowMap = new Hashtable();
        	
	        StringBuilder sb = new StringBuilder();
                // Builds one delimited line: the object id, the GUID or the DB null marker, then
                // the escaped group name or the DB null marker. For example, id 77, GUID {AB} and
                // name Staff are joined by COPY_FILE_TO_DB_DELIMITER.
                sb.append(String.valueOf(backLinkObject.backLinkObjectID));
                sb.append(QueueUtil.COPY_FILE_TO_DB_DELIMITER);

                if(backLinkObject.backLinkObjectGUID != null)
                {
                    sb.append(backLinkObject.backLinkObjectGUID);
                }
                else
                {
                    sb.append(queryGen.getDBNullValue());
                }

                sb.append(QueueUtil.COPY_FILE_TO_DB_DELIMITER);

                if(primaryGroup != null)
                {
                    sb.append(EscapeUtil.getEscapedQuotedString(primaryGroup));
                }
                else
                {
                    sb.append(queryGen.getDBNullValue());
                }
                Hashtable hash = new Hashtable();
                hash.put(String.valueOf(backLinkObject.backLinkObjectID), sb.toString());

                String objectSpecificTableName = null;
                // Type ID 1 goes to the user table and 3 to the computer table. Any other type
                // gets no base-table update.
                switch (backLinkObject.backLinkObjectTypeID) {
                    case 1:
                        objectSpecificTableName = "ADSMUserGeneralDetails";
                        break;
                    case 3:
                        objectSpecificTableName = "ADSMComputerGeneralDetails";
                        break;
                    default:
                        break;
                }
                
                if(objectSpecificTableName != null) {
                	tableRowMap.put(objectSpecificTableName, hash);
                    // The row is handed to the queue for the object's type under this
                    // registration; finalizeSync later flushes the user and computer queues for
                    // it.
                    QueueHandler.getInstance().getQueue(backLinkObject.backLinkObjectTypeID).updateData(baseTableQueueRegID,tableRowMap);
                }
    	} catch (Exception e) {
			// Exceptions are printed and swallowed, so a failed base-table row does not stop
			// addRow from caching the primary group.
			e.printStackTrace();
		}
    }

    /*
      Flushes the queued base table updates, processes rows marked as deleted
      and logs the sync statistics.
     */

    @Override
    public void finalizeSync() 
    {
        try {
            // Flushes the user and then the computer queue before posting and deregistering, so
            // deregistration comes last. An exception skips the remaining steps of this block but
            // not the deletion processing below.
            QueueHandler.getInstance().getQueue(DirectoryObjectAPI.getInstance().getObjectClass("user").getId()).updateData(baseTableQueueRegID);
            QueueHandler.getInstance().getQueue(DirectoryObjectAPI.getInstance().getObjectClass("computer").getId()).updateData(baseTableQueueRegID);
            QueueHandler.getInstance().postNativeData(baseTableQueueRegID);
            QueueHandler.getInstance().deRegister(baseTableQueueRegID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        finalizeStats();
        
        // Deletion rows gathered by addRow are matched against the MEMBER link table using the
        // front and back link object id columns.
        processMarkedAsDeletedRows(linkedAttrDeletionTempTableName, RangedAttributeSyncUtil.LinkTypes.MEMBER.linkedAttrTableName, 
                "FRONTLINK_OBJECT_ID", "BACKLINK_OBJECT_ID");

        LOGGER.info("*****************PRINTING THE STATISTICS OF PRIMARY GROUP RANGED ATTR*****************");
        LOGGER.info("isDeleted call count :"+isDeletedCount);
        LOGGER.info("total object rows added :"+totalObjectsAddedCount);
        LOGGER.info("total Back link rows for Primary groups added : "+totalBackLinksAddedCount);
        LOGGER.info("get GUID call :"+getGUIDCall);
        LOGGER.info("Taken time for all the above mentioned : " + (System.currentTimeMillis()-startSyncTime));
        LOGGER.info("*****************END OF STATISTICS OF PRIMARY GROUP RANGED ATTR*****************");
    }

    /**
     * Reads the domain's groups from ADSMGroupGeneralDetails, filtered on DOMAIN_NAME and
     * IS_DELETED, and keys each group whose GUID has a cached UVH by its RID. Groups without a
     * cached UVH are skipped, and a repeated RID keeps the last row read.
     */
    private void fillRidVsObjectIds() throws DataAccessException 
    {        
        String tableName  = "ADSMGroupGeneralDetails";
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
        selectQuery.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
        selectQuery.addSelectColumn(Column.getColumn(tableName, "SID_STRING"));
        selectQuery.addSelectColumn(Column.getColumn(tableName, "OBJECT_GUID"));
        selectQuery.addSelectColumn(Column.getColumn(tableName, "GROUP_NAME"));
        
        Criteria crit = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0);
        crit = crit.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"), Integer.valueOf(1), 0));
        selectQuery.setCriteria(crit);
        DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
        
        if (!dataObject.isEmpty()) 
        {
            Iterator iterator = dataObject.getRows(tableName);
            Row row = null;
            while (iterator.hasNext()) 
            {
                row = (Row) iterator.next();
                Long groupUVHId = ObjectUVHCache.getInstance().getGroupUVH((String)row.get("OBJECT_GUID"));
                if(groupUVHId!=null)
                {
                    HashMap<String, String> hash = new HashMap<String, String>();
                    hash.put("UNIQUE_ID", String.valueOf(groupUVHId));
                    hash.put("DISPLAY_NAME", (String) row.get("GROUP_NAME"));
                    String sidString =  (String)row.get("SID_STRING");
                    // The RID is the last dash-separated part of the SID
                    ridVsObjectId.put(Integer.parseInt(sidString.substring(sidString.lastIndexOf('-') + 1)), hash);
                }
            }
        }
    }       
}
