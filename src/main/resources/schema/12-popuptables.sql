-- The tables that three popup data sources read and no other file creates, and the
-- popups' configuration (01-popup.sql defines the popup tables; this file runs after it).
-- The role-permission popup: its action tabs per popup data model (ADMPRolePermissionsDataSource),
-- and the actions a tab is narrowed to (none listed: every action under the tab).
CREATE TABLE IF NOT EXISTS ADSMPopupActionSelMapping (
	POPUP_DATA_MODEL_ID BIGINT NOT NULL,
	POPUP_ACTION_TAB_ID BIGINT NOT NULL,
	POPUP_ACTION_TAB_NAME VARCHAR(255),
	POPUP_ACTION_TAB_DESC VARCHAR(1000),
	PRIORITY INTEGER,
	IS_DEFAULT_SELECTED BOOLEAN DEFAULT FALSE,
	IS_CHECKBOX_NEEDED BOOLEAN DEFAULT TRUE,
	ACTION_ID BIGINT NOT NULL,
	PRIMARY KEY (POPUP_DATA_MODEL_ID, POPUP_ACTION_TAB_ID)
);
CREATE TABLE IF NOT EXISTS RolePermissionPopupToActionId (
	POPUP_ACTION_TAB_ID BIGINT NOT NULL,
	ACTION_ID BIGINT NOT NULL,
	PRIMARY KEY (POPUP_ACTION_TAB_ID, ACTION_ID)
);
-- The attribute schema entries of the directory (CustomAttributeDataSource), as the report sync
-- of the attribute schema writes them.
CREATE TABLE IF NOT EXISTS ADSMAttributeSchemaDetails (
	UNIQUE_ID BIGINT PRIMARY KEY,
	OBJECT_GUID VARCHAR(100),
	DISTINGUISHED_NAME VARCHAR(1000),
	DOMAIN_NAME VARCHAR(255),
	ATTRIBUTE_NAME VARCHAR(255) NOT NULL,
	DATA_TYPE VARCHAR(255),
	IS_DEFAULT BOOLEAN DEFAULT FALSE,
	IS_DEFUNCT BOOLEAN DEFAULT FALSE,
	SYSTEM_FLAGS INTEGER DEFAULT 0
);
-- Members that are neither users, groups, computers nor contacts (MultiValueColumnDataSource).
CREATE TABLE IF NOT EXISTS ADSMOtherObjectGeneralDetails (
	UNIQUE_ID BIGINT PRIMARY KEY,
	DISTINGUISHED_NAME VARCHAR(2000),
	DOMAIN_NAME VARCHAR(255)
);
-- The groups held by other groups (front link the group that holds, back link the group held), kept
-- by the member sync with the member links (MultiValueColumnDataSource, LinkedAttributesUtil).
CREATE TABLE IF NOT EXISTS ADSMNestedLinkedAttrMemberDetails (
	FRONTLINK_OBJECT_ID BIGINT NOT NULL,
	BACKLINK_OBJECT_ID BIGINT NOT NULL,
	PRIMARY KEY (FRONTLINK_OBJECT_ID, BACKLINK_OBJECT_ID)
);
-- The contacts' object class, which the member popup (270) selects with the users', groups' and
-- computers' (08-directory.sql creates the table), kept by the sync as theirs is.
ALTER TABLE ADSMContactGeneralDetails ADD COLUMN IF NOT EXISTS OBJECT_CLASS VARCHAR(100);
INSERT INTO ADSMAttributeDetails (ATTRIB_ID, OBJECT_ID, ATTRIB_LDAP_NAME, ATTRIB_COLUMN_NAME, TABLE_NAME, DATA_HANDLER_TYPE) VALUES
	(4018, 4, 'objectClass', 'OBJECT_CLASS', 'ADSMContactGeneralDetails', 1)
	ON CONFLICT DO NOTHING;
