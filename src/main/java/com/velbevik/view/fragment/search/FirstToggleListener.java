package com.velbevik.view.fragment.search;

import android.view.View;

/** The search's first toggle: the POI search page. */
final class FirstToggleListener implements View.OnClickListener {

	private final SearchFragment fragment;

	FirstToggleListener(final SearchFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(final View view) {
		SearchFragment.selectPoiSearch(fragment);
	}
}
