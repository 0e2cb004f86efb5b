/*
 * Keeps a static application Context, set by setContext, and routes most helpers through it:
 * resources, package info, default SharedPreferences, connectivity and toasts. Next to these are
 * pure helpers (empty check, SHA-1 hex) and progress-dialog helpers that take their own context.
 * setContext also creates three system typefaces kept in public static fields. sendOnStartEvent
 * compares a stored day number with the calendar to send one event a day.
 */
package com.dramebex.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.dramebex.Flurry.FlurryAgentWrapper;
import com.dramebex.Flurry.FlurryEvent;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

/**
 * Application-wide helpers. setContext must be called with the application context when the app
 * starts, before anything else here is used.
 */
@SuppressWarnings("deprecation")
public final class AppUtils {

	/**
	 * Day of the last DAILY_APP_START event, as year * 1000 + day of year in local time.
	 */
	private static final String PREF_LAST_START_EVENT_DAY = "pref_last_start_event_day";

	/**
	 * Null until setContext runs; each is created from a font family name, so it renders as
	 * whatever the system maps that name to.
	 */
	public static Typeface fontRobotoLight;
	public static Typeface fontRobotoRegular;
	public static Typeface fontRobotoCondesedBold;

	/**
	 * Every context-based helper calls getContext(), so calling one before setContext throws a
	 * NullPointerException.
	 */
	private static Context context;

	private AppUtils() {
	}

	public static void setContext(Context ctx) {
		context = ctx;
		fontRobotoLight = Typeface.create("sans-serif-light", Typeface.NORMAL);
		fontRobotoRegular = Typeface.create("sans-serif", Typeface.NORMAL);
		fontRobotoCondesedBold = Typeface.create("sans-serif-condensed", Typeface.BOLD);
	}

	public static Context getContext() {
		return context;
	}

	public static String getStringRes(int id) {
		return getContext().getString(id);
	}

	public static int getIntRes(int id) {
		return getContext().getResources().getInteger(id);
	}

	/**
	 * Each call asks PackageManager again; nothing is cached.
	 */
	public static int getVersionCode() {
		return getPackageInfo().versionCode;
	}

	public static String getVersionName() {
		return getPackageInfo().versionName;
	}

	private static PackageInfo getPackageInfo() {
		try {
			// Flags 0 requests no extra sections; versionCode and versionName are filled
			// regardless.
			return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// Our own package is always installed
			throw new RuntimeException(e);
		}
	}

	public static boolean isDebuggable() {
		// Bit test on the application flags: a nonzero result means the installed package is
		// marked debuggable.
		return (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static void putDefaultPref(String key, boolean value) {
		// apply() updates the in-memory preferences at once and writes to disk in the background,
		// so the getters below see the value immediately, while a failed disk write is not
		// reported.
		PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean(key, value).apply();
	}

	public static void putDefaultPref(String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString(key, value).apply();
	}

	public static void putDefaultPref(String key, int value) {
		PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt(key, value).apply();
	}

	public static void putDefaultPref(String key, long value) {
		PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putLong(key, value).apply();
	}

	/**
	 * @return the stored string, or "" when the key is absent
	 */
	public static String getDefaultPrefString(String key) {
		return getDefaultPrefString(key, "");
	}

	public static String getDefaultPrefString(String key, String def) {
		// SharedPreferences throws ClassCastException if the key holds a value of another type;
		// the same holds for the other typed getters.
		return PreferenceManager.getDefaultSharedPreferences(getContext()).getString(key, def);
	}

	public static boolean getDefaultPrefBool(String key, boolean def) {
		return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(key, def);
	}

	public static int getDefaultPrefInteger(String key, int def) {
		return PreferenceManager.getDefaultSharedPreferences(getContext()).getInt(key, def);
	}

	public static long getDefaultPrefLong(String key, long def) {
		return PreferenceManager.getDefaultSharedPreferences(getContext()).getLong(key, def);
	}

	public static void removeDefaultPref(String key) {
		PreferenceManager.getDefaultSharedPreferences(getContext()).edit().remove(key).apply();
	}

	public static boolean isEmpty(String text) {
		// Only null and "" count as empty; a string of spaces does not.
		return text == null || text.length() == 0;
	}

	public static boolean hasInternetConnection() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no active network, which is why the null
		// check comes before isConnected.
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * @return lowercase hex SHA-1 of the UTF-8 bytes of text
	 */
	public static String getSHA1(String text) {
		try {
			// A null text throws NullPointerException here; SHA-1 always yields 20 bytes, so the
			// result is 40 hex characters.
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// The mask maps the signed byte to 0..255 for two-digit hex: byte -1 becomes 255,
				// giving "ff"; byte 10 gives "0a".
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-1 and UTF-8, so these checked exceptions are
			// only rethrown unchecked.
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public static void showLongToast(String text) {
		Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
	}

	public static void showLongToast(int stringId) {
		Toast.makeText(getContext(), stringId, Toast.LENGTH_LONG).show();
	}

	public static ProgressDialog getProgressDialog(Context ctx, int messageId) {
		// The dialog is shown in ctx's window, so ctx must be an activity context rather than the
		// stored application context.
		ProgressDialog progressDialog = new ProgressDialog(ctx);
		progressDialog.setMessage(ctx.getString(messageId));
		progressDialog.setIndeterminate(true);
		// Touches outside do not close it, but the back key still can, since cancelable is left at
		// its default.
		progressDialog.setCanceledOnTouchOutside(false);
		return progressDialog;
	}

	public static void showProgressDialog(ProgressDialog progressDialog) {
		progressDialog.show();
	}

	/**
	 * Safe to call before any dialog was created; only a showing dialog is dismissed.
	 */
	public static void dismissProgressDialog(ProgressDialog progressDialog) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	public static void logIntent(Intent intent) {
		L.d("Intent action: " + intent.getAction());
		Bundle extras = intent.getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				// Each extra is printed through string concatenation, so a null value appears as
				// "null".
				L.d("Intent extra: " + key + " = " + extras.get(key));
			}
		}
	}

	/**
	 * Sends DAILY_APP_START at most once a calendar day (local time).
	 */
	public static void sendOnStartEvent() {
		Calendar now = Calendar.getInstance();
		// Day of year is at most 366, so year * 1000 + day is distinct for every day: day 59 of
		// year Y gives Y * 1000 + 59, and the next year's day 1 gives (Y + 1) * 1000 + 1.
		int today = now.get(Calendar.YEAR) * 1000 + now.get(Calendar.DAY_OF_YEAR);
		// The default 0 never equals a real day number, so the first call on a fresh install sends
		// the event.
		if (getDefaultPrefInteger(PREF_LAST_START_EVENT_DAY, 0) != today) {
			// The day is stored before the event goes out, so a second call on the same day finds
			// it and sends nothing.
			putDefaultPref(PREF_LAST_START_EVENT_DAY, today);
			FlurryAgentWrapper.sendEvent(FlurryEvent.DAILY_APP_START);
		}
	}
}
