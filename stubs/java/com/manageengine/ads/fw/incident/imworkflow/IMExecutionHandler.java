/*
 * Stand-in for the vendor's incident workflow engine: the queue that runs template runs
 * (IMExecuteTemplateAction) in the engine's threads, and interrupts the runs of a template.
 */
package com.manageengine.ads.fw.incident.imworkflow;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IMExecutionHandler {

	private static final Logger LOGGER = Logger.getLogger(IMExecutionHandler.class.getName());
	private static final IMExecutionHandler INSTANCE = new IMExecutionHandler();

	private final ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
		Thread thread = new Thread(r, "IMExecution");
		thread.setDaemon(true);
		return thread;
	});
	private final Map<Long, Future<?>> runs = new ConcurrentHashMap<>();
	private final Map<Long, Long> runTemplates = new ConcurrentHashMap<>();
	private final Set<Long> interrupted = ConcurrentHashMap.newKeySet();

	public static IMExecutionHandler getInstance() {
		return INSTANCE;
	}

	public void addTask(IMExecuteTemplateAction task, Long executionId, Long templateId) {
		runTemplates.put(executionId, templateId);
		runs.put(executionId, executor.submit(() -> {
			try {
				task.run();
			} finally {
				runs.remove(executionId);
				runTemplates.remove(executionId);
			}
		}));
	}

	/** Ends the runs of the template, running or waiting, and records them as interrupted. */
	public boolean interruptTask(Long templateId, Long userId) {
		for (Map.Entry<Long, Long> run : runTemplates.entrySet()) {
			if (run.getValue().equals(templateId)) {
				interrupted.add(run.getKey());
				Future<?> future = runs.get(run.getKey());
				if (future != null) {
					future.cancel(false);
				}
			}
		}
		try (Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement("UPDATE ADSIMExecution SET STATUS = ?, STATUS_MSG = ?, END_TIME = ? WHERE TEMPLATE_ID = ? AND STATUS IN (?, ?)")) {
			ps.setInt(1, IMUtil.STATUS_INTERRUPTED);
			ps.setString(2, "ads.incident_workflow.error_occured");
			ps.setLong(3, System.currentTimeMillis());
			ps.setLong(4, templateId);
			ps.setInt(5, IMUtil.STATUS_RUNNING);
			ps.setInt(6, IMUtil.STATUS_WAITING);
			ps.executeUpdate();
			LOGGER.log(Level.INFO, "Runs of template {0} interrupted by {1}", new Object[] { templateId, userId });
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The runs of template " + templateId + " could not be interrupted", e);
			return false;
		}
	}

	boolean isInterrupted(Long executionId) {
		return interrupted.contains(executionId);
	}
}
