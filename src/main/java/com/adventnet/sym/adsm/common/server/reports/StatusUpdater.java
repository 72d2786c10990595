package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The live status of one running report or management task, polled by the screen that started
 * it: the rows done so far, the object being worked on and the step in progress, the errors per
 * object, and whether the run has completed. A task may name a subclass of this class to be
 * created by reflection, so it keeps a public no-argument constructor.
 */
public class StatusUpdater {

	/**
	 * The steps a run reports through setProgressTask.
	 */
	public enum TASKCODE {
		FETCHING_GROUP_MEMBERS(1), FETCHING_DL_MEMBERS(2), FETCHING_GAPPS_USERS(3), MODIFY_PERM(4), TASK_COMPLETED(5), PROCESS_INTERRUPTED(6);

		private final int value;

		TASKCODE(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	private boolean isCompleted = false;
	private int progressTask = 0;
	private Object taskObject = null;
	private int count = 0;
	private ArrayList<Properties> statusRows = new ArrayList<Properties>();
	private Hashtable taskErrors = new Hashtable();
	private ArrayList<Hashtable> errorStatus = new ArrayList<Hashtable>();
	private ArrayList criterias = new ArrayList();
	private JSONArray displayAttributes = null;
	private JSONObject multiDCDetails = new JSONObject();

	/**
	 * Records one processed object. The object class and GUID, when given, go into the row under
	 * OBJECT_CLASS and OBJECT_GUID.
	 */
	public synchronized void updateStatus(Properties prop, String objectClass, String guid) {
		Properties row = new Properties();
		row.putAll(prop);
		if (objectClass != null && !objectClass.isEmpty()) {
			row.put("OBJECT_CLASS", objectClass);
		}
		if (guid != null && !guid.isEmpty()) {
			row.put("OBJECT_GUID", guid);
		}
		statusRows.add(row);
		count++;
	}

	/**
	 * Records a failure that is not tied to one object, such as a whole input or tenant
	 * (INPUT_NAME, ERROR_MESSAGE).
	 */
	public synchronized void updateErrorStatus(Hashtable errors) {
		errorStatus.add(errors);
	}

	public void setIsCompleted(boolean isCompleted) {
		this.isCompleted = isCompleted;
	}

	public boolean isCompleted() {
		return isCompleted;
	}

	public void setProgressTask(int progressTask) {
		this.progressTask = progressTask;
	}

	public void setTaskObject(Object taskObject) {
		this.taskObject = taskObject;
	}

	public void setTaskObject(String taskObject) {
		this.taskObject = taskObject;
	}

	/**
	 * Stores the error against the current task object. The list is flattened to text: a map
	 * entry becomes its key, ":" and its value, so an error code is found two places after its
	 * key.
	 */
	public synchronized void setTaskError(List errorMsgList) {
		ArrayList<String> details = new ArrayList<String>();
		if (errorMsgList != null) {
			for (Object error : errorMsgList) {
				if (error instanceof Map) {
					for (Object entry : ((Map) error).entrySet()) {
						details.add(String.valueOf(((Map.Entry) entry).getKey()));
						details.add(":");
						details.add(String.valueOf(((Map.Entry) entry).getValue()));
					}
				} else {
					details.add(String.valueOf(error));
				}
			}
		}
		taskErrors.put(taskObject != null ? taskObject : "", details);
	}

	public void setTaskError(LocalizedException exception) {
		setTaskError(exception.getErrorMsgList());
	}

	public void setTaskError(Exception exception) {
		ArrayList errors = new ArrayList();
		errors.add(String.valueOf(exception.getMessage()));
		setTaskError(errors);
	}

	/**
	 * The errors by task object, as stored; the bundle is not needed to read them.
	 */
	public Hashtable getTaskErrors(AdventNetResourceBundle rb) {
		return taskErrors;
	}

	/**
	 * The search criteria whose matches are flagged on each object fetched for the report; none
	 * unless a subclass names them.
	 */
	public ArrayList getCriterias() {
		return criterias;
	}

	public JSONArray getDisplayAttributes() {
		return displayAttributes;
	}

	public void setDisplayAttributes(JSONArray displayAttributes) {
		this.displayAttributes = displayAttributes;
	}

	/**
	 * Per domain, per domain controller: the progress image and count of a multi-DC run. Callers
	 * change it in place.
	 */
	public JSONObject getMultiDCDetails() {
		return multiDCDetails;
	}

	/**
	 * The status as the polling screen reads it.
	 */
	public synchronized JSONObject toJSONObject() {
		JSONObject status = new JSONObject();
		status.put("isCompleted", isCompleted);
		status.put("progressTask", progressTask);
		status.put("taskObject", taskObject != null ? taskObject.toString() : "");
		status.put("count", count);
		JSONArray rows = new JSONArray();
		for (Properties row : statusRows) {
			rows.put(new JSONObject(row));
		}
		status.put("rows", rows);
		status.put("taskErrors", new JSONObject(taskErrors));
		JSONArray errors = new JSONArray();
		for (Hashtable error : errorStatus) {
			errors.put(new JSONObject(error));
		}
		status.put("errors", errors);
		status.put("multiDCDetails", multiDCDetails);
		return status;
	}
}
