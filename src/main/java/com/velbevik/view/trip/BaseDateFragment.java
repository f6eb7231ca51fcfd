package com.velbevik.view.trip;

/** Back on the UI thread once the itinerary is built. */
final class BaseDateFragment implements Runnable {
	private final TripGeniusActivity activity;

	BaseDateFragment(TripGeniusActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		TripGeniusActivity.onItineraryGenerated(activity);
	}
}
