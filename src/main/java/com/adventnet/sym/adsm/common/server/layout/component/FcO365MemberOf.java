/*
 * Holds the groups a Microsoft 365 account is a member of, as a list of options whose value is a
 * group id and whose label is a display name. The list is filled from component JSON, stored
 * layout rows, CSV input, bulk-management rows or the account's current values, and is cut down to
 * the groups the login is authorized for. It is then written to the first attribute of the field,
 * persisted as rows, or tested against rule conditions. The userModifiedInUI flag ties these paths
 * together: it is restored from JSON or from a "-" marker row, cleared by CSV and bulk fills, and
 * read by mergeADValues and addRowForBulkMgmt. An option labelled "appendValue" may sit in the
 * list as a flag carrier, which is why display and condition code skips that label.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.delegation.O365DelegationUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.security.ADMPEncoder;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcO365MemberOf extends FcMultipleSelection {

	protected JSONObject groupTypeObj = new JSONObject(); 
	/**
	 * Defaults to true. While it is true, mergeADValues leaves this list alone, and
	 * addRowForBulkMgmt writes a "-" marker row on modification. fillValuesFromCSV and
	 * fillFromBulkLayoutTable set it to false, and a "-" row read back sets it to true again.
	 */
	boolean userModifiedInUI = true ;
	@Override
	public void init(FcLayoutField fcLayoutField){
		// Passes an empty JSON object so the two-argument overload skips its flag lookup and
		// userModifiedInUI keeps its current value.
		init(fcLayoutField, new JSONObject());
	}
	
	@Override
	public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject){
		// The parent init runs first. A non-boolean userModifiedInUI value makes getBoolean throw;
		// the exception is printed and the flag is left as it was.
		super.init(fcLayoutField,fcComponentJsonObject);
		try {
			if(fcComponentJsonObject.length()!=0 && fcComponentJsonObject.has("userModifiedInUI")){
				this.userModifiedInUI = fcComponentJsonObject.getBoolean("userModifiedInUI");
			}
		} catch (Exception ex){
			ex.printStackTrace();
		}
	}
	@Override
	public void init(JSONObject fcComponentJsonObject) {
		try {
			// Both "FcOption" and "appendValue" are required. If either is missing, the
			// JSONException ends parsing before any option is added, although a userModifiedInUI
			// read already done is kept.
			JSONArray fcOptionsJsonArr = fcComponentJsonObject.getJSONArray("FcOption");
			this.appendValue = fcComponentJsonObject.getBoolean("appendValue");
			
			if(fcComponentJsonObject.has("userModifiedInUI") ) {
				this.userModifiedInUI = fcComponentJsonObject.getBoolean("userModifiedInUI");
			}
 
			for(int i = 0; i<fcOptionsJsonArr.length(); i++) {
				JSONObject fcOptionJsonObj = fcOptionsJsonArr.getJSONObject(i);
				// Labels go through ADMPEncoder.decodeHTML before they are stored in the option.
				FcOption fcOption = new FcOption(fcOptionJsonObj.getString("value"), ADMPEncoder.decodeHTML(fcOptionJsonObj.getString("label")), fcOptionJsonObj.getBoolean("isSelected"));
				// An entry is dropped only when both its value and its label are empty; one
				// non-empty part is enough to keep it.
				if(!(fcOption.getValue()).equals("") || !(fcOption.getLabel()).equals("")) {
					// The pseudo-option with value "true" and label "appendValue" switches
					// appendValue on. It is still added to the list below, so later code must skip
					// it by its label.
					if(fcOption.getValue().equals("true") && fcOption.getLabel().equals("appendValue")) {
						this.setAppendValue(true);
					}
					// Options are appended to whatever the list already holds rather than
					// replacing it.
					this.fcOptionList.add(fcOption);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void init(DataObject dataObject,FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject){
		// The field-level init always runs first. Options then come from the JSON when it is
		// non-empty, otherwise from stored layout rows.
		init(fcLayoutField);
		if(fcComponentJsonObject.length() > 0) {
			init(fcComponentJsonObject);
		}else if(dataObject != null && !fcLayoutField.isM365AccDiffers()){
			Criteria cri = new Criteria(Column.getColumn(this.layoutDatatableName,"LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
		
			try {
				Iterator it = dataObject.getRows(this.layoutDatatableName,cri);
				while(it.hasNext()){
					boolean isSelected = false;
					Row r = (Row)it.next();
					// VALUE and LABEL are passed through the field's resource bundle, and a null
					// column becomes "". Rows where both come out empty are skipped.
					String value = r.get("VALUE") != null ? fcLayoutField.getAdventNetResourceBundle().getString((String)r.get("VALUE")) : "";
					String label = r.get("LABEL") != null ? fcLayoutField.getAdventNetResourceBundle().getString((String)r.get("LABEL")) : "";
					if(value.equals("") && label.equals("")){
						continue;
					}
					// Any exception while reading rows stops the loop, but options added before it
					// stay in the list.
					isSelected = (Boolean)r.get("IS_SELECTED");
					FcOption optionObject = new FcOption(value,ADMPEncoder.decodeHTML(label),isSelected);
					fcOptionList.add(optionObject);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
	}
	
	@Override
	public JSONObject serializeToJSONObject(){
		JSONObject fcMultipleSelectionJsonObject = new JSONObject();
		try{
			// The parent's JSON replaces the empty object. If the parent throws, the empty object
			// is returned without the two flags.
			fcMultipleSelectionJsonObject = super.serializeToJSONObject();
			// Both flags are written so init(JSONObject) can restore them; that method requires
			// appendValue to be present.
			fcMultipleSelectionJsonObject.put("userModifiedInUI",this.userModifiedInUI);
			fcMultipleSelectionJsonObject.put("appendValue",this.getAppendValue());
		}catch(Exception e){
			e.printStackTrace();
		}
		return fcMultipleSelectionJsonObject;
	}
	
	@Override
	public void applyTemplate(FcLayoutField userDataField) {
		Long componentId = userDataField.getComponentId();
		// Only a user field whose component id equals 82 is applied. Its component is cast to this
		// class, and the list object from its getFcOptionList is handed to setFcOptionList,
		// replacing the template's options.
		if(componentId.intValue() == 82)
		{
			FcO365MemberOf userC = (FcO365MemberOf) userDataField.getIComponent();
			ArrayList<FcOption> userValue = userC.getFcOptionList();
			logg.log(Level.INFO," User Value updated over the template value for Member Of Selection " );
			setFcOptionList(userValue);
		}
	}
	
	@Override
	public void mergeADValues(FcLayoutField adDataField, FcLayoutField userDataField, Properties configProps) {
		try {
			if(userDataField != null) {
				FcO365MemberOf userCom = (FcO365MemberOf) userDataField.getIComponent();
				// When the user's component is marked as modified in the UI, the account's values
				// are never merged in.
				if(userCom.userModifiedInUI) {
					return;
				}
			}
			boolean appendToAD = false;
			if(configProps != null) {
				// appendToAD becomes true only when configProps is given, overrideTemplateConfig
				// is true and appendValues is true. In every other case nothing is merged.
				boolean overrideTemplateConfig = (Boolean) configProps.get("overrideTemplateConfig");
				if(overrideTemplateConfig) {
					appendToAD = (Boolean) configProps.get("appendValues");
				}
			}
			if(appendToAD) {
				FcO365MemberOf adCom = (FcO365MemberOf) adDataField.getIComponent();
				ArrayList<FcOption> thisValue=getFcOptionList();
				ArrayList<FcOption> adValue=adCom.getFcOptionList();
				// The account's options that contains does not find here are added in place to
				// this component's list. For example, this list [A] and the account's [A, B] give
				// [A, B].
				for(int i=0; i<adValue.size();i++) {
					FcOption adValueObj = adValue.get(i);                        		
					if(!contains(thisValue,adValueObj)) {
						thisValue.add(adValueObj);
					}
				}			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
		setAttributesToAD(fcLayoutField, isModification, null);
	}
	
	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification, Properties configProps){
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		// Only the first attribute of the field is written.
		FcAttributes fcAttribute = fcAttributesList.get(0);
		
		// A creation with no options clears the attribute to null. A modification with no options
		// instead writes an empty list.
		if(!isModification && hasEmptyValue()) {
			fcAttribute.setAttributeValue(null);
		}else {
			ArrayList<String> tempList = new ArrayList<String>();
			for(int i = 0; i<fcOptionList.size(); i++){
				FcOption option = fcOptionList.get(i);
				if(option.getLabel().equalsIgnoreCase("appendValue")) {
					continue;
				}
				// Group ids (option values) are written, not the display labels.
				tempList.add(option.getValue());
			}
			
			fcAttribute.setAttributeValue(tempList);
		}
		
		if(configProps != null) {
			String ldapName = fcAttribute.getAttribLdapName();
			ArrayList csvLdapNames = ((ArrayList)configProps.get("csvLdapNames"));
			ArrayList selectedLdapNames = (ArrayList)configProps.get("selectedLdapNames");
			// When the CSV supplied this attribute's column but the user did not select it,
			// dontUpdateAttributeInAD is called on the attribute. The value was already set above.
			if(csvLdapNames.contains(ldapName) && !selectedLdapNames.contains(ldapName)) {
				dontUpdateAttributeInAD(fcAttribute);
			}
		}
	}
	
	@Override
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop){
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		boolean showInUI = false;
		if(prop.get("csvLdapNames") != null) {
			ArrayList csvLdapNames = ((ArrayList)prop.get("csvLdapNames"));
			if(csvLdapNames.contains(fcAttribute.getAttribLdapName()) && 
					!fcLayoutField.getIsHidden() && !fcLayoutField.getIsReadOnly()) {
				showInUI = true;
			}
		}

		// For bulk display the labels (display names) are written rather than the ids, and an
		// empty list gives null.
		if(!hasEmptyValue()) {
			ArrayList<String> tempList = new ArrayList<String>();
			for(int i = 0; i<fcOptionList.size(); i++){
				FcOption option = fcOptionList.get(i);
				tempList.add(option.getLabel());
			}
			fcAttribute.setAttributeValue(tempList);
		}
		else {
			fcAttribute.setAttributeValue(null);
		}
	}
	@Override
	public void setAuthorizationDetails(FcLayoutField fcLayoutField, JSONObject authorizationDetails) {
		setAuthorizationDetails(fcLayoutField,authorizationDetails, null);
	}

	@Override
	public void setAuthorizationDetails(FcLayoutField fcLayoutField, JSONObject authorizationDetails, Hashtable cachedDetails) {
		try {

			if(authorizationDetails.has("m365AccountName")) {	

				// The field is marked as authorized at component level only when an account name
				// is supplied. Without that key the list is not filtered.
				fcLayoutField.setIsComponentLevelAuthorized(true);	
				ADMPAuthObject authObject = (ADMPAuthObject) authorizationDetails.get("authObject");
				String m365AccountName = (String) authorizationDetails.get("m365AccountName");
				Long loginId = authObject.getLoginId();
				ArrayList<FcOption> fcOptionList = getFcOptionList();
				// The set holds the group ids this login may manage for the account and the
				// field's action.
				HashSet<String> authorizedM365GroupList = O365DelegationUtil.getAuthorizedM365ObjectList(loginId, m365AccountName, "group", fcLayoutField.getActionId(), authObject);

				// Options are removed in place from the component's own list. After each removal
				// the index steps back so the element that shifted down is still checked. With [A,
				// X, B] and X unauthorized, index 1 is removed, and index 1 is then read again as
				// B.
				for(int index = 0; index < fcOptionList.size(); index++) {

					String m365GroupID = fcOptionList.get(index).getValue();

					if (!authorizedM365GroupList.contains(m365GroupID)) {
						 fcOptionList.remove(index);
						 index--;
					}
				}

			}

		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	public static ArrayList<String> authorizedGroups(String[] multiValuesArray, Long loginId, String domainName, String m365AccountName) {
		ArrayList<String> authorizedGroups = new ArrayList();

		try {
			String o365GroupsTable = "O365Groups";
			Properties o365AccountProps = DomainInfoCache.getInstance().getWAADDomainProperties(m365AccountName);
			Long o365DomainId = (Long) o365AccountProps.get("WAAD_DOMAIN_ID");
			SelectQuery sQuery = (SelectQuery) new SelectQueryImpl(Table.getTable(o365GroupsTable));
			sQuery.addSelectColumn(Column.getColumn(o365GroupsTable, "GROUP_ID"));
			sQuery.setCriteria(new Criteria(Column.getColumn(o365GroupsTable, "GROUP_ID"), multiValuesArray, 8));
			Hashtable domainOUsMap = HelpdeskUtil.getOUList(loginId);
			ArrayList authOUList = (ArrayList) domainOUsMap.get(domainName);
			Hashtable accVsDetails = HelpdeskUtil.getWAADAccountDetails(loginId);
			String o365TenantId = (String) o365AccountProps.get("O365_TENANT");
			Hashtable iamAppAccountDetails = (Hashtable) accVsDetails.get(o365TenantId);

			if (iamAppAccountDetails != null) {
				// The OU restriction applies only when the login has account details for this
				// tenant and ApplyOURestriction is true; a missing key counts as false.
				boolean applyOURestriction = iamAppAccountDetails.containsKey("ApplyOURestriction") ? (Boolean) iamAppAccountDetails.get("ApplyOURestriction") : false;
				if(applyOURestriction) {
					// The same query object is passed in, so the OU list for this domain is
					// applied to it before it runs below.
					O365DelegationUtil.addOURestrictionToQuery(authOUList, null, null, false, o365DomainId, sQuery, "group", o365GroupsTable);
				}
			}

			DataObject dataObject = CommonUtil.getPersistence().get(sQuery);

			if(!dataObject.isEmpty()) {
				Iterator<?> itr = dataObject.getRows(o365GroupsTable);		 
				while(itr.hasNext()) {
					Row row = (Row)(itr.next());	
					String groupId = (String) row.get("GROUP_ID");
					authorizedGroups.add(groupId);
				}
			}

		}catch(Exception e) {
			e.printStackTrace();
		}
		return authorizedGroups;
	}
	
	
	/*
	 * Function to fill the values from CSV
	 * 
	 */
	
	@Override
	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField , Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop) throws Exception {
		// Scans the CSV headers case-insensitively for this attribute's LDAP name. A matching cell
		// is split into multiple values, and the authorized ones replace the option list.
		boolean isFilled = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		String ldapName = fcAttribute.getAttribLdapName();
			
		try {
			for(int i=0; i<headerVector.size(); i++) {	
			
 			String headerLdapName = headerVector.get(i).toString();
		
 			if(ldapName.equalsIgnoreCase(headerLdapName)){
 			
 				String value = valueVector.get(i).toString();
	         
 				String[] multiValuesArray = FcLayoutUtil.getMultiValuesFromCSV(value); 
	         
				// loginId must be present in prop. If it is not, the exception is caught below and
				// the method returns false.
				Long loginId = ((Long)prop.get("loginId")).longValue();
					    
				String domainName =(String) prop.get("domainName");	  
					    
				String m365AccountName = fcLayoutField.getM365AccountName();
				// The account name comes from the field and falls back to the "m365AccountName"
				// property, or "" when that is absent too.
				if(fcLayoutField.getM365AccountName() == null || fcLayoutField.getM365AccountName().isEmpty()) {
					m365AccountName = (String) prop.getOrDefault("m365AccountName", "");
				}
	         
				ArrayList<String> authorizedGroups = authorizedGroups(multiValuesArray, loginId, domainName, m365AccountName);

		     
				// When none of the listed groups is authorized, the list, the filled headers and
				// the flag are all left unchanged, and this header does not count as filled.
				if(!authorizedGroups.isEmpty()) {
		    	
					ArrayList<FcOption> fcOptionList = new ArrayList<>();
		    	 
					for (String dnString : authorizedGroups) {
					// No display names are looked up here, so value and label are both the group
					// id, and the option starts unselected.
					FcOption fcOption = new FcOption(dnString, dnString, false);
					fcOptionList.add(fcOption);
				      }
		    	 
				setFcOptionList(fcOptionList);
				filledheaders.add(headerLdapName);
				
				isFilled = true;
				// Clearing the flag lets mergeADValues merge the account's values into these CSV
				// values later.
				userModifiedInUI = false ;
				}
			               }
		}
			
       }catch(Exception e) {
	    e.printStackTrace();
   }
			return isFilled;
  }
	
	@Override
	public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException {
		
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		// Custom fields skip this whole method and write no bulk rows.
		boolean isModification = FcLayoutUtil.isModifyObjectCategory(templateCategoryId);
		if(!fcLayoutField.getIsCustomField()) {
			String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
			
			// Old rows for this object index are deleted only for user-data and AD-data index
			// types, so saving again does not stack duplicate rows.
			if( bulkLayoutTableName != null && !bulkLayoutTableName.equals("") && ( objectIndexType.intValue() == FcExecuteActionConstants.userDataId || objectIndexType.intValue() == FcExecuteActionConstants.adDataId)) {
				Criteria cri = new Criteria(Column.getColumn(bulkLayoutTableName,"OBJECT_INDEX_ID"),objectIndexId,0);//No I18N
				cri = cri.and(new Criteria(Column.getColumn(bulkLayoutTableName,"OBJECT_INDEX_TYPE"),objectIndexType,0));//No I18N
				dataObj.deleteRows(bulkLayoutTableName,cri);
			}
			
			// Each option's value gets its own row. An empty list instead gets a single row with
			// "", which fillFromBulkLayoutTable reads back as a value that is present but empty.
			if(!hasEmptyValue()){			
				if(bulkLayoutTableName != null && !bulkLayoutTableName.equals(""))
				{
					for(FcOption fcOption : getFcOptionList()){
						Row row = new Row(bulkLayoutTableName);
						row.set("OBJECT_INDEX_ID", objectIndexId);
						row.set("OBJECT_INDEX_TYPE", objectIndexType);
						row.set(fcAttr.getAttribColumnName(), fcOption.getValue());
						dataObj.addRow(row);
					}
				}
			}else if( hasEmptyValue() ){
				if(bulkLayoutTableName != null && !bulkLayoutTableName.equals(""))
				{
					Row row = new Row(bulkLayoutTableName);
					row.set("OBJECT_INDEX_ID", objectIndexId);
					row.set("OBJECT_INDEX_TYPE", objectIndexType);
					row.set(fcAttr.getAttribColumnName(), "");
					dataObj.addRow(row);				
				}		
			}
			// For a modification of user data while the flag is set, an extra "-" row is added.
			// For example, options [A, B] produce rows A, B and "-", and fillFromBulkLayoutTable
			// turns the "-" back into userModifiedInUI = true.
			if( isModification && objectIndexType.intValue() == FcExecuteActionConstants.userDataId && userModifiedInUI) {
				if(bulkLayoutTableName != null && !bulkLayoutTableName.equals(""))
				{
					Row row = new Row(bulkLayoutTableName);
					row.set("OBJECT_INDEX_ID", objectIndexId);
					row.set("OBJECT_INDEX_TYPE", objectIndexType);
					row.set(fcAttr.getAttribColumnName(), "-");//no i18n
					dataObj.addRow(row);				
				}			
			}
			
		}
	}
	@Override
	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException{
		boolean hasValue = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
		Long loginId = (Long)prop.get("loginId");
		String domainName = (String)prop.get("domainName");
		// The flag is reset first, so it ends up true only if a "-" row is found.
		userModifiedInUI = false ;
		// Without a table name, a non-empty DataObject and that table, the method returns false
		// and leaves the list unchanged.
		if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("") && !dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName)){			
			Iterator it = dataObj.getRows(bulkLayoutTableName);			
			ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();
			ArrayList<FcOption> fcOptionList2 = new ArrayList<FcOption>();

			while(it.hasNext()){
				Row r = (Row)it.next();
				if(r != null){
					String objectId = (String)r.get(fcAttr.getAttribColumnName());
					// Every non-null row, including "" and "-", sets hasValue, so an explicitly
					// empty field still reports that it has a value.
					hasValue = true;
					// "-" marks a value modified by the user in the UI
					if(objectId.equals("-")) {
						userModifiedInUI = true ;
						continue;
					}
					if(!objectId.equals("")) {
						// Labels are resolved through the display-name cache held in prop.
						String dispName = getDisplayNameFromObjectId(objectId,prop);
						FcOption fcOption = new FcOption(objectId,dispName);
						fcOptionList.add(fcOption);
					}
				}
			}

			// The list is replaced even when every row was "" or "-", which leaves it empty.
			setFcOptionList(fcOptionList);
			if(fcOptionList.size()>0) {
				hasValue = true;
			}

		}
		return hasValue;
	}
	/**
	 * Display names are cached in prop's "dpValues" table under "O365GroupDisplayNames", keyed by
	 * group id; prop must contain dpValues.
	 */
	private String getDisplayNameFromObjectId(String objectId,Properties prop) {
		String displayName = null;
		Hashtable dpValues = (Hashtable)prop.get("dpValues");
		Hashtable O365GroupDisplayNames = null;
		if(dpValues.get("O365GroupDisplayNames") != null) {
			O365GroupDisplayNames = (Hashtable)dpValues.get("O365GroupDisplayNames");
			displayName = (String)O365GroupDisplayNames.get(objectId);
		}
		// A missing or empty cached name triggers getDisplayNameForAudit. The result is stored
		// back, so later rows with the same id skip that call.
		if(displayName == null || displayName.equals("")){
			displayName = O365MgmtHandler.getDisplayNameForAudit(objectId);
			if(O365GroupDisplayNames == null) {
				O365GroupDisplayNames = new Hashtable();
			}
			O365GroupDisplayNames.put(objectId, displayName);
			
			dpValues.put("O365GroupDisplayNames", O365GroupDisplayNames);
		}
		return displayName;
	}
	
	@Override
	public boolean hasEmptyValue(){
		// Only an empty list counts as empty; an "appendValue" pseudo-option alone counts as a
		// value.
		if(this.fcOptionList.size()==0){
			return true;
		}
		return false;
	}
	
	@Override
	public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer,Properties valuesList,Properties prop,  boolean showADValue){
		
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		String ldapName = fcAttribute.getAttribLdapName();
		
		// The list under the LDAP name holds "id:name" strings. Without it, nothing is added to
		// the container and this list stays unchanged.
		ArrayList valueList = (ArrayList)valuesList.get(ldapName);
		
		if(valueList!=null)
		{	
			String m365AccountName =((JSONObject)valuesList.get("m365UserValue")).getString("m365AccountName");
			HashSet<String> authorizedM365GroupList = O365DelegationUtil.getAuthorizedM365ObjectList((Long)prop.get("loginId"), m365AccountName, "group", fcLayoutField.getActionId(), (ADMPAuthObject) prop.get("authObj"));
			ArrayList<String> existingList = new ArrayList<String>();
			ArrayList<FcOption> adList = new ArrayList<FcOption>();
			for(int i =0; i<valueList.size(); i++)
			{
				String groupDetails =(String) valueList.get(i); 
				// Splitting with a limit of 2 cuts only at the first colon, so "g1:Sales:EU" gives
				// the id "g1" and the label "Sales:EU".
				String[] val =groupDetails.split(":",2);
				if(authorizedM365GroupList.contains(val[0]))
				{
					FcOption fcOption = new FcOption(val[0], val[1]);
					adList.add(fcOption);
					existingList.add(val[0]);
				}
			}
			// The container gets an entry only if at least one of the account's groups is
			// authorized.
			if(!adList.isEmpty())
			{
				// The clone carries only the account's authorized options. It is stored under the
				// field id, where mergeADValues can later read it as adDataField.
				FcLayoutField adField = fcLayoutField.clone();
				((FcO365MemberOf)adField.getIComponent()).setFcOptionList(adList);
				adDataContainer.put(adField.getFieldId(), adField);
				if(showADValue)
				{
					// The account's options come first, then the template options whose id the
					// account lacks, each copied as a new FcOption. For example, account [A] and
					// template [A, C] give [A, C], with A's label taken from the account.
					ArrayList<FcOption> AdAndTemplateValuesList = new ArrayList<FcOption>();
					for(FcOption fcOption : adList) {
						FcOption newOption = new FcOption(fcOption.getValue(), fcOption.getLabel(), fcOption.getIsSelected());
						AdAndTemplateValuesList.add(newOption);
					}
					for(FcOption tmpOption : fcOptionList) {
						if(!existingList.contains(tmpOption.getValue())) {
							AdAndTemplateValuesList.add(new FcOption(tmpOption.getValue(), tmpOption.getLabel(), tmpOption.getIsSelected()));
						}
					}
					setFcOptionList(AdAndTemplateValuesList);
					
				}
			}
		}
	
	}
	
		
	@SuppressWarnings("unchecked") 
	@Override
	public void fillMgmtRuleValue(JSONObject valueObj) {
		try {
			if(valueObj.has("fieldValues")) {
				JSONArray valueArray = valueObj.getJSONArray("fieldValues");
				JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
				AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
				// The old list is kept aside and appendValue is reset to false. The new list holds
				// the rule's multiple input, or nothing when the input is not multiple.
				ArrayList<FcOption> fcOptionListOld = this.fcOptionList;
				this.fcOptionList = new ArrayList<FcOption>();
				this.appendValue = false;
				if(admpInput.getIsMultiple()) {
					this.fcOptionList = admpInput.getMultipleInput();
				}
				Iterator<FcOption> temp = this.fcOptionList.iterator();
				while(temp.hasNext()) {
					FcOption option = temp.next();
					if(option.getLabel().equalsIgnoreCase("appendValue")) {
						if(option.getValue().equalsIgnoreCase("true")){
							this.setAppendValue(true);
						}
						continue;
					}
					// Each non-flag option is merged into the old list unless an old option has
					// the same value, compared case-insensitively. The old list is changed in
					// place even when appending ends up off.
					if(!fcOptionListOld.contains(option)) {
						Boolean isExists = false;
						for(FcOption oldOption : fcOptionListOld) {
							if(oldOption.getValue().equalsIgnoreCase(option.getValue())) {
								isExists = true;
								break;
							}
						}
						if(!isExists) {
							fcOptionListOld.add(option);
						}
					}
				}
				// With appending on, the merged old list wins; otherwise the rule's own list,
				// including its "appendValue" pseudo-option, is kept. For example, old [A] and new
				// [B, appendValue=true] give [A, B].
				if(appendValue) {
					this.fcOptionList = fcOptionListOld;
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		
	}
		

	@Override
	public ArrayList<AdmpInput> getAdmpInputList() {
	
		// Builds one multi-valued AdmpInput from a new list that holds the same option objects,
		// including any "appendValue" pseudo-option.
		ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
		
		try {
			AdmpInput admpInput = new AdmpInput();
			ArrayList<FcOption> multipleInputList = new ArrayList<FcOption>();
			admpInput.setIsMultiple(true);
			
			for(FcOption option : this.fcOptionList) {
				multipleInputList.add(option);
			}
			admpInput.setMultipleInput(multipleInputList);
			admpInputList.add(admpInput);
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		return admpInputList;
	}
	
	
	@SuppressWarnings("unchecked")
	@Override
	public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId){
		try
		{
			if(valueObj.has("fieldValues")) {

				JSONArray valueArray = valueObj.getJSONArray("fieldValues");
				JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
				AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
				@SuppressWarnings("rawtypes")
				ArrayList<FcOption> dbList = admpInput.getMultipleInput();

				if(matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS){
					// IS delegates the whole-list comparison to isEquals.
					if(isEquals(dbList,fcOptionList)){
						return true;						
					}
					return false;
				}
				else if(matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_CONTAINS)
				{
					// CONTAINS requires every stored value, apart from the "appendValue"
					// pseudo-option, to appear among the current values, compared
					// case-insensitively. Extra current values are allowed, so stored [A, B] and
					// current [b, a, C] give true, and an empty stored list also gives true.
					for(int i =0; i<dbList.size(); i++)
					{
						boolean isAvailable = false;
						FcOption dbValueObj = dbList.get(i);
						if(dbValueObj.getLabel().equalsIgnoreCase("appendValue")) {
							continue;
						}
						String dbValue = dbValueObj.getValue();
						for(int j =0; j<fcOptionList.size(); j++)
						{
							FcOption option = fcOptionList.get(j);
							if(option.getValue().equalsIgnoreCase(dbValue))
							{
								isAvailable = true;
								break;
							}
						}
						if(!isAvailable)
						{
							return false;
						}
					}
					return true;
				}
			}
		}catch(Exception e){e.printStackTrace();}
		return false;
	}
	
	@Override
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt){
		// An empty list shows the "no group added" message instead of labels.
		if(this.fcOptionList.size()==0) {
			return getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
		}
		
		String commaSeparatedValue = "";
		for(int i = 0; i<this.fcOptionList.size(); i++){ 
			FcOption fcOption = this.fcOptionList.get(i);
			if(!fcOption.getLabel().equalsIgnoreCase("appendValue")) {
				if(i!=0){
					commaSeparatedValue+=", ";
				}
				// Labels are HTML-escaped and joined with ", ", and the "appendValue"
				// pseudo-option is left out.
				commaSeparatedValue+=EscapeUtil.escSplCharsAsHTML(fcOption.getLabel());
			}
		}
		return commaSeparatedValue;
	}
	
	@Override
	public String getRuleFieldListDisplayValueWithAppend(AdventNetResourceBundle rb, boolean canAddHelpTxt){
		if(this.fcOptionList.size()==0) {
			return getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
		}
		
		String commaSeparatedValue = "";
		int count = 0;
		for(int i = 0; i<this.fcOptionList.size(); i++){ 
			FcOption fcOption = this.fcOptionList.get(i);
			if(!fcOption.getLabel().equalsIgnoreCase("appendValue")) {
				// The separator is added only after some text exists, so skipped pseudo-options
				// never produce a stray comma. The appendValue flag is then shown on its own line.
				if(!commaSeparatedValue.equalsIgnoreCase("")){
					commaSeparatedValue+=", ";
				}
				commaSeparatedValue+=EscapeUtil.escSplCharsAsHTML(fcOption.getLabel());
				count++;
			}
		}
		commaSeparatedValue += "<br><strong>"+rb.getString("admp.mgmt.user_mgmt.csv_mod_users.append_values")+" : </strong>"+this.appendValue; 
		return commaSeparatedValue;
	}
	
	//Get appropriate message if no group is added
	@Override
	public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb,boolean canAddHelpTxt) {
		String returnValue = rb.getString("admp.mgmt.fc_layout.component_text.no_group_added"); 
		if(canAddHelpTxt){
			// When help text is allowed, a second message about the attribute becoming empty in
			// Microsoft 365 is appended after three spaces.
			returnValue += "   "+rb.getString("admp.mgmt.fc_layout.component_text.this_will_make_attribute_empty_in_o365");
		}
		
		return returnValue;
	}
	@Override
	public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException{
		try {
			// Each option gets one row linked to the layout field id, holding its value, decoded
			// label and selection. An exception stops at the current option, and earlier rows stay
			// added.
			for(int i = 0; i<fcOptionList.size(); i++){
				Row r = new Row(this.layoutDatatableName);
				r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
				FcOption option = fcOptionList.get(i);
				r.set("VALUE", option.getValue());
				r.set("LABEL", ADMPEncoder.decodeHTML(option.getLabel()));
				r.set("IS_SELECTED",option.getIsSelected());
				dataObj.addRow(r);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public boolean updateRow(FcLayoutField fcLayoutField,DataObject dataObj, Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb)throws DataAccessException{
		// Finds the field row by FIELD_ID, deletes every stored option row for its LAYOUT_FIELD_ID
		// and re-adds the current options. A missing field row records a FIELD_UNAVAILABILITY
		// error keyed by field id. The method always returns false.
		Criteria cri = new Criteria(Column.getColumn("FcLayoutFields","FIELD_ID"),fcLayoutField.getFieldId(),0);
		try{
			Row fieldsRow = dataObj.getRow("FcLayoutFields",cri);
			if(fieldsRow != null){
				Long fieldId = (Long)fieldsRow.get("LAYOUT_FIELD_ID");
				cri = new Criteria(Column.getColumn(this.layoutDatatableName,"LAYOUT_FIELD_ID"),fieldId,0);
				Iterator it = dataObj.getRows(this.layoutDatatableName,cri);			
				while(it.hasNext()){
					Row r = (Row)it.next();
					dataObj.deleteRow(r);
				}
				for(int i = 0; i<fcOptionList.size(); i++){
					FcOption option = fcOptionList.get(i);
					Row r = new Row(this.layoutDatatableName);
					r.set("LAYOUT_FIELD_ID", fieldId);
					r.set("VALUE", option.getValue());
					r.set("LABEL", ADMPEncoder.decodeHTML(option.getLabel()));
					r.set("IS_SELECTED",option.getIsSelected());
					dataObj.addRow(r);
				}
			}else{
				JSONObject json = new JSONObject();
				json.put("SEVERITY", "FIELD_UNAVAILABILITY");
				json.put("MESSAGE", "FIELD_UNAVAILABILITY");
				errorHandler.put(fcLayoutField.getFieldId(), json);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void removeValues(IComponent removeFieldComponent) {
		try {
			ArrayList<FcOption> thisValue=getFcOptionList();
			ArrayList<FcOption> remValue=( (FcO365MemberOf) removeFieldComponent).getFcOptionList();

			// Each option in the other component removes at most one matching entry, found by
			// containsAndGetIndex. If this list holds a duplicate, one copy remains.
			for(FcOption remValueObj : remValue ) {
				int removeIndex = containsAndGetIndex(thisValue, remValueObj);
				if(removeIndex != -1) {
					thisValue.remove(removeIndex);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the fieldValues JSON for a rule from a CSV cell. Each value is looked up in
	 * "o365GroupvsIds" by its trimmed, lowercased text; the entry's "value" holds the mapped id and
	 * its "label" keeps the CSV text.
	 */
	public static JSONObject fillRuleValuesFormCSV(JSONObject fieldDetailJsonObj,String inputValue,Properties supportedProps) throws Exception{
		
		JSONObject fieldValuesObj = new JSONObject();
		
		Hashtable groupsVsObjectIds = (Hashtable) ((Hashtable)supportedProps.get("valueProps")).get("o365GroupvsIds");
		
		int lineNo = (Integer)supportedProps.get("lineNo");
		AdventNetResourceBundle rb =(AdventNetResourceBundle)supportedProps.get("rb");

		String appendValue = (String)supportedProps.get("appendValue");
		
		ArrayList<String> aL = FcLayoutUtil.getMultiValueListFromCSV(inputValue.trim());
		
		JSONArray multipleInput = new JSONArray();
		JSONObject multipleInputobj = new JSONObject();
		for(String value : aL) {
				multipleInputobj = new JSONObject();
				
				String objectId = (String) groupsVsObjectIds.get(value.trim().toLowerCase());
				
				multipleInputobj.put("value", objectId);
				multipleInputobj.put("label", value);
				multipleInputobj.put("isSelected", "true");
				multipleInput.put(multipleInputobj);	
			}
		// An "appendValue" pseudo-option carrying the CSV's appendValue string is always added
		// last. This is the entry that fillMgmtRuleValue and the display methods recognise by its
		// label.
		multipleInputobj = new JSONObject();
		multipleInputobj.put("value", appendValue);
		multipleInputobj.put("label", "appendValue");
		multipleInputobj.put("isSelected", "false");
		multipleInput.put(multipleInputobj);
		fieldValuesObj.put("value", "");
		fieldValuesObj.put("name", "");
		fieldValuesObj.put("isMultiple", "true");
		
		fieldValuesObj.put("multipleInput", multipleInput);
		
		return fieldValuesObj;
	}

	public static Properties getValueForExport(JSONArray fieldValues,Properties supportedProps){
		Properties fieldProp = new Properties();
		JSONObject fieldValueJson = (JSONObject) fieldValues.get(0);

		JSONArray multipleInput =(JSONArray) fieldValueJson.get("multipleInput");
		String val = "";
		String appendValue = "false";
		// Values are joined with ";" and the "appendValue" pseudo-option is left out. The trailing
		// ";" is then cut, so values A and B give "A;B".
		for(Object multiInp : multipleInput) {
			JSONObject multipleInputJson = (JSONObject)multiInp;
			if(((String)multipleInputJson.get("label")).equals("appendValue")) {
				appendValue = (String)multipleInputJson.get("value");
				continue;
			}
			val += (String)multipleInputJson.get("value")+";";
		}
		if(!val.trim().equalsIgnoreCase("")) {
			val = val.substring(0, val.length()-1);
		}
		// A blank appendValue is exported as "false".
		if(appendValue.equals("")) {
			appendValue = "false";
		}
		fieldProp.put("appendValue", appendValue);
		// The joined text is URL-decoded, which also turns "+" into a space, and each pair of
		// backslashes is collapsed into one.
		fieldProp.put("value", URLDecoder.decode(val).replaceAll("\\\\\\\\", "\\\\"));
		

		return fieldProp;
	}
	
}
