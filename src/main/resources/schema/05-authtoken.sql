-- The scopes and the audit of the REST API's auth tokens (AuthTokenUtil).
-- The token table itself belongs with the REST tickets (TicketHandler); it is defined here, with
-- the columns its callers read, only when no earlier file has defined it.
CREATE TABLE IF NOT EXISTS AdmpMobileAuthTokens (
	UNIQUE_ID BIGSERIAL PRIMARY KEY,
	LOGIN_ID BIGINT,
	AuthToken VARCHAR(100) NOT NULL UNIQUE,
	AUTHTOKEN_NAME VARCHAR(100),
	SCOPES TEXT,
	TIME_GENERATED BIGINT DEFAULT 0,
	TIME_LAST_ACCESSED BIGINT DEFAULT 0,
	ValidDate BIGINT DEFAULT 0,
	GENERATOR_LOGIN_ID BIGINT,
	GENERATOR_NAME VARCHAR(255),
	IP_ADDRESS_GENERATED VARCHAR(255),
	IP_ADDRESS_LAST_ACCESSED VARCHAR(255),
	USER_AGENT_LAST_ACCESSED VARCHAR(1000)
);
ALTER TABLE AdmpMobileAuthTokens ADD COLUMN IF NOT EXISTS AUTHTOKEN_NAME VARCHAR(100);
ALTER TABLE AdmpMobileAuthTokens ADD COLUMN IF NOT EXISTS SCOPES TEXT;
-- A scope: the REST operations (last segment of the request URI, comma-separated) and the HTTP
-- methods (comma-separated; none: every method) it covers.
CREATE TABLE IF NOT EXISTS ADMPAuthTokenScopes (
	SCOPE_ID BIGINT PRIMARY KEY,
	SCOPE_NAME VARCHAR(100) NOT NULL UNIQUE,
	DISPLAY_KEY VARCHAR(255),
	OPERATIONS TEXT,
	HTTP_METHODS VARCHAR(100)
);
INSERT INTO ADMPAuthTokenScopes (SCOPE_ID, SCOPE_NAME, DISPLAY_KEY, OPERATIONS, HTTP_METHODS) VALUES
	(1, 'modify_user', 'admp.auth_token.text.scope_modify_user', 'CreateUser,ModifyUser,ResetPwd,UnlockUser,EnableUser,DisableUser,MoveUser,ModifyDepartment,ModifyManager', NULL),
	(2, 'modify_group', 'admp.auth_token.text.scope_modify_group', 'CreateGroup,ModifyGroup,AddGroupMembers,RemoveGroupMembers,MoveGroup', NULL),
	(3, 'modify_computer', 'admp.auth_token.text.scope_modify_computer', 'CreateComputer,ModifyComputer,EnableComputer,DisableComputer,ResetComputer,MoveComputer', NULL),
	(4, 'delete_user', 'admp.auth_token.text.scope_delete_user', 'DeleteUser', NULL),
	(5, 'delete_computer', 'admp.auth_token.text.scope_delete_computer', 'DeleteComputer', NULL),
	(6, 'delete_ou', 'admp.auth_token.text.scope_delete_ou', 'DeleteOU', NULL)
	ON CONFLICT DO NOTHING;
-- What a token did (fillAuthtokenAuditDetails); the token is named by its UNIQUE_ID and name. The daily
-- clean-up removes the rows older than the history retention by DATE_TIME_OF_ACTION (ms).
CREATE TABLE IF NOT EXISTS AdmpAuthTokensAudit (
	AUDIT_ID BIGSERIAL PRIMARY KEY,
	TOKEN_UNIQUE_ID BIGINT,
	AUTHTOKEN_NAME VARCHAR(100),
	LOGIN_ID BIGINT,
	ACTION_NAME VARCHAR(500),
	MODULE_NAME VARCHAR(500),
	MESSAGE TEXT,
	IP_ADDRESS VARCHAR(255),
	DOMAIN_NAME VARCHAR(255),
	DATE_TIME_OF_ACTION BIGINT
);
