/*
 * Converts a JSON description of a user automation into the configuration JSON consumed by the
 * automation setup. The constructor parses the response into fields, the nested Frequency and
 * DataSource objects and a numeric action id from the nested lookup maps. getConfigJSON then
 * builds the output from those fields. For a CSV data source it adds component details from
 * getCompDetailsJSON, which reads the matching AutomationActions row. For a frequency it adds
 * schedule data from getScheduleDuration, which reads the Hashtable built by the static
 * getScheduleTimeDetails and pairs localized labels from the resource bundle with fixed schedule
 * keys.
 */
package com.adventnet.sym.adsm.common.server.automation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.taskengine.util.CalendarRowConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance holds one parsed response; its fields are set only during construction and then
 * read by the JSON builders.
 */
public class AutomationAIAdapter {
    private static final Logger LOGGER = Logger.getLogger(AutomationAIAdapter.class.getName());

    private String automationName;
    private String automationDescription;
    private String automationAction;
    private Long wfActionId;
    private Frequency frequency;
    private DataSource dataSource;
    private String domainName;
    private boolean isWorkflowEnabled;
    private boolean isNotificationEnabled;
    /**
     * Read only by getScheduleDuration, to supply localized labels for the schedule type choices.
     */
    private AdventNetResourceBundle rb;

    /**
     * Parsing happens eagerly, so a response missing a required key fails construction with a
     * JSONException instead of yielding a partly built adapter.
     */
    public AutomationAIAdapter(JSONObject jsonResponse, AdventNetResourceBundle rb) throws JSONException {
        this.rb = rb;
        parse(jsonResponse);
    }

    private void parse(JSONObject response) throws JSONException {
        try {
            // Name, description and action use getString and are required; domain and both flags
            // use the opt accessors, so a missing domain becomes an empty string and missing flags
            // become false.
            this.automationName = response.getString("AUTOMATION_NAME");
            this.automationDescription = response.getString("AUTOMATION_DESCRIPTION");
            this.automationAction = response.getString("AUTOMATION_ACTION");
            this.domainName = response.optString("DOMAIN_NAME");
            this.isWorkflowEnabled = response.optBoolean("ENABLE_BUSINESS_WORKFLOW", false);
            this.isNotificationEnabled = response.optBoolean("ENABLE_EMAIL_NOTIFICATION", false);

            // An action name not in ACTION_NAME_TO_ID leaves wfActionId null; org.json's put with
            // a null value removes the key, so selRequestAction is then absent from the config.
            this.wfActionId = AutomationConstants.ACTION_NAME_TO_ID.get(automationAction);
            // FREQUENCY and DATA_SOURCE must both be present objects; the nested constructors read
            // their inner keys with the throwing getters.
            this.frequency = new Frequency(response.getJSONObject("FREQUENCY"));
            this.dataSource = new DataSource(response.getJSONObject("DATA_SOURCE"));
        } catch (JSONException e) {
            // Logged and rethrown so the constructor's caller still sees the failure.
            LOGGER.log(Level.SEVERE, "Error parsing AI automation JSON response", e);
            throw e;
        }
    }

    public JSONObject getConfigJSON() throws JSONException {
        JSONObject configJSON = new JSONObject();
        try {
            configJSON.put("automationName", this.automationName);
            configJSON.put("automationDescription", this.automationDescription);

            // The domain is emitted only when it is non-empty and not "default" in any letter
            // case, so the default domain is left implicit.
            if(this.domainName != null && !this.domainName.isEmpty() && !this.domainName.equalsIgnoreCase("default")) {
                configJSON.put("domainName", this.domainName);
            }

            configJSON.put("isWorkflowEnabled", this.isWorkflowEnabled);
            configJSON.put("isNotificationEnabled", this.isNotificationEnabled);

            configJSON.put("selRequestAction", this.wfActionId);

            if(this.dataSource != null) {
                configJSON.put("isCsvInput", this.dataSource.isCsvInput);
                // For CSV input the data value is passed through as text and also used as the
                // csvLocation field inside compVals.
                if(this.dataSource.isCsvInput) {
                    configJSON.put("dataValue", this.dataSource.getDataValue());
                    configJSON.put("compVals", this.getCompDetailsJSON());
                } else {
                    // For report input the name is turned into a report id, e.g. "DISABLED_USER"
                    // becomes 2; an unknown name yields null and the key is dropped.
                    configJSON.put("dataValue", AutomationConstants.REPORT_NAME_TO_ID.get(this.dataSource.getDataValue()));
                }
            }

            if(this.frequency != null) {
                JSONObject scheduleDuration = this.getScheduleDuration();
                // getScheduleDuration returns null on any failure, which leaves scheduleDuration
                // out instead of failing the whole config.
                if(scheduleDuration != null) {
                    configJSON.put("scheduleDuration", scheduleDuration);
                }
            }

        } catch (JSONException e) {
            // JSON errors here are logged and swallowed, so the caller gets whatever keys were
            // added before the failure despite the throws clause.
            LOGGER.log(Level.SEVERE, "Error creating automation configuration JSON", e);
            e.printStackTrace();
        }

        return configJSON;
    }

