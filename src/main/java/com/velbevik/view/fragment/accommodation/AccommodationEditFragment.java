package com.velbevik.view.fragment.accommodation;

/**
 * Results of the accommodation form hosted by ChildFragmentLauncher.
 */
public final class AccommodationEditFragment {

	private AccommodationEditFragment() {
	}

	public interface Listener {

		void onAccommodationCreated();

		void onAccommodationUpdated(int resultCode);
	}
}