-- The role-permission popup (data model 402): the management tab. Each column is put into a
-- Hashtable, so none may be empty.
INSERT INTO ADSMPopupActionSelMapping (POPUP_DATA_MODEL_ID, POPUP_ACTION_TAB_ID, POPUP_ACTION_TAB_NAME, POPUP_ACTION_TAB_DESC, PRIORITY, IS_DEFAULT_SELECTED, IS_CHECKBOX_NEEDED, ACTION_ID) VALUES
	(402, 1, 'Management', 'The management actions', 1, TRUE, TRUE, 100)
	ON CONFLICT DO NOTHING;
-- The custom attribute picker (popup 403) and the multi-valued column popup (popup 408), each with
-- search, and their columns: the attribute's name and type; the value.
INSERT INTO ADSMObjectPopup (POPUP_ID, POPUP_DATA_MODEL_ID, MODULE_NAME, IS_SINGLE_OR_MULTIPLE) VALUES
	(403, 403, 'CustomAttributePopup', 1),
	(408, 408, 'MultiValueColumnPopup', 1)
	ON CONFLICT DO NOTHING;
INSERT INTO ADSMPopupMenuMapping (POPUP_DATA_MODEL_ID, POPUP_MENU_ID, PRIORITY) VALUES
	(403, 1, 1), (408, 1, 1)
	ON CONFLICT DO NOTHING;
INSERT INTO ADSMCustomViews (CV_ID, CV_NAME, LOGIN_ID, IS_DEFAULT) VALUES
	(403, 'CustomAttributePopup', 1, TRUE), (408, 'MultiValueColumnPopup', 1, TRUE)
	ON CONFLICT DO NOTHING;
INSERT INTO ADSMCustomViewColumns (CV_ID, COLUMN_ID, COLUMN_NAME, TABLE_NAME, DISPLAY_NAME, COLUMN_INDEX, IS_VISIBLE, IS_UNIQUE_VALUE_COLUMN, IS_UNIQUE_DISPLAY_COLUMN) VALUES
	(403, 1, 'ATTRIBUTE_NAME', 'ADSMAttributeSchemaDetails', 'admp.common.text.name', 1, TRUE, TRUE, TRUE),
	(403, 2, 'DATA_TYPE', 'ADSMAttributeSchemaDetails', 'admp.common.text.type', 2, TRUE, FALSE, FALSE),
	(408, 1, 'VALUE', NULL, 'admp.common.text.name', 1, TRUE, TRUE, TRUE)
	ON CONFLICT DO NOTHING;
-- The other popups' data models, each with its columns and menu items (search 1, page navigation 3,
-- refresh 4): the group picker (popup 1, data model 3, beside the user picker), the member
-- candidates (270), the DFS namespaces (280), the Microsoft 365 mailboxes (359; by user principal
-- name for the mailbox permissions), the AD and Microsoft 365 groups (401; the columns 15, 1087
-- and 1088 that its directory filter shows or hides), the file servers, shares and folders (81,
-- 405, 418: their columns are those of the listing, FileServerSelection, ShareSelection or
-- FolderSelection), the GPO settings (406), the layouts and templates (407, 419; the group
-- category column 1066), the NAS computers (409), the Microsoft 365 groups (410; by mail for the
-- mailbox permissions) and admin roles (411, with the views of its privilege options), the
-- operating systems (412), the OUs (413), the privileged objects (414), the report previews (415,
-- 416) and the workflow technicians (420).
INSERT INTO ADSMObjectPopup (POPUP_ID, POPUP_DATA_MODEL_ID, MODULE_NAME, IS_SINGLE_OR_MULTIPLE) VALUES
	(1, 3, 'GroupPopup', 2),
	(270, 270, 'GroupMemberPopup', 2),
	(280, 280, 'DFSNamespaceSelection', 1),
	(359, 359, 'O365MailboxDeleg', 2),
	(401, 401, 'AllDirGroupsPopup', 2),
	(81, 81, 'FolderSelection', 1),
	(405, 405, 'FolderSelection', 1),
	(418, 418, 'ShareSelection', 1),
	(406, 406, 'GPOSettingsPopup', 2),
	(407, 407, 'LayoutPopup', 1),
	(419, 419, 'LayoutPopup', 1),
	(409, 409, 'NASPopup', 1),
	(410, 410, 'O365GroupPopup', 2),
	(411, 411, 'O365RolesPopup', 2),
	(412, 412, 'OSPopup', 2),
	(413, 413, 'OUPopup', 2),
	(414, 414, 'PrivilegedEntitiesPopup', 2),
	(415, 415, 'ReportPreviewPopup', 2),
	(416, 416, 'ReportPreviewPopup', 2),
	(420, 420, 'WFTechnicianPopup', 2)
	ON CONFLICT DO NOTHING;
