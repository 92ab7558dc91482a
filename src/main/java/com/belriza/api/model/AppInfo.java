/*
 * Wraps one parsed JSON object describing an app and reads each field from it on every call,
 * supplying defaults for the two flags and the orientation. Width and height are plain fields that
 * callers set, not values read from the JSON.
 */
package com.belriza.api.model;

import com.belriza.util.JSONWrapper;

public class AppInfo {
	
	protected JSONWrapper mData;

	public AppInfo(JSONWrapper data) {
		mData = data;
	}
	
	public long getId() {
		return mData.getLong("id");
	}

	public String getName() {
		return mData.getString("name");
	}

	public String getBundleId() {
		return mData.getString("bundle_id");
	}

	public boolean usesAccelerometer() {
		return mData.getBoolean("uses_accelerometer", false);
	}

	public boolean usesMultiTouch() {
		return mData.getBoolean("uses_multi_touch", false);
	}

	public int getOrientation() {
		return mData.getInt("orientation", 0);
	}

	/**
	 * Builds a new AppIcon on each call and copies this app's id into it; null when getObject
	 * yields nothing for "icon".
	 */
	public AppIcon getIcon() {
		JSONWrapper iconDat = mData.getObject("icon");
		if (iconDat == null) {
			return null;
		}
		AppIcon icon = new AppIcon(iconDat);
		icon.appId = getId();
		return icon;
	}

	private int width;
	private int height;
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	
	/**
	 * Only 0 and 180 count as not landscape, and a missing orientation defaults to 0; any other
	 * value, such as 90, gives true.
	 */
	public boolean isLandscape() {
		int orientation = getOrientation();
		return orientation != 0 && orientation != 180;
	}

}
