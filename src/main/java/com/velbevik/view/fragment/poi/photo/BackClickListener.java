/*
 * Forwards a tap on its view to PoiPhotoFragment.closeScreen with the fragment it was built for.
 */
package com.velbevik.view.fragment.poi.photo;

import android.view.View;

final class BackClickListener implements View.OnClickListener {
	private final PoiPhotoFragment fragment;

	BackClickListener(PoiPhotoFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		PoiPhotoFragment.closeScreen(fragment);
	}
}
