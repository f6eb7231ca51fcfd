/*
 * Click handler that clears the activity's current selection through resetSelection, whatever view
 * was clicked.
 */
package com.velbevik.ar;

import android.view.View;

final class CloseToolbarClickListener implements View.OnClickListener {
	private final AugmentedRealityActivity activity;

	CloseToolbarClickListener(AugmentedRealityActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.resetSelection();
	}
}
