-- The permission search report (2001, SearchPermissionsLister) keeps the objects searched
-- (objectFromAD) and the trustees (trusteesList, whose INPUT_ID tags the objects found) of each run,
-- and links each object found to its run and trustee (ADSMSearchReportResult).
CREATE TABLE IF NOT EXISTS ADSMSearchObjectInputs (
	INPUT_ID BIGSERIAL PRIMARY KEY,
	REPORT_GENERATION_ID BIGINT,
	INPUT_NAME VARCHAR(500),
	DISTINGUISHED_NAME VARCHAR(1000)
);
CREATE TABLE IF NOT EXISTS ADSMSearchTrusteeInputs (
	INPUT_ID BIGSERIAL PRIMARY KEY,
	REPORT_GENERATION_ID BIGINT,
	INPUT_NAME VARCHAR(500),
	DISTINGUISHED_NAME VARCHAR(1000),
	INPUT_OBJECT_ID VARCHAR(500)
);
CREATE TABLE IF NOT EXISTS ADSMSearchReportResult (
	REPORT_GENERATION_ID BIGINT NOT NULL,
	INPUT_ID BIGINT,
	OBJECT_GUID VARCHAR(100) NOT NULL
);
INSERT INTO ADSMReportInputs (REPORT_ID, INPUT_KEY, INPUT_TABLE) VALUES (2001, 'objectFromAD', 'ADSMSearchObjectInputs'), (2001, 'trusteesList', 'ADSMSearchTrusteeInputs') ON CONFLICT DO NOTHING;
