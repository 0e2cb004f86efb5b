/*
 * Robolectric tests that check how the app starts and how it handles push messages. The start
 * tests build SplashActivity and check which activity it opens next and what it leaves in
 * preferences, the database and the local backend, whose device records live in system properties
 * for the whole JVM. The push tests send the GCM registration and receive broadcasts as ordered
 * broadcasts and then idle the main looper so the receivers run. They then read the results back
 * from Robolectric shadows: notifications, wake locks, dialogs and started intents.
 * Activity-started flags are static, so they are cleared before each test.
 */
package com.dramebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PowerManager;

import com.dramebex.gui.FilterActivity;
import com.dramebex.gui.InfoActivity;
import com.dramebex.gui.MainActivity;
import com.dramebex.gui.SplashActivity;
import com.dramebex.util.AppUtils;
import com.dramebex.util.Preferences;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Field;
import java.time.Duration;

import backend.BackendServer;

/** Start (SplashActivity) and push (GCM registration and messages). */
@RunWith(RobolectricTestRunner.class)
public class StartAndPushTest extends AppHost {

	/**
	 * Default-preference flag that marks the stored app list for clearing; the splash sets it on a
	 * language change and the push receiver sets it on each message.
	 */
	private static final String CACHE_CLEARED = "com.dramebex.loader.cache_cleared";

	/** Play services present (Robolectric's device answers SERVICE_MISSING). */
	@Implements(GooglePlayServicesUtil.class)
	public static class ShadowPlayServices {
		@Implementation
		public static int isGooglePlayServicesAvailable(Context c) {
			// Answering SUCCESS lets the splash go on to GCM registration, which the tests using
			// this shadow need in order to see a device reach the backend.
			return ConnectionResult.SUCCESS;
		}
	}

	/**
	 * These flags are static fields, so a value set in one test would otherwise carry into the
	 * next.
	 */
	@Before
	public void clearScreenFlags() {
		MainActivity.MAIN_ACTIVITY_STARTED = false;
		InfoActivity.INFO_ACTIVITY_STARTED = false;
		FilterActivity.FILTER_ACTIVITY_STARTED = false;
	}

	// Start

