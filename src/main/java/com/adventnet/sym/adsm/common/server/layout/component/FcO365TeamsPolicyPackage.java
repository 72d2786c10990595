/*
 * Holds the Teams policy package choice of a layout field as a list of FcOption entries and moves
 * that choice between the database, JSON, CSV, bulk tables and rule checks. The init overloads
 * fill the list in one of two ways: from FcLayoutUtil.getTeamsPolicyPackage plus the stored
 * PACKAGE_NAME row in layoutDatatableName, or from the JSON that serializeToJSONObject writes, so
 * both must agree on the "FcOption" key. Every later call works on the same shared list.
 * Persisting methods store the selected option's label, attribute and rule methods hand on its
 * value, and the import methods change which option is selected.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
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

public class FcO365TeamsPolicyPackage extends Component {

	/**
	 * Shared by every method; starts empty and is replaced wholesale by setFcOptionList, so a
	 * caller still holding the old list no longer sees this component's changes.
	 */
	ArrayList<FcOption> fcOptionList = new ArrayList<>(); 
	
 	@Override
	public void init(FcLayoutField fcLayoutField)
	{
		// An empty JSON object makes the two-argument init take the database path rather than the
		// JSON path.
		init(fcLayoutField, new JSONObject());
	}
 	
	@Override
	public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
		super.init(fcLayoutField);
		// An empty component JSON means a fresh load, where options come from the account's
		// package list and the stored row picks the selection; otherwise the JSON already carries
		// both.
		if(fcComponentJsonObject.length()==0) {
			try {
				AdventNetResourceBundle associatedRB = fcLayoutField.getAdventNetResourceBundle();
				// Without a domain name the option list stays as it was (empty on a new instance),
				// so the selection loop below finds nothing to mark.
				if(fcLayoutField.getDomainName()!=null && !fcLayoutField.getDomainName().equals("")) {
					setFcOptionList(FcLayoutUtil.getTeamsPolicyPackage(fcLayoutField.getM365AccountName(),associatedRB));
				}
				String selectedPackageName = "";
				// 0 is the equality comparator
				Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
				DataObject dataObject = CommonUtil.getPersistence().get(layoutDatatableName,cri);
				
				// The stored choice is applied only when isM365AccDiffers is false; matching is by
				// label because addRow and updateRow write the label into PACKAGE_NAME.
				if (!dataObject.isEmpty() && !(fcLayoutField.isM365AccDiffers())) {
					Row r = dataObject.getRow(layoutDatatableName);
					 selectedPackageName = (String)r.get("PACKAGE_NAME");
					// Only the first option whose label matches is marked; the other options keep
					// whatever isSelected they already had.
					for(FcOption fcOption: fcOptionList) {
						if(fcOption.getLabel().equals(selectedPackageName))
						{
							fcOption.setIsSelected(true);
							break;
						}
					}
				}
			} catch (Exception e) {
				// Any failure, including a persistence lookup error, is only printed, leaving the
				// list as far as it got.
				e.printStackTrace();
			}			
		}
		else
		{
			init(fcComponentJsonObject);
		}
		
	}
	
	@Override
	public void init(DataObject dataObject, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {	
		// Without a prefetched DataObject this falls back to the overload that queries persistence
		// itself.
		if(dataObject == null) {
			init(fcLayoutField, fcComponentJsonObject);
			return;
		}
		super.init(fcLayoutField);
		if(fcComponentJsonObject.length()==0) {
			AdventNetResourceBundle associatedRB = fcLayoutField.getAdventNetResourceBundle();
			if(fcLayoutField.getDomainName()!=null && !fcLayoutField.getDomainName().equals("")) {
				setFcOptionList(FcLayoutUtil.getTeamsPolicyPackage(fcLayoutField.getM365AccountName(),associatedRB));
			}
			Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
			try {
				// Reads the stored row from the caller's DataObject instead of querying
				// persistence; otherwise the same rules as the two-argument init apply.
				Row r = dataObject.getRow(layoutDatatableName,cri);
				
				if (r != null && !(fcLayoutField.isM365AccDiffers())) {
					String selectedPackageName = (String) r.get("PACKAGE_NAME");
					for (FcOption fcOption : fcOptionList) {
						if (fcOption.getLabel().equals(selectedPackageName)) {
							fcOption.setIsSelected(true);
							break;
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}else
		{
			init(fcComponentJsonObject);
		}
	}
	
	@Override
	public void init(JSONObject fcComponentJsonObject) {

		try {
			// Each entry needs value, label and isSelected; a missing key throws JSONException,
			// which ends the loop but keeps the options already appended to the existing list.
			JSONArray fcOptionsJsonArr = fcComponentJsonObject.getJSONArray("FcOption");

			for (int i = 0; i < fcOptionsJsonArr.length(); i++) {
				JSONObject fcOptionJsonObj = fcOptionsJsonArr.getJSONObject(i);
				FcOption fcOption = new FcOption(fcOptionJsonObj.getString("value"), fcOptionJsonObj.getString("label"),
						fcOptionJsonObj.getBoolean("isSelected"));
				fcOptionList.add(fcOption);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	@Override
	public JSONObject serializeToJSONObject() {
		// Produces {"FcOption":[...]} with each option's own serialized form, the shape
		// init(JSONObject) reads back (it uses value, label and isSelected, not extraProperties).
		JSONObject fcCountryJsonObject = new JSONObject();

		try {
			JSONArray fcOptionArray = new JSONArray();
			for (int i = 0; i < fcOptionList.size(); i++) {
				FcOption fcOption = fcOptionList.get(i);
				JSONObject fcOptionJsonObject = fcOption.serializeToJSONObject();
				fcOptionArray.put(fcOptionJsonObject);
			}
			fcCountryJsonObject.put("FcOption", fcOptionArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fcCountryJsonObject;
	}
  	
	@Override
	public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException
	{
		// Adds one row per selected option, keyed by the field row's LAYOUT_FIELD_ID and storing
		// the label that the init overloads match against.
		for (FcOption fcOption : fcOptionList) {
			if (fcOption.getIsSelected()) {
				Row r = new Row(layoutDatatableName);
				r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
				r.set("PACKAGE_NAME", fcOption.getLabel());
				dataObj.addRow(r);
			}
		}
	}
	
	@Override
	public boolean updateRow(FcLayoutField fcLayoutField,DataObject dataObj, Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb) throws DataAccessException
	{		
		Criteria cri=null;
		// Finds the layout field row by FIELD_ID to get its LAYOUT_FIELD_ID, the key of this
		// component's own rows.
		cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), fcLayoutField.getFieldId(),0);
		try {
			Row fieldsRow = dataObj.getRow("FcLayoutFields",cri);
			if(fieldsRow!=null) {
				Long fieldId = (Long) fieldsRow.get("LAYOUT_FIELD_ID");
				cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fieldId,0);
				// All existing rows for the field are deleted before the selected options are
				// added again, so the stored set replaces the old one rather than growing.
				Iterator it = dataObj.getRows(layoutDatatableName,cri);
				while(it.hasNext()) {
					Row r = (Row) it.next();
					dataObj.deleteRow(r);
				}
				for (FcOption fcOption : fcOptionList) {
					if (fcOption.getIsSelected()) {
						Row r = new Row(layoutDatatableName);
						r.set("LAYOUT_FIELD_ID", fieldId);
						r.set("PACKAGE_NAME", fcOption.getLabel());
						dataObj.addRow(r);
					}
				}
			}
			else
			{
				// When the field row is absent nothing is written; an error entry is recorded
				// under the field id for the caller to report instead.
				JSONObject json = new JSONObject();   
				json.put("SEVERITY", "FIELD_UNAVAILABILITY");
				json.put("MESSAGE", "FIELD_UNAVAILABILITY");
				errorHandler.put(fcLayoutField.getFieldId(), json);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		// Always returns false, whether rows were replaced, the field was missing or an exception
		// was printed.
		return false;
	}
		
	/*
	 * Returns true if value given by from and to client are differ. 
	 */
	@Override
	public boolean isUserChangedValue(FcLayoutField toClientField) {
		// Both sides default to empty string, so two fields with nothing selected count as
		// unchanged; only the first selected option on each side is compared, by value, not label.
		String toClientValue = "";
		String fromClientValue = "";
		boolean flag = false;
		for (FcOption fcOption : fcOptionList) {
			if (fcOption.getIsSelected()) {
				fromClientValue = fcOption.getValue();
				break;
			}
		}
		// The cast requires the other field to hold this same component type; any other type
		// throws ClassCastException.
		FcO365TeamsPolicyPackage toClientC = (FcO365TeamsPolicyPackage) toClientField.getIComponent();
		for (FcOption fcOption : toClientC.getFcOptionList()) {
			if (fcOption.getIsSelected()) {
				toClientValue = fcOption.getValue();
				break;
			}
		}
		if (!toClientValue.equals(fromClientValue)) {
			flag = true;
		}
		return flag;
	}
	
	/*
	 * Changes To Client Admp field value based on template value
	 */
	@Override
	public void applyTemplate(FcLayoutField userDataField) {
		Long componentId = userDataField.getComponentId();
		// Only for component id 93 does the user's list replace this one, and it is taken by
		// reference, so later selection changes show up in both components.
		if (componentId.intValue() == 93) {
			FcO365TeamsPolicyPackage userC = (FcO365TeamsPolicyPackage) userDataField.getIComponent();
			ArrayList<FcOption> userValue = userC.getFcOptionList();
			logg.log(Level.INFO, " User Value updated over the template value for o365 policy package ");
			setFcOptionList(userValue);
		}
	}

	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcPackageNameAttribute = fcAttributesList.get(0);
		// For a new object (not a modification) with no selection or an empty selected value, the
		// attribute is set to null so nothing is written.
		if(!isModification && hasEmptyValue()) {
			fcPackageNameAttribute.setAttributeValue(null);
		}
		else {
			// A field enabled for bulk modification (flag 1) also gets null instead of a value.
			if (fcLayoutField.getIsEnabledForBulkModification() != 1) {
				String selectedPackageName = "";
				for (FcOption fcOption : fcOptionList) {
					if (fcOption.getIsSelected()) {
						selectedPackageName = String.valueOf(fcOption.getValue());
						break;
					}
				}
				// With no selected option selectedPackageName stays empty string, so a
				// modification writes empty string rather than null.
				if (selectedPackageName != null) {
					fcPackageNameAttribute.setAttributeValue(selectedPackageName);
				} else {
					fcPackageNameAttribute.setAttributeValue("");
				}
			} else {
				fcPackageNameAttribute.setAttributeValue(null);
			}
		}
		
	}
	
	@Override
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop)
	{
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcPackageNameAttribute = fcAttributesList.get(0);
		String packageCode = "";
		for (FcOption fcOption : fcOptionList) {
			if (fcOption.getIsSelected()) {
				packageCode = String.valueOf(fcOption.getValue());
				break;
			}
		}
		// hasEmptyValue is true both when nothing is selected and when the selected value is
		// empty; either case writes null.
		if(!hasEmptyValue())
		{
			fcPackageNameAttribute.setAttributeValue(packageCode);
		}
		else
		{
			fcPackageNameAttribute.setAttributeValue(null);
		}
		
	}
	
	@Override
	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders,Properties prop) throws Exception
	{
		boolean isFilled = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcPackageNameAttribute = fcAttributesList.get(0);
		
		String packageCode = null;
		String packageName = null;
		// Header names are matched case-insensitively; if a header appears twice, its later column
		// wins.
		for(int i=0;i<headerVector.size();i++)
		{
			String headerLdapName = headerVector.get(i).toString();
			if(headerLdapName.equalsIgnoreCase("policyPackageCode"))
			{
				packageCode = valueVector.get(i).toString();
			}
			else if(headerLdapName.equalsIgnoreCase("policyPackage"))
			{
				packageName = valueVector.get(i).toString();
			}
		}
		for(int i=0;i<fcOptionList.size();i++)
		{
			FcOption option = fcOptionList.get(i);
			// An option is selected when its value equals the code column or its label equals the
			// name column, and all others are cleared, so several can be selected and
			// filledheaders gets the attribute once per match. With neither column present both
			// stay null, every option is cleared and false is returned.
			if(option.getValue().equals(packageCode) || option.getLabel().equals(packageName))
			{
				option.setIsSelected(true);
				filledheaders.add(fcPackageNameAttribute.getAttribLdapName());
				isFilled=true;
			}
			else
			{
				option.setIsSelected(false);
			}
		}
		return isFilled;
	}
	
	@Override
	public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj,Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException
	{
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcPackageNameAttribute = fcAttributesList.get(0);
		// Only non-custom fields are written; the first selected option's value, or empty string
		// when none is selected, goes into the attribute's column of the bulk layout row.
		if (!fcLayoutField.getIsCustomField()) {
			String selectedPackageCode = getSelectedCountryCode();
			String bulkLayoutTableName = fcPackageNameAttribute.getBulkLayoutTableName();
			Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
			// The bulk row for this object index is created and added when absent, then updated in
			// either case.
			if (row == null) {
				row = new Row(bulkLayoutTableName);
				row.set("OBJECT_INDEX_ID", objectIndexId);
				row.set("OBJECT_INDEX_TYPE", objectIndexType);
				dataObj.addRow(row);
			}
			row.set(fcPackageNameAttribute.getAttribColumnName(), selectedPackageCode);
			dataObj.updateRow(row);
		}
	}

	@Override
	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId,Properties prop) throws DataAccessException
	{
		boolean hasValue = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcO365TeamsPPAttribute = fcAttributesList.get(0);
		String bulkLayoutTableName = fcO365TeamsPPAttribute.getBulkLayoutTableName();
		// Needs a non-empty table name that is present in a non-empty DataObject; only the first
		// row of that table is read.
		if(bulkLayoutTableName != null) {
			if (!bulkLayoutTableName.equals("") && !dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName)) {
				Row row = dataObj.getFirstRow(bulkLayoutTableName);
				if(row!=null) {
					// hasValue reports a non-null column even if no option matches it; the stored
					// string is matched against option values, and a non-matching one clears every
					// selection.
					if(row.get(fcO365TeamsPPAttribute.getAttribColumnName())!=null)
						hasValue= true;
					String packageName = (String) row.get(fcO365TeamsPPAttribute.getAttribColumnName());
					if (packageName != null) {
						setSelectedPackage(packageName);
					}
				}
			}
		}
		return hasValue;
	}
	
	@Override
	public boolean hasEmptyValue() {
		// Decided by the first selected option only: an empty value counts as empty, any other
		// value does not. With no selection or an empty list the result is true.
		for(int i=0;i<fcOptionList.size();i++) {
			FcOption option = fcOptionList.get(i);
			if(option.getIsSelected()) {
				String value =  option.getValue();
				if(value.equals(""))
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		}
		return true;
	}
	
	@Override
	public void fillMgmtRuleValue(JSONObject valueObj)
	{
		try {
			// Only the first element of fieldValues is used, and only when it is not marked
			// multiple.
			if(valueObj.has("fieldValues"))
			{
				JSONArray valueArray = valueObj.getJSONArray("fieldValues");
				JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
				AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
				
				if(!admpInput.getIsMultiple())
				{
					String ruleValue = String.valueOf(admpInput.getValue());
					if(fcOptionList.size()>0)
					{
						for(FcOption fcOption : fcOptionList)
						{
							// Value match ignoring case; every matching option is selected and all
							// others cleared, so a value that matches nothing leaves nothing
							// selected.
							String code = String.valueOf(fcOption.getValue());
							if(code.equalsIgnoreCase(ruleValue))
							{
								fcOption.setIsSelected(true);
							}
							else
							{
								fcOption.setIsSelected(false);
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
	
	@Override
	public ArrayList<AdmpInput> getAdmpInputList()
	{
		ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
		try
		{
			AdmpInput admpInput = new AdmpInput();
			String selectedPackageCode = "";
			for(FcOption fcOption : fcOptionList)
			{
				// No break here, so with several selected options the last one's value wins; with
				// none, the single AdmpInput carries empty string.
				if(fcOption.getIsSelected())
				{
					selectedPackageCode = fcOption.getValue();
				}
			}
			admpInput.setValue(selectedPackageCode);
			admpInputList.add(admpInput);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return admpInputList;
	}
	
	@Override
	public boolean isConditionSatisfied(JSONObject valueObj,int matchCriteriaId)
	{
		try {
			if(valueObj.has("fieldValues"))
			{
				JSONArray valueArray = valueObj.getJSONArray("fieldValues");
				JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
				AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
				
				if(!admpInput.getIsMultiple())
				{
					String dbValue = String.valueOf(admpInput.getValue());
					for(FcOption fcOption : fcOptionList)
					{
						String code = String.valueOf(fcOption.getValue());
						// Only MATCH_CRITERIA_IS is handled, and any other criteria id yields
						// false; true needs an option whose value matches the rule value ignoring
						// case and which is currently selected.
						if(matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS)
						{
							if(code.equalsIgnoreCase(dbValue))
							{
								if(fcOption.getIsSelected())
								{
									return true;
								}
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
		return false;
	}
	
	@Override
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb,boolean canAddHelpTxt)
	{
		String selectedPackageName = "";
		String selectedPackageCode = "";
		for(FcOption fcOption : fcOptionList)
		{
			// No break here either, so the last selected option supplies both name and code.
			if(fcOption.getIsSelected())
			{
				selectedPackageName = fcOption.getLabel();
				selectedPackageCode = fcOption.getValue();
			}
		}
		// An empty code, whether nothing is selected or the selected value is empty, falls back to
		// the default display text.
		if(selectedPackageCode.equals(""))
		{
			return getRuleFieldListDefaultDisplayValue(rb,canAddHelpTxt);
		}
		return selectedPackageName;
	}
	
	@Override
	public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb,boolean canAddHelpTxt)
	{ 
		String returnValue = rb.getString("admp.mgmt.fc_layout.component_text.no_package_selected");
		// The help text is appended after three spaces only when the caller asks for it.
		if(canAddHelpTxt) {
			returnValue+="   "+rb.getString("admp.mgmt.fc_layout.component_text.this_will_make_attribute_empty_in_teams");
		}
		return returnValue;
	}
	
	public void setFcOptionList(ArrayList<FcOption> userValue) {
		// A null argument is ignored so the list never becomes null; a non-null list is stored by
		// reference.
		if (userValue != null) {
			fcOptionList = userValue;
		}
	}
	
	public ArrayList<FcOption> getFcOptionList() {
		return fcOptionList;
	}
	
	public String getSelectedCountryCode() {
		// Returns the value, not the label, of the first selected option, or empty string when
		// none is selected; addRowForBulkMgmt writes this into the bulk column.
		for(int i=0;i<fcOptionList.size();i++) {
			FcOption fcOption = fcOptionList.get(i);
			if(fcOption.getIsSelected())
			{
				return fcOption.getValue();
			}			
		}
		return "";
	}

	public String setSelectedPackage(String packageCode) {
		for(int i=0;i<fcOptionList.size();i++) {
			FcOption fcOption = fcOptionList.get(i);
			// Exact, case-sensitive value match; the other options are cleared and the return is
			// always empty string.
			if(fcOption.getValue().equals(packageCode)){
				fcOption.setIsSelected(true);
			}
			else
			{
				fcOption.setIsSelected(false);
			}
		}
		return "";
	}
}
