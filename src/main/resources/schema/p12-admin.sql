-- Issue 12: admin settings: custom actions, the password policy and the search profiles.
-- The custom actions that follow a management action (CustomActionTrigger): a PowerShell command
-- with %key% macros, run per object within TIMEOUT seconds.
CREATE TABLE IF NOT EXISTS ADSMCustomActions (
	CUSTOM_ACTION_ID BIGSERIAL PRIMARY KEY,
	ACTION_ID BIGINT NOT NULL,
	COMMAND TEXT NOT NULL,
	TIMEOUT INTEGER NOT NULL DEFAULT 60,
	IS_ENABLED BOOLEAN NOT NULL DEFAULT TRUE
);
-- The policy that generated passwords follow (PasswordPolicy), one row.
CREATE TABLE IF NOT EXISTS ADSMPasswordPolicy (
	POLICY_ID INTEGER PRIMARY KEY,
	MIN_LENGTH INTEGER NOT NULL DEFAULT 8,
	MAX_LENGTH INTEGER NOT NULL DEFAULT 16,
	MIN_UPPER_CASE INTEGER NOT NULL DEFAULT 1,
	MIN_LOWER_CASE INTEGER NOT NULL DEFAULT 1,
	MIN_NUMBERS INTEGER NOT NULL DEFAULT 1,
	MIN_SPECIAL_CHARS INTEGER NOT NULL DEFAULT 1
);
INSERT INTO ADSMPasswordPolicy (POLICY_ID) VALUES (1) ON CONFLICT DO NOTHING;
-- The search profiles (SearchProfileHandler, ids of SearchProfileConstants; profile 3: the key
-- attributes of a bulk modification): the attributes (ADSMAttributeDetails.ATTRIB_ID) of each
-- object type in display order.
CREATE TABLE IF NOT EXISTS ADSMSPSearchColumns (
	PROFILE_ID BIGINT NOT NULL,
	OBJECT_ID INTEGER NOT NULL,
	ATTRIB_ID INTEGER NOT NULL,
	DISPLAY_ORDER INTEGER NOT NULL DEFAULT 1,
	PRIMARY KEY (PROFILE_ID, OBJECT_ID, ATTRIB_ID)
);
INSERT INTO ADSMSPSearchColumns (PROFILE_ID, OBJECT_ID, ATTRIB_ID, DISPLAY_ORDER) VALUES
(4, 1, 1010, 1), (4, 1, 1006, 2), (4, 1, 1009, 3), (4, 1, 1011, 4), (4, 1, 1012, 5),
(5, 3, 3005, 1), (5, 3, 3001, 2),
(6, 2, 2005, 1), (6, 2, 2043, 2), (6, 2, 2007, 3),
(7, 4, 4003, 1), (7, 4, 4005, 2),
(8, 5, 5003, 1), (8, 5, 5004, 2),
(3, 5, 5003, 1), (3, 5, 5004, 2), (3, 5, 5001, 3),
(10, 1, 1010, 1), (10, 1, 1011, 2), (10, 2, 2005, 1), (10, 3, 3005, 1), (10, 4, 4003, 1),
(11, 1, 1010, 1), (11, 1, 1011, 2), (11, 1, 1012, 3), (11, 2, 2005, 1), (11, 3, 3005, 1), (11, 4, 4003, 1),
(12, 1, 1001, 1), (12, 1, 1010, 2), (12, 1, 1006, 3), (12, 1, 1011, 4), (12, 1, 1012, 5), (12, 1, 1004, 6),
(13, 1, 1010, 1), (13, 1, 1009, 2), (13, 1, 1004, 3), (13, 2, 2005, 1), (13, 2, 2020, 2), (13, 2, 2003, 3), (13, 3, 3005, 1), (13, 3, 3020, 2),
(14, 1, 1010, 1), (14, 1, 1011, 2), (14, 1, 1012, 3)
ON CONFLICT DO NOTHING;
-- The delegation action of the environment variables screen (EnvironmentalVariableAction's own
-- id 5305); the table as issue 4 defines it, whose file runs after this one.
CREATE TABLE IF NOT EXISTS ADMPActionDetails (
	ACTION_ID BIGINT PRIMARY KEY,
	ACTION_NAME VARCHAR(255),
	PARENT_ID BIGINT,
	PRIORITY INTEGER,
	ACTION_CATEGORY VARCHAR(100)
);
INSERT INTO ADMPActionDetails (ACTION_ID, ACTION_NAME, PARENT_ID, PRIORITY, ACTION_CATEGORY) VALUES (5305, 'Environment variables', NULL, 96, 'Admin') ON CONFLICT DO NOTHING;
