package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The live status of a bulk change of mailboxes or users, from a selection or from the rows of a
 * CSV file: besides what StatusUpdater keeps, the status of each CSV row (its values and the
 * message), whether every object succeeded and the help link shown with failures. The run stops
 * when the screen interrupts it (progress task PROCESS_INTERRUPTED).
 */
public class AutoReplyMgmtStatusUpdator extends StatusUpdater {

	private boolean isCsvMgmt = false;
	private volatile boolean isStopped = false;
	private boolean isAllObjectsSucceeded = true;
	private String helpLink = null;
	private final ArrayList<JSONObject> csvStatusRows = new ArrayList<JSONObject>();

	public AutoReplyMgmtStatusUpdator() {
	}

	public void setCsvMgmt(boolean isCsvMgmt) {
		this.isCsvMgmt = isCsvMgmt;
	}

	@Override
	public void setProgressTask(int progressTask) {
		super.setProgressTask(progressTask);
		if (progressTask == TASKCODE.PROCESS_INTERRUPTED.getValue()) {
			isStopped = true;
		}
	}

	public boolean isStopped() {
		return isStopped;
	}

	/**
	 * The status of one CSV row: its values (Hashtables of ATTRIB_LDAP_NAME and ATTRIB_VALUE) and
	 * the message of what was done with it.
	 */
	public synchronized void updateCsvStatus(ArrayList valuesList, String message) {
		JSONObject row = new JSONObject();
		if (valuesList != null) {
			for (Object value : valuesList) {
				if (value instanceof Hashtable) {
					Hashtable attribute = (Hashtable) value;
					Object name = attribute.get("ATTRIB_LDAP_NAME");
					if (name != null) {
						Object attributeValue = attribute.get("ATTRIB_VALUE");
						row.put(name.toString(), attributeValue == null ? "" : attributeValue.toString());
					}
				}
			}
		}
		row.put("STATUS", message == null ? "" : message);
		csvStatusRows.add(row);
	}

	public void setIsAllObjectsSucceeded(boolean isAllObjectsSucceeded) {
		this.isAllObjectsSucceeded = isAllObjectsSucceeded;
	}

	public void setHelpLink(String helpLink) {
		this.helpLink = helpLink;
	}

	@Override
	public synchronized JSONObject toJSONObject() {
		JSONObject status = super.toJSONObject();
		status.put("isCsvMgmt", isCsvMgmt);
		status.put("isStopped", isStopped);
		status.put("isAllObjectsSucceeded", isAllObjectsSucceeded);
		if (helpLink != null) {
			status.put("helpLink", helpLink);
		}
		status.put("csvRows", new JSONArray(csvStatusRows));
		return status;
	}
}
