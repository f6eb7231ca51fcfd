package com.velbevik.view.fragment.search;

import android.view.View;

/** The search's second toggle: the street search page. */
final class SecondToggleListener implements View.OnClickListener {

	private final SearchFragment fragment;

	SecondToggleListener(final SearchFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(final View view) {
		SearchFragment.selectStreetSearch(fragment);
	}
}
