package com.velbevik.view.fragment.nearby;

import android.view.View;

/** The nearby screen's map button: the current page's subject on the map. */
final class MapButtonListener implements View.OnClickListener {

	private final BaseNearbyFragment fragment;

	MapButtonListener(final BaseNearbyFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(final View view) {
		fragment.showSubjectOnMap();
	}
}
