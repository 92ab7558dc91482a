/*
 * Drives MainActivity under Robolectric against AppHost's fake Play billing services, and checks
 * what the game reports by reading the calls that the Engine stub records. Each test launches the
 * activity and runs the main looper until the engine hears enableInAppPurchases. It then feeds buy
 * results through onActivityResult for v3, or drives the v2 BillingService and its broadcasts. A
 * v3 purchase verifies only once handStoreKey has installed the store's public key, so purchases
 * made before that are left owned and unreported as complete. Static state is reset on each
 * launch, and close() tears the activity down after every test.
 */
package com.telrobex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.rallavel.nationzSD.AppHost;
import com.rallavel.nationzSD.MainActivity;
import com.telrobex.iap.play.BillingReceiver;
import com.telrobex.iap.play.BillingService;
import com.telrobex.iap.play_v3.IabHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import stubs.Engine;
import stubs.billing.StoreSignature;

/** Google Play billing v3 through GameActivity's IabHelper, and legacy v2 BillingService. */
@RunWith(RobolectricTestRunner.class)
public class PlayBillingTest
{
	/**
	 * Every test calls launch first, so close() can walk this controller through pause, stop and
	 * destroy without a null check.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	/** AppHost.launch(), with a v3 order paid before the activity starts when paidSku is given. */
	private void launch(String paidSku)
	{
		// The flag is static and another test class sets it to true, so it is cleared before every
		// launch to keep the Google Play v3 path.
		GameActivity._isAmazonInstall = false;
		Engine.clear();
		AppHost.prepare();
		if (paidSku != null)
		{
			// Marking the item before the activity exists puts it in the owned list that the
			// activity's startup inventory query sees.
			AppHost.inAppBilling.markPaid(paidSku);
		}
		controller = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
		activity = controller.get();
		// Billing setup counts as done once the engine hears enableInAppPurchases; if that takes
		// more than 5000 ms of looper time, the launch fails.
		assertTrue(AppHost.runLooperUntil(() -> !Engine.calls("enableInAppPurchases").isEmpty(), 5000));
	}

	@After
	public void close()
	{
		controller.pause().stop().destroy();
	}

	/**
	 * Returns false instead of throwing when nothing arrives within 5000 ms, so each caller
	 * asserts on the result itself.
	 */
	private static boolean heard(String name)
	{
		return AppHost.runLooperUntil(() -> !Engine.calls(name).isEmpty(), 5000);
	}

	/** The test's own call: the activity's IabHelper made anew with the store's public key, set up and its inventory queried and handled. */
	private void handStoreKey() throws Exception
	{
		GameActivity game = activity;
		// This replaces the helper made at launch, which had no key, and setup must finish before
		// the inventory query can run, hence the nested callbacks.
		IabHelper helper = new IabHelper(game, StoreSignature.publicKey());
		game.iabHelper = helper;
		AtomicBoolean queried = new AtomicBoolean();
		helper.startSetup(setup -> helper.queryInventoryAsync((result, inventory) -> {
			// Passing the result to the activity's own handler sends owned items through the same
			// verify, consume and report path used at launch.
			game.onReceivedIabv3Inventory.onQueryInventoryFinished(result, inventory);
			queried.set(true);
		}));
		// The flag is set only after the handler returns, so this wait covers all of the handling
		// and not just the query.
		assertTrue(AppHost.runLooperUntil(queried::get, 5000));
	}

	private List<String> owned()
	{
		// Queries the fake service with API version 3 and no continuation token; the list holds
		// the product ids that are still owned.
		return AppHost.inAppBilling.getPurchases(3, activity.getPackageName(), "inapp", null)
			.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
	}

	@Test
	public void ownedItemAtLaunchIsConsumedCachedAndRestoredUntilNotified() throws Exception
	{
		launch("gems.small");
		// No key at launch: the owned item does not verify and is left out
		AppHost.runLooper(200);
		// Nothing was verified, so nothing was consumed and the item is still owned.
		assertEquals(Arrays.asList("gems.small"), owned());
		Engine.clear();
		handStoreKey();
		assertTrue(heard("googlePlayInAppPurchaseComplete"));
		// The cleared log shows that the re-query enables purchases exactly once more.
		assertEquals(Arrays.asList("enableInAppPurchases(true)"), Engine.calls("enableInAppPurchases"));
		// The cached JSON and signature match the engine call character for character, so
		// restoreIaps can send the same call again.
		GameActivity.CachedPurchaseData cached = activity.getCachedPurchaseData();
		assertTrue(cached.iapJson.contains("\"productId\":\"gems.small\""));
		List<String> sent = Engine.calls("googlePlayInAppPurchaseComplete");
		assertEquals(Arrays.asList("googlePlayInAppPurchaseComplete(" + cached.iapJson + ", " + cached.iapSig + ")"), sent);
		// Consumption took place on the service, so the item is no longer owned.
		assertTrue(owned().isEmpty());

		// While an unacknowledged purchase is cached, issueIap starts no buy flow.
		activity.issueIap("gems.big");
		assertNull(shadowOf(activity).getLastIntentSenderRequest());

		Engine.clear();
		activity.restoreIaps();
		assertEquals(sent, Engine.calls("googlePlayInAppPurchaseComplete"));

		// Even the argument "any" clears the cached JSON, and after that restoreIaps has nothing
		// to resend.
		activity.notifyPurchaseComplete("any");
		assertEquals("", activity.getCachedPurchaseData().iapJson);
		Engine.clear();
		activity.restoreIaps();
		assertTrue(Engine.calls("googlePlayInAppPurchaseComplete").isEmpty());
	}

