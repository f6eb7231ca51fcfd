package com.velbevik.view.fragment.dialog;

import android.support.v4.app.Fragment;

/** The host of a dialog (its parent fragment, else its activity) hears here that the dialog's work is done. */
public interface DialogCallbacks {

	void onDialogDone(Fragment dialog);

	static void notifyDone(final Fragment dialog) {
		if (dialog.getParentFragment() instanceof DialogCallbacks) {
			((DialogCallbacks) dialog.getParentFragment()).onDialogDone(dialog);
		} else if (dialog.getActivity() instanceof DialogCallbacks) {
			((DialogCallbacks) dialog.getActivity()).onDialogDone(dialog);
		}
	}
}
