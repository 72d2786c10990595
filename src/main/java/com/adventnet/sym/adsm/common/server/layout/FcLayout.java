/*
 * Holds one layout of a template category and its fields, sorted by display order then field id.
 * The four-argument constructor reads the FcLayout row, then all FcLayoutFields rows of the layout
 * and their FcFields rows in a single IN query, building each FcLayoutField with this layout.
 * init(JSONObject) rebuilds the same state from the JSON that serializeToJSONObject writes, so
 * both must use the same keys. clone copies the field list and the selected applications, so a
 * copy can be edited without touching the original.
 */
package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A layout (a template of a template category): its FcLayout row and its fields in display
 * order. A stored layout is read from FcLayout and FcLayoutFields (the fields' FcFields rows give
 * the component and attribute side); a layout the client sends back is read from the JSON that
 * serializeToJSONObject writes.
 */
public class FcLayout implements Cloneable {

	private static final Logger LOGGER = Logger.getLogger("FcLogger");

	private Long layoutId = null;
	private String layoutName = "";
	private String description = "";
	private Long templateCategoryId = null;
	private Long templateGroupCategoryId = null;
	private String domainName = null;
	private String m365AccountName = "";
	private Integer defaultValue = 0;
	private Long modifiedTime = null;
	/**
	 * A new layout selects Active Directory only; a row whose SELECTED_IAM_APPS is null or blank
	 * keeps this.
	 */
	private JSONArray selectedIamApps = new JSONArray().put(FcLayoutConstants.ACTIVE_DIRECTORY_APPID);
	/**
	 * True when the tenant asked for in additionalObject differs, ignoring case, from the one
	 * stored with the layout; stored "A" and requested "b" give true.
	 */
	private boolean m365AccDiffers = false;
	private boolean m365WFMode = false;
	private AdventNetResourceBundle rb = null;
	private ArrayList<FcLayoutField> fcLayoutFields = new ArrayList<FcLayoutField>();

	public FcLayout() {
	}

	public FcLayout(Long layoutId, AdventNetResourceBundle rb) {
		this(layoutId, rb, null, null);
	}

	public FcLayout(Long layoutId, AdventNetResourceBundle rb, String domainName) {
		this(layoutId, rb, domainName, null);
	}

