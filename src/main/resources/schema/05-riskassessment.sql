-- The risk assessment (RiskReportUtil, RiskReportInputUtil, O365RiskReportUtil).
-- The categories (IAM_APP_ID 1 Active Directory, 3 Microsoft 365), their sub-categories and risks;
-- each risk runs a report (REPORT_ID, whose ADSMReports CLASS_NAME implements RiskReportInterface).
CREATE TABLE IF NOT EXISTS ADSMRiskCategory (
	CATEGORY_ID BIGINT PRIMARY KEY,
	CATEGORY_NAME VARCHAR(255),
	IAM_APP_ID INTEGER DEFAULT 1,
	PRIORITY INTEGER
);
CREATE TABLE IF NOT EXISTS ADSMRiskSubCategory (
	SUB_CATEGORY_ID BIGINT PRIMARY KEY,
	CATEGORY_ID BIGINT,
	SUB_CATEGORY_NAME VARCHAR(255),
	PRIORITY INTEGER
);
CREATE TABLE IF NOT EXISTS ADSMRisk (
	RISK_ID BIGINT PRIMARY KEY,
	SUB_CATEGORY_ID BIGINT,
	RISK_NAME VARCHAR(255),
	RISK_DESC VARCHAR(2000),
	PRIORITY INTEGER,
	REPORT_ID INTEGER,
	IS_CUSTOM_REPORT BOOLEAN DEFAULT TRUE,
	RISK_LEVEL VARCHAR(50),
	AFFECTED_OBJ_TYPE VARCHAR(50),
	RISK_STATUS BOOLEAN DEFAULT TRUE
);
-- The levels, from the least severe, with the weight a risk of the level has in the risk score.
CREATE TABLE IF NOT EXISTS ADSMRiskLevel (
	RISK_LEVEL_ID INTEGER PRIMARY KEY,
	RISK_LEVEL_NAME VARCHAR(50) NOT NULL,
	LEVEL_IMAGE VARCHAR(100),
	WEIGHT INTEGER
);
-- From which percentage of risky objects a risk is of a level (no row: the risk's own level).
CREATE TABLE IF NOT EXISTS ADSMRiskThresholdSettings (
	RISK_ID BIGINT NOT NULL,
	RISK_LEVEL_ID INTEGER NOT NULL,
	MIN_PERCENTAGE REAL NOT NULL,
	PRIMARY KEY (RISK_ID, RISK_LEVEL_ID)
);
-- The results of the runs, per risk and technician: Active Directory per domain, Microsoft 365 per tenant.
CREATE TABLE IF NOT EXISTS ADSMRiskResults (
	UNIQUE_ID BIGSERIAL PRIMARY KEY,
	RISK_ID BIGINT NOT NULL,
	LOGIN_ID BIGINT NOT NULL,
	DOMAIN_NAME VARCHAR(255),
	GENERATION_ID BIGINT,
	RISK_LEVEL VARCHAR(50),
	RISKY_OBJECTS BIGINT,
	TOTAL_OBJECTS BIGINT,
	PERCENTAGE REAL,
	STATUS_MESSAGE TEXT,
	UPDATED_TIME BIGINT
);
CREATE TABLE IF NOT EXISTS ADSMO365RiskResults (
	UNIQUE_ID BIGSERIAL PRIMARY KEY,
	RISK_ID BIGINT NOT NULL,
	LOGIN_ID BIGINT NOT NULL,
	WAAD_DOMAIN_ID BIGINT,
	GENERATION_ID BIGINT,
	RISK_LEVEL VARCHAR(50),
	RISKY_OBJECTS BIGINT,
	TOTAL_OBJECTS BIGINT,
	PERCENTAGE REAL,
	STATUS_MESSAGE TEXT,
	UPDATED_TIME BIGINT
);
CREATE TABLE IF NOT EXISTS ADSMRiskScoreHistory (
	UNIQUE_ID BIGSERIAL PRIMARY KEY,
	LOGIN_ID BIGINT,
	DOMAIN_NAME VARCHAR(255),
	RISK_SCORE INTEGER,
	UPDATED_TIME BIGINT
);
-- The Microsoft 365 reports (of the Microsoft 365 module) a risk's report reads.
CREATE TABLE IF NOT EXISTS ADSMRiskReportMapping (
	REPORT_ID INTEGER NOT NULL,
	OMP_REPORT_ID BIGINT NOT NULL,
	PRIMARY KEY (REPORT_ID, OMP_REPORT_ID)
);
-- The security frameworks, their techniques and the techniques of each risk.
CREATE TABLE IF NOT EXISTS ADSMRiskSecurityFramework (
	FRAMEWORK_ID BIGINT PRIMARY KEY,
	FRAMEWORK_NAME VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS ADSMRiskSecurityTechniques (
	TECHNIQUE_ID BIGINT PRIMARY KEY,
	FRAMEWORK_ID BIGINT,
	TECHNIQUE_CODE VARCHAR(50),
	TECHNIQUE_NAME VARCHAR(255),
	URL VARCHAR(500)
);
CREATE TABLE IF NOT EXISTS ADSMRiskToSecurityTechniques (
	RISK_ID BIGINT NOT NULL,
	TECHNIQUE_ID BIGINT NOT NULL,
	PRIMARY KEY (RISK_ID, TECHNIQUE_ID)
);
-- The misconfigurations a misconfiguration risk checks, the filters that pick its findings out of
-- the report's result, and whether each misconfiguration was found in a run.
CREATE TABLE IF NOT EXISTS ADSMRiskMisconfigurations (
	MISCONFIG_ID BIGINT PRIMARY KEY,
	RISK_ID BIGINT,
	MISCONFIG_NAME VARCHAR(255),
	DESCRIPTION VARCHAR(2000)
);
CREATE TABLE IF NOT EXISTS ADSMRiskMisconfigFilter (
	FILTER_ID BIGSERIAL PRIMARY KEY,
	REPORT_ID INTEGER,
	RISK_ID BIGINT,
	COLUMN_NAME VARCHAR(100),
	COMPARATOR INTEGER,
	FILTER_VALUE VARCHAR(500)
);
CREATE TABLE IF NOT EXISTS ADSMRiskMisconfigStatusResults (
	GENERATION_ID BIGINT NOT NULL,
	MISCONFIG_ID BIGINT NOT NULL,
	IS_MISCONFIGURED BOOLEAN,
	DETAILS TEXT,
	PRIMARY KEY (GENERATION_ID, MISCONFIG_ID)
);
-- The inputs of a risk's report (name, component, default) and the values a technician saved per
-- domain and tab (a multi-valued input's values in ADSMRiskReportMultiInputs).
CREATE TABLE IF NOT EXISTS ADSMRiskReportInputMapping (
	RISK_ID BIGINT NOT NULL,
	INPUT_NAME VARCHAR(100) NOT NULL,
	DISPLAY_NAME VARCHAR(255),
	COMPONENT_ID INTEGER,
	DEFAULT_VALUE VARCHAR(1000),
	IS_MULTIPLE BOOLEAN DEFAULT FALSE,
	PRIORITY INTEGER,
	PRIMARY KEY (RISK_ID, INPUT_NAME)
);
CREATE TABLE IF NOT EXISTS ADSMRiskReportInputComponentMapping (
	COMPONENT_ID INTEGER PRIMARY KEY,
	COMPONENT_NAME VARCHAR(100)
);
CREATE TABLE IF NOT EXISTS ADSMRiskReportInputs (
	INPUT_ID BIGSERIAL PRIMARY KEY,
	RISK_ID BIGINT,
	DOMAIN_NAME VARCHAR(255),
	LOGIN_ID BIGINT,
	TAB_ID VARCHAR(50),
	INPUT_PROPERTIES VARCHAR(100),
	INPUT_VALUE VARCHAR(1000),
	IS_MULTIPLE BOOLEAN DEFAULT FALSE
);
CREATE TABLE IF NOT EXISTS ADSMRiskReportMultiInputs (
	INPUT_ID BIGINT NOT NULL REFERENCES ADSMRiskReportInputs(INPUT_ID) ON DELETE CASCADE,
	OPTION_VALUE VARCHAR(1000),
	OPTION_LABEL VARCHAR(1000)
);
INSERT INTO ADSMRiskLevel (RISK_LEVEL_ID, RISK_LEVEL_NAME, LEVEL_IMAGE, WEIGHT) VALUES
	(1, 'admp.risk.level.low', 'risk-low', 1),
	(2, 'admp.risk.level.medium', 'risk-medium', 2),
	(3, 'admp.risk.level.high', 'risk-high', 3),
	(4, 'admp.risk.level.critical', 'risk-critical', 4)
	ON CONFLICT DO NOTHING;
INSERT INTO ADSMRiskCategory (CATEGORY_ID, CATEGORY_NAME, IAM_APP_ID, PRIORITY) VALUES
	(10, 'admp.risk.category.users', 1, 1),
	(11, 'admp.risk.category.computers', 1, 2),
	(12, 'admp.risk.category.groups', 1, 3),
	(13, 'admp.risk.category.gpos', 1, 4),
	(14, 'admp.risk.category.service_accounts', 1, 5),
	(16, 'admp.risk.category.security', 1, 6),
	(17, 'admp.risk.category.m365_users', 3, 1)
	ON CONFLICT DO NOTHING;
INSERT INTO ADSMRiskSubCategory (SUB_CATEGORY_ID, CATEGORY_ID, SUB_CATEGORY_NAME, PRIORITY) VALUES
	(100, 10, 'admp.risk.sub_category.administrative_users', 1),
	(101, 10, 'admp.risk.sub_category.non_administrative_users', 2),
	(110, 10, 'admp.risk.sub_category.general_users', 3),
	(102, 11, 'admp.risk.sub_category.computers', 1),
	(111, 11, 'admp.risk.sub_category.domain_controllers', 2),
	(112, 11, 'admp.risk.sub_category.misconfigurations', 3),
	(103, 12, 'admp.risk.sub_category.groups', 1),
	(104, 13, 'admp.risk.sub_category.gpos', 1),
	(113, 14, 'admp.risk.sub_category.service_accounts', 1),
	(109, 16, 'admp.risk.sub_category.security', 1),
	(105, 17, 'admp.risk.sub_category.m365_administrative_users', 1),
	(106, 17, 'admp.risk.sub_category.m365_non_administrative_users', 2)
	ON CONFLICT DO NOTHING;
