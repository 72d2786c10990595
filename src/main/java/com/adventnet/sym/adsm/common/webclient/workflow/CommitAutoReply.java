/*
 * Applies an Exchange mailbox auto-reply setting to one user as a workflow commit step and audits
 * the change. commit reads the user's identifiers from result and gathers the auto-reply options
 * from the request inputs. It then finds the user's mailbox server, builds a
 * Set-MailboxAutoReplyConfiguration PowerShell command and runs it. Finally it records the result
 * and an audit entry listing the attributes collected in setAttributeList, each of which is built
 * by setPropperties.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.ExchangeHandler;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.powershell.PowerShellCommand;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.webclient.formats.FormatClientUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

public class CommitAutoReply extends WorkFlowCommitListener {
	/**
	 * Binds this listener to the auto-reply report id through the inherited reportId field.
	 */
	public CommitAutoReply() {
		super.reportId = ReportsUtil.AUTO_REPLY_USER_MGTM_REPORT_ID;
	}

	@Override
	protected String commit(HashMap result, HashMap requestActionDetails, Long loginId, AdventNetResourceBundle rb,Hashtable audit_info,DataObject auditDataObj) {

		StringBuffer message=null;

		// Starts in the failed state: resultMsg holds the load-failure text, and errorOccured
		// stays true unless the command runs and returns an empty message.
		boolean errorOccured =true;

		String guid="";
		String resultMsg = rb.getString("admp.mgmt.user_mgmt.create_mailbox.error.unable_to_load_dll");


		try {

			String dn = (String) result.get(1004);
			String sid=(String)result.get(1144);
			// domainName is an inherited field, so the domain read here stays visible to other
			// listener methods such as the result update.
			domainName=(String)result.get(1143);
			guid=(String)result.get(1145);
			isPostSyncNeeded =  false;
			ArrayList setAttributeList =new ArrayList();

			ArrayList realTimeAttribs=new ArrayList();

			ArrayList<AdmpInput> inputsDetails = (ArrayList<AdmpInput>)requestActionDetails.get("MultipleInputs");
			Long actionToPerform = (Long)requestActionDetails.get("REQUEST_ACTION");
			// Only REQUEST_ACTION 18 with at least one input does any work. For anything else the
			// method returns the load-failure message without running a command or writing an
			// audit.
			if (actionToPerform.equals(18L) && !inputsDetails.isEmpty()) {

				String sendAutoReply = null;
				String sendOutsideMsg = null;
				String isTimeBased = null;
				String replyStartDate = null;
				String replyEndDate = null;
				String startHr = null;
				String startMin = null;
				String endHr = null;
				String endMin = null;
				String insideMsg = null;
				String outsideMsg = null;

				// Every option of every input is scanned, so the last option with a given label
				// wins. IsTimeBased and IsAutoReplyTimeBased both set isTimeBased, so whichever
				// appears later decides.
				for(AdmpInput admpInput : inputsDetails){
					ArrayList<FcOption> inputsList = admpInput.getMultipleInput();
					for(FcOption fcOption : inputsList){
						if(fcOption.getLabel().equalsIgnoreCase("IsSendAutoReply")) {
							sendAutoReply = fcOption.getValue();
						}

						
						if(fcOption.getLabel().equalsIgnoreCase("IsSendOutsideMsg")) {
							sendOutsideMsg = fcOption.getValue();
						}
						if(fcOption.getLabel().equalsIgnoreCase("IsTimeBased")) {
							isTimeBased = fcOption.getValue();
						}
						if(fcOption.getLabel().equalsIgnoreCase("ReplyEndDate")) {
							replyEndDate = fcOption.getValue();
						}
						
						if(fcOption.getLabel().equalsIgnoreCase("StartHr")) {
							startHr = fcOption.getValue();
						}
						if(fcOption.getLabel().equalsIgnoreCase("StartMin")) {
							startMin = fcOption.getValue();
						}
						if(fcOption.getLabel().equalsIgnoreCase("EndHr")) {
							endHr = fcOption.getValue();
						}
						if(fcOption.getLabel().equalsIgnoreCase("EndMin")) {
							endMin = fcOption.getValue();
						}
						if(fcOption.getLabel().equalsIgnoreCase("IsAutoReplyTimeBased")) {
							isTimeBased = fcOption.getValue();
						}
						if(fcOption.getLabel().equalsIgnoreCase("InsideMessage")) {
							insideMsg = fcOption.getValue();
						}
						if(fcOption.getLabel().equalsIgnoreCase("OutsideMessage")) {
							outsideMsg = fcOption.getValue();
						}
						if(fcOption.getLabel().equalsIgnoreCase("ReplyStartDate")) {
							replyStartDate = fcOption.getValue();
						}
					}
				}



				try {
					String mailBoxServer = ExchangeHandler.getMailServer(guid);
					// When no server is stored for the guid, the user is looked up over LDAP by
					// SID and the first msExchHomeServerName value is used. If the search finds
					// nothing, the server stays null or empty.
					if(mailBoxServer == null || mailBoxServer.equals("")){
						logger.log(Level.INFO,"Mailbox server not found in DB, hence getting value from native");
						Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName,loginId);
						String defaultNamingContext = domainDetails.getProperty("DEFAULT_NAMING_CONTEXT");
						String searchString = "(&(objectClass=user)(objectCategory=person)(objectSID="+sid+"))";
						ArrayList attribList = new ArrayList();
						attribList.add("objectGuid");
						attribList.add("msExchHomeServerName");
						ArrayList userDetailsList = ADHandler.getObjectsWithOutListener(domainDetails,defaultNamingContext,attribList,searchString);

						if(userDetailsList.size() > 0){
							Properties userProp = (Properties)userDetailsList.get(0);
							mailBoxServer = (String)((ArrayList)userProp.get("msExchHomeServerName")).get(0);
						}
					}
					Properties exchangeServerDetails = ExchangeUtil.getExchangeServerProperty(domainName,mailBoxServer);

					Properties sidProps = new Properties();
					sidProps.put("ATTRIB_ID", new Integer(1144));
					sidProps.put("ATTRIB_COLUMN_NAME", "SID_STRING");
					sidProps.put("TABLE_NAME", "ADSMUserGeneralDetails");
					sidProps.put("RELATIONAL_TYPE", new Integer(0));

					Hashtable r = new Hashtable();
					r.putAll(result);
					// Strips braces from a guid in braced form, so {abc} becomes abc. An empty
					// guid throws here, and the catch below records the exception's message.
					if(guid.charAt(0) == '{'){
						guid = guid.substring( guid.indexOf( "{" ) + 1, guid.indexOf("}"));
					}

					PowerShellCommand powerShellCommand = new PowerShellCommand("Set-MailboxAutoReplyConfiguration");
					powerShellCommand.setIdentity(guid);
					// The option values used from here on must be present in the inputs. A null
					// one throws, is caught below, and leaves errorOccured true.
					if(sendAutoReply.equals("send")){
						if(isTimeBased.equals("true")){
							 // Joins each date with its separate hour and minute fields and
							 // reformats the result into 12-hour form. For example, hour 14 and
							 // minute 30 become 02:30 PM on that date.
							 SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
							 SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm a");
							 String startTime = outputFormat.format(inputFormat.parse(replyStartDate+" "+startHr+":"+startMin));
							 String endTime = outputFormat.format(inputFormat.parse(replyEndDate+" "+endHr+":"+endMin));

							powerShellCommand.addParameter("AutoReplyState","Scheduled");
							powerShellCommand.addParameter("StartTime", startTime);
							powerShellCommand.addParameter("EndTime",endTime);

							setAttributeList.add(setPropperties(rb.getString("admp.mgmt.user_automation.auto_reply.end_time"),endTime));
							setAttributeList.add(setPropperties(rb.getString("admp.workflow.robo_requester.history.start_time"),startTime));
						}else
							powerShellCommand.addParameter("AutoReplyState","Enabled");

						// The %username% token, in any letter case, is rewritten to %name% before
						// the format utility fills in user values from r.
						insideMsg = insideMsg.replaceAll("(?i)%username%", "%name%");
						insideMsg = FormatClientUtil.getFormatValueForCustomScript(insideMsg, r, domainName, "");

						setAttributeList.add(setPropperties(rb.getString("admp.mgmt.user_automation.auto_reply.inside_msg"),insideMsg));
						powerShellCommand.addParameter("InternalMessage",insideMsg);

						if(sendOutsideMsg.equals("true")){
							outsideMsg = outsideMsg.replaceAll("(?i)%username%", "%name%");
							outsideMsg = FormatClientUtil.getFormatValueForCustomScript(outsideMsg, r, domainName, "");
							setAttributeList.add(setPropperties(rb.getString("admp.mgmt.user_automation.auto_reply.outside_msg"),outsideMsg));
							// External senders get the outside message only when IsSendOutsideMsg
							// is true; otherwise ExternalAudience is set to None and no external
							// text is sent.
							powerShellCommand.addParameter("ExternalAudience", "All");
							powerShellCommand.addParameter("ExternalMessage",outsideMsg);
						}else{
							powerShellCommand.addParameter("ExternalAudience", "None");
						}
					}else{
						setAttributeList.add(setPropperties(rb.getString("o365.reports.col_name.auto_reply_state"),"Disabled"));
						powerShellCommand.addParameter("AutoReplyState","Disabled");
					}
					// With no Exchange server properties nothing is run, and the load-failure
					// message is returned. Otherwise the command's returned text is used as a
					// bundle key, and only an empty result counts as success.
					if(exchangeServerDetails != null){
							resultMsg = rb.getString(ADHandler.executePowershellCMD(domainName, loginId, dn,powerShellCommand,exchangeServerDetails));
					}
					if(resultMsg.equals("")) {
						resultMsg =rb.getString("admp.mgmt.common.text.successfully_modified");
						errorOccured =false;
					}

				} catch (Exception e2) {
					e2.printStackTrace();
					resultMsg = e2.getMessage() != null ? e2.getMessage() : e2.toString();
				}

				// The result and the audit are written even when the command failed, carrying
				// whatever message was set. The audit is named from attribute 1010 of result.
				updateResult(guid,resultMsg, errorOccured);
				TechAuditAPI.getInstance().auditUserModification(loginId,rb.getString("admp.mgmt.user_mgmt.mgmtname.auto_reply"),getValue(result,1010),domainName,setAttributeList,new ArrayList(), new ArrayList(),resultMsg, (Long)audit_info.get("object_id"),auditDataObj,rb);
			}

		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return resultMsg;
	}

	/**
	 * Builds one audit attribute entry, a display name and a value, under the same
	 * ATTRIB_LDAP_NAME and ATTRIB_VALUE keys that the other audit property lists use.
	 */
	public Properties setPropperties(String name, String val){
		Properties p = new Properties();
		p.put("ATTRIB_LDAP_NAME", name);
		p.put("ATTRIB_VALUE",val);
		return p;
	}
}
