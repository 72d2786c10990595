package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.delayedtask.DelayedTaskUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The work on a new Microsoft 365 user that has to wait until its mailbox exists (its Exchange
 * Online attributes and mail groups): queued as a delayed task of the given kind, whose inputs are
 * the tenant (TENANT_ID), the user (OBJECT_ID, and OBJECT_NAME: its user principal name) and the
 * work (EXCHANGE_ATTRIBUTES, MAIL_GROUPS: JSON lists of the entries given). The technician follows
 * it in the delayed tasks' list.
 */
public class DelayedSchedulerUtil {

	private static Logger logger = Logger.getLogger("DelayedTaskLogger");

	private static final String ACTION_NAME = "admp.mgmt.delayed_task.task_name.exchange_online_mailbox";

	/** Queues the delayed task; returns "" when it is queued, else the failure for the user. */
	public static String createNewDelayedTaskSchedule(String tenantId, String objectId, String upn, ArrayList<Properties> exchangeAttributes, ArrayList<Properties> mailGroups,
			AdventNetResourceBundle rb, Long loginId, String sourceAction, Long taskTypeId) {
		try {
			DataObject taskDO = CommonUtil.getPersistence().constructDataObject();
			Row queue = new Row(DelayedTaskUtil.QUEUE_TABLE);
			queue.set("TASK_ID", taskTypeId.intValue());
			queue.set("LOGIN_ID", loginId);
			queue.set("DOMAIN_NAME", tenantId);
			queue.set("ACTION_NAME", ACTION_NAME);
			queue.set("SOURCE_ACTION", sourceAction);
			queue.set("STATUS", DelayedTaskUtil.STATUS_QUEUED);
			queue.set("QUEUED_TIME", System.currentTimeMillis());
			taskDO.addRow(queue);
			DataAccess.generateValues(queue);
			Long taskQueueId = (Long) queue.get("TASK_QUEUE_ID");
			DelayedTaskUtil.addInputrow(taskDO, taskQueueId, "TENANT_ID", tenantId);
			DelayedTaskUtil.addInputrow(taskDO, taskQueueId, "OBJECT_ID", objectId);
			DelayedTaskUtil.addInputrow(taskDO, taskQueueId, "OBJECT_NAME", upn);
			DelayedTaskUtil.addInputrow(taskDO, taskQueueId, "EXCHANGE_ATTRIBUTES", toJSON(exchangeAttributes).toString());
			DelayedTaskUtil.addInputrow(taskDO, taskQueueId, "MAIL_GROUPS", toJSON(mailGroups).toString());
			CommonUtil.getPersistence().add(taskDO);
			logger.log(Level.INFO, "Delayed task {0} queued for the mailbox of {1}", new Object[] { taskQueueId, upn });
			return "";
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot queue the mailbox settings of " + upn, e);
			return rb.getString("admp.mgmt.delayed_task.task_failed");
		}
	}

	private static JSONArray toJSON(ArrayList<Properties> entries) {
		JSONArray list = new JSONArray();
		if (entries != null) {
			for (Properties entry : entries) {
				JSONObject json = new JSONObject();
				for (String name : entry.stringPropertyNames()) {
					json.put(name, entry.getProperty(name));
				}
				list.put(json);
			}
		}
		return list;
	}

	/**
	 * The delayed task as a run's details, one Hashtable in a list (empty when there is no such
	 * task): its queue columns, SCHEDULER_NAME (its action), DESCRIPTION (the object it works on).
	 */
	public static ArrayList getDelayedTask(Long taskQueueId) {
		ArrayList details = new ArrayList();
		try {
			Row queue = CommonUtil.getPersistence().get(DelayedTaskUtil.QUEUE_TABLE, new Criteria(Column.getColumn(DelayedTaskUtil.QUEUE_TABLE, "TASK_QUEUE_ID"), taskQueueId, QueryConstants.EQUAL))
					.getFirstRow(DelayedTaskUtil.QUEUE_TABLE);
			if (queue == null) {
				return details;
			}
			Hashtable task = new Hashtable();
			for (String column : queue.getColumns()) {
				if (queue.get(column) != null) {
					task.put(column, queue.get(column));
				}
			}
			task.put("SCHEDULER_NAME", queue.get("ACTION_NAME"));
			Criteria objectName = new Criteria(Column.getColumn(DelayedTaskUtil.INPUT_TABLE, "TASK_QUEUE_ID"), taskQueueId, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn(DelayedTaskUtil.INPUT_TABLE, "ATTRIB_NAME"), "OBJECT_NAME", QueryConstants.EQUAL));
			Iterator inputs = CommonUtil.getPersistence().get(DelayedTaskUtil.INPUT_TABLE, objectName).getRows(DelayedTaskUtil.INPUT_TABLE);
			if (inputs.hasNext()) {
				task.put("DESCRIPTION", ((Row) inputs.next()).get("VALUE"));
			}
			details.add(task);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read delayed task " + taskQueueId, e);
		}
		return details;
	}
}
