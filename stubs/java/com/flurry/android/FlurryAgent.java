// Stand-in for the Flurry Analytics SDK's FlurryAgent: a session with its key, and the events
// logged since the session started, readable by tests.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FlurryAgent
{
	private static String		sessionKey;
	private static List<String>	events	= new ArrayList<String>();

	public static void onStartSession(Context context, String apiKey)
	{
		sessionKey = apiKey;
		events = new ArrayList<String>();
	}

	public static void onEndSession(Context context)
	{
		sessionKey = null;
	}

	public static void logEvent(String eventId)
	{
		events.add(eventId);
	}

	public static void logEvent(String eventId, Map<String, String> parameters)
	{
		events.add(eventId + " " + new TreeMap<String, String>(parameters));
	}

	/** Test read-out: the key of the running session, null when none runs. */
	public static String getSessionKey()
	{
		return sessionKey;
	}

	/** Test read-out: the events of the last session started, e.g. "win {level=3}". */
	public static List<String> getSessionEvents()
	{
		return events;
	}
}
