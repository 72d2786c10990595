-- Access certification, file servers, the AI assistant and the REST API layer.

-- Access certification: the campaigns (ADSMACCDetails) with their entitlements and each
-- entitlement's chosen inputs, their custom objects and certifiers; the entitlement actions, each
-- naming its ACCEntitlement class (ACCUtil.getEntitlementClass); the workflow action each
-- entitlement raises per object type (1 user, 2 group); the result rows of a certification task.
CREATE TABLE IF NOT EXISTS ADSMACCDetails (
	CAMPAIGN_ID BIGSERIAL PRIMARY KEY,
	CAMPAIGN_NAME VARCHAR(500),
	SCHEDULE_ID BIGINT,
	SLA_ID BIGINT,
	DESCRIPTION TEXT,
	DOMAIN_NAME VARCHAR(255),
	M365_ACCOUNT VARCHAR(255),
	PRIORITY INTEGER,
	CREATED_BY BIGINT,
	OBJ_SELECTION_TYPE INTEGER,
	OBJECT_TYPE INTEGER,
	CERTIFIER_TYPE INTEGER,
	CERTIFICATION_RULE BIGINT,
	START_DATE BIGINT,
	END_DATE BIGINT,
	TIME_SUMMARY TEXT,
	CUSTOM_SCHEDULER BOOLEAN DEFAULT FALSE,
	EXPIRATION TEXT,
	MODIFIED_TIME BIGINT,
	CLOSING_ACTION INTEGER,
	COMMENTS_ON_CERTIFY BOOLEAN DEFAULT FALSE,
	COMMENTS_ON_REVOKE BOOLEAN DEFAULT FALSE,
	ALLOW_REASSIGNMENT BOOLEAN DEFAULT FALSE,
	PREVENT_SELF_CERTIFICATION BOOLEAN DEFAULT FALSE,
	ALLOW_BULK_CERTIFICATION BOOLEAN DEFAULT FALSE
);
CREATE TABLE IF NOT EXISTS ADSMACCEntitlementActions (
	ENTITLEMENT_ACTION_ID BIGINT PRIMARY KEY,
	ENTITLEMENT_ACTION_NAME VARCHAR(255),
	UI_COMPONENT_NAME VARCHAR(255),
	IAM_APP_ID INTEGER DEFAULT 1,
	CLASS_NAME VARCHAR(500)
);
CREATE TABLE IF NOT EXISTS ADSMACCToEntitlements (
	ENTITLEMENT_MAPPING_ID BIGSERIAL PRIMARY KEY,
	CAMPAIGN_ID BIGINT,
	ENTITLEMENT_ACTION_ID BIGINT
);
CREATE TABLE IF NOT EXISTS ADSMACCEntitlementInputs (
	UNIQUE_ID BIGSERIAL PRIMARY KEY,
	ENTITLEMENT_MAPPING_ID BIGINT,
	NAME TEXT,
	VALUE TEXT
);
CREATE TABLE IF NOT EXISTS ADSMACCObjectDetails (
	UNIQUE_ID BIGSERIAL PRIMARY KEY,
	CAMPAIGN_ID BIGINT,
	OBJECT_UNIQUE_ID VARCHAR(500)
);
CREATE TABLE IF NOT EXISTS ADSMACCCertifiers (
	UNIQUE_ID BIGSERIAL PRIMARY KEY,
	CAMPAIGN_ID BIGINT,
	LOGIN_ID BIGINT
);
CREATE TABLE IF NOT EXISTS ADSMEntitlementToWFActionMapping (
	ENTITLEMENT_ACTION_ID BIGINT NOT NULL,
	OBJECT_TYPE INTEGER NOT NULL,
	WF_ACTION_ID BIGINT NOT NULL,
	PRIMARY KEY (ENTITLEMENT_ACTION_ID, OBJECT_TYPE)
);
CREATE TABLE IF NOT EXISTS ReqMonitorTaskACCResults (
	UNIQUE_ID BIGSERIAL PRIMARY KEY,
	REQ_MONITOR_TASK_ID BIGINT,
	OBJECT_ID VARCHAR(500),
	RESOURCE_ID VARCHAR(2000),
	ENTITLEMENT_DETAILS TEXT,
	CERTIFICATION_STATUS INTEGER DEFAULT 0,
	STATUS_MESSAGE TEXT
);
CREATE TABLE IF NOT EXISTS ADSMScheduleReportsMapping (
	UNIQUE_ID BIGSERIAL PRIMARY KEY,
	SCHEDULE_ID BIGINT,
	REPORT_ID INTEGER,
	SCHEDULER_VALUES_MAPPING BIGINT
);
INSERT INTO ADSMACCEntitlementActions (ENTITLEMENT_ACTION_ID, ENTITLEMENT_ACTION_NAME, UI_COMPONENT_NAME, IAM_APP_ID, CLASS_NAME) VALUES
	(1, 'admp.auto.acc.group_membership', 'ADGroupMembership', 1, 'com.adventnet.sym.adsm.common.server.acc.entitlement.ADGroupMembershipEntitlement'),
	(2, 'admp.auto.acc.ntfs_permission', 'NTFSPermission', 1, 'com.adventnet.sym.adsm.common.server.acc.entitlement.NTFSPermissionEntitlement'),
	(3, 'admp.auto.acc.exch_mailbox_rights', 'ExchMailboxRights', 1, 'com.adventnet.sym.adsm.common.server.acc.entitlement.ExchMailboxRightEntitlement'),
	(11, 'admp.auto.acc.m365_group_membership', 'M365GroupMembership', 3, 'com.adventnet.sym.adsm.common.server.acc.entitlement.M365GroupMembershipEntitlement'),
	(12, 'admp.auto.acc.m365_roles', 'M365RoleAssignment', 3, 'com.adventnet.sym.adsm.common.server.acc.entitlement.M365RoleAssignmentEntitlement'),
	(13, 'admp.auto.acc.m365_applications', 'M365Applications', 3, 'com.adventnet.sym.adsm.common.server.acc.entitlement.M365ApplicationEntitlement'),
	(14, 'admp.auto.acc.m365_team_channel', 'M365TeamChannel', 3, 'com.adventnet.sym.adsm.common.server.acc.entitlement.M365TeamChannelEntitlement'),
	(15, 'admp.auto.acc.m365_exch_mailbox', 'M365ExchMailbox', 3, 'com.adventnet.sym.adsm.common.server.acc.entitlement.M365ExchMailboxRightEntitlement')
	ON CONFLICT DO NOTHING;
