/*
 * Stand-in for the vendor's task engine: the engine itself. It reads the schedules from the tables
 * of schema/10-taskengine.sql, and for every enabled Scheduled_Task whose time has come it creates
 * the class registered under the task's name in TaskEngine_Task, writes a Schedule_Audit row, calls
 * Task.executeTask with the run's TaskContext in its thread pool, and records the end of the run.
 * A Periodic schedule runs every TIME_PERIOD UNIT_OF_TIME (seconds, minutes, hours or days) from
 * START_DATE (set to one period after the engine first sees it when empty); a Calendar schedule runs
 * at TIME_OF_DAY seconds after midnight, once on its start date (None) or on each day (Daily), on
 * the DAYS_OF_WEEK (Weekly, 1 = Monday .. 7 = Sunday) or the DATES_OF_MONTH (Monthly) from its start
 * date. A run that was missed while the engine was stopped runs once when it starts again. A run
 * asked for now (runNow) leaves the schedule's times as they were.
 */
package com.adventnet.taskengine;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Scheduler {

	private static final Logger LOGGER = Logger.getLogger(Scheduler.class.getName());
	public static final String POOL_NAME = "main";
	private static final String DUE_QUERY = "SELECT st.SCHEDULE_ID, st.TASK_ID, t.TASK_NAME, t.CLASS_NAME, p.TIME_PERIOD, p.UNIT_OF_TIME, p.START_DATE,"
			+ " c.REPEAT_FREQUENCY, c.TIME_OF_DAY, c.START_DAY, c.START_MONTH, c.START_YEAR, c.DAYS_OF_WEEK, c.DATES_OF_MONTH,"
			+ " (SELECT MAX(a.SCHEDULE_TIME) FROM Schedule_Audit a WHERE a.SCHEDULE_ID = st.SCHEDULE_ID AND a.TASK_ID = st.TASK_ID AND NOT a.RUN_NOW) AS LAST_RUN"
			+ " FROM Scheduled_Task st JOIN TaskEngine_Task t ON t.TASK_ID = st.TASK_ID"
			+ " LEFT JOIN Periodic p ON p.SCHEDULE_ID = st.SCHEDULE_ID LEFT JOIN Calendar c ON c.SCHEDULE_ID = st.SCHEDULE_ID"
			+ " WHERE st.ADMIN_STATUS = 3";

	private static final Set<String> RUNNING = ConcurrentHashMap.newKeySet();
	private static ExecutorService pool;
	private static ScheduledExecutorService poller;

	private Scheduler() {
	}

	/** Starts the engine: every pollSeconds it starts the tasks whose time has come. */
	public static synchronized void start(long pollSeconds) {
		if (poller != null) {
			return;
		}
		poller = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread thread = new Thread(r, "TaskEngine-Poller");
			thread.setDaemon(true);
			return thread;
		});
		poller.scheduleWithFixedDelay(() -> {
			try {
				launchDueTasks();
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "The task engine could not read the schedules", e);
			}
		}, 0, pollSeconds, TimeUnit.SECONDS);
		LOGGER.log(Level.INFO, "Task engine started, polling every {0} s", pollSeconds);
	}

	public static synchronized void stop() {
		if (poller != null) {
			poller.shutdownNow();
			poller = null;
		}
	}

	/** Runs every enabled task whose time has come and waits until they end; returns how many ran. */
	public static int runDueTasks() throws Exception {
		List<Future<?>> runs = launchDueTasks();
		for (Future<?> run : runs) {
			run.get();
		}
		return runs.size();
	}

	/**
	 * Runs the task of a stored task instance (a Task_Input row) now, out of its schedule, in the
	 * engine's pool; the run's TaskContext.getUserObject() is userObject (the code passes the login id
	 * of whoever asked, so that the task marks the run as started on demand). The run is audited as a
	 * scheduled one; the returned future ends with it.
	 */
	public static Future<?> runNow(Long instanceId, Object userObject) throws Exception {
		Long scheduleId;
		Long taskId;
		String taskName;
		String className;
		try (Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement("SELECT ti.SCHEDULE_ID, ti.TASK_ID, t.TASK_NAME, t.CLASS_NAME FROM Task_Input ti JOIN TaskEngine_Task t ON t.TASK_ID = ti.TASK_ID WHERE ti.INSTANCE_ID = ?")) {
			ps.setLong(1, instanceId);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					throw new IllegalArgumentException("No task instance " + instanceId);
				}
				scheduleId = (Long) rs.getObject(1);
				taskId = rs.getLong(2);
				taskName = rs.getString(3);
				className = rs.getString(4);
			}
		}
		return pool().submit((Callable<Void>) () -> {
			run(scheduleId, taskId, taskName, className, instanceId, userObject);
			return null;
		});
	}

	private static synchronized ExecutorService pool() {
		if (pool == null) {
			pool = Executors.newCachedThreadPool(r -> {
				Thread thread = new Thread(r, "TaskEngine-" + POOL_NAME);
				thread.setDaemon(true);
				return thread;
			});
		}
		return pool;
	}

	private static List<Future<?>> launchDueTasks() throws Exception {
		List<Future<?>> runs = new ArrayList<>();
		long now = System.currentTimeMillis();
		try (Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement(DUE_QUERY);
				ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				Long scheduleId = rs.getLong("SCHEDULE_ID");
				Long taskId = rs.getLong("TASK_ID");
				Timestamp lastRun = rs.getTimestamp("LAST_RUN");
				Long next;
				if (rs.getObject("TIME_PERIOD") != null) {
					long period = rs.getLong("TIME_PERIOD") * unitMillis(rs.getString("UNIT_OF_TIME"));
					Timestamp startDate = rs.getTimestamp("START_DATE");
					if (lastRun != null) {
						next = lastRun.getTime() + period;
					} else if (startDate != null) {
						next = startDate.getTime();
					} else {
						setPeriodicStart(con, scheduleId, new Timestamp(now + period));
						next = null;
					}
				} else if (rs.getString("REPEAT_FREQUENCY") != null) {
					next = nextCalendarTime(rs, lastRun == null ? null : lastRun.getTime(), now);
				} else {
					next = null;
				}
				String key = scheduleId + ":" + taskId;
				if (next != null && next <= now && RUNNING.add(key)) {
					String taskName = rs.getString("TASK_NAME");
					String className = rs.getString("CLASS_NAME");
					runs.add(pool().submit((Callable<Void>) () -> {
						try {
							run(scheduleId, taskId, taskName, className, null, null);
						} finally {
							RUNNING.remove(key);
						}
						return null;
					}));
				}
			}
		}
		return runs;
	}

	private static void setPeriodicStart(Connection con, Long scheduleId, Timestamp start) throws Exception {
		try (PreparedStatement ps = con.prepareStatement("UPDATE Periodic SET START_DATE = ? WHERE SCHEDULE_ID = ? AND START_DATE IS NULL")) {
			ps.setTimestamp(1, start);
			ps.setLong(2, scheduleId);
			ps.executeUpdate();
		}
	}

	private static long unitMillis(String unit) {
		switch (unit == null ? "seconds" : unit.toLowerCase()) {
		case "seconds":
			return 1000L;
		case "minutes":
			return 60000L;
		case "hours":
			return 3600000L;
		case "days":
			return 86400000L;
		default:
			throw new IllegalArgumentException("Unknown unit of time: " + unit);
		}
	}

	/** The first time of the calendar after the last run, or on or after its start for the first run. */
	private static Long nextCalendarTime(ResultSet rs, Long lastRun, long now) throws Exception {
		String frequency = rs.getString("REPEAT_FREQUENCY");
		int timeOfDay = rs.getInt("TIME_OF_DAY");
		ZoneId zone = ZoneId.systemDefault();
		LocalDate start = rs.getObject("START_YEAR") == null ? null
				: LocalDate.of(rs.getInt("START_YEAR"), rs.getInt("START_MONTH") + 1, rs.getInt("START_DAY"));
		if ("None".equalsIgnoreCase(frequency)) {
			if (lastRun != null) {
				return null;
			}
			LocalDate day = start != null ? start : LocalDate.now(zone);
			return day.atStartOfDay(zone).plusSeconds(timeOfDay).toInstant().toEpochMilli();
		}
		LocalDateTime after = LocalDateTime.ofInstant(Instant.ofEpochMilli(lastRun != null ? lastRun : (start != null ? 0L : now)), zone);
		LocalDate day = after.toLocalDate();
		if (start != null && day.isBefore(start)) {
			day = start;
		}
		List<String> weekDays = list(rs.getString("DAYS_OF_WEEK"));
		List<String> monthDates = list(rs.getString("DATES_OF_MONTH"));
		for (int i = 0; i < 400; i++, day = day.plusDays(1)) {
			LocalDateTime time = day.atStartOfDay().plusSeconds(timeOfDay);
			if (!time.isAfter(after)) {
				continue;
			}
			boolean matches;
			if ("Daily".equalsIgnoreCase(frequency)) {
				matches = true;
			} else if ("Weekly".equalsIgnoreCase(frequency)) {
				DayOfWeek dayOfWeek = day.getDayOfWeek();
				matches = weekDays.contains(String.valueOf(dayOfWeek.getValue()));
			} else if ("Monthly".equalsIgnoreCase(frequency)) {
				matches = monthDates.contains(String.valueOf(day.getDayOfMonth()));
			} else {
				throw new IllegalArgumentException("Unknown repeat frequency: " + frequency);
			}
			if (matches) {
				return time.atZone(zone).toInstant().toEpochMilli();
			}
		}
		return null;
	}

	private static List<String> list(String commaSeparated) {
		List<String> values = new ArrayList<>();
		if (commaSeparated != null) {
			for (String value : Arrays.asList(commaSeparated.split(","))) {
				values.add(value.trim());
			}
		}
		return values;
	}

	/** One run of a task: its instance, its inputs, its audit row, the call, and the audit of the end. */
	private static void run(Long scheduleId, Long taskId, String taskName, String className, Long givenInstanceId, Object userObject) throws Exception {
		Long instanceId;
		List<Row> inputs = new ArrayList<>();
		Row auditRow = new Row("Schedule_Audit");
		Timestamp startTime = new Timestamp(System.currentTimeMillis());
		try (Connection con = RelationalAPI.getInstance().getConnection()) {
			instanceId = givenInstanceId != null ? givenInstanceId : instanceId(con, scheduleId, taskId);
			try (PreparedStatement ps = con.prepareStatement("SELECT INSTANCE_ID, VARIABLE_NAME, VARIABLE_VALUE FROM Default_Task_Input WHERE INSTANCE_ID = ?")) {
				ps.setLong(1, instanceId);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						Row input = new Row("Default_Task_Input");
						input.set("INSTANCE_ID", rs.getLong(1));
						input.set("VARIABLE_NAME", rs.getString(2));
						input.set("VARIABLE_VALUE", rs.getString(3));
						inputs.add(input);
					}
				}
			}
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO Schedule_Audit (SCHEDULE_ID, TASK_ID, INSTANCE_ID, TASK_NAME, SCHEDULE_TIME, AUDIT_STATUS, RUN_NOW) VALUES (?, ?, ?, ?, ?, 'STARTED', ?)",
					Statement.RETURN_GENERATED_KEYS)) {
				ps.setObject(1, scheduleId);
				ps.setLong(2, taskId);
				ps.setLong(3, instanceId);
				ps.setString(4, taskName);
				ps.setTimestamp(5, startTime);
				ps.setBoolean(6, givenInstanceId != null);
				ps.executeUpdate();
				try (ResultSet keys = ps.getGeneratedKeys()) {
					keys.next();
					auditRow.set("AUDIT_ID", keys.getLong("AUDIT_ID"));
				}
			}
		}
		auditRow.set("SCHEDULE_ID", scheduleId);
		auditRow.set("TASK_ID", taskId);
		auditRow.set("INSTANCE_ID", instanceId);
		auditRow.set("TASK_NAME", taskName);
		auditRow.set("SCHEDULE_TIME", startTime);
		auditRow.set("AUDIT_STATUS", "STARTED");

		TaskContext context = new TaskContext(scheduleId, taskId, instanceId, POOL_NAME, auditRow, userObject, inputs);
		String status = "COMPLETED";
		String message;
		try {
			Task task = (Task) Class.forName(className).getDeclaredConstructor().newInstance();
			LOGGER.log(Level.INFO, "Running task {0} of schedule {1}", new Object[] { taskName, scheduleId });
			task.executeTask(context);
			message = context.getAuditStatusMessage();
		} catch (Throwable e) {
			LOGGER.log(Level.SEVERE, "Task " + taskName + " of schedule " + scheduleId + " failed", e);
			status = "FAILED";
			message = String.valueOf(e);
		}
		try (Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement("UPDATE Schedule_Audit SET SCHEDULE_FINISH_TIME = ?, AUDIT_STATUS = ?, STATUS_MESSAGE = ? WHERE AUDIT_ID = ?")) {
			ps.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
			ps.setString(2, status);
			ps.setString(3, message);
			ps.setLong(4, (Long) auditRow.get("AUDIT_ID"));
			ps.executeUpdate();
		}
	}

	/** The schedule's Task_Input row, created on its first run when the code wrote none. */
	private static Long instanceId(Connection con, Long scheduleId, Long taskId) throws Exception {
		try (PreparedStatement ps = con.prepareStatement("SELECT MIN(INSTANCE_ID) FROM Task_Input WHERE SCHEDULE_ID = ? AND TASK_ID = ?")) {
			ps.setLong(1, scheduleId);
			ps.setLong(2, taskId);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next() && rs.getObject(1) != null) {
					return rs.getLong(1);
				}
			}
		}
		try (PreparedStatement ps = con.prepareStatement("INSERT INTO Task_Input (SCHEDULE_ID, TASK_ID) VALUES (?, ?)", Statement.RETURN_GENERATED_KEYS)) {
			ps.setLong(1, scheduleId);
			ps.setLong(2, taskId);
			ps.executeUpdate();
			try (ResultSet keys = ps.getGeneratedKeys()) {
				keys.next();
				return keys.getLong("INSTANCE_ID");
			}
		}
	}
}
