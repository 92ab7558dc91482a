/*
 * Wraps one parsed API answer.
 */
package com.belriza.api.model;

import com.belriza.util.JSONWrapper;

import org.json.JSONObject;

/**
 * An API answer: {"success": bool, "data": {...}}.
 */
public class ServerResponse {

	private final JSONObject mJson;

	public ServerResponse(JSONObject json) {
		mJson = json;
	}

	public boolean isSuccess() {
		// A missing "success" key counts as failure.
		return mJson.optBoolean("success", false);
	}

	public JSONWrapper getData() {
		// A new wrapper is built on each call; when "data" is absent or not an object, the wrapper
		// holds null.
		return new JSONWrapper(mJson.optJSONObject("data"));
	}
}
