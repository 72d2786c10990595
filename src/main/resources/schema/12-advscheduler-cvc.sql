-- The reports the advanced scheduler screen offers (AdvancedSchedulerAction.getAvailableReports,
-- also read by getAdvScheduledReportDetails): each report's CVC (CVC_ID), its application (IAM_APP_ID,
-- 1 Active Directory) and whether it can be scheduled; and the report sub-categories the reports are
-- listed under (ADSMReports.SUB_CATEGORY_ID). Runs after 01-reports.sql, which creates ADSMReports.
CREATE TABLE IF NOT EXISTS ADMPReportsCVC (
	REPORT_ID INTEGER PRIMARY KEY,
	CVC_ID BIGINT,
	IAM_APP_ID INTEGER DEFAULT 1,
	IS_SCHEDULE_SUPPORT BOOLEAN DEFAULT FALSE
);
CREATE TABLE IF NOT EXISTS ADSMSubCategory (
	SUB_CATEGORY_ID BIGINT PRIMARY KEY,
	SUB_CATEGORY_NAME VARCHAR(255),
	PRIORITY INTEGER
);
-- The group-members report (40): its CVC is the one its form's data is read with (cvcId 1).
INSERT INTO ADMPReportsCVC (REPORT_ID, CVC_ID, IAM_APP_ID, IS_SCHEDULE_SUPPORT) VALUES (40, 1, 1, TRUE) ON CONFLICT DO NOTHING;
INSERT INTO ADSMSubCategory (SUB_CATEGORY_ID, SUB_CATEGORY_NAME, PRIORITY) VALUES (1004, 'admp.reports.group_reports', 1004) ON CONFLICT DO NOTHING;
