package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Persistence;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The tables that are made while the product runs (per session or per run) and dropped again:
 * the folder browser's generation and result tables, and the temporary tables of the reports.
 */
public class DynamicTableUtil {

	private static Logger logger = Logger.getLogger(DynamicTableUtil.class.getName());

	public static boolean isTableExists(String tableName) {
		try {
			return MetaDataUtil.getTableDefinitionByName(tableName) != null;
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot look up the table " + tableName, e);
			return false;
		}
	}

	/**
	 * Creates the table of the definition. The storage options are those of another database
	 * (a MySQL engine) and are not needed here.
	 */
	public static void createDynamicTable(TableDefinition tableDefinition, String tableOptions) throws Exception {
		Persistence.getInstance().createTable(tableDefinition.getModuleName(), tableDefinition);
	}

	public static void dropDynamicTable(String tableName) {
		try {
			DataAccess.dropTable(tableName);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot drop the table " + tableName, e);
		}
	}

	/** One row per listing of a folder: its path and when it was read. */
	public static void createFolderGenerationTable(String tableName) {
		create("CREATE TABLE IF NOT EXISTS " + tableName + " (FOLDER_GENID BIGSERIAL PRIMARY KEY, FOLDER_PATH VARCHAR(2000), GENERATED_TIME BIGINT)");
	}

	/** The sub-folders of a listed folder, by the listing's FOLDER_GENID. */
	public static void createFolderResultTable(String tableName) {
		create("CREATE TABLE IF NOT EXISTS " + tableName + " (FOLDER_GENID BIGINT, FOLDER_NAME VARCHAR(1000), FOLDER_PATH VARCHAR(2000), FOLDER_TYPE VARCHAR(50), MODIFIED_TIME BIGINT, OWNER_SID VARCHAR(255), OWNER_DOMAIN VARCHAR(255))");
	}

	/** The shares of a listed server, by the listing's FOLDER_GENID. */
	public static void createShareResultTable(String tableName) {
		create("CREATE TABLE IF NOT EXISTS " + tableName + " (FOLDER_GENID BIGINT, FOLDER_NAME VARCHAR(1000), FOLDER_PATH VARCHAR(2000), FOLDER_TYPE VARCHAR(50), LOCAL_PATH VARCHAR(2000), OWNER_SID VARCHAR(255), OWNER_DOMAIN VARCHAR(255))");
	}

	private static void create(String ddl) {
		try {
			MetaDataUtil.learnSpelling(ddl);
			RelationalAPI.getInstance().execute(ddl);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot create a table: " + ddl, e);
		}
	}
}
