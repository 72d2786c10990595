-- The delegation that HelpdeskUtil, ADMPAuthObject and ClientAuthorizationUtil read: the
-- actions (ADMPActionDetails, one row per delegation action id the code names), the roles and
-- their actions, each technician's roles per domain, his OUs and group OUs, his Microsoft 365
-- tenants and file servers, and his personal details. The administrator (login 1, or any login
-- holding role 1) may do every action of ADMPActionDetails in every configured domain.
-- (ADMPActionDetails is created in 03-admin.sql, and AaaAccount and AaaRole in 03-authentication.sql,
-- which run first.)
CREATE TABLE IF NOT EXISTS ADMPRoles (
	ADMP_ROLE_ID BIGINT PRIMARY KEY,
	ROLE_NAME VARCHAR(255) NOT NULL,
	DESCRIPTION VARCHAR(1000)
);
CREATE TABLE IF NOT EXISTS ADMPRolePermissions (
	ADMP_ROLE_ID BIGINT NOT NULL,
	ACTION_ID BIGINT NOT NULL,
	PRIMARY KEY (ADMP_ROLE_ID, ACTION_ID)
);
CREATE TABLE IF NOT EXISTS ADMPUsersRoleMapping (
	ADMP_LOGIN_ID BIGINT NOT NULL,
	ADMP_ROLE_ID BIGINT NOT NULL,
	ADMP_DOMAIN_NAME VARCHAR(255) NOT NULL,
	PRIMARY KEY (ADMP_LOGIN_ID, ADMP_ROLE_ID, ADMP_DOMAIN_NAME)
);
CREATE TABLE IF NOT EXISTS ADMPUsersOUMapping (
	ADMP_LOGIN_ID BIGINT NOT NULL,
	ADMP_DOMAIN_NAME VARCHAR(255) NOT NULL,
	OU_DISTINGUISHED_NAME VARCHAR(2000) NOT NULL,
	IS_EXCLUDE_CHILD BOOLEAN DEFAULT FALSE,
	PRIMARY KEY (ADMP_LOGIN_ID, ADMP_DOMAIN_NAME, OU_DISTINGUISHED_NAME)
);
CREATE TABLE IF NOT EXISTS ADMPUsersGroupOUMapping (
	ADMP_LOGIN_ID BIGINT NOT NULL,
	ADMP_DOMAIN_NAME VARCHAR(255) NOT NULL,
	OU_DISTINGUISHED_NAME VARCHAR(2000) NOT NULL,
	IS_EXCLUDED BOOLEAN NOT NULL DEFAULT FALSE,
	PRIMARY KEY (ADMP_LOGIN_ID, ADMP_DOMAIN_NAME, OU_DISTINGUISHED_NAME, IS_EXCLUDED)
);
CREATE TABLE IF NOT EXISTS ADMPUsersPersonal (
	LOGIN_ID BIGINT PRIMARY KEY,
	FULL_NAME VARCHAR(255),
	EMAIL_ADDRESS VARCHAR(255),
	DOMAIN_NAME VARCHAR(255),
	OBJECT_GUID VARCHAR(100),
	SID_STRING VARCHAR(200),
	TIME_ZONE_BIAS INTEGER DEFAULT 0,
	IS_ENABLED BOOLEAN DEFAULT TRUE,
	EXPIRY_TIME BIGINT,
	IS_IMPERSONATED BOOLEAN DEFAULT FALSE,
	APPEND_GROUPS BOOLEAN DEFAULT FALSE,
	DELEGATED_GROUP_TYPE VARCHAR(50)
);
CREATE TABLE IF NOT EXISTS ADMPUsersWAADAccountMapping (
	LOGIN_ID BIGINT NOT NULL,
	WAAD_TENANT_ID VARCHAR(255) NOT NULL,
	TYPE_OF_DATA INTEGER NOT NULL DEFAULT 1,
	ADMP_ROLE_ID BIGINT,
	APPLY_OU_RESTRICTION BOOLEAN DEFAULT FALSE,
	PRIMARY KEY (LOGIN_ID, WAAD_TENANT_ID, TYPE_OF_DATA)
);
CREATE TABLE IF NOT EXISTS ADMPUserAllfileserverMap (
	LOGIN_ID BIGINT PRIMARY KEY
);
CREATE TABLE IF NOT EXISTS ADMPUsersFileServerMap (
	LOGIN_ID BIGINT NOT NULL,
	OBJECT_GUID VARCHAR(100) NOT NULL,
	PRIMARY KEY (LOGIN_ID, OBJECT_GUID)
);
INSERT INTO ADMPRoles (ADMP_ROLE_ID, ROLE_NAME, DESCRIPTION) VALUES (1, 'Administrator', 'Every action in every domain'), (2, 'Limited administrator', 'Every action in the delegated domains') ON CONFLICT DO NOTHING;
INSERT INTO ADMPActionDetails (ACTION_ID, ACTION_NAME, PARENT_ID, PRIORITY, ACTION_CATEGORY) VALUES
(100, 'Management tab', NULL, 1, 'Tab'),
(200, 'Office365 tab', NULL, 2, 'Tab'),
(300, 'Orchestration tab', NULL, 3, 'Tab'),
(1000, 'Create user', 100, 4, 'User Management'),
(1001, 'Create bulk user', 100, 5, 'User Management'),
(1002, 'Create sinlgle user', 100, 6, 'User Management'),
(1004, 'Modify user', 100, 7, 'User Management'),
(1005, 'Modify single user', 100, 8, 'User Management'),
(1012, 'Users reset pwd', 100, 9, 'User Management'),
(1015, 'Users unlock', 100, 10, 'User Management'),
(1019, 'Modify user group attributes', 100, 11, 'User Management'),
(1020, 'Move user', 100, 12, 'User Management'),
(1034, 'Modify computer group attributes', 100, 13, 'User Management'),
(1036, 'Computers enable disable', 100, 14, 'User Management'),
(1037, 'Move computer', 100, 15, 'User Management'),
(1046, 'Delete users', 100, 16, 'User Management'),
(1052, 'Modify single group', 100, 17, 'Group Management'),
(1053, 'Modify group org attributes', 100, 18, 'Group Management'),
(1055, 'Modify group exch attributes', 100, 19, 'Group Management'),
(1071, 'Delete contact', 100, 20, 'Group Management'),
(1076, 'Logon hours', 100, 21, 'Group Management'),
(1090, 'Auto reply', 100, 22, 'Group Management'),
(1093, 'Group email', 100, 23, 'Group Management'),
(1094, 'Group description', 100, 24, 'Group Management'),
(1095, 'Group notes', 100, 25, 'Group Management'),
(1096, 'Group manager', 100, 26, 'Group Management'),
(1097, 'Group addtogroup', 100, 27, 'Group Management'),
(1099, 'Group removefromgroup', 100, 28, 'Group Management'),
(1101, 'Group removefromallgroup', 100, 29, 'User Management'),
(1103, 'Single user unlock', 100, 30, 'User Management'),
(1110, 'Create single user modification template', 100, 31, 'User Management'),
(1117, 'Change to normal account', 100, 32, 'User Management'),
(1200, 'Delete computers', 100, 33, 'User Management'),
(1201, 'Change pwd nextlogon', 100, 34, 'User Management'),
(1202, 'Cant change pwd', 100, 35, 'User Management'),
(1203, 'Pwd never expires', 100, 36, 'User Management'),
(1208, 'Users enable disable', 100, 37, 'User Management'),
(1209, 'Account expires', 100, 38, 'User Management'),
(1211, 'Users modify dept', 100, 39, 'User Management'),
(1213, 'Users modify manager', 100, 40, 'User Management'),
(1233, 'User addtogroup', 100, 41, 'User Management'),
(1234, 'User removefromgroup', 100, 42, 'User Management'),
(1235, 'User primarygroup', 100, 43, 'User Management'),
(1236, 'User removefromallgroup', 100, 44, 'User Management'),
(1273, 'Gen pwd', 100, 45, 'User Management'),
(1274, 'Type pwd', 100, 46, 'User Management'),
(1275, 'Logonname pwd', 100, 47, 'User Management'),
(1276, 'Blank pwd', 100, 48, 'User Management'),
(1277, 'Reset pwd', 100, 49, 'User Management'),
(1290, 'Computers reset', 100, 50, 'User Management'),
(1401, 'Create group dynamic membership', 100, 51, 'Group Management'),
(1402, 'Modify group dynamic membership', 100, 52, 'Group Management'),
(1701, 'Computer addtogroup', 100, 53, 'Computer Management'),
(1702, 'Computer removefromgroup', 100, 54, 'Computer Management'),
(1703, 'Computer primarygroup', 100, 55, 'Computer Management'),
(1707, 'Computer removefromallgroup', 100, 56, 'Computer Management'),
(3003, 'Advance schedule report', NULL, 57, 'Reports'),
(3004, 'Custom report mgmt', NULL, 58, 'Reports'),
(3005, 'Omp report', NULL, 59, 'Reports'),
(3010, 'Ad security risk assessment', NULL, 60, 'Reports'),
(3011, 'Identity privileged assurance', NULL, 61, 'Reports'),
(3012, 'Ipa data update delegated', NULL, 62, 'Reports'),
(3013, 'Manage privileged entities', NULL, 63, 'Reports'),
(3014, 'Risk data sync', NULL, 64, 'Reports'),
(5134, 'Modify contact group attributes', 100, 65, 'Contact Management'),
(5137, 'Contact addtogroup', 100, 66, 'Contact Management'),
(5138, 'Contact removefromgroup', 100, 67, 'Contact Management'),
(5139, 'Contact removefromallgroup', 100, 68, 'Contact Management'),
(5270, 'Personalize', NULL, 69, 'Admin'),
(5271, 'Server', NULL, 70, 'Admin'),
(5272, 'Mail settings', NULL, 71, 'Admin'),
(5273, 'Session', NULL, 72, 'Admin'),
(5274, 'Block user settings', NULL, 73, 'Admin'),
(5275, 'Captcha settings', NULL, 74, 'Admin'),
(5276, 'Logon settings', NULL, 75, 'Admin'),
(5277, 'Notification profile', NULL, 76, 'Admin'),
(5278, 'Notification template', NULL, 77, 'Admin'),
(5279, 'Notification template mail mobile attributes', NULL, 78, 'Admin'),
(5280, 'Mobile app settings', NULL, 79, 'Admin'),
(5281, 'Ldap attributes', NULL, 80, 'Admin'),
(5282, 'Password policy', NULL, 81, 'Admin'),
(5285, 'O365', NULL, 82, 'Admin'),
(5290, 'Delete policy', NULL, 83, 'Admin'),
(5293, 'Custom function', NULL, 84, 'Admin'),
(5294, 'Naming formats', NULL, 85, 'Admin'),
(7001, 'Audit action schedule report', NULL, 86, 'Audit'),
(7002, 'Audit action view archive', NULL, 87, 'Audit'),
(7003, 'Audit action allow all audit data', NULL, 88, 'Audit'),
(8000, 'Wf config', 100, 89, 'Workflow'),
(8101, 'Manage file server', 100, 90, 'File Server Management'),
(8102, 'Manage nas file system', 100, 91, 'File Server Management'),
(8103, 'Manage dfs server', 100, 92, 'File Server Management'),
(8104, 'Manage netapp server', 100, 93, 'File Server Management'),
(8105, 'Manage isilon server', 100, 94, 'File Server Management'),
(51027, 'Delete ous', 100, 95, 'OU Management')
ON CONFLICT DO NOTHING;
-- The logins that the helpers look up (the sign-in's account tables; the sign-in adds its own
-- columns and tables).
CREATE TABLE IF NOT EXISTS AaaLogin (
	LOGIN_ID BIGSERIAL PRIMARY KEY,
	USER_ID BIGINT,
	NAME VARCHAR(255) NOT NULL,
	DOMAINNAME VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS AaaAuthorizedRole (
	ACCOUNT_ID BIGINT NOT NULL,
	ROLE_ID BIGINT NOT NULL,
	PRIMARY KEY (ACCOUNT_ID, ROLE_ID)
);
