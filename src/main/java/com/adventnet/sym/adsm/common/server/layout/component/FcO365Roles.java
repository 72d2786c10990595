/*
 * Holds the Office 365 roles chosen for a layout field, kept in the inherited fcOptionList, and
 * moves them between JSON, the layout tables, bulk-management tables, CSV rows and attribute
 * values keyed by LDAP name. The init overloads and the fill/setValues methods load or replace the
 * list. The row-writing methods (addRow, updateRow, addRowForBulkMgmt) then turn it into rows of a
 * DataObject, and setAttributesToAD and setValueForBulkDisplay copy values or labels onto the
 * field's single attribute. Role ids are resolved to role names through ADSMWAADO365RoleDetails
 * rows fetched by O365Util. Most failures are printed and swallowed, so callers may see a partly
 * filled list rather than an exception.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.util.O365Util;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each FcOption carries a role object id as its value and the role name as its label whenever it
 * is resolved from role details.
 */
public class FcO365Roles extends FcMultipleSelection {

	/**
	 * Delegates with an empty JSON object as the component description.
	 */
	public void init(FcLayoutField fcLayoutField) {
		init(fcLayoutField, new JSONObject());
	}

	@Override
	public void init(JSONObject fcComponentJsonObject) {

		// Options are appended to the current list, not swapped in, so calling this on a filled
		// component adds to what is already there.
		try {
			// A missing "FcOption" key throws here; the catch below prints it and leaves the list
			// unchanged.
			JSONArray fcOptionsJsonArr = fcComponentJsonObject.getJSONArray("FcOption");

			for (int i = 0; i < fcOptionsJsonArr.length(); i++) {

				JSONObject fcOptionJsonObj = fcOptionsJsonArr.getJSONObject(i);
				// getString and getBoolean throw on a missing key, which ends the loop at that
				// entry while earlier entries stay added.
				FcOption fcOption = new FcOption(fcOptionJsonObj.getString("value"), fcOptionJsonObj.getString("label"), fcOptionJsonObj.getBoolean("isSelected"));
				// An entry is dropped only when both value and label are empty; value "" with
				// label "Admin" is still kept.
				if (!fcOption.getValue().equals("") || !fcOption.getLabel().equals("")) {
					fcOptionList.add(fcOption);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void init(DataObject dataObject, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
		super.init(fcLayoutField, fcComponentJsonObject);
		// Options from JSON take precedence; stored rows are read only when the JSON is empty and
		// the field's account does not differ.
		if (fcComponentJsonObject.length() > 0) {
			init(fcComponentJsonObject);
		} else if (dataObject != null && !fcLayoutField.isM365AccDiffers()) {
			Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), (fcLayoutField.getLayoutFieldId()), QueryConstants.EQUAL);

			try {
				Iterator it = dataObject.getRows(layoutDatatableName, cri);
				while (it.hasNext()) {
					Row r = (Row) it.next();
					// VALUE and LABEL are stored as resource-bundle keys and are resolved to text
					// here; a null column becomes an empty string.
					String value = (r.get("VALUE") != null) ? fcLayoutField.getAdventNetResourceBundle().getString((String) r.get("VALUE")) : "";
					String label = (r.get("LABEL") != null) ? fcLayoutField.getAdventNetResourceBundle().getString((String) r.get("LABEL")) : "";

					if (value.equals("") && label.equals("")) {
						continue;
					}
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
	 * Writes one option row per list entry under the LAYOUT_FIELD_ID of the given field row, in
	 * list order.
	 */
	public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException {
		try {

			for (int i = 0; i < fcOptionList.size(); i++) {

				Row r = new Row(layoutDatatableName);
				r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
				FcOption option = fcOptionList.get(i);
				r.set("VALUE", option.getValue());
				r.set("LABEL", option.getLabel());
				dataObj.addRow(r);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof DataAccessException) {
				throw (DataAccessException) e;
			}
			throw new RuntimeException(e);
		}

	}

	/**
	 * Finds the field's FcLayoutFields row by FIELD_ID and rewrites its option rows. If no row is
	 * found, it records a FIELD_UNAVAILABILITY entry under the field id in errorHandler. The
	 * return value is always false.
	 */
	public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj, Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb) throws DataAccessException {

		Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), (fcLayoutField.getFieldId()), QueryConstants.EQUAL);

		try {
			Row fieldsRow = dataObj.getRow("FcLayoutFields", cri);

			if (fieldsRow != null) {

				Long fieldId = (Long) fieldsRow.get("LAYOUT_FIELD_ID");
				cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fieldId, QueryConstants.EQUAL);
				// Existing option rows are deleted before the new ones are added, so the stored
				// options end up matching fcOptionList exactly instead of accumulating.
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
					// Unlike addRow, this also stores each option's selection flag.
					r.set("IS_SELECTED", option.getIsSelected());
					dataObj.addRow(r);
				}
			} else {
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

	/**
	 * Reports a change when this component's list and the list on toClientField's component fail
	 * isEquals.
	 */
	public boolean isUserChangedValue(FcLayoutField toClientField) {
		boolean returnValue = false;
		FcMultipleSelection toClientC = (FcMultipleSelection) toClientField.getIComponent();
		ArrayList<FcOption> toClientValue = toClientC.getFcOptionList();
		ArrayList<FcOption> fromClientValue = getFcOptionList();

		if (!isEquals(fromClientValue, toClientValue)) {
			returnValue = true;
		}
		return returnValue;
	}

	/**
	 * Order-insensitive check: the sizes must match and every value in ar1 must appear in ar2,
	 * ignoring case. For example, [A, B] and [b, a] are equal, while [A, B] and [A, C] are not.
	 */
	public boolean isEquals(ArrayList<FcOption> ar1, ArrayList<FcOption> ar2) {

		if (ar1.size() != ar2.size()) {
			return false;
		}

		for (int i = 0; i < ar1.size(); i++) {

			boolean isAvailable = false;
			FcOption dbValueObj = ar1.get(i);
			String dbValue = dbValueObj.getValue();

			for (int j = 0; j < ar2.size(); j++) {

				FcOption option = ar2.get(j);

				if (option.getValue().equalsIgnoreCase(dbValue)) {
					isAvailable = true;
					break;
				}
			}

			if (isAvailable == false) {
				return false;
			}
		}
		return true;
	}

	/**
	 * When creating, an empty selection sets the attribute to null. Otherwise the attribute gets
	 * the list of option values, which on modification may be an empty list.
	 */
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {

		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0); // Component
		// having single
		// attribute

		if (!isModification && hasEmptyValue()) {
			fcAttribute.setAttributeValue(null);
		}
		else {

			ArrayList<String> tempList = new ArrayList<String>();

			for (int i = 0; i < fcOptionList.size(); i++) {

				FcOption option = fcOptionList.get(i);
				tempList.add(option.getValue());
			}
			fcAttribute.setAttributeValue(tempList);
		}

	}

	public boolean hasEmptyValue() {
		if (fcOptionList.size() == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Only non-custom fields that have a bulk table name are written. For user data, existing rows
	 * for the object are deleted first so the new set replaces them.
	 */
	public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException {

		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);

		if (!fcLayoutField.getIsCustomField()) {

			String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();

			if (bulkLayoutTableName != null && !bulkLayoutTableName.equals("")) {

				if (objectIndexType.intValue() == FcExecuteActionConstants.userDataId) {
					Criteria cri = new Criteria(Column.getColumn(bulkLayoutTableName, "OBJECT_INDEX_ID"), objectIndexId, QueryConstants.EQUAL);
					cri = cri.and(new Criteria(Column.getColumn(bulkLayoutTableName, "OBJECT_INDEX_TYPE"), objectIndexType, QueryConstants.EQUAL));
					dataObj.deleteRows(bulkLayoutTableName, cri);
				}

				if (!hasEmptyValue()) {
					for (FcOption fcOption : getFcOptionList()) {
						Row row = new Row(bulkLayoutTableName);
						row.set("OBJECT_INDEX_ID", objectIndexId);
						row.set("OBJECT_INDEX_TYPE", objectIndexType);
						row.set("LABEL", fcOption.getLabel());
						row.set("VALUE", fcOption.getValue());
						dataObj.addRow(row);
					}
				}else {
					Row row = new Row(bulkLayoutTableName);
					row.set("OBJECT_INDEX_ID", objectIndexId);
					row.set("OBJECT_INDEX_TYPE", objectIndexType);
					row.set("LABEL", "");
					row.set("VALUE", "");
					dataObj.addRow(row);
				}
			}
		}
	}

	@Override
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);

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

	@Override
	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException {

		boolean hasValue = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);

		String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();

		// Nothing is read when there is no table name or the DataObject is empty; the list stays
		// as it was and false is returned.
		if (bulkLayoutTableName != null && !bulkLayoutTableName.equals("") && !dataObj.isEmpty()) {
			if (dataObj.containsTable(bulkLayoutTableName)) {

				// Every row of the bulk table in dataObj is taken; no object index filter is
				// applied here.
				Iterator it = dataObj.getRows(bulkLayoutTableName);
				ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();
				while (it.hasNext()) {
					Row r = (Row) it.next();
					if (r != null) {
						String value = (String) r.get("VALUE");
						String label = (String) r.get("LABEL");

						// Any non-null row marks the field as having a value, even the empty
						// marker row, while only rows with a non-empty VALUE become options.
						hasValue = true;

						if (value != null && !value.equals("")) {
							FcOption fcOption = new FcOption(value, label);
							fcOptionList.add(fcOption);
						}
					}
				}

				this.setFcOptionList(fcOptionList);

				if (fcOptionList.size() > 0) {
					hasValue = true;
				}
			}
		}

		return hasValue;
	}

	/**
	 * Matches the header to the attribute's LDAP name ignoring case. The cell is split into
	 * multiple values, each value is trimmed and resolved to a role, and the options replace the
	 * list. isFilled becomes true and the header is recorded even when no role resolves, which
	 * leaves an empty list.
	 */
	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop) throws Exception {
		boolean isFilled = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0); // Component having single attribute
		String ldapName = fcAttribute.getAttribLdapName();

		for (int i = 0; i < headerVector.size(); i++) {
			String headerLdapName = headerVector.get(i).toString();
			if (ldapName.equalsIgnoreCase(headerLdapName)) {
				String value = valueVector.get(i).toString();
				String[] multiValuesArray = FcLayoutUtil.getMultiValuesFromCSV(value);
				ArrayList<String> list = new ArrayList<String>();
				for(String string : multiValuesArray) {
					list.add(string.trim());
				}
				
				ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();
				
				DataObject roleDO = O365Util.getDOForO365RoleDetails(list.toArray(new String[0]));
				
				// If no role details were found, the loop does not run and the list is set empty.
				for (int j = 0; j < list.size() && !roleDO.isEmpty(); j++) {
					
					// Values from the CSV may be either role object ids or role names
					Criteria c = new Criteria(Column.getColumn("ADSMWAADO365RoleDetails", "OBJECT_ID"), list.get(j), QueryConstants.EQUAL);
					c = c.or(new Criteria(Column.getColumn("ADSMWAADO365RoleDetails", "ROLE_NAME"), list.get(j), QueryConstants.EQUAL));

					Row row = roleDO.getRow("ADSMWAADO365RoleDetails", c);

					// Unresolved CSV values are silently dropped; a resolved value always takes
					// the stored object id and role name, whichever column matched.
					if (row != null) {
						String objectID = (String) row.get("OBJECT_ID");
						String roleName = (String) row.get("ROLE_NAME");
						FcOption fcOption = new FcOption(objectID, roleName);
						fcOptionList.add(fcOption);
					}
				}
				
				this.setFcOptionList(fcOptionList);
				filledheaders.add(headerLdapName);
				isFilled = true;
			}
		}
		return isFilled;
	}
	
