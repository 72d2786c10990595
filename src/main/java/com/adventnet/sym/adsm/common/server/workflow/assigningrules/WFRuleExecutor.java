/*
 * For one workflow request at a given workflow element, this thread either picks the first
 * assigning rule whose criteria match the request or uses a rule id given at construction, then
 * hands the request to the technician handler for the rule's next element. It then refreshes the
 * request's SLA and, if enabled, builds a notification macro and one property set per task and
 * starts a notification trigger with the rule's templates for this element, followed by a push
 * notification. Constructors and setChildActions fill the fields before start(), and run writes
 * ruleId and notificationTemplateIds. isRuleSatisfied tests each criterion row through a component
 * class loaded by name, and isConditionsSatisfied folds the row statuses into one result.
 */
package com.adventnet.sym.adsm.common.server.workflow.assigningrules;

import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.acc.ACCUtil;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationMacro;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplate;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTrigger;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.pushnotification.PushNotificationTrigger;
import com.adventnet.sym.adsm.common.server.workflow.ViewRequest;
import com.adventnet.sym.adsm.common.server.workflow.WFAccessCertificationHandler;
import com.adventnet.sym.adsm.common.server.workflow.WFAssignToTechnicianHandler;
import com.adventnet.sym.adsm.common.server.workflow.WFAttributeHandler;
import com.adventnet.sym.adsm.common.server.workflow.WFNotificationMacro;
import com.adventnet.sym.adsm.common.server.workflow.WFTask;
import com.adventnet.sym.adsm.common.server.workflow.WFTaskSet;
import com.adventnet.sym.adsm.common.server.workflow.WFViewRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.server.workflow.businessworkflow.BusinessWorkflowRule;
import com.adventnet.sym.adsm.common.server.workflow.sla.WFSlaHandler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance serves one request, and run catches every Exception and only prints its stack
 * trace, so no failure reaches the code that called start.
 */
public class WFRuleExecutor extends Thread{
	
    private static Logger out = Logger.getLogger("WFLogger");
    private Integer currentWFElementId;
    private Long requestId;
    private Long loginId;
    private Long reqMonitorTaskId= null;
    private Long reqActionId = null;
    private AdventNetResourceBundle rb;
    /**
     * 0 or less means no rule was chosen, so run searches the rule list; a positive id makes run
     * use that rule directly.
     */
    private Long ruleId = 0L;
    /**
     * Set in run from the chosen rule for the current element; stays null when the search finds no
     * rule, and the notification then goes out with an empty template list.
     */
    private Long[] notificationTemplateIds;
    private Long[] rejectedNotificationTemplateIds;
    /**
     * Both flags default to true, and only the constructor taking isAllowNotification sets the
     * push flag; the other constructors can turn off mail notifications but never push
     * notifications.
     */
    private Boolean isNotificationNeeded = true;
    private Boolean isPushNotificationNeeded = true;
	/**
	 * Passed to the macro as "audit_info"; it stays an empty map unless the constructor taking
	 * auditInfo supplies one.
	 */
	private HashMap auditInfo = new HashMap();
	/**
	 * Put into the request details as "requestChildActionList" and read only on the rule-search
	 * path.
	 */
	private ArrayList childActions=new ArrayList();
	/**
	 * Reaches assignWorkFlowRequest only on the explicit-rule path; the search path always passes
	 * FALSE.
	 */
	private boolean isUpdateReq = true;
	Integer subcategoryId = null;
	Integer categoryId = null;

    public WFRuleExecutor() {
        
    }

    /**
     * With a positive ruleId, run skips rule matching and assigns by this rule.
     */
    public WFRuleExecutor(Integer currentWFElementId,Long requestId,AdventNetResourceBundle rb,Long loginId,Long ruleId) {
        
        this.currentWFElementId=currentWFElementId;
        this.requestId=requestId;
        this.loginId=loginId;
        this.rb=rb;
        this.ruleId=ruleId;
    }

    
	/**
	 * Same as the rule constructor, but also chooses the update flag given to the technician
	 * handler on the explicit-rule path.
	 */
	public WFRuleExecutor(Integer currentWFElementId,Long requestId,AdventNetResourceBundle rb,Long loginId,boolean isUpdateReq,Long ruleId) {
        
        this.currentWFElementId=currentWFElementId;
        this.requestId=requestId;
        this.loginId=loginId;
        this.rb=rb;
        this.ruleId=ruleId;
        this.isUpdateReq=isUpdateReq;
    }
	
