/*
 * Stores a custom report's inputs and answers the screens that manage custom reports: the
 * attributes a column filter may name, the technicians a report is shared with, and the custom
 * reports a scheduler may offer. addCustomReportInputs only adds a row to the caller's data
 * object, but on an update it deletes the stored row at once through DataAccess. Reads of sharing
 * and of the report list go through CustomReportUtil.hasReadPermission. Failures are logged, and
 * the caller gets "Failure" or a status of "error" instead of an exception.
 */
package com.adventnet.sym.adsm.common.server.reports.customreport;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores the inputs of custom reports (see CustomReportUtil) and answers the screens that manage
 * them.
 */
public class CustomReportHandler {

	/**
	 * Same logger name as CustomReportUtil, so both write to one log.
	 */
	private static Logger reportLogger = Logger.getLogger("ReportLogger");

	/**
	 * Puts the report's inputs (and its quick filters, rfConfigData) into the data object, to be
	 * added by the caller; an update first removes the stored inputs. "Success", or "Failure" when
	 * the inputs name no object type.
	 */
	public static String addCustomReportInputs(Long loginId, DataObject dataObject, JSONObject reportInputs, Integer reportId, boolean isUpdate, AdventNetResourceBundle rb, JSONObject rfConfigData) {
		try {
			JSONArray types = reportInputs.optJSONArray("selectObjectTypes");
			// Checked before anything is deleted, so an update that names no types leaves the
			// stored inputs as they were.
			if (types == null || types.length() == 0) {
				return "Failure";
			}
			// An update keeps the stored LOGIN_ID, so the creator, who always has full permission,
			// stays the original one and not the technician editing.
			Long createdBy = loginId;
			if (isUpdate) {
				Row stored = CustomReportUtil.getInputsRow(reportId);
				if (stored != null) {
					createdBy = (Long) stored.get("LOGIN_ID");
					// This removal happens now, apart from the data object, which the caller adds
					// later.
					DataAccess.delete(new Criteria(Column.getColumn(CustomReportUtil.INPUTS, "REPORT_ID"), reportId, QueryConstants.EQUAL));
				}
			}
			Row row = new Row(CustomReportUtil.INPUTS);
			row.set("REPORT_ID", reportId);
			row.set("LOGIN_ID", createdBy);
			row.set("INPUT_DATA", reportInputs.toString());
			// RF_CONFIG is left null when no quick filters are given.
			row.set("RF_CONFIG", rfConfigData == null ? null : rfConfigData.toString());
			row.set("MODIFIED_TIME", System.currentTimeMillis());
			dataObject.addRow(row);
			return "Success";
		} catch (Exception e) {
			reportLogger.log(Level.SEVERE, "Could not store the inputs of report " + reportId, e);
		}
		return "Failure";
	}

	/**
	 * The attributes of the object type that a column filter of the report may name: attribId,
	 * the display name and the table.
	 */
	public static JSONArray getDBColumnFilterInputs(Integer objectId, Integer reportId, Long loginId, AdventNetResourceBundle rb) {
		JSONArray inputs = new JSONArray();
		for (Object table : ReportAttributeHandler.getInstance().getTableNames(reportId, null)) {
			for (Object attribute : ReportAttributeHandler.getInstance().getAttributes((String) table, reportId)) {
				Properties props = (Properties) attribute;
				// An attribute with no OBJECT_ID applies to every object type and is kept. One
				// with an OBJECT_ID is kept only when that id equals objectId.
				if (props.get("OBJECT_ID") != null && !props.get("OBJECT_ID").equals(objectId)) {
					continue;
				}
				JSONObject input = new JSONObject();
				input.put("attribId", props.get("ATTRIB_ID"));
				// The bundle key is the display name, or the LDAP name when there is no display
				// name.
				input.put("displayName", rb.getString(props.getProperty("ATTRIB_DISPLAY_NAME", props.getProperty("ATTRIB_LDAP_NAME"))));
				input.put("tableName", props.getProperty("TABLE_NAME"));
				inputs.put(input);
			}
		}
		return inputs;
	}

	/**
	 * The technicians the report is shared with (ADSMCustomReportShare), whose name contains the
	 * search text (searchParams.searchText) when one is given.
	 */
	public static JSONObject getSharedCRTechnicians(Integer reportId, JSONObject searchParams, Long loginId) {
		JSONObject result = new JSONObject();
		JSONArray technicians = new JSONArray();
		// Stays false if the permission check throws, so the catch path reports isAuthorized
		// false.
		boolean authorized = false;
		try {
			authorized = CustomReportUtil.hasReadPermission(reportId, loginId);
			if (!authorized) {
				result.put("status", "error");
				result.put("isAuthorized", false);
				result.put("technicians", technicians);
				return result;
			}
			// Both sides are lowercased, so the match ignores case: "ADM" finds "admin1". An empty
			// or missing searchText returns every technician.
			String searchText = searchParams.optString("searchText", "").toLowerCase();
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMCustomReportShare", new Criteria(Column.getColumn("ADSMCustomReportShare", "REPORT_ID"), reportId, QueryConstants.EQUAL));
			Iterator it = dataObject.getRows("ADSMCustomReportShare");
			while (it.hasNext()) {
				Row row = (Row) it.next();
				String name = String.valueOf(row.get("TECHNICIAN_NAME"));
				if (searchText.isEmpty() || name.toLowerCase().contains(searchText)) {
					JSONObject technician = new JSONObject();
					technician.put("loginId", row.get("LOGIN_ID"));
					technician.put("name", name);
					// Only a stored Boolean true counts; a null or any other value gives false.
					technician.put("fullPermission", Boolean.TRUE.equals(row.get("FULL_PERMISSION")));
					technicians.put(technician);
				}
			}
			result.put("status", "success");
		} catch (Exception e) {
			reportLogger.log(Level.SEVERE, "Could not read the sharing of report " + reportId, e);
			result.put("status", "error");
		}
		result.put("isAuthorized", authorized);
		result.put("technicians", technicians);
		return result;
	}

	/**
	 * The custom reports the login may run, as a report category of the scheduler's report list.
	 */
	public static JSONObject getSupportedReportsForSchedule(Long loginId, AdventNetResourceBundle rb) {
		JSONObject category = new JSONObject();
		category.put("categoryName", rb.getString("admp.reports.custom_reports"));
		JSONArray reports = new JSONArray();
		try {
			// Every row of the inputs table is a custom report, so all of them are read, with no
			// criteria.
			DataObject dataObject = CommonUtil.getPersistence().get(CustomReportUtil.INPUTS, (Criteria) null);
			Iterator it = dataObject.getRows(CustomReportUtil.INPUTS);
			while (it.hasNext()) {
				Integer reportId = (Integer) ((Row) it.next()).get("REPORT_ID");
				Row reportRow = com.adventnet.sym.adsm.common.server.reports.ReportHandler.getReportDetailsRow(reportId);
				// Leaves out reports with no details row, those whose DESCRIPTION is
				// "MappedToGroup", and those the login may not read.
				if (reportRow != null && !"MappedToGroup".equals(reportRow.get("DESCRIPTION")) && CustomReportUtil.hasReadPermission(reportId, loginId)) {
					JSONObject report = new JSONObject();
					report.put("reportId", reportId);
					report.put("reportName", reportRow.get("REPORT_NAME"));
					reports.put(report);
				}
			}
		} catch (Exception e) {
			// A failure partway through keeps the reports already collected, and the category is
			// still returned.
			reportLogger.log(Level.SEVERE, "Could not list the custom reports", e);
		}
		category.put("repList", reports);
		return category;
	}
}
