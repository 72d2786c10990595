/*
 * Drives the task engine's CleanUpTask and AuditArchiveTask against the seeded database. Each test
 * inserts rows, tables or folders, makes the named periodic schedule due, calls
 * Scheduler.runDueTasks, and then checks what remains with SQL counts. makeDue and status both
 * work on Schedule_Audit: makeDue clears a task's audit rows, so status sees only the run that the
 * test triggers. The SQL relies on ON CONFLICT, RETURNING and information_schema, run through
 * RelationalAPI.
 */
package com.adventnet.sym.adsm.common.server.wengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.server.usermanagement.UserPhotoMgmtUtil;
import com.adventnet.taskengine.Scheduler;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.junit.BeforeClass;
import org.junit.Test;

/** The daily clean-up and the audit archive run from the task engine when their period comes. */
public class CleanUpTasksTest {

	@BeforeClass
	public static void open() throws Exception {
		PersistenceInitializer.initialize(System.getProperty("server.home"));
	}

	/**
	 * Moves the task's periodic start one second into the past, so the next runDueTasks picks it
	 * up. The assertion fails with a message when no seeded schedule row, or more than one,
	 * matches the name.
	 */
	private static void makeDue(String taskName) throws Exception {
		try (Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement("UPDATE Periodic SET START_DATE = ? WHERE SCHEDULE_ID = (SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = ?)");
				PreparedStatement clear = con.prepareStatement("DELETE FROM Schedule_Audit WHERE TASK_NAME = ?")) {
			ps.setTimestamp(1, new Timestamp(System.currentTimeMillis() - 1000L));
			ps.setString(2, taskName);
			assertEquals("the seed rows schedule " + taskName, 1, ps.executeUpdate());
			// Old audit rows are removed so that status, read after the run, reflects only this
			// run.
			clear.setString(1, taskName);
			clear.executeUpdate();
		}
	}

	/**
	 * Runs an INSERT ... RETURNING as a query and reads the returned key through count.
	 */
	private static long id(String insertReturningId) throws Exception {
		return count(insertReturningId);
	}

	/**
	 * Returns the first column of the first result row as a long.
	 */
	private static long count(String sql) throws Exception {
		try (Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement(sql);
				ResultSet rs = ps.executeQuery()) {
			rs.next();
			return rs.getLong(1);
		}
	}

