/*
 * Holds the options one report run uses: the report, its column filters, the report's inputs, the
 * generation type and the export flags. The options come from one of two sources. The first is a
 * JSON string given to the constructor and read by init(). The second is the filters stored for a
 * schedule, read by init(reportId, scheduleId, loginId), which finds the schedule-to-report
 * mapping row and then loads its filter rows in processing order. getColumnFilterCriteria folds
 * the loaded filters into one Criteria, and serializeToJsonObject writes the same keys that init()
 * reads.
 */
package com.adventnet.sym.adsm.common.server.automation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.filter.ColumnFilter;
import com.adventnet.sym.adsm.common.server.reports.filter.ColumnFilterHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The filters and options with which a report runs for an automation, a schedule, an access
 * certification campaign or a preview: the report, its column filters (joined in processing order
 * by their "and"/"or"), the report's own inputs, the kind of generation and the export options. It
 * is read from its JSON form (reportId, columnFilterList, inputList, generationType, loginId and
 * the export flags) or from the filters stored for a schedule's report (ScheduleReportCFRowDetails).
 */
public class ReportFilterConfig {

	private static final Logger LOGGER = Logger.getLogger("ReportLogger");

	/**
	 * The parsed JSON form. The constructor only parses it; nothing is copied into the fields
	 * until init() runs.
	 */
	private final JSONObject config;
	private AdventNetResourceBundle rb;
	private Integer reportId;
	private Long loginId;
	private Integer generationType;
	/**
	 * Both init paths append to these lists rather than replace them, so each further init call
	 * adds its filters after the ones already held.
	 */
	private ArrayList<ColumnFilter> columnFilterList = new ArrayList<ColumnFilter>();
	private ArrayList<AdmpInput> inputList = new ArrayList<AdmpInput>();
	/**
	 * These defaults stay in force when the JSON lacks the matching key, because init passes each
	 * current value to optBoolean as its fallback.
	 */
	private Boolean reportShowLogo = Boolean.TRUE;
	private Boolean reportShowSerialNumber = Boolean.TRUE;
	private Boolean reportShowHyphen = Boolean.TRUE;
	private Boolean isFixedExportWidth = Boolean.FALSE;
	private Boolean isExportShowSummary = Boolean.TRUE;
	private Boolean isExportEnableDescription = Boolean.TRUE;

	public ReportFilterConfig() {
		this.config = new JSONObject();
	}

	public ReportFilterConfig(String configJson) {
		// A null, empty or whitespace-only string gives an empty object, so init() leaves every
		// default in place. Text that is not valid JSON makes the JSONObject constructor throw.
		this.config = configJson == null || configJson.trim().isEmpty() ? new JSONObject() : new JSONObject(configJson);
	}

	/**
	 * The bundle is passed to ColumnFilterHandler.getCfInputList when stored filters are read, so
	 * set it before the schedule-based init.
	 */
	public void setRb(AdventNetResourceBundle rb) {
		this.rb = rb;
	}

	/** Reads the JSON form given to the constructor. */
	public void init() {
		// When the key is absent, reportId and loginId become null, while generationType keeps its
		// earlier value. getInt and getLong throw if the value cannot be converted to a number.
		reportId = config.has("reportId") ? Integer.valueOf(config.getInt("reportId")) : null;
		loginId = config.has("loginId") ? Long.valueOf(config.getLong("loginId")) : null;
		generationType = config.has("generationType") ? Integer.valueOf(config.getInt("generationType")) : generationType;
		JSONArray filters = config.optJSONArray("columnFilterList");
		// The null check inside the loop condition makes a missing or non-array columnFilterList
		// add nothing instead of failing.
		for (int i = 0; filters != null && i < filters.length(); i++) {
			ColumnFilter filter = new ColumnFilter();
			filter.init(filters.getJSONObject(i));
			columnFilterList.add(filter);
		}
		JSONArray inputs = config.optJSONArray("inputList");
		for (int i = 0; inputs != null && i < inputs.length(); i++) {
			inputList.add(new AdmpInput(inputs.getJSONObject(i)));
		}
		reportShowLogo = config.optBoolean("showLogo", reportShowLogo);
		reportShowSerialNumber = config.optBoolean("showSerialNumber", reportShowSerialNumber);
		reportShowHyphen = config.optBoolean("showHyphen", reportShowHyphen);
		isFixedExportWidth = config.optBoolean("fixedExportWidth", isFixedExportWidth);
		isExportShowSummary = config.optBoolean("exportShowSummary", isExportShowSummary);
		isExportEnableDescription = config.optBoolean("exportEnableDescription", isExportEnableDescription);
	}

	/** Reads the filters stored for the report of a schedule (none for a new schedule: scheduleId null). */
	public void init(Integer reportId, Long scheduleId, Long loginId) {
		this.reportId = reportId;
		this.loginId = loginId;
		// A null scheduleId skips the database entirely, and the filter list keeps whatever it
		// already held.
		if (scheduleId != null) {
			readStoredFilters(scheduleId);
		}
	}

	/** Reads the filters stored for the report of an automation's schedule; objectType is the automation's object type. */
	public void init(Integer reportId, Integer objectType, Long scheduleId) {
		// Delegates to the schedule form with a null login id.
		init(reportId, scheduleId, (Long) null);
	}

