/*
 * Holds one date field as epoch milliseconds, filled either from submitted JSON or from the
 * field's stored layout row. The date is passed on as text to the client JSON, to the single
 * directory attribute and to validation. A null date is the empty state in every one of these
 * paths.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;

import org.json.JSONObject;

/**
 * A date field: the date as milliseconds since the epoch (null when none is chosen).
 */
public class FcDatePicker extends Component {

	private Long dateValue = null;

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
				if (row != null && row.get("VALUE") != null) {
					// The column is read as Number, so any numeric column type yields the long.
					dateValue = ((Number) row.get("VALUE")).longValue();
				}
			} catch (Exception e) {
				logg.log(java.util.logging.Level.INFO, "Date of field " + fcLayoutField.getFieldId() + " not read", e);
			}
		}
	}

	@Override
	public void init(JSONObject fcComponentJsonObject) {
		// An absent key, JSON null or "" all give null; any other text is parsed, so
		// "1700000000000" gives that long, while non-numeric text throws NumberFormatException.
		dateValue = fcComponentJsonObject.has("value") && !fcComponentJsonObject.isNull("value") && !fcComponentJsonObject.get("value").toString().equals("") ? Long.valueOf(fcComponentJsonObject.get("value").toString()) : null;
	}

	@Override
	public JSONObject serializeToJSONObject() {
		return new JSONObject().put("value", dateValue == null ? "" : dateValue.toString());
	}

	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
		FcAttributes attribute = fcLayoutField.getFcAttributeList().get(0);
		// With no date, a modification writes "" so the attribute is cleared, while creation
		// passes null so nothing is set.
		attribute.setAttributeValue(dateValue == null ? (isModification ? "" : null) : dateValue.toString());
	}

	@Override
	public boolean hasEmptyValue() {
		return dateValue == null;
	}

	@Override
	public Object getValueForValidation() {
		// An empty date validates as "", so required-field checks see no value.
		return dateValue == null ? "" : dateValue.toString();
	}

	public Long getDateValueAsLong() {
		return dateValue;
	}
}
