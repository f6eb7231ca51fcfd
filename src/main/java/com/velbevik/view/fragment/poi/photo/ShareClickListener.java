/*
 * Forwards a tap on its view to PoiPhotoFragment.sharePicture with the fragment it was built for.
 */
package com.velbevik.view.fragment.poi.photo;

import android.view.View;

final class ShareClickListener implements View.OnClickListener {
	private final PoiPhotoFragment fragment;

	ShareClickListener(PoiPhotoFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		PoiPhotoFragment.sharePicture(fragment);
	}
}
