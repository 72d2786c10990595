/*
 * Holds one access certification campaign and moves it between three forms: the JSON sent when a
 * campaign is created or edited, the rows of the certification details table and its child tables,
 * and the JSON sent back to the editor. The JSON constructor parses the request and saves any SLA
 * reminder; createCampaign or updateCampaign is then called to write the main row, followed by the
 * entitlement, custom object and certifier child rows keyed by the campaign id. The DataObject
 * constructor works the other way. It reads the main row, loads entitlements, report mappings,
 * custom objects and the certifier, and computes an expiry time; serializeToJSONObject and the
 * AutoRequestInterface getters then expose that state. The error and availability methods collect
 * outcomes while requests are built from a loaded campaign.
 */
package com.adventnet.sym.adsm.common.server.acc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.acc.entitlement.ACCEntitlement;
import com.adventnet.sym.adsm.common.server.automation.AutoRequestInterface;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.sla.WFSlaHandler;
import com.adventnet.sym.adsm.common.server.workflow.sla.WFSlaToRule;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Both constructors fill the same plain fields, and the write methods and getters read them, so
 * each field is meaningful only on the path that sets it.
 */
public class ACCObject implements AutoRequestInterface {

	/**
	 * Zero until known: createCampaign replaces it with the generated id, and the load path copies
	 * it from the stored row.
	 */
	private Long campaignId = 0L;
	private Long schedulerId = 0L;
	/**
	 * Stays zero unless fillSLADetails saves an SLA, in which case it holds the id returned by
	 * WFSlaHandler.
	 */
	private Long slaId = 0L;
	/**
	 * Set only by the load constructor, to the wall-clock time at which the campaign was read.
	 */
	private Long startTime = 0L;
	private String campaignName = "";
	/**
	 * Counts given in the request JSON; serializeToJSONObject adds the selected entitlements to
	 * them before it decides identityType.
	 */
	private Integer m365count = 0;
	private Integer adcount = 0;
	private String subject = "";

	private Long createdBy = 0L;
	private String domainName = "";
	private String selectedM365Account = "";
	/**
	 * Filled only on the load path, from the same OBJECT_TYPE column as objetctType.
	 */
	private Integer subCategory = 0;
	private String description = "";
	private Integer priority = 0;
	private String timeSummary = "";
	private boolean customScheduler = false;
	/**
	 * Read from the ADSMRequestSubCategory row on the load path; zero otherwise.
	 */
	private Integer category = 0;
	private Integer objectSelecionType = 0;
	private Integer objetctType = 0;
	private Integer certifierType = 0;
	/**
	 * Defaults to 1 and keeps that value for an HDT certifier, because the request's selected id
	 * then goes to certifierId instead.
	 */
	private Long certificationRuleId = 1L;

	private Long certifierId = 0L;
	private Long startDate = 0L;
	/**
	 * Zero marks a schedule with no end, and both constructors tie that value to isNever.
	 */
	private Long endDate = 0L;
	private boolean isNever = false;
	/**
	 * JSON text with one entry mapping a count to a unit, such as {"7":"Days"}; setExpirationTime
	 * and serializeToJSONObject read only its first key.
	 */
	private String expiration;
	/**
	 * Epoch millis computed from expiration at load time; zero on the request path.
	 */
	private Long expireTime = 0L;
	private Integer closingAction = 0;
	private boolean commentsOnCertify = false;
	private boolean commentsOnRevoke = false;
	private boolean allowReassignment = false;
	private boolean preventSelfCertification = false;
	private boolean allowBulkCertifications = false;
	private Long initialTimeForRegenerateReport = -1L;
	/**
	 * Filled on the load path from ACCUtil.getRequestActions for this campaign.
	 */
	private ArrayList<Long> accActionIds = new ArrayList<Long>();
	/**
	 * Entitlement details will be added to this List
	 */
	public ArrayList<ACCEntitlementAction> entitlementList = new ArrayList<ACCEntitlementAction>();
	private ArrayList containerList = new ArrayList();
	private ArrayList exclContainerList = new ArrayList();
	/**
	 * Each element is a Hashtable with report_id and unique_id, one for each schedule report
	 * mapping row.
	 */
	private ArrayList reportIDS = new ArrayList();
	/**
	 * AD object GUIDs, either taken from the request for custom selection or collected from the AD
	 * details query on the load path.
	 */
	private ArrayList<String> selectedGuids = new ArrayList<String>();

	/**
	 * M365 user or group ids found for the campaign on the load path; AD GUIDs stay in
	 * selectedGuids.
	 */
	private ArrayList<String> selectedObjectIdList = new ArrayList<>();
	/**
	 * On the create path this holds the request's entitlementSelection array. On the load path it
	 * is built with one entry for each known entitlement action, each carrying
	 * ENTITLEMENT_ACTION_ID, names and INPUT_DETAILS.
	 */
	private JSONArray entitlementDetailsList = new JSONArray();
	/**
	 * Maps each custom object's GUID or M365 id to its name, for serialization.
	 */
	private JSONObject selectedCustomObj = new JSONObject();
	private ReportFilterConfig reportFilterConfig = null;
	private boolean isExclChildOU;
	/**
	 * Sticky flag: setObjAvailableToCreateRequest can turn it on but never off.
	 */
	private boolean isObjAvailableToCreateRequest = false;
	/**
	 * Resource bundle given to the load constructor; it is used for the stored name and
	 * description and for error messages.
	 */
	private AdventNetResourceBundle rb;
	/**
	 * Records the codes already reported, so that updateErrorMsg appends each message only once.
	 */
	private ArrayList<Integer> errorCodes = new ArrayList<Integer>();
	private StringBuilder errorMsg = new StringBuilder();

