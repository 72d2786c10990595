/*
 * Builds a workflow request and all its supporting rows in one in-memory DataObject, then persists
 * them with a single add call at the end of createRequest. A request row comes first, followed by
 * details, creation history, a row whose kind depends on the request mode (manual, access
 * certification or automation), the monitor, task set, task and input rows for each action, and
 * finally the mapping rows. DataAccess.fillGeneratedValues is called after key rows are added, so
 * their generated ids can be copied into later rows before anything is written. The instance
 * fields hold the ids gathered during the build, and addMappingTableEntries reads them at the end.
 * Callers set the mode, domain, input actions and either robo (automation) or accRequest
 * (certification) before createRequest, while init instead loads an existing request; the static
 * updateGuidList and updateM365UserObjects add result rows for tasks that already exist.
 */
package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.acc.ACCEntitlementAction;
import com.adventnet.sym.adsm.common.server.acc.ACCObject;
import com.adventnet.sym.adsm.common.server.acc.ACCUtil;
import com.adventnet.sym.adsm.common.server.automation.AdmpTaskSet;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.cvc.CVCDataUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.reports.O365ReportRefreshListener;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerHandler;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFAssigningRuleUtil;
import com.adventnet.sym.adsm.common.server.workflow.businessworkflow.BusinessWorkflowRule;
import com.adventnet.taskengine.util.CalendarRowConfig;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkFlowRequest
{
 /**
  * Set by init or setRequestId, replaced by the generated REQUEST_ID in createRequest, and reset
  * there to null when nothing is saved or to -3 when a DataAccessException is caught.
  */
 private Long requestId = null;
  /**
   * Key of the mode-specific row (MANUAL_REQ_ID, ACC_RAISED_ID or AUTO_RAISED_ID); it stays 0
   * until one is loaded or generated, and it is the key used in both raised-id maps.
   */
  private Long raisedRequestId = 0L;
  private String domainName = null;
  /**
   * When non-null it replaces domainName as DOMAIN_NAME of the manual request row and is added to
   * certification campaign details; automation rows always use domainName.
   */
  private String m365AccountName = null;
  private Long loginId = null;
  /**
   * Written unchanged into the PRIORITY column of the new request row; the default is 2 unless
   * setPriority is called first.
   */
  private Integer priority = 2;
  /**
   * Selects the branch taken in setRequestDetails, createRequest and addMappingTableEntries, so it
   * must be set before createRequest.
   */
  private Long requestMode = AutomationConstants.REQUEST_MANUAL_MODE;
  /**
   * When true, createRequest takes the GUID list and userCreationId from robo before deciding
   * whether to save, so robo must be set.
   */
  private boolean isPolicyBasedRequest = false;

  public boolean isPolicyBasedRequest() {
    return isPolicyBasedRequest;
  }

  public void setPolicyBasedRequest(boolean isPolicyBasedRequest) {
    this.isPolicyBasedRequest = isPolicyBasedRequest;
  }
  /**
   * Each map is expected to hold a Long under "RequestAction" and an ArrayList of AdmpInput under
   * "MultipleInputs"; the action builders cast both without checks.
   */
  private ArrayList<HashMap> requestInputActions = null;/*List of actions and its inputs*/
  /**
   * createRequest appends the new id, then stores this same list object in raisedIdToRequestIdMap
   * under raisedRequestId.
   */
  private ArrayList<Long> requestIdList = null;
  /**
   * Every builder appends each REQ_MONITOR_ID it generates; the list object is stored in
   * raisedIdToAutoMonitorMap before the builders run, so later additions are still seen by the
   * raised-mapping methods.
   */
  private ArrayList<Long> autoMonitorIdList = null;
  private Hashtable raisedIdToRequestIdMap = null;
  /**
   * Maps a request id to its monitor ids; because the values are sets, a monitor id added twice
   * for the same request yields only one ADSMRequestsToReqMonitorMap row.
   */
  private Map<Long,Set<Long>> requestIdToAutoMonitorMap;
  private Hashtable raisedIdToAutoMonitorMap = null;
  private ArrayList selectedGuidList = null;
  private ArrayList selectedObjectIdList = null;
  /**
   * A non-null value marks a creation request in non-policy automation, adds a
   * ReqMonitorTaskCSVImportResult row per task, and lets createRequest save even when both
   * selection lists are empty.
   */
  private Long userCreationId = null;
  /**
   * Source of the schedule id, start time, execution times and policy for automation; it is read
   * without a null check in the automation and policy-based paths.
   */
  private ScheduledRequest robo = null;
  /**
   * Campaign data for certification mode (expiry, start time, schedule, entitlements); whenever it
   * is non-null its own flag alone decides whether createRequest saves.
   */
  private ACCObject accRequest = null;
  /**
   * When true, addCVCRequestActionDetails builds the action rows whatever the mode, while the
   * mapping rows still follow requestMode.
   */
  private Boolean isCVCRequest = false;
  /**
   * Gates the ReqExeAdditionalActionDetails rows; an option whose label is in the
   * additional-action table is handled like any other option while this is false.
   */
  private Boolean hasAdditionalExeActions = false;
  private static Logger out = Logger.getLogger("WFLogger");

  public WorkFlowRequest()
  {
    // The collections start empty so builders can append without null checks; the two selection
    // lists stay null until set.
    requestIdList = new ArrayList();
    autoMonitorIdList = new ArrayList();
    raisedIdToRequestIdMap = new Hashtable();
    raisedIdToAutoMonitorMap = new Hashtable();
    requestIdToAutoMonitorMap = new Hashtable();
    requestInputActions = new ArrayList();
  }

  public void init(Long requestId){

    // Must be set before setRequestDetails, which uses it as the only filter of its query.
    this.requestId = requestId;

    setRequestDetails();
  }

  private void setRequestDetails(){

    // One query reads the request, its details (inner join) and its monitor mapping (left join)
    // for the current requestId; an empty result leaves every field unchanged.
    SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMRequests"));
    query.addJoin(new Join("ADSMRequests", "ADSMRequestDetails", new String[] {"REQUEST_ID"},new String[]{"REQUEST_ID"}, Join.INNER_JOIN));
    query.addJoin(new Join("ADSMRequests","ADSMRequestsToReqMonitorMap",new String[] {"REQUEST_ID"},new String[] {"REQUEST_ID"},Join.LEFT_JOIN));
    query.addSelectColumn(Column.getColumn(null, "*"));
    query.setCriteria(new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"), requestId, 0));
    DataObject dataObject1 = null;

    try{
      DataObject dataObject = CommonUtil.getPersistence().get(query);

      if(!dataObject.isEmpty()){

        Row requestRow = dataObject.getRow("ADSMRequests");
        // Casting and unboxing into the primitive field throws on a null column value; the catch
        // below only prints the error, so the fields read up to that point keep their new values.
        isPolicyBasedRequest = (Boolean) requestRow.get("IS_POLICYBASED_REQUEST");
        requestMode = (Long) requestRow.get("REQUEST_MODE");

        dataObject.getRow("ADSMRequestDetails");

        Row reqMonitorMapRow = dataObject.getRow("ADSMRequestsToReqMonitorMap");

        // Recording the loaded monitor id here means a later addMappingTableEntries would write
        // this pair again.
        Long autoMonitorId = (Long) reqMonitorMapRow.get("REQ_MONITOR_ID");
        addRequestIdToAutoMonitorMap(requestId, autoMonitorId);

        /* If request mode is Manual request */
        if(WorkFlowUtil.isManualRequest(requestMode)){

          // Manual requests find their raised id through ManualRaisedToRequestMap; with no row,
          // raisedRequestId keeps its current value.
          dataObject1=CommonUtil.getPersistence().get("ManualRaisedToRequestMap",new Criteria(Column.getColumn("ManualRaisedToRequestMap", "REQUEST_ID"), requestId, 0));

          if(!dataObject1.isEmpty()){

            Row manualReqRow = dataObject1.getRow("ManualRaisedToRequestMap");
            raisedRequestId = (Long)manualReqRow.get("MANUAL_REQ_ID");
          }

        /* If request mode is Automated request */
        }
        else if(requestMode.equals(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE)){

          // Certification requests keep their raised id in the ACC_RAISED_ID column of their
          // history row.
          dataObject1 = CommonUtil.getPersistence().get("ADSMACCRequestHistory", new Criteria(Column.getColumn("ADSMACCRequestHistory", "REQUEST_ID"), requestId, 0));//No I18N
          if(!dataObject1.isEmpty()){
            raisedRequestId = (Long) dataObject1.getRow("ADSMACCRequestHistory").get("ACC_RAISED_ID");
          }
        }
        else {

          // Every other mode is looked up in AutoRaisedToRequestMap, with no empty check before
          // the row is read.
          dataObject1 = CommonUtil.getPersistence().get("AutoRaisedToRequestMap", new Criteria(Column.getColumn("AutoRaisedToRequestMap", "REQUEST_ID"), requestId, 0));//No I18N
          Row automationReqRow = dataObject1.getRow("AutoRaisedToRequestMap");
          raisedRequestId = (Long) automationReqRow.get("AUTO_RAISED_ID");
        }

      }

    }catch(Exception ex) {

      // Any failure is printed and init returns normally, so callers get no signal that loading
      // failed.
      ex.printStackTrace();
    }
  }

  /**
   * Construct Request table and its objects such as action details, monitor details.
   * @return the new request id, -3 on a data access failure, or null if no request was created
   */
  public Long createRequest(Long loginId, Long requestTriggeredId,String subject, String description, int reportCategory, int reportSubCategory){

    // Nothing reaches the database until the add near the end, and the order is fixed: the request
    // row first because later rows copy its REQUEST_ID, then the mode-specific row whose generated
    // id keys the raised-id maps, then the action rows, which append monitor ids, then the mapping
    // rows that read them.
    try{
      // Empty container that collects every row of this request; it is persisted only when the
      // readiness check passes.
      DataObject dataObject = CommonUtil.getPersistence().constructDataObject();

      /* Creating request table */
      Long requestCreationTime = System.currentTimeMillis();

      // The same creation time is used later as MODIFIED_TIME of the history row, so both rows
      // carry identical timestamps.
      Row requestRow = new Row("ADSMRequests");
      requestRow.set("REQUESTER", loginId);                                                                /* No I18N */
      requestRow.set("CREATION_TIME", requestCreationTime);                                                //No I18N
      requestRow.set("STATUS", 1);                                                                         /* No I18N */
      requestRow.set("WORKFLOW_STATUS", 1);                                                                //No I18N
      requestRow.set("PRIORITY", priority);                                                                //No I18N
      requestRow.set("LEVEL", 1);                                                                          //No I18N
      // Certification requests take the rule id resolved from the default ACC rule; all other
      // modes use rule 1.
      if(requestMode.equals(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE)){
        requestRow.set("RULE_ID", WFAssigningRuleUtil.getRuleId(ACCConstants.DEFAULT_ACC_RULE));
      }else{
        requestRow.set("RULE_ID", 1);
      }
      // NEXT_WORKFLOW_STATUS comes from business workflow rule 1, as the element that follows
      // element 1.
      requestRow.set("NEXT_WORKFLOW_STATUS", BusinessWorkflowRule.getBusinessWorkflowRule(1L).getNextElement(1)); //No I18N
      requestRow.set("REQUEST_MODE", requestMode);                                                         //No I18N
      requestRow.set("IS_POLICYBASED_REQUEST", isPolicyBasedRequest());                                    //No I18N
      requestRow.set("WORKFLOW_PROCESS_COUNT", 0L);                                                        //No I18N
      requestRow.set("IS_REQ_MONITOR_FOLLOWED", true);                                                     //No I18N
      requestRow.set("IS_REQ_MONITOR_FOLLOWED", true);                                                     //No I18N
      requestRow.set("IS_CVC_REQUEST", isCVCRequest);                                                      //No I18N
      // EXPIRY_TIME is set only in certification mode, and there accRequest must already be set.
      if(requestMode.equals(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE)){
        requestRow.set("EXPIRY_TIME", accRequest.getExpireTime());
      }
      dataObject.addRow(requestRow);
      // Assigns REQUEST_ID so it can be read into requestId and copied into the detail and history
      // rows.
      DataAccess.fillGeneratedValues(dataObject);

      requestId = (Long) requestRow.get("REQUEST_ID");
      // This list object becomes the map value under raisedRequestId further down.
      requestIdList.add(requestId);
      System.out.println("New Request Id "+requestId+" for given Input sub : "+subject + " LoginId : "+loginId+" req Mode : "+requestMode);
      /* Creating details for request subject and description */
      Row reqDetailsRow = new Row("ADSMRequestDetails");
      reqDetailsRow.set("REQUEST_ID", requestId);//NO I18N
      reqDetailsRow.set("SUBJECT", subject);//NO I18N
      reqDetailsRow.set("DESCRIPTION", description);//NO I18N
      reqDetailsRow.set("CATEGORY", reportCategory);//NO I18N
      reqDetailsRow.set("SUB_CATEGORY", reportSubCategory);//NO I18N
      dataObject.addRow(reqDetailsRow);

      /* Creating WorkFlow history details for request */
      Row wfReqCreationHistoryRow = new Row("ADSMRequestWorkflowDetails");
      // The creation history row records the requester as modifier with REQUESTED as both the
      // workflow and the modified status, and a retry count of 0.
      wfReqCreationHistoryRow.set("REQUEST_ID", requestId);//NO I18N
      wfReqCreationHistoryRow.set("MODIFIER", loginId);//NO I18N
      wfReqCreationHistoryRow.set("MODIFIER_NAME", WorkFlowUtil.getFullName(loginId));//NO I18N
      wfReqCreationHistoryRow.set("WORKFLOW_STATUS", WorkFlowUtil.WORKFLOW_STATUS_REQUESTED);//NO I18N
      wfReqCreationHistoryRow.set("MODIFIED_STATUS", WorkFlowUtil.WORKFLOW_STATUS_REQUESTED);//NO I18N
      wfReqCreationHistoryRow.set("MODIFIED_TIME", requestCreationTime);//NO I18N
      wfReqCreationHistoryRow.set("COMMENTS", "");//NO I18N
      wfReqCreationHistoryRow.set("RETRY_COUNT", 0);//NO I18N
      dataObject.addRow(wfReqCreationHistoryRow);

      /* If request mode is Manual request */
      if(WorkFlowUtil.isManualRequest(requestMode)){

        // For manual requests m365AccountName, when set, wins over domainName; for example
        // domainName "corp" and m365AccountName "tenantA" gives DOMAIN_NAME "tenantA".
        Row manualRequests = new Row("ADSMManualRequests");
        if(m365AccountName!=null){
          manualRequests.set("DOMAIN_NAME", m365AccountName);
        } else {
          manualRequests.set("DOMAIN_NAME", domainName);
        }
        manualRequests.set("OBJECT_TYPE", reportSubCategory);
        manualRequests.set("SUBJECT", subject);
        manualRequests.set("DESCRIPTION", description);
        dataObject.addRow(manualRequests);

        // Generates MANUAL_REQ_ID, which becomes raisedRequestId and the key of both raised-id
        // maps.
        DataAccess.fillGeneratedValues(dataObject);

        raisedRequestId = (Long) manualRequests.get("MANUAL_REQ_ID");//NO I18N
        System.out.println("This is Manual request... ADSMManualRequests.MANUAL_REQ_ID ..."+ raisedRequestId);

      }
      else if(requestMode.equals(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE)){
        // The whole campaign description is serialized into CAMPAIGN_DETAILS; report input and
        // filter text are localized with the campaign creator's resource bundle.
        JSONObject capaignDetails = new JSONObject();

        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(accRequest.getCreatedBy());
        capaignDetails.put("ObjectType",reportSubCategory);
        capaignDetails.put("Domain",domainName);
        if(m365AccountName!=null){
          capaignDetails.put("m365AccountName",m365AccountName);
        }
        capaignDetails.put("CampaignDesc",description);
        capaignDetails.put("CampaignName",subject);
        capaignDetails.put("ClosingAction",accRequest.getClosingAction());
        capaignDetails.put("CreatedBy",HelpdeskUtil.getName(accRequest.getCreatedBy()));
        capaignDetails.put("CertifierType",accRequest.getCertifierType());
        capaignDetails.put("Certifier",HelpdeskUtil.getName(accRequest.getCertifierId()));
        capaignDetails.put("expiration",new JSONObject(accRequest.getExpiration()));
        capaignDetails.put("ObjectSelectionType",accRequest.getObjectSelectionType());
        capaignDetails.put("reportInput",ACCUtil.getReportInputDetails(accRequest,accRequest.getCreatedBy(),rb));
        capaignDetails.put("filterDetails",ACCUtil.getFilterDetails(accRequest.getScheduleId(),rb));
        capaignDetails.put("customeSelected",ACCUtil.getcustomSelection(requestTriggeredId,reportSubCategory, rb));


        Row accRequestRow = new Row("ADSMACCRequestHistory");
        // In certification mode requestTriggeredId is the campaign id, while in automation mode it
        // becomes AUTOMATION_ID.
        accRequestRow.set("CAMPAIGN_ID",requestTriggeredId);
        accRequestRow.set("REQUEST_ID",requestId);
        accRequestRow.set("CAMPAIGN_DETAILS",capaignDetails);
        accRequestRow.set("START_TIME",accRequest.getStartTime());
        dataObject.addRow(accRequestRow);

        DataAccess.fillGeneratedValues(dataObject);
        raisedRequestId = (Long)accRequestRow.get("ACC_RAISED_ID");//NO I18N
        out.log(Level.INFO,"This is request raised by Campaign Id : "+requestTriggeredId+" Request Id : "+raisedRequestId);

      }
      /* If request mode is Automated request */
      else{
        // The automation branch covers every mode that is neither manual nor certification, and it
        // needs robo for START_TIME.
        Row automationReqRow = new Row("ADSMAutoRequests");
        automationReqRow.set("AUTOMATION_ID", requestTriggeredId);
        automationReqRow.set("DOMAIN_NAME", domainName);
        automationReqRow.set("OBJECT_TYPE", reportSubCategory);
        automationReqRow.set("AUTOMATION_DESC", description);
        automationReqRow.set("AUTOMATION_NAME", subject);
        automationReqRow.set("IS_POLICYBASED_AUTOMATION", isPolicyBasedRequest);
        automationReqRow.set("START_TIME", robo.starttime);
        dataObject.addRow(automationReqRow);
        DataAccess.fillGeneratedValues(dataObject);

        raisedRequestId = (Long) automationReqRow.get("AUTO_RAISED_ID");//NO I18N
        System.out.println("This is Manual request... ADSMAUTOREQUESTS.AUTO_RAISED_ID ..."+ raisedRequestId);
      }

      // The maps hold the list objects themselves, so a monitor id that the builders below append
      // (for example 501) is present when addManual/AutoRaisedMappingEntries later reads the list
      // under raisedRequestId.
      raisedIdToRequestIdMap.put(raisedRequestId, requestIdList);
      raisedIdToAutoMonitorMap.put(raisedRequestId, autoMonitorIdList);

      // The CVC flag is tested before the mode, so a CVC request in automation mode still gets CVC
      // action rows.
      if(isCVCRequest){
        addCVCRequestActionDetails(dataObject);
      }
      /* If request mode is Manual request */
      else if(WorkFlowUtil.isManualRequest(requestMode)){

        addRequestActionDetails(dataObject, 0L, Boolean.FALSE, selectedGuidList);
      }
      /* If request mode is ACC Request */
      else if(requestMode.compareTo(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE) == 0){
        addRequestActionDetailsFromEntitlements(dataObject);
      }
      //If request mode is Automated request
      else{
        addRequestActionDetailsForAutomation(dataObject);
      }

      // Runs after the action builders so requestIdToAutoMonitorMap already holds every monitor
      // created for this request.
      addMappingTableEntries(dataObject);
      if(robo!=null && robo.getUnMappedADObj()!=null && !robo.getUnMappedADObj().isEmpty()){

        // Removed-GUID rows from robo are attached to the task whose REQUEST_ACTION is 24; with no
        // such task they are not added at all.
        Row reqMonitorTaskSetRow = dataObject.getRow("ADSMReqMonitorTask", new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQUEST_ACTION"), 24, 0));//No I18N

        if(reqMonitorTaskSetRow!=null && reqMonitorTaskSetRow.getLong("REQ_MONITOR_TASK_ID")!=null){
          DataObject unMappedADObj = robo.getUnMappedADObj();
          Row skippedCSVObj = unMappedADObj.getRow("ReqMonitorTaskRemovedGUIDMap");
          // Only the row returned by getRow gets the task id, and then the whole unmapped
          // DataObject is appended to this request's rows.
          skippedCSVObj.set("REQ_MONITOR_TASK_ID", reqMonitorTaskSetRow.get("REQ_MONITOR_TASK_ID"));
          dataObject.append(unMappedADObj);
        }

      }

      // Decides whether the rows are persisted at all: a certification request follows accRequest,
      // and any other request needs a userCreationId or a non-empty GUID or object id list; for
      // example, both lists empty and userCreationId null gives false.
      boolean isReadyToCreateRequest = true;
      if(isPolicyBasedRequest){
        // For policy-based requests the values from robo replace anything set through
        // setSelectedGuidList or setUserCreationId.
        selectedGuidList = robo.getGUIDList();
        userCreationId = robo.getUserCreationId();
      }

      if(accRequest!=null ){
        isReadyToCreateRequest =  accRequest.getObjAvailableToCreateRequest();
      }
      else if(userCreationId == null && 
          ((selectedGuidList == null || (selectedGuidList!=null && selectedGuidList.isEmpty())) &&
              (selectedObjectIdList == null || (selectedObjectIdList!=null && selectedObjectIdList.isEmpty()))))
      {
        isReadyToCreateRequest = false;
      }

      System.out.println("isReadyToCreateRequest "+isReadyToCreateRequest);
      if(isReadyToCreateRequest){
        // One add call writes every collected row, so no partial request is stored by this method.
        CommonUtil.getPersistence().add(dataObject);
      }else{
        // A null return tells the caller that no request was stored; raisedRequestId and the id
        // lists keep the values generated in memory.
        requestId = null;
        System.out.println("As policy guidList and userCreationid was empty.. So no need to create the request");
      }
      
    }
    catch(DataAccessException DAException) {
      // Data access failures return -3 so callers can tell them apart from a skipped request
      // (null).
      requestId = -3L;
      DAException.printStackTrace();
    }
    catch(Exception ex) {
      // Any other failure, including exceptions thrown by the builders, returns null and leaves
      // nothing persisted.
      requestId = null;
      ex.printStackTrace();
    }
    return requestId;
  }


  /**
   * Builds one monitor and one task set with schedule 0, marked as executed with automatic
   * execution off, plus one task per input action. Every input except AUTO_REQACTION_DETAILS_ID
   * has its options folded into a JSON object keyed by label: the five component labels are parsed
   * as JSON arrays and all other labels as JSON objects, so a value that is not valid JSON throws
   * out to createRequest and the request is dropped.
   */
  private void addCVCRequestActionDetails(DataObject dataObject) throws Exception{

    System.out.println("This request has single action... so getting single automonitorid and its sub tables ids");

    /* Getting request monitor id and setting in array to maintain mapping */
    Row reqMonitorRow = new Row("ADSMReqMonitor");
    dataObject.addRow(reqMonitorRow);
    // Generates REQ_MONITOR_ID so it can be recorded in autoMonitorIdList and the
    // request-to-monitor map.
    DataAccess.fillGeneratedValues(dataObject);

    Long autoMonitorId = (Long) reqMonitorRow.get("REQ_MONITOR_ID");
    autoMonitorIdList.add(autoMonitorId);

    DataAccess.fillGeneratedValues(dataObject);
    Row newRow = dataObject.getRow("ADSMRequests");

    // Reads the request id back from the request row in this DataObject instead of relying on the
    // field.
    requestId = (Long)newRow.get("REQUEST_ID");

    addRequestIdToAutoMonitorMap(requestId,autoMonitorId);

    /* Setting row in request monitor task set */

    Row reqMonitorTaskSetRow = new Row("ADSMReqMonitorTaskSet");
    reqMonitorTaskSetRow.set("REQ_MONITOR_ID", autoMonitorId);
    // CVC task sets carry no schedule, and their status is set to yet-to-commit.
    reqMonitorTaskSetRow.set("SCHEDULE_ID",0L);
    reqMonitorTaskSetRow.set("IS_EXECUTED", true);
    reqMonitorTaskSetRow.set("AUTOMATIC_EXECUTION_ENABLED", false);
    reqMonitorTaskSetRow.set("EXECUTION_STATUS", WorkFlowUtil.TASKSET_SCHEDULER_YET_TO_COMMIT);
    dataObject.addRow(reqMonitorTaskSetRow);

    /* Setting action id */
    ArrayList<HashMap> multipleActions = this.getRequestInputActions();
    for(HashMap singleAction:multipleActions){
      Long requestAction = (Long) singleAction.get("RequestAction");
      Row reqMonitorTaskRow = new Row("ADSMReqMonitorTask");
      reqMonitorTaskRow.set("REQ_MONITOR_TASKSET_ID", reqMonitorTaskSetRow.get("REQ_MONITOR_TASKSET_ID"));
      reqMonitorTaskRow.set("REQUEST_ACTION", requestAction);
      reqMonitorTaskRow.set("CREATION_TIME", System.currentTimeMillis());
      dataObject.addRow(reqMonitorTaskRow);
      // Assigns REQ_MONITOR_TASK_ID, which the CVC summary below is tied to.
      DataAccess.fillGeneratedValues(dataObject);
      Long reqMonitorTaskId= (Long)reqMonitorTaskRow.get("REQ_MONITOR_TASK_ID");
      ArrayList<AdmpInput> multipleInputs = (ArrayList<AdmpInput>) singleAction.get("MultipleInputs");
      for(AdmpInput admpInput:multipleInputs){
        if(!admpInput.getName().equals("AUTO_REQACTION_DETAILS_ID")){
          ArrayList<FcOption> inputList = admpInput.getMultipleInput();
          JSONObject cvcDataJSON = new JSONObject();
          // Label-to-action-id table; a label found here becomes an additional-action row only
          // when hasAdditionalExeActions is true, and otherwise falls through to JSON parsing.
          Hashtable<String, Long>additionalExeActions = WorkFlowUtil.getAdditionalExecutionActionNameVsId();
          for(FcOption fcOption :inputList){
            String lable = fcOption.getLabel();
            if(additionalExeActions.containsKey(lable) && hasAdditionalExeActions){
              Row additionalActionRow = new Row("ReqExeAdditionalActionDetails"); //No I18N
              additionalActionRow.set("REQUEST_ID", requestId); //No I18N
              additionalActionRow.set("ACTION_ID", additionalExeActions.get(lable)); //No I18N
              additionalActionRow.set("ACTION_VALUE", fcOption.getValue()); //No I18N
              dataObject.addRow(additionalActionRow);
            }else if(lable.equalsIgnoreCase("PERMISSION_COMPONENT") || lable.equalsIgnoreCase("OBJECT_TYPES_COMPONENT") ||
                lable.equalsIgnoreCase("COLUMN_CUSTOMIZATION_COMPONENT") ||
                lable.equalsIgnoreCase("FILTER_SELECTION_COMPONENT") || lable.equalsIgnoreCase("CRITERIA_SELECTION_COMPONENT")
                ){
              cvcDataJSON.put(lable, new JSONArray(fcOption.getValue()));
            }else{
              cvcDataJSON.put(lable, new JSONObject(fcOption.getValue()));
            }
          }
          // The JSON is converted into rows merged into the same DataObject; their keys are filled
          // before the summary for this task is written.
          DataObject cvcDo = CVCDataUtil.constructCVCDataDo(cvcDataJSON);
          dataObject.merge(cvcDo);
          DataAccess.fillGeneratedValues(dataObject);
          CVCDataUtil.fillCVCDataSummary(dataObject, reqMonitorTaskId);
        }
      }
    }
  }

  public void setPriority(Integer priority){
    // Must be called before createRequest, which copies the value into PRIORITY.
    this.priority=priority;
  }


  /**
   * Adds the request to monitor mapping rows and the raised request mapping rows for this request.
   * @throws Exception
   */


  private void addMappingTableEntries(DataObject dataObject) throws Exception{

    // The loop variable shadows the field, so one ADSMRequestsToReqMonitorMap row is written for
    // every request and monitor pair in the map, not only for the current request.
    for(Long requestId:requestIdToAutoMonitorMap.keySet()){
      for(Long reqMonitorId:requestIdToAutoMonitorMap.get(requestId)){
        Row reqIdToReqMonitorMappingRow = new Row("ADSMRequestsToReqMonitorMap");
        reqIdToReqMonitorMappingRow.set("REQ_MONITOR_ID", reqMonitorId);
        reqIdToReqMonitorMappingRow.set("REQUEST_ID", requestId);
        dataObject.addRow(reqIdToReqMonitorMappingRow);
      }
    }

    // Certification mode gets no raised mapping rows here; its link is the REQUEST_ID column of
    // its ADSMACCRequestHistory row.
    if(WorkFlowUtil.isManualRequest(requestMode)){
      addManualRaisedMappingEntries(dataObject);
    }
    else if(!requestMode.equals(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE)){
      addAutoRaisedMappingEntries(dataObject);
    }
  }

  /**
   * Adds ManualRaisedToRequestMap and ManualRaisedToReqMonitorMap rows for the raised manual request.
   * @throws Exception
   */

  private void addManualRaisedMappingEntries(DataObject dataObject) throws Exception{
    // Requires raisedRequestId to be a key in both maps, as put in createRequest; for example
    // raised id 7, request list [101] and monitor list [501] give the rows (101, 7) and (7, 501).
    System.out.println("Manual Request mapping table entries "+raisedIdToRequestIdMap +" raisedIdToAutoMonitorMap :: "+raisedIdToAutoMonitorMap);

    // Both loops read the lists stored by reference, so they include monitors added after the maps
    // were filled.
    ArrayList<Long>requestIdList = (ArrayList<Long>) raisedIdToRequestIdMap.get(raisedRequestId);

    for(Long requestId:requestIdList){
      Row manualToRequestIdMappingRow = new Row("ManualRaisedToRequestMap");
      manualToRequestIdMappingRow.set("REQUEST_ID", requestId);
      manualToRequestIdMappingRow.set("MANUAL_REQ_ID", raisedRequestId);
      dataObject.addRow(manualToRequestIdMappingRow);
    }

    ArrayList<Long>autoMonitorIdList =  (ArrayList<Long>) raisedIdToAutoMonitorMap.get(raisedRequestId);

    for(Long autoMonitorId:autoMonitorIdList){
      Row manualToReqMonitorMappingRow = new Row("ManualRaisedToReqMonitorMap");
      manualToReqMonitorMappingRow.set("MANUAL_REQ_ID", raisedRequestId);
      manualToReqMonitorMappingRow.set("REQ_MONITOR_ID", autoMonitorId);
      dataObject.addRow(manualToReqMonitorMappingRow);
    }
  }


  /**
   * Adds AutoRaisedToRequestMap and AutoRaisedToReqMonitorMap rows for the raised automation request.
   * @throws Exception
   */

  private void addAutoRaisedMappingEntries(DataObject dataObject) throws Exception{
    // Same structure as the manual variant, but writes AutoRaisedToRequestMap and
    // AutoRaisedToReqMonitorMap keyed by AUTO_RAISED_ID.
    System.out.println("Automatic Request mapping table entries "+raisedIdToRequestIdMap +" raisedIdToAutoMonitorMap :: "+raisedIdToAutoMonitorMap);

    ArrayList<Long>requestIdList = (ArrayList<Long>) raisedIdToRequestIdMap.get(raisedRequestId);

    for(Long requestId:requestIdList){
      Row autoToRequestIdMappingRow = new Row("AutoRaisedToRequestMap");
      autoToRequestIdMappingRow.set("REQUEST_ID", requestId);
      autoToRequestIdMappingRow.set("AUTO_RAISED_ID", raisedRequestId);
      dataObject.addRow(autoToRequestIdMappingRow);

    }

    ArrayList<Long>autoMonitorIdList =  (ArrayList<Long>) raisedIdToAutoMonitorMap.get(raisedRequestId);

    for(Long autoMonitorId:autoMonitorIdList){
      Row manualToReqMonitorMappingRow = new Row("AutoRaisedToReqMonitorMap");
      manualToReqMonitorMappingRow.set("AUTO_RAISED_ID", raisedRequestId);
      manualToReqMonitorMappingRow.set("REQ_MONITOR_ID", autoMonitorId);
      dataObject.addRow(manualToReqMonitorMappingRow);
    }
  }

  private long createSchedulerForAutomation(long executionTime){

    // The current time in the name keeps the names distinct; for example automation 12 at time T
    // gives "Automation_12_T_<now>".
    String scheduleName = "Automation_" + robo.getAutomationId() + "_" + executionTime + "_" + System.currentTimeMillis();
    long taskId = SchedulerUtil.getTaskID("TimeBasedAutomation");

    Calendar cal = Calendar.getInstance();
    // Calendar uses the default time zone, so the hour, minute and date below are local values of
    // executionTime.
    cal.setTimeInMillis(executionTime);

    try{

      DataObject schDo = CommonUtil.getPersistence().constructDataObject();

      Row schRow = new Row("Schedule");
      schRow.set("SCHEDULE_NAME",scheduleName);
      schDo.addRow(schRow);

      CalendarRowConfig calRowConf = new CalendarRowConfig();
      calRowConf.setScheduleType("None");
      // Seconds are forced to 0, so the run is at the start of the minute; Calendar.MONTH is
      // zero-based and is passed on as is.
      calRowConf.setExecutionTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), 0);
      calRowConf.setStartDate(cal.get(Calendar.DATE), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
      SchedulerHandler.createCalendarScheduler(schDo, calRowConf);

      Row taskRow = new Row("Scheduled_Task");
      taskRow.set("ADMIN_STATUS",3);                   //No I18N
      taskRow.set("AUDIT_FLAG",true);
      taskRow.set("SCHEDULE_ID", schRow.get("SCHEDULE_ID")); //No I18N
      taskRow.set("TASK_ID",taskId);

      taskRow.set("TRANSACTION_TIME", -1);

      schDo.addRow(taskRow);

      Row taskInputRow = new Row("Task_Input");

      taskInputRow.set("SCHEDULE_ID", schRow.get("SCHEDULE_ID"));
      taskInputRow.set("TASK_ID", taskId);
      // The schedule time is stored only when robo has automatic execution on; otherwise it is
      // null.
      taskInputRow.set("SCHEDULE_TIME", robo.isAutoExecution() ? new Timestamp(executionTime) : null);

      schDo.addRow(taskInputRow);

      // This schedule is written in its own call, before and apart from the request rows that
      // createRequest adds later.
      CommonUtil.getPersistence().add(schDo);

      return (Long) schRow.get("SCHEDULE_ID");

    }catch(Exception e){

      e.printStackTrace();
    }

    // On failure the schedule id returned is 0, and the caller treats that value as a failure.
    return 0;
  }

  /**
   * Non-creation automations split the selection by execution time, and every distinct time gets
   * its own monitor. For example, GUIDs {0:[a], 500:[b]} and object ids {500:[x]} give times 0 and
   * 500: time 0 runs now with [a] and no object ids, and time 500 is scheduled with [b] and [x].
   */
  private void addRequestActionDetailsForAutomation(DataObject dataObject)throws Exception{
    System.out.println("Automation action...So updating input details..");

    // A policy decides from its own creation task; otherwise a set userCreationId marks the
    // request as a creation request.
    boolean   isCreateAction = robo.isPolicyBasedAutomation() ? robo.getMgmtPolicy().isCreationTaskAvailable() : userCreationId!=null;

    if(isCreateAction){
      addCreationRequestDetails(dataObject);
    }
    else{
      Map<Long,List<String>> timeVsGuidMap = robo.getTimeVsGuidMap(selectedGuidList);
      Map<Long,List<String>> timeVsObjIdMap = robo.getTimeVsGuidMap(selectedObjectIdList);

      // The TreeSet merges both key sets without duplicates and visits times in ascending order.
      Set<Long> combinedTimeSet = new TreeSet<Long>(timeVsGuidMap.keySet());
      combinedTimeSet.addAll(timeVsObjIdMap.keySet());

      for(long executionTime : combinedTimeSet){

        // A time present in only one map passes null for the other list.
        addRequestActionDetails(dataObject,executionTime,timeVsGuidMap.get(executionTime),timeVsObjIdMap.get(executionTime));
      }
    }

  }

  private void addCreationRequestDetails(DataObject dataObject) throws Exception{

    // Creation requests run at once with robo's schedule id: policy requests pass no time and no
    // lists, and other requests pass automatic execution on and no GUID list.
    if(robo.isPolicyBasedAutomation()){
      addRequestActionDetailsForPolicy(dataObject,robo.getSchedulerId(),null,true,null, null);
    }
    else{
      addRequestActionDetails(dataObject, robo.getSchedulerId(), true, null);
    }

  }

  private void addRequestActionDetails(DataObject dataObject, long executionTime, List<String> guidList, List<String> objectList)throws Exception{

    boolean executeNow;
    long scheduleId;

    // A positive time gets a new one-time schedule and waits; 0 or less runs at once under robo's
    // schedule id.
    if(executionTime > 0) {
      executeNow = false;
      scheduleId = createSchedulerForAutomation(executionTime);
      if(scheduleId == 0){
        // This exception reaches createRequest's general catch, which returns null and saves
        // nothing.
        throw new Exception("Scheduler creation failed for execution time " + executionTime);
      }
    }
    else{

      executeNow = true;
      scheduleId = robo.getSchedulerId();
    }

    if(robo.isPolicyBasedAutomation()){

      addRequestActionDetailsForPolicy(dataObject, scheduleId, executionTime, executeNow, guidList, objectList);
    }
    else{

      // Object ids are not passed on in the non-policy path, and userCreationId is null here
      // because this path is reached only when it is null.
      addRequestActionDetails(dataObject, scheduleId, executionTime, robo.isAutoExecution(), executeNow, guidList, null);
    }
  }

  /*Used for manual and creation requests, executed immediately*/
  private void addRequestActionDetails(DataObject dataObject, Long scheduleId, boolean isAutoExecution, List<String> selectedList)throws Exception{

    // No schedule time and executeNow true; the userCreationId field is passed so creation
    // requests get their CSV import rows.
    addRequestActionDetails(dataObject, scheduleId, null, isAutoExecution, Boolean.TRUE, selectedList,userCreationId);
  }

  /*Adds the monitor, task set, task and input rows for each requested action*/
  private void addRequestActionDetails(DataObject dataObject, Long scheduleId, Long scheduleTime, boolean isAutoExecution, boolean executeNow, List<String> selectedList,
                                       Long userCreationId)
      throws Exception{

    // Each call creates one monitor and one task set, then one task per input action. Generated
    // values are filled right after the task row and after each multiple-input parent row, because
    // the input and option rows need REQ_MONITOR_TASK_ID and TASK_SINGLE_INPUT_ID.
    System.out.println("This request has single action... so getting single automonitorid and its sub tables ids");

    /* Getting request monitor id and setting in array to maintain mapping */

    Row reqMonitorRow = new Row("ADSMReqMonitor");
    dataObject.addRow(reqMonitorRow);
    DataAccess.fillGeneratedValues(dataObject);

    Long autoMonitorId = (Long) reqMonitorRow.get("REQ_MONITOR_ID");
    autoMonitorIdList.add(autoMonitorId);

    // Read back from the request row so the field matches the row that owns these monitors.
    requestId = (Long) dataObject.getRow("ADSMRequests").get("REQUEST_ID");

    addRequestIdToAutoMonitorMap(requestId, autoMonitorId);

    /* Setting row in request monitor task set */

    Row reqMonitorTaskSetRow = new Row("ADSMReqMonitorTaskSet");
    reqMonitorTaskSetRow.set("REQ_MONITOR_ID", autoMonitorId);
    reqMonitorTaskSetRow.set("SCHEDULE_ID", scheduleId);
    reqMonitorTaskSetRow.set("IS_EXECUTED", executeNow);
    reqMonitorTaskSetRow.set("AUTOMATIC_EXECUTION_ENABLED", isAutoExecution);

    // SCHEDULE_TIME is set only for deferred task sets; immediate ones leave it unset.
    if(!executeNow) {
      reqMonitorTaskSetRow.set("SCHEDULE_TIME", scheduleTime);
    }

    // Immediate task sets start as yet-to-commit, scheduled ones as started.
    reqMonitorTaskSetRow.set("EXECUTION_STATUS", executeNow ? WorkFlowUtil.TASKSET_SCHEDULER_YET_TO_COMMIT : WorkFlowUtil.TASKSET_SCHEDULER_STARTED);
    dataObject.addRow(reqMonitorTaskSetRow);

    if(!executeNow){

      // Deferred task sets also get a time-based automation row holding the creation time and a
      // readable summary of the schedule time.
      Row timeBasedAutoRow = new Row("ADSMTimeBasedAutomation");
      timeBasedAutoRow.set("SCHEDULE_ID",scheduleId);
      timeBasedAutoRow.set("CREATION_TIME",System.currentTimeMillis());
      timeBasedAutoRow.set("TIME_SUMMARY",WorkFlowUtil.getTimeString(scheduleTime));
      dataObject.addRow(timeBasedAutoRow);
    }

    for(HashMap singleAction:getRequestInputActions()){

      Long requestAction = (Long) singleAction.get("RequestAction");

      /* Setting action id */

      Row reqMonitorTaskRow = new Row("ADSMReqMonitorTask");
      reqMonitorTaskRow.set("REQ_MONITOR_TASKSET_ID", reqMonitorTaskSetRow.get("REQ_MONITOR_TASKSET_ID"));
      reqMonitorTaskRow.set("REQUEST_ACTION", requestAction);
      reqMonitorTaskRow.set("CREATION_TIME", System.currentTimeMillis());
      dataObject.addRow(reqMonitorTaskRow);
      DataAccess.fillGeneratedValues(dataObject);

      Long reqMonitorTaskId = (Long)reqMonitorTaskRow.get("REQ_MONITOR_TASK_ID");

      ArrayList<AdmpInput> multipleInputs = (ArrayList<AdmpInput>) singleAction.get("MultipleInputs");
      for(AdmpInput admpInput:multipleInputs){

        Object inputName = admpInput.getName();
        Object inputValue = admpInput.getValue();
        boolean isMultiple = admpInput.getIsMultiple();
        // The row that carries the auto action details id is never stored as an input.
        if(admpInput.getName().equals("AUTO_REQACTION_DETAILS_ID")){
          continue;
        }
        /* Insert fixed single value in DB */
        if(!isMultiple){


          // A single-value input is written, as strings, only when both name and value are
          // non-null; otherwise it is dropped.
          if(inputName!=null && inputValue!=null){

            /* Insert Into ReqMonitorTaskInputDetails */


            Row taskInputDetailsRow = new Row("ReqMonitorTaskInputDetails");
            taskInputDetailsRow.set("VARIABLE_NAME", inputName.toString());
            taskInputDetailsRow.set("VALUE", inputValue.toString());
            taskInputDetailsRow.set("IS_MULTIPLE_VALUE", false);
            taskInputDetailsRow.set("REQ_MONITOR_TASK_ID", reqMonitorTaskId);
            dataObject.addRow(taskInputDetailsRow);

          }
        }
        /* Insert multiple input and its last input in DB */
        else{

          // The parent row of a multi-value input is always written, even with a null value,
          // because the option rows below link to its id.
          Row taskInputDetailsRow = new Row("ReqMonitorTaskInputDetails");
          taskInputDetailsRow.set("VARIABLE_NAME", inputName.toString());
          taskInputDetailsRow.set("IS_MULTIPLE_VALUE", true);
          taskInputDetailsRow.set("REQ_MONITOR_TASK_ID", reqMonitorTaskId);

          if(inputValue!=null){
            taskInputDetailsRow.set("VALUE", inputValue);
          }
          dataObject.addRow(taskInputDetailsRow);
          DataAccess.fillGeneratedValues(dataObject);

          Long taskInputId = (Long) taskInputDetailsRow.get("TASK_SINGLE_INPUT_ID"); //No I18N

          /* Insert each option (label, value) of the multiple input, linked to the above input row */

          ArrayList<FcOption> inputList = admpInput.getMultipleInput();
          Hashtable<String, Long>additionalExeActions = WorkFlowUtil.getAdditionalExecutionActionNameVsId();
          for(FcOption fcOption:inputList){
            String label = fcOption.getLabel();
            // The additional-action row is written on top of the normal option row below, which is
            // still added unless the next check skips it.
            if(additionalExeActions.containsKey(label) && hasAdditionalExeActions){
              Row additionalActionRow = new Row("ReqExeAdditionalActionDetails"); //No I18N
              additionalActionRow.set("REQUEST_ID", requestId); //No I18N
              additionalActionRow.set("ACTION_ID", additionalExeActions.get(label)); //No I18N
              additionalActionRow.set("ACTION_VALUE", fcOption.getValue()); //No I18N
              dataObject.addRow(additionalActionRow);
            }
            // Unselected UserMustChangePwd, CantChangePwd or PwdNeverExpires options are left out;
            // all other options are stored whether selected or not.
            if(!fcOption.getIsSelected() &&
                (fcOption.getLabel().equalsIgnoreCase("UserMustChangePwd") || fcOption.getLabel().equalsIgnoreCase("CantChangePwd")
                    || fcOption.getLabel().equalsIgnoreCase("PwdNeverExpires"))
                ){
              continue;
            }

            Row taskMultiInputRow = new Row("ReqMonitorTaskMultiInput");
            taskMultiInputRow.set("CLIENT_VALUE", fcOption.getLabel());
            String value = fcOption.getValue();
            // Values of password or passwordProfile options not already starting with "AES256:"
            // are encrypted. The option object itself gets the new value, and SERVER_VALUE is read
            // back from it.
            if((fcOption.getLabel().equalsIgnoreCase("password") ||fcOption.getLabel().equalsIgnoreCase("passwordProfile") ) && !value.startsWith("AES256:")){
              fcOption.setValue(CommonUtil.encrypt(value));
            }
            taskMultiInputRow.set("SERVER_VALUE", fcOption.getValue());
            taskMultiInputRow.set("TASK_SINGLE_INPUT_ID", taskInputId);
            dataObject.addRow(taskMultiInputRow);
          }
        }
      }

      // Every selected GUID is written for each task, so 2 actions and 3 GUIDs give 6 result rows.
      if(selectedList!= null && !selectedList.isEmpty()){

        for(Object guid:selectedList){

          Row reqMonitorTaskResultDetailsRow = new Row("ReqMonitorTaskResultDetails");
          reqMonitorTaskResultDetailsRow.set("REQ_MONITOR_TASK_ID", reqMonitorTaskId);
          reqMonitorTaskResultDetailsRow.set("OBJECT_GUID", guid.toString());
          dataObject.addRow(reqMonitorTaskResultDetailsRow);

        }
      }

      // Each task of a creation request is tied to the userCreationId whose import it belongs to.
      if(userCreationId!=null){

        System.out.println("Create User Action Type.. So update the UserCreationId... "+userCreationId);

        /*If request is create User action...*/

        Row csvImportUpdateRow = new Row("ReqMonitorTaskCSVImportResult");
        csvImportUpdateRow.set("REQ_MONITOR_TASK_ID", reqMonitorTaskRow.get("REQ_MONITOR_TASK_ID"));  //No I18N
        csvImportUpdateRow.set("USER_CREATION_ID", userCreationId);  //No I18N
        dataObject.addRow(csvImportUpdateRow);
      }

      // The five create and modify actions also record which layout template they use, at the
      // CREATED workflow element.
      if(requestAction.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID)==0 ||
          requestAction.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID)==0 ||
          requestAction.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID)==0 ||
          requestAction.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID)==0 ||
          requestAction.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID)==0) {

        Long layoutId = WorkFlowCommit.getLayoutIdForUserCreationId(userCreationId);
        // When the lookup yields -1, the value of an input named template (in any case) is parsed
        // as the layout id; the last such input wins, and with none, -1 is stored.
        if(layoutId==-1){
          for(AdmpInput input:multipleInputs){
            if(input.getName().equalsIgnoreCase("template")) //No I18n
            {
              layoutId = Long.parseLong(input.getValue());
            }
          }
        }

        Row taskInputToWFBoradRow = new Row("ReqMonitorTaskInputToADSMBoard");

        taskInputToWFBoradRow.set("REQ_MONITOR_TASK_ID", reqMonitorTaskRow.get("REQ_MONITOR_TASK_ID"));
        taskInputToWFBoradRow.set("WF_ELEMENT_ID", WorkFlowUtil.WORKFLOW_STATUS_CREATED);
        taskInputToWFBoradRow.set("VARIABLE_NAME", "templateName");  //No I18N
        taskInputToWFBoradRow.set("VALUE", layoutId);
        dataObject.addRow(taskInputToWFBoradRow);
      }
    }
  }

  /**
   * Certification requests get one monitor and one task set under the campaign's schedule id,
   * marked as executed, and each entitlement action then adds its own task rows.
   */
  private void addRequestActionDetailsFromEntitlements(DataObject dataObject) throws Exception{
    /* Getting request monitor id and setting in array to maintain mapping */
    Row reqMonitorRow = new Row("ADSMReqMonitor");
    dataObject.addRow(reqMonitorRow);
    DataAccess.fillGeneratedValues(dataObject);

    Long autoMonitorId = (Long) reqMonitorRow.get("REQ_MONITOR_ID");
    autoMonitorIdList.add(autoMonitorId);

    addRequestIdToAutoMonitorMap(requestId, autoMonitorId);

    /* Setting row in request monitor task set */

    Row reqMonitorTaskSetRow =new Row("ADSMReqMonitorTaskSet");
    reqMonitorTaskSetRow.set("REQ_MONITOR_ID", reqMonitorRow.get("REQ_MONITOR_ID"));
    reqMonitorTaskSetRow.set("SCHEDULE_ID", accRequest.getScheduleId());
    reqMonitorTaskSetRow.set("IS_EXECUTED", true);
    reqMonitorTaskSetRow.set("AUTOMATIC_EXECUTION_ENABLED", false);
    reqMonitorTaskSetRow.set("EXECUTION_STATUS", WorkFlowUtil.TASKSET_SCHEDULER_YET_TO_COMMIT);
    reqMonitorTaskSetRow.set("REGENERATE_REPORT_SCHEDULE_ID", -1L);
    dataObject.addRow(reqMonitorTaskSetRow);
    // Needed so the task set id can be handed to each entitlement before its rows are built.
    DataAccess.fillGeneratedValues(dataObject);
    long reqMonitorTaskSetId = (Long) reqMonitorTaskSetRow.get("REQ_MONITOR_TASKSET_ID");

    for(ACCEntitlementAction admpEntitlement : accRequest.getEntitlementActions()){
      admpEntitlement.addAdmpTaskHistoryRow(dataObject,reqMonitorTaskSetId,accRequest);
    }
  }


  /**
   * Policy requests get one monitor; the instant task sets are added first, then the time-based
   * ones.
   */
  private void addRequestActionDetailsForPolicy(DataObject dataObject,long scheduleId, Long scheduleTime, boolean executeNow,List<String> guidList, List<String> objectList)throws Exception
  {
    Row reqMonitorRow = new Row("ADSMReqMonitor");
    dataObject.addRow(reqMonitorRow);
    DataAccess.fillGeneratedValues(dataObject);

    Long autoMonitorId = (Long) reqMonitorRow.get("REQ_MONITOR_ID");
    autoMonitorIdList.add(autoMonitorId);

    addRequestIdToAutoMonitorMap(requestId, autoMonitorId);

    // Every instant task set receives the same schedule id, time, execute flag and lists.
    for(AdmpTaskSet admpTaskSet : robo.getMgmtPolicy().getInstantTaskList())
    {
      admpTaskSet.addInstantAdmpTaskSetHistoryRow(dataObject,autoMonitorId,scheduleId,scheduleTime, executeNow,guidList,objectList,robo);
    }

    // Each time-based task set gets the calendar returned by the previous one, so their times are
    // chained; the first one gets null.
    Calendar preTaskCalendar = null;

    for(AdmpTaskSet admpTaskSet : robo.getMgmtPolicy().getTimeBasedTaskList()){

      preTaskCalendar = admpTaskSet.addTimeBasedAdmpTaskSetHistoryRow(dataObject,autoMonitorId,guidList,objectList,robo,preTaskCalendar);
    }

  }

  /**
   * For each task, a fresh copy of the given GUIDs is taken and the GUIDs already recorded for
   * that task are removed. The rest become result rows, or matching O365 object rows for O365
   * management actions. For example [a,b] with a already recorded for task 1 adds b to task 1 and
   * a, b to task 2. All rows are saved in one add at the end, so any error saves nothing.
   */
  public static void updateGuidList(ArrayList guidList,ArrayList<Long> reqMonitorTaskIdList,String domainName,Long loginId){

    try{

      DataObject dataObject = CommonUtil.getPersistence().constructDataObject();


      ArrayList allGuidList = guidList;
      for( Long reqMonitorTaskId: reqMonitorTaskIdList){
        ArrayList resultList = new ArrayList();
        guidList = allGuidList == null ? null : new ArrayList(allGuidList);

        SelectQuery query = new SelectQueryImpl(Table.getTable("ReqMonitorTaskResultDetails"));
        query.setCriteria(new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0));
        query.addSelectColumn(Column.getColumn(null, "*"));
        // Loads the result rows this task already has, so GUIDs are not recorded twice for it.
        DataObject dataObj = CommonUtil.getPersistence().get(query);

        Iterator it = dataObj.getRows("ReqMonitorTaskResultDetails");

        // Drop the objects already recorded for this task
        while(it.hasNext()){

          Row r = (Row)it.next();

          // Removals go into a per-task copy of the caller's list, so a GUID recorded for one task
          // is still kept for the tasks after it.
          guidList.remove((String) r.get("OBJECT_GUID"));
        }
        if(guidList!=null){
          Long actionId = WorkFlowUtil.getRequestActionId(reqMonitorTaskId);

          // O365 management actions store O365 object ids matched to the GUIDs instead of the
          // GUIDs themselves.
          if(actionId!=null && WorkFlowUtil.isO365MgmtAction(actionId)){
            updateM365UserObjects(domainName,guidList,reqMonitorTaskId,dataObject);
            continue;
          }else{
            for(int index=0;index<guidList.size();index++){

              Row reqMonitorTaskResultDetailsRow = new Row("ReqMonitorTaskResultDetails");
              reqMonitorTaskResultDetailsRow.set("REQ_MONITOR_TASK_ID", reqMonitorTaskId);
              reqMonitorTaskResultDetailsRow.set("OBJECT_GUID", guidList.get(index).toString());
              dataObject.addRow(reqMonitorTaskResultDetailsRow);
            }
          }
        }
      }
      // Also persists the rows added by updateM365UserObjects, which writes nothing on its own.
      CommonUtil.getPersistence().add(dataObject);
    }catch(Exception ex){
      ex.printStackTrace();
    }
  }

  /**
   * Adds one result row per O365 user of the domain's tenants that is matched to the given GUIDs,
   * with the O365 OBJECT_ID stored in the OBJECT_GUID column. Rows go only into the caller's
   * DataObject; any error is printed and stops further rows.
   */
  public static void updateM365UserObjects(String domainName, ArrayList<String> guidList, Long reqMonitorTaskId, DataObject dataObject) {

      try
    {
      ArrayList o365AccountIdList = new ArrayList();
      ArrayList<String> m365TenantList = O365InfoCache.getInstance().getADVsM365Tenants(domainName);
      Long waadAccountId = 0L;
      // Each tenant's all-users proxy report is refreshed before the query, and its account id is
      // kept for the account filter.
      for(String m365Acc : m365TenantList){
        waadAccountId = O365MgmtHandler.getWaadDomainId(m365Acc);
        Long ompAccountID = O365MgmtHandler.getOMPAccountIDFromWaadValue(waadAccountId);
        O365ReportRefreshListener o365ReportRefreshListener = 
            new O365ReportRefreshListener(ompAccountID, "O365_ALL_USERS_PROXY_REPORT", null);
        o365ReportRefreshListener.refreshO365Reports();
        o365AccountIdList.add(ompAccountID);
      }
      String o365BaseTable        = "O365Users";
      String joinTableName        = "ADSMUserGeneralDetails";
      // waadAccountId holds the value of the last tenant in the loop (0 if there was none), and
      // that value selects the source anchor column.
      Properties sourceAnchorDetails = O365InfoCache.getInstance().getSourceAnchorDetails(waadAccountId);
      Properties sourceAnchorProps = (Properties) sourceAnchorDetails.get("user");
      String columnName = (String) sourceAnchorProps.get("COLUMN_NAME");
      SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(o365BaseTable));
      selectQuery.addSelectColumn(Column.getColumn(o365BaseTable, "OBJECT_ID").count());
      // O365 users are matched to local user rows by IMMUTABLE_ID against the source anchor column
      // named in the tenant's settings.
      Criteria joinCriteria = new Criteria(Column.getColumn(o365BaseTable, "IMMUTABLE_ID"),Column.getColumn(joinTableName, columnName), 0, false);
      selectQuery.addJoin(new Join(Table.getTable(o365BaseTable), Table.getTable(joinTableName), joinCriteria, Join.INNER_JOIN));

      Criteria criteria = new Criteria(Column.getColumn(joinTableName,"OBJECT_GUID"), guidList.toArray(),  8);
      criteria = criteria.and(new Criteria(Column.getColumn(o365BaseTable,"O365_ACCOUNT_ID"), o365AccountIdList.toArray(),  8));
      criteria = criteria.and(new Criteria(Column.getColumn(o365BaseTable,"IS_DELETED"), true, 1));
      selectQuery.setCriteria(criteria);

      int startRange = 0;
      int chunk =1000;
      // The count query runs first; the same query then swaps its count column for OBJECT_ID to
      // fetch the rows.
      int numOfRows = DBUtil.getCount(selectQuery);

      selectQuery.removeSelectColumn(0);
      selectQuery.addSelectColumn(Column.getColumn(o365BaseTable, "OBJECT_ID"));
        // Pages of 1000 rows; a count of 2300 gives three queries starting at 0, 1000 and 2000.
        while(startRange < numOfRows)
        {
          selectQuery.setRange(new Range(startRange, chunk));
          // A fixed sort order on OBJECT_ID keeps the pages consistent with each other.
          selectQuery.addSortColumn(new SortColumn(Column.getColumn(o365BaseTable, "OBJECT_ID"), true));

        DataObject dObj = CommonUtil.getPersistence().get(selectQuery);
        if(!dObj.isEmpty()){

            Iterator iterator = dObj.getRows(o365BaseTable);
            while(iterator.hasNext())
            {
              Row row = (Row)iterator.next();

              Row reqMonitorTaskResultDetailsRow = new Row("ReqMonitorTaskResultDetails");
              reqMonitorTaskResultDetailsRow.set("REQ_MONITOR_TASK_ID", reqMonitorTaskId);
              reqMonitorTaskResultDetailsRow.set("OBJECT_GUID", (String)row.get("OBJECT_ID"));
              dataObject.addRow(reqMonitorTaskResultDetailsRow);
           }
        }
        startRange+=chunk;
      }
     }
     catch(Exception ex)
     {
      ex.printStackTrace();
     }
  }


