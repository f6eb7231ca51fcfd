// Stand-in for the legacy Google Places API (play-services-places, not served): the places of a lookup.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.List;

public class PlaceBuffer implements Result {
	private final Status status;
	private List<Place> places;

	public PlaceBuffer(Status status, List<Place> places) {
		this.status = status;
		this.places = places;
	}

	@Override
	public Status getStatus() { return status; }

	public int getCount() { return places.size(); }

	public Place get(int index) { return places.get(index); }

	public void release() { places = java.util.Collections.emptyList(); }
}
