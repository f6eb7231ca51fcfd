package com.velbevik.view.trip;

/** Builds the itinerary off the UI thread. */
final class ItineraryGenerationRunnable implements Runnable {
	private final TripGeniusActivity activity;

	ItineraryGenerationRunnable(TripGeniusActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		TripGeniusActivity.generateItinerary(activity);
	}
}
