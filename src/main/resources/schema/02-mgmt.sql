-- Single and bulk management, the management REST API and delayed tasks.

-- Delayed tasks (DelayedTaskUtil, BGTaskUtil): the kinds of task and the class that runs each,
-- the queued tasks, their inputs (a multi-valued input keeps its values, each with its outcome)
-- and the results of their runs. STATUS: 0 completed, 1 running, 2 queued, 3 paused, 4 failed,
-- 5 stopped.
CREATE TABLE IF NOT EXISTS ADSMBackgroundTasks (
	TASK_ID INTEGER PRIMARY KEY,
	TASK_NAME VARCHAR(255),
	CLASS_NAME VARCHAR(255) NOT NULL
);
INSERT INTO ADSMBackgroundTasks (TASK_ID, TASK_NAME, CLASS_NAME) VALUES
	(1, 'admp.mgmt.delayed_task.task_name.group_membership', 'com.adventnet.sym.adsm.common.server.delayedtask.components.MemberOfTask'),
	(2, 'admp.mgmt.delayed_task.task_name.cross_domain_group_membership', 'com.adventnet.sym.adsm.common.server.delayedtask.components.MemberOfTask'),
	(3, 'admp.mgmt.delayed_task.task_name.file_server_permissions', 'com.adventnet.sym.adsm.common.server.delayedtask.components.FileServerPermissionMgmtTask')
	ON CONFLICT DO NOTHING;
CREATE TABLE IF NOT EXISTS ADSMBackgroundTaskQueue (
	TASK_QUEUE_ID BIGSERIAL PRIMARY KEY,
	TASK_ID INTEGER,
	LOGIN_ID BIGINT,
	DOMAIN_NAME VARCHAR(255),
	ACTION_NAME VARCHAR(255),
	SOURCE_ACTION VARCHAR(255),
	OBJECT_ID BIGINT,
	STATUS INTEGER DEFAULT 2,
	COMPLETED_PERCENT INTEGER DEFAULT 0,
	RETRY_COUNT INTEGER DEFAULT 0,
	QUEUED_TIME BIGINT
);
CREATE TABLE IF NOT EXISTS BackgroundTaskInputDetails (
	TASK_INPUT_ID BIGSERIAL PRIMARY KEY,
	TASK_QUEUE_ID BIGINT,
	ATTRIB_NAME VARCHAR(255),
	VALUE TEXT,
	IS_MULTIPLE_VALUE BOOLEAN DEFAULT FALSE
);
CREATE TABLE IF NOT EXISTS BackgroundTaskMultiInputDetails (
	MULTI_INPUT_ID BIGSERIAL PRIMARY KEY,
	TASK_INPUT_ID BIGINT,
	VALUE TEXT,
	ERROR_MESSAGE TEXT
);
CREATE TABLE IF NOT EXISTS BackgroundTaskResult (
	RESULT_ID BIGSERIAL PRIMARY KEY,
	TASK_QUEUE_ID BIGINT,
	START_TIME BIGINT,
	END_TIME BIGINT,
	RESULT_MESSAGE TEXT
);
-- The export of the delayed tasks' list (DelayedTaskMgmtAction.exportReport) runs report 7010's class.
INSERT INTO ADSMReports (REPORT_ID, REPORT_NAME, DESCRIPTION, PRIORITY, ACTION_ID, CLASS_NAME, BASE_TABLE_NAME) VALUES
	(7010, 'admp.common.delayed.background_task', 'admp.common.delayed.background_task', 7010, 0, 'com.adventnet.sym.adsm.common.server.delayedtask.DelayedTaskReport', 'ADSMBackgroundTaskQueue')
	ON CONFLICT DO NOTHING;
-- The enable/disable and unlock of single users (ReportsUtil 1003, 1004) and the enable/disable of computers
-- (2003): their audits (the assistant's listeners, the REST API's enable/disable) read the action of the report's row.
INSERT INTO ADSMReports (REPORT_ID, REPORT_NAME, DESCRIPTION, PRIORITY, ACTION_ID) VALUES
	(1003, 'admp.mgmt.user_mgmt.mgmtname.enable_disable_user', 'admp.mgmt.user_mgmt.mgmtname.enable_disable_user', 1003, 1208),
	(1004, 'admp.mgmt.user_mgmt.unlock_users.mgmtname.unlock_users', 'admp.mgmt.user_mgmt.unlock_users.mgmtname.unlock_users', 1004, 1015),
	(2003, 'admp.mgmt.comp_mgmt.common.mgmtname.enable_disable_computers', 'admp.mgmt.comp_mgmt.common.mgmtname.enable_disable_computers', 2003, 1036)
	ON CONFLICT DO NOTHING;

