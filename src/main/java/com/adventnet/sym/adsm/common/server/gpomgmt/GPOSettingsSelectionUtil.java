package com.adventnet.sym.adsm.common.server.gpomgmt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The GPO settings tree of the settings selection popup, per domain:
 * <ul>
 * <li>folders (GPOSettingFolderDetails: FOLDER_ID, DOMAIN_NAME, PARENT_FOLDER_ID (null or 0 at the
 * top), FOLDER_NAME (a resource key or a name), FOLDER_TYPE);</li>
 * <li>settings (GPORegSetting: REG_SETTING_ID, PARENT_ID the folder), whose names and paths are in
 * a table per language (GPORegSetting_en_US: REG_SETTING_ID, REG_SETTING, SETTING_PATH). The popup's
 * "gpoTableDetails" names that table under the key "GPORegSetting".</li>
 * </ul>
 * A node's id is "F&lt;folder id&gt;" for a folder and the setting id for a setting (the value the
 * popup selects). Only the administrative templates: the security settings folders (ids
 * 10000–10999) and what is under them are left out.
 */
public class GPOSettingsSelectionUtil {

	private static Logger logger = Logger.getLogger(GPOSettingsSelectionUtil.class.getName());

	public static final String FOLDER_TABLE = "GPOSettingFolderDetails";
	public static final String SETTING_TABLE = "GPORegSetting";
	public static final String DEFAULT_NAMES_TABLE = "GPORegSetting_en_US";
	public static final String ROOT_ID = "initialRoot";
	public static final String FOLDER_PREFIX = "F";
	/** The most settings a search gives. */
	public static final int MAX_SEARCH_RESULTS = 500;

	private static String namesTable(HashMap gpoTableDetails) {
		if (gpoTableDetails != null && gpoTableDetails.get(SETTING_TABLE) != null) {
			return (String) gpoTableDetails.get(SETTING_TABLE);
		}
		return DEFAULT_NAMES_TABLE;
	}

	private static boolean isSecurityFolder(Long folderId) {
		return folderId != null && folderId >= GPOConstants.SECURITY_SETTINGS_FOLDER_ID_START_INDEX && folderId <= GPOConstants.SECURITY_SETTINGS_FOLDER_ID_END_INDEX;
	}

	private static String text(AdventNetResourceBundle rb, String value) {
		if (rb == null || value == null) {
			return value;
		}
		try {
			return rb.getString(value);
		} catch (Exception e) {
			return value;
		}
	}

