/*
 * Handles GCM intents passed on by GcmBroadcastReceiver, on the IntentService worker thread.
 * Send-error and deleted-message types are only logged. A regular message sets the cache-cleared
 * preference to true, broadcasts an intent with the same action, and then goes to
 * sendNotification. That method either posts a notification that opens MainActivity and saves its
 * app id and text to Preferences, or skips posting when push notifications are turned off. In both
 * cases PUSH_NOTIFICATION_IN_TRAY goes to Flurry with a was_enabled value of "true" or "false".
 */
package com.dramebex;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.dramebex.Flurry.FlurryAgentWrapper;
import com.dramebex.Flurry.FlurryEvent;
import com.dramebex.gui.MainActivity;
import com.dramebex.loader.AppListLoader;
import com.dramebex.util.AppUtils;
import com.dramebex.util.L;
import com.dramebex.util.Preferences;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {
	/**
	 * Because the id is fixed, each new push replaces the notification already in the tray instead
	 * of adding another one.
	 */
	public static final int NOTIFICATION_ID = 154678;

	public static final String PUSH_BUNDLE_APP_ID = "app_id";
	public static final String PUSH_BUNDLE_TEXT = "text";

	private NotificationManager notificationManager;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		AppUtils.logIntent(intent);

		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// An empty bundle skips all handling but still reaches completeWakefulIntent below, so the
		// wake lock is still released.
		if (!extras.isEmpty()) {
			String extrasString = extras.toString();
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				L.d("GCM Send error: " + extrasString);
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				L.d("GCM Deleted messages on server: " + extrasString);
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				// The same FILTER string is used as the preference key and as the broadcast
				// action.
				AppUtils.putDefaultPref(AppListLoader.CacheClearedListener.FILTER, true);
				final Intent cacheCleanIntent = new Intent(AppListLoader.CacheClearedListener.FILTER);
				AppUtils.getContext().sendBroadcast(cacheCleanIntent);

				sendNotification(extras);
				L.d("GCM Received: " + extrasString);
			}
		}

		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	// Put the message into a notification and post it.
	private void sendNotification(Bundle extras) {
		// When notifications are disabled, nothing is posted and none of the push preferences are
		// written; only Flurry is told.
		if (Preferences.showPushNotifications()) {
			notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra(PUSH_BUNDLE_APP_ID, extras.getString(PUSH_BUNDLE_APP_ID));
			Preferences.setPushAppId(extras.getString(PUSH_BUNDLE_APP_ID));
			Preferences.setPushMessage(extras.getString(PUSH_BUNDLE_TEXT));
			// These preferences let MainActivity find the pushed app id and message even if the
			// intent extra is not used.
			Preferences.setStartFromNotify(true);
			// With request code 0 and FLAG_CANCEL_CURRENT, any earlier pending intent is
			// cancelled, so a tap always delivers the latest app id.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

			// API 14 and later use a dedicated notification icon; older versions fall back to the
			// app icon.
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? R.drawable.ic_app_notification : R.drawable.ic_app)
					.setContentTitle(AppUtils.getStringRes(R.string.app_name)).setAutoCancel(true).setContentText(extras.getString(PUSH_BUNDLE_TEXT));

			mBuilder.setContentIntent(contentIntent);
			notificationManager.notify(NOTIFICATION_ID, mBuilder.build());

			// Send to Flurry
			FlurryAgentWrapper.sendEvent(FlurryEvent.PUSH_NOTIFICATION_IN_TRAY, String.valueOf(true));
		} else {
			// Just send to Flurry the fact we received a notification
			FlurryAgentWrapper.sendEvent(FlurryEvent.PUSH_NOTIFICATION_IN_TRAY, String.valueOf(false));
		}
	}

}
