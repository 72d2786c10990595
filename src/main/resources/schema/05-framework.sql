-- The tables of the framework stand-ins that the mail settings, logon settings and query
-- generators read (stubs/java/com/manageengine/ads/fw/...).
-- OAuth tokens of the stored credentials (OAuthUtil), as JSON.
CREATE TABLE IF NOT EXISTS ADSOAuthTokens (
	CREDENTIAL_ID BIGINT PRIMARY KEY,
	TOKEN_DATA TEXT
);
-- The proxy the mail goes through when the settings ask for one (ProxyHandler).
CREATE TABLE IF NOT EXISTS ADSProxySettings (
	PROXY_ID BIGSERIAL PRIMARY KEY,
	SERVER_NAME VARCHAR(255),
	PORT VARCHAR(10),
	USER_NAME VARCHAR(255),
	PASSWORD VARCHAR(500)
);
-- The instant notification types (InstaNotificationHandler).
CREATE TABLE IF NOT EXISTS ADSInstaNotificationTypes (
	ID BIGINT PRIMARY KEY,
	NAME VARCHAR(255),
	NOTIFICATION_PARENT_NAME VARCHAR(255),
	IS_ENABLED BOOLEAN DEFAULT TRUE
);
-- The notifications a user accepts once, by name (NotificationHandler), and who accepted them.
CREATE TABLE IF NOT EXISTS ADSNotifications (
	NOTIFICATION_ID BIGINT PRIMARY KEY,
	NOTIFICATION_NAME VARCHAR(100) NOT NULL UNIQUE
);
INSERT INTO ADSNotifications (NOTIFICATION_ID, NOTIFICATION_NAME) VALUES (1, 'USER_DISCLAIMER') ON CONFLICT DO NOTHING;
CREATE TABLE IF NOT EXISTS ADMPUserVsNotification (
	NOTIFICATION_ID BIGINT NOT NULL,
	LOGIN_ID BIGINT NOT NULL,
	PRIMARY KEY (NOTIFICATION_ID, LOGIN_ID)
);
-- The down-time alarm mail of a product (fw.alarm.DownTimeAlarm).
CREATE TABLE IF NOT EXISTS ADSDownTimeAlarmSettings (
	PRODUCT_NAME VARCHAR(255) PRIMARY KEY,
	IS_ENABLED BOOLEAN DEFAULT FALSE,
	SUBJECT VARCHAR(255),
	CONTENT VARCHAR(255)
);
-- The HA pair of a product (HAHandler); no row: HA off.
CREATE TABLE IF NOT EXISTS ADSHAConfiguration (
	PRODUCT_NAME VARCHAR(255) PRIMARY KEY,
	IS_ENABLED BOOLEAN DEFAULT FALSE,
	MASTER_SERVER VARCHAR(255),
	PUBLIC_IP VARCHAR(100)
);
