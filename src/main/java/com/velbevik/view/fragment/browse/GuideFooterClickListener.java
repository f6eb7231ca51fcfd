package com.velbevik.view.fragment.browse;

import android.view.View;

/** The guide list's bottom button: the list on the map. */
final class GuideFooterClickListener implements View.OnClickListener {

	private final GuideBrowserListFragment fragment;

	GuideFooterClickListener(final GuideBrowserListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(final View view) {
		GuideBrowserListFragment.showBrowserMap(fragment);
	}
}
