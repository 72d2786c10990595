/*
 * Synchronizes linked, multi-valued directory attributes, where a front link object lists its back
 * link objects by distinguished name, into a linked-attribute table. For member types it also uses
 * a cross-domain table keyed by DN and a nested table. setProperties runs first: it picks the link
 * types and front link class, creates the temporary deletion and updation tables, and on a full
 * sync clears existing rows. addRow then handles each returned entry, resolving GUIDs and DNs to
 * unique IDs, registering unseen objects, and queuing addition, update or deletion rows through
 * the rangedAttr queue under queueRegID. finalizeSync applies the queued updates and deletions
 * from the temporary tables, drops them and logs the counters shared by all these steps.
 */
package com.adventnet.sym.adsm.common.server.adsync;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.SidQueue;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.queue.Queue;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.queue.QueueProperties;
import com.adventnet.sym.adsm.common.server.queue.QueueUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Each instance serves one sync run: the fields set in setProperties (link types, temp table
 * names, range keys) are read by every addRow call and by finalizeSync, so setProperties has to
 * run before either.
 */
public class RangedAttributeSyncImpl extends BaseSyncImpl {
	protected static final Logger LOGGER = Logger.getLogger("ADSyncLogger");	
	
	/**
	 * Appended to the link name to form the property key under which the values added since the
	 * last sync arrive; REMOVED_RANGE does the same for removed values. For a link name of member,
	 * the keys are member;range=1-1 and member;range=0-0.
	 */
	protected static final String ADDED_RANGE = ";range=1-1";
	protected static final String REMOVED_RANGE = ";range=0-0";
	
	/**
	 * Chosen by initLinkedAttrProperties from the object type suffix; its linkName and
	 * linkedAttrTableName drive every property key and table used below.
	 */
	protected RangedAttributeSyncUtil.LinkTypes linkedAttributeType;
	protected RangedAttributeSyncUtil.LinkTypes nestedLinkedAttributeType; // for "member" attr only
	/**
	 * Set only for member types and null otherwise; that null is how the processing methods decide
	 * whether an unresolved back link DN goes to the cross-domain table or is dropped.
	 */
	protected RangedAttributeSyncUtil.LinkTypes crossDomainlinkedAttrType;
	protected Integer frontLinkObjectTypeID; // specific to linkedAttributes
	protected String linkedAttrUpdationTempTableName; // specific to USN
	protected String linkedAttrDeletionTempTableName; // specific to linkedAttributes
	protected String nestedLinkedAttrDeletionTempTableName; // for "member" attr only
	private String crossDomainAttrDeletionTempTableName; // for crossDomain "member" attr only
	/**
	 * Built in setProperties from linkName plus ADDED_RANGE or REMOVED_RANGE; addRow returns early
	 * when an entry carries neither key.
	 */
	protected String addRangeName = null;
	protected String removeRangeName = null;
	
	/**
	 * Class ID of rangedAttr, set in setRangedSyncCommonProperties; it selects the queue that
	 * receives deletion rows and the single-domain full-sync delete.
	 */
	protected Integer objectClassId = 0;

	/**
	 * Each count below runs in batches: the plain counter rolls into its total when it reaches its
	 * limit and is reset, and finalizeStats adds whatever remains. For example, 250000 added
	 * objects leave a total of 200000 and a counter of 50000 until finalizeStats makes the total
	 * 250000.
	 */
	private int objectsAddedCount = 0;
   	protected int totalObjectsAddedCount =0;
    	protected int backLinksAddedCount = 0;
    	protected int totalBackLinksAddedCount = 0;
    	protected int backLinksRemovedCount = 0;
    	protected int totalBackLinksRemovedCount = 0;
    	protected int frontLinksRemovedCount = 0;
    	protected int totalFrontLinksRemovedCount = 0;
    	protected int backLinksUpdatedCount = 0;
    	protected int totalBackLinksUpdatedCount = 0;
	/**
	 * Counts back link DNs whose GUID was resolved in processBackLinkObjectFromAD; finalizeSync
	 * reports it.
	 */
	protected int getGUIDCall=0;//only for stats
	/**
	 * Taken from additionalProp under DC_STATUS_OBJECT; addRow writes the current batch add count
	 * into it under COUNT.
	 */
	protected Hashtable dcStatusObject = null;
	/**
	 * Milliseconds at the start of setProperties; finalizeSync logs the time elapsed since then.
	 */
	protected long startSyncTime;
	
	/** 
    	 * key-TableName 
    	 * value-frontLinkObjectID,BackLinkObjctID or BackLinkDN,isPrimayGroup(present only when syncType-USN)
    	 */
	protected ArrayList<Hashtable> tableRowMapList;
	
