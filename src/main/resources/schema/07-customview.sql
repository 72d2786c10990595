-- The column views of the product's lists and popups (ColumnConfiguration): each view by
-- name for a login (the default view of a name has IS_DEFAULT), its columns with their table,
-- display name (a resource key), order and flags; and the page size each login chose per list
-- (NavigateRangeUtil). The ids of the views that the code names by number are seeded here; the
-- parts seed the columns of their views.
-- The tables of the views and their columns are created in 01-popup.sql, which runs first.
CREATE TABLE IF NOT EXISTS ADSMNavigationRange (
	LOGIN_ID BIGINT NOT NULL,
	MODULE_NAME VARCHAR(100) NOT NULL,
	DEFAULT_RANGE INTEGER NOT NULL,
	PRIMARY KEY (LOGIN_ID, MODULE_NAME)
);
INSERT INTO ADSMCustomViews (CV_ID, CV_NAME, LOGIN_ID, IS_DEFAULT) VALUES
	(21, 'VIEWSCHEDULER', 1, TRUE),
	(22, 'SCHEDULERHISTORY', 1, TRUE),
	(31, 'VIEWADVSCHEDULER', 1, TRUE),
	(32, 'ADVSCHEDULERHISTORY', 1, TRUE),
	(41, 'BackgroundTaskDetails', 1, TRUE),
	(51, 'NotificationProfile', 1, TRUE),
	(52, 'NotificationTemplate', 1, TRUE),
	(61, 'OrchestrationProfile', 1, TRUE),
	(71, 'EnvironmentalVariables', 1, TRUE),
	(81, 'ExportMbxRequests', 1, TRUE),
	(91, 'CustomAttrs', 1, TRUE),
	(101, 'FileServerList', 1, TRUE),
	(501, 'BUC_LAYOUT', 1, TRUE),
	(502, 'BOC_LAYOUT', 1, TRUE),
	(503, 'BUC_API_LAYOUT', 1, TRUE),
	(504, 'BCC_LAYOUT', 1, TRUE),
	(511, 'BGC_LAYOUT', 1, TRUE),
	(521, 'BCPC_LAYOUT', 1, TRUE),
	(541, 'BSMC_LAYOUT', 1, TRUE),
	(551, 'RMB_LAYOUT', 1, TRUE),
	(561, 'LMB_LAYOUT', 1, TRUE),
	(701, 'BUC_NOTIFICATION', 1, TRUE)
ON CONFLICT DO NOTHING;
