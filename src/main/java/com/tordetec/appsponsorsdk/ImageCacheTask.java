/*
 * An AsyncTask that reads the whole image from the URL in doInBackground and base64 encodes it on
 * one line; onPostExecute passes the URL and the result to the callback.
 */
package com.tordetec.appsponsorsdk;

import android.os.AsyncTask;
import android.util.Log;

import com.tordetec.appsponsorsdk.utils.Base64;
import com.tordetec.appsponsorsdk.utils.IOUtils;

import java.io.IOException;
import java.net.URL;

/**
 * Downloads an ad image and hands it back base64 encoded on the main thread; an empty or failed URL
 * gives an empty string.
 */
public class ImageCacheTask extends AsyncTask<String, Void, String> {
	private static final String TAG = "ImageCacheTask";

	public interface ImageCacheTaskCallback {
		void onTaskDone(String imageUrl, String imageEncoded);
	}

	private final ImageCacheTaskCallback mCallback;
	/**
	 * Written in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on the
	 * main thread, so the callback gets the URL this task was given, null included.
	 */
	private String mImageUrl;

	public ImageCacheTask(ImageCacheTaskCallback callback) {
		mCallback = callback;
	}

	@Override
	protected String doInBackground(String... urls) {
		mImageUrl = urls[0];
		if (mImageUrl == null || mImageUrl.equals("")) {
			return "";
		}
		try {
			// IOUtils closes the stream. Only IOException is caught, so a malformed URL or a
			// connection or read error each end as an empty string.
			byte[] image = IOUtils.toByteArray(new URL(mImageUrl).openStream());
			return Base64.encodeToString(image, Base64.NO_WRAP);
		} catch (IOException e) {
			Log.w(TAG, "image download failed: " + mImageUrl, e);
			return "";
		}
	}

	@Override
	protected void onPostExecute(String imageEncoded) {
		mCallback.onTaskDone(mImageUrl, imageEncoded);
	}
}
