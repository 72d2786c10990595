/*
 * Supplies the default, mostly empty behaviour of a layout-field component, which concrete
 * components override as needed. Only the init overloads touch shared state: they look up the
 * layout data table name and the data provider class name on the FcDefaultLayout singleton using
 * the field's component id, and store them in the two public fields. Most other methods do nothing
 * or return a fixed neutral value (true, false, "", null or an empty list). Many wider overloads
 * drop their extra arguments and call a narrower overload, so a subclass that overrides the narrow
 * form also changes the wider call paths. The static helpers at the end build and read the simple
 * JSON value shape used for CSV import and export.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.elasticsearch.ESQueryBuilder;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcDefaultLayout;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class acting as base Component class. Every Component's should extend this class and should implement only required methods.
 *
 */
public class Component implements IComponent, ComponentConstants, FcLayoutRhsConstants {

    /**
     * DataProvider class name.
     */
    public String dataProviderClassName = "";

    /**
     * LayoutDatatableName of component.
     */
    public String layoutDatatableName = "";


    /**
     * Initializes the layout data table name and the data provider class name from the component of <code>fcLayoutField</code>.
     *
     * @param fcLayoutField FcLayoutField object holding the component id
     */
    public void init(FcLayoutField fcLayoutField) {
        // The table name and the provider class are both looked up with the same component id.
        // fcLayoutField must be non-null because getComponentId is called on it directly. Until
        // some init overload runs, both fields keep their empty-string initial values.
        this.layoutDatatableName = FcDefaultLayout.getInstance()
                .getLayoutDataTableName(fcLayoutField.getComponentId());
        // This second lookup is independent of the first, so the order of the two assignments does
        // not change the result.
        this.dataProviderClassName = FcDefaultLayout.getInstance()
                .getDataProviderClass(fcLayoutField.getComponentId());
    }

