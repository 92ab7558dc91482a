/*
 * Robolectric tests that start MainActivity through AppHost and drive the Voxel SDK's ad paths:
 * the popup ad's preroll and session, campaign queueing, asset downloads, latency tests, touch
 * input and failing sessions. Each test calls launch first, which resets static SDK state and
 * waits until the connection monitor can connect; close then tears the activity down. Outcomes are
 * read from the dialogs Robolectric records, the activities started, the fields filled by
 * listener(...), and the requests kept by AppHost's Voxel and ad servers. Waits poll
 * AppHost.runLooperUntil with a 5000 limit, while idle moves the main looper's clock so timers
 * fire.
 */
package com.belriza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.belriza.api.ApiClient;
import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CampaignInfo;
import com.belriza.api.model.InitResponse;
import com.belriza.api.model.ServerResponse;
import com.belriza.sdk.ad.VoxelAppDialog;
import com.belriza.sdk.ad.VoxelAppDialog.FinishReason;
import com.belriza.sdk.view.AppDialogView;
import com.rallavel.nationzSD.AppHost;
import com.rallavel.nationzSD.MainActivity;
import com.tordetec.appsponsorsdk.PopupAd;
import com.tordetec.appsponsorsdk.PopupAdActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.Reference;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import stubs.server.VoxelServerStandIn;

