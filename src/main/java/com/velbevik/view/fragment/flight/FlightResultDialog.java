/*
 * Shows one flight, passed as a JSON string in the fragment arguments, in a full-screen dialog
 * where the user enters a booking reference, seat, class and comments before confirming. In edit
 * mode it reads the flat keys of a saved transport (departure_city, departure, airline_code) and
 * puts a ReservationUpdateTask on the confirm button. Otherwise it reads the nested keys of a
 * search result (departureAirport, carrier, departureTime) and uses a FlightUpdateTask. Both tasks
 * get the same four input views and the parsed JSONObject, and read the typed text only when they
 * run.
 */
package com.velbevik.view.fragment.flight;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.core.AppPaths;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class FlightResultDialog extends BaseDialogFragment {

	/**
	 * The class name string is the tag for both the removal call and show, so both refer to the
	 * same dialog instance. The keys "mess" and "from_edit" must match the ones onCreateView reads
	 * back.
	 */
	public static void showFlightResult(FragmentManager fm, String flightJson, boolean isEdit) {
		removeExistingDialog(fm, FlightResultDialog.class.toString());

		FlightResultDialog fragment = new FlightResultDialog();
		// The full-screen style is set before show so that it applies when the dialog is created.
		fragment.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
		Bundle b = new Bundle();
		b.putString("mess", flightJson);
		b.putBoolean("from_edit", isEdit);
		fragment.setArguments(b);
		fragment.show(fm, FlightResultDialog.class.toString());
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Stays null if parsing the JSON argument throws before inflation, and that null is then
		// returned after the dialog is dismissed.
		View root = null;
		try {
			// Relies on the arguments bundle set by showFlightResult; the flight JSON is parsed
			// once here and shared by the display code and the confirm task.
			JSONObject flight = new JSONObject(getArguments().getString("mess"));
			root = inflater.inflate(R.layout.search_flight_result_dialog, container);
			final boolean fromEdit = getArguments().getBoolean("from_edit");
			boolean hasCities = false;
			String departCity = "";
			String arrivalCity = "";
			// Edit mode reads top-level keys; the other branch reads nested airport and carrier
			// objects. The button label is set to Save here and to Add in the other branch.
			if (fromEdit) {
				((TextView) root.findViewById(R.id.validateBtn)).setText(R.string.Save);
				// Any exception in this block is reported and skips the remaining steps, so fields
				// set before the failure keep their values and later ones keep their layout
				// defaults. The back button below is still wired.
				try {
					getContext();

					EditTextMtrip etBookingRef = ((EditTextMtrip) root.findViewById(R.id.reservationETM));
					EditTextMtrip etSeatRef = ((EditTextMtrip) root.findViewById(R.id.seatRefTV));
					EditTextMtrip etClassRef = ((EditTextMtrip) root.findViewById(R.id.classRefTV));
					EditTextMtrip etComment = ((EditTextMtrip) root.findViewById(R.id.commentsTV));

					WaitingButton validatebtn = ((WaitingButton) root.findViewById(R.id.waitingValidationBtn));
					// The task holds references to the input views rather than their text, so it
					// sends whatever they contain when the button runs it, including the values
					// pre-filled below.
					validatebtn.setWaitingTask(new ReservationUpdateTask(this, etBookingRef, etSeatRef, etClassRef, etComment, flight));

					departCity = flight.optString("departure_city");
					arrivalCity = flight.optString("arrival_city");
					// Each city is shown only when non-blank and the other label is cleared; with
					// departure "Oslo" and a blank arrival, the labels read "Oslo" and "".
					hasCities = !AppUtils.isBlank(departCity) && !AppUtils.isBlank(arrivalCity);

					TextView departCityTV = ((TextView) root.findViewById(R.id.departureTitleTV));
					TextView arrivalCityTV = ((TextView) root.findViewById(R.id.arrivalTitleTV));
					if (hasCities) {
						departCityTV.setText(departCity);
						arrivalCityTV.setText(arrivalCity);
					} else {
						if (!AppUtils.isBlank(departCity)) {
							departCityTV.setText(departCity);
							arrivalCityTV.setText("");
						} else if (!AppUtils.isBlank(arrivalCity)) {
							departCityTV.setText("");
							arrivalCityTV.setText(arrivalCity);
						} else {
							departCityTV.setText("");
							arrivalCityTV.setText("");
						}
					}

					TextView tvCodeDepart = ((TextView) root.findViewById(R.id.codeDepartureTitleTV));
					// Hidden by default and made visible only when the airport object exists and
					// its iata is non-blank, so a blank code leaves no empty gap.
					tvCodeDepart.setVisibility(View.GONE);
					if (flight.has("transport_departure_airport")) {
						String code = flight.optJSONObject("transport_departure_airport").optString("iata");
						boolean hideDepart = AppUtils.isBlank(code);
						if (!hideDepart) {
							tvCodeDepart.setVisibility(hideDepart ? View.GONE : View.VISIBLE);
							tvCodeDepart.setText(code);
						}
					}

					TextView tvCodeArrival = ((TextView) root.findViewById(R.id.codeArrivalTitleTV));
					tvCodeArrival.setVisibility(View.GONE);
					if (flight.has("transport_arrival_airport")) {
						String code = flight.optJSONObject("transport_arrival_airport").optString("iata");
						boolean hideArrival = AppUtils.isBlank(code);
						if (!hideArrival) {
							tvCodeArrival.setVisibility(hideArrival ? View.GONE : View.VISIBLE);
							tvCodeArrival.setText(code);
						}
					}

					// Saved transports use timestamps without milliseconds, parsed in the device
					// time zone. They are shown as a medium date without year followed by a short
					// time, both localized.
					DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					DateFormat mDateFormatVoyage = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					mDateFormatVoyage.setTimeZone(TimeZone.getTimeZone("GMT"));
					DateFormat mDateFormat = AndroidUtils.getMediumDateNoYearFormat(getContext());
					DateFormat mTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

					// A missing key gives an empty string, which parse rejects with an exception,
					// skipping everything after this point in the block.
					Date parsed = dateFormat.parse(flight.optString("departure"));
					((TextView) root.findViewById(R.id.dateDepartureTV)).setText(String.format("%s %s", mDateFormat.format(parsed), mTimeFormat.format(parsed)));

					parsed = dateFormat.parse(flight.optString("arrival"));
					((TextView) root.findViewById(R.id.dateArrivalTV)).setText(String.format("%s %s", mDateFormat.format(parsed), mTimeFormat.format(parsed)));

					String url = "https://cdn.travelapp.example/assets/images/manage/airline-logos-small/" + flight.optString("airline_code") + ".png";
					if (!AppUtils.isBlank(url)) {
						// The cache name is the last path segment without its extension,
						// lower-cased and prefixed. For airline code "XY" it is
						// "picture_company_logo_img_xy.png", stored in the graphics directory.
						ImageLoader.load("picture_company_logo_img_" + url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf(".")).toLowerCase() + ".png",
								url, (ImageView) root.findViewById(R.id.hearderTransportLogoIV), AppPaths.getInstance(getContext()).getGraphicsDir());
					} else {
						root.findViewById(R.id.hearderTransportLogoIV).setVisibility(View.GONE);
					}

					String company = flight.optString("airline_company");
					boolean hasCompany = !AppUtils.isBlank(company);
					String flightNumber = flight.optString("flight_number");
					String airCode = flight.optString("airline_code");
					// The flight number is shown with the airline code in front when both exist;
					// code "XY" and number "123" give "XY 123".
					if (!AppUtils.isBlank(airCode) && !AppUtils.isBlank(flightNumber)) {
						flightNumber = airCode + " " + flightNumber;
					}
					boolean hasFNumber = !AppUtils.isBlank(flightNumber);
					// The company/number row shows both values when both exist. When both are
					// blank the whole row is hidden, and otherwise only the view for the missing
					// value is hidden.
					if (hasCompany && hasFNumber) {
						((TextView) root.findViewById(R.id.transporNumberValueTV)).setText(flightNumber);
						((TextView) root.findViewById(R.id.companyValueTV)).setText(company);
					} else if (AppUtils.isBlank(company) && AppUtils.isBlank(flightNumber)) {
						root.findViewById(R.id.compNumberTL).setVisibility(View.GONE);
					} else {
						if (hasCompany) {
							root.findViewById(R.id.transporNumberValueTV).setVisibility(View.GONE);
							((TextView) root.findViewById(R.id.companyValueTV)).setText(company);
						} else if (hasFNumber) {
							root.findViewById(R.id.companyValueTV).setVisibility(View.GONE);
							((TextView) root.findViewById(R.id.transporNumberValueTV)).setText(flightNumber);
						}
					}

					// The booking reference starts from the top-level reservation_reference and is
					// replaced by user_infos.reservation_reference when that is non-blank. Seat
					// and class come only from user_infos.
					if (getArguments().getBoolean("from_edit")) {
						etBookingRef.setText(AppUtils.emptyIfNull(flight.optString("reservation_reference")));
						if (flight.has("user_infos")) {
							JSONObject userInfos = flight.optJSONObject("user_infos");
							String reservationRef = userInfos.optString("reservation_reference");
							if (!AppUtils.isBlank(reservationRef)) {
								etBookingRef.setText(reservationRef);
							}
							etSeatRef.setText(AppUtils.emptyIfNull(userInfos.optString("seat_number")));
							etClassRef.setText(AppUtils.emptyIfNull(userInfos.optString("transport_class")));
						}
						etComment.setText(AppUtils.emptyIfNull(flight.optString("comments")));
					}
				} catch (Exception e) {
					AndroidUtils.reportException(e, false);
				}

			} else {
				((TextView) root.findViewById(R.id.validateBtn)).setText(R.string.Add);
				// Search results give airports and the carrier as nested objects. An exception
				// here is reported with the fromEdit flag, which is false in this branch.
				try {
					EditTextMtrip etBookingRef = ((EditTextMtrip) root.findViewById(R.id.reservationETM));
					EditTextMtrip etSeatRef = ((EditTextMtrip) root.findViewById(R.id.seatRefTV));
					EditTextMtrip etClassRef = ((EditTextMtrip) root.findViewById(R.id.classRefTV));
					EditTextMtrip etComment = ((EditTextMtrip) root.findViewById(R.id.commentsTV));

					WaitingButton validatebtn = ((WaitingButton) root.findViewById(R.id.waitingValidationBtn));
					validatebtn.setWaitingTask(new FlightUpdateTask(this, etBookingRef, etSeatRef, etClassRef, etComment, flight));

					JSONObject city = flight.optJSONObject("departureAirport");
					departCity = city.optString("city");
					city = flight.optJSONObject("arrivalAirport");
					arrivalCity = city.optString("city");
					hasCities = !AppUtils.isBlank(departCity) && !AppUtils.isBlank(arrivalCity);

					TextView departCityTV = ((TextView) root.findViewById(R.id.departureTitleTV));
					TextView arrivalCityTV = ((TextView) root.findViewById(R.id.arrivalTitleTV));
					if (hasCities) {
						departCityTV.setText(departCity);
						arrivalCityTV.setText(arrivalCity);
					} else {
						if (!AppUtils.isBlank(departCity)) {
							departCityTV.setText(departCity);
							arrivalCityTV.setText("");
						} else if (!AppUtils.isBlank(arrivalCity)) {
							departCityTV.setText("");
							arrivalCityTV.setText(arrivalCity);
						} else {
							departCityTV.setText("");
							arrivalCityTV.setText("");
						}
					}

					TextView tvCodeDepart = ((TextView) root.findViewById(R.id.codeDepartureTitleTV));
					tvCodeDepart.setVisibility(View.GONE);
					city = flight.optJSONObject("departureAirport");
					String code = city.optString("iata");
					boolean hideDepart = AppUtils.isBlank(code);
					if (!hideDepart) {
						tvCodeDepart.setVisibility(hideDepart ? View.GONE : View.VISIBLE);
						tvCodeDepart.setText(code);
					}

					TextView tvCodeArrival = ((TextView) root.findViewById(R.id.codeArrivalTitleTV));
					tvCodeArrival.setVisibility(View.GONE);
					city = flight.optJSONObject("arrivalAirport");
					String code2 = city.optString("iata");
					boolean hideArrival = AppUtils.isBlank(code2);
					if (!hideArrival) {
						tvCodeArrival.setVisibility(hideArrival ? View.GONE : View.VISIBLE);
						tvCodeArrival.setText(code2);
					}

					// Search-result times carry milliseconds, unlike the edit-mode format. The GMT
					// formatter without milliseconds is used only for the optional "departure" key
					// further down.
					DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
					DateFormat mDateFormatVoyage = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					mDateFormatVoyage.setTimeZone(TimeZone.getTimeZone("GMT"));
					DateFormat mDateFormat = AndroidUtils.getMediumDateNoYearFormat(getContext());
					DateFormat mTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

					// Each timestamp is parsed twice, once for the date part and once for the time
					// part of the label.
					String dateDepart = flight.optString("departureTime");
					((TextView) root.findViewById(R.id.dateDepartureTV)).setText(String.format("%s %s", mDateFormat.format(dateFormat.parse(dateDepart)), mTimeFormat.format(dateFormat.parse(dateDepart))));

					String arrivalTime = flight.optString("arrivalTime");
					((TextView) root.findViewById(R.id.dateArrivalTV)).setText(String.format("%s %s", mDateFormat.format(dateFormat.parse(arrivalTime)), mTimeFormat.format(dateFormat.parse(arrivalTime))));

					// The carrier object supplies the logo code, the company name and the prefix
					// for the flight number.
					JSONObject transport = flight.optJSONObject("carrier");
					String iataCode = transport.optString("iata");
					String fileName = iataCode + ".png";
					String url = "https://cdn.travelapp.example/assets/images/manage/airline-logos-small/" + fileName;
					if (!AppUtils.isBlank(url)) {
						// The file name is not lower-cased here, so carrier iata "XY" is cached as
						// "picture_company_logo_img_XY.png".
						ImageLoader.load("picture_company_logo_img_" + fileName, url, (ImageView) root.findViewById(R.id.hearderTransportLogoIV), AppPaths.getInstance(getContext()).getGraphicsDir());
					} else {
						root.findViewById(R.id.hearderTransportLogoIV).setVisibility(View.GONE);
					}

					String company = transport.optString("name");
					boolean hasCompany = !AppUtils.isBlank(company);
					String flightNumber = flight.optString("flightNumber");
					String airCode = transport.optString("iata");
					if (!AppUtils.isBlank(airCode) && !AppUtils.isBlank(flightNumber)) {
						flightNumber = airCode + " " + flightNumber;
					}
					boolean hasFNumber = !AppUtils.isBlank(flightNumber);
					if (hasCompany && hasFNumber) {
						((TextView) root.findViewById(R.id.transporNumberValueTV)).setText(flightNumber);
						((TextView) root.findViewById(R.id.companyValueTV)).setText(company);
					} else if (AppUtils.isBlank(company) && AppUtils.isBlank(flightNumber)) {
						root.findViewById(R.id.compNumberTL).setVisibility(View.GONE);
					} else {
						if (hasCompany) {
							root.findViewById(R.id.transporNumberValueTV).setVisibility(View.GONE);
							((TextView) root.findViewById(R.id.companyValueTV)).setText(company);
						} else if (hasFNumber) {
							root.findViewById(R.id.companyValueTV).setVisibility(View.GONE);
							((TextView) root.findViewById(R.id.transporNumberValueTV)).setText(flightNumber);
						}
					}

					// When present, "departure" is parsed as GMT without milliseconds and replaces
					// the departure label with the date alone, dropping the time set above. Its
					// own try keeps a bad value from undoing the earlier fields.
					String departSt = flight.optString("departure");
					if (!AppUtils.isBlank(departSt)) {
						try {
							long time = mDateFormatVoyage.parse(departSt).getTime();
							// Only a parsed instant later than one millisecond after the epoch
							// replaces the label.
							if (time > 1) {
								((TextView) root.findViewById(R.id.dateDepartureTV)).setText(mDateFormat.format(time));
							}
						} catch (Exception e) {
							AndroidUtils.reportException(e, fromEdit);
						}
					}

				} catch (Exception e) {
					AndroidUtils.reportException(e, fromEdit);
				}

			}

			// Wired outside both inner try blocks, so the dialog can still be closed after a
			// partial fill.
			root.findViewById(R.id.backBtn).setOnClickListener(new DialogDismissListener(this));
		} catch (Exception e) {
			// Reached when parsing the argument, inflating or wiring the back button fails; the
			// dialog is then closed instead of shown half-built.
			AndroidUtils.reportException(e, false);
			dismiss();
		}
		return root;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Logs the screen view once the host activity exists, separately from building the view.
		AnalyticsLogger.logActivityView("Search flight result");
	}

}
