-- Workflow requests, their tasks and results, boards, assigning rules, SLAs and the commit listeners' actions

CREATE TABLE IF NOT EXISTS ADSMRequests (
    REQUEST_ID BIGSERIAL PRIMARY KEY,
    REQUESTER BIGINT,
    CREATION_TIME BIGINT,
    STATUS INTEGER,
    WORKFLOW_STATUS INTEGER,
    NEXT_WORKFLOW_STATUS INTEGER,
    PRIORITY INTEGER,
    LEVEL INTEGER,
    RULE_ID BIGINT,
    REQUEST_MODE BIGINT,
    IS_POLICYBASED_REQUEST BOOLEAN DEFAULT FALSE,
    WORKFLOW_PROCESS_COUNT BIGINT DEFAULT 0,
    IS_REQ_MONITOR_FOLLOWED BOOLEAN DEFAULT TRUE,
    IS_CVC_REQUEST BOOLEAN DEFAULT FALSE,
    EXPIRY_TIME BIGINT
);

CREATE TABLE IF NOT EXISTS ADSMRequestDetails (
    REQUEST_ID BIGINT PRIMARY KEY,
    SUBJECT VARCHAR(1000),
    DESCRIPTION TEXT,
    CATEGORY INTEGER,
    SUB_CATEGORY INTEGER
);

CREATE TABLE IF NOT EXISTS ADSMRequestWorkflowDetails (
    UNIQUE_ID BIGSERIAL PRIMARY KEY,
    REQUEST_ID BIGINT,
    MODIFIER BIGINT,
    MODIFIER_NAME VARCHAR(500),
    WORKFLOW_STATUS INTEGER,
    MODIFIED_STATUS INTEGER,
    MODIFIED_TIME BIGINT,
    COMMENTS TEXT,
    RETRY_COUNT INTEGER
);

CREATE TABLE IF NOT EXISTS ADSMManualRequests (
    MANUAL_REQ_ID BIGSERIAL PRIMARY KEY,
    DOMAIN_NAME VARCHAR(500),
    OBJECT_TYPE INTEGER,
    SUBJECT VARCHAR(1000),
    DESCRIPTION TEXT
);

CREATE TABLE IF NOT EXISTS ManualRaisedToRequestMap (
    MANUAL_REQ_ID BIGINT,
    REQUEST_ID BIGINT,
    PRIMARY KEY (MANUAL_REQ_ID, REQUEST_ID)
);

CREATE TABLE IF NOT EXISTS ManualRaisedToReqMonitorMap (
    MANUAL_REQ_ID BIGINT,
    REQ_MONITOR_ID BIGINT,
    PRIMARY KEY (MANUAL_REQ_ID, REQ_MONITOR_ID)
);

-- The runs of automations (the requests they raise) and their time-based task sets' schedules.
CREATE TABLE IF NOT EXISTS ADSMAutoRequests (
    AUTO_RAISED_ID BIGSERIAL PRIMARY KEY,
    AUTOMATION_ID BIGINT,
    DOMAIN_NAME VARCHAR(500),
    OBJECT_TYPE INTEGER,
    AUTOMATION_NAME VARCHAR(1000),
    AUTOMATION_DESC TEXT,
    IS_POLICYBASED_AUTOMATION BOOLEAN DEFAULT FALSE,
    START_TIME BIGINT,
    END_TIME BIGINT,
    STATUS_MESSAGE TEXT
);

CREATE TABLE IF NOT EXISTS AutoRaisedToRequestMap (
    AUTO_RAISED_ID BIGINT,
    REQUEST_ID BIGINT,
    PRIMARY KEY (AUTO_RAISED_ID, REQUEST_ID)
);

CREATE TABLE IF NOT EXISTS AutoRaisedToReqMonitorMap (
    AUTO_RAISED_ID BIGINT,
    REQ_MONITOR_ID BIGINT,
    PRIMARY KEY (AUTO_RAISED_ID, REQ_MONITOR_ID)
);

CREATE TABLE IF NOT EXISTS ADSMTimeBasedAutomation (
    SCHEDULE_ID BIGINT PRIMARY KEY,
    CREATION_TIME BIGINT,
    TIME_SUMMARY VARCHAR(500)
);

