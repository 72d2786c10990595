/*
 * Models one checkbox that owns a bit mask (value) inside an account-control number. It tracks
 * whether those bits are set (checked) and whether the user cleared the box on purpose
 * (defaultValueUserInput). State is loaded from a layout table row, JSON, a CSV row, a bulk-layout
 * row or an AD value list, and written back to those stores or to the field's first FcAttributes
 * entry. Every test is (x & value) == value, and updates use | value or & ~value, so a multi-bit
 * mask counts as checked only when all its bits are present. An unchecked box counts as empty and
 * leaves the bits alone; an explicitly cleared one clears them.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class FcUACSingleCheckBox extends Component {
	
	/**
	 * Mask this checkbox owns. With the default 0, every test (x & 0) == 0 passes, so the box
	 * reads as checked against any number.
	 */
	private Long value = Long.valueOf(0);
	private boolean checked = false;
	/**
	 * Raised when the user cleared the box on purpose: by isUserChangedValue, a CSV remove part or
	 * a bulk row. It makes an unchecked box a value that clears the bit instead of an empty one.
	 */
	private boolean defaultValueUserInput = false ;
	/**
	 * Holds the whole number read from AD; only setADValue stores it, on the clone made in
	 * setValuesFromAD.
	 */
	private Long msDSSupportedEncryptionTypes = Long.valueOf(0);
	
	public void init(FcLayoutField fcLayoutField){
		
		this.init(fcLayoutField, new JSONObject());
	}
	
	public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject){
		try{
			Thread.dumpStack();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 *  {@inheritDoc} Expecting only one row in this component table.
	 */
	@Override
    public void init(DataObject dataObject, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject){
		// Base-class setup runs first; layoutDatatableName used below is inherited and is not set
		// in this class.
		super.init(fcLayoutField);
		// A non-empty JSON object takes priority over the data object, so client state overrides
		// stored state.
		if(fcComponentJsonObject.length() > 0){
			this.init(fcComponentJsonObject);
		}
		else if(dataObject != null){
			try{
				Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
				Row r = dataObject.getRow(layoutDatatableName, cri);
				if(r != null){
					// The casts require CHECKED to be a Boolean and VALUE a Long;
					// defaultValueUserInput is not kept in this table and keeps its current value.
					checked = (Boolean)r.get("CHECKED");
					value = (Long) r.get("VALUE");
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}else{
			try{
				Thread.dumpStack();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	public void init(JSONObject fcComponentJsonObject){
		try {
			// Both keys are required. Without "checked" nothing changes; without only "value",
			// checked is already updated when the exception stops the method.
			// defaultValueUserInput is optional.
			checked = (Boolean)fcComponentJsonObject.getBoolean("checked");
			value = (Long)fcComponentJsonObject.getLong("value");
			if(fcComponentJsonObject.has("defaultValueUserInput")){
				defaultValueUserInput = (Boolean)fcComponentJsonObject.getBoolean("defaultValueUserInput");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
    public JSONObject serializeToJSONObject(){
		// Writes the same three keys init(JSONObject) reads, so a round trip keeps the
		// explicit-uncheck flag that table rows drop.
		JSONObject fcUACSingleCheckBoxJsonObject = new JSONObject();
		
		try{
			fcUACSingleCheckBoxJsonObject.put("checked", checked);
			fcUACSingleCheckBoxJsonObject.put("value", value);
			fcUACSingleCheckBoxJsonObject.put("defaultValueUserInput", defaultValueUserInput);
		}catch(JSONException e){
			e.printStackTrace();
		}
		return fcUACSingleCheckBoxJsonObject;
	}

	  
    @Override
    public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException {
        // New component row keyed by the parent field row's LAYOUT_FIELD_ID; only CHECKED and
        // VALUE are persisted.
        Row r = new Row(layoutDatatableName);
        r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
        r.set("CHECKED", checked);
        r.set("VALUE", value);
        dataObj.addRow(r);
    }
	
    @Override
    public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj, Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb)  throws DataAccessException{        
        // Two-step lookup: the FcLayoutFields row found by FIELD_ID supplies the LAYOUT_FIELD_ID
        // that selects this component's row.
        Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), fcLayoutField.getFieldId(), 0);
        Row fieldsRow;
        try {
	        fieldsRow = dataObj.getRow("FcLayoutFields", cri);
	        if(fieldsRow == null){
	        	// A missing field row is reported in errorHandler under the field id, with
	        	// FIELD_UNAVAILABILITY as severity and message, and nothing is updated.
	        	JSONObject json = new JSONObject();
	        	json.put("SEVERITY","FIELD_UNAVAILABILITY");
	        	json.put("MESSAGE","FIELD_UNAVAILABILITY");
	        	errorHandler.put(fcLayoutField.getFieldId(), json);
	        	return false;
	        }
	        cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), (Long)fieldsRow.get("LAYOUT_FIELD_ID"), 0);
	        Row r = dataObj.getRow(layoutDatatableName, cri);
	        // No component row means nothing to update; unlike the case above, no error entry is
	        // recorded.
	        if(r == null){
	            return false;
	        }
	        r.set("CHECKED", checked);
	        r.set("VALUE", value);
	        dataObj.updateRow(r);
			return true;
        } catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only after an exception above was printed.
		return false;
       
    }
	
    /**
	 * @param toClientField - value from client
	 * @return - return true if checkBox's value changed.
	 */
	public boolean isUserChangedValue(FcLayoutField toClientField){
		// this holds what came back from the client and toClientC what was sent; the result is
		// true when their checked states differ.
		boolean returnValue = false;
		FcUACSingleCheckBox toClientC = (FcUACSingleCheckBox)toClientField.getIComponent();
		boolean toClientValue = toClientC.isChecked();
		boolean fromClientValue = this.isChecked();
		if( fromClientValue != toClientValue) returnValue = true;
		// Sent checked and returned unchecked means the user cleared the box, so the bit must be
		// cleared later rather than ignored. A change from unchecked to checked leaves the flag as
		// it was.
		if( toClientValue && !fromClientValue  )defaultValueUserInput = true;
		return returnValue;
	}
	
	/*
	 * This userDataField is user input field. So, this field may contain object type value.
	 * For apply template data over the user input data.
	 * */
	public void applyTemplate(FcLayoutField userDataField){
		Long componentId = userDataField.getComponentId();
		// Only a user field whose component id is 33 is read, and its component is cast to this
		// class.
		if(componentId.intValue() == 33){
			FcUACSingleCheckBox userC = (FcUACSingleCheckBox)userDataField.getIComponent();
			boolean userValue = userC.isChecked();
			logg.log(Level.INFO," Apply Template User field update over the template value "+userValue );
			// The user's state replaces the template's only when the user checked the box or
			// cleared it on purpose; an untouched unchecked box keeps the template value.
			if( userValue || userC.getIsDefaultUserInput() ){
				setChecked(userValue);	
			} 
		}
		return;
	}
	@Override
    /**
     * This function just going to modify the values of configured attributes.
     * @param fcLayoutField
     * @param isModification - false for object creation.
     */
    public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
         // No config properties are passed, so the CSV selection filter is skipped.
         setAttributesToAD(fcLayoutField, isModification, null);
    }

	public void setAttributesToAD(FcLayoutField fcLayoutField,boolean isModification, Properties configProps){
		try{
			ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
			// Only the first attribute is used; an empty list throws and is caught below.
			FcAttributes fcAttribute = fcAttributesList.get(0);
			
			//Unauthorized field without template data leaves the attribute value null.
			if(!fcLayoutField.getIsAuthorized() && !fcLayoutField.getIsTemplateData())
				fcAttribute.setAttributeValue(null);
			else{
				// The mask travels with the state, e.g. {"isChecked":true,"value":2}.
				JSONObject valueObj = new JSONObject();
				valueObj.put("isChecked",checked);
				valueObj.put("value", value);
				fcAttribute.setAttributeValue(valueObj);
			}
            if(configProps != null ){
            	String ldapName = fcAttribute.getAttribLdapName() ;
                // An attribute listed among csvLdapNames but absent from selectedLdapNames is
                // marked not to be updated in AD.
                ArrayList csvLdapNames = (ArrayList)configProps.get("csvLdapNames");
                ArrayList selectedLdapNames = (ArrayList)configProps.get("selectedLdapNames");
                if(csvLdapNames.contains(ldapName)){
                    if(!selectedLdapNames.contains(ldapName)){
                        dontUpdateAttributeInAD(fcAttribute);
                    }
                }
            }	
		}catch(Exception e){
			e.printStackTrace();
		}
	}
		
    public void setValueForBulkDisplay(FcLayoutField fcLayoutField,Properties prop){
    	ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);
        
        // Checked shows the mask as decimal text, e.g. mask 2 gives "2"; unchecked shows nothing.
        if(this.checked){
        	fcAttribute.setAttributeValue(this.value+"");
        }else{
            fcAttribute.setAttributeValue(null);
        }
    }
	
    public void setValueForBulkDisplay(FcLayoutField fcLayoutField,FcLayoutField userFcLayoutField,Properties prop){
    	ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);
        
        // ORs this mask, when checked, with the user's stored number. For example, mask 2 checked
        // and user "16" gives 18; a total of 0 is shown as null.
        Long uacValue = Long.valueOf("0");
        
        if(this.checked){
        	uacValue = uacValue | this.value;
        }
        
        if(userFcLayoutField != null){
            ArrayList<FcAttributes> userFcAttributesList = userFcLayoutField.getFcAttributeList();
            FcAttributes userFcAttribute = userFcAttributesList.get(0);
            // The user attribute is cast to String and parsed, so it must be a decimal number or
            // null.
            String uacString = (String) userFcAttribute.getAttribValue();
            
            if(uacString != null){
            	uacValue = uacValue | Long.valueOf(uacString);
            }
        }
                
        if(uacValue.equals(Long.valueOf("0"))){
        	fcAttribute.setAttributeValue(null);
        }else{
        	fcAttribute.setAttributeValue(uacValue.toString());
        }
    }

	@Override
	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector,
			ArrayList filledheaders, Properties prop) throws Exception{
				boolean isFilled = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField
				.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		String ldapName = fcAttr.getAttribLdapName();
		// Every header matching the LDAP name, ignoring case, is applied, so a duplicate column is
		// applied again and the last one wins.
		for (int i = 0; i < headerVector.size(); i++) {
			String headerLdapName = headerVector.get(i).toString();
			if (ldapName.equalsIgnoreCase(headerLdapName)) {
				// This local value hides the field; the mask is read as this.value below.
				String value = valueVector.get(i).toString();
				if (value == null || value.trim().equals("") ) {
					continue;
				}
				boolean splitInput = false;
				// Text with a semicolon is read as set;remove. split drops trailing empty parts,
				// so "2;" has one part and is read as a plain number, while ";16" gives an empty
				// set part and remove 16.
				String[] UACSplit = value.toString().split(";"); 
				if(UACSplit.length > 1){
					splitInput = true;
				}
				try{
					if(!splitInput){
						// Checked when every mask bit is present. With mask 2, 514 & 2 = 2 is
						// checked, and 512 & 2 = 0 is unchecked.
						if( (Long.valueOf(UACSplit[0]) & this.value ) == this.value ){
			                checked = true;
			            }else{
			            	checked = false;
			            }
					}else{
						Long uacSetValue = 0L;
						Long uacRemoveValue = 0L;
						if(UACSplit[0].length() > 0){ 
							uacSetValue = Long.valueOf(UACSplit[0]);
						}
						
						if(UACSplit[1].length() > 0){
							uacRemoveValue = Long.valueOf(UACSplit[1]);
						}
						
						// Set wins over remove: with mask 2, "2;2" checks the box. A matching
						// remove part unchecks it and raises the explicit-uncheck flag; if neither
						// part matches, the previous state stays.
						if(uacSetValue.compareTo(Long.valueOf(0)) > 0 && (uacSetValue & this.value) == this.value ){
							checked = true;
						}else if(uacRemoveValue.compareTo(Long.valueOf(0)) > 0 && (uacRemoveValue & this.value) == this.value ){
							defaultValueUserInput = true;
							checked = false;
						}
					}
				}catch(Exception e){
					// A parse failure is only printed; the header still counts as filled below.
					System.out.println("error in reading userAccountControl value--"+ value);
				}
				filledheaders.add(headerLdapName);
				isFilled = true;
			}
		}
		return isFilled;
	}
	
	/*
	 * This value inserts into bulk layout table.
	 * */
	@Override
    public void addRowForBulkMgmt(FcLayoutField fcLayoutField,DataObject dataObj,Long objectIndexId,
    		Integer objectIndexType, Long templateCategoryId) throws DataAccessException {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		// Custom fields, and boxes neither checked nor cleared on purpose, leave the bulk row
		// untouched.
		if(fcLayoutField.getIsCustomField() || this.hasEmptyValue()){
			return;
		}
		
		String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
		if(bulkLayoutTableName == null || bulkLayoutTableName.equals("")){
			return;
		}
		
		// Reuses the row for this object index or adds a new one, so several checkboxes build up
		// one ACCOUNT_STATUS.
		Row r = FcLayoutUtil.getObjectIndexRow(dataObj,bulkLayoutTableName,objectIndexId,objectIndexType);
		if(r == null){
			r = new Row(bulkLayoutTableName);
			r.set("OBJECT_INDEX_ID", objectIndexId);
			r.set("OBJECT_INDEX_TYPE", objectIndexType);
			dataObj.addRow(r);
		}
		
		// ACCOUNT_STATUS is kept as text and NON_UAC_VALUE as a Long; an empty status starts from
		// 512.
		String uacValue =  r.get("ACCOUNT_STATUS") == null ? "":(String)r.get("ACCOUNT_STATUS");
		if( uacValue == null || uacValue.equals("") ){
			uacValue = "512";
		}
		
		Long uacLongVal = Long.valueOf(uacValue);
		Long nonUACVal = (Long)r.get("NON_UAC_VALUE");
		if( nonUACVal == null ){ 
			nonUACVal = 0L;
		}
		
		// Checked sets the bits in ACCOUNT_STATUS and clears them from NON_UAC_VALUE; a deliberate
		// clear does the reverse. With status 512 and mask 2, checked gives "514", while cleared
		// keeps 512 and adds 2 to NON_UAC_VALUE.
		if( this.checked ){
			uacLongVal = uacLongVal | this.value;
			nonUACVal = nonUACVal & ~this.value;
		}else if(this.defaultValueUserInput) {
			nonUACVal = nonUACVal | this.value;
			uacLongVal = uacLongVal & ~this.value;
		}
		r.set("ACCOUNT_STATUS", uacLongVal.toString());
		r.set("NON_UAC_VALUE", nonUACVal);
		
		dataObj.updateRow(r);
    }

	@Override
	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField,
			DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException {
		boolean hasValue = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
		
		if(bulkLayoutTableName == null || bulkLayoutTableName.equals("")){
			return hasValue;
		}
		
		// Only the first row of the bulk table is read, so the data object is expected to hold one
		// object's row.
		if(dataObj.isEmpty() || !dataObj.containsTable(bulkLayoutTableName)){
			return hasValue;
		}
		
		Row r = dataObj.getFirstRow(bulkLayoutTableName);
		if(r != null){
			Integer objectIndexType = (Integer)r.get("OBJECT_INDEX_TYPE");
			// hasValue reports only whether a status was stored; without one, the box is still
			// tested against 512.
			if(r.get("ACCOUNT_STATUS")!= null){
				hasValue = true;
			}
			Long nonUACVal = (Long)r.get("NON_UAC_VALUE");
			if( nonUACVal == null ){ 
				nonUACVal = 0L;
			}
			
			String uacValue =  r.get("ACCOUNT_STATUS") == null ? "512":(String)r.get("ACCOUNT_STATUS");
			if( (Long.valueOf(uacValue) & this.value) == this.value ){
				checked = true;
			}else{
				checked = false;
				// && binds tighter than ||, so the flag is raised for a user-data row whose
				// NON_UAC_VALUE holds the mask, or for any result-data row.
				if((nonUACVal & this.value) == this.value && objectIndexType.equals(FcExecuteActionConstants.userDataId) ||
						(objectIndexType.equals(FcExecuteActionConstants.resultDataId))){
					defaultValueUserInput = true;
				}
			}
		}
		return hasValue;
	}
	
	/**
	 * @return true if this component does not contain valid values to create object in Active Directory.
	 * Default value for UAC field is Long.valueOf("512").
	 */
	public boolean hasEmptyValue(){
		
		// An explicit uncheck counts as a value because it must clear the bit.
		if( this.checked == false && defaultValueUserInput == false ){
			return true;
		}
		return false;
	}
	
	public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList,
			Properties prop,boolean showADValue){
		
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);
	    
        String ldapName = fcAttribute.getAttribLdapName();
        // valuesList maps LDAP names to lists of strings; only the first entry is parsed as a
        // decimal Long.
        ArrayList valueList = (ArrayList)valuesList.get(ldapName);
        if(valueList != null){
            String adValue = (String)valueList.get(0);
            boolean isCheckedInAD = false;
            if((Long.valueOf(adValue) & this.value ) == this.value ){
            	isCheckedInAD = true;
            }
            // The AD view is a clone holding the full AD number and its own checked state, stored
            // in adDataContainer under the field id; this field's state is left for the form.
            FcLayoutField adField = fcLayoutField.clone();
            ((FcUACSingleCheckBox)adField.getIComponent()).setADValue(Long.valueOf(adValue));
            ((FcUACSingleCheckBox)adField.getIComponent()).setChecked(isCheckedInAD);
            adDataContainer.put(adField.getFieldId(), adField);
            // With showADValue, a bit set in AD turns this box on; it never turns a checked box
            // off.
            if(showADValue && !this.checked && isCheckedInAD){
                this.setChecked(true);
            }
        }
	}  
	
	public void fillMgmtRuleValue(JSONObject valueObj){
	
	}
	
	public boolean isConditionSatisfied(JSONObject valueObj,int matchCriteriaId){
		return false;
	}
	
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb,boolean canAddHelpTxt){
		// Checked shows the text under the .true key; unchecked falls back to the default text
		// under .false.
		if(this.checked)
			return rb.getString("admp.mgmt.fc_layout.component_text.true");
		else 
			return getRuleFieldListDefaultDisplayValue(rb,canAddHelpTxt);
	}
	
	public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb,boolean canAddHelpTxt){
		return rb.getString("admp.mgmt.fc_layout.component_text.false");
	}
	
	
	public void setChecked(boolean userValue){
		this.checked = userValue;
	}
	
	public void setValue(Long userValue){
		this.value = userValue;
	}
	
	public boolean isChecked(){
		return this.checked;
	}
	
	public Long getValue(){
		return this.value;
	}
	
	public void setADValue(Long adValue){
		this.msDSSupportedEncryptionTypes = adValue;
	}
	
	public Long getADValue(){
		return this.msDSSupportedEncryptionTypes;
	}
	
	public boolean getIsDefaultUserInput(){
		return this.defaultValueUserInput;
	}
}
