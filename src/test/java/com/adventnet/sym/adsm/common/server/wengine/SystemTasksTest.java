package com.adventnet.sym.adsm.common.server.wengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.taskengine.Scheduler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.junit.BeforeClass;
import org.junit.Test;

/** The system tasks that the seed rows register run from the task engine when their period comes. */
public class SystemTasksTest {

	@BeforeClass
	public static void open() throws Exception {
		PersistenceInitializer.initialize(System.getProperty("server.home"));
	}

	/** The memory manager (every 10 minutes): due, it runs once and its run is audited as completed; then it waits for its next period. */
	@Test
	public void theMemoryManagerRunsWhenDue() throws Exception {
		long scheduleId;
		try (Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement("UPDATE Periodic SET START_DATE = ? WHERE SCHEDULE_ID = (SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = 'MemoryManagerTask') RETURNING SCHEDULE_ID")) {
			ps.setTimestamp(1, new Timestamp(System.currentTimeMillis() - 1000L));
			try (ResultSet rs = ps.executeQuery()) {
				assertTrue("the seed rows register the task", rs.next());
				scheduleId = rs.getLong(1);
			}
			try (PreparedStatement clear = con.prepareStatement("DELETE FROM Schedule_Audit WHERE SCHEDULE_ID = ?")) {
				clear.setLong(1, scheduleId);
				clear.executeUpdate();
			}
		}
		Scheduler.runDueTasks();
		Scheduler.runDueTasks();
		try (Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement("SELECT COUNT(*), MAX(AUDIT_STATUS), MAX(TASK_NAME) FROM Schedule_Audit WHERE SCHEDULE_ID = ? AND SCHEDULE_FINISH_TIME IS NOT NULL")) {
			ps.setLong(1, scheduleId);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				assertEquals("one run until the next period", 1, rs.getInt(1));
				assertEquals("COMPLETED", rs.getString(2));
				assertEquals("MemoryManagerTask", rs.getString(3));
			}
		}
	}
}
