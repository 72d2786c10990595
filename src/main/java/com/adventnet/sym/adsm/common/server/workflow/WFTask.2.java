/*
 * Turns the inputs of one workflow request task into display JSON and runs the task through a
 * listener class loaded by name. The fields carry the request id, action id, monitor task id,
 * listener class, inputs and resource bundle that both main methods read. getAdmpInputJSONArray
 * chooses a JSON layout from requestActionId, and may relabel or mask FcOption objects inside
 * inputList while it does so. executeWfTask records start and finish times on the
 * ADSMReqMonitorTask row, waits for the listener to finish, then copies result data out of the
 * shared input map. getGroupUserMap, hasDelayedTask and getDelayedTaskProps only return those
 * results after executeWfTask has run.
 */
package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.automation.AutomationSingleNotify;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationAdminAuditHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.manageengine.ads.fw.incident.imworkflow.IMDataTemplate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import org.json.JSONArray;
import org.json.JSONObject;

public class WFTask{

	/**
	 * Chooses which branch of getAdmpInputJSONArray runs; it starts null and is dereferenced at
	 * once, so it must be set before that method is called.
	 */
	Long requestActionId		=	null;
	/**
	 * Identifies the ADSMReqMonitorTask row that executeWfTask updates; it is also passed to
	 * getCVCPropList.
	 */
	Long reqMonitorTaskId	=	1L;
	/**
	 * Must name a class that implements CommitListener and has a no-argument constructor, because
	 * executeWfTask instantiates it by reflection.
	 */
	String listenerClassName		=	"";

	Long reqCVCDataId = null;

	ArrayList<Properties> additionalExeActions = null;

	/**
	 * Stays null until executeWfTask finds a non-null groupUserMap entry in the task's input map.
	 */
	HashMap<String,ArrayList<String>> groupUserMap = null;

	AdventNetResourceBundle rb = null;

	Integer reportSubcategory = null;

	/**
	 * Set only after the listener reports completion; it stays false if any earlier step throws.
	 */
	protected boolean isExecuted = false;

	private Long requestId = 1L;

	/**
	 * Compared with RESET_PASSWORD_REPORT_ID to decide whether password details are copied out
	 * after execution.
	 */
	private Integer reportId = ReportsUtil.ENABLE_DISABLE_USER_MGMT_REPORT_ID;

	/**
	 * Output preserves this order; several branches change the FcOption objects held here, and
	 * those changes outlast the call.
	 */
	ArrayList<AdmpInput> inputList =  new ArrayList();

	private Boolean isDelayedTask = Boolean.FALSE;
	
	private Boolean isScheduleTask = Boolean.FALSE;

	private Properties delayTaskProps = null;

	private String domainName = "";

	/**
	 * Computed once per instance: true when passwords are hidden or not saved, and then
	 * PASSWORD_ACTION_ID inputs get masked values.
	 */
	private boolean hidePassword = PasswordUtil.getHidePasswordValue() || !PasswordUtil.getSavePasswordValue();

	/**
	 * Replaced only after a reset-password task whose input map holds a non-empty
	 * guidvsPasswordDetails map.
	 */
	public HashMap guidvsPasswordDetails = new HashMap();

