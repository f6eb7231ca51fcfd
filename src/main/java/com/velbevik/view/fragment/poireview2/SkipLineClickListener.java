/*
 * Opens the activity dialog for the review screen's point of interest when the skip-line button is
 * tapped.
 */
package com.velbevik.view.fragment.poireview2;

import android.view.View;

import com.velbevik.view.fragment.poi.ActivityDialogFragment;

final class SkipLineClickListener implements View.OnClickListener {
	
	private final PoiReviewFragment fragment;
	
	public SkipLineClickListener(final PoiReviewFragment pFragment) {
		fragment = pFragment;
	}

	//////////////////////[METHODS]///////////////////////
	
	@Override
	public void onClick(final View pView) {
		// poiServerId stays 0 until ReviewLoaderTask has loaded the point of interest; the other
		// arguments are fixed.
		ActivityDialogFragment.show(fragment.getChildFragmentManager(), 161000, -1, -1, 0, fragment.poiServerId, -1);
	}
}
