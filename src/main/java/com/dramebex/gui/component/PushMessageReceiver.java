/*
 * Receiver that turns a push broadcast into a dialog showing the push text. Its positive button
 * opens MainActivity for the pushed app id, sets a preference flag and broadcasts the
 * cache-cleared action, then cancels the push notification. The negative button only strips the
 * app id from the received intent. Each dialog shown is reported as an analytics event.
 */
package com.dramebex.gui.component;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.dramebex.Flurry.FlurryAgentWrapper;
import com.dramebex.Flurry.FlurryEvent;
import com.dramebex.GcmIntentService;
import com.dramebex.R;
import com.dramebex.gui.MainActivity;
import com.dramebex.loader.AppListLoader;
import com.dramebex.util.AppUtils;

public class PushMessageReceiver extends BroadcastReceiver {
    PushMessageHandleActivity activity;

    public PushMessageReceiver(Activity activity) {
        // The cast fails with ClassCastException for any activity that is not a
        // PushMessageHandleActivity.
        this.activity = (PushMessageHandleActivity) activity;
    }

    @Override
    public void onReceive(Context ctx, final Intent intent) {

        // The bundle is final so the button listeners can read the app id later, when the user
        // taps.
        final Bundle bundle = intent.getExtras();
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);
        alertDialog.setMessage(bundle.getString(GcmIntentService.PUSH_BUNDLE_TEXT));
        String text = ctx.getString(R.string.dialog_view_push_button);
        alertDialog.setPositiveButton(text, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(activity, MainActivity.class);
                intent.putExtra(GcmIntentService.PUSH_BUNDLE_APP_ID, bundle.getString(GcmIntentService.PUSH_BUNDLE_APP_ID));
                activity.startActivity(intent);
                // Sets the stored preference flag and then broadcasts the same action so that
                // listeners already running learn that the cache was cleared.
                AppUtils.putDefaultPref(AppListLoader.CacheClearedListener.FILTER, true);
                Intent cacheCleanIntent = new Intent(AppListLoader.CacheClearedListener.FILTER);
                activity.sendBroadcast(cacheCleanIntent);
                NotificationManager notificationManager = (NotificationManager) activity
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                // Removes the notification posted under the shared NOTIFICATION_ID so the user
                // does not see the same push twice.
                notificationManager.cancel(GcmIntentService.NOTIFICATION_ID);
            }
        });
        text = ctx.getString(R.string.dialog_cancel_push_button);
        alertDialog.setNegativeButton(text, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                intent.removeExtra(GcmIntentService.PUSH_BUNDLE_APP_ID);
            }
        });
        alertDialog.show();
        FlurryAgentWrapper.sendEvent(FlurryEvent.PUSH_NOTIFICATION_DIALOG);
    }
}
