/*
 * Parses a JSON text passed in the arguments into one title per flight and shows them in a plain
 * list. onCreateView keeps the parsed flights array, and onItemClick hands the flight at the
 * clicked position back as JSON text. The array and the titles share one order, so a position
 * indexes both.
 */
package com.velbevik.view.fragment.flight;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velbevik.tools.AndroidUtils;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the flights of a schedule answer ("scheduledFlights") and hands the picked one to the
 * parent fragment.
 */
public class FlightPickerDialog extends BaseDialogFragment implements AdapterView.OnItemClickListener {

	/**
	 * Set in onCreateView and read by onItemClick at the clicked position.
	 */
	private JSONArray flights;

	public static FlightPickerDialog newInstance(String json) {
		FlightPickerDialog dialog = new FlightPickerDialog();
		Bundle args = new Bundle();
		args.putString("mess", json);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		List<String> titles = new ArrayList<>();
		try {
			// If the text is not valid JSON, or has no "scheduledFlights" array, this line or the
			// length call throws; the catch reports it and the list shows whatever titles were
			// built, possibly none.
			flights = new JSONObject(getArguments().getString("mess")).optJSONArray("scheduledFlights");
			for (int i = 0; i < flights.length(); i++) {
				JSONObject f = flights.optJSONObject(i);
				JSONObject dep = f.optJSONObject("departureAirport");
				JSONObject arr = f.optJSONObject("arrivalAirport");
				// With carrier "XY", number "123", airports "AAA" and "BBB" and time T, the title
				// reads "XY123  AAA - BBB  T"; a missing airport object leaves its code empty.
				titles.add(f.optString("carrierFsCode") + f.optString("flightNumber") + "  "
						+ (dep == null ? "" : dep.optString("iata")) + " - " + (arr == null ? "" : arr.optString("iata"))
						+ "  " + f.optString("departureTime"));
			}
		} catch (Exception e) {
			AndroidUtils.reportException(e, false);
		}
		ListView list = new ListView(getActivity());
		list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
		return list;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The parent fragment is tried first, then the activity; the picked flight object is
		// passed on as JSON text.
		Fragment target = getParentFragment();
		if (target instanceof OnFlightUpdateListener) {
			((OnFlightUpdateListener) target).onScheduleSelected(flights.optJSONObject(position).toString());
		} else if (getActivity() instanceof OnFlightUpdateListener) {
			((OnFlightUpdateListener) getActivity()).onScheduleSelected(flights.optJSONObject(position).toString());
		}
		dismiss();
	}

	/**
	 * Hears the flight steps: a schedule picked, the next step, a flight created or updated (which
	 * moves to the next step unless the host says otherwise).
	 */
	public interface OnFlightUpdateListener {

		default void onScheduleSelected(String json) {
		}

		default void onNextStep() {
		}

		default void onFlightUpdated() {
			onNextStep();
		}
	}
}
