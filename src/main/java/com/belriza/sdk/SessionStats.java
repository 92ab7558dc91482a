/*
 * Collects one session's metrics from any thread under a single lock, and getStats hands out a
 * copy.
 */
package com.belriza.sdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Metrics of one session, sent with updateSessionMetrics; timers store their elapsed ms under
 * their own name.
 */
public class SessionStats {

	private final Map<String, Object> mStats = new HashMap<String, Object>();
	private final Map<String, Long> mTimers = new HashMap<String, Long>();

	public SessionStats(Context context) {
	}

	public synchronized void put(String key, Object value) {
		mStats.put(key, value);
	}

	public synchronized void startTimerFor(String name) {
		mTimers.put(name, System.currentTimeMillis());
	}

	public synchronized void finishTimerFor(String name) {
		// Because the start is removed here, a second finish, or a finish with no start, stores
		// nothing.
		Long start = mTimers.remove(name);
		if (start != null) {
			// A timer started at 1000 ms and finished at 1750 ms stores 750.
			mStats.put(name, System.currentTimeMillis() - start);
		}
	}

	public synchronized Map<String, Object> getStats() {
		return new HashMap<String, Object>(mStats);
	}
}
