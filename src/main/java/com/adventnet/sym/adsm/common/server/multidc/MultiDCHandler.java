/*
 * Runs the per-DC tasks of the multi-DC runs on a pool of its own and keeps each run's
 * ResultProcessor under its registration id, so that a report that is stopped can stop its run.
 */
package com.adventnet.sym.adsm.common.server.multidc;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MultiDCHandler {

	private static Logger logger = Logger.getLogger(MultiDCHandler.class.getName());
	private static MultiDCHandler instance = null;

	private final Hashtable<Long, ResultProcessor> processors = new Hashtable<Long, ResultProcessor>();
	private final ExecutorService pool;

	private MultiDCHandler() {
		final AtomicInteger count = new AtomicInteger();
		pool = Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "MultiDCTask-" + count.incrementAndGet());
				thread.setDaemon(true);
				return thread;
			}
		});
	}

	public static synchronized MultiDCHandler getInstance() {
		if (instance == null) {
			instance = new MultiDCHandler();
		}
		return instance;
	}

	/** Starts each task (a Runnable per DC) on the pool and returns at once. */
	public void executeList(ArrayList taskList) {
		for (Object task : taskList) {
			pool.execute((Runnable) task);
		}
		logger.log(Level.FINE, "Started " + taskList.size() + " multi-DC tasks");
	}

	/** Stops the run registered under regId; its tasks end at their next check. */
	public void stop(Long regId) {
		if (regId == null) {
			return;
		}
		ResultProcessor processor = processors.remove(regId);
		if (processor != null) {
			processor.stop();
			logger.log(Level.INFO, "Multi-DC run " + regId + " stopped");
		}
	}

	void register(Long regId, ResultProcessor processor) {
		if (regId != null) {
			processors.put(regId, processor);
		}
	}

	void deRegister(Long regId) {
		if (regId != null) {
			processors.remove(regId);
		}
	}
}
