/*
 * Click handler that calls the activity's upgradeToFullGuide on every click, regardless of view.
 */
package com.velbevik.ar;

import android.view.View;

final class UpgradeClickListener implements View.OnClickListener {
	private final AugmentedRealityActivity activity;

	UpgradeClickListener(AugmentedRealityActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.upgradeToFullGuide();
	}
}
