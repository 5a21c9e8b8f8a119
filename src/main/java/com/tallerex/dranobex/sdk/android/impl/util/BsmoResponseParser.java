package com.tallerex.dranobex.sdk.android.impl.util;

import com.tallerex.dranobex.sdk.android.api.BsmoResponseListObject;
import com.tallerex.dranobex.sdk.android.api.BsmoResponseMapAndEntrylistObject;
import com.tallerex.dranobex.sdk.android.exception.BsmoException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Reads the platform's JSON answers. The value under key is read, or the whole body when the key
 * is null; a body that does not hold what is asked for throws BsmoException.
 */
public class BsmoResponseParser {
	/** The error code a listener receives for an answer that cannot be read. */
	public static final int ERROR_PARSE = -2;

	public static HashMap<String, String> parseBodyItem(String body, String key) throws BsmoException {
		return toMap(as(JSONObject.class, value(body, key)));
	}

	public static BsmoResponseListObject parseBodyList(String body, String key) throws BsmoException {
		BsmoResponseListObject list = new BsmoResponseListObject();
		list.list = toList(as(JSONArray.class, value(body, key)));
		return list;
	}

	public static Boolean parseBodyBoolean(String body, String key) throws BsmoException {
		return as(Boolean.class, value(body, key));
	}

	public static JSONObject parseBodyJson(String body) throws BsmoException {
		return as(JSONObject.class, value(body, null));
	}

	/**
	 * The single values of the object under key go to map, its "entry" list to entrylist.
	 */
	public static BsmoResponseMapAndEntrylistObject parseBodyMapAndEntrylist(String body, String key)
			throws BsmoException {
		JSONObject object = as(JSONObject.class, value(body, key));
		BsmoResponseMapAndEntrylistObject result = new BsmoResponseMapAndEntrylistObject();
		result.map = toMap(object);
		result.map.remove("entry");
		JSONArray entries = object.optJSONArray("entry");
		if (entries != null) {
			result.entrylist = toList(entries);
		}
		return result;
	}

	private static Object value(String body, String key) throws BsmoException {
		try {
			Object value = new JSONTokener(body == null ? "" : body).nextValue();
			if (key == null) {
				return value;
			}
			return as(JSONObject.class, value).get(key);
		} catch (JSONException e) {
			throw new BsmoException(ERROR_PARSE, e.getMessage());
		}
	}

	private static <T> T as(Class<T> type, Object value) throws BsmoException {
		if (!type.isInstance(value)) {
			throw new BsmoException(ERROR_PARSE, "not a " + type.getSimpleName() + ": " + value);
		}
		return type.cast(value);
	}

	private static HashMap<String, String> toMap(JSONObject object) {
		HashMap<String, String> map = new HashMap<String, String>();
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String name = keys.next();
			Object value = object.opt(name);
			map.put(name, value == JSONObject.NULL ? null : String.valueOf(value));
		}
		return map;
	}

	private static ArrayList<HashMap<String, String>> toList(JSONArray array) throws BsmoException {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < array.length(); i++) {
			list.add(toMap(as(JSONObject.class, array.opt(i))));
		}
		return list;
	}
}
