package com.rallavel.nationzSD;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.billing.InAppBillingStandIn;
import stubs.billing.MarketBillingStandIn;
import stubs.server.AdServerStandIn;
import stubs.server.VoxelServerStandIn;

/**
 * Does the host's part for the launcher and the tests: starts the server stand-ins, binds the
 * billing stand-ins as the Play Store would, and launches MainActivity.
 */
public final class AppHost
{
	/**
	 * Holds only static helpers; it is never instantiated.
	 */
	private AppHost()
	{
	}

	public static AdServerStandIn adServer;
	public static VoxelServerStandIn voxelServer;
	public static InAppBillingStandIn inAppBilling;
	public static MarketBillingStandIn marketBilling;

	/** Starts the server stand-ins once on free loopback ports and points the settings at them. */
	public static synchronized void startServers()
	{
		try
		{
			// Only the ad server is checked; both are started together, so later calls reuse the
			// same pair across tests in one JVM.
			if (adServer == null)
			{
				adServer = AdServerStandIn.start();
				voxelServer = VoxelServerStandIn.start();
			}
		}
		catch (IOException e)
		{
			// Rethrown unchecked so callers such as prepare need not declare IOException.
			throw new UncheckedIOException(e);
		}
	}

	/** Binds the billing stand-ins for the Play Store's billing intents, as the Play Store would. */
	private static void bindBilling()
	{
		Application app = RuntimeEnvironment.getApplication();
		inAppBilling = new InAppBillingStandIn(app);
		marketBilling = new MarketBillingStandIn(app);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
			new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
			new ComponentName("com.android.vending", "InAppBillingService"), inAppBilling);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
			new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
			new ComponentName("com.android.vending", "MarketBillingService"), marketBilling);
	}

	/** Gives the host what a device has: a named Wi-Fi network and a media player that plays any source. */
	private static void prepareDevice()
	{
		ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
			true, NetworkInfo.State.CONNECTED);
		// newInstance takes no type name, so "WIFI" is written into the field directly.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(connectivity).setActiveNetworkInfo(wifi);
		// Both the active-network lookup and the lookup by type report the same network.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		// Every data source reports 60000 ms long with no preparation delay, so any path a song
		// names can be prepared.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	/** Puts the stand-ins in place: the servers, the billing services and the device. */
	public static void prepare()
	{
		startServers();
		bindBilling();
		prepareDevice();
	}

	/** Creates, starts, resumes and shows MainActivity with the stand-ins in place. */
	public static ActivityController<MainActivity> launch()
	{
		return launch(null);
	}

	/** The same, with the intent the activity opens with (null for the launcher's). */
	public static ActivityController<MainActivity> launch(Intent intent)
	{
		// Runs before the activity is built, since create() already runs onCreate.
		prepare();
		return Robolectric.buildActivity(MainActivity.class, intent).create().start().resume().visible();
	}

	/** Runs the main looper for the given real time, so background work can post its results. */
	public static void runLooper(long millis)
	{
		// The condition never holds, so this always runs the full time; 0 still runs one pass.
		runLooperUntil(() -> false, millis);
	}

	/** Runs the main looper until the condition holds or the time is up; returns the condition. */
	public static boolean runLooperUntil(BooleanSupplier condition, long millis)
	{
		// The host's clock moves with real time, so delayed tasks fall due as they would on a device.
		long start = System.currentTimeMillis();
		long last = start;
		while (true)
		{
			long now = System.currentTimeMillis();
			// Advances only by the real time since the last pass, so the clock never runs ahead;
			// the first pass advances 0 ms and runs just what is already due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
			// Checked after idling, so results posted in this pass count.
			if (condition.getAsBoolean())
			{
				return true;
			}
			// Checked after the condition, so a condition met at the deadline still returns true.
			if (now - start >= millis)
			{
				return false;
			}
			try
			{
				// Gives background threads time to post; about 50 passes a second.
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				return condition.getAsBoolean();
			}
		}
	}
}
