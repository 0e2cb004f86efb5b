/*
 * Shows a swipeable pager of full-size photos whose URLs, title and starting page come as intent
 * extras. Each page is a FullSizePhotoFragment that gets its URL in its arguments.
 */
package com.dramebex.gui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.dramebex.R;
import com.dramebex.gui.fragment.FullSizePhotoFragment;

import java.util.ArrayList;

/**
 * Pages through an app's screenshots at full size.
 */
public class FullSizeGalleryActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_full_size_gallery);
		setTitle(getIntent().getStringExtra("extra_app_name"));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The adapter reads this list on every call, so the launching intent must carry this
		// extra.
		final ArrayList<String> images = getIntent().getStringArrayListExtra("extra_image_list");
		ViewPager pager = (ViewPager) findViewById(R.id.act_full_size_gallery_vp);
		// FragmentStatePagerAdapter keeps fragments only for pages near the current one and saves
		// the state of the others.
		pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
			@Override
			public int getCount() {
				return images.size();
			}

			@Override
			public Fragment getItem(int position) {
				Bundle args = new Bundle();
				args.putString(FullSizePhotoFragment.IMAGE_URL, images.get(position));
				FullSizePhotoFragment fragment = new FullSizePhotoFragment();
				fragment.setArguments(args);
				return fragment;
			}
		});
		// The starting page is set only on first creation; after recreation the pager restores the
		// page the user had reached, and setting it again would jump back.
		if (savedInstanceState == null) {
			pager.setCurrentItem(getIntent().getIntExtra("extra_image_position", 0));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
