/*
 * Runs the game inside an Android Activity and connects it to JniApp. Lifecycle callbacks start
 * and stop the ad, analytics and Facebook SDKs, pause and resume the game and its songs, and build
 * or restore the view. onCreate runs the init steps in a fixed order, and isAmazonInstall decides
 * at each store-dependent step whether Amazon or Google Play keys and stores are used. Public
 * methods play songs, schedule notifications, issue and restore purchases, show ads, toggle the
 * keyboard, share posts and convert images, while SDK callbacks report their results through
 * JniApp. Static state such as songMap, _appPaused, wakeupReceiver, pendingSocialNetworkPosts and
 * fbAction lives as long as the process, not just one activity instance.
 */
package com.telrobex.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.appsflyer.AppsFlyerLib;
import com.tordetec.appsponsorsdk.PopupAd;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;
import com.chartboost.sdk.Tracking.CBAnalytics;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAdType;
import com.flurry.android.FlurryAds;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.telrobex.JniApp;
import com.telrobex.audio.Song;
import com.telrobex.iap.amazon.AmazonPurchaseObserver;
import com.telrobex.iap.play.BillingService;
import com.telrobex.iap.play.ResponseHandler;
import com.telrobex.iap.play_v3.Base64;
import com.telrobex.iap.play_v3.IabHelper;
import com.telrobex.iap.play_v3.IabResult;
import com.telrobex.iap.play_v3.Inventory;
import com.telrobex.iap.play_v3.Purchase;
import com.tapjoy.TapjoyConnect;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Subclasses supply getAppTitle, which becomes the title of scheduled local notifications.
 * Implementing FlurryAdListener routes the Flurry ad callbacks further down to this class, and
 * GameHelperListener brings sign-in results to onSignInFailed and onSignInSucceeded.
 */
