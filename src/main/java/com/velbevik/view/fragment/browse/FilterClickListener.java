package com.velbevik.view.fragment.browse;

import android.view.View;

/** The accommodation list's bottom button: the list on the map. */
final class FilterClickListener implements View.OnClickListener {

	private final NearAccomodationBrowserListFragment fragment;

	FilterClickListener(final NearAccomodationBrowserListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(final View view) {
		NearAccomodationBrowserListFragment.openNearbyMap(fragment);
	}
}
