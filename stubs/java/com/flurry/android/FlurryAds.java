// Stand-in for the Flurry Ads SDK's FlurryAds: once initialized, a fetched ad space is ready until
// displayed; display opens the ad and, with no user to watch it, closes it. The listener hears on
// the main thread.
package com.flurry.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FlurryAds
{
	private static boolean				initialized;
	private static FlurryAdListener		listener;
	private static Map<String, String>	userCookies;
	private static final Set<String>	readySpaces	= new HashSet<String>();

	public static void initializeAds(Context context)
	{
		initialized = true;
	}

	public static void setAdListener(FlurryAdListener adListener)
	{
		listener = adListener;
	}

	public static void setUserCookies(Map<String, String> cookies)
	{
		userCookies = cookies;
	}

	public static boolean isAdAvailable(Context context, String adSpaceName, FlurryAdSize size, long timeout)
	{
		return readySpaces.contains(adSpaceName);
	}

	public static void fetchAd(Context context, final String adSpaceName, ViewGroup viewGroup, FlurryAdSize size)
	{
		post(() -> {
			if (initialized)
			{
				readySpaces.add(adSpaceName);
				listener.spaceDidReceiveAd(adSpaceName);
			}
			else
			{
				listener.spaceDidFailToReceiveAd(adSpaceName);
			}
		});
	}

	public static void displayAd(Context context, final String adSpaceName, ViewGroup viewGroup)
	{
		post(() -> {
			if (readySpaces.remove(adSpaceName))
			{
				listener.onAdOpened(adSpaceName);
				listener.onAdClosed(adSpaceName);
			}
			else
			{
				listener.spaceDidFailToReceiveAd(adSpaceName);
			}
		});
	}

	/** Test read-out: the cookies last set. */
	public static Map<String, String> getUserCookies()
	{
		return userCookies;
	}

	private static void post(Runnable r)
	{
		new Handler(Looper.getMainLooper()).post(r);
	}
}
