-- The default template of each template type that the bulk management screen offers
-- (BulkMgmtUtil.REPORT_ID_VS_CAT_ID: report to type), in its plainest form: components and inputs
-- of the template framework's own classes, with empty values (a JSON input: an empty object) but
-- for the reset's password type, a typed password. The templates' tables are created in
-- 12-layout.sql (the inputs' columns in 02-bulkmgmt.sql).
ALTER TABLE ADSTemplate ADD COLUMN IF NOT EXISTS TEMPLATE_TYPE_ID BIGINT;
INSERT INTO ADSTemplate (TEMPLATE_ID, TEMPLATE_NAME, TEMPLATE_TYPE_ID) VALUES
	(1, 'admp.mgmt.user_mgmt.reset_pwd.mgmtname.reset_password', 1),
	(2, 'admp.mgmt.user_mgmt.mgmtname.group_attribs', 2),
	(3, 'admp.mgmt.comp_mgmt.mgmtname.general_attribs', 3),
	(4, 'admp.mgmt.group_mgmt.mgmtname.org_attribs', 4)
	ON CONFLICT DO NOTHING;
-- The components each listener reads: the reset's password and account options
-- (ResetPasswordListener), the group memberships (ModifyGroupAttributeListener), the computer's
-- general attributes (ModifyComputersGeneral's fields), the group's organisation attributes
-- (ModifyOrganizationGroupListener).
INSERT INTO ADSTemplateComponent (COMPONENT_ID, TEMPLATE_ID, COMPONENT_NAME, DISPLAY_ORDER) VALUES
	(11, 1, 'PASSWORD', 1), (12, 1, 'UAC_OPTIONS', 2),
	(21, 2, 'ADD_TO_GROUPS', 1), (22, 2, 'REMOVE_FROM_GROUPS', 2), (23, 2, 'SET_PRIMARY_GROUP', 3),
	(31, 3, 'managedBy', 1), (32, 3, 'description', 2), (33, 3, 'location', 3), (34, 3, 'department', 4), (35, 3, 'joinToDomain', 5),
	(41, 4, 'AD_EMAIL_TEXT_BOX', 1), (42, 4, 'AD_DESCRIPTION', 2), (43, 4, 'AD_NOTES', 3), (44, 4, 'SET_MANAGER_ADMP', 4)
	ON CONFLICT DO NOTHING;
INSERT INTO ADSTemplateUIComponent (UI_COMPONENT_ID, COMPONENT_ID, PARAM_NAME, VALUE) VALUES
	(111, 11, 'TYPE', 'ownPasswordPlain'), (112, 11, 'VALUE', ''),
	(121, 12, 'CHANGE_PWD_NEXT_LOGON', ''), (122, 12, 'CAN_NOT_CHANGE_PWD', ''), (123, 12, 'PWD_NEV_EXP', ''),
	(211, 21, 'addToGroups', '{}'), (221, 22, 'removeFromGroups', '{}'), (231, 23, 'setPrimaryGroup', '{}'),
	(311, 31, 'VALUE', ''), (321, 32, 'VALUE', ''), (331, 33, 'VALUE', ''), (341, 34, 'VALUE', ''), (351, 35, 'VALUE', ''),
	(411, 41, 'VALUE', ''), (421, 42, 'VALUE', ''), (431, 43, 'VALUE', ''), (441, 44, 'setManager', '{}')
	ON CONFLICT DO NOTHING;
