/*
 * Maps a group's scope between a layout form field, its stored layout row, JSON sent to and from
 * the client, CSV input and the LDAP groupType bit flags. Each init overload fills the current
 * scope value from either a JSON object or the layout table, and serializeToJSONObject writes the
 * same three keys back. setAttributesToAD turns the scope name into groupType bits, while
 * setValuesFromAD and fillValuesFromCSV decode bits into a scope name. Every attribute-based
 * method reads only the first attribute of the field's attribute list.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcGroupScope extends FcGroupProperties{
    
    /**
     * Scope option the client should not offer: set to "domainLocal" or "global" from the AD
     * value, or "all" for a built-in group.
     */
    private String disableValue = "";
    /**
     * Set to true only by setValuesFromAD when bit 1 of groupType is set, or by JSON input.
     */
    private Boolean isBuiltInGroup = false;
    
    @Override
    public void init(FcLayoutField fcLayoutField) {
        // An empty JSON object sends the three-argument init down its persistence path.
        this.init(fcLayoutField, new JSONObject());
    }

    @Override
    public void init(JSONObject fcComponentJsonObject) {
        // Keys are read in order, so if one is missing the exception stops the rest, e.g. a
        // missing "disableValue" leaves value set but disableValue and isBuiltInGroup unchanged.
        try {
            this.setValue(fcComponentJsonObject.getString("value"));
            this.disableValue = fcComponentJsonObject.getString("disableValue");
            this.isBuiltInGroup = fcComponentJsonObject.getBoolean("isBuiltInGroup");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
        super.init(fcLayoutField);
        // No client JSON means the value is loaded from the layout table row whose LAYOUT_FIELD_ID
        // matches this field; if no row exists the value is left as it is.
        if(fcComponentJsonObject.length() == 0) {
            Criteria cri = new Criteria(Column.getColumn(layoutDatatableName,"LAYOUT_FIELD_ID"),fcLayoutField.getLayoutFieldId(),0);
            try {
                DataObject dataObject = CommonUtil.getPersistence().get(layoutDatatableName,cri);
                if(!dataObject.isEmpty()){
                    Row r = dataObject.getFirstRow(layoutDatatableName);
                    this.setValue((String)r.get("VALUE"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            this.init(fcComponentJsonObject);
        }
    }

    @Override
    public void init(DataObject dataObject, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
        // Without a preloaded DataObject this falls back to the overload that queries persistence.
        if(dataObject == null){
            this.init(fcLayoutField, fcComponentJsonObject);
            return;
        }
        
        super.init(fcLayoutField);
        
        if(fcComponentJsonObject.length() == 0) {
            Criteria cri = new Criteria(Column.getColumn(layoutDatatableName,"LAYOUT_FIELD_ID"),fcLayoutField.getLayoutFieldId(),0);            
            try {
                // Looks the row up in the supplied DataObject instead of the database, so a caller
                // can load many fields with one fetch.
                Row r = dataObject.getRow(layoutDatatableName,cri);
                if(r != null){
                    this.setValue((String)r.get("VALUE"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            this.init(fcComponentJsonObject);
        }
        
    }

    public boolean getIsBuiltInGroup() {
        return this.isBuiltInGroup;
    }
    
    @Override
    public JSONObject serializeToJSONObject() {
        JSONObject fcGroupScopeJsonObject = new JSONObject();
        try {
            fcGroupScopeJsonObject.put("value",this.getValue());
            fcGroupScopeJsonObject.put("disableValue",this.disableValue);
            fcGroupScopeJsonObject.put("isBuiltInGroup",this.isBuiltInGroup);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return fcGroupScopeJsonObject;
    }
    
    @Override
    public void addRow(Row fcFieldRow, DataObject dataObj)throws DataAccessException {
        // An empty scope writes no layout row, so a later init finds nothing and keeps its
        // default.
        if (this.getValue().equalsIgnoreCase("")) {
            // Do nothing only for Group Scope
        } else {
            Row r = new Row(this.layoutDatatableName);
            r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
            r.set("VALUE", this.getValue());
            dataObj.addRow(r);
        }
    }

    @Override
    public boolean isUserChangedValue(FcLayoutField toClientField) {
        boolean returnValue = false;
        // The other field's component is cast to FcGroupScope, so it must hold a group scope
        // component.
        FcGroupScope toClientC = (FcGroupScope) toClientField.getIComponent();
        String fromClientValue = this.getValue();            
        String toClientValue = toClientC.getValue();
        // Counts as a user change only when the values differ and this value is non-empty, e.g. ""
        // versus "global" is false and "universal" versus "global" is true.
        if(!(fromClientValue.equals(toClientValue))){
            if(!fromClientValue.isEmpty()){
                returnValue = true;
            }
        }
        return returnValue;
    }

    
    @Override
    public void applyTemplate(FcLayoutField userDataField) {
      Long componentId = userDataField.getComponentId();
      // The user's scope replaces the template's only when the user field's component id is 64;
      // otherwise the template value is kept.
      if(componentId.intValue() == 64){
          FcGroupScope userC = (FcGroupScope) userDataField.getIComponent();
          String userValue = userC.getValue();
          logg.log(Level.INFO," Apply Template User field update over the template value "+userValue);
          this.setValue(userValue);
      }
    }

    @Override
    public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification){
        setAttributesToAD(fcLayoutField, isModification, null);
    }

    @Override
    public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification, Properties configProps) {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);
        fcAttribute.getAttribValue();
        // Any value other than the three names, such as "builtinLocal" or "", leaves the flag at
        // 0.
        int flag=0;
        // groupType scope bits: 2 global, 4 domain local, 8 universal
        if(this.getValue().equals("global")){
            flag |= 2;
        }else if(this.getValue().equals("domainLocal")){
            flag |= 4;
        }else if(this.getValue().equals("universal")){
            flag |= 8;
        }
        fcAttribute.setAttributeValue(flag);
        // With CSV config, an attribute whose LDAP name came from the CSV columns but was not
        // selected is marked so it is not written to AD.
        if(configProps != null){
            String ldapName = fcAttribute.getAttribLdapName();
            ArrayList csvLdapNames = (ArrayList)configProps.get("csvLdapNames");
            ArrayList selectedLdapNames = (ArrayList)configProps.get("selectedLdapNames");
            if(csvLdapNames.contains(ldapName) && !selectedLdapNames.contains(ldapName)){
                dontUpdateAttributeInAD(fcAttribute);
            }
        }
    }
    

    @Override
    public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue) {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);
        String ldapName = fcAttribute.getAttribLdapName();
        ArrayList valueList = null;
        // If the attribute's LDAP name is absent from the AD values, nothing changes and no AD
        // copy is stored.
        boolean dataExist = valuesList.containsKey(ldapName);
        
        if(dataExist){
            valueList = (ArrayList)valuesList.get(ldapName);
        }
        else{
            return;
        }
        
        if(valueList != null){
            String tempValue = null;
            // Only the first AD value is parsed; for example 5 has bit 4 set, giving
            // "domainLocal", then bit 1 turns it into "builtinLocal" with disableValue "all".
            Long groupType = Long.parseLong((String)valueList.get(0));
            
            // Bit 2 is tested before bit 4, so a value with both bits set is read as global; with
            // neither, universal is assumed and disableValue is left unchanged.
            if((groupType & 2L) == 2L){
                tempValue = "global";
                this.setDisableValue("domainLocal");
            }
            else if((groupType & 4L) == 4L){
                tempValue = "domainLocal";
                this.setDisableValue("global");
            }
            else{
                tempValue = "universal"; 
            }
            
            // bit 1 marks a built-in group
            if((groupType & 1L) == 1L){
                this.isBuiltInGroup = true;
                tempValue = "builtinLocal"; 
                this.disableValue = "all";
            }
            
            // The AD value goes into a clone stored under the field id, so the form value and the
            // AD value stay separate.
            FcLayoutField adField = fcLayoutField.clone();
            ((FcGroupScope)adField.getIComponent()).setValue(tempValue);
            
            adDataContainer.put(adField.getFieldId(), adField);
            if(showADValue){
                // The AD value fills this component only when showADValue is set and no value is
                // present yet.
                if(this.hasEmptyValue()){
                    this.setValue(tempValue);                
                }
            }
        }
    }

    @Override
    public boolean hasEmptyValue() {
        // A null value is not treated as empty; only "" is.
        if(this.getValue() != null){
            if(this.getValue().equals("")){
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop) throws Exception {
        boolean isFilled = false;
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);
        String ldapName = fcAttribute.getAttribLdapName();
        // Every header is scanned, so if several headers match the LDAP name the last one's value
        // wins and each match is added to filledheaders.
        for(int i=0; i<headerVector.size(); i++){
            String headerLdapName = headerVector.get(i).toString();         
            if(ldapName.equalsIgnoreCase(headerLdapName)){
                Long groupType = 0L;
                String tempValue = "universal";
                String value = valueVector.get(i).toString().trim();
                try{
                    // For example "4" gives domainLocal and "6" gives global because bit 2 is
                    // checked first; text that is not a number leaves the default universal.
                    groupType = Long.parseLong(value);
                    if((groupType & 2L) == 2L){
                        tempValue = "global";
                    }
                    else if((groupType & 4L) == 4L){
                        tempValue = "domainLocal";
                    }
                    else{
                        tempValue = "universal"; 
                    }
                }catch(NumberFormatException e){
                    logg.log(Level.INFO, "Invalid Value in groupScope :: procceding with universal");
                }
                this.setValue(tempValue);
                filledheaders.add(headerLdapName);
                isFilled = true;            
            }
        }
        return isFilled;
    }

    @Override
    public void addRowForBulkMgmt(FcLayoutField fcLayoutField,DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttr = fcAttributesList.get(0);
        // Custom fields are always written through the custom attribute row, even when the value
        // is empty.
        if(fcLayoutField.getIsCustomField()){
            FcLayoutUtil.addCustomAttribRow(dataObj, templateCategoryId, fcAttr.getAttribLdapName(),this.getValue(), objectIndexId, objectIndexType);
        } 
        else{
            if(!this.hasEmptyValue()){
                String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
                if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("")){
                    // Reuses the row for this object index if one already exists, so several
                    // fields sharing a bulk table fill columns of one row.
                    Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
                    if(row == null){
                        row = new Row(bulkLayoutTableName);
                        row.set("OBJECT_INDEX_ID", objectIndexId);
                        row.set("OBJECT_INDEX_TYPE", objectIndexType);
                        dataObj.addRow(row);                            
                    }
                    row.set(fcAttr.getAttribColumnName(),this.getValue());
                    dataObj.updateRow(row);
                }
            }
        }
    }

    @Override
    public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField,DataObject dataObj, Long templateCategoryId, Properties prop)throws DataAccessException {
        boolean hasValue = false;            
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttr = fcAttributesList.get(0);
        String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
        // Only the first row of the bulk table is read; the caller is expected to pass a
        // DataObject holding one object's data.
        if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("") 
                && !dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName)){
            Row row = dataObj.getFirstRow(bulkLayoutTableName);
            if(row != null){
                if(row.get(fcAttr.getAttribColumnName()) != null){
                    hasValue = true;
                }
                // A null column clears the value to "" and leaves hasValue false, so the caller
                // can tell "no value" apart from a stored one.
                this.setValue(row.get(fcAttr.getAttribColumnName()) == null ? "" : (String) row.get(fcAttr.getAttribColumnName()));
            }
        }
        return hasValue;
    }

    public void setDisableValue(String disableValue) {
        this.disableValue = disableValue;
    }

    public String getDisableValue() {
        return this.disableValue;
    }
        
    /**
     * Validates a rule's CSV scope value and wraps it in the field-value JSON shape;
     * supportedProps must hold an Integer "lineNo" and a resource bundle under "rb".
     */
    public static JSONObject fillRuleValuesFormCSV(JSONObject fieldDetailJsonObj, String inputValue, Properties supportedProps) throws Exception{

        JSONObject fieldValuesObj = new JSONObject();
        ArrayList<String> groupScope   = new ArrayList<String>(Arrays.asList(new String[] { "universal", "global", "domainlocal" }));
        int lineNo = (Integer)supportedProps.get("lineNo");
        AdventNetResourceBundle rb = (AdventNetResourceBundle)supportedProps.get("rb");
        // The check lower-cases the input, so "DomainLocal" passes, but the value is stored with
        // the casing it was given in.
        if(!groupScope.contains(inputValue.toLowerCase())){
            // A value outside the three scopes fails with a localized message that includes the
            // CSV line number.
            throw new Exception(MessageFormat.format(rb.getString("admp.mgmt.mgmt_rule_error.incorrect_grptype"), lineNo));
        }
        fieldValuesObj.put("isMultiple","false");
        fieldValuesObj.put("value",inputValue);
        fieldValuesObj.put("name","");
        fieldValuesObj.put("multipleInput",new JSONArray());
        
        return fieldValuesObj;
        
    }
    
}
