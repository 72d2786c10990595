/*
 * Revokes team channel memberships of users for an access certification workflow task and records
 * the outcome in the audit tables. commitReqMonitorFollowRequestTask sets the shared fields,
 * creates the audit header and calls SetTeamChannelPermissions. That method first fills
 * inputVsObject through performTaskWithResultList, then calls commit once for each revoked member
 * of each selected channel. commit finds the matching channel rows in O365TeamChannels, calls the
 * REST removal for each one and writes the member status and audit rows. performTaskWithResultList
 * has to run before commit, because commit reads the member lists from inputVsObject.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.o365.O365RestAPIExecutor;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFAccessCertificationHandler;
import com.adventnet.sym.adsm.common.server.workflow.WFAttributeHandler;
import com.adventnet.sym.adsm.common.server.workflow.WFRequestUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONObject;

public class CommitACCChannelMembership extends WorkFlowCommitListener
{
	
	
	
	/**
	 * Maps a channel id to the list of revoked member ids for that channel. Entries are added per
	 * channel and never cleared, so they stay on the instance between calls.
	 */
	private HashMap<String,ArrayList> inputVsObject=new HashMap<String,ArrayList>();
	/**
	 * Set from the request details row in SetTeamChannelPermissions and stays null when no row is
	 * found; categoryId is unboxed for every member in the license check.
	 */
	Integer subcategoryId = null;
    Integer categoryId = null;
    
	@Override
	public void commitReqMonitorFollowRequestTask(Long requestId,
			Long reqMonitorTaskId, Long loginId, HashMap inputDetails,
			com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle rb) {
		try
		{
			this.loginId = loginId;
			CommitACCChannelMembership.rb = rb;
			isPostSyncNeeded=false;
			reportId=(Integer)inputDetails.get("REPORT_ID");

			this.requestId=requestId;
			
			String moduleName=rb.getString("admp.auto.acc.heading");
			inputDetails.put("MODULE_NAME",moduleName);
			
			Long reqActionId = WorkFlowUtil.getRequestActionId(reqMonitorTaskId);
			DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
			String hostId = System.getProperty("user.name");
			String subCategoryName = rb.getString((String)inputDetails.get("SUB_CATEGORY_NAME"));
			setO365OprerationValues("admp.auto.acc.heading");
			// Mask the token before it is written to the audit
			if(authTokenUsed!=null){
				// Keeps the first four characters and the characters at indexes 31 to 35 of the
				// token, so the token must be at least 36 characters long. A shorter token throws
				// here, and the outer catch skips the audit and the revocation.
				authTokenUsed = authTokenUsed.substring(0, 4) + "******************" + authTokenUsed.substring(31, 36);
			}
			// The returned audit id ties every member's audit object row to this header, and all
			// of them collect in auditDataObj.
			Long audit_id= HDTAuditUtil.fillAuditDetails(loginId,hostId,new Long(((Integer)inputDetails.get("REPORT_ID"))),(String)inputDetails.get("WF_ACTION_NAME"),subCategoryName,null,auditDataObj,rb,(String)inputDetails.get("MODULE_NAME"),requestId,authTokenUsed);
			SetTeamChannelPermissions(inputDetails,reqMonitorTaskId,audit_id,auditDataObj,generationId,reqActionId);
			// Saves every audit row added to auditDataObj during the revocation in one update. It
			// does not run if an earlier step threw.
			CommonUtil.getPersistence().update(auditDataObj);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Error in Removing NTFS Permission : "+e.getMessage());
		}
		// Runs after the catch, so the task is marked complete whether it succeeded or failed.
		isCompleted = true;
		
	}
	
	
	public void SetTeamChannelPermissions(HashMap inputDetails,Long reqMonitorTaskId,Long audit_id,DataObject auditDataObj,Long generationId,Long reqActionId){
		ArrayList columnList = WFAttributeHandler.getInstance().getCommitColumnList(requestId, reqActionId);
		Row row = WorkFlowUtil.getWFRequestDetailsRow(requestId);
		if(row != null){
			subcategoryId = (Integer)row.get("SUB_CATEGORY");
        	categoryId = (Integer)row.get("CATEGORY");
		}
		// Only the first commit column decides the base table. An empty column list throws before
		// the try block, and the caller's catch handles it.
		HashMap commitColumn = (HashMap)columnList.get(0);
		baseTableName = (String)commitColumn.get("TABLE_NAME");
		isCompleted = false;
		Long requestMode = WorkFlowUtil.getWorkFlowType(requestId);
		ArrayList<Long> auditObjectIdList=new ArrayList();
		Hashtable namevsDetails=new Hashtable();
		try
		{
			inputDetails.put("REQUEST_MODE",requestMode);
			inputDetails.put("REQ_MONITOR_TASK_ID",reqMonitorTaskId);
			// Fills inputVsObject, which commit checks to confirm a member belongs to a channel.
			this.performTaskWithResultList(inputDetails);
			ArrayList multipleInputs=(ArrayList) inputDetails.get("MultipleInputs");
			// Only the first input's options decide which channels are walked here, while commit
			// looks at every input that is marked multiple.
			AdmpInput admpInput=(AdmpInput) multipleInputs.get(0);
			ArrayList<FcOption> multipleInput = admpInput.getMultipleInput();
			String statusMessage="";
			
			for (FcOption fcOption : multipleInput)
			{
				String channelId = fcOption.getValue();

				ArrayList<HashMap> revokedMeberDetails = WFRequestUtil.getRevokedObjectIdsResultsforMembership(reqMonitorTaskId, columnList, baseTableName, channelId,reqActionId);
				// A channel with no revoked members writes no audit or status rows.
				if(revokedMeberDetails.isEmpty()){
					continue;
				}
				for (HashMap revokedMemberDetail : revokedMeberDetails)
				{
					try {
					String objName = getObjectName(revokedMemberDetail,subcategoryId);
					// UNIQUE_ID must be a numeric string, or this member is logged and skipped.
					Long uniqueId=Long.parseLong((String)revokedMemberDetail.get("UNIQUE_ID"));
					String objectGuid=(String)revokedMemberDetail.get("OBJECT_GUID");
					// domainName is the shared field that commit sets, so this call sees the
					// domain from the previous member's commit.
					Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, objName, null, domainName, auditDataObj,ACCConstants.USER_OBJECT_CLASS);
					Hashtable audit_info = new Hashtable();
					revokedMemberDetail.put("categoryId", categoryId);
					auditObjectIdList.add(object_id);
					audit_info.put("object_id", object_id);
					// For category 1, when the user management license is exceeded, commit is
					// skipped and the license error becomes the member's status.
					if(categoryId.intValue() == 1 && CommonUtil.isLicenseExceeded("userMgmt")){
            			statusMessage=rb.getString("admp.mgmt.user_mgmt.naming_attribs.statmsg.license_error");
            		}else{
            			// Cleared before each commit so that one member's error does not carry
            			// over to the next.
            			errorOccurred=Boolean.FALSE;
            			statusMessage=commit(revokedMemberDetail,inputDetails,loginId,rb,audit_info,auditDataObj);
            		}
					
					audit_info.put("error_msg",statusMessage);
					
					namevsDetails.put(objName, audit_info);
					WFRequestUtil.setStatusMessageForGroupMembership(uniqueId.longValue(),statusMessage);
					HDTAuditUtil.fillAuditObjectStatus(audit_info,auditDataObj,rb);
					} catch(Exception memberEx) {
						logger.log(Level.SEVERE,"Error in revoking channel membership for member : "+revokedMemberDetail.get("UNIQUE_ID"),memberEx);
					}
				}
			}
			
			// Runs once, after every channel and member has been handled.
			WFAccessCertificationHandler.updateMsgForApproveAndPendingObjects(reqMonitorTaskId,rb);
			
		}
		
		catch(Exception ex)
		{
			ex.printStackTrace();
			// The finally block still sets isCompleted after this early return.
			return;
		}
		finally
		{
				isCompleted = true;
		}
	}

	/**
	 * Builds the channel-to-members map from the first input's options. A repeated channel id
	 * overwrites its entry, and an empty input list leaves the map unchanged.
	 */
	public void performTaskWithResultList(HashMap requestActionDetails) {
		ArrayList<String> inputChannelIdList = new ArrayList<String>();
		ArrayList<AdmpInput> inputsDetails = (ArrayList<AdmpInput>) requestActionDetails.get("MultipleInputs");
		Long reqMonitorTaskId = (Long)requestActionDetails.get("REQ_MONITOR_TASK_ID");
		String detailsTable="O365Users";
		if(!inputsDetails.isEmpty()) {
			AdmpInput admpInput= inputsDetails.get(0);
			ArrayList<FcOption> multiInputDetailsList = admpInput.getMultipleInput();
			for (FcOption fcoption : multiInputDetailsList) {
				inputChannelIdList.add(fcoption.getValue());
				
			}
			
			for (String channelId : inputChannelIdList) {
				inputVsObject.put(channelId, WFAccessCertificationHandler.getRevokedObjectsForChannelId(reqMonitorTaskId, channelId,detailsTable));
			}
			
		}
		
	}

	@Override
	protected String commit(HashMap result, HashMap requestActionDetails,Long loginId, AdventNetResourceBundle rb, Hashtable audit_info,DataObject auditDataObj)
	{
		StringBuffer message=new StringBuffer();
		ArrayList<AdmpInput> inputsDetails;
		String uniqueId ="";
		String uniqueName="";
		String tenantId="";
		ArrayList auditPropList = new ArrayList();
		String attributeName = null;
		String attributeValue = null;
		Boolean error = true;
		isPostSyncNeeded=false;
		String taskName = "";
		try
		{
				// The member id and name come from integer keys in the result map, and both must
				// hold Strings.
				uniqueId =(String)result.get(17001);
				uniqueName =(String)result.get(17004);
				Long reqMonitorTaskId = (Long)result.get("reqMonitorTaskId");
				domainName = (String)result.get("DOMAIN_NAME");
				// The tenant found for the task is used in the REST calls and as the audit object
				// domain.
				tenantId = AutomationUtil.getDomainNameForReqMonitorTaskId(reqMonitorTaskId, true);
				taskName = "admp.auto.acc.m365_channel_revoke_task_name";
			Boolean restApiError = false;
			
				attributeName = "admp.common.attrib_disp_name.m365_teamchannel_selection";
				inputsDetails = (ArrayList) requestActionDetails.get("MultipleInputs");
				ArrayList<String> restApiDetails = new ArrayList<String>();
				ArrayList<String> teamid= new ArrayList<String>();
				if(!inputsDetails.isEmpty()){
					HashMap<String,String> channelDetails=new HashMap<String,String>();
					ArrayList<String> channelList=new ArrayList<String>();
					for(AdmpInput admpInput : inputsDetails) {
						if(admpInput.getIsMultiple()) {
							ArrayList<FcOption> inputsList = admpInput.getMultipleInput();
							for(FcOption fcOption:inputsList) {
								channelList.add(fcOption.getValue());
								channelDetails.put(fcOption.getValue(), fcOption.getLabel());
							}
						}
					}
					ArrayList<String> filteredChannelsList=new ArrayList<String>();
					
					// groupSid holds the channel this member row was revoked from.
					String resourceId = (String)result.get("groupSid");
					
					// Keeps a selected channel only when it is this row's channel and its member
					// list holds the user. With channels A and B selected, resourceId B and the
					// user listed under B, the result is [B]. A channel missing from inputVsObject
					// gives a null list, which throws here.
					for(String channel:channelList) {
						ArrayList membersList=inputVsObject.get(channel);
						if(membersList.contains(uniqueId) && channel.equals(resourceId)) {
							filteredChannelsList.add(channel);
						}
					}
					// Applies the same filter to build a map from channel id to label, which is
					// passed to every REST call.
					HashMap<String,String> filteredChannelsLists = new HashMap<String, String>();
					for(Map.Entry<String,String> entry :channelDetails.entrySet()) {
						String channelId=entry.getKey();
						String channelName=entry.getValue();
						ArrayList membersList=inputVsObject.get(channelId);
						if(membersList.contains(uniqueId) && channelId.equals(resourceId)) {
							
							filteredChannelsLists.put(channelId, channelName);
						}
					}
					
					SelectQuery query = new SelectQueryImpl(Table.getTable("O365TeamChannels"));
					query.addSelectColumn(Column.getColumn("O365TeamChannels", "*"));
					// 8 is the IN comparator
					query.setCriteria(new Criteria(new Column("O365TeamChannels", "OBJECT_ID"), filteredChannelsList.toArray(), 8));
					DataObject dataObject = CommonUtil.getPersistence().get(query);
					Iterator it = dataObject.getRows("O365TeamChannels");
					attributeValue = "";
					// Builds the comma-separated channel names for the audit, while restApiDetails
					// and teamid get the channel id and team id at the same index.
					while(it.hasNext()) {
						Row channelRow=(Row) it.next();
						String channelId = (String)channelRow.get("OBJECT_ID");
						String channelName=(String) channelRow.get("DISPLAY_NAME");
						String teamIds=(String) channelRow.get("TEAM_ID");
						if(!attributeValue.isEmpty()) {
							attributeValue += ", ";
						}
						attributeValue += channelName;
						restApiDetails.add(channelId);
						teamid.add(teamIds);
					}
					if(!restApiDetails.isEmpty()) {
					for(int index=0;index < restApiDetails.size(); index++) {
						// An empty response means the removal succeeded, and any other response is
						// parsed as an error.
						String response = O365RestAPIExecutor.removeTeamChannelMembers(tenantId, restApiDetails.get(index), teamid.get(index), uniqueId,filteredChannelsLists);
						if(!response.isEmpty()) {
							// Only the first failure's message is kept. Later calls still run, but
							// they add no text.
							if(!restApiError) {
								JSONObject responseObj=new JSONObject(response);
								// The error message from the JSON response's error object is used
								// as a resource bundle key.
								String errorMessage = (String)(((JSONObject)responseObj.get("error")).get("message"));
								message.append(rb.getString(errorMessage)); 
								}
							restApiError = true;
						}
						if(!restApiError) {
							// One success text is added for each successful call before any
							// failure, and these are collapsed below.
							message.append(rb.getString("admp.workflow.certification_status_revoked_success"));
						}
					}
					}
					// The member counts as successful only if at least one channel was removed and
					// no call failed.
					if(!restApiError && !restApiDetails.isEmpty()) {
						error = false;
					}
					// Collapses repeated success texts into one. When no channel matched, no
					// removal was made and no success is reported.
					if(!restApiDetails.isEmpty() && (message.toString().isEmpty() || message.toString().contains(rb.getString("admp.workflow.certification_status_revoked_success")))) {
						message = new StringBuffer();
						message.append(rb.getString("admp.workflow.certification_status_revoked_success"));
					}
					
				}
		}
		catch(Exception e){
			e.printStackTrace();
			// Uses the exception's message, or its string form when there is none, as the status.
			message.append(e.getMessage() != null ? e.getMessage() : e.toString());
		}
			// The message is used as a resource key, so a collapsed success text resolves to its
			// localized form.
			updateResult(uniqueId, rb.getString(message.toString()), error);
			Properties auditProp= new Properties();
			auditProp.put("ATTRIB_LDAP_NAME",rb.getString(attributeName));
			// The audited attribute value is the channel group name from the result row.
			auditProp.put("ATTRIB_VALUE",rb.getString((String) result.get("groupName")));
			auditPropList.add(auditProp);
			// Overwrites the audit object name and domain set earlier in SetTeamChannelPermissions
			// with this member's name and tenant.
			HDTAuditUtil.updateAuditData((Long)audit_info.get("object_id"), uniqueName, "OBJECT_NAME", auditDataObj);
			HDTAuditUtil.updateAuditData((Long)audit_info.get("object_id"), tenantId, "OBJECT_DOMAIN", auditDataObj);
			TechAuditAPI.getInstance().auditO365Modification(loginId, rb.getString(taskName), uniqueName, tenantId,
					auditPropList, new ArrayList(), new ArrayList(), message.toString(), (Long)audit_info.get("object_id"), auditDataObj, rb);
		// The same localized status is returned to SetTeamChannelPermissions, which stores it as
		// the member's status message.
		return  rb.getString(message.toString());
	}
}
