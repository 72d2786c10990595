-- The names (sAMAccountName or DN) of the objects a bulk file server permission change
-- applies to, one row a name (UserMgmtUtil.multiValuAttribsTables).
CREATE TABLE IF NOT EXISTS ADSMAUObjectNames (
	USER_CREATION_ID BIGINT,
	USER_INDEX BIGINT,
	BULK_SAM_ACCOUNT_NAME VARCHAR(255),
	BULK_DISTINGUISHED_NAME VARCHAR(1000)
);
