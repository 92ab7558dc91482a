/*
 * Tracks whether the device can reach the ad backend and which datacenters answer fastest. A
 * connectivity broadcast receiver, or startMonitoring, calls checkConnectivity, which runs
 * CheckConnectivityTask in the background: it calls the API client's init when the cached test
 * machine list is missing or older than ten minutes, passes returned campaigns to the ad manager,
 * stores server flags and keeps the machine list. A native latency tester is then started per
 * machine, and onLatencyTestComplete gathers per-machine results until enough have arrived, ranks
 * datacenters by average latency, sets isConnectable and minimumLatency, and frees the testers on
 * the main thread. The isChecking flag keeps one test round running at a time and makes results
 * arriving outside a round ignored.
 */
package com.belriza.sdk;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belriza.api.model.CampaignInfo;
import com.belriza.api.model.DeviceInfo;
import com.belriza.api.model.InitResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The internet connection monitor looks for connectivity changes and monitors connection to the
 * internet in general. 
 *
 */
@TargetApi(Build.VERSION_CODES.FROYO)
public class ConnectionMonitor {
	private final static String TAG = ConnectionMonitor.class.getSimpleName();
	
	/**
	 * Ten minutes in milliseconds; within this window a check reuses the cached machine list and
	 * skips the init request.
	 */
	private static final int TEST_MACHINES_CACHE_TIME = 10 * 60 * 1000;
	/**
	 * Milliseconds a round must run before it may be scored on partial results.
	 */
	private static final int MIN_TEST_TIME = 250;
	/**
	 * Datacenters whose average latency in milliseconds is above this are left out of the ranking.
	 */
	private static final int MAX_ALLOWED_LATENCY = 200;
	
