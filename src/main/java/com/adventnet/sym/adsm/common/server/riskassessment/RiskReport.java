/*
 * Holds one risk definition and the outcome of running it. init copies the definition from a
 * Hashtable and, for misconfiguration risks, loads the misconfiguration list; initOtherDetails
 * then picks a listener and loads the report inputs for a domain and user. The calls must come in
 * that order, because initOtherDetails reads the ids that init set, and equals reads the inputs
 * that initOtherDetails loaded. After a run, processReportResult or processO365ReportResult stores
 * the total and risky object counts on a report and derives its percentage through RiskReportUtil,
 * while failure status is kept per domain name in a map.
 */
package com.adventnet.sym.adsm.common.server.riskassessment;

import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;

public class RiskReport {
    private Long riskId;
    private Long riskSubCategoryId;
    private String riskName;
    private Boolean riskStatus;
    private String riskDesc;
    private Integer priority;
    private String riskLevel;
    private Integer reportId;
    private Boolean isCustomReport;
    private Long totalObjects;
    private Long riskyObjects;
    private Float percentage;
    private Long generationId;
    /**
     * Starts empty rather than null, and initOtherDetails resets it to empty, so getErrorMessage
     * returns null only if a caller explicitly sets null.
     */
    private String errorMessage = "";
    private String selectedDomain;
    private Long waadDomainId;
    /**
     * Null until initOtherDetails runs; both equals and getReportInput depend on it.
     */
    private ArrayList<AdmpInput> reportInputs; 
    private RiskReportInterface listener; 
    /**
     * Failure flags keyed by domain name; a domain that was never set reads as false through
     * getFailtoRunStatus.
     */
    private HashMap<String, Boolean> domainvsFailtoRun = new HashMap<>();
    private String affectedObjType;
    /**
     * Filled by init only for the misconfiguration sub-category and left null for every other
     * sub-category.
     */
    private List<RiskMisconfiguration> riskMisconfigList;
    
    /**
     * Each field is cast from the Hashtable under a fixed key. An absent key leaves the field
     * null, and a value of another type, such as an Integer stored under riskId, throws
     * ClassCastException.
     */
    public void init(Hashtable reportDetails) {
        this.riskId = (Long) reportDetails.get("riskId");
        this.riskSubCategoryId = (Long) reportDetails.get("riskSubCategoryId");
        this.riskName = (String) reportDetails.get("riskName");
        this.riskDesc = (String) reportDetails.get("riskDesc");
        this.priority = (Integer) reportDetails.get("priority");
        this.reportId = (Integer) reportDetails.get("reportId");
        this.isCustomReport = (Boolean) reportDetails.get("isCustomReport");
        this.riskLevel = (String) reportDetails.get("riskLevel");
        this.affectedObjType = (String) reportDetails.get("affectedObjType");
        // riskSubCategoryId must be present, or this call throws NullPointerException. equals is
        // needed because both sides are boxed Long and 112 lies outside the Long cache, so ==
        // would compare object identity.
        if (this.riskSubCategoryId.equals(RiskAssessmentConstants.MISCONFIGURATION_RISK_SUB_CATAGORY_ID)){
            riskMisconfigList = RiskReportUtil.getMisconfigurationList(this.riskId);
        }
        this.riskStatus = (Boolean) reportDetails.get("riskStatus");
    }
    
    public void initOtherDetails(String selectedDomain, Long userId) {
    	// Uses "active_directory" as the default tree node string.
    	initOtherDetails(selectedDomain, userId, "active_directory");
    }
    	
