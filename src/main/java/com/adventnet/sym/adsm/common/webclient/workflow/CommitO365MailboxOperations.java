/*
 * Carries out one approved workflow action on an O365 mailbox and records what happened. commit
 * reads REQUEST_ACTION and picks one branch. Most branches build an escaped PowerShell script and
 * run it through the Exchange Online executor. Group removal goes through a REST call instead, and
 * remote-mailbox disable/delete runs an on-premises command through ADHandler. The outcome becomes
 * a localized message, which is passed to updateResult and written to the audit trail. When the
 * branch set a reportID and the mailbox still exists, commit re-reads the mailbox and user
 * properties and stores them for the request monitor. The permission-change branch sets
 * isManagerNotFound while it builds its script, and getSuccessMessage reads and clears it, so the
 * script must be built before the success message is chosen.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.o365.M365RestApiExecutor;
import com.adventnet.sym.adsm.common.server.o365.O365ExchOnlineCMDExecutor;
import com.adventnet.sym.adsm.common.server.o365.O365RestAPIExecutor;
import com.adventnet.sym.adsm.common.server.powershell.PowerShellCommand;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBObjectUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.workflow.O365AutoReplyMacro;
import com.adventnet.sym.adsm.common.webclient.formats.FormatClientUtil;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each request uses a fresh call to commit, but instance fields such as isManagerNotFound carry
 * state between the script-building step and the message step of that call.
 */
