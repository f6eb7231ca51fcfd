/*
 * Shows one flight in a full-screen dialog. bindFlightDetails parses the flight JSON from the
 * arguments, fills the status, airports, times, gates, baggage, class, amenities and extra info,
 * and starts background tasks for tags, airport guides, check-in buttons, ground transport and
 * ancillary services. The location and departureAirportCode fields are set during binding and read
 * later by the route, ride and location callbacks, so those actions depend on a bind having run.
 * Helper tasks and click listeners in the package call back through the package-private open
 * methods, which open web dialogs, guides, maps or the next flight. onFlightUpdated reloads the
 * flight by id and binds it again.
 */
package com.velbevik.view.fragment.travel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.TextViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.aruba.guide.R;
import com.bumptech.glide.Priority;
import com.velbevik.Navigator;
import com.velbevik.core.AppPaths;
import com.velbevik.dao.TripDao;
import com.velbevik.dao.entity.AncillaryModel;
import com.velbevik.dao.services.EventIntentService;
import com.velbevik.dao.services.LocationService;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.location.LocationProvider;
import com.velbevik.model.DestinationQueries;
import com.velbevik.model.GuideQueries;
import com.velbevik.model.TagTravelLoader;
import com.velbevik.model.VoyageQueries;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.FontCache;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.SettingsManager;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.task.BaseAsyncTask;
import com.velbevik.view.component.ImageCallback;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.velbevik.view.fragment.dialog.ItemDialogLauncher;
import com.velbevik.view.fragment.flight.FlightDialogs;
import com.velbevik.view.fragment.flight.FlightResultDialog;
import com.velbevik.view.fragment.flight.FlightPickerDialog;
import com.velbevik.view.fragment.guide.AmenitiesDialog;
import com.velbevik.view.fragment.guide.DetailDialogLauncher;
import com.velbevik.view.fragment.weather.TransportWeatherFragment;
import com.velbevik.view.travel.TravelNavigator;
import com.velbevik.view.web.BaseWebViewDialog;
import com.velbevik.view.web.WebViewHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * The lint suppression covers the anonymous AsyncTasks that hold this fragment. Each of them
 * checks isRemovingOrDetached before it touches views in onPostExecute.
 */
@SuppressLint("StaticFieldLeak")
public class TransportFlightDialog extends BaseTravelFragment implements FlightDialogs.OnFlightActionListener, FlightPickerDialog.OnFlightUpdateListener {

    /**
     * Argument key for the flight JSON text. onViewCreated reads it to bind, and onFlightUpdated
     * reads it again only to get the flight id.
     */
    private static final String MESS = "mess";

    /**
     * Departure airport coordinates, rebuilt on each bind, with -500 when there is no departure
     * airport. They are the destination for directions and ride links and are cleared in
     * onDestroy.
     */
    Location location;
    /**
     * The flight's departure_airport text. openDirections uses it as the destination when the
     * coordinates are not valid.
     */
    String departureAirportCode;

    public static void show(FragmentManager fm, String mess, int key) {
        // The tag joins the class name and the key, so each key has its own tag. The tag is given
        // to removeExistingDialog before the new dialog is shown under it.
        final String tag = TransportFlightDialog.class.toString() + key;
        removeExistingDialog(fm, tag);

        final TransportFlightDialog fragment = new TransportFlightDialog();
        fragment.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);

        Bundle args = new Bundle();
        args.putString(MESS, mess);
        // from_edit is always false when the dialog is opened through this method.
        args.putBoolean("from_edit", false);
        fragment.setArguments(args);

