package com.velbevik.view.fragment.flight;

/**
 * Host of a flight, transport or accommodation form (the parent fragment, else the activity): it
 * hears the form's steps and validity. Each host takes the steps it needs.
 */
public interface FlightFormListener {

	default void onFormCreated() {
	}

	default void onFormLoaded() {
	}

	default void onFormShown() {
	}

	default void onFormHidden() {
	}

	default void onFormSaved() {
	}

	default void onFormFinished() {
	}

	default void onValidityChanged(boolean valid) {
	}

	default void setFormValid(boolean valid) {
		onValidityChanged(valid);
	}

	default void onSearchStateChanged(boolean searchable) {
	}
}
