/*
 * Backs a layout form field for choosing a tenant's license SKUs and, within each SKU, its service
 * plans. The whole choice lives in one JSON array, accountSKUDetailsList, whose SKU and plan
 * objects carry IS_SELECTED and IS_AUTHORIZED flags. The init overloads fill that array from
 * stored layout rows enriched with the tenant catalog in O365InfoCache, or from a serialized JSON
 * form. addRow and updateRow write it back as one row per plan. Rule handling goes through
 * admpInput, a list of SKU and plan pairs plus marker options, and static helpers convert CSV
 * license text to rule values and back.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;

import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcWAADLicenseSelection extends Component {
    /**
     * Each element is one SKU object with ACCOUNT_SKU_ID and a ServicePlans array. Methods here
     * add or read IS_SELECTED, IS_AUTHORIZED, ACCOUNT_SKU_DISP_VAL and LICENSE_COUNT_TEXT on the
     * SKU, and SERVICE_NAME, SERVICE_NAME_DISP_VAL, TYPE, IS_SELECTED and IS_AUTHORIZED on each
     * plan. Most methods change these objects in place, so any holder of the same array sees the
     * change.
     */
    JSONArray accountSKUDetailsList = new JSONArray();
    JSONObject authorizedAccountSKUDetails = new JSONObject();
    /**
     * Set by isUserChangedValue when the user cleared a selection that had been sent to them.
     * While it is true, hasEmptyValue reports false, so the cleared selection counts as a real
     * value.
     */
    private boolean defaultValueUserInput = false;
    /**
     * Becomes true when any stored row has LICENSE_LIMIT_CHECK set; addRow writes it back onto
     * every row it creates.
     */
    private boolean licenseCheck = false;
	/**
	 * Set by fillMgmtRuleValue when the rule value holds the isRemoveAllO365License marker.
	 * removeValues and the display methods then act on all licenses instead of a list.
	 */
	private boolean removeAllLicences = false;
	/**
	 * Rule setting that adds the chosen licenses to the existing ones instead of replacing them;
	 * fillMgmtRuleValue reads it from the appendValue marker option.
	 */
	private boolean appendValue = false;
    /**
     * Rule value as FcOption entries whose value is an SKU id and whose label is a service plan
     * name, plus marker options labelled appendValue or isRemoveAllO365License.
     */
    private AdmpInput admpInput = new AdmpInput();

    @Override
    public void init(FcLayoutField fcLayoutField) {

        // Passes an empty JSON object, so the two-argument overload only logs and leaves every
        // field at its default.
        this.init(fcLayoutField, new JSONObject());
    }

    @Override
    public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
        super.init(fcLayoutField);
        // An empty JSON object means there is no serialized state to restore; the component keeps
        // its initial empty SKU list and false flags.
        if (fcComponentJsonObject.length() == 0) {
            logg.log(Level.INFO, "Some error occurred with Office 365 License Selection.. ");
        } else {
            this.init(fcComponentJsonObject);
        }
    }

    @Override
    public void init(DataObject dataObject, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
        // Without a DataObject there are no stored rows, so initialization falls back to the JSON
        // path.
        if (dataObject == null) {
            this.init(fcLayoutField, fcComponentJsonObject);
        } else {
            super.init(fcLayoutField);
            // Stored rows are read only when no serialized state is given; a non-empty JSON object
            // wins over the database.
            if (fcComponentJsonObject.length() == 0) {
                Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"),
                        fcLayoutField.getLayoutFieldId(), 0);
                try {
                    // selectedLicenses maps an SKU id to the plans whose row has IS_SELECTED true.
                    // authorizedLicenses maps an SKU id to every plan that has a row at all,
                    // selected or not, and is used below to flag SKUs and plans as authorized.
                    Hashtable<String, ArrayList<String>> selectedLicenses = new Hashtable<String, ArrayList<String>>();
                    Hashtable<String, ArrayList<String>> authorizedLicenses = new Hashtable<String, ArrayList<String>>();
                    // With no stored rows, or in M365 workflow mode, every SKU and plan is flagged
                    // authorized whatever the rows say.
                    boolean skipAuthorizationCheck = (dataObject.isEmpty() || fcLayoutField.isM365WFMode());
                    Iterator it = dataObject.getRows(layoutDatatableName, cri);
                    // When isM365AccDiffers is true the stored rows are skipped entirely. Both
                    // maps then stay empty and nothing comes out selected; only the catalog from
                    // the cache is shown.
                    if (!fcLayoutField.isM365AccDiffers()) {
                        while (it.hasNext()) {
                            Row r = (Row) it.next();
                            String skuSelected = (String) r.get("ACCOUNT_SKU_ID");
                            String servicePlan = (String) r.get("VALUE");
                            // One row with LICENSE_LIMIT_CHECK true is enough to switch
                            // licenseCheck on; nothing in this loop switches it back off.
                            if ((Boolean) r.get("LICENSE_LIMIT_CHECK")) {
                                licenseCheck = true;
                            }
                            // Rows with an empty SKU id or plan are the placeholder row that
                            // addRow writes when there were no plans, and they carry no selection.
                            if (!skuSelected.equals("") && !servicePlan.equals("")) {
                                if ((Boolean) r.get("IS_SELECTED")) {
                                    ArrayList<String> servicePlans = new ArrayList<String>();
                                    // Reuses the existing list for the SKU so plans from several
                                    // rows accumulate. For example, selected rows (SKU_A, P1) and
                                    // (SKU_A, P2) give SKU_A -> [P1, P2].
                                    if (selectedLicenses.get(skuSelected) != null) {
                                        servicePlans = selectedLicenses.get(skuSelected);
                                    }
                                    servicePlans.add(servicePlan);
                                    selectedLicenses.put(skuSelected, servicePlans);
                                }
                                ArrayList<String> authorizedServicePlans = new ArrayList<String>();
                                if (authorizedLicenses.get(skuSelected) != null) {
                                    authorizedServicePlans = authorizedLicenses.get(skuSelected);
                                }
                                authorizedServicePlans.add(servicePlan);
                                authorizedLicenses.put(skuSelected, authorizedServicePlans);
                            }
                        }
                    }
                    // Key set of the SKUs with at least one selected plan; an SKU is marked
                    // selected only if it is in this set.
                    Set<String> skuSet = selectedLicenses.keySet();
                    String m365TenantName = fcLayoutField.getM365AccountName();
                    // With no tenant name there is no catalog to show, and accountSKUDetailsList
                    // stays as it was initialized.
                    if (m365TenantName != null && !m365TenantName.equals("")) {
                        // Hashtable.clone is shallow, so the JSONArray under SKU_DETAILS is still
                        // the cached instance.
                        Properties props = (Properties) O365InfoCache.getInstance()
                                .getO365TenantIdvsLicenseServiceDetails(m365TenantName).clone();
                        if (!props.isEmpty() && props.containsKey("SKU_DETAILS")) {
                            JSONArray accountSKUDetailsList = (JSONArray) props.get("SKU_DETAILS");
                            String waadTenantId = m365TenantName;
                            // Re-parsing the cached array from its text gives a separate copy. The
                            // display values and flags put below therefore do not alter the array
                            // held by O365InfoCache.
                            this.accountSKUDetailsList = new JSONArray(accountSKUDetailsList.toString());
                            AdventNetResourceBundle rb = fcLayoutField.getAdventNetResourceBundle();
                            for (int ind1 = 0; ind1 < this.accountSKUDetailsList.length(); ind1++) {
                                JSONObject accountSKUDet = (JSONObject) this.accountSKUDetailsList.get(ind1);
                                String skuId = (String) accountSKUDet.get("ACCOUNT_SKU_ID");
                                // Null when no stored row names this SKU.
                                ArrayList authorizedServices = authorizedLicenses.get(skuId);
                                // The display name is resolved through the resource bundle, using
                                // the key O365MgmtHandler returns for the SKU id.
                                accountSKUDet.put("ACCOUNT_SKU_DISP_VAL", rb.getString(
                                        O365MgmtHandler.getDispNameForWAADAccountSKU(skuId)));
                                accountSKUDet.put("LICENSE_COUNT_TEXT",
                                        O365MgmtHandler.getLicenseAvailabilityText(skuId, rb, waadTenantId));
                                if (skuSet.contains(skuId)) {
                                    accountSKUDet.put("IS_SELECTED", true);
                                }
                                // IS_SELECTED and IS_AUTHORIZED are only ever set to true here,
                                // never written false, so unflagged entries keep whatever the
                                // catalog copy held.
                                if (authorizedServices != null || skipAuthorizationCheck) {
                                    accountSKUDet.put("IS_AUTHORIZED", true);
                                }
                                JSONArray servPlanList = (JSONArray) accountSKUDet.get("ServicePlans");
                                ArrayList<String> servicePlans = selectedLicenses.get(skuId);
                                for (int ind2 = 0; ind2 < servPlanList.length(); ind2++) {
                                    JSONObject servPlanDet = (JSONObject) servPlanList.get(ind2);
                                    String servicePlan = (String) servPlanDet.get("SERVICE_NAME");
                                    servPlanDet.put("SERVICE_NAME_DISP_VAL",
                                            rb.getString(O365MgmtHandler.getDisplayNameForWAADServicePlan(servicePlan)));
                                    // A plan is selected only when its SKU has selected rows and
                                    // the plan name is among them; the match is by exact String
                                    // equality.
                                    if (servicePlans != null && servicePlans.contains(servicePlan)) {
                                        servPlanDet.put("IS_SELECTED", true);
                                    }
                                    // A plan is authorized when any stored row, selected or not,
                                    // names it under this SKU, or when the check is skipped.
                                    if ((authorizedServices != null && authorizedServices.contains(servicePlan))
                                            || skipAuthorizationCheck) {
                                        servPlanDet.put("IS_AUTHORIZED", true);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Any exception is printed and initialization stops where it failed. The list
                    // keeps whatever enrichment was already applied, because the field was
                    // assigned before the loop.
                    ex.printStackTrace();
                }
            } else {
                this.init(fcComponentJsonObject);
            }
        }

    }

    @Override
    public void init(JSONObject fcComponentJsonObject) {
        try {
            // The value key holds the AdmpInput as JSON text, matching what serializeToJSONObject
            // writes. It is parsed twice: from text to JSONObject, then into AdmpInput.
            if (fcComponentJsonObject.has("value")) {
                String admpInputStr = fcComponentJsonObject.getString("value");
                JSONObject admpInputJSON = new JSONObject(admpInputStr);
                admpInput = new AdmpInput(admpInputJSON);
            }
            // Copied through its text so later in-place changes do not touch the caller's JSON.
            // The key is required: if it is absent, a JSONException skips the optional flags
            // below, leaving them at their previous values.
            accountSKUDetailsList = new JSONArray(fcComponentJsonObject.get("accountSKUDetailsList").toString());
            // Each optional flag keeps its current value when its key is absent.
            if (fcComponentJsonObject.has("defaultValueUserInput")) {
                defaultValueUserInput = fcComponentJsonObject.getBoolean("defaultValueUserInput");
            }
            if (fcComponentJsonObject.has("licenseCheck")) {
                licenseCheck = fcComponentJsonObject.getBoolean("licenseCheck");
            }
            if (fcComponentJsonObject.has("removeAllLicences")) {
                removeAllLicences = fcComponentJsonObject.getBoolean("removeAllLicences");
            }
            if (fcComponentJsonObject.has("appendValue")) {
                appendValue = fcComponentJsonObject.getBoolean("appendValue");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject serializeToJSONObject() {
        // Key names must match those read by init(JSONObject), which rebuilds the component from
        // this object.
        JSONObject fcSingleLineJsonObject = new JSONObject();
        try {
            // Stored as text, which init(JSONObject) parses back with new JSONObject.
            fcSingleLineJsonObject.put("value", admpInput.serializeToJsonObject().toString());
            fcSingleLineJsonObject.put("accountSKUDetailsList", accountSKUDetailsList);
            fcSingleLineJsonObject.put("defaultValueUserInput", defaultValueUserInput);
            fcSingleLineJsonObject.put("licenseCheck", licenseCheck);
			fcSingleLineJsonObject.put("removeAllLicences", removeAllLicences);
			fcSingleLineJsonObject.put("appendValue", appendValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return fcSingleLineJsonObject;
    }

    /**
     * Writes one row per service plan of every SKU, selected or not, with IS_SELECTED recording
     * the choice. This lets init rebuild both the selected set and the authorized set from the
     * same rows.
     */
    @Override
    public void addRow(Row fcFieldRow, DataObject dataObj) throws com.adventnet.persistence.DataAccessException {

        try {
            // check whether there are no licenses selected.. if so, add empty row
            boolean isLicenseSelected = false;
            for (int ind1 = 0; ind1 < accountSKUDetailsList.length(); ind1++) {
                JSONObject accountSKUDet = (JSONObject) accountSKUDetailsList.get(ind1);
                String skuId = (String) accountSKUDet.get("ACCOUNT_SKU_ID");
                JSONArray servPlanList = (JSONArray) accountSKUDet.get("ServicePlans");
                for (int ind2 = 0; ind2 < servPlanList.length(); ind2++) {
                    isLicenseSelected = true;
                    JSONObject servPlanDet = (JSONObject) servPlanList.get(ind2);
                    String service = (String) servPlanDet.get("SERVICE_NAME");
                    Row r = new Row(layoutDatatableName);
                    r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
                    r.set("ACCOUNT_SKU_ID", accountSKUDet.get("ACCOUNT_SKU_ID"));
                    r.set("VALUE", service);
                    // Every plan object must carry IS_SELECTED. A missing key throws, and the
                    // catch leaves the rows added so far in dataObj.
                    r.set("IS_SELECTED", (Boolean) servPlanDet.get("IS_SELECTED"));
                    r.set("LICENSE_LIMIT_CHECK", licenseCheck);
                    dataObj.addRow(r);
                }
            }
            // The placeholder row keeps the field present in the table when there are no plans.
            // init skips it because its SKU and VALUE are empty strings. IS_SELECTED is left unset
            // on it.
            if (!isLicenseSelected) {
                // add empty row
                Row r = new Row(layoutDatatableName);
                r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
                r.set("ACCOUNT_SKU_ID", "");
                r.set("VALUE", "");
                r.set("LICENSE_LIMIT_CHECK", licenseCheck);
                dataObj.addRow(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces all stored rows of the field with rows rebuilt from accountSKUDetailsList. It keeps
     * the LICENSE_LIMIT_CHECK of the old rows rather than this component's licenseCheck field. The
     * return value is always false; problems are reported only through errorHandler or the log.
     */
    @Override
    public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj, Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb) throws DataAccessException {
        // Finds the field's FcLayoutFields row by FIELD_ID; its LAYOUT_FIELD_ID links to the
        // component rows.
        Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), fcLayoutField.getFieldId(), 0);
        try {
            Row fieldsRow = dataObj.getRow("FcLayoutFields", cri);
            // This local variable shadows the field. It starts false and takes its value from the
            // first existing row, so a field with no stored rows is rewritten with the check off.
            boolean licenseCheck = false;
            if (fieldsRow != null) {
                cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"),
                        (Long) fieldsRow.get("LAYOUT_FIELD_ID"), 0);
                Row componentRow = dataObj.getRow(layoutDatatableName, cri);
                if (componentRow != null) {
                    licenseCheck = (Boolean) componentRow.get("LICENSE_LIMIT_CHECK");
                }
                // The old rows are read before deletion because the limit-check flag lives on
                // them; deleting first would lose it.
                dataObj.deleteRows(layoutDatatableName, cri);
                boolean isLicenseSelected = false;
                for (int ind1 = 0; ind1 < accountSKUDetailsList.length(); ind1++) {
                    JSONObject accountSKUDet = (JSONObject) accountSKUDetailsList.get(ind1);
                    JSONArray servPlanList = (JSONArray) accountSKUDet.get("ServicePlans");
                    for (int ind2 = 0; ind2 < servPlanList.length(); ind2++) {
                        // As in addRow, this becomes true once any plan exists; an SKU list with
                        // no plans gets the placeholder row instead.
                        isLicenseSelected = true;
                        JSONObject servPlanDet = (JSONObject) servPlanList.get(ind2);
                        Row r = new Row(layoutDatatableName);
                        r.set("LAYOUT_FIELD_ID", fieldsRow.get("LAYOUT_FIELD_ID"));
                        r.set("ACCOUNT_SKU_ID", accountSKUDet.get("ACCOUNT_SKU_ID"));
                        r.set("VALUE", servPlanDet.get("SERVICE_NAME"));
                        r.set("LICENSE_LIMIT_CHECK", licenseCheck);
                        r.set("IS_SELECTED", (Boolean) servPlanDet.get("IS_SELECTED"));
                        dataObj.addRow(r);
                    }
                }
                if (!isLicenseSelected) {
                    // add empty row
                    Row r = new Row(layoutDatatableName);
                    r.set("LAYOUT_FIELD_ID", fieldsRow.get("LAYOUT_FIELD_ID"));
                    r.set("ACCOUNT_SKU_ID", "");
                    r.set("VALUE", "");
                    r.set("LICENSE_LIMIT_CHECK", licenseCheck);
                    dataObj.addRow(r);
                }
            } else {
                // error to handle condition where the field is not available.
                JSONObject json = new JSONObject();
                json.put("SEVERITY", "FIELD_UNAVAILABILITY");
                json.put("MESSAGE", "FIELD_UNAVAILABILITY");
                errorHandler.put(fcLayoutField.getFieldId(), json);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Compares two JSON Objects returns true if both are different
     */
    @Override
    public boolean isUserChangedValue(FcLayoutField toClientField) {
        // Compares this component, the value coming from the client, against the one that was sent
        // to it, through the typed equals overload below. Any flag difference found there counts
        // as a change.
        boolean returnValue = false;
        FcWAADLicenseSelection toClientC = (FcWAADLicenseSelection) toClientField.getIComponent();
        JSONArray toClientValue = toClientC.getAccountSKUDetailsList();
        JSONArray fromClientValue = getAccountSKUDetailsList();
        returnValue = !this.equals(toClientC);
        // Detects a selection that was sent with at least one SKU and came back with none, meaning
        // the user cleared it. defaultValueUserInput is then set, so hasEmptyValue stops reporting
        // the field as empty. This side effect happens even when only the return value is wanted.
        if (!isSKUSelectionEmpty(toClientValue) && isSKUSelectionEmpty(fromClientValue)) {
            defaultValueUserInput = true;
        }
        return returnValue;
    }

    /**
     * Overloads rather than overrides Object.equals, so it runs only where the argument is
     * statically typed FcWAADLicenseSelection. Returns true when every SKU and plan of this
     * component exists in o with the same IS_SELECTED value. Entries present only in o are not
     * checked, and any JSON error, such as a missing flag, gives false.
     */
    public boolean equals(FcWAADLicenseSelection o) {
        try {
            JSONArray toClientValue = o.getAccountSKUDetailsList();
            JSONArray fromClientValue = this.getAccountSKUDetailsList(); 
            // One map holds both levels: the SKU id alone for the SKU flag, and the SKU id joined
            // to the plan name for plan flags. For example, SKU_A plus P1 gives the key SKU_AP1.
            // Ids and names are trimmed first.
            HashMap<String,Boolean> licSelectionMapping = new HashMap<String,Boolean>();
            for(int i = 0; i < toClientValue.length(); i++) {
                JSONObject toClientValuei = toClientValue.getJSONObject(i);
                String licName = toClientValuei.getString("ACCOUNT_SKU_ID").trim();
                licSelectionMapping.put(licName,toClientValuei.getBoolean("IS_SELECTED"));
                JSONArray toClientValueService = toClientValuei.getJSONArray("ServicePlans");
                for(int j = 0; j < toClientValueService.length(); j++) {
                    JSONObject toClientValueServicej = toClientValueService.getJSONObject(j);
                    String serviceName = toClientValueServicej.getString("SERVICE_NAME").trim();
                    licSelectionMapping.put(licName+serviceName,toClientValueServicej.getBoolean("IS_SELECTED"));
                }
            }
            for(int i = 0; i < fromClientValue.length(); i++) {
                JSONObject fromClientValuei = fromClientValue.getJSONObject(i);
                String licName = fromClientValuei.getString("ACCOUNT_SKU_ID").trim();
                Boolean toClientLicSelectionStatus = licSelectionMapping.get(licName);
                // A missing key means this SKU was not in the value sent to the client, which also
                // counts as different.
                if(toClientLicSelectionStatus == null || !toClientLicSelectionStatus.equals(fromClientValuei.getBoolean("IS_SELECTED"))) {
                    return false;
                }
                JSONArray fromClientValueService = fromClientValuei.getJSONArray("ServicePlans");
                for(int j = 0; j < fromClientValueService.length(); j++) {
                    JSONObject fromClientValueServicej = fromClientValueService.getJSONObject(j);
                    String serviceName = fromClientValueServicej.getString("SERVICE_NAME").trim();
                    Boolean toClientServiceSelectionStatus = licSelectionMapping.get(licName+serviceName);
                    if(toClientServiceSelectionStatus == null || !toClientServiceSelectionStatus.equals(fromClientValueServicej.getBoolean("IS_SELECTED"))) {
                        return false;
                    }
                }

            }
            return true;
        }catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
		// The remove-all setting replaces any listed selection in the text shown for the rule.
		if (removeAllLicences) {
			return  rb.getString("admp.mgmt.fc_layout.common.text_remove_o365_assign_licenses");
		}
        // Builds HTML with one line per selected SKU: its display name in bold, followed by the
        // display names of its selected plans. For example: <b>Plan A : </b>P1, P2<br><b>Plan B :
        // </b>P3.
        String returnVal = "";
        try {
            for (int ind1 = 0; ind1 < accountSKUDetailsList.length(); ind1++) {
                JSONObject accountSKUDet = (JSONObject) accountSKUDetailsList.get(ind1);
                // Every SKU must carry IS_SELECTED here; a missing flag throws, and the catch
                // keeps the text built so far.
                if ((Boolean) accountSKUDet.get("IS_SELECTED")) {
                    JSONArray servPlanList = (JSONArray) accountSKUDet.get("ServicePlans");
                    if (!returnVal.equals("")) {
                        returnVal += "<br>";
                    }
                    returnVal += "<b>" + accountSKUDet.get("ACCOUNT_SKU_DISP_VAL") + " : </b>";
                    for (int ind2 = 0; ind2 < servPlanList.length(); ind2++) {
                        JSONObject servPlanDet = (JSONObject) servPlanList.get(ind2);
                        if ((Boolean) servPlanDet.get("IS_SELECTED")) {
                            // Right after the bold SKU label the text ends with >, so the first
                            // plan gets no separating comma and every later one does.
                            if (!returnVal.endsWith(">")) {
                                returnVal += ", ";
                            }
                            returnVal += servPlanDet.get("SERVICE_NAME_DISP_VAL");
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Falls back to a localized no-license text when no SKU was selected.
        return returnVal.equals("") ? rb.getString("admp.mgmt.fc_layout.component_txt.no_license_selected")
                : returnVal;
    }


    /**
     * Checks a stored rule condition against the plans selected in this component. valueObj
     * carries fieldValues, whose first element is the rule's AdmpInput.
     */
    @Override
    public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId) {
        try {
            if (!valueObj.has("fieldValues")) {
                return false;
            }
            JSONArray valueArray = valueObj.getJSONArray("fieldValues");
            JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
            AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
            ArrayList<FcOption> dbList = admpInput.getMultipleInput();
            ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();
            // Drops the first option, because rule values built by fillRuleValuesFormCSV begin
            // with the appendValue marker, which is not a license. An empty option list throws
            // here, and the method returns false.
            dbList.remove(0);
            // Collects one FcOption per selected plan, with the SKU id as value and the plan name
            // as label, the same shape as the rule options.
            for (int j = 0; j < this.accountSKUDetailsList.length(); j++) {
                JSONObject accountSKUObj = this.accountSKUDetailsList.getJSONObject(j);
                JSONArray servicePlansArray = accountSKUObj.getJSONArray("ServicePlans");
                boolean isAvailable = false;
                for (int k = 0; k < servicePlansArray.length(); k++) {
                    JSONObject servicePlanObj = servicePlansArray.getJSONObject(k);
                    if (servicePlanObj.getBoolean("IS_SELECTED")) {
                        FcOption fcOption = new FcOption(accountSKUObj.getString("ACCOUNT_SKU_ID"),
                                servicePlanObj.getString("SERVICE_NAME"),
                                servicePlanObj.getBoolean("IS_SELECTED"));
                        fcOptionList.add(fcOption);
                    }
                }
            }
            // For MATCH_CRITERIA_IS, both lists must have the same size and every rule option must
            // be found among the selected plans. For example, rule [SKU_A/P1] against selected
            // [SKU_A/P1, SKU_A/P2] fails on size. Under CONTAINS only the lookup runs, so the same
            // pair matches.
            if (matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS) {
                if (dbList.size() != fcOptionList.size()) {
                    return false;
                } else {
                    return isEquals(dbList, fcOptionList);
				}
            } else if (matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_CONTAINS) {
                return isEquals(dbList, fcOptionList);
            } else if (matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS_NOT) {
                if (dbList.size() != fcOptionList.size()) {
                    return true;
                } else {
                    return !isEquals(dbList, fcOptionList);
                }
            } else if (matchCriteriaId == 9) {
                return !isEquals(dbList, fcOptionList);
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true when each entry of dbList has an entry in fcOptionList with the same value and
     * label, ignoring case. The reverse direction is not checked, so an empty dbList always gives
     * true.
     */
    public boolean isEquals(ArrayList<FcOption> dbList, ArrayList<FcOption> fcOptionList) {
        for (int i = 0; i < dbList.size(); i++) {
            boolean isAvailable = false;
            FcOption dbValueObj = dbList.get(i);
            String dbValue = dbValueObj.getValue();
            for (int j = 0; j < fcOptionList.size(); j++) {
                FcOption option = fcOptionList.get(j);
                if(option.getValue().equalsIgnoreCase(dbValue) && option.getLabel().equalsIgnoreCase(dbValueObj.getLabel())) {
					isAvailable = true;
                    break;
                }
            }
            if (!isAvailable) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds the append setting as a bold line below the license text, except when the text is the
     * remove-all or no-license message. In those two cases no license list is shown.
     */
    @Override
	public String getRuleFieldListDisplayValueWithAppend(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
        String returnVal = getRuleFieldListDisplayValue(rb, canAddHelpTxt);
		boolean addAppendText = true;
		// Recognizes those two cases by comparing against the same localized strings that
		// getRuleFieldListDisplayValue returns, so both methods must use the same bundle keys.
		if (returnVal.equals(rb.getString("admp.mgmt.fc_layout.common.text_remove_o365_assign_licenses"))
		|| returnVal.equals(rb.getString("admp.mgmt.fc_layout.component_txt.no_license_selected"))) {
            addAppendText = false;
        }
        if (addAppendText) {
			returnVal += "<br><strong>"
					+ rb.getString("admp.mgmt.user_mgmt.csv_mod_users.append_values") + " : </strong>"
					+ appendValue;
        }
        return returnVal;
    }


    /**
     * Takes the user field's array itself rather than a copy, so later in-place changes through
     * either component affect both. A null list is ignored by the setter.
     */
    @Override
    public void applyTemplate(FcLayoutField userDataField) {
        FcWAADLicenseSelection userC = (FcWAADLicenseSelection) userDataField.getIComponent();
        JSONArray userValue = userC.getAccountSKUDetailsList();
        logg.log(Level.INFO, " APply Template User field update over the template value " + userValue);
        this.setAccountSKUDetailsList(userValue);
    }

    @Override
    public void mergeADValues(FcLayoutField adDataField, FcLayoutField userDataField, Properties configProps) {
        try {
            boolean appendToAD = false;
            if (configProps != null) {
                boolean overrideTemplateConfig = (Boolean) configProps.get("overrideTemplateConfig");
                if (overrideTemplateConfig) {
                    appendToAD = (Boolean) configProps.get("appendValues");
                }
            }

            if (appendToAD) {
                FcWAADLicenseSelection iComponent = (FcWAADLicenseSelection) adDataField.getIComponent();
                // need to put the value from the AD user
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delegates with no config, so no CSV filtering of the attribute happens.
     */
    @Override
    public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
        this.setAttributesToAD(fcLayoutField, isModification, null);
    }

    /**
     * Puts the SKU array into the field's first attribute, the only one this component uses.
     */
    @Override
    public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification, Properties configProps) {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        // it is a single return value..so there will be only one attribute
        FcAttributes fcAttribute = fcAttributesList.get(0);
        // On creation an empty selection becomes null, so no value is written. On modification the
        // array is passed even when nothing is selected.
        if (!isModification && hasEmptyValue()) {
            //for modification  ignoring the Empty values..
            fcAttribute.setAttributeValue(null);
        } else {
            fcAttribute.setAttributeValue(this.getAccountSKUDetailsList());
        }
        // In CSV-driven runs, an attribute that appears in the CSV header but was not chosen by
        // the user is excluded through dontUpdateAttributeInAD, whatever value was set above.
        // configProps must then hold both csvLdapNames and selectedLdapNames.
        if (configProps != null) {
            String ldapName = fcAttribute.getAttribLdapName();
            ArrayList csvLdapNames = (ArrayList) configProps.get("csvLdapNames");
            ArrayList selectedLdapNames = (ArrayList) configProps.get("selectedLdapNames");
            if (csvLdapNames.contains(ldapName) && !selectedLdapNames.contains(ldapName)) {
                dontUpdateAttributeInAD(fcAttribute);
            }
        }
    }

    /**
     * Prefers the value already set on the user module's first attribute. Only when that is null
     * does it show this component's selection, as text from getSelectedLicenseAsReadableString.
     */
    @Override
    public void setValueForBulkDisplay(FcLayoutField fcLayoutField, FcLayoutField userLayoutField, Properties prop) {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcWAADLicenseAttrib = fcAttributesList.get(0);// it is a single return value..so there will be only one attribute
        if (userLayoutField != null) {
            ArrayList<FcAttributes> userDataFcAttributesList = userLayoutField.getFcAttributeList();
            FcAttributes userDataFcAttribute = userDataFcAttributesList.get(0);
            if (userDataFcAttribute.getAttribValue() == null) {
                fcWAADLicenseAttrib.setAttributeValue(getSelectedLicenseAsReadableString());
            } else {
                fcWAADLicenseAttrib.setAttributeValue(userDataFcAttribute.getAttribValue());
            }
        } else {
            // no import or not modification.. we pick only application attribute value.. rather than user module attribute
            fcWAADLicenseAttrib.setAttributeValue(getSelectedLicenseAsReadableString());
        }
    }

    /**
     * Shows null for an empty selection, otherwise the readable license text. prop must not be
     * null, since it is read before any check.
     */
    @Override
    public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop) {

        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcWAADLicenseAttrib = fcAttributesList.get(0);// it is a single return value..so there will be only one attribute
        boolean showInUI = false;
        if (prop.get("csvLdapNames") != null) {
            ArrayList csvLdapNames = (ArrayList) prop.get("csvLdapNames");
            if (csvLdapNames.contains(fcWAADLicenseAttrib.getAttribLdapName()) && !fcLayoutField.getIsHidden()
                    && !fcLayoutField.getIsReadOnly()) {
                showInUI = true;
            }
        }
        if (hasEmptyValue()) {
            fcWAADLicenseAttrib.setAttributeValue(null);
        } else {
            fcWAADLicenseAttrib.setAttributeValue(getSelectedLicenseAsReadableString());
        }
    }

    /**
     * Builds plain text of the selected SKUs separated by commas. An SKU whose plans are all
     * selected shows only its display name; otherwise the selected plan names follow in brackets
     * from ArrayList.toString, as in Plan A, Plan B[P1, P2]. Returns null instead of an empty
     * string when nothing is selected.
     */
    private String getSelectedLicenseAsReadableString() {
        String returnStr = "";
        try {
            //String -> list of string
            for (int ind1 = 0; ind1 < accountSKUDetailsList.length(); ind1++) {
                JSONObject accountSKUDet = (JSONObject) accountSKUDetailsList.get(ind1);
                // The has checks let SKUs and plans without the flag count as unselected instead
                // of throwing.
                if (accountSKUDet.has("IS_SELECTED") && accountSKUDet.getBoolean("IS_SELECTED")) {
                    if (returnStr.length() > 0) {
                        returnStr += ", ";
                    }
                    returnStr += accountSKUDet.getString("ACCOUNT_SKU_DISP_VAL");
                    JSONArray servicePlanDetails = (JSONArray) accountSKUDet.get("ServicePlans");
                    ArrayList selectedServPlanList = new ArrayList();
                    for (int ind2 = 0; ind2 < servicePlanDetails.length(); ind2++) {
                        JSONObject servPlanDet = (JSONObject) servicePlanDetails.get(ind2);
                        if (servPlanDet.has("IS_SELECTED") && servPlanDet.getBoolean("IS_SELECTED")) {
                            selectedServPlanList.add(servPlanDet.getString("SERVICE_NAME_DISP_VAL"));
                        }
                    }
                    // Comparing the counts avoids listing every plan when the whole SKU is chosen.
                    // A selected SKU with no selected plans shows as Name[].
                    if (selectedServPlanList.size() != servicePlanDetails.length()) {
                        returnStr += selectedServPlanList.toString();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return returnStr.equals("") ? null : returnStr;
    }

    /**
     * Fills the selection from one CSV row, using the column whose header equals the attribute's
     * LDAP name, ignoring case. The current selection is cleared and rebuilt from that cell.
     * Returns true, and records the header in filledheaders, only when there is an SKU list to
     * fill.
     */
    @Override
    public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop) throws Exception {
        boolean isFilled = false;
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);

        String ldapName = fcAttribute.getAttribLdapName();
        String domainName = (String) prop.get("domainName");
        for (int i = 0; i < headerVector.size(); i++) {
            String headerLdapName = headerVector.get(i).toString();
            if (ldapName.equalsIgnoreCase(headerLdapName)) {
                // Clearing first makes the CSV value replace the selection rather than add to it;
                // the reset runs even when the SKU list turns out to be empty.
                this.resetAccountSKUDetailsList();//reset the list...
                if (accountSKUDetailsList != null && accountSKUDetailsList.length() > 0) {
                    // The tenant prefix comes from the first SKU id, so ids written without a
                    // tenant in the CSV can still match prefixed ids in the list.
                    String tenantName = getTenentNameFromAccSKUDetailsList(accountSKUDetailsList);
                    String value = valueVector.get(i).toString(); // to add checkbox differentitate for multiple values
                    String[] multiValuesArray = FcLayoutUtil.getMultiValuesFromCSV(value);
                    for (String licenseVal : multiValuesArray) {  
                        boolean selectAll = false;
                        String selectedSkuId = "";
                        ArrayList selectedPlanList = new ArrayList();
                        licenseVal = licenseVal.trim();
                        if(licenseVal.length() == 0){
                          continue;  
                        }
                        // A value without a comma names a whole SKU; with commas it reads
                        // SKU,plan,plan. For example, tenantA:SKU_A,P1,P2 is cut after the last
                        // colon to SKU_A,P1,P2, split into SKU_A and [p1, p2], then prefixed back
                        // to tenantA:SKU_A.
                        int lastIndex = licenseVal.lastIndexOf(",");

                        // To identify that input value is only of sku. Hence,we should select all service plan for that sku.
                        if (lastIndex == -1) {
                            selectedSkuId = getTenentAppendedselectedSkuId(licenseVal, tenantName);
                            selectAll = true;
                        } else {
                            // If service plans are also given with sku.Then we need service plans name and its sku.
                            licenseVal = licenseVal.substring(licenseVal.lastIndexOf(":") + 1, licenseVal.length());
                            String[] multiValuesArray1 = licenseVal.split(",");
                            selectedSkuId = multiValuesArray1[0].trim();

                            // The prefix is added only when the tenant name is longer than one
                            // character and the id has no colon of its own.
                            if (selectedSkuId.indexOf(":") == -1 && tenantName.length() > 1) {
                                selectedSkuId = tenantName + ":" + selectedSkuId;
                            }
                            selectedPlanList = getSelectedPlanList(multiValuesArray1);
                        }
                        // Need to select the sku in the list by iterating the list
                        for (int ind1 = 0; ind1 < accountSKUDetailsList.length(); ind1++) {
                            JSONObject accountSKUDet = (JSONObject) accountSKUDetailsList.get(ind1);
                            String skuId = (String) accountSKUDet.get("ACCOUNT_SKU_ID");
                            if (skuId.equalsIgnoreCase(selectedSkuId.trim())) {
                                // Selecting an SKU never clears other selections, so a later value
                                // naming the same SKU adds plans to it.
                                accountSKUDet.put("IS_SELECTED", true);
                                // need to iterate the plan list and select service plans by iterating the list
                                JSONArray servPlanList = (JSONArray) accountSKUDet.get("ServicePlans");
                                for (int ind2 = 0; ind2 < servPlanList.length(); ind2++) {
                                    JSONObject servPlanDet = (JSONObject) servPlanList.get(ind2);
                                    String servicePlan = (String) servPlanDet.get("SERVICE_NAME");
                                    if (selectedPlanList.contains(servicePlan.toLowerCase()) || selectAll) {
                                        servPlanDet.put("IS_SELECTED", true);
                                    }
                                }
                            }
                        }
                    }
                    filledheaders.add(headerLdapName);
                    isFilled = true;
                }
            }
        }
        return isFilled;
    }

    /**
     * Strips any tenant prefix up to the last colon and re-adds the given tenant. For example,
     * other:SKU_A with tenant tenantA gives tenantA:SKU_A. With a tenant name of one character or
     * less, the bare id SKU_A is returned.
     */
    public static String getTenentAppendedselectedSkuId(String licenseVal, String tenantName) {
        String selectedSkuId = licenseVal;
        selectedSkuId = selectedSkuId.substring(selectedSkuId.lastIndexOf(":") + 1, selectedSkuId.length());
        if (selectedSkuId.indexOf(":") == -1 && tenantName.length() > 1) {
            selectedSkuId = tenantName + ":" + selectedSkuId;
        }
        return selectedSkuId;
    }

    /**
     * Skips index 0, which holds the SKU id, and keeps the rest trimmed and lowercased. Entries
     * whose untrimmed length is one or less are dropped, so [SKU_A, " P1", ""] gives [p1].
     */
    public static ArrayList getSelectedPlanList(String[] multiValuesArray1) {
        ArrayList selectedPlanList = new ArrayList();
        for (int k = 1; k < multiValuesArray1.length; k++) {
            String s = multiValuesArray1[k];
            if (s != null && s.length() > 1) {
                selectedPlanList.add(s.trim().toLowerCase());
            }
        }
        return selectedPlanList;
    }

    /**
     * Takes the text before the last colon of the first SKU id, so tenantA:SKU_A gives tenantA, or
     * an empty string when there is no colon. The array must not be empty.
     */
    public static String getTenentNameFromAccSKUDetailsList(JSONArray accountSKUDetailsList) {
        JSONObject accountSKUDet1 = (JSONObject) accountSKUDetailsList.get(0);
        String skuId1 = (String) accountSKUDet1.get("ACCOUNT_SKU_ID");
        if (skuId1.indexOf(":") != -1) {
            return skuId1.substring(0, skuId1.lastIndexOf(":"));
        }
        return "";
    }

    /**
     * Saves the SKU array as JSON text into the attribute's column of the bulk layout table, for
     * one object index and for non-custom fields only. The row for that object index is created
     * when missing, then updated.
     */
    @Override
    public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);// it is a single return value..so there will be only one attribute
        if (!fcLayoutField.getIsCustomField()) {
            String accountSKUDetJsonStr = this.getAccountSKUDetailsList().toString();
            Iterator objIndexIt = dataObj.getRows("FcBulkUserSelectedIamAppVals");
            Boolean fillData = false;
            // Data is written for objectIndexType userDataId, or otherwise only when some
            // FcBulkUserSelectedIamAppVals row has IAMAPP_ID 3.
            if (objectIndexType.intValue() == FcExecuteActionConstants.userDataId) {
                fillData = true;
            } else {
                while (objIndexIt.hasNext()) {
                    Row objIndexRow = (Row) objIndexIt.next();
                    Integer iamAppId = (Integer) objIndexRow.get("IAMAPP_ID");
                    if (iamAppId.intValue() == 3) {
                        fillData = true;
                    }
                }
            }
            if (accountSKUDetJsonStr != null && !accountSKUDetJsonStr.equals("") && fillData) {
                String bulkLayoutTableName = fcAttribute.getBulkLayoutTableName();
                if (bulkLayoutTableName != null && !bulkLayoutTableName.equals("")) {
                    // Reuses the existing row for this object index, so fields sharing the table
                    // each fill their own column of one row instead of adding rows.
                    Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
                    if (row == null) {
                        row = new Row(bulkLayoutTableName);
                        row.set("OBJECT_INDEX_ID", objectIndexId);
                        row.set("OBJECT_INDEX_TYPE", objectIndexType);
                        dataObj.addRow(row);
                    }
                    row.set(fcAttribute.getAttribColumnName(), accountSKUDetJsonStr);
                    dataObj.updateRow(row);
                }
            }
        }
    }

    /**
     * Reverse of addRowForBulkMgmt: reads the first row of the bulk table and parses its column
     * back into accountSKUDetailsList. Returns true only when the column held a value.
     */
    @Override
    public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException {
        boolean hasValue = false;
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);// it is a single return value..so there will be only one attribute
        String bulkLayoutTableName = fcAttribute.getBulkLayoutTableName();
        if (bulkLayoutTableName != null && !bulkLayoutTableName.equals("") && !dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName)) {
            Row row = dataObj.getFirstRow(bulkLayoutTableName);
            if (row != null) {
                if (row.get(fcAttribute.getAttribColumnName()) != null) {
                    hasValue = true;
                }
                try {
                    String accountSKUDetJsonStr = (String)row.get(fcAttribute.getAttribColumnName());
                    // A null column clears the list. Unparsable text leaves the previous list in
                    // place, while hasValue may already be true.
                    if(accountSKUDetJsonStr == null) {
                        this.setAccountSKUDetailsList(new JSONArray());
                    } else {
                        this.setAccountSKUDetailsList(new JSONArray(accountSKUDetJsonStr));
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return hasValue;
    }
    
    /**
     * Reports empty only when there is a non-empty SKU list, no SKU is selected, and the user did
     * not clear the selection on purpose. Plan flags are not looked at, so an SKU marked selected
     * counts even with no plans selected.
     */
    @Override
    public boolean hasEmptyValue() {
        if (accountSKUDetailsList != null && accountSKUDetailsList.length() > 0 && !defaultValueUserInput) {
            return isSKUSelectionEmpty(accountSKUDetailsList);
        }
        return false;
    }

    /**
     * Any JSON error is treated as an empty selection.
     */
    private boolean isSKUSelectionEmpty(JSONArray accountSKUList) {
        try {
            for (int indx1 = 0; indx1 < accountSKUList.length(); indx1++) {
                JSONObject accountSKUDet = (JSONObject) accountSKUList.get(indx1);
                if (accountSKUDet.has("IS_SELECTED")
                        && accountSKUDet.getBoolean("IS_SELECTED")) {
                    return false;
                }
            }
            return true;
        } catch (JSONException ex) {
            ex.printStackTrace();
            return true;
        }
    }

    /**
     * Returns the live array, so validation sees, and may change, the same objects.
     */
    @Override
    public Object getValueForValidation() {
        return accountSKUDetailsList;
    }

    /**
     * Builds the license value the directory side currently holds and stores it in adDataContainer
     * on a cloned field. When showADValue is set, it also merges that value into this component's
     * own selection. Under Licenses, valuesList holds Properties that map a native SKU id to the
     * list of assigned plan names.
     */
    @Override
    public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer,
            Properties valuesList, Properties prop, boolean showADValue) {
        try {
            if (!valuesList.containsKey("Licenses")) {
                return;
            }
            ArrayList valueList = (ArrayList) valuesList.get("Licenses");
            // Works on a deep copy with every selection cleared, so the directory view starts from
            // nothing and this component's list is left untouched.
            JSONArray adLicenseDetailsList = clone(accountSKUDetailsList);
            adLicenseDetailsList = resetAccountSKUDetailsList(adLicenseDetailsList);

            // Marking as --> License Automatically Assigned from External installations
            for (int ind3 = 0; ind3 < valueList.size(); ind3++) {
                Properties nativeSkuIdDetails = (Properties) valueList.get(ind3);
                Enumeration en = nativeSkuIdDetails.keys();
                while (en.hasMoreElements()) {
                    String nativeKey = (String) en.nextElement();
                    ArrayList nativePlanList = (ArrayList) nativeSkuIdDetails.get(nativeKey);
                    if (adLicenseDetailsList != null && adLicenseDetailsList.length() > 0) {
                        // Need to select the sku in the list by iterating the list
                        for (int ind1 = 0; ind1 < adLicenseDetailsList.length(); ind1++) {
                            JSONObject adAccountSKUDet = (JSONObject) adLicenseDetailsList.get(ind1);
                            String adSkuId = (String) adAccountSKUDet.get("ACCOUNT_SKU_ID");
                            // SKU ids match ignoring case, after the native key is trimmed.
                            if (adSkuId.equalsIgnoreCase(nativeKey.trim())) {
                                adAccountSKUDet.put("IS_SELECTED", true);
                                // need to iterate the plan list and select service plans by iterating the list
                                JSONArray adServPlanList = (JSONArray) adAccountSKUDet.get("ServicePlans");
                                for (int ind2 = 0; ind2 < adServPlanList.length(); ind2++) {
                                    JSONObject adServPlanDet = (JSONObject) adServPlanList.get(ind2);
                                    String servicePlan = (String) adServPlanDet.get("SERVICE_NAME");
                                    String planType = (String) adServPlanDet.get("TYPE");
                                    //                                         Service Plan should be marked as AutoAssigned only if it is
                                    //                                         User / unassigned. User Instance is not needed to be marked
                                    //                                         as AutoAssigned
                                    if (nativePlanList.contains(servicePlan) || !planType.equalsIgnoreCase("User")) {
                                        adServPlanDet.put("IS_SELECTED", true);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The directory copy is attached to a clone of the field and stored in adDataContainer
            // under the field id.
            FcLayoutField adField = fcLayoutField.clone();
            ((FcWAADLicenseSelection) adField.getIComponent()).setAccountSKUDetailsList(adLicenseDetailsList);

            adDataContainer.put(adField.getFieldId(), adField);
            if (showADValue) {
                // This second copy keeps the template selections, so the directory assignments are
                // added on top and nothing already selected is cleared; the result becomes this
                // component's list.
                JSONArray adAndTemplateLicList = clone(accountSKUDetailsList);
                // updating license selection with AD value :
                //(TEMPLATE Merge Value + ExternalImport Licenses(which is AD auto Assigned.))
                for (int ind3 = 0; ind3 < valueList.size(); ind3++) {
                    Properties nativeSkuIdDetails = (Properties) valueList.get(ind3);
                    Enumeration en = nativeSkuIdDetails.keys();
                    while (en.hasMoreElements()) {
                        String nativeKey = (String) en.nextElement();
                        ArrayList nativePlanList = (ArrayList) nativeSkuIdDetails.get(nativeKey);
                        if (adAndTemplateLicList != null && adAndTemplateLicList.length() > 0) {
                            // Need to select the sku in the list by iterating the list
                            for (int ind1 = 0; ind1 < adAndTemplateLicList.length(); ind1++) {
                                JSONObject adAndTemplateAccSKUDet = (JSONObject) adAndTemplateLicList.get(ind1);
                                String adAndTemplateSkuId = (String) adAndTemplateAccSKUDet.get("ACCOUNT_SKU_ID");
                                if (adAndTemplateSkuId.equalsIgnoreCase(nativeKey.trim())) {
                                    adAndTemplateAccSKUDet.put("IS_SELECTED", true);
                                    // need to iterate the plan list and select service plans by iterating the list
                                    JSONArray adServPlanList = (JSONArray) adAndTemplateAccSKUDet.get("ServicePlans");
                                    for (int ind2 = 0; ind2 < adServPlanList.length(); ind2++) {
                                        JSONObject adAndTemplateServPlanDet
                                                = (JSONObject) adServPlanList.get(ind2);
                                        String servicePlan = (String) adAndTemplateServPlanDet.get("SERVICE_NAME");
                                        String planType = (String) adAndTemplateServPlanDet.get("TYPE");
                                        //                                        Service Plan should be marked as AutoAssigned only if it is
                                        //                                        User / unassigned. User Instance is not needed to be marked
                                        //                                        as AutoAssigned
                                        if (nativePlanList.contains(servicePlan) || !planType.equalsIgnoreCase("User")) {
                                            adAndTemplateServPlanDet.put("IS_SELECTED", true);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                this.setAccountSKUDetailsList(adAndTemplateLicList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads a management rule value into the component. The new AdmpInput replaces admpInput, the
     * marker options set removeAllLicences and appendValue, and accountSKUDetailsList is
     * re-flagged so each SKU and plan is selected exactly when the rule names it.
     */
    @Override
    public void fillMgmtRuleValue(JSONObject valueObj) {
        try {
            if (valueObj.has("fieldValues")) {
                JSONArray valueArray = valueObj.getJSONArray("fieldValues");
                JSONObject admpInputJsonObj = valueArray.getJSONObject(0);

                AdmpInput existingValue = new AdmpInput();
				// Both flags are reset first, so a rule without the markers leaves them false.
				appendValue = false;
				removeAllLicences = false;
                // existingValue holds what was selected before the rule is applied, taken from the
                // SKU list when there is one, otherwise from the previous admpInput. It is merged
                // back only when appendValue is set.
                if (accountSKUDetailsList.length() > 0) {
                    // Converting accountSKUDetailsList to AdmpInput format to process it
                    for (int ind1 = 0; ind1 < accountSKUDetailsList.length(); ind1++) {
                        JSONObject accountSKUDet = (JSONObject) accountSKUDetailsList.get(ind1);
                        String skuId = (String) accountSKUDet.get("ACCOUNT_SKU_ID");
                        JSONArray servPlanList = (JSONArray) accountSKUDet.get("ServicePlans");
                        for (int ind2 = 0; ind2 < servPlanList.length(); ind2++) {
                            JSONObject servPlanDet = (JSONObject) servPlanList.get(ind2);
                            boolean isSPSelected = (Boolean) servPlanDet.get("IS_SELECTED");
                            if (isSPSelected) {
                                String servicePlan = (String) servPlanDet.get("SERVICE_NAME");
                                FcOption fcOption = new FcOption(skuId, servicePlan, true);
                                existingValue.getMultipleInput().add(fcOption);
                            }
                        }
                    }
                } else {
                    existingValue = admpInput;
                }
                admpInput = new AdmpInput(admpInputJsonObj);
                Hashtable<String, ArrayList<String>> selectedLicenses = new Hashtable<String, ArrayList<String>>();
				if (admpInput.getIsMultiple()) {
                    ArrayList<FcOption> optionList = admpInput.getMultipleInput();
                    ArrayList<FcOption> existingOptionList = existingValue.getMultipleInput();
                    for (int i = 0; i < optionList.size(); i++) {
                        FcOption option = optionList.get(i);
                        String skuSelected = option.getValue();
                        String servicePlan = option.getLabel();
						// The remove-all marker stops the loop, so options after it are not read
						// and selectedLicenses keeps only the entries before it.
						if (servicePlan.equalsIgnoreCase("isRemoveAllO365License")) {
							removeAllLicences = true;
							break;
						}
						if (servicePlan.equalsIgnoreCase("appendValue")) {
							// The append marker carries its setting in the value: "true" switches
							// it on, and any other value leaves it off.
							if (skuSelected.equalsIgnoreCase("true")) {
								appendValue = true;
							}
						} else {
							ArrayList<String> servicePlans = null;
							// The tenant prefix is removed from the SKU key when the SKU list has
							// no such id, so tenantA:SKU_A then becomes SKU_A.
							if (skuSelected.contains(":")
									&& getServicePlanBySKUId(skuSelected, accountSKUDetailsList) == null) {
								skuSelected = skuSelected.substring(skuSelected.lastIndexOf(":") + 1);
							}
							if (selectedLicenses.get(skuSelected) != null) {
								servicePlans = selectedLicenses.get(skuSelected);
							} else {
								servicePlans = new ArrayList<String>();
								selectedLicenses.put(skuSelected, servicePlans);
							}
							servicePlans.add(servicePlan);
						}
                    }
					// With append, earlier selections are added to both admpInput and
					// selectedLicenses, skipping options and plans already present. The rule then
					// adds to what was selected instead of replacing it.
					if (appendValue) {
						for (int i = 0; i < existingOptionList.size(); i++) {
							FcOption option = existingOptionList.get(i);
							String skuSelected = option.getValue();
							String servicePlan = option.getLabel();
							if (!servicePlan.equalsIgnoreCase("appendValue")) {
								if (!admpInput.getMultipleInput().contains(option)) {
									admpInput.getMultipleInput().add(option);
								}
								ArrayList<String> servicePlans = null;
								if (selectedLicenses.get(skuSelected) != null) {
									servicePlans = selectedLicenses.get(skuSelected);
								} else {
									servicePlans = new ArrayList<String>();
									selectedLicenses.put(skuSelected, servicePlans);
								}
								if (!servicePlans.contains(servicePlan)) {
									servicePlans.add(servicePlan);
								}
							}
						}
					}
                }
                // Every SKU and plan gets an explicit flag here, so earlier selections missing
                // from the key set are cleared. An SKU is selected when its ACCOUNT_SKU_ID equals
                // a key exactly, and a plan when its name is in that key's list.
                Set<String> skuSet = selectedLicenses.keySet();
                for (int ind1 = 0; ind1 < accountSKUDetailsList.length(); ind1++) {
                    JSONObject accountSKUDet = (JSONObject) accountSKUDetailsList.get(ind1);
                    String skuId = (String) accountSKUDet.get("ACCOUNT_SKU_ID");
                    boolean isSkuSelected = skuSet.contains(skuId);
                    accountSKUDet.put("IS_SELECTED", isSkuSelected);
                    JSONArray servPlanList = (JSONArray) accountSKUDet.get("ServicePlans");
                    ArrayList<String> selectedServicePlans = selectedLicenses.get(skuId);
                    for (int ind2 = 0; ind2 < servPlanList.length(); ind2++) {
                        JSONObject servPlanDet = (JSONObject) servPlanList.get(ind2);
                        String servicePlan = (String) servPlanDet.get("SERVICE_NAME");
                        boolean isSPSelected = selectedServicePlans != null
                                && selectedServicePlans.contains(servicePlan);
                        servPlanDet.put("IS_SELECTED", isSPSelected);
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public AdmpInput getAdmpInput() {
        return admpInput;
    }

    @Override
    public ArrayList<AdmpInput> getAdmpInputList() {
        ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
        try {
            AdmpInput admpInput = new AdmpInput();
            ArrayList<FcOption> multipleInputList = new ArrayList<FcOption>();
            Hashtable<String, ArrayList<String>> selectedLicenses = new Hashtable<String, ArrayList<String>>();
			// Converting accountSKUDetailsList to AdmpInput format to process it
            for (int ind1 = 0; ind1 < accountSKUDetailsList.length(); ind1++) {
                JSONObject accountSKUDet = (JSONObject) accountSKUDetailsList.get(ind1);
                String skuId = (String) accountSKUDet.get("ACCOUNT_SKU_ID");
                boolean licenceSelected = accountSKUDet.has("IS_SELECTED") && accountSKUDet.getBoolean("IS_SELECTED");
                JSONArray servPlanList = (JSONArray) accountSKUDet.get("ServicePlans");
                ArrayList<String> selectedServicePlans = selectedLicenses.get(skuId);
				for (int ind2 = 0; ind2 < servPlanList.length(); ind2++) {
                    JSONObject servPlanDet = (JSONObject) servPlanList.get(ind2);
                    String servicePlan = (String) servPlanDet.get("SERVICE_NAME");
					boolean servicePlanSelected = servPlanDet.has("IS_SELECTED")
							&& servPlanDet.getBoolean("IS_SELECTED");
					if (servPlanDet.has("IS_SELECTED") && servPlanDet.getBoolean("IS_SELECTED")) {
						admpInput.setIsMultiple(true);
                        FcOption fcOption = new FcOption(skuId, servicePlan, true);
                        multipleInputList.add(fcOption);
                    }
                }
            }
            admpInput.setMultipleInput(multipleInputList);
            admpInputList.add(admpInput);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return admpInputList;
    }

    /**
     * Null is ignored and the current list stays; otherwise the given array is kept by reference.
     */
    public void setAccountSKUDetailsList(JSONArray userValue) {
        if (userValue != null) {
            this.accountSKUDetailsList = userValue;
        }
    }

    public JSONArray getAccountSKUDetailsList() {
        return accountSKUDetailsList;
    }

    /**
     * True when stored rows or serialized state asked for a license limit check.
     */
    public boolean licenseLimitCheckNeeded() {
        return licenseCheck;
    }

    /**
     * Clears the flags in place; the field ends up pointing to the same array.
     */
    public void resetAccountSKUDetailsList() {
        accountSKUDetailsList = this.resetAccountSKUDetailsList(accountSKUDetailsList);
    }

    /**
     * Sets IS_SELECTED to false on every SKU and every plan of the given array, in place, and
     * returns that same array. Null or empty input is returned unchanged.
     */
    public JSONArray resetAccountSKUDetailsList(JSONArray accountSKUDetailsList) {
        try {
            if (accountSKUDetailsList != null && accountSKUDetailsList.length() > 0) {
                for (int ind1 = 0; ind1 < accountSKUDetailsList.length(); ind1++) {
                    JSONObject accountSKUDet = (JSONObject) accountSKUDetailsList.get(ind1);
                    String skuId = (String) accountSKUDet.get("ACCOUNT_SKU_ID");
                    accountSKUDet.put("IS_SELECTED", false);
                    JSONArray servPlanList = (JSONArray) accountSKUDet.get("ServicePlans");
                    for (int ind2 = 0; ind2 < servPlanList.length(); ind2++) {
                        JSONObject servPlanDet = (JSONObject) servPlanList.get(ind2);
                        String servicePlan = (String) servPlanDet.get("SERVICE_NAME");
                        servPlanDet.put("IS_SELECTED", false);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return accountSKUDetailsList;
    }

    /**
     * Marks each SKU and plan as authorized or not for the current login, writing IS_AUTHORIZED
     * explicitly as true or false, whereas init only ever sets it true. The authorized SKUs and
     * plans come from FcLayoutUtil.getAuthorizedSKUDetails for the account name and login id.
     */
    @Override
    public void setAuthorizationDetails(FcLayoutField fcLayoutField, JSONObject authorizationDetails) {
        try {
            ADMPAuthObject authObject = (ADMPAuthObject)authorizationDetails.get("authObject");
            Long loginId = authObject.getLoginId();
            // A reviewer acting on a workflow request still in created status is checked with the
            // admin login id rather than their own.
            if (loginId != CommonUtil.ADMIN_LOGIN_ID && authObject.isReviewer() && WorkFlowUtil.getWorkflowStatus((Long)authorizationDetails.get("requestId"))== WorkFlowUtil.WORKFLOW_STATUS_CREATED){
                loginId = CommonUtil.ADMIN_LOGIN_ID;
            }
            // Requesters in workflow mode skip the check, so every SKU and plan is marked
            // authorized.
            boolean skipAuthCheck = (authorizationDetails.optBoolean("isWorkflowMode",false) && authObject.isRequester());
            String accountName = fcLayoutField.getM365AccountName();
            if(accountName.equals("")){
                accountName = authorizationDetails.optString("m365AccountName",""); //In bulk and Ruled direct (modified in simple scenario) there will be no fcLayoutField.getM365AccountName() so get from the authorizationDetails
            }
            AdventNetResourceBundle rb = fcLayoutField.getAdventNetResourceBundle();
            rb = rb!=null? rb: ResourceBundleMgr.getInstance().getBundle(); //In bulk and rule and modified scenario there will be no fcLayoutField adventNetResource bundle so read the resourcebundle from the ResourceBundleMgr
            HashMap<String,ArrayList> authorizedSKUDetails = FcLayoutUtil.getAuthorizedSKUDetails(accountName,rb,loginId);
            JSONArray skuDetails = this.getAccountSKUDetailsList();
            for (int i = 0; i < skuDetails.length(); i++) {
                JSONObject accountSKUDet = (JSONObject) skuDetails.get(i);
                String licName = (String) accountSKUDet.get("ACCOUNT_SKU_ID");
                boolean isLicAuthorized = false;
                ArrayList<String> authorizedPlans = new ArrayList<String>();
                // A plan is authorized only when its SKU is a key and the plan name is in that
                // SKU's list. For example, SKU_A -> [P1] makes SKU_A and P1 authorized and P2
                // unauthorized.
                if (authorizedSKUDetails.containsKey(licName)) {
                    //the sku is authorized - check for the serviceplans
                    isLicAuthorized = true;
                    authorizedPlans = authorizedSKUDetails.get(licName);
                }
                //if the skuid and the serviceplan authorized in authorizedSKUDetails - both exist - mark it as authorized else mark the plan as unauthorized.
                accountSKUDet.put("IS_AUTHORIZED", isLicAuthorized || skipAuthCheck);
                JSONArray servPlanList = (JSONArray) accountSKUDet.get("ServicePlans");
                for (int j = 0; j < servPlanList.length(); j++) {
                    JSONObject servPlanDet = (JSONObject) servPlanList.get(j);
                    String spName = (String) servPlanDet.get("SERVICE_NAME");
                    if((isLicAuthorized && authorizedPlans.contains(spName)) || skipAuthCheck) { //mark it as authorized if skip Auth Check is True
                         servPlanDet.put("IS_AUTHORIZED", true);
                    } else {
                         servPlanDet.put("IS_AUTHORIZED", false);
                    }
                }
            }
            // The array was changed in place; setting it again keeps the same reference.
            this.setAccountSKUDetailsList(skuDetails);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deep-copies nested arrays and objects recursively. Leaf values such as strings, numbers and
     * booleans are put into the copy as they are.
     */
    public static JSONArray clone(JSONArray source) throws Exception {
        JSONArray result = new JSONArray();
        for (int i = 0; i < source.length(); i++){
            Object value  = source.get(i);
            if (value instanceof JSONObject){
                result.put(clone((JSONObject) value));
            } else if (value instanceof JSONArray){
                result.put(clone((JSONArray) value));
            } else {
                result.put(value);
            }
        }
        return result;
    }

    /**
     * Uses the same recursion for objects, copying every key.
     */
    public static JSONObject clone(JSONObject source) throws Exception {
        JSONObject result = new JSONObject();
        Iterator itr = source.keys();
        while (itr.hasNext()){
            String key = (String)itr.next();
            Object value = source.get(key);
            if (value instanceof JSONObject){
                result.put(key,clone((JSONObject) value));
            } else if (value instanceof JSONArray){
                result.put(key,clone((JSONArray) value));
            } else {
                result.put(key,value);
            }
        }
        return result;
    }

	/**
	 * Clears from this component the plans that the given rule component lists for removal, or
	 * every plan when that component has remove-all set. An SKU is deselected once none of its
	 * plans remain selected. The argument must be an FcWAADLicenseSelection.
	 */
	@Override
    public void removeValues(IComponent removeFieldComponent) {
        try {
			Hashtable<String, ArrayList<String>> removeSelectedLicenses = new Hashtable<String, ArrayList<String>>();
            FcWAADLicenseSelection removeLicenseComponent = (FcWAADLicenseSelection) removeFieldComponent;
			boolean removeAllLicenseSelected = removeLicenseComponent.getIsRemoveAllLicenses();
			// Removal options are grouped by their SKU value as written, and the lookups below
			// compare it exactly with ACCOUNT_SKU_ID.
			if (!removeAllLicenseSelected && removeLicenseComponent.admpInput.getIsMultiple()) {
                ArrayList<FcOption> optionList = removeLicenseComponent.admpInput.getMultipleInput();
                for (int i = 0; i < optionList.size(); i++) {
                    FcOption option = optionList.get(i);
                    String skuSelected = option.getValue();
                    String servicePlan = option.getLabel();
					if (!servicePlan.equalsIgnoreCase("appendValue")) {
                        ArrayList<String> servicePlans = null;
						if (removeSelectedLicenses.get(skuSelected) != null) {
							servicePlans = removeSelectedLicenses.get(skuSelected);
                        } else {
                            servicePlans = new ArrayList<String>();
							removeSelectedLicenses.put(skuSelected, servicePlans);
                        }
                        servicePlans.add(servicePlan);
                    }
                }
            }
			for (int ind1 = 0; ind1 < accountSKUDetailsList.length(); ind1++) {
                JSONObject accountSKUDet = (JSONObject) accountSKUDetailsList.get(ind1);
                String skuId = (String) accountSKUDet.get("ACCOUNT_SKU_ID");
				JSONArray servPlanList = (JSONArray) accountSKUDet.get("ServicePlans");
				ArrayList<String> removeSelectedServicePlans = removeSelectedLicenses.get(skuId);
				int unSelectedSPCount = 0;
				for (int ind2 = 0; ind2 < servPlanList.length(); ind2++) {
                    JSONObject servPlanDet = (JSONObject) servPlanList.get(ind2);
                    String servicePlan = (String) servPlanDet.get("SERVICE_NAME");
					boolean isSPSelectedForRemove = removeSelectedServicePlans != null
							&& removeSelectedServicePlans.contains(servicePlan);
					if (isSPSelectedForRemove || removeAllLicenseSelected) {
						servPlanDet.put("IS_SELECTED", false);
					}
					// Each plan must carry IS_SELECTED; plans that were already unselected before
					// the removal also count.
					boolean isSPSelected = (boolean) servPlanDet.get("IS_SELECTED");
					if (!isSPSelected) {
						unSelectedSPCount++;
					}
				}
				// For example, an SKU with P1 selected and P2 unselected, after removing P1, has a
				// count of 2 out of 2 and is deselected. An SKU with no plans always matches 0 = 0
				// and is deselected too.
				if (unSelectedSPCount == servPlanList.length()) {
					accountSKUDet.put("IS_SELECTED", false);
				}
			}
		} catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	public boolean getIsRemoveAllLicenses() {
		return removeAllLicences;
	}

	public boolean getIsAppendValue() {
		return appendValue;
	}
	
	/**
	 * Turns one CSV cell of a management rule into rule fieldValues. An empty cell gives only the
	 * appendValue marker, and true gives only the remove-all marker. Otherwise the marker is
	 * followed by one option per chosen plan, with the plan name as label and the SKU id, in its
	 * waadLicenses casing, as value. Unknown SKU or plan names throw an Exception whose message
	 * includes the value and lineNo.
	 */
	public static JSONObject fillRuleValuesFormCSV(JSONObject fieldDetailJsonObj, String inputValue,
			Properties supportedProps) throws Exception {
		// Converting csv values to multiple input values
		JSONObject fieldValuesObj = new JSONObject();
		JSONArray waadLicenses = (JSONArray) supportedProps.get("waadLicenses");
		String appendValue = (String) supportedProps.get("appendValue");
		// supportedProps must supply waadLicenses, appendValue, lineNo, rb and m365AccountName;
		// lineNo is unboxed and must not be null.
		int lineNo = (int) supportedProps.get("lineNo");
		AdventNetResourceBundle rb = (AdventNetResourceBundle) supportedProps.get("rb");
		JSONArray multipleInput = new JSONArray();
		ArrayList<String> selectedPlanList = new ArrayList<String>();
		ArrayList inpVals = FcLayoutUtil.getMultiValueListFromCSV(inputValue.trim());
		if (inpVals.size() == 0) {
			multipleInput.put(addAppendValue(appendValue));
		} else if (((String) inpVals.get(0)).equalsIgnoreCase("true")) {
			JSONObject selectedService = new JSONObject();
			selectedService.put("isSelected", "true");
			selectedService.put("label", "isRemoveAllO365License");
			selectedService.put("value", "true");
			multipleInput.put(selectedService);
		} else {
			multipleInput.put(addAppendValue(appendValue));
			if (waadLicenses != null && waadLicenses.length() > 0) {
				// The tenant prefix comes from the first licensed SKU; when that id has none, the
				// first catalog SKU with a prefix supplies it below.
				String tenantName = FcWAADLicenseSelection.getTenentNameFromAccSKUDetailsList(waadLicenses);
				// Maps every catalog SKU, keyed by lowercased tenant-prefixed id, to its
				// lowercased plan names. It decides whether a name from the CSV is known at all.
				Hashtable<String, ArrayList<String>> skuIdvsPlans = new Hashtable<String, ArrayList<String>>();
				Properties props = (Properties) O365InfoCache.getInstance()
						.getO365TenantIdvsLicenseServiceDetails((String) supportedProps.get("m365AccountName")).clone();
				if (!props.isEmpty() && props.containsKey("SKU_DETAILS")) {
					JSONArray accountSKUDetailsList = (JSONArray) props.get("SKU_DETAILS");
					for (int ind1 = 0; ind1 < accountSKUDetailsList.length(); ind1++) {
						JSONObject accountSKUDet = (JSONObject) accountSKUDetailsList.get(ind1);
						String skuId = ((String) accountSKUDet.get("ACCOUNT_SKU_ID")).toLowerCase();
						if (tenantName.isEmpty() && skuId.lastIndexOf(":") > -1) {
							tenantName = skuId.substring(0, skuId.lastIndexOf(":"));
						}
						if (skuId.lastIndexOf(":") == -1 && !tenantName.isEmpty()) {
							skuId = tenantName + ":" + skuId;
						}
						JSONArray servPlanList = (JSONArray) accountSKUDet.get("ServicePlans");
						ArrayList<String> planList = new ArrayList<String>();
						for (int ind2 = 0; ind2 < servPlanList.length(); ind2++) {
							JSONObject servPlanDet = (JSONObject) servPlanList.get(ind2);
							String servicePlan = (String) servPlanDet.get("SERVICE_NAME");
							planList.add(servicePlan.toLowerCase());
						}
						skuIdvsPlans.put(skuId, planList);
					}
				}
				for (int ind = 0; ind < inpVals.size(); ind++) {
					Boolean allSelected = false;
					String licenseVal = (String) inpVals.get(ind);
					String selectedSkuId = "";
					licenseVal = licenseVal.trim();
					if (licenseVal.length() == 0) {
						continue;
					}
					// Parses the same way as fillValuesFromCSV: a value without a comma selects
					// the whole SKU; otherwise the first part is the SKU and the rest are plans.
					int lastIndex = licenseVal.lastIndexOf(",");
					if (lastIndex == -1) {
						selectedSkuId = getTenentAppendedselectedSkuId(licenseVal, tenantName);
						allSelected = true;
					} else {
						licenseVal = licenseVal.substring(licenseVal.lastIndexOf(":") + 1, licenseVal.length());
						String[] multiValuesArray1 = licenseVal.split(",");
						selectedSkuId = multiValuesArray1[0].trim();
						if (selectedSkuId.indexOf(":") == -1 && tenantName.length() > 1) {
							selectedSkuId = tenantName + ":" + selectedSkuId;
						}
						selectedPlanList = FcWAADLicenseSelection.getSelectedPlanList(multiValuesArray1);
					}
					// validate license name....
					if (skuIdvsPlans.get(selectedSkuId.toLowerCase()) == null) {
						throw new Exception(MessageFormat.format(rb.getString("admp.mgmt.mgmt_rule_error.not_supported_service_plan"), selectedSkuId, lineNo));
					}
					if (!allSelected) {
						ArrayList<String> planList = skuIdvsPlans.get(selectedSkuId.toLowerCase());
						for (String planName : selectedPlanList) {
							if (!planList.contains(planName.toLowerCase())) {
								throw new Exception(MessageFormat.format(
										rb.getString("admp.mgmt.mgmt_rule_error.not_supported_service_plan"), planName,
										lineNo));
							}
						}
					}
					// Second check: the SKU must also be present in waadLicenses, the list the
					// caller passed in, otherwise the not-authorized message is thrown.
					JSONArray servicePlans = getServicePlanBySKUId(selectedSkuId, waadLicenses);
					if (servicePlans == null) {
						throw new Exception(rb.getString("admp.mgmt.fc_layout_error.license_name_not_authroized"));
					} else {
						selectedSkuId = getSKUIdfromCSVImport(selectedSkuId, waadLicenses);
					}
					for (int ind2 = 0; ind2 < servicePlans.length(); ind2++) {
						JSONObject servPlanDet = (JSONObject) servicePlans.get(ind2);
						String servicePlan = (String) servPlanDet.get("SERVICE_NAME");
						// Each matched plan is removed from selectedPlanList, so anything left
						// afterwards is a plan listed in the CSV but missing from that SKU's
						// waadLicenses entry.
						if (selectedPlanList.contains(servicePlan.toLowerCase()) || allSelected) {
							JSONObject selectedService = new JSONObject();
							selectedService.put("isSelected", "true");
							selectedService.put("label", servicePlan);
							selectedService.put("value", selectedSkuId);
							multipleInput.put(selectedService);
							selectedPlanList.remove(servicePlan.toLowerCase());
						}
					}
					if (!allSelected && !selectedPlanList.isEmpty()) {
						// If the service plan is not in the list then throw exception
						throw new Exception(
								rb.getString("admp.mgmt.fc_layout_error.license_name_not_authroized"));
					}
				}
			}
		}
		// Returned as a multiple-input value, with empty name and value fields.
		fieldValuesObj.put("multipleInput", multipleInput);
		fieldValuesObj.put("name", "");
		fieldValuesObj.put("value", "");
		fieldValuesObj.put("isMultiple", true);
		return fieldValuesObj;
	}
	
	/**
	 * Looks up an SKU's plan array ignoring case; returns null when the id is not in the list.
	 */
	public static JSONArray getServicePlanBySKUId(String selectedSkuId, JSONArray waadLicenses) {
		for (int ind = 0; ind < waadLicenses.length(); ind++) {
			if (waadLicenses.getJSONObject(ind).getString("ACCOUNT_SKU_ID").equalsIgnoreCase(selectedSkuId)) {
				return waadLicenses.getJSONObject(ind).getJSONArray("ServicePlans");
			}
		}
		return null;
	}
	
	/**
	 * Returns the id in the casing stored in the list, or the input unchanged when it is not
	 * found. For example, tenanta:sku_a becomes tenantA:SKU_A.
	 */
	public static String getSKUIdfromCSVImport(String selectedSkuId, JSONArray waadLicenses) {
		for (int ind = 0; ind < waadLicenses.length(); ind++) {
			if (waadLicenses.getJSONObject(ind).getString("ACCOUNT_SKU_ID").equalsIgnoreCase(selectedSkuId)) {
				return waadLicenses.getJSONObject(ind).getString("ACCOUNT_SKU_ID");
			}
		}
		return selectedSkuId;
	}
	
	/**
	 * Builds the marker option that fillMgmtRuleValue reads. isSelected is the string false, and
	 * the setting travels in value.
	 */
	public static JSONObject addAppendValue(String appendValue) {
		JSONObject selectedService = new JSONObject();
		selectedService.put("isSelected", "false");
		selectedService.put("label", "appendValue");
		selectedService.put("value", appendValue);
		return selectedService;
	}

	/**
	 * Reverse of fillRuleValuesFormCSV: turns stored rule values into CSV text. Remove-all exports
	 * as value true alone. Otherwise SKUs appear in waadLicenses order, joined by semicolons, as
	 * in SKU_A;SKU_B,P1 when all plans of SKU_A and only P1 of SKU_B are chosen. appendValue is
	 * exported as true only when its marker was true.
	 */
	public static Properties getValueForExport(JSONArray fieldValues, Properties supportedProps) {
		String val = "";
		Properties fieldProp = new Properties();
		JSONObject fieldValueJson = (JSONObject) fieldValues.get(0);
		JSONArray multipleInput = (JSONArray) fieldValueJson.get("multipleInput");
		JSONArray waadLicenses = (JSONArray) supportedProps.get("waadLicenses");
		Hashtable<String, JSONArray> selectedPlanWithLicenses = getSelectedLicencesfromMultipleInput(multipleInput);
		if (selectedPlanWithLicenses.containsKey("isRemoveAllO365License")) {
			fieldProp.put("value", "true");
			return fieldProp;
		}
		if (selectedPlanWithLicenses.containsKey("appendValue")) {
			fieldProp.put("appendValue", "true");
		}
		for (Object eachPlan : waadLicenses) {
			JSONObject plan = (JSONObject) eachPlan;
			String planName = plan.getString("ACCOUNT_SKU_ID");
			if (selectedPlanWithLicenses.containsKey(planName)) {
				// Every entry is prefixed with a semicolon, and the leading one is removed when
				// the value is stored.
				val += ";";
				val += getPlanValueForExport(selectedPlanWithLicenses.get(planName),
						getServicePlanBySKUId(planName, waadLicenses), planName);
			}
		}
		fieldProp.put("value", (val.equals("") ? val : val.substring(1, val.length())));
		return fieldProp;
	}

	/**
	 * Groups the options by URL-decoded SKU value. When their value is true, the two markers are
	 * stored under their own names with empty arrays, so callers can test for them with
	 * containsKey.
	 */
	public static Hashtable<String, JSONArray> getSelectedLicencesfromMultipleInput(JSONArray multipleInput) {
		Hashtable<String, JSONArray> selectedPlanWithLicenses = new Hashtable<String, JSONArray>();
		for (Object eachInput : multipleInput) {
			JSONObject inp = (JSONObject) eachInput;
			if (inp.getString("label").equalsIgnoreCase("isRemoveAllO365License")
					&& inp.getString("value").equalsIgnoreCase("true")) {
				selectedPlanWithLicenses.put("isRemoveAllO365License", new JSONArray());
			} else if (inp.getString("label").equalsIgnoreCase("appendValue")
					&& inp.getString("value").equalsIgnoreCase("true")) {
				selectedPlanWithLicenses.put("appendValue", new JSONArray());
			} else {
				String planName = URLDecoder.decode(inp.getString("value"));
				if (selectedPlanWithLicenses.containsKey(planName)) {
					selectedPlanWithLicenses.get(planName).put(eachInput);
				} else {
					selectedPlanWithLicenses.put(planName, new JSONArray().put(eachInput));
				}
			}
		}
		return selectedPlanWithLicenses;
	}

	/**
	 * Returns just the SKU id when the number of chosen plans equals the number available, so a
	 * whole SKU round-trips as a single name. Otherwise it appends each URL-decoded plan label, as
	 * in SKU_B,P1,P3.
	 */
	public static String getPlanValueForExport(JSONArray selectedLicencesForPlan, JSONArray availableLicences, String planName) {
		String val = planName;
		if (selectedLicencesForPlan.length() == availableLicences.length()) {
			return val;
		}
		for (Object license : selectedLicencesForPlan) {
			val += ",";
			val += URLDecoder.decode(((JSONObject) license).getString("label"));
		}
		return val;
	}
}