	/**
	 * Handles one entry returned for a front link object. Order matters: the GUID is normalized
	 * and written back into prop, the front link ID is resolved or created, and only then does the
	 * code branch to USN handling, front link deletion, or range-based additions and removals. Any
	 * exception is logged with the entry and swallowed, so one bad entry does not stop the sync.
	 */
	@Override
	public void addRow(Properties prop) {
		// Written before this entry is processed, so it lags by this entry's additions; it is the
		// batch counter that resets at 100000, not the running total.
		dcStatusObject.put("COUNT", backLinksAddedCount);
		LOGGER.fine(prop.toString());
		
		/** 
		 * if objectGUID of front link is empty
		 * No need to proceed further so returning from here..
		 */
		String receivedObjectGUID = RangedAttributeSyncUtil.getSyncProperty(prop, "objectGUID");
		if (receivedObjectGUID.isEmpty()) {
			LOGGER.severe("Received empty GUID.. so can not proceed...:" + prop);
			return;
    		}
    		   		
    		// Wraps and upper-cases the GUID, e.g. ab12-cd becomes {AB12-CD}; the normalized value
    		// is written back into prop so later readers of the entry see the same form.
    		String frontLinkObjectGUID = "{" + receivedObjectGUID + "}";
    		frontLinkObjectGUID = frontLinkObjectGUID.toUpperCase();
		RangedAttributeSyncUtil.addOrUpdateSyncProperty(prop, "objectGUID", frontLinkObjectGUID);
    		String frontLinkObjectDN = RangedAttributeSyncUtil.getSyncProperty(prop, "distinguishedName");

    		try {   		
			/** 
			 * get the ObjectID from the cache using GUID
			 * if that returns NULL - then we need to add that into GENERAL_DETAILS table
			 * because Front Link Object (User, Computer) will be listed in the AD Report
			 */			
			Long frontLinkObjectID = RangedAttributeSyncUtil.getFrontLinkObjectIDFromGUID(linkedAttributeType, frontLinkObjectTypeID, frontLinkObjectGUID);
    		
			if (frontLinkObjectID == null) {
				/**
				 * If the front link object cannot be found in the cache, we have to assign a UID to it
				 * The UID will be returned if the object exists in the OBJECTS_GENERAL_DETAILS table
				 * Else the UID will be created 
				 */
				String uniqId = ObjectUVHCache.getUniqueIdForGuid(frontLinkObjectGUID, frontLinkObjectTypeID, domainName); // No I18N
				// Long.valueOf throws NumberFormatException if the returned ID is not numeric; the
				// outer catch then logs the entry and skips it.
				frontLinkObjectID = Long.valueOf(uniqId);
				/**
				 * Adding entry in OBJECTS_GENERAL_DETAILS table regardless, as
				 * whether it is newly created in front link's attribute
				 * or it was deleted previously, and recreated, we have to insert it into
				 * the table irrespective the one which was added previously.
				 */
										
				RangedAttributeSyncUtil.addRowForObjectSpeicifcTable(queueRegID, String.valueOf(frontLinkObjectID), frontLinkObjectGUID, frontLinkObjectDN, frontLinkObjectTypeID, domainName);
			}
			
			if(isSyncUSNType) {
				// A fresh list per entry: addBulkRowsForAdditionQueue fills it and
				// processLinksForUSNSyncType flushes it in one updateData call, so rows never
				// carry over between entries.
				tableRowMapList = new ArrayList<>();
				// In USN mode the complete current value list arrives under the plain link name
				// rather than the range keys, and this path returns before the deletion and range
				// checks below.
				ArrayList<String> DNsList = (ArrayList) prop.get(linkedAttributeType.linkName);
				processLinksForUSNSyncType(frontLinkObjectID, DNsList);
				return;
			}
			
			/** 
			 * If the front link object is itself deleted in the AD,
			 * we need to delete all its backlink entries from LINKED_ATTRIBUTES table.
			 * We can stop dealing further.
			 * """ Add the front link object ID into the linkedAttrDeletionTempTableName table """
			 * 
			 * This case happens when the object is moved to deleted object container in the AD
			 * Note: We have to insert the entry(s) into linkedAttrDeletionTempTableName Table,
			 * only if it's not a Full Sync.
			 * Because, during full sync, the entry(s) which were added into GENERAL_DETAILS table
			 * are removed and recreated.. so if we add there, it will be unnecessarily updated, inserted
			 * and removed.
			 */
			if (RangedAttributeSyncUtil.getSyncProperty(prop, "isDeleted").equalsIgnoreCase("1") || frontLinkObjectDN.endsWith("CN=Deleted Objects,"+domainDN)) {
				if (!isFullSync) {
					// Queues a row with this ID as front link and no back link, which finalizeSync
					// reads as removing every link of this front link; the call after it queues
					// the reverse row, null front link and this ID as back link, which removes
					// every row where this object is the back link.
					processFrontLinkDeletion(frontLinkObjectID); 
					/** 
					 * remove all primary group links(Implicit Deletion)
					 */
					addRowForDeletionQueue(null, frontLinkObjectID);
				}
				return;
			}
						
			// An entry with no changed values under either range key has nothing to add or remove.
			if ((!prop.containsKey(addRangeName)) && (!prop.containsKey(removeRangeName))) {
				return;
			}
						
    			/**
    			 * if propTable contains the key for ADDED_RANGE TAG
    			 * then add the back link object IDs to the LINKED_ATTRIBUTES table
    			 */
    			if (prop.containsKey(addRangeName)) {
		    		// The only step that runs in a full sync; since setProperties already cleared
		    		// this domain's rows, these additions rebuild the table.
		    		ArrayList<String> addedMembersDN = (ArrayList) prop.get(addRangeName);
		    		processLinksForAddition(frontLinkObjectID, addedMembersDN);
				} 
				
				/** 
				* Checking for REMOVED_Range tags in the proparray for removed member attribute
				* On getting for each line we will insert the removed entries for
				* the single removal backlinkobjectid frontlinkobjectid to the deletion table
			        * processing for back-link deletion is not needed for full sync
				*/
				if ((prop.containsKey(removeRangeName)) && !isFullSync) {
					// Skipped in a full sync because setProperties already deleted the rows these
					// removals would target.
					ArrayList<String> removedMembersDN = (ArrayList) prop.get(removeRangeName);
					processBackLinksDeletion(frontLinkObjectID, removedMembersDN);
				}
		} catch (Exception e) {
			LOGGER.severe("Exception in RangedAttributeSyncImpl - addRow() for :: " + prop); // No I18N
			e.printStackTrace();
		}
	}
	
	/**
	 * Prepares the rangedAttr queue before the base setup: it copies the queue properties
	 * registered for the base table's object class under queueRegID onto the rangedAttr queue.
	 * When additionalProp syncType equals USN in any case, it sets isSyncUSNType and switches
	 * those properties' method to usn. The flag must be set here, because setProperties reads it
	 * afterwards to decide whether to create the updation table.
	 */
	protected void setRangedSyncCommonProperties(String domainName, String baseTableName, String objectType,Long queueRegID, boolean isFullSync,SidQueue queue,ArrayList multiValueTables,Hashtable tableColumns,PrintWriter writer, String tempTableName,Hashtable managerHash,Hashtable additionalProp) {
		objectClassId=DirectoryObjectAPI.getInstance().getObjectClass("rangedAttr").getId();
		QueueProperties baseQueueProps = QueueHandler.getInstance().getQueue(DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName(baseTableName).getId()).getQueueProp(queueRegID);
		Queue rangedQueue = QueueHandler.getInstance().getQueue(objectClassId);
		String syncType= (String)additionalProp.get("syncType");
		if(syncType.equalsIgnoreCase("USN")) {
			isSyncUSNType=true;
			baseQueueProps.setMethod("usn");
		}
		// Stores the properties on the rangedAttr queue under this sync's queueRegID, the same ID
		// every later updateData call passes.
		rangedQueue.setQueueObject(queueRegID, baseQueueProps);
		// Base setup runs last, with the queue and the USN flag already in place.
		super.setProperties(domainName, baseTableName, objectType,queueRegID, isFullSync,queue,multiValueTables,tableColumns,writer,tempTableName,managerHash,additionalProp);
	}
	
