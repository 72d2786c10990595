package com.adventnet.sym.adsm.common.webclient.reports.riskassessment;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.riskassessment.O365RiskReportUtil;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskAssessmentConstants;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskCategory;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskReport;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskReportInterface;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskReportUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.reports.advanced.AdvancedReportsUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;

/**
 * Runs the risk assessment. A run is keyed "<domain>_<loginId>" (scheduled runs "Scheduler"):
 * while it runs the key is in the assessment hash, and the thread status hash holds, under the
 * same key, the state of each risk sub-category ("processing" or "completed") and whether the
 * run is of Microsoft 365 risks. Each risk first refreshes the data it draws on (privileged
 * members, group member counts or a domain sync), then runs its report and records its result.
 */
public class RiskReportHandler {

	private static Logger riskreportLogger = Logger.getLogger("RiskReportLogger");

	public static final String PROCESSING = "processing";
	public static final String COMPLETED = "completed";
	public static final String SCHEDULER_KEY = "Scheduler";

	private static RiskReportHandler instance = null;

	/** Run key to the time the run started. */
	private static final ConcurrentHashMap<String, Long> riskAssessmentHash = new ConcurrentHashMap<>();

	/** Run key to its status: "subCategories" (sub-category id to state) and "isM365". */
	private static final ConcurrentHashMap<String, Map<String, Object>> riskCategoryThreadStatusHash = new ConcurrentHashMap<>();

	public static synchronized RiskReportHandler getInstance() {
		if (instance == null) {
			instance = new RiskReportHandler();
		}
		return instance;
	}

	public static ConcurrentHashMap<String, Long> getRiskAssessmentHash() {
		return riskAssessmentHash;
	}

	public static ConcurrentHashMap<String, Map<String, Object>> getRiskCategoryThreadStatusHash() {
		return riskCategoryThreadStatusHash;
	}

	/**
	 * The progress of the run under key: "subCategoryGenerationStatus" (the names of the
	 * sub-categories being processed, "" when none), "processingSubCategoryList" (their ids) and
	 * "isM365RiskReportGeneration" (absent when no run has the key).
	 */
	public static HashMap getRiskReportGenerationStatus(String key, AdventNetResourceBundle rb) {
		HashMap<String, Object> status = new HashMap<>();
		JSONArray processing = new JSONArray();
		StringBuilder text = new StringBuilder();
		Map<String, Object> runStatus = riskCategoryThreadStatusHash.get(key);
		if (runStatus != null) {
			Map<Long, String> subCategories = getSubCategories(runStatus);
			synchronized (subCategories) {
				for (Map.Entry<Long, String> entry : subCategories.entrySet()) {
					if (PROCESSING.equals(entry.getValue())) {
						processing.put(entry.getKey());
						text.append(text.length() == 0 ? "" : ", ").append(getSubCategoryName(entry.getKey(), rb));
					}
				}
			}
			status.put("isM365RiskReportGeneration", runStatus.get("isM365"));
		}
		status.put("subCategoryGenerationStatus", text.toString());
		status.put("processingSubCategoryList", processing);
		return status;
	}

	@SuppressWarnings("unchecked")
	private static Map<Long, String> getSubCategories(Map<String, Object> runStatus) {
		return (Map<Long, String>) runStatus.get("subCategories");
	}

	private static String getSubCategoryName(Long subCategoryId, AdventNetResourceBundle rb) {
		try {
			String table = RiskAssessmentConstants.RISK_SUB_CATEGORY_TABLE;
			if (MetaDataUtil.getTableDefinitionByName(table) != null) {
				DataObject dataObject = DataAccess.get(table, new Criteria(Column.getColumn(table, "SUB_CATEGORY_ID"), subCategoryId, QueryConstants.EQUAL));
				if (!dataObject.isEmpty()) {
					String name = (String) dataObject.getFirstRow(table).get("SUB_CATEGORY_NAME");
					return rb == null || name == null ? String.valueOf(name) : rb.getString(name);
				}
			}
		} catch (Exception e) {
			riskreportLogger.log(Level.FINE, "No name for risk sub-category " + subCategoryId, e);
		}
		return String.valueOf(subCategoryId);
	}

