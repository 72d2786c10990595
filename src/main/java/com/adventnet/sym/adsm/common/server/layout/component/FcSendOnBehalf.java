/*
 * Keeps a list of (value, label) options for one delegation attribute and moves that list between
 * Active Directory, CSV import, bulk-layout table rows and a user's template layout. The ldap name
 * of the field's first attribute picks the branch: sendAs and fullPermission, the
 * O365_DELEGATION_LDAP_NAME names, ResourceDelegates, or a mailbox-object default. That choice
 * decides which tables and columns turn stored identifiers into display labels. Options come in
 * through setValuesFromAD, fillValuesFromCSV, fillFromBulkLayoutTable and applyTemplate, and go
 * out through setAttributesToAD, setValueForBulkDisplay and addRowForBulkMgmt. The shared
 * userModifiedInUI flag is serialized, saved as a "-" marker row and read back from it, and while
 * it is set mergeADValues leaves the options alone.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.popup.datasource.UsersAndSecurityGroupsDataSource;
import com.adventnet.sym.adsm.common.server.security.ADMPEncoder;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * All option storage and the contains helper come from FcMultipleSelection; this subclass only
 * decides how options are resolved, merged and written.
 */
public class FcSendOnBehalf extends FcMultipleSelection {

    private static final String sendAsLdapName             = "sendAs";
    private static final String fullPermission             = "fullPermission";
    /**
     * These three names share one path everywhere: lookups by OBJECT_ID in the O365 tables, with a
     * GROUP_ID column taking priority over OBJECT_ID when a row carries one.
     */
    private static final String O365_DELEGATION_LDAP_NAME[] = { "exchOnlineSendAs", "exchOnlineFullPermission", "GrantSendOnBehalfTo" };
    private static final String RESOURCEDELEGATES          = "ResourceDelegates";
    /**
     * Starts true, so a component built without JSON counts as user-edited; CSV filling and
     * reading bulk rows clear it, and a "-" bulk row sets it again.
     */
    boolean userModifiedInUI = true;

    @Override
    public void init(FcLayoutField fcLayoutField) {
        // Passing an empty object means the JSON check in the overload never fires, so the flag
        // keeps its default of true.
        init(fcLayoutField, new JSONObject());
    }

