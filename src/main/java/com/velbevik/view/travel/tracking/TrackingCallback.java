package com.velbevik.view.travel.tracking;

/**
 * A screen that hosts the tracking check: it gives the voyage and shows the loading state.
 */
public interface TrackingCallback extends LocationTrackingTask.TrackingHost {

	void onLoadingShown(boolean shown);

	@Override
	default void onLoadingChanged(boolean loading) {
		onLoadingShown(loading);
	}
}
