/*
 * Models a single-choice country field in a form layout. Each FcOption pairs the numeric country
 * code, held as a string, with the localized country name, and the value "-1" means no country is
 * chosen. The init overloads fill the options in one of two ways: from the country table, marking
 * the option whose label matches the saved COUNTRY_NAME, or from the JSON form that
 * serializeToJSONObject writes. Later calls read or change the selection to store layout rows, set
 * the three directory attributes, import CSV values and build database filters, LDAP filters and
 * rule values. The directory attributes are taken by list position 0, 1 and 2 as name,
 * abbreviation and code. Every instance method works on fcOptionList, so one of the init calls
 * must run first.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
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
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.reports.filter.ColumnFilterHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcCountry extends Component
{
    /**
     * Options in the order they were loaded. getSelectedCountryCode, hasEmptyValue and
     * isUserChangedValue use the first selected option. getAdmpInputList,
     * getRuleFieldListDisplayValue, getCriteria and getLdapQuery loop through the whole list, so
     * they end up with the last selected option.
     */
    ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();
    /**
     * Maps the ALPHA_3 column to the country code as a string and is shared by all instances. The
     * first call to getCountryCodeFromAlpha3 builds it, and nothing rebuilds or clears it
     * afterwards.
     */
    private static Hashtable<String, String> alpha3VsCountryCode;

    public void init(FcLayoutField fcLayoutField)
    {
	// Passing an empty JSON object sends the two-argument init down its database path.
	init(fcLayoutField, new JSONObject());
    }

    public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject)
    {
	super.init(fcLayoutField);

	// An empty object means the options are loaded from the country table. Any other object is
	// treated as a serialized form, and the database is not read.
	if (fcComponentJsonObject.length() == 0)
	{
	    try
	    {

		AdventNetResourceBundle rb = fcLayoutField.getAdventNetResourceBundle();
		// Every option is added unselected, and the saved value is applied below.
		this.initializeCountryList(rb, fcLayoutField);

		// Stays empty when the field has no saved row, so no option is selected and hasEmptyValue
		// reports true.
		String selectedCountryName = "";

		// layoutDatatableName comes from the Component base class. The criteria picks the stored
		// country rows for this layout field id.
		Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), QueryConstants.EQUAL);
		DataObject dataObject = CommonUtil.getPersistence().get(layoutDatatableName, cri);

		if(!dataObject.isEmpty())
		{
		    // Only the single row that getRow returns is used, even when several rows match the
		    // field id.
		    Row r = dataObject.getRow(layoutDatatableName);
		    selectedCountryName = (String) r.get("COUNTRY_NAME");

		    for(FcOption fcOption : fcOptionList){
			    // The saved COUNTRY_NAME is compared with the localized label using exact equals,
			    // and the first match ends the search. A stored name that equals no label leaves
			    // nothing selected.
			    if(fcOption.getLabel().equals(selectedCountryName)){
				    fcOption.setIsSelected(true);
				    break;
			    }
		    }
		}
	    }
	    catch (Exception e)
	    {
		// Any failure is only printed, so the options stay as far as loading got, possibly with
		// nothing selected.
		e.printStackTrace();
	    }
	}
	else
	{
	    init(fcComponentJsonObject);
	}
    }


    /**
     * Works like the two-argument init, but reads the saved row from a DataObject the caller
     * already loaded instead of querying it. A null DataObject falls back to the querying version.
     */
    public void init(DataObject dataObject, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject)
    {
        if(dataObject == null)
        {
            init(fcLayoutField, fcComponentJsonObject);
            return;
        }

        super.init(fcLayoutField);

        if(fcComponentJsonObject.length() == 0)
        {
            AdventNetResourceBundle rb = fcLayoutField.getAdventNetResourceBundle();

            initializeCountryList(rb, fcLayoutField);

            Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), QueryConstants.EQUAL);
            Row r;
            try
            {
                // Returns null when the preloaded object holds no row for this field, which leaves
                // every option unselected.
                r = dataObject.getRow(layoutDatatableName, cri);

                if(r != null){

                        String selectedCountryName = (String) r.get("COUNTRY_NAME");
                        for(FcOption fcOption : fcOptionList)
                        {
                            if(fcOption.getLabel().equals(selectedCountryName))
                            {
                                    fcOption.setIsSelected(true);
                                    break;
                            }
                        }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        else
        {
            init(fcComponentJsonObject);
        }
    }


    /**
     * Rebuilds the options from the "FcOption" array. Each entry needs "value", "label" and
     * "isSelected". A missing key ends the loop at that entry, and the options added before it are
     * kept. New options are appended to fcOptionList, which is not cleared first.
     */
    public void init(JSONObject fcComponentJsonObject)
    {
        try
        {
            JSONArray fcOptionsJsonArr = fcComponentJsonObject.getJSONArray("FcOption");

            for (int i = 0; i < fcOptionsJsonArr.length(); i++)
            {
                JSONObject fcOptionJsonObj = fcOptionsJsonArr.getJSONObject(i);

                FcOption fcOption = new FcOption(fcOptionJsonObj.getString("value"), fcOptionJsonObj.getString("label"), fcOptionJsonObj.getBoolean("isSelected"));
                fcOptionList.add(fcOption);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Appends one unselected option per country row, in ascending order of the "co" column. The
     * labels are localized afterwards, so the order follows "co" and not the translated text.
     */
    public void initializeCountryList(AdventNetResourceBundle rb, FcLayoutField fcLayoutField)
    {
	try
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMCountriesList"));
                query.addSelectColumn(Column.getColumn("ADSMCountriesList", "*"));
                query.addSortColumn(new SortColumn(Column.getColumn("ADSMCountriesList", "co"), true));

		Integer iamAppId = fcLayoutField.getIamAppId();
                Long parentFieldId = fcLayoutField.getParentFieldId();

                // For OFFICE_365_APPID fields that have no parent field, the list is limited to
                // rows flagged IS_USAGE_LOCATION. The row with code -1 is added by the OR, so the
                // "none" option still appears.
                if (iamAppId.equals(FcLayoutConstants.OFFICE_365_APPID) && parentFieldId == null)
                {
                    Criteria crit = new Criteria(Column.getColumn("ADSMCountriesList", "IS_USAGE_LOCATION"), true, QueryConstants.EQUAL);
                    crit = crit.or(new Criteria(Column.getColumn("ADSMCountriesList", "countryCode"), -1, QueryConstants.EQUAL));
                    query.setCriteria(crit);
                }

		// Uses the cached persistence, so repeated loads may reuse the same country rows.
		DataObject dataObject = CommonUtil.getCachedPersistence().get(query);

		if(!dataObject.isEmpty())
		{
			Iterator itr = dataObject.getRows("ADSMCountriesList");

			while (itr.hasNext())
			{
				Row r = (Row) itr.next();
				String countryName = rb.getString((String) r.get("co")); // get localized country name
				Integer countryValue = (Integer) r.get("countryCode");

				// The option value is the Integer code turned into a string, so the row with code
				// -1 becomes the "-1" option that other methods treat as empty.
				FcOption optionObject = new FcOption(countryValue.toString(), countryName, false);
				fcOptionList.add(optionObject);
			}
		}
	}
	catch (Exception ex)
	{
		ex.printStackTrace();
	}
    }

    /**
     * Puts the JSON of each option, in list order, under the key "FcOption". init(JSONObject)
     * reads the array back from that key.
     */
    public JSONObject serializeToJSONObject()
    {
	JSONObject fcCountryJsonObject = new JSONObject();

	try
	{
	    JSONArray fcOptionArray = new JSONArray();

	    for (int i = 0; i < fcOptionList.size(); i++)
	    {
		FcOption fcOption = fcOptionList.get(i);

		JSONObject fcOptionJsonObject = fcOption.serializeToJSONObject();
		fcOptionArray.put(fcOptionJsonObject);
	    }

	    fcCountryJsonObject.put("FcOption", fcOptionArray);

	}
	catch (JSONException e)
	{
	    e.printStackTrace();
	}

	return fcCountryJsonObject;
    }

    /**
     * Adds one row to the layout table for each selected option, with LAYOUT_FIELD_ID copied from
     * the given field row. When nothing is selected, no row is written. The "-1" option is stored
     * as a fixed resource key instead of its label.
     */
    public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException
    {        
        for(FcOption fcOption : fcOptionList){

                if(fcOption.getIsSelected()){

                        Row r = new Row(layoutDatatableName);
                        r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));

                        if(fcOption.getValue().equals("-1")){ // none is selected option i.e user has not selected value for country from list
                                r.set("COUNTRY_NAME", "admp.mgmt.user_mgmt.cre_single_user.text.sel_cntry");
                        }
                        else{
                                r.set("COUNTRY_NAME", fcOption.getLabel());
                        }

                        dataObj.addRow(r);
                }
        }
    }

    /**
     * Finds the field's FcLayoutFields row by FIELD_ID to get its LAYOUT_FIELD_ID. It then deletes
     * the country rows stored for that id and adds new rows, following the same rules as addRow.
     * When the field row is missing, it records a FIELD_UNAVAILABILITY entry under the field id in
     * errorHandler. The method always returns false.
     */
    public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj, Hashtable<Long,JSONObject> errorHandler,AdventNetResourceBundle rb) throws DataAccessException
    {
        Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"),fcLayoutField.getFieldId(),QueryConstants.EQUAL);

        try
        {
            Row fieldsRow = dataObj.getRow("FcLayoutFields", cri);
            if(fieldsRow != null)
            {
                Long fieldId = (Long)fieldsRow.get("LAYOUT_FIELD_ID");
    
                cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fieldId, QueryConstants.EQUAL);
                Iterator it = dataObj.getRows(layoutDatatableName, cri);
    
                // The old rows are removed before the new ones are added, so a changed country
                // replaces the stored one instead of adding a second row.
                while(it.hasNext()){
                        Row r = (Row) it.next();
                        dataObj.deleteRow(r);
                }
                for(FcOption fcOption : fcOptionList){
    
                        if(fcOption.getIsSelected()){
    
                                Row r1 = new Row(layoutDatatableName);
                                r1.set("LAYOUT_FIELD_ID", fieldId);
    
                                if(fcOption.getValue().equals("-1")){ // none is selected option i.e user has not selected value for country from list
                                        r1.set("COUNTRY_NAME", "admp.mgmt.user_mgmt.cre_single_user.text.sel_cntry");
                                }
                                else{
                                        r1.set("COUNTRY_NAME", fcOption.getLabel());
                                }
                            dataObj.addRow(r1);
                        }
                    }
            }
            else
            {
            	// SEVERITY and MESSAGE both carry the same marker string, keyed by the field id so
            	// the caller can report which field was missing.
            	JSONObject json = new JSONObject();
            	json.put("SEVERITY", "FIELD_UNAVAILABILITY");
           		json.put("MESSAGE", "FIELD_UNAVAILABILITY");
           		errorHandler.put(fcLayoutField.getFieldId(), json);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
		return false;
    }

    @Override
    public boolean isUserChangedValue(FcLayoutField toClientField)
    {
    	String toClientValue = "-1";
    	String fromClientValue = "-1";
    	
    	for(FcOption fcOption : fcOptionList){
    		if(fcOption.getIsSelected()){
    			fromClientValue = fcOption.getValue();
    			break;
    		}
    				
    	}
    	
    	FcCountry toClientC = (FcCountry) toClientField.getIComponent();
    	
    	for(FcOption fcOption : toClientC.getFcOptionList()){
    		if(fcOption.getIsSelected()){
    			toClientValue = fcOption.getValue();
    			break;
    		}
    				
    	}
    	
    	if(!toClientValue.equals(fromClientValue)){
    		return true;
    	}
    	
    	return false;
    }

    @Override
    public void applyTemplate(FcLayoutField userDataField)
    {
    	Long componentId = userDataField.getComponentId();
    	
    	// Only a user field whose component id is 15 replaces the template options.
    	// setFcOptionList stores the same list object, so the two components then share one list.
    	if(componentId.intValue() == 15)
    	{
    		FcCountry userC = (FcCountry)userDataField.getIComponent();
    		ArrayList<FcOption> userValue = userC.getFcOptionList();
    		
    		logg.log(Level.INFO, " User Value updated over the template value for Country ");
    		this.setFcOptionList(userValue);
    	}
    	
    }
    
    
    /* ################## Directory Editor ################################ */
    
    public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification)
    {
    	// Same as the three-argument version with null configProps, which skips the
    	// managed-attribute checks at the end.
    	setAttributesToAD(fcLayoutField, isModification, null);
    }
    
    /**
     * Fills the name, abbreviation and code attributes, found at positions 0, 1 and 2, from the
     * current selection. When creating an object with no value, all three are set to null. When
     * the field is not enabled for bulk modification, the selection is looked up in the country
     * table. Otherwise all three are set to null.
     */
    public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification, Properties configProps)
    {
    	ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
    	FcAttributes fcCountryNameAttribute = fcAttributesList.get(0);
    	FcAttributes fcCountryAbbreviationAttribute = fcAttributesList.get(1);
    	FcAttributes fcCountryCodeAttribute = fcAttributesList.get(2);
    	
    	// When creating, an empty selection leaves the attributes null. When modifying, an empty
    	// selection goes on to the next branch and writes "", "" and 0, which clears the stored
    	// value.
    	if(!isModification && hasEmptyValue())
    	{
    		fcCountryNameAttribute.setAttributeValue(null);
    		fcCountryAbbreviationAttribute.setAttributeValue(null);
    		fcCountryCodeAttribute.setAttributeValue(null);
    	}
    	else if(fcLayoutField.getIsEnabledForBulkModification() != 1)
    	{
    		String selectedCountryName = "";
    		Integer countryCode = -1;
    		String countryAbbreviation = "";
    		
    		for(FcOption fcOption : fcOptionList)
    		{
    			if(fcOption.getIsSelected())
    			{
    				// Option values must be numeric strings here, because this conversion runs
    				// outside the try block.
    				countryCode = Integer.valueOf(fcOption.getValue());
    				break;
    			}
    		}

	    	try
	    	{
	    		// Gets the name, abbreviation and code from the country table. If the code has no
	    		// row, the code is kept but the name and abbreviation stay "". For example, a
	    		// selected code 356 with no matching row gives "", "" and 356.
	    		if (countryCode.intValue() != -1)
                {
                    Criteria cri = new Criteria(Column.getColumn("ADSMCountriesList", "countryCode"), countryCode, QueryConstants.EQUAL);
                    DataObject dataObject = CommonUtil.getCachedPersistence().get("ADSMCountriesList", cri);
                    if(!dataObject.isEmpty())
                    {
                    	Row r = dataObject.getRow("ADSMCountriesList");
                
                    	selectedCountryName = (String)r.get("co");
                    	countryCode = (Integer)r.get("countryCode");
                    	countryAbbreviation = (String)r.get("c");
                    }
                }
	    	}
	    	catch (Exception ex)
            {
                ex.printStackTrace();
            }
	    	
	    	if(countryCode.intValue() != -1) 
	    	{
	    		fcCountryNameAttribute.setAttributeValue(selectedCountryName);
	    		fcCountryAbbreviationAttribute.setAttributeValue(countryAbbreviation);
	    		fcCountryCodeAttribute.setAttributeValue(countryCode);
	    	}
	    	else
	    	{
	    		// No selection, or the "-1" option, writes empty strings and a code of 0.
	    		fcCountryNameAttribute.setAttributeValue("");
	    		fcCountryAbbreviationAttribute.setAttributeValue("");
	    		fcCountryCodeAttribute.setAttributeValue(0);
	    	}
    	}
    	else
    	{
    		fcCountryNameAttribute.setAttributeValue(null);
    		fcCountryAbbreviationAttribute.setAttributeValue(null);
    		fcCountryCodeAttribute.setAttributeValue(null);
    	}
    	
    	if(configProps != null) //don't update the attributes if country is unmanaged
    	{
    		String countryName = fcCountryNameAttribute.getAttribLdapName(); // co
	    	String countryAbbreviation = fcCountryAbbreviationAttribute.getAttribLdapName(); // c
	    	String countryCode = fcCountryCodeAttribute.getAttribLdapName(); // countryCode
	    	
	    	// When configProps is given, it must hold both csvLdapNames and selectedLdapNames
	    	// lists. If none of the three LDAP names is a CSV column, the attributes set above are
	    	// left as they are.
	    	ArrayList csvLdapNames = (ArrayList)configProps.get("csvLdapNames");
	    	ArrayList selectedLdapNames = (ArrayList)configProps.get("selectedLdapNames");

	    	if(csvLdapNames.contains(countryName) || csvLdapNames.contains(countryAbbreviation) || csvLdapNames.contains(countryCode))
	    	{
	    		/*
	    		 *  if csv contains country attribute
	    		 * 		if attribute is managed update the template value / user value
	    		 * 		else do nothing
	    		 *		
	    		 * */

	    		if(selectedLdapNames.contains(countryName) || selectedLdapNames.contains(countryAbbreviation) || selectedLdapNames.contains(countryCode))
	    		{
	    			boolean isClearIfEmpty = fcLayoutField.getIsClearInADIfEmpty();
	    			// configProps must also carry overrideTemplateConfig when the attribute is
	    			// managed. When it is true, the clearIfEmpty entry replaces the field's own
	    			// clear-if-empty setting.
	    			Boolean overrideTemplateConfig = (Boolean)configProps.get("overrideTemplateConfig");
	    			if(overrideTemplateConfig) {
	    				isClearIfEmpty = (Boolean) configProps.get("clearIfEmpty");
	    			}
	    			if(hasEmptyValue() && !isClearIfEmpty) // if managed but can't clear, don't update the attribute
	    			{
	    				dontUpdateAttributeInAD(fcCountryNameAttribute);
		    			dontUpdateAttributeInAD(fcCountryAbbreviationAttribute);
		    			dontUpdateAttributeInAD(fcCountryCodeAttribute);
	    			}
	    		}
	    		else // if not managed don't update attribute
	    		{
	    			dontUpdateAttributeInAD(fcCountryNameAttribute);
	    			dontUpdateAttributeInAD(fcCountryAbbreviationAttribute);
	    			dontUpdateAttributeInAD(fcCountryCodeAttribute);
	    		}
	    	}
    	}
    }
    
    /**
     * Sets the attributes for showing bulk values. It reads the country rows from
     * prop["dpValues"]["countries"], which the caller loaded earlier, instead of querying. prop
     * must carry that entry whenever the field has a value.
     */
    public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop)
    {
    	ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
    	FcAttributes fcCountryNameAttribute = fcAttributesList.get(0);
    	FcAttributes fcCountryAbbreviationAttribute = fcAttributesList.get(1);
    	FcAttributes fcCountryCodeAttribute = fcAttributesList.get(2);
    	
    	Integer countryCode = -1;
    	for(FcOption fcOption : fcOptionList)
		{
			if(fcOption.getIsSelected())
			{
				countryCode = Integer.valueOf(fcOption.getValue());
				break;
			}
		}
    	
    	// verifying if the country is managed or not.
    	boolean showInUI = false;
    	// showInUI becomes true only when a CSV column maps to one of the three attributes and the
    	// field is neither hidden nor read-only.
    	if(prop.get("csvLdapNames") != null)
    	{
    		ArrayList csvLdapNames = (ArrayList)prop.get("csvLdapNames");
    		if( (csvLdapNames.contains(fcCountryNameAttribute.getAttribLdapName()) || csvLdapNames.contains(fcCountryAbbreviationAttribute.getAttribLdapName()) || csvLdapNames.contains(fcCountryCodeAttribute.getAttribLdapName()) )
    			&& !fcLayoutField.getIsHidden() && !fcLayoutField.getIsReadOnly())
    		{
    			showInUI = true;
    		}
    	}
    	
    	// With a selection, the code string is written even when the preloaded rows have no match.
    	// In that case the name and abbreviation stay "".
    	if(!hasEmptyValue())
    	{
    		String selectedCountryName = "";
    		String countryAbbreviation = "";
    		
    		try
	    	{
    			Hashtable dpValues = (Hashtable)prop.get("dpValues");
    			
    			DataObject dataObject = (DataObject)dpValues.get("countries");
    			Criteria cri = new Criteria(Column.getColumn("ADSMCountriesList", "countryCode"), countryCode, QueryConstants.EQUAL);
                
                if(!dataObject.isEmpty())
                {
                	Row r = dataObject.getRow("ADSMCountriesList", cri);
                    if (r != null)
                    {
	                	selectedCountryName = (String)r.get("co");
	                	countryAbbreviation = (String)r.get("c");
                    }
                }
	    	}
    		catch (Exception ex)
            {
                ex.printStackTrace();
            }
    		
    		fcCountryNameAttribute.setAttributeValue(selectedCountryName);
    		fcCountryAbbreviationAttribute.setAttributeValue(countryAbbreviation);
    		fcCountryCodeAttribute.setAttributeValue(countryCode.toString());
    	}
    	else
    	{
    		// hasEmptyValue() is always true in this branch, so showInUI alone decides the result.
    		// Empty strings make the field show in the UI, and nulls make it ignored.
    		if(hasEmptyValue() && showInUI) // if value is empty but managed, we show the attribute in UI, otherwise we just ignore it.
    		{
    			fcCountryNameAttribute.setAttributeValue("");
        		fcCountryAbbreviationAttribute.setAttributeValue("");
        		fcCountryCodeAttribute.setAttributeValue("");
    		}
    		else
    		{
    			fcCountryNameAttribute.setAttributeValue(null);
        		fcCountryAbbreviationAttribute.setAttributeValue(null);
        		fcCountryCodeAttribute.setAttributeValue(null);
    		}
    	}
    }
    
    
    /**
     * Turns a three-letter code into the numeric country code string. Rows whose ALPHA_3 is null
     * or "XXX" are left out of the map. An input of "XXX" returns "", and an unknown code returns
     * null. The lookup is case-sensitive, so "abc" and "ABC" are different keys. If loading fails
     * partway, the map stays partly filled and is not loaded again, because it is no longer null.
     */
    public static String getCountryCodeFromAlpha3(String countryCode)
    {
        if(alpha3VsCountryCode == null)
        {
            Hashtable<String, String> loadedMap = new Hashtable<>();
            try
            {
                SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMCountriesList"));
                query.addSelectColumn(Column.getColumn("ADSMCountriesList", "*"));
                query.addSortColumn(new SortColumn(Column.getColumn("ADSMCountriesList", "co"), true));
                DataObject dataObject = CommonUtil.getCachedPersistence().get(query);
                if(!dataObject.isEmpty())
                {
                    Iterator itr = dataObject.getRows("ADSMCountriesList");
                    while (itr.hasNext()) 
                    {
                        Row r = (Row) itr.next();
                        String countryValue = Integer.toString((Integer) r.get("countryCode"));
                        String alpha_3 = (String) r.get("ALPHA_3");
                        if(alpha_3 == null || alpha_3.equals("XXX"))
                        {
                            continue;
                        }
                        loadedMap.put(alpha_3, countryValue);
                    }
                }
            }
            catch (Exception e) 
            {
                e.printStackTrace();
            }
            alpha3VsCountryCode = loadedMap;
        }
        
        return "XXX".equals(countryCode) ? "" : alpha3VsCountryCode.get(countryCode);
    }
    
    
	/**
	 * Reads the countryCode, co and c columns from the CSV, matching each header to the value at
	 * the same index. It then selects the matching option and adds the three LDAP names to
	 * filledheaders. The method returns true when at least one option matched.
	 */
	@Override
	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop) throws Exception 
	{
		boolean isFilled = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcCountryNameAttribute = fcAttributesList.get(0);
		FcAttributes fcCountryAbbreviationAttribute = fcAttributesList.get(1);
		FcAttributes fcCountryCodeAttribute = fcAttributesList.get(2);
		
		//reading countryCode and co attributes from CSV
		String countryCode=null,co=null,c=null;
		boolean isModification = (prop.get("isModification") != null) ? (Boolean)prop.get("isModification") : false;
		
		for(int i=0;i<headerVector.size();i++)//Checking whether we have any country attributed is present in the CSV Headers or not
		{
			String headerLdapName = headerVector.get(i).toString();
			if(headerLdapName.equalsIgnoreCase("countryCode"))
			{
				countryCode=valueVector.get(i).toString();
				
				// A three-letter value is treated as an ALPHA_3 code and replaced by the result of
				// getCountryCodeFromAlpha3. That result can be "" or null, and then no option
				// matches by value.
				if(Pattern.matches("[a-zA-Z]{3}", countryCode))
				{
					countryCode = getCountryCodeFromAlpha3(countryCode);
				}
			}
			else if(headerLdapName.equalsIgnoreCase("co"))
			{
				co=valueVector.get(i).toString();
			}
			else if(headerLdapName.equalsIgnoreCase("c"))
			{
				c=valueVector.get(i).toString();
				
				// The c column is used only when neither countryCode nor co has been read yet, so
				// the order of the headers matters. For example, with headers [c, countryCode], c
				// sets both the code and co, and then the countryCode column overwrites the code
				// while co is kept.
				if(countryCode == null && co == null)
				{
		            DataObject dataObject = CommonUtil.getPersistence().get("ADSMCountriesList", new Criteria(Column.getColumn("ADSMCountriesList", "c"), c, QueryConstants.EQUAL));
		            
		            if(!dataObject.isEmpty())
		            {
		                Row row = dataObject.getFirstRow("ADSMCountriesList");
		                countryCode=row.get("countryCode").toString();
		                co=(String) row.get("co");
		            }
				}
			}
		}
		
		/* for the users whose country attribute is not available
		 * to support incremental updates which is input of blank value. */
		if(isModification && ( (countryCode != null && countryCode.trim().isEmpty()) || (co != null && co.trim().isEmpty()) ))
		{
			// When modifying, a blank code or name becomes "-1", which selects the "none" option
			// and clears the attribute, as the comment above describes.
			countryCode="-1";  
		}
		
		for(int i = 0; i < fcOptionList.size(); i++)
		{
			FcOption option = fcOptionList.get(i);
			
			// An option matches when its value equals the code or its label equals the co text.
			// Every other option is deselected, so an input that matches nothing clears the
			// selection and the method returns false. The three names are added again for each
			// matching option, so they can appear in filledheaders more than once.
			if(option.getValue().equals(countryCode) || option.getLabel().equals(co))
			{
				option.setIsSelected(true);
				
				//adding modification attributes in filledHeaderList, so that we can ignore these attributes in the csv file when attribute mapping is same for 3 attributes
				filledheaders.add(fcCountryNameAttribute.getAttribLdapName());
				filledheaders.add(fcCountryAbbreviationAttribute.getAttribLdapName());
				filledheaders.add(fcCountryCodeAttribute.getAttribLdapName());

				isFilled = true;
			}
			else
			{
				option.setIsSelected(false);
			}
		}

		return isFilled;
	}

	/**
	 * Writes the selection into the bulk layout row for the given object index, creating and
	 * adding the row if it is missing. Custom fields are skipped. The values come from the country
	 * table, and "-1" or a code with no row stores "", "" and "-1".
	 */
	public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException
	{
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcCountryNameAttribute = fcAttributesList.get(0);
		FcAttributes fcCountryAbbreviationAttribute = fcAttributesList.get(1);
		FcAttributes fcCountryCodeAttribute = fcAttributesList.get(2);
		
		if(!fcLayoutField.getIsCustomField())
		{
			String selectedCountryCode = getSelectedCountryCode();
			Integer countryCode = -1;
			String selectedCountryName = "";
			String countryAbbreviation = "";
			
			String bulkLayoutTableName = fcCountryNameAttribute.getBulkLayoutTableName();
			
			// The selected code is compared as a string with the countryCode column.
			Criteria cri = new Criteria(Column.getColumn("ADSMCountriesList", "countryCode"), selectedCountryCode, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMCountriesList", cri);
			
			if(!dataObject.isEmpty() && !selectedCountryCode.equals("-1"))
			{
				Row r = dataObject.getRow("ADSMCountriesList");
		
				selectedCountryName = (String)r.get("co");
				countryCode = (Integer)r.get("countryCode");
				countryAbbreviation = (String)r.get("c");
			}
			// An existing row for this object index id and type is reused, so the row is updated
			// instead of duplicated.
			Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
	    	if(row == null)
	    	{
	    		row = new Row(bulkLayoutTableName);
	    		row.set("OBJECT_INDEX_ID", objectIndexId);
	    		row.set("OBJECT_INDEX_TYPE", objectIndexType);
	    		dataObj.addRow(row);
	    	}
	    	
    		row.set(fcCountryNameAttribute.getAttribColumnName(), selectedCountryName);
    		row.set(fcCountryAbbreviationAttribute.getAttribColumnName(), countryAbbreviation);
    		// The code is stored as text, which matches the String cast in fillFromBulkLayoutTable
    		// when it reads the value back.
    		row.set(fcCountryCodeAttribute.getAttribColumnName(), countryCode.toString());
    		
    		dataObj.updateRow(row);
		}
	}
	
	/**
	 * Reverses addRowForBulkMgmt. It reads the first row of the bulk table and selects the option
	 * with the stored code. It returns true when the code column is filled, or when a CSV column
	 * maps to one of the three attributes.
	 */
	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException
	{
		boolean hasValue = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcCountryNameAttribute = fcAttributesList.get(0);
		FcAttributes fcCountryAbbreviationAttribute = fcAttributesList.get(1);
		FcAttributes fcCountryCodeAttribute = fcAttributesList.get(2);
		
		String bulkLayoutTableName = fcCountryNameAttribute.getBulkLayoutTableName();
		if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("") && !dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName))
		{
			Row row = dataObj.getFirstRow(bulkLayoutTableName);
			if(row != null)
			{
				if(row.get(fcCountryCodeAttribute.getAttribColumnName()) != null)
				{
					hasValue = true;
				}
		    	else if(prop.get("csvLdapNames") != null)
		    	{
		    		ArrayList csvLdapNames = (ArrayList)prop.get("csvLdapNames");
		    		if(csvLdapNames.contains(fcCountryNameAttribute.getAttribLdapName()) || csvLdapNames.contains(fcCountryAbbreviationAttribute.getAttribLdapName()) 
		    				|| csvLdapNames.contains(fcCountryCodeAttribute.getAttribLdapName()) )
		    		{
		    			hasValue = true;
		    		}
		    	}
		    	
		    	// A null code column becomes "-1". setSelectedCountry then selects the "-1" option
		    	// if one exists and clears every other option.
		    	String countryCode = (row.get(fcCountryCodeAttribute.getAttribColumnName()) == null) ? "-1" : (String)row.get(fcCountryCodeAttribute.getAttribColumnName());
		    	
		    	setSelectedCountry(countryCode);
	    	}
		}
		
		return hasValue;
	}

    /**
     * Looks only at the first selected option. It returns true when no option is selected or when
     * that option's value is "-1".
     */
    @Override
    public boolean hasEmptyValue()
    {
	for(int i = 0; i < fcOptionList.size(); i++)
	{
	    FcOption option = fcOptionList.get(i);
	    if(option.getIsSelected())
	    {
		String value = option.getValue();
		if(value.equals("-1"))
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
    
    /**
     * Reads the value from the directory for the code attribute at position 2. If it matches an
     * option, a clone of the field with that option selected is stored in adDataContainer. When
     * showADValue is set and the template has no country, the directory value is also applied to
     * this field.
     */
    public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue)
    {
    	ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
    	String countryCodeLdapName = fcAttributesList.get(2).getAttribLdapName();
    	String templateValue = getSelectedCountryCode();
    	
    	ArrayList valueList = (ArrayList) valuesList.get(countryCodeLdapName);
    	    	
    	if(valueList != null)
    	{
    		
    		boolean isADValueAvailable = false;
    		
    		String adValue = (String)valueList.get(0);
    		// A code of "0" together with a c value is resolved through the two-letter code. If
    		// getCountryDetails returns no countryCode, adValue stays "0".
    		if("0".equalsIgnoreCase(adValue) && (valuesList.get("c") != null))
    		{
    			String adTwoDigitCode = (String)((ArrayList)valuesList.get("c")).get(0);
    			if(adTwoDigitCode != null && !adTwoDigitCode.isEmpty())
    			{
    				Properties countryDetails = FcLayoutUtil.getCountryDetails(adTwoDigitCode);
    				Object countryCode = countryDetails.get("countryCode");
    				if(countryCode != null)
    				{
    					adValue = String.valueOf(countryCode);
    				}
    			}
    		}
    		// The selection is set on the clone's component, and the clone is only added to
    		// adDataContainer when some option matches.
    		FcLayoutField adField = fcLayoutField.clone();
    		FcCountry fcCountry = (FcCountry) adField.getIComponent();
    	        for(int i = 0; i < fcCountry.getFcOptionList().size(); i++)
    	        {
    	        	FcOption fcOption = fcCountry.getFcOptionList().get(i);
    	            
    	            if(fcOption.getValue().equals(adValue))
    	            {
    	            	fcOption.setIsSelected(true); 
    	            	isADValueAvailable = true;
    	            }
    	            else
    	            {
    	            	fcOption.setIsSelected(false);
    	            }
    	        }
    	        
    		if(isADValueAvailable)
    	        adDataContainer.put(adField.getFieldId(), adField);
    		
    		// getSelectedCountryCode returns "-1" when nothing is selected, so this condition
    		// means the template leaves the country empty.
    		if(showADValue && (templateValue == null || templateValue.equals("-1")))
    		{
		    	for(int i = 0; i < fcOptionList.size(); i++)
		        {
		            FcOption fcOption = fcOptionList.get(i);
		            
		            if(fcOption.getValue().equals(adValue))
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

    /**
     * Selects the option whose code equals the rule value in fieldValues[0], and ignores
     * multi-value inputs. The comparison is numeric, so "091" matches "91". A non-numeric value is
     * caught and printed, which can leave the selection partly updated.
     */
    public void fillMgmtRuleValue(JSONObject valueObj)
    {
	try
	{
	    if(valueObj.has("fieldValues"))
	    {
		JSONArray valueArray = valueObj.getJSONArray("fieldValues");
		JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
		AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
		if(!admpInput.getIsMultiple())
		{
		    Integer ruleValue = Integer.valueOf(admpInput.getValue());

		    if(fcOptionList.size() > 0)
		    {
			for(FcOption fcOption : fcOptionList)
			{
			    Integer code = Integer.valueOf(fcOption.getValue());

			    if(code.compareTo(ruleValue) == 0)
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
	catch (Exception e)
	{
	    e.printStackTrace();
	}
    }

    @Override
    public ArrayList<AdmpInput> getAdmpInputList()
    {
	// Returns exactly one input. It carries the code and label of the last selected option, or
	// "-1" and "" when nothing is selected.
	ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();

	try
	{
	    AdmpInput admpInput = new AdmpInput();
	    String selectedCountryCode = "-1";
	    String selectedCountryName = "";
	    for(FcOption fcOption : fcOptionList)
	    {
		if(fcOption.getIsSelected())
		{
		    selectedCountryCode = fcOption.getValue();
		    selectedCountryName = fcOption.getLabel();
		}
	    }
	    admpInput.setValue(selectedCountryCode);
	    admpInput.setName(selectedCountryName);
	    admpInputList.add(admpInput);
	}
	catch (Exception e)
	{
	    e.printStackTrace();
	}

	return admpInputList;
    }

    /**
     * Checks the current selection against a rule value. The rule value is parsed before the
     * criterion is checked, so it must be numeric even for the empty and not-empty checks. With
     * MATCH_CRITERIA_IS, the result is true when a selected option's code equals the rule value.
     * For example, with 10 selected and a rule of 20, criterion 3 returns true. Any other
     * criterion id returns false.
     */
    public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId)
    {
	try
	{
	    if(valueObj.has("fieldValues"))
	    {
		JSONArray valueArray = valueObj.getJSONArray("fieldValues");
		JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
		AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
		if(!admpInput.getIsMultiple())
		{
		    Integer dbValue = Integer.valueOf(admpInput.getValue());

		    if(matchCriteriaId == 4) // is empty
		    {
			if(hasEmptyValue())
			{
			    return true;
			}
			else
			{
			    return false;
			}
		    }

		    else if(matchCriteriaId == 5) // is not empty
		    {
			if(!hasEmptyValue())
			{
			    return true;
			}
			else
			{
			    return false;
			}
		    }

		    for(FcOption fcOption : fcOptionList)
		    {
			Integer code = Integer.valueOf(fcOption.getValue());

			if(matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS)
			{
			    if(code.compareTo(dbValue) == 0 && fcOption.getIsSelected())
			    {
				return true;
			    }

			}
			else if(matchCriteriaId == 3) // is not equal
			{
			    if(code.compareTo(dbValue) != 0 && fcOption.getIsSelected())
			    {
				return true;
			    }

			}
		    }
		}
	    }
	}
	catch (Exception e)
	{
	    e.printStackTrace();
	}
	return false;
    }

    /**
     * Returns the HTML-escaped label of the last selected option. When nothing is selected or the
     * value is "-1", it returns the default text instead.
     */
    public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt)
    {
	String selectedCountryName = "";
	String selectedCountryCode = "-1";
	for(FcOption fcOption : fcOptionList)
	{
	    if(fcOption.getIsSelected())
	    {
		selectedCountryName = EscapeUtil.escSplCharsAsHTML(fcOption.getLabel());
		selectedCountryCode = fcOption.getValue();
	    }
	}
	if(selectedCountryCode.equals("-1"))
	{
	    return this.getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
	}
	else
	{
	    return selectedCountryName;
	}
    }

    public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt)
    {
    	// Adds the help text after three spaces only when canAddHelpTxt is set.
    	String returnValue = rb.getString("admp.mgmt.fc_layout.component_text.no_country_selected");
    	if(canAddHelpTxt)
    	{
    		returnValue = returnValue + "   " +rb.getString("admp.mgmt.fc_layout.component_text.this_will_make_attribute_empty_in_ad");
    	}
    	return returnValue;
    }
    
    /* ################## Directory Editor ################################ */
    public void setFcOptionList(ArrayList<FcOption> userValue)
    {
    	// A null argument is ignored and the current list is kept. Any other list is stored as the
    	// same object, not copied.
    	if(userValue != null)
    	{
    		this.fcOptionList = userValue;
    	}
    }
    
    public ArrayList<FcOption> getFcOptionList()
    {
        // Returns the live list, so changes made by the caller change this component's selection.
        return this.fcOptionList;
    }

    /**
     * Returns the value of the first selected option, or "-1" when no option is selected.
     */
    public String getSelectedCountryCode()
    {
        for(int i = 0; i < fcOptionList.size(); i++)
        {
            FcOption fcOption = fcOptionList.get(i);
            if(fcOption.getIsSelected())
            {
                return fcOption.getValue();
            }
        }
        
        return "-1";
    }
    
    /**
     * Selects every option whose value equals countryCode exactly and deselects all the others.
     * The return value is always "-1", whether or not anything matched.
     */
    public String setSelectedCountry(String countryCode)
    {
        for(int i = 0; i < fcOptionList.size(); i++)
        {
            FcOption fcOption = fcOptionList.get(i);
            if(fcOption.getValue().equals(countryCode))
            {
            	fcOption.setIsSelected(true);
            }
            else
            {
            	fcOption.setIsSelected(false);
            }
        }
        
        return "-1";
    }
    
    /**
     * Builds a Criteria on the given column, using the comparator from ColumnFilterHandler for
     * matchCriteriaId. A USAGE_LOCATION column is compared with the selected country's "c" value,
     * or with "" when there is no row. Other columns are compared with
     * ReportAttributesUtil.getCountryValue. If an exception occurs, the method returns null.
     */
    public Criteria getCriteria(Column column, int matchCriteriaId, AdventNetResourceBundle rb)
    {
        Criteria criteria = null;
        
        Integer selectedCountryCode = -1;
        try
        {
            if(fcOptionList.size() > 0)
            {
                for(FcOption fcOption : fcOptionList)
                {
                    if(fcOption.getIsSelected())
                    {
                        selectedCountryCode = Integer.parseInt(fcOption.getValue());
                    }
                }
            }
            
            String inputValue = "";
            
            if(column.getColumnName().equalsIgnoreCase("USAGE_LOCATION"))
            {
				DataObject dataObject = CommonUtil.getPersistence().get("ADSMCountriesList", new Criteria(Column.getColumn("ADSMCountriesList", "countryCode"), selectedCountryCode, QueryConstants.EQUAL));
                
                if(!dataObject.isEmpty())
                {
                	Row row = dataObject.getFirstRow("ADSMCountriesList");
                    inputValue = (String)row.get("c");
                }
            }
            else
            {
            	inputValue = ReportAttributesUtil.getCountryValue(selectedCountryCode);
            }
            
            criteria = new Criteria(column, inputValue, ColumnFilterHandler.getComparator(matchCriteriaId));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        
        return criteria;
    }
    
    /**
     * Builds an LDAP filter from the last selected code. For example, with 250 selected, criterion
     * 1 gives "(countryCode=250)", criterion 3 gives "(!(countryCode=250))" and criterion 4 gives
     * "(!(c=*))". Any other criterion gives "". When nothing is selected, the code -1 is used.
     */
    public String getLdapQuery(Row attribRow, int matchCriteriaId, ArrayList domainList, AdventNetResourceBundle rb)
    {
		String ldapName =  "countryCode";
        
        if(matchCriteriaId == 4 || matchCriteriaId == 5)
        {
                ldapName = "c";
        }
        
        String ldapQuery = "";
        
        Integer selectedCountryCode = -1;
        try
        {
            if(fcOptionList.size() > 0)
            {
                for(FcOption fcOption : fcOptionList)
                {
                    if(fcOption.getIsSelected())
                    {
                        selectedCountryCode = Integer.parseInt(fcOption.getValue());
                    }
                }
            }
            String inputValue = selectedCountryCode.toString();
            switch(matchCriteriaId)
            {
                case 1: // is
                        ldapQuery = "(" + ldapName + "=" + inputValue + ")";
                        break;
                case 3: // is not equal
                        ldapQuery = "(!("+ ldapName + "=" + inputValue + "))";
                        break;
                case 4: // is empty
                        ldapQuery = "(!(" + ldapName + "=*))";
                        break;
                case 5: // is not empty
                        ldapQuery = "(" + ldapName + "=*)";
                        break;
                default:
                        break;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return ldapQuery;
    }
    
    /**
     * Turns a CSV cell into rule-value JSON. For co, a blank cell gives the value -1, and
     * otherwise the exact co name is looked up. For c, blank cells are not handled separately. A
     * name with no match throws a localized error that includes the line number. Any other
     * ldapName, or an empty country DataObject, produces only the "name" key.
     */
    public static JSONObject fillRuleValuesFormCSV(JSONObject fieldDetailJsonObj, String inputValue, Properties supportedProps) throws Exception
    {
        JSONObject fieldValuesObj = new JSONObject();
        
        String ldapName = (String)supportedProps.get("ldapName");
        int lineNo = (Integer)supportedProps.get("lineNo");
        DataObject dataObjectForCountryCode = (DataObject)supportedProps.get("dataObjectForCountryCode");
        AdventNetResourceBundle rb = (AdventNetResourceBundle)supportedProps.get("rb");

        if (ldapName.equalsIgnoreCase("co"))
        {
            String countryName = inputValue;
			if(countryName.trim().equalsIgnoreCase(""))
			{
				fieldValuesObj.put("isMultiple", "false");
				fieldValuesObj.put("value", -1);
				fieldValuesObj.put("multipleInput", new JSONArray());
			}
			else if(!dataObjectForCountryCode.isEmpty())
			{
				Row row = dataObjectForCountryCode.getRow("ADSMCountriesList", new Criteria(Column.getColumn("ADSMCountriesList", "co"), countryName, QueryConstants.EQUAL));

				if(row == null)
				{
					throw new Exception(MessageFormat.format(rb.getString("admp.mgmt.mgmt_rule_error.incorrect_country"), lineNo));
				}
				Integer countryValue = (Integer) row.get("countryCode");

				fieldValuesObj.put("isMultiple", "false");
				fieldValuesObj.put("value", countryValue);
				fieldValuesObj.put("multipleInput", new JSONArray());
			}
		}
        else if (ldapName.equalsIgnoreCase("c"))
        {
            String countryName = inputValue;
			if(!dataObjectForCountryCode.isEmpty())
			{
				Row row = dataObjectForCountryCode.getRow("ADSMCountriesList", new Criteria(Column.getColumn("ADSMCountriesList", "c"), countryName, QueryConstants.EQUAL));

				if(row == null)
				{
					throw new Exception(MessageFormat.format(rb.getString("admp.mgmt.mgmt_rule_error.incorrect_country"), lineNo));
				}
				Integer countryValue = (Integer) row.get("countryCode");

				fieldValuesObj.put("isMultiple", "false");
				fieldValuesObj.put("value", countryValue);
				fieldValuesObj.put("multipleInput", new JSONArray());
			}
		}

        fieldValuesObj.put("name", "");
        return fieldValuesObj;
    }
    
    /**
     * Only cmdletName "countryCode" is handled. If the input code has no country row, the returned
     * JSON is empty.
     */
    public static JSONObject getAdmpValueListFromValue(String inputValue, Properties supportedProps) throws Exception
    {  
  	  String cmdletName = (String)supportedProps.get("cmdletName");
        DataObject dataObjectForCountryCode=(DataObject)supportedProps.get("dataObjectForCountryCode");
  	  JSONObject fieldValuesObj = new JSONObject();
  	  
		if(cmdletName.equalsIgnoreCase("countryCode"))
		{
			int countryValue;
			Row row = dataObjectForCountryCode.getRow("ADSMCountriesList", new Criteria(Column.getColumn("ADSMCountriesList", "countryCode"), inputValue, QueryConstants.EQUAL));

			if (row != null)
			{
				countryValue = (Integer) row.get("countryCode");
				fieldValuesObj.put("isMultiple", "false");
				fieldValuesObj.put("value", countryValue);
				fieldValuesObj.put("name", "");
				fieldValuesObj.put("multipleInput", new JSONArray());
			}
		}
  	  return fieldValuesObj;
    }
    
    /**
     * Turns a stored rule value back into export properties. The "value" of the first entry must
     * be a String holding an integer. A value of -1 exports co with an empty value. An unknown
     * code, or an exception that is caught, returns empty Properties.
     */
    public static Properties getValueForExport(JSONArray fieldValues,Properties supportedProps)
    {
  	  Properties fieldProp = new Properties();
       DataObject dataObjectForCountryCode = (DataObject)supportedProps.get("dataObjectForCountryCode");
		JSONObject fieldValueJson = (JSONObject)fieldValues.get(0);
		Integer countryCode = Integer.parseInt((String)fieldValueJson.get("value"));
		
		if(countryCode.intValue() == -1)
		{
			fieldProp.put("ldapName", "co");
			fieldProp.put("value", "");
		}
		else
		{
			try
			{
				if(!dataObjectForCountryCode.isEmpty())
				{
					Row row = dataObjectForCountryCode.getRow("ADSMCountriesList", new Criteria(Column.getColumn("ADSMCountriesList", "countryCode"), countryCode, QueryConstants.EQUAL));
	
					if(row != null)
					{
						String countryName = (String) row.get("co");
						
						fieldProp.put("ldapName", "co");
						fieldProp.put("value", countryName);
					}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
  	  return fieldProp;
    }
}
