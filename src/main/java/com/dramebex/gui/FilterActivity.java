/*
 * Hosts a FilterFragment and, when the user leaves by Back or by the Up arrow, compares the
 * fragment's new filter with its old one. Only a filter that differs is saved, flagged in the
 * default preferences, broadcast to the list loader and reported as an event. A static flag tells
 * whether this screen is between onStart and onStop.
 */
package com.dramebex.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.dramebex.Flurry.FlurryAgentWrapper;
import com.dramebex.Flurry.FlurryEvent;
import com.dramebex.gui.component.PushMessageHandleActivity;
import com.dramebex.gui.fragment.FilterFragment;
import com.dramebex.http.request.RequestFilter;
import com.dramebex.loader.AppListLoader;
import com.dramebex.util.AppUtils;

/**
 * The filter and options screen. A changed filter is applied when the screen is left.
 */
public class FilterActivity extends PushMessageHandleActivity {
	/**
	 * Public and static, so any code can read it; it is true only from onStart to onStop.
	 */
	public static boolean FILTER_ACTIVITY_STARTED = false;

	private static final String FILTER_TAG = "filter";

	private FilterFragment filterFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// After recreation the fragment manager has already restored the fragment, so it is looked
		// up by tag first; adding one every time would stack a second fragment over the restored
		// one.
		filterFragment = (FilterFragment) getSupportFragmentManager().findFragmentByTag(FILTER_TAG);
		if (filterFragment == null) {
			filterFragment = new FilterFragment();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, filterFragment, FILTER_TAG).commit();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		FILTER_ACTIVITY_STARTED = true;
	}

	@Override
	protected void onStop() {
		FILTER_ACTIVITY_STARTED = false;
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		// Runs before super.onBackPressed finishes the activity, while the fragment still holds
		// the edited values.
		applyFilter();
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up is handled here and finishes directly, so it applies the filter just as Back
			// does.
			applyFilter();
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Saves a changed filter and flags the list cache as cleared, so the list reloads from the
	 * first page with it.
	 */
	private void applyFilter() {
		RequestFilter newFilter = filterFragment.getNewFilter();
		// An unchanged filter saves nothing, sends no broadcast and no event.
		if (!newFilter.equals(filterFragment.getOldFilter())) {
			newFilter.save();
			// The flag is stored as well as broadcast, so it remains for a reader that checks the
			// preference after the broadcast has gone.
			AppUtils.putDefaultPref(AppListLoader.CacheClearedListener.FILTER, true);
			sendBroadcast(new Intent(AppListLoader.CacheClearedListener.FILTER));
			FlurryAgentWrapper.sendEvent(FlurryEvent.FILTER_CHANGED, newFilter.state());
		}
	}
}
