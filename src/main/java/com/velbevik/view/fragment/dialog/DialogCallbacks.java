package com.velbevik.view.fragment.dialog;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/** Answers of dialogs that are not BaseDialogFragments. */
public final class DialogCallbacks {

	/** The positive answer, under the dialog's "facebook-session" id, to the parent fragment or else the activity. */
	public static void notifyDone(final Fragment dialog) {
		final Object listener = dialog.getParentFragment() instanceof BaseDialogFragment.LocationListener ? dialog.getParentFragment() : dialog.getActivity();
		final Bundle args = dialog.getArguments();
		if (listener instanceof BaseDialogFragment.LocationListener) {
			((BaseDialogFragment.LocationListener) listener).handleDelayedEvent(args == null ? -1 : args.getInt("facebook-session", -1), null, null);
		}
	}
}
