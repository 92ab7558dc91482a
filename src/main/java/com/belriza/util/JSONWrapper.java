/*
 * Reads typed values leniently from one JSON object, and wraps nested objects the same way.
 */
package com.belriza.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Lenient reads over a JSON object: missing keys give the default, or null for strings and objects.
 */
public class JSONWrapper {

	private final JSONObject mData;

	public JSONWrapper(JSONObject data) {
		mData = data;
	}

	public long getLong(String key) {
		// A missing or non-numeric key gives 0.
		return mData.optLong(key);
	}

	public String getString(String key) {
		// isNull covers both a missing key and a JSON null; other values are turned into text, so
		// 5 gives "5".
		return mData.isNull(key) ? null : mData.optString(key);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return mData.optBoolean(key, defaultValue);
	}

	public int getInt(String key, int defaultValue) {
		return mData.optInt(key, defaultValue);
	}

	public JSONWrapper getObject(String key) {
		JSONObject object = mData.optJSONObject(key);
		return (object == null) ? null : new JSONWrapper(object);
	}

	public Iterator<String> keys() {
		return mData.keys();
	}

	public JSONArray getJSONArray(String key) throws JSONException {
		// Unlike the other reads, a missing key here throws JSONException.
		return mData.getJSONArray(key);
	}
}
