/*
 * Exercises the TordeTec ad flow end to end. MainActivity's ad object requests ads from AppHost's
 * local ad server, downloads images and videos on AsyncTask's serial queue, and shows them as
 * PopupAdActivity or VideoAdActivity intents, which the tests then build and run. PopupAd keeps
 * its state in static fields and its receivers in MessageCenter, so reset() clears both before
 * each test. A proxy listener records each callback name in heard. holdBackground blocks the
 * serial queue so a test can act while requests are still pending. The server records each ad
 * request's form and every win, click and track hit for the assertions.
 */
package com.tordetec.appsponsorsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.VideoView;

import com.rallavel.nationzSD.AppHost;
import com.rallavel.nationzSD.MainActivity;
import com.tordetec.appsponsorsdk.video.VideoAdActivity;
import com.tordetec.appsponsorsdk.video.VideoCacheHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/** The TordeTec popup and video ads as the engine shows them through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class PopupAdTest
{
	/**
	 * Callback names in arrival order; tests compare the whole list, so any extra or missing
	 * callback fails them.
	 */
	final List<String> heard = new CopyOnWriteArrayList<String>();
	ActivityController<MainActivity> controller;
	MainActivity activity;
	PopupAd ad;

	@Before
	public void reset()
	{
		// PopupAd keeps its state statically and every PopupAd stays registered in MessageCenter.
		((List<?>) ReflectionHelpers.getField(MessageCenter.getInstance(), "mReceivers")).clear();
		((List<?>) ReflectionHelpers.getField(MessageCenter.getInstance(), "mMessageClasses")).clear();
		// Without this, an ad response cached by an earlier test could be shown.
		ReflectionHelpers.setStaticField(PopupAd.class, "cachedResponse", null);
		PopupAd.state = PopupAd.AdState.MNGAdStateCreated;
		// Cleared so that no fetched ad displays itself until a test asks for it.
		PopupAd.autoDisplay = false;
		heard.clear();
		AppHost.startServers();
		// Emptying the server's records means indexes from 0 refer to this test's requests.
		AppHost.adServer.adRequests.clear();
		AppHost.adServer.hits.clear();
	}

	@After
	public void close()
	{
		System.clearProperty("tordeTecZoneId");
		// Restores the server URL, which the first test points at an unreachable port.
		System.setProperty(AdManager.AD_SERVER_URL_PROPERTY, AppHost.adServer.baseUrl() + "/ad");
		controller.pause().stop().destroy();
	}

	void launch(String zone)
	{
		if (zone != null)
		{
			System.setProperty("tordeTecZoneId", zone);
		}
		CountDownLatch latch = holdBackground(); // until the listener is set
		controller = AppHost.launch();
		activity = controller.get();
		ad = ReflectionHelpers.getField(activity, "tordeTecAd");
		// Every listener method is recorded by its name and returns null. The listener is
		// installed while the queue is held, so no callback from the launch requests is missed.
		ad.setPopupAdListener((PopupAd.PopupAdListener) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { PopupAd.PopupAdListener.class }, (proxy, method, args) -> heard.add(method.getName()) ? null : null));
		latch.countDown();
	}

	/** Holds the AsyncTask queue (ad requests, image and video downloads) until the returned latch is released. */
	static CountDownLatch holdBackground()
	{
		CountDownLatch latch = new CountDownLatch(1);
		// This task occupies the serial executor, so every later AsyncTask waits behind it until
		// countDown or until 60 seconds pass; an interrupt just ends the wait.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try
			{
				latch.await(60, TimeUnit.SECONDS);
			}
			catch (InterruptedException e)
			{
			}
		});
		return latch;
	}

	static Intent started()
	{
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Peeks first so the wait does not consume the intent, then takes it, so the next call
		// sees the following started activity.
		assertTrue(AppHost.runLooperUntil(() -> app.peekNextStartedActivity() != null, 5000));
		return app.getNextStartedActivity();
	}

	static List<String> hits(String prefix, int count)
	{
		// Returns the hits even if fewer than count arrive within 5000 ms, leaving it to the
		// caller to check the size or content.
		AppHost.runLooperUntil(() -> AppHost.adServer.hits(prefix).size() >= count, 5000);
		return AppHost.adServer.hits(prefix);
	}

	static String fields(Map<String, String> form, String... keys)
	{
		StringBuilder text = new StringBuilder();
		for (String key : keys)
		{
			// A missing key prints as "null", for example "sub8=null", which the second request's
			// check relies on.
			text.append(key).append('=').append(form.get(key)).append(' ');
		}
		return text.toString().trim();
	}

	/** Waits for the precached ad and its images, then has the engine show it. */
	Intent showCachedAd(int images)
	{
		// The count is the number of images the ad needs; the framed ad needs 2.
		assertTrue(AppHost.runLooperUntil(() -> PopupAd.adImageMap.size() == images, 5000));
		activity.showTordeTecInterstitial();
		return started();
	}

	@Test
	public void engineShowsAdInEachStateAndRequestsCarryTheirParameters()
	{
		launch(null);
		// The latency check cannot reach its host, and the first ad is precached with its image.
		assertTrue(AppHost.runLooperUntil(() -> PopupAd.adImageMap.size() == 1, 5000));
		// Fields from the first request, which went out at launch.
		assertEquals("zone_id=demo-tordeTecZoneId orient=p sub8=1 vast=1 nl=0 nw=2 zone_type=1 session_depth=0",
			fields(AppHost.adServer.adRequests.get(0), "zone_id", "orient", "sub8", "vast", "nl", "nw", "zone_type", "session_depth"));

		PopupAd.state = PopupAd.AdState.MNGAdStateLoaded; // as a request that was not to be shown leaves it
		activity.showTordeTecInterstitial();
		// From the Loaded state, the show happens at once, without a new request.
		Intent shown = shadowOf(activity).getNextStartedActivity();
		assertEquals(PopupAdActivity.class.getName(), shown.getComponent().getClassName());
		// The image is inlined in the html as a base64 data URI.
		assertTrue(shown.getStringExtra("html").contains("src=\"data:image;base64,"));
		// The failed latency check is passed on as false.
		assertFalse(shown.getBooleanExtra("video_latency_check_okay", true));

		// Displayed: the response was shown once, so the empty html fails.
		activity.showTordeTecInterstitial();
		// The failure leaves the state at Created, ready for a new request.
		assertEquals(PopupAd.AdState.MNGAdStateCreated, PopupAd.state);
		assertEquals(Arrays.asList("didCacheInterstitial", "willAppear", "didFailToLoad"), heard);

		// Created: a new request, shown once done; a second call while Loading only waits for it.
		CountDownLatch latch = holdBackground();
		activity.showTordeTecInterstitial();
		// The new request is held on the blocked queue, so the state is Loading, and the second
		// call adds no request of its own.
		assertEquals(PopupAd.AdState.MNGAdStateLoading, PopupAd.state);
		activity.showTordeTecInterstitial();
		latch.countDown();
		started();
		// Only one activity starts for the two calls.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(2, AppHost.adServer.adRequests.size());
		// The second request leaves out sub8 and has a session depth of 1.
		assertEquals("sub8=null session_depth=1", fields(AppHost.adServer.adRequests.get(1), "sub8", "session_depth"));

		// Created, with the server out of reach: the failure is heard, and the next call asks again.
		PopupAd.state = PopupAd.AdState.MNGAdStateCreated;
		// Port 1 on the local host cannot be reached, so the request fails.
		System.setProperty(AdManager.AD_SERVER_URL_PROPERTY, "http://127.0.0.1:1/ad");
		activity.showTordeTecInterstitial();
		// The failure arrives as the sixth callback.
		assertTrue(AppHost.runLooperUntil(() -> heard.size() == 6, 5000));
		assertEquals("didFailToLoad", heard.get(5));
		System.setProperty(AdManager.AD_SERVER_URL_PROPERTY, AppHost.adServer.baseUrl() + "/ad");
		activity.showTordeTecInterstitial();
		started();
		// The retry makes a third request and shows its ad.
		assertEquals(3, AppHost.adServer.adRequests.size());
	}

	@Test
	public void recentLatencyCheckPreloadsAndPresentAdShowsOnceCachedOffWifiWithoutMobile()
	{
		// A check time of now with a latency of 120 ms counts as recent, so launch skips the check
		// and the request reports nl=120.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.tordetec.appsponsorsdk", Context.MODE_PRIVATE).edit()
			.putLong("check_time", System.currentTimeMillis()).putLong("latency", 120).commit();
		// Held before launch, so the preload request is still waiting when the network is changed
		// below.
		CountDownLatch latch = holdBackground();
		launch(null);
		ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
		shadowOf(connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI)).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		// With Wi-Fi disconnected and no mobile network, the request reports nw=0, against nw=2 in
		// the first test.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null); // a Wi-Fi-only device
		// A recent latency check makes launch preload the ad.
		assertEquals(PopupAd.AdState.MNGAdStatePreLoading, PopupAd.state);
		// A show requested during the preload is remembered, and the ad appears once it is cached,
		// with no second request.
		activity.showTordeTecInterstitial();
		latch.countDown();
		Intent shown = started();
		assertEquals("sub8=1 nl=120 nw=0", fields(AppHost.adServer.adRequests.get(0), "sub8", "nl", "nw"));
		assertEquals(1, AppHost.adServer.adRequests.size());
		// The recent check is passed on as successful.
		assertTrue(shown.getBooleanExtra("video_latency_check_okay", false));
	}

	@Test
	public void popupShowsStockFrameSendsWinAndClickEndsInStore()
	{
		launch(null);
		Intent shown = showCachedAd(1);
		PopupAdActivity popup = Robolectric.buildActivity(PopupAdActivity.class, shown).setup().get();
		// The popup builds its views with numeric ids: 257 holds the frame image, 258 is the web
		// view, and 259 is the close control.
		ImageView frame = popup.findViewById(257);
		WebView web = popup.findViewById(258);
		// The stock frame is 36 px wider than the ad, while the web view takes the ad's height.
		assertEquals(shown.getIntExtra("width", 0) + 36, frame.getLayoutParams().width);
		assertEquals(shown.getIntExtra("height", 0), web.getLayoutParams().height);
		assertTrue(popup.findViewById(259).isShown());
		// Showing the ad sends one win hit, ending in sub4=0.
		assertTrue(hits("/win/", 1).get(0).endsWith("&sub4=0"));

		String clickUrl = shown.getStringExtra("click_url");
		// When the web view starts loading the click URL, the popup finishes and starts a new
		// PopupAdActivity for that URL with &sub4=0 added.
		shadowOf(web).getWebViewClient().onPageStarted(web, clickUrl, null);
		assertTrue(popup.isFinishing());
		Intent click = started();
		assertEquals(clickUrl + "&sub4=0", click.getStringExtra("url"));
		// That second activity sends the click hit, opens the sponsor's market link and finishes.
		PopupAdActivity clicking = Robolectric.buildActivity(PopupAdActivity.class, click).setup().get();
		assertEquals("market://details?id=com.example.sponsor.image", started().getDataString());
		assertTrue(clicking.isFinishing());
		assertEquals(1, hits("/click/", 1).size());
		assertEquals(Arrays.asList("didCacheInterstitial", "willAppear", "didClickInterstitial", "willDisappear"), heard);
	}

	@Test
	public void customFrameAdRotatesHostAndCloseReachesListener()
	{
		launch("framed");
		Intent shown = showCachedAd(2);
		// This zone's ad turns the host activity to landscape.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		PopupAdActivity popup = Robolectric.buildActivity(PopupAdActivity.class, shown).setup().get();
		Bitmap frame = ((BitmapDrawable) ((ImageView) popup.findViewById(257)).getDrawable()).getBitmap();
		// The frame bitmap is the custom frame downloaded as the second image, not the stock one.
		assertEquals(0xff33aa55, frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2));

		popup.findViewById(259).performClick();
		assertTrue(popup.isFinishing());
		// Closing finishes the popup with result code 3, and the state returns to Created.
		assertEquals(3, shadowOf(popup).getResultCode());
		assertEquals(PopupAd.AdState.MNGAdStateCreated, PopupAd.state);
		assertEquals(Arrays.asList("didCacheInterstitial", "willAppear", "didCloseInterstitial", "willDisappear"), heard);
	}

	@Test
	public void videoAdIsCachedPlayedTrackedAndClickedThrough() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The video cache lives in an appsponsors folder on external storage.
		File cache = new File(Environment.getExternalStorageDirectory(), "appsponsors");
		cache.mkdirs();
		File old = new File(cache, "old");
		File recent = new File(cache, "recent");
		try (RandomAccessFile file = new RandomAccessFile(old, "rw"))
		{
			file.setLength(32 << 20); // with the recent file, just over the cache limit
		}
		// Backdating makes the old file the first to be evicted when caching the video pushes the
		// folder over its limit.
		old.setLastModified(1000);
		Files.write(recent.toPath(), new byte[1]);
		launch("video");
		String url = AppHost.adServer.baseUrl() + "/video/sponsor-video.mp4";
		// Cached videos are named by the md5 of their URL.
		File video = new File(cache, VideoCacheHelper.md5(url));
		assertTrue(AppHost.runLooperUntil(() -> heard.contains("didCacheInterstitial"), 5000));
		assertTrue(video.length() > 0 && ad.videoAdIsAvailable());
		// Trimming the cache removed the oldest file and kept the newer one.
		assertFalse(old.exists());
		assertTrue(recent.exists());
		// Pins md5 to a lowercase 32-character hex digest.
		assertEquals("0cc175b9c0f1b6a831c399e269772661", VideoCacheHelper.md5("a"));

		Intent shown = showCachedAd(1);
		// The end tracker among the progress trackers is passed over.
		shown.putExtra("track_urls", new JSONObject(shown.getStringExtra("track_urls")).put("vast_track_url_end", "end").toString());
		VideoAdActivity player = Robolectric.buildActivity(VideoAdActivity.class, shown).setup().get();
		// Runs the work the activity posted while it was set up.
		shadowOf(Looper.getMainLooper()).idle();
		VideoView view = player.findViewById(R.id.video_view);
		View close = player.findViewById(R.id.btn_close);
		// The player plays the cached file, not the remote URL.
		assertEquals(video.getPath(), shadowOf(view).getVideoURIString());
		MediaPlayer media = new MediaPlayer();
		media.setDataSource(video.getPath());
		media.prepare();
		shadowOf(view).getOnPreparedListener().onPrepared(media);
		shadowOf(view).getOnPreparedListener().onPrepared(media); // again, as when its surface comes back
		// The first prepare sends the win with its revenue, and the second adds no further win
		// hit.
		assertTrue(hits("/win/", 1).get(0).endsWith("&_rev=0.02"));
		// Close stays hidden until playback progress reveals it.
		assertEquals(View.GONE, close.getVisibility());
		// A position of 45000 ms reads as 75% played, which makes the video 60000 ms long; all
		// points up to 75% are tracked at once.
		media.seekTo(45000);
		// The next progress check finds 75% played: all three points are tracked.
		assertEquals(Arrays.asList("/track/sponsor-video/25", "/track/sponsor-video/50", "/track/sponsor-video/75"),
			hits("/track/", 3).stream().map(hit -> hit.substring(0, hit.indexOf('?'))).sorted().collect(Collectors.toList()));
		assertEquals(1, AppHost.adServer.hits("/win/").size());
		assertEquals(View.VISIBLE, close.getVisibility());
		assertEquals(75, ad.videoAdPlayed());

		// Completion fires the end tracker as the fourth track hit and raises the played share to
		// 100.
		shadowOf(view).getOnCompletionListener().onCompletion(media);
		assertTrue(hits("/track/", 4).get(3).startsWith("/track/sponsor-video/end?"));
		assertEquals(100, ad.videoAdPlayed());
		long now = SystemClock.uptimeMillis();
		// A tap means a down event followed by an up event 50 ms later.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		assertEquals("market://details?id=com.example.sponsor.video", started().getDataString());
		// The click hit ends in _cpv=1, and the player finishes after opening the market link.
		assertTrue(hits("/click/", 1).get(0).endsWith("&_cpv=1"));
		assertTrue(player.isFinishing());
		assertEquals(Arrays.asList("didCacheInterstitial", "willAppear", "didClickInterstitial", "willDisappear"), heard);

		// Closed while it plays: the progress checks end with the activity.
		ActivityController<VideoAdActivity> closed = Robolectric.buildActivity(VideoAdActivity.class, shown).setup();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf((VideoView) closed.get().findViewById(R.id.video_view)).getOnPreparedListener().onPrepared(media);
		closed.get().findViewById(R.id.btn_close).performClick();
		closed.pause().stop().destroy();
		// After destroy, no position update is still queued on the player's handler.
		assertFalse(((Handler) ReflectionHelpers.getField(closed.get(), "mHandler")).hasCallbacks(ReflectionHelpers.getField(closed.get(), "mUpdateCurrentPosition")));
	}

	@Test
	public void videoCutOffMidwayIsNotCachedAndAMissingVideoIsReportedOnTheMainThread()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		launch("video-cut");
		// The download, queued before the image, has ended once the image is in.
		assertTrue(AppHost.runLooperUntil(() -> PopupAd.adImageMap.size() == 1, 5000));
		// The cut-off download was attempted exactly once and is not offered as an available
		// video.
		assertEquals(1, AppHost.adServer.hits("/video/").size());
		assertFalse(ad.videoAdIsAvailable());

		new VideoCacheHelper(AppHost.adServer.baseUrl() + "/video/none.mp4", (VideoCacheHelper.IVideoCacheHelperListener) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { VideoCacheHelper.IVideoCacheHelperListener.class }, (proxy, method, args) -> heard.add(method.getName() + (Looper.myLooper() == Looper.getMainLooper())) ? null : null), false);
		assertTrue(AppHost.runLooperUntil(() -> heard.size() == 2, 5000));
		// A missing file reports no cache file and then a cache error, both on the main thread.
		assertEquals(Arrays.asList("onNoCacheFileFoundtrue", "onCacheErrortrue"), heard);
	}

	@Test
	public void videoCacheErrorFallsBackToTheImageAd()
	{
		// With storage removed, the video cannot be cached.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		launch("video");
		Intent shown = showCachedAd(1);
		// The intent still targets the video player even though nothing was cached.
		assertEquals(VideoAdActivity.class.getName(), shown.getComponent().getClassName());
		VideoAdActivity player = Robolectric.buildActivity(VideoAdActivity.class, shown).setup().get();
		// The player gives up at once, starts the image popup with the same html, and finishes.
		Intent image = started();
		assertTrue(player.isFinishing());
		assertEquals(PopupAdActivity.class.getName(), image.getComponent().getClassName());
		assertEquals(shown.getStringExtra("html"), image.getStringExtra("html"));
	}
}