CREATE TABLE IF NOT EXISTS ADSMACCRequestHistory (
    ACC_RAISED_ID BIGSERIAL PRIMARY KEY,
    CAMPAIGN_ID BIGINT,
    REQUEST_ID BIGINT,
    CAMPAIGN_DETAILS TEXT,
    START_TIME BIGINT,
    END_TIME BIGINT,
    STATUS_MESSAGE TEXT
);

CREATE TABLE IF NOT EXISTS ADSMReqMonitor (
    REQ_MONITOR_ID BIGSERIAL PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS ADSMRequestsToReqMonitorMap (
    REQUEST_ID BIGINT,
    REQ_MONITOR_ID BIGINT,
    PRIMARY KEY (REQUEST_ID, REQ_MONITOR_ID)
);

CREATE TABLE IF NOT EXISTS ADSMReqMonitorTaskSet (
    REQ_MONITOR_TASKSET_ID BIGSERIAL PRIMARY KEY,
    REQ_MONITOR_ID BIGINT,
    SCHEDULE_ID BIGINT,
    SCHEDULE_TIME BIGINT,
    IS_EXECUTED BOOLEAN,
    AUTOMATIC_EXECUTION_ENABLED BOOLEAN,
    EXECUTION_STATUS INTEGER,
    REGENERATE_REPORT_SCHEDULE_ID BIGINT
);

CREATE TABLE IF NOT EXISTS ADSMReqMonitorTask (
    REQ_MONITOR_TASK_ID BIGSERIAL PRIMARY KEY,
    REQ_MONITOR_TASKSET_ID BIGINT,
    REQUEST_ACTION BIGINT,
    CREATION_TIME BIGINT,
    EXECUTION_START_TIME BIGINT,
    EXECUTION_FINISH_TIME BIGINT,
    RESULT_STATUS TEXT,
    USER_CREATION_ID BIGINT
);

CREATE TABLE IF NOT EXISTS ReqMonitorTaskInputDetails (
    TASK_SINGLE_INPUT_ID BIGSERIAL PRIMARY KEY,
    REQ_MONITOR_TASK_ID BIGINT,
    VARIABLE_NAME VARCHAR(500),
    VALUE TEXT,
    IS_MULTIPLE_VALUE BOOLEAN DEFAULT FALSE
);

CREATE TABLE IF NOT EXISTS ReqMonitorTaskMultiInput (
    UNIQUE_ID BIGSERIAL PRIMARY KEY,
    TASK_SINGLE_INPUT_ID BIGINT,
    CLIENT_VALUE TEXT,
    SERVER_VALUE TEXT
);

CREATE TABLE IF NOT EXISTS ReqMonitorTaskResultDetails (
    UNIQUE_ID BIGSERIAL PRIMARY KEY,
    REQ_MONITOR_TASK_ID BIGINT,
    OBJECT_GUID VARCHAR(500),
    MESSAGE TEXT,
    IS_SUCCESS BOOLEAN
);

CREATE TABLE IF NOT EXISTS ReqMonitorTaskRemovedGUIDMap (
    UNIQUE_ID BIGSERIAL PRIMARY KEY,
    REQ_MONITOR_TASK_ID BIGINT,
    OBJECT_GUID VARCHAR(500)
);

CREATE TABLE IF NOT EXISTS ReqMonitorTaskCSVImportResult (
    UNIQUE_ID BIGSERIAL PRIMARY KEY,
    REQ_MONITOR_TASK_ID BIGINT,
    USER_CREATION_ID BIGINT
);

CREATE TABLE IF NOT EXISTS ReqMonitorTaskInputToADSMBoard (
    UNIQUE_ID BIGSERIAL PRIMARY KEY,
    REQ_MONITOR_TASK_ID BIGINT,
    WF_ELEMENT_ID INTEGER,
    VARIABLE_NAME VARCHAR(500),
    VALUE BIGINT
);

CREATE TABLE IF NOT EXISTS ADSMAdditionalExeActions (
    ACTION_ID BIGINT PRIMARY KEY,
    ACTION_NAME VARCHAR(200),
    DISPLAY_NAME VARCHAR(500),
    CLASS_NAME VARCHAR(500)
);

CREATE TABLE IF NOT EXISTS ReqExeAdditionalActionDetails (
    UNIQUE_ID BIGSERIAL PRIMARY KEY,
    REQUEST_ID BIGINT,
    ACTION_ID BIGINT,
    ACTION_VALUE TEXT
);

CREATE TABLE IF NOT EXISTS ADSMRequestSubCategory (
    SUB_CATEGORY INTEGER PRIMARY KEY,
    SUB_CATEGORY_NAME VARCHAR(500),
    CATEGORY INTEGER
);

CREATE TABLE IF NOT EXISTS ADSMWorkFlowActions (
    WF_ACTION_ID BIGINT PRIMARY KEY,
    WF_ACTION_NAME VARCHAR(500),
    CATEGORY INTEGER,
    SUB_CATEGORY INTEGER,
    MGMT_ACTION_ID BIGINT,
    CLASS_NAME VARCHAR(500)
);

CREATE TABLE IF NOT EXISTS ADSMWorkFlowResult (
    UNIQUE_ID BIGSERIAL PRIMARY KEY,
    REQUEST_ID BIGINT,
    OBJECT_GUID VARCHAR(500),
    MESSAGE TEXT,
    RESULT_STATUS INTEGER,
    IS_SUCCESS BOOLEAN,
    USER_CREATION_ID BIGINT
);

CREATE TABLE IF NOT EXISTS ADSMWorkFlowUserCreation (
    UNIQUE_ID BIGSERIAL PRIMARY KEY,
    REQUEST_ID BIGINT,
    USER_CREATION_ID BIGINT
);

CREATE TABLE IF NOT EXISTS ADSMRequestActionDetails (
    RADetails_ID BIGSERIAL PRIMARY KEY,
    REQUEST_ID BIGINT,
    REQUEST_ACTION BIGINT
);

CREATE TABLE IF NOT EXISTS ADSMRequestActionInputs (
    UNIQUE_ID BIGSERIAL PRIMARY KEY,
    RADetails_ID BIGINT,
    VARIABLE VARCHAR(500),
    VALUE TEXT
);

-- WFCVCDataSummary is created by 01-reports.sql; the listeners add their columns and keep a group SID in ACTION_VALUE_ID.
ALTER TABLE WFCVCDataSummary ADD COLUMN IF NOT EXISTS ACTION_VALUE_DOMAIN VARCHAR(500);
ALTER TABLE WFCVCDataSummary ADD COLUMN IF NOT EXISTS ACTION_RESULT TEXT;
ALTER TABLE WFCVCDataSummary ADD COLUMN IF NOT EXISTS IS_REMOVED BOOLEAN DEFAULT FALSE;
ALTER TABLE WFCVCDataSummary ADD COLUMN IF NOT EXISTS HAS_MULTIPLE_EDIT_ACTIONS BOOLEAN DEFAULT FALSE;
ALTER TABLE WFCVCDataSummary ALTER COLUMN ACTION_VALUE_ID TYPE TEXT;

CREATE TABLE IF NOT EXISTS RequestCVCResultGenerationMap (
    REQ_MONITOR_TASK_ID BIGINT,
    REPORT_GENERATION_ID BIGINT,
    PRIMARY KEY (REQ_MONITOR_TASK_ID, REPORT_GENERATION_ID)
);

CREATE TABLE IF NOT EXISTS WFRequestRowEditActions (
    ACTION_ID BIGINT,
    SUB_CATEGORY INTEGER,
    ACTION_NAME VARCHAR(200),
    REVERT_ACTION_ID BIGINT,
    PRIMARY KEY (ACTION_ID, SUB_CATEGORY)
);

CREATE TABLE IF NOT EXISTS CVCDataModelMapping (
    UNIQUE_ID BIGSERIAL PRIMARY KEY,
    SOURCE_KEY VARCHAR(200),
    LOGIN_ID BIGINT,
    REPORT_ID INTEGER,
    CVC_DATA_ID BIGINT,
    GENERATION_ID BIGINT
);

CREATE TABLE IF NOT EXISTS WFRequestScheduleMapping (
    SCHEDULE_ID BIGINT PRIMARY KEY,
    REQUEST_ID BIGINT,
    LOGIN_ID BIGINT,
    COMMENT TEXT,
    PREV_WORKFLOW_STATUS BIGINT,
    ADDITIONAL_ACTIONS TEXT
);

CREATE TABLE IF NOT EXISTS WFRequestVsTechnicianMapping (
    UNIQUE_ID BIGSERIAL PRIMARY KEY,
    REQUEST_ID BIGINT,
    LOGIN_ID BIGINT,
    WORKFLOW_STATUS INTEGER,
    EXCLUDE_TYPE INTEGER DEFAULT 0,
    MACRO VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS ADSMBoards (
    BOARD_ID INTEGER PRIMARY KEY,
    BOARD_NAME VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS ADSMBoardMembers (
    BOARD_ID INTEGER,
    LOGIN_ID BIGINT,
    STATUS VARCHAR(20) DEFAULT 'ACTIVE',
    PRIMARY KEY (BOARD_ID, LOGIN_ID)
);

CREATE TABLE IF NOT EXISTS WFRequesterScope (
    UNIQUE_ID BIGSERIAL PRIMARY KEY,
    LOGIN_ID BIGINT,
    DOMAIN_NAME VARCHAR(500),
    OU_DN VARCHAR(2000),
    EXCLUDE_CHILD_OU BOOLEAN DEFAULT FALSE
);

CREATE TABLE IF NOT EXISTS WFSelfRequesterScope (
    UNIQUE_ID BIGSERIAL PRIMARY KEY,
    DOMAIN_NAME VARCHAR(500),
    OU_DN VARCHAR(2000),
    EXCLUDE_CHILD_OU BOOLEAN DEFAULT FALSE
);

CREATE TABLE IF NOT EXISTS WFSelfRequesters (
    LOGIN_ID BIGINT PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS WFGroups (
    WF_GROUP_ID BIGSERIAL PRIMARY KEY,
    GROUP_NAME VARCHAR(500),
    OU_DN VARCHAR(2000)
);

CREATE TABLE IF NOT EXISTS WFGroupMembers (
    WF_GROUP_ID BIGINT,
    LOGIN_ID BIGINT,
    PRIMARY KEY (WF_GROUP_ID, LOGIN_ID)
);
ALTER TABLE WFGroupMembers ADD COLUMN IF NOT EXISTS IS_OU_MEMBER BOOLEAN DEFAULT FALSE;

CREATE TABLE IF NOT EXISTS WFBusinessWorkflowElements (
    RULE_ID BIGINT,
    WF_ELEMENT_ID INTEGER,
    ELEMENT_ORDER INTEGER,
    REQUIRED_COUNT INTEGER DEFAULT 1,
    PRIMARY KEY (RULE_ID, WF_ELEMENT_ID)
);

CREATE SEQUENCE IF NOT EXISTS wfassigningrules_rule_id_seq START 100;

CREATE TABLE IF NOT EXISTS WFAssigningRules (
    RULE_ID BIGINT PRIMARY KEY DEFAULT nextval('wfassigningrules_rule_id_seq'),
    RULE_NAME VARCHAR(500),
    RULE_ORDER INTEGER,
    IS_ENABLED BOOLEAN DEFAULT TRUE,
    IS_DEFAULT BOOLEAN DEFAULT FALSE
);

ALTER SEQUENCE wfassigningrules_rule_id_seq OWNED BY WFAssigningRules.RULE_ID;

CREATE TABLE IF NOT EXISTS WFFields (
    FIELD_ID BIGINT PRIMARY KEY,
    FIELD_NAME VARCHAR(500),
    DATA_PROVIDER_CLASS VARCHAR(500),
    PROPERTY_NAME VARCHAR(200)
);

CREATE TABLE IF NOT EXISTS WFRuleCriteria (
    UNIQUE_ID BIGSERIAL PRIMARY KEY,
    RULE_ID BIGINT,
    FIELD_ID BIGINT,
    MATCH_CRITERIA_ID INTEGER,
    FIELD_VALUES TEXT,
    PROCESSING_ORDER INTEGER,
    PROCESS_MATCH_CRITERIA VARCHAR(10)
);

CREATE TABLE IF NOT EXISTS WFRuleTriggerDetails (
    RULE_TRIGGER_DETAIL_ID BIGSERIAL PRIMARY KEY,
    RULE_ID BIGINT,
    RULE_TRIGGER_ID BIGINT,
    SET_PRIORITY_AS INTEGER DEFAULT -1,
    ASSIGNED_TO_MACRO TEXT,
    EXCLUDE_REQUESTER BOOLEAN DEFAULT TRUE,
    UPDATE_INPUTS VARCHAR(10)
);

CREATE TABLE IF NOT EXISTS WFRuleTriggerTechnicians (
    UNIQUE_ID BIGSERIAL PRIMARY KEY,
    RULE_TRIGGER_DETAIL_ID BIGINT,
    LOGIN_ID BIGINT,
    WF_GROUP_ID BIGINT,
    IS_FALLBACK BOOLEAN DEFAULT FALSE
);

CREATE TABLE IF NOT EXISTS WFRuleNotificationTemplates (
    RULE_ID BIGINT,
    RULE_TRIGGER_ID BIGINT,
    TEMPLATE_ID BIGINT,
    IS_REJECTED BOOLEAN DEFAULT FALSE,
    PRIMARY KEY (RULE_ID, RULE_TRIGGER_ID, TEMPLATE_ID, IS_REJECTED)
);

CREATE TABLE IF NOT EXISTS WFSlaDetails (
    SLA_ID BIGSERIAL PRIMARY KEY,
    SLA_NAME VARCHAR(500),
    DURATION BIGINT,
    RULE_ID BIGINT,
    IS_ENABLED BOOLEAN DEFAULT TRUE,
    CREATED_BY BIGINT
);

CREATE TABLE IF NOT EXISTS WFSlaEscalations (
    ESCALATION_ID BIGSERIAL PRIMARY KEY,
    SLA_ID BIGINT,
    CLASS_NAME VARCHAR(500),
    ACTION_INPUT TEXT,
    ESCALATE_AFTER BIGINT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS WFRequestSla (
    REQUEST_ID BIGINT PRIMARY KEY,
    SLA_ID BIGINT,
    DUE_TIME BIGINT
);

CREATE TABLE IF NOT EXISTS WFRequestSlaEscalations (
    REQUEST_ID BIGINT,
    ESCALATION_ID BIGINT,
    EXECUTED_TIME BIGINT,
    PRIMARY KEY (REQUEST_ID, ESCALATION_ID)
);

CREATE TABLE IF NOT EXISTS WFTaskAudit (
    AUDIT_ID BIGSERIAL PRIMARY KEY,
    REQUEST_ID BIGINT,
    REQ_MONITOR_TASK_ID BIGINT,
    LOGIN_ID BIGINT,
    WORKFLOW_STATUS INTEGER,
    OBJECT_INDEX_ID BIGINT,
    ATTRIBUTE_NAME VARCHAR(500),
    ATTRIBUTE_VALUE TEXT,
    COMMENTS TEXT,
    IS_REJECTED BOOLEAN,
    AUDIT_TIME BIGINT
);

CREATE TABLE IF NOT EXISTS ReqMonitorACCTaskResultMacroMapping (
    UNIQUE_ID BIGSERIAL PRIMARY KEY,
    REQ_MONITOR_TASK_ID BIGINT,
    REQ_MONITOR_TASK_RESULT_ID BIGINT,
    REQ_MONITOR_TASK_MULTIPLE_INPUT_ID BIGINT,
    OBJECT_GUID VARCHAR(2000),
    SERVER_VALUE TEXT,
    LOGIN_ID BIGINT,
    VALIDATION_STATUS BOOLEAN
);

CREATE TABLE IF NOT EXISTS ADSMNamingFormats (
    FORMAT_ID BIGINT PRIMARY KEY,
    FORMAT_PATTERN VARCHAR(1000)
);

INSERT INTO ADSMBoards (BOARD_ID, BOARD_NAME) VALUES (1, 'REQUESTER'), (2, 'REVIEWER'), (3, 'APPROVER'), (4, 'COMMITTER') ON CONFLICT DO NOTHING;
-- The built-in administrator (login 1) is a member of the requester board, so he can raise requests.
INSERT INTO ADSMBoardMembers (BOARD_ID, LOGIN_ID, STATUS) VALUES (1, 1, 'ACTIVE') ON CONFLICT DO NOTHING;

INSERT INTO ADSMRequestSubCategory (SUB_CATEGORY, SUB_CATEGORY_NAME, CATEGORY) VALUES
    (1, 'admp.workflow.request_sub_category.user_creation', 1),
    (2, 'admp.workflow.request_sub_category.group_creation', 2),
    (3, 'admp.workflow.request_sub_category.computer_creation', 3),
    (4, 'admp.workflow.request_sub_category.contact_creation', 4),
    (5, 'admp.workflow.request_sub_category.file_server', 5),
    (11, 'admp.workflow.request_sub_category.user_modification', 1),
    (12, 'admp.workflow.request_sub_category.group_modification', 2),
    (13, 'admp.workflow.request_sub_category.computer_modification', 3),
    (14, 'admp.workflow.request_sub_category.contact_modification', 4) ON CONFLICT DO NOTHING;

INSERT INTO ADSMAdditionalExeActions (ACTION_ID, ACTION_NAME, DISPLAY_NAME, CLASS_NAME) VALUES
    (1, 'REVERT_PERMISSION_DURATION', 'admp.workflow.additional_actions.revert_permission', 'com.adventnet.sym.adsm.common.webclient.workflow.RevertNTFSPermission'),
    (2, 'REVERT_GROUP_MEMBERSHIP_DURATION', 'admp.workflow.additional_actions.revert_group_membership', 'com.adventnet.sym.adsm.common.webclient.workflow.RevertGroupMembership'),
    (3, 'REVERT_ENABLE_USER_DURATION', 'admp.workflow.additional_actions.revert_enable_user', 'com.adventnet.sym.adsm.common.webclient.workflow.RevertEnableUsers') ON CONFLICT DO NOTHING;

INSERT INTO WFAssigningRules (RULE_ID, RULE_NAME, RULE_ORDER, IS_ENABLED, IS_DEFAULT) VALUES
    (1, 'admp.workflow.assigningrule.default_assigning_rule', 1000, TRUE, TRUE),
    (5, 'admp.workflow.assigningrule.default_assigning_rule_5', 1001, FALSE, TRUE) ON CONFLICT DO NOTHING;

-- The listener of each workflow action (ADSMWorkFlowActions.CLASS_NAME), loaded by name when a task of that action runs.
INSERT INTO ADSMWorkFlowActions (WF_ACTION_ID, WF_ACTION_NAME, CATEGORY, SUB_CATEGORY, MGMT_ACTION_ID, CLASS_NAME) VALUES
    (6, 'admp.reports.report_actions.create_request.options.reset_password', 1, 11, 6, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitResetPassword'),
    (8, 'admp.reports.report_actions.create_request.options.add_to_group', 1, 11, 8, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitGroupAttributes'),
    (9, 'admp.reports.report_actions.create_request.options.remove_from_group', 1, 11, 9, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitGroupAttributes'),
    (18, 'admp.reports.report_actions.create_request.options.auto_reply', 1, 11, 18, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitAutoReply'),
    (20, 'admp.reports.report_actions.create_request.options.assign_o365_licenses', 1, 11, 20, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitRemoveO365Licenses'),
    (21, 'admp.reports.report_actions.create_request.options.remove_o365_licenses', 1, 11, 21, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitRemoveO365Licenses'),
    (35, 'admp.reports.report_actions.create_request.options.group_add_to_group', 2, 12, 35, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitGroupAttributesForGroup'),
    (36, 'admp.reports.report_actions.create_request.options.group_remove_from_group', 2, 12, 36, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitGroupAttributesForGroup'),
    (42, 'admp.reports.report_actions.create_request.options.computer_add_to_group', 3, 13, 42, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitComputerGroupAttributes'),
    (43, 'admp.reports.report_actions.create_request.options.computer_remove_from_group', 3, 13, 43, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitComputerGroupAttributes'),
    (52, 'admp.reports.report_actions.create_request.options.contact_add_to_group', 4, 14, 52, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitContactGroupAttributes'),
    (53, 'admp.reports.report_actions.create_request.options.contact_remove_from_group', 4, 14, 53, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitContactGroupAttributes'),
    (61, 'admp.reports.report_actions.create_request.options.block_o365_users', 1, 11, 61, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitO365UserOperations'),
    (62, 'admp.reports.report_actions.create_request.options.unblock_o365_users', 1, 11, 62, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitO365UserOperations'),
    (63, 'admp.reports.report_actions.create_request.options.enable_mfa', 1, 11, 63, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitO365UserOperations'),
    (64, 'admp.reports.report_actions.create_request.options.disable_mfa', 1, 11, 64, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitO365UserOperations'),
    (65, 'admp.reports.report_actions.create_request.options.remove_from_all_o365_groups', 1, 11, 65, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitO365MailboxOperations'),
    (66, 'admp.reports.report_actions.create_request.options.hide_from_address_lists', 1, 11, 66, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitO365MailboxOperations'),
    (67, 'admp.reports.report_actions.create_request.options.unhide_from_address_lists', 1, 11, 67, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitO365MailboxOperations'),
    (68, 'admp.reports.report_actions.create_request.options.convert_to_shared_mailbox', 1, 11, 68, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitO365MailboxOperations'),
    (69, 'admp.reports.report_actions.create_request.options.enable_litigation_hold', 1, 11, 69, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitO365MailboxOperations'),
    (70, 'admp.reports.report_actions.create_request.options.disable_litigation_hold', 1, 11, 70, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitO365MailboxOperations'),
    (71, 'admp.reports.report_actions.create_request.options.enable_mailbox_archiving', 1, 11, 71, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitO365MailboxOperations'),
    (72, 'admp.reports.report_actions.create_request.options.disable_mailbox_archiving', 1, 11, 72, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitO365MailboxOperations'),
    (73, 'admp.reports.report_actions.create_request.options.mailbox_auto_reply', 1, 11, 73, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitO365MailboxOperations'),
    (74, 'admp.reports.report_actions.create_request.options.add_to_o365_group', 1, 11, 74, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitO365UserOperations'),
    (75, 'admp.reports.report_actions.create_request.options.remove_from_o365_group', 1, 11, 75, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitO365UserOperations'),
    (76, 'admp.reports.report_actions.create_request.options.create_m365_account', 1, 11, 76, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitO365UserOperations'),
    (77, 'admp.reports.report_actions.create_request.options.mailbox_protocols', 1, 11, 77, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitO365MailboxOperations'),
    (78, 'admp.reports.report_actions.create_request.options.mailbox_delegation', 1, 11, 78, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitO365MailboxOperations'),
    (79, 'admp.reports.report_actions.create_request.options.mailbox_permission_change', 1, 11, 79, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitO365MailboxOperations'),
    (80, 'admp.reports.report_actions.create_request.options.cancel_meetings', 1, 11, 80, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitO365UserOperations'),
    (81, 'admp.reports.report_actions.create_request.options.revoke_refresh_tokens', 1, 11, 81, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitO365UserOperations'),
    (82, 'admp.reports.report_actions.create_request.options.remove_from_all_teams', 1, 11, 82, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitO365UserOperations'),
    (83, 'admp.reports.report_actions.create_request.options.mailbox_conversion', 1, 11, 83, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitO365MailboxOperations'),
    (92, 'admp.reports.report_actions.create_request.options.disable_delete_remote_mailbox', 1, 11, 92, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitO365MailboxOperations'),
    (93, 'admp.reports.report_actions.create_request.options.mail_forwarding', 1, 11, 93, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitO365MailboxOperations'),
    (94, 'admp.reports.report_actions.create_request.options.remove_m365_roles', 1, 11, 94, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitO365UserOperations'),
    (5001, 'admp.reports.report_actions.create_request.options.add_folder_permission', 5, 5, 5001, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitNTFSPermission'),
    (5002, 'admp.reports.report_actions.create_request.options.revert_folder_permission', 5, 5, 5002, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitNTFSPermission'),
    (5003, 'admp.reports.report_actions.create_request.options.automation_add_folder_permission', 5, 5, 5003, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitNTFSPermission'),
    (5004, 'admp.reports.report_actions.create_request.options.revert_modify_folder', 5, 5, 5004, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitNTFSPermission'),
    (5005, 'admp.reports.report_actions.create_request.options.csv_modify_folder_permission', 5, 5, 5005, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitNTFSPermission'),
    (5006, 'admp.reports.report_actions.create_request.options.automation_remove_all_folder_permission', 5, 5, 5006, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitNTFSPermission'),
    (5007, 'admp.reports.report_actions.create_request.options.automation_add_share_permission', 5, 5, 5007, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitNTFSPermission'),
    (5008, 'admp.reports.report_actions.create_request.options.automation_remove_folder_permission', 5, 5, 5008, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitNTFSPermission'),
    (5009, 'admp.reports.report_actions.create_request.options.automation_remove_share_permission', 5, 5, 5009, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitNTFSPermission'),
    (5010, 'admp.reports.report_actions.create_request.options.remove_folder_permission', 5, 5, 5010, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitNTFSPermission'),
    (5030, 'admp.auto.acc.group_membership_user', 1, 11, 5030, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitACCGroupMembership'),
    (5031, 'admp.auto.acc.group_membership_group', 2, 12, 5031, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitACCGroupMembership'),
    (5032, 'admp.auto.acc.ntfs_permission_user', 1, 11, 5032, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitACCNTFSPermission'),
    (5033, 'admp.auto.acc.ntfs_permission_group', 2, 12, 5033, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitACCNTFSPermission'),
    (5034, 'admp.auto.acc.exch_mailbox_rights_user', 1, 11, 5034, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitACCExchMailBox'),
    (5035, 'admp.auto.acc.m365_applications_user', 1, 11, 5035, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitACCO365Application'),
    (5036, 'admp.auto.acc.m365_applications_group', 2, 12, 5036, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitACCO365Application'),
    (5037, 'admp.auto.acc.m365_group_membership_user', 1, 11, 5037, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitACCO365GroupMembership'),
    (5038, 'admp.auto.acc.m365_group_membership_group', 2, 12, 5038, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitACCO365GroupMembership'),
    (5039, 'admp.auto.acc.m365_roles_user', 1, 11, 5039, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitACCO365RoleAssignment'),
    (5040, 'admp.auto.acc.m365_roles_group', 2, 12, 5040, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitACCO365RoleAssignment'),
    (5041, 'admp.auto.acc.m365_team_channel_user', 1, 11, 5041, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitACCChannelMembership'),
    (5042, 'admp.auto.acc.exch_mailbox_rights_group', 2, 12, 5042, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitACCExchMailBox'),
    (5043, 'admp.auto.acc.m365_exch_mailbox_user', 1, 11, 5043, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitACCO365ExchMailBox'),
    (5044, 'admp.auto.acc.m365_exch_mailbox_group', 2, 12, 5044, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitACCO365ExchMailBox'),
    (6001, 'admp.reports.report_actions.create_request.options.orchestration', 1, 11, 6001, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitOrchestrationManagement'),
    (6002, 'admp.reports.report_actions.create_request.options.webhook', 1, 11, 6002, 'com.adventnet.sym.adsm.common.webclient.workflow.CommitWebhookAction') ON CONFLICT DO NOTHING;
-- The SLA escalations of open requests: WFSlaHandler runs as a system task of the task engine (10-taskengine.sql) every 15 minutes.
INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES ('WorkflowSlaEscalation', 'com.adventnet.sym.adsm.common.server.workflow.sla.WFSlaHandler') ON CONFLICT DO NOTHING;
INSERT INTO Schedule (SCHEDULE_NAME) VALUES ('WorkflowSlaEscalation') ON CONFLICT DO NOTHING;
INSERT INTO Periodic (SCHEDULE_ID, TIME_PERIOD, UNIT_OF_TIME) SELECT SCHEDULE_ID, 15, 'minutes' FROM Schedule WHERE SCHEDULE_NAME = 'WorkflowSlaEscalation' ON CONFLICT DO NOTHING;
INSERT INTO Scheduled_Task (SCHEDULE_ID, TASK_ID) SELECT s.SCHEDULE_ID, t.TASK_ID FROM Schedule s JOIN TaskEngine_Task t ON t.TASK_NAME = s.SCHEDULE_NAME WHERE s.SCHEDULE_NAME = 'WorkflowSlaEscalation' ON CONFLICT DO NOTHING;
