package com.adventnet.taskengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.taskengine.util.CalendarRowConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.BeforeClass;
import org.junit.Test;

/** The task engine's rules: when a stored schedule is due, what the task receives, and what the audit records. */
public class SchedulerTest {

	/** Runs of the test task, by schedule id: the inputs the context gave it. */
	static final Map<Long, List<String>> RUNS = new ConcurrentHashMap<Long, List<String>>();
	/** The user object of each run, by schedule id ("none" for a scheduled run). */
	static final Map<Long, String> USERS = new ConcurrentHashMap<Long, String>();

	public static class RecordingTask implements Task {
		@Override
		public void executeTask(TaskContext context) throws TaskExecutionException {
			List<String> inputs = new ArrayList<String>();
			for (Iterator it = context.getDefaultTaskInputs(); it.hasNext();) {
				Row row = (Row) it.next();
				inputs.add(row.get("VARIABLE_NAME") + "=" + row.get("VARIABLE_VALUE") + "@" + row.get("INSTANCE_ID").equals(context.getID()));
			}
			RUNS.put(context.getScheduleID(), inputs);
			USERS.merge(context.getScheduleID(), String.valueOf(context.getUserObject() == null ? "none" : context.getUserObject()), (a, b) -> a + "," + b);
			context.setAuditStatusMessage("ran " + context.getPoolName());
		}

		@Override
		public void stopTask() throws TaskExecutionException {
		}
	}

	public static class FailingTask implements Task {
		@Override
		public void executeTask(TaskContext context) throws TaskExecutionException {
			throw new TaskExecutionException("no domain", null);
		}

		@Override
		public void stopTask() throws TaskExecutionException {
		}
	}

	private static final String SUFFIX = String.valueOf(System.nanoTime());

	@BeforeClass
	public static void open() throws Exception {
		PersistenceInitializer.initialize(System.getProperty("server.home"));
	}

	private static long insert(Connection con, String sql, Object... values) throws Exception {
		try (PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
			try (ResultSet keys = ps.getGeneratedKeys()) {
				return keys.next() ? keys.getLong(1) : 0L;
			}
		}
	}

	private static long task(Connection con, String name, Class<?> type) throws Exception {
		return insert(con, "INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES (?, ?)", name + SUFFIX, type.getName());
	}

	private static long periodic(Connection con, String name, long taskId, Timestamp start, int adminStatus) throws Exception {
		long scheduleId = insert(con, "INSERT INTO Schedule (SCHEDULE_NAME) VALUES (?)", name + SUFFIX);
		insert(con, "INSERT INTO Periodic (SCHEDULE_ID, TIME_PERIOD, UNIT_OF_TIME, START_DATE) VALUES (?, 1, 'days', ?)", scheduleId, start);
		insert(con, "INSERT INTO Scheduled_Task (SCHEDULE_ID, TASK_ID, ADMIN_STATUS) VALUES (?, ?, ?)", scheduleId, taskId, adminStatus);
		return scheduleId;
	}

