/*
 * Serves the input form and results of a single risk. The input definitions of a risk, read in
 * priority order, feed both the form (fillReportInputs, fillSelectedValues) and the fallback
 * values of getReportInputsList. saveReportInputConfig replaces a technician's saved values for
 * one risk, domain and tab, and getReportInputsList reads them back through the same criteria. The
 * remaining methods read a technician's stored result of a risk and the number of objects it is
 * measured against. Most methods catch errors, log them and return what was built so far.
 */
package com.adventnet.sym.adsm.common.server.riskassessment;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The inputs of a risk's report: their definitions (ADSMRiskReportInputMapping: name, display
 * name, component, default value), the values a technician saved for a domain and tab
 * (ADSMRiskReportInputs, the values of a multi-valued input in ADSMRiskReportMultiInputs), and the
 * latest result a technician has of a risk.
 */
public class RiskReportInputUtil {

	/**
	 * Shares the "RiskReportLogger" logger name with RiskReportUtil and O365RiskReportUtil, so all
	 * risk logging goes to one logger.
	 */
	private static Logger riskreportLogger = Logger.getLogger("RiskReportLogger");

	/**
	 * Rows of the input mapping table for the risk, sorted by PRIORITY ascending; every later list
	 * of inputs keeps that order.
	 */
	private static ArrayList<Row> getInputDefinitions(Long riskId) throws Exception {
		String table = RiskAssessmentConstants.RISK_REPORT_INPUT_MAPPING_TABLE;
		SelectQuery query = new SelectQueryImpl(Table.getTable(table));
		query.addSelectColumn(Column.getColumn(table, "*"));
		query.setCriteria(new Criteria(Column.getColumn(table, "RISK_ID"), riskId, QueryConstants.EQUAL));
		query.addSortColumn(new SortColumn(Column.getColumn(table, "PRIORITY"), true));
		ArrayList<Row> rows = new ArrayList<Row>();
		Iterator it = CommonUtil.getPersistence().get(query).getRows(table);
		while (it.hasNext()) {
			rows.add((Row) it.next());
		}
		return rows;
	}

	/** details.reportInputs: the risk's inputs, each with name, displayName, componentId and isMultiple. */
	public static void fillReportInputs(Long riskId, JSONObject details, AdventNetResourceBundle rb) {
		JSONArray inputs = new JSONArray();
		try {
			for (Row row : getInputDefinitions(riskId)) {
				JSONObject input = new JSONObject();
				input.put("name", row.get("INPUT_NAME"));
				// DISPLAY_NAME is a resource key translated through the bundle; when it is null
				// the raw INPUT_NAME is shown.
				input.put("displayName", row.get("DISPLAY_NAME") == null ? row.get("INPUT_NAME") : rb.getString((String) row.get("DISPLAY_NAME")));
				input.put("componentId", row.get("COMPONENT_ID"));
				// A null IS_MULTIPLE counts as false.
				input.put("isMultiple", Boolean.TRUE.equals(row.get("IS_MULTIPLE")));
				inputs.put(input);
			}
		} catch (Exception e) {
			riskreportLogger.log(Level.WARNING, "Cannot read the inputs of risk " + riskId, e);
		}
		details.put("reportInputs", inputs);
	}

	/** details.selectedValues: each input's default value, by name. */
	public static void fillSelectedValues(Long riskId, JSONObject details, AdventNetResourceBundle rb) {
		JSONObject values = new JSONObject();
		try {
			for (Row row : getInputDefinitions(riskId)) {
				// A null default is put as "", so each input gets a key (org.json drops a key put
				// with null).
				values.put((String) row.get("INPUT_NAME"), row.get("DEFAULT_VALUE") == null ? "" : row.get("DEFAULT_VALUE"));
			}
		} catch (Exception e) {
			riskreportLogger.log(Level.WARNING, "Cannot read the inputs of risk " + riskId, e);
		}
		details.put("selectedValues", values);
	}

	/**
	 * A null list gives an empty array.
	 */
	public static JSONArray getAdmpInputJSONArray(ArrayList<AdmpInput> inputs) {
		JSONArray array = new JSONArray();
		if (inputs != null) {
			for (AdmpInput input : inputs) {
				array.put(input.serializeToJsonObject());
			}
		}
		return array;
	}

