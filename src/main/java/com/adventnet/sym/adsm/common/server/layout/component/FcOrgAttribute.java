/*
 * Holds one field whose value is picked from a sorted option list or typed freely, with the chosen
 * value always kept in userTypedValue. One of the init methods fills the state from a JSON payload
 * or from stored layout rows in a DataObject. addRow/updateRow write that state back as rows, and
 * serializeToJSONObject/init(JSONObject) round-trip it through JSON. The remaining methods move
 * userTypedValue between directory attributes, CSV rows, bulk tables, management rules, and table
 * or LDAP filters. Options flagged as selected only mirror userTypedValue, and every path that
 * changes the value also re-flags the matching options.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.o365.M365AccountDelegation;
import com.adventnet.sym.adsm.common.server.reports.filter.ColumnFilterHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.InputsUtil;
import com.manageengine.ads.fw.util.StrUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcOrgAttribute extends Component {
	
	/**
	 * Options offered for the field, kept sorted by label ignoring case. Some paths replace the
	 * whole list instead of editing it, so callers that hold the old reference see stale data.
	 */
	ArrayList<FcOption> fcOptionList = new ArrayList();
	/**
	 * Current value of the field. An empty string means no value unless defaultValueUserInput is
	 * set. The setter never stores null.
	 */
	String userTypedValue = "";
	/**
	 * Org attribute column behind the options. It selects the options getOrgAttributes returns and
	 * the key setIsOnlyCombo reads. The value UPN_SUFFIX makes stored rows take the domain name as
	 * their label.
	 */
	String columnName = "";
	/**
	 * True when stored rows carry their own option list, so init keeps those rows as options
	 * instead of rebuilding the list.
	 */
	boolean isEdited = false;
	boolean isOnlyCombo = false;
	/**
	 * Taken from the last stored row that was read, and written to the extra typed-value row in
	 * addRow/updateRow.
	 */
	boolean isSelected = false;
	/**
	 * Marks a value the user cleared on purpose, so hasEmptyValue reports false and the empty
	 * value is still applied.
	 */
	private boolean defaultValueUserInput = false;
	
	public FcOrgAttribute() {
		
	}
	
	@Override
	public void init(FcLayoutField fcLayoutField) {
		// Delegates with an empty JSON object, which goes to the two-argument init below.
		init(fcLayoutField, new JSONObject());
	}
	
	@Override
	public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
		// Loads no state at all. It only prints the current stack trace, so every field keeps its
		// default.
		try{
			Thread.dumpStack();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void init(DataObject dataObject, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
		// Uses the inherited table name and no domain, so rows are matched on LAYOUT_FIELD_ID
		// alone.
		init(dataObject, fcLayoutField, fcComponentJsonObject, layoutDatatableName, null);
	}
	
	/**
	 * Sources are tried in order: a non-empty JSON object, then stored rows, otherwise nothing is
	 * loaded. From the rows it builds the option list, settles which value is selected, sorts the
	 * list, and finally derives isOnlyCombo from columnName.
	 */
	public void init(DataObject dataObject, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject, String layoutDatatableName, String domainName) {
		// The base class is initialised first so inherited members such as layoutDatatableName are
		// set before they are used as a fallback.
		super.init(fcLayoutField);
		if(layoutDatatableName == null || layoutDatatableName.equals("")){
			layoutDatatableName = this.layoutDatatableName;
		}
		if(fcComponentJsonObject.length() > 0) {
			init(fcComponentJsonObject);
		} else if(dataObject != null) {
			FcOption selectedOption = null;
			// Rows belonging to this layout field, narrowed to one domain when a domain name is
			// given.
			Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
			if(domainName != null){
				cri = cri.and(new Criteria(Column.getColumn(layoutDatatableName, "DOMAIN_NAME"), domainName, 0));
			}
			try{
				boolean isUserTypedValue = false;
				// When the M365 account differs and the field is an email or routing address
				// field, no stored row is read. columnName becomes UPN_SUFFIX and the list is
				// emptied, so the fallback below rebuilds it.
				if(fcLayoutField.isM365AccDiffers() && (Arrays.asList(M365AccountDelegation.M365_EMAIL_FIELDS).contains( fcLayoutField.getFieldId()) || Arrays.asList(M365AccountDelegation.REMOTE_ROUTING_ADDRESS_FIELDS).contains( fcLayoutField.getFieldId()))){
					//Domainname combo has to be fetched from cloud.
					this.columnName = "UPN_SUFFIX";
					isUserTypedValue = true;
					fcOptionList = new ArrayList();
				}else{
					// columnName, isSelected and isEdited are overwritten for every row, so the
					// last row decides them. A row flagged as user-typed sets userTypedValue. Rows
					// become options only when isEdited is true. A row that is both user-typed and
					// selected is remembered so it can be re-added later.
					Iterator it = dataObject.getRows(layoutDatatableName, cri);
					while(it.hasNext()){
						Row r = (Row) it.next();
						String value = ((String) r.get("VALUE")) != null ? ((String) r.get("VALUE")) : "";
						String label = ((String) r.get("LABEL")) != null ? ((String) r.get("LABEL")) : "";
						this.columnName = ((String) r.get("COL_NAME")) != null ? ((String) r.get("COL_NAME")) : "";
						// A null in IS_SELECTED, IS_USER_TYPED_VALUE or IS_EDITED throws on
						// unboxing. The catch below then skips the remaining steps and sorting,
						// but setIsOnlyCombo still runs.
						this.isSelected = (Boolean) r.get("IS_SELECTED");
						isUserTypedValue = (Boolean) r.get("IS_USER_TYPED_VALUE");
						this.isEdited = (Boolean) r.get("IS_EDITED");
						if(isUserTypedValue) {
							this.userTypedValue = value;
						}
						if(isEdited){
							FcOption optionObject = new FcOption(value, label, isSelected);
							fcOptionList.add(optionObject);
						}
						if(isUserTypedValue && isSelected){
							selectedOption = new FcOption(value, label, isSelected);
						}
					}
				}
				// No options came from stored rows, so the list is built from org attributes for
				// columnName. Field 22034 is the exception: it takes the cached O365 domains of
				// the M365 account, and only when a domain name is present.
				if(fcOptionList.size() == 0) {
					Long fieldId = fcLayoutField.getFieldId();
					if(!fieldId.equals(22034L)) {
						fcOptionList = getOrgAttributes(this.columnName, fcLayoutField.getAdventNetResourceBundle(), domainName, fcLayoutField);
						if(fcLayoutField.isM365AccDiffers() && (fieldId.equals(2078L) || fieldId.equals(4127L) || fieldId.equals(23019L) || fieldId.equals(4173L)) && !fcOptionList.isEmpty()) {
							this.userTypedValue = fcOptionList.get(0).getValue();
						}
					} else {
						if(domainName != null && domainName.length() > 0) {// domainName will be null in case of basic infofields in user.
							ArrayList o365Domains = O365InfoCache.getInstance().getO365Domains(fcLayoutField.getM365AccountName());//domain should value should goto uspuffix combobox
							if(o365Domains != null) {
								for(int ind=0;ind<o365Domains.size();ind++) {
									String o365Domain = (String) o365Domains.get(ind);
									FcOption optionObject = new FcOption(o365Domain, o365Domain, false);
									fcOptionList.add(optionObject);
								}
								// When the accounts differ, the first cached domain becomes the
								// current value.
								if(fcLayoutField.isM365AccDiffers() && !fcOptionList.isEmpty()){
									this.userTypedValue = fcOptionList.get(0).getValue();
								}
							}
						}
					}
				}
				// A remembered selected row is added only when no option has the same value
				// ignoring case. Example: options "Sales" and "HR" with selected row "sales" gives
				// no addition, so the list keeps 2 entries.
				int len = fcOptionList.size();
				boolean duplicateCheck = false;
				if(selectedOption != null) {
					for(int i=0;i<len;i++) {
						FcOption fcOption = fcOptionList.get(i);
						if(fcOption.getValue().equalsIgnoreCase(selectedOption.getValue())) {
							duplicateCheck = true;
						}
					}
					if(!duplicateCheck){
						fcOptionList.add(selectedOption);
					}
				} else if(fcLayoutField.getComponentId().longValue() == 24 && fcOptionList != null && !fcOptionList.isEmpty() ) {
					//if management selected for domain name field ordinary domainname combo should be shown instead of All Domain options.
					String selectedValue = "";
					if(isUserTypedValue) {//sometimes domain name will not be in combo as exchanged user infofield in on prem will not have domain names of O365.
						selectedValue = this.userTypedValue;// Userr infofields update needs userTypedValue
					} else if(domainName != null) {
						selectedValue = FcLayoutUtil.getDomainDNSName(domainName);
					}
					boolean exists = false;
					for(int i=0;i<fcOptionList.size();i++) {
						FcOption fcOption = fcOptionList.get(i);
						if(fcOption.getValue().equalsIgnoreCase(selectedValue)) {
							exists = true;
							fcOption.setIsSelected(true);
						}
					}
					if(!exists) {
						FcOption fcOpt = new FcOption(selectedValue, (domainName != null ? domainName : ""), true);
						fcOptionList.add(fcOpt);
					}
					this.userTypedValue = selectedValue;
				}
				// Sorting happens in place, and the same list comes back.
				fcOptionList = sortByDisplayName(fcOptionList);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Runs even after a failure above. columnName is never null here because each
			// assignment falls back to "".
			setIsOnlyCombo(this.columnName);
		} else {
			try{
				Thread.dumpStack();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Same as the four-argument form without a layout field, so the M365 branch is skipped.
	 */
	public static ArrayList<FcOption> getOrgAttributes(String columnName, ResourceBundle rb, String domainName) {
		return getOrgAttributes(columnName, rb, domainName, null);
	}

	/**
	 * Builds the options from two sources. First, when the field's M365 account differs, fields
	 * 2078/4127 get the routing mail domain and fields 23019/4173 get the cached O365 domains.
	 * Then one option is added per ADSMOrgAttributes row, filtered by domain when one is given.
	 * Any exception is printed and the options collected so far are returned.
	 */
	public static ArrayList<FcOption> getOrgAttributes(String columnName, ResourceBundle rb, String domainName, FcLayoutField fcLayoutField) {
		ArrayList<FcOption> fcOptionList = new ArrayList();
		try{
			// Fetched up front, so the org attribute rows are appended after any M365 options.
			DataObject dataObj = FcLayoutUtil.comboAttribs(columnName);
			if(fcLayoutField != null && fcLayoutField.isM365AccDiffers()){
				FcOrgAttribute fcorg = new FcOrgAttribute();
				if(fcLayoutField.getFieldId().equals(2078L) || fcLayoutField.getFieldId().equals(4127L)){//Routing mail domain field
					String mailDomainName = O365MgmtHandlerUtil.getRoutingMailDomain(fcLayoutField.getM365AccountName());
					FcOption optionObject = new FcOption(mailDomainName, mailDomainName, false);
					fcOptionList.add(optionObject);
					fcorg.setUserTypedValue(fcOptionList.get(0).getValue());
				}else if(fcLayoutField.getFieldId().equals(23019L) || fcLayoutField.getFieldId().equals(4173L)){
					ArrayList o365Domains = O365InfoCache.getInstance().getO365Domains(fcLayoutField.getM365AccountName());//domain should value should goto uspuffix combobox
					if(o365Domains != null) {
						for(int ind=0;ind<o365Domains.size();ind++) {
							String o365Domain = (String) o365Domains.get(ind);
							FcOption optionObject = new FcOption(o365Domain, o365Domain, false);
							fcOptionList.add(optionObject);
						}
						fcorg.setUserTypedValue(fcOptionList.get(0).getValue());
					}
				}
			}
			if(dataObj != null && !dataObj.isEmpty()){
				Iterator it = null;
				if(domainName != null){
					it = dataObj.getRows("ADSMOrgAttributes", new Criteria(Column.getColumn("ADSMOrgAttributes", "DOMAIN_NAME"), domainName, 0));
				}else{
					it = dataObj.getRows("ADSMOrgAttributes");
				}
				while(it.hasNext()){
					Row r = (Row) it.next();
					String displayName = (String) r.get("ORG_ATTRIB_NAME");
					// The stored name is used as a resource key. ResourceBundle.getString throws
					// MissingResourceException for an unknown key, which ends the loop through the
					// catch and returns a partial list.
					displayName = rb.getString(displayName); 
					FcOption optionObject = null;
					// Without a domain, value and label are both the display name. With a domain,
					// every option's label is the domain name, and because Collections.sort is
					// stable, sorting by label then keeps the row order.
					if(domainName == null){
						optionObject = new FcOption(displayName, displayName, false);
					}else{
						optionObject = new FcOption(displayName, domainName, false);
					}
					fcOptionList.add(optionObject);
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		return fcOptionList;
	}

	@Override
	public void init(JSONObject fcComponentJsonObject) {
		try {
			this.userTypedValue = fcComponentJsonObject.getString("userTypedValue");
			this.columnName = fcComponentJsonObject.getString("columnName");
			JSONArray fcOptionsJsonArr = fcComponentJsonObject.getJSONArray("FcOption");
			for(int i=0; i<fcOptionsJsonArr.length(); i++) {
				JSONObject fcOptionJsonObj = fcOptionsJsonArr.getJSONObject(i);
				FcOption fcOption = new FcOption(fcOptionJsonObj.getString("value"), fcOptionJsonObj.getString("label"), fcOptionJsonObj.getBoolean("isSelected"));
				this.fcOptionList.add(fcOption);
			}
			// Sorts this.fcOptionList in place, so the return value is not needed.
			sortByDisplayName(this.fcOptionList);
			this.isEdited = fcComponentJsonObject.getBoolean("isEdited");
			this.isOnlyCombo = fcComponentJsonObject.getBoolean("isOnlyCombo");
			
			// This key is optional; when it is absent the flag keeps its current value.
			if(fcComponentJsonObject.has("defaultValueUserInput")){
				this.defaultValueUserInput = fcComponentJsonObject.getBoolean("defaultValueUserInput");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public JSONObject serializeToJSONObject() {
		JSONObject fcOrgAttributeJsonObject = new JSONObject();
		try {
			JSONArray fcOptionArray = new JSONArray();
			for(int i=0; i<this.fcOptionList.size(); i++) {
				FcOption fcOption = this.fcOptionList.get(i);
				JSONObject fcOptionJsonObject = fcOption.serializeToJSONObject();
				fcOptionArray.put(fcOptionJsonObject);
			}
			fcOrgAttributeJsonObject.put("FcOption", fcOptionArray);
			fcOrgAttributeJsonObject.put("userTypedValue", this.userTypedValue);
			fcOrgAttributeJsonObject.put("columnName", this.columnName);
			fcOrgAttributeJsonObject.put("isEdited", this.isEdited);
			fcOrgAttributeJsonObject.put("isOnlyCombo", this.isOnlyCombo);
			fcOrgAttributeJsonObject.put("defaultValueUserInput", this.defaultValueUserInput);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fcOrgAttributeJsonObject;
	}

	@Override
	public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException {
		// Uses the inherited table name with no domain, so DOMAIN_NAME is stored as null.
		addRow(fcFieldRow, dataObj, this.layoutDatatableName, null);
	}
	
	/**
	 * Appends one row per option. The option whose value equals userTypedValue exactly, with case
	 * counting, is stored as selected and user-typed. If no option matched and the typed value is
	 * non-empty, or there are no options, one extra typed-value row is added. Example: options A
	 * and B with typed value C gives 3 rows, and the C row takes IS_SELECTED from the isSelected
	 * field. Init reads these same flags back.
	 */
	public void addRow(Row fcFieldRow, DataObject dataObj, String layoutDatatableName, String domainName) throws DataAccessException {
		boolean isUserTypedValue = false;
		for(int i=0;i<fcOptionList.size();i++) {
			Row r = new Row(layoutDatatableName);
			r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
			FcOption option = fcOptionList.get(i);
			r.set("VALUE", option.getValue().trim());
			// For UPN_SUFFIX fields with a domain, the label stores the domain name instead of the
			// option label.
			if(domainName != null && this.columnName.equals("UPN_SUFFIX")) {
				r.set("LABEL", domainName);
			} else {
				r.set("LABEL", option.getLabel().trim());
			}
			// The untrimmed typed value is compared with the untrimmed option value, even though
			// the stored VALUE is trimmed.
			if(this.userTypedValue.equals(option.getValue())) {
				r.set("IS_SELECTED", true);
				r.set("IS_USER_TYPED_VALUE", true);
				isUserTypedValue = true;
			} else { 
				r.set("IS_SELECTED", false);
				r.set("IS_USER_TYPED_VALUE", false);
			}
			r.set("IS_EDITED", isEdited);
			r.set("COL_NAME", columnName);
			r.set("DOMAIN_NAME", domainName);
			dataObj.addRow(r);
		}
		// Also runs for an empty list with an empty typed value, which stores one row with VALUE
		// "".
		if(! isUserTypedValue && (!this.userTypedValue.equals("") || fcOptionList.size() == 0)) {
			Row r = new Row(layoutDatatableName);
			r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
			r.set("VALUE", this.userTypedValue.trim());
			if(domainName != null && this.columnName.equals("UPN_SUFFIX")) {
				r.set("LABEL", domainName);
			} else {
				r.set("LABEL", this.userTypedValue.trim());
			}
			r.set("IS_SELECTED", this.isSelected);
			r.set("IS_USER_TYPED_VALUE", true);
			r.set("IS_EDITED", this.isEdited);
			r.set("COL_NAME", this.columnName);
			r.set("DOMAIN_NAME", domainName);
			dataObj.addRow(r);
		}
	}
	
	@Override
	public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj, Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb) throws DataAccessException {
		return updateRow(fcLayoutField, dataObj, errorHandler, rb, this.layoutDatatableName, null);
	}

	/**
	 * Replaces stored rows rather than appending. It finds the FcLayoutFields row by FIELD_ID,
	 * deletes every layout row for its LAYOUT_FIELD_ID, then writes new rows the way addRow does.
	 * A missing field records FIELD_UNAVAILABILITY in errorHandler under the field id and returns
	 * false. Any exception returns false.
	 */
	public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj, Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb, String layoutDatatableName, String domainName) throws DataAccessException {
		boolean isUpdated = false;
		Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), fcLayoutField.getFieldId(), 0);
		try{
			Row fieldsRow = dataObj.getRow("FcLayoutFields", cri);
			if(fieldsRow != null) {
				Long fieldId = (Long) fieldsRow.get("LAYOUT_FIELD_ID");
				cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fieldId, 0);
				Iterator it = dataObj.getRows(layoutDatatableName, cri);
				while(it.hasNext()){
					Row r = (Row) it.next();
					dataObj.deleteRow(r);
				}
				boolean isUserTypedValue = false;
				for(int i=0;i<fcOptionList.size();i++) {
                		Row r = new Row(layoutDatatableName);
					r.set("LAYOUT_FIELD_ID", fieldId);
					FcOption option = fcOptionList.get(i);
					r.set("VALUE", option.getValue().trim());
					if(domainName != null && this.columnName.equals("UPN_SUFFIX")) {
						r.set("LABEL", domainName);
					} else {
						r.set("LABEL", option.getLabel().trim());
					}
					if(this.userTypedValue.equals(option.getValue())) {
						r.set("IS_SELECTED", true);
						r.set("IS_USER_TYPED_VALUE", true);
						isUserTypedValue = true;
					} else {
						r.set("IS_SELECTED", false);
						r.set("IS_USER_TYPED_VALUE", false);
					}
					r.set("IS_EDITED", isEdited);
					r.set("COL_NAME", columnName);
					r.set("DOMAIN_NAME", domainName);
					dataObj.addRow(r);
				}
				if(!isUserTypedValue && (!this.userTypedValue.equals("") || fcOptionList.size() == 0)) {
					Row r = new Row(layoutDatatableName);
					r.set("LAYOUT_FIELD_ID", fieldId);
					r.set("VALUE", this.userTypedValue.trim());
					// As in addRow, UPN_SUFFIX fields with a domain store the domain name as the label.
					if(domainName != null && this.columnName.equals("UPN_SUFFIX")) {
						r.set("LABEL", domainName);
					} else {
						r.set("LABEL", this.userTypedValue.trim());
					}
					r.set("IS_SELECTED", this.isSelected);
					r.set("IS_USER_TYPED_VALUE", true);
					r.set("IS_EDITED", this.isEdited);
					r.set("COL_NAME", this.columnName);
					r.set("DOMAIN_NAME", domainName);
					dataObj.addRow(r);
				}
				isUpdated = true;
			} else {
				JSONObject json = new JSONObject();
				json.put("SEVERITY", "FIELD_UNAVAILABILITY");
				json.put("MESSAGE", "FIELD_UNAVAILABILITY");
				errorHandler.put(fcLayoutField.getFieldId(), json);
				isUpdated = false;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return isUpdated;
	}
	
	@Override
	public boolean isUserChangedValue(FcLayoutField toClientField) {
		boolean returnValue = false;
		FcOrgAttribute toClientC = (FcOrgAttribute) toClientField.getIComponent();
		String toClientUserTypedVal = toClientC.getUserTypedValue();
		String fromClientUserTypedVal = this.getUserTypedValue();
		boolean isOrgCaseSensitive = false;
		// The case-sensitivity setting is looked up only when the values match ignoring case,
		// because otherwise the result is already known.
		if(toClientUserTypedVal.equalsIgnoreCase(fromClientUserTypedVal)) {
			isOrgCaseSensitive = CommonUtil.isOrgCaseSensitiveorNot();
		}
		
		if(!toClientUserTypedVal.equalsIgnoreCase(fromClientUserTypedVal) ||  ( isOrgCaseSensitive && !toClientUserTypedVal.equals(fromClientUserTypedVal))) {
			returnValue = true;
		}
		
		// An erased value is marked as intentional, so hasEmptyValue returns false and the empty
		// value is applied instead of skipped.
		if(!toClientUserTypedVal.equalsIgnoreCase("") && fromClientUserTypedVal.equalsIgnoreCase("")){ //If user erases the desired value in freeform field
			this.defaultValueUserInput = true;
		}
		return returnValue;
	}
	
	@Override
	public void applyTemplate(FcLayoutField userDataField) {
		Long componentId = userDataField.getComponentId();
		if(componentId == 61) {
			FcOrgAttribute userC = (FcOrgAttribute) userDataField.getIComponent();
			userC.getFcOptionList();
			String userTypedValue = userC.getUserTypedValue();		
			this.setUserTypedValue(userTypedValue);	
		}
	}
	
	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
		setAttributesToAD(fcLayoutField, isModification, null);
	}
	
	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification, Properties configProps) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		if((isModification == false) && (hasEmptyValue() == true)) {
			fcAttribute.setAttributeValue(null);
		} else {
			if(fcLayoutField.getIsEnabledForBulkModification() == 1){
				fcAttribute.setAttributeValue(null);
			}else{
			fcAttribute.setAttributeValue(this.getUserTypedValue().trim());
		}
		}
		
		//For fetch and update process - START
		if(configProps != null){
			String ldapName = fcAttribute.getAttribLdapName();
			ArrayList csvLdapNames   = (ArrayList)configProps.get("csvLdapNames");
			ArrayList selectedLdapNames = (ArrayList)configProps.get("selectedLdapNames");
			
			if(csvLdapNames.contains(ldapName)){		
				if(!selectedLdapNames.contains(ldapName)){
					dontUpdateAttributeInAD(fcAttribute);
				} else {
					boolean clearIfEmpty  = fcLayoutField.getIsClearInADIfEmpty();
					// When overrideTemplateConfig is set, the clearIfEmpty value from configProps
					// replaces the field's own setting. Both keys must be present whenever the CSV
					// branch is reached, because unboxing null throws.
					boolean overrideTemplateConfig = (boolean) configProps.get("overrideTemplateConfig");
					if(overrideTemplateConfig){
						clearIfEmpty = (boolean) configProps.get("clearIfEmpty");
					}
					if(this.userTypedValue.equals("") && !clearIfEmpty) {
						dontUpdateAttributeInAD(fcAttribute);
					}
				}
			}			
		}
		//For fetch and update process - END
	}
	
	@Override
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		boolean showInUI = false;
		if(prop.get("csvLdapNames") != null) {
			ArrayList csvLdapNames   = (ArrayList)prop.get("csvLdapNames");
			if(csvLdapNames.contains(fcAttribute.getAttribLdapName()) && !fcLayoutField.getIsHidden() && !fcLayoutField.getIsReadOnly() ){
				showInUI = true;
			}			
		}
		if((hasEmptyValue() == true) && !showInUI) {
		//Field which doesn't attached to template need not be updated with empty value.
		//Field in the template with empty value will be handled before this.
			fcAttribute.setAttributeValue(null);
		}  else {
			fcAttribute.setAttributeValue(this.userTypedValue);
		}
	}
	
	@Override
	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop) {
		boolean isFilled = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		String ldapName = fcAttribute.getAttribLdapName();
		for(int i=0;i<headerVector.size();i++) {
			String headerLdapName = headerVector.get(i).toString();
			if(ldapName.equalsIgnoreCase(headerLdapName)) {
				this.userTypedValue = valueVector.get(i).toString();
				Iterator it = fcOptionList.iterator();
				while(it.hasNext()){
					FcOption fcOption = (FcOption) it.next();
					if(fcOption.getValue().trim().equalsIgnoreCase(this.userTypedValue.trim())){
						fcOption.setIsSelected(true);
					} else{
						fcOption.setIsSelected(false);
					}
				}
				if(userTypedValue.equalsIgnoreCase("")){
					this.defaultValueUserInput = true;
				}
				filledheaders.add(headerLdapName);
				isFilled = true;
			}
		}
		return isFilled;
	}

	@Override
	public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr  = fcAttributesList.get(0);
		boolean isModification = FcLayoutUtil.isModifyObjectCategory(templateCategoryId);
		if(fcLayoutField.getIsCustomField() == false) {
			boolean hasEmptyValue = isModification ? (userTypedValue == null):this.hasEmptyValue();
			if(hasEmptyValue == false) {
				String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
				if(bulkLayoutTableName != null && bulkLayoutTableName.equals("") == false) {
					Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
					if(row == null) {
						row = new Row(bulkLayoutTableName);
						row.set("OBJECT_INDEX_ID", objectIndexId);
						row.set("OBJECT_INDEX_TYPE", objectIndexType);
						dataObj.addRow(row);
					}
					row.set(fcAttr.getAttribColumnName(), this.userTypedValue.trim());
					dataObj.updateRow(row);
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
		if(bulkLayoutTableName != null && bulkLayoutTableName.equals("") == false) {
			if(dataObj.isEmpty() == false && dataObj.containsTable(bulkLayoutTableName)) {
				Row row = dataObj.getFirstRow(bulkLayoutTableName);
				if(row != null) {
					if(row.get(fcAttr.getAttribColumnName()) != null) {
						hasValue = true;
					}else if(prop.get("csvLdapNames") != null) {
						ArrayList csvLdapNames   = (ArrayList)prop.get("csvLdapNames");
						if(csvLdapNames.contains(fcAttr.getAttribLdapName())){
							hasValue = true;
						}
					}
					String value = (row.get(fcAttr.getAttribColumnName()) == null) ? "" : (String) row.get(fcAttr.getAttribColumnName());
					boolean isValueAvailable = false;
					
					Iterator it = fcOptionList.iterator();
					while(it.hasNext()){
						FcOption fcOption = (FcOption) it.next();
						if(fcOption.getValue().trim().equalsIgnoreCase(value.trim())){
							isValueAvailable = true;
							this.userTypedValue = value;
							fcOption.setIsSelected(true);
						} else{
							fcOption.setIsSelected(false);
						}
					}
					
					if(!isValueAvailable){
						this.userTypedValue = value;
					}
				}
			}
		}
		return hasValue;
	}

	@Override
	public boolean hasEmptyValue() {	
		if(userTypedValue != null && userTypedValue.equals("") && !defaultValueUserInput){
			return true;
		}
		return false;
	}

	@Override
	public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		String ldapName = fcAttribute.getAttribLdapName();
		String templateValue = this.getUserTypedValue();
		ArrayList valueList = (ArrayList) valuesList.get(ldapName);
		if(valueList != null){
			String adValue = (String) valueList.get(0);
			FcLayoutField adField = fcLayoutField.clone();
			((FcOrgAttribute) adField.getIComponent()).setUserTypedValue(adValue);
			adDataContainer.put(adField.getFieldId(), adField);
			if(showADValue && (templateValue == null || templateValue.equals(""))){ // for CSV, SQL, AD_ATTRIB cases templateValue will be empty.(In template it is empty)
				boolean isValueAvailable = false;
				
				
				for(FcOption fcOption : fcOptionList){
					if(fcOption.getValue().trim().equalsIgnoreCase(adValue.trim())){
						isValueAvailable = true;
						this.userTypedValue = adValue;
						fcOption.setIsSelected(true);
					}
				}
				if(!isValueAvailable){
					this.userTypedValue = adValue;
				}
			}
		}
	}
	
	@Override
	public void fillMgmtRuleValue(JSONObject valueObj) {
		try{
			if(valueObj.has("fieldValues")) {
				JSONArray valueArray = valueObj.getJSONArray("fieldValues");
				JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
				AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
				if(!admpInput.getIsMultiple()) {
					String ruleValue = admpInput.getValue();
					boolean isValueAvailable = false;
					
					for(FcOption fcOption : fcOptionList){
						if(fcOption.getValue().trim().equalsIgnoreCase(ruleValue.trim())){
							isValueAvailable = true;
							this.userTypedValue = ruleValue;
							fcOption.setIsSelected(true);
						}
					}
					
					if(!isValueAvailable){
						this.userTypedValue = ruleValue;
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public ArrayList<AdmpInput> getAdmpInputList() {
		ArrayList<AdmpInput> admpInputList = new ArrayList();
		try{
			AdmpInput admpInput = new AdmpInput();
			admpInput.setValue(this.userTypedValue);
			admpInputList.add(admpInput);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return admpInputList;
	}
	
	@Override
	public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId) {
		try{
			
			if(!valueObj.has("fieldValues")) {
				return false;
			}
			JSONArray valueArray = valueObj.getJSONArray("fieldValues");
			JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
			AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
			if(admpInput.getIsMultiple()) { //Instance of Single value will never have multiple values in rule. Sign of data tampering.
				return false;
			}
			
			String dbValue = admpInput.getValue();
			if(matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS){
				// Equality ignoring case with no blank check, so an empty rule value matches an
				// empty field.
				if(this.userTypedValue.equalsIgnoreCase(dbValue)){
					return true;
				}
			} else if(matchCriteriaId == 2){
				if(!this.userTypedValue.trim().isEmpty() && this.userTypedValue.toLowerCase().contains(dbValue.toLowerCase())) {
					return true;
				}
			} else if(matchCriteriaId == 3){
				if(!this.userTypedValue.trim().isEmpty() && !this.userTypedValue.equalsIgnoreCase(dbValue)){
					return true;
				}
			}else if(matchCriteriaId == 4){
				if(this.userTypedValue.trim().isEmpty()){
					return true;
				}
			}else if(matchCriteriaId == 5){
				if(!this.userTypedValue.trim().isEmpty()){
					return true;
				}
			}else if(matchCriteriaId == 6){
				if(this.userTypedValue.toLowerCase().startsWith(dbValue.toLowerCase())) {
					return true;
				}
			}else if(matchCriteriaId == 7){
				if(this.userTypedValue.toLowerCase().endsWith(dbValue.toLowerCase())) {
					return true;
				}
			}else if(matchCriteriaId == 8){
				if(!this.userTypedValue.trim().isEmpty() && this.userTypedValue.toLowerCase().contains(dbValue.toLowerCase())) {
					return true;
				}
			}else if(matchCriteriaId == 9){
				if(!this.userTypedValue.trim().isEmpty() && !this.userTypedValue.toLowerCase().contains(dbValue.toLowerCase())) {
					return true;
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}	
		return false;
	}
	
	@Override
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
		if(userTypedValue.equals("") ){
			return getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
		}
		return EscapeUtil.escSplCharsAsHTML(this.userTypedValue);
	}
	
	@Override
	public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
		String returnValue = rb.getString("admp.mgmt.fc_layout.component_text.no_value_specified");
		if(canAddHelpTxt){
			returnValue = returnValue +"   " + rb.getString("admp.mgmt.fc_layout.component_text.this_will_make_attribute_empty_in_ad");
		}
		return returnValue;
	}

	@Override
	public Criteria getCriteria(Column column, int matchCriteriaId, AdventNetResourceBundle rb) {
		Criteria criteria = null;
		if(matchCriteriaId == 4) {// for fetchandupdate 000 def value given by fn
			criteria = new Criteria(column, "-", ColumnFilterHandler.getComparator(matchCriteriaId));
			criteria = criteria.or(new Criteria(column, null, ColumnFilterHandler.getComparator(matchCriteriaId)));
		} else if(matchCriteriaId == 5) {// for fetchandupdate
			criteria = new Criteria(column, "-", ColumnFilterHandler.getComparator(matchCriteriaId));
			criteria = criteria.and(new Criteria(column, null, ColumnFilterHandler.getComparator(matchCriteriaId)));
		} else {
			criteria = new Criteria(column, this.userTypedValue, ColumnFilterHandler.getComparator(matchCriteriaId));
			if(matchCriteriaId == 46 || matchCriteriaId == 47) {
				criteria = criteria.negate();
			}
		}
		return criteria;
	}
	
	@Override
	public String getLdapQuery(Row attribRow, int matchCriteriaId, ArrayList domainList, AdventNetResourceBundle rb) {
		String columnName = (String) attribRow.get("ATTRIB_COLUMN_NAME");
		String ldapName = (String) attribRow.get("ATTRIB_LDAP_NAME");
		String ldapQuery = "";
		String ldapValue = StrUtil.ldapEscape(this.userTypedValue);
		switch(matchCriteriaId){
			case 1 :
				ldapQuery = "(" + ldapName + "=" + ldapValue + ")";  
				break;
			case 2 :
				ldapQuery = "(" + ldapName + "=*"+ ldapValue +"*)";
				break;
			case 3 :
				ldapQuery = "(!(" + ldapName + "=" + ldapValue + "))";
				break;
			case 4 :
				ldapQuery = "(!(" + ldapName + "=*))";
				break;
			case 5 :
				ldapQuery = "(" + ldapName + "=*)";
				break;
			case 6 :
				ldapQuery = "(" + ldapName + "=" + ldapValue+ "*)";
				break;
			case 7 :
				ldapQuery = "(" + ldapName + "=*" + ldapValue + ")";
				break;
			case 8 :
				ldapQuery = "(" + ldapName + "=" + ldapValue + ")";
				break;
			case 9 :
				ldapQuery = "(!(" + ldapName + "=*"+ ldapValue + "*))";
				break;
			case 46 :
				ldapQuery = "(!(" + ldapName + "=" + ldapValue + "*))";
				break;
			case 47 :
				ldapQuery = "(!(" + ldapName + "=*" + ldapValue + "))";
				break;			
		}
		return ldapQuery;
	}
	
	
	/**
	 * A null list is ignored. Otherwise the given list is stored by reference, so later changes by
	 * the caller show up here.
	 */
	public void setFcOptionList(ArrayList<FcOption> userValue) {
		if(userValue != null) {
			this.fcOptionList = userValue;
		}
	}

	/**
	 * A null value is ignored, which keeps userTypedValue non-null for the many methods that call
	 * equals or trim on it.
	 */
	public void setUserTypedValue(String userValue) {
		if(userValue != null) {
			this.userTypedValue = userValue;
		}
	}

	public ArrayList<FcOption> getFcOptionList() {
		return this.fcOptionList;
	}

	public String getUserTypedValue() {
		return this.userTypedValue;
	}
	
	/**
	 * An empty value shows a prompt instead: a select-only text when isOnlyCombo is set, otherwise
	 * a select-or-specify text.
	 */
	public String getSelectedValueForRuleDisplay(AdventNetResourceBundle rb) {//For rule statement displaying.
		String value = "";
		if(this.userTypedValue != null && this.userTypedValue.length() > 0) {
			value = this.userTypedValue;
		} else {
			if(isOnlyCombo) {
				value =  rb.getString("admp.mgmt.cont_mgmt.common.input_text.select");
			} else {
				value =  rb.getString("admp.mgmt.fc_layout_common.text_select_or_specify");
			}
		}
		return value;
	}
	
	public String getColumnName() {
		return this.columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}
	
	public boolean isEdited() {
		return this.isEdited;
	}
	
	public boolean isOnlyCombo() {
		return this.isOnlyCombo;
	}

	public boolean getIsOnlyCombo() {
		return this.isOnlyCombo;
	}
	
	public boolean getIsSelected() {
		return isSelected;
	}
	
	public void setIsSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
	
	/**
	 * The argument is only checked for OFFICE and DEPARTMENT, while the key is built from
	 * this.columnName. Example: OFFICE gives OFFICES_COMBO, and DEPARTMENT gives DEPT_COMBO.
	 */
	public void setIsOnlyCombo(String columnName) {//this method is only for server side. DB should not be updated with this value as it will be same for all (domains)context updates.
		if(columnName.equalsIgnoreCase("OFFICE")){
			this.isOnlyCombo = InputsUtil.getRefValue(this.columnName+"S_COMBO");	//No I18N
		} else if(columnName.equalsIgnoreCase("DEPARTMENT")){
			this.isOnlyCombo = InputsUtil.getRefValue("DEPT_COMBO");	//No I18N
		} else {
			this.isOnlyCombo = InputsUtil.getRefValue(this.columnName+"_COMBO");	//No I18N
		}
	}
	
	/**
	 * Sorts in place and returns the same list, or null for null input. An exception such as a
	 * null label in the comparator is printed, and the list is returned in whatever order it was
	 * left.
	 */
	public static ArrayList<FcOption> sortByDisplayName(ArrayList<FcOption> orgOptionList) throws Exception {
		try {
			if(orgOptionList == null) {
				return null;
			}
			Collections.sort(orgOptionList, new OrgAttributeComparator());
		} catch (Exception e) {
			e.printStackTrace();			
		}
		return orgOptionList;
	}
	
	/**
	 * Orders options by label ignoring case. A null label throws NullPointerException.
	 */
	public static class OrgAttributeComparator implements Comparator<FcOption> {	    
	    public int compare(FcOption option1, FcOption option2) {
	    	String s1 = option1.getLabel();
	    	String s2 = option2.getLabel();
	        return s1.compareToIgnoreCase(s2);
	    }	    
	}
	
	/**
	 * Returns one page of resolved attribute names under attributeList, together with the total
	 * count under count. When the lookup returns null, the result is an empty JSON object.
	 */
	public static JSONObject getOrgAttributes(String attribType, ResourceBundle rb, int range, int startIndex) {
		ArrayList attributeList = new ArrayList();
		JSONObject arrtibuteLists =  new JSONObject();
		try{
			DataObject dataObj = FcLayoutUtil.comboAttribs(attribType, range,startIndex);
			int count = FcLayoutUtil.comboAttribsCount(attribType);
			if(dataObj != null){
				if(!dataObj.isEmpty()){
					Iterator it = null;
					it = dataObj.getRows("ADSMOrgAttributes");
					while(it.hasNext()){
						Row r = (Row) it.next();
						String displayName = (String) r.get("ORG_ATTRIB_NAME");
						displayName = rb.getString(displayName);
						attributeList.add(displayName);
					}
				}
				arrtibuteLists.put("attributeList",attributeList);
				arrtibuteLists.put("count",count);
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		return arrtibuteLists;
	}
	
	@Override
	public String getValueForValidation() {
		return this.userTypedValue;
	}

}