	/**
	 * Builds the campaign from an editor request. Keys read with get* throw an org.json exception
	 * when missing, while optString and optBoolean fall back to an empty string and false.
	 * rfConfig is used only for report selection. Nothing is stored here; createCampaign or
	 * updateCampaign must be called afterwards.
	 */
	public ACCObject(Long schedulerId, Long loginId, JSONObject camapignDetails, String rfConfig) {
		this.schedulerId = schedulerId;
		this.createdBy = loginId;
		// Taken from the request so that updateCampaign can delete the existing child rows of this
		// campaign.
		campaignId = camapignDetails.getLong("campaignId");
		this.campaignName = camapignDetails.getString("campaignName");
		this.description = camapignDetails.getString("description");
		this.priority = camapignDetails.getInt("priority");
		this.domainName = camapignDetails.getString("selectedDomain");
		this.selectedM365Account = camapignDetails.optString("selectedM365Account");
		// Kept as JSON text for the TIME_SUMMARY column.
		this.timeSummary = camapignDetails.getJSONObject("timeSummary").toString();
		this.m365count = camapignDetails.getInt("m365count");
		this.adcount = camapignDetails.getInt("adcount");
		JSONObject objectSelection = camapignDetails.getJSONObject("objectSelection");

		this.objetctType = objectSelection.getInt("objectType");
		this.objectSelecionType = objectSelection.getInt("objectSelectionType");
		// Report selection needs a parsed and initialised filter configuration, custom selection
		// carries its GUIDs inline, and any other selection type sets neither.
		if (ACCConstants.REPORT_SELECTION.equals(objectSelecionType)) {
			this.reportFilterConfig = new ReportFilterConfig(rfConfig);
			this.reportFilterConfig.init();
		} else if (ACCConstants.CUSTOM_SELECTION.equals(objectSelecionType)) {
			this.selectedGuids = FcJSONUtility.getJsonArrayAsList(objectSelection.getJSONArray("selectedGuids"));
		}
		JSONObject ceriferDetails = camapignDetails.getJSONObject("certifierSelection");
		this.certifierType = ceriferDetails.getInt("certifierType");

		// The single selectedUniqId goes to certifierId for HDT certifiers and to
		// certificationRuleId otherwise, so only one of the two reflects the request.
		if (ACCConstants.HDT_CERTIFIER.equals(certifierType)) {
			this.certifierId = ceriferDetails.getLong("selectedUniqId");
		} else {
			this.certificationRuleId = ceriferDetails.getLong("selectedUniqId");
		}
		JSONObject schedulerSelection = camapignDetails.getJSONObject("schedulerSelection");
		// True only when durationJson.repSchedule is "custom" in any letter case; a missing key
		// yields "" and therefore false.
		customScheduler = "custom".equalsIgnoreCase(schedulerSelection.getJSONObject("durationJson").optString("repSchedule", ""));
		startDate = DateTimeUtil.getTimeMills(schedulerSelection.getString("schStartDate"), false);
		isNever = schedulerSelection.getBoolean("schNever");
		// A never-ending schedule is stored as END_DATE 0, which setCampaignSummary turns back
		// into isNever.
		if (isNever) {
			endDate = 0L;
		}
		else {
			endDate = DateTimeUtil.getTimeMills(schedulerSelection.getString("schEndDate"), true);
		}
		JSONObject campaignSettings = camapignDetails.getJSONObject("campaignSettings");
		this.expiration = campaignSettings.getString("expiration");
		this.commentsOnCertify = campaignSettings.optBoolean("commentsOnCertify");
		this.commentsOnRevoke = campaignSettings.optBoolean("commentsOnRevoke");
		this.allowReassignment = campaignSettings.optBoolean("allowReassignment");
		this.preventSelfCertification = campaignSettings.optBoolean("preventSelfCertification");
		this.allowBulkCertifications = campaignSettings.optBoolean("allowBulkCertifications");
		this.closingAction = campaignSettings.getInt("closingAction");
		this.entitlementDetailsList = camapignDetails.getJSONArray("entitlementSelection");
		// Runs last because it reads createdBy, set above, when saving the SLA. The slaDetails
		// value is copied into a new JSONObject through its text form. Errors here escape as a
		// RuntimeException and abort construction.
		fillSLADetails(new JSONObject(camapignDetails.get("slaDetails").toString()));
	}

