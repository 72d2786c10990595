-- The users' Exchange server (attribute 1101, msExchHomeServerName), which the mailbox rights of
-- report 1029 read: its column in the users' table (created in 08-directory.sql), filled by the
-- report sync and the domain data sync of the users' general attributes.
ALTER TABLE ADSMUserGeneralDetails ADD COLUMN IF NOT EXISTS EXCHANGE_SERVER VARCHAR(1000);
INSERT INTO ADSADSyncObjAttributes (OBJECT_ID, ATTRIB_LDAP_NAME) VALUES (101, 'msExchHomeServerName'), (1001, 'msExchHomeServerName') ON CONFLICT DO NOTHING;
