package com.velbevik.view.fragment.guide;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.map.display.OsmMapFragment;

/** Opens the airport's map dialog with the flight's gate, terminal and previous flight. */
public final class DetailDialogLauncher {

	public static void show(FragmentManager fm, String iata, String flightState, String estimatedGate, String date,
			String gate, String terminal, boolean arrival, int previousFlightId) {
		BaseDialogFragment.removeExistingDialog(fm, OsmMapFragment.class.toString());
		OsmMapFragment dialog = new OsmMapFragment();
		Bundle args = new Bundle();
		args.putString("iata", iata);
		args.putString("flight_state", flightState);
		args.putString("estimated_departureGate", estimatedGate);
		args.putString("date", date);
		args.putString("gate", gate);
		args.putString("terminal", terminal);
		args.putBoolean("is_arrival", arrival);
		args.putInt("previous_flight_id", previousFlightId);
		dialog.setArguments(args);
		dialog.show(fm, OsmMapFragment.class.toString());
	}
}
