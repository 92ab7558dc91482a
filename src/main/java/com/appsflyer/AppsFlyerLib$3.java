/*
 * Receives attribution results: on success it merges the incoming entries into the map given at
 * construction, saves that map as JSON under "deeplinkAttribution" and passes it to
 * AppsFlyerLib.access$4100. On failure it saves the unmerged map and reports the cause, but only
 * when a conversion listener is set.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLib$3 implements AFRDVersionCalculator.AttributionListener {
	private AppsFlyerLib lib;
	private Map attributionData;
	private WeakReference contextRef;

	AppsFlyerLib$3(AppsFlyerLib lib, Map attributionData, WeakReference contextRef) {
		this.lib = lib;
		this.attributionData = attributionData;
		this.contextRef = contextRef;
	}

	@Override
	public final void handleAttributionData(Map<String, String> data) {
		// The stored map is changed in place, and an incoming key replaces any earlier value for
		// that key.
		for (String key : data.keySet()) {
			attributionData.put(key, data.get(key));
		}
		sendDeepLinkAttribution(attributionData);
		AppsFlyerLib.access$4100(attributionData);
	}

	@Override
	public final void handleAttributionFailure(String cause) {
		// Without a listener, a failure neither saves data nor reports the cause.
		if (AppsFlyerLib.conversionDataListener != null) {
			sendDeepLinkAttribution(attributionData);
			AppsFlyerLib.conversionDataListener.onAttributionFailure(cause);
		}
	}

	// Stores the attribution data as JSON while the context is still alive.
	private void sendDeepLinkAttribution(Map<String, String> attributionData) {
		// The weak reference may already be cleared, and then the save is skipped without notice.
		if (contextRef.get() != null) {
			JSONObject deepLinkJsonObj = new JSONObject(attributionData);
			String strValue = deepLinkJsonObj.toString();
			AppsFlyerLib.saveStringPreference((Context) contextRef.get(), "deeplinkAttribution", strValue);
		}
	}
}
