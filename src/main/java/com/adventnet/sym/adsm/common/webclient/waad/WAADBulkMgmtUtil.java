package com.adventnet.sym.adsm.common.webclient.waad;

/**
 * Ids of the Microsoft 365 bulk runs.
 */
public class WAADBulkMgmtUtil {

	private static long lastGenerationId = 0;

	/**
	 * A new run id, increasing, unique within the process (the time of the run in
	 * milliseconds, moved on when two runs start in the same millisecond).
	 */
	public static synchronized long getNewGenerationId(Integer reportId, Long loginId) {
		long id = System.currentTimeMillis();
		if (id <= lastGenerationId) {
			id = lastGenerationId + 1;
		}
		lastGenerationId = id;
		return id;
	}
}
