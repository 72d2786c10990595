package com.adventnet.sym.adsm.common.server.popup.datamodel;

import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * The OU tree popup: the tree built by the data source (a directory object with its child nodes),
 * the nodes to show open, and the OUs the user may see but not pick.
 */
public class PopupTreeDataModel implements DataModel {

	/**
	 * The root directory object of the tree; it is sent as the JSON of its bean properties, child
	 * nodes included.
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
			jsonObject.put("data", data == null ? new JSONObject() : new JSONObject(data));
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

	@Override
	public JSONObject convertToJSONObject(Boolean showAllObjects) {
		return null;
	}
}
