/*
 * Holds one form field's O365 object choice as an object id plus an exchange identity or display
 * string, and moves it between JSON, layout data rows, bulk layout rows, CSV values and attribute
 * values written out by setAttributesToAD. The init overloads fill the state first, and addRow,
 * updateRow, the bulk methods and the display methods read it afterwards. The three fields are
 * shared by every method, and defaultValueUserInput marks an empty id as the user's own choice so
 * hasEmptyValue reports false. Display strings are resolved through O365MgmtHandler lookups by
 * object id or by the stored identity.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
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

public class FcO365ManagerObject extends Component {
	private String id = "";
	private String exchangeIdentity = "";
	/**
	 * Set when an empty id was entered on purpose; while true, hasEmptyValue returns false and an
	 * empty id is written out instead of being skipped.
	 */
	private boolean defaultValueUserInput = false;
	
	public void init(FcLayoutField fcLayoutField) {
		init(fcLayoutField, new JSONObject());
	}

	public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
		super.init(fcLayoutField, fcComponentJsonObject);
		// An empty JSON object resets id and exchangeIdentity to empty strings, but leaves
		// defaultValueUserInput as it was.
		if(fcComponentJsonObject.length() != 0) {
			init(fcComponentJsonObject);
		} else {
			id = "";
			exchangeIdentity = "";
		}
	}

	public void init(JSONObject fcComponentJsonObject) {
		try {
			// optString yields an empty string when the key is absent, so a missing id reads as no
			// value rather than null.
			id = fcComponentJsonObject.optString("id");
			exchangeIdentity = fcComponentJsonObject.optString("exchangeIdentity");
			// The flag is only overwritten when the key is present; otherwise the previous value
			// survives.
			if(fcComponentJsonObject.has("defaultValueUserInput")) {
				defaultValueUserInput = fcComponentJsonObject.getBoolean("defaultValueUserInput");
			}
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}

	public void init(DataObject dataObject, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
		// Without a data object there is no stored row to read, so the JSON overload decides the
		// state.
		if(dataObject == null) {
			init(fcLayoutField, fcComponentJsonObject);
			return;
		}
		super.init(fcLayoutField);
		Row r=null;
		// Non-empty JSON, or an account difference flagged on the field, takes precedence over the
		// stored row.
		if(fcComponentJsonObject.length() != 0 || fcLayoutField.isM365AccDiffers()) {
			init(fcComponentJsonObject);
		} else {
			Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), QueryConstants.EQUAL);
			try {
				r = dataObject.getRow(layoutDatatableName, cri);
				if(r != null) {
					// Null columns become empty strings; if no row matches the layout field id,
					// both fields keep their previous values.
					id = (String)(r.get("ID") != null ? r.get("ID") : "");
					exchangeIdentity = (String)(r.get("EXCHANGE_IDENTITY") != null ? r.get("EXCHANGE_IDENTITY") : "");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
	
	}

	public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException {
		Row r = new Row(layoutDatatableName);
		r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
		r.set("ID", id);
		// Only a null identity triggers a lookup by object id; an empty string is stored
		// unchanged.
		if(exchangeIdentity == null) {
			exchangeIdentity = O365MgmtHandler.getExchangeIdentityForObjectId(id);
		}
		r.set("EXCHANGE_IDENTITY", exchangeIdentity);
		dataObj.addRow(r);
	}

	public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj, Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb) throws DataAccessException {
		// The layout field id is not taken from the argument but looked up through the
		// FcLayoutFields row for this field id.
		Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), fcLayoutField.getFieldId(), QueryConstants.EQUAL);
		try {
			Row fieldsRow = dataObj.getRow("FcLayoutFields", cri);
			if(fieldsRow == null) {
				JSONObject json = new JSONObject();
				json.put("SEVERITY", "FIELD_UNAVAILABILITY");
				json.put("MESSAGE", "FIELD_UNAVAILABILITY");
				// The error entry is keyed by field id so the caller can report the missing field;
				// the method then returns false.
				errorHandler.put(fcLayoutField.getFieldId(), json);
				return false;
			}
			cri = new Criteria(Column.getColumn(this.layoutDatatableName, "LAYOUT_FIELD_ID"), (Long)fieldsRow.get("LAYOUT_FIELD_ID"), QueryConstants.EQUAL);
			Row r = dataObj.getRow(this.layoutDatatableName, cri);
			// A missing data row returns false without adding any error entry.
			if(r == null) {
				return false;
			}
			r.set("ID", id);
			// EXCHANGE_IDENTITY is rewritten from the object id lookup when the local value
			// is null or empty; otherwise the local value is stored.
			if(exchangeIdentity == null || exchangeIdentity.equals(""))
				r.set("EXCHANGE_IDENTITY", O365MgmtHandler.getExchangeIdentityForObjectId(id));
			else
				r.set("EXCHANGE_IDENTITY", exchangeIdentity);
			dataObj.updateRow(r);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Compares ids exactly, so a change in letter case counts as changed. Example: server value
	 * "abc" and client value "" give true, and because the client cleared a non-empty value,
	 * defaultValueUserInput is set so the empty value is treated as deliberate.
	 */
	public boolean isUserChangedValue(FcLayoutField toClientField) {
		boolean returnValue = false;
		FcO365ManagerObject toClientC = (FcO365ManagerObject) toClientField.getIComponent();
		String toClientValue = toClientC.getId();
		String fromClientValue = getId();
		if (!fromClientValue.equals(toClientValue)) {
			returnValue = true;
		}
		if ((toClientValue.equalsIgnoreCase(""))) {
			// do nothing
		} else if (fromClientValue.equalsIgnoreCase("")) {
			defaultValueUserInput = true;
		} else {
			// do nothing
		}
		return returnValue;
	}

	public void setAttributesToAD(FcLayoutField fcLayoutField,
			boolean isModification) {
		setAttributesToAD(fcLayoutField, isModification, null);
	}

	public void setAttributesToAD(FcLayoutField fcLayoutField,
			boolean isModification, Properties configProps) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		// On creation an empty, non-deliberate id sends null so no attribute value is set; on
		// modification the id is sent even when empty.
		if (!isModification && hasEmptyValue()) {
			fcAttribute.setAttributeValue(null);
		} else {
			fcAttribute.setAttributeValue(getId());
		}
		if (configProps != null) {
			String ldapName = fcAttribute.getAttribLdapName();
			ArrayList csvLdapNames = (ArrayList)configProps.get("csvLdapNames");
			ArrayList selectedLdapNames = (ArrayList)configProps.get("selectedLdapNames");
			// An attribute listed in csvLdapNames but absent from selectedLdapNames is excluded
			// from the update.
			if ((csvLdapNames.contains(ldapName)) && (!selectedLdapNames.contains(ldapName))) {
				dontUpdateAttributeInAD(fcAttribute);
			} else if ((csvLdapNames.contains(ldapName)) && (selectedLdapNames.contains(ldapName)) ) {
				boolean clearIfEmpty = fcLayoutField.getIsClearInADIfEmpty();
				// Both values are unboxed from the properties, so the keys must be present
				// whenever this branch runs.
				boolean overrideTemplateConfig = (boolean)configProps.get("overrideTemplateConfig");
				if(overrideTemplateConfig)
				{
					clearIfEmpty  = (boolean)configProps.get("clearIfEmpty");
				}
				// A non-empty id is always written; an empty id is withheld unless clearing on
				// empty is enabled by the field or by the override.
				if(id!=null  && id.equals(""))
				{
					if(!clearIfEmpty)
					{
						dontUpdateAttributeInAD(fcAttribute);
							
					}
				}
			} else {
				//do nothing.
			}
		}
	}

	public boolean hasEmptyValue() {
		// A null id returns false here, since only the empty string counts as empty.
		if ((id != null) && (id.equals("")) && !defaultValueUserInput) {
			return true;
		}
		return false;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void addRowForBulkMgmt(FcLayoutField fcLayoutField,DataObject dataObj,Long objectIndexId, Integer objectIndexType,Long templateCategoryId) throws DataAccessException {
		
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		// Custom fields, and empty values not entered on purpose, write nothing to the bulk table.
		if(!fcLayoutField.getIsCustomField() && !hasEmptyValue()){
			String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
			if ((bulkLayoutTableName != null) && (!bulkLayoutTableName.equals(""))) {
				// Reuses the row for this object index id and type, or adds a new one keyed by
				// them, before storing the id in the attribute's column.
				Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId,objectIndexType);
				if (row == null) {
					row = new Row(bulkLayoutTableName);
					row.set("OBJECT_INDEX_ID",objectIndexId);
					row.set("OBJECT_INDEX_TYPE",objectIndexType);
					dataObj.addRow(row);
				}
				row.set(fcAttr.getAttribColumnName(), id);
				dataObj.updateRow(row);
			}
		}
	
	}
	
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField,
			Properties prop) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		boolean showInUI = false;
		if (prop.get("csvLdapNames") != null) {
			ArrayList csvLdapNames = (ArrayList)prop.get("csvLdapNames");
			if ((csvLdapNames.contains(fcAttribute.getAttribLdapName())) && (!fcLayoutField.getIsHidden()) && (!fcLayoutField.getIsReadOnly())) {
				showInUI=true;
			}
		}
		// A value is shown by preference as the resolved exchange identity, then the identity
		// looked up by object id, then the raw id.
		if (!hasEmptyValue()) {
			if(getExchangeIdentity() != null && !getExchangeIdentity().equals("")) {
				fcAttribute.setAttributeValue(getExchangeIdentity());
			} else {
				String exchId = O365MgmtHandler.getExchangeIdentityForObjectId(id);
				if(exchId != null && !exchId.equals("")) {
					fcAttribute.setAttributeValue(exchId);
				} else {
					fcAttribute.setAttributeValue(getId());
				}
			}
		}
		else if (showInUI) {
			fcAttribute.setAttributeValue(getId());
		}
		else {
			fcAttribute.setAttributeValue(null);
		}
	}
	
	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj,Long templateCategoryId, Properties prop) throws DataAccessException {
		boolean hasValue = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
		if ((bulkLayoutTableName != null) && (!bulkLayoutTableName.equals(""))) {
			if ((!dataObj.isEmpty()) && (dataObj.containsTable(bulkLayoutTableName))) {
				Row row = dataObj.getFirstRow(bulkLayoutTableName);
				if (row != null) {
					// hasValue is true when the column holds a value, or when the attribute is
					// listed in csvLdapNames even though the column is null.
					if (row.get(fcAttr.getAttribColumnName()) != null) {
						hasValue = true;
					} else if (prop.get("csvLdapNames") != null) {
						ArrayList csvLdapNames = (ArrayList)prop.get("csvLdapNames");
						if (csvLdapNames.contains(fcAttr.getAttribLdapName())) {
							hasValue = true;
						}
					}
					// A null column becomes an empty id; the identity is reset and looked up only
					// for a non-empty id, so an empty id keeps the previous exchangeIdentity.
					id = (row.get(fcAttr.getAttribColumnName()) == null) ? "" : (String)row.get(fcAttr.getAttribColumnName());
					if(!id.equals("")) {
						exchangeIdentity = "";
						String exchId = O365MgmtHandler.getExchangeIdentityForObjectId(id);
						if(exchId != null && !exchId.equals("")) {
							exchangeIdentity = exchId;
						}
					}
				}
			}
		}
		return hasValue;
	}

	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector,  ArrayList filledheaders, Properties prop) throws Exception {
		boolean isFilled = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		String ldapName = fcAttribute.getAttribLdapName();
		for (int i = 0; i < headerVector.size(); i++) {
			String headerLdapName = headerVector.get(i).toString();
			// Headers match case-insensitively; if several match, the last one sets the state and
			// each match is added to filledheaders.
			if(ldapName.equalsIgnoreCase(headerLdapName)) {
				Row userData = O365MgmtHandler.getUserDetails(valueVector.get(i).toString());
				String exchangeDisp = userData != null ? userData.get("DISPLAY_NAME").toString() : null;
				String excId = (userData != null ? userData.get("OBJECT_ID").toString() : null);
				this.id = excId;
				this.exchangeIdentity = exchangeDisp;
				// An empty object id from the looked-up user marks the value as deliberate.
				if(this.id != null && this.id.equalsIgnoreCase("")) {
					this.defaultValueUserInput = true;
				}
				filledheaders.add(headerLdapName);
				isFilled = true;
			}
		}
		return isFilled;
	}

	public void applyTemplate(FcLayoutField userDataField) {
		Long componentId = userDataField.getComponentId();
		// Only a user field whose component id is 162 overrides the template's id and identity;
		// any other component leaves them unchanged.
		if (componentId.intValue() == 162) {
			FcO365ManagerObject userC = (FcO365ManagerObject) userDataField.getIComponent();
			String userValue = userC.getId();
			String userExchId = userC.getExchangeIdentity();
			this.logg.log(Level.INFO, " Contact Value updated over the template value for o365 object");
			this.setId(userValue);
			this.setExchangeIdentity(userExchId);
		}
	}

	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
		// Null or empty ids show the default text without any lookup.
		if (id == null || id == "" || id.length() == 0) {
			return getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
		} else {
			Row userData = O365MgmtHandler.getUserDetails(id);
			String exchangeDisp = userData != null ? userData.get("DISPLAY_NAME").toString() : null;
			// The user's display name replaces exchangeIdentity first; if it is null or empty, the
			// lookup by object id is tried next, and the default text is used only when that
			// lookup returns null.
			setExchangeIdentity(exchangeDisp);
			if(exchangeIdentity != null && !exchangeIdentity.equals(""))
				return exchangeIdentity;
			exchangeIdentity = O365MgmtHandler.getExchangeIdentityForObjectId(id);
			if(exchangeIdentity != null) {
				return exchangeIdentity;
			} else {
				return getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
			}
		}
	}

	public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		ArrayList valueList = (ArrayList)valuesList.get(fcAttr.getAttribLdapName());
		fcAttr.getAttribLdapName();
		String exchangeDisp = "";
		if (valueList != null && !valueList.isEmpty()) {
			// Only the first value of the attribute's list is used.
			String adValue = (String)valueList.get(0);
			// A cloned field carries the fetched value and its display name into adDataContainer
			// under the field id, leaving this component's own state unchanged.
			FcLayoutField adField = fcLayoutField.clone();
			((FcO365ManagerObject)adField.getIComponent()).setId(adValue);
			if(adValue != null) {
				Row userData = O365MgmtHandler.getUserDetails(adValue);
				exchangeDisp = userData != null ? userData.get("DISPLAY_NAME").toString() : null;
				((FcO365ManagerObject)adField.getIComponent()).setExchangeIdentity(exchangeDisp);
			}
			adDataContainer.put(adField.getFieldId(), adField);
			// With showADValue set, the fetched value fills this component only when its own id is
			// null or empty, so a value already entered is kept.
			if ((showADValue) && ((getId() == null) || (getId().equalsIgnoreCase("")))) {
				setId(adValue);
				if(adValue != null) {
					setExchangeIdentity(exchangeDisp);
				}
			}
		}
	}

	public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
		String returnValue = rb.getString("admp.mgmt.fc_layout.component_text.no_value_specified");
		if (canAddHelpTxt) {
			// The help sentence is appended after ". " to the no-value text.
			returnValue += ". " + rb.getString("admp.mgmt.fc_layout.component_text.this_will_make_attribute_empty_in_o365");
		}
		return returnValue;
	}

	
	/**
	 * Always false, so no match criteria is ever met by this component.
	 */
	@Override
	public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId) {
		// No condition is considered now.
		return false;
	}
	
	/**
	 * serialize and return the JSON Object.
	 */
	public JSONObject serializeToJSONObject(){
		// Uses the same keys that init(JSONObject) reads, so the state can be restored from this
		// object; exchangeIdentity is written raw, not resolved.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("id", this.id);
			jsonObject.put("exchangeIdentity", this.exchangeIdentity);
			jsonObject.put("defaultValueUserInput", this.defaultValueUserInput);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	public String getExchangeIdentity() {
		// The stored identity is used as the lookup key; the user's display name is returned when
		// found, otherwise the stored value unchanged.
		Row userData = O365MgmtHandler.getUserDetails(exchangeIdentity);
		String exchangeDisp = userData != null ? userData.get("DISPLAY_NAME").toString() : null;
		return exchangeDisp != null ? exchangeDisp : exchangeIdentity;
	}

	public void setExchangeIdentity(String exchangeIdentity) {
		this.exchangeIdentity = exchangeIdentity;
	}
}
