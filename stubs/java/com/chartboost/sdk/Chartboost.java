// Stand-in for the Chartboost SDK's Chartboost: keeps the app id and signature, shows an
// interstitial (a shown flag, no view) over the started activity, calling the delegate on the main
// thread as its method names say; back closes a shown interstitial.
package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;

public class Chartboost
{
	private static String				appId;
	private static String				appSignature;
	private static CBLogging.Level		loggingLevel;
	private static ChartboostDelegate	delegate;
	private static Activity				host;
	private static String				shownLocation;

	/**
	 * The activity argument is ignored here, and host is set only by onCreate and onStart.
	 */
	public static void startWithAppId(Activity activity, String id, String signature)
	{
		appId = id;
		appSignature = signature;
	}

	public static void setLoggingLevel(CBLogging.Level level)
	{
		loggingLevel = level;
	}

	public static void setDelegate(ChartboostDelegate chartboostDelegate)
	{
		delegate = chartboostDelegate;
	}

	public static void onCreate(Activity activity)
	{
		host = activity;
	}

	public static void onStart(Activity activity)
	{
		host = activity;
	}

	public static void onStop(Activity activity)
	{
		host = null;
	}

	public static void onDestroy(Activity activity)
	{
		shownLocation = null;
	}

	public static boolean onBackPressed()
	{
		final String location = shownLocation;
		if (location == null)
			return false;
		shownLocation = null;
		log("closing interstitial " + location);
		post(() -> {
			delegate.didDismissInterstitial(location);
			delegate.didCloseInterstitial(location);
		});
		return true;
	}

	/**
	 * No ad is fetched or drawn. The delegate is called in order and the location is marked shown,
	 * whereas the Chartboost SDK loads and displays an interstitial.
	 */
	public static void showInterstitial(final String location)
	{
		log("showing interstitial " + location);
		post(() -> {
			if (!delegate.shouldRequestInterstitial(location))
				return;
			if (host == null)
			{
				delegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.NO_HOST_ACTIVITY);
				return;
			}
			delegate.didCacheInterstitial(location);
			if (delegate.shouldDisplayInterstitial(location))
			{
				shownLocation = location;
				delegate.didDisplayInterstitial(location);
			}
		});
	}

	public static String getAppId()
	{
		return appId;
	}

	public static String getAppSignature()
	{
		return appSignature;
	}

	private static void log(String message)
	{
		if (loggingLevel == CBLogging.Level.ALL)
			Log.d("Chartboost", message);
	}

	private static void post(Runnable r)
	{
		new Handler(Looper.getMainLooper()).post(r);
	}
}
