package com.velbevik.view.travel.tracking;

/**
 * The tracking prompt; its host hears when it is dismissed.
 */
public final class TrackingDialog {

	public interface Listener {
		void onDismissed();
	}
}
