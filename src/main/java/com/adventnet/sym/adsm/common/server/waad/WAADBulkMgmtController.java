package com.adventnet.sym.adsm.common.server.waad;

import java.util.Hashtable;

/**
 * The live status of the Microsoft 365 bulk runs in progress, by generation id.
 */
public class WAADBulkMgmtController {

	private static WAADBulkMgmtController instance = null;

	private final Hashtable<Long, Object> statusUpdators = new Hashtable<Long, Object>();

	private WAADBulkMgmtController() {
	}

	public static synchronized WAADBulkMgmtController getInstance() {
		if (instance == null) {
			instance = new WAADBulkMgmtController();
		}
		return instance;
	}

	public void addStatusUpdator(long generationId, Object statusUpdator) {
		statusUpdators.put(generationId, statusUpdator);
	}

	/**
	 * The updater of the run, or null.
	 */
	public Object getStatusUpdator(long generationId) {
		return statusUpdators.get(generationId);
	}

	public void removeStatusUpdator(long generationId) {
		statusUpdators.remove(generationId);
	}
}
