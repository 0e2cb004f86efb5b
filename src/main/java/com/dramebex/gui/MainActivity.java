package com.dramebex.gui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;

import com.foxykeep.datadroid.requestmanager.Request;
import com.dramebex.Flurry.FlurryAgentWrapper;
import com.dramebex.Flurry.FlurryEvent;
import com.dramebex.GcmIntentService;
import com.dramebex.ORM.Application;
import com.dramebex.R;
import com.dramebex.gui.component.PushMessageHandleActivity;
import com.dramebex.gui.fragment.AppDetailsFragment;
import com.dramebex.gui.fragment.AppListFragment;
import com.dramebex.http.MyRequestFactory;
import com.dramebex.http.response.ProgramInfoResponse;
import com.dramebex.util.Preferences;

/**
 * The list of apps; in landscape the details of the selected app are shown beside it, in portrait
 * they open in InfoActivity.
 */
public class MainActivity extends PushMessageHandleActivity {
	/**
	 * True only while this screen is started.
	 */
	public static boolean MAIN_ACTIVITY_STARTED = false;

	private static final String DETAILS_TAG = "details";

	private AppDetailsFragment detailsFragment;
	private String notedAppId;
	/**
	 * Set for a push request so that its response sends the push event once, then cleared.
	 */
	private boolean showingPushApp = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_main);

		FragmentManager fm = getSupportFragmentManager();
		// Looked up by container id, so a list restored after recreation isn't added twice.
		if (fm.findFragmentById(R.id.act_main_list_fl) == null) {
			fm.beginTransaction().add(R.id.act_main_list_fl, new AppListFragment()).commit();
		}
		// The details pane exists only in the landscape layout; a pane restored after rotating to
		// portrait is removed before its view would be created.
		detailsFragment = (AppDetailsFragment) fm.findFragmentByTag(DETAILS_TAG);
		boolean twoPane = findViewById(R.id.act_main_details_fl) != null;
		if (detailsFragment != null && !twoPane) {
			fm.beginTransaction().remove(detailsFragment).commit();
			detailsFragment = null;
		} else if (detailsFragment == null && twoPane) {
			detailsFragment = new AppDetailsFragment();
			// Empty arguments: no app is loaded until showApp or auto-selection asks for one.
			detailsFragment.setArguments(new Bundle());
			fm.beginTransaction().add(R.id.act_main_details_fl, detailsFragment, DETAILS_TAG).commit();
		}
		// Run now so the pane is attached or removed before handleIntent loads an app into it.
		fm.executePendingTransactions();

		// Only on first creation. After recreation the intent was already handled, and handling it
		// again would repeat the request.
		if (savedInstanceState == null) {
			handleIntent(getIntent());
		}
	}

	/**
	 * The app to show on arrival: a push ("app_id" or the stored push), an app already loaded
	 * ("app_package_name") or a link to the giveaway site.
	 */
	private void handleIntent(Intent intent) {
		String id = intent.getStringExtra(GcmIntentService.PUSH_BUNDLE_APP_ID);
		// The stored push id is used only when the app was started from the notification.
		if (id == null && Preferences.isStartFromNotify()) {
			id = Preferences.getPushAppId();
		}
		// Cleared on every arrival so a later start doesn't reopen the same push.
		Preferences.setStartFromNotify(false);
		// An empty id counts as no push.
		if (id != null && id.length() > 0) {
			showingPushApp = true;
			sendProgramInfoRequest(id);
		} else if (intent.hasExtra(AppDetailsFragment.EXTRA_APP_PACKAGE_NAME)) {
			showApp(intent.getStringExtra(AppDetailsFragment.EXTRA_APP_PACKAGE_NAME));
		} else if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
			// The link string itself is passed where an app id is otherwise given.
			sendProgramInfoRequest(intent.getDataString());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		MAIN_ACTIVITY_STARTED = true;
	}

	@Override
	protected void onStop() {
		MAIN_ACTIVITY_STARTED = false;
		super.onStop();
	}

	/**
	 * Portrait auto-selection: the first app is only remembered, its details are not asked for.
	 */
	public void noteAppId(String appId) {
		notedAppId = appId;
	}

	/**
	 * Landscape auto-selection: the first app's details are asked for without the progress dialog.
	 */
	public void sendProgramInfoRequestAuto(String appId) {
		Request request = MyRequestFactory.getProgramInfoRequest(appId);
		request.put(REQUEST_WITHOUT_PROGRESS_DIALOG, true);
		sendRequest(request);
	}

	/**
	 * Marks the app as the selected row of the list.
	 */
	public void actionWithApp(Application app) {
		Intent intent = new Intent(AppListFragment.APP_ID_SELECTED_INTENT);
		intent.putExtra(AppListFragment.APP_ID, app.getPackageName());
		sendBroadcast(intent);
	}

	@Override
	public void handleProgramInfoResponse(ProgramInfoResponse infoResponse) {
		// The push event goes out once, for the first response after a push.
		if (showingPushApp) {
			showingPushApp = false;
			FlurryAgentWrapper.sendEvent(FlurryEvent.PUSH_NOTIFICATION_VIEW_APP);
		}
		showApp(infoResponse.appId);
	}

	private void showApp(String appId) {
		// Two-pane: load beside the list and mark the row. One-pane: open InfoActivity.
		if (detailsFragment != null) {
			detailsFragment.load(appId, false);
			// The row is marked only when load left an app in the fragment.
			if (detailsFragment.getApp() != null) {
				actionWithApp(detailsFragment.getApp());
			}
		} else {
			Intent intent = new Intent(this, InfoActivity.class);
			intent.putExtra(AppDetailsFragment.EXTRA_APP_PACKAGE_NAME, appId);
			startActivity(intent);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.act_main, menu);
		// Share needs the details pane, so it is hidden in portrait.
		menu.findItem(R.id.menu_share).setVisible(detailsFragment != null);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_filter:
			startActivity(new Intent(this, FilterActivity.class));
			FlurryAgentWrapper.sendEvent(FlurryEvent.FILTER_OPENED);
			return true;
		case R.id.menu_share:
			// The item is visible only with the pane, so detailsFragment is not null here.
			detailsFragment.share();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
