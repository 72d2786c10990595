/*
 * Holds one naming-format field of a layout. Its state is the chosen format id plus the user's
 * formatted text, and it carries that state between layout data rows, client JSON, bulk and CSV
 * tables, AD attribute values and management rules. An init overload fills the instance first:
 * from JSON when that is non-empty, otherwise from the layout data row and the FormatUtil or
 * AdvancedFormatUtil lookups. The AD, bulk, display and rule methods then read formattedValue and
 * formatId. The static formatIdVsName and formatIdVsValue tables are shared by all instances and
 * must be set before fillMgmtRuleValue can turn a format id into a name and value.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.formats.AdvancedFormatUtil;
import com.adventnet.sym.adsm.common.server.formats.FormatUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;

import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcNamingFormat extends Component {

	/**
	 * A value of -1 means no format is selected; this is what addRow and updateRow write to
	 * FORMAT_ID until an init or setter assigns a real id.
	 */
	private Long formatId = -1l;
	/**
	 * The literal text of the field. hasEmptyValue and most branches compare it with "", so blank
	 * input must be normalized to "" by setFormattedValue.
	 */
	private String formattedValue = ""; 
	private String formatDisplayName = "";
	private String formatValue = "";
	private Integer restrictedLength = -1;
	private Integer formateCase = 0;
	private boolean removeSpace = false;
	private boolean removeUmaluts = false;
	private boolean trimSpacesDots = false;
	/**
	 * Set when the user clears a value the client had shown. It lets addRowForBulkMgmt store an
	 * empty string instead of skipping the field, and it is round-tripped through the JSON form.
	 */
	protected boolean defaultValueUserInput = false; 
	/**
	 * Stays true until fillMgmtRuleValue handles a non-ruling field. Once false,
	 * getRuleFieldListDisplayValue shows the braced format name instead of the text.
	 */
	private boolean isConditionField = true;
	public static ArrayList<Hashtable> formatNames;
	public static ArrayList<Hashtable> formatValues;
	/**
	 * Looked up by format id in fillMgmtRuleValue, which tolerates either table being null.
	 */
	public static Hashtable<Long, String> formatIdVsName;
	public static Hashtable<Long, String> formatIdVsValue;

    public static void setFormatIdVsName(Hashtable<Long, String> formatIdVsName) {
		FcNamingFormat.formatIdVsName = formatIdVsName;
	}

	public static void setFormatIdVsValue(Hashtable<Long, String> formatIdVsValue) {
		FcNamingFormat.formatIdVsValue = formatIdVsValue;
	}
	public static void setFormatNames(ArrayList<Hashtable> formatNamess) {
		FcNamingFormat.formatNames = formatNamess;
	}
	public static void setFormatValues(ArrayList<Hashtable> formatValuess) {
		FcNamingFormat.formatValues = formatValuess;
	}


	/**
	 * Links the field's LAYOUT_FIELD_ID to the current formatId in the component's own data table,
	 * so it must run after formatId is set or it stores -1.
	 */
	@Override
	public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException{
	    Row r = new Row(layoutDatatableName);
	    r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
	    r.set("FORMAT_ID",formatId);
	    dataObj.addRow(r);
	}

	/**
	 * Finds the data row in two steps: the FcLayoutFields row by FIELD_ID gives LAYOUT_FIELD_ID,
	 * which then finds this component's row. A missing field row adds a FIELD_UNAVAILABILITY entry
	 * to errorHandler under the field id. A missing data row returns false with no error entry,
	 * and any exception is printed and also returns false.
	 */
	@Override
	public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj, Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb) throws DataAccessException{
		Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), fcLayoutField.getFieldId(), 0);
		Row fieldsRow;
		try {
			fieldsRow = dataObj.getRow("FcLayoutFields", cri);
			if(fieldsRow == null){
				JSONObject json = new JSONObject();
				json.put("SEVERITY", "FIELD_UNAVAILABILITY");
				json.put("MESSAGE", "FIELD_UNAVAILABILITY");
				errorHandler.put(fcLayoutField.getFieldId(), json);
				return false;
			}
			cri = new Criteria(Column.getColumn(this.layoutDatatableName, "LAYOUT_FIELD_ID"), (Long)fieldsRow.get("LAYOUT_FIELD_ID"), 0);
			Row r = dataObj.getRow(layoutDatatableName, cri);
			if (r == null){
				return false;
			}
			r.set("FORMAT_ID",formatId);
			dataObj.updateRow(r);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Copies only from a component of the same kind. The text is always copied, but the format id
	 * only when bulk modification is 2, the same mode in which setAttributesToAD sends the id
	 * instead of the text.
	 */
	@Override
	public void applyTemplate(FcLayoutField userDataField) {
		Long componentId = userDataField.getComponentId();
		// 9 is the naming format component
		if(componentId.intValue() == 9) {
			FcNamingFormat fcNamingFormat = (FcNamingFormat)(userDataField.getIComponent());
			this.setFormattedValue(fcNamingFormat.getFormattedValue());
			if(userDataField.getIsEnabledForBulkModification() == 2){
				this.setFormatId(fcNamingFormat.getFormatId());
			}
		}
	}
	
	@Override
	public void init(FcLayoutField fcLayoutField){
		this.init(fcLayoutField, new JSONObject());
	}
	
	@Override
	public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject){
		try{
			Thread.dumpStack();
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Precedence is a non-empty JSON object first, then the data object's row for this layout
	 * field.
	 */
	@Override
	public void init(DataObject dataObject, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject){
		try {
			super.init(fcLayoutField);
			if(fcComponentJsonObject.length() > 0){
				this.init(fcComponentJsonObject);
			}else if(dataObject != null){
				Criteria criteria = new Criteria(Column.getColumn(this.layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(),0);
				Row row = dataObject.getRow(layoutDatatableName, criteria);
				Long formatId = -1l; 
				if (row != null){
					formatId = (Long) row.get("FORMAT_ID");
					if(formatId != null && !formatId.equals(-1l))
					{
						// FormatUtil is tried first. A hit copies the full format definition and
						// clears the text, so the format rather than any typed value drives the
						// field.
						Row r = FormatUtil.getFormatRow(formatId);
						if (r != null)
						{
							this.formatDisplayName = (String) r.get("FORMAT_DISPLAY_NAME");
							this.formateCase = (Integer) r.get("FORMAT_CASE");
							this.formatId = (Long) r.get("FORMAT_ID");
							this.formatValue = (String) r.get("FORMAT_VALUE");
							this.removeSpace = (Boolean)r.get("REMOVE_SPACE");
							this.removeUmaluts = (Boolean)r.get("REMOVE_UMLAUTS");
							this.trimSpacesDots = (Boolean)r.get("TRIM_SPACES_DOTS");
							this.formattedValue = "";
						}
						else
						{ 
							 // The AdvancedFormatUtil fallback keeps only the id, and only when
							 // that row exists; the display name and value are blanked because no
							 // definition is copied here.
							 r = AdvancedFormatUtil.getFormatRow(formatId);
							if (r!=null)
								this.formatId = (Long) r.get("FORMAT_ID");
							else
								this.formatId = -1L;
							this.formatDisplayName = "";
							this.formatValue = "";
							this.formattedValue = "";
						}
					}
				} 
				// Covers a missing row, a null FORMAT_ID and -1 alike by resetting every field to
				// the no-format state.
				if(row == null || formatId == null || formatId.equals(-1l))
				{
					this.formatDisplayName = "";
					this.formatId = -1l;
					this.formatValue = "";
					this.formattedValue = "";
				}
			}else{
				try {
					Thread.dumpStack();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * org.json's get and getString throw when a key is absent, and fields are assigned in order. A
	 * missing key therefore stops at that point and leaves the later fields at their earlier
	 * values.
	 */
	@Override
	public void init(JSONObject fcComponentJsonObject) {
		try {
			this.formatId = (fcComponentJsonObject.get("formatId") != null) ?  fcComponentJsonObject.getLong("formatId") : -1L;
			this.setFormattedValue(fcComponentJsonObject.getString("formattedValue"));
			this.formatValue = fcComponentJsonObject.getString("formatValue");
			this.formatDisplayName = fcComponentJsonObject.getString("formatDisplayName");
			if(fcComponentJsonObject.has("defaultValueUserInput"))
			{
				this.defaultValueUserInput = fcComponentJsonObject.getBoolean("defaultValueUserInput");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Compares the submitted text with the text sent to the client exactly, so a case-only edit
	 * counts as a change. As a side effect it records a clearing. For example, if the client had
	 * "ab" and the submission is "", it returns true and sets defaultValueUserInput.
	 */
	@Override
	public boolean isUserChangedValue(FcLayoutField toClientField) {
		boolean returnValue = false;
		FcNamingFormat toClientC = (FcNamingFormat) toClientField.getIComponent(); 
		String toClientValue = toClientC.getFormattedValue();
		String fromClientValue =  this.getFormattedValue();
		
		
		if(!fromClientValue.equals(toClientValue)){
			returnValue = true;
		}
		if(!toClientValue.equalsIgnoreCase("") && fromClientValue.equalsIgnoreCase("")){
			defaultValueUserInput = true;
		}
		
		return returnValue;
	}

	/**
	 * Emits exactly the keys init(JSONObject) reads back, so the two must change together.
	 */
	@Override
	public JSONObject serializeToJSONObject() {
		JSONObject fcNamingFormatJsonObject = new JSONObject();
		
		try {
			fcNamingFormatJsonObject.put("formatId", this.formatId);
			fcNamingFormatJsonObject.put("formatDisplayName", this.formatDisplayName);
			fcNamingFormatJsonObject.put("formattedValue", this.formattedValue);
			fcNamingFormatJsonObject.put("formatValue", this.formatValue);
			fcNamingFormatJsonObject.put("defaultValueUserInput", this.defaultValueUserInput);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fcNamingFormatJsonObject;
	}
	
	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
		this.setAttributesToAD(fcLayoutField, isModification, null);
	}
	
	/**
	 * Chooses the first attribute's value. On creation, an empty value sends null. Bulk mode 1
	 * sends null, mode 2 sends the format id as text (formatId 12 gives "12"), and otherwise the
	 * formatted text is sent.
	 */
	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification, Properties configProps)
	{
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		if(!isModification && this.hasEmptyValue()) {
            fcAttribute.setAttributeValue(null);
        } else if (fcLayoutField.getIsEnabledForBulkModification() == 1) {
        	fcAttribute.setAttributeValue(null);
        } else if (fcLayoutField.getIsEnabledForBulkModification() == 2) {
            fcAttribute.setAttributeValue(Long.toString(this.getFormatId().longValue()));
        } else {
        	fcAttribute.setAttributeValue(this.getFormattedValue());
        }
		
		// Applies only to attributes that come from CSV columns. An unselected column is kept out
		// of the AD update. A selected but empty one is also kept out unless clearIfEmpty is set,
		// taken from the field or overridden by the config.
		if(configProps != null)
		{
			String ldapName = fcAttribute.getAttribLdapName();
			// When configProps is given, it must hold both name lists and overrideTemplateConfig,
			// or the casts and contains calls fail.
			ArrayList csvLdapNames = (ArrayList)configProps.get("csvLdapNames");
			ArrayList selectedLdapNames = (ArrayList)configProps.get("selectedLdapNames");
			
			if(csvLdapNames.contains(ldapName)){
				if(!selectedLdapNames.contains(ldapName)) {
					dontUpdateAttributeInAD(fcAttribute);
				}	
				else {
					boolean clearIfEmpty = fcLayoutField.getIsClearInADIfEmpty();
					boolean overrideTemplateConfig = (Boolean)configProps.get("overrideTemplateConfig");
					if(overrideTemplateConfig)
						clearIfEmpty = (Boolean)configProps.get("clearIfEmpty");
					if(this.hasEmptyValue() && !clearIfEmpty)
						dontUpdateAttributeInAD(fcAttribute);	
				}
			}			
		}
	}

	@Override
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop, FcFormDataContainer resultDataContainer)
	{		
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		// These fields are only filled when their related checkbox field is checked
		if(fcLayoutField.getFieldId().equals(2089L) || fcLayoutField.getFieldId().equals(4148L)) {
			// Field 2089 reads the checkbox of field 2077, and field 4148 reads field 4110 from
			// the same result container.
			FcLayoutField enableRemoteMbxField = fcLayoutField.getFieldId().equals(Long.valueOf(2089L))?resultDataContainer.get(Long.valueOf(2077L)):resultDataContainer.get(Long.valueOf(4110L));
			boolean isValueFilled = false;
			if(enableRemoteMbxField != null){
				FcSingleCheckBox enableRemoteMbxComponent = (FcSingleCheckBox)enableRemoteMbxField.getIComponent();
				if(enableRemoteMbxComponent.isChecked()) {
					fcAttribute.setAttributeValue(this.getFormattedValue());
					isValueFilled = true;
				}
			}
			// A missing checkbox field is treated the same as an unchecked one.
			if(!isValueFilled) {
				fcAttribute.setAttributeValue(null);
			}
		}else {
			// An empty value is still shown when the attribute is a CSV column on a visible,
			// editable field; otherwise the empty value becomes null.
			boolean showInUI = false;
			if(prop.get("csvLdapNames")!=null){
				ArrayList csvLdapNames = (ArrayList)prop.get("csvLdapNames");
				if(csvLdapNames.contains(fcAttribute.getAttribLdapName()) && !fcLayoutField.getIsHidden() && !fcLayoutField.getIsReadOnly())
					showInUI = true;
			}
			if(this.hasEmptyValue() && !showInUI)
				fcAttribute.setAttributeValue(null);	
			else {
				fcAttribute.setAttributeValue(this.getFormattedValue());
			}
		}
	}

	/**
	 * headerVector and valueVector are parallel by index, and headers match the attribute's LDAP
	 * name case-insensitively.
	 */
	@Override
	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop) throws Exception{
		boolean isFilled = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		String ldapName = fcAttribute.getAttribLdapName();
		boolean isModification = prop.get("isModification")!= null ? (Boolean)prop.get("isModification"): false;
		for(int i=0; i<headerVector.size(); i++){
			String headerLdapName = headerVector.get(i).toString();
			String value = valueVector.get(i).toString();
			if(ldapName.equalsIgnoreCase(headerLdapName))
			{
				// A blank cell fills nothing on creation. During modification it counts as filled
				// without changing the text, so the existing value stays. The header is recorded
				// as consumed in both cases.
				if(value != null && (!value.trim().equals("")))
				{
					this.setFormattedValue(value);
					isFilled = true;
				}else if(isModification)
				{
					isFilled = true;
				}
				filledheaders.add(headerLdapName);
			}
		}	
		return isFilled;
	}

	@Override
	public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException{
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
	    // Standard fields go into the bulk layout table, and custom fields go through
	    // addCustomAttribRow.
	    if(!fcLayoutField.getIsCustomField()){
	    	
	    	// Writes when there is text, or when the text is empty but the user explicitly cleared
	    	// it; otherwise the table is left untouched.
	    	if(this.formattedValue != null && (!this.formattedValue.equals("") || (this.formattedValue.equals("") && defaultValueUserInput)))
	    	{
	    	
		       String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
	 	       if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("")){
	 	    	   
	 	          // Reuses the row for this object index id and type, creating and adding it on
	 	          // first use so one row collects all fields of the object.
	 	          Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
	 	          if(row == null){
	 	        	  row = new Row(bulkLayoutTableName);
	 	        	  row.set("OBJECT_INDEX_ID", objectIndexId);
	 	        	  row.set("OBJECT_INDEX_TYPE", objectIndexType);
			          dataObj.addRow(row);
	 	          }
	 	          
		    	  // An empty value is stored as "". Otherwise the attribute's current value is
		    	  // stored rather than formattedValue, so whatever was set on fcAttr earlier is
		    	  // what persists.
		    	  if(this.formattedValue.equals(""))
		    		  row.set(fcAttr.getAttribColumnName(),"");
		    	  else
		    		  row.set(fcAttr.getAttribColumnName(),fcAttr.getAttribValue());
		    	  
	 	          dataObj.updateRow(row);
	 	          
	 	       }
	    	}

	    } else if (this.formattedValue != null && !this.formattedValue.equals("")){

	    	// Custom fields are written only when non-empty; a cleared custom value adds nothing.
	    	FcLayoutUtil.addCustomAttribRow(dataObj, templateCategoryId,fcAttr.getAttribLdapName(), this.formattedValue, objectIndexId, objectIndexType);
	    }
	}

	/**
	 * Reads only the first row of the bulk table. hasValue is true when the column is non-null, or
	 * when the attribute is a CSV column even with a null cell. The text is set either way, with
	 * null becoming "".
	 */
	@Override
	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException
	{
		boolean hasValue = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
		if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("") )
		{
			if(!dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName))
			{
				Row row = dataObj.getFirstRow(bulkLayoutTableName);
				if(row != null)
				{ 
					if(row.get(fcAttr.getAttribColumnName()) != null) {
						hasValue = true;
					}else if(prop.get("csvLdapNames") != null)
					{
						ArrayList csvLdapNames = (ArrayList)prop.get("csvLdapNames");
						if(csvLdapNames.contains(fcAttr.getAttribLdapName())) {
							hasValue = true;
						}
					}
					this.setFormattedValue(row.get(fcAttr.getAttribColumnName()) == null ? "" : (String)row.get(fcAttr.getAttribColumnName()));
				}
			}
		}
		return hasValue;	
	}

	/**
	 * Assigns directly, skipping the blank-to-"" normalization in setFormattedValue, so
	 * whitespace-only text is kept as is.
	 */
	@Override
	public void fillCustomValue(FcLayoutField fcLayoutField, String ldapName, String value) throws DataAccessException
	{
		this.formattedValue = value;
	}

	/**
	 * An exact "" test: text with only spaces counts as empty only if it passed through
	 * setFormattedValue.
	 */
	@Override
	public boolean hasEmptyValue() {
		if(formattedValue.equals(""))
			return true;
		return false;
	}

	@Override
	public Object getValueForValidation() {
		return formattedValue;
	}

	/**
	 * Stores a clone carrying the first AD value in adDataContainer under the field id, so the AD
	 * and template values can be compared. Later values in a multi-valued list are ignored.
	 */
	@Override
	public void setValuesFromAD( 
			FcLayoutField fcLayoutField,
			FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
    	FcAttributes fcAttribute = fcAttributesList.get(0);
    	String ldapName = fcAttribute.getAttribLdapName();
		ArrayList valueList = (ArrayList)valuesList.get(ldapName);
		String templateValue = this.getFormattedValue();
		    	
		if(valueList != null)
    	{
			String adValue = (String)valueList.get(0);
			FcLayoutField adField = fcLayoutField.clone();
			((FcNamingFormat)(adField.getIComponent())).setFormattedValue(adValue);
			adDataContainer.put(adField.getFieldId(), adField);
			// The template's own text is replaced only when showADValue is set and the template
			// text is null or empty.
			if(showADValue && (templateValue == null || templateValue.equals("")))
	    		this.setFormattedValue(adValue);
	    }
	}
	
	@Override
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt)
    {
		return getRuleFieldListDisplayValue(null, rb, canAddHelpTxt);
    }	
	
	/**
	 * Bulk-modification fields with no text show the localized format name. Condition fields show
	 * the text, and non-condition fields set by fillMgmtRuleValue show the braced format name.
	 * Output is HTML-escaped, and emptiness falls back to the default message.
	 */
	@Override
	public String getRuleFieldListDisplayValue(FcLayoutField fcLayoutField, AdventNetResourceBundle rb, boolean canAddHelpTxt) 
	{
		if(fcLayoutField != null && fcLayoutField.getIsEnabledForBulkModification() != 0) {
			if((formattedValue.isEmpty()) && this.getFormatDisplayName() != null && !this.getFormatDisplayName().isEmpty()){
				String displayValue = this.getFormatDisplayName();
				// The display name is used as a resource key here, so it must exist in the bundle.
				return EscapeUtil.escSplCharsAsHTML(rb.getString(displayValue));
			}
			if(this.formattedValue.equals(""))
			{
				return this.getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
			}
			return EscapeUtil.escSplCharsAsHTML(this.formattedValue);
		}
		if(isConditionField)
		{
			if(this.formattedValue.equals(""))
			{
				return this.getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
			}
			return EscapeUtil.escSplCharsAsHTML(this.formattedValue);
		}
	
		if(this.formatDisplayName.equals(""))
		{
			return this.getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
		}
		
		return EscapeUtil.escSplCharsAsHTML(this.formatDisplayName);
	}
	
	@Override
	public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) 
	{
		// The help text is appended after three spaces only when canAddHelpTxt is set.
		String returnValue = rb.getString("admp.mgmt.fc_layout.component_text.no_value_specified"); 
		if(canAddHelpTxt) {
			returnValue += "   " + rb.getString("admp.mgmt.fc_layout.component_text.this_will_make_attribute_empty_in_ad");
		}
		return returnValue;
	}

	/**
	 * Whitespace-only text becomes "", while other text is kept untrimmed: "  " gives "" but " a "
	 * stays " a ". A null argument throws on trim.
	 */
	public void setFormattedValue(String formattedValue) {
		if(formattedValue.trim().length() == 0)
			formattedValue = "";
		this.formattedValue = formattedValue;
	}

	public String getFormattedValue() {
		return formattedValue;
	}
    public String getFormatDisplayName() {
		return formatDisplayName;
	}

	public void setFormatDisplayName(String formatDisplayName) {
		this.formatDisplayName = formatDisplayName;
	}

	
	public void setFormatId(Long userValue) {
		this.formatId = userValue;
	}
	
	public Long getFormatId() {
		return this.formatId;
	}
	public String getFormatValue() {
		return formatValue;
	}

	public void setFormatValue(String formatValue) {
		this.formatValue = formatValue;
	}
	
	/**
	 * Reads only the first entry of fieldValues and ignores multiple inputs. For a ruling field
	 * the input is the text. Otherwise the input is a format id whose value and name come from the
	 * static tables.
	 */
	@Override
	public void fillMgmtRuleValue(JSONObject valueObj)
	{
		try {
			if(valueObj.has("fieldValues"))
			{
				JSONArray valueArray = valueObj.getJSONArray("fieldValues");
				boolean isRulingField = true;
				if(valueObj.has("isRulingField"))
				{
					isRulingField = valueObj.getBoolean("isRulingField");
				}
				JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
				AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
				if(!admpInput.getIsMultiple())
				{
					if(isRulingField)
					{
						formattedValue= admpInput.getValue();
					}
					else
					
					{	
						this.isConditionField = false;
						String formatIdStr = admpInput.getValue();
						String format = "";
						String formatDisplayName = "";
						Long formatId = null;
						try{
							formatId = Long.parseLong(formatIdStr);
							if(formatIdVsValue!=null && formatIdVsValue.get(formatId) != null) {
								format = formatIdVsValue.get(formatId).toString();
							}
							if(formatIdVsName!=null && formatIdVsName.get(formatId) != null) {
								formatDisplayName = formatIdVsName.get(formatId).toString();							
								}
							// A real id gets its name in braces: id 12 named N gives "{N}". An id
							// of -1 clears the text instead.
							if(formatId!=-1) {
								formatDisplayName="{"+formatDisplayName+"}";
							}
							else
							{	
								this.setFormattedValue("");
							}
							this.setFormatId(formatId);
							this.setFormatValue(format);
							this.setFormatDisplayName(formatDisplayName);
						}
						 catch(NumberFormatException e){
							this.setFormatId(-1L);
							this.setFormattedValue(formatIdStr);
							
						}
					}			
				}
			}
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}
	
	/**
	 * Tests the current text against the first input value. It returns false when fieldValues is
	 * missing, the input is multiple, or an exception is raised.
	 */
	@Override
	public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId)
	{
		try
		{
			if(!valueObj.has("fieldValues")){
				return false;
			}
			JSONArray valueArray = valueObj.getJSONArray("fieldValues");
			JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
			AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
			if(admpInput.getIsMultiple())
				return false;
			String dbValue = admpInput.getValue();
			// IS is a case-insensitive equality. Criteria 2 and 8 require non-blank text that
			// contains the value, 3 requires non-blank text not equal to it, 4 requires blank
			// text, 5 non-blank text, 6 and 7 a prefix or suffix match, and 9 non-blank text not
			// containing it. All comparisons ignore case, and any other id gives false.
			if(matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS) {
				if(formattedValue.equalsIgnoreCase(dbValue))
					return true;
			} else if (matchCriteriaId == 2) {
				if(!formattedValue.trim().isEmpty() && formattedValue.toLowerCase().contains(dbValue.toLowerCase()))
					return true;
			} else if (matchCriteriaId == 3) {
				if(!formattedValue.trim().isEmpty() && !formattedValue.equalsIgnoreCase(dbValue))
					return true;
			} else if (matchCriteriaId == 4) {
				if(formattedValue.trim().isEmpty())
					return true;
			} else if (matchCriteriaId == 5) {
				if(!formattedValue.trim().isEmpty())
					return true;
			} else if (matchCriteriaId == 6) {
				if(formattedValue.toLowerCase().startsWith(dbValue.toLowerCase()))
					return true;
			} else if (matchCriteriaId == 7) {
				if(formattedValue.toLowerCase().endsWith(dbValue.toLowerCase()))
					return true;
			} else if (matchCriteriaId == 8) {
				if(!formattedValue.trim().isEmpty() && formattedValue.toLowerCase().contains(dbValue.toLowerCase()))
					return true;
			} else if (matchCriteriaId == 9) {
				if(!formattedValue.trim().isEmpty() && !formattedValue.toLowerCase().contains(dbValue.toLowerCase()))
					return true;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Builds a single-valued fieldValues entry from one CSV cell.
	 */
	public static JSONObject fillRuleValuesFormCSV(JSONObject fieldDetailJsonObj, String inputValue, Properties supportedProps) throws Exception
	{
		JSONObject fieldValuesObj = new JSONObject();
		Boolean isRulingField = fieldDetailJsonObj.getBoolean("isRulingField");
		int lineNo = (Integer) supportedProps.get("lineNo");
		Hashtable<String, Long> formatValueVsId = (Hashtable<String, Long>) supportedProps.get("formatValueVsId");
		AdventNetResourceBundle rb = (AdventNetResourceBundle) supportedProps.get("rb");
		// For a non-ruling field the cell is a braced format value: "{ Abc }" strips to "abc" and
		// is mapped to its id through formatValueVsId. An unknown value throws a localized error
		// naming the line, and a blank cell stores "-1".
		if(!isRulingField)
		{
			String val = inputValue.trim();
			if(!val.trim().equalsIgnoreCase(""))
			{
				// Strip the surrounding braces of the format value
				val = val.substring(1, val.length() - 1).trim().toLowerCase();
				if(!formatValueVsId.containsKey(val)){
					throw new Exception(MessageFormat.format(rb.getString("admp.mgmt.mgmt_rule_error.notSupportedFormat"), lineNo));
				}
				fieldValuesObj.put("value", formatValueVsId.get(val));
			}
			else
			{
				fieldValuesObj.put("value", "-1");
			}
		}
		else
		{
			fieldValuesObj.put("value", inputValue);
		}
		fieldValuesObj.put("isMultiple", "false");
		fieldValuesObj.put("name", "");
		fieldValuesObj.put("multipleInput",new JSONArray());
		return fieldValuesObj;
	}
	
	/**
	 * Inverse of fillRuleValuesFormCSV. For a non-condition field the stored id is turned back
	 * into its braced format value, and "-1" exports as "".
	 */
	public static Properties getValueForExport(JSONArray fieldValues, Properties supportedProps) 
	{
		Properties fieldProp = new Properties();
		JSONObject fieldValueJson = (JSONObject) fieldValues.get(0);
		Hashtable<Long, String> formatIdVsValue = (Hashtable<Long, String>) supportedProps.get("formatIdVsValue");
		Boolean isCondition = (Boolean) supportedProps.get("isCondition");
		if(!isCondition)
		{
			String value = "";
			// The stored value must be a String holding a numeric id, or the cast or parseLong
			// fails.
			if(!((String)fieldValueJson.get("value")).trim().equals("-1"))
			{
				value = formatIdVsValue.get(Long.parseLong((String)fieldValueJson.get("value")));
				fieldProp.put("value", "{"+value+"}");
			}
			else
			{
				fieldProp.put("value", value);
			}
		}
		else
		{
			// Condition values are URL-decoded and trimmed, and each pair of backslashes is then
			// collapsed to one.
			fieldProp.put("value",URLDecoder.decode(((String)fieldValueJson.get("value")).trim()).replaceAll("\\\\\\\\", "\\\\"));
		}
		return fieldProp;
	}

	
	
}
