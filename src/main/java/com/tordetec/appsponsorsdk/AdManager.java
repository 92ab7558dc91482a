/*
 * Builds one ad request per call to serverRequest: fixed fields for zone, SDK, test and
 * interstitial flags, keywords, app and device, then the caller's app-info and extra pairs, then
 * the zone's session depth. Session depth is a per-zone counter in private SharedPreferences that
 * increaseSessionDepthCount raises. serverRequest only reads it, so the caller must count each ad
 * shown. The setters change only the fields the next serverRequest reads.
 */
package com.tordetec.appsponsorsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.Locale;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * Builds the ad request: a form POST to the ad server, whose URL is the system property
 * "tordetec.ad_server_url".
 */
public class AdManager {
	public static final String MNG_SDK_VERSION = "1.0";
	public static final String AD_SERVER_URL_PROPERTY = "tordetec.ad_server_url";
	private static final String DEFAULT_AD_SERVER_URL = "http://ads.sdkvendor.example/ad";
	private static final String PREFERENCE_NAME = "com.tordetec.appsponsorsdk";
	private static final String KEY_SESSION_DEPTH = "session_depth_";

	private final Context mContext;
	private boolean mTestMode;
	private boolean mInterstitialView;
	private String mKeywords = "";
	/**
	 * Both lists are held as given, not copied, so later changes to the caller's list show up in
	 * later requests.
	 */
	private LinkedList<BasicNameValuePair> mAppInfoPairs = new LinkedList<BasicNameValuePair>();
	private LinkedList<BasicNameValuePair> mAppendParameters = new LinkedList<BasicNameValuePair>();

	public AdManager(Context context) {
		mContext = context;
	}

	public void setTestMode(boolean testMode) {
		mTestMode = testMode;
	}

	public void setAppInfoPairs(LinkedList<BasicNameValuePair> appInfoPairs) {
		mAppInfoPairs = appInfoPairs;
	}

	public void setKeywords(String keywords) {
		mKeywords = keywords;
	}

	public void setInterstitialView(boolean interstitialView) {
		mInterstitialView = interstitialView;
	}

	public void setAppendParameters(LinkedList<BasicNameValuePair> parameters) {
		mAppendParameters = parameters;
	}

	/** The ad request for the zone, with app and device info, targeting and its session depth. */
	public HttpPost serverRequest(String zoneId) {
		// A LinkedList keeps insertion order, so the fields appear in the form body in the order
		// they are added here.
		LinkedList<BasicNameValuePair> form = new LinkedList<BasicNameValuePair>();
		form.add(new BasicNameValuePair("zone_id", zoneId));
		form.add(new BasicNameValuePair("sdk_version", MNG_SDK_VERSION));
		form.add(new BasicNameValuePair("test", mTestMode ? "1" : "0"));
		form.add(new BasicNameValuePair("interstitial", mInterstitialView ? "1" : "0"));
		form.add(new BasicNameValuePair("keywords", mKeywords));
		form.add(new BasicNameValuePair("bundle_id", mContext.getPackageName()));
		form.add(new BasicNameValuePair("app_version", getAppVersion()));
		form.add(new BasicNameValuePair("os", "android"));
		form.add(new BasicNameValuePair("os_version", Build.VERSION.RELEASE));
		form.add(new BasicNameValuePair("make", Build.MANUFACTURER));
		form.add(new BasicNameValuePair("model", Build.MODEL));
		form.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
		// Caller pairs are appended after the built-in fields, so a repeated name is sent twice
		// rather than replacing the first.
		form.addAll(mAppInfoPairs);
		form.addAll(mAppendParameters);
		// Example: the first request for zone z1 sends 0; after one
		// increaseSessionDepthCount("z1") the next request sends 1. Other zones keep their own
		// counts.
		form.add(new BasicNameValuePair("session_depth", String.valueOf(getSessionDepth(zoneId))));

		// The property is read on every call, so changing it takes effect at the next request.
		HttpPost post = new HttpPost(System.getProperty(AD_SERVER_URL_PROPERTY, DEFAULT_AD_SERVER_URL));
		post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
		return post;
	}

	/** Counts one more ad shown in the zone. */
	public void increaseSessionDepthCount(String zoneId) {
		// Reads the count, adds one and writes it back with commit, which returns only after the
		// write is done.
		getPreferences().edit().putInt(KEY_SESSION_DEPTH + zoneId, getSessionDepth(zoneId) + 1).commit();
	}

	private int getSessionDepth(String zoneId) {
		return getPreferences().getInt(KEY_SESSION_DEPTH + zoneId, 0);
	}

	private SharedPreferences getPreferences() {
		return mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Returns an empty string when the package manager does not know the package.
	 */
	private String getAppVersion() {
		try {
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
