package com.adventnet.sym.adsm.common.server.thread;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Named background executors: each name has one thread of its own, made on first use, so the tasks
 * given under a name run one after the other, in the order given (for example one DC sort per
 * domain at a time).
 */
public class ThreadHandler {

	private static Logger logger = Logger.getLogger(ThreadHandler.class.getName());
	private static final HashMap<String, ExecutorService> EXECUTORS = new HashMap<String, ExecutorService>();

	public static void executeTask(Runnable task, String executorName) {
		ExecutorService executor;
		synchronized (EXECUTORS) {
			executor = EXECUTORS.get(executorName);
			if (executor == null) {
				executor = Executors.newSingleThreadExecutor(r -> {
					Thread thread = new Thread(r, executorName);
					thread.setDaemon(true);
					return thread;
				});
				EXECUTORS.put(executorName, executor);
			}
		}
		executor.execute(task);
		logger.log(Level.FINE, "Task queued on " + executorName);
	}
}
