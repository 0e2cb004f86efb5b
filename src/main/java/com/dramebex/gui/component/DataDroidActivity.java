/*
 * Base activity that sends network requests and keeps track of them across rotation and pause.
 * sendRequest starts a request and records it in requestList, or parks it in retryRequestList when
 * there is no connection. requestList is saved in the instance state and restored in onCreate.
 * onResume then reattaches this activity as listener to requests still running and collects
 * results for those that ended meanwhile. The error callbacks move failed requests to the retry
 * list and show dialogs, whose Retry and Cancel buttons resend or drop that list. Both onCreate
 * and onResume also force a font scale of 1.0 on the application resources.
 */
package com.dramebex.gui.component;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.dramebex.Flurry.FlurryAgentWrapper;
import com.dramebex.R;
import com.dramebex.http.MyRequestFactory;
import com.dramebex.http.MyRequestManager;
import com.dramebex.http.dialogs.ConnectionErrorDialogFragment;
import com.dramebex.http.dialogs.ErrorDialogFragment;
import com.dramebex.util.AppUtils;
import com.dramebex.util.ApplicationExceptionHandler;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Extension of {@link AppCompatActivity} allows to work with {@link RequestManager} and datadroid
 * request system. Be aware, that this {@link Activity} must be used in populatiing requests due to it has 
 * succesullrecovery system.
 */
