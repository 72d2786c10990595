-- Issue 10: the tables that three popup data sources read and no other file creates, and the
-- popups' configuration (p10-popup.sql defines the popup tables; this file runs after it).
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
