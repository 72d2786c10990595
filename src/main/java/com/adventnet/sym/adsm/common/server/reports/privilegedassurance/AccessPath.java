package com.adventnet.sym.adsm.common.server.reports.privilegedassurance;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One path search around a privileged target. A subclass names its path and relation tables in
 * init, records edges in insertAccessPath and expands the tracked objects in updateAccessPaths;
 * generate runs the whole search for one target: it clears the target's old rows, tracks the
 * target itself and expands outward until no new object appears.
 */
public abstract class AccessPath {

	protected static Logger reportLogger = Logger.getLogger("ReportLogger");

	/** Path table (PATH_ID, OBJECT_ID, PARENT_ID, TARGET_ID) and its relation table (PATH_ID, RELATION_ID). */
	protected String tableName;
	protected String pathRelationTable;
	/** PrivilegedAssuranceConstants.ASSET_EXPOSURE or BLAST_RADIUS. */
	protected Integer category;

	/** Kept for the write calls; rows are written straight to the tables, so it may be null. */
	protected Long queueRegID;
	protected String domainName;
	/** UVH id of the privileged target every path row of this search belongs to. */
	protected Long targetId;

	/** GUIDs in the order they were first seen; index is the next one to expand. */
	protected List<String> trackedObjects = new ArrayList<>();
	protected HashMap<String, Properties> trackedObjectProps = new HashMap<>();
	protected int index = 0;

	/** Per expanded object: node id to the path row already written for it. */
	protected HashMap<Long, Long> objectIdVsPathIdMap = new HashMap<>();
	/** Rows waiting to be written, as the JSON strings AccessPathHandler makes. */
	protected ArrayList<String> pathRowList = new ArrayList<>();
	protected ArrayList<String> pathRelationRowList = new ArrayList<>();

	/** The domain's read-only domain controllers group and the object that manages it, if any. */
	protected boolean isRODCManagerExists = false;
	protected Properties rodcManagedByProp = new Properties();
	protected Properties rodcGrpProp = new Properties();

	/** SID history of users, groups and computers (UNIQUE_ID, SID_HISTORY); empty when not synced. */
	protected DataObject userSidHistoryDO;
	protected DataObject groupSidHistoryDO;
	protected DataObject computerSidHistoryDO;

	public abstract void init();

	public abstract void insertAccessPath(Properties objProp, Long parentId, Integer relationId);

	public abstract void updateAccessPaths();

	/**
	 * Runs the search for one target. targetProp holds the target's OBJECT_GUID, NAME,
	 * OBJECT_CLASS, DISTINGUISHED_NAME, OU_NAME, OBJECT_SID and UVH_ID.
	 */
	public void generate(String domainName, Long targetId, Properties targetProp) {
		init();
		this.domainName = domainName;
		this.targetId = targetId;
		trackedObjects = new ArrayList<>();
		trackedObjectProps = new HashMap<>();
		index = 0;
		try {
			PrivilegedAssuranceUtil.deleteData(asList(targetId), category);
			userSidHistoryDO = loadSidHistory("ADSMUserSIDHistory");
			groupSidHistoryDO = loadSidHistory("ADSMGroupSIDHistory");
			computerSidHistoryDO = loadSidHistory("ADSMComputerSIDHistory");
			rodcGrpProp = AccessPathHandler.getObjectByName(PrivilegedAssuranceConstants.RODC_GRP_NAME, domainName);
			rodcManagedByProp = AccessPathHandler.getManagedBy(rodcGrpProp, domainName);
			isRODCManagerExists = !rodcGrpProp.isEmpty() && !rodcManagedByProp.isEmpty();

			String guid = targetProp.getProperty(PrivilegedAssuranceConstants.OBJECT_GUID);
			Long objectId = AccessPathHandler.updateNodeTableRow(queueRegID, targetProp, guid, domainName, Boolean.TRUE);
			targetProp.put(PrivilegedAssuranceConstants.OBJECT_ID, objectId);
			trackedObjects.add(guid);
			trackedObjectProps.put(guid, targetProp);
			updateAccessPaths();
		} catch (Exception e) {
			reportLogger.log(Level.WARNING, "Access path search failed for target " + targetId + " in " + domainName, e);
		}
	}

	private static ArrayList<Properties> asList(Long uvhId) {
		ArrayList<Properties> list = new ArrayList<>();
		Properties prop = new Properties();
		prop.put("UVH_ID", uvhId);
		list.add(prop);
		return list;
	}

	private DataObject loadSidHistory(String table) throws Exception {
		TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(table);
		if (tableDef == null) {
			return new WritableDataObject();
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable(table));
		query.addSelectColumn(Column.getColumn(table, "*"));
		if (tableDef.hasColumn("DOMAIN_NAME")) {
			query.setCriteria(new Criteria(Column.getColumn(table, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
		}
		return DataAccess.get(query);
	}
}
