/*
 * Manages a group-membership field that, when a profile is applied, either adds to a group's
 * existing members or replaces them. The isRemoveExistingMembers flag is loaded by init from the
 * layout data table or from serialized JSON, and is written back by serializeToJSONObject and
 * addRow. It sets the default append-or-replace choice in mergeADValues and setValuesFromAD, and
 * it also drives clearExistingADData and hasEmptyValue. A configProps map whose
 * "overrideTemplateConfig" is true replaces that default with its own "appendValues".
 * setValuesFromAD turns directory DNs with TTL data into options, setAttributesToAD packs the
 * chosen options into the field's first attribute, and the static helpers convert between rule CSV
 * text and the JSON field-value form.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This has been added to handle the configuration for 'Member of' selection.
 * While applying profile in group, there is an option to override the 'member
 * of' selection or just append to the list.
 */
public class FcConfigGroupMember extends FcGroupMember {

    /**
     * True when applying this field should replace the group's existing members rather than add to
     * them. It stays false until one of the init methods finds a stored or serialized value.
     */
    boolean isRemoveExistingMembers = false;

    /**
     * 
     * Loads the remove-existing-members setting from the template config
     * 
     * @param fcLayoutField
     *            fcLayoutField of requested profile template
     */
    @Override
    public void init(FcLayoutField fcLayoutField) {
        // An empty JSON object sends the two-argument init down its database path, so the flag is
        // read from the layout data table.
        init(fcLayoutField, new JSONObject());
    }

