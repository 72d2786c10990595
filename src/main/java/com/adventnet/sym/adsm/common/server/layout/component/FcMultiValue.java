/*
 * Holds the values of one multi-valued directory attribute in a form layout, kept as the option
 * list inherited from FcMultipleSelection. Values come in from JSON layout definitions, CSV
 * bulk-import columns, the bulk staging table, values read from AD, or management-rule JSON. They
 * go out as attribute values for AD, staging-table rows, rule display strings, query Criteria or
 * LDAP filter strings. Two flags decide how values are merged: appendValue, which also travels as
 * a pseudo-option labelled "appendValue" that most outputs skip, and userModifiedInUI. When
 * userModifiedInUI is set, the user's values are left alone; it is stored as a "-" marker row and
 * in the serialized JSON.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.reports.filter.ColumnFilterHandler;
import com.manageengine.ads.fw.util.StrUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcMultiValue extends FcMultipleSelection {

    /**
     * Defaults to true. fillValuesFromCSV and fillFromBulkLayoutTable set it to false, and it
     * becomes true again when a "-" marker row is found. While it is true, mergeADValues leaves
     * the component untouched and addRowForBulkMgmt writes the marker row.
     */
    boolean userModifiedInUI = true;

    public void init(FcLayoutField fcLayoutField) {
        // Delegates with an empty JSON object.
        init(fcLayoutField, new JSONObject());
    }

    @Override
    public void init(DataObject dataObj, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
        super.init(dataObj, fcLayoutField, fcComponentJsonObject);
        try {
            // The flag is read only when the JSON is non-empty and has the key; otherwise the
            // current value, true by default, stays.
            if (fcComponentJsonObject.length() != 0) {
                if (fcComponentJsonObject.has("userModifiedInUI")) {
                    userModifiedInUI = fcComponentJsonObject.getBoolean("userModifiedInUI");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void init(JSONObject fcComponentJsonObject) {
        try {
            // A missing "FcOption" array or "appendValue" key throws JSONException before any
            // option is added; the exception is only printed, so the component keeps whatever
            // options it already had.
            JSONArray fcOptionsJsonArr = fcComponentJsonObject.getJSONArray("FcOption");
            appendValue = fcComponentJsonObject.getBoolean("appendValue");
            if (fcComponentJsonObject.has("userModifiedInUI")) {
                userModifiedInUI = fcComponentJsonObject.getBoolean("userModifiedInUI");
            }
            for (int i = 0; i < fcOptionsJsonArr.length(); i++) {
                JSONObject fcOptionJsonObj = fcOptionsJsonArr.getJSONObject(i);
                FcOption fcOption = new FcOption(fcOptionJsonObj.getString("value"),
                        fcOptionJsonObj.getString("label"), fcOptionJsonObj.getBoolean("isSelected"));
                // An option is dropped only when both its value and its label are empty; an option
                // with an empty value but a non-empty label is kept.
                if(!fcOption.getValue().equals("") || !fcOption.getLabel().equals("")) {
                    // The pseudo-option value "true", label "appendValue" switches appendValue on
                    // and is still added to the list, so later consumers must skip it by label.
                    if(fcOption.getValue().equals("true") && fcOption.getLabel().equals("appendValue"))
                    {
                        setAppendValue(true);
                    }
                    fcOptionList.add(fcOption);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void applyTemplate(FcLayoutField userDataField) {
        Long componentId = userDataField.getComponentId();
        // Only a user field whose component id is 79 replaces this template's options with the
        // user component's options; any other id leaves the template unchanged.
        if (componentId.intValue() == 79) {
            FcMultiValue userC = (FcMultiValue) userDataField.getIComponent();
            ArrayList<FcOption> userValue = userC.getFcOptionList();
            logg.log(Level.INFO,
                    " User Value updated over the template value for FcMultiValue ");
            setFcOptionList(userValue);
        }
    }

    public void mergeADValues(FcLayoutField adDataField, FcLayoutField userDataField, Properties configProps) {
        try {
            // If the user field exists and its component was edited in the UI, no AD values are
            // merged in.
            if(userDataField != null) {
                FcMultiValue userCom = (FcMultiValue)userDataField.getIComponent();
                if(userCom.userModifiedInUI) {
                    return;
                }
            }
            boolean appendToAD = false;
            
            // Appending happens only when configProps is given, overrideTemplateConfig is true and
            // appendValues is true; otherwise this method changes nothing.
            if(configProps != null) {
                boolean overrideTemplateConfig = (Boolean)configProps.get("overrideTemplateConfig");
                if(overrideTemplateConfig) {
                    appendToAD = (Boolean)configProps.get("appendValues");
                }
            }
            if(appendToAD) {
                adDataField.getComponentId();
                FcMultiValue adCom = (FcMultiValue) adDataField.getIComponent();
                ArrayList<FcOption> thisValue = getFcOptionList();
                ArrayList<FcOption> adValue = adCom.getFcOptionList();
                for (int i = 0; i < adValue.size(); i++) {
                    FcOption adValueObj = adValue.get(i);
                    // Each AD option that the inherited contains does not find is appended to the
                    // list returned by getFcOptionList. For example, this list holds a and b, AD
                    // holds b and c: only c is added, provided contains reports b as present.
                    if (contains(thisValue, adValueObj)) {
                        //Already available.
                    } else {
                        thisValue.add(adValueObj);
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
        // Passing null configProps skips the CSV-column check below.
        setAttributesToAD(fcLayoutField, isModification, null);
    }
    
    public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification,
                                  Properties configProps) {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        // Only the first attribute of the field is used, so the field must have at least one
        // attribute.
        FcAttributes fcAttribute = fcAttributesList.get(0);
        
        // When creating, an empty field sets the attribute value to null. When modifying, an empty
        // option list still yields an empty ArrayList.
        if (!isModification && hasEmptyValue()) {
            fcAttribute.setAttributeValue(null);
        } else {
            ArrayList<String> tempList = new ArrayList();
            for (int i = 0; i < fcOptionList.size(); i++) {
                FcOption option = fcOptionList.get(i);
                // The appendValue pseudo-option is left out of the values sent to AD.
                if (option.getLabel().equalsIgnoreCase("appendValue")) {
                }//do nothing 
                else {
                    tempList.add(option.getValue());
                }
            }
            fcAttribute.setAttributeValue(tempList);
        }
    
        if (configProps != null) {
            String ldapName = fcAttribute.getAttribLdapName();
            ArrayList csvLdapNames = (ArrayList)configProps.get("csvLdapNames");
            ArrayList selectedLdapNames = (ArrayList)configProps.get("selectedLdapNames");

            // In CSV bulk mode, an attribute that is among the CSV columns but not among the
            // selected ones is marked through dontUpdateAttributeInAD. Attributes absent from the
            // CSV keep the value set above.
            if (csvLdapNames.contains(ldapName) && !selectedLdapNames.contains(ldapName)) {
                dontUpdateAttributeInAD(fcAttribute);
            }
        }
    }

    public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop) {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);

        boolean showInUI = false;
        if (prop.get("csvLdapNames") != null) {
            ArrayList csvLdapNames = (ArrayList)prop.get("csvLdapNames");
            if (csvLdapNames.contains(fcAttribute.getAttribLdapName()) && !fcLayoutField.getIsHidden() && !fcLayoutField.getIsReadOnly()) {
                showInUI = true;
            }
        }
        // Unlike setAttributesToAD, this copies every option value, including the appendValue
        // pseudo-option, and uses null for an empty list regardless of mode.
        if (!hasEmptyValue()) {
            ArrayList<String> tempList = new ArrayList();
            for (int i = 0; i < fcOptionList.size(); i++) {
                FcOption option = fcOptionList.get(i);
                tempList.add(option.getValue());
            }
            fcAttribute.setAttributeValue(tempList);
        } else {
            fcAttribute.setAttributeValue(null);
        }
    }

    public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector,
            ArrayList filledheaders, Properties prop) throws Exception {
        boolean isFilled = false;
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);
        String ldapName = fcAttribute.getAttribLdapName();
        for (int i = 0; i < headerVector.size(); i++) {
            String headerLdapName = headerVector.get(i).toString();
            // Headers are matched to the attribute's LDAP name case-insensitively. If several
            // headers match, the last one's values win, and every match is added to filledheaders.
            if (ldapName.equalsIgnoreCase(headerLdapName)) {
                String value = valueVector.get(i).toString();
                String[] multiValuesArray = FcLayoutUtil.getMultiValuesFromCSV(value);
                ArrayList<String> escapedList = new ArrayList();
                for (String string : multiValuesArray) {
                    // Each piece loses leading and trailing double quotes, then "\;" becomes ";",
                    // then it is trimmed. For example, the piece "x\;y " becomes x;y.
                    String escapedString = string.replaceAll("(^\"+)|(\"+$)", "");
                    escapedString = escapedString.replace("\\;", ";");
                    escapedString = escapedString.trim();
                    // Duplicates are removed after trimming, keeping the first occurrence's
                    // position, so " a" and "a" collapse into one value.
                    if (!escapedList.contains(escapedString)) {
                        escapedList.add(escapedString);
                    }
                }
                ArrayList<FcOption> fcOptionList = new ArrayList();
                for (String dnString : escapedList) {
                    // CSV values become options whose value and label are the same string.
                    FcOption fcOption = new FcOption(dnString, dnString);
                    fcOptionList.add(fcOption);
                }
                setFcOptionList(fcOptionList);
                filledheaders.add(headerLdapName);
                isFilled = true;
                // Values taken from CSV count as not edited in the UI, so mergeADValues may later
                // merge AD values into them.
                userModifiedInUI = false;
            }
        }
        return isFilled;
    }

    public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj,
            Long objectIndexId, Integer objectIndexType,
            Long templateCategoryId) throws DataAccessException {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttr = fcAttributesList.get(0);
        boolean isModification = FcLayoutUtil.isModifyObjectCategory(templateCategoryId);
        // Only custom fields are written to the bulk custom-attribute table; other fields add
        // nothing here.
        if (fcLayoutField.getIsCustomField()) {
            String bulkLayoutTableName = FcLayoutUtil.getFcBulkCustomAttrTableName(templateCategoryId);
            // For user-data and AD-data index types, this object's existing rows for the attribute
            // are deleted first, so saving again replaces the values instead of duplicating them.
            if (objectIndexType == FcExecuteActionConstants.userDataId || objectIndexType == FcExecuteActionConstants.adDataId) {
                Criteria cri = new Criteria(Column.getColumn(bulkLayoutTableName, "OBJECT_INDEX_ID"), objectIndexId, 0);
                cri = cri.and(new Criteria(Column.getColumn(bulkLayoutTableName, "OBJECT_INDEX_TYPE"), objectIndexType, 0));
                cri = cri.and(new Criteria(Column.getColumn(bulkLayoutTableName, "CUSTOM_ATTRIB_NAME"), fcAttr.getAttribLdapName(), 0));
                dataObj.deleteRows(bulkLayoutTableName, cri);
            }
            
            // One row is added per value. The appendValue pseudo-option gets no row.
            for (FcOption fcOption : getFcOptionList()) {
                if (fcOption.getLabel().equalsIgnoreCase("appendValue")) {
                    continue;//ignore append 
                }else {
                    Row customAttribRow = new Row(bulkLayoutTableName);
                    customAttribRow.set("OBJECT_INDEX_ID", objectIndexId);
                    customAttribRow.set("OBJECT_INDEX_TYPE", objectIndexType);
                    customAttribRow.set("CUSTOM_ATTRIB_NAME", fcAttr.getAttribLdapName());
                    customAttribRow.set("CUSTOM_ATTRIB_VALUE", fcOption.getValue());
                    dataObj.addRow(customAttribRow);
                }
            }
            // On a modify category, user data that was edited in the UI gets an extra row with
            // value "-". fillFromBulkLayoutTable reads this row back as the UI-modified marker.
            if (isModification && (objectIndexType == FcExecuteActionConstants.userDataId) && userModifiedInUI) {
                Row customAttribRow = new Row(bulkLayoutTableName);
                customAttribRow.set("OBJECT_INDEX_ID", objectIndexId);
                customAttribRow.set("OBJECT_INDEX_TYPE", objectIndexType);
                customAttribRow.set("CUSTOM_ATTRIB_NAME", fcAttr.getAttribLdapName());
                customAttribRow.set("CUSTOM_ATTRIB_VALUE", "-");
                dataObj.addRow(customAttribRow);
            }
        }
    }
    
    @Override
    public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj, Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb) throws DataAccessException {
        // The FcLayoutFields row is looked up by the field id, and its LAYOUT_FIELD_ID keys the
        // rows in layoutDatatableName.
        Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), fcLayoutField.getFieldId(), 0);
        try {
            Row fieldsRow = dataObj.getRow("FcLayoutFields", cri);
            if (fieldsRow != null) {
                cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), (Long) fieldsRow.get("LAYOUT_FIELD_ID"), 0);
                // Existing data rows for the field are deleted before the inherited addRow writes
                // them again from the current state.
                dataObj.deleteRows(layoutDatatableName, cri);
                addRow(fieldsRow, dataObj);
                return true;
            } else {
                // When the field row is missing, a FIELD_UNAVAILABILITY entry is recorded under
                // the field id and false is returned. Exceptions are printed and also return
                // false.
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

    @Override
    public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId,
            Properties prop) throws DataAccessException {
        boolean hasValue = false;
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttr = fcAttributesList.get(0);
        String bulkLayoutTableName = FcLayoutUtil.getFcBulkCustomAttrTableName(templateCategoryId);
        // Reset first, so the flag stays false unless a "-" marker row is found below.
        userModifiedInUI = false;
        if (bulkLayoutTableName != null && !bulkLayoutTableName.equals("")) {
            if (!dataObj.isEmpty()) {
                if (dataObj.containsTable(bulkLayoutTableName)) {
                    // Rows are picked by attribute name alone from whatever dataObj holds for this
                    // table.
                    Criteria criter = new Criteria(Column.getColumn(bulkLayoutTableName, "CUSTOM_ATTRIB_NAME"), fcAttr.getAttribLdapName(), 0);
                    Iterator it = dataObj.getRows(bulkLayoutTableName, criter);
                    ArrayList<FcOption> fcOptionList = new ArrayList();
                    while (it.hasNext()) {
                        Row r = (Row) it.next();
                        if (r != null) {
                            // A null stored value becomes an empty-string option rather than being
                            // skipped.
                            String dnStr = ((r.get("CUSTOM_ATTRIB_VALUE") == null) ? "" : (String) r.get("CUSTOM_ATTRIB_VALUE"));
                            if(dnStr.equals("-")) //string "-" marks a field that was modified in the UI
                            {
                                // The marker alone counts as a value even when no real values
                                // follow, but it never becomes an option.
                                hasValue = true;
                                userModifiedInUI = true;
                                continue;
                            }
                            FcOption fcOption = new FcOption(dnStr, dnStr);
                            fcOptionList.add(fcOption);
                        }
                    }
                    // Whenever the table is present, the option list is replaced, even with an
                    // empty list.
                    setFcOptionList(fcOptionList);
                    if (fcOptionList.size() > 0) {
                        hasValue = true;
                    }
                }

            }
        }
        return hasValue;
    }

    public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer,
            Properties valuesList, Properties prop, boolean showADValue) {
        // Passing null configProps means AD and template values are never appended together.
        this.setValuesFromAD(fcLayoutField, adDataContainer, valuesList, prop, showADValue, null);
    }
        
    public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer,
            Properties valuesList, Properties prop, boolean showADValue,
            Properties configProps) {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);
        String ldapName = fcAttribute.getAttribLdapName();
        
        boolean appendToAD = false;
        if (configProps != null) {
            boolean overrideTemplateConfig = (Boolean)configProps.get("overrideTemplateConfig");
            if (overrideTemplateConfig) {
                appendToAD = (Boolean)configProps.get("appendValues");
            }
        }
        // AD values are keyed by the attribute's LDAP name. If they are absent, neither this
        // component nor adDataContainer changes.
        ArrayList valueList = (ArrayList) valuesList.get(ldapName);
        if (valueList != null) {
            ArrayList<FcOption> adList = new ArrayList();
            for (int i = 0; i < valueList.size(); i++) {
                String str = (String) valueList.get(i);
                FcOption fcOption = new FcOption(str, str);
                adList.add(fcOption);
            }
            // A clone of the field, carrying only the AD values, is stored in adDataContainer
            // under the field id, so the raw AD values stay available apart from this component.
            FcLayoutField adField = fcLayoutField.clone();
            ((FcMultiValue) adField.getIComponent()).setFcOptionList(adList);
            adDataContainer.put(adField.getFieldId(), adField);
            
            ArrayList<FcOption> adAndTemplateList = new ArrayList();
            // The merged list puts the AD values first, then each template value not already
            // present by exact value. For example, AD a,b and template b,c give a,b,c.
            if(appendToAD) {
                adAndTemplateList = (ArrayList<FcOption>)adList.clone();
                ArrayList<String> tmpListValues = new ArrayList();
                for (FcOption tmpOption : adAndTemplateList) {
                    tmpListValues.add(tmpOption.getValue());
                }
                
                for (FcOption tmpOption : fcOptionList) {
                    if (!(tmpListValues.contains(tmpOption.getValue()))) {
                        adAndTemplateList.add(new FcOption(tmpOption.getValue(),tmpOption.getLabel()));
                        tmpListValues.add(tmpOption.getValue());
                    }
                }
            }
            // With showADValue, an empty template takes the AD values, and a non-empty one takes
            // the merged list only when appending. Otherwise the template values stay.
            if (showADValue) {
                if (fcOptionList.size() == 0) {
                    setFcOptionList(adList);
                } else if(appendToAD){
                    setFcOptionList(adAndTemplateList);
                }

            }
        }
    }

    public void fillMgmtRuleValue(JSONObject valueObj) {
        try {
            if (valueObj.has("fieldValues")) {
                JSONArray valueArray = valueObj.getJSONArray("fieldValues");
                // Only the first element of fieldValues is read.
                JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
                AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
                ArrayList<FcOption> fcOptionListOld = this.fcOptionList;
                // The list is reset and stays empty unless the input is marked multiple.
                this.fcOptionList = new ArrayList();
                if(admpInput.getIsMultiple())
                {
                    fcOptionList = admpInput.getMultipleInput();
                }
                // An appendValue pseudo-option with value "true" sets the flag. Every other option
                // not already in the old list is appended to the old list.
                for(FcOption temp : this.fcOptionList){
                    if(temp.getLabel().equalsIgnoreCase("appendValue")) {
                        if(temp.getValue().equalsIgnoreCase("true")) {
                            this.setAppendValue(true);
                        }
                    } else if(!fcOptionListOld.contains(temp)) {
                        fcOptionListOld.add(temp);
                    }
                }
                // With appendValue on, the result is the old options plus the new ones. Otherwise
                // it is the new list alone, which may still hold the pseudo-option.
                if(this.appendValue == true) {
                    this.fcOptionList = fcOptionListOld;
                }
                
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ArrayList<AdmpInput> getAdmpInputList() {
        ArrayList<AdmpInput> admpInputList = new ArrayList();
        try {
            AdmpInput admpInput = new AdmpInput();
            ArrayList<FcOption> multipleInputList = new ArrayList();
            admpInput.setIsMultiple(true);
            // All options, the pseudo-option included, are copied into a new list wrapped in a
            // single multiple-valued AdmpInput.
            for (FcOption option : this.fcOptionList) {
                multipleInputList.add(option);
            }
            admpInput.setMultipleInput(multipleInputList);
            admpInputList.add(admpInput);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return admpInputList;
    }

    public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId) {
        try {
            if (valueObj.has("fieldValues")) {
                JSONArray valueArray = valueObj.getJSONArray("fieldValues");
                JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
                AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
                // The stored rule values are compared with this component's current options.
                ArrayList<FcOption> dbList = admpInput.getMultipleInput();
                // For the IS criterion, the inherited isEquals decides.
                if (matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS) {
                    if (isEquals(dbList, this.fcOptionList)) {
                        return true;
                    } else {
                        return false;
                    }
                } else if (matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_CONTAINS) {

                    // For CONTAINS, every stored value except the pseudo-option must match some
                    // current value, ignoring case; extra current values are allowed. For example,
                    // stored A with current a,b gives true, and stored a,c gives false. An empty
                    // stored list gives true.
                    for (int i = 0; i < dbList.size(); i++) {
                        boolean isAvailable = false;
                        FcOption dbValueObj = dbList.get(i);
                        if (!dbValueObj.getLabel().equalsIgnoreCase("appendValue")) {

                            String dbValue = dbValueObj.getValue();
                            for (int j = 0; j < this.fcOptionList.size(); j++) {
                                FcOption option = this.fcOptionList.get(j);
                                if (option.getValue().equalsIgnoreCase(dbValue)) {
                                    isAvailable = true;
                                    break;

                                }
                            }
                            if (!isAvailable) {
                                return false;
                            }
                        }
                    }
                    return true;

                }
            }

            // Any other criterion, or a missing fieldValues key, gives false.
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
        // An empty list shows the default "no value" text instead.
        if (this.fcOptionList.size() == 0) {
            return getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
        } else {
            String commaSeparatedValue = "";
            for (int i = 0; i < this.fcOptionList.size(); i++) {
                FcOption fcOption = fcOptionList.get(i);
                if (!fcOption.getLabel().equalsIgnoreCase("appendValue")) {
                    if (i != 0) {
                        commaSeparatedValue = commaSeparatedValue + ", ";
                    }
                    // Labels, not values, are shown, HTML-escaped and joined with ", ", and the
                    // pseudo-option is skipped.
                    commaSeparatedValue = commaSeparatedValue + EscapeUtil.escSplCharsAsHTML(fcOption.getLabel());
                }
            }
            return commaSeparatedValue;
        }
    }

    public String getRuleFieldListDisplayValueWithAppend(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
        if (this.fcOptionList.size() == 0) {
            return getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
        } else {
             String commaSeparatedValue = "";
            for (int i = 0; i < this.fcOptionList.size(); i++) {
                // The separator is added only after some text exists.
                if (i != 0 && !commaSeparatedValue.equalsIgnoreCase("")) {
                    commaSeparatedValue = commaSeparatedValue + ", ";
                }
                  FcOption fcOption = fcOptionList.get(i);
                if (!fcOption.getLabel().equalsIgnoreCase("appendValue")) {
                    commaSeparatedValue = commaSeparatedValue + EscapeUtil.escSplCharsAsHTML(fcOption.getLabel());
                }
            }
            // A bold localized caption and the appendValue flag are appended after the values.
            commaSeparatedValue = commaSeparatedValue + "<br><strong>"+ rb.getString("admp.mgmt.user_mgmt.csv_mod_users.append_values")+" : </strong>"
                    + appendValue;
            return commaSeparatedValue;
        }
    }

    public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
        String returnValue = rb.getString("admp.mgmt.fc_layout.component_text.no_value_specified");
        // canAddHelpTxt appends a second localized note, separated by three spaces.
        if (canAddHelpTxt) {
            returnValue = returnValue + "   " + rb.getString("admp.mgmt.fc_layout.component_text.this_will_make_attribute_empty_in_ad");
        }
        return returnValue;
    }
    
     public Criteria getCriteria(Column column, int matchCriteriaId, AdventNetResourceBundle rb) {
        Criteria criteria = null;
        // Only criterion ids 8 and 51 build anything. Each option except the appendValue
        // pseudo-option gives one Criteria with the comparator from ColumnFilterHandler, joined
        // with OR for 8 and with AND for 51. Any other id, or an empty list, returns null.
        if (matchCriteriaId == 8 || matchCriteriaId == 51) {
            for (int i = 0; i < this.fcOptionList.size(); i++) {
                FcOption option = this.fcOptionList.get(i);
                if (option.getLabel().equalsIgnoreCase("appendValue")) {
                    continue;
                }
                if (criteria == null) {
                    criteria = new Criteria(column, option.getValue(), ColumnFilterHandler.getComparator(matchCriteriaId));
                } else if (matchCriteriaId == 51) {
                    criteria = criteria.and(new Criteria(column, option.getValue(), ColumnFilterHandler.getComparator(matchCriteriaId)));
                } else {
                    criteria = criteria.or(new Criteria(column, option.getValue(), ColumnFilterHandler.getComparator(matchCriteriaId)));
                }
            }
        }
        return criteria;
    }
     
     public String getLdapQuery(Row attribRow, int matchCriteriaId, ArrayList domainList, AdventNetResourceBundle rb){
        String columnName = (String) attribRow.get("ATTRIB_COLUMN_NAME");
        String ldapName = (String) attribRow.get("ATTRIB_LDAP_NAME");
        String ldapQuery = "";
        // For id 8, each escaped value becomes a substring match, nested with OR. For example, a
        // then b on mail gives (mail=*a*), then (|(mail=*a*)(mail=*b*)). Empty or null values are
        // skipped.
        if (matchCriteriaId == 8) {
            for (int i = 0; i < this.fcOptionList.size(); i++) {
                FcOption option = this.fcOptionList.get(i);
                String value = option.getValue();
                if(value==null || value.equalsIgnoreCase("") || option.getLabel().equalsIgnoreCase("appendValue")){
                  continue;
                }
                value = StrUtil.ldapEscape(value);
                
                if (i == 0) {
                    ldapQuery = "(" + ldapName + "=*"+ value +"*)";
                } else {
                    ldapQuery ="(|"+ ldapQuery + "(" + ldapName + "=*"+ value +"*))";
                }
            }
            // An empty list for id 8 gives the filter (attr=**) on the LDAP name.
            if(this.fcOptionList.size()==0){
                ldapQuery ="(" + ldapName + "=**)";
            }
        }
        // For id 51, negated substring matches are nested with AND. For example, a,b give
        // (&(!(mail=*a*))(!(mail=*b*))). An empty list leaves the query empty.
        if (matchCriteriaId == 51) {
            for (int i = 0; i < this.fcOptionList.size(); i++) {
                FcOption option = this.fcOptionList.get(i);
                String value = option.getValue();
                if(value==null || value.equalsIgnoreCase("") || option.getLabel().equalsIgnoreCase("appendValue")){
                  continue;
                }
                value = StrUtil.ldapEscape(value);
                 if (i == 0) {
                    ldapQuery = "(!(" + ldapName + "=*"+ value +"*))";
                } else {
                    ldapQuery ="(&"+ ldapQuery + "(!(" + ldapName + "=*"+ value +"*)))";
                }
            }
            
        }
        return ldapQuery;
    }
     
     @Override
    public boolean hasEmptyValue(){
        // Only a zero-size list is empty, so a list holding just the appendValue pseudo-option
        // counts as having a value.
        if(this.fcOptionList.size() == 0){
            return true;
        }
        return false;
    }
    
    @Override
    public JSONObject serializeToJSONObject() {

        JSONObject serializedJSONObject = super.serializeToJSONObject();
        try {
            // Both flags are added to the superclass JSON so that both init methods can read them
            // back.
            serializedJSONObject.put("appendValue",getAppendValue());
            serializedJSONObject.put("userModifiedInUI", userModifiedInUI);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return serializedJSONObject;
    }
    
    public static JSONObject fillRuleValuesFormCSV(JSONObject fieldDetailJsonObj, String inputValue,Properties supportedProps) throws Exception {
        JSONObject fieldValuesObj = new JSONObject();
        JSONArray multipleInput = new JSONArray();
        // parseBoolean returns false for a missing or non-"true" setting.
        boolean appendValue = Boolean.parseBoolean((String)supportedProps.get("appendValue"));
        ArrayList values = FcLayoutUtil.getMultiValueListFromCSV(inputValue.trim());

        // Each CSV value becomes an option with value and label equal and isSelected as the string
        // "true".
        for(int i =0;i<values.size();i++){
            JSONObject multipleInputobj = new JSONObject();
	    multipleInputobj.put("value",values.get(i));
            multipleInputobj.put("label",values.get(i));
	    multipleInputobj.put("isSelected","true");
	    
            multipleInput.put(multipleInputobj);
        }
        // The pseudo-option always comes last, its value being the parsed boolean and its label
        // "appendValue".
        JSONObject multipleInputobj = new JSONObject();
	multipleInputobj.put("value",appendValue);
        multipleInputobj.put("label","appendValue");
	multipleInputobj.put("isSelected","false");
	    
        multipleInput.put(multipleInputobj);
        
        fieldValuesObj.put("multipleInput",multipleInput);
        // The outer object marks the input as multiple and leaves value and name empty.
        fieldValuesObj.put("isMultiple","true");
        fieldValuesObj.put("value","");
        fieldValuesObj.put("name","");
        return fieldValuesObj;
    }
    
    public static Properties getValueForExport(JSONArray fieldValues,  Properties supportedProps) {
        Properties fieldProp = new Properties();
         // Only the first fieldValues entry is read.
         JSONObject fieldValueJson = (JSONObject)fieldValues.get(0);
         JSONArray multipleInput = (JSONArray)fieldValueJson.get("multipleInput");
         String val ="";
         String appendValue = "false";
         for(Object multiInp : multipleInput)
         {
             JSONObject multipleInputJson = (JSONObject)multiInp;
	     if(((String)multipleInputJson.get("label")).equals("appendValue"))
             {
                 // the appendValue entry is a flag, not one of the exported values
                 if(String.valueOf(multipleInputJson.get("value")).equalsIgnoreCase("true"))
                 {
                     // appendValue becomes "true" only when the pseudo-option's value is "true",
                     // ignoring case; otherwise it stays "false".
                     appendValue = String.valueOf(multipleInputJson.get("value"));
                 }
             }
             else{
                    // Values are joined with ";". For example, a and b build "a;b;", and the
                    // trailing ";" is cut below.
                    val+=(String)multipleInputJson.get("value");
                    val+=";";
	     }
         }
         
         if(val.length()>0)
         {
             val = val.substring(0,val.length()-1);
         }
         fieldProp.put("appendValue",appendValue);
         // The joined string is URL-decoded, so "%3B" becomes ";" and "+" becomes a space.
         fieldProp.put("value",URLDecoder.decode(val));
        return fieldProp;
    }
}
