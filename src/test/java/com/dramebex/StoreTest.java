/*
 * Tests how app rows are stored and read back. AppListResponse.saveData writes pages parsed with
 * Gson from single-quoted JSON built by row, and Application reads the rows back through its
 * static cache and the database. The all helper resets the app and then loads only some ids into
 * the cache, so each result is checked with rows coming from both sources. Further tests cover
 * clearing and expiry of the list, lookup by giveaway URL, package renames, server sort order,
 * Parcel round trips of the responses and the screenshot column encoding.
 */
package com.dramebex;

import static org.junit.Assert.*;

import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.dramebex.ORM.Application;
import com.dramebex.ORM.DatabaseHelper;
import com.dramebex.http.request.RequestFilter;
import com.dramebex.http.response.AppListResponse;
import com.dramebex.http.response.ProgramInfoResponse;
import com.dramebex.http.response.Response;
import com.dramebex.loader.AppListLoader;
import com.dramebex.util.AppUtils;
import com.dramebex.util.Preferences;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** The stored list as the responses store it and Application gives it back. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest extends AppHost {
	private static final Gson GSON = new Gson();
	private static final long HOUR = 3600000;
	private static final String CACHE_CLEARED = "com.dramebex.loader.cache_cleared";

	@Test
	public void getAllFiltersCachedAndStoredRows() throws Exception {
		// Rows: a free; b free and featured; c free with an unlock text; d featured but not free;
		// e free but made obsolete below.
		store(row("a", true, false, ""), row("b", true, true, ""), row("c", true, false, "U"), row("d", false, true, ""), row("e", true, false, ""));
		Application e = Application.getApplicationById("e");
		e.setObsolete(true);
		e.save();
		// Each expectation must hold whether all rows, none or only some of them are already in
		// the cache.
		for (String cached : new String[] { "abcde", "", "cde" }) {
			assertEquals("abcd", all(cached, false, null));
			assertEquals("abcde", all(cached, true, null));
			// The no-expired filter drops d because it is not free, giving abc; allowing expired
			// rows in the special-only filter brings d back, giving bcd.
			assertEquals("abc", all(cached, false, filter(false, false)));
			assertEquals("bc", all(cached, false, filter(true, false)));
			assertEquals("bcd", all(cached, false, filter(true, true)));
			assertEquals("abce", all(cached, true, filter(false, false)));
		}
	}

	@Test
	public void clearAllMakesEveryRowObsolete() throws Exception {
		store(row("a", true, false, ""), row("b", false, false, ""));
		// Sets a non-default page and the flag to true, so the reset that clearAll performs is
		// visible.
		Preferences.setLastPage(3);
		AppUtils.putDefaultPref(CACHE_CLEARED, true);
		long before = System.currentTimeMillis();
		Application.clearAll();
		assertEquals("", ids(Application.getAll(false, null)));
		for (Application row : DatabaseHelper.getCachedDao(Application.class).queryForAll()) {
			assertTrue(row.isObsolete());
			// Clearing also drops each row's place in the server order, so the next page numbers
			// from the start again.
			assertEquals(-1, row.getServerSortOrder());
		}
		// The rows are still in the table, only hidden from non-obsolete reads.
		assertEquals("ab", all("", true, null));
		assertFalse(AppUtils.getDefaultPrefBool(CACHE_CLEARED, true));
		// The stored page 3 is gone, and the call answers 1.
		assertEquals(1, Preferences.getLastPage(1));
		assertTrue(Preferences.getLastCacheClearTime() >= before);
	}

	@Test
	public void loaderExpiresTheStoredListFourHoursAfterTheLastClear() {
		store(row("a", true, false, ""), row("b", true, false, ""));
		// One minute short of four hours, the loader keeps the list; one minute past it, the
		// loader clears the list and records a new clear time.
		clearedAgo(4 * HOUR - 60000);
		assertEquals("ab", ids(new AppListLoader(app()).loadInBackground()));
		clearedAgo(4 * HOUR + 60000);
		assertEquals("", ids(new AppListLoader(app()).loadInBackground()));
		assertEquals("", ids(Application.getAll(false, null)));
		assertTrue(Preferences.getLastCacheClearTime() > System.currentTimeMillis() - HOUR);
	}

	@Test
	public void appIsFoundByPackageNameAndGiveawayUrl() throws Exception {
		store(row("a", true, false, ""), row("pixel", true, false, ""));
		String url = "http://android.freeapps.example/pixel/";
		for (boolean fromDb : new boolean[] { true, false }) {
			// Lookups by package name, by giveaway URL, by the URL with a query and by a
			// percent-encoded URL must all find the same row.
			for (String id : new String[] { "pixel", url, url + "?ref=push&x=1", "http://android.freeapps.example/pi%78el/?to=a%20b" }) {
				if (fromDb) {
					// Resetting before each lookup forces the row to come from the database rather
					// than the cache.
					resetApp();
				}
				Application found = Application.getApplicationById(id);
				assertEquals(id, "pixel", found.getPackageName());
				if (!fromDb) {
					// From the cache, every form of the id must return the very instance cached
					// under the package name.
					assertSame(id, Application.getApplicationById("pixel"), found);
				}
			}
		}
		// prepareAppUrl decodes an encoded URL and drops its query string.
		assertEquals(url, Application.prepareAppUrl("http%3A%2F%2Fandroid.freeapps.example%2Fpixel%2F%3Fref%3Dpush"));
		assertNull(Application.getApplicationById("http://android.freeapps.example/other/"));
	}

	@Test
	public void changedPackageNameRemovesTheRowUnderTheOldOne() throws Exception {
		Application app = new Application("old");
		app.save();
		// The name changes twice between saves; only the row under the final name may remain.
		app.setPackageName("middle");
		app.setPackageName("new");
		app.save();
		resetApp();
		assertNull(Application.getApplicationById("old"));
		assertNotNull(Application.getApplicationById("new"));
		assertEquals(1, DatabaseHelper.getCachedDao(Application.class).countOf());
	}

	@Test
	public void savedPagesContinueTheServerOrder() {
		store(row("a", true, false, ""), row("b", true, false, ""));
		// Orders continue across pages: a=1, b=2, then c=3 and a=4, so a moves after c and the
		// list reads bca.
		AppListResponse second = store(row("c", true, false, ""), row("a", true, false, ""));
		assertEquals(Arrays.asList("c", "a"), new ArrayList<>(second.getApps().keySet()));
		assertEquals("bca", ids(Application.getAll(false, null)));
		assertEquals(4, Application.getApplicationById("a").getServerSortOrder());
		Application.clearAll();
		store(row("d", true, false, ""));
		// After clearAll the numbering starts again at 1.
		assertEquals(1, Application.getApplicationById("d").getServerSortOrder());
	}

	@Test
	public void responsesSurviveAParcel() {
		ProgramInfoResponse info = GSON.fromJson("{'appId':'a','appName':'A','appDescription':'D','appIcon':'i','appScreens':['s','t'],"
				+ "'appStarsRating':4.5,'appVotersCount':7,'appDeveloperName':'v','appStoreUrl':'s','appAddedDate':9,'appOldPrice':'$1',"
				+ "'appFeaturedFlag':true,'appFreeTodayFlag':false,'appUnlockDescription':'u','appGiveawayUrl':'g'}", ProgramInfoResponse.class);
		// Objects are compared as Gson JSON, so every serialized field counts without relying on
		// equals.
		assertEquals(GSON.toJson(info), GSON.toJson(roundTrip(info, ProgramInfoResponse.CREATOR)));
		AppListResponse list = page(row("b", true, false, "U"), row("a", false, true, ""));
		assertEquals(GSON.toJson(list.appMap), GSON.toJson(roundTrip(list, AppListResponse.CREATOR).appMap));
		Response response = GSON.fromJson("{'code':1,'errorMessage':'failed'}", Response.class);
		assertEquals(GSON.toJson(response), GSON.toJson(roundTrip(response, Response.CREATOR)));
	}

	@Test
	public void screenshotListSurvivesItsColumn() throws Exception {
		// The values include separators, quotes, a backslash, brackets, non-ASCII text, a newline,
		// an empty string and the text "null", and each must come back unchanged.
		List<String> screens = Arrays.asList("a,b;c", "\"q\"", "back\\slash", "[]{}", "üñï 😀", "two\nlines", "", "null");
		assertEquals(screens, DatabaseHelper.deserializeStrings(DatabaseHelper.serializeStrings(screens)));
		// An empty list must come back empty, not as a list holding one empty string.
		assertEquals(0, DatabaseHelper.deserializeStrings(DatabaseHelper.serializeStrings(new ArrayList<String>())).size());
		Application app = new Application("a");
		app.setScreens(screens);
		app.save();
		resetApp();
		assertEquals(screens, new ArrayList<>(Application.getApplicationById("a").getScreens()));
	}

	private static String row(String id, boolean free, boolean featured, String unlock) {
		// %1$s reuses the id, so each giveaway URL ends in the app's package name.
		return String.format("'%s':{'appStarsRating':4,'appAddedDate':1,'appFreeTodayFlag':%s,'appFeaturedFlag':%s,"
				+ "'appUnlockDescription':'%s','appGiveawayUrl':'http://android.freeapps.example/%1$s/'}", id, free, featured, unlock);
	}

	/** A page as the app reads it from the backend. */
	private static AppListResponse page(String... rows) {
		return GSON.fromJson("{'appMap':{" + String.join(",", rows) + "}}", AppListResponse.class);
	}

	private static AppListResponse store(String... rows) {
		AppListResponse response = page(rows);
		response.saveData();
		return response;
	}

	/** getAll with only the given apps in the static cache, the others in the database only. */
	private String all(String cached, boolean obsolete, RequestFilter filter) throws Exception {
		resetApp();
		for (char id : cached.toCharArray()) {
			// Looking up each listed id puts that row into the static cache before getAll runs.
			assertNotNull(Application.getApplicationById(String.valueOf(id)));
		}
		return ids(Application.getAll(obsolete, filter));
	}

	private static RequestFilter filter(boolean unlockPlusFeatured, boolean expired) {
		return GSON.fromJson("{'with_unlock_plus_featured':" + unlockPlusFeatured + ",'show_expired':" + expired + "}", RequestFilter.class);
	}

	private static void clearedAgo(long ms) {
		long time = System.currentTimeMillis() - ms;
		// Writes the raw preference key directly, then checks that Preferences reads that same
		// key.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putLong("apps_last_cache_cleared", time).commit();
		assertEquals(time, Preferences.getLastCacheClearTime());
	}

	private static String ids(List<Application> apps) {
		return apps.stream().map(Application::getPackageName).collect(Collectors.joining());
	}

	private static <T extends Parcelable> T roundTrip(T object, Parcelable.Creator<T> creator) {
		Parcel parcel = Parcel.obtain();
		object.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		T copy = creator.createFromParcel(parcel);
		// No bytes may be left over, which shows that the creator reads exactly what writeToParcel
		// wrote.
		assertEquals(0, parcel.dataAvail());
		parcel.recycle();
		return copy;
	}
}