	/**
	 * Matches saved rows on risk, domain, technician and tab; a null tab stands for
	 * "active_directory", the same default saveReportInputConfig writes, so rows saved without a
	 * tab are found again.
	 */
	private static Criteria getSavedCriteria(Long riskId, String domainName, Long loginId, String tabId) {
		String table = RiskAssessmentConstants.RISK_REPORT_INPUTS_TABLE;
		Criteria criteria = new Criteria(Column.getColumn(table, "RISK_ID"), riskId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn(table, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
		criteria = criteria.and(new Criteria(Column.getColumn(table, "LOGIN_ID"), loginId, QueryConstants.EQUAL));
		return criteria.and(new Criteria(Column.getColumn(table, "TAB_ID"), tabId == null ? "active_directory" : tabId, QueryConstants.EQUAL));
	}

	/**
	 * The inputs the report runs with: the values the technician saved for the risk, domain and
	 * tab, else the defaults of the risk's inputs.
	 */
	public static ArrayList<AdmpInput> getReportInputsList(Long riskId, String domainName, Integer reportId, Long loginId, String tabId) {
		ArrayList<AdmpInput> inputs = new ArrayList<AdmpInput>();
		try {
			String table = RiskAssessmentConstants.RISK_REPORT_INPUTS_TABLE;
			String multiTable = RiskAssessmentConstants.RISK_REPORT_MULTI_INPUTS_TABLE;
			// Each saved row becomes one input; its name is read from the INPUT_PROPERTIES column,
			// where saveReportInputConfig stores it.
			Iterator it = CommonUtil.getPersistence().get(table, getSavedCriteria(riskId, domainName, loginId, tabId)).getRows(table);
			while (it.hasNext()) {
				Row row = (Row) it.next();
				AdmpInput input = new AdmpInput((String) row.get("INPUT_PROPERTIES"), (String) row.get("INPUT_VALUE"), Boolean.TRUE.equals(row.get("IS_MULTIPLE")));
				if (input.getIsMultiple()) {
					ArrayList<FcOption> options = new ArrayList<FcOption>();
					// The options of a multi-valued input are the rows of the multi-input table
					// that carry this saved row's INPUT_ID.
					Iterator values = CommonUtil.getPersistence().get(multiTable, new Criteria(Column.getColumn(multiTable, "INPUT_ID"), row.get("INPUT_ID"), QueryConstants.EQUAL)).getRows(multiTable);
					while (values.hasNext()) {
						Row value = (Row) values.next();
						options.add(new FcOption((String) value.get("OPTION_VALUE"), (String) value.get("OPTION_LABEL")));
					}
					input.setMultipleInput(options);
				}
				inputs.add(input);
			}
			// The defaults are used only when the technician has no saved row at all for this
			// risk, domain and tab; a single saved value hides every default.
			if (inputs.isEmpty()) {
				for (Row row : getInputDefinitions(riskId)) {
					inputs.add(new AdmpInput((String) row.get("INPUT_NAME"), row.get("DEFAULT_VALUE") == null ? "" : (String) row.get("DEFAULT_VALUE"), Boolean.TRUE.equals(row.get("IS_MULTIPLE"))));
				}
			}
		} catch (Exception e) {
			riskreportLogger.log(Level.WARNING, "Cannot read the inputs of risk " + riskId, e);
		}
		return inputs;
	}

	/** Replaces the technician's saved values of the risk's inputs for the domain and tab. */
	public static void saveReportInputConfig(JSONArray fieldValues, Integer riskId, String domainName, Integer reportId, Long loginId, String tabId) throws Exception {
		Long risk = Long.valueOf(riskId);
		// Old values are deleted first so the new set replaces rather than adds to them. Each
		// input is added by its own call, so an exception part way leaves the inputs added so far,
		// with the old ones already gone.
		CommonUtil.getPersistence().delete(getSavedCriteria(risk, domainName, loginId, tabId));
		for (int i = 0; i < fieldValues.length(); i++) {
			AdmpInput input = new AdmpInput(fieldValues.getJSONObject(i));
			Row row = new Row(RiskAssessmentConstants.RISK_REPORT_INPUTS_TABLE);
			row.set("RISK_ID", risk);
			row.set("DOMAIN_NAME", domainName);
			row.set("LOGIN_ID", loginId);
			row.set("TAB_ID", tabId == null ? "active_directory" : tabId);
			row.set("INPUT_PROPERTIES", input.getName());
			row.set("INPUT_VALUE", input.getValue());
			row.set("IS_MULTIPLE", input.getIsMultiple());
			// Fills the generated columns, INPUT_ID among them, before the add, so the option rows
			// below can carry the id.
			com.adventnet.persistence.DataAccess.generateValues(row);
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			dataObject.addRow(row);
			CommonUtil.getPersistence().add(dataObject);
			if (input.getIsMultiple()) {
				DataObject values = CommonUtil.getPersistence().constructDataObject();
				for (FcOption option : input.getMultipleInput()) {
					Row value = new Row(RiskAssessmentConstants.RISK_REPORT_MULTI_INPUTS_TABLE);
					value.set("INPUT_ID", row.get("INPUT_ID"));
					value.set("OPTION_VALUE", option.getValue());
					value.set("OPTION_LABEL", option.getLabel());
					values.addRow(value);
				}
				// A multi-valued input with no options adds no option rows.
				if (!values.isEmpty()) {
					CommonUtil.getPersistence().add(values);
				}
			}
		}
	}

	/**
	 * details gets the technician's latest result of the risk in the domain (or, on the
	 * Microsoft 365 tab, the tenant): generationId, riskyObjects, totalObjects, percentage,
	 * riskLevel, statusMessage, and isResultAvailable.
	 */
	public static void getRiskResultsBasedOnRiskId(Long riskId, String domainName, JSONObject details, Long loginId, String tabId) {
		try {
			// The Microsoft 365 tab (tab id "microsoft_365", any case) reads the tenant results
			// keyed by WAAD_DOMAIN_ID, looked up from domainName as a tenant name; every other
			// tab, null included, reads the domain results by DOMAIN_NAME.
			boolean isM365 = "microsoft_365".equalsIgnoreCase(tabId);
			String table = isM365 ? RiskAssessmentConstants.O365_RISK_RESULTS_TABLE : RiskAssessmentConstants.RISK_RESULTS_TABLE;
			Criteria criteria = new Criteria(Column.getColumn(table, "RISK_ID"), riskId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn(table, "LOGIN_ID"), loginId, QueryConstants.EQUAL));
			criteria = isM365 ? criteria.and(new Criteria(Column.getColumn(table, "WAAD_DOMAIN_ID"), RiskReportUtil.getWaadDomainId(domainName), QueryConstants.EQUAL))
					: criteria.and(new Criteria(Column.getColumn(table, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
			DataObject dataObject = CommonUtil.getPersistence().get(table, criteria);
			// Without a stored result only isResultAvailable is set; the other keys stay absent.
			if (dataObject.isEmpty()) {
				details.put("isResultAvailable", false);
				return;
			}
			// updateRiskResults keeps one row per risk, technician and domain or tenant, so the
			// first row is the latest result.
			Row row = dataObject.getFirstRow(table);
			if (row.get("GENERATION_ID") != null) {
				details.put("generationId", row.get("GENERATION_ID"));
			}
			details.put("riskyObjects", row.get("RISKY_OBJECTS"));
			details.put("totalObjects", row.get("TOTAL_OBJECTS"));
			details.put("percentage", row.get("PERCENTAGE"));
			details.put("riskLevel", row.get("RISK_LEVEL"));
			details.put("statusMessage", row.get("STATUS_MESSAGE"));
			// A result counts as available only when it has more than zero risky objects; a row
			// with 0 or null risky objects still fills the other keys but sets false.
			details.put("isResultAvailable", row.get("RISKY_OBJECTS") != null && ((Number) row.get("RISKY_OBJECTS")).longValue() > 0);
		} catch (Exception e) {
			riskreportLogger.log(Level.WARNING, "Cannot read the result of risk " + riskId, e);
		}
	}

	/**
	 * The number of objects the risk is measured against in the domain: the synced objects of its
	 * affected type (users, computers, groups, GPOs, service accounts), or for a misconfiguration
	 * risk the misconfigurations it checks.
	 */
	public static Long getTotalObjectsOfRiskCategory(RiskReport report, Long subCategoryId, String domainName, Long riskId, Long loginId, ADMPAuthObject authObject) {
		try {
			// For the misconfiguration sub-category the total is the number of misconfigurations
			// the risk checks, not a count of directory objects.
			if (RiskAssessmentConstants.MISCONFIGURATION_RISK_SUB_CATAGORY_ID.equals(subCategoryId)) {
				return (long) RiskReportUtil.getMisconfigurationList(riskId).size();
			}
			// The type is matched by substring, lower case, in this order. For example "Servers"
			// contains "server" and counts computers; a null type counts users.
			String type = report.getAffectedObjType() == null ? "user" : report.getAffectedObjType().toLowerCase();
			String table;
			if (type.contains("computer") || type.contains("server") || type.contains("controller")) {
				table = "ADSMComputerGeneralDetails";
			} else if (type.contains("group")) {
				table = "ADSMGroupGeneralDetails";
			} else if (type.contains("gpo")) {
				table = "ADSMGPODetails";
			} else if (type.contains("service")) {
				table = "ADSMServiceAccountGeneralDetails";
			} else {
				table = "ADSMUserGeneralDetails";
			}
			return (long) CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false)).size(table);
		} catch (Exception e) {
			riskreportLogger.log(Level.WARNING, "Cannot count the objects of risk " + riskId, e);
		}
		// Any failure gives 0.
		return 0L;
	}
}
