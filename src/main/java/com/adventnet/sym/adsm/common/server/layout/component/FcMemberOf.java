/*
 * Holds the group-membership selection for a layout field whose LDAP attribute is memberOf: a list
 * of options whose value is a group distinguished name and whose label is a display name, plus two
 * JSON maps from DN to group type and to object GUID. The list is filled from a stored layout
 * table, from serialized JSON, a CSV row, a bulk-layout table, AD values or a management rule. It
 * is written back out as memberOf attribute values, bulk-layout rows, layout rows, rule display
 * HTML or JSON. setFcOptionList is the central mutator and rebuilds both maps for each new list,
 * while the authorization methods set button visibility and drop options the login may not see.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcDefaultLayout;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends FcMultipleSelection, which supplies fcOptionList, appendValue, layoutDatatableName, logg
 * and isEquals used throughout; every method here reads or replaces that inherited option list.
 */
public class FcMemberOf extends FcMultipleSelection{
    
    /**
     * Maps group DN to its group type held as a string; addRowForCreation and addRowForBulkMgmt
     * read it back with getInt, so each value must parse as an integer, and setValuesFromAD stores
     * "-1" for AD groups the lookup did not return.
     */
    protected JSONObject groupTypeObj=new JSONObject();
    /**
     * Both start true and are only ever cleared by the setAddRemBtn overloads; init(JSONObject) is
     * the only other place that can set them, by restoring serialized values.
     */
    protected boolean showAddBtn=true,showRemBtn=true;
    /**
     * Maps group DN to object GUID; setValuesFromAD stores a single space for AD groups the lookup
     * did not return.
     */
    protected JSONObject guidObj=new JSONObject();
    /**
     * Maps DN to the name parsed from that DN, filled by fillFromBulkLayoutTable for DNs that the
     * login-restricted group lookup did not return.
     */
    protected JSONObject unauthorizedGroups=new JSONObject();
    /**
     * DNs that updateDataLevelChange moved out of the option list because their domain is not
     * trusted at the current data level; they move back once their domain is trusted again.
     */
    protected ArrayList<String> outOfScopeGroups=new ArrayList<String>();
    protected String primaryGroupDN = "";
    /**
     * Defaults to true; CSV and bulk-table loading clear it, and fillFromBulkLayoutTable sets it
     * again only when it reads the "#" marker row that addRowForBulkMgmt writes while this flag is
     * true on a user modification.
     */
    boolean userModifiedInUI = true;
    /**
     * Set by fillMgmtRuleValue when the rule's field id is one of the two remove-member-of field
     * ids; nothing in this class clears it apart from restoring serialized state.
     */
    protected boolean isRuleRemoveMemberOf= false;
    /**
     * Set when a rule's input carries an option labelled removeAllGroups with value "true"; both
     * rule display methods then show only the remove-all text and ignore the option list.
     */
    protected boolean removeAllGroups = false;

    public FcMemberOf(){
    }
    @Override
    public void init(FcLayoutField fcLayoutField) {
         // Passes an empty component JSON, so the superclass init receives no component-specific
         // settings.
         init(fcLayoutField,new JSONObject());
    }

