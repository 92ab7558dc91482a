package com.belriza.sdk;

import com.belriza.api.ApiClient;

/**
 * Images the SDK always keeps cached, served under the API's /static/ path.
 */
public enum StaticAsset {
	INTERSTITIAL_CLOSE_BUTTON("interstitial_close_button.png");

	private final String mAssetKey;

	StaticAsset(String assetKey) {
		mAssetKey = assetKey;
	}

	public String getAssetKey() {
		return mAssetKey;
	}

	public String getRemoteURL() {
		// Follows the current base URL: "<base>/static/interstitial_close_button.png".
		return ApiClient.getBaseURL() + "/static/" + mAssetKey;
	}
}