public void setRequestMode(Long requestMode) {
  // Must be called before createRequest or init reads it; without a call the request stays in
  // manual mode.
  this.requestMode = requestMode;
}

public ArrayList getSelectedGuidList() {
  return selectedGuidList;
}

public void setSelectedGuidList(ArrayList selectedGuidList) {
  // Ignored for policy-based requests, whose list is replaced from robo in createRequest.
  this.selectedGuidList = selectedGuidList;
}

public ArrayList getSelectedObjectIdList()
{
  return selectedObjectIdList;
}

public void setSelectedObjectIdList(ArrayList selectedObjectIdList)
{
  this.selectedObjectIdList = selectedObjectIdList;
}

public String getDomainName(){
  return domainName;
}


public ArrayList<Long> getAutoMonitorIdList() {
  // Returns the live list that also sits in the raised-id map, so changes made by the caller show
  // up in later mapping rows.
  return autoMonitorIdList;
}

public void addRequestIdToAutoMonitorMap(Long requestId,Long autoMonitorId){
  // The set is created on first use for a request id; later calls add to it, and a duplicate
  // monitor id is kept once.
  if(!requestIdToAutoMonitorMap.containsKey(requestId)){
    requestIdToAutoMonitorMap.put(requestId,new HashSet<Long>());
  }

  requestIdToAutoMonitorMap.get(requestId).add(autoMonitorId);
}

