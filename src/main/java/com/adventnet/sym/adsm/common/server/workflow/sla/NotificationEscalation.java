/*
 * Sends an SLA escalation notification for one workflow request. The caller sets the action input,
 * the shared addon JSON and the request ID, then calls execute. A null actionInput makes execute
 * do nothing, but otherwise addonJson must already be set because execute both reads and writes
 * it. execute resolves the templates named in the action input, builds a macro map from the
 * request loaded through WFViewRequest, and collects per-task properties from the first instant
 * task set. All of it goes to a NotificationTrigger flagged as an SLA notification. Any exception
 * is printed and swallowed, so a failure before the trigger starts means no notification is sent
 * and nothing is rethrown.
 */
package com.adventnet.sym.adsm.common.server.workflow.sla;

import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.acc.ACCUtil;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPAuthUtil;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationMacro;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationProfileHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplate;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTrigger;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.metrack.METrackerConstantsUtil;
import com.adventnet.sym.adsm.common.server.metrack.ModuleFeatureCountsHandler;
import com.adventnet.sym.adsm.common.server.workflow.WFAccessCertificationHandler;
import com.adventnet.sym.adsm.common.server.workflow.WFAttributeHandler;
import com.adventnet.sym.adsm.common.server.workflow.WFNotificationMacro;
import com.adventnet.sym.adsm.common.server.workflow.WFTask;
import com.adventnet.sym.adsm.common.server.workflow.WFTaskSet;
import com.adventnet.sym.adsm.common.server.workflow.WFViewRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

public class NotificationEscalation implements WorkflowEscalation {
    private JSONObject actionInput = null;
    /**
     * Shared store whose "notificationTemplates" entry maps template ID strings to loaded
     * NotificationTemplate objects, so repeated escalations can reuse them.
     */
    private JSONObject addonJson = null;
    private Long requestId = null;

    @Override
    public void setActionInput(JSONObject actionInput) {
        this.actionInput = actionInput;
    }

    @Override
    public void setAddonJson(JSONObject addonJson) {
        this.addonJson = addonJson;
    }

