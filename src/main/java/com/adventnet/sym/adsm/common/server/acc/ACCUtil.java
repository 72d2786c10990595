package com.adventnet.sym.adsm.common.server.acc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HistoryRetentionUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the access certification campaigns (ADSMACCDetails, with their entitlements, custom
 * objects, certifiers and report mappings), the entitlement actions (ADSMACCEntitlementActions,
 * whose CLASS_NAME names each entitlement's ACCEntitlement class) and the workflow action each
 * entitlement raises for an object type (ADSMEntitlementToWFActionMapping).
 */
public class ACCUtil {

	private static final Logger LOGGER = Logger.getLogger("SIMFLogger");
	private static final String WF_ACTION_MAPPING = ACCConstants.ADSM_ENTITLEMENT_TO_WF_ACTION_MAPPING;

	private static Object value(String table, String keyColumn, Object key, String column) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, keyColumn), key, 0));
			return dataObject.isEmpty() ? null : dataObject.getFirstValue(table, column);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The " + column + " of " + table + " " + key + " could not be read", e);
			return null;
		}
	}

	/** Whether the licence has the access certification module. */
	public static boolean isACCLicensed() {
		return LicenseMgr.getInstance().isModuleLicensed(ACCConstants.MODULE_NAME);
	}

	/** The campaign that the schedule runs. */
	public static Long getCampaignId(Long scheduleId) {
		return (Long) value(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, "SCHEDULE_ID", scheduleId, "CAMPAIGN_ID");
	}

	/** The Microsoft 365 account the campaign certifies, or null. */
	public static String getM365AccountName(Long campaignId) {
		return (String) value(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, "CAMPAIGN_ID", campaignId, "M365_ACCOUNT");
	}

	/** The class (ACCEntitlement) of the entitlement action. */
	public static String getEntitlementClass(Long entitlementActionId) {
		return (String) value(ACCConstants.ADSM_ACC_ENTITLEMENT_ACTIONS_TABLE, "ENTITLEMENT_ACTION_ID", entitlementActionId, "CLASS_NAME");
	}

	/** The campaign's closing action (CLOSING_ACTION) and its creator (CAMPAIGN_OWNER). */
	public static JSONObject getCampaignClosingDetails(Long campaignId) throws Exception {
		DataObject dataObject = CommonUtil.getPersistence().get(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE,
				new Criteria(Column.getColumn(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, "CAMPAIGN_ID"), campaignId, 0));
		Row row = dataObject.getFirstRow(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE);
		JSONObject closingDetails = new JSONObject();
		closingDetails.put("CLOSING_ACTION", row.get("CLOSING_ACTION"));
		closingDetails.put("CAMPAIGN_OWNER", row.get("CREATED_BY"));
		return closingDetails;
	}

	/**
	 * A stored campaign as ACCObject loads it: its ADSMACCDetails row, the ADSMRequestSubCategory
	 * row of its object type, its entitlements with their inputs, and the report mappings of its
	 * schedule.
	 */
	public static DataObject getACCampaignDO(Long campaignId) throws Exception {
		String details = ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE;
		SelectQuery query = new SelectQueryImpl(Table.getTable(details));
		query.addJoin(new Join(details, "ADSMRequestSubCategory", new String[] { "OBJECT_TYPE" }, new String[] { "SUB_CATEGORY" }, Join.LEFT_JOIN));
		query.addJoin(new Join(details, ACCConstants.ADSM_ACC_TO_ENTITLEMENT_TABLE, new String[] { "CAMPAIGN_ID" }, new String[] { "CAMPAIGN_ID" }, Join.LEFT_JOIN));
		query.addJoin(new Join(ACCConstants.ADSM_ACC_TO_ENTITLEMENT_TABLE, ACCConstants.ADSM_ACC_ENTITLEMENT_INPUTS_TABLE, new String[] { "ENTITLEMENT_MAPPING_ID" }, new String[] { "ENTITLEMENT_MAPPING_ID" }, Join.LEFT_JOIN));
		query.addJoin(new Join(details, "ADSMScheduleReportsMapping", new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.setCriteria(new Criteria(Column.getColumn(details, "CAMPAIGN_ID"), campaignId, 0));
		return CommonUtil.getPersistence().get(query);
	}

	/** The schedule's campaign as the run-now status shows it: one Hashtable, or none. */
	public static ArrayList getACCDetails(Long scheduleId) {
		ArrayList details = new ArrayList();
		try {
			String table = ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE;
			DataObject dataObject = CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, "SCHEDULE_ID"), scheduleId, 0));
			Iterator rows = dataObject.getRows(table);
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				Hashtable campaign = new Hashtable();
				campaign.put("CAMPAIGN_ID", row.get("CAMPAIGN_ID"));
				campaign.put("SCHEDULER_NAME", row.get("CAMPAIGN_NAME"));
				campaign.put("DOMAIN_NAME", row.get("DOMAIN_NAME") == null ? "" : row.get("DOMAIN_NAME"));
				campaign.put("DESCRIPTION", row.get("DESCRIPTION") == null ? "" : row.get("DESCRIPTION"));
				details.add(campaign);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The campaign of schedule " + scheduleId + " could not be read", e);
		}
		return details;
	}

	/** The workflow action that the entitlement raises for objects of the type, or null. */
	public static Long getWFActionIdForEntitlement(long entitlementActionId, int objectType) {
		try {
			Criteria criteria = new Criteria(Column.getColumn(WF_ACTION_MAPPING, "ENTITLEMENT_ACTION_ID"), Long.valueOf(entitlementActionId), 0);
			criteria = criteria.and(new Criteria(Column.getColumn(WF_ACTION_MAPPING, "OBJECT_TYPE"), Integer.valueOf(objectType), 0));
			DataObject dataObject = CommonUtil.getPersistence().get(WF_ACTION_MAPPING, criteria);
			return dataObject.isEmpty() ? null : (Long) dataObject.getFirstValue(WF_ACTION_MAPPING, "WF_ACTION_ID");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The workflow action of entitlement " + entitlementActionId + " could not be read", e);
			return null;
		}
	}

	/** The workflow actions that the campaign's entitlements raise for its object type. */
	public static ArrayList<Long> getRequestActions(Long campaignId) {
		ArrayList<Long> actions = new ArrayList<Long>();
		try {
			Integer objectType = (Integer) value(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, "CAMPAIGN_ID", campaignId, "OBJECT_TYPE");
			DataObject dataObject = CommonUtil.getPersistence().get(ACCConstants.ADSM_ACC_TO_ENTITLEMENT_TABLE,
					new Criteria(Column.getColumn(ACCConstants.ADSM_ACC_TO_ENTITLEMENT_TABLE, "CAMPAIGN_ID"), campaignId, 0));
			Iterator rows = dataObject.getRows(ACCConstants.ADSM_ACC_TO_ENTITLEMENT_TABLE);
			while (objectType != null && rows.hasNext()) {
				Long entitlementActionId = (Long) ((Row) rows.next()).get("ENTITLEMENT_ACTION_ID");
				Long actionId = getWFActionIdForEntitlement(entitlementActionId.longValue(), objectType.intValue());
				if (actionId != null && !actions.contains(actionId)) {
					actions.add(actionId);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The actions of campaign " + campaignId + " could not be read", e);
		}
		return actions;
	}

	/** Whether the workflow action is one that an entitlement raises (a certification task). */
	public static boolean isAccWFActionId(Long wfActionId) {
		return value(WF_ACTION_MAPPING, "WF_ACTION_ID", wfActionId, "ENTITLEMENT_ACTION_ID") != null;
	}

	/** The name (a resource key) of the entitlement whose certification the workflow action is. */
	public static String getACCActionText(Long wfActionId) {
		Long entitlementActionId = (Long) value(WF_ACTION_MAPPING, "WF_ACTION_ID", wfActionId, "ENTITLEMENT_ACTION_ID");
		if (entitlementActionId == null) {
			return "";
		}
		String name = (String) value(ACCConstants.ADSM_ACC_ENTITLEMENT_ACTIONS_TABLE, "ENTITLEMENT_ACTION_ID", entitlementActionId, "ENTITLEMENT_ACTION_NAME");
		return name == null ? "" : name;
	}

	/**
	 * The access masks of a kind of permission (mailBox, ms365Mailbox, folder, ...), each as
	 * {ACCESS_MASK, ACCESS_MASK_STRING, ...}.
	 */
	public static ArrayList<JSONObject> getAccessMaskList(String permObjectType) {
		ArrayList<JSONObject> masks = new ArrayList<JSONObject>();
		HashMap<Long, HashMap> maskHash = DomainInfoCache.getInstance().getAccessMaskListFromCache(permObjectType, false);
		for (HashMap mask : maskHash.values()) {
			JSONObject maskObject = new JSONObject();
			for (Object key : mask.keySet()) {
				maskObject.put(key.toString(), mask.get(key));
			}
			masks.add(maskObject);
		}
		return masks;
	}

	/** The reports whose objects a report-selection campaign certifies, each with its name. */
	public static JSONArray getReportInputDetails(ACCObject accObject, Long loginId, AdventNetResourceBundle rb) {
		JSONArray reports = new JSONArray();
		try {
			for (Object o : accObject.getReportIDS()) {
				Hashtable report = (Hashtable) o;
				Integer reportId = (Integer) report.get("report_id");
				String reportName = (String) value("ADSMReports", "REPORT_ID", reportId, "REPORT_NAME");
				JSONObject reportDetails = new JSONObject();
				reportDetails.put("REPORT_ID", reportId);
				reportDetails.put("REPORT_NAME", reportName == null ? "" : rb.getString(reportName));
				reports.put(reportDetails);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The reports of campaign " + accObject.getCampaignId() + " could not be read", e);
		}
		return reports;
	}

	/** The column filters stored for each report of the schedule. */
	public static JSONArray getFilterDetails(Long scheduleId, AdventNetResourceBundle rb) {
		JSONArray filters = new JSONArray();
		try {
			DataObject mappings = CommonUtil.getPersistence().get("ADSMScheduleReportsMapping",
					new Criteria(Column.getColumn("ADSMScheduleReportsMapping", "SCHEDULE_ID"), scheduleId, 0));
			Iterator rows = mappings.getRows("ADSMScheduleReportsMapping");
			while (rows.hasNext()) {
				Integer reportId = (Integer) ((Row) rows.next()).get("REPORT_ID");
				ReportFilterConfig filterConfig = new ReportFilterConfig();
				filterConfig.setRb(rb);
				filterConfig.init(reportId, scheduleId, (Long) null);
				JSONObject reportFilters = filterConfig.serializeToJsonObject();
				reportFilters.put("REPORT_ID", reportId);
				filters.put(reportFilters);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The filters of schedule " + scheduleId + " could not be read", e);
		}
		return filters;
	}

	/**
	 * The names of the objects a custom-selection campaign certifies: the synced users (object
	 * type USER_OBJECT) or groups with the campaign's GUIDs.
	 */
	public static JSONArray getcustomSelection(Long campaignId, int objectType, AdventNetResourceBundle rb) {
		JSONArray names = new JSONArray();
		try {
			String table = ACCConstants.GROUP_OBJECT.intValue() == objectType ? "ADSMGroupGeneralDetails" : "ADSMUserGeneralDetails";
			String nameColumn = ACCConstants.GROUP_OBJECT.intValue() == objectType ? "GROUP_NAME" : "FULL_NAME";
			SelectQuery query = new SelectQueryImpl(Table.getTable(table));
			query.addJoin(new Join(table, ACCConstants.ADSM_ACC_OBJECT_DETAILS_TABLE, new String[] { "OBJECT_GUID" }, new String[] { "OBJECT_UNIQUE_ID" }, Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn(table, "UNIQUE_ID"));
			query.addSelectColumn(Column.getColumn(table, nameColumn));
			query.setCriteria(new Criteria(Column.getColumn(ACCConstants.ADSM_ACC_OBJECT_DETAILS_TABLE, "CAMPAIGN_ID"), campaignId, 0));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator rows = dataObject.getRows(table);
			while (rows.hasNext()) {
				names.put(((Row) rows.next()).get(nameColumn));
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The objects of campaign " + campaignId + " could not be read", e);
		}
		return names;
	}

	/** Removes the run history of campaigns that started before the retention of its module. */
	public static void cleanUpACCHistory() {
		try {
			Long before = HistoryRetentionUtil.getRetentionTimestamp(ACCConstants.MODULE_NAME);
			if (before == null) {
				return;
			}
			int removed = DataAccess.delete(new Criteria(Column.getColumn(ACCConstants.ADSM_ACC_REQUESTS_HISTORY, "START_TIME"), before, 7));
			LOGGER.log(Level.INFO, "Access certification history cleaned: {0} runs", removed);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The access certification history could not be cleaned", e);
		}
	}
}
