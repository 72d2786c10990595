-- The logon settings of the logon settings screen (ADMPLogonGeneralAction), as ADSMLogonParams rows it
-- updates in place: concurrent logons allowed, no access from the mobile apps, no disclaimer (its title,
-- content and button text are resource keys until a technician saves his own).
INSERT INTO ADSMLogonParams (PARAM_NAME, PARAM_VALUE) VALUES ('DISABLE_CONCURRENT_LOGIN', 'false') ON CONFLICT DO NOTHING;
INSERT INTO ADSMLogonParams (PARAM_NAME, PARAM_VALUE) VALUES ('ALLOW_ACCESS_FROM_ANDROID', 'false') ON CONFLICT DO NOTHING;
INSERT INTO ADSMLogonParams (PARAM_NAME, PARAM_VALUE) VALUES ('ALLOW_ACCESS_FROM_IOS', 'false') ON CONFLICT DO NOTHING;
INSERT INTO ADSMLogonParams (PARAM_NAME, PARAM_VALUE) VALUES ('SHOW_DISCLAIMER', 'false') ON CONFLICT DO NOTHING;
INSERT INTO ADSMLogonParams (PARAM_NAME, PARAM_VALUE) VALUES ('DISCLAIMER_TITLE', 'admp.logon_settings.disclaimer_title') ON CONFLICT DO NOTHING;
INSERT INTO ADSMLogonParams (PARAM_NAME, PARAM_VALUE) VALUES ('DISCLAIMER_CONTENT', 'admp.logon_settings.disclaimer_content') ON CONFLICT DO NOTHING;
INSERT INTO ADSMLogonParams (PARAM_NAME, PARAM_VALUE) VALUES ('DISCLAIMER_BUTTON_CONTENT', 'admp.logon_settings.disclaimer_button_content') ON CONFLICT DO NOTHING;
INSERT INTO ADSMLogonParams (PARAM_NAME, PARAM_VALUE) VALUES ('DISCLAIMER_SHOW_ON_EVERY_LOGIN', 'false') ON CONFLICT DO NOTHING;