	@Override
	public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId) {
		// Roles never satisfy a match criterion.
		return false;
	}

	@Override
	public void applyTemplate(FcLayoutField userDataField) {
		// The copy happens only when the user field's component id is 164. The cast assumes that
		// field's component is an FcO365Roles.
		Long componentId = userDataField.getComponentId();
		if (componentId.intValue() == 164) {
			FcO365Roles userC = (FcO365Roles) userDataField.getIComponent();
			ArrayList<FcOption> userValue = userC.getFcOptionList();
			logg.log(Level.INFO, " User Value updated over the template value for Member Of Selection ");
			this.setFcOptionList(userValue);
		}
	}
	
	/**
	 * Returns the labels joined with ", " after HTML-escaping each one, so labels X and Y give "X,
	 * Y". An empty list falls back to the default text.
	 */
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {

		if(fcOptionList.size() == 0) {
			return getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
		}

		String commaSeparatedValue = "";

		for (int i = 0; i < fcOptionList.size(); i++) {

			if (i != 0) {
				commaSeparatedValue = commaSeparatedValue + ", ";
			}

			FcOption fcOption = fcOptionList.get(i);

			commaSeparatedValue = commaSeparatedValue + EscapeUtil.escSplCharsAsHTML(fcOption.getLabel());
		}
		return commaSeparatedValue;
	}

	@Override
	public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue) {
		
		try {
			ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
			FcAttributes fcAttribute = fcAttributesList.get(0); // Component having single attribute
			String ldapName = fcAttribute.getAttribLdapName();
			
			// If no values exist under the attribute's LDAP name, nothing is changed and no field
			// is put in the container.
			ArrayList valueList = (ArrayList) valuesList.get(ldapName);
			ArrayList<String> existingList = new ArrayList<>();
			
			if (valueList != null) {
				
				ArrayList<FcOption> adList = new ArrayList<>();
				
				String[] roleIds = new String[valueList.size()];
				String[] val;
				for (int i = 0; i < valueList.size(); i++) {
					String groupDetails = (String) valueList.get(i);
					// Each entry is split at the first colon and only the part before it is kept
					// as the role id, so "id1:Some Name" gives "id1"; an entry without a colon is
					// used whole.
					val = groupDetails.split(":",2);
					roleIds[i] = val[0];
				}
				
				DataObject roleDO = O365Util.getDOForO365RoleDetails(roleIds);
				
				for (int i=0; i < roleIds.length && !roleDO.isEmpty(); i++) {
					Criteria c = new Criteria(Column.getColumn("ADSMWAADO365RoleDetails", "OBJECT_ID"), roleIds[i], QueryConstants.EQUAL);
					Row row = roleDO.getRow("ADSMWAADO365RoleDetails", c);
					
					// Ids with no role details row are dropped and are also left out of
					// existingList, which the merge below relies on.
					if (row != null) {
						String roleName = (String) row.get("ROLE_NAME");
						existingList.add(roleIds[i]);
						FcOption fcOption = new FcOption(roleIds[i], roleName);
						adList.add(fcOption);
					}
				
				}
				
				// A cloned field carries the resolved roles into the container, keyed by field id,
				// so this component's own list is left for the template merge. The cast assumes
				// the clone's component is an FcO365Roles.
				FcLayoutField adField = fcLayoutField.clone();
				((FcO365Roles) adField.getIComponent()).setFcOptionList(adList);
				
				adDataContainer.put(adField.getFieldId(), adField);
				
				// The merged list puts the resolved roles first, followed by template options
				// whose value is not among the resolved ids. For example, resolved [r1] and
				// template [r1, r2] give [r1, r2].
				if (showADValue) {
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
					this.setFcOptionList(AdAndTemplateValuesList);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null argument is ignored and the current list is kept; otherwise the given list object
	 * itself becomes the component's list.
	 */
	public void setFcOptionList(ArrayList<FcOption> userValue) {
		if (userValue != null) {
			this.fcOptionList = userValue;
		}
	}

	public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
		// The help sentence is appended only when canAddHelpTxt is set, joined to the base text
		// with ". ".
		String returnValue = rb.getString("admp.mgmt.fc_layout.component_text.no_value_specified");
		if(canAddHelpTxt) {
			returnValue += ". " + rb.getString("admp.mgmt.fc_layout.component_text.this_will_make_attribute_empty_in_o365");
		}
		return returnValue;
	}
}
