/*
 * Builds the blast-radius graph, which is every object that holds rights over a tracked object,
 * found by working outward in waves. trackedObjects is used as a queue, and index is its read
 * position. Each object that insertAccessPath sees for the first time is appended to the queue, so
 * updateAccessPaths later expands it too. For every dequeued object, each relation in
 * blastRadiusRelations finds the objects linked to it (owner, ACL trustees, RODC manager, SID
 * history). A node row, a path row and a relation row are recorded for each one, and the batch is
 * flushed after each relation. init must run first because it sets the table names these methods
 * write to.
 */
package com.adventnet.sym.adsm.common.server.reports.privilegedassurance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class BlastRadius extends AccessPath {

	/**
	 * Sets the inherited path table, relation-detail table and category that the other methods
	 * pass to AccessPathHandler; this has to happen before updateAccessPaths is called.
	 */
	@Override
	public void init() {
		tableName = PrivilegedAssuranceConstants.BLAST_RADIUS_TABLE;
		pathRelationTable = PrivilegedAssuranceConstants.BLAST_RADIUS_RELATION_DETAILS_TABLE;
		category = PrivilegedAssuranceConstants.BLAST_RADIUS;
	}

	/**
	 * Records one edge from the object with id parentId to the object described by objProp, under
	 * relationId. It adds a node row, a path row the first time this child is seen under the
	 * current parent, and a relation row every time. Any exception is logged and swallowed, so one
	 * bad entry does not stop the caller's loop.
	 */
	public void insertAccessPath(Properties objProp, Long parentId, Integer relationId) {
		try {
			String objGuid = (String) objProp.get(PrivilegedAssuranceConstants.OBJECT_GUID);
			// A property set with no OBJECT_GUID is dropped with no rows written.
			if (objGuid != null) {
				Long objectId = 0l;
				// A GUID stays in trackedObjects after it has been expanded, so an object reached
				// again is neither re-queued nor expanded twice; its node row is still updated,
				// with the FALSE flag instead of TRUE.
				if (!trackedObjects.contains(objGuid)) {
					objectId = AccessPathHandler.updateNodeTableRow(queueRegID, objProp, objGuid, domainName,
							Boolean.TRUE);
					// The id is written back into the same Properties object, and
					// updateAccessPaths reads it from there when this object's turn in the queue
					// comes.
					objProp.put(PrivilegedAssuranceConstants.OBJECT_ID, objectId);
					trackedObjectProps.put(objGuid, objProp);
					trackedObjects.add(objGuid);
				} else {
					objectId = AccessPathHandler.updateNodeTableRow(queueRegID, objProp, objGuid, domainName,
							Boolean.FALSE);
					objProp.put(PrivilegedAssuranceConstants.OBJECT_ID, objectId);
				}
				
				Long pathId = 0L;
				// objectIdVsPathIdMap is reset for each parent, so this checks whether this child
				// already has a path under the current parent. For example, if B holds both
				// WRITE_DACL and GENERIC_ALL on A, then WRITE_DACL creates path P1 with rows (P1,
				// WRITE_DACL), and GENERIC_ALL adds only (P1, GENERIC_ALL).
				if (objectIdVsPathIdMap.get(objectId) != null) {
					pathRelationRowList.add(AccessPathHandler.getPathRelationTableRowMap(pathRelationTable,
							objectIdVsPathIdMap.get(objectId), relationId));
				} else {
					// The returned map carries the serialized path row under "tableRowMap" and its
					// new id under "pathId"; the id is cached so that later relations to the same
					// child reuse it.
					HashMap hash = AccessPathHandler.getPathTableRowMap(tableName, parentId, objectId, targetId);
					String tableRowMap = (String) hash.get("tableRowMap");
					pathId = (Long) hash.get("pathId");
					objectIdVsPathIdMap.put(objectId, pathId);

					pathRelationRowList
							.add(AccessPathHandler.getPathRelationTableRowMap(pathRelationTable, pathId, relationId));

					pathRowList.add(tableRowMap);
				}
			}
		} catch (Exception e) {
			reportLogger.info("Error!!! Access Path :: " + objProp + " - " + relationId + " - " + parentId + " - "
					+ objProp);
			e.printStackTrace();
		}
	}

	@Override
	public void updateAccessPaths() {
		Integer size;
		try {
			size = trackedObjects.size();
			while (index < size) {
				Properties prop = trackedObjectProps.get(trackedObjects.get(index));
				Long objectId = (Long) prop.get(PrivilegedAssuranceConstants.OBJECT_ID);
				String objectGuid = (String) prop.get(PrivilegedAssuranceConstants.OBJECT_GUID);
				String objectName = (String) prop.get(PrivilegedAssuranceConstants.NAME);

				// A fresh map per dequeued object means path reuse applies only within one
				// parent's relations, never across parents.
				objectIdVsPathIdMap = new HashMap<>();

				// The object's permission entries are fetched once here, and each ACL-based
				// relation below filters this same list by its own permission names.
				ArrayList<Map<String,Object>> resultList = AccessPathHandler.getObjectsWithPermissions(objectGuid,domainName);
				
				for (int ind = 0; ind < PrivilegedAssuranceConstants.blastRadiusRelations.size(); ind++) {

					Integer relationId = PrivilegedAssuranceConstants.blastRadiusRelations.get(ind);
					// The lists are renewed per relation, so each updatePathTables call below
					// writes only the rows that this one relation produced.
					pathRowList = new ArrayList<>();
					pathRelationRowList = new ArrayList<>();

					if (relationId.equals(PrivilegedAssuranceConstants.OWNS)) {
						// An empty Properties means no owner was found, and OWNS then adds
						// nothing.
						Properties ownerDetails = AccessPathHandler.getOwnerAsDetails(objectGuid, domainName);
						if (!ownerDetails.isEmpty()) {
							insertAccessPath(ownerDetails, objectId, PrivilegedAssuranceConstants.OWNS);
						}
					}
					
					// Each ACL relation keeps only the trustees holding one of the listed
					// permission names; if a name lists two permissions, holding either one is
					// enough.
					if (relationId.equals(PrivilegedAssuranceConstants.WRITE_DACL)) {
						ArrayList<Properties> trusteeDetails = AccessPathHandler.getObjectsWithPermissions(resultList,new String[]{"ads.common.native.permissions.accessperm_modify_permissions"});
						checkAndInsertAccessPath(trusteeDetails, objectId,
								PrivilegedAssuranceConstants.WRITE_DACL);
					}

					if (relationId.equals(PrivilegedAssuranceConstants.DC_SYNC_RIGHTS)) {
						ArrayList<Properties> trusteeDetails = AccessPathHandler.getObjectsWithPermissions(resultList,new String[]{"Replicating Directory Changes","Replicating Directory Changes All"}); 
						checkAndInsertAccessPath(trusteeDetails, objectId,
								PrivilegedAssuranceConstants.DC_SYNC_RIGHTS);
					}
					
					if (relationId.equals(PrivilegedAssuranceConstants.GRANT_ALLOWED_TO_ACT)) {
						ArrayList<Properties> trusteeDetails = AccessPathHandler.getObjectsWithPermissions(resultList,new String[]{"ads.common.native.permissions.accessperm_write:msDS-AllowedToActOnBehalfOfOtherIdentity"});
						checkAndInsertAccessPath(trusteeDetails, objectId,
								PrivilegedAssuranceConstants.GRANT_ALLOWED_TO_ACT);
					}
					if (relationId.equals(PrivilegedAssuranceConstants.ALLOWED_TO_ACT)) {
						ArrayList<Properties> trusteeDetails = AccessPathHandler.getObjectsWithPermissions(resultList,new String[]{"ads.common.native.permissions.accessperm_read:msDS-AllowedToActOnBehalfOfOtherIdentity"});
						checkAndInsertAccessPath(trusteeDetails, objectId,
								PrivilegedAssuranceConstants.ALLOWED_TO_ACT);
					}
					if (relationId.equals(PrivilegedAssuranceConstants.ADD_KEY_CREDENTIAL)) {
						ArrayList<Properties> trusteeDetails = AccessPathHandler.getObjectsWithPermissions(resultList,new String[]{"ads.common.native.permissions.accessperm_write:msDS-KeyCredentialLink"});
						checkAndInsertAccessPath(trusteeDetails, objectId,
								PrivilegedAssuranceConstants.ADD_KEY_CREDENTIAL);
					}
					if (relationId.equals(PrivilegedAssuranceConstants.RESET_PASSWORD)) {
						ArrayList<Properties> trusteeDetails = AccessPathHandler.getObjectsWithPermissions(resultList,new String[]{"Reset Password"});
						checkAndInsertAccessPath(trusteeDetails, objectId,
								PrivilegedAssuranceConstants.RESET_PASSWORD);
					}
					if (relationId.equals(PrivilegedAssuranceConstants.WRITE_OWNER)) {
						ArrayList<Properties> trusteeDetails = AccessPathHandler.getObjectsWithPermissions(resultList,new String[]{"ads.common.native.permissions.accessperm_modify_owner"});
						checkAndInsertAccessPath(trusteeDetails, objectId,
								PrivilegedAssuranceConstants.WRITE_OWNER);
					}
					if (relationId.equals(PrivilegedAssuranceConstants.GENERIC_ALL)) {
						ArrayList<Properties> trusteeDetails = AccessPathHandler.getObjectsWithPermissions(resultList,new String[]{"ads.common.native.permissions.accessperm_full_control"});
						checkAndInsertAccessPath(trusteeDetails, objectId,
								PrivilegedAssuranceConstants.GENERIC_ALL);
					}
					if (relationId.equals(PrivilegedAssuranceConstants.GENERIC_WRITE)) {
						ArrayList<Properties> trusteeDetails = AccessPathHandler.getObjectsWithPermissions(resultList,new String[]{"ads.common.native.permissions.accessperm_write_all_properties"});
						checkAndInsertAccessPath(trusteeDetails, objectId,
								PrivilegedAssuranceConstants.GENERIC_WRITE);
					}

					if (relationId.equals(PrivilegedAssuranceConstants.ADD_MEMBER)) {
						ArrayList<Properties> trusteeDetails = AccessPathHandler.getObjectsWithPermissions(resultList,new String[]{"Add/Remove self as member","ads.common.native.permissions.accessperm_write:Write Members"});
						checkAndInsertAccessPath(trusteeDetails, objectId,
								PrivilegedAssuranceConstants.ADD_MEMBER);
					}
					if (relationId.equals(PrivilegedAssuranceConstants.WRITE_SPN)) {
						ArrayList<Properties> trusteeDetails = AccessPathHandler.getObjectsWithPermissions(resultList,new String[]{"Validated write to service principal name"});
						checkAndInsertAccessPath(trusteeDetails, objectId,
								PrivilegedAssuranceConstants.WRITE_SPN);
					}
					if (relationId.equals(PrivilegedAssuranceConstants.EXTENDED_RIGHTS)) {
						ArrayList<Properties> trusteeDetails = AccessPathHandler.getObjectsWithPermissions(resultList,new String[]{"ads.common.native.permissions.accessperm_all_extended_rights"});
						checkAndInsertAccessPath(trusteeDetails, objectId,
								PrivilegedAssuranceConstants.EXTENDED_RIGHTS);
					}
					if (relationId.equals(PrivilegedAssuranceConstants.RODC_MANAGE)) {
						// The RODC group is linked only as a child of the object whose GUID
						// matches the manager's GUID, compared without regard to case.
						if (isRODCManagerExists) {
							String rodcManagerGuid = (String) rodcManagedByProp.get(PrivilegedAssuranceConstants.OBJECT_GUID);
							if (rodcManagerGuid.equalsIgnoreCase(objectGuid)) {
								insertAccessPath(rodcGrpProp, objectId, PrivilegedAssuranceConstants.RODC_MANAGE);
							}
						}
					}
					
					if (relationId.equals(PrivilegedAssuranceConstants.ALLOWED_TO_DELEGATE)) {
						ArrayList<Properties> trusteeDetails = AccessPathHandler.getObjectsWithPermissions(resultList,new String[]{"ads.common.native.permissions.accessperm_read:msDS-AllowedToDelegateTo"});
						checkAndInsertAccessPath(trusteeDetails, objectId,
								PrivilegedAssuranceConstants.ALLOWED_TO_DELEGATE);
					}

					if (relationId.equals(PrivilegedAssuranceConstants.HAS_SID_HISTORY)) {
						// SID history is looked up in the user, group and computer data in turn.
						// Each resolved object goes straight to insertAccessPath, without the
						// UVH_ID de-duplication that checkAndInsertAccessPath applies.
						ArrayList<String> sidHistoryList = AccessPathHandler.getSidHistoryFromUniqueId(objectId,
								userSidHistoryDO);
						sidHistoryList.addAll(AccessPathHandler.getSidHistoryFromUniqueId(objectId, groupSidHistoryDO));
						sidHistoryList
								.addAll(AccessPathHandler.getSidHistoryFromUniqueId(objectId, computerSidHistoryDO));
						ArrayList<Properties> trusteeDetails = AccessPathHandler.getObjectsFromSidList(sidHistoryList);

						for (int i = 0; i < trusteeDetails.size(); i++) {
							insertAccessPath(trusteeDetails.get(i), objectId,
									PrivilegedAssuranceConstants.HAS_SID_HISTORY);
						}
					}
					
					// This runs for every relation in the list, including ids that no branch above
					// handles, in which case both lists are empty.
					AccessPathHandler.updatePathTables(queueRegID, tableName, targetId, pathRowList, domainName);
					AccessPathHandler.updatePathTables(queueRegID, pathRelationTable, targetId, pathRelationRowList,
							domainName);
				}
				// The props are no longer needed once the object has been expanded, but the GUID
				// is kept in trackedObjects for the membership check in insertAccessPath.
				trackedObjectProps.remove(objectGuid);
				index++;
			}
			// Objects tracked while processing this batch are handled in another pass
			if (index < trackedObjects.size()) {
				// Each wave of newly found objects adds one more nested call, so the stack depth
				// grows with the number of waves.
				updateAccessPaths();
			}
		} catch (Exception e) {
			reportLogger.info("Error!!! Blast Radius :: object at index " + index + " could not be expanded");
			e.printStackTrace();
			// The object that failed is skipped so the rest of the queue is still expanded.
			if (index < trackedObjects.size()) {
				trackedObjectProps.remove(trackedObjects.get(index));
				index++;
				updateAccessPaths();
			}
		}
	}

	/**
	 * Calls insertAccessPath at most once per trustee UVH_ID for this relation, so a trustee
	 * listed under several matching entries gives a single relation row. A null UVH_ID is also
	 * kept in the set, so only the first trustee without one is inserted.
	 */
	private void checkAndInsertAccessPath(ArrayList<Properties> trusteeDetails, Long objectId, Integer relationId) {
		Set<Long> trusteeObjIds = new HashSet<>();
		for (int i = 0; i < trusteeDetails.size(); i++) {
			Properties trusteeProp = trusteeDetails.get(i);
			Long trusteeObjId = (Long) trusteeProp.get("UVH_ID");
			if (!trusteeObjIds.contains(trusteeObjId)) {
				insertAccessPath(trusteeProp, objectId, relationId);
				trusteeObjIds.add(trusteeObjId);
			}
		}
	}

}
