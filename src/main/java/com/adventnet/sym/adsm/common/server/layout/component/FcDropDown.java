/*
 * Models a drop-down form field as an ordered list of FcOption entries, each with a value, a label
 * and a selected flag. The list can be filled from JSON, from layout table rows, from an
 * FcUACGrouping, from AD values, from CSV or from bulk tables, and is persisted back through
 * DataObject rows. Most readers take the first selected option, but several loops take the last
 * one, so option order and duplicate selections change results. The selected value also drives the
 * AD attribute write, rule display text, database Criteria, in-memory condition checks and LDAP
 * filter strings.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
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
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcDropDown extends Component
{
	/**
	 * Holds the value of the last option flagged selected during JSON init; other selection
	 * changes never update it. setAttributesToAD uses it as a fallback and isConditionSatisfied
	 * tests against it.
	 */
	String value = "";
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * Order matters: getValueFromComponent and getValueForValidation return the first selected
	 * option, while getCriteria, getLdapQuery and setValuesFromAD keep the last one.
	 */
	ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();

	/**
	 * Only a component still named "dropDown" can report an empty value in hasEmptyValue; the name
	 * is written out by serializeToJSONObject and read back by init(JSONObject).
	 */
	String name="dropDown";
	/**
	 * Passing an empty JSONObject makes the two-argument init load options from the layout table
	 * instead of from JSON.
	 */
	public void init(FcLayoutField fcLayoutField)
	{
		this.init(fcLayoutField,new JSONObject());
	}
	/**
	 * Reads the same "FcOption" and "name" keys that serializeToJSONObject writes. A JSONException
	 * stops the loop, so options already read stay in the list and the rest are dropped.
	 */
	public void init(JSONObject fcComponentJsonObject){
		try {
			JSONArray fcOptionsJsonArr = fcComponentJsonObject.getJSONArray("FcOption");
			for(int i=0;i<fcOptionsJsonArr.length();i++)
			{
				JSONObject fcOptionJsonObj = fcOptionsJsonArr.getJSONObject(i);
				FcOption fcOption=new FcOption(fcOptionJsonObj.getString("value"),fcOptionJsonObj.getString("label"),fcOptionJsonObj.getBoolean("isSelected"));
				// If several entries are flagged selected, the field keeps the last one's value.
				if(fcOptionJsonObj.getBoolean("isSelected"))
				{
					value = fcOptionJsonObj.getString("value");
				}
				this.fcOptionList.add(fcOption);
			}
			// The name is replaced only when the key is present; otherwise it stays "dropDown".
			if(fcComponentJsonObject.has("name")){
				this.name = fcComponentJsonObject.getString("name");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Calls super.init first, then loads options either from the database (empty JSON) or from the
	 * JSON.
	 */
	public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject)
	{
		super.init(fcLayoutField);
		// An empty JSON object is the signal to read persisted options for this layout field.
		if(fcComponentJsonObject.length()==0)
		{	
			SelectQuery query = new SelectQueryImpl(Table.getTable(layoutDatatableName));
			query.addSelectColumn(Column.getColumn(null, "*"));
			// Selects every row in layoutDatatableName that belongs to this layout field ID; the
			// rows come back sorted on VALUE.
			Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
			query.setCriteria(cri);
			query.addSortColumn( new SortColumn(Column.getColumn( layoutDatatableName, "VALUE"),true ) );
			try{
				DataObject dataObject = CommonUtil.getPersistence().get(query);
				if(!dataObject.isEmpty())
				{
					Iterator it=dataObject.getRows(layoutDatatableName);
					while(it.hasNext()){
						Row r=(Row)it.next();
						// Null VALUE or LABEL columns become empty strings. This path fills only
						// the list, because the local value shadows the field.
						String value=((String)r.get("VALUE")!=null)?(String)r.get("VALUE"):"";
						String label=((String)r.get("LABEL")!=null)?(String)r.get("LABEL"):"";
						// A null IS_SELECTED throws while unboxing; the catch below ends loading
						// and leaves the options read so far in place.
						boolean isSelected = ((Boolean)r.get("IS_SELECTED")).booleanValue();
						FcOption optionObject=new FcOption(value,label,isSelected);
						fcOptionList.add(optionObject);
					}
				}
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}else
		{
			init(fcComponentJsonObject);
		}
	}
	/**
	 * For an FcUACGrouping, builds two options, "1" (enabled label key) and "2" (disabled label
	 * key), and replaces the whole list with them.
	 */
	public void init(Component component) {
		if(component instanceof FcUACGrouping){
			ArrayList<FcOption> fcOptionArrayList = new ArrayList<FcOption>();
			FcOption fcEnableOption = new FcOption("1", "admp.mgmt.common.text.enabled");
			FcOption fcDisableOption = new FcOption("2", "admp.mgmt.common.text.disabled");
			// An account-disabled value of 2 selects the disabled option and 1 selects the enabled
			// one. Any other value leaves both flags as FcOption created them.
			if(((FcUACGrouping) component).getAccountDisabledValue().intValue()==2){
				fcDisableOption.setIsSelected(true);
				fcEnableOption.setIsSelected(false);
			} else if(((FcUACGrouping) component).getAccountDisabledValue().intValue()==1){
				fcDisableOption.setIsSelected(false);
				fcEnableOption.setIsSelected(true);
			}
			fcOptionArrayList.add(fcEnableOption);
			fcOptionArrayList.add(fcDisableOption);
			this.setFcOptionList(fcOptionArrayList);
		}
	}
	/**
	 * Produces one AdmpInput per selected option, in list order; the list is empty when nothing is
	 * selected.
	 */
	@Override
	public ArrayList<AdmpInput> getAdmpInputList() {
		ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
		for(FcOption fcOption : fcOptionList)
		{
			if(fcOption.getIsSelected()){
				AdmpInput admpInput = new AdmpInput();
				admpInput.setValue(fcOption.getValue());
				admpInputList.add(admpInput);
			}
		}
		return admpInputList;
	}
	/**
	 * Writes each option's own JSON plus the component name; a JSONException leaves a partly
	 * filled object.
	 */
	public JSONObject serializeToJSONObject() {
		JSONObject fcDropDownJsonObject=new JSONObject();
		try{
			JSONArray fcOptionArray = new JSONArray();
			for(int i=0;i<fcOptionList.size();i++)
			{
				FcOption fcOption = fcOptionList.get(i);
				JSONObject fcOptionJsonObject = fcOption.serializeToJSONObject();
				fcOptionArray.put(fcOptionJsonObject);
			}
			fcDropDownJsonObject.put("FcOption", fcOptionArray);
			fcDropDownJsonObject.put("name", this.getName());
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return fcDropDownJsonObject;
	}
	/**
	 * Returns the first selected option's value, or "" when none is selected.
	 */
	public Object getValueForValidation() {
		String val = "";
		for(FcOption fcOption : fcOptionList)
		{
			if(fcOption.getIsSelected())
			{
				val = fcOption.getValue();
				break;
			}
		}
		return val;
	}
	/**
	 * Inserts one layout-table row per option under the field row's LAYOUT_FIELD_ID. This is the
	 * persisted form that the database branch of init reads back.
	 */
	public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException {
		for(int i=0;i<fcOptionList.size();i++)
		{
			Row r=new Row(layoutDatatableName);
			r.set("LAYOUT_FIELD_ID",fcFieldRow.get("LAYOUT_FIELD_ID"));
			FcOption option=fcOptionList.get(i);
			r.set("VALUE",option.getValue());
			r.set("LABEL",option.getLabel());
			r.set("IS_SELECTED",option.getIsSelected());
			dataObj.addRow(r);
		}
	}
	/**
	 * Converts the field's current component into options on this drop-down, then persists them
	 * with updateRow. The id chooses the cast: 1 reads an FcSingleLine, 18 an FcEditableDropDown
	 * and 74 an FcDatePicker.
	 */
	public boolean updateRowWithComponentSwitch(FcLayoutField fcLayoutField, Long defaultComponetId, DataObject dataObj, Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb) throws DataAccessException {	
		try {
			super.init(fcLayoutField);
			// The Long id is unboxed for these comparisons, so a null id throws and the catch
			// returns false.
			if (defaultComponetId == 1) {
				String value = ((FcSingleLine) fcLayoutField.getIComponent()).getValue();
				FcOption fcOption = new FcOption(value, value, true);
				fcOptionList.add(fcOption);
				return this.updateRow(fcLayoutField, dataObj, errorHandler, rb);
			} else if (defaultComponetId == 18) {
				FcEditableDropDown userC = ((FcEditableDropDown) fcLayoutField.getIComponent());
				// This local list shadows the field; its options are appended to whatever this
				// drop-down already holds.
				ArrayList<FcOption> fcOptionList = userC.getFcOptionList();
				this.fcOptionList.addAll(fcOptionList);
				return this.updateRow(fcLayoutField, dataObj, errorHandler, rb);
			} else if (defaultComponetId == 74) {
				FcDatePicker userC = ((FcDatePicker) fcLayoutField.getIComponent());
				Long lDateValue = userC.getDateValueAsLong();
				String value = "";
				// A null or zero date becomes an empty selected option, for example value "" with
				// label "".
				if(lDateValue!=null  && !lDateValue.equals(0l)){
					value = lDateValue.toString();
				}
				FcOption fcOption = new FcOption(value, value, true);
				fcOptionList.add(fcOption);
				return this.updateRow(fcLayoutField, dataObj, errorHandler, rb);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returned for any other id, or when a cast or lookup throws.
		return false;
	}
	/**
	 * Merges this list into the layout-table rows of the field found in FcLayoutFields by field
	 * ID, matching existing rows to options by value while ignoring case.
	 */
	public boolean updateRow(FcLayoutField fcLayoutField,DataObject dataObj,Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb) throws DataAccessException {	
		Criteria cri=new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"),fcLayoutField.getFieldId(),0);
		try {
			// When no field row exists, the else branch records a FIELD_UNAVAILABILITY entry in
			// errorHandler under the field ID and the method returns false.
			Row fieldsRow=dataObj.getRow("FcLayoutFields",cri);
			if(fieldsRow!=null)
			{
				cri=new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"),(Long)fieldsRow.get("LAYOUT_FIELD_ID"),0);
				for(FcOption fcOption: fcOptionList)
				{
					String userValue = fcOption.getValue();
					Boolean isSelected = fcOption.getIsSelected();
					Boolean isAlreadyPresent = false;
					// The existing rows are fetched again for every option, so each option sees
					// the changes made by the options before it.
					Iterator it=dataObj.getRows(layoutDatatableName,cri);
					while(it.hasNext())
					{
						Row r=(Row)it.next();
						String existingValue =  (String)r.get("VALUE");
						// Example: options A (selected) and B, existing rows a and c. For A, row a
						// is selected and c is cleared. For B, nothing matches and B is
						// unselected, so no row changes, and a new unselected row B is added
						// below.
						if(existingValue.equalsIgnoreCase(userValue)){
							r.set("IS_SELECTED", isSelected);
							dataObj.updateRow(r);
							isAlreadyPresent=true;
						}else{
							if(isSelected)
							{
								r.set("IS_SELECTED", false);
								dataObj.updateRow(r);
							}
						}
					}
					// Only options whose value matched no existing row become new rows, carrying
					// their own label and flag.
					if(!isAlreadyPresent)
					{
						Row r=new Row(layoutDatatableName);
						r.set("LAYOUT_FIELD_ID",(Long)fieldsRow.get("LAYOUT_FIELD_ID"));
						r.set("VALUE",userValue);
						r.set("LABEL",fcOption.getLabel());
						r.set("IS_SELECTED",fcOption.getIsSelected());
						dataObj.addRow(r);
					}
				}
				return true;
			}
			else
			{
				JSONObject json=new JSONObject();
				json.put("SEVERITY","FIELD_UNAVAILABILITY");
				json.put("MESSAGE","FIELD_UNAVAILABILITY");
				errorHandler.put(fcLayoutField.getFieldId(),json);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Compares the first selected value of the field being sent to the client with this
	 * component's first selected value, ignoring case. When neither has a selection, both are ""
	 * and the method reports no change.
	 */
	@Override
	public boolean isUserChangedValue(FcLayoutField toClientField)  
	{
		FcDropDown toClientC = (FcDropDown)toClientField.getIComponent();
		ArrayList<FcOption> optionList = toClientC.getFcOptionList();
		String toClientValue = "";
		boolean isValueChanged = true;
		FcOption option ;
		for(int indx1=0 ;indx1<optionList.size() ;indx1++)
		{
			option = optionList.get(indx1);
			if(option.getIsSelected())
			{
				toClientValue = option.getValue().trim();
				break;
			}
		}
		
		String fromClientValue = "";
		for(int indx2=0 ;indx2<this.fcOptionList.size() ;indx2++)
		{
			option = this.fcOptionList.get(indx2);
			if(option.getIsSelected())
			{
				fromClientValue = option.getValue();
				break;
			}
		}
		if(toClientValue.equalsIgnoreCase(fromClientValue)){
			isValueChanged = false;
		}
		return isValueChanged;
	}
	
	/**
	 * Copies a user's choice from another component type onto this template list: 3 reads an
	 * FcDropDown, 18 an FcEditableDropDown's typed text, 1 an FcSingleLine and 74 an FcDatePicker.
	 * Any other id changes nothing.
	 */
	@Override
	public void applyTemplate(FcLayoutField userDataField) {
		Long componentId = userDataField.getComponentId();
		if(componentId == 3){
			FcDropDown userC = (FcDropDown)userDataField.getIComponent();
			ArrayList<FcOption> userValue = userC.getFcOptionList();
			String selectedValue = "";
			FcOption option ;
			for(int indx1=0 ;indx1<userValue.size();indx1++)
			{
				option = userValue.get(indx1);
				// With no break, the last selected user option wins.
				if(option.getIsSelected())
				{
					selectedValue = option.getValue();
				}
			}
			// Every option equal to the chosen value, ignoring case, is selected and all others
			// are cleared. If none matches, the list ends up with nothing selected.
			for(int indx2=0 ;indx2<this.fcOptionList.size() ;indx2++)
			{
				option = this.fcOptionList.get(indx2);
				if(option.getValue().equalsIgnoreCase(selectedValue))
				{
					option.setIsSelected(true);
				}
				else{
					option.setIsSelected(false);
				}
			}
		}	
		else if(componentId == 18){
			FcEditableDropDown userC = (FcEditableDropDown)userDataField.getIComponent();
			String selectedValue = userC.getUserTypedValue();
			FcOption option ;
			for(int indx2=0 ;indx2<this.fcOptionList.size() ;indx2++)
			{
				option = this.fcOptionList.get(indx2);
				if(option.getValue().equalsIgnoreCase(selectedValue))
				{
					option.setIsSelected(true);
				}
				else{
					option.setIsSelected(false);
				}
			}
		}

		else if(componentId == 1){
			FcSingleLine userC = (FcSingleLine)userDataField.getIComponent();
			String singleLineVal = userC.getValue();
			FcOption option ;
			logg.log(Level.INFO," User Value updated over the template value for DropDown ");
			for(int indx1=0 ;indx1<this.fcOptionList.size() ;indx1++)
			{
				option = this.fcOptionList.get(indx1);
				if(option.getValue().equalsIgnoreCase(singleLineVal))
				{
					option.setIsSelected(true);
				}
				else{
					option.setIsSelected(false);
				}
			}
		}	
		else if(componentId == 74){
			FcDatePicker userC = (FcDatePicker)userDataField.getIComponent();
			Long lDateValue = userC.getDateValueAsLong();
			String sDateValue = "";
			// As in updateRowWithComponentSwitch, a null or zero date is matched as "".
			if(lDateValue!=null  && !lDateValue.equals(0l)){
				sDateValue = lDateValue.toString();
			}
			FcOption option ;
			logg.log(Level.INFO," User Value updated over the template value for DropDown ");
			for(int indx1=0 ;indx1<this.fcOptionList.size() ;indx1++)
			{
				option = this.fcOptionList.get(indx1);
				if(option.getValue().equalsIgnoreCase(sDateValue))
				{
					option.setIsSelected(true);
				}
				else{
					option.setIsSelected(false);
				}
			}
		}
	}

	/**
	 * Same as the three-argument form with no CSV configuration, so no attribute is skipped.
	 */
	public void setAttributesToAD(FcLayoutField fcLayoutField,boolean isModification){
		setAttributesToAD(fcLayoutField, isModification, null);
	}
	/**
	 * Sets the value of the field's first attribute only.
	 */
	public void setAttributesToAD(FcLayoutField fcLayoutField,boolean isModification, Properties configProps)
	{
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute=fcAttributesList.get(0);	
		// A new object with nothing selected writes null, and a bulk-modification flag of 1 also
		// writes null. Otherwise the first selected value is written; if none is selected, the
		// JSON-init value is used.
		if(!isModification && this.hasEmptyValue() )
		{
			fcAttribute.setAttributeValue(null);
		}
		else if(fcLayoutField.getIsEnabledForBulkModification()==1)
		{
			fcAttribute.setAttributeValue(null);
		}
		else{
			if(!this.hasEmptyValue()){
				for(int i=0;i<fcOptionList.size();i++)
				{
					FcOption option=fcOptionList.get(i);
					if(option.getIsSelected()){
						String value=option.getValue();
						fcAttribute.setAttributeValue(value);
						break;
					}
				}
			}else {
				// This branch is reached only during modification with nothing selected, and only
				// for a component named "dropDown".
				fcAttribute.setAttributeValue(this.value);
			}
		}
		if(configProps != null){
			// Attributes present in the CSV but not selected are not updated in AD
			String ldapName = fcAttribute.getAttribLdapName();
			// When configProps is given, both lists must be present, or the contains calls throw.
			ArrayList csvLdapNames = (ArrayList) configProps.get("csvLdapNames");
			ArrayList selectedLdapNames = (ArrayList) configProps.get("selectedLdapNames");
			if(csvLdapNames.contains(ldapName)){
				if(!selectedLdapNames.contains(ldapName)){
					dontUpdateAttributeInAD(fcAttribute);
				}
			}	
		}
	}
	/**
	 * True only for a component named "dropDown" with no selected option. Any other name always
	 * counts as filled.
	 */
	public boolean hasEmptyValue() {
		if(name.equalsIgnoreCase("dropDown")){
			int listSize = fcOptionList.size();
			for(int indx1=0;indx1<listSize ;indx1++){
				FcOption option = fcOptionList.get(indx1);
				if(option.getIsSelected()){
					return false;
				}
			}
			return true;
		}
		return false;
	}
	/**
	 * Selects the options matching the first single-valued entry in "fieldValues", comparing the
	 * trimmed value or label while ignoring case. Multi-valued input and a missing key change
	 * nothing.
	 */
	public void fillMgmtRuleValue(JSONObject valueObj) 
	{
		try{
			// set the value from clientData to component
			if(valueObj.has("fieldValues"))
			{
				JSONArray valueArray = valueObj.getJSONArray("fieldValues");
				// Only the first array element is used; any others are ignored.
				JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
				AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
				if(!admpInput.getIsMultiple())
				{
					String selectedValue = admpInput.getValue();
					if(this.fcOptionList.size() > 0)
					{
						//Checking both the value and label of each FcOption
						for(FcOption fcOption : fcOptionList)
						{
							String fcOptionValue = fcOption.getValue();
							String fcOptionLabel = fcOption.getLabel();
							// Example: options (value "1", label "Enabled") and (value "2", label
							// "Disabled") with input " enabled " selects the first and clears the
							// second.
							if(!((fcOptionValue.trim().equalsIgnoreCase(selectedValue.trim()))||(fcOptionLabel.trim().equalsIgnoreCase(selectedValue.trim()))))
							{
								fcOption.setIsSelected(false);
							}
							else{
								fcOption.setIsSelected(true);
							}
						}
					}
				}
			}

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Compares the template selection with the AD value of the field's first attribute. The AD
	 * value is stored on a clone in adDataContainer and is also applied to this list when
	 * requested.
	 */
	public void setValuesFromAD(FcLayoutField fcLayoutField,FcFormDataContainer adDataContainer , Properties valuesList, Properties prop, boolean showADValue) 
	{
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute=fcAttributesList.get(0);	
		String ldapName = fcAttribute.getAttribLdapName();
		
		String templateValue = "";
		for(FcOption fcOption : this.fcOptionList){
			if(fcOption.getIsSelected()){
				templateValue = fcOption.getValue();
			}
		}
		
		// valuesList is keyed by LDAP name; when the name is absent, nothing changes. Only the
		// first AD value is used.
		ArrayList valueList = (ArrayList)valuesList.get(ldapName);
		if(valueList !=null){
			String adValue = (String)valueList.get(0);
			
			// The AD value goes on the clone's component, which is stored in adDataContainer under
			// the field ID for display next to the template value.
			FcLayoutField adField = fcLayoutField.clone();
			FcDropDown userC = ((FcDropDown)adField.getIComponent());
			userC.setValueInComponent(adValue);
			adDataContainer.put(adField.getFieldId(), adField);

			// The AD value replaces the template selection only when showADValue is set and the
			// template has no selected option.
			if(showADValue && (templateValue ==null || templateValue.equals(""))){
				for(FcOption fcOption : this.fcOptionList){
					if(fcOption.getValue().trim().equalsIgnoreCase(adValue.trim())){
						fcOption.setIsSelected(true);
					}else {
						fcOption.setIsSelected(false);
					}
				}
			}
		}
	}

	/**
	 * Applies the CSV column whose header matches the first attribute's LDAP name, ignoring case,
	 * and reports whether any header matched.
	 */
	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector,ArrayList filledheaders, Properties prop) throws Exception {
		boolean isFilled=false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute=fcAttributesList.get(0);
		String ldapName = fcAttribute.getAttribLdapName();
		for(int i=0;i<headerVector.size();i++)
		{
			String headerLdapName =headerVector.get(i).toString();
			// Each matching header is applied and recorded in filledheaders, so with duplicate
			// headers the last column wins and the name is added more than once.
			if(ldapName.equalsIgnoreCase(headerLdapName))
			{
				String value=valueVector.get(i).toString();
				setValueInComponent(value);				
				filledheaders.add(headerLdapName);
				isFilled=true;
			}
		}
		return isFilled;
	}

	/**
	 * Loads the selection from the first row of the attribute's bulk layout table. It returns true
	 * only when that column holds a non-null value.
	 */
	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField,DataObject dataObj,Long templateCategoryId,Properties prop)	throws DataAccessException {
		boolean hasValue = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr=fcAttributesList.get(0);
		String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
		if(bulkLayoutTableName!= null && !bulkLayoutTableName.equals("")){
			Row row = dataObj.getFirstRow(bulkLayoutTableName);
			if(row!=null){
				if(row.get(fcAttr.getAttribColumnName())!=null){
					hasValue = true;
				}
				// A null column becomes "", which clears every option unless one has an empty
				// value.
				String value = (row.get(fcAttr.getAttribColumnName())==null)?"":(String)row.get(fcAttr.getAttribColumnName());
				setValueInComponent(value);
			}
		}
		return hasValue;
	}
	public void fillCustomValue(FcLayoutField fcLayoutField,String ldapName,String value) throws DataAccessException
	{
		setValueInComponent(value);
	}

	/**
	 * Writes the first selected value to the first attribute, or null when hasEmptyValue reports
	 * empty.
	 */
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField,Properties prop)
	{
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute=fcAttributesList.get(0);
		if(!this.hasEmptyValue())
		{
			String value=this.getValueFromComponent();
			fcAttribute.setAttributeValue(value);
		}else{
			fcAttribute.setAttributeValue(null);
		}
	}

	/**
	 * Stores the first selected value either as a custom attribute row or in the bulk layout table
	 * row for this object index.
	 */
	public void addRowForBulkMgmt(FcLayoutField fcLayoutField,DataObject dataObj,Long objectIndexId,Integer objectIndexType,Long templateCategoryId)	throws DataAccessException {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr=fcAttributesList.get(0);
		if(fcLayoutField.getIsCustomField())
		{
			FcLayoutUtil.addCustomAttribRow(dataObj, templateCategoryId, fcAttr.getAttribLdapName(), this.getValueFromComponent(), objectIndexId, objectIndexType);
		}
		else
		{
			String value = this.getValueFromComponent();
			if(value != null)
			{
				String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
				if(bulkLayoutTableName!= null && !bulkLayoutTableName.equals("")){
					// Reuses the existing row for this object index ID and type, or adds a new
					// one, before the column is set.
					Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
					if(row == null)
					{
						row = new Row(bulkLayoutTableName);
						row.set("OBJECT_INDEX_ID",objectIndexId);
						row.set("OBJECT_INDEX_TYPE",objectIndexType);
						dataObj.addRow(row);
					}
					row.set(fcAttr.getAttribColumnName(),value);
					dataObj.updateRow(row);
				}
			}
		}
	}

	//returns the String representation of selected value of the list
	
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb , boolean canAddHelpTxt){
		// Passes a null field, so the raw selected value is always shown, never a localized label.
		return getRuleFieldListDisplayValue(null, rb, canAddHelpTxt);
	}
	
	/**
	 * Returns HTML-escaped text for the selection, or the default "no value" text when the result
	 * is empty.
	 */
	public String getRuleFieldListDisplayValue(FcLayoutField fcLayoutField,AdventNetResourceBundle rb , boolean canAddHelpTxt){
		String value="";
		// For bulk-modification fields the last selected option's label is localized through rb;
		// otherwise the first selected raw value is used.
		if(fcLayoutField != null && fcLayoutField.getIsEnabledForBulkModification() != 0){
			for(FcOption fcOption : this.fcOptionList){
				if(fcOption.getIsSelected()){
					// field 40063 shows the raw value instead of the localized label
					if (fcLayoutField.getFieldId().compareTo(40063l) == 0) {
						value = fcOption.getValue();
					} else {
						value = rb.getString(fcOption.getLabel());
					}
				}
			}
		}else{
			value=getValueFromComponent();
		}
		
		// An empty result is returned unescaped as the default message.
		if(value.equals(""))
		{
			return getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
		}
		return EscapeUtil.escSplCharsAsHTML(value);
	}
	//String to be displayed when the rule action value is empty
	
	public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb , boolean canAddHelpTxt)
	{
		// Appends a second localized sentence, after three spaces, when help text is allowed.
		String returnValue =rb.getString("admp.mgmt.fc_layout.component_text.no_value_specified");
		if(canAddHelpTxt)
		{
			returnValue=returnValue+ "   "+ rb.getString("admp.mgmt.fc_layout.component_text.this_will_make_attribute_empty_in_ad");
		}
		return returnValue;
	}
	//Returns criteria based on selected display values
	
	public Criteria getCriteria(Column column,int matchCriteriaId , AdventNetResourceBundle rb){
		// Builds a database Criteria from the last selected value and the column's table, alias
		// and name. Any exception leaves it null.
		Criteria criteria=null;
		try
		{
		String value="";
		if(this.fcOptionList.size() > 0)
		{
			for(FcOption fcOption : fcOptionList){
				if(fcOption.getIsSelected()){
					value = fcOption.getValue();
				}
			}
		}
		String tableName=column.getTableAlias();
		String colName=column.getColumnAlias();
		String columnName = column.getColumnName();
		// For ADSMGPODetails, enabled or disabled on USER_CONFIG or COMP_CONFIG become a fixed set
		// of two GPO_FLAGS strings; other cases fall back to the generic comparator.
		if(tableName.equalsIgnoreCase("ADSMGPODetails")){
		if(colName.equalsIgnoreCase("USER_CONFIG") && value.equalsIgnoreCase("enabled"))
		{
			criteria=new Criteria(Column.getColumn("ADSMGPODetails","GPO_FLAGS"), new String[]{"0","2"} ,8 );
		}	
		else if(colName.equalsIgnoreCase("USER_CONFIG") && value.equalsIgnoreCase("disabled"))
		{
			criteria=new Criteria(Column.getColumn("ADSMGPODetails","GPO_FLAGS"), new String[]{"3","1"} ,8 );
		}	
		else if(colName.equalsIgnoreCase("COMP_CONFIG") && value.equalsIgnoreCase("enabled"))
		{
			criteria=new Criteria(Column.getColumn("ADSMGPODetails","GPO_FLAGS"), new String[]{"0","1"} ,8 );
		}	
		else if(colName.equalsIgnoreCase("COMP_CONFIG") && value.equalsIgnoreCase("disabled"))
		{
			criteria=new Criteria(Column.getColumn("ADSMGPODetails","GPO_FLAGS"), new String[]{"3","2"} ,8 );
		}
		else{
			criteria = new Criteria(column,value, ColumnFilterHandler.getComparator(matchCriteriaId)); 
		}
	}
else if(tableName.equalsIgnoreCase("LinkedObjectToGPOs") && columnName.equalsIgnoreCase("IS_INHERITED_LINK")){
		// Only the yes and no resource keys give a boolean criteria; any other value leaves
		// criteria null.
		if(value.equalsIgnoreCase("ads.common.text.translation.yes")){
			criteria=new Criteria(Column.getColumn(tableName, columnName), true , 0 );
		}else if(value.equalsIgnoreCase("ads.common.text.translation.no")){
			criteria=new Criteria(Column.getColumn(tableName, columnName), false , 0 );
		}
	}
else
	{
		// Short GROUP_TYPE and GROUP_SCOPE names are rewritten to their resource keys, so the
		// stored key is what gets compared; unknown names pass through unchanged.
		if(columnName.equalsIgnoreCase("GROUP_TYPE"))
		{
			if(value.equalsIgnoreCase("security"))
			{
				value = "admp.reports.group_reports.group_scopes.security" ;
			}
			else if(value.equalsIgnoreCase("distribution"))
			{
				value = "admp.reports.group_reports.group_scopes.distribution";
			}
		}
		else if(columnName.equalsIgnoreCase("GROUP_SCOPE"))
		{
			if(value.equalsIgnoreCase("domain_local"))
			{
				value = "admp.reports.group_reports.group_scopes.domain_local" ;
			}
			else if(value.equalsIgnoreCase("global"))
			{
				value = "admp.reports.group_reports.group_scopes.global";
			}
			else if(value.equalsIgnoreCase("universal"))
			{
				value = "admp.reports.group_reports.group_scopes.universal";
			}
		}
	// "Not set" is compared as a null value.
	if(value.equalsIgnoreCase("Not set"))
	{
		value = null ;
	}
	criteria = new Criteria(column,value, ColumnFilterHandler.getComparator(matchCriteriaId));
}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		// Callers get null for unmatched LinkedObjectToGPOs values and on any exception.
		return criteria;
	}

	/**
	 * Selects exactly the options whose trimmed value equals the trimmed input, ignoring case. A
	 * null input throws on trim.
	 */
	private void setValueInComponent(String value)
	{
		for(FcOption fcOption : fcOptionList)
		{
			if(fcOption.getValue().trim().equalsIgnoreCase(value.trim()))
			{
				fcOption.setIsSelected(true);
			}
			else
			{
				fcOption.setIsSelected(false);
			}
		}
	}

	/**
	 * Returns the first selected value, or "" when none is selected, so it never returns null.
	 */
	private String getValueFromComponent()
	{
		for(FcOption fcOption : fcOptionList)
		{
			if(fcOption.getIsSelected())
			{
				return fcOption.getValue();
			}
		}
		return "";
	}

	/**
	 * A null argument is ignored and keeps the current list; otherwise the given list itself
	 * becomes the component's list.
	 */
	public void setFcOptionList(ArrayList<FcOption> userValue) {
		if(userValue!=null){
			fcOptionList = userValue;
		}
	}
	
	public ArrayList<FcOption> getFcOptionList() {

		return fcOptionList;
	}
	/**
	 * Tests the JSON-init value field against the first single-valued entry in "fieldValues". A
	 * missing key, multi-valued input or an exception gives false.
	 */
	@Override
	public boolean isConditionSatisfied(JSONObject valueObj,int matchCriteriaId) {
		try{
			if(!valueObj.has("fieldValues")){
				return false;
			}
			JSONArray valueArray = valueObj.getJSONArray("fieldValues");
			JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
			AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
			if(admpInput.getIsMultiple()){
				return false;
			}
			String dbValue=admpInput.getValue();
			// MATCH_CRITERIA_IS is checked first and is an equality test ignoring case. The
			// numbered branches test prefix (6), contains on a non-blank value (2, 8), non-blank
			// and not equal (3), blank (4), non-blank (5), suffix (7) and non-blank not containing
			// (9).
			if(matchCriteriaId==FcExecuteActionConstants.MATCH_CRITERIA_IS)
			{
				if(value.equalsIgnoreCase(dbValue))
				{
					return true;
				}
			}
			else if(matchCriteriaId==6)
			{
				// Example: value "Enabled" and dbValue "en" with id 6 gives
				// "enabled".startsWith("en"), so it returns true.
				if(value.toLowerCase().startsWith(dbValue.toLowerCase()))
				{
					return true;
				}
			}
			else if(matchCriteriaId==2)
			{
				if((!value.trim().isEmpty()) && (value.toLowerCase().contains(dbValue.toLowerCase())))
				{
					return true;
				}
			}
			else if(matchCriteriaId==3)
			{
				if((!value.trim().isEmpty()) && (!value.equalsIgnoreCase(dbValue)))
				{
					return true;
				}
			}
			else if(matchCriteriaId==4)
			{
				if(value.trim().isEmpty())
				{
					return true;
				}
			}
			else if(matchCriteriaId==5)
			{
				if(!value.trim().isEmpty())
				{
					return true;
				}
			}
			else if(matchCriteriaId==7)
			{
				if(value.toLowerCase().endsWith(dbValue.toLowerCase()))
				{
					return true;
				}
			}
			else if(matchCriteriaId==8)
			{
				if((!value.trim().isEmpty()) && (value.toLowerCase().contains(dbValue.toLowerCase())))
				{
					return true;
				}
			}
			else if(matchCriteriaId==9)
			{
				if((!value.trim().isEmpty()) && (!value.toLowerCase().contains(dbValue.toLowerCase())))
				{
					return true;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Builds the filter from the last selected option's value. Unmatched values in the flag and
	 * groupType branches leave the filter empty.
	 */
	@Override
	/**
	 * @param attribRow, attribute row of this field
	 * @param matchCriteriaId,criteria for selecting ldap query
	 * @param domainList, list of domains in AD
	 * @param rb, resourcebundle
	 * returns the ldap query for this field
	 */
	public String getLdapQuery(Row attribRow, int matchCriteriaId,
			ArrayList domainList, AdventNetResourceBundle rb) 
	{
		String columnName=(String)attribRow.get("ATTRIB_COLUMN_NAME");
		String ldapName = (String)attribRow.get("ATTRIB_LDAP_NAME");
		String ldapQuery="";
		String value="";
		if(this.fcOptionList.size() > 0)
		{
			for(FcOption fcOption : fcOptionList){
				if(fcOption.getIsSelected()){
					value = fcOption.getValue();
				}
			}		
		}

		// For the user_account_control_flag column, the value is compared with localized flag
		// labels, and each match adds a bitwise-AND filter on userAccountControl for that flag's
		// mask.
		if(columnName.equalsIgnoreCase("user_account_control_flag"))
		{
			if(matchCriteriaId == 9)
			{
				// Criteria 9 wraps the flag test in a negation that the closing parenthesis below
				// completes.
				ldapQuery = "(!";
			}
			if(value.equalsIgnoreCase(rb.getString("report.user.user_account_flag.script")))
			{
				ldapQuery += "(userAccountControl:1.2.840.113556.1.4.803:=1)";
			}
			else if(value.equalsIgnoreCase(rb.getString("report.user.user_account_flag.accountdisable")))
			{
				ldapQuery += "(userAccountControl:1.2.840.113556.1.4.803:=2)";
			}
			else if(value.equalsIgnoreCase(rb.getString("report.user.user_account_flag.homedir_required")))
			{
				ldapQuery += "(userAccountControl:1.2.840.113556.1.4.803:=8)";
			}
			else if(value.equalsIgnoreCase(rb.getString("report.user.user_account_flag.passwd_notreqd")))
			{
				ldapQuery += "(userAccountControl:1.2.840.113556.1.4.803:=32)";
			}
			else if(value.equalsIgnoreCase(rb.getString("report.user.user_account_flag.passwd_cant_change")))
			{
				ldapQuery += "(userAccountControl:1.2.840.113556.1.4.803:=64)";
			}
			else if(value.equalsIgnoreCase(rb.getString("report.user.user_account_flag.encrypted_text_pwd_allowed")))
			{
				ldapQuery += "(userAccountControl:1.2.840.113556.1.4.803:=128)";
			}
			else if(value.equalsIgnoreCase(rb.getString("report.user.user_account_flag.temp_duplicate_account")))
			{
				ldapQuery += "(userAccountControl:1.2.840.113556.1.4.803:=256)";
			}
			else if(value.equalsIgnoreCase(rb.getString("report.user.user_account_flag.normal_account")))
			{
				ldapQuery += "(userAccountControl:1.2.840.113556.1.4.803:=512)";
			}
			else if(value.equalsIgnoreCase(rb.getString("report.user.user_account_flag.interdomain_trust_account")))
			{
				ldapQuery += "(userAccountControl:1.2.840.113556.1.4.803:=2048)";
			}
			else if(value.equalsIgnoreCase(rb.getString("report.user.user_account_flag.workstation_trust_account")))
			{
				ldapQuery += "(userAccountControl:1.2.840.113556.1.4.803:=4096)";
			}
			else if(value.equalsIgnoreCase(rb.getString("report.user.user_account_flag.server_trust_account")))
			{
				ldapQuery += "(userAccountControl:1.2.840.113556.1.4.803:=8192)";
			}
			else if(value.equalsIgnoreCase(rb.getString("report.user.user_account_flag.dont_expire_password")))
			{
				ldapQuery += "(userAccountControl:1.2.840.113556.1.4.803:=65536)";
			}
			else if(value.equalsIgnoreCase(rb.getString("report.user.user_account_flag.mns_logon_account")))
			{
				ldapQuery += "(userAccountControl:1.2.840.113556.1.4.803:=131072)";
			}
			else if(value.equalsIgnoreCase(rb.getString("report.user.user_account_flag.smartcard_required")))
			{
				ldapQuery += "(userAccountControl:1.2.840.113556.1.4.803:=262144)";
			}
			else if(value.equalsIgnoreCase(rb.getString("report.user.user_account_flag.trusted_for_delegation")))
			{
				ldapQuery += "(userAccountControl:1.2.840.113556.1.4.803:=524288)";
			}
			else if(value.equalsIgnoreCase(rb.getString("report.user.user_account_flag.not_delegated")))
			{
				ldapQuery += "(userAccountControl:1.2.840.113556.1.4.803:=1048576)";
			}
			else if(value.equalsIgnoreCase(rb.getString("report.user.user_account_flag.use_des_key_only")))
			{
				ldapQuery += "(userAccountControl:1.2.840.113556.1.4.803:=2097152)";
			}
			else if(value.equalsIgnoreCase(rb.getString("report.user.user_account_flag.dont_req_preauth")))
			{
				ldapQuery += "(userAccountControl:1.2.840.113556.1.4.803:=4194304)";
			}
			else if(value.equalsIgnoreCase(rb.getString("report.user.user_account_flag.trusted_to_auth_for_delegation")))
			{
				ldapQuery += "(userAccountControl:1.2.840.113556.1.4.803:=16777216)";
			}
			if(matchCriteriaId == 9)
			{
				ldapQuery += ")";
			}
		}
		else if(ldapName.equalsIgnoreCase("userAccountControl"))
		{
			// Only "enabled" or its resource key gives the negated bit-2 test; every other value,
			// including "", gives the plain bit-2 test.
			if (value.equalsIgnoreCase("enabled")||value.equalsIgnoreCase("admp.reports.user.customized_column_values.Enabled"))
			{
				ldapQuery = "(!(userAccountControl:1.2.840.113556.1.4.803:=2))";
			}
			else
			{
				ldapQuery = "(userAccountControl:1.2.840.113556.1.4.803:=2)";
			}
		}
		else if(ldapName.equalsIgnoreCase("groupType"))
		{
			// Both the short names and their resource keys are accepted for each group kind.
			if(value.equalsIgnoreCase("security")||value.equalsIgnoreCase("admp.reports.group_reports.group_scopes.security"))
			{
				ldapQuery = "(groupType:1.2.840.113556.1.4.803:=2147483648)";
			}
			else if(value.equalsIgnoreCase("distribution")||value.equalsIgnoreCase("admp.reports.group_reports.group_scopes.distribution"))
			{
				ldapQuery = "(!(groupType:1.2.840.113556.1.4.803:=2147483648))";
			}
			else if(value.equalsIgnoreCase("builtin_local")||value.equalsIgnoreCase("admp.reports.group_reports.group_scopes.builtin_local"))
			{
				ldapQuery = "(groupType:1.2.840.113556.1.4.803:=1)";
			}
			else if(value.equalsIgnoreCase("domain_local")||value.equalsIgnoreCase("admp.reports.group_reports.group_scopes.domain_local"))
			{
				ldapQuery = "(&(groupType:1.2.840.113556.1.4.803:=4)(!(groupType:1.2.840.113556.1.4.803:=1)))";

			}
			else if(value.equalsIgnoreCase("global")||value.equalsIgnoreCase("admp.reports.group_reports.group_scopes.global"))
			{
				ldapQuery = "(groupType:1.2.840.113556.1.4.803:=2)";
			}
			else if(value.equalsIgnoreCase("universal")||value.equalsIgnoreCase("admp.reports.group_reports.group_scopes.universal"))
			{
				ldapQuery = "(groupType:1.2.840.113556.1.4.803:=8)";
			}
		}
		else
		{
			// Any other attribute: "true" gives "=TRUE", "Not set" gives an absence filter, and
			// anything else, including "", gives "=FALSE".
			if(value.equalsIgnoreCase("true"))
				ldapQuery = "("+ldapName+"=TRUE)";
			else if(value.equalsIgnoreCase("Not set"))
				ldapQuery="(!("+ldapName+"=*))";
			else
				ldapQuery = "("+ldapName+"=FALSE)";	
		}	
		// Example: ldapName "foo", value "true" and criteria 3 give "(!(foo=TRUE))".
		if(matchCriteriaId == 3)
		{
			ldapQuery = "(!"+ldapQuery+")";

		}
		return ldapQuery;			
	}
}