-- The permissions and "applies to" choices of the permission screens, by object type
-- (UserPermissionsUtil): NTFS permissions of folders and Exchange mailbox rights.
CREATE TABLE IF NOT EXISTS ADSMAccessMaskDetails (
	OBJECT_TYPE VARCHAR(50) NOT NULL,
	ACCESS_MASK BIGINT NOT NULL,
	ACCESS_MASK_STRING VARCHAR(255),
	PRIMARY KEY (OBJECT_TYPE, ACCESS_MASK)
);
INSERT INTO ADSMAccessMaskDetails (OBJECT_TYPE, ACCESS_MASK, ACCESS_MASK_STRING) VALUES
	('folder', 2032127, 'admp.fsm.permission.full_control'),
	('folder', 1245631, 'admp.fsm.permission.modify'),
	('folder', 1179817, 'admp.fsm.permission.read_and_execute'),
	('folder', 1179785, 'admp.fsm.permission.read'),
	('folder', 1180054, 'admp.fsm.permission.write'),
	('mailBox', 1, 'admp.mgmt.user_mgmt.mailbox_rights.full_mailbox_access'),
	('mailBox', 65536, 'admp.mgmt.user_mgmt.mailbox_rights.delete_mailbox_storage'),
	('mailBox', 131072, 'admp.mgmt.user_mgmt.mailbox_rights.read_permissions'),
	('mailBox', 262144, 'admp.mgmt.user_mgmt.mailbox_rights.change_permissions'),
	('mailBox', 524288, 'admp.mgmt.user_mgmt.mailbox_rights.take_ownership')
	ON CONFLICT DO NOTHING;
CREATE TABLE IF NOT EXISTS ADSMInheritFlagDetails (
	OBJECT_TYPE VARCHAR(50) NOT NULL,
	INHERIT_TYPE_FLAG BIGINT NOT NULL,
	APPLIES_TO_STRING VARCHAR(255),
	PRIMARY KEY (OBJECT_TYPE, INHERIT_TYPE_FLAG)
);
INSERT INTO ADSMInheritFlagDetails (OBJECT_TYPE, INHERIT_TYPE_FLAG, APPLIES_TO_STRING) VALUES
	('folder', 0, 'admp.fsm.applies_to.this_folder_only'),
	('folder', 3, 'admp.fsm.applies_to.this_folder_subfolders_and_files'),
	('folder', 2, 'admp.fsm.applies_to.this_folder_and_subfolders'),
	('folder', 1, 'admp.fsm.applies_to.this_folder_and_files'),
	('folder', 11, 'admp.fsm.applies_to.subfolders_and_files_only'),
	('folder', 10, 'admp.fsm.applies_to.subfolders_only'),
	('folder', 9, 'admp.fsm.applies_to.files_only'),
	('mailBox', 0, 'admp.mgmt.user_mgmt.mailbox_rights.applies_to.this_object_only'),
	('mailBox', 2, 'admp.mgmt.user_mgmt.mailbox_rights.applies_to.this_object_and_children')
	ON CONFLICT DO NOTHING;

-- The runs of custom scripts (CustomScript).
CREATE TABLE IF NOT EXISTS ADSMCustomScriptExecutionAudit (
	AUDIT_ID BIGSERIAL PRIMARY KEY,
	SOURCE VARCHAR(255),
	MODULE VARCHAR(255),
	COMMAND TEXT,
	OBJECT_NAME VARCHAR(500),
	AUDIT_PROPS TEXT,
	EXECUTION_START_TIME BIGINT,
	EXECUTION_END_TIME BIGINT,
	STATUS VARCHAR(255),
	OUTPUT TEXT
);

-- Stand-ins of the framework's sign-in captcha and privacy settings (CaptchaHandler, PrivacyHandler).
CREATE TABLE IF NOT EXISTS ADSCaptchaSettings (
	SETTING_ID INTEGER PRIMARY KEY,
	IS_ENABLED BOOLEAN NOT NULL DEFAULT FALSE,
	BAD_LOGIN_COUNT INTEGER NOT NULL DEFAULT 3
);
INSERT INTO ADSCaptchaSettings (SETTING_ID) VALUES (1) ON CONFLICT DO NOTHING;
CREATE TABLE IF NOT EXISTS ADSPrivacySettings (
	SETTING_ID INTEGER PRIMARY KEY,
	EXPORT_AUDIT_ENABLED BOOLEAN NOT NULL DEFAULT TRUE
);
INSERT INTO ADSPrivacySettings (SETTING_ID) VALUES (1) ON CONFLICT DO NOTHING;

