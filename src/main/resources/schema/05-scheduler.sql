-- What the schedulers keep besides their task engine schedule and ADSMScheduler (07-scheduler.sql)
-- (SchedulerHandler, SchedulerInputsUtil, AdvancedSchedulerUtil, AuditSchedulerUtil).
-- The advanced report schedulers: one report (and its column view data) each, with an id of their
-- own by which their mail addresses are kept.
CREATE TABLE IF NOT EXISTS ADSMAdvancedScheduler (
	ADMP_SCHEDULE_ID BIGSERIAL PRIMARY KEY,
	SCHEDULE_ID BIGINT NOT NULL UNIQUE,
	REPORT_ID INTEGER,
	CVC_DATA_ID BIGINT,
	SCHEDULER_NAME VARCHAR(150) NOT NULL,
	DESCRIPTION VARCHAR(1000),
	LOGIN_ID BIGINT,
	DOMAIN_NAME VARCHAR(1000),
	TIME TEXT,
	CUSTOM_SCHEDULER BOOLEAN NOT NULL DEFAULT FALSE,
	MAIL_SUBJECT VARCHAR(1000),
	MAIL_CONTENT TEXT,
	SELECTED_MAIL_OPTION VARCHAR(50),
	DISABLE_MAIL_NOTIFICATION BOOLEAN NOT NULL DEFAULT FALSE,
	MAILING_FORMAT VARCHAR(100),
	ATTACHMENT_TYPE VARCHAR(50),
	IS_ATTACHMENT BOOLEAN NOT NULL DEFAULT TRUE,
	IS_SEND_LINK BOOLEAN NOT NULL DEFAULT FALSE,
	FILE_SERVER_PATH VARCHAR(1000),
	OVERWRITE_FILES BOOLEAN NOT NULL DEFAULT FALSE,
	DONT_CREATE_EXTRA_FOLDER BOOLEAN NOT NULL DEFAULT FALSE,
	CREATED_TIME BIGINT,
	MODIFIED_TIME BIGINT
);
CREATE TABLE IF NOT EXISTS ADSMAdvSchedulerMailIds (
	ADMP_SCHEDULE_ID BIGINT NOT NULL,
	MAIL_ID VARCHAR(500) NOT NULL,
	MAIL_INDEX INTEGER,
	PRIMARY KEY (ADMP_SCHEDULE_ID, MAIL_ID)
);
-- The mail addresses a scheduler notifies (the audit report schedulers; MailServerUtil).
CREATE TABLE IF NOT EXISTS ADSMNotificationIds (
	SCHEDULE_ID BIGINT NOT NULL,
	MAIL_ID VARCHAR(500) NOT NULL,
	PRIMARY KEY (SCHEDULE_ID, MAIL_ID)
);
-- The technicians (TECHNICIAN_TYPE 1, a login id) and technician groups (2) whose actions an
-- audit report scheduler reports.
CREATE TABLE IF NOT EXISTS ADSMAuditTechnicians (
	SCHEDULE_ID BIGINT NOT NULL,
	TECHNICIAN_ID BIGINT NOT NULL,
	TECHNICIAN_TYPE INTEGER NOT NULL,
	PRIMARY KEY (SCHEDULE_ID, TECHNICIAN_ID, TECHNICIAN_TYPE)
);
-- A scheduled report's order, file name and export settings (advanced schedulers), and the column
-- filters kept for it under its SCHEDULER_VALUES_MAPPING, with their inputs and their values.
ALTER TABLE ADSMScheduleReportsMapping ADD COLUMN IF NOT EXISTS SCHEDULE_PRIORITY INTEGER;
ALTER TABLE ADSMScheduleReportsMapping ADD COLUMN IF NOT EXISTS REPORT_FILE_NAME VARCHAR(255);
ALTER TABLE ADSMScheduleReportsMapping ADD COLUMN IF NOT EXISTS ADVANCED_SETTINGS TEXT;
ALTER TABLE ADSMScheduleReportsMapping ADD COLUMN IF NOT EXISTS EXPORT_DATA_VIEW VARCHAR(100);
CREATE TABLE IF NOT EXISTS ScheduleReportCFRowDetails (
	COLUMN_FILTER_DETAILS_ID BIGSERIAL PRIMARY KEY,
	SCHEDULER_VALUES_MAPPING BIGINT,
	COLUMN_ID INTEGER,
	MATCH_CRITERIA_ID INTEGER,
	PROCESS_MATCH_CRITERIA VARCHAR(20),
	PROCESSING_ORDER INTEGER,
	PROCESSING_LEVEL INTEGER
);
CREATE TABLE IF NOT EXISTS ScheduleReportCFInputDetails (
	COLUMN_FILTER_SINGLE_INPUT_ID BIGSERIAL PRIMARY KEY,
	COLUMN_FILTER_DETAILS_ID BIGINT,
	VARIABLE_NAME VARCHAR(255),
	VALUE TEXT,
	IS_MULTIPLE_VALUE BOOLEAN DEFAULT FALSE
);
CREATE TABLE IF NOT EXISTS ScheduleReportCFMultipleInputs (
	COLUMN_FILTER_SINGLE_INPUT_ID BIGINT,
	CLIENT_VALUE TEXT,
	SERVER_VALUE TEXT
);
-- The columns of the scheduler lists (views 21 VIEWSCHEDULER, 31 VIEWADVSCHEDULER) and of their
-- runs (22 SCHEDULERHISTORY, 32 ADVSCHEDULERHISTORY), seeded in 07-customview.sql.
INSERT INTO ADSMCustomViewColumns (CV_ID, COLUMN_ID, COLUMN_NAME, TABLE_NAME, DISPLAY_NAME, COLUMN_INDEX, IS_VISIBLE, IS_HEADER, IS_SORT) VALUES
	(21, 2101, 'DESCRIPTION', 'ADSMScheduler', 'admp.reports.schedule_reports.scheduler.description', 1, TRUE, TRUE, TRUE),
	(21, 2102, 'DOMAIN_NAME', 'ADSMScheduler', 'admp.common.text.domain', 2, TRUE, TRUE, TRUE),
	(21, 2103, 'TIME', 'ADSMScheduler', 'admp.reports.schedule_reports.scheduler.time', 3, TRUE, TRUE, FALSE),
	(21, 2104, 'EMAIL_Address', 'ADSMScheduler', 'admp.reports.schedule_reports.scheduler.notification_email_address', 4, TRUE, TRUE, TRUE),
	(21, 2105, 'LOGIN_ID', 'ADSMScheduler', 'admp.common.text.owner', 5, TRUE, TRUE, TRUE),
	(21, 2106, 'STATUS', 'Scheduled_Task', 'admp.reports.schedule_reports.scheduled_report_details.scheduler_status', 6, TRUE, TRUE, TRUE),
	(22, 2201, 'SCHEDULER_NAME', 'ADSMScheduler', 'admp.reports.schedule_reports.scheduler.scheduler_name', 1, TRUE, TRUE, TRUE),
	(22, 2202, 'SCHEDULE_START_TIME', 'Schedule_Audit', 'admp.reports.schedule_reports.history.start_time', 2, TRUE, TRUE, TRUE),
	(22, 2203, 'SCHEDULE_FINISH_TIME', 'Schedule_Audit', 'admp.reports.schedule_reports.history.finish_time', 3, TRUE, TRUE, TRUE),
	(22, 2204, 'STATUS', 'Schedule_Audit', 'admp.common.text.status', 4, TRUE, TRUE, TRUE),
	(22, 2205, 'REPORT_DETAILS', 'ADSMSchedulerAuditMapping', 'admp.reports.schedule_reports.history.report_details', 5, TRUE, TRUE, FALSE),
	(31, 3101, 'DESCRIPTION', 'ADSMAdvancedScheduler', 'admp.reports.schedule_reports.scheduler.description', 1, TRUE, TRUE, TRUE),
	(31, 3102, 'DOMAIN_NAME', 'ADSMAdvancedScheduler', 'admp.common.text.domain', 2, TRUE, TRUE, TRUE),
	(31, 3103, 'TIME', 'ADSMAdvancedScheduler', 'admp.reports.schedule_reports.scheduler.time', 3, TRUE, TRUE, FALSE),
	(31, 3104, 'EMAIL_Address', 'ADSMAdvSchedulerMailIds', 'admp.reports.schedule_reports.scheduler.notification_email_address', 4, TRUE, TRUE, TRUE),
	(31, 3105, 'LOGIN_ID', 'ADSMAdvancedScheduler', 'admp.common.text.owner', 5, TRUE, TRUE, TRUE),
	(31, 3106, 'STATUS', 'Scheduled_Task', 'admp.reports.schedule_reports.scheduled_report_details.scheduler_status', 6, TRUE, TRUE, TRUE),
	(32, 3201, 'SCHEDULER_NAME', 'ADSMAdvancedScheduler', 'admp.reports.schedule_reports.scheduler.scheduler_name', 1, TRUE, TRUE, TRUE),
	(32, 3202, 'SCHEDULE_START_TIME', 'Schedule_Audit', 'admp.reports.schedule_reports.history.start_time', 2, TRUE, TRUE, TRUE),
	(32, 3203, 'SCHEDULE_FINISH_TIME', 'Schedule_Audit', 'admp.reports.schedule_reports.history.finish_time', 3, TRUE, TRUE, TRUE),
	(32, 3204, 'STATUS', 'Schedule_Audit', 'admp.common.text.status', 4, TRUE, TRUE, TRUE),
	(32, 3205, 'REPORT_DETAILS', 'ADSMSchedulerAuditMapping', 'admp.reports.schedule_reports.history.report_details', 5, TRUE, TRUE, FALSE)
	ON CONFLICT DO NOTHING;
