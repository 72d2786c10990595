-- The privileged-assurance tables. Relations are seeded with the ids of
-- PrivilegedAssuranceConstants; CATEGORY 1 = asset exposure, 2 = blast radius, 0 = both;
-- PRIORITY is the order in which the blast-radius search tries them.
CREATE TABLE IF NOT EXISTS ADSMAccessPathRelations (
	RELATION_ID INTEGER PRIMARY KEY,
	DISPLAY_NAME VARCHAR(255) NOT NULL,
	DESCRIPTION VARCHAR(1000),
	EXPLOITATION VARCHAR(1000),
	REMEDIATION VARCHAR(1000),
	CATEGORY INTEGER NOT NULL DEFAULT 0,
	PRIORITY INTEGER NOT NULL DEFAULT 0
);
INSERT INTO ADSMAccessPathRelations (RELATION_ID, DISPLAY_NAME, CATEGORY, PRIORITY) VALUES
	(1, 'admp.reports.privileged_assurance.relation.member_of', 1, 1),
	(2, 'admp.reports.privileged_assurance.relation.owns', 0, 2),
	(3, 'admp.reports.privileged_assurance.relation.write_dacl', 0, 3),
	(4, 'admp.reports.privileged_assurance.relation.dc_sync_rights', 0, 4),
	(5, 'admp.reports.privileged_assurance.relation.allowed_to_act', 0, 5),
	(6, 'admp.reports.privileged_assurance.relation.grant_allowed_to_act', 0, 6),
	(7, 'admp.reports.privileged_assurance.relation.add_key_credential', 0, 7),
	(8, 'admp.reports.privileged_assurance.relation.reset_password', 0, 8),
	(9, 'admp.reports.privileged_assurance.relation.write_owner', 0, 9),
	(10, 'admp.reports.privileged_assurance.relation.generic_all', 0, 10),
	(11, 'admp.reports.privileged_assurance.relation.write_spn', 0, 11),
	(12, 'admp.reports.privileged_assurance.relation.extended_rights', 0, 12),
	(13, 'admp.reports.privileged_assurance.relation.allowed_to_delegate', 0, 13),
	(14, 'admp.reports.privileged_assurance.relation.has_sid_history', 0, 14),
	(15, 'admp.reports.privileged_assurance.relation.rodc_manage', 0, 15),
	(16, 'admp.reports.privileged_assurance.relation.generic_write', 0, 16),
	(17, 'admp.reports.privileged_assurance.relation.add_member', 0, 17),
	(18, 'admp.reports.privileged_assurance.relation.trust', 1, 18)
	ON CONFLICT DO NOTHING;

-- Nodes: one row per object met by a search; OBJECT_ID is the object's UVH id.
CREATE TABLE IF NOT EXISTS ADSMAccessPathNodes (
	OBJECT_ID BIGSERIAL PRIMARY KEY,
	NAME VARCHAR(512),
	OBJECT_CLASS VARCHAR(100),
	OU_NAME VARCHAR(1000),
	DISTINGUISHED_NAME VARCHAR(2000),
	DOMAIN_NAME VARCHAR(255),
	OBJECT_GUID VARCHAR(100),
	OBJECT_SID VARCHAR(200)
);

-- Paths: OBJECT_ID holds a relation over PARENT_ID on the way to the privileged TARGET_ID.
CREATE TABLE IF NOT EXISTS ADSMAccessPathDetails (
	PATH_ID BIGSERIAL PRIMARY KEY,
	OBJECT_ID BIGINT,
	PARENT_ID BIGINT,
	TARGET_ID BIGINT
);
CREATE TABLE IF NOT EXISTS ADSMAccessPathRelationDetails (
	PATH_ID BIGINT NOT NULL,
	RELATION_ID INTEGER NOT NULL,
	PRIMARY KEY (PATH_ID, RELATION_ID)
);
CREATE TABLE IF NOT EXISTS ADSMBlastRadiusDetails (
	PATH_ID BIGSERIAL PRIMARY KEY,
	OBJECT_ID BIGINT,
	PARENT_ID BIGINT,
	TARGET_ID BIGINT
);
CREATE TABLE IF NOT EXISTS ADSMBlastRadiusRelationDetails (
	PATH_ID BIGINT NOT NULL,
	RELATION_ID INTEGER NOT NULL,
	PRIMARY KEY (PATH_ID, RELATION_ID)
);

-- The privileged objects (targets) of each domain and the domain's last refresh.
CREATE TABLE IF NOT EXISTS ADSMPrivilegedObjectDetails (
	UNIQUE_ID BIGSERIAL PRIMARY KEY,
	UVH_ID BIGINT NOT NULL,
	OBJECT_NAME VARCHAR(512),
	OBJECT_CLASS VARCHAR(100),
	OU_NAME VARCHAR(1000),
	OBJECT_GUID VARCHAR(100),
	DOMAIN_NAME VARCHAR(255),
	IS_ENABLED BOOLEAN NOT NULL DEFAULT TRUE
);
CREATE TABLE IF NOT EXISTS ADSMPrivilegeAssuranceDetails (
	DOMAIN_NAME VARCHAR(255) PRIMARY KEY,
	LAST_REFRESHED_TIME BIGINT
);

-- Saved privileges queries; CLASS_NAME names a BaseQueryDataSource.
CREATE TABLE IF NOT EXISTS ADSMPrivilegesRelatedQueries (
	QUERY_ID BIGINT PRIMARY KEY,
	NAME VARCHAR(255) NOT NULL,
	DESCRIPTION VARCHAR(1000),
	CLASS_NAME VARCHAR(255) NOT NULL,
	PRIORITY_ID INTEGER NOT NULL DEFAULT 0
);

-- Allowed rights of trustees on objects, as the permission sync reads them from the security
-- descriptors (PERMISSION 'Owner' names the owner); the searches read them from here.
CREATE TABLE IF NOT EXISTS ADSMObjectACEs (
	ACE_ID BIGSERIAL PRIMARY KEY,
	OBJECT_GUID VARCHAR(100) NOT NULL,
	DOMAIN_NAME VARCHAR(255) NOT NULL,
	TRUSTEE_SID VARCHAR(200),
	TRUSTEE_GUID VARCHAR(100),
	TRUSTEE_NAME VARCHAR(512),
	TRUSTEE_CLASS VARCHAR(100),
	TRUSTEE_DN VARCHAR(2000),
	TRUSTEE_OU VARCHAR(1000),
	PERMISSION VARCHAR(512) NOT NULL
);
