/*
 * Passes the tapped share item's index to the dialog's activity or parent fragment, whichever
 * implements ShareChoiceDialog.ChoiceListener, checking the activity first, and then dismisses the
 * dialog.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;

import com.velbevik.tools.AndroidUtils;

final class ShareChoiceClickListener implements DialogInterface.OnClickListener {

	private final ShareChoiceDialog dialog;

	public ShareChoiceClickListener(ShareChoiceDialog shareChoiceDialog) {
		this.dialog = shareChoiceDialog;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int which) {
		try {
			if (dialog.getActivity() instanceof ShareChoiceDialog.ChoiceListener) {
				((ShareChoiceDialog.ChoiceListener) dialog.getActivity()).onChoiceSelected(which);
			} else if (dialog.getParentFragment() instanceof ShareChoiceDialog.ChoiceListener) {
				((ShareChoiceDialog.ChoiceListener) dialog.getParentFragment()).onChoiceSelected(which);
			}
			// Dismisses even when neither the activity nor the parent fragment is a listener;
			// exceptions are reported, not thrown.
			dialog.dismiss();
		} catch (Exception e) {
			AndroidUtils.reportException(e, false);
		}
	}
}
