/*
 * The nested builder collects title and message string resource ids into a Bundle; show creates
 * the fragment with that Bundle as its arguments and adds it under one tag. onCreateDialog reads
 * the ids back, so the dialog is rebuilt from the arguments after recreation.
 */
package com.dramebex.http.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.dramebex.R;

/**
 * Error dialog with a title, a message and an OK button. The ids are kept in the arguments, so the
 * dialog survives being recreated.
 */
public final class ErrorDialogFragment extends DialogFragment {

	private static final String FRAGMENT_TAG = "error_dialog";
	private static final String ARG_TITLE_ID = "title_id";
	private static final String ARG_MESSAGE_ID = "message_id";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// An id never passed to the builder reads back as 0 here, so call both setTitle and
		// setMessage before show.
		builder.setTitle(getArguments().getInt(ARG_TITLE_ID));
		builder.setMessage(getArguments().getInt(ARG_MESSAGE_ID));
		// With a null listener the OK button only dismisses the dialog.
		builder.setPositiveButton(R.string.dialog_button_ok, null);

		return builder.create();
	}

	public static class ErrorDialogFragmentBuilder {

		private final FragmentActivity activity;
		/**
		 * show hands this same Bundle object to the fragment, so calling show twice gives both
		 * fragments one shared Bundle.
		 */
		private final Bundle args = new Bundle();

		public ErrorDialogFragmentBuilder(FragmentActivity activity) {
			this.activity = activity;
		}

		public ErrorDialogFragmentBuilder setTitle(int titleId) {
			args.putInt(ARG_TITLE_ID, titleId);
			return this;
		}

		public ErrorDialogFragmentBuilder setMessage(int messageId) {
			args.putInt(ARG_MESSAGE_ID, messageId);
			return this;
		}

		public void show() {
			ErrorDialogFragment fragment = new ErrorDialogFragment();
			fragment.setArguments(args);
			fragment.show(activity.getSupportFragmentManager(), FRAGMENT_TAG);
		}
	}
}
