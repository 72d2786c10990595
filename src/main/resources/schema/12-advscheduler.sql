-- The input components of the group-members report (40, AdvReportsListener) that the
-- advanced scheduler screen shows (AdvancedSchedulerAction.getReportInputs): one per CVC data
-- component the listener reads, named by its label in the CVC data (CVCDataUtil). The table is
-- created by 01-reports.sql, which runs before this file.
INSERT INTO ADSMReportInputComponents (REPORT_ID, COMPONENT_ID, COMPONENT_NAME, PRIORITY) VALUES
	(40, 1, 'DOMAIN_SELECTION_COMPONENT', 1),
	(40, 2, 'INPUT_SELECTION_COMPONENT', 2),
	(40, 3, 'OBJECT_TYPES_COMPONENT', 3),
	(40, 4, 'FILTER_SELECTION_COMPONENT', 4)
	ON CONFLICT DO NOTHING;