	/**
	 * A dynamic group preview's table left behind by a session is dropped by the clean-up; of two
	 * risk report temp tables, the one that the risk report inputs still record is kept. Closed
	 * sessions, and GPO copies and searched SIDs older than the clean-up period, are removed.
	 */
	@Test
	public void theCleanUpDropsLeftPreviewTables() throws Exception {
		// IF NOT EXISTS and ON CONFLICT DO NOTHING let the test run again after a failed run. Each
		// table is also registered in TableDetails.
		for (String table : new String[] { "DGPTT_h6left", "ShadowAdminObjectsTempTable_left", "ShadowAdminObjectsTempTable_used" }) {
			RelationalAPI.getInstance().execute("CREATE TABLE IF NOT EXISTS " + table + " (UNIQUE_ID BIGINT PRIMARY KEY)");
			RelationalAPI.getInstance().execute("INSERT INTO TableDetails (TABLE_NAME, MODULE_NAME, CREATETABLE) VALUES ('" + table + "', 'adsm', TRUE) ON CONFLICT DO NOTHING");
		}
		// Records the _used table as a risk report input; that record is what keeps the table from
		// being dropped.
		RelationalAPI.getInstance().execute("INSERT INTO ADSMRiskReportInputs (INPUT_PROPERTIES, INPUT_VALUE) VALUES ('ShadowAdminObjectsTempTable', 'ShadowAdminObjectsTempTable_used')");
		// One closed and one active session, so the test can show that only closed sessions are
		// removed.
		RelationalAPI.getInstance().execute("INSERT INTO AaaAccSession (STATUS) VALUES ('CLOSED'), ('ACTIVE')");
		RelationalAPI.getInstance().execute("INSERT INTO ADSMGPOCopyDetails (UNIQUE_ID) VALUES (0) ON CONFLICT DO NOTHING");
		// A creation time of 0 is the epoch, which is older than any positive clean-up period.
		RelationalAPI.getInstance().execute("INSERT INTO ADSMSearchSIDs (CREATION_TIME) VALUES (0)");
		makeDue("CleanUpTask");
		Scheduler.runDueTasks();
		assertEquals("COMPLETED", status("CleanUpTask"));
		assertEquals(0, count("SELECT COUNT(*) FROM AaaAccSession WHERE STATUS = 'CLOSED'"));
		// The check is "more than zero" rather than an exact count, because other active sessions
		// may already exist.
		assertTrue(count("SELECT COUNT(*) FROM AaaAccSession WHERE STATUS = 'ACTIVE'") > 0);
		assertEquals(0, count("SELECT COUNT(*) FROM ADSMGPOCopyDetails WHERE UNIQUE_ID = 0"));
		assertEquals(0, count("SELECT COUNT(*) FROM ADSMSearchSIDs WHERE CREATION_TIME = 0"));
		// The comparison lowercases the names because the unquoted table names are stored in lower
		// case in information_schema here. The dropped table must be gone from both the catalog
		// and TableDetails.
		assertEquals(0, count("SELECT COUNT(*) FROM information_schema.tables WHERE LOWER(table_name) = 'dgptt_h6left'"));
		assertEquals(0, count("SELECT COUNT(*) FROM TableDetails WHERE TABLE_NAME = 'DGPTT_h6left'"));
		assertEquals(0, count("SELECT COUNT(*) FROM information_schema.tables WHERE LOWER(table_name) = 'shadowadminobjectstemptable_left'"));
		assertEquals(1, count("SELECT COUNT(*) FROM information_schema.tables WHERE LOWER(table_name) = 'shadowadminobjectstemptable_used'"));
		// Removes the input row afterwards, so that no risk report input keeps pointing at the
		// _used table.
		RelationalAPI.getInstance().execute("DELETE FROM ADSMRiskReportInputs WHERE INPUT_VALUE = 'ShadowAdminObjectsTempTable_used'");
	}

