/*
 * Task-engine job that logs its start, hands the work to SystemInsightsMailTriggerHandler, prints
 * any exception instead of passing it to the engine, and logs completion whether or not the
 * handler succeeded.
 */
package com.adventnet.sym.adsm.common.server.wengine;

import com.adventnet.sym.adsm.common.server.admin.SystemInsightsMailTriggerHandler;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SystemInsightsMailTriggerTask implements Task
{
    private static Logger logger;
    
    static
    {
        SystemInsightsMailTriggerTask.logger = Logger.getLogger("SystemInsightsMailTriggerTask");
    }
    
    public void executeTask(final TaskContext tc) throws TaskExecutionException {
        try {
            SystemInsightsMailTriggerTask.logger.log(Level.INFO, "Executing SystemInsightsMailTriggerTask Task");
    		SystemInsightsMailTriggerHandler.executeTaskSystemInsightsMailTriggerTask();
    	}
        catch (final Exception e) {
            e.printStackTrace();
        }
        SystemInsightsMailTriggerTask.logger.log(Level.INFO, "SystemInsightsMailTriggerTask  Completed");
    }
    
    /**
     * Does nothing, so a run in progress is not stopped.
     */
    public void stopTask() throws TaskExecutionException {
    }
}
