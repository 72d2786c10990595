package com.adventnet.sym.adsm.common.server.layout;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Conversions between the org.json types and the collections the layout framework and its callers
 * use. Nested JSON objects and arrays are converted along with their container where the target
 * type can hold them (Properties, lists); list and map conversions keep the element order.
 */
public class FcJSONUtility {

	/**
	 * Each element in order; JSONObject.NULL becomes null, nested arrays become lists and nested
	 * objects stay JSONObjects.
	 */
	public static List<Object> JSONArrayToList(JSONArray jsonArray) {
		ArrayList<Object> list = new ArrayList<Object>();
		if (jsonArray == null) {
			return list;
		}
		for (int i = 0; i < jsonArray.length(); i++) {
			Object value = jsonArray.get(i);
			if (value == JSONObject.NULL) {
				value = null;
			} else if (value instanceof JSONArray) {
				value = JSONArrayToList((JSONArray) value);
			}
			list.add(value);
		}
		return list;
	}

	/**
	 * As JSONArrayToList, with the JSON objects of the array converted to the given element type:
	 * "properties" (Properties), "map" (a map) or "string" (their JSON text).
	 */
	public static List<Object> JSONArrayToList(JSONArray jsonArray, String elementType) {
		List<Object> list = JSONArrayToList(jsonArray);
		for (int i = 0; i < list.size(); i++) {
			Object value = list.get(i);
			if (value instanceof JSONObject) {
				if ("properties".equalsIgnoreCase(elementType)) {
					list.set(i, JSONObjectToProps((JSONObject) value));
				} else if ("map".equalsIgnoreCase(elementType)) {
					list.set(i, ((JSONObject) value).toMap());
				} else if ("string".equalsIgnoreCase(elementType)) {
					list.set(i, value.toString());
				}
			}
		}
		return list;
	}

	/**
	 * Properties keyed as the JSON object; nested objects become Properties, arrays become lists and
	 * JSON nulls are left out (Properties cannot hold null).
	 */
	public static Properties JSONObjectToProps(JSONObject jsonObject) {
		Properties props = new Properties();
		if (jsonObject == null) {
			return props;
		}
		Iterator<String> keys = jsonObject.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = jsonObject.get(key);
			if (value == JSONObject.NULL) {
				continue;
			}
			if (value instanceof JSONObject) {
				value = JSONObjectToProps((JSONObject) value);
			} else if (value instanceof JSONArray) {
				value = JSONArrayToList((JSONArray) value);
			}
			props.put(key, value);
		}
		return props;
	}

	/**
	 * Turns an array of name/value objects into one object: for each element, the value under
	 * valueKey is put under the element's keyName value. Elements without the key are skipped.
	 */
	public static JSONObject convertJsonArrayToJsonObject(JSONArray jsonArray, String keyName, String valueKey) {
		JSONObject result = new JSONObject();
		if (jsonArray == null) {
			return result;
		}
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject element = jsonArray.optJSONObject(i);
			if (element == null || !element.has(keyName)) {
				continue;
			}
			result.put(String.valueOf(element.get(keyName)), element.opt(valueKey));
		}
		return result;
	}

	public static JSONArray getJSONArray(List list) {
		return listToJSONArray(list);
	}

	/**
	 * The elements of the array, each converted to its string form (JSON nulls become null).
	 */
	public static <T> ArrayList<T> getJsonArrayAsList(JSONArray jsonArray) {
		ArrayList<T> list = new ArrayList<T>();
		if (jsonArray == null) {
			return list;
		}
		for (int i = 0; i < jsonArray.length(); i++) {
			Object value = jsonArray.get(i);
			list.add((T) (value == JSONObject.NULL ? null : value.toString()));
		}
		return list;
	}

	public static Long[] getLongArray(JSONArray jsonArray) {
		if (jsonArray == null) {
			return new Long[0];
		}
		Long[] longs = new Long[jsonArray.length()];
		for (int i = 0; i < jsonArray.length(); i++) {
			longs[i] = Long.valueOf(jsonArray.get(i).toString().trim());
		}
		return longs;
	}

	public static String[] getStringArray(JSONArray jsonArray) {
		ArrayList<String> list = getJsonArrayAsList(jsonArray);
		return list.toArray(new String[list.size()]);
	}

	/**
	 * True when the text parses as a JSON object.
	 */
	public static boolean isJSONObject(String text) {
		if (text == null) {
			return false;
		}
		try {
			new JSONObject(text);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Elements in order; maps become JSON objects, nested lists JSON arrays and nulls JSON nulls.
	 */
	public static JSONArray listToJSONArray(List list) {
		JSONArray jsonArray = new JSONArray();
		if (list == null) {
			return jsonArray;
		}
		for (Object value : list) {
			jsonArray.put(toJSONValue(value));
		}
		return jsonArray;
	}

	public static JSONObject mapToJSONObject(Map map) {
		JSONObject jsonObject = new JSONObject();
		if (map == null) {
			return jsonObject;
		}
		for (Object entryObj : map.entrySet()) {
			Map.Entry entry = (Map.Entry) entryObj;
			if (entry.getKey() == null) {
				continue;
			}
			jsonObject.put(String.valueOf(entry.getKey()), toJSONValue(entry.getValue()));
		}
		return jsonObject;
	}

	public static JSONObject propertiesToJSONObject(Properties props) {
		return mapToJSONObject(props);
	}

	public static JSONObject propertyToJSONObject(Properties props) {
		return propertiesToJSONObject(props);
	}

	private static Object toJSONValue(Object value) {
		if (value == null) {
			return JSONObject.NULL;
		}
		if (value instanceof Map && !(value instanceof JSONObject)) {
			return mapToJSONObject((Map) value);
		}
		if (value instanceof List) {
			return listToJSONArray((List) value);
		}
		if (value instanceof Object[]) {
			JSONArray array = new JSONArray();
			for (Object element : (Object[]) value) {
				array.put(toJSONValue(element));
			}
			return array;
		}
		if (value instanceof Enumeration) {
			JSONArray array = new JSONArray();
			Enumeration e = (Enumeration) value;
			while (e.hasMoreElements()) {
				array.put(toJSONValue(e.nextElement()));
			}
			return array;
		}
		return value;
	}
}
