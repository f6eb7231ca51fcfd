/*
 * Forwards a tap on a POI result row to SearchPoiFragment.openPoi with the owning fragment, the
 * tapped row view and its position; the row id is ignored.
 */
package com.velbevik.view.fragment.search;

import android.view.View;
import android.widget.AdapterView;

/** A POI search result: that POI opens. */
final class PoiItemClickListener implements AdapterView.OnItemClickListener {

	private final SearchPoiFragment fragment;

	PoiItemClickListener(final SearchPoiFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		SearchPoiFragment.openPoi(fragment, view, position);
	}
}
