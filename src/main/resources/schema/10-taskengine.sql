-- The task engine's tables (stubs/java/com/adventnet/taskengine) and the system tasks it runs.
-- A task is a class registered by name; a schedule names when (Periodic: every TIME_PERIOD UNIT_OF_TIME
-- from START_DATE; Calendar: REPEAT_FREQUENCY None/Daily/Weekly/Monthly at TIME_OF_DAY seconds);
-- Scheduled_Task joins the two (ADMIN_STATUS 3 enabled, 4 disabled); Task_Input is the task instance
-- (its INSTANCE_ID is TaskContext.getID()); Default_Task_Input holds the instance's inputs;
-- Schedule_Audit records each run.
-- (TaskEngine_Task, the tasks' table, is created in 01-reportscheduler.sql, which runs first.)
CREATE TABLE IF NOT EXISTS Schedule (
	SCHEDULE_ID BIGSERIAL PRIMARY KEY,
	SCHEDULE_NAME VARCHAR(250) NOT NULL UNIQUE,
	DESCRIPTION VARCHAR(250)
);
CREATE TABLE IF NOT EXISTS Periodic (
	SCHEDULE_ID BIGINT PRIMARY KEY REFERENCES Schedule(SCHEDULE_ID) ON DELETE CASCADE,
	TIME_PERIOD BIGINT NOT NULL,
	UNIT_OF_TIME VARCHAR(20) NOT NULL DEFAULT 'seconds',
	START_DATE TIMESTAMP
);
CREATE TABLE IF NOT EXISTS Calendar (
	SCHEDULE_ID BIGINT PRIMARY KEY REFERENCES Schedule(SCHEDULE_ID) ON DELETE CASCADE,
	REPEAT_FREQUENCY VARCHAR(20) NOT NULL DEFAULT 'None',
	TIME_OF_DAY INTEGER NOT NULL DEFAULT 0,
	START_DAY INTEGER,
	START_MONTH INTEGER,
	START_YEAR INTEGER,
	DAYS_OF_WEEK VARCHAR(50),
	DATES_OF_MONTH VARCHAR(100)
);
CREATE TABLE IF NOT EXISTS Scheduled_Task (
	SCHEDULE_ID BIGINT NOT NULL REFERENCES Schedule(SCHEDULE_ID) ON DELETE CASCADE,
	TASK_ID BIGINT NOT NULL REFERENCES TaskEngine_Task(TASK_ID) ON DELETE CASCADE,
	ADMIN_STATUS INTEGER NOT NULL DEFAULT 3,
	AUDIT_FLAG BOOLEAN NOT NULL DEFAULT TRUE,
	TRANSACTION_TIME INTEGER NOT NULL DEFAULT -1,
	PRIMARY KEY (SCHEDULE_ID, TASK_ID)
);
CREATE TABLE IF NOT EXISTS Task_Input (
	INSTANCE_ID BIGSERIAL PRIMARY KEY,
	SCHEDULE_ID BIGINT REFERENCES Schedule(SCHEDULE_ID) ON DELETE CASCADE,
	TASK_ID BIGINT NOT NULL REFERENCES TaskEngine_Task(TASK_ID) ON DELETE CASCADE,
	SCHEDULE_TIME TIMESTAMP
);
CREATE TABLE IF NOT EXISTS Default_Task_Input (
	INSTANCE_ID BIGINT NOT NULL REFERENCES Task_Input(INSTANCE_ID) ON DELETE CASCADE,
	VARIABLE_NAME VARCHAR(100) NOT NULL,
	VARIABLE_VALUE VARCHAR(250),
	PRIMARY KEY (INSTANCE_ID, VARIABLE_NAME)
);
CREATE TABLE IF NOT EXISTS Schedule_Audit (
	AUDIT_ID BIGSERIAL PRIMARY KEY,
	SCHEDULE_ID BIGINT,
	TASK_ID BIGINT,
	INSTANCE_ID BIGINT,
	TASK_NAME VARCHAR(100),
	SCHEDULE_TIME TIMESTAMP,
	SCHEDULE_FINISH_TIME TIMESTAMP,
	AUDIT_STATUS VARCHAR(20),
	STATUS_MESSAGE VARCHAR(1000)
);
-- RUN_NOW: a run asked for out of the schedule (Scheduler.runNow), which does not count as the schedule's last run.
ALTER TABLE Schedule_Audit ADD COLUMN IF NOT EXISTS RUN_NOW BOOLEAN NOT NULL DEFAULT FALSE;
-- The tasks that the code schedules by name.
INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES ('HDTAuditReports', 'com.adventnet.sym.adsm.common.server.wengine.HDTAuditReportTask') ON CONFLICT DO NOTHING;
INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES ('AccessCertification', 'com.adventnet.sym.adsm.common.server.wengine.ScheduledACCTask') ON CONFLICT DO NOTHING;
INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES ('TimeBasedAutomation', 'com.adventnet.sym.adsm.common.server.wengine.TimeBasedAutomationTask') ON CONFLICT DO NOTHING;
INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES ('WorkFlow', 'com.adventnet.sym.adsm.common.server.wengine.TimeBasedExecutionTask') ON CONFLICT DO NOTHING;
INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES ('OrchestrationScheduledTask', 'com.adventnet.sym.adsm.common.server.wengine.OrchestrationScheduledTask') ON CONFLICT DO NOTHING;
INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES ('WFRequestExecutionSchedule', 'com.adventnet.sym.adsm.common.server.wengine.WFRequestExecutionSchedule') ON CONFLICT DO NOTHING;
INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES ('ScheduledAutomation', 'com.adventnet.sym.adsm.common.server.wengine.ScheduledAutomationTask') ON CONFLICT DO NOTHING;
-- The system tasks: no schedule name in the code; each runs every TIME_PERIOD UNIT_OF_TIME.
INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES ('CleanUpTask', 'com.adventnet.sym.adsm.common.server.wengine.CleanUpTask') ON CONFLICT DO NOTHING;
INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES ('AuditArchiveTask', 'com.adventnet.sym.adsm.common.server.wengine.AuditArchiveTask') ON CONFLICT DO NOTHING;
INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES ('DomainInfoUpdateTask', 'com.adventnet.sym.adsm.common.server.wengine.DomainInfoUpdateTask') ON CONFLICT DO NOTHING;
INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES ('DynamicGroupsUpdateTask', 'com.adventnet.sym.adsm.common.server.wengine.DynamicGroupsUpdateTask') ON CONFLICT DO NOTHING;
INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES ('MemoryManagerTask', 'com.adventnet.sym.adsm.common.server.wengine.MemoryManagerTask') ON CONFLICT DO NOTHING;
INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES ('SystemInsightsMailTriggerTask', 'com.adventnet.sym.adsm.common.server.wengine.SystemInsightsMailTriggerTask') ON CONFLICT DO NOTHING;
INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES ('WeeklyReportSyncTask', 'com.adventnet.sym.adsm.common.server.wengine.WeeklyReportSyncTask') ON CONFLICT DO NOTHING;
INSERT INTO Schedule (SCHEDULE_NAME) VALUES ('CleanUpTask') ON CONFLICT DO NOTHING;
INSERT INTO Schedule (SCHEDULE_NAME) VALUES ('AuditArchiveTask') ON CONFLICT DO NOTHING;
INSERT INTO Schedule (SCHEDULE_NAME) VALUES ('DomainInfoUpdateTask') ON CONFLICT DO NOTHING;
INSERT INTO Schedule (SCHEDULE_NAME) VALUES ('DynamicGroupsUpdateTask') ON CONFLICT DO NOTHING;
INSERT INTO Schedule (SCHEDULE_NAME) VALUES ('MemoryManagerTask') ON CONFLICT DO NOTHING;
-- The system-insights mail runs once: its task deletes its schedule, by the name the code gives it, after the run.
INSERT INTO Schedule (SCHEDULE_NAME) VALUES ('systemInsightsSchedule') ON CONFLICT DO NOTHING;
INSERT INTO Schedule (SCHEDULE_NAME) VALUES ('WeeklyReportSyncTask') ON CONFLICT DO NOTHING;
INSERT INTO Periodic (SCHEDULE_ID, TIME_PERIOD, UNIT_OF_TIME) SELECT SCHEDULE_ID, 1, 'days' FROM Schedule WHERE SCHEDULE_NAME IN ('CleanUpTask', 'AuditArchiveTask', 'DomainInfoUpdateTask', 'systemInsightsSchedule') ON CONFLICT DO NOTHING;
INSERT INTO Periodic (SCHEDULE_ID, TIME_PERIOD, UNIT_OF_TIME) SELECT SCHEDULE_ID, 6, 'hours' FROM Schedule WHERE SCHEDULE_NAME = 'DynamicGroupsUpdateTask' ON CONFLICT DO NOTHING;
INSERT INTO Periodic (SCHEDULE_ID, TIME_PERIOD, UNIT_OF_TIME) SELECT SCHEDULE_ID, 10, 'minutes' FROM Schedule WHERE SCHEDULE_NAME = 'MemoryManagerTask' ON CONFLICT DO NOTHING;
INSERT INTO Periodic (SCHEDULE_ID, TIME_PERIOD, UNIT_OF_TIME) SELECT SCHEDULE_ID, 7, 'days' FROM Schedule WHERE SCHEDULE_NAME = 'WeeklyReportSyncTask' ON CONFLICT DO NOTHING;
INSERT INTO Scheduled_Task (SCHEDULE_ID, TASK_ID) SELECT s.SCHEDULE_ID, t.TASK_ID FROM Schedule s JOIN TaskEngine_Task t ON t.TASK_NAME = s.SCHEDULE_NAME WHERE s.SCHEDULE_NAME IN ('CleanUpTask', 'AuditArchiveTask', 'DomainInfoUpdateTask', 'DynamicGroupsUpdateTask', 'MemoryManagerTask', 'WeeklyReportSyncTask') ON CONFLICT DO NOTHING;
INSERT INTO Scheduled_Task (SCHEDULE_ID, TASK_ID) SELECT s.SCHEDULE_ID, t.TASK_ID FROM Schedule s, TaskEngine_Task t WHERE s.SCHEDULE_NAME = 'systemInsightsSchedule' AND t.TASK_NAME = 'SystemInsightsMailTriggerTask' ON CONFLICT DO NOTHING;
INSERT INTO Task_Input (SCHEDULE_ID, TASK_ID) SELECT st.SCHEDULE_ID, st.TASK_ID FROM Scheduled_Task st JOIN TaskEngine_Task t ON t.TASK_ID = st.TASK_ID WHERE t.TASK_NAME = 'CleanUpTask' AND NOT EXISTS (SELECT 1 FROM Task_Input ti WHERE ti.SCHEDULE_ID = st.SCHEDULE_ID AND ti.TASK_ID = st.TASK_ID);
INSERT INTO Default_Task_Input (INSTANCE_ID, VARIABLE_NAME, VARIABLE_VALUE) SELECT ti.INSTANCE_ID, 'CleanUpPeriod', '7' FROM Task_Input ti JOIN TaskEngine_Task t ON t.TASK_ID = ti.TASK_ID WHERE t.TASK_NAME = 'CleanUpTask' ON CONFLICT DO NOTHING;
-- The weekly report sync resets each user's resultant password settings object (PSO_RESULTANT) before the PSO sync.
ALTER TABLE ADSMUserGeneralDetails ADD COLUMN IF NOT EXISTS PSO_RESULTANT VARCHAR(1000);