	/**
	 * Method to set some useful variables used by the Ranged Attribute Sync process.
	 * These variables will be used while receiving each and every row's response from LDAP.
	 * Also creates the temporary tables used for deletion and updation of linked attribute rows.
	 *
	 * @param domainName - Domain Name.
	 * @param baseTableName - Name of the Base Table.
	 * @param objectType - Object Type.
	 * @param queueRegID - The Queue Registration ID.
	 * @param isFullSync - true if the sync is full sync, otherwise false.
	 * @param queue - the sid queue.
	 * @param multiValueTables - the multi value table list
	 * @param tableColumns - the table column names and their data types.
	 * @param writer - the print writer used for logging sid details which are in invalid format.
	 * @param tempTableName - TempDumpTable Name (for storing the rows returned from AD).
	 * @param managerHash - the manager hash.
	 * @param additionalProp - additional information about the sync.
	 */
	@Override
	public void setProperties(String domainName, String baseTableName, String objectType,Long queueRegID, boolean isFullSync,SidQueue queue,ArrayList multiValueTables,Hashtable tableColumns,PrintWriter writer, String tempTableName,Hashtable managerHash,Hashtable additionalProp) {
		// Recorded before any setup, so the logged sync time includes table creation and full-sync
		// deletes.
		startSyncTime =System.currentTimeMillis();
		setRangedSyncCommonProperties(domainName, baseTableName, objectType,queueRegID, isFullSync,queue,multiValueTables,tableColumns,writer,tempTableName,managerHash,additionalProp);
		dcStatusObject = (Hashtable) additionalProp.get("DC_STATUS_OBJECT");
		
                // Both temp table names are derived from queueRegID; the deletion table is always
                // created, the updation table only in the member and USN case below.
                linkedAttrDeletionTempTableName = RangedAttributeSyncUtil.getTempTableOfRangedAttrDeletion(queueRegID);
                linkedAttrUpdationTempTableName = RangedAttributeSyncUtil.getTempTableOfRangedAttrUpdation(queueRegID);
                try {
                	
                	// Must come first in this block, since everything after it reads
                	// linkedAttributeType or frontLinkObjectTypeID.
                	initLinkedAttrProperties(objectType);
                	RangedAttributeSyncUtil.createLinkedAttrDeletionTable(linkedAttrDeletionTempTableName);
                	// The cross-domain deletion table and the USN updation table are created only
                	// for member types; finalizeSync checks crossDomainAttrDeletionTempTableName
                	// for null before using it.
                	if (objectType.endsWith("member_rangedAttr")) {
						crossDomainAttrDeletionTempTableName = RangedAttributeSyncUtil.getTempTableOfCrossDomainAttrDeletion(queueRegID);
						RangedAttributeSyncUtil.createLinkedAttrDeletionTable(crossDomainAttrDeletionTempTableName, "ADSMCrossDomainAttrsDeleteInfo");
						nestedLinkedAttrDeletionTempTableName = RangedAttributeSyncUtil.getTempTableOfNestedAttrDeletion(queueRegID);
						RangedAttributeSyncUtil.createLinkedAttrDeletionTable(nestedLinkedAttrDeletionTempTableName);
						if(isSyncUSNType) {
							RangedAttributeSyncUtil.createLinkedAttrDeletionTable(linkedAttrUpdationTempTableName, "ADSMLinkedAttrUpdateInfo");
						}
                	}
                	LOGGER.info("Check and create linked attr tables...");
                	// Ensures the target linked table exists before any rows are queued for it.
                	QueueUtil.checkAndCreateTable(linkedAttributeType.linkedAttrTableName);
                	if (objectType.endsWith("member_rangedAttr")) {
						QueueUtil.checkAndCreateTable(crossDomainlinkedAttrType.linkedAttrTableName);
                	}
                	
                	addRangeName = linkedAttributeType.linkName + ADDED_RANGE;
                	removeRangeName = linkedAttributeType.linkName + REMOVED_RANGE;
                		
                	if (isFullSync) {
						LOGGER.info("Deleting the existing linked attribute table entries for recreation...");
						/** 
			                 * For multiple domain link sync whenever FULL SYNC is launched
			                 * we need to delete the existing entries only for that particular domain 
			                 * from the LINKED_ATTRIBUTES table
			                 * To identify the rows we need to find out the FRONT_LINK_OBJECT_ID
			                 * from the object's base table based on the current DOMAIN_NAME
			                 */
			                if (DomainInfoCache.getInstance().getDomainVsDefaultNamingContext().size() == 1 && !objectType.contains("manager") && !objectType.contains("managedBy")) {
			                	// With exactly one configured domain and a link type other than
			                	// manager or managedBy, the rangedAttr queue's deleteData is
			                	// called with the domain name for the linked table and, for member
			                	// types, the cross-domain table.
			                	QueueHandler.getInstance().getQueue(objectClassId).deleteData(domainName, linkedAttributeType.linkedAttrTableName);
			                	if (objectType.endsWith("member_rangedAttr")) {
			                		QueueHandler.getInstance().getQueue(objectClassId).deleteData(domainName, crossDomainlinkedAttrType.linkedAttrTableName);
			                		QueueHandler.getInstance().getQueue(objectClassId).deleteData(domainName, nestedLinkedAttributeType.linkedAttrTableName);
			                	}
			                } else {
							// Otherwise rows are selected by front link: the subquery picks
							// UNIQUE_ID from the front link class's base table where DOMAIN_NAME
							// is this domain, and the delete removes linked-attribute rows whose
							// FRONTLINK_OBJECT_ID is among those IDs.
							String objectBaseTable = DirectoryObjectAPI.getInstance().getObjectClass(frontLinkObjectTypeID).getBaseTable();
							
					                SelectQuery frontLinkSelectQuery = new SelectQueryImpl(Table.getTable(objectBaseTable));
					                frontLinkSelectQuery.addSelectColumn(Column.getColumn(objectBaseTable, "UNIQUE_ID"));
					                Criteria deleteCriteria = new Criteria(Column.getColumn(objectBaseTable, "DOMAIN_NAME"), domainName, 0);
					                frontLinkSelectQuery.setCriteria(deleteCriteria);
					                DerivedColumn frontLinkDerivedColumn = new DerivedColumn(objectBaseTable, frontLinkSelectQuery);
					                DeleteQuery deleteQuery = new DeleteQueryImpl(linkedAttributeType.linkedAttrTableName);
					                deleteQuery.setCriteria(new Criteria(Column.getColumn(linkedAttributeType.linkedAttrTableName, "FRONTLINK_OBJECT_ID"), frontLinkDerivedColumn, 8)); 
					                DataAccess.delete(deleteQuery);
					               if (objectType.endsWith("member_rangedAttr")) {
						                // The same front link subquery clears this domain's rows
						                // from the cross-domain table for member types.
						                deleteQuery = new DeleteQueryImpl(crossDomainlinkedAttrType.linkedAttrTableName);
						                deleteQuery.setCriteria(new Criteria(Column.getColumn(crossDomainlinkedAttrType.linkedAttrTableName, "FRONTLINK_OBJECT_ID"), frontLinkDerivedColumn, 8));
						                DataAccess.delete(deleteQuery);
						                deleteQuery = new DeleteQueryImpl(nestedLinkedAttributeType.linkedAttrTableName);
						                deleteQuery.setCriteria(new Criteria(Column.getColumn(nestedLinkedAttributeType.linkedAttrTableName, "FRONTLINK_OBJECT_ID"), frontLinkDerivedColumn, 8));
						                DataAccess.delete(deleteQuery);
					               }
			                }
			    }
                } catch (MetaDataException | DataAccessException | SQLException e) {
			LOGGER.severe("Exception in RangedAttributeSyncImpl - setProperties()"); // No I18N
			e.printStackTrace();
		}
	}
	
