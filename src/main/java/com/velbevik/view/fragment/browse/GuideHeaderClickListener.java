package com.velbevik.view.fragment.browse;

import android.view.View;

/** The guide list's top button: done, by the list's action. */
final class GuideHeaderClickListener implements View.OnClickListener {

	private final GuideBrowserListFragment fragment;

	GuideHeaderClickListener(final GuideBrowserListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(final View view) {
		GuideBrowserListFragment.refreshFavorites(fragment);
	}
}
