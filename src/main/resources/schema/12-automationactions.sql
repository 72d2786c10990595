-- The workflow actions an automation (policy) may run (AutomationActions), read with their
-- action (ADSMWorkFlowActions, 11-workflow.sql) and sub-category when a policy's tasks are loaded
-- (AdmpTask.init) and by AutomationAIAdapter.getCompDetailsJSON. COMPONENT_ID names the action's
-- input component (FcComponents) where it has one.
CREATE TABLE IF NOT EXISTS AutomationActions (
	WF_ACTION_ID BIGINT PRIMARY KEY,
	SUB_CATEGORY INTEGER,
	COMPONENT_ID BIGINT,
	IS_DOMAIN_SPECIFIC_FIELD BOOLEAN NOT NULL DEFAULT FALSE,
	DOMAIN_SPECIFIC_DP_CLASS VARCHAR(500)
);

-- The automation actions the code names (AutomationAIAdapter's action ids) that have a workflow action row.
INSERT INTO AutomationActions (WF_ACTION_ID, SUB_CATEGORY)
	SELECT WF_ACTION_ID, SUB_CATEGORY FROM ADSMWorkFlowActions
	WHERE WF_ACTION_ID IN (1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 21, 23, 24, 25, 57, 89)
	ON CONFLICT DO NOTHING;
