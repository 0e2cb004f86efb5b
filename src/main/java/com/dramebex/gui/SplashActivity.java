/*
 * Shows an animated splash screen while making sure the device has a push registration, then opens
 * MainActivity and closes itself. onResume saves the system language and checks the stored
 * registration id. If that id is valid it opens the main screen at once. Otherwise it starts a
 * delay timer and an AsyncTask that cycles through progress frames. The frame loop ends once both
 * the delay flag and the registration flag are set. The task then recycles the frame array and
 * calls startMainActivity. Registration runs on its own thread with up to five attempts and sends
 * an add-device request. Cancelling the connection error dialog sets every flag, so the loop ends
 * without opening MainActivity.
 */
package com.dramebex.gui;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.foxykeep.datadroid.requestmanager.Request;
import com.dramebex.ORM.DatabaseHelper;
import com.dramebex.R;
import com.dramebex.gui.component.DataDroidActivity;
import com.dramebex.http.MyRequestFactory;
import com.dramebex.http.response.AppListResponse;
import com.dramebex.loader.AppListLoader;
import com.dramebex.util.AppUtils;
import com.dramebex.util.L;
import com.dramebex.util.Preferences;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Locale;

public class SplashActivity extends DataDroidActivity {

    /**
     * Upper bound on gcm.register calls; after the last failure the registration flag is still
     * set, so the splash does not wait forever.
     */
    private static final int GCM_REGISTRATION_MAX_ATTEMPTS = 5;
    /**
     * Minimum splash time in milliseconds, after which the handler sets isDelayTimeOver.
     */
    private static final long DELAY = 500;

    /**
     * Obtained with the application context at construction, before onCreate runs.
     */
    private final GoogleCloudMessaging gcm = GoogleCloudMessaging
            .getInstance(AppUtils.getContext());
    private String gcmRegistrationId;
    private AppListResponse appListResponse;

    private ImageView progressBarImageView;
    private TypedArray progressBarImageArray = null;

    /**
     * Set by the progress loop once both gates are open, or by startFailed; ends the frame loop.
     */
    private volatile boolean isSplashExpired;
    /**
     * Second gate for leaving the splash. It is set when a valid stored id exists, when Play
     * Services are missing, when the registration thread finishes its attempts, when the
     * add-device request finishes, or on cancel.
     */
    private volatile boolean isPushRegistrationFinished = false;
    /**
     * When true, startMainActivity only finishes this activity.
     */
    private boolean isStartFailed;
    private volatile boolean isDelayTimeOver;

    private Preferences preferencesInstance;
    private Handler delayedStartHandler;
    private Runnable starterOfHomeActivity;

    public SplashActivity() {
        super();
        preferencesInstance = Preferences.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_splash);
        getSupportActionBar().hide();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Flag the loader cache for clearing when the system language has changed
        Locale locale = getResources().getConfiguration().locale;
        if (locale != null) {
            String language = locale.getLanguage();
            // Example: stored "en", system "de" → the loader cache flag is set and "de" is stored.
            // This must run before startPushRegistration, because getRegistrationId compares the
            // locale saved at registration with this value, so a language change forces
            // re-registration.
            if (!Preferences.getStringLanguage().equals(language)) {
                AppUtils.putDefaultPref(AppListLoader.CacheClearedListener.FILTER, true);
            }
            Preferences.setStringLanguage(language);
        }

        DatabaseHelper.getInstance();

        // A progress task from an earlier pass is still running; it opens the main screen itself.
        if (progressBarImageArray != null) {
            return;
        }

        // May set isPushRegistrationFinished synchronously, which decides the branch below.
        startPushRegistration();

