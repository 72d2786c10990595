-- The directory roles of the linked Microsoft 365 tenants (O365Util; the roles popup
-- O365RolesDataSource refreshes them from the tenant: the built-in and custom roles, privileged or not).
CREATE TABLE IF NOT EXISTS ADSMWAADO365RoleDetails (
	WAAD_DOMAIN_ID BIGINT NOT NULL,
	OBJECT_ID VARCHAR(100) NOT NULL,
	ROLE_NAME VARCHAR(500),
	DESCRIPTION TEXT,
	OBJECT_TYPE VARCHAR(50),
	IS_PRIVILEGED BOOLEAN DEFAULT FALSE,
	PRIMARY KEY (WAAD_DOMAIN_ID, OBJECT_ID)
);
