/*
 * Schedules the undoing of group memberships that a workflow action has just granted.
 * executeAction reads a duration and its unit from the inherited JSON value and loads the
 * request's stored data. For the revert-duration action, createRevertSchedule builds one new task
 * set holding remove-from-group tasks, a one-time schedule at the computed time and a summary row,
 * all added to one DataObject. getCompressedTasks merges groups that share the same members, or
 * users that share the same groups, into single tasks. updateDelayedTaskDetails then chains
 * pending delayed tasks to that schedule, using the ids the previous step stored in fields.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.delayedtask.DelayedTaskUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.taskengine.util.CalendarRowConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class RevertGroupMembership extends AdditionalExecutionActions {
	/**
	 * duration and durationType keep their last values; a key missing from the JSON leaves the
	 * field as it was.
	 */
	String duration="";
	String durationType="";
	/**
	 * Written by createRevertSchedule and read by updateDelayedTaskDetails, so they hold real ids
	 * only after the schedule exists.
	 */
	Long scheduleId=0l;
	Long taskSetId=0l;
	public void executeAction(){
		try{
			JSONObject durationJSON = new JSONObject(value);
			if(durationJSON.has("duration")){
				// toString accepts the duration whether the JSON holds it as a number or a string.
				duration = durationJSON.get("duration").toString();
			}
			if(durationJSON.has("durationType")){
				durationType = durationJSON.getString("durationType");
			}
			// Loads the stored workflow request for the inherited requestId; a null result skips
			// the action without notice.
			Criteria criteria= new Criteria(Column.getColumn("ADSMRequestsToReqMonitorMap", "REQUEST_ID"),requestId,QueryConstants.EQUAL);
			DataObject dataObject= AutomationUtil.getWFRequestDO(criteria);
			if(dataObject!=null){
				this.executeActionForRequest(dataObject);
			}
		} catch(Exception e){
			e.printStackTrace();
		}

	}

	private void executeActionForRequest(DataObject requestDO) throws Exception{
		// Runs only for the revert-duration action with a non-zero duration and something to act
		// on. The order matters: createRevertSchedule sets scheduleId and taskSetId before
		// updateDelayedTaskDetails writes them into the delayed tasks.
		if(actionId.equals(REVERT_MEMBERSHIP_DURATION) && !duration.equals("0") && (!groupUserSuccessMap.isEmpty() || (delayedTaskProps!=null && !delayedTaskProps.isEmpty()))){
			createRevertSchedule(requestDO);
			updateDelayedTaskDetails();

		}
	}

	private void createRevertSchedule(DataObject requestDO) throws Exception {
		HashMap<String,ArrayList<String>> toRevertGroupUsers=groupUserSuccessMap;
		DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
		Long reqMonitorId= (Long) requestDO.getFirstValue("ADSMReqMonitorTaskSet", "REQ_MONITOR_ID");
		Row reqMonitorTaskSetRow = new Row("ADSMReqMonitorTaskSet");
		reqMonitorTaskSetRow.set("REQ_MONITOR_ID", reqMonitorId);
		// SCHEDULE_ID is 0 for now because the task set id is needed to name the schedule; the
		// real id replaces it once the schedule is built.
		reqMonitorTaskSetRow.set("SCHEDULE_ID", (Long)0l);
		reqMonitorTaskSetRow.set("IS_EXECUTED", (Boolean) true);
		reqMonitorTaskSetRow.set("AUTOMATIC_EXECUTION_ENABLED", (Boolean) true);
		reqMonitorTaskSetRow.set("EXECUTION_STATUS", WorkFlowUtil.TASKSET_SCHEDULER_STARTED);
		dataObject.addRow(reqMonitorTaskSetRow);
		// Generates the task set key before anything is persisted, so it can name the schedule and
		// link the child rows.
		DataAccess.fillGeneratedValues(dataObject);
		taskSetId=(Long) reqMonitorTaskSetRow.get("REQ_MONITOR_TASKSET_ID");
		// For task set 42 the name is "Automaton_42" followed directly by the current
		// milliseconds, with no separator.
		String scheduleName="Automaton_"+taskSetId+""+System.currentTimeMillis();

		CalendarRowConfig calRowConf = new CalendarRowConfig();
		// Schedule type "None", with a single start date and time, gives one run at that moment.
		calRowConf.setScheduleType("None");

		Calendar cal = Calendar.getInstance(); //Set Schedule Time
		// "date" means duration is an absolute time. A slash picks "yyyy/MM/dd HH:mm:ss",
		// otherwise "yyyy-MM-dd HH:mm:ss", parsed in the default time zone.
		if(durationType.equalsIgnoreCase("date")){
			SimpleDateFormat sdf;
			if(duration.contains("/")){
				sdf= new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

			} else{
				sdf= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			}

			Date date = sdf.parse(duration);
			long millis = date.getTime();
			cal.setTimeInMillis(millis);

		} else {
			// Otherwise duration is a count from now, so 90 with "minutes" lands an hour and a
			// half ahead. Any other unit adds nothing and leaves the time at now.
			Integer revertTime = Integer.parseInt(duration);
			cal.setTimeInMillis(System.currentTimeMillis());
			if(durationType.equalsIgnoreCase("minutes")){
				cal.add(Calendar.MINUTE, revertTime);
			} else if(durationType.equalsIgnoreCase("hours")) {
				cal.add(Calendar.HOUR, revertTime);
			} else if(durationType.equalsIgnoreCase("days") || durationType.equalsIgnoreCase("ndays")) {
				cal.add(Calendar.DATE, revertTime);
			}
		}


		// Calendar.MONTH is zero-based and is passed on unchanged; the same fields feed Date1 and
		// Time1 for the summary.
		calRowConf.setExecutionTime(cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
		calRowConf.setStartDate(cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));

		Row calRow = calRowConf.toCalendarRow();
		// The schedule rows go into the same dataObject, and the returned id is written back into
		// the task set row.
		scheduleId = fillTimeBasedSchedule(dataObject,scheduleName,calRow);
		reqMonitorTaskSetRow.set("SCHEDULE_ID", scheduleId);

		CalendarRowConfig.Date1 date = new CalendarRowConfig.Date1(cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
		CalendarRowConfig.Time1 time = new CalendarRowConfig.Time1(cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));

		Row timeBasedAutoRow = new Row("ADSMTimeBasedAutomation");
		timeBasedAutoRow.set("SCHEDULE_ID", scheduleId);
		timeBasedAutoRow.set("CREATION_TIME", System.currentTimeMillis());
		timeBasedAutoRow.set("TIME_SUMMARY", date.toString()+" "+time.toString());
		dataObject.addRow(timeBasedAutoRow);

		// The first group-add monitor task of the request produces the set of revert tasks.
		Iterator monitorTaskIt = requestDO.getRows("ADSMReqMonitorTask");
		while(monitorTaskIt.hasNext()){
			Row taskRow = (Row) monitorTaskIt.next();
			Long requestId = (Long) taskRow.get("REQUEST_ACTION");
			if(!WorkFlowUtil.getAddToGroupActionIdsList().contains(requestId)){
				continue;
			}

			// getRow gives this task's input-details row. Its multi-input rows map each
			// group SID (SERVER_VALUE) to a display name (CLIENT_VALUE), leaving out the entry
			// that carries the revert duration.
			Row lastInputRow = requestDO.getRow("ReqMonitorTaskInputDetails", new Criteria(
					Column.getColumn("ReqMonitorTaskInputDetails", "REQ_MONITOR_TASK_ID"),
					taskRow.get("REQ_MONITOR_TASK_ID"), QueryConstants.EQUAL));
			Criteria crit2 = new Criteria(Column.getColumn("ReqMonitorTaskMultiInput", "TASK_SINGLE_INPUT_ID"),
					lastInputRow.get("TASK_SINGLE_INPUT_ID"), QueryConstants.EQUAL);
			crit2=crit2.and(new Criteria(Column.getColumn("ReqMonitorTaskMultiInput", "CLIENT_VALUE"),
					"REVERT_GROUP_MEMBERSHIP_DURATION", QueryConstants.NOT_EQUAL));
			Iterator groupSidIt=requestDO.getRows("ReqMonitorTaskMultiInput", crit2);
			HashMap sidToGroupNameMap=new HashMap();
			while(groupSidIt.hasNext()){
				Row groupSidRow=(Row)groupSidIt.next();
				sidToGroupNameMap.put(groupSidRow.get("SERVER_VALUE"), groupSidRow.get("CLIENT_VALUE"));
			}

			// Computed once from the success map; getCompressedTasks sorts that
			// map's lists in place.
			Iterator taskIt=getCompressedTasks(toRevertGroupUsers).entrySet().iterator();
			while(taskIt.hasNext()){
				Map.Entry task = (Map.Entry)taskIt.next();
				HashMap<String,ArrayList<String>> taskDetails=(HashMap<String, ArrayList<String>>) task.getValue();

				Row reqMonitorTaskRow = new Row("ADSMReqMonitorTask");
				reqMonitorTaskRow.set("REQ_MONITOR_TASKSET_ID", reqMonitorTaskSetRow.get("REQ_MONITOR_TASKSET_ID"));
				// The original REQUEST_ACTION picks the matching remove action for users, groups,
				// computers, contacts or Office 365 groups.
				if(requestId.equals(WorkFlowUtil.ADDTO_GROUP_ACTION_ID)){
					reqMonitorTaskRow.set("REQUEST_ACTION", WorkFlowUtil.REMOVEFROM_GROUP_ACTION_ID);
				} else if(requestId.equals(WorkFlowUtil.GROUP_ADDTO_GROUP_ACTION_ID)){
					reqMonitorTaskRow.set("REQUEST_ACTION", WorkFlowUtil.GROUP_REMOVEFROM_GROUP_ACTION_ID);
				} else if(requestId.equals(WorkFlowUtil.COMPUTER_ADDTO_GROUP_ACTION_ID)){
					reqMonitorTaskRow.set("REQUEST_ACTION", WorkFlowUtil.COMPUTER_REMOVEFROM_GROUP_ACTION_ID);
				} else if(requestId.equals(WorkFlowUtil.CONTACT_ADDTO_GROUP_ACTION_ID)){
					reqMonitorTaskRow.set("REQUEST_ACTION", WorkFlowUtil.CONTACT_REMOVEFROM_GROUP_ACTION_ID);
				} else if(requestId.equals(WorkFlowUtil.ADD_USER_TO_O365_GROUP)){
					reqMonitorTaskRow.set("REQUEST_ACTION", WorkFlowUtil.REMOVE_USER_FROM_O365_GROUP);
				}
				reqMonitorTaskRow.set("CREATION_TIME", System.currentTimeMillis());
				dataObject.addRow(reqMonitorTaskRow);

				Criteria crit = new Criteria(
						Column.getColumn("ReqMonitorTaskResultDetails", "REQ_MONITOR_TASK_ID"),
						taskRow.get("REQ_MONITOR_TASK_ID"), QueryConstants.EQUAL);

				CommonUtil.getPersistence().get(
						"ReqMonitorTaskResultDetails", crit);
				// One result-details row for each user GUID in the task names the objects to
				// remove.
				Iterator guidIt=taskDetails.get("TaskUsers").iterator();
				while(guidIt.hasNext()){
					String guidRow=(String) guidIt.next();
					Row reqMonitorTaskResultDetailsRow = new Row("ReqMonitorTaskResultDetails");
					reqMonitorTaskResultDetailsRow.set("REQ_MONITOR_TASK_ID",reqMonitorTaskRow.get("REQ_MONITOR_TASK_ID"));
					reqMonitorTaskResultDetailsRow.set("OBJECT_GUID",guidRow);
					dataObject.addRow(reqMonitorTaskResultDetailsRow);
				}
				// A single multi-valued "RemoveFromGroup" input lists every group of the task. A
				// SID missing from sidToGroupNameMap gets a null CLIENT_VALUE.
				Row reqMonitorTaskInputDetailsRow = new Row("ReqMonitorTaskInputDetails");
				reqMonitorTaskInputDetailsRow.set("VARIABLE_NAME","RemoveFromGroup");
				reqMonitorTaskInputDetailsRow.set("IS_MULTIPLE_VALUE",(Boolean) true);
				reqMonitorTaskInputDetailsRow.set("REQ_MONITOR_TASK_ID",reqMonitorTaskRow.get("REQ_MONITOR_TASK_ID"));
				dataObject.addRow(reqMonitorTaskInputDetailsRow);
				Iterator sidIt=taskDetails.get("TaskGroups").iterator();
				while(sidIt.hasNext()){
					String groupSid=(String) sidIt.next();
					Row reqMonitorTaskMulitInputRow = new Row("ReqMonitorTaskMultiInput");
					reqMonitorTaskMulitInputRow.set("TASK_SINGLE_INPUT_ID", reqMonitorTaskInputDetailsRow.get("TASK_SINGLE_INPUT_ID"));
					reqMonitorTaskMulitInputRow.set("CLIENT_VALUE", sidToGroupNameMap.get(groupSid));
					reqMonitorTaskMulitInputRow.set("SERVER_VALUE", groupSid);
					dataObject.addRow(reqMonitorTaskMulitInputRow);
				}
			}
			break;
		}
		// The task set, schedule, summary, tasks and inputs are all added in this one call at the
		// end.
		CommonUtil.getPersistence().add(dataObject);
	}

	/**
	 * Turns a group-to-users map into tasks keyed "Task0", "Task1" and so on, each holding
	 * TaskUsers and TaskGroups. For G1:[u1,u2], G2:[u1,u2], G3:[u3] the result is
	 * {TaskUsers:[u1,u2], TaskGroups:[G1,G2]} and {TaskUsers:[u3], TaskGroups:[G3]}, in HashMap
	 * iteration order.
	 */
	private HashMap getCompressedTasks(HashMap<String, ArrayList<String>> groupUserMap) {
		HashMap<String, ArrayList<String>> userGroupMap = new HashMap<String,ArrayList<String>>();
		HashMap<String, ArrayList<String>> inputMap = new HashMap<String,ArrayList<String>>();
		HashMap<String, HashMap<String,ArrayList<String>>> taskList = new HashMap<String,HashMap<String,ArrayList<String>>>();
		ArrayList<String> userList= new ArrayList<String>();
		Iterator i = groupUserMap.entrySet().iterator();
		while(i.hasNext()){
			Map.Entry groupUsers = (Map.Entry)i.next();
			// Sorting makes lists with the same members compare equal; this changes the caller's
			// lists.
			Collections.sort((ArrayList<String>) groupUsers.getValue());
			for(String user:(ArrayList<String>) groupUsers.getValue()) {
				ArrayList<String> groups;
				// The first time a user is seen, it gets an empty group list in the inverse
				// user-to-groups map.
				if(!userList.contains(user)){
					userList.add(user);
					userGroupMap.put(user, new ArrayList<String>());
				}
				groups=userGroupMap.get(user);
				groups.add(groupUsers.getKey().toString());
			}
		}
		i = userGroupMap.entrySet().iterator();
		while(i.hasNext()){
			Map.Entry userGroups = (Map.Entry)i.next();
			// Sorted so that two users in the same groups have equal lists whatever order the
			// groups were visited in.
			Collections.sort((ArrayList<String>) userGroups.getValue());
		}
		Collection<ArrayList<String>> groupUserValues = groupUserMap.values();
		Collection<ArrayList<String>> userGroupValues = userGroupMap.values();
		Set<ArrayList<String>> uniqueGroupUserValues = new HashSet<ArrayList<String>>(groupUserValues);
		Set<ArrayList<String>> uniqueUserGroupValues = new HashSet<ArrayList<String>>(userGroupValues);
		boolean userCheck = true;
		inputMap = groupUserMap;
		// Each distinct list becomes one task, so the side with fewer distinct lists is grouped.
		// In the example both sides have two, and a tie keeps group-to-users.
		if(uniqueGroupUserValues.size()>uniqueUserGroupValues.size()){
			inputMap = userGroupMap;
			userCheck = false;
		}
		Iterator it = inputMap.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry rows = (Map.Entry)it.next();
			boolean included = false;
			Iterator taskIterator= taskList.entrySet().iterator();
			while(taskIterator.hasNext()) {
				Map.Entry task=(Map.Entry)taskIterator.next();
				HashMap<String,ArrayList<String>> taskDetails=(HashMap<String, ArrayList<String>>) task.getValue();
				// A key whose list equals an existing task's list joins that task's other side
				// instead of starting a new task.
				if (taskDetails.get(userCheck?"TaskUsers":"TaskGroups").equals(rows.getValue())) {
					taskDetails.get(userCheck?"TaskGroups":"TaskUsers").add(rows.getKey().toString());
					included = true;
					break;
				}
			}
			if(!included){
				HashMap<String,ArrayList<String>> taskDetails=new HashMap<String, ArrayList<String>>();
				ArrayList<String> taskUsers =new ArrayList<String>();
				taskUsers.add(rows.getKey().toString());
				// A new task keeps the map's own value list, not a copy, while the key starts a
				// fresh list.
				taskDetails.put(userCheck?"TaskUsers":"TaskGroups",(ArrayList<String>) rows.getValue());
				taskDetails.put(userCheck?"TaskGroups":"TaskUsers", taskUsers);
				taskList.put("Task"+taskList.size(), taskDetails);
			}
		}
		return taskList;
	}

	private void updateDelayedTaskDetails() throws Exception {
		// Links every delayed task, across all keys in iteration order, into one chain where each
		// depends on the one before. For {g1:[5,6], g2:[9]}: 5 has no dependency, 6 depends on 5,
		// 9 depends on 6. All of them get the schedule and task set ids.
		if(delayedTaskProps!=null && !delayedTaskProps.isEmpty()){
			DataObject delayedTaskDO = CommonUtil.getPersistence().constructDataObject();
			int count = 0;
			Iterator itr = delayedTaskProps.keySet().iterator();
			Long prevDelayedTaskId = 0L;
			while(itr.hasNext()){
				count++;
				String guid = (String)itr.next();
				ArrayList delayedTaskIds = (ArrayList) delayedTaskProps.get(guid);
				for(int i = 0;i<delayedTaskIds.size();i++){
					// Going through String.valueOf accepts ids stored either as numbers or as
					// strings.
					Long delayedTaskId = Long.parseLong(String.valueOf(delayedTaskIds.get(i)));
					if(!prevDelayedTaskId.equals(0L)){
						DelayedTaskUtil.addInputrow(delayedTaskDO,delayedTaskId,"dependent_task_id",prevDelayedTaskId.toString());
					}
					DelayedTaskUtil.addInputrow(delayedTaskDO,delayedTaskId,"SCHEDULE_ID",scheduleId.toString());
					DelayedTaskUtil.addInputrow(delayedTaskDO,delayedTaskId,"REQ_MON_TASK_SET_ID",taskSetId.toString());
					// Only the last id of the last key receives duration and duration_type.
					if(count==delayedTaskProps.size() && i==delayedTaskIds.size()-1){
						DelayedTaskUtil.addInputrow(delayedTaskDO,delayedTaskId,"duration",duration);
						DelayedTaskUtil.addInputrow(delayedTaskDO,delayedTaskId,"duration_type",durationType);
					}
					prevDelayedTaskId = delayedTaskId;
				}
			}
			// All the input rows built above are written with this single update.
			CommonUtil.getPersistence().update(delayedTaskDO);
		}
	}

}