    /**
     * Reads reportId and riskId, so init or setReportId must have run first. The listener is
     * chosen by report id, and the input list by risk, domain, report, user and tree node string.
     * The error message is cleared so that a reused report starts without an old error.
     */
    public void initOtherDetails(String selectedDomain, Long userId, String domainTreeNodeString) { //listener initialization
        listener = RiskReportUtil.initListener(this.reportId); 
        this.reportInputs = RiskReportInputUtil.getReportInputsList(this.riskId, selectedDomain, this.reportId, userId, domainTreeNodeString);
        this.selectedDomain = selectedDomain;
        this.errorMessage = "";
    }
    
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || this.getClass() != other.getClass()) {
            return false;
        }
        RiskReport that = (RiskReport) other;
        ArrayList<String> inputList1 = new ArrayList<>();
        ArrayList<String> inputList2 = new ArrayList<>();
        // For each input here, scan the other list. The first input with the same name must be
        // equal, or the reports differ; once it is found the scan stops. Names from the other side
        // are collected along the way.
        for (int i=0;i<this.reportInputs.size();i++){
            AdmpInput reportInput = this.reportInputs.get(i);
            inputList1.add(reportInput.getName());
            for (int j=0;j<that.reportInputs.size();j++){
                AdmpInput otherReportInput = that.reportInputs.get(j);
                if (!inputList2.contains(otherReportInput.getName())){
                    inputList2.add(otherReportInput.getName());
                }
                if (reportInput.getName().equals(otherReportInput.getName())) {
                    if (!reportInput.equals(otherReportInput)){
                        return false;
                    } else {
                        break;
                    }
                }
            }
        }
        // The inner loop can stop early, or never run when this report has no inputs, so this loop
        // adds any names from the other side that it missed.
        for (AdmpInput otherReportInput : that.reportInputs) {
            if (!inputList2.contains(otherReportInput.getName())){
                inputList2.add(otherReportInput.getName());
            }
        }
        // Example: with inputs A and B here, B and C there, and B equal on both sides, the name
        // lists are [A,B] and [B,C]; when CommonUtil.isDiffList reports them as different, the
        // result is false.
        if (CommonUtil.isDiffList(inputList1, inputList2)){
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Depends on riskId alone.
        return Objects.hash(this.riskId);
    }
    
    public String getRiskLevel() {
        return this.riskLevel;
    }
    
    public Boolean getCustomReport() {
        return this.isCustomReport;
    }

    public Long getRiskId() {
        return this.riskId;
    }
    
    public Long getRiskSubCategoryId() {
        return this.riskSubCategoryId;
    }
    
    public String getRiskName() {
        return this.riskName;
    }
    
    public String getRiskDesc() {
        return this.riskDesc;
    }
    
    public Integer getPriority() {
        return this.priority;
    }
    
    public Integer getReportId() {
        return this.reportId;
    }
    
    public void setReportId(Integer reportId) {
        this.reportId = reportId;
    }
    
    public Boolean getIsCustomReport() {
        return this.isCustomReport;
    }
    
    public void setRiskLevel(String riskLevel) {
        this.riskLevel = riskLevel;
    }
    
    public Long getTotalObjects() {
        return this.totalObjects;
    }

    public void setPercentage(Float percentage) {
        this.percentage = percentage;
    }

    public Long getRiskyObjects() {
        return this.riskyObjects;
    }

    public Float getPercentage() {
        return this.percentage;
    }

    public void setGenerationId(Long generationId) {
        this.generationId = generationId;
    }

    public Long getGenerationId() {
        return this.generationId;
    }
    
    public void setTotalObjects(Long totalObjects) {
        this.totalObjects = totalObjects;
    }
    
    public void setRiskyObjects(Long riskyObjects) {
        this.riskyObjects = riskyObjects;
    }
    
    public String getSelectedDomain() {
        return this.selectedDomain;
    }
    
    public void setSelectedDomain(String selectedDomain) {
        this.selectedDomain = selectedDomain;
    }
    
    public void setFailtoRunStatus(String domainName, boolean status) {
        domainvsFailtoRun.put(domainName, status);
    }
    
    public boolean getFailtoRunStatus(String domainName) {
        // An unknown domain name yields false rather than null.
        if ((domainvsFailtoRun.get(domainName) != null)) {
            return domainvsFailtoRun.get(domainName);
        }
        return false;
    }

    public ArrayList<AdmpInput> getReportInput() {
        return this.reportInputs;
    }

    public RiskReportInterface getListener() {
        return this.listener;
    }
    
    public void setWAADomainId(Long waadDomainId) {
        this.waadDomainId = waadDomainId;
    }
    
    public Long getWAADomainId() {
        return this.waadDomainId;
    }

    /**
     * Works on the report argument rather than on this. The total, risky count and generation id
     * are stored first, and calculatePercentageAndRiskLevel is then called on that same report,
     * with its return stored as the percentage. A null riskyObjectsCount throws
     * NullPointerException when it is unboxed for Long.valueOf.
     */
    public void processReportResult(RiskReport report, Long generationId, Integer riskyObjectsCount, Long userId, ADMPAuthObject authObject) {
        report.setTotalObjects(RiskReportInputUtil.getTotalObjectsOfRiskCategory(report, report.getRiskSubCategoryId(), report.getSelectedDomain(), report.getRiskId(), userId, authObject));
        report.setRiskyObjects(Long.valueOf(riskyObjectsCount));
        report.setGenerationId(generationId);
        report.setPercentage(RiskReportUtil.calculatePercentageAndRiskLevel(report));
    }
    
    /**
     * Follows the same sequence for O365 reports, with the total counted by report id and WAAD
     * domain id. No generation id is set here, so the field keeps any earlier value.
     */
    public void processO365ReportResult(RiskReport report, Integer riskyObjectsCount, Long userId, ADMPAuthObject authObject) {
        report.setTotalObjects(Long.valueOf(O365RiskReportUtil.getO365ObjectsCount(report.getReportId(), report.getWAADomainId(), false, null, null, userId, authObject)));
        report.setRiskyObjects(Long.valueOf(riskyObjectsCount));
        report.setPercentage(RiskReportUtil.calculatePercentageAndRiskLevel(report));
    }
    
    public String getErrorMessage() {
        return this.errorMessage;
    }
    
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
    public String getAffectedObjType() {
        return this.affectedObjType;
    }
    
    public void setAffectedObjType(String affectedObjType) {
        this.affectedObjType = affectedObjType;
    }
    
    /**
     * Null unless init found the misconfiguration sub-category.
     */
    public List<RiskMisconfiguration> getRiskMisconfigList() {
        return this.riskMisconfigList;
    }
    
    public Boolean getRiskStatus() {
        return this.riskStatus;
    }
}
