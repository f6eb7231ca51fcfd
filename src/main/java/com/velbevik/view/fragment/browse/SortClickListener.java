package com.velbevik.view.fragment.browse;

import android.view.View;

/** The accommodation list's top button: the choice is confirmed. */
final class SortClickListener implements View.OnClickListener {

	private final NearAccomodationBrowserListFragment fragment;

	SortClickListener(final NearAccomodationBrowserListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(final View view) {
		NearAccomodationBrowserListFragment.confirmSelection(fragment);
	}
}
