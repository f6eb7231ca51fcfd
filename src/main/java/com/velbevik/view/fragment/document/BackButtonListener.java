/*
 * A click listener that closes the given DocumentDialog, whichever view was clicked.
 */
package com.velbevik.view.fragment.document;

import android.view.View;

final class BackButtonListener implements View.OnClickListener {

	private final DocumentDialog dialog;

	BackButtonListener(DocumentDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
	}
}