	/**
	 * The suffix picks the link types and the prefix picks the front link class; e.g. an object
	 * type starting with user_report and ending with member_rangedAttr gives MEMBER with its
	 * cross-domain and nested types and the user class ID. An object type matching no suffix or
	 * prefix leaves the corresponding fields unchanged.
	 */
	protected void initLinkedAttrProperties(String objectType) {
		// choose the link types and the front link object class from the object type
		if(objectType.endsWith("member_rangedAttr")){
			linkedAttributeType = RangedAttributeSyncUtil.LinkTypes.MEMBER;
			crossDomainlinkedAttrType = RangedAttributeSyncUtil.LinkTypes.CROSS_DOMAIN_MEMBER;
			nestedLinkedAttributeType = RangedAttributeSyncUtil.LinkTypes.NESTED_MEMBER;
		}else if (objectType.endsWith("_managerAttr")) {
			linkedAttributeType = RangedAttributeSyncUtil.LinkTypes.MANAGER;
		} else if (objectType.endsWith("_managedByAttr")) {
			linkedAttributeType = RangedAttributeSyncUtil.LinkTypes.MANAGED_BY;
		}
		if (objectType.startsWith("user_report")) {
			frontLinkObjectTypeID = DirectoryObjectAPI.getInstance().getObjectClass("user").getId();
		} else if (objectType.startsWith("computer_report")) {
			frontLinkObjectTypeID = DirectoryObjectAPI.getInstance().getObjectClass("computer").getId();
		} else if (objectType.startsWith("group_report")) {
			frontLinkObjectTypeID = DirectoryObjectAPI.getInstance().getObjectClass("group").getId();
		} else if (objectType.startsWith("contact_report")) {
			frontLinkObjectTypeID = DirectoryObjectAPI.getInstance().getObjectClass("contact").getId();
		} else if (objectType.startsWith("organizationalUnit")) {
			frontLinkObjectTypeID = DirectoryObjectAPI.getInstance().getObjectClass("organizationalUnit").getId();
		}
	}
	
	
	/**
	 * Resolves the back link within this sync's own domain.
	 */
	protected void processBackLinkObjectFromAD(BackLinkObject backLinkObject, String backLinkDn) throws MetaDataException, DataAccessException {
		processBackLinkObjectFromAD(backLinkObject, backLinkDn, domainName);
	}
	/**
	 * Gets the back link object properties. If the given backlink object's unique ID is not present
	 * in ObjectUVHCache, then it is added into OBJECT_GENERAL_DETAILS table.
	 *
	 * @param backLinkObject - the backlink object
	 * @param backLinkDn - the backlink object's distinguished name 
	 * @param domainName - the domain of the backlink object
	 * @throws MetaDataException, DataAccessException - if resolving the GUID and type fails
	 */
	protected void processBackLinkObjectFromAD(BackLinkObject backLinkObject, String backLinkDn, String domainName) throws MetaDataException, DataAccessException {
		// Fills GUID and type ID from the DN within the given domain; when the GUID stays null,
		// backLinkObjectID is never set, which every caller treats as a link to skip.
		backLinkObject.setGUIDAndTypeFromDn(domainName, backLinkDn);
		if(backLinkObject.backLinkObjectGUID == null) {
			/**
			 * If we get a back link object GUID as null,
			 * ignore the process as we won't be able to
			 * get the type of that object.
			 */
			return;
		}
		//for stats
		getGUIDCall++;
		/**
		 * Checking for the presence of the back link object ID in
		 * the cache. If it's not present, add it in OBJECT_GEN_DETAILS table.
		 */
		try {
			// Cache lookup by type and GUID first; only on a miss is the ID fetched or created, a
			// details row queued, and objectsAddedCount raised.
			Long uniqueId = ObjectUVHCache.getUniqueId(backLinkObject.backLinkObjectTypeID, backLinkObject.backLinkObjectGUID);
			if(uniqueId == null) {
				String uniqId = ObjectUVHCache.getUniqueIdForGuid(backLinkObject.backLinkObjectGUID, backLinkObject.backLinkObjectTypeID, domainName); //NO I18N
				uniqueId = Long.valueOf(uniqId);
				RangedAttributeSyncUtil.addRowForObjectSpeicifcTable(queueRegID, uniqId, backLinkObject.backLinkObjectGUID, backLinkDn, backLinkObject.backLinkObjectTypeID, domainName);
				objectsAddedCount++;
				if(objectsAddedCount == 100000){
					LOGGER.info("100000 OBJECTS are added for now into OBJECTS_GENERAL_DETAILS table...");
					totalObjectsAddedCount += objectsAddedCount;
					objectsAddedCount = 0;
				}	
			}
			backLinkObject.backLinkObjectID = uniqueId;
			// Stores the DN with its ID and type in ObjectUVHCache. Exceptions in this block are
			// printed and swallowed, so backLinkObjectID may stay null and the caller then skips
			// the link.
			ObjectUVHCache.getInstance().addDnToHash(backLinkDn, uniqueId, backLinkObject.backLinkObjectTypeID);
		}catch(Exception e) {
            e.printStackTrace();
		}		
	}
	
