/*
 * Holds the selected Microsoft Teams entries for one layout field and moves them between the forms
 * the framework uses: layout rows, template JSON, CSV input, bulk-management rows, management-rule
 * JSON and directory attribute values. The option list inherited from FcMultipleSelection is the
 * shared state. The init, fill and apply methods replace or merge that list, and the set, add,
 * update and display methods read it back out. Management-rule payloads carry a pseudo-option
 * labelled appendValue next to the real entries, and each reader either skips it or turns it into
 * the append flag. Most methods print and swallow exceptions, keeping whatever options were built
 * before the failure.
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
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.util.O365TeamsMgmtUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
   This class handles all the stuffs related to MS Teams - Channels field in sequence layout.
 */



public class FcO365TeamsChannels extends FcMultipleSelection {

	protected JSONObject groupTypeObj = new JSONObject();



	/**
	 * Passes an empty JSON object, so the two-argument init always gets a non-null component
	 * object.
	 */
	public void init(FcLayoutField fcLayoutField) {
		init(fcLayoutField, new JSONObject());
	}

	public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
		super.init(fcLayoutField, fcComponentJsonObject);
	}

	/**
	 * This method is used for Template & Sequence(?)
	 *
	 * @param fcComponentJsonObject:
	 *            json object from LayoutFacade.js
	 *
	 * @return nothing
	 */
	public void init(JSONObject fcComponentJsonObject) {
		try {
			// A missing FcOption array, or an entry without value, label or isSelected, throws
			// JSONException. This stops the loop, but options already added stay in fcOptionList.
			JSONArray fcOptionsJsonArr = fcComponentJsonObject.getJSONArray("FcOption");
			for (int i = 0; i < fcOptionsJsonArr.length(); i++) {
				JSONObject fcOptionJsonObj = fcOptionsJsonArr.getJSONObject(i);

				FcOption fcOption = new FcOption(fcOptionJsonObj.getString("value"), fcOptionJsonObj.getString("label"),
												 fcOptionJsonObj.getBoolean("isSelected"));

				// An option whose value and label are both empty is treated as a placeholder and
				// dropped, so it never counts toward hasEmptyValue.
				if (fcOption.getValue().equals("") && (fcOption.getLabel().equals(""))) {
					continue;
				}

				fcOptionList.add(fcOption);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * This method is used for Template & Sequence.
	 *
	 * @param dataObject:
	 *            admp layout data
	 * @param fcLayoutField:
	 *            layout field object
	 * @param fcComponentJsonObject:
	 *            json object from LayoutFacade.js
	 *
	 * @return nothing
	 */
	public void init(DataObject dataObject, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
		// The superclass setup always runs first. The template branch and the sequence branch then
		// only add options to the list that setup prepared.
		init(fcLayoutField);
		// A non-empty component JSON means template data and takes priority, so the data object is
		// ignored even when it is present.
		if (fcComponentJsonObject.length() > 0) { // will come for Template
			init(fcComponentJsonObject);
		} else if (dataObject != null && !fcLayoutField.isM365AccDiffers()) { // for sequence
			Criteria cri =
					new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"),
								 fcLayoutField.getLayoutFieldId(), QueryConstants.EQUAL);

			try {
				Iterator it = dataObject.getRows(layoutDatatableName, cri);
				while (it.hasNext()) {
					Row r = (Row) it.next();

					// Both the stored VALUE and LABEL are passed through the field's resource
					// bundle before use, and a null column becomes the empty string.
					String value =
							(r.get("VALUE") != null) ? fcLayoutField.getAdventNetResourceBundle()
																	.getString((String) r.get("VALUE")) : "";

					String label =
							(r.get("LABEL") != null) ? fcLayoutField.getAdventNetResourceBundle()
																	.getString((String) r.get("LABEL")) : "";

					// Rows where both resolved strings are empty are skipped, the same rule the
					// JSON init applies.
					if (value.equals("") && label.equals("")) {
						continue;
					}

					// The IS_SELECTED column is cast to Boolean and unboxed.
					boolean isSelected = (Boolean) r.get("IS_SELECTED");

					FcOption optionObject = new FcOption(value, label, isSelected);
					fcOptionList.add(optionObject);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * method to apply the template values over user data for the sequence.
	 *
	 * @param userDataField
	 * @return nothing
	 */
	public void applyTemplate(FcLayoutField userDataField) {

		Long componentId = userDataField.getComponentId();
		// Only when the user field's component id is 87 is the user component cast to this class.
		// Its option list then replaces this template's options; for any other id the template
		// options are kept.
		if (componentId == 87) {

			FcO365TeamsChannels userC = (FcO365TeamsChannels) userDataField.getIComponent();
			ArrayList<FcOption> userValue = userC.getFcOptionList();
			logg.log(Level.INFO, " User Value updated over the template value for MS Teams Selection ");
			this.setFcOptionList(userValue);
		}
		return;
	}

	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);

		// On creation, an empty selection sets the attribute to null. On modification, the else
		// branch runs even when empty and sets an empty list. For example, isModification=true
		// with no options gives an empty list, not null.
		if (!isModification && hasEmptyValue()) {
			fcAttribute.setAttributeValue(null);
		} else {
			// The values (ids), not the labels, are what is sent as the attribute value.
			ArrayList<String> tempList = new ArrayList<String>();
			for (int i = 0; i < fcOptionList.size(); i++) {
				FcOption option = fcOptionList.get(i);
				if (option.getLabel().equalsIgnoreCase("appendValue")) {
					continue;
				}
				tempList.add(option.getValue());
			}
			fcAttribute.setAttributeValue(tempList);
		}
	}

	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);

		// Unlike setAttributesToAD, the bulk display uses the labels, and it sets null whenever
		// nothing is selected.
		if (!hasEmptyValue()) {
			ArrayList<String> tempList = new ArrayList<String>();
			for (int i = 0; i < fcOptionList.size(); i++) {
				FcOption option = fcOptionList.get(i);
				tempList.add(option.getLabel());
			}
			fcAttribute.setAttributeValue(tempList);
		} else {
			fcAttribute.setAttributeValue(null);
		}
	}

	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector,
									 ArrayList filledheaders, Properties prop) throws Exception {
		boolean isFilled = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		String ldapName = fcAttribute.getAttribLdapName();

		try {
			for (int i = 0; i < headerVector.size(); i++) {
				String headerLdapName = headerVector.get(i).toString();
				// The header is matched to the attribute's LDAP name ignoring case. If several
				// headers match, each match replaces the option list, so the last one wins.
				if (ldapName.equalsIgnoreCase(headerLdapName)) {
					String value = valueVector.get(i).toString();

					String[] multiValuesArray = FcLayoutUtil.getMultiValuesFromCSV(value); // split the multi values
																						   // separated by ;
					ArrayList list = new ArrayList();

					for (String string : multiValuesArray) {
						list.add(string.trim());
					}

					// The trimmed values are escaped according to the attribute's column name
					// before they become options.
					ArrayList<String> escapedList = FcLayoutUtil.getEscapedList(list, fcAttribute
																						 .getAttribColumnName());
					ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();

					// For the OBJECT_ID column, the escaped list is discarded. The options come
					// from getTeamsChannelValidIds applied to the raw, untrimmed split values.
					if (fcAttribute.getAttribColumnName().equals("OBJECT_ID")) {
						escapedList = O365TeamsMgmtUtil.getTeamsChannelValidIds(multiValuesArray);
					}

					for (String dnString : escapedList) {
						// CSV entries carry only an identifier, so it is used as both value and
						// label, and the option starts unselected.
						FcOption fcOption = new FcOption(dnString, dnString, false);
						fcOptionList.add(fcOption);
					}
					setFcOptionList(fcOptionList);
					filledheaders.add(headerLdapName);
					isFilled = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The result is true if at least one header matched, even when an exception was printed
		// after the match.
		return isFilled;
	}

	public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId,
								  Integer objectIndexType, Long templateCategoryId) throws DataAccessException {

		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);

		// Custom fields are never written to the bulk layout table.
		if (!fcLayoutField.getIsCustomField()) {
			String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();

			// Earlier rows for this object index id and type are deleted only for the user-data
			// and AD-data index types. For other types, new rows are added on top of any that
			// already exist.
			if ((bulkLayoutTableName != null) && !bulkLayoutTableName.equals("") &&
				(objectIndexType.intValue() == FcExecuteActionConstants.userDataId ||
				 objectIndexType.intValue() == FcExecuteActionConstants.adDataId)) {
				Criteria cri =
						new Criteria(Column.getColumn(bulkLayoutTableName, "OBJECT_INDEX_ID"), objectIndexId,
									 QueryConstants.EQUAL);
				cri = cri.and(new Criteria(Column.getColumn(bulkLayoutTableName, "OBJECT_INDEX_TYPE"),
										   objectIndexType, QueryConstants.EQUAL));
				dataObj.deleteRows(bulkLayoutTableName, cri);
			}

			if (!hasEmptyValue()) {
				if ((bulkLayoutTableName != null) && !bulkLayoutTableName.equals("")) {
					for (FcOption fcOption : getFcOptionList()) {
						Row row = new Row(bulkLayoutTableName);
						row.set("OBJECT_INDEX_ID", objectIndexId);
						row.set("OBJECT_INDEX_TYPE", objectIndexType);
						row.set(fcAttr.getAttribColumnName(), fcOption.getValue());
						dataObj.addRow(row);
					}
				}
			} else if (hasEmptyValue()) {
				if ((bulkLayoutTableName != null) && !bulkLayoutTableName.equals("")) {
					Row row = new Row(bulkLayoutTableName);
					row.set("OBJECT_INDEX_ID", objectIndexId);
					row.set("OBJECT_INDEX_TYPE", objectIndexType);
					row.set(fcAttr.getAttribColumnName(), "");
					dataObj.addRow(row);
				}
			}
		}
	}

	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId,
										   Properties prop) throws DataAccessException {

		boolean hasValue = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);

		String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();

		// prop must hold a dpValues Hashtable; the M365 account name in it is used to look up each
		// team's display name.
		Hashtable dpValues = (Hashtable) prop.get("dpValues");
		String m365AccountName = (String) dpValues.get("dpM365AccountName");

		if ((bulkLayoutTableName != null) && !bulkLayoutTableName.equals("") && !dataObj.isEmpty() &&
			dataObj.containsTable(bulkLayoutTableName)) {
			Iterator it = dataObj.getRows(bulkLayoutTableName);

			ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();
			ArrayList<String> groupType = new ArrayList<String>();

			while (it.hasNext()) {
				Row r = (Row) it.next();
				if (r != null) {
					// hasValue becomes true for any non-null row, including the empty-string
					// marker row. For example, one marker row gives hasValue=true with an empty
					// option list.
					hasValue = true;

					String objectId = (String) r.get(fcAttr.getAttribColumnName());

					if (!objectId.equals("")) {
						// The display name is looked up one identifier at a time, so loading N
						// rows makes N getTeamDisplayName calls.
						String dispName = O365TeamsMgmtUtil.getTeamDisplayName(objectId, m365AccountName);

						FcOption fcOption = new FcOption(objectId, dispName);

						fcOptionList.add(fcOption);
					}
				}
			}

			setFcOptionList(fcOptionList);
		}

		return hasValue;
	}

	public boolean hasEmptyValue() {
		// Only the list size is checked; an appendValue pseudo-option alone therefore counts as a
		// non-empty value.
		if (fcOptionList.size() == 0) {
			return true;
		}
		return false;
	}

	public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList,
								Properties prop, boolean showADValue) {
	}

	/**
	 * Sets the selected field value(s) from DB to I component of the field.
	 *
	 * @param valueObj:
	 *            field value object in JSON
	 *
	 * @return nothing
	 */
	public void fillMgmtRuleValue(JSONObject valueObj) {
		try {
			if (valueObj.has("fieldValues")) {
				JSONArray valueArray = valueObj.getJSONArray("fieldValues");
				// Only the first element of fieldValues is read.
				JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
				AdmpInput admpInput = new AdmpInput(admpInputJsonObj);

				// The current options are kept so the incoming ones can be merged into them. If
				// the input is not multiple, the new list stays empty.
				ArrayList<FcOption> fcOptionListOld = fcOptionList;
				fcOptionList = new ArrayList<FcOption>();

				if (admpInput.getIsMultiple()) {
					fcOptionList = admpInput.getMultipleInput();
				}

				for (FcOption temp : fcOptionList) {
					if (temp.getLabel().equalsIgnoreCase("appendValue")) {
						// The append flag is only ever set to true here. A false entry leaves
						// whatever value the flag already had.
						if (temp.getValue().equalsIgnoreCase("true")) {
							setAppendValue(true);
						}
					} else {
						// Every real incoming option that the old list does not already contain is
						// added to the old list, whether or not append mode ends up on.
						if (!fcOptionListOld.contains(temp)) {
							fcOptionListOld.add(temp);
						}
					}
				}
				// With append on, the merged old list becomes the selection. Otherwise the
				// incoming list stays, including its appendValue pseudo-option. For example, old
				// [A] and incoming [B, appendValue=true] give [A, B].
				if (appendValue) {
					fcOptionList = fcOptionListOld;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the selected field value from the I component field to corresponding admpInput class(single or multiple)
	 * object.
	 *
	 * @return Class structure having field values
	 */
	public ArrayList<AdmpInput> getAdmpInputList() {
		// All options are wrapped into one multiple-valued AdmpInput, so the returned list always
		// holds exactly one element unless construction throws.
		ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
		try {
			AdmpInput admpInput = new AdmpInput();
			ArrayList<FcOption> multipleInputList = new ArrayList<FcOption>();
			admpInput.setIsMultiple(true);

			for (FcOption option : fcOptionList) {
				multipleInputList.add(option);
			}

			admpInput.setMultipleInput(multipleInputList);
			admpInputList.add(admpInput);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return admpInputList;
	}

	/**
	 * This method checks whether the matchcriteria present in rule are satisfied with I component.
	 *
	 * @param valueObj:
	 *            matchCriteria object from LayoutFacade.js
	 *
	 * @return boolean value
	 */
	public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId) {
		try {
			if (!valueObj.has("fieldValues")) {
				return false;
			}
			JSONArray valueArray = valueObj.getJSONArray("fieldValues");
			JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
			AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
			ArrayList<FcOption> dbList = admpInput.getMultipleInput();
			boolean isAvailable = false;
			// Only the contains criterion is handled; any other criterion id falls through and
			// returns false.
			if (matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_CONTAINS) {
				for (int i = 0; i < dbList.size(); i++) {
					FcOption dbValueObj = dbList.get(i);
					// The appendValue pseudo-option is not a real selection and is never compared.
					if (dbValueObj.getLabel().equalsIgnoreCase("appendValue")) {
						continue;
					}
					String dbValue = dbValueObj.getValue();
					for (int j = 0; j < fcOptionList.size(); j++) {
						FcOption option = fcOptionList.get(j);
						// Values are compared ignoring case, and the first stored value found
						// among the current options ends the search with true.
						if (option.getValue().equalsIgnoreCase(dbValue)) {
							isAvailable = true;
							break;
						}
					}
					if (isAvailable) {
						return isAvailable;
					}
				}
				return isAvailable;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}


	@Override
	public String getRuleFieldListDisplayValueWithAppend(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
		// Appends an HTML fragment with a localized caption followed by the current append flag,
		// true or false.
		return getRuleFieldListDisplayValue(rb, canAddHelpTxt) + "<br><strong>" +
			   rb.getString("admp.mgmt.user_mgmt.csv_mod_users.append_values") + " : </strong>" + appendValue;
	}

	/**
	 * This method returns the field value for comma separated form.
	 *
	 * @param rb
	 *            resource bundle
	 *
	 * @return String
	 */
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
		if (fcOptionList.size() == 0) {
			String returnValue = rb.getString("admp.mgmt.fc_layout.component_text.no_group_added");
			if (canAddHelpTxt) {
				returnValue =
						returnValue + "   " +
						rb.getString("admp.mgmt.fc_layout.component_text.this_will_make_attribute_empty_in_o365");
			}
			return returnValue;
		} else {
			String commaSeparatedValue = "";
			for (int i = 0; i < fcOptionList.size(); i++) {
				FcOption fcOption = fcOptionList.get(i);
				if (!fcOption.getLabel().equalsIgnoreCase("appendValue")) {
					// A separator is added only when something has already been written, so
					// skipped appendValue entries leave no stray comma. For example, labels [A,
					// appendValue, B] give "A, B".
					if (i != 0 && !commaSeparatedValue.equalsIgnoreCase("")) {
						commaSeparatedValue += ", ";
					}
					commaSeparatedValue += fcOption.getLabel();
				}
			}
			return commaSeparatedValue;
		}
	}

	public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
		// Always returns the no-team message whatever the selection is, with the help text joined
		// by three spaces when canAddHelpTxt is set.
		String returnValue = rb.getString("admp.mgmt.fc_layout.component_text.no_team_added");
		if (canAddHelpTxt) {
			returnValue =
					returnValue + "   " +
					rb.getString("admp.mgmt.fc_layout.component_text.this_will_make_attribute_empty_in_team");
		}
		return returnValue;
	}

	public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException {
		try {
			// One layout-data row is added per option, keyed by the LAYOUT_FIELD_ID of the given
			// field row. No existing rows are removed here; updateRow does that.
			for (int i = 0; i < fcOptionList.size(); i++) {
				Row r = new Row(layoutDatatableName);
				r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
				FcOption option = fcOptionList.get(i);
				r.set("VALUE", option.getValue());
				r.set("LABEL", option.getLabel());
				r.set("IS_SELECTED", option.getIsSelected());
				dataObj.addRow(r);
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj,
							 Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb)
			throws DataAccessException {
		// The field is found by FIELD_ID, and its LAYOUT_FIELD_ID is then used as the key for the
		// option rows.
		Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), fcLayoutField.getFieldId(),
									QueryConstants.EQUAL);
		try {
			Row fieldsRow = dataObj.getRow("FcLayoutFields", cri);
			if (fieldsRow != null) {
				Long fieldId = (Long) fieldsRow.get("LAYOUT_FIELD_ID");
				cri =
						new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fieldId,
									 QueryConstants.EQUAL);
				// All existing option rows for the field are deleted before the current options
				// are written back, so the stored rows always mirror fcOptionList.
				Iterator it = dataObj.getRows(layoutDatatableName, cri);
				while (it.hasNext()) {
					Row r = (Row) it.next();
					dataObj.deleteRow(r);
				}
				for (int i = 0; i < fcOptionList.size(); i++) {
					FcOption option = fcOptionList.get(i);
					Row r = new Row(layoutDatatableName);
					r.set("LAYOUT_FIELD_ID", fieldId);
					r.set("VALUE", option.getValue());
					r.set("LABEL", option.getLabel());
					r.set("IS_SELECTED", option.getIsSelected());
					dataObj.addRow(r);
				}
			} else {
				JSONObject json = new JSONObject();
				json.put("SEVERITY", "FIELD_UNAVAILABILITY");
				json.put("MESSAGE", "FIELD_UNAVAILABILITY");
				// A missing field is reported through errorHandler under its field id rather than
				// by an exception. The method always returns false.
				errorHandler.put(fcLayoutField.getFieldId(), json);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public static JSONObject fillRuleValuesFormCSV(JSONObject fieldDetailJsonObj, String inputValue,
												   Properties supportedProps) throws Exception {
		JSONObject fieldValuesObj = new JSONObject();

		JSONArray multipleInput = new JSONArray();
		JSONObject multipleInputobj = new JSONObject();

		// supportedProps must hold valueProps with a teamValDetails table. Labels are looked up
		// there by the lower-cased value and then HTML-escaped.
		Hashtable valueProps = (Hashtable) ((Hashtable) supportedProps.get("valueProps")).get("teamValDetails");
		String appendValue = (String) supportedProps.get("appendValue");
		ArrayList values = FcLayoutUtil.getMultiValueListFromCSV(inputValue.trim());

		for (int i = 0; i < values.size(); i++) {
			multipleInputobj = new JSONObject();
			// The regex matches two literal backslashes and the replacement writes one, so doubled
			// backslashes collapse. For example, a\\b becomes a\b.
			multipleInputobj.put("value", ((String) values.get(i)).replaceAll("\\\\\\\\", "\\\\"));
			multipleInputobj.put("label", EscapeUtil.escSplCharsAsHTML(valueProps.get(((String) values.get(i))
																							   .toLowerCase())));
			// isSelected is written as a string here, not as a JSON boolean.
			multipleInputobj.put("isSelected", "true");
			multipleInput.put(multipleInputobj);
		}

		// The appendValue pseudo-entry is always added last, carrying the append setting as its
		// value.
		multipleInputobj = new JSONObject();
		multipleInputobj.put("value", appendValue);
		multipleInputobj.put("label", "appendValue");
		multipleInputobj.put("isSelected", "false");

		multipleInput.put(multipleInputobj);


		fieldValuesObj.put("multipleInput", multipleInput);
		fieldValuesObj.put("value", "");
		fieldValuesObj.put("name", "");
		fieldValuesObj.put("isMultiple", "true");

		return fieldValuesObj;
	}

	public static Properties getValueForExport(JSONArray fieldValues, Properties supportedProps) {
		Properties fieldProp = new Properties();
		JSONObject fieldValueJson = (JSONObject) fieldValues.get(0);

		JSONArray multipleInput = (JSONArray) fieldValueJson.get("multipleInput");
		String val = "";
		String appendValue = "";

		// This reverses fillRuleValuesFormCSV. Real values are joined with semicolons, and the
		// appendValue entry is pulled out separately.
		for (Object multiInp : multipleInput) {
			JSONObject multipleInputJson = (JSONObject) multiInp;
			if (((String) multipleInputJson.get("label")).equalsIgnoreCase("appendValue")) {
				appendValue = (String) multipleInputJson.get("value");
			} else {
				val += (String) multipleInputJson.get("value");
				val += ";";
			}
		}
		// Removes the trailing semicolon. For example, values a and b give "a;b;" and then "a;b".
		// An input with only the appendValue entry leaves an empty string.
		if (val.length() > 0) {
			val = val.substring(0, val.length() - 1);
		}

		// The joined values are URL-decoded with the platform's default charset before export.
		fieldProp.put("value", URLDecoder.decode(val));
		// A missing or empty appendValue entry is exported as "false".
		if (appendValue.equals("")) {
			fieldProp.put("appendValue", "false");
		} else {
			fieldProp.put("appendValue", appendValue);
		}

		return fieldProp;
	}

}