public abstract class GameActivity
	extends
		Activity
	implements
		FlurryAdListener,
		GameHelper.GameHelperListener
{
	public static final boolean		GOOGLE_IAB_V3		= true;
	/**
	 * Request code passed to IabHelper.launchPurchaseFlow. onActivityResult offers every result to
	 * iabHelper before any other handler, and the rest of that method runs only when iabHelper
	 * does not handle it.
	 */
	static final int				IAB_V3_RC_REQUEST	= 35834;

	/**
	 * Store chosen by initInAppPurchases. That method returns the ordinal (NONE 0, GOOGLE_PLAY 1,
	 * AMAZON 2), so reordering these constants changes the value JniApp receives.
	 */
	public enum IAPType
	{
		NONE,
		GOOGLE_PLAY,
		AMAZON
	}

	/**
	 * Facebook request in progress. Only LOGIN changes how onFacebookSessionStateChange behaves,
	 * and a successful login resets it to NONE.
	 */
	public enum FacebookAction
	{
		NONE,
		LOGIN,
		PUBLISH
	}

	/**
	 * Forwards billing callbacks to JniApp. A cancel is reported as result code 1 and a failure as
	 * 4, the same codes the IAB v3 listeners below use.
	 */
	class BillingResponseHandler
		extends
			ResponseHandler
	{
		@Override
		public void onInAppPurchasesSupported(boolean supported)
		{
			JniApp.enableInAppPurchases(supported);
		}

		@Override
		public void onPurchaseCancelled(String productId)
		{
			JniApp.reportPurchaseResult(productId, 1);
		}

		@Override
		public void onPurchaseFailure(String productId)
		{
			JniApp.reportPurchaseResult(productId, 4);
		}
	}

	/**
	 * Purchase JSON and signature read back from the cachedIap preferences. Two empty strings mean
	 * nothing is cached.
	 */
	public class CachedPurchaseData
	{
		String	iapJson;
		String	iapSig;
	}

	private static final String					TAG					= "Chartboost";

	/**
	 * Handler class passed to PushNotificationReceiver when notifications are scheduled or
	 * cancelled. It stays null until something assigns it.
	 */
	protected static Class<?>					PushHandler			= null;
	/**
	 * Live songs keyed by the decimal text of their instance id, so id 7 is stored under "7". The
	 * map is static, so it outlives a recreated activity, and pauseApp and resumeApp walk every
	 * entry.
	 */
	protected static HashMap<String, Song>		songMap				= new HashMap<String, Song>();
	/**
	 * Cache for isAmazonInstall. Once true it stays true for the life of the process, while false
	 * is re-checked on each call.
	 */
	protected static boolean					_isAmazonInstall	= false;
	/**
	 * Guard shared by pauseApp and resumeApp, so JniApp.onAppSleep and JniApp.onAppResume each
	 * fire once per pause cycle however many lifecycle callbacks arrive.
	 */
	protected static boolean					_appPaused			= false;
	/**
	 * Receiver waiting for the device to be unlocked. While it is non-null, testKeyguardResumeApp
	 * does not register a second one.
	 */
	protected static BroadcastReceiver			wakeupReceiver		= null;
	/**
	 * GUIDs of share intents started by shareToSocialNetwork. onActivityResult matches each one by
	 * using its hashCode as the request code, and removes it when its result arrives.
	 */
	protected static List<String>				pendingSocialNetworkPosts	= new ArrayList<String>();
	public static GameActivity.FacebookAction	fbAction			= FacebookAction.NONE;
	/**
	 * Read permissions from the last facebookLoginAsync call, split on commas.
	 * facebookOpenSessionOnUiThread uses them for both of its ways of opening a session.
	 */
	public static List<String>					fbReadPerms			= null;
	/**
	 * Root layout. createView treats null here as the first resume and anything else as a later
	 * one, and Flurry ads are fetched into and shown in this layout.
	 */
	protected LinearLayout						viewGroup			= null;
	protected GameEditText						editText			= null;
	protected GameView							view				= null;

	protected BillingService					billingService		= null;
	/**
	 * Set only by initGooglePlayIap, so it stays null on Amazon installs. onActivityResult checks
	 * for null before delegating to it.
	 */
	protected IabHelper							iabHelper			= null;
	protected String							currentAmazonIapUser	= "";

	/**
	 * Stays NONE until a store init finishes without throwing. initInAppPurchases runs an init
	 * only while it is NONE, which prevents a second setup.
	 */
	protected IAPType							iapType				= IAPType.NONE;

	/**
	 * Created by initTordeTec only when a zone id is configured and the app is not an Amazon
	 * install. showTordeTecInterstitial does nothing while this is null.
	 */
	protected PopupAd							tordeTecAd		= null;

	/**
	 * True only when initTapjoy found both an app id and a secret. showTapjoyOfferwall checks it
	 * before showing the offer wall.
	 */
	protected boolean							tapjoyEnabled		= false;
	/**
	 * Parameters gathered by flurryEventPushParam for the next flurryEvent call. That call sends
	 * them and resets this field to null, so the following event starts with no parameters.
	 */
	protected Map<String, String>				flurryEventParams	= null;
	/**
	 * Ad type names exchanged with JniApp. adTypeToAdSpace and adSpaceToAdType translate them to
	 * and from the ad space names JniApp configures.
	 */
	protected String							FLURRYADTYPE_INTERSTITIAL	= "interstitial";

	protected String FLURRYADTYPE_NORMAL = "normal";

	/**
	 * Created in onCreate by initFacebook. The lifecycle overrides, onSaveInstanceState and
	 * onActivityResult all call it directly, so they depend on onCreate having run first.
	 */
	private UiLifecycleHelper					fbUiHelper;
	/**
	 * Used by the UiLifecycleHelper and by every session open request, so each session state
	 * change reaches onFacebookSessionStateChange.
	 */
	private Session.StatusCallback				fbSessionCallback	= new Session.StatusCallback()
		{
			@Override
			public void call(Session session, SessionState state,
				Exception exception)
			{
				onFacebookSessionStateChange(session, state, exception);
			}
		};

	/**
	 * Chartboost callbacks. Every one of them only logs through JniApp, and every should-request
	 * or should-display query returns true, so Chartboost is never stopped from caching or showing
	 * content.
	 */
	private ChartboostDelegate					cb_delegate			= new ChartboostDelegate()
		{
			/*
			 * shouldRequestInterstitial and shouldDisplayInterstitial
			 *
			 * These methods act as a way to control when interstitials can be
			 * displayed.
			 */
			@Override
			public boolean shouldRequestInterstitial(String location)
			{
				JniApp.log("SHOULD REQUEST INTERSTITIAL '"
					+ ((location != null) ? location : "null"));
				return true;
			}

			@Override
			public boolean shouldDisplayInterstitial(String location)
			{
				JniApp.log("SHOULD DISPLAY INTERSTITIAL '"
					+ ((location != null) ? location : "null"));
				return true;
			}

			/*
			 * Interstitial caching functions
			 */

			@Override
			public void didCacheInterstitial(String location)
			{
				JniApp.log("DID CACHE INTERSTITIAL '"
					+ ((location != null) ? location : "null"));
			}

			@Override
			public void didFailToLoadInterstitial(String location,
				CBError.CBImpressionError error)
			{
				JniApp.log("DID FAIL TO LOAD INTERSTITIAL '"
					+ ((location != null) ? location : "null") + " Error: "
					+ error.name());
			}

			@Override
			public void didDismissInterstitial(String location)
			{
				JniApp.log("DID DISMISS INTERSTITIAL: "
					+ ((location != null) ? location : "null"));
			}

			@Override
			public void didCloseInterstitial(String location)
			{
				JniApp.log("DID CLOSE INTERSTITIAL: "
					+ ((location != null) ? location : "null"));
			}

			@Override
			public void didClickInterstitial(String location)
			{
				JniApp.log("DID CLICK INTERSTITIAL: "
					+ ((location != null) ? location : "null"));
			}

			@Override
			public void didDisplayInterstitial(String location)
			{
				JniApp.log("DID DISPLAY INTERSTITIAL: "
					+ ((location != null) ? location : "null"));
			}

			/*
			 * More Apps callbacks
			 *
			 * These callbacks are analogous to the Interstitial callbacks
			 * above.
			 */

			@Override
			public boolean shouldRequestMoreApps(String location)
			{
				JniApp.log("SHOULD REQUEST MORE APPS: "
					+ ((location != null) ? location : "null"));
				return true;
			}

			@Override
			public boolean shouldDisplayMoreApps(String location)
			{
				JniApp.log("SHOULD DISPLAY MORE APPS: "
					+ ((location != null) ? location : "null"));
				return true;
			}

			@Override
			public void didFailToLoadMoreApps(String location,
				CBError.CBImpressionError error)
			{
				JniApp.log("DID FAIL TO LOAD MOREAPPS "
					+ ((location != null) ? location : "null") + " Error: "
					+ error.name());
			}

			@Override
			public void didCacheMoreApps(String location)
			{
				JniApp.log("DID CACHE MORE APPS: "
					+ ((location != null) ? location : "null"));
			}

			@Override
			public void didDismissMoreApps(String location)
			{
				JniApp.log("DID DISMISS MORE APPS "
					+ ((location != null) ? location : "null"));
			}

			@Override
			public void didCloseMoreApps(String location)
			{
				JniApp.log("DID CLOSE MORE APPS: "
					+ ((location != null) ? location : "null"));
			}

			@Override
			public void didClickMoreApps(String location)
			{
				JniApp.log("DID CLICK MORE APPS: "
					+ ((location != null) ? location : "null"));
			}

			@Override
			public void didDisplayMoreApps(String location)
			{
				JniApp.log("DID DISPLAY MORE APPS: "
					+ ((location != null) ? location : "null"));
			}

			@Override
			public void didFailToRecordClick(String uri, CBError.CBClickError error)
			{
				JniApp.log("DID FAILED TO RECORD CLICK "
					+ ((uri != null) ? uri : "null") + ", error: "
					+ error.name());
			}

			/*
			 * Rewarded Video Callbacks
			 *
			 * These callbacks are analogous to the Interstitial callbacks
			 * above.
			 */

			@Override
			public boolean shouldDisplayRewardedVideo(String location)
			{
				JniApp.log(String.format(
					"SHOULD DISPLAY REWARDED VIDEO: '%s'",
					((location != null) ? location : "null")));
				return true;
			}

			@Override
			public void didCacheRewardedVideo(String location)
			{
				JniApp.log(String.format("DID CACHE REWARDED VIDEO: '%s'",
					((location != null) ? location : "null")));
			}

			@Override
			public void didFailToLoadRewardedVideo(String location,
				CBError.CBImpressionError error)
			{
				JniApp.log(String.format(
					"DID FAIL TO LOAD REWARDED VIDEO: '%s', Error:  %s",
					((location != null) ? location : "null"), error.name()));
			}

			@Override
			public void didDismissRewardedVideo(String location)
			{
				JniApp.log(String.format("DID DISMISS REWARDED VIDEO '%s'",
					((location != null) ? location : "null")));
			}

			@Override
			public void didCloseRewardedVideo(String location)
			{
				JniApp.log(String.format("DID CLOSE REWARDED VIDEO '%s'",
					((location != null) ? location : "null")));
			}

			@Override
			public void didClickRewardedVideo(String location)
			{
				JniApp.log(String.format("DID CLICK REWARDED VIDEO '%s'",
					((location != null) ? location : "null")));
			}

			@Override
			public void didCompleteRewardedVideo(String location, int reward)
			{
				JniApp.log(String.format(
					"DID COMPLETE REWARDED VIDEO '%s' FOR REWARD %d",
					((location != null) ? location : "null"), reward));
			}

			@Override
			public void didDisplayRewardedVideo(String location)
			{
				JniApp.log(String.format(
					"DID DISPLAY REWARDED VIDEO '%s' FOR REWARD", location));
			}

			@Override
			public void willDisplayVideo(String location)
			{
				JniApp.log(String.format("WILL DISPLAY VIDEO '%s", location));
			}
		};

	/**
	 * Splits on every comma and trims nothing, so "email, user_likes" gives "email" and "
	 * user_likes". String.split drops trailing empty pieces, so "a,b," gives two items.
	 * Arrays.asList returns a fixed-size list backed by the split array.
	 */
	public static List<String> splitString(String s)
	{
		return Arrays.asList(s.split(","));
	}

	/**
	 * Title used for scheduled local notifications.
	 */
	public abstract String getAppTitle();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		JniApp.log("GameActivity.onCreate()");
		// JniApp receives the activity before any init step runs. Facebook's helper is created
		// here, and every later lifecycle call uses it. On Amazon installs the popup ad and game
		// helper steps are skipped. The view itself is not built here; onResume builds it.
		super.onCreate(savedInstanceState);

		// save a reference to our just-created Activity in the JniApp class
		JniApp.initActivity(this);

		// init in-app-purchases
		initInAppPurchases();

		// init our analytics
		initTapjoy();
		initFlurry();
		initAppsFlyer();
		initChartBoost();

		// init TordeTec
		if (!isAmazonInstall())
		{
			initTordeTec();
		}

		// init facebook
		initFacebook(savedInstanceState);

		if (!isAmazonInstall())
		{
			initGameHelper();
		}
	}

	/**
	 * Flurry's session and ads start only when JniApp supplies a non-empty key. onStop tests the
	 * same key, which keeps the start and end calls paired.
	 */
	@Override
	protected void onStart()
	{
		JniApp.log("GameActivity.onStart()");
		super.onStart();

		Chartboost.onStart(this);

		// Call the 'onStartSession' method to collect analytics data from the
		// user's current session.
		String kFlurryKey = JniApp.flurryKey();
		if (kFlurryKey.length() > 0)
		{
			FlurryAgent.onStartSession(this, kFlurryKey);
			FlurryAds.initializeAds(this);
		}
	}

	@Override
	protected void onStop()
	{
		JniApp.log("GameActivity.onStop()");
		super.onStop();
		fbUiHelper.onStop();

		Chartboost.onStop(this);

		// Call the 'onEndSession' method when the application is no longer
		// being used.
		String kFlurryKey = JniApp.flurryKey();
		if (kFlurryKey.length() > 0)
		{
			FlurryAgent.onEndSession(this);
		}
	}

	/**
	 * view was built by createView in onResume, which always runs before onPause, so it is
	 * non-null here. The view pauses first, and then pauseApp puts the game and its songs to
	 * sleep.
	 */
	@Override
	protected void onPause()
	{
		JniApp.log("GameActivity.onPause()");
		view.onPause();
		super.onPause();
		fbUiHelper.onPause();

		pauseApp();
	}

	/**
	 * createView runs first so that view and editText exist before anything uses them. The game
	 * itself resumes only through testKeyguardResumeApp, which waits for the device to be unlocked
	 * if the lock screen is showing. On Amazon installs the user id is requested again on each
	 * resume.
	 */
	@Override
	protected void onResume()
	{
		JniApp.log("GameActivity.onResume()");
		super.onResume();
		createView();

		// refresh IAP if necessary
		if (iapType == IAPType.AMAZON)
		{
			PurchasingManager.initiateGetUserIdRequest();
		}

		testKeyguardResumeApp();
		fbUiHelper.onResume();
	}

	@Override
	public void onDestroy()
	{
		JniApp.log("GameActivity.onDestroy()");
		Chartboost.onDestroy(this);
		super.onDestroy();
		fbUiHelper.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		// If an interstitial is on screen, close it. Otherwise continue as
		// normal.
		if (!Chartboost.onBackPressed())
			super.onBackPressed();
	}

	/**
	 * Each back key-up is passed to JniApp.onBackButtonPressed. consumed is never set, so the
	 * method returns false for every key.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean consumed = false;
		switch (event.getKeyCode())
		{
		case KeyEvent.KEYCODE_BACK:
			JniApp.onBackButtonPressed();
			break;

		default:
			break;
		}
		return consumed;
	}

	/**
	 * A second call while _appPaused is set does nothing. That way JniApp.onAppSleep and each
	 * Song.onPause run once per pause, even if other paths also call this.
	 */
	private void pauseApp()
	{
		// pause the app if it wasn't already paused
		if (!_appPaused)
		{
			JniApp.log("GameActivity.pauseApp(), app wasn't paused, pausing now");
			_appPaused = true;
			JniApp.onAppSleep();

			// give all the songs a chance to pause
			for (Map.Entry<String, Song> pair : songMap.entrySet())
			{
				pair.getValue().onPause();
			}
		}
	}

	/**
	 * If the lock screen is up, resuming waits. A receiver for ACTION_USER_PRESENT, registered on
	 * the application context, calls resumeApp after the user unlocks. It then unregisters itself
	 * and clears wakeupReceiver so a later resume can register a new one. If the lock screen is
	 * not up, resumeApp runs at once.
	 */
	private void testKeyguardResumeApp()
	{
		//
		// Register a BroadcastReceiver that will wake up the game
		// if/when the user has successfully unlocked their device.
		//

		// wake up when keyguard is disabled
		KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		if (keyguardManager.inKeyguardRestrictedInputMode())
		{
			if (wakeupReceiver == null)
			{
				JniApp.log("GameActivity.testKeyguardResumeApp(), wakeupReceiver was null, creating a new one");
				wakeupReceiver = new BroadcastReceiver()
				{
					@Override
					public void onReceive(Context context, Intent intent)
					{
						if (intent.getAction().equals(Intent.ACTION_USER_PRESENT))
						{
							JniApp.log("wakeupReceiver.onReceive(), resuming app");
							resumeApp();
							try
							{
								context.unregisterReceiver(this);
								wakeupReceiver = null;
							}
							catch (Exception e)
							{
								JniApp.log("Wake-up error unregistering receiver: "
									+ e.toString());
							}
						}
					}
				};
				JniApp.log("GameActivity.testKeyguardResumeApp(), keyguard active, registering receiver");
				getApplication().registerReceiver(wakeupReceiver,
					new IntentFilter(Intent.ACTION_USER_PRESENT));
			}
		}
		else
		{
			JniApp.log("GameActivity.testKeyguardResumeApp(), resuming app");
			resumeApp();
		}
	}

	/**
	 * Mirrors pauseApp. Songs resume before JniApp.onAppResume is called, and a call with no
	 * earlier pause only logs, so the game never gets a resume without a matching sleep.
	 */
	private void resumeApp()
	{
		// resume the app; if 'OnPause' was called since the last time we
		// resumed
		if (_appPaused)
		{
			JniApp.log("GameActivity.resumeApp(), app was paused, resuming");
			_appPaused = false;

			// give all the songs a chance to resume
			for (Map.Entry<String, Song> pair : songMap.entrySet())
			{
				pair.getValue().onResume();
			}

			JniApp.onAppResume();
		}
		else
		{
			JniApp.log("GameActivity.resumeApp(), app was not paused, did not try to resume");
		}
	}

	/**
	 * Chooses the Amazon or Google Play id and signature pair by install source. Chartboost is
	 * started, given cb_delegate and sent onCreate only when both values are non-null.
	 */
	private void initChartBoost()
	{
		String chartBoost_appId;
		String chartBoost_appSig;

		if (isAmazonInstall())
		{
			JniApp.log("Initing ChartBoost for Amazon");
			chartBoost_appId = JniApp.chartBoostAppIdAmazon();
			chartBoost_appSig = JniApp.chartBoostAppSigAmazon();
		}
		else
		{
			JniApp.log("Initing ChartBoost for Google Play");
			chartBoost_appId = JniApp.chartBoostAppIdGooglePlay();
			chartBoost_appSig = JniApp.chartBoostAppSigGooglePlay();
		}

		if (chartBoost_appId != null && chartBoost_appSig != null)
		{
			Chartboost.startWithAppId(this, chartBoost_appId, chartBoost_appSig);
			Chartboost.setLoggingLevel(CBLogging.Level.ALL);
			Chartboost.setDelegate(cb_delegate);
			Chartboost.onCreate(this);
		}
	}

	/**
	 * The popup ad is created only for a non-null, non-empty zone id. Every listener callback is
	 * empty, so ad events trigger nothing here.
	 */
	private void initTordeTec()
	{
		String zoneId = JniApp.tordeTecZoneId();
		if (zoneId != null && !zoneId.equals(""))
		{
			this.tordeTecAd = new PopupAd(this, zoneId);
			this.tordeTecAd.setPopupAdListener(new PopupAd.PopupAdListener()
			{
				@Override
				public void didFailToLoad(java.lang.Exception e)
				{
				}

				@Override
				public void didCacheInterstitial()
				{
				}

				@Override
				public void willAppear()
				{
				}

				@Override
				public void willDisappear()
				{
				}

				@Override
				public void didClickInterstitial()
				{
				}

				@Override
				public void didCloseInterstitial()
				{
				}
			});
		}
	}

	/**
	 * Must run during onCreate, because onStop, onPause, onResume, onDestroy, onSaveInstanceState
	 * and onActivityResult call fbUiHelper without checking it.
	 */
	private void initFacebook(Bundle savedInstanceState)
	{
		fbUiHelper = new UiLifecycleHelper(this, fbSessionCallback);
		fbUiHelper.onCreate(savedInstanceState);
	}

	private void initGameHelper()
	{
	}

	/**
	 * Sign-in results from the game helper reach JniApp as a single boolean, false here and true
	 * in onSignInSucceeded.
	 */
	@Override
	public void onSignInFailed()
	{
		JniApp.googleplusSignInResponse(false);
	}

	@Override
	public void onSignInSucceeded()
	{
		JniApp.googleplusSignInResponse(true);
	}

	/**
	 * The first call builds a LinearLayout holding a GameView followed by a GameEditText and makes
	 * it the content view. Later calls reuse both, resuming the view and restoring the edit text.
	 * Whether viewGroup is non-null is the only test used.
	 */
	private void createView()
	{
		boolean existedBefore = (viewGroup != null);

		if (existedBefore)
		{
			view.onResume();
			editText.onRestore();
		}
		else
		{
			viewGroup = new LinearLayout(this);
			view = new GameView(this);
			viewGroup.addView(view);
			editText = new GameEditText(this);
			viewGroup.addView(editText);
			setContentView(viewGroup);
		}
	}

	/**
	 * Compares in lower case: manufacturer must be "amazon", and the model must be exactly "kindle
	 * fire" or start with "kf". For example, Amazon with model KFTT matches, and Amazon with model
	 * Fire TV does not.
	 */
	public boolean isKindle()
	{
		String manufacturer = Build.MANUFACTURER.toLowerCase();
		String device = Build.MODEL.toLowerCase();
		return manufacturer.equals("amazon") && (device.equals("kindle fire") || device.startsWith("kf"));
	}

	/**
	 * Narrower than isKindle: only the exact model name "kindle fire" counts.
	 */
	public boolean isFirstGenKindle()
	{
		String manufacturer = Build.MANUFACTURER.toLowerCase();
		String device = Build.MODEL.toLowerCase();
		return manufacturer.equals("amazon") && device.equals("kindle fire");
	}

	/**
	 * Returns true for Kindle hardware, or when the installer package name contains ".amazon.". A
	 * null installer name leaves the result false. A true result is kept in the static flag, while
	 * a false result is worked out again on every call.
	 */
	public boolean isAmazonInstall()
	{
		if (!_isAmazonInstall)
		{
			if (isKindle())
			{
				JniApp.log("Detected Kindle device, forcing app store source to Amazon...");
				_isAmazonInstall = true;
			}
			else
			{
				PackageManager pm = getPackageManager();
				String installationSource = pm.getInstallerPackageName(getPackageName());
				if (installationSource != null && installationSource.contains(".amazon."))
				{
					JniApp.log("App was installed by Amazon App Store...");
					_isAmazonInstall = true;
				}
			}
		}
		return _isAmazonInstall;
	}

	public String getCurrentAmazonIapUser()
	{
		return currentAmazonIapUser;
	}

	public void setCurrentAmazonIapUser(String currentUser)
	{
		currentAmazonIapUser = currentUser;
	}

	/**
	 * Returns an empty string on Amazon installs or when there are no com.google accounts.
	 * Otherwise it returns the name of the first account listed, because the loop body returns on
	 * its first pass.
	 */
	public String getPrimaryGoogleAccount()
	{
		if (isAmazonInstall())
		{
			return "";
		}

		JniApp.log("!!!!!!!!!!!!!!!!!         getPrimaryGoogleAccount()         !!!!!!!!!!!!!!!!!");
		Account[] acctList = ((AccountManager) getSystemService(ACCOUNT_SERVICE)).getAccountsByType("com.google");
		for (int i = 0; i < acctList.length; ++i)
		{
			Account acct = acctList[i];
			JniApp.log("type=" + acct.type + ", name=" + acct.name);
			return acct.name;
		}
		return "";
	}

	/**
	 * Random UUID in its 36-character text form with hyphens.
	 */
	public String generateGuid()
	{
		UUID uuid = UUID.randomUUID();
		return uuid.toString();
	}

	/**
	 * Returns the first non-loopback address, IPv4 or IPv6, found while walking all interfaces in
	 * enumeration order. Returns an empty string when there is none or when the enumeration throws
	 * SocketException.
	 */
	public String getLocalIpAddress()
	{
		try
		{
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); )
			{
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); )
				{
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress())
					{
						return inetAddress.getHostAddress().toString();
					}
				}
			}
		}
		catch (SocketException ex)
		{
			JniApp.warn(ex.toString());
		}
		return "";
	}

	/**
	 * Any Throwable while asking the Wi-Fi service is logged and leaves the empty-string default.
	 * Whatever getMacAddress returns is passed through unchanged.
	 */
	public String deviceMacAddress()
	{
		String macAddress = "";
		try
		{
			WifiManager wifiMan = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInf = wifiMan.getConnectionInfo();
			macAddress = wifiInf.getMacAddress();
		}
		catch (Throwable ex)
		{
			JniApp.warn(ex.toString());
		}
		return macAddress;
	}

	/**
	 * Reads the "android_id" secure setting. Any failure is logged and returns the empty string.
	 * initAppsFlyer passes this value to AppsFlyer.
	 */
	public String deviceAndroidId()
	{
		String androidId = "";
		try
		{
			androidId = Settings.Secure.getString(getContentResolver(), "android_id");
		}
		catch (Throwable ex)
		{
			JniApp.warn(ex.toString());
		}
		return androidId;
	}

	// ////////////////////////////////////////////
	// Audio Interface
	// ////////////////////////////////////////////

	public void playNewSong(int instanceId, String path, float initVolume,
		boolean loop)
	{
		// stop/release any old one first
		String id = Integer.toString(instanceId);
		// A live song with the same id is destroyed first, so an id never owns two players. An
		// empty path then leaves the id unused. Paths are resolved under "rez/", so "music/a.ogg"
		// plays "rez/music/a.ogg".
		Song song = songMap.get(id);
		if (song != null)
		{
			JniApp.warn("playing a new song before the old one was destroyed");
			stopSong(instanceId);
		}

		// make a new one and put it in our map
		if (path.length() > 0)
		{
			song = new Song(this);
			song.playNew("rez/" + path, initVolume, loop);
			songMap.put(Integer.toString(instanceId), song);
		}
	}

	/**
	 * Unknown ids are ignored.
	 */
	public void setSongVolume(int instanceId, float volume)
	{
		Song song = songMap.get(Integer.toString(instanceId));
		if (song != null)
			song.setVolume(volume);
	}

	/**
	 * Reports false for an id with no live song, which includes any id already passed to stopSong.
	 */
	public boolean isSongPlaying(int instanceId)
	{
		Song song = songMap.get(Integer.toString(instanceId));
		return (song != null) ? song.isPlaying() : false;
	}

	/**
	 * Destroys the song and removes it from the map, so a later playNewSong with the same id
	 * starts fresh. Unknown ids are ignored.
	 */
	public void stopSong(int instanceId)
	{
		String id = Integer.toString(instanceId);
		Song song = songMap.get(id);
		if (song != null)
		{
			song.destroy();
			songMap.remove(id);
		}
	}

	// ////////////////////////////////////////////
	// Push Notifications Interface
	// ////////////////////////////////////////////

	public void cancelAllLocalNotifications(int MAX_NUM_NOTIF)
	{
		// Cancels ids 0 through MAX_NUM_NOTIF-1 one at a time, so 3 cancels ids 0, 1 and 2. Ids
		// outside that range stay scheduled, and a count of zero or less cancels nothing.
		for (int i = 0; i < MAX_NUM_NOTIF; ++i)
		{
			PushNotificationReceiver.cancelLocalNotification(this, PushHandler,
				i);
		}
	}

	public void scheduleLocalNotification(int secondsFromNow, String bodyText,
		int id, int repeatInterval)
	{
		// The notification title comes from the subclass's getAppTitle, and the handler class is
		// the static PushHandler. Delay, id and repeat interval are passed through unchanged.
		PushNotificationReceiver.scheduleLocalNotification(this, PushHandler,
			secondsFromNow, bodyText, getAppTitle(), id, repeatInterval);
	}

	// ////////////////////////////////////////////
	// Misc. Interface
	// ////////////////////////////////////////////

	public void quitApplication()
	{
		// Kills the process directly, so onPause, onStop and onDestroy do not run afterwards.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public void launchUrl(String url)
	{
		// An empty URL does nothing. Any other URL is parsed and opened with ACTION_VIEW.
		if (url.length() > 0)
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
		}
	}

	public void launchUserFeedbackForm(String emailAddress, String subject)
	{
		// Builds a mailto URI with the subject percent-encoded. For example, subject "Bug report"
		// becomes "?subject=Bug%20report&body=" after the address. The address itself is inserted
		// without encoding.
		Intent i = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.parse("mailto:" + emailAddress + "?subject=" + Uri.encode(subject) + "&body=");
		i.setData(uri);
		startActivity(i);
	}

	// ////////////////////////////////////////////
	// In App Purchases Interface
	// ////////////////////////////////////////////

	public int initInAppPurchases()
	{
		// Runs a store init only while iapType is NONE, so repeat calls after a successful init
		// change nothing. The result is 0 if the chosen init threw, 1 for Google Play and 2 for
		// Amazon.
		if (iapType == IAPType.NONE)
		{
			if (isAmazonInstall())
			{
				initAmazonIap();
			}
			else
			{
				initGooglePlayIap();
			}
		}
		return iapType.ordinal();
	}

	/**
	 * Setup is asynchronous. iapType becomes GOOGLE_PLAY as soon as startSetup returns, while the
	 * inventory query, and with it JniApp.enableInAppPurchases(true), waits for the setup callback
	 * to report success. Debug logging is on unless JniApp.TACO_SHIP is true.
	 */
	public void initGooglePlayIap()
	{
		// CUSTOMIZE: public key from the Google Play developer console
		String base64EncodedPublicKey = null;

		try
		{
			iabHelper = new IabHelper(this, base64EncodedPublicKey);

			if (JniApp.TACO_SHIP == false)
			{
				iabHelper.enableDebugLogging(true);
			}

			iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
			{
				@Override
				public void onIabSetupFinished(IabResult result)
				{
					if (result.isSuccess())
					{
						JniApp.log("IAB v3 setup successful, querying inventory...");
						iabHelper.queryInventoryAsync(
							onReceivedIabv3Inventory);
					}
					else
					{
						JniApp.warn("IAB v3 setup failure: " + result);
					}
				}
			});

			iapType = IAPType.GOOGLE_PLAY;
			JniApp.log("Initialized Google Play IAP v3");
		}
		catch (Throwable e)
		{
			JniApp.warn("Exception in initGooglePlayIap: " + e);
		}
	}

	// CUSTOMIZE: over-ride these functions to provide an additional validation of payloads
	String generateDeveloperPayloadGooglePlayIabv3()
	{
		// This empty payload goes into every purchase flow issueIap launches.
		return "";
	}

	boolean verifyDeveloperPayloadGooglePlayIabv3(Purchase purchase)
	{
		// Called for each owned item in the inventory callback and for each finished purchase. A
		// false result leaves an item out of consumption, or sends a purchase to the failure
		// report.
		return true;
	}

	/**
	 * Keeps one purchase in the cachedIap preferences and overwrites any earlier one. commit
	 * writes before returning, so getCachedPurchaseData sees the new values at once.
	 */
	private void cachePurchaseData(String iapJson, String iapSig)
	{
		String prefsName = "cachedIap";
		SharedPreferences prefs = this.getSharedPreferences(prefsName, 0);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString("iapJson", iapJson);
		editor.putString("iapSig", iapSig);
		editor.commit();
	}

	/**
	 * Two empty strings are the "nothing cached" marker that issueIap and restoreIaps test for.
	 */
	public void clearCachedPurchaseData()
	{
		cachePurchaseData("", "");
	}

	/**
	 * Missing keys read as empty strings, so a fresh install looks the same as a cleared cache.
	 */
	public CachedPurchaseData getCachedPurchaseData()
	{
		String prefsName = "cachedIap";
		SharedPreferences prefs = this.getSharedPreferences(prefsName, 0);

		CachedPurchaseData o = new CachedPurchaseData();
		o.iapJson = prefs.getString("iapJson", "");
		o.iapSig = prefs.getString("iapSig", "");
		return o;
	}

	/**
	 * Registers an AmazonPurchaseObserver built on this activity, then requests the user id.
	 * Purchases are enabled in JniApp right away, before the user-id reply arrives. Any Throwable
	 * leaves iapType at NONE.
	 */
	public void initAmazonIap()
	{
		try
		{
			AmazonPurchaseObserver amazonPurchaseObserver = new AmazonPurchaseObserver(
				this);

			PurchasingManager.registerObserver(amazonPurchaseObserver);
			PurchasingManager.initiateGetUserIdRequest();

			JniApp.enableInAppPurchases(true);
			iapType = IAPType.AMAZON;
			JniApp.log("Initialized Amazon IAP");
		}
		catch (Throwable e)
		{
			JniApp.warn("Exception in initAmazonIap: " + e);
		}
	}

	/**
	 * A failed query only logs. On success, every owned in-app item that passes payload
	 * verification is consumed in one batch, so items left unconsumed from earlier sessions are
	 * delivered through iabV3ConsumeFinishedListener. JniApp.enableInAppPurchases(true) is called
	 * after the consume starts, whether or not any item was found.
	 */
	IabHelper.QueryInventoryFinishedListener onReceivedIabv3Inventory = new IabHelper.QueryInventoryFinishedListener()
	{
		@Override
		public void onQueryInventoryFinished(IabResult result,
			Inventory inventory)
		{
			JniApp.log("Query inventory finished.");
			if (result.isFailure())
			{
				JniApp.warn("Failed to query inventory: " + result);
			}
			else
			{
				JniApp.log("Query inventory was successful.");

				List<Purchase> allPurchases = inventory.getAllPurchases();
				List<Purchase> inAppPurchases = new ArrayList<Purchase>();

				for (Purchase p : allPurchases)
				{
					if (p.isInAppPurchase())
					{
						if (verifyDeveloperPayloadGooglePlayIabv3(p))
						{
							inAppPurchases.add(p);
						}
					}
				}

				iabHelper.consumeAsync(inAppPurchases,
					iabV3ConsumeFinishedListener);

				JniApp.enableInAppPurchases(true);
			}
		}
	};

	/**
	 * A successful, verified in-app purchase is consumed, and the game learns of it only when the
	 * consume finishes. A successful purchase that is not an in-app item is neither consumed nor
	 * reported. Failures report code 1 for a user cancel and 4 for anything else.
	 */
	IabHelper.OnIabPurchaseFinishedListener iabV3PurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			JniApp.log("Purchase finished: " + result + ", purchase: "
				+ purchase);

			if (result.isSuccess()
				&& verifyDeveloperPayloadGooglePlayIabv3(purchase))
			{
				JniApp.log("IAB v3 Purchase successful.");
				if (purchase.isInAppPurchase())
				{
					List<Purchase> inAppPurchases = new ArrayList<Purchase>();
					inAppPurchases.add(purchase);
					iabHelper.consumeAsync(inAppPurchases,
						iabV3ConsumeFinishedListener);
				}
			}
			else
			{
				JniApp.warn("Error purchasing (" + purchase.getSku() + "): "
					+ result);
				if (result.isCanceled())
				{
					JniApp.reportPurchaseResult(purchase.getSku(), 1);
				}
				else
				{
					JniApp.reportPurchaseResult(purchase.getSku(), 4);
				}
			}
		}
	};

	/**
	 * Walks purchases and results in step, pairing the nth result with the nth purchase. Each
	 * success is cached before JniApp.googlePlayInAppPurchaseComplete is called, so restoreIaps
	 * can replay it until notifyPurchaseComplete clears the cache. If a batch has several
	 * successes, only the last one stays cached.
	 */
	IabHelper.OnConsumeMultiFinishedListener iabV3ConsumeFinishedListener = new IabHelper.OnConsumeMultiFinishedListener()
	{
		@Override
		public void onConsumeMultiFinished(List<Purchase> purchases,
			List<IabResult> results)
		{
			Iterator<Purchase> purchaseIterator = purchases.iterator();
			for (IabResult result : results)
			{
				Purchase purchase = purchaseIterator.next();
				String productId = purchase.getSku();
				if (result.isSuccess())
				{
					cachePurchaseData(purchase.getOriginalJson(),
						purchase.getSignature());
					JniApp.googlePlayInAppPurchaseComplete(
						purchase.getOriginalJson(), purchase.getSignature());
				}
				else
				{
					JniApp.reportPurchaseResult(productId, 4);
				}
			}
		}
	};

	/**
	 * Tapjoy connects only when both the store-specific app id and the secret are non-empty. The
	 * return value and tapjoyEnabled both record whether that happened.
	 */
	public boolean initTapjoy()
	{
		// TapJoy uses different app Ids for Amazon Store and Play Store...
		String tapJoy_appId;
		String tapJoy_appSecret;

		if (isAmazonInstall())
		{
			tapJoy_appId = JniApp.tapjoyAppIdAmazon();
			tapJoy_appSecret = JniApp.tapjoySecretAmazon();
		}
		else
		{
			tapJoy_appId = JniApp.tapjoyAppIdGooglePlay();
			tapJoy_appSecret = JniApp.tapjoySecretGooglePlay();
		}

		boolean tapjoyInitResult = false;
		if (tapJoy_appId.length() > 0 && tapJoy_appSecret.length() > 0)
		{
			tapjoyEnabled = true;
			TapjoyConnect.requestTapjoyConnect(this, tapJoy_appId,
				tapJoy_appSecret);
			tapjoyInitResult = true;
		}
		else
		{
			tapjoyEnabled = false;
		}

		return tapjoyInitResult;
	}

	/**
	 * Only registers this activity as the Flurry ad listener. The Flurry session and ads start in
	 * onStart, and this method always returns true.
	 */
	public boolean initFlurry()
	{
		FlurryAds.setAdListener(this);
		return true;
	}

	/**
	 * Does nothing when the dev key is empty. The Android ID is passed to AppsFlyer before
	 * tracking starts. notifyAppsFlyerOfPurchase checks the same key.
	 */
	public void initAppsFlyer()
	{
		String devKey = JniApp.appsFlyerDevKey();
		if (devKey.length() > 0)
		{
			AppsFlyerLib.getInstance().setAndroidIdData(deviceAndroidId());
			AppsFlyerLib.getInstance().startTracking(this.getApplication(),
				devKey);
		}
	}

	/**
	 * Replaces the Flurry ad user cookies with a single user_id entry.
	 */
	public void setFlurryUserId(String uid)
	{
		JniApp.log("setFlurryUserId");
		Map<String, String> cookies = new HashMap<String, String>();
		cookies.put("user_id", uid);
		FlurryAds.setUserCookies(cookies);
	}

	/**
	 * Unknown ad types fall back to the normal ad space, so "banner" maps to the same space as
	 * "normal".
	 */
	private String adTypeToAdSpace(String adType)
	{
		if (adType.equals(FLURRYADTYPE_INTERSTITIAL))
			return JniApp.flurryAdSpaceInterstitial();
		if (adType.equals(FLURRYADTYPE_NORMAL))
			return JniApp.flurryAdSpaceNormal();

		return JniApp.flurryAdSpaceNormal();
	}

	/**
	 * Reverse of adTypeToAdSpace. The normal space is tested first, so if both spaces share one
	 * name the result is "normal". Unknown names also map to "normal".
	 */
	private String adSpaceToAdType(String adSpace)
	{
		if (adSpace.equals(JniApp.flurryAdSpaceNormal()))
			return FLURRYADTYPE_NORMAL;
		if (adSpace.equals(JniApp.flurryAdSpaceInterstitial()))
			return FLURRYADTYPE_INTERSTITIAL;

		return FLURRYADTYPE_NORMAL;
	}

	/**
	 * The type string is mapped to its ad space first. Only full-screen availability in that space
	 * is checked.
	 */
	public boolean isFlurryAdReady(String adType)
	{
		JniApp.log("isFlurryAdReady - adType:" + adType);
		String adSpaceName = adTypeToAdSpace(adType);
		JniApp.log("isFlurryAdReady - adSpace:" + adSpaceName);
		return FlurryAds.isAdAvailable(this, adSpaceName,
			FlurryAdSize.FULLSCREEN, 1L);
	}

	/**
	 * The fetch result comes back later through spaceDidReceiveAd or spaceDidFailToReceiveAd,
	 * which turn the space name back into a type for JniApp. The ad is fetched into viewGroup,
	 * which exists only after the first onResume.
	 */
	public void queueFlurryAd(String adType)
	{
		JniApp.log("queueFlurryAd - adType:" + adType);
		String adSpaceName = adTypeToAdSpace(adType);
		JniApp.log("queueFlurryAd - adSpace:" + adSpaceName);
		FlurryAds.fetchAd(this, adSpaceName, viewGroup,
			FlurryAdSize.FULLSCREEN);
	}

	/**
	 * Shows the ad in viewGroup. The game hears that it finished through onAdClosed.
	 */
	public void showFlurryAd(String adType)
	{
		JniApp.log("showFlurryAd - adType:" + adType);
		String adSpaceName = adTypeToAdSpace(adType);
		JniApp.log("showFlurryAd - adSpace:" + adSpaceName);
		FlurryAds.displayAd(this, adSpaceName, viewGroup);
	}

	// Notifies listeners that an ad has been received.
	public void spaceDidReceiveAd(String adSpaceName)
	{
		JniApp.log("flurry spaceDidReceiveAd - adSpace:" + adSpaceName);
		String adType = adSpaceToAdType(adSpaceName);
		JniApp.log("flurry spaceDidReceiveAd - adType:" + adType);
		JniApp.onFlurryAdReady(adType);
	}

	// Notifies listeners that the ad requested is not available
	public void spaceDidFailToReceiveAd(String adSpaceName)
	{
		JniApp.log("flurry spaceDidFailToReceiveAd - adSpace:" + adSpaceName);
		String adType = adSpaceToAdType(adSpaceName);
		JniApp.log("flurry spaceDidFailToReceiveAd - adType:" + adType);
		JniApp.onFlurryAdNotAvailable(adType);
	}

	// Callback triggered for determining if an ad view should be displayed
	// using the default animation.
	public boolean shouldDisplayAd(String adSpaceName, FlurryAdType type)
	{
		JniApp.log("flurry shouldDisplayAd: " + adSpaceName);
		return true;
	}

	public void onRendered(String adSpaceName)
	{
	}

	// Callback triggered when Ad rendering failed
	public void onRenderFailed(String adSpaceName)
	{
		JniApp.log("flurry onRenderFailed: " + adSpaceName);
	}

	// An ad was tapped by the user.
	public void onAdClicked(String adSpaceName)
	{
		JniApp.log("flurry onAdClicked: " + adSpaceName);
	}

	// Called when an application is about to exit
	public void onApplicationExit(String adSpaceName)
	{
		JniApp.log("flurry onApplicationExit: " + adSpaceName);
	}

	// Callback triggered right before the ad overlay is removed from the screen
	public void onAdClosed(String adSpaceName)
	{
		JniApp.log("flurry onAdClosed - adSpace:" + adSpaceName);
		String adType = adSpaceToAdType(adSpaceName);
		JniApp.log("flurry onAdClosed - adType:" + adType);

		// Closing is the only completion signal sent, and it always carries false.
		// onVideoCompleted only logs.
		JniApp.onFlurryAdComplete(adType, false);
	}

	// Callback triggered when the ad overlay is presented on the screen.
	public void onAdOpened(String adSpaceName)
	{
		JniApp.log("flurry onAdOpened: " + adSpaceName);
	}

	// When the ad has finished video
	public void onVideoCompleted(String adSpaceName)
	{
		JniApp.log("flurry onVideoCompleted: " + adSpaceName);
	}

	public void setTapjoyUserId(String uid)
	{
		TapjoyConnect.getTapjoyConnectInstance().setUserID(uid);
	}

	// returns void because the result is reported asynchronously
	public void issueIap(String productId)
	{
		// On Google Play, a launch failure that throws IllegalStateException is only logged, and
		// no result is reported. On Amazon the request goes straight to PurchasingManager, whose
		// reply reaches the observer registered in initAmazonIap. With no store, the call only
		// logs a warning.
		switch (iapType)
		{
		case GOOGLE_PLAY:
		{
			try
			{
				CachedPurchaseData cpd = getCachedPurchaseData();
				// A new Google Play flow starts only when both cached fields are empty. While a
				// consumed purchase waits for notifyPurchaseComplete, further requests are dropped
				// without a report.
				if (cpd.iapJson.length() == 0 && cpd.iapSig.length() == 0)
				{
					String payload = generateDeveloperPayloadGooglePlayIabv3();
					iabHelper.launchPurchaseFlow(this, productId, IAB_V3_RC_REQUEST,
						iabV3PurchaseFinishedListener, payload);
				}
			}
			catch (IllegalStateException ise)
			{
				JniApp.warn("IllegalStateException in iabHelper.launchPurchaseFlow: " + ise);
			}
			break;
		}
		case AMAZON:
		{
			PurchasingManager.initiatePurchaseRequest(productId);
			break;
		}
		default:
		{
			JniApp.warn("issueIap called for invalid iapType");
			break;
		}
		}
	}

	/**
	 * Replays the cached Google Play purchase to JniApp when both the JSON and the signature are
	 * present. With nothing cached, it does nothing.
	 */
	public void restoreIaps()
	{
		CachedPurchaseData cpd = getCachedPurchaseData();
		if (cpd.iapJson.length() > 0 && cpd.iapSig.length() > 0)
		{
			JniApp.googlePlayInAppPurchaseComplete(cpd.iapJson, cpd.iapSig);
		}
	}

	/**
	 * Uses any parameters pushed since the last event and then drops them. Pushing level=3 and
	 * then calling flurryEvent("win") logs "win" with {level=3}, and the next event is logged with
	 * no parameters.
	 */
	public void flurryEvent(String eventName)
	{
		if (flurryEventParams != null)
		{
			FlurryAgent.logEvent(eventName, flurryEventParams);
			flurryEventParams = null;
		}
		else
		{
			FlurryAgent.logEvent(eventName);
		}
	}

	/**
	 * Creates the map on first use. Pushing the same key twice before an event keeps only the
	 * later value.
	 */
	public void flurryEventPushParam(String key, String value)
	{
		if (flurryEventParams == null)
		{
			flurryEventParams = new HashMap<String, String>();
		}
		flurryEventParams.put(key, value);
	}

	public void showTapjoyOfferwall()
	{
		if (tapjoyEnabled)
		{
			TapjoyConnect.getTapjoyConnectInstance().showOffers();
		}
	}

	/**
	 * Clears the single cached purchase. restoreIaps then has nothing to replay, and issueIap can
	 * launch new Google Play flows again.
	 */
	public void notifyPurchaseComplete(String notificationId)
	{
		clearCachedPurchaseData();
	}

	/**
	 * Sends an af_purchase event with the amount as revenue and the currency fixed to USD, only
	 * when an AppsFlyer dev key is configured.
	 */
	public void notifyAppsFlyerOfPurchase(String purchaseName, double amount)
	{
		if (JniApp.appsFlyerDevKey().length() > 0)
		{
			JniApp.log("Notifying AppsFlyer of purchase: " + purchaseName + ", " + amount);

			Map<String, Object> eventValue = new HashMap<String, Object>();
			eventValue.put("af_currency", "USD");
			eventValue.put("af_content_id", purchaseName);
			eventValue.put("af_revenue", amount);

			AppsFlyerLib.getInstance().trackEvent(this.getApplication(), "af_purchase", eventValue);
		}
	}

	/**
	 * Chooses the Amazon or Google Play tracking call by install source. The amount becomes text
	 * by string concatenation, so 0.99 is sent as "0.99" and 1.0 as "1.0".
	 */
	public void notifyChartboostOfPurchase(String purchaseName, double amount)
	{
		JniApp.log("notifying chartBoost of purchase: " + purchaseName + ", " + amount);
		if (isAmazonInstall())
		{
			CBAnalytics.trackInAppAmazonStorePurchaseEvent(purchaseName,
				"IAP", ""+amount, "USD", "", "", "");

		}
		else
		{
			CBAnalytics.trackInAppGooglePlayPurchaseEvent(purchaseName,
				"IAP", ""+amount, "USD", "", "", "");
		}
	}

	public void showChartboostInterstitial()
	{
		JniApp.log("ACTUALLY showing the chartboost interstitial");
		Chartboost.showInterstitial("Default");
	}

	public void showTordeTecInterstitial()
	{
		if (this.tordeTecAd != null)
		{
			this.tordeTecAd.presentAd();
		}
	}

	public boolean validateIapNonce(int nonce)
	{
		// TODO: validate
		return true;
	}

	/**
	 * Divides the millisecond clock as a double, so fractions are kept: 1500 ms gives 1.5.
	 */
	public double secondsSinceEpoch()
	{
		return System.currentTimeMillis() / 1000.0;
	}

	/**
	 * Missing keys read as the empty string, so a stored empty value and an absent key look the
	 * same.
	 */
	public String readStringFromLocalStorage(String globalSharedPrefsName,
		String key)
	{
		String result = "";
		SharedPreferences prefs = this.getSharedPreferences(
			globalSharedPrefsName, MODE_PRIVATE);
		result = prefs.getString(key, "");
		return result;
	}

	/**
	 * commit writes before returning, so a readStringFromLocalStorage call right after sees the
	 * new value.
	 */
	public void writeStringToLocalStorage(String globalSharedPrefsName,
		String key, String data)
	{
		SharedPreferences prefs = this.getSharedPreferences(
			globalSharedPrefsName, MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString(key, data);
		editor.commit();
	}

	/**
	 * keyboardShowing is set inside the UI-thread runnable. A true result means a show request was
	 * posted, not that the keyboard is already visible. False means editText already counted as
	 * showing.
	 */
	public boolean showKeyboard()
	{
		boolean keyboardShown = false;

		if (!editText.keyboardShowing)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					editText.requestFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(editText, 0);
					editText.keyboardShowing = true;
				}
			});
			keyboardShown = true;
		}

		return keyboardShown;
	}

	/**
	 * Hides the keyboard and keeps the typed text.
	 */
	public boolean hideKeyboard()
	{
		return hideKeyboard(false);
	}

	/**
	 * Mirrors showKeyboard. With clearText, the field is emptied on the UI thread before it loses
	 * focus and the keyboard is hidden.
	 */
	public boolean hideKeyboard(final boolean clearText)
	{
		boolean keyboardHidden = false;

		if (editText.keyboardShowing)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (clearText)
					{
						editText.getText().clear();
					}

					editText.clearFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
					editText.keyboardShowing = false;
				}
			});
			keyboardHidden = true;
		}

		return keyboardHidden;
	}

	/**
	 * iabHelper gets the first chance at every result. Only results it does not handle, or all
	 * results on Amazon installs where it is null, go to the superclass, the Facebook helper and
	 * the pending share list.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// IabHelper handler, query/purchase in-app billing v3 supported packages
		if (iabHelper == null || !iabHelper.handleActivityResult(requestCode, resultCode, data))
		{
			super.onActivityResult(requestCode, resultCode, data);
			fbUiHelper.onActivityResult(requestCode, resultCode, data);
			if (fbAction == FacebookAction.PUBLISH && requestCode == 64206 && resultCode == RESULT_OK)
			{
			}

			// TODO: check for a Facebook result we're waiting on

			int socialNetworkPostIndex = 0;
			// A share result is matched by comparing requestCode with each pending GUID's
			// hashCode. The first match is reported, with success meaning RESULT_OK, and removed
			// by index. The method then returns at once, so the for-each never continues over the
			// changed list.
			for (String socialNetworkPostId: pendingSocialNetworkPosts)
			{
				if (requestCode == socialNetworkPostId.hashCode())
				{
					JniApp.socialNetworkPostComplete(socialNetworkPostId, resultCode == RESULT_OK);
					pendingSocialNetworkPosts.remove(socialNetworkPostIndex);
					return;
				}
				socialNetworkPostIndex++;
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		// The Facebook helper saves its state into the bundle that initFacebook later passes back
		// to it in onCreate.
		fbUiHelper.onSaveInstanceState(bundle);
	}

	/**
	 * Marks a login as in progress before opening, so onFacebookSessionStateChange knows to report
	 * the outcome. Permissions arrive as one comma-separated string such as "email,user_friends".
	 */
	public void facebookLoginAsync(String readPerms)
	{
		try
		{
			JniApp.log("facebookLoginAsync");
			this.fbAction = FacebookAction.LOGIN;
			this.fbReadPerms = splitString(readPerms);
			facebookOpenSessionOnUiThread();
		}
		catch (Throwable t)
		{
			JniApp.warn("Exception in facebookLoginAsync: " + t.toString());
		}
	}

	/**
	 * False when there is no active session.
	 */
	public boolean facebookIsSessionOpen()
	{
		JniApp.log("facebookIsSessionOpen");
		boolean isFacebookSessionOpen = false;

		Session session = Session.getActiveSession();
		if (session != null)
		{
			JniApp.log("facebookIsSessionOpen " + session.isOpened());
			isFacebookSessionOpen = session.isOpened();
		}

		return isFacebookSessionOpen;
	}

	/**
	 * True only when an active session exists and its state is CREATED_TOKEN_LOADED.
	 */
	public boolean facebookIsSessionCached()
	{
		JniApp.log("facebookIsSessionCached");
		boolean isFacebookSessionCached = false;

		Session session = Session.getActiveSession();
		if (session != null && SessionState.CREATED_TOKEN_LOADED.equals(session.getState()))
		{
			JniApp.log("facebookIsSessionCached TRUE");
			isFacebookSessionCached = true;
		}

		return isFacebookSessionCached;
	}

	/**
	 * Runs on the UI thread. An active session that is neither opened nor closed is opened for
	 * read with fbReadPerms. With no session, or one already opened or closed, a new active
	 * session is opened with UI allowed. Both paths use fbSessionCallback.
	 */
	private void facebookOpenSessionOnUiThread()
	{
		JniApp.log("facebookOpenSessionOnUiThread");
		final GameActivity activity = this;
		this.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
            	Session.OpenRequest openRequest = new Session.OpenRequest(activity)
            	 	.setPermissions(fbReadPerms)
	            	 .setCallback(fbSessionCallback);

				Session session = Session.getActiveSession();
				if (session != null
					&& !session.isOpened()
					&& !session.isClosed())
				{
					session.openForRead(openRequest);
				}
				else
				{
					Session.openActiveSession(activity, true, fbReadPerms, fbSessionCallback);
				}
            }
		});
	}

	/**
	 * Returns true only when an active session existed and was not yet closed. Whenever a session
	 * exists, its token is cleared whatever the result.
	 */
	public boolean facebookLogout()
	{
		JniApp.log("facebookLogout");

		boolean result = false;

		Session session = Session.getActiveSession();
		if (session != null)
		{
			if (!session.isClosed())
			{
				result = true;
			}

			session.closeAndClearTokenInformation();

			JniApp.log("facebookLogout - result: " + result);
		}

		return result;
	}

	/**
	 * Acts only while a login is in progress. An opened state with no exception reports success
	 * with the access token and resets fbAction. An exception or CLOSED_LOGIN_FAILED reports
	 * failure with the exception text, or an empty string, and clears the session's token. Other
	 * states report nothing.
	 */
	private void onFacebookSessionStateChange(Session session, SessionState state, Exception exception)
	{
		JniApp.log("onFacebookSessionStateChange: " + state.toString());
		if (fbAction == FacebookAction.LOGIN)
		{
			if (exception == null && state.isOpened())
			{
				// login success
				JniApp.log("onFacebookSessionStateChange: login success");
				fbAction = FacebookAction.NONE;
				JniApp.onFacebookLoginComplete(true, "", session.getAccessToken());
			}
			else if (exception != null || SessionState.CLOSED_LOGIN_FAILED.equals(state))
			{
				// login failure
				JniApp.log("onFacebookSessionStateChange: login failure");
				String error = "";
				if (exception != null)
				{
					error = exception.toString();
				}
				JniApp.onFacebookLoginComplete(false, error, "");
				session.closeAndClearTokenInformation();
			}
		}
	}

	public void googleplusLogin()
	{
	}

	public void gpDisplayAchievements()
	{
	}

	public void gpIncrementAchievement(String id, int value)
	{
	}

	public void gpUnlockAchievement(String achievementId)
	{
	}

	/*
	 * Posting
	 */

	public boolean shareToSocialNetwork(String targetPackageName, String defaultText, String url, String gameGUID)
	{
		boolean result = false;
		if (!url.isEmpty())
		{
			defaultText = defaultText + " " + url;
		}
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setType("text/plain");

		final PackageManager pm = getPackageManager();
		List<ResolveInfo> resInfo = pm.queryIntentActivities(share, 0);
		if (!resInfo.isEmpty())
		{
			for (ResolveInfo info : resInfo)
			{
				// Uses the first ACTION_SEND handler whose package name starts with
				// targetPackageName and stops looking after that. Returns false when no handler
				// matches.
				if (info.activityInfo.packageName.startsWith(targetPackageName))
				{
					JniApp.log("shareToSocialNetwork found package: " + info.activityInfo.packageName);
					// EXTRA_TEXT is set only for non-empty text.
					if (!defaultText.isEmpty())
					{
						share.putExtra(android.content.Intent.EXTRA_TEXT, defaultText);
					}
					share.setPackage(info.activityInfo.packageName);
					this.pendingSocialNetworkPosts.add(gameGUID);
					// the post's hash code doubles as the request code, matched in onActivityResult
					startActivityForResult(share, gameGUID.hashCode());
					result = true;
					break;
				}
			}
		}
		return result;
	}

	public boolean postToSocialNetwork(int socialNetwork, String defaultText,
		String url, String gameGUID)
	{
		JniApp.log("postToSocialNetwork (defaultText=" + defaultText
			+ ", url=" + url + ")");

		// socialNetwork 0 targets the com.facebook.katana package, and any other value targets
		// com.twitter.android.
		String targetPackageName = "com.facebook.katana";
		if (socialNetwork != 0)
			targetPackageName = "com.twitter.android";

		return shareToSocialNetwork(targetPackageName, defaultText, url,
			gameGUID);
	}

	/**
	 * Doubles the sample size while both halved sides, divided by it, still exceed the request.
	 * For a 4000x3000 image and a 500x500 request, the halves are 2000x1500, and the size goes 1,
	 * 2, 4 and stops because 1500/4 = 375 is not above 500, so decoding gives 1000x750. An image
	 * no larger than the request gets 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
		int reqWidth, int reqHeight)
	{
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth)
		{

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			while ((halfHeight / inSampleSize) > reqHeight
				&& (halfWidth / inSampleSize) > reqWidth)
			{
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * Decodes in two passes. The first, with inJustDecodeBounds, reads only the dimensions. The
	 * second decodes the pixels using the computed sample size. The result is "width,height;"
	 * followed by Base64 of the raw pixel rows, such as "64,32;..." for a 64x32 bitmap. A buffer
	 * that will not decode returns the empty string.
	 */
	public String convertRawImg(byte[] rawImgData, int rawDataLength)
	{
		JniApp.log("convertRawImg rawDataLength: " + rawDataLength);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(rawImgData, 0, rawDataLength, options);
		JniApp.log("convertRawImg outWidth, outHeight: " + options.outWidth + ", " + options.outHeight);
		options.inSampleSize = calculateInSampleSize(options, options.outWidth, options.outHeight);
		options.inJustDecodeBounds = false;
		Bitmap bmp = BitmapFactory.decodeByteArray(rawImgData, 0, rawDataLength, options);
		if (bmp == null)
		{
			return "";
		}
		JniApp.log("convertRawImg width, height: " + bmp.getWidth() +", " + bmp.getHeight());
		JniApp.log("convertRawImg density: " + bmp.getDensity());
		JniApp.log("convertRawImg rowBytes: " + bmp.getRowBytes());

		// rowBytes times height covers every row, including any padding at row ends, so the buffer
		// exactly fits what copyPixelsToBuffer writes. For example, a 64-pixel-wide ARGB_8888
		// bitmap has 256 bytes per row.
		int bufferSize = bmp.getRowBytes() * bmp.getHeight();
		ByteBuffer byteBuffer = ByteBuffer.allocate(bufferSize);
		bmp.copyPixelsToBuffer(byteBuffer);

		return new String(bmp.getWidth() + "," +
			bmp.getHeight() + ";" +
			Base64.encode(byteBuffer.array()));
	}

	/**
	 * Any Throwable from the lookup is logged and turned into an empty string.
	 */
	public String getAdvertisingId()
	{
		AdvertisingIdClient.Info adInfo;
		try
		{
			adInfo = AdvertisingIdClient.getAdvertisingIdInfo(this);
		}
		catch (Throwable t)
		{
			JniApp.warn("Error in getAdvertisingId: " + t);
			return "";
		}
		return adInfo.getId();
	}

	/**
	 * Looks the information up again rather than reusing getAdvertisingId's result. A failed
	 * lookup reports false.
	 */
	public boolean isLimitAdTrackingEnabled()
	{
		AdvertisingIdClient.Info info;
		try
		{
			info = AdvertisingIdClient.getAdvertisingIdInfo(this);
		}
		catch (Throwable t)
		{
			JniApp.warn("Error in isLimitAdTrackingEnabled: " + t);
			return false;
		}
		return info.isLimitAdTrackingEnabled();
	}
}