	private static String[] audit(Long scheduleId) throws Exception {
		try (Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement("SELECT COUNT(*), MAX(AUDIT_STATUS), MAX(STATUS_MESSAGE) FROM Schedule_Audit WHERE SCHEDULE_ID = ? AND SCHEDULE_FINISH_TIME IS NOT NULL")) {
			ps.setLong(1, scheduleId);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return new String[] { rs.getString(1), rs.getString(2), rs.getString(3) };
			}
		}
	}

	@Test
	public void periodicScheduleRunsOncePerPeriodWithItsInputs() throws Exception {
		long scheduleId;
		try (Connection con = RelationalAPI.getInstance().getConnection()) {
			long taskId = task(con, "RecordingTask", RecordingTask.class);
			scheduleId = periodic(con, "Periodic", taskId, new Timestamp(System.currentTimeMillis() - 3600000L), 3);
			long instanceId = insert(con, "INSERT INTO Task_Input (SCHEDULE_ID, TASK_ID) VALUES (?, ?)", scheduleId, taskId);
			insert(con, "INSERT INTO Default_Task_Input (INSTANCE_ID, VARIABLE_NAME, VARIABLE_VALUE) VALUES (?, 'CleanUpPeriod', '3')", instanceId);
		}
		Scheduler.runDueTasks();
		assertEquals("[CleanUpPeriod=3@true]", String.valueOf(RUNS.get(scheduleId)));
		String[] audit = audit(scheduleId);
		assertEquals("1", audit[0]);
		assertEquals("COMPLETED", audit[1]);
		assertEquals("ran " + Scheduler.POOL_NAME, audit[2]);

		RUNS.clear();
		Scheduler.runDueTasks();
		assertNull("not due again before a day has passed", RUNS.get(scheduleId));
		assertEquals("1", audit(scheduleId)[0]);
	}

	@Test
	public void disabledAndFutureSchedulesDoNotRun() throws Exception {
		long disabled;
		long future;
		try (Connection con = RelationalAPI.getInstance().getConnection()) {
			long taskId = task(con, "RecordingTask2", RecordingTask.class);
			disabled = periodic(con, "Disabled", taskId, new Timestamp(System.currentTimeMillis() - 3600000L), 4);
			future = periodic(con, "Future", taskId, new Timestamp(System.currentTimeMillis() + 3600000L), 3);
		}
		Scheduler.runDueTasks();
		assertNull(RUNS.get(disabled));
		assertNull(RUNS.get(future));
	}

	/** A one-time calendar schedule stored as the code stores it (CalendarRowConfig through the persistence layer), with its task instance. */
	private static Long[] oneTime(String name, int minutesFromNow) throws Exception {
		Long taskId;
		try (Connection con = RelationalAPI.getInstance().getConnection()) {
			taskId = task(con, name, RecordingTask.class);
		}
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MINUTE, minutesFromNow);
		DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
		Row schedule = new Row("Schedule");
		schedule.set("SCHEDULE_NAME", name + SUFFIX);
		dataObject.addRow(schedule);
		CalendarRowConfig config = new CalendarRowConfig();
		config.setScheduleType("None");
		config.setExecutionTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
		config.setStartDate(cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
		Row calendar = config.toCalendarRow();
		calendar.set("SCHEDULE_ID", schedule.get("SCHEDULE_ID"));
		dataObject.addRow(calendar);
		Row scheduled = new Row("Scheduled_Task");
		scheduled.set("SCHEDULE_ID", schedule.get("SCHEDULE_ID"));
		scheduled.set("TASK_ID", taskId);
		scheduled.set("ADMIN_STATUS", Integer.valueOf(3));
		dataObject.addRow(scheduled);
		Row input = new Row("Task_Input");
		input.set("SCHEDULE_ID", schedule.get("SCHEDULE_ID"));
		input.set("TASK_ID", taskId);
		dataObject.addRow(input);
		dataObject = CommonUtil.getPersistence().add(dataObject);
		return new Long[] { (Long) dataObject.getFirstValue("Schedule", "SCHEDULE_ID"), (Long) dataObject.getFirstValue("Task_Input", "INSTANCE_ID") };
	}

	@Test
	public void oneTimeCalendarScheduleRunsOnce() throws Exception {
		Long scheduleId = oneTime("OneTime", -1)[0];
		Scheduler.runDueTasks();
		assertTrue(RUNS.containsKey(scheduleId));
		RUNS.remove(scheduleId);
		Scheduler.runDueTasks();
		assertNull(RUNS.get(scheduleId));
		assertEquals("1", audit(scheduleId)[0]);
	}

	/** A run asked for now gets the asker as its user object and leaves the schedule's own run to come. */
	@Test
	public void runNowCarriesTheUserAndKeepsTheSchedule() throws Exception {
		Long[] ids = oneTime("RunNow", -1);
		Scheduler.runNow(ids[1], Long.valueOf(42L)).get();
		assertEquals("42", USERS.get(ids[0]));
		Scheduler.runDueTasks();
		assertEquals("42,none", USERS.get(ids[0]));
		assertEquals("2", audit(ids[0])[0]);
	}

	/** A system task registered by the seed rows (the memory manager, every 10 minutes) runs when its time comes. */
	@Test
	public void aSeededSystemTaskRuns() throws Exception {
		Long scheduleId;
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
		String[] audit = audit(scheduleId);
		assertEquals("1", audit[0]);
		assertEquals("COMPLETED", audit[1]);
	}

	@Test
	public void failureIsAudited() throws Exception {
		long scheduleId;
		try (Connection con = RelationalAPI.getInstance().getConnection()) {
			long taskId = task(con, "FailingTask", FailingTask.class);
			scheduleId = periodic(con, "Failing", taskId, new Timestamp(System.currentTimeMillis() - 1000L), 3);
		}
		Scheduler.runDueTasks();
		String[] audit = audit(scheduleId);
		assertEquals("1", audit[0]);
		assertEquals("FAILED", audit[1]);
		assertTrue(audit[2], audit[2].contains("no domain"));
	}
}
