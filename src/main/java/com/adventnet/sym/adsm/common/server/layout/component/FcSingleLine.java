/*
 * Holds the settings and current text of a single-line text field (value, minimum and maximum
 * length, grey placeholder text) and turns that text into whatever each caller needs. Settings
 * arrive from the field's layout table row, from a preloaded DataObject or from JSON, and go back
 * out through serializeToJSONObject, addRow and updateRow. The same value then feeds directory
 * attribute updates, bulk and CSV handling, rule matching, SQL criteria, search queries and LDAP
 * filters. Every method reads or writes the shared value field. The defaultValueUserInput flag
 * marks an empty value as deliberate, so hasEmptyValue stops treating it as "nothing to write".
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.elasticsearch.ESQueryBuilder;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcDefaultLayout;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.reports.filter.ColumnFilterHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.manageengine.ads.fw.util.StrUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class FcSingleLine extends Component {


    /**
     * Defaults 1 and 255 match the fallbacks used when a stored column is null and the fixed
     * values written by addRowForCrossCopyTemplate.
     */
    private Integer minLength = 1;
    private Integer maxLength = 255;
    /**
     * Starts as the empty string. setValue ignores null, but fillCustomValue assigns whatever it
     * is given.
     */
    String value = "";
    private String greyText = "";
    /**
     * Set to true by isUserChangedValue when a shown value was cleared, by fillValuesFromCSV for
     * an empty cell, or by the JSON key. While true, an empty value counts as an intentional clear
     * rather than as no input.
     */
    private boolean defaultValueUserInput = false;

    /**
     * Passes an empty JSON object so the two-argument init takes the branch that reads the
     * persisted row.
     */
    @Override
    public void init(FcLayoutField fcLayoutField) {
        init(fcLayoutField, new org.json.JSONObject());
    }

    @Override
    public void init(FcLayoutField fcLayoutField, org.json.JSONObject fcComponentJsonObject) {
        super.init(fcLayoutField);
        // An empty JSON object means there is no client state, so settings are loaded from the
        // field's layout table row. Otherwise the JSON wins and the database is not read.
        if (fcComponentJsonObject.length() == 0) {
            // Selects the component row by this field's LAYOUT_FIELD_ID. The table name comes from
            // the inherited layoutDatatableName, which super.init has just set up.
            Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
            try {
                DataObject dataObject = CommonUtil.getPersistence().get(layoutDatatableName, cri);
                // When no row exists, all four fields keep their current values, normally the
                // declared defaults.
                if (!dataObject.isEmpty()) {
                    Row r = dataObject.getFirstRow(layoutDatatableName);
                    // Each null column falls back to the same default as the field declaration,
                    // for example a null MAXLEN gives 255.
                    value = (r.get("VALUE") != null) ? (String) (r.get("VALUE")) : "";
                    minLength = (r.get("MINLEN") != null) ? (Integer) (r.get("MINLEN")) : 1;
                    maxLength = (r.get("MAXLEN") != null) ? (Integer) (r.get("MAXLEN")) : 255;
                    greyText = (r.get("GREY_TEXT") != null) ? (String) (r.get("GREY_TEXT")) : "";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            init(fcComponentJsonObject);
        }
    }


    /**
     * Same loading rules as the two-argument init, but the row is looked up in a DataObject the
     * caller has already fetched, so no persistence read happens per field. A null DataObject
     * falls back to the reading path.
     */
    @Override
    public void init(DataObject dataObject, FcLayoutField fcLayoutField, org.json.JSONObject fcComponentJsonObject) {
        if (dataObject == null) {
            init(fcLayoutField, fcComponentJsonObject);
            return;
        }
        super.init(fcLayoutField);
        if (fcComponentJsonObject.length() == 0) {
            Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
            try {
                // getRow returns null rather than throwing when nothing matches, and that leaves
                // every setting as it was.
                Row r = dataObject.getRow(layoutDatatableName, cri);
                if (r != null) {
                    value = (r.get("VALUE") != null) ? (String) (r.get("VALUE")) : "";
                    minLength = (r.get("MINLEN") != null) ? (Integer) (r.get("MINLEN")) : 1;
                    maxLength = (r.get("MAXLEN") != null) ? (Integer) (r.get("MAXLEN")) : 255;
                    greyText = (r.get("GREY_TEXT") != null) ? (String) (r.get("GREY_TEXT")) : "";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            init(fcComponentJsonObject);
        }
    }

    @Override
    public void init(org.json.JSONObject fcComponentJsonObject) {
        // getString and getInt throw when a key is missing. Keys read before the missing one are
        // applied, the later ones are skipped, and the exception is only printed.
        try {
            value = fcComponentJsonObject.getString("value");
            minLength = fcComponentJsonObject.getInt("minLength");
            maxLength = fcComponentJsonObject.getInt("maxLength");
            greyText = fcComponentJsonObject.getString("greyText");
            // The flag is optional in the JSON. When absent, the current flag value is kept rather
            // than reset to false.
            if (fcComponentJsonObject.has("defaultValueUserInput")) {
                defaultValueUserInput = fcComponentJsonObject.getBoolean("defaultValueUserInput");
            }
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the same five keys that init(JSONObject) reads, so a serialized component can be
     * rebuilt by that init.
     */
    @Override
    public org.json.JSONObject serializeToJSONObject() {
        org.json.JSONObject fcSingleLineJsonObject = new org.json.JSONObject();
        try {
            fcSingleLineJsonObject.put("value", value);
            fcSingleLineJsonObject.put("minLength", minLength);
            fcSingleLineJsonObject.put("maxLength", maxLength);
            fcSingleLineJsonObject.put("greyText", greyText);
            fcSingleLineJsonObject.put("defaultValueUserInput", defaultValueUserInput);
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }
        return fcSingleLineJsonObject;
    }

    /**
     * A cross-copy id of 0 selects the plain insert path of the three-argument addRow.
     */
    @Override
    public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException {
        addRow(fcFieldRow, dataObj, 0l);
    }

    @Override
    public void addRow(Row fcFieldRow, DataObject dataObj, Long crossCopyTemplateComponentId) throws DataAccessException {
        // With id 0 a row for this component's own table is inserted. Any other id means the value
        // is being copied into a template whose field uses a different component class.
        if (crossCopyTemplateComponentId == 0l) {
            Row r = new Row(layoutDatatableName);
            r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
            r.set("VALUE", value);
            r.set("MINLEN", minLength);
            r.set("MAXLEN", maxLength);
            r.set("GREY_TEXT", greyText);
            dataObj.addRow(r);
        } else {
            // The forward location names the target component class. Only the two profile-path
            // classes are handled, and for any other name no row is added at all.
            String dpClassName = FcDefaultLayout.getInstance().getComponentForwardLocation(crossCopyTemplateComponentId);
            if (dpClassName.equalsIgnoreCase("FcProfilePathWithPerm")) {
                // Only value is handed over. Length limits and grey text belong to this component
                // and are not passed on.
                FcProfilePathWithPerm.addRowForCrossCopyTemplate(fcFieldRow, dataObj, "FcProfilePathWithPermVals", value);
            }
            if (dpClassName.equalsIgnoreCase("FcTsProfilePathWithPerm")) {
                FcTsProfilePathWithPerm.addRowForCrossCopyTemplate(fcFieldRow, dataObj, "FcTsProfilePathWithPermVals", value);
            }
        }
    }


    /**
     * Builds a row in the given table with only the value taken from the caller. MINLEN, MAXLEN
     * and GREY_TEXT are fixed to 1, 255 and "", the same defaults this class uses.
     */
    public static void addRowForCrossCopyTemplate(Row fcFieldRow, DataObject dataObj, String argLayoutTableName, String argValue) throws DataAccessException {
        Row r = new Row(argLayoutTableName);
        r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
        r.set("VALUE", argValue);
        r.set("MINLEN", 1);
        r.set("MAXLEN", 255);
        r.set("GREY_TEXT", "");
        dataObj.addRow(r);
    }

    /**
     * Runs two lookups: FcLayoutFields by FIELD_ID gives the LAYOUT_FIELD_ID, and that id then
     * finds this component's own row. Returns true only when the row was found and updated.
     */
    @Override
    public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj, Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb) throws DataAccessException {

        Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), fcLayoutField.getFieldId(), 0);

        try {
            Row fieldsRow = dataObj.getRow("FcLayoutFields", cri);
            // A missing layout field is reported through errorHandler, keyed by field id with
            // severity and message both set to FIELD_UNAVAILABILITY, so the caller can show why
            // the save failed.
            if (fieldsRow == null) {
                JSONObject json = new JSONObject();
                json.put("SEVERITY", "FIELD_UNAVAILABILITY");
                json.put("MESSAGE", "FIELD_UNAVAILABILITY");
                errorHandler.put(fcLayoutField.getFieldId(), json);
                return false;
            }

            cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), (Long) fieldsRow.get("LAYOUT_FIELD_ID"), 0);
            Row r = dataObj.getRow(layoutDatatableName, cri);

            // A missing component row fails quietly, with no errorHandler entry, unlike a missing
            // layout field.
            if (r == null) {
                return false;
            }

            r.set("VALUE", value);
            r.set("MINLEN", minLength);
            r.set("MAXLEN", maxLength);
            r.set("GREY_TEXT", greyText);
            dataObj.updateRow(r);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * this holds the value coming back from the client and toClientField holds what was sent. The
     * toClientField component must be an FcSingleLine, or the cast fails.
     */
    @Override
    public boolean isUserChangedValue(FcLayoutField toClientField) {
        boolean returnValue = false;
        FcSingleLine toClientC = (FcSingleLine) toClientField.getIComponent();
        String toClientValue = toClientC.getValue();
        String fromClientValue = this.getValue();
        // The comparison is case-sensitive, so "sales" against "Sales" counts as a change.
        if (!fromClientValue.equals(toClientValue)) {
            returnValue = true;
        }

        // Clearing a value that was shown is recorded as deliberate. For example, sent "Sales" and
        // returned "" gives true and sets the flag, so hasEmptyValue later reports false and the
        // empty string is written rather than skipped.
        if (!toClientValue.equalsIgnoreCase("") && fromClientValue.equalsIgnoreCase("")) {
            this.defaultValueUserInput = true;
        }

        return returnValue;

    }


    /**
     * Copies the user's input into this template component. Each branch casts to the class that
     * matches the user field's component id, so the id and the component class must agree.
     */
    @Override
    public void applyTemplate(FcLayoutField userDataField) {

        Long componentId = userDataField.getComponentId();   // userDataField is the ClientDataField here, since we have obtained it from the user.

        if (componentId.intValue() == 1) { //Single Line
            FcSingleLine userC = (FcSingleLine) userDataField.getIComponent();
            String userValue = userC.getValue();
            logg.log(Level.INFO, " APply Template User field update over the template value " + userValue);
            this.setValue(userValue);

        } else if (componentId.intValue() == 18) {    //EditAbleDropDown
            FcEditableDropDown userC = (FcEditableDropDown) userDataField.getIComponent();
            String valueStr = userC.getUserTypedValue();
            this.setValue(valueStr);

        } else if (componentId.intValue() == 3) {   //Drop Down
            FcDropDown userC = (FcDropDown) userDataField.getIComponent();
            String valueStr = "";
            ArrayList<FcOption> optionsList = userC.getFcOptionList();
            // The loop does not stop at the first match, so when several options are selected the
            // last one wins. With none selected the value becomes "".
            for (FcOption option : optionsList) {
                if (option.getIsSelected()) {
                    valueStr = option.getValue();
                }
            }
            this.setValue(valueStr);

        } else if (componentId.intValue() == 74) {   //Date Picker
            FcDatePicker userC = (FcDatePicker) userDataField.getIComponent();
            Long lDateValue = userC.getDateValueAsLong();
            String sDateValue = "";
            // A null or zero date gives "", and any other date is stored as its long value in
            // decimal text.
            if (lDateValue != null && !lDateValue.equals(0l)) {
                sDateValue = lDateValue.toString();
            }
            // Component ids not listed here leave the value unchanged. Because setValue ignores
            // null, a null from a user component also keeps the current value.
            this.setValue(sDateValue);

        }


    }


    @Override
    public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
        setAttributesToAD(fcLayoutField, isModification, null);
    }

    /**
     * Decides what value the field's single attribute sends to the directory. configProps is
     * non-null only in the variant that also checks CSV column selection.
     */
    @Override
    public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification, Properties configProps) {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);                                            // Here there will be only one FcAttribute object and that corresponds to the field
        // For a new object, an empty value that was not marked as deliberate sends null instead of
        // an empty string. A field enabled for bulk modification also sends null.
        if (!isModification && hasEmptyValue()) {
            fcAttribute.setAttributeValue(null);
        } else if (fcLayoutField.getIsEnabledForBulkModification() == 1) {
            fcAttribute.setAttributeValue(null);
        } else {
            fcAttribute.setAttributeValue(getValue());
        }
        // When configProps is given it must hold csvLdapNames, selectedLdapNames and
        // overrideTemplateConfig, plus clearIfEmpty when overriding. Each is read without a null
        // check.
        if (configProps!=null){
            String ldapName = fcAttribute.getAttribLdapName();
            ArrayList csvLdapNames = (ArrayList) configProps.get("csvLdapNames");
            ArrayList selectedLdapNames = (ArrayList) configProps.get("selectedLdapNames");
            // Only attributes that appear as CSV columns are filtered. A column present but not
            // selected is excluded from the update whatever its value.
            if (csvLdapNames.contains(ldapName)){
                if (!selectedLdapNames.contains(ldapName)){
                    dontUpdateAttributeInAD(fcAttribute);
                } else {
                    // The field's own clear-if-empty setting applies unless the props override it.
                    // For example, with override true and clearIfEmpty false, an empty value
                    // leaves the directory attribute untouched.
                    boolean clearIfEmpty = fcLayoutField.getIsClearInADIfEmpty();
                    boolean overrideTemplateConfig = (Boolean) configProps.get("overrideTemplateConfig");
                    if (overrideTemplateConfig){
                        clearIfEmpty = (Boolean) configProps.get("clearIfEmpty");
                    }
                    if (value != null && value.equals("") && !clearIfEmpty){
                        dontUpdateAttributeInAD(fcAttribute);
                    }
                }
            }
        }
    }

    /**
     * Chooses the value shown for bulk operations. An attribute that is a CSV column on a visible,
     * editable field is shown even when empty.
     */
    @Override
    public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop) {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);                                            // Here there will be only one FcAttribute object and that corresponds to the field
        boolean showInUI = false;
        if (prop.get("csvLdapNames") != null){
            ArrayList csvLdapNames = (ArrayList) prop.get("csvLdapNames");
            if (csvLdapNames.contains(fcAttribute.getAttribLdapName()) && !fcLayoutField.getIsHidden() && !fcLayoutField.getIsReadOnly()){
                showInUI = true;
            }
        }
        // Otherwise an empty, non-deliberate value is shown as null so the field appears unset.
        if (hasEmptyValue() && !showInUI) {
            fcAttribute.setAttributeValue(null);
        } else {
            fcAttribute.setAttributeValue(value);
        }
    }


    /**
     * Header names are matched to the attribute's LDAP name ignoring case. The cell is trimmed,
     * and every matching header is added to filledheaders.
     */
    @Override
    public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop) throws Exception {
        boolean isFilled = false;
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);                                            // Here there will be only one FcAttribute object and that corresponds to the field
        String ldapName = fcAttribute.getAttribLdapName();
        // The loop scans all headers without stopping, so with duplicate headers the last matching
        // cell sets the value.
        for (int i = 0; i < headerVector.size(); i++) {
            String headerLdapName = headerVector.get(i).toString();
            if (ldapName.equalsIgnoreCase(headerLdapName)) {
                value = valueVector.get(i).toString().trim();
                // An empty cell, or one holding only spaces, marks the value as deliberate so it
                // clears the attribute instead of being skipped.
                if (value.equalsIgnoreCase("")) {
                    defaultValueUserInput = true;
                }
                filledheaders.add(headerLdapName);
                isFilled = true;
            }
        }
        return isFilled;
    }

    /**
     * Custom fields always go through addCustomAttribRow, even when empty. Standard fields are
     * written into the field's bulk layout table, one row per object index id and type.
     */
    @Override
    public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttr = fcAttributesList.get(0);

        if (fcLayoutField.getIsCustomField()) {
            FcLayoutUtil.addCustomAttribRow(dataObj, templateCategoryId, fcAttr.getAttribLdapName(), value, objectIndexId, objectIndexType);

        } else {
            // Empty, non-deliberate values and fields with no bulk table add nothing.
            if (hasEmptyValue()) {
                return;
            }

            String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
            if (bulkLayoutTableName == null || bulkLayoutTableName.equals("")) {
                return;
            }
            // Fields for the same object share one row: the existing row is reused, and it is
            // created only if the DataObject has none yet. Each field then sets its own column.
            Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
            if (row == null) {
                row = new Row(bulkLayoutTableName);
                row.set("OBJECT_INDEX_ID", objectIndexId);
                row.set("OBJECT_INDEX_TYPE", objectIndexType);
                dataObj.addRow(row);
            }
            row.set(fcAttr.getAttribColumnName(), value);
            dataObj.updateRow(row);
        }
    }


    /**
     * Reads the value back from the first row of the bulk table. Returns whether the field should
     * count as filled, which is true when the column holds a value or the attribute is among the
     * CSV columns.
     */
    @Override
    public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException {
        boolean hasValue = false;
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttr = fcAttributesList.get(0);
        String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
        // When the table is missing or the DataObject is empty, false is returned and the current
        // value is left unchanged.
        if (bulkLayoutTableName == null || bulkLayoutTableName.equals("") || dataObj.isEmpty() || !dataObj.containsTable(bulkLayoutTableName)) {
            return hasValue;
        }
        Row row = dataObj.getFirstRow(bulkLayoutTableName);
        if (row != null) {
            if (row.get(fcAttr.getAttribColumnName()) != null) {
                hasValue = true;
            } else if (prop.get("csvLdapNames") != null){
                ArrayList csvLdapNames = (ArrayList)prop.get("csvLdapNames");
                if (csvLdapNames.contains(fcAttr.getAttribLdapName())){
                    hasValue = true;
                }
            }
            // A null column becomes "", so after this call the value is never null when a row
            // exists.
            value = row.get(fcAttr.getAttribColumnName()) == null ? "" : (String) row.get(fcAttr.getAttribColumnName());
        }
        return hasValue;
    }


    /**
     * Only the value is used. The field and LDAP name are ignored, the parameter shadows the value
     * field, and null is stored as given, unlike setValue.
     */
    @Override
    public void fillCustomValue(FcLayoutField fcLayoutField, String ldapName, String value) throws DataAccessException {
        this.value = value;
    }

    /**
     * True only for "" not marked as deliberate. For example, "" with the flag off gives true, ""
     * with the flag on gives false, and null gives false.
     */
    @Override
    public boolean hasEmptyValue() {
        if (value != null && value.equals("") && !defaultValueUserInput) {
            return true;
        }
        return false;
    }

    /**
     * Clears only the value. defaultValueUserInput is left as it was.
     */
    @Override
    public void setEmpty() {
        this.value = "";
    }

    @Override
    public Object getValueForValidation() {
        return this.value;
    }


    /**
     * Fetches the directory value for this field's attribute and stores it in a cloned field
     * placed in adDataContainer under the field id, so the container holds the directory view
     * while this component keeps the template value.
     */
    @Override
    public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue) {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);                                            // Here there will be only one FcAttribute object and that corresponds to the field
        String ldapName = fcAttribute.getAttribLdapName();
        ArrayList valueList = null;
        String adValue = null;
        // Attributes whose LDAP name starts with "ts" arrive as a single String, and all others as
        // an ArrayList.
        if (ldapName.startsWith("ts")) {
            adValue = (String)valuesList.get(ldapName);
        } else {
            valueList = (ArrayList) valuesList.get(ldapName);
        }
        String templateValue = getValue();
        if (valueList != null || adValue != null) {

            // proxyAddresses is collapsed into one semicolon-separated string. Any other
            // multi-valued attribute keeps only its first element.
            if (valueList != null) {
                if (ldapName.equalsIgnoreCase("proxyAddresses")){
                    adValue = FcLayoutUtil.getSemiColonSeparatedValue(valueList);
                } else {
                    adValue = (String) valueList.get(0);
                }
            }
            FcLayoutField adField = fcLayoutField.clone();
            ((FcSingleLine) adField.getIComponent()).setValue(adValue);
            adDataContainer.put(adField.getFieldId(), adField);
            // The directory value replaces the template value only when showADValue is set and the
            // template value is null or empty.
            if (showADValue && (templateValue == null || templateValue.equals(""))) {
                this.setValue(adValue);
            }
        }
    }

    /**
     * Takes the first entry of fieldValues. A multi-valued input is ignored because this component
     * holds a single string.
     */
    @Override
    public void fillMgmtRuleValue(org.json.JSONObject valueObj) {
        try {
            if (valueObj.has("fieldValues")) {
                JSONArray valueArray = valueObj.getJSONArray("fieldValues");
                JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
                AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
                if (!admpInput.getIsMultiple()) {
                    this.value = admpInput.getValue();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always returns a one-element list that carries the current value, empty or not.
     */
    @Override
    public ArrayList<AdmpInput> getAdmpInputList() {
        ArrayList<AdmpInput> admpInputList = new ArrayList<>();
        try {
            AdmpInput admpInput = new AdmpInput();
            admpInput.setValue(value);
            admpInputList.add(admpInput);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return admpInputList;
    }

    /**
     * Compares the current value with the first fieldValues entry of a rule. Text comparisons
     * ignore case, and a missing key, a multi-valued input or an unknown criterion gives false.
     */
    @Override
    public boolean isConditionSatisfied(org.json.JSONObject valueObj, int matchCriteriaId) {
        try {
            if (!valueObj.has("fieldValues")) {
                return false;
            }

            JSONArray valueArray = valueObj.getJSONArray("fieldValues");
            JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
            AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
            if (admpInput.getIsMultiple()) {
                return false;
            }

            String dbValue = admpInput.getValue();

            if (matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS) {
                if (this.value.equalsIgnoreCase(dbValue)) {
                    return true;
                }
                return false;
            } else if (matchCriteriaId == 2) {

                if (!this.value.trim().isEmpty() && this.value.toLowerCase().contains(dbValue.toLowerCase())) {
                    return true;
                }
                return false;

            } else if (matchCriteriaId == 3) {

                // A blank value never matches here, even though it differs from the rule value.
                if (!this.value.trim().isEmpty() && !this.value.equalsIgnoreCase(dbValue)) {
                    return true;
                }
                return false;

            } else if (matchCriteriaId == 4) {

                if (this.value.trim().isEmpty()) {
                    return true;
                }
                return false;

            } else if (matchCriteriaId == 5) {

                if (!this.value.trim().isEmpty()) {
                    return true;
                }
                return false;

            } else if (matchCriteriaId == 6) {

                if (this.value.toLowerCase().startsWith(dbValue.toLowerCase())) {
                    return true;
                }
                return false;

            } else if (matchCriteriaId == 7) {

                if (this.value.toLowerCase().endsWith(dbValue.toLowerCase())) {
                    return true;
                }
                return false;

            } else if (matchCriteriaId == 8) {

                if (!this.value.trim().isEmpty() && this.value.toLowerCase().contains(dbValue.toLowerCase())) {
                    return true;
                }
                return false;

            } else if (matchCriteriaId == 9) {

                if (!this.value.trim().isEmpty() && !this.value.toLowerCase().contains(dbValue.toLowerCase())) {
                    return true;
                }
                return false;

            } else if (matchCriteriaId == 10) {

                // Criteria 10 to 13 compare both sides as integers. A non-numeric side throws
                // NumberFormatException, which is caught below and gives false.
                if (Integer.parseInt(this.value) < Integer.parseInt(dbValue)) {
                    return true;
                }
                return false;

            } else if (matchCriteriaId == 11) {

                if (Integer.parseInt(this.value) <= Integer.parseInt(dbValue)) {
                    return true;
                }
                return false;

            } else if (matchCriteriaId == 12) {

                if (Integer.parseInt(this.value) > Integer.parseInt(dbValue)) {
                    return true;
                }
                return false;

            } else if (matchCriteriaId == 13) {

                if (Integer.parseInt(this.value) >= Integer.parseInt(dbValue)) {
                    return true;
                }
                return false;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Matches a request property instead of the component value. The local value shadows the
     * field, and a missing property becomes the text "null" through String.valueOf.
     */
    @Override
    public boolean isConditionSatisfied(org.json.JSONObject valueObj, int matchCriteriaId, Hashtable requestdetails, String PropertyName, AdventNetResourceBundle rb) {
        try {

            String value = String.valueOf(requestdetails.get(PropertyName)) ;

            if (!valueObj.has("value")) {
                return false;
            }
            String dbValue = (String) valueObj.get("value");



            switch (matchCriteriaId) {
                case 1: //is
                    // For campaignId the rule's campaignId entry is compared instead of its value
                    // entry, but only after the "value" key check above has passed.
                    if(PropertyName.equalsIgnoreCase("campaignId")){
                        String campaignId    =  String.valueOf(valueObj.get("campaignId"));
                        if(campaignId.equalsIgnoreCase(value)){
                            return true;
                        }
                    }
                    else {
                        if (dbValue.equalsIgnoreCase(value)) {
                            return true;
                        }
                    }

                    return false;

                case 2: //is not
                    if (!dbValue.equalsIgnoreCase(value)) {
                        return true;
                    }
                    return false;

                case 3: //contains
                    if (value.toLowerCase().contains(dbValue.toLowerCase())) {
                        return true;
                    }
                    return false;

                case 4: //does not contain
                    if (!value.toLowerCase().contains(dbValue.toLowerCase())) {
                        return true;
                    }
                    return false;

                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }
    /**
     * An empty value gets the "no value specified" text, passing a null field so the directory
     * wording is used. Anything else is HTML-escaped for display.
     */
    @Override
    public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb,boolean canAddHelpTxt){
        if (this.value.equals("")) {
            return getRuleFieldListDisplayValue(null,rb,canAddHelpTxt);
        }
        return EscapeUtil.escSplCharsAsHTML(this.value);
    }

    @Override
    public String getRuleFieldListDisplayValue(FcLayoutField fcLayoutField, AdventNetResourceBundle rb, boolean canAddHelpTxt){
        String returnValue;
        if (this.value.equals("")) {
            returnValue = rb.getString("admp.mgmt.fc_layout.component_text.no_value_specified");
            if (canAddHelpTxt) {
                if (fcLayoutField != null) {
                    // App id 3 selects the ..._in_o365 help key and every other id the ..._in_ad
                    // key. The help text is joined with three spaces.
                    if (fcLayoutField.getIamAppId().intValue() == 3) {
                        returnValue = returnValue + "   " + rb.getString("admp.mgmt.fc_layout.component_text.this_will_make_attribute_empty_in_o365");
                    } else {
                        returnValue = returnValue + "   " + rb.getString("admp.mgmt.fc_layout.component_text.this_will_make_attribute_empty_in_ad");
                    }
                } else {
                    returnValue = returnValue + "   " + rb.getString("admp.mgmt.fc_layout.component_text.this_will_make_attribute_empty_in_ad");
                }
            }
        } else {
            returnValue = EscapeUtil.escSplCharsAsHTML(this.value);
        }
        return returnValue;
    }

    /**
     * Used when no value applies. Returns the same text as the empty case above, always with the
     * directory wording.
     */
    @Override
    public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
        String returnValue = rb.getString("admp.mgmt.fc_layout.component_text.no_value_specified");
        if (canAddHelpTxt) {
            returnValue = returnValue + "   " + rb.getString("admp.mgmt.fc_layout.component_text.this_will_make_attribute_empty_in_ad");
        }
        return returnValue;
    }

    @Override
    public Criteria getCriteria(Column column, int matchCriteriaId, AdventNetResourceBundle rb) {
        Criteria criteria = null;
        // For this column the value is a number of days. The window runs from 00:00:00 to 23:59:59
        // on the day that many days back, converted with DateTimeUtil.getFileTime. For example,
        // value "30" on the 31st covers the whole 1st. A non-numeric value throws
        // NumberFormatException, which is not caught.
        if(column.getColumnName().equalsIgnoreCase("DAYS_SINCE_PASSWORD_SET")){
            Long timeValue1 = 0l;
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(System.currentTimeMillis()));
            calendar.set(Calendar.MILLISECOND,0);
            // This "now" value is overwritten below and only the two day-boundary values are used.
            Long timeValue2 = DateTimeUtil.getFileTime(calendar.getTimeInMillis());//Now time
            Calendar first = (Calendar) calendar.clone();
            first.add(Calendar.DATE, -Integer.valueOf(value));
            first.set(first.get(Calendar.YEAR), first.get(Calendar.MONTH), first.get(Calendar.DATE), 0, 0, 0);
            first.set(Calendar.MILLISECOND,0);
            timeValue1 = DateTimeUtil.getFileTime(first.getTimeInMillis());
            Calendar last = (Calendar) calendar.clone();
            last.add(Calendar.DATE, -Integer.valueOf(value));
            last.set(last.get(Calendar.YEAR), last.get(Calendar.MONTH), last.get(Calendar.DATE),23, 59, 59);
            last.set(Calendar.MILLISECOND,0);
            timeValue2= DateTimeUtil.getFileTime(last.getTimeInMillis());

            if (matchCriteriaId == 12) {
                criteria = new Criteria(column, timeValue1, 7);
            } else if (matchCriteriaId == 13) {
                criteria = new Criteria(column, timeValue2, 6);
            } else if(matchCriteriaId == 10) {
                criteria = new Criteria(column, timeValue2, 5);
            } else if(matchCriteriaId == 11) {
                criteria = new Criteria(column, timeValue1, 4);
            }else {
                // Any other criterion uses both bounds together, and criterion 3 negates that
                // result.
                criteria = new Criteria(column, new Long[]{timeValue1, timeValue2}, 14);
                if (matchCriteriaId == 3) {
                    criteria = criteria.negate();
                }
            }
       }else {
            // Criteria 4 and 5 ignore the value. They combine a "-" placeholder test and a null
            // test, joined with or for 4 and with and for 5.
            if (matchCriteriaId == 4) {
                criteria = new Criteria(column, "-", ColumnFilterHandler.getComparator(matchCriteriaId));
                criteria = criteria.or(new Criteria(column, null, ColumnFilterHandler.getComparator(matchCriteriaId)));
            } else if (matchCriteriaId == 5) {
                criteria = new Criteria(column, "-", ColumnFilterHandler.getComparator(matchCriteriaId));
                criteria = criteria.and(new Criteria(column, null, ColumnFilterHandler.getComparator(matchCriteriaId)));
            } else {
                // Backslashes are doubled for every criterion except 1 and 3. For example, C:\temp
                // becomes C:\\temp for criterion 2, while criterion 1 uses the text unchanged.
                String colVal = (matchCriteriaId != 1 && matchCriteriaId != 3) ? value.replace("\\", "\\\\") : value;
                String regex = "%(.*?)%";
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(colVal);
                // A %...% token marks a possible macro. Only criteria 1 and 3 resolve it through
                // ReportsUtil, and other criteria compare the text literally.
                if (matcher.find()) {
                    if (matchCriteriaId == 1 || matchCriteriaId == 3) {
                        HashMap macroDetailsMap = ReportsUtil.getMacroDetailMap(value, column.getTableAlias());
                        if ((Boolean) macroDetailsMap.get("isMacroValue")) {
                            Column column1 = (Column) macroDetailsMap.get("column");
                            // An fx prefix compares the column against the macro's script value.
                            // Other macros compare against the resolved column.
                            if (macroDetailsMap.containsKey("prefix") && ((String) macroDetailsMap.get("prefix")).equalsIgnoreCase("fx")) {
                                Object scriptValue = macroDetailsMap.get("scriptValue");
                                criteria = new Criteria(column, scriptValue, ColumnFilterHandler.getComparator(matchCriteriaId));
                            } else {
                                criteria = new Criteria(column, column1, ColumnFilterHandler.getComparator(matchCriteriaId));
                            }

                            // For ad macros that are not string concatenations, null pairs are
                            // added: for the equality criterion a row also matches when both
                            // columns are null, and for criterion 3 it matches when exactly one
                            // side is null.
                            if (macroDetailsMap.containsKey("prefix") && ((String) macroDetailsMap.get("prefix")).equalsIgnoreCase("ad")) {
                                if (!(Boolean) macroDetailsMap.get("concatString")) {
                                    Column compareColumn = (Column) macroDetailsMap.get("compareColumn");
                                    if (matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS) {
                                        Criteria crit = new Criteria(column, null, 0);
                                        crit = crit.and(new Criteria(compareColumn, null, 0));
                                        criteria = criteria.or(crit);
                                    } else if (matchCriteriaId == 3) {
                                        Criteria crit = new Criteria(column, null, 0);
                                        crit = crit.and(new Criteria(compareColumn, null, 1));
                                        Criteria crit2 = new Criteria(column, null, 1);
                                        crit2 = crit2.and(new Criteria(compareColumn, null, 0));
                                        crit = crit.or(crit2);
                                        criteria = criteria.or(crit);
                                    }

                                }
                            }

                        } else {
                            criteria = new Criteria(column, colVal, ColumnFilterHandler.getComparator(matchCriteriaId));
                        }
                    } else {
                        criteria = new Criteria(column, colVal, ColumnFilterHandler.getComparator(matchCriteriaId));
                    }
                } else {
                    criteria = new Criteria(column, colVal, ColumnFilterHandler.getComparator(matchCriteriaId));
                }
            }

            // Criterion 9 also accepts empty-string and null column values, and criterion 3 also
            // accepts null.
            if (matchCriteriaId == 9) {
                criteria = criteria.or(new Criteria(column, "", 0));
                criteria = criteria.or(new Criteria(column, null, 0));
            }

            if (matchCriteriaId == 3) {
                criteria = criteria.or(new Criteria(column, null, 0));
            }

            // Criteria 46 and 47 are built with their own comparator and then negated as a whole.
            if (matchCriteriaId == 46 || matchCriteriaId == 47){
                criteria = criteria.negate();
            }
        }

        return criteria;
    }

    /**
     * Mirrors getCriteria: criteria 4 and 5 send the "-" placeholder instead of the value, and all
     * others send the raw value with the mapped comparator.
     */
    @Override
    public ESQueryBuilder getESQueryBuilder(String indexFieldName, int matchCriteriaId, AdventNetResourceBundle rb) {
        ESQueryBuilder queryBuilder = null;
        if (matchCriteriaId != 4 && matchCriteriaId != 5) {
            queryBuilder = new ESQueryBuilder(indexFieldName, value, ColumnFilterHandler.getComparator(matchCriteriaId));
        } else {
            queryBuilder = new ESQueryBuilder(indexFieldName, "-", ColumnFilterHandler.getComparator(matchCriteriaId));
        }
        return queryBuilder;
    }

    /**
     * Builds an LDAP filter string for the attribute's LDAP name. The value is escaped with
     * StrUtil.ldapEscape, and an unknown criterion returns "".
     */
    @Override
    public String getLdapQuery(Row attribRow, int matchCriteriaId, ArrayList domainList, AdventNetResourceBundle rb){
        String columnName = (String) attribRow.get("ATTRIB_COLUMN_NAME");
        String ldapName = (String) attribRow.get("ATTRIB_LDAP_NAME");

        String ldapQuery = "";
        String ldapValue = StrUtil.ldapEscape(value);
        switch (matchCriteriaId) {
            case 1:
                ldapQuery = "(" + ldapName + "=" + ldapValue + ")";
                break;

            case 2:
                // For example, ldapName "department" with value "Sales" gives
                // (department=*Sales*).
                ldapQuery = "(" + ldapName + "=*" + ldapValue + "*)";
                break;

            case 3:
                ldapQuery = "(!(" + ldapName + "=" + ldapValue + "))";
                break;

            case 4:
                ldapQuery = "(!(" + ldapName + "=*))";
                break;

            case 5:
                ldapQuery = "(" + ldapName + "=*)";
                break;

            case 6:
                ldapQuery = "(" + ldapName + "=" + ldapValue + "*)";
                break;

            case 7:
                ldapQuery = "(" + ldapName + "=*" + ldapValue + ")";
                break;

            case 8:
                // Turns the escaped \2a back into *, so asterisks typed by the user act as LDAP
                // wildcards for this criterion only.
                ldapValue = ldapValue.replace("\\2a", "*");
                ldapQuery = "(" + ldapName + "=" + ldapValue + ")";
                break;

            case 9:
                ldapQuery = "(!(" + ldapName + "=*" + ldapValue + "*))";
                break;

            case 10:
                // LDAP filters have only <= and >=, so a strict less-than is built as "<= value
                // and not = value". Criterion 12 does the same for greater-than.
                ldapQuery = "(&(" + ldapName + "<=" + ldapValue + ")(!(" + ldapName + "=" + ldapValue + ")))";
                break;

            case 11:
                ldapQuery = "(" + ldapName + "<=" + ldapValue + ")";
                break;

            case 12:
                ldapQuery = "(&(" + ldapName + ">=" + ldapValue + ")(!(" + ldapName + "=" + ldapValue + ")))";
                break;

            case 13:
                ldapQuery = "(" + ldapName + ">=" + ldapValue + ")";
                break;

            case 46:
                ldapQuery = "(!(" + ldapName + "=" + ldapValue + "*))";
                break;

            case 47:
                ldapQuery = "(!(" + ldapName + "=*" + ldapValue + "))";
                break;

            default:
                break;
        }

        return ldapQuery;
    }

    /**
     * Null is ignored, so callers that pass through a missing value keep the current one.
     */
    public void setValue(String userValue) {
        if (userValue != null) {
            this.value = userValue;
        }
    }

    private void setGreyText(String greyText) {
        if (greyText != null) {
            this.greyText = greyText;
        }
    }

    public String getValue() {
        return this.value;
    }

    public String getGreyText() {
        return this.greyText;
    }

    public Integer getMinLength() {
        return this.minLength;
    }

    public Integer getMaxLength() {
        return this.maxLength;
    }

    /**
     * Builds a subquery that groups the table's UNIQUE_ID values, joined to
     * ADSMLinkedAttrMemberDetails, and keeps those whose count of countColName satisfies the
     * comparator against the numeric value. It returns criteria tying UNIQUE_ID to that derived
     * result.
     */
    @Override
    public Criteria getMembershipCriteria(String tableName, String joinColumn, String countColName, int matchCriteriaId){
        Criteria criteria = null;
        Connection connection = null;
        DataSet dataSet = null;
        try{
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            sq.addJoin(new Join(tableName,"ADSMLinkedAttrMemberDetails",new String[]{"UNIQUE_ID"},new String[]{joinColumn},1));

            Column resultCol = Column.getColumn(tableName, "UNIQUE_ID");
            sq.addSelectColumn(resultCol);

            Column countColumn = Column.getColumn("ADSMLinkedAttrMemberDetails",countColName).count();
            countColumn.setColumnAlias(countColName);

            ArrayList groupList = new ArrayList();
            groupList.add(resultCol);
            GroupByClause gr = new GroupByClause(groupList,
                    new Criteria(countColumn,Long.valueOf(value),ColumnFilterHandler.getComparator(matchCriteriaId)));
            sq.setGroupByClause(gr);

            DerivedColumn derivedColumn = new DerivedColumn(tableName,sq);
            criteria = new Criteria(Column.getColumn(tableName,"UNIQUE_ID"),derivedColumn,8);
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }

        return criteria;
    }
    
}
