/*
 * Once the share AlertDialog is shown, passes it to ShareChoiceDialog.styleButtons; the
 * AlertDialog is kept in a field because onShow receives it only as a DialogInterface.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

final class ShareChoiceShowListener implements DialogInterface.OnShowListener {

	private final ShareChoiceDialog dialog;
	private final AlertDialog alertDialog;

	public ShareChoiceShowListener(ShareChoiceDialog shareChoiceDialog, AlertDialog messageDialog) {
		this.dialog = shareChoiceDialog;
		this.alertDialog = messageDialog;
	}

	@Override
	public final void onShow(DialogInterface dialogInterface) {
		dialog.styleButtons(alertDialog);
	}
}
