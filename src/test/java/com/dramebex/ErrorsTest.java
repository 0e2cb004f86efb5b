/*
 * Robolectric tests of MainActivity's error dialogs: the "connection_error_dialog" for a missing
 * network or a request that failed on the server, and the "error_dialog" for a response that
 * cannot be read. Connectivity is switched with ShadowConnectivityManager around row taps from
 * DetailsTest's helpers, and the dialog's buttons are clicked through the real AlertDialog.
 * Activities come from DetailsTest.open, so they sit in its shared OPENED list; this lets
 * recreated() rebuild one as after a rotation, and lets closeAll end them after each test.
 */
package com.dramebex;

import static com.dramebex.DetailsTest.closeAll;
import static com.dramebex.DetailsTest.idleFor;
import static com.dramebex.DetailsTest.mainWithList;
import static com.dramebex.DetailsTest.open;
import static com.dramebex.DetailsTest.pumpNextActivity;
import static com.dramebex.DetailsTest.sentProgramInfo;
import static com.dramebex.DetailsTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.DialogFragment;

import com.dramebex.gui.MainActivity;
import com.dramebex.gui.component.DataDroidActivity;
import com.dramebex.gui.fragment.AppDetailsFragment;
import com.dramebex.http.MyRequestFactory;
import com.dramebex.http.MyRequestManager;
import com.foxykeep.datadroid.requestmanager.Request;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.lang.reflect.Method;

/** Connection errors (Retry / Cancel), failed requests and unreadable responses. */
@RunWith(RobolectricTestRunner.class)
public class ErrorsTest extends AppHost {

	@After
	public void closeActivities() {
		// open() registers in DetailsTest.OPENED, so DetailsTest's closeAll also ends the
		// activities opened here.
		closeAll();
	}

	@Test
	public void noConnectionAsksFirstThenRetryResendsAndCancelDrops() throws Exception {
		MainActivity main = mainWithList();
		ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		ShadowConnectivityManager connectivity = shadowOf(manager);
		// Keeps the online network so it can be put back after each offline step.
		NetworkInfo network = manager.getActiveNetworkInfo();

		// A null active network counts as offline: the tap shows the dialog instead of sending the
		// request.
		connectivity.setActiveNetworkInfo(null);
		tapRow(main, 1);
		AlertDialog dialog = dialog(main, "connection_error_dialog");
		assertEquals(main.getString(R.string.dialog_error_connection_error_title), shadowOf(dialog).getTitle().toString());
		assertNull(sentProgramInfo());
		// The network is back before Retry is pressed, so the retry sends the request for the same
		// row.
		connectivity.setActiveNetworkInfo(network);
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("com.example.app02", sentProgramInfo().getString(MyRequestFactory.PARAM_APP_ID));
		assertEquals("com.example.app02", pumpNextActivity().getStringExtra(AppDetailsFragment.EXTRA_APP_PACKAGE_NAME));

		idleFor(200);
		connectivity.setActiveNetworkInfo(null);
		tapRow(main, 2);
		dialog = dialog(main, "connection_error_dialog");
		connectivity.setActiveNetworkInfo(network);
		// After Cancel, a direct retry call sends nothing, since Cancel dropped the pending
		// request, and here the main screen stays open.
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		main.connectionErrorDialogRetry();
		assertNull(sentProgramInfo());
		assertFalse(main.isFinishing());

		// the dialog keeps its message through a rotation
		Thread.sleep(150); // past the dialog's 100 ms guard, which counts real time
		connectivity.setActiveNetworkInfo(null);
		tapRow(main, 2);
		// The fragment manager restores the dialog fragment in the recreated activity, and its
		// title must survive.
		dialog = dialog(recreated(main), "connection_error_dialog");
		assertEquals(main.getString(R.string.dialog_error_connection_error_title), shadowOf(dialog).getTitle().toString());
	}

	@Test
	public void requestFailingOnServerShowsTimeoutDialog() throws Exception {
		MainActivity main = mainWithList();
		// A real get_program_info request whose checksum is overwritten, so that it fails on the
		// server side.
		Request corrupted = MyRequestFactory.getProgramInfoRequest("com.example.app02");
		corrupted.put(MyRequestFactory.PARAM_CHECKSUM, "0000");
		// sendRequest is declared in DataDroidActivity and is not public, so it is called through
		// reflection.
		Method send = DataDroidActivity.class.getDeclaredMethod("sendRequest", Request.class);
		send.setAccessible(true);
		send.invoke(main, corrupted);
		pump(() -> main.getSupportFragmentManager().findFragmentByTag("connection_error_dialog") != null);
		AlertDialog dialog = dialog(main, "connection_error_dialog");
		assertEquals(main.getString(R.string.dialog_error_connection_timeout_title), shadowOf(dialog).getTitle().toString());
		// No details screen is started for a failed request.
		assertNull(shadowOf(app()).peekNextStartedActivity());
		// after a rotation its button still ends the screen
		MainActivity rotated = recreated(main);
		// The restored dialog's Cancel button must finish the recreated activity, not the
		// destroyed one.
		click(dialog(rotated, "connection_error_dialog"), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(rotated.isFinishing());
	}

	@Test
	public void unreadableResponseShowsBadDataDialogExceptForGiveawayUrl() {
		// The server's answer for this unknown id cannot be read, so a push for it ends in the
		// data error dialog.
		MainActivity push = open(MainActivity.class, new Intent().putExtra("app_id", "com.example.unknown"));
		pump(() -> push.getSupportFragmentManager().findFragmentByTag("error_dialog") != null);
		assertEquals(push.getString(R.string.dialog_error_data_error_title), shadowOf(dialog(push, "error_dialog")).getTitle().toString());
		closeAll();

		// The same unknown app reached through a giveaway link.
		MainActivity link = open(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://android.freeapps.example/unknown-app/")));
		Request sent = sentProgramInfo();
		// Waits until the request manager reports the request finished, so the absence of a dialog
		// is checked after the answer.
		pump(() -> !MyRequestManager.getInstance().isRequestInProgress(sent));
		assertNull(link.getSupportFragmentManager().findFragmentByTag("error_dialog"));
		assertNull(shadowOf(app()).peekNextStartedActivity());
	}

	/** The activity made again from its saved state, as after a rotation. */
	private static MainActivity recreated(MainActivity activity) {
		// Finds the activity's controller in the shared list. recreate() destroys the activity and
		// builds a new one from its saved state, and the controller then holds the new one, so
		// closeAll closes that.
		for (ActivityController<?> controller : DetailsTest.OPENED) {
			if (controller.get() == activity) {
				return (MainActivity) controller.recreate().get();
			}
		}
		// The activity must have come from DetailsTest.open.
		throw new AssertionError("not opened");
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Runs the work the click posted, such as dismissal and the button's callback.
		idleFor(0);
	}

	/** The showing dialog of the dialog fragment with that tag. */
	private static AlertDialog dialog(MainActivity activity, String tag) {
		// Runs pending fragment transactions first, so a dialog fragment that was just shown can
		// be found by its tag.
		idleFor(0);
		DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		assertNotNull(tag, fragment);
		AlertDialog dialog = (AlertDialog) fragment.getDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}
}
