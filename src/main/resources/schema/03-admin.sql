-- Admin settings: custom actions, the password policy and the search profiles.
-- The custom actions that follow a management action (CustomActionTrigger): a PowerShell command
-- with %key% macros, run per object within TIMEOUT seconds.
CREATE TABLE IF NOT EXISTS ADSMCustomActions (
	CUSTOM_ACTION_ID BIGSERIAL PRIMARY KEY,
	ACTION_ID BIGINT NOT NULL,
	COMMAND TEXT NOT NULL,
	TIMEOUT INTEGER NOT NULL DEFAULT 60,
	IS_ENABLED BOOLEAN NOT NULL DEFAULT TRUE
);
-- The policy that generated passwords follow (PasswordPolicy), one row.
CREATE TABLE IF NOT EXISTS ADSMPasswordPolicy (
	POLICY_ID INTEGER PRIMARY KEY,
	MIN_LENGTH INTEGER NOT NULL DEFAULT 8,
	MAX_LENGTH INTEGER NOT NULL DEFAULT 16,
	MIN_UPPER_CASE INTEGER NOT NULL DEFAULT 1,
	MIN_LOWER_CASE INTEGER NOT NULL DEFAULT 1,
	MIN_NUMBERS INTEGER NOT NULL DEFAULT 1,
	MIN_SPECIAL_CHARS INTEGER NOT NULL DEFAULT 1
);
INSERT INTO ADSMPasswordPolicy (POLICY_ID) VALUES (1) ON CONFLICT DO NOTHING;
-- The search profiles (SearchProfileHandler, ids of SearchProfileConstants; profile 3: the key
-- attributes of a bulk modification): the attributes (ADSMAttributeDetails.ATTRIB_ID) of each
-- object type in display order.
CREATE TABLE IF NOT EXISTS ADSMSPSearchColumns (
	PROFILE_ID BIGINT NOT NULL,
	OBJECT_ID INTEGER NOT NULL,
	ATTRIB_ID INTEGER NOT NULL,
	DISPLAY_ORDER INTEGER NOT NULL DEFAULT 1,
	PRIMARY KEY (PROFILE_ID, OBJECT_ID, ATTRIB_ID)
);
INSERT INTO ADSMSPSearchColumns (PROFILE_ID, OBJECT_ID, ATTRIB_ID, DISPLAY_ORDER) VALUES
(4, 1, 1010, 1), (4, 1, 1006, 2), (4, 1, 1009, 3), (4, 1, 1011, 4), (4, 1, 1012, 5),
(5, 3, 3005, 1), (5, 3, 3001, 2),
(6, 2, 2005, 1), (6, 2, 2043, 2), (6, 2, 2007, 3),
(7, 4, 4003, 1), (7, 4, 4005, 2),
(8, 5, 5003, 1), (8, 5, 5004, 2),
(3, 5, 5003, 1), (3, 5, 5004, 2), (3, 5, 5001, 3),
(10, 1, 1010, 1), (10, 1, 1011, 2), (10, 2, 2005, 1), (10, 3, 3005, 1), (10, 4, 4003, 1),
(11, 1, 1010, 1), (11, 1, 1011, 2), (11, 1, 1012, 3), (11, 2, 2005, 1), (11, 3, 3005, 1), (11, 4, 4003, 1),
(12, 1, 1001, 1), (12, 1, 1010, 2), (12, 1, 1006, 3), (12, 1, 1011, 4), (12, 1, 1012, 5), (12, 1, 1004, 6),
(13, 1, 1010, 1), (13, 1, 1009, 2), (13, 1, 1004, 3), (13, 2, 2005, 1), (13, 2, 2020, 2), (13, 2, 2003, 3), (13, 3, 3005, 1), (13, 3, 3020, 2),
(14, 1, 1010, 1), (14, 1, 1011, 2), (14, 1, 1012, 3)
ON CONFLICT DO NOTHING;
-- The delegation action of the environment variables screen (EnvironmentalVariableAction's own
-- id 5305); the table of the actions that 07-delegation.sql seeds, defined here, for this file runs first.
CREATE TABLE IF NOT EXISTS ADMPActionDetails (
	ACTION_ID BIGINT PRIMARY KEY,
	ACTION_NAME VARCHAR(255),
	PARENT_ID BIGINT,
	PRIORITY INTEGER,
	ACTION_CATEGORY VARCHAR(100)
);
INSERT INTO ADMPActionDetails (ACTION_ID, ACTION_NAME, PARENT_ID, PRIORITY, ACTION_CATEGORY) VALUES (5305, 'Environment variables', NULL, 96, 'Admin') ON CONFLICT DO NOTHING;
-- The environment variables (EnvironmentalVariableAction): VAR_TYPE 1 a plain value, 2 the output of
-- a script (VAR_VALUE its path; CONFIGURATION its ARGUMENT and TIMEOUT); a name is unique and not empty.
CREATE TABLE IF NOT EXISTS ADSMEnvironmentalVariables (
	UNIQUE_ID BIGSERIAL PRIMARY KEY,
	VAR_NAME VARCHAR(255) NOT NULL UNIQUE CHECK (VAR_NAME <> ''),
	VAR_VALUE TEXT,
	DESCRIPTION VARCHAR(1000),
	IS_SECURE BOOLEAN NOT NULL DEFAULT FALSE,
	VAR_TYPE INTEGER NOT NULL DEFAULT 1,
	CONFIGURATION TEXT,
	CREATED_BY BIGINT,
	MODIFIED_BY BIGINT
);
-- The custom functions (CustomFunctionAction): FUNCTION_TYPE 0 a script (CONFIG_DATA names its
-- SCRIPT_ID), 1 built in, 2 SQL; a name is unique and not empty.
CREATE TABLE IF NOT EXISTS ADMPCustomFunctionDetails (
	UNIQUE_ID BIGSERIAL PRIMARY KEY,
	FUNCTION_NAME VARCHAR(255) NOT NULL UNIQUE CHECK (FUNCTION_NAME <> ''),
	DISPLAY_NAME VARCHAR(255),
	DESCRIPTION VARCHAR(1000),
	FUNCTION_TYPE INTEGER NOT NULL DEFAULT 0,
	CONFIG_DATA TEXT
);
-- The audit-report schedulers (HDTSchedulerAction): the task engine's schedule (SCHEDULE_ID) of task
-- HDTAuditReports with what its runs report: the period (TIME_PERIOD in milliseconds, or
-- customPeriod from START_DATE to END_DATE), the mail and the file server copy.
CREATE TABLE IF NOT EXISTS ADSMAuditScheduler (
	SCHEDULE_ID BIGINT PRIMARY KEY,
	LOGIN_ID BIGINT,
	SCHEDULER_NAME VARCHAR(150) NOT NULL,
	DESCRIPTION VARCHAR(1000),
	TIME_PERIOD VARCHAR(50),
	TIME TEXT,
	ATTACHMENT_TYPE VARCHAR(50),
	MAIL_SUBJECT VARCHAR(1000),
	MAIL_CONTENT TEXT,
	MAILING_FORMAT VARCHAR(100),
	FILE_SERVER_PATH VARCHAR(1000),
	INCLUDE_ARCHIVED_AUDITS BOOLEAN DEFAULT FALSE,
	CUSTOM_SCHEDULER BOOLEAN DEFAULT FALSE,
	START_DATE BIGINT,
	END_DATE BIGINT
);
-- The LDAP custom attributes (CustomAction, CustomAttribUtil): names, data type, the reports
-- (FOR_REPORTS; one CATEGORY_ID per report in ADSMCustomIds) and management actions they are
-- offered in, and whether they hold personal data; a display name is not empty.
CREATE TABLE IF NOT EXISTS ADSMCustomFields (
	FIELD_ID BIGSERIAL PRIMARY KEY,
	DISPLAY_NAME VARCHAR(255) NOT NULL CHECK (DISPLAY_NAME <> ''),
	LDAP_NAME VARCHAR(255) NOT NULL UNIQUE,
	DATA_TYPE VARCHAR(50),
	FOR_REPORTS VARCHAR(1000),
	MGMT_ACTIONS VARCHAR(1000),
	IS_PII BOOLEAN NOT NULL DEFAULT FALSE
);
CREATE TABLE IF NOT EXISTS ADSMCustomIds (
	FIELD_ID BIGINT NOT NULL REFERENCES ADSMCustomFields(FIELD_ID) ON DELETE CASCADE,
	CATEGORY_ID INTEGER NOT NULL,
	PRIMARY KEY (FIELD_ID, CATEGORY_ID)
);
-- The technician groups (a directory group whose members are technicians) that an audit-report
-- scheduler may name (HDTSchedulerAction.getHDTGroupName).
CREATE TABLE IF NOT EXISTS ADMPGroupBasedHDT (
	GROUP_ID BIGSERIAL PRIMARY KEY,
	OBJECT_GUID VARCHAR(100) NOT NULL
);
-- The columns of the views of these screens (views seeded in 07-customview.sql: 51 NotificationProfile,
-- 52 NotificationTemplate, 71 EnvironmentalVariables, 81 ExportMbxRequests, 91 CustomAttrs).
INSERT INTO ADSMCustomViewColumns (CV_ID, COLUMN_ID, COLUMN_NAME, TABLE_NAME, DISPLAY_NAME, COLUMN_INDEX, IS_SORT, IS_UNIQUE_VALUE_COLUMN) VALUES
(51, 1, 'NOTIFICATION_PROFILE_NAME', 'MgmtNotificationProfile', 'admp.admin.notification_profile.column.name', 1, TRUE, FALSE),
(51, 2, 'DESCRIPTION', 'MgmtNotificationProfile', 'admp.admin.notification.column.description', 2, TRUE, FALSE),
(51, 3, 'ASSOCIATED_TEMPLATES', 'MgmtNotificationProfile', 'admp.admin.notification_profile.profile_name.heading_notification_template', 3, FALSE, FALSE),
(51, 4, 'ASSOCIATED_RULES', 'MgmtNotificationProfile', 'admp.admin.notification_profile.column.rules', 4, FALSE, FALSE),
(52, 1, 'MGMT_NOTIFY_TEMPLATE_NAME', 'MgmtNotifyTemplates', 'admp.admin.notification_template.column.name', 1, TRUE, FALSE),
(52, 2, 'FORMAT_ID', 'MgmtNotifyTemplates', 'admp.admin.notification_template.column.format', 2, TRUE, FALSE),
(52, 3, 'MODULE_NAME', 'MgmtNotifyTemplates', 'admp.admin.notification_template.column.module', 3, TRUE, FALSE),
(52, 4, 'DESCRIPTION', 'MgmtNotifyTemplates', 'admp.admin.notification.column.description', 4, TRUE, FALSE),
(71, 1, 'VAR_NAME', 'ADSMEnvironmentalVariables', 'admp.admin.env_variable.column.name', 1, TRUE, FALSE),
(71, 2, 'VAR_TYPE_STRING', 'ADSMEnvironmentalVariables', 'admp.admin.env_variable.column.type', 2, FALSE, FALSE),
(71, 3, 'DISPLAY_VALUE', 'ADSMEnvironmentalVariables', 'admp.admin.env_variable.column.value', 3, FALSE, FALSE),
(71, 4, 'DESCRIPTION', 'ADSMEnvironmentalVariables', 'admp.admin.notification.column.description', 4, TRUE, FALSE),
(81, 1, 'MAILBOX_NAME', 'ADSMMailboxExportRequests', 'admp.admin.export_requests.column.mailbox', 1, FALSE, FALSE),
(81, 2, 'FILE_PATH', 'ADSMMailboxExportRequests', 'admp.admin.export_requests.column.file_path', 2, FALSE, FALSE),
(81, 3, 'DOMAIN_NAME', 'ADSMMailboxExportRequests', 'admp.admin.export_requests.column.domain', 3, FALSE, FALSE),
(81, 4, 'STATUS', 'ADSMMailboxExportRequests', 'admp.admin.export_requests.column.status', 4, FALSE, FALSE),
(91, 1, 'FIELD_ID', 'ADSMCustomFields', 'admp.admin.custom_settgs.ldap_attrbs.column.id', 1, TRUE, TRUE),
(91, 2, 'DISPLAY_NAME', 'ADSMCustomFields', 'admp.admin.custom_settgs.ldap_attrbs.attribname_display_name', 2, TRUE, FALSE),
(91, 3, 'LDAP_NAME', 'ADSMCustomFields', 'admp.admin.custom_settgs.ldap_attrbs.attribname_ldap_name', 3, TRUE, FALSE),
(91, 4, 'DATA_TYPE', 'ADSMCustomFields', 'admp.admin.custom_settgs.ldap_attrbs.attribname_data_type', 4, TRUE, FALSE),
(91, 5, 'FOR_REPORTS', 'ADSMCustomFields', 'admp.admin.custom_settgs.ldap_attrbs.column.reports', 5, FALSE, FALSE),
(91, 6, 'MGMT_ACTIONS', 'ADSMCustomFields', 'admp.admin.custom_settgs.ldap_attrbs.column.mgmt_actions', 6, FALSE, FALSE)
ON CONFLICT DO NOTHING;
