/*
 * Shows the activity dialog for the row's place in the trip fragment's child fragment manager,
 * taking the fragment from the adapter and the place id from the view holder.
 */
package com.velbevik.view.fragment.trip;

import android.view.View;

import com.velbevik.model.PointOfInterest;
import com.velbevik.view.fragment.poi.ActivityDialogFragment;
import com.velbevik.view.fragment.poidetail.PoiDetailFragment3;

/** A place row of a trip activity: that place's detail (mode 61000). */
final class TravelRowClickListener implements View.OnClickListener {
	private final TripTravelFragment.TravelRowAdapter adapter;
	private final PoiDetailFragment3.ViewHolder holder;

	TravelRowClickListener(TripTravelFragment.TravelRowAdapter adapter, PoiDetailFragment3.ViewHolder holder) {
		this.adapter = adapter;
		this.holder = holder;
	}

	@Override
	public final void onClick(View view) {
		TripTravelFragment fragment = adapter.fragment();
		// The place's subject id is looked up in the fragment's database on the UI thread during
		// the click, and holder.poiId is read at click time.
		ActivityDialogFragment.show(fragment.getChildFragmentManager(), 61000, holder.poiId,
				PointOfInterest.getPoiSubjectId(holder.poiId, fragment.getDatabase()), false, 0);
	}
}
