-- The group policy objects that the domain data sync keeps (ADSyncImpl, object class 7
-- groupPolicyContainer, base table ADSMGPODetails): the table, its attributes and the sync object
-- that reads them (flags as GPO_FLAGS, versionNumber as USER_VERSION and COMPUTER_VERSION, which
-- the reports split). And the per-domain object counts that the sync and DomainInfoUpdateTask drop
-- by DOMAIN_NAME and REPORT_ID (ADSMADObjectsCount).
CREATE TABLE IF NOT EXISTS ADSMGPODetails (
	UNIQUE_ID BIGINT PRIMARY KEY,
	OBJECT_GUID VARCHAR(100),
	DISTINGUISHED_NAME VARCHAR(1000),
	DOMAIN_NAME VARCHAR(255),
	DISPLAY_NAME VARCHAR(500),
	GPO_FLAGS VARCHAR(20),
	USER_VERSION VARCHAR(20),
	COMPUTER_VERSION VARCHAR(20),
	WHEN_CREATED BIGINT,
	WHEN_CHANGED BIGINT,
	IS_DELETED INTEGER DEFAULT 1
);
CREATE INDEX IF NOT EXISTS ADSMGPODetails_GUID_IDX ON ADSMGPODetails (OBJECT_GUID);
INSERT INTO ADSMAttributeDetails (ATTRIB_ID, OBJECT_ID, ATTRIB_LDAP_NAME, ATTRIB_COLUMN_NAME, TABLE_NAME, DATA_HANDLER_TYPE) VALUES
	(7001, 7, 'objectGUID', 'OBJECT_GUID', 'ADSMGPODetails', 1),
	(7002, 7, 'domainName', 'DOMAIN_NAME', 'ADSMGPODetails', 1),
	(7003, 7, 'distinguishedName', 'DISTINGUISHED_NAME', 'ADSMGPODetails', 1),
	(7004, 7, 'displayName', 'DISPLAY_NAME', 'ADSMGPODetails', 1),
	(7005, 7, 'flags', 'GPO_FLAGS', 'ADSMGPODetails', 1),
	(7006, 7, 'versionNumber', 'USER_VERSION', 'ADSMGPODetails', 1),
	(7007, 7, 'versionNumber', 'COMPUTER_VERSION', 'ADSMGPODetails', 1),
	(7008, 7, 'whenCreated', 'WHEN_CREATED', 'ADSMGPODetails', 1),
	(7009, 7, 'whenChanged', 'WHEN_CHANGED', 'ADSMGPODetails', 1),
	(7010, 7, 'isDeleted', 'IS_DELETED', 'ADSMGPODetails', 1)
ON CONFLICT DO NOTHING;
INSERT INTO ADSADSyncObjects (OBJECT_ID, OBJECT_TYPE, REPORT_TYPE, DATA_SYNC_ID, SEARCH_FILTER, SYNC_RETRIEVAL_METHOD) VALUES
	(1006, 'groupPolicyContainer', 'DOMAIN_DATA', 1, '(objectClass=groupPolicyContainer)', 'USN')
ON CONFLICT DO NOTHING;
INSERT INTO ADSADSyncObjAttributes (OBJECT_ID, ATTRIB_LDAP_NAME) VALUES
	(1006, 'objectGUID'), (1006, 'domainName'), (1006, 'isDeleted'), (1006, 'distinguishedName'), (1006, 'displayName'),
	(1006, 'flags'), (1006, 'versionNumber'), (1006, 'whenCreated'), (1006, 'whenChanged')
ON CONFLICT DO NOTHING;
CREATE TABLE IF NOT EXISTS ADSMADObjectsCount (
	DOMAIN_NAME VARCHAR(255),
	REPORT_ID INTEGER
);
