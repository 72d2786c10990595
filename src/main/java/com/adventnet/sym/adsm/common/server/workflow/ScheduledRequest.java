/*
 * Holds the settings of one scheduled automation, read from the persistence tables, together with
 * state gathered while a run executes. One constructor reads ADSMScheduledRequests through init
 * and setRoboSummary. The other reads ADSMAutomation, plus its request-action or policy mapping,
 * through setAutomationSummary. Each then loads the action details, the included and excluded
 * containers, and the report mappings for schedulerId. During a run, callers record error codes,
 * per-code values, GUID timings, CSV properties and audit properties here. updateErrorCode then
 * writes the collected errors to ADSMAutoRequestStatus and ADSMAutoRequestStatusErrorDetails in a
 * single add.
 */
package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.automation.AutoRequestInterface;
import com.adventnet.sym.adsm.common.server.automation.AutomationPolicy;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.ScheduledMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduledRequest implements AutoRequestInterface {
    /**
     * Key of the automation row. Every loader method uses it as its filter value, so it must be
     * set before any loading starts.
     */
    private Long automationId = 0l;
    private Long dataSourceHistoryId = 0l;

    public Long getAutomationId () {
        return this.automationId;
    }

    public Long getDataSourceHistoryId () {
        return this.dataSourceHistoryId;
    }

    public void setDataSourceHistoryId (Long dataSourceHistoryId) {
        this.dataSourceHistoryId = dataSourceHistoryId;
    }

    public void setAutomationId (Long automationId) {
        this.automationId = automationId;
    }

    /**
     * Stays 0 unless the three-argument constructor sets it, or init copies automationId into it.
     * setReportDetails and isCreateTask both read it.
     */
    private Long schedulerId = 0l;
    private String automationName = "";
    private Long createdBy = 0l;
    private String csvFileLocation = "";
    /**
     * Starts as "csv". setPolicyBasedAutomationDetails may replace it from the policy inputs, or
     * set it back to "csv" when a CSV location exists.
     */
    private String dataSourceType = "csv";
    private Long configID = 0L;
    private Long integAdvncCriteriaId = 0L;
    private Long layoutId = 0L;
    private String description = "";
    private String subject = "";
    private String domainName = "";
    private boolean isAutoExecution = false;
    private Integer excludeObjectsAutomationCount = 0;
    private boolean isPolicyBasedAutomation = false;
    private boolean isMultipleInput = false;
    private ArrayList containerList = new ArrayList();
    private ArrayList reportIDS = new ArrayList();
    private ArrayList policyRequestActionIDS = new ArrayList();
    private Integer category = 1;
    private String timeSummary = "";
    private boolean isAppendedData_csv = true;
    private Long automationDataSyncOption = 0L;
    /**
     * Defaults to -1. isCreateTask compares this value with ADSMReqMonitorTask.CREATION_TIME.
     */
    private Long initialTimeForRegenerateReport = -1l;
    private boolean isNotificationEnabled = false;
    private String integSyncType = AutomationConstants.GET_RETRIEVED;
    private ArrayList<HashMap> actionDetailsList = new ArrayList<>();
    private Long requestAction = 0L;
    private Long requestActionDetailsId = 0L;

    private Integer subCategory = 0;
    private String m365Account = "";
    private Boolean isAllOUSelected = true;
    private Long mgmtPolicyId = null;
    private String mgmtPolicyName = "DefaultPolicyName";
    private AutomationPolicy mgmtPolicy = null;
    private Long autoRequestId = null;
    private ArrayList objectIdList = null;
    private ArrayList guidList = null;
    /**
     * A Hashtable refuses null keys and values, which is why putGuidVsTimeMap drops null
     * arguments.
     */
    private Map<String, Long> guidVsTimeMap = new Hashtable<>();
    private Long userCreationId = null;
    /**
     * Holds Integer codes in the order they were added. updateErrorCode writes one status row for
     * each entry, duplicates included.
     */
    private ArrayList errorCodeList = new ArrayList();
    /**
     * Keyed by the error code's decimal string, for example "12", because updateErrorCode looks
     * entries up with String.valueOf of each code.
     */
    private HashMap<String, HashMap> errorCodeValues = new HashMap<>();
    private JSONObject objectsErrorDetailJSON = null;

    public Long getUserCreationId() {
        return userCreationId;
    }

    public void setUserCreationId(Long userCreationId) {
        this.userCreationId = userCreationId;
    }

    public AdventNetResourceBundle rb = null;
    public Long starttime;
    private ArrayList exclContainerList;
    private Boolean isExclChildOU = false;
    private Boolean customScheduler = false;
    /**
     * Maps an external unique id to its error message. It is written out only when a
     * CSV_ERROR_OCCURRED or DUPLICATE_HEADERS code is present.
     */
    private JSONObject errorsummary = new JSONObject();
    private Boolean isDataImported = Boolean.FALSE;
    private Boolean isCSVDirectory = Boolean.FALSE;
    /**
     * Read through getCSVProps, which returns null for a key that was never set.
     */
    private HashMap<String, Object> csvProps = new HashMap();
    private Map<Long, Properties> auditPropMap = new HashMap<>();
    public String currentProcessingFileName = null;
    public Hashtable modifyAttributeNameList =new Hashtable();
    private ADMPAuthObject authObject = null;
    public DataObject getUnMappedADObj() {
		return unMappedADObj;
	}

	public void setUnMappedADObj(DataObject unMappedADObj) {
		this.unMappedADObj = unMappedADObj;
	}
private DataObject unMappedADObj = null;
    public ScheduledRequest(){

    }
    /**
     * Loads from ADSMScheduledRequests by automationId. schedulerId is set to roboId when details
     * are loaded, and otherwise keeps its default of 0.
     */
    public ScheduledRequest(Long roboId, Boolean isDetailed) {
        // automationId has to be assigned before init, because setRoboSummary and the detail
        // loaders all filter on it.
        automationId = roboId;
        init(isDetailed);
        starttime = System.currentTimeMillis();
        // Runs after init so that createdBy comes from the loaded row. If no row was found,
        // createdBy is still 0 when it is passed to ADMPAuthObject.
        if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))) {
            authObject = new ADMPAuthObject(createdBy);
        }
    }

    /**
     * Loads from ADSMAutomation instead of ADSMScheduledRequests. Containers and reports are
     * looked up by the schId passed in, not by the automation id.
     */
    public ScheduledRequest(Long scheduledAutomationId, Long schId, AdventNetResourceBundle rb) {
        this.automationId = scheduledAutomationId;
        this.schedulerId = schId;
        // rb has to be set before setAutomationSummary, which builds an AutomationPolicy with it,
        // and before setReportDetails, which hands it to each ReportFilterConfig.
        this.rb = rb;
        this.starttime = System.currentTimeMillis();
        // Runs before setReportDetails because that method reads subCategory, which is filled from
        // OBJECT_TYPE here.
        setAutomationSummary();
        actionDetailsList = ScheduledMgmtUtil.getMgmtAutomationActionDetails(this.automationId);
        containerList = SchedulerUtil.getSchedulerContainers(this.schedulerId);
        exclContainerList = SchedulerUtil.getSchedulerExcludedContainers(this.schedulerId);
        isExclChildOU = SchedulerUtil.getSchedulerExcludeChildContainers(this.schedulerId);
        setReportDetails();
        // Unlike the other constructor, no auth object is built when createdBy is still 0 after
        // loading.
        if (!createdBy.equals(0L) && Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))) {
            authObject = new ADMPAuthObject(createdBy);
        }
    }

    public ADMPAuthObject getAuthObject() {
        return authObject;
    }

    public Long getSchedulerId() {
        return schedulerId;
    }

    public boolean isPolicyBasedAutomation() {
        return isPolicyBasedAutomation;
    }

    /**
     * Only the first entry of actionDetailsList is read. Each input except
     * AUTO_REQACTION_DETAILS_ID is stored by its name, and an empty map is returned when there are
     * no details.
     */
    public HashMap getActionInputs() {
        HashMap actionInputs = new HashMap();

        if (!actionDetailsList.isEmpty()) {
            HashMap actionDetails = actionDetailsList.get(0);
            // The first detail map must contain an ArrayList of AdmpInput under "MultipleInputs".
            ArrayList actionInputList = (ArrayList)actionDetails.get("MultipleInputs");

            for (int i = 0; i < actionInputList.size(); i++) {
                AdmpInput admpInput = (AdmpInput)actionInputList.get(i);
                String variable = admpInput.getName();
                String value = admpInput.getValue();
                if((!variable.equals("AUTO_REQACTION_DETAILS_ID"))){
                // This overwrites the isMultipleInput field, so after the loop it reflects the
                // last input that was not skipped.
                isMultipleInput = admpInput.getIsMultiple();
                if (isMultipleInput) {
                    ArrayList<FcOption> inputList = admpInput.getMultipleInput();
                    // Every multi-valued input writes to the same key. With two of them, the
                    // second one's option list replaces the first.
                    actionInputs.put("multiInputValuesList", inputList);
                    
                } else {
                    actionInputs.put(variable, value);
                   
                }}
            }
        }
        return actionInputs;
    }

    public boolean isMultipleInput() {
        return this.isMultipleInput;
    }

    /**
     * Any exception is printed and swallowed, so fields that had not been reached keep their
     * defaults.
     */
    private void init(Boolean isDetailed) {
        try {
        	setRoboSummary();
        	// The summary is always loaded. Actions, containers and reports are loaded only when
        	// details are requested and at least one action detail exists.
        	if(isDetailed){
	            actionDetailsList = ScheduledMgmtUtil.getMgmtAutomationActionDetails(this.automationId);
	            if(!actionDetailsList.isEmpty()){
	            	HashMap actionDetails = actionDetailsList.get(0);
	          	   	category = (Integer)actionDetails.get("category");
	          	   	subCategory = (Integer)actionDetails.get("subCategory");
	            	requestAction = (Long)actionDetails.get("RequestAction");
	                containerList = SchedulerUtil.getSchedulerContainers(this.automationId);
	                // In this path the scheduler shares the automation's id. Containers are
	                // fetched with automationId, and the exclusion lookups and setReportDetails
	                // then read schedulerId.
	                schedulerId = this.automationId;
	                exclContainerList = SchedulerUtil.getSchedulerExcludedContainers(this.schedulerId);
	                isExclChildOU = SchedulerUtil.getSchedulerExcludeChildContainers(this.schedulerId);
	                setReportDetails();
	            }
        	}
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the first ADSMScheduledRequests row whose SCHEDULE_ID matches automationId. If there
     * is no match, the fields keep their defaults.
     */
    private void setRoboSummary() {
        try {
            Column col = Column.getColumn("ADSMScheduledRequests", "SCHEDULE_ID");
            Criteria crit = new Criteria(col, this.automationId, 0);
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMScheduledRequests", crit);
            if (!dataObj.isEmpty()) {
                Row r = dataObj.getRow("ADSMScheduledRequests");
                this.automationName = (String)r.get("SCHEDULER_NAME");
                this.createdBy = (Long)r.get("CREATED_BY");
                this.domainName = (String)r.get("DOMAIN_NAME");
                this.description = (String)r.get("DESCRIPTION");
                this.subject = (String)r.get("SUBJECT");
                this.timeSummary = (String)r.get("TIME_SUMMARY");
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the automation row, joined to ADSMRequestSubCategory on OBJECT_TYPE = SUB_CATEGORY, to
     * fill the settings and the category. It then loads either the single request action or the
     * policy mapping, depending on IS_POLICYBASED_AUTOMATION.
     */
    private void setAutomationSummary() {
        try {
            Column col = Column.getColumn("ADSMAutomation", "AUTOMATION_ID");
            Criteria crit = new Criteria(col, this.automationId, 0);
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAutomation"));
            // Selects every column of both joined tables, so the category row can be read from the
            // same DataObject.
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addJoin(new Join("ADSMAutomation", "ADSMRequestSubCategory", new String[] {"OBJECT_TYPE"},
                                   new String[] {"SUB_CATEGORY"}, 2));
            query.setCriteria(crit);

            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (!dataObj.isEmpty()) {
                Row r = dataObj.getRow("ADSMAutomation");
                this.automationName = (String)r.get("AUTOMATION_NAME");
                this.createdBy = (Long)r.get("CREATED_BY");
                this.domainName = (String)r.get("DOMAIN_NAME");
                this.subCategory = (Integer)r.get("OBJECT_TYPE");
                this.csvFileLocation = (String)r.get("CSV_LOCATION");
                this.description = (String)r.get("DESCRIPTION");
                this.subject = (String)r.get("SUBJECT");
                this.timeSummary = (String)r.get("TIME_SUMMARY");
                this.customScheduler = (Boolean)r.get("CUSTOM_SCHEDULER");
                this.isAutoExecution = (Boolean)r.get("AUTOMATIC_EXECUTION_ENABLED");
                // This flag picks the branch below, so it must be read first.
                this.isPolicyBasedAutomation = (Boolean)r.get("IS_POLICYBASED_AUTOMATION");
                this.isAppendedData_csv = (Boolean)r.get("APPENDED_CSV_DATA");
                this.isNotificationEnabled = (Boolean)r.get("IS_NOTIFY_ENABLED");
                this.excludeObjectsAutomationCount = (Integer)r.get("EXCLUDE_OBJECTS");
                this.automationDataSyncOption =  (Long)r.get("SYNC_OPTION");
                this.m365Account = (String)r.get("M365_ACCOUNT_NAME");
                this.isAllOUSelected =(Boolean)r.get("IS_ALL_OU_SELECTED");
                Row categoryRow = dataObj.getRow("ADSMRequestSubCategory");
                this.category = (Integer)categoryRow.get("CATEGORY");
                // Non-policy automations take requestAction and requestActionDetailsId from
                // ADSMAutomationRequestActions.
                if (!(this.isPolicyBasedAutomation)) {
                    DataObject reqActionDO = CommonUtil.getPersistence().get("ADSMAutomationRequestActions",new Criteria(Column.getColumn("ADSMAutomationRequestActions", "AUTOMATION_ID"), this.automationId,0));
                    Row row = reqActionDO.getRow("ADSMAutomationRequestActions");
                    this.requestAction = (Long)row.get("REQUEST_ACTION");
                    this.requestActionDetailsId = (Long)row.get("AUTO_REQACTION_DETAILS_ID");
                }else {
                    // In the policy case, requestAction holds AUTO_POLICY_ID rather than an action
                    // id. The same id becomes mgmtPolicyId and is used to load the policy's
                    // request action ids and the AutomationPolicy.
                    DataObject reqActionDO = CommonUtil.getPersistence().get("ADSMAutomationPolicyMapping", new Criteria(Column.getColumn("ADSMAutomationPolicyMapping", "AUTOMATION_ID"), automationId, 0));
                    Row row = reqActionDO.getRow("ADSMAutomationPolicyMapping");
                    this.requestAction =(Long)row.get("AUTO_POLICY_ID");
                    this.policyRequestActionIDS = AutomationUtil.getRequestActionsForAutoPolicy(this.requestAction);
                    this.mgmtPolicyId=this.requestAction;
                    this.mgmtPolicy=new AutomationPolicy(mgmtPolicyId,rb);
                }
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    public String getCsvFileLocation() {
        return csvFileLocation;
    }

    public void setPolicyBasedAutomation (boolean isPolicyBasedAutomation) {
        this.isPolicyBasedAutomation = isPolicyBasedAutomation;
    }

    /**
     * When csvFileLocation is empty and action details exist, the options of the "Policy" input
     * set dataSourceType, configID and integAdvncCriteriaId. Labels are matched without regard to
     * case.
     */
    public void setPolicyBasedAutomationDetails () {
        if (csvFileLocation.equalsIgnoreCase("") && !actionDetailsList.isEmpty()) {
            HashMap details = actionDetailsList.get(0);
            for (AdmpInput admpInput : (ArrayList<AdmpInput>) details.get("MultipleInputs")) {
                if (admpInput.getName().equalsIgnoreCase("Policy")) {
                    ArrayList<FcOption> multiInputDetails = admpInput.getMultipleInput();
                    for (FcOption fcOption : multiInputDetails) {
                        if (fcOption.getLabel().equalsIgnoreCase("dataSourceType")) {
                            dataSourceType = fcOption.getValue();
                        } else if (fcOption.getLabel().equalsIgnoreCase("dbConfigId")) {
                            // Long.parseLong throws NumberFormatException on a missing or
                            // non-numeric dbConfigId value. The criteria id just below is guarded
                            // against null and empty values.
                            configID = Long.parseLong(fcOption.getValue());
                        } else if (fcOption.getLabel().equalsIgnoreCase("integAdvncCriteriaId") && fcOption.getValue() != null && !fcOption.getValue().isEmpty()) {
                            integAdvncCriteriaId = Long.parseLong(fcOption.getValue());
                        }
                    }
                }
            }
        } else {
            // A non-empty CSV location, or an empty action list, forces the source back to "csv"
            // and leaves configID untouched.
            dataSourceType = "csv";
        }

    }

    public boolean isAutoExecution() {
        return isAutoExecution;
    }

    public void setAutoExecution(boolean isAutoExecution) {
        this.isAutoExecution = isAutoExecution;
    }

    public Integer getExcludeObjectsAutomationCount() {
        return this.excludeObjectsAutomationCount;
    }

    /**
     * Adds one Hashtable per ADSMScheduleReportsMapping row for schedulerId, holding report_id,
     * unique_id and a ReportFilterConfig initialised for that report. Entries are appended to
     * reportIDS in SCHEDULE_PRIORITY order.
     */
    private void setReportDetails() {
        try {
            Column col = Column.getColumn("ADSMScheduleReportsMapping", "SCHEDULE_ID");
            Criteria criteria = new Criteria(col, schedulerId, 0);
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMScheduleReportsMapping"));
            query.addSelectColumn(Column.getColumn("ADSMScheduleReportsMapping", "*"));
            query.addSortColumn(new SortColumn("ADSMScheduleReportsMapping", "SCHEDULE_PRIORITY", true));
            query.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Iterator it = dataObject.getRows("ADSMScheduleReportsMapping");
            while (it.hasNext()) {
                // A new Hashtable is created for every row, so entries already in reportIDS do not
                // share state.
                Hashtable inputs = new Hashtable();
                Row r = (Row)it.next();
                Integer report_id = (Integer)r.get("REPORT_ID");
                Long unique_id = (Long)r.get("SCHEDULER_VALUES_MAPPING");
                inputs.put("report_id", report_id);
                inputs.put("unique_id", unique_id);
                ReportFilterConfig reportFilterConfig = new ReportFilterConfig();
                reportFilterConfig.setRb(rb);
                // Needs subCategory and schedulerId to be loaded already. The constructors
                // therefore call this method last.
                reportFilterConfig.init(report_id, this.getSubCategory(), this.getSchedulerId());
                inputs.put("report_filter_config", reportFilterConfig);
                reportIDS.add(inputs);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }


    public Long getRoboId() {
        return automationId;
    }

    public String getRoboName() {
        return automationName;
    }

    public Long getCreatedBy() {
        return createdBy;
    }

    public String getDescription() {
        return description;
    }

    public String getSubject() {
        return subject;
    }

    public String getTimeSummary() {
        return timeSummary;
    }

    public ArrayList getContainerList() {
        return this.containerList;
    }

    public ArrayList getExcludedContainerList() {
        return this.exclContainerList;
    }

    public Boolean getExcludeChildContainer() {
        return isExclChildOU;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public ArrayList getReportIDS() {
        return reportIDS;
    }

    public Hashtable getDomainOUList() {
        Hashtable domainOUList = new Hashtable();
        // The key is the domain's default naming context, whereas the two exclude maps below are
        // keyed by the plain domain name.
        domainOUList.put(DomainUtil.getDefaultNamingContext(this.domainName), containerList);
        return domainOUList;
    }

    public Hashtable getDomainExcludeOUList() {
        Hashtable domainOUList = new Hashtable();
        domainOUList.put(this.domainName, exclContainerList);
        return domainOUList;
    }

    public Hashtable getDomainExcludeChildOUList() {
        Hashtable domainOUList = new Hashtable();
        domainOUList.put(this.domainName, isExclChildOU);
        return domainOUList;
    }

    public ArrayList<HashMap> getActionDetailsList() {
        return actionDetailsList;
    }

    public Integer getCategory() {
        return this.category;
    }

    public Integer getSubCategory() {
        return this.subCategory;
    }

    public String getDataSourceType() {
        return this.dataSourceType;
    }

    public void setDataSourceType(String dataSourceType) {
        this.dataSourceType = dataSourceType;
    }

    public Long getConfigID() {
        return this.configID;
    }

    public void setConfigID(Long configID) {
        this.configID = configID;
    }

    public Long getRequestAction() {
        return requestAction;
    }

    public void setRequestAction(Long requestAction) {
        this.requestAction = requestAction;
    }

    public String getIntegSyncType() {
        return this.integSyncType;
    }

    public void setIntegSyncType(String integDataRetrievalType) {
        this.integSyncType = integDataRetrievalType;
    }

    public Long getRequestActionDetailsId() {
        return requestActionDetailsId;
    }

    public void setRequestActionDetailsId(Long requestActionDetailsId) {
        this.requestActionDetailsId = requestActionDetailsId;
    }

    public AutomationPolicy getMgmtPolicy() {
        return mgmtPolicy;
    }

    public Long getMgmtPolicyId() {
        return mgmtPolicyId;
    }

    public String getMgmtPolicyName() {
        return mgmtPolicyName;
    }

    public void setMgmtPolicy(Long mgmtPolicyId) {
        this.mgmtPolicy = new AutomationPolicy(mgmtPolicyId,rb);
    }

    public void setAutoRequestId(Long autoRequestId) {
        this.autoRequestId = autoRequestId;
    }

    public Long getAutoRequestId() {
        return this.autoRequestId;
    }

    public void setGUIDList(ArrayList selectedSIDsList) {
        this.guidList = selectedSIDsList ;
    }

    public ArrayList getGUIDList(){
        return guidList;
    }

    /**
     * Times are kept per GUID, and a later call for the same GUID replaces the earlier time.
     */
    public void putGuidVsTimeMap (String guid, Long time) {
        if (guid != null && time != null) {
            this.guidVsTimeMap.put(guid, time);
        }
    }

    /**
     * Groups GUIDs by execution minute. Times are cut down to whole minutes, and when auto
     * execution is on, any time not in the future falls into key 0. A null list gives an empty
     * map.
     */
    public Map<Long, List<String>> getTimeVsGuidMap (List<String> guidList) {
        Map<Long, List<String>> timeVsGuidMap = new HashMap();
        if (guidList == null) {
            return timeVsGuidMap;
        }
        for(String guid: guidList){
            // A GUID with no recorded time counts as 0.
            long time = Optional.ofNullable(guidVsTimeMap.get(guid)).orElse(0L);
            // Integer division drops the seconds. For example, 125000 ms becomes 125000/60000 = 2,
            // then 2*60000 = 120000.
            time = time/(60*1000)*(60*1000);
            // With auto execution on, a time of 120000 is already past, so the key is 0. With it
            // off, the key stays 120000. A missing time gives 0 in both cases.
            long executionTime = isAutoExecution && time <=System.currentTimeMillis()?0:time;
            if (!timeVsGuidMap.containsKey(executionTime)) {
                timeVsGuidMap.put(executionTime, new ArrayList<>());
            }
            timeVsGuidMap.get(executionTime).add(guid);
        }
        return timeVsGuidMap;
    }

    public void setObjectIdList(ArrayList objectIdList) {
        this.objectIdList = objectIdList;
    }

    public ArrayList getObjectIdList() {
        return this.objectIdList;
    }

    public Long getInitialTimeForRegenerateReport() {
        return initialTimeForRegenerateReport;
    }

    public void setInitialTimeForRegenerateReport (Long time) {
        this.initialTimeForRegenerateReport = time;
    }

    public Long getIntegAdvncCriteriaId () {
        return this.integAdvncCriteriaId;
    }

    public void setIntegAdvncCriteriaId (Long integAdvncCriteriaId) {
        this.integAdvncCriteriaId = integAdvncCriteriaId;
    }

    public AdventNetResourceBundle getRb() {
        return rb;
    }

    public void setRb(AdventNetResourceBundle rb) {
        this.rb = rb;
    }
    public Boolean isCustomScheduler(){
        return this.customScheduler;
    }
    public boolean isAppendedData_csv(){
        return this.isAppendedData_csv;
    }
    
    public Long getAutomationDataSyncOption(){
        return this.automationDataSyncOption;
    }

    public ArrayList getErrorCodeList () {
        return this.errorCodeList;
    }

    public void setErrorCodeList (ArrayList errorCodeList) {
        this.errorCodeList = errorCodeList;
    }

    public void setObjectsErrorDetailJSON(JSONObject objectsErrorDetailJSON) {
        this.objectsErrorDetailJSON = objectsErrorDetailJSON;
    }

    public JSONObject getObjectsErrorDetailJSON() {
        return objectsErrorDetailJSON;
    }

    public Map<Long, Properties> getAuditPropMap() {
        return auditPropMap;
    }

    /**
     * putAll lets entries from the argument replace existing ones that have the same Long key.
     */
    public void mergeAuditPropMap(Map<Long, Properties> auditPropMap) {
        this.auditPropMap.putAll(auditPropMap);
    }

    public String getM365Account(){
        return this.m365Account;
    }

    public void setM365Account(String m365Account){
        this.m365Account=m365Account;
    }

    /**
     * Stores the value map for an error code, merged with any map already stored for that code.
     * The caller's map is modified and then kept.
     */
    public void setErrorCodeValues (int err, HashMap errorValues) {
        // The old values are copied over the new ones, so the old value wins on a shared key. For
        // example, old {a=1} and new {a=2,b=3} store {a=1,b=3}.
        if(errorCodeValues.get(String.valueOf(err)) != null){
            HashMap errMap = errorCodeValues.get(String.valueOf(err));
            errorValues.putAll(errMap);
        }
        errorCodeValues.put(String.valueOf(err), errorValues);
    }

    public HashMap getErrorCodeValues (){
        return this.errorCodeValues;
    }

    public void addErrorCode (int errorCode) {
        errorCodeList.add(errorCode);
    }

    /**
     * Builds every status row and every error-detail row in one DataObject and writes them with a
     * single add. Any exception is printed, not thrown.
     */
    public void updateErrorCode (Long autoReqId) {
        try {
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            Object uniqueId = null;
            // With no codes recorded, one status row carrying the default error code is written
            // for the request.
            if (errorCodeList.isEmpty()) {
                Row r = new Row("ADSMAutoRequestStatus");
                r.set("AUTO_RAISED_ID", autoReqId);
                r.set("ERROR_CODE", AutomationConstants.DEFULAT_ERROR_MESSAGE);
                dataObj.addRow(r);
            } else {
                for (int i = 0; i < errorCodeList.size(); i++) {
                    Row r = new Row("ADSMAutoRequestStatus");
                    r.set("AUTO_RAISED_ID", autoReqId);
                    r.set("ERROR_CODE", (Integer)errorCodeList.get(i));
                    // The lookup uses the string form of the code, which matches the keys written
                    // by setErrorCodeValues.
                    HashMap errorValuesMap = errorCodeValues.get(String.valueOf(errorCodeList.get(i)));
                    if (errorValuesMap != null) {
                        Iterator it = errorValuesMap.entrySet().iterator();
                        JSONObject valueObject = new JSONObject();
                        while (it.hasNext()) {
                            Map.Entry entry = (Map.Entry)it.next();
                            valueObject.put((String)entry.getKey(), entry.getValue() );
                        }
                        r.set("ERROR_VALUES", valueObject.toString());
                    }
                    // For these two codes, the status row's UNIQUE_ID is kept to serve as
                    // STATUS_ID for the error-detail rows. If both codes occur, the later one in
                    // the list wins.
                    if ((Integer)errorCodeList.get(i) == AutomationConstants.CSV_ERROR_OCCURRED || (Integer)errorCodeList.get(i) == AutomationConstants.DUPLICATE_HEADERS) {
                        uniqueId = r.get("UNIQUE_ID");
                    }
                    dataObj.addRow(r);
                }
            }

            // errorsummary entries become detail rows only when one of those two codes was
            // recorded. Otherwise the summary is not written.
            if (uniqueId != null) {
                Iterator<String> keys = errorsummary.keys();
                while(keys.hasNext()) {
                    String key = keys.next();
                    Object value = errorsummary.get(key);
                    Row r = new Row("ADSMAutoRequestStatusErrorDetails");
                    r.set("STATUS_ID", uniqueId);
                    r.set("EXTERNAL_UNIQUE_ID", key);
                    r.set("ERROR_MESSAGE", value);
                    dataObj.addRow(r);
                }
            }
    
            CommonUtil.getPersistence().add(dataObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ArrayList getPolicyRequestActionIDS () {
        return this.policyRequestActionIDS;
    }

    public void setPolicyRequestActionIDS (ArrayList policyRequestActionIDS) {
        this.policyRequestActionIDS = policyRequestActionIDS;
    }

    public boolean isNotificationEnabled () {
        return this.isNotificationEnabled;
    }

	public boolean isAllOUSelected() {
		return this.isAllOUSelected;
	}

    /**
     * Serialises the first action detail's inputs to JSON, skipping AUTO_REQACTION_DETAILS_ID.
     * Like getActionInputs, it sets isMultipleInput from the last input it includes.
     */
    public JSONArray getActionInputDetails() {
        JSONArray actionInputs = new JSONArray();

        if (!actionDetailsList.isEmpty()) {
            HashMap actionDetails = actionDetailsList.get(0);
            ArrayList actionInputList = (ArrayList)actionDetails.get("MultipleInputs");

            for (int i = 0; i < actionInputList.size(); i++) {
                AdmpInput admpInput = (AdmpInput)actionInputList.get(i);
                String variable = admpInput.getName();
                if(!variable.equals("AUTO_REQACTION_DETAILS_ID")){
                isMultipleInput = admpInput.getIsMultiple();
                actionInputs.put(admpInput.serializeToJsonObject());
                }

            }
        }
        return actionInputs;
    }

    private Hashtable<Integer, Long> indexVsUniqueId;

    public void setIndexVsUniqueId (Hashtable<Integer, Long> indexVsUniqueId) {
        this.indexVsUniqueId = indexVsUniqueId;
    }

    public Hashtable<Integer, Long> getIndexVsUniqueId () {
        return this.indexVsUniqueId;
    }

    public void setIsDataImported (Boolean value) {
        this.isDataImported = value;
    }

    public Boolean isDataImported () {
        return this.isDataImported;
    }

    public void setCSVProp (String key, Object value) {
        this.csvProps.put(key, value);
    }

    /**
     * Returns null when the key is absent. This is the same result as a plain get, since
     * setCSVProp may also have stored a null value.
     */
    public Object getCSVProps (String key) {
        if (this.csvProps.containsKey(key)) {
            return this.csvProps.get(key);
        }
        return null;
    }

    public void setIsCSVDirectory(Boolean value) {
        this.isCSVDirectory = value;
    }
    
    public Boolean isCSVDirectory() {
        return this.isCSVDirectory;
    }

    /**
     * reportIDS is read only when a CSV location is set. It is then true for two or more report
     * mappings, or for a single mapping whose report_id is not 0.
     */
    public boolean hasBothCSVandReportInputs () {
        return (!csvFileLocation.isEmpty()) && (reportIDS.size() > 1 || (Integer)((Hashtable)(reportIDS.get(0))).get("report_id") != 0);
    }
    
    public void setCurrentProcessingFileName (String fileName) {
        this.currentProcessingFileName = fileName;
    }
    
	public void setmodifyAttributeNameList(Hashtable modifyAttributeNameList) {
		this.modifyAttributeNameList = modifyAttributeNameList;
	}
	
	public  Hashtable getmodifyAttributeNameList() {
		return this.modifyAttributeNameList;
	}
	
 	/**
 	 * Policy automations whose policy has a creation task query ADSMReqMonitorTask for rows whose
 	 * CREATION_TIME matches initialTimeForRegenerateReport. They return true when no row matches,
 	 * or when schedulerId is -1.
 	 */
 	public boolean isCreateTask () {
 		if(this.isPolicyBasedAutomation) {
 			if(this.mgmtPolicy.isCreationTaskAvailable()) {
 				SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMReqMonitorTask"));
 				Criteria criteria=new Criteria(Column.getColumn("ADSMReqMonitorTask", "CREATION_TIME"),this.initialTimeForRegenerateReport,0);
 				query.setCriteria(criteria);
 		    	query.addSelectColumn(Column.getColumn("ADSMReqMonitorTask","REQ_MONITOR_TASK_ID"));
 		        try {
		            DataObject dataObject = CommonUtil.getPersistence().get(query);
		            // A query failure is printed and returns false.
		            if (dataObject.isEmpty()||schedulerId.longValue()==-1) {// regenerated
		                return true;
		        	}
 		        	return false;
 		        }catch(Exception e){
 		        	e.printStackTrace();
 		        	return false;
 		        }
 			}
 		}else {
 			// Non-policy automations are creation tasks only when the request action is the create
 			// contact, create group or create user action id.
 			if(requestAction.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) == 0 || requestAction.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) == 0 || requestAction.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) == 0) {
 				return true;
 			}
			else return false;
 		}
	// Reached only for policy automations whose policy has no creation task.
	return false;
    }

	public void setErrorsummary(JSONObject errorsummary) {
		this.errorsummary = errorsummary;
	}

    /**
     * Meets the AutoRequestInterface contract by returning this instance, not a copy.
     */
    @Override
    public ScheduledRequest getScheduledRequest() {
        return this;
    }

    public void setLayoutId(Long layoutId){
        this.layoutId = layoutId;
    }

    public Long getLayoutId() {
        return this.layoutId;
    }
}