	@Test
	public void splashKeepsLanguageOpensDatabaseAndOpensMain() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// MainActivity is opened later than setup, so the main looper has to be run until the
		// splash finishes.
		pump(splash::isFinishing);
		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		// With the default locale nothing changed, so the cache flag stays false; compare
		// changedLanguageIsStoredAndFlagsCache.
		assertFalse(AppUtils.getDefaultPrefBool(CACHE_CLEARED, false));
		// DatabaseHelper keeps its singleton in a private static field, so reflection is the only
		// way to see that the splash created it.
		Field db = com.dramebex.ORM.DatabaseHelper.class.getDeclaredField("instance");
		db.setAccessible(true);
		assertNotNull(db.get(null));
	}

	@Test
	@Config(qualifiers = "fr")
	public void changedLanguageIsStoredAndFlagsCache() {
		// Setup alone is enough here: the locale check and the flag are already done when the
		// splash is created.
		Robolectric.buildActivity(SplashActivity.class).setup();
		assertEquals("fr", Preferences.getStringLanguage());
		assertTrue(AppUtils.getDefaultPrefBool(CACHE_CLEARED, false));
	}

	@Test
	@Config(shadows = ShadowPlayServices.class)
	public void registersDeviceAndOpensMainAfterHalfASecond() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Both bounds must hold: at least 1200 ms of real time, and the backend having recorded
		// the stored registration id.
		long minEnd = System.currentTimeMillis() + 1200;
		assertTrue(runUntil(() -> System.currentTimeMillis() > minEnd
				&& BackendServer.registeredDevices().containsKey(Preferences.getGcmRegistrationId()), true, 0, 20000));
		// The stored id must be one issued for this app's own sender id, not some other value.
		assertTrue(Preferences.getGcmRegistrationId().startsWith("reg-" + app().getString(R.string.gcm_sender_id)));
		// Advances the fake clock by 490 ms, just short of the half-second delay before
		// MainActivity, so nothing may have started yet.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(490));
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertFalse(splash.isFinishing());
		pump(splash::isFinishing);
		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	@Config(shadows = ShadowPlayServices.class)
	public void splashResumedAgainOpensMainOnce() {
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		// A second resume must not schedule a second start of MainActivity.
		splash.pause().resume();
		pump(splash.get()::isFinishing);
		// Because the condition is never true, runUntil runs to its end, which gives any late
		// second start time to appear.
		runUntil(() -> false, true, 100, 1500);
		// getNextStartedActivity takes the intent off the queue, so the null on the next line
		// shows there was exactly one start.
		assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	@Config(shadows = ShadowPlayServices.class)
	public void cancellingConnectionErrorEndsSplashWithoutMain() {
		// With no active network the splash shows its connection-error dialog instead of going on.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertTrue(runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, true, 0, 20000));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		pump(splash::isFinishing);
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	@Config(shadows = ShadowPlayServices.class)
	public void validStoredRegistrationOpensMainAtOnce() {
		Preferences.setStringLanguage("en");
		Preferences.getInstance().setGcmRegistrationId("stored-id");
		Preferences.getInstance().setGcmRegisteredAppVersion(AppUtils.getVersionCode());
		Preferences.setGcmRegistredLocale("en");
		Preferences.setStringGCMRegisteredId(app().getString(R.string.gcm_sender_id));
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
		assertEquals("stored-id", Preferences.getGcmRegistrationId());
		// No service was started, so the stored id was not re-registered or sent again.
		assertNull(shadowOf(app()).getNextStartedService());
	}

	// Push

	@Test
	public void registrationIdIsStoredAndSentOnlyWhenNew() {
		// nanoTime keeps the ids unique, because backend device records live in system properties
		// and persist across tests in this JVM.
		String first = "id-" + System.nanoTime(), second = first + "-new";
		register(first);
		assertEquals(first, Preferences.getGcmRegistrationId());
		pump(() -> BackendServer.registeredDevices().containsKey(first));
		// Repeating the same id must not start the service that sends it to the backend.
		register(first);
		assertNull(shadowOf(app()).getNextStartedService());
		register(second);
		assertEquals(second, Preferences.getGcmRegistrationId());
		pump(() -> BackendServer.registeredDevices().containsKey(second));
	}

	@Test
	public void pushPostsNotificationOpeningMainOnItsApp() {
		push("com.example.free");
		// The receiver holds a wake lock while it handles the message, and it must release it once
		// the notification is posted.
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wakeLock.isHeld());
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(runUntil(() -> shadowOf(nm).size() == 1 && !wakeLock.isHeld(), true, 0, 20000));
		assertTrue(AppUtils.getDefaultPrefBool(CACHE_CLEARED, false));
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		// The notification's PendingIntent must open MainActivity carrying the pushed app id.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("com.example.free", open.getStringExtra("app_id"));
		assertTrue(Preferences.isStartFromNotify());
		assertEquals("com.example.free", Preferences.getPushAppId());
	}

	@Test
	public void pushWithNoticesOffPostsNothing() {
		Preferences.setShowPushNotifications(false);
		push("com.example.free");
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		// The cache is still flagged and the lock released even though no notification may appear.
		assertTrue(runUntil(() -> AppUtils.getDefaultPrefBool(CACHE_CLEARED, false) && !wakeLock.isHeld(), true, 0, 20000));
		assertEquals(0, shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).size());
		assertFalse(Preferences.isStartFromNotify());
	}

	@Test
	public void pushOnOpenMainShowsDialogWhoseViewOpensTheApp() {
		// While MainActivity is open, a push shows a dialog with the message text instead of a
		// notification.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		try {
			push("com.example.free");
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Free today", shadowOf(dialog).getMessage().toString());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			Intent open = shadowOf(main.get()).getNextStartedActivity();
			assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
			assertEquals("com.example.free", open.getStringExtra("app_id"));
		} finally {
			// Done in finally so the activity is taken through its end of life even when an
			// assertion fails.
			main.pause().stop().destroy();
		}
	}

	private static void register(String id) {
		// Looks to the app like a registration result from GCM; idling the looper runs the
		// receiver before the caller checks anything.
		app().sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", id), null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void push(String appId) {
		// The "text" extra becomes the dialog or notification message, and "app_id" is the app the
		// message opens.
		app().sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("app_id", appId).putExtra("text", "Free today"), null);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