/** The Voxel SDK as PopupAd initialises it from MainActivity, heard at the Voxel API and VM stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class VoxelSdkTest
{
	/**
	 * Set by launch. JUnit gives each test a fresh instance, so these fields start empty or zero
	 * in every test.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	/**
	 * Reasons from onSessionFinished in arrival order; tests compare the whole list, so a second
	 * report for one session fails them. started counts onSessionStarted calls.
	 */
	private final List<FinishReason> finished = new ArrayList<FinishReason>();
	private int started;

	/**
	 * Clears the override campaign property, which one test sets before launch, so it cannot reach
	 * later tests; then runs the activity through pause, stop and destroy.
	 */
	@After
	public void close()
	{
		System.clearProperty("voxel.override_campaign_id");
		controller.pause().stop().destroy();
	}

	/** Launches MainActivity with a popup-ad zone (null keeps the default) and waits until Voxel can connect. */
	private void launch(String zone)
	{
		// The SDK and PopupAd keep state in statics that outlive a previous test's activity, so
		// these are reset before MainActivity is created.
		VoxelSDK.reset();
		PopupAd.state = PopupAd.AdState.MNGAdStateCreated;
		PopupAd.autoDisplay = false;
		ReflectionHelpers.setStaticField(PopupAd.class, "cachedResponse", null);
		// The zone travels in the tordeTecZoneId system property only while AppHost.launch runs.
		// The old value is saved here and restored in the finally block even if launch throws.
		// Example: launch("voxel") with no earlier value sets it to voxel for the launch, then
		// clears it. A null zone leaves the property as it was.
		String saved = System.getProperty("tordeTecZoneId");
		if (zone != null)
		{
			System.setProperty("tordeTecZoneId", zone);
		}
		try
		{
			controller = AppHost.launch();
		}
		finally
		{
			if (saved == null)
			{
				System.clearProperty("tordeTecZoneId");
			}
			else
			{
				System.setProperty("tordeTecZoneId", saved);
			}
		}
		activity = controller.get();
		// Every test needs a connectable monitor before it asks for sessions or latency data, so
		// launch fails here if reaching that takes longer than the limit.
		assertTrue(AppHost.runLooperUntil(() -> VoxelSDK.getConnectionMonitor().isConnectable(), 5000));
		// A collection while the campaigns' assets download must not lose the campaigns.
		System.gc();
	}

	/**
	 * handled is what onSessionFinished returns. Tests pass false where they then expect the SDK
	 * to act on its own, as in opening the store after the timer, and true where they expect no
	 * activity to be started.
	 */
	private VoxelAppDialog.StateListener listener(final boolean handled)
	{
		return new VoxelAppDialog.StateListener()
		{
			@Override
			public void onSessionStarted()
			{
				started++;
			}

			@Override
			public boolean onSessionFinished(FinishReason reason, int frameCount)
			{
				finished.add(reason);
				return handled;
			}
		};
	}

	private static CampaignInfo campaign(long id)
	{
		// getCampaignById returns null until the campaign is held, so this polls first and reads
		// it a second time once it is there.
		assertTrue(AppHost.runLooperUntil(() -> VoxelSDK.getAdManager().getCampaignById(id, false) != null, 5000));
		return VoxelSDK.getAdManager().getCampaignById(id, false);
	}

	/** Shows the campaign's interstitial and returns the dialog once shown. */
	private <T> T display(long id, boolean handled, Class<T> type)
	{
		// Fails the test if displayInterstitial refuses the campaign, then waits for the shown
		// dialog of the expected class.
		assertTrue(VoxelSDK.displayInterstitial(activity, campaign(id), listener(handled)));
		return latest(type);
	}

	private static <T> T latest(Class<T> type)
	{
		// Only the latest dialog is checked, so an older dialog of the same class that is still
		// showing does not satisfy the wait.
		assertTrue(AppHost.runLooperUntil(() -> type.isInstance(ShadowDialog.getLatestDialog())
			&& ShadowDialog.getLatestDialog().isShowing(), 5000));
		return type.cast(ShadowDialog.getLatestDialog());
	}

	private static AppDialogView views(VoxelAppDialogImpl dialog)
	{
		// Reads the private mAppView field by reflection; renaming that field breaks every test
		// that checks the controls.
		return ReflectionHelpers.getField(dialog, "mAppView");
	}

	private static boolean frame(VoxelAppDialogImpl dialog)
	{
		// True once the view has received a frame within the limit; callers assert it before
		// reading session state.
		return AppHost.runLooperUntil(() -> dialog.getVoxelView().isFrameReceived(), 5000);
	}

	/** What the Voxel stand-in recorded of the kind for the session. */
	private static List<JSONObject> recorded(String kind, long session)
	{
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject entry : AppHost.voxelServer.recorded(kind))
		{
			// optLong gives 0 when session_id is missing, so entries without one match only a
			// session id of 0.
			if (entry.optLong("session_id") == session)
			{
				found.add(entry);
			}
		}
		return found;
	}

	private static <T extends View> T child(ViewGroup parent, Class<T> type)
	{
		// Looks only at direct children, starting from the last added, so the topmost match wins;
		// nested views need child(child(...)). Returns null when nothing matches.
		for (int i = parent.getChildCount() - 1; i >= 0; i--)
		{
			if (type.isInstance(parent.getChildAt(i)))
			{
				return type.cast(parent.getChildAt(i));
			}
		}
		return null;
	}

	private static void idle(int seconds)
	{
		// Moves the paused main looper's clock forward and runs the tasks due within that span,
		// which is how the close delays and session timers are made to fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static int creativeWidth(VoxelStaticPreroll preroll)
	{
		// Pixel width of the preroll's decoded creative, read from private mDrawable; the tests
		// tell the portrait creative (320) from the landscape one (480) by this width.
		return ((BitmapDrawable) ReflectionHelpers.getField(preroll, "mDrawable")).getBitmap().getWidth();
	}

	private static void touch(View surface, int action, float x, float y)
	{
		// Down time and event time are both now, with a single pointer and no meta state.
		long now = SystemClock.uptimeMillis();
		surface.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private static JSONObject last(String kind)
	{
		List<JSONObject> all = AppHost.voxelServer.recorded(kind);
		// An empty object instead of null lets pollers call optString before anything has arrived
		// and simply keep waiting.
		return all.isEmpty() ? new JSONObject() : all.get(all.size() - 1);
	}

	/** Waits for the Voxel API to hear an event of the type and returns it. */
	private static JSONObject event(String type)
	{
		// Only the newest event is compared, so the wait passes only while the event of this type
		// is the last one heard, not once a later event has come in.
		assertTrue(AppHost.runLooperUntil(() -> type.equals(last("event").optString("type")), 5000));
		return last("event");
	}

	/** Waits for the session's closing metrics and returns their stats. */
	private static JSONObject finalStats(long session) throws Exception
	{
		// A session is expected to send exactly two metrics reports; the second carries the
		// closing stats, such as finish_reason and num_touches.
		assertTrue(AppHost.runLooperUntil(() -> recorded("metrics", session).size() == 2, 5000));
		return recorded("metrics", session).get(1).getJSONObject("stats");
	}

	/** Tells a monitor's test machines apart by datacenter, adding delay to those far off. */
	static class DistantMonitor extends ConnectionMonitor
	{
		@Override
		public void onLatencyTestComplete(String datacenter, String host, int latency)
		{
			// Example: a far machine measured at 5 gets 305, a mid one 55, and a near or unknown
			// one keeps 5. A latency of 0 stays 0, so the added distance never turns it into a
			// positive reading.
			int distance = Map.of("mid", 50, "far", 300).getOrDefault(datacenter, 0);
			super.onLatencyTestComplete(datacenter, host, latency == 0 ? 0 : latency + distance);
		}
	}

	/** Runs a latency test over the machines (datacenter, host, port triples) and returns the datacenters kept. */
	private static List<String> latencyTest(ConnectionMonitor monitor, Object... machines) throws Exception
	{
		// Every three arguments make one machine; (mid, loopback, vm, near, localhost, vm) gives a
		// list of two machines in that order.
		JSONArray list = new JSONArray();
		for (int i = 0; i < machines.length; i += 3)
		{
			list.put(new JSONObject().put("datacenter", machines[i]).put("host", machines[i + 1]).put("port", machines[i + 2]));
		}
		// The machines are wrapped as a successful init response and parsed by InitResponse, so
		// they reach the private testMachines field in the same form an init would leave them.
		JSONObject init = new JSONObject().put("success", true).put("data", new JSONObject().put("test_machines", list));
		ReflectionHelpers.setField(monitor, "testMachines", new InitResponse(new ServerResponse(init)).getTestMachines());
		// startLatencyTest is private; the wait ends when the monitor's private isChecking flag
		// turns false.
		ReflectionHelpers.callInstanceMethod(monitor, "startLatencyTest");
		assertTrue(AppHost.runLooperUntil(() -> !(Boolean) ReflectionHelpers.getField(monitor, "isChecking"), 5000));
		return monitor.getBestDatacenters();
	}

	private void connectivityChanged(NetworkInfo network)
	{
		// A null NetworkInfo means no active network. The broadcast tells whatever listens for
		// CONNECTIVITY_ACTION to check again, and runLooper(0) runs the work it posts now.
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppHost.runLooper(0);
	}

	/** Presents MainActivity's popup ad and opens the ad activity it starts. */
	private PopupAdActivity presentAd()
	{
		activity.showTordeTecInterstitial();
		// Robolectric records started activities instead of running them, so the intent is taken
		// from the shadow, checked to target PopupAdActivity, and used to build and show that
		// activity by hand.
		assertTrue(AppHost.runLooperUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000));
		Intent ad = shadowOf(activity).getNextStartedActivity();
		assertEquals(PopupAdActivity.class.getName(), ad.getComponent().getClassName());
		return Robolectric.buildActivity(PopupAdActivity.class, ad).create().start().resume().visible().get();
	}

	@Test
	public void popupAdRunsTheVoxelInterstitialOfItsCampaign() throws Exception
	{
		launch("voxel");
		// Win hits heard before the ad is shown; the new win is then the one at index wins.
		int wins = AppHost.adServer.hits("/win/sponsor-voxel").size();
		PopupAdActivity popup = presentAd();

		// The campaign's static preroll: the portrait creative, closable at once; a tap opens the session.
		VoxelStaticPreroll preroll = latest(VoxelStaticPreroll.class);
		// 320 is the width of the portrait creative, and the close button shows at once.
		assertEquals(320, creativeWidth(preroll));
		assertEquals(View.VISIBLE, ((View) ReflectionHelpers.getField(preroll, "mCloseButton")).getVisibility());
		((View) ReflectionHelpers.getField(preroll, "mButton")).performClick();
		VoxelAppDialogImpl dialog = latest(VoxelAppDialogImpl.class);
		assertFalse(preroll.isShowing());
		// Clicking the preroll closes it, opens the session dialog and reports a static event with
		// user_action click.
		assertEquals("click", event("static").getString("user_action"));

		// The session's start is the ad's win; the timer runs and close shows after its delay.
		assertTrue(AppHost.runLooperUntil(() -> AppHost.adServer.hits("/win/sponsor-voxel").size() > wins, 5000));
		assertTrue(AppHost.adServer.hits("/win/sponsor-voxel").get(wins).endsWith("&sub4=3"));
		AppDialogView views = views(dialog);
		// The session shows progress and install at once but hides close; five seconds of looper
		// time make close appear.
		assertEquals(View.VISIBLE, views.getProgressContainer().getVisibility());
		assertEquals(View.VISIBLE, views.getInstallButton().getVisibility());
		assertEquals(View.GONE, views.getCloseButton().getVisibility());
		idle(5);
		assertEquals(View.VISIBLE, views.getCloseButton().getVisibility());

		// Close shows the postroll, whose button ends the session as a second chance: the ad's click, not the store.
		views.getCloseButton().performClick();
		// The postroll's button is a Button inside the PostrollOverlayView inside the voxel view.
		// Afterwards the popup finishes, the dialog is gone, and the popup has started exactly one
		// activity: the one whose url extra holds the ad's click path. No store activity follows.
		child(child(dialog.getVoxelView(), PostrollOverlayView.class), Button.class).performClick();
		assertTrue(AppHost.runLooperUntil(popup::isFinishing, 5000));
		assertFalse(dialog.isShowing());
		Intent click = shadowOf(popup).getNextStartedActivity();
		assertTrue(click.getStringExtra("url").contains("/click/sponsor-voxel"));
		assertNull(shadowOf(popup).getNextStartedActivity());
		// The session's closing stats name second_chance as its finish reason.
		assertEquals("second_chance", finalStats(dialog.getVoxelView().mSessionId).getString("finish_reason"));

		// With landscape qualifiers, a new preroll for the same campaign 501 picks the 480-wide
		// landscape creative.
		RuntimeEnvironment.setQualifiers("+land");
		assertEquals(480, creativeWidth(new VoxelStaticPreroll(activity, VoxelSDK.getAdManager().getCampaignById(501, false))));
	}

	@Test
	public void popupAdClickOpensTheVoxelSessionOfItsCampaign()
	{
		launch("voxel-click");
		PopupAdActivity popup = presentAd();
		WebView web = ReflectionHelpers.getField(popup, "webview");
		// The webview client is told a click page started loading, as if the ad's page had
		// navigated to its click URL; that alone must open the session dialog for campaign 502.
		shadowOf(web).getWebViewClient().onPageStarted(web, AppHost.adServer.baseUrl() + "/click/sponsor-voxel-click", null);
		VoxelAppDialogImpl dialog = latest(VoxelAppDialogImpl.class);
		assertTrue(frame(dialog));
		assertEquals(502, dialog.getVoxelView().getAppConfig().getCampaignId());
		// Back, then three seconds of looper time, must end the session, finish the popup and
		// start the click URL, whose sub4 differs from the win's in the first popup test.
		dialog.onBackPressed();
		idle(3);
		assertTrue(AppHost.runLooperUntil(popup::isFinishing, 3000));
		assertTrue(shadowOf(popup).getNextStartedActivity().getStringExtra("url").endsWith("&sub4=2"));
	}

	@Test
	public void initializeCachesAssetsAndKeepsReachableNearDatacenters() throws Exception
	{
		launch(null);
		// Initialisation must cache the interstitial close button asset, and its init request
		// carries the app's token and the SDK version.
		assertTrue(AppHost.runLooperUntil(() -> VoxelSDK.getAssetManager()
			.getCachedFile(StaticAsset.INTERSTITIAL_CLOSE_BUTTON.getAssetKey()) != null, 5000));
		JSONObject init = last("init");
		assertEquals("YOUR_VOXEL_APP_ID", init.getString("api_token"));
		assertEquals("1.4.4", init.getString("sdk_version"));
		ConnectionMonitor monitor = VoxelSDK.getConnectionMonitor();
		// With one datacenter on the server, the latency test run at launch keeps just that one.
		assertEquals(Arrays.asList(VoxelServerStandIn.DATACENTER), monitor.getBestDatacenters());

		String loopback = InetAddress.getLoopbackAddress().getHostAddress();
		int vm = AppHost.voxelServer.vmPort();
		// Binding port 0 takes a free port; closing the socket at once leaves a port with no
		// listener, used for the unreachable machine.
		int closed;
		try (ServerSocket socket = new ServerSocket(0))
		{
			closed = socket.getLocalPort();
		}
		ConnectionMonitor distant = new DistantMonitor();
		// Both machines reach the VM port. mid gets 50 added and near nothing, and the result
		// lists near before mid even though mid was given first, so kept datacenters come back
		// fastest first.
		assertEquals(Arrays.asList("near", "mid"), latencyTest(distant, "mid", loopback, vm, "near", "localhost", vm));
		assertTrue(distant.isConnectable());
		// far gets 300 added and gone cannot connect, so nothing is kept and the monitor reports
		// itself not connectable.
		assertEquals(Arrays.asList(), latencyTest(distant, "far", loopback, vm, "gone", "localhost", closed));
		assertFalse(distant.isConnectable());

		// A network change re-checks the connection; once monitoring stops, changes go unheard.
		NetworkInfo wifi = activity.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
		// The active wifi info read just above is restored after the null network, and the monitor
		// must then check again and become connectable.
		connectivityChanged(null);
		assertFalse(monitor.isConnectable());
		connectivityChanged(wifi);
		assertTrue(AppHost.runLooperUntil(monitor::isConnectable, 5000));
		// After stopMonitoring the null network goes unheard, so isConnectable stays true.
		monitor.stopMonitoring();
		connectivityChanged(null);
		assertTrue(monitor.isConnectable());
	}

	@Test
	public void overrideCampaignIsTheOneQueuedAndEachAdIsHandedOnce() throws Exception
	{
		// Set before launch so the SDK sees it while starting; close clears it.
		System.setProperty("voxel.override_campaign_id", "502");
		launch(null);
		AdManager ads = VoxelSDK.getAdManager();
		AssetManager assets = VoxelSDK.getAssetManager();
		campaign(502);
		// Campaign 501's creatives and the two apps' icons are still downloaded. The extra looper
		// run lets any late queueing happen before checking that neither 501 nor 503 is held.
		assertTrue(AppHost.runLooperUntil(() -> Stream.of("campaign_501_phone_portrait_img", "campaign_501_phone_landscape_img",
			"app_71_icon_img", "app_73_icon_img").allMatch(key -> assets.getCachedFile(key) != null), 5000));
		AppHost.runLooper(200);
		assertNull(ads.getCampaignById(501, false));
		assertNull(ads.getCampaignById(503, false));

		assertTrue(VoxelSDK.canDisplayAd());
		// The first next ad is 502. Asking again finds the queue empty, returns null and sends a
		// new ad request, which the server answers with 502 again.
		assertEquals(502, ads.getNextAd().getCampaignId());
		int asked = AppHost.voxelServer.recorded("ad").size();
		assertNull(ads.getNextAd());
		assertTrue(AppHost.runLooperUntil(() -> AppHost.voxelServer.recorded("ad").size() > asked, 5000));
		assertEquals(502, last("ad").getLong("campaign_id"));
		// 502 comes back into the ad manager from that request.
		campaign(502);
	}

	@Test
	public void blurredPrerollStartsOnItsButtonAndTheTimerEndsInTheStore() throws Exception
	{
		launch(null);
		// handled is false, so the SDK is expected to open the store itself when the timer ends.
		VoxelAppDialogImpl dialog = display(502, false, VoxelAppDialogImpl.class);
		assertTrue(frame(dialog));
		// The session request names the campaign, lists the server's datacenter first and reports
		// wifi.
		JSONObject request = last("session");
		assertEquals(502, request.getLong("campaign_id"));
		assertEquals(VoxelServerStandIn.DATACENTER, request.getJSONArray("datacenters").get(0));
		assertEquals("wifi", request.getString("connectivity"));
		assertEquals(1, started);
		AppDialogView views = views(dialog);
		// While the blurred preroll covers the session, progress and close are hidden; close shows
		// after two seconds.
		assertEquals(View.GONE, views.getProgressContainer().getVisibility());
		assertEquals(View.GONE, views.getCloseButton().getVisibility());
		idle(2);
		assertEquals(View.VISIBLE, views.getCloseButton().getVisibility());

		// The preroll's button detaches the overlay, shows progress and reports a blur event with
		// user_action click.
		child(dialog.mPrerollOverlay, Button.class).performClick();
		assertNull(dialog.mPrerollOverlay.getParent());
		assertEquals(View.VISIBLE, views.getProgressContainer().getVisibility());
		assertEquals("click", event("blur").getString("user_action"));

		// Twenty seconds of looper time bring up the postroll, and three more end the session with
		// TIMER_FINISHED; the activity then starts the store page of the campaign's app.
		idle(20);
		assertNotNull(child(dialog.getVoxelView(), PostrollOverlayView.class));
		idle(3);
		assertTrue(AppHost.runLooperUntil(() -> !finished.isEmpty(), 3000));
		assertEquals(Arrays.asList(FinishReason.TIMER_FINISHED), finished);
		assertEquals("market://details?id=com.example.voxel.racer", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void plainSessionSendsSequencedTouchesAndReportsItsEnd() throws Exception
	{
		launch(null);
		// handled is true here, so the install button must end the session without the SDK
		// starting any activity.
		VoxelAppDialogImpl dialog = display(503, true, VoxelAppDialogImpl.class);
		VoxelAppView view = dialog.getVoxelView();
		int[] heard = new int[1];
		SessionListener removed = new SessionListener()
		{
			public void onSessionStarted(AppInfo appInfo, CampaignInfo campaignInfo)
			{
				heard[0]++;
			}

			public void onSessionFinished(int frames)
			{
				heard[0]++;
			}

			public void onSessionFailed(int code, String message)
			{
				heard[0]++;
			}
		};
		// A listener added and then removed at once must hear nothing: heard stays 0 to the end.
		view.addSessionListener(removed);
		view.removeSessionListener(removed);
		assertTrue(frame(dialog));
		long session = view.mSessionId;
		// The VM must have accepted a connection carrying this view's session token.
		assertTrue(AppHost.voxelServer.recorded("vm").stream()
			.anyMatch(vm -> view.mSessionToken.equals(vm.optString("session_token")) && vm.optBoolean("accepted")));
		AppDialogView views = views(dialog);
		assertEquals(View.GONE, views.getProgressContainer().getVisibility());
		assertEquals(View.GONE, views.getCloseButton().getVisibility());
		assertEquals(View.VISIBLE, views.getInstallButton().getVisibility());

		View surface = view.getChildAt(0);
		// Down, move and up give three input records numbered 1, 2, 3, with touch types 0, 1, 2 in
		// that order; click is true for the down and the up but not for the move.
		touch(surface, MotionEvent.ACTION_DOWN, 10, 20);
		touch(surface, MotionEvent.ACTION_MOVE, 15, 25);
		touch(surface, MotionEvent.ACTION_UP, 15, 25);
		assertTrue(AppHost.runLooperUntil(() -> recorded("input", session).size() == 3, 3000));
		List<JSONObject> input = recorded("input", session);
		for (int i = 0; i < 3; i++)
		{
			assertEquals(i + 1, input.get(i).getInt("sequence"));
			assertEquals(i, input.get(i).getJSONArray("touches").getJSONObject(0).getInt("type"));
			assertEquals(i != 1, input.get(i).getBoolean("click"));
		}

		views.getInstallButton().performClick();
		assertTrue(AppHost.runLooperUntil(() -> !finished.isEmpty(), 3000));
		assertEquals(Arrays.asList(FinishReason.INSTALL_REQUESTED), finished);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(0, heard[0]);
		JSONObject stats = finalStats(session);
		assertEquals("install_requested", stats.getString("finish_reason"));
		// The whole gesture counts as one touch in the closing stats, and the session's log holds
		// a session started entry.
		assertEquals(1, stats.getInt("num_touches"));
		assertTrue(recorded("log", session).stream().anyMatch(log -> log.optString("name").contains("session started")));

		// Stopped with its surface and two fingers down, the view runs a new session when prepared and started again.
		for (int run = 0; run < 2; run++)
		{
			// Each run prepares and starts a session, then waits until it has started with a token
			// the VM heard. It puts one finger down, then a second, and destroys the surface with
			// both still down; the second run shows the view can start again after that.
			view.setAppConfig(503);
			view.start();
			assertTrue(AppHost.runLooperUntil(() -> view.getState() == VoxelAppView.State.STARTED && AppHost.voxelServer.recorded("vm")
				.stream().anyMatch(vm -> view.mSessionToken.equals(vm.optString("session_token"))), 5000));
			touch(surface, MotionEvent.ACTION_DOWN, 10, 20);
			MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
			long now = SystemClock.uptimeMillis();
			// ACTION_POINTER_DOWN with pointer index 1 shifted into the action means the second
			// pointer went down; both pointers' coordinates are left at 0, 0.
			surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
				2, new int[] { 0, 1 }, at, 0, 1, 1, 0, 0, 0, 0));
			view.surfaceDestroyed(null);
		}
		// The last session must record both presses, and x is sent divided by the surface width:
		// 10 on a surface 400 wide gives 0.025.
		assertTrue(AppHost.runLooperUntil(() -> recorded("input", view.mSessionId).size() == 2, 3000));
		assertEquals(10.0 / surface.getWidth(), recorded("input", view.mSessionId).get(0).getJSONArray("touches").getJSONObject(0).getDouble("x"), 1e-6);
	}
	@Test
	public void missingAssetsFreeTheirConnectionsAndEachCampaignIsQueuedOnce() throws Exception
	{
		launch(null);
		// 501's icon arrives after both its creatives: the campaign is queued once all the same.
		campaign(503);
		// With all three campaigns held, 501 is handed out first and 502 next.
		AppHost.runLooper(200);
		CampaignInfo harbor = VoxelSDK.getAdManager().getNextAd();
		assertEquals(501, harbor.getCampaignId());
		assertEquals(502, VoxelSDK.getAdManager().getNextAd().getCampaignId());

		// A static campaign whose second creative arrives first is queued all the same.
		harbor = new CampaignInfo(ReflectionHelpers.getField(harbor, "mData"));
		// Counting down fetches the second creative before the first, with the ad manager as the
		// listener.
		for (int i = 1; i >= 0; i--)
		{
			CampaignInfo.Creative creative = harbor.getCreatives().get(i);
			VoxelSDK.getAssetManager().fetchItem(creative.getAssetKey(), creative.getImageURL(), harbor, VoxelSDK.getAdManager());
		}
		campaign(501);

		// Two missing images leave the shared client's connections free for the next download; a
		// download cut short leaves no copy behind, so fetching it again fails again.
		String images = ApiClient.getBaseURL() + "/images/", cutShort = AppHost.adServer.baseUrl() + "/video/sponsor-video-cut.mp4";
		List<Boolean> fetched = new ArrayList<Boolean>();
		AssetManager.FetchListener listener = (success, item) -> fetched.add(success);
		// The key is the file name after the last slash, so both cut-short fetches share one key.
		// Expected results, in order: the two missing images fail, app_71.png still downloads
		// after them, and the cut-short video fails both times.
		for (String url : new String[] { images + "missing_1.png", images + "missing_2.png", images + "app_71.png", cutShort, cutShort })
		{
			VoxelSDK.getAssetManager().fetchItem(url.substring(url.lastIndexOf('/') + 1), url, null, listener);
		}
		assertTrue(AppHost.runLooperUntil(() -> fetched.size() == 5, 5000));
		assertEquals(Arrays.asList(false, false, true, false, false), fetched);
		// Keeps the lambda listener strongly reachable until after the wait, so no collection
		// during the downloads can clear it, whatever kind of reference the asset manager holds.
		Reference.reachabilityFence(listener);
	}

	@Test
	public void closingTheStaticPrerollEndsTheAdAsUserClosed() throws Exception
	{
		launch("voxel");
		// In a locale whose lower case of I differs, the portrait creative is found and events say portrait.
		Locale.setDefault(new Locale("tr"));
		assertNotNull(campaign(501).getCreativeByOrientation(Config.Orientation.PORTRAIT));
		PopupAdActivity popup = presentAd();
		((View) ReflectionHelpers.getField(latest(VoxelStaticPreroll.class), "mCloseButton")).performClick();
		// The preroll's close button finishes the popup, reports a static close event in portrait
		// and starts nothing.
		assertTrue(AppHost.runLooperUntil(popup::isFinishing, 5000));
		assertEquals("close", event("static").getString("user_action"));
		assertEquals("portrait", last("event").getString("orientation"));
		assertNull(shadowOf(popup).getNextStartedActivity());

		// Back closes it too, and an AdListener hears the end.
		boolean[] ended = new boolean[1];
		// The AdListener form of displayInterstitial; the preroll it shows is then closed with
		// back.
		assertTrue(VoxelSDK.displayInterstitial(activity, new VoxelSDK.AdListener()
		{
			public void onAdDisplayed()
			{
			}

			public void onAdFinished()
			{
				ended[0] = true;
			}
		}));
		latest(VoxelStaticPreroll.class).onBackPressed();
		// Checked right after onBackPressed with no looper run, so onAdFinished must be called
		// during that call.
		assertTrue(ended[0]);
	}

	@Test
	public void turnedControlsStandWholeAndApartInTheSideBar()
	{
		launch(null);
		// A 640 by 360 dp landscape screen; after the frame, six seconds and a further looper run,
		// the controls must be turned by 90 degrees.
		RuntimeEnvironment.setQualifiers("w640dp-h360dp-land");
		VoxelAppDialogImpl dialog = (VoxelAppDialogImpl) VoxelSDK.createSessionDialog(activity, 501);
		dialog.setStateListener(listener(true));
		dialog.show();
		assertTrue(frame(dialog));
		idle(6);
		AppHost.runLooper(200);
		assertEquals(90, dialog.getVoxelView().getControlRotation());
		ViewGroup bar = (ViewGroup) views(dialog).getTopBar();
		Rect previous = new Rect();
		// Each control's hit rectangle must lie inside the bar and not overlap the one before it.
		// previous starts empty, and an empty rectangle intersects nothing.
		for (int i = 0; i < bar.getChildCount(); i++)
		{
			Rect turned = new Rect();
			bar.getChildAt(i).getHitRect(turned);
			assertTrue(turned + " in " + bar.getWidth() + "x" + bar.getHeight(), new Rect(0, 0, bar.getWidth(), bar.getHeight()).contains(turned));
			assertFalse(turned + " over " + previous, Rect.intersects(turned, previous));
			previous = turned;
		}
	}

	/** Shows the session dialog and checks that the session is heard failing once. */
	private void failsOnce(VoxelAppDialog session)
	{
		finished.clear();
		VoxelAppDialogImpl dialog = (VoxelAppDialogImpl) session;
		dialog.setStateListener(listener(false));
		dialog.show();
		// Waits for the first finish report; the further looper run after the surface goes gives
		// any second report time to arrive, which the exact list check would catch.
		assertTrue(AppHost.runLooperUntil(() -> !finished.isEmpty(), 5000));
		// The host destroys the dialog's surface as the dialog goes.
		dialog.getVoxelView().surfaceDestroyed(null);
		AppHost.runLooper(200);
		assertEquals(Arrays.asList(FinishReason.FAILED), finished);
	}

	@Test
	public void refusedSessionFailsOnce() throws Exception
	{
		launch(null);
		// Campaign 999 is refused, and the session must be reported failed exactly once.
		failsOnce(VoxelSDK.createSessionDialog(activity, 999));

		// An API that can't be reached fails the session once too.
		String api = System.getProperty("voxel.api_url");
		// The socket is closed before the dialog is created, so the URL points at a port with no
		// listener; the old API URL is restored in finally.
		try (ServerSocket closed = new ServerSocket(0))
		{
			System.setProperty("voxel.api_url", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + closed.getLocalPort() + "/v1");
		}
		try
		{
			failsOnce(VoxelSDK.createSessionDialog(activity, 501));
		}
		finally
		{
			System.setProperty("voxel.api_url", api);
		}

		// So does one started with the SDK off; its background work runs at once, so a fault there shows.
		VoxelAppDialog off = VoxelSDK.createSessionDialog(activity, 501);
		// The dialog is created while the SDK is on, and then the SDK is reset. After that,
		// AsyncTasks run inline on the calling thread, so an exception in their background work
		// shows up in the test.
		VoxelSDK.reset();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		failsOnce(off);
	}
}
