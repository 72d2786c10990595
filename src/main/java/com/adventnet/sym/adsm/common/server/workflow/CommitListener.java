/*
 * A workflow action's listener, named by ADSMWorkFlowActions.CLASS_NAME and created by reflection
 * through its no-argument constructor. Both entry points start the work and return at once; the
 * caller polls isCompleted and then reads getCommitStatus, a resource key ("success" or "error").
 */
package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.HashMap;

public interface CommitListener {

    /**
     * Runs one request-monitor task of the request over the objects in its result rows.
     */
    public void commitReqMonitorFollowRequestTask(Long requestId, Long reqMonitorTaskId, Long loginId, HashMap inputDetails, AdventNetResourceBundle rb, String productName, String authTokenUsed);

    /**
     * Runs the request's action over the objects in its ADSMWorkFlowResult rows.
     */
    public void commitRequest(Long requestId, Long loginId, HashMap inputDetails, AdventNetResourceBundle rb);

    public boolean isCompleted();

    public String getCommitStatus();
}
