/*
 * Commits the revocations chosen in an access-certification review of Microsoft 365 group
 * memberships and records each outcome in the audit trail. commitReqMonitorFollowRequestTask
 * prepares the shared listener fields and one audit record. It then calls SetGroupPermissions,
 * which first fills inputVsObject through performTaskWithResultList. After that it walks the
 * revoked members of each selected group and calls commit for each member. commit removes the
 * member either through the REST API or through an Exchange Online PowerShell command, chosen by
 * group type. Its localized message drives the per-member status and the audit rows, and the
 * caller persists those audit rows in one update at the end.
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
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.o365.O365ExchOnlineCMDExecutor;
import com.adventnet.sym.adsm.common.server.o365.O365RestAPIExecutor;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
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
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONObject;

public class CommitACCO365GroupMembership extends WorkFlowCommitListener {

  /**
   * Maps each selected group id to the revoked objects that WFAccessCertificationHandler returns
   * for it. performTaskWithResultList fills it and commit reads it, so it must be filled before
   * commit runs. Because it is an instance field, entries stay on this listener between calls, and
   * a repeated group id overwrites the earlier entry.
   */
  private HashMap<String,ArrayList> inputVsObject = new HashMap<String,ArrayList>();
  /**
   * Set from the request details row in SetGroupPermissions. The category is copied into every
   * member map so that commit can choose which keys hold the member's id and name.
   */
  Integer subcategoryId = null;
  Integer categoryId = null;
  /**
   * Reads group ids only from the options of the first AdmpInput. If the input list is empty, the
   * map is left unchanged.
   */
  public void performTaskWithResultList(HashMap requestActionDetails){
    ArrayList<String> inputGroupIdList = new ArrayList<String>();
    ArrayList<AdmpInput> inputsDetails = (ArrayList<AdmpInput>) requestActionDetails.get("MultipleInputs");
    Long reqMonitorTaskId = (Long) requestActionDetails.get("REQ_MONITOR_TASK_ID");
    String detailsTable = null;
    // The request action id decides which details table the revoked objects are read from: the
    // groups table for the group action, otherwise the users table.
    if(WorkFlowUtil.getRequestActionId(reqMonitorTaskId).equals(WorkFlowUtil.M365_GROUP_MEMBERSHIP_GROUP_ACTION_ID))
    {
      detailsTable =  "O365Groups";
    }
    else{
      detailsTable =  "O365Users";
    }
    if (!inputsDetails.isEmpty()) {
      AdmpInput admpInput = inputsDetails.get(0);
        ArrayList<FcOption> multiInputDetailsList =admpInput.getMultipleInput();
          for (FcOption fcoption : multiInputDetailsList) {
            inputGroupIdList.add(fcoption.getValue());
          }
        }
    for(String groupId : inputGroupIdList){
      inputVsObject.put(groupId, WFAccessCertificationHandler.getRevokedObjectsForGroupSid(reqMonitorTaskId, groupId, detailsTable));
    }

  }

  @Override
  public void commitReqMonitorFollowRequestTask(Long p_requestId, Long p_reqMonitorTaskId, Long p_loginId, HashMap inputDetails, AdventNetResourceBundle p_rb) {
    try {
      loginId = p_loginId;
      rb = p_rb;
      this.isPostSyncNeeded = false;
      this.reportId = (Integer) inputDetails.get("REPORT_ID");
      requestId = p_requestId;
      String moduleName = "admp.auto.acc.heading";
      inputDetails.put("MODULE_NAME",moduleName);
      Long reqActionId = WorkFlowUtil.getRequestActionId(p_reqMonitorTaskId);
      DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
      // The audit host id is taken from the JVM's user.name property.
      String hostId = System.getProperty("user.name");
      String subCategoryName = rb.getString((String) inputDetails.get("SUB_CATEGORY_NAME"));
      // For this request action id, the sub-category label shown in the audit is replaced by a
      // fixed resource key.
      if(reqActionId.longValue() == 5036){
        subCategoryName = rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.waad_bulk_group_management");
      }
      setO365OprerationValues(moduleName);
      // REPORT_ID arrives as an Integer and is widened to a Long. The returned audit id becomes
      // the parent of every per-member audit row.
      Long audit_id = HDTAuditUtil.fillAuditDetails(p_loginId, hostId, new Long((Integer) inputDetails.get("REPORT_ID")), (String) inputDetails.get("WF_ACTION_NAME"), subCategoryName, null, auditDataObj, rb, (String) inputDetails.get("MODULE_NAME"), requestId);
              SetGroupPermissions(inputDetails, p_reqMonitorTaskId, audit_id, auditDataObj, generationId, reqActionId);
      // One update persists all the audit rows gathered in auditDataObj. If an earlier step
      // throws, this update is skipped.
      CommonUtil.getPersistence().update(auditDataObj);
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Error in Removing NTFS Permission : " + e.getMessage());
    }
    isCompleted = true;
  }

  /**
   * Looks up the revoked members per group, commits each one, and stores the status per member. It
   * keeps isCompleted false while it works and sets it back to true in the finally block.
   */
  public void SetGroupPermissions(HashMap inputDetails, Long reqMonitorTaskId, Long audit_id, DataObject auditDataObj, Long generationId, Long reqActionId) {

    ArrayList columnList = WFAttributeHandler.getInstance().getCommitColumnList(requestId,reqActionId);
    Row row = WorkFlowUtil.getWFRequestDetailsRow(requestId);
    if (row != null) {
      subcategoryId = (Integer) row.get("SUB_CATEGORY");
      categoryId = (Integer) row.get("CATEGORY");
    }
    // The table name comes from the first commit column map. That name selects the ObjectClass
    // used for the audit object rows.
    HashMap tableName = (HashMap) columnList.get(0);
    baseTableName = (String) tableName.get("TABLE_NAME");
    isCompleted = false;
    Long requestMode = WorkFlowUtil.getWorkFlowType(requestId);
    ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName(baseTableName);
    String statusMessage = "";
    try {
      inputDetails.put("REQUEST_MODE", requestMode);
      inputDetails.put("REQ_MONITOR_TASK_ID",reqMonitorTaskId);
      // This call must come before the loop, because commit filters on the inputVsObject entries
      // it fills.
      performTaskWithResultList(inputDetails);
      ArrayList multipleInputs  = (ArrayList) inputDetails.get("MultipleInputs");
      AdmpInput admpInput = (AdmpInput) multipleInputs.get(0);
      ArrayList<FcOption> multipleInput =admpInput.getMultipleInput();
      // Groups with no revoked members are skipped, and the loop moves on to the next group.
      for (FcOption fcOption : multipleInput) {
            String groupSid = fcOption.getValue();
          ArrayList<HashMap> revokedMeberDetails =  WFRequestUtil.getRevokedObjectIdsResultsforMembership(reqMonitorTaskId, columnList, baseTableName, groupSid, reqActionId);
        if (revokedMeberDetails.isEmpty()) {
          continue;
        }
        for (HashMap revokedMemberDetail : revokedMeberDetails) {
          try {
          String managerDn = getManagerDn(revokedMemberDetail);
          String objName = getObjectName(revokedMemberDetail,subcategoryId);
          // UNIQUE_ID is stored as text. A non-numeric value throws and skips this member.
          Long unique_id=Long.parseLong((String)revokedMemberDetail.get("UNIQUE_ID"));
          String objectGuid = (String)revokedMemberDetail.get("OBJECT_GUID");
          Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, objName, null, domainName, auditDataObj, objectClass.getObjectClass());
          Hashtable audit_info = new Hashtable();
          // Storing the category in the member map is how commit learns which pair of keys to
          // read.
          revokedMemberDetail.put("categoryId", categoryId);
          audit_info.put("object_id", object_id);
          // The license check applies only to category 1. When the license is exceeded, commit is
          // not called and the license error becomes the status.
          if (categoryId.intValue() == 1 && CommonUtil.isLicenseExceeded("userMgmt")) {
            statusMessage = rb.getString("admp.mgmt.user_mgmt.naming_attribs.statmsg.license_error");
          } else {
            // The inherited error flag is reset before each member, so one member's result does
            // not carry over to the next.
            errorOccurred = Boolean.FALSE;
            statusMessage = commit(revokedMemberDetail,inputDetails,loginId, rb, audit_info, auditDataObj);
          }
          // The manager DN is added to the audit only when the status contains one of the
          // localized success phrases, compared case-insensitively, and the DN is non-empty.
          if (  (   (statusMessage.toLowerCase().contains(rb.getString("admp.admin.notification_profile.audit_obj_check.successfully_updated").toLowerCase()))
                  || (statusMessage.toLowerCase().contains(rb.getString("admp.admin.notification_profile.audit_obj_check.successful").toLowerCase()))
                  || (statusMessage.toLowerCase().contains(rb.getString("admp.mgmt.common.statmsg.successfully_modified").toLowerCase())) 
                  || (statusMessage.toLowerCase().contains(rb.getString("admp.mgmt.user_mgmt.del_users.statmsg.successfully_deleted_user").toLowerCase()))
                  || (statusMessage.toLowerCase().contains(rb.getString("admp.common.text.success").toLowerCase()))
                ) && (managerDn != null) && !managerDn.equals("")) {
            audit_info.put("manager", managerDn);
          }
          audit_info.put("error_msg", statusMessage);
          // The status is stored against the member's UNIQUE_ID row, so each revoked member keeps
          // its own message.
          WFRequestUtil.setStatusMessageForGroupMembership(unique_id, statusMessage);
          HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
          } catch (Exception memberEx) {
            logger.log(Level.SEVERE, "Error in revoking group membership for member : " + revokedMemberDetail.get("UNIQUE_ID"), memberEx);
          }
        }
      }
      // Runs once after every group, for objects that were approved or are still pending.
      WFAccessCertificationHandler.updateMsgForApproveAndPendingObjects(reqMonitorTaskId,rb);
    } catch (Exception ex) {
      ex.printStackTrace();
      System.out.println("Error occured while updating the results of the executed task");
    }  
    finally{
      isCompleted = true;
    }

  }

  @Override
  protected String commit(HashMap result, HashMap requestActionDetails, Long loginId, AdventNetResourceBundle rb, Hashtable audit_info, DataObject auditDataObj) {
    StringBuffer message = new StringBuffer();
    Integer categoryId = (Integer) result.get("categoryId");
    String uniqueId = "";
    String uniqueName = "";
    String tenantId = "";
    ArrayList auditPropList = new ArrayList();
    String attributeName = null;
    String attributeValue = null;
    Boolean error = true;
    isPostSyncNeeded =false;
    String taskName = "";
    try {
      // Category 1 reads the id and name from one pair of numeric keys, and any other category
      // reads them from the other pair.
      if(categoryId.equals(1)){
       uniqueId = (String) result.get(17001);
       uniqueName =   (String) result.get(17004);
      }
      else{
       uniqueId = (String) result.get(18001);
       uniqueName =   (String) result.get(18002);
      }
      
      Long actionToPerform = (Long) requestActionDetails.get("REQUEST_ACTION");
      Long reqMonitorTaskId = (Long) result.get("reqMonitorTaskId");
      domainName = (String) result.get("DOMAIN_NAME");
      tenantId = AutomationUtil.getDomainNameForReqMonitorTaskId(reqMonitorTaskId,true);
      taskName = "admp.auto.acc.m365_group_revoke_task_name";
      Boolean restApiError = Boolean.FALSE;
      Boolean exchangeError = Boolean.FALSE;
      attributeName = "admp.common.attrib_disp_name.m365_group_selection";
      ArrayList<AdmpInput> inputsDetails = (ArrayList<AdmpInput>) requestActionDetails.get("MultipleInputs");
      ArrayList<String> restApiDetails = new ArrayList<String>();
      ArrayList<String> exchangeDetails = new ArrayList<String>();
          if (!inputsDetails.isEmpty()) {
            ArrayList<String> groupsList = new ArrayList<String>();

            // Gathers group ids from every input marked as multiple. performTaskWithResultList, by
            // contrast, reads only the first input.
            for (AdmpInput admpInput : inputsDetails) {
              if (admpInput.getIsMultiple()) {
                ArrayList<FcOption> inputsList = admpInput.getMultipleInput();
                for (FcOption fcOption : inputsList) {
                  groupsList.add(fcOption.getValue());
                }
              }
            }

            ArrayList<String> filteredGroupsList = new ArrayList<String>();
            for (String groupId  : groupsList) {
                ArrayList membersList = inputVsObject.get(groupId);
                if (membersList.contains(uniqueId)) {
                    filteredGroupsList.add(groupId);
                }
            }
            // Fetches the O365Groups rows whose GROUP_ID matches the member's groupSid. Each
            // display name is joined into attributeValue; for example, rows named A and B give "A,
            // B".
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365Groups"));
            query.addSelectColumn(Column.getColumn("O365Groups", "*"));
            query.setCriteria(new Criteria(new Column("O365Groups", "GROUP_ID"), (String) result.get("groupSid"), 0));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Iterator it = dataObject.getRows("O365Groups");
            attributeValue = "";
            while(it.hasNext())
            {
              Row r = (Row)it.next();
              String groupType = (String) r.get("GROUP_TYPE");
              String groupName = (String) r.get("DISPLAY_NAME");
              if(!attributeValue.isEmpty())
                attributeValue = attributeValue +", ";
              attributeValue = attributeValue+groupName;
              // Security and Microsoft 365 groups go through the REST API, other groups through Exchange Online
              if((groupType.equalsIgnoreCase("Security")) || groupType.equalsIgnoreCase("UnifiedGroup") || groupType.equalsIgnoreCase("Microsoft 365 Group")){
                restApiDetails.add((String) r.get("GROUP_ID"));
              }
              else{
                exchangeDetails.add((String) r.get("EMAIL_ADDRESS"));
              }
            }
            // Builds one script with a Remove-DistributionGroupMember statement per email address,
            // separated by semicolons, and the member name is PowerShell-escaped. With two
            // addresses, both statements run in a single Exchange Online call.
            String exchangeCommand = "";
            for(int index = 0 ; index <exchangeDetails.size();index++){
              exchangeCommand +="Remove-DistributionGroupMember -Identity \"";
              exchangeCommand +=exchangeDetails.get(index)+"\" -Confirm:$false -Member \"";
              exchangeCommand += CommonUtil.getPowerShellEscapedValue(uniqueName)+"\" -BypassSecurityGroupManagerCheck;";
            }
            // The Exchange call is made only when at least one matched group is not a Security or
            // Microsoft 365 group.
            if(!exchangeCommand.isEmpty()){
              Hashtable resultData = O365ExchOnlineCMDExecutor.executeExchOnlineCommand(exchangeCommand,tenantId,new String[]{},rb);
              if ((Boolean) resultData.get("IS_ERROR")) {
                exchangeError = Boolean.TRUE;
                String errorMessage = rb.getString((String) resultData.get("ERROR_MESSAGE"));
                  // An error containing "Couldn't find object" is reported as the user-not-present
                  // message instead of the raw text.
                  if (errorMessage.contains("Couldn't find object")) {
                      message.append(rb.getString("admp.workflow.workflow_action.create_request.user_not_present"));
                  }
                  else{
                    message.append(errorMessage);
                  }
                message.append("\n");
                
              } else {
                message.append(rb.getString("admp.workflow.certification_status_revoked_success"));
              }
            }
            if (!restApiDetails.isEmpty()) {
              // A non-empty response is treated as an error body. Only the first error's
              // error.message is appended, and after it no more success text is added. For
              // example, if G1 succeeds, G2 fails and G3 succeeds, the message is the success text
              // followed by G2's error.
              for (int index = 0; index < restApiDetails.size(); index++) {
                  String response = O365RestAPIExecutor.addRemoveGroupMembers(actionToPerform,tenantId,restApiDetails.get(index),uniqueId,rb);                  
                  if(!response.isEmpty())
                  {
                    if(!restApiError)
                    {
                      JSONObject responseObj = new JSONObject(response);
                      String errorMessage = (String) ((JSONObject)responseObj.get("error")).get("message");
                      message.append(rb.getString(errorMessage));
                    }
                    restApiError = Boolean.TRUE;
                  }
                  if(!restApiError)
                  {
                    message.append(rb.getString("admp.workflow.certification_status_revoked_success"));
                  }
              }
            }
            // error becomes false only when neither path reported a failure. It starts as true, so
            // an exception leaves it true.
            if(!restApiError && !exchangeError)
            {
              error = Boolean.FALSE;
            }
            // An empty message (no group matched) or one containing the success phrase is replaced
            // by a single success phrase. For example, two successful REST calls are collapsed
            // into one phrase.
            if(message.toString().isEmpty() || message.toString().contains(rb.getString("admp.workflow.certification_status_revoked_success")))
            {
              message = new StringBuffer();
              message.append(rb.getString("admp.workflow.certification_status_revoked_success"));
            }
          } 
    } catch (Exception e) {
      e.printStackTrace();
      // Falls back to the exception's toString when it has no message, so the status is never left
      // blank by a failure.
      message.append(e.getMessage() != null ? e.getMessage() : e.toString());
    }
    // The result is recorded against the member's unique id with the localized message and the
    // error flag.
    updateResult(uniqueId,rb.getString(message.toString()),error);
     Properties auditProp = new Properties();
        // The audit shows the group selection attribute with the localized groupName taken from
        // the member map.
        auditProp.put("ATTRIB_LDAP_NAME", rb.getString(attributeName));
            auditProp.put("ATTRIB_VALUE", rb.getString((String) result.get("groupName")));
            auditPropList.add(auditProp);
            // The audit object row gets the member's name and the tenant id, in place of the
            // values filled by SetGroupPermissions.
            HDTAuditUtil.updateAuditData((Long) audit_info.get("object_id"), uniqueName, "OBJECT_NAME", auditDataObj);
            HDTAuditUtil.updateAuditData((Long) audit_info.get("object_id"), tenantId, "OBJECT_DOMAIN", auditDataObj);
            TechAuditAPI.getInstance().auditO365Modification(loginId,taskName , uniqueName, tenantId, auditPropList,new ArrayList (),new ArrayList (), message.toString(),(Long) audit_info.get("object_id"), auditDataObj, rb);
    // SetGroupPermissions checks this return value for success phrases before it stores the
    // status.
    return rb.getString(message.toString());

  }

}
