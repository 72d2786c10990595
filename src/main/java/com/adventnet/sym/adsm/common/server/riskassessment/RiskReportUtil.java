/*
 * Reads risk definitions and stores and scores per-technician risk results. getRiskCategoryList
 * and getRiskReport build RiskReport objects from the definition tables. After a run,
 * calculatePercentageAndRiskLevel sets the report's level from the risk's thresholds, and
 * updateRiskResults stores the result per technician. For a domain it also records a new risk
 * score that getRiskScore computes from the stored results. The dashboard methods read those
 * stored rows back with the risk levels, whose id order getRiskLevels keeps. Most methods log
 * errors and return empty or partial values instead of throwing.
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
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.LicenseUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The risk definitions (ADSMRiskCategory, ADSMRiskSubCategory, ADSMRisk), their results per
 * technician (ADSMRiskResults for a domain, ADSMO365RiskResults for a Microsoft 365 tenant), the
 * risk levels a result's percentage of risky objects falls in (ADSMRiskLevel,
 * ADSMRiskThresholdSettings), the risk score built from them, and the licence of the risk
 * assessment add-on.
 */
public class RiskReportUtil {

	private static Logger riskreportLogger = Logger.getLogger("RiskReportLogger");

	/** The licence's RiskAndCompliance add-on carries the risk assessment property. */
	private static final String ADDON = "RiskAndCompliance";

	// ---------------------------------------------------------------- licence