    /**
     * Initializes the layout data table name and the data provider class name from the component of <code>fcLayoutField</code>.
     *
     * @param fcLayoutField     FcLayoutField object holding the component id
     * @param fcComponentJsonObj JSONObject contains Component Values
     */
    public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObj) {
        // fcComponentJsonObj is never read here, so the result is the same as the single-argument
        // init. A subclass that needs the JSON component values must override this overload to use
        // them.
        this.layoutDatatableName = FcDefaultLayout.getInstance()
                .getLayoutDataTableName(fcLayoutField.getComponentId());
        this.dataProviderClassName = FcDefaultLayout.getInstance()
                .getDataProviderClass(fcLayoutField.getComponentId());
    }

    /**
     * dataObj is dropped and the call goes to the two-argument init. A subclass that overrides
     * only the two-argument form therefore also changes this path.
     */
    @Override
    public void init(DataObject dataObj, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObj) {
        init(fcLayoutField, fcComponentJsonObj);
    }

    /**
     * Unlike the three-argument overload, this domain-aware form does not delegate, so on the base
     * class it leaves both fields at their initial values.
     */
    public void init(DataObject dataObj, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObj, String domainName){

    }
    /**
     * This does nothing, so neither the table name nor the provider class is set on this path.
     */
    public void init(JSONObject fcComponentJsonObj) {
    }

    /**
     * The base returns null rather than an empty object, so callers must check for null before
     * using the result.
     */
    public JSONObject serializeToJSONObject() {
        return null;
    }
    /**
     * Add Component to DataObject with Value.
     * @param fcFieldRow Row having Component values
     * @param dataObj DataObject contains all the Components
     * @throws DataAccessException on DB operations
     */
    public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException {
    }

    /**
     * crossCopyTemplateComponentId is ignored and the call goes to the two-argument addRow, which
     * is empty in the base class.
     */
    public void addRow(Row fcFieldRow, DataObject dataObj,Long crossCopyTemplateComponentId) throws DataAccessException {
        addRow(fcFieldRow, dataObj);
    }
    /**
     * This overload does not delegate to the two-argument addRow. A subclass that overrides only
     * that form adds no row when this domain-aware call is used.
     */
    public void addRow(Row fcFieldRow, DataObject dataObj,String domainName) throws DataAccessException {
    }

    /**
     * Whether the value has been changed by the user.
     *
     * @param toClientField  FcLayoutField holding value of Component
     * @return boolean value for the check of fields over value modification
     */
    public boolean isUserChangedValue(FcLayoutField toClientField) {
        // By default a change is never reported, so every caller treats the field as unmodified
        // unless a subclass overrides this.
        return false;
    }

    /**
     * Whether the value has been changed by the user.
     *
     * @param toClientField  FcLayoutField holding value of Component
     * @param adValueComparsion whether the value is compared with the AD value
     * @return boolean value for the check of fields over value modification
     */
    public boolean isUserChangedValue(FcLayoutField toClientField, boolean adValueComparsion) {
        // adValueComparsion is ignored, so both comparison modes give the same answer as the
        // single-argument check.
        return isUserChangedValue(toClientField);
    }

    /**
     * Applies the template data of <code>userDataField</code> to this field.
     *
     * @param userDataField
     */
    public void applyTemplate(FcLayoutField userDataField) {
        // Implematation specific
    }

    /**
     * Set values of the field to AD.
     *
     * @param isModification  whether Modification is done.
     * @param fcLayoutField FcLayoutField object
     */
    public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
        // Empty method. To be override by implementator
    }

    /**
     * Set values of the field to AD.
     *
     * @param fcLayoutField FcLayoutField object
     * @param isModification  whether Modification is done.
     * @param configProps configuration properties
     */
    public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification, Properties configProps) {
        // configProps is dropped, so overriding the two-argument form is enough to cover both call
        // paths.
        setAttributesToAD(fcLayoutField, isModification);
    }

    /**
     * This is a no-op: requiredProps and propList are left as they were given.
     */
    public void updateFieldValueToAttributeForNative(FcLayoutField fcLayoutField ,Hashtable requiredProps ,ArrayList<Hashtable> propList){
      
    }

    /**
     * Set values of the field to Properties for bulk display
     *
     * @param fcLayoutField FcLayoutField object
     * @param prop Properties to fill the values into
     * @param resultDataContainer FcFormDataContainer holding the result data
     */
    public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop, FcFormDataContainer resultDataContainer) {
        // resultDataContainer is dropped. A subclass that fills prop in the two-argument form is
        // still reached from this overload.
        setValueForBulkDisplay(fcLayoutField, prop);
    }

    /**
     * Set values of the field to Properties for bulk display
     *
     * @param fcLayoutField FcLayoutField object
     * @param prop Properties to fill the values into
     */
    public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop) {

    }

    /**
     * This overload adds no audit marker, unlike the three-argument overload below. It reaches the
     * same two-argument bulk display method directly.
     */
    public void setValueForAuditDisplay(FcLayoutField fcLayoutField, Properties prop) {
        setValueForBulkDisplay(fcLayoutField, prop);
    }

    public void setValueForAuditDisplay(FcLayoutField fcLayoutField, Properties prop, FcFormDataContainer resultDataContainer) {
        // Before delegating, Boolean true is put under "forAudit" so that bulk-display code can
        // tell an audit call from a bulk one. When prop is null the put is skipped, but null is
        // still passed on.
        if (prop != null) {
            prop.put("forAudit", true);
        }
        // The call goes to the three-argument bulk display, which by default drops the container
        // and ends at the two-argument form.
        setValueForBulkDisplay(fcLayoutField, prop, resultDataContainer);
    }

    /**
     * Set values of the field to Properties for bulk display
     * @param fcLayoutField FcLayoutField object
     * @param userDataField user data field value
     * @param prop Properties to fill the values into
     * @param resultDataContainer FcFormDataContainer holding the result data
     */

    public void setValueForBulkDisplay(FcLayoutField fcLayoutField, FcLayoutField userDataField, Properties prop, FcFormDataContainer resultDataContainer) {
        // The chain runs from four arguments to three and then to two; resultDataContainer is
        // dropped at this first step.
        setValueForBulkDisplay(fcLayoutField, userDataField, prop);
    }

    /**
     * Set values of the field to Properties for bulk display
     * @param fcLayoutField FcLayoutField object
     * @param userDataField user data field value
     * @param prop Properties to fill the values into
     */

    public void setValueForBulkDisplay(FcLayoutField fcLayoutField, FcLayoutField userDataField, Properties prop) {
        // userDataField is dropped, so by default the template's user data has no effect on the
        // bulk display.
        setValueForBulkDisplay(fcLayoutField, prop);
    }

    /**
     * Set values to local FcLayoutField object from AD result
     *
     * @param fcLayoutField FcLayoutField object
     * @param adDataContainer FcFormDataContainer object holding AD values
     * @param valuesList
     * @param prop
     * @param showADValue
     */
    public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue) {
        //Empty method. To be override by implementator
    }
    /**
     * Set values to local FcLayoutField object from AD result
     *
     * @param fcLayoutField FcLayoutField object
     * @param adDataContainer FcFormDataContainer object holding AD values
     * @param valuesList
     * @param prop
     * @param showADValue
     * @param configProps configuration properties
     */
    public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue, Properties configProps) {
        // configProps is dropped, so overriding the five-argument form covers both paths.
        setValuesFromAD(fcLayoutField, adDataContainer, valuesList, prop, showADValue);
    }

    /**
     * Set values for copy object
     *
     * @param fcLayoutField FcLayoutField object
     * @param copyDataContainer FcFormDataContainer holding the copied object data
     * @param valuesList Component values
     * @param prop Properties holding other component details
     */
    public void setCopyObjectValues(FcLayoutField fcLayoutField, FcFormDataContainer copyDataContainer, Properties valuesList, Properties prop) {
        //Empty method. To be override by implementator
    }

    /**
     * Whether the field is empty for WorkFlow
     * <p>Defaults to <code>hasEmptyValue()</code>.</p>
     * @return boolean value
     */
    public boolean hasEmptyValueForWorkFlow() {
        // Because the base hasEmptyValue always returns true, a component that overrides neither
        // method is always empty for workflow.
        return hasEmptyValue();
    }

    /**
     * Whether the field is empty or not
     * @return boolean value
     */
    public boolean hasEmptyValue() {
        // The base component always reports itself as empty. A subclass holding values must
        // override this, or the workflow check and the isModification overload will also report
        // empty.
        return true;
    }

    public boolean hasEmptyValue(boolean isModification) {
        // isModification is ignored, so the result is the same whether or not this is a
        // modification.
        return hasEmptyValue();
    }

    /**
     * Value of the field used for validation
     * @return Object value for further operations
     */
    public Object getValueForValidation() {
        // The base returns an empty string rather than null, so validation code gets a non-null
        // value by default.
        return "";
    }

    /**
     * Fill Component values to JSONObject for values to show in Ui
     * @param valueObj JSONObject contains all the Component values
     */
    public void fillMgmtRuleValue(JSONObject valueObj) {
    }

    /**
     * List of AdmpInput Objects representing the component values
     *
     * @return ArrayList which will contains list of AdmpInput Objects of the component
     */
    public ArrayList<AdmpInput> getAdmpInputList() {
        // A new list is built on each call, so callers may add to it without affecting later
        // calls.
        return new ArrayList<AdmpInput>();
    }

    /**
     * Whether the value satisfies the condition of the component
     * @param valueObj JSONObject holding the value to check
     * @param matchCriteriaId MatchCriteria ID value
     * @return boolean value whether values matches or not
     */
    public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId) {
        // The default is true, so every condition counts as matched until a subclass decides
        // otherwise.
        return true;
    }

    /**
     * Whether the value satisfies the condition of the component
     * @param valueObj JSONObject holding the value to check
     * @param matchCriteriaId MatchCriteria ID value
     * @param propertyName property name as string.
     * @return boolean value whether values matches or not
     */
    public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId, Hashtable requestDetails, String propertyName, AdventNetResourceBundle rb) {
      // requestDetails, propertyName and rb are unused. This overload does not delegate to the
      // two-argument form, so overriding only that one leaves this path returning true.
      return true;
    }

    /**
     * Display value for field representing a block(JSON)
     * @param rb AdventNetResourceBundle obtained from locale of the user
     * @param canAddHelpTxt Whether we need to add helptext to the returned value
     */
    public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
        // The base shows nothing for the block; the overloads for the field and the result column
        // fall back to this value.
        return "";
    }

    /**
     * Display value for field representing a block(JSON), with the FcLayoutField as parameter
     * @param fcLayoutField
     * @param rb AdventNetResourceBundle obtained from locale of the user
     * @param canAddHelpTxt Whether we need to add helptext to the returned value
     */
    public String getRuleFieldListDisplayValue(FcLayoutField fcLayoutField,AdventNetResourceBundle rb, boolean canAddHelpTxt) {
         // fcLayoutField is dropped, so overriding the two-argument form changes this overload
         // too.
         return getRuleFieldListDisplayValue(rb,canAddHelpTxt);
    }

    /**
     * Default display value for field representing a block(JSON)
     * @param rb AdventNetResourceBundle obtained from locale of the user
     * @param canAddHelpTxt Whether we need to add helptext to the returned value
     */
    public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
        // The default display value is empty and does not fall back to the normal display value.
        return "";
    }

    /**
     * The variant with append returns "" and does not fall back to getRuleFieldListDisplayValue.
     */
    public String getRuleFieldListDisplayValueWithAppend(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
        return "";
    }
    /**
     * The variant with specific attributes likewise returns "" without any fallback.
     */
    public String getRuleFieldListDisplayValueWithspecificAttributes(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
        return "";
    }
    /**
     * Display value for field in Rule Table for Condition column
     * @param rb AdventNetResourceBundle obtained from locale of the user
     * @param canAddHelpTxt Whether we need to add helptext to the returned value
     */
    public String getRuleFieldListDisplayValueForRuleCondition(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
        // The condition column is empty by default, while the result column below reuses the
        // general display value.
        return "";
    }


    /**
     * Display value for field in Rule Table for Result column
     * @param rb AdventNetResourceBundle obtained from locale of the user
     * @param canAddHelpTxt Whether we need to add helptext to the returned value
     */
    public String getRuleFieldListDisplayValueForRuleResult(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
        // Overriding getRuleFieldListDisplayValue(rb, canAddHelpTxt) therefore changes the result
        // column as well.
        return getRuleFieldListDisplayValue(rb, canAddHelpTxt);
    }

    /**
     * This is a no-op: neither fcLayoutField nor authorizationDetails is changed.
     */
    public void setAuthorizationDetails(FcLayoutField fcLayoutField, JSONObject authorizationDetails) {
    }

    /**
     * cachedDetails is dropped and the call ends at the two-argument form.
     */
    public void setAuthorizationDetails(FcLayoutField fcLayoutField, JSONObject authorizationDetails, Hashtable cachedDetails) {
        setAuthorizationDetails(fcLayoutField, authorizationDetails);
    }
    /**
     * Sets the authorization details of the field.
     * The base implementation passes no cached details on and ignores <code>adFieldValue</code>.
     * @param fcLayoutField
     * @param authorizationDetails
     * @param cachedDetails cached details
     * @param adFieldValue field holding the AD value
     */
    public void setAuthorizationDetails(FcLayoutField fcLayoutField, JSONObject authorizationDetails, Hashtable cachedDetails, FcLayoutField adFieldValue) {
        // The call reaches the three-argument overload, so a subclass that overrides that form
        // must accept a null cache on this path.
        setAuthorizationDetails(fcLayoutField,authorizationDetails,null);
    }

    /**
     * Whether the field is authorized for CSV
     */
    public boolean isAuthorizedforCSV(FcLayoutField fcLayoutField, String ldapName) {
        // By default every field is authorized for CSV, whatever ldapName is.
        return true;
    }

    public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop) throws Exception {
        // false means nothing was filled; the header and value vectors and filledheaders are left
        // untouched.
        return false;
    }

    /**
     * Adds the row of the field for bulk management.
     *
     * @param dataObj DataObject contains all Components
     * @param objectIndexId Id value of the Object going to Add
     * @param objectIndexType type of Index(User, Computer, Group)
     * @param templateCategoryId template category id
     *
     * @throws DataAccessException for DB operations
     */
    public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType,Long templateCategoryId) throws DataAccessException {
    }

    /**
     * Updates the row of the field for deletion.
     *
     * @param dataObj DataObject contains all Components
     * @param objectIndexId Id value of the Object
     * @param objectIndexType type of Index(User, Computer, Group)
     * @param templateCategoryId template category id
     *
     * @throws DataAccessException for DB operations
     */
    public void updateRowForDeletion(FcLayoutField fcLayoutField,DataObject dataObj, Long objectIndexId, Integer objectIndexType,Long templateCategoryId) throws DataAccessException {
    }

    /**
     * Fill Component values from the bulk layout table to the FcLayoutField
     * @param dataObj DataObject contains all Components
     * @param templateCategoryId template category id
     * @param prop Properties holding other details
     * @return boolean value based on whether the value is equal
     * @throws DataAccessException for DB operations
     */
    public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj,Long templateCategoryId, Properties prop) throws DataAccessException {
        // The base fills nothing from the bulk layout table and returns false.
        return false;
    }

    /**
     * Fill a custom value to the field.
     * @param ldapName Name of the Component
     * @param value value to fill
     * @throws DataAccessException for DB operations
     */
    public void fillCustomValue(FcLayoutField fcLayoutField, String ldapName, String value) throws DataAccessException {
    }

    /**
     * Whether the field can be edited in ObjectList page for selected more than one Objects, using BulkManagement
     * @param columnName Name of the column
     * @return boolean value based on whether successful or not
     */
    public boolean canEditInBulkMgmtUI(FcLayoutField fcLayoutField, String columnName) {
        // By default no field can be edited for several objects at once, whatever the column.
        return false;
    }

    /**
     * Get the Criteria Object for ReportID value based on the criteria value provided
     * @param column Column to Compare for Criteria
     * @param matchCriteriaId MatchCriteria string ID value
     * @param rb AdventNetResourceBundle obtained from locale of the user
     * @param reportID ReportID for identify specific criteria resource value
     * @return Criteria which having field values and criteria matching values
     */
    public Criteria getCriteria(Column column, int matchCriteriaId, AdventNetResourceBundle rb, Integer reportID) {
        // None of the getCriteria overloads delegates to another, and all return null, so each
        // form a caller uses must be overridden separately.
        return null;
    }

    /**
     * Get the Criteria Object based on the criteria value provided
     * @param columnName Name of the column to Compare for Criteria
     * @param tableName Name of the table of the column
     * @param matchCriteriaId MatchCriteria string ID value
     * @param rb AdventNetResourceBundle obtained from locale of the user
     * @return Criteria which having field values and criteria matching values
     */
    public Criteria getCriteria(String columnName, String tableName, int matchCriteriaId, String processMatchCriteria, AdventNetResourceBundle rb) {
        // processMatchCriteria and the other arguments are ignored, and null is returned.
        return null;
    }

    /**
     * Get the Criteria Object based on the criteria value provided
     * @param column Column to Compare for Criteria
     * @param matchCriteriaId MatchCriteria string ID value
     * @param rb AdventNetResourceBundle obtained from locale of the user
     * @return Criteria which having field values and criteria matching values
     */
    public Criteria getCriteria(Column column, int matchCriteriaId, AdventNetResourceBundle rb) {
        // This returns null, so callers must check for null before adding the criteria to a query.
        return null;
    }

    /**
     * Get the Criteria Object based on the criteria value provided
     * @param column Column to Compare for Criteria
     * @param matchCriteriaId MatchCriteria string ID value
     * @param rb AdventNetResourceBundle obtained from locale of the user
     * @return Criteria which having field values and criteria matching values
     */
    public Criteria getCriteria(Column column, int matchCriteriaId, String processMatchCriteria, AdventNetResourceBundle rb) {
        // This returns null even when processMatchCriteria is given.
        return null;
    }
    /**
     * The table-and-column form without processMatchCriteria also returns null.
     */
    public Criteria getCriteria(String columnName, String tableName, int matchCriteriaId, AdventNetResourceBundle rb) {
        return null;
    }

    /**
     * Get the query in the form of the string for AttributeRow based on the criteria value provided
     * @param attribRow Row to Compare for Criteria
     * @param matchCriteriaId MatchCriteria string ID value
     * @param domainList list of domains
     * @param rb AdventNetResourceBundle obtained from locale of the user
     * @return query string
     */
    public String getLdapQuery(Row attribRow, int matchCriteriaId, ArrayList domainList, AdventNetResourceBundle rb) {
        // The base query is an empty string, whatever the domain list.
        return "";
    }

    /**
     * Fields count as not customized unless a subclass overrides this.
     */
    public boolean isCustomizedField() {
        return false;
    }

    /**
     * Update Component in the DataObject.
     * @param fcField Field value to Update
     * @param dataObj DataObject containing all Components
     * @param errorHandler Hashtable containing all the exception on component update error
     * @param rb AdventNetResourceBundle obtained from locale of the user
     * @throws DataAccessException on DB error occurrence
     * @return boolean value based on whether successful or not
     */
    public boolean updateRow(FcLayoutField fcField, DataObject dataObj, Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb) throws DataAccessException {
        // This reports success even though nothing is written to dataObj and errorHandler gets no
        // entries.
        return true;
    }
    /**
     * The domain-aware form also returns true and does not delegate to the four-argument
     * updateRow.
     */
    public boolean updateRow(FcLayoutField fcField, DataObject dataObj, Hashtable<Long, JSONObject> errorHandler,AdventNetResourceBundle rb,String domainName) throws DataAccessException {
        return true;
    }

    /**
     * prop is dropped and the call goes to the two-argument addRow, which is empty in the base
     * class.
     */
    public void addRow(Row fcFieldRow, DataObject dataObj, Properties prop) throws DataAccessException {
        addRow(fcFieldRow, dataObj);
    }

    /**
     *
     * To merge values from adDataField to existing FcLayoutFiled values.
     *
     * @param adDataField
     */
    public void mergeADValues(FcLayoutField adDataField) {
        // null is passed for both userDataField and configProps, so a subclass overriding the
        // three-argument merge must handle both being null.
        mergeADValues(adDataField, null, null);
    }

    /**
     *
     * To merge values from adDataField to existing FcLayoutFiled values.
     *
     * @param adDataField
     * @param userDataField
     * @param configProps
     */
    public void mergeADValues(FcLayoutField adDataField, FcLayoutField userDataField, Properties configProps) {

    }

    /**
     * Removes the values of adDataField from this component.
     */
    public void removeValues(FcLayoutField adDataField) {

    }
    /**
     * defaultComponetId is ignored and true is returned without touching dataObj.
     */
    public boolean updateRowWithComponentSwitch(FcLayoutField fcFieldRow,Long defaultComponetId, DataObject dataObj, Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb) throws DataAccessException {
        return true;
    }

    /**
     * This is a no-op, so previousUserDataField is never merged into fcLayoutField by default.
     */
    public void mergeUserData(FcLayoutField fcLayoutField, FcLayoutField previousUserDataField){
    }

    /**
     * false tells callers by default that existing AD data is not to be cleared.
     */
    public boolean clearExistingADData() {
        return false;
    }

    /**
     * This is a no-op for every adDataLevel and domainName.
     */
    public void updateDataLevelChange(Integer adDataLevel , String domainName){

    }

    /**
     * Get the Elastic Search Query Builder for this component from indexFieldName
     * @param indexFieldName
     * @param matchCriteriaId according to which criteria matching is done
     * @param rb
     */
    public ESQueryBuilder getESQueryBuilder(String indexFieldName, int matchCriteriaId, AdventNetResourceBundle rb) {
        // This returns null, so callers must handle the case where no Elasticsearch query is
        // available.
        return null;
    }

    /**
     * This is the only base method that changes its argument: it sets the attribute value to null,
     * which requires fcAttribute to be non-null.
     */
    public void dontUpdateAttributeInAD(FcAttributes fcAttribute) {
        fcAttribute.setAttributeValue(null);
    }

    /**
     * There is no base state to reset, so this does nothing.
     */
    @Override
    public void setEmpty() {
    }

    /**
     * Removes the values of removeFieldComponent from this component.
     * @param removeFieldComponent
     */
    public void removeValues(IComponent removeFieldComponent) {

    }


    /**
     * This builds a fixed-shape value object, with isMultiple as the string "false", an empty
     * multipleInput array and an empty name. fieldDetailJsonObj and supportedProps are unused. For
     * example, an input of "  abc " gives a value of "abc". A null inputValue fails at trim.
     */
    public static JSONObject fillRuleValuesFormCSV(JSONObject fieldDetailJsonObj, String inputValue, Properties supportedProps) throws Exception {
        JSONObject fieldValuesObj = new JSONObject();
        fieldValuesObj.put("isMultiple", "false");
        fieldValuesObj.put("value", inputValue.trim());
        fieldValuesObj.put("multipleInput", new JSONArray());
        fieldValuesObj.put("name", "");
        return fieldValuesObj;
    }

    /**
     * A fresh empty JSONObject is passed as the field detail; since the helper never reads it, the
     * result depends only on inputValue.
     */
    public static JSONObject getAdmpValueListFromValue(String inputValue, Properties supportedProps) throws Exception {
        return fillRuleValuesFormCSV(new JSONObject(), inputValue, supportedProps);
    }

    /**
     * Only the first element is read, so any further values are ignored. An empty array makes
     * get(0) throw, and the element must be a JSONObject with a String "value".
     */
    public static Properties getValueForExport(JSONArray fieldValues, Properties supportedProps) {
        Properties fieldProp = new Properties();
        JSONObject fieldValueJson = (JSONObject)fieldValues.get(0);
        // This URL-decodes the value with the single-argument decode, which turns '+' into a
        // space, and then collapses each pair of backslashes into one. For example, "a%5C%5Cb"
        // decodes to a, two backslashes, b, and then becomes a, one backslash, b.
        fieldProp.put("value", URLDecoder.decode((String)fieldValueJson.get("value")).replaceAll("\\\\\\\\", "\\\\"));
        return fieldProp;
    }

    /**
     * This returns null, so membership criteria must come from a subclass.
     */
    @Override
    public Criteria getMembershipCriteria(String tableName, String joinColumn, String countColName, int matchCriteriaId) {
        return null;
    }

}
