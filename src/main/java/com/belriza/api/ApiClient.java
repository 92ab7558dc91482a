/*
 * Builds and sends each Voxel API call as one JSON POST to the base URL plus a path, and returns
 * the parsed JSON answer, which init, requestAd and createSession wrap in response models. The
 * setters hold shared state that post merges into every body: the token, the bundle id, the
 * connectivity and, unless the call supplies its own, the device. Set them before making requests
 * so those fields are present. When a secret key is set, the exact body text is signed and the hex
 * signature is sent as a header. One pooled HTTP client serves all calls.
 */
package com.belriza.api;

import android.util.Log;

import com.belriza.api.model.CampaignInfo;
import com.belriza.api.model.CreateSessionResponse;
import com.belriza.api.model.DeviceInfo;
import com.belriza.api.model.InitResponse;
import com.belriza.api.model.ServerResponse;
import com.belriza.sdk.VoxelAppConfig;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Client of the Voxel API: JSON posted over HTTP to the base URL in the system property
 * {@code voxel.api_url}. Every request carries the API token, bundle id, connectivity and device,
 * and is signed with the secret key (HMAC-SHA256 of the body, header X-Voxel-Signature).
 */
public class ApiClient {
	private static final String TAG = ApiClient.class.getSimpleName();

	// Pooled, because the SDK's background tasks and asset downloads share this client.
	private final DefaultHttpClient httpClient = new DefaultHttpClient(new PoolingClientConnectionManager());

	/**
	 * These are set through the setters and read by post on each request; a null secretKey sends
	 * requests unsigned.
	 */
	private String token;
	private String secretKey;
	private DeviceInfo deviceInfo;
	private String bundleId;
	private String connectivity;

	/**
	 * The property is read on every call, so a change to it applies to the next request and the
	 * next asset URL built from it.
	 */
	public static String getBaseURL() {
		return System.getProperty("voxel.api_url", "http://api.sdkvendor.example/v1");
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	public void setDeviceInfo(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	public void setBundleId(String bundleId) {
		this.bundleId = bundleId;
	}

	public void setConnectivity(String connectivity) {
		this.connectivity = connectivity;
	}

	public HttpClient getHttpClient() {
		return httpClient;
	}

	public InitResponse init(DeviceInfo device, String version, DeviceInfo.Orientation orientation) throws IOException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("device", toJSON(device));
		params.put("sdk_version", version);
		// The ENGLISH locale keeps the lower-casing independent of the device language, so a
		// PORTRAIT name gives "portrait".
		params.put("orientation", orientation.toString().toLowerCase(Locale.ENGLISH));
		return new InitResponse(new ServerResponse(post("/init", params)));
	}

	/**
	 * @return the campaign the server chose (the one asked for with "campaign_id", or its next one),
	 * or null when it has none
	 */
	public CampaignInfo requestAd(Map<String, Object> params) throws IOException {
		ServerResponse response = new ServerResponse(post("/ads", params));
		// An answer without "success": true yields null, not a CampaignInfo.
		return response.isSuccess() ? new CampaignInfo(response.getData()) : null;
	}

	public CreateSessionResponse createSession(VoxelAppConfig config) throws IOException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("campaign_id", config.getCampaignId());
		params.put("datacenters", config.getDatacenters());
		return new CreateSessionResponse(post("/sessions", params));
	}

	public void reportEvent(Map<String, Object> properties) {
		try {
			// Failures are only logged, so event reporting does not pass IOException on to the
			// caller.
			post("/events", properties);
		} catch (IOException e) {
			Log.w(TAG, "Could not report event", e);
		}
	}

	public void logSessionEvent(long sessionId, String sessionToken, Map<String, Object> properties) {
		// The map is copied so the caller's map is left unchanged; session_token is put afterwards
		// and replaces any property of the same name.
		Map<String, Object> params = new HashMap<String, Object>(properties);
		params.put("session_token", sessionToken);
		try {
			post("/sessions/" + sessionId + "/log", params);
		} catch (IOException e) {
			Log.w(TAG, "Could not log session event", e);
		}
	}

	public void updateSessionMetrics(long sessionId, String sessionToken, boolean isAppStart, Map<String, Object> stats) throws IOException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("session_token", sessionToken);
		params.put("app_start", isAppStart);
		params.put("stats", stats);
		// Unlike the two event calls, this one lets failures reach the caller.
		post("/sessions/" + sessionId + "/metrics", params);
	}

	private JSONObject post(String path, Map<String, Object> params) throws IOException {
		try {
			JSONObject body = new JSONObject(params);
			// The common fields are put after the call's params, so they replace params of the
			// same name; put with a null value removes the key, so an unset token or bundle id
			// leaves that field out.
			body.put("api_token", token);
			body.put("bundle_id", bundleId);
			body.put("connectivity", connectivity);
			// A device given by the call, as init gives one, wins over the stored deviceInfo.
			if (!body.has("device") && deviceInfo != null) {
				body.put("device", new JSONObject(toJSON(deviceInfo)));
			}
			// The body is signed and sent as this one string, so the signature covers exactly the
			// bytes posted.
			String text = body.toString();
			HttpPost request = new HttpPost(getBaseURL() + path);
			request.setEntity(new StringEntity(text, ContentType.APPLICATION_JSON));
			if (secretKey != null) {
				request.setHeader("X-Voxel-Signature", sign(text));
			}
			HttpResponse response = httpClient.execute(request);
			// The answer must be a JSON object; any other text raises JSONException, which is
			// rethrown below as an IOException naming the path.
			return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
		} catch (JSONException e) {
			throw new IOException("Bad JSON exchanged with " + path, e);
		}
	}

	private String sign(String text) throws IOException {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secretKey.getBytes("UTF-8"), "HmacSHA256"));
			StringBuilder hex = new StringBuilder();
			// HMAC-SHA256 gives 32 bytes, printed as 64 lowercase hex digits; %02x pads each byte,
			// so 10 gives "0a" and -1 gives "ff".
			for (byte b : mac.doFinal(text.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (GeneralSecurityException e) {
			throw new IOException("Could not sign request", e);
		}
	}

	/**
	 * The keys are the server's field names; the form factor is sent as its server number rather
	 * than its enum name.
	 */
	private static Map<String, Object> toJSON(DeviceInfo device) {
		Map<String, Object> json = new HashMap<String, Object>();
		json.put("platform", device.getPlatform());
		json.put("platform_version", device.getPlatformVersion());
		json.put("device_id", device.getDeviceId());
		json.put("device_id_type", device.getDeviceIdType());
		json.put("name", device.getName());
		json.put("manufacturer", device.getManufacturer());
		json.put("model", device.getModel());
		json.put("screen_width", device.getScreenWidth());
		json.put("screen_height", device.getScreenHeight());
		json.put("form_factor", device.getFormFactor().getServerValue());
		return json;
	}
}
