/*
 * Shows AppDetailsFragment for the package name passed in the intent, handing that extra on as the
 * fragment's argument. The share item of the menu is delegated to the fragment, and Up simply
 * finishes. A static flag is true only between onStart and onStop.
 */
package com.dramebex.gui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.dramebex.R;
import com.dramebex.gui.component.PushMessageHandleActivity;
import com.dramebex.gui.fragment.AppDetailsFragment;

/**
 * The details of one app on their own screen (portrait).
 */
public class InfoActivity extends PushMessageHandleActivity {
	public static boolean INFO_ACTIVITY_STARTED = false;

	private static final String DETAILS_TAG = "details";

	private AppDetailsFragment detailsFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// A restored fragment already carries its arguments, so they are built and set only when
		// no fragment is found by tag.
		detailsFragment = (AppDetailsFragment) getSupportFragmentManager().findFragmentByTag(DETAILS_TAG);
		if (detailsFragment == null) {
			Bundle args = new Bundle();
			args.putString(AppDetailsFragment.EXTRA_APP_PACKAGE_NAME, getIntent().getStringExtra(AppDetailsFragment.EXTRA_APP_PACKAGE_NAME));
			detailsFragment = new AppDetailsFragment();
			detailsFragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, detailsFragment, DETAILS_TAG).commit();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		INFO_ACTIVITY_STARTED = true;
	}

	@Override
	protected void onStop() {
		INFO_ACTIVITY_STARTED = false;
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true makes the inflated menu visible.
		getMenuInflater().inflate(R.menu.act_info, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_share:
			// onCreate assigns detailsFragment on both of its paths, so it is set whenever a menu
			// item can be chosen.
			detailsFragment.share();
			return true;
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
