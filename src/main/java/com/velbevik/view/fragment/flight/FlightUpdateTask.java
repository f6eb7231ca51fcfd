/*
 * Runs the Add action of FlightResultDialog for a flight taken from search results, as the task
 * behind its WaitingButton. validate requires a connection, onStart disables the four input
 * fields, and doInBackground creates the transport from the flight JSON plus the typed text, then
 * syncs voyages. onResult re-enables the fields, notifies a listener and closes the dialog on
 * success, or shows an info dialog on failure.
 */
package com.velbevik.view.fragment.flight;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.api.TransportApi;
import com.velbevik.core.VoyageImporter;
import com.velbevik.core.api.ApiResponse;
import com.velbevik.dao.TripDao;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.SettingsManager;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.police.WaitingButton;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the dialog and its input views so the request uses the text present when it runs, not when
 * the task was built.
 */
final class FlightUpdateTask implements WaitingButton.WaitingTask<ApiResponse<String>> {

	final FlightResultDialog owner;

	final EditTextMtrip reservationField;
	final EditTextMtrip seatField;
	final EditTextMtrip classField;
	final EditTextMtrip commentsField;
	final JSONObject flightJson;

	FlightUpdateTask(FlightResultDialog owner, EditTextMtrip etBookingRef, EditTextMtrip etSeatRef, EditTextMtrip etClassRef, EditTextMtrip etComment, JSONObject flightJson) {
		this.owner = owner;
		reservationField = etBookingRef;
		seatField = etSeatRef;
		classField = etClassRef;
		commentsField = etComment;
		this.flightJson = flightJson;
	}

	@Override
	public ApiResponse<String> doInBackground() {
		return performRequest();
	}

	@Override
	public void onStart() {
		reservationField.setEnabled(false);
		seatField.setEnabled(false);
		classField.setEnabled(false);
		commentsField.setEnabled(false);
	}

	@Override
	public boolean validate() {
		// Casts the host to BaseMtripActivity, so the dialog must be shown from one; a false
		// result stops the task before onStart.
		return ((BaseMtripActivity) owner.getActivity()).ensureConnected(R.string.You_are_not_connected_to_the_Internet);
	}

	@Override
	public boolean onResult(ApiResponse<String> response) {
		// Never set to true, so onResult always returns false; the same value is passed as the
		// flag to reportException.
		boolean flight = false;
		// Returning before the try means the finally block does not run, leaving the fields
		// disabled on an activity that is closing anyway.
		if (owner.isActivityFinishing()) return flight;
		try {
			if (response != null && response.isSuccessful()) {
				// The parent fragment takes priority, and only one listener is notified.
				if (owner.getParentFragment() instanceof FlightPickerDialog.OnFlightUpdateListener) {
					((FlightPickerDialog.OnFlightUpdateListener) owner.getParentFragment()).onFlightUpdated();
				} else if (owner.getActivity() instanceof FlightPickerDialog.OnFlightUpdateListener) {
					((FlightPickerDialog.OnFlightUpdateListener) owner.getActivity()).onFlightUpdated();
				}
				owner.dismiss();
			} else if (response != null) {
				Navigator.showCancelInfoDialog((BaseMtripActivity) owner.getActivity(), owner.getString(R.string.Cannot_find_flight));
			} else {
				Navigator.showCancelInfoDialog((BaseMtripActivity) owner.getActivity(), owner.getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "developer@mailhost.example"));
			}
		} catch (Exception e) {
			Navigator.showCancelInfoDialog((BaseMtripActivity) owner.getActivity(), owner.getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "developer@mailhost.example"));
			AndroidUtils.reportException(e, flight);
		} finally {
			if (reservationField != null) reservationField.setEnabled(true);
			if (seatField != null) seatField.setEnabled(true);
			if (classField != null) classField.setEnabled(true);
			if (commentsField != null) commentsField.setEnabled(true);
		}
		return flight;
	}

	private ApiResponse<String> performRequest() {
		try {
			String classRef = classField.getText().toString();
			String seatRef = seatField.getText().toString();

			JSONArray travelers_details = new JSONArray();
			// travelers_details always holds exactly one object: an empty one when class and seat
			// are both blank, else one with both keys. Class "Economy" and a blank seat give
			// {"class":"Economy","seat_number":""}.
			if (AppUtils.isBlank(classRef) && AppUtils.isBlank(seatRef)) {
				JSONObject emptyObject = new JSONObject();
				travelers_details.put(emptyObject);
			} else {
				JSONObject travelerObject = new JSONObject();
				travelerObject.put("class", classRef);
				travelerObject.put("seat_number", seatRef);
				travelers_details.put(travelerObject);
			}

			TripDao.getInstance(owner.getContext());
			SettingsManager.isDevBuild();
			ApiResponse<String> result = TransportApi.createTransport(owner.getContext(), VoyageImporter.buildFlightJson(flightJson, commentsField.getText().toString(), reservationField.getText().toString(), travelers_details));
			// The voyage sync with id -1 runs on the background thread after the create call,
			// whatever its response. An exception from either call yields null.
			VoyageImporter.syncVoyage(-1, (BaseMtripActivity) owner.getActivity());
			return result;

		} catch (Exception e) {
			AndroidUtils.reportException(e, true);
		}
		return null;
	}

}