        // If the flag is already set, no animation is needed and the main screen opens directly.
        if (!isPushRegistrationFinished) {
            init();
            postDelayStartActivity();
            showProgressBar();
        } else {
            startMainActivity();
        }
    }

    private void init() {
        progressBarImageView = (ImageView) findViewById(R.id.act_splash_progress_bar);
        // onResume comes here only when no array is held: the progress task recycles and clears it.
        progressBarImageArray = getResources().obtainTypedArray(R.array.splash_progress_bar);
    }

    /**
     * Called from the registration thread after a successful register; its result comes back
     * through onRequestFinished as ADD_NEW_DEVICE.
     */
    private void sendAddNewDeviceRequest() {
        Request request = MyRequestFactory.getAddNewDeviceRequest();
        request.put(REQUEST_WITHOUT_PROGRESS_DIALOG, true);
        sendRequest(request);
    }

    private void postDelayStartActivity() {
        // Created on the UI thread from onResume, so the runnable runs there after DELAY.
        delayedStartHandler = new Handler();
        starterOfHomeActivity = new Runnable() {
            @Override
            public void run() {
                // Only raises a flag; the progress loop decides when to leave.
                isDelayTimeOver = true;
            }
        };

        delayedStartHandler.postDelayed(starterOfHomeActivity, DELAY);
    }

    private void showProgressBar() {
        new AsyncTask<Void, Integer, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Flags are written from the handler, the registration thread and the UI thread
                // and read here; they are volatile so the loop sees each change. A null array also
                // ends the loop.
                while (!isSplashExpired && progressBarImageArray != null) {
                    // Checked once per full pass over the frames, so exit waits for a complete
                    // cycle; with 10 frames a pass takes about 500 ms (10 × 50 ms).
                    isSplashExpired = isDelayTimeOver && isPushRegistrationFinished;
                    for (int i = 0; i < progressBarImageArray.length(); i++) {
                        publishProgress(i);
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            L.e(e);
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // Runs on the UI thread; the array may already have been recycled and nulled.
                if (progressBarImageArray != null) {
                    progressBarImageView.setImageDrawable(getResources().getDrawable(
                            progressBarImageArray.getResourceId(values[0], -1)));
                }
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(Void result) {
                // Nulling the array also lets the guard in onResume pass again.
                if (progressBarImageArray != null) {
                    progressBarImageArray.recycle();
                    progressBarImageArray = null;
                }
                // Also reached after startFailed, where isStartFailed makes it only finish.
                startMainActivity();
                super.onPostExecute(result);
            }
        }.execute();
    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        // Only requests this activity sent are handled, and removing them prevents handling one
        // twice.
        if (requestList.contains(request)) {
            requestList.remove(request);
            switch (MyRequestFactory.REQUEST_TYPE.valueOf(request.getRequestType())) {
                case ADD_NEW_DEVICE:
                    isPushRegistrationFinished = true;
                    break;
                default:
                    break;
            }
        }
    }

    private void startMainActivity() {
        if (!isStartFailed) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
        // Runs in both cases, so a cancelled start also closes the splash.
        finish();
    }

    private void startPushRegistration() {
        gcmRegistrationId = getRegistrationId(getApplicationContext());
        // An empty id from getRegistrationId means a new registration is needed.
        if (gcmRegistrationId == null || gcmRegistrationId.length() == 0) {
            if (checkPlayServices()) {
                registerGcmInBackground();
            } else {
                // Without Play Services, registration is skipped so the splash does not wait on
                // it.
                isPushRegistrationFinished = true;
                L.e("GCM No valid Google Play Services APK found.");
            }
        } else {
            isPushRegistrationFinished = true;
        }
    }

    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            L.e("GCM not available.");
            return false;
        }
        return true;
    }

    /**
     * Returns the stored id only when the app version code, language and sender id all match what
     * storeRegistrationId saved; any mismatch returns "" so a new id is fetched.
     */
    private String getRegistrationId(Context context) {
        String registrationId = Preferences.getGcmRegistrationId();
        if (registrationId.length() == 0) {
            L.i("GCM Registration not found.");
            return "";
        }
        int registeredVersion = preferencesInstance.getGcmRegisteredAppVersion();
        int currentVersion = AppUtils.getVersionCode();
        // Example: registered under version code 12, now running 13 → "" → registration repeats.
        if (registeredVersion != currentVersion) {
            L.i("GCM App version changed.");
            return "";
        } else if (!Preferences.getGcmRegistredLocale().equals(Preferences.getStringLanguage())) {
            L.i("GCM Device locale changed.");
            return "";
        } else if (!AppUtils.getStringRes(R.string.gcm_sender_id).equals(
                Preferences.getStringGCMRegisteredId())) {
            L.i("GCM id changed.");
            return "";
        }
        return registrationId;
    }

    private void registerGcmInBackground() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each exception from register is logged and counts as an attempt; the loop stops
                // after five failures or one success.
                int attempts = 0;
                while (attempts < GCM_REGISTRATION_MAX_ATTEMPTS) {
                    try {
                        L.i("Registering device in GCM");
                        gcmRegistrationId = gcm.register(AppUtils
                                .getStringRes(R.string.gcm_sender_id));
                        L.i("Device registered in GCM");

                        // Stored before the request so a later launch finds a current id in
                        // getRegistrationId.
                        storeRegistrationId(getApplicationContext(), gcmRegistrationId);

                        sendAddNewDeviceRequest();
                        break;
                    } catch (Exception ex) {
                        L.e(ex);
                    }
                    attempts++;
                }
                // Set whether or not registration succeeded, so the splash does not wait for the
                // add-device response.
                isPushRegistrationFinished = true;
            }
        }).start();
    }

    private void storeRegistrationId(Context context, String regId) {
        preferencesInstance.setGcmRegistrationId(regId);
        preferencesInstance.setGcmRegisteredAppVersion(AppUtils.getVersionCode());
        Preferences.setStringGCMRegisteredId(AppUtils.getStringRes(R.string.gcm_sender_id));
        Preferences.setGcmRegistredLocale(Preferences.getStringLanguage());
    }

    @Override
    public void connectionErrorDialogRetry() {
        // Registration is retried only while it is still pending and the device is online.
        if (!isPushRegistrationFinished && AppUtils.hasInternetConnection()) {
            startPushRegistration();
        }
        super.connectionErrorDialogRetry();
    }

    @Override
    public void connectionErrorDialogCancel(int failedRequestCount) {
        // Pending retries are dropped; startFailed then ends the loop, and onPostExecute finishes
        // without opening MainActivity.
        retryRequestList.clear();
        startFailed();
    }

    private void startFailed() {
        // Raising every gate makes the progress loop exit on its next check.
        isSplashExpired = true;
        isPushRegistrationFinished = true;
        isDelayTimeOver = true;
        isStartFailed = true;
    }
}
