// Stand-in for DataDroid's com.foxykeep.datadroid.service.RequestService: runs each request's Operation on a thread
// pool and reports the outcome through the ResultReceiver that came with the request.
package com.foxykeep.datadroid.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.Log;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This stub extends Service directly and runs its own fixed thread pool, whereas DataDroid's
 * RequestService builds on its MultiThreadedIntentService base class.
 */
public abstract class RequestService extends Service {

    public interface Operation {
        Bundle execute(Context context, Request request) throws ConnectionException, DataException,
                CustomRequestException;
    }

    public static final String INTENT_EXTRA_REQUEST = "com.foxykeep.datadroid.extra.request";
    public static final String INTENT_EXTRA_RECEIVER = "com.foxykeep.datadroid.extra.receiver";
    public static final String EXTRA_STATUS_CODE = "com.foxykeep.datadroid.extra.statusCode";

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_CONNECTION_ERROR = 1;
    public static final int RESULT_DATA_ERROR = 2;
    public static final int RESULT_CUSTOM_ERROR = 3;

    private static final String TAG = "RequestService";

    private ExecutorService executor;
    private int running = 0;
    private int lastStartId = 0;

    public abstract Operation getOperationForType(int requestType);

    protected int getMaximumNumberOfThreads() {
        return 1;
    }

    protected Bundle onCustomRequestException(Request request, CustomRequestException exception) {
        return null;
    }

    private synchronized ExecutorService executor() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(Math.max(1, getMaximumNumberOfThreads()));
        }
        return executor;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        executor();
    }

    @Override
    @SuppressWarnings("deprecation")
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final Request request = intent != null ? (Request) intent.getParcelableExtra(INTENT_EXTRA_REQUEST) : null;
        final ResultReceiver receiver = intent != null
                ? (ResultReceiver) intent.getParcelableExtra(INTENT_EXTRA_RECEIVER) : null;
        synchronized (this) {
            lastStartId = startId;
            if (request == null) {
                if (running == 0) {
                    stopSelf(startId);
                }
                return START_NOT_STICKY;
            }
            running++;
        }
        executor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    runRequest(request, receiver);
                } finally {
                    finished();
                }
            }
        });
        return START_NOT_STICKY;
    }

    private void runRequest(Request request, ResultReceiver receiver) {
        int code;
        Bundle result;
        try {
            result = getOperationForType(request.getRequestType()).execute(getApplicationContext(), request);
            code = RESULT_SUCCESS;
        } catch (ConnectionException e) {
            Log.e(TAG, "Connection error for " + request, e);
            code = RESULT_CONNECTION_ERROR;
            result = new Bundle();
            result.putInt(EXTRA_STATUS_CODE, e.getStatusCode());
        } catch (DataException e) {
            Log.e(TAG, "Data error for " + request, e);
            code = RESULT_DATA_ERROR;
            result = null;
        } catch (CustomRequestException e) {
            Log.e(TAG, "Custom error for " + request, e);
            code = RESULT_CUSTOM_ERROR;
            try {
                result = onCustomRequestException(request, e);
            } catch (RuntimeException inner) {
                Log.e(TAG, "onCustomRequestException failed", inner);
                result = null;
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "Unexpected error for " + request, e);
            code = RESULT_DATA_ERROR;
            result = null;
        }
        if (receiver != null) {
            receiver.send(code, result);
        }
    }

    private synchronized void finished() {
        running--;
        if (running == 0) {
            stopSelf(lastStartId);
        }
    }

    @Override
    public void onDestroy() {
        synchronized (this) {
            if (executor != null) {
                executor.shutdown();
                executor = null;
            }
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
