-- Issue 10: the task that runs the report schedulers (SchedulerAction, SchedulerInputsUtil: task
-- ScheduleSelectedReports); the task table as issue 7 defines it, whose file runs after this one.
CREATE TABLE IF NOT EXISTS TaskEngine_Task (
	TASK_ID BIGSERIAL PRIMARY KEY,
	TASK_NAME VARCHAR(100) NOT NULL UNIQUE,
	CLASS_NAME VARCHAR(250) NOT NULL
);
INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES ('ScheduleSelectedReports', 'com.adventnet.sym.adsm.common.server.wengine.ScheduledReportsTask') ON CONFLICT DO NOTHING;