	/**
	 * Stores a new campaign in two writes: first the main row alone, then, in a fresh DataObject,
	 * the child rows that need its CAMPAIGN_ID. Exceptions are rethrown as a RuntimeException; a
	 * failure in the second write still leaves the main row stored without its children.
	 */
	public void createCampaign() {

		try {
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			Row accRow = new Row(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE);
			accRow.set("CAMPAIGN_NAME", campaignName);
			accRow.set("SCHEDULE_ID", this.schedulerId);
			accRow.set("SLA_ID", this.slaId);
			accRow.set("DESCRIPTION", description);
			accRow.set("DOMAIN_NAME", domainName);
			accRow.set("M365_ACCOUNT", selectedM365Account);
			accRow.set("PRIORITY", priority);
			accRow.set("CREATED_BY", createdBy);
			accRow.set("OBJ_SELECTION_TYPE", objectSelecionType);
			accRow.set("OBJECT_TYPE", objetctType);
			accRow.set("CERTIFIER_TYPE", certifierType);
			accRow.set("CERTIFICATION_RULE", certificationRuleId);
			accRow.set("START_DATE", this.startDate);
			accRow.set("END_DATE", this.endDate);
			accRow.set("TIME_SUMMARY", this.timeSummary);
			accRow.set("CUSTOM_SCHEDULER", this.customScheduler);
			accRow.set("EXPIRATION", this.expiration);
			accRow.set("MODIFIED_TIME", System.currentTimeMillis());
			accRow.set("CLOSING_ACTION", this.closingAction);
			accRow.set("COMMENTS_ON_CERTIFY", this.commentsOnCertify);
			accRow.set("COMMENTS_ON_REVOKE", this.commentsOnRevoke);
			accRow.set("ALLOW_REASSIGNMENT", this.allowReassignment);
			accRow.set("PREVENT_SELF_CERTIFICATION", this.preventSelfCertification);
			accRow.set("ALLOW_BULK_CERTIFICATION", this.allowBulkCertifications);

			dataObject.addRow(accRow);
			CommonUtil.getPersistence().add(dataObject);
			// The id is read back from the row only after the first add, which is why the child
			// rows are built after this point; the helpers take it from accRow.
			this.campaignId = (Long) accRow.get("CAMPAIGN_ID");
			dataObject = CommonUtil.getPersistence().constructDataObject();
			fillEntitlementDetails(dataObject, accRow);

			// Custom object rows and the certifier row are written only for the matching selection
			// type and certifier type.
			if (ACCConstants.CUSTOM_SELECTION.equals(objectSelecionType)) {
				addCustomObjectSelection(dataObject, accRow);
			}
			if (ACCConstants.HDT_CERTIFIER.equals(certifierType)) {
				addCertifierDetails(dataObject, accRow);
			}
			CommonUtil.getPersistence().add(dataObject);

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * An SLA is saved only when isSendReminder is true. A nonzero SLA id inside the details
	 * updates an existing SLA, and zero adds a new one; either way slaId takes the id the handler
	 * returns. When reminders are off, slaId keeps its current value.
	 */
	public void fillSLADetails(JSONObject slaDetails) {
		try {
			if(slaDetails.getBoolean("isSendReminder")) {
				WFSlaToRule wfSlaToRule = new WFSlaToRule(slaDetails, this.rb);
				boolean isUpdate = !wfSlaToRule.getSlaID().equals(0L);
				this.slaId = WFSlaHandler.addOrUpdateSlaDetails(wfSlaToRule, this.createdBy, isUpdate);
			}
			
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Rewrites an existing campaign inside the caller's DataObject. The main row is updated in
	 * place, leaving the schedule id and creator untouched; every child row of the campaign is
	 * deleted; the children are rebuilt from this object's request state; and a single update call
	 * saves it all. accDataobject must already hold the campaign row, and campaignId must match
	 * it, because the deletes select on it. Exceptions are rethrown as a RuntimeException.
	 */
	public void updateCampaign(DataObject accDataobject) {

		try {
			Row accRow = accDataobject.getRow(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE);
			accRow.set("CAMPAIGN_NAME", campaignName);
			accRow.set("SLA_ID", this.slaId);
			accRow.set("DESCRIPTION", description);
			accRow.set("DOMAIN_NAME", domainName);
			accRow.set("M365_ACCOUNT", selectedM365Account);
			accRow.set("PRIORITY", priority);
			accRow.set("OBJ_SELECTION_TYPE", objectSelecionType);
			accRow.set("OBJECT_TYPE", objetctType);
			accRow.set("CERTIFIER_TYPE", certifierType);
			accRow.set("CERTIFICATION_RULE", certificationRuleId);
			accRow.set("START_DATE", this.startDate);
			accRow.set("END_DATE", this.endDate);
			accRow.set("TIME_SUMMARY", this.timeSummary);
			accRow.set("CUSTOM_SCHEDULER", this.customScheduler);
			accRow.set("EXPIRATION", this.expiration);
			accRow.set("CLOSING_ACTION", this.closingAction);
			accRow.set("COMMENTS_ON_CERTIFY", this.commentsOnCertify);
			accRow.set("COMMENTS_ON_REVOKE", this.commentsOnRevoke);
			accRow.set("ALLOW_REASSIGNMENT", this.allowReassignment);
			accRow.set("PREVENT_SELF_CERTIFICATION", this.preventSelfCertification);
			accRow.set("ALLOW_BULK_CERTIFICATION", this.allowBulkCertifications);
			accRow.set("MODIFIED_TIME", System.currentTimeMillis());
			accDataobject.updateRow(accRow);
			// Child rows are deleted before they are rebuilt so that entitlements or objects
			// dropped in the edit do not survive. The schedule's report mappings are cleared by
			// SCHEDULE_ID.
			accDataobject.deleteRows(ACCConstants.ADSM_ACC_TO_ENTITLEMENT_TABLE, new Criteria(Column.getColumn(ACCConstants.ADSM_ACC_TO_ENTITLEMENT_TABLE, "CAMPAIGN_ID"), this.campaignId, 0));
			accDataobject.deleteRows(ACCConstants.ADSM_ACC_OBJECT_DETAILS_TABLE, new Criteria(Column.getColumn(ACCConstants.ADSM_ACC_OBJECT_DETAILS_TABLE, "CAMPAIGN_ID"), this.campaignId, 0));
			accDataobject.deleteRows(ACCConstants.ADSM_ACCESS_CERTIFIERS_TABLE, new Criteria(Column.getColumn(ACCConstants.ADSM_ACCESS_CERTIFIERS_TABLE, "CAMPAIGN_ID"), this.campaignId, 0));
			accDataobject.deleteRows("ADSMScheduleReportsMapping", new Criteria(Column.getColumn("ADSMScheduleReportsMapping", "SCHEDULE_ID"), this.schedulerId, 0));
			fillEntitlementDetails(accDataobject, accRow);
			if (ACCConstants.CUSTOM_SELECTION.equals(objectSelecionType)) {
				addCustomObjectSelection(accDataobject, accRow);
			}
			if (ACCConstants.HDT_CERTIFIER.equals(certifierType)) {
				addCertifierDetails(accDataobject, accRow);
			}
			CommonUtil.getPersistence().update(accDataobject);

		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * Adds one certifiers row linking the campaign to certifierId. The row is only added to
	 * dataObject; the caller saves it.
	 */
	private void addCertifierDetails(DataObject dataObject, Row accRow) {

		try {
			Row certifierRow = new Row(ACCConstants.ADSM_ACCESS_CERTIFIERS_TABLE);
			certifierRow.set("CAMPAIGN_ID", accRow.get("CAMPAIGN_ID"));
			certifierRow.set("LOGIN_ID", this.certifierId);
			dataObject.addRow(certifierRow);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds one object details row for each GUID in selectedGuids; an empty list adds none.
	 */
	private void addCustomObjectSelection(DataObject dataObject, Row accRow) {
		try {
			for (String guid : this.selectedGuids) {
				Row accObjectDetailsRow = new Row(ACCConstants.ADSM_ACC_OBJECT_DETAILS_TABLE);
				accObjectDetailsRow.set("CAMPAIGN_ID", accRow.get("CAMPAIGN_ID"));
				accObjectDetailsRow.set("OBJECT_UNIQUE_ID", guid);
				dataObject.addRow(accObjectDetailsRow);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * For each entry in the request's entitlement array, adds a mapping row and then hands that
	 * row to the entitlement's own ACCEntitlement class. The class is named by
	 * ACCUtil.getEntitlementClass, created by reflection, and adds its input rows to the same
	 * DataObject. A failure on one entry stops the loop and is rethrown as a RuntimeException.
	 */
	private void fillEntitlementDetails(DataObject dataObject, Row accRow) {
		try {

			for (int index = 0; index < this.entitlementDetailsList.length(); index++) {

				JSONObject entitlementDetails = this.entitlementDetailsList.getJSONObject(index);
				Long entitlementId = entitlementDetails.getLong("entitlementActionId");
				Row accToEntitlementRow = new Row(ACCConstants.ADSM_ACC_TO_ENTITLEMENT_TABLE);
				accToEntitlementRow.set("CAMPAIGN_ID", accRow.get("CAMPAIGN_ID"));
				accToEntitlementRow.set("ENTITLEMENT_ACTION_ID", entitlementId);
				dataObject.addRow(accToEntitlementRow);

				Class clas = Class.forName(ACCUtil.getEntitlementClass(entitlementId));
				ACCEntitlement adEntitlement = (ACCEntitlement) clas.newInstance();
				// The mapping row is passed in so that the entitlement's rows can be tied to it
				// before anything is persisted.
				adEntitlement.addEntitlementInputsDetails(dataObject, accToEntitlementRow, entitlementDetails);
			}

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Loads a stored campaign from a DataObject holding its main row, its ADSMRequestSubCategory
	 * row, its entitlement rows and, for report selection, its ADSMScheduleReportsMapping rows.
	 * The summary is read first because the selection type it sets decides which extra details are
	 * loaded.
	 */
	public ACCObject(DataObject accDataobject, AdventNetResourceBundle rb) {
		this.startTime = System.currentTimeMillis();
		this.rb = rb;
		setCampaignSummary(accDataobject);
		if (objectSelecionType.equals(ACCConstants.REPORT_SELECTION)) {
			setReportDetails(accDataobject);
		} else if (objectSelecionType.equals(ACCConstants.CUSTOM_SELECTION)) {
			setCustomSelectionObjects(accDataobject);
		}
	}

	/**
	 * Copies the main row into the fields, then fills the entitlement list, the action ids, the
	 * entitlement actions and, for HDT certifiers, the certifier. Only DataAccessException is
	 * caught, and fields set before a failure keep their values.
	 */
	private void setCampaignSummary(DataObject accDataobject) {
		Row accRow;
		try {
			accRow = accDataobject.getRow(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE);

			this.campaignId = (Long) accRow.get("CAMPAIGN_ID");
			this.schedulerId = (Long) accRow.get("SCHEDULE_ID");
			this.slaId = (Long) accRow.get("SLA_ID");
			// The stored name and description pass through rb.getString before they are kept.
			this.campaignName = rb.getString((String) accRow.get("CAMPAIGN_NAME"));
			this.description = rb.getString((String) accRow.get("DESCRIPTION"));
			this.domainName = (String) accRow.get("DOMAIN_NAME");
			this.selectedM365Account = (String) accRow.get("M365_ACCOUNT");
			this.priority = (Integer) accRow.get("PRIORITY");
			this.createdBy = (Long) accRow.get("CREATED_BY");
			this.objectSelecionType = (Integer) accRow.get("OBJ_SELECTION_TYPE");
			this.subCategory = (Integer) accRow.get("OBJECT_TYPE");
			this.certifierType = (Integer) accRow.get("CERTIFIER_TYPE");
			this.certificationRuleId = (Long) accRow.get("CERTIFICATION_RULE");
			this.startDate = (Long) accRow.get("START_DATE");
			this.endDate = (Long) accRow.get("END_DATE");
			// END_DATE 0 is the no-end marker written by the request path.
			if (endDate == 0L)
				isNever = true;

			this.timeSummary = (String) accRow.get("TIME_SUMMARY");
			this.customScheduler = (Boolean) accRow.get("CUSTOM_SCHEDULER");
			// The subject is the same rb.getString result as the campaign name.
			this.subject = rb.getString((String) accRow.get("CAMPAIGN_NAME"));
			this.expiration = (String) accRow.get("EXPIRATION");
			this.objetctType = (Integer) accRow.get("OBJECT_TYPE");
			closingAction = (Integer) accRow.get("CLOSING_ACTION");
			this.commentsOnCertify = (Boolean) accRow.get("COMMENTS_ON_CERTIFY");
			this.commentsOnRevoke = (Boolean) accRow.get("COMMENTS_ON_REVOKE");
			this.allowReassignment = (Boolean) accRow.get("ALLOW_REASSIGNMENT");
			this.preventSelfCertification = (Boolean) accRow.get("PREVENT_SELF_CERTIFICATION");
			this.allowBulkCertifications = (Boolean) accRow.get("ALLOW_BULK_CERTIFICATION");
			// Computes expireTime from the stored expiration text.
			setExpirationTime(accRow.get("EXPIRATION").toString());
			Row categoryRow = accDataobject.getRow("ADSMRequestSubCategory");
			this.category = (Integer) categoryRow.get("CATEGORY");
			setEntitlementDetailsList(accDataobject);
			this.accActionIds = ACCUtil.getRequestActions(this.campaignId);
			initACEntitlementDetails();
			if (certifierType.equals(ACCConstants.HDT_CERTIFIER)) {
				setACCCertifier();
			}

		} catch (DataAccessException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reads the mapping rows afresh through getPersistenceNT, not from the DataObject given to the
	 * constructor. It appends one ACCEntitlementAction per row, built from the row's action id and
	 * mapping id.
	 */
	private void initACEntitlementDetails() {
		DataObject dataObject;
		try {
			dataObject = CommonUtil.getPersistenceNT().get(ACCConstants.ADSM_ACC_TO_ENTITLEMENT_TABLE, new Criteria(Column.getColumn(ACCConstants.ADSM_ACC_TO_ENTITLEMENT_TABLE, "CAMPAIGN_ID"), this.campaignId, 0));
			Iterator iterator = dataObject.getRows(ACCConstants.ADSM_ACC_TO_ENTITLEMENT_TABLE);
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				Long entitlementMappingId = (Long) row.get("ENTITLEMENT_MAPPING_ID");
				Long entitilementActionId = (Long) row.get("ENTITLEMENT_ACTION_ID");
				ACCEntitlementAction admpEntitlement = new ACCEntitlementAction(entitilementActionId, entitlementMappingId);
				this.entitlementList.add(admpEntitlement);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns each schedule report mapping row into a Hashtable with report_id and unique_id and
	 * appends it to reportIDS; no rows leave the list empty.
	 */
	private void setReportDetails(DataObject accDataobject) {
		try {
			Iterator it = accDataobject.getRows("ADSMScheduleReportsMapping");
			while (it.hasNext()) {
				Hashtable inputs = new Hashtable();

				Row r = (Row) it.next();
				Integer report_id = (Integer) r.get("REPORT_ID");
				Long unique_id = (Long) r.get("SCHEDULER_VALUES_MAPPING");
				inputs.put("report_id", report_id);
				inputs.put("unique_id", unique_id);
				reportIDS.add(inputs);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (DataAccessException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Resolves the campaign's custom objects with two joined queries on the object details table:
	 * first the AD user or group details matched by OBJECT_GUID, then the M365 users or groups
	 * matched by their id column. AD GUIDs go to selectedGuids and M365 ids to
	 * selectedObjectIdList, and both are added to selectedCustomObj with their names.
	 */
	private void setCustomSelectionObjects(DataObject accDataobject) {

		try {

			String generalDetailsTable = "ADSMUserGeneralDetails";
			String columnName = "FULL_NAME";
			// Groups use the group table and GROUP_NAME; any other object type is treated as a
			// user and uses FULL_NAME.
			if (objetctType.equals(ACCConstants.GROUP_OBJECT)) {
				generalDetailsTable = "ADSMGroupGeneralDetails";
				columnName = "GROUP_NAME";
			}
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(generalDetailsTable));
			selectQuery.addJoin(new Join(generalDetailsTable, ACCConstants.ADSM_ACC_OBJECT_DETAILS_TABLE, new String[] { "OBJECT_GUID" }, new String[] { "OBJECT_UNIQUE_ID" }, 2));
			selectQuery.addSelectColumn(Column.getColumn(generalDetailsTable, "UNIQUE_ID"));
			selectQuery.addSelectColumn(Column.getColumn(generalDetailsTable, "OBJECT_GUID"));
			selectQuery.addSelectColumn(Column.getColumn(generalDetailsTable, columnName));
			selectQuery.setCriteria(new Criteria(Column.getColumn(ACCConstants.ADSM_ACC_OBJECT_DETAILS_TABLE, "CAMPAIGN_ID"), this.campaignId, 0));

			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			Iterator iterator = dataObject.getRows(generalDetailsTable);

			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				this.selectedGuids.add((String) row.get("OBJECT_GUID"));
				this.selectedCustomObj.put((String) row.get("OBJECT_GUID"), row.get(columnName));
			}

			String o365DetailsTable = "O365Users";
			// columnName is reused here: DISPLAY_NAME serves both M365 users and groups, and only
			// the id column differs.
			columnName = "DISPLAY_NAME";
			String uniqId = "OBJECT_ID";
			if (objetctType.equals(ACCConstants.GROUP_OBJECT)) {
				o365DetailsTable = "O365Groups";
				uniqId = "GROUP_ID";
			}
			selectQuery = new SelectQueryImpl(Table.getTable(o365DetailsTable));
			selectQuery.addJoin(new Join(o365DetailsTable, ACCConstants.ADSM_ACC_OBJECT_DETAILS_TABLE, new String[] { uniqId }, new String[] { "OBJECT_UNIQUE_ID" }, 2));
			selectQuery.addSelectColumn(Column.getColumn(o365DetailsTable, uniqId));
			selectQuery.addSelectColumn(Column.getColumn(o365DetailsTable, columnName));
			selectQuery.setCriteria(new Criteria(Column.getColumn(ACCConstants.ADSM_ACC_OBJECT_DETAILS_TABLE, "CAMPAIGN_ID"), this.campaignId, 0));

			dataObject = CommonUtil.getPersistence().get(selectQuery);
			iterator = dataObject.getRows(o365DetailsTable);

			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				this.selectedObjectIdList.add((String) row.get(uniqId));
				this.selectedCustomObj.put((String) row.get(uniqId), row.get(columnName));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the campaign's certifiers rows and keeps the LOGIN_ID of the first one.
	 */
	private void setACCCertifier() {
		try {
			Criteria criteria = new Criteria(Column.getColumn(ACCConstants.ADSM_ACCESS_CERTIFIERS_TABLE, "CAMPAIGN_ID"), campaignId, 0);
			DataObject dataObject = CommonUtil.getPersistenceNT().get(ACCConstants.ADSM_ACCESS_CERTIFIERS_TABLE, criteria);
			this.certifierId = (Long) dataObject.getFirstRow(ACCConstants.ADSM_ACCESS_CERTIFIERS_TABLE).get("LOGIN_ID");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The expiration text holds one entry mapping a count to a unit. The expiry is that many days,
	 * weeks or, for any other unit, months after the current local time, converted to epoch millis
	 * in the system zone. For example, {"2":"Weeks"} gives the same local time fourteen days after
	 * the load. A non-numeric count or malformed text prints the error and leaves expireTime
	 * unchanged.
	 */
	private void setExpirationTime(String expiration) {
		try {
			JSONObject jsonObject = new JSONObject(expiration);

			String expirationCount = jsonObject.keys().next();
			String expirationType = jsonObject.getString(expirationCount);
			LocalDateTime localDateTime = null;
			if (expirationType.equalsIgnoreCase("Days")) {
				localDateTime = LocalDateTime.now().plusDays(Integer.valueOf(expirationCount));
			} else if (expirationType.equalsIgnoreCase("Weeks")) {
				localDateTime = LocalDateTime.now().plusWeeks(Integer.valueOf(expirationCount));
			} else {
				localDateTime = LocalDateTime.now().plusMonths(Integer.valueOf(expirationCount));
			}
			expireTime = localDateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds entitlementDetailsList from the whole entitlement actions table, so every known
	 * action appears whether it was chosen or not. Each action looks up its mapping row in the
	 * campaign's DataObject, and the mapping id is 0 when there is none. The action's
	 * ACCEntitlement class, created by reflection, then supplies INPUT_DETAILS from that
	 * DataObject and mapping id.
	 */
	private void setEntitlementDetailsList(DataObject accDataobject) {

		try {

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ACCConstants.ADSM_ACC_ENTITLEMENT_ACTIONS_TABLE));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			Iterator<Row> iterator = dataObject.getRows(ACCConstants.ADSM_ACC_ENTITLEMENT_ACTIONS_TABLE);
			while (iterator.hasNext()) {
				JSONObject entitlementDetails = new JSONObject();
				Row entitlementRow = iterator.next();
				Long entitlementActionId = (Long) entitlementRow.get("ENTITLEMENT_ACTION_ID");
				Row entitlementDetailRow = accDataobject.getRow(ACCConstants.ADSM_ACC_TO_ENTITLEMENT_TABLE, new Criteria(Column.getColumn(ACCConstants.ADSM_ACC_TO_ENTITLEMENT_TABLE, "ENTITLEMENT_ACTION_ID"), entitlementActionId, 0));
				Long entitlementMappingid = 0L;
				if (entitlementDetailRow != null) {
					entitlementMappingid = (Long) entitlementDetailRow.get("ENTITLEMENT_MAPPING_ID");
				}
				String className = ACCUtil.getEntitlementClass(entitlementActionId);
				ACCEntitlement adEntitlement = (ACCEntitlement) Class.forName(className).newInstance();

				entitlementDetails.put("ENTITLEMENT_ACTION_ID", entitlementActionId);
				entitlementDetails.put("ENTITLEMENT_NAME", entitlementRow.get("ENTITLEMENT_ACTION_NAME"));
				entitlementDetails.put("COMPONENT", entitlementRow.get("UI_COMPONENT_NAME"));
				entitlementDetails.put("IAM_APP_ID", entitlementRow.get("IAM_APP_ID"));
				entitlementDetails.put("INPUT_DETAILS", adEntitlement.getEntitlementInputDetails(accDataobject, entitlementMappingid));
				this.entitlementDetailsList.put(entitlementDetails);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Produces the JSON the campaign editor receives for a loaded campaign. It depends on the load
	 * path: every entitlement entry must carry INPUT_DETAILS with isSelected, and expiration must
	 * be JSON text, otherwise org.json throws.
	 */
	public JSONObject serializeToJSONObject() {

		JSONObject campaignDetails = new JSONObject();
		campaignDetails.put("campaignName", this.campaignName);
		campaignDetails.put("desc", this.description);
		campaignDetails.put("selectedDomain", this.domainName);
		campaignDetails.put("selectedM365Account", this.selectedM365Account);
		campaignDetails.put("selectedPriority", this.priority);
		campaignDetails.put("entitlementDetails", this.entitlementDetailsList);

		// Selected entitlements matching the three constants tested first raise adcount, and
		// selected ones matching the five M365 constants raise m365count. The counts are added to
		// the current field values, so each call adds again.
		for (int index = 0; index < this.entitlementDetailsList.length(); index++) {

			JSONObject entitlementDetails = this.entitlementDetailsList.getJSONObject(index);
			Long entitlementId = entitlementDetails.getLong("ENTITLEMENT_ACTION_ID");
			JSONObject inputDetails = entitlementDetails.getJSONObject("INPUT_DETAILS");
			Boolean isSelect = inputDetails.getBoolean("isSelected");

			if (isSelect && (entitlementId.equals(ACCConstants.AD_GRP_PERMISSION_ENTITLEMENT) || entitlementId.equals(ACCConstants.NTFS_PERMISSION_ENTITLEMENT) || entitlementId.equals(ACCConstants.EXCH_MAILBOX_RIGHTS_ENTITLEMENT))) {
				this.adcount++;
			} else if (isSelect && (entitlementId.equals(ACCConstants.M365_GROUP_ENTITLEMENT) || entitlementId.equals(ACCConstants.M365_ROLE_ASSIGNMENT_ENTITLEMENT) || entitlementId.equals(ACCConstants.M365_APP_ASSIGNMENT_ENTITLEMENT) || entitlementId.equals(ACCConstants.M365_APP_TEAM_CHANNEL_ENTITLEMENT) || entitlementId.equals(ACCConstants.M365_EXCH_ONLINE_MAILBOX_ENTITLEMENT))) {

				this.m365count++;
			}

		}

		// identityType is 3 only when some M365 entitlement and no AD entitlement is counted. For
		// example, adcount 0 with m365count 2 gives 3, while adcount 1, or both counts at 0, gives
		// 1.
		if (adcount == 0 && m365count != 0) {
			campaignDetails.put("identityType", 3);
		} else {
			campaignDetails.put("identityType", 1);
		}

		campaignDetails.put("m365count", m365count);
		campaignDetails.put("adcount", adcount);
		campaignDetails.put("schStartDate", new SimpleDateFormat("yyyy/MM/dd").format(new Date(this.startDate)));
		campaignDetails.put("schNever", this.isNever);
		// A schedule with no end sends an empty end date together with schNever true.
		if (this.isNever) {
			campaignDetails.put("schEndDate", "");
		}else {
			campaignDetails.put("schEndDate", new SimpleDateFormat("yyyy/MM/dd").format(new Date(this.endDate)));
		}

		campaignDetails.put("campaignSettings", getCampaignSettingJSON());
		campaignDetails.put("certifierType", this.certifierType);

		// The first key is the count and its value is the unit, which is echoed as
		// selectedExpireType.
		JSONObject jsonObject = new JSONObject(this.expiration);
		String expirationCount = jsonObject.keys().next();
		String expirationType = jsonObject.getString(expirationCount);
		campaignDetails.put("expiration", jsonObject);
		campaignDetails.put("selectedExpireType", expirationType);
		campaignDetails.put("objectSelection", getObjectSelectionJSON());
		return campaignDetails;
	}

	/**
	 * Uses the same campaignSettings keys that the request constructor reads, so the editor can
	 * send them back unchanged.
	 */
	private JSONObject getCampaignSettingJSON() {

		JSONObject campaignSettings = new JSONObject();
		campaignSettings.put("commentsOnCertify", this.commentsOnCertify);
		campaignSettings.put("commentsOnRevoke", this.commentsOnRevoke);
		campaignSettings.put("allowReassignment", this.allowReassignment);
		campaignSettings.put("preventSelfCertification", this.preventSelfCertification);
		campaignSettings.put("allowBulkCertifications", this.allowBulkCertifications);
		campaignSettings.put("closingAction", this.closingAction);
		return campaignSettings;
	}

	/**
	 * The selection type goes under objSelectionType and the id-to-name map under selectedObjs.
	 */
	private JSONObject getObjectSelectionJSON() {
		JSONObject objectSelection = new JSONObject();
		objectSelection.put("objectType", objetctType);
		objectSelection.put("objSelectionType", objectSelecionType);
		objectSelection.put("selectedObjs", selectedCustomObj);
		return objectSelection;
	}

	/**
	 * ORs the new value in, so once any caller reports true the flag stays true; for example, true
	 * followed by false leaves true.
	 */
	public void setObjAvailableToCreateRequest(boolean objAvailableToCreateRequest) {

		this.isObjAvailableToCreateRequest = this.isObjAvailableToCreateRequest | objAvailableToCreateRequest;
	}

	/**
	 * Appends the message for a known code only once per code; a repeated code returns early, and
	 * an unknown code is recorded without adding any text. Messages are joined in call order with
	 * no separator.
	 */
	public void updateErrorMsg(Integer errorCode) {
		if (errorCodes.contains(errorCode)) {
			return;
		}
		if (errorCode.equals(ACCConstants.EXCLUDED_GROUP_SPECIFIED)) {
			errorMsg.append(rb.getString("admp.auto.acc.unauthorised_group_entitlement_selected"));
		} else if (errorCode.equals(ACCConstants.O365_DOMAIN_DETAILS_EMPTY)) {
			errorMsg.append(rb.getString("admp.mgmt.fc_layout.no_office365_credentials"));
		} else if (errorCode.equals(ACCConstants.EMPTY_ENTITLEMENT_TASK)) {
			errorMsg.append(rb.getString("admp.auto.acc.empty_entitlement_task_message"));
		} 
		errorCodes.add(errorCode);
	}

	public String getErrorMsg() {
		return errorMsg.toString();
	}

	/**
	 * Treats the argument as a resource key and appends its text after any earlier messages.
	 */
	public void setErrorMsg(String message) {
		errorMsg.append(rb.getString(message));
	}

	public boolean getObjAvailableToCreateRequest() {
		return isObjAvailableToCreateRequest;
	}

	/**
	 * Replaces the list reference, so later reads see the caller's list.
	 */
	public void setSelectedGuids(ArrayList<String> selectedGuids) {
		this.selectedGuids = selectedGuids;
	}

	// GetterMethods

	public Long getCampaignId() {
		return campaignId;
	}

	public String getCampaignName() {
		return campaignName;
	}

	@Override
	public String getDomainName() {
		return domainName;
	}

	@Override
	public String getM365Account() {
		return selectedM365Account;
	}

	public Long getScheduleId() {
		return schedulerId;
	}

	public Long getSlaId() {
		return slaId;
	}
	public boolean getCustomScheduler() {
		return customScheduler;
	}

	@Override
	public Long getCreatedBy() {
		return createdBy;
	}

	@Override
	public ArrayList getReportIDS() {
		return reportIDS;
	}

	public Integer getObjectSelectionType() {
		return objectSelecionType;
	}

	public Long getCertificationRuleId() {
		return certificationRuleId;
	}

	public String getSubject() {
		return subject;
	}

	public String getDescription() {
		return description;
	}

	public Long getExpireTime() {
		return expireTime;
	}

	public String getTimeSummary() {
		return timeSummary;
	}

	public ArrayList<String> getSelectedGuids() {
		return selectedGuids;
	}

	public Long getCertifierId() {
		return certifierId;
	}

	public Integer getCertifierType() {
		return certifierType;
	}

	@Override
	public Integer getCategory() {
		return this.category;
	}

	@Override
	public Integer getSubCategory() {
		return this.subCategory;
	}

	public ArrayList<ACCEntitlementAction> getEntitlementActions() {
		return this.entitlementList;
	}

	public ArrayList getActionDetailsList() {
		return accActionIds;
	}

	public Long getStartTime() {
		return startTime;
	}
	
	public Long getStartDate(){
		return startDate;
	}
	
	public Long getEndDate(){
		return endDate;
	}
	public boolean getIsNever(){
		return isNever;
	}

	@Override
	public ArrayList getContainerList() {
		return containerList;
	}

	@Override
	public Long getSchedulerId() {
		return schedulerId;
	}

	@Override
	public ArrayList getExcludedContainerList() {
		return exclContainerList;
	}

	@Override
	public Boolean getExcludeChildContainer() {
		return isExclChildOU;
	}

	@Override
	public Long getInitialTimeForRegenerateReport() {
		return initialTimeForRegenerateReport;
	}

	public Integer getObjectType() {
		return this.objetctType;
	}

	public Integer getPriority() {
		return this.priority;
	}

	public boolean getCommentsOnCertify() {
		return this.commentsOnCertify;
	}

	public boolean getCommentsOnRevoke() {
		return this.commentsOnRevoke;
	}

	public boolean getAllowBulkCertification() {
		return this.allowBulkCertifications;
	}

	public boolean getPreventSelfCertification() {
		return this.preventSelfCertification;
	}

	public Integer getClosingAction() {
		return this.closingAction;
	}

	public ReportFilterConfig getReportFilterConfig() {
		return this.reportFilterConfig;
	}

	public String getExpiration() {
		return this.expiration;
	}

	public ArrayList<String> getSelectedObjectIdList() {
		return selectedObjectIdList;
	}

	public void setSelectedObjectIdList(ArrayList<String> selectedObjectIdList) {
		this.selectedObjectIdList = selectedObjectIdList;
	}
}
