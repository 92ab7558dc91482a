/*
 * Redirects are followed in doInBackground with automatic following turned off, each Location read
 * by hand; onPostExecute, on the main thread, opens the last URL reached with ACTION_VIEW.
 */
package com.tordetec.appsponsorsdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

/**
 * Follows an ad click URL's redirects off the main thread, then opens where they end (usually the
 * store) and finishes the ad activity.
 */
public class AdClickAsyncTask extends AsyncTask<String, Void, String> {
	private static final String TAG = "AdClickAsyncTask";
	private static final int MAX_REDIRECTS = 10;

	private final Activity mActivity;

	public AdClickAsyncTask(Activity activity) {
		mActivity = activity;
	}

	@Override
	protected String doInBackground(String... urls) {
		String url = urls[0];
		try {
			// Stops after 10 requests, or once a resolved Location has a non-http scheme such as
			// market:, which is then opened without a request.
			for (int i = 0; i < MAX_REDIRECTS && url.startsWith("http"); i++) {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setInstanceFollowRedirects(false);
				int code = connection.getResponseCode();
				String location = connection.getHeaderField("Location");
				connection.disconnect();
				// A status outside 300–399, or a redirect without Location, means the current URL
				// is the destination.
				if (code < 300 || code >= 400 || location == null) {
					break;
				}
				// Relative Locations resolve against the current URL: a Location of /b on a page
				// at path /a gives the same host with path /b.
				url = URI.create(url).resolve(location).toString();
			}
		} catch (IOException e) {
			// After an I/O failure the URL reached so far is still returned and opened.
			Log.w(TAG, "click url failed: " + url, e);
		}
		return url;
	}

	@Override
	protected void onPostExecute(String url) {
		try {
			mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "nothing opens " + url);
		}
		// Finishes the ad activity whether or not anything could open the URL.
		mActivity.finish();
	}
}
