// Stand-in for the Flurry Analytics SDK's com.flurry.android.FlurryAgent: every call is only logged (tag "FlurryAgent").
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void setLogEnabled(boolean enabled) {
        Log.d(TAG, "setLogEnabled " + enabled);
    }

    public static void setCaptureUncaughtExceptions(boolean capture) {
        Log.d(TAG, "setCaptureUncaughtExceptions " + capture);
    }

    public static void setContinueSessionMillis(long millis) {
        Log.d(TAG, "setContinueSessionMillis " + millis);
    }

    public static void setVersionName(String versionName) {
        Log.d(TAG, "setVersionName " + versionName);
    }

    /**
     * The real SDK starts its analytics with this key and sends sessions and events to Flurry's
     * service; this class only logs the key, so nothing is ever sent.
     */
    public static void init(Context context, String apiKey) {
        Log.d(TAG, "init " + apiKey);
    }

    public static void setUserId(String userId) {
        Log.d(TAG, "setUserId " + userId);
    }

    public static void onStartSession(Context context) {
        Log.d(TAG, "onStartSession " + (context != null ? context.getClass().getName() : null));
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "onEndSession " + (context != null ? context.getClass().getName() : null));
    }

    public static void logEvent(String eventId, boolean timed) {
        Log.d(TAG, "logEvent " + eventId + " timed=" + timed);
    }

    public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
        Log.d(TAG, "logEvent " + eventId + " " + parameters + " timed=" + timed);
    }

    public static void endTimedEvent(String eventId) {
        Log.d(TAG, "endTimedEvent " + eventId);
    }
}