    @Override
    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    @Override
    public void execute() {
        try {
            if (actionInput != null) {    
                AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
                // Only the keys of the "templates" object are used; each key is a numeric template
                // ID held as a string.
                Iterator<String> templateIds = actionInput.getJSONObject("templates").keys();
                JSONObject notificationTemplates = addonJson.has("notificationTemplates")
                        ? addonJson.getJSONObject("notificationTemplates")
                        : new JSONObject();
                ArrayList<NotificationTemplate> associatedTemplates = new ArrayList<NotificationTemplate>();
                while (templateIds.hasNext()) {
                	String templateId = templateIds.next();
                    // On a cache miss the key is parsed as a Long, so a non-numeric key throws and
                    // aborts the whole execute.
                    if (!notificationTemplates.has(templateId)) {
						Long notificationTemplateId = Long.parseLong(templateId);
						JSONObject templateDetails = NotificationTemplateHandler
								.getTemplateDetails(notificationTemplateId, rb);
						NotificationTemplate notificationTemplate = new NotificationTemplate(notificationTemplateId,
								templateDetails);
						notificationTemplates.put(templateId, notificationTemplate);
					}
					associatedTemplates.add((NotificationTemplate) notificationTemplates.get(templateId));
				}
				// Written back so that later runs sharing this addonJson skip reloading the same
				// templates.
				addonJson.put("notificationTemplates", notificationTemplates);

				NotificationMacro notificationMacro = new WFNotificationMacro();
				Hashtable<String, Object> macroDetailsMap = new Hashtable<String, Object>();

			    // Loading workflow variables from request id
				WFViewRequest wfViewRequest = new WFViewRequest(requestId, rb);
				// Task details are loaded first so that the status values and task set lists read
				// below are filled in.
				wfViewRequest.updateWFTaskDetails();
				// The int statuses are widened to Long because the macro map stores them as Long
				// values.
				Long wfStatus = (long) wfViewRequest.getWorkflowStatus().intValue();
				Long requestStatus = (long) wfViewRequest.getRequestStatus().intValue();
				HashMap<?, ?> auditInfo = new HashMap<>();
				Long objectCreationID = wfViewRequest.getADMPTaskForNotification();
				// The audit info source has a fixed priority: reset-password details come first,
				// then the details of the object-creation task, and otherwise the map stays empty.
				if(wfViewRequest.getIsResetPasswordAction()) {
					auditInfo = wfViewRequest.getResetPasswordNotification();
				}else if (objectCreationID != null) {
					auditInfo = FcLayoutViewHandler.getUserObjectDetails(objectCreationID);
				}

				// Creating macro details map
				macroDetailsMap.put("requestId", requestId);
				macroDetailsMap.put("triggerId", requestStatus);
				macroDetailsMap.put("adsmWorkFlowStatusID", wfStatus);
				macroDetailsMap.put("audit_info", auditInfo);
				macroDetailsMap.put("domainName", wfViewRequest.getDomainName());
				macroDetailsMap.put("isWorkFlow", true);

				// The notification is always built and stored under the admin login, not under any
				// technician tied to the request.
				Long loginId = ADMPAuthUtil.ADMIN_LOGIN_ID;
				// Notification storage directory is kept under audit-data instead of bin
				String filePath = new File(System.getProperty("server.home")).getAbsolutePath();
				// Rewrites a Windows-style path ending in bin followed by two more characters, so
				// that for example "C:\App\bin\.." becomes "C:\App\audit-data"; paths without that
				// pattern are left as they are.
				filePath = filePath.replaceFirst("\\\\bin\\\\..", "\\\\audit-data");
				filePath = filePath + File.separator + "Notification";
				String storageDir = NotificationProfileHandler.
						createNotificationDirectory("Technician_" + loginId, filePath);
				macroDetailsMap.put("storageDir", storageDir);
				notificationMacro.init(macroDetailsMap);

				String source = "admp.workflow.sla.title_name";

				Long automationId  = AutomationUtil.getAutomationIdForRequest(requestId);
		    	Integer reportId = AutomationUtil.getReportId(automationId);
				// A report ID of 0 is replaced by 15 before it is used to pick the object table
				// key below.
				reportId = reportId.intValue() == 0 ? 15 : reportId.intValue();
				// Only the first instant task set is used; an empty list throws here and stops the
				// escalation.
				WFTaskSet instantTaskSet = wfViewRequest.getInstantTaskSetList().get(0);
				Map inputParams = new HashMap();
				ArrayList<Properties> taskPropList = new ArrayList<Properties>();
				// The per-task lists are fresh on each pass, while inputParams is shared by all
				// tasks and finally passed to the trigger.
				for (int i = 0; i < instantTaskSet.getAdmpTaskList().size(); i++) {
					ArrayList attributelist = new ArrayList();
					ArrayList resultList = new ArrayList();
					ArrayList reportFileName = new ArrayList();
					Hashtable multipleValuesSids = new Hashtable();

					WFTask task = instantTaskSet.getAdmpTaskList().get(i);

					WorkFlowUtil.getInputParams(requestId, wfViewRequest, rb, loginId, attributelist, resultList,
							inputParams, multipleValuesSids, reportFileName, task);

					// Template based create/modify actions are described by their template attributes
					Long requestAction = task.getRequestActionId();
					// For template-based create and modify actions, the attribute list is replaced
					// by the template's attributes, and the category is read only when both
					// templateCategoryID and actionID are present; otherwise 0 is used.
					if (requestAction != null
							&& ((requestAction.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) == 0) || (requestAction.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID) == 0) || (requestAction.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) == 0)
									|| (requestAction.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) == 0) || (requestAction.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0)
									|| (requestAction.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID) == 0) || (requestAction.compareTo(WorkFlowUtil.MODIFY_GROUP_ACTION_ID) == 0) || (requestAction.compareTo(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE) == 0))) {
						Long templateCategoryID = 0L;
						Boolean isMgmtModification = false;
						String fileName;
						if (inputParams.get("templateCategoryID") != null && inputParams.get("actionID") != null) {
							templateCategoryID = (Long) inputParams.get("templateCategoryID");
						}

						attributelist.clear();
						attributelist.add(WorkFlowUtil.getTemplateActionAttributes(templateCategoryID,
								isMgmtModification.booleanValue(), rb));
						ArrayList inputList = task.getInputList();
						Iterator InputListitr = inputList.iterator();
						AdmpInput admpInput;
						String inputName;
						String templateName = "";
						// Picks the first input whose resource-bundle label equals "template",
						// ignoring case, and reads its value as a layout ID; without such an input
						// the name stays empty.
						while (InputListitr.hasNext()) {
							admpInput = (AdmpInput) InputListitr.next();
							inputName = admpInput.getName();
							if (rb.getString(inputName).equalsIgnoreCase("template")) {
								templateName = FcLayoutViewHandler.getLayoutName(Long.valueOf(admpInput.getValue()), rb);
								break;
							}
						}
						inputParams.put("inputDetails",
								rb.getString("admp.mgmt.user_mgmt.cre_template.text_template_name") + " : "
										+ templateName);
						fileName = WorkFlowUtil.getExportFileName(templateCategoryID);
						inputParams.put("fileName", fileName);
						inputParams.put("reportName", fileName);
						inputParams.put("domain", wfViewRequest.getDomainName());
					} else {
						// Other actions derive a table key from the report ID and fill
						// multipleValuesSids with multi-valued and linked attribute values for the
						// task's columns.
						String tableKey = task.getObjectTableKey(reportId);
						inputParams.put("tableKey", tableKey);
						ArrayList columnList = task.getColumnList();
						WFAttributeHandler.getInstance().getMultipleValues(columnList, multipleValuesSids, tableKey,
								null);

						String m365AccountName = "";

						//if m365 revoke task is triggered as part of campaign then using the same account name
						if (ACCConstants.O365_ACC_REVOKE_WF_ACTION_IDS.contains(requestAction)) {
							if (wfViewRequest.getRequestMode().equals(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE)) {
								m365AccountName = ACCUtil.getM365AccountName(wfViewRequest.getCampaignId());
							}
							WFAccessCertificationHandler.getM365LinkedAttributeValues(columnList, multipleValuesSids,
									loginId, m365AccountName);
						} else {
							WFAttributeHandler.getInstance().getLinkedAttributeValues(columnList, multipleValuesSids,
									loginId);
						}
						// The class is loaded by name at run time and both methods are invoked
						// statically (null target) to post-process multipleValuesSids in place; a
						// missing class or method aborts the escalation through the outer catch.
						Class objPropsClassName = Class
								.forName("com.adventnet.sym.adsm.common.webclient.reports.ReportResultUtil");
						Method getCustomizedO365Values = objPropsClassName.getMethod("getCustomizedO365Values",
								Hashtable.class, AdventNetResourceBundle.class);
						getCustomizedO365Values.invoke(null, multipleValuesSids, rb);
						Method getCustomizedMultipleValues = objPropsClassName.getMethod("getCustomizedMultipleValues",
								Hashtable.class);
						getCustomizedMultipleValues.invoke(null, multipleValuesSids);
					}

					Properties taskProperties = new Properties();

					// Both lists must hold at least one entry here, which getInputParams or the
					// template branch is relied on to supply.
					taskProperties.put("attributeList", attributelist.get(0));
					taskProperties.put("resultList", resultList.get(0));
					taskProperties.put("multipleValuesSids", multipleValuesSids);
					taskProperties.put("taskId", task.getReqMonitorTaskId());

					// Removing these task-specific keys keeps them from leaking into the next
					// task's properties through the shared inputParams.
					taskProperties.put("requestType", inputParams.remove("requestType"));
					taskProperties.put("inputDetails", inputParams.remove("inputDetails"));

					taskPropList.add(taskProperties);
				}
				if (!wfViewRequest.getSuccessiveTaskSetList().isEmpty()) {
					inputParams.put("successiveTaskExists", true);
				}
				// Initializing notification trigger
				NotificationTrigger trigger = new NotificationTrigger(wfViewRequest.getDomainName(), rb, loginId,
						notificationMacro, "Workflow", source, taskPropList, inputParams);
				// Templates and the SLA flag are set before start so that the trigger sees them
				// when it runs.
				trigger.setNotificationTemplates(associatedTemplates);
				trigger.setSLANotification(true);
				trigger.start();
				// The feature count is incremented only when every earlier step finished without
				// an exception.
				ModuleFeatureCountsHandler.getInstance().incrementFeatureCount("notification_escalation",
						METrackerConstantsUtil.WORKFLOW_ESCALATION_COUNT, loginId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
