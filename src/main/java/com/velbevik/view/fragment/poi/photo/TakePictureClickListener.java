/*
 * Forwards a tap on its view to PoiPhotoFragment.takePicture with the fragment it was built for.
 */
package com.velbevik.view.fragment.poi.photo;

import android.view.View;

final class TakePictureClickListener implements View.OnClickListener {
	private final PoiPhotoFragment fragment;

	TakePictureClickListener(PoiPhotoFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		PoiPhotoFragment.takePicture(fragment);
	}
}
