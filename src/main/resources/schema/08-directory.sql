-- The directory layer. The object classes that the sync keeps (ADSMObjectClasses), the
-- tables the sync fills with the directory's objects (ADSM*GeneralDetails, ADSMOUDetails) and their
-- attributes (ADSMAttributeDetails rows), the links of the linked attributes (members, managers)
-- and the unique ids of the synced objects, and the sync engine's own tables: the kinds of sync
-- with their product class (ADSADSyncSettings), the sync objects with their search filter and
-- attributes (ADSADSyncObjects, ADSADSyncObjAttributes) and each object's last sync per domain
-- (ADSADSynchronization).
CREATE TABLE IF NOT EXISTS ADSMObjectClasses (
	OBJECT_ID INTEGER PRIMARY KEY,
	OBJECT_CLASS VARCHAR(100) NOT NULL,
	BASE_TABLE VARCHAR(100),
	DISPLAY_NAME VARCHAR(255),
	MULTI_VALUE_TABLES VARCHAR(500),
	START_RANGE BIGINT,
	END_RANGE BIGINT,
	CUSTOM_ATTRIB_START_RANGE BIGINT,
	NATIVE_MANDATORY_ATTRIBUTES VARCHAR(500),
	QUEUE_NAME VARCHAR(100)
);
INSERT INTO ADSMObjectClasses (OBJECT_ID, OBJECT_CLASS, BASE_TABLE, DISPLAY_NAME, START_RANGE, END_RANGE, CUSTOM_ATTRIB_START_RANGE, NATIVE_MANDATORY_ATTRIBUTES, QUEUE_NAME) VALUES
	(1, 'user', 'ADSMUserGeneralDetails', 'admp.common.text.user', 1000, 1999, 1800, 'objectGUID,distinguishedName,objectSid,sAMAccountName,name', 'UserQueue'),
	(2, 'group', 'ADSMGroupGeneralDetails', 'admp.common.text.group', 2000, 2999, 2800, 'objectGUID,distinguishedName,objectSid,sAMAccountName,name', 'GroupQueue'),
	(3, 'computer', 'ADSMComputerGeneralDetails', 'admp.common.text.computer', 3000, 3999, 3800, 'objectGUID,distinguishedName,objectSid,sAMAccountName,name', 'ComputerQueue'),
	(4, 'contact', 'ADSMContactGeneralDetails', 'admp.common.text.contact', 4000, 4999, 4800, 'objectGUID,distinguishedName,name', 'ContactQueue'),
	(5, 'organizationalUnit', 'ADSMOUDetails', 'admp.common.text.ou', 5000, 5999, 5800, 'objectGUID,distinguishedName,name', 'OUQueue'),
	(6, 'rangedAttr', 'ADSMADUVHVsGuidMapping', 'admp.common.text.linked_attributes', NULL, NULL, NULL, 'objectGUID,distinguishedName', 'RangedAttrQueue'),
	(7, 'groupPolicyContainer', 'ADSMGPODetails', 'admp.common.text.gpo', 7000, 7999, NULL, 'objectGUID,distinguishedName,displayName', 'GPOQueue'),
	(8, 'foreignSecurityPrincipal', 'ADSMForeignSecurityPrincipals', 'admp.common.text.foreign_security_principal', NULL, NULL, NULL, 'objectGUID,distinguishedName,objectSid', 'FSPQueue'),
	(9, 'serviceAccount', 'ADSMServiceAccountGeneralDetails', 'admp.common.text.service_account', 9000, 9999, NULL, 'objectGUID,distinguishedName,objectSid,sAMAccountName', 'ServiceAccountQueue'),
	(17, 'securityACES', 'ADSMSearchResult', 'admp.common.text.permissions', NULL, NULL, NULL, 'objectGUID,distinguishedName,nTSecurityDescriptor', 'SecurityACEQueue'),
	(20, 'multiDC', NULL, 'admp.common.text.multi_dc', NULL, NULL, NULL, 'objectGUID', 'MultiDCQueue'),
	(41, 'attributeSchema', 'ADSMAttributeSchemaDetails', 'admp.common.text.attribute_schema', NULL, NULL, NULL, 'objectGUID,name', 'AttributeSchemaQueue')
