/*
 * An action run when a workflow request has passed its SLA due time by the escalation's delay,
 * named by the CLASS_NAME of its WFSlaEscalations row. The runner hands it the escalation's
 * stored input, a JSON object shared by the escalations of one run, and the request.
 */
package com.adventnet.sym.adsm.common.server.workflow.sla;

import org.json.JSONObject;

public interface WorkflowEscalation {

    public void setActionInput(JSONObject actionInput);

    public void setAddonJson(JSONObject addonJson);

    public void setRequestId(Long requestId);

    public void execute();
}
