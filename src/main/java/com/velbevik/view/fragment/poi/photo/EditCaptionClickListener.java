/*
 * Forwards a tap on its view to PoiPhotoFragment.editCaption with the fragment it was built for.
 */
package com.velbevik.view.fragment.poi.photo;

import android.view.View;

final class EditCaptionClickListener implements View.OnClickListener {
	private final PoiPhotoFragment fragment;

	EditCaptionClickListener(PoiPhotoFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		PoiPhotoFragment.editCaption(fragment);
	}
}
