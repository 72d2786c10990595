/*
 * Static, read-only lookups over the persistence layer for template categories, fields,
 * components, layouts and bulk staging rows. Most single-row reads go through get and getFirstRow,
 * which return null when nothing matches or the query fails; callers turn that into empty strings,
 * zero, empty collections or null. No state is shared between calls beyond the logger. For bulk
 * runs, getUserObjectDetails first lists a creation id's staged object ids with getObjectIndexIds
 * and then feeds them to getObjectIndexDetails.
 */
package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads of the layout tables (FcLayout, FcLayoutFields, FcFields, FcComponents,
 * FcTemplateCategory) and of the bulk staging tables (FcBulkObjectCreationDetails,
 * FcBulkObjectIndexDetails and the category's value tables).
 */
public class FcLayoutViewHandler {

	private static final Logger LOGGER = Logger.getLogger("FcLogger");

	/**
	 * Equality query on a single column; exceptions are passed to the caller, and getFirstRow is
	 * the one that catches them.
	 */
	private static DataObject get(String tableName, String column, Object value) throws Exception {
		return CommonUtil.getPersistence().get(tableName, new Criteria(Column.getColumn(tableName, column), value, QueryConstants.EQUAL));
	}

	private static Row getFirstRow(String tableName, String column, Object value) {
		try {
			DataObject dataObject = get(tableName, column, value);
			// When several rows match, only the first is used; no match and a failed read both
			// give null, so callers can't tell the two apart.
			return dataObject.isEmpty() ? null : dataObject.getFirstRow(tableName);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, tableName + " row " + value + " not read", e);
			return null;
		}
	}

	public static Row getTemplateCategoryRow(Long templateCategoryId) {
		return getFirstRow("FcTemplateCategory", "TEMPLATE_CATEGORY_ID", templateCategoryId);
	}

	public static Row getFieldRow(Long fieldId) {
		return getFirstRow("FcFields", "FIELD_ID", fieldId);
	}

	/**
	 * The action ids of the category: "ACTION_ID" (the single-object action) and
	 * "BULK_MGMT_ACTION_ID", where set.
	 */
	public static Properties getTemplateActionDetails(Long templateCategoryId) {
		// Properties is a Hashtable and rejects null values, which is why each column is checked
		// before it is put.
		Properties details = new Properties();
		Row row = getTemplateCategoryRow(templateCategoryId);
		if (row != null) {
			if (row.get("ACTION_ID") != null) {
				details.put("ACTION_ID", row.get("ACTION_ID"));
			}
			if (row.get("BULK_MGMT_ACTION_ID") != null) {
				details.put("BULK_MGMT_ACTION_ID", row.get("BULK_MGMT_ACTION_ID"));
			}
		}
		return details;
	}

	/**
	 * The FcComponents row of a component: "DATA_PROVIDER_CLASS" (the component class) and
	 * "LAYOUTDATA_TABLE_NAME".
	 */
	public static JSONObject getComponentDetails(Long componentId) {
		JSONObject details = new JSONObject();
		Row row = getFirstRow("FcComponents", "COMPONENT_ID", componentId);
		// With no component row the object comes back with no keys at all; with a row, absent
		// columns become "".
		if (row != null) {
			details.put("DATA_PROVIDER_CLASS", row.get("DATA_PROVIDER_CLASS") == null ? "" : row.get("DATA_PROVIDER_CLASS"));
			details.put("LAYOUTDATA_TABLE_NAME", row.get("LAYOUTDATA_TABLE_NAME") == null ? "" : row.get("LAYOUTDATA_TABLE_NAME"));
		}
		return details;
	}

	/**
	 * A field as the rule and filter pages show it (JSON text): "fieldId", "attribDisplayText",
	 * "defaultComponentId", "isDomainSpecificField", "domainSpecificDataProviderClassName".
	 */
	public static String getFieldDetails(Long fieldId) {
		JSONObject details = new JSONObject();
		details.put("fieldId", fieldId);
		Row fieldRow = getFieldRow(fieldId);
		// A missing field row or name gives "", and a missing default component gives 1L.
		details.put("attribDisplayText", fieldRow == null || fieldRow.get("FIELD_NAME") == null ? "" : fieldRow.get("FIELD_NAME"));
		details.put("defaultComponentId", fieldRow == null || fieldRow.get("DEFAULT_COMPONENT_ID") == null ? 1L : fieldRow.get("DEFAULT_COMPONENT_ID"));
		Row mapping = getFirstRow("AdsmAttribToComponentMapping", "ATTRIB_ID", fieldId);
		// Boolean.TRUE.equals treats a null or non-Boolean column value as false, as it does when
		// there is no mapping row.
		boolean isDomainSpecific = mapping != null && Boolean.TRUE.equals(mapping.get("IS_DOMAIN_SPECIFIC_FIELD"));
		details.put("isDomainSpecificField", isDomainSpecific);
		details.put("domainSpecificDataProviderClassName", mapping == null || mapping.get("DOMAIN_SPECIFIC_DP_CLASS") == null ? "" : mapping.get("DOMAIN_SPECIFIC_DP_CLASS"));
		return details.toString();
	}

	/**
	 * The custom attribute id a custom field stands for (FcFields.CUSTOM_ID), or 0.
	 */
	public static Long getCustomIdForFieldId(Long fieldId) {
		Row fieldRow = getFieldRow(fieldId);
		// 0L stands for "no field row or no custom id"; a stored value is cast to Long.
		return fieldRow == null || fieldRow.get("CUSTOM_ID") == null ? 0L : (Long) fieldRow.get("CUSTOM_ID");
	}

	/**
	 * The LDAP names of the fields' attributes.
	 */
	public static ArrayList<String> getLDAPNames(ArrayList<Long> fieldIds) {
		ArrayList<String> ldapNames = new ArrayList<String>();
		// Returns early, so no query is built with an empty IN list.
		if (fieldIds == null || fieldIds.isEmpty()) {
			return ldapNames;
		}
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("FcFieldToAttributes"));
			// With an inner join, a field that has no attribute rows contributes no name.
			query.addJoin(new com.adventnet.ds.query.Join("FcFieldToAttributes", FcMgmtHandler.ATTRIB_TABLE, new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"}, com.adventnet.ds.query.Join.INNER_JOIN));
			// The null table with "*" selects the columns of both joined tables, so the attribute
			// rows read at 128 carry ATTRIB_LDAP_NAME.
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.setCriteria(new Criteria(Column.getColumn("FcFieldToAttributes", "FIELD_ID"), fieldIds.toArray(new Long[fieldIds.size()]), QueryConstants.IN));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator it = dataObject.getRows(FcMgmtHandler.ATTRIB_TABLE);
			while (it.hasNext()) {
				String ldapName = (String) ((Row) it.next()).get("ATTRIB_LDAP_NAME");
				// Drops null and repeated names and keeps first-seen order; for example, two
				// fields that map to "mail" give a single "mail".
				if (ldapName != null && !ldapNames.contains(ldapName)) {
					ldapNames.add(ldapName);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "LDAP names of fields not read", e);
		}
		return ldapNames;
	}

	/**
	 * The layout's name, translated when rb is given.
	 */
	public static String getLayoutName(Long layoutId, AdventNetResourceBundle rb) {
		Row row = getFirstRow("FcLayout", "LAYOUT_ID", layoutId);
		if (row == null) {
			// An unknown layout gives "", but a layout whose LAYOUT_NAME is null gives null.
			return "";
		}
		String name = (String) row.get("LAYOUT_NAME");
		return rb == null || name == null ? name : rb.getString(name);
	}

	public static Long getModifiedTime(Long layoutId) {
		Row row = getFirstRow("FcLayout", "LAYOUT_ID", layoutId);
		return row == null ? null : (Long) row.get("MODIFIED_TIME");
	}

	public static Long getTemplateCategoryId(Long layoutId) {
		Row row = getFirstRow("FcLayout", "LAYOUT_ID", layoutId);
		return row == null ? null : (Long) row.get("TEMPLATE_CATEGORY_ID");
	}

	/**
	 * Whether the layout serves every domain (it names none).
	 */
	public static boolean isDomainNameEmpty(Long layoutId) {
		Row row = getFirstRow("FcLayout", "LAYOUT_ID", layoutId);
		// Also true when the layout row can't be read, so callers treat an unknown layout like one
		// with no domain.
		return row == null || row.get("DOMAIN_NAME") == null || ((String) row.get("DOMAIN_NAME")).equals("");
	}

	/**
	 * Every layout, by category: {"<category id>": [{"layoutId", "layoutName", "domainName"},
	 * ...], ...}. No authorization is applied.
	 */
	public static JSONObject getAllLayoutsUnchecked(Long loginId) {
		JSONObject layouts = new JSONObject();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("FcLayout"));
			query.addSelectColumn(Column.getColumn("FcLayout", "*"));
			// The ascending LAYOUT_ID sort makes each category's array run in layout-id order.
			query.addSortColumn(new SortColumn(Column.getColumn("FcLayout", "LAYOUT_ID"), true));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator it = dataObject.getRows("FcLayout");
			while (it.hasNext()) {
				Row row = (Row) it.next();
				// String.valueOf turns a null category id into the key "null", so such layouts are
				// grouped together under it.
				String categoryId = String.valueOf(row.get("TEMPLATE_CATEGORY_ID"));
				if (!layouts.has(categoryId)) {
					layouts.put(categoryId, new JSONArray());
				}
				JSONObject layout = new JSONObject();
				layout.put("layoutId", row.get("LAYOUT_ID"));
				layout.put("layoutName", row.get("LAYOUT_NAME"));
				layout.put("domainName", row.get("DOMAIN_NAME") == null ? "" : row.get("DOMAIN_NAME"));
				layouts.getJSONArray(categoryId).put(layout);
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Layouts not read", e);
		}
		return layouts;
	}

	/**
	 * The layouts of the category the login may use: {"isAllSelected": true} when it may use all,
	 * else {"isAllSelected": false, "layoutIds": Long[]}.
	 */
	public static JSONObject getAuthorizedLayoutIdsJSON(Long templateCategoryId, Long loginId, boolean isWorkflow) {
		JSONObject result = new JSONObject();
		ArrayList<Long> layoutIds = FcTemplateAuthorization.getAuthorizedLayoutIdList(templateCategoryId, loginId);
		// Null from the authorization lookup means no restriction: a null login, the default
		// login, or a row in the "all" mapping table. A failed lookup gives an empty list instead,
		// so the result is false with no ids.
		if (layoutIds == null) {
			result.put("isAllSelected", true);
		} else {
			result.put("isAllSelected", false);
			result.put("layoutIds", layoutIds.toArray(new Long[layoutIds.size()]));
		}
		return result;
	}

	/**
	 * The staged objects of a creation id, in staging order.
	 */
	public static ArrayList<Long> getObjectIndexIds(Long objectCreationId) {
		ArrayList<Long> ids = new ArrayList<Long>();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("FcBulkObjectIndexDetails"));
			query.addSelectColumn(Column.getColumn("FcBulkObjectIndexDetails", "*"));
			query.setCriteria(new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_CREATION_ID"), objectCreationId, QueryConstants.EQUAL));
			// The ascending OBJECT_INDEX_ID order is what callers get as staging order.
			query.addSortColumn(new SortColumn(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_INDEX_ID"), true));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator it = dataObject.getRows("FcBulkObjectIndexDetails");
			while (it.hasNext()) {
				ids.add((Long) ((Row) it.next()).get("OBJECT_INDEX_ID"));
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Staged objects of " + objectCreationId + " not read", e);
		}
		return ids;
	}

	/**
	 * The number of objects staged under a creation id.
	 */
	public static int getBulkObjectDetailsTotalCount(Long objectCreationId) {
		// Runs the full id query just to count it; a failed read counts as 0.
		return getObjectIndexIds(objectCreationId).size();
	}

	/**
	 * The FcBulkObjectCreationDetails row of a creation id (its non-null columns).
	 */
	public static Properties getObjectCreationIdDetails(Long objectCreationId) {
		Properties details = new Properties();
		Row row = getFirstRow("FcBulkObjectCreationDetails", "OBJECT_CREATION_ID", objectCreationId);
		if (row != null) {
			// Only non-null columns are copied, since Properties cannot hold nulls.
			for (String column : row.getColumns()) {
				if (row.get(column) != null) {
					details.put(column, row.get(column));
				}
			}
		}
		return details;
	}

	/**
	 * Per staged object, the status of its run and its staged values: objectIndexId to a map of
	 * "STATUS", "STATUS_MESSAGE" and the user-data columns of FcBulkUserSingleVals.
	 */
	public static HashMap getObjectIndexDetails(ArrayList<Long> objectIndexIds) {
		HashMap details = new HashMap();
		if (objectIndexIds == null || objectIndexIds.isEmpty()) {
			return details;
		}
		try {
			Long[] ids = objectIndexIds.toArray(new Long[objectIndexIds.size()]);
			// Index rows and value rows are each fetched with one IN query, then matched in memory
			// at 283 rather than with a query per object.
			DataObject indexDO = CommonUtil.getPersistence().get("FcBulkObjectIndexDetails", new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_INDEX_ID"), ids, QueryConstants.IN));
			Criteria valuesCriteria = new Criteria(Column.getColumn("FcBulkUserSingleVals", "OBJECT_INDEX_ID"), ids, QueryConstants.IN);
			// Only value rows whose OBJECT_INDEX_TYPE equals FcExecuteActionConstants.userDataId
			// are read.
			valuesCriteria = valuesCriteria.and(new Criteria(Column.getColumn("FcBulkUserSingleVals", "OBJECT_INDEX_TYPE"), FcExecuteActionConstants.userDataId, QueryConstants.EQUAL));
			DataObject valuesDO = CommonUtil.getPersistence().get("FcBulkUserSingleVals", valuesCriteria);
			Iterator it = indexDO.getRows("FcBulkObjectIndexDetails");
			while (it.hasNext()) {
				Row row = (Row) it.next();
				Long id = (Long) row.get("OBJECT_INDEX_ID");
				HashMap objectDetails = new HashMap();
				objectDetails.put("STATUS", row.get("STATUS") == null ? "" : row.get("STATUS"));
				objectDetails.put("STATUS_MESSAGE", row.get("STATUS_MESSAGE") == null ? "" : row.get("STATUS_MESSAGE"));
				// Looks up the object's value row among the rows already fetched; when there is
				// none, the map holds only the two status keys.
				Row values = valuesDO.getRow("FcBulkUserSingleVals", new Criteria(Column.getColumn("FcBulkUserSingleVals", "OBJECT_INDEX_ID"), id, QueryConstants.EQUAL));
				if (values != null) {
					for (String column : values.getColumns()) {
						// The PASSWORD column is kept out of these maps; getSamVsPwdDetails is the
						// reader that returns it.
						if (values.get(column) != null && !column.equals("PASSWORD")) {
							objectDetails.put(column, values.get(column));
						}
					}
				}
				// Keyed by the Long index id, so an id with no index row gets no entry at all.
				details.put(id, objectDetails);
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Staged object details not read", e);
		}
		return details;
	}

	/**
	 * sAMAccountName to staged password of the objects that have both.
	 */
	public static HashMap getSamVsPwdDetails(ArrayList<Long> objectIndexIds) {
		HashMap samVsPwd = new HashMap();
		if (objectIndexIds == null || objectIndexIds.isEmpty()) {
			return samVsPwd;
		}
		try {
			// Unlike getObjectIndexDetails, this query has no OBJECT_INDEX_TYPE filter, so every
			// value row of the given ids is considered.
			Criteria criteria = new Criteria(Column.getColumn("FcBulkUserSingleVals", "OBJECT_INDEX_ID"), objectIndexIds.toArray(new Long[objectIndexIds.size()]), QueryConstants.IN);
			DataObject dataObject = CommonUtil.getPersistence().get("FcBulkUserSingleVals", criteria);
			Iterator it = dataObject.getRows("FcBulkUserSingleVals");
			while (it.hasNext()) {
				Row row = (Row) it.next();
				Object sam = row.get("SAM_ACCOUNT_NAME");
				Object pwd = row.get("PASSWORD");
				if (sam != null && pwd != null) {
					// If two rows share a sAMAccountName, the one iterated later overwrites the
					// earlier password, and no sort order is set.
					samVsPwd.put(sam, pwd);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Staged passwords not read", e);
		}
		return samVsPwd;
	}

	/**
	 * The staged objects of a creation id with their status (see getObjectIndexDetails).
	 */
	public static HashMap getUserObjectDetails(Long objectCreationId) {
		// An empty or unreadable staging list gives an empty map, because getObjectIndexDetails
		// returns early on no ids.
		return getObjectIndexDetails(getObjectIndexIds(objectCreationId));
	}
}
