/*
 * Supplies, as JSON, the fixed permission lists the file-server forms display: a basic set and an
 * advanced set, each entry pairing an access mask with a resource key. It holds no state and reads
 * no input.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The folder permission choices of the file-server forms: the basic NTFS permissions and the
 * advanced rights, each with its access mask ("id") and display key ("name").
 */
public class FolderManagement extends Component {

	/**
	 * Each basic entry is one combined mask, and the order here is the order sent to the form.
	 */
	private static final Object[][] BASIC = {
		{2032127L, "admp.fsm.permission.full_control"}, {1245631L, "admp.fsm.permission.modify"},
		{1179817L, "admp.fsm.permission.read_and_execute"}, {1179785L, "admp.fsm.permission.read"},
		{278L, "admp.fsm.permission.write"}};

	/**
	 * Each advanced mask is a single power of two, one right per entry.
	 */
	private static final Object[][] ADVANCED = {
		{1L, "admp.fsm.permission.list_folder_read_data"}, {2L, "admp.fsm.permission.create_files_write_data"},
		{4L, "admp.fsm.permission.create_folders_append_data"}, {8L, "admp.fsm.permission.read_extended_attributes"},
		{16L, "admp.fsm.permission.write_extended_attributes"}, {32L, "admp.fsm.permission.traverse_folder_execute_file"},
		{64L, "admp.fsm.permission.delete_subfolders_and_files"}, {128L, "admp.fsm.permission.read_attributes"},
		{256L, "admp.fsm.permission.write_attributes"}, {65536L, "admp.fsm.permission.delete"},
		{131072L, "admp.fsm.permission.read_permissions"}, {262144L, "admp.fsm.permission.change_permissions"},
		{524288L, "admp.fsm.permission.take_ownership"}};

	/**
	 * {"basicPermissions": [...], "advancedPermissions": [...]}, each entry {"id", "name"}.
	 */
	public JSONObject getPermissionData() {
		// A new object and new arrays are built on every call, so a caller may change the result
		// without affecting other callers.
		JSONObject data = new JSONObject();
		data.put("basicPermissions", toJSON(BASIC));
		data.put("advancedPermissions", toJSON(ADVANCED));
		return data;
	}

	private static JSONArray toJSON(Object[][] permissions) {
		JSONArray array = new JSONArray();
		for (Object[] permission : permissions) {
			// id is the Long mask and name is the resource key; no translation is done here.
			array.put(new JSONObject().put("id", permission[0]).put("name", permission[1]));
		}
		return array;
	}
}
