/*
 * Loads the app list page by page for a loader-driven screen. Each loadInBackground first, when
 * required, either clears the cached apps if the cache counts as expired or restores them from the
 * database and resumes at the stored page. Then, if a page is wanted and none is in flight, it
 * starts an asynchronous request, and it always returns a copy of the current list. Request
 * callbacks merge the results, advance the page and call forceLoad, which reruns loadInBackground
 * to deliver the new list. lastRequestId ties callbacks to the still-current request, and the
 * volatile flags and the lock on appsList share state between the background thread and the
 * callbacks.
 */
package com.dramebex.loader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.AsyncTaskLoader;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.dramebex.Flurry.FlurryAgentWrapper;
import com.dramebex.Flurry.FlurryEvent;
import com.dramebex.ORM.Application;
import com.dramebex.http.MyRequestFactory;
import com.dramebex.http.MyRequestManager;
import com.dramebex.http.request.AppListRequest;
import com.dramebex.http.request.RequestFilter;
import com.dramebex.http.response.AppListResponse;
import com.dramebex.util.AppUtils;
import com.dramebex.util.Preferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppListLoader extends AsyncTaskLoader<List<Application>> implements RequestManager.RequestListener {
	
	/**
	 * 4 h = 14,400,000 ms, well within int range before widening to long.
	 */
	private static final long CACHE_EXPIRED_TIME_INTERVAL = 4 * 60 * 60 * 1000; // ms

	private static final int START_PAGE = 1;
	
	private int page = START_PAGE;
	/**
	 * Uptime in ms when the current request was sent; reset to 0 so callbacks of an abandoned
	 * request no longer match.
	 */
	private volatile long lastRequestId;
	/**
	 * Set through needNextPart() and cleared when a request starts, so each call yields at most
	 * one page request.
	 */
	private volatile boolean needNextPart = true;
	private volatile boolean isLoading = false;
	private volatile boolean allReceived = false;
	private volatile boolean isError = false;
	/**
	 * True until the list has been restored from the database or cleared; needRefresh sets it
	 * again.
	 */
	private volatile boolean dbLoadRequired = true;
	private List<Application> appsList = new ArrayList<Application>();
	/**
	 * Keys of apps already in appsList (package names after a database restore, response map keys
	 * after a request), used to skip duplicates when pages overlap.
	 */
	private Set<String> appIds = new HashSet<String>();
	
	private CacheClearedListener cacheClearListener = null;
	
	private RequestFilter filter = null;

	public AppListLoader(Context context) {
		super(context);
		cacheClearListener = new CacheClearedListener(context);
	}

	@Override
	public List<Application> loadInBackground() {
		List<Application> res = new ArrayList<Application>();
		
		// Reread on each pass, so a saved filter applies to both the database restore and the next
		// request.
		filter = RequestFilter.load();
		
		if (dbLoadRequired) {
			if (isCacheExpired()) {
				synchronized (appsList) {
					appsList.clear();
					appIds.clear();
				}
				// Database rows are cleared along with the in-memory list, so a later restore
				// cannot bring stale apps back.
				Application.clearAll();
				dbLoadRequired = false;
				// Paging restarts at page 1; if it is already 1, the other flags are left as they
				// are.
				if (page != START_PAGE) {
					page = START_PAGE;
					lastRequestId = 0;
					isLoading = false;
					allReceived = false;
					needNextPart = true;
				}
			} else {
				synchronized (appsList) {
					// Restores only into an empty list at page 1; otherwise the in-memory list is
					// kept as it is.
					if (page == START_PAGE && appsList.size() == 0) {
						appsList.addAll(Application.getAll(false, filter));
						if (appsList.size() > 0) {
							appIds.clear();
							for (Application app : appsList) {
								appIds.add(app.getPackageName());
							}
						}
						dbLoadRequired = false;
						// Resumes at the stored page, e.g. after pages 1 and 2 were fetched, 3 was
						// stored and the next request asks for page 3.
						if (Preferences.getLastPage(START_PAGE) != page) {
							page = Preferences.getLastPage(START_PAGE);
							lastRequestId = 0;
							isLoading = false;
							allReceived = false;
							needNextPart = true;
						}
					}
				}
			}
		}
		
		// Starts a request only when one is wanted, none is in flight and the last page has not
		// arrived; without a connection it only sets the error flag.
		if (!isLoading && !allReceived && needNextPart) {
			if (AppUtils.hasInternetConnection()) {
				needNextPart = false;
				isLoading = true;
				isError = false;
				// The uptime doubles as the request id that isCurrentRequest checks in every
				// callback.
				lastRequestId = SystemClock.uptimeMillis();
				Request request = MyRequestFactory.getAppListRequest(page, lastRequestId, filter);
				MyRequestManager.getInstance().execute(request, this);
			} else {
				isError = true;
			}
		}
		
		synchronized (appsList) {
			// Returns a copy, so later merges never change a list already delivered.
			res.addAll(appsList);
		}
		return res;
	}
	
	private boolean isCacheExpired() {
		boolean expired = true;
		if (!AppUtils.getDefaultPrefBool(CacheClearedListener.FILTER, false)) {
			long timestamp = Preferences.getLastCacheClearTime();
			// Valid only when the last clear falls within the past four hours; a timestamp in the
			// future also counts as expired, as does a set cache-cleared preference.
			if (timestamp <= System.currentTimeMillis() && timestamp >= System.currentTimeMillis() - CACHE_EXPIRED_TIME_INTERVAL) {
				expired = false;
			}
		}
		return expired;
	}

	@Override
	protected void onStartLoading() {
		super.onStartLoading();
		forceLoad();
	}

	public void needNextPart() {
		if (!allReceived) {
			needNextPart = true;
		}
	}
	
	public void needRefresh() {
		// Resetting lastRequestId makes any reply to the old request ignored, and dbLoadRequired
		// makes the next pass check the cache again.
		cancelLoad();
		lastRequestId = 0;
		isLoading = false;
		allReceived = false;
		needNextPart = true;
		page = START_PAGE;
		dbLoadRequired = true;
		isError = false;
	}
	
	/**
	 * Replaces the broadcast receiver with one registered on the given context; with a null
	 * context the old one is unregistered and not replaced.
	 */
	public void onResume(Context context) {
		if (cacheClearListener != null) {
			cacheClearListener.unregister();
		}
		if (context != null) {
			cacheClearListener = new CacheClearedListener(context);
		}
	}
	
	public void onStop() {
		cancelLoad();
		lastRequestId = 0;
		isLoading = false;
		if (cacheClearListener != null) {
			cacheClearListener.unregister();
			cacheClearListener = null;
		}
	}
	
	@Override
	protected void onReset() {
		cancelLoad();
		lastRequestId = 0;
		isLoading = false;
		isError = false;
		if (cacheClearListener != null) {
			cacheClearListener.unregister();
			cacheClearListener = null;
		}
		super.onReset();
	}
	
	public boolean isAllReceived() {
		return allReceived;
	}
	
	public boolean isLoading() {
		return isLoading;
	}
	
	public boolean isError() {
		return isError;
	}
	
	@Override
	public void onRequestFinished(Request request, Bundle resultData) {
		if (isCurrentRequest(request)) {
			switch (MyRequestFactory.REQUEST_TYPE.valueOf(request.getRequestType())) {
				case GET_APP_LIST: {
					AppListResponse appListResponse = resultData.getParcelable(MyRequestFactory.BUNDLE_EXTRA_RESPONSE);
					// Fewer than PAGE_LIMIT entries marks the last page, e.g. 20 keeps paging and
					// 7 stops it.
					if (appListResponse.getApps().size() < AppListRequest.PAGE_LIMIT) {
						allReceived = true;
					}
					dbLoadRequired = false;
					synchronized (appsList) {
						// Later pages append only unseen ids; a first page, or any page when the
						// list is empty, replaces everything.
						if (page != START_PAGE && appsList.size() > 0) {
							for (String id : appListResponse.getApps().keySet()) {
								if (!appIds.contains(id)) {
									appIds.add(id);
									appsList.add(appListResponse.getApps().get(id));
								}
							}
						} else {
							appsList.clear();
							appsList.addAll(appListResponse.getApps().values());
							appIds.clear();
							appIds.addAll(appListResponse.getApps().keySet());
						}
					}
					FlurryAgentWrapper.sendEvent(FlurryEvent.LIST_PAGE_LOADED, String.valueOf(page), filter != null ? filter.state() : "");
					page++;
					// The next page is stored so a later restore from the database resumes after
					// it.
					Preferences.setLastPage(page);
					isError = false;
					isLoading = false;
					// Reruns loadInBackground to deliver the merged list; needNextPart is still
					// false, so no further request starts until asked.
					forceLoad();
					break;
				}
				default: {
					break;
				}
			}
		}
	}

	@Override
	public void onRequestConnectionError(Request request, int statusCode) {
		requestCantSend(request);
	}

	@Override
	public void onRequestCustomError(Request request, Bundle resultData) {
		requestCantSend(request);
	}

	@Override
	public void onRequestDataError(Request request) {
		requestCantSend(request);
	}
	
	/**
	 * All error paths of the current request end here: the page is asked for again only when the
	 * caller asks for the next part, and when nothing is loaded yet, further requests stop until
	 * needRefresh. Errors of cancelled or older requests are ignored, as their results are.
	 */
	private void requestCantSend(Request request) {
		if (!isCurrentRequest(request)) {
			return;
		}
		needNextPart = false;
		isError = true;
		isLoading = false;
		allReceived = false;
		synchronized (appsList) {
			if (appsList.size() == 0) {
				allReceived = true;
			}
		}
		forceLoad();
	}

	private boolean isCurrentRequest(Request request) {
		// E.g. a reply carrying id 5000 after needRefresh set lastRequestId to 0 does not match
		// and is ignored.
		return request != null && request.contains(MyRequestFactory.PARAM_REQUEST_ID) && lastRequestId == request.getLong(MyRequestFactory.PARAM_REQUEST_ID);
	}
	
	public class CacheClearedListener extends BroadcastReceiver {

		public static final String FILTER = "com.dramebex.loader.cache_cleared"; 

		private final Context context;

		public CacheClearedListener(Context ctx) {
			IntentFilter filter = new IntentFilter(FILTER);
			// Registers at construction, so each instance needs one unregister; onResume, onStop
			// and onReset do this.
			ctx.registerReceiver(this, filter);
			this.context = ctx;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// A cache-cleared broadcast restarts paging from page 1 and reloads at once.
			AppListLoader.this.needRefresh();
			AppListLoader.this.forceLoad();
		}

		public void unregister() {
			context.unregisterReceiver(this);
		}

	}

}
