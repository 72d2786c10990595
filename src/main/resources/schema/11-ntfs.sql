-- The lines of a bulk (CSV) file server permission change, as
-- FileServerMgmtHandler.addUserDetailsList writes them and CommitNTFSPermission.bulkModifyPermissions
-- (request action 5005) reads them: each line's type (allow/deny) and what it applies to, its
-- folders, its permissions and the objects (SIDs) it is for, one row a value. ADSMAUObjectSid and
-- ADSMAUObjectSID are one table (names fold to lower case).
ALTER TABLE ADSMAUNamingAttributes ADD COLUMN IF NOT EXISTS APPLIES_TO VARCHAR(100);
ALTER TABLE ADSMAUNamingAttributes ADD COLUMN IF NOT EXISTS TYPE VARCHAR(50);
CREATE TABLE IF NOT EXISTS ADSMAUFolderPath (
	USER_CREATION_ID BIGINT,
	USER_INDEX BIGINT,
	BULK_FOLDER_PATH VARCHAR(1000)
);
CREATE TABLE IF NOT EXISTS ADSMAUPermissionDetails (
	USER_CREATION_ID BIGINT,
	USER_INDEX BIGINT,
	BULK_PERMISSION VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS ADSMAUObjectSid (
	USER_CREATION_ID BIGINT,
	USER_INDEX BIGINT,
	BULK_OBJECT_SID VARCHAR(255),
	BULK_OBJECT_NAME VARCHAR(1000),
	BULK_OBJECT_TYPE VARCHAR(100)
);
