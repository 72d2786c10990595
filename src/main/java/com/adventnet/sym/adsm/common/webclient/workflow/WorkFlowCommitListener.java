/*
 * Carries out an approved directory-management request object by object on a background thread and
 * records the outcome. Entry points resolve a module-name resource key from the workflow type,
 * default REPORT_ID and start ReqMonitorFollowCommitAction, which reads request-monitor task rows,
 * or CommitAction, which reads ADSMWorkFlowResult rows. Each thread checks delegation and
 * licensing, calls the subclass commit hook per object, writes messages and audit rows, syncs,
 * persists, then starts orchestration, notification and custom-action triggers. Helpers resolve
 * M365 tenant settings, sort group changes and queue large or cross-domain ones as background
 * tasks. Request id, status flags and collections are instance fields shared by threads and
 * helpers.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.admin.customactions.CustomActionTrigger;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationMacro;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationProfileHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplate;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTrigger;
import com.adventnet.sym.adsm.common.server.automation.AutomationNotificationMacro;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationConstants;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationTrigger;
import com.adventnet.sym.adsm.common.server.delayedtask.BGTaskUtil;
import com.adventnet.sym.adsm.common.server.delayedtask.DelayedTask;
import com.adventnet.sym.adsm.common.server.delayedtask.DelayedTaskUtil;
import com.adventnet.sym.adsm.common.server.delayedtask.components.MemberOfTask;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutBulkViewHandler;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.o365.O365RestAPIExecutor;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.ScheduledMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.CommitListener;
import com.adventnet.sym.adsm.common.server.workflow.WFAccessCertificationHandler;
import com.adventnet.sym.adsm.common.server.workflow.WFAttributeHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowCommit;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.webclient.usermanagement.BulkMgmtListener;
import com.adventnet.sym.adsm.common.webclient.usermanagement.MgmtActionIdConstants;
import com.adventnet.sym.adsm.common.webclient.usermanagement.ModifyUserListener;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Subclasses supply the real action by overriding commit, and may override
 * performTaskWithResultList and updateObjects, which the request-monitor thread calls once before
 * and once after its per-object loop. Both thread constructors and run methods write requestId,
 * the status flags and actionIdlist, which are instance fields, so two requests committed through
 * the same instance at once would overwrite each other's state.
 */
public abstract class WorkFlowCommitListener extends BulkMgmtListener implements CommitListener {

    /**
     * Shared by every instance; the entry points log the request id, login id and the whole
     * inputDetails map at INFO level.
     */
    protected static Logger out = Logger.getLogger("WFLogger");

    /**
     * Builds the auth object from the inherited loginId as it stands at construction;
     * initOUDelegationDetails replaces it with one for the request's login id when OU-based
     * delegation is on.
     */
    public WorkFlowCommitListener() {
    	authObject = new ADMPAuthObject(loginId);
    }

    /**
     * Written by both thread constructors and then read by run and by helpers such as
     * getSourceAction, processDelayTasks, processRemoveGroupList and the M365 lookups, so those
     * helpers see the request whose thread was constructed last.
     */
    protected Long requestId = null;
    /**
     * Read only by updateWebhookAudit in this class, as the value matched against the AUDIT_ID
     * column; it stays null unless a subclass assigns it.
     */
    protected Long executionId = null;
    /**
     * Reassigned for each non-certification object in ReqMonitorFollowCommitAction.run before
     * commit is called, so while commit runs it refers to that object's
     * ReqMonitorTaskResultDetails row.
     */
    protected Row autoReqResultGuidRow;
    /**
     * Holds the monitor task row plus its result rows; run edits rows in memory and writes them
     * back in one update at the end, and only when the task row is found.
     */
    protected DataObject actionDetailsHistoryDO;
    /**
     * Starts as success and turns to error through updateResult or an exception in either run;
     * nothing in this class sets it back, so it reports whether any object failed.
     */
    protected String commitStatus = "success";
    /**
     * Reset to FALSE just before each commit call in the request-monitor run, and its negation is
     * stored as IS_SUCCESS for the object, so a subclass flags a failed object by calling
     * updateResult with true.
     */
    protected Boolean errorOccurred=false;
    /**
     * Set false when the request-monitor run starts and true in its finally block or when no
     * request action is found, letting another thread poll isCompleted while the work runs.
     */
    protected boolean isCompleted = false;
    /**
     * While this stays true, both run methods re-read the touched domains through initiateSync
     * after all objects are committed.
     */
    protected boolean isPostSyncNeeded = true;

    /**
     * Filled from getModifiedMgmtAttributeList or getAttributeList before the loop and passed to
     * initiateSync so the post-sync covers those attributes.
     */
    protected ArrayList attributeList = null;
    /**
     * Created only for mode-1 requests whose action deletes, moves or removes groups, then filled
     * lazily with one include/exclude map per domain; while it is null isAuthorizedGroup allows
     * every group.
     */
    protected Hashtable domainVsincludeExcludeGroupOUMap = null; 
    /**
     * Account name resolved by the M365 lookups; setO365OprerationMapValues matches it against
     * ADSMWAADDomainConfiguration.O365_TENANT and does nothing while it is null.
     */
    protected String automationDomainName= null;
    /**
     * Tenant settings for M365 actions under the keys tenantId, waadDomainId, isDirSync,
     * processLogicalJoin, immutableIdProps and attributePropsList; it stays null until
     * setO365OprerationMapValues finds an account name.
     */
    protected Hashtable O365OprerationMap = null;
    protected Boolean isOUBasedDelegation = false;
    protected Boolean isAutoExecution = false;

    public String getCommitStatus() {
        return commitStatus;
    }
    String keyLdapName = "OBJECT_GUID";
    String defaultNamingContext = "";

    /**
     * When set through the seven-argument commitReqMonitorFollowRequestTask, it is used as
     * MODULE_NAME instead of the workflow-type key, and it stays set for later calls on the same
     * instance.
     */
    String productName = null;
    /**
     * Masked in place by the request-monitor run before it goes into the audit record.
     */
    String authTokenUsed = null;

    /**
     * Orchestration action ids collected from the request action in the request-monitor run; when
     * not empty they are passed to OrchestrationTrigger. Entries are added but never removed in
     * this class.
     */
    List<String> actionIdlist = new ArrayList<String>();
   

    public boolean isCompleted() {
        return isCompleted;
    }

    public void setCompleted(boolean isCompleted) {
        this.isCompleted = isCompleted;
    }

    /**
     * Resolves MODULE_NAME and a default REPORT_ID in the caller's inputDetails map, then starts
     * ReqMonitorFollowCommitAction and returns at once; completion is seen through isCompleted and
     * commitStatus.
     */
    public void commitReqMonitorFollowRequestTask(final Long requestId, final Long reqMonitorTaskId, final Long loginId, final HashMap inputDetails, final AdventNetResourceBundle rb) {
        out.log(Level.INFO," Inside commit listener commit request called.: requestid "+ requestId + "loginId :"+loginId+" inputdetails "+inputDetails);
        this.rb = rb;
        Long requestMode = WorkFlowUtil.getWorkFlowType(requestId);
        String moduleName = "";

        // A preset productName wins over the workflow type; a type that matches none of the
        // branches leaves MODULE_NAME as an empty string, which later matches no module-specific
        // check.
        if (productName== null) {
            if (requestMode.equals(AutomationConstants.REQUEST_SSP_API_MODE)) {
                moduleName = "admp.workflow.listrequest.request_mode.ssp_api_request";
            }
            else if(requestMode.equals(AutomationConstants.REQUEST_REST_API_MODE)) {
                moduleName = "admp.workflow.listrequest.request_mode.rest_api_request";
            }
            else if (requestMode.equals(AutomationConstants.REQUEST_ROBO_MODE)) {
                moduleName = "admp.auto.automation.heading.automation";
            } else if (requestMode.equals(AutomationConstants.REQUEST_MANUAL_MODE)) {
                moduleName = "admp.home.feature.heading.workflow";
            } else if (requestMode.equals(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE)) {
        		moduleName = "admp.auto.acc.heading";
        	} else if (requestMode.equals(AutomationConstants.SELF_REQUEST_MODE)) {
                moduleName = "admp.workflow.listrequest.request_mode.self_request";
            }
        }else{
            moduleName = productName;
        }
        // MODULE_NAME later decides the M365 account lookup, the audit module and whether OU-based
        // delegation checks apply, since those compare it with the automation heading key.
        inputDetails.put("MODULE_NAME", moduleName);

        // The run unboxes REPORT_ID as an Integer for the audit record, so a missing value would
        // fail there; 0 is put in its place.
        if(inputDetails.get("REPORT_ID") == null) {
            inputDetails.put("REPORT_ID", 0);
        }

        ReqMonitorFollowCommitAction action = new ReqMonitorFollowCommitAction(requestId, reqMonitorTaskId, loginId, inputDetails, rb);
        action.start();
    }

	/**
	 * Performs the same MODULE_NAME resolution, REPORT_ID default and thread start as
	 * commitReqMonitorFollowRequestTask.
	 */
	public void commitReqMonitorFollowRequestTask1(final Long requestId, final Long reqMonitorTaskId, final Long loginId, final HashMap inputDetails, final AdventNetResourceBundle rb) {
		out.log(Level.INFO, " Inside commit listener commit request called.: requestid " + requestId + "loginId :" + loginId + " inputdetails " + inputDetails);
		this.rb = rb;
		Long requestMode = WorkFlowUtil.getWorkFlowType(requestId);
		String moduleName = "";

		if (productName == null) {
			if (requestMode.equals(AutomationConstants.REQUEST_SSP_API_MODE)) {
				moduleName = "admp.workflow.listrequest.request_mode.ssp_api_request";
			} else if (requestMode.equals(AutomationConstants.REQUEST_REST_API_MODE)) {
				moduleName = "admp.workflow.listrequest.request_mode.rest_api_request";
			} else if (requestMode.equals(AutomationConstants.REQUEST_ROBO_MODE)) {
				moduleName = "admp.auto.automation.heading.automation";
			} else if (requestMode.equals(AutomationConstants.REQUEST_MANUAL_MODE)) {
				moduleName = "admp.home.feature.heading.workflow";
			} else if (requestMode.equals(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE)) {
				moduleName = "admp.auto.acc.heading";
			} else if (requestMode.equals(AutomationConstants.SELF_REQUEST_MODE)) {
				moduleName = "admp.workflow.listrequest.request_mode.self_request";
			}
		} else {
			moduleName = productName;
		}
		inputDetails.put("MODULE_NAME", moduleName);

		if (inputDetails.get("REPORT_ID") == null) {
			inputDetails.put("REPORT_ID", 0);
		}

		ReqMonitorFollowCommitAction action = new ReqMonitorFollowCommitAction(requestId, reqMonitorTaskId, loginId, inputDetails, rb);
		action.start();
	}

	/**
	 * Stores productName and authTokenUsed on the instance before delegating, so the module-name
	 * choice and the audit written by the thread both see them.
	 */
	public void commitReqMonitorFollowRequestTask(final Long requestId, final Long reqMonitorTaskId, final Long loginId, final HashMap inputDetails, final AdventNetResourceBundle rb, final String productName, final String authTokenUsed) {
        this.productName = productName;
        this.authTokenUsed = authTokenUsed;
        
        commitReqMonitorFollowRequestTask(requestId, reqMonitorTaskId, loginId, inputDetails, rb);
    }
    

