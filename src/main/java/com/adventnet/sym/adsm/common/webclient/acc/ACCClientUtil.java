/*
 * Builds the data the access certification campaign screens need: request sub-categories,
 * entitlement actions, list columns, paging defaults, filter options and per-domain cloud app
 * flags, plus campaign lookups and checks by domain or rule. Two methods mirror each other around
 * one set of form keys (dailysel1, dailysel2, repSchedule, frequency, repeatType, monthsel1,
 * weeklysel1 and similar). getScheduleDuration reads a stored schedule and fills those keys, while
 * fillScheduleDuration reads them back into a time-summary object and scheduler parameters.
 * getTimeSummaryString turns a time-summary object, a resource key mapped to an argument array,
 * into display text. All methods are static and share no state; most catch every exception, print
 * it and return whatever they had built so far.
 */
package com.adventnet.sym.adsm.common.webclient.acc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.acc.ACCObject;
import com.adventnet.sym.adsm.common.server.acc.ACCUtil;
import com.adventnet.sym.adsm.common.server.acc.entitlement.ACCEntitlement;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.iam.FcIamAppsConfiguration;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFAssigningRuleUtil;
import com.adventnet.sym.adsm.common.webclient.util.SchedulerInputsUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ACCClientUtil {
	/**
	 * Reads every ADSMRequestSubCategory row whose CATEGORY is compared against the
	 * user-modification and group-modification constants, and copies three columns of each row
	 * into its own map. On any failure the stack trace is printed and the list collected so far,
	 * possibly empty, is returned.
	 */
	public static ArrayList<HashMap> getACCSubCategoryDetails() {
		ArrayList<HashMap> subCategoryList = new ArrayList<HashMap>();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMRequestSubCategory"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.setCriteria(new Criteria(Column.getColumn("ADSMRequestSubCategory", "CATEGORY"),
					new Integer[] { WorkFlowUtil.WF_SUB_CATEGORY_USER_MODIFICATION, WorkFlowUtil.WF_SUB_CATEGORY_GROUP_MODIFICATION }, 8));
			DataObject dataObj = DataAccess.get(query);
			Iterator it = dataObj.getRows("ADSMRequestSubCategory");
			while (it.hasNext()) {
				Row r = (Row) it.next();
				HashMap hash = new HashMap();
				hash.put("SUB_CATEGORY", r.get("SUB_CATEGORY"));
				hash.put("SUB_CATEGORY_NAME", r.get("SUB_CATEGORY_NAME"));
				hash.put("CATEGORY", r.get("CATEGORY"));
				subCategoryList.add(hash);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return subCategoryList;
	}

	/**
	 * Lists every row of the entitlement actions table as a JSON entry, with INPUT_DETAILS
	 * starting unselected and empty so the client can fill in a selection. A failure on any row,
	 * including a class that cannot be loaded or cast, ends the loop and returns only the entries
	 * already added.
	 */
	public static JSONArray getEntitlementDetails() {
		JSONArray entitlementList = new JSONArray();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(ACCConstants.ADSM_ACC_ENTITLEMENT_ACTIONS_TABLE, (Criteria) null);
			Iterator<Row> iterator = dataObject.getRows(ACCConstants.ADSM_ACC_ENTITLEMENT_ACTIONS_TABLE);
			while (iterator.hasNext()) {
				Row row = iterator.next();
				JSONObject entitlement = new JSONObject();
				Long entitlementActionId = (Long) row.get("ENTITLEMENT_ACTION_ID");
				// The entitlement class name is looked up per action id and instantiated
				// reflectively through its no-argument constructor. The instance only supplies
				// additionalInput, and the class must implement ACCEntitlement or the cast throws.
				String className = ACCUtil.getEntitlementClass(entitlementActionId);
				ACCEntitlement adEntitlement = (ACCEntitlement) Class.forName(className).newInstance();
				entitlement.put("ENTITLEMENT_ACTION_ID", entitlementActionId);
				entitlement.put("ENTITLEMENT_NAME", row.get("ENTITLEMENT_ACTION_NAME"));
				entitlement.put("COMPONENT", row.get("UI_COMPONENT_NAME"));
				entitlement.put("IAM_APP_ID", row.get("IAM_APP_ID"));

				JSONObject entitlementInputs = new JSONObject();
				entitlementInputs.put("isSelected", false);
				entitlementInputs.put("selectedObjList", new JSONObject());
				entitlementInputs.put("selectedObjTxt", "");
				entitlementInputs.put("additionalInput", adEntitlement.fillAdditionalEntitlementInput());
				entitlement.put("INPUT_DETAILS", entitlementInputs);
				entitlementList.put(entitlement);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return entitlementList;
	}

	/**
	 * Converts the schedule form fields in durationJson into a time-summary object whose single
	 * key is a resource key and whose value is the argument array, the shape getTimeSummaryString
	 * formats. For quarterly, semi-annual, annual and custom schedules it also writes into the
	 * caller's customScheduleParams, so the caller must pass a table it can read afterwards. If
	 * parsing fails, the partly built or empty object is returned.
	 */
	public static JSONObject fillScheduleDuration(Hashtable customScheduleParams, JSONObject durationJson, AdventNetResourceBundle rb) {
		JSONObject time = new JSONObject();
		try {
			JSONArray timeArray = new JSONArray();
			int day = 0;
			int date = 0;
			// dailysel1 and dailysel2 are parsed before the type is examined, so they are required
			// for every schedule type; if either is missing or not numeric, the exception is
			// caught and an empty object is returned. For hourly schedules dailysel1 carries the
			// repeat count instead of an hour, matching what getScheduleDuration writes.
			int hours = Integer.parseInt(durationJson.get("dailysel1").toString());
			int minutes = Integer.parseInt(durationJson.get("dailysel2").toString());
			// Stays 1 unless a custom schedule supplies a non-blank repeatInterval.
			int repInterval = 1;
			String scheduleType = durationJson.getString("repSchedule");
			// Daily example: dailysel1 9 and dailysel2 30 yield
			// {"client.reports.SchedulerAction.daily": [9, 30]}.
			if (scheduleType.equalsIgnoreCase("daily")) {
				timeArray.put(hours);
				timeArray.put(minutes);
				time.put("client.reports.SchedulerAction.daily", timeArray);
			} else if (scheduleType.equalsIgnoreCase("weekly")) {
				// weeklysel1 indexes this array directly, so 1 selects the sunday key and 7 the
				// saturday key; a value above 7 throws and leaves time empty.
				String[] weekDays = { "", "admp.common.days.sunday", "admp.common.days.monday", "admp.common.days.tuesday", "admp.common.days.wednesday",
						"admp.common.days.thursday", "admp.common.days.friday", "admp.common.days.saturday" };

				day = Integer.parseInt(durationJson.get("weeklysel1").toString());
				timeArray.put(weekDays[day]);
				timeArray.put(hours);
				timeArray.put(minutes);
				time.put("client.reports.SchedulerAction.weekly_on", timeArray);
			} else if (scheduleType.equalsIgnoreCase("monthly")) {
				// monthsel1 is the day of the month; for example 15 at 8:05 gives [15, 8, 5] under
				// the monthly key.
				date = Integer.parseInt(durationJson.get("monthsel1").toString());
				timeArray.put(date);
				timeArray.put(hours);
				timeArray.put(minutes);
				if (scheduleType.equalsIgnoreCase("monthly")) {
					time.put("client.reports.SchedulerAction.monthly_on", timeArray);
				}
			} else if (scheduleType.equalsIgnoreCase("quarterly") || scheduleType.equalsIgnoreCase("semi-annually") || scheduleType.equalsIgnoreCase("annually")) {
				date = Integer.parseInt(durationJson.get("monthsel1").toString());
				timeArray.put(date);
				timeArray.put(hours);
				timeArray.put(minutes);
				if (scheduleType.equalsIgnoreCase("quarterly")) {
					time.put("client.reports.SchedulerAction.quarterly_on", timeArray);
				}
				if (scheduleType.equalsIgnoreCase("semi-annually")) {
					time.put("client.reports.SchedulerAction.semi_annually_on", timeArray);
				}
				if (scheduleType.equalsIgnoreCase("annually")) {
					time.put("client.reports.SchedulerAction.annually_on", timeArray);
				}
				// Only these three periodic types record a start date in customScheduleParams;
				// daily, weekly, monthly and hourly do not.
				String startingDate = durationJson.get("startDate").toString();
				customScheduleParams.put("startingDate", startingDate);
			} else if (scheduleType.equalsIgnoreCase("hourly")) {
				timeArray.put(hours);
				time.put("client.reports.SchedulerAction.for_each", timeArray);
			} else if (scheduleType.equalsIgnoreCase("custom")) {
				String startingDate = durationJson.get("startDate").toString();
				String freqType = durationJson.get("frequency").toString();
				// Custom defaults when the form omits fields: repType repdays, repInterval 1,
				// monthdaydate date, and 1 for monthsel2, weekofmonth and weeklysel2.
				String repType = "repdays";
				if (durationJson.has("repeatType")) {
					repType = durationJson.getString("repeatType");
				}
				// A frequency of repnone overrides any repeatType, so a one-off run is passed on
				// as repnone.
				if (freqType.equals("repnone")) {
					repType = freqType;
				}
				if (durationJson.has("repeatInterval") && !durationJson.get("repeatInterval").toString().equals("")) {
					repInterval = Integer.parseInt(durationJson.get("repeatInterval").toString());
				}
				String monthdaydate = "date";
				if (durationJson.has("monthdaydate")) {
					monthdaydate = durationJson.get("monthdaydate").toString();
				}
				int monthsel2 = 1;
				if (durationJson.has("monthsel2")) {
					monthsel2 = Integer.parseInt(durationJson.get("monthsel2").toString());
				}
				int weekofmonth = 1;
				if (durationJson.has("weekofmonth")) {
					weekofmonth = Integer.parseInt(durationJson.get("weekofmonth").toString());
				}
				int weeklysel2 = 1;
				if (durationJson.has("weeklysel2")) {
					weeklysel2 = Integer.parseInt(durationJson.get("weeklysel2").toString());
				}
				// Only the fields of the chosen month mode are stored: date stores dayofmonth, day
				// stores weekofmonth and dayofweek, and any other value stores neither, although
				// monthdaydate itself is still recorded.
				if (monthdaydate.equalsIgnoreCase("date")) {
					customScheduleParams.put("dayofmonth", monthsel2);
				} else if (monthdaydate.equalsIgnoreCase("day")) {
					customScheduleParams.put("weekofmonth", weekofmonth);
					customScheduleParams.put("dayofweek", weeklysel2);
				}
				String selectedDayValues = "";
				String selectedMonthValues = "";
				if (durationJson.has("selectedDayValues")) {
					selectedDayValues = durationJson.get("selectedDayValues").toString();
				}
				if (durationJson.has("selectedMonthValues")) {
					selectedMonthValues = durationJson.get("selectedMonthValues").toString();
				}
				customScheduleParams.put("monthdaydate", monthdaydate);
				customScheduleParams.put("repType", repType);
				customScheduleParams.put("skipFrequency", repInterval);
				customScheduleParams.put("selectedDays", selectedDayValues);
				customScheduleParams.put("selectedMonths", selectedMonthValues);
				customScheduleParams.put("startingDate", startingDate);
				// For custom schedules the summary object comes from SchedulerInputsUtil instead
				// of being built here, replacing the empty object created at the start.
				time = SchedulerInputsUtil.getTimeString(repType, repInterval, startingDate, hours, minutes, selectedDayValues, monthdaydate, monthsel2, weekofmonth,
						weeklysel2, selectedMonthValues, rb);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return time;
	}

	/**
	 * Builds the campaign list column definitions from the login's saved custom view, falling back
	 * to the module's default view when the login has none. The order is fixed: an unsortable
	 * actions column first, then each configured column at 180px, then an unsortable RUN_NOW
	 * column last. On failure the columns added so far are returned.
	 */
	public static JSONArray getACCampaignColumns(AdventNetResourceBundle rb, Long loginId) {
		JSONArray accColumns = new JSONArray();
		try {
			Long cvId = ColumnConfiguration.getCVId(ACCConstants.MODULE_NAME, loginId);
			if (cvId == null) {
				cvId = ColumnConfiguration.getDefaultCvId(ACCConstants.MODULE_NAME);
			}
			ArrayList viewColumnList = ColumnConfiguration.getViewColumnList(cvId);
			JSONObject col = new JSONObject();
			col.put("columnName", "actions");
			col.put("columnDispName", rb.getString("admp.admin.custom_settgs.naming_formt.text_actions"));
			col.put("IS_SORT", false);
			col.put("colWidth", "140px");
			accColumns.put(col);
			String remColWidth = "180px";
			for (int i = 0; i < viewColumnList.size(); i++) {
				HashMap columnProp = (HashMap) viewColumnList.get(i);
				col = new JSONObject();
				String columnName = (String) columnProp.get("COLUMN_NAME");
				String tableName = (String) columnProp.get("TABLE_NAME");
				col.put("columnName", columnName);
				col.put("tableName", tableName);
				// DISPLAY_NAME holds a resource key, resolved here so the client receives
				// translated headers.
				col.put("columnDispName", rb.getString((String) columnProp.get("DISPLAY_NAME")));
				col.put("IS_SORT", (Boolean) columnProp.get("IS_SORT"));
				col.put("colWidth", remColWidth);
				// OBJECT_TYPE cells get an icon class, and REQUEST_ACTION cells are flagged to be
				// excluded from escape handling.
				if (columnName.equalsIgnoreCase("OBJECT_TYPE")) {
					col.put("imgClassName", "OBJECT_ICN_CLASS");
				} else if (columnName.equalsIgnoreCase("REQUEST_ACTION")) {
					col.put("EXCLUDE_ESCAPE_HANDLE", true);
				}
				accColumns.put(col);
			}
			col = new JSONObject();
			col.put("columnName", "RUN_NOW");
			col.put("colWidth", "140px");
			col.put("columnDispName", rb.getString("admp.auto.automation.run_now"));
			col.put("isRunNow", rb.getString("admp.auto.automation.run_now"));
			col.put("IS_SORT", false);
			accColumns.put(col);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return accColumns;
	}

	/**
	 * Returns first-page paging state: rows 1 through the login's default range for the module,
	 * together with the module's range choices. totalCount is 0 and navigation is off until the
	 * caller fills in real counts. On failure the object holds only the keys set before the error.
	 */
	public static JSONObject getPageNavigationData(String moduleName, Long loginId) {
		JSONObject jsonObj = new JSONObject();
		try {
			ArrayList rangeList = NavigateRangeUtil.getRangeListForModule(moduleName);
			Integer range = NavigateRangeUtil.getDefaultRange(moduleName, loginId);
			jsonObj.put("startIndex", 1);
			jsonObj.put("toIndex", range);
			jsonObj.put("rangeList", new JSONArray(rangeList));
			jsonObj.put("range", range);
			jsonObj.put("isMiniNav", false);
			jsonObj.put("totalCount", 0);
			jsonObj.put("isNavigate", false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonObj;
	}

	/**
	 * Fetches the certification detail rows whose CAMPAIGN_ID is compared against the given ids
	 * and copies the name, id, schedule id and SLA id of each into a Properties object. Entries
	 * follow the order the persistence layer returns rows in, not the order of campaignIds.
	 */
	public static ArrayList<Properties> getCampaignDetails(Long[] campaignIds) {
		ArrayList<Properties> campaignDetails = new ArrayList<Properties>();
		try {
			DataObject dataObj = CommonUtil.getPersistence().get(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE,
					new Criteria(Column.getColumn(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, "CAMPAIGN_ID"), campaignIds, 8));
			Iterator<Row> iterator = dataObj.getRows(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE);
			while (iterator.hasNext()) {
				Row row = iterator.next();
				Properties properties = new Properties();
				properties.put("CAMPAIGN_NAME", row.get("CAMPAIGN_NAME"));
				properties.put("CAMPAIGN_ID", row.get("CAMPAIGN_ID"));
				properties.put("SCHEDULE_ID", row.get("SCHEDULE_ID"));
				properties.put("SLA_ID", row.get("SLA_ID"));
				campaignDetails.add(properties);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return campaignDetails;
	}

	/**
	 * Returns true only when the campaign exists and its DOMAIN_NAME appears in the domain list
	 * for the login. An unknown campaign, a domain outside the list or any exception all give
	 * false, and only the first matching row is checked.
	 */
	public static boolean isACCDomainAuthorized(Long campaignId, Long loginId) {
		boolean isAuthorized = false;
		String domainName = "";
		try {
			Criteria crit = new Criteria(Column.getColumn(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, "CAMPAIGN_ID"), campaignId, 0);
			DataObject dataObj = CommonUtil.getPersistence().get(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, crit);
			if (!dataObj.isEmpty()) {
				Row row = dataObj.getFirstRow(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE);
				domainName = (String) row.get("DOMAIN_NAME");
				ArrayList<String> authDomainList = HDTDomainHandler.getDomainNamesList(loginId);
				if (authDomainList.contains(domainName)) {
					isAuthorized = true;
				}

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return isAuthorized;
	}

	/**
	 * Formats a time-summary JSON string into display text. Each key is a resource key for a
	 * MessageFormat pattern, and each array element is localized into one argument. For example
	 * {"k": ["a", ["b", "c"]]} formats rb.getString("k") with the localized "a" and the bracketed
	 * list of localized "b" and "c". If the text is not valid JSON, the input string is returned
	 * unchanged.
	 */
	public static String getTimeSummaryString(String time, AdventNetResourceBundle rb) {
		try {
			JSONObject timeObj = new JSONObject(time);
			// When there are several keys, each result overwrites time, so only the last key
			// formatted is returned.
			Iterator keys = timeObj.keys();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				// Every value must be a JSON array; otherwise the cast throws, and because only
				// JSONException is caught, that exception leaves this method.
				JSONArray array = (JSONArray) timeObj.get(key);
				Object[] value = new Object[array.length()];
				for (int i = 0; i < array.length(); i++) {
					Object object = array.get(i);
					String str = new String();
					// A nested object becomes its localized key, a space and its localized value,
					// with several pairs concatenated without any separator.
					if (object instanceof JSONObject) {
						JSONObject jsonObj = new JSONObject(array.get(i).toString());
						Iterator jsonObjKeys = jsonObj.keys();
						while (jsonObjKeys.hasNext()) {
							String jsonObjKey = (String) jsonObjKeys.next();
							str += rb.getString(jsonObjKey);
							str += " " + rb.getString(jsonObj.get(jsonObjKey).toString());
						}
					} else if (object instanceof JSONArray) {
						JSONArray jsonArray = new JSONArray(array.get(i).toString());
						String[] strArray = new String[jsonArray.length()];
						for (int j = 0; j < jsonArray.length(); j++) {
							strArray[j] = rb.getString(jsonArray.get(j).toString());
						}
						// Nested arrays are rendered with Arrays.toString, giving bracketed,
						// comma-separated text.
						str = Arrays.toString(strArray);
					} else {
						str = rb.getString(array.get(i).toString());
					}
					value[i] = str;
				}
				time = MessageFormat.format(rb.getString(key), value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return time;
	}

	/**
	 * Loads the campaign's schedule with its Periodic and Calendar rows and turns it into editor
	 * form state, using the same keys fillScheduleDuration reads. Defaults (weekly, no repeat,
	 * next five-minute slot) are set first and then overwritten by whatever the stored schedule
	 * supplies. An exception midway therefore still returns a form with the defaults and any
	 * fields set so far.
	 */
	public static JSONObject getScheduleDuration(ACCObject accObject, Long loginId, AdventNetResourceBundle rb) {
		JSONObject scheduleDurationObj = new JSONObject();
		try {
			scheduleDurationObj.put("cusDetailsTxt", accObject.getTimeSummary());
			Boolean custom = accObject.getCustomScheduler();
			SelectQuery sq = new SelectQueryImpl(Table.getTable("Schedule"));
			sq.addSelectColumn(Column.getColumn(null, "*"));
			sq.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), accObject.getScheduleId(), 0));
			sq.addJoin(new Join("Schedule", "Periodic", new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, 1));
			sq.addJoin(new Join("Schedule", "Calendar", new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, 1));
			DataObject dataObj = CommonUtil.getPersistence().get(sq);
			// The display lists and the value lists are parallel arrays: index i of each names the
			// same schedule type, so both must keep the same order.
			JSONArray accSchTypesDisp = FcJSONUtility.listToJSONArray(Arrays.asList(rb.getString("admp.reports.schedule_reports.scheduler_creation.weekly"),
					rb.getString("admp.reports.schedule_reports.scheduler_creation.monthly"), rb.getString("admp.reports.schedule_reports.scheduler_creation.quarterly"),
					rb.getString("admp.reports.schedule_reports.scheduler_creation.semi_annually"), rb.getString("admp.reports.schedule_reports.scheduler_creation.annually")));

			JSONArray accSchTypes = FcJSONUtility.listToJSONArray(Arrays.asList("weekly", "monthly", "quarterly", "semi-annually", "annually"));

			JSONArray accCusSchTypesDisp = FcJSONUtility.listToJSONArray(Arrays.asList(rb.getString("admp.reports.sched_reports.sch_create.input_text.weeks"),
					rb.getString("admp.reports.sched_reports.sch_create.input_text.months"), rb.getString("admp.reports.sched_reports.sch_create.input_text.years")));

			JSONArray accCusSchTypes = FcJSONUtility.listToJSONArray(Arrays.asList("repweeks", "repmonths", "repyears"));

			scheduleDurationObj.put("schTypesDisp", accSchTypesDisp);
			scheduleDurationObj.put("schTypes", accSchTypes);
			scheduleDurationObj.put("cusSchTypesDisp", accCusSchTypesDisp);
			scheduleDurationObj.put("cusSchTypes", accCusSchTypes);
			scheduleDurationObj.put("repSchedule", "weekly");
			scheduleDurationObj.put("frequency", "repnone");
			scheduleDurationObj.put("repeatType", "repweeks");
			scheduleDurationObj.put("selectedMonthValues", "");
			scheduleDurationObj.put("selectedDayValues", "");
			scheduleDurationObj.put("startDate", "");
			scheduleDurationObj.put("isCustomSch", custom);
			Calendar cal = Calendar.getInstance();
			int currentHour = cal.get(Calendar.HOUR_OF_DAY);
			int currentMinute = cal.get(Calendar.MINUTE);
			// Round the default time up to the next 5-minute slot
			if (currentMinute >= 55) {
				currentMinute = 0;
				currentHour = (currentHour + 1) % 24;
			} else {
				currentMinute = currentMinute - (currentMinute % 5) + 5;
			}
			scheduleDurationObj.put("dailysel1", currentHour);
			scheduleDurationObj.put("dailysel2", currentMinute);
			// When no Periodic rows come back, the repeat frequency is read from the first
			// Calendar row; otherwise the schedule is treated as hourly.
			String scheduleType = "hourly";
			Row r2 = null;
			if (!dataObj.containsTable("Periodic")) {
				r2 = dataObj.getFirstRow("Calendar");
				scheduleType = (String) r2.get("REPEAT_FREQUENCY");
			}
			ArrayList timeDetails = SchedulerUtil.getScheduleTimeDetails(scheduleType, accObject.getScheduleId());
			// Only the first entry of the time details is used, and the keys it holds depend on
			// scheduleType.
			Hashtable hash = (Hashtable) timeDetails.get(0);
			if (scheduleType.equalsIgnoreCase("hourly")) {
				String UNIT_OF_TIME = (String) hash.get("UNIT_OF_TIME");
				Long TIME_PERIOD = (Long) hash.get("TIME_PERIOD");
				// For hourly schedules TIME_PERIOD is the repeat count. A custom schedule shows it
				// as repeatInterval in minutes mode with the stored start date and time, while a
				// plain one puts it in dailysel1, as fillScheduleDuration expects for hourly.
				if (custom) {
					scheduleDurationObj.put("repeatInterval", TIME_PERIOD.intValue());
					scheduleDurationObj.put("startDate", (String) hash.get("startDate"));
					scheduleDurationObj.put("dailysel1", (Integer) hash.get("hours"));
					scheduleDurationObj.put("dailysel2", (Integer) hash.get("minutes"));
					scheduleDurationObj.put("repeatType", "repminutes");
					scheduleDurationObj.put("frequency", "repeat");
					scheduleDurationObj.put("repSchedule", "custom");
				} else {
					scheduleDurationObj.put("dailysel1", TIME_PERIOD.intValue());
					scheduleDurationObj.put("repSchedule", "hourly");
				}
			} else {
				Integer startDate = (Integer) hash.get("DATE_OF_MONTH");
				Integer startMonth = (Integer) hash.get("MONTH_OF_YEAR");
				Integer startYear = (Integer) hash.get("YEAR_OF_DECADE");
				Integer skipFrequency = (Integer) hash.get("SKIP_FREQUENCY");
				String executionTime = (String) hash.get("EXECUTION_TIME");
				// EXECUTION_TIME is read as hours:minutes:seconds, so "08:05:00" gives hours 8 and
				// minutes 5. It must contain two colons, or the substring bounds throw.
				String hrs = executionTime.substring(0, executionTime.indexOf(':'));
				String mns = executionTime.substring(executionTime.indexOf(':') + 1, executionTime.lastIndexOf(':'));
				Integer hours = Integer.parseInt(hrs);
				Integer minutes = Integer.parseInt(mns);
				scheduleDurationObj.put("dailysel1", hours);
				scheduleDurationObj.put("dailysel2", minutes);
				if (scheduleType.equalsIgnoreCase("Daily")) {
					if (custom) {
						scheduleDurationObj.put("repeatType", "repdays");
						scheduleDurationObj.put("frequency", "repeat");
					} else {
						scheduleDurationObj.put("repSchedule", "daily");
					}
				} else if (scheduleType.equalsIgnoreCase("Weekly")) {
					if (custom) {
						// Stored weekdays are joined into a comma list for selectedDayValues, so
						// {2, 4} becomes "2,4".
						int[] daysOfWeek = (int[]) hash.get("DAYS_OF_WEEK");
						StringBuffer seldayval = new StringBuffer();
						for (int i = 0; i < daysOfWeek.length; i++) {
							if (seldayval.length() != 0) {
								seldayval.append(",");
							}
							seldayval.append(daysOfWeek[i]);
						}
						scheduleDurationObj.put("selectedDayValues", seldayval.toString());
						scheduleDurationObj.put("repeatType", "repweeks");
						scheduleDurationObj.put("frequency", "repeat");
					} else {
						// weeklysel1 ends up equal to DAY_OF_WEEK when it lies between 1 and 7;
						// any other value throws on the array index.
						Integer[] days = { 1, 2, 3, 4, 5, 6, 7 };
						Integer DAY_OF_WEEK = (Integer) hash.get("DAY_OF_WEEK");
						scheduleDurationObj.put("weeklysel1", days[DAY_OF_WEEK - 1]);
						scheduleDurationObj.put("repSchedule", "weekly");
					}
				} else if (scheduleType.equalsIgnoreCase("Monthly")) {
					Integer DATE_OF_MONTH = (Integer) hash.get("DATE_OF_MONTH");
					if (custom) {
						// Custom monthly schedules show a start day of 1 instead of the stored
						// day, which is used only as the repeat day in monthsel2.
						startDate = 1;
						// A DATE_OF_MONTH of -1 selects day-of-week mode, which takes the stored
						// week of month and only the first stored weekday.
						if (DATE_OF_MONTH != -1) {
							scheduleDurationObj.put("monthsel2", DATE_OF_MONTH);
							scheduleDurationObj.put("monthdaydate", "date");
						} else {
							int[] daysOfWeek = (int[]) hash.get("DAYS_OF_WEEK");
							Long weekOfMonth = (Long) hash.get("WEEK_OF_MONTH");
							scheduleDurationObj.put("weekofmonth", weekOfMonth.intValue());
							scheduleDurationObj.put("weeklysel2", daysOfWeek[0]);
							scheduleDurationObj.put("monthdaydate", "day");
						}
						scheduleDurationObj.put("repeatType", "repmonths");
						scheduleDurationObj.put("frequency", "repeat");
					} else {
						scheduleDurationObj.put("monthsel1", DATE_OF_MONTH);
						// SKIP_FREQUENCY picks the preset: 2 gives quarterly, 5 semi-annually, 11
						// annually and any other value monthly, the same preset names
						// fillScheduleDuration accepts.
						if (skipFrequency == 2) {
							scheduleDurationObj.put("repSchedule", "quarterly");
						} else if (skipFrequency == 5) {
							scheduleDurationObj.put("repSchedule", "semi-annually");
						} else if (skipFrequency == 11) {
							scheduleDurationObj.put("repSchedule", "annually");
						} else {
							scheduleDurationObj.put("repSchedule", "monthly");
						}
					}
				} else if (scheduleType.equalsIgnoreCase("Yearly")) {
					// Yearly schedules always show the first month and first day as their start,
					// and they are always treated as repeating with repyears.
					startMonth = 1;
					startDate = 1;
					int[] months = (int[]) hash.get("MONTHS");
					StringBuffer selmonthval = new StringBuffer();
					for (int i = 0; i < months.length; i++) {
						if (selmonthval.length() != 0) {
							selmonthval.append(",");
						}
						// Each stored month value is shifted up by one before joining, so stored 0
						// and 6 become "1,7".
						selmonthval.append(months[i] + 1);
					}
					scheduleDurationObj.put("selectedMonthValues", selmonthval.toString());
					scheduleDurationObj.put("repeatType", "repyears");
					scheduleDurationObj.put("frequency", "repeat");
					Integer DATE_OF_MONTH = (Integer) hash.get("DATE_OF_MONTH");
					if (DATE_OF_MONTH != -1) {
						scheduleDurationObj.put("monthsel2", DATE_OF_MONTH);
						scheduleDurationObj.put("monthdaydate", "date");
					} else {
						int[] daysOfWeek = (int[]) hash.get("DAYS_OF_WEEK");
						Long weekOfMonth = (Long) hash.get("WEEK_OF_MONTH");
						scheduleDurationObj.put("weekofmonth", weekOfMonth.intValue());
						scheduleDurationObj.put("weeklysel2", daysOfWeek[0]);
						scheduleDurationObj.put("monthdaydate", "day");
					}
				} else if (scheduleType.equalsIgnoreCase("None")) {
					scheduleDurationObj.put("frequency", "repnone");
				}
				// Custom schedules also get a zero-padded start date and a repeatInterval of
				// SKIP_FREQUENCY plus one; for example month 3, day 7 and skip frequency 0 give
				// the year followed by "/03/07" and an interval of 1.
				if (custom) {
					String monthStr = startMonth.toString();
					if (monthStr.length() == 1) {
						monthStr = "0" + monthStr;
					}
					String startDateStr = startDate.toString();
					if (startDateStr.length() == 1) {
						startDateStr = "0" + startDateStr;
					}
					String dateStr = startYear.toString() + "/" + monthStr + "/" + startDateStr;
					scheduleDurationObj.put("repeatInterval", skipFrequency + 1);
					scheduleDurationObj.put("startDate", dateStr);
					scheduleDurationObj.put("repSchedule", "custom");
					// The stored time summary is also formatted to display text, next to the raw
					// form fields.
					scheduleDurationObj.put("customTimeSummary", getTimeSummaryString(accObject.getTimeSummary(), rb));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return scheduleDurationObj;
	}

	/**
	 * Returns true only when the rule is not a default rule and no certification campaign
	 * references it as CERTIFICATION_RULE. Any exception answers false, so a failed check never
	 * permits deletion.
	 */
	public static boolean isCertificationRuleAllowToDelete(Long ruleId) {
		try {
			if (WFAssigningRuleUtil.checkForDefaultRule(ruleId)) {
				return false;
			} else {
				Criteria criteria = new Criteria(Column.getColumn(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, "CERTIFICATION_RULE"), ruleId,
						0);
				DataObject dataObject = CommonUtil.getPersistence().get(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, criteria);
				if (!dataObject.isEmpty()) {
					return false;
				} else {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns the three expiration units in a fixed order, with localized labels and the fixed
	 * values Days, Weeks and Months.
	 */
	public static JSONArray getExpirationFilterDetails(AdventNetResourceBundle rb) {
		JSONArray expirationList = new JSONArray();
		JSONObject details = new JSONObject();
		details.put("label", rb.getString("admp.auto.acc.duration_in_days"));
		details.put("value", "Days");
		expirationList.put(details);

		details = new JSONObject();
		details.put("label", rb.getString("admp.auto.acc.duration_in_weeks"));
		details.put("value", "Weeks");
		expirationList.put(details);

		details = new JSONObject();
		details.put("label", rb.getString("admp.auto.acc.duration_in_months"));
		details.put("value", "Months");
		expirationList.put(details);
		return expirationList;
	}

	/**
	 * Returns the group-type filter options in display order. Unlike getExpirationFilterDetails,
	 * the labels are left as resource keys for the caller to resolve.
	 */
	public static JSONArray getM365GroupFilterValues() {
		JSONArray groupFilterArr = new JSONArray();
		JSONObject filterValue = new JSONObject();

		filterValue.put("value", "");
		filterValue.put("label", "admp.common.text.all");
		groupFilterArr.put(filterValue);

		filterValue = new JSONObject();
		filterValue.put("value", "security");
		filterValue.put("label", "admp.reports.group_reports.group_scopes.security");
		groupFilterArr.put(filterValue);

		filterValue = new JSONObject();
		filterValue.put("value", "distribution");
		filterValue.put("label", "admp.reports.group_reports.group_scopes.distribution");
		groupFilterArr.put(filterValue);

		filterValue = new JSONObject();
		filterValue.put("value", "mailEnabledSecurity");
		filterValue.put("label", "admp.reports.report_actions.create_request.filter.mail_enabled_security");
		groupFilterArr.put(filterValue);

		filterValue = new JSONObject();
		filterValue.put("value", "unifiedGroup");
		filterValue.put("label", "admp.reports.report_actions.create_request.filter.unified_group");
		groupFilterArr.put(filterValue);
		return groupFilterArr;
	}

	/**
	 * Maps every domain in the login's list to an object whose o365Disabled is false only when the
	 * app identified by OFFICE_365_APPID is configured for that domain. Nothing is caught here, so
	 * a lookup failure propagates to the caller, and a repeated domain name overwrites its earlier
	 * entry.
	 */
	public static JSONObject getDomainVsCloudAppsDetails(Long loginId) {
		ArrayList<String> configuredDomainList = HDTDomainHandler.getDomainNamesList(loginId);
		JSONObject domainVsCloudAppsDetails = new JSONObject();
		for (int i = 0; i < configuredDomainList.size(); i++) {
			String domainName = configuredDomainList.get(i);
			JSONObject cloudAppsDetails = new JSONObject();
			boolean o365Disabled = true;
			if (FcIamAppsConfiguration.getInstance(loginId).isConfiguredIamApps(FcLayoutConstants.OFFICE_365_APPID, domainName)) {
				o365Disabled = false;
			}
			cloudAppsDetails.put("o365Disabled", o365Disabled);
			domainVsCloudAppsDetails.put(domainName, cloudAppsDetails);
		}
		return domainVsCloudAppsDetails;
	}
}