INSERT INTO ADSMEntitlementToWFActionMapping (ENTITLEMENT_ACTION_ID, OBJECT_TYPE, WF_ACTION_ID) VALUES
	(1, 1, 5030), (1, 2, 5031), (2, 1, 5032), (2, 2, 5033), (3, 1, 5034), (3, 2, 5042),
	(11, 1, 5037), (11, 2, 5038), (12, 1, 5039), (12, 2, 5040), (13, 1, 5035), (13, 2, 5036),
	(14, 1, 5041), (15, 1, 5043), (15, 2, 5044)
	ON CONFLICT DO NOTHING;

-- File servers: the configured servers (one row per server and storage type: 1 NTFS, 2 DFS,
-- 3 NAS), the domain-based DFS namespaces, the results of each permission change, the access masks
-- a permission can give per kind of object (with the masks one selects or clears, the inheritance
-- choices it allows and the delegation action it needs), and the columns the code reads that the
-- earlier files lack: the DNS name of a synced computer, the permission kind and DFS flag of a
-- chosen folder.
CREATE TABLE IF NOT EXISTS ADSMFileSystems (
	UNIQUE_ID BIGSERIAL PRIMARY KEY,
	DISPLAY_NAME VARCHAR(500),
	OBJECT_GUID VARCHAR(100),
	ACCESS_PATH VARCHAR(1000),
	DOMAIN_NAME VARCHAR(255),
	STORAGE_TYPE INTEGER
);
CREATE TABLE IF NOT EXISTS ADSMDFSNamespaces (
	UNIQUE_ID BIGSERIAL PRIMARY KEY,
	DISPLAY_NAME VARCHAR(500),
	OBJECT_GUID VARCHAR(100),
	ENTRY_PATH VARCHAR(1000),
	DOMAIN_NAME VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS ADSMFolderModificationResult (
	UNIQUE_ID BIGSERIAL PRIMARY KEY,
	REPORT_GENERATION_ID BIGINT,
	FOLDER_NAME VARCHAR(1000),
	FOLDER_PATH VARCHAR(2000),
	CVC_FOLDER_ID BIGINT,
	CVC_PERMISSION_ID BIGINT,
	ERROR_CODE BIGINT
);
CREATE TABLE IF NOT EXISTS ADSMAccessMasks (
	ACCESS_MASK_ID BIGINT PRIMARY KEY,
	OBJECT_TYPE VARCHAR(50),
	ACCESS_MASK BIGINT,
	ACCESS_MASK_STRING VARCHAR(255),
	PRIORITY INTEGER,
	IS_ADVANCED_PERMISSION BOOLEAN DEFAULT FALSE
);
CREATE TABLE IF NOT EXISTS ADSMAccessMaskMapping (
	UNIQUE_ID BIGSERIAL PRIMARY KEY,
	ACCESS_MASK_ID BIGINT,
	MAPPING_TYPE BIGINT,
	PARENT_ACCESS_MASK BIGINT,
	CHILD_ACCESS_MASK BIGINT
);
CREATE TABLE IF NOT EXISTS ADSMInheritFlags (
	INHERIT_FLAGS_ID BIGINT PRIMARY KEY,
	OBJECT_TYPE VARCHAR(50),
	INHERIT_TYPE_FLAG BIGINT,
	APPLIES_TO_STRING VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS ADSMAccessMaskToInheritFlag (
	ACCESS_MASK_ID BIGINT NOT NULL,
	INHERIT_FLAGS_ID BIGINT NOT NULL,
	PRIMARY KEY (ACCESS_MASK_ID, INHERIT_FLAGS_ID)
);
CREATE TABLE IF NOT EXISTS ADSMAccessMaskActionMapping (
	ACCESS_MASK_ID BIGINT PRIMARY KEY,
	ACTION_ID BIGINT
);
-- (the synced computers' table, which 08-directory.sql indexes and maps to attributes; this file runs first)
CREATE TABLE IF NOT EXISTS ADSMComputerGeneralDetails (
	UNIQUE_ID BIGINT PRIMARY KEY,
	OBJECT_GUID VARCHAR(100),
	DISTINGUISHED_NAME VARCHAR(1000),
	DOMAIN_NAME VARCHAR(255),
	COMPUTER_NAME VARCHAR(255),
	SAM_ACCOUNT_NAME VARCHAR(255),
	DNS_HOST_NAME VARCHAR(500),
	OPERATING_SYSTEM VARCHAR(255),
	OS_VERSION VARCHAR(100),
	DESCRIPTION VARCHAR(1000),
	SID_STRING VARCHAR(255),
	USER_ACCOUNT_CONTROL INTEGER,
	COMPUTER_STATUS VARCHAR(255),
	LAST_LOGON_TIMESTAMP BIGINT,
	PASSWORD_LAST_SET BIGINT,
	PRIMARY_GROUP_ID VARCHAR(500),
	OU_NAME VARCHAR(1000),
	OU_DN_NAME VARCHAR(1000),
	OU_UNIQUE_ID BIGINT,
	WHEN_CREATED BIGINT,
	WHEN_CHANGED BIGINT,
	IS_DELETED INTEGER DEFAULT 1
);
ALTER TABLE ADSMComputerGeneralDetails ADD COLUMN IF NOT EXISTS DNS_NAME VARCHAR(500);
ALTER TABLE CVCFolderSelectionData ADD COLUMN IF NOT EXISTS FOLDER_TYPE VARCHAR(50);
ALTER TABLE CVCFolderSelectionData ADD COLUMN IF NOT EXISTS NTFS_OR_DFS VARCHAR(10);
INSERT INTO ADSMAttributeDetails (ATTRIB_ID, OBJECT_ID, ATTRIB_LDAP_NAME, ATTRIB_COLUMN_NAME, TABLE_NAME, DATA_HANDLER_TYPE) VALUES
	(3023, 3, 'dNSHostName', 'DNS_NAME', 'ADSMComputerGeneralDetails', 1)
	ON CONFLICT DO NOTHING;
INSERT INTO ADSMAccessMasks (ACCESS_MASK_ID, OBJECT_TYPE, ACCESS_MASK, ACCESS_MASK_STRING, PRIORITY, IS_ADVANCED_PERMISSION) VALUES
	(1, 'folder', 2032127, 'admp.fsm.permission.full_control', 1, FALSE),
	(2, 'folder', 1245631, 'admp.fsm.permission.modify', 2, FALSE),
	(3, 'folder', 1179817, 'admp.fsm.permission.read_and_execute', 3, FALSE),
	(4, 'folder', 1179785, 'admp.fsm.permission.read', 4, FALSE),
	(5, 'folder', 278, 'admp.fsm.permission.write', 5, FALSE),
	(11, 'folder', 1, 'admp.fsm.permission.list_folder_read_data', 11, TRUE),
	(12, 'folder', 2, 'admp.fsm.permission.create_files_write_data', 12, TRUE),
	(13, 'folder', 4, 'admp.fsm.permission.create_folders_append_data', 13, TRUE),
	(14, 'folder', 8, 'admp.fsm.permission.read_extended_attributes', 14, TRUE),
	(15, 'folder', 16, 'admp.fsm.permission.write_extended_attributes', 15, TRUE),
	(16, 'folder', 32, 'admp.fsm.permission.traverse_folder_execute_file', 16, TRUE),
	(17, 'folder', 64, 'admp.fsm.permission.delete_subfolders_and_files', 17, TRUE),
	(18, 'folder', 128, 'admp.fsm.permission.read_attributes', 18, TRUE),
	(19, 'folder', 256, 'admp.fsm.permission.write_attributes', 19, TRUE),
	(20, 'folder', 65536, 'admp.fsm.permission.delete', 20, TRUE),
	(21, 'folder', 131072, 'admp.fsm.permission.read_permissions', 21, TRUE),
	(22, 'folder', 262144, 'admp.fsm.permission.change_permissions', 22, TRUE),
	(23, 'folder', 524288, 'admp.fsm.permission.take_ownership', 23, TRUE)
	ON CONFLICT DO NOTHING;
-- Selecting Full control selects Modify, Read and execute, Read and Write (mapping type 1);
-- clearing any of those clears Full control (mapping type 2).
INSERT INTO ADSMAccessMaskMapping (ACCESS_MASK_ID, MAPPING_TYPE, PARENT_ACCESS_MASK, CHILD_ACCESS_MASK) SELECT v.ACCESS_MASK_ID, v.MAPPING_TYPE, v.PARENT_ACCESS_MASK, v.CHILD_ACCESS_MASK FROM (VALUES
	(1::BIGINT, 1::BIGINT, 2032127::BIGINT, 1245631::BIGINT), (1, 1, 2032127, 1179817), (1, 1, 2032127, 1179785), (1, 1, 2032127, 278),
	(2, 2, 1245631, 2032127), (3, 2, 1179817, 2032127), (4, 2, 1179785, 2032127), (5, 2, 278, 2032127)
	) AS v(ACCESS_MASK_ID, MAPPING_TYPE, PARENT_ACCESS_MASK, CHILD_ACCESS_MASK) WHERE NOT EXISTS (SELECT 1 FROM ADSMAccessMaskMapping);
INSERT INTO ADSMInheritFlags (INHERIT_FLAGS_ID, OBJECT_TYPE, INHERIT_TYPE_FLAG, APPLIES_TO_STRING) VALUES
	(1, 'folder', 0, 'admp.fsm.applies_to.this_folder_only'),
	(2, 'folder', 3, 'admp.fsm.applies_to.this_folder_subfolders_and_files'),
	(3, 'folder', 2, 'admp.fsm.applies_to.this_folder_and_subfolders'),
	(4, 'folder', 1, 'admp.fsm.applies_to.this_folder_and_files'),
	(5, 'folder', 11, 'admp.fsm.applies_to.subfolders_and_files_only'),
	(6, 'folder', 10, 'admp.fsm.applies_to.subfolders_only'),
	(7, 'folder', 9, 'admp.fsm.applies_to.files_only')
	ON CONFLICT DO NOTHING;
INSERT INTO ADSMAccessMaskToInheritFlag (ACCESS_MASK_ID, INHERIT_FLAGS_ID) SELECT m.ACCESS_MASK_ID, f.INHERIT_FLAGS_ID FROM ADSMAccessMasks m, ADSMInheritFlags f WHERE m.OBJECT_TYPE = 'folder' AND f.OBJECT_TYPE = 'folder' ON CONFLICT DO NOTHING;
INSERT INTO ADSMAccessMaskActionMapping (ACCESS_MASK_ID, ACTION_ID) SELECT ACCESS_MASK_ID, 8101 FROM ADSMAccessMasks WHERE OBJECT_TYPE = 'folder' ON CONFLICT DO NOTHING;

-- The AI assistant: the agents of the agent framework (each with its class, its instruction to
-- the language model and the class of the tools it may call), the chat sessions and their entries,
-- the session of each technician, the actions the assistant prepared, and the listener class that
-- runs each management action; the assistant's delegation action.
CREATE TABLE IF NOT EXISTS ADSAIAgents (
	AGENT_NAME VARCHAR(100) PRIMARY KEY,
	AGENT_CLASS VARCHAR(500),
	INSTRUCTION TEXT,
	TOOLS_CLASS VARCHAR(500)
);
CREATE TABLE IF NOT EXISTS ADSAISession (
	SESSION_ID BIGSERIAL PRIMARY KEY,
	FEATURE_ID BIGINT,
	SESSION_NAME VARCHAR(255),
	COMPONENT_NAME VARCHAR(255),
	CREATED_AT BIGINT
);
CREATE TABLE IF NOT EXISTS ADSAIChatEntry (
	CHAT_ENTRY_ID BIGSERIAL PRIMARY KEY,
	SESSION_ID BIGINT,
	CONTEXT_TYPE INTEGER,
	ROLE VARCHAR(100),
	CONTEXT_VALUE TEXT,
	CREATED_AT BIGINT
);
CREATE TABLE IF NOT EXISTS ADMPAIChatSessionMapping (
	SESSION_ID BIGINT PRIMARY KEY,
	AI_FEATURE_ID BIGINT,
	LOGIN_ID BIGINT
);
CREATE TABLE IF NOT EXISTS AIActionConfigDetails (
	AI_ACTION_ID BIGSERIAL PRIMARY KEY,
	SESSION_ID BIGINT,
	ACTION_TYPE INTEGER,
	CONFIG_JSON TEXT,
	USER_QUERY_DETAILS TEXT,
	CREATED_TIME BIGINT
);
CREATE TABLE IF NOT EXISTS AIMgmtActionListeners (
	ACTION_NAME VARCHAR(100) PRIMARY KEY,
	CLASS_NAME VARCHAR(500)
);
INSERT INTO ADSAIAgents (AGENT_NAME, AGENT_CLASS, INSTRUCTION, TOOLS_CLASS) VALUES
	('CHAT_AGENT', 'com.adventnet.sym.adsm.common.server.ziaassistant.agentworkflows.ChatAgent', 'You are the assistant of a directory management product. Answer with <ad_assistant_response><reply>text</reply></ad_assistant_response>, or ask for one of the tools with <TOOL><name>tool</name><input>value</input></TOOL>.', 'com.adventnet.sym.adsm.common.server.ziaassistant.tools.ToolRepository'),
	('MGMT_ACTION_AGENT', NULL, 'Name the management action the query asks for as <response><action_request> with action, object_category, operation_type and report_query, or <invalid_action> with its cause and missing_requirements.', NULL),
	('INTENT_CLASSIFIER', NULL, 'Classify the question about the directory as <classification> with valid, primary_entity, categories, query_type and data_volume.', NULL),
	('REPORT_AGENT', NULL, 'Write the SQL select over the synced directory tables that answers the question, as <response><query>SQL</query><valid>true</valid></response>.', NULL),
	('REPORT_NARRATOR', NULL, 'Describe the report of the configuration as <narrative> with a title and a summary.', NULL),
	('AUTOMATION_CONFIG_AGENT', NULL, 'Draft the automation the query asks for as <automation>.', NULL)
	ON CONFLICT DO NOTHING;
INSERT INTO AIMgmtActionListeners (ACTION_NAME, CLASS_NAME) VALUES
	('enable', 'com.adventnet.sym.adsm.common.server.ziaassistant.mgmtListeners.AIEnableListener'),
	('disable', 'com.adventnet.sym.adsm.common.server.ziaassistant.mgmtListeners.AIDisableListener'),
	('unlock', 'com.adventnet.sym.adsm.common.server.ziaassistant.mgmtListeners.AIUnlockListener'),
	('reset_password', 'com.adventnet.sym.adsm.common.server.ziaassistant.mgmtListeners.AIResetPwdUserListener')
	ON CONFLICT DO NOTHING;
-- (ADMPActionDetails, the delegation actions' table, is created in 03-admin.sql, which runs first)
INSERT INTO ADMPActionDetails (ACTION_ID, ACTION_NAME, PARENT_ID, PRIORITY, ACTION_CATEGORY) VALUES (5330, 'AI assistant', NULL, 5330, 'AI Assistant') ON CONFLICT DO NOTHING;

-- The REST layer: the APIs (the operation at the end of each URI) with their mandatory
-- parameters, and the server trusted for each help desk product's plug-in.
-- (ADSRestAPIDetails, the APIs' table, is created in 02-mgmt.sql, which runs first)
CREATE TABLE IF NOT EXISTS ADSRestAPIParams (
	API_ID BIGINT NOT NULL,
	PARAM_NAME VARCHAR(100) NOT NULL,
	IS_MANDATORY BOOLEAN DEFAULT FALSE,
	PRIMARY KEY (API_ID, PARAM_NAME)
);
CREATE TABLE IF NOT EXISTS ADMPRestAPITrust (
	PRODUCT_NAME VARCHAR(255) PRIMARY KEY,
	SERVER_URL VARCHAR(1000)
);
INSERT INTO ADSRestAPIDetails (API_ID, OPERATION, HTTP_METHODS) VALUES
	(1, 'MobileLogin', 'POST'), (2, 'GetPublicKey', 'GET,POST'), (3, 'GetAuthToken', 'POST'), (4, 'APIAuthToken', 'POST'),
	(5, 'APIAuthTokenOnBehalf', 'POST'), (6, 'RemoveAuthToken', 'POST'), (7, 'VerifyTFA', 'POST'), (8, 'ConfigureTrust', 'POST'),
	(9, 'RemoveTrust', 'POST'), (10, 'GetAuthObject', 'POST'), (11, 'GetAuthInfo', 'GET,POST'), (12, 'CreateUser', 'POST'),
	(13, 'ModifyUser', 'POST'), (14, 'ResetPwd', 'POST'), (15, 'UnlockUser', 'POST'), (16, 'EnableUser', 'POST'),
	(17, 'DisableUser', 'POST'), (18, 'DeleteUser', 'POST'), (19, 'MoveUser', 'POST'), (20, 'ModifyDepartment', 'POST'),
	(21, 'ModifyManager', 'POST'), (22, 'ModifyGroup', 'POST'), (23, 'AddUsersToGroup', 'POST'), (24, 'RemoveUsersFromGroup', 'POST'),
	(25, 'ModifyComputer', 'POST'), (26, 'EnableComputer', 'POST'), (27, 'DisableComputer', 'POST'), (28, 'DeleteComputer', 'POST'),
	(29, 'MoveComputer', 'POST'), (30, 'GetDomainDetails', 'GET,POST')
	ON CONFLICT DO NOTHING;
INSERT INTO ADSRestAPIParams (API_ID, PARAM_NAME, IS_MANDATORY) SELECT API_ID, 'domainName', TRUE FROM ADSRestAPIDetails WHERE API_ID >= 12 ON CONFLICT DO NOTHING;