INSERT INTO ADSMPopupMenuMapping (POPUP_DATA_MODEL_ID, POPUP_MENU_ID, PRIORITY) VALUES
	(3, 1, 1), (3, 3, 2), (3, 4, 3),
	(270, 1, 1), (270, 3, 2), (270, 4, 3),
	(280, 1, 1), (280, 3, 2), (280, 4, 3),
	(359, 1, 1), (359, 3, 2), (359, 4, 3),
	(401, 1, 1), (401, 3, 2),
	(81, 1, 1), (81, 3, 2), (81, 4, 3),
	(405, 1, 1), (405, 3, 2), (405, 4, 3),
	(418, 1, 1), (418, 3, 2), (418, 4, 3),
	(406, 1, 1), (406, 3, 2),
	(407, 1, 1), (407, 3, 2),
	(419, 1, 1), (419, 3, 2),
	(409, 1, 1), (409, 3, 2), (409, 4, 3),
	(410, 1, 1), (410, 3, 2),
	(411, 1, 1), (411, 3, 2), (411, 4, 3),
	(412, 1, 1), (412, 3, 2),
	(413, 1, 1), (413, 3, 2), (413, 4, 3),
	(414, 1, 1), (414, 3, 2),
	(415, 1, 1), (415, 3, 2),
	(416, 1, 1), (416, 3, 2),
	(420, 1, 1), (420, 3, 2)
	ON CONFLICT DO NOTHING;
INSERT INTO ADSMCustomViews (CV_ID, CV_NAME, LOGIN_ID, IS_DEFAULT) VALUES
	(3, 'GroupPopup', 1, TRUE), (270, 'GroupMemberPopup', 1, TRUE), (280, 'DFSNamespaceSelection', 1, TRUE),
	(359, 'O365MailboxDeleg', 1, TRUE), (360, 'O365MailboxDelegUPN', 1, TRUE), (401, 'AllDirGroupsPopup', 1, TRUE),
	(407, 'LayoutPopup', 1, TRUE), (409, 'NASPopup', 1, TRUE), (410, 'O365GroupPopup', 1, TRUE), (4100, 'O365GROUPSELUPN', 1, TRUE),
	(411, 'O365RolesPopup', 1, TRUE), (4111, 'O365PrivilegedRolesWithObjectID', 1, TRUE), (4112, 'M365RolesWithObjectIDPrivilege', 1, TRUE),
	(4113, 'AllM365RolesWithObjectIDPrivilege', 1, TRUE), (412, 'OSPopup', 1, TRUE), (413, 'OUPopup', 1, TRUE),
	(414, 'PrivilegedEntitiesPopup', 1, TRUE), (420, 'WFTechnicianPopup', 1, TRUE)
	ON CONFLICT DO NOTHING;
