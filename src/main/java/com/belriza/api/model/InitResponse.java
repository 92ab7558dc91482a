/*
 * Parses an init server response eagerly in the constructor into lists of test machines and
 * campaigns. The feature flags are read from the response data on each call. Parsing only runs
 * when the response reports success, so a failed response leaves both lists empty.
 */
package com.belriza.api.model;

import android.util.Log;

import com.belriza.util.JSONWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InitResponse {

	public static final String TAG = InitResponse.class.getSimpleName();

	private ServerResponse response;
	private List<TestMachine> testMachines;
	private List<CampaignInfo> campaigns;

	public InitResponse(ServerResponse response) {
		this.response = response;

		// Synchronized wrappers let threads add and read entries concurrently; iterating over them
		// still needs the caller to lock on the list.
		testMachines = Collections.synchronizedList(new ArrayList<TestMachine>());
		campaigns = Collections.synchronizedList(new ArrayList<CampaignInfo>());
		
		if(response.isSuccess()) {
			JSONArray machines;
			try {
				machines = response.getData().getJSONArray("test_machines");
				// This return leaves the whole constructor, so campaigns are not parsed when the
				// test machine array is null.
				if(machines == null) return;
				for(int i = 0; i < machines.length(); i++) {
					JSONObject m = machines.getJSONObject(i);
					TestMachine machine = new TestMachine();
					machine.datacenter = m.getString("datacenter");
					machine.host = m.getString("host");
					machine.port = m.getInt("port");
					testMachines.add(machine);
				}
			} catch (JSONException e) {
				Log.w(TAG, "Error parsing machines", e);
			}

			try {
				JSONArray array = response.getData().getJSONArray("campaigns");
				for(int i = 0; i < array.length(); i++) {
					JSONObject c = array.getJSONObject(i);
					CampaignInfo campaign = new CampaignInfo(new JSONWrapper(c));
					campaigns.add(campaign);
				}
			} catch (JSONException e) {
				Log.w(TAG, "Error parsing campaigns", e);
			}
		}
	}

	public boolean isSuccess() {
		return response.isSuccess();
	}

	public boolean isEnabled() {
		return response.getData().getBoolean("enabled", false);
	}

	public boolean isBlurEnabled() {
		return response.getData().getBoolean("blur_enabled", true);
	}

	public boolean shouldTestLatency() {
		return response.getData().getBoolean("latency_test", false);
	}

	public List<TestMachine> getTestMachines() {
		return testMachines;
	}

	public List<CampaignInfo> getCampaigns() {
		return campaigns;
	}

	public static class TestMachine {
		private String datacenter;
		private String host;
		private int port;
		/**
		 * Not read from the response; it stays 0 until a caller calls setLatency.
		 */
		private int latency;

		public String getDatacenter() {
			return datacenter;
		}

		public String getHost() {
			return host;
		}

		public int getPort() {
			return port;
		}

		public void setLatency(int latency) {
			this.latency = latency;
		}

		public int getLatency() {
			return latency;
		}
	}
}