    /**
     * Builds the schedule form state: two pairs of index-aligned display and value arrays for the
     * schedule types, then the selected values taken from getScheduleTimeDetails.
     */
    public JSONObject getScheduleDuration() {
        JSONObject scheduleDurationObj = new JSONObject();
        try {
            JSONArray schTypesDisp = FcJSONUtility.listToJSONArray(Arrays.asList(rb.getString("admp.reports.schedule_reports.scheduler_creation.hourly"),
                    rb.getString("admp.reports.schedule_reports.scheduler_creation.daily"),
                    rb.getString("admp.reports.schedule_reports.scheduler_creation.weekly"),
                    rb.getString("admp.reports.schedule_reports.scheduler_creation.monthly")
            ));
            // Order must match schTypesDisp, since the label at index i describes the value at
            // index i; the same holds for cusSchTypes and cusSchTypesDisp.
            JSONArray schTypes = FcJSONUtility.listToJSONArray(Arrays.asList("hourly", "daily", "weekly", "monthly"));
            JSONArray cusSchTypesDisp = FcJSONUtility.listToJSONArray(Arrays.asList(rb.getString("admp.reports.sched_reports.sch_create.input_text.days"),
                    rb.getString("admp.reports.sched_reports.sch_create.input_text.weeks"),
                    rb.getString("admp.reports.sched_reports.sch_create.input_text.months"),
                    rb.getString("admp.reports.sched_reports.sch_create.input_text.years"),
                    rb.getString("admp.reports.sched_reports.sch_create.input_text.minutes")
            ));
            JSONArray cusSchTypes = FcJSONUtility.listToJSONArray(Arrays.asList("repdays", "repweeks", "repmonths", "repyears", "repminutes"));
            scheduleDurationObj.put("schTypesDisp", schTypesDisp);
            scheduleDurationObj.put("schTypes", schTypes);
            scheduleDurationObj.put("cusSchTypesDisp", cusSchTypesDisp);
            scheduleDurationObj.put("cusSchTypes", cusSchTypes);
            scheduleDurationObj.put("cusDetailsTxt", "");

            String frequencyType = frequency.getType();
            ArrayList timeDetails = getScheduleTimeDetails(frequency);
            // If getScheduleTimeDetails caught an exception before adding its Hashtable, the list
            // is empty, get(0) throws and the catch below returns null.
            Hashtable hash = (Hashtable) timeDetails.get(0);
			if (frequencyType.equalsIgnoreCase("hourly")) {
                String UNIT_OF_TIME = (String) hash.get("UNIT_OF_TIME");
                // For hourly schedules dailysel1 carries the first TYPE_VALUE string as the
                // interval, with no execution time.
                scheduleDurationObj.put("dailysel1", hash.get("TIME_PERIOD"));
                scheduleDurationObj.put("repSchedule" , "hourly");
            } else {
                Integer startDate = (Integer) hash.get("DATE_OF_MONTH");
                Integer startMonth = (Integer) hash.get("MONTH_OF_YEAR");
                Integer startYear = (Integer) hash.get("YEAR_OF_DECADE");
                Integer skipFrequency = (Integer) hash.get("SKIP_FREQUENCY");
                String executionTime = (String) hash.get("EXECUTION_TIME");
                // Hours are the text before the first colon and minutes the text between the first
                // and last colon, e.g. "23:30:00" gives 23 and 30; a string with fewer than two
                // colons makes substring or parseInt throw, and the method returns null.
                String hrs = executionTime.substring(0, executionTime.indexOf(':'));
                String mns = executionTime.substring(executionTime.indexOf(':') + 1, executionTime.lastIndexOf(':'));
                Integer hours = Integer.parseInt(hrs);
                Integer minutes = Integer.parseInt(mns);
                scheduleDurationObj.put("dailysel1", hours);
                scheduleDurationObj.put("dailysel2", minutes);
                // Type names are compared ignoring case; a type other than the four handled keeps
                // dailysel1 and dailysel2 but gets no repSchedule.
                if (frequencyType.equalsIgnoreCase("Daily")) {
                    scheduleDurationObj.put("repSchedule" , "daily");
                } else if (frequencyType.equalsIgnoreCase("Weekly")) {
                    // The array maps 1 to 7 onto themselves, so "WED" gives DAY_OF_WEEK 4 and
                    // days[3] is 4; the -1 kept for an unrecognized day indexes days[-2], which
                    // throws and leads to a null result.
                    Integer[] days = { 1, 2, 3, 4, 5, 6, 7 };
                    Integer DAY_OF_WEEK = (Integer) hash.get("DAY_OF_WEEK");
                    scheduleDurationObj.put("weeklysel1", days[DAY_OF_WEEK - 1]);
                    scheduleDurationObj.put("repSchedule" , "weekly");
                } else if (frequencyType.equalsIgnoreCase("Monthly")) {
                    Integer DATE_OF_MONTH = (Integer) hash.get("DATE_OF_MONTH");
                    scheduleDurationObj.put("monthsel1", DATE_OF_MONTH);
                    scheduleDurationObj.put("repSchedule" , "monthly");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return scheduleDurationObj;
    }

    /**
     * Returns a list holding one Hashtable of schedule fields, or an empty list if an exception
     * occurs before it is added, such as a non-numeric monthly date.
     */
    public static ArrayList getScheduleTimeDetails(Frequency frequency) {
        ArrayList timeDetails = new ArrayList();
        DataObject dob = null;
        try {
            Hashtable hash = new Hashtable();
            if (frequency.type.equalsIgnoreCase("hourly")) {
                hash.put("UNIT_OF_TIME", "Hours");
                // The hourly entry holds only the unit and the first TYPE_VALUE string as the
                // period.
                hash.put("TIME_PERIOD", frequency.typeValue.get(0));
                timeDetails.add(hash);
            } else {
                String REPEAT_FREQUENCY = frequency.getType();
                hash.put("REPEAT_FREQUENCY", REPEAT_FREQUENCY);
                Long TIME_OF_DAY = 1405L;
                hash.put("TIME_OF_DAY", TIME_OF_DAY);
                hash.put("UNIT_OF_TIME", "Minutes");

                Integer DAY_OF_WEEK = -1;
                if (frequency.getType().equalsIgnoreCase("weekly")) {
					// Only the first TYPE_VALUE is read as the day, matched case-insensitively
					// against three-letter abbreviations; any other text leaves DAY_OF_WEEK at -1.
					String dayOfWeek = frequency.getTypeValue().get(0);
                    switch (dayOfWeek.toUpperCase()) {
                        case "SUN": DAY_OF_WEEK = 1; break;
                        case "MON": DAY_OF_WEEK = 2; break;
                        case "TUE": DAY_OF_WEEK = 3; break;
                        case "WED": DAY_OF_WEEK = 4; break;
                        case "THU": DAY_OF_WEEK = 5; break;
                        case "FRI": DAY_OF_WEEK = 6; break;
                        case "SAT": DAY_OF_WEEK = 7; break;
                    }
                }
				hash.put("DAY_OF_WEEK", DAY_OF_WEEK);

                Integer DATE_OF_MONTH = -1;
                if (frequency.getType().equalsIgnoreCase("monthly")) {
                    // For monthly schedules the first TYPE_VALUE must parse as an integer; a
                    // NumberFormatException reaches the outer catch and returns the empty list.
                    DATE_OF_MONTH = Integer.parseInt(frequency.getTypeValue().get(0));
                }
				hash.put("DATE_OF_MONTH", DATE_OF_MONTH);

                Integer startMonth = -1;
				// Stores -1 + 1, i.e. 0, as the month.
				hash.put("MONTH_OF_YEAR", (startMonth + 1));

                Integer startYear =  -1;
				hash.put("YEAR_OF_DECADE", startYear);

                Integer skipFrequency =  0;
				hash.put("SKIP_FREQUENCY", skipFrequency);

                Long weekOfMonth = -1L;
                hash.put("WEEK_OF_MONTH", weekOfMonth);

                // Execution time comes from the last two type values (hours, minutes); falls back to 23:30
                int totalMinutes = 1410;
                // The last two values are read by position, so ["WED","9","15"] gives 9*60+15 =
                // 555; a list with fewer than two entries indexes below zero and falls back to the
                // default.
                try {
                    int size = frequency.getTypeValue().size();
                    int hours = Integer.parseInt(frequency.getTypeValue().get(size-2));
                    int minutes = Integer.parseInt(frequency.getTypeValue().get(size-1));
                    totalMinutes = hours*60 + minutes;
                }catch(Exception e) {
                    totalMinutes = 1410;
                }
                // The string form of this Time1 is what getScheduleDuration later splits on colons
                // into hours and minutes.
                hash.put("EXECUTION_TIME", new CalendarRowConfig.Time1(totalMinutes, "Minutes").toString());
                timeDetails.add(hash);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return timeDetails;
    }

    /**
     * Builds the component details for a CSV-driven automation: the task id, module name, workflow
     * flag, columns from the action's AutomationActions row and the CSV field values.
     */
    public JSONObject getCompDetailsJSON() {
        JSONObject compJSON = new JSONObject();

        try {
            // Compared ignoring case against the raw action name, not against the mapped id.
            Boolean isResetPasswordAction = "RESET_PASSWORD".equalsIgnoreCase(this.automationAction);
            compJSON.put("taskId", wfActionId);
            compJSON.put("moduleName", "Automation");
            compJSON.put("isWorkFlowMode", isWorkflowEnabled);
            // The fully qualified name is required because the nested AutomationActions-free
            // AutomationConstants class shadows that simple name inside this class.
            SelectQuery sq = new SelectQueryImpl(Table.getTable(com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants.AutomationActions));
            sq.addSelectColumn(Column.getColumn(com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants.AutomationActions, "*"));
            // Filters the AutomationActions table on WF_ACTION_ID against this adapter's action
            // id.
            sq.setCriteria(new Criteria(Column.getColumn(com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants.AutomationActions, "WF_ACTION_ID"), wfActionId, 0));
            DataObject dobj = DataAccess.get(sq);
            // When no row matches, the three component keys are omitted but the remaining keys are
            // still filled; otherwise values come from the first row.
            if(!dobj.isEmpty()) {
                compJSON.put("componentId", dobj.getFirstValue(com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants.AutomationActions, "COMPONENT_ID"));
                compJSON.put("isDomainSpecificField", dobj.getFirstValue(com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants.AutomationActions, "IS_DOMAIN_SPECIFIC_FIELD"));
                compJSON.put("domainSpecificDataProviderClass", dobj.getFirstValue(com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants.AutomationActions, "DOMAIN_SPECIFIC_DP_CLASS"));
            }

            JSONArray admpInputArray = new JSONArray();
            // Two inputs are added in order: csvLocation holding the raw data value, and
            // dataSourceType fixed to "csv"; a new AdmpInput is created for the second entry
            // instead of reusing the first.
            AdmpInput admpInput = new AdmpInput();
            admpInput.setName("csvLocation");
            admpInput.setValue(this.dataSource.dataValue);
            admpInputArray.put(admpInput.serializeToJsonObject());
            admpInput = new AdmpInput();
            admpInput.setName("dataSourceType");
            admpInput.setValue("csv");
            admpInputArray.put(admpInput.serializeToJsonObject());
            compJSON.put("fieldValues", admpInputArray);
            compJSON.put("isResetPasswordAction", isResetPasswordAction);
        } catch(Exception e) {
            // Failures are printed and swallowed, so a partly filled object can be returned.
            e.printStackTrace();
        }

        return compJSON;
    }

    /**
     * TYPE names the schedule kind; TYPE_VALUE holds strings whose first entry is the interval,
     * weekday or date by type, with the last two read as hours and minutes for non-hourly types.
     */
    public static class Frequency {
        private String type;
        private List<String> typeValue;

        public Frequency(JSONObject freq) {
            this.type = freq.getString("TYPE");
            this.typeValue = new ArrayList<>();
            JSONArray values = freq.getJSONArray("TYPE_VALUE");
            // Every TYPE_VALUE element is copied in order, since later readers index the list by
            // position from both ends.
            for (int i = 0; i < values.length(); i++) {
                this.typeValue.add(values.getString(i));
            }
        }

        public String getType() { return type; }
        public List<String> getTypeValue() { return typeValue; }
    }

    /**
     * Both IS_CSV_INPUT and DATA_VALUE are required; DATA_VALUE is a CSV location or a report name
     * depending on the flag.
     */
    public static class DataSource {
        private boolean isCsvInput;
        private String dataValue;

        public DataSource(JSONObject ds) {
            this.isCsvInput = ds.getBoolean("IS_CSV_INPUT");
            this.dataValue = ds.getString("DATA_VALUE");
        }

        public boolean isCsvInput() { return isCsvInput; }
        public String getDataValue() { return dataValue; }
    }

    /**
     * Fixed lookups from the names used in the response to numeric ids; an unknown name returns
     * null from get.
     */
    public static final class AutomationConstants {
        public static final Map<String, Long> ACTION_NAME_TO_ID;
        public static final Map<String, Long> REPORT_NAME_TO_ID;

        static {
            Map<String, Long> actionMap = new HashMap<>();
            actionMap.put("DISABLE_USER", 1L);
            actionMap.put("ENABLE_USER", 2L);
            actionMap.put("DELETE_USER", 3L);
            actionMap.put("MOVE_USER", 4L);
            actionMap.put("UNLOCK_USER", 5L);
            actionMap.put("RESET_PASSWORD", 6L);
            actionMap.put("ADD_GROUP_MEMBERSHIP", 8L);
            actionMap.put("REMOVE_GROUP_MEMBERSHIP", 9L);
            actionMap.put("CUSTOM_SCRIPT", 10L);
            actionMap.put("DISABLE_DELETE_MAILBOX", 11L);
            actionMap.put("HIDE_FROM_EXCHANGE_ADDRESS_LIST", 12L);
            actionMap.put("CREATE_MAILBOX", 13L);
            actionMap.put("MANAGE_USER_PHOTOS", 14L);
            actionMap.put("MOVE_HOME_FOLDER", 15L);
            actionMap.put("DELETE_HOME_FOLDER", 16L);
            actionMap.put("DISABLE_LYNC_USER", 17L);
            actionMap.put("AUTO_REPLY", 18L);
            actionMap.put("CREATE_USER", 21L);
            actionMap.put("MODIFY_USER_ATTRIBUTES", 23L);
            actionMap.put("MODIFY_USER_BY_TEMPLATE", 24L);
            actionMap.put("ACCOUNT_EXPIRES", 25L);
            actionMap.put("ENABLE_LYNC_USER", 57L);
            actionMap.put("SEND_NOTIFICATION", 89L);
            // Wrapped as unmodifiable so callers cannot change these shared static maps.
            ACTION_NAME_TO_ID = Collections.unmodifiableMap(actionMap);

            Map<String, Long> reportMap = new HashMap<>();
            reportMap.put("RECENTLY_CREATED_USER", 12L);
            reportMap.put("RECENTLY_MODIFIED_USER", 15L);
            reportMap.put("USER_WITHOUT_MANAGER", 17L);
            reportMap.put("DISABLED_USER", 2L);
            reportMap.put("LOCKED_OUT_USER", 3L);
            reportMap.put("ACCOUNT_EXPIRED_USER", 4L);
            reportMap.put("ACCOUNT_NEVER_EXPIRE_USER", 30L);
            reportMap.put("INACTIVE_USER", 1L);
            reportMap.put("RECENTLY_LOGGED_ON_USER", 9L);
            reportMap.put("NEVER_LOGGED_ON_USER", 19L);
            reportMap.put("ENABLED_USER", 29L);
            reportMap.put("USER_WITH_PASSWORD_NEVER_EXPIRES", 20L);
            reportMap.put("USER_WITH_CANNOT_CHANGE_PASSWORD", 23L);
            reportMap.put("PASSWORD_EXPIRED_USER", 5L);
            reportMap.put("PASSWORD_CHANGED_USER", 25L);
            reportMap.put("PASSWORD_UNCHANGED_USER", 26L);
            REPORT_NAME_TO_ID = Collections.unmodifiableMap(reportMap);
        }

        /**
         * Private constructor keeps this holder of static maps from being instantiated.
         */
        private AutomationConstants() {}
    }
}
