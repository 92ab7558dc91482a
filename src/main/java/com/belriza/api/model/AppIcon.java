/*
 * Wraps one app icon's JSON for its URL and builds its cache key.
 */
package com.belriza.api.model;

import com.belriza.util.JSONWrapper;

public class AppIcon {

	public long appId;

	private final JSONWrapper mData;

	public AppIcon(JSONWrapper data) {
		mData = data;
	}

	public String getURL() {
		return mData.getString("url");
	}

	/**
	 * An appId of 42 gives "app_42_icon_img".
	 */
	public String getAssetKey() {
		return String.format("app_%d_icon_img", appId);
	}
}
