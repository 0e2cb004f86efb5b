// Stand-in for DataDroid's com.foxykeep.datadroid.requestmanager.RequestManager: starts requests in a RequestService
// and hands the results to listeners on the main thread.
package com.foxykeep.datadroid.requestmanager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.foxykeep.datadroid.service.RequestService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class RequestManager {

    public static interface RequestListener {
        void onRequestFinished(Request request, Bundle resultData);

        void onRequestConnectionError(Request request, int statusCode);

        void onRequestDataError(Request request);

        void onRequestCustomError(Request request, Bundle resultData);
    }

    /** A request in progress: the request as given to execute, and who waits for it. */
    private static final class Pending {
        final Request request;
        /**
         * This stub holds listeners by strong reference until the request ends or
         * removeRequestListener runs, whereas DataDroid keeps them through weak references, so
         * there a listener with no other references can be collected and then skipped.
         */
        final List<RequestListener> listeners = new ArrayList<RequestListener>();

        Pending(Request request) {
            this.request = request;
        }
    }

    private final Context context;
    private final Class<? extends RequestService> requestService;
    // Keys are private copies, so a caller changing its Request later does not disturb the maps.
    private final Map<Request, Pending> inProgress = new HashMap<Request, Pending>();
    /**
     * This stub's cache is an unbounded HashMap that keeps every cached successful result for the
     * manager's lifetime, whereas DataDroid bounds its memory cache with an LruCache.
     */
    private final Map<Request, Bundle> memoryCache = new HashMap<Request, Bundle>();

    protected RequestManager(Context context, Class<? extends RequestService> requestService) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
        this.requestService = requestService;
    }

    public void execute(Request request, RequestListener listener) {
        Request key = new Request(request);
        synchronized (this) {
            Pending pending = inProgress.get(key);
            if (pending != null) {
                if (listener != null && !pending.listeners.contains(listener)) {
                    pending.listeners.add(listener);
                }
                return;
            }
            pending = new Pending(request);
            if (listener != null) {
                pending.listeners.add(listener);
            }
            inProgress.put(key, pending);
        }
        Intent intent = new Intent(context, requestService);
        intent.putExtra(RequestService.INTENT_EXTRA_REQUEST, request);
        intent.putExtra(RequestService.INTENT_EXTRA_RECEIVER, new Receiver(key));
        try {
            context.startService(intent);
        } catch (RuntimeException e) {
            synchronized (this) {
                inProgress.remove(key);
            }
            throw e;
        }
    }

    public synchronized boolean isRequestInProgress(Request request) {
        return inProgress.containsKey(request);
    }

    public synchronized void addRequestListener(RequestListener listener, Request request) {
        Pending pending = inProgress.get(request);
        if (pending != null && listener != null && !pending.listeners.contains(listener)) {
            pending.listeners.add(listener);
        }
    }

    public synchronized void removeRequestListener(RequestListener listener) {
        for (Pending pending : inProgress.values()) {
            pending.listeners.remove(listener);
        }
    }

    public void callListenerWithCachedData(RequestListener listener, Request request) {
        if (listener == null || request == null || !request.isMemoryCacheEnabled()) {
            return;
        }
        Bundle cached;
        synchronized (this) {
            cached = memoryCache.get(request);
        }
        if (cached != null) {
            listener.onRequestFinished(request, cached);
        }
    }

    private void onResult(Request key, int resultCode, Bundle resultData) {
        Pending pending;
        synchronized (this) {
            pending = inProgress.remove(key);
            if (pending == null) {
                return;
            }
            if (resultCode == RequestService.RESULT_SUCCESS && key.isMemoryCacheEnabled() && resultData != null) {
                memoryCache.put(key, resultData);
            }
        }
        Request request = pending.request;
        List<RequestListener> listeners = new ArrayList<RequestListener>(pending.listeners);
        for (RequestListener listener : listeners) {
            switch (resultCode) {
            case RequestService.RESULT_SUCCESS:
                listener.onRequestFinished(request, resultData);
                break;
            case RequestService.RESULT_CONNECTION_ERROR:
                int statusCode = resultData != null ? resultData.getInt(RequestService.EXTRA_STATUS_CODE, -1) : -1;
                listener.onRequestConnectionError(request, statusCode);
                break;
            case RequestService.RESULT_CUSTOM_ERROR:
                listener.onRequestCustomError(request, resultData);
                break;
            default:
                listener.onRequestDataError(request);
                break;
            }
        }
    }

    /** Result channel handed to the service; its results are delivered on the main thread. */
    private final class Receiver extends ResultReceiver {
        private final Request key;

        Receiver(Request key) {
            super(null);
            this.key = key;
        }

        @Override
        protected void onReceiveResult(final int resultCode, final Bundle resultData) {
            // Posted here rather than through ResultReceiver's own handler, which Robolectric does not use.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onResult(key, resultCode, resultData);
                }
            });
        }
    }
}
