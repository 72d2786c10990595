-- Microsoft 365 accounts for AD users (template category 19): the category's default
-- layout, the result view of a run (its status updater class in CLASS_NAME) and the run's result
-- rows, one per user, under the run's generation id.
INSERT INTO FcLayout (LAYOUT_ID, LAYOUT_NAME, TEMPLATE_CATEGORY_ID, DEFAULT_VALUE, EXEC_TYPE, SELECTED_IAM_APPS) VALUES (19, 'admp.mgmt.fc_layout.default_layout.o365_user_for_ad_user', 19, 1, 3, '[3]') ON CONFLICT DO NOTHING;
ALTER TABLE ADSMRVCDataConfiguration ADD COLUMN IF NOT EXISTS CLASS_NAME VARCHAR(255);
INSERT INTO ADSMRVCDataConfiguration (RVC_ID, REPORT_ID, OBJECT_ID, BASE_TABLE_NAME, CLASS_NAME) VALUES (8055, 8055, 1, 'WAADCreateUserResult', 'com.adventnet.sym.adsm.common.webclient.waad.WAADBulkMgmtStatusUpdator') ON CONFLICT DO NOTHING;
CREATE TABLE IF NOT EXISTS WAADCreateUserResult (
	RESULT_ID BIGSERIAL PRIMARY KEY,
	REPORT_GENERATION_ID BIGINT,
	OBJECT_GUID VARCHAR(100),
	OBJECT_ID VARCHAR(100),
	USER_PRINCIPAL_NAME VARCHAR(255),
	DISPLAY_NAME VARCHAR(255),
	PASSWORD VARCHAR(255),
	MESSAGE TEXT
);