	@Test
	public void paidPurchaseIsConsumedCachedAndSentToTheEngine() throws Exception
	{
		launch(null);
		handStoreKey();
		Engine.clear();
		// Paying before issueIap makes the fake service's next buy result a paid one.
		AppHost.inAppBilling.markPaid("coins");
		activity.issueIap("coins");
		ShadowActivity.IntentSenderRequest flow = shadowOf(activity).getLastIntentSenderRequest();
		// The buy screen goes out as an IntentSender request, and its code is what
		// onActivityResult routes on.
		assertEquals(GameActivity.IAB_V3_RC_REQUEST, flow.requestCode);
		// Data changed after signing: the purchase fails and stays owned
		Intent changed = new Intent(AppHost.inAppBilling.lastBuyResult());
		changed.putExtra("INAPP_PURCHASE_DATA", changed.getStringExtra("INAPP_PURCHASE_DATA").replace("STANDIN", "CHANGED"));
		activity.onActivityResult(flow.requestCode, Activity.RESULT_OK, changed);
		// The tampered result is reported as 4 and never consumed, so the item stays owned and can
		// be bought again below.
		assertEquals(Arrays.asList("reportPurchaseResult(coins, 4)"), Engine.calls("reportPurchaseResult"));
		assertEquals(Arrays.asList("coins"), owned());

		activity.issueIap("coins");
		// This time the untouched result is replayed, so verification passes.
		activity.onActivityResult(flow.requestCode, AppHost.inAppBilling.lastBuyResultCode(), AppHost.inAppBilling.lastBuyResult());
		assertTrue(heard("googlePlayInAppPurchaseComplete"));
		String json = AppHost.inAppBilling.lastBuyResult().getStringExtra("INAPP_PURCHASE_DATA");
		assertEquals(json, activity.getCachedPurchaseData().iapJson);
		assertTrue(Engine.calls("googlePlayInAppPurchaseComplete").get(0).startsWith("googlePlayInAppPurchaseComplete(" + json + ", "));
		assertTrue(owned().isEmpty());
		// Only the failed attempt used reportPurchaseResult; the successful one went through
		// googlePlayInAppPurchaseComplete.
		assertEquals(1, Engine.calls("reportPurchaseResult").size());
	}

	@Test
	public void cancelledAndFailedPurchasesAreReported()
	{
		launch(null);
		Engine.clear();
		activity.issueIap("coins");
		activity.issueIap("gems"); // refused: the coins buy screen is open
		int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
		// Two results answer the single coins request, yet the expected list below holds only one
		// report for coins, with code 1.
		activity.onActivityResult(requestCode, AppHost.inAppBilling.lastBuyResultCode(), AppHost.inAppBilling.lastBuyResult());
		activity.onActivityResult(requestCode, Activity.RESULT_CANCELED, AppHost.inAppBilling.lastBuyResult());

		// Paid, but no key was given: the purchase fails
		AppHost.inAppBilling.markPaid("gems");
		activity.issueIap("gems");
		// No key has been handed over in this test, so even a paid result fails verification and
		// is reported as 4.
		activity.onActivityResult(requestCode, AppHost.inAppBilling.lastBuyResultCode(), AppHost.inAppBilling.lastBuyResult());

		activity.issueIap("gems");
		// An OK result whose RESPONSE_CODE extra is 6 is reported as 4.
		activity.onActivityResult(requestCode, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 6));
		activity.issueIap("gems");
		// An OK result with no data intent is also reported as 4.
		activity.onActivityResult(requestCode, Activity.RESULT_OK, null);
		// Lets any reports posted to the looper run before the list is checked.
		AppHost.runLooper(100);

