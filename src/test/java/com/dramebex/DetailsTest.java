/*
 * Robolectric tests of the path from the app list to one app's details. A row tap, a giveaway link
 * or a push id makes MainActivity hand a get_program_info request to MyRequestService; once the
 * details are stored it starts InfoActivity, whose "details" fragment shows the title, developer,
 * screenshots, description, install and share. In landscape the details appear in a pane of
 * MainActivity instead. Every activity is opened through open(), which records its controller in
 * the static OPENED list that closeAll empties after each test, and ErrorsTest reuses these
 * helpers and that list. The usual order is mainWithList, tapRow, pumpNextActivity, then open on
 * the returned intent, as openInfo does.
 */
package com.dramebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dramebex.ORM.Application;
import com.dramebex.gui.FullSizeGalleryActivity;
import com.dramebex.gui.InfoActivity;
import com.dramebex.gui.MainActivity;
import com.dramebex.gui.adapter.MainListAdapter;
import com.dramebex.gui.component.HorizontalView;
import com.dramebex.gui.fragment.AppDetailsFragment;
import com.dramebex.gui.fragment.FullSizePhotoFragment;
import com.dramebex.http.MyRequestFactory;
import com.dramebex.http.MyRequestService;
import com.dramebex.util.Preferences;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** App details, install, share, screenshots and giveaway links. */
@RunWith(RobolectricTestRunner.class)
public class DetailsTest extends AppHost {

	/**
	 * Controllers in the order open() built them. The list is static so ErrorsTest, through the
	 * same helpers and recreated(), registers into and closes from one shared list.
	 */
	static final List<ActivityController<?>> OPENED = new ArrayList<>();

	/**
	 * Runs even when a test already called closeAll partway through, so activities opened after
	 * that call are closed too.
	 */
	@After
	public void closeActivities() {
		closeAll();
	}

	/** Stops every activity a test opened, so no static "started" flag outlives the test. */
	static void closeAll() {
		// Closes in reverse order, so an activity opened on top, such as InfoActivity over
		// MainActivity, goes before the one beneath it.
		for (int i = OPENED.size() - 1; i >= 0; i--) {
			OPENED.get(i).close();
		}
		// Emptied so the next test or a second closeAll does not close the same controllers again.
		OPENED.clear();
	}

