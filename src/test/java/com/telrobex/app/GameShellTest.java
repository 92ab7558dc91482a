package com.telrobex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;

import com.rallavel.nationzSD.AppHost;
import com.rallavel.nationzSD.MainActivity;
import com.rallavel.nationzSD.PushReceiver;
import com.telrobex.audio.Song;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.Engine;

/** The game shell as MainActivity joins it, heard through the engine stand-in's record. */
@RunWith(RobolectricTestRunner.class)
public class GameShellTest
{
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void launch()
	{
		// The flag is static on GameActivity, so it outlives a test; the Amazon test sets it, and
		// resetting it here keeps that from leaking into the next launch.
		GameActivity._isAmazonInstall = false;
		Engine.clear();
		controller = AppHost.launch();
		activity = controller.get();
	}

	@After
	public void close()
	{
		// Runs the remaining lifecycle steps in device order, so each test's activity is torn down
		// before the next launch.
		controller.pause().stop().destroy();
	}

	@Test
	public void launchCreatesServicesAndSleepsAndResumesTheEngine()
	{
		// Launch is expected to call initActivity exactly once, passing the activity's class name.
		assertEquals(Arrays.asList("initActivity(com.rallavel.nationzSD.MainActivity)"), Engine.calls("initActivity"));
		assertNotNull(activity.tordeTecAd);
		assertTrue(activity.tapjoyEnabled);
		assertEquals(GameActivity.IAPType.GOOGLE_PLAY, activity.iapType);
		assertNotNull(activity.view);
		assertTrue(activity.editText.getParent() == activity.viewGroup);

		// Clearing drops the launch's calls, so one pause and resume must produce exactly one
		// onAppSleep and one onAppResume.
		Engine.clear();
		controller.pause();
		controller.resume();
		assertEquals(Arrays.asList("onAppSleep()"), Engine.calls("onAppSleep"));
		assertEquals(Arrays.asList("onAppResume()"), Engine.calls("onAppResume"));
	}

