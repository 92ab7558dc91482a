package com.belriza.sdk;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * Manages caching and fetching of assets required by the Voxel SDK.
 *
 */
@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class AssetManager {
	
	public interface FetchListener {
		void onFetchComplete(boolean success, FetchItem item);
	}

	// tag for logging
	private static final String TAG = AssetManager.class.getSimpleName();

	// 1-day cache time
	private static final int ASSET_CACHE_PERIOD = (24 * 60 * 60 * 1000);

	// cache path
	private File mCachePath;

	public static class FetchItem {
		private String key;
		private String url;
		/**
		 * The listener is weakly held, so a pending download does not keep it alive; the reference
		 * (a campaign nothing else holds) is held until the download completes.
		 */
		private WeakReference<FetchListener> listener;
		private Object reference;
		private File path;
		private boolean success;
		
		public FetchListener getListener() {
			return listener == null ? null : listener.get();
		}
		public String getUrl() { return url; }
		public String getKey() { return key; }
		public File getPath() { return path; }
		public Object getReference() {
			return reference;
		}
		public boolean isSuccess() { return success; }
		
	}
	
	/**
	 * Creates the asset manager using the given cache directory
	 * @param cachePath directory in which assets are cached; created if it does not exist
	 */
	public AssetManager(File cachePath) throws FileNotFoundException {
		// Fails fast with FileNotFoundException when the directory can neither be created nor
		// written.
		this.mCachePath = cachePath;
		if (!mCachePath.exists()) {
			if (!mCachePath.mkdirs()) {
				throw new FileNotFoundException("Could not create cache path: " + cachePath);
			}
		}
		if (!mCachePath.canWrite()) {
			throw new FileNotFoundException("Cache path: " + cachePath + " is not writable");
		}
	}

	/**
	 * Refreshes the set of static assets.  Downloads all of them if they are not currently
	 * cached
	 */
	public void fetchStaticAssets() {

		for (StaticAsset asset : StaticAsset.values()) {
			fetchItem(asset.getAssetKey(), asset.getRemoteURL());
		}

	}

	/**
	 * Fetches the specified resource from the server if it is not already cached
	 * @param key key of the resource
	 * @param remoteURL fully-qualified URL of the resource
	 */
	public void fetchItem(String key, String remoteURL, Object reference, FetchListener listener) {
		FetchItem item = new FetchItem();
		item.key = key;
		item.url = remoteURL;
		// A null listener or reference leaves the field null and the getters return null.
		if (listener != null) {	item.listener = new WeakReference<AssetManager.FetchListener>(listener); }
		if (reference != null) { item.reference = reference; }
		FetchTask task = new FetchTask();
		task.execute(item);
	}
	
	public void fetchItem(String key, String remoteURL) {
		fetchItem(key, remoteURL, null, null);
	}

	/**
	 * Retrieves the file for the specified resource if it exists within cache currently
	 * @param key Key of the resource whose file should be retrieved
	 * @return The <code>File</code> that contains the resource data, or null if it does not
	 * 	exist in the cache
	 */
	public File getCachedFile(String key) {
		File file;
		try {
			file = resolveCacheFile(key);
		} catch (IOException e) {
			return null;
		}
		// A key outside the cache directory or an unreadable file both give null, which FetchTask
		// treats as not cached.
		if (!file.canRead()) { file = null; }
		return file;
	}

	/**
	 * Resolves the file for the given key, ensuring that it lies within the cache directory
	 * @param key Key of the resource
	 * @return The <code>File</code> for the resource within the cache directory
	 * @throws IOException if the key does not resolve to a location inside the cache directory
	 */
	private File resolveCacheFile(String key) throws IOException {
		// Keys come from remote data, so each is canonicalized and must stay under the cache
		// directory; a key such as "../x" is rejected.
		File file = new File(mCachePath, key);
		String basePath = mCachePath.getCanonicalFile().getPath();
		// The trailing separator stops a sibling such as "cache2" matching a base of "cache".
		if (!basePath.endsWith(File.separator)) { basePath += File.separator; }
		if (!file.getCanonicalFile().getPath().startsWith(basePath)) {
			throw new IOException("Asset key resolves outside cache path: " + key);
		}
		return file;
	}
	
	/**
	 * Performs any cleanup required to ensure that this asset does not persist in the cache
	 * @param key Key of the asset to cleanup
	 */
	public void cleanup(String key) {
		File file = getCachedFile(key);
		if (file != null && file.exists()) {
			// The file is only marked for deletion when the process ends, not removed now.
			file.deleteOnExit();
		}
	}

	/*** PRIVATE MEMBER FUNCTIONS ***************************************************************************************/
	
	/**
	 * AsyncTask that fetches the files for an asset
	 */
	private class FetchTask extends AsyncTask<FetchItem, Void, FetchItem> {

		@Override
		protected FetchItem doInBackground(FetchItem... params) {
			
			if (params.length == 0) { return null; }
			
			FetchItem item = params[0];
			File cachedItem = getCachedFile(item.getKey());
			// Downloads when the file is absent or at least ASSET_CACHE_PERIOD old; fresher files
			// are reused without a request.
			if (cachedItem == null || (System.currentTimeMillis() - cachedItem.lastModified()) >= ASSET_CACHE_PERIOD) {
				Log.v(TAG, "Fetching item: " + item.getKey());
				HttpClient httpClient = VoxelSDK.getApiClient().getHttpClient();
				HttpGet httpGet = new HttpGet();
				httpGet.setURI(URI.create(item.getUrl()));
				
				// Stays false on any network, status or write error, so listeners see the failure
				// through isSuccess().
				item.success = false;
				
				HttpResponse httpResponse = null;
				try {
					httpResponse = httpClient.execute(httpGet);
				} catch (ClientProtocolException e) {
				} catch (IOException e) {
				}
				
				if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity httpEntity = httpResponse.getEntity();
					if (httpEntity != null) {
						try {
							item.path = resolveCacheFile(item.key);
							if (!item.path.exists()) { item.path.createNewFile(); }
	
							InputStream instream;
							instream = httpEntity.getContent();
							// The file is overwritten in full, not appended.
							FileOutputStream outstream = new FileOutputStream(item.path, false);
							byte[] b = new byte[2048];
							int l = -1;
							while ((l = instream.read(b)) >= 0) {
								outstream.write(b, 0, l);
							}
	
							instream.close();
							outstream.close();
	
							// The timestamp starts the freshness period used by the check above.
							item.path.setLastModified(System.currentTimeMillis());
							item.success = true;
							Log.v(TAG, "Successfully fetched " + item.getKey());
						} catch (IllegalStateException e) {
	
						} catch (IOException e) {
							// A download cut short leaves no file to pass for a fresh copy later.
							if (item.path != null) { item.path.delete(); }
						}
					}
				}
				// A failed download frees its pooled connection too.
				if (httpResponse != null) { EntityUtils.consumeQuietly(httpResponse.getEntity()); }
			} else {
				// still fresh in the cache
				item.success = true;
			}
			
			return item;
			
		}
		
		@Override
		protected void onPostExecute(FetchItem item) {
			// The listener may have been collected meanwhile, in which case the result is dropped.
			FetchListener listener = item.getListener();
			if (listener != null) {
				listener.onFetchComplete(item.isSuccess(), item);	
			}
		}
	}
}
