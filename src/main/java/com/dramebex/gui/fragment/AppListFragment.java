/*
 * Shows a paged, pull-to-refresh grid of applications fed by an AppListLoader, and tracks which
 * application is currently selected in appId. onCreateView builds the views, registers a broadcast
 * receiver and starts the loader; onLoadFinished then fills the adapter, picks a default selection
 * and toggles the error panel. Scrolling near the end calls loadNext for the next page, while
 * swipe or the retry button calls refresh. Selection changes come from item clicks, from the
 * APP_ID_SELECTED_INTENT broadcast, from the arguments or from the saved state, and are pushed to
 * the adapter only in landscape mode.
 */
package com.dramebex.gui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.dramebex.Flurry.FlurryAgentWrapper;
import com.dramebex.Flurry.FlurryEvent;
import com.dramebex.ORM.Application;
import com.dramebex.R;
import com.dramebex.gui.MainActivity;
import com.dramebex.gui.adapter.MainListAdapter;
import com.dramebex.gui.component.PushMessageHandleActivity;
import com.dramebex.loader.AppListLoader;
import com.dramebex.util.AppUtils;

import java.util.List;

public class AppListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    public static final String APP_ID = "AppListFragment.APP_ID";

    public static final String APP_ID_SELECTED_INTENT = "AppListFragment.APP_ID_SELECTED_INTENT";

    /**
     * Registers itself for APP_ID_SELECTED_INTENT as soon as it is constructed, so callers must
     * create it only while an activity is available and must later call unregister.
     */
    public class AppSelectedListener extends BroadcastReceiver {
        private final Context context;

        public AppSelectedListener(Context ctx) {
            IntentFilter filter = new IntentFilter(APP_ID_SELECTED_INTENT);
            ctx.registerReceiver(this, filter);
            context = ctx;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the APP_ID extra is ignored; with it, a null value still counts
            // and can clear the selection.
            if (intent.hasExtra(APP_ID)) {
                String id = intent.getStringExtra(APP_ID);

                // Null-aware inequality: the selection changes only when the new id differs from
                // appId, so repeated broadcasts of the same id cause no redraw.
                if ((id != null && !id.equals(appId)) || (id == null && appId != null)) {
                    appId = id;
                    //update if landscape mode
                    if (adapter != null && adapter.isLandscapeMode()) {
                        adapter.setAppId(appId);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * Unregisters and returns true only when ctx is not the context it was registered with,
         * including null as passed from onStop; for the same context it returns false and stays
         * registered, which registerReceiver uses to skip a second registration.
         */
        public boolean unregister(Context ctx) {
            if (!context.equals(ctx)) {
                context.unregisterReceiver(this);
                return true;
            }
            return false;
        }
    }

    private MainListAdapter adapter = null;
    private GridView grid = null;
    private SwipeRefreshLayout refreshLayout = null;

    private View errorLayout = null;
    private Button retryBtn = null;

    /**
     * Set by onLoadFinished and cleared by loadNext, so onScroll asks for at most one further page
     * until the next load result arrives.
     */
    private boolean canRequestNextPart = false;

    /**
     * True only when a landscape selection was restored from saved state; the next onLoadFinished
     * consumes it by scrolling to that application once.
     */
    private boolean scrollToCurrentRequired = false;

    private View rootView = null;

    private String appId = null;

    private AppSelectedListener appSelectedListener = null;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.app_list_view, container, false);

        //adapter
        adapter = new MainListAdapter(getActivity(),
                rootView.findViewById(R.id.inlineMode_indicator)!=null);

        //read old app id and set
        if(getArguments()!=null && getArguments().containsKey(APP_ID)) {
            appId = getArguments().getString(APP_ID);
        }

        scrollToCurrentRequired = false;

        if(savedInstanceState!=null) {
            // Saved state wins over the arguments read above; if no id was saved, getString yields
            // null and the selection is cleared.
            appId = savedInstanceState.getString(APP_ID);
            if(adapter.isLandscapeMode() && appId!=null && appId.length()>0) {
                adapter.setAppId(appId);
                if (getActivity()!=null && getActivity() instanceof PushMessageHandleActivity) {
                    ((PushMessageHandleActivity)getActivity()).sendProgramInfoRequest(appId);
                }
                scrollToCurrentRequired = true;
            }
        }

        //list
        grid = (GridView) rootView.findViewById(R.id.gridView);
        grid.setAdapter(adapter);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(this);

        // The grid starts in the loading state; onLoadFinished turns the spinner off.
        refreshLayout.setRefreshing(true);
        adapter.setLoading(true);

        //error
        errorLayout = rootView.findViewById(R.id.error_layout);
        retryBtn = (Button)rootView.findViewById(R.id.error_btn_try_again);
        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });
        // The error panel starts hidden because onError and cancelError act only on its GONE or
        // VISIBLE state.
        errorLayout.setVisibility(View.GONE);

        //click
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                itemClicked(view);
            }
        });
        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Returning false leaves the long press unconsumed, so the context menu registered
                // below can still open.
                return false;
            }
        });
        grid.setNumColumns(1);
        registerForContextMenu(grid);

        //scrolling handler
        grid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Requests the next page when the last visible row is within two of the end, e.g.
                // total 20, first 10, visible 8 gives 18 >= 18.
                if(canRequestNextPart && totalItemCount>0 && firstVisibleItem+visibleItemCount>=totalItemCount-2) {
                    loadNext();
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Repeats the near-end check whenever scrolling starts or stops, so a list already
                // scrolled to the bottom still asks for more.
                if(grid.getLastVisiblePosition()>=adapter.getCount()-2){
                    loadNext();
                }
            }
        });


        grid.setEmptyView(rootView.findViewById(android.R.id.empty));

        adapter.notifyDataSetChanged();

        //register receiver
        registerReceiver();

        //start loading
        getLoaderManager().initLoader(R.integer.list_loader_id, null,
                new LoaderManager.LoaderCallbacks<List<Application>>() {

                    @Override
                    public Loader<List<Application>> onCreateLoader(int id, Bundle args) {
                        return new AppListLoader(getActivity());
                    }

                    @Override
                    public void onLoadFinished(Loader<List<Application>> loader,
                                               List<Application> apps) {
                        // Each callback carries the whole list gathered so far, so the adapter's
                        // data is replaced rather than appended to.
                        adapter.setData(apps);

                        //auto-select the first app when none is selected
                        if((appId==null || appId.length()<=0) && apps.size()>0) {
                            // Without a selection, the first application in the list becomes
                            // selected.
                            appId = apps.get(0).getPackageName();
                            if(adapter.isLandscapeMode())
                                adapter.setAppId(appId);
                            if(appId!= null && appId.length()>0 && getActivity()!=null) {
                                // Portrait MainActivity only records the id; landscape
                                // MainActivity requests details; any other activity gets a request
                                // only if it is a PushMessageHandleActivity.
                                if(!adapter.isLandscapeMode() && getActivity() instanceof MainActivity) {
                                    ((MainActivity)getActivity()).noteAppId(appId);
                                } else if(getActivity() instanceof MainActivity){
                                    ((MainActivity)getActivity()).sendProgramInfoRequestAuto(appId);
                                } else if(getActivity() instanceof PushMessageHandleActivity) {
                                    ((PushMessageHandleActivity)getActivity()).sendProgramInfoRequest(
                                            appId);
                                }
                            }
                            // Cleared here as well, since the restored selection was empty and
                            // there is nothing to scroll to.
                            scrollToCurrentRequired = false;
                        } else {
                            if (scrollToCurrentRequired) {
                                scrollToCurrentRequired = false;
                                int position = 0;
                                for(Application app : apps) {
                                    if(app.getPackageName()!=null && app.getPackageName().equals(appId)) {
                                        final int scrollToPosition = position;
                                        // Posted so the selection is applied after the grid has
                                        // laid out the new data; the loop stops at the first
                                        // matching package name.
                                        grid.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                grid.setSelection(scrollToPosition);
                                            }
                                        });
                                        break;
                                    }
                                    ++position;
                                }
                            }
                        }
                        AppListLoader l = (AppListLoader) loader;

                        //show error only when nothing was loaded
                        if(apps.size() == 0 && l.isError()){
                            onError();
                        } else {
                            cancelError();
                        }

                        // The adapter's loading row stays visible while the loader still expects
                        // more pages.
                        adapter.setLoading(!l.isAllReceived());
                        adapter.notifyDataSetChanged();
                        canRequestNextPart = true;
                        if(refreshLayout!=null) refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onLoaderReset(Loader<List<Application>> loader) {
                    }
                });
        return rootView;
    }

    @Override
    public void onResume() {
        // Forwards onResume and, in onStop, onStop to the loader so it can follow the fragment's
        // lifecycle.
        Loader<?> l = getLoaderManager().getLoader(R.integer.list_loader_id);
        if(l!=null && l instanceof AppListLoader) {
            AppListLoader loader = (AppListLoader)l;
            loader.onResume(getActivity());
        }
        //register receiver
        registerReceiver();

        //read old app id and set, unless one is already selected
        if(appId==null && getArguments()!=null && getArguments().containsKey(APP_ID)) {
            appId = getArguments().getString(APP_ID);
        }
        super.onResume();
    }

    private void onError() {
        // Hides the grid and detaches its empty view so the empty text is not shown together with
        // the error panel; the visibility check makes repeated calls do nothing.
        if(errorLayout!=null && errorLayout.getVisibility()==View.GONE) {
            errorLayout.setVisibility(View.VISIBLE);
            grid.setEmptyView(null);
            grid.setVisibility(View.GONE);
        }
    }

    private void cancelError() {
        if(errorLayout!=null && errorLayout.getVisibility()==View.VISIBLE) {
            errorLayout.setVisibility(View.GONE);
            // Reattaches the empty view that onError removed.
            grid.setEmptyView(rootView.findViewById(android.R.id.empty));
            grid.setVisibility(View.VISIBLE);
        }
    }

    private void registerReceiver() {
        boolean doRegister = true;
        if(appSelectedListener!=null) {
            // When the old receiver is bound to the same activity it stays registered and no new
            // one is made, which keeps onCreateView and onResume from registering twice.
            doRegister = appSelectedListener.unregister(getActivity());
        }
        if(getActivity()!=null && doRegister) {
            appSelectedListener = new AppSelectedListener(getActivity());
        }
    }

    @Override
    public void onStop() {
        Loader<?> l = getLoaderManager().getLoader(R.integer.list_loader_id);
        if(l!=null && l instanceof AppListLoader) {
            AppListLoader loader = (AppListLoader)l;
            loader.onStop();
        }
        if(appSelectedListener!=null) {
            // Passing null makes unregister always detach the receiver; clearing the field lets
            // the next onResume register a new one.
            appSelectedListener.unregister(null);
            appSelectedListener = null;
        }
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only a non-null selection is saved, so restoring without one yields a null appId.
        if(appId!=null) {
            outState.putString(APP_ID, appId);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    private void loadNext() {

        Loader<?> l = getLoaderManager().getLoader(R.integer.list_loader_id);
        if(l!=null && l instanceof AppListLoader) {
            AppListLoader loader = (AppListLoader)l;

            // Acts only on a started loader; a loader in its error state shows the error panel
            // only if the adapter holds no rows.
            if(loader.isStarted()) {
                if(!loader.isError()) {
                    cancelError();

                    canRequestNextPart = false;

                    // True when the adapter's loading flag is about to flip, e.g. adapter not
                    // loading while the loader still has pages left (false == false).
                    boolean needNotify = adapter.isLoading() == loader.isAllReceived();

                    adapter.setLoading(!loader.isAllReceived());
                    // A further page is fetched only when pages remain and none is in flight; when
                    // everything is received, a still-running refresh spinner is stopped.
                    if (!loader.isAllReceived() && !loader.isLoading()) {
                        if (needNotify)
                            adapter.notifyDataSetChanged();
                        loader.needNextPart();
                        loader.forceLoad();
                    } else if (loader.isAllReceived() && refreshLayout!=null && refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }
                } else {
                    if(adapter.getData().size()<=0) onError();
                }
            }
        }
    }

    protected void itemClicked(View item) {
        if (item != null && adapter != null) {
            // The id comes from the clicked view through the adapter; empty or missing ids are
            // ignored.
            String appId = adapter.getAppId(item);
            if(appId!=null && appId.length()>0) {
                this.appId = appId;
                if(adapter.isLandscapeMode()) {
                    adapter.setAppId(appId);
                    adapter.notifyDataSetChanged();
                }

                if (getActivity()!=null && getActivity() instanceof PushMessageHandleActivity) {
                    ((PushMessageHandleActivity)getActivity()).sendProgramInfoRequest(appId);
                    // Analytics get the application's type, or an empty string if no application
                    // with that id is found.
                    Application app = Application.getApplicationById(appId);
                    String params = "";
                    if(app!=null) {
                        params = app.getFlurryType();
                    }
                    FlurryAgentWrapper.sendEvent(FlurryEvent.APP_PAGE_OPEN_LIST_ITEM_CLICK, params);
                }
            }
        }
    }

    public void refresh() {
        Loader<?> l = getLoaderManager().getLoader(R.integer.list_loader_id);
        if(l!=null && l instanceof AppListLoader) {
            AppListLoader loader = (AppListLoader)l;

            // Sets the preference flag under the loader's cache-cleared key and marks the loader
            // for refresh before reloading.
            AppUtils.putDefaultPref(AppListLoader.CacheClearedListener.FILTER, true);
            loader.needRefresh();

            // Without a connection no load is started and the error panel is shown at once.
            if (AppUtils.hasInternetConnection()) {
                cancelError();

                if(adapter!=null) {
                    adapter.setLoading(!loader.isAllReceived());
                    adapter.notifyDataSetChanged();
                }
                if(refreshLayout!=null) {
                    refreshLayout.setRefreshing(true);
                }
                loader.forceLoad();
            } else {
                onError();
            }
        }
    }
}