    /**
     * Entry point for the CommitAction path; unlike the request-monitor entry point it ignores
     * productName and has no access-certification branch, so that mode leaves MODULE_NAME empty.
     */
    public void commitRequest(final Long requestId, final Long loginId, final HashMap inputDetails, final AdventNetResourceBundle rb) {
        out.log(Level.INFO," Inside commit listener commit request called.: requestid "+ requestId + "loginId :"+loginId+" inputdetails "+inputDetails);
        this.rb = rb;
        Long requestMode = WorkFlowUtil.getWorkFlowType(requestId);
        String moduleName = "";
        if (requestMode.equals(AutomationConstants.REQUEST_SSP_API_MODE)) {
            moduleName = "admp.workflow.listrequest.request_mode.ssp_api_request";
        }
        else if(requestMode.equals(AutomationConstants.REQUEST_REST_API_MODE)) {
            moduleName = "admp.workflow.listrequest.request_mode.rest_api_request";
        }
        else if (requestMode.equals(AutomationConstants.REQUEST_ROBO_MODE)) {
            moduleName = "admp.auto.automation.heading.automation";
        } else if (requestMode.equals(AutomationConstants.REQUEST_MANUAL_MODE)) {
            moduleName = "admp.home.feature.heading.workflow";
        } else if (requestMode.equals(AutomationConstants.SELF_REQUEST_MODE)) {
            moduleName = "admp.workflow.listrequest.request_mode.self_request";
        }

        inputDetails.put("MODULE_NAME", moduleName);

        if(inputDetails.get("REPORT_ID") == null) {
            inputDetails.put("REPORT_ID", 0);
        }
        CommitAction action = new CommitAction(requestId, loginId, inputDetails, rb);
        action.start();
    }

