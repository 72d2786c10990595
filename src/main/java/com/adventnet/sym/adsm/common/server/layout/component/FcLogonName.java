/*
 * Manages a logon-name form field made of two parts: a name prefix, kept as the formatted value
 * inherited from FcNamingFormat, and a UPN suffix, kept in a nested FcOrgAttribute drop-down.
 * Input can come from persisted rows, client JSON, CSV files, bulk-layout tables, AD values or
 * rule JSON. Each of these is split at the last "@" into prefix and suffix, and the drop-down
 * option that matches the suffix is marked selected. For output the two parts are joined again
 * with "@" for AD attributes, display and rule matching. The suffix component is created lazily,
 * and the flags isUserChangedUpnSuffix and defaultValueUserInput decide whether the suffix and an
 * empty prefix count as user input. Static helpers convert rule values to and from their CSV text
 * form.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;

import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public  class FcLogonName extends FcNamingFormat
{
 
	private String domainName="";
	/**
	 * Nested drop-down that holds the UPN suffix options and the chosen or typed suffix. It stays
	 * null until initFcUpnSuffix creates it with column UPN_SUFFIX.
	 */
	FcOrgAttribute fcUpnSuffix;
	/**
	 * Captured from the layout field by the four-argument init and returned by getLayoutFieldId.
	 */
	Long layoutFieldId;
	/**
	 * True when the suffix differs from the suggested one, or when it was parsed from input that
	 * contained "@". It starts as true, and mergeUserData clears the suffix only when this flag is
	 * false in both the current and the previous user data.
	 */
	boolean isUserChangedUpnSuffix=true;
	
	
	/**
	 * Delegates with an empty JSON object.
	 */
	@Override
	public void init(FcLayoutField fcLayoutField)
	{
		init(fcLayoutField, new JSONObject());
	}

	
	@Override
	public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject)
	{
		try
		{
			Thread.dumpStack();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	
	/**
	 * Delegates with a null domain name.
	 */
	@Override
	public void init(DataObject dataObject, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject)
	{
		init(dataObject, fcLayoutField, fcComponentJsonObject, null);
		
	}

	
	/**
	 * Records the layout field id and runs the parent init. When the JSON is empty, it also loads
	 * the suffix from the DataObject's FcOrgAttributeVals rows for the given domain. A non-empty
	 * JSON leaves the suffix to init(JSONObject).
	 */
	@Override
	public void init(DataObject dataObject, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject, String domainName) 
	{
		layoutFieldId = fcLayoutField.getLayoutFieldId();
		super.init(dataObject, fcLayoutField, fcComponentJsonObject);

		if(fcComponentJsonObject.length()<=0)
		{
			if (dataObject != null)
			{
				try
				{
					// Needed before the nested init because fcUpnSuffix may still be null here.
					initFcUpnSuffix();
					fcUpnSuffix.init(dataObject, fcLayoutField, fcComponentJsonObject,"FcOrgAttributeVals",domainName);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				try
				{
					Thread.dumpStack();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Creates the suffix component only once, so later calls keep the existing instance with its
	 * options and typed value. Methods call it before using fcUpnSuffix because the field starts
	 * as null.
	 */
	public void initFcUpnSuffix()
	{
		if(fcUpnSuffix==null)
		{
			fcUpnSuffix = new FcOrgAttribute();
			fcUpnSuffix.setColumnName("UPN_SUFFIX");
		}
	}
	
	/**
	 * Restores the state that serializeToJSONObject writes: the parent fields, the nested
	 * "fcUpnSuffix" object and the two flags. If "fcUpnSuffix" is missing, get throws, the
	 * exception is printed and the flags are left as they were.
	 */
	@Override
	public void init(JSONObject fcComponentJsonObject)
	{
		try
		{
			super.init(fcComponentJsonObject);
			initFcUpnSuffix();
			fcUpnSuffix.init( (JSONObject)fcComponentJsonObject.get("fcUpnSuffix") );
			
			// A missing key defaults to true, which matches the field initializer.
			isUserChangedUpnSuffix = (fcComponentJsonObject.has("isUserChangedUpnSuffix"))? (Boolean)fcComponentJsonObject.get("isUserChangedUpnSuffix"):true ;
			if(fcComponentJsonObject.has("defaultValueUserInput"))
			{
				defaultValueUserInput=fcComponentJsonObject.getBoolean("defaultValueUserInput");
			}
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Delegates with a null domain name.
	 */
	@Override
	public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException
	{
		
		addRow(fcFieldRow, dataObj, (String)null);
		
	}

	/**
	 * Adds a row in layoutDatatableName that links the layout field id to the current format id.
	 * It then lets the suffix component add its own rows to FcOrgAttributeVals for the given
	 * domain.
	 */
	@Override
	public void addRow(Row fcFieldRow, DataObject dataObj, String domainName) throws DataAccessException
	{
		Row r = new Row(layoutDatatableName);
		r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
    	r.set("FORMAT_ID", getFormatId());
    	dataObj.addRow(r);
    	initFcUpnSuffix();
    	fcUpnSuffix.addRow(fcFieldRow, dataObj,"FcOrgAttributeVals",domainName);
	}

	
	/**
	 * Delegates with a null domain name.
	 */
	@Override
	public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj, Hashtable<Long,JSONObject> errorHandler, AdventNetResourceBundle rb) throws DataAccessException
	{
			return updateRow(fcLayoutField, dataObj, errorHandler, rb, null);
	}
	
	
	/**
	 * Looks up the FcLayoutFields row by field id, then the layout data row by that row's
	 * LAYOUT_FIELD_ID, and stores the current format id in it. If the field row is missing, an
	 * error entry with SEVERITY and MESSAGE FIELD_UNAVAILABILITY is put into errorHandler under
	 * the field id. The result is true only when both this row and the suffix rows were updated.
	 */
	@Override
	public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj, Hashtable<Long,JSONObject> errorHandler, AdventNetResourceBundle rb, String domainName) throws DataAccessException
	{
		Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), fcLayoutField.getFieldId(), QueryConstants.EQUAL);
		boolean isUpdated=false;
		
		try
		{
		    //update table which holds values from component
			Row fieldsRow = dataObj.getRow("FcLayoutFields", cri);
			
			if(fieldsRow != null)
			{
				cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), (Long)fieldsRow.get("LAYOUT_FIELD_ID"), QueryConstants.EQUAL);
				Row r = dataObj.getRow(layoutDatatableName, cri);
				if(r != null)
				{
					r.set("FORMAT_ID", getFormatId());
			    	dataObj.updateRow(r);
			    	isUpdated = true;
				}
			}
			else
			{
				JSONObject json = new JSONObject();
				json.put("SEVERITY", "FIELD_UNAVAILABILITY");
				json.put("MESSAGE", "FIELD_UNAVAILABILITY");
				errorHandler.put(fcLayoutField.getFieldId(), json);	
			}
			
			//update table which is formed by component depended fields
			boolean isOrgUpdated=fcUpnSuffix.updateRow( fcLayoutField,  dataObj,  errorHandler,  rb,"FcOrgAttributeVals", domainName);
		
			// Because of the AND, a missing field row or a failed suffix update gives false even
			// when the other part succeeded.
			isUpdated &=isOrgUpdated;
		}
		catch(Exception e)
		{
			// Any exception is printed, and the method returns whatever isUpdated held at that
			// point.
			e.printStackTrace();
		}
		
    	return isUpdated;
	}
	
	
	/**
	 * Copies user data into this component, but only when the user data field's component id is
	 * 24, which is the case where its component is cast to FcLogonName. The formatted value is
	 * always copied. The format id is copied only when the bulk-modification flag is 2. The suffix
	 * is copied only when the user typed a non-empty one and flagged it as changed; otherwise this
	 * component keeps its own suffix.
	 */
	@Override
	public void applyTemplate(FcLayoutField userDataField)
	{
		Long componentId = userDataField.getComponentId();
		if(componentId.intValue() == 24)
		{
			FcLogonName fcLogonName = (FcLogonName)userDataField.getIComponent();
			
			setFormattedValue(fcLogonName.getFormattedValue());
			
			if(userDataField.getIsEnabledForBulkModification() == 2)
			{
				setFormatId(fcLogonName.getFormatId());
			}
			
			/**
			 * Check if user has changed the domain name from drop down.
			 */
			
			initFcUpnSuffix();
			String userTypedValue = fcLogonName.getFcUpnSuffix().getUserTypedValue();
			if (userTypedValue != null && !userTypedValue.equals("") && fcLogonName.getIsUserChangedUpnSuffix())
			{
				fcUpnSuffix.setUserTypedValue(userTypedValue);
			}
		}
		
	}
	
	/**
	 * Compares this component, holding client input, with the suggested component in
	 * toClientField. Prefixes are compared case-sensitively and suffixes case-insensitively.
	 * Example: suggested prefix "P" with suffix "Lab", and user input "P" with suffix "lab",
	 * returns false and sets isUserChangedUpnSuffix to false.
	 */
	@Override
	public boolean isUserChangedValue(FcLayoutField toClientField)
	{
		boolean returnValue = false;
		FcLogonName toClientC = (FcLogonName)toClientField.getIComponent();
		
		//Compare suggested value and entered value
		String toClientValue = toClientC.getFormattedValue();
		String fromClientValue = getFormattedValue();
		if(!fromClientValue.equals(toClientValue))
		{
			returnValue = true;
		}
		
		//Compare whether the user changed domain value and new domain value
		FcOrgAttribute toClientCOrg = toClientC.getFcUpnSuffix();
		String toClientUserTypedVal = toClientCOrg.getUserTypedValue();
		
		initFcUpnSuffix();
		String fromClientUserTypedVal = fcUpnSuffix.getUserTypedValue();
		if(!toClientUserTypedVal.equalsIgnoreCase(fromClientUserTypedVal))
		{
			isUserChangedUpnSuffix=true;
			returnValue = true;
		}
		else
		{
			isUserChangedUpnSuffix=false;
		}
		// The user cleared a suggested prefix, so defaultValueUserInput is set and hasEmptyValue
		// no longer treats the empty prefix as unset.
		if(!toClientValue.equalsIgnoreCase("")&&(fromClientValue.equalsIgnoreCase("")))
		{
			defaultValueUserInput=true;
		}
		return returnValue;
	}

	/**
	 * Returns the parent JSON extended with domainName, both flags and the serialized suffix.
	 * init(JSONObject) reads the same keys back. If a put fails, the partly filled parent object
	 * is still returned.
	 */
	@Override
	public JSONObject serializeToJSONObject()
	{
		JSONObject fcLogonNameJsonObject = new JSONObject();
		try
		{
			fcLogonNameJsonObject = super.serializeToJSONObject();
			fcLogonNameJsonObject.put("domainName", domainName);
			fcLogonNameJsonObject.put("isUserChangedUpnSuffix", isUserChangedUpnSuffix);
			fcLogonNameJsonObject.put("defaultValueUserInput",defaultValueUserInput);
			initFcUpnSuffix();
			
			fcLogonNameJsonObject.put( "fcUpnSuffix", fcUpnSuffix.serializeToJSONObject() );
			
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return fcLogonNameJsonObject;
	}
	
	
	/**
	 * Delegates with no CSV configuration.
	 */
	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification)
	{
		setAttributesToAD(fcLayoutField, isModification, null);
	}
	
	
	/**
	 * Attribute 0 receives the full "prefix@suffix", and the optional attribute 1 receives the
	 * prefix alone. The branches are tried in this order. A new object with an empty value sets
	 * null. Bulk flag 1 nulls both attributes. A non-blank prefix writes the composed value. A
	 * modification with a blank prefix writes either a Properties holding the format id and suffix
	 * (bulk flag 2) or empty strings on both attributes. Field 2078 with a blank prefix gets an
	 * empty string.
	 */
	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification, Properties configProps)
	{
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		
		FcAttributes fcAttribute = fcAttributesList.get(0);
		
		if(!isModification && hasEmptyValue())
		{
			fcAttribute.setAttributeValue(null);
		}
		else if( fcLayoutField.getIsEnabledForBulkModification() == 1 )
		{
			fcAttribute.setAttributeValue(null);
			
			if(fcAttributesList.size() > 1)
			{
				FcAttributes fcUPNAttribute = fcAttributesList.get(1);
				fcUPNAttribute.setAttributeValue(null);
			}
		}
		else if(getFormattedValue().trim().length()>0)
		{
			String upnAttibVal = getFormattedValue();
			initFcUpnSuffix();
			if(fcUpnSuffix.getUserTypedValue().length()>0)
			{
				// Prefix P and suffix S give "P@S". With an empty suffix, attribute 0 holds just
				// "P".
				upnAttibVal = upnAttibVal +"@"+fcUpnSuffix.getUserTypedValue();
			}
			
			fcAttribute.setAttributeValue(upnAttibVal);
			if(fcAttributesList.size() > 1)
			{
				FcAttributes fcUPNAttribute = fcAttributesList.get(1);
				
				fcUPNAttribute.setAttributeValue(getFormattedValue());
			}
		}
		else if(isModification && getFormattedValue().trim().length() == 0)
		{
			if(fcLayoutField.getIsEnabledForBulkModification() == 2)
			{
				// In this branch attribute 0 holds a Properties object instead of a String, so
				// whatever reads the value must handle both types.
				Properties valueProps = new Properties();
				valueProps.put("prefixFormatId", Long.toString(getFormatId()));
				valueProps.put("suffixDomain", fcUpnSuffix.getUserTypedValue());
				fcAttribute.setAttributeValue(valueProps);
			}
			else
			{
				fcAttribute.setAttributeValue("");
				if(fcAttributesList.size() > 1)
				{
					FcAttributes fcUPNAttribute = fcAttributesList.get(1);
					fcUPNAttribute.setAttributeValue("");
				}
			}
		}
		else if(fcLayoutField.getFieldId().equals(new Long(2078)) && getFormattedValue().trim().length() == 0)
		{
			fcAttribute.setAttributeValue("");
		}
		
		// configProps comes from a CSV import. csvLdapNames lists the columns present in the file
		// and selectedLdapNames the columns chosen to apply. A column that is present but not
		// selected is skipped. A selected column with an empty prefix is also skipped, along with
		// attribute 1, unless clear-if-empty applies. overrideTemplateConfig replaces the field's
		// own clear-if-empty setting with the one in configProps.
		if(configProps != null)
		{
			String ldapName = fcAttribute.getAttribLdapName();
			ArrayList csvLdapNames = (ArrayList)configProps.get("csvLdapNames");
			ArrayList selectedLdapNames = (ArrayList)configProps.get("selectedLdapNames");
			if(csvLdapNames.contains(ldapName))
			{
				if(!selectedLdapNames.contains(ldapName))
				{
					dontUpdateAttributeInAD(fcAttribute);
				}
				else
				{
				
					boolean clearIfEmpty = fcLayoutField.getIsClearInADIfEmpty();
					boolean overrideTemplateConfig = ((Boolean)configProps.get("overrideTemplateConfig")).booleanValue();
					
					if(overrideTemplateConfig)
					{
						clearIfEmpty = ((Boolean)configProps.get("clearIfEmpty")).booleanValue();
					}
					
					if( getFormattedValue() != null && getFormattedValue().equals("") && !clearIfEmpty )
					{
						dontUpdateAttributeInAD(fcAttribute);

						if(fcAttributesList.size() > 1)
						{
							FcAttributes fcUPNAttribute = fcAttributesList.get(1);
							dontUpdateAttributeInAD(fcUPNAttribute);
						}
					}
				}
			}
			
			// If the second attribute's column is in the CSV but not selected, both attributes are
			// left unchanged in AD, even when the first one was selected.
			if(fcAttributesList.size() > 1)
			{
				FcAttributes fcUPNAttribute = fcAttributesList.get(1);
				String ldapName1 = fcUPNAttribute.getAttribLdapName();
				if(csvLdapNames.contains(ldapName1))
				{
					if(!selectedLdapNames.contains(ldapName1))
					{
						dontUpdateAttributeInAD(fcUPNAttribute);//userPrincipalName
						dontUpdateAttributeInAD(fcAttribute);
					}
				}
			}
		}
	}
	
	/**
	 * Ignores userDataField and delegates.
	 */
	@Override
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, FcLayoutField userDataField, Properties prop, FcFormDataContainer resultDataContainer)
	{
		setValueForBulkDisplay( fcLayoutField, prop, resultDataContainer);
	}
	
	/**
	 * Most fields are filled normally. Fields 2078 and 4127 are filled only when their companion
	 * checkbox field in resultDataContainer (2077 or 4110 respectively) is present and checked.
	 * Otherwise attribute 0 is set to null.
	 */
	@Override
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop, FcFormDataContainer resultDataContainer)
	{
		if( !fcLayoutField.getFieldId().equals(new Long(2078)) && !fcLayoutField.getFieldId().equals(new Long(4127)) )
		{
			setValueForBulkDisplay( fcLayoutField, prop);
		}
		else
		{
            FcLayoutField enableRemoteMbxField = null;
			if(fcLayoutField.getFieldId().equals(new Long(2078)))
			{
				enableRemoteMbxField = (resultDataContainer.get(new Long(2077)));
			}
			else 
			{
				enableRemoteMbxField = (resultDataContainer.get(new Long(4110)));
			}
			
			boolean isValueFilled = false;
			if(enableRemoteMbxField != null)
			{
				FcSingleCheckBox enableRemoteMbxComponent = (FcSingleCheckBox)enableRemoteMbxField.getIComponent();
				if(enableRemoteMbxComponent.isChecked())
				{
					setValueForBulkDisplay( fcLayoutField, prop);
					isValueFilled = true;
				}
			}
			if(!isValueFilled)
			{
				ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
				
				FcAttributes fcAttribute = fcAttributesList.get(0);
				fcAttribute.setAttributeValue(null);
			}
		}
	}
	
	
	/**
	 * A non-empty prefix is shown as prefix, "@" and the typed suffix in attribute 0. An empty
	 * prefix becomes "" when the column came from the CSV and the field is visible and editable,
	 * so the UI shows it as blank. Otherwise both attributes are set to null.
	 */
	@Override
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop) 
	{
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		initFcUpnSuffix();
		boolean showInUI = false;
		if(prop.get("csvLdapNames")!=null)
		{
			ArrayList csvLdapNames = (ArrayList)prop.get("csvLdapNames");
			if(csvLdapNames.contains(fcAttribute.getAttribLdapName()) && !fcLayoutField.getIsHidden() && !fcLayoutField.getIsReadOnly())
			{
				showInUI = true;
			}
		}
		if(!hasEmptyValue())
		{
			fcAttribute.setAttributeValue(getFormattedValue()+"@"+fcUpnSuffix.getUserTypedValue());
		}
		else
		{
			if(showInUI)
			{
				fcAttribute.setAttributeValue("");
			}
			else
			{
				fcAttribute.setAttributeValue(null);
				if(fcAttributesList.size() > 1)
				{
					FcAttributes fcUPNAttribute = fcAttributesList.get(1);
					fcUPNAttribute.setAttributeValue(null);
				}
			}
		}
	}
	
	/**
	 * Walks headerVector and valueVector in parallel and matches headers case-insensitively
	 * against attribute 0's LDAP name. A non-empty value is split into prefix and suffix, and the
	 * matching suffix option is selected. A blank value counts as filled only during modification.
	 * Every matching header is added to filledheaders, and the method returns whether a value was
	 * taken.
	 */
	@Override
	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop) throws Exception 
	{
		boolean isFilled = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		
		FcAttributes fcAttribute = fcAttributesList.get(0);
		String ldapName = fcAttribute.getAttribLdapName();
		// A missing isModification property means creation.
		boolean isModification = prop.get("isModification") != null ? ((Boolean)prop.get("isModification")).booleanValue() : false;
		for(int i=0;i<headerVector.size();i++)
		{
			String headerLdapName = headerVector.get(i).toString() ;
			
			String val = valueVector.get(i).toString();
			if( ldapName.equalsIgnoreCase(headerLdapName) )
			{
				if(val == null || val.trim().equals(""))
				{
					if(isModification)
					{
						isFilled = true;
					}
				}
				else
				{
					// The last "@" is used, so "a@b@c" gives prefix "a@b" and suffix "c".
					int dnsNameIndex = val.lastIndexOf("@");
					if ( dnsNameIndex != -1 )
					{
						isUserChangedUpnSuffix=true;
						initFcUpnSuffix();
						fcUpnSuffix.setUserTypedValue(val.substring(dnsNameIndex+1));
						val = val.substring(0, dnsNameIndex);
						
						ArrayList<FcOption> fcOptionList= fcUpnSuffix.getFcOptionList();
						for(FcOption fcOption:fcOptionList)
						{
							if(fcOption.getValue().trim().equalsIgnoreCase(fcUpnSuffix.getUserTypedValue().trim()))
							{
								fcOption.setIsSelected(true);
							}
							else
							{
								fcOption.setIsSelected(false);
							}
						}
					}
					else
					{
						// Without "@" the suffix is left untouched and flagged as unchanged, which
						// lets mergeUserData clear it later.
						isUserChangedUpnSuffix=false;
					}
						
					setFormattedValue(val);
					
					isFilled = true;
				}
				// Here val is the prefix after any split. For "@S" the prefix is "", so
				// defaultValueUserInput becomes true and the empty prefix counts as given.
				if(val.trim().equals(""))
				{
					defaultValueUserInput=true;
				}
				filledheaders.add(headerLdapName);
			}
		}
		return	isFilled;
	}

	/**
	 * Skips custom fields and empty values. Otherwise it finds the bulk-layout row for the object
	 * index id and type, creating and adding one if none exists, and stores attribute 0's current
	 * value in its column. That value is whatever an earlier call such as setValueForBulkDisplay
	 * left on the attribute.
	 */
	@Override
	public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException
	{
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		
		FcAttributes fcAttr = fcAttributesList.get(0);
		
		//if custom field or no value is filled then no need to enter data.
		if( !fcLayoutField.getIsCustomField() && !hasEmptyValue() )
		{
			String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
			
			
			if(bulkLayoutTableName != null && !bulkLayoutTableName.equals(""))
			{	
				
				Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
				
				if(row == null)
				{
					row = new Row(bulkLayoutTableName);
					row.set("OBJECT_INDEX_ID", objectIndexId);
					row.set("OBJECT_INDEX_TYPE", objectIndexType);
					dataObj.addRow(row);
				}
				row.set(fcAttr.getAttribColumnName(), fcAttr.getAttribValue());
				
				dataObj.updateRow(row);
			}
		}
	}

	/**
	 * Reads the first row of the bulk-layout table. hasValue is true when the column is non-null,
	 * or when the column was part of a CSV import even though it is null. The stored text is then
	 * split at the last "@" into prefix and suffix.
	 */
	@Override
	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException
	{
		boolean hasValue = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		
		FcAttributes fcAttr = fcAttributesList.get(0);
		String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
		
		if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("") &&!dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName))
		{
			Row row = dataObj.getFirstRow(bulkLayoutTableName);
			if(row != null)
			{
				if(row.get(fcAttr.getAttribColumnName()) != null)
				{
					hasValue = true;
				}
				else
				{
					//if the csv import contains any value, hasvalue is set as true.
					if(prop.get("csvLdapNames")!=null)
					{
						ArrayList csvLdapNames = (ArrayList)prop.get("csvLdapNames");
						if(csvLdapNames.contains(fcAttr.getAttribLdapName()))
						{
							hasValue = true;
						}
					}
				}
				// A null column becomes "", which clears the prefix and takes the no-"@" path that
				// marks the suffix as unchanged.
				String value = row.get(fcAttr.getAttribColumnName()) == null ? "" :(String)row.get(fcAttr.getAttribColumnName());
				setFormattedValue(value);
				int dnsNameIndex = value.lastIndexOf("@");
				if ( dnsNameIndex != -1 )
				{
					isUserChangedUpnSuffix=true;
					String upnPrefix = value.substring(0, dnsNameIndex);
					String upnSuffix = value.substring(dnsNameIndex+1);
					setFormattedValue(upnPrefix);
					initFcUpnSuffix();
					boolean isValueAvailable=false;
					for( FcOption fcOption : fcUpnSuffix.getFcOptionList())
					{
						if(fcOption.getValue().trim().equalsIgnoreCase(upnSuffix.trim()))
						{
							isValueAvailable=true;
							fcUpnSuffix.setUserTypedValue(upnSuffix);
							fcOption.setIsSelected(true);
							
						}
						else
						{
							fcOption.setIsSelected(false);
						}
						
					}
					//Add the UPN suffix value if not present in drop down .
					if(!isValueAvailable)
					{
						fcUpnSuffix.setUserTypedValue(upnSuffix);
					}
				}
				else
				{
					isUserChangedUpnSuffix=false;
				}
					
			}
		}
		return hasValue;
	}
	
	/**
	 * The value counts as empty only when the prefix is "" and the user did not deliberately enter
	 * an empty value. A null prefix counts as non-empty, and the suffix is never considered.
	 */
	@Override
	public boolean hasEmptyValue() {
		if(getFormattedValue()!=null&&getFormattedValue().equals("")&&!defaultValueUserInput)
			return true;
		return false;
	}
	/**
	 * Builds {"value": prefix, "domainName": suffix}. The typed suffix is used first, then the
	 * first selected option's value, and otherwise "".
	 */
	@Override
	public Object getValueForValidation() {
		  JSONObject valueObj = new JSONObject();
	        try {
	        	valueObj.put("value",getFormattedValue());
				valueObj.put("domainName","");
	            if(!("").equals(fcUpnSuffix.getUserTypedValue()))
	            {
	            	valueObj.put("domainName",fcUpnSuffix.getUserTypedValue());
	            }
	            else
	            {
	            	if(fcUpnSuffix.fcOptionList!=null)
	                {
		                for(int i=0;i<fcUpnSuffix.fcOptionList.size();i++)
		                {
		                    FcOption fcOption = fcUpnSuffix.fcOptionList.get(i);
		                    if(fcOption.getIsSelected())
		                    {
		                   	 valueObj.put("domainName",fcOption.getValue());
		                   	 break;
		                    }
		                }
	                }
	            }       
	        }
	        catch(Exception e)
	        {
	            e.printStackTrace();
	        }
	        
	        return valueObj;
	}
	
	/**
	 * Takes the first AD value for attribute 0 and splits it at the last "@". It stores a clone of
	 * the field, carrying the AD prefix and matching suffix option, in adDataContainer under the
	 * field id. When showADValue is set, this component's blank prefix is filled from AD. Its
	 * suffix is replaced when it is blank or equals the DNS name of prop's "domainName".
	 */
	@Override
	public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue)
	{
		
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		
		String ldapName = fcAttribute.getAttribLdapName();
		ArrayList valueList = (ArrayList)valuesList.get( ldapName );
		
		// Read before any AD value is applied, so the later checks compare against the template's
		// own values.
		String templateValue = getFormattedValue();
		
		String templateUpnSuffixValue = fcUpnSuffix.getUserTypedValue();
		
		if(valueList != null)
		{
			String adValue = (String)valueList.get(0);
			
			//Consider UPN name of AD
			int dnsNameIndex = adValue.lastIndexOf("@");
			
			String upnPrefix = "";
			String upnSuffix = "";
			
			// Without "@" the whole AD value is the prefix and the suffix stays "".
			if ( dnsNameIndex > -1 )
			{
				upnPrefix = adValue.substring(0, dnsNameIndex);
				upnSuffix = adValue.substring(dnsNameIndex + 1);
			}
			//No UPN suffix in the AD value
			else
			{
				upnPrefix= adValue;
			}
			
			
			
			
			// The AD-side values go to the cloned field's component, which is the object that
			// adDataContainer receives.
			FcLayoutField adField = fcLayoutField.clone();
			
			((FcLogonName)adField.getIComponent()).setFormattedValue(upnPrefix);
            
            
			FcLogonName upn=(FcLogonName)adField.getIComponent();
			
       		//set UPN suffix as per AD value
			boolean isValueAvailable=false;
			for( FcOption fcOption : upn.getFcUpnSuffix().getFcOptionList())
			{
				if(fcOption.getValue().trim().equalsIgnoreCase(upnSuffix.trim()))
				{
					isValueAvailable=true;
					upn.getFcUpnSuffix().setUserTypedValue(upnSuffix);
					fcOption.setIsSelected(true);
					
				}
				else
				{
					fcOption.setIsSelected(false);
				}
				
			}
			//Add the AD UPN suffix value if not present in drop down .
			if(!isValueAvailable)
			{
				upn.getFcUpnSuffix().setUserTypedValue(upnSuffix);
			}	
            adDataContainer.put(adField.getFieldId(), adField);
            //check if the template value is not filled and ad value is available then display ad value
            String defaultDomainDNSName=FcLayoutUtil.getDomainDNSName((String)prop.get("domainName"));
            
            if(showADValue)
            {
            	if(templateValue == null || templateValue.equals(""))
            	{
            		setFormattedValue(upnPrefix);
            	}

            	// A template suffix equal to the domain's DNS name is overwritten just like an
            	// empty one.
            	if(templateUpnSuffixValue == null || templateUpnSuffixValue.equals("") ||
            		templateUpnSuffixValue.equals(defaultDomainDNSName))
            	{
                     fcUpnSuffix.setUserTypedValue(upnSuffix);
            	}
            }
		}
	}
	
	/**
	 * Looks up the prefix in the resource bundle and escapes it for HTML. The suffix is not
	 * included.
	 */
	@Override
	public String getRuleFieldListDisplayValueForRuleCondition(AdventNetResourceBundle rb,boolean canAddHelpTxt)
	{
		return EscapeUtil.escSplCharsAsHTML( rb.getString( getFormattedValue() ) );
	}
	
	@Override
	public String getRuleFieldListDisplayValue(FcLayoutField fcLayoutField, AdventNetResourceBundle rb, boolean canAddHelpTxt)
	{
		return getRuleFieldListDisplayValue(rb,canAddHelpTxt);
	}
	/**
	 * Format id -4 shows the localized format name in braces. When both prefix and suffix are
	 * blank, the default text is returned without a suffix. A blank prefix with a format display
	 * name shows that name. In every other case the result is the localized text, "@" and the
	 * suffix, HTML-escaped.
	 */
	@Override
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb,boolean canAddHelpTxt)
	{
		String displayValue = getFormattedValue();
		if( getFormatId().intValue() == -4 )
		{
			displayValue = "{"+rb.getString( getFormatDisplayName() )+"}";
		}
		else
		{
			if( getFormattedValue().trim().length() == 0 && fcUpnSuffix.getUserTypedValue().trim().length() == 0)
			{
				return getRuleFieldListDefaultDisplayValue(rb,canAddHelpTxt);
			}
			else if( displayValue.equals("") && getFormatDisplayName() != null && !getFormatDisplayName().isEmpty() )
			{
				displayValue = getFormatDisplayName();
			}
		}
		
		return EscapeUtil.escSplCharsAsHTML( rb.getString( displayValue )+"@"+fcUpnSuffix.getUserTypedValue() );
	}

	
	/**
	 * Adds the help text only when canAddHelpTxt is set.
	 */
	@Override
	public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt)
	{
		String returnValue = rb.getString("admp.mgmt.fc_layout.component_text.no_value_specified");
		
		// Please note 3 space characters after the above text also
		if(canAddHelpTxt)
		{
			returnValue = returnValue + "   "+ rb.getString("admp.mgmt.fc_layout.component_text.this_will_make_attribute_empty_in_ad");
		}
		return returnValue ;
	}
	

	
	/**
	 * Reads the first entry of "fieldValues" and ignores multiple-value input. The value is parsed
	 * as a format id, and the known format's text and display name are set. Format ids other than
	 * -1 get braces around the display name. The entry's name is taken as the suffix, and the
	 * matching option is selected.
	 */
	@Override
	public void fillMgmtRuleValue(JSONObject valueObj)
	{
		try{
			
			if(valueObj.has("fieldValues")){
			JSONArray valueArray = valueObj.getJSONArray("fieldValues");
			JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
			
			AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
			
			String format = "";
			String formatDisplayName = "";
			
			if( !admpInput.getIsMultiple() )
			{
				String formatIdStr = admpInput.getValue() ;
				Long formatId = null;
				try
				{
					//if gets exception here i.e. value is not numeric then it has to be treated as normal 
					formatId = Long.parseLong(formatIdStr);
					
					/**
					 * -1 is for normal values.
					 * -4 is to identify that format is same as template.
					 */
					
					if(formatId.intValue() == -4)
					{
						format="%templateFormat%";
						formatDisplayName="admp.mgmt.user_mgmt.cre_template.text.same_as_template_format";
					}
					else
					{
						// An unknown numeric id is thrown as NumberFormatException so it takes the
						// same path as non-numeric text. For example, "42" missing from
						// formatIdVsValue becomes prefix "42" with format id -1.
						if(formatIdVsValue != null && formatIdVsValue.get( formatId ) != null)
						{
							format = formatIdVsValue.get( formatId ).toString();
							if(formatIdVsName != null && formatIdVsName.get( formatId ) != null)
							{
								formatDisplayName = formatIdVsName.get( formatId ).toString();
							}
							
							if(formatId != -1)
							{
								formatDisplayName = "{"+formatDisplayName+"}";
							}
							else
							{
								/**
								 * Same as user input for upn suffix
								 */
								setFormattedValue(""); 
							}
						}
						else
						{
							throw new NumberFormatException();
						}
					}
					// Runs only when parsing succeeded. On the catch path, the format value and
					// display name keep their previous contents.
					setFormatId(formatId);
					setFormatValue(format);
					setFormatDisplayName(formatDisplayName);
				}
				catch(NumberFormatException e)
				{
					/*
					 *If Exception occurs consider it as user's input value 
					 *So set that value to component with default format id
					 */
					
					setFormatId( -1L );
					setFormattedValue(formatIdStr);
				}
				
				initFcUpnSuffix();
				// For rule values, the AdmpInput name carries the suffix.
				String ruleValue = admpInput.getName();

				boolean isValueAvailable=false;
				ArrayList<FcOption> fcOptionList = fcUpnSuffix.getFcOptionList();
				for(FcOption fcOption:fcOptionList)
				{
					if( fcOption.getValue().trim().equalsIgnoreCase(ruleValue.trim()))
					{
						isValueAvailable=true;
						fcUpnSuffix.setUserTypedValue(ruleValue);
						fcOption.setIsSelected(true);
					}
					else
					{
						fcOption.setIsSelected(false);
					}
				}
				
				//Add value if not present in drop down .
				if(!isValueAvailable)
				{
					fcUpnSuffix.setUserTypedValue(ruleValue);
				}
			}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void setDomainName(String domainName) {
		
	}

	public String getDomainName() {
		return domainName;
	}

	public FcOrgAttribute getFcUpnSuffix() {
		return fcUpnSuffix;
	}

	public Long getLayoutFieldId() {
		return layoutFieldId;
	}

	public boolean getIsUserChangedUpnSuffix() {
		return isUserChangedUpnSuffix;
	}
	
	/**
	 * Acts on fcLayoutField's component, not on this one. It clears the suffix when neither that
	 * component nor the previous user data flagged the suffix as changed, so an unchanged suffix
	 * is not carried over.
	 */
	@Override
	public void mergeUserData(FcLayoutField fcLayoutField, FcLayoutField previousUserDataField) 
	{
		//if neither user nor previous user data changed the upn suffix, the upn suffix is cleared.
		 FcLogonName fcLogonName = (FcLogonName) fcLayoutField.getIComponent();
		 
		 boolean isPrevUpnSuffixChanged=false;
		 if(previousUserDataField != null)
		 {
			FcLogonName prevLogonName = (FcLogonName) previousUserDataField.getIComponent();
			isPrevUpnSuffixChanged=prevLogonName.getIsUserChangedUpnSuffix();
		 }
		
		if(!fcLogonName.getIsUserChangedUpnSuffix() && !isPrevUpnSuffixChanged)
		{
			fcLogonName = (FcLogonName) fcLayoutField.getIComponent();
			fcLogonName.initFcUpnSuffix();
			fcLogonName.getFcUpnSuffix().setUserTypedValue("");
		}
	}
	
	/**
	 * Applies only when the IAM app id is 3. It fetches the authorized account details for the
	 * domain and removes each suffix option whose trimmed value maps to false in
	 * WaadSelectedDomainsHash. Options missing from the hash are kept.
	 */
	@Override
	public void setAuthorizationDetails(FcLayoutField fcLayoutField,
			JSONObject authorizationDetails) {
		try
		{
			ADMPAuthObject authObject = (ADMPAuthObject)authorizationDetails.get("authObject");
			String adDomainName = (String) authorizationDetails.get("domainName");
			
		    if(fcLayoutField.getIamAppId().intValue() == 3 )
		    {
		    	Hashtable iamAppAccountDetails = authObject.getAuthorizedIamAppAccountDetails(adDomainName, 3);
		    	
		    	if(iamAppAccountDetails != null)
		    	{
		    		Hashtable waadSelectedDomainsHash =  (Hashtable)iamAppAccountDetails.get("WaadSelectedDomainsHash");
		    		ArrayList<FcOption> fcOptionList= fcUpnSuffix.getFcOptionList();
		    		for(int i=0;i<fcOptionList.size();i++)
		    		{
		    			FcOption fcOption = fcOptionList.get(i);
		    			if(waadSelectedDomainsHash.containsKey(fcOption.getValue().trim()) && ! (Boolean)waadSelectedDomainsHash.get(fcOption.getValue().trim()))
		    			{
		    				fcOptionList.remove(i);
		    				// Stepping back after a removal keeps the loop from skipping the
		    				// element that shifted into index i.
		    				i--;
		    			}
		    		}
		    	}
		    }
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	


	/**
	 * Builds "prefix@suffix" and tests it against the first non-multiple rule value. IS compares
	 * equal ignoring case, CONTAINS does a lowercase substring test, and criterion 6 a lowercase
	 * prefix test. Criteria 4 and 5 test hasEmptyValue and its negation without looking at the
	 * rule value. Example: prefix P and suffix S match "p" under criterion 6. Unknown criteria and
	 * exceptions give false.
	 */
	@Override
	public boolean isConditionSatisfied(JSONObject valueObj,int matchCriteriaId) 
	{
		try
		{
			if(!valueObj.has("fieldValues"))
			{
				return false;
			}
			
			JSONArray valueArray = valueObj.getJSONArray("fieldValues");
			JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
			
			AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
			
			if( admpInput.getIsMultiple() )
			{
				return false;
			}

			String dbValue = admpInput.getValue();
			String userData = getFormattedValue() ;
			userData = userData+ "@" + fcUpnSuffix.getUserTypedValue();
			if(matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS)
            {
                if(userData.equalsIgnoreCase(dbValue))
                {
                    return true;
                }
            }
            else if(matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_CONTAINS)
            {
                if(userData.toLowerCase().contains(dbValue.toLowerCase()))
                {
                    return true;
                }
            }
            else if(matchCriteriaId == 6)
           	{
           		if(userData.toLowerCase().startsWith(dbValue.toLowerCase()))
           		{
           			return true;
           		}
           	}
            else if( matchCriteriaId == 4 )
            {
                if(hasEmptyValue())
                {
                    return true;
                }
            }
            else if( matchCriteriaId == 5 )
            {
                if(!hasEmptyValue())
                {
                    return true;
                }
            }
			return false;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	
	public static JSONObject fillRuleValuesFormCSV(JSONObject fieldDetailJsonObj,String inputValue, Properties supportedProps) throws Exception
	{
		JSONObject fieldValuesObj=new JSONObject();
		
		Boolean isRulingField = fieldDetailJsonObj.getBoolean("isRulingField");
		Long fieldId = fieldDetailJsonObj.getLong("fieldId");
		
		int lineNo=(Integer)supportedProps.get("lineNo");
		Hashtable<String ,Long> formatValueVsId = (Hashtable)supportedProps.get("formatValueVsId");
		AdventNetResourceBundle rb = (AdventNetResourceBundle)supportedProps.get("rb");
		ArrayList<Long> namingFormatFields = new ArrayList<Long>(Arrays.asList( 2004L,2504L,2012L,2512L));
		if(!isRulingField && namingFormatFields.contains(fieldId)) 
		{
			String mail = inputValue;
			 // Only array[0], the text before the first "@", and array[1] are read.
			 String[] array = mail.split("@");
			 
			 String val=array[0].trim();
			 if(val.length()>1)
			 {
				 // Drops the first and last characters, which are the braces, so "{First}" becomes
				 // "First". A single character is kept as it is.
				 val=val.substring(1, val.length()-1);
			 }
			 if(val.trim().equalsIgnoreCase(""))
			 {
				 // "@name" with no format text gives -1, which is the form getValueForExport
				 // writes for -1, so the two round-trip.
				 fieldValuesObj.put("value", -1);
				
			 }
			 else if(val.trim().equalsIgnoreCase("%templateFormat%"))
			 {
				 fieldValuesObj.put("value", -4);
				 
			 }
			 else if(formatValueVsId.containsKey(val.toLowerCase()))
			 {

				 fieldValuesObj.put("value", formatValueVsId.get(val.toLowerCase()));
				 	
			 }
			 else
			 {
				 throw new Exception(MessageFormat.format(rb.getString("admp.mgmt.mgmt_rule_error.notSupportedFormat"), lineNo));
			 }
			 
			 if( array.length >1 )
			 {
				 fieldValuesObj.put("name",array[1]);
				 
			 }
			 else
			 {
				 throw new Exception(MessageFormat.format(rb.getString("admp.mgmt.mgmt_rule_error.domainerror"), lineNo));
			 }
			 fieldValuesObj.put("isMultiple","false");
			 fieldValuesObj.put("multipleInput",new JSONArray());
			 
		 }
		 else
		 {
			 String mail = inputValue;
			fieldValuesObj.put("value", mail);
			
			 fieldValuesObj.put("isMultiple","false");
			fieldValuesObj.put("name","");
			fieldValuesObj.put("multipleInput",new JSONArray());
			 
		 }
		return fieldValuesObj;
	}

	public static Properties getValueForExport(JSONArray fieldValues,Properties supportedProps) 
	{

		Properties fieldProp=new Properties();
		JSONObject fieldValueJson  = (JSONObject) fieldValues.get(0);
		Hashtable<Long,String> formatIdVsValue = (Hashtable)supportedProps.get("formatIdVsValue");
		
		Boolean isCondition = (Boolean)supportedProps.get("isCondition");
		Long fieldId = (Long)supportedProps.get("fieldId");
		ArrayList<Long> namingFormatFields = new ArrayList<Long>(Arrays.asList( 2004L,2504L,2012L,2512L));
		
		
		if(!isCondition)
		{
			if(((String)fieldValueJson.get("value")).equalsIgnoreCase("-1"))
			{
				 
				fieldProp.put("value", "@"+URLDecoder.decode((String)fieldValueJson.get("name")));
			}
			else if(((String)fieldValueJson.get("value")).equalsIgnoreCase("-4"))
			{
				
				fieldProp.put("value", "{%templateFormat%}"+"@"+URLDecoder.decode((String)fieldValueJson.get("name")));
			}
			else if(namingFormatFields.contains(fieldId))
			{
				String mail = "{"+formatIdVsValue.get(Long.parseLong((String) fieldValueJson.get("value")))+"}";
				if(!((String)fieldValueJson.get("name")).equals(""))
				{
	                 mail+="@"+ (String)fieldValueJson.get("name");
	            }
	            
	            fieldProp.put("value",mail);
	            
			}
			else
			{
				String mail = (String)fieldValueJson.get("value");
				if(!((String)fieldValueJson.get("name")).equals(""))
				{
	                 mail+="@"+ (String)fieldValueJson.get("name");
	            }
					
	            fieldProp.put("value",mail);
                // The pattern matches two literal backslashes and the replacement writes one, so
                // each doubled backslash in the decoded text collapses to a single one.
                fieldProp.put("value", URLDecoder.decode((String)fieldProp.get("value")).replaceAll("\\\\\\\\", "\\\\"));
			}
		}
		else
		{
			 fieldProp.put("value", URLDecoder.decode((String)fieldValueJson.get("value")).replaceAll("\\\\\\\\", "\\\\"));
		}
		
		return fieldProp;
	}
	
}
