/*
 * Robolectric tests of browsing the app list: paging in pages of 20 behind a trailing loader row,
 * restart from stored data, the offline and error layouts, a repeated id on a later page, row
 * rendering of deals, landscape selection, filter changes and the push notices option. Unlike the
 * other two classes, it keeps its own per-test controller list, with the main screen at index 0,
 * and the main field points at the MainActivity that the helpers read. The served data is
 * described by FREE: PAGE1 is its first 20 ids, and the second page holds the remaining four.
 * Tests drive the list through the grid, the AppListFragment and its AppListLoader, and look at
 * requests still queued for the request service.
 */
package com.dramebex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dramebex.ORM.Application;
import com.dramebex.gui.FilterActivity;
import com.dramebex.gui.MainActivity;
import com.dramebex.gui.adapter.MainListAdapter;
import com.dramebex.gui.fragment.AppListFragment;
import com.dramebex.http.request.RequestFilter;
import com.dramebex.http.response.AppListResponse;
import com.dramebex.loader.AppListLoader;
import com.dramebex.util.AppUtils;
import com.dramebex.util.Preferences;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/** Browsing the list, and the filter and options. */
@RunWith(RobolectricTestRunner.class)
public class ListTest extends AppHost {
	/**
	 * Used both as a default-preferences key and as a broadcast action, and both are checked after
	 * a filter change.
	 */
	private static final String CACHE_CLEARED = "com.dramebex.loader.cache_cleared";
	/** The 24 apps free today, in server order. */
	private static final List<String> FREE = apps(1, 2, 3, 4, 5, 7, 8, 9, 10, 12, 13, 14, 15, 16, 18, 19, 20, 21, 22, 24, 25, 26, 28, 29);
	/**
	 * The first page ends at app24; the second, short page brings app25, app26, app28 and app29.
	 */
	private static final List<String> PAGE1 = FREE.subList(0, 20);

