/*
 * Merges what a multi-DC sync read from each domain controller into the base table: the sync
 * leaves one MULTI_DC_ table per DC (UNIQUE_ID and the attributes each DC keeps for itself), and
 * processDCData folds every one of them into the base table's rows of the same UNIQUE_ID with the
 * query generator's multi-DC update (the latest logon and bad-password times win, the counts are
 * added), then drops it.
 */
package com.adventnet.sym.adsm.common.server.multidc;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.manageengine.ads.fw.adsync.syncstatusupdater.ADSyncStatusObject;

import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADSyncMultiDCResultProcessor {

	private static Logger logger = Logger.getLogger(MultiDCHandler.class.getName());

	private ArrayList<Properties> domainList;
	private ArrayList<String> multiDCAttributes;
	private ArrayList objectIds;
	private Long resultId;
	private ArrayList reportTypes;
	private String baseTableName;

	public ADSyncMultiDCResultProcessor(ArrayList<Properties> domainList, ArrayList<String> multiDCAttributes, ArrayList objectIds, Long resultId, ArrayList reportTypes, String baseTableName) {
		this.domainList = domainList;
		this.multiDCAttributes = multiDCAttributes;
		this.objectIds = objectIds;
		this.resultId = resultId;
		this.reportTypes = reportTypes;
		this.baseTableName = baseTableName;
	}

	/** Folds each DC's table of the finished sync into the base table and drops it. */
	public void processDCData(ADSyncStatusObject statusObject, Long registrationId) {
		QueryGenerator generator = QueryGeneratorFactory.getInstance().getQueryGenerator(Boolean.FALSE);
		for (Map.Entry<String, String> entry : statusObject.multiDCTables.entrySet()) {
			String dcTable = entry.getValue();
			try {
				TableDefinition definition = MetaDataUtil.getTableDefinitionByName(dcTable);
				if (definition == null) {
					continue;
				}
				ArrayList<String> columns = new ArrayList<String>();
				for (String column : definition.getColumnNames()) {
					if (!column.equalsIgnoreCase("UNIQUE_ID")) {
						columns.add(column);
					}
				}
				if (!columns.isEmpty()) {
					generator.dumpData(generator.getMDCUpdateQuery(baseTableName, dcTable, columns, baseTableName + ".UNIQUE_ID = " + dcTable + ".UNIQUE_ID"));
				}
				DataAccess.dropTable(dcTable);
				logger.log(Level.INFO, "Merged the data of " + entry.getKey() + " into " + baseTableName + " (sync " + registrationId + ")");
			} catch (Exception e) {
				logger.log(Level.WARNING, "Cannot merge the data of " + entry.getKey() + " from " + dcTable, e);
			}
		}
	}
}
