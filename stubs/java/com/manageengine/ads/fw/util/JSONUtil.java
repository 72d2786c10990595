/*
 * Stand-in for the vendor framework's JSON helper: a JSON array as a list of its values' texts,
 * and the keys of one object copied into another.
 */
package com.manageengine.ads.fw.util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONUtil {

	public static ArrayList<String> getArrayListFromJson(JSONArray array) {
		ArrayList<String> list = new ArrayList<String>();
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				list.add(array.get(i).toString());
			}
		}
		return list;
	}

	/** Puts every key of source into target (replacing a key target already has); returns target. */
	public static JSONObject mergeJSONObject(JSONObject target, JSONObject source) {
		if (source != null) {
			for (String key : source.keySet()) {
				target.put(key, source.get(key));
			}
		}
		return target;
	}
}
