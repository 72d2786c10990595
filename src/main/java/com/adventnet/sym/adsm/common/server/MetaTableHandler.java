package com.adventnet.sym.adsm.common.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.zoho.cp.LogicalConnection;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.postgresql.core.BaseConnection;

/**
 * The database's own connections and table definitions, and the archive of the technicians' audit.
 * An archive (a row of ADSMAuditArchive) moves the audit rows up to its MAX_AUDIT_ID out of the
 * live tables into files under its folder (<archive location>/<archive time>/<table>.txt, the
 * database's text copy format): its copies of the tables, named <table>_<archive time>, are filled
 * and written out (STATUS ARCHIVING), then the live rows are deleted (CLEANUP), then it is
 * COMPLETED; an archive interrupted at either stage is resumed from it. A mounted archive
 * (IS_MOUNTED) has its <table>_<archive time> copies in the database, where the audit reports read
 * them; unmounting drops them.
 */
public class MetaTableHandler
{
	private static final Logger LOGGER = Logger.getLogger("ReportLogger");
	private static final String ARCHIVE = "ADSMAuditArchive";
	private static final String ARCHIVING = "ARCHIVING";
	private static final String CLEANUP = "CLEANUP";
	private static final String COMPLETED = "COMPLETED";
	/** The audit tables whose rows an archive moves, each with the condition that picks the rows up to an audit id. */
	private static final String[][] AUDIT_TABLES = {
		{ "ADSMAuditDetails", "AUDIT_ID <= ?" },
		{ "ADSMAuditObjs", "AUDIT_ID <= ?" },
		{ "ADSMAuditObjProps", "OBJECT_ID IN (SELECT OBJECT_ID FROM ADSMAuditObjs WHERE AUDIT_ID <= ?)" },
		{ "ADSMAuditAttribs", "AUDIT_ID <= ?" } };
	/** The tables the workflow and orchestration audit keep beside the audit, copied into each archive's folder. */
	private static final String[] ADDITIONAL_TABLES = { "ADSMRequests", "ADSMReqMonitor", "ADSMReqMonitorTask", "ADSMWorkFlowResult", "ADSMOrchestrationExecutionAudit", "ADSIMExecution", "ADSIMExecutionAudit", "ADSIMExecutionAuditProps" };

	private static final Map<String, TableDefinition> CREATE_SYNTAX = new ConcurrentHashMap<String, TableDefinition>();