	/**
	 * Adds the rows into ConnData table for addition.
	 * Adds a singe/multiple backLInkObjects for a frontLinkObject into the
	 * ConnData table for further addition into LINKED_ATTRIBUTES table
	 * from TableSyncImpl over those ConnData tables.
	 * @param frontLinkObjectID - the front link object ID.
	 * @param backLinksDn - the ArrayList of subordinates
	 * distinguished name.
	 * @throws MetaDataException - if a metadata exception occurs. 
	 */
	protected void processLinksForAddition(Long frontLinkObjectID, ArrayList<String> backLinksDn) throws MetaDataException, DataAccessException {
		// Walks by index because each slot is read and cleared in one step.
		for (int eachDnIndex = 0; eachDnIndex < backLinksDn.size(); eachDnIndex++) {
			String backLinkDn = null;
			// set returns the old DN and leaves null in the list held by prop, so afterwards
			// prop's list holds only nulls and each DN lives only in the local variable while
			// processed.
			backLinkDn = backLinksDn.set(eachDnIndex, null);
			/**
			 * If back link object's distinguished name ends with
			 * "CN=Deleted Objects,"+domainDN, we consider that object
			 * to be currently deleted in the AD server, and don't add
			 * that entry into the LINKED_ATTRIBUTES table.
			 */
			if(backLinkDn.endsWith("CN=Deleted Objects,"+domainDN)) { //No I18N
				continue;				
			} 
			BackLinkObject backLinkObject = getBackLinkObjectFromDn(backLinkDn);
			// A null result means the DN's domain is not configured: member types keep the link by
			// DN in the cross-domain table, other types drop it. A resolved link is queued only
			// when both IDs are present.
			if (backLinkObject == null && crossDomainlinkedAttrType != null) {
				addRowForCrossDomainAdditionQueue(crossDomainlinkedAttrType.linkedAttrTableName, frontLinkObjectID, backLinkDn);
			} else if(backLinkObject!=null && backLinkObject.backLinkObjectID != null && frontLinkObjectID != null) { // Don't add NULL values to ADSMLinkedAttrInfo table.
           		addRowForAdditionQueue(linkedAttributeType.linkedAttrTableName, frontLinkObjectID, backLinkObject.backLinkObjectID, backLinkObject.backLinkObjectTypeID, false);
           		if (objectType.endsWith("member_rangedAttr") && ADSyncConstants.GROUP_CLASS_ID.equals(backLinkObject.backLinkObjectTypeID)) {
           			addRowForNestedAdditionQueue(nestedLinkedAttributeType.linkedAttrTableName, frontLinkObjectID, backLinkObject.backLinkObjectID);
           		}
			}
		}
	}
	
	
	/**
	 * Add rows to the deletion queue for a front link object in all tables's temporary deletion table.
	 * The front link object ID is removed from the
	 * ConnData table for front links and back links.
	 * @param frontLinkObjectID - the front link object ID.
	 * @param backLinksDn - The back link object distinguished name. 
	 * @throws MetaDataException - if a metadata exception occurs. 
	 */
	protected void processBackLinksDeletion(Long frontLinkObjectID, ArrayList<String> backLinksDn)  throws MetaDataException, DataAccessException {
		for (int eachDnIndex = 0; eachDnIndex < backLinksDn.size(); eachDnIndex++) {
			String backLinkDn = null;
			// Unlike additions, DNs under the deleted objects container are not skipped here, so a
			// removed link to a deleted object is still queued for deletion.
			backLinkDn = backLinksDn.set(eachDnIndex, null);
			BackLinkObject backLinkObject = getBackLinkObjectFromDn(backLinkDn);
			// Each resolved pair becomes one deletion row; unresolved DNs go to the cross-domain
			// deletion table for member types and are dropped otherwise. Resolving a DN here can
			// still create an ID and a details row for a back link not seen before.
			if (backLinkObject == null && crossDomainlinkedAttrType != null) {
				addRowForCrossDomainDeletionQueue(frontLinkObjectID, backLinkDn);
			} else if (backLinkObject != null && backLinkObject.backLinkObjectID != null) {
				addRowForDeletionQueue(frontLinkObjectID, backLinkObject.backLinkObjectID);
			}
		}
	}
	
	/**
	 * Add rows to the deletion queue for a front link object in all tables's temporary deletion table.
	 * The front link object ID is removed from the
	 * ConnData table for front links and back links.
	 * @param frontLinkObjectID - the front link object ID.
	 */
	protected void processFrontLinkDeletion(Long frontLinkObjectID) {
		// A null back link marks the whole front link for removal, in the cross-domain table as
		// well for member types; see the second delete in processMarkedAsDeletedRows.
		addRowForDeletionQueue(frontLinkObjectID, null);
		if (crossDomainlinkedAttrType != null) {
			addRowForCrossDomainDeletionQueue(frontLinkObjectID, null);
		}
	}

	/**
	 * Handles USN mode, where the entry carries the complete current list rather than added and
	 * removed ranges. It relies on addRow having set a fresh tableRowMapList; a null or empty list
	 * wipes every existing link of the front link.
	 */
	protected void processLinksForUSNSyncType(Long frontLinkObjectID, ArrayList<String> backLinksDn) throws MetaDataException, DataAccessException {
		if (backLinksDn == null || backLinksDn.size() == 0) {
			/**
			 * When front link is modified in AD,
			 * but if backlist is null and we dont add row for deletion, old rows will remain untouched.
			 * So the old row details are removed.
			 */
			processFrontLinkDeletion(frontLinkObjectID);
		} else {
			for (int eachDnIndex = 0; eachDnIndex < backLinksDn.size(); eachDnIndex++) {
				String backLinkDn = null;
				backLinkDn = backLinksDn.set(eachDnIndex, null);
				/**
				 * If back link object's distinguished name ends with
				 * "CN=Deleted Objects,"+domainDN, we consider that object
				 * to be currently deleted in the AD server, and don't add
				 * that entry into the LINKED_ATTRIBUTES table.
				 */
				if (backLinkDn.endsWith("CN=Deleted Objects," + domainDN)) { //No I18N
					continue;
				}
				BackLinkObject backLinkObject = getBackLinkObjectFromDn(backLinkDn);
				if (backLinkObject == null && crossDomainlinkedAttrType != null) {
					addRowForCrossDomainAdditionQueue(crossDomainlinkedAttrType.linkedAttrTableName, frontLinkObjectID, backLinkDn);
				} else if(backLinkObject != null && backLinkObject.backLinkObjectID != null) {
					// When this front link is the back link's primary group and this is not a full
					// sync, the pair goes to the updation table, which processUpdatedRows joins on
					// both IDs to update IS_PRIMARY_GROUP_LINK; every other pair is collected for
					// the bulk flush below.
					Long primaryGroupUVHId = ObjectUVHCache.getInstance().getPrimaryGroupUVH(backLinkObject.backLinkObjectID);
					if (!isFullSync && primaryGroupUVHId != null && primaryGroupUVHId.equals(frontLinkObjectID)) {// back link whose primary group is this front link
						addRowForUpdationQueue(linkedAttrUpdationTempTableName, frontLinkObjectID, backLinkObject.backLinkObjectID, backLinkObject.backLinkObjectTypeID, false);
					} else {
						addBulkRowsForAdditionQueue(linkedAttributeType.linkedAttrTableName, frontLinkObjectID, backLinkObject.backLinkObjectID, backLinkObject.backLinkObjectTypeID, false);
					}
					if (objectType.endsWith("member_rangedAttr") && ADSyncConstants.GROUP_CLASS_ID.equals(backLinkObject.backLinkObjectTypeID)) {
						addRowForNestedAdditionQueue(nestedLinkedAttributeType.linkedAttrTableName, frontLinkObjectID, backLinkObject.backLinkObjectID);
					}
				}
			}
			// Flushed once per entry; nothing is sent when every DN was skipped, unresolved or
			// routed elsewhere.
			if (!tableRowMapList.isEmpty()) {
				QueueHandler.getInstance().getQueue(DirectoryObjectAPI.getInstance().getObjectClass("rangedAttr").getId()).updateData(queueRegID, tableRowMapList);//No I18N
			}
		}
	}
	