INSERT INTO ADSMCustomViewColumns (CV_ID, COLUMN_ID, COLUMN_NAME, TABLE_NAME, DISPLAY_NAME, COLUMN_INDEX, IS_VISIBLE, IS_UNIQUE_VALUE_COLUMN, IS_UNIQUE_DISPLAY_COLUMN) VALUES
	(3, 1, 'GROUP_NAME', 'ADSMGroupGeneralDetails', 'admp.common.text.name', 1, TRUE, FALSE, TRUE),
	(3, 2, 'DISTINGUISHED_NAME', 'ADSMGroupGeneralDetails', 'admp.common.text.distinguished_name', 2, TRUE, TRUE, FALSE),
	(270, 1, 'DISPLAY_NAME', NULL, 'admp.common.text.name', 1, TRUE, FALSE, TRUE),
	(270, 2, 'OU_NAME', NULL, 'admp.common.text.ou_name', 2, TRUE, FALSE, FALSE),
	(270, 3, 'DISTINGUISHED_NAME', NULL, 'admp.common.text.distinguished_name', 3, FALSE, TRUE, FALSE),
	(280, 1, 'DISPLAY_NAME', 'ADSMDFSNamespaces', 'admp.common.text.name', 1, TRUE, FALSE, TRUE),
	(280, 2, 'ENTRY_PATH', 'ADSMDFSNamespaces', 'admp.common.text.path', 2, TRUE, TRUE, FALSE),
	(359, 1, 'DISPLAY_NAME', 'O365Users', 'admp.common.text.name', 1, TRUE, FALSE, TRUE),
	(359, 2, 'USER_PRINCIPAL_NAME', 'O365Users', 'admp.common.text.user_principal_name', 2, TRUE, FALSE, FALSE),
	(359, 3, 'OBJECT_ID', 'O365Users', 'OBJECT_ID', 3, FALSE, TRUE, FALSE),
	(360, 1, 'DISPLAY_NAME', 'O365Users', 'admp.common.text.name', 1, TRUE, FALSE, FALSE),
	(360, 2, 'USER_PRINCIPAL_NAME', 'O365Users', 'admp.common.text.user_principal_name', 2, TRUE, TRUE, TRUE),
	(360, 3, 'OBJECT_ID', 'O365Users', 'OBJECT_ID', 3, FALSE, FALSE, FALSE),
	(401, 1, 'NAME', NULL, 'admp.common.text.name', 1, TRUE, FALSE, TRUE),
	(401, 2, 'GROUP_TYPE', NULL, 'admp.common.text.type', 2, TRUE, FALSE, FALSE),
	(401, 15, 'OU_NAME', NULL, 'admp.common.text.ou_name', 3, TRUE, FALSE, FALSE),
	(401, 1087, 'IAM_APPLICATION', NULL, 'admp.common.text.iam_application', 4, TRUE, FALSE, FALSE),
	(401, 1088, 'EMAIL', NULL, 'admp.common.text.email_address', 5, TRUE, FALSE, FALSE),
	(401, 6, 'OBJECT_ID', NULL, 'OBJECT_ID', 6, FALSE, TRUE, FALSE),
	(407, 1, 'LAYOUT_ID', 'FcLayout', 'LAYOUT_ID', 1, TRUE, TRUE, FALSE),
	(407, 2, 'LAYOUT_NAME', 'FcLayout', 'admp.common.text.name', 2, TRUE, FALSE, TRUE),
	(407, 1066, 'TEMPLATE_GROUP_CATEGORY_ID', 'FcLayout', 'admp.common.text.type', 3, TRUE, FALSE, FALSE),
	(409, 1, 'COMPUTER_NAME', 'ADSMComputerGeneralDetails', 'admp.common.text.name', 1, TRUE, FALSE, TRUE),
	(409, 2, 'OPERATING_SYSTEM', 'ADSMComputerGeneralDetails', 'admp.common.text.operating_system', 2, TRUE, FALSE, FALSE),
	(409, 3, 'DISTINGUISHED_NAME', 'ADSMComputerGeneralDetails', 'admp.common.text.distinguished_name', 3, TRUE, TRUE, FALSE),
	(410, 1, 'DISPLAY_NAME', 'O365Groups', 'admp.common.text.name', 1, TRUE, FALSE, TRUE),
	(410, 2, 'GROUP_TYPE', 'O365Groups', 'admp.common.text.type', 2, TRUE, FALSE, FALSE),
	(410, 3, 'EMAIL_ADDRESS', 'O365Groups', 'admp.common.text.email_address', 3, TRUE, FALSE, FALSE),
	(410, 4, 'GROUP_ID', 'O365Groups', 'GROUP_ID', 4, FALSE, TRUE, FALSE),
	(4100, 1, 'DISPLAY_NAME', 'O365Groups', 'admp.common.text.name', 1, TRUE, FALSE, FALSE),
	(4100, 2, 'EMAIL_ADDRESS', 'O365Groups', 'admp.common.text.email_address', 2, TRUE, TRUE, TRUE),
	(411, 1, 'ROLE_NAME', 'ADSMWAADO365RoleDetails', 'admp.common.text.name', 1, TRUE, FALSE, TRUE),
	(411, 2, 'DESCRIPTION', 'ADSMWAADO365RoleDetails', 'admp.common.text.description', 2, TRUE, FALSE, FALSE),
	(411, 3, 'OBJECT_ID', 'ADSMWAADO365RoleDetails', 'OBJECT_ID', 3, FALSE, TRUE, FALSE),
	(4111, 1, 'ROLE_NAME', 'ADSMWAADO365RoleDetails', 'admp.common.text.name', 1, TRUE, FALSE, TRUE),
	(4111, 2, 'OBJECT_ID', 'ADSMWAADO365RoleDetails', 'OBJECT_ID', 2, FALSE, TRUE, FALSE),
	(4112, 1, 'ROLE_NAME', 'ADSMWAADO365RoleDetails', 'admp.common.text.name', 1, TRUE, FALSE, TRUE),
	(4112, 2, 'IS_PRIVILEGED', 'ADSMWAADO365RoleDetails', 'admp.common.text.type', 2, TRUE, FALSE, FALSE),
	(4112, 3, 'OBJECT_ID', 'ADSMWAADO365RoleDetails', 'OBJECT_ID', 3, FALSE, TRUE, FALSE),
	(4113, 1, 'ROLE_NAME', 'ADSMWAADO365RoleDetails', 'admp.common.text.name', 1, TRUE, FALSE, TRUE),
	(4113, 2, 'IS_PRIVILEGED', 'ADSMWAADO365RoleDetails', 'admp.common.text.type', 2, TRUE, FALSE, FALSE),
	(4113, 3, 'OBJECT_ID', 'ADSMWAADO365RoleDetails', 'OBJECT_ID', 3, FALSE, TRUE, FALSE),
	(412, 1, 'OS_NAME', 'ADSMOSConfiguration', 'admp.common.text.operating_system', 1, TRUE, TRUE, TRUE),
	(413, 1, 'NAME', 'ADSMOUDetails', 'admp.common.text.name', 1, TRUE, FALSE, TRUE),
	(413, 2, 'DISTINGUISHED_NAME', 'ADSMOUDetails', 'admp.common.text.distinguished_name', 2, TRUE, TRUE, FALSE),
	(414, 1, 'OBJECT_NAME', 'ADSMPrivilegedObjectDetails', 'admp.common.text.name', 1, TRUE, FALSE, TRUE),
	(414, 2, 'OBJECT_CLASS', 'ADSMPrivilegedObjectDetails', 'admp.common.text.object_type', 2, TRUE, FALSE, FALSE),
	(414, 3, 'OU_NAME', 'ADSMPrivilegedObjectDetails', 'admp.common.text.ou_name', 3, TRUE, FALSE, FALSE),
	(414, 4, 'UVH_ID', 'ADSMPrivilegedObjectDetails', 'UVH_ID', 4, FALSE, TRUE, FALSE),
	(420, 1, 'NAME', 'AaaLogin', 'admp.common.text.name', 1, TRUE, FALSE, TRUE),
	(420, 2, 'DOMAINNAME', 'AaaLogin', 'admp.common.text.domain_name', 2, TRUE, FALSE, FALSE),
	(420, 3, 'LOGIN_ID', 'AaaLogin', 'LOGIN_ID', 3, FALSE, TRUE, FALSE)
	ON CONFLICT DO NOTHING;