public abstract class DataDroidActivity extends AppCompatActivity implements RequestManager.RequestListener,
        ConnectionErrorDialogFragment.ConnectionErrorDialogListener {

    /**
     * Bundle key under which requestList is stored in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String SAVED_STATE_REQUEST_LIST = "saved_state_request_list";
    /**
     * Boolean request parameter; when it is true, sendRequest and onResume skip the progress
     * dialog for that request.
     */
    protected static final String REQUEST_WITHOUT_PROGRESS_DIALOG = "request_without_progress_dialog";
    /**
     * Created lazily by showProgressDilog and reused for every later request.
     */
    protected ProgressDialog progressDialog;
    /**
     * Request manager for rotation-error-safety sending 
     * {@link Request}s
     */
    protected MyRequestManager requestManager = MyRequestManager.getInstance();
    /**
     * List of requests to handle rotation situations
     */
    protected ArrayList<Request> requestList;
    /**
     * list of failed requests to repeat them in case of 
     * <p>Connection errors
     * <p>Rotation situations
     * <p>Activity closings
     */
    protected CopyOnWriteArrayList<Request> retryRequestList = new CopyOnWriteArrayList<Request>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.overridePendingTransition(R.anim.abc_fade_in,
                R.anim.abc_fade_out);
        super.onCreate(savedInstanceState);
        // For catching exceptions
        Thread.setDefaultUncaughtExceptionHandler(new ApplicationExceptionHandler());
        // After a rotation the restored list lets onResume find requests that were started by the
        // previous instance.
        if (savedInstanceState != null) {
            requestList = savedInstanceState
                    .getParcelableArrayList(SAVED_STATE_REQUEST_LIST);
        } else {
            requestList = new ArrayList<Request>();
        }
        // Fixes fontScale at 1.0 and sets scaledDensity equal to density, so sp sizes render like
        // dp whatever text size the user picked; onResume repeats this each time the activity
        // comes back.
        Configuration configuration = getApplicationContext().getResources().getConfiguration();
        configuration.fontScale = 1.0f;
        DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
        metrics.scaledDensity = configuration.fontScale * metrics.density;
        getApplicationContext().getResources().updateConfiguration(configuration, metrics);
    }

    @Override
    public void onResume() {
        Configuration configuration = getApplicationContext().getResources().getConfiguration();
        configuration.fontScale = 1.0f;
        DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
        metrics.scaledDensity = configuration.fontScale * metrics.density;
        getApplicationContext().getResources().updateConfiguration(configuration, metrics);
        overridePendingTransition(R.anim.abc_fade_in,
                R.anim.abc_fade_out);
        super.onResume();
        // Decrementing i before the removal keeps the index on the element that shifts into the
        // freed slot; without it the request after a finished one would be skipped.
        for (int i = 0; i < requestList.size(); i++) {
            Request request = requestList.get(i);
            // A still-running request needs this instance as listener again because onPause
            // detached it; its progress dialog is shown again since onStop dismissed it.
            if (requestManager.isRequestInProgress(request)) {
                requestManager.addRequestListener(this, request);
                if (!request.getBoolean(REQUEST_WITHOUT_PROGRESS_DIALOG)) {
                    showProgressDilog();
                }
            } else {
                // A request that is no longer running ended while no listener was attached, so the
                // manager is asked to deliver its cached result, and the request is then
                // forgotten.
                requestManager.callListenerWithCachedData(this, request);
                --i;
                requestList.remove(request);
            }
        }
    }

    @Override
    public void onPause() {
    	overridePendingTransition(R.anim.abc_fade_in,
    			R.anim.abc_fade_out);
        // Detaching stops result callbacks reaching a paused activity; onResume picks those
        // results up instead.
        if (!requestList.isEmpty()) {
            requestManager.removeRequestListener(this);
        }
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgentWrapper.startFlurryAgent(this);
    }

    @Override
    protected void onStop() {
		// Dismissed here so the dialog is not left attached; onResume shows it again for requests
		// still in progress.
		dismissProgressDilog();
		super.onStop();
        FlurryAgentWrapper.stopFlurryAgent(this);
    }

    /**
     * Call super to save requsetList and other lifecycle variables
     * 
     * @param outState outState
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(SAVED_STATE_REQUEST_LIST, requestList);
    }

    protected void showProgressDilog() {
        if (progressDialog == null) {
            progressDialog = AppUtils
                    .getProgressDialog(this, R.string.progress_dialog_please_wait);
        }
        AppUtils.showProgressDialog(progressDialog);
    }

    protected void dismissProgressDilog() {
    	AppUtils.dismissProgressDialog(progressDialog);
    }

    /**
     * Sends request by request manager and adds request to 
     * requests list(in case of rotation) 
     * <p> If does not have internet connection, show connection error
     * dialog instead sending request.
     * 
     * @param request
     */
    protected void sendRequest(Request request) {
        // With no connection the request is only queued, and the contains check stops the same
        // request being queued twice; Retry in the dialog resends it through
        // connectionErrorDialogRetry.
        if (!AppUtils.hasInternetConnection()) {
            if (!retryRequestList.contains(request))
                retryRequestList.add(request);
            ConnectionErrorDialogFragment.show(this, ConnectionErrorDialogFragment.STATUS_NO_INTERNET_CONNECTION, this);
        } else {
            if (!request.getBoolean(REQUEST_WITHOUT_PROGRESS_DIALOG)) {
                showProgressDilog();
            }
            requestManager.execute(request, this);
            // Tracking the request lets the callbacks below ignore requests this activity is not
            // waiting for, and lets it survive rotation.
            requestList.add(request);
            retryRequestList.remove(request);
        }
    }

    protected void showBadDataErrorDialog() {
        dismissProgressDilog();
        new ErrorDialogFragment.ErrorDialogFragmentBuilder(this)
                .setTitle(R.string.dialog_error_data_error_title)
                .setMessage(R.string.dialog_error_data_error_message).show();
    }

    @Override
    public void onRequestConnectionError(Request request, int statusCode) {
        // Only tracked requests are handled; the failed one moves from requestList to the retry
        // list so that Retry can send it again.
        if (requestList.contains(request)) {
            requestList.remove(request);
            if (!retryRequestList.contains(request))
                retryRequestList.add(request);
            dismissProgressDilog();
            ConnectionErrorDialogFragment.show(this, statusCode, this);
        }
    }

    @Override
    public void onRequestDataError(Request request) {
        if (requestList.contains(request)) {
            requestList.remove(request);
			// A request whose app id starts with either giveaway URL prefix, http or https, only
			// gets its progress dialog dismissed; any other data error shows the bad-data dialog.
			if (request.contains(MyRequestFactory.PARAM_APP_ID)) {
				String appId = request.getString(MyRequestFactory.PARAM_APP_ID);
				if (appId != null && (appId.startsWith(getResources().getString(R.string.giveaway_url_prefix_http)) || appId.startsWith(getResources().getString(R.string.giveaway_url_prefix_https)))) {
					dismissProgressDilog();
					return;
				}
			}
            showBadDataErrorDialog();
        }
    }

    @Override
    public void onRequestCustomError(Request request, Bundle resultData) {
    }

    /**
     * Cancels all requests in {@link this#retryRequestList}, which is 
     * failed from the last time connection is up.
     * 
     */
    @Override
    public void connectionErrorDialogCancel(int statusCode) {
    	// The queued requests are dropped in every case; the activity stays open only when the
    	// dialog reported no internet connection, and any other status finishes it.
    	retryRequestList.clear();
    	if (statusCode == ConnectionErrorDialogFragment.STATUS_NO_INTERNET_CONNECTION) {
    		// Do nothing
    	} else {
    		finish();
    	}
    }

    /**
     * Sends again all requests in {@link this#retryRequestList}.
     * 
     */
    @Override
    public void connectionErrorDialogRetry() {
        sendRequestsFromRetryList();
    }
    
    /**
     * All failed requests while connection is up 
     * will be sent again
     */
    private void sendRequestsFromRetryList() {
        // The CopyOnWriteArrayList iterator walks a snapshot, so the removals that sendRequest
        // makes from this list during the loop do not disturb it.
        for (Request r : retryRequestList) {
            String data = r.getString(MyRequestFactory.PARAM_DATA);
            r.put(MyRequestFactory.PARAM_DATA, data);
            sendRequest(r);
        }
    }
}
