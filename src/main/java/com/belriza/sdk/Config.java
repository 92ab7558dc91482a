package com.belriza.sdk;

import com.belriza.api.model.DeviceInfo;

public class Config {

	public static enum Orientation { PORTRAIT, LANDSCAPE }

	/**
	 * @return the device's form factor; its lower-case name prefixes creative types ("phone_portrait")
	 */
	public static DeviceInfo.FormFactor getDeviceType() {
		// The device is looked up again on every call, through the app context.
		return DeviceInfo.getCurrentDevice(VoxelSDK.getAppContext()).getFormFactor();
	}

	/**
	 * @return the form factor as the server numbers it
	 */
	public static int getFormFactor() {
		return getDeviceType().getServerValue();
	}
}