	public WFRuleExecutor(Integer currentWFElementId,Long requestId,AdventNetResourceBundle rb,Long loginId,Long ruleId,Boolean isNotificationNeeded) {
        
        this.currentWFElementId=currentWFElementId;
        this.requestId=requestId;
        this.loginId=loginId;
        this.rb=rb;
        this.ruleId=ruleId;
        this.isNotificationNeeded = isNotificationNeeded;
    }
	
	public WFRuleExecutor(Integer currentWFElementId,Long requestId,AdventNetResourceBundle rb,Long loginId,Long ruleId,Boolean isNotificationNeeded, HashMap auditInfo) {
        
        this.currentWFElementId=currentWFElementId;
        this.requestId=requestId;
        this.loginId=loginId;
        this.rb=rb;
        this.ruleId=ruleId;
        this.isNotificationNeeded = isNotificationNeeded;
        this.auditInfo=auditInfo;
    }

    /**
     * Leaves ruleId at 0L, so run searches the rule list for a match.
     */
    public WFRuleExecutor(Integer currentWFElementId,Long requestId,AdventNetResourceBundle rb,Long loginId) {
        
        this.currentWFElementId=currentWFElementId;
        this.requestId=requestId;
        this.loginId=loginId;
        this.rb=rb;
    }
    
    /**
     * One flag switches off both the notification trigger and the push notification.
     */
    public WFRuleExecutor(Integer currentWFElementId,Long requestId,AdventNetResourceBundle rb,Long loginId, Boolean isAllowNotification) {
        
        this.currentWFElementId=currentWFElementId;
        this.requestId=requestId;
        this.loginId=loginId;
        this.rb=rb;
        this.isNotificationNeeded=isAllowNotification;
        this.isPushNotificationNeeded = isAllowNotification;
    }
    
    /**
     * Must be called before start, because run reads the list once while building the request
     * details.
     */
    public void setChildActions(ArrayList childActions) {
    	this.childActions = childActions;
    }

