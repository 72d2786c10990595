/*
 * Commits one workflow or help-desk request that assigns selected Microsoft 365 licenses to a
 * user, removes selected ones, or revokes all of them. commit reads the request options, builds a
 * JSON entry per selected license holding its SKU id and service plan ids, and sends it to the
 * REST executor chosen by the operation. After a success it updates the cached license consumption
 * counts. In every case it records the result and audit data, then re-reads the user's properties
 * into ReqMonitorModifiedO365Fields. The tenant id and WAAD domain id come from the inherited
 * O365OprerationMap, which must be filled before commit runs; otherwise they stay empty and zero.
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
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.o365.M365RestApiExecutor;
import com.adventnet.sym.adsm.common.server.o365.O365RestAPIExecutor;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.DBObjectUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.O365Util;
import com.manageengine.ads.fw.util.CommonUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Commit listener for the license management report; the constructor sets reportId so results are
 * filed against that report.
 */
public class CommitRemoveO365Licenses extends WorkFlowCommitListener {

    public static HashMap<String,String> skuIdsHashMap = new HashMap<>();
    /**
     * Service plan names loaded once per instance by the constructor; getResultString scans error
     * text for each of them.
     */
    private ArrayList<String> servicePlanNames = new ArrayList<>();

    public CommitRemoveO365Licenses()
    {
        super();
        reportId = ReportsUtil.O365_LICENSE_MGMT_REPORT_ID;
        try {
            // UNIQUE_ID is selected but only SERVICE_NAME is read into the list.
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMWAADServicePlanDetails"));
            sq.addSelectColumn(Column.getColumn("ADSMWAADServicePlanDetails", "UNIQUE_ID"));
            sq.addSelectColumn(Column.getColumn("ADSMWAADServicePlanDetails", "SERVICE_NAME"));
            DataObject dataObj = CommonUtil.getPersistence().get(sq);
            if(dataObj!=null)
            {
                Iterator it = dataObj.getRows("ADSMWAADServicePlanDetails");
                while(it.hasNext())
                {
                    Row r = (Row)it.next();
                    servicePlanNames.add((String)r.get("SERVICE_NAME"));
                }
            }
        } catch(Exception e) {
            // A failed query is only printed, so the list may be empty and getResultString then
            // replaces no plan names.
            e.printStackTrace();
        }
    }

