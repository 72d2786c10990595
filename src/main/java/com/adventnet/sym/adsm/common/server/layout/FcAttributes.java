package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.persistence.Row;

/**
 * One directory attribute behind a form field: its ADSMAttributeDetails row (id, LDAP name,
 * report column, display key, bulk staging table and the action ids that authorize it) and the
 * value a component sets for it on its way to the directory. A null value means "leave the
 * attribute as it is".
 */
public class FcAttributes implements Cloneable {

	private Integer attribId = null;
	private String attribLdapName = "";
	private String attribColumnName = "";
	private String attribDisplayName = "";
	private String bulkLayoutTableName = "";
	private Long actionId = null;
	private Long modifyId = null;
	private Object attribValue = null;

	public FcAttributes() {
	}

	/**
	 * Reads an ADSMAttributeDetails row; columns that are absent or null keep their defaults.
	 */
	public void init(Row row) {
		if (row == null) {
			return;
		}
		Object value = row.get("ATTRIB_ID");
		if (value != null) {
			attribId = ((Number) value).intValue();
		}
		attribLdapName = text(row.get("ATTRIB_LDAP_NAME"), attribLdapName);
		attribColumnName = text(row.get("ATTRIB_COLUMN_NAME"), attribColumnName);
		attribDisplayName = text(row.get("ATTRIB_DISP_NAME"), attribDisplayName);
		bulkLayoutTableName = text(row.get("BULK_LAYOUT_TABLE_NAME"), bulkLayoutTableName);
		value = row.get("ACTION_ID");
		if (value != null) {
			actionId = ((Number) value).longValue();
		}
		value = row.get("MODIFY_ID");
		if (value != null) {
			modifyId = ((Number) value).longValue();
		}
	}

	private static String text(Object value, String defaultValue) {
		return value == null ? defaultValue : value.toString();
	}

	public Integer getAttribId() {
		return attribId;
	}

	public String getAttribLdapName() {
		return attribLdapName;
	}

	public void setAttribLdapName(String attribLdapName) {
		this.attribLdapName = attribLdapName;
	}

	public String getAttribColumnName() {
		return attribColumnName;
	}

	public String getAttribDisplayName() {
		return attribDisplayName;
	}

	public String getBulkLayoutTableName() {
		return bulkLayoutTableName;
	}

	public void setBulkLayoutTableName(String bulkLayoutTableName) {
		this.bulkLayoutTableName = bulkLayoutTableName;
	}

	public Long getActionId() {
		return actionId;
	}

	public Long getModifyId() {
		return modifyId;
	}

	public Object getAttribValue() {
		return attribValue;
	}

	/**
	 * Components set a String, a number, a Boolean, a list of values, a JSON object or array,
	 * a map or Properties, or null to leave the attribute unchanged.
	 */
	public void setAttributeValue(Object attribValue) {
		this.attribValue = attribValue;
	}

	@Override
	public FcAttributes clone() {
		try {
			return (FcAttributes) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