	/**
	 * Controllers opened by this test in order; index 0 is the main screen once it is opened.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<>();
	private MainActivity main;

	@After
	public void closeActivities() {
		for (ActivityController<?> c : opened) {
			// Skips controllers a test already destroyed itself, as leave() and the restart test
			// do.
			if (!c.get().isDestroyed()) {
				c.pause().stop().destroy();
			}
		}
		// Once every MainActivity is destroyed, its static started flag must be false again.
		assertFalse(MainActivity.MAIN_ACTIVITY_STARTED);
	}

	@Test
	public void browsePagesUntilAShortOneThenPullToRefresh() throws Exception {
		main();
		assertNotNull(list());
		pump(() -> shown().size() > 0);
		assertEquals(PAGE1, shown());
		List<Application> stored = Application.getAll(false, null);
		assertEquals(PAGE1, ids(stored));
		// Server sort order is 1-based: the first stored app is 1 and the twentieth is 20.
		assertEquals(1, stored.get(0).getServerSortOrder());
		assertEquals(20, stored.get(19).getServerSortOrder());
		assertEquals(21, adapter().getCount()); // the loader row
		// Reaching the last row asks for page 2. It returns 4 apps, fewer than 20, so the loader
		// marks everything received and the loader row goes away (24 rows).
		scrollToEnd();
		pump(() -> shown().size() > 20);
		assertEquals(FREE, shown());
		assertTrue(loader().isAllReceived());
		assertEquals(24, adapter().getCount());
		scrollToEnd();
		// At the end of a complete list, scrolling must not queue another request.
		assertFalse(runUntil(() -> nextRequest() != null, false, 0, 500));

		// The pull-to-refresh callback reloads from page 1: the database and the adapter hold page
		// 1 again and the loader row returns.
		list().onRefresh();
		pump(() -> shown().size() == 20);
		assertEquals(PAGE1, shown());
		assertEquals(PAGE1, ids(Application.getAll(false, null)));
		assertEquals(21, adapter().getCount());
	}

	@Test
	public void restartWithinFourHoursShowsStoredListAndResumesPaging() throws Exception {
		main();
		pump(() -> shown().size() > 0);
		// Destroys the first main screen; the stored next page to ask for is then 2.
		opened.remove(0).pause().stop().destroy();
		assertEquals(2, Preferences.getLastPage(1));
		resetApp(); // a new process: fresh singletons and caches, the same database and preferences
		main();
		assertTrue(runUntil(() -> shown().size() > 0, false, 0, 10000));
		assertEquals(PAGE1, shown());
		// The shown rows equal a database query under the saved filter, so the list after restart
		// comes from storage.
		assertEquals(ids(Application.getAll(false, RequestFilter.load())), shown());
		// The first request after restart continues with page 2 instead of starting over.
		assertTrue(nextRequest().getString("json_data").contains("\"page\":2"));
		pump(() -> shown().size() > 20);
		assertEquals(FREE, shown());
	}

	@Test
	public void withoutConnectionErrorLayoutShowsAndRetryLoads() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// Offline before the main screen opens, so the very first load fails.
		shadowOf(cm).setActiveNetworkInfo(null);
		main();
		View error = main.findViewById(R.id.error_layout);
		assertTrue(runUntil(() -> error.getVisibility() == View.VISIBLE, false, 0, 10000));
		assertEquals(View.GONE, grid().getVisibility());
		// While offline no list request is queued at all.
		assertNull(nextRequest());
		shadowOf(cm).setActiveNetworkInfo(online);
		main.findViewById(R.id.error_btn_try_again).performClick();
		pump(() -> shown().size() > 0);
		assertEquals(PAGE1, shown());
		assertEquals(View.GONE, error.getVisibility());
	}

	@Test
	public void requestErrorStopsPaging() throws Exception {
		main();
		assertTrue(runUntil(() -> nextRequest() != null, false, 0, 10000));
		nextRequest().put("checksum", "0"); // the backend answers HTTP 403
		// A failed request also marks the loader as all received, with isError set.
		pump(() -> loader().isAllReceived());
		assertTrue(loader().isError());
		assertTrue(runUntil(() -> main.findViewById(R.id.error_layout).getVisibility() == View.VISIBLE, false, 0, 10000));
		// With nothing loaded, the adapter is empty and shows no loader row.
		assertEquals(0, adapter().getCount());
		assertNull(nextRequest());

		// with a page listed, a failed next page is not asked for again on its own
		main.findViewById(R.id.error_btn_try_again).performClick();
		pump(() -> shown().size() > 0);
		scrollToEnd();
		assertTrue(runUntil(() -> nextRequest() != null, false, 0, 10000));
		nextRequest().put("checksum", "0");
		// Waits for either outcome, so an unexpected success fails on the assertions below instead
		// of waiting forever.
		pump(() -> loader().isError() || shown().size() > 20);
		assertFalse(runUntil(() -> nextRequest() != null, false, 0, 500));
		assertTrue(loader().isError());
		assertEquals(PAGE1, shown());
	}

	@Test
	public void repeatedIdOnALaterPageIsShownOnce() throws Exception {
		main();
		pump(() -> shown().size() > 0);
		scrollToEnd();
		assertTrue(runUntil(() -> nextRequest() != null, false, 0, 10000));
		// the request service's part: a page 2 repeating app05 of page 1
		Request page2 = shadowOf(app()).getNextStartedService().getParcelableExtra(RequestService.INTENT_EXTRA_REQUEST);
		String app = "{'appStarsRating':4,'appAddedDate':1,'appFreeTodayFlag':true}";
		AppListResponse response = new Gson().fromJson("{'appMap':{'com.example.app05':" + app + ",'com.example.app25':" + app + "}}", AppListResponse.class);
		// The apps are written to storage before the loader is told, as the service would do.
		response.saveData();
		Bundle result = new Bundle();
		result.putParcelable("bundle_extra_response", response);
		// The loader reads the response from the result bundle under "bundle_extra_response".
		loader().onRequestFinished(page2, result);
		assertTrue(runUntil(() -> shown().size() > 20, false, 0, 10000));
		// app05 is already on page 1, so only app25 is added: 21 rows, the first 21 of FREE.
		assertEquals(FREE.subList(0, 21), shown());
	}

	@Test
	public void rowsShowFreeExpiredSpecialAndFeaturedDeals() {
		// The adapter is used on its own, without an activity, with four deals: free, expired,
		// special (with unlock text) and featured.
		MainListAdapter adapter = new MainListAdapter(app(), false);
		adapter.setData(Arrays.asList(deal(true, false, ""), deal(false, false, ""), deal(true, false, "Unlock all"), deal(true, true, "")));
		View special = adapter.getView(2, null, null);
		assertRow(special, "Special offer", false, null, View.VISIBLE, R.drawable.special_offer);
		View unlock = special.findViewById(R.id.lv_item_main_unlock_descr);
		assertEquals(View.VISIBLE, unlock.getVisibility());
		// a recycled row loses what the previous deal set
		View free = adapter.getView(0, special, null);
		assertRow(free, "$1.99", true, "Free today", View.GONE, R.drawable.promo_green);
		assertEquals(View.GONE, unlock.getVisibility());
		assertRow(adapter.getView(1, free, null), "$1.99", false, "Expired", View.GONE, R.drawable.promo_grey);
		View featured = adapter.getView(3, null, null);
		assertRow(featured, "$1.99", true, "Free today", View.GONE, R.drawable.promo_green_featured);
		// The featured promo is drawn wider than an app icon.
		assertTrue(promo(featured).getLayoutParams().width > app().getResources().getDimensionPixelSize(R.dimen.app_icon_size));
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeDrawsTheSelectedRowAsSelected() {
		main();
		pump(() -> shown().size() > 0);
		assertTrue(adapter().isLandscapeMode());
		assertSelected(0, true); // the first app is selected on arrival
		// An item click on row 2 moves the selection; rows are built again through getView to read
		// their new state.
		grid().performItemClick(adapter().getView(2, null, grid()), 2, 2);
		assertSelected(2, true);
		assertSelected(0, false);
	}

	@Test
	public void changedFilterReloadsTheListFromFirstPage() throws Exception {
		main();
		pump(() -> shown().size() > 0);
		// Two clicks on the option bring the filter back to its starting state, so leaving counts
		// as no change: no cache clear, no broadcast and no reload.
		View tick = openFilter().findViewById(R.id.specialFeaturedSelectorLayout);
		tick.performClick();
		tick.performClick();
		leave(); // unchanged
		assertFalse(AppUtils.getDefaultPrefBool(CACHE_CLEARED, false));
		assertFalse(runUntil(() -> cacheClearedBroadcasts() > 0 || shown().size() != 20, false, 0, 500));

		// One click turns on the special and featured filter. Leaving saves it, sets the
		// cache-cleared flag, sends exactly one broadcast and reloads from page 1.
		openFilter().findViewById(R.id.specialFeaturedSelectorLayout).performClick();
		leave();
		assertTrue(RequestFilter.load().withUnlockPlusFeatured);
		assertTrue(AppUtils.getDefaultPrefBool(CACHE_CLEARED, false));
		assertEquals(1, cacheClearedBroadcasts());
		pump(() -> shown().size() < 20 && shown().size() > 0);
		assertEquals(apps(1, 3, 4, 7, 9, 13, 14, 19, 20, 24, 28), shown());
		// The 11 matching apps fit in one short page, so there is no loader row and the count is
		// 11.
		assertEquals(11, adapter().getCount());
	}

	@Test
	public void turningPushNoticesOffAsksFirst() {
		// Opened alone, without a main screen.
		FilterActivity filter = open(FilterActivity.class);
		View option = filter.findViewById(R.id.showPushNotificationsOptionLayout);
		CheckBox box = (CheckBox) filter.findViewById(R.id.showPushNotificationsOptionCheckbox);
		// Turning the option off first asks for confirmation: Cancel keeps both the preference and
		// the checkbox on, and OK turns both off.
		option.performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		assertTrue(Preferences.showPushNotifications());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(Preferences.showPushNotifications());
		assertTrue(box.isChecked());
		option.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(Preferences.showPushNotifications());
		assertFalse(box.isChecked());
	}

	private <T extends Activity> T open(Class<T> type) {
		// Uses the activity's default intent; setup() takes it through create, start and resume.
		ActivityController<T> c = Robolectric.buildActivity(type).setup();
		opened.add(c);
		return c.get();
	}

	private void main() {
		main = open(MainActivity.class);
	}

	/** FilterActivity is translucent: the main screen under it is paused, not stopped. */
	private FilterActivity openFilter() {
		opened.get(0).pause();
		return open(FilterActivity.class);
	}

