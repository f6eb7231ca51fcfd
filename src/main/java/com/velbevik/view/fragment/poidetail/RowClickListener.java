/*
 * Builds the dialog from the holder fixed at construction, not from the tapped view. It looks up
 * that POI's subject in the fragment's database and passes map mode off and position 0. The dialog
 * goes into the owning fragment's child manager.
 */
package com.velbevik.view.fragment.poidetail;

import android.view.View;

import com.velbevik.model.PointOfInterest;
import com.velbevik.view.fragment.poi.ActivityDialogFragment;

/** A related POI row: that POI's detail (mode 61000). */
final class RowClickListener implements View.OnClickListener {

	private final PoiDetailFragment3.TravelRowAdapter adapter;
	private final PoiDetailFragment3.ViewHolder holder;

	RowClickListener(final PoiDetailFragment3.TravelRowAdapter adapter, final PoiDetailFragment3.ViewHolder holder) {
		this.adapter = adapter;
		this.holder = holder;
	}

	@Override
	public final void onClick(final View view) {
		final PoiDetailFragment3 fragment = adapter.fragment();
		ActivityDialogFragment.show(fragment.getChildFragmentManager(), 61000, holder.poiId,
				PointOfInterest.getPoiSubjectId(holder.poiId, fragment.getDatabase()), false, 0);
	}
}