	private int minimumLatency;
	private BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
				ConnectivityManager connectivityManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
				// On a usable network the check runs at once and again 100 ms later; removing the
				// pending runnable first keeps a burst of broadcasts from queuing several delayed
				// checks.
				if (networkInfo != null && networkInfo.isConnected()) { 
					Log.i(TAG, "Network changed, connectable");
					handler.removeCallbacks(checkConnectivityRunnable);
					handler.postDelayed(checkConnectivityRunnable, 100);
					checkConnectivity();
				} else {
					Log.i(TAG, "Network disconnected");
					// A disconnect only clears the flag; bestDatacenters keeps its last contents.
					isConnectable = false;
					return;
				}
			}
		}
	};
	private boolean firstOnline;
	private Runnable checkConnectivityRunnable = new Runnable() {
		@Override
		public void run() {
			checkConnectivity();
		}
	};

	private List<String> bestDatacenters = new ArrayList<String>();
	private List<InitResponse.TestMachine> testMachines;
	private boolean isChecking = false;
	
	private boolean isConnectable = false;
	private long testMachinesFetchTime;
	
	private List<Integer> latencyTesters = new ArrayList<Integer>();
	
	private int numTestsCompleted;
	private int numTestsTotal;

	private long startTime;
	private Handler handler = new Handler(Looper.getMainLooper());
	private Context monitoredContext;
	
	static class LatencyEntry implements Comparable<LatencyEntry> {
		String datacenter;
		int latency;
		@Override
		public int compareTo(LatencyEntry another) {
			// Orders by ascending latency, breaking ties by datacenter name so equal latencies
			// still sort the same way every time.
			return latency == another.latency ? datacenter.compareTo(another.datacenter) : latency < another.latency ? -1 : 1;
		}
	}
	
	private class PostTestCompletionTask extends AsyncTask<Map<String,Integer>, Void, Void> {

		@Override
		protected Void doInBackground(Map<String, Integer>... params) {
			return null;
		}
		
	}
	
	private class CheckConnectivityTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			if (testMachines == null || (System.currentTimeMillis() - testMachinesFetchTime) > TEST_MACHINES_CACHE_TIME) {
				InitResponse response = null;
				try {
					response = VoxelSDK.getApiClient().init(
							DeviceInfo.getCurrentDevice(VoxelSDK.getAppContext()),
							VoxelSDK.VERSION, 
							DeviceInfo.getCurrentOrientation(VoxelSDK.getAppContext()));
				} catch (IOException e) {
					isConnectable = false;
					isChecking = false;
					return null;
				} catch (Exception e) {
					isConnectable = false;
					isChecking = false;
					return null;
				}

				// A failed init schedules another check in ten seconds; exceptions above set no
				// retry.
				if (!response.isSuccess()) {
					handler.postDelayed(checkConnectivityRunnable, 10000);
					// Do not continue if the request was not successful
					isConnectable = false;
					isChecking = false;
					return null;
				}
				// fetch new ads while we're at it
				for (CampaignInfo campaignInfo : response.getCampaigns()) {
					VoxelSDK.getAdManager().fetchCampaignAssets(campaignInfo);
				}

				VoxelSDK.blurEnabled = response.isBlurEnabled();
				VoxelSDK.serverEnabled = response.isEnabled();
				// When the server disables the SDK the task returns without touching
				// isConnectable, so the previous value stands.
				if (!response.isEnabled()) {
					// The Voxel SDK is disabled on the server.  Don't continue with campaign
					// processing
					return null;
				}
				
				List<InitResponse.TestMachine> testMachineList = response.getTestMachines();
				// The fetch time is recorded before the latency checks, so a disabled test or an
				// empty list still counts as a fresh fetch for ten minutes.
				testMachinesFetchTime = System.currentTimeMillis();

				// stop here if testing has been disabled
				if (!response.shouldTestLatency()) { 
					isConnectable = true;
					isChecking = false;
					return null;
				}
				
				if (testMachineList == null || testMachineList.size() == 0) {
					isConnectable = false;
					isChecking = false;
					return null;
				}
				
				// otherwise, proceed with testing
				testMachines = testMachineList;
			}
			
			// Reached both after a fresh init and straight away when the cached list is still
			// valid.
			if (testMachines != null) {
				startLatencyTest();
			}
			
			return null;
		}
		
	};
	
	public void startMonitoring(Context context) {
		monitoredContext = context;
		context.registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		// start checking
		checkConnectivity();
	}
	
	public void stopMonitoring() {
		// Requires startMonitoring to have run first, since monitoredContext is only set there.
		monitoredContext.unregisterReceiver(networkChangeReceiver);
	}
	
	public boolean isConnectable() {
		return isConnectable;
	}
	
	public List<String> getBestDatacenters() {
		return bestDatacenters;
	}
	
	public int getMinimumLatency() {
		return this.minimumLatency;
	}
	
	protected void checkConnectivity() {
		CheckConnectivityTask task = new CheckConnectivityTask();
		task.execute();
		
		// Runs right after the task is queued, so the API client learns the lowercased network
		// type name while the check is still in progress.
		ConnectivityManager cm = (ConnectivityManager) VoxelSDK.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			NetworkInfo info = cm.getActiveNetworkInfo();
			// info might be null if there is not internet connection
			if (info != null) {
				VoxelSDK.getApiClient().setConnectivity(info.getTypeName().toLowerCase(Locale.ENGLISH));
			}
		} catch (SecurityException e) {
			// requires ACCESS_NETWORK_STATE permission
		}
		
	}

	private native int native_cm_latency_test(String datacenter, String host, int port);
	private native void native_cm_latency_destroy(int pointer);
	
	private void startLatencyTest() {
		// A round already in progress makes this a no-op, so overlapping checks do not restart the
		// count.
		if (!isChecking && testMachines != null) {
			isChecking = true;
			startTime = System.currentTimeMillis();
			numTestsCompleted = 0;
			numTestsTotal = testMachines.size();
			
			synchronized (latencyTesters) {
				latencyTesters.clear();
				for (InitResponse.TestMachine testMachine : testMachines) {
					// A cached machine's latency from the last round is cleared, so one that does
					// not answer this round counts as unreached.
					testMachine.setLatency(0);
					int latencyTesterPointer = native_cm_latency_test(testMachine.getDatacenter(), 
							testMachine.getHost(), testMachine.getPort());
					// Each handle is kept so it can later be passed to native_cm_latency_destroy.
					latencyTesters.add(latencyTesterPointer);
				}
			}

		}
	}
	
	public void onLatencyTestComplete(String datacenter, String host, int latency) {
		if (isChecking) {
			InitResponse.TestMachine machine = null;
			for (InitResponse.TestMachine testMachine : testMachines) {
				// Machines are matched by host only; the first machine with that host gets the
				// result.
				if (testMachine.getHost().equals(host)) {
					machine = testMachine;
					break;
				}
			}
			
			if (machine == null) {
				Log.e(TAG, "Could not find machine for host: " + host + ", dc: " + datacenter);
				return;
			}
			
			numTestsCompleted++;
			machine.setLatency(latency);
			
			// Process the results
			if (numTestsCompleted >= numTestsTotal / 2 
				&& (System.currentTimeMillis() - startTime >= MIN_TEST_TIME || numTestsCompleted >= numTestsTotal)) {
				// Processing the results based on latency stats
				Set<String> datacenterSet = new HashSet<String>();
				int bestLatency = Integer.MAX_VALUE;
				// Clearing the flag here makes any later results for this round ignored.
				isChecking = false;
				for (InitResponse.TestMachine testMachine : testMachines) {
					datacenterSet.add(testMachine.getDatacenter());
				}
				List<String> datacenters = new ArrayList<String>(datacenterSet);
				int[] counts = new int[datacenters.size()];
				int[] values = new int[datacenters.size()];
				for (InitResponse.TestMachine testMachine : testMachines) {
					// ignore machines that we never reach
					if (testMachine.getLatency() == 0) { continue; }
					int i = datacenters.indexOf(testMachine.getDatacenter());
					values[i] += testMachine.getLatency();
					counts[i]++;
					
					if (testMachine.getLatency() < bestLatency) {
						bestLatency = testMachine.getLatency();
					}
				}
			
				List<LatencyEntry> datacenterValues = new ArrayList<LatencyEntry>();
				for (int i = 0; i < datacenters.size(); i++) {
					// If the values were 0 or the count was 0, ignore the datacenter
					if (counts[i] == 0 || values[i] == 0) { continue; }
					// Integer average per datacenter: machines at 120 and 185 ms give 152, which
					// is kept; a single machine at 250 ms is skipped.
					int datacenterLatency = values[i] / counts[i];
					// Skip any that exceed the max allowed latency
					if (datacenterLatency > MAX_ALLOWED_LATENCY) { continue; }
					LatencyEntry entry = new LatencyEntry();
					entry.datacenter = datacenters.get(i);
					entry.latency = datacenterLatency;
					datacenterValues.add(entry);
				}
				
				Collections.sort(datacenterValues);
				
				bestDatacenters.clear();
				Map<String,Integer> dcLatencyMap = new HashMap<String,Integer>();
				for (LatencyEntry entry : datacenterValues) {
					bestDatacenters.add(entry.datacenter);
					dcLatencyMap.put(entry.datacenter, entry.latency);
					
				}
				// Taken over every reached machine, including those in datacenters dropped for
				// high latency; if none answered it stays Integer.MAX_VALUE.
				this.minimumLatency = bestLatency;
				
				Log.v(TAG, "preferred datacenters: " + bestDatacenters);
				
				isConnectable = !bestDatacenters.isEmpty();
				
				// reset the test machines fetch time if no connection
				if (!isConnectable) {
					// Zeroing the fetch time forces a fresh init request on the next check.
					testMachinesFetchTime = 0;
				}
				
				// Tester handles are freed on the main looper, under the same lock that guards
				// their creation.
				handler.post(new Runnable() {
					@Override
					public void run() {
						// destroy the latency testers
						synchronized (latencyTesters) {
							for (int pointer : latencyTesters) {
								native_cm_latency_destroy(pointer);
							}
							latencyTesters.clear();
						}
					}
				});
				
				// Receives the map of each ranked datacenter to its average latency.
				PostTestCompletionTask task = new PostTestCompletionTask();
				task.execute(dcLatencyMap);
			}
		}
	}
}