-- The lists of objects that a bulk task brings in to create or modify (AddUserHandler): a list,
-- its objects (a row an object with its single values and status), the values of multi-valued
-- attributes and the custom attributes. AU_TABLE_NAME of an attribute names the table that keeps
-- its values, in its ATTRIB_COLUMN_NAME column.
ALTER TABLE ADSMAttributeDetails ADD COLUMN IF NOT EXISTS AU_TABLE_NAME VARCHAR(100);
CREATE TABLE IF NOT EXISTS ADSMAUUserCreation (
	USER_CREATION_ID BIGSERIAL PRIMARY KEY,
	NAME VARCHAR(255),
	DOMAIN_NAME VARCHAR(255),
	CONTAINER_NAME VARCHAR(1000),
	TEMPLATE_ID BIGINT,
	LOGIN_ID BIGINT,
	CREATION_TIME BIGINT
);
CREATE TABLE IF NOT EXISTS ADSMAUNamingAttributes (
	USER_INDEX BIGSERIAL PRIMARY KEY,
	USER_CREATION_ID BIGINT,
	CREATION_STATUS VARCHAR(50),
	CREATION_MESSAGE TEXT,
	PASSWORD TEXT,
	FULL_NAME VARCHAR(500),
	FIRST_NAME VARCHAR(255),
	LAST_NAME VARCHAR(255),
	DISPLAY_NAME VARCHAR(500),
	SAM_ACCOUNT_NAME VARCHAR(255),
	LOGON_NAME VARCHAR(500),
	EMAIL_ADDRESS VARCHAR(500),
	TITLE VARCHAR(255),
	DEPARTMENT VARCHAR(255),
	COMPANY VARCHAR(255),
	OFFICE VARCHAR(255),
	TELEPHONE_NUMBER VARCHAR(255),
	DESCRIPTION TEXT,
	DISTINGUISHED_NAME VARCHAR(1000),
	OBJECT_GUID VARCHAR(100),
	SID_STRING VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS ADSMAUCustomAttributes (
	UNIQUE_ID BIGSERIAL PRIMARY KEY,
	USER_CREATION_ID BIGINT,
	USER_INDEX BIGINT,
	CUSTOM_ATTRIB_NAME VARCHAR(255),
	CUSTOM_ATTRIB_VALUE TEXT
);

-- The operations of the management REST API (MgmtAPIDispatcher, /RestAPI/<OPERATION>): the static
-- handler of each (CLASS_NAME, METHOD_NAME).
CREATE TABLE IF NOT EXISTS ADMPRestAPIOperations (
	OPERATION VARCHAR(100) PRIMARY KEY,
	CLASS_NAME VARCHAR(255) NOT NULL,
	METHOD_NAME VARCHAR(100) NOT NULL
);
INSERT INTO ADMPRestAPIOperations (OPERATION, CLASS_NAME, METHOD_NAME) VALUES
	('ResetPwd', 'com.adventnet.sym.adsm.clientapi.mgmt.MUserMgmtAPIcall', 'resetPwd'),
	('UnlockUser', 'com.adventnet.sym.adsm.clientapi.mgmt.MUserMgmtAPIcall', 'unlockUser'),
	('EnableUser', 'com.adventnet.sym.adsm.clientapi.mgmt.MUserMgmtAPIcall', 'enableUser'),
	('DisableUser', 'com.adventnet.sym.adsm.clientapi.mgmt.MUserMgmtAPIcall', 'disableUser'),
	('DeleteUser', 'com.adventnet.sym.adsm.clientapi.mgmt.MUserMgmtAPIcall', 'deleteUser'),
	('MoveUser', 'com.adventnet.sym.adsm.clientapi.mgmt.MUserMgmtAPIcall', 'moveUser'),
	('ModifyDepartment', 'com.adventnet.sym.adsm.clientapi.mgmt.MUserMgmtAPIcall', 'modifyDepartment'),
	('ModifyManager', 'com.adventnet.sym.adsm.clientapi.mgmt.MUserMgmtAPIcall', 'modifyManager'),
	('CreateUser', 'com.adventnet.sym.adsm.clientapi.mgmt.MUserMgmtAPIcall', 'createUser'),
	('DeleteOU', 'com.adventnet.sym.adsm.clientapi.mgmt.MUserMgmtAPIcall', 'deleteOU'),
	('AddUsersToGroup', 'com.adventnet.sym.adsm.clientapi.mgmt.MGroupMgmtAPIcall', 'addUsersToGroup'),
	('RemoveUsersFromGroup', 'com.adventnet.sym.adsm.clientapi.mgmt.MGroupMgmtAPIcall', 'removeUsersFromGroup'),
	('AddComputersToGroup', 'com.adventnet.sym.adsm.clientapi.mgmt.MGroupMgmtAPIcall', 'addComputersToGroup'),
	('RemoveComputersFromGroup', 'com.adventnet.sym.adsm.clientapi.mgmt.MGroupMgmtAPIcall', 'removeComputersFromGroup'),
	('CreateGroup', 'com.adventnet.sym.adsm.clientapi.mgmt.MGroupMgmtAPIcall', 'createBulkGroup'),
	('DeleteGroup', 'com.adventnet.sym.adsm.clientapi.mgmt.MGroupMgmtAPIcall', 'deleteBulkGroup'),
	('MoveGroup', 'com.adventnet.sym.adsm.clientapi.mgmt.MGroupMgmtAPIcall', 'moveGroup'),
	('ListGroupMembers', 'com.adventnet.sym.adsm.clientapi.mgmt.MGroupMgmtAPIcall', 'listGroupMembers'),
	('ResetComputer', 'com.adventnet.sym.adsm.clientapi.mgmt.MComputerMgmtAPIcall', 'resetComputer'),
	('EnableComputer', 'com.adventnet.sym.adsm.clientapi.mgmt.MComputerMgmtAPIcall', 'enableComputer'),
	('DisableComputer', 'com.adventnet.sym.adsm.clientapi.mgmt.MComputerMgmtAPIcall', 'disableComputer'),
	('DeleteComputer', 'com.adventnet.sym.adsm.clientapi.mgmt.MComputerMgmtAPIcall', 'deleteComputer'),
	('MoveComputer', 'com.adventnet.sym.adsm.clientapi.mgmt.MComputerMgmtAPIcall', 'moveComputer')
	ON CONFLICT DO NOTHING;

-- The REST layer's entries (RestAPIFilter; ADSRestAPIDetails, which 04-certification-fileservers-assistant-restapi.sql fills too, defined here,
-- for this file runs first) of the operations above that the layer did not list; their domainName is
-- mandatory as for the other management operations.
CREATE TABLE IF NOT EXISTS ADSRestAPIDetails (
	API_ID BIGINT PRIMARY KEY,
	OPERATION VARCHAR(100) NOT NULL UNIQUE,
	HTTP_METHODS VARCHAR(100)
);
INSERT INTO ADSRestAPIDetails (API_ID, OPERATION, HTTP_METHODS) VALUES
	(31, 'DeleteOU', 'POST'), (32, 'AddComputersToGroup', 'POST'), (33, 'RemoveComputersFromGroup', 'POST'), (34, 'ResetComputer', 'POST'),
	(35, 'CreateGroup', 'POST'), (36, 'DeleteGroup', 'POST'), (37, 'MoveGroup', 'POST'), (38, 'ListGroupMembers', 'GET,POST')
	ON CONFLICT DO NOTHING;

