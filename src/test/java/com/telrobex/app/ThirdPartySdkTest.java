/*
 * Launches MainActivity through AppHost and checks how it wires each third-party SDK: Amazon
 * purchases, Facebook login, Flurry events and ads, Chartboost, Tapjoy and AppsFlyer. With no
 * overrides, the SDKs receive "demo-" prefixed keys. A test turns one SDK off by setting its key
 * as an empty system property, and close() clears those properties. reset() clears the static
 * state the SDK stubs and GameActivity keep between tests: the Amazon flag, the pending Facebook
 * action, the active Session and the Engine's call log.
 */
package com.telrobex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.appsflyer.AppsFlyerLib;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.Tracking.CBAnalytics;
import com.facebook.Session;
import com.flurry.android.FlurryAds;
import com.flurry.android.FlurryAgent;
import com.rallavel.nationzSD.AppHost;
import com.rallavel.nationzSD.MainActivity;
import com.tapjoy.TapjoyConnect;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import stubs.Engine;

/** Amazon purchases and the third-party SDKs as MainActivity joins them. */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartySdkTest
{
	/**
	 * These are all the properties the tests set, so clearing them in close() stops an empty key
	 * from switching an SDK off in a later test.
	 */
	private static final String[]			KEYS	= { "flurryKey", "tapjoySecretGooglePlay", "appsFlyerDevKey" };

	private ActivityController<MainActivity>	controller;
	private MainActivity						activity;

	@Before
	public void reset()
	{
		GameActivity._isAmazonInstall = false;
		GameActivity.fbAction = GameActivity.FacebookAction.NONE;
		// Session keeps its active session in a static field, so a login from one test would
		// otherwise still be open in the next.
		ReflectionHelpers.setStaticField(Session.class, "activeSession", null);
		Engine.clear();
	}

	@After
	public void close()
	{
		if (controller != null)
			controller.pause().stop().destroy();
		// Cleared here as well as in reset(), because the Chartboost test flips it to true partway
		// through.
		GameActivity._isAmazonInstall = false;
		for (String key : KEYS)
			System.clearProperty(key);
	}

	private void launch(Intent intent)
	{
		controller = AppHost.launch(intent);
		activity = controller.get();
	}

	@Test
	public void amazonInstallBuysThroughAmazonWithItsIds()
	{
		// Set before launch, because the activity picks its store when it is created.
		GameActivity._isAmazonInstall = true;
		launch(null);
		AppHost.runLooper(0);
		assertEquals(GameActivity.IAPType.AMAZON, activity.iapType);
		assertEquals(Arrays.asList("enableInAppPurchases(true)"), Engine.calls("enableInAppPurchases"));
		String user = activity.getCurrentAmazonIapUser();
		assertFalse(user.isEmpty());
		// An Amazon install creates no TordeTec ad object.
		assertNull(activity.tordeTecAd);
		assertEquals("demo-chartBoostAppIdAmazon", Chartboost.getAppId());
		assertEquals("demo-chartBoostAppSigAmazon", Chartboost.getAppSignature());
		assertEquals("demo-tapjoyAppIdAmazon", TapjoyConnect.getTapjoyConnectInstance().getAppId());
		assertEquals("demo-tapjoySecretAmazon", TapjoyConnect.getTapjoyConnectInstance().getSecretKey());

		// After the user is cleared, a pause and resume fetches the user again and gets the same
		// id back.
		activity.setCurrentAmazonIapUser("");
		controller.pause().resume();
		AppHost.runLooper(0);
		assertEquals(user, activity.getCurrentAmazonIapUser());

		// Nothing has been paid yet, so the purchase fails once with an empty sku and code 4, and
		// no completion is sent.
		activity.issueIap("gems");
		AppHost.runLooper(0);
		List<String> failed = Engine.calls("reportPurchaseResult");
		assertEquals(1, failed.size());
		assertEquals("reportPurchaseResult(, 4)", failed.get(0));
		assertTrue(Engine.calls("amazonInAppPurchaseComplete").isEmpty());

		PurchasingManager.markPaid("gems");
		activity.issueIap("gems");
		AppHost.runLooper(0);
		List<String> paid = Engine.calls("amazonInAppPurchaseComplete");
		assertEquals(1, paid.size());
		// A completion carries the sku, a 36-character id of hex digits and dashes, and the
		// current user; the failure count stays at 1.
		assertTrue(paid.get(0), paid.get(0).matches("amazonInAppPurchaseComplete\\(gems, [0-9a-f-]{36}, " + user + "\\)"));
		assertEquals(1, Engine.calls("reportPurchaseResult").size());
	}

	@Test
	public void facebookLoginCachesTheTokenFailsAndLogsOut()
	{
		launch(null);
		assertFalse(activity.facebookIsSessionOpen());
		activity.facebookLoginAsync("email,user_likes");
		AppHost.runLooper(0);
		assertTrue(activity.facebookIsSessionOpen());
		// The comma-separated permission string is split into a list, one permission per item.
		assertEquals(Arrays.asList("email", "user_likes"), Session.getActiveSession().getPermissions());
		String token = Session.getActiveSession().getAccessToken();
		// On success the middle field, which holds the error, is empty, and the last field is the
		// access token.
		assertEquals(Arrays.asList("onFacebookLoginComplete(true, , " + token + ")"), Engine.calls("onFacebookLoginComplete"));

		// The next start of the app finds the token and logs in with it.
		ReflectionHelpers.setStaticField(Session.class, "activeSession", null);
		ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class).create();
		// A new activity, created with no live session, still finds the token saved by the earlier
		// login.
		assertTrue(next.get().facebookIsSessionCached());
		assertFalse(next.get().facebookIsSessionOpen());
		Engine.clear();
		next.get().facebookLoginAsync("email");
		AppHost.runLooper(0);
		// Logging in consumes the cached token, so it no longer counts as cached, and the engine
		// receives the same token.
		assertFalse(next.get().facebookIsSessionCached());
		assertEquals(Arrays.asList("onFacebookLoginComplete(true, , " + token + ")"), Engine.calls("onFacebookLoginComplete"));
		next.destroy();

		assertTrue(activity.facebookLogout());
		assertFalse(activity.facebookIsSessionOpen());
		// logout returns true only while a session is open, so a second call returns false.
		assertFalse(activity.facebookLogout());

		Session.declineNextLogin();
		Engine.clear();
		activity.facebookLoginAsync("email");
		AppHost.runLooper(0);
		// When a login is declined, the exception text goes in the error field and the token field
		// is empty.
		assertEquals(Arrays.asList("onFacebookLoginComplete(false, java.lang.Exception: login declined, )"),
			Engine.calls("onFacebookLoginComplete"));
		assertFalse(activity.facebookIsSessionOpen());
	}

	@Test
	public void flurrySessionEventsAndAdsByType()
	{
		launch(null);
		assertEquals("demo-flurryKey", FlurryAgent.getSessionKey());
		// Pushed parameters attach to the next event only and are then dropped, which is why
		// "quit" is recorded without any.
		activity.flurryEventPushParam("level", "3");
		activity.flurryEventPushParam("mode", "hard");
		activity.flurryEvent("win");
		activity.flurryEvent("quit");
		assertEquals(Arrays.asList("win {level=3, mode=hard}", "quit"), FlurryAgent.getSessionEvents());
		activity.setFlurryUserId("u7");
		// The Flurry user id is passed to the ads side as a user_id cookie.
		assertEquals(Collections.singletonMap("user_id", "u7"), FlurryAds.getUserCookies());

		// Only the interstitial type is queued, so "normal" is never ready. Showing it reports
		// not-available, while the interstitial completes with false and stops being ready.
		activity.queueFlurryAd("interstitial");
		AppHost.runLooper(0);
		assertTrue(activity.isFlurryAdReady("interstitial"));
		assertFalse(activity.isFlurryAdReady("normal"));
		activity.showFlurryAd("interstitial");
		activity.showFlurryAd("normal");
		AppHost.runLooper(0);
		assertFalse(activity.isFlurryAdReady("interstitial"));
		assertEquals(Arrays.asList("onFlurryAdReady(interstitial)"), Engine.calls("onFlurryAdReady"));
		assertEquals(Arrays.asList("onFlurryAdComplete(interstitial, false)"), Engine.calls("onFlurryAdComplete"));
		assertEquals(Arrays.asList("onFlurryAdNotAvailable(normal)"), Engine.calls("onFlurryAdNotAvailable"));

		controller.pause().stop();
		// Stopping the activity ends the Flurry session.
		assertNull(FlurryAgent.getSessionKey());
		System.setProperty("flurryKey", "");
		controller.start();
		// With the key set to an empty string, start opens no session.
		assertNull(FlurryAgent.getSessionKey());
		// Resumed so that close() can pause the controller from a valid state.
		controller.resume();
	}

	@Test
	public void chartboostStartsTracksPurchasesPerStoreAndTakesBack()
	{
		launch(null);
		assertEquals("demo-chartBoostAppIdGooglePlay", Chartboost.getAppId());
		assertEquals("demo-chartBoostAppSigGooglePlay", Chartboost.getAppSignature());
		activity.notifyChartboostOfPurchase("gems", 0.99);
		// The store label is read from the static flag when the purchase is reported, so flipping
		// the flag after launch changes only the label.
		assertEquals("GooglePlay gems 0.99 USD", CBAnalytics.getLastTrackedPurchase());
		GameActivity._isAmazonInstall = true;
		activity.notifyChartboostOfPurchase("coins", 2.0);
		assertEquals("Amazon coins 2.0 USD", CBAnalytics.getLastTrackedPurchase());

		activity.showChartboostInterstitial();
		AppHost.runLooper(0);
		assertTrue(ShadowLog.getLogsForTag("TacoGameApp").stream().anyMatch(l -> l.msg.equals("DID DISPLAY INTERSTITIAL: Default")));
		// While an interstitial is open, back closes it instead of finishing the activity; only
		// the second press finishes.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		AppHost.runLooper(0);
		assertTrue(ShadowLog.getLogsForTag("TacoGameApp").stream().anyMatch(l -> l.msg.equals("DID CLOSE INTERSTITIAL: Default")));
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void tapjoyConnectsAndOpensTheOfferWallUnlessOff()
	{
		launch(null);
		TapjoyConnect tapjoy = TapjoyConnect.getTapjoyConnectInstance();
		assertEquals("demo-tapjoyAppIdGooglePlay", tapjoy.getAppId());
		assertEquals("demo-tapjoySecretGooglePlay", tapjoy.getSecretKey());
		activity.setTapjoyUserId("u7");
		activity.showTapjoyOfferwall();
		Intent offers = shadowOf(activity).getNextStartedActivity();
		// The offer wall opens as a VIEW intent whose URL carries the app id and the user id as
		// query parameters.
		assertEquals(Intent.ACTION_VIEW, offers.getAction());
		assertEquals("demo-tapjoyAppIdGooglePlay", offers.getData().getQueryParameter("app_id"));
		assertEquals("u7", offers.getData().getQueryParameter("user_id"));

		// The first activity is torn down before the relaunch, because launch replaces the
		// controller.
		controller.pause().stop().destroy();
		System.setProperty("tapjoySecretGooglePlay", "");
		launch(null);
		// An empty secret leaves Tapjoy disabled, so the offer wall starts no activity.
		assertFalse(activity.tapjoyEnabled);
		activity.showTapjoyOfferwall();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void appsFlyerTracksPurchasesAndStoresDeepLinkAttribution() throws Exception
	{
		// Set before launch, so AppsFlyer reads this id when the activity creates it.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "android_id", "a1b2");
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("nationz://open?campaign=spring&media_source=fb"));
		// The deep link's query parameters are saved as a JSON object in AppsFlyer's preferences
		// under deeplinkAttribution.
		launch(link);
		AppsFlyerLib appsFlyer = AppsFlyerLib.getInstance();
		assertEquals("demo-appsFlyerDevKey", appsFlyer.getDevKey());
		assertEquals("a1b2", appsFlyer.getAndroidIdData());
		String stored = activity.getSharedPreferences(AppsFlyerLib.PREFS_NAME, Context.MODE_PRIVATE).getString("deeplinkAttribution", "{}");
		JSONObject attribution = new JSONObject(stored);
		assertEquals("spring", attribution.getString("campaign"));
		assertEquals("fb", attribution.getString("media_source"));

		activity.notifyAppsFlyerOfPurchase("gems", 0.99);
		Map<String, Object> event = appsFlyer.getTrackedEvent("af_purchase");
		assertEquals("gems", event.get("af_content_id"));
		// Revenue is stored as a boxed Double, so it equals the double 0.99.
		assertEquals(0.99, event.get("af_revenue"));
		assertEquals("USD", event.get("af_currency"));

		System.setProperty("appsFlyerDevKey", "");
		// With the dev key set to empty, the purchase is not tracked, and the last af_purchase
		// event is still the gems one.
		activity.notifyAppsFlyerOfPurchase("coins", 1.99);
		assertEquals("gems", appsFlyer.getTrackedEvent("af_purchase").get("af_content_id"));
	}
}
