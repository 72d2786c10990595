/*
 * Table names and status values shared by the assigning rules and the request commit: the same
 * values as WorkFlowUtil's, boxed for the callers that store them in Integer fields.
 */
package com.adventnet.sym.adsm.common.server.workflow.assigningrules;

import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;

public class WFRuleConstants {

    public static final String ADSMRequestDetails = "ADSMRequestDetails";

    public static final Integer WORKFLOW_REQUEST_STAUS_OPEN = WorkFlowUtil.WORKFLOW_REQUEST_STAUS_OPEN;
    public static final Integer WORKFLOW_REQUEST_STAUS_CLOSED = WorkFlowUtil.WORKFLOW_REQUEST_STAUS_CLOSED;
    public static final Integer WORKFLOW_STATUS_COMMITED = WorkFlowUtil.WORKFLOW_STATUS_COMMITED;

    /**
     * WFRequestVsTechnicianMapping.EXCLUDE_TYPE: 0 for a technician the request is assigned to,
     * this value for one the rule names but who must not act on it.
     */
    public static final Integer EXCLUDED_NOT_ASSIGNED = 1;
}
