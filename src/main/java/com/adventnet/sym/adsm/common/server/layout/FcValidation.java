package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcSingleLine;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

/**
 * The required fields of a form: FcFields rows marked IS_MANDATORY, of Active Directory (no
 * IAMAPP_ID) or of one of the IAM applications the object is created in.
 */
public class FcValidation {

	private static final Logger LOGGER = Logger.getLogger("FcLogger");

	/**
	 * The required field ids for the selected IAM applications (ids as in FcLayoutConstants).
	 */
	public static ArrayList<Long> getConsolidatedMandatoryList(JSONArray selectedIamApps, FcIamApps fcIamApps) {
		ArrayList<Integer> apps = new ArrayList<Integer>();
		if (selectedIamApps != null) {
			for (int i = 0; i < selectedIamApps.length(); i++) {
				apps.add(selectedIamApps.getInt(i));
			}
		}
		if (apps.isEmpty()) {
			apps.add(FcLayoutConstants.ACTIVE_DIRECTORY_APPID);
		}
		ArrayList<Long> mandatory = new ArrayList<Long>();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("FcFields", new Criteria(Column.getColumn("FcFields", "IS_MANDATORY"), Boolean.TRUE, QueryConstants.EQUAL));
			Iterator it = dataObject.getRows("FcFields");
			while (it.hasNext()) {
				Row row = (Row) it.next();
				Object appId = row.get("IAMAPP_ID");
				Integer app = appId == null ? FcLayoutConstants.ACTIVE_DIRECTORY_APPID : Integer.valueOf(((Number) appId).intValue());
				if (apps.contains(app)) {
					mandatory.add((Long) row.get("FIELD_ID"));
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Required fields not read", e);
		}
		return mandatory;
	}

	/**
	 * "" when every required field the form holds has a value, else the message naming the
	 * empty ones.
	 */
	public static String getValidationStatusMsg(Long templateCategoryId, FcFormDataContainer container, AdventNetResourceBundle rb, ArrayList<Long> mandatoryList, FcIamApps fcIamApps) {
		StringBuilder emptyFields = new StringBuilder();
		for (Long fieldId : mandatoryList) {
			FcLayoutField field = container.get(fieldId);
			// a blank single-line value given on purpose (a CSV's empty cell) still leaves a required field empty
			if (field == null || field.getIComponent() == null || !(field.getIComponent().hasEmptyValue() || field.getIComponent() instanceof FcSingleLine && "".equals(field.getIComponent().getValueForValidation()))) {
				continue;
			}
			String name = field.getFieldName();
			if (rb != null && name != null && !name.equals("")) {
				name = rb.getString(name);
			}
			emptyFields.append(emptyFields.length() > 0 ? ", " : "").append(name);
		}
		if (emptyFields.length() == 0) {
			return "";
		}
		String pattern = rb != null ? rb.getString("admp.mgmt.fc_layout.validation.mandatory_field_empty") : "{0}";
		return MessageFormat.format(pattern, emptyFields.toString());
	}

	/**
	 * Checks a pre-Windows 2000 logon name: none of the characters " [ ] : ; | = + * ? < > / \ ,
	 * and not made of dots and spaces only. Returns "" when valid, else the message for the field.
	 */
	public static String doSamAccountNameValidation(String fieldName, String value, AdventNetResourceBundle rb) {
		if (value == null || value.replace(".", "").trim().isEmpty() || value.matches(".*[\"\\[\\]:;|=+*?<>/\\\\,].*")) {
			return MessageFormat.format(rb.getString("admp.mgmt.fc_layout.validation.invalid_sam_account_name"), fieldName);
		}
		return "";
	}
}
