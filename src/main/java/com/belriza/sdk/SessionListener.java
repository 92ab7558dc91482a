package com.belriza.sdk;

import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CampaignInfo;

/**
 * Hears a streamed session's first frame, its end and its failure, on the main thread.
 */
public interface SessionListener {
	void onSessionStarted(AppInfo appInfo, CampaignInfo campaignInfo);

	/**
	 * The frames received up to stop(); never called after onSessionFailed.
	 */
	void onSessionFinished(int frameCount);

	void onSessionFailed(int errorCode, String message);
}
