/*
 * Holds a group's members as the options of a multiple selection, plus two membership modes and
 * the dynamic query data. Values come from submitted JSON when it is non-empty. Otherwise the
 * two-argument init fetches this field's layout rows from persistence and hands them to the
 * three-argument init, which reads the modes. serializeToJSONObject writes the modes and data next
 * to the options. getDnWithTTLProps turns one option into the properties the directory update
 * takes.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.Properties;

import org.json.JSONObject;

/**
 * The members of a group: the selected member DNs (options), whether they are set directly
 * (directMembership) and whether members come from a dynamic query (dynamicMembership, the query
 * in dynamicMembershipData). Each mode is 0 (off), 1 (allowed) or 2 (chosen). A member option may
 * carry a time to live ("ttl", seconds) in its extra properties.
 */
public class FcGroupMember extends FcMultipleSelection {

	/**
	 * These defaults (direct allowed, dynamic off, no query) remain when neither JSON nor a stored
	 * row supplies values.
	 */
	int directMembership = 1;
	int dynamicMembership = 0;
	JSONObject dynamicMembershipData = new JSONObject();
	boolean userModifiedInUI = false;

	@Override
	public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
		// With submitted JSON, the component is built from the JSON alone and the database is not
		// queried.
		if (fcComponentJsonObject.length() > 0) {
			super.init(fcLayoutField, fcComponentJsonObject);
			init(fcComponentJsonObject);
			return;
		}
		super.init(fcLayoutField, fcComponentJsonObject);
		try {
			// Only this field's layout rows are fetched, by LAYOUT_FIELD_ID; a failure is logged
			// and the defaults stay.
			DataObject dataObject = CommonUtil.getPersistence().get(layoutDatatableName, new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), QueryConstants.EQUAL));
			init(dataObject, fcLayoutField, fcComponentJsonObject);
		} catch (Exception e) {
			logg.log(java.util.logging.Level.INFO, "Group members of field " + fcLayoutField.getFieldId() + " not read", e);
		}
	}

	@Override
	public void init(DataObject dataObject, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
		super.init(dataObject, fcLayoutField, fcComponentJsonObject);
		// Skipped when the JSON has already filled the modes or there is no data to read.
		if (fcComponentJsonObject.length() > 0 || dataObject == null) {
			return;
		}
		try {
			Row row = dataObject.getRow(layoutDatatableName, new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), QueryConstants.EQUAL));
			if (row != null) {
				// Null columns fall back to the same defaults as the fields.
				directMembership = row.get("DIRECT") == null ? 1 : ((Number) row.get("DIRECT")).intValue();
				dynamicMembership = row.get("DYNAMIC") == null ? 0 : ((Number) row.get("DYNAMIC")).intValue();
				String data = (String) row.get("DYNAMIC_MEMBERSHIP_DATA");
				// The query data is stored as JSON text, and null or "" gives an empty object.
				dynamicMembershipData = data == null || data.equals("") ? new JSONObject() : new JSONObject(data);
			}
		} catch (Exception e) {
			logg.log(java.util.logging.Level.INFO, "Membership modes of field " + fcLayoutField.getFieldId() + " not read", e);
		}
	}

	@Override
	public void init(JSONObject fcComponentJsonObject) {
		super.init(fcComponentJsonObject);
		// Missing mode keys keep the current modes, but a missing or non-object
		// dynamicMembershipData resets the data to an empty object.
		directMembership = fcComponentJsonObject.optInt("directMembership", directMembership);
		dynamicMembership = fcComponentJsonObject.optInt("dynamicMembership", dynamicMembership);
		JSONObject data = fcComponentJsonObject.optJSONObject("dynamicMembershipData");
		dynamicMembershipData = data == null ? new JSONObject() : data;
	}

	@Override
	public JSONObject serializeToJSONObject() {
		JSONObject json = super.serializeToJSONObject();
		json.put("directMembership", directMembership);
		json.put("dynamicMembership", dynamicMembership);
		json.put("dynamicMembershipData", dynamicMembershipData);
		return json;
	}

	public JSONObject getDynamicMembershipData() {
		return dynamicMembershipData;
	}

	/**
	 * The member as the directory update takes it: "DN", and "TTL" when the option has one.
	 */
	public Properties getDnWithTTLProps(FcOption option) {
		Properties props = new Properties();
		props.put("DN", option.getValue());
		JSONObject extra = option.getExtraProperties();
		// The TTL is added only when the option's extra properties have "ttl", and it is taken as
		// text, so a ttl of 3600 gives TTL "3600".
		if (extra != null && extra.has("ttl")) {
			props.put("TTL", extra.get("ttl").toString());
		}
		return props;
	}
}
