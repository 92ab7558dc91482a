package com.belriza.util;

import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class OrientationUtils {

	// ActivityInfo orientation for each Surface rotation (0, 90, 180, 270) of a device whose natural
	// orientation is portrait, and of one whose natural orientation is landscape.
	private static final int[] NATURAL_PORTRAIT = { ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
			ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
			ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE };
	private static final int[] NATURAL_LANDSCAPE = { ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
			ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
			ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT };

	private final WindowManager mWindowManager;

	public OrientationUtils(WindowManager windowManager) {
		mWindowManager = windowManager;
	}

	/**
	 * @return the ActivityInfo screen orientation that keeps the screen as it is now
	 */
	public int getScreenOrientation() {
		Display display = mWindowManager.getDefaultDisplay();
		int rotation = display.getRotation();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		// Rotations 1 and 3 (90 and 270) swap the sides, so there a taller-than-wide display means
		// natural landscape.
		boolean turned = (rotation % 2) == 1;
		boolean naturalLandscape = turned ? metrics.heightPixels > metrics.widthPixels
				: metrics.widthPixels > metrics.heightPixels;
		// Indexed by rotation 0 to 3: a natural-portrait phone at rotation 1 gives LANDSCAPE. A
		// square display counts as natural portrait.
		return (naturalLandscape ? NATURAL_LANDSCAPE : NATURAL_PORTRAIT)[rotation];
	}

	public static int normalizeDegrees(int degrees) {
		// Java's % keeps the sign, hence the added 360: -90 gives 270, and 450 gives 90.
		return ((degrees % 360) + 360) % 360;
	}
}