    @Override
    public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
        // Only the superclass setup runs here; the fields of this class are read solely by
        // init(JSONObject) or by the DataObject rows in the three-argument init.
        super.init(fcLayoutField, fcComponentJsonObject); 
    }

    @Override
    public void init(JSONObject fcComponentJsonObject) {
        // Restores the state written by serializeToJSONObject. FcOption, showAddBtn, showRemBtn,
        // GroupTypeJSON, guidJSON, unauthorizedGroups, outOfScopeGroups and appendValue must all
        // be present; a missing key throws JSONException, which is printed, and every field after
        // that point keeps its previous value. userModifiedInUI, removeAllGroups and
        // isRuleRemoveMemberOf are optional and keep their defaults when absent.
        JSONArray fcOptionsJsonArr;
        try {
            fcOptionsJsonArr = fcComponentJsonObject.getJSONArray("FcOption");
            showAddBtn = fcComponentJsonObject.getBoolean("showAddBtn");
            showRemBtn = fcComponentJsonObject.getBoolean("showRemBtn");
            // The three maps are serialized as JSON strings rather than nested objects, so each is
            // parsed again here.
            groupTypeObj = new JSONObject(fcComponentJsonObject.getString("GroupTypeJSON"));
            guidObj = new JSONObject(fcComponentJsonObject.getString("guidJSON"));
            unauthorizedGroups = new JSONObject(fcComponentJsonObject.getString("unauthorizedGroups"));
            JSONArray outOfScopeGrpJSON =fcComponentJsonObject.getJSONArray("outOfScopeGroups");
            appendValue = fcComponentJsonObject.getBoolean("appendValue");
            if(fcComponentJsonObject.has("userModifiedInUI")) {
                userModifiedInUI = fcComponentJsonObject.getBoolean("userModifiedInUI");
            }
            if(fcComponentJsonObject.has("removeAllGroups")) {
                removeAllGroups = fcComponentJsonObject.getBoolean("removeAllGroups");
            }
            if(fcComponentJsonObject.has("isRuleRemoveMemberOf")) {
                isRuleRemoveMemberOf = fcComponentJsonObject.getBoolean("isRuleRemoveMemberOf");
            }
            // Options are appended straight to fcOptionList instead of going through
            // setFcOptionList, so the maps parsed above are taken as they are and no group lookup
            // happens; options already in the list stay.
            for(int i=0;i<fcOptionsJsonArr.length();i++){
                JSONObject fcOptionJsonObj = fcOptionsJsonArr.getJSONObject(i);
                FcOption fcOption = new FcOption(fcOptionJsonObj.getString("value"),fcOptionJsonObj.getString("label"),fcOptionJsonObj.getBoolean("isSelected"));
                // An option whose value and label are both empty is dropped.
                if(fcOption.getValue().equals("") && fcOption.getLabel().equals("")){
                    continue;
                }
                // The appendValue marker option turns appending on but is still added to the list,
                // which is why the display methods and fillMgmtRuleValue skip options labelled
                // appendValue.
                if(fcOption.getValue().equals("true") && fcOption.getLabel().equals("appendValue")){
                    setAppendValue(true);
                }
                fcOptionList.add(fcOption);
            }
            // Out-of-scope DNs are appended to the existing list, not substituted for it.
            for (int i = 0; i < outOfScopeGrpJSON.length(); i++) {
                outOfScopeGroups.add(outOfScopeGrpJSON.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void init(DataObject dataObject,FcLayoutField fcLayoutField,JSONObject fcComponentJsonObject) {
        // Component JSON takes precedence: when it has any key the stored rows are ignored; only
        // when it is empty and a DataObject exists are the rows of layoutDatatableName for this
        // field read. With neither, only a stack trace is dumped and the list stays as the
        // superclass init left it.
        init(fcLayoutField);
        if(fcComponentJsonObject.length()>0){
            init(fcComponentJsonObject);
        }
        else if(dataObject != null){
            Criteria cri = new Criteria(Column.getColumn(layoutDatatableName,"LAYOUT_FIELD_ID"),fcLayoutField.getLayoutFieldId(), QueryConstants.EQUAL);
            try {
                Iterator it = dataObject.getRows(layoutDatatableName, cri);
                String value="",label="",groupType="",objectGUID="";
                while(it.hasNext()) {
                    Row r = (Row)it.next();
                    // VALUE and LABEL both go through the field's resource bundle before use, and
                    // a null column becomes an empty string, so a row with both null is skipped
                    // below.
                    value = r.get("VALUE")!=null ? fcLayoutField.getAdventNetResourceBundle().getString((String)r.get("VALUE")) : "";
                    label = r.get("LABEL")!=null ? fcLayoutField.getAdventNetResourceBundle().getString((String)r.get("LABEL")) : "";
                    groupType=String.valueOf(r.get("GROUPTYPE"));
                    objectGUID = (String)r.get("OBJECT_GUID");
                    if(value.equals("") && label.equals("")){
                        continue;
                    }
                    // Both maps are keyed by the translated VALUE, the same string the option
                    // carries, so later lookups by option value find these entries.
                    groupTypeObj.put(value,groupType);
                    guidObj.put(value,objectGUID);
                    // IS_SELECTED is unboxed directly; a null column throws, and the outer catch
                    // ends the loop, keeping the options read before that row.
                    boolean isSelected = (Boolean)r.get("IS_SELECTED");
                    FcOption  optionObject= new FcOption(value,label,isSelected);
                    fcOptionList.add(optionObject);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } 
        }
        else{
            try {
                Thread.dumpStack();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    @Override
    public void applyTemplate(FcLayoutField userDataField) {
        // Runs only when the user field's component id equals 8; that field's component is then
        // cast to FcMemberOf, so any other component id leaves the template values untouched.
        Long componentId = userDataField.getComponentId();
        if(componentId.intValue() == 8) {
            FcMemberOf userC = (FcMemberOf)userDataField.getIComponent();
            ArrayList<FcOption> userValue = userC.getFcOptionList();
            logg.log(Level.INFO, " User Value updated over the template value for Member Of Selection ");
            // The maps are taken over before setFcOptionList so that it finds the user's DNs
            // already known and needs no lookups; setFcOptionList then builds new map objects, so
            // the user component's maps are read but not changed, while the unauthorized and
            // out-of-scope collections are shared by reference.
            guidObj = userC.getGuidObj();
            groupTypeObj = userC.getGroupTypeObj();
            unauthorizedGroups=userC.getUnAuthorisedGroups();
            outOfScopeGroups = userC.getOutOfScopeGroups(); 
            setFcOptionList(userValue);
        }
    }

    @Override
    public  void setAttributesToAD(FcLayoutField fcLayoutField,boolean isModification) {
        // The loop has no break, so when several attributes are named memberOf (compared
        // case-insensitively) the last one receives the value.
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute=null;
        for (FcAttributes attribute : fcAttributesList) {
            if(attribute.getAttribLdapName().equalsIgnoreCase("memberOf")){
                fcAttribute=attribute;
            }
        }
        if(fcAttribute!=null) {
            // On creation an empty selection sets the attribute to null, but on modification an
            // empty selection still yields an empty list; for example, no options with
            // isModification true gives [] instead of null.
            if(!isModification && hasEmptyValue()) {
                fcAttribute.setAttributeValue(null);
            }
            else {
                ArrayList<String> tempList = new ArrayList<>();
                // Only option values, the DNs, are sent; labels are for display only.
                for(int i=0;i<fcOptionList.size();i++){
                    FcOption option =  fcOptionList.get(i);
                    tempList.add(option.getValue());
                }    
                fcAttribute.setAttributeValue(tempList);
            }
        }
    }

    @Override
    public void setValueForBulkDisplay(FcLayoutField fcLayoutField,Properties prop) {
        // Unlike setAttributesToAD, this ignores creation versus modification: any empty selection
        // becomes null and otherwise the DN list is set.
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = null;
        for(FcAttributes attribute : fcAttributesList){
            if(attribute.getAttribLdapName().equalsIgnoreCase("memberOf")){
                fcAttribute = attribute;
            }
        }
        if (fcAttribute == null ) {
            return;
        }
        boolean showInUI = false;
        if(prop.get("csvLdapNames") != null ) {
            ArrayList csvLdapNames = (ArrayList)(prop.get("csvLdapNames"));
            if (csvLdapNames.contains(fcAttribute.getAttribLdapName()) && !fcLayoutField.getIsHidden() && !fcLayoutField.getIsReadOnly()) {
                showInUI = true;
            }
        }

        // The csvLdapNames check above does not change what is written here; the attribute value
        // depends only on whether the option list is empty.
        if(!hasEmptyValue()){ 
            ArrayList<String> tempList = new ArrayList<>();
            for(int i=0;i<fcOptionList.size();i++){
                FcOption option =  fcOptionList.get(i);
                tempList.add(option.getValue());
            }    
            fcAttribute.setAttributeValue(tempList); 
        }
        else{
            fcAttribute.setAttributeValue(null);
        }
    } 
    
    
    @Override
    public boolean fillValuesFromCSV(FcLayoutField fcLayoutField,Vector headerVector,Vector valueVector,ArrayList filledheaders,Properties prop) throws Exception{
        // Returns true as soon as a CSV header matches the memberOf attribute, even when none of
        // its groups resolve; returns false without touching state when no attribute is named
        // memberOf.
        boolean isFilled=false;
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        // Scope comes from the field's AD data level: 1 gives forest, 2 gives cross-forest,
        // anything else domain.
        String scope = getScope(fcLayoutField);
        FcAttributes fcAttribute = null;
        for(FcAttributes attribute : fcAttributesList){
            if(attribute.getAttribLdapName().equalsIgnoreCase("memberOf")){
                fcAttribute = attribute;
            }
        }
        if (fcAttribute == null ) {
            return isFilled;
        }
        String ldapName = fcAttribute.getAttribLdapName();
        try {
            for (int i = 0; i < headerVector.size(); i++) {
                String headerLdapName = headerVector.get(i).toString();
                if (ldapName.equalsIgnoreCase(headerLdapName)) {
                    String value = valueVector.get(i).toString();
                    // The cell is split into its multiple values, each trimmed, then escaped for
                    // the attribute's column so the strings match the lookup keys.
                    String[] multiValuesArray = FcLayoutUtil.getMultiValuesFromCSV(value);
                    ArrayList list = new ArrayList();
                    for(String string : multiValuesArray){
                        list.add(string.trim());
                    }
                    ArrayList<String> escapedList = FcLayoutUtil.getEscapedList(list,fcAttribute.getAttribColumnName());
                    
                    String[] columns = new String[]{"OBJECT_GUID","DISTINGUISHED_NAME","GROUP_NAME","GROUP_SCOPE","GROUP_TYPE","GROUPTYPE"};
                    ArrayList<FcOption> fcOptionList=new ArrayList<FcOption>();
                    // The lookup passes no login id, and its result is keyed by lowercased DN,
                    // hence the toLowerCase when reading it below.
                    Hashtable groupProps = GroupHandler.getGroupsPropFromDN((String)prop.get("domainName"), null, escapedList, scope, columns);
                    for(String dnString : escapedList){
                            String displayName=null;
                            Properties groupProperty = (Properties)groupProps.get(dnString.toLowerCase());
                            // Only DNs found by the lookup become options, labelled with
                            // GROUP_NAME; unmatched DNs are dropped without any record of them.
                            if(groupProperty != null){
                               displayName = groupProperty.getProperty("GROUP_NAME");
                                String groupType = String.valueOf(groupProperty.get("GROUPTYPE"));
                                String objectGUID = groupProperty.getProperty("OBJECT_GUID");
                                // The maps are filled before setFcOptionList runs; because these
                                // options are created unselected, setFcOptionList copies the
                                // existing entries rather than looking them up, so skipping this
                                // step would leave the new options without type or GUID.
                                groupTypeObj.put(dnString,groupType);
                                guidObj.put(dnString,objectGUID);
                                FcOption fcOption=new FcOption(dnString, displayName, false);
                                fcOptionList.add(fcOption);

                            } 
                    }
                    // The whole list is replaced, not merged; if the header appears in more than
                    // one column, the last matching column wins.
                    setFcOptionList(fcOptionList);
                    filledheaders.add(headerLdapName);
                    isFilled = true;
                    // Marks the value as coming from CSV, so addRowForBulkMgmt will not write the
                    // "#" marker row for it.
                    userModifiedInUI = false;
                }
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isFilled;    
    }

    @Override
    public void addRowForBulkMgmt(FcLayoutField fcLayoutField,DataObject dataObj,Long objectIndexId,Integer objectIndexType,Long templateCategoryId) throws DataAccessException{
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttr = null;
        for(FcAttributes fcAttribute:fcAttributesList){
            if(fcAttribute.getAttribLdapName().equalsIgnoreCase("memberOf")){
                fcAttr = fcAttribute;
            }
        }
        // Decides later whether this save is a modification and so whether the "#" marker row may
        // be written.
        boolean isModification = FcLayoutUtil.isModifyObjectCategory(templateCategoryId);
        // Custom fields write nothing to the bulk layout table.
        if(fcLayoutField.getIsCustomField() == false){
            String bulkLayoutTableName = null;
            if(fcAttr != null){
                bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
            }
            // Only user-data and AD-data index types clear earlier rows for the same object index
            // id and type, so the table mirrors the current list; other index types only gain
            // rows.
            if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("") && (objectIndexType.intValue() == FcExecuteActionConstants.userDataId || objectIndexType.intValue() == FcExecuteActionConstants.adDataId)){
                Criteria cri = new Criteria(Column.getColumn(bulkLayoutTableName, "OBJECT_INDEX_ID"), objectIndexId,QueryConstants.EQUAL);
                cri  = cri.and(new Criteria(Column.getColumn(bulkLayoutTableName, "OBJECT_INDEX_TYPE"), objectIndexType,QueryConstants.EQUAL));        
                dataObj.deleteRows(bulkLayoutTableName, cri);
            }
            if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("")){
                for(FcOption fcOption:getFcOptionList()){
                   Row row = new Row(bulkLayoutTableName);
                   row.set("OBJECT_INDEX_ID", objectIndexId);
                   row.set("OBJECT_INDEX_TYPE", objectIndexType);   
                   // fcAttr is non-null here because a non-empty table name can only come from it.
                   row.set(fcAttr.getAttribColumnName(), fcOption.getValue());
                    // Type and GUID are added only when the maps hold the DN; a missing or
                    // non-integer entry throws and is swallowed, so the row is still added without
                    // those columns, and a failed getInt also skips the GUID.
                    try {
                        row.set("GROUPTYPE", groupTypeObj.getInt(fcOption.getValue()));
                        row.set("OBJECT_GUID", guidObj.getString(fcOption.getValue()));
                    } catch (Exception e) {} 
                   dataObj.addRow(row);
                }
            }
            // Adds one extra row whose attribute column is "#" when a user object is modified and
            // the value was changed in the UI; for two groups the table then holds three rows.
            // fillFromBulkLayoutTable reads this marker to restore userModifiedInUI.
            if(isModification && objectIndexType.intValue() == FcExecuteActionConstants.userDataId && userModifiedInUI && bulkLayoutTableName!=null && !bulkLayoutTableName.equals("")) {
                Row row = new Row(bulkLayoutTableName);
                row.set("OBJECT_INDEX_ID", objectIndexId);
                row.set("OBJECT_INDEX_TYPE", objectIndexType);   
                row.set(fcAttr.getAttribColumnName(), "#");
                dataObj.addRow(row);
            }
        }
    }
    /**
     * 
     * @param fcLayoutField - to be used in execute action of attributes
     * @param dataObj - destination data object
     * @param templateCategoryId 
     */
    @Override
    public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException{
        // Rebuilds the option list from the bulk layout table rows and returns true when any
        // option or the "#" marker was found. A data object without that table empties the list.
        // Labels are resolved afterwards through a lookup limited to the login, and DNs the lookup
        // does not return are recorded in unauthorizedGroups.
        boolean hasValue = false;
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        String scope = getScope(fcLayoutField);
        // A groupScopeLevel entry, which must be an Integer, overrides the field's own data level,
        // using the same 1 forest, 2 cross-forest, otherwise domain mapping.
        if(prop.get("groupScopeLevel") != null) {
            scope = getScopeString((Integer)prop.get("groupScopeLevel"));
        }
        FcAttributes fcAttr = null;
        for(FcAttributes attribute:fcAttributesList){
            if(attribute.getAttribLdapName().equalsIgnoreCase("memberOf")){
                fcAttr = attribute;
            }
        }
        String bulkLayoutTableName = null, attribColumnName = null;
        if(fcAttr != null){
            bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
            attribColumnName = fcAttr.getAttribColumnName();
        }
        Long loginId = (Long)prop.get("loginId");
        String domainName = (String)prop.get("domainName");
        
        // Cleared before reading so that only a "#" row in this table can set it again.
        userModifiedInUI = false;
        if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("")){
            if(!dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName)){
            
                Iterator it = dataObj.getRows(bulkLayoutTableName);
                ArrayList<FcOption> fcOptionList = new ArrayList<>();
                ArrayList<String> dnList = new ArrayList<>();
                
                while(it.hasNext()){
                    Row r = (Row)it.next();
                    if(r != null){
                        String dnStr = (String)r.get(attribColumnName);
                        // The marker row is only a flag: it sets userModifiedInUI, counts as a
                        // value, and never becomes an option.
                        if(dnStr.equals("#")) {
                            hasValue = true;
                            userModifiedInUI = true;
                            continue;
                        }
                        //no need to consider removed groups while fetching properties of selected groups
                        if((Boolean)r.get("REMOVE_SELECTED_GROUP") || dnList.contains(dnStr)){
                            continue;
                        }
                        
                        // "-" and empty strings are kept out of the lookup list, but "-" still
                        // becomes an option below, since only the empty string is excluded there.
                        if (!dnStr.equals("-") && !dnStr.equals("")) {
                            dnList.add(dnStr);
                        }
                        
                        // When the row has IS_SELECTED set, the option takes its value and label
                        // from the VALUE and LABEL columns rather than from the attribute column.
                        if (r.getColumns().contains("IS_SELECTED") && (Boolean)r.get("IS_SELECTED")) {//the row may not contain the IS_SELECTED column
                            FcOption fcOption = new FcOption((String)r.get("VALUE"), (String)r.get("LABEL"));
                            fcOptionList.add(fcOption);
                        }
                        else if (!dnStr.equals("")) {
                            String dispName = "";
                            FcOption fcOption = new FcOption(dnStr, dispName);
                            fcOptionList.add(fcOption);
                        }
                        
                        // The maps are keyed by the attribute column's DN, including "-", and
                        // GROUPTYPE is stored in its string form.
                        String groupType = String.valueOf(r.get("GROUPTYPE"));
                        String objectGUID = (String)r.get("OBJECT_GUID");
                        try {
                            groupTypeObj.put(dnStr,groupType);
                            guidObj.put(dnStr,objectGUID);
                        } catch (Exception e) {}
                    }
                }

                try {
                    // The lookup is restricted to the login and scope, so its result doubles as
                    // the set of groups this login is allowed to see.
                    Hashtable authorizedGroupList = GroupHandler.getGroupsPropFromDN(domainName, loginId, dnList, scope);

                    for(FcOption fcOption : fcOptionList){
                        String dn = fcOption.getValue();
                        String dispName = ""; 
                        // The lookup result is keyed by lowercased DN, so the option's DN is
                        // lowercased before the check.
                        if(authorizedGroupList.containsKey(dn.toLowerCase())){
                            Properties groupProp = (Properties)authorizedGroupList.get(dn.toLowerCase());
                            dispName = groupProp.getProperty("GROUP_NAME");
                        }
                        else if(dn.length()>2){//non-empty unauthorized groups (skips empty values like '-')
                            unauthorizedGroups.put(dn,StrUtil.getNameFromDN(dn));
                            dispName = getDisplayNameFromDN(dn,prop);
                        }
                        fcOption.setLabel(dispName);
                    }
                } 
                catch (Exception e) {
                    e.printStackTrace();
                }
                // The list is set even if the lookup failed, in which case the options keep the
                // labels they were built with.
                setFcOptionList(fcOptionList);
                if(fcOptionList.size() > 0){
                    hasValue = true;
                }
            }
            else{//no need to retain values previously assigned in bulk rules
                // An empty list replaces whatever an earlier rule had put in, and false is
                // returned.
                hasValue = false;
                setFcOptionList(new ArrayList<FcOption>());
            }
        }
        return hasValue;
    }
    
    /**
     * Returns name of the specified DN, by fetching it from the dpValues cache or from GroupHandler, and updates the cache when the cached name is missing or empty
     * @param dn String containing distinguishedName of the group
     * @param prop Properties containing data points required to retrieve the group name
     * @return String groupName
     */
    private String getDisplayNameFromDN(String dn, Properties prop){
        // prop must hold a dpValues Hashtable. Its groupDisplayNames table caches names by exact
        // DN; a missing or empty cached name triggers a GroupHandler lookup with no login id, and
        // the result is written back, creating the table on the first miss, so later calls sharing
        // the same prop reuse it.
        String displayName = null;
        Hashtable dpValues = (Hashtable)prop.get("dpValues");
        
        Hashtable groupDisplayNames = null;//Hashtable containing DN1=displayName1, DN2=displayName2 etc
        if(dpValues.get("groupDisplayNames") != null){
            groupDisplayNames = (Hashtable)dpValues.get("groupDisplayNames");
            displayName = (String)groupDisplayNames.get(dn);
        }
        if(displayName == null || displayName.equals("")){
            //if groupName is null or empty, fetch it through GroupHandler
            displayName = GroupHandler.getDisplayNameFromDN((String)prop.get("domainName"), null, dn);
            if(groupDisplayNames==null){
                groupDisplayNames = new Hashtable();
            }
            groupDisplayNames.put(dn, displayName);
            dpValues.put("groupDisplayNames", groupDisplayNames);
            logg.log(Level.FINE,"Updating groupDisplayNames property to dpValues : "+groupDisplayNames);
        }
        return displayName;
    }
    @Override
    public  boolean hasEmptyValue() {
        // Only the list size counts, so a list holding just an appendValue or removeAllGroups
        // marker option is not treated as empty.
        if(fcOptionList.size()==0){
            return true;
        }
        return false;
    }
    
    /**
     * 
     * @param fcLayoutField
     * @param adDataContainer container receiving a copy of the field filled with the AD values
     * @param valuesList Properties containing the AD values, keyed by ldap name
     * @param prop Properties object containing required properties: "domainName"(String), "loginId"(Long)
     * @param showADValue - boolean indicating whether if component should be filled with the values from AD
     */
    @Override
    public void setValuesFromAD(FcLayoutField fcLayoutField,FcFormDataContainer adDataContainer, Properties valuesList,Properties prop,boolean showADValue){
        // Passes no config properties, so AD values are always merged into the current selection
        // when showADValue is true.
        setValuesFromAD(fcLayoutField, adDataContainer, valuesList, prop, showADValue, null);
    }
    
    /**
     * 
     * @param fcLayoutField
     * @param adDataContainer container receiving a copy of the field filled with the AD values
     * @param valuesList Properties containing the AD values, keyed by ldap name
     * @param prop Properties object containing required properties: "domainName"(String), "loginId"(Long)
     * @param showADValue - boolean indicating whether if component should be filled with the values from AD
     * @param configProps - Properties holding "overrideTemplateConfig" and "appendValues", deciding whether AD values are appended
     */
    @Override
    public void setValuesFromAD(FcLayoutField fcLayoutField,FcFormDataContainer adDataContainer, Properties valuesList,Properties prop, boolean showADValue, Properties configProps){
        // Reads the memberOf list from valuesList and builds adList from the authorized group
        // details plus any leftover AD DNs. A clone of the field carrying only adList goes into
        // adDataContainer, and the AD values may then be merged into this component's list. When
        // the memberOf list is missing or empty nothing changes, not even the container.
        try {
            String scope=getScope(fcLayoutField);
            String ldapName = "memberOf";
            ArrayList valueList = (ArrayList)valuesList.get(ldapName);
            boolean appendToAD = true;
            if(configProps!=null){
                // When config properties are given, overrideTemplateConfig must be present, and
                // appendValues too when it is true; a missing key fails on unboxing and the whole
                // method stops in the catch.
                boolean overrideTemplateConfig = (boolean)configProps.get("overrideTemplateConfig");
                if(overrideTemplateConfig){
                    appendToAD = (boolean)configProps.get("appendValues");
                }
            }
            
            boolean isCopiedObject = false;
            Boolean isWorkFlowMode= false,isExclChildOU=false;
            if(prop.get("isCopyExecuteFlow") != null){
                isCopiedObject = (Boolean)prop.get("isCopyExecuteFlow");
            }
            if(prop.get("isWorkflowMode") != null){
                isWorkFlowMode = (Boolean)prop.get("isWorkflowMode");
                // Child-OU exclusion is queried only in workflow mode and otherwise stays false.
                if(isWorkFlowMode){
                    isExclChildOU = WFRequesterUtil.isExcludeChildOu((String)prop.get("domainName"),(Long)prop.get("loginId"));
                }
            }
            if (valueList != null && !valueList.isEmpty()) {
                ArrayList<FcOption> adList = new ArrayList<>();
                // Works on a clone, so removing matched DNs below leaves the caller's memberOf
                // list intact.
                ArrayList adDNList = (ArrayList) valueList.clone(); // to identify the AD groups which are not among the authorized groups
                String[] columns = {"OBJECT_GUID","DISTINGUISHED_NAME","GROUP_NAME","GROUP_TYPE","GROUPTYPE","GROUP_SCOPE"};
                // A supplied groupDetailsTable is used as it is, and every entry in it becomes an
                // AD option, including groups absent from this object's memberOf list; only
                // without it does the IN query run over the object's own DNs.
                Hashtable authorizedGroupList=(Hashtable)prop.get("groupDetailsTable");
                if(authorizedGroupList == null || authorizedGroupList.isEmpty()){
                    logg.log(Level.INFO,"Using IN query in memberOf component");
                    authorizedGroupList =GroupHandler.getGroupsPropFromDN((String)prop.get("domainName"),(Long)prop.get("loginId"),adDNList,scope,columns,isWorkFlowMode,isExclChildOU);
                }
                Iterator iter = authorizedGroupList.keySet().iterator();
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    Properties properties = (Properties) authorizedGroupList.get(key);
                    String objectGUID = properties.getProperty("OBJECT_GUID");
                    String groupType = String.valueOf(properties.get("GROUPTYPE"));
                    groupTypeObj.put((String)properties.get("DISTINGUISHED_NAME"),groupType);
                    guidObj.put((String)properties.get("DISTINGUISHED_NAME"),objectGUID);
                    FcOption fcOption = new FcOption((String)properties.get("DISTINGUISHED_NAME"), (String)properties.get("GROUP_NAME"));
                    // Removal matches the DN string exactly, case included; what remains in
                    // adDNList afterwards are the AD DNs the group details did not cover.
                    adDNList.remove(fcOption.getValue());
                    adList.add(fcOption);
                }
        
                if(!adDNList.isEmpty()){
                    ArrayList<String> unAuthGrpLst = new ArrayList<>();
                    // The unauthorised list is fetched only for copied objects; otherwise it stays
                    // empty and every leftover DN is added.
                    if(isCopiedObject){
                        unAuthGrpLst = GroupHandler.getUnAuthorisedGroups((String)prop.get("domainName"),(Long)prop.get("loginId"),adDNList,scope,isWorkFlowMode,isExclChildOU);
                    }
                    Iterator itr = adDNList.iterator();
                    while(itr.hasNext()) {
                        String distinguishedName = (String) itr.next();
                        if(unAuthGrpLst.contains(distinguishedName)){
                            continue;
                        }
                        // Leftover DNs get type "-1" and a one-space GUID so later row writing
                        // finds entries for them, and their label is the name parsed from the DN.
                        groupTypeObj.put(distinguishedName,"-1");
                        guidObj.put(distinguishedName, " ");
                        FcOption fcOption = new FcOption(distinguishedName, StrUtil.getNameFromDN(distinguishedName));
                        adList.add(fcOption);
                    }
                }
                // The container receives a clone keyed by field id, so the AD snapshot is kept
                // apart from the selection this component goes on to hold.
                FcLayoutField adField = fcLayoutField.clone();
                ((FcMemberOf)adField.getIComponent()).setFcOptionList(adList);
                adDataContainer.put(adField.getFieldId(),adField);

                // Merges with AD values first: AD [A, B] and current [B, C] give [A, B, C], where
                // B keeps the AD label and C is a new option copied from the current list.
                if(showADValue && appendToAD) {
                    ArrayList<FcOption> tmpList = (ArrayList)adList.clone();
                    ArrayList<String> tmpListValues = new ArrayList<>();
                    for(FcOption tmpOption : tmpList) {
                        tmpListValues.add(tmpOption.getValue());
                    }
                    for(FcOption tmpOption : fcOptionList) {
                        if(!tmpListValues.contains(tmpOption.getValue())) {
                            tmpList.add(new FcOption(tmpOption.getValue(), tmpOption.getLabel()));
                            tmpListValues.add(tmpOption.getValue());
                        }
                    }
                    setFcOptionList(tmpList);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void fillMgmtRuleValue(JSONObject valueObj) {
        try{
            // Only the first entry of fieldValues is read, as an AdmpInput; a non-multiple input
            // yields an empty list.
            if(valueObj.has("fieldValues")){
                JSONArray valueArray=valueObj.getJSONArray("fieldValues");
                ArrayList<FcOption> fcOptionList_old = new ArrayList<>();
                JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
                AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
                // The previous list object is kept and, in append mode, becomes the result with
                // the new entries added to it.
                fcOptionList_old=fcOptionList;
                // fcOptionList is replaced directly rather than through setFcOptionList, so the
                // maps are not rebuilt and earlier entries stay in them.
                fcOptionList =new ArrayList<>();
                appendValue=false;
                removeAllGroups = false;
                if(admpInput.getIsMultiple()){
                    fcOptionList=admpInput.getMultipleInput();
                }
                ArrayList dnList = new ArrayList();
                setAppendValue(false);
                // A removeAllGroups marker ends the scan whatever its value; an appendValue marker
                // sets appending when its value is "true" and is then skipped. Other options are
                // queued for lookup when a map lacks their DN, and appended to the old list when a
                // map lacks their DN or the old list does not hold it yet.
                for(FcOption temp: fcOptionList){
                    if(!temp.getLabel().equalsIgnoreCase("removeAllGroups")) {
                        if(temp.getLabel().equalsIgnoreCase("appendValue")) {
                            if(temp.getValue().equalsIgnoreCase("true")) {
                                setAppendValue(true);
                            }
                            continue;
                        }
                        if(!groupTypeObj.has(temp.getValue()) || !guidObj.has(temp.getValue()) ) {
                            if(!temp.getLabel().equalsIgnoreCase("appendValue")) {
                                dnList.add(temp.getValue());
                                fcOptionList_old.add(temp);
                            }
                        }
                        else if(!contains(fcOptionList_old, temp)) {
                            fcOptionList_old.add(temp);
                        }
                    }
                    else {
                        if(temp.getValue().equalsIgnoreCase("true")) {
                            removeAllGroups=true;
                        }
                        break;
                    }
                }     
                // In append mode the result is the old list plus the options just queued; for
                // example old [A, B] with input [B, C, appendValue=true], where B is already in
                // both maps, gives [A, B, C]. Otherwise the input list is kept as it came, markers
                // included.
                if(appendValue) {
                    fcOptionList = fcOptionList_old;
                }
                // Lookup results are added to the maps without removing anything, and DNs the
                // lookup cannot find get no entry.
                fillTypeAndGuidObj(dnList);
            }
            if(valueObj.has("fieldId")) { 
                Long fieldId = valueObj.getLong("fieldId");
                // compareTo compares the Long values numerically; the flag is only ever set here,
                // never cleared.
                if(fieldId.compareTo(FcExecuteActionConstants.CREATION_REMOVE_MEMBER_OF_FIELD_ID) == 0 || fieldId.compareTo(FcExecuteActionConstants.MODIFICATION_REMOVE_MEMBER_OF_FIELD_ID) == 0) {
                    isRuleRemoveMemberOf = true;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    //It creates AdmpInputList according to component.
    @Override
    public ArrayList<AdmpInput> getAdmpInputList() {
        // Returns one AdmpInput marked multiple that holds a new list of the same FcOption
        // objects, marker options included, so changing an option through it changes this
        // component's option too.
        ArrayList<AdmpInput> admpInputList = new ArrayList<>();
        try {
            AdmpInput admpInput = new AdmpInput();    
            ArrayList<FcOption> multipleInputList = new ArrayList<>();
            admpInput.setIsMultiple(true);
            for(FcOption option:fcOptionList){
                multipleInputList.add(option);
            }
            admpInput.setMultipleInput(multipleInputList);
            admpInputList.add(admpInput);
        } catch (Exception e) {
            e.printStackTrace();            
        }
        return admpInputList;
    }
    
    @Override
    public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId){
        // Reads the first fieldValues entry; any criterion other than IS or CONTAINS, a missing
        // fieldValues key, or an exception returns false.
        try {
            if(valueObj.has("fieldValues")){
                JSONArray valueArray=valueObj.getJSONArray("fieldValues");
                JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
                AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
                ArrayList<FcOption> dbList = admpInput.getMultipleInput();
                // IS delegates to the inherited isEquals on the rule list and the current options.
                if(matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS){
                    if(isEquals(dbList, fcOptionList)){
                        return true;
                    }
                    else{
                        return false;
                    }
                }
                else if(matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_CONTAINS){
                    // CONTAINS needs every non-empty rule DN to appear among the current options,
                    // compared case-insensitively; rule [cn=a] against current [CN=A, CN=B] is
                    // true, and an empty rule list is also true.
                    for(int i=0;i<dbList.size();i++){
                        boolean isAvailable = false;
                        FcOption dbValueObj = dbList.get(i);
                        String dbValue = dbValueObj.getValue();
                        if(dbValue.length() < 1 || dbValue.equalsIgnoreCase("")){
                            continue;
                        }
                        for(int j=0;j<fcOptionList.size();j++){
                            FcOption option = fcOptionList.get(j);
                            if(option.getValue().equalsIgnoreCase(dbValue)){    
                                isAvailable = true;
                                break;
                            }
                        }
                        if(!isAvailable){
                            return false;
                        }
                    }
                    return true;             
                }        
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    @Override
    public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt){
        // removeAllGroups overrides everything else, so the option list is not shown even when it
        // has entries.
        if(removeAllGroups){
            return "<strong>"+rb.getString("admp.mgmt.fc_layout.common.text_remove_all_groups")+"</strong>";
        }
        if(fcOptionList.size()==0){
            return getRuleFieldListDefaultDisplayValue(rb,canAddHelpTxt);
        }
        String commaSeparatedValue="";
        for(int i=0;i<fcOptionList.size();i++){
            FcOption fcOption = fcOptionList.get(i);
            if(fcOption.getLabel().equalsIgnoreCase("appendValue")) {
                continue;
            }
             // The separator is added only after something has been written, so a skipped
             // appendValue marker at index 0 leaves no leading comma: [appendValue, Sales, HR]
             // gives "Sales, HR".
             if(i!=0 && !commaSeparatedValue.equalsIgnoreCase("")){
                 commaSeparatedValue=commaSeparatedValue+", ";
             }
            // Labels are HTML-escaped, since the result is returned as HTML with strong tags.
            commaSeparatedValue = commaSeparatedValue + EscapeUtil.escSplCharsAsHTML(fcOption.getLabel());
        }
        return "<strong>"+rb.getString("admp.mgmt.user_mgmt.cre_single_user.text_member_of")+"</strong> "+commaSeparatedValue;
    }

    @Override
    public String getRuleFieldListDisplayValueWithAppend(AdventNetResourceBundle rb, boolean canAddHelpTxt){
        // Same rules as getRuleFieldListDisplayValue; the difference is the added line showing the
        // appendValue flag.
        if(removeAllGroups){
            return "<strong>"+rb.getString("admp.mgmt.fc_layout.common.text_remove_all_groups")+"</strong>";
        }
        if(fcOptionList.size()==0){
            return getRuleFieldListDefaultDisplayValue(rb,canAddHelpTxt);
        }
        String commaSeparatedValue="";
        int count=0;
        for(int i=0;i<fcOptionList.size();i++){
            FcOption fcOption = fcOptionList.get(i);
            if(fcOption.getLabel().equalsIgnoreCase("appendValue")) {
                continue;
            }
             if(i!=0 && !commaSeparatedValue.equalsIgnoreCase("")){
                 commaSeparatedValue=commaSeparatedValue+", ";
             }
            commaSeparatedValue = commaSeparatedValue + EscapeUtil.escSplCharsAsHTML(fcOption.getLabel());
            count++;
        }
        String returnValue="<strong>"+rb.getString("admp.mgmt.user_mgmt.cre_single_user.text_member_of")+"</strong> "+commaSeparatedValue;
        // The append flag is printed as true or false after a line break.
        returnValue+="<br><strong>"+rb.getString("admp.mgmt.user_mgmt.csv_mod_users.append_values")+" : </strong>"+appendValue;
        return returnValue;
    }
    
    @Override
    public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt){
        // With help text enabled, the extra sentence is joined after three spaces.
        String returnValue=rb.getString("admp.mgmt.fc_layout.component_text.no_group_added");
        if(canAddHelpTxt){
            returnValue=returnValue+"   "+rb.getString("admp.mgmt.fc_layout.component_text.this_will_make_attribute_empty_in_ad");
        }
        return returnValue;
    }
    
    public void setAddRemBtn(HashSet actionIds,Long templateCategoryId){
        //contact
        if(templateCategoryId == FcExecuteActionConstants.contactCreationTemplateCategoryId){
            if(!actionIds.contains(FcExecuteActionConstants.contactsCreationMemberOfActionId)){ 
                showAddBtn=false;
                showRemBtn=false;
            }
        }
        else if(templateCategoryId == FcExecuteActionConstants.contactModificationTemplateCategoryId){
            if(!actionIds.contains(FcExecuteActionConstants.contactModificationAddGrpActionId)){
                showAddBtn=false;
            }
            if(!actionIds.contains(FcExecuteActionConstants.contactModificationRemGrpActionId)){
                showRemBtn=false;
            }
        }
        //group
        else if(templateCategoryId == FcExecuteActionConstants.groupCreationTemplateCategoryId){
            if(!actionIds.contains(FcExecuteActionConstants.groupCreationMemberOfActionId)){ 
                showAddBtn=false;
                showRemBtn=false;
            }
        }
           
        else if(templateCategoryId == FcExecuteActionConstants.groupModificationTemplateCategoryId){
            if(!actionIds.contains(FcExecuteActionConstants.groupModificationAddGrpActionId)){
                showAddBtn=false;
            }
            if(!actionIds.contains(FcExecuteActionConstants.groupModificationRemGrpActionId)){
                showRemBtn=false;
            }
        }
        //sharedmailbox
        else if(templateCategoryId == FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId || templateCategoryId == FcExecuteActionConstants.sharedMailboxModificationTemplateCategoryId){
            if(!actionIds.contains(FcExecuteActionConstants.sharedMailBoxCreationAddGrpActionId)){ 
                showAddBtn=false;
                showRemBtn=false;
            }
        }
        //linkedMailbox
        else if(templateCategoryId == FcExecuteActionConstants.linkedMailboxCreationTemplateCategoryId){
            if(!actionIds.contains(FcExecuteActionConstants.linkedMailBoxCreationAddGrpActionId)){
                showAddBtn=false;
                showRemBtn=false;
            }
        }
        //computer
        else if(templateCategoryId == FcExecuteActionConstants.computerCreationTemplateCategoryId){
            if(!actionIds.contains(FcExecuteActionConstants.computerCreationAddGrpActionId)){
                showAddBtn=false;
                showRemBtn=false;
            }
        }
        else if(templateCategoryId == FcExecuteActionConstants.userCreationTemplateCategoryId){
            if(!actionIds.contains(FcExecuteActionConstants.userCreationAddGrpActionId)){
                showAddBtn=false;
                showRemBtn=false;
            }
        }
        else if(templateCategoryId == FcExecuteActionConstants.userModificationTemplateCategoryId){
            if(!actionIds.contains(FcExecuteActionConstants.userModificationAddGrpActionId)){
                showAddBtn=false;
            }
            if(!actionIds.contains(FcExecuteActionConstants.userModificationRemGrpActionId)){
                showRemBtn=false;
            }
        }
        else if(templateCategoryId == FcExecuteActionConstants.computerModificationTemplateCategoryId){
            if(!actionIds.contains(FcExecuteActionConstants.computerModificationAddGrpActionId)){
                showAddBtn=false;
            }
            if(!actionIds.contains(FcExecuteActionConstants.computerModificationRemGrpActionId)){
                showRemBtn=false;
            }
        }
    }
    
     /**
     * Method Name : setAddRemBtn
     * @param authorizationDetails JSONObject having the required values, to deduce the required Add and Remove Access.
     *
     */

    public void setAddRemBtn(JSONObject authorizationDetails) {
        // Same category mapping as the action-set overload, but each action is checked against the
        // OU given by ouDN. authObject, ouDN, domainName and templateCategoryId are required; a
        // missing one is printed, and any flags cleared before the failure stay cleared.
        try {
            ADMPAuthObject authObject = (ADMPAuthObject) authorizationDetails.get("authObject");
            String ouDN = (String) authorizationDetails.get("ouDN");
            String domainName = (String) authorizationDetails.get("domainName");
            Long templateCategoryId = authorizationDetails.getLong("templateCategoryId");
            boolean isOU = true;

            //contact
            if(templateCategoryId == FcExecuteActionConstants.contactCreationTemplateCategoryId){
                if(!HelpdeskUtil.isAuthorizedObject(ouDN, domainName, FcExecuteActionConstants.contactsCreationMemberOfActionId, authObject, isOU)){
                    showAddBtn=false;
                    showRemBtn=false;
                }
            }
            else if(templateCategoryId == FcExecuteActionConstants.contactModificationTemplateCategoryId){
                if(!HelpdeskUtil.isAuthorizedObject(ouDN, domainName, FcExecuteActionConstants.contactModificationAddGrpActionId, authObject, isOU)){
                    showAddBtn=false;
                }
                if(!HelpdeskUtil.isAuthorizedObject(ouDN, domainName, FcExecuteActionConstants.contactModificationRemGrpActionId, authObject, isOU)){
                    showRemBtn=false;
                }
            }
            //group
            else if(templateCategoryId == FcExecuteActionConstants.groupCreationTemplateCategoryId){
                if(!HelpdeskUtil.isAuthorizedObject(ouDN,domainName, FcExecuteActionConstants.groupCreationMemberOfActionId, authObject, isOU)){
                    showAddBtn=false;
                    showRemBtn=false;
                }
            }

            else if(templateCategoryId == FcExecuteActionConstants.groupModificationTemplateCategoryId){
                // Group modification checks the group's OU with a group-based check instead; the
                // delegated include and exclude lists, group type criteria and append setting are
                // fetched once and reused for the add and the remove action.
                Long loginId = authObject.getLoginId();
                ArrayList includeGroupOUList = HelpdeskUtil.getDelegatedIncludeGroupOUList(domainName, loginId);
                ArrayList excludeGroupOUList = HelpdeskUtil.getDelegatedExcludeGroupOUList(domainName, loginId);
                Criteria groupTypeCriteria = HelpdeskUtil.getGroupTypeCriteria(domainName, loginId, true);
                boolean appendGroups = HelpdeskUtil.appendGroups(loginId);


                Hashtable includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId, domainName, FcExecuteActionConstants.groupModificationAddGrpActionId, true, authObject, includeGroupOUList, excludeGroupOUList, appendGroups, groupTypeCriteria);
                ArrayList groupIncludeList = (ArrayList) includeExcludeGroupOUMap.get("INCLUDED_GROUPOU");
                ArrayList groupExcludeList = (ArrayList) includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU");

                HashMap ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, FcExecuteActionConstants.groupModificationAddGrpActionId, authObject);
                if(!HelpdeskUtil.isAuthorizedGroup(groupIncludeList, groupExcludeList, ouAndExcludeMap, loginId, ouDN)){
                    showAddBtn=false;
                }     

                includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId, domainName, FcExecuteActionConstants.groupModificationRemGrpActionId, true, authObject, includeGroupOUList, excludeGroupOUList, appendGroups, groupTypeCriteria);
                groupIncludeList = (ArrayList) includeExcludeGroupOUMap.get("INCLUDED_GROUPOU");
                groupExcludeList = (ArrayList) includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU");

                ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, FcExecuteActionConstants.groupModificationRemGrpActionId, authObject);
                if(!HelpdeskUtil.isAuthorizedGroup(groupIncludeList,groupExcludeList,ouAndExcludeMap, loginId,ouDN)){
                    showRemBtn=false;
                }
            }

            //sharedmailbox
            else if(templateCategoryId == FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId || templateCategoryId == FcExecuteActionConstants.sharedMailboxModificationTemplateCategoryId){
                if(!HelpdeskUtil.isAuthorizedObject(ouDN, domainName, FcExecuteActionConstants.sharedMailBoxCreationAddGrpActionId, authObject, isOU)){
                    showAddBtn=false;
                    showRemBtn=false;
                }
            }
            //linkedMailbox
            else if(templateCategoryId == FcExecuteActionConstants.linkedMailboxCreationTemplateCategoryId){ 
                if(!HelpdeskUtil.isAuthorizedObject(ouDN, domainName, FcExecuteActionConstants.linkedMailBoxCreationAddGrpActionId, authObject, isOU)){
                    showAddBtn=false;
                    showRemBtn=false;
                }
            }
            //computer
            else if(templateCategoryId == FcExecuteActionConstants.computerCreationTemplateCategoryId){ 
                if(!HelpdeskUtil.isAuthorizedObject(ouDN, domainName, FcExecuteActionConstants.computerCreationAddGrpActionId, authObject, isOU)){
                    showAddBtn=false;
                    showRemBtn=false;
                }
            }

            else if(templateCategoryId == FcExecuteActionConstants.userCreationTemplateCategoryId){ 
                if(!HelpdeskUtil.isAuthorizedObject(ouDN, domainName, FcExecuteActionConstants.userCreationAddGrpActionId, authObject, isOU)){
                    showAddBtn=false;
                    showRemBtn=false;
                }
            }

            else if(templateCategoryId == FcExecuteActionConstants.userModificationTemplateCategoryId){ 
                if(!HelpdeskUtil.isAuthorizedObject(ouDN, domainName, FcExecuteActionConstants.userModificationAddGrpActionId, authObject, isOU)){
                    showAddBtn=false;
                }
                if(!HelpdeskUtil.isAuthorizedObject(ouDN, domainName, FcExecuteActionConstants.userModificationRemGrpActionId, authObject, isOU)){
                    showRemBtn=false;
                }
            }
            else if(templateCategoryId == FcExecuteActionConstants.computerModificationTemplateCategoryId){
                if(!HelpdeskUtil.isAuthorizedObject(ouDN, domainName, FcExecuteActionConstants.computerModificationAddGrpActionId,authObject, isOU)){
                    showAddBtn=false;
                }
                if(!HelpdeskUtil.isAuthorizedObject(ouDN, domainName, FcExecuteActionConstants.computerModificationRemGrpActionId, authObject, isOU)){
                    showRemBtn=false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    
    @Override
    public void setAuthorizationDetails(FcLayoutField fcLayoutField,  JSONObject authorizationDetails) {
        // Without a cache, each call runs its own group lookup.
        setAuthorizationDetails(fcLayoutField, authorizationDetails, null);
    }
    
    @Override
    public void setAuthorizationDetails(FcLayoutField fcLayoutField,  JSONObject authorizationDetails,Hashtable cachedDetails) {
        try {
            // First sets button visibility, then removes from the option list, in place, every
            // group this login cannot see within the field's scope for its action.
            String scope=getScope(fcLayoutField);
            ADMPAuthObject authObject=(ADMPAuthObject)authorizationDetails.get("authObject");
            Long loginId=authObject.getLoginId();
            String domainName=(String)authorizationDetails.get("domainName");
            HashSet <Long> actionList=authObject.getActionList(domainName);
            // Falls back to the general action list when none is kept for this domain.
            if(actionList == null) {
                actionList=authObject.getActionList();
            }

            // OU-based checks are used only when the OU_BASED_DELEGATION parameter parses as true
            // and an ouDN is supplied; otherwise the plain action-set check runs.
            if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && authorizationDetails.has("ouDN")) {
                setAddRemBtn(authorizationDetails);
            }
            else {
                setAddRemBtn(actionList, authorizationDetails.getLong("templateCategoryId"));
            }

            ArrayList<FcOption> fcOptionList = getFcOptionList();
            ArrayList<String>  groupList=new ArrayList<>();
            for(FcOption fcOption:fcOptionList){
               groupList.add(fcOption.getValue());
            }
            
            String[] columns = new String[]{"DISTINGUISHED_NAME"};//group_name isn't needed, so no need to fetch it
            Hashtable groupProps=new Hashtable();
            // With no options no lookup is made, and the empty groupProps means the loop below
            // removes nothing.
            if(!groupList.isEmpty()){
                // The cache key holds no scope or action, so the first field to fill
                // "authorizedGroups" decides the groups every later field sharing cachedDetails is
                // checked against.
                if(cachedDetails == null) {
                    groupProps =GroupHandler.getGroupsProperties(domainName,loginId,null,"DISTINGUISHED_NAME", scope,columns,null,fcLayoutField.getActionId(),authObject);
                }
                else if(cachedDetails.get("authorizedGroups") == null) {
                    groupProps = GroupHandler.getGroupsProperties(domainName, loginId, null, "DISTINGUISHED_NAME", scope, columns, null, fcLayoutField.getActionId(), authObject);
                    cachedDetails.put("authorizedGroups", groupProps);
                }
                else {
                    groupProps = (Hashtable) cachedDetails.get("authorizedGroups");
                }
            }
            String rm = "";
            // Removes while iterating and steps count back, so the element that shifts into the
            // freed index is checked next: in [A, X, B] with X unseen, X is removed and B is
            // examined at the same index.
            for(int count=0;count<fcOptionList.size();count++){
                FcOption fcOption=fcOptionList.get(count);
                String dn = fcOption.getValue().toLowerCase();
                // Keys are lowercased DNs, so the option value is lowercased before the check; the
                // maps are not pruned here.
                if(groupProps.get(dn)==null){
                    fcOptionList.remove(count);
                    count--;
                    rm = rm + "," + dn;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public JSONObject getGroupTypeObj(){
        return groupTypeObj;
    }

    public void setGroupTypeObj(JSONObject groupTypeObj){
        this.groupTypeObj=groupTypeObj;
    }
    
    @Override
    public JSONObject serializeToJSONObject(){
        // Adds to the superclass JSON exactly the keys init(JSONObject) reads back, with the maps
        // as strings and the out-of-scope list as an array; renaming a key here without doing the
        // same in init breaks the round trip.
        JSONObject serializedJSONObject = super.serializeToJSONObject();
        try {
            serializedJSONObject.put("GroupTypeJSON", groupTypeObj.toString());
            serializedJSONObject.put("guidJSON", guidObj.toString());
            serializedJSONObject.put("showAddBtn", showAddBtn);
            serializedJSONObject.put("showRemBtn", showRemBtn);
            serializedJSONObject.put("unauthorizedGroups", unauthorizedGroups.toString());
            serializedJSONObject.put("appendValue", getAppendValue());
            serializedJSONObject.put("removeAllGroups", removeAllGroups);
            serializedJSONObject.put("isRuleRemoveMemberOf", isRuleRemoveMemberOf);
            JSONArray outOfScopeArray = new JSONArray();
            for (String grp : outOfScopeGroups) {
                outOfScopeArray.put(grp);
            }
            serializedJSONObject.put("outOfScopeGroups", outOfScopeArray);
            serializedJSONObject.put("userModifiedInUI", userModifiedInUI);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return serializedJSONObject;
    }

    /**
     * Method to avoid resetting of whole Hashtable (groupTypeObj, guidObj), in case of change in option List
     * @param userValue 
     */
    @Override
    public void setFcOptionList(ArrayList<FcOption> userValue) {
        // Rebuilds both maps so they hold only the DNs in the new list: the old maps are copied by
        // a string round trip, fresh ones are started, and known entries are carried over.
        // Selected DNs missing from either map are then looked up. Maps {A, B} with new list [B, C
        // selected] become {B}, then C is fetched. A null list changes nothing, and the list is
        // kept by reference.
        ArrayList dnList = new ArrayList();
        if(userValue != null) {
            try {
                JSONObject tempGroupType = new JSONObject(groupTypeObj.toString());
                JSONObject tempGuid = new JSONObject(guidObj.toString());
                groupTypeObj = new JSONObject();
                guidObj = new JSONObject();
                for(FcOption temp : userValue) {
                    try {
                        // Missing from just one map is enough to look the DN up; an unselected
                        // option with missing data is not looked up and keeps only the partial
                        // entries it had.
                        if((!tempGroupType.has(temp.getValue()) || !tempGuid.has(temp.getValue())) && temp.getIsSelected()) {   // if details not present, then fetch it
                            dnList.add(temp.getValue());
                        }
                        else {
                            if(tempGroupType.has(temp.getValue())) {
                                groupTypeObj.put(temp.getValue(), tempGroupType.get(temp.getValue()));
                            }
                            if(tempGuid.has(temp.getValue())) {
                                guidObj.put(temp.getValue(), tempGuid.get(temp.getValue()));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The lookup runs before the list is assigned; if rebuilding throws, the old list
                // stays while the maps may already have been reset.
                fillTypeAndGuidObj(dnList);
                fcOptionList = userValue;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    protected void fillTypeAndGuidObj(ArrayList dnList) {
        // Null or empty input makes no lookup and changes nothing.
        if((dnList == null) || (dnList != null && dnList.isEmpty())) {
            return;
        }
        try {
            String[] columns = new String[]{"OBJECT_GUID","DISTINGUISHED_NAME","GROUP_NAME","GROUP_TYPE","GROUP_SCOPE","GROUPTYPE"};
            // Looks up with domain scope and no domain or login, and never removes entries.
            Hashtable authorizedGroupList = GroupHandler.getGroupsPropFromDN(null, null, dnList, "domain", columns);
            Iterator iter = authorizedGroupList.keySet().iterator();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                Properties properties = (Properties) authorizedGroupList.get(key);
                String objectGUID = properties.getProperty("OBJECT_GUID");
                String groupType = String.valueOf(properties.get("GROUPTYPE"));
                // Entries are keyed by the DN the lookup returns, so if its case differs from the
                // option value, later lookups by that value miss this entry.
                groupTypeObj.put((String)properties.get("DISTINGUISHED_NAME"),groupType);
                guidObj.put((String)properties.get("DISTINGUISHED_NAME"),objectGUID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void addRow(Row fcFieldRow,DataObject dataObj) throws DataAccessException{
        // A cross-copy id of 0 means no cross-copy, so rows go to this component's own layout
        // table.
        addRow(fcFieldRow, dataObj,0L);
    }
    
    @Override
    public void addRow(Row fcFieldRow,DataObject dataObj, Long crossCopyTemplateComponentId) throws DataAccessException{
        if(crossCopyTemplateComponentId == 0L) {
            addRowForCreation(fcFieldRow, dataObj, fcOptionList, groupTypeObj, guidObj, layoutDatatableName);
        }
        else {
            // For a cross-copy, rows are written only when the target component's forward location
            // is FcConfigMemberOfWithPG, and then into its own table through that class; any other
            // target writes nothing.
            String dpClassName = FcDefaultLayout.getInstance().getComponentForwardLocation(crossCopyTemplateComponentId);
            if(dpClassName.equalsIgnoreCase("FcConfigMemberOfWithPG")) {
                FcConfigMemberOfWithPG.addRowForModification(fcFieldRow, dataObj, fcOptionList, false, groupTypeObj, guidObj, "FcConfigMemberOfWithPGVals");
            }
        }
    }

    public static void addRowForCreation(Row fcFieldRow,DataObject dataObj, ArrayList<FcOption> argFcOptionList,JSONObject argGroupTypeObj,JSONObject argGuidObj ,String argLayoutDatatableName) throws DataAccessException{
        try{
            // Writes one layout row per option. getInt and getString throw for a DN missing from
            // the maps, or a type that is not an integer; that row is still added without those
            // columns, and a failed getInt also skips the GUID.
            for(int i=0;i<argFcOptionList.size();i++){
                Row r = new Row(argLayoutDatatableName);
                r.set("LAYOUT_FIELD_ID",fcFieldRow.get("LAYOUT_FIELD_ID"));
                FcOption option =  argFcOptionList.get(i);
                r.set("VALUE",option.getValue());
                r.set("LABEL",option.getLabel());
                r.set("IS_SELECTED",option.getIsSelected());
                try {
                    r.set("GROUPTYPE",argGroupTypeObj.getInt(option.getValue()));
                    r.set("OBJECT_GUID",argGuidObj.getString(option.getValue()));
                } catch (Exception e) {}
                dataObj.addRow(r);
            }    
        }
        catch(Exception e){
            e.printStackTrace();
        }
        
    } 

    protected String getScope(FcLayoutField fcLayoutField) {
        // The field's AD data level picks the lookup scope used by the CSV, bulk, AD and
        // authorization paths.
        int dataLevel = fcLayoutField.getADDataLevel();
        return getScopeString(dataLevel);
    }
    
    protected String getScopeString(int dataLevel) {
        // 1 gives forest, 2 gives cross-forest, and every other level, 0 included, falls back to
        // domain.
        String scope = "domain";
        if(dataLevel == 1){
            scope = "forest";
        }
        else if(dataLevel == 2){
            scope = "cross-forest";
        }
        return scope;
    }
    
    public JSONObject getGuidObj(){
        return guidObj;
    }
    public boolean getShowAddBtn(){
        return showAddBtn;
    }
    public boolean getShowRemBtn(){
        return showRemBtn;
    }
    public JSONObject getUnAuthorisedGroups(){
        return unauthorizedGroups;
    }
    
    @Override
    public boolean getAppendValue(){
        return super.getAppendValue();
    }
    
    @Override
    public void setAppendValue(boolean value){
        super.setAppendValue(value);
    }

    @Override
    public void updateDataLevelChange(Integer adDataLevel, String domainName) {
       // Takes the trusted domains reachable at the new data level, queried as the admin login,
       // and collects their names for matching by domain.
       ArrayList<Properties> domainProps = DomainUtil.getTrustedDomainList(domainName, CommonUtil.ADMIN_LOGIN_ID, adDataLevel);
       ArrayList<String> domainList = new ArrayList<String>();
       for (Properties props : domainProps) {
           domainList.add(props.getProperty("DOMAIN_NAME"));
       }
       ArrayList<FcOption> fcOptionList = getFcOptionList();
       // Both passes iterate snapshots, so the live lists can be changed safely during the loops,
       // and DNs moved out in the first pass are not moved back in the second.
       ArrayList<FcOption> tempList = (ArrayList<FcOption>) fcOptionList.clone();
       ArrayList<String> tempList2 = (ArrayList<String>) outOfScopeGroups.clone();
       for(FcOption fcOption : tempList) {
           String grpDN = fcOption.getValue();
           String groupDomain = DomainUtil.getDomainNamefromDN(grpDN);
           // A group whose domain, taken from its DN, is not trusted leaves the option list and
           // joins outOfScopeGroups; the maps keep its entries.
           if(!domainList.contains(groupDomain)) {
               outOfScopeGroups.add(grpDN);
               fcOptionList.remove(fcOption);
           }
       }
       
       for(String grpDN : tempList2) {
           String groupDomain = DomainUtil.getDomainNamefromDN(grpDN);
           if(domainList.contains(groupDomain)) {  //if that OutOfScope group is in scope, add to fcOptionList 
               outOfScopeGroups.remove(grpDN); //remove from outOfScopeGroups list
               // A returning group comes back unselected, labelled with the name from its DN;
               // setFcOptionList is not called, so no type or GUID is fetched.
               FcOption fcOption = new FcOption(grpDN, StrUtil.getNameFromDN(grpDN), Boolean.FALSE);
               fcOptionList.add(fcOption); //add it to fcOptionList
           }
       }
    }

    public ArrayList<String> getOutOfScopeGroups() {
        return outOfScopeGroups;
    }

    public void setOutOfScopeGroups(ArrayList<String> outOfScopeGroups) {
        this.outOfScopeGroups = outOfScopeGroups;
    }
    
    public boolean isRemoveMemberOfField(){
        return isRuleRemoveMemberOf;
    }
    
    public boolean getIsRemoveAllGroups() {
        return removeAllGroups;
    }
    
    /**
     * Builds the rule field values from a value entered through CSV import
     * @param fieldDetailJsonObj
     * @param inputValue
     * @param supportedProps
     * @return
     * @throws Exception 
     */
    public static JSONObject fillRuleValuesFormCSV(JSONObject fieldDetailJsonObj, String inputValue, Properties supportedProps)throws Exception{
        // Names are first turned into DNs for the domain, then split into values. Each value
        // becomes a selected entry labelled with the name from its DN. A value "true", in any
        // case, becomes the removeAllGroups marker and stops the scan, so values after it are
        // ignored while earlier ones stay: [A, true, B] gives [A, removeAllGroups].
        inputValue = FcLayoutUtil.convertNametoDN(inputValue,supportedProps.get("domainName").toString());
        JSONObject fieldValuesObj = new JSONObject();
        int lineNo = (Integer) supportedProps.get("lineNo");
        AdventNetResourceBundle rb = (AdventNetResourceBundle)supportedProps.get("rb");
        boolean appendValue = Boolean.parseBoolean((String)supportedProps.get("appendValue"));
        String ldapName = (String) supportedProps.get("ldapName");
        ArrayList<String> aL = FcLayoutUtil.getMultiValueListFromCSV(inputValue.trim());
        boolean isRemoveAllAttribute=false;
        JSONArray multipleInput=new JSONArray();
        JSONObject multipleInputobj=new JSONObject();
        for(String value:aL){
            value = value.trim();
            multipleInputobj =new JSONObject();
            multipleInputobj.put("value",value);
            if(!value.equalsIgnoreCase("true")){
                String label= StrUtil.getNameFromDN(value);
                multipleInputobj.put("label", label);
                multipleInputobj.put("isSelected", "true");
                multipleInput.put(multipleInputobj);
            }
            else{
                multipleInputobj.put("label","removeAllGroups");
                multipleInputobj.put("isSelected", "true");
                multipleInput.put(multipleInputobj);
                isRemoveAllAttribute=true;
                break;
            }
        }
        // The appendValue marker is added only when no remove-all marker was, carrying the
        // appendValue setting as a boolean.
        if(!isRemoveAllAttribute){
            multipleInputobj=new JSONObject();
            multipleInputobj.put("value",appendValue);
            multipleInputobj.put("label", "appendValue");
            multipleInputobj.put("isSelected", "false");
            multipleInput.put(multipleInputobj);
        }
        fieldValuesObj.put("name", "");
        fieldValuesObj.put("value", "");
        // Rule values are multiple-input only; name and value stay empty and isMultiple is the
        // string "true".
        fieldValuesObj.put("isMultiple", "true");
        fieldValuesObj.put("multipleInput", multipleInput);
        return fieldValuesObj;
    }
        public static Properties getValueForExport(JSONArray fieldValues,Properties supportedProps){
        // Rebuilds a CSV cell from the first fieldValues entry: the top-level value comes first,
        // followed by each multipleInput value with ";" after each. Entries equal to the top-level
        // value are skipped, and the appendValue marker supplies the appendValue property instead
        // of a group.
        Properties fieldProp=new Properties();
        JSONObject fieldValueJson=(JSONObject) fieldValues.get(0);
        JSONArray multipleInput=(JSONArray) fieldValueJson.get("multipleInput");
        String val="";
        String primaryGroup=(String) fieldValueJson.get("value");
        val += primaryGroup;
        // A separator follows the top-level value only when it is non-empty.
        if(!primaryGroup.equalsIgnoreCase("")){
            val+=";";
        }
        String appendValue = "false";
        for(Object multiInp : multipleInput){
            JSONObject multipleInputJson =(JSONObject) multiInp; 
            if(((String)multipleInputJson.get("label")).equals("appendValue")){
                appendValue = (String) multipleInputJson.get("value");
                continue;
            }
            if(!primaryGroup.equals((String) multipleInputJson.get("value"))){
                val+=(String) multipleInputJson.get("value") + ";";
            }
        }
        // Drops the trailing separator: value "" with inputs [A, B, appendValue] builds "A;B;" and
        // yields "A;B".
        if(!val.trim().equalsIgnoreCase("")){
            val=val.substring(0, val.length()-1);
        }
        fieldProp.put("value", val);
        // An empty appendValue marker value is exported as "false".
        if(appendValue.equals("")){
            fieldProp.put("appendValue", "false");
        }else{
            fieldProp.put("appendValue", appendValue);
        }
        // The joined value is URL-decoded, so "+" becomes a space, and then each pair of
        // backslashes is collapsed to one, turning "CN=A\\,B" into "CN=A\,B".
        fieldProp.put("value", URLDecoder.decode((String)fieldProp.get("value")).replaceAll("\\\\\\\\", "\\\\"));
        return fieldProp;
    }
}