	@Test
	public void tapOnRowStoresDetailsAndShowsThemInInfoActivity() {
		MainActivity main = mainWithList();
		// The list page alone leaves app02 without full data, so the tap has to fetch its details.
		assertFalse(application("com.example.app02").hasFullData());
		tapRow(main, 1);
		// Row 1 holds app02, and its package name travels as the request's app id.
		assertEquals("com.example.app02", sentProgramInfo().getString(MyRequestFactory.PARAM_APP_ID));
		Intent info = pumpNextActivity();
		assertEquals(InfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals("com.example.app02", info.getStringExtra(AppDetailsFragment.EXTRA_APP_PACKAGE_NAME));
		// By the time InfoActivity is started, the fetched details are already stored on the
		// Application.
		assertTrue(application("com.example.app02").hasFullData());

		View details = details(open(InfoActivity.class, info));
		assertEquals("Budget Buddy", text(details, R.id.act_details_app_title_tv));
		assertTrue(text(details, R.id.act_details_developer_tv).endsWith("Ledgerly Apps"));
		HorizontalView screens = (HorizontalView) details.findViewById(R.id.act_details_screens_hv);
		// app02 has two screenshots in the served data, so the horizontal row has two items.
		assertEquals(2, screens.getAdapter().getCount());
		// the screenshots arrive and the row is laid out again with them
		pump(() -> screens.getChildCount() > 0 && screens.getChildAt(0).findViewById(R.id.hv_item_progress_pb).getVisibility() == View.GONE);
		// A drawable in the first item shows that the screenshot image was actually set once its
		// progress bar was hidden.
		assertNotNull(((ImageView) screens.getChildAt(0).findViewById(R.id.hv_item_screen_iv)).getDrawable());
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeShowsFirstAppBesideSelectedRowAndSharesIt() {
		// With the "land" qualifier MainActivity hosts an AppDetailsFragment in
		// act_main_details_fl, so details load into that pane.
		MainActivity main = open(MainActivity.class, null);
		AppDetailsFragment pane = (AppDetailsFragment) main.getSupportFragmentManager().findFragmentById(R.id.act_main_details_fl);
		pump(() -> pane.getApp() != null && pane.getApp().hasFullData());
		assertEquals("com.example.app01", pane.getApp().getPackageName());
		assertEquals("Pixel Raiders", text(pane.getView(), R.id.act_details_app_title_tv));
		// No activity is started: in landscape the first app's details stay in the pane rather
		// than opening InfoActivity.
		assertNull(shadowOf(app()).peekNextStartedActivity());

		GridView grid = (GridView) main.findViewById(R.id.gridView);
		MainListAdapter adapter = (MainListAdapter) grid.getAdapter();
		assertEquals("com.example.app01", adapter.getData().get(0).getPackageName());
		// The selected row draws its title in white; row 0 is selected on arrival and row 1 is
		// not.
		int white = main.getResources().getColor(R.color.white);
		assertEquals(white, titleColor(adapter.getView(0, null, grid)));
		assertNotEquals(white, titleColor(adapter.getView(1, null, grid)));

		// In landscape the main screen offers Share for the app in the pane, unlike portrait (see
		// shareSendsGiveawayUrlThroughChooser).
		assertTrue(shareItemVisible(main));
		shadowOf(main).clickMenuItem(R.id.menu_share);
		assertSharesUrl("http://android.freeapps.example/pixel-raiders/");
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text sizes: the description is taller than its collapsed frame
	public void descriptionExpandsAndCollapses() {
		View details = details(openInfo(mainWithList(), 1));
		View frame = details.findViewById(R.id.act_details_descr_frame_fl);
		// While collapsed, the mask over the description is visible; it is the tap target that
		// toggles the frame.
		assertEquals(View.VISIBLE, details.findViewById(R.id.act_details_button_mask_tv).getVisibility());
		int collapsed = frame.getHeight();
		assertTrue(collapsed > 0);

		details.findViewById(R.id.act_details_button_mask_tv).performClick();
		// Advances the looper clock 800 ms; the test relies on the height animation finishing
		// within that time.
		idleFor(800);
		int expanded = frame.getHeight();
		assertTrue(expanded + " > " + collapsed, expanded > collapsed);

		details.findViewById(R.id.act_details_button_mask_tv).performClick();
		idleFor(800);
		// Collapsing again must bring the frame back to exactly its first height.
		assertEquals(collapsed, frame.getHeight());
	}

	@Test
	public void installButtonOpensStoreUrl() {
		InfoActivity info = openInfo(mainWithList(), 1);
		info.findViewById(R.id.act_details_install_btn).performClick();
		Intent store = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The install button opens a store details URL built from the app's package name, here
		// app02.
		assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.example.app02"), store.getData());
	}

	@Test
	public void shareSendsGiveawayUrlThroughChooser() {
		MainActivity main = mainWithList();
		// In portrait with no app selected, the main screen hides Share; it appears only in
		// InfoActivity.
		assertFalse(shareItemVisible(main));
		InfoActivity info = openInfo(main, 1);
		assertTrue(shadowOf(info).clickMenuItem(R.id.menu_share));
		assertSharesUrl("http://android.freeapps.example/budget-buddy/");
	}

	@Test
	public void tapOnScreenshotPagesThroughFullSizeScreens() {
		InfoActivity info = openInfo(mainWithList(), 0);
		HorizontalView screens = (HorizontalView) info.findViewById(R.id.act_details_screens_hv);
		// Clicks the third of app01's three screenshots: position 2, with id 2.
		screens.performItemClick(screens.getAdapter().getView(2, null, screens), 2, 2);
		Intent intent = shadowOf(info).getNextStartedActivity();
		assertEquals(FullSizeGalleryActivity.class.getName(), intent.getComponent().getClassName());
		// The whole screenshot list is passed along, so the gallery can page through all three.
		assertEquals(application("com.example.app01").getScreens(), intent.getStringArrayListExtra("extra_image_list"));
		assertEquals(3, intent.getStringArrayListExtra("extra_image_list").size());
		// The gallery starts on the tapped screenshot; -1 is only the fallback if the extra were
		// missing.
		assertEquals(2, intent.getIntExtra("extra_image_position", -1));
		assertEquals("Pixel Raiders", intent.getStringExtra("extra_app_name"));

		FullSizeGalleryActivity gallery = open(FullSizeGalleryActivity.class, intent);
		assertEquals("Pixel Raiders", gallery.getTitle().toString());
		ViewPager pager = (ViewPager) gallery.findViewById(R.id.act_full_size_gallery_vp);
		assertEquals(3, pager.getAdapter().getCount());
		assertShownPage(pager, 2);
		// Jumps without smooth scrolling, then idles so the pager lays out and resumes the
		// fragment for page 0.
		pager.setCurrentItem(0, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertShownPage(pager, 0);
	}

	@Test
	public void giveawayLinkOpensThatApp() {
		// The full URL, query string included, is sent as the app id, and the answer resolves it
		// to app03.
		String url = "http://android.freeapps.example/word-garden/?utm_source=mail";
		open(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		assertEquals(url, sentProgramInfo().getString(MyRequestFactory.PARAM_APP_ID));
		assertEquals("com.example.app03", pumpNextActivity().getStringExtra(AppDetailsFragment.EXTRA_APP_PACKAGE_NAME));
	}

	@Test
	public void pushFromIntentOrStoredPushOpensThatApp() {
		// A push arriving as an "app_id" extra on the launch intent.
		open(MainActivity.class, new Intent().putExtra("app_id", "com.example.app04"));
		assertEquals("com.example.app04", sentProgramInfo().getString(MyRequestFactory.PARAM_APP_ID));
		assertEquals("com.example.app04", pumpNextActivity().getStringExtra(AppDetailsFragment.EXTRA_APP_PACKAGE_NAME));
		// Ends the first MainActivity before the second launch so that launch starts fresh.
		closeAll();

		// A push stored in Preferences: opening the main screen consumes the flag (it reads false
		// afterwards) and opens the stored app.
		Preferences.setStartFromNotify(true);
		Preferences.setPushAppId("com.example.app05");
		open(MainActivity.class, null);
		assertFalse(Preferences.isStartFromNotify());
		assertEquals("com.example.app05", pumpNextActivity().getStringExtra(AppDetailsFragment.EXTRA_APP_PACKAGE_NAME));
	}

	// --- helpers (also used by ErrorsTest) ---

	static <T extends Activity> T open(Class<T> type, Intent intent) {
		// Without an intent, it uses an explicit intent for the type. setup() drives the activity
		// through create, start and resume, and the controller is recorded for closeAll.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent != null ? intent : new Intent(app(), type)).setup();
		OPENED.add(controller);
		return controller.get();
	}

	/** The portrait main screen once its first page has loaded. */
	static MainActivity mainWithList() {
		MainActivity main = open(MainActivity.class, null);
		MainListAdapter adapter = (MainListAdapter) ((GridView) main.findViewById(R.id.gridView)).getAdapter();
		// Returns only once the first page has reached the adapter, so row positions are valid.
		pump(() -> adapter.getData().size() > 0);
		return main;
	}

	/** Taps the list's row at position as a user would. */
	static void tapRow(MainActivity main, int position) {
		GridView grid = (GridView) main.findViewById(R.id.gridView);
		// Goes through the grid's item-click path with the adapter's own view and id, as a real
		// tap would.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, grid.getAdapter().getItemId(position));
		// Runs the work the click posted, so the request's service start is recorded before
		// callers look for it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a row and opens the InfoActivity that MainActivity starts once the details have arrived. */
	static InfoActivity openInfo(MainActivity main, int position) {
		tapRow(main, position);
		return open(InfoActivity.class, pumpNextActivity());
	}

	/** The get_program_info request handed to MyRequestService and not yet run, or null. */
	static Request sentProgramInfo() {
		// Scans every recorded service start rather than only the next one, and returns the first
		// MyRequestService start whose request type is GET_PROGRAM_INFO.
		for (Intent service : shadowOf(app()).getAllStartedServices()) {
			Request request = service.getParcelableExtra(RequestService.INTENT_EXTRA_REQUEST);
			if (service.getComponent().getClassName().equals(MyRequestService.class.getName())
					&& request.getRequestType() == MyRequestFactory.REQUEST_TYPE.GET_PROGRAM_INFO.toInt()) {
				return request;
			}
		}
		return null;
	}

	/** Runs the app until it starts an activity, and returns that activity's intent. */
	static Intent pumpNextActivity() {
		// The peek leaves the intent queued while waiting; the get then consumes it, so a later
		// call sees only later starts.
		pump(() -> shadowOf(app()).peekNextStartedActivity() != null);
		return shadowOf(app()).getNextStartedActivity();
	}

	static void idleFor(long millis) {
		// Advances the main looper clock by that many milliseconds and runs what falls due;
		// idleFor(0) runs only what is due now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static Application application(String id) {
		Application app = Application.getApplicationById(id);
		// The id is the failure message, so a missing app is named in the report.
		assertNotNull(id, app);
		return app;
	}

	private static View details(InfoActivity info) {
		// InfoActivity adds its details fragment under the tag "details".
		return info.getSupportFragmentManager().findFragmentByTag("details").getView();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static int titleColor(View row) {
		return ((TextView) row.findViewById(R.id.lv_item_main_app_title_tv)).getCurrentTextColor();
	}

	private static boolean shareItemVisible(MainActivity main) {
		// Builds a fresh fake menu and fills it through the activity's own callback, so the Share
		// visibility reflects the activity's current state.
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		return menu.findItem(R.id.menu_share).isVisible();
	}

	private static void assertSharesUrl(String url) {
		// Consumes the next started activity: a chooser wrapping an ACTION_SEND whose text is the
		// giveaway URL.
		Intent chooser = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(url, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** The page the pager shows at position is a visible FullSizePhotoFragment. */
	private static void assertShownPage(ViewPager pager, int position) {
		assertEquals(position, pager.getCurrentItem());
		// Bracketed by startUpdate and finishUpdate as the PagerAdapter contract requires, so the
		// adapter hands back the page it holds for that position and commits any transaction it
		// opens.
		pager.getAdapter().startUpdate(pager);
		Object page = pager.getAdapter().instantiateItem(pager, position);
		pager.getAdapter().finishUpdate(pager);
		assertTrue(page instanceof FullSizePhotoFragment);
		// The current page must be resumed and marked user-visible; a page kept only as a
		// neighbour would fail here.
		assertTrue(((FullSizePhotoFragment) page).isResumed() && ((FullSizePhotoFragment) page).getUserVisibleHint());
	}
}