	/**
	 * additionalObject may carry "m365AccountName" (the tenant the form is opened for; M365
	 * fields of a layout saved for another tenant start empty) and "isM365WFMode".
	 */
	public FcLayout(Long layoutId, AdventNetResourceBundle rb, String domainName, JSONObject additionalObject) {
		this.layoutId = layoutId;
		this.rb = rb;
		this.domainName = domainName;
		try {
			DataObject layoutDO = CommonUtil.getPersistence().get("FcLayout", new Criteria(Column.getColumn("FcLayout", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL));
			// A missing layout returns without error, leaving only the id, bundle and given domain
			// set and no fields.
			if (layoutDO.isEmpty()) {
				LOGGER.log(Level.WARNING, "No layout with id {0}", layoutId);
				return;
			}
			// initLayoutRow overwrites domainName with the row's DOMAIN_NAME, so the caller's
			// domain is applied again after it; a null or empty argument keeps the stored domain.
			initLayoutRow(layoutDO.getFirstRow("FcLayout"));
			if (domainName != null && !domainName.equals("")) {
				this.domainName = domainName;
			}
			if (additionalObject != null) {
				String requestedAccount = additionalObject.optString("m365AccountName", "");
				// An empty requested account keeps the stored account and leaves m365AccDiffers
				// false.
				if (!requestedAccount.equals("")) {
					m365AccDiffers = !requestedAccount.equalsIgnoreCase(m365AccountName);
					m365AccountName = requestedAccount;
				}
				m365WFMode = additionalObject.optBoolean("isM365WFMode", false);
			}
			// Fields are read last, once domain, account and mode are final, because each field is
			// built with a reference to this layout.
			readFields();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Layout " + layoutId + " could not be read", e);
			// Any failure, including one from readFields, is logged and rethrown unchecked, so the
			// caller never receives a partly read layout.
			throw new IllegalStateException("Layout " + layoutId + " could not be read", e);
		}
	}

	private void initLayoutRow(Row row) {
		layoutName = (String) row.get("LAYOUT_NAME");
		description = row.get("DESCRIPTION") == null ? "" : (String) row.get("DESCRIPTION");
		templateCategoryId = (Long) row.get("TEMPLATE_CATEGORY_ID");
		templateGroupCategoryId = (Long) row.get("TEMPLATE_GROUP_CATEGORY_ID");
		domainName = (String) row.get("DOMAIN_NAME");
		m365AccountName = row.get("M365_ACCOUNT_NAME") == null ? "" : (String) row.get("M365_ACCOUNT_NAME");
		// DEFAULT_VALUE may come back as any Number type; null is read as 0.
		defaultValue = row.get("DEFAULT_VALUE") == null ? 0 : ((Number) row.get("DEFAULT_VALUE")).intValue();
		modifiedTime = (Long) row.get("MODIFIED_TIME");
		String apps = (String) row.get("SELECTED_IAM_APPS");
		if (apps != null && !apps.trim().equals("")) {
			selectedIamApps = new JSONArray(apps);
		}
	}

	private void readFields() throws Exception {
		DataObject fieldsDO = CommonUtil.getPersistence().get("FcLayoutFields", new Criteria(Column.getColumn("FcLayoutFields", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL));
		Iterator it = fieldsDO.getRows("FcLayoutFields");
		ArrayList<Long> fieldIds = new ArrayList<Long>();
		ArrayList<Row> layoutFieldRows = new ArrayList<Row>();
		while (it.hasNext()) {
			Row row = (Row) it.next();
			layoutFieldRows.add(row);
			fieldIds.add((Long) row.get("FIELD_ID"));
		}
		// With no field rows the FcFields query is skipped, so no IN query with an empty id list
		// is run.
		if (fieldIds.isEmpty()) {
			return;
		}
		DataObject fcFieldsDO = CommonUtil.getPersistence().get("FcFields", new Criteria(Column.getColumn("FcFields", "FIELD_ID"), fieldIds.toArray(new Long[fieldIds.size()]), QueryConstants.IN));
		for (Row layoutFieldRow : layoutFieldRows) {
			// Each layout field row finds its FcFields row within the one result already read,
			// rather than with a query per field.
			Row fieldRow = fcFieldsDO.getRow("FcFields", new Criteria(Column.getColumn("FcFields", "FIELD_ID"), layoutFieldRow.get("FIELD_ID"), QueryConstants.EQUAL));
			fcLayoutFields.add(new FcLayoutField(layoutFieldRow, fieldRow, this));
		}
		Collections.sort(fcLayoutFields, new Comparator<FcLayoutField>() {
			@Override
			public int compare(FcLayoutField f1, FcLayoutField f2) {
				// Ties in display order fall back to field id, so the order does not depend on row
				// order; orders 2, 1, 1 with ids 7, 9, 5 give ids 5, 9, 7.
				int c = f1.getDisplayOrder().compareTo(f2.getDisplayOrder());
				return c != 0 ? c : f1.getFieldId().compareTo(f2.getFieldId());
			}
		});
	}

	/**
	 * Reads the layout as serializeToJSONObject writes it, fields included.
	 */
	public void init(JSONObject layoutJson) {
		// org.json drops a key put with a null value, so a null id written by
		// serializeToJSONObject is absent here and read back as null.
		layoutId = layoutJson.has("layoutId") ? layoutJson.getLong("layoutId") : null;
		layoutName = layoutJson.optString("layoutName", "");
		description = layoutJson.optString("description", "");
		templateCategoryId = layoutJson.has("templateCategoryId") ? layoutJson.getLong("templateCategoryId") : null;
		templateGroupCategoryId = layoutJson.has("templateGroupCategoryId") ? layoutJson.getLong("templateGroupCategoryId") : null;
		domainName = layoutJson.optString("domainName", null);
		m365AccountName = layoutJson.optString("m365AccountName", "");
		defaultValue = layoutJson.optInt("defaultValue", 0);
		modifiedTime = layoutJson.has("modifiedTime") ? layoutJson.getLong("modifiedTime") : null;
		// An absent key keeps the current selection, which on a new object is Active Directory
		// only.
		if (layoutJson.has("selectedIamApps")) {
			selectedIamApps = layoutJson.getJSONArray("selectedIamApps");
		}
		// m365AccDiffers and the resource bundle are not in the JSON, so they keep their current
		// values, false and null on a new object.
		m365WFMode = layoutJson.optBoolean("isM365WFMode", false);
		// Fields are replaced, not merged, and kept in the JSON's order without sorting.
		fcLayoutFields = new ArrayList<FcLayoutField>();
		JSONArray fields = layoutJson.optJSONArray("fields");
		if (fields != null) {
			for (int i = 0; i < fields.length(); i++) {
				FcLayoutField field = new FcLayoutField();
				field.init(fields.getJSONObject(i), this);
				fcLayoutFields.add(field);
			}
		}
	}

	/**
	 * The form JSON sent to the client: the layout's details and each field with its component's
	 * values.
	 */
	public JSONObject serializeToJSONObject() {
		JSONObject layoutJson = new JSONObject();
		layoutJson.put("layoutId", layoutId);
		layoutJson.put("layoutName", layoutName);
		// The display name is looked up in the bundle only when one was given; otherwise the raw
		// layout name is sent.
		layoutJson.put("displayName", rb != null && layoutName != null ? rb.getString(layoutName) : layoutName);
		layoutJson.put("description", description);
		layoutJson.put("templateCategoryId", templateCategoryId);
		layoutJson.put("templateGroupCategoryId", templateGroupCategoryId);
		layoutJson.put("domainName", domainName);
		layoutJson.put("m365AccountName", m365AccountName);
		layoutJson.put("defaultValue", defaultValue);
		layoutJson.put("modifiedTime", modifiedTime);
		layoutJson.put("selectedIamApps", selectedIamApps);
		layoutJson.put("isM365WFMode", m365WFMode);
		JSONArray fields = new JSONArray();
		for (FcLayoutField field : fcLayoutFields) {
			fields.put(field.serializeToJSONObject());
		}
		layoutJson.put("fields", fields);
		return layoutJson;
	}

	/**
	 * A copy with copies of the fields.
	 */
	@Override
	public FcLayout clone() {
		FcLayout copy;
		try {
			copy = (FcLayout) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
		// The array is rebuilt from its text so the copy's selection can change independently; the
		// resource bundle is still shared.
		copy.selectedIamApps = new JSONArray(selectedIamApps.toString());
		copy.fcLayoutFields = new ArrayList<FcLayoutField>();
		for (FcLayoutField field : fcLayoutFields) {
			copy.fcLayoutFields.add(field.clone());
		}
		return copy;
	}

	public Long getLayoutId() {
		return layoutId;
	}

	public String getLayoutName() {
		return layoutName;
	}

	public Long getTemplateCategoryId() {
		return templateCategoryId;
	}

	public String getDomainName() {
		return domainName;
	}

	public String getM365AccountName() {
		return m365AccountName;
	}

	public Long getModifiedTime() {
		return modifiedTime;
	}

	public JSONArray getSelectedIamAppsJsonArray() {
		return selectedIamApps;
	}

	public boolean isM365AccDiffers() {
		return m365AccDiffers;
	}

	public boolean isM365WFMode() {
		return m365WFMode;
	}

	public AdventNetResourceBundle getRb() {
		return rb;
	}

	/**
	 * This is the live list, so changes through it change the layout itself.
	 */
	public ArrayList<FcLayoutField> getFcLayoutFields() {
		return fcLayoutFields;
	}
}
