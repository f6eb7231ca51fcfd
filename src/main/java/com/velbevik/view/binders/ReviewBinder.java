package com.velbevik.view.binders;

/** A review block of a POI page: bound from its loaded state, then released with the page. */
public interface ReviewBinder {

	void bindState(Object state);

	void clearViews();
}