public class CommitO365MailboxOperations extends WorkFlowCommitListener
{
	private static Logger mgmtLog  = Logger.getLogger("ADMangLogger");
	private boolean connectToOffice365 = false;
	/**
	 * Action ids compared against the REQUEST_ACTION value. They are boxed Long objects, so every
	 * comparison uses equals; == would compare references and could miss a match.
	 */
	private Long removeFromAllO365Groups = 65L;
	private Long hideFromAddressLists = 66L;
	private Long unhideFromAddressLists = 67L;
	private Long convertToSharedMailBox = 68L;
	private Long enableLitigationhold = 69L,disableLitigationhold = 70L,enableMailBoxArchiving = 71L, disableMailBoxArchiving = 72L,autoReply = 73L,mailboxConversion = 83L,mailboxProtocols = 77L,mailboxDelegation = 78L, mailboxPermissionChange=79L,disableDeleteRemoteMailbox = 92L;
	private Long m365MailForwarding = 93L;
	/**
	 * Set when a %manager% trustee cannot be resolved in the permission-change branch.
	 * getSuccessMessage reads it and resets it to false, so it never carries over to a later
	 * commit.
	 */
	private Boolean isManagerNotFound = false;
	/**
	 * Runs the selected action and returns the localized result message. The request's inputs come
	 * from requestActionDetails and the target mailbox's identifiers come from result. The audit
	 * rows are appended to auditDataObj through TechAuditAPI and HDTAuditUtil. An exception inside
	 * the main try block turns the message into the generic error key, but auditing and the
	 * property refresh after the block still run.
	 */
	@Override
	protected String commit(HashMap result, HashMap requestActionDetails, Long loginId, AdventNetResourceBundle rb, Hashtable audit_info, DataObject auditDataObj) 
	{
		
		// Collects message text from the branch that ran. The catch block replaces it with the
		// generic error key.
		StringBuffer message = new StringBuffer();
		boolean hasArchive = false;
		String objectId="";
		String upn="";
		String tenantId="";
		String tenantPwd="";
		ArrayList auditPropList = new ArrayList();
		// Starts as true, so any path that never records an outcome is reported and audited as a
		// failure. The remote-mailbox path when no Exchange server details are found is one such
		// path.
		Boolean error = true;
		String attributeName=null;
		String attributeValue=null;
		HashMap immutableIdProps = new HashMap();
		Boolean isDirSync = false;		
		Boolean processLogicalJoin = false;
		O365InfoCache.getInstance();
		O365InfoCache.getInstance().getInstalledModule();
		int reportID = 0;
		Long waadDomainId = 0L;
		Boolean isO365MailBoxExists = Boolean.TRUE;
		String taskName ="";
		String psExchoplineCommand = "$mailbox = Get-Mailbox -Identity %identity%;if($mailbox -eq $null){Write-Error 'Mailbox not found' -ErrorId 'ObjectNotFound'; break; };";
		Hashtable resultData = new Hashtable();
		// Inherited flag that is cleared on every commit; no branch here sets it back to true.
		isPostSyncNeeded = false;
		String cmdScript = "";
		// Set to true by the protocol and delegation branches. Those branches already put one
		// audit property per changed setting into auditPropList, so the single generic
		// attributeName/attributeValue property at the end is skipped for them.
		Boolean isAuditDone = false;
		try{
			// objectId is used as the -Identity for every Exchange Online command and as the key
			// of the stored monitor row. upn is used as the audited object name and for the REST
			// property lookup.
			objectId =(String) result.get(17001);
			upn =(String) result.get(17004);
			// A missing REQUEST_ACTION makes the equals calls below throw, and the catch block
			// then reports the generic error.
			Long actionToPerform = (Long)requestActionDetails.get("REQUEST_ACTION");
			// Only the remote-mailbox action takes the domain from result. Every other action
			// keeps the inherited domainName, which the auto-reply macro formatting also reads.
			if(actionToPerform.equals(disableDeleteRemoteMailbox)) {
				domainName = (String) result.get(1143);
			}
			// Tenant and directory settings come from the inherited operation map. Any entry that
			// is absent keeps its default: an empty tenantId or a waadDomainId of 0.
			if((O365OprerationMap != null) && (O365OprerationMap.size() > 0))
			{
								
				if(O365OprerationMap.get("tenantId") != null)
				{
					tenantId = (String)O365OprerationMap.get("tenantId");
				}
				if(O365OprerationMap.get("tenantPwd") != null)
				{
					tenantPwd = (String)O365OprerationMap.get("tenantPwd");
				}
				if(O365OprerationMap.get("processLogicalJoin") != null)
				{
					processLogicalJoin = (Boolean)O365OprerationMap.get("processLogicalJoin");
				}
				if(O365OprerationMap.get("isDirSync") != null)
				{
					isDirSync = (Boolean)O365OprerationMap.get("isDirSync");
				}
				if(O365OprerationMap.get("immutableIdProps") != null)
				{
					immutableIdProps = (HashMap)O365OprerationMap.get("immutableIdProps");
				}
				if(O365OprerationMap.get("waadDomainId") != null)
				{
					waadDomainId = (Long) O365OprerationMap.get("waadDomainId");
				}
			}
			
			
			// Group removal is done through the REST executor, not PowerShell. It counts as
			// successful only when the returned text starts with "Removed:". Any other returned
			// text is appended as the error message, and the shared result handling below skips
			// this action.
			if(actionToPerform.equals(removeFromAllO365Groups))//REMOVE_FROM_ALL_O365GROUPS
			{
				attributeName = "admp.admin.custom_settgs.dis_policy.o365_group_membership";
				attributeValue = "admp.admin.custom_settgs.dis_policy.remove_from_all_o365_groups_success";
				//O365 Task
				String msgValue = M365RestApiExecutor.removeGroupMembers(objectId, waadDomainId, tenantId, rb);
				if(msgValue.startsWith("Removed:")){
					error=false;
					message.append(rb.getString(getSuccessMessage(actionToPerform)));
				}else{
					error=true;
					message.append(msgValue);
				}
				taskName = "admp.reports.report_actions.create_request.options.remove_from_all_o365_groups";
			}
			else if(actionToPerform.equals(convertToSharedMailBox))//CONVERT_TO_SHARED_MAILBOX
			{
				//Powershell work
				attributeName = "admp.admin.custom_settgs.dis_policy.convert_O365_mailbox_to_shared_mailbox";
				attributeValue = "admp.admin.custom_settgs.dis_policy.convert_O365_mailbox_to_shared_mailbox_success";
				taskName = "admp.reports.report_actions.create_request.options.convert_to_sharedmailbox";
				reportID = 8058;
				// Every script that starts with Get-Mailbox runs a guard first. If the mailbox
				// lookup returns null, the guard writes an ObjectNotFound error and breaks, so the
				// Set-/Enable-/Disable- command after it never runs against a missing mailbox.
				cmdScript = "$mailbox = Get-Mailbox -Identity \"" + CommonUtil.getPowerShellEscapedValue(objectId) + "\";if($mailbox -eq $null){Write-Error 'mailbox not found' -ErrorId 'ObjectNotFound'; break; };";
				 // The identity is escaped and wrapped in double quotes. -Confirm:$false keeps the
				 // remote session from waiting for a prompt.
				 cmdScript=cmdScript+"Set-mailbox -Identity \""+CommonUtil.getPowerShellEscapedValue(objectId)+"\""+" -Type 'Shared' -Confirm:$false";
                                 // The executor returns a Hashtable. The shared handling below
                                 // reads its IS_ERROR and ERROR_MESSAGE entries.
                                 resultData=O365ExchOnlineCMDExecutor.executeExchOnlineCommand(cmdScript,tenantId,new String[] {},null); 
				
			}
			else if(actionToPerform.equals(mailboxConversion))
			{
				//Powershell work
				attributeName = "admp.common.attrib_disp_name.mailbox_type";
				// A non-zero reportID makes commit refresh the stored mailbox properties
				// afterwards. The value chooses which report's attribute columns are fetched.
				reportID = 8058;
				// The target type comes from the first input's value. A value matching none of the
				// four labels builds no script and leaves resultData empty. Reading IS_ERROR from
				// the empty table then throws, and the catch block reports the generic error.
				ArrayList<AdmpInput> inputList = (ArrayList<AdmpInput>)requestActionDetails.get("MultipleInputs");
				String value = inputList.get(0).getValue();
				 if(value.equals("Regular Mailbox")) {
					 attributeValue = "admp.mgmt.fc_layout_common.text_regular";
					taskName = "admp.auto.automation.text.convert_to_regular_mailbox";
					 cmdScript = "$mailbox = Get-Mailbox -Identity \"" + CommonUtil.getPowerShellEscapedValue(objectId) + "\";if($mailbox -eq $null){Write-Error 'mailbox not found' -ErrorId 'ObjectNotFound'; break; };";
					 cmdScript=cmdScript+"Set-mailbox -Identity \""+CommonUtil.getPowerShellEscapedValue(objectId)+"\""+" -Type 'Regular' -Confirm:$false";
					 resultData=O365ExchOnlineCMDExecutor.executeExchOnlineCommand(cmdScript,tenantId,new String[] {},null); 
				 }
				 else if(value.equals("Room Mailbox")) {
					 attributeValue = "admp.mgmt.fc_layout_common.text_room";
					 taskName = "admp.auto.automation.text.convert_to_room_mailbox";
					 cmdScript = "$mailbox = Get-Mailbox -Identity \"" + CommonUtil.getPowerShellEscapedValue(objectId) + "\";if($mailbox -eq $null){Write-Error 'mailbox not found' -ErrorId 'ObjectNotFound'; break; };";
					 cmdScript=cmdScript+"Set-mailbox -Identity \""+CommonUtil.getPowerShellEscapedValue(objectId)+"\""+" -Type 'Room' -Confirm:$false";
					 resultData=O365ExchOnlineCMDExecutor.executeExchOnlineCommand(cmdScript,tenantId,new String[] {},null); 
				 }
				 else if(value.equals("Equipment Mailbox")) {
					 attributeValue = "admp.mgmt.fc_layout_common.text_equipment";
					 taskName = "admp.auto.automation.text.convert_to_equipment_mailbox";
					 cmdScript = "$mailbox = Get-Mailbox -Identity \"" + CommonUtil.getPowerShellEscapedValue(objectId) + "\";if($mailbox -eq $null){Write-Error 'mailbox not found' -ErrorId 'ObjectNotFound'; break; };";
					 cmdScript=cmdScript+"Set-mailbox -Identity \""+CommonUtil.getPowerShellEscapedValue(objectId)+"\""+" -Type 'Equipment' -Confirm:$false";
					 resultData=O365ExchOnlineCMDExecutor.executeExchOnlineCommand(cmdScript,tenantId,new String[] {},null); 
				 }
				 else if(value.equals("Shared Mailbox")) {
					 attributeValue = "admp.mgmt.fc_layout_common.text_shared";
					 taskName = "admp.auto.automation.text.convert_to_shared_mailbox";
					 cmdScript = "$mailbox = Get-Mailbox -Identity \"" + CommonUtil.getPowerShellEscapedValue(objectId) + "\";if($mailbox -eq $null){Write-Error 'mailbox not found' -ErrorId 'ObjectNotFound'; break; };";
					 cmdScript=cmdScript+"Set-mailbox -Identity \""+CommonUtil.getPowerShellEscapedValue(objectId)+"\""+" -Type 'Shared' -Confirm:$false";
					 resultData=O365ExchOnlineCMDExecutor.executeExchOnlineCommand(cmdScript,tenantId,new String[] {},null); 
				 }
			}
			else if(actionToPerform.equals(disableLitigationhold))//DISABLE_LITIGATION_HOLD
			{
				//Powershell work
				attributeName = "admp.common.text.litigation_hold";
				attributeValue = "admp.mgmt.common.text.disabled";
				taskName = "admp.reports.report_actions.create_request.options.disable_litigation_hold";
				// This reportID is used both for the attribute-column lookup and, through addRow,
				// for the monitor row.
				reportID = 65;
				cmdScript = "$mailbox = Get-Mailbox -Identity \"" + CommonUtil.getPowerShellEscapedValue(objectId) + "\";if($mailbox -eq $null){Write-Error 'mailbox not found' -ErrorId 'ObjectNotFound'; break; };";
				 cmdScript=cmdScript+"Set-mailbox -Identity \""+CommonUtil.getPowerShellEscapedValue(objectId)+"\""+" -LitigationHoldEnabled $false -Confirm:$false";
				 resultData=O365ExchOnlineCMDExecutor.executeExchOnlineCommand(cmdScript,tenantId,new String[] {},null); 
				
			}
			else if(actionToPerform.equals(hideFromAddressLists))//HIDE_FROM_ADDRESS_LISTS
			{
				//Powershell work
				attributeName = "admp.reports.report_actions.create_request.options.hide_from_mailbox_address_lists";
				attributeValue = "admp.mgmt.common.text.enabled";
				taskName = "admp.reports.report_actions.create_request.options.hide_from_address_lists";
				reportID = 8058;
				 cmdScript = "$mailbox = Get-Mailbox -Identity \"" + CommonUtil.getPowerShellEscapedValue(objectId) + "\";if($mailbox -eq $null){Write-Error 'mailbox not found' -ErrorId 'ObjectNotFound'; break; };";
				 cmdScript=cmdScript+"Set-mailbox -Identity \""+CommonUtil.getPowerShellEscapedValue(objectId)+"\""+" -hiddenfromaddresslistsenabled $true -Confirm:$false";
				 resultData=O365ExchOnlineCMDExecutor.executeExchOnlineCommand(cmdScript,tenantId,new String[] {},null); 
				 
			}
			else if(actionToPerform.equals(unhideFromAddressLists))//UNHIDE_FROM_ADDRESS_LISTS
			{
				//Powershell work
				attributeName = "admp.reports.report_actions.create_request.options.hide_from_mailbox_address_lists";
				attributeValue = "admp.mgmt.common.text.disabled";
				taskName = "admp.reports.report_actions.create_request.options.unhide_from_address_lists";
				reportID = 8058;
				 cmdScript = "$mailbox = Get-Mailbox -Identity \"" + CommonUtil.getPowerShellEscapedValue(objectId) + "\";if($mailbox -eq $null){Write-Error 'mailbox not found' -ErrorId 'ObjectNotFound'; break; };";
				 cmdScript=cmdScript+"Set-mailbox -Identity \""+CommonUtil.getPowerShellEscapedValue(objectId)+"\""+" -hiddenfromaddresslistsenabled $false -Confirm:$false";
				 resultData=O365ExchOnlineCMDExecutor.executeExchOnlineCommand(cmdScript,tenantId,new String[] {},null); 
				
			}
			else if(actionToPerform.equals(disableMailBoxArchiving))//DISABLE_MAILBOX_ARCHIVING
			{
				//Powershell work
				attributeName = "admp.reports.report_actions.create_request.options.mailbox_archive";
				attributeValue = "admp.mgmt.common.text.disabled";	
				taskName = "admp.reports.report_actions.create_request.options.disable_mailbox_archive";
				reportID = 8062;
				 cmdScript = "$mailbox = Get-Mailbox -Identity \"" + CommonUtil.getPowerShellEscapedValue(objectId) + "\";if($mailbox -eq $null){Write-Error 'mailbox not found' -ErrorId 'ObjectNotFound'; break; };";
				 cmdScript=cmdScript+"Disable-Mailbox -Identity \""+CommonUtil.getPowerShellEscapedValue(objectId)+"\""+" -Archive -Confirm:$False";
				 resultData=O365ExchOnlineCMDExecutor.executeExchOnlineCommand(cmdScript,tenantId,new String[] {},null); 
				
			}
			else if(actionToPerform.equals(enableMailBoxArchiving))//ENABLE_MAILBOX_ARCHIVING
			{
				//Powershell work
				attributeName = "admp.reports.report_actions.create_request.options.enable_mailbox_archive";
				attributeValue = "admp.mgmt.common.text.enabled";
				taskName = "admp.reports.report_actions.create_request.options.enable_mailbox_archive";
				reportID = 8062;
				cmdScript = "$mailbox = Get-Mailbox -Identity \"" + CommonUtil.getPowerShellEscapedValue(objectId) + "\";if($mailbox -eq $null){Write-Error 'mailbox not found' -ErrorId 'ObjectNotFound'; break; };";
				 cmdScript=cmdScript+"Enable-Mailbox -Identity \""+CommonUtil.getPowerShellEscapedValue(objectId)+"\""+" -Archive -Confirm:$False";
				 resultData=O365ExchOnlineCMDExecutor.executeExchOnlineCommand(cmdScript,tenantId,new String[] {},null); 
				
			}
			else if(actionToPerform.equals(autoReply))//autoReply
			{
				//Powershell work
				  HashMap<String, String> inputDetails= getInputDetails(requestActionDetails);
                                  reportID = 8058;
				  // The base command is built here, and the parameters are appended with trailing
				  // spaces so each addition stays separated.
				  cmdScript = "Set-MailboxAutoReplyConfiguration -Identity \""+CommonUtil.getPowerShellEscapedValue(objectId)+"\" -Confirm:$false ";
                                  attributeName = "admp.workflow.create_request.auto_reply.auto_reply_state";
                                  taskName = "admp.reports.report_actions.create_request.options.mailbox_auto_reply";
                                  // Any value other than "send" (ignoring case) disables
                                  // auto-reply and clears both messages.
                                  if(inputDetails.get("IsSendAutoReply").equalsIgnoreCase("send")) {
                                	  attributeValue = "admp.mgmt.common.text.enabled";
                                	  // The macro and format helpers take a Hashtable, so the
                                	  // result map is copied into one before the message text is
                                	  // expanded.
                                	  Hashtable r = new Hashtable();
                                	  r.putAll(result);
                                	  String insideMsg = inputDetails.get("InsideMessage");
                                	  // Macros are expanded first and the custom-script formatting
                                	  // is applied next. The expanded text is escaped only when it
                                	  // is placed inside the double quotes.
                                	  insideMsg = O365AutoReplyMacro.parseMacro(insideMsg, rb, r, tenantId);
                                	  insideMsg = FormatClientUtil.getFormatValueForCustomScript(insideMsg, r, domainName, "");
                                	  cmdScript+="-InternalMessage "+'"'+CommonUtil.getPowerShellEscapedValue(insideMsg)+'"'+" ";
                                	  auditPropList.add(setPropperties(rb.getString("admp.mgmt.user_automation.auto_reply.inside_msg"), insideMsg));
                                	  if(inputDetails.get("IsAutoReplyTimeBased").equalsIgnoreCase("true")) {
                                		  // Each date is joined with its hour and minute and
                                		  // parsed as yyyy-MM-dd HH:mm. For example, StartHr 9 and
                                		  // StartMin 5 give a time of 09:05, and the output format
                                		  // adds seconds as 09:05:00. Text that cannot be parsed
                                		  // throws ParseException, which the catch block reports
                                		  // as the generic error.
                                		  SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                                		  SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                		  String startTime = outputFormat.format(inputFormat.parse(inputDetails.get("ReplyStartDate")+" "+inputDetails.get("StartHr")+":"+inputDetails.get("StartMin")));
                                		  String endTime = outputFormat.format(inputFormat.parse(inputDetails.get("ReplyEndDate")+" "+inputDetails.get("EndHr")+":"+inputDetails.get("EndMin")));
                                		  // A time window makes the reply Scheduled between the
                                		  // two times. Without a window the reply is Enabled with
                                		  // no end.
                                		  cmdScript+="-AutoReplyState Scheduled -StartTime "+'"'+CommonUtil.getPowerShellEscapedValue(startTime)+'"'+" -EndTime "+'"'+CommonUtil.getPowerShellEscapedValue(endTime)+'"'+" ";
                                		  auditPropList.add(setPropperties(rb.getString("admp.workflow.robo_requester.history.start_time"), startTime));
                                		  auditPropList.add(setPropperties(rb.getString("admp.mgmt.user_automation.auto_reply.end_time"), endTime));
                                	  }
                                	  else {
                                		  cmdScript+="-AutoReplyState Enabled ";
                                	  }
                                	  if(inputDetails.get("IsSendOutsideMsg").equalsIgnoreCase("true")) {
                                		  // With sender exclusion the external audience is Known;
                                		  // otherwise it is All. The choice is recorded in the
                                		  // audit as Enabled or Disabled.
                                		  if(inputDetails.get("IsSendExcludeSenders").equalsIgnoreCase("true")) {
                                			  auditPropList.add(setPropperties(rb.getString("admp.workflow.create_request.auto_reply.send_exclude_contacts"), "Enabled"));
                                			  cmdScript+="-ExternalAudience Known ";
                                		  }
                                		  else {
                                			  auditPropList.add(setPropperties(rb.getString("admp.workflow.create_request.auto_reply.send_exclude_contacts"), "Disabled"));
                                			  cmdScript+="-ExternalAudience All ";
                                		  }
                                		  String outsideMsg = inputDetails.get("OutsideMessage");
                                		  outsideMsg = O365AutoReplyMacro.parseMacro(outsideMsg, rb, r, tenantId);
                                		  outsideMsg = FormatClientUtil.getFormatValueForCustomScript(outsideMsg, r, domainName, "");
                                		  cmdScript+="-ExternalMessage "+'"'+CommonUtil.getPowerShellEscapedValue(outsideMsg)+'"'+" ";
                                		  auditPropList.add(setPropperties(rb.getString("admp.mgmt.user_automation.auto_reply.outside_msg"), outsideMsg));
                                	  }
                                	  else {
                                		  // When no outside message is requested, external replies
                                		  // are turned off and any stored external message is
                                		  // cleared.
                                		  cmdScript+="-ExternalAudience None -ExternalMessage $null ";
                                	  }
                                  }
                                  else {
                                	  attributeValue = "admp.mgmt.common.text.disabled";	
                                	  cmdScript+="-AutoReplyState Disabled -InternalMessage $null -ExternalMessage $null ";
                                	  // Unlike the other audit entries, this one passes a resource
                                	  // key as the name, and setPropperties resolves it.
                                	  auditPropList.add(setPropperties("o365.reports.col_name.auto_reply_state", "Disabled"));
                                  }
                                   // Only this executor call and the later ones receive rb; the
                                   // fixed-script branches above pass null.
                                   resultData=O365ExchOnlineCMDExecutor.executeExchOnlineCommand(cmdScript,tenantId,new String[] {},rb);    
			}
			
			else if(actionToPerform.equals(enableLitigationhold))//ENABLE_LITIGATION_HOLD
			{
				//Powershell work
				HashMap<String, String> inputDetails= getInputDetails(requestActionDetails);
				reportID = 65;
				attributeName = "admp.deleg.hdt_deleg.cre_role.action_name.lit_hold";
				attributeValue = "admp.mgmt.common.text.enabled";
				taskName = "admp.reports.report_actions.create_request.options.enable_litigation_hold";
				// The enable command is always built and run. The owner/duration step below runs
				// only when an owner or a duration was given.
				cmdScript = "Set-Mailbox -Identity \""+CommonUtil.getPowerShellEscapedValue(objectId)+"\" -LitigationHoldEnabled $true -Confirm:$false";
				resultData=O365ExchOnlineCMDExecutor.executeExchOnlineCommand(cmdScript,tenantId,new String[] {},rb); 
				if(!(Boolean)resultData.get("IS_ERROR") && !(inputDetails.get("litigationHoldOwner").isEmpty() && inputDetails.get("litigationHoldDuration").isEmpty())){
					Connection connection = null;
					DataSet dataSet = null;
					String LitigationOwner = null;
					try
					{
						// The chosen owner arrives as an object id. Its user principal name is
						// read from O365USERS to use as -LitigationHoldOwner. If several rows
						// match, the last one read wins; if none match, the owner stays null.
						SelectQuery query = new SelectQueryImpl(Table.getTable("O365USERS"));
						query.addSelectColumn(Column.getColumn("O365USERS", "USER_PRINCIPAL_NAME"));
						Criteria crit = new Criteria(Column.getColumn("O365USERS", "OBJECT_ID"), inputDetails.get("litigationHoldOwner"), 0);
						query.setCriteria(crit);
						RelationalAPI relationalAPI = RelationalAPI.getInstance();
						connection = relationalAPI.getConnection();
						dataSet = relationalAPI.executeQuery(query, connection);
						while(dataSet.next())
						{
							LitigationOwner = (String) dataSet.getValue("USER_PRINCIPAL_NAME");
						}
					}
					catch (Exception e) 
					{
						e.printStackTrace();
					}
					finally {
						// The data set and connection are closed whether or not the query threw.
						DBUtil.closeDataSetAndConnection(dataSet, connection);
						
					}
					cmdScript = "Set-Mailbox -Identity \""+CommonUtil.getPowerShellEscapedValue(objectId)+"\"";
					if(!inputDetails.get("litigationHoldOwner").isEmpty()){
						cmdScript += " -LitigationHoldOwner \""+CommonUtil.getPowerShellEscapedValue(LitigationOwner)+"\"";
						auditPropList.add(setPropperties(rb.getString("admp.report.o365.lit_hold_owner"), inputDetails.get("litigationHoldOwnerName")));
					}
					// The duration is appended only when it was given, and -Confirm:$false is
					// added only in that case.
					if(!inputDetails.get("litigationHoldDuration").isEmpty()){
						cmdScript += " -LitigationHoldDuration " +CommonUtil.getPowerShellEscapedValue(inputDetails.get("litigationHoldDuration"));
						cmdScript += " -Confirm:$false";
						auditPropList.add(setPropperties(rb.getString("admp.report.o365.lit_hold_duration"), inputDetails.get("litigationHoldDuration")));
					}
					// resultData is replaced by the second command's result. The reported outcome
					// is therefore that of the owner/duration step, not of the enable step.
					resultData=O365ExchOnlineCMDExecutor.executeExchOnlineCommand(cmdScript,tenantId,new String[] {},rb); 
				}
			}
			
			else if(actionToPerform.equals(m365MailForwarding)){
				// Mail forwarding builds a single Set-Mailbox command. runCmdScript stays true
				// unless a %manager% target cannot be resolved.
				HashMap<String, String> inputDetails = getInputDetails(requestActionDetails);
				reportID = 8062;
				attributeName = "admp.workflow.create_request.m365_mail_forward.audit.forward_to_option";
				boolean runCmdScript = true;
				// An empty forwardToOption leaves cmdScript empty, yet the executor is still
				// called with it because runCmdScript is still true.
				if(!(inputDetails.get("forwardToOption").isEmpty())){
					cmdScript = "Set-Mailbox -Identity \"" + CommonUtil.getPowerShellEscapedValue(objectId) + "\" ";
					if(inputDetails.get("forwardToOption").equalsIgnoreCase("internal")){
						attributeValue = "o365.audit.param_name.internal_forward";
						if(!inputDetails.get("forwardAddress").isEmpty()){
							// %manager% is resolved in two steps: a REST call finds the manager's
							// object id, and a DB lookup maps that id to the manager's mailbox
							// object id. Either result may be empty.
							if(inputDetails.get("forwardAddress").equalsIgnoreCase("%manager%")){
								String managerObjectId = getManagerObjIdUsingUserObjId(objectId, tenantId);
								String mailBoxObjectId = "";
								if(!managerObjectId.isEmpty()){
									mailBoxObjectId = getMailboxObjIdUsingUserObjId(managerObjectId);
								}
								if(!mailBoxObjectId.isEmpty()){
									// Internal forwarding sets -ForwardingAddress to a recipient
									// and clears -ForwardingSmtpAddress, so only one kind of
									// forwarding stays in effect.
									cmdScript = cmdScript + "-ForwardingAddress \"" + CommonUtil.getPowerShellEscapedValue(mailBoxObjectId) + "\" -ForwardingSmtpAddress $null ";
								}
								else{
									// When the lookup fails, the error is written straight into
									// resultData and the executor is skipped. The shared handling
									// below then reports this key: "no mailbox found" if the
									// manager was known, "no manager found" otherwise.
									runCmdScript = false;
									resultData.put("IS_ERROR", true);
									if(!managerObjectId.isEmpty()) {
										resultData.put("ERROR_MESSAGE", "admp.workflow.create_request.m365_mail_forward.audit.no_mailbox_found_for_the_manager");
									}
									else {
										resultData.put("ERROR_MESSAGE", "admp.workflow.create_request.m365_mail_forward.audit.no_manager_found");
									}
								}
							}
							else{
								cmdScript = cmdScript + "-ForwardingAddress \"" + CommonUtil.getPowerShellEscapedValue(inputDetails.get("forwardAddress")) + "\" -ForwardingSmtpAddress $null ";
							}
							auditPropList.add(setPropperties(rb.getString("admp.workflow.create_request.m365_mail_forward.audit.forwarding_user_or_mailbox_name"),inputDetails.get("forwardAddressName")));
						}
						if(!inputDetails.get("deliverToMailboxAndForward").isEmpty()){
							if(Boolean.valueOf(inputDetails.get("deliverToMailboxAndForward"))){
								// No trailing space is added here; the " -Force" suffix appended
								// at the end begins with its own space.
								cmdScript = cmdScript + "-DeliverToMailboxAndForward $true";
							}
							else{
								cmdScript = cmdScript + "-DeliverToMailboxAndForward $false";
							}
							auditPropList.add(setPropperties(rb.getString("admp.workflow.create_request.m365_mail_forward.audit.deliver_to_mailbox_and_forward"),inputDetails.get("deliverToMailboxAndForward")));
						}
					}
					else if(inputDetails.get("forwardToOption").equalsIgnoreCase("external")){
						attributeValue = "o365.audit.param_name.external_forward";
						if(!inputDetails.get("forwardAddress").isEmpty()){
							// External forwarding uses -ForwardingSmtpAddress in single quotes and
							// clears -ForwardingAddress, the reverse of the internal case.
							cmdScript = cmdScript + "-ForwardingSmtpAddress '" + CommonUtil.getPowerShellEscapedValue(inputDetails.get("forwardAddress")) + "' -ForwardingAddress $null ";
							auditPropList.add(setPropperties(rb.getString("admp.workflow.create_request.m365_mail_forward.audit.forward_address"), inputDetails.get("forwardAddress")));
						}
						if(!inputDetails.get("deliverToMailboxAndForward").isEmpty()){
							if(Boolean.valueOf(inputDetails.get("deliverToMailboxAndForward"))){
								cmdScript = cmdScript + "-DeliverToMailboxAndForward $true";
							}
							else{
								cmdScript = cmdScript + "-DeliverToMailboxAndForward $false";
							}
							auditPropList.add(setPropperties(rb.getString("admp.workflow.create_request.m365_mail_forward.audit.deliver_to_mailbox_and_forward"),inputDetails.get("deliverToMailboxAndForward")));
						}
					}
					else{
						// Any option other than internal or external clears both forwarding
						// parameters, which removes forwarding from the mailbox.
						attributeValue = "o365.input_fields.dont_forward";
						cmdScript = cmdScript + "-ForwardingSmtpaddress $null -ForwardingAddress $null";
					}
					cmdScript = cmdScript + " -Force -Confirm:$false";
				}
				if(runCmdScript) {
					resultData=O365ExchOnlineCMDExecutor.executeExchOnlineCommand(cmdScript,tenantId,new String[] {},rb);
				}
			}
			else if(actionToPerform.equals(mailboxProtocols))//MAILBOX_PROTOCOLS
			{
				//Powershell work
				ArrayList<AdmpInput> inputsDetails = (ArrayList<AdmpInput>)requestActionDetails.get("MultipleInputs");
				  HashMap<String, String> inputDetails = new HashMap<String, String>();

				  if(!inputsDetails.isEmpty())
			        {
			            for(AdmpInput admpInput : inputsDetails)
			            {
			                if(admpInput.getIsMultiple())
			                {
			                    ArrayList<FcOption> inputsList =  admpInput.getMultipleInput();
			                    for(FcOption fcOption : inputsList)
	           			        {
	           			        	inputDetails.put(fcOption.getLabel(), fcOption.getValue());	
	           			        }
			                }
			            }
			        }
				  // The Get-Mailbox guard comes before Set-CASMailbox so that a missing mailbox
				  // fails with ObjectNotFound. After the guard, one parameter is appended for each
				  // protocol set to "1" or "0".
				  reportID = 8058;
				  attributeName = "admp.reports.report_actions.create_request.options.o365_mailbox_protocols";
				  taskName = "admp.reports.report_actions.create_request.options.o365_mailbox_protocols";
				  cmdScript = "$mailbox = Get-Mailbox -Identity \"" + CommonUtil.getPowerShellEscapedValue(objectId) + "\";if($mailbox -eq $null){Write-Error 'mailbox not found' -ErrorId 'ObjectNotFound'; break; };";
				  cmdScript+="Set-CASMailbox -Identity \""+CommonUtil.getPowerShellEscapedValue(objectId)+"\"";
				  // "1" enables a protocol and "0" disables it. Any other value adds no parameter,
				  // so that protocol is left unchanged. A label missing from the map throws on
				  // null.
				  if(inputDetails.get("IMAP").equalsIgnoreCase("1")) {
					  // The audit name is looked up as a resource key, and setPropperties then
					  // passes both the name and the value through rb.getString a second time.
					  auditPropList.add(setPropperties(rb.getString("ImapEnabled"), rb.getString("admp.common.attribvalue.true")));
					  cmdScript+=" -ImapEnabled $true";
				  }else if(inputDetails.get("IMAP").equalsIgnoreCase("0")){
					  auditPropList.add(setPropperties(rb.getString("ImapEnabled"), rb.getString("admp.common.attribvalue.false")));
					  cmdScript+=" -ImapEnabled $false"; 
				  }
				  if(inputDetails.get("MAPI").equalsIgnoreCase("1")){
					  auditPropList.add(setPropperties(rb.getString("MAPIEnabled"), rb.getString("admp.common.attribvalue.true")));
					  cmdScript+=" -MAPIEnabled $true"; 
				  }else if(inputDetails.get("MAPI").equalsIgnoreCase("0")){
					  auditPropList.add(setPropperties(rb.getString("MAPIEnabled"), rb.getString("admp.common.attribvalue.false")));
					  cmdScript+=" -MAPIEnabled $false"; 
				  }
				  if(inputDetails.get("POP").equalsIgnoreCase("1")){
					  auditPropList.add(setPropperties(rb.getString("PopEnabled"), rb.getString("admp.common.attribvalue.true")));
					  cmdScript+=" -PopEnabled $true"; 
				  }else if(inputDetails.get("POP").equalsIgnoreCase("0")){
					  auditPropList.add(setPropperties(rb.getString("PopEnabled"), rb.getString("admp.common.attribvalue.false")));
					  cmdScript+=" -PopEnabled $false"; 
				  }
				  if(inputDetails.get("EWS").equalsIgnoreCase("1")) {
					  auditPropList.add(setPropperties(rb.getString("EwsEnabled"), rb.getString("admp.common.attribvalue.true")));
					  cmdScript+=" -EwsEnabled $true";
				  }else if(inputDetails.get("EWS").equalsIgnoreCase("0")){
					  auditPropList.add(setPropperties(rb.getString("EwsEnabled"), rb.getString("admp.common.attribvalue.false")));
					  cmdScript+=" -EwsEnabled $false"; 
				  }
				  if(inputDetails.get("OWA").equalsIgnoreCase("1")) {
					  auditPropList.add(setPropperties(rb.getString("OWAEnabled"), rb.getString("admp.common.attribvalue.true")));
					  cmdScript+=" -OWAEnabled $true";
				  }else if(inputDetails.get("OWA").equalsIgnoreCase("0")){
					  auditPropList.add(setPropperties(rb.getString("OWAEnabled"), rb.getString("admp.common.attribvalue.false")));
					  cmdScript+=" -OWAEnabled $false"; 
				  }
				  if(inputDetails.get("OWA for devices").equalsIgnoreCase("1")) {
					  auditPropList.add(setPropperties(rb.getString("OWAforDevicesEnabled"), rb.getString("admp.common.attribvalue.true")));
					  cmdScript+=" -OWAforDevicesEnabled $true";
				  }else if(inputDetails.get("OWA for devices").equalsIgnoreCase("0")){
					  auditPropList.add(setPropperties(rb.getString("OWAforDevicesEnabled"), rb.getString("admp.common.attribvalue.false")));
					  cmdScript+=" -OWAforDevicesEnabled $false"; 
				  }
				  // This setting works the other way round: the parameter disables authentication,
				  // so input "0" sends -SmtpClientAuthenticationDisabled $true and "1" sends
				  // $false.
				  if(inputDetails.get("SMTP Authentication").equalsIgnoreCase("0")){
					  auditPropList.add(setPropperties(rb.getString("SmtpClientAuthenticationDisabled"), rb.getString("admp.common.attribvalue.true")));
					  cmdScript+=" -SmtpClientAuthenticationDisabled $true";
				  }
				  else if(inputDetails.get("SMTP Authentication").equalsIgnoreCase("1")){
					  auditPropList.add(setPropperties(rb.getString("SmtpClientAuthenticationDisabled"), rb.getString("admp.common.attribvalue.false")));
					  cmdScript+=" -SmtpClientAuthenticationDisabled $false"; 
				  }
				  if(inputDetails.get("ActiveSync").equalsIgnoreCase("1")) {
					  auditPropList.add(setPropperties(rb.getString("ActiveSyncEnabled"), rb.getString("admp.common.attribvalue.true")));
					  cmdScript+=" -ActiveSyncEnabled $true";
				  }else if(inputDetails.get("ActiveSync").equalsIgnoreCase("0")){
					  auditPropList.add(setPropperties(rb.getString("ActiveSyncEnabled"), rb.getString("admp.common.attribvalue.false")));
					  cmdScript+=" -ActiveSyncEnabled $false"; 
				  }
				  // The per-protocol audit rows above replace the single generic row that would
				  // otherwise be added.
				  isAuditDone=true;
				  resultData=O365ExchOnlineCMDExecutor.executeExchOnlineCommand(cmdScript,tenantId,new String[] {},rb);  
			
			}else if(actionToPerform.equals(mailboxDelegation))//MAILBOX_DELEGATION
			{
				//Powershell work
				ArrayList<AdmpInput> inputsDetails = (ArrayList<AdmpInput>)requestActionDetails.get("MultipleInputs");
				  HashMap<String, String> inputDetails = new  HashMap<String, String>();
				  HashMap<String, String> trusteeUpnListMap = new  HashMap<String, String>();
				  if(!inputsDetails.isEmpty())
			        {
			            for(AdmpInput admpInput : inputsDetails)
			            {
			                if(admpInput.getIsMultiple())
			                {
			                    ArrayList<FcOption> inputsList =  admpInput.getMultipleInput();
			                    JSONArray jsonList = null;
			                    for(FcOption fcOption : inputsList)
	           			        {
	           			        	if(!(fcOption.getLabel().equalsIgnoreCase("addReportObjs") || fcOption.getLabel().equalsIgnoreCase("dataSourceType") 
	           			        		|| fcOption.getLabel().equalsIgnoreCase("isAddCurrentRecords") || fcOption.getLabel().equalsIgnoreCase("dbConfigId")
	           			        		|| fcOption.getLabel().equalsIgnoreCase("integAdvncCriteriaId"))) {
	           			        		// The keys of both objects become trustee identities for
	           			        		// the commands. Their values are grouped under localized
	           			        		// "Group" and "User" prefixes to form the audit text.
	           			        		jsonList = new JSONArray(fcOption.getValue());
	           			        		ArrayList<String> trusteeList = new ArrayList<String>();
	           			        		ArrayList<String> trusteeUpnList = new ArrayList<String>();
	           			        		JSONObject grpTrusteeObj = jsonList.getJSONObject(0).optJSONObject("label");
	           			        		trusteeList.addAll(grpTrusteeObj.keySet());
	           			        		ArrayList<String> grpTrusteeUpnList = new ArrayList<String>();
	           			        		for(String grpKey : grpTrusteeObj.keySet()) {
	           			        			grpTrusteeUpnList.add(grpTrusteeObj.optString(grpKey));
	           			        		}
	           			        		if(!grpTrusteeUpnList.isEmpty())
	           			        			trusteeUpnList.add(rb.getString("admp.common.attrib_disp_name.group")+": "+grpTrusteeUpnList);
	           			        		JSONObject userTrusteeObj = jsonList.getJSONObject(1).optJSONObject("label");
	           			        		trusteeList.addAll(userTrusteeObj.keySet());
	           			        		ArrayList<String> userTrusteeUpnList = new ArrayList<String>();
	           			        		for(String userKey : userTrusteeObj.keySet()) {
	           			        			userTrusteeUpnList.add(userTrusteeObj.optString(userKey));
	           			        		}
	           			        		if(!userTrusteeUpnList.isEmpty())
	           			        			trusteeUpnList.add(rb.getString("admp.common.attrib_disp_name.user")+": "+userTrusteeUpnList);
	           			        		// trusteeList.toString gives text such as "[id1, id2]".
	           			        		// The commands below recover the ids by removing the
	           			        		// brackets and spaces and splitting on commas.
	           			        		inputDetails.put(fcOption.getLabel(), trusteeList.toString());
	           			        		// For the audit text, the group part and the user part are
	           			        		// joined with "; ".
	           			        		trusteeUpnListMap.put(fcOption.getLabel(), String.join("; ",trusteeUpnList)); 
	           			        	}
	           			        }
			                }
			            }
			        }
				  attributeName = "admp.reports.report_actions.create_request.options.o365_mailbox_delegation";
				  reportID = 8058;
				  taskName = "admp.reports.report_actions.create_request.options.o365_mailbox_delegation";
				 // Each command below ends with ";" so they all run in one script after the
				 // mailbox guard.
				 cmdScript = "$mailbox = Get-Mailbox -Identity \"" + CommonUtil.getPowerShellEscapedValue(objectId) + "\";if($mailbox -eq $null){Write-Error 'mailbox not found' -ErrorId 'ObjectNotFound'; break; };";
				  // Add and remove for the same right are chained with else-if. If both were
				  // supplied, only the add commands are generated.
				  if(inputDetails.get("addSendAs") != null){
					  // For example, "[id1, id2]" becomes id1 and id2, and each one gets its own
					  // Add-RecipientPermission call.
					  List<String> trustees = new ArrayList<String>(Arrays.asList(inputDetails.get("addSendAs").replace("[", "").replace("]", "").replace(" ", "").split(",")));
					  for(String trustee : trustees){
						  cmdScript+="Add-RecipientPermission -Identity \""+CommonUtil.getPowerShellEscapedValue(objectId)+"\" -AccessRights SendAs -Trustee \""+CommonUtil.getPowerShellEscapedValue(trustee)+"\" -Confirm:$False;";
					  }
					  // The joined trustee text is passed through rb.getString here and resolved
					  // again inside setPropperties.
					  auditPropList.add(setPropperties("addSendAs", rb.getString(trusteeUpnListMap.get("addSendAs"))));
				  }
				  else if(inputDetails.get("removeSendAs") != null){
					  List<String> trustees = new ArrayList<String>(Arrays.asList(inputDetails.get("removeSendAs").replace("[", "").replace("]", "").replace(" ", "").split(",")));
					  for(String trustee : trustees){
						  cmdScript+="Remove-RecipientPermission -Identity \""+CommonUtil.getPowerShellEscapedValue(objectId)+"\" -AccessRights SendAs -Trustee \""+CommonUtil.getPowerShellEscapedValue(trustee)+"\" -Confirm:$False;";  
					  }
					  auditPropList.add(setPropperties("removeSendAs", rb.getString(trusteeUpnListMap.get("removeSendAs"))));
				  }
				  if(inputDetails.get("addSendOnBehalf") != null){
					  List<String> trustees = new ArrayList<String>(Arrays.asList(inputDetails.get("addSendOnBehalf").replace("[", "").replace("]", "").replace(" ", "").split(",")));
					  for(String trustee : trustees){
						  // Send-on-behalf is changed with the hashtable form @{Add=...} or
						  // @{Remove=...}. This edits the existing list instead of replacing it.
						  cmdScript+="Set-Mailbox -Identity \""+CommonUtil.getPowerShellEscapedValue(objectId)+"\" -GrantSendOnBehalfTo @{Add=\""+CommonUtil.getPowerShellEscapedValue(trustee)+"\"} -Confirm:$False;";
					  }
					  auditPropList.add(setPropperties("addSendOnBehalf", rb.getString(trusteeUpnListMap.get("addSendOnBehalf"))));
				  }
				  else if(inputDetails.get("removeSendOnBehalf") != null){
					  List<String> trustees = new ArrayList<String>(Arrays.asList(inputDetails.get("removeSendOnBehalf").replace("[", "").replace("]", "").replace(" ", "").split(",")));
					  for(String trustee : trustees){
						  cmdScript+="Set-Mailbox -Identity \""+CommonUtil.getPowerShellEscapedValue(objectId)+"\" -GrantSendOnBehalfTo @{Remove=\""+CommonUtil.getPowerShellEscapedValue(trustee)+"\"} -Confirm:$False;";  
					  }
					  auditPropList.add(setPropperties("removeSendOnBehalf", rb.getString(trusteeUpnListMap.get("removeSendOnBehalf"))));
				  }
				  if(inputDetails.get("addFullAccess") != null){
					  List<String> trustees = new ArrayList<String>(Arrays.asList(inputDetails.get("addFullAccess").replace("[", "").replace("]", "").replace(" ", "").split(",")));
					  for(String trustee : trustees){
						  cmdScript+="Add-MailboxPermission -Identity \""+CommonUtil.getPowerShellEscapedValue(objectId)+"\" -AccessRights FullAccess -User \""+CommonUtil.getPowerShellEscapedValue(trustee)+"\" -Confirm:$False;";
					  }
					  auditPropList.add(setPropperties("addFullAccess", rb.getString(trusteeUpnListMap.get("addFullAccess"))));
				  }
				  else if(inputDetails.get("removeFullAccess") != null){
					  List<String> trustees = new ArrayList<String>(Arrays.asList(inputDetails.get("removeFullAccess").replace("[", "").replace("]", "").replace(" ", "").split(",")));
					  for(String trustee : trustees){
						  cmdScript+="Remove-MailboxPermission -Identity \""+CommonUtil.getPowerShellEscapedValue(objectId)+"\" -AccessRights FullAccess -User \""+CommonUtil.getPowerShellEscapedValue(trustee)+"\" -Confirm:$False;";	  
					  }
					  auditPropList.add(setPropperties("removeFullAccess", rb.getString(trusteeUpnListMap.get("removeFullAccess"))));
				  }
				  resultData=O365ExchOnlineCMDExecutor.executeExchOnlineCommand(cmdScript,tenantId,new String[] {},rb); 
				  // Setting isAuditDone after the execution has the same effect as setting it
				  // before, since it is only read after the try block.
				  isAuditDone = true;
			}else if (actionToPerform.equals(mailboxPermissionChange)) {
				// Mailbox Permission Change
				ArrayList<AdmpInput> inputsDetails = (ArrayList<AdmpInput>) requestActionDetails.get("MultipleInputs");
				ArrayList<FcOption> inputsList = null;
				if (!inputsDetails.isEmpty()) {
					for (AdmpInput admpInput : inputsDetails) {
						if (admpInput.getIsMultiple()) {
							inputsList = admpInput.getMultipleInput();
						}
					}
				}
				attributeName = "admp.common.attrib_disp_name.permission_selection";
				reportID = 8058;
				JSONObject inputJson = null;
				// autoMapping starts as "$True" and becomes "$False" only when an
				// autoMappingDisable option has the value "true".
				String accessRights = null, autoMapping = "$True";
				ArrayList permissionsArray = null;
				JSONObject attributeValueObj = new JSONObject();
				taskName = "admp.reports.report_actions.create_request.options.mailbox_permission_change";
				cmdScript = "$mailbox = Get-Mailbox -Identity \"" + CommonUtil.getPowerShellEscapedValue(objectId)
						+ "\";if($mailbox -eq $null){Write-Error 'mailbox not found' -ErrorId 'ObjectNotFound'; break; };";

				for (FcOption fcOption : inputsList) {
					if (fcOption.getLabel().equalsIgnoreCase("autoMappingDisable")
							&& fcOption.getValue().equalsIgnoreCase("true")) {
						autoMapping = "$False";
						break;
					}
				}
				// The audit JSON records DISABLE_AUTOMAPPING as the opposite of the boolean that
				// decides the -AutoMapping argument.
				attributeValueObj.put("DISABLE_AUTOMAPPING", (autoMapping.equalsIgnoreCase("$False") ? true : false));
				permissionsArray = new ArrayList();
				for (FcOption fcOption : inputsList) {
					JSONObject permissionObj = new JSONObject();
					JSONArray permIds = null;
					JSONObject permissions = null, usersObj = null;
					// Each option whose label starts with mailboxPermission_ is one permission
					// set. It holds a permId array, a permissions map from id to right name, a
					// users map from identity to display name, and a type field.
					if (fcOption.getLabel().startsWith("mailboxPermission_")) {
						inputJson = new JSONObject(fcOption.getValue());
						accessRights = "";

						permIds = inputJson.getJSONArray("permId");
						permissions = inputJson.getJSONObject("permissions");
						int len = permIds.length();
						// The rights are joined with ", ". For example, permId [1,2] with
						// permissions {"1":"FullAccess","2":"ReadPermission"} gives "FullAccess,
						// ReadPermission".
						for (int i = 0; i < len; i++) {
							accessRights += permissions.getString(String.valueOf(permIds.get(i)));
							if (i != (len - 1))
								accessRights += ", ";
						}
						permissionObj.put("PERMISSIONS", accessRights);
						// A set without FullAccess is sent with -AutoMapping $False; every other
						// set keeps the request's choice.
						String permAutoMapping = autoMapping;
						if (accessRights.contains("FullAccess") == false)
							permAutoMapping = "$False";
						usersObj = inputJson.getJSONObject("users");
						for (String user : usersObj.keySet()) {
							// A %manager% user is replaced by the manager's object id. If no
							// manager is found, that user is skipped and the flag makes
							// getSuccessMessage choose the partial-success message.
							if (user.equalsIgnoreCase("%manager%")) {
								user = getManagerObjIdUsingUserObjId(objectId, tenantId);
								if (user.isEmpty()) {
									isManagerNotFound = true;
									continue;
								}
							}
							// Type 0 adds the permission and passes -AutoMapping. Any other type
							// removes it, and the remove command takes no auto-mapping argument.
							if (inputJson.getInt("type") == 0) {
								cmdScript += "Add-MailboxPermission -Identity \""
										+ CommonUtil.getPowerShellEscapedValue(objectId) + "\" -AccessRights "
										+ CommonUtil.getPowerShellEscapedValue(accessRights) + " -User \""
										+ CommonUtil.getPowerShellEscapedValue(user) + "\" -AutoMapping " + permAutoMapping
										+ " -Confirm:$False;";
							} else {
								cmdScript += "Remove-MailboxPermission -Identity \""
										+ CommonUtil.getPowerShellEscapedValue(objectId) + "\" -AccessRights "
										+ CommonUtil.getPowerShellEscapedValue(accessRights) + " -User \""
										+ CommonUtil.getPowerShellEscapedValue(user) + "\" -Confirm:$False;";
							}
						}
						permissionObj.put("ALLOW_OR_DISALLOW", (inputJson.getInt("type") == 0 ? "Allow" : "Disallow"));
						String usersStr = "";
						// The audit lists the display names from the users map. For %manager% this
						// is the placeholder's display value, not the resolved id.
						String[] usersKeyList = usersObj.keySet().toArray(new String[0]);
						for (int i = 0; i < usersKeyList.length; i++) {
							if (i != (usersKeyList.length - 1))
								usersStr += usersObj.getString(usersKeyList[i]) + ", ";
							else
								usersStr += usersObj.getString(usersKeyList[i]);
						}
						permissionObj.put("USERS", usersStr);
					}
					// Options that are not permission sets leave permissionObj empty, and those
					// empty objects are left out of the audit array.
					if (!permissionObj.isEmpty())
						permissionsArray.add(permissionObj);
				}
				attributeValueObj.put("PERMISSIONS_ARRAY", permissionsArray);
				// attributeValue holds a JSON string here instead of a resource key. It still goes
				// through rb.getString when the generic audit row is built.
				attributeValue = attributeValueObj.toString();
				resultData = O365ExchOnlineCMDExecutor.executeExchOnlineCommand(cmdScript, tenantId, new String[] {},
						rb);
			}
			
			// Every script-based action is turned into a message here. Group removal and
			// remote-mailbox handling are excluded because their branches append their own
			// messages.
			if(!(actionToPerform.equals(removeFromAllO365Groups) || actionToPerform.equals(disableDeleteRemoteMailbox)))
			{
				String msgValue="";
				if((Boolean)resultData.get("IS_ERROR"))
				{
					error=true;
					msgValue = (String)resultData.get("ERROR_MESSAGE");
					// This specific executor error means the mailbox is missing. It is reported
					// with a clearer key, and isO365MailBoxExists is cleared so the property
					// refresh below is skipped.
					if(msgValue.equals("o365.native.exception.user_object_not_found")) {
						isO365MailBoxExists = Boolean.FALSE;
						msgValue = "admp.admin.custom_settgs.dis_policy.cannot_find_o365_mailbox_for_user";
					}
				}
				else
				{
					error = false;
					// This must come after the script has been built, because the
					// permission-change message depends on isManagerNotFound being set during that
					// build.
					msgValue = getSuccessMessage(actionToPerform);
				}
				message.append(rb.getString(msgValue));
			}	
			// Remote mailboxes are handled with an on-premises Exchange command run through
			// ADHandler, not through the Exchange Online executor.
			if(actionToPerform.equals(disableDeleteRemoteMailbox)) {
				reportID = 8056;
				HashMap<String, String> inputDetails= getInputDetails(requestActionDetails);
				String ObjectGuid =(String) result.get("OBJECT_GUID"); 
				Boolean disableRemoteMailbox = false, archiveMailbox = false;
				// archiveMailbox is read only when disabling, because Remove-RemoteMailbox takes
				// no -Archive parameter.
				if(!inputDetails.get("disableRemoteMailbox").isEmpty()) {
					disableRemoteMailbox = Boolean.valueOf(inputDetails.get("disableRemoteMailbox"));
					if(disableRemoteMailbox && !inputDetails.get("archiveMailbox").isEmpty()) {
						archiveMailbox = Boolean.valueOf(inputDetails.get("archiveMailbox"));
					}
				}
				String command = "";

				if(disableRemoteMailbox) {
					auditPropList.add(setPropperties(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.office_365_disable_common"),"true"));
					if(archiveMailbox) {
						auditPropList.add(setPropperties(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.office_365_archive_disable"),"true"));
					}
					command  = "Disable-Remotemailbox";
				}
				else {
					auditPropList.add(setPropperties(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.office_365_delete_common"),"true"));
					command = "Remove-RemoteMailbox";
				}

				// The identity is the on-premises object GUID from result, not the O365 objectId.
				PowerShellCommand powerShellCommand = new PowerShellCommand(command);
				powerShellCommand.setIdentity(ObjectGuid);
				if(disableRemoteMailbox && archiveMailbox) {
					powerShellCommand.addParameter("Archive");	
					// hasArchive selects the archive-specific success message and also keeps the
					// recipient-type update after the audit from running.
					hasArchive = true;
				}
				powerShellCommand.addParameter("Confirm:$False");

				// If no Exchange server details are found for the domain, nothing is executed. No
				// message is appended and error stays true.
				Properties p = ExchangeUtil.getExchangeServerDetailsForAdminGroup(domainName,null,loginId);
				if(p != null){
					String distinguishedName = "";
					// The distinguished name is taken out of audit_info with remove and passed to
					// the command runner.
					if(audit_info.get("DISTINGUISHED_NAME") != null) {
						distinguishedName = (String) audit_info.remove("DISTINGUISHED_NAME");	
					}

					String res = ADHandler.executePowershellCMD(domainName, loginId, distinguishedName, powerShellCommand, p);
					String msgValue="";
					// An empty response counts as success. Any other text is used as the message
					// key and marks the mailbox as missing, so the property refresh is skipped.
					if(res.equals("")){
						error=false;
						if(hasArchive)
							msgValue = "admp.workflow.workflow_action.create_request.successfully_disabled_deleted_remote_mailbox.archive";
						else
							msgValue = getSuccessMessage(actionToPerform);
						
					}
					else{
						msgValue = res;
						isO365MailBoxExists = false;
					}
					message.append(rb.getString(msgValue));
				}
				
			}
		}catch(Exception e){
			// error keeps whatever value it had when the exception was thrown, while the message
			// is replaced by the generic error key.
			e.printStackTrace();
			message = new StringBuffer("admp.workflow.commitrequest.statmsg.error");
		}

		// updateResult gets the resolved message text for this objectId, whatever happened inside
		// the try block.
		updateResult(objectId, rb.getString(message.toString()),error);
		//audit
		Long actionToPerform = (Long)requestActionDetails.get("REQUEST_ACTION");
		if(actionToPerform.equals(disableDeleteRemoteMailbox))
		{
			final String ObjectGuid =(String) result.get("OBJECT_GUID");
			// The audited name comes from the audit data object, and the object GUID is used when
			// that name is empty.
			String objName  = CommonUtil.objNameFromDataObj(auditDataObj);
			objName = objName.equals("") ? ObjectGuid:objName;
			domainName = (String) result.get(1143);
			TechAuditAPI.getInstance().auditO365Modification(loginId, rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.office_365_disable"), objName, domainName, auditPropList, new ArrayList<>(), new ArrayList<>(), message.toString(), (Long) audit_info.get("object_id"),auditDataObj,rb);
			// The stored recipient type is changed only after a successful disable or delete
			// without archive. Only rows whose RECIPIENT_TYPE currently holds the given value and
			// whose GUID matches are updated.
			if(!(error || hasArchive)) {
				try {
					UpdateQuery uq = new UpdateQueryImpl("ADSMMailBoxObjects");

					Criteria crit = new Criteria(Column.getColumn("ADSMMailBoxObjects", "RECIPIENT_TYPE"), "2147483648", 0);
					crit = crit.and(new Criteria(Column.getColumn("ADSMMailBoxObjects", "OBJECT_GUID"), ObjectGuid, 0));
					uq.setCriteria(crit);
					uq.setUpdateColumn("RECIPIENT_TYPE","-1");
					CommonUtil.getPersistence().update(uq);

				}catch(Exception e) {
					// A failed DB update is logged and the exception is swallowed, so the message
					// and the audit already written are left unchanged.
					mgmtLog.log(Level.INFO,"Cannot Update DB for Disable/Delete Remote Mailbox");
					e.printStackTrace();
				}
			}
		}
		else {
			// Every other action gets one audit row built from the attributeName/attributeValue
			// keys its branch set, unless that branch already wrote its own rows.
			if(!isAuditDone) {
				Properties auditProp = new Properties();
				auditProp.put("ATTRIB_LDAP_NAME",rb.getString(attributeName));
				auditProp.put("ATTRIB_VALUE",rb.getString(attributeValue));
				auditPropList.add(auditProp);
			}
			// The audit record's object name and domain are overwritten with the UPN and tenant
			// id, which are more meaningful for an O365 object than the defaults.
			HDTAuditUtil.updateAuditData((Long) audit_info.get("object_id"), upn, "OBJECT_NAME", auditDataObj);
			HDTAuditUtil.updateAuditData((Long) audit_info.get("object_id"), tenantId, "OBJECT_DOMAIN", auditDataObj);
			TechAuditAPI.getInstance().auditO365Modification(loginId, rb.getString(attributeName), upn, tenantId, auditPropList, new ArrayList<>(), new ArrayList<>(), message.toString(), (Long) audit_info.get("object_id"),auditDataObj,rb);
		}
		// Refreshes the stored properties of the changed mailbox. This runs only when the branch
		// set a reportID and the mailbox was not reported missing, and it runs even when the
		// action itself failed.
		if(reportID != 0 && isO365MailBoxExists) {
			ArrayList attributePropsList = new ArrayList();
			ReportAttributeHandler reportattributehandler  = ReportAttributeHandler.getInstance();
			ArrayList tableNames = reportattributehandler.getTableNames(reportID,"o365user");
			for(int i=0;i<tableNames.size();i++){
				ArrayList l=reportattributehandler.getAttributes((String)tableNames.get(i),reportID);
				for(int j=0;j<l.size();j++){
					Properties p = (Properties)l.get(j);
					// The attribute names of every o365user table in the report are collected,
					// without duplicates. ObjectId, O365AccountId and isDeleted are left out, so
					// they are not requested from Get-Mailbox.
					if(!p.get("ATTRIB_LDAP_NAME").toString().equals("ObjectId") && !p.get("ATTRIB_LDAP_NAME").toString().equals("O365AccountId") && !p.get("ATTRIB_LDAP_NAME").toString().equals("isDeleted")){
						if(!attributePropsList.contains(p.get("ATTRIB_LDAP_NAME"))){
							attributePropsList.add(p.get("ATTRIB_LDAP_NAME"));
						}
					}
				}
			}
			String[] columnList = new String[attributePropsList.size()];
			for(int i=0;i<attributePropsList.size();i++){
				columnList[i]=attributePropsList.get(i).toString();
			}
			String script = null;
			// objectId is only null when it was absent from result. In that case the on-premises
			// GUID is used as the identity.
			if(objectId != null){
				script = "Get-Mailbox -Identity \"" + CommonUtil.getPowerShellEscapedValue(objectId) + "\";";
			}
			else{
				String ObjectGuid =(String) result.get("OBJECT_GUID"); 
				script = "Get-Mailbox -Identity \"" + CommonUtil.getPowerShellEscapedValue(ObjectGuid) + "\";";
			}

			Hashtable resultDataProps=O365ExchOnlineCMDExecutor.executeExchOnlineCommand(script,tenantId,columnList,null);
			Properties props=new Properties();
			if(!(Boolean)resultDataProps.get("IS_ERROR")){
				props=(Properties)resultDataProps.get("RESULT_DATA");
				// Get-Mailbox returns the directory object id as ExternalDirectoryObjectId. It is
				// renamed to ObjectId to match the key used for the stored row.
				if(props.containsKey("ExternalDirectoryObjectId")){
					props.put("ObjectId", props.remove("ExternalDirectoryObjectId"));
				}
			}
			else{
				String errorMessage = (String)resultDataProps.get("ERROR_MESSAGE");
				// A failed mailbox read is only logged. props stays empty and the REST properties
				// below can still fill it.
				mgmtLog.log(Level.INFO,"Error getting Exchange online mailbox details for user: "+objectId+" Error: "+errorMessage);
			}

			Properties o365Props = new Properties();
			try {
				// The user properties from REST are merged last, so they replace any mailbox value
				// with the same key.
				o365Props = M365RestApiExecutor.getO365UserProperties(upn, waadDomainId, true);
			}catch(Exception e)
			{
				e.printStackTrace();
			}

			if(!(o365Props == null || o365Props.isEmpty())) {
				props.putAll(o365Props);
			}
			// After a successful conversion, RecipientTypeDetails is set from the requested type
			// rather than taken from the fetched data. For example, "Room Mailbox" is stored as
			// RoomMailbox.
			if((requestActionDetails.get("REQUEST_ACTION").equals(mailboxConversion) || requestActionDetails.get("REQUEST_ACTION").equals(convertToSharedMailBox)) && !error) {
				ArrayList RecipientTypeDetails = new ArrayList();
				if(requestActionDetails.get("REQUEST_ACTION").equals(convertToSharedMailBox))
					RecipientTypeDetails.add("SharedMailbox");
				else {
					ArrayList<AdmpInput> inputList = (ArrayList<AdmpInput>)requestActionDetails.get("MultipleInputs");
					String value = inputList.get(0).getValue();
					if(value.equals("Regular Mailbox")) {
						RecipientTypeDetails.add("UserMailbox");
					}
					else if(value.equals("Room Mailbox")) {
						RecipientTypeDetails.add("RoomMailbox");
					}
					else if(value.equals("Equipment Mailbox")) {
						RecipientTypeDetails.add("EquipmentMailbox");
					}
					else if(value.equals("Shared Mailbox")) {
						RecipientTypeDetails.add("SharedMailbox");
					}
				}
				props.put("RecipientTypeDetails",RecipientTypeDetails);
			}

			Hashtable tableRowMap = new Hashtable();
			Hashtable relationalTableRowMap = new Hashtable();
			Hashtable uiValues = new Hashtable();
			String o365baseTableName = "ReqMonitorModifiedO365Fields";
			String o365TableKey = "OBJECT_ID";
			// The row maps are filled for reportID and saved. The call after that adds rows for
			// report 72 to the same maps and saves them again.
			addRow(props,objectId,tableRowMap,relationalTableRowMap,uiValues,reportID,o365TableKey);

			ArrayList currentGuidList = new ArrayList();
			currentGuidList.add(objectId);
			// This first save is not wrapped in a try. If it throws, the exception leaves commit
			// and the return below is never reached.
			DBObjectUtil.addOrUpdate(o365baseTableName, o365TableKey, currentGuidList, tableRowMap, relationalTableRowMap);

			addRow(props,objectId,tableRowMap,relationalTableRowMap,uiValues,72,o365TableKey);

			try{
				DBObjectUtil.addOrUpdate(o365baseTableName, o365TableKey, currentGuidList, tableRowMap, relationalTableRowMap);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		// The returned text is the same resolved message that was given to updateResult.
		return rb.getString(message.toString());
	}
	/**
	 * Maps an action id to the resource key of its success message, and falls back to a generic
	 * success key. Mailbox conversion, protocols and delegation all use that fallback. For
	 * permission change it reads isManagerNotFound and clears it, choosing the variant that says a
	 * manager was not found.
	 */
	private String getSuccessMessage(Long actionToPerform){
		String msgValue="";
		if(actionToPerform.equals(hideFromAddressLists))
			msgValue = "admp.admin.custom_settgs.dis_policy.hide_from_mailbox_address_success";
		else if(actionToPerform.equals(unhideFromAddressLists))
			msgValue ="admp.admin.custom_settgs.dis_policy.unhide_from_mailbox_address_success";
		else if(actionToPerform.equals(convertToSharedMailBox))
			msgValue = "admp.admin.custom_settgs.dis_policy.convert_O365_mailbox_to_shared_mailbox_success";
		else if(actionToPerform.equals(disableLitigationhold))
			msgValue = "admp.admin.custom_settgs.dis_policy.disable_litigation_hold_success";
		else if(actionToPerform.equals(enableMailBoxArchiving))
			msgValue = "admp.admin.custom_settgs.dis_policy.enable_mailbox_archive_success";
		else if(actionToPerform.equals(disableMailBoxArchiving))
			msgValue = "admp.admin.custom_settgs.dis_policy.disable_mailbox_archive_success";
		else if(actionToPerform.equals(removeFromAllO365Groups))
			msgValue = "admp.admin.custom_settgs.dis_policy.remove_from_all_o365_groups_success";
		else if(actionToPerform.equals(autoReply))
			msgValue = "admp.workflow.create_request.auto_reply.success_message";
		else if(actionToPerform.equals(enableLitigationhold))
			msgValue = "admp.admin.custom_settgs.dis_policy.enable_litigation_hold_success";
		else if(actionToPerform.equals(disableDeleteRemoteMailbox))
			msgValue = "admp.workflow.workflow_action.create_request.successfully_disabled_deleted_remote_mailbox";
		else if(actionToPerform.equals(m365MailForwarding))
			msgValue = "admp.workflow.workflow_action.create_request.successfully_set_m365_mail_forwarding";
		else if(actionToPerform.equals(mailboxPermissionChange)) {
			if(isManagerNotFound) {
				isManagerNotFound = false;
				msgValue = "admp.workflow.workflow_action.create_request.successfully_set_m365_mail_box_permission_change_and_manager_not_found";
			}
			else 
				msgValue = "admp.workflow.workflow_action.create_request.successfully_set_m365_mail_box_permission_change";
		}
		else
			msgValue = "admp.common.text.success";
		return msgValue;
	}
	
	/**
	 * Builds one audit row. Both the name and the value are passed through the inherited bundle
	 * rb, not the rb parameter of commit, so text that is not a key relies on how rb.getString
	 * treats unknown keys.
	 */
	public Properties setPropperties(String name,String val){
		Properties p = new Properties();
		p.put("ATTRIB_LDAP_NAME", rb.getString(name));
		p.put("ATTRIB_VALUE", rb.getString(val));
		return p;
	}
	
	/**
	 * Flattens the options of every multiple-value input into a map from label to value. Inputs
	 * that are not multiple are ignored, and a repeated label keeps the value seen last. If
	 * MultipleInputs is absent, the list is null and isEmpty throws.
	 */
	public HashMap<String,String> getInputDetails(HashMap requestActionDetails){
		ArrayList<AdmpInput> inputsDetails = (ArrayList<AdmpInput>)requestActionDetails.get("MultipleInputs");
		HashMap<String, String> inputDetails = new HashMap<String, String>();
		if(!inputsDetails.isEmpty())
        {
            for(AdmpInput admpInput : inputsDetails)
            {
                if(admpInput.getIsMultiple())
                {
                    ArrayList<FcOption> inputsList =  admpInput.getMultipleInput();
                    for(FcOption fcOption : inputsList)
	           			        {
	           			        	inputDetails.put(fcOption.getLabel(), fcOption.getValue());	
	           			        }
                }
            }
        }
		return inputDetails;
	}
	
	/**
	 * Fetches the manager of one user through the REST executor, which fills userVsManagerDetails
	 * keyed by the user's object id. It returns the manager's object id, or an empty string when
	 * there is no manager or the call throws. A missing map entry also throws and ends in the
	 * empty string, so callers never receive null.
	 */
	private String getManagerObjIdUsingUserObjId(String objectId, String tenantId) {
		try {
			HashMap<String, HashMap<String,String>> userVsManagerDetails = new HashMap<String, HashMap<String,String>>();
			ArrayList<String> o365ObjectIds = new ArrayList<String>();
			o365ObjectIds.add(objectId);
			O365RestAPIExecutor.getManagerDetailsOfM365User(tenantId,o365ObjectIds,userVsManagerDetails);
			String managerObjId = userVsManagerDetails.get(objectId).get("OBJECT_ID");
			if(managerObjId == null){
				return "";
			}
			return managerObjId;
		}
		catch(Exception e) {
			e.printStackTrace();
			return "";
		}
	}
	
	/**
	 * Maps a user object id to the object id of that user's mailbox by matching it against
	 * EXT_OBJECT_ID in O365MailBoxes. Only the first row is used. It returns an empty string when
	 * the input is null or empty, when no row or id is found, or when the query throws.
	 */
	private String getMailboxObjIdUsingUserObjId(String userObjId)
    {
        String mailBoxObjId = "";
        if(userObjId != null && !(userObjId.isEmpty())) {
        try {
	        SelectQuery query = new SelectQueryImpl(new Table("O365MailBoxes","O365MailBoxes"));
	        Column objectIdCol = Column.getColumn("O365MailBoxes", "OBJECT_ID");
	        query.addSelectColumn(objectIdCol);
              
	        Column extObjectId = Column.getColumn("O365MailBoxes", "EXT_OBJECT_ID");
	
	        Criteria crit = new Criteria(extObjectId,userObjId,0);
	        query.setCriteria(crit);
	        DataObject dataObject = CommonUtil.getPersistence().get(query);
	        if(!dataObject.isEmpty())
	        {
	            Row row = dataObject.getFirstRow("O365MailBoxes");
	            if(row != null)
	            {
	                String objectId = (String)row.get("OBJECT_ID");
	                if(objectId != null && !(objectId.isEmpty()))
	                {
	                    mailBoxObjId = objectId;
	                }
	            }
	        }
	    }
        catch(Exception e) {
        	e.printStackTrace();
        }
        return mailBoxObjId;
        }
        return "";
    }
}
