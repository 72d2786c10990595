/*
 * Scheduled task that re-evaluates every dynamic group through
 * DynamicGroupHandler.runAllDynamicGroups. A failure is printed and rethrown as a
 * TaskExecutionException, so the completion message is logged only when the run succeeded.
 * stopTask does nothing.
 */
package com.adventnet.sym.adsm.common.server.wengine;

import com.adventnet.sym.adsm.common.server.reports.DynamicGroupHandler;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DynamicGroupsUpdateTask implements Task {

    private static final Logger LOGGER = Logger
            .getLogger("DynamicGroupsUpdateTask");

    @Override
    public void executeTask(TaskContext taskContext)
            throws TaskExecutionException {
        try {
            LOGGER.log(Level.INFO, "Executing DynamicGroupsUpdateTask Task");
            DynamicGroupHandler.runAllDynamicGroups();
        } catch (Exception e) {
            e.printStackTrace();
            throw new TaskExecutionException("DynamicGroupsUpdateTask failed: " + e, e);
        }
        LOGGER.log(Level.INFO, "DynamicGroupsUpdateTask Task Completed");
    }

    @Override
    public void stopTask() throws TaskExecutionException {

    }
}
