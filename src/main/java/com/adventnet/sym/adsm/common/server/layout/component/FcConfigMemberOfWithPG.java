/*
 * Extends the member-of-with-primary-group component with one flag, isRemoveExistingGroup, which
 * follows the field through each of its forms. The flag is read from submitted JSON or from the
 * field's stored layout row, and written back by serializeToJSONObject. addRowForModification
 * copies it onto every staged option row, and clearExistingADData reports it to callers. When the
 * submitted JSON is non-empty, it takes precedence over the stored row.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The member-of-with-primary-group field of modification templates: besides the groups to add,
 * whether the object's existing groups are removed first.
 */
public class FcConfigMemberOfWithPG extends FcMemberOfWithPG {

	/**
	 * Defaults to false, so a field with neither JSON nor a stored row keeps the object's existing
	 * groups.
	 */
	private boolean isRemoveExistingGroup = false;

	@Override
	public void init(DataObject dataObject, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
		super.init(dataObject, fcLayoutField, fcComponentJsonObject);
		// Non-empty JSON means the form was submitted, so an absent key reads as false here rather
		// than keeping an earlier value.
		if (fcComponentJsonObject.length() > 0) {
			isRemoveExistingGroup = fcComponentJsonObject.optBoolean("isRemoveExistingGroup", false);
		} else if (dataObject != null) {
			try {
				Row row = dataObject.getRow(layoutDatatableName, new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), QueryConstants.EQUAL));
				// Boolean.TRUE.equals makes a missing row or a null column read as false instead
				// of failing on unboxing.
				isRemoveExistingGroup = row != null && Boolean.TRUE.equals(row.get("IS_REMOVE_EXISTING_GROUP"));
			} catch (Exception e) {
				// A failed lookup is only logged, and the flag stays false.
				logg.log(java.util.logging.Level.INFO, "Remove-existing flag of field " + fcLayoutField.getFieldId() + " not read", e);
			}
		}
	}

	@Override
	public void init(JSONObject fcComponentJsonObject) {
		super.init(fcComponentJsonObject);
		// Unlike the three-argument init, a missing key keeps the current value, so passing {}
		// leaves the flag as it was.
		isRemoveExistingGroup = fcComponentJsonObject.optBoolean("isRemoveExistingGroup", isRemoveExistingGroup);
	}

	@Override
	public JSONObject serializeToJSONObject() {
		JSONObject json = super.serializeToJSONObject();
		json.put("isRemoveExistingGroup", isRemoveExistingGroup);
		return json;
	}

	/**
	 * Stages the layout rows of the groups (one per option) in tableName, with the
	 * remove-existing flag.
	 */
	public static void addRowForModification(Row fcFieldRow, DataObject dataObj, ArrayList<FcOption> fcOptionList, boolean isRemoveExistingGroup, JSONObject groupTypeObj, JSONObject guidObj, String tableName) throws DataAccessException {
		// Each option becomes its own row, and every row carries the same flag; an empty list
		// stages nothing. GROUPTYPE and OBJECT_GUID are looked up in the two JSON maps by the
		// option's value and fall back to 0 and "" when absent.
		for (FcOption option : fcOptionList) {
			Row row = new Row(tableName);
			row.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
			row.set("VALUE", option.getValue());
			row.set("LABEL", option.getLabel());
			row.set("IS_SELECTED", option.getIsSelected());
			row.set("GROUPTYPE", groupTypeObj.optInt(option.getValue(), 0));
			row.set("OBJECT_GUID", guidObj.optString(option.getValue(), ""));
			row.set("IS_REMOVE_EXISTING_GROUP", isRemoveExistingGroup);
			dataObj.addRow(row);
		}
	}

	public boolean getIsRemoveExistingGroup() {
		return isRemoveExistingGroup;
	}

	public void setIsRemoveExistingGroup(boolean isRemoveExistingGroup) {
		this.isRemoveExistingGroup = isRemoveExistingGroup;
	}

	/**
	 * Mirrors the flag, which callers read as whether the object's existing groups are cleared
	 * before the new ones are added.
	 */
	@Override
	public boolean clearExistingADData() {
		return isRemoveExistingGroup;
	}
}
