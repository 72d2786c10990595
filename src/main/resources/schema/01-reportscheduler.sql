-- The task that runs the report schedulers (SchedulerAction, SchedulerInputsUtil: task
-- ScheduleSelectedReports); the task engine's table of tasks, defined here, for this file runs before 10-taskengine.sql.
CREATE TABLE IF NOT EXISTS TaskEngine_Task (
	TASK_ID BIGSERIAL PRIMARY KEY,
	TASK_NAME VARCHAR(100) NOT NULL UNIQUE,
	CLASS_NAME VARCHAR(250) NOT NULL
);
INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES ('ScheduleSelectedReports', 'com.adventnet.sym.adsm.common.server.wengine.ScheduledReportsTask') ON CONFLICT DO NOTHING;
-- The share permissions report (1024) keeps the servers of each run under its input key
-- trusteesList (SharesListener.fillInputValues, ListenerUtil.getInputId, the export's inputs).
CREATE TABLE IF NOT EXISTS ADSMShareReportInputs (
	INPUT_ID BIGSERIAL PRIMARY KEY,
	REPORT_GENERATION_ID BIGINT,
	INPUT_NAME VARCHAR(500),
	DISTINGUISHED_NAME VARCHAR(1000),
	INPUT_OBJECT_ID VARCHAR(500)
);
INSERT INTO ADSMReportInputs (REPORT_ID, INPUT_KEY, INPUT_TABLE) VALUES (1024, 'trusteesList', 'ADSMShareReportInputs') ON CONFLICT DO NOTHING;
