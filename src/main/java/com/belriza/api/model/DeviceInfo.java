/*
 * Collects device identity and screen facts on the first call and keeps them in one static
 * instance. Later calls to getCurrentDevice return that instance without reading the context
 * again. The form factor comes from the screen-size configuration class, and large screens are
 * also measured in diagonal inches. getCurrentOrientation, by contrast, reads the display on every
 * call.
 */
package com.belriza.api.model;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

@TargetApi(Build.VERSION_CODES.FROYO)
public class DeviceInfo {
	
	/**
	 * serverValue is the number sent for each form factor: 1 for phone, 2 for tablet.
	 */
	public static enum FormFactor {
		PHONE(1), 
		TABLET(2);
		
		int serverValue;
		
		FormFactor(int serverValue) {
			this.serverValue = serverValue;
		}
		
		public int getServerValue() {
			return serverValue;
		}
	};
	
	public static enum Orientation {PORTRAIT, LANDSCAPE};
	
	/**
	 * Diagonal inches above which a large-layout screen is classed as a tablet.
	 */
	public final static float TABLET_SIZE = 6.0f;
	
	static DeviceInfo deviceInfo = null;
	
	private DeviceInfo() { }
	
	String platform;
	String platformVersion;
	String deviceId;
	String deviceIdType;
	String manufacturer;
	String model;
	String name;
	int screenWidth;
	int screenHeight;
	FormFactor formFactor;
	

	public static DeviceInfo getCurrentDevice(Context context) {
		// Once built, the cached instance is returned whatever context is passed. A null context
		// before the first build returns null and caches nothing.
		if (deviceInfo != null) {
			return deviceInfo;
		}
		
		if (context == null) {
			return null;
		}
		
		deviceInfo = new DeviceInfo();
		
		deviceInfo.platform = "android";
		deviceInfo.platformVersion = Build.VERSION.RELEASE;
		deviceInfo.deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		deviceInfo.deviceIdType = "android_id";
		
		deviceInfo.manufacturer = Build.MANUFACTURER;
		deviceInfo.model = Build.MODEL;
		
		// The comparison is case-sensitive. Manufacturer "Acme" with model "Acme X1" gives name
		// "Acme X1", while model "X1" gives "Acme X1".
		if (deviceInfo.model.startsWith(deviceInfo.manufacturer)) {
			deviceInfo.name = deviceInfo.model;
		} else {
			deviceInfo.name = deviceInfo.manufacturer + " " + deviceInfo.model;
		}
		
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		
		// The size bits of screenLayout are masked out and compared with the xlarge and large size
		// classes.
		boolean isXLargeScreen = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
		boolean isLargeScreen = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
		
		deviceInfo.screenWidth = metrics.widthPixels;
		deviceInfo.screenHeight = metrics.heightPixels;
		deviceInfo.formFactor = FormFactor.PHONE;

		// An xlarge screen is always a tablet, and a large one only when its diagonal exceeds
		// TABLET_SIZE; all others stay PHONE.
		if (isXLargeScreen) {
			deviceInfo.formFactor = FormFactor.TABLET;
		} else if (isLargeScreen) {
			// Calculate screen size in diagonal inches
			double screenSize = Math.sqrt(metrics.widthPixels * metrics.widthPixels + metrics.heightPixels * metrics.heightPixels) / metrics.densityDpi;
			// For example, 1280x800 pixels at 160 dpi gives sqrt(2278400) ≈ 1509.4 / 160 ≈ 9.43
			// inches, which is above 6, so the device is a tablet.
			if (screenSize > TABLET_SIZE) {
				deviceInfo.formFactor = FormFactor.TABLET;
			}
		}
		
		return deviceInfo;
	}

	/**
	 * context must not be null. For a non-square screen the two switches together return PORTRAIT
	 * exactly when height exceeds width. Example: 1080x1920 at rotation 0 goes through the first
	 * branch and gives PORTRAIT. A square screen gives LANDSCAPE at rotations 0 and 180 and
	 * PORTRAIT at 90 and 270. An unrecognised rotation gives LANDSCAPE.
	 */
	public static Orientation getCurrentOrientation(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		int rotation = wm.getDefaultDisplay().getRotation();		
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		
		Orientation result;
		if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width) ||
				((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height)) {
			switch (rotation) {
			case Surface.ROTATION_0:
			case Surface.ROTATION_180:
				result = Orientation.PORTRAIT;
				break;
			case Surface.ROTATION_90:
			case Surface.ROTATION_270:
				result = Orientation.LANDSCAPE;
				break;
			default:
				result = Orientation.PORTRAIT;
				break;
			}
		} else {
			switch (rotation) {
			case Surface.ROTATION_0:
			case Surface.ROTATION_180:
				result = Orientation.LANDSCAPE;
				break;
				case Surface.ROTATION_90:
			case Surface.ROTATION_270:
				result = Orientation.PORTRAIT;
				break;
			default:
				result = Orientation.LANDSCAPE;
				break;
			}
		}
		
		return result;
	}

	public String getName() {
		return name;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public String getModel() {
		return model;
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public FormFactor getFormFactor() {
		return formFactor;
	}

	public String getPlatform() {
		return platform;
	}

	public String getPlatformVersion() {
		return platformVersion;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getDeviceIdType() {
		return deviceIdType;
	}
}