    @Override
    public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
        super.init(fcLayoutField, fcComponentJsonObject);
        try {
        // The flag is overwritten only when the key exists; if getBoolean fails on a non-boolean
        // value, the catch prints the error and the flag keeps its previous value.
        if (fcComponentJsonObject.length() != 0 && fcComponentJsonObject.has("userModifiedInUI") ) {
            userModifiedInUI = fcComponentJsonObject.getBoolean("userModifiedInUI");
        }
        }catch(Exception ex){
            ex.printStackTrace();
        }
     }

    @Override
    public void init(DataObject dataObject, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
    	super.init(dataObject, fcLayoutField, fcComponentJsonObject);
    	try {
            // Same rule as the two-argument init, applied after the DataObject-based
            // initialisation of the superclass.
            if (fcComponentJsonObject.length() != 0 && fcComponentJsonObject.has("userModifiedInUI") ) {
                userModifiedInUI = fcComponentJsonObject.getBoolean("userModifiedInUI");
            }
            }catch(Exception ex){
                ex.printStackTrace();
            }
    }

    @Override
    public JSONObject serializeToJSONObject() 
    {
        JSONObject fcMultipleSelectionJsonObject = new JSONObject();

        try {
            // If the superclass call throws, the empty object created above is returned without
            // the flag; if only the put fails, the superclass data is returned without it.
            fcMultipleSelectionJsonObject = super.serializeToJSONObject();
            fcMultipleSelectionJsonObject.put("userModifiedInUI",userModifiedInUI);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fcMultipleSelectionJsonObject;
    }
    @Override
    public void applyTemplate(FcLayoutField userDataField){
        Long componentId= userDataField.getComponentId();
        // The user layout's options replace this template's options only for component id 29; for
        // any other id the template values stay, and the cast below assumes the user field's
        // component is an FcSendOnBehalf.
        if(componentId.intValue() == 29)
        {
            FcSendOnBehalf userC = (FcSendOnBehalf)userDataField.getIComponent();
            ArrayList<FcOption> userValue= userC.getFcOptionList();
            logg.log(Level.INFO," User Value updated over the template value for Send On Behalf / Send AS ");
            setFcOptionList(userValue);//Setting value from user data layout
            
        }
    }
    @Override
    public boolean hasEmptyValue()
    {
        // An empty option list is what turns into a null AD attribute, a blank bulk row or the
        // default "no user selected" text in the methods below.
        if (fcOptionList.size() == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void mergeADValues(FcLayoutField adDataField, FcLayoutField userDataField, Properties configProps)
    {
        try {
            if( userDataField != null )
            {
                FcSendOnBehalf userCom = (FcSendOnBehalf)userDataField.getIComponent();
                // A user field whose values were edited in the UI wins over AD: the method returns
                // early and this list is left untouched.
                if( userCom.userModifiedInUI )
                    return;
            }
            boolean appendToAD = false;
           if( configProps != null )
           {
               // Both keys are unboxed from Properties, so a missing key throws; the catch at the
               // end prints it and no AD values are appended.
               boolean overrideTemplateConfig = (boolean)configProps.get("overrideTemplateConfig");
               if( overrideTemplateConfig )
               {
                   appendToAD = (boolean)configProps.get("appendValues");       
               }
           }

           if( appendToAD )
           {
               FcSendOnBehalf adCom = (FcSendOnBehalf)adDataField.getIComponent();
                   ArrayList<FcOption> thisValue = getFcOptionList();
                   ArrayList<FcOption> adValue = adCom.getFcOptionList();

                   for( int i=0; i<adValue.size(); i++ )
                    {
                       FcOption adValueObj = adValue.get(i);
                    
                       // Appends only AD entries that the inherited contains check does not find
                       // already, keeping the template order first; for example template [A, B]
                       // plus AD [B, C] gives [A, B, C].
                       if( !contains(thisValue,adValueObj) )
                       {
                           thisValue.add(adValueObj);
                       }
                    }
               }
           }catch(Exception e)
           {
               e.printStackTrace();
           }
       }
    
    @Override
    public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification)
    {
        // A null configProps skips the CSV column filter in the three-argument overload.
        setAttributesToAD( fcLayoutField, isModification, null);    
    }
    
    @Override
    public void setAttributesToAD( FcLayoutField fcLayoutField, boolean isModification, Properties configProps)
    {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);
        
        // When creating an object with no options, the attribute is set to null; when the field is
        // enabled for bulk modification it is set to null whatever the options are.
        if(!isModification && hasEmptyValue())
        {
            fcAttribute.setAttributeValue(null);
            
        }
        else if(fcLayoutField.getIsEnabledForBulkModification() == 1) {
            
            fcAttribute.setAttributeValue(null);
        }
        else
        {
            ArrayList<String> tempList = new ArrayList<String>();
            for (int i = 0; i < fcOptionList.size(); i++) {
                FcOption option = fcOptionList.get(i);
                // Only the trimmed option values are written, never the labels, so " abc " becomes
                // "abc".
                tempList.add(option.getValue().trim());
            }
            fcAttribute.setAttributeValue(tempList);
        }
        
        if( configProps != null )
        {
            String ldapName = fcAttribute.getAttribLdapName();
            ArrayList csvLdapNames = (ArrayList)configProps.get("csvLdapNames");
            ArrayList selectedLdapNames = (ArrayList)configProps.get("selectedLdapNames");
            
            // When configProps is given, both lists must be present; an attribute that is a CSV
            // column but was not among the selected columns is marked so its value is not written
            // to AD.
            if( csvLdapNames.contains(ldapName) && !selectedLdapNames.contains(ldapName) )
            {
                dontUpdateAttributeInAD(fcAttribute);
            }
        }
    }
    
    @Override
    public void setValueForBulkDisplay(FcLayoutField fcLayoutField,Properties prop) {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);
        String ldapName = fcAttribute.getAttribLdapName();
        boolean showInUI = false;
        if( prop.get("csvLdapNames") != null )
        {
            ArrayList csvLdapNames = (ArrayList)prop.get("csvLdapNames");
            if( csvLdapNames.contains(fcAttribute.getAttribLdapName()) && 
                !fcLayoutField.getIsHidden() && !fcLayoutField.getIsReadOnly() )
                showInUI = true;
        }
        if(!hasEmptyValue())
        {
            ArrayList<String> tempList = new ArrayList<String>();
            for (int i = 0; i < fcOptionList.size(); i++) 
            {
                FcOption option = fcOptionList.get(i);
                // For sendAs, fullPermission and the O365 names, the stored values are
                // identifiers, so the display shows the HTML-decoded labels; other attributes show
                // the values themselves.
                if (Arrays.asList(sendAsLdapName,fullPermission).contains(ldapName) || Arrays.asList(O365_DELEGATION_LDAP_NAME).contains(ldapName) ) {
                    tempList.add(ADMPEncoder.decodeHTML(option.getLabel()));
                } else {
                    tempList.add(option.getValue());
                }
            }
            fcAttribute.setAttributeValue(tempList);
        }
        else
        {
            // With no options the display attribute is null rather than an empty list.
            fcAttribute.setAttributeValue(null);
        }
    }

  
  @Override
  public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector,
	            Vector valueVector, ArrayList filledheaders, Properties prop) throws Exception {

			boolean isFilled = false;

			/* get AttributeObject from FcLayoutField */
			ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
			FcAttributes fcAttribute = fcAttributesList.get(0);

			/* get LDAP name of this Field */
			String ldapName = fcAttribute.getAttribLdapName();

			/* iterates through CSV header vector */
			for (int i = 0; i < headerVector.size(); i++) {

				/* headerLdapName is compared with this ldapName, ignoring case */
				String headerLdapName = headerVector.get(i).toString();

				// Header names are matched to the ldap name ignoring case; every matching column
				// is processed, so a later matching column replaces the options set by an earlier
				// one.
				if (ldapName.equalsIgnoreCase(headerLdapName)) {

					String value = valueVector.get(i).toString();

					/* split the CSV cell into its multiple values */
					String[] multiValuesArray = FcLayoutUtil.getMultiValuesFromCSV(value);
					ArrayList list = new ArrayList();

					/* convert Array into ArrayList */
					for (String string : multiValuesArray) {
						list.add(string);
					}

					// The split cell values are escaped for this attribute's column before they
					// are used as lookup criteria, and the escaped strings are also what unmatched
					// values are compared against at the end.
					ArrayList<String> escapedList = FcLayoutUtil.getEscapedList(list, fcAttribute.getAttribColumnName());

					/* options built from the database rows; set as this component's FcOptionList */
					ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();
					ArrayList<String> updatedValues = new ArrayList<String>();

					/* tables, columns and criteria column used to look up the CSV values */
					String[] tableArray;
					String[] requiredColumns;
					String criteriaColumn = "";
					boolean checkIsDeleted = false;
					// The CSV holds distinguished names for sendAs and fullPermission, which are
					// looked up in the user and group tables and stored as SID_STRING values with
					// the DN as label.
					if (Arrays.asList(sendAsLdapName, fullPermission).contains(ldapName)) {
						tableArray = new String[] { "ADSMUserGeneralDetails", "ADSMGroupGeneralDetails" };
						requiredColumns = new String[] { "DISTINGUISHED_NAME", "SID_STRING" };
						criteriaColumn = "DISTINGUISHED_NAME";
						checkIsDeleted = true;
					} else if(Arrays.asList(O365_DELEGATION_LDAP_NAME).contains(ldapName)){
						tableArray = new String[] { "O365Groups", "O365Users" };
						requiredColumns = new String[] {"DISPLAY_NAME", "OBJECT_ID"};
						criteriaColumn = "OBJECT_ID";
						checkIsDeleted = true;
					} else {
						// Every other attribute looks up mailbox objects by distinguished name,
						// keeping the DN as value and NAME as label.
						tableArray = new String[] { "ADSMMailBoxObjects" };
						requiredColumns = new String[] {"NAME","DISTINGUISHED_NAME"};
						criteriaColumn = "DISTINGUISHED_NAME";
					}

					ArrayList dbValuesList = FcLayoutUtil.getValuesFromTable(tableArray, requiredColumns,
							criteriaColumn, escapedList, checkIsDeleted);

					/* each row of dbValuesList becomes one (value, label) option */
					for (int m = 0; m < dbValuesList.size(); m++) {
						Properties dbValueProp = (Properties) dbValuesList.get(m);

						String tmpLabel = "";
						String tmpValue = "";

						// updatedValues is not filled on this branch, which is why the
						// missing-value check below leaves sendAs and fullPermission out.
						if (Arrays.asList(sendAsLdapName, fullPermission).contains(ldapName)) {
							tmpLabel = dbValueProp.getProperty("DISTINGUISHED_NAME");
							tmpValue = dbValueProp.getProperty("SID_STRING");
						} else if (Arrays.asList(O365_DELEGATION_LDAP_NAME).contains(ldapName)) {
							tmpLabel = dbValueProp.getProperty("DISPLAY_NAME");
							if (dbValueProp.getProperty("OBJECT_ID") != null) {
								tmpValue = dbValueProp.getProperty("OBJECT_ID");
							}
							// When a row has GROUP_ID it overrides OBJECT_ID as the option value.
							if (dbValueProp.getProperty("GROUP_ID") != null) {
								tmpValue = dbValueProp.getProperty("GROUP_ID");
							}
							updatedValues.add(tmpValue);
						} else {
							tmpLabel = dbValueProp.getProperty("NAME");
							tmpValue = dbValueProp.getProperty("DISTINGUISHED_NAME");
							updatedValues.add(tmpValue);
						}

						/* Adding fcOption list */
						FcOption fcOption = new FcOption(tmpValue, tmpLabel);
						fcOptionList.add(fcOption);
					}

					// Only the mailbox-object default keeps CSV values that matched no row, using
					// each value as both value and label; for example three DNs with two matches
					// add the third DN as its own option. Unmatched sendAs, fullPermission and
					// O365 values are dropped.
					if ((escapedList.size() != updatedValues.size())
							&& (Arrays.asList(sendAsLdapName, fullPermission).contains(ldapName) == false)
							&& (Arrays.asList(O365_DELEGATION_LDAP_NAME).contains(ldapName) == false)) {
						addMissingFcOption(escapedList, updatedValues, fcOptionList);
					}

					/* Updating "fcOptionList" with list */
					setFcOptionList(fcOptionList);

					// Records the header as consumed so the caller can tell which CSV columns were
					// applied.
					filledheaders.add(headerLdapName);

					/* since this is filled from CSV, return true at the end of the method */
					isFilled = true;
                    // Values loaded from CSV are not UI edits, so a later mergeADValues is allowed
                    // to append AD values to them.
                    userModifiedInUI=false;
				}
			}

			return isFilled;
		}

  @Override
  public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId ) throws DataAccessException{
    ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
    FcAttributes fcAttr =  fcAttributesList.get(0);
	// The template category decides whether this is a modify operation, which controls the "-"
	// marker row below.
	boolean isModification = FcLayoutUtil.isModifyObjectCategory(templateCategoryId);

        
        // Custom fields write nothing to the bulk table.
        if(!fcLayoutField.getIsCustomField())
        {
            String bulkLayoutTableName=fcAttr.getBulkLayoutTableName();
            
            if( (bulkLayoutTableName != null) && !( bulkLayoutTableName.equals("") ) )
            {
                
                // Existing rows for this object index are deleted first only for the user and AD
                // data types, so those are rewritten rather than duplicated; rows for any other
                // type are only appended.
                if( objectIndexType.intValue() == FcExecuteActionConstants.userDataId || objectIndexType.intValue() == FcExecuteActionConstants.adDataId )
                {
                    Criteria cri = new Criteria(Column.getColumn( bulkLayoutTableName,"OBJECT_INDEX_ID"),objectIndexId,0);
                    cri = cri.and( new Criteria(Column.getColumn( bulkLayoutTableName, "OBJECT_INDEX_TYPE"), objectIndexType, 0) );
                    dataObj.deleteRows(bulkLayoutTableName, cri);
                }
                
                if(!hasEmptyValue())
                {
                    // Each option becomes its own row, storing only the value in the attribute's
                    // column.
                    for(FcOption fcOption : getFcOptionList())
                    {
                        Row row = new Row(bulkLayoutTableName);
                        row.set("OBJECT_INDEX_ID",objectIndexId);
                        row.set("OBJECT_INDEX_TYPE",objectIndexType);
                        row.set(fcAttr.getAttribColumnName(),fcOption.getValue() );
                        
                        dataObj.addRow(row);
                    }
                }
                else if( hasEmptyValue() && (bulkLayoutTableName != null) && !( bulkLayoutTableName.equals("") ) )
                {
                    Row row = new Row(bulkLayoutTableName);
                    row.set("OBJECT_INDEX_ID",objectIndexId);
                    row.set("OBJECT_INDEX_TYPE",objectIndexType);
                    row.set(fcAttr.getAttribColumnName(),"");
                    dataObj.addRow(row);
                }

            // "-" row marks a value modified by the user in the UI
            if( (isModification) && (objectIndexType.intValue() == FcExecuteActionConstants.userDataId) && (userModifiedInUI) && ((bulkLayoutTableName != null) && !( bulkLayoutTableName.equals("") )) )
            {
                Row row = new Row(bulkLayoutTableName);
                row.set("OBJECT_INDEX_ID",objectIndexId);
                row.set("OBJECT_INDEX_TYPE",objectIndexType);
                row.set(fcAttr.getAttribColumnName(),"-");
                dataObj.addRow(row);
            }

            }
        }
    }

    @Override
    public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop )  throws DataAccessException{
        boolean hasValue = false;
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttr =  fcAttributesList.get(0);
        String bulkLayoutTableName=fcAttr.getBulkLayoutTableName();
        String ldapName = fcAttr.getAttribLdapName();
        // The flag is cleared first and is set again only if a "-" row is found among the stored
        // rows.
        userModifiedInUI = false;

        String[] tableArray;
        String[] requiredColumns;
        String criteriaColumn = "";
        boolean checkIsDeleted = false;
        
        if( bulkLayoutTableName!= null && !(bulkLayoutTableName.equals(""))){
            if( !(dataObj.isEmpty() ) && dataObj.containsTable(bulkLayoutTableName) )
            {
                Iterator it = dataObj.getRows(bulkLayoutTableName);
                ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();
                ArrayList<String> dnList = new ArrayList<String>();
                ArrayList<String> updatedValues = new ArrayList<String>();

                while(it.hasNext()) {
	                Row r = (Row)it.next();
                    // Any row at all makes the result true, even when it holds only "" or "-" and
                    // produces no option.
                    hasValue = true;

	                if(r != null){
	                    String dnStr = (String) r.get(fcAttr.getAttribColumnName());

                        // The marker row sets the flag and is left out of the identifier list.
                        if( dnStr.equals("-") ){
                            userModifiedInUI=true;
                            continue;
                        }
                        if( !(dnStr.equalsIgnoreCase("")) )
	                        dnList.add(dnStr);
	                }
				}

                    // Stored sendAs and fullPermission values are SIDs, so this read path looks
                    // them up by SID_STRING and labels them with SAM_ACCOUNT_NAME, unlike the CSV
                    // path that looks up by DN.
                    if( Arrays.asList(sendAsLdapName,fullPermission).contains(ldapName) ){
                        tableArray = new String[] {"ADSMUserGeneralDetails","ADSMGroupGeneralDetails"};
                        requiredColumns = new String[] { "SAM_ACCOUNT_NAME","SID_STRING", "DOMAIN_NAME" };
                        criteriaColumn = "SID_STRING";
                        checkIsDeleted = true;
                    } else if (Arrays.asList(O365_DELEGATION_LDAP_NAME).contains(ldapName)) {
                        tableArray = new String[] { "O365Groups", "O365Users" };
                        requiredColumns = new String[] {"DISPLAY_NAME", "OBJECT_ID"};
                        criteriaColumn = "OBJECT_ID";
                        checkIsDeleted = true;
                    } else{                          
                        tableArray = new String[]{"ADSMMailBoxObjects"};
                        requiredColumns = new String[] { "NAME","DISTINGUISHED_NAME" };
                        criteriaColumn = "DISTINGUISHED_NAME";
                    }

                    ArrayList dbValuesList = new ArrayList();
                    // The table lookup is skipped when no identifiers were read, leaving an empty
                    // result.
                    if( !dnList.isEmpty() )
                        dbValuesList = FcLayoutUtil.getValuesFromTable(tableArray, requiredColumns, criteriaColumn, dnList, checkIsDeleted );

                    for( int i=0; i<dbValuesList.size(); i++ ){
                        Properties dbValueProp = (Properties)dbValuesList.get(i);
                        String tmpLabel = "";
                        String tmpValue = "";
                        if( Arrays.asList(sendAsLdapName,fullPermission).contains(ldapName)) {
                            tmpLabel = dbValueProp.getProperty("SAM_ACCOUNT_NAME");
                            tmpValue = dbValueProp.getProperty("SID_STRING");

                            // Only rows whose DOMAIN_NAME matches the domainName property,
                            // ignoring case, become options; if the property is missing it
                            // defaults to "", so rows from other domains are dropped.
                            if( prop.getProperty("domainName","").equalsIgnoreCase(dbValueProp.getProperty("DOMAIN_NAME")) )
                            {
                                FcOption fcOption = new FcOption(tmpValue, tmpLabel);
                                fcOptionList.add(fcOption);
                            }
                        } else if(Arrays.asList(O365_DELEGATION_LDAP_NAME).contains(ldapName)) {
                            tmpLabel = dbValueProp.getProperty("DISPLAY_NAME");
                            if (dbValueProp.getProperty("OBJECT_ID") != null) {
                                tmpValue = dbValueProp.getProperty("OBJECT_ID");
                            }
                            if (dbValueProp.getProperty("GROUP_ID") != null) {
                                tmpValue = dbValueProp.getProperty("GROUP_ID");
                            }
                            updatedValues.add(tmpValue);
                            FcOption fcOption = new FcOption(tmpValue, tmpLabel);
                            fcOptionList.add(fcOption);
                        } else {
                            tmpLabel = dbValueProp.getProperty("NAME");
                            tmpValue = dbValueProp.getProperty("DISTINGUISHED_NAME");
                            updatedValues.add(tmpValue);
                            FcOption fcOption = new FcOption(tmpValue, tmpLabel);
                            fcOptionList.add(fcOption);
                        }
                    }
                    // As with CSV, only the mailbox-object default keeps unmatched stored values
                    // as options labelled with the raw value.
                    if( ( dnList.size() != updatedValues.size() ) && !( Arrays.asList(sendAsLdapName,fullPermission).contains(ldapName) ) && !( Arrays.asList(O365_DELEGATION_LDAP_NAME).contains(ldapName) ) ){
                        addMissingFcOption(dnList, updatedValues, fcOptionList);
                    }
                    setFcOptionList(fcOptionList);
                    if(fcOptionList.size()>0)
                        hasValue=true;
            }else{
                hasValue = false;
				setFcOptionList(new ArrayList<FcOption>());
            }
        }
        return hasValue;
    }

    @Override
    public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue )
    {
        setValuesFromAD(fcLayoutField, adDataContainer, valuesList, prop, showADValue, null);
    }
    
    @Override
    public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue, Properties configProps )
    {
        /* get the AttributeObject from FcLayoutField */
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttr_SendOnBehalf = fcAttributesList.get(0);
            
        // valuesList maps each ldap name to the list of values read from AD for it.
        ArrayList valueList_SendOnBehalf = (ArrayList)valuesList.get(fcAttr_SendOnBehalf.getAttribLdapName()); // values read from AD
        String ldapName = fcAttr_SendOnBehalf.getAttribLdapName();
        
        
        boolean appendToAD = false;
        if( configProps != null )
        {
            boolean overrideTemplateConfig = (boolean)configProps.get("overrideTemplateConfig");
            if( overrideTemplateConfig )
            {
                appendToAD = (boolean)configProps.get("appendValues");       
            }
        }
        
        // With no AD values for this attribute nothing changes, and no entry is added to
        // adDataContainer.
        if( (valueList_SendOnBehalf != null) && (!valueList_SendOnBehalf.isEmpty()) )
        {
            String[] tableArray;
            String[] requiredColumns;
            String criteriaColumn = "";
            ArrayList dbValuesList = new ArrayList();
            // sendAs values from AD are SIDs, resolved to FULL_NAME, DN and DOMAIN_NAME so the
            // steps below can label, authorize and filter them by domain.
            if( sendAsLdapName.equals(ldapName) )
            {
                tableArray = new String[] {"ADSMUserGeneralDetails","ADSMGroupGeneralDetails"};
                requiredColumns = new String[] { "FULL_NAME","DISTINGUISHED_NAME", "SID_STRING", "DOMAIN_NAME" };
                criteriaColumn = "SID_STRING";
                dbValuesList =FcLayoutUtil.getValuesFromTable(tableArray, requiredColumns,criteriaColumn,valueList_SendOnBehalf,true, false);
            } else if( fullPermission.equals(ldapName) ) {
                // For fullPermission the AD list is used as the rows themselves, so each entry
                // must already be a Properties with FULL_NAME, SID_STRING and DISTINGUISHED_NAME,
                // or the cast below fails.
                dbValuesList= valueList_SendOnBehalf;
            } else if(RESOURCEDELEGATES.equalsIgnoreCase(ldapName)) {
                for( int i=0; i<valueList_SendOnBehalf.size(); i++ )
                {
                    String cn = (String)valueList_SendOnBehalf.get(i);
                    String displayName = UserMgmtUtil.getMOBDisplayNameFromCN( (String)prop.get("domainName"), cn );
                    
                    if( displayName == null )
                        displayName = cn; //No display name found for this canonical name
                    
                    String dn = UserMgmtUtil.getMailboxObjectDN("CANONICAL_NAME", cn, (String)prop.get("domainName"));
                    Properties tmpProp = new Properties();
                    tmpProp.put("DISTINGUISHED_NAME", dn);
                    tmpProp.put("NAME", displayName);
                    dbValuesList.add(tmpProp);
                }
            } else if(Arrays.asList(O365_DELEGATION_LDAP_NAME).contains(ldapName)) {
                for( int i=0; i<valueList_SendOnBehalf.size(); i++ )
                {
                    // O365 values are matched by OBJECT_ID against users, contacts and groups.
                    tableArray = new String[] { "O365Users", "O365Contacts", "O365Groups" };
                    requiredColumns = new String[] {"OBJECT_ID", "DISPLAY_NAME"};
                    criteriaColumn = "OBJECT_ID";
                    dbValuesList = FcLayoutUtil.getValuesFromTable(tableArray, requiredColumns, criteriaColumn, valueList_SendOnBehalf, true, false);
                }
            } else {
                
                // The default case treats each AD value as a DN and derives the label from it with
                // StrUtil.getNameFromDN.
                for( int i=0; i<valueList_SendOnBehalf.size(); i++ )
                {
                    Properties tmpProp = new Properties();
                    String tmpUserDN = (String)valueList_SendOnBehalf.get(i);
                    String tmpName = StrUtil.getNameFromDN(tmpUserDN);
                    tmpProp.put("DISTINGUISHED_NAME", tmpUserDN);
                    tmpProp.put("NAME", tmpName);
                    dbValuesList.add(tmpProp);
                }
            }
            Long loginId=(Long)prop.get("loginId");
            Long actionId = fcLayoutField.getActionId();
            ADMPAuthObject authObj = (ADMPAuthObject)prop.get("authObj"); 
            // Boolean.parseBoolean gives false for null or any text other than "true" in any case,
            // so OU-based delegation is off unless the parameter says exactly that.
            boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
            
            ArrayList<FcOption> ad_Value = new ArrayList<FcOption>();
            for( int i=0; i<dbValuesList.size(); i++ )
            {
                boolean isOtherDomainKnownSID = false;
                Properties dbValueProp = (Properties)dbValuesList.get(i);
                String tmpLabel = "";
                String tmpValue = "";
                String distinguishedName = "";
                if( sendAsLdapName.equals(ldapName)) {
                    tmpLabel = dbValueProp.getProperty("FULL_NAME");
                    tmpValue = dbValueProp.getProperty("SID_STRING");
                    distinguishedName = dbValueProp.getProperty("DISTINGUISHED_NAME");
                // A well-known SID whose row belongs to a domain other than the current one is
                // skipped, so only the current domain's entry with that SID is shown.
                if (UsersAndSecurityGroupsDataSource.wellKnownSids.contains(tmpValue) && !prop.getProperty("domainName").equalsIgnoreCase(dbValueProp.getProperty("DOMAIN_NAME"))) {
                        isOtherDomainKnownSID = true;
                    }
                }

                else if( fullPermission.equals(ldapName)) {
                    tmpLabel = dbValueProp.getProperty("FULL_NAME");
                    tmpValue = dbValueProp.getProperty("SID_STRING");
                    distinguishedName = dbValueProp.getProperty("DISTINGUISHED_NAME");
                } else if(Arrays.asList(O365_DELEGATION_LDAP_NAME).contains(ldapName)) {
                    tmpLabel = dbValueProp.getProperty("DISPLAY_NAME");
                    if (dbValueProp.getProperty("OBJECT_ID") != null) {
                        tmpValue = dbValueProp.getProperty("OBJECT_ID");
                    }
                    if (dbValueProp.getProperty("GROUP_ID") != null) {
                        tmpValue = dbValueProp.getProperty("GROUP_ID");
                    }
                }
                else{
                    tmpLabel = dbValueProp.getProperty("NAME");
                    tmpValue = dbValueProp.getProperty("DISTINGUISHED_NAME");
                    distinguishedName = dbValueProp.getProperty("DISTINGUISHED_NAME");
                }
                String domainName = DomainUtil.getDomainNamefromDN(distinguishedName);
                boolean isObjAuthorized=true;
                // The admin login sees every entry; any other login keeps an entry only if
                // HelpdeskUtil.isAuthorizedGroup accepts its DN and domain for this action.
                if(!loginId.equals(CommonUtil.ADMIN_LOGIN_ID)){
                    isObjAuthorized = HelpdeskUtil.isAuthorizedGroup(loginId,domainName, actionId, distinguishedName, authObj,isOUDelegation);
                }

                FcOption tmpObject = new FcOption(tmpValue,tmpLabel,false);
                if(!isOtherDomainKnownSID && isObjAuthorized){
                    ad_Value.add(tmpObject);
                }
            }
            
            // The AD-only options go into a clone of the field stored in adDataContainer under the
            // field id, so the pure AD values stay available for comparison while this component's
            // list is handled below.
            FcLayoutField adField = fcLayoutField.clone();
            ((FcSendOnBehalf)adField.getIComponent()).setFcOptionList(ad_Value);
            adDataContainer.put(adField.getFieldId(),adField);   
            
            ArrayList<FcOption> adAndTemplateList = new ArrayList<FcOption>();
            // Template options are added after the AD options only when their value is not already
            // present; for example AD [X, Y] and template [Y, Z] give [X, Y, Z], with template
            // entries copied as new options.
            if( appendToAD ){
                adAndTemplateList =(ArrayList<FcOption>)ad_Value.clone();
                ArrayList<String> tmpListValues = new ArrayList<String>();
                for( FcOption tmpOption : adAndTemplateList )
                {
                    tmpListValues.add(tmpOption.getValue());
                }
                for(FcOption tmpOption : fcOptionList)
                {
                    if( !tmpListValues.contains(tmpOption.getValue()) )
                    {
                        adAndTemplateList.add(new FcOption(tmpOption.getValue(),tmpOption.getLabel()));
                        tmpListValues.add(tmpOption.getValue());
                    }
                }
            }
            
            if( showADValue )
            {
                // An empty template list always takes the AD values; a non-empty one is replaced
                // by the merged list only when appending is configured, and otherwise the template
                // values stay.
                if( (getFcOptionList() == null) || (getFcOptionList().size() == 0) )
                {
                    setFcOptionList(ad_Value);
                }
                else if( appendToAD )
                {
                    setFcOptionList(adAndTemplateList);
                }
            }
        }
    }

  @Override
  public void fillMgmtRuleValue(JSONObject valueObj) {
  }

  @Override
  public ArrayList<AdmpInput> getAdmpInputList() {
    return new ArrayList<AdmpInput>();
  }

  @Override
  public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId) {
    // This component never satisfies a management-rule condition.
    return false;
  }

  @Override
  public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt)
  {
    // An empty selection falls back to the localized default text instead of an empty string.
    if( fcOptionList.size() == 0 )
      return getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
    String commaSeparatedValue = "";
    // Labels are joined with ", ", so options labelled A and B display as "A, B".
    for(int i=0;i<fcOptionList.size();i++){
      if(i != 0)
        commaSeparatedValue += ", ";
      FcOption fcOption = fcOptionList.get(i);
      commaSeparatedValue += fcOption.getLabel();
    }
    return commaSeparatedValue;
  }

  @Override
  public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt){
    String returnValue = rb.getString("admp.mgmt.fc_layout.component_text.no_user_selected");
    
    if(canAddHelpTxt) {
      // The help text is separated from the "no user selected" text by three spaces.
      returnValue += "   "+rb.getString("admp.mgmt.fc_layout.component_text.this_will_make_attribute_empty_in_ad");
    }
    return returnValue;
  }

    /* adds an option for each value that has no matching database row, using the value as label */
    public void addMissingFcOption(ArrayList dnList, ArrayList updatedValues, ArrayList fcOptionList) {
	// Each identifier not found by exact equals in updatedValues is added with the identifier as
	// both value and label, so an unresolved DN still shows in the list.
	for (int i = 0; i < dnList.size(); i++) {
		String tmpDN = (String) dnList.get(i);
		if (!updatedValues.contains(tmpDN)) {
			FcOption tmpObject = new FcOption(tmpDN, tmpDN, false);
			fcOptionList.add(tmpObject);
		}
	}
    }
}
