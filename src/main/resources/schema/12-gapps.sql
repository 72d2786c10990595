-- The Google Workspace users reports (56 all, 57 suspended, 68 deleted; GAppsUsersListener).
-- Named to run after 01-reports.sql and 08-directory.sql (files run in name order), whose tables it fills.
-- The listener reads the chosen account from CVCGAPPSAccountSelectData.GAPPS_ACCOUNT_ID; the
-- Google Workspace user object class and its attributes, whose ATTRIB_LDAP_NAME selects the value
-- taken from each Directory API user ("objectId" is the name the deleted-user clean-up reads).
ALTER TABLE CVCGAPPSAccountSelectData ADD COLUMN IF NOT EXISTS GAPPS_ACCOUNT_ID BIGINT;
INSERT INTO ADSMObjectClasses (OBJECT_ID, OBJECT_CLASS, BASE_TABLE, DISPLAY_NAME, START_RANGE, END_RANGE, NATIVE_MANDATORY_ATTRIBUTES, QUEUE_NAME) VALUES
	(30, 'gappsuser', 'GAppsUsers', 'admp.common.text.gapps_user', 30000, 30999, 'objectId', 'GAppsUserQueue')
	ON CONFLICT DO NOTHING;
CREATE TABLE IF NOT EXISTS GAppsUsers (
	OBJECT_ID VARCHAR(100) PRIMARY KEY,
	WAAD_DOMAIN_ID BIGINT,
	FULL_NAME VARCHAR(500),
	EMAIL VARCHAR(500),
	IS_SUSPENDED BOOLEAN,
	DELETION_TIME VARCHAR(100)
);
INSERT INTO ADSMAttributeDetails (ATTRIB_ID, OBJECT_ID, ATTRIB_LDAP_NAME, ATTRIB_COLUMN_NAME, TABLE_NAME, ATTRIB_DISPLAY_NAME) VALUES
	(30001, 30, 'objectId', 'OBJECT_ID', 'GAppsUsers', 'admp.reports.gapps.text.object_id'),
	(30002, 30, 'waadDomainId', 'WAAD_DOMAIN_ID', 'GAppsUsers', 'admp.reports.gapps.text.account'),
	(30003, 30, 'Full Name', 'FULL_NAME', 'GAppsUsers', 'admp.reports.gapps.text.full_name'),
	(30004, 30, 'mail', 'EMAIL', 'GAppsUsers', 'admp.reports.gapps.text.mail'),
	(30005, 30, 'isSuspended', 'IS_SUSPENDED', 'GAppsUsers', 'admp.reports.gapps.text.is_suspended'),
	(30006, 30, 'DeletionTime', 'DELETION_TIME', 'GAppsUsers', 'admp.reports.gapps.text.deletion_time')
	ON CONFLICT DO NOTHING;
INSERT INTO ADSMReportAttributes (REPORT_ID, ATTRIB_ID, PRIORITY, IS_DEFAULT_VIEW) VALUES
	(56, 30001, 1, TRUE), (56, 30002, 2, FALSE), (56, 30003, 3, TRUE), (56, 30004, 4, TRUE), (56, 30005, 5, TRUE),
	(57, 30001, 1, TRUE), (57, 30002, 2, FALSE), (57, 30003, 3, TRUE), (57, 30004, 4, TRUE), (57, 30005, 5, TRUE),
	(68, 30001, 1, TRUE), (68, 30002, 2, FALSE), (68, 30003, 3, TRUE), (68, 30004, 4, TRUE), (68, 30006, 5, TRUE)
	ON CONFLICT DO NOTHING;
