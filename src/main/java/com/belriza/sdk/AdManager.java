package com.belriza.sdk;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.belriza.api.model.AppIcon;
import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CampaignInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Manages ad display logic
 */
@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class AdManager implements AssetManager.FetchListener {

	// Tag for logging
	private static final String TAG = AdManager.class.getSimpleName();
	
	/**
	 * Target number of campaigns held ready; fetch() only requests the shortfall, e.g. one queued
	 * campaign means one more is requested.
	 */
	private static final int NUM_TO_FETCH = 2;
	
	private List<CampaignInfo> campaigns;
	private Map<Long,Set<AdFetchListener>> listeners;
	
	public static CampaignInfo overrideCampaignInfo = null;
	
	protected interface AdFetchListener {
		void onAdFetched(CampaignInfo campaign);
	}
	
	public AdManager() {
		campaigns = Collections.synchronizedList(new ArrayList<CampaignInfo>());
		listeners = Collections.synchronizedMap(new HashMap<Long, Set<AdFetchListener>>());
	}
	
	/**
	 * Fetches new advertisement(s) from the ad server, and downloads all assets
	 */
	public void fetch() {
		// No request is made while the queue already holds NUM_TO_FETCH or more, so repeated calls
		// do not pile up tasks.
		if (campaigns.size() < NUM_TO_FETCH) {
			FetchAdTask fetchTask = new FetchAdTask();
			String campaignOverride = System.getProperty("voxel.override_campaign_id");
			if (campaignOverride == null) {
				fetchTask.execute((long) NUM_TO_FETCH - campaigns.size());
			} else {
				// A second task parameter makes FetchAdTask send it as campaign_id; the string
				// must parse as a long or this throws NumberFormatException.
				fetchTask.execute((long) NUM_TO_FETCH - campaigns.size(), Long.parseLong(campaignOverride));
			}
		}
	}
	
	/**
	 * Delivers the campaign at once when it is already queued; otherwise the listener waits in the
	 * per-campaign set until addCampaign delivers it. Another request is started on every call,
	 * even if one is already pending for the same id.
	 */
	public void fetch(long campaign_id, AdFetchListener listener) {
		CampaignInfo campaignInfo = getCampaignById(campaign_id, false);
		if (campaignInfo != null) {
			if (listener != null) {
				listener.onAdFetched(campaignInfo);
			}
		} else {
			Set<AdFetchListener> listenerSet = listeners.get(campaign_id);
			if (listenerSet == null) {
				// The set is synchronized because addCampaign iterates it once the assets have
				// arrived.
				listenerSet = Collections.synchronizedSet(new HashSet<AdManager.AdFetchListener>());
				listeners.put(campaign_id, listenerSet);
			}
			if (listener != null) {
				listenerSet.add(listener);
			}
			
			FetchAdTask fetchTask = new FetchAdTask();
			// Count of one plus the id, so doInBackground takes the two-parameter branch and asks
			// for this campaign.
			fetchTask.execute(new Long(1), campaign_id);
		}
	}
	
	public CampaignInfo getCampaignById(long campaign_id, boolean remove) {
		CampaignInfo value = null;
		// Iterating a synchronized list needs the list's own lock; the removal below happens after
		// that lock is released.
		synchronized (campaigns) {
			for (CampaignInfo campaignInfo : campaigns) {
				if (campaignInfo.getCampaignId() == campaign_id) {
					value = campaignInfo;
					break;
				}
			}
		}
		
		if (value != null && remove) {
			campaigns.remove(value);
		}
		
		return value;
	}
	
	/**
	 * Gets next ad for display
	 * @return the next <code>CampaignInfo</code> for display if there is one, null otherwise
	 */
	public CampaignInfo getNextAd() {
		CampaignInfo campaignInfo = null;

		// Use the override campaign if provided
		if (overrideCampaignInfo != null) {
			campaignInfo = overrideCampaignInfo;
		} else if (!hasAd()){
			// start an async fetch
			fetch();
		} else {
			// Removes the campaign, so each queued campaign is handed out only once; the override
			// campaign is never consumed.
			campaignInfo = campaigns.remove(0);
		}

		return campaignInfo;
	}

	/**
	 * Returns true if there is an ad ready for display
	 * @return True if there is a campaign available for display, false otherwise
	 */
	public boolean hasAd() {
		return (overrideCampaignInfo != null || campaigns.size() > 0);
	}
	
	/**
	 * Refreshes campaign info from a processed ad server result
	 * @param campaign campaign whose assets to fetch
	 */
	protected void fetchCampaignAssets(CampaignInfo campaign) {
		// Skips campaigns already queued, so a campaign repeated in a response is not queued
		// twice.
		if (!this.campaigns.contains(campaign)) {
			AssetManager assetManager = VoxelSDK.getAssetManager();
			
			boolean done = true;
			if (campaign.getPrerollType() == CampaignInfo.PrerollType.STATIC) {
				for (CampaignInfo.Creative creative : campaign.getCreatives()) {
					// A creative without an image URL is marked uncached and is not downloaded.
					if (creative.getImageURL() == null || creative.getImageURL().length() == 0) {
						creative.setCached(false);
					} else {
						done = false;
						assetManager.fetchItem(creative.getAssetKey(), creative.getImageURL(), campaign, this);
					}
				}
			}

			AppInfo appInfo = campaign.getAppInfo();
			if (appInfo != null) {
				AppIcon icon = appInfo.getIcon();
				if (icon != null && icon.getURL() != null) {
					done = false;
					assetManager.fetchItem(icon.getAssetKey(), icon.getURL(), campaign, this);
				}
			}

			// When nothing needs downloading the campaign is queued now; otherwise onFetchComplete
			// queues it once its assets arrive.
			if (done) {
		    	addCampaign(campaign);
			}
		}
	}

	protected void addCampaign(CampaignInfo campaignInfo) {
		if (campaignInfo != null) {
			this.campaigns.add(campaignInfo);
			Set<AdFetchListener> listenerSet = listeners.get(campaignInfo.getCampaignId());
			if (listenerSet != null) {
				for (AdFetchListener listener : listenerSet) {
					listener.onAdFetched(campaignInfo);
				}
				
				// Listeners are notified once; later additions for this id need another
				// fetch(long, AdFetchListener).
				listeners.remove(campaignInfo.getCampaignId());
			}
		}
	}
	
	/**
	 * Function that should be called after an ad has been displayed to ensure that all resource data
	 * associated with the display campaign is disposed of properly.  Also triggers a fetch for more
	 * data
	 * @param campaignInfo <code>CampaignInfo</code> containing assets to dispose of
	 */
	protected void displayedAd(CampaignInfo campaignInfo) {
		if (campaignInfo != null) {
			for (CampaignInfo.Creative c : campaignInfo.getCreatives()) {
				VoxelSDK.getAssetManager().cleanup(c.getAssetKey());
			}
			fetch();
		}
	}

	/**
	 * AsyncTask that fetches the ad
	 */
	private class FetchAdTask extends AsyncTask<Long, Void, CampaignInfo> {

		@Override
		protected CampaignInfo doInBackground(Long... params) {
			CampaignInfo campaignInfo;
			try {
				Log.d(TAG, "Fetching voxel ads");
				Map<String, Object> queryParams = new HashMap<String, Object>();
				// Two parameters mean a specific campaign was asked for; the first, the count, is
				// not sent.
				if (params.length == 2) {
					queryParams.put("campaign_id", params[1]);
				}
				campaignInfo = VoxelSDK.getApiClient().requestAd(queryParams);
			} catch (IOException e) {
				Log.w(TAG, "Could not fetch voxel ad", e);
				// A network failure yields null, and onPostExecute then does nothing.
				campaignInfo = null;
			}
			return campaignInfo;
		}

		@Override
		protected void onPostExecute(CampaignInfo campaignInfo) {
			if (campaignInfo != null) {
				fetchCampaignAssets(campaignInfo);
			}
		}

	}

	@Override
	public void onFetchComplete(boolean success, AssetManager.FetchItem item) {
		CampaignInfo campaignInfo = (CampaignInfo) item.getReference();
		// might be null if hit an error or timeout before this completes
		if (campaignInfo != null && item.isSuccess()) {
			boolean done = true;
			// check for requested override
			String campaignOverride = System.getProperty("voxel.override_campaign_id");
			// With the override property set, campaigns other than the requested one are never
			// queued.
			if (campaignOverride != null && campaignInfo.getCampaignId() != Long.parseLong(campaignOverride)) {
				Log.d(TAG, "Skipping unrequested campaign " + campaignInfo.getCampaignId());
			} else {
				// A static campaign without creatives is never marked done here.
				if (campaignInfo.getPrerollType() == CampaignInfo.PrerollType.STATIC 
							&& campaignInfo.getCreatives().isEmpty()) {
					done = false;
				}
				
				if (campaignInfo.getPrerollType() == CampaignInfo.PrerollType.STATIC) {
					for (CampaignInfo.Creative creative : campaignInfo.getCreatives()) {
						// Marks the creative matching this download; the campaign is done once every
						// creative is cached, whatever order their downloads finish in.
						if (creative.getAssetKey().equals(item.getKey())) {
							creative.setCached(true);
						}
						if (!creative.isCached()) {
							done = false;
						}
					}
				}
				// Icon downloads also call back here but set no creative flag, so they only count
				// if every creative is already cached.
				// A campaign already queued (its icon arriving after its creatives) is not queued again.
				if (done && !campaigns.contains(campaignInfo)) { // TODO: check other assets
					Log.i(TAG, "All creatives fetched for campaign " + campaignInfo.getCampaignId());
					addCampaign(campaignInfo);
				}
			}
		}
	}

}