	/**
	 * Report 528's generation older than the clean-up period goes with its input and permission entry,
	 * a newer one stays; a template's photo folder stays while an upload names it, another
	 * goes; with a retention set, the older auth-token audit goes.
	 */
	@Test
	public void theCleanUpRemovesOldReportDetailsPhotoFoldersAndTokenAudit() throws Exception {
		// A single timestamp serves the newer generation and the newer audit row, so both can be
		// found below by exact value.
		long now = System.currentTimeMillis();
		// Index 0 is the old generation (time 0) and index 1 the new one (now). The checks below
		// expect i rows: 0 for the old one and 1 for the new one.
		long[] generations = { id("INSERT INTO ADSMObjectGenerationDetails (REPORT_ID, CREATION_TIME) VALUES (528, 0) RETURNING REPORT_GENERATION_ID"),
				id("INSERT INTO ADSMObjectGenerationDetails (REPORT_ID, CREATION_TIME) VALUES (528, " + now + ") RETURNING REPORT_GENERATION_ID") };
		long[] acls = new long[2];
		for (int i = 0; i < 2; i++) {
			// Each generation gets its own ACL row, linked through ADSMObjectACLReportResult, and
			// its own input row.
			acls[i] = id("INSERT INTO ADSMObjectACLDetails DEFAULT VALUES RETURNING ACLS_ID");
			RelationalAPI.getInstance().execute("INSERT INTO ADSMObjectACLReportResult (REPORT_GENERATION_ID, ACLS_ID) VALUES (" + generations[i] + ", " + acls[i] + ")");
			RelationalAPI.getInstance().execute("INSERT INTO ADSMReportGUIDInputDetails (REPORT_GENERATION_ID) VALUES (" + generations[i] + ")");
		}
		File templates = new File(UserPhotoMgmtUtil.getPhotoFolderPath(0, "", true));
		new File(templates, "op-kept").mkdirs();
		new File(templates, "op-left").mkdirs();
		// Only op-kept is named by an upload row, so only op-left should be removed.
		RelationalAPI.getInstance().execute("INSERT INTO FcPhotoFileUploadVals (UNIQUE_OPERATION_ID) VALUES ('op-kept')");
		// A retention of 30 days puts the audit row at time 0 outside the window and the row at
		// now inside it.
		RelationalAPI.getInstance().execute("INSERT INTO ADSMHistoryRetention (MODULE_NAME, RETENTION_DAYS) VALUES ('AUTHTOKEN_HISTORY', 30)");
		RelationalAPI.getInstance().execute("INSERT INTO AdmpAuthTokensAudit (DATE_TIME_OF_ACTION) VALUES (0), (" + now + ")");
		try {
			makeDue("CleanUpTask");
			Scheduler.runDueTasks();
		} finally {
			// The retention row is removed in finally, so a failed run does not leave it set for
			// other tests.
			RelationalAPI.getInstance().execute("DELETE FROM ADSMHistoryRetention WHERE MODULE_NAME = 'AUTHTOKEN_HISTORY'");
		}
		// The loop index doubles as the expected count: the old generation and its rows go (0),
		// and the newer ones stay (1).
		for (int i = 0; i < 2; i++) {
			assertEquals(i, count("SELECT COUNT(*) FROM ADSMObjectGenerationDetails WHERE REPORT_GENERATION_ID = " + generations[i]));
			assertEquals(i, count("SELECT COUNT(*) FROM ADSMReportGUIDInputDetails WHERE REPORT_GENERATION_ID = " + generations[i]));
			assertEquals(i, count("SELECT COUNT(*) FROM ADSMObjectACLDetails WHERE ACLS_ID = " + acls[i]));
		}
		assertTrue(new File(templates, "op-kept").isDirectory());
		assertFalse(new File(templates, "op-left").exists());
		assertEquals(0, count("SELECT COUNT(*) FROM AdmpAuthTokensAudit WHERE DATE_TIME_OF_ACTION = 0"));
		assertEquals(1, count("SELECT COUNT(*) FROM AdmpAuthTokensAudit WHERE DATE_TIME_OF_ACTION = " + now));
	}

	/** With the seeded interval and location, the audit rows move into an archive in the server home's archive folder. */
	@Test
	public void theAuditArchiveMovesTheAudit() throws Exception {
		// Emptying the archive table first means the count of COMPLETED rows below reflects this
		// run alone.
		RelationalAPI.getInstance().execute("DELETE FROM ADSMAuditArchive");
		RelationalAPI.getInstance().execute("INSERT INTO ADSMAuditDetails (AUDIT_TIME) VALUES (0)");
		makeDue("AuditArchiveTask");
		Scheduler.runDueTasks();
		assertEquals("COMPLETED", status("AuditArchiveTask"));
		// Every audit row is expected to be gone, not just the seeded one.
		assertEquals(0, count("SELECT COUNT(*) FROM ADSMAuditDetails"));
		assertEquals(1, count("SELECT COUNT(*) FROM ADSMAuditArchive WHERE STATUS = 'COMPLETED'"));
		try (Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement("SELECT ARCHIVE_LOCATION FROM ADSMAuditArchive WHERE STATUS = 'COMPLETED'");
				ResultSet rs = ps.executeQuery()) {
			rs.next();
			File folder = new File(rs.getString(1));
			// Both sides are made absolute, so a relative server.home still matches the stored
			// location.
			assertEquals(new File(System.getProperty("server.home"), "archive").getAbsoluteFile(), folder.getParentFile().getAbsoluteFile());
			// The folder must exist and hold at least one file; list returns null for a path that
			// is not a directory.
			assertTrue(folder.list().length > 0);
		}
	}

	/**
	 * Takes the MAX over finished rows for the task. After makeDue there is normally one such row,
	 * and if none has finished the result is null, which fails the "COMPLETED" check.
	 */
	private static String status(String taskName) throws Exception {
		try (Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement("SELECT MAX(AUDIT_STATUS) FROM Schedule_Audit WHERE TASK_NAME = ? AND SCHEDULE_FINISH_TIME IS NOT NULL")) {
			ps.setString(1, taskName);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getString(1);
			}
		}
	}
}
