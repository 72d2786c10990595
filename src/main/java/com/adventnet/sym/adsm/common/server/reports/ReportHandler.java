package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.acc.ACCObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.usermanagement.UserPermissionsUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.FileServerMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.LinkedAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The reports (ADSMReports) and their generations (ADSMObjectGenerationDetails): each run of a
 * report is one generation, whose id tags the rows the run writes into the report's result table.
 * A generation is added when the run starts (STATUS 0) and updated when it ends (STATUS 1, or the
 * task's own status code).
 */
public class ReportHandler {

	private static Logger reportLogger = Logger.getLogger("ReportLogger");

	private static final String REPORTS = "ADSMReports";
	private static final String GENERATIONS = "ADSMObjectGenerationDetails";

	/**
	 * GENERATION_TYPE of the generations run by the risk assessment.
	 */
	public static final Integer RISK_ASSESSMENT_GENERATION = 2;

	public static DataObject getReportDetails(Integer reportId) throws Exception {
		return CommonUtil.getPersistence().get(REPORTS, new Criteria(Column.getColumn(REPORTS, "REPORT_ID"), reportId, QueryConstants.EQUAL));
	}

	/**
	 * The report's ADSMReports row, or null when there is no such report or it cannot be read.
	 */
	public static Row getReportDetailsRow(Integer reportId) {
		try {
			DataObject reportDO = getReportDetails(reportId);
			return reportDO.isEmpty() ? null : reportDO.getFirstRow(REPORTS);
		} catch (Exception e) {
			reportLogger.log(Level.SEVERE, "Could not read report " + reportId, e);
			return null;
		}
	}

	public static Long addReportGenerationDetails(Integer reportId, String description, Long loginId) {
		return addReportGenerationDetails(reportId, description, loginId, null);
	}

	/**
	 * Adds a running generation of the report and gives its id, or null when it could not be
	 * added.
	 */
	public static Long addReportGenerationDetails(Integer reportId, String description, Long loginId, Integer generationType) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			Row row = new Row(GENERATIONS);
			row.set("REPORT_ID", reportId);
			row.set("LOGIN_ID", loginId);
			row.set("DESCRIPTION", description);
			row.set("CREATION_TIME", System.currentTimeMillis());
			row.set("STATUS", 0);
			row.set("GENERATION_TYPE", generationType);
			dataObject.addRow(row);
			DataAccess.generateValues(row);
			CommonUtil.getPersistence().add(dataObject);
			return (Long) row.get("REPORT_GENERATION_ID");
		} catch (Exception e) {
			reportLogger.log(Level.SEVERE, "Could not add a generation of report " + reportId, e);
		}
		return null;
	}

	public static void updateReportGenerationDetails(Long generationId, int status, String description, Long loginId) {
		updateGeneration(generationId, status, description, loginId, null, null);
	}

	/**
	 * Also records the table that holds this generation's results.
	 */
	public static void updateReportGenerationDetails(Long generationId, int status, String description, String tableName, Long loginId) {
		updateGeneration(generationId, status, description, loginId, tableName, null);
	}

	/**
	 * Also records the search index pattern under which this generation's results are indexed.
	 */
	public static void updateReportGenerationDetails(Long generationId, int status, String description, Long loginId, String indexPattern) {
		updateGeneration(generationId, status, description, loginId, null, indexPattern);
	}

	private static void updateGeneration(Long generationId, int status, String description, Long loginId, String tableName, String indexPattern) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(GENERATIONS, new Criteria(Column.getColumn(GENERATIONS, "REPORT_GENERATION_ID"), generationId, QueryConstants.EQUAL));
			if (dataObject.isEmpty()) {
				reportLogger.log(Level.WARNING, "No generation {0} to update", generationId);
				return;
			}
			Row row = dataObject.getFirstRow(GENERATIONS);
			row.set("STATUS", status);
			row.set("LOGIN_ID", loginId);
			if (description != null && !description.isEmpty()) {
				row.set("DESCRIPTION", description);
			}
			if (tableName != null) {
				row.set("TABLENAME", tableName);
			}
			if (indexPattern != null) {
				row.set("INDEX_PATTERN", indexPattern);
			}
			dataObject.updateRow(row);
			CommonUtil.getPersistence().update(dataObject);
		} catch (Exception e) {
			reportLogger.log(Level.SEVERE, "Could not update generation " + generationId, e);
		}
	}

	/**
	 * The generation's ADSMObjectGenerationDetails row, or null when there is none.
	 */
	public static Row getGeneratedReportDetails(Long generationId, Long loginId) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(GENERATIONS, new Criteria(Column.getColumn(GENERATIONS, "REPORT_GENERATION_ID"), generationId, QueryConstants.EQUAL));
			if (!dataObject.isEmpty()) {
				return dataObject.getFirstRow(GENERATIONS);
			}
		} catch (Exception e) {
			reportLogger.log(Level.SEVERE, "Could not read generation " + generationId, e);
		}
		return null;
	}

	/**
	 * The latest completed generation of the report run by the login, or null when it has none.
	 */
	public static Long getRecentlyGeneratedReports(Integer reportId, Long loginId) {
		Criteria criteria = new Criteria(Column.getColumn(GENERATIONS, "REPORT_ID"), reportId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn(GENERATIONS, "LOGIN_ID"), loginId, QueryConstants.EQUAL));
		criteria = criteria.and(new Criteria(Column.getColumn(GENERATIONS, "STATUS"), 1, QueryConstants.EQUAL));
		return getLatestGenerationId(criteria);
	}

	/**
	 * The latest generation of the report with the given type and status, run by the login, or
	 * null when it has none.
	 */
	public static Long getRecentlyGeneratedId(Integer reportId, Long loginId, String domainName, Integer generationType, Long status) {
		Criteria criteria = new Criteria(Column.getColumn(GENERATIONS, "REPORT_ID"), reportId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn(GENERATIONS, "LOGIN_ID"), loginId, QueryConstants.EQUAL));
		criteria = criteria.and(new Criteria(Column.getColumn(GENERATIONS, "GENERATION_TYPE"), generationType, QueryConstants.EQUAL));
		criteria = criteria.and(new Criteria(Column.getColumn(GENERATIONS, "STATUS"), status.intValue(), QueryConstants.EQUAL));
		return getLatestGenerationId(criteria);
	}

	private static Long getLatestGenerationId(Criteria criteria) {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable(GENERATIONS));
			query.addSelectColumn(Column.getColumn(GENERATIONS, "*"));
			query.setCriteria(criteria);
			query.addSortColumn(new SortColumn(Column.getColumn(GENERATIONS, "REPORT_GENERATION_ID"), false));
			query.setRange(new Range(1, 1));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if (!dataObject.isEmpty()) {
				return (Long) dataObject.getFirstRow(GENERATIONS).get("REPORT_GENERATION_ID");
			}
		} catch (Exception e) {
			reportLogger.log(Level.SEVERE, "Could not read the generations", e);
		}
		return null;
	}

	/**
	 * The table recorded for the generation's results, or null when none was recorded.
	 */
	public static String getResultAvailableForGenerationId(Long generationId) {
		Row row = generationId == null ? null : getGeneratedReportDetails(generationId, null);
		return row == null ? null : (String) row.get("TABLENAME");
	}

	/**
	 * Whether a report with this result table writes each generation into a table of its own
	 * (recorded as the generation's TABLENAME) instead of into the table itself: the configured
	 * name is then only a name, with no table of its own.
	 */
	public static boolean useTableName(String resultTableName) {
		try {
			return resultTableName != null && MetaDataUtil.getTableDefinitionByName(resultTableName) == null;
		} catch (Exception e) {
			reportLogger.log(Level.SEVERE, "Could not read the definition of " + resultTableName, e);
		}
		return false;
	}

	/**
	 * Writes the outcome of a management action on one object into the generation's result row.
	 */
	public static void updateSIDMessage(String resultTableName, Long generationId, String sid, String message) {
		try {
			Criteria criteria = new Criteria(Column.getColumn(resultTableName, "REPORT_GENERATION_ID"), generationId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(resultTableName, "OBJECT_GUID"), sid, QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get(resultTableName, criteria);
			if (dataObject.isEmpty()) {
				Row row = new Row(resultTableName);
				row.set("REPORT_GENERATION_ID", generationId);
				row.set("OBJECT_GUID", sid);
				row.set("STATUS_MESSAGE", message);
				dataObject.addRow(row);
				CommonUtil.getPersistence().add(dataObject);
			} else {
				Row row = dataObject.getFirstRow(resultTableName);
				row.set("STATUS_MESSAGE", message);
				dataObject.updateRow(row);
				CommonUtil.getPersistence().update(dataObject);
			}
		} catch (Exception e) {
			reportLogger.log(Level.SEVERE, "Could not record the message of " + sid, e);
		}
	}

	/**
	 * The containers a search in the domain covers: the OUs delegated to the login in that domain
	 * (delegatedOUMap, keyed by OU), or the whole domain when none are.
	 */
	public static ArrayList<String> getContainerList(String domainName, Long loginId, HashMap delegatedOUMap) {
		ArrayList<String> containerList = new ArrayList<String>();
		if (delegatedOUMap != null && !delegatedOUMap.isEmpty()) {
			for (Object ou : delegatedOUMap.keySet()) {
				containerList.add((String) ou);
			}
		} else {
			containerList.add(DomainUtil.getDefaultNamingContext(domainName));
		}
		return containerList;
	}

	/**
	 * The login's export settings for the report (ADSMReportExportSettings), by column name;
	 * empty when none are stored.
	 */
	public static HashMap<String, Object> getExportSettings(Long loginId, int reportId, Long scheduleId, Boolean isScheduled, Boolean isAdvanced) {
		HashMap<String, Object> settings = new HashMap<String, Object>();
		try {
			String table = "ADSMReportExportSettings";
			Criteria criteria = new Criteria(Column.getColumn(table, "LOGIN_ID"), loginId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(table, "REPORT_ID"), reportId, QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get(table, criteria);
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow(table);
				for (Object column : row.getColumns()) {
					settings.put((String) column, row.get((String) column));
				}
			}
		} catch (Exception e) {
			reportLogger.log(Level.SEVERE, "Could not read the export settings of report " + reportId, e);
		}
		return settings;
	}

	/**
	 * The views the report's results can be shown in: the default view, and one grouped view per
	 * multi-valued attribute of the report.
	 */
	public static JSONArray getMultivaluesFilter(Integer reportId) {
		JSONArray viewOptions = new JSONArray();
		viewOptions.put("admp.reports.group_reports.drop_down.view_type.default_view");
		try {
			Row reportRow = getReportDetailsRow(reportId);
			if (reportRow != null) {
				Iterator it = ReportAttributeHandler.getInstance().getTotalAttributesList(reportId, null).iterator();
				while (it.hasNext()) {
					Integer attributeId = (Integer) it.next();
					java.util.Properties attribute = ReportAttributeHandler.getAttributeProp(attributeId);
					if (attribute != null && Integer.valueOf(1).equals(attribute.get("RELATIONAL_TYPE"))) {
						viewOptions.put(attribute.getProperty("ATTRIB_DISPLAY_NAME"));
					}
				}
			}
		} catch (Exception e) {
			reportLogger.log(Level.SEVERE, "Could not read the views of report " + reportId, e);
		}
		return viewOptions;
	}

	/**
	 * Runs a report for an access certification campaign and gives its rows. Report 957 (the NTFS
	 * permissions of folders) reads the inputs path (the folders, comma separated) and
	 * accEntitlementPermissionDetails (the rights asked for: basicPermissionId and
	 * advancedPermissionId, -1 or none for any) and gives one row per permission entry of each
	 * folder that holds every right asked for and whose trustee is a synced object of the
	 * campaign's type (and among its selected objects) in the domain: PATH, OBJECT_GUID,
	 * OWNER_NAME (the folder owner's SID), APPLIES_TO (the key of the entry's inherit flag),
	 * PERMISSION, ACE_TYPE, INHERITED_ACE. A folder that cannot be read is logged and left out;
	 * other reports give no rows.
	 */
	public static ArrayList<Map<String, Object>> runACCReports(Long loginId, int reportId, Long scheduleId, String domainName, ArrayList<AdmpInput> inputDetails, ACCObject accObject) throws Exception {
		ArrayList<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		if (reportId != ReportConstants.NTFS_PERMISSIONS_FOR_FOLDER_REPORT_ID.intValue()) {
			reportLogger.log(Level.WARNING, "Report {0} has no campaign run", reportId);
			return rows;
		}
		String paths = "";
		ArrayList<Long> asked = new ArrayList<Long>();
		for (AdmpInput input : inputDetails) {
			if ("path".equals(input.getName())) {
				paths = input.getValue();
			} else if ("accEntitlementPermissionDetails".equals(input.getName()) && input.getValue() != null && !input.getValue().isEmpty()) {
				JSONObject permissions = new JSONObject(input.getValue());
				for (String key : new String[] { "basicPermissionId", "advancedPermissionId" }) {
					JSONArray ids = permissions.has(key) ? new JSONArray(permissions.get(key).toString()) : new JSONArray();
					for (int i = 0; i < ids.length(); i++) {
						asked.add(Long.valueOf(ids.get(i).toString()));
					}
				}
			}
		}
		boolean anyRight = asked.isEmpty() || asked.contains(-1L);
		String table = LinkedAttributesUtil.USER_TYPE_ID.equals(accObject.getObjectType()) ? "ADSMUserGeneralDetails" : "ADSMGroupGeneralDetails";
		boolean allObjects = ACCConstants.ALL_OBJECT_SELECTION.equals(accObject.getObjectSelectionType());
		HashMap<Long, String> appliesTo = new HashMap<Long, String>();
		DataObject flags = CommonUtil.getPersistence().get(UserPermissionsUtil.INHERIT_FLAG_TABLE, new Criteria(Column.getColumn(UserPermissionsUtil.INHERIT_FLAG_TABLE, UserPermissionsUtil.OBJECT_TYPE), "folder", QueryConstants.EQUAL));
		Iterator flagRows = flags.getRows(UserPermissionsUtil.INHERIT_FLAG_TABLE);
		while (flagRows.hasNext()) {
			Row flag = (Row) flagRows.next();
			appliesTo.put((Long) flag.get(UserPermissionsUtil.INHERIT_TYPE_FLAG), (String) flag.get(UserPermissionsUtil.APPLIES_TO_STRING));
		}
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
		for (String path : paths.split(",")) {
			if (path.trim().isEmpty()) {
				continue;
			}
			ArrayList<java.util.Properties> entries;
			try {
				entries = ADHandler.getFolderPermissions(domainName, loginId, path.trim());
			} catch (Exception e) {
				reportLogger.log(Level.WARNING, "The permissions of " + path + " could not be read", e);
				continue;
			}
			for (java.util.Properties entry : entries) {
				long mask = (Long) entry.get("ACCESS_MASK");
				boolean holds = true;
				for (Long right : asked) {
					holds = holds && (anyRight || (mask & right) == right);
				}
				if (!holds) {
					continue;
				}
				Criteria trustee = new Criteria(Column.getColumn(table, "SID_STRING"), entry.get("SID"), QueryConstants.EQUAL, false);
				trustee = trustee.and(new Criteria(Column.getColumn(table, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
				trustee = trustee.and(new Criteria(Column.getColumn(table, "IS_DELETED"), Integer.valueOf(1), QueryConstants.EQUAL));
				DataObject object = CommonUtil.getPersistence().get(table, trustee);
				if (object.isEmpty()) {
					continue;
				}
				String guid = (String) object.getFirstValue(table, "OBJECT_GUID");
				if (!allObjects && !accObject.getSelectedGuids().contains(guid)) {
					continue;
				}
				ArrayList<Long> masks = new ArrayList<Long>();
				masks.add(mask);
				HashMap<String, Object> row = new HashMap<String, Object>();
				row.put("PATH", path.trim());
				row.put("OBJECT_GUID", guid);
				row.put("OWNER_NAME", entry.get("OWNER_SID"));
				row.put("APPLIES_TO", appliesTo.get(entry.get("INHERIT_TYPE_FLAG")));
				row.put("PERMISSION", ((java.util.Properties) FileServerMgmtUtil.getPropListFromPermVals(masks, "Folder", rb).get(0)).get("ACCESS_MASK_STRING"));
				row.put("ACE_TYPE", entry.get("ACE_TYPE"));
				row.put("INHERITED_ACE", entry.get("INHERITED"));
				rows.add(row);
			}
		}
		return rows;
	}

	/**
	 * One run of an audit-report scheduler (HDTAuditReportTask): the audit rows of the scheduler's
	 * technicians (TECHNICIAN_TYPE 1, by login id) between fromTime and toTime, with those of the
	 * mounted archives when showArchivedData, written as a CSV file into fileDir (the default storage
	 * location when empty) and mailed, attached, to mailIds with the scheduler's mail subject and
	 * content. Answers the file written, or null when the run failed.
	 */
	public static java.io.File runAuditReports(String schedulerName, Long scheduleId, Long loginId, long fromTime, long toTime, ArrayList techList, ArrayList mailIds,
			String fileDir, String attachmentType, String mailFormat, Boolean showArchivedData) {
		try {
			ArrayList<Long> technicians = new ArrayList<Long>();
			for (Object tech : techList) {
				java.util.Map ids = (java.util.Map) tech;
				if (Integer.valueOf(1).equals(ids.get("TECHNICIAN_TYPE"))) {
					technicians.add((Long) ids.get("TECHNICIAN_ID"));
				}
			}
			ArrayList<String> tables = new ArrayList<String>();
			tables.add("ADSMAuditDetails");
			if (Boolean.TRUE.equals(showArchivedData)) {
				for (Long archiveTime : com.adventnet.sym.adsm.common.server.MetaTableHandler.getMountedArchiveDetails().keySet()) {
					tables.add("ADSMAuditDetails_" + archiveTime);
				}
			}
			StringBuilder csv = new StringBuilder("AUDIT_TIME,LOGIN_ID,ACTION_NAME,ACTION_CATEGORY,MODULE_NAME\n");
			for (String table : tables) {
				Criteria criteria = new Criteria(Column.getColumn(table, "AUDIT_TIME"), fromTime, QueryConstants.GREATER_EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn(table, "AUDIT_TIME"), toTime, QueryConstants.LESS_EQUAL));
				criteria = criteria.and(new Criteria(Column.getColumn(table, "LOGIN_ID"), technicians.toArray(), QueryConstants.IN));
				SelectQuery query = new SelectQueryImpl(Table.getTable(table));
				query.addSelectColumn(Column.getColumn(table, "*"));
				query.setCriteria(criteria);
				query.addSortColumn(new SortColumn(Column.getColumn(table, "AUDIT_TIME"), true));
				Iterator it = CommonUtil.getPersistence().get(query).getRows(table);
				while (it.hasNext()) {
					Row row = (Row) it.next();
					csv.append(row.get("AUDIT_TIME")).append(',').append(row.get("LOGIN_ID"));
					for (String column : new String[] { "ACTION_NAME", "ACTION_CATEGORY", "MODULE_NAME" }) {
						Object value = row.get(column);
						csv.append(",\"").append(value == null ? "" : value.toString().replace("\"", "\"\"")).append('"');
					}
					csv.append('\n');
				}
			}
			java.io.File dir = new java.io.File(fileDir == null || fileDir.trim().isEmpty() ? com.adventnet.sym.adsm.common.server.util.EnvUtil.getDefaultSchedulerStorageLocation() : fileDir, schedulerName);
			dir.mkdirs();
			java.io.File file = new java.io.File(dir, schedulerName + "_" + toTime + ".csv");
			java.nio.file.Files.write(file.toPath(), csv.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
			if (mailIds != null && !mailIds.isEmpty()) {
				DataObject scheduler = CommonUtil.getPersistence().get("ADSMAuditScheduler", new Criteria(Column.getColumn("ADSMAuditScheduler", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
				Row row = scheduler.isEmpty() ? null : scheduler.getFirstRow("ADSMAuditScheduler");
				ArrayList<String> files = new ArrayList<String>();
				files.add(file.getName());
				com.adventnet.sym.adsm.common.server.mail.SendMailAPI.sendAttachedMail(mailIds, files, dir.getAbsolutePath(), row == null ? schedulerName : (String) row.get("MAIL_SUBJECT"),
						com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr.getInstance().getBundle(), row == null ? "" : (String) row.get("MAIL_CONTENT"), null, null, loginId);
			}
			return file;
		} catch (Exception e) {
			reportLogger.log(Level.SEVERE, "The audit report of scheduler " + schedulerName + " was not generated", e);
			return null;
		}
	}
}