    /**
     * 
     * Loads the remove-existing-members setting from the template config
     * 
     * @param fcLayoutField
     *            fcLayoutField of requested profile template
     *            <p>
     * @param fcComponentJsonObject
     *            contains FcLayoutField as json serialized object
     */
    @Override
    public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
        try {
            super.init(fcLayoutField, fcComponentJsonObject);
            // An empty JSON object means there is no serialized state, so the flag is looked up by
            // layout field id in layoutDatatableName and stays false when no row matches.
            // Otherwise getBoolean throws if "isRemoveExistingMembers" is absent. That exception,
            // like any other here, is only printed, and the flag keeps its earlier value.
            if (fcComponentJsonObject.length() == 0) {
                Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"),
                        fcLayoutField.getLayoutFieldId(), 0);
                DataObject dataObject = CommonUtil.getPersistence().get(layoutDatatableName, cri);

                if (!dataObject.isEmpty()) {
                    // addRow writes the same flag on every value row of a field, so for rows it
                    // wrote the first row is enough.
                    Row r = dataObject.getFirstRow(layoutDatatableName);
                    isRemoveExistingMembers = (boolean) r.get("IS_REMOVE_EXISTING_MEMBERS");
                }
            } else {
                isRemoveExistingMembers = fcComponentJsonObject.getBoolean("isRemoveExistingMembers");
                // Skip the assignment when this property is not present
                if (fcComponentJsonObject.has("userModifiedInUI")) {
                    // mergeADValues reads this flag on the user's copy and skips merging directory
                    // values when it is true.
                    userModifiedInUI = fcComponentJsonObject.getBoolean("userModifiedInUI");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void init(DataObject dataObject, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
        // The superclass init runs outside the try block, so its exceptions reach the caller,
        // while failures in the flag loading below are only printed.
        super.init(dataObject, fcLayoutField, fcComponentJsonObject);
        try {
            // Same rule as the two-argument init, except the row comes from the caller's preloaded
            // DataObject instead of a new persistence query. A null DataObject or no matching row
            // leaves the flag false.
            if (fcComponentJsonObject.length() == 0) {
                Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"),
                        fcLayoutField.getLayoutFieldId(), 0);

                if (dataObject != null) {
                    Row r = dataObject.getRow(layoutDatatableName, cri);
                    if (r != null) {
                        isRemoveExistingMembers = (boolean) r.get("IS_REMOVE_EXISTING_MEMBERS");
                    }
                }
            } else {
                isRemoveExistingMembers = fcComponentJsonObject.getBoolean("isRemoveExistingMembers");
                // Skip the assignment when this property is not present
                if (fcComponentJsonObject.has("userModifiedInUI")) {
                    userModifiedInUI = fcComponentJsonObject.getBoolean("userModifiedInUI");
                }
                // Passes the JSON-loaded list back through setFcOptionList so that whatever the
                // setter does also runs on it.
                this.setFcOptionList(this.fcOptionList);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The cast throws if the user field's component is not an FcConfigGroupMember. The catch at
     * the end prints that exception, like any other failure, and the option list is left as it was
     * at that point.
     */
    @Override
    public void mergeADValues(FcLayoutField adDataField, FcLayoutField userDataField, Properties configProps) {

        try {
            if (userDataField != null) {
                FcConfigGroupMember userCom = (FcConfigGroupMember) userDataField.getIComponent();

                // An edit made in the UI wins: nothing from the directory is merged into this
                // component.
                if (userCom.userModifiedInUI) {
                    return;
                }
            }

            // by default append to AD values unless existing members are to be removed
            boolean appendToAD = !this.isRemoveExistingMembers;

            // The default is replaced only when "overrideTemplateConfig" is true, and then
            // "appendValues" decides. Both entries must be Boolean. A missing
            // "overrideTemplateConfig" unboxes null and throws, which the catch swallows, so
            // nothing is merged.
            if (configProps != null ) {
             // overrideTemplateConfigUserDecision is true when the user has overridden the template config
                boolean overrideTemplateConfigUserDecision = (boolean) configProps.get("overrideTemplateConfig");
                if (overrideTemplateConfigUserDecision) {
                    appendToAD =  (boolean) configProps.get("appendValues");
                } 
            }

            if (appendToAD) {
                Long componentId = adDataField.getComponentId();
                // Only directory fields whose component id is 73 are merged; any other id leaves
                // the list unchanged.
                if (componentId.intValue() == 73) {
                    FcConfigGroupMember adCom = (FcConfigGroupMember) adDataField.getIComponent();
                    ArrayList<FcOption> thisValue = this.getFcOptionList();
                    ArrayList<FcOption> adValue = adCom.getFcOptionList();

                    // Each directory option is matched against the list from
                    // this.getFcOptionList() by value, ignoring case. On a match only its "getTTL"
                    // extra property is copied across; otherwise the directory option object
                    // itself, not a copy, is appended. Example: this [cn=a], directory [CN=A with
                    // getTTL "5", cn=b] gives [cn=a with getTTL "5", cn=b].
                    for (int i = 0; i < adValue.size(); i++) {
                        FcOption adValueObj = adValue.get(i);
                        boolean isAvailable = false;
                        for (int j = 0; j < thisValue.size(); j++) {
                            FcOption thisValueObj = thisValue.get(j);
                            if (adValueObj.getValue().equalsIgnoreCase(thisValueObj.getValue())) {
                                if (adValueObj.getExtraProperties().has("getTTL")) {
                                    thisValueObj.getExtraProperties().put("getTTL", adValueObj.getExtraProperties().get("getTTL"));
                                }
                                isAvailable = true;
                                break;
                            }
                        }
                        if (!isAvailable) {
                            thisValue.add(adValueObj);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For component id 73 the user's options and dynamic data replace the template's. A membership
     * mode that is 0 stays 0; any other mode becomes 2 if the user's is 2, else 1. Example: this
     * dynamic 1 with user 2 gives 2; this 0 with user 2 stays 0.
     */
    @Override
    public void applyTemplate(FcLayoutField userDataField) {
        Long componentId = userDataField.getComponentId();
        if (componentId.intValue() == 73) {
            FcConfigGroupMember userC = (FcConfigGroupMember) userDataField.getIComponent();
            ArrayList<FcOption> userValue = userC.getFcOptionList();
            logg.log(Level.INFO, " User Value updated over the template value for Member Of Selection ");
            this.setFcOptionList(userValue);

            this.dynamicMembershipData = userC.dynamicMembershipData;
            if (this.dynamicMembership != 0) {
                this.dynamicMembership = (userC.dynamicMembership == 2) ? 2 : 1;
            }
            if (this.directMembership != 0) {
                this.directMembership = (userC.directMembership == 2) ? 2 : 1;
            }
        }
    }

    /**
     * Overrided serializeToJSONObject() to serialize our custom property
     * 
     * @return JSONObject containing serialized array FcOptionList
     */
    @Override
    public JSONObject serializeToJSONObject() {
        // If the superclass call throws, the empty object is returned. If a put throws, the
        // superclass object is returned without the keys below.
        JSONObject fcMultipleSelectionJsonObject = new JSONObject();
        try {
            fcMultipleSelectionJsonObject = super.serializeToJSONObject();
            // The JSON branches of init read back these exact key names, so the two must stay in
            // step.
            fcMultipleSelectionJsonObject.put("isRemoveExistingMembers", this.isRemoveExistingMembers);
            fcMultipleSelectionJsonObject.put("userModifiedInUI", this.userModifiedInUI);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fcMultipleSelectionJsonObject;
    }

    /**
     * Overrided addRow(Row fcFieldRow, DataObject dataObj)
     * 
     * @param fcFieldRow
     *            The Row of the layout field
     * @param dataObj
     *            DataObject in which the tool additional data to be attached
     * @throws DataAccessException
     */
    @Override
    public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException {
        // One FcGroupMembershipTypeVals row holding both membership modes is always built and is
        // added after any value rows.
        Row row = new Row("FcGroupMembershipTypeVals");
        row.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
        row.set("DIRECT", directMembership);
        row.set("DYNAMIC", dynamicMembership);
        // Dynamic mode 2 stores only the dynamic data, with no layoutDatatableName row. The
        // database path of init then finds no row and leaves the remove-existing flag false.
        if (dynamicMembership == 2) {
            row.set("DYNAMIC_MEMBERSHIP_DATA", dynamicMembershipData.toString());
        } else if (isRemoveExistingMembers && fcOptionList.size() == 0) {
            Row r = new Row(layoutDatatableName);
            r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
            r.set("VALUE", "");
            r.set("LABEL", "");
            r.set("IS_REMOVE_EXISTING_MEMBERS", isRemoveExistingMembers);
            dataObj.addRow(r);
        } else {
            for (int i = 0; i < fcOptionList.size(); i++) {
                Row r = new Row(layoutDatatableName);
                r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
                FcOption option = fcOptionList.get(i);
                r.set("VALUE", option.getValue());
                r.set("LABEL", option.getLabel());
                r.set("IS_REMOVE_EXISTING_MEMBERS", isRemoveExistingMembers);
                // Each option must carry a "setTTL" JSON object in its extra properties. Otherwise
                // getJSONObject throws, addRow stops, rows already added stay in dataObj, and the
                // type row is never added.
                r.set("REVERT_DURATION", option.getExtraProperties().getJSONObject("setTTL").toString());
                dataObj.addRow(r);
            }

        }
        // Added last, after the value rows for the same LAYOUT_FIELD_ID.
        dataObj.addRow(row);
    }

    /**
     *This method will overwrite FcLayoutField's value with AD values
     * @param fcLayoutField
     * @param adDataContainer FcFormDataContainer container
     * @param valuesList
     * @param prop
     * @param showADValue boolean flag weather to show AD values or not
     */
    @Override
    public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue) {
        // With null configProps the append-or-replace choice comes only from
        // isRemoveExistingMembers.
        setValuesFromAD(fcLayoutField,adDataContainer,valuesList,prop,showADValue,null);
    }
    
    /**
     * This method will overwrite FcLayoutField's value with AD values. The AD
     * values are put into adDataContainer as a cloned field. If showADValue is
     * set to TRUE, the AD values are merged into this component as well.
     * 
     * @param fcLayoutField
     *            The current FcLayoutField instance
     * @param adDataContainer
     *            FcFormDataContainer container in which the FcLayoutField to be
     *            updated to
     * @param valuesList
     *            the AD values. These properties contain the value for attributes in fcLayoutField
     * @param prop
     *            the other required values to run the methods
     * @param showADValue
     *            value set to TRUE if the values from AD has to be set in
     *            this component as well
     * @param configProps properties having supported properties
     */
    @Override
    public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue, Properties configProps) {
        boolean hasValue = false;

        // by default append to AD values unless existing members are to be removed
        boolean appendToAD = !this.isRemoveExistingMembers;
        // Same override rule as mergeADValues, but this method has no catch, so a missing or
        // non-Boolean entry throws to the caller.
        if (configProps != null ) {
         // overrideTemplateConfigUserDecision is true when the user has overridden the template config
            boolean overrideTemplateConfigUserDecision = (boolean) configProps.get("overrideTemplateConfig");
            if (overrideTemplateConfigUserDecision) {
                appendToAD =  (boolean) configProps.get("appendValues");
            } 
        }
        
        // The clone carries the directory view and is what goes into adDataContainer; this
        // component itself changes only when showADValue is true. Both modes on the clone are set
        // to 1.
        FcLayoutField adField = fcLayoutField.clone();
        FcConfigGroupMember adComponent = (FcConfigGroupMember) adField.getIComponent();
        JSONObject dynamicMembershipData = (JSONObject) valuesList.get("dynamicMembershipData");
        adComponent.directMembership = 1;
        adComponent.dynamicMembership = 1;

        if (dynamicMembershipData != null) {
            adComponent.dynamicMembershipData = dynamicMembershipData;
            // Directory dynamic data is copied into this component only when AD values are shown,
            // direct mode is not 2, dynamic mode is not 0, and this component has no dynamic data
            // yet. Existing template data is therefore never overwritten.
            if (showADValue && this.directMembership != 2 && this.dynamicMembership != 0 && (this.dynamicMembershipData == null || this.dynamicMembershipData.isEmpty())) {
                this.dynamicMembershipData = dynamicMembershipData;
            }
            hasValue = true;
        } else {
            adComponent.dynamicMembershipData = new JSONObject();
        }

        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        // Only the first attribute's LDAP name is used to find the directory values; an empty
        // attribute list throws here.
        FcAttributes fcAttribute = fcAttributesList.get(0);
        String ldapName = fcAttribute.getAttribLdapName();
        //Check whether ldapName present in valueslist or not
        ArrayList valueList = (ArrayList) valuesList.get(ldapName);
        if (valueList != null) {
        	String domainName = (String) prop.get("domainName");
            long loginID = (Long) prop.get("loginId");
            ArrayList excludedMembersList = (ArrayList) prop.get("excludedMembersList");
            HashMap adCrossForestMembersMap = (HashMap) prop.get("adCrossForestMembersMap");            
            ArrayList<String> dnWithTTLList = (ArrayList) valuesList.get("memberTTL");
            Long dcCurrentTime = (Long) valuesList.get("dcCurrentTime");            
            // Maps each DN to a TTL string built from the "memberTTL" entries, the DC time and the
            // login id. Members missing from the map get "-" below.
            HashMap<String,String>dnVsTTLMap=StrUtil.getGroupMembersDNvsTTL(dnWithTTLList,dcCurrentTime,loginID);
            ArrayList<FcOption> adList = new ArrayList<FcOption>();
            String foreignSecurityPrincipalContainerDN = "CN=ForeignSecurityPrincipals," + DomainUtil.getDefaultNamingContext(domainName);
            
            for (int i = 0; i < valueList.size(); i++) {
                String dn = (String) valueList.get(i);
                // Skips null or empty DNs, and skips excluded members unless the field's default
                // value is "skipOUandGrpRestriction", which lets excluded members through.
                if (dn == null || dn.equals("") || (excludedMembersList.contains(dn) && !fcLayoutField.getDefaultValue().equals("skipOUandGrpRestriction"))) {
                    continue;
                }
                String name = StrUtil.getNameFromDN(dn);
                // A member in this domain's ForeignSecurityPrincipals container is labelled with
                // its entry in adCrossForestMembersMap, if one exists, instead of the name taken
                // from the DN.
                if (StrUtil.getContainerDNFromDN(dn).equalsIgnoreCase(foreignSecurityPrincipalContainerDN) && adCrossForestMembersMap.get(dn) != null) {
                    //If group has either user or group from another forest
                    name = (String) adCrossForestMembersMap.get(dn);
                }
                JSONObject extraProperties = new JSONObject();
                if(dnVsTTLMap.containsKey(dn)){
                	String ttl = dnVsTTLMap.get(dn);
                	extraProperties.put("getTTL",ttl);
                }else{
                	extraProperties.put("getTTL","-");
                }
                FcOption fcOption = new FcOption(dn, name,extraProperties);
                adList.add(fcOption);
            }

            adComponent.setFcOptionList(adList);
            // Builds a union: directory options first, then this component's options whose value
            // is not already present. The comparison here is case-sensitive, unlike in
            // mergeADValues. Example: directory [A,B] and this [B,C] give [A,B,C], with B taken
            // from the directory. The copied options are new FcOption objects but share their
            // extra-properties objects.
            if (appendToAD && showADValue) {
                ArrayList<FcOption> tmpList = (ArrayList) adList.clone();
                ArrayList<String> tmpListValues = new ArrayList();
                for (FcOption tmpOption : tmpList) {
                    tmpListValues.add(tmpOption.getValue());
                }
                for (FcOption tmpOption : this.fcOptionList) {
                    if (!tmpListValues.contains(tmpOption.getValue())) {
                        tmpList.add(new FcOption(tmpOption.getValue(), tmpOption.getLabel(), tmpOption.getExtraProperties()));
                        tmpListValues.add(tmpOption.getValue());
                    }
                }
                this.setFcOptionList(tmpList);
            }
            hasValue = true;
        }

        // The clone is stored under its field id only if directory dynamic data or a value list
        // for the attribute was found.
        if (hasValue) {
            adDataContainer.put(adField.getFieldId(), adField);
        }
    }

    /**
     *This method will assign user choices as attribute value
     * @param fcLayoutField
     * @param isModification
     */
    @Override
    public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
        // With null configProps every attribute value is set, and none is marked to skip the
        // directory update.
        setAttributesToAD(fcLayoutField,isModification,null);
    }
   
    /**
     *This method will assign user choices as attribute value
     * @param fcLayoutField current FcLayoutField
     * @param isModification boolean used to identify callee from modify call or add call
     * @param configProps properties having supported properties
     *
     */
    @Override
    public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification, Properties configProps) {
        // Each selected option is turned into a Properties entry by getDnWithTTLProps. The list
        // and the dynamic data are then set together as one map on the first attribute.
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);
        HashMap<String, Object> membershipDetails = new HashMap<String, Object>();
        ArrayList<Properties> membersWithTTLDetails = new ArrayList<Properties>();
        for (int i = 0; i < fcOptionList.size(); i++) {
            FcOption option = fcOptionList.get(i);
            Properties prop = getDnWithTTLProps(option);
            membersWithTTLDetails.add(prop);
        }

        membershipDetails.put("membersWithTTLDetails", membersWithTTLDetails);
        membershipDetails.put("dynamicMembershipData", this.dynamicMembershipData);
        // Dynamic membership is flagged for clearing only when there is no dynamic data and direct
        // mode is 2.
        membershipDetails.put("toClearDynamicMembership", this.dynamicMembershipData.isEmpty() && this.directMembership == 2);
        fcAttribute.setAttributeValue(membershipDetails);

        if (configProps != null) {
         // if csvLdapNames contains the currentLdapName but selectedLdapNames does not, the ldap value should not be updated
            String ldapName = fcAttribute.getAttribLdapName();
            ArrayList csvLdapNames = (ArrayList) configProps.get("csvLdapNames");
            ArrayList selectedLdapNames = (ArrayList) configProps.get("selectedLdapNames");
            boolean overrideTemplateConfigUserDecision = (boolean) configProps.get("overrideTemplateConfig");

            // When the CSV covers this LDAP name but the user did not select it, the attribute is
            // marked to skip the directory update. The value set above stays on the attribute.
            if (csvLdapNames.contains(ldapName) && !selectedLdapNames.contains(ldapName)) {
                this.dontUpdateAttributeInAD(fcAttribute);
            }
        }
    }

    /**
     * This methods return whether need to clear existing membership or not.
     * Returns true only if existing members are to be removed
     * 
     * @return boolean flag specifying whether need to clear existing
     *         membership or not
     */
    @Override
    public boolean clearExistingADData() {
        return this.isRemoveExistingMembers;
    }
    
    /**
     * This method returns whether this component has any empty values. If the Remove existing membership from AD is set to true in this case,it overwrites the
     * empty value check and return false
     * 
     * @return boolean TRUE if any one value is empty, else FALSE
     */
    @Override
    public boolean hasEmptyValue() {
        if (this.isRemoveExistingMembers) {
            return false;
        } else {
            return super.hasEmptyValue();
        }
    }
    
    /**
     * This method builds the field values from the rule csv value as a list of multiple inputs
     * @param fieldDetailJsonObj json object contains all field details 
     * @param inputValue input of the rule csv 
     * @param supportedProps supportedProperties
     * @return JSONObject containing the field values
     */
    public static JSONObject fillRuleValuesFormCSV(JSONObject fieldDetailJsonObj,String inputValue,Properties supportedProps) throws Exception{
        JSONObject fieldValuesObj = new JSONObject();

        // split the input value into its list values
        ArrayList<String> aL = FcLayoutUtil.getMultiValueListFromCSV(inputValue.trim());
        JSONArray multipleInput = new JSONArray();
        JSONObject multipleInputobj = new JSONObject();
        // Each CSV entry becomes an unselected option. The label is the name taken from the
        // trimmed entry, while the stored value keeps the entry untrimmed.
        for (String value : aL) {
            multipleInputobj = new JSONObject();
            String label =  StrUtil.getNameFromDN(value.trim());
            multipleInputobj.put("value", value);
            multipleInputobj.put("label", label);
            multipleInputobj.put("isSelected", "false");
            multipleInput.put(multipleInputobj);
        }   
        
        // The top-level value and name are empty and isMultiple is "true", so every member is
        // carried only in multipleInput.
        fieldValuesObj.put("value", "");
        fieldValuesObj.put("name", "");
        fieldValuesObj.put("isMultiple", "true");
        fieldValuesObj.put("multipleInput", multipleInput);
        return fieldValuesObj;
    }
    
    
   /**
    * This method will return the required property of the field from the JSONObject.
    * @param fieldValues JSOnArray containing all the required data related to field
    * @param supportedProps supportedPropertiesProps
    * @return Properties, comantains all the required properties of the field
    */
    public static Properties getValueForExport(JSONArray fieldValues,Properties supportedProps){
        // Joins the primary "value" and each multipleInput value with ";". Entries labelled
        // "appendValue" and entries equal to the primary value are skipped. Example: value "G1"
        // with inputs [G1, G2, X labelled appendValue] gives "G1;G2". Only the first element of
        // fieldValues is read.
        Properties fieldProp = new Properties();
              
        JSONObject fieldValueJson = (JSONObject)fieldValues.get(0);
        JSONArray multipleInput = (JSONArray) fieldValueJson.get("multipleInput");
        
        String  val  = "";
        String primaryGroup = (String)fieldValueJson.get("value");
        val = val + primaryGroup;
        
        if (!primaryGroup.equalsIgnoreCase("")) {
            val = val+";";
        }
        
        String appendValue ="";
        for(Object multiInp : multipleInput){
            JSONObject multipleInputJson = (JSONObject)multiInp;
            if(((String)multipleInputJson.get("label")).equals("appendValue")){
                appendValue = (String)multipleInputJson.get("value");
                continue;
            }

            if (!primaryGroup
                    .equals((String) multipleInputJson.get("value"))) {
                val = val + (String) multipleInputJson.get("value") + ";";
            }
        }
        
        // remove the trailing ';'
        if(!val.trim().equalsIgnoreCase("")){
            // Every non-blank result ends in ";" at this point, so dropping the last character
            // removes only that separator.
            val = val.substring(0, val.length() - 1);
        }
       
        fieldProp.put("value", val);
        // Replaces the value just stored with its URL-decoded form, using the platform default
        // charset, so "+" becomes a space. Each doubled backslash is then collapsed to one; for
        // example "a\\b" becomes "a\b".
        fieldProp.put("value", URLDecoder.decode((String)fieldProp.get("value")).replaceAll("\\\\\\\\","\\\\"));
        return fieldProp;
    }
    
}
