-- Tables that the daily clean-up (CleanUpUtil, run by CleanUpTask) empties, with the columns it names.

-- the input objects of report 528's generations (cleanUpOldDetails)
CREATE TABLE IF NOT EXISTS ADSMReportGUIDInputDetails (
	REPORT_GENERATION_ID BIGINT
);
-- report 528's permission entries (its base table) and the entries of each generation (its result table), joined
-- on ACLS_ID (cleanUpOldDetails deletes the old generations' entries, then the generations)
CREATE TABLE IF NOT EXISTS ADSMObjectACLDetails (
	ACLS_ID BIGSERIAL PRIMARY KEY
);
CREATE TABLE IF NOT EXISTS ADSMObjectACLReportResult (
	REPORT_GENERATION_ID BIGINT NOT NULL,
	ACLS_ID BIGINT NOT NULL
);

-- the directory explorer's permissions, by session (cleanUpSessionIdBasedTables)
CREATE TABLE IF NOT EXISTS ADSMADExplorerACLs (
	SESSION_ID VARCHAR(255)
);

-- the sessions of the accounts; the closed ones are removed (cleanUpMickeySessionTable)
CREATE TABLE IF NOT EXISTS AaaAccSession (
	STATUS VARCHAR(50)
);

-- the searched SIDs, removed after the clean-up period (cleanSearchSIDTable)
CREATE TABLE IF NOT EXISTS ADSMSearchSIDs (
	SEARCH_SID_ID BIGSERIAL PRIMARY KEY,
	CREATION_TIME BIGINT
);

-- the photo folders of photo changes, removed after a day (cleanPhotoMgmtData)
CREATE TABLE IF NOT EXISTS ADSMPhotoMgmtDetails (
	UNIQUE_ID BIGSERIAL PRIMARY KEY,
	PHOTO_FOLDER VARCHAR(2000),
	OPERATION_TIME BIGINT
);

-- the file-server permission previews (fsmDataCleanUp)
CREATE TABLE IF NOT EXISTS ADSMPremissionPreviewResult (
	UNIQUE_ID BIGSERIAL PRIMARY KEY
);

-- the data a migration generated; rows without a migration type are removed (clearUpMigrationGeneratedData)
CREATE TABLE IF NOT EXISTS ADONPremiseMigration (
	MIGRATION_TYPE VARCHAR(100)
);

-- the GPO copies, keyed by their time, removed after the clean-up period (cleanUpCopyGPOHistory)
CREATE TABLE IF NOT EXISTS ADSMGPOCopyDetails (
	UNIQUE_ID BIGINT PRIMARY KEY
);

-- the domain of each directory explorer generation (report 999); all but each domain's latest are removed (cleanUpADExplorer)
CREATE TABLE IF NOT EXISTS ADSMReportDomainDetails (
	REPORT_GENERATION_ID BIGINT,
	DOMAIN_NAME VARCHAR(500)
);

-- the technicians an assigning rule's trigger assigns; duplicates are removed once (removeDuplicateEntriesFromWFRuleAssignToData)
CREATE TABLE IF NOT EXISTS WFRuleAssignToData (
	UNIQUE_ID BIGSERIAL PRIMARY KEY,
	RULE_TRIGGER_DETAIL_ID BIGINT,
	LOGIN_ID BIGINT
);