	/**
	 * Whether the user of the request may run or view risks of the tab: the risk assessment
	 * right, and for Active Directory also the domain among the user's delegated domains.
	 */
	public static boolean isAuthorizedRiskAction(HttpServletRequest request, String domainName, String selectedTab, Long loginId) {
		try {
			if (!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.AD_SECURITY_RISK_ASSESSMENT)) {
				return false;
			}
			if ("microsoft_365".equalsIgnoreCase(selectedTab)) {
				return true;
			}
			if (domainName == null || domainName.isEmpty()) {
				return false;
			}
			ADMPAuthObject authObject = (ADMPAuthObject) request.getSession().getAttribute("ADMP_AUTH_OBJECT");
			ArrayList domains = HDTDomainHandler.getDomainListForUser(loginId, DelegationUtil.AD_SECURITY_RISK_ASSESSMENT, authObject);
			for (Object domain : domains) {
				if (domainName.equalsIgnoreCase(((Properties) domain).getProperty("DOMAIN_NAME"))) {
					return true;
				}
			}
		} catch (Exception e) {
			riskreportLogger.log(Level.WARNING, "Risk authorization check failed for " + loginId, e);
		}
		return false;
	}

	/**
	 * Starts a run of the categories for the request's domain, tab and user on a thread of its
	 * own; does nothing when that run is already going.
	 */
	public void startRiskAssessment(final ArrayList<RiskCategory> categories, HttpServletRequest request) {
		HttpSession session = request.getSession();
		final Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		final ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
		final String domainName = request.getParameter("domainName");
		final String selectedTab = request.getParameter("selectedTab") == null ? "active_directory" : request.getParameter("selectedTab");
		final AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
		final String key = domainName + "_" + loginId;
		if (riskAssessmentHash.putIfAbsent(key, System.currentTimeMillis()) != null) {
			riskreportLogger.log(Level.INFO, "Risk assessment " + key + " is already running");
			return;
		}
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				runRiskAssessment(categories, domainName, loginId, authObject, selectedTab, rb, key);
			}
		}, "RiskAssessment-" + key);
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * One run on the caller's thread: every enabled risk of the categories, sub-category by
	 * sub-category. The run's keys are removed at the end, whatever happened.
	 */
	public void runRiskAssessment(List<RiskCategory> categories, String domainName, Long loginId, ADMPAuthObject authObject, String selectedTab, AdventNetResourceBundle rb, String key) {
		riskAssessmentHash.putIfAbsent(key, System.currentTimeMillis());
		Map<String, Object> runStatus = new HashMap<>();
		Map<Long, String> subCategories = java.util.Collections.synchronizedMap(new LinkedHashMap<Long, String>());
		boolean isM365 = "microsoft_365".equalsIgnoreCase(selectedTab);
		runStatus.put("subCategories", subCategories);
		runStatus.put("isM365", isM365);
		riskCategoryThreadStatusHash.put(key, runStatus);
		try {
			LinkedHashMap<Long, ArrayList<RiskReport>> bySubCategory = new LinkedHashMap<>();
			for (RiskCategory category : categories) {
				for (RiskReport report : category.getRiskReports()) {
					if (Boolean.TRUE.equals(report.getRiskStatus())) {
						report.initOtherDetails(domainName, loginId, selectedTab);
						bySubCategory.computeIfAbsent(report.getRiskSubCategoryId(), k -> new ArrayList<>()).add(report);
					}
				}
			}
			Set<String> refreshed = new HashSet<>();
			for (Map.Entry<Long, ArrayList<RiskReport>> entry : bySubCategory.entrySet()) {
				subCategories.put(entry.getKey(), PROCESSING);
				try {
					if (isM365) {
						executeO365RiskReports(domainName, entry.getValue(), loginId, authObject, Boolean.FALSE, rb);
					} else {
						runADRiskReports(entry.getKey(), entry.getValue(), domainName, loginId, authObject, rb, refreshed);
					}
				} catch (Exception e) {
					riskreportLogger.log(Level.WARNING, "Risk sub-category " + entry.getKey() + " failed in " + key, e);
				}
				subCategories.put(entry.getKey(), COMPLETED);
			}
		} catch (Exception e) {
			riskreportLogger.log(Level.WARNING, "Risk assessment " + key + " failed", e);
		} finally {
			riskAssessmentHash.remove(key);
			riskCategoryThreadStatusHash.remove(key);
		}
	}

	private void runADRiskReports(Long subCategoryId, ArrayList<RiskReport> reports, String domainName, Long loginId, ADMPAuthObject authObject, AdventNetResourceBundle rb, Set<String> refreshed) {
		if (subCategoryId.equals(RiskAssessmentConstants.MISCONFIGURATION_RISK_SUB_CATAGORY_ID)) {
			executeMisconfigRiskReports(domainName, loginId, authObject, reports, rb);
			updateResults(reports, loginId);
			return;
		}
		for (RiskReport report : reports) {
			Long riskId = report.getRiskId();
			if (subCategoryId.equals(RiskAssessmentConstants.SECURITY_RISK_SUB_CATEGORY_ID) || subCategoryId.equals(RiskAssessmentConstants.ADMINISTRATIVE_USERS_RISK_SUB_CATAGORY_ID)
					|| subCategoryId.equals(RiskAssessmentConstants.NON_ADMINISTRATIVE_USERS_RISK_SUB_CATAGORY_ID) || riskId.equals(RiskAssessmentConstants.LARGE_ADMINISTRATIVE_GROUPS_RISK_ID)
					|| riskId.equals(RiskAssessmentConstants.ADMINISTRATIVE_GROUPS_RISK_ID) || Arrays.asList(RiskAssessmentConstants.MEMBER_OF_PRIVILEGED_RISK_REPORTS).contains(riskId)) {
				generatePrivilegedMembers(null, domainName, report);
			} else if ((riskId.equals(RiskAssessmentConstants.EMPTY_GROUPS_RISK_ID) || riskId.equals(RiskAssessmentConstants.GROUPS_WITH_SINGLE_MEMBER_RISK_ID)) && refreshed.add("groupCounts")) {
				generateGroupCategoryMembersCountReports(new ArrayList<>(Arrays.asList(domainName)));
			} else if (subCategoryId.equals(RiskAssessmentConstants.GPO_RISK_SUB_CATAGORY_ID) && refreshed.add("gpo")) {
				triggerSync(domainName, RiskAssessmentConstants.GPO_RISK_CATAGORY_ID);
			} else if (subCategoryId.equals(RiskAssessmentConstants.SERVICE_ACCOUNT_RISK_SUB_CATEGORY_ID) && refreshed.add("serviceAccounts")) {
				triggerSync(domainName, RiskAssessmentConstants.SERVICE_ACCOUNT_RISK_CATEGORY_ID);
			} else if (riskId.equals(RiskAssessmentConstants.INCONSISTENT_DOMAIN_CONTROLLERS_RISK_ID) && refreshed.add("computers")) {
				triggerSync(domainName, RiskAssessmentConstants.COMPUTER_RISK_CATAGORY_ID);
			}
			if (subCategoryId.equals(RiskAssessmentConstants.SECURITY_RISK_SUB_CATEGORY_ID)) {
				generateSecurityRiskIndicatorsReports(null, domainName, loginId, authObject, rb, report);
			} else {
				getInstance().generateCustomReport(report.getReportId(), loginId, report);
				report.processReportResult(report, report.getListener().getGenerationId(), getRiskObjectsCount(loginId, report), loginId, authObject);
			}
			updateResults(new ArrayList<>(Arrays.asList(report)), loginId);
		}
	}

	private static void updateResults(List<RiskReport> reports, Long loginId) {
		for (RiskReport report : reports) {
			try {
				RiskReportUtil.updateRiskResults(report, new HashSet<Long>(Arrays.asList(loginId)));
			} catch (Exception e) {
				riskreportLogger.log(Level.WARNING, "Could not save the result of risk " + report.getRiskId(), e);
			}
		}
	}

	/**
	 * Runs the risk's report through its listener, on the caller's thread. A failure marks the risk
	 * as failed to run in its domain and keeps the message for the result.
	 */
	public void generateCustomReport(Integer reportId, Long loginId, RiskReport riskReport) {
		try {
			RiskReportInterface listener = riskReport.getListener();
			riskreportLogger.log(Level.INFO, "Generating report " + reportId + " for risk " + riskReport.getRiskName() + " in " + riskReport.getSelectedDomain());
			listener.generateReport(riskReport, loginId);
			riskReport.setGenerationId(listener.getGenerationId());
			riskReport.setFailtoRunStatus(riskReport.getSelectedDomain(), false);
		} catch (Exception e) {
			riskreportLogger.log(Level.WARNING, "Report " + reportId + " of risk " + riskReport.getRiskId() + " failed", e);
			riskReport.setFailtoRunStatus(riskReport.getSelectedDomain(), true);
			riskReport.setErrorMessage(e.getMessage() == null ? e.toString() : e.getMessage());
		}
	}

	/**
	 * Rows of the report's result table that belong to the risk's last generation (for
	 * misconfiguration reports only those that match its filters).
	 */
	public static Integer getRiskObjectsCount(Long loginId, RiskReport riskReport) {
		try {
			Long generationId = riskReport.getListener() == null ? riskReport.getGenerationId() : riskReport.getListener().getGenerationId();
			if (generationId == null) {
				return 0;
			}
			Row reportRow = ReportHandler.getReportDetailsRow(riskReport.getReportId());
			String resultTableName = reportRow == null ? null : (String) reportRow.get("RESULT_TABLE_NAME");
			if (ReportHandler.useTableName(resultTableName)) {
				String generationTable = AdvancedReportsUtil.getResultAvailableForGenerationId(generationId);
				if (generationTable != null) {
					resultTableName = generationTable;
				}
			}
			Criteria criteria = RiskReportResultUtil.getRiskMisconfigIndicatorResultCriteria(riskReport.getReportId(), resultTableName, generationId,
					Arrays.asList(RiskAssessmentConstants.MISCONFIGURATIONS_REPORT_IDS).contains(riskReport.getReportId()) ? riskReport.getRiskId() : null);
			return RiskReportResultUtil.getResultCount(resultTableName, criteria);
		} catch (Exception e) {
			riskreportLogger.log(Level.WARNING, "Could not count the risky objects of risk " + riskReport.getRiskId(), e);
		}
		return 0;
	}

	/** Runs each misconfiguration risk's report and counts the result rows matching its filters. */
	public static void executeMisconfigRiskReports(String domainName, Long loginId, ADMPAuthObject authObject, ArrayList<RiskReport> reports, AdventNetResourceBundle rb) {
		for (RiskReport report : reports) {
			report.setSelectedDomain(domainName);
			getInstance().generateCustomReport(report.getReportId(), loginId, report);
			Integer count = report.getFailtoRunStatus(domainName) ? 0 : getRiskObjectsCount(loginId, report);
			report.processReportResult(report, report.getListener().getGenerationId(), count, loginId, authObject);
		}
	}

	/**
	 * A security risk indicator: the privileged members are refreshed first, since the trustees
	 * the report looks for are checked against them, then the report runs.
	 */
	public static void generateSecurityRiskIndicatorsReports(HashMap<String, String> tempTables, String domainName, Long loginId, ADMPAuthObject authObject, AdventNetResourceBundle rb, RiskReport report) {
		generatePrivilegedMembers(tempTables, domainName, report);
		getInstance().generateCustomReport(report.getReportId(), loginId, report);
		Integer count = report.getFailtoRunStatus(domainName) ? 0 : getRiskObjectsCount(loginId, report);
		report.processReportResult(report, report.getListener().getGenerationId(), count, loginId, authObject);
	}

	/**
	 * The Microsoft 365 risks of the tenant named domainName: each report runs, and the risky
	 * objects are counted over the tenant's Microsoft 365 data. isSingleRisk runs come from the
	 * risk's own screen; the run status is kept only for whole runs.
	 */
	public void executeO365RiskReports(String domainName, ArrayList<RiskReport> reports, Long loginId, ADMPAuthObject authObject, Boolean isSingleRisk, AdventNetResourceBundle rb) {
		Long waadDomainId = null;
		try {
			waadDomainId = O365MgmtHandler.getWaadDomainId(domainName);
		} catch (Exception e) {
			riskreportLogger.log(Level.WARNING, "No Microsoft 365 tenant " + domainName, e);
			return;
		}
		for (RiskReport report : reports) {
			try {
				report.setWAADomainId(waadDomainId);
				report.setSelectedDomain(domainName);
				generateCustomReport(report.getReportId(), loginId, report);
				Integer count = O365RiskReportUtil.getO365ObjectsCount(report.getReportId(), waadDomainId, Boolean.TRUE, null, null, loginId, authObject);
				report.processO365ReportResult(report, count == null ? 0 : count, loginId, authObject);
				RiskReportUtil.updateRiskResults(report, new HashSet<Long>(Arrays.asList(loginId)));
			} catch (Exception e) {
				riskreportLogger.log(Level.WARNING, "Microsoft 365 risk " + report.getRiskId() + " failed", e);
			}
		}
	}

	/** Brings the domain's data of the risk category up to date with a sync of the domain. */
	public static void triggerSync(String domainName, Long riskCategoryId) {
		try {
			riskreportLogger.log(Level.INFO, "Syncing " + domainName + " for risk category " + riskCategoryId);
			DomainHandler.updateDomainDatas(domainName, CommonUtil.ADMIN_LOGIN_ID, new String[] { "SyncBasedData" });
		} catch (Exception e) {
			riskreportLogger.log(Level.WARNING, "Sync of " + domainName + " for risk category " + riskCategoryId + " failed", e);
		}
	}

	/**
	 * Writes the members, nested members included, of the domain's privileged groups (the
	 * built-in groups with well-known SIDs) into a new table "ADSMHighPrivilegeMembers_<n>"
	 * (UNIQUE_ID, FRONTLINK_OBJECT_ID, BACKLINK_OBJECT_ID, BACKLINK_OBJECT_TYPE_ID: member,
	 * privileged group, member, member type) and records its name as the risk's
	 * PRIVILEGE_MEMBER_TEMP_TABLE_NAME input, and in tempTables when given. Returns the table name.
	 */
	public static String generatePrivilegedMembers(HashMap<String, String> tempTables, String domainName, RiskReport report) {
		String tableName = RiskAssessmentConstants.HIGH_PRIVILEGE_MEMBERS_TABLE + "_" + System.nanoTime();
		try {
			createTable(tableName, RiskAssessmentConstants.PRIVILEGE_TEMP_COLUMN_ORDER.split(","), new String[] { "UNIQUE_ID", "FRONTLINK_OBJECT_ID" });
			DataObject rows = new WritableDataObject();
			for (Long groupId : getPrivilegedGroupIds(domainName)) {
				Set<Long> seen = new HashSet<>();
				Deque<Long> pending = new ArrayDeque<>();
				pending.add(groupId);
				while (!pending.isEmpty()) {
					Long current = pending.poll();
					for (Object[] member : getDirectMembers(current)) {
						Long memberId = (Long) member[0];
						if (seen.add(memberId)) {
							Row row = new Row(tableName);
							row.set("UNIQUE_ID", memberId);
							row.set("FRONTLINK_OBJECT_ID", groupId);
							row.set("BACKLINK_OBJECT_ID", memberId);
							row.set("BACKLINK_OBJECT_TYPE_ID", member[1]);
							rows.addRow(row);
							pending.add(memberId);
						}
					}
				}
			}
			if (!rows.isEmpty()) {
				DataAccess.update(rows);
			}
			recordTempTable(RiskAssessmentConstants.PRIVILEGE_MEMBER_TEMP_TABLE_NAME, tableName, domainName, report);
			if (tempTables != null) {
				tempTables.put(RiskAssessmentConstants.PRIVILEGE_MEMBER_TEMP_TABLE_NAME, tableName);
			}
		} catch (Exception e) {
			riskreportLogger.log(Level.WARNING, "Could not gather the privileged members of " + domainName, e);
		}
		return tableName;
	}

	/**
	 * Writes the member count of every group of the domains into a new table
	 * "ADSMRiskGroupMembersTempTable_<n>" (UNIQUE_ID, MEMBERS_COUNT) and records its name as the
	 * GROUP_MEMBERS_COUNT_TEMP_TABLE_NAME input of the risks. Returns the table name.
	 */
	public static String generateGroupCategoryMembersCountReports(ArrayList<String> domainNames) {
		String tableName = RiskAssessmentConstants.GROUP_MEMBERS_COUNT_TEMP_TABLE + "_" + System.nanoTime();
		try {
			createTable(tableName, new String[] { "UNIQUE_ID", "MEMBERS_COUNT" }, new String[] { "UNIQUE_ID" });
			DataObject rows = new WritableDataObject();
			for (String domainName : domainNames) {
				for (Long groupId : getGroupIds(domainName, null)) {
					Row row = new Row(tableName);
					row.set("UNIQUE_ID", groupId);
					row.set("MEMBERS_COUNT", Long.valueOf(getDirectMembers(groupId).size()));
					rows.addRow(row);
				}
				recordTempTable(RiskAssessmentConstants.GROUP_MEMBERS_COUNT_TEMP_TABLE_NAME, tableName, domainName, null);
			}
			if (!rows.isEmpty()) {
				DataAccess.update(rows);
			}
		} catch (Exception e) {
			riskreportLogger.log(Level.WARNING, "Could not count the group members of " + domainNames, e);
		}
		return tableName;
	}

	private static void createTable(String tableName, String[] columns, String[] keyColumns) throws Exception {
		TableDefinition tableDef = new TableDefinition();
		tableDef.setTableName(tableName);
		for (String column : columns) {
			ColumnDefinition colDef = new ColumnDefinition();
			colDef.setColumnName(column);
			colDef.setDescription(column);
			colDef.setDataType("BIGINT");
			colDef.setNullable(Arrays.asList(keyColumns).indexOf(column) < 0);
			tableDef.addColumnDefinition(colDef);
		}
		PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
		pkDef.setName(tableName + "_PK");
		pkDef.setTableName(tableName);
		for (String column : keyColumns) {
			pkDef.addColumnName(column);
		}
		tableDef.setPrimaryKey(pkDef);
		CommonUtil.getPersistence().createTable("adsm", tableDef);
	}

	/**
	 * Records a table made for the risk reports in AdsmRiskReportInputs (INPUT_PROPERTIES is the
	 * key, INPUT_VALUE the table), which keeps the table from the clean-up while it is in use.
	 */
	private static void recordTempTable(String property, String tableName, String domainName, RiskReport report) {
		try {
			String table = "AdsmRiskReportInputs";
			TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(table);
			if (tableDef == null) {
				return;
			}
			Criteria crit = new Criteria(Column.getColumn(table, "INPUT_PROPERTIES"), property, QueryConstants.EQUAL);
			if (tableDef.hasColumn("DOMAIN_NAME")) {
				crit = crit.and(new Criteria(Column.getColumn(table, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
			}
			if (report != null && tableDef.hasColumn("RISK_ID")) {
				crit = crit.and(new Criteria(Column.getColumn(table, "RISK_ID"), report.getRiskId(), QueryConstants.EQUAL));
			}
			DataObject dataObject = DataAccess.get(table, crit);
			Row row = dataObject.isEmpty() ? new Row(table) : dataObject.getFirstRow(table);
			row.set("INPUT_PROPERTIES", property);
			row.set("INPUT_VALUE", tableName);
			if (tableDef.hasColumn("DOMAIN_NAME")) {
				row.set("DOMAIN_NAME", domainName);
			}
			if (report != null && tableDef.hasColumn("RISK_ID")) {
				row.set("RISK_ID", report.getRiskId());
			}
			if (dataObject.isEmpty()) {
				dataObject.addRow(row);
			} else {
				dataObject.updateRow(row);
			}
			DataAccess.update(dataObject);
		} catch (Exception e) {
			riskreportLogger.log(Level.WARNING, "Could not record " + property + " = " + tableName, e);
		}
	}

	/** UNIQUE_IDs of the domain's groups whose SID is a well-known privileged one (null: all groups). */
	private static List<Long> getPrivilegedGroupIds(String domainName) throws Exception {
		return getGroupIds(domainName, new PrivilegedSidTest());
	}

	private static class PrivilegedSidTest {
		boolean matches(String sid) {
			if (sid == null) {
				return false;
			}
			if (Arrays.asList(RiskAssessmentConstants.WELL_KNOWN_BUILT_IN_PRIVILEGE_GROUPS_SIDS).contains(sid)) {
				return true;
			}
			for (String rid : RiskAssessmentConstants.BUILT_IN_PRIVILEGE_GROUPS_SIDS_EXTENSIONS) {
				if (sid.startsWith("S-1-5-21-") && sid.endsWith("-" + rid)) {
					return true;
				}
			}
			return false;
		}
	}

	private static List<Long> getGroupIds(String domainName, PrivilegedSidTest test) throws Exception {
		List<Long> ids = new ArrayList<>();
		String table = "ADSMGroupGeneralDetails";
		TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(table);
		if (tableDef == null) {
			return ids;
		}
		Criteria crit = tableDef.hasColumn("DOMAIN_NAME") ? new Criteria(Column.getColumn(table, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false) : null;
		String sidColumn = tableDef.hasColumn("SID_STRING") ? "SID_STRING" : "OBJECT_SID";
		Iterator<Row> it = DataAccess.get(table, crit).getRows(table);
		while (it.hasNext()) {
			Row row = it.next();
			if (test == null || test.matches((String) row.get(sidColumn))) {
				ids.add(Long.valueOf(row.get("UNIQUE_ID").toString()));
			}
		}
		return ids;
	}

	/** The direct members of a group as {member UNIQUE_ID, member type id}. */
	private static List<Object[]> getDirectMembers(Long groupId) throws Exception {
		List<Object[]> members = new ArrayList<>();
		String table = "ADSMLinkedAttrMemberDetails";
		if (MetaDataUtil.getTableDefinitionByName(table) == null) {
			return members;
		}
		Iterator<Row> it = DataAccess.get(table, new Criteria(Column.getColumn(table, "FRONTLINK_OBJECT_ID"), groupId, QueryConstants.EQUAL)).getRows(table);
		while (it.hasNext()) {
			Row row = it.next();
			Object type = row.get("BACKLINK_OBJECT_TYPE_ID");
			members.add(new Object[] { Long.valueOf(row.get("BACKLINK_OBJECT_ID").toString()), type == null ? null : Long.valueOf(type.toString()) });
		}
		return members;
	}
}
