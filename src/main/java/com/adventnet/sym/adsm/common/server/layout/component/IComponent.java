/*
 * Defines what each layout form component must do: load its state from persistence rows, JSON, CSV
 * rows, bulk-layout rows or AD values, and write it back to those stores and to FcAttributes for
 * AD. A component is first set up through an init overload, may then be merged with template or AD
 * data, and finally emits rows or attribute values. FcUACSingleCheckBox follows this flow: init
 * fills fields that addRow, updateRow, setAttributesToAD and addRowForBulkMgmt later read. Many
 * operations have overloads that add a table name, template id or Properties argument.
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
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;

import org.json.JSONObject;

public interface IComponent {
  
	/**
	 * Interface fields are implicitly public static final, so all implementations share this one
	 * Logger named FcLogger.
	 */
	final Logger logg = Logger.getLogger("FcLogger");
	/*
	 * Fills the layout values of this component from the given data object or JSON object.
	 * */
	public void init(DataObject userdataDataObject, FcLayoutField fcLayoutField,JSONObject fcComponentJsonObject) ;
	
	/*
	 * Fills this component from the given data table.
	 * */
	public void init(DataObject userdataDataObject, FcLayoutField fcLayoutField,JSONObject fcComponentJsonObject,String datatableName);
	
	/**
	 * In FcUACSingleCheckBox this sets up only the base layout state; the JSON overloads restore
	 * component state from the keys serializeToJSONObject writes.
	 */
	public void init(FcLayoutField fcLayoutField);
	
	/**
	 * Must produce a JSONObject that init(JSONObject) accepts, so state survives the trip to the
	 * client and back.
	 */
	public JSONObject serializeToJSONObject();
	
	public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject);

	public void init(JSONObject fcComponentJsonObject);
	
	/**
	 * Adds a new row for the component to dataObj, keyed by the given field row. The overloads add
	 * a template id, a Properties map or an explicit table name.
	 */
	public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException;
	
	public void addRow(Row fcFieldRow, DataObject dataObj, Long attrTemplateId) throws DataAccessException;
	
	public void addRow(Row fcFieldRow, DataObject dataObj, Properties resourceTypeVsNameVsUdfIdMapList) throws DataAccessException;
	
    public void addRow(Row fcFieldRow, DataObject dataObj, String tableName) throws DataAccessException;
	
	/**
	 * Called on the object returned from the client, with the field that was sent to it. Besides
	 * reporting a change it may record state, as FcUACSingleCheckBox does for an explicit uncheck.
	 */
	public boolean isUserChangedValue(FcLayoutField toClientField);
	
    public boolean isUserChangedValue(FcLayoutField toClientField,boolean isModification);
	
	/**
	 * Applies values taken from the given user field onto the receiver, the template side.
	 */
	public void applyTemplate(FcLayoutField userDataField);
	
	/**
	 * Writes the component's value into the field's FcAttributes for AD; isModification is false
	 * for object creation. The configProps overload can also mark attributes to skip through
	 * dontUpdateAttributeInAD.
	 */
	public void setAttributesToAD(FcLayoutField fcLayoutField,boolean isModification);
	
    public void setAttributesToAD(FcLayoutField fcLayoutField,boolean isModification,Properties configProps);
    
	public void updateFieldValueToAttributeForNative(FcLayoutField fcLayoutField,Hashtable nativeValues,ArrayList<Hashtable> attributeValues);
	
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField,Properties prop,
			FcFormDataContainer adDataContainer);

    public void setValueForBulkDisplay(FcLayoutField fcLayoutField,Properties prop);
    
    public void setValueForAuditDisplay(FcLayoutField fcLayoutField,Properties prop,
            FcFormDataContainer adDataContainer);
    
    
    public void setValueForAuditDisplay(FcLayoutField fcLayoutField,Properties prop);
    
    public void setValueForBulkDisplay(FcLayoutField fcLayoutField,FcLayoutField userFcLayoutField,Properties prop,
    		FcFormDataContainer adDataContainer);
	
    public void setValueForBulkDisplay(FcLayoutField fcLayoutField,FcLayoutField userFcLayoutField,Properties prop);
	
	/**
	 * Reads AD values from valuesList by LDAP name and stores an AD copy of the field in
	 * adDataContainer. When showADValue is set, it may also adopt the AD value.
	 */
	public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList,Properties prop, boolean showADValue);
		
	public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList,Properties prop,boolean showADValue, Properties resourceTypeVsUdfIdVsUdfNameList);
	
    /**
     * True when the component has nothing to apply; addRowForBulkMgmt implementations may skip
     * such components.
     */
    public boolean hasEmptyValue();
    
    public boolean hasEmptyValue(boolean updateToMailBox);
	
	public boolean hasEmptyValueForWorkFlow();
	
	public Object getValueForValidation();
	
	public void fillMgmtRuleValue(JSONObject valueObj);
	
	public ArrayList<AdmpInput> getAdmpInputList();
	
	public boolean isConditionSatisfied(JSONObject valueObj,int matchCriteriaId);
	
	public boolean isConditionSatisfied(JSONObject valueObj,int matchCriteriaId,Hashtable prop,String ldapDomain,AdventNetResourceBundle rb);
	
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb,boolean canAddHelpTxt);
	
	public String getRuleFieldListDisplayValue(FcLayoutField fcLayoutField,AdventNetResourceBundle rb,boolean canAddHelpTxt);

    public String getRuleFieldListDisplayValueWithAppend(AdventNetResourceBundle rb,boolean ruleResult);

    public String getRuleFieldListDisplayValueForRuleCondition(AdventNetResourceBundle rb,boolean canAddHelpTxt);
    
    public String getRuleFieldListDisplayValueForRuleResult(AdventNetResourceBundle rb,boolean canAddHelpTxt);
    
    public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb,boolean canAddHelpTxt);
    
    public String getRuleFieldListDisplayValueWithspecificAttributes(AdventNetResourceBundle rb,boolean canAddHelpTxt);
	
	public void setAuthorizationDetails(FcLayoutField fcLayoutField,JSONObject authObj);
	
	public void setAuthorizationDetails(FcLayoutField fcLayoutField,JSONObject authObj,Hashtable resValues);
	
	public void setAuthorizationDetails(FcLayoutField fcLayoutField,JSONObject authObj,Hashtable resValues,FcLayoutField userFcLayoutField);
	
	public Criteria getCriteria(Column column,int matchCriteriaId,AdventNetResourceBundle rb);
	
	public Criteria getCriteria(Column column,int matchCriteriaId,String pattern,AdventNetResourceBundle rb);
	
	public Criteria getCriteria(Column column,int matchCriteriaId,AdventNetResourceBundle rb, Integer confType);
	
	public Criteria  getCriteria(String fcFieldRowTableName,String fcFieldRowColumnName,int matchCriteriaId,String value,AdventNetResourceBundle rb);
	
	public String  getLdapQuery(Row fcFieldRow, int matchCriteriaId, ArrayList subscriptions, AdventNetResourceBundle rb);
	
	public boolean isAuthorizedforCSV(FcLayoutField fcLayoutField, String key);
	
	/**
	 * In FcUACSingleCheckBox the arguments are, in order: the field, the header names, the row
	 * values, a list that receives each header used, and properties. The result tells whether any
	 * column matched.
	 */
	public boolean fillValuesFromCSV(FcLayoutField templFlField, Vector rowData, Vector userData, ArrayList headerNames, Properties header_scope_class) throws Exception;
	
	public void mergeUserData(FcLayoutField userInputField,FcLayoutField templateField);
	
	/**
	 * Merges this component's state into the bulk-layout row for one object index and type,
	 * creating the row if needed.
	 */
	public void addRowForBulkMgmt(FcLayoutField fcLayoutField,DataObject dataObj,
			Long objectIndexId,Integer objectIndexType,Long attrTemplateId) throws DataAccessException;
	
	public void updateRowForDeletion(FcLayoutField fcLayoutField,DataObject dataObj,
    		Long objectIndexId ,Integer objectIndexType,Long attrTemplateId) throws DataAccessException;
	
	/**
	 * Reverse of addRowForBulkMgmt: reads the bulk-layout row back into the component and tells
	 * whether a stored value was found.
	 */
	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField,DataObject dataObj,
			Long attrTemplateId,Properties resourceTypeVsUdfIdVsUdfNameList) throws DataAccessException;
	
	public void fillCustomValue(FcLayoutField fcLayoutField, String LayoutTableName, String key) throws DataAccessException;
	
	public boolean canEditInBulkMgmtUI(FcLayoutField fcLayoutField, String ldapName);
	
	public void setCopyObjectValues(FcLayoutField formcreationlayoutfield, FcFormDataContainer adDataContainer, Properties props, Properties prop);
	
	public boolean isCustomizedField();
	
	/**
	 * Returns false when the row to update cannot be found; a missing field may also be reported
	 * in errorHandler under its field id.
	 */
	public boolean updateRow(FcLayoutField fcLayoutField,DataObject dataObj,Hashtable<Long, JSONObject> errorHandler,AdventNetResourceBundle rb) throws DataAccessException;
	
	public boolean updateRow(FcLayoutField fcLayoutField,DataObject dataObj,Hashtable<Long, JSONObject> errorHandler,AdventNetResourceBundle rb,String LayoutTableName)throws DataAccessException ;

    public void mergeADValues(FcLayoutField userDataFormField);
    
	public void mergeADValues(FcLayoutField templateField, FcLayoutField userDataFormField,Properties prop);
	
	public void removeValues(FcLayoutField formcreationlayoutfield);

	public boolean updateRowWithComponentSwitch(FcLayoutField FcLayoutField, Long fieldId, DataObject dataObj, Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb) throws DataAccessException;

	public boolean clearExistingADData();
	
    public void updateDataLevelChange(Integer levelType,String dataLevelValue); 
    
    /**
     * Called from setAttributesToAD to leave the given attribute unchanged in AD.
     */
    public void dontUpdateAttributeInAD(FcAttributes attribute);
    
    public void setEmpty();
    
	public void removeValues(IComponent fcComponent); 	
	 public ESQueryBuilder getESQueryBuilder (String tableName, int matchCriteriaId, AdventNetResourceBundle rb);
	 public Criteria getMembershipCriteria(String table, String column, String fieldValue, int matchCriteriaId); 
}
