/*
 * Calls hideProgress on the activity given at construction, on whichever thread the caller runs
 * it.
 */
package com.velbevik.view.trip;

/** Closes the reorder progress dialog. */
final class HideProgressRunnable implements Runnable {
	private final TripActivitySwitchActivity activity;

	HideProgressRunnable(TripActivitySwitchActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.hideProgress();
	}
}
