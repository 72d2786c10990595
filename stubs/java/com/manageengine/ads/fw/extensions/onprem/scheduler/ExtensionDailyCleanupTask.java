/*
 * Stand-in for the vendor framework's daily cleanup of its extensions: the extensions' temporary
 * files (server.home/extensions/temp) older than the cleanup period of the task (CleanUpPeriod,
 * 7 days when not set) are deleted.
 */
package com.manageengine.ads.fw.extensions.onprem.scheduler;

import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.io.File;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExtensionDailyCleanupTask implements Task {

	private static final Logger LOGGER = Logger.getLogger(ExtensionDailyCleanupTask.class.getName());

	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		int days = 7;
		Iterator inputs = taskContext.getDefaultTaskInputs();
		while (inputs.hasNext()) {
			Row input = (Row) inputs.next();
			if ("CleanUpPeriod".equals(input.get("VARIABLE_NAME"))) {
				days = Integer.parseInt(String.valueOf(input.get("VARIABLE_VALUE")));
			}
		}
		File temp = new File(System.getProperty("server.home", "."), "extensions" + File.separator + "temp");
		File[] files = temp.listFiles();
		long before = System.currentTimeMillis() - days * 24L * 60L * 60L * 1000L;
		int deleted = 0;
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isFile() && files[i].lastModified() < before && files[i].delete()) {
				deleted++;
			}
		}
		LOGGER.log(Level.INFO, "Extension cleanup: {0} temporary files deleted", deleted);
	}

	public void stopTask() throws TaskExecutionException {
	}
}
