/*
 * Forwards a tap on its view to PoiPhotoFragment.locateOnMap with the fragment it was built for.
 */
package com.velbevik.view.fragment.poi.photo;

import android.view.View;

final class LocateClickListener implements View.OnClickListener {
	private final PoiPhotoFragment fragment;

	LocateClickListener(PoiPhotoFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		PoiPhotoFragment.locateOnMap(fragment);
	}
}
