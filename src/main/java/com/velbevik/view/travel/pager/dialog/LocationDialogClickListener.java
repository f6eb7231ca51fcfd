/*
 * Forwards any click to LocationPermissionDialog.onDialogClicked for the dialog given at
 * construction; the clicked view is ignored.
 */
package com.velbevik.view.travel.pager.dialog;

import android.view.View;

final class LocationDialogClickListener implements View.OnClickListener {

	private final LocationPermissionDialog dialog;

	LocationDialogClickListener(LocationPermissionDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		LocationPermissionDialog.onDialogClicked(dialog);
	}
}