	/**
	 * Add rows to the LINKED_ATTRIBUTES table for updation.
	 * Adds a backLinkObject for a frontLinkObject into the
	 * given table to update LINKED_ATTRIBUTES table further.
	 * @param tableName - the table to add the row to.
	 * @param frontLinkId - the front link object ID.
	 * @param backLinkId - The back link objectID
	 * @param backLinkTypeId - The back link object type ID
	 * @param isPrimaryGroupSync - true if backLinkObjectID is primaryGroup 
	 */
	protected void addRowForUpdationQueue(String tableName, Long frontLinkId, Long backLinkId, Integer backLinkTypeId, boolean isPrimaryGroupSync) {
		// Reuses the addition helper with the updation table name, so the row has the same form as
		// an addition row; a successful row counts as updated, not added.
		boolean isRowAdded = RangedAttributeSyncUtil.addRowForAdditionQueue(queueRegID, tableName, frontLinkId, backLinkId, backLinkTypeId, isPrimaryGroupSync,null);
		if(isRowAdded) {
			backLinksUpdatedCount++;
			if(backLinksUpdatedCount == 100000){
				LOGGER.info("100000 BACK_LINKS are updated for now into LINKED ATTR table...");
				totalBackLinksUpdatedCount += backLinksUpdatedCount;
				backLinksUpdatedCount = 0;
			}
		}
	}
	
	protected void addBulkRowsForAdditionQueue(String tableName, Long frontLinkId, Long backLinkId, Integer backLinkTypeId, boolean isPrimaryGroupSync) {
		// The helper returns the row map instead of queuing it; an empty map means no row was
		// formed, so nothing is collected or counted.
		Hashtable tableRowMap = RangedAttributeSyncUtil.addRowForAdditionQueueForUSNSyncType(tableName, frontLinkId, backLinkId, backLinkTypeId, isPrimaryGroupSync,null);
		if(!tableRowMap.isEmpty()) {
			tableRowMapList.add(tableRowMap);
			backLinksAddedCount++;
			if(backLinksAddedCount == 100000){
				LOGGER.info("100000 BACK_LINKS are added for now into LINKED ATTR table...");
				totalBackLinksAddedCount += backLinksAddedCount;
				backLinksAddedCount = 0;
			}	
		}
	}
	
	/**
	 * Add rows to the LINKED_ATTRIBUTES table for addition.
	 * Adds a backLinkObject for a frontLinkObject into the
	 * ConnData table to update LINKED_ATTRIBUTES table further.
	 * @param tableName - the table to add the row to.
	 * @param frontLinkId - the front link object ID.
	 * @param backLinkId - The back link objectID 
	 * @param backLinkTypeId - The back link object type ID
	 * @param isPrimaryGroupSync - true if backLinkObjectID is primaryGroup 
	 */
	protected void addRowForAdditionQueue(String tableName, Long frontLinkId, Long backLinkId, Integer backLinkTypeId, boolean isPrimaryGroupSync) {
		// Rows are queued one at a time under queueRegID; the counter moves only when the helper
		// reports a row was added.
		boolean isRowAdded = RangedAttributeSyncUtil.addRowForAdditionQueue(queueRegID, tableName, frontLinkId, backLinkId, backLinkTypeId, isPrimaryGroupSync,null);
		if(isRowAdded) {
			backLinksAddedCount++;
			if(backLinksAddedCount == 100000){
				LOGGER.info("100000 BACK_LINKS are added for now into LINKED ATTR table...");
				totalBackLinksAddedCount += backLinksAddedCount;
				backLinksAddedCount = 0;
			}
		}
	}
	
	protected void addRowForNestedAdditionQueue(String tableName, Long frontLinkId, Long backLinkId) {
		// Counts into the same added counter as the other addition paths.
		boolean isRowAdded = RangedAttributeSyncUtil.addRowForNestedAdditionQueue(queueRegID, tableName, frontLinkId, backLinkId);
		if(isRowAdded) {
			backLinksAddedCount++;
			if(backLinksAddedCount == 100000){
				LOGGER.info("100000 BACK_LINKS are added for now into LINKED ATTR table...");
				totalBackLinksAddedCount += backLinksAddedCount;
				backLinksAddedCount = 0;
			}
		}
	}
		
	/**
	 * Adds entries for Cross Domain Link Commit Info to the addition queue.
	 * 
	 * @param tableName
	 * @param frontLinkId
	 * @param backLinkDN
	 *     
	 */
	protected void addRowForCrossDomainAdditionQueue(String tableName, Long frontLinkId, String backLinkDN) {
		// Both IDs are null and the DN is passed instead, since the back link resolves in no
		// configured domain; updateCrossDomainMemberDetails later turns such rows into ID-based
		// links.
		boolean isRowAdded = RangedAttributeSyncUtil.addRowForAdditionQueue(queueRegID, tableName, frontLinkId, null, null, false,backLinkDN);
		if(isRowAdded) {
			backLinksAddedCount++;
			if(backLinksAddedCount == 100000){
				LOGGER.info("100000 BACK_LINKS are added for now into LINKED ATTR table...");
				totalBackLinksAddedCount += backLinksAddedCount;
				backLinksAddedCount = 0;
			}
		}
	}
	
