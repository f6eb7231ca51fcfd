package com.velbevik.view.fragment;

/**
 * The dialog or screen that holds the trip creation form and its validation button.
 */
public interface CreateTravelHost {
    void setBusy(boolean isBusy);

    /** Restores the validation button and attaches a fresh save task. */
    void resetButton();

    void closeDialog();
}
