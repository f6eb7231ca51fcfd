/*
 * Renders one transport record, passed as a JSON string in the fragment arguments, into a
 * full-screen detail dialog and wires its actions. onViewCreated fills the header, cities,
 * company, departure, arrival and extra-info sections, hiding each row whose fields are blank. It
 * then starts two background tasks: one loads tag names and finishes the additional-info section,
 * the other checks ride availability. When the current user created the record, edit and delete
 * are offered, and delete reports back to a TransportFormListener. The departure location and
 * airport kept in fields are read later by DirectionsClickListener and onLocationResult, and both
 * are cleared in onDestroy.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.api.TransportApi;
import com.velbevik.core.AppPaths;
import com.velbevik.core.VoyageImporter;
import com.velbevik.dao.TripDao;
import com.velbevik.model.TagTravelLoader;
import com.velbevik.model.VoyageQueries;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.FontCache;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.TripUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.accommodation.TransportFormFragment;
import com.velbevik.view.fragment.weather.TransportWeatherFragment;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONObject;

/**
 * Dialog showing transports details
 */
public class TransportDetailDialog extends BaseTravelFragment {

	/**
	 * Any dialog already shown under the class tag is removed first, and the new one is shown
	 * under that same tag so the next call can find it. The JSON is stored under "mess", the key
	 * onViewCreated reads; from_edit is always false here.
	 */
	public static TransportDetailDialog showDialog(final FragmentManager fm, final String jsonTransport) {
		removeExistingDialog(fm, TransportDetailDialog.class.toString());
		TransportDetailDialog dialog = new TransportDetailDialog();
		dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
		Bundle args = new Bundle();
		args.putString("mess", jsonTransport);
		args.putBoolean("from_edit", false);
		dialog.setArguments(args);
		dialog.show(fm, TransportDetailDialog.class.toString());
		return dialog;
	}

