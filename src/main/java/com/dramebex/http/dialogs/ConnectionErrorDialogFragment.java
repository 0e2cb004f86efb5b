/*
 * Shows a single alert for a failed connection, with a retry button and a cancel or OK button, and
 * reports the choice to a ConnectionErrorDialogListener. The static show method creates the
 * fragment under a fixed tag and skips calls that come within 100 ms of the last shown one, using
 * a timestamp shared across the process. dismiss removes whatever fragment holds that tag. The
 * status code travels in the fragment arguments and is handed back on cancel, while the listener
 * is a plain field that onCreateDialog refills from the activity when it is missing.
 */
package com.dramebex.http.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.dramebex.R;

public final class ConnectionErrorDialogFragment extends DialogFragment {

    private static final String FRAGMENT_TAG = "connection_error_dialog";
    private static final String ARG_STATUS_CODE = "status_code";
    /**
     * Minimum gap in milliseconds between two shown dialogs; a call exactly 100 ms after the last
     * shown one is still ignored, since the test is strictly greater.
     */
    private static final long DELTA_LAST_SHOW_CALL_TIMESTAMP = 100;

    /**
     * Status code that selects the no-internet message; every other code gets the timeout title,
     * the finish message and an OK button.
     */
    public static final int STATUS_NO_INTERNET_CONNECTION = -42;

    private int statusCode;
    private ConnectionErrorDialogListener connectionErrorDialogListener;

    /**
     * Static, so the throttle spans all activities, and it is advanced only when a dialog is
     * actually shown.
     */
    private static long lastShowCallTimestamp = 0;

    /**
     * Create a new instance of ConnectionErrorDialogFragment
     */
    private static ConnectionErrorDialogFragment newInstance(int statusCode, ConnectionErrorDialogListener connectionErrrorDialogListener) {
        ConnectionErrorDialogFragment f = new ConnectionErrorDialogFragment();

        // it should be replaced by setTargetFragment
        f.connectionErrorDialogListener = connectionErrrorDialogListener;
        // Kept in the arguments, so a dialog made again after a rotation shows the same status.
        Bundle args = new Bundle();
        args.putInt(ARG_STATUS_CODE, statusCode);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        statusCode = getArguments().getInt(ARG_STATUS_CODE);
        // A dialog made again after a rotation has lost its listener: the activity, which passed
        // itself, is the listener again.
        if (connectionErrorDialogListener == null && getActivity() instanceof ConnectionErrorDialogListener) {
            connectionErrorDialogListener = (ConnectionErrorDialogListener) getActivity();
        }

        int titleId;
        int messageId;
        int cancelButtonText;

        // Both branches make the dialog not cancelable by back press or outside touch, so the user
        // must pick one of the two buttons.
        if (statusCode == STATUS_NO_INTERNET_CONNECTION) {
            titleId = R.string.dialog_error_connection_error_title;
            messageId = R.string.dialog_error_connection_error_no_internet_message;
            cancelButtonText = R.string.dialog_button_cancel;
            setCancelable(false);
        } else {
            titleId = R.string.dialog_error_connection_timeout_title;
            messageId = R.string.dialog_error_connection_error_finish_message;
            cancelButtonText = R.string.dialog_button_ok;
            setCancelable(false);
        }

        builder.setTitle(titleId);
        builder.setMessage(messageId);
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        // The negative button hands the status code back to the listener so the caller can tell
        // which failure was dismissed; retry carries no argument.
        builder.setNegativeButton(cancelButtonText, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (connectionErrorDialogListener != null) {
                    connectionErrorDialogListener.connectionErrorDialogCancel(statusCode);
                }

            }
        });
        builder.setPositiveButton(R.string.dialog_button_retry, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (connectionErrorDialogListener != null) {
                    connectionErrorDialogListener.connectionErrorDialogRetry();
                }
            }
        });

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        if (connectionErrorDialogListener != null) {
            connectionErrorDialogListener.connectionErrorDialogCancel(statusCode);
        }
    }

    public static void show(FragmentActivity activity, int statusCode, ConnectionErrorDialogListener connectionErrrorDialogListener) {
        FragmentManager fm = activity.getSupportFragmentManager();

        // ignore show calls that follow each other too quickly
        long timeStamp = System.currentTimeMillis();
        // Example: with the last dialog shown at 1000 ms, a call at 1080 is dropped because 80 is
        // not over 100, and a call at 1101 shows a new dialog and moves the stamp to 1101. Dropped
        // calls leave the stamp unchanged, so calls 50 ms apart show the first, drop the next two,
        // then show again.
        if (timeStamp - lastShowCallTimestamp > DELTA_LAST_SHOW_CALL_TIMESTAMP) {
            ConnectionErrorDialogFragment newFragment = ConnectionErrorDialogFragment.newInstance(statusCode, connectionErrrorDialogListener);
            newFragment.show(fm, FRAGMENT_TAG);

            lastShowCallTimestamp = timeStamp;
        }
    }

    public interface ConnectionErrorDialogListener {

        /**
         * Retry was pressed
         */
        public void connectionErrorDialogRetry();

        /**
         * Cancel was pressed
         * 
         * @param statusCode status code of request
         */
        public void connectionErrorDialogCancel(int statusCode);
    }

    /**
     * Removes the dialog found under the shared tag; when none is there an empty transaction is
     * still committed, so the call has no visible effect.
     */
    public static void dismiss(FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();

        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag(FRAGMENT_TAG);

        if (prev != null) {
            ft.remove(prev);
        }

        ft.commit();
    }

}