	private void readStoredFilters(Long scheduleId) {
		try {
			// The mapping row for this schedule and report pair holds the key
			// (SCHEDULER_VALUES_MAPPING) under which the filter rows are stored.
			Criteria mapping = new Criteria(Column.getColumn("ADSMScheduleReportsMapping", "SCHEDULE_ID"), scheduleId, 0)
					.and(new Criteria(Column.getColumn("ADSMScheduleReportsMapping", "REPORT_ID"), reportId, 0));
			DataObject mappings = CommonUtil.getPersistence().get("ADSMScheduleReportsMapping", mapping);
			// No mapping row means the report has no stored filters. This is not treated as an
			// error.
			if (mappings.isEmpty()) {
				return;
			}
			Object uniqueId = mappings.getFirstValue("ADSMScheduleReportsMapping", "SCHEDULER_VALUES_MAPPING");
			SelectQuery query = new SelectQueryImpl(Table.getTable("ScheduleReportCFRowDetails"));
			query.addSelectColumn(Column.getColumn("ScheduleReportCFRowDetails", "*"));
			query.setCriteria(new Criteria(Column.getColumn("ScheduleReportCFRowDetails", "SCHEDULER_VALUES_MAPPING"), uniqueId, 0));
			// Rows are sorted by ascending PROCESSING_ORDER so that the list matches the order in
			// which getColumnFilterCriteria joins them.
			query.addSortColumn(new SortColumn(Column.getColumn("ScheduleReportCFRowDetails", "PROCESSING_ORDER"), true));
			DataObject rows = CommonUtil.getPersistence().get(query);
			Iterator iterator = rows.getRows("ScheduleReportCFRowDetails");
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				Long cfDetailsId = (Long) row.get("COLUMN_FILTER_DETAILS_ID");
				Integer attribId = (Integer) row.get("COLUMN_ID");
				Integer matchCriteriaId = (Integer) row.get("MATCH_CRITERIA_ID");
				// A null MATCH_CRITERIA_ID, PROCESSING_ORDER or PROCESSING_LEVEL fails on
				// intValue(). The exception is caught below, and filters added before that row
				// stay in the list.
				columnFilterList.add(new ColumnFilter(cfDetailsId, attribId, matchCriteriaId.intValue(), ((Integer) row.get("PROCESSING_ORDER")).intValue(),
						((Integer) row.get("PROCESSING_LEVEL")).intValue(), (String) row.get("PROCESS_MATCH_CRITERIA"),
						ColumnFilterHandler.getCfInputList(cfDetailsId, rb, attribId, matchCriteriaId), 0));
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The filters of report " + reportId + " of schedule " + scheduleId + " could not be read", e);
			// Any failure is logged and then rethrown unchecked, with the original exception as
			// its cause.
			throw new IllegalStateException("The filters of report " + reportId + " of schedule " + scheduleId + " could not be read", e);
		}
	}

	/**
	 * The criteria of the column filters, joined in processing order by each filter's operator;
	 * null when there is none. tableNames collects the tables the criteria name.
	 */
	public Criteria getColumnFilterCriteria(ArrayList tableNames, String domainName, Long loginId, Integer reportId, Row reportRow, Long generationId, Boolean isBasicCriteria,
			AdventNetResourceBundle rb) {
		Criteria criteria = null;
		for (ColumnFilter filter : columnFilterList) {
			Criteria filterCriteria = filter.getCriteria(tableNames, domainName, loginId, rb, reportId);
			// A filter that yields no criteria is skipped along with its operator, so the next
			// filter joins to what came before.
			if (filterCriteria == null) {
				continue;
			}
			if (criteria == null) {
				criteria = filterCriteria;
			} else if ("and".equalsIgnoreCase(filter.getProcessMatchCriteria())) {
				criteria = criteria.and(filterCriteria);
			} else {
				criteria = criteria.or(filterCriteria);
			}
		}
		// Null when the list is empty or no filter yields criteria.
		return criteria;
	}

	public JSONObject serializeToJsonObject() {
		JSONObject json = new JSONObject();
		// org.json's put drops a key whose value is null. A null field is therefore left out, and
		// init() reads it back as null, except generationType, which keeps its prior value.
		json.put("reportId", reportId);
		json.put("loginId", loginId);
		json.put("generationType", generationType);
		JSONArray filters = new JSONArray();
		for (ColumnFilter filter : columnFilterList) {
			filters.put(filter.serializeToJsonObject());
		}
		json.put("columnFilterList", filters);
		JSONArray inputs = new JSONArray();
		for (AdmpInput input : inputList) {
			inputs.put(input.serializeToJsonObject());
		}
		json.put("inputList", inputs);
		json.put("showLogo", reportShowLogo);
		json.put("showSerialNumber", reportShowSerialNumber);
		json.put("showHyphen", reportShowHyphen);
		json.put("fixedExportWidth", isFixedExportWidth);
		json.put("exportShowSummary", isExportShowSummary);
		json.put("exportEnableDescription", isExportEnableDescription);
		return json;
	}

	public Integer getGenerationType() {
		return generationType;
	}

	/**
	 * Returns the live list, so changes made by a caller change this config.
	 */
	public ArrayList<AdmpInput> getInputList() {
		return inputList;
	}

	public Long getLoginId() {
		return loginId;
	}

	public Boolean getReportShowLogo() {
		return reportShowLogo;
	}

	public Boolean getReportShowSerialNumber() {
		return reportShowSerialNumber;
	}

	public Boolean getReportShowHyphen() {
		return reportShowHyphen;
	}

	public Boolean getIsFixedExportWidth() {
		return isFixedExportWidth;
	}

	public Boolean getIsExportShowSummary() {
		return isExportShowSummary;
	}

	public Boolean getIsExportEnableDescription() {
		return isExportEnableDescription;
	}
}
