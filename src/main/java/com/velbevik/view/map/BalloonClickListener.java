package com.velbevik.view.map;

import android.view.View;

import com.velbevik.view.fragment.poi.ActivityDialogFragment;

/**
 * A tap on the balloon opens the details of the selected marker's POI.
 */
final class BalloonClickListener implements View.OnClickListener {
	private final AbstractMapFragment fragment;

	BalloonClickListener(AbstractMapFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		if (fragment.selectedMarker != null) {
			ActivityDialogFragment.show(fragment.getChildFragmentManager(), 11000, fragment.selectedMarker.poiId, fragment.selectedMarker.subjectId, false, 0);
		}
	}
}
