-- Tables of the server utilities.
-- History kept per module, in days (HistoryRetentionUtil); no row or 0: kept.
CREATE TABLE IF NOT EXISTS ADSMHistoryRetention (
	MODULE_NAME VARCHAR(100) PRIMARY KEY,
	RETENTION_DAYS INTEGER
);
-- The operating systems the OS picker offers (OSUtil fills it from the synced computers).
CREATE TABLE IF NOT EXISTS ADSMOSConfiguration (
	OS_ID BIGSERIAL PRIMARY KEY,
	OS_NAME VARCHAR(500) NOT NULL,
	OS_TYPE VARCHAR(50)
);
-- The level of an attribute (CSV import): 0 kept only by the product, 1 in the directory.
ALTER TABLE ADSMAttributeDetails ADD COLUMN IF NOT EXISTS ATTRIB_LEVEL INTEGER DEFAULT 1;
-- The admin audit trail (AdminAuditUtil): one detail row per audited action, its settings'
-- inputs (old and new values) and the values of multi-valued inputs; the categories and the
-- settings of each category.
CREATE TABLE IF NOT EXISTS ADSMAdminAuditCategory (
	CATEGORY_ID BIGINT PRIMARY KEY,
	CATEGORY_NAME VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS ADSMAdminAuditSettings (
	SETTINGS_ID BIGINT PRIMARY KEY,
	SETTINGS_NAME VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS ADSMAdminAuditCategoryVsSettingsMapping (
	CATEGORY_ID BIGINT NOT NULL,
	SETTINGS_ID BIGINT NOT NULL,
	PRIORITY INTEGER,
	PRIMARY KEY (CATEGORY_ID, SETTINGS_ID)
);
CREATE TABLE IF NOT EXISTS ADSMAdminAuditDetails (
	AUDIT_ID BIGSERIAL PRIMARY KEY,
	AUDIT_TIME BIGINT,
	TECHNICIAN_NAME VARCHAR(255),
	CATEGORY_ID BIGINT,
	OBJECT_NAME VARCHAR(1000),
	ACTION_NAME INTEGER,
	TECHNICIAN_LOGIN_ID BIGINT,
	OBJECT_ID BIGINT
);
CREATE TABLE IF NOT EXISTS ADSMAdminAuditSingleInput (
	AUDIT_SINGLE_INPUT_ID BIGSERIAL PRIMARY KEY,
	AUDIT_ID BIGINT NOT NULL REFERENCES ADSMAdminAuditDetails(AUDIT_ID) ON DELETE CASCADE,
	SETTINGS_ID BIGINT,
	VARIABLE_NAME VARCHAR(255),
	VALUE TEXT,
	IS_MULTIPLE_VALUE BOOLEAN DEFAULT FALSE,
	IS_OLD_NEW BOOLEAN
);
CREATE TABLE IF NOT EXISTS ADSMAdminAuditMultiInput (
	AUDIT_MULTI_INPUT_ID BIGSERIAL PRIMARY KEY,
	AUDIT_SINGLE_INPUT_ID BIGINT NOT NULL REFERENCES ADSMAdminAuditSingleInput(AUDIT_SINGLE_INPUT_ID) ON DELETE CASCADE,
	CLIENT_VALUE TEXT,
	SERVER_VALUE TEXT
);
INSERT INTO ADSMAdminAuditCategory (CATEGORY_ID, CATEGORY_NAME) VALUES
	(1, 'admp.admin_audit.category.help_desk_technicians'),
	(2, 'admp.admin_audit.category.help_desk_roles'),
	(3, 'admp.admin_audit.category.help_desk_technician_groups'),
	(4, 'admp.admin_audit.category.automation'),
	(5, 'admp.admin_audit.category.schedules'),
	(6, 'admp.admin_audit.category.advanced_schedules'),
	(7, 'admp.admin_audit.category.custom_reports'),
	(8, 'admp.admin_audit.category.product_configuration'),
	(9, 'admp.admin_audit.category.orchestration_profiles'),
	(10, 'admp.admin_audit.category.orchestration_templates'),
	(11, 'admp.admin_audit.category.webhook_templates'),
	(12, 'admp.admin_audit.category.extensions'),
	(13, 'admp.admin_audit.category.zia'),
	(14, 'admp.admin_audit.category.troubleshooting_shell'),
	(15, 'admp.admin_audit.category.user_creation_templates'),
	(16, 'admp.admin_audit.category.user_modification_templates'),
	(17, 'admp.admin_audit.category.group_templates'),
	(18, 'admp.admin_audit.category.contact_templates')
	ON CONFLICT DO NOTHING;
-- The search indexes of the report runs (ESUtil).
CREATE TABLE IF NOT EXISTS ADSMESIndices (
	INDEX_NAME VARCHAR(255) PRIMARY KEY,
	INDEX_PATTERN VARCHAR(255),
	CREATED_TIME BIGINT
);
-- The SMS gateway (SMSServerUtil).
CREATE TABLE IF NOT EXISTS ADSMSMSSettings (
	SETTINGS_ID BIGSERIAL PRIMARY KEY,
	SETTINGS_TYPE VARCHAR(50),
	API_SETTINGS TEXT
);
-- The values read from webhook responses (WebhookResponseParameterUtil).
CREATE TABLE IF NOT EXISTS ADSMWebhookResponseParams (
	PARAM_ID BIGSERIAL PRIMARY KEY,
	WEBHOOK_ID BIGINT,
	PARAM_NAME VARCHAR(255),
	PARAM_PATH VARCHAR(1000),
	CUSTOM_DETAILS TEXT
);
-- The organisation attribute values (titles, departments, offices, companies) that the forms
-- offer, per domain (InputsUtil).
CREATE TABLE IF NOT EXISTS ADSMOrgAttributes (
	ORG_ATTRIB_ID BIGSERIAL PRIMARY KEY,
	ORG_ATTRIB_NAME VARCHAR(500) NOT NULL,
	ORG_ATTRIB_TYPE VARCHAR(50),
	DOMAIN_NAME VARCHAR(255)
);
-- Exports and imports of data (DataImportExportAudit).
CREATE TABLE IF NOT EXISTS ADSMDataImportExportAudit (
	AUDIT_ID BIGSERIAL PRIMARY KEY,
	AUDIT_TIME BIGINT,
	LOGIN_ID BIGINT,
	USER_NAME VARCHAR(255),
	CLIENT_IP VARCHAR(100),
	MODULE VARCHAR(255),
	REPORT_NAME VARCHAR(255),
	REPORT_ID INTEGER,
	DOMAIN_NAME VARCHAR(255),
	IS_IMPORT BOOLEAN,
	FILE_NAME VARCHAR(500),
	FILE_FORMAT VARCHAR(50),
	DESCRIPTION VARCHAR(1000),
	ROW_COUNT BIGINT
);
-- Delegation to directory groups (ADMPGroupDelegationUtil) and the technicians who sign in
-- without the second factor (ADMPSkipTwoFactorHandler).
CREATE TABLE IF NOT EXISTS ADMPGroupDelegation (
	GROUP_ID BIGSERIAL PRIMARY KEY,
	GROUP_NAME VARCHAR(500),
	DOMAIN_NAME VARCHAR(255),
	OBJECT_GUID VARCHAR(100)
);
CREATE TABLE IF NOT EXISTS ADMPGroupDelegationMembers (
	GROUP_ID BIGINT NOT NULL,
	LOGIN_ID BIGINT NOT NULL,
	PRIMARY KEY (GROUP_ID, LOGIN_ID)
);
CREATE TABLE IF NOT EXISTS ADMPSkipTwoFactorUsers (
	LOGIN_NAME VARCHAR(255) NOT NULL,
	DOMAIN_NAME VARCHAR(255) NOT NULL,
	PRIMARY KEY (LOGIN_NAME, DOMAIN_NAME)
);
-- The PowerShell scripts of custom functions (CustomFunctionUtil; a function's CONFIG_DATA names
-- its SCRIPT_ID): the script's path, its arguments ([{value}] as JSON) and timeout in seconds.
CREATE TABLE IF NOT EXISTS ADMPCustomScriptDetails (
	SCRIPT_ID BIGSERIAL PRIMARY KEY,
	SCRIPT_PATH VARCHAR(2000) NOT NULL,
	ARGUMENTS TEXT,
	TIMEOUT BIGINT DEFAULT -1
);
-- The deprovisioning policies of each domain (DeprovisionUtil): POLICY_ID 1 delete, 2 disable,
-- 3 reset password; each task by its id with its value ("true", or the task's input).
CREATE TABLE IF NOT EXISTS ADSMDeprovisionPolicyInputs (
	DOMAIN_NAME VARCHAR(255) NOT NULL,
	POLICY_ID BIGINT NOT NULL,
	TASK_ID VARCHAR(100) NOT NULL,
	VALUE TEXT,
	PRIMARY KEY (DOMAIN_NAME, POLICY_ID, TASK_ID)
);
