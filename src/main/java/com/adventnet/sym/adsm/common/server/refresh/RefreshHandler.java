package com.adventnet.sym.adsm.common.server.refresh;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps one refresh of a kind (the refreshing listener's name) per domain running at a time: a
 * refresh registers before it starts and deregisters when it ends; a second registration of the
 * same kind for the same domain is refused while the first runs.
 */
public class RefreshHandler {

	private static Logger logger = Logger.getLogger(RefreshHandler.class.getName());
	private static RefreshHandler instance = null;

	/** "listener/domain" to the login that started the refresh */
	private final HashMap<String, Long> running = new HashMap<String, Long>();

	public static synchronized RefreshHandler getInstance() {
		if (instance == null) {
			instance = new RefreshHandler();
		}
		return instance;
	}

	public synchronized boolean register(Long loginId, String listenerName, String domainName) {
		String key = getKey(listenerName, domainName);
		if (running.containsKey(key)) {
			logger.log(Level.INFO, listenerName + " of " + domainName + " is running already, started by " + running.get(key));
			return false;
		}
		running.put(key, loginId);
		return true;
	}

	public synchronized void deregister(Long loginId, String listenerName, String domainName) {
		running.remove(getKey(listenerName, domainName));
	}

	private static String getKey(String listenerName, String domainName) {
		return listenerName + "/" + (domainName == null ? "" : domainName.toLowerCase());
	}
}
