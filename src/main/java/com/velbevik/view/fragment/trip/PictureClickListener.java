/*
 * Opens the album activity through Navigator with the adapter's context and the holder's position
 * and POI id.
 */
package com.velbevik.view.fragment.trip;

import android.view.View;

import com.velbevik.Navigator;
import com.velbevik.view.trip.GuideTripActivityAlbumActivity;

/** A picture of a trip activity: the place's album, full screen at that picture. */
final class PictureClickListener implements View.OnClickListener {
	private final TripTravelFragment.PictureTravelAdapter adapter;
	private final TripTravelFragment.PictureViewHolder holder;

	PictureClickListener(TripTravelFragment.PictureTravelAdapter adapter, TripTravelFragment.PictureViewHolder holder) {
		this.adapter = adapter;
		this.holder = holder;
	}

	@Override
	public final void onClick(View view) {
		// The holder's fields are read at click time, not at construction, so whatever values the
		// holder carries when clicked are used.
		Navigator.openAlbumFullScreen(adapter.getContext(), holder.position, holder.poiId, GuideTripActivityAlbumActivity.class);
	}
}
