/*
 * Wraps the Flurry analytics SDK in static calls, each guarded by a constant flag that is
 * currently always true. init configures the agent and starts it with the app key from resources.
 * startFlurryAgent and stopFlurryAgent open and close a session around a Context. sendEvent logs a
 * FlurryEvent under its display name, optionally pairing positional string values with the event's
 * declared parameter names. stopEvent ends an event only when it is timed.
 */
package com.dramebex.Flurry;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.dramebex.R;
import com.dramebex.util.AppUtils;
import com.dramebex.util.L;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class FlurryAgentWrapper {
	/**
	 * 
	 * CONSTANTS
	 * 
	 */
	private static final boolean FLURRY_ENABLED = true;

	/**
	 * 
	 * PUBLIC METHODS
	 * 
	 */

	public static void init(final Context ctx) {
		if (isFlurryEnabled()) {
			FlurryAgent.setLogEnabled(false);
			FlurryAgent.setCaptureUncaughtExceptions(true);
			// Sets Flurry's session continuation window to 60 * 1000 = 60000 ms, so a session
			// restarted within that window continues the earlier one.
			FlurryAgent.setContinueSessionMillis(60 * 1000);
			FlurryAgent.setVersionName(AppUtils.getVersionName());
			FlurryAgent.init(ctx, ctx.getResources().getString(R.string.flurry_app_key));
		}
	}

	public static void setUserId(Integer userId) {
		if (isFlurryEnabled()) {
			// A null id clears the user id in Flurry; otherwise the integer is sent as its decimal
			// string.
			if (userId == null) {
				FlurryAgent.setUserId(null);
			} else {
				FlurryAgent.setUserId(userId.toString());
			}
		}
	}

	public static void startFlurryAgent(Context ctx) {
		if (isFlurryEnabled()) {
			FlurryAgent.setVersionName(AppUtils.getVersionName());
			FlurryAgent.onStartSession(ctx);
			// The app's own start event is sent only after the session has been opened on the line
			// above.
			AppUtils.sendOnStartEvent();
		}
	}

	public static void stopFlurryAgent(Context ctx) {
		if (isFlurryEnabled()) {
			FlurryAgent.onEndSession(ctx);
		}
	}

	public static void sendEvent(FlurryEvent event) {
		L.i("Flurry event: " + event);
		if (isFlurryEnabled()) {
			if (event != null) {
				FlurryAgent.logEvent(event.toString(), event.isTimed());
			}
		}
	}

	public static void sendEvent(FlurryEvent event, String... params) {

		if (AppUtils.isDebuggable())
			L.i("Flurry event: " + event + " params: " + Arrays.asList(params));

		if (isFlurryEnabled()) {
			if (event != null) {
				Map<String, String> valueMap = new HashMap<String, String>();

				// A count mismatch is only logged: extra values are dropped by the index check
				// below, and missing ones are left out of the map; for example,
				// sendEvent(FILTER_CHANGED, "a", "b") logs an error and sends {filter=a}.
				if (params.length != event.getParamsList().size()) {
					L.e("Number of param values for Flurry event " + event + " does not match actual param count for this event");
				}

				for (int i = 0; i < params.length; i++) {
					if (event.getParamsList().size() > i)
						valueMap.put(event.getParamsList().get(i), params[i]);
				}

				FlurryAgent.logEvent(event.toString(), valueMap, event.isTimed());
			}
		}
	}

	public static void stopEvent(FlurryEvent event) {
		if (isFlurryEnabled()) {
			if (event != null && event.isTimed()) {
				FlurryAgent.endTimedEvent(event.toString());
			}
		}
	}

	/**
	 * 
	 * PRIVATE METHODS
	 * 
	 */

	private static boolean isFlurryEnabled() {
		return FLURRY_ENABLED;
	}
}
