package com.adventnet.sym.adsm.common.webclient.waad;

import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;


import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONObject;

/**
 * The live status of a Microsoft 365 bulk run: besides the result rows, whether the run was
 * stopped, whether every object succeeded, the help link shown after failures and whether the
 * objects came from a CSV.
 */
public class WAADBulkMgmtStatusUpdator extends StatusUpdater {

	private volatile boolean stopped = false;
	private boolean isAllObjectsSucceeded = true;
	private String helpLink = null;
	private boolean csvMgmt = false;

	public boolean isStopped() {
		return stopped;
	}

	public void setStopped(boolean stopped) {
		this.stopped = stopped;
	}

	public void setIsAllObjectsSucceeded(boolean isAllObjectsSucceeded) {
		this.isAllObjectsSucceeded = isAllObjectsSucceeded;
	}

	public void setHelpLink(String helpLink) {
		this.helpLink = helpLink;
	}

	public void setCsvMgmt(boolean csvMgmt) {
		this.csvMgmt = csvMgmt;
	}

	/**
	 * One result row of a CSV run: the row's values (each {"ATTRIB_LDAP_NAME", "ATTRIB_VALUE"})
	 * by LDAP name, and the message under "STATUS_MESSAGE".
	 */
	public void updateCsvStatus(ArrayList<Hashtable> valuesList, String message) {
		Properties row = new Properties();
		if (valuesList != null) {
			for (Hashtable value : valuesList) {
				Object name = value.get("ATTRIB_LDAP_NAME");
				Object attributeValue = value.get("ATTRIB_VALUE");
				if (name != null && attributeValue != null) {
					row.put(name, attributeValue);
				}
			}
		}
		row.put("STATUS_MESSAGE", message == null ? "" : message);
		updateStatus(row, null, null);
	}

	@Override
	public synchronized JSONObject toJSONObject() {
		JSONObject json = super.toJSONObject();
		json.put("isAllObjectsSucceeded", isAllObjectsSucceeded);
		json.put("isCsvMgmt", csvMgmt);
		json.put("isStopped", stopped);
		if (helpLink != null) {
			json.put("helpLink", helpLink);
		}
		return json;
	}
}
