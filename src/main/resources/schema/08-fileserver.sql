-- File-server permission management (FileServerMgmtUtil). How many permission changes
-- each technician made on servers of each kind (ntfs, dfs, nas); the columns of the file-server
-- list (view 101, FileServerList); the column views of the folder selection popup's listings: the
-- configured file servers, a server's shares and a share's folders (the session's ShareResult_
-- and FolderResult_ tables, whose names the popup sets).
CREATE TABLE IF NOT EXISTS ADSMFSMUsageCount (
	SERVER_TYPE VARCHAR(20) NOT NULL,
	LOGIN_ID BIGINT NOT NULL,
	USAGE_COUNT BIGINT,
	LAST_USED_TIME BIGINT,
	PRIMARY KEY (SERVER_TYPE, LOGIN_ID)
);
INSERT INTO ADSMCustomViews (CV_ID, CV_NAME, LOGIN_ID, IS_DEFAULT) VALUES
	(151, 'FileServerSelection', 1, TRUE),
	(152, 'ShareSelection', 1, TRUE),
	(153, 'FolderSelection', 1, TRUE)
ON CONFLICT DO NOTHING;
INSERT INTO ADSMCustomViewColumns (CV_ID, COLUMN_ID, COLUMN_NAME, TABLE_NAME, DISPLAY_NAME, COLUMN_INDEX, IS_VISIBLE, IS_UNIQUE_VALUE_COLUMN, IS_UNIQUE_DISPLAY_COLUMN) VALUES
	(101, 1, 'DISPLAY_NAME', 'ADSMFileSystems', 'admp.mgmt.fileserver.column.server', 1, TRUE, FALSE, TRUE),
	(101, 2, 'ACCESS_PATH', 'ADSMFileSystems', 'admp.mgmt.fileserver.column.path', 2, TRUE, FALSE, FALSE),
	(101, 3, 'DOMAIN_NAME', 'ADSMFileSystems', 'admp.mgmt.common.text.domain_name', 3, TRUE, FALSE, FALSE),
	(101, 4, 'OBJECT_GUID', 'ADSMFileSystems', 'admp.mgmt.fileserver.column.server', 4, FALSE, TRUE, FALSE),
	(151, 1, 'ACCESS_PATH', 'ADSMFileSystems', 'admp.mgmt.fileserver.column.path', 1, TRUE, TRUE, FALSE),
	(151, 2, 'DISPLAY_NAME', 'ADSMFileSystems', 'admp.mgmt.fileserver.column.server', 2, TRUE, FALSE, TRUE),
	(151, 3, 'DOMAIN_NAME', 'ADSMFileSystems', 'admp.mgmt.common.text.domain_name', 3, TRUE, FALSE, FALSE),
	(151, 4, 'OBJECT_GUID', 'ADSMFileSystems', 'admp.mgmt.fileserver.column.server', 4, FALSE, FALSE, FALSE),
	(152, 1, 'FOLDER_PATH', 'ShareResult', 'admp.mgmt.fileserver.column.path', 1, TRUE, TRUE, FALSE),
	(152, 2, 'FOLDER_NAME', 'ShareResult', 'admp.mgmt.fileserver.column.name', 2, TRUE, FALSE, TRUE),
	(152, 3, 'FOLDER_TYPE', 'ShareResult', 'admp.mgmt.fileserver.column.name', 3, FALSE, FALSE, FALSE),
	(152, 4, 'LOCAL_PATH', 'ShareResult', 'admp.mgmt.fileserver.column.local_path', 4, TRUE, FALSE, FALSE),
	(153, 1, 'FOLDER_PATH', 'FolderResult', 'admp.mgmt.fileserver.column.path', 1, TRUE, TRUE, FALSE),
	(153, 2, 'FOLDER_NAME', 'FolderResult', 'admp.mgmt.fileserver.column.name', 2, TRUE, FALSE, TRUE),
	(153, 3, 'FOLDER_TYPE', 'FolderResult', 'admp.mgmt.fileserver.column.name', 3, FALSE, FALSE, FALSE),
	(153, 4, 'MODIFIED_TIME', 'FolderResult', 'admp.mgmt.fileserver.column.modified_time', 4, TRUE, FALSE, FALSE)
ON CONFLICT DO NOTHING;
