/*
 * A boolean check box filled from submitted JSON, the stored layout row, a template or a CSV
 * column, and written to its one attribute as "TRUE" or "FALSE". Unchecked counts as empty, so a
 * required check box must be ticked to pass.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;

import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;

import org.json.JSONObject;

/**
 * A check box whose attribute is TRUE when checked.
 */
public class FcSingleCheckBox extends Component {

	private boolean checked = false;

	@Override
	public void init(DataObject dataObject, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
		super.init(fcLayoutField);
		// Submitted JSON wins; the stored row is read only when a data object and a layout table
		// name are both known.
		if (fcComponentJsonObject.length() > 0) {
			init(fcComponentJsonObject);
		} else if (dataObject != null && !layoutDatatableName.equals("")) {
			try {
				Row row = dataObject.getRow(layoutDatatableName, new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), QueryConstants.EQUAL));
				// A missing row or a null IS_CHECKED column reads as unchecked instead of failing
				// on unboxing.
				checked = row != null && Boolean.TRUE.equals(row.get("IS_CHECKED"));
			} catch (Exception e) {
				logg.log(java.util.logging.Level.INFO, "Check box of field " + fcLayoutField.getFieldId() + " not read", e);
			}
		}
	}

	@Override
	public void init(JSONObject fcComponentJsonObject) {
		// An absent isChecked key unchecks the box rather than keeping its state.
		checked = fcComponentJsonObject.optBoolean("isChecked", false);
	}

	@Override
	public JSONObject serializeToJSONObject() {
		return new JSONObject().put("isChecked", checked);
	}

	@Override
	public void applyTemplate(FcLayoutField userDataField) {
		if (userDataField.getIComponent() instanceof FcSingleCheckBox) {
			// The box is copied only from a template field that is also a single check box.
			checked = ((FcSingleCheckBox) userDataField.getIComponent()).isChecked();
		}
	}

	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
		FcAttributes attribute = fcLayoutField.getFcAttributeList().get(0);
		// Unchecked writes "FALSE" only on modification; on creation, null leaves the attribute
		// unset.
		attribute.setAttributeValue(checked ? "TRUE" : (isModification ? "FALSE" : null));
	}

	@Override
	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop) throws Exception {
		String ldapName = fcLayoutField.getFcAttributeList().get(0).getAttribLdapName();
		for (int i = 0; i < headerVector.size(); i++) {
			if (ldapName.equalsIgnoreCase(headerVector.get(i).toString())) {
				String value = valueVector.get(i).toString().trim();
				// "true" or "yes" in any case, or "1", check the box. Any other text, "" included,
				// unchecks it and still returns true; for example "Y" gives unchecked.
				checked = value.equalsIgnoreCase("true") || value.equals("1") || value.equalsIgnoreCase("yes");
				filledheaders.add(headerVector.get(i).toString());
				return true;
			}
		}
		// Returns false only when no header matches, leaving the state unchanged.
		return false;
	}

	@Override
	public boolean hasEmptyValue() {
		return !checked;
	}

	@Override
	public Object getValueForValidation() {
		// Validation sees "true" or "false".
		return String.valueOf(checked);
	}

	public boolean isChecked() {
		return checked;
	}
}
