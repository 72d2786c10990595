-- Notification templates and profiles (NotificationTemplateHandler, NotificationProfileHandler).
-- A template (MgmtNotifyTemplates; FORMAT_ID 1 mail, 2 SMS, 3 both) keeps its recipients: technicians
-- (NotifyTemplateToLoginIds), addresses (NotifyTemplateToAddnlEmailIds) and recipient macros
-- (NotifyTemplateToRcptMacros of MgmtNotifyRecipientMacros), each as To or Cc (IS_CC); its mail
-- subject and content (NotifyTemplateToEMailContent); its SMS numbers, SMS recipient macros and SMS
-- content. A profile (MgmtNotificationProfile) sends its templates (NotificationProfileVsTemplate)
-- when its rules (NotificationProfileVsCriteria of ADMPMgmtRules) match a management action.
-- ADSMMailMobileAttributes: per domain, the attributes that give an object's mail address
-- (ATTRIBUTE_TYPE 1) and mobile number (2), in PRIORITY order. The history of sent notifications:
-- ADSMNotificationHistory and its recipients ADSMNotificationHistoryDetails.
CREATE TABLE IF NOT EXISTS MgmtNotifyTemplates (
	MGMT_NOTIFY_TEMPLATE_ID BIGSERIAL PRIMARY KEY,
	MGMT_NOTIFY_TEMPLATE_NAME VARCHAR(255) NOT NULL UNIQUE,
	DESCRIPTION VARCHAR(1000),
	MODULE_NAME VARCHAR(100) NOT NULL,
	FORMAT_ID INTEGER NOT NULL DEFAULT 1,
	MAIL_PRIORITY VARCHAR(20),
	ATTACHMENT_FORMAT VARCHAR(50),
	ATTACHMENT_TYPE VARCHAR(50),
	IS_SINGLE_NOTIFY BOOLEAN NOT NULL DEFAULT FALSE,
	SEND_NOTIFICATION_ABOUT TEXT,
	IS_DEFAULT BOOLEAN NOT NULL DEFAULT FALSE,
	CONSENT_PROVIDED BOOLEAN NOT NULL DEFAULT FALSE,
	CREATED_BY BIGINT,
	CREATED_TIME BIGINT,
	MODIFIED_TIME BIGINT
);
CREATE TABLE IF NOT EXISTS MgmtNotifyRecipientMacros (
	MACRO_ID BIGINT PRIMARY KEY,
	MACRO_NAME VARCHAR(100) NOT NULL,
	DISPLAY_NAME VARCHAR(255) NOT NULL,
	MODULE_NAME VARCHAR(100) NOT NULL,
	IS_WORKFLOW_MACRO BOOLEAN NOT NULL DEFAULT FALSE
);
CREATE TABLE IF NOT EXISTS MgmtNotifySMSRecipientMacros (
	MACRO_ID BIGINT PRIMARY KEY,
	MACRO_NAME VARCHAR(100) NOT NULL,
	DISPLAY_NAME VARCHAR(255) NOT NULL
);
CREATE TABLE IF NOT EXISTS MgmtNotifyContentMacros (
	MACRO_ID BIGINT PRIMARY KEY,
	MACRO_NAME VARCHAR(100) NOT NULL,
	DISPLAY_NAME VARCHAR(255) NOT NULL,
	MODULE_NAME VARCHAR(100) NOT NULL
);
CREATE TABLE IF NOT EXISTS NotifyTemplateToLoginIds (
	MGMT_NOTIFY_TEMPLATE_ID BIGINT NOT NULL REFERENCES MgmtNotifyTemplates(MGMT_NOTIFY_TEMPLATE_ID) ON DELETE CASCADE,
	LOGIN_ID BIGINT NOT NULL,
	IS_CC BOOLEAN NOT NULL DEFAULT FALSE,
	PRIMARY KEY (MGMT_NOTIFY_TEMPLATE_ID, LOGIN_ID, IS_CC)
);
CREATE TABLE IF NOT EXISTS NotifyTemplateToAddnlEmailIds (
	MGMT_NOTIFY_TEMPLATE_ID BIGINT NOT NULL REFERENCES MgmtNotifyTemplates(MGMT_NOTIFY_TEMPLATE_ID) ON DELETE CASCADE,
	EMAIL_ID VARCHAR(255) NOT NULL,
	IS_CC BOOLEAN NOT NULL DEFAULT FALSE,
	PRIMARY KEY (MGMT_NOTIFY_TEMPLATE_ID, EMAIL_ID, IS_CC)
);
CREATE TABLE IF NOT EXISTS NotifyTemplateToRcptMacros (
	MGMT_NOTIFY_TEMPLATE_ID BIGINT NOT NULL REFERENCES MgmtNotifyTemplates(MGMT_NOTIFY_TEMPLATE_ID) ON DELETE CASCADE,
	MACRO_NAME VARCHAR(100) NOT NULL,
	IS_CC BOOLEAN NOT NULL DEFAULT FALSE,
	PRIMARY KEY (MGMT_NOTIFY_TEMPLATE_ID, MACRO_NAME, IS_CC)
);
CREATE TABLE IF NOT EXISTS NotifyTemplateToEMailContent (
	MGMT_NOTIFY_TEMPLATE_ID BIGINT PRIMARY KEY REFERENCES MgmtNotifyTemplates(MGMT_NOTIFY_TEMPLATE_ID) ON DELETE CASCADE,
	SUBJECT TEXT,
	CONTENT TEXT
);
CREATE TABLE IF NOT EXISTS NotifyTemplateToMobileNo (
	MGMT_NOTIFY_TEMPLATE_ID BIGINT NOT NULL REFERENCES MgmtNotifyTemplates(MGMT_NOTIFY_TEMPLATE_ID) ON DELETE CASCADE,
	MOBILE_NO VARCHAR(50) NOT NULL,
	PRIMARY KEY (MGMT_NOTIFY_TEMPLATE_ID, MOBILE_NO)
);
CREATE TABLE IF NOT EXISTS NotifyTemplateToSMSRcptMacros (
	MGMT_NOTIFY_TEMPLATE_ID BIGINT NOT NULL REFERENCES MgmtNotifyTemplates(MGMT_NOTIFY_TEMPLATE_ID) ON DELETE CASCADE,
	MACRO_NAME VARCHAR(100) NOT NULL,
	PRIMARY KEY (MGMT_NOTIFY_TEMPLATE_ID, MACRO_NAME)
);
CREATE TABLE IF NOT EXISTS NotifyTemplateToSMSContent (
	MGMT_NOTIFY_TEMPLATE_ID BIGINT PRIMARY KEY REFERENCES MgmtNotifyTemplates(MGMT_NOTIFY_TEMPLATE_ID) ON DELETE CASCADE,
	CONTENT TEXT
);
CREATE TABLE IF NOT EXISTS AutomationToNotifyTemplate (
	AUTOMATION_ID BIGINT NOT NULL,
	MGMT_NOTIFY_TEMPLATE_ID BIGINT NOT NULL,
	PRIMARY KEY (AUTOMATION_ID, MGMT_NOTIFY_TEMPLATE_ID)
);
CREATE TABLE IF NOT EXISTS MgmtNotificationProfile (
	NOTIFICATION_PROFILE_ID BIGSERIAL PRIMARY KEY,
	NOTIFICATION_PROFILE_NAME VARCHAR(255) NOT NULL UNIQUE,
	DESCRIPTION VARCHAR(1000),
	IS_ENABLED BOOLEAN NOT NULL DEFAULT TRUE,
	CREATED_TIME BIGINT,
	CREATED_BY BIGINT
);
CREATE TABLE IF NOT EXISTS NotificationProfileVsCriteria (
	NOTIFICATION_PROFILE_ID BIGINT NOT NULL REFERENCES MgmtNotificationProfile(NOTIFICATION_PROFILE_ID) ON DELETE CASCADE,
	RULE_ID BIGINT NOT NULL,
	PRIMARY KEY (NOTIFICATION_PROFILE_ID, RULE_ID)
);
CREATE TABLE IF NOT EXISTS NotificationProfileVsTemplate (
	NOTIFICATION_PROFILE_ID BIGINT NOT NULL REFERENCES MgmtNotificationProfile(NOTIFICATION_PROFILE_ID) ON DELETE CASCADE,
	MGMT_NOTIFICATION_TEMPLATE_ID BIGINT NOT NULL,
	PRIMARY KEY (NOTIFICATION_PROFILE_ID, MGMT_NOTIFICATION_TEMPLATE_ID)
);
CREATE TABLE IF NOT EXISTS ADSMMailMobileAttributes (
	DOMAIN_NAME VARCHAR(255) NOT NULL,
	ATTRIBUTE_NAME VARCHAR(255) NOT NULL,
	ATTRIBUTE_TYPE INTEGER NOT NULL,
	PRIORITY INTEGER NOT NULL DEFAULT 1,
	IS_SELECTED BOOLEAN NOT NULL DEFAULT TRUE,
	IS_PREDEFINED BOOLEAN NOT NULL DEFAULT FALSE,
	PRIMARY KEY (DOMAIN_NAME, ATTRIBUTE_NAME, ATTRIBUTE_TYPE)
);
CREATE TABLE IF NOT EXISTS ADSMNotificationHistory (
	NOTIFICATION_ID BIGSERIAL PRIMARY KEY,
	TEMPLATE_NAME VARCHAR(500),
	FORMAT VARCHAR(20),
	MODULE VARCHAR(255),
	LOGIN_ID BIGINT,
	TRIGGERED_BY VARCHAR(255),
	DOMAIN_NAME VARCHAR(255),
	SOURCE VARCHAR(500),
	AUDIT_TIME BIGINT
);
CREATE TABLE IF NOT EXISTS ADSMNotificationHistoryDetails (
	NOTIFICATION_DETAIL_ID BIGSERIAL PRIMARY KEY,
	NOTIFICATION_ID BIGINT NOT NULL REFERENCES ADSMNotificationHistory(NOTIFICATION_ID) ON DELETE CASCADE,
	RECIPIENT_ID VARCHAR(255),
	IS_SUCCESS BOOLEAN,
	STATUS_MESSAGE VARCHAR(1000)
);
INSERT INTO MgmtNotifyRecipientMacros (MACRO_ID, MACRO_NAME, DISPLAY_NAME, MODULE_NAME, IS_WORKFLOW_MACRO) VALUES
(1, 'TECHNICIAN', 'admp.admin.notification_template.recipient.technician', 'Management', FALSE),
(2, 'USER', 'admp.admin.notification_template.recipient.user', 'Management', FALSE),
(3, 'MANAGER', 'admp.workflow.notification.macros.Manager', 'Management', FALSE),
(4, 'TECHNICIAN', 'admp.admin.notification_template.recipient.technician', 'Automation', FALSE),
(5, 'USER', 'admp.admin.notification_template.recipient.user', 'Automation', FALSE),
(6, 'MANAGER', 'admp.workflow.notification.macros.Manager', 'Automation', FALSE),
(7, 'REQUESTER', 'admp.admin.notification_template.recipient.requester', 'Workflow', TRUE),
(8, 'APPROVER', 'admp.admin.notification_template.recipient.approver', 'Workflow', TRUE),
(9, 'EXECUTOR', 'admp.admin.notification_template.recipient.executor', 'Workflow', TRUE),
(10, 'USER', 'admp.admin.notification_template.recipient.user', 'Workflow', TRUE),
(11, 'MANAGER', 'admp.workflow.notification.macros.Manager', 'Workflow', TRUE),
(12, 'TECHNICIAN', 'admp.admin.notification_template.recipient.technician', 'Scheduler', FALSE),
(13, 'TECHNICIAN', 'admp.admin.notification_template.recipient.technician', 'Orchestration', FALSE),
(14, 'USER', 'admp.admin.notification_template.recipient.user', 'Orchestration', FALSE),
(15, 'TECHNICIAN', 'admp.admin.notification_template.recipient.technician', 'Reports', FALSE)
ON CONFLICT DO NOTHING;
INSERT INTO MgmtNotifySMSRecipientMacros (MACRO_ID, MACRO_NAME, DISPLAY_NAME) VALUES
(1, 'TECHNICIAN', 'admp.admin.notification_template.recipient.technician'),
(2, 'USER', 'admp.admin.notification_template.recipient.user'),
(3, 'MANAGER', 'admp.workflow.notification.macros.Manager')
ON CONFLICT DO NOTHING;
INSERT INTO MgmtNotifyContentMacros (MACRO_ID, MACRO_NAME, DISPLAY_NAME, MODULE_NAME) VALUES
(1, 'jsp.login.user_name', 'jsp.login.user_name', 'Management'),
(2, 'admp.common.attrib_disp_name.password', 'admp.common.attrib_disp_name.password', 'Management'),
(3, 'admp.workflow.notification.macros.Manager', 'admp.workflow.notification.macros.Manager', 'Management'),
(4, 'jsp.login.user_name', 'jsp.login.user_name', 'Automation'),
(5, 'admp.common.attrib_disp_name.password', 'admp.common.attrib_disp_name.password', 'Automation'),
(6, 'admp.workflow.notification.macros.Manager', 'admp.workflow.notification.macros.Manager', 'Automation'),
(7, 'admp.workflow.notification.macros.actiontile', 'admp.workflow.notification.macros.actiontile', 'Automation'),
(8, 'admp.admin.notification_template.automation.action_time', 'admp.admin.notification_template.automation.action_time', 'Automation'),
(9, 'admp.workflow.notification.macros.requestid', 'admp.workflow.notification.macros.requestid', 'Workflow'),
(10, 'admp.workflow.notification.macros.subject', 'admp.workflow.notification.macros.subject', 'Workflow'),
(11, 'admp.workflow.notification.macros.requester', 'admp.workflow.notification.macros.requester', 'Workflow'),
(12, 'admp.workflow.notification.macros.status', 'admp.workflow.notification.macros.status', 'Workflow'),
(13, 'admp.workflow.notification.macros.actiontile', 'admp.workflow.notification.macros.actiontile', 'Workflow'),
(14, 'jsp.login.user_name', 'jsp.login.user_name', 'Orchestration')
ON CONFLICT DO NOTHING;
