package com.adventnet.sym.adsm.common.server;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The background processes run for a domain, such as a sync started for a report: whoever starts
 * one registers it under its key and marks it finished, and a report waits on its keys.
 */
public class DomainProcess {

	private static DomainProcess domainProcess = null;

	private Hashtable<String, Boolean> processes = new Hashtable<String, Boolean>();

	public static synchronized DomainProcess getInstance() {
		if (domainProcess == null) {
			domainProcess = new DomainProcess();
		}
		return domainProcess;
	}

	public void startProcess(String key) {
		processes.put(key, Boolean.FALSE);
	}

	public void endProcess(String key) {
		processes.put(key, Boolean.TRUE);
	}

	/**
	 * "true" when every process whose key is in the table has finished (or was never
	 * registered), otherwise "false".
	 */
	public String getProcessStatus(Hashtable keys) {
		Enumeration e = keys.keys();
		while (e.hasMoreElements()) {
			Boolean finished = processes.get(String.valueOf(e.nextElement()));
			if (Boolean.FALSE.equals(finished)) {
				return "false";
			}
		}
		return "true";
	}
}