ON CONFLICT DO NOTHING;
CREATE TABLE IF NOT EXISTS ADSMUserGeneralDetails (
	UNIQUE_ID BIGINT PRIMARY KEY,
	OBJECT_GUID VARCHAR(100),
	DISTINGUISHED_NAME VARCHAR(1000),
	DOMAIN_NAME VARCHAR(255),
	SAM_ACCOUNT_NAME VARCHAR(255),
	FULL_NAME VARCHAR(500),
	DISPLAY_NAME VARCHAR(500),
	FIRST_NAME VARCHAR(255),
	LAST_NAME VARCHAR(255),
	LOGON_NAME VARCHAR(500),
	EMAIL_ADDRESS VARCHAR(500),
	TITLE VARCHAR(255),
	DEPARTMENT VARCHAR(255),
	COMPANY VARCHAR(255),
	OFFICE VARCHAR(255),
	TELEPHONE_NUMBER VARCHAR(100),
	DESCRIPTION VARCHAR(1000),
	SID_STRING VARCHAR(255),
	OBJECT_CLASS VARCHAR(100),
	USER_ACCOUNT_CONTROL INTEGER,
	ACCOUNT_STATUS VARCHAR(255),
	LOCK_OUT_TIME BIGINT,
	ACCOUNT_EXPIRY_DATE BIGINT,
	PASSWORD_LAST_SET BIGINT,
	LAST_LOGON_TIMESTAMP BIGINT,
	MANAGER VARCHAR(500),
	MANAGER_DN VARCHAR(1000),
	PRIMARY_GROUP_ID VARCHAR(500),
	PASSWORD VARCHAR(500),
	OU_NAME VARCHAR(1000),
	OU_DN_NAME VARCHAR(1000),
	OU_UNIQUE_ID BIGINT,
	WHEN_CREATED BIGINT,
	WHEN_CHANGED BIGINT,
	IS_DELETED INTEGER DEFAULT 1
);
CREATE INDEX IF NOT EXISTS ADSMUserGeneralDetails_GUID_IDX ON ADSMUserGeneralDetails (OBJECT_GUID);
CREATE TABLE IF NOT EXISTS ADSMGroupGeneralDetails (
	UNIQUE_ID BIGINT PRIMARY KEY,
	OBJECT_GUID VARCHAR(100),
	DISTINGUISHED_NAME VARCHAR(1000),
	DOMAIN_NAME VARCHAR(255),
	GROUP_NAME VARCHAR(500),
	SAM_ACCOUNT_NAME VARCHAR(255),
	FULL_NAME VARCHAR(500),
	DESCRIPTION VARCHAR(1000),
	EMAIL_ADDRESS VARCHAR(500),
	SID_STRING VARCHAR(255),
	GROUPTYPE INTEGER,
	GROUP_TYPE VARCHAR(100),
	GROUP_SCOPE VARCHAR(100),
	OBJECT_CLASS VARCHAR(100),
	MANAGER VARCHAR(500),
	MANAGED_BY_DN VARCHAR(1000),
	OU_NAME VARCHAR(1000),
	OU_DN_NAME VARCHAR(1000),
	OU_UNIQUE_ID BIGINT,
	WHEN_CREATED BIGINT,
	WHEN_CHANGED BIGINT,
	IS_DELETED INTEGER DEFAULT 1
);
CREATE INDEX IF NOT EXISTS ADSMGroupGeneralDetails_GUID_IDX ON ADSMGroupGeneralDetails (OBJECT_GUID);
-- (ADSMComputerGeneralDetails, the computers' table, is created in 04-certification-fileservers-assistant-restapi.sql, which runs first.)
CREATE INDEX IF NOT EXISTS ADSMComputerGeneralDetails_GUID_IDX ON ADSMComputerGeneralDetails (OBJECT_GUID);
CREATE TABLE IF NOT EXISTS ADSMContactGeneralDetails (
	UNIQUE_ID BIGINT PRIMARY KEY,
	OBJECT_GUID VARCHAR(100),
	DISTINGUISHED_NAME VARCHAR(1000),
	DOMAIN_NAME VARCHAR(255),
	FULL_NAME VARCHAR(500),
	DISPLAY_NAME VARCHAR(500),
	FIRST_NAME VARCHAR(255),
	LAST_NAME VARCHAR(255),
	EMAIL_ADDRESS VARCHAR(500),
	COMPANY VARCHAR(255),
	TITLE VARCHAR(255),
	DEPARTMENT VARCHAR(255),
	MANAGER VARCHAR(500),
	MANAGER_DN VARCHAR(1000),
	OU_NAME VARCHAR(1000),
	OU_DN_NAME VARCHAR(1000),
	OU_UNIQUE_ID BIGINT,
	WHEN_CREATED BIGINT,
	WHEN_CHANGED BIGINT,
	IS_DELETED INTEGER DEFAULT 1
);
CREATE INDEX IF NOT EXISTS ADSMContactGeneralDetails_GUID_IDX ON ADSMContactGeneralDetails (OBJECT_GUID);
CREATE TABLE IF NOT EXISTS ADSMOUDetails (
	UNIQUE_ID BIGINT PRIMARY KEY,
	OBJECT_GUID VARCHAR(100),
	DISTINGUISHED_NAME VARCHAR(1000),
	DOMAIN_NAME VARCHAR(255),
	NAME VARCHAR(500),
	DESCRIPTION VARCHAR(1000),
	OBJECT_CLASS VARCHAR(100),
	GP_LINK TEXT,
	OU_DN_NAME VARCHAR(1000),
	WHEN_CREATED BIGINT,
	WHEN_CHANGED BIGINT,
	IS_DELETED INTEGER DEFAULT 1
);
CREATE INDEX IF NOT EXISTS ADSMOUDetails_GUID_IDX ON ADSMOUDetails (OBJECT_GUID);
CREATE TABLE IF NOT EXISTS ADSMADUVHVsGuidMapping (
	UNIQUE_ID BIGINT PRIMARY KEY,
	OBJECT_GUID VARCHAR(100),
	DISTINGUISHED_NAME VARCHAR(1000),
	OBJECT_TYPE_ID INTEGER,
	DOMAIN_NAME VARCHAR(255)
);
CREATE INDEX IF NOT EXISTS ADSMADUVHVsGuidMapping_GUID_IDX ON ADSMADUVHVsGuidMapping (OBJECT_GUID);
-- The links of the linked attributes: the object whose attribute lists them (front link, e.g. a
-- group) and each object listed (back link, e.g. a member); the members from domains that are not
-- configured by their DN (the groups held by other groups: ADSMNestedLinkedAttrMemberDetails,
-- 12-popuptables.sql).
CREATE TABLE IF NOT EXISTS ADSMLinkedAttrMemberDetails (
	FRONTLINK_OBJECT_ID BIGINT NOT NULL,
	BACKLINK_OBJECT_ID BIGINT NOT NULL,
	BACKLINK_OBJECT_TYPE_ID INTEGER,
	IS_PRIMARY_GROUP_LINK INTEGER DEFAULT 0,
	PRIMARY KEY (FRONTLINK_OBJECT_ID, BACKLINK_OBJECT_ID)
);
CREATE INDEX IF NOT EXISTS ADSMLinkedAttrMemberDetails_BACK_IDX ON ADSMLinkedAttrMemberDetails (BACKLINK_OBJECT_ID);
CREATE TABLE IF NOT EXISTS ADSMLinkedAttrManagerDetails (
	FRONTLINK_OBJECT_ID BIGINT NOT NULL,
	BACKLINK_OBJECT_ID BIGINT NOT NULL,
	BACKLINK_OBJECT_TYPE_ID INTEGER,
	IS_PRIMARY_GROUP_LINK INTEGER DEFAULT 0,
	PRIMARY KEY (FRONTLINK_OBJECT_ID, BACKLINK_OBJECT_ID)
);
CREATE TABLE IF NOT EXISTS ADSMLinkedAttrManagedByDetails (
	FRONTLINK_OBJECT_ID BIGINT NOT NULL,
	BACKLINK_OBJECT_ID BIGINT NOT NULL,
	BACKLINK_OBJECT_TYPE_ID INTEGER,
	IS_PRIMARY_GROUP_LINK INTEGER DEFAULT 0,
	PRIMARY KEY (FRONTLINK_OBJECT_ID, BACKLINK_OBJECT_ID)
);
CREATE TABLE IF NOT EXISTS ADSMLinkedAttrCrossDomainDetails (
	FRONTLINK_OBJECT_ID BIGINT NOT NULL,
	BACKLINK_OBJECT_DN VARCHAR(1000) NOT NULL,
	PRIMARY KEY (FRONTLINK_OBJECT_ID, BACKLINK_OBJECT_DN)
);
-- The templates of the temporary tables of a linked attribute sync: the links to delete (either
-- end may be null: every link of that end), the cross-domain links to delete, the links whose
-- primary group flag changes.
CREATE TABLE IF NOT EXISTS ADSMLinkedAttributesDeleteInfo (
	FRONTLINK_OBJECT_ID BIGINT,
	BACKLINK_OBJECT_ID BIGINT
);
CREATE TABLE IF NOT EXISTS ADSMCrossDomainAttrsDeleteInfo (
	FRONTLINK_OBJECT_ID BIGINT,
	BACKLINK_OBJECT_DN VARCHAR(1000)
);
CREATE TABLE IF NOT EXISTS ADSMLinkedAttrUpdateInfo (
	FRONTLINK_OBJECT_ID BIGINT,
	BACKLINK_OBJECT_ID BIGINT,
	BACKLINK_OBJECT_TYPE_ID INTEGER,
	IS_PRIMARY_GROUP_LINK INTEGER DEFAULT 0
);
-- The objects that a sync found moved or renamed, until their new DN reaches the values kept by DN.
CREATE TABLE IF NOT EXISTS ADSMUpdatedDNObjectDetails (
	OBJECT_GUID VARCHAR(100) NOT NULL,
	OLD_DN VARCHAR(1000),
	NEW_DN VARCHAR(1000),
	OBJECT_TYPE_ID INTEGER,
	DOMAIN_NAME VARCHAR(255),
	UPDATED_TIME BIGINT
);
-- The Exchange data of the domain sync: the offline address books, the mailboxes (as
-- MailBoxObjectListener writes them) and the mailbox exports made when accounts are deprovisioned.
CREATE TABLE IF NOT EXISTS ADSMExchangeOfflineAddressLists (
	DOMAIN_NAME VARCHAR(255),
	NAME VARCHAR(500),
	DISTINGUISHED_NAME VARCHAR(1000),
	SERVER_DN VARCHAR(1000),
	IS_DEFAULT BOOLEAN DEFAULT FALSE
);
CREATE TABLE IF NOT EXISTS ADSMMailBoxObjects (
	DOMAIN_NAME VARCHAR(255),
	NAME VARCHAR(500),
	DISTINGUISHED_NAME VARCHAR(1000),
	OU_DN_NAME VARCHAR(1000),
	LOGON_NAME VARCHAR(500),
	SAM_ACCOUNT_NAME VARCHAR(255),
	EMAIL_ADDRESS VARCHAR(500),
	OBJECT_CLASS VARCHAR(100),
	HOME_MDB VARCHAR(1000),
	OBJECT_GUID VARCHAR(100),
	RECIPIENT_TYPE VARCHAR(100),
	CANONICAL_NAME VARCHAR(1000),
	LEGACY_EXCHANGE_DN VARCHAR(1000),
	MAIL_SERVER VARCHAR(255),
	FOLDER VARCHAR(1000),
	OU_NAME VARCHAR(1000)
);
CREATE TABLE IF NOT EXISTS ADSMMailboxExportRequests (
	REQUEST_ID BIGSERIAL PRIMARY KEY,
	DOMAIN_NAME VARCHAR(255),
	MAILBOX_DN VARCHAR(1000),
	MAILBOX_NAME VARCHAR(500),
	FILE_PATH VARCHAR(1000),
	EXCHANGE_SERVER VARCHAR(255),
	STATUS VARCHAR(100),
	REQUESTED_TIME BIGINT,
	LOGIN_ID BIGINT
);
-- The attributes that the sync writes to those tables.
INSERT INTO ADSMAttributeDetails (ATTRIB_ID, OBJECT_ID, ATTRIB_LDAP_NAME, ATTRIB_COLUMN_NAME, TABLE_NAME, DATA_HANDLER_TYPE) VALUES
	(1001, 1, 'objectGUID', 'OBJECT_GUID', 'ADSMUserGeneralDetails', 1),
	(1002, 1, 'domainName', 'DOMAIN_NAME', 'ADSMUserGeneralDetails', 1),
	(1003, 1, 'isDeleted', 'IS_DELETED', 'ADSMUserGeneralDetails', 1),
	(1004, 1, 'distinguishedName', 'DISTINGUISHED_NAME', 'ADSMUserGeneralDetails', 1),
	(1006, 1, 'name', 'FULL_NAME', 'ADSMUserGeneralDetails', 1),
	(1007, 1, 'givenName', 'FIRST_NAME', 'ADSMUserGeneralDetails', 1),
	(1008, 1, 'sn', 'LAST_NAME', 'ADSMUserGeneralDetails', 1),
	(1009, 1, 'displayName', 'DISPLAY_NAME', 'ADSMUserGeneralDetails', 1),
	(1010, 1, 'sAMAccountName', 'SAM_ACCOUNT_NAME', 'ADSMUserGeneralDetails', 1),
	(1011, 1, 'userPrincipalName', 'LOGON_NAME', 'ADSMUserGeneralDetails', 1),
	(1012, 1, 'mail', 'EMAIL_ADDRESS', 'ADSMUserGeneralDetails', 1),
	(1013, 1, 'title', 'TITLE', 'ADSMUserGeneralDetails', 1),
	(1014, 1, 'department', 'DEPARTMENT', 'ADSMUserGeneralDetails', 1),
	(1015, 1, 'company', 'COMPANY', 'ADSMUserGeneralDetails', 1),
	(1016, 1, 'physicalDeliveryOfficeName', 'OFFICE', 'ADSMUserGeneralDetails', 1),
	(1017, 1, 'telephoneNumber', 'TELEPHONE_NUMBER', 'ADSMUserGeneralDetails', 1),
	(1018, 1, 'description', 'DESCRIPTION', 'ADSMUserGeneralDetails', 1),
	(1019, 1, 'userAccountControl', 'USER_ACCOUNT_CONTROL', 'ADSMUserGeneralDetails', 1),
	(1020, 1, 'userAccountControl', 'ACCOUNT_STATUS', 'ADSMUserGeneralDetails', 1),
	(1021, 1, 'lockoutTime', 'LOCK_OUT_TIME', 'ADSMUserGeneralDetails', 1),
	(1022, 1, 'accountExpires', 'ACCOUNT_EXPIRY_DATE', 'ADSMUserGeneralDetails', 1),
	(1031, 1, 'pwdLastSet', 'PASSWORD_LAST_SET', 'ADSMUserGeneralDetails', 1),
	(1024, 1, 'lastLogonTimestamp', 'LAST_LOGON_TIMESTAMP', 'ADSMUserGeneralDetails', 1),
	(1025, 1, 'whenCreated', 'WHEN_CREATED', 'ADSMUserGeneralDetails', 1),
	(1026, 1, 'whenChanged', 'WHEN_CHANGED', 'ADSMUserGeneralDetails', 1),
	(1027, 1, 'distinguishedName', 'OU_NAME', 'ADSMUserGeneralDetails', 1),
	(1028, 1, 'distinguishedName', 'OU_DN_NAME', 'ADSMUserGeneralDetails', 1),
	(1029, 1, 'distinguishedName', 'OU_UNIQUE_ID', 'ADSMUserGeneralDetails', 1),
	(1030, 1, 'objectClass', 'OBJECT_CLASS', 'ADSMUserGeneralDetails', 1),
	(1144, 1, 'objectSid', 'SID_STRING', 'ADSMUserGeneralDetails', 1),
	(2001, 2, 'objectGUID', 'OBJECT_GUID', 'ADSMGroupGeneralDetails', 1),
	(2002, 2, 'domainName', 'DOMAIN_NAME', 'ADSMGroupGeneralDetails', 1),
	(2043, 2, 'name', 'GROUP_NAME', 'ADSMGroupGeneralDetails', 1),
	(2003, 2, 'distinguishedName', 'DISTINGUISHED_NAME', 'ADSMGroupGeneralDetails', 1),
	(2005, 2, 'sAMAccountName', 'SAM_ACCOUNT_NAME', 'ADSMGroupGeneralDetails', 1),
	(2006, 2, 'description', 'DESCRIPTION', 'ADSMGroupGeneralDetails', 1),
	(2007, 2, 'mail', 'EMAIL_ADDRESS', 'ADSMGroupGeneralDetails', 1),
	(2008, 2, 'objectSid', 'SID_STRING', 'ADSMGroupGeneralDetails', 1),
	(2009, 2, 'groupType', 'GROUPTYPE', 'ADSMGroupGeneralDetails', 1),
	(2010, 2, 'groupType', 'GROUP_TYPE', 'ADSMGroupGeneralDetails', 1),
	(2012, 2, 'groupType', 'GROUP_SCOPE', 'ADSMGroupGeneralDetails', 1),
	(2013, 2, 'distinguishedName', 'OU_NAME', 'ADSMGroupGeneralDetails', 1),
	(2014, 2, 'distinguishedName', 'OU_DN_NAME', 'ADSMGroupGeneralDetails', 1),
	(2015, 2, 'distinguishedName', 'OU_UNIQUE_ID', 'ADSMGroupGeneralDetails', 1),
	(2016, 2, 'objectClass', 'OBJECT_CLASS', 'ADSMGroupGeneralDetails', 1),
	(2017, 2, 'whenCreated', 'WHEN_CREATED', 'ADSMGroupGeneralDetails', 1),
	(2018, 2, 'whenChanged', 'WHEN_CHANGED', 'ADSMGroupGeneralDetails', 1),
	(2019, 2, 'isDeleted', 'IS_DELETED', 'ADSMGroupGeneralDetails', 1),
	(2020, 2, 'displayName', 'FULL_NAME', 'ADSMGroupGeneralDetails', 1),
	(3003, 3, 'objectGUID', 'OBJECT_GUID', 'ADSMComputerGeneralDetails', 1),
	(3002, 3, 'domainName', 'DOMAIN_NAME', 'ADSMComputerGeneralDetails', 1),
	(3001, 3, 'name', 'COMPUTER_NAME', 'ADSMComputerGeneralDetails', 1),
	(3020, 3, 'distinguishedName', 'DISTINGUISHED_NAME', 'ADSMComputerGeneralDetails', 1),
	(3005, 3, 'sAMAccountName', 'SAM_ACCOUNT_NAME', 'ADSMComputerGeneralDetails', 1),
	(3006, 3, 'dNSHostName', 'DNS_HOST_NAME', 'ADSMComputerGeneralDetails', 1),
	(3007, 3, 'operatingSystem', 'OPERATING_SYSTEM', 'ADSMComputerGeneralDetails', 1),
	(3008, 3, 'operatingSystemVersion', 'OS_VERSION', 'ADSMComputerGeneralDetails', 1),
	(3009, 3, 'description', 'DESCRIPTION', 'ADSMComputerGeneralDetails', 1),
	(3018, 3, 'objectSid', 'SID_STRING', 'ADSMComputerGeneralDetails', 1),
	(3011, 3, 'userAccountControl', 'USER_ACCOUNT_CONTROL', 'ADSMComputerGeneralDetails', 1),
	(3012, 3, 'userAccountControl', 'COMPUTER_STATUS', 'ADSMComputerGeneralDetails', 1),
	(3013, 3, 'lastLogonTimestamp', 'LAST_LOGON_TIMESTAMP', 'ADSMComputerGeneralDetails', 1),
	(3014, 3, 'pwdLastSet', 'PASSWORD_LAST_SET', 'ADSMComputerGeneralDetails', 1),
	(3015, 3, 'whenCreated', 'WHEN_CREATED', 'ADSMComputerGeneralDetails', 1),
	(3016, 3, 'whenChanged', 'WHEN_CHANGED', 'ADSMComputerGeneralDetails', 1),
	(3017, 3, 'distinguishedName', 'OU_NAME', 'ADSMComputerGeneralDetails', 1),
	(3022, 3, 'distinguishedName', 'OU_DN_NAME', 'ADSMComputerGeneralDetails', 1),
	(3019, 3, 'distinguishedName', 'OU_UNIQUE_ID', 'ADSMComputerGeneralDetails', 1),
	(3021, 3, 'isDeleted', 'IS_DELETED', 'ADSMComputerGeneralDetails', 1),
	(4001, 4, 'objectGUID', 'OBJECT_GUID', 'ADSMContactGeneralDetails', 1),
	(4002, 4, 'domainName', 'DOMAIN_NAME', 'ADSMContactGeneralDetails', 1),
	(4003, 4, 'name', 'FULL_NAME', 'ADSMContactGeneralDetails', 1),
	(4004, 4, 'distinguishedName', 'DISTINGUISHED_NAME', 'ADSMContactGeneralDetails', 1),
	(4005, 4, 'displayName', 'DISPLAY_NAME', 'ADSMContactGeneralDetails', 1),
	(4006, 4, 'givenName', 'FIRST_NAME', 'ADSMContactGeneralDetails', 1),
	(4007, 4, 'sn', 'LAST_NAME', 'ADSMContactGeneralDetails', 1),
	(4008, 4, 'mail', 'EMAIL_ADDRESS', 'ADSMContactGeneralDetails', 1),
	(4009, 4, 'company', 'COMPANY', 'ADSMContactGeneralDetails', 1),
	(4010, 4, 'title', 'TITLE', 'ADSMContactGeneralDetails', 1),
	(4011, 4, 'department', 'DEPARTMENT', 'ADSMContactGeneralDetails', 1),
	(4012, 4, 'whenCreated', 'WHEN_CREATED', 'ADSMContactGeneralDetails', 1),
	(4013, 4, 'whenChanged', 'WHEN_CHANGED', 'ADSMContactGeneralDetails', 1),
	(4014, 4, 'distinguishedName', 'OU_NAME', 'ADSMContactGeneralDetails', 1),
	(4015, 4, 'distinguishedName', 'OU_DN_NAME', 'ADSMContactGeneralDetails', 1),
	(4016, 4, 'distinguishedName', 'OU_UNIQUE_ID', 'ADSMContactGeneralDetails', 1),
	(4017, 4, 'isDeleted', 'IS_DELETED', 'ADSMContactGeneralDetails', 1),
	(5001, 5, 'objectGUID', 'OBJECT_GUID', 'ADSMOUDetails', 1),
	(5002, 5, 'domainName', 'DOMAIN_NAME', 'ADSMOUDetails', 1),
	(5003, 5, 'name', 'NAME', 'ADSMOUDetails', 1),
	(5004, 5, 'distinguishedName', 'DISTINGUISHED_NAME', 'ADSMOUDetails', 1),
	(5005, 5, 'description', 'DESCRIPTION', 'ADSMOUDetails', 1),
	(5006, 5, 'gPLink', 'GP_LINK', 'ADSMOUDetails', 1),
	(5007, 5, 'whenCreated', 'WHEN_CREATED', 'ADSMOUDetails', 1),
	(5008, 5, 'whenChanged', 'WHEN_CHANGED', 'ADSMOUDetails', 1),
	(5009, 5, 'distinguishedName', 'OU_DN_NAME', 'ADSMOUDetails', 1),
	(5010, 5, 'isDeleted', 'IS_DELETED', 'ADSMOUDetails', 1),
	(41001, 41, 'name', 'ATTRIBUTE_NAME', 'ADSMAttributeSchemaDetails', 1),
	(41002, 41, 'attributeSyntax', 'DATA_TYPE', 'ADSMAttributeSchemaDetails', 1),
	(41003, 41, 'isDefunct', 'IS_DEFUNCT', 'ADSMAttributeSchemaDetails', 1),
	(41004, 41, 'systemFlags', 'SYSTEM_FLAGS', 'ADSMAttributeSchemaDetails', 1),
	(41005, 41, 'objectGUID', 'OBJECT_GUID', 'ADSMAttributeSchemaDetails', 1),
	(41006, 41, 'distinguishedName', 'DISTINGUISHED_NAME', 'ADSMAttributeSchemaDetails', 1)
ON CONFLICT DO NOTHING;
-- The multi-valued attributes (RELATIONAL_TYPE 1) that the link tables hold: a group's members, the
-- groups an object is in, and the groups it is in through other groups.
INSERT INTO ADSMAttributeDetails (ATTRIB_ID, OBJECT_ID, ATTRIB_LDAP_NAME, ATTRIB_COLUMN_NAME, TABLE_NAME, DATA_HANDLER_TYPE, RELATIONAL_TYPE) VALUES
	(2011, 2, 'member', 'MEMBERS', 'ADSMGroupGeneralDetails', 1, 1),
	(1160, 1, 'memberOf', 'MEMBER_OF', 'ADSMUserGeneralDetails', 1, 1),
	(2060, 2, 'memberOf', 'MEMBER_OF', 'ADSMGroupGeneralDetails', 1, 1),
	(3060, 3, 'memberOf', 'MEMBER_OF', 'ADSMComputerGeneralDetails', 1, 1),
	(4060, 4, 'memberOf', 'MEMBER_OF', 'ADSMContactGeneralDetails', 1, 1),
	(1161, 1, 'memberOf', 'NESTED_MEMBER_OF', 'ADSMUserGeneralDetails', 1, 1),
	(2061, 2, 'memberOf', 'NESTED_MEMBER_OF', 'ADSMGroupGeneralDetails', 1, 1)
ON CONFLICT DO NOTHING;
CREATE TABLE IF NOT EXISTS ADSADSyncSettings (
	DATA_SYNC_ID INTEGER PRIMARY KEY,
	SYNC_NAME VARCHAR(100),
	CLASS_NAME VARCHAR(255) NOT NULL,
	FULL_SYNC_INTERVAL BIGINT
);
INSERT INTO ADSADSyncSettings (DATA_SYNC_ID, SYNC_NAME, CLASS_NAME, FULL_SYNC_INTERVAL) VALUES
	(1, 'Domain data', 'com.adventnet.sym.adsm.common.server.adsync.ADSyncImpl', 86400000),
	(2, 'Report attributes', 'com.adventnet.sym.adsm.common.server.adsync.ADReportBaseSyncImpl', 604800000),
	(3, 'Multiple domain controllers', 'com.adventnet.sym.adsm.common.server.adsync.ADMultiDCSyncImpl', 604800000)
ON CONFLICT DO NOTHING;
CREATE TABLE IF NOT EXISTS ADSADSyncObjects (
	OBJECT_ID BIGSERIAL PRIMARY KEY,
	OBJECT_TYPE VARCHAR(255) NOT NULL UNIQUE,
	REPORT_TYPE VARCHAR(100),
	DATA_SYNC_ID INTEGER,
	SEARCH_FILTER VARCHAR(2000),
	SYNC_RETRIEVAL_METHOD VARCHAR(20)
);
CREATE TABLE IF NOT EXISTS ADSADSyncObjAttributes (
	OBJECT_ID BIGINT NOT NULL,
	ATTRIB_LDAP_NAME VARCHAR(255) NOT NULL,
	PRIMARY KEY (OBJECT_ID, ATTRIB_LDAP_NAME)
);
CREATE TABLE IF NOT EXISTS ADSADSynchronization (
	OBJECT_ID BIGINT NOT NULL,
	DOMAIN_NAME VARCHAR(255) NOT NULL,
	DATA_SYNC_ID INTEGER,
	HIGHEST_USN BIGINT,
	FULL_REFRESHED_TIME BIGINT,
	LAST_REFRESHED_TIME BIGINT,
	PRIMARY KEY (OBJECT_ID, DOMAIN_NAME)
);
-- The sync objects: report sync (2) per report type (the attribute schema's under the name the
-- refresh of the custom attribute popup asks for), domain data sync (1), multi-DC sync (3). The
-- primary group links of users and computers are synced with the group members, after them (a full
-- sync of the members recreates the domain's links).
DELETE FROM ADSADSynchronization WHERE OBJECT_ID = 103;
DELETE FROM ADSADSyncObjAttributes WHERE OBJECT_ID = 103;
DELETE FROM ADSADSyncObjects WHERE OBJECT_ID = 103;
INSERT INTO ADSADSyncObjects (OBJECT_ID, OBJECT_TYPE, REPORT_TYPE, DATA_SYNC_ID, SEARCH_FILTER, SYNC_RETRIEVAL_METHOD) VALUES
	(101, 'user_report_general_attributes', 'USER_REPORTS', 2, '(&(objectCategory=person)(objectClass=user))', 'USN'),
	(102, 'user_report_managerAttr', 'USER_REPORTS', 2, '(&(objectCategory=person)(objectClass=user))', 'USN'),
	(201, 'group_report_general_attributes', 'GROUP_REPORTS', 2, '(objectClass=group)', 'USN'),
	(202, 'group_report_member_rangedAttr', 'GROUP_REPORTS', 2, '(objectClass=group)', 'USN'),
	(203, 'group_report_managedByAttr', 'GROUP_REPORTS', 2, '(objectClass=group)', 'USN'),
	(204, 'group_report_primaryGroupID_rangedAttr', 'GROUP_REPORTS', 2, '(|(&(objectCategory=person)(objectClass=user))(objectCategory=computer))', 'USN'),
	(301, 'computer_report_general_attributes', 'COMPUTER_REPORTS', 2, '(objectCategory=computer)', 'USN'),
	(401, 'contact_report_general_attributes', 'CONTACT_REPORTS', 2, '(&(objectCategory=person)(objectClass=contact))', 'USN'),
	(501, 'organizationalUnit_report_general_attributes', 'OU_REPORTS', 2, '(objectClass=organizationalUnit)', 'USN'),
	(601, 'attributeSchema', 'attributeschema', 2, '(objectClass=attributeSchema)', 'USN'),
	(1001, 'user', 'DOMAIN_DATA', 1, '(&(objectCategory=person)(objectClass=user))', 'USN'),
	(1002, 'group', 'DOMAIN_DATA', 1, '(objectClass=group)', 'USN'),
	(1003, 'computer', 'DOMAIN_DATA', 1, '(objectCategory=computer)', 'USN'),
	(1004, 'contact', 'DOMAIN_DATA', 1, '(&(objectCategory=person)(objectClass=contact))', 'USN'),
	(1005, 'organizationalUnit', 'DOMAIN_DATA', 1, '(objectClass=organizationalUnit)', 'USN'),
	(2001, 'user_report_mdc', 'USER_REPORTS', 3, '(&(objectCategory=person)(objectClass=user))', NULL),
	(2002, 'computer_report_mdc', 'COMPUTER_REPORTS', 3, '(objectCategory=computer)', NULL)
ON CONFLICT DO NOTHING;
SELECT setval(pg_get_serial_sequence('ADSADSyncObjects', 'object_id'), GREATEST((SELECT MAX(OBJECT_ID) FROM ADSADSyncObjects), 10000));
INSERT INTO ADSADSyncObjAttributes (OBJECT_ID, ATTRIB_LDAP_NAME) VALUES
	(101, 'objectGUID'),
	(101, 'domainName'),
	(101, 'isDeleted'),
	(101, 'distinguishedName'),
	(101, 'name'),
	(101, 'givenName'),
	(101, 'sn'),
	(101, 'displayName'),
	(101, 'sAMAccountName'),
	(101, 'userPrincipalName'),
	(101, 'mail'),
	(101, 'title'),
	(101, 'department'),
	(101, 'company'),
	(101, 'physicalDeliveryOfficeName'),
	(101, 'telephoneNumber'),
	(101, 'description'),
	(101, 'userAccountControl'),
	(101, 'lockoutTime'),
	(101, 'accountExpires'),
	(101, 'pwdLastSet'),
	(101, 'lastLogonTimestamp'),
	(101, 'whenCreated'),
	(101, 'whenChanged'),
	(101, 'objectClass'),
	(101, 'objectSid'),
	(102, 'manager'),
	(201, 'objectGUID'),
	(201, 'domainName'),
	(201, 'name'),
	(201, 'distinguishedName'),
	(201, 'sAMAccountName'),
	(201, 'description'),
	(201, 'mail'),
	(201, 'objectSid'),
	(201, 'groupType'),
	(201, 'objectClass'),
	(201, 'whenCreated'),
	(201, 'whenChanged'),
	(201, 'isDeleted'),
	(201, 'displayName'),
	(202, 'member'),
	(203, 'managedBy'),
	(204, 'primaryGroupID'),
	(301, 'objectGUID'),
	(301, 'domainName'),
	(301, 'name'),
	(301, 'distinguishedName'),
	(301, 'sAMAccountName'),
	(301, 'dNSHostName'),
	(301, 'operatingSystem'),
	(301, 'operatingSystemVersion'),
	(301, 'description'),
	(301, 'objectSid'),
	(301, 'userAccountControl'),
	(301, 'lastLogonTimestamp'),
	(301, 'pwdLastSet'),
	(301, 'whenCreated'),
	(301, 'whenChanged'),
	(301, 'isDeleted'),
	(401, 'objectGUID'),
	(401, 'domainName'),
	(401, 'name'),
	(401, 'distinguishedName'),
	(401, 'displayName'),
	(401, 'givenName'),
	(401, 'sn'),
	(401, 'mail'),
	(401, 'company'),
	(401, 'title'),
	(401, 'department'),
	(401, 'whenCreated'),
	(401, 'whenChanged'),
	(401, 'isDeleted'),
	(501, 'objectGUID'),
	(501, 'domainName'),
	(501, 'name'),
	(501, 'distinguishedName'),
	(501, 'description'),
	(501, 'gPLink'),
	(501, 'whenCreated'),
	(501, 'whenChanged'),
	(501, 'isDeleted'),
	(601, 'name'),
	(601, 'attributeSyntax'),
	(601, 'isSingleValued'),
	(601, 'isDefunct'),
	(601, 'systemFlags'),
	(601, 'distinguishedName'),
	(1001, 'objectGUID'),
	(1001, 'domainName'),
	(1001, 'isDeleted'),
	(1001, 'distinguishedName'),
	(1001, 'name'),
	(1001, 'givenName'),
	(1001, 'sn'),
	(1001, 'displayName'),
	(1001, 'sAMAccountName'),
	(1001, 'userPrincipalName'),
	(1001, 'mail'),
	(1001, 'title'),
	(1001, 'department'),
	(1001, 'company'),
	(1001, 'physicalDeliveryOfficeName'),
	(1001, 'telephoneNumber'),
	(1001, 'description'),
	(1001, 'userAccountControl'),
	(1001, 'lockoutTime'),
	(1001, 'accountExpires'),
	(1001, 'pwdLastSet'),
	(1001, 'lastLogonTimestamp'),
	(1001, 'whenCreated'),
	(1001, 'whenChanged'),
	(1001, 'objectClass'),
	(1001, 'objectSid'),
	(1002, 'objectGUID'),
	(1002, 'domainName'),
	(1002, 'name'),
	(1002, 'distinguishedName'),
	(1002, 'sAMAccountName'),
	(1002, 'description'),
	(1002, 'mail'),
	(1002, 'objectSid'),
	(1002, 'groupType'),
	(1002, 'objectClass'),
	(1002, 'whenCreated'),
	(1002, 'whenChanged'),
	(1002, 'isDeleted'),
	(1002, 'displayName'),
	(1003, 'objectGUID'),
	(1003, 'domainName'),
	(1003, 'name'),
	(1003, 'distinguishedName'),
	(1003, 'sAMAccountName'),
	(1003, 'dNSHostName'),
	(1003, 'operatingSystem'),
	(1003, 'operatingSystemVersion'),
	(1003, 'description'),
	(1003, 'objectSid'),
	(1003, 'userAccountControl'),
	(1003, 'lastLogonTimestamp'),
	(1003, 'pwdLastSet'),
	(1003, 'whenCreated'),
	(1003, 'whenChanged'),
	(1003, 'isDeleted'),
	(1004, 'objectGUID'),
	(1004, 'domainName'),
	(1004, 'name'),
	(1004, 'distinguishedName'),
	(1004, 'displayName'),
	(1004, 'givenName'),
	(1004, 'sn'),
	(1004, 'mail'),
	(1004, 'company'),
	(1004, 'title'),
	(1004, 'department'),
	(1004, 'whenCreated'),
	(1004, 'whenChanged'),
	(1004, 'isDeleted'),
	(1005, 'objectGUID'),
	(1005, 'domainName'),
	(1005, 'name'),
	(1005, 'distinguishedName'),
	(1005, 'description'),
	(1005, 'gPLink'),
	(1005, 'whenCreated'),
	(1005, 'whenChanged'),
	(1005, 'isDeleted'),
	(2001, 'lastLogon'),
	(2001, 'logonCount'),
	(2001, 'badPwdCount'),
	(2001, 'badPasswordTime'),
	(2001, 'lastLogoff'),
	(2002, 'lastLogon'),
	(2002, 'logonCount'),
	(2002, 'badPwdCount'),
	(2002, 'badPasswordTime'),
	(2002, 'lastLogoff')
ON CONFLICT DO NOTHING;
-- Directory data read after each domain sync: WMI filters, communications server pools and servers,
-- and the match of AD users to Google Workspace users.
CREATE TABLE IF NOT EXISTS ADSMWMIFilters (
	DOMAIN_NAME VARCHAR(255) NOT NULL,
	FILTER_ID VARCHAR(100) NOT NULL,
	FILTER_NAME VARCHAR(255),
	DESCRIPTION VARCHAR(1000),
	QUERY TEXT,
	DISTINGUISHED_NAME VARCHAR(1000),
	PRIMARY KEY (DOMAIN_NAME, FILTER_ID)
);
CREATE TABLE IF NOT EXISTS ADSMLCSServers (
	DOMAIN_NAME VARCHAR(255) NOT NULL,
	SERVER_DN VARCHAR(1000) NOT NULL,
	SERVER_NAME VARCHAR(255),
	FQDN VARCHAR(255),
	DISPLAY_NAME VARCHAR(255),
	VERSION VARCHAR(50),
	PRIMARY KEY (DOMAIN_NAME, SERVER_DN)
);
CREATE TABLE IF NOT EXISTS ADSMLyncServers (
	DOMAIN_NAME VARCHAR(255) NOT NULL,
	SERVER_DN VARCHAR(1000) NOT NULL,
	FQDN VARCHAR(255),
	ROLE VARCHAR(255),
	VERSION VARCHAR(50),
	PRIMARY KEY (DOMAIN_NAME, SERVER_DN)
);
CREATE TABLE IF NOT EXISTS IAMObjectIds (
	OBJECT_GUID VARCHAR(100) NOT NULL,
	WAAD_DOMAIN_ID BIGINT NOT NULL,
	DOMAIN_NAME VARCHAR(255),
	GAPPS_OBJECT_ID VARCHAR(255),
	GAPPS_EMAIL VARCHAR(500),
	PRIMARY KEY (OBJECT_GUID, WAAD_DOMAIN_ID)
);
-- The replication connections of a domain's forest (ReplicationUtil, after each domain sync): the
-- domain controller that pulls, its site, and the controller it pulls from.
CREATE TABLE IF NOT EXISTS ADSMReplicationConnections (
	DOMAIN_NAME VARCHAR(255) NOT NULL,
	CONNECTION_DN VARCHAR(1000) NOT NULL,
	SERVER_NAME VARCHAR(255),
	SITE_NAME VARCHAR(255),
	FROM_SERVER_NAME VARCHAR(255),
	IS_ENABLED BOOLEAN,
	PRIMARY KEY (DOMAIN_NAME, CONNECTION_DN)
);
-- ManagerSyncImpl reads the manager links with a UNIQUE_ID of their own.
ALTER TABLE ADSMLinkedAttrManagerDetails ADD COLUMN IF NOT EXISTS UNIQUE_ID BIGSERIAL;
-- The attributes each domain controller keeps on its own (not replicated), read from every
-- controller by the multi-DC sync and merged into the user and computer tables (the latest logon
-- and bad password times, the sums of the counts); the multi-DC sync's attributes of users (-15)
-- and computers (-201). They start at 0, which the merge compares with and adds to.
ALTER TABLE ADSMUserGeneralDetails ADD COLUMN IF NOT EXISTS LAST_LOGON_TIME BIGINT DEFAULT 0;
ALTER TABLE ADSMUserGeneralDetails ADD COLUMN IF NOT EXISTS LOGON_COUNT INTEGER DEFAULT 0;
ALTER TABLE ADSMUserGeneralDetails ADD COLUMN IF NOT EXISTS BAD_PASSWORD_COUNT INTEGER DEFAULT 0;
ALTER TABLE ADSMUserGeneralDetails ADD COLUMN IF NOT EXISTS BAD_PASSWORD_TIME BIGINT DEFAULT 0;
ALTER TABLE ADSMUserGeneralDetails ADD COLUMN IF NOT EXISTS LAST_LOGOFF_TIME BIGINT DEFAULT 0;
ALTER TABLE ADSMComputerGeneralDetails ADD COLUMN IF NOT EXISTS LAST_LOGON_TIME BIGINT DEFAULT 0;
ALTER TABLE ADSMComputerGeneralDetails ADD COLUMN IF NOT EXISTS LOGON_COUNT INTEGER DEFAULT 0;
ALTER TABLE ADSMComputerGeneralDetails ADD COLUMN IF NOT EXISTS BAD_PASSWORD_COUNT INTEGER DEFAULT 0;
ALTER TABLE ADSMComputerGeneralDetails ADD COLUMN IF NOT EXISTS BAD_PASSWORD_TIME BIGINT DEFAULT 0;
ALTER TABLE ADSMComputerGeneralDetails ADD COLUMN IF NOT EXISTS LAST_LOGOFF_TIME BIGINT DEFAULT 0;
INSERT INTO ADSMAttributeDetails (ATTRIB_ID, OBJECT_ID, ATTRIB_LDAP_NAME, ATTRIB_COLUMN_NAME, TABLE_NAME, DATA_HANDLER_TYPE, SYNC_IN_MULTI_DC) VALUES
	(1040, 1, 'lastLogon', 'LAST_LOGON_TIME', 'ADSMUserGeneralDetails', 1, TRUE),
	(1041, 1, 'logonCount', 'LOGON_COUNT', 'ADSMUserGeneralDetails', 1, TRUE),
	(1042, 1, 'badPwdCount', 'BAD_PASSWORD_COUNT', 'ADSMUserGeneralDetails', 1, TRUE),
	(1043, 1, 'badPasswordTime', 'BAD_PASSWORD_TIME', 'ADSMUserGeneralDetails', 1, TRUE),
	(1044, 1, 'lastLogoff', 'LAST_LOGOFF_TIME', 'ADSMUserGeneralDetails', 1, TRUE),
	(3030, 3, 'lastLogon', 'LAST_LOGON_TIME', 'ADSMComputerGeneralDetails', 1, TRUE),
	(3031, 3, 'logonCount', 'LOGON_COUNT', 'ADSMComputerGeneralDetails', 1, TRUE),
	(3032, 3, 'badPwdCount', 'BAD_PASSWORD_COUNT', 'ADSMComputerGeneralDetails', 1, TRUE),
	(3033, 3, 'badPasswordTime', 'BAD_PASSWORD_TIME', 'ADSMComputerGeneralDetails', 1, TRUE),
	(3034, 3, 'lastLogoff', 'LAST_LOGOFF_TIME', 'ADSMComputerGeneralDetails', 1, TRUE)
ON CONFLICT DO NOTHING;
INSERT INTO ADSMReportAttributes (REPORT_ID, ATTRIB_ID, PRIORITY) VALUES
	(-15, 1040, 1), (-15, 1041, 2), (-15, 1042, 3), (-15, 1043, 4), (-15, 1044, 5),
	(-201, 3030, 1), (-201, 3031, 2), (-201, 3032, 3), (-201, 3033, 4), (-201, 3034, 5)
ON CONFLICT DO NOTHING;
