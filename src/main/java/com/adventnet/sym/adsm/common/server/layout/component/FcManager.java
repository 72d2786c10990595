/*
 * Holds a manager as a DN plus a display name, filled from any source a form field has: submitted
 * JSON, the stored layout row, a template, the object's current directory values, a CSV row or the
 * bulk layout table. It writes back to the layout row, the bulk table and the single manager
 * attribute. Only the DN decides emptiness. userName stays null when no name is known, and on
 * modification that null decides whether an empty DN clears the attribute or leaves it out.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;

import org.json.JSONObject;

/**
 * The manager of an object: the manager's DN (the value of the manager attribute) and name.
 */
public class FcManager extends Component {

	/**
	 * dn defaults to "" but userName to null; setAttributesToAD tells the two apart.
	 */
	private String dn = "";
	private String userName = null;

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
				if (row != null) {
					// A null DN column becomes "" so hasEmptyValue keeps working, while USER_NAME
					// may stay null.
					dn = row.get("DN") == null ? "" : (String) row.get("DN");
					userName = (String) row.get("USER_NAME");
				}
			} catch (Exception e) {
				logg.log(java.util.logging.Level.INFO, "Manager of field " + fcLayoutField.getFieldId() + " not read", e);
			}
		}
	}

	@Override
	public void init(JSONObject fcComponentJsonObject) {
		dn = fcComponentJsonObject.optString("dn", "");
		// An absent userName stays null, so serializeToJSONObject leaves the key out again.
		userName = fcComponentJsonObject.has("userName") ? fcComponentJsonObject.getString("userName") : null;
	}

	@Override
	public JSONObject serializeToJSONObject() {
		JSONObject json = new JSONObject().put("dn", dn);
		if (userName != null) {
			json.put("userName", userName);
		}
		return json;
	}

	@Override
	public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException {
		// Each call adds a new row for this field to dataObj, linked by LAYOUT_FIELD_ID; the row
		// is only staged here.
		Row row = new Row(layoutDatatableName);
		row.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
		row.set("DN", dn);
		row.set("USER_NAME", userName);
		dataObj.addRow(row);
	}

	@Override
	public void applyTemplate(FcLayoutField userDataField) {
		// Values are copied only when the template field holds a manager; otherwise the current
		// ones remain.
		if (userDataField.getIComponent() instanceof FcManager) {
			FcManager user = (FcManager) userDataField.getIComponent();
			dn = user.dn;
			userName = user.userName;
		}
	}

	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
		FcAttributes attribute = fcLayoutField.getFcAttributeList().get(0);
		// With an empty DN, a modification with a known name writes "" to clear the attribute;
		// every other empty case passes null. A set DN is written as is.
		attribute.setAttributeValue(hasEmptyValue() ? (isModification && userName != null ? "" : null) : dn);
	}

	@Override
	public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue) {
		// A directory value may arrive as a list; only its first entry is taken, and an empty list
		// counts as no value.
		Object value = valuesList.get(fcLayoutField.getFcAttributeList().get(0).getAttribLdapName());
		if (value instanceof ArrayList) {
			value = ((ArrayList) value).isEmpty() ? null : ((ArrayList) value).get(0);
		}
		if (value == null) {
			return;
		}
		// The directory value goes into a clone stored in adDataContainer. The form's own value
		// changes only when showADValue is set and the form has no DN yet.
		FcLayoutField adField = fcLayoutField.clone();
		FcManager adManager = (FcManager) adField.getIComponent();
		adManager.dn = value.toString();
		adManager.userName = FcLayoutUtil.getNameFromDN(adManager.dn);
		adDataContainer.put(adField.getFieldId(), adField);
		if (showADValue && hasEmptyValue()) {
			dn = adManager.dn;
			userName = adManager.userName;
		}
	}

	/**
	 * The CSV value names the manager by DN or by sAMAccountName (looked up in the domain).
	 */
	@Override
	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop) throws Exception {
		String ldapName = fcLayoutField.getFcAttributeList().get(0).getAttribLdapName();
		// The header is matched to the attribute's LDAP name ignoring case, and only the first
		// matching column is used.
		for (int i = 0; i < headerVector.size(); i++) {
			if (!ldapName.equalsIgnoreCase(headerVector.get(i).toString())) {
				continue;
			}
			String value = valueVector.get(i).toString().trim();
			// The header is recorded as filled even when its value is empty or names no known
			// user.
			filledheaders.add(headerVector.get(i).toString());
			if (value.equals("")) {
				return false;
			}
			// Text containing "=" is taken as a DN and its name derived from it. Any other text is
			// looked up as an sAMAccountName.
			if (value.contains("=")) {
				dn = value;
				userName = FcLayoutUtil.getNameFromDN(value);
			} else {
				Criteria criteria = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "SAM_ACCOUNT_NAME"), value, QueryConstants.EQUAL, false);
				if (prop != null && prop.get("domainName") != null) {
					// The lookup is narrowed to prop's domainName when one is given, so the same
					// account name in another domain is not picked.
					criteria = criteria.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"), prop.get("domainName"), QueryConstants.EQUAL));
				}
				DataObject dataObject = CommonUtil.getPersistence().get("ADSMUserGeneralDetails", criteria);
				if (dataObject.isEmpty()) {
					return false;
				}
				// The first matching user's DN is used, and the account name as typed becomes the
				// display name.
				dn = (String) dataObject.getFirstRow("ADSMUserGeneralDetails").get("DISTINGUISHED_NAME");
				userName = value;
			}
			return true;
		}
		return false;
	}

	@Override
	public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException {
		FcAttributes attribute = fcLayoutField.getFcAttributeList().get(0);
		String tableName = attribute.getBulkLayoutTableName();
		// Nothing is staged for an empty DN or when the attribute has no bulk table.
		if (hasEmptyValue() || tableName == null || tableName.equals("")) {
			return;
		}
		// An existing row for this object index is updated; a new row is added only when none is
		// found.
		Row row = FcLayoutUtil.getObjectIndexRow(dataObj, tableName, objectIndexId, objectIndexType);
		if (row == null) {
			row = new Row(tableName);
			row.set("OBJECT_INDEX_ID", objectIndexId);
			row.set("OBJECT_INDEX_TYPE", objectIndexType);
			dataObj.addRow(row);
		}
		row.set(attribute.getAttribColumnName(), dn);
		dataObj.updateRow(row);
	}

	@Override
	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException {
		FcAttributes attribute = fcLayoutField.getFcAttributeList().get(0);
		String tableName = attribute.getBulkLayoutTableName();
		if (tableName == null || tableName.equals("") || !dataObj.containsTable(tableName)) {
			return false;
		}
		// Only the first row of the bulk table is read. A null or "" column leaves the component
		// unchanged and returns false.
		Object value = dataObj.getFirstRow(tableName).get(attribute.getAttribColumnName());
		if (value == null || value.toString().equals("")) {
			return false;
		}
		dn = value.toString();
		userName = FcLayoutUtil.getNameFromDN(dn);
		return true;
	}

	@Override
	public boolean hasEmptyValue() {
		return dn == null || dn.equals("");
	}

	@Override
	public Object getValueForValidation() {
		return dn;
	}

	public String getDn() {
		return dn;
	}

	public String getUserName() {
		return userName;
	}
}