-- The columns of the delayed tasks' list (view 41, BackgroundTaskDetails, of ColumnConfiguration).
-- (ADSMCustomViewColumns, the table of the column views, is created in 01-popup.sql, which runs first.)
INSERT INTO ADSMCustomViewColumns (CV_ID, COLUMN_ID, COLUMN_NAME, TABLE_NAME, DISPLAY_NAME, COLUMN_INDEX) VALUES
	(41, 4101, 'TASK_QUEUE_ID', 'ADSMBackgroundTaskQueue', 'admp.mgmt.delayed_task.column.task_id', 1),
	(41, 4102, 'ACTION_NAME', 'ADSMBackgroundTaskQueue', 'admp.mgmt.delayed_task.column.action', 2),
	(41, 4103, 'OBJECT_NAME', 'BackgroundTaskInputDetails', 'admp.mgmt.delayed_task.column.object_name', 3),
	(41, 4104, 'DOMAIN_NAME', 'ADSMBackgroundTaskQueue', 'admp.common.text.domain', 4),
	(41, 4105, 'SOURCE_ACTION', 'ADSMBackgroundTaskQueue', 'admp.mgmt.delayed_task.column.source', 5),
	(41, 4106, 'STATUS', 'ADSMBackgroundTaskQueue', 'admp.common.text.status', 6),
	(41, 4107, 'COMPLETED_PERCENT', 'ADSMBackgroundTaskQueue', 'admp.mgmt.delayed_task.column.completed', 7),
	(41, 4108, 'QUEUED_TIME', 'ADSMBackgroundTaskQueue', 'admp.mgmt.delayed_task.column.queued_time', 8),
	(41, 4109, 'RETRY_COUNT', 'ADSMBackgroundTaskQueue', 'admp.mgmt.delayed_task.column.retry_count', 9),
	(41, 4110, 'RESULT_MESSAGE', 'BackgroundTaskResult', 'admp.mgmt.delayed_task.column.result', 10)
	ON CONFLICT DO NOTHING;