	/** A connection of the database's own, which the caller keeps and closes. */
	public static Connection getConnection()
	{
		try
		{
			return RelationalAPI.getInstance().getConnection();
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "No database connection", e);
			return null;
		}
	}

	/** The driver's connection behind a pooled one (for the driver's copy streams). */
	public static BaseConnection getPhysicalConnection(Connection connection) throws Exception
	{
		Connection physical = connection instanceof LogicalConnection ? ((LogicalConnection) connection).getPhysicalConnection() : connection;
		return physical.unwrap(BaseConnection.class);
	}

	public static TableDefinition getTableDefinitionByName(String tableName) throws Exception
	{
		return MetaDataUtil.getTableDefinitionByName(tableName);
	}

	/** The number of the table's rows that match (all for a null criteria). */
	public static Integer getRowsCount(String tableName, Criteria criteria)
	{
		return Integer.valueOf(DBUtil.getCount(tableName, criteria).intValue());
	}

	/** The latest time in the column of the table; 0 when it has none. */
	public static long getLastArchiveTime(String tableName, String columnName)
	{
		Object value = first("SELECT MAX(" + columnName + ") FROM " + tableName);
		return value instanceof Number ? ((Number) value).longValue() : 0L;
	}

	/** Whether an archive was interrupted while its copies were written (true) or while the live rows were deleted (false). */
	public static boolean isPartialArchiveExists(boolean isArchiveStage)
	{
		return !getArchives("STATUS = ?", isArchiveStage ? ARCHIVING : CLEANUP).isEmpty();
	}

	/** Reads the definitions of the tables, from which the archives' copies of them are made. */
	public static void loadCreateTableSyntax(String[] tableNames) throws Exception
	{
		for (String table : tableNames)
		{
			MetaDataUtil.forget(table);
			TableDefinition def = MetaDataUtil.getTableDefinitionByName(table);
			if (def != null)
			{
				CREATE_SYNTAX.put(table.toLowerCase(), def);
			}
		}
	}

	/**
	 * Ends the interrupted archives: those interrupted while deleting the live rows (isCleanup)
	 * delete them, the others write their copies again into the archive location given.
	 */
	public static void resumePreviousArchive(boolean isCleanup, String archiveLocation) throws Exception
	{
		for (Map<String, Object> archive : getArchives("STATUS = ?", isCleanup ? CLEANUP : ARCHIVING).values())
		{
			Long archiveTime = (Long) archive.get("ARCHIVE_TIME");
			Long maxAuditId = (Long) archive.get("MAX_AUDIT_ID");
			if (!isCleanup)
			{
				String folder = archiveLocation + File.separator + archiveTime;
				update("UPDATE " + ARCHIVE + " SET ARCHIVE_LOCATION = ? WHERE ARCHIVE_TIME = ?", folder, archiveTime);
				writeCopies(archiveTime, maxAuditId, folder);
			}
			deleteLiveRows(archiveTime, maxAuditId);
		}
	}

	/** Archives the audit rows written so far into a new folder under the archive location. */
	public static void archiveAuditData(String archiveLocation) throws Exception
	{
		Long archiveTime = Long.valueOf(System.currentTimeMillis());
		Object max = first("SELECT MAX(AUDIT_ID) FROM ADSMAuditDetails");
		if (!(max instanceof Number))
		{
			return;
		}
		Long maxAuditId = Long.valueOf(((Number) max).longValue());
		String folder = archiveLocation + File.separator + archiveTime;
		Long rowCount = DBUtil.getCount("ADSMAuditDetails", null);
		update("INSERT INTO " + ARCHIVE + " (ARCHIVE_TIME, ARCHIVE_LOCATION, ROW_COUNT, STATUS, IS_MOUNTED, MAX_AUDIT_ID) VALUES (?, ?, ?, ?, FALSE, ?)", archiveTime, folder, rowCount, ARCHIVING, maxAuditId);
		writeCopies(archiveTime, maxAuditId, folder);
		deleteLiveRows(archiveTime, maxAuditId);
		LOGGER.log(Level.INFO, "Audit archived into {0}", folder);
	}

	/** Copies the workflow and orchestration audit tables, whole, into the folder of the latest archive. */
	public static void archiveAdditionalAuditTables(String archiveLocation) throws Exception
	{
		long archiveTime = getLastArchiveTime(ARCHIVE, "ARCHIVE_TIME");
		String folder = archiveLocation + File.separator + (archiveTime == 0 ? System.currentTimeMillis() : archiveTime);
		for (String table : ADDITIONAL_TABLES)
		{
			if (MetaDataUtil.getTableDefinitionByName(table) != null)
			{
				QueryGeneratorFactory.getInstance().getQueryGenerator(Boolean.FALSE).backupTable(table, folder);
			}
		}
	}

	/** Deletes the archives made before the time, with their folders. */
	public static void deleteOldArchives(long beforeTime)
	{
		for (Map<String, Object> archive : getArchives("ARCHIVE_TIME < ?", Long.valueOf(beforeTime)).values())
		{
			String folder = (String) archive.get("ARCHIVE_LOCATION");
			if (folder != null)
			{
				delete(new File(folder));
			}
			update("DELETE FROM " + ARCHIVE + " WHERE ARCHIVE_TIME = ?", archive.get("ARCHIVE_TIME"));
		}
	}

	/** The mounted archives: archive time -> its ADSMAuditArchive columns. */
	public static Map<Long, Map<String, Object>> getMountedArchiveDetails()
	{
		return getArchives("IS_MOUNTED = ?", Boolean.TRUE);
	}

	/** Drops the copies (<table>_<archive time>) of the tables that the archives of those times had mounted. */
	public static void dropRestoredArchivedTempTables(List<String> tableNames, Collection<Long> archiveTimes)
	{
		for (Long archiveTime : archiveTimes)
		{
			for (String table : tableNames)
			{
				dropCopy(table, archiveTime);
			}
		}
	}

	/** Sets the column of the archives of those times. */
	public static void updateArchiveMountStatus(Collection<Long> archiveTimes, String columnName, boolean value)
	{
		for (Long archiveTime : archiveTimes)
		{
			update("UPDATE " + ARCHIVE + " SET " + columnName + " = ? WHERE ARCHIVE_TIME = ?", Boolean.valueOf(value), archiveTime);
		}
	}

	/** Unmounts the archives of those times: drops their audit table copies. */
	public static void unMountAuditArchive(List<Long> archiveTimes)
	{
		List<String> tables = new ArrayList<String>();
		for (String[] table : AUDIT_TABLES)
		{
			tables.add(table[0]);
		}
		dropRestoredArchivedTempTables(tables, archiveTimes);
		updateArchiveMountStatus(archiveTimes, "IS_MOUNTED", false);
	}

	/** Unmounts every mounted archive. */
	public static void unMountAllAuditArchive()
	{
		unMountAuditArchive(new ArrayList<Long>(getMountedArchiveDetails().keySet()));
	}

	/** Fills the archive's copies with the audit rows up to the audit id and writes them into its folder; the copies are then dropped. */
	private static void writeCopies(Long archiveTime, Long maxAuditId, String folder) throws Exception
	{
		for (String[] table : AUDIT_TABLES)
		{
			TableDefinition def = CREATE_SYNTAX.get(table[0].toLowerCase());
			if (def == null)
			{
				def = MetaDataUtil.getTableDefinitionByName(table[0]);
			}
			if (def == null)
			{
				continue;
			}
			String copy = table[0] + "_" + archiveTime;
			dropCopy(table[0], archiveTime);
			CommonUtil.getPersistence().createTable("Archive", copyOf(def, copy));
			DBUtil.executeUpdate("INSERT INTO " + copy + " SELECT * FROM " + table[0] + " WHERE " + table[1], new Object[] { maxAuditId });
			QueryGeneratorFactory.getInstance().getQueryGenerator(Boolean.FALSE).backupTable(copy, folder);
			dropCopy(table[0], archiveTime);
		}
		update("UPDATE " + ARCHIVE + " SET STATUS = ? WHERE ARCHIVE_TIME = ?", CLEANUP, archiveTime);
	}

	private static void deleteLiveRows(Long archiveTime, Long maxAuditId) throws Exception
	{
		for (int i = AUDIT_TABLES.length - 1; i >= 0; i--)
		{
			if (MetaDataUtil.getTableDefinitionByName(AUDIT_TABLES[i][0]) != null)
			{
				update("DELETE FROM " + AUDIT_TABLES[i][0] + " WHERE " + AUDIT_TABLES[i][1], maxAuditId);
			}
		}
		update("UPDATE " + ARCHIVE + " SET STATUS = ? WHERE ARCHIVE_TIME = ?", COMPLETED, archiveTime);
	}

	private static TableDefinition copyOf(TableDefinition def, String name)
	{
		TableDefinition copy = new TableDefinition();
		copy.setTableName(name);
		for (ColumnDefinition c : def.getColumnList())
		{
			ColumnDefinition column = new ColumnDefinition();
			column.setTableName(name);
			column.setColumnName(c.getColumnName());
			column.setDataType(c.getUniqueValueGeneration() != null ? "BIGINT" : c.getDataType());
			column.setSQLType(c.getSQLType());
			column.setMaxLength(c.getMaxLength());
			column.setNullable(true);
			copy.addColumnDefinition(column);
		}
		return copy;
	}

	private static void dropCopy(String table, Long archiveTime)
	{
		try
		{
			CommonUtil.getPersistence().dropTable(table + "_" + archiveTime);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "The copy of " + table + " of the archive " + archiveTime + " could not be dropped", e);
		}
	}

	private static void delete(File file)
	{
		File[] children = file.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				delete(child);
			}
		}
		if (file.exists() && !file.delete())
		{
			LOGGER.log(Level.WARNING, "{0} could not be deleted", file);
		}
	}

	/** The archives that match: archive time -> their columns. */
	private static Map<Long, Map<String, Object>> getArchives(String condition, Object value)
	{
		Map<Long, Map<String, Object>> archives = new LinkedHashMap<Long, Map<String, Object>>();
		Connection con = null;
		PreparedStatement ps = null;
		try
		{
			con = RelationalAPI.getInstance().getConnection();
			ps = con.prepareStatement("SELECT ARCHIVE_ID, ARCHIVE_TIME, ARCHIVE_LOCATION, ROW_COUNT, STATUS, IS_MOUNTED, MAX_AUDIT_ID FROM " + ARCHIVE + " WHERE " + condition + " ORDER BY ARCHIVE_TIME");
			ps.setObject(1, value);
			ResultSet rs = ps.executeQuery();
			String[] names = { "ARCHIVE_ID", "ARCHIVE_TIME", "ARCHIVE_LOCATION", "ROW_COUNT", "STATUS", "IS_MOUNTED", "MAX_AUDIT_ID" };
			while (rs.next())
			{
				Map<String, Object> archive = new HashMap<String, Object>();
				for (int i = 0; i < names.length; i++)
				{
					archive.put(names[i], rs.getObject(i + 1));
				}
				archives.put((Long) archive.get("ARCHIVE_TIME"), archive);
			}
			rs.close();
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "The audit archives could not be read", e);
		}
		finally
		{
			DBUtil.closeStmtAndConnection(ps, con);
		}
		return archives;
	}

	private static Object first(String sql)
	{
		Connection con = null;
		PreparedStatement ps = null;
		try
		{
			con = RelationalAPI.getInstance().getConnection();
			ps = con.prepareStatement(sql);
			ResultSet rs = ps.executeQuery();
			Object value = rs.next() ? rs.getObject(1) : null;
			rs.close();
			return value;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot run " + sql, e);
			return null;
		}
		finally
		{
			DBUtil.closeStmtAndConnection(ps, con);
		}
	}

	private static void update(String sql, Object... params)
	{
		try
		{
			DBUtil.executeUpdate(sql, params);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot run " + sql, e);
		}
	}
}
