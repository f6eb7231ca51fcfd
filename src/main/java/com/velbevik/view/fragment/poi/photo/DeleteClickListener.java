/*
 * Forwards a tap on its view to PoiPhotoFragment.confirmDelete with the fragment it was built for.
 */
package com.velbevik.view.fragment.poi.photo;

import android.view.View;

final class DeleteClickListener implements View.OnClickListener {
	private final PoiPhotoFragment fragment;

	DeleteClickListener(PoiPhotoFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		PoiPhotoFragment.confirmDelete(fragment);
	}
}
