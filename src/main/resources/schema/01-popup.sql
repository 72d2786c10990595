-- The popups. ADSMObjectType names the data source class of an object type,
-- ADSMObjectViewModel the model class of a view model; a popup (POPUP_ID) has one or more data
-- models (POPUP_DATA_MODEL_ID) with their module (column configuration), single or multiple
-- selection, and menu items (PopupSelectionConstants ids).
CREATE TABLE IF NOT EXISTS ADSMObjectType (
	OBJECT_TYPE_ID INTEGER PRIMARY KEY,
	OBJECT_TYPE_NAME VARCHAR(100),
	CLASS_NAME VARCHAR(255) NOT NULL
);
CREATE TABLE IF NOT EXISTS ADSMObjectViewModel (
	VIEW_MODEL_ID INTEGER PRIMARY KEY,
	VIEW_NAME VARCHAR(100),
	CLASS_NAME VARCHAR(255) NOT NULL
);
CREATE TABLE IF NOT EXISTS ADSMObjectPopup (
	POPUP_ID BIGINT NOT NULL,
	POPUP_DATA_MODEL_ID BIGINT NOT NULL,
	MODULE_NAME VARCHAR(100),
	IS_SINGLE_OR_MULTIPLE INTEGER,
	PRIMARY KEY (POPUP_ID, POPUP_DATA_MODEL_ID)
);
CREATE TABLE IF NOT EXISTS ADSMPopupMenuMapping (
	POPUP_DATA_MODEL_ID BIGINT NOT NULL,
	POPUP_MENU_ID INTEGER NOT NULL,
	PRIORITY INTEGER,
	PRIMARY KEY (POPUP_DATA_MODEL_ID, POPUP_MENU_ID)
);
CREATE TABLE IF NOT EXISTS ADSMPopupMacros (
	POPUP_ID BIGINT NOT NULL,
	MACRO VARCHAR(255) NOT NULL,
	PRIORITY INTEGER,
	PRIMARY KEY (POPUP_ID, MACRO)
);
-- The framework's table popups: the data source and request classes of a popup, and its columns.
CREATE TABLE IF NOT EXISTS ADSTablePopups (
	POPUP_NAME VARCHAR(100) PRIMARY KEY,
	DATA_SOURCE_CLASS VARCHAR(255) NOT NULL,
	PARAMS_CLASS VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS ADSTablePopupColumns (
	POPUP_NAME VARCHAR(100) NOT NULL,
	COLUMN_ID VARCHAR(50) NOT NULL,
	TABLE_NAME VARCHAR(100) NOT NULL,
	COLUMN_NAME VARCHAR(100) NOT NULL,
	DISPLAY_NAME VARCHAR(255),
	PRIORITY INTEGER,
	PRIMARY KEY (POPUP_NAME, COLUMN_ID)
);
INSERT INTO ADSMObjectType (OBJECT_TYPE_ID, OBJECT_TYPE_NAME, CLASS_NAME) VALUES
	(3, 'group', 'com.adventnet.sym.adsm.common.server.popup.datasource.GroupDataSource'),
	(10, 'user', 'com.adventnet.sym.adsm.common.server.popup.datasource.UserDataSource'),
	(81, 'ntfsFolder', 'com.adventnet.sym.adsm.common.server.popup.datasource.NTFSFolderSelectionDataSource'),
	(270, 'groupMember', 'com.adventnet.sym.adsm.common.server.popup.datasource.GroupMemberDataSource'),
	(280, 'dfsNamespace', 'com.adventnet.sym.adsm.common.server.popup.datasource.DFSNamespaceDataSource'),
	(359, 'o365Mailbox', 'com.adventnet.sym.adsm.common.server.popup.datasource.O365MailboxDelegDataSource'),
	(401, 'allDirectoryGroups', 'com.adventnet.sym.adsm.common.server.popup.datasource.AllDirGroupsDatasource'),
	(402, 'rolePermissions', 'com.adventnet.sym.adsm.common.server.popup.datasource.ADMPRolePermissionsDataSource'),
	(403, 'customAttribute', 'com.adventnet.sym.adsm.common.server.popup.datasource.CustomAttributeDataSource'),
	(404, 'dynamicGroupPreview', 'com.adventnet.sym.adsm.common.server.popup.datasource.DynamicGroupPreviewDataSource'),
	(405, 'folder', 'com.adventnet.sym.adsm.common.server.popup.datasource.FolderSelectionDataSource'),
	(406, 'gpoSettings', 'com.adventnet.sym.adsm.common.server.popup.datasource.GPOSettingsSelectionDataSource'),
	(407, 'layout', 'com.adventnet.sym.adsm.common.server.popup.datasource.LayoutSelectionDataSource'),
	(408, 'multiValueColumn', 'com.adventnet.sym.adsm.common.server.popup.datasource.MultiValueColumnDataSource'),
	(409, 'nas', 'com.adventnet.sym.adsm.common.server.popup.datasource.NASDataSource'),
	(410, 'o365Group', 'com.adventnet.sym.adsm.common.server.popup.datasource.O365GroupDataSource'),
	(411, 'o365Role', 'com.adventnet.sym.adsm.common.server.popup.datasource.O365RolesDataSource'),
	(412, 'operatingSystem', 'com.adventnet.sym.adsm.common.server.popup.datasource.OSSelDataSource'),
	(413, 'ou', 'com.adventnet.sym.adsm.common.server.popup.datasource.OUDataSourceForRequester'),
	(414, 'privilegedEntity', 'com.adventnet.sym.adsm.common.server.popup.datasource.PrivilegedEntitiesDataSource'),
	(415, 'reportPreview', 'com.adventnet.sym.adsm.common.server.popup.datasource.ReportPreviewDatasource'),
	(416, 'reportPreviewExternal', 'com.adventnet.sym.adsm.common.server.popup.datasource.ReportPreviewExternalDataSource'),
	(417, 'restApiConfiguration', 'com.adventnet.sym.adsm.common.server.popup.datasource.RestApiConfigurationDatasource'),
	(418, 'share', 'com.adventnet.sym.adsm.common.server.popup.datasource.ShareSelectionDataSource'),
	(419, 'template', 'com.adventnet.sym.adsm.common.server.popup.datasource.TemplateSelectionDataSource'),
	(420, 'workflowTechnician', 'com.adventnet.sym.adsm.common.server.popup.datasource.WFTechnicianDataSource')
	ON CONFLICT DO NOTHING;
INSERT INTO ADSMObjectViewModel (VIEW_MODEL_ID, VIEW_NAME, CLASS_NAME) VALUES
	(1, 'table', 'com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel'),
	(2, 'tree', 'com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTreeDataModel'),
	(3, 'search', 'com.adventnet.sym.adsm.common.server.popup.datamodel.PopupSearchDataModel'),
	(4, 'addRemove', 'com.adventnet.sym.adsm.common.server.popup.datamodel.PopupAddRemoveDataModel'),
	(5, 'multiSelectionList', 'com.adventnet.sym.adsm.common.server.popup.datamodel.MultiSelectionListDataModel'),
	(6, 'explorer', 'com.adventnet.sym.adsm.common.server.popup.datamodel.PopupExplorerDataModel'),
	(7, 'rolePermissions', 'com.adventnet.sym.adsm.common.server.popup.datamodel.ADMPRolePermissionsDataModel'),
	(8, 'csvImport', 'com.adventnet.sym.adsm.common.server.popup.datamodel.CSVImportDataModel'),
	(9, 'importCSV', 'com.adventnet.sym.adsm.common.server.popup.datamodel.ImportCSVDataModel'),
	(10, 'gpoSettings', 'com.adventnet.sym.adsm.common.server.popup.datamodel.GPOSettingsDataModel'),
	(11, 'reports', 'com.adventnet.sym.adsm.common.server.popup.datamodel.ReportsDataModel'),
	(12, 'conditionalAccessPolicy', 'com.adventnet.sym.adsm.common.server.popup.datamodel.ConditionalAccessPolicyDataModel'),
	(13, 'restApiConfiguration', 'com.adventnet.sym.adsm.common.server.popup.datamodel.RestApiConfigurationDataModel')
	ON CONFLICT DO NOTHING;
-- The user picker: popup 1, its data model 1 over the UserPopup columns, several users at a time,
-- with search, page navigation and refresh.
INSERT INTO ADSMObjectPopup (POPUP_ID, POPUP_DATA_MODEL_ID, MODULE_NAME, IS_SINGLE_OR_MULTIPLE) VALUES
	(1, 1, 'UserPopup', 2)
	ON CONFLICT DO NOTHING;
INSERT INTO ADSMPopupMenuMapping (POPUP_DATA_MODEL_ID, POPUP_MENU_ID, PRIORITY) VALUES
	(1, 1, 1), (1, 3, 2), (1, 4, 3)
	ON CONFLICT DO NOTHING;
-- The dynamic group preview: popup 404, its data model 404 over the DynamicGroupPreview columns (the
-- members' DN, name and object type), several at a time.
INSERT INTO ADSMObjectPopup (POPUP_ID, POPUP_DATA_MODEL_ID, MODULE_NAME, IS_SINGLE_OR_MULTIPLE) VALUES
	(404, 404, 'DynamicGroupPreview', 2)
	ON CONFLICT DO NOTHING;
-- The tables of the column views, whose views 07-customview.sql seeds; defined here, for this file
-- runs first.
CREATE TABLE IF NOT EXISTS ADSMCustomViews (
	CV_ID BIGINT PRIMARY KEY,
	CV_NAME VARCHAR(100) NOT NULL,
	LOGIN_ID BIGINT,
	IS_DEFAULT BOOLEAN NOT NULL DEFAULT FALSE
);
CREATE TABLE IF NOT EXISTS ADSMCustomViewColumns (
	CV_ID BIGINT NOT NULL,
	COLUMN_ID INTEGER NOT NULL,
	COLUMN_NAME VARCHAR(255) NOT NULL,
	TABLE_NAME VARCHAR(255),
	DISPLAY_NAME VARCHAR(255),
	COLUMN_INDEX INTEGER NOT NULL DEFAULT 0,
	IS_VISIBLE BOOLEAN NOT NULL DEFAULT TRUE,
	IS_HEADER BOOLEAN NOT NULL DEFAULT FALSE,
	IS_SORT BOOLEAN NOT NULL DEFAULT TRUE,
	IS_UNIQUE_VALUE_COLUMN BOOLEAN NOT NULL DEFAULT FALSE,
	IS_UNIQUE_DISPLAY_COLUMN BOOLEAN NOT NULL DEFAULT FALSE,
	COLUMN_VISIBLE_SIZE INTEGER,
	PRIMARY KEY (CV_ID, COLUMN_ID)
);
INSERT INTO ADSMCustomViews (CV_ID, CV_NAME, LOGIN_ID, IS_DEFAULT) VALUES (404, 'DynamicGroupPreview', 1, TRUE) ON CONFLICT DO NOTHING;
INSERT INTO ADSMCustomViewColumns (CV_ID, COLUMN_ID, COLUMN_NAME, TABLE_NAME, DISPLAY_NAME, COLUMN_INDEX, IS_VISIBLE, IS_UNIQUE_VALUE_COLUMN, IS_UNIQUE_DISPLAY_COLUMN) VALUES
	(404, 1, 'FULL_NAME', NULL, 'admp.common.text.name', 1, TRUE, FALSE, TRUE),
	(404, 2, 'DISTINGUISHED_NAME', NULL, 'admp.common.text.distinguished_name', 2, TRUE, TRUE, FALSE),
	(404, 3, 'OBJECT_TYPE', NULL, 'admp.common.text.object_type', 3, TRUE, FALSE, FALSE)
	ON CONFLICT DO NOTHING;
-- The user picker's columns (module UserPopup of popup 1): name and DN, the DN its value.
INSERT INTO ADSMCustomViews (CV_ID, CV_NAME, LOGIN_ID, IS_DEFAULT) VALUES (1, 'UserPopup', 1, TRUE) ON CONFLICT DO NOTHING;
INSERT INTO ADSMCustomViewColumns (CV_ID, COLUMN_ID, COLUMN_NAME, TABLE_NAME, DISPLAY_NAME, COLUMN_INDEX, IS_VISIBLE, IS_UNIQUE_VALUE_COLUMN, IS_UNIQUE_DISPLAY_COLUMN) VALUES
	(1, 1, 'FULL_NAME', 'ADSMUserGeneralDetails', 'admp.common.text.name', 1, TRUE, FALSE, TRUE),
	(1, 2, 'DISTINGUISHED_NAME', 'ADSMUserGeneralDetails', 'admp.common.text.distinguished_name', 2, TRUE, TRUE, FALSE)
	ON CONFLICT DO NOTHING;