	/**
	 * One level of the tree: the folders and settings under the selected node (id "initialRoot":
	 * the top folders). {"parentId", "children": [{"id", "name", "isFolder", "hasChildren" (folders),
	 * "path" and "isSelected" (settings)}]}; a setting is selected when the popup's previous choices
	 * have it in selectedList and not in unSelectedList.
	 */
	public static JSONObject getGPOSettings(String domainName, JSONObject selectedNode, Set selectedList, Set unSelectedList, HashMap gpoTableDetails, boolean showOnlyAdminTemplates, AdventNetResourceBundle rb) throws Exception {
		String nodeId = selectedNode != null ? selectedNode.optString("id", ROOT_ID) : ROOT_ID;
		JSONObject result = new JSONObject();
		result.put("parentId", nodeId);
		JSONArray children = new JSONArray();
		Long folderId = null;
		if (!ROOT_ID.equals(nodeId)) {
			if (!nodeId.startsWith(FOLDER_PREFIX)) {
				// a setting has no children
				result.put("children", children);
				return result;
			}
			folderId = Long.valueOf(nodeId.substring(FOLDER_PREFIX.length()));
			if (showOnlyAdminTemplates && isSecurityFolder(folderId)) {
				result.put("children", children);
				return result;
			}
		}
		DataObject folders = CommonUtil.getPersistence().get(FOLDER_TABLE, new Criteria(Column.getColumn(FOLDER_TABLE, "DOMAIN_NAME"), domainName, 0, false));
		Iterator rows = folders.getRows(FOLDER_TABLE);
		HashMap<Long, Integer> childCount = new HashMap<Long, Integer>();
		java.util.List<Row> level = new java.util.ArrayList<Row>();
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			Long parent = toLong(row.get("PARENT_FOLDER_ID"));
			if (parent != null && parent == 0L) {
				parent = null;
			}
			if (parent != null) {
				childCount.put(parent, childCount.containsKey(parent) ? childCount.get(parent) + 1 : 1);
			}
			boolean atLevel = folderId == null ? parent == null : folderId.equals(parent);
			if (atLevel && !(showOnlyAdminTemplates && isSecurityFolder(toLong(row.get("FOLDER_ID"))))) {
				level.add(row);
			}
		}
		HashMap<Long, Integer> settingCount = countSettings(domainName);
		level.sort((a, b) -> String.valueOf(text(rb, (String) a.get("FOLDER_NAME"))).compareToIgnoreCase(String.valueOf(text(rb, (String) b.get("FOLDER_NAME")))));
		for (Row row : level) {
			Long id = toLong(row.get("FOLDER_ID"));
			JSONObject node = new JSONObject();
			node.put("id", FOLDER_PREFIX + id);
			node.put("name", text(rb, (String) row.get("FOLDER_NAME")));
			node.put("isFolder", true);
			node.put("folderType", row.get("FOLDER_TYPE") != null ? row.get("FOLDER_TYPE") : GPOConstants.ALL_FOLDERS_TYPE);
			node.put("hasChildren", childCount.containsKey(id) || settingCount.containsKey(id));
			children.put(node);
		}
		if (folderId != null) {
			String names = namesTable(gpoTableDetails);
			SelectQuery query = settingsQuery(domainName, names);
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn(SETTING_TABLE, "PARENT_ID"), folderId, 0)));
			query.addSortColumn(new SortColumn(Column.getColumn(names, "REG_SETTING"), true));
			DataObject settings = CommonUtil.getPersistence().get(query);
			Iterator it = settings.getRows(names);
			while (it.hasNext()) {
				Row row = (Row) it.next();
				children.put(settingNode(row, selectedList, unSelectedList));
			}
		}
		result.put("children", children);
		return result;
	}

	/**
	 * The settings whose name has the text (letter case ignored; '*' any text), as
	 * [{"id", "name", "path"}], at most 500, by name.
	 */
	public static JSONArray getGPOSettings(String domainName, String searchText, boolean showOnlyAdminTemplates, HashMap gpoTableDetails, AdventNetResourceBundle rb) throws Exception {
		JSONArray result = new JSONArray();
		String names = namesTable(gpoTableDetails);
		SelectQuery query = settingsQuery(domainName, names);
		String pattern = searchText == null || searchText.trim().isEmpty() ? "*" : "*" + searchText.trim() + "*";
		Criteria criteria = query.getCriteria().and(new Criteria(Column.getColumn(names, "REG_SETTING"), pattern, 2, false));
		if (showOnlyAdminTemplates) {
			criteria = criteria.and(new Criteria(Column.getColumn(SETTING_TABLE, "PARENT_ID"), GPOConstants.SECURITY_SETTINGS_FOLDER_ID_START_INDEX, 7)
					.or(new Criteria(Column.getColumn(SETTING_TABLE, "PARENT_ID"), GPOConstants.SECURITY_SETTINGS_FOLDER_ID_END_INDEX, 5)));
		}
		query.setCriteria(criteria);
		query.addSortColumn(new SortColumn(Column.getColumn(names, "REG_SETTING"), true));
		query.setRange(new Range(1, MAX_SEARCH_RESULTS));
		DataObject settings = CommonUtil.getPersistence().get(query);
		Iterator it = settings.getRows(names);
		while (it.hasNext()) {
			Row row = (Row) it.next();
			JSONObject node = new JSONObject();
			node.put("id", String.valueOf(row.get("REG_SETTING_ID")));
			node.put("name", row.get("REG_SETTING"));
			node.put("path", row.get("SETTING_PATH") != null ? row.get("SETTING_PATH") : "");
			result.put(node);
		}
		return result;
	}

	/** The settings of the domain's folders with their names: criteria on the domain set. */
	private static SelectQuery settingsQuery(String domainName, String names) {
		SelectQuery query = new SelectQueryImpl(Table.getTable(SETTING_TABLE));
		query.addJoin(new Join(SETTING_TABLE, FOLDER_TABLE, new String[] { "PARENT_ID" }, new String[] { "FOLDER_ID" }, Join.INNER_JOIN));
		query.addJoin(new Join(SETTING_TABLE, names, new String[] { "REG_SETTING_ID" }, new String[] { "REG_SETTING_ID" }, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn(names, "*"));
		query.setCriteria(new Criteria(Column.getColumn(FOLDER_TABLE, "DOMAIN_NAME"), domainName, 0, false));
		return query;
	}

	/** Folder id → its number of settings, for the domain. */
	private static HashMap<Long, Integer> countSettings(String domainName) {
		HashMap<Long, Integer> counts = new HashMap<Long, Integer>();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable(SETTING_TABLE));
			query.addJoin(new Join(SETTING_TABLE, FOLDER_TABLE, new String[] { "PARENT_ID" }, new String[] { "FOLDER_ID" }, Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn(SETTING_TABLE, "*"));
			query.setCriteria(new Criteria(Column.getColumn(FOLDER_TABLE, "DOMAIN_NAME"), domainName, 0, false));
			DataObject settings = CommonUtil.getPersistence().get(query);
			Iterator it = settings.getRows(SETTING_TABLE);
			while (it.hasNext()) {
				Long parent = toLong(((Row) it.next()).get("PARENT_ID"));
				counts.put(parent, counts.containsKey(parent) ? counts.get(parent) + 1 : 1);
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot count the GPO settings of " + domainName, e);
		}
		return counts;
	}

	private static JSONObject settingNode(Row row, Set selectedList, Set unSelectedList) {
		String id = String.valueOf(row.get("REG_SETTING_ID"));
		JSONObject node = new JSONObject();
		node.put("id", id);
		node.put("name", row.get("REG_SETTING"));
		node.put("path", row.get("SETTING_PATH") != null ? row.get("SETTING_PATH") : "");
		node.put("isFolder", false);
		node.put("hasChildren", false);
		node.put("isSelected", selectedList != null && selectedList.contains(id) && (unSelectedList == null || !unSelectedList.contains(id)));
		return node;
	}

	private static Long toLong(Object value) {
		if (value == null) {
			return null;
		}
		return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
	}
}