		assertEquals(Arrays.asList("reportPurchaseResult(coins, 1)", "reportPurchaseResult(gems, 4)", "reportPurchaseResult(gems, 4)",
			"reportPurchaseResult(gems, 4)"),
			Engine.calls("reportPurchaseResult"));
		assertTrue(Engine.calls("googlePlayInAppPurchaseComplete").isEmpty());
		// None of the failures left anything in the cache.
		assertEquals("", activity.getCachedPurchaseData().iapJson);
	}

	@Test
	public void legacyBillingChecksSupportBuysConfirmsAndRestores() throws Exception
	{
		launch(null);
		Engine.clear();
		// Building the service starts its support check, which the engine hears as
		// enableInAppPurchases(true).
		BillingService billing = legacyBilling();
		assertTrue(heard("enableInAppPurchases"));
		assertEquals(Arrays.asList("enableInAppPurchases(true)"), Engine.calls("enableInAppPurchases"));

		AppHost.marketBilling.markPaid("gems");
		billing.requestInAppPurchase("gems");
		assertTrue(heard("googlePlayInAppPurchaseComplete"));
		// The v2 call carries signed JSON whose orders array holds the purchase; signedData cuts
		// that JSON out of the recorded call text.
		JSONObject order = signedData(Engine.calls("googlePlayInAppPurchaseComplete").get(0)).getJSONArray("orders").getJSONObject(0);
		assertEquals("gems", order.getString("productId"));
		// A v2 purchase reports completion only, and no reportPurchaseResult.
		assertTrue(Engine.calls("reportPurchaseResult").isEmpty());

		billing.notifyPurchaseComplete(order.getString("notificationId"));
		Engine.clear();
		// Once its notification has been confirmed, a repeated notify broadcast for the same id
		// produces no new purchase call.
		activity.sendBroadcast(new Intent(BillingReceiver.ACTION_NOTIFY).putExtra("notification_id", order.getString("notificationId")));
		AppHost.runLooper(100);
		assertTrue(Engine.calls("googlePlayInAppPurchaseComplete").isEmpty());

		billing.restoreManagedPurchases();
		assertTrue(heard("googlePlayInAppPurchaseComplete"));
		JSONObject restored = signedData(Engine.calls("googlePlayInAppPurchaseComplete").get(0));
		assertEquals("gems", restored.getJSONArray("orders").getJSONObject(0).getString("productId"));
		// The nonce is stored as a long but validated as an int, and it is accepted the first time
		// only, so a replayed restore response fails.
		int nonce = (int) restored.getLong("nonce");
		assertTrue(billing.validateIapNonce(nonce));
		assertFalse(billing.validateIapNonce(nonce));
	}

	@Test
	public void legacyResponseCodesReportCancelOrFailureOncePerRequest()
	{
		launch(null);
		BillingService billing = legacyBilling();
		// Drains setup work so that its broadcasts are already recorded, and then cleared, before
		// the purchases start.
		AppHost.runLooper(0);
		Engine.clear();
		// With the record empty, index 0 below is the response broadcast for the coins request.
		shadowOf(activity.getApplication()).clearBroadcastIntents();

		billing.requestInAppPurchase("coins");
		assertTrue(heard("reportPurchaseResult"));
		Intent cancelled = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
		// The recorded cancel is sent a second time, and the expected list still holds a single
		// coins report.
		activity.sendBroadcast(cancelled);

		// The stand-in numbers requests one by one; this failure reaches the next request before its cancel.
		billing.requestInAppPurchase("gems");
		activity.sendBroadcast(new Intent(BillingReceiver.ACTION_RESPONSE_CODE)
			.putExtra("request_id", cancelled.getLongExtra("request_id", 0) + 1).putExtra("response_code", 6));
		AppHost.runLooper(200);
		// Each request is reported once: coins as cancelled with 1, gems as failed with 4.
		assertEquals(Arrays.asList("reportPurchaseResult(coins, 1)", "reportPurchaseResult(gems, 4)"), Engine.calls("reportPurchaseResult"));
	}

	private BillingService legacyBilling()
	{
		GameActivity game = activity;
		// The activity serves as both of the first two arguments and supplies the response handler
		// as an inner-class instance.
		return new BillingService(game, game, BillingService.API_DEFAULT, game.new BillingResponseHandler());
	}

	private static JSONObject signedData(String call) throws Exception
	{
		// Takes the text from the first '(' through the last "}, ", keeping the brace. For
		// example, "f({\"a\":1}, sig)" yields {"a":1}. The JSON must therefore end with } followed
		// by a comma and a space.
		return new JSONObject(call.substring(call.indexOf('(') + 1, call.lastIndexOf("}, ") + 1));
	}
}
