package com.adventnet.sym.adsm.common.server.popup.datamodel;

import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The OU tree popup: the tree built by the data source (a directory object with its child nodes),
 * the nodes to show open, and the OUs the user may see but not pick.
 */
public class PopupTreeDataModel implements DataModel {

	/**
	 * The root directory object of the tree; each node is sent as the JSON of its data (its user
	 * object), with its name and its child nodes.
	 */
	private Object data = null;
	private ArrayList openNodes = new ArrayList();
	private ArrayList<String> unauthorizedOUs = new ArrayList<String>();
	private boolean isRootNodeAuthorized = true;
	private boolean showRootNode = false;
	private Integer isSingle = 1;
	private HashMap uniqueColumnMap = new HashMap();
	private HashMap uniqueDisplayColumnMap = new HashMap();

	public void setData(Object data) {
		this.data = data;
	}

	public void setOpenNodes(ArrayList openNodes) {
		this.openNodes = openNodes;
	}

	public void setUnauthorizedOUs(ArrayList<String> unauthorizedOUs) {
		this.unauthorizedOUs = unauthorizedOUs;
	}

	public void setIsRootNodeAuthorized(boolean isRootNodeAuthorized) {
		this.isRootNodeAuthorized = isRootNodeAuthorized;
	}

	public void setIsSingleOrMultiple(Integer isSingle) {
		this.isSingle = isSingle;
	}

	public void setShowRootNode() {
		this.showRootNode = true;
	}

	public void setUniqueColumnMap(HashMap uniqueColumnMap) {
		this.uniqueColumnMap = uniqueColumnMap;
	}

	public void setUniqueDisplayColumnMap(HashMap uniqueDisplayColumnMap) {
		this.uniqueDisplayColumnMap = uniqueDisplayColumnMap;
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("isSingle", isSingle);
			jsonObject.put("data", data == null ? new JSONObject() : toJSONObject((DefaultMutableTreeNode) data));
			jsonObject.put("openNodes", FcJSONUtility.listToJSONArray(openNodes));
			jsonObject.put("unauthorizedOUs", FcJSONUtility.listToJSONArray(unauthorizedOUs));
			jsonObject.put("isRootNodeAuthorized", isRootNodeAuthorized);
			jsonObject.put("showRootNode", showRootNode);
			jsonObject.put("uniqueColumnMap", FcJSONUtility.mapToJSONObject(uniqueColumnMap));
			jsonObject.put("uniqueDisplayColumnMap", FcJSONUtility.mapToJSONObject(uniqueDisplayColumnMap));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	private static JSONObject toJSONObject(DefaultMutableTreeNode node) {
		JSONObject json = node.getUserObject() instanceof Map ? new JSONObject((Map) node.getUserObject()) : new JSONObject();
		json.put("name", String.valueOf(node));
		JSONArray children = new JSONArray();
		for (int i = 0; i < node.getChildCount(); i++) {
			children.put(toJSONObject((DefaultMutableTreeNode) node.getChildAt(i)));
		}
		json.put("children", children);
		return json;
	}

	@Override
	public JSONObject convertToJSONObject(Boolean showAllObjects) {
		return null;
	}
}
