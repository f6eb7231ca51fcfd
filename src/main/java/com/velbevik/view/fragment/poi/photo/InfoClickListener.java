/*
 * Forwards a tap on its view to PoiPhotoFragment.showCopyrightInfo with the fragment it was built
 * for.
 */
package com.velbevik.view.fragment.poi.photo;

import android.view.View;

final class InfoClickListener implements View.OnClickListener {
	private final PoiPhotoFragment fragment;

	InfoClickListener(PoiPhotoFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		PoiPhotoFragment.showCopyrightInfo(fragment);
	}
}