public Long getRaisedRequestId(){
  // Stays 0 until setRequestDetails or createRequest sets it.
  return raisedRequestId;
}

public ArrayList<HashMap> getRequestInputActions() {
  return requestInputActions;
}

public void setRequestInputActions(ArrayList<HashMap> requestInputActions) {
  // Replaces the whole list; the builders read it through getRequestInputActions when
  // createRequest runs.
  this.requestInputActions = requestInputActions;
}

public Long getUserCreationId() {
  return userCreationId;
}

public void setUserCreationId(Long userCreationId) {
  // Must be set before createRequest; for policy-based requests it is replaced by robo's value.
  this.userCreationId = userCreationId;
}

public Long getLoginId() {
  return loginId;
}


public Long getRequestMode() {
  return requestMode;
}


public Long getRequestId() {
  // After createRequest this holds the new id, null when nothing was saved, or -3 after a data
  // access failure.
  return requestId;
}

public void setRequestId(Long requestId) {
  this.requestId = requestId;
}
public void setDomainName(String domainName){
  this.domainName = domainName;
}
  public void setM365AccName(String m365AccountName){
    // Takes precedence over domainName for manual request rows.
    this.m365AccountName = m365AccountName;
  }
public ScheduledRequest getRobo() {
  return robo;
}

public void setRobo(ScheduledRequest robo) {
  // Required for automation mode and for policy-based requests, which read it without null checks.
  this.robo = robo;
}

public void setAccRequest(ACCObject accRequest) {
  // Required in certification mode; when set, it alone decides whether createRequest persists the
  // rows.
  this.accRequest = accRequest;
}

public Boolean getIsCVCRequest() {
  return isCVCRequest;
}

public void setIsCVCRequest(Boolean isCVCRequest) {
  // When true, the CVC builder replaces the mode-based action builders in createRequest.
  this.isCVCRequest = isCVCRequest;
}

public Boolean getHasAdditionalExeActions() {
  return hasAdditionalExeActions;
}

public void setHasAdditionalExeActions(Boolean hasAdditionalExeActions) {
  // Must be true for labels in the additional-action table to produce
  // ReqExeAdditionalActionDetails rows.
  this.hasAdditionalExeActions = hasAdditionalExeActions;
}

}
