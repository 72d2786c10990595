/*
 * Builds a small GPO settings tree for the gpo.test domain in the database and checks
 * GPOSettingsSelectionUtil's folder browsing and name search against it. Folder 900 is the root,
 * with folders 901 and 10002 under it. Folder 901 holds two settings and 10002 holds one, and the
 * readable names and paths sit in the GPORegSetting_en_US table. One overload of getGPOSettings
 * opens the tree a level at a time; the other searches by name through a map from the base table
 * to the localized one.
 */
package com.adventnet.sym.adsm.common.server.gpomgmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;

/** The GPO settings tree and search of the settings selection popup. */
public class GPOSettingsSelectionUtilTest {

	private static final String DOMAIN = "gpo.test";

	@BeforeClass
	public static void createTree() throws Exception {
		PersistenceInitializer.initialize(System.getProperty("server.home"));
		// These deletes run before the inserts, so a rerun writes the same keys again without
		// meeting its old rows.
		DataAccess.delete(new Criteria(Column.getColumn("GPORegSetting", "REG_SETTING_ID"), new Long[] { 900001L, 900002L, 900003L }, 8));
		DataAccess.delete(new Criteria(Column.getColumn("GPOSettingFolderDetails", "DOMAIN_NAME"), DOMAIN, 0));
		DataObject data = DataAccess.constructDataObject();
		data.addRow(folder(900L, null, "Computer Configuration"));
		data.addRow(folder(901L, 900L, "Control Panel"));
		data.addRow(folder(10002L, 900L, "Security Settings"));
		data.addRow(setting(900001L, 901L, "Prohibit access to Control Panel", "Computer Configuration\\Control Panel"));
		data.addRow(setting(900002L, 901L, "Hide specified Control Panel items", "Computer Configuration\\Control Panel"));
		data.addRow(setting(900003L, 10002L, "Minimum password length", "Computer Configuration\\Security Settings"));
		// Folders and setting rows are stored first; the localized names follow in a second
		// update.
		DataAccess.update(data);
		DataObject names = DataAccess.constructDataObject();
		names.addRow(name(900001L, "Prohibit access to Control Panel", "Computer Configuration\\Control Panel"));
		names.addRow(name(900002L, "Hide specified Control Panel items", "Computer Configuration\\Control Panel"));
		names.addRow(name(900003L, "Minimum password length", "Computer Configuration\\Security Settings"));
		DataAccess.update(names);
	}

	/**
	 * A null parent marks the top folder.
	 */
	private static Row folder(Long id, Long parent, String name) {
		Row row = new Row("GPOSettingFolderDetails");
		row.set("FOLDER_ID", id);
		row.set("DOMAIN_NAME", DOMAIN);
		row.set("PARENT_FOLDER_ID", parent);
		row.set("FOLDER_NAME", name);
		return row;
	}

	/**
	 * A setting row holds its id and parent folder; its readable name and path are written through
	 * name().
	 */
	private static Row setting(Long id, Long parent, String name, String path) {
		Row row = new Row("GPORegSetting");
		row.set("REG_SETTING_ID", id);
		row.set("PARENT_ID", parent);
		return row;
	}

	/**
	 * Row of GPORegSetting_en_US, the table that the search reaches through the table map.
	 */
	private static Row name(Long id, String name, String path) {
		Row row = new Row("GPORegSetting_en_US");
		row.set("REG_SETTING_ID", id);
		row.set("REG_SETTING", name);
		row.set("SETTING_PATH", path);
		return row;
	}

	@Test
	public void theTreeOpensLevelByLevel() throws Exception {
		// A null node asks for the top level, which holds only folder 900, listed with id F900:
		// folder ids carry an F prefix.
		JSONObject top = GPOSettingsSelectionUtil.getGPOSettings(DOMAIN, null, new HashSet(), new HashSet(), new HashMap(), false, null);
		assertEquals(1, top.getJSONArray("children").length());
		assertEquals("F900", top.getJSONArray("children").getJSONObject(0).getString("id"));
		JSONObject node = new JSONObject().put("id", "F900");
		// Opening F900 lists its two folders. Control Panel comes first and reports hasChildren,
		// since folder 901 holds settings.
		JSONArray level = GPOSettingsSelectionUtil.getGPOSettings(DOMAIN, node, new HashSet(), new HashSet(), null, false, null).getJSONArray("children");
		assertEquals(2, level.length());
		assertEquals("Control Panel", level.getJSONObject(0).getString("name"));
		assertTrue(level.getJSONObject(0).getBoolean("hasChildren"));
		// the administrative templates alone: no security settings
		level = GPOSettingsSelectionUtil.getGPOSettings(DOMAIN, node, new HashSet(), new HashSet(), null, true, null).getJSONArray("children");
		assertEquals(1, level.length());
		HashSet selected = new HashSet();
		// Selected settings are given by their ids as strings; only 900002 is marked.
		selected.add("900002");
		JSONArray settings = GPOSettingsSelectionUtil.getGPOSettings(DOMAIN, new JSONObject().put("id", "F901"), selected, new HashSet(), null, false, null).getJSONArray("children");
		// Both settings of folder 901 are listed, "Hide specified Control Panel items" first; it
		// is the one in the selected set.
		assertEquals(2, settings.length());
		assertEquals("Hide specified Control Panel items", settings.getJSONObject(0).getString("name"));
		assertTrue(settings.getJSONObject(0).getBoolean("isSelected"));
		assertFalse(settings.getJSONObject(1).getBoolean("isSelected"));
	}

	@Test
	public void searchFindsSettingsByName() throws Exception {
		HashMap tables = new HashMap();
		tables.put("GPORegSetting", "GPORegSetting_en_US");
		// The map sends lookups of GPORegSetting to the en_US table. The lowercase term matches
		// both Control Panel names, so matching ignores case.
		JSONArray found = GPOSettingsSelectionUtil.getGPOSettings(DOMAIN, "control panel", false, tables, null);
		assertEquals(2, found.length());
		assertEquals(1, GPOSettingsSelectionUtil.getGPOSettings(DOMAIN, "PASSWORD", false, tables, null).length());
		// With the flag set, the password setting under Security Settings is no longer found, as
		// in the tree.
		assertEquals(0, GPOSettingsSelectionUtil.getGPOSettings(DOMAIN, "PASSWORD", true, tables, null).length());
		// Settings are matched only within the given domain, so other.test finds none.
		assertEquals(0, GPOSettingsSelectionUtil.getGPOSettings("other.test", "control", false, tables, null).length());
	}
}
