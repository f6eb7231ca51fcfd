/*
 * Click handler that forwards any click to the activity's returnToGuide, ignoring which view was
 * clicked.
 */
package com.velbevik.ar;

import android.view.View;

final class CancelClickListener implements View.OnClickListener {
	private final AugmentedRealityActivity activity;

	CancelClickListener(AugmentedRealityActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.returnToGuide();
	}
}
