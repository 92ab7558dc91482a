package com.belriza.api.model;

import org.json.JSONObject;

/**
 * Answer to a session create: the session's id and token, the VM address and the app it runs.
 */
public class CreateSessionResponse extends ServerResponse {

	public CreateSessionResponse(JSONObject json) {
		super(json);
	}

	/**
	 * optLong gives 0 when "session_id" is missing or not a number.
	 */
	public long getSessionId() {
		return getData().getLong("session_id");
	}

	public String getSessionToken() {
		return getData().getString("session_token");
	}

	public String getHost() {
		return getData().getString("host");
	}

	public int getStartPort() {
		// 0 when the answer carries no port.
		return getData().getInt("port", 0);
	}

	public AppInfo getAppInfo() {
		return new AppInfo(getData().getObject("app"));
	}

	public CampaignInfo getCampaignInfo() {
		return new CampaignInfo(getData().getObject("campaign"));
	}
}
