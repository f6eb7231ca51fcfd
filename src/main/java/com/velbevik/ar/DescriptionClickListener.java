/*
 * Click handler that calls the activity's toggleDescription on every click, regardless of the
 * clicked view.
 */
package com.velbevik.ar;

import android.view.View;

final class DescriptionClickListener implements View.OnClickListener {
	private final AugmentedRealityActivity activity;

	DescriptionClickListener(AugmentedRealityActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.toggleDescription();
	}
}
