package com.velbevik.view.fragment.search;

import android.view.View;

/** The POI search's clear button: the search text is emptied. */
final class ClearClickListener implements View.OnClickListener {

	private final SearchPoiFragment fragment;

	ClearClickListener(final SearchPoiFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(final View view) {
		SearchPoiFragment.clearSearch(fragment);
	}
}