    /**
     * Loads the delegated OU map and the group include/exclude lists for one domain when OU-based
     * delegation is enabled. Both run methods call it only while ouAndExcludeMap is null, so the
     * domain of the first checked object decides the maps used for every later object of the
     * request.
     */
    protected void initOUDelegationDetails(Long loginId, String domainName) {
        isOUBasedDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
        if (isOUBasedDelegation) {
            authObject = new ADMPAuthObject(loginId);
            ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, AutomationConstants.MGMT_AUTOMATION_ACTION_ID, authObject);
            Hashtable includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId, domainName, AutomationConstants.MGMT_AUTOMATION_ACTION_ID, Boolean.valueOf(true), authObject);
            groupIncludeList = (ArrayList) includeExcludeGroupOUMap.get("INCLUDED_GROUPOU");
            groupExcludeList = (ArrayList) includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU");
        }
    }

    // Default does nothing; subclasses apply the action to a single object and return the status message
    protected String commit(HashMap result, HashMap requestActionDetails, Long loginId, AdventNetResourceBundle rb, Hashtable audit_info, DataObject auditDataObj) {
        return "";
    }

    /**
     * Only a true flag changes state: it marks this object failed and sets commitStatus to error;
     * guid and message are not used here. A false call leaves both fields alone, and the run loop,
     * not this method, clears errorOccurred before the next object.
     */
    protected void updateResult(String guid, String message, Boolean errorOccurred) {
        if (errorOccurred) {
            this.errorOccurred = errorOccurred;
            commitStatus = "error";
        }
    }

    /**
     * Hook called once by the request-monitor run with the whole result list before the per-object
     * loop; empty by default.
     */
    public void performTaskWithResultList(HashMap requestActionDetails, ArrayList resultList, Integer subcategoryId) {
    }

    /**
     * Hook called after the per-object loop and before the update queue is closed; empty by
     * default.
     */
    public void updateObjects() {
    }

    /**
     * Commits a request-monitor task: the task row names the action, result rows name the objects,
     * and each object gets a message and success flag in ReqMonitorTaskResultDetails.
     */
    protected class ReqMonitorFollowCommitAction extends Thread {

        private Long loginId = null;
        private Long reqMonitorTaskId = null;
		private Long reqActionId = null;
		
        private HashMap inputDetails = null;
        private AdventNetResourceBundle rb = null;
        Integer subcategoryId = null;
        Integer categoryId = null;

        /**
         * Writes the outer requestId, so helpers called from run use this request. Category and
         * subcategory stay null when no workflow request row exists.
         */
        public ReqMonitorFollowCommitAction(final Long commitRequestId,final Long reqMonitorTaskId,final Long loginId,final HashMap inputDetails,final AdventNetResourceBundle rb) {
            requestId = commitRequestId;
            this.loginId = loginId;
            this.reqMonitorTaskId = reqMonitorTaskId;
            this.inputDetails = inputDetails;
            this.rb = rb;
            Row row = WorkFlowUtil.getWFRequestDetailsRow(requestId);
            if (row != null) {
                subcategoryId = (Integer) row.get("SUB_CATEGORY");
                categoryId = (Integer) row.get("CATEGORY");
            }
            super.setName("ReqMonitorFollowCommitActionThread");
        }

        /**
         * Loads the ADSMReqMonitorTask row for this task joined with its
         * ReqMonitorTaskResultDetails rows in a single DataObject; on any exception it logs and
         * returns null.
         */
        private DataObject initRequiredDataObject() {
            DataObject dataObject  = null;
            try {
                SelectQuery query = new  SelectQueryImpl(Table.getTable("ADSMReqMonitorTask"));
                query.setCriteria(new Criteria (Column.getColumn("ADSMReqMonitorTask","REQ_MONITOR_TASK_ID"),reqMonitorTaskId,0));
                query.addSelectColumn(Column.getColumn(null, "*"));
                query.addJoin(new Join("ADSMReqMonitorTask","ReqMonitorTaskResultDetails",new String[]{"REQ_MONITOR_TASK_ID"},new String[]{"REQ_MONITOR_TASK_ID"},2));
                dataObject = CommonUtil.getPersistence().get(query);
            } catch(Exception ex) {
            	ex.printStackTrace();
            }
            return dataObject;
        }
        
        /**
         * Runs in order: load rows, resolve columns and action ids, commit each object, sync,
         * persist, then start the triggers.
         */
        @Override
        public void run() {
            actionDetailsHistoryDO = initRequiredDataObject();
            if (actionDetailsHistoryDO == null) {
                commitStatus = "error";
                isCompleted = true;
                return;
            }
            boolean isOrchestration = false;
            boolean isWebhook = false;
            try {
            	// The task row's REQUEST_ACTION selects the commit columns and the M365 handling;
            	// when the row or value is missing reqActionId stays null and run only marks
            	// completion.
            	Row reqAction = actionDetailsHistoryDO.getRow("ADSMReqMonitorTask", new Criteria(Column.getColumn("ADSMReqMonitorTask","REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0));
				if (reqAction != null) {
					reqActionId = (Long) reqAction.get("REQUEST_ACTION");
				}
			} catch (DataAccessException e) {
				e.printStackTrace();
			}
			if (reqActionId != null) {
				// Columns are resolved per request and action; they decide which attribute values
				// each result map carries, keyed by attribute id.
				ArrayList columnList = WFAttributeHandler.getInstance().getCommitColumnList(requestId, reqActionId);

				// Group-membership actions add the column for attribute 1023 and computer group
				// actions the column for attribute 3022, so those values come back with each
				// result row.
				if (reqActionId.compareTo(WorkFlowUtil.REMOVEFROM_GROUP_ACTION_ID) == 0 || reqActionId.compareTo(WorkFlowUtil.ADDTO_GROUP_ACTION_ID) == 0 || reqActionId.compareTo(WorkFlowUtil.GROUP_MEMBERSHIP_USER_ACTION_ID) == 0) {
					ArrayList<String> attribIds = new ArrayList<String>();
					attribIds.add("1023");
					columnList.addAll(WFAttributeHandler.getDefaultViewRequestColumnList(attribIds, false));
				} else if (reqActionId.compareTo(WorkFlowUtil.COMPUTER_ADDTO_GROUP_ACTION_ID) == 0 || reqActionId.compareTo(WorkFlowUtil.COMPUTER_REMOVEFROM_GROUP_ACTION_ID) == 0) {
					ArrayList<String> attribIds = new ArrayList<String>();
					attribIds.add("3022");
					columnList.addAll(WFAttributeHandler.getDefaultViewRequestColumnList(attribIds, false));
				}

				// The first column's TABLE_NAME becomes the inherited baseTableName, which chooses
				// the manager column, the result query and the object class; the column list
				// therefore must not be empty.
				HashMap h = (HashMap) columnList.get(0);
				baseTableName = (String) h.get("TABLE_NAME");
				addingManagerDnColumn(columnList, baseTableName);

				// Each element is a HashMap for one object, holding OBJECT_GUID under a String key
				// and attribute values under Integer attribute ids.
				ArrayList resultList = WorkFlowCommit.getReqMonitorTaskGUIDResult(reqMonitorTaskId, requestId, columnList, baseTableName);

				// Reset here so a caller polling isCompleted waits until the finally block below
				// sets it again.
				isCompleted = false;
				// The action id from inputDetails picks the report id and orchestration action
				// ids, while reqActionId from the task row drives the M365, orchestration and
				// webhook branches.
				Long actionToPerform = (Long) inputDetails.get("REQUEST_ACTION");
				// Unlock requests are audited under the unlock report id instead of the REPORT_ID
				// passed in; each of the following matching branches adds one orchestration action
				// id.
				if (actionToPerform.compareTo(WorkFlowUtil.UNLOCK_USER_ACTION_ID) == 0) {
					reportId = ReportsUtil.UNLOCK_USER_USER_MGMT_REPORT_ID;
				}
				if (actionToPerform.compareTo(WorkFlowUtil.ENABLE_USER_ACTION_ID) == 0) {
					actionIdlist.add("Enable_1208");
				}
				if (actionToPerform.compareTo(WorkFlowUtil.DISABLE_USER_ACTION_ID) == 0) {
					actionIdlist.add("Disable_1208");
				}
				if (actionToPerform.compareTo(WorkFlowUtil.ACCOUNT_EXPIRES_ACTION_ID) == 0) {
					actionIdlist.add(DelegationUtil.ACCOUNT_EXPIRES_USER_ACTION_ID.toString());
				}
				if (actionToPerform.compareTo(WorkFlowUtil.GROUP_MEMBERSHIP_USER_ACTION_ID) == 0) {
					actionIdlist.add(DelegationUtil.REMOVE_FROM_GROUP.toString());

				}
				if (actionToPerform.compareTo(WorkFlowUtil.GROUP_MEMBERSHIP_GROUP_ACTION_ID) == 0) {
					actionIdlist.add("1099");
				}

				if (actionToPerform.compareTo(WorkFlowUtil.ADDTO_GROUP_ACTION_ID) == 0) {
					actionIdlist.add(MgmtActionIdConstants.USER_ADDTOGROUP_ACTIONID.toString());
				}

				// The loop reads only the first option because of the unconditional break: if its
				// label is isRemoveAllGroup in any case and its value parses true, the
				// remove-from-all-groups id is used; any other first option gives the single-group
				// id.
				if (actionToPerform.compareTo(WorkFlowUtil.REMOVEFROM_GROUP_ACTION_ID) == 0) {
					ArrayList<AdmpInput> multipleInputs = (ArrayList) inputDetails.get("MultipleInputs");
					AdmpInput admpInput = multipleInputs.get(0);
					Boolean isRemoveFromAllGroup = false;

					ArrayList<FcOption> multiInputDetailsList = admpInput.getMultipleInput();
					Iterator iterator = multiInputDetailsList.iterator();
					while (iterator.hasNext()) {
						FcOption fcoption = (FcOption) iterator.next();
						String value = fcoption.getValue();

						if (fcoption.getLabel().equalsIgnoreCase("isRemoveAllGroup")) {
							isRemoveFromAllGroup = Boolean.parseBoolean(value);
						}
						break;
					}
					if (isRemoveFromAllGroup) {
						actionIdlist.add(MgmtActionIdConstants.USER_REMOVEFROMALLGROUP_ACTIONID.toString());
					} else {
						actionIdlist.add(MgmtActionIdConstants.USER_REMOVEFROMGROUP_ACTIONID.toString());
					}

				}

				// Same first-option rule as the user branch above, choosing between the group
				// remove-from-all and remove-from-group ids.
				if (actionToPerform.compareTo(WorkFlowUtil.GROUP_REMOVEFROM_GROUP_ACTION_ID) == 0) {
					ArrayList<AdmpInput> multipleInputs = (ArrayList) inputDetails.get("MultipleInputs");
					AdmpInput admpInput = multipleInputs.get(0);
					Boolean isRemoveFromAllGroup = false;

					ArrayList<FcOption> multiInputDetailsList = admpInput.getMultipleInput();
					Iterator iterator = multiInputDetailsList.iterator();
					while (iterator.hasNext()) {
						FcOption fcoption = (FcOption) iterator.next();
						String value = fcoption.getValue();

						if (fcoption.getLabel().equalsIgnoreCase("isRemoveAllGroup")) {
							isRemoveFromAllGroup = Boolean.parseBoolean(value);
						}
						break;
					}
					if (isRemoveFromAllGroup) {
						actionIdlist.add(MgmtActionIdConstants.GROUP_REMOVEFROMALLGROUP_ACTIONID.toString());
					} else {
						actionIdlist.add(MgmtActionIdConstants.GROUP_REMOVEFROMGROUP_ACTIONID.toString());
					}

				}
				
				if (actionToPerform.compareTo(WorkFlowUtil.GROUP_ADDTO_GROUP_ACTION_ID) == 0) {
					actionIdlist.add(MgmtActionIdConstants.GROUP_ADDTOGROUP_ACTIONID.toString());
				}
				
				if (actionToPerform.compareTo(WorkFlowUtil.WEBHOOK_ACTION_ACTION_ID) == 0) {
					actionIdlist.add(OrchestrationConstants.WEBHOOK_TEMPLATE_ACTION_ID.toString());
				}
				Long requestMode = WorkFlowUtil.getWorkFlowType(requestId);
				// Group authorization filtering is switched on only for request mode 1 combined
				// with a delete, move or remove-from-group action; creating the map is what lets
				// isAuthorizedGroup filter.
				boolean isModifyManager = actionToPerform.compareTo(WorkFlowUtil.MODIFY_MANAGED_BY_OF_COMPUTERS) == 0;
				boolean isGroupWFAction = actionToPerform.compareTo(WorkFlowUtil.DELETE_GROUP_WF_ACTION_ID) == 0 || actionToPerform.compareTo(WorkFlowUtil.MOVE_GROUP_WF_ACTION_ID) == 0 || actionToPerform.compareTo(WorkFlowUtil.REMOVEFROM_GROUP_ACTION_ID) == 0 || actionToPerform.compareTo(WorkFlowUtil.COMPUTER_REMOVEFROM_GROUP_ACTION_ID) == 0 ;
				boolean checkGroupAuthorization = requestMode.equals(AutomationConstants.REQUEST_ROBO_MODE) && isGroupWFAction;
				if (checkGroupAuthorization) {
					domainVsincludeExcludeGroupOUMap = new Hashtable();
				}
				attributeList = getModifiedMgmtAttributeList(reportId);
				// The object class supplies the id passed to the orchestration, notification and
				// custom-action triggers and the class name stored with each audit object.
				ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName(baseTableName);
				Integer objectId = objectClass.getId();// assuming that the results will have homogeneous object types only

				// auditObjectIdList keeps only objects judged successful and feeds notifications
				// and custom actions, while orchAuditObjectIdList keeps every processed object for
				// orchestration; guidOUName is a LinkedHashMap so OU names stay in processing
				// order.
				ArrayList<Long> auditObjectIdList = new ArrayList<>();
				ArrayList<Long> orchAuditObjectIdList = new ArrayList<>();
				ArrayList objectOUList = new ArrayList<>();
				Hashtable nameVsValue = new Hashtable();
				Hashtable auditDO = new Hashtable();
				Long audit_id = null;
				Hashtable namevsDetails = new Hashtable();
				LinkedHashMap<String, String> guidOUName = new LinkedHashMap<>();

				DataObject auditDataObj = null;
				try {
					auditDataObj = CommonUtil.getPersistence().constructDataObject();				

					// The audit host id comes from the user.name system property here, whereas
					// CommitAction uses server.name.
					String hostId = System.getProperty("user.name");

					ArrayList objectIds = getObjIdList();
					// Registers the object ids and columns for update with QueueHandler; the
					// objects are committed between this registration and the endTableUpdateQueue
					// call after the loop.
					queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds, getTableColumns());
					updateResult = false;
					String subCategoryName = (String) inputDetails.get("SUB_CATEGORY_NAME");
					String domainName = null;
					HashMap<String, HashMap<String, String>> userVsManagerDetails = null;
					// M365 actions and M365 access-certification revokes first load tenant
					// settings, then fetch manager name and email for all object ids under
					// attribute 17001 in one call, so the loop can read them per object.
					if (WorkFlowUtil.isO365MgmtAction(reqActionId) || ACCConstants.O365_ACC_REVOKE_WF_ACTION_IDS.contains(reqActionId)) {
						setO365OprerationValues((String) inputDetails.get("MODULE_NAME"));
						userVsManagerDetails = new HashMap<>();
						if (!resultList.isEmpty() && O365OprerationMap != null && O365OprerationMap.get("tenantId") != null) {
							O365RestAPIExecutor.getManagerDetailsOfM365User((String) O365OprerationMap.get("tenantId"), getObjectIdList(resultList), userVsManagerDetails);
						}

						// Sub-category names by action id: 86, 87 and 5036 get the bulk group key,
						// 77, 78, 79 and 83 get the mailbox text already resolved through rb, 76
						// gets the creation key and all others the modification key.
						if ((reqActionId.longValue() == 86l) || (reqActionId.longValue() == 87l) || (reqActionId.longValue() == 5036l))
						 {
							subCategoryName = "admp.deleg.hdt_deleg.cre_role.action_name.waad_bulk_group_management";

						} else if ((reqActionId.longValue() == 77L) || (reqActionId.longValue() == 78L) || (reqActionId.longValue() == 79L)||(reqActionId.longValue() == 83L)) {
							subCategoryName = rb.getString("admp.mgmt.user_mgmt.mgmtcategory.exchange_mailbox_tasks");
						} else if (reqActionId.longValue() == 76l) {
							subCategoryName = "admp.deleg.hdt_deleg.cre_role.action_name.waad_bulk_mgmt_creation";
						} else {
							subCategoryName = "admp.deleg.hdt_deleg.cre_role.action_name.waad_bulk_mgmt_modification";
						}
						// One domain name from the request serves every M365 object, so the
						// per-object domain lookup below is skipped.
						domainName = AutomationUtil.getDomainNameForRequestId(requestId);
					} else if (reqActionId.equals(WorkFlowUtil.CREATE_M36_ACCOUNT_FOR_EXISTING_AD_USER)) {
						setO365UserCreationValue(inputDetails);
						subCategoryName = rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.waad_bulk_mgmt_creation");
						domainName = AutomationUtil.getDomainNameForRequestId(requestId);
						if (domainName == null) {
							HashMap temp = (HashMap) resultList.get(0);
							domainName = (String) temp.get(1143);
						}
					}
					// Matches every result row of this task; below it is narrowed with a guid per
					// object.
					Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0);

					// Keeps characters 0 to 3 and 31 to 35 of the token around a fixed run of
					// asterisks before auditing, so the token must be at least 36 characters long;
					// a 40-character token keeps 9 of its characters.
					if (authTokenUsed != null) {
						authTokenUsed = authTokenUsed.substring(0, 4) + "******************" + authTokenUsed.substring(31, 36);
					}
					// The computer custom-script action is audited under the generic custom-script
					// action name.
					if (inputDetails.get("WF_ACTION_NAME").equals("admp.reports.report_actions.create_request.options.computer_custom_script")) {
						inputDetails.put("WF_ACTION_NAME", "admp.reports.report_actions.create_request.options.custom_script");
					}
					// Creates the audit header in auditDataObj and returns its id, which every
					// per-object audit row below refers to.
					audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, new Long(((Integer) inputDetails.get("REPORT_ID")).intValue()),
							(String) inputDetails.get("WF_ACTION_NAME"), subCategoryName, null, auditDataObj, rb, (String) inputDetails.get("MODULE_NAME"), requestId, authTokenUsed);

					// The batch name is made unique per run from the current time in milliseconds;
					// domainName may be null here, in which case each object supplies its own.
					inputDetails.put("batchName", "ADMP_Export_" + System.currentTimeMillis());
					inputDetails.put("domainName", domainName);
					out.log(Level.INFO, " resultList for comiiting :" + resultList);
					ArrayList<String> pendingGuids = new ArrayList<String>();
					ArrayList<String> approvedGuids = new ArrayList<String>();
					inputDetails.put("REQUEST_MODE", requestMode);
					inputDetails.put("REQ_MONITOR_TASK_ID", reqMonitorTaskId);
					// In access-certification mode the GUIDs already approved or still pending are
					// fetched so the loop can record their status without running the action.
					if (requestMode.equals(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE)) {
						pendingGuids = WFAccessCertificationHandler.getCertificationStatusObjs(reqMonitorTaskId, ACCConstants.PENDING_STATUS);
						approvedGuids = WFAccessCertificationHandler.getCertificationStatusObjs(reqMonitorTaskId, ACCConstants.APPROVED_STATUS);
					}

					performTaskWithResultList(inputDetails, resultList, subcategoryId);
					ArrayList domains = new ArrayList();
					String objName = "";

					for (int i = 0; i < resultList.size(); i++) {
						HashMap result = (HashMap) resultList.get(i);
						// categoryId is copied into every result map before getObjectName and
						// commit see it.
						result.put("categoryId", categoryId);
						String guid = (String) result.get("OBJECT_GUID");

						if (reqActionId.equals(WorkFlowUtil.CREATE_M36_ACCOUNT_FOR_EXISTING_AD_USER)) {
							objName = (String) result.get(1005);
						} else {
							objName = getObjectName(result, subcategoryId);
						}

						
						String managerDn = getManagerDn(result);

						// Managed-by modification uses the value of the first input option as the
						// manager for audit, replacing the one read from the object.
						if (isModifyManager) {
							ArrayList<AdmpInput> multipleInputs = (ArrayList) inputDetails.get("MultipleInputs");
							AdmpInput admpInput = multipleInputs.get(0);
							ArrayList<FcOption> multiInputDetailsList = admpInput.getMultipleInput();
							Iterator iterator = multiInputDetailsList.iterator();
							while (iterator.hasNext()) {
								FcOption fcoption = (FcOption) iterator.next();
								String value = fcoption.getValue();
								managerDn = value;
								break;
							}
						}
						String O365managerEmail = "";

						// Approved and pending certification objects get a status message and
						// IS_SUCCESS true but no audit object, commit call or trigger entry; this
						// branch uses a local row, not the shared field.
						if ((approvedGuids.contains(guid)) || pendingGuids.contains(guid)) {
							String msg = approvedGuids.contains(guid) ? "admp.workflow.certification_status_approved_success" : "admp.acc.no_action_taken_status";
							Criteria reqResultDetailsCriteria = criteria.and(new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "OBJECT_GUID"), guid, 0));
							Row autoReqResultGuidRow = actionDetailsHistoryDO.getRow("ReqMonitorTaskResultDetails", reqResultDetailsCriteria);

							autoReqResultGuidRow.set("MESSAGE", rb.getString(msg));
							autoReqResultGuidRow.set("IS_SUCCESS", true);
							actionDetailsHistoryDO.updateRow(autoReqResultGuidRow);
						} else {
							// Manager details fetched earlier for the object's M365 id override
							// managerDn; missing entries fall back to empty strings.
							if (userVsManagerDetails != null && userVsManagerDetails.get((String) result.get(17001)) != null) {
								managerDn = userVsManagerDetails.get((String) result.get(17001)).getOrDefault("MANAGER_NAME", "");
								O365managerEmail = userVsManagerDetails.get((String) result.get(17001)).getOrDefault("MANAGER_EMAIL", "");
							}

							String resultDomainName = domainName;
							if (resultDomainName == null) {
								resultDomainName = getDomainName(result, subcategoryId);
							}

							// Loaded once per domain, and only when the group-authorization map
							// was created above.
							if (domainVsincludeExcludeGroupOUMap != null && domainVsincludeExcludeGroupOUMap.get(resultDomainName) == null) {
								domainVsincludeExcludeGroupOUMap.put(resultDomainName, HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId, resultDomainName));
							}

							Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, objName, guid, resultDomainName, auditDataObj, objectClass.getObjectClass());

							Hashtable audit_info = new Hashtable();
							audit_info.put("object_id", object_id);
							// Every processed object goes to the orchestration list, whatever the
							// outcome of its commit.
							orchAuditObjectIdList.add(object_id);
							if(!domains.contains(resultDomainName)) {
								domains.add(resultDomainName);
							}

							Criteria reqResultDetailsCriteria = criteria.and(new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "OBJECT_GUID"), guid, 0));
							// Assigns the shared field rather than a local, so the row for this
							// object is in place while commit runs.
							autoReqResultGuidRow = actionDetailsHistoryDO.getRow("ReqMonitorTaskResultDetails", reqResultDetailsCriteria);

							String statusMessage = "";
							Boolean isAuthorized = true;
							isOUBasedDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
							isAutoExecution = AutomationUtil.isAutomationExecutionEnabled(requestId);
							// OU delegation applies only when automation execution is enabled for
							// the request, OU-based delegation is on and the module is automation.
							// Group automation actions are checked against the group
							// include/exclude lists, other actions against the delegated OU map;
							// M365 actions are not checked, and objects without a DN pass.
							if (isAutoExecution && isOUBasedDelegation && ((String) inputDetails.get("MODULE_NAME")).equalsIgnoreCase("admp.auto.automation.heading.automation")) {
								if (ouAndExcludeMap == null) {
									initOUDelegationDetails(loginId, resultDomainName);
								}
								String objectDN = getObjectDN(result);
								if (objectDN != null) {
									if (!WorkFlowUtil.isO365MgmtAction(reqActionId)) {
										
										if (Arrays.asList(WorkFlowUtil.GROUP_AUTOMATION_ACTION_ID).contains(reqActionId)) {
											isAuthorized = HelpdeskUtil.isAuthorizedGroup(groupIncludeList, groupExcludeList, ouAndExcludeMap, loginId, objectDN);
										} else {
											isAuthorized = HelpdeskUtil.isAuthorizedObject(objectDN, ouAndExcludeMap);
										}
										
									}
									if (!isAuthorized) {
										statusMessage = rb.getString("admp.reports.reports_to_mgmt.errmsg_access_denied");
									}
								}
							}
							if (isAuthorized) {
								// Category 1 objects are refused with a license message once the
								// userMgmt license is exceeded; only otherwise is errorOccurred
								// cleared and commit called, whose return value becomes the
								// object's message.
								if (categoryId.intValue() == 1 && CommonUtil.isLicenseExceeded("userMgmt")) {
									statusMessage = rb.getString("admp.mgmt.user_mgmt.naming_attribs.statmsg.license_error");
								} else {
									errorOccurred = Boolean.FALSE;
									statusMessage = commit(result, inputDetails, loginId, rb, audit_info, auditDataObj);
								}
							}

							// Action ids 6001 and 6002 set isOrchestration and isWebhook; once set
							// they stay set for the rest of the run and change how results are
							// recorded and which triggers start.
							if (reqActionId.equals(6001l)) {
								isOrchestration = true;
							}
							if (reqActionId.equals(6002l)) {
								isWebhook = true;
							}
							audit_info.put("error_msg", statusMessage);
							// Under isOrchestration the result row is left as it is, so the
							// message is kept only in audit_info.
							if (!isOrchestration) {
								autoReqResultGuidRow.set("MESSAGE", statusMessage);
								autoReqResultGuidRow.set("IS_SUCCESS", !errorOccurred);
								actionDetailsHistoryDO.updateRow(autoReqResultGuidRow);
							}
							boolean isScriptExecuted = false;
							String ouName = getObjectOUName(result, subcategoryId);
							guidOUName.put(guid, ouName);
							// commit receives this result map, and a true isExecutionSuccess in it
							// counts the object as successful even when the message holds no
							// success phrase.
							if (result.get("isExecutionSuccess") != null) {
								isScriptExecuted = (Boolean) result.get("isExecutionSuccess");
							}
							audit_info.put("isScriptExecuted", isScriptExecuted);

							// An object counts as successful when its message, compared in lower
							// case, contains any of five localized success phrases, or a script
							// ran, or the action is orchestration. For example, if rb's common
							// success text appears anywhere in the returned message, the object
							// goes into auditObjectIdList and nameVsValue.
							if (statusMessage.toLowerCase().contains(rb.getString("admp.admin.notification_profile.audit_obj_check.successfully_updated").toLowerCase()) || statusMessage.toLowerCase().contains(rb.getString("admp.admin.notification_profile.audit_obj_check.successful").toLowerCase()) || statusMessage.toLowerCase().contains(rb.getString("admp.mgmt.common.statmsg.successfully_modified").toLowerCase()) || statusMessage.toLowerCase().contains(rb.getString("admp.mgmt.user_mgmt.del_users.statmsg.successfully_deleted_user").toLowerCase()) || statusMessage.toLowerCase().contains(rb.getString("admp.common.text.success").toLowerCase()) || isScriptExecuted || isOrchestration) {
								auditObjectIdList.add(object_id);
								// Manager DN and M365 manager email are attached to the audit info
								// only when non-empty.
								if (managerDn != null && !managerDn.equals("")) {
									audit_info.put("manager", managerDn);
								}
								if (O365managerEmail != null && !O365managerEmail.equals("")) {
									audit_info.put("O365managerEmail", O365managerEmail);
								}
								nameVsValue.put(objName, audit_info);
								objectOUList.add(ouName);
							}

							// Keyed by object name, so two objects with the same name keep only
							// the later one's details; the same holds for nameVsValue.
							namevsDetails.put(objName, audit_info);
							HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);

							if (isWebhook) {
								// The webhook audit is linked to this result row through its
								// UNIQUE_ID.
								updateWebhookAudit(Long.valueOf(autoReqResultGuidRow.get("UNIQUE_ID").toString()));
							}

						}

					}

					// Subclass bulk updates run before the update queue is closed.
					updateObjects();

					endTableUpdateQueue();

					// Post-sync writes to ADSMWorkFlowResult under a random generation id from 0
					// to 999,999,999 and covers only the domains of processed objects.
					if (isPostSyncNeeded) {
						resultTableName = "ADSMWorkFlowResult";
						Random randomGenerator = new Random();
						generationId = (long) randomGenerator.nextInt(1000000000);
						initiateSync(domains, null, attributeList, Boolean.TRUE);
						syncCompleted();
					}

					
					// Clearing RESULT_STATUS and persisting the audit and result rows happen only
					// when the task row is found; otherwise none of the in-memory changes are
					// saved.
					Row taskMonitorRow = actionDetailsHistoryDO.getRow("ADSMReqMonitorTask", criteria);
					if (taskMonitorRow != null) {
						taskMonitorRow.set("RESULT_STATUS", "");
						actionDetailsHistoryDO.updateRow(taskMonitorRow);
						auditDO.put("auditDO", auditDataObj);
						CommonUtil.getPersistence().update(auditDataObj);
						CommonUtil.getPersistence().update(actionDetailsHistoryDO);
					}

				} catch (Exception ex) {
					ex.printStackTrace();
					commitStatus = "error";
					System.out.println("Error occured while updating the results of the executed task");
				} finally {
					isCompleted = true;
				}

				// Orchestration runs only for non-webhook, non-orchestration actions and only when
				// no delayed background task is pending in delayedTaskDO. domainName here is the
				// inherited field, since the local set inside the try block is out of scope.
				if (!isWebhook && !isOrchestration && (delayedTaskDO == null || delayedTaskDO.isEmpty())) {
					ModifyUserListener.sIMFLogger.log(Level.INFO, "Orchestration check starts for report Id :: " + reportId + " :: 1018");

					OrchestrationTrigger orchestrationTrigger = null;
					if (!actionIdlist.isEmpty()) {
						orchestrationTrigger = new OrchestrationTrigger(auditDataObj, orchAuditObjectIdList, guidOUName, objectId, namevsDetails, loginId, reportId, actionIdlist, domainName, rb);
						
					} else {
						orchestrationTrigger = new OrchestrationTrigger(auditDataObj, orchAuditObjectIdList, guidOUName, objectId, namevsDetails, loginId, reportId, domainName, rb);
					}
					orchestrationTrigger.start();
				}

				
				// Notifications run only when a macro is registered for this request id and its
				// automation has notifications enabled.
				NotificationMacro macro = (NotificationMacro) NotificationTemplateHandler.macroMap.get(requestId);
				if (macro != null && AutomationUtil.isNotifyEnabledAutomation((Long) macro.getIds().get("automationId"))) {
					String filePath = new File(System.getProperty("server.home")).getAbsolutePath();
					// The regex replaces a literal backslash, bin, backslash and any two
					// characters with a backslash and audit-data, so home\bin\.. becomes
					// home\audit-data; paths without that pattern are left as they are.
					filePath = filePath.replaceFirst("\\\\bin\\\\..", "\\\\audit-data");
					filePath = filePath + File.separator + "Notification";
					String storageDir = NotificationProfileHandler.createNotificationDirectory("Technician_" + loginId, filePath);
					NotificationMacro notificationMacro;
					notificationMacro = new AutomationNotificationMacro();
					// auditDO carries the audit DataObject, put above only when the task row was
					// found, plus the successful object ids, their details and the automation ids
					// that AutomationNotificationMacro.init reads.
					auditDO.put("objectId", objectId);
					auditDO.put("auditObjectIdList", auditObjectIdList);
					auditDO.put("list", nameVsValue);
					auditDO.put("storageDir", storageDir);
					auditDO.put("reportId", reportId);
					auditDO.put("automationId", macro.getIds().get("automationId"));
					auditDO.put("autoRaisedId", macro.getIds().get("autoRaisedId"));
					auditDO.put("requestId", macro.getIds().get("requestId"));
					auditDO.put("actionId", inputDetails.get("REQUEST_ACTION"));
					auditDO.put("isAutomation", true);
					auditDO.put("errorMessage", macro.getIds().get("errorMessage"));
					auditDO.put("reqTaskId", reqMonitorTaskId);
					notificationMacro.init(auditDO);
					// Each template chosen for the automation is loaded with its localized details
					// and attached to the trigger.
					ArrayList<Long> templateList = ScheduledMgmtUtil.getSelectedTemplateList((Long) macro.getIds().get("automationId"));
					ArrayList<NotificationTemplate> associatedTemplates = new ArrayList<NotificationTemplate>();
					for (Long notificationTemplateId : templateList) {
						JSONObject jsonObject = NotificationTemplateHandler.getTemplateDetails(notificationTemplateId, rb);
						NotificationTemplate notificationTemplate = new NotificationTemplate(notificationTemplateId, jsonObject);
						associatedTemplates.add(notificationTemplate);
					}
					String automationName = AutomationUtil.getAutomationNameFromAutomationId((Long) auditDO.get("automationId"));
					NotificationTrigger trigger = new NotificationTrigger(domainName, rb, loginId, notificationMacro, "Automation", automationName);
					trigger.setNotificationTemplates(associatedTemplates);
					trigger.start();
				}

				// Custom actions start for every run that found a request action, receiving only
				// the successful objects and their OU names.
				CustomActionTrigger lCustomTriggerAction = new CustomActionTrigger(auditObjectIdList, objectId, null, loginId,
						reportId, domainName, rb, objectOUList);
				lCustomTriggerAction.start();
			} else {
				// Without a request action nothing is committed; the run just reports completion.
				isCompleted = true;
			}
        }
    }
    /**
     * Appends the manager column that matches the base table; an unmatched table adds nothing, so
     * getManagerDn then finds no value.
     */
    protected void addingManagerDnColumn(ArrayList columnList, String baseTableName) {
        ArrayList<String> attribIds = new ArrayList<String>();
        if(baseTableName.equals("ADSMUserGeneralDetails")) {
             attribIds.add("1251");
        } else if(baseTableName.equals("ADSMGroupGeneralDetails")) {
            attribIds.add("2065");
        } else if(baseTableName.equals("ADSMComputerGeneralDetails")) {
            attribIds.add("3040");
        } else if(baseTableName.equals("ADSMContactGeneralDetails")) {
            attribIds.add("10071");
        }

        if (attribIds.size() > 0) {
            columnList.addAll(WFAttributeHandler.getDefaultViewRequestColumnList(attribIds,false ));
        }
    }

    /**
     * Checks four manager attribute ids in fixed order and the last non-null one wins: a result
     * holding both 1251 and 2065 yields the 2065 value. Returns null when none is present.
     */
    protected String getManagerDn(HashMap result) {
    	String managerDN = null;
    	if (result.get(1251) != null) {
    		managerDN =  (String) result.get(1251);
    	}
    	if (result.get(3040) != null) {
    		managerDN = (String) result.get(3040);
    	}
    	if (result.get(2065) != null) {
    		managerDN = (String) result.get(2065);
    	}
    	if (result.get(10071) != null) {
    		managerDN = (String) result.get(10071);
    	}
        return managerDN;
    }

    /**
     * Same last-wins rule over 1004, 3020, 2003 and 10004; a null result skips the OU delegation
     * check for that object.
     */
    protected String getObjectDN(HashMap result) {
    	String objectDN = null;
        if (result.get(1004) != null) {
            objectDN = (String) result.get(1004);
        }
        if (result.get(3020) != null) {
            objectDN = (String) result.get(3020);
        }
        if (result.get(2003) != null) {
            objectDN = (String) result.get(2003);
        }
        if (result.get(10004) != null) {
            objectDN = (String) result.get(10004);
        }

        return objectDN;
    }
    /**
     * Commits a request from its ADSMWorkFlowResult rows, writing only MESSAGE per object; it has
     * no certification, M365, orchestration or trigger handling.
     */
    protected class CommitAction extends Thread {

        private Long loginId = null;
        private HashMap inputDetails = null;
        private AdventNetResourceBundle rb = null;
        Integer subcategoryId = null;

        /**
         * Writes the outer requestId and looks up the subcategory, which run looks up again into a
         * local of the same name.
         */
        public CommitAction(final Long commitRequestId,final Long loginId,final HashMap inputDetails,final AdventNetResourceBundle rb) {
            requestId = commitRequestId;
            this.loginId = loginId;
            this.inputDetails = inputDetails;
            subcategoryId = WorkFlowUtil.getSubCategoryForRequest(requestId);
            this.rb = rb;
            super.setName("WFCommitActionThread");
        }

        /**
         * Loads every ADSMWorkFlowResult row of the request; on exception it logs and returns
         * null.
         */
        private DataObject initRequiredDataObject() {
            DataObject dataObject  = null;
            try {
                Criteria crit = new Criteria (Column.getColumn("ADSMWorkFlowResult","REQUEST_ID"),requestId,0);
                dataObject = CommonUtil.getPersistence().get("ADSMWorkFlowResult",crit);
            } catch(Exception ex) {
            	ex.printStackTrace();
            }
            return dataObject;
        }
        
        /**
         * Loads columns and result rows, commits each object, then syncs and persists; an
         * exception is logged, sets commitStatus to error and ends the run.
         */
        public void run() {
            ArrayList columnList = WFAttributeHandler.getInstance().getCommitColumnList(requestId);
            Integer subcategoryId = WorkFlowUtil.getSubCategoryForRequest(requestId);
            HashMap h = (HashMap) columnList.get(0);
            baseTableName = (String) h.get("TABLE_NAME");
            ArrayList resultList = WorkFlowCommit.getRequestGUIDResult(requestId, columnList, baseTableName);
            DataObject actionDetailsHistoryDO = initRequiredDataObject();
            Long actionToPerform = (Long)inputDetails.get("REQUEST_ACTION");
            // Action id 5 switches the audit to the unlock report id.
            if (actionToPerform.compareTo(WorkFlowUtil.UNLOCK_USER_ACTION_ID) == 0) {
                reportId = ReportsUtil.UNLOCK_USER_USER_MGMT_REPORT_ID;
            }
            boolean isGroupWFAction = actionToPerform.compareTo(WorkFlowUtil.DELETE_GROUP_WF_ACTION_ID) == 0 || actionToPerform.compareTo(WorkFlowUtil.MOVE_GROUP_WF_ACTION_ID) == 0 || actionToPerform.compareTo(WorkFlowUtil.REMOVEFROM_GROUP_ACTION_ID) == 0 || actionToPerform.compareTo(WorkFlowUtil.COMPUTER_REMOVEFROM_GROUP_ACTION_ID) == 0 ;
            Long requestMode = WorkFlowUtil.getWorkFlowType(requestId);
            boolean checkGroupAuthorization = requestMode.equals(AutomationConstants.REQUEST_ROBO_MODE) && isGroupWFAction;
			if (checkGroupAuthorization) {
				domainVsincludeExcludeGroupOUMap = new Hashtable();
			}
            attributeList = getAttributeList();
            out.log(Level.FINE, " resultList for comiiting :" + resultList);
            try {
                ArrayList objectIds = getObjIdList();
                queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds, getTableColumns());
                updateResult = false;
                DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject(); //No I18N
                // Host id comes from the server.name system property.
                String hostId = System.getProperty("server.name");
                Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, new Long(((Integer) inputDetails.get("REPORT_ID")).intValue()),
                        (String) inputDetails.get("WF_ACTION_NAME"), (String) inputDetails.get("SUB_CATEGORY_NAME"), null, auditDataObj, rb, ((String) inputDetails.get("MODULE_NAME")), requestId);
                ArrayList domains = new ArrayList();
                
            	for (int i = 0; i < resultList.size(); i++) {
            		
                    HashMap result = (HashMap) resultList.get(i);
                    String guid = (String) result.get("OBJECT_GUID");
                    String objName = getObjectName(result, subcategoryId);
                    String resultDomainName = getDomainName(result, subcategoryId);
					if (!domains.contains(resultDomainName)) {
						domains.add(resultDomainName);
					}
                    if (domainVsincludeExcludeGroupOUMap != null && domainVsincludeExcludeGroupOUMap.get(resultDomainName) == null) {
						domainVsincludeExcludeGroupOUMap.put(resultDomainName, HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId, resultDomainName));
					}
                    // Uses the four-argument audit object form, without GUID or object class.
                    Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, objName, resultDomainName, auditDataObj);
                    Hashtable audit_info = new Hashtable();
                    audit_info.put("object_id", object_id);
                    // Matches by GUID alone, which is enough because the DataObject holds only
                    // this request's rows.
                    Criteria reqResultDetailsCriteria = new Criteria(Column.getColumn("ADSMWorkFlowResult", "OBJECT_GUID"), guid, 0);
                    Row autoReqResultGuidRow = actionDetailsHistoryDO.getRow("ADSMWorkFlowResult", reqResultDetailsCriteria);
                    String statusMessage = "";
					Boolean isAuthorized = true;
					isOUBasedDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
					// Unlike the request-monitor path, the OU delegation check here does not
					// require automation execution to be enabled.
					if (isOUBasedDelegation && ((String) inputDetails.get("MODULE_NAME")).equalsIgnoreCase("admp.auto.automation.heading.automation")) {
						if (ouAndExcludeMap == null) {
				            initOUDelegationDetails(loginId, resultDomainName);
						}
						String objectDN = getObjectDN(result);
						if (objectDN != null) {
							if (!WorkFlowUtil.isO365MgmtAction(actionToPerform)) {
							
								if (Arrays.asList(WorkFlowUtil.GROUP_AUTOMATION_ACTION_ID).contains(actionToPerform)) {
									isAuthorized = HelpdeskUtil.isAuthorizedGroup(groupIncludeList, groupExcludeList, ouAndExcludeMap, loginId, objectDN);
								} else {
									isAuthorized = HelpdeskUtil.isAuthorizedObject(objectDN, ouAndExcludeMap);
								}
								
							}
							if (!isAuthorized) {
								statusMessage = rb.getString("admp.reports.reports_to_mgmt.errmsg_access_denied");
							}
						}
					}
				  if (isAuthorized) {
                    // categoryId is the inherited field, since CommitAction declares none; objects
                    // refused for access or license keep their message without a commit call.
                    if (categoryId.longValue() == 1L && CommonUtil.isLicenseExceeded("userMgmt")) {
                        statusMessage = rb.getString("admp.mgmt.user_mgmt.naming_attribs.statmsg.license_error");
                    }
                    else {
                        statusMessage = commit(result, inputDetails, loginId, rb, audit_info, auditDataObj);
                    }
				  }
                    audit_info.put("error_msg", statusMessage);
                    // Only MESSAGE is written; no success flag is recorded in this path.
                    autoReqResultGuidRow.set("MESSAGE", statusMessage);
                    actionDetailsHistoryDO.updateRow(autoReqResultGuidRow);

                    HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
                }
                endTableUpdateQueue();

				if (isPostSyncNeeded) {
					initiateSync(domains, attributeList, Boolean.TRUE);
					syncCompleted();
				}
                // Result rows are persisted before the audit rows. isCompleted is set once they
                // are stored; an exception before this point sets it in the catch below.
                CommonUtil.getPersistence().update(actionDetailsHistoryDO);
                CommonUtil.getPersistence().update(auditDataObj);
                isCompleted = true;
            } catch(Exception ex) {
                ex.printStackTrace();
                commitStatus = "error";
                isCompleted = true;
            }
        }
    }

    /**
     * Writes into the first Properties of the list; a String value is stored as is, an ArrayList
     * is stored with ATTRIB_VALUE_COUNT 2, and any other type sets only the LDAP name.
     */
    @Override
    public void fillAttribs(ArrayList list, String attribName, Object attribValue) {
        Properties prop = (Properties)list.get(0);
        prop.put("ATTRIB_LDAP_NAME", attribName);
        if(attribValue instanceof String) {
            prop.put("ATTRIB_VALUE", attribValue.toString());
        } else if(attribValue instanceof ArrayList) {
            prop.put("ATTRIB_LDAP_NAME",attribName);
            prop.put("ATTRIB_VALUE_COUNT", 2L);
            prop.put("ATTRIB_VALUE",attribValue);
        }
    }

    /**
     * Subcategory pairs 1/11, 2/12, 3/13 and 4/14 each select one domain attribute id; any other
     * subcategory yields an empty string, and a missing attribute yields null.
     */
    public String getDomainName(HashMap h, Integer subcategoryId) {
        String domainName = "";

        if ((subcategoryId.compareTo(Integer.valueOf(1)) == 0) || (subcategoryId.compareTo(Integer.valueOf(11)) == 0)) {
            domainName = (String) h.get(1143);
        } else if ((subcategoryId.compareTo(Integer.valueOf(2)) == 0) || (subcategoryId.compareTo(Integer.valueOf(12)) == 0)) {
            domainName = (String) h.get(2021);
        } else if ((subcategoryId.compareTo(Integer.valueOf(3)) == 0) || (subcategoryId.compareTo(Integer.valueOf(13)) == 0)) {
            domainName = (String) h.get(3016);
        } else if ((subcategoryId.compareTo(Integer.valueOf(4)) == 0) || (subcategoryId.compareTo(Integer.valueOf(14)) == 0)) {
            domainName = (String) h.get(10048);
        }
        return domainName;
    }

    /**
     * Tries attribute ids in order and keeps the first non-empty one under getValue's emptiness
     * rules. For subcategory 2, an empty 2047 falls back to the name part of the DN in 2003, then
     * to 18002; subcategory 4 has no fallback.
     */
    public String getObjectName(HashMap h, Integer subcategoryId) {
        String objName = "";

        if ((subcategoryId.compareTo(Integer.valueOf(1)) == 0) || (subcategoryId.compareTo(Integer.valueOf(11)) == 0)) {
            objName = getValue(h, new Integer(1006));
            if(objName.isEmpty()) {
                objName = getValue(h, new Integer(1010));
            }
            if(objName.isEmpty()){
                objName = getValue(h, new Integer(17004));
            }
        } else if ((subcategoryId.compareTo(Integer.valueOf(2)) == 0) || (subcategoryId.compareTo(Integer.valueOf(12)) == 0)) {
            objName = getValue(h, new Integer(2047));
            if(objName.isEmpty()) {
            	String dn = getValue(h, new Integer(2003));
                objName = dn.isEmpty() ? "" : DirectoryObjectUtil.getNameFromDN(dn);
            }
            if(objName.isEmpty()) {
                objName = getValue(h, new Integer(18002));
            }
        } else if ((subcategoryId.compareTo(Integer.valueOf(3)) == 0) || (subcategoryId.compareTo(Integer.valueOf(13)) == 0)) {
            objName = getValue(h, new Integer(3001));
            if(objName.isEmpty()) {
                objName = getValue(h, new Integer(3032));
            }
        } else if ((subcategoryId.compareTo(Integer.valueOf(4)) == 0) || (subcategoryId.compareTo(Integer.valueOf(14)) == 0)) {
            objName = getValue(h, new Integer(10008));
        }
        return objName;
    }
    
    /**
     * Derives the OU name from the DN attribute that matches the subcategory; an unknown
     * subcategory returns an empty string.
     */
    public String getObjectOUName(HashMap h, Integer subcategoryId) {
        String ouName = "";

        if ((subcategoryId.compareTo(Integer.valueOf(1)) == 0) || (subcategoryId.compareTo(Integer.valueOf(11)) == 0)) {
        	ouName = DirectoryObjectUtil.getOUNameFromDN(getValue(h, new Integer(1004)));
        } else if ((subcategoryId.compareTo(Integer.valueOf(2)) == 0) || (subcategoryId.compareTo(Integer.valueOf(12)) == 0)) {
        	ouName = DirectoryObjectUtil.getOUNameFromDN(getValue(h, new Integer(2003)));
        } else if ((subcategoryId.compareTo(Integer.valueOf(3)) == 0) || (subcategoryId.compareTo(Integer.valueOf(13)) == 0)) {
        	ouName = DirectoryObjectUtil.getOUNameFromDN(getValue(h, new Integer(3020)));
        } else if ((subcategoryId.compareTo(Integer.valueOf(4)) == 0) || (subcategoryId.compareTo(Integer.valueOf(14)) == 0)) {
        	ouName = DirectoryObjectUtil.getOUNameFromDN(getValue(h, new Integer(10004)));
        }
        return ouName;
    }

    /**
     * Turns null and the placeholders "null" and "-" in any case into an empty string, so "NULL"
     * gives ""; the value is cast to String, so a non-String value throws ClassCastException.
     */
    public String getValue(java.util.Map h, Integer i) {
        String s = (String) h.get(i);
        if ((s == null) || (s.equalsIgnoreCase("null")) || (s.equalsIgnoreCase("-"))) {
            s = "";
        }
        return s;
    }
    /**
     * Collects attribute 17001 of each result, skipping results without it; run passes the list to
     * the manager lookup.
     */
    public ArrayList getObjectIdList(ArrayList details){
        ArrayList objectIds = new ArrayList();
        for(int i = 0; i < details.size(); i++){
            HashMap userDetails = (HashMap) details.get(i);
            if(userDetails.get(17001) != null){
            objectIds.add(userDetails.get(Integer.valueOf(17001)));
            }
        }
        return objectIds;
    }

    /**
     * Splits on commas and returns the first entry containing SMTP in upper case with its SMTP:
     * prefix removed; for "smtp:alias1,SMTP:main1" it returns "main1". A null input is caught
     * while splitting and gives an empty string, as does a list with no match.
     */
    public String getPrimaryEmailFromProxyAddresses(String proxyAddresses){
        ArrayList<String> proxyAddressList = new ArrayList();
        try{
            String[] mailList = proxyAddresses.split(",");
            for(int k=0;k<mailList.length;k++){
                proxyAddressList.add(mailList[k]);
            }
        }catch(Exception ex){
             ex.printStackTrace();
        }
        for(String currentEmail : proxyAddressList){
            if(currentEmail.contains("SMTP")){
                return currentEmail.replace("SMTP:","");
            }
        }
        return "";
    }

    @Override
    protected void checkAttributeList(ArrayList attributeList) {
    }

    @Override
    public void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception {

    }
    
    /**
     * Allows the group when no map exists or the domain has no entry; otherwise it is refused when
     * excluded or outside the included groups and OUs.
     */
    public boolean isAuthorizedGroup(String groupDN,String domainName){
    	if(domainVsincludeExcludeGroupOUMap!=null){
    		Hashtable includeExcludeGroupOUMap=(Hashtable)domainVsincludeExcludeGroupOUMap.get(domainName);
    		if(includeExcludeGroupOUMap !=null) {
    			 ArrayList groupIncludeList = (ArrayList)includeExcludeGroupOUMap.get("INCLUDED_GROUPOU");  //NO I18N
    		     ArrayList groupExcludeList = (ArrayList)includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU");  //NO I18N
				if (HelpdeskUtil.isExcludedGroup(groupDN, groupExcludeList) || !HelpdeskUtil.isAuthorizedGroup(groupDN, groupIncludeList)) {
					return false;
				}
    		}
    	}    	
    	return true;    	
    }
    
    /**
     * Finds the M365 account for this request by module: automations read
     * ADSMAutomation.M365_ACCOUNT_NAME, manual, self and REST requests read the manual request's
     * domain, and certifications read ADSMACCDetails.M365_ACCOUNT. Any other module adds no join
     * and leaves automationDomainName as it was. The tenant map is then rebuilt.
     */
    public void setO365OprerationValues(String moduleName) {
    	SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMRequests"));
		query.addSelectColumn(new Column(null, "*"));

		Criteria criteria = new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"), requestId, 0);
    	if(moduleName.equalsIgnoreCase("admp.auto.automation.heading.automation")) {		

			query.addJoin(new Join("ADSMRequests", "AutoRaisedToRequestMap", new String[] { "REQUEST_ID" }, new String[] { "REQUEST_ID" }, 1));
			query.addJoin(new Join("AutoRaisedToRequestMap", "ADSMAutoRequests", new String[] { "AUTO_RAISED_ID" }, new String[] { "AUTO_RAISED_ID" }, 1));
			query.addJoin(new Join("ADSMAutoRequests", "ADSMAutomation", new String[] { "AUTOMATION_ID" }, new String[] { "AUTOMATION_ID" }, 1));
			query.setCriteria(criteria);
			DataObject requestObject;
			try {
				requestObject = DataAccess.get(query);

				if (!requestObject.isEmpty()) {

					automationDomainName = (String) requestObject.getFirstValue("ADSMAutomation", "M365_ACCOUNT_NAME");
				}

			} catch (Exception e) {

				e.printStackTrace();
			}

    	}else if(moduleName.equalsIgnoreCase("admp.home.feature.heading.workflow")||moduleName.equalsIgnoreCase("admp.workflow.listrequest.request_mode.self_request")  || moduleName.equalsIgnoreCase("admp.workflow.listrequest.request_mode.rest_api_request")) {
    		query.addJoin(new Join("ADSMRequests", "ManualRaisedToRequestMap", new String[] { "REQUEST_ID" }, new String[] { "REQUEST_ID" }, 1));
    		query.addJoin(new Join("ManualRaisedToRequestMap", "ADSMManualRequests", new String[] { "MANUAL_REQ_ID" }, new String[] { "MANUAL_REQ_ID" }, 1));
    		query.setCriteria(criteria);
    		DataObject requestObject;
			try {
				requestObject = DataAccess.get(query);
				if (!requestObject.isEmpty()) {
					Row r = requestObject.getRow("ADSMManualRequests");
					String domain = (String) requestObject.getFirstValue("ADSMManualRequests", "DOMAIN_NAME");
					Hashtable<String, ArrayList> adVsM365Tenants = O365InfoCache.getInstance().getADVsM365Tenants();
					// When the AD domain has linked M365 accounts and adVsM365Tenant.conf names
					// one for it, that account is used if linked, else the first linked account:
					// with linked [A, B] and a file value C, A is chosen. Only the in-memory row
					// changes; nothing is written back.
					if (adVsM365Tenants.containsKey(domain)) {
						ArrayList<String> m365Accounts = O365InfoCache.getInstance().getADVsM365Tenants(domain);
						if (m365Accounts != null && !m365Accounts.isEmpty()) {

							Hashtable<String, String> data = FcLayoutBulkViewHandler.readFromFile("adVsM365Tenant.conf");
							if (data.get(domain) != null) {
								r.set("DOMAIN_NAME", m365Accounts.contains(data.get(domain)) ? data.get(domain) : m365Accounts.get(0));
							}
							requestObject.updateRow(r);
						}
					}
					automationDomainName = (String) requestObject.getFirstValue("ADSMManualRequests", "DOMAIN_NAME");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

    	}else if(moduleName.equalsIgnoreCase("admp.auto.acc.heading")) {
        	query.addJoin(new Join("ADSMRequests", "ADSMAccRequestHistory", new String[] { "REQUEST_ID" }, new String[] { "REQUEST_ID" }, 1));
	    	query.addJoin(new Join("ADSMAccRequestHistory", "ADSMACCDetails", new String[] { "CAMPAIGN_ID" }, new String[] { "CAMPAIGN_ID" }, 1));
	    	query.setCriteria(criteria);
			DataObject requestObject;
			try {
				requestObject = DataAccess.get(query);
				if(!requestObject.isEmpty()) {
				automationDomainName = (String)requestObject.getFirstValue("ADSMACCDetails", "M365_ACCOUNT");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
		
		setO365OprerationMapValues();
    	
    }
    
    /**
     * Outside automation the account comes from the first input's option labelled o365Account; for
     * automation it is read through the automation join. The tenant map is rebuilt either way.
     */
    public void setO365UserCreationValue(HashMap inputDetails) {
    	String moduleName =  (String) inputDetails.get("MODULE_NAME");
    	SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMRequests"));
		query.addSelectColumn(new Column(null, "*"));

		Criteria criteria = new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"), requestId, 0);
    	if(!moduleName.equalsIgnoreCase("admp.auto.automation.heading.automation")) {
    		ArrayList multipleInputs = (ArrayList) inputDetails.get("MultipleInputs");
			AdmpInput admpInput = (AdmpInput) multipleInputs.get(0);
			ArrayList<FcOption> multipleInput = admpInput.getMultipleInput();
			Iterator iterator = multipleInput.iterator();
			while (iterator.hasNext()) {
				FcOption fcOption = (FcOption) iterator.next();
				if(fcOption.getLabel().equals("o365Account")) {
					automationDomainName = fcOption.getValue();
					break;
				}
			}	    		
    	}else {
    	query.addJoin(new Join("ADSMRequests", "AutoRaisedToRequestMap", new String[] { "REQUEST_ID" }, new String[] { "REQUEST_ID" }, 1));
		query.addJoin(new Join("AutoRaisedToRequestMap", "ADSMAutoRequests", new String[] { "AUTO_RAISED_ID" }, new String[] { "AUTO_RAISED_ID" }, 1));
		query.addJoin(new Join("ADSMAutoRequests", "ADSMAutomation", new String[] { "AUTOMATION_ID" }, new String[] { "AUTOMATION_ID" }, 1));
		query.setCriteria(criteria);
		DataObject requestObject;
		try {
			requestObject = DataAccess.get(query);
			if(!requestObject.isEmpty()) {
			automationDomainName = (String)requestObject.getFirstValue("ADSMAutomation", "M365_ACCOUNT_NAME");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
    	}
        setO365OprerationMapValues();

    }
    
    /**
     * Creates a fresh map only when an account name is known, then fills it from the first
     * matching ADSMWAADDomainConfiguration row. On an exception the new map stays partly filled or
     * empty, and run then skips the manager lookup because tenantId is missing.
     */
    public void setO365OprerationMapValues() {
    	if (automationDomainName != null) {
			O365OprerationMap = new Hashtable();

			String tenantId = "";
			String tenantPwd = "";
			HashMap immutableIdProps = new HashMap();
			Boolean isDirSync = false;
			Boolean processLogicalJoin = false;
			ArrayList attributePropsList = new ArrayList();

			try {
				DataObject waadDO = CommonUtil.getPersistence().get("ADSMWAADDomainConfiguration", new Criteria(Column.getColumn("ADSMWAADDomainConfiguration", "O365_TENANT"), automationDomainName, 0));

				Iterator it2 = waadDO.getRows("ADSMWAADDomainConfiguration");
				Row r2 = (Row) it2.next();
				tenantId = (String) r2.get("O365_TENANT");
				tenantPwd = (String) r2.get("WAAD_TENANT_PASSWD");
				Long waadDomainId = Long.parseLong(String.valueOf(r2.get("WAAD_DOMAIN_ID")));

				immutableIdProps = O365MgmtHandlerUtil.getImmutableIdDetails(waadDomainId, "user");
				isDirSync = (Boolean) r2.get("IS_DIR_SYNC_ENABLED");
				processLogicalJoin = false;

				// Gathers the distinct LDAP names of the report attributes in category 46 for the
				// o365user tables.
				ArrayList tableNames = ReportAttributeHandler.getInstance().getTableNames(Integer.valueOf(46), "o365user");
				for (int i = 0; i < tableNames.size(); i++) {
					ArrayList l = ReportAttributeHandler.getInstance().getAttributes((String) tableNames.get(i), Integer.valueOf(46));
					for (int j = 0; j < l.size(); j++) {
						Properties p = (Properties) l.get(j);

						if (!attributePropsList.contains(p.get("ATTRIB_LDAP_NAME"))) {
							attributePropsList.add(p.get("ATTRIB_LDAP_NAME"));
						}
					}
				}

				// Without directory sync the immutable-id attributes are dropped, and a logical
				// join is processed when a WAAD attribute name is configured for the immutable id.
				if (!isDirSync) {
					attributePropsList.remove("ImmutableId");
					attributePropsList.remove("DecodedImmutableId");
					if (((String) immutableIdProps.get("WAAD_ATTRIB_NAME")) != null) {
						processLogicalJoin = true;
					}
				}
				O365OprerationMap.put("processLogicalJoin", processLogicalJoin);
				O365OprerationMap.put("isDirSync", isDirSync);
				O365OprerationMap.put("immutableIdProps", immutableIdProps);
				O365OprerationMap.put("attributePropsList", attributePropsList);
				O365OprerationMap.put("tenantId", tenantId);
				O365OprerationMap.put("waadDomainId", waadDomainId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }
    
    /**
     * Adds one Properties per group the searched object belongs to, with keys distinguishedName,
     * objectSID, cn and domainName, the keys processRemoveGroupList reads. Outside automation
     * execution the lookup runs as the admin login with no auth object, so delegation does not
     * filter the groups; dataLevel 1 limits the scope to the forest. Empty results add nothing and
     * errors are logged.
     */
    public void getExistingMemberOf(ArrayList groupList,String domainName,Long loginId,String searchStr,int dataLevel) {
    	
    	try {
			ADMPAuthObject authObject1 = authObject;
			if(!isAutoExecution) {
				loginId=CommonUtil.ADMIN_LOGIN_ID;
				authObject1 = null;
			}
			String scope = "cross-forest";
			if(dataLevel == 1) {
				scope = "forest";
			}
			ArrayList<String> ldapNameArray = new ArrayList<String>();
			ldapNameArray.add("memberOf");
			ArrayList<Properties> domainList=DomainUtil.getTrustedDomainList(domainName, loginId,dataLevel);
			Properties valuesProp = ADHandler.getObjectPropertiesWithMemberOfDN(domainName, loginId, searchStr, ldapNameArray, true,domainList);
			if(valuesProp == null) {
				return;
			}
		    ArrayList groupDNList = (ArrayList) valuesProp.get("memberOf");
		    if(groupDNList == null || groupDNList.isEmpty()) {
		    	return;
		    }
		    Hashtable groupProps = GroupHandler.getGroupsPropFromDN(domainName,loginId,groupDNList,AutomationConstants.MGMT_AUTOMATION_ACTION_ID,authObject1,scope);
		    Iterator itr = groupProps.keySet().iterator();
		    while(itr.hasNext()) {
		    	String key = (String)itr.next();
		    	Properties props = (Properties)groupProps.get(key); 
		    	String dn = props.getProperty("DISTINGUISHED_NAME");
		    	String sid = props.getProperty("SID_STRING");
		    	Properties temp = new Properties();
		    	temp.put("distinguishedName", dn);
		    	temp.put("objectSID", sid);
		    	temp.put("cn", props.getProperty("GROUP_NAME"));
		    	temp.put("domainName", props.getProperty("DOMAIN_NAME"));
		    	groupList.add(temp);
		    	
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
	
    }
    
	/**
	 * Stamps the first audit row of the execution with the profile id and module and saves it; an
	 * unknown execution id changes nothing.
	 */
	public void updateOrchAudit(Long uniqueId, Long executionId, String module) {

		try {

			DataObject dataObject = CommonUtil.getPersistence().get("ADSMOrchestrationExecutionAudit",
					new Criteria(Column.getColumn("ADSMOrchestrationExecutionAudit", "EXECUTION_ID"), executionId, 0));
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getRow("ADSMOrchestrationExecutionAudit");
				row.set("PROFILE_ID", uniqueId);
				row.set("MODULE", module);

				dataObject.updateRow(row);
				DataAccess.update(dataObject);

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Looks up the audit row whose AUDIT_ID equals the executionId field and stamps it with the
	 * result row's id and module WORKFLOW.
	 */
	public void updateWebhookAudit(Long uniqueId) {

		try {

			DataObject dataObject = CommonUtil.getPersistence().get("ADSMOrchestrationExecutionAudit",
					new Criteria(Column.getColumn("ADSMOrchestrationExecutionAudit", "AUDIT_ID"), executionId, 0));
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getRow("ADSMOrchestrationExecutionAudit");
				row.set("PROFILE_ID", uniqueId);
				row.set("MODULE", "WORKFLOW");

				dataObject.updateRow(row);
				DataAccess.update(dataObject);

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Resolves SIDs to group properties, then reuses addToGroupSidList as output: it is cleared
	 * and refilled with same-domain SIDs, whose DNs go to groupList. Groups already in
	 * existingList are skipped. Other-domain groups with bit 0 of GROUPTYPE clear are queued per
	 * domain, those with it set are dropped. New same-domain G1, other-domain G2 with the bit
	 * clear, other-domain G3 with it set and existing G4 give a count of 2.
	 */
	public int processAddGroupList(Hashtable<String, ArrayList<Properties>> addToOtherDomainGroups, ArrayList addToGroupSidList, ArrayList groupList, String domainName,ArrayList existingList) {

		int count=0;
		try {
			Hashtable<String, Properties> groupProps = GroupHandler.getGroupPropsFromSid(addToGroupSidList);
			addToGroupSidList.clear();
			Iterator<String> itr = groupProps.keySet().iterator();
			while (itr.hasNext()) {
				String key = itr.next();
				Properties props = groupProps.get(key);
				String groupDomain = props.getProperty("DOMAIN_NAME");
				String groupDN = props.getProperty("DISTINGUISHED_NAME");
				String groupSid = props.getProperty("SID_STRING");
				int groupType = Integer.parseInt(props.getProperty("GROUPTYPE"));
				if(existingList.contains(groupDN)) {
					continue;
				}
				count++;
				if (!domainName.equalsIgnoreCase(groupDomain)) {
					if((groupType & 1) != 1) {
						ArrayList<Properties> tempList = addToOtherDomainGroups.get(groupDomain);
						if (tempList == null) {
							tempList = new ArrayList<Properties>();
							addToOtherDomainGroups.put(groupDomain, tempList);
						}
						tempList.add(props);
					}else {
						count--;
					}
					
				} else {
					groupList.add(groupDN);
					addToGroupSidList.add(groupSid);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * Counts groups the requester may remove and queues those whose SID the object already holds:
	 * same-domain groups go to the SID and name lists, others by DN per domain. Modes 0, 3 and
	 * access certification check requester OU lists; other modes allow all when automation
	 * execution is off, else use per-domain delegation maps or the group-authorization map.
	 * totalCount includes authorized groups the object is not a member of.
	 */
	public int processRemoveGroupList(ArrayList grouplistProps, ArrayList removeFromGroupSidList, ArrayList removeFromGroupNameList, Long requestMode, ArrayList ouList, ArrayList existingMemberOfSidsList,Hashtable<String, ArrayList<String>> removeOtherDomainGroups) {
		int totalCount = 0;
		try {
			Hashtable<String, ArrayList> cachedOUList=new Hashtable<String, ArrayList>();
			Hashtable<String, Hashtable>cachedOUExclInclMap=new Hashtable<String, Hashtable>();
			for (int index = 0; index < grouplistProps.size(); index++) {
				Properties props = (Properties)grouplistProps.get(index);
				if(props != null) {
					String dnObject = props.getProperty("distinguishedName");
					String groupDomain = props.getProperty("domainName");
					
	
					boolean isAuthorized = false;
					if (!requestMode.equals(AutomationConstants.REQUEST_MANUAL_MODE) && !requestMode.equals(AutomationConstants.REQUEST_REST_API_MODE) && !requestMode.equals(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE)) {
						if(!AutomationUtil.isAutomationExecutionEnabled(requestId)) {
							isAuthorized = true;
						}else if(isOUBasedDelegation) {
							if(domainName.equalsIgnoreCase(groupDomain)) {
								isAuthorized = HelpdeskUtil.isAuthorizedGroup(groupIncludeList,groupExcludeList,ouAndExcludeMap,loginId,dnObject);
							}
							else {
								HashMap tempOUExclMap = null;
								Hashtable tempIncExOUMap = null;
								Hashtable tempHash = new Hashtable();
								// Delegation maps for a foreign domain are loaded once and cached
								// for the rest of the list.
								if(!cachedOUExclInclMap.containsKey(groupDomain)) {
									tempOUExclMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(groupDomain,AutomationConstants.MGMT_AUTOMATION_ACTION_ID, authObject);
									tempIncExOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId,groupDomain,AutomationConstants.MGMT_AUTOMATION_ACTION_ID,true , authObject);
									tempHash.put("ouExclMap", tempOUExclMap);
									tempHash.put("tempIncExOUMap", tempIncExOUMap);
									cachedOUExclInclMap.put(groupDomain, tempHash);
								}
								tempHash = cachedOUExclInclMap.get(groupDomain);
								tempOUExclMap = (HashMap)tempHash.get("ouExclMap");
								tempIncExOUMap = (Hashtable)tempHash.get("tempIncExOUMap");
								isAuthorized = HelpdeskUtil.isAuthorizedGroup((ArrayList)tempIncExOUMap.get("INCLUDED_GROUPOU"), (ArrayList)tempIncExOUMap.get("EXCLUDED_GROUPOU"), tempOUExclMap, loginId, dnObject);
							}
		                }
						else {
		                	isAuthorized = isAuthorizedGroup(dnObject,groupDomain);
		                }
					} else {
						if (domainName.equalsIgnoreCase(groupDomain)) {
							isAuthorized = HelpdeskUtil.isAuthorizedGroup(dnObject, ouList);
						} else {
							ArrayList tempOUList = cachedOUList.get(groupDomain);
							// For a foreign domain the requester and mode are re-read from the
							// request, and the OU list is cached only for modes 0 and 3.
							if (tempOUList == null && requestId!= null) {
								Properties requesterProps = WFRequesterUtil.getRequestProps(requestId);
								requestMode = (Long) requesterProps.get("REQUEST_MODE");
								Long requesterId = (Long) requesterProps.get("REQUESTER_ID");
								if (requestMode.equals(AutomationConstants.REQUEST_MANUAL_MODE) || requestMode.equals(AutomationConstants.REQUEST_REST_API_MODE)) {
									tempOUList = WFRequesterUtil.getOUListDN(groupDomain, requesterId);
									cachedOUList.put(groupDomain, tempOUList);
								}
							}
							
							isAuthorized = HelpdeskUtil.isAuthorizedGroup(dnObject, tempOUList);
						}
					}
					if (isAuthorized) {
						totalCount++;
						String grpSID = props.getProperty("objectSID");
						if(existingMemberOfSidsList.contains(grpSID)) {
							if(domainName.equalsIgnoreCase(groupDomain)) {
								removeFromGroupSidList.add(grpSID);
								removeFromGroupNameList.add(props.getProperty("cn"));
							}else {
							   ArrayList<String> tempList = removeOtherDomainGroups.get(groupDomain);
							   if (tempList == null) {
									tempList = new ArrayList<String>();
									removeOtherDomainGroups.put(groupDomain, tempList);
								}
							   tempList.add(dnObject);
							}
								 			
						}
					}
					
				}
	
			}
		} catch (Exception e) {
			e.printStackTrace();
			
		}
		return totalCount;

	}
	
	/**
	 * Same as the full form with no revert action.
	 */
	protected void processDelayTasks(ArrayList grpList,ArrayList toBeRemovedGroupList,Hashtable<String, ArrayList<Properties>> otherDomainGrpList,Hashtable<String, ArrayList<String>> crossDomainRemoveList,String objGuid,String objDN) {
		processDelayTasks(grpList,toBeRemovedGroupList,otherDomainGrpList,crossDomainRemoveList,objGuid,objDN,Boolean.FALSE);
	}
	
	/**
	 * Rebuilds delayedTaskDO on each call. A TASK_ID 1 queue row is added when either same-domain
	 * list holds more than 10000 DNs, and a TASK_ID 2 row when either cross-domain map is
	 * non-empty. Every DN moved into a task is removed from the caller's list or map, so the
	 * caller handles only what is left inline: 10001 groups to add all move to the task, 10000
	 * stay inline.
	 */
	protected void processDelayTasks(ArrayList grpList,ArrayList toBeRemovedGroupList,Hashtable<String, ArrayList<Properties>> otherDomainGrpList,Hashtable<String, ArrayList<String>> crossDomainRemoveList,String objGuid,String objDN,boolean hasRevertAction) {
		try {
			delayedTaskDO = CommonUtil.getPersistence().constructDataObject();
			String actionName = getActionName();
			String sourceAction = getSourceAction();
			if (toBeRemovedGroupList.size() > 10000 || grpList.size() > 10000) {
				Row r = new Row("ADSMBackgroundTaskQueue");
				r.set("LOGIN_ID", loginId);
				r.set("SOURCE_ACTION", sourceAction);
				r.set("ACTION_NAME", actionName);
				r.set("DOMAIN_NAME", domainName);
				r.set("TASK_ID", 1);
				delayedTaskDO.addRow(r);
				// Generated values are filled right after each parent row is added so its id is
				// available to the input rows that reference it.
				DataAccess.fillGeneratedValues(delayedTaskDO);
				Long delayedTaskId = (Long) r.get("TASK_QUEUE_ID");
				fillDelayedTaskInputDetails(delayedTaskId,objGuid,objDN);
				if (!grpList.isEmpty()) {
					if (hasRevertAction) {
						r = new Row("BackgroundTaskInputDetails");
						r.set("TASK_QUEUE_ID", delayedTaskId);
						r.set("ATTRIB_NAME", "HAS_SUCCESSIVE_TASK");
						r.set("VALUE", "true");
						delayedTaskDO.addRow(r);
						r = new Row("BackgroundTaskInputDetails");
						r.set("TASK_QUEUE_ID", delayedTaskId);
						r.set("ATTRIB_NAME", "REQUEST_ID");
						r.set("VALUE", requestId.toString());
						delayedTaskDO.addRow(r);
					}
					r = new Row("BackgroundTaskInputDetails");
					r.set("TASK_QUEUE_ID", delayedTaskId);
					r.set("ATTRIB_NAME", "ADD_GROUPS");
					r.set("VALUE", "");
					r.set("IS_MULTIPLE_VALUE", true);
					delayedTaskDO.addRow(r);
					DataAccess.fillGeneratedValues(delayedTaskDO);
					Long taskInputId = (Long) r.get("TASK_INPUT_ID");
					// Iterates a clone because removing from grpList while iterating it directly
					// would throw ConcurrentModificationException.
					ArrayList tempList = (ArrayList) grpList.clone();
					for(Object obj: tempList) {
						String dn = (String) obj;
						r = new Row("BackgroundTaskMultiInputDetails");
						r.set("TASK_INPUT_ID", taskInputId);
						r.set("VALUE", dn);
						grpList.remove(dn);
						delayedTaskDO.addRow(r);
					}
				}
				if (!toBeRemovedGroupList.isEmpty()) {
					r = new Row("BackgroundTaskInputDetails");
					r.set("TASK_QUEUE_ID", delayedTaskId);
					r.set("ATTRIB_NAME", "REMOVE_GROUPS");
					r.set("VALUE", toBeRemovedGroupList.size());
					r.set("IS_MULTIPLE_VALUE", true);
					delayedTaskDO.addRow(r);
					DataAccess.fillGeneratedValues(delayedTaskDO);
					Long taskInputId = (Long) r.get("TASK_INPUT_ID");
					ArrayList tempList = (ArrayList) toBeRemovedGroupList.clone();
					for(Object obj: tempList) {
						String dn = (String) obj;
						r = new Row("BackgroundTaskMultiInputDetails");
						r.set("TASK_INPUT_ID", taskInputId);
						r.set("VALUE", dn);
						toBeRemovedGroupList.remove(dn);
						delayedTaskDO.addRow(r);
					}
				}

			}
			if(!otherDomainGrpList.isEmpty() || !crossDomainRemoveList.isEmpty()) {
				Row r = new Row("ADSMBackgroundTaskQueue");
				r.set("LOGIN_ID", loginId);
				r.set("SOURCE_ACTION", sourceAction);
				r.set("ACTION_NAME", actionName);
				r.set("DOMAIN_NAME", domainName);
				r.set("TASK_ID", 2);
				delayedTaskDO.addRow(r);
				DataAccess.fillGeneratedValues(delayedTaskDO);
				Long delayedTaskId = (Long) r.get("TASK_QUEUE_ID");
				fillDelayedTaskInputDetails(delayedTaskId,objGuid,objDN);
				if(!otherDomainGrpList.isEmpty()) {
					if (hasRevertAction) {
						r = new Row("BackgroundTaskInputDetails");
						r.set("TASK_QUEUE_ID", delayedTaskId);
						r.set("ATTRIB_NAME", "HAS_SUCCESSIVE_TASK");
						r.set("VALUE", "true");
						delayedTaskDO.addRow(r);
					}
					r = new Row("BackgroundTaskInputDetails");
					r.set("TASK_QUEUE_ID", delayedTaskId);
					r.set("ATTRIB_NAME", "ADD_GROUPS");
					r.set("VALUE", otherDomainGrpList.size());
					r.set("IS_MULTIPLE_VALUE", true);
					delayedTaskDO.addRow(r);
					DataAccess.fillGeneratedValues(delayedTaskDO);
					Long taskInputId = (Long) r.get("TASK_INPUT_ID");
					
					ArrayList<String> addDomains = new ArrayList<String>();
					Enumeration<String> k = otherDomainGrpList.keys();
					while (k.hasMoreElements()) {
						String domName = k.nextElement();
						if(!addDomains.contains(domName)) {
							addDomains.add(domName);
						}
						ArrayList<Properties> propList = otherDomainGrpList.get(domName);
						for (Properties prop : propList) {
							String dn = prop.getProperty("DISTINGUISHED_NAME");
							r = new Row("BackgroundTaskMultiInputDetails");
							r.set("TASK_INPUT_ID", taskInputId);
							r.set("VALUE", dn);
							delayedTaskDO.addRow(r);
						}
					}
					r = new Row("BackgroundTaskInputDetails");
					r.set("TASK_QUEUE_ID", delayedTaskId);
					r.set("ATTRIB_NAME", "ADD_DOMAINS");
					String domainStr = addDomains.toString();
					// The list's toString gives "[d1, d2]"; dropping the brackets stores "d1, d2".
					r.set("VALUE", domainStr.substring(1,domainStr.length()-1));
					r.set("IS_MULTIPLE_VALUE", false);
					delayedTaskDO.addRow(r);
					otherDomainGrpList.clear();
				}
				
				if (!crossDomainRemoveList.isEmpty()) {
					r = new Row("BackgroundTaskInputDetails");
					r.set("TASK_QUEUE_ID", delayedTaskId);
					r.set("ATTRIB_NAME", "REMOVE_GROUPS");
					r.set("VALUE", crossDomainRemoveList.size());
					r.set("IS_MULTIPLE_VALUE", true);
					delayedTaskDO.addRow(r);
					DataAccess.fillGeneratedValues(delayedTaskDO);
					Long taskInputId = (Long) r.get("TASK_INPUT_ID");
					
					ArrayList<String> removeDomains = new ArrayList<String>();					
					Enumeration<String> k = crossDomainRemoveList.keys();
					while (k.hasMoreElements()) {
						String domName = k.nextElement();
						if(!removeDomains.contains(domName)) {
							removeDomains.add(domName);
						}
						ArrayList<String> tempList = crossDomainRemoveList.get(domName);
						for (String grpDN : tempList) {
							r = new Row("BackgroundTaskMultiInputDetails");
							r.set("TASK_INPUT_ID", taskInputId);
							r.set("VALUE", grpDN);
							delayedTaskDO.addRow(r);
						}
					}
					r = new Row("BackgroundTaskInputDetails");
					r.set("TASK_QUEUE_ID", delayedTaskId);
					r.set("ATTRIB_NAME", "REMOVE_DOMAINS");
					String domainStr = removeDomains.toString();
					r.set("VALUE", domainStr.substring(1,domainStr.length()-1));
					r.set("IS_MULTIPLE_VALUE", false);
					delayedTaskDO.addRow(r);
					crossDomainRemoveList.clear();
				}
				
				// The cross-domain task always records the request id; the large-list task records
				// it only with a revert action and additions.
				r = new Row("BackgroundTaskInputDetails");
				r.set("TASK_QUEUE_ID", delayedTaskId);
				r.set("ATTRIB_NAME", "REQUEST_ID");
				r.set("VALUE", requestId.toString());
				delayedTaskDO.addRow(r);

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Mode 1 requests are labelled automation tasks, all others workflow tasks.
	 */
	protected String getSourceAction() {
		String sourceAction = "admp.mgmt.delayed_task.wf_task";
		Long requestMode = WorkFlowUtil.getWorkFlowType(requestId);
		if (requestMode.equals(AutomationConstants.REQUEST_ROBO_MODE)) {
			sourceAction = "admp.mgmt.delayed_task.automation_task";
		}
		return sourceAction;
	}
	
	/**
	 * Adds the DN and GUID input rows that are present and an OBJECT_NAME row, named from the DN
	 * when given, else looked up from the GUID in the inherited domain, else empty; REPORT_ID is
	 * added last. All rows go into delayedTaskDO, so processDelayTasks must have created it.
	 */
	protected void fillDelayedTaskInputDetails(Long delayedTaskId,String objGuid,String objectDN) throws Exception {
		String objectName = "";
		Row r = new Row("BackgroundTaskInputDetails");
		if (objectDN != null && !objectDN.isEmpty()) {
			objectName = StrUtil.getNameFromDN(objectDN);
			r.set("TASK_QUEUE_ID", delayedTaskId);
			r.set("ATTRIB_NAME", "distinguishedName");
			r.set("VALUE", objectDN);
			delayedTaskDO.addRow(r);
		}
		if (objGuid != null && !objGuid.isEmpty()) {
			if (objectName.isEmpty()) {
				objectName = CommonUtil.getNameFromID(objGuid, domainName,  Boolean.FALSE);
			}
			r = new Row("BackgroundTaskInputDetails");
			r.set("TASK_QUEUE_ID", delayedTaskId);
			r.set("ATTRIB_NAME", "objectGUID");
			r.set("VALUE", objGuid);
			delayedTaskDO.addRow(r);
		}

		r = new Row("BackgroundTaskInputDetails");
		r.set("TASK_QUEUE_ID", delayedTaskId);
		r.set("ATTRIB_NAME", "OBJECT_NAME");
		r.set("VALUE", objectName);
		delayedTaskDO.addRow(r);
		DelayedTaskUtil.addInputrow(delayedTaskDO, delayedTaskId, "REPORT_ID", reportId.toString());
	}
	
	/**
	 * Stamps every queue row with the object id and current time, wraps the whole DataObject in
	 * one MemberOfTask and queues it, returning a list with that task's id. With no pending rows
	 * it returns an empty list.
	 */
	protected ArrayList<Long> addDelayedTasks(Long object_id) {
		ArrayList<Long> taskList = new ArrayList<Long>();
		try {
			if (delayedTaskDO != null && !delayedTaskDO.isEmpty()) {
					Iterator itr = delayedTaskDO.getRows("ADSMBackgroundTaskQueue");
					while (itr.hasNext()) {
						Row r = (Row) itr.next();
						r.set("OBJECT_ID", object_id);
						r.set("QUEUED_TIME", System.currentTimeMillis());
					}
					DelayedTask task = new MemberOfTask(delayedTaskDO);
					BGTaskUtil.addToQueue(task);
					Long delayedTaskId = task.getDelayedTaskId();
					if (!taskList.contains(delayedTaskId)) {
						taskList.add(delayedTaskId);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		return taskList;
	}
}
