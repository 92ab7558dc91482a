package com.tordetec.appsponsorsdk;

/**
 * Build-wide switches for the SDK, held as mutable statics.
 */
public class BuildConstant {
	/** Turns on debug logging and the PopupAd.sPlayVideoAd override. */
	public static boolean isDebugBuild = false;
}
