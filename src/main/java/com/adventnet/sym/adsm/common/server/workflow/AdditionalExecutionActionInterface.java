/*
 * An action run after a workflow task has executed (for example scheduling the revert of what the
 * task granted), loaded by the class name of its ADSMAdditionalExeActions row. The caller hands
 * over the action's properties, says whether the task came from an automation, then runs it.
 */
package com.adventnet.sym.adsm.common.server.workflow;

import java.util.Properties;

public interface AdditionalExecutionActionInterface {

    public void setActionProps(Properties actionProps);

    public void setIsAutomationTask(Boolean isAutomationTask);

    public void executeAction();
}
