package com.velbevik.view.binders;

/**
 * A review section of a place's page: shows a review state and clears it.
 */
public interface ReviewBinder {
    void bindState(Object state);

    void clearViews();
}