	public static boolean isRALicensed() {
		// Licensed when the module is licensed, when a Professional licence has the add-on
		// property absent or "false", or when the SyM parameter ADMP_LIMITED_FEATURE_UPDATE parses
		// as true (a missing parameter parses as false).
		return LicenseMgr.getInstance().isModuleLicensed(LicenseUtil.RISK_ASSESSEMENT) || isRAComplimentary() || isLimitedRisk()
				|| Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("ADMP_LIMITED_FEATURE_UPDATE"));
	}

	/** A Professional licence without the add-on's property comes with the assessment. */
	public static boolean isRAComplimentary() {
		String property = LicenseMgr.getInstance().getAddonLicenseProperty(ADDON, LicenseUtil.RISK_ASSESSEMENT);
		return LicenseMgr.getInstance().isProfessionalLicense() && property == null;
	}

	/** A Professional licence whose add-on property is absent or "false" has the limited set of risks. */
	public static boolean isLimitedRisk() {
		String property = LicenseMgr.getInstance().getAddonLicenseProperty(ADDON, LicenseUtil.RISK_ASSESSEMENT);
		// The "false" comparison ignores case.
		return LicenseMgr.getInstance().isProfessionalLicense() && (property == null || property.equalsIgnoreCase("false"));
	}

	// ---------------------------------------------------------------- definitions

	private static Hashtable getRiskHashtable(Row risk) {
		// Keys are left out for null columns, so a reader gets null from get for them.
		Hashtable details = new Hashtable();
		put(details, "riskId", risk.get("RISK_ID"));
		put(details, "riskSubCategoryId", risk.get("SUB_CATEGORY_ID"));
		put(details, "riskName", risk.get("RISK_NAME"));
		put(details, "riskDesc", risk.get("RISK_DESC"));
		put(details, "priority", risk.get("PRIORITY"));
		put(details, "reportId", risk.get("REPORT_ID"));
		put(details, "isCustomReport", risk.get("IS_CUSTOM_REPORT"));
		put(details, "riskLevel", risk.get("RISK_LEVEL"));
		put(details, "affectedObjType", risk.get("AFFECTED_OBJ_TYPE"));
		put(details, "riskStatus", risk.get("RISK_STATUS"));
		return details;
	}

	private static void put(Hashtable table, String key, Object value) {
		// Hashtable rejects null values with a NullPointerException, so nulls are skipped.
		if (value != null) {
			table.put(key, value);
		}
	}

	/** The risk's definition: riskId, riskName, riskDesc, riskLevel, affectedObjType, reportId, ... */
	public static Hashtable getRiskDetails(Long riskId) {
		// With no row, or on an error, an empty Hashtable is returned, and getRiskReport then sets
		// up a report from no details.
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(RiskAssessmentConstants.RISK_TABLE, new Criteria(Column.getColumn(RiskAssessmentConstants.RISK_TABLE, "RISK_ID"), riskId, QueryConstants.EQUAL));
			if (!dataObject.isEmpty()) {
				return getRiskHashtable(dataObject.getFirstRow(RiskAssessmentConstants.RISK_TABLE));
			}
		} catch (Exception e) {
			riskreportLogger.log(Level.WARNING, "Cannot read the risk " + riskId, e);
		}
		return new Hashtable();
	}

	/** The risk, set up for the domain (or tenant), the technician and the tab. */
	public static RiskReport getRiskReport(Long riskId, String domainName, Long loginId, String tabId) {
		// init takes the definition first; initOtherDetails then adds the domain, technician and
		// tab, with a null tab standing for "active_directory".
		RiskReport report = new RiskReport();
		report.init(getRiskDetails(riskId));
		report.initOtherDetails(domainName, loginId, tabId == null ? "active_directory" : tabId);
		return report;
	}

	/**
	 * The categories of the application (1 Active Directory, 3 Microsoft 365) in priority order,
	 * each with its risks in sub-category and risk priority order.
	 */
	public static List<RiskCategory> getRiskCategoryList(int iamAppId) {
		ArrayList<RiskCategory> categories = new ArrayList<RiskCategory>();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable(RiskAssessmentConstants.RISK_CATEGORY_TABLE));
			query.addSelectColumn(Column.getColumn(RiskAssessmentConstants.RISK_CATEGORY_TABLE, "*"));
			query.setCriteria(new Criteria(Column.getColumn(RiskAssessmentConstants.RISK_CATEGORY_TABLE, "IAM_APP_ID"), iamAppId, QueryConstants.EQUAL));
			query.addSortColumn(new SortColumn(Column.getColumn(RiskAssessmentConstants.RISK_CATEGORY_TABLE, "PRIORITY"), true));
			Iterator it = CommonUtil.getPersistence().get(query).getRows(RiskAssessmentConstants.RISK_CATEGORY_TABLE);
			while (it.hasNext()) {
				Row row = (Row) it.next();
				Long categoryId = (Long) row.get("CATEGORY_ID");
				RiskCategory category = new RiskCategory(categoryId, (String) row.get("CATEGORY_NAME"));
				// These reports hold only the definition; no domain, technician or tab is set on
				// them.
				for (Row risk : getRisksOfCategory(categoryId)) {
					RiskReport report = new RiskReport();
					report.init(getRiskHashtable(risk));
					category.getRiskReports().add(report);
				}
				categories.add(category);
			}
		} catch (Exception e) {
			// On an error the categories read before it are still returned.
			riskreportLogger.log(Level.WARNING, "Cannot read the risk categories of application " + iamAppId, e);
		}
		return categories;
	}

	/**
	 * Risks of all the category's sub-categories, ordered by sub-category PRIORITY and then by
	 * risk PRIORITY within each; it queries once per sub-category.
	 */
	private static ArrayList<Row> getRisksOfCategory(Long categoryId) throws Exception {
		ArrayList<Row> risks = new ArrayList<Row>();
		String subTable = RiskAssessmentConstants.RISK_SUB_CATEGORY_TABLE;
		SelectQuery query = new SelectQueryImpl(Table.getTable(subTable));
		query.addSelectColumn(Column.getColumn(subTable, "*"));
		query.setCriteria(new Criteria(Column.getColumn(subTable, "CATEGORY_ID"), categoryId, QueryConstants.EQUAL));
		query.addSortColumn(new SortColumn(Column.getColumn(subTable, "PRIORITY"), true));
		Iterator subs = CommonUtil.getPersistence().get(query).getRows(subTable);
		while (subs.hasNext()) {
			Long subCategoryId = (Long) ((Row) subs.next()).get("SUB_CATEGORY_ID");
			SelectQuery riskQuery = new SelectQueryImpl(Table.getTable(RiskAssessmentConstants.RISK_TABLE));
			riskQuery.addSelectColumn(Column.getColumn(RiskAssessmentConstants.RISK_TABLE, "*"));
			riskQuery.setCriteria(new Criteria(Column.getColumn(RiskAssessmentConstants.RISK_TABLE, "SUB_CATEGORY_ID"), subCategoryId, QueryConstants.EQUAL));
			riskQuery.addSortColumn(new SortColumn(Column.getColumn(RiskAssessmentConstants.RISK_TABLE, "PRIORITY"), true));
			Iterator it = CommonUtil.getPersistence().get(riskQuery).getRows(RiskAssessmentConstants.RISK_TABLE);
			while (it.hasNext()) {
				risks.add((Row) it.next());
			}
		}
		return risks;
	}

	/** The misconfigurations the risk checks. */
	public static List<RiskMisconfiguration> getMisconfigurationList(Long riskId) {
		ArrayList<RiskMisconfiguration> list = new ArrayList<RiskMisconfiguration>();
		try {
			String table = RiskAssessmentConstants.RISK_MISCONFIGURATIONS_TABLE;
			Iterator it = CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, "RISK_ID"), riskId, QueryConstants.EQUAL)).getRows(table);
			while (it.hasNext()) {
				Row row = (Row) it.next();
				list.add(new RiskMisconfiguration((Long) row.get("MISCONFIG_ID"), riskId, (String) row.get("MISCONFIG_NAME")));
			}
		} catch (Exception e) {
			riskreportLogger.log(Level.WARNING, "Cannot read the misconfigurations of risk " + riskId, e);
		}
		return list;
	}

	/**
	 * The report that runs the risk: an instance of the class its ADSMReports row names, when that
	 * class is a RiskReportInterface; null otherwise.
	 */
	public static RiskReportInterface initListener(Integer reportId) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMReports", new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"), reportId, QueryConstants.EQUAL));
			if (!dataObject.isEmpty()) {
				String className = (String) dataObject.getFirstRow("ADSMReports").get("CLASS_NAME");
				if (className != null) {
					// The class is loaded by its trimmed name and built with its no-argument
					// constructor; a class that is not a RiskReportInterface is logged and gives
					// null, as does a report row with no class name, so callers must handle null.
					Object listener = Class.forName(className.trim()).getDeclaredConstructor().newInstance();
					if (listener instanceof RiskReportInterface) {
						return (RiskReportInterface) listener;
					}
					riskreportLogger.log(Level.WARNING, className + " of report " + reportId + " does not run risks");
				}
			}
		} catch (Exception e) {
			riskreportLogger.log(Level.WARNING, "Cannot set up the report " + reportId, e);
		}
		return null;
	}

	/** The Microsoft 365 module's reports that the risk report reads. */
	public static ArrayList<Long> getADMPVsOMPReportMapping(Integer reportId) {
		ArrayList<Long> ids = new ArrayList<Long>();
		try {
			String table = RiskAssessmentConstants.RISK_REPORT_MAPPING_TABLE;
			Iterator it = CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, "REPORT_ID"), reportId, QueryConstants.EQUAL)).getRows(table);
			while (it.hasNext()) {
				ids.add((Long) ((Row) it.next()).get("OMP_REPORT_ID"));
			}
		} catch (Exception e) {
			riskreportLogger.log(Level.WARNING, "Cannot read the reports of " + reportId, e);
		}
		return ids;
	}

	/** The security framework techniques of the risk: framework, code, name and link of each. */
	public static JSONArray getRiskSecurityFrameworkDetails(Long riskId, AdventNetResourceBundle rb) {
		JSONArray techniques = new JSONArray();
		try {
			// Each linked technique costs two lookups. A technique with no row is skipped, and a
			// missing framework row gives an empty framework name.
			Iterator it = CommonUtil.getPersistence().get(RiskAssessmentConstants.RISK_TO_SECURITY_TECHNIQUES_TABLE, new Criteria(Column.getColumn(RiskAssessmentConstants.RISK_TO_SECURITY_TECHNIQUES_TABLE, "RISK_ID"), riskId, QueryConstants.EQUAL)).getRows(RiskAssessmentConstants.RISK_TO_SECURITY_TECHNIQUES_TABLE);
			while (it.hasNext()) {
				Long techniqueId = (Long) ((Row) it.next()).get("TECHNIQUE_ID");
				DataObject technique = CommonUtil.getPersistence().get(RiskAssessmentConstants.RISK_SECURITY_TECHNIQUES_TABLE, new Criteria(Column.getColumn(RiskAssessmentConstants.RISK_SECURITY_TECHNIQUES_TABLE, "TECHNIQUE_ID"), techniqueId, QueryConstants.EQUAL));
				if (technique.isEmpty()) {
					continue;
				}
				Row row = technique.getFirstRow(RiskAssessmentConstants.RISK_SECURITY_TECHNIQUES_TABLE);
				DataObject framework = CommonUtil.getPersistence().get(RiskAssessmentConstants.RISK_SECURITY_FRAMEWORK_TABLE, new Criteria(Column.getColumn(RiskAssessmentConstants.RISK_SECURITY_FRAMEWORK_TABLE, "FRAMEWORK_ID"), row.get("FRAMEWORK_ID"), QueryConstants.EQUAL));
				JSONObject entry = new JSONObject();
				entry.put("framework", framework.isEmpty() ? "" : rb.getString((String) framework.getFirstRow(RiskAssessmentConstants.RISK_SECURITY_FRAMEWORK_TABLE).get("FRAMEWORK_NAME")));
				entry.put("code", row.get("TECHNIQUE_CODE"));
				entry.put("name", rb.getString((String) row.get("TECHNIQUE_NAME")));
				entry.put("url", row.get("URL"));
				techniques.put(entry);
			}
		} catch (Exception e) {
			riskreportLogger.log(Level.WARNING, "Cannot read the security frameworks of risk " + riskId, e);
		}
		return techniques;
	}

	/** Each misconfiguration of the risk with whether the run found it. */
	public static JSONArray getRiskMisconfigurationResultDetails(Long riskId, Long generationId) {
		JSONArray result = new JSONArray();
		try {
			String table = RiskAssessmentConstants.RISK_MISCONFIGURATIONS_TABLE;
			String statusTable = RiskAssessmentConstants.RISK_MISCONFIG_STATUS_RESULTS_TABLE;
			Iterator it = CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, "RISK_ID"), riskId, QueryConstants.EQUAL)).getRows(table);
			while (it.hasNext()) {
				Row misconfig = (Row) it.next();
				JSONObject entry = new JSONObject();
				entry.put("misconfigId", misconfig.get("MISCONFIG_ID"));
				entry.put("name", misconfig.get("MISCONFIG_NAME"));
				entry.put("description", misconfig.get("DESCRIPTION"));
				// The status is looked up for the given run; isMisconfigured and details are set
				// only when that run stored a status for the misconfiguration.
				Criteria criteria = new Criteria(Column.getColumn(statusTable, "GENERATION_ID"), generationId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn(statusTable, "MISCONFIG_ID"), misconfig.get("MISCONFIG_ID"), QueryConstants.EQUAL));
				DataObject status = CommonUtil.getPersistence().get(statusTable, criteria);
				if (!status.isEmpty()) {
					Row row = status.getFirstRow(statusTable);
					entry.put("isMisconfigured", Boolean.TRUE.equals(row.get("IS_MISCONFIGURED")));
					entry.put("details", row.get("DETAILS"));
				}
				result.put(entry);
			}
		} catch (Exception e) {
			riskreportLogger.log(Level.WARNING, "Cannot read the misconfigurations of risk " + riskId, e);
		}
		return result;
	}

	// ---------------------------------------------------------------- results

	/** The levels, by id: name (a resource key), image and weight. */
	private static LinkedHashMap<Integer, Row> getRiskLevels() throws Exception {
		// Levels ordered by RISK_LEVEL_ID ascending; the LinkedHashMap keeps that order, which
		// getRiskReportScoreChartConfig relies on when it picks a level by position.
		LinkedHashMap<Integer, Row> levels = new LinkedHashMap<Integer, Row>();
		SelectQuery query = new SelectQueryImpl(Table.getTable(RiskAssessmentConstants.RISK_LEVEL_TABLE));
		query.addSelectColumn(Column.getColumn(RiskAssessmentConstants.RISK_LEVEL_TABLE, "*"));
		query.addSortColumn(new SortColumn(Column.getColumn(RiskAssessmentConstants.RISK_LEVEL_TABLE, "RISK_LEVEL_ID"), true));
		Iterator it = CommonUtil.getPersistence().get(query).getRows(RiskAssessmentConstants.RISK_LEVEL_TABLE);
		while (it.hasNext()) {
			Row row = (Row) it.next();
			levels.put((Integer) row.get("RISK_LEVEL_ID"), row);
		}
		return levels;
	}

	/**
	 * The percentage of risky objects of the report's result (0 without objects), and its level:
	 * the most severe level whose threshold of the risk (ADSMRiskThresholdSettings) the percentage
	 * reaches; without thresholds the risk keeps its own level. The level is set on the report.
	 */
	public static Float calculatePercentageAndRiskLevel(RiskReport report) {
		// A null count is taken as 0.
		long total = report.getTotalObjects() == null ? 0 : report.getTotalObjects();
		long risky = report.getRiskyObjects() == null ? 0 : report.getRiskyObjects();
		// For example 3 risky of 12 gives 25.0; a total of 0 gives 0, and the result is capped at
		// 100 when risky exceeds total.
		float percentage = total <= 0 ? 0f : Math.min(100f, risky * 100f / total);
		try {
			String table = RiskAssessmentConstants.RISK_THRESHOLD_SETTINGS_TABLE;
			Iterator it = CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, "RISK_ID"), report.getRiskId(), QueryConstants.EQUAL)).getRows(table);
			Integer levelId = null;
			while (it.hasNext()) {
				Row row = (Row) it.next();
				Integer id = (Integer) row.get("RISK_LEVEL_ID");
				// Of the thresholds reached, the highest level id wins. For example, with level 2
				// from 10 and level 3 from 50, a 25.0 percentage gives level 2. With no risky
				// objects no threshold applies and the report keeps its level.
				if (percentage >= ((Number) row.get("MIN_PERCENTAGE")).floatValue() && risky > 0 && (levelId == null || id > levelId)) {
					levelId = id;
				}
			}
			if (levelId != null) {
				report.setRiskLevel((String) getRiskLevels().get(levelId).get("RISK_LEVEL_NAME"));
			}
		} catch (Exception e) {
			riskreportLogger.log(Level.WARNING, "Cannot read the thresholds of risk " + report.getRiskId(), e);
		}
		return percentage;
	}

	/**
	 * Stores the report's result for each technician: the latest result of the risk in the domain
	 * (or the tenant, for a report with a Microsoft 365 domain id) is replaced, and the technician's
	 * risk score of the domain is added to its history.
	 */
	public static void updateRiskResults(RiskReport report, HashSet<Long> loginIds) {
		// The result goes to the tenant table exactly when the report carries a Microsoft 365
		// domain id.
		boolean isM365 = report.getWAADomainId() != null;
		String table = isM365 ? RiskAssessmentConstants.O365_RISK_RESULTS_TABLE : RiskAssessmentConstants.RISK_RESULTS_TABLE;
		for (Long loginId : loginIds) {
			// Each technician has its own try, so a failure for one is logged and the rest are
			// still saved.
			try {
				Criteria criteria = new Criteria(Column.getColumn(table, "RISK_ID"), report.getRiskId(), QueryConstants.EQUAL).and(new Criteria(Column.getColumn(table, "LOGIN_ID"), loginId, QueryConstants.EQUAL));
				criteria = isM365 ? criteria.and(new Criteria(Column.getColumn(table, "WAAD_DOMAIN_ID"), report.getWAADomainId(), QueryConstants.EQUAL))
						: criteria.and(new Criteria(Column.getColumn(table, "DOMAIN_NAME"), report.getSelectedDomain(), QueryConstants.EQUAL, false));
				// Deleting before adding keeps one row per risk, technician and domain or tenant,
				// which readers take as the latest result.
				CommonUtil.getPersistence().delete(criteria);
				Row row = new Row(table);
				row.set("RISK_ID", report.getRiskId());
				row.set("LOGIN_ID", loginId);
				if (isM365) {
					row.set("WAAD_DOMAIN_ID", report.getWAADomainId());
				} else {
					row.set("DOMAIN_NAME", report.getSelectedDomain());
				}
				row.set("GENERATION_ID", report.getGenerationId());
				row.set("RISK_LEVEL", report.getRiskLevel());
				row.set("RISKY_OBJECTS", report.getRiskyObjects());
				row.set("TOTAL_OBJECTS", report.getTotalObjects());
				row.set("PERCENTAGE", report.getPercentage());
				row.set("STATUS_MESSAGE", report.getErrorMessage());
				row.set("UPDATED_TIME", System.currentTimeMillis());
				DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
				dataObject.addRow(row);
				CommonUtil.getPersistence().add(dataObject);
				// Domain results only. The score is computed after the new row is added, so it
				// already includes this result; app id 1 makes getResults read the domain table.
				if (!isM365) {
					Row history = new Row(RiskAssessmentConstants.ADSM_RISK_SCORE_HISTORY);
					history.set("LOGIN_ID", loginId);
					history.set("DOMAIN_NAME", report.getSelectedDomain());
					history.set("RISK_SCORE", getRiskScore(loginId, report.getSelectedDomain(), 1));
					history.set("UPDATED_TIME", System.currentTimeMillis());
					DataObject historyObject = CommonUtil.getPersistence().constructDataObject();
					historyObject.addRow(history);
					CommonUtil.getPersistence().add(historyObject);
				}
			} catch (Exception e) {
				riskreportLogger.log(Level.WARNING, "Cannot save the result of risk " + report.getRiskId() + " for " + loginId, e);
			}
		}
	}

	/** The technician's latest results in the domain (Active Directory) or the tenant (Microsoft 365). */
	private static ArrayList<Row> getResults(Long loginId, String domainName, Integer iamAppId) throws Exception {
		ArrayList<Row> results = new ArrayList<Row>();
		// Only app id 3 reads the tenant table; null or any other id reads the domain table.
		boolean isM365 = iamAppId != null && iamAppId == 3;
		String table = isM365 ? RiskAssessmentConstants.O365_RISK_RESULTS_TABLE : RiskAssessmentConstants.RISK_RESULTS_TABLE;
		Criteria criteria = new Criteria(Column.getColumn(table, "LOGIN_ID"), loginId, QueryConstants.EQUAL);
		if (isM365) {
			// The tenant is matched by the id looked up from the name; an unknown tenant gives a
			// null id.
			criteria = criteria.and(new Criteria(Column.getColumn(table, "WAAD_DOMAIN_ID"), getWaadDomainId(domainName), QueryConstants.EQUAL));
		} else {
			criteria = criteria.and(new Criteria(Column.getColumn(table, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
		}
		Iterator it = CommonUtil.getPersistence().get(table, criteria).getRows(table);
		while (it.hasNext()) {
			results.add((Row) it.next());
		}
		return results;
	}

	/**
	 * The risk score (0 to 100) of the technician's latest results in the domain: the risks'
	 * percentages averaged with their levels' weights; 0 without results.
	 */
	public static Integer getRiskScore(Long loginId, String domainName, Integer iamAppId) {
		try {
			LinkedHashMap<Integer, Row> levels = getRiskLevels();
			HashMap<String, Integer> weights = new HashMap<String, Integer>();
			for (Row level : levels.values()) {
				weights.put((String) level.get("RISK_LEVEL_NAME"), (Integer) level.get("WEIGHT"));
			}
			double weighted = 0;
			double totalWeight = 0;
			// Example: two results at levels weighted 3 and 1 with percentages 40 and 80 give
			// (3*40 + 1*80) / 4 = 50. A level name missing from the table weighs 1, and a null
			// percentage counts as 0.
			for (Row result : getResults(loginId, domainName, iamAppId)) {
				Integer weight = weights.get(result.get("RISK_LEVEL"));
				int w = weight == null ? 1 : weight;
				Number percentage = (Number) result.get("PERCENTAGE");
				weighted += w * (percentage == null ? 0 : percentage.doubleValue());
				totalWeight += w;
			}
			// Math.round rounds half up, so 49.5 becomes 50.
			return totalWeight == 0 ? 0 : (int) Math.round(weighted / totalWeight);
		} catch (Exception e) {
			riskreportLogger.log(Level.WARNING, "Cannot compute the risk score of " + domainName, e);
		}
		return 0;
	}

	/**
	 * The dashboard's results: "ListViewResult" (every risk with its result), "TileViewResult"
	 * (the risks by level), "TileViewLevelImgMapping" (level to image), "RiskLevelIDvsLevelName";
	 * riskLevelsCounts gets the number of risks of each level. riskLevelIdFilter keeps the risks
	 * of one level only.
	 */
	public static HashMap getRiskReportResults(Long loginId, String domainName, JSONObject riskLevelsCounts, Integer riskLevelIdFilter, Integer iamAppId, AdventNetResourceBundle rb) {
		HashMap results = new HashMap();
		JSONArray listView = new JSONArray();
		JSONObject tileView = new JSONObject();
		JSONObject levelImages = new JSONObject();
		JSONObject levelNames = new JSONObject();
		try {
			LinkedHashMap<Integer, Row> levels = getRiskLevels();
			HashMap<String, Integer> levelIds = new HashMap<String, Integer>();
			for (Map.Entry<Integer, Row> level : levels.entrySet()) {
				String name = (String) level.getValue().get("RISK_LEVEL_NAME");
				levelIds.put(name, level.getKey());
				levelNames.put(String.valueOf(level.getKey()), rb.getString(name));
				levelImages.put(String.valueOf(level.getKey()), level.getValue().get("LEVEL_IMAGE"));
				// Every level starts with a count of 0 and an empty tile list, so each level key
				// exists even when no risk has it.
				riskLevelsCounts.put(String.valueOf(level.getKey()), 0);
				tileView.put(String.valueOf(level.getKey()), new JSONArray());
			}
			for (Row result : getResults(loginId, domainName, iamAppId)) {
				Hashtable risk = getRiskDetails((Long) result.get("RISK_ID"));
				// Results store the level by name, which is mapped back to its id here; an unknown
				// name gives null.
				Integer levelId = levelIds.get(result.get("RISK_LEVEL"));
				if (levelId != null) {
					// Counting comes before the filter, so the counts cover every level even when
					// only one level is listed.
					riskLevelsCounts.put(String.valueOf(levelId), riskLevelsCounts.getInt(String.valueOf(levelId)) + 1);
				}
				// With a filter set, a result of unknown level never passes.
				if (riskLevelIdFilter != null && !riskLevelIdFilter.equals(levelId)) {
					continue;
				}
				JSONObject entry = new JSONObject();
				entry.put("riskId", result.get("RISK_ID"));
				entry.put("riskName", rb.getString(String.valueOf(risk.get("riskName"))));
				entry.put("reportId", risk.get("reportId"));
				entry.put("riskLevelId", levelId);
				entry.put("riskyObjects", result.get("RISKY_OBJECTS"));
				entry.put("totalObjects", result.get("TOTAL_OBJECTS"));
				entry.put("percentage", result.get("PERCENTAGE"));
				entry.put("generationId", result.get("GENERATION_ID"));
				entry.put("statusMessage", result.get("STATUS_MESSAGE"));
				listView.put(entry);
				// A result of unknown level appears in the list view but in no tile.
				if (levelId != null) {
					tileView.getJSONArray(String.valueOf(levelId)).put(entry);
				}
			}
		} catch (Exception e) {
			riskreportLogger.log(Level.WARNING, "Cannot read the risk results of " + domainName, e);
		}
		// On an error the maps hold what was built before it.
		results.put("ListViewResult", listView);
		results.put("TileViewResult", tileView);
		results.put("TileViewLevelImgMapping", levelImages);
		results.put("RiskLevelIDvsLevelName", levelNames);
		return results;
	}

	/** The risk score gauge: the score out of 100 and the level it falls in. */
	public static JSONObject getRiskReportScoreChartConfig(Long loginId, String domainName, Integer iamAppId, AdventNetResourceBundle rb) {
		JSONObject config = new JSONObject();
		Integer score = getRiskScore(loginId, domainName, iamAppId);
		config.put("riskScore", score);
		config.put("maxScore", 100);
		try {
			LinkedHashMap<Integer, Row> levels = getRiskLevels();
			if (!levels.isEmpty()) {
				// The score picks a level by position in id order. For example, with 4 levels a
				// score of 50 gives 50*4/101 = 1, the second level; 100 gives 3, the last; 0 gives
				// the first.
				int index = Math.min(levels.size() - 1, score * levels.size() / 101);
				Row level = new ArrayList<Row>(levels.values()).get(index);
				config.put("severity", rb.getString((String) level.get("RISK_LEVEL_NAME")));
				config.put("severityImage", level.get("LEVEL_IMAGE"));
			}
		} catch (Exception e) {
			riskreportLogger.log(Level.WARNING, "Cannot read the risk levels", e);
		}
		return config;
	}

	/** The id of the Microsoft 365 tenant (ADSMWAADDomainConfiguration), or null. */
	static Long getWaadDomainId(String tenant) {
		// Read from DomainInfoCache; null when the cache has no properties for the tenant name.
		java.util.Properties props = com.adventnet.sym.adsm.common.server.DomainInfoCache.getInstance().getWAADDomainProperties(tenant);
		return props == null ? null : (Long) props.get("WAAD_DOMAIN_ID");
	}
}
