package com.velbevik.view.fragment.accommodation;

/**
 * Parent (fragment or activity) of a detail page or an accommodation form: it hears the steps it
 * cares for. setResult is Activity.setResult for activities.
 */
public interface ParentCallbacks {

	default void onBackRequested() {
	}

	default void onCloseRequested() {
	}

	default void onDataLoaded() {
	}

	default void onPoiListEmpty() {
	}

	default void onPostBack() {
	}

	default void onAccommodationSaved() {
	}

	default void onAccommodationDeleted() {
	}

	default void setResult(int resultCode) {
	}
}