	private void leave() {
		// Finishes the top activity with Back, then follows the lifecycle order for leaving a
		// translucent screen: the top one pauses, the main screen resumes, and only then is the
		// top one stopped and destroyed.
		ActivityController<?> c = opened.remove(opened.size() - 1);
		c.get().onBackPressed();
		assertTrue(c.get().isFinishing());
		c.pause();
		opened.get(0).resume();
		c.stop().destroy();
	}

	private static long cacheClearedBroadcasts() {
		// Counts every recorded broadcast with the cache-cleared action.
		return shadowOf(app()).getBroadcastIntents().stream().filter(i -> CACHE_CLEARED.equals(i.getAction())).count();
	}

	private static void assertRow(View row, String oldPrice, boolean struck, String label, int overlay, int promo) {
		TextView old = (TextView) row.findViewById(R.id.lv_item_main_old_price_tv);
		TextView newPrice = (TextView) row.findViewById(R.id.lv_item_main_new_price_tv);
		assertEquals(oldPrice, old.getText().toString());
		// The old price is struck through exactly when the paint flags carry the strike-through
		// bit.
		assertEquals(struck, (old.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		// A null label means the new price view is hidden; otherwise it must be visible with that
		// text.
		assertEquals(label == null ? View.GONE : View.VISIBLE, newPrice.getVisibility());
		if (label != null) {
			assertEquals(label, newPrice.getText().toString());
		}
		assertEquals(overlay, row.findViewById(R.id.lv_item_main_promo_logo_overlay_iv).getVisibility());
		// The promo image is identified by the drawable resource it was created from.
		assertEquals(promo, shadowOf(promo(row).getDrawable()).getCreatedFromResId());
	}

	private void assertSelected(int position, boolean selected) {
		View row = adapter().getView(position, null, grid());
		// A selected row uses the inverse promo and shows the white rating bar; an unselected row
		// keeps that bar INVISIBLE rather than GONE.
		assertEquals(selected, shadowOf(promo(row).getDrawable()).getCreatedFromResId() == R.drawable.promo_green_inverse);
		assertEquals(selected ? View.VISIBLE : View.INVISIBLE, row.findViewById(R.id.act_details_rating_bar_white_rb).getVisibility());
	}

	private static ImageView promo(View row) {
		return (ImageView) row.findViewById(R.id.lv_item_main_promo_logo_iv);
	}

	private static Application deal(boolean free, boolean featured, String unlock) {
		Application app = new Application("deal" + free + featured + unlock);
		app.setFreeToday(free);
		app.setFeatured(featured);
		app.setUnlockDescription(unlock);
		app.setOldPrice("$1.99");
		return app;
	}

	private GridView grid() {
		return (GridView) main.findViewById(R.id.gridView);
	}

	private MainListAdapter adapter() {
		return (MainListAdapter) grid().getAdapter();
	}

	private AppListFragment list() {
		return (AppListFragment) main.getSupportFragmentManager().findFragmentById(R.id.act_main_list_fl);
	}

	private AppListLoader loader() {
		Loader<?> loader = list().getLoaderManager().getLoader(R.integer.list_loader_id);
		// The loader is looked up under the resource id R.integer.list_loader_id itself.
		return (AppListLoader) loader;
	}

	private List<String> shown() {
		return ids(adapter().getData());
	}

	/** As the user scrolls to the last row: the grid's scroll listener hears of it on layout. */
	private void scrollToEnd() {
		// Selecting the last row makes the grid lay out there, and the following idle lets its
		// scroll listener react.
		grid().setSelection(adapter().getCount() - 1);
		idle();
	}

	private static Request nextRequest() {
		// A peek leaves the start queued, so repeated calls return the same request until
		// something takes it off the queue.
		Intent intent = shadowOf(app()).peekNextStartedService();
		return intent == null ? null : (Request) intent.getParcelableExtra(RequestService.INTENT_EXTRA_REQUEST);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> ids(List<Application> apps) {
		return apps.stream().map(Application::getPackageName).collect(Collectors.toList());
	}

	private static List<String> apps(int... numbers) {
		// Zero-pads to two digits: 5 becomes com.example.app05.
		return IntStream.of(numbers).mapToObj(n -> String.format("com.example.app%02d", n)).collect(Collectors.toList());
	}
}
