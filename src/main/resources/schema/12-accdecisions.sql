-- Access certification decisions: the history WFAccessCertificationHandler.auditCertificationHistory
-- writes for each reviewer's action on a certification task (one map row per action, one detail
-- row per certified result row, one input row per entitlement of it).
CREATE TABLE IF NOT EXISTS ReqMonitorTaskACCObjectIDMap (
	TASK_OBJECT_ID_MAP BIGSERIAL PRIMARY KEY,
	REQ_MONITOR_TASK_ID BIGINT,
	TECHNICIAN_NAME VARCHAR(500),
	BOARD_ID BIGINT,
	MODIFIED_TIME BIGINT,
	LOGIN_ID BIGINT
);
CREATE TABLE IF NOT EXISTS ReqMonitorTaskACCObjectIDDetails (
	CERTIFIED_OBJECT_ID BIGSERIAL PRIMARY KEY,
	TASK_OBJECT_ID_MAP BIGINT,
	OBJECT_UNIQUE_ID VARCHAR(500),
	CERTIFICATION_STATUS INTEGER,
	COMMENTS TEXT
);
CREATE TABLE IF NOT EXISTS ReqMonitorTaskACCObjectIDInputs (
	CERTIFIED_OBJECT_ID BIGINT,
	NAME VARCHAR(2000),
	VALUE VARCHAR(2000)
);
