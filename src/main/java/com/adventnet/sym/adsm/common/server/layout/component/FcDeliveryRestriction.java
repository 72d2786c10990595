/*
 * Holds one layout field's sender restriction: either everyone, or only a list of senders, where
 * each FcOption carries a DN as its value and a display name as its label. The state can come from
 * the layout table plus FcADObjectCollectionsVals rows, a component JSON, CSV headers, the bulk
 * layout table, directory values or a management rule. It goes back out through addRow,
 * addRowForBulkMgmt, serializeToJSONObject and setAttributesToAD. The three fields isFromEveryone,
 * isOnlyFrom and fcOptionList are shared by every method: loaders overwrite them, and writers,
 * comparisons and display text read them. Rule helpers match and describe the same two choices
 * through the strings "isFromEveryone" and "isOnlyFrom".
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.security.ADMPEncoder;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcDeliveryRestriction extends Component {

	/**
	 * A new instance starts as everyone with no senders, so hasEmptyValue reports it as empty
	 * until a loader changes the state.
	 */
	private boolean isFromEveryone = true;
	/**
	 * Most loaders set this together with isFromEveryone, usually as the opposite value. addRow
	 * and setAttributesToAD write the sender list only when this flag is true.
	 */
	private boolean isOnlyFrom = false;
	/**
	 * Holds the live sender list. getFcOptionList hands out this same object, so mergeADValues
	 * appends to it in place. setFcOptionList keeps a reference to the caller's list rather than a
	 * separate one.
	 */
	private ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();
	// When set, the field is not treated as empty even if Everyone is chosen or no senders are listed
	private boolean defaultValueUserInput = false;
	@Override
	public void init(FcLayoutField fcLayoutField) {
		// Passes an empty JSON, so the two-argument init reads the state from the database.
		init(fcLayoutField,new JSONObject());
	}
	
	@Override
	public void init(FcLayoutField fcLayoutField,JSONObject fcComponentJsonObject) {
		// The inherited init runs before the queries below, which use the inherited
		// layoutDatatableName.
		super.init(fcLayoutField);
		Long fieldId=fcLayoutField.getFieldId();
		// A non-empty JSON takes priority over the database: only the JSON is read and no table is
		// queried.
		if(fcComponentJsonObject.length()!=0)
		{
			init(fcComponentJsonObject);
		}
		else{
		try {
			// Only the first matching row of the component table is used. When there is no row,
			// the defaults of everyone and not only-from stay in place.
			Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
			DataObject dataObject = CommonUtil.getPersistence().get(layoutDatatableName,cri);
			if(!dataObject.isEmpty()) {
				Row r = dataObject.getFirstRow(layoutDatatableName);
				// Both columns are unboxed. A null or failing read jumps to the catch, which
				// leaves the earlier flag values as they were.
				isFromEveryone = (boolean)r.get("FROM_EVERYONE");
				isOnlyFrom = (boolean)r.get("ONLY_FROM");
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		// Sender rows are fetched only when the stored row says only-from. Otherwise the list
		// stays as it is.
		if (isOnlyFrom) {
			Criteria cri = new Criteria(Column.getColumn("FcADObjectCollectionsVals", "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
			try{
				DataObject dataObject = CommonUtil.getPersistence().get("FcADObjectCollectionsVals", cri);
				if(!dataObject.isEmpty()) {
					Iterator it = dataObject.getRows("FcADObjectCollectionsVals");
					while(it.hasNext()) {
						Row r = (Row) it.next();
							// Null columns become empty strings, so every FcOption gets a non-null
							// value and label.
							String distinguishedName = (String) r.get("DISTINGUISHED_NAME")!=null?(String) r.get("DISTINGUISHED_NAME"): "";
							String displayName = (String) r.get("DISPLAY_NAME")!=null?(String) r.get("DISPLAY_NAME"): "";
						// The stored display name goes through ADMPEncoder.decodeHTML before it
						// becomes the label.
						FcOption optionObject = new FcOption(distinguishedName, ADMPEncoder.decodeHTML(displayName));
						fcOptionList.add(optionObject);
					}	
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		}
		// Runs after either source, so an everyone choice never keeps senders. For example, a JSON
		// with isFromEveryone true and two options ends with an empty list.
		if (isFromEveryone) {
			if (fcOptionList.size() > 0) {
				fcOptionList = new ArrayList<FcOption>();
			}
			// For room and equipment policy fields, everyone is a real answer and not a blank.
			// Setting defaultValueUserInput makes hasEmptyValue return false for it.
			if(isRoomOrEquipMailboxResourcePolicyField(fieldId))
			{
				defaultValueUserInput=true;
			}

		}
	}

	@Override
	public void init(DataObject dataObject,FcLayoutField fcLayoutField,JSONObject fcComponentJsonObject) {
		// For these fields the flag is forced to false before anything is loaded. If no layout row
		// is found, the field therefore starts as not everyone rather than everyone.
		if(isRoomOrEquipMailboxResourcePolicyField(fcLayoutField.getFieldId()) || isUserExchangeDeliveryRestrictionsFields(fcLayoutField.getFieldId())){
			isFromEveryone = false; 
		}
		// Without a preloaded DataObject, this falls back to the two-argument init, which runs its
		// own queries.
		if(dataObject == null) {
			init(fcLayoutField,fcComponentJsonObject);
			return;
		}
		super.init(fcLayoutField);
		// The layout row is looked up in the supplied DataObject, but the sender rows are still
		// fetched through persistence. Unlike the two-argument init, this path neither clears the
		// list for everyone nor sets defaultValueUserInput.
		if(fcComponentJsonObject.length()==0){
			Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
			try{
				// getRow returns null when no row matches, and in that case the current flags are
				// kept.
				Row r = dataObject.getRow(layoutDatatableName,cri);
				if(r != null) {
					isFromEveryone = (boolean)r.get("FROM_EVERYONE");
					isOnlyFrom = (boolean)r.get("ONLY_FROM"); 
				}	
				if (isOnlyFrom) {
					Criteria crit = new Criteria(Column.getColumn("FcADObjectCollectionsVals", "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
					DataObject dataObj = CommonUtil.getPersistence().get("FcADObjectCollectionsVals", crit);
					if(!dataObj.isEmpty()) {
						Iterator it = dataObj.getRows("FcADObjectCollectionsVals");
						while(it.hasNext()) {
							Row row = (Row) it.next();
							String distinguishedName = (String) row.get("DISTINGUISHED_NAME")!=null?(String) row.get("DISTINGUISHED_NAME"): "";
								String displayName = (String) row.get("DISPLAY_NAME")!=null?(String) row.get("DISPLAY_NAME"): "";
							FcOption optionObject = new FcOption(distinguishedName, ADMPEncoder.decodeHTML(displayName));
							fcOptionList.add(optionObject);
						}
					} 
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		else{
			init(fcComponentJsonObject);
		}
	}
	
	@Override
	public void init(JSONObject fcComponentJsonObject) {
		try {
		// All of isFromEveryone, isOnlyFrom and FcMultipleSelection.FcOption are required. A
		// missing key throws, the rest of the method is skipped, and any options read up to that
		// point stay in the list.
		isFromEveryone = fcComponentJsonObject.getBoolean("isFromEveryone");
		isOnlyFrom = fcComponentJsonObject.getBoolean("isOnlyFrom");
		JSONObject fcMultipleSelectionJsonObject = fcComponentJsonObject.getJSONObject("FcMultipleSelection");
		JSONArray fcOptionsJsonArr = fcMultipleSelectionJsonObject.getJSONArray("FcOption");
		// Options are appended to the existing list and do not replace it.
		for(int i=0;i<fcOptionsJsonArr.length();i++) {
			JSONObject fcOptionJsonObj = fcOptionsJsonArr.getJSONObject(i);
			// Each option needs value, label and isSelected. The label is HTML-decoded the same
			// way the database labels are.
			FcOption fcOption = new FcOption(fcOptionJsonObj.getString("value"), ADMPEncoder.decodeHTML(fcOptionJsonObj.getString("label")), fcOptionJsonObj.getBoolean("isSelected"));
			fcOptionList.add(fcOption);
		}
		// The key is optional. When it is absent, the current defaultValueUserInput is kept.
		if(fcComponentJsonObject.has("defaultValueUserInput")){
			defaultValueUserInput=fcComponentJsonObject.getBoolean("defaultValueUserInput");
		}
		// An only-from choice with no senders is demoted so that addRow writes no sender rows.
		// isFromEveryone is not switched on here.
		if(isOnlyFrom && fcOptionList.size()==0){
			isOnlyFrom=false;
		}
		
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	@Override
	public JSONObject serializeToJSONObject() {
		// Builds exactly the shape that init(JSONObject) reads, so serializing and then
		// initializing rebuilds the same flags, options and defaultValueUserInput.
		JSONObject fcDeliveryRestrictionJsonObject = new JSONObject();
		try {
			fcDeliveryRestrictionJsonObject.put("isFromEveryone", isFromEveryone);
			fcDeliveryRestrictionJsonObject.put("isOnlyFrom", isOnlyFrom);
			JSONObject fcMultipleSelectionJsonObject = new JSONObject();
			JSONArray fcOptionArray = new JSONArray();
			for(int i=0;i<fcOptionList.size();i++) {
				FcOption fcOption = fcOptionList.get(i);
				JSONObject fcOptionJsonObject = fcOption.serializeToJSONObject();
				fcOptionArray.put(fcOptionJsonObject);
			}
			fcMultipleSelectionJsonObject.put("FcOption", fcOptionArray);
			fcDeliveryRestrictionJsonObject.put("FcMultipleSelection", fcMultipleSelectionJsonObject);
			fcDeliveryRestrictionJsonObject.put("defaultValueUserInput", defaultValueUserInput);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fcDeliveryRestrictionJsonObject;
	}
	
	@Override
	public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException {
		// Writes one layout row per field carrying both flags, keyed by the field row's
		// LAYOUT_FIELD_ID.
		Row row = new Row(layoutDatatableName);
		row.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
		row.set("FROM_EVERYONE", isFromEveryone);
		row.set("ONLY_FROM", isOnlyFrom);
		dataObj.addRow(row);
		// Sender rows are written only for only-from, one per option and with the same
		// LAYOUT_FIELD_ID. The init methods read these rows back, and they HTML-decode each label
		// on the way in.
		if (isOnlyFrom) {
			for (int i = 0; i < fcOptionList.size(); i++) {
					Row r = new Row ("FcADObjectCollectionsVals");
					r.set("LAYOUT_FIELD_ID",fcFieldRow.get("LAYOUT_FIELD_ID"));
					FcOption option = fcOptionList.get(i);
					r.set("DISTINGUISHED_NAME", option.getValue());
						r.set("DISPLAY_NAME", option.getLabel());
					dataObj.addRow(r);
			}
		}
	}

	@Override
	public boolean isUserChangedValue(FcLayoutField toClientField) {
		boolean returnValue = false;
		FcDeliveryRestriction toClientC = (FcDeliveryRestriction)toClientField.getIComponent();
		boolean toClientValue = toClientC.getIsFromEveryone();
		boolean fromClientValue = getIsFromEveryone();
		// For user delivery-restriction fields, a change to the everyone flag counts only if
		// isOnlyFrom changed as well. For example, false/true sent and true/true returned gives
		// false.
		if(toClientValue !=fromClientValue && isUserExchangeDeliveryRestrictionsFields(toClientField.getFieldId())){
			if(toClientC.isOnlyFrom != isOnlyFrom){
				returnValue=true;
			}
		}
		else{
			// For other fields, or when the everyone flag is unchanged, a differing flag or a
			// different sender list reports a change.
			if(toClientValue != fromClientValue) {
				returnValue = true;
			}
			else {
				ArrayList<FcOption> toClientOptionList = toClientC.getFcOptionList();
				ArrayList<FcOption> fromClientOptionList = getFcOptionList();
				if (!isEquals(fromClientOptionList, toClientOptionList)) {
					returnValue = true;
				}
			}
			// When the client switched from not everyone to everyone, defaultValueUserInput is
			// set. After that, hasEmptyValue treats the everyone choice as a real value.
			if(!toClientValue && fromClientValue){
				defaultValueUserInput = true;
			}
		}
		return returnValue;
	}

	/**
	 * Order matters, only the DN values are compared, and the comparison is case-sensitive. For
	 * example, [A,B] against [B,A] gives false, and labels are ignored. contains, by contrast,
	 * ignores case.
	 */
	public boolean isEquals(ArrayList<FcOption> ar1, ArrayList<FcOption> ar2) {
	    if(ar1.size() != ar2.size()) {
	        return false;
	    }
	    for(int i=0; i<ar1.size(); i++) {
	    	FcOption obj1 = ar1.get(i);
	    	FcOption obj2 = ar2.get(i);
	        if(!obj1.getValue().equals(obj2.getValue())) {
	            return false;
	        }
	    }
	    return true;
	}

	@Override
	public void mergeADValues(FcLayoutField adDataField, FcLayoutField userDataField, Properties configProps) {
		try {
			// Appending happens only when configProps has overrideTemplateConfig true and
			// appendValues true. Both must be Booleans, because a missing key fails on unboxing
			// and the catch below skips the merge.
			boolean appendToAD = false;
			if(configProps != null){
				boolean overrideTemplateConfig = (Boolean)configProps.get("overrideTemplateConfig");
				if(overrideTemplateConfig){
					appendToAD = (Boolean)configProps.get("appendValues");
				}
			}
			// Adds each directory sender that is not already present, matching DNs without regard
			// to case, into this live list. For example, [A] plus directory [a, B] gives [A, B].
			if(!isFromEveryone && appendToAD){
				FcDeliveryRestriction adCom = (FcDeliveryRestriction)adDataField.getIComponent();
				ArrayList<FcOption> thisValue = getFcOptionList();
				ArrayList<FcOption> adValue = adCom.getFcOptionList();
				for(int i=0;i<adValue.size();i++){
					FcOption adValueObj = adValue.get(i);
					if(!contains(thisValue,adValueObj)){
						thisValue.add(adValueObj);
					}
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void applyTemplate(FcLayoutField userDataField) {
		Long componentId = userDataField.getComponentId();
		// Only component id 13 is handled. The user's flags and list are copied over the
		// template's values, and the user's list object becomes this instance's list. A null list
		// leaves the current one in place.
		if(componentId.intValue() == 13) {
			FcDeliveryRestriction userC = (FcDeliveryRestriction)userDataField.getIComponent();
			boolean isFromEveryone = userC.getIsFromEveryone();
			setIsFromEveryone(isFromEveryone);
			boolean isOnlyFrom = userC.getIsOnlyFrom();
			setIsOnlyFrom(isOnlyFrom);
			ArrayList<FcOption> userValue = (userC.getFcOptionList());
			setFcOptionList(userValue);
			logg.log(Level.INFO," User Value updated over the template value for Reject Messages  ");
		}
		
	}

	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField,boolean isModification) {
		// Passes null configProps, so the CSV selection filtering below is skipped.
		setAttributesToAD(fcLayoutField,isModification,null);
	}
	
	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField,boolean isModification,Properties configProps) {
		// The first attribute receives the sender list. When a second attribute exists, it is
		// always set to null below.
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		// On creation, an empty value writes null. The three All-policy attributes instead get an
		// empty list.
		if(!isModification && hasEmptyValue()){
			fcAttribute.setAttributeValue(null);
			if(fcAttribute.getAttribLdapName().equalsIgnoreCase("AllRequestInPolicy") || fcAttribute.getAttribLdapName().equalsIgnoreCase("AllRequestOutOfPolicy") || fcAttribute.getAttribLdapName().equalsIgnoreCase("AllBookInPolicy")){
					ArrayList<String> tempList = new ArrayList<String>();
					fcAttribute.setAttributeValue(tempList);
				}
		}else if(fcLayoutField.getIsEnabledForBulkModification() == 1) {
			fcAttribute.setAttributeValue(null);
		} 
		else {
			// An only-from choice writes the list of DNs. Any other state writes an empty list, so
			// a modification to everyone sends an empty list rather than null.
			if(isOnlyFrom){
				ArrayList<String> tempList = new ArrayList<String>();
				for(int i=0;i<fcOptionList.size();i++) {
					FcOption option = fcOptionList.get(i);
					tempList.add(option.getValue());
				}
				fcAttribute.setAttributeValue(tempList);
			}
			else{
				ArrayList<String> tempList = new ArrayList<String>();
				fcAttribute.setAttributeValue(tempList);
			}
		}
		if(fcAttributesList.size()>1) {
			FcAttributes fcAttribute1 = fcAttributesList.get(1);
			fcAttribute1.setAttributeValue(null);
		}
		/*Attributes listed in the CSV but not selected are not updated in AD*/
		if(configProps != null){
			// Both csvLdapNames and selectedLdapNames must be present when configProps is given.
			// The second attribute is skipped according to the first attribute's LDAP name, not
			// its own.
			String ldapName = fcAttribute.getAttribLdapName();
			ArrayList csvLdapNames = (ArrayList) configProps.get("csvLdapNames");
			ArrayList selectedLdapNames = (ArrayList) configProps.get("selectedLdapNames");
			if(csvLdapNames.contains(ldapName) && (!selectedLdapNames.contains(ldapName))){
				dontUpdateAttributeInAD(fcAttribute);
			}
			if(fcAttributesList.size()>1) {
				FcAttributes fcAttribute1 = fcAttributesList.get(1);
				if(csvLdapNames.contains(ldapName) && (!selectedLdapNames.contains(ldapName))){
					dontUpdateAttributeInAD(fcAttribute1);
				}
			}
		}
	}

	@Override
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		// Both attributes must exist. The first receives non-group senders and the second receives
		// group senders.
		FcAttributes fcAttribute1 = fcAttributesList.get(0);
		FcAttributes fcAttribute2 = fcAttributesList.get(1);
		if(!hasEmptyValue()) {
			ArrayList<String> dLMemRejectList = new ArrayList<String>();
			ArrayList<String> unauthOrigList = new ArrayList<String>();
			for(int i=0;i<fcOptionList.size();i++) {
				FcOption option = fcOptionList.get(i);
				String dn = option.getValue().trim();
				// Looks up the object class once per sender, using the trimmed DN. For example,
				// one user and one group give one entry in each list.
				String objectClass = UserMgmtUtil.getMailRecipientObjectClass(dn);
				if(objectClass.equalsIgnoreCase("group")) {
					dLMemRejectList.add(dn);
				}
				else {
					unauthOrigList.add(dn);
				}
			}
			// A side with no senders is set to null rather than to an empty list.
			if(unauthOrigList.size()>0) {
				fcAttribute1.setAttributeValue(unauthOrigList);
			}
			else {
				fcAttribute1.setAttributeValue(null);
			}
			if(dLMemRejectList.size()>0) {
				fcAttribute2.setAttributeValue(dLMemRejectList);
			}
			else {
				fcAttribute2.setAttributeValue(null);
			}
		}
		else {
			boolean showInUI=false;
			if(prop.get("csvLdapNames") != null){
				ArrayList csvLdapNames = (ArrayList) prop.get("csvLdapNames");
				if(csvLdapNames.contains(fcAttribute1.getAttribLdapName()) && (!fcLayoutField.getIsHidden()) && (!fcLayoutField.getIsReadOnly())){
					showInUI=true;
				}
			}
				// An empty value clears both attributes.
				fcAttribute1.setAttributeValue(null);
				fcAttribute2.setAttributeValue(null);
		}
	}

	@Override
	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector,ArrayList filledheaders, Properties prop) throws Exception {
		boolean isFilled = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		FcAttributes fcAttribute2 = fcAttributesList.get(1);
		// Every header is checked. A header matching either attribute's name replaces the whole
		// list, so when both columns are present, the later column wins.
		for (int i = 0; i < headerVector.size(); i++) {
			String headerLdapName = headerVector.get(i).toString();
			if(fcAttribute.getAttribLdapName().equalsIgnoreCase(headerLdapName) || fcAttribute2.getAttribLdapName().equalsIgnoreCase(headerLdapName) ) {
				String value = valueVector.get(i).toString();
				String[] multiValuesArray = FcLayoutUtil.getMultiValuesFromCSV(value);
				ArrayList list=new ArrayList();
				for (String string : multiValuesArray) {
					list.add(string);
				}
				// Escaping always uses the first attribute's column name, even when the header
				// matched the second attribute.
				ArrayList<String> escapedList = FcLayoutUtil.getEscapedList(list,fcAttribute.getAttribColumnName());
                        	ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();
				for (String dnString : escapedList){
					// When the display-name lookup returns null, the DN itself is used as the
					// label.
					String displayName = UserMgmtUtil.getMOBDisplayNameFromDN((String) prop.get("domainName"), dnString);
					if(displayName == null) {
						displayName = dnString; 
					}
                        		FcOption fcOption = new FcOption(dnString, displayName);
                        		fcOptionList.add(fcOption);
                        	}
				setFcOptionList(fcOptionList);
				// Any matched column marks the field as only-from, whatever list came out of the
				// cell, including an empty one.
				isFromEveryone = false;
				isOnlyFrom = true;
				isFilled = true;
			}
		}
		if(isFilled) {
			// Both attribute names are recorded together, so neither column is treated as unfilled
			// afterwards.
			filledheaders.add(fcAttribute.getAttribLdapName());
			filledheaders.add(fcAttribute2.getAttribLdapName());
		}
		return isFilled;
	}


	@Override
	public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj,Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		// Only non-custom fields whose first attribute names a bulk layout table are written.
		if(!fcLayoutField.getIsCustomField()) {
			String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
			if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("")) {
				// For user and AD index types, the earlier rows for this object are deleted first
				// so the new rows replace them. Other types only add rows.
				if(objectIndexType.intValue() == FcExecuteActionConstants.userDataId || objectIndexType.intValue() == FcExecuteActionConstants.adDataId ) {
					//user or AD
					Criteria cri = new Criteria(Column.getColumn(bulkLayoutTableName, "OBJECT_INDEX_ID"), objectIndexId, 0);
					cri = cri.and(new Criteria(Column.getColumn(bulkLayoutTableName, "OBJECT_INDEX_TYPE"), objectIndexType, 0));
					dataObj.deleteRows(bulkLayoutTableName, cri);
				}
				// Everyone is stored as a single row with an empty attribute column.
				// fillFromBulkLayoutTable skips that empty value and reads it back as everyone.
				if(isFromEveryone) {
					Row row = new Row(bulkLayoutTableName);
					row.set("OBJECT_INDEX_ID", objectIndexId);
					row.set("OBJECT_INDEX_TYPE",objectIndexType );
					row.set(fcAttr.getAttribColumnName(), "");
					dataObj.addRow(row);
				}
				else {
					for(FcOption fcOption: getFcOptionList()) {
						Row row = new Row(bulkLayoutTableName);
						row.set("OBJECT_INDEX_ID", objectIndexId);
						row.set("OBJECT_INDEX_TYPE",objectIndexType );
						row.set(fcAttr.getAttribColumnName(), fcOption.getValue());
						dataObj.addRow(row);
					}
				}
			}
		}
	}

	@Override
	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException {
		boolean hasValue = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
		// When no table name is set, the state is left untouched and false is returned.
		if(bulkLayoutTableName!=null && !bulkLayoutTableName.equals("")) {
			// All rows of the bulk table in the DataObject are read. Rows with an empty DN are
			// skipped and each label falls back to the DN.
			if(!dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName)) {
				Iterator it = dataObj.getRows(bulkLayoutTableName);
				ArrayList<FcOption> fcOptionList = new ArrayList();
				while(it.hasNext()) {
					Row r = (Row) it.next();
					if(r != null) {
						String dnStr = (String) r.get(fcAttr.getAttribColumnName());
						if(!dnStr.equalsIgnoreCase("")) {
							String displayName = UserMgmtUtil.getMOBDisplayNameFromDN((String) prop.get("domainName"), dnStr);
							if(displayName == null) {
								displayName = dnStr;
							}
							FcOption fcOption = new FcOption(dnStr,displayName);
							fcOptionList.add(fcOption);
						}
					}
				}
				setFcOptionList(fcOptionList);
				// hasValue is true whenever the table is present, even if every row was empty. An
				// empty list means everyone and a non-empty list means only-from.
				hasValue = true;
				if(fcOptionList.size() == 0) {
					isFromEveryone = true;
					isOnlyFrom = false;
				}
				else {
					isFromEveryone = false;
					isOnlyFrom = true;
				}
			}
			else {
				// A missing or empty table resets the state to everyone with no senders and
				// reports no value.
				hasValue = false;
				isFromEveryone = true;
				isOnlyFrom = false;
				setFcOptionList(new ArrayList<FcOption>());
			}
		}
		return hasValue;
	}

	@Override
	public boolean hasEmptyValue() {
		// The value is empty when everyone is chosen or the list is empty, unless
		// defaultValueUserInput is set. For example, not everyone with no senders gives true,
		// while the same state with defaultValueUserInput gives false.
		if(isFromEveryone && (!defaultValueUserInput))
		{
			return true;
		}
		
		if((fcOptionList.size()==0) && (!defaultValueUserInput)){
			return true;
		}
		return false;
	}

	@Override	
	public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue) {
		// Passes null configProps, so directory values are never appended to the template list.
		setValuesFromAD(fcLayoutField,adDataContainer,valuesList,prop,showADValue,null);
	}
	@Override
	public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue,Properties configProps) {
		boolean isEveryone = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		FcAttributes fcAttribute2 = fcAttributesList.get(1);
		// Directory values are looked up under both attributes' LDAP names. When neither has
		// values, nothing changes.
		String ldapName = fcAttribute.getAttribLdapName();
		String ldapName2 = fcAttribute2.getAttribLdapName();
		ArrayList valueList = (ArrayList)valuesList.get(ldapName);
		ArrayList valueList2 = (ArrayList)valuesList.get(ldapName2);
		boolean appendToAD = false;
		if(configProps!=null){
			boolean overrideTemplateConfig = (Boolean)configProps.get("overrideTemplateConfig");
			if(overrideTemplateConfig){
				appendToAD = (Boolean)configProps.get("appendValues");
			}
		}
		if(valueList != null || valueList2!= null) {
			ArrayList<FcOption> adList = new ArrayList<FcOption>();
			// For the three All-policy attributes, only the first value is read, as a "true" or
			// "false" text that sets isEveryone. Otherwise every first-attribute value is a DN
			// sender.
			if(ldapName.equalsIgnoreCase("AllBookInPolicy") || ldapName.equalsIgnoreCase("AllRequestInPolicy") || ldapName.equalsIgnoreCase("AllRequestOutOfPolicy")){
				String isEveryoneStr = (valueList != null && valueList.size() > 0) ? (String)valueList.get(0) : null;
				if("true".equalsIgnoreCase(isEveryoneStr)){
					isEveryone = true;
				}
			}
			else if(valueList != null) {
				for(int i=0;i<valueList.size();i++) {
					String dn = (String)valueList.get(i);
					String displayName = UserMgmtUtil.getMOBDisplayNameFromDN((String) prop.get("domainName"), dn);
					if(displayName == null) {
						displayName = dn;
					}
					FcOption fcOption = new FcOption(dn, displayName);
					adList.add(fcOption);
				}
			}
			if(valueList2 != null) {
				for(int i=0;i<valueList2.size();i++) {
					String dn = (String)valueList2.get(i);
					String displayName = null;
					if(ldapName2.equalsIgnoreCase("BookInPolicy") || ldapName2.equalsIgnoreCase("RequestInPolicy") || ldapName2.equalsIgnoreCase("RequestOutOfPolicy")){
						// A value containing /cn=recipients/cn= takes the text after its last "="
						// and drops everything up to the first "-". For example,
						// ".../cn=Recipients/cn=ab-John" gives the label "John". The DN is then
						// resolved as a LEGACY_EXCHANGE_DN, and other values are resolved as
						// canonical names.
						if(dn.toLowerCase().indexOf("/cn=recipients/cn=") != -1){
							String temp = dn.substring(dn.lastIndexOf("=")+1);
							int t = temp.indexOf("-");
							if(t != -1){
								displayName = temp.substring(t+1);
							}
							else{
								displayName = temp;
							}
							dn = UserMgmtUtil.getMailboxObjectDN("LEGACY_EXCHANGE_DN",dn,(String)prop.get("domainName"));
						}
						else{
							displayName = UserMgmtUtil.getMOBDisplayNameFromCN((String)prop.get("domainName"), dn);
							dn = UserMgmtUtil.getMailboxObjectDN("CANONICAL_NAME",dn,(String)prop.get("domainName"));
						}
					}
					else{
						displayName = UserMgmtUtil.getMOBDisplayNameFromDN((String)prop.get("domainName"),dn);
					}
					if(displayName == null){
						displayName = dn;
					}
					FcOption fcOption = new FcOption(dn, displayName);
					adList.add(fcOption);
				}
			}
			// The cloned field's component is given the directory state, with only-from true, and
			// stored in adDataContainer. This instance still holds the template state until the
			// branches below.
			FcLayoutField adField = fcLayoutField.clone();
			((FcDeliveryRestriction)adField.getIComponent()).setIsFromEveryone(isEveryone);
			((FcDeliveryRestriction)adField.getIComponent()).setIsOnlyFrom(true);
			((FcDeliveryRestriction)adField.getIComponent()).setFcOptionList(adList);
			adDataContainer.put(adField.getFieldId(), adField);
			ArrayList<FcOption> adAndTemplateList = new ArrayList<FcOption>();
			// Builds a union with the directory senders first, then template senders whose exact
			// DN is not yet present. For example, directory [A,B] and template [B,C] give [A,B,C].
			if(appendToAD){
				adAndTemplateList = (ArrayList<FcOption>)adList.clone();
				ArrayList<String> tmpListValues = new ArrayList<String>();
				for(FcOption tmpOption : adAndTemplateList){
					tmpListValues.add(tmpOption.getValue());
				}
				for(FcOption tmpOption : fcOptionList){
					if(!tmpListValues.contains(tmpOption.getValue())){
						adAndTemplateList.add(new FcOption(tmpOption.getValue(),tmpOption.getLabel()));
						tmpListValues.add(tmpOption.getValue());
					}
				}
			}
			Long fieldId = fcLayoutField.getFieldId();
			// Room and equipment policy fields take the directory value only when showADValue is
			// set and the template chose neither option. Directory senders under the in-policy or
			// out-of-policy attribute come first, then a directory everyone.
			if(isRoomOrEquipMailboxResourcePolicyField(fieldId)){
				if(showADValue && !isFromEveryone && !isOnlyFrom && (adList.size()>0) && (ldapName2.equalsIgnoreCase("requestoutofpolicy") || ldapName2.equalsIgnoreCase("requestinpolicy")))
				{
					isFromEveryone = false;
					isOnlyFrom = true;
					setFcOptionList(adList);
				}
				else if(showADValue && !isFromEveryone && !isOnlyFrom && (isEveryone))
				{
					isFromEveryone=true;
					isOnlyFrom = false;
				}
			}
			else if(isUserExchangeDeliveryRestrictionsFields(fieldId)){
				// User delivery-restriction fields ignore showADValue. A template with neither
				// choice takes the directory senders. A template with only-from keeps its list. A
				// directory everyone, or a directory with no senders, leads to everyone.
				if((!isFromEveryone) && (!isOnlyFrom) && (adList.size() > 0)){
					fcOptionList = adList;
					isFromEveryone = false;
					isOnlyFrom = true;
				}
				else if((!isFromEveryone) && (isOnlyFrom)){
					isFromEveryone=false;
					isOnlyFrom=true;
				}
				else if((!isFromEveryone && isEveryone && !isOnlyFrom) || (!isFromEveryone && !isEveryone && !isOnlyFrom && adList.size() == 0)){
					isFromEveryone=true;
					isOnlyFrom=false;					
				} 			
			}
			else{
				// For other fields, a template everyone is replaced by the directory list when it
				// has senders, or when the second attribute is a policy attribute, even if its
				// list is empty. A directory everyone then switches back to everyone.
				if(showADValue && isFromEveryone && ((adList.size()>0) || (ldapName2.equalsIgnoreCase("requestoutofpolicy")) || (ldapName2.equalsIgnoreCase("requestinpolicy")) || ldapName2.equalsIgnoreCase("bookinpolicy")))
				{
					isFromEveryone = false;
					isOnlyFrom = true;
					setFcOptionList(adList);
				}
				if(showADValue && isEveryone)
				{
					isFromEveryone = true;
					isOnlyFrom = false;
				}
			}
			// Runs last, so whenever the result is not everyone, the appended union replaces the
			// list that any branch above chose.
			if(!isFromEveryone && appendToAD){
				setFcOptionList(adAndTemplateList);
			}
		}
	}
	
	@Override
	public void fillMgmtRuleValue(JSONObject valueObj) {
		try {
			// Only the first fieldValues entry is read. "isFromEveryone" clears the senders, and
			// any other value becomes only-from with that entry's multiple input.
			if(valueObj.has("fieldValues")) {
				JSONArray valueArray=valueObj.getJSONArray("fieldValues");
				JSONObject  admpInputJsonObj =  valueArray.getJSONObject(0);
				AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
				String value = admpInput.getValue();
				fcOptionList = new ArrayList<FcOption>();
				if("isFromEveryone".equals(value)) {
					isFromEveryone = true;
					isOnlyFrom = false;
				}
				else {
					isFromEveryone = false;
					isOnlyFrom = true;
					fcOptionList = admpInput.getMultipleInput();
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}

	}
	@Override
	public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId) {
		try {
			if(!valueObj.has("fieldValues")) {
				return false;
			}
			JSONArray valueArray=valueObj.getJSONArray("fieldValues");
			JSONObject  admpInputJsonObj =  valueArray.getJSONObject(0);
			AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
			String dbValue = admpInput.getValue();		
			// Only MATCH_CRITERIA_IS can match; every other criterion and every exception gives
			// false.
			if(matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS){
				if(dbValue.equals("isFromEveryone") && isFromEveryone){
					return true;
				}
				// Only-from matches only when the rule's senders equal this list, compared by DN
				// with order and case mattering. For example, rule [A,B] against [A,B] matches,
				// while [B,A] does not.
				if(dbValue.equals("isOnlyFrom") && isOnlyFrom){
					ArrayList<FcOption> dbList = admpInput.getMultipleInput();
					if (!isEquals(dbList, fcOptionList)) {
						return false;
					}else{
						return true;
					}
				}
				else{
					return false;
				}
			}
			else{
				return false;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb,boolean canAddHelpTxt) {
		// With no field given, the field-specific texts below are skipped.
		return getRuleFieldListDisplayValue(null, rb,canAddHelpTxt);
	}
	
	@Override
	public String getRuleFieldListDisplayValue(FcLayoutField fcLayoutField,AdventNetResourceBundle rb,boolean canAddHelpTxt) {
		// An only-from choice with senders shows the list text followed by the labels joined with
		// ", ". For example, labels A and B give "<text> A, B".
		if(isOnlyFrom && fcOptionList.size()>0) {
			String commaSeparatedValue = rb.getString("admp.mgmt.fc_layout.component_text.senders_list");
			commaSeparatedValue += " ";
			for(int i=0;i<fcOptionList.size();i++) {
				if(i!=0)
					commaSeparatedValue += ", ";
				FcOption fcOption = fcOptionList.get(i);
				commaSeparatedValue += fcOption.getLabel();
			}
			return commaSeparatedValue;
		}
		if(fcLayoutField != null){
			ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
			Long fieldID = fcLayoutField.getFieldId();
			if(fcAttributesList != null && fcAttributesList.size()>0){
				FcAttributes fcAttribute = fcAttributesList.get(0);
				// Otherwise, the first attribute's LDAP name alone chooses the text, whatever
				// isFromEveryone holds.
				if(fcAttribute.getAttribLdapName().equalsIgnoreCase("authOrig") || fcAttribute.getAttribLdapName().equalsIgnoreCase("dLMemSubmitPerms")){
					return rb.getString("admp.mgmt.fc_layout_common.component_all_senders");
				}
				if(fcAttribute.getAttribLdapName().equalsIgnoreCase("unauthOrig") || fcAttribute.getAttribLdapName().equalsIgnoreCase("dLMemRejectPerms")){
					return rb.getString("admp.mgmt.fc_layout.component_text.no_senders");
				}
			}
			// The accept-messages field and the room and equipment policy fields choose their text
			// from the everyone flag.
			if(fieldID  != null && (fieldID.equals(FcExecuteActionConstants.ACCEPT_MESSAGES_FROM_FIELD_ID) ||	isRoomOrEquipMailboxResourcePolicyField(fieldID))){
				if(isFromEveryone){
					return rb.getString("admp.mgmt.fc_layout_common.component_all_senders");
				}
				else{
					return rb.getString("admp.mgmt.fc_layout.component_text.no_senders");
				}
			}			
		}
		return getRuleFieldListDefaultDisplayValue(rb,canAddHelpTxt);
	}

	@Override
	public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb,boolean canAddHelpTxt) {
		// Always the no-senders text, whatever the state.
		return rb.getString("admp.mgmt.fc_layout.component_text.no_senders");
	}

	public void setIsFromEveryone(boolean isFromEveryone) {
		this.isFromEveryone = isFromEveryone;
	}
	
	public void setFcOptionList(ArrayList<FcOption> userValue) {
		// A null argument is ignored and the current list is kept. Otherwise the caller's list
		// object becomes this instance's list.
		if(userValue!=null) {
			this.fcOptionList = userValue;
		}
	}
	
	public ArrayList<FcOption> getFcOptionList() {
		// Returns the live list, so changes made by callers change this component.
		return this.fcOptionList;
	}
	
	public boolean getIsFromEveryone() {
		return isFromEveryone;
	}
	public void setIsOnlyFrom(boolean isOnlyFrom) {
		this.isOnlyFrom = isOnlyFrom;
	}
	
	public boolean getIsOnlyFrom() {
		return isOnlyFrom;
	}
	
        public static ArrayList<String> getDefaultSelectionText(Long fieldId){
		// Returns two resource keys: the text for the first choice and the text for the list
		// choice. Failures or unmatched names keep the no-senders pair.
		String defaultSelectionText = "admp.mgmt.fc_layout_common.component_no_senders";
		String secondSelectionText = "admp.mgmt.fc_layout_common.component_senders_in_list";
		try {
			Criteria criteria = new Criteria(Column.getColumn("FcFieldToAttributes", "FIELD_ID"), fieldId, 0);
			SelectQuery query = new SelectQueryImpl(Table.getTable("FcFieldToAttributes"));                                                                       
			query.setCriteria(criteria);
			// Joins each FcFieldToAttributes row to its attribute details so the attribute's LDAP
			// name is available for the field.
			query.addJoin(new Join("FcFieldToAttributes","ADSMAttributeDetails",new String[]{"ATTRIB_ID"},new String[]{"ATTRIB_ID"}, 2));
			query.addSortColumn(new SortColumn(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"),true));
			query.addSelectColumn(Column.getColumn(null, "*"));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if(!dataObject.isEmpty() && dataObject.containsTable("ADSMAttributeDetails")){
				// Only the first ADSMAttributeDetails row is examined. authOrig changes only the
				// first key, while the All-policy names change both keys to user wording.
				Row r = dataObject.getFirstRow("ADSMAttributeDetails");
				String ldapName = (String)r.get("ATTRIB_LDAP_NAME");
				if(ldapName.equalsIgnoreCase("authOrig")){
					defaultSelectionText = "admp.mgmt.fc_layout_common.component_all_senders";
				}
				else if(ldapName.equalsIgnoreCase("AllBookInPolicy") || ldapName.equalsIgnoreCase("AllRequestInPolicy") || ldapName.equalsIgnoreCase("AllRequestOutOfPolicy")){
					defaultSelectionText = "jsp.reports.reportTabLinks.all_users";
					secondSelectionText = "admp.mgmt.fc_layout_common.component_users_in_list";
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		ArrayList<String> returnList = new ArrayList<String>();
		returnList.add(defaultSelectionText);
		returnList.add(secondSelectionText);
		return returnList;
	}

	public boolean contains(ArrayList<FcOption> ar1,FcOption option){
		boolean isAvailable = false;
		for(int i = 0;i<ar1.size();i++){
			FcOption dbValueObj = ar1.get(i);
			String dbValue = dbValueObj.getValue();
			// Matches DNs without regard to case. For example, "CN=A" and "cn=a" count as the same
			// sender.
			if(option.getValue().equalsIgnoreCase(dbValue)){
				isAvailable = true;
				break;		
			}
		}
		return isAvailable;
		
	}
	public static JSONObject fillRuleValuesFormCSV(JSONObject fieldDetailJsonObj,String inputValue,Properties supportedProps) throws Exception{

		JSONObject fieldValuesObj = new JSONObject();	
		// Each value from the trimmed CSV input becomes a multipleInput entry. Its label comes
		// from StrUtil.getNameFromDN and isSelected is the text "false".
		ArrayList<String> aL=FcLayoutUtil.getMultiValueListFromCSV(inputValue.trim());
		JSONArray multipleInput = new JSONArray();
		JSONObject multipleInputobj = new JSONObject();
		int a=1;
		for(String value : aL){
			multipleInputobj = new JSONObject();
			multipleInputobj.put("value",value);
			String label = StrUtil.getNameFromDN(value);
			multipleInputobj.put("label",label);
			multipleInputobj.put("isSelected", "false");
			multipleInput.put(multipleInputobj);
		}
		// No values gives the everyone choice and any values give only-from. These are the same
		// strings that fillMgmtRuleValue and isConditionSatisfied test.
		if(aL.size()==0){
			fieldValuesObj.put("isMultiple", "false");
			fieldValuesObj.put("value", "isFromEveryone");
		}
		else{
			fieldValuesObj.put("isMultiple", "true");
			fieldValuesObj.put("value", "isOnlyFrom");
		}
		fieldValuesObj.put("multipleInput", multipleInput);
		fieldValuesObj.put("name","");
		return fieldValuesObj;
 	}

 	public static Properties getValueForExport(JSONArray fieldValues,Properties supportedProps){
		Properties fieldProp = new Properties();
		// Reads the multipleInput of the first fieldValues entry and joins the values with ";".
		// For example, values a and b give "a;b" once the trailing separator is dropped.
		JSONObject fieldValueJson = (JSONObject)fieldValues.get(0);
		JSONArray multipleInput = (JSONArray)fieldValueJson.get("multipleInput");
		String val="";
		for(Object multiInp : multipleInput){
			JSONObject multipleInputJson = (JSONObject)multiInp;
			val += (String)multipleInputJson.get("value");
			val += ";";
		}
		if(val.length() > 0){
				val = val.substring(0, val.length()-1);
		}
			// URL decoding turns "+" into a space and decodes %XX sequences in the joined text.
			fieldProp.put("value",URLDecoder.decode(val));
		return fieldProp;
 	}
	public static boolean isRoomOrEquipMailboxResourcePolicyField(Long fieldId){
		// The argument must be non-null, because equals is called on it. Any of the eight listed
		// field constants gives true.
		if(fieldId.equals(FcExecuteActionConstants.ROOM_MAILBOX_CREATION_RESOURCE_IN_POLICY_FIELD)){
			return true;
		}
		if(fieldId.equals(FcExecuteActionConstants.ROOM_MAILBOX_CREATION_RESOURCE_OUT_OF_POLICY_FIELD_ID)){
			return true;
		}
		if(fieldId.equals(FcExecuteActionConstants.EQUIP_MAILBOX_CREATION_RESOURCE_IN_POLICY_FIELD)){
			return true;
		}
		if(fieldId.equals(FcExecuteActionConstants.EQUIP_MAILBOX_CREATION_RESOURCE_OUT_OF_POLICY_FIELD_ID)){
			return true;
		}
		if(fieldId.equals(FcExecuteActionConstants.ROOM_MAILBOX_MODIFICATION_RESOURCE_IN_POLICY_FIELD_ID)){
			return true;
		}
		if(fieldId.equals(FcExecuteActionConstants.ROOM_MAILBOX_MODIFICATION_RESOURCE_OUT_OF_POLICY_FIELD_ID)){
			return true;
		}
		if(fieldId.equals(FcExecuteActionConstants.EQUIP_MAILBOX_MODIFICATION_RESOURCE_IN_POLICY_FIELD_ID)){
			return true;
		}
		if(fieldId.equals(FcExecuteActionConstants.EQUIP_MAILBOX_MODIFICATION_RESOURCE_OUT_OF_POLICY_FIELD_ID)){
			return true;
		}
		return false;
	}

	public static boolean isUserExchangeDeliveryRestrictionsFields(Long fieldId){
		// Field ids of the user Exchange delivery restriction fields
		List<Long> deliveryRestrictionFields = Arrays.asList(new Long[]{2548L, 2549L, 2562L, 2563L});
		// contains compares boxed values with Long.equals, so a null argument gives false.
		return deliveryRestrictionFields.contains(fieldId);
	}
}
