/*
 * Handles incoming GCM intents in two independent checks that can both run on the same intent. A
 * registration_id extra is saved to Preferences along with the app version code, sender id and
 * language, and a new-device request is sent to the backend, but only when the id or the app
 * version differs from the saved values. An intent carrying an app_id extra is rebroadcast to any
 * open main, info or filter screen, then retargeted to GcmIntentService and started under a wake
 * lock.
 */
package com.dramebex;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.foxykeep.datadroid.requestmanager.Request;
import com.dramebex.gui.FilterActivity;
import com.dramebex.gui.InfoActivity;
import com.dramebex.gui.MainActivity;
import com.dramebex.gui.component.PushMessageHandleActivity;
import com.dramebex.http.MyRequestFactory;
import com.dramebex.http.MyRequestManager;
import com.dramebex.util.AppUtils;
import com.dramebex.util.L;
import com.dramebex.util.Preferences;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	private static final String REGISTRATION_ID_EXTRA = "registration_id";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Is it 'registration_id' used in GCM ?
		if (intent != null) {
			if (intent.hasExtra(REGISTRATION_ID_EXTRA)) {
				// Update registration info on backend
				String regId = intent.getStringExtra(REGISTRATION_ID_EXTRA);
				if (regId != null && regId.length() > 0) {
					// Re-registers when the id changed or the app was updated; for example, the
					// same id with a version code that rose from 5 to 6 still triggers a new
					// request.
					if (!regId.equals(Preferences.getGcmRegistrationId())
							|| AppUtils.getVersionCode() != Preferences.getInstance().getGcmRegisteredAppVersion()) {
						L.i("GcmBroadcastReceiver received " + REGISTRATION_ID_EXTRA + ": " + regId);
						Preferences.getInstance().setGcmRegistrationId(regId);
						Preferences.getInstance().setGcmRegisteredAppVersion(AppUtils.getVersionCode());
						Preferences.getInstance().setStringGCMRegisteredId(AppUtils.getStringRes(R.string.gcm_sender_id));
						Preferences.getInstance().setGcmRegistredLocale(Preferences.getInstance().getStringLanguage());

						Request request = MyRequestFactory.getAddNewDeviceRequest();
						// The null second argument means the result of the device request is not
						// handled here.
						MyRequestManager.getInstance().execute(request, null);
					}
				}
			}
			if (intent.hasExtra(GcmIntentService.PUSH_BUNDLE_APP_ID)) {
				if (MainActivity.MAIN_ACTIVITY_STARTED || InfoActivity.INFO_ACTIVITY_STARTED || FilterActivity.FILTER_ACTIVITY_STARTED)
					broadcast(context, intent);

				// The received intent is reused, so the service sees every push extra;
				// GcmIntentService releases the wake lock through completeWakefulIntent.
				ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
				// Start the service, keeping the device awake while it is
				// launching.
				startWakefulService(context, (intent.setComponent(comp)));
				setResultCode(Activity.RESULT_OK);
			}
		}
	}

	private void broadcast(Context context, Intent intent) {
		// send broadcast to update MainActivity
		Intent in = new Intent();
		Bundle bundle = intent.getExtras();
		in.putExtras(bundle);
		in.setAction(PushMessageHandleActivity.PUSH_RECEIVED);
		// Only receivers that hold the C2D_MESSAGE permission get this PUSH_RECEIVED broadcast,
		// which carries a copy of all the push extras.
		context.sendBroadcast(in, Manifest.permission.C2D_MESSAGE);
	}
}
