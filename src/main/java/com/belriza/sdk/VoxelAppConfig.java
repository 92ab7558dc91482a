package com.belriza.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * What a session is requested with: the campaign to run and the preferred datacenters.
 */
public class VoxelAppConfig {

	/**
	 * 0 until set.
	 */
	private long mCampaignId;
	private List<String> mDatacenters = new ArrayList<String>();

	public void setCampaignId(long campaignId) {
		mCampaignId = campaignId;
	}

	public long getCampaignId() {
		return mCampaignId;
	}

	public void setDatacenters(List<String> datacenters) {
		// A copy, so later changes to the caller's list are not seen; a null list throws.
		mDatacenters = new ArrayList<String>(datacenters);
	}

	public List<String> getDatacenters() {
		// The list itself, not a copy: changes made through it change this config.
		return mDatacenters;
	}

	@Override
	public String toString() {
		return "campaign " + mCampaignId + ", datacenters " + mDatacenters;
	}
}