	/**
	 * Departure point built in onViewCreated. It is package-visible so DirectionsClickListener can
	 * read it, and onLocationResult uses it as the route end. It is null after onDestroy.
	 */
	Location location;
	/**
	 * Departure airport text, used by onLocationResult as the route end when location is not
	 * valid.
	 */
	private String departureAirport;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.voyage_transport_car_dialog, container);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Everything runs inside one try block. Any exception, such as a missing "mess" argument
		// or malformed JSON, is reported and stops the filling at that point, so later sections
		// keep their layout defaults.
		try {
			final JSONObject json = new JSONObject(getArguments().getString("mess"));

			// company logo
			// //////////////

			final String transportLogo = json.optString("company_logo_small");
			final Context context = view.getContext();
			if(!AppUtils.isBlank(transportLogo)) {
				// The cache key uses the lowercased file name of the logo URL, so every transport
				// with that logo file shares one key.
				final String picKey = "picture_company_logo_img_" + AppUtils.getFileName(transportLogo).toLowerCase();
				ImageLoader.load(picKey, transportLogo, (ImageView) view.findViewById(R.id.hearderTransportLogoIV),
						AppPaths.getInstance(context).getGraphicsDir());
			} else {
				view.findViewById(R.id.hearderTransportLogoIV).setVisibility(View.GONE);
			}

			final String transportType = json.optString("transport_type");

			((TextView)view.findViewById(R.id.departureTitleHeaderTV)).setText(R.string.Pick_up);
			((TextView)view.findViewById(R.id.arrivalTitleHeaderTV)).setText(R.string.Drop_off);

			// transport icon
			((ImageView) view.findViewById(R.id.travelHeaderIV)).setImageResource(
					TripUtils.getTransportIconRes(transportType));

			final TextView transportFont = (TextView) view.findViewById(R.id.iconTransportMode);
			transportFont.setText(TripUtils.getTransportIconCode(transportType));
			transportFont.setTypeface(FontCache.getMtripFont(context));
			transportFont.setBackgroundColor(AndroidUtils.getColorCompat(context, R.color.darkGreyColor_pressed));

			// departure and arrival cities
			String s;
			final String departureCity = json.optString("departure_city");
			final String arrivalCity = json.optString("arrival_city");
			final boolean hasDepartureCity = !AppUtils.isBlank(departureCity);
			final boolean hasArrivalCity = !AppUtils.isBlank(arrivalCity);

			final TextView departureCityView = (TextView) view.findViewById(R.id.departureTitleTV);
			final TextView arrivalCityView = (TextView) view.findViewById(R.id.arrivalTitleTV);

			// With both cities, both are shown and arrivalInfoLL and the transport glyph are
			// hidden. With exactly one, it is shown, the other is blanked and those views stay.
			// With neither, both are blanked and those views are hidden.
			if(hasDepartureCity && hasArrivalCity) {
				s = departureCity;
				departureCityView.setText(s);
				s = arrivalCity;
				arrivalCityView.setText(s);

				// arrival top info if both departure and arrival cities are valid
				view.findViewById(R.id.arrivalInfoLL).setVisibility(View.GONE);

				transportFont.setVisibility(View.GONE);
			} else {
				if(hasDepartureCity) {
					s = departureCity;
					departureCityView.setText(s);
					s = "";
					arrivalCityView.setText(s);
				} else if(hasArrivalCity) {
					s = "";
					departureCityView.setText(s);
					s = arrivalCity;
					arrivalCityView.setText(s);
				} else {
					s = "";
					arrivalCityView.setText(s);
					departureCityView.setText(s);

					// if both departure and arrival cities are invalid
					view.findViewById(R.id.arrivalInfoLL).setVisibility(View.GONE);
					transportFont.setVisibility(View.GONE);
				}
			}

			final Typeface font = FontCache.getRobotoCondensedBold(context);
			departureCityView.setTypeface(font);
			arrivalCityView.setTypeface(font);

			// transport number and company
			final String company = json.optString("airline_company");
			final boolean hasCompany = !AppUtils.isBlank(company);
			final String transportNumber = json.optString("transport_number");
			final boolean hasTransportNumber = !AppUtils.isBlank(transportNumber);

			final TextView transportNumberView = (TextView) view.findViewById(R.id.transporNumberValueTV);

			// With both values, each fills its view. With only one, the other's view is hidden.
			// With neither, the whole compNumberTL row is hidden.
			if(hasCompany && hasTransportNumber) {
				s = transportNumber;
				transportNumberView.setText(s);
				s = company;
				((TextView) view.findViewById(R.id.companyValueTV)).setText(s);
			} else {
				if(AppUtils.isBlank(company) && AppUtils.isBlank(transportNumber)) {
					// neither company nor transport number
					view.findViewById(R.id.compNumberTL).setVisibility(View.GONE);
				} else if(hasCompany) {
					transportNumberView.setVisibility(View.GONE);
					s = company;
					((TextView) view.findViewById(R.id.companyValueTV)).setText(s);
				} else if(hasTransportNumber) {
					view.findViewById(R.id.companyValueTV).setVisibility(View.GONE);
					s = transportNumber;
					transportNumberView.setText(s);
				}
			}

			// departure informations
			departureAirport = json.optString("departure_airport");
			final boolean hasAirportDeparture = !AppUtils.isBlank(departureAirport);

			final String terminalAddress = json.optString("departure_address");
			final String terminal = json.optString("departure_terminal");
			// The row counts as present when either the terminal or the address is non-blank, but
			// only departure_address is ever written to the view.
			boolean hasTerminalDeparture = !AppUtils.isBlank(terminal)
					|| !AppUtils.isBlank(terminalAddress);

			final String departure = json.optString("departure");
			boolean hasTimeDeparture = !AppUtils.isBlank(departure);

			// Both formats use the default locale: a long date and a short time.
			final DateFormat d = DateFormat.getDateInstance(DateFormat.LONG);
			final DateFormat t = DateFormat.getTimeInstance(DateFormat.SHORT);

			SimpleDateFormat format = null;
			long depMillis = -1;
			long arrMillis = -1;

			try {
				// The pattern has no zone, so the text is read in the device's default time zone,
				// and parse(String) ignores any text after the pattern. A blank departure throws
				// ParseException, which leaves depMillis at -1 and the date views untouched.
				format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				depMillis = format.parse(departure).getTime();
				((TextView) view.findViewById(R.id.dateDepartureTV)).setText(d.format(depMillis));
				final TextView timeDepTV = (TextView) view.findViewById(R.id.timeDepartureTV);
				if(json.optBoolean("departure_has_time")) {
					timeDepTV.setText(t.format(depMillis));
				} else {
					timeDepTV.setText("");
				}
			} catch(final ParseException pe) {
				// not a full date-time
				hasTimeDeparture = false;
			}

			// A parsed time at or before the epoch (0 or less) is treated like a missing time.
			if(hasTimeDeparture && depMillis < 1) {
				// no valid departure timestamp
				hasTimeDeparture = false;
			}

			if(hasAirportDeparture || hasTerminalDeparture || hasTimeDeparture) {
				if(hasAirportDeparture) {
					s = departureAirport;
					((TextView) view.findViewById(R.id.departureCityNameTV)).setText(s);
				} else {
					view.findViewById(R.id.departureCityNameTV).setVisibility(View.GONE);
				}
				if(hasTerminalDeparture) {
					// The address is hidden only when it equals the airport ignoring case, e.g.
					// airport "North Terminal" and address "north terminal", so the same text is
					// not shown twice.
					if(!hasAirportDeparture || !departureAirport.equalsIgnoreCase(terminalAddress)) {
						s = terminalAddress;
						((TextView) view.findViewById(R.id.departureTerminalNumberTV)).setText(s);
					} else {
						view.findViewById(R.id.departureTerminalNumberTV).setVisibility(View.GONE);
					}
				} else {
					view.findViewById(R.id.departureTerminalNumberTV).setVisibility(View.GONE);
				}
			} else {
				// With no airport, terminal or valid time, the whole departure block and its title
				// are hidden.
				view.findViewById(R.id.depInfoLL).setVisibility(View.GONE);
				view.findViewById(R.id.depInfoTitle).setVisibility(View.GONE);
			}

			// arrival informations

			final String arrival = json.optString("arrival");
			boolean hasTimeArrival = !AppUtils.isBlank(arrival);

			try {
				final TextView arrivalDayNumber = (TextView) view.findViewById(R.id.timeArrivalDayNumberTV);
				final TextView arrivalTimeTV = (TextView) view.findViewById(R.id.timeArrivalTV);
				// Both views are cleared before parsing, so a failure leaves them blank instead of
				// showing the layout's text.
				arrivalDayNumber.setText("");
				arrivalTimeTV.setText("");
				// Parsing runs when arrival is non-blank or arrival_has_time is set. If the flag
				// is set but arrival is blank, parse throws and the rest of this block is skipped.
				if(hasTimeArrival || json.optBoolean("arrival_has_time")) {
					if(format == null) {
						format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					}
					arrMillis = format.parse(arrival).getTime();
				}
				if(hasTimeArrival) {
					final View arrivalTv = view.findViewById(R.id.dateArrivalTV);
					if(arrivalTv != null) {
						// not present in every layout
						((TextView) arrivalTv).setText(d.format(arrMillis));
					}
				}
				// The day offset compares the start-of-day values of arrival and departure. A
				// result of 1 gives "(+1)", and -1 gives "(-1)" because the number carries its own
				// sign. If departure did not parse, depMillis is still -1 here.
				if(json.optBoolean("arrival_has_time")) {
					arrivalTimeTV.setText(t.format(arrMillis));
					final long arrStartOfDay = AppUtils.startOfDayMillis(arrMillis);
					final long depStartOfDay = AppUtils.startOfDayMillis(depMillis);
					final int days = (int) AppUtils.daysBetweenExact(depStartOfDay, arrStartOfDay);
					if(days != 0) {
						final StringBuilder sb = new StringBuilder();
						if(days > 0) {
							sb.append("(+").append(days).append(")");
						} else {
							sb.append("(").append(days).append(")");
						}
						arrivalDayNumber.setText(sb.toString());
					}
				}
			} catch(final ParseException pe) {
				// not a full date-time
				hasTimeArrival = false;
			}

			if(hasTimeArrival) {
				// Same rule as departure: a parsed time of 0 or less counts as missing.
				if(arrMillis < 1) {
					// no valid arrival timestamp
					hasTimeArrival = false;
				}
			}

			final String arrivalAirport = json.optString("arrival_airport");
			final boolean hasAirportArrival = !AppUtils.isBlank(arrivalAirport);

			final String arrivalTerminalAddress = json.optString("arrival_address");
			final String arrivalTerminal = json.optString("arrival_terminal");
			final boolean hasTerminalArrival = !AppUtils.isBlank(arrivalTerminal)
					|| !AppUtils.isBlank(arrivalTerminalAddress);

			// The arrival block is hidden only when airport, terminal and valid time are all
			// missing. Otherwise each row follows the departure rules, including hiding an address
			// equal to the airport.
			if(!hasAirportArrival && !hasTerminalArrival && !hasTimeArrival) {
				view.findViewById(R.id.arrInfoLL).setVisibility(View.GONE);
			} else {
				if(hasAirportArrival) {
					s = arrivalAirport;
					((TextView) view.findViewById(R.id.arrivalCityNameTV)).setText(s);
				} else {
					view.findViewById(R.id.arrivalCityNameTV).setVisibility(View.GONE);
				}
				if(hasTerminalArrival) {
					if(!hasAirportArrival || !arrivalAirport.equalsIgnoreCase(arrivalTerminalAddress)) {
						s = arrivalTerminalAddress;
						((TextView) view.findViewById(R.id.arrivalTerminalNumberTV)).setText(s);
					} else {
						view.findViewById(R.id.arrivalTerminalNumberTV).setVisibility(View.GONE);
					}
				} else {
					view.findViewById(R.id.arrivalTerminalNumberTV).setVisibility(View.GONE);
				}
			}

			// additional info (user infos)

			boolean hasTransportClass = false;

			final View transportClass = view.findViewById(R.id.classLL);
			// The class row is hidden by default and shown only for a non-blank
			// user_infos.transport_class.
			transportClass.setVisibility(View.GONE);

			if(json.has("user_infos")) {
				final JSONObject userInfos = json.optJSONObject("user_infos");

				if(userInfos != null && userInfos.length() > 0) {
					final String transpClass = userInfos.optString("transport_class");
					hasTransportClass = !AppUtils.isBlank(transpClass);
					if(hasTransportClass) {
						transportClass.setVisibility(View.VISIBLE);
						s = transpClass;
						((TextView) view.findViewById(R.id.classRefTV)).setText(s);
					}
				}
			}

			final View flightDurationLL = view.findViewById(R.id.flightDurationLL);
			flightDurationLL.setVisibility(View.GONE);

			final boolean hasDuration;
			final long duration = json.optLong("transport_duration");
			// Duration is shown only when it is positive and both has_time flags agree, either
			// both true or both false. The value is in seconds, e.g. 5400 becomes 5,400,000 ms,
			// and it is passed with depMillis and arrMillis, which may still be -1.
			if(duration > 0 && ((json.optBoolean("departure_has_time") && json.optBoolean("arrival_has_time"))
					|| (!json.optBoolean("departure_has_time") && !json.optBoolean("arrival_has_time")))) {
				s = AndroidUtils.formatCountdown(context, duration * 1000L, depMillis, arrMillis);
				((TextView) view.findViewById(R.id.flightDurationRefTV)).setText(s);
				flightDurationLL.setVisibility(View.VISIBLE);
				hasDuration = true;
			} else {
				hasDuration = false;
			}

			final String comments = json.optString("comments");
			String reservationRef = json.optString("reservation_reference");

			// A non-blank user_infos.reservation_reference overrides the top-level value.
			if(json.has("user_infos")) {
				final JSONObject userInfos = json.optJSONObject("user_infos");
				if(userInfos != null && userInfos.length() > 0) {
					final String r = userInfos.optString("reservation_reference");
					if(!AppUtils.isBlank(r)) {
						reservationRef = r;
					}
				}
			}

			final boolean hasReservationRef = !AppUtils.isBlank(reservationRef);

			if(hasReservationRef) {
				s = reservationRef;
				((TextView) view.findViewById(R.id.reservationRefTV)).setText(s);
			} else {
				view.findViewById(R.id.reservationLL).setVisibility(View.GONE);
			}

			final String craft = json.optString("transport_craft");
			final boolean hasCraft = !AppUtils.isBlank(craft);

			if(hasCraft) {
				s = craft;
				((TextView) view.findViewById(R.id.transportCraftRefTV)).setText(s);
			} else {
				view.findViewById(R.id.transportCraftLL).setVisibility(View.GONE);
			}

			// This final copy lets the anonymous task capture the value, because hasTransportClass
			// itself is reassigned above.
			final boolean finalHasTransportClass = hasTransportClass;

			// Tag names load off the main thread. The comments text, the separator and the
			// additional-info section's visibility are set only in onPostExecute, so they settle
			// when this task completes.
			new AsyncTask<Void, Void, String>() {

				@Override
				protected final String doInBackground(final Void ... args) {
					return loadTags();
				}

				@Override
				protected final void onPostExecute(final String tagsNamesOrNull) {
					super.onPostExecute(tagsNamesOrNull);

					// Views are touched only when isRemovingOrDetached() returns false at the time the task
					// finishes.
					if(!isRemovingOrDetached()) {
						// tags

						final boolean hasTags = !AppUtils.isBlank(tagsNamesOrNull);
						final boolean hasComments = !AppUtils.isBlank(comments);

						String tagsAndComments = "";
						if(hasTags && hasComments) {
							// Comments come first, then a newline and the tags; when only one of
							// them exists it is used as is.
							tagsAndComments = comments + '\n' + tagsNamesOrNull;
						} else if(!hasTags) {
							if(hasComments) {
								tagsAndComments = comments;
							}
						} else {
							tagsAndComments = tagsNamesOrNull;
						}

						if(!AppUtils.isBlank(tagsAndComments)) {
							((TextView)view.findViewById(R.id.commentsTV)).setText(tagsAndComments);
						} else {
							view.findViewById(R.id.commentsTV).setVisibility(View.GONE);
						}

						// The separator follows comments only, not tags.
						view.findViewById(R.id.additionalInfoSeparator).setVisibility(
								hasComments ? View.VISIBLE : View.GONE);

						// if all are invalid
						if(!hasReservationRef && !hasComments && !hasTags && !hasDuration && !hasCraft && !finalHasTransportClass) {
							// The whole section is hidden only when none of its six parts has
							// content.
							view.findViewById(R.id.additionalInfoLL).setVisibility(View.GONE);
						}
					}
				}

				// Any exception is reported and yields null, which counts as no tags.
				private String loadTags() {
					try {
						return TagTravelLoader.joinTagNames(TripDao.getInstance(getContext()),
								json.optJSONArray("tags"));
					} catch(final Exception e) {
						AndroidUtils.reportException(e, false);
					}
					return null;
				}

			}.execute();

			// update buttons

			view.findViewById(R.id.editBtn).setVisibility(View.GONE);

			// Edit, delete and waiting-delete all start hidden and are shown only when
			// hk_and_creator_id matches the logged-in user's rank.
			deleteButton.setVisibility(View.GONE);

			final WaitingButton waitingDeleteButton = (WaitingButton)view.findViewById(R.id.waitingDeleteBtn);
			waitingDeleteButton.setVisibility(View.GONE);

			if(json.has("hk_and_creator_id")) {
				// has() is checked first, so a missing key keeps the buttons hidden; a non-numeric
				// value gives optInt's default of 0.
				final int creatorId = json.optInt("hk_and_creator_id");
				final int ourId = AppPreferences.getInstance(context).loadUser(context).rank;
				if(creatorId == ourId) {
					// that transport object was created by us
					editButton.setVisibility(View.VISIBLE);
					deleteButton.setVisibility(View.VISIBLE);
					waitingDeleteButton.setVisibility(View.VISIBLE);

					editButton.setOnClickListener(new TransportInfoClickListener(this, transportType, json));

					// onStart disables the delete button before the background work begins.
					// doInBackground deletes through TransportApi and resyncs the voyage only when
					// that call returns non-null. Any exception is reported and swallowed, and the
					// method always returns null.
					waitingDeleteButton.setWaitingTask(new WaitingButton.WaitingTask() {

						@Override
						public final void onStart() {
							deleteButton.setEnabled(false);
						}

						@Override
						public final Object doInBackground() {
							try {
								final int voyageId = json.optInt("voyage_id");
								if(TransportApi.deleteTransport(context, voyageId, json.optInt("id")) != null) {
									VoyageImporter.syncVoyage(voyageId, (BaseMtripActivity) getActivity());
								}
							} catch(final Exception e) {
								AndroidUtils.reportException(e, true);
							}
							return null;
						}

						@Override
						public final boolean onResult(final Object result) {
							// If the fragment is removing or detached, onResult returns false
							// without touching views or dismissing.
							final boolean busy = isRemovingOrDetached();
							if(busy) {
								return false;
							}
							deleteButton.setEnabled(busy);
							// The parent fragment is notified in preference to the activity. If
							// neither implements TransportFormListener, the dialog is simply
							// dismissed.
							if(getParentFragment() instanceof TransportFormFragment.TransportFormListener) {
								final TransportFormFragment.TransportFormListener fl = (TransportFormFragment.TransportFormListener) getParentFragment();
								json.optString("transport_type");
								fl.onTripDeleted();
							} else if(getActivity() instanceof TransportFormFragment.TransportFormListener) {
								final TransportFormFragment.TransportFormListener fl = (TransportFormFragment.TransportFormListener) getActivity();
								json.optString("transport_type");
								fl.onTripDeleted();
							}
							dismiss();
							return busy;
						}

						@Override
						public final boolean validate() {
							return true;
						}
					});
				}
			}

			// direction control

			location = new Location("network");
			// -500 lies outside the latitude and longitude ranges. It is replaced only when both
			// departure_lat and departure_lng exist, so a single key leaves the location out of
			// range.
			double latitudeDepart = -500;
			double longitudeDepart = -500;
			if(json.has("departure_lat") && json.has("departure_lng")) {
				latitudeDepart = json.optDouble("departure_lat");
				longitudeDepart = json.optDouble("departure_lng");
			}

			location.setLongitude(longitudeDepart);
			location.setLatitude(latitudeDepart);
			boolean hasDepartureCoordiantes = MapUtils.isValidLocation(location);

			// hidden until Uber is known to be available
			final View uberRB = view.findViewById(R.id.uberRB);
			uberRB.setVisibility(View.GONE);

			// The direction row is hidden when there are neither usable coordinates nor a
			// departure airport, the two inputs onLocationResult can route to. Otherwise the
			// map-route button is wired, and the ride button is wired only when the uber_api_key
			// string is non-blank.
			if(!hasDepartureCoordiantes && AppUtils.isBlank(departureAirport)) {
				view.findViewById(R.id.directionLL).setVisibility(View.GONE);
			} else {

				final String uberApiKey = getString(R.string.uber_api_key);
				final boolean isConfiguredForUber = AppUtils.isBlank(uberApiKey) ? false : true;

				if(isConfiguredForUber) {
					uberRB.setOnClickListener(new DirectionsClickListener(this, json, uberApiKey));

					// The click listener is attached before this check runs, but the button can be
					// reached only after onPostExecute makes it visible.
					new AsyncTask<Void, Void, Boolean>() {

						@Override
						protected final Boolean doInBackground(final Void ... args) {
							return checkAvailability();
						}

						@Override
						protected final void onPostExecute(final Boolean available) {
							super.onPostExecute(available);

							// The button appears only on a definite true result while isRemovingOrDetached() is
							// false. An error in the check yields FALSE.
							if(available != null) {
								if(!isRemovingOrDetached() && available) {
									// only make the button visible if it is really possible
									uberRB.setVisibility(View.VISIBLE);
								}
							}
						}

						private Boolean checkAvailability() {
							try {
								return VoyageQueries.isUberAllowed(TripDao.getInstance(getContext()));
							} catch(final Exception e) {
								// do nothing
							}
							return Boolean.FALSE;
						}
					}.execute();
				}

				// map route
				view.findViewById(R.id.mapRouteBtn).setOnClickListener(new MapRouteClickListener(this));
			}

			// display weather at arrival

			final FragmentManager fm = getChildFragmentManager();
			final FragmentTransaction ft = fm.beginTransaction();
			// The weather fragment is added and committed only when the arrival coordinates are
			// valid or an arrival city exists; otherwise the transaction is never committed. When
			// the lat/lng keys are absent, -500 is passed for both.
			try {
				double arrivalLatitude = -500;
				double arrivalLongitude = -500;
				if(json.has("arrival_lat") && json.has("arrival_lng")) {
					arrivalLatitude = json.optDouble("arrival_lat");
					arrivalLongitude = json.optDouble("arrival_lng");
				}
				if(MapUtils.isValidCoordinate(arrivalLatitude, arrivalLongitude) || !AppUtils.isBlank(arrivalCity)) {
					ft.add(R.id.fragment_container_weather, TransportWeatherFragment.newInstanceAt(arrivalCity,
							arrivalLatitude, arrivalLongitude));
					ft.commit();
				}
			} catch(final Exception e) {
				AndroidUtils.reportException(e, false);
			}

			// share control

			// hide share button
			view.findViewById(R.id.shareBtn).setVisibility(View.GONE);
		} catch(final Exception e) {
			AndroidUtils.reportException(e, false);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// After this, DirectionsClickListener and onLocationResult read null from both fields.
		location = null;
		departureAirport = null;
	}

	@Override
	public final boolean isFullScreen() {
		return true;
	}

	/**
	 * This acts only on results for the map-route button. The Location passed in becomes the route
	 * start (saddr) and the stored departure point the end (daddr). Without a valid departure
	 * point, the departure airport text is used as the end instead.
	 */
	@Override
	public final void onLocationResult(final int type, final int btnId, final Location destination) {

		if(btnId == R.id.mapRouteBtn) {

			final Location origin = location;
			final String departure = departureAirport;
			
			final boolean hasDepartureLatLng = MapUtils.isValidLocation(origin);

			final String uri;
			// Example: an incoming location of 10.5,20.25 and a stored departure of 11.0,21.0 give
			// saddr=10.5,20.25&daddr=11.0,21.0.
			if(hasDepartureLatLng) {
				uri = String.format("https://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s",
					// start point
						String.valueOf(destination.getLatitude()).replace(',', '.'),
						String.valueOf(destination.getLongitude()).replace(',', '.'),
					// to the departure point
						String.valueOf(origin.getLatitude()).replace(',', '.'),
						String.valueOf(origin.getLongitude()).replace(',', '.')
				);
			} else {
				// no departure coordinates: route to the departure airport
				uri = String.format("https://maps.google.com/maps?saddr=%s,%s&daddr=%s",
					// start point
					String.valueOf(destination.getLatitude()).replace(',', '.'),
					String.valueOf(destination.getLongitude()).replace(',', '.'),
					// to the departure airport
					departure
				);
			}

			Navigator.openUrlInBrowser(uri, ((BaseMtripActivity) getActivity()));
		}
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Codes 51 and 5151 repeat the map-route location request when the first permission was
		// granted. Code 12 and any other code do nothing here.
		switch(requestCode) {
			case 12:
				// nothing to do here
				break;

			case 51:
			case 5151:
				if(grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					requestLocation(R.id.mapRouteBtn, true);
				}
				break;
		}
	}
}