    /**
     * Returns the localized status message. errorOccured becomes false only when the input branch
     * finishes without an exception, so an API failure message is still reported with errorOccured
     * false.
     */
    @Override
    protected String commit(HashMap result, HashMap requestActionDetails, Long loginId, AdventNetResourceBundle rb, Hashtable audit_info, DataObject auditDataObj)
    {
        StringBuffer message = new StringBuffer();
        String objectId = "", upn = "", tenantId = "";
        int operationId = 0;
        Long waadDomainId=0L;
        // Stays true for a request with no inputs and for any exception, and that value is what
        // updateResult receives.
        Boolean errorOccured = true;
        ArrayList auditPropList = new ArrayList();
        isPostSyncNeeded = false;
        String resultMsg = "";
        try{
            objectId = (String)result.get(17001);
            upn = (String)result.get(17004);
            String selectedLicenses = "";
            String usageLocation="";
            Boolean isRemoveAll = false;
            ArrayList<Properties> licenseDetails = new ArrayList<>();
            ArrayList inputsDetails = (ArrayList) requestActionDetails.get("MultipleInputs");
            Long requestActionId = (Long) requestActionDetails.get("REQUEST_ACTION");
            String moduleName = (String) requestActionDetails.get("MODULE_NAME");
            // isWF is passed to the hybrid-user criteria helper when the user's DN is looked up.
            Boolean isWF=moduleName.equalsIgnoreCase("admp.home.feature.heading.workflow");
            // With no inputs, nothing is sent to the service and only the "no inputs" key is
            // recorded and audited.
            if (!inputsDetails.isEmpty())
            {
                // Only the first AdmpInput is read; its options are matched by label, ignoring
                // case, and a repeated label overwrites the earlier value.
                AdmpInput admpInput = (AdmpInput) inputsDetails.get(0);
                ArrayList<FcOption> multiInputDetailsList = admpInput.getMultipleInput();
                admpInput.getIsMultiple();
                for(FcOption fcoption:multiInputDetailsList){
                    if (fcoption.getLabel().equalsIgnoreCase("domain")){
                        this.domainName = fcoption.getValue();
                    }
                    else if(fcoption.getLabel().equalsIgnoreCase("selectedO365Licenses")){
                        selectedLicenses=fcoption.getValue();
                    }
                    else if(fcoption.getLabel().equalsIgnoreCase("isRemoveAllO365License")){
                        // Boolean.valueOf gives true only for the text "true" in any case, so a
                        // missing or other value means the selected-license path.
                        isRemoveAll=Boolean.valueOf(fcoption.getValue());
                    }
                    else if(fcoption.getLabel().equalsIgnoreCase("usageLocation")){
                        usageLocation=fcoption.getValue();
                    }
                }
                // Without these map entries, tenantId stays "" and waadDomainId stays 0, and both
                // are passed to the cache and REST calls as they are.
                if(O365OprerationMap!=null && O365OprerationMap.size()>0){
                    if(O365OprerationMap.get("tenantId")!= null){
                        tenantId = (String)O365OprerationMap.get("tenantId");
                    }
                    if(O365OprerationMap.get("waadDomainId")!=null){
                        waadDomainId= (Long)O365OprerationMap.get("waadDomainId");
                    }
                }
                HashMap serviceNameVsPlanId = new HashMap();
                JSONArray lDetails = new JSONArray();
                if(!isRemoveAll){
                    if(requestActionId.equals(20L)){//20L is for "O365 Assign selected license" remaining is for remove selected license
                        operationId = 1;
                    }else{
                        operationId = 3;
                    }
                    // selectedLicenses must be a JSON object with an accountSKUDetailsList array;
                    // an empty or malformed value throws, and the outer catch turns it into the
                    // generic error message.
                    JSONObject inputJsonObj = new JSONObject(selectedLicenses);
                    JSONArray licArray = inputJsonObj.getJSONArray("accountSKUDetailsList");
                    for(int i=0;i<licArray.length();i++){
                        JSONObject licJson = licArray.getJSONObject(i);
                        Properties curLicense = new Properties();
                        String licName = licJson.getString("ACCOUNT_SKU_ID");
                        // Decode the O365 License Name
                        licName=URLDecoder.decode(licName, "UTF-8");
                        curLicense.put("LicenseName", licName);
                        // Unselected licenses are left out of licenseDetails and lDetails
                        // entirely, so they are neither audited nor sent to the service.
                        if(licJson.getBoolean("IS_SELECTED"))//Only add the enabled License
                        {
                            // serviceNameVsPlanId maps each plan's SERVICE_NAME to its plan id; a
                            // name missing from the map yields a null plan id in the lists below.
                            Properties licenseProp = O365InfoCache.getInstance().getO365LicenseStatusProps(licJson.getString("ACCOUNT_SKU_ID"), tenantId);
                            serviceNameVsPlanId = (HashMap)licenseProp.get("serviceNameVsPlanId");
                            JSONArray spArray = licJson.getJSONArray("ServicePlans");
                            ArrayList<Properties> spDetails = new ArrayList<>();
                            /* For each license, add a list of selectedPlanIds and allPlanIds*/
                            JSONArray selectedPlanIds = new JSONArray();
                            String disabledPlans="";
                            String apiDisabledPlans="";
                            JSONArray allPlanIds = new JSONArray();

                            // Every plan goes into spDetails for the audit text, but only plans
                            // whose TYPE is User are placed in the id lists sent to the service.
                            for(int j=0;j<spArray.length();j++){
                                JSONObject spJson = spArray.getJSONObject(j);
                                Properties curSp = new Properties();
                                curSp.put("ServicePlanName", serviceNameVsPlanId.get(spJson.getString("SERVICE_NAME")));
                                curSp.put("TargetClass", spJson.getString("TYPE"));
                                curSp.put("IsDisabled", !spJson.getBoolean("IS_SELECTED"));
                                String servicePlanId = (String)serviceNameVsPlanId.get(spJson.getString("SERVICE_NAME"));
                                spDetails.add(curSp);
                                String targetClass = spJson.getString("TYPE");
                                if(targetClass.equalsIgnoreCase("User")){//Only service plans targeting users are collected
                                    if(spJson.getBoolean("IS_SELECTED")){
                                        selectedPlanIds.put(servicePlanId);
                                    }
                                    else
                                    {
                                        // Disabled ids are joined with commas. Example: user plans
                                        // A selected, B and C not, gives selectedPlanIds [A],
                                        // apiDisabledPlans "B,C" and allPlanIds [A,B,C].
                                        if (apiDisabledPlans.length() > 0)
                                        {
                                            apiDisabledPlans += ",";
                                        }
                                        apiDisabledPlans += servicePlanId;
                                    }
                                    allPlanIds.put(servicePlanId);
                                }
                            }
                            curLicense.put("ServicePlans", spDetails);
                            licenseDetails.add(curLicense);
                            JSONObject obj = new JSONObject();
                            obj.put("SKU_ID", getLicenseSkuId(licName));
                            obj.put("SELECTED_PLANS_IDS", selectedPlanIds);
                            obj.put("ALL_PLANS_IDS", allPlanIds);
                            // Only the add operation carries RemoveAll and the disabled-plan
                            // string; the removal call gets just the SKU id and the two id arrays.
                            if(operationId == 1){
                                obj.put("RemoveAll", Boolean.FALSE);
                                obj.put("DisabledPlans", apiDisabledPlans); //No I18N
                                obj.put("apiDisabledPlans",apiDisabledPlans); //No I18N
                            }
                            lDetails.put(obj);
                        }
                    }

                    // Builds the audit value, for example "License1[PlanX, PlanY], License2". The
                    // enabled-plan list is appended only when some plan of that license is
                    // disabled, so a fully enabled license shows its name alone.
                    StringBuilder sb = new StringBuilder();
                    for (Properties prop : licenseDetails) {
                        if (sb.length() > 0) {
                            sb.append(", ");
                        }
                        sb.append(rb.getString(O365MgmtHandler.getDispNameForWAADAccountSKU(prop.getProperty("LicenseName"))));
                        ArrayList<Properties> spDetails = (ArrayList<Properties>)prop.get("ServicePlans");
                        ArrayList<String> selectedServPlanList = new ArrayList<>();
                        for (Properties spProp : spDetails) {
                            if (!(Boolean)spProp.get("IsDisabled")) {
                                selectedServPlanList.add(rb.getString(O365MgmtHandler.getDisplayNameForWAADServicePlan(spProp.getProperty("ServicePlanName"))));
                            }
                        }
                        if (spDetails.size() != selectedServPlanList.size()) {
                            sb.append(selectedServPlanList.toString());
                        }
                    }

                    Properties licProp = new Properties();
                    licProp.put("ATTRIB_LDAP_NAME",rb.getString("admp.reports.o365.Licenses"));
                    licProp.put("ATTRIB_VALUE",sb.toString());
                    auditPropList.add(licProp);

                }else{ //remove all licenses
                    // For remove-all, lDetails and licenseDetails stay empty, so no license audit
                    // row is added and the dispatch below reaches revokeLicense.
                    operationId = 4;
                }
                String operation="";
                // The chosen operation's localized label becomes the audit row added right after.
                switch(operationId){
                    case 1: operation = rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.lic_mgmt_add_to_existing");             break;
                    case 2: operation = rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.lic_mgmt_replace_existing");            break;
                    case 3: operation = rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.lic_mgmt_revoke_selected_lic");         break;
                    case 4: operation = rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.lic_mgmt_revoke_all");                  break;
                    default : break;
                }
                Properties operationProp=new Properties();
                operationProp.put("ATTRIB_LDAP_NAME", rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.lic_mgmt"));
                operationProp.put("ATTRIB_VALUE", operation);
                auditPropList.add(operationProp);

                // Dispatch: selected licenses with operation 1 are added; selected licenses with
                // any other operation are removed; an empty list is acted on only for remove-all.
                if((lDetails.length()>0)){
                    if(operationId == 1){
                        // addM365License takes a list of properties, so the JSON array is
                        // converted first.
                        List<Object> l = FcJSONUtility.JSONArrayToList(lDetails, "properties");
                        String userDN = null;
                        try
                        {
                            // Finds the on-premises DN linked to the cloud user through the
                            // hybrid-user criteria. Any failure leaves userDN null and the license
                            // add still proceeds.
                            SelectQuery ADUserQuery = new SelectQueryImpl(Table.getTable("O365Users"));
                            ADUserQuery.addSelectColumn(Column.getColumn("O365Users", "IMMUTABLE_ID"));
                            Criteria m365UsersCriteria = new Criteria(Column.getColumn("O365Users", "OBJECT_ID"), objectId, 0);
                            ADUserQuery.setCriteria(m365UsersCriteria);
                            O365Util.setCriteriaForM365HybridUsers(domainName, ADUserQuery, m365UsersCriteria, 2, isWF);
                            ADUserQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "DISTINGUISHED_NAME"));
                            ADUserQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "UNIQUE_ID"));
                            DataObject dObj = CommonUtil.getPersistence().get(ADUserQuery);
                            if (!dObj.isEmpty())
                            {
                                Row row = dObj.getFirstRow("ADSMUserGeneralDetails");
                                userDN = (String) row.get("DISTINGUISHED_NAME");
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                        // The usage location is written before the licenses, since Microsoft 365
                        // will not assign a license to a user that has none. "-" means no location
                        // was chosen, both before and after the country-code lookup.
                        if(!usageLocation.isEmpty()&&!usageLocation.equals("-")){
                            String usageLocationCode = O365MgmtHandlerUtil.getCountryCode(usageLocation);
                            if(!usageLocationCode.equals("-")){
                                JSONObject dataToBeUpdated = new JSONObject();
                                dataToBeUpdated.put("usageLocation", usageLocationCode);
                                String usageLocationErrorMessage = O365RestAPIExecutor.updateM365User(tenantId,objectId,dataToBeUpdated);
                                // A non-empty reply adds an audit row for the usage location; its
                                // MESSAGE is put in the status only when IS_ERROR is true. A reply
                                // that cannot be parsed is only printed.
                                if (usageLocationErrorMessage != null && !usageLocationErrorMessage.isEmpty()) {
                                    try {
                                        JSONObject usageLocationError = new JSONObject(usageLocationErrorMessage);
                                        if (usageLocationError.has("IS_ERROR") && usageLocationError.getBoolean("IS_ERROR") && usageLocationError.has("MESSAGE")) {
                                            message.append(usageLocationError.getString("MESSAGE"));
                                        }
                                    } catch (Exception exp) {
                                        exp.printStackTrace();
                                    }
                                    Properties usageLocationOperationProp = new Properties();
                                    usageLocationOperationProp.put("ATTRIB_LDAP_NAME", "admp.reports.o365.usage_Location");
                                    usageLocationOperationProp.put("ATTRIB_VALUE", usageLocation);
                                    auditPropList.add(usageLocationOperationProp);
                                }
                            }
                        }
                        resultMsg = O365RestAPIExecutor.addM365License(objectId, tenantId, (ArrayList) l,userDN,DomainUtil.getDomainNamefromDN(userDN));
                    }
                    else
                    {
                        resultMsg = M365RestApiExecutor.removeSelectedLicense(objectId, waadDomainId, lDetails);//removing selected License
                    }
                }
                else if(operationId == 4)
                {
                    resultMsg = M365RestApiExecutor.revokeLicense(objectId, waadDomainId);
                }

                // The executor's return value is used as a resource key. Success is detected by
                // the success key itself, or by "Success" appearing in the localized text.
                String rawResultMsg = resultMsg;
                resultMsg = rb.getString(resultMsg);
                if (resultMsg.contains("Success") || "o365.mgmt.common.success".equals(rawResultMsg)) {
                    if (message.length() > 0) {
                        message.append(" ").append(rb.getString("admp.mgmt.common.statmsg.successfully_modified"));
                    } else {
                        message.append("admp.mgmt.common.statmsg.successfully_modified");
                    }
                    // Consumption counts change only after a successful call, using the decoded
                    // names gathered above.
                    updateLicenseConsumptionData(objectId, licenseDetails, operationId, tenantId);
                }else {
                    // This skips adding the result when it is the same text the usage-location
                    // error already put in the message.
                    if (!message.toString().equalsIgnoreCase(resultMsg)) {
                        message.append(resultMsg);
                    }
                }
                errorOccured = false;
            } else {
                message = new StringBuffer("admp.workflow.commitrequest.alert.No_inputs_mentioned");
            }
        } catch(Exception e) {
            e.printStackTrace();
            // Replacing the buffer drops any usage-location error text collected before the
            // exception.
            message = new StringBuffer("admp.workflow.commitrequest.statmsg.error");
        }
        updateResult(objectId, rb.getString(message.toString()), errorOccured);
        // The audit row's object name and domain are set to the UPN and tenant id, which stay
        // empty if reading the inputs failed early.
        HDTAuditUtil.updateAuditData((Long)audit_info.get("object_id"), upn,"OBJECT_NAME", auditDataObj);
        HDTAuditUtil.updateAuditData((Long)audit_info.get("object_id"), tenantId, "OBJECT_DOMAIN", auditDataObj);
        TechAuditAPI.getInstance().auditO365Modification(loginId, rb.getString("admp.mgmt.office365.mgmtdesc.assign_revoke_licenses"), upn, tenantId,
                auditPropList, new ArrayList(),new ArrayList(), message.toString(), (Long)audit_info.get("object_id"), auditDataObj, rb);
        Properties props = new Properties();
        try{
            // Re-reads the user after the change so the stored fields show the new state; on
            // failure the empty Properties is stored instead.
            props = M365RestApiExecutor.getO365UserProperties(upn, waadDomainId, true);
        }
        catch(Exception e){
            e.printStackTrace();
        }

