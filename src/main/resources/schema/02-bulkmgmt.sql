-- The bulk management reports. BulkMgmtAction creates the listener its report row names
-- (CLASS_NAME), authorizes the objects for the row's ACTION_ID and lists them from BASE_TABLE_NAME;
-- the report ids are those the listeners set in their constructors.
INSERT INTO ADSMReports (REPORT_ID, SUB_CATEGORY_ID, REPORT_NAME, DESCRIPTION, PRIORITY, ACTION_ID, CLASS_NAME, BASE_TABLE_NAME) VALUES
	(1006, 1100, 'admp.mgmt.user_mgmt.mgmtname.group_attribs', 'admp.mgmt.user_mgmt.mgmtname.group_attribs', 1006, 1019, 'com.adventnet.sym.adsm.common.webclient.usermanagement.ModifyGroupAttributeListener', 'ADSMUserGeneralDetails'),
	(1019, 1100, 'admp.mgmt.user_mgmt.reset_pwd.mgmtname.reset_password', 'admp.mgmt.user_mgmt.reset_pwd.mgmtname.reset_password', 1019, 1012, 'com.adventnet.sym.adsm.common.webclient.usermanagement.ResetPasswordListener', 'ADSMUserGeneralDetails'),
	(1021, 1100, 'admp.mgmt.user_mgmt.unlock_users.mgmtname.unlock_users', 'admp.mgmt.user_mgmt.unlock_users.mgmtname.unlock_users', 1021, 1015, 'com.adventnet.sym.adsm.common.webclient.usermanagement.UnlockUsersListener', 'ADSMUserGeneralDetails'),
	(1023, 1100, 'admp.mgmt.user_mgmt.inherit_perms.mgmtname.inherit_perms', 'admp.mgmt.user_mgmt.inherit_perms.mgmtname.inherit_perms', 1023, 1042, 'com.adventnet.sym.adsm.common.webclient.usermanagement.ModifyInheritablePermissionsListener', 'ADSMUserGeneralDetails'),
	(1029, 1100, 'admp.mgmt.user_mgmt.mailbox_rights.mgmtname.mailbox_rights', 'admp.mgmt.user_mgmt.mailbox_rights.mgmtname.mailbox_rights', 1029, 1059, 'com.adventnet.sym.adsm.common.webclient.usermanagement.MailboxRightsListener', 'ADSMUserGeneralDetails'),
	(1040, 1100, 'admp.mgmt.user_mgmt.mgmtname.mailbox_conversion', 'admp.mgmt.user_mgmt.mgmtname.mailbox_conversion', 1040, 1128, 'com.adventnet.sym.adsm.common.webclient.usermanagement.MailBoxConversion', 'ADSMUserGeneralDetails'),
	(2002, 1200, 'admp.mgmt.comp_mgmt.mgmtname.general_attribs', 'admp.mgmt.comp_mgmt.mgmtname.general_attribs', 2002, 1035, 'com.adventnet.sym.adsm.common.webclient.computermanagement.ModifyComputersGeneral', 'ADSMComputerGeneralDetails'),
	(4004, 1400, 'admp.mgmt.group_mgmt.mgmtname.org_attribs', 'admp.mgmt.group_mgmt.mgmtname.org_attribs', 4004, 1053, 'com.adventnet.sym.adsm.common.webclient.groups.ModifyOrganizationGroupListener', 'ADSMGroupGeneralDetails')
	ON CONFLICT DO NOTHING;
-- The recycle-bin restores: RecycleBinListener takes its report id (ReportsUtil.RESTORE_DELETED_*)
-- from the row and authorizes each restore itself.
INSERT INTO ADSMReports (REPORT_ID, SUB_CATEGORY_ID, REPORT_NAME, DESCRIPTION, PRIORITY, ACTION_ID, CLASS_NAME, BASE_TABLE_NAME) VALUES
	(1012, 1100, 'admp.mgmt.user_mgmt.recylce_bin.heading.restore_recycle_bin_users', 'admp.mgmt.user_mgmt.recylce_bin.heading.restore_recycle_bin_users', 1012, 0, 'com.adventnet.sym.adsm.common.webclient.usermanagement.RecycleBinListener', 'ADSMUserGeneralDetails'),
	(4012, 1400, 'admp.mgmt.group_mgmt.recylce_bin.heading.restore_recycle_bin_groups', 'admp.mgmt.group_mgmt.recylce_bin.heading.restore_recycle_bin_groups', 4012, 0, 'com.adventnet.sym.adsm.common.webclient.usermanagement.RecycleBinListener', 'ADSMGroupGeneralDetails'),
	(5012, 1500, 'admp.mgmt.user_mgmt.recylce_bin.heading.restore_recycle_bin_contacts', 'admp.mgmt.user_mgmt.recylce_bin.heading.restore_recycle_bin_contacts', 5012, 0, 'com.adventnet.sym.adsm.common.webclient.usermanagement.RecycleBinListener', 'ADSMContactGeneralDetails')
	ON CONFLICT DO NOTHING;
