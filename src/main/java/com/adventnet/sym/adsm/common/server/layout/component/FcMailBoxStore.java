/*
 * Keeps the chosen mailbox store's DN and name, plus the list of stores offered, and moves them
 * between the form JSON and the component. Only the DN decides emptiness, and it is what
 * validation sees.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The mailbox database a mailbox goes to: its DN and name, and the stores of the chosen server
 * the form offers.
 */
public class FcMailBoxStore extends Component {

	private String storeDN = "";
	private String storeName = "";
	private JSONArray mailStoresjsonArr = new JSONArray();

	@Override
	public void init(JSONObject fcComponentJsonObject) {
		// Missing keys give "", and a missing or non-array mailStores gives an empty array, so no
		// field is null after init.
		storeDN = fcComponentJsonObject.optString("storeDN", "");
		storeName = fcComponentJsonObject.optString("storeName", "");
		JSONArray stores = fcComponentJsonObject.optJSONArray("mailStores");
		mailStoresjsonArr = stores == null ? new JSONArray() : stores;
	}

	@Override
	public JSONObject serializeToJSONObject() {
		JSONObject json = new JSONObject();
		json.put("storeDN", storeDN);
		json.put("storeName", storeName);
		json.put("mailStores", mailStoresjsonArr);
		return json;
	}

	@Override
	public boolean hasEmptyValue() {
		// A store with a DN but an empty name still counts as filled; only the DN matters.
		return storeDN == null || storeDN.equals("");
	}

	@Override
	public Object getValueForValidation() {
		return storeDN;
	}

	public String getStoreDN() {
		return storeDN;
	}

	/**
	 * The setters turn null into "" or an empty array, which keeps the non-null state that
	 * serializeToJSONObject and hasEmptyValue rely on.
	 */
	public void setStoreDN(String storeDN) {
		this.storeDN = storeDN == null ? "" : storeDN;
	}

	public String getStoreName() {
		return storeName;
	}

	public void setStoreName(String storeName) {
		this.storeName = storeName == null ? "" : storeName;
	}

	public JSONArray getMailStoresjsonArr() {
		return mailStoresjsonArr;
	}

	public void setMailStoresjsonArr(JSONArray mailStoresjsonArr) {
		this.mailStoresjsonArr = mailStoresjsonArr == null ? new JSONArray() : mailStoresjsonArr;
	}
}