	@Test
	public void resumeWaitsForTheUserBehindTheKeyguard()
	{
		// The record is cleared after the pause, so any onAppResume seen must come from this
		// resume; while the keyguard restricts input, none is expected.
		shadowOf(activity.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
		controller.pause();
		Engine.clear();
		controller.resume();
		assertTrue(Engine.calls("onAppResume").isEmpty());

		shadowOf(activity.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(false);
		// Unlocking and then broadcasting USER_PRESENT should deliver the held resume;
		// runLooper(0) makes one looper pass without advancing the clock, so the receiver runs
		// before the count.
		activity.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		AppHost.runLooper(0);
		assertEquals(1, Engine.calls("onAppResume").size());
	}

	@Test
	public void surfaceAndFramesReachTheEngineAndInitRunsOnce() throws Exception
	{
		// tacoInited is static on GameView and may already be set by an earlier launch; resetting
		// it by reflection lets this test see the first init.
		java.lang.reflect.Field inited = GameView.class.getDeclaredField("tacoInited");
		inited.setAccessible(true);
		inited.set(null, false);
		GameRenderer renderer = new GameRenderer(activity.view);

		renderer.onSurfaceCreated(null, null);
		// Two size changes arrive, portrait then landscape, yet oneTimeInit must run once and
		// carry the first size, 480 by 800; update is counted once per drawn frame.
		renderer.onSurfaceChanged(null, 480, 800);
		renderer.onSurfaceChanged(null, 800, 480);
		renderer.onDrawFrame(null);
		renderer.onDrawFrame(null);

		assertEquals(1, Engine.calls("restoreGlContext").size());
		assertEquals(1, Engine.calls("setDeviceInfo").size());
		List<String> init = Engine.calls("oneTimeInit");
		assertEquals(1, init.size());
		assertTrue(init.get(0), init.get(0).contains(", 480, 800, "));
		assertEquals(2, Engine.calls("update").size());
	}

	@Test
	public void touchesWithSeveralPointersKeepTheirIds()
	{
		GameView view = activity.view;
		// The helper puts the pointer at array slot i at position + i, which gives the expected
		// values. The second down carries index 1 and id 9 at 20 + 1 = 21. The move reports 5 at
		// 30 and 9 at 31. The pointer-up at index 0 ends id 5 at 40. The cancel at 50 and the up
		// at 60 both name id 9.
		view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, new int[] { 5 }, 10));
		view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN, 1, new int[] { 5, 9 }, 20));
		view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, new int[] { 5, 9 }, 30));
		view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 0, new int[] { 5, 9 }, 40));
		view.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, 0, new int[] { 9 }, 50));
		view.onTouchEvent(touch(MotionEvent.ACTION_UP, 0, new int[] { 9 }, 60));

		assertEquals(Arrays.asList("touchBegan(5, 10, 10)", "touchBegan(9, 21, 21)"), Engine.calls("touchBegan"));
		assertEquals(Arrays.asList("touchMoved(5, 30, 30)", "touchMoved(9, 31, 31)"), Engine.calls("touchMoved"));
		assertEquals(Arrays.asList("touchEnded(5, 40, 40)", "touchEnded(9, 60, 60)"), Engine.calls("touchEnded"));
		assertEquals(Arrays.asList("touchCancelled(9, 50, 50)"), Engine.calls("touchCancelled"));
		// No keyboard is open here, so the final release must not be reported as a done key.
		assertTrue(Engine.calls("onDoneKeyPressed").isEmpty());
	}

	@Test
	public void releaseWhileTypingClosesTheKeyboard()
	{
		// With the keyboard open and the field focused, a release on the game view is expected to
		// close it and report onDoneKeyPressed(false).
		activity.showKeyboard();
		assertTrue(activity.editText.hasFocus());
		Engine.clear();

		activity.view.onTouchEvent(touch(MotionEvent.ACTION_UP, 0, new int[] { 0 }, 10));

		assertEquals(Arrays.asList("onDoneKeyPressed(false)"), Engine.calls("onDoneKeyPressed"));
		assertFalse(activity.editText.keyboardShowing);
	}

	@Test
	public void keyboardSendsTypedTextDeletesAndDone()
	{
		GameEditText field = activity.editText;
		// showKeyboard returns true when it opens the keyboard; a second call while it is open
		// returns false.
		assertTrue(activity.showKeyboard());
		assertFalse(activity.showKeyboard());
		Engine.clear();

		// Each append reports its added text as one call. The DEL key and the one-character delete
		// each show up as an empty onKeyPressed(), giving four calls in all.
		field.append("ab");
		field.append("c");
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		field.getText().delete(2, 3);
		assertEquals(Arrays.asList("onKeyPressed(ab)", "onKeyPressed(c)", "onKeyPressed()", "onKeyPressed()"),
			Engine.calls("onKeyPressed"));

		// a replaced span and a several-character deletion reach the engine whole
		Engine.clear();
		// Worked through: "ab" replaced by "xy" gives two empty calls and then onKeyPressed(xy).
		// "xy" replaced by "z" gives two more empties and then z. Appending w makes "zw", whose
		// two-character deletion gives two empties, nine calls in all.
		field.getText().replace(0, 2, "xy");
		field.getText().replace(0, 2, "z");
		field.append("w");
		field.getText().delete(0, 2);
		assertEquals(Arrays.asList("onKeyPressed()", "onKeyPressed()", "onKeyPressed(xy)", "onKeyPressed()", "onKeyPressed()",
			"onKeyPressed(z)", "onKeyPressed(w)", "onKeyPressed()", "onKeyPressed()"), Engine.calls("onKeyPressed"));

		// Enter should report done as true, empty the field and close the keyboard, after which
		// hideKeyboard has nothing to close and returns false.
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals(Arrays.asList("onDoneKeyPressed(true)"), Engine.calls("onDoneKeyPressed"));
		assertEquals("", field.getText().toString());
		assertFalse(field.keyboardShowing);
		assertFalse(activity.hideKeyboard());
	}

	@Test
	public void imeActionsAndBackCloseTheKeyboard()
	{
		GameEditText field = activity.editText;
		// Both the DONE and NEXT editor actions are expected to act as Enter does: done is
		// reported as true and the typed text is cleared.
		for (int action : new int[] { EditorInfo.IME_ACTION_DONE, EditorInfo.IME_ACTION_NEXT })
		{
			activity.showKeyboard();
			field.append("x");
			Engine.clear();
			field.onEditorAction(action);
			assertEquals(Arrays.asList("onDoneKeyPressed(true)"), Engine.calls("onDoneKeyPressed"));
			assertEquals("", field.getText().toString());
		}

		activity.showKeyboard();
		field.append("y");
		Engine.clear();
		// Back before the IME closes the keyboard, but unlike the editor actions it reports done
		// as false and keeps the typed "y".
		field.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(Arrays.asList("onDoneKeyPressed(false)"), Engine.calls("onDoneKeyPressed"));
		assertEquals("y", field.getText().toString());
		assertFalse(field.keyboardShowing);
	}

	@Test
	public void backKeyReachesTheEngineAndBackPressFinishes()
	{
		// The back key-up reaches the engine as onBackButtonPressed, while onBackPressed is
		// checked separately to finish the activity.
		activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(Arrays.asList("onBackButtonPressed()"), Engine.calls("onBackButtonPressed"));

		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void songPlaysFromAssetsAndFollowsTheLifecycle()
	{
		// The song in slot 1 must count as playing both at once and after a looper pass, stop on
		// pause and play again on resume.
		activity.playNewSong(1, "theme.wav", 0.5f, true);
		assertTrue(activity.isSongPlaying(1));
		AppHost.runLooper(0);
		assertTrue(activity.isSongPlaying(1));

		controller.pause();
		assertFalse(activity.isSongPlaying(1));
		controller.resume();
		assertTrue(activity.isSongPlaying(1));

		activity.setSongVolume(1, 0.25f);
		activity.stopSong(1);
		assertFalse(activity.isSongPlaying(1));

		// An empty file name is expected to leave slot 2 not playing.
		activity.playNewSong(2, "", 1f, false);
		assertFalse(activity.isSongPlaying(2));

		// a song played anew on the same Song stops the one before it
		List<MediaPlayer> players = new ArrayList<>();
		// The listener collects each MediaPlayer created from here on, in creation order.
		// players.get(0) is then the first playNew's player and get(1) the second's; AppHost's
		// media info provider gives any source a duration, so both can prepare.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		Song song = new Song(activity);
		song.playNew("rez/theme.wav", 1f, false);
		AppHost.runLooper(0);
		song.playNew("rez/theme.wav", 1f, false);
		AppHost.runLooper(0);
		// Replaying on the same Song must leave the first player released (END) and only the
		// second really playing.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		assertTrue(shadowOf(players.get(1)).isReallyPlaying());
	}

	@Test
	public void localNotificationsAreScheduledCancelledAndShown()
	{
		ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
		// Each call passes the same value in its last two arguments, and the alarm intent's id
		// extra indexes intervals. So intervals[id] lines up with no repeat, one day, seven days
		// and thirty days.
		activity.scheduleLocalNotification(60, "one shot", 0, 0);
		activity.scheduleLocalNotification(60, "daily", 1, 1);
		activity.scheduleLocalNotification(60, "weekly", 2, 2);
		activity.scheduleLocalNotification(60, "monthly", 3, 3);
		assertEquals(4, alarms.getScheduledAlarms().size());
		long day = 24 * 60 * 60 * 1000L;
		long[] intervals = new long[4];
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
		{
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			intervals[intent.getIntExtra("id", -1)] = alarm.interval;
		}
		assertEquals(Arrays.toString(new long[] { 0, day, 7 * day, 30 * day }), Arrays.toString(intervals));

		// A copy of the first alarm's intent is kept before cancelling, because the cancel empties
		// the scheduled list; it later stands in for that alarm firing.
		Intent fired = new Intent(shadowOf(alarms.getScheduledAlarms().get(0).operation).getSavedIntent());
		activity.cancelAllLocalNotifications(4);
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		// Delivering the alarm intent should show a toast prefixed with the app title and post one
		// notification whose tap intent opens MainActivity.
		new PushReceiver().onReceive(activity, fired);
		String title = activity.getAppTitle();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(title + ": "));
		List<Notification> shown = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
		assertEquals(1, shown.size());
		// Android 8 and later drop a notification without a channel of an app that targets 26 or more.
		assertTrue(activity.getApplicationInfo().targetSdkVersion < 26 || shown.get(0).getChannelId() != null);
		Intent opens = shadowOf(shown.get(0).contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
	}

	@Test
	public void deviceAndStorageCalls()
	{
		activity.writeStringToLocalStorage("game", "level", "7");
		assertEquals("7", activity.readStringFromLocalStorage("game", "level"));
		// A key never written is expected to read back as an empty string.
		assertEquals("", activity.readStringFromLocalStorage("game", "missing"));
		// Thirty-six characters of hex digits and hyphens is the length of a canonical UUID
		// string.
		assertTrue(activity.generateGuid().matches("[0-9a-f-]{36}"));
		assertFalse(activity.getLocalIpAddress().startsWith("127."));
		// Setting android_id gives deviceAndroidId a known value to be checked against.
		Settings.Secure.putString(activity.getContentResolver(), "android_id", "a1b2");
		assertEquals("a1b2", activity.deviceAndroidId());
		assertNotNull(activity.deviceMacAddress());
		shadowOf(AccountManager.get(activity)).addAccount(new Account("player@example.com", "com.google"));
		assertEquals("player@example.com", activity.getPrimaryGoogleAccount());
		// The seconds value may differ from the test's own clock by at most five.
		assertEquals(System.currentTimeMillis() / 1000.0, activity.secondsSinceEpoch(), 5);
		String advertisingId = activity.getAdvertisingId();
		assertFalse(advertisingId.isEmpty());
		// A second call must return the same advertising id.
		assertEquals(advertisingId, activity.getAdvertisingId());
		assertFalse(activity.isLimitAdTrackingEnabled());

		activity.launchUrl("http://game.example/news");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://game.example/news"), view.getData());
		// An empty URL must start no activity, so the next started activity is null.
		activity.launchUrl("");
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
		activity.launchUserFeedbackForm("help@game.example", "Hi");
		// The feedback form becomes a mailto URI carrying the subject and an empty body.
		assertEquals("mailto:help@game.example?subject=Hi&body=", shadowOf(activity).getNextStartedActivity().getDataString());

		activity.quitApplication();
		// Robolectric's ShadowProcess records the kill instead of ending the test's JVM.
		assertTrue(org.robolectric.shadows.ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void amazonInstallIsToldByInstallerOrKindleModel()
	{
		assertFalse(activity.isAmazonInstall());
		assertFalse(activity.isKindle());

		// An installer package matching the Amazon store's name should make isAmazonInstall true;
		// getPrimaryGoogleAccount then returns an empty string even on a Google installer.
		activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.amazon.venezia");
		assertTrue(activity.isAmazonInstall());
		assertEquals("", activity.getPrimaryGoogleAccount());

		// The static flag is reset between checks so the second check does not start from the
		// value the first left. With the Play Store as installer, an Amazon manufacturer and this
		// model should still count as Kindle and Amazon install.
		GameActivity._isAmazonInstall = false;
		activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.android.vending");
		ShadowBuild.setManufacturer("Amazon");
		ShadowBuild.setModel("KFTHWI");
		assertTrue(activity.isKindle());
		assertFalse(activity.isFirstGenKindle());
		assertTrue(activity.isAmazonInstall());
		GameActivity._isAmazonInstall = false;
	}

	@Test
	public void shareGoesToTheMatchingAppAndReportsOnce()
	{
		// Only one share target resolves for text/plain, a Twitter composer. Network 0 is expected
		// to return false and network 1 to send to that package.
		ResolveInfo twitter = new ResolveInfo();
		twitter.activityInfo = new ActivityInfo();
		twitter.activityInfo.packageName = "com.twitter.android";
		twitter.activityInfo.name = "Composer";
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain");
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(share, twitter);

		assertFalse(activity.postToSocialNetwork(0, "Top score", "", "post-fb"));
		assertTrue(activity.postToSocialNetwork(1, "Top score", "http://game.example", "post-tw"));

		Intent sent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("com.twitter.android", sent.getPackage());
		// The message and the URL are joined with one space.
		assertEquals("Top score http://game.example", sent.getStringExtra(Intent.EXTRA_TEXT));

		// The request code is the post tag's hashCode; the result arrives twice, yet the engine
		// must hear of it once.
		activity.onActivityResult("post-tw".hashCode(), Activity.RESULT_OK, null);
		activity.onActivityResult("post-tw".hashCode(), Activity.RESULT_OK, null);
		assertEquals(Arrays.asList("socialNetworkPostComplete(post-tw, true)"), Engine.calls("socialNetworkPostComplete"));
	}

	@Test
	public void rawImageBecomesSizeAndPixels()
	{
		// A 3 by 2 ARGB_8888 bitmap is encoded as PNG, so the decoded pixels take 3 * 2 * 4 = 24
		// bytes.
		Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		byte[] bytes = png.toByteArray();

		String converted = activity.convertRawImg(bytes, bytes.length);
		// The result is expected as "width,height;" followed by Base64 pixels; "3,2;" is four
		// characters, hence substring(4).
		assertTrue(converted, converted.startsWith("3,2;"));
		assertEquals(3 * 2 * 4, android.util.Base64.decode(converted.substring(4), android.util.Base64.DEFAULT).length);

		byte[] junk = "not an image".getBytes();
		// Bytes that do not decode as an image give an empty string.
		assertEquals("", activity.convertRawImg(junk, junk.length));
	}

	/**
	 * Builds one MotionEvent with a pointer per id, all at position + i, so each pointer's report
	 * can be told apart.
	 */
	private static MotionEvent touch(int action, int index, int[] ids, float position)
	{
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
		for (int i = 0; i < ids.length; i++)
		{
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = ids[i];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = position + i;
			coords[i].y = position + i;
		}
		// The acting pointer's index goes into the action's pointer-index bits, so
		// ACTION_POINTER_DOWN with index 1 names the second pointer.
		int masked = action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now; the two ones are the x and y precision arguments
		// of MotionEvent.obtain.
		return MotionEvent.obtain(now, now, masked, ids.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
