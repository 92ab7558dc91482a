// Stand-in for the AppsFlyer SDK's AppsFlyerLib: keeps the dev key, Android id and tracked events,
// and when an activity resumes with a deep-link URI after startTracking, hands the URI's query
// parameters to the app's AppsFlyerLib$3, which stores them in the "deeplinkAttribution"
// preference. It holds no anonymous classes, so javac emits no AppsFlyerLib$3 of its own.
package com.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class AppsFlyerLib
{
	/** SharedPreferences file that saveStringPreference writes. */
	public static final String			PREFS_NAME		= "appsflyer-data";

	interface ConversionDataListener
	{
		void onAttributionFailure(String cause);
	}

	// AppsFlyerLib$3 reads it; the app registers none.
	static ConversionDataListener		conversionDataListener;
	private static final AppsFlyerLib	instance		= new AppsFlyerLib();

	private String						devKey;
	private String						androidId;
	private final Map<String, Map<String, Object>>	events	= new HashMap<String, Map<String, Object>>();

	public static AppsFlyerLib getInstance()
	{
		return instance;
	}

	public void setAndroidIdData(String androidId)
	{
		this.androidId = androidId;
	}

	public void startTracking(Application application, String devKey)
	{
		this.devKey = devKey;
		application.registerActivityLifecycleCallbacks(new DeepLinkWatcher());
	}

	public void trackEvent(Context context, String eventName, Map<String, Object> eventValues)
	{
		// Kept in memory only; the SDK sends the event to its servers.
		events.put(eventName, eventValues);
	}

	static void saveStringPreference(Context context, String key, String value)
	{
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
	}

	static void access$4100(Map<String, String> attributionData)
	{
		Log.d("AppsFlyer", "deep-link attribution: " + attributionData);
	}

	public String getDevKey()
	{
		return devKey;
	}

	public String getAndroidIdData()
	{
		return androidId;
	}

	/** The values of the last tracked event with this name, or null. */
	public Map<String, Object> getTrackedEvent(String eventName)
	{
		return events.get(eventName);
	}

	private class DeepLinkWatcher implements Application.ActivityLifecycleCallbacks
	{
		@Override
		public void onActivityResumed(Activity activity)
		{
			Uri uri = activity.getIntent().getData();
			if (uri != null)
			{
				Map<String, String> params = new HashMap<String, String>();
				for (String name : uri.getQueryParameterNames())
					params.put(name, uri.getQueryParameter(name));
				new AppsFlyerLib$3(AppsFlyerLib.this, new HashMap<String, String>(),
					new WeakReference<Context>(activity)).handleAttributionData(params);
			}
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState)
		{
		}

		@Override
		public void onActivityStarted(Activity activity)
		{
		}

		@Override
		public void onActivityPaused(Activity activity)
		{
		}

		@Override
		public void onActivityStopped(Activity activity)
		{
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState)
		{
		}

		@Override
		public void onActivityDestroyed(Activity activity)
		{
		}
	}
}
