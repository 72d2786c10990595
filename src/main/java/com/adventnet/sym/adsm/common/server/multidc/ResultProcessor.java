/*
 * Collects what the per-DC tasks of one multi-DC run find. Every DC reports the same objects with
 * its own copy of the attributes that are not replicated between DCs, so the rows are merged per
 * object (by objectGUID, else distinguishedName): the logon and bad-password counts of all DCs are
 * added up, and of the other numeric values the greatest (the latest time) is kept. When the last
 * DC has finished, the merged rows go to the run's listener, one addRow each, in the order the
 * objects were first seen. stop() ends the run early; the tasks then see continueAction() false.
 */
package com.adventnet.sym.adsm.common.server.multidc;

import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ResultProcessor {

	private static Logger logger = Logger.getLogger(MultiDCHandler.class.getName());

	/** Per-DC counters: the run's value is the sum over the DCs. */
	private static final String[] COUNT_ATTRIBUTES = {"logonCount", "badPwdCount"};

	private Long regId;
	private NativeListener listener;
	private int totalDCCount = 0;
	private int finishedCount = 0;
	private volatile boolean continueAction = true;
	private boolean posted = false;
	/** domain name to its DC names */
	private Hashtable domainProps = new Hashtable();
	private LinkedHashMap<String, Properties> mergedRows = new LinkedHashMap<String, Properties>();
	/** "domain/dc" to the state, error message and failed containers of that DC */
	private Hashtable<String, MultiDCStatus> dcStatus = new Hashtable<String, MultiDCStatus>();
	private Hashtable<String, String> dcErrors = new Hashtable<String, String>();
	private Hashtable<String, ArrayList<String>> errContainers = new Hashtable<String, ArrayList<String>>();
	/** Microsoft 365 rows per tenant */
	private Hashtable<String, Integer> tenantCounts = new Hashtable<String, Integer>();

	/**
	 * domainProps maps each domain of the run to the list of its DC names; one task per DC is
	 * expected to finish. The processor is registered with MultiDCHandler under regId, so that
	 * stopping that registration stops the run.
	 */
	public ResultProcessor(Long regId, NativeListener listener, Hashtable domainProps) {
		this.regId = regId;
		this.listener = listener;
		updateDomainProps(countDCs(domainProps), domainProps);
		MultiDCHandler.getInstance().register(regId, this);
	}

	private static int countDCs(Hashtable domainProps) {
		int count = 0;
		Enumeration e = domainProps.elements();
		while (e.hasMoreElements()) {
			count += ((List) e.nextElement()).size();
		}
		return count;
	}

	public synchronized void addRow(String domainName, int dcIndex, Properties prop) {
		if (!continueAction) {
			return;
		}
		String key = getKey(prop);
		if (key == null) {
			return;
		}
		key = domainName + "/" + key.toLowerCase();
		Properties merged = mergedRows.get(key);
		if (merged == null) {
			mergedRows.put(key, (Properties) prop.clone());
			return;
		}
		for (Object attribute : prop.keySet()) {
			Object value = prop.get(attribute);
			Object current = merged.get(attribute);
			Long newValue = asLong(value);
			Long currentValue = asLong(current);
			if (current == null || isEmpty(current)) {
				merged.put(attribute, value);
			} else if (newValue != null && currentValue != null) {
				long result = isCount((String) attribute) ? currentValue + newValue : Math.max(currentValue, newValue);
				merged.put(attribute, sameShape(value, String.valueOf(result)));
			}
		}
	}

	private static String getKey(Properties prop) {
		for (String attribute : new String[]{"objectGUID", "distinguishedName"}) {
			Object value = prop.get(attribute);
			if (value instanceof List && !((List) value).isEmpty()) {
				return String.valueOf(((List) value).get(0));
			}
			if (value instanceof String) {
				return (String) value;
			}
		}
		return null;
	}

	private static boolean isCount(String attribute) {
		for (String count : COUNT_ATTRIBUTES) {
			if (count.equalsIgnoreCase(attribute)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isEmpty(Object value) {
		return value instanceof List && ((List) value).isEmpty();
	}

	private static Long asLong(Object value) {
		Object single = value instanceof List ? (((List) value).size() == 1 ? ((List) value).get(0) : null) : value;
		if (single == null) {
			return null;
		}
		try {
			return Long.valueOf(single.toString().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static Object sameShape(Object value, String text) {
		if (value instanceof List) {
			ArrayList<String> list = new ArrayList<String>();
			list.add(text);
			return list;
		}
		return text;
	}

	public boolean continueAction() {
		return continueAction;
	}

	public void setDCStatus(String domainName, String dcName, MultiDCStatus status) {
		dcStatus.put(domainName + "/" + dcName, status);
	}

	public void setDCErrorMessage(String domainName, String dcName, String message) {
		dcErrors.put(domainName + "/" + dcName, message);
	}

	public synchronized void setErrContainer(String domainName, String dcName, String container) {
		String key = domainName + "/" + dcName;
		ArrayList<String> containers = errContainers.get(key);
		if (containers == null) {
			containers = new ArrayList<String>();
			errContainers.put(key, containers);
		}
		containers.add(container);
	}

	public synchronized void updateCount(String tenantId) {
		Integer count = tenantCounts.get(tenantId);
		tenantCounts.put(tenantId, count == null ? 1 : count + 1);
	}

	/**
	 * A task that fans out to more DCs registers them here before it reports itself finished, so
	 * the run does not end before they do.
	 */
	public synchronized void updateDomainProps(int dcCount, Hashtable domainProps) {
		totalDCCount += dcCount;
		Enumeration e = domainProps.keys();
		while (e.hasMoreElements()) {
			Object domain = e.nextElement();
			ArrayList dcs = (ArrayList) this.domainProps.get(domain);
			if (dcs == null) {
				dcs = new ArrayList();
				this.domainProps.put(domain, dcs);
			}
			dcs.addAll((List) domainProps.get(domain));
		}
	}

	/** One task has ended; after the last one the merged rows are handed on. */
	public void updateFinishedCount() {
		ArrayList<Properties> rows = null;
		synchronized (this) {
			finishedCount++;
			if (finishedCount < totalDCCount || posted) {
				return;
			}
			posted = true;
			rows = new ArrayList<Properties>(mergedRows.values());
		}
		logger.log(Level.INFO, "Multi-DC run " + regId + " finished on " + totalDCCount + " DCs with " + rows.size() + " objects");
		if (continueAction && listener != null) {
			for (Properties row : rows) {
				listener.addRow(row);
			}
		}
		MultiDCHandler.getInstance().deRegister(regId);
	}

	void stop() {
		continueAction = false;
	}
}