        fragment.show(fm, tag);
    }

    // date part (yyyy-MM-dd) of the departure, or of the estimated departure when the departure is missing
    static String parseDateOnly(String estimatedDeparture, String departure) {
        String date = null;
        try {
            String value = estimatedDeparture;
            if (AppUtils.isBlank(value)) {
                value = "";
            }
            if (!AppUtils.isBlank(departure)) {
                value = departure;
            }
            if (!AppUtils.isBlank(value)) {
                // The input must match yyyy-MM-dd'T'HH:mm:ss. Any other form is reported and gives
                // null, and blank input on both sides also gives null. The time is dropped, so
                // 23:50:00 keeps its own day.
                date = new SimpleDateFormat("yyyy-MM-dd").format(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(value));
            }
        } catch (ParseException e) {
            AndroidUtils.reportException(e, false);
        }
        return date;
    }

    // time (HH:mm) three hours before the departure, or before the estimated departure when the departure is missing
    static String formatTime(String estimatedDeparture, String departure) {
        String time = null;
        try {
            String value = estimatedDeparture;
            if (AppUtils.isBlank(value)) {
                value = "";
            }
            if (!AppUtils.isBlank(departure)) {
                value = departure;
            }
            if (!AppUtils.isBlank(value)) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(value));
                // Going back three hours can cross midnight. For example, 01:30:00 gives 22:30,
                // and the change of day is lost because only HH:mm is returned.
                calendar.add(Calendar.HOUR_OF_DAY, -3);
                time = new SimpleDateFormat("HH:mm").format(calendar.getTime());
            }
        } catch (ParseException e) {
            AndroidUtils.reportException(e, false);
        }
        return time;
    }

    public TransportFlightDialog() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.voyage_transport_flight_dialog, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getClass().getName();
        new Diagnostics();

        // Binding runs here rather than in onCreateView because bindFlightDetails looks up child
        // views of the created view.
        final String mess = getArguments().getString(MESS);
        this.bindFlightDetails(view, mess);
    }

    @Override
    public final boolean canEditFlight() {
        return true;
    }

    @Override
    protected final boolean isParallaxDisabled() {
        return true;
    }

    /**
     * These flight-action callbacks are accepted but do nothing. Only onFlightUpdated refreshes
     * the content.
     */
    @Override
    public final void onFlightCodeSelected(String code) {
    }

    @Override
    public final void onFlightSaved() {
    }

    @Override
    public final void onFlightDeleted() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // References kept for later callbacks are dropped. The weather child fragment added during
        // binding is found by the same class-name tag it was added with and removed.
        stateColors = null;
        location = null;
        departureAirportCode = null;

        Fragment f = getChildFragmentManager().findFragmentByTag(TransportWeatherFragment.class.toString());
        if (f != null) {
            getChildFragmentManager().beginTransaction().remove(f).commit();
        }
    }

    @SuppressWarnings("unchecked")
    public final void openAirportGuide(final String airportIata, final String flightState,
                                       final String estimatedGate, final String date, final String gate, final String terminal,
                                       final boolean returnTransport, final org.mapsforge.geo.GeoCoordinate airportGeoPoint, final String airportName, final int previousFlightId) {
        // The guide check runs off the UI thread. When a guide matches, it is also marked selected
        // before the result returns, so it is already selected when the detail dialog opens.
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                final boolean emptyAirportIata = AppUtils.isBlank(airportIata);
                // A blank iata code gives false, so onPostExecute moves to the coordinate or name
                // fallback.
                if (emptyAirportIata) {
                    return false;
                }

                try {
                    // The key is the lowercased iata code plus _airport, for example ABC gives
                    // abc_airport, which is the same key the sync in bindFlightDetails uses.
                    final String permalink = airportIata.toLowerCase() + "_airport";
                    if (GuideQueries.matchesQuery(
                            TripDao.getInstance(getContext()),
                            permalink,
                            false, true, false)) {
                        GuideQueries.markSelected(permalink, TripDao.getInstance(getContext()));
                        return true;
                    }
                } catch (Exception e) {
                    AndroidUtils.reportException(e, false);
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean hasGuide) {
                super.onPostExecute(hasGuide);

                final boolean fragmentExistsIsRemoving = isRemovingOrDetached();
                if (fragmentExistsIsRemoving) return;
                // doInBackground returns only true or false, with errors mapped to false, so a
                // failed lookup also leads to the map fallbacks.
                if (hasGuide == null) return;
                if (hasGuide) {
                    DetailDialogLauncher.show(
                            getChildFragmentManager(),
                            airportIata,
                            flightState,
                            estimatedGate,
                            date,
                            gate,
                            terminal,
                            returnTransport,
                            previousFlightId
                    );
                } else if (airportGeoPoint != null) {
                    // Without a guide, a geo point opens a maps query for its coordinates. Without
                    // a point, a non-blank airport name is used as the query text, and with
                    // neither, nothing opens.
                    final String startPos = String.format("https://maps.google.com/maps?q=%s,%s",
                            String.valueOf(airportGeoPoint.getLatitude()).replace(',', '.'),
                            String.valueOf(airportGeoPoint.getLongitude()).replace(',', '.'));

                    Navigator.openViewIntent(startPos, getActivity());
                } else if (!AppUtils.isBlank(airportName)) {
                    final String startPos = String.format("https://maps.google.com/maps?q=%s",
                            airportName);

                    Navigator.openViewIntent(startPos, getActivity());
                }
            }
        }.execute();
    }

    @Override
    public final void onLocationResult(int requestCode, int id, Location lastLocation) {
        //get result of permission and open views for according ID
        if (id == R.id.mapRouteBtn) {
            openDirections(lastLocation, location, departureAirportCode);
        }
        if (id == R.id.lyft_l) {
            if (lastLocation != null && location != null) {
                BaseWebViewDialog.openUrlDialog(getChildFragmentManager(),
                        -1,
                        String.format(Locale.US, "https://lyft.com/ride?id=lyft&pickup[latitude]=%f&pickup[longitude]=%f&destination[latitude]=%f&destination[longitude]=%f",
                                lastLocation.getLatitude(), lastLocation.getLongitude(), location.getLatitude(), location.getLongitude())
                        , true, false
                );
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 12 is ignored. For 51 and 5151, a granted first permission starts the route
        // location request again. Empty or null results are skipped by the length check.
        switch (requestCode) {
            case 12:
                break;
            case 51:
            case 5151:
                if (grantResults != null && grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestLocation(R.id.mapRouteBtn, true);
                }
                break;
        }
    }

    @Override
    public final void onFlightUpdated() {
        // The flight is reloaded from the database by the id in the original arguments, and the
        // new JSON is bound over the same view. The arguments are not replaced, so a later reload
        // again reads the id from the first JSON.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    JSONObject flight = new JSONObject(getArguments().getString(MESS));
                    return DestinationQueries.getVisitsById(TripDao.getInstance(getContext()), flight.optInt("id"));
                } catch (Exception ex) {
                    AndroidUtils.reportException(ex, false);
                }
                return null;
            }

            @Override
            protected void onPostExecute(String mess) {
                super.onPostExecute(mess);
                // A blank result, including null after a failure, skips the rebind.
                if (isRemovingOrDetached() || AppUtils.isBlank(mess)) return;

                bindFlightDetails(getView(), mess);
            }
        }.execute();
    }

    private void bindFlightDetails(final View v, final String mess) {
        try {
            final Context context = v.getContext();
            // All binding below runs inside one try. Any exception, such as malformed JSON or a
            // missing view, is reported and the dialog is dismissed.
            final JSONObject flight = new JSONObject(mess);

            // Flight times are parsed with this pattern in the device time zone, because no zone
            // is set on this parser.
            final SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

            final String estimatedDeparture = flight.optString("estimated_departure");
            final String departure = flight.optString("departure");
            final int previousFlightId = flight.optInt("previous_flight_id");
            final int nextFlightId = flight.optInt("next_flight_id");
            // Layover mode needs both the from_layover flag and a next flight id above zero. Near
            // the end of binding it replaces the arrival section with a link to the next flight.
            final boolean isFromLayover = flight.optBoolean("from_layover") && nextFlightId > 0;

            final String airlineCode = flight.optString("airline_code");
            final String flightNumber = flight.optString("flight_number");

            final String transportNumber;
            // The number shown prefers the airline code and flight number joined by a space, for
            // example XY and 123 give "XY 123". When either is blank, the transport_number field
            // is used.
            if (!AppUtils.isBlank(airlineCode) && !AppUtils.isBlank(flightNumber)) {
                transportNumber = airlineCode + " " + flightNumber;
            } else {
                transportNumber = flight.optString("transport_number");
            }

            // flight status
            final TextView status = (TextView) v.findViewById(R.id.cancelledTV);
            // The status starts hidden, so untracked flights and flights that match none of the
            // branches below show no status.
            status.setVisibility(View.GONE);

            String displayDepartureState = "";
            final boolean isTracked = flight.optBoolean("is_tracked");
            // Branch order is cancelled first, then on time when there is no estimate or the
            // estimate equals the schedule, then early or delayed. A tracked flight with an
            // estimate but a blank scheduled departure matches no branch and keeps the status
            // hidden.
            if (isTracked) {
                boolean isCanceled = flight.optBoolean("cancelled");
                if (isCanceled) {
                    status.setText(getString(R.string.Cancelled));
                    status.setBackgroundColor(AndroidUtils.getColorCompat(context, R.color.closedTodayColor));
                    status.setVisibility(View.VISIBLE);
                    displayDepartureState = getString(R.string.Cancelled);
                } else if (AppUtils.isBlank(estimatedDeparture) || estimatedDeparture.equalsIgnoreCase(departure)) {
                    status.setText(getString(R.string.On_Time));
                    status.setBackgroundColor(AndroidUtils.getColorCompat(context, R.color.green));
                    status.setVisibility(View.VISIBLE);
                    displayDepartureState = getString(R.string.On_Time);
                } else if (!AppUtils.isBlank(estimatedDeparture) && !AppUtils.isBlank(departure) && !estimatedDeparture.equalsIgnoreCase(departure)) {
                    // The departure is early when the scheduled time is after the estimate. For
                    // example, scheduled 10:00 with an estimate of 09:40 is early, while an
                    // estimate of 10:25 is delayed. A parse error here reaches the outer catch,
                    // which dismisses the dialog.
                    boolean isEarlyDeparture = parser.parse(departure).after(parser.parse(estimatedDeparture));
                    if (isEarlyDeparture) {
                        status.setText(getString(R.string.Early_departure));
                        displayDepartureState = getString(R.string.Early_departure);
                    } else {
                        status.setText(getString(R.string.Delayed));
                        displayDepartureState = getString(R.string.Delayed);
                    }
                    status.setBackgroundColor(AndroidUtils.getColorCompat(context, R.color.closedTomorrowColor));
                    status.setVisibility(View.VISIBLE);
                }
            }

            // company logo
            final String logo = flight.optString("company_logo_small");
            final AppPaths paths = AppPaths.getInstance(context);
            if (!AppUtils.isBlank(logo)) {
                // The cache name adds the lowercased file name of the logo URL, so different logo
                // files are cached under different names.
                final String name = "picture_company_logo_img_" + AppUtils.getFileName(logo).toLowerCase();
                ImageView backgroundImage = (ImageView) v.findViewById(R.id.hearderTransportLogoIV);
                ImageLoader.load(name,
                        logo,
                        backgroundImage,
                        paths.getGraphicsDir(),
                        Priority.IMMEDIATE
                );
            } else {
                v.findViewById(R.id.hearderTransportLogoIV)
                        .setVisibility(View.GONE);
            }

            final DateFormat dateFormat = AndroidUtils.getMediumDateNoYearFormat(context);
            final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

            // terminals
            String arrivalTerminal = flight.optString("estimated_arrival_terminal");
            String departureTerminal = flight.optString("estimated_departure_terminal");
            // Estimated terminals take priority, and the scheduled terminal is used when the
            // estimate is blank.
            if (AppUtils.isBlank(arrivalTerminal)) {
                arrivalTerminal = flight.optString("arrival_terminal");
            }
            if (AppUtils.isBlank(departureTerminal)) {
                departureTerminal = flight.optString("departure_terminal");
            }

            final JSONObject arrivalAirport = flight.optJSONObject("transport_arrival_airport");
            final JSONObject departureAirport = flight.optJSONObject("transport_departure_airport");

            //region sync airport guides
            String departureAirportGuidePermaLink = "";
            String arrivalAirportGuidePermaLink = "";
            // Each airport present gets a lowercased guide key ending in _airport, and an import
            // sync starts for each non-blank key.
            if (departureAirport != null) {
                String code = departureAirport.optString("iata").toLowerCase();
                departureAirportGuidePermaLink = code + "_airport";
            }
            if (arrivalAirport != null) {
                String code = arrivalAirport.optString("iata").toLowerCase();
                arrivalAirportGuidePermaLink = code + "_airport";
            }

            // Inside each if, isGuideRequired is always false, because the call runs only when the
            // key is not blank.
            boolean isGuideRequired = AppUtils.isBlank(departureAirportGuidePermaLink);
            if (!isGuideRequired) {
                SyncLauncher.startImportSync(getActivity(), isGuideRequired, true, true, departureAirportGuidePermaLink);
            }
            isGuideRequired = AppUtils.isBlank(arrivalAirportGuidePermaLink);
            if (!isGuideRequired) {
                SyncLauncher.startImportSync(getActivity(), isGuideRequired, true, true, arrivalAirportGuidePermaLink);
            }
            //endregion

            // code
            final TextView codeArrivalTV = (TextView) v.findViewById(R.id.codeArrivalTitleTV);
            codeArrivalTV.setVisibility(View.GONE);
            boolean hasArrivalTag = false;
            if (arrivalAirport != null) {
                String code = arrivalAirport.optString("iata");
                boolean isBlank = AppUtils.isBlank(code);
                if (!isBlank) {
                    hasArrivalTag = true;
                    codeArrivalTV.setVisibility(isBlank ? View.GONE : View.VISIBLE);
                    codeArrivalTV.setText(code);
                }
            }

            // departure
            final TextView codeDepartureTV = (TextView) v.findViewById(R.id.codeDepartureTitleTV);
            codeDepartureTV.setVisibility(View.GONE);
            String offsetDeparture = null;
            // The lounge row starts hidden, and only AirportServicesTask can show it again.
            v.findViewById(R.id.departureLoungeLL).setVisibility(View.GONE);
            boolean hasDepartureTag = false;
            if (departureAirport != null) {
                // The departure airport's time zone region is kept for check-in timing. Without a
                // departure airport it stays null, and bindCheckInButtons then skips its lookup.
                offsetDeparture = departureAirport.optString("time_zone_region_name");

                String code = departureAirport.optString("iata");
                boolean isBlank = AppUtils.isBlank(code);
                if (!isBlank) {
                    codeDepartureTV.setVisibility(isBlank ? View.GONE : View.VISIBLE);
                    codeDepartureTV.setText(code);
                    hasDepartureTag = true;
                }
            }

            // name
            String departureCityText = AppUtils.emptyIfNull(flight.optString("departure_city"));
            String arrivalCityText = AppUtils.emptyIfNull(flight.optString("arrival_city"));
            TextView departureCity = (TextView) v.findViewById(R.id.departureTitleTV);
            TextView arrivalCity = (TextView) v.findViewById(R.id.arrivalTitleTV);
            departureCity.setText(departureCityText);
            arrivalCity.setText(arrivalCityText);

            Typeface openSans = FontCache.getOpenSansRegular(context);
            Typeface roboto = FontCache.getRobotoCondensedBold(context);
            // When both iata codes exist, the codes get the bold condensed font and the city names
            // the regular one. Otherwise the fonts swap and the codes are hidden just below.
            if (hasArrivalTag && hasDepartureTag) {
                departureCity.setTypeface(openSans);
                arrivalCity.setTypeface(openSans);
                codeArrivalTV.setTypeface(roboto);
                codeDepartureTV.setTypeface(roboto);
            } else {
                departureCity.setTypeface(roboto);
                arrivalCity.setTypeface(roboto);
                codeArrivalTV.setTypeface(openSans);
                codeDepartureTV.setTypeface(openSans);
            }
            // This final visibility overrides the per-airport settings above, so a code appears
            // only when both airports have one.
            codeArrivalTV.setVisibility(hasArrivalTag && hasDepartureTag ? View.VISIBLE : View.GONE);
            codeDepartureTV.setVisibility(hasArrivalTag && hasDepartureTag ? View.VISIBLE : View.GONE);


            final String company = flight.optString("airline_company");
            final boolean hasCompany = !AppUtils.isBlank(company);
            final View compLL = v.findViewById(R.id.compNumberTL);
            compLL.setVisibility(View.VISIBLE);

            final boolean hasFlightNumber = !AppUtils.isBlank(transportNumber);
            final View flightNumberTV = v.findViewById(R.id.transporNumberValueTV);
            flightNumberTV.setVisibility(View.VISIBLE);
            final View companyTV = v.findViewById(R.id.companyValueTV);
            companyTV.setVisibility(View.VISIBLE);
            // With both company and number, both are shown. With one value, the other view is
            // hidden. With neither, the whole row is hidden.
            if (hasCompany && hasFlightNumber) {
                ((TextView) flightNumberTV).setText(transportNumber);
                ((TextView) companyTV).setText(company);
            } else {
                if (AppUtils.isBlank(company) && AppUtils.isBlank(transportNumber)) {
                    compLL.setVisibility(View.GONE);
                } else {
                    if (hasCompany) {
                        flightNumberTV.setVisibility(View.GONE);

                        ((TextView) companyTV).setText(company);
                    } else if (hasFlightNumber) {
                        companyTV.setVisibility(View.GONE);

                        ((TextView) flightNumberTV).setText(transportNumber);
                    }
                }
            }

            long timeMillisDep = -1;
            if (!AppUtils.isBlank(departure)) {
                try {
                    // timeMillisDep stays -1 when the departure is blank or does not parse. Later
                    // checks use > 1 to skip a missing value.
                    timeMillisDep = parser.parse(departure).getTime();
                    if (timeMillisDep > 1) {
                        ((TextView) v.findViewById(R.id.dateDepartureTV)).setText(dateFormat.format(timeMillisDep));
                    }
                } catch (Exception e) {
                    AndroidUtils.reportException(e, false);
                }
            }

            // departure gate
            departureAirportCode = flight.optString("departure_airport");
            final String depGate = flight.optString("estimated_departure_gate");

            final boolean hasDepTitle = !AppUtils.isBlank(departureAirportCode);
            final boolean hasDepTerminal = !AppUtils.isBlank(departureTerminal);
            // hasDepLounge is true when an estimated departure exists. It decides whether the
            // estimate or the scheduled time is the main time shown.
            final boolean hasDepLounge = !AppUtils.isBlank(estimatedDeparture);
            final boolean hasGate = !AppUtils.isBlank(depGate);

            final TextView departureCityNameTV = (TextView) v.findViewById(R.id.departureCityNameTV);
            if (hasDepTitle) {
                // Uniform autosizing shrinks the text to fit when the airport text is long.
                TextViewCompat.setAutoSizeTextTypeWithDefaults(departureCityNameTV, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                departureCityNameTV.setText(departureAirportCode);
            } else {
                departureCityNameTV.setText("-");
            }

            if (hasDepTerminal) {
                ((TextView) v.findViewById(R.id.departureTerminalNumberTV)).setText(departureTerminal);
            } else {
                ((TextView) v.findViewById(R.id.departureTerminalNumberTV)).setText("-");
            }

            // With an estimate, the estimate is the main time, and the scheduled time appears as
            // "was …" only if departure_has_time is set and the schedule parsed. Without an
            // estimate, the scheduled time is shown alone, or both time views are hidden when it
            // is missing.
            if (hasDepLounge) {
                try {
                    ((TextView) v.findViewById(R.id.timeDepartureTV)).setText(timeFormat.format(parser.parse(estimatedDeparture).getTime()));
                    if (timeMillisDep > 1 && flight.optBoolean("departure_has_time")) {
                        ((TextView) v.findViewById(R.id.departureEstimatedTV))
                                .setText(getString(R.string.was_STRING, timeFormat.format(timeMillisDep)));
                    } else {
                        v.findViewById(R.id.departureEstimatedTV).setVisibility(View.INVISIBLE);
                    }
                } catch (ParseException e) {
                    v.findViewById(R.id.departureEstimatedTV).setVisibility(View.INVISIBLE);
                }
            } else {
                v.findViewById(R.id.departureEstimatedTV).setVisibility(View.INVISIBLE);
                if (timeMillisDep > 1 && flight.optBoolean("departure_has_time")) {
                    ((TextView) v.findViewById(R.id.timeDepartureTV)).setText(timeFormat.format(timeMillisDep));
                } else {
                    v.findViewById(R.id.timeDepartureTV).setVisibility(View.INVISIBLE);
                    v.findViewById(R.id.departureEstimatedTV).setVisibility(View.GONE);
                }
            }

            if (hasGate) {
                ((TextView) v.findViewById(R.id.gateDepartureNumberTV)).setText(depGate);
            } else {
                ((TextView) v.findViewById(R.id.gateDepartureNumberTV)).setText("-");
            }

            final View mountInfoTV = v.findViewById(R.id.depInfoTitle);
            // Missing coordinates default to -500 before MapUtils checks them, and the departure
            // info title shows only when that check passes.
            if (departureAirport != null
                    && MapUtils.isValidCoordinate(departureAirport.optDouble("latitude", -500),
                    departureAirport.optDouble("longitude", -500))) {
                mountInfoTV.setVisibility(View.VISIBLE);
            } else {
                mountInfoTV.setVisibility(View.GONE);
            }

            // arrival gate / dest code
            final String arrAirport = flight.optString("arrival_airport");
            final String arrGate = flight.optString("estimated_arrival_gate");
            final String arrival = flight.optString("arrival");
            final String estimatedArrival = flight.optString("estimated_arrival");

            final boolean hasArrTitle = !AppUtils.isBlank(arrAirport);
            final boolean hasArrTerminal = !AppUtils.isBlank(arrivalTerminal);
            final boolean hasArrGate = !AppUtils.isBlank(arrGate);
            final boolean hasArrLounge = !AppUtils.isBlank(estimatedArrival);
            AppUtils.isBlank(arrival);

            final TextView arrivalCityNameTV = (TextView) v.findViewById(R.id.arrivalCityNameTV);
            if (hasArrTitle) {
                TextViewCompat.setAutoSizeTextTypeWithDefaults(arrivalCityNameTV, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                arrivalCityNameTV.setText(arrAirport);
            } else {
                arrivalCityNameTV.setText("-");
            }

            if (hasArrTerminal) {
                ((TextView) v.findViewById(R.id.arrivalTerminalNumberTV)).setText(arrivalTerminal);
            } else {
                ((TextView) v.findViewById(R.id.arrivalTerminalNumberTV)).setText("-");
            }

            // set arrival day and delay
            String textArrivalDay = "";
            String arrivalTimeText = "";
            try {
                if (flight.optBoolean("arrival_has_time")) {
                    // The day offset compares the calendar days of departure and arrival. For
                    // example, leaving at 23:00 and landing at 06:00 the next day gives "(+1) ",
                    // and a same-day arrival gives no prefix. A blank or unparsable arrival
                    // throws, and both texts are reset to empty.
                    final long timeMillisArr = parser.parse(arrival).getTime();
                    final int daysBetween = (int) AppUtils.daysBetweenExact(
                            AppUtils.startOfDayMillis(timeMillisDep),
                            AppUtils.startOfDayMillis(timeMillisArr));
                    if (daysBetween != 0) {
                        if (daysBetween > 0) {
                            textArrivalDay = "(+" + daysBetween + ") ";
                        } else {
                            textArrivalDay = "(" + daysBetween + ") ";
                        }
                    }

                    if (timeMillisArr > 1) {
                        arrivalTimeText = timeFormat.format(timeMillisArr);
                    }
                }
            } catch (ParseException e) {
                textArrivalDay = "";
                arrivalTimeText = "";
            }

            // estimated arrival / day and time
            String estimatedArrivalDay = "";
            String estimatedArrivalTime = "";
            // The estimated arrival is used only when arrival_has_time is set, which is the same
            // flag that controls the scheduled arrival text.
            if (hasArrLounge) {
                try {
                    if (flight.optBoolean("arrival_has_time")) {
                        final long timeMillisArrEst = parser.parse(estimatedArrival).getTime();
                        estimatedArrivalTime = timeFormat.format(timeMillisArrEst);

                        // compared with the estimated departure when there is one, else with the scheduled departure
                        final long timeMillisDepRef = hasDepLounge ? parser.parse(estimatedDeparture).getTime() : timeMillisDep;
                        final int diffDays = (int) AppUtils.daysBetweenExact(
                                AppUtils.startOfDayMillis(timeMillisDepRef),
                                AppUtils.startOfDayMillis(timeMillisArrEst));
                        if (diffDays != 0) {
                            if (diffDays > 0) {
                                estimatedArrivalDay = "(+" + diffDays + ") ";
                            } else {
                                estimatedArrivalDay = "(" + diffDays + ") ";
                            }
                        }
                    }
                } catch (ParseException e) {
                    estimatedArrivalTime = "";
                    estimatedArrivalDay = "";
                }
            }

            final TextView daySeparator = (TextView) v.findViewById(R.id.arrivalEstimatedDayNumberTV);
            final TextView timeArrivalTV = (TextView) v.findViewById(R.id.arrivalEstimatedTV);
            final TextView wasTV = (TextView) v.findViewById(R.id.was_tv);
            // The display order is: the estimate with the schedule shown as "was", then the
            // estimate alone, then the schedule alone. Otherwise the time row is made INVISIBLE,
            // which keeps its space in the layout, while the "was" view is removed with GONE.
            if (!AppUtils.isBlank(estimatedArrivalTime) && !AppUtils.isBlank(arrivalTimeText)) {
                timeArrivalTV.setText(estimatedArrivalTime);
                daySeparator.setText(estimatedArrivalDay);
                wasTV.setText(getString(R.string.was_STRING, textArrivalDay + arrivalTimeText));
            } else if (!AppUtils.isBlank(estimatedArrivalTime)) {
                timeArrivalTV.setText(estimatedArrivalTime);
                daySeparator.setText(estimatedArrivalDay);
                wasTV.setText("");
            } else if (!AppUtils.isBlank(arrivalTimeText)) {
                timeArrivalTV.setText(arrivalTimeText);
                daySeparator.setText(textArrivalDay);
                wasTV.setText("");
            } else {
                v.findViewById(R.id.arrival_time_ll).setVisibility(View.INVISIBLE);
                wasTV.setVisibility(View.GONE);
            }

            if (hasArrGate) {
                ((TextView) v.findViewById(R.id.gateArrivalNumberTV)).setText(arrGate);
            } else {
                ((TextView) v.findViewById(R.id.gateArrivalNumberTV)).setText("-");
            }

            // The arrival info title and its content show only when the arrival airport has valid
            // coordinates, using the same -500 default as the departure check.
            if (arrivalAirport != null
                    && MapUtils.isValidCoordinate(arrivalAirport.optDouble("latitude", -500),
                    arrivalAirport.optDouble("longitude", -500))) {
                v.findViewById(R.id.arrivalInfoTitle).setVisibility(View.VISIBLE);
                v.findViewById(R.id.arrivalInfoContentTL).setVisibility(View.VISIBLE);
            } else {
                v.findViewById(R.id.arrivalInfoTitle).setVisibility(View.GONE);
                v.findViewById(R.id.arrivalInfoContentTL).setVisibility(View.GONE);
            }

            // baggage claim
            final String baggage = flight.optString("baggage_claim");
            final String estimatedBaggage = flight.optString("estimated_baggage_claim");
            final TextView baggageTV = (TextView) v.findViewById(R.id.baggageClaimTV);
            baggageTV.setVisibility(View.VISIBLE);
            TextView baggageTitleTV = (TextView) v.findViewById(R.id.baggageClaimTitleTV);
            baggageTitleTV.setText(String.format("%s:", getString(R.string.Baggage_claim)));
            baggageTitleTV.setVisibility(View.VISIBLE);
            // The estimated baggage claim takes priority over the scheduled one. With neither,
            // both the label and the value are hidden.
            if (!AppUtils.isBlank(estimatedBaggage)) {
                baggageTV.setText(estimatedBaggage);
            } else if (!AppUtils.isBlank(baggage)) {
                baggageTV.setText(baggage);
            } else {
                baggageTV.setVisibility(View.GONE);
                baggageTitleTV.setVisibility(View.GONE);
            }

            // transport craft
            final String opName = flight.optString("operator_name");
            final String opNumber = flight.optString("operator_number");
            final boolean hasOpName = !AppUtils.isBlank(opName);
            final boolean hasOpNumber = !AppUtils.isBlank(opNumber);
            String businessBy = AppUtils.emptyIfNull(flight.optString("transport_craft"));
            final boolean hasCraft = !AppUtils.isBlank(businessBy);

            // The craft name is followed by a light grey "Operated by" in HTML and the operator.
            // For example, craft A with operator B and number 9 gives "A Operated by B (9)".
            // Without both operator fields, the company and transport number are used instead when
            // both exist.
            if (hasOpName && hasOpNumber) {
                businessBy += " " + WebViewHelper.colorText(context.getString(R.string.Operated_by), AndroidUtils.toHexColor(AndroidUtils.getColorCompat(getContext(), R.color.light_gray)));
                businessBy += " ";
                businessBy += opName + " (" + opNumber + ")";
            } else {
                // brak danych o operatorze
                if (hasCompany && !AppUtils.isBlank(company) && !AppUtils.isBlank(transportNumber)) {
                    businessBy += " " + WebViewHelper.colorText(context.getString(R.string.Operated_by), AndroidUtils.toHexColor(AndroidUtils.getColorCompat(getContext(), R.color.light_gray)));
                    businessBy += " ";
                    businessBy += company + " (" + transportNumber + ")";
                }
            }
            final boolean businessByIsBlank = AppUtils.isBlank(businessBy);
            if (!businessByIsBlank) {
                ((TextView) v.findViewById(R.id.transportCraftRefTV)).setText(AndroidUtils.htmlToSpanned(businessBy));
                v.findViewById(R.id.transportCraftLL).setVisibility(businessByIsBlank ? View.GONE : View.VISIBLE);
            } else {
                v.findViewById(R.id.transportCraftLL).setVisibility(View.GONE);
            }

            final View baggagePolicyView = v.findViewById(R.id.baggage_policy);
            baggagePolicyView.setVisibility(View.GONE);
            if (flight.has("transport_airline_baggage_allowance_links")) {
                final JSONObject links = flight.optJSONObject("transport_airline_baggage_allowance_links");
                // The URL lookup order is the app locale's language code, then the key equal to
                // the user id, then en. If all three are blank, the policy row stays hidden.
                final String lang = AppPreferences.getInstance(context).locale.getLanguage();
                String url = links.optString(lang);
                if (AppUtils.isBlank(url)) {
                    url = links.optString(SettingsManager.fromContext(context).userId);
                }
                if (AppUtils.isBlank(url)) {
                    url = links.optString("en");
                }
                final boolean isNotBlank = !AppUtils.isBlank(url);
                if (isNotBlank) {
                    baggagePolicyView.setVisibility(View.VISIBLE);
                    baggagePolicyView.setOnClickListener(new TravelFragmentClickListener(this, url, flight, context));
                }
            }

            // class / seat
            final TextView titleTv = (TextView) v.findViewById(R.id.class_title_tv);
            titleTv.setText(String.format("%s:", getString(R.string.Class)));
            final View classInfoLL = v.findViewById(R.id.class_info);
            classInfoLL.setVisibility(View.GONE);
            final boolean hasUserInfos = flight.has("user_infos");
            if (hasUserInfos) {
                final JSONObject userInfos = flight.optJSONObject("user_infos");
                if (userInfos != null && userInfos.length() > 0) {
                    String travelClass = userInfos.optString("transport_class");
                    // Four known class names are matched without regard to case and replaced with
                    // localized strings. Any other value is shown as received.
                    if ("Economy".equalsIgnoreCase(travelClass)) {
                        travelClass = context.getString(R.string.Economy);
                    } else if ("Premium Economy".equalsIgnoreCase(travelClass)) {
                        travelClass = context.getString(R.string.Premium_Economy);
                    } else if ("Business Class".equalsIgnoreCase(travelClass)) {
                        travelClass = context.getString(R.string.Business_Class);
                    } else if ("First Class".equalsIgnoreCase(travelClass)) {
                        travelClass = context.getString(R.string.First_Class);
                    }

                    String seat = userInfos.optString("seat_number");
                    final boolean hasTravelClass = !AppUtils.isBlank(travelClass);
                    final boolean hasSeat = !AppUtils.isBlank(seat);

                    if (hasTravelClass) {
                        classInfoLL.setVisibility(View.VISIBLE);
                        if (hasTravelClass) {
                            ((TextView) v.findViewById(R.id.classRefTV)).setText(travelClass);
                        } else {
                            ((TextView) v.findViewById(R.id.classRefTV)).setText("-");
                        }
                    }

                    // The seat text is written whenever user_infos has entries, with - when no
                    // seat is given, even if the class block above stayed hidden.
                    if (hasSeat) {
                        ((TextView) v.findViewById(R.id.seatRefTV)).setText(seat);
                    } else {
                        ((TextView) v.findViewById(R.id.seatRefTV)).setText("-");
                    }
                }
            }

            // duration
            boolean hasFlightDuration = false;
            final TextView flightDurationView = (TextView) v.findViewById(R.id.flightDurationRefTV);
            flightDurationView.setText("-");
            final long durationTimeMillis = flight.optLong("transport_duration");
            if (durationTimeMillis > 0) {
                hasFlightDuration = true;
                // transport_duration is in seconds and is multiplied by 1000 for the formatter, so
                // 5400 becomes 5,400,000 ms. Zero or a missing value leaves "-".
                flightDurationView.setText(AndroidUtils.formatDaysOrPeriod(context, durationTimeMillis * 1000));
            }

            // comments
            final String comments = flight.optString("comments");

            // reservation
            final String reservation = CheckInHelper.getReservationReference(flight);
            final boolean hasReservation = !AppUtils.isBlank(reservation);
            if (hasReservation) {
                ((TextView) v.findViewById(R.id.reservationRefTV)).setText(reservation);
            } else {
                ((TextView) v.findViewById(R.id.reservationRefTV)).setText("-");
            }

            // These final copies let the anonymous task and listeners below capture values that
            // were built up in non-final variables.
            final String terminal = departureTerminal;
            final String departureState = displayDepartureState;
            final boolean hasDuration = hasFlightDuration;
            final String craft = businessBy;

            new BaseAsyncTask() {
                @Override
                protected Object doInBackground() {
                    try {
                        // Tag names are joined off the UI thread. A failure returns null, which
                        // counts as no tags.
                        return TagTravelLoader.joinTagNames(TripDao.getInstance(TransportFlightDialog.this.getContext()), flight.optJSONArray("tags"));
                    } catch (Exception e) {
                        AndroidUtils.reportException(e, false);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Object mess) {
                    super.onPostExecute(mess);
                    final boolean fragmentExistsIsRemoving = TransportFlightDialog.this.isRemovingOrDetached();
                    if (fragmentExistsIsRemoving) return;

                    final String tag = (String) mess;
                    boolean hasTags = !AppUtils.isBlank(tag);
                    boolean hasComments = !AppUtils.isBlank(comments);
                    String text = "";
                    // With both, comments come first and tags follow on a new line. Otherwise
                    // whichever exists is used, and with neither, the comments block is hidden.
                    if (hasTags && hasComments) {
                        text = comments + "\n" + tag;
                    } else {
                        if (hasTags) {
                            text = tag;
                        } else {
                            if (hasComments) {
                                text = comments;
                            }
                        }
                    }
                    if (!AppUtils.isBlank(text)) {
                        ((TextView) v.findViewById(R.id.commentsTV)).setText(text);
                    } else {
                        v.findViewById(R.id.comments_ll).setVisibility(View.GONE);
                    }

                    // The additional info block is hidden only when there is no duration,
                    // reservation, craft text or comments. Tags do not count in this test.
                    if (!hasDuration && !hasReservation && !hasCraft && !hasComments && AppUtils.isBlank(craft)) {
                        v.findViewById(R.id.additionalInfoLL).setVisibility(View.GONE);
                    } else {
                        // With no airport at all, only the block's top margin is set to zero, and
                        // its other margins keep their values.
                        if (arrivalAirport == null && departureAirport == null) {
                            final View moreInfoLayout = v.findViewById(R.id.additionalInfoLL);
                            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) moreInfoLayout.getLayoutParams();
                            params.setMargins(params.leftMargin, 0, params.rightMargin, params.bottomMargin);
                            moreInfoLayout.setLayoutParams(params);
                            moreInfoLayout.requestLayout();
                        }
                    }
                }
            }.execute(new Void[0]);

            final View onBoardLayout = v.findViewById(R.id.on_board_layout);
            onBoardLayout.setVisibility(View.GONE);
            final boolean hasAmenities = flight.has("user_transport_amenities");
            if (hasAmenities) {
                final JSONObject amenities = flight.optJSONObject("user_transport_amenities");
                if (amenities != null && amenities.length() > 0) {
                    onBoardLayout.setVisibility(View.VISIBLE);
                    boolean hasWifi = amenities.optBoolean("has_wifi");
                    // Each amenity view gets one glyph letter in the amenities font. It is dark
                    // grey when the amenity is available and light grey otherwise.
                    bindAmenity(R.id.amenities_wifi_tv, "f", hasWifi);
                    boolean hasFreshFood = amenities.optBoolean("has_fresh_food");
                    bindAmenity(R.id.amenities_food_tv, "e", hasFreshFood);
                    boolean hasPower = amenities.optBoolean("has_power");
                    bindAmenity(R.id.amenities_power_tv, "h", hasPower);
                    boolean hasEntertainment = amenities.optBoolean("has_entertainment");
                    bindAmenity(R.id.amenities_entertainment_tv, "c", hasEntertainment);

                    View detailBtn = v.findViewById(R.id.see_detail_amenities_tv);
                    detailBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The detail dialog receives the whole flight object, not only the
                            // amenities.
                            AmenitiesDialog.show(getChildFragmentManager(), flight);
                        }
                    });
                }
            }

            //region Navigation
            View navigationBarView = v.findViewById(R.id.mapRouteBtn);
            navigationBarView.setVisibility(View.GONE);

            // toolbar section
            v.findViewById(R.id.airport_tranfer_link_tv).setVisibility(View.GONE);
            // These service rows start hidden, and AirportServicesTask shows the ones whose keys
            // are in its map.
            v.findViewById(R.id.purchase_baggage_protection).setVisibility(View.GONE);
            v.findViewById(R.id.parking_rental_ll).setVisibility(View.GONE);
            v.findViewById(R.id.uberRB).setVisibility(View.GONE);
            v.findViewById(R.id.lyft_l).setVisibility(View.GONE);

            // location is rebuilt on every bind from the departure airport, with -500 when there
            // is none. isValidAirport gates the route button here and the ride rows in
            // AirportServicesTask.
            location = new Location(LocationManager.NETWORK_PROVIDER);
            double lt = -500, lg = -500;
            if (departureAirport != null) {
                lt = departureAirport.optDouble("latitude");
                lg = departureAirport.optDouble("longitude");
            }
            location.setLongitude(lg);
            location.setLatitude(lt);

            final boolean isValidAirport = MapUtils.isValidLocation(location);
            if (isValidAirport) {
                navigationBarView.setVisibility(View.VISIBLE);
                // This listener is replaced by the one AirportServicesTask attaches when the map
                // has a ride entry.
                navigationBarView.setOnClickListener(new TripRefreshClickListener(this));
            }

            // add ancillary options
            new AirportServicesTask(this,
                    departureCityText,
                    flight,
                    estimatedDeparture,
                    departure,
                    departureAirport,
                    v.findViewById(R.id.airport_tranfer_link_tv),
                    v,
                    transportNumber,
                    reservation,
                    v.findViewById(R.id.purchase_baggage_protection),
                    v.findViewById(R.id.parking_rental_ll),
                    v.findViewById(R.id.departureLoungeLL),
                    isValidAirport,
                    v.findViewById(R.id.uberRB),
                    context,
                    navigationBarView,
                    v.findViewById(R.id.lyft_l)).execute();

            // check-in
            bindCheckInButtons(v, context, flight, departure, offsetDeparture);
            //endregion

            //region trip management
            editButton.setVisibility(View.GONE);
            // The edit button appears only when hk_and_creator_id equals the rank field of the
            // user loaded from preferences.
            if (flight.has("hk_and_creator_id")) {
                if (flight.optInt("hk_and_creator_id") == AppPreferences.getInstance(context).loadUser(context).rank) {
                    editButton.setVisibility(View.VISIBLE);
                    editButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            FlightResultDialog.showFlightResult(getChildFragmentManager(), flight.toString(), true);
                        }
                    });
                }
            }
            //endregion

            //region departure airport guide offer
            final View.OnClickListener depClick = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With no departure airport, tapping does nothing.
                    if (departureAirport == null) {
                        return;
                    }

                    // The guide opens with the estimated time when one exists, otherwise the
                    // scheduled time. The gate is the estimated gate when one exists, otherwise
                    // departure_gate, and false marks the departure side.
                    openAirportGuide(
                            departureAirport.optString("iata"),
                            departureState,
                            depGate,
                            AppUtils.isBlank(estimatedDeparture) ? departure : estimatedDeparture,
                            hasGate ? depGate : flight.optString("departure_gate"),
                            terminal,
                            false,
                            new org.mapsforge.geo.GeoCoordinate(departureAirport.optDouble("latitude"), departureAirport.optDouble("longitude")),
                            departureAirport.optString("name"),
                            previousFlightId);
                }
            };
            final View depGuide = v.findViewById(R.id.dep_airport_guide_ll);
            final View arrGuide = v.findViewById(R.id.arr_airport_guide_ll);
            depGuide.setVisibility(View.GONE);
            arrGuide.setVisibility(View.GONE);
            // Both guide rows start hidden, and a row appears only when a guide matches its
            // airport key. Click listeners are attached right away, so a row works as soon as it
            // is shown.
            new AsyncTask<Void, Void, Boolean[]>() {

                @Override
                protected Boolean[] doInBackground(Void... params) {
                    try {
                        // Slot 0 is the departure airport and slot 1 the arrival airport. Each
                        // slot stays false when its airport is absent, and a failure gives null,
                        // which leaves both rows hidden.
                        final Boolean[] result = new Boolean[2];
                        result[0] = false;
                        if (departureAirport != null) { // departure airport
                            String perma = departureAirport.optString("iata");
                            perma = perma.toLowerCase() + "_airport";
                            result[0] = GuideQueries.matchesQuery(TripDao.getInstance(getContext()), perma, false, true, false);
                        }
                        result[1] = false;
                        if (arrivalAirport != null) { // arrival airport
                            String perma = arrivalAirport.optString("iata");
                            perma = perma.toLowerCase() + "_airport";
                            result[1] = GuideQueries.matchesQuery(TripDao.getInstance(getContext()), perma, false, true, false);
                        }
                        return result;
                    } catch (Exception e) {
                        AndroidUtils.reportException(e, false);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Boolean[] booleans) {
                    super.onPostExecute(booleans);

                    final boolean fragmentExistsIsRemoving = isRemovingOrDetached();
                    if (fragmentExistsIsRemoving) return;
                    if (booleans == null) return;

                    depGuide.setVisibility(booleans[0] ? View.VISIBLE : View.GONE);
                    arrGuide.setVisibility(booleans[1] ? View.VISIBLE : View.GONE);
                }
            }.execute();

            depGuide.setOnClickListener(depClick);

            // The same arrival listener serves the arrival guide row and the arrival photo.
            final View.OnClickListener arrivalGuideTap = new TripCardClickListener(this, arrivalAirport, departureState, arrGate, estimatedArrival, arrival, hasArrGate, flight, arrivalTerminal, previousFlightId);
            arrGuide.setOnClickListener(arrivalGuideTap);
            //endregion

            int sectionHeight = AppPreferences.getInstance(v.getContext()).screenHeight / 5;
            // Photo height is a fifth of the stored screen height, so 1920 gives 384. A photo
            // stays hidden until its image loads and is hidden again if loading fails.
            if (departureAirport != null && !AppUtils.isBlank(departureAirport.optString("iata"))) {
                final ImageViewWithCallBack photo = (ImageViewWithCallBack) v.findViewById(R.id.photo_airport_iv);
                photo.setOnClickListener(depClick);
                photo.getLayoutParams().height = sectionHeight;
                photo.setVisibility(View.GONE);
                photo.setImageCallBack(new ImageCallback() {
                    @Override
                    public void onImageLoaded() {
                        photo.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public boolean onImageFailed() {
                        photo.setVisibility(View.GONE);
                        return false;
                    }
                });
                String code = departureAirport.optString("iata").toLowerCase();
                // The cache name is the lowercased iata code after withArSuffix, stored in the map
                // directory.
                code = paths.withArSuffix(code);

                // The static map image is centred on the airport at zoom 14 and 640 by 640 pixels,
                // using the map key from resources.
                final String mapsApi = String.format("https://maps.googleapis.com/maps/api/staticmap?center=%s,%s&zoom=14&size=640x640&key=%s",
                        departureAirport.optDouble("latitude"),
                        departureAirport.optDouble("longitude"),
                        context.getString(R.string.map_key));
                ImageLoader.load(code,
                        mapsApi,
                        photo,
                        paths.getMapDir(),
                        Priority.IMMEDIATE
                );
            } else {
                v.findViewById(R.id.photo_airport_iv).setVisibility(View.GONE);
            }
            // The arrival photo is skipped in layover mode, where the whole arrival section is
            // hidden.
            if (!isFromLayover && arrivalAirport != null && !AppUtils.isBlank(arrivalAirport.optString("iata"))) {
                final ImageViewWithCallBack photo = (ImageViewWithCallBack) v.findViewById(R.id.photo_airport_arr_iv);
                photo.setOnClickListener(arrivalGuideTap);
                photo.getLayoutParams().height = sectionHeight;
                photo.setVisibility(View.GONE);
                photo.setImageCallBack(new ImageCallback() {
                    @Override
                    public void onImageLoaded() {
                        photo.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public boolean onImageFailed() {
                        photo.setVisibility(View.GONE);
                        return false;
                    }
                });
                String code = arrivalAirport.optString("iata").toLowerCase();
                code = paths.withArSuffix(code);

                final String mapsApi = String.format("https://maps.googleapis.com/maps/api/staticmap?center=%s,%s&zoom=14&size=640x640&key=%s",
                        arrivalAirport.optDouble("latitude"),
                        arrivalAirport.optDouble("longitude"),
                        context.getString(R.string.map_key));
                ImageLoader.load(code,
                        mapsApi,
                        photo,
                        paths.getMapDir(),
                        Priority.IMMEDIATE
                );
            } else {
                v.findViewById(R.id.photo_airport_arr_iv).setVisibility(View.GONE);
            }

            final View transportationTV = v.findViewById(R.id.ground_transportation_ll);
            transportationTV.setVisibility(View.GONE);
            // Ground transport for the arrival airport is looked up off the UI thread, and the row
            // stays hidden until that task shows it.
            new AirportInfoTask(this, arrivalAirport, transportationTV).execute();

            // grab a taxi
            v.findViewById(R.id.dep_airport_grab_ll).setVisibility(View.GONE);

            // In layover mode the connection time, the layover section and a next-flight link
            // replace the arrival section. Otherwise the arrival section shows with a weather
            // fragment.
            if (isFromLayover) {
                // remaining time between this flight and the next one
                int timeValue = flight.optInt("to_layover_remaining_time");
                TextView text = (TextView) v.findViewById(R.id.connexion_time_tv);

                // show layout if the time value is set
                if (timeValue > 0) {
                    text.setVisibility(View.VISIBLE);
                    text.setText(getString(R.string.Your_connection_time_is_STRING__, AndroidUtils.formatDurationDaysHoursMinutes(getContext(), (long) timeValue)));
                } else {
                    text.setVisibility(View.GONE);
                }

                // display the layover layout which offers to access the next flight
                v.findViewById(R.id.layover_layout).setVisibility(View.VISIBLE);

                // hide arrival layout
                v.findViewById(R.id.arrival_layout).setVisibility(View.GONE);

                // set clickable listener to the go to next flight button
                v.findViewById(R.id.go_to_next_flight_layout).setOnClickListener(new NextFlightClickListener(this, nextFlightId));
            } else {
                // display arrival layout
                v.findViewById(R.id.layover_layout).setVisibility(View.GONE);
                v.findViewById(R.id.arrival_layout).setVisibility(View.VISIBLE);

                // add the weather fragment for the arrival city
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                try {
                    double lat = -500, lon = -500;
                    if (arrivalAirport != null) {
                        lat = arrivalAirport.optDouble("latitude");
                        lon = arrivalAirport.optDouble("longitude");
                    }
                    // Weather is added when the coordinates are valid or an arrival city name
                    // exists, so a city alone is enough. The fragment tag matches the lookup in
                    // onDestroy.
                    if (MapUtils.isValidCoordinate(lat, lon) || !AppUtils.isBlank(arrivalCityText)) {
                        transaction.add(R.id.fragment_container_weather, TransportWeatherFragment.newInstanceAt(arrivalCityText, lat, lon), TransportWeatherFragment.class.toString());
                        transaction.commit();
                    }
                } catch (Exception e) {
                    AndroidUtils.reportException(e, false);
                }
            }

            v.findViewById(R.id.shareBtn).setOnClickListener(new ShareFlightClickListener(this, flight));
        } catch (Exception ex) {
            AndroidUtils.reportException(ex, false);
            // Any binding failure closes the dialog instead of leaving it partly filled.
            dismiss();
        }
    }

    private void bindAmenity(int id, String value, boolean isActive) {
        // getView is used, so this does nothing before the view exists or after it is destroyed.
        final View view = getView();
        if (view == null) {
            return;
        }

        final TextView tv = (TextView) view.findViewById(id);
        tv.setTypeface(FontCache.getFlightAmenitiesFont(getContext()));

        tv.setText(value);
        tv.setTextColor(isActive ? darkGreyColor : lightGreyColor);
    }

    private void openDirections(Location current, Location dest, String departureAirport) {
        final boolean isValidAirport = MapUtils.isValidLocation(dest);

        // With a valid destination, the maps URL routes between two coordinate pairs. Otherwise
        // the destination is the departureAirport text.
        final String startPos = isValidAirport ?
                String.format("https://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s",
                        String.valueOf(current.getLatitude()).replace(',', '.'),
                        String.valueOf(current.getLongitude()).replace(',', '.'), String.valueOf(dest.getLatitude()).replace(',', '.'),
                        String.valueOf(dest.getLongitude()).replace(',', '.'))
                :
                String.format("https://maps.google.com/maps?saddr=%s,%s&daddr=%s",
                        String.valueOf(current.getLatitude()).replace(',', '.'),
                        String.valueOf(current.getLongitude()).replace(',', '.'),
                        departureAirport);
        Navigator.openUrlInBrowser(startPos, (BaseMtripActivity) getActivity());
    }

    private void bindCheckInButtons(final View v, final Context context, final JSONObject flight, final String departure, final String timeZone) {
        final View checkInLL = v.findViewById(R.id.filghtCheckingLL);
        checkInLL.setVisibility(View.GONE);

        final View manadgeLL = v.findViewById(R.id.manadgeFlightLL);
        manadgeLL.setVisibility(View.GONE);

        // Without a time zone, no lookup runs and both check-in rows stay hidden.
        boolean isTimeZoneBlank = AppUtils.isBlank(timeZone);
        if (!isTimeZoneBlank) {
            new AsyncTask<Void, Void, Boolean[]>() {
                @Override
                protected Boolean[] doInBackground(Void... params) {
                    try {
                        return VoyageQueries.getMainFlightAndCheckIn(TripDao.getInstance(getContext()));
                    } catch (Exception e) {
                        AndroidUtils.reportException(e, false);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Boolean[] result) {
                    super.onPostExecute(result);
                    final boolean fragmentExistsIsRemoving = isRemovingOrDetached();
                    if (fragmentExistsIsRemoving) return;
                    if (result == null) return;

                    try {
                        final SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        // result[0] enables the check-in button and result[1] the manage button.
                        // Both calls share one parser, and each call sets that parser to the
                        // departure zone before parsing.
                        if (result[0]) {
                            showCheckInButton(TransportFlightDialog.this, v, context, flight, departure, timeZone, checkInLL, parser);
                        }

                        if (result[1]) {
                            showManageButton(TransportFlightDialog.this, v, context, flight, departure, timeZone, manadgeLL, parser);
                        }
                    } catch (Exception e) {
                        AndroidUtils.reportException(e, false);
                    }
                }
            }.execute();
        }
    }

    private static void showCheckInButton(TransportFlightDialog f, View v, Context context, JSONObject flight, String departure, String timeZone, View checkInLL, SimpleDateFormat parser) {
        // check in link
        final String link = CheckInLinks.getCheckInLink(context, flight);
        final boolean isLinkBlank = AppUtils.isBlank(link);
        if (!isLinkBlank) {
            // The departure is read in the airport's own zone, so 10:00 in a zone at UTC-4 becomes
            // 14:00 UTC. An unknown zone id falls back to GMT, and a parse error leaves
            // startMillis at -1.
            parser.setTimeZone(TimeZone.getTimeZone(timeZone));
            long startMillis = -1;
            try {
                startMillis = parser.parse(departure).getTime();
            } catch (ParseException e) {
                AndroidUtils.reportException(e, false);
            }

            final long endMillis = EventIntentService.secondsUntil(startMillis);
            // Hours come from integer division, which truncates toward zero. If secondsUntil
            // returns -1800, hourDiff is 0 and the button still shows; from -3600 on, it hides.
            final long hourDiff = (endMillis / 60) / 60;

            if (hourDiff >= 0) {
                checkInLL.setVisibility(View.VISIBLE);
                // The listener carries startMillis, which openCheckIn uses for its 24-hour check.
                v.findViewById(R.id.flightCheckBtn).setOnClickListener(new CheckInClickListener(f, startMillis, link, flight, context));
            }
        }
    }

    private static void showManageButton(TransportFlightDialog f, View v, Context context, JSONObject flight, String departure, String timeZone, View manadgeLL, SimpleDateFormat parser) {
        // set manage flight
        final boolean hasManageFlightUrl = flight.has("transport_airline_manage_flight_url");
        if (hasManageFlightUrl) {
            final String lang = AppPreferences.getInstance(context).locale.getLanguage();
            final JSONObject manadgeFlight = flight.optJSONObject("transport_airline_manage_flight_url");
            // The URL lookup order is the locale language, then the user id key, then en, the same
            // order as the baggage policy link.
            String url = manadgeFlight.optString(lang);
            if (AppUtils.isBlank(url)) {
                url = manadgeFlight.optString(SettingsManager.fromContext(context).userId);
            }
            if (AppUtils.isBlank(url)) {
                url = manadgeFlight.optString("en");
            }

            final boolean isUrlBlank = AppUtils.isBlank(url);
            if (!isUrlBlank) {
                parser.setTimeZone(TimeZone.getTimeZone(timeZone));
                long startMillis = -1;
                try {
                    startMillis = parser.parse(departure).getTime();
                } catch (ParseException e) {
                    AndroidUtils.reportException(e, false);
                }

                final long endMillis = EventIntentService.secondsUntil(startMillis);
                final long hourDiff = (endMillis / 60) / 60;

                // The same truncating hour check as check-in decides whether the manage row shows.
                if (hourDiff >= 0) {
                    manadgeLL.setVisibility(View.VISIBLE);
                    TextView widget = (TextView) v.findViewById(R.id.manadgeFlightBtn);
                    TextViewCompat.setAutoSizeTextTypeWithDefaults(widget, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                    widget.setOnClickListener(new TripLinkClickListener(f, url, flight, context));
                }
            }
        }
    }

    void openLyftRide() {
        // The permission result is compared with fixed codes: 1149 opens a settings prompt, 1140
        // and 1148 do nothing, and any other value moves on to the location check.
        final int permissionState = checkLocationPermission(52);
        if (permissionState != 1140 && permissionState != 1148) {
            if (permissionState == 1149) {
                final Context context = getContext();
                Navigator.showConfirmDialog(getChildFragmentManager(), context.getString(R.string.Cancel),
                        context.getString(R.string.Settings),
                        context.getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__,
                                context.getString(R.string.app_icone_name)), 1445, null);
                return;
            }
            final boolean locationDisabled = ((BaseMtripActivity) getActivity())
                    .checkGpsEnabled(R.string.We_are_not_able_to_locate_your_position__Please_check_your_GPS_settings);
            // Without a last known fix, a progress view shows and a location request tagged with
            // the ride row id starts. onLocationResult then builds the same ride URL.
            if (!locationDisabled) {
                final Location lastLocation = LocationProvider.getInstance().getLastLocation();
                if (lastLocation == null) {
                    ((BaseMtripActivity) getActivity()).showProgress(95);
                    LocationService.requestLocationForActivity((BaseMtripActivity) getActivity(), true, R.id.lyft_l);
                    return;
                }
                BaseWebViewDialog.openUrlDialog(getChildFragmentManager(), -1,
                        String.format(Locale.US, "https://lyft.com/ride?id=lyft&pickup[latitude]=%f&pickup[longitude]=%f&destination[latitude]=%f&destination[longitude]=%f",
                                lastLocation.getLatitude(), lastLocation.getLongitude(), location.getLatitude(), location.getLongitude()),
                        true, false);
            }
        }
    }

    void requestRouteLocation() {
        requestLocation(R.id.mapRouteBtn, true);
    }

    void openPartnerLink(Context context, AncillaryModel link, String departureIata, String flightNumber, String departureDate, String reservation, String airlineIcao) {
        // The argument order puts the reservation into CarrierLinkTask's routeName and the ICAO
        // code into its airlineCode.
        new CarrierLinkTask(this, context, link, reservation, departureIata, airlineIcao, flightNumber, departureDate).execute();
    }

    void openParkingLink(Context context, AncillaryModel link, String departureIata, String departureDate, String departureTime) {
        new FlightLinkTask(this, context, link, departureIata, departureDate, departureTime).execute();
    }

    void openBaggagePolicy(String url, JSONObject flight, Context context) {
        // The policy page opens in the flight's web dialog with the check-in script, passing false
        // where check-in and manage pass true.
        Navigator.showWebDialog(-1, (BaseMtripActivity) getActivity(), url, CheckInHelper.buildCheckInScript(flight, context), flight.optInt("id"), false);
    }

    void openRoute() {
        // A cached fix opens directions at once. Otherwise a location request for the route button
        // ends in onLocationResult.
        final Location lastLocation = LocationProvider.getInstance().getLastLocation();
        if (lastLocation != null) {
            openDirections(lastLocation, location, departureAirportCode);
            return;
        }
        requestLocation(R.id.mapRouteBtn, true);
    }

    void openArrivalAirportGuide(JSONObject arrivalAirport, String flightState, String estimatedGate, String estimatedArrival,
                                 String arrival, boolean hasEstimatedGate, JSONObject flight, String terminal, int previousFlightId) {
        // A null arrival airport opens nothing. Otherwise the time and gate follow the same
        // estimate-first rule as the departure guide, and true marks the arrival side.
        if (arrivalAirport != null) {
            openAirportGuide(arrivalAirport.optString("iata"), flightState, estimatedGate,
                    AppUtils.isBlank(estimatedArrival) ? arrival : estimatedArrival,
                    hasEstimatedGate ? estimatedGate : flight.optString("arrival_gate"), terminal, true,
                    new org.mapsforge.geo.GeoCoordinate(arrivalAirport.optDouble("latitude"), arrivalAirport.optDouble("longitude")),
                    arrivalAirport.optString("name"), previousFlightId);
        }
    }

    void openNextFlight(int flightId) {
        TravelNavigator.loadTransportAndOpen((BaseMtripActivity) getActivity(), getChildFragmentManager(), null, flightId);
    }

    void shareFlight(JSONObject flight) {
        try {
            // The flight JSON text goes to the activity's fragment manager, and any failure is
            // only reported.
            ItemDialogLauncher.show(getActivity().getSupportFragmentManager(), flight.toString());
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
        }
    }

    void openCheckIn(long departureMillis, String url, JSONObject flight, Context context) {
        // Whole hours use truncating division, so 90000 seconds gives 25 hours and the unavailable
        // dialog, while 89999 gives 24 and the page opens. The earlier dialog under the same tag
        // is removed before the new one is shown.
        if (EventIntentService.secondsUntil(departureMillis) / 60 / 60 > 24) {
            final FragmentManager fm = getActivity().getSupportFragmentManager();
            try {
                FragmentTransaction transaction = fm.beginTransaction();
                Fragment previous = fm.findFragmentByTag("vtwocd");
                if (previous != null) {
                    transaction.remove(previous);
                }
                transaction.commit();
            } catch (Exception e) {
                // the previous dialog could not be removed
            }
            CheckInUnavailableDialog dialog = new CheckInUnavailableDialog();
            dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
            dialog.show(fm, "vtwocd");
            return;
        }
        Navigator.showWebDialog(-1, (BaseMtripActivity) getActivity(), url, CheckInHelper.buildCheckInScript(flight, context), flight.optInt("id"), true);
    }

    void openManageFlight(String url, JSONObject flight, Context context) {
        // This opens the same web dialog as check-in, but without the time check.
        Navigator.showWebDialog(-1, (BaseMtripActivity) getActivity(), url, CheckInHelper.buildCheckInScript(flight, context), flight.optInt("id"), true);
    }
}
