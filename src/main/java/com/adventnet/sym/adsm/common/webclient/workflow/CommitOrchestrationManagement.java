/*
 * Runs orchestration templates as the commit step of workflow and automation requests. For a task
 * linked to a bulk object-creation batch, commitRequest goes through each stored object row. For
 * each row it writes an audit entry, resolves the object's GUID, runs the chosen orchestration
 * template and records the run status on the audit row and the bulk-management view. It can then
 * fire automation notifications. For a single directory object, commit reads the template from the
 * request inputs, checks licensing and template state, marks the result row as executing and
 * starts the template. Both paths share inherited state such as domainName, executionId and the
 * completion flag.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.admin.SearchProfileConstants;
import com.adventnet.sym.adsm.common.server.admin.SearchProfileHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationMacro;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationProfileHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplate;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTrigger;
import com.adventnet.sym.adsm.common.server.automation.AutomationNotificationMacro;
import com.adventnet.sym.adsm.common.server.automation.AutomationSingleNotify;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.automation.hcm.ADMPExternalDSHistoryReportUtil;
import com.adventnet.sym.adsm.common.server.automation.orchestration.ADMPMacroParser;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUpdateHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.ScheduledMgmtUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFViewRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowCommit;
import com.manageengine.ads.fw.incident.imworkflow.IMDataTemplate;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Commit listener whose commit work is an orchestration template run, not a direct directory
 * change. Results and completion are reported through the inherited updateResult and completion
 * flag.
 */
public class CommitOrchestrationManagement extends WorkFlowCommitListener  {

	/**
	 * Chooses the path by whether the task has a linked object-creation batch. Without a
	 * USER_CREATION_ID the inherited single-object handling runs; otherwise the batch is processed
	 * here.
	 */
	@Override
	public void commitReqMonitorFollowRequestTask(Long requestId, Long reqMonitorTaskId, Long loginId,
			HashMap inputDetails, AdventNetResourceBundle rb) {
		HashMap resultMap = WorkFlowCommit.getReqTaskUserCreationDetails(reqMonitorTaskId);
		Long objectCreationId = (Long) resultMap.get("USER_CREATION_ID");
		if (objectCreationId == null) {
			commitReqMonitorFollowRequestTask1(requestId, reqMonitorTaskId, loginId, inputDetails, rb);
		} else {
			System.out.println("commitReqMonitorFollowRequestTask   resultMap "+resultMap);
			// commitRequest reads reqTaskId back from this map when it builds the notification
			// data, so it must be added before the call.
			resultMap.put("reqTaskId", reqMonitorTaskId);
			commitRequest(resultMap, loginId, inputDetails, rb, requestId);
		}
	}
	
