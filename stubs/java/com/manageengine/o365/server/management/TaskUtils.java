/*
 * Stand-in for the vendor's Microsoft 365 client library: its management tasks (O365Tasks: a
 * named task, such as BULK_EXTERNAL_USER_CREATION_CSV, with the object type it acts on).
 */
package com.manageengine.o365.server.management;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class TaskUtils {

	private static final Logger LOGGER = Logger.getLogger("O365Logger");

	private TaskUtils() {
	}

	/** The task's row as JSON (TASK_ID, TASK_NAME, OBJECT_TYPE, ...); empty when there is no such task. */
	public static JSONObject getTask(Long taskId, Long userId) {
		JSONObject task = new JSONObject();
		try {
			DataObject d = DataAccess.get("O365Tasks", new Criteria(Column.getColumn("O365Tasks", "TASK_ID"), taskId, QueryConstants.EQUAL));
			if (!d.isEmpty()) {
				Row r = d.getFirstRow("O365Tasks");
				for (String c : r.getColumns()) {
					if (r.get(c) != null) {
						task.put(c, r.get(c));
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Task " + taskId + " could not be read", e);
		}
		return task;
	}
}
