/*
 * Activity base that listens for push broadcasts while visible and can load program info for an
 * app id and open MainActivity on it. The receiver is registered in onResume and unregistered in
 * onStop. A finished program-info request is turned into an intent that carries the returned app
 * id.
 */
package com.dramebex.gui.component;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.foxykeep.datadroid.requestmanager.Request;
import com.dramebex.Manifest;
import com.dramebex.gui.MainActivity;
import com.dramebex.gui.fragment.AppDetailsFragment;
import com.dramebex.http.MyRequestFactory;
import com.dramebex.http.response.ProgramInfoResponse;

public class PushMessageHandleActivity extends DataDroidActivity {

    public static final String PUSH_RECEIVED = "push_received";
    private PushMessageReceiver pushReceiver = null;

    public void sendProgramInfoRequest(String appId) {
        // A null or empty app id sends nothing.
        if (appId != null && appId.length() > 0) {
            Request request = MyRequestFactory.getProgramInfoRequest(appId);
            sendRequest(request);
        }
    }

    private void setPushListener() {
        // Any earlier receiver is unregistered first so that repeated resumes never leave two
        // receivers registered.
        if (pushReceiver != null)
            unregisterReceiver(pushReceiver);
        pushReceiver = new PushMessageReceiver(this);
        // The broadcast permission argument means only senders holding C2D_MESSAGE can deliver
        // PUSH_RECEIVED to this receiver.
        registerReceiver(pushReceiver, new IntentFilter(PUSH_RECEIVED), Manifest.permission.C2D_MESSAGE, null);
    }

    @Override
    public void onResume() {
        setPushListener();
        super.onResume();
    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        // Only requests still tracked in requestList are handled, and removing one first means a
        // repeated callback for it does nothing; the progress dialog is dismissed either way.
        if (request != null && requestList != null && requestList.contains(request)) {
            requestList.remove(request);
            switch (MyRequestFactory.REQUEST_TYPE.valueOf(request.getRequestType())) {
                case GET_PROGRAM_INFO: {
                    ProgramInfoResponse infoResponse = resultData
                            .getParcelable(MyRequestFactory.BUNDLE_EXTRA_RESPONSE);
                    handleProgramInfoResponse(infoResponse);
                }
                    break;
                default:
                    break;
            }
        }
        dismissProgressDilog();
    }

    public void handleProgramInfoResponse(ProgramInfoResponse infoResponse) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(AppDetailsFragment.EXTRA_APP_PACKAGE_NAME, infoResponse.appId);
        startActivity(intent);
    }

    @Override
    protected void onStop() {
        if (pushReceiver != null) {
            unregisterReceiver(pushReceiver);
            // Cleared so that setPushListener does not try to unregister it a second time, which
            // Android rejects with an exception.
            pushReceiver = null;
        }
        super.onStop();
    }
}
