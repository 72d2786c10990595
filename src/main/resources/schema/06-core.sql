-- The persistence layer's own table. TableDetails lists the tables that
-- Persistence.createTable made (CREATETABLE true); Persistence.dropTable removes their rows.
CREATE TABLE IF NOT EXISTS TableDetails (
	TABLE_ID BIGSERIAL PRIMARY KEY,
	TABLE_NAME VARCHAR(255) NOT NULL UNIQUE,
	MODULE_NAME VARCHAR(100),
	CREATETABLE BOOLEAN NOT NULL DEFAULT FALSE
);
