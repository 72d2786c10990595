/*
 * Holds the options of a multiple-selection form field and moves them between layout database
 * rows, JSON and an attribute value list. Options are loaded from a JSON object's "FcOption" array
 * or from layout-table rows whose LAYOUT_FIELD_ID matches the field. serializeToJSONObject and
 * addRow write the same list back out. isUserChangedValue compares two fields' lists,
 * applyTemplate adopts a user field's list, and setAttributesToAD turns the list into value
 * strings on the field's first attribute; all of them read or replace the shared fcOptionList.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.o365.M365AccountDelegation;
import com.adventnet.sym.adsm.common.server.security.ADMPEncoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcMultipleSelection extends Component {

	/**
	 * Mutable option list; setFcOptionList(ArrayList) stores the caller's list by reference, so
	 * two components can end up sharing one list.
	 */
	ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();
	boolean appendValue = false;

	@Override
	public void init(final FcLayoutField fcLayoutField) {
		init(fcLayoutField, new JSONObject());
	}

	@Override
	public void init(final DataObject dataObject, final FcLayoutField fcLayoutField, final JSONObject fcComponentJsonObject) {
		// Runs first because it sets layoutDatatableName, which the row query below depends on;
		// getSelectedFcOptionList calls it when that name is still empty.
		super.init(fcLayoutField);
		boolean isSkipM365Field = false;

		// Only field ids in this M365 list can be skipped, and only when the field reports a
		// differing account; other fields never skip.
		if (Arrays.asList(M365AccountDelegation.M365_MULTIPLE_SELECTION_COMMON_FIELDS).contains(fcLayoutField.getFieldId())) {
			isSkipM365Field = fcLayoutField.isM365AccDiffers();
		}

		// Precedence is: a non-empty JSON object wins, then the skip case empties the list, then
		// database rows are read; with none of these only a stack trace is printed and the list is
		// left as it was.
		if (fcComponentJsonObject.length() > 0) {
			init(fcComponentJsonObject);
		} else if (isSkipM365Field) {
			fcOptionList = new ArrayList<>();
		} else if (dataObject != null && !isSkipM365Field) {
			// comparison type 0 is equality
			final Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
			Iterator it;
			// Any exception while reading rows, including a null IS_SELECTED failing to unbox, is
			// caught below and ends the loop, keeping the options added so far.
			try {
				it = dataObject.getRows(layoutDatatableName, cri);
				while (it.hasNext()) {
					final Row r = (Row) it.next();
					// VALUE and LABEL hold resource bundle keys resolved through the field's
					// bundle; a null column becomes "".
					String value = r.get("VALUE") != null ? fcLayoutField.getAdventNetResourceBundle().getString((String) r.get("VALUE")) : "";
					String label = r.get("LABEL") != null ? fcLayoutField.getAdventNetResourceBundle().getString((String) r.get("LABEL")) : "";

					// A row whose value and label both resolve to "" is dropped, the same rule the
					// JSON path applies.
					if (value.equals("") && label.equals("")) {
						continue;
					}
					final boolean isSelected = (boolean) r.get("IS_SELECTED");
					// Only the label is HTML-decoded; the value is stored as resolved.
					final FcOption optionObject = new FcOption(value, ADMPEncoder.decodeHTML(label), isSelected);
					fcOptionList.add(optionObject);
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				Thread.dumpStack();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void init(final JSONObject fcComponentJsonObject) {

		try 
		{
			// A missing "FcOption" key throws JSONException, caught below, so the list is left
			// unchanged.
			final JSONArray fcOptionsJsonArr = fcComponentJsonObject.getJSONArray("FcOption");
			for (int i = 0; i < fcOptionsJsonArr.length(); i++) 
			{
				JSONObject extraProperties;
				final JSONObject fcOptionJsonObj = fcOptionsJsonArr.getJSONObject(i);
				
				// extraProperties may arrive as a nested object or as a string holding JSON, which
				// is parsed; when absent an empty object is used.
				if ( fcOptionJsonObj.has("extraProperties") ) {
					Object extraPropertiesObj = fcOptionJsonObj.get("extraProperties");
					if ( extraPropertiesObj instanceof JSONObject ) {
						extraProperties = (JSONObject) extraPropertiesObj;
					}
					else
					{
						extraProperties = new JSONObject((String) extraPropertiesObj);
					}
					
				}
				else
				{
					extraProperties = new JSONObject();
				}
				
				// getString and getBoolean throw on a missing key, which aborts the remaining
				// options while keeping the earlier ones.
				final FcOption fcOption = new FcOption(
														fcOptionJsonObj.getString("value"), 
														fcOptionJsonObj.getString("label"), 
														fcOptionJsonObj.getBoolean("isSelected"),
														extraProperties
													);
				// Options are appended to whatever fcOptionList already holds; this method never
				// clears it.
				if(! ( fcOption.getValue().equals("") && fcOption.getLabel().equals("") ) )
				{
					fcOptionList.add(fcOption);
				}
			}
		} catch (final JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public JSONObject serializeToJSONObject() {
		final JSONObject fcMultipleSelectionJsonObject = new JSONObject();
		try {
			final JSONArray fcOptionArray = new JSONArray();

			for (int i = 0; i < fcOptionList.size(); i++) {
				final FcOption fcOption = fcOptionList.get(i);
				final JSONObject fcOptionJsonObject = fcOption.serializeToJSONObject();
				fcOptionArray.put(fcOptionJsonObject);
			}
			// Stored under the same "FcOption" key that init(JSONObject) reads.
			fcMultipleSelectionJsonObject.put("FcOption", fcOptionArray);

		} catch (final JSONException e) {
			e.printStackTrace();
		}
		return fcMultipleSelectionJsonObject;
	}

	@Override
	public void addRow(final Row fcFieldRow, final DataObject dataObj) throws DataAccessException {
		// Writes one row per option, all carrying the field's LAYOUT_FIELD_ID, into the data
		// object the caller supplies.
		for (int i = 0; i < fcOptionList.size(); i++) {
			final Row r = new Row(layoutDatatableName);
			r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
			final FcOption option = fcOptionList.get(i);
			r.set("VALUE", option.getValue());
			r.set("LABEL", ADMPEncoder.decodeHTML(option.getLabel()));
			r.set("IS_SELECTED", Boolean.valueOf(option.getIsSelected()));
			dataObj.addRow(r);
		}
	}

	@Override
	public boolean isUserChangedValue(final FcLayoutField toClientField) {
		boolean returnValue = false;
		// The other field's component must be an FcMultipleSelection, or this cast throws
		// ClassCastException.
		final FcMultipleSelection toClientC = (FcMultipleSelection) toClientField.getIComponent();
		final ArrayList<FcOption> toClientValue = toClientC.getFcOptionList();
		final ArrayList<FcOption> fromClientValue = getFcOptionList();

		// isEquals removes "appendValue" options from both lists in place, so this comparison also
		// changes the option lists of both components.
		if (!isEquals(fromClientValue, toClientValue)) {
			returnValue = true;
		}
		return returnValue;

	}

	/**
	 * Compares by value, ignoring case and order, with duplicates not counted: [A, B] equals [b,
	 * a], and [A, A] equals [A, B] because both sizes are 2 and each A is found in the second
	 * list.
	 */
	public boolean isEquals(final ArrayList<FcOption> firstList, final ArrayList<FcOption> secondList) {
		// options labelled "appendValue" are left out of the comparison
		for (int i = 0; i < firstList.size(); i++) {
			final FcOption dbValueObj = firstList.get(i);
			if (dbValueObj.getLabel().equalsIgnoreCase("appendValue")) {
				firstList.remove(dbValueObj);
				i--;
			}
		}

		for (int i = 0; i < secondList.size(); i++) {
			final FcOption dbValueObj = secondList.get(i);
			if (dbValueObj.getLabel().equalsIgnoreCase("appendValue")) {
				secondList.remove(dbValueObj);
				i--;
			}
		}

		// Counts are compared only after the "appendValue" options are removed.
		if (firstList.size() != secondList.size()) {
			return false;
		}

		for (int i = 0; i < firstList.size(); i++) {
			boolean isAvailable = false;
			FcOption dbValueObj = firstList.get(i);
			String dbValue = dbValueObj.getValue();
			for (int j = 0; j < secondList.size(); j++) {
				dbValueObj = secondList.get(j);
				if (dbValueObj.getValue().equalsIgnoreCase(dbValue)) {
					isAvailable = true;
					break;
				}
			}

			if (!isAvailable) {
				return false;
			}
		}
		return true;

	}

	@Override
	public void applyTemplate(final FcLayoutField userDataField) {

		final Long componentId = userDataField.getComponentId();

		// Only component id 10 copies the user's options; any other id leaves the template's
		// options unchanged.
		switch (componentId.intValue()) {

		case (10):

			final FcMultipleSelection userC = (FcMultipleSelection) userDataField.getIComponent();
			final ArrayList<FcOption> userValue = userC.getFcOptionList();

			logg.log(Level.INFO, " User Value updated over the template value for Multiple Selection ");
			// The user component's list object itself is adopted, so both components now share it.
			setFcOptionList(userValue);

			break;

		default:

		}

	}

	@Override
	public void setAttributesToAD(final FcLayoutField fcLayoutField, final boolean isModification) {
		FcOption option;
		final ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		// Only the first attribute is written; an empty attribute list throws
		// IndexOutOfBoundsException.
		final FcAttributes fcAttribute = fcAttributesList.get(0);
		// On creation with no options the attribute becomes null; on modification an empty list is
		// set instead, e.g. zero options give [] rather than null.
		if (isModification == false && hasEmptyValue()) {
			fcAttribute.setAttributeValue(null);	
		} else {

			// attributevalue should be string type and will be value(id)
			final ArrayList<String> tempList = new ArrayList<String>();
			for (int i = 0; i < fcOptionList.size(); i++) {
				option = fcOptionList.get(i);
				// The attribute receives only the option values, e.g. options (v1, "One"), (v2,
				// "Two") give ["v1", "v2"].
				tempList.add(option.getValue());
			}

			fcAttribute.setAttributeValue(tempList);
		}
	}

	@Override
	public boolean hasEmptyValue() {
		if (fcOptionList.size() == 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void setValuesFromAD(final FcLayoutField fcLayoutField, final FcFormDataContainer adDataContainer, final Properties valuesList, final Properties prop, final boolean showADValue) {
	}

	/**
	 * @param userValue the fcOptionList; ignored when null
	 */
	public void setFcOptionList(final ArrayList<FcOption> userValue) {
		if (userValue != null) {
			// A null argument leaves the current list in place; otherwise the reference is kept,
			// not copied.
			fcOptionList = userValue;
		}

	}

	/**
	 * @return the fcOptionList
	 */
	public ArrayList<FcOption> getFcOptionList() {
		return fcOptionList;
	}

	/**
	 * Reads only rows whose IS_SELECTED is true and marks every result selected; unlike init,
	 * labels are not HTML-decoded and empty value/label pairs are kept.
	 */
	protected ArrayList getSelectedFcOptionList(final DataObject dataObject, final FcLayoutField fcLayoutField) {
		final ArrayList selectedOptionsList = new ArrayList();
		if (dataObject != null) {
			// The table name can still be empty when init has not run, so it is filled before the
			// query is built.
			if (layoutDatatableName.equals("")) {
				super.init(fcLayoutField);
			}
			// comparison type 0 is equality
			final Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
			Iterator it;
			try {
				it = dataObject.getRows(layoutDatatableName, cri);
				while (it.hasNext()) {
					final Row r = (Row) it.next();
					final boolean isSelected = (boolean) r.get("IS_SELECTED");
					if (isSelected) {
						final String value = r.get("VALUE") != null ? fcLayoutField.getAdventNetResourceBundle().getString((String) r.get("VALUE")) : "";
						String label = r.get("LABEL") != null ? fcLayoutField.getAdventNetResourceBundle().getString((String) r.get("LABEL")) : "";
						final FcOption optionObject = new FcOption(value, label, true);
						selectedOptionsList.add(optionObject);
					}
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
		return selectedOptionsList;
	}

	/**
	 * A null valueList leaves the list untouched; otherwise the list is cleared and rebuilt, and
	 * labelList must be at least as long as valueList.
	 */
	protected void setFcOptionList(final String selectedDN, final ArrayList valueList, final ArrayList labelList) {
		if (valueList != null) {
			fcOptionList.clear();
			for (int j = 0; j < valueList.size(); j++) {
				FcOption fcOption = null;
				if ((((String) valueList.get(j)).equals("")) && ((((String) labelList.get(j)).equals("")))) {
				} else {
					// Selection uses a case-sensitive match against selectedDN, unlike the
					// case-insensitive value matching in isEquals and contains.
					if (selectedDN.equals((String) valueList.get(j))) {
						fcOption = new FcOption((String) valueList.get(j), (String) labelList.get(j), true);
					} else {
						fcOption = new FcOption((String) valueList.get(j), (String) labelList.get(j), false);
					}
					fcOptionList.add(fcOption);
				}
			}
		}
	}

	/**
	 * True when any option's value matches the given option's value ignoring case; an empty list
	 * gives false.
	 */
	public boolean contains(final ArrayList<FcOption> optionList, final FcOption option) {
		boolean isAvailable = false;
		for (int i = 0; i < optionList.size(); i++) {
			FcOption dbValueObj = optionList.get(i);
			String dbValue = dbValueObj.getValue();
			if (option.getValue().equalsIgnoreCase(dbValue)) {
				isAvailable = true;
				break;
			}
		}
		return isAvailable;

	}

	/**
	 * Returns the index of the first case-insensitive value match, e.g. looking up "b" in [A, B,
	 * b] gives 1; -1 when nothing matches.
	 */
	public int containsAndGetIndex(final ArrayList<FcOption> optionList, final FcOption option) {
		boolean isAvailable = false;
		for (int i = 0; i < optionList.size(); i++) {
			FcOption dbValueObj = optionList.get(i);
			String dbValue = dbValueObj.getValue();
			if (option.getValue().equalsIgnoreCase(dbValue)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * appendValue is only set and read through this pair of accessors.
	 */
	public void setAppendValue(final boolean appendValue) {
		this.appendValue = appendValue;
	}

	public boolean getAppendValue() {
		return appendValue;
	}
}
