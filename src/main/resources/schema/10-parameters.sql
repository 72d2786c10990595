-- Settings (ADSMSyMParams, created by 07-settings.sql) that the scheduled tasks read.
-- The audit archive: every 30 days, into the archive folder of the server home (an empty location).
INSERT INTO ADSMSyMParams (PARAM_NAME, PARAM_VALUE) VALUES ('AUDIT_ARCHIVE_INTERVAL', '30'), ('ARCHIVE_LOCATION', '') ON CONFLICT DO NOTHING;
-- The system-insights mail is sent unless turned off.
INSERT INTO ADSMSyMParams (PARAM_NAME, PARAM_VALUE) VALUES ('UpgradeNotification', 'true') ON CONFLICT DO NOTHING;
