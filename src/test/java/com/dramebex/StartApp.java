/*
 * Runs the app's start path outside a device: it builds the splash, waits until it finishes, then
 * opens MainActivity with the intent the splash started. After the first page of apps loads, it
 * prints the screen title and each listed app with its price label; it checks nothing.
 */
package com.dramebex;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.dramebex.gui.MainActivity;
import com.dramebex.gui.SplashActivity;
import com.dramebex.gui.adapter.MainListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): the launcher opens SplashActivity, then the main screen; prints
 * what the main screen shows once its first page has loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppHost {

	@Test
	public void start() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		pump(splash::isFinishing);
		// Building MainActivity with the splash's own intent passes on any extras the splash put
		// in it.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
		GridView grid = (GridView) main.findViewById(R.id.gridView);
		MainListAdapter adapter = (MainListAdapter) grid.getAdapter();
		// The first page loads in the background, so the adapter is empty until this condition
		// holds.
		pump(() -> adapter.getData().size() > 0);
		System.out.println("== " + main.getTitle() + " ==");
		for (int i = 0; i < adapter.getData().size(); i++) {
			View row = adapter.getView(i, null, grid);
			TextView newPrice = row.findViewById(R.id.lv_item_main_new_price_tv);
			// A row shows its new price when that view is visible and otherwise falls back to the
			// old price view.
			TextView label = newPrice.getVisibility() == View.VISIBLE ? newPrice : (TextView) row.findViewById(R.id.lv_item_main_old_price_tv);
			System.out.println(((TextView) row.findViewById(R.id.lv_item_main_app_title_tv)).getText() + "  [" + label.getText() + "]");
		}
	}
}
