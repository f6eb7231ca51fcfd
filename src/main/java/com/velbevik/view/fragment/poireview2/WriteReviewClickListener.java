/*
 * Opens the review-list dialog for the review screen's point of interest from its write and edit
 * buttons.
 */
package com.velbevik.view.fragment.poireview2;

import android.support.v4.app.FragmentManager;
import android.view.View;

final class WriteReviewClickListener implements View.OnClickListener {
	
	private final PoiReviewFragment fragment;

	public WriteReviewClickListener(final PoiReviewFragment pFragment) { 
		fragment = pFragment;
	}
	
	//////////////////////[METHODS]///////////////////////
	
	@Override
	public void onClick(final View pView) {
		final FragmentManager childFragmentManager = fragment.getChildFragmentManager();
		// The reopen flag is false and the dialog lives in the fragment's child manager, so its
		// onDone reaches this fragment and reloads it without opening a second review dialog.
		PoiReviewListDialog.show(childFragmentManager, fragment.poiId, false);
	}
}
