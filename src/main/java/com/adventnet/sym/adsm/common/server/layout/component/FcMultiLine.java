/*
 * Models a multi-line text field of a form layout: it holds the text value, display rows and
 * columns, and a note, and moves them between a layout table row, JSON, bulk-management tables,
 * CSV input, directory values and rule matching. State is loaded either from a JSON object or from
 * the row in layoutDatatableName keyed by LAYOUT_FIELD_ID, and addRow and updateRow write the same
 * four columns back. The attribute-facing methods all work on the field's first FcAttributes entry
 * and feed it from the shared value field, so each field must carry at least one attribute.
 * hasEmptyValue, which treats only "" as empty, drives several choices between writing the value
 * and writing null.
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
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcMultiLine extends Component {
	
	/**
	 * These defaults of 2 rows and 31 columns hold only until an init or setter replaces them; the
	 * database path uses other fallbacks (1 and 255) when its columns are null.
	 */
	private Integer rows = 2;
	private Integer columns = 31;
    /**
     * Starts as "" rather than null because hasEmptyValue, isUserChangedValue and other methods
     * call methods on it without a null check; setValue keeps it that way by ignoring null.
     */
    private String value="";
    private String noteText="";
    
    public void init(FcLayoutField fcLayoutField) {
    	init(fcLayoutField, new JSONObject());
    }
    
    public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
    	super.init(fcLayoutField);
    	if (fcComponentJsonObject.length() > 0) {
    		init(fcComponentJsonObject);
    	}
    	else {
    		try {
    			final Criteria cri=new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(),0);
    			init(CommonUtil.getPersistence().get(layoutDatatableName, cri), fcLayoutField, fcComponentJsonObject);
    		}catch(Exception e) {
    			e.printStackTrace();
    		}
    	}
    }
    
    public void init(final DataObject dataObject, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
    	super.init(fcLayoutField);
    	// A non-empty JSON object takes precedence, so state sent by a client is never replaced by
    	// the stored row.
    	if (fcComponentJsonObject.length() > 0) {
    		init(fcComponentJsonObject);
    	}
    	else if (dataObject != null) {
    		try {
            	final Criteria cri=new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(),0);
            	Row r = dataObject.getRow(layoutDatatableName, cri);
            	// If no row matches, the current defaults stay; null columns fall back to "", 1
            	// row, 255 columns and an empty note.
            	if (r != null) {
            		value= (String)r.get("VALUE")!=null?(String)r.get("VALUE"):"";
                    rows= (Integer)r.get("ROWS")!=null?(Integer)r.get("ROWS"):1;
                    columns= (Integer)r.get("NO_OF_COLUMNS")!=null?((Integer)r.get("NO_OF_COLUMNS")).intValue():255;
                    noteText= (String)r.get("NOTE")!=null?(String)r.get("NOTE"):"";
            	}
            }catch(Exception e) {
            	// A failed lookup is only logged, and the fields keep whatever they held before.
            	e.printStackTrace();
            }
    	}
    	else {
    		try {
    			Thread.dumpStack();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    }
    
    /**
     * The four reads run in order, and getString or getInt throws JSONException on a missing key,
     * so the fields read before that key are already updated. For example, with "columns" absent,
     * value and rows change but columns and noteText keep their old values.
     */
    public void init(JSONObject fcComponentJsonObject) {
    	try {
	    	value = fcComponentJsonObject.getString("value");
			rows = fcComponentJsonObject.getInt("rows");
			columns = fcComponentJsonObject.getInt("columns");
			noteText = fcComponentJsonObject.getString("noteText");
    	} catch (JSONException e) {
			e.printStackTrace();
		}
    }

	/**
	 * Writes the same four keys that init(JSONObject) reads, so the output round-trips through
	 * that method.
	 */
	public JSONObject serializeToJSONObject() {		
		JSONObject fcMultiLineJsonObject = new JSONObject();
		try {
			fcMultiLineJsonObject.put("value", value);
			fcMultiLineJsonObject.put("rows", rows);
			fcMultiLineJsonObject.put("columns", columns);
			fcMultiLineJsonObject.put("noteText", noteText);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fcMultiLineJsonObject;
	}
    
    @Override
    public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException {
    	// The new row is linked through the LAYOUT_FIELD_ID copied from the field row and is only
    	// added to dataObj; this method writes nothing to storage itself.
    	Row r = new Row(layoutDatatableName);
    	r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
    	r.set("VALUE", value);
        r.set("ROWS", this.rows);
        r.set("NO_OF_COLUMNS", this.columns);
        r.set("NOTE", noteText);
        dataObj.addRow(r);
    }
    
    @Override
    public boolean updateRow(final FcLayoutField fcLayoutField, final DataObject dataObj, Hashtable<Long, JSONObject> errorHandler, final AdventNetResourceBundle rb) throws DataAccessException{
    	// Two lookups are needed: FcLayoutFields by FIELD_ID gives the LAYOUT_FIELD_ID, which then
    	// selects this component's own row.
    	Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), fcLayoutField.getFieldId(),0);
		try {
			Row fieldsRow = dataObj.getRow("FcLayoutFields", cri);
			// A missing field row is recorded in errorHandler under the field id, while a missing
			// component row just returns false with no error entry.
			if (fieldsRow == null){
	    		JSONObject json = new JSONObject();
				json.put("SEVERITY", "FIELD_UNAVAILABILITY");
	    		json.put("MESSAGE", "FIELD_UNAVAILABILITY");
	    		errorHandler.put(fcLayoutField.getFieldId(),json);
	    		return false;
	    	}
	    	
			cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"),(Long) fieldsRow.get("LAYOUT_FIELD_ID"),0);
	    	Row r =dataObj.getRow(layoutDatatableName, cri);
	    	if (r == null)return false;
	    	r.set("VALUE", value);
	    	r.set("ROWS",this.rows);
	    	r.set("NO_OF_COLUMNS",this.columns);
	    	r.set("NOTE",noteText);
	    	dataObj.updateRow(r);
			return true;
		} catch (Exception e) {
			// Any failure, including a JSONException while building the error entry, is logged and
			// reported as false.
			e.printStackTrace();
			return false;
		}
    }
    
    @Override
    public boolean isUserChangedValue(FcLayoutField toClientField) {
    	boolean returnValue = false;
    	// The other field's component must be an FcMultiLine, or the cast throws
    	// ClassCastException, which is not caught here.
    	FcMultiLine toClientC= (FcMultiLine)toClientField.getIComponent();
    	String toClientValue =	toClientC.getValue();	    
		String fromClientValue =getValue();
		// Carriage returns are stripped from both sides, so "a\r\nb" and "a\nb" count as
		// unchanged.
		fromClientValue = fromClientValue.replaceAll("\\r","");
		toClientValue = toClientValue.replaceAll("\\r","");
		if (!fromClientValue.equals(toClientValue)) {returnValue = true;}
	return returnValue;
    }
    @Override
	public void applyTemplate(FcLayoutField userDataField){
    	Long componentId = userDataField.getComponentId();
    	// When the id is 2, the user's component is read as FcMultiLine and its value, rows and
    	// columns overwrite the template's, while noteText stays from the template. setValue
    	// ignores a null value, and setRows and setColumns ignore 0.
    	if (componentId.intValue() == 2) {
    		getValue();
    		FcMultiLine userC= (FcMultiLine)userDataField.getIComponent();
    		String userValue = userC.getValue();
    		
			setValue(userValue);
			Integer userRow = userC.getRows();
			setRows(userRow);
			Integer userColumn = userC.getColumns();
			setColumns(userColumn);
	    	logg.log(Level.INFO," Apply Template User field update over the template value : "+userValue+".  Apply Template User field update over the template row : "+ userRow + ". Apply Template User field update over the template column : " + userColumn);
    	}
    	else if (componentId.intValue() == 1) {
    		FcSingleLine userC= (FcSingleLine)userDataField.getIComponent();
    		String singleLineVal = userC.getValue().trim();
    		setValue(singleLineVal);
    	}
    }
    @Override
    public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
    	// Passing null configProps skips the CSV-selection block entirely.
    	setAttributesToAD(fcLayoutField, isModification, null);
    }
    @Override
    public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification, final Properties configProps) {
    	// On modification, an empty text that is not bulk-enabled is passed on as "", while on
    	// creation the same empty text becomes null.
    	ArrayList fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = (FcAttributes)fcAttributesList.get(0);
        if (!isModification && hasEmptyValue()) { // it's creation flow
        	fcAttribute.setAttributeValue((String)null);
        }
        else if (fcLayoutField.getIsEnabledForBulkModification() == 1) { // don't capture changes into AttributeTable for 'Bulk change enabled' attributes
        	fcAttribute.setAttributeValue((String)null);
        }
        else { // populating attributes table in case of modification, if isEnabledForBulkModification is false
        	fcAttribute.setAttributeValue(getValue());
        }
        // configProps must hold the csvLdapNames and selectedLdapNames lists, plus
        // overrideTemplateConfig for selected names, because they are read without null checks. An
        // attribute named in the CSV is held back from the update if it was not selected, or if
        // its value is empty and clearIfEmpty is false. The field's own flag decides clearIfEmpty
        // unless overrideTemplateConfig substitutes the one in configProps.
        if (configProps != null) {
        	final String ldapName = fcAttribute.getAttribLdapName();
        	final ArrayList csvLdapNames = (ArrayList)configProps.get("csvLdapNames");
            final ArrayList selectedLdapNames = (ArrayList)configProps.get("selectedLdapNames");
            if (csvLdapNames.contains(ldapName)) {
        		if (!selectedLdapNames.contains(ldapName)) {
            		dontUpdateAttributeInAD(fcAttribute);
            	}
            	else {
            		boolean clearIfEmpty = fcLayoutField.getIsClearInADIfEmpty();
                    final boolean overrideTemplateConfig =(boolean)configProps.get("overrideTemplateConfig");
                    if (overrideTemplateConfig) {clearIfEmpty=(boolean)configProps.get("clearIfEmpty");}
                    if (value.equals("") && !clearIfEmpty) {
                    	dontUpdateAttributeInAD(fcAttribute);
                    }
            	}
        	}
        }
    }

    @Override
    public void setValueForBulkDisplay(FcLayoutField fcLayoutField, final Properties prop) {
        ArrayList fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = (FcAttributes)fcAttributesList.get(0);
        // showInUI becomes true only when the attribute is named in csvLdapNames and the field is
        // neither hidden nor read-only.
        boolean showInUI =false;
        if (prop.get("csvLdapNames") != null){
            final ArrayList csvLdapNames = (ArrayList)prop.get("csvLdapNames");
            if(csvLdapNames.contains(fcAttribute.getAttribLdapName()) && !(fcLayoutField.getIsHidden()) && !(fcLayoutField.getIsReadOnly())) {showInUI =true;}
        }
        // An empty value becomes null unless showInUI is true, in which case "" is kept so the
        // field still appears.
        if (hasEmptyValue() && !showInUI) {
            fcAttribute.setAttributeValue((String)null);
        }else{
            fcAttribute.setAttributeValue(value);
        }
    }

    @Override
    public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, final Properties prop) throws Exception {
        boolean isFilled = false;
        final ArrayList fcAttributesList = fcLayoutField.getFcAttributeList();
        final FcAttributes fcAttribute = (FcAttributes)fcAttributesList.get(0);
        final String ldapName = fcAttribute.getAttribLdapName();
        // The loop does not break, so when several headers match case-insensitively, the last
        // matching column's value wins and each match adds a header to filledheaders. valueVector
        // must have an entry at every matching index.
        for (int i=0 ; i<headerVector.size(); i++) {
            final String headerLdapName = headerVector.get(i).toString();
            if (ldapName.equalsIgnoreCase(headerLdapName)){
            	value = valueVector.get(i).toString();
            	filledheaders.add(headerLdapName);
            	isFilled = true;
            }
        }
        return isFilled;
    }

    @Override
    public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException {
        ArrayList fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttr = (FcAttributes)fcAttributesList.get(0);
        // Custom fields go through addCustomAttribRow, while other fields write into the row of
        // their bulk layout table for this object index, creating that row if it is absent.
        if (fcLayoutField.getIsCustomField()) {
            if (value != null){
                FcLayoutUtil.addCustomAttribRow(dataObj, templateCategoryId, fcAttr.getAttribLdapName(), value, objectIndexId, objectIndexType);
            }
        }
        else {
            if (value != null){
                final String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
                if (bulkLayoutTableName!=null && !bulkLayoutTableName.equals("")) {
                    Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
                    if (row == null) {
                        row = new Row(bulkLayoutTableName);
                        row.set("OBJECT_INDEX_ID",objectIndexId);
                        row.set("OBJECT_INDEX_TYPE",objectIndexType);
                        dataObj.addRow(row);
                    }
                    // CRLF is stored as the four literal characters backslash, r, backslash, n,
                    // and fillFromBulkLayoutTable reverses this when it reads the value back.
                    row.set(fcAttr.getAttribColumnName(),value.replace("\r\n", "\\r\\n"));
                    dataObj.updateRow(row);
                }
            }
        }
    }
    @Override
    public void fillCustomValue(FcLayoutField fcLayoutField, String ldapName, String value) throws DataAccessException {
        // Assigns directly, unlike setValue, so null is accepted here; ldapName is not used.
        this.value = value;
    }
    @Override
    public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, final Properties prop) throws DataAccessException {
        boolean hasValue = false;
        ArrayList fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttr = (FcAttributes)fcAttributesList.get(0);
        final String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
        // Only the first row of the bulk table is read, and nothing happens if the table name is
        // blank or the table is absent from dataObj.
        if (bulkLayoutTableName!=null && !bulkLayoutTableName.equals("") && !dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName)) {
            final Row row = dataObj.getFirstRow(bulkLayoutTableName);
            if (row != null) {
                // hasValue is true when the column is non-null, or when it is null but the
                // attribute is listed in csvLdapNames.
                if (row.get(fcAttr.getAttribColumnName()) != null) {hasValue = true;}
                else if (prop.get("csvLdapNames") != null) {
                    final ArrayList csvLdapNames = (ArrayList)prop.get("csvLdapNames");
                    if(csvLdapNames.contains(fcAttr.getAttribLdapName())){hasValue =true;}
                }
				// value is overwritten even when hasValue stays false, with a null column becoming
				// "".
				value = row.get(fcAttr.getAttribColumnName())==null?"":(String)row.get(fcAttr.getAttribColumnName());
				value = value.replace("\\r\\n", "\r\n");
            }
        }
        return hasValue;
    }

    @Override
    public boolean hasEmptyValue() {
        // Only the exact empty string counts, so whitespace such as "  " is treated as a value.
        if(value.equals("")){return true;}
        return false;
    }

    @Override
    public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, final Properties prop, final boolean showADValue) {
        ArrayList fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = (FcAttributes)fcAttributesList.get(0);
        String templateValue = getValue();
        String ldapName = fcAttribute.getAttribLdapName();
        // Only the first directory value of the attribute is used, and nothing changes if the
        // attribute has no entry in valuesList.
        ArrayList valueList = (ArrayList) valuesList.get(ldapName);
        if (valueList != null){
            String adValue = (String) valueList.get(0);
            //The Attribute Value of msExchSenderHintTranslations is wrapped like [default:<HTML><BODY>...</BODY></HTML>];
            //only the inner content is used for this attribute
            if((ldapName.equals("msExchSenderHintTranslations"))) {
            	adValue = this.getFormattedValue(adValue);
            }
            // The directory value goes onto the component of a clone, which is stored in
            // adDataContainer under the field id.
            FcLayoutField adField = fcLayoutField.clone();
            ((FcMultiLine) adField.getIComponent()).setValue(adValue);
            adDataContainer.put(adField.getFieldId(), adField);
            // The directory value is copied into this component only when showADValue is set and
            // the template value is empty or null.
            if ((showADValue) && (templateValue == null || templateValue.equals(""))){
                setValue(adValue);
            }
        }
    }

    @Override
    public void fillMgmtRuleValue(JSONObject valueObj) {
        try {
			if (valueObj.has("fieldValues")){
				final JSONArray valueArray = valueObj.getJSONArray("fieldValues");
				final JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
				final AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
				if(!admpInput.getIsMultiple()) {
					value = admpInput.getValue();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    @Override
    public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId) {
        try {
			if (!valueObj.has("fieldValues")){
				return false;
			}
			final JSONArray valueArray = valueObj.getJSONArray("fieldValues");
			final JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
			final AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
			if(admpInput.getIsMultiple()) {
				return false;
			}
			final String dbValue = admpInput.getValue();
			// Only MATCH_CRITERIA_IS can succeed, using a case-insensitive comparison, so a value
			// of "Sales" matches "sales"; every other criterion returns false.
			if (matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS && value.equalsIgnoreCase(dbValue)) { return true; }
		} catch (Exception e) {
			e.printStackTrace();
		}
        return false;
    }

    @Override
    public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
    	// An empty value shows the localized no-value text, and when canAddHelpTxt is set it adds
    	// a note that the attribute will be emptied; a non-empty value is HTML-escaped before
    	// display.
    	if(value.equals("")) {
    		String returnValue = rb.getString("admp.mgmt.fc_layout.component_text.no_value_specified");
    		if(canAddHelpTxt) {
    			returnValue += "   "+ rb.getString("admp.mgmt.fc_layout.component_text.this_will_make_attribute_empty_in_ad");
    		}
    		return returnValue;
    	}
    	return EscapeUtil.escSplCharsAsHTML(value);
    }

	public void setValue(String userValue) {
		// Ignoring null keeps the non-null guarantee that other methods rely on.
		if (userValue != null) {
			this.value=userValue;
		}
	}

	public String getValue() {
		return value;
	}

	public void setRows(int rows) {
		// A 0 keeps the previous row count, but negative numbers are accepted as given.
		if (rows != 0) {
			this.rows=rows;
		}
	}

	public Integer getRows() {
		return this.rows;
	}
	
	public void setColumns(int columns) {
		// A 0 keeps the previous column count, but negative numbers are accepted as given.
		if (columns != 0) {
			this.columns=columns;
		}
		
	}

	public Integer getColumns() {
		return this.columns;
	}

	public void setNoteText(String noteText) {
		this.noteText=noteText;
		
	}

	public String getNoteText() {
		return this.noteText;
	}
	
	/**
	 * Returns the <b>Formatted Value</b> of the string in proper when returned from AD 
	 * returned value has Default:<HTML><BODY> etc
	 * @param adValue
	 */
	private String getFormattedValue(String adValue) {
		try {
			//This Pattern makes sure after removing all white spaces, still the value starts with 'default:<html><body>' and ends with '</body></html>'
			String name = adValue.replaceAll("\\s", "").toLowerCase(Locale.ENGLISH);				//No I18N
			final String standardHeaderVal = "default:<html><body>";	//No I18N
			final String standardEndVal = "</body></html>";				//No I18N
			if(name.startsWith(standardHeaderVal) && name.endsWith(standardEndVal)){
				// The check above uses the whitespace-free copy, but slicing uses the original
				// string, and the +6 skips the length of "<body>". For example,
				// "default:<html><body>\r\nHi\r\n</body></html>" first becomes "\r\nHi\r\n".
				int startIndex = adValue.toLowerCase(Locale.ENGLISH).indexOf("<body>")+6;
				int endIndex = adValue.toLowerCase(Locale.ENGLISH).lastIndexOf("</body>");
				adValue = adValue.substring(startIndex, endIndex);
				// At most one leading and one trailing CRLF is removed, so the example above ends
				// as "Hi".
				if(adValue.startsWith("\r\n")) {                  //No I18N
					adValue = adValue.substring(2); 
				}
				if(adValue.endsWith("\r\n")) {                     //No I18N
					adValue = adValue.substring(0, adValue.length()-2);
				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		// If an exception occurs, adValue still holds the original text or the last substring
		// assigned before the failure.
		return adValue;
	}
}