	/**
	 * Builds the input JSON by testing requestActionId in sequence; the first matching branch
	 * decides the layout, and uses the field rb for labels.
	 */
	public JSONArray getAdmpInputJSONArray() throws Exception {
		
		JSONArray admpInputArray = new JSONArray();
		
                // Folder permission requests are summarised as distinct folders, users and permissions
                if(requestActionId.equals(WorkFlowUtil.ADD_FOLDER_PERMISSION_ACTION_ID))
		{
			// Both lists are rebuilt from the store on every call rather than taken from
			// inputList.
			ArrayList<Properties> additionalExeActions = WorkFlowUtil.getAdditionalExecutionActionDetails(requestId,true,rb);

			ArrayList<Properties> resultList = WorkFlowUtil.getCVCPropList(reqCVCDataId, reqMonitorTaskId, reportSubcategory, rb);

			ArrayList<String> folderStr = new ArrayList<>();
			ArrayList<String> usersStr = new ArrayList<>();
			ArrayList<String> permStr = new ArrayList<>();

			// contains() keeps each value once, in first-seen order; rows
			// (A,u1,R),(A,u2,R),(B,u1,W) give folders [A,B], users [u1,u2], permissions [R,W].
			for(Properties prop : resultList){
				String folderPath = (String)prop.get("FOLDER_PATH");
				String accountName = (String)prop.get("ACCOUNT_NAME");
				String accesssMask = (String)prop.get("ACCESS_MASK");

				if(!folderStr.contains(folderPath)){
					folderStr.add(folderPath);
				}

				if(!usersStr.contains(accountName)){
					usersStr.add(accountName);
				}

				if(!permStr.contains(accesssMask)){
					permStr.add(accesssMask);
				}
			}

			JSONObject admpInput = new JSONObject();
			admpInput.put("additionalExeActions",FcJSONUtility.listToJSONArray(additionalExeActions));
			admpInput.put("folderStr",FcJSONUtility.listToJSONArray(folderStr));
			admpInput.put("usersStr",FcJSONUtility.listToJSONArray(usersStr));
			admpInput.put("permStr",FcJSONUtility.listToJSONArray(permStr));

			admpInputArray.put(admpInput);
		}
		else if(WorkFlowUtil.getAddToGroupActionIdsList().contains(requestActionId))
		{
			// Each input becomes one element, then a last object holding only
			// additionalExeActions, so the final element has a different shape from the others.
			for(AdmpInput admpInput :inputList){
				admpInputArray.put(admpInput.serializeToJsonObject());
			}

			ArrayList<Properties> additionalExeActions = WorkFlowUtil.getAdditionalExecutionActionDetails(requestId,true,rb);

			JSONObject admpInputJson = new JSONObject();
			admpInputJson.put("additionalExeActions",FcJSONUtility.listToJSONArray(additionalExeActions));
			admpInputArray.put(admpInputJson);
		}
		else if((requestActionId.compareTo(WorkFlowUtil.ENABLE_USER_ACTION_ID) == 0)){
		
		
			for(AdmpInput admpInput :inputList){
				admpInputArray.put(admpInput.serializeToJsonObject());
			}
			
			// Scheduled tasks leave out the trailing additionalExeActions object.
			if(!isScheduleTask){
				ArrayList<Properties> additionalExeActions = WorkFlowUtil.getAdditionalExecutionActionDetails(requestId,true,rb);

				JSONObject admpInputJson = new JSONObject();
				admpInputJson.put("additionalExeActions",FcJSONUtility.listToJSONArray(additionalExeActions));
				admpInputArray.put(admpInputJson);
			}
		}
		else if(!((requestActionId.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID)==0)||
			(requestActionId.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID)==0) ||
			(requestActionId.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID)==0) ||
			(requestActionId.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID)==0)||
			(requestActionId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID)==0) ||	
			(requestActionId.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID)==0) ||
			(requestActionId.compareTo(WorkFlowUtil.MODIFY_GROUP_ACTION_ID)==0) ||
			(requestActionId.compareTo(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE)==0)))
		{
			// One inputs object is shared across all AdmpInputs, so each pass overwrites
			// toUpdateAttrib and searchCriteria and only the last input's values remain; the three
			// strings persist between passes when an input lacks a label.
			if(requestActionId.compareTo(WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID) == 0){
				String attribString = "";
				String customAttribString = "";
				String searchQueryAttrbString = "";
				JSONObject inputs = new JSONObject();
				for(AdmpInput admpInput :inputList){

					ArrayList<FcOption> multiInputDetailsMap = admpInput.getMultipleInput();

					for(FcOption fcoption : multiInputDetailsMap){
						if(fcoption.getLabel().equalsIgnoreCase("validSelected")){
							attribString = fcoption.getValue();
						}
						if(fcoption.getLabel().equalsIgnoreCase("customAttributes")){
							customAttribString = fcoption.getValue();
						}
						if(fcoption.getLabel().equalsIgnoreCase("validSelectedValues")){
							searchQueryAttrbString = fcoption.getValue();
						}
					}

					String[] attribArray = attribString.split(";");

					ArrayList<String> validSelectedAttribList = ReportAttributesUtil.getAttributeNameList(attribArray, "ATTRIB_LDAP_NAME");
					// Custom attribute names are added as given, without the ATTRIB_LDAP_NAME
					// mapping.
					if(!customAttribString.equals("")){
						String[] customAttribArray = customAttribString.split(";");
						for(String customAttribName : customAttribArray){
							validSelectedAttribList.add(customAttribName);
						}
					}

					JSONArray toUpdateAttribString = FcJSONUtility.listToJSONArray(validSelectedAttribList);
					inputs.put("toUpdateAttrib",toUpdateAttribString);
					attribArray = searchQueryAttrbString.split(";");

					validSelectedAttribList = ReportAttributesUtil.getAttributeNameList(attribArray, "ATTRIB_LDAP_NAME");

					// For attributes [sn, title] this yields "(objectType=user) and
					// (objectCategory=user) and ( (sn=%sn%) and (title=%title%) )"; an empty list
					// adds no bracketed group.
					StringBuilder searchString = new StringBuilder("(objectType=user) and (objectCategory=user)");
					int index = 0;
					for(String attribName : validSelectedAttribList){
						if(index == 0){
							searchString.append(" and ( ");
						}else{
							searchString.append(" and ");
						}
						searchString.append("("+attribName+"="+"%"+attribName+"%"+")");
						index++;
					}
					if(index > 0){
						searchString.append(" )");
					}
					inputs.put("searchCriteria",searchString);
				}

				// Added even when inputList is empty, so the array always holds this one object.
				inputs.put("isMultiple",true);
				admpInputArray.put(inputs);
			}
			else if((requestActionId.equals(WorkFlowUtil.PASSWORD_ACTION_ID))&&(hidePassword))
			{
				for(AdmpInput admpInput :inputList){
					JSONObject admpInputObj = admpInput.serializeToJsonObject();
					JSONArray multipleInput = new JSONArray();
					for(FcOption fcOption : admpInput.getMultipleInput()){
						if(fcOption.getLabel().equalsIgnoreCase("password")){
							// setValue changes the FcOption inside inputList, so the masked value
							// stays in the AdmpInput after this call.
							fcOption.setValue(CommonUtil.getMaskValue());
						}
						multipleInput.put(fcOption.serializeToJSONObject());
					}
					// Replaces the multipleInput that serializeToJsonObject produced before
					// masking.
					admpInputObj.put("multipleInput",multipleInput);
					admpInputArray.put(admpInputObj);
				}
			}
			else if( !((requestActionId.compareTo(WorkFlowUtil.NTFS_PERMISSION_USER_ACTION_ID) == 0) || (requestActionId.compareTo(WorkFlowUtil.NTFS_PERMISSION_GROUP_ACTION_ID) == 0))){
				// Each AdmpInput adds an entry per permissionDetails option, then one object
				// listing the labels of its other options; the whole set goes in as one nested
				// array element.
				if(ACCConstants.ACC_EXCH_MAILBOX_WF_ACTION_ID.contains(requestActionId) || ACCConstants.O365_ACC_EXCH_MAILBOX_WF_ACTION_ID.contains(requestActionId)){
					JSONArray inputArr = new JSONArray();
					for(AdmpInput admpInput :inputList){
						JSONObject mailboxInput = new JSONObject();
						for(FcOption fcOption : admpInput.getMultipleInput()){
							if(fcOption.getLabel().equalsIgnoreCase("permissionDetails") && FcJSONUtility.isJSONObject(fcOption.getValue())){
								JSONObject permissionDetails = new JSONObject(fcOption.getValue());
								JSONObject permissionInput = new JSONObject();
								permissionInput.put("label",rb.getString("admp.ad_explorer.view_props.heading.mailbox_rights"));
								// "Full,Read" becomes the array ["Full","Read"].
								permissionInput.put("value", permissionDetails.getString("permissionString").split(","));
								inputArr.put(permissionInput);
							}else{
								// optJSONArray returns null until the first mailbox label is
								// stored, so the first pass creates the array and later passes
								// extend it.
								JSONArray mailboxArr = Optional.ofNullable(mailboxInput.optJSONArray("value")).orElseGet(JSONArray::new);
								mailboxArr.put(fcOption.getLabel());
								mailboxInput.put("label", rb.getString("admp.workflow.createrequest.selected_mailboxes"));
								mailboxInput.put("value", mailboxArr);
							}
						}
						inputArr.put(mailboxInput);
					}	
					admpInputArray.put(inputArr);
				}
				else if((requestActionId.compareTo(WorkFlowUtil.M365_ROLES_USER_ACTION_ID) == 0) || (requestActionId.compareTo(WorkFlowUtil.M365_ROLES_GROUP_ACTION_ID) == 0)){
					JSONArray inputArr = new JSONArray();
					for(AdmpInput admpInput :inputList){
						JSONObject roleInput = new JSONObject();
						for(FcOption fcOption : admpInput.getMultipleInput()){
							if(fcOption.getLabel().equalsIgnoreCase("roleAssignmentTypeObj")){
								JSONObject assignmentDetails = new JSONObject(fcOption.getValue());
								JSONObject assignmentInput = new JSONObject();
								assignmentInput.put("label",rb.getString("admp.auto.acc.m365_role_assignment_type"));	
								String type = assignmentDetails.getString("roleAssignmentType");
								Map<String, String> assignmentType = new HashMap<>();
								assignmentType.put("all", rb.getString("admp.auto.acc.m365_role.all_active_and_eligible"));
								assignmentType.put("eligible", rb.getString("admp.auto.acc.m365_role.eligible_only"));
								assignmentType.put("active", rb.getString("admp.auto.acc.m365_role.active_only"));
								// A roleAssignmentType other than all, eligible or active makes
								// get() return null, and the split then throws.
								assignmentInput.put("value", assignmentType.get(type).split(","));
								inputArr.put(assignmentInput);
							}else{
							JSONArray roleArr = Optional.ofNullable(roleInput.optJSONArray("value")).orElseGet(JSONArray::new);
							roleArr.put(fcOption.getLabel());
							roleInput.put("label", rb.getString("admp.auto.acc.acc_history.o365_roles"));
							roleInput.put("value", roleArr);
							}
						}
						inputArr.put(roleInput);
					}	
					admpInputArray.put(inputArr);
				}
				else if ((requestActionId.compareTo(WorkFlowUtil.M365_TEAM_CHANNEL_USER_ACTION_ID) == 0)) {
					for(AdmpInput admpInput :inputList){
						JSONObject inputObj = admpInput.serializeToJsonObject();
						inputObj.put("label",rb.getString("admp.workflow.createrequest.selected_channels"));
						admpInputArray.put(inputObj);
					}
				}
				else if ((requestActionId.compareTo(WorkFlowUtil.M365_APPLICATIONS_USER_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.M365_APPLICATIONS_GROUP_ACTION_ID) == 0)) {
					for(AdmpInput admpInput :inputList){
						JSONObject inputObj = admpInput.serializeToJsonObject();
						inputObj.put("label",rb.getString("admp.auto.acc.acc_history.o365_apps"));
						admpInputArray.put(inputObj);
					}
				}
				else if((requestActionId.compareTo(Long.valueOf(6001L)) == 0)) {
					for(AdmpInput admpInput :inputList){
						if(admpInput.getName().equalsIgnoreCase("orchestration")) {
							ArrayList<FcOption> fcOption = admpInput.getMultipleInput();
							IMDataTemplate orchestrationTemplate = null;
							if(fcOption.size() == 1){
								orchestrationTemplate = new IMDataTemplate(Long.valueOf(admpInput.getMultipleInput().get(0).getValue().toString()));
								if(orchestrationTemplate != null){
									fcOption.get(0).setLabel(rb.getString(orchestrationTemplate.getTemplateName()));
									admpInput.setMultipleInput(fcOption);
								}
								else{
									fcOption.get(0).setLabel("admp.auto.mgmt_profile.orchestration_template_deleted");
									admpInput.setMultipleInput(fcOption);
								}
							}
							else {
								for(FcOption fcOption1 : fcOption){
									if(fcOption1.getLabel().equalsIgnoreCase("orchestration_template_id")){
										orchestrationTemplate = new IMDataTemplate(Long.valueOf(fcOption1.getValue()));
										if(orchestrationTemplate != null){
											fcOption1.setLabel(rb.getString(orchestrationTemplate.getTemplateName()));
											admpInput.setMultipleInput(fcOption);
										}
										else{
											fcOption1.setLabel("admp.auto.mgmt_profile.orchestration_template_deleted");
											admpInput.setMultipleInput(fcOption);
										}
									}
								}
							}
						}
						admpInputArray.put(admpInput.serializeToJsonObject());
					}	
				}
				else if((requestActionId.compareTo(Long.valueOf(6002L)) == 0)) {
					for(AdmpInput admpInput :inputList){
						if(admpInput.getName().equalsIgnoreCase("webhook")) {
							ArrayList<FcOption> fcOption = admpInput.getMultipleInput();
							String webhookName = OrchestrationAdminAuditHandler.getWebhookName(admpInput.getMultipleInput().get(0).getValue().toString());
							if(!webhookName.equals("")){
								fcOption.get(0).setLabel(webhookName);
								admpInput.setMultipleInput(fcOption);
							}
							else{
								fcOption.get(0).setValue("0");
								admpInput.setMultipleInput(fcOption);
							}
						}
						admpInputArray.put(admpInput.serializeToJsonObject());
					}	
				}
				else{
					for(AdmpInput admpInput :inputList){
						admpInputArray.put(admpInput.serializeToJsonObject());
					}
				}
			}
			else
			{
				// Same grouping as the mailbox branch, but labelled as folders and permissions.
				JSONArray inputArr = new JSONArray();
				for(AdmpInput admpInput :inputList){
					JSONObject folderInput = new JSONObject();
					for(FcOption fcOption : admpInput.getMultipleInput()){
						if(fcOption.getLabel().equalsIgnoreCase("permissionDetails") && FcJSONUtility.isJSONObject(fcOption.getValue())){
							JSONObject permissionDetails = new JSONObject(fcOption.getValue());
							JSONObject permissionInput = new JSONObject();
							permissionInput.put("label",rb.getString("admp.common.attrib_disp_name.permissions"));
							permissionInput.put("value", permissionDetails.getString("permissionString").split(","));
							inputArr.put(permissionInput);
						}else{
							JSONArray folderArr = Optional.ofNullable(folderInput.optJSONArray("value")).orElseGet(JSONArray::new);
							folderArr.put(fcOption.getLabel());
							folderInput.put("label", rb.getString("admp.workflow.view_request.input_details.folders"));
							folderInput.put("value", folderArr);
						}
					}
					inputArr.put(folderInput);
				}	
				admpInputArray.put(inputArr);
			}
		}
		else
		{
			// Create and modify actions produce one object holding the creation-details map and
			// every serialized input.
			HashMap resultMap = getRequestUserCreationDetails();
			JSONObject resultInput = new JSONObject();
			resultInput.put("resultMap",FcJSONUtility.mapToJSONObject(resultMap));
			JSONArray resultInputArray = new JSONArray();
			for(AdmpInput admpInput  : inputList){
				resultInputArray.put(admpInput.serializeToJsonObject());
			}
			resultInput.put("resultInputArray",resultInputArray);
			admpInputArray.put(resultInput);
		}

		
		return admpInputArray;
	}

	/**
	 * Passes null for moduleName and authTokenUsed.
	 */
	public String executeWfTask(Long loginId,DataObject updateTaskDetailsDO,AdventNetResourceBundle rb) throws Exception
	{
		return executeWfTask(loginId,updateTaskDetailsDO,rb,null,null);
	}

	/**
	 * Returns the localized commit status; if any step throws, the exception and task JSON are
	 * printed and an empty string is returned. The rb parameter, not the field, localizes the
	 * status.
	 */
	public String executeWfTask(Long loginId,DataObject updateTaskDetailsDO,AdventNetResourceBundle rb, String moduleName, String authTokenUsed) throws Exception
	{
		String statusMessage = "";

		try
		{
			String listenerClassName = getListenerClassName();

			Long reqMonitorTaskId = getReqMonitorTaskId();

			HashMap inputDetails = getTaskInputDetailsMap();

			Row updateTaskRow = updateTaskDetailsDO.getRow("ADSMReqMonitorTask",new Criteria(Column.getColumn("ADSMReqMonitorTask","REQ_MONITOR_TASK_ID"),reqMonitorTaskId,0));

			// The start time is persisted before the listener runs, so the row shows a start even
			// if the listener later fails.
			Long executionTime = System.currentTimeMillis();
			updateTaskRow.set("EXECUTION_START_TIME", executionTime);

			updateTaskDetailsDO.updateRow(updateTaskRow);
			CommonUtil.getPersistence().update(updateTaskDetailsDO);

			System.out.println("Going to execute the task for the requestId "+requestId+". Task input details : "+inputDetails+" and reqMonitoid "+reqMonitorTaskId);

			// A class that is not a CommitListener throws ClassCastException, which the catch
			// below turns into an empty status.
			Class listnerClass 	= Class.forName(listenerClassName);

			CommitListener commitListener = (CommitListener)listnerClass.newInstance();

			// The listener gets the same inputDetails map that is read afterwards for
			// guidvsPasswordDetails, groupUserMap, hasDelayedTask and delayTaskProps; the loop
			// below polls isCompleted every 10 ms.
			commitListener.commitReqMonitorFollowRequestTask(requestId,reqMonitorTaskId,loginId,inputDetails,rb,moduleName,authTokenUsed);

			// Wait for the listener to finish the task
			while(commitListener.isCompleted()==false)
				Thread.sleep(10);

			if((reportId.equals(ReportsUtil.RESET_PASSWORD_REPORT_ID))&&(inputDetails.containsKey("guidvsPasswordDetails"))&&(!((HashMap)inputDetails.get("guidvsPasswordDetails")).isEmpty()))
				guidvsPasswordDetails = (HashMap)inputDetails.get("guidvsPasswordDetails");

			isExecuted = true;
			
			// Records the start time captured earlier, not the finish time.
			AutomationSingleNotify.updateExecutionTime(reqMonitorTaskId,executionTime);

			// getCommitStatus supplies a resource key, which is turned into display text here.
			statusMessage = rb.getString((String)commitListener.getCommitStatus());
			updateTaskRow.set("RESULT_STATUS",statusMessage);


			updateTaskRow.set("EXECUTION_FINISH_TIME",System.currentTimeMillis());


			// Only updates updateTaskDetailsDO; no persistence update follows in this method,
			// unlike the start time above.
			updateTaskDetailsDO.updateRow(updateTaskRow);

			if(inputDetails.get("groupUserMap")!= null)
				groupUserMap = (HashMap)inputDetails.get("groupUserMap");

			// The key's presence alone marks the task delayed, whatever value it holds.
			if(inputDetails.containsKey("hasDelayedTask")){
				isDelayedTask = Boolean.TRUE;
				delayTaskProps = (Properties)inputDetails.get("delayTaskProps");
			}

		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			// Serializes the task's own state so the log shows which task failed.
			System.out.println("Exeption occurred while executing the task. TaskDetails JSON : "+serializeToJsonObject().toString());
		}

		return statusMessage;
	}

	public void setRequestId(Long requestId){

		this.requestId = requestId;
	}

	public void setDomainName(String domainName) {

		this.domainName = domainName;
	}

	public String getDomainName() {

		return domainName;
	}

	public HashMap getGroupUserMap() {

		return groupUserMap;
	}

	/**
	 * False until executeWfTask sees hasDelayedTask in the input map.
	 */
	public boolean hasDelayedTask() {

		return isDelayedTask;
	}

	/**
	 * Null unless executeWfTask marked the task delayed.
	 */
	public Properties getDelayedTaskProps() {

		return delayTaskProps;
	}
}