-- The attributes each report reads of its objects (name, logon name, DN, SID) and the one it
-- changes (IS_MODIFIED: the column the result screen shows after the action).
INSERT INTO ADSMReportAttributes (REPORT_ID, ATTRIB_ID, PRIORITY, IS_DEFAULT_VIEW, IS_MODIFIED) VALUES
	(1021, 1006, 1, TRUE, FALSE), (1021, 1010, 2, TRUE, FALSE), (1021, 1004, 3, FALSE, FALSE), (1021, 1144, 4, FALSE, FALSE), (1021, 1021, 5, TRUE, TRUE),
	(1019, 1006, 1, TRUE, FALSE), (1019, 1010, 2, TRUE, FALSE), (1019, 1004, 3, FALSE, FALSE), (1019, 1144, 4, FALSE, FALSE), (1019, 1031, 5, TRUE, TRUE),
	(1006, 1006, 1, TRUE, FALSE), (1006, 1010, 2, TRUE, FALSE), (1006, 1004, 3, FALSE, FALSE), (1006, 1144, 4, FALSE, FALSE),
	(1029, 1006, 1, TRUE, FALSE), (1029, 1010, 2, TRUE, FALSE), (1029, 1004, 3, FALSE, FALSE), (1029, 1144, 4, FALSE, FALSE), (1029, 1101, 5, TRUE, FALSE),
	(2002, 3001, 1, TRUE, FALSE), (2002, 3020, 2, FALSE, FALSE), (2002, 3018, 3, FALSE, FALSE), (2002, 3009, 4, TRUE, TRUE)
	ON CONFLICT DO NOTHING;
-- The mailbox rights read the user's Exchange server (its legacy DN, msExchHomeServerName) as
-- attribute 1101; 12-mailboxrights.sql adds its column to the users' table.
INSERT INTO ADSMAttributeDetails (ATTRIB_ID, OBJECT_ID, ATTRIB_LDAP_NAME, ATTRIB_COLUMN_NAME, TABLE_NAME, DATA_HANDLER_TYPE) VALUES
	(1101, 1, 'msExchHomeServerName', 'EXCHANGE_SERVER', 'ADSMUserGeneralDetails', 1)
	ON CONFLICT DO NOTHING;
-- A template's inputs as the template classes read them (ADSMTemplate, TemplateUIComponent): the
-- parameter, its stored value, visibility, display properties and widget. This file runs before
-- the layout schema (12-layout.sql), whose CREATE of the table then finds it; ALTER adds the
-- columns to a table made without them.
CREATE TABLE IF NOT EXISTS ADSTemplateUIComponent (
	UI_COMPONENT_ID BIGINT PRIMARY KEY,
	COMPONENT_ID BIGINT NOT NULL,
	CLASS_NAME VARCHAR(255),
	PARAM_NAME VARCHAR(255),
	VALUE TEXT,
	IS_VISIBLE BOOLEAN DEFAULT TRUE,
	PROPERTIES TEXT,
	EMBER_COMPONENT VARCHAR(255)
);
ALTER TABLE ADSTemplateUIComponent ADD COLUMN IF NOT EXISTS PARAM_NAME VARCHAR(255);
ALTER TABLE ADSTemplateUIComponent ADD COLUMN IF NOT EXISTS VALUE TEXT;
ALTER TABLE ADSTemplateUIComponent ADD COLUMN IF NOT EXISTS IS_VISIBLE BOOLEAN DEFAULT TRUE;
ALTER TABLE ADSTemplateUIComponent ADD COLUMN IF NOT EXISTS PROPERTIES TEXT;
ALTER TABLE ADSTemplateUIComponent ADD COLUMN IF NOT EXISTS EMBER_COMPONENT VARCHAR(255);
