package com.velbevik.view.fragment.flight;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.accommodation.FormHostDialog;

/**
 * Opens the flight search as a dialog; once the found flight is added, the activity hears it.
 */
public class FlightDialogs extends FormHostDialog {

	public static void show(FragmentManager fm) {
		removeExistingDialog(fm, FlightDialogs.class.toString());
		new FlightDialogs().show(fm, FlightDialogs.class.toString());
	}

	@Override
	protected Fragment createForm() {
		return new FlightSearchFragment();
	}

	@Override
	protected WaitingButton.WaitingTask createTask(Fragment form) {
		return null;
	}

	/** The search hides once the found flight is added. */
	@Override
	public void onFormHidden() {
		if (getActivity() instanceof Listener) {
			((Listener) getActivity()).onFlightCreated();
		}
		dismissAllowingStateLoss();
	}

	/** Activity that hears flights added or changed. */
	public interface Listener {

		void onFlightCreated();

		void onFlightUpdated();
	}

	/** Screen or dialog around a flight: the steps of its search, save and removal. */
	public interface OnFlightActionListener {

		default boolean canEditFlight() {
			return false;
		}

		default void onFlightCodeSelected(String code) {
		}

		default void onFlightSaved() {
		}

		default void onFlightDeleted() {
		}

		default void onStepCompleted() {
		}
	}
}