	/**
	 * Similar method as addRowForDeletionQueue, but a separate table for storing the details for cross domain links.
	 * 
	 * @param frontLinkObjectId
	 * @param backLinkObjectDN
	 * 
	 */
	protected void addRowForCrossDomainDeletionQueue(Long frontLinkObjectId, String backLinkObjectDN) {
		try {
			StringBuilder sb = new StringBuilder();
            // The helper writes the row text into sb and returns its unique key; the row is queued
            // only when both exist, as a map from temp table name to a map from key to row text.
            String uniqueId = RangedAttributeSyncUtil.formCrossDomainAttrDeletionTableRow(sb, frontLinkObjectId, backLinkObjectDN);
            String dumpRowString = sb.toString();
			
			if(uniqueId!=null && !dumpRowString.isEmpty()){
				//If the row has been formed, queue it with the table name as key
				Hashtable tableRowMap = new Hashtable();
				Hashtable hash = new Hashtable();
				hash.put(uniqueId, sb.toString());
				tableRowMap.put(crossDomainAttrDeletionTempTableName, hash);
				QueueHandler.getInstance().getQueue(objectClassId).updateData(queueRegID, tableRowMap);
				backLinksRemovedCount++;
				// Unlike the addition counters, this one rolls into its total at 1000 and logs
				// nothing.
				if(backLinksRemovedCount >= 1000) {
					totalBackLinksRemovedCount += backLinksRemovedCount;
					backLinksRemovedCount = 0;
				}
			}
		} catch (Exception e) {
			LOGGER.info("Exception occured in addRowForDeletionQueue()"); // No I18N
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds a singe/multiple backLInkObjects for a frontLinkObject into the
	 * linkedAttrDeletionTempTableName to remove that from
	 * LINKED_ATTRIBUTES table later in finalizeSync() method.
	 * @param frontLinkObjectId - the front link object ID.
	 * @param backLinkObjectId - The back link objectID 
	 */
	protected void addRowForDeletionQueue(Long frontLinkObjectId, Long backLinkObjectId) {
		try {
			StringBuilder sb = new StringBuilder();
            // Same form as the cross-domain deletion row, with either ID allowed to be null to
            // widen the deletion, as processMarkedAsDeletedRows explains.
            String uniqueId = RangedAttributeSyncUtil.formLinkedAttributeDeletionTableRow(sb, "ADSMLinkedAttributesDeleteInfo", frontLinkObjectId, backLinkObjectId);
            String dumpRowString = sb.toString();
			
			if(uniqueId!=null && !dumpRowString.isEmpty()){
				//If the row has been formed, queue it with the table name as key
				Hashtable tableRowMap = new Hashtable();
				Hashtable hash = new Hashtable();
				hash.put(uniqueId, sb.toString());
				tableRowMap.put(linkedAttrDeletionTempTableName, hash);
				if (nestedLinkedAttrDeletionTempTableName != null) {
					// the nested links are member links too: each goes with its member link
					tableRowMap.put(nestedLinkedAttrDeletionTempTableName, hash);
				}
				QueueHandler.getInstance().getQueue(objectClassId).updateData(queueRegID, tableRowMap);
				backLinksRemovedCount++;
				// Shares the removed counter with the cross-domain deletions and rolls over at
				// 1000.
				if(backLinksRemovedCount >= 1000) {
					totalBackLinksRemovedCount += backLinksRemovedCount;
					backLinksRemovedCount = 0;
				}
			}
     	} catch (Exception e) {
			LOGGER.info("Exception occured in addRowForDeletionQueue()");
	            	e.printStackTrace();
		}
	}
	
	/**
	 * Gets the back link object properties such as GUID, type and ID.
	 * @param backLinkDn - the backlink objects distinguished name.
	 * @exception  MetaDataException - if a metadata exception occurs. 
	 */
	protected BackLinkObject getBackLinkObjectFromDn(String backLinkDn) throws MetaDataException, DataAccessException{
        // When the helper's object has no ID, the DN's own domain is derived, so a link into
        // another configured domain is resolved in that domain rather than in this sync's domain.
        BackLinkObject backLinkObject = RangedAttributeSyncUtil.getBackLinkObjectInfoFromDn(linkedAttributeType, backLinkDn);
        if(backLinkObject.backLinkObjectID == null) {
	        String objDomainName=DomainUtil.getDomainNamefromDN(backLinkDn);
	        // A null or empty domain means the DN belongs to no configured domain; returning null
	        // sends callers to the cross-domain path.
	        if(objDomainName == null || objDomainName.equalsIgnoreCase("")) {//No I18N
	        	LOGGER.fine("Cross Domain Link from unconfigured domain :::"+backLinkDn);//No I18N
	        	return null;
	        }
			processBackLinkObjectFromAD(backLinkObject, backLinkDn, objDomainName);
		}
        return backLinkObject;
	}
	
	
	/**
	 * Variant for tables without IS_PRIMARY_GROUP_LINK handling, such as the cross-domain table.
	 */
	protected void processMarkedAsDeletedRows(String deletionTempTableName, String tableName, String frontLinkColumnName, String backLinkColumnName) {
		processMarkedAsDeletedRows(deletionTempTableName, tableName, frontLinkColumnName, backLinkColumnName, false);
	}
	
	/**
	 * Applies the deletion rows collected in the temp table to tableName with three deletes and
	 * then drops the temp table, so it can run only once per sync. Row shapes: (F, B) removes a
	 * single link, (F, null) removes all of F's links, (null, B) removes all links to B.
	 */
	protected void processMarkedAsDeletedRows(String deletionTempTableName, String tableName, String frontLinkColumnName, String backLinkColumnName, boolean isPrimaryGroupLinkExists) {
		try {
			SelectQuery frontLinkSelectQuery = new SelectQueryImpl(Table.getTable(deletionTempTableName));
			frontLinkSelectQuery.addSelectColumn(Column.getColumn(deletionTempTableName, frontLinkColumnName));
			DerivedColumn frontLinkDerivedColumn = new DerivedColumn(deletionTempTableName, frontLinkSelectQuery);
			SelectQuery backLinkSelectQuery = new SelectQueryImpl(Table.getTable(deletionTempTableName));
			backLinkSelectQuery.addSelectColumn(Column.getColumn(deletionTempTableName, backLinkColumnName));
			DerivedColumn backLinkDerivedColumn = new DerivedColumn(deletionTempTableName, backLinkSelectQuery);
			
			/**
			 * If the entry/row's frontlinkObjectID/backLinkObjectID is present into
			 * the linkedAttrDeletionTempTableName table, that means it needs to be
			 * removed from the 'tableName'.
			 */
			DeleteQuery deleteQuery = new DeleteQueryImpl(tableName);
			// First delete: rows whose front link ID is among the temp table's front link IDs and
			// whose back link ID is among its back link IDs.
			Criteria backLinkCriteria = new Criteria(Column.getColumn(tableName, frontLinkColumnName), frontLinkDerivedColumn, 8); // No I18N
			backLinkCriteria =  backLinkCriteria.and(new Criteria(Column.getColumn(tableName, backLinkColumnName), backLinkDerivedColumn, 8)); // No I18N
			deleteQuery.setCriteria(backLinkCriteria);
			DataAccess.delete(deleteQuery);
			
			/**
			* This case happens when the object is moved to deleted 
			* object container in the AD.
			* Here, after the removal of backLinkDn into
			* linkedAttrDeletionTempTableName table, we need to an entry
			* in that table with frontLinkObjectID and NULL backLinkObjectID.
			* If we found an entry into it, it means the row has been deleted completely.  
			*/
			frontLinkSelectQuery.setCriteria(new Criteria(Column.getColumn(deletionTempTableName, backLinkColumnName), null, 0));
			// Rebuilt after the criteria change, so the subquery now selects only front links from
			// rows with no back link.
			frontLinkDerivedColumn = new DerivedColumn(deletionTempTableName, frontLinkSelectQuery);
			deleteQuery = new DeleteQueryImpl(tableName);
			Criteria frontLinkCriteria = new Criteria(Column.getColumn(tableName, frontLinkColumnName), frontLinkDerivedColumn, 8); // No I18N
			if(isPrimaryGroupLinkExists){
				// With primary group links present, only rows with IS_PRIMARY_GROUP_LINK of 0 are
				// removed, so a front link wipe keeps its primary group links.
				frontLinkCriteria = frontLinkCriteria.and(new Criteria(Column.getColumn(tableName, "IS_PRIMARY_GROUP_LINK"), 0, 0));
			}
			deleteQuery.setCriteria(frontLinkCriteria);
			DataAccess.delete(deleteQuery);
			
			/**
			* An entry in linkedAttrDeletionTempTableName with a NULL
			* frontLinkObjectID removes every row of that back link.
			*/
			backLinkSelectQuery.setCriteria(new Criteria(Column.getColumn(deletionTempTableName, frontLinkColumnName), null, 0));
			// Third delete uses the back link subquery, now limited to rows with no front link.
			backLinkDerivedColumn = new DerivedColumn(deletionTempTableName, backLinkSelectQuery);
			deleteQuery = new DeleteQueryImpl(tableName);
			backLinkCriteria = new Criteria(Column.getColumn(tableName, backLinkColumnName), backLinkDerivedColumn, 8); // No I18N
			deleteQuery.setCriteria(backLinkCriteria);
			DataAccess.delete(deleteQuery);
			
			// Reached only when all three deletes succeed; an earlier exception is printed and
			// leaves the temp table in place.
			DataAccess.dropTable(deletionTempTableName);
		
		} catch(DataAccessException | SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Updates IS_PRIMARY_GROUP_LINK in tableName from the temp table for rows matching on both ID
	 * columns, then drops the temp table.
	 */
	protected void processUpdatedRows(String tempTableName, String tableName) {
		List<String> tableColumns = Arrays.asList("IS_PRIMARY_GROUP_LINK");
		String[] criteriaColumns = {"FRONTLINK_OBJECT_ID", "BACKLINK_OBJECT_ID"};	
		StringBuilder sb = new StringBuilder();
		int i=0;
		// Builds the join condition; for tables T and U it reads
		// T.FRONTLINK_OBJECT_ID=U.FRONTLINK_OBJECT_ID AND
		// T.BACKLINK_OBJECT_ID=U.BACKLINK_OBJECT_ID.
		while(i<criteriaColumns.length) {
			if(i!=0) {
				sb.append(" AND "); // No I18N
			}
			sb.append(tableName+"."+criteriaColumns[i]+"="); // No I18N
			sb.append(tempTableName+"."+criteriaColumns[i]); // No I18N
			i++;
		}
		QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
		String sql = queryGen.updateTempTable(tableName, tempTableName, tableColumns, tableColumns, null, sb.toString());
		LOGGER.log(Level.FINE, "update query : "+sql); // No I18N
		DBUtil.executeQuery(sql);
		try {
			// The temp table is dropped after the update is run; a failing drop is only printed.
			DataAccess.dropTable(tempTableName);
		} catch (DataAccessException | SQLException e) {
			e.printStackTrace();
		}
	}
	
	protected void finalizeStats() {
		// Adds the remainders not yet rolled into the totals; the counters are not reset here, so
		// a second call would count them twice.
		totalObjectsAddedCount += objectsAddedCount;
    	totalBackLinksAddedCount += backLinksAddedCount;
    	totalBackLinksRemovedCount += backLinksRemovedCount;
    	totalFrontLinksRemovedCount += frontLinksRemovedCount;
    	totalBackLinksUpdatedCount += backLinksUpdatedCount;
	}
	
	/**
	 * Operations finalized for the ranged attribute sync.
	 */
	@Override
	public void finalizeSync() {
		finalizeStats();
		// Updates run before the deletions so that the IS_PRIMARY_GROUP_LINK values the second
		// delete filters on are already current.
		if(isSyncUSNType) {
			processUpdatedRows(linkedAttrUpdationTempTableName,linkedAttributeType.linkedAttrTableName);
		}
		processMarkedAsDeletedRows(linkedAttrDeletionTempTableName, linkedAttributeType.linkedAttrTableName, "FRONTLINK_OBJECT_ID", "BACKLINK_OBJECT_ID", isSyncUSNType);
		// The cross-domain step needs both the link type and its temp table, which exist only for
		// member types.
		if (crossDomainlinkedAttrType != null && crossDomainAttrDeletionTempTableName != null) {
			processMarkedAsDeletedRows(crossDomainAttrDeletionTempTableName, crossDomainlinkedAttrType.linkedAttrTableName, "FRONTLINK_OBJECT_ID", "BACKLINK_OBJECT_DN");
		}
		if (nestedLinkedAttrDeletionTempTableName != null) {
			processMarkedAsDeletedRows(nestedLinkedAttrDeletionTempTableName, nestedLinkedAttributeType.linkedAttrTableName, "FRONTLINK_OBJECT_ID", "BACKLINK_OBJECT_ID");
		}
	    LOGGER.info("*****************PRINTING THE STATISTICS OF RANGED ATTR*****************"); // No I18N
	    LOGGER.info("total object rows added :"+ totalObjectsAddedCount); // No I18N
	    LOGGER.info("total Back link rows added : "+totalBackLinksAddedCount); // No I18N
	    LOGGER.info("total Back link rows updated : "+totalBackLinksUpdatedCount); // No I18N
	    LOGGER.info("total Back link rows removed :"+totalBackLinksRemovedCount); // No I18N
	    LOGGER.info("total Front link rows removed :"+totalFrontLinksRemovedCount); // No I18N
	    LOGGER.info("get GUID call :"+getGUIDCall); // No I18N
	    // Elapsed milliseconds since setProperties recorded startSyncTime.
	    LOGGER.info("Taken time for all the above mentioned : "+(System.currentTimeMillis() - startSyncTime)); // No I18N
	    LOGGER.info("*****************END OF STATISTICS OF RANGED ATTR*****************"); // No I18N
	}
	
	@Override
	public void updateCrossDomainMemberDetails() {
		try {
			String defaultNamingContext = DomainInfoCache.getInstance().getDomainVsDefaultNamingContext().get(domainName);
			Criteria c = new Criteria(Column.getColumn(crossDomainlinkedAttrType.linkedAttrTableName, "BACKLINK_OBJECT_DN"), defaultNamingContext, 11);
			SelectQuery query = new SelectQueryImpl(Table.getTable(crossDomainlinkedAttrType.linkedAttrTableName));
			query.addSelectColumn(Column.getColumn(crossDomainlinkedAttrType.linkedAttrTableName, "*"));
			query.setCriteria(c);
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if (!dataObject.isEmpty()) {
				Iterator it = dataObject.getRows(crossDomainlinkedAttrType.linkedAttrTableName);
				while (it.hasNext()) {
					Row r = (Row)it.next();
					Long frontLinkObjectID = (Long)r.get("FRONTLINK_OBJECT_ID");
					String backLinkDn = (String)r.get("BACKLINK_OBJECT_DN");
					BackLinkObject backLinkObject = getBackLinkObjectFromDn(backLinkDn);
				    // Both IDs must be present; unresolved rows are not re-queued.
				    if(backLinkObject.backLinkObjectID != null && frontLinkObjectID != null) { // Don't add NULL values to ADSMLinkedAttrInfo table.
		           		addRowForAdditionQueue(linkedAttributeType.linkedAttrTableName, frontLinkObjectID, backLinkObject.backLinkObjectID, backLinkObject.backLinkObjectTypeID, false);
		           		if (objectType.endsWith("member_rangedAttr") && backLinkObject.backLinkObjectTypeID.equals(ADSyncConstants.GROUP_CLASS_ID)) {
		           			addRowForNestedAdditionQueue(nestedLinkedAttributeType.linkedAttrTableName, frontLinkObjectID, backLinkObject.backLinkObjectID);
		           		}
		           		addRowForCrossDomainDeletionQueue(frontLinkObjectID, backLinkDn);
			    	}	
				}
			}
			// Removes every row the criteria match, including rows that did not resolve above.
			CommonUtil.getPersistence().delete(c);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