	/**
	 * Processes every object row of one creation batch in ascending OBJECT_INDEX_ID order.
	 * Failures are not isolated per row: any exception ends the loop, is stored through
	 * updateResult, and the remaining rows are left unprocessed. isCompleted is set at the end
	 * whether or not an exception occurred.
	 */
	public void commitRequest(HashMap resultMap, Long loginId, HashMap inputDetails, AdventNetResourceBundle rb, Long requestId) {
		// Holds the parser of the most recently processed row. After the loop only that parser
		// supplies the GUID and sAMAccountName for the notification list.
		ADMPMacroParser macroParser = null;
		// Collects the audit object id of every row, so notifications can cover the whole batch.
		ArrayList<Long> auditObjectIdList = new ArrayList<Long>();
		try {
			DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
			Long objectCreationId = (Long) resultMap.get("USER_CREATION_ID");
			Properties properties = FcLayoutViewHandler.getObjectCreationIdDetails(objectCreationId);
			this.domainName = (String)properties.get("DOMAIN_NAME");
			// With no creation id there is no batch. The result is recorded and completion is set
			// before any query runs.
			if(objectCreationId == null) {
				updateResult(null, null, Boolean.TRUE);
				setCompleted(true);
				return;
			}
			SelectQuery query = new SelectQueryImpl(new Table("FcBulkUserSingleVals"));
			query.addJoin(new Join("FcBulkUserSingleVals", "FcBulkObjectIndexDetails", new String[] { "OBJECT_INDEX_ID" }, new String[] { "OBJECT_INDEX_ID" }, 1));
			Criteria crit = new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_CREATION_ID"), objectCreationId, 0);
			crit = crit.and(new Criteria(Column.getColumn("FcBulkUserSingleVals", "OBJECT_INDEX_TYPE"), Integer.valueOf(1), 0));
			query.setCriteria(crit);
			// The ascending sort fixes the row order that objIndex counts. The position keys in
			// indexVsUniqueIdMap therefore line up with rows by this order.
			query.addSortColumn(new SortColumn("FcBulkUserSingleVals", "OBJECT_INDEX_ID", true));
			query.addSelectColumn(Column.getColumn("FcBulkUserSingleVals", "*"));
			query.addSelectColumn(Column.getColumn("FcBulkObjectIndexDetails", "*"));
			DataObject objectDetailsDO = com.manageengine.ads.fw.util.CommonUtil.getPersistence().get(query);
			Long objectIndexId = null;
			Long templateId = null;
			JSONObject indexVsUniqueIdMap = new JSONObject();
			// indexVsUniqueIdMap arrives as a JSON string input. It is parsed and then removed
			// from the caller's input list, so this call changes the caller's inputDetails. A null
			// value yields an empty map, which leaves every uniqueID null.
			ArrayList<AdmpInput> inputsDetails = (ArrayList) inputDetails.get("MultipleInputs");
			if (inputsDetails != null && !inputsDetails.isEmpty()) {
				Iterator<AdmpInput> iterator = inputsDetails.iterator();
				while (iterator.hasNext()) {
					AdmpInput admpInput = iterator.next();
					if ("indexVsUniqueIdMap".equalsIgnoreCase(admpInput.getName())) {
						indexVsUniqueIdMap = admpInput.getValue() != null ? new JSONObject(admpInput.getValue()) : new JSONObject();
						iterator.remove();
					}
					// Only the first option of an orchestration multi-input is read. If several
					// such inputs exist, the last one seen sets templateId.
					if (admpInput.getIsMultiple() && "orchestration".equalsIgnoreCase(admpInput.getName())) {
						ArrayList<FcOption> inputsList = admpInput.getMultipleInput();
						Iterator iterator1 = inputsList.iterator();
						if (iterator1.hasNext()) {
							FcOption fcOption = (FcOption) iterator1.next();
							templateId = Long.valueOf(fcOption.getValue());
						}
					}
				}
			}
			// objIndex counts rows from zero and is incremented only after the lookup below, so
			// the first row uses key "0".
			int objIndex = 0;
			for (Iterator it = objectDetailsDO.getRows("FcBulkUserSingleVals"); it.hasNext();) {
				// Finds the history-report id for this position. For example, a map {"0":"57"}
				// gives the first row uniqueID 57 and every later row null.
				Long uniqueID = indexVsUniqueIdMap.has(String.valueOf(objIndex)) ? Long.valueOf(String.valueOf(indexVsUniqueIdMap.get(String.valueOf(objIndex)))) : null;
				Integer objectType = Integer.valueOf(1);
				JSONArray jsonArr = new JSONArray();
				Row objectDetailRow = (Row) it.next();
				objIndex++;
				String objectName="";
				// Reads OBJECT_INDEX_ID back through the joined details table. It equals the row's
				// own OBJECT_INDEX_ID and keys both the audit object and the bulk status update.
				objectIndexId = objectDetailsDO.getRow("FcBulkObjectIndexDetails",new Criteria(Column.getColumn("FcBulkObjectIndexDetails","OBJECT_INDEX_ID"),objectDetailRow.getLong("OBJECT_INDEX_ID"),0)).getLong("OBJECT_INDEX_ID");
				HashMap<String, String> objectProps = new HashMap();
				List<String> columns = objectDetailRow.getColumns();
				JSONObject userNameJsonObject = null;
				// Only non-null columns are copied into objectProps, all as strings. objectName
				// becomes the first non-empty value among DISPLAY_NAME, EMAIL_ADDRESS, FULL_NAME,
				// SAM_ACCOUNT_NAME and LOGON_NAME. "First" follows the row's column order, not the
				// order of these checks.
				for (String column : columns) {
					if (objectDetailRow.get(column) != null) {
						objectProps.put(column, String.valueOf(objectDetailRow.get(column)));
						String displayName = null;
						if(column.equalsIgnoreCase("DISPLAY_NAME")) {
							displayName = String.valueOf(objectDetailRow.get(column));
							if(objectName.equals("")) {
								objectName = displayName;
							}
						}
						String email = null;
						if(column.equalsIgnoreCase("EMAIL_ADDRESS")) {
							email = String.valueOf(objectDetailRow.get(column));
							if(objectName.equals("")) {
								objectName = email;
							}
						}
						String userName = null;
						if(column.equalsIgnoreCase("FULL_NAME")) {
							userName = String.valueOf(objectDetailRow.get(column));
							if(objectName.equals("")) {
								objectName = userName;
							}
						}
						String samAccountName = null;
						if(column.equalsIgnoreCase("SAM_ACCOUNT_NAME")) {
							samAccountName = String.valueOf(objectDetailRow.get(column));
							if(objectName.equals("")) {
								objectName = samAccountName;
							}
						}
						if(column.equalsIgnoreCase("LOGON_NAME")) {
							String logonName = String.valueOf(objectDetailRow.get(column));
							if(objectName.equals("")) {
								objectName = logonName;
							}
						}
						// The name variables are reset for every column, so this can run for both
						// the DISPLAY_NAME and FULL_NAME columns. They share one full-name entry,
						// and the FULL_NAME column takes precedence.
						if(userName!=null || (displayName!=null && userNameJsonObject==null)) {
							if(userNameJsonObject==null) {
								userNameJsonObject = new JSONObject();
								jsonArr.put(userNameJsonObject);
							}
							userNameJsonObject.put("columnId", FcExecuteActionConstants.FULL_NAME_COLUMN_ID);
							// When FULL_NAME is empty and there is no display name, the entry
							// keeps "-". Otherwise escape characters are removed from the chosen
							// name before display.
							String userNameForJson = "-";
							if(userName!=null && userName.length()>0) {
								userNameForJson = CommonUtil.deEscapeString(userName, UserMgmtUtil.USERNAME_ESCAPE_CHARECTERS);
							} else if(displayName!=null) {
								userNameForJson = CommonUtil.deEscapeString(displayName, UserMgmtUtil.USERNAME_ESCAPE_CHARECTERS);
							}
							userNameJsonObject.put("value", userNameForJson);
						}
						// Each SAM_ACCOUNT_NAME column adds its own entry to jsonArr, which is
						// later shown with the row's bulk status.
						if(samAccountName != null) {
							JSONObject samAccountNameJsonObject = new JSONObject();
							samAccountNameJsonObject.put("columnId", FcExecuteActionConstants.SAM_ACCOUNT_NAME_COLUMN_ID);
							samAccountNameJsonObject.put("value", samAccountName);
							jsonArr.put(samAccountNameJsonObject);
						}
					}
				}
				// Each row gets its own audit record under action 12099 in the shared
				// auditDataObj. The host value is the operating-system user name of the running
				// JVM.
				String moduleUsed = rb.getString("admp.auto.automation.heading.automation");
				String hostId = System.getProperty("user.name");
				Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, Integer.valueOf(12099), auditDataObj, rb, moduleUsed,this.requestId);
				Long objectId = HDTAuditUtil.fillAuditObjDetails(audit_id, objectIndexId, objectName, this.domainName, auditDataObj);
				auditObjectIdList.add(objectId);
				String guid = "NOT_FOUND";
				// The GUID lookup tries the search profile's key columns in order and stops at the
				// first one present in the row. If none is present, guid stays NOT_FOUND.
				ArrayList keyColumnNames = SearchProfileHandler.getColumnsList("ADSMSPSearchColumns", SearchProfileConstants.AUTOMATION_CSV_USER_CREATION_MODIFICATION_TEMPLATE_SEARCH_PROFILE_ID, objectType);
				for (String keyColumn : (ArrayList<String>) keyColumnNames) {
					if (objectProps.containsKey(keyColumn)) {
						guid = OrchestrationUtil.getObjectGUId(this.domainName, keyColumn, objectProps.get(keyColumn));
						break;
					}
				}
				Row obj_row = auditDataObj.getRow("ADSMAuditObjs", new Criteria(Column.getColumn("ADSMAuditObjs", "OBJECT_ID"), objectId, 0));
				// MORE_THAN_ONE_OBJECT means the key value matched several objects. In that case
				// the template is not run and the row is reported as an error.
				if (!guid.equalsIgnoreCase("MORE_THAN_ONE_OBJECT")) {
					IMDataTemplate orchestrationTemplate = new IMDataTemplate(templateId);
					boolean isADObject = true;
					// NOT_FOUND treats the row as a non-directory object. The audit GUID is
					// blanked, the parser is built with isADObject false, and any history entry is
					// given status 3.
					if (guid.equalsIgnoreCase("NOT_FOUND")) {
						obj_row.set("OBJECT_GUID", "");
						isADObject = false;
						macroParser = new ADMPMacroParser(objectProps, objectType, loginId, this.domainName, orchestrationTemplate.getTemplateName(), "admp.common.text.orchestration", rb, isADObject);
						macroParser.init();
						if (uniqueID != null) {
							ADMPExternalDSHistoryReportUtil.updateIndividualUserStatus(uniqueID, 3);
						}
					}else {
						obj_row.set("OBJECT_GUID", guid);
						macroParser = new ADMPMacroParser(objectProps, objectType, loginId, this.domainName, orchestrationTemplate.getTemplateName(), "admp.common.text.orchestration", rb, isADObject);
						macroParser.init();
						// For a found object, the logon name resolved by the parser is written to
						// the history report, or an empty string if the parser has none.
						if (uniqueID != null) {
							String logonName = macroParser.getObjData().get("LOGON_NAME") != null ? String.valueOf(macroParser.getObjData().get("LOGON_NAME")) :"";
							ADMPExternalDSHistoryReportUtil.updateLogonName(uniqueID, logonName);
						}
					}
					// The audit changes are persisted before executeTemplate is called with the
					// same audit data object.
					CommonUtil.getPersistence().update(auditDataObj);
					WFViewRequest wfViewRequest = new WFViewRequest(requestId, rb);
					// executionId is the inherited field, so after the loop it holds the id of the
					// last row's run. Each run's status string is copied to its audit row and to
					// the bulk view.
					executionId = OrchestrationUtil.executeTemplate(templateId, loginId, Integer.valueOf(1), this.domainName, rb, objectProps, objectId, auditDataObj, macroParser, orchestrationTemplate,"AUTOMATION_EXTERNAL_DS",objectIndexId,wfViewRequest.getSubject());
					String status = OrchestrationUtil.getExecutionHistoryStatus(executionId.toString(), rb);
					obj_row.set("STATUS", status);
					FcLayoutUpdateHandler.updateBulkMgmtStatus(objectIndexId, "EXECUTING", status, jsonArr);
				} else {
					FcLayoutUpdateHandler.updateBulkMgmtStatus(objectIndexId, "ERROR", rb.getString("admp.user_mgmt.native.failure.search_returns_multiple_users"), jsonArr);
					obj_row.set("STATUS", rb.getString("admp.user_mgmt.native.failure.search_returns_multiple_users"));
				}
				// STATUS_CODE 1 is set on both branches. The audit data is persisted again for
				// every row.
				obj_row.set("STATUS_CODE", Integer.valueOf(1));
				auditDataObj.updateRow(obj_row);
				CommonUtil.getPersistence().update(auditDataObj);
			}
			// nameVsDetails stays empty unless the last parser found a GUID. It is keyed by that
			// object's sAMAccountName, or by an empty string if there is none.
			Hashtable nameVsDetails = new Hashtable();
			if(macroParser != null && macroParser.getObjectGuid() != null && !macroParser.getObjectGuid().isEmpty()) {
				Hashtable nameVsDetails1 = new Hashtable();
				nameVsDetails1.put("object_guid", macroParser.getObjectGuid());
				nameVsDetails.put(macroParser.getObjData().get("SAM_ACCOUNT_NAME") != null ? macroParser.getObjData().get("SAM_ACCOUNT_NAME") : "", nameVsDetails1);
				macroParser.setNameVsDetails(nameVsDetails);
			}
			// Notifications run only when a macro was registered for this request id and its
			// automation has notifications enabled.
			NotificationMacro macro = (NotificationMacro)NotificationTemplateHandler.macroMap.get(requestId);
			if (macro != null && AutomationUtil.isNotifyEnabledAutomation((Long)macro.getIds().get("automationId"))) {
				String filePath = new File(System.getProperty("server.home")).getAbsolutePath();
				// The regex replaces a backslash, "bin", a backslash and the next two characters.
				// For example, C:\srv\bin\.. becomes C:\srv\audit-data, and Notification is then
				// appended. A path without that pattern is kept unchanged.
				filePath = filePath.replaceFirst("\\\\bin\\\\..", "\\\\audit-data");
				filePath = filePath + File.separator + "Notification";
				// A per-technician directory, named from the login id, is created under the
				// notification folder.
				String storageDir = NotificationProfileHandler.createNotificationDirectory("Technician_" + loginId, filePath);
				NotificationMacro notificationMacro = new AutomationNotificationMacro();
				// auditDO carries the batch data to the notification macro. It holds the audit
				// data object, every audit object id, the name-to-GUID list, ids taken from the
				// registered macro and, when available, the batch's index details.
				Hashtable auditDO = new Hashtable();
				auditDO.put("auditDO", auditDataObj);
				auditDO.put("objectId", Integer.valueOf(1));
				auditDO.put("auditObjectIdList", auditObjectIdList);
				auditDO.put("list", nameVsDetails);
				auditDO.put("storageDir", storageDir);
				auditDO.put("reportId", ReportsUtil.BULK_USER_CREATION_REPORT_ID);
				auditDO.put("automationId", macro.getIds().get("automationId"));
				auditDO.put("autoRaisedId", macro.getIds().get("autoRaisedId"));
				auditDO.put("requestId", macro.getIds().get("requestId"));
				auditDO.put("reqTaskId", (Long) resultMap.get("reqTaskId"));
				auditDO.put("errorMessage", macro.getIds().get("errorMessage"));
				ArrayList<Long> objectIndexIds = FcLayoutViewHandler.getObjectIndexIds(objectCreationId);
				HashMap audit_info = FcLayoutViewHandler.getObjectIndexDetails(objectIndexIds);
				if (audit_info != null) {
					auditDO.put("audit_info", audit_info);
				}
				notificationMacro.init(auditDO);
				ArrayList<Long> templateList = ScheduledMgmtUtil.getSelectedTemplateList((Long)macro.getIds().get("automationId"));
				// For automations marked single-notify, the domain's User data is refreshed before
				// the notification templates are loaded.
				if (AutomationSingleNotify.isAutomationWithSingleNotify((Long)macro.getIds().get("automationId"))) {
					DomainHandler.updateDomainDatas(this.domainName, loginId, new String[] { "User" }, true);
				}
				ArrayList<NotificationTemplate> associatedTemplates = new ArrayList();
				// Each selected notification template id is turned into a NotificationTemplate
				// built from its stored details.
				for (Long notificationTemplateId : templateList) {
					JSONObject jsonObject = NotificationTemplateHandler.getTemplateDetails(notificationTemplateId, rb);
					NotificationTemplate notificationTemplate = new NotificationTemplate(notificationTemplateId, jsonObject);
					associatedTemplates.add(notificationTemplate);
				}
				String automationName = AutomationUtil.getAutomationNameFromAutomationId((Long)auditDO.get("automationId"));
				NotificationTrigger trigger = new NotificationTrigger(this.domainName, rb, loginId, notificationMacro, "Automation", automationName);
				trigger.setNotificationTemplates(associatedTemplates);
				
				// The trigger is started only after its templates are set.
				trigger.start();
			}
		} catch (Exception e) {
			// Any exception, including one raised while handling a single row, is recorded as the
			// commit result with its message. isCompleted is still set below.
			e.printStackTrace();
			updateResult(null, e.getMessage(), Boolean.TRUE);
		}
		this.isCompleted = true;
	}

	/**
	 * Commits a single directory object and returns a message key or localized text to the caller.
	 * On failure it returns the exception message instead of throwing. The template id comes from
	 * the first option of multi-value inputs; if there are several, the last one wins.
	 */
	@Override
	protected String commit(HashMap result, HashMap requestActionDetails, Long loginId, AdventNetResourceBundle rb,
			Hashtable audit_info, DataObject auditDataObj) {
		// Demo mode or a missing orchestration license stops the commit before any input is read.
		if(com.manageengine.ads.fw.util.CommonUtil.isDemo() || !OrchestrationUtil.isOrchestrationLicensed()){
			return "admp.mgmt.user_mgmt.naming_attribs.statmsg.license_error";
		}
		Long auditObjId = (Long) audit_info.get("object_id");
		String objectGUID = (String) result.get("OBJECT_GUID");
		// The value under key 1004 is used both as DN and as the target map's value for the GUID.
		String DN = String.valueOf(result.get(Integer.valueOf(1004)));
		ArrayList<AdmpInput> inputsDetails = (ArrayList) requestActionDetails.get("MultipleInputs");
		HashMap<String, String> inputDetails = new HashMap();
		if (!inputsDetails.isEmpty()) {
			for (AdmpInput admpInput : inputsDetails) {
				if (admpInput.getIsMultiple()) {
					ArrayList<FcOption> inputsList = admpInput.getMultipleInput();
					Iterator iterator = inputsList.iterator();
					if (iterator.hasNext()) {
						FcOption fcOption = (FcOption) iterator.next();
						inputDetails.put("templateId", fcOption.getValue());
					}
				}
			}
		}
		String templateIds = String.valueOf(inputDetails.get("templateId"));
		// Non-digit characters are stripped before parsing, so "[42]" becomes 42.
		Long templateId = Long.parseLong(templateIds.replaceAll("[^0-9]", ""));
		// A template reported as disabled or deleted ends the commit with that message key.
		if(!OrchestrationUtil.getTemplateStatus(templateId, Integer.valueOf(1))){
			return "admp.auto.mgmt_profile.orchestration_template_disabled_deleted";
		}
		String domainName = String.valueOf(result.get(Integer.valueOf(1143)));
		String actionId = "12011";
		List<String> actionIdList = new ArrayList();
		actionIdList.add(actionId);
		// Exactly one GUID and one audit object id are set up, so the loop below runs once. Its
		// guard also stops the loop if the target map is empty.
		LinkedHashMap targetObjectsGUIDOUName = new LinkedHashMap();
		targetObjectsGUIDOUName.put(objectGUID, String.valueOf(result.get(Integer.valueOf(1004))));
		ArrayList<Long> auditObjectIdList = new ArrayList();
		auditObjectIdList.add(auditObjId);
		Integer objectType = Integer.valueOf(1);
		Hashtable nameVsDetails = new Hashtable();
		Hashtable nameVsDetails1 = new Hashtable();
		nameVsDetails1.put("object_guid", objectGUID);
		// nameVsDetails maps the value under key 1006 to the object's GUID for the template run.
		nameVsDetails.put(String.valueOf(result.get(Integer.valueOf(1006))), nameVsDetails1);
		List<String> guidList = new ArrayList(targetObjectsGUIDOUName.keySet());
		for (int index = 0; (index < auditObjectIdList.size()) && (targetObjectsGUIDOUName.size() > 0); index++) {
			auditObjId = auditObjectIdList.get(index);
			objectGUID = guidList.get(index);

			try {
				com.manageengine.ads.fw.util.CommonUtil.getPersistence().update(auditDataObj);
				String moduleName = requestActionDetails.get("MODULE_NAME").toString();
				// A MODULE_NAME matching the automation heading key or its localized text selects
				// AUTOMATION; any other value selects WORKFLOW.
				if ((moduleName != null) && ((moduleName.equalsIgnoreCase("admp.auto.automation.heading.automation")) || (moduleName.equalsIgnoreCase(rb.getString("admp.auto.automation.heading.automation"))))) {
					moduleName = "AUTOMATION";
				} else {
					moduleName = "WORKFLOW";
				}
				WFViewRequest wfViewRequest = new WFViewRequest(requestId, rb);
				// Before the run, the inherited result row is marked as executing and not
				// successful, then persisted. Its UNIQUE_ID is passed to executeTemplate.
				autoReqResultGuidRow.set("MESSAGE", rb.getString("ads.incident_workflow.exec_status.executing"));
				autoReqResultGuidRow.set("IS_SUCCESS", Boolean.valueOf(false));
				actionDetailsHistoryDO.updateRow(autoReqResultGuidRow);
				com.manageengine.ads.fw.util.CommonUtil.getPersistence().update(actionDetailsHistoryDO);
				executionId = OrchestrationUtil.executeTemplate(nameVsDetails, actionId, templateId, objectGUID, loginId, objectType, domainName, DN, rb, auditDataObj, auditObjId, moduleName,wfViewRequest.getSubject(),Long.valueOf(autoReqResultGuidRow.get("UNIQUE_ID").toString()));
			} catch (Exception ex) {
				// On failure the error is stored through updateResult, and its message is returned
				// as the commit text.
				ex.printStackTrace();
				updateResult(objectGUID, ex.getMessage(), Boolean.valueOf(true));
				return ex.getMessage();
			}
		}
		// The returned text reports the run as executing, not as finished.
		return rb.getString("ads.incident_workflow.exec_status.executing");
	}
}
