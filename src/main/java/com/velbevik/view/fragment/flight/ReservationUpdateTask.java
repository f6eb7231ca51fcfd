/*
 * Saves the user's edits to an already stored transport, as the WaitingButton task used by
 * FlightResultDialog in edit mode. It reads the booking reference, seat, class and comments views
 * when it runs and sends them with TransportApi.updateTransport. The voyage and transport ids come
 * from the flight JSON, and the same voyage is synced afterwards. onResult re-enables the fields;
 * on success it notifies listeners and closes the dialog, and otherwise it shows an info dialog.
 */
package com.velbevik.view.fragment.flight;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.api.TransportApi;
import com.velbevik.core.VoyageImporter;
import com.velbevik.core.api.ApiResponse;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.police.WaitingButton;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shares its shape with FlightUpdateTask but updates an existing transport instead of creating
 * one.
 */
final class ReservationUpdateTask implements WaitingButton.WaitingTask<ApiResponse<String>> {

	final FlightResultDialog owner;

	final EditTextMtrip reservationField;
	final EditTextMtrip seatField;
	final EditTextMtrip classField;
	final EditTextMtrip commentsField;
	final JSONObject flightJson;

	ReservationUpdateTask(FlightResultDialog owner, EditTextMtrip etBookingRef, EditTextMtrip etSeatRef, EditTextMtrip etClassRef, EditTextMtrip etComment, JSONObject flightJson) {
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
		// Disables editing while the request is in flight; onResult re-enables the fields in its
		// finally block.
		reservationField.setEnabled(false);
		seatField.setEnabled(false);
		classField.setEnabled(false);
		commentsField.setEnabled(false);
	}

	@Override
	public boolean validate() {
		// Assumes the host is a BaseMtripActivity. When offline, that call shows a message and
		// returns false, which stops the task.
		return ((BaseMtripActivity) owner.getActivity()).ensureConnected(R.string.You_are_not_connected_to_the_Internet);
	}

	/**
	 * Runs on the background path. Returns null after reporting any exception, which onResult
	 * treats as a connection failure.
	 */
	private ApiResponse<String> performRequest() {
		try {
			String classRef = classField.getText().toString();
			String seatRef = seatField.getText().toString();

			JSONArray travelers_details = new JSONArray();
			// The array always holds one traveler object: empty when class and seat are both
			// blank, otherwise carrying both keys even if one is empty.
			if (AppUtils.isBlank(classRef) && AppUtils.isBlank(seatRef)) {
				JSONObject emptyObject = new JSONObject();
				travelers_details.put(emptyObject);
			} else {
				JSONObject travelerObject = new JSONObject();
				travelerObject.put("class", classRef);
				travelerObject.put("seat_number", seatRef);
				travelers_details.put(travelerObject);
			}
			String commentFlight = commentsField.getText().toString();
			JSONObject transport = new JSONObject();
			// Blank comments or booking reference are left out of the body entirely, while
			// travelers_details is always sent.
			if (!AppUtils.isBlank(commentFlight)) transport.put("comments", commentFlight);
			if (!AppUtils.isBlank(reservationField.getText().toString())) transport.put("reservation_reference", reservationField.getText().toString());
			transport.put("travelers_details", travelers_details);

			// optInt yields 0 for a missing voyage_id or id, so both ids come from the saved
			// transport JSON handed to the dialog.
			ApiResponse<String> result = TransportApi.updateTransport(owner.getContext(), transport, flightJson.optInt("voyage_id"), flightJson.optInt("id"));
			// The sync runs for the same voyage after the update, whatever its response; an
			// exception from either call returns null.
			VoyageImporter.syncVoyage(flightJson.optInt("voyage_id"), (BaseMtripActivity) owner.getActivity());
			return result;

		} catch (Exception e) {
			AndroidUtils.reportException(e, true);
		}
		return null;
	}

	@Override
	public boolean onResult(ApiResponse<String> response) {
		boolean flight = false;
		// Returning before the try skips the finally block, so the fields stay disabled while the
		// activity finishes.
		if (owner.isActivityFinishing()) return flight;
		try {
			if (response != null && response.isSuccessful()) {
				// onFlightSaved goes to the activity only. The update listener is then sought on
				// the parent fragment first, so an activity implementing both interfaces can
				// receive both calls.
				if (owner.getActivity() instanceof FlightDialogs.OnFlightActionListener) {
					((FlightDialogs.OnFlightActionListener) owner.getActivity()).onFlightSaved();
				}
				if (owner.getParentFragment() instanceof FlightPickerDialog.OnFlightUpdateListener) {
					((FlightPickerDialog.OnFlightUpdateListener) owner.getParentFragment()).onFlightUpdated();
				} else if (owner.getActivity() instanceof FlightPickerDialog.OnFlightUpdateListener) {
					((FlightPickerDialog.OnFlightUpdateListener) owner.getActivity()).onFlightUpdated();
				}
				owner.dismiss();
			} else if (response != null) {
				// A received but unsuccessful response gets the not-found message, while null gets
				// the connection message.
				Navigator.showCancelInfoDialog((BaseMtripActivity) owner.getActivity(), owner.getString(R.string.Cannot_find_flight));
			} else {
				Navigator.showCancelInfoDialog((BaseMtripActivity) owner.getActivity(), owner.getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "developer@mailhost.example"));
			}
		} catch (Exception e) {
			Navigator.showCancelInfoDialog((BaseMtripActivity) owner.getActivity(), owner.getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "developer@mailhost.example"));
			// flight is still false here, so it is passed as false and then returned. onResult
			// never returns true.
			AndroidUtils.reportException(e, flight);
		} finally {
			if (reservationField != null) reservationField.setEnabled(true);
			if (seatField != null) seatField.setEnabled(true);
			if (classField != null) classField.setEnabled(true);
			if (commentsField != null) commentsField.setEnabled(true);
		}
		return flight;
	}
}