    @Override
    public void run() {

        try{
           
            // The view is initialised for requestId and its task and input details are updated
            // before the mode, subject and action details are read from it below.
            ViewRequest viewRequest = new ViewRequest();
            viewRequest.init(requestId);
            WFViewRequest wfviRequest = new WFViewRequest(requestId,rb);
            viewRequest.updateTaskAndInputDetails();
        
            Long requestMode = viewRequest.getRequestMode();
            String subject = viewRequest.getSubject();
            
            
            // These are the details that rule criteria are tested against; on the search path they
            // get extra keys built from every task of the request.
            Hashtable requestdetails=WFAssigningRuleUtil.getRequestDetails(requestId,requestMode);
            
            ArrayList<HashMap> taskAndInputDetails=viewRequest.getMultipleActionDetails();
            // Example: the default ruleId 0L takes the search branch, while ruleId 5L skips it and
            // uses rule 5.
            if(ruleId.compareTo(0L)<=0) {
               
                // Hash sets collapse duplicates, so two tasks with the same action name give one
                // entry in requestType, and the resulting lists have no fixed order.
                Set<String> actionList = new HashSet<String>();
                HashSet<String> folderSet = new HashSet<String>();
                HashSet<Long> requestActionIds = new HashSet<Long>();
                for(HashMap hash : taskAndInputDetails)
                {
                	actionList.add((String)hash.get("WF_ACTION_NAME"));

                	Object selectedFolders=hash.get("selectedFolders");
                	if(selectedFolders!=null){
                		// The value must be a HashSet of String; any other type throws
                		// ClassCastException, which ends the whole run.
                		folderSet.addAll((HashSet<String>)selectedFolders); //Gather the entire folder path corresponding to each task and store in HashSet
                	}
                	Object requestActionId = hash.get("REQUEST_ACTION");
                	if(requestActionId != null)
                	{
                		requestActionIds.add((Long)hash.get("REQUEST_ACTION")); //getting all request Action ID from the hashtable and storing in HashSet
                	}
               
                }
                
                
                requestdetails.put("requestType",new ArrayList<String>(actionList));
                requestdetails.put("requestChildActionList",childActions);
                requestdetails.put("subject", subject);
                requestdetails.put("selectedFolders", new ArrayList<String>(folderSet));
                requestdetails.put("requestActionIds",new ArrayList<Long>(requestActionIds));
                
                
                // Rules are tried in the order getRuleList returns them, and the break means the
                // first match wins and later rules are never tested. If nothing matches, there is
                // no assignment and no template, but the SLA update and notifications below still
                // run.
                Hashtable fieldsDetails=WFAssigningRuleUtil.getWfFieldsDetails();
                ArrayList list=WFAssigningRuleUtil.getRuleList();
                for(int i=0;i<list.size();i++) {
                    Long ruleID =(Long)list.get(i);
                    WFAssignToRule ruleDetails=new WFAssignToRule(ruleID,rb);
                    if(isRuleSatisfied(ruleDetails,requestdetails,fieldsDetails)){
                        this.ruleId=ruleID;
                        BusinessWorkflowRule businesWorkflowRule = BusinessWorkflowRule.getBusinessWorkflowRule(this.ruleId);
                        // The next element comes from the matched rule's flow; on this path
                        // assignment happens even when it is 0, unlike the explicit-rule branch.
                        Long nextId = (long)businesWorkflowRule.getNextElement(currentWFElementId);
                        WFAssignToTechnicianHandler technicianHandler = new WFAssignToTechnicianHandler(requestdetails, ruleDetails);
                        technicianHandler.assignWorkFlowRequest(requestId,nextId,(long)currentWFElementId,Boolean.FALSE);

                        notificationTemplateIds = ruleDetails.getNotificationTemplateIdList((long)this.currentWFElementId);
                        break;
                    }
                }
                
            }else{
                
                BusinessWorkflowRule businesWorkflowRule = BusinessWorkflowRule.getBusinessWorkflowRule(ruleId);
                Long nextId = (long)businesWorkflowRule.getNextElement(currentWFElementId);
                WFAssignToRule ruledetails = new WFAssignToRule(ruleId,rb);
                // The second flag is true here, while isRuleSatisfied passes false when testing
                // rules.
                ruledetails.initRuleResultData(0L,true,false);
                
                // A next element of 0 skips assignment, but templates are still read and
                // notifications still sent.
                if(!nextId.equals(0L))
                {
                	// Uses the single-argument form of getRequestDetails, not the mode-aware
                	// details built above.
                	Hashtable requestDetails=WFAssigningRuleUtil.getRequestDetails(requestId);
                	WFAssignToTechnicianHandler technicianHandler = new WFAssignToTechnicianHandler(requestDetails, ruledetails);
                	technicianHandler.assignWorkFlowRequest(requestId,nextId,(long)currentWFElementId, isUpdateReq);
                }
                notificationTemplateIds = ruledetails.getNotificationTemplateIdList((long)this.currentWFElementId);
                
            }
            
            // Runs on both paths, including when no rule matched.
            WFSlaHandler.addOrUpdateSLaForRequest(requestId,rb);
            
            if(isNotificationNeeded){
				ArrayList<NotificationTemplate> associatedTemplates = new ArrayList<NotificationTemplate>();
				// Null when the search matched no rule; associatedTemplates then stays empty.
				if(this.notificationTemplateIds!=null){
	                for(Long notificationTemplateId:notificationTemplateIds){
		                JSONObject jsonObject = NotificationTemplateHandler.getTemplateDetails(notificationTemplateId, rb);
		                NotificationTemplate notificationTemplate = new NotificationTemplate(notificationTemplateId,jsonObject);
		                associatedTemplates.add(notificationTemplate);
	                }
				}
                NotificationMacro macro = new WFNotificationMacro();
                Hashtable macroDetailsMap = new Hashtable();   
				macroDetailsMap.put("requestId",requestId);
				macroDetailsMap.put("triggerId",(long)this.currentWFElementId);
				// The status passed to the macro is always the open workflow status.
				macroDetailsMap.put("adsmWorkFlowStatusID",(long)WorkFlowUtil.WORKFLOW_REQUEST_STAUS_OPEN);
				macroDetailsMap.put("audit_info",auditInfo);
				macroDetailsMap.put("isWorkFlow", true);
				// Hashtable rejects null values, so the domain comes from the request details,
				// else from the view request, and the key is left out when both are null.
				String domainName = (String)requestdetails.get("domain_name");
				if(domainName!=null)
				macroDetailsMap.put("domainName", domainName);
				else if(wfviRequest.getDomainName()!=null)
				macroDetailsMap.put("domainName", wfviRequest.getDomainName());
				
                macro.init(macroDetailsMap);
				String source = "";
				// Robot and access-certification requests use the subject as source, and the rest
				// use the first task's action name; an empty action list throws
				// IndexOutOfBoundsException here, so no notification is sent.
				if(requestMode.equals(AutomationConstants.REQUEST_ROBO_MODE) || requestMode.equals(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE)){
					source = subject;
				}
				else{
					source = (String) taskAndInputDetails.get(0).get("WF_ACTION_NAME");
				}
				Long automationId = AutomationUtil.getAutomationIdForRequest(requestId);
				Integer reportId = AutomationUtil.getReportId(automationId);
				// A report id of 0 falls back to 15, which then picks each task's table key below.
				reportId = ( reportId == 0 ) ? 15: reportId;
				// Only the first instant task set is turned into task properties.
				WFTaskSet instantTaskSet = wfviRequest.getInstantTaskSetList().get(0);             
				
				 // inputParams is shared by every task, so keys written for one task, such as
				 // fileName or tableKey, carry over and the last values reach the trigger; only
				 // requestType and inputDetails are taken out per task.
				 Map inputParams = new HashMap();
				 ArrayList<Properties> taskPropList = new ArrayList<Properties>();
				 for(int i=0;i<instantTaskSet.getAdmpTaskList().size();i++)
				 {
					 ArrayList attributelist = new ArrayList();
					 ArrayList resultList = new ArrayList();
					 ArrayList reportFileName = new ArrayList();
					 Hashtable multipleValuesSids = new Hashtable();
					 WFTask task = instantTaskSet.getAdmpTaskList().get(i);
					 HashMap resultMap = task.getRequestUserCreationDetails();
					 // Fills the passed lists and maps in place; attributelist and resultList must
					 // end up with an element at index 0, which the task properties read below.
					 WorkFlowUtil.getInputParams(requestId, wfviRequest, rb, loginId, attributelist, resultList, inputParams, multipleValuesSids, reportFileName, task);
					 
					 Long requestAction = task.getRequestActionId();
					 // Create and modify actions on users, groups, contacts and computers describe
					 // their input by template; every other action resolves attribute values
					 // through a table key.
					 if(requestAction != null && (requestAction.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) == 0 ||
								     requestAction.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID) == 0 || 
								     requestAction.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) == 0 ||
								     requestAction.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) == 0 ||
								     requestAction.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0 ||
								     requestAction.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID) == 0 ||
								     requestAction.compareTo(WorkFlowUtil.MODIFY_GROUP_ACTION_ID) ==0 ||
								     requestAction.compareTo(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE) == 0))
					 {
						 // Stays 0 unless inputParams holds both templateCategoryID and actionID.
						 Long templateCategoryID = 0L;
		                 Boolean isMgmtModification = false;

		                 if(inputParams.get("templateCategoryID")!=null && inputParams.get("actionID")!=null){
		                	templateCategoryID = (Long) inputParams.get("templateCategoryID");
		                	
		                 }
		                 // Throws away the attributes getInputParams added and keeps only the
		                 // template action attributes.
		                 attributelist.clear();
		                 attributelist.add(WorkFlowUtil.getTemplateActionAttributes(templateCategoryID, isMgmtModification, rb));
		                 ArrayList inputList = (ArrayList)task.getInputList();
		                 String templateName ="";
		                 Iterator inputitr = inputList.iterator();
		                 while(inputitr.hasNext()){
		                	 AdmpInput admpInput = (AdmpInput)inputitr.next();
		                	 String inputName = admpInput.getName();
		                	 // The first input whose localised name equals "template", ignoring
		                	 // case, gives a layout id parsed with Long.valueOf; a non-numeric
		                	 // value throws NumberFormatException and ends run.
		                	 if(rb.getString(inputName).equalsIgnoreCase("template")){
		                		 templateName = FcLayoutViewHandler.getLayoutName(Long.valueOf(admpInput.getValue()), rb);
		                		 break;
		                	 }
		                 }
		                 // The TEMPLATE_NAME from the user creation details is used only when no
		                 // template input gave a name.
		                 if(resultMap.get("TEMPLATE_NAME") != null  && templateName.equals("") ){
		             	    templateName = rb.getString(resultMap.get("TEMPLATE_NAME").toString());
		                 }
		                 // The same export name is used as both file name and report name.
		                 String name = WorkFlowUtil.getExportFileName(templateCategoryID);
		                 inputParams.put("fileName",name);
		                 inputParams.put("reportName", name);
		                 inputParams.put("domain", domainName);
		                 inputParams.put("domainTxt",rb.getString("admp.common.text.domain"));
		                 inputParams.put("inputDetails",rb.getString("admp.mgmt.user_mgmt.cre_template.text_template_name")+" : "+templateName);
					 }
					 else
					 {
			        	String tableKey = task.getObjectTableKey(reportId);
			        	inputParams.put("tableKey", tableKey);
			        	ArrayList columnList = (ArrayList)task.getColumnList();
			    	    WFAttributeHandler.getInstance().getMultipleValues(columnList,multipleValuesSids,tableKey,null);
			    	    // O365 revoke actions read M365 linked attributes; the account name is
			    	    // looked up only for access-certification requests and is an empty string
			    	    // otherwise.
			    	    if(ACCConstants.O365_ACC_REVOKE_WF_ACTION_IDS.contains(requestAction)) {
			    	    	String m365AccountName = "";
			    	    	 if(wfviRequest.getRequestMode().equals(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE)){
			    	    		 m365AccountName=ACCUtil.getM365AccountName(wfviRequest.getCampaignId());
			    	    	 }
			    	    	 WFAccessCertificationHandler.getM365LinkedAttributeValues(columnList,multipleValuesSids,loginId, m365AccountName);
			    	    } else {
			    	    	WFAttributeHandler.getInstance().getLinkedAttributeValues(columnList,multipleValuesSids,loginId);
			    	    }
			    	    
			    	    // The class is loaded by name at runtime, and both static methods are
			    	    // called with a null target, O365 values first, to rewrite
			    	    // multipleValuesSids in place; if the class or a method is missing, the
			    	    // exception ends run.
			    	    Class reportResultUtilClass = Class.forName("com.adventnet.sym.adsm.common.webclient.reports.ReportResultUtil");
			            Method getCustomizedO365Values = reportResultUtilClass.getMethod("getCustomizedO365Values", new Class[] { Hashtable.class,AdventNetResourceBundle.class });
		                getCustomizedO365Values.invoke(null, new Object[] { multipleValuesSids, rb });
		                
		                Method getCustomizedMultipleValues = reportResultUtilClass.getMethod("getCustomizedMultipleValues", new Class[] { Hashtable.class });
		                getCustomizedMultipleValues.invoke(null, new Object[] { multipleValuesSids });
					 }
					
					
					// Properties extends Hashtable, so a null value here, such as a missing
					// requestType or inputDetails in inputParams, throws NullPointerException and
					// ends run.
					Properties taskProperties = new Properties();
					taskProperties.put("attributeList",attributelist.get(0));
					taskProperties.put("resultList",resultList.get(0));
					taskProperties.put("multipleValuesSids",multipleValuesSids);
					taskProperties.put("taskId",task.getReqMonitorTaskId());
					
					// remove takes the per-task values out of the shared map, so the next task
					// cannot inherit them.
					taskProperties.put("requestType",inputParams.remove("requestType"));
					taskProperties.put("inputDetails",inputParams.remove("inputDetails"));

					taskPropList.add(taskProperties);
				}
				 // The key is set only when successive task sets exist and is left out otherwise.
				 if(!wfviRequest.getSuccessiveTaskSetList().isEmpty())
		         {
		        	inputParams.put("successiveTaskExists",true);
		         }
				
                // The trigger and the push trigger start their own threads, and run does not wait
                // for either.
                NotificationTrigger trigger = new NotificationTrigger(domainName,rb,loginId,macro,"Workflow",source,taskPropList,inputParams);
                trigger.setNotificationTemplates(associatedTemplates);
                trigger.start();
            }

            if(isPushNotificationNeeded)
            {
                // Sent after the mail notification step whenever the push flag is on, even if
                // isNotificationNeeded is false.
                new PushNotificationTrigger(loginId,(long)this.currentWFElementId, requestId, new JSONObject().put("NA",1).put("REQUEST_ID",requestId), rb).start();
            }

        }catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * One status object per criterion row keeps processingOrder and processMatchCriteria beside
     * the result and is passed to isConditionsSatisfied. Any exception, such as a fieldId missing
     * from fieldsDetails (prop is null), makes the rule count as not satisfied instead of being
     * rethrown.
     */
    public Boolean isRuleSatisfied(WFAssignToRule ruledetails,Hashtable requestdetails,Hashtable fieldsDetails) throws Exception {
        // The rule's result data must be initialised before its criteria are read.
        ruledetails.initRuleResultData(0L,false,false);
        try {
            
            JSONObject criteriaDetailsJson = ruledetails.getRuleCriteriaDetails();
            
            JSONArray critFieldsStatusArray = new JSONArray();
            
            JSONArray criteriaArray = (JSONArray)criteriaDetailsJson.get("fieldsDetails");
            for (int i=0 ; i< criteriaArray.length() ;++i ) {
                JSONObject criteriaRow = (JSONObject)criteriaArray.get(i);
                Long fieldId = criteriaRow.getLong("fieldId");
                Integer matchCriteriaId = criteriaRow.getInt("matchCriteriaId");
                JSONArray fieldvalues = (JSONArray)criteriaRow.get("fieldValues");
                // fieldsDetails is looked up with a Long key, so it must be keyed by Long field
                // ids for the lookup to hit.
                Properties prop = (Properties)fieldsDetails.get(fieldId);
                
                String className = (String)prop.get("dataProviderClass");
                String propertyName = (String)prop.get("propertyName");

                // The component class named in the field details is created anew for each row
                // through its no-argument constructor and must implement IComponent.
                Class dataProviderClass = Class.forName(className);
                IComponent componentField = (IComponent)dataProviderClass.newInstance();
                boolean isSatisfied = false;
                // A row with no values counts as not satisfied, and only the first value is
                // tested, even when several are given.
                if(fieldvalues.length() != 0) {
                    isSatisfied = componentField.isConditionSatisfied((JSONObject)fieldvalues.get(0),matchCriteriaId, requestdetails,propertyName,rb);
                }
                JSONObject critFieldObj = new JSONObject();
                critFieldObj.put("processingOrder",criteriaRow.get("processingOrder"));
                critFieldObj.put("processMatchCriteria",criteriaRow.get("processMatchCriteria"));
                critFieldObj.put("status",isSatisfied);
                
                critFieldsStatusArray.put(critFieldObj);
            }

            return isConditionsSatisfied(critFieldsStatusArray);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Folds the statuses strictly left to right in array order, with no precedence and without
     * looking at processingOrder. A row whose processMatchCriteria is "or", in any case, is ORed
     * with the running result, and any other value is ANDed. The first row's criteria value is
     * never read. Example: statuses true, (and, false), (or, true) give true and false, which is
     * false, then false or true, which is true.
     */
    public boolean isConditionsSatisfied(JSONArray critFieldsStatusArray) {

        boolean returnValue = false;
        try {

            if (critFieldsStatusArray.length() > 0) {
                JSONObject firstFieldObj = critFieldsStatusArray.getJSONObject(0);
                boolean resultStatus = firstFieldObj.getBoolean("status");
                for (int i = 1; i < critFieldsStatusArray.length(); i++) {
                    JSONObject secondFieldObj = critFieldsStatusArray.getJSONObject(i);
                    boolean secondFieldStatus = secondFieldObj.getBoolean("status");
                    String secondFieldProcessCriteria = secondFieldObj.getString("processMatchCriteria");
                    if (secondFieldProcessCriteria.equalsIgnoreCase("or")) {
                        if (resultStatus || secondFieldStatus) {
                            resultStatus = true;
                        } else {
                            resultStatus = false;
                        }
                    } else if (resultStatus && secondFieldStatus) {
                        resultStatus = true;
                    } else {
                        resultStatus = false;
                    }
                }
                returnValue = resultStatus;
            } else {
                // With no criteria rows the result is true, so a rule without criteria matches
                // every request.
                returnValue = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return returnValue;
    }
}