        Hashtable tableRowMap=new Hashtable();
        Hashtable relationalTableRowMap= new Hashtable();
        Hashtable uiValues = new Hashtable();

        String o365baseTableName = "ReqMonitorModifiedO365Fields";
        String o365TableKey = "OBJECT_ID";

        addRow(props, objectId, tableRowMap, relationalTableRowMap, uiValues, 72, o365TableKey);

        ArrayList currentGuidList = new ArrayList();
        currentGuidList.add(objectId);
        try{
            // Stores the re-read fields in ReqMonitorModifiedO365Fields under the user's
            // OBJECT_ID; a failure here does not change the returned message.
            DBObjectUtil.addOrUpdate(o365baseTableName,o365TableKey,currentGuidList,tableRowMap,relationalTableRowMap);
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return rb.getString(message.toString());
    }

    /* Updates the cached license consumption counts for the licenses changed on the user */
    private void updateLicenseConsumptionData(String objectId,ArrayList licenseList,int operationId,String tenantId)
    {
        try
        {
            // The user's current licenses are read from the server-side data; the change is
            // measured against this list.
            ArrayList existingLicenseList=O365MgmtHandlerUtil.getExistingLicensesForUser(objectId);
            ArrayList selectedLicenseList=new ArrayList();
            for(int i=0;i<licenseList.size();i++){
                selectedLicenseList.add(((Properties)licenseList.get(i)).get("LicenseName"));
            }
            // Example for add: selected [A,B] with existing [A] leaves [B], so only B's
            // consumption count goes up.
            if(operationId ==1)// add selected licenses
            {
                for (int k = 0; k < existingLicenseList.size(); k++)//remove existing licenses from selected licenselist. to get  only newly ADDED licenses
                {
                    selectedLicenseList.remove((String) existingLicenseList.get(k));
                }
                O365InfoCache.getInstance().updateLicenseConsumptionData(selectedLicenseList,"add",tenantId);

            }
            else if(operationId ==2)// Replace selected licenses
            {
                O365InfoCache.getInstance().updateLicenseConsumptionData(existingLicenseList,"remove",tenantId);//remove all existing licenses and add selected licenses
                O365InfoCache.getInstance().updateLicenseConsumptionData(selectedLicenseList,"add",tenantId);
            }
            else if(operationId ==3)// remove selected licenses
            {
                // Example for remove: selected [A,B] with existing [B]. A is dropped and k steps
                // back so B, now at index 0, is still checked, leaving [B] to be counted down.
                for (int k = 0; k < selectedLicenseList.size(); k++)//keep only the selected licenses the user currently has
                {
                    if(!existingLicenseList.contains((String) selectedLicenseList.get(k))){
                        selectedLicenseList.remove(k);
                        k--;
                    }
                }
                O365InfoCache.getInstance().updateLicenseConsumptionData(selectedLicenseList,"remove",tenantId);//remove selected  licenses
            }
            else //remove all licenses
            {
                // Remove-all lowers the count for every license the user currently holds, since no
                // selection is given.
                O365InfoCache.getInstance().updateLicenseConsumptionData(existingLicenseList,"remove",tenantId);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Turns a service reply into display text. A reply that is not a JSON object, or that fails to
     * parse, is returned unchanged. A JSON object without friendlyErrorMsg is treated as success.
     * When scanErrorMsg is true, each known service plan name in the friendly text is replaced by
     * its localized display name. replaceAll reads each name as a regular expression. If
     * scanErrorMsg is missing, the friendly text has already been set and is returned unscanned.
     */
    public String getResultString(String result){
        try{
            Object obj = new JSONTokener(result).nextValue();
            if(obj instanceof JSONObject){
                JSONObject json = new JSONObject(result);
                if(json.has("friendlyErrorMsg")){//Only the friendly error message is shown to the end user
                    result = json.getString("friendlyErrorMsg");
                    if(json.getBoolean("scanErrorMsg"))
                    {
                        for (int i = 0; i < servicePlanNames.size(); i++) {
                            String curServicePlan = servicePlanNames.get(i);
                            result = result.replaceAll(curServicePlan, rb.getString(O365MgmtHandler.getDisplayNameForWAADServicePlan(curServicePlan)));
                        }
                    }
                }else{
                    result = "admp.mgmt.common.statmsg.successfully_modified";
                }
            }
        }catch(JSONException e){
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Looks up the SKU_ID stored for a license in O365ServiceLicenseDetails. It matches OBJECT_ID
     * against the name itself or against a criterion built from ":" plus the lowercased name, and
     * reads the first matching row. Returns null when no row matches. Only JSONException is caught
     * here, so a persistence failure reaches commit's outer catch and ends as the generic error.
     */
    public String getLicenseSkuId(String licenseName) throws Exception
    {
        String skuId=null;
        try
        {
            Criteria c = new Criteria(Column.getColumn("O365ServiceLicenseDetails", "OBJECT_ID"), licenseName, 0);
            c = c.or(new Criteria(Column.getColumn("O365ServiceLicenseDetails", "OBJECT_ID"), ":"+licenseName.toLowerCase(), 11));

            DataObject dataObject = CommonUtil.getPersistence().get("O365ServiceLicenseDetails", c);
            if (!dataObject.isEmpty())
            {
                Row row = dataObject.getFirstRow("O365ServiceLicenseDetails");
                skuId = (String) row.get("SKU_ID");
            }
        }
        catch (JSONException e){
            e.printStackTrace();
        }
        return skuId;
    }

}
