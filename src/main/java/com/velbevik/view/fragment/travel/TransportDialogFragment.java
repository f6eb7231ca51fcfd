/*
 * Shows one transport booking (a flight, a train or another kind) as a full-screen dialog, built
 * from a JSON string passed as the "mess" argument. showDialog stores that string, and
 * onViewCreated hands it to bindTransport, which fills every section of the inflated layout:
 * header logo and codes, cities, company and number, departure and arrival blocks, seat, class,
 * duration, extra info, action buttons, directions and arrival weather. bindTransport also keeps
 * the departure point and airport name in fields, which onLocationResult and the ride button read
 * later to build a route or a pickup. Tag names and ride permission load on background tasks whose
 * results are applied only while the fragment is still attached. For trains, the update button
 * re-syncs the voyage and calls bindTransport again with fresh JSON, so each section sets its own
 * visibility on every pass.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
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
import com.velbevik.model.DestinationQueries;
import com.velbevik.model.TagTravelLoader;
import com.velbevik.model.VoyageQueries;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.FontCache;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.TripUtils;
import com.velbevik.uber.UberRideLauncher;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.task.BaseAsyncTask;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.accommodation.ItemDialogs;
import com.velbevik.view.fragment.accommodation.TransportFormFragment;
import com.velbevik.view.fragment.weather.TransportWeatherFragment;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONObject;

/**
 * fonction: gerer les informations du transport
 * description:
 * - afficher les informations du transport (avion, train, bus...)
 * - supprimer et mettrer a jour des informations de transport
 */

public class TransportDialogFragment extends BaseTravelFragment {

    /**
     * Departure point, rebuilt by each bindTransport pass from the departure airport's latitude
     * and longitude when that object exists, otherwise from departure_lat and departure_lng.
     * onLocationResult reads it as the route destination and the ride button as the pickup point.
     */
    Location location;
    /**
     * Departure airport name from the JSON. onLocationResult uses it as a text destination when
     * location fails MapUtils.isValidLocation, and together with the coordinates it decides
     * whether the directions section is shown.
     */
    private String departureAirport;


    /**
     * methode:
     *  - afficher le dialogue des informations du transport
     */
    public static void showDialog(FragmentManager fragmentManager, String message) {
        //remove this fragment if is exist
        removeExistingDialog(fragmentManager, TransportDialogFragment.class.toString());
        // A previous dialog under the same tag is removed first so repeated calls do not leave an
        // older instance on screen. The class-name string is the tag for both that removal and
        // show() below, so the two must stay equal.
        TransportDialogFragment fragment = new TransportDialogFragment();
        fragment.setStyle(STYLE_NORMAL, com.aruba.guide.R.style.Theme_Mtrip_Dialog_FullScreen);

        //message : contient les informations du transport
        Bundle arguments = new Bundle();
        // The message must be the transport JSON text. bindTransport parses it, and an unparseable
        // string is caught and reported there, leaving the layout as inflated.
        arguments.putString("mess", message);
        arguments.putBoolean("from_edit", false);
        fragment.setArguments(arguments);

        fragment.show(fragmentManager, TransportDialogFragment.class.toString());
    }// fin showDialog


    /**
     * methode:
     *  - creer la vue
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Every id looked up in bindViews and bindTransport must exist in this layout. A missing
        // id throws inside bindTransport, where the catch reports it and the rest of the binding
        // is skipped.
        return inflater.inflate(com.aruba.guide.R.layout.voyage_transport_dialog, container);
    } // en onCreateView


    /**
     * methode: utiliser pour afficher l'itineriare sur lemap de google
     */
    @Override
    public final void onLocationResult(final int requestCode, final int id, final Location origin) {
        // Only results tagged with the mapRouteBtn id are handled. That is the id passed to
        // requestLocation by the route button's click listener and by the permission callback, and
        // origin is the position delivered with that result.
        if (id == com.aruba.guide.R.id.mapRouteBtn) {
            String url = null;
            Location dest = location;
            String addr = departureAirport;
            // With valid stored coordinates, both ends are lat,lng pairs: origin 48.85,2.35 and a
            // stored point 49.0,2.55 give saddr=48.85,2.35&daddr=49.0,2.55. Otherwise the
            // departure airport name becomes the daddr text, which still produces a route as long
            // as that name is not blank.
            boolean hasCoords = MapUtils.isValidLocation(dest);
            if (hasCoords) {
                url = String.format("https://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s",
                        String.valueOf(origin.getLatitude()).replace(',', '.'), String.valueOf(origin.getLongitude()).replace(',', '.'),
                        String.valueOf(dest.getLatitude()).replace(',', '.'), String.valueOf(dest.getLongitude()).replace(',', '.'));
            } else {
                // Pas de coordonnees : destination par le nom de l'aeroport de depart
                url = String.format("https://maps.google.com/maps?saddr=%s,%s&daddr=%s",
                        String.valueOf(origin.getLatitude()).replace(',', '.'), String.valueOf(origin.getLongitude()).replace(',', '.'),
                        addr);
            }

            // The hosting activity is cast to BaseMtripActivity, so this dialog must run inside
            // that activity type or the cast throws.
            Navigator.openUrlInBrowser(url, (BaseMtripActivity) getActivity());
        }
    } // en openMapRoute


    /**
     * methode:
     *  - ouvrir l'itineraire si la permission est accordee
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 12 is accepted and ignored. Codes 51 and 5151 both retry the route.
        switch (requestCode) {
            case 12:
                break;

            // Open the route
            case 51:
            case 5151:
                // The route is retried only when the first entry of the result was granted. An
                // empty result, which the platform delivers when the request is interrupted, or a
                // denial does nothing, so the user has to tap the button again.
                if ((grantResults != null) && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Uses the same mapRouteBtn id as the click listener, so the location result
                    // reaches the branch in onLocationResult.
                    requestLocation(com.aruba.guide.R.id.mapRouteBtn, true);
                }
                break;
        }// fin switch
    }//fin onRequestPermissionsResult


    /**
     * - methode : rappeler lors de la creation de la vue
     *  - bind les element de la vue par les informations du transport
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // "mess" is set only by showDialog. A fragment created any other way has no arguments, so
        // getArguments() returns null and this line throws before any binding.
        String message = getArguments().getString("mess");
        bindTransport(view, message);
    }// fin onViewCreated



    @Override
    public void onDestroy() {
        // Drops the departure point and name held since the last bindTransport pass. Only a new
        // bindTransport call fills them again.
        super.onDestroy();
        // Cleaning
        location = null;
        departureAirport = null;
    }//fin onDestroy


    /**
     *  - bind les vue par id
     *  - cacher le bouton de suppression
     */
    @Override
    protected final void bindViews(final View view) {
        super.bindViews(view);
        // The delete waiting button starts hidden. bindTransport shows it again only when the
        // stored user's rank equals the booking's hk_and_creator_id.
        view.findViewById(com.aruba.guide.R.id.waitingDeleteBtn).setVisibility(View.GONE);
    }// fin de bindViews


    private void bindTransport(final View view, final String message) {
        // Outer guard. A bad JSON string, or any exception before the inner try, is reported
        // non-fatally, and the sections not yet reached keep their current state, which on a
        // rebind means values from the previous pass.
        try {
            final Context context = view.getContext();
            // Fields are read with the opt getters, which return "", 0, false or null for missing
            // keys instead of throwing. An absent field therefore just hides its row rather than
            // aborting the binding.
            JSONObject options = new JSONObject(message);
            String smallLogoUrl = options.optString("company_logo_small");
            ImageView iv = view.findViewById(com.aruba.guide.R.id.hearderTransportLogoIV);
            boolean isBlank = AppUtils.isBlank(smallLogoUrl);
            // The logo is shown and loaded only for a non-blank small logo URL. Its cache key is
            // the fixed prefix plus the lowercased AppUtils.getFileName result, stored in the
            // app's graphics directory.
            if(!isBlank){
                iv.setVisibility(isBlank? View.GONE : View.VISIBLE);
                ImageLoader.load("picture_company_logo_img_" + String.valueOf(AppUtils.getFileName(smallLogoUrl).toLowerCase()), smallLogoUrl, iv, AppPaths.getInstance(context).getGraphicsDir());
            }else iv.setVisibility(View.GONE);

            /**
             * Display IATA CODE if found
             */
            // Load option Departure airport if exist
            final JSONObject transport_departure_airport = options.optJSONObject("transport_departure_airport");
            // Load option Arrival airport if exist
            final JSONObject transport_arrival_airport = options.optJSONObject("transport_arrival_airport");


            final TextView arrivalCodeTitle = view.findViewById(com.aruba.guide.R.id.codeArrivalTitleTV);

            boolean hasArrivalAirportCode = false;
            // Each code title is hidden first and shown only when its airport object carries a
            // non-blank iata value. The two has*AirportCode flags then drive the header styling
            // further down.
            arrivalCodeTitle.setVisibility(View.GONE);
            if(transport_arrival_airport != null) {
                String iata = transport_arrival_airport.optString("iata");
                boolean blank = AppUtils.isBlank(iata);
                if(!blank){
                    arrivalCodeTitle.setVisibility(blank? View.GONE : View.VISIBLE);
                    arrivalCodeTitle.setText(iata);
                    hasArrivalAirportCode = true;
                }
            }
            final TextView departureCodeTitle = view.findViewById(com.aruba.guide.R.id.codeDepartureTitleTV);

            boolean hasDepartureAirportCode = false;
            departureCodeTitle.setVisibility(View.GONE);
            if(transport_departure_airport != null) {
                String iata = transport_departure_airport.optString("iata");
                boolean blank = AppUtils.isBlank(iata);
                if(!blank){
                    departureCodeTitle.setVisibility(blank? View.GONE : View.VISIBLE);
                    departureCodeTitle.setText(iata);
                    hasDepartureAirportCode = true;
                }
            }


            // transport_type picks the header image and the icon glyph. Compared
            // case-insensitively with "Train", it also gates the departure time, the update button
            // and the disclaimer.
            final String transportType = options.optString("transport_type");

            ((ImageView) view.findViewById(com.aruba.guide.R.id.travelHeaderIV)).setImageResource(TripUtils.getTransportIconRes(transportType));

            final TextView iconTransportMode = view.findViewById(com.aruba.guide.R.id.iconTransportMode);
            iconTransportMode.setText(TripUtils.getTransportIconCode(transportType));
            // The glyph is a character code rendered with the app's icon font, so the text and
            // typeface have to change together.
            iconTransportMode.setTypeface(FontCache.getMtripFont(context));
            iconTransportMode.setBackgroundColor(AndroidUtils.getColorCompat(context, com.aruba.guide.R.color.darkGreyColor_pressed));


            /**
             * Display departure and arrival cities
             */
            final String departureCity = options.optString("departure_city");
            final String arrivalCity = options.optString("arrival_city");
            boolean hasDepartureCity = !AppUtils.isBlank(departureCity);
            boolean hasArrivalCity = !AppUtils.isBlank(arrivalCity);
            final TextView departureCityNameTV = view.findViewById(com.aruba.guide.R.id.departureTitleTV);
            final TextView arrivalCityNameTV = view.findViewById(com.aruba.guide.R.id.arrivalTitleTV);

            // A missing city gets empty text instead of being hidden, so both title slots keep
            // their place. For example, departure "Oslo" with a blank arrival city sets "Oslo" and
            // "".
            if(hasDepartureCity && hasArrivalCity) {
                departureCityNameTV.setText(departureCity);
                arrivalCityNameTV.setText(arrivalCity);
            }else if(hasDepartureCity){
                departureCityNameTV.setText(departureCity);
                arrivalCityNameTV.setText("");
            }else if(hasArrivalCity){
                departureCityNameTV.setText("");
                arrivalCityNameTV.setText(arrivalCity);
            }else{
                arrivalCityNameTV.setText("");
                departureCityNameTV.setText("");
            }
            final Typeface normalFont = FontCache.getOpenSansRegular(context);
            final Typeface boldFont = FontCache.getRobotoCondensedBold(context);
            // Codes appear only as a pair: with both present, the codes turn bold and the cities
            // regular. With only one present, such as a departure code but no arrival code, both
            // codes are hidden again and the cities take the bold font, so the header never shows
            // a lone code.
            if(hasArrivalAirportCode && hasDepartureAirportCode){
                departureCityNameTV.setTypeface(normalFont);
                arrivalCityNameTV.setTypeface(normalFont);
                arrivalCodeTitle.setVisibility(View.VISIBLE);
                departureCodeTitle.setVisibility(View.VISIBLE);
                arrivalCodeTitle.setTypeface(boldFont);
                departureCodeTitle.setTypeface(boldFont);
            }else {
                departureCityNameTV.setTypeface(boldFont);
                arrivalCityNameTV.setTypeface(boldFont);
                arrivalCodeTitle.setVisibility(View.GONE);
                departureCodeTitle.setVisibility(View.GONE);
                arrivalCodeTitle.setTypeface(normalFont);
                departureCodeTitle.setTypeface(normalFont);
            }


            // afficher le nom de la companie et le numero du transport
            final String airlineCompany = options.optString("airline_company");
            final boolean hasAirLine = !AppUtils.isBlank(airlineCompany);
            final String transportNumber = options.optString("transport_number");
            final boolean hasTransportNumber = !AppUtils.isBlank(transportNumber);
            final TextView transportNumberView = view.findViewById(R.id.transporNumberValueTV);
            // The row and both values are made visible first, so a rebind starts from a known
            // state. Then both values show together, or one shows with the other hidden, or the
            // whole row is hidden when both are blank.
            transportNumberView.setVisibility(View.VISIBLE);
            final TextView companyView = view.findViewById(R.id.companyValueTV);
            companyView.setVisibility(View.VISIBLE);

            final View compNumberTL = view.findViewById(R.id.compNumberTL);
            compNumberTL.setVisibility(View.VISIBLE);
            if(hasAirLine && hasTransportNumber){
                transportNumberView.setText(transportNumber);
                companyView.setText(airlineCompany);
            }else if(AppUtils.isBlank(airlineCompany) && AppUtils.isBlank(transportNumber)){
                compNumberTL.setVisibility(View.GONE);
            }else if(hasAirLine){
                transportNumberView.setVisibility(View.GONE);
                companyView.setText(airlineCompany);
            }else if(hasTransportNumber){
                companyView.setVisibility(View.GONE);
                transportNumberView.setText(transportNumber);
            }

            ////////////////


            //// Start departure ///
            departureAirport = options.optString("departure_airport");
            // The departureAirport field is overwritten here on every pass. A blank name together
            // with invalid coordinates later hides the directions section.
            boolean hasDepartureAirport = !AppUtils.isBlank(departureAirport);
            String departure_terminal = options.optString("departure_terminal");
            String departure_address = options.optString("departure_address");
            // Terminal text or an address each count as terminal info, but the display step below
            // writes only departure_address.
            boolean hasDepartureTerminal = !AppUtils.isBlank(departure_terminal) || !AppUtils.isBlank(departure_address);
            AppUtils.isBlank(options.optString("departure"));
            boolean hasEstimatedDeparture = !AppUtils.isBlank(options.optString("estimated_departure"));

            // Dates and times are shown in the default locale's long and short styles. Parsing
            // uses the fixed ISO pattern with no zone, so values are read in the device's default
            // time zone, and parse(String) ignores any text after the seconds.
            final DateFormat dateFormat = DateFormat.getDateInstance(SimpleDateFormat.LONG);
            final DateFormat timeFormat = DateFormat.getTimeInstance(SimpleDateFormat.SHORT);
            final boolean isTrain = "Train".equalsIgnoreCase(transportType);
            boolean hasDepartureTime = false;
            // -1 marks a value that has not been parsed. Later checks use > 0 to test whether a
            // timestamp exists.
            long departure = -1;
            long estimatedDeparture = -1;
            SimpleDateFormat iso8601Formatter = null;
            // A blank or non-matching departure makes parse throw ParseException: the date text is
            // not set, departure stays -1 and hasDepartureTime stays false. The formatter is
            // assigned before parsing, so the arrival block can reuse it even after this failure.
            try {
                iso8601Formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                departure = iso8601Formatter.parse(options.optString("departure")).getTime();
                ((TextView) view.findViewById(R.id.dateDepartureTV)).setText(dateFormat.format(departure));

                // Display departure time if any
                final TextView departureTimeView = view.findViewById(R.id.timeDepartureTV);
                final TextView scheduledDepartureTimeView = view.findViewById(com.aruba.guide.R.id.scheduledTimeDepartureTV);
                // Both time views are hidden before the checks so a rebind clears times from the
                // previous JSON.
                departureTimeView.setVisibility(View.GONE);
                scheduledDepartureTimeView.setVisibility(View.GONE);
                // A departure time is shown only when departure_has_time is true, the date parsed
                // and the transport is a train. For a flight with a time set, both departure time
                // views stay hidden.
                hasDepartureTime = options.optBoolean("departure_has_time") && departure > 0 && isTrain;
                if(hasDepartureTime) {
                    // With an estimate, the main view shows the estimated time and the second view
                    // shows the scheduled time wrapped in was_STRING. estimatedDeparture is kept
                    // for the arrival day-offset check.
                    if(hasEstimatedDeparture){
                        departureTimeView.setVisibility(View.VISIBLE);
                        scheduledDepartureTimeView.setVisibility(View.VISIBLE);
                        estimatedDeparture = iso8601Formatter.parse(options.optString("estimated_departure")).getTime();
                        departureTimeView.setText(timeFormat.format(estimatedDeparture));
                        scheduledDepartureTimeView.setText(getString(R.string.was_STRING, timeFormat.format(departure)));
                    } else {
                        departureTimeView.setVisibility(hasEstimatedDeparture ? View.GONE : View.VISIBLE);
                        departureTimeView.setText(timeFormat.format(departure));
                    }
                }
            } catch (final ParseException e) {
                // The parse error is reported with the non-fatal flag, and binding continues with
                // the arrival block.
                AndroidUtils.reportException(e, false);
            }
            //// End departure ///



            //// Start arrival ///
            String arrivalAirport = options.optString("arrival_airport");
            boolean hasArrivalAirport = !AppUtils.isBlank(arrivalAirport);
            String arrival_terminal = options.optString("arrival_terminal");
            String arrival_address = options.optString("arrival_address");
            boolean hasArrivalTerminal = !AppUtils.isBlank(arrival_terminal) || !AppUtils.isBlank(arrival_address);
            // An arrival date, or the arrival_has_time flag, triggers parsing below. A set flag
            // with a blank arrival makes parse throw, and the catch then clears arrivalHasTime.
            boolean hasArrivalDate = !AppUtils.isBlank(options.optString("arrival"));
            TextView arrivalTimeView;
            TextView arrivalDayNumber;
            TextView scheduledArrivalTimeView;
            TextView scheduledArrivalDayNumber;
            long arrival = -1;
            long estimatedArrival = -1;
            boolean arrivalHasTime = false;

            // Arrival time and dates if any
            try {
                // A fresh Location is built on every pass. -500 is the fallback for missing keys.
                // MapUtils.isValidLocation decides whether the point is usable, and that result
                // picks the route URL form and, with the airport name, the directions section.
                location = new Location("network");

                double lat;
                double lon;

                // When the departure airport object exists, its coordinates are used even if
                // missing. The top-level departure_lat and departure_lng keys are read only when
                // that object is absent.
                if(transport_departure_airport != null) {
                    lat = transport_departure_airport.optDouble("latitude", -500);
                    lon = transport_departure_airport.optDouble("longitude", -500);
                } else{
                    lat = options.optDouble("departure_lat", -500);
                    lon = options.optDouble("departure_lng", -500);
                }
                location.setLongitude(lon);
                location.setLatitude(lat);
                boolean hasCoords = MapUtils.isValidLocation(location);

                TextView departureTerminalNumberTV = view.findViewById(R.id.departureTerminalNumberTV);
                departureTerminalNumberTV.setVisibility(View.VISIBLE);

                // afficher l'address de terminel s'il est exist
                final View depInfoLL = view.findViewById(R.id.depInfoLL);
                final View depInfoTitle = view.findViewById(R.id.depInfoTitle);
                depInfoLL.setVisibility(View.VISIBLE);
                depInfoTitle.setVisibility(View.VISIBLE);
                // With no airport, terminal info or shown time, the block falls back to the
                // departure city with the address line hidden, or is hidden entirely when the city
                // is blank too.
                if( !(hasDepartureAirport ||  hasDepartureTerminal || hasDepartureTime)) {
                    if(AppUtils.isBlank(departureCity)){
                        depInfoLL.setVisibility(View.GONE);
                        depInfoTitle.setVisibility(View.GONE);
                    } else {
                        final TextView departureCityNameTextView = view.findViewById(com.aruba.guide.R.id.departureCityNameTV);
                        departureCityNameTextView.setText(departureCity);
                        departureTerminalNumberTV.setVisibility(View.GONE);
                    }
                } else {
                    if(hasDepartureAirport) {
                        final TextView departureCityNameTextView = view.findViewById(com.aruba.guide.R.id.departureCityNameTV);
                        departureCityNameTextView.setText(departureAirport);
                    } else {
                        view.findViewById(com.aruba.guide.R.id.departureCityNameTV).setVisibility(View.GONE);
                    }
                    // The address is shown when terminal info exists and the airport name is
                    // either blank or different from the address ignoring case. An airport "North
                    // Terminal" with address "north terminal" hides the line so the same text is
                    // not shown twice.
                    if (hasDepartureTerminal && (!hasDepartureAirport || !departureAirport.equalsIgnoreCase(departure_address))) {
                        departureTerminalNumberTV.setText(departure_address);
                    } else {
                        departureTerminalNumberTV.setVisibility(View.GONE);
                    }
                }// fin if
                // afficher l'heure d'arrivee
                final boolean hasArrivalEstimated = !AppUtils.isBlank(options.optString("estimated_arrival"));
                arrivalDayNumber = view.findViewById(R.id.timeArrivalDayNumberTV);
                arrivalTimeView = view.findViewById(R.id.timeArrivalTV);
                scheduledArrivalTimeView = view.findViewById(R.id.scheduledTimeArrivalTV);
                scheduledArrivalDayNumber = view.findViewById(R.id.scheduledTimeArrivalDayNumberTV);

                // All four arrival time views are hidden first. Each branch below reveals only the
                // ones it fills, so a rebind leaves no stale time.
                arrivalTimeView.setVisibility(View.GONE);
                arrivalDayNumber.setVisibility(View.GONE);
                scheduledArrivalTimeView.setVisibility(View.GONE);
                scheduledArrivalDayNumber.setVisibility(View.GONE);
                try {
                    // Get arrival estimated
                    if(hasArrivalDate || options.optBoolean("arrival_has_time")) {
                        if(iso8601Formatter == null){
                            iso8601Formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        }
                        arrival = iso8601Formatter.parse(options.optString("arrival")).getTime();
                    }
                    // The arrival time needs both the flag and a successfully parsed date. Unlike
                    // the departure time, it is not limited to trains.
                    arrivalHasTime = options.optBoolean("arrival_has_time") && arrival > 0;
                    if(arrivalHasTime) {
                        if (hasArrivalEstimated) {
                            estimatedArrival = iso8601Formatter.parse(options.optString("estimated_arrival")).getTime();
                            arrivalTimeView.setVisibility(View.VISIBLE);
                            arrivalTimeView.setText(timeFormat.format(estimatedArrival));

                            // The estimated offset needs both estimated values. estimatedDeparture
                            // is set only for a train with a departure time and an estimate, so
                            // otherwise daysBetween stays 0 and no label appears.
                            int daysBetween = 0;
                            if(estimatedDeparture > 0 && estimatedArrival > 0){
                                daysBetween = (int) AppUtils.daysBetweenExact(AppUtils.startOfDayMillis(estimatedDeparture), AppUtils.startOfDayMillis(estimatedArrival));
                            }
                            // The label compares calendar days, not elapsed hours. An estimated
                            // departure at 23:40 and arrival at 00:20 the next day give "(+1)",
                            // and an arrival a day earlier gives "(-1)".
                            if(daysBetween != 0){
                                arrivalDayNumber.setVisibility(View.VISIBLE);
                                arrivalDayNumber.setText((daysBetween > 0 ? "(+" + (daysBetween) + ")" : "(" + (daysBetween) + ")"));
                            }
                            scheduledArrivalTimeView.setVisibility(View.VISIBLE);
                            // Resets the counter so the scheduled line computes its own offset
                            // from the scheduled departure and arrival, independent of the
                            // estimated one.
                            daysBetween = 0;
                            if(departure > 0 && arrival > 0){
                                daysBetween = (int) AppUtils.daysBetweenExact(AppUtils.startOfDayMillis(departure), AppUtils.startOfDayMillis(arrival)); // Time is truncated
                            }
                            // With a nonzero scheduled offset, the was_STRING wrapper goes around
                            // the day label and the time stays plain. With no offset, the wrapper
                            // goes around the time itself.
                            if(daysBetween != 0){
                                scheduledArrivalDayNumber.setVisibility(View.VISIBLE);
                                scheduledArrivalDayNumber.setText(getString(R.string.was_STRING, (daysBetween > 0 ? "(+" + (daysBetween) + ")" : "(" + (daysBetween) + ")")));
                                scheduledArrivalTimeView.setText(timeFormat.format(arrival));
                            } else{
                                scheduledArrivalTimeView.setText(getString(R.string.was_STRING, timeFormat.format(arrival)));
                            }
                        } else {
                            // No estimate: the scheduled arrival time is the main value, and the
                            // day offset is measured from the scheduled departure, with both
                            // values truncated to the start of their day.
                            arrivalTimeView.setVisibility(View.VISIBLE);
                            arrivalTimeView.setText(timeFormat.format(arrival));
                            int daysBetween = (int) AppUtils.daysBetweenExact(AppUtils.startOfDayMillis(departure), AppUtils.startOfDayMillis(arrival)); // Time is truncated
                            if(daysBetween != 0){
                                arrivalDayNumber.setVisibility(View.VISIBLE);
                                arrivalDayNumber.setText((daysBetween > 0 ? "(+" + (daysBetween) + ")" : "(" + (daysBetween) + ")"));
                            }
                        }// fin hasArrivalEstimated
                    }
                } catch (final ParseException e) {
                    // Unparseable arrival: no arrival time
                    arrivalHasTime = false;
                }
                // End arrival time

                // afficher l'adress de terminel s'il existe
                final TextView arrivalCityNameTextView = view.findViewById(R.id.arrivalCityNameTV);
                final TextView arrivalTerminalNumberTV = view.findViewById(R.id.arrivalTerminalNumberTV);
                // Both arrival text views are made visible first. The branches below hide
                // whichever one has nothing to show.
                arrivalCityNameTextView.setVisibility(View.VISIBLE);
                arrivalTerminalNumberTV.setVisibility(View.VISIBLE);

                // afficher le terminel de l'arrivee
                final View arrInfoLL = view.findViewById(R.id.arrInfoLL);
                final View arrivalInfoTitle = view.findViewById(R.id.arrivalInfoTitle);
                arrInfoLL.setVisibility(View.VISIBLE);
                arrivalInfoTitle.setVisibility(View.VISIBLE);
                // Mirrors the departure rules, except that a parsed arrival time counts as info.
                // The arrival block therefore stays visible even with no airport or address.
                if( !(hasArrivalAirport ||  hasArrivalTerminal || arrivalHasTime)) {// show arrivalCityNameTextView
                    if(AppUtils.isBlank(arrivalCity)){
                        arrInfoLL.setVisibility(View.GONE);
                        arrivalInfoTitle.setVisibility(View.GONE);
                    } else {
                        arrivalCityNameTextView.setText(arrivalCity);
                        arrivalTerminalNumberTV.setVisibility(View.GONE);
                    }
                } else { // show arrivalAddressTV
                    if(hasArrivalAirport) {
                        arrivalCityNameTextView.setText(arrivalAirport);
                    } else{
                        arrivalCityNameTextView.setVisibility(View.GONE);
                    }
                    if(hasArrivalTerminal && (!hasArrivalAirport || !arrivalAirport.equalsIgnoreCase(arrival_address))){
                        arrivalTerminalNumberTV.setText(arrival_address);
                    } else{
                        arrivalTerminalNumberTV.setVisibility(View.GONE);
                    }
                }// fin if



                final View classLL = view.findViewById(R.id.classLL);
                final View seatLL = view.findViewById(R.id.seatLL);
                // Class and seat rows start hidden and can come only from the nested user_infos
                // object. A missing, non-object or empty user_infos leaves both rows hidden and
                // both flags false.
                classLL.setVisibility(View.GONE);
                seatLL.setVisibility(View.GONE);
                // afficher la classe du siege
                boolean hasSeat = false;
                boolean hasClass = false;
                if (options.has("user_infos")) {
                    JSONObject userInfos = options.optJSONObject("user_infos");
                    if(userInfos != null && userInfos.length() > 0){
                        String transport_class = userInfos.optString("transport_class");
                        String seat_number = userInfos.optString("seat_number");

                        hasClass = !AppUtils.isBlank(transport_class);
                        hasSeat = !AppUtils.isBlank(seat_number);

                        // afficher le numero du siege
                        if (hasSeat) {
                            seatLL.setVisibility(View.VISIBLE);
                            ((TextView) view.findViewById(R.id.seatRefTV)).setText(seat_number);
                        }
                        // afficher transport class
                        if (hasClass) {
                            classLL.setVisibility(View.VISIBLE);
                            ((TextView) view.findViewById(R.id.classRefTV)).setText(transport_class);
                        }// en hasClass
                    }
                }// en user_infos
                final View flightDurationLayout = view.findViewById(R.id.flightDurationLL);
                flightDurationLayout.setVisibility(View.GONE);
                // Flight duration
                boolean hasFlightDuration = false;
                // The duration is treated as seconds and multiplied by 1000 before formatting, so
                // 5400 becomes 5,400,000 ms. Zero or a missing key keeps the row hidden.
                long flightDuration = options.optLong("transport_duration");
                if (flightDuration > 0) {
                    // The duration shows when both time flags are set or neither is. When exactly
                    // one is set, the empty branches leave the row hidden as set above.
                    final boolean displayDuration = options.optBoolean("departure_has_time") && options.optBoolean("arrival_has_time");
                    if (displayDuration) {
                        ((TextView) view.findViewById(R.id.flightDurationRefTV)).setText(AndroidUtils.formatDaysOrPeriod(context, flightDuration * 1000));
                        flightDurationLayout.setVisibility(View.VISIBLE);
                        hasFlightDuration = true;
                    } else if (options.optBoolean("departure_has_time")) { // only departure has time, remove duration field
                    } else if (options.optBoolean("arrival_has_time")) { // only arrival has time, remove duration field
                    } else {
                        ((TextView) view.findViewById(R.id.flightDurationRefTV)).setText(AndroidUtils.formatDaysOrPeriod(context, flightDuration * 1000));
                        flightDurationLayout.setVisibility(View.VISIBLE);
                        hasFlightDuration = true;
                    }// en get duration
                }// en flightDuration

                // afficher les informations aditionnels si necessaire
                removeCommentareSectionIfNeeded:{
                    final String comments = options.optString("comments");
                    String reservation_reference = options.optString("reservation_reference");
                    // A non-blank reservation_reference inside user_infos overrides the top-level
                    // one. A blank nested value keeps the top-level reference.
                    if (options.has("user_infos")) {
                        JSONObject userInfos = options.optJSONObject("user_infos");
                        if (userInfos != null && userInfos.length() > 0) {
                            String value = userInfos.optString("reservation_reference");
                            if(!AppUtils.isBlank(value)){
                                reservation_reference = value;
                            }
                        } }

                    final boolean hasValidReservationReference =  !AppUtils.isBlank(reservation_reference);
                    final View reservationLL = view.findViewById(R.id.reservationLL);
                    if(hasValidReservationReference) {
                        reservationLL.setVisibility(View.VISIBLE);
                        ((TextView) view.findViewById(R.id.reservationRefTV)).setText(reservation_reference);
                    } else reservationLL.setVisibility(View.GONE);

                    boolean hasTransportCraft = false;
                    final String transport_craft = options.optString("transport_craft");
                    // The transport_craft row is shown only for a non-blank value and hidden
                    // otherwise, so a rebind clears an old value.
                    hasTransportCraft = !AppUtils.isBlank(transport_craft);
                    final View transportCraftLL = view.findViewById(R.id.transportCraftLL);
                    if (hasTransportCraft) {
                        transportCraftLL.setVisibility(View.VISIBLE);
                        ((TextView) view.findViewById(R.id.transportCraftRefTV)).setText(transport_craft);
                    } else transportCraftLL.setVisibility(View.GONE);


                    // These final copies exist because the anonymous task can capture only
                    // effectively final locals, and several of these flags are reassigned above.
                    final boolean hasReservationRef = hasValidReservationReference;
                    final boolean hasCraft = hasTransportCraft;
                    final boolean displayDuration = hasFlightDuration;
                    final boolean displayClass = hasClass;
                    final boolean displaySeat = hasSeat;
                    // Tag names are resolved off the main thread from the tags array, which is
                    // null when the key is missing. Any exception is reported and null is
                    // returned, which onPostExecute treats like a blank tag string.
                    final BaseAsyncTask<Void, Void, String> loader = new BaseAsyncTask<Void, Void, String>() {
                        @Override
                        protected String doInBackground() {
                            try {
                                final TripDao sqlDB = TripDao.getInstance(getContext());
                                return TagTravelLoader.joinTagNames(sqlDB, options.optJSONArray("tags"));
                            } catch (final Exception e) {
                                AndroidUtils.reportException(e, false);
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(String userTag) {
                            super.onPostExecute(userTag);
                            // When isRemovingOrDetached() is true, the loaded tags are dropped and the section
                            // keeps its current state.
                            final boolean stopped = isRemovingOrDetached();
                            if(!stopped){
                                final boolean hasTags = !AppUtils.isBlank(userTag);
                                final boolean displayComments = !AppUtils.isBlank(comments);
                                String additionalInfo = "";
                                // Comments come first, then tags on a new line: comments "Window
                                // seat" with tags "Business" give "Window seat\nBusiness". With
                                // only one present, that one is shown alone.
                                if(hasTags && displayComments){
                                    additionalInfo = comments + "\n" + userTag;
                                } else if(hasTags) {
                                    additionalInfo = userTag;
                                } else if(displayComments) {
                                    additionalInfo = comments;
                                }

                                final boolean hasAdditionalInfo = !AppUtils.isBlank(additionalInfo);
                                if(hasAdditionalInfo) {
                                    view.findViewById(R.id.commentsTV).setVisibility(stopped ? View.GONE : View.VISIBLE);
                                    ((TextView) view.findViewById(R.id.commentsTV)).setText(additionalInfo);
                                } else{
                                    view.findViewById(R.id.commentsTV).setVisibility(View.GONE);
                                }
                                // The separator follows the comments alone, so tags without
                                // comments appear without it.
                                view.findViewById(R.id.additionalInfoSeparator).setVisibility(displayComments ? View.VISIBLE : View.GONE);

                                // display additional informations section
                                boolean needToDisplay = hasAdditionalInfo || hasReservationRef || hasCraft || displayDuration || displayClass || displaySeat;
                                if(needToDisplay) {
                                    view.findViewById(R.id.additionalInfoLL).setVisibility(stopped ? View.GONE : View.VISIBLE);
                                } else{
                                    view.findViewById(R.id.additionalInfoLL).setVisibility(View.GONE);
                                }
                            }
                        }
                    };
                    loader.execute();
                }// fin if

                // Render action buttons
                final WaitingButton deleteBtn = view.findViewById(com.aruba.guide.R.id.waitingDeleteBtn);

                deleteBtn.setVisibility(View.GONE);
                // afficher le button s'il est autorise a editerle transport
              if(options.has("hk_and_creator_id") && options.optInt("hk_and_creator_id") == AppPreferences.getInstance(context).loadUser(context).rank) {
                    editButton.setVisibility(View.VISIBLE);
                    deleteButton.setVisibility(View.VISIBLE);
                    deleteBtn.setVisibility(View.VISIBLE);
                    // Opens the edit form with request code 1, the type and the full JSON, the
                    // same call openItem makes.
                    editButton.setOnClickListener(v -> ItemDialogs.show(getChildFragmentManager(), 1, transportType, options.toString()));
                    // The waiting task runs onStart, then doInBackground, then onResult with the
                    // background value.
                    deleteBtn.setWaitingTask(new WaitingButton.WaitingTask() {
                        @Override
                        public void onStart() {
                            deleteButton.setEnabled(false);
                        }

                        @Override
                        public Object doInBackground() {
                            try {
                                final int voyageId = options.optInt("voyage_id");
                                // The voyage is re-synced only when deleteTransport returns a
                                // non-null result. An exception skips the sync and is reported
                                // with the true flag.
                                if(TransportApi.deleteTransport(context, voyageId,  options.optInt("id")) != null){
                                    VoyageImporter.syncVoyage(voyageId, (BaseMtripActivity) getActivity());
                                }
                            } catch (Exception e) {
                                AndroidUtils.reportException(e, true);
                            }

                            return null;
                        }

                        @Override
                        public boolean onResult(Object result) {
                            final boolean stopped = isRemovingOrDetached();

                            // A fragment being removed or detached returns false at once without
                            // touching views or listeners.
                            if(stopped) return false;
                            deleteButton.setEnabled(stopped);
                            // The parent fragment is checked before the activity, so at most one
                            // listener receives onTripDeleted, and the dialog is dismissed in
                            // either case.
                            if(getParentFragment() instanceof TransportFormFragment.TransportFormListener) {
                                final TransportFormFragment.TransportFormListener transportDialogListener = (TransportFormFragment.TransportFormListener) getParentFragment();
                                options.optString("transport_type");
                                transportDialogListener.onTripDeleted();
                            } else if(getActivity() instanceof TransportFormFragment.TransportFormListener) {
                                final TransportFormFragment.TransportFormListener transportDialogListener = (TransportFormFragment.TransportFormListener) getActivity();
                                options.optString("transport_type");
                                transportDialogListener.onTripDeleted();
                            }
                            dismiss();
                            return stopped;
                        }

                        @Override
                        public boolean validate() {
                            return true;
                        }
                    });
                }

                final View uberRB = view.findViewById(R.id.uberRB);
                // The ride button starts hidden on every pass and is shown only after the
                // background permission check succeeds.
                uberRB.setVisibility(View.GONE);

                // Direction section
                if(hasCoords || !AppUtils.isBlank(departureAirport)) {
                    // Display section
                    view.findViewById(R.id.directionLL).setVisibility(View.VISIBLE);

                    // Uber
                    final String uberKey = getString(R.string.uber_api_key);
                    // The ride option needs a non-blank uber_api_key string resource.
                    // VoyageQueries.isUberAllowed must also return true, and a query exception
                    // yields FALSE, which keeps the button hidden.
                    if (!AppUtils.isBlank(uberKey)) {
                        final BaseAsyncTask<Void, Void, Boolean> loader1 = new BaseAsyncTask<Void, Void, Boolean>() {

                            @Override
                            protected Boolean doInBackground() {
                                try {
                                    final TripDao sqlDB = TripDao.getInstance(getContext());
                                    return VoyageQueries.isUberAllowed(sqlDB);
                                } catch (Exception e) {
                                    return Boolean.FALSE;
                                }
                            }

                            @Override
                            protected void onPostExecute(Boolean boolResult) {
                                super.onPostExecute(boolResult);
                                if(boolResult != null){
                                    final boolean stopped = isRemovingOrDetached();
                                    if(!stopped && boolResult){
                                        uberRB.setVisibility(stopped ? View.GONE : View.VISIBLE);

                                        uberRB.setOnClickListener(v -> {
                                            if (!AppUtils.isBlank(uberKey) && !isRemovingOrDetached()) {
                                                // Pickup address: street (or airport name) and city
                                                String address;
                                                // The pickup address is street1, or the airport name
                                                // when street1 is blank, plus ", city" when a city
                                                // exists. A blank street1, name "North Terminal" and
                                                // city "Springfield" give "North Terminal,
                                                // Springfield". Without an airport object, the
                                                // address and name are empty, and only location is
                                                // passed.
                                                if (transport_departure_airport != null) {
                                                    address = transport_departure_airport.optString("street1");
                                                    if (AppUtils.isBlank(address)) {
                                                        address = AppUtils.toStringOrEmpty(transport_departure_airport.optString("name"));
                                                    }
                                                    final String city = transport_departure_airport.optString("city");
                                                    if (!AppUtils.isBlank(city)) {
                                                        address = address + ", " + city;
                                                    }
                                                } else {
                                                    address = "";
                                                }
                                                UberRideLauncher.requestRide(location, address, uberKey,
                                                        transport_departure_airport != null ? transport_departure_airport.optString("name") : "",
                                                        getContext());
                                            }
                                        });
                                    }
                                }
                            }

                        };
                        loader1.execute();
                    }
                    // Asks for the device location under the mapRouteBtn id. The result is handled
                    // in onLocationResult, and a permission prompt returns through
                    // onRequestPermissionsResult.
                    view.findViewById(R.id.mapRouteBtn).setOnClickListener(v -> requestLocation(R.id.mapRouteBtn, true));

                } else{
                    view.findViewById(R.id.directionLL).setVisibility(View.GONE);
                }

                // Weather at arrival
                final  FragmentTransaction ft = getChildFragmentManager().beginTransaction();

                try {
                    double Lat;
                    double Lon;

                    // Arrival coordinates come from the arrival airport object when present,
                    // otherwise from arrival_lat and arrival_lng, with the same -500 fallback as
                    // the departure point.
                    if(transport_arrival_airport != null) {
                        Lat = transport_arrival_airport.optDouble("latitude", -500);
                        Lon = transport_arrival_airport.optDouble("longitude", -500);
                    } else{
                        Lat = options.optDouble("arrival_lat", -500);
                        Lon = options.optDouble("arrival_lng", -500);
                    }
                    // The existing weather child is looked up by tag, so a rebind after an update
                    // reuses it instead of adding a second fragment.
                    final TransportWeatherFragment weatherFragment = (TransportWeatherFragment) getChildFragmentManager().findFragmentByTag(TransportWeatherFragment.class.toString());
                    boolean hasArrivalCoords = MapUtils.isValidCoordinate(Lat, Lon);
                    // Weather shows for usable arrival coordinates or a non-blank arrival city.
                    // Both are handed over so the weather fragment can work from either.
                    boolean showWeather = hasArrivalCoords || !AppUtils.isBlank(arrivalCity);

                    // There are three cases: add a new fragment when none exists, reload the
                    // existing one in place, or remove it when nothing is left to show. A commit
                    // happens only for an add or a remove.
                    if(weatherFragment == null && showWeather) {
                        ft.add(com.aruba.guide.R.id.fragment_container_weather, TransportWeatherFragment.newInstanceAt(arrivalCity, Lat, Lon), TransportWeatherFragment.class.toString());
                        ft.commit();
                    } else if(weatherFragment != null) {
                        if(showWeather){
                            weatherFragment.reloadAt(arrivalCity, Lat, Lon);
                        } else {
                            ft.remove(weatherFragment);
                            ft.commit();
                        }
                    }
                } catch (final Exception e) {
                    // A failure here is reported non-fatally and does not stop the share, update
                    // and disclaimer steps that follow.
                    AndroidUtils.reportException(e, false);
                }
                view.findViewById(R.id.shareBtn).setVisibility(View.GONE);
                final WaitingButton updateBtn = view.findViewById(R.id.waitingUpdateBtn);
                // The update button exists for trains only, and other transport types hide it on
                // every pass.
                if(isTrain) {
                    updateBtn.setVisibility(View.VISIBLE);

                    final View updateView = view.findViewById(com.aruba.guide.R.id.updateBtn);
                    updateBtn.setWaitingTask(new WaitingButton.WaitingTask() {
                        @Override
                        public void onStart() {
                            updateView.setEnabled(false);
                        }

                        @Override
                        public Object doInBackground() {
                            String destJson = null;
                            try {
                                // Re-syncs the voyage, then reads the visit JSON again by the
                                // booking's id. Any exception is reported and returns null, which
                                // onResult rejects.
                                final int voyageId = options.optInt("voyage_id");
                                VoyageImporter.syncVoyage(voyageId, (BaseMtripActivity) getActivity());

                                final TripDao sqlDB = TripDao.getInstance(getContext());
                                final int visitId = options.optInt("id");
                                destJson = DestinationQueries.getVisitsById(sqlDB, visitId);
                            } catch (Exception e) {
                                AndroidUtils.reportException(e, true);
                                return null;
                            }

                            return destJson;
                        }

                        @Override
                        public boolean onResult(Object mess) {
                            boolean stopped = isRemovingOrDetached();
                            // A detached fragment or a result that AppUtils.isBlank rejects
                            // returns false without rebinding.
                            if(stopped || AppUtils.isBlank((String) mess)) return false;
                            updateView.setEnabled(true);
                            // Rebinds the same root view with the fresh JSON. Because each section
                            // resets its own visibility, stale values are cleared, and the
                            // location and departureAirport fields are replaced.
                            bindTransport(getView(), (String) mess);

                            if(!isRemovingOrDetached()) {
                                // After the rebind, a listener is asked to dismiss, with the
                                // parent fragment checked before the activity, and only if the
                                // fragment is still attached.
                                if (getParentFragment() instanceof TransportFormFragment.TransportFormListener) {
                                    final TransportFormFragment.TransportFormListener listener = (TransportFormFragment.TransportFormListener) getParentFragment();
                                    listener.onDismissRequested();
                                } else if (getActivity() instanceof TransportFormFragment.TransportFormListener) {
                                    final TransportFormFragment.TransportFormListener listener = (TransportFormFragment.TransportFormListener) getActivity();
                                    listener.onDismissRequested();
                                }
                            }
                            return stopped;
                        }

                        @Override
                        public boolean validate() {
                            return true;
                        }
                    });
                }else {
                    updateBtn.setVisibility(View.GONE);
                }

                // Disclaimer for trains
                if(isTrain) {
                    // The disclaimer follows the same case-insensitive "Train" test as the update
                    // button.
                    view.findViewById(R.id.disclamerTV).setVisibility(View.VISIBLE);
                } else{
                    view.findViewById(R.id.disclamerTV).setVisibility(View.GONE);
                }
            } catch (final Exception e) {
                // Inner guard: an exception anywhere from the departure point onward is reported
                // non-fatally, and the steps after the failing line are skipped for this pass.
                AndroidUtils.reportException(e, false);
            }
        } catch (final Exception e) {
            AndroidUtils.reportException(e, false);
        }
    }// fin bindTransport


    @Override
    public final boolean isFullScreen() {
        // Always reports full screen, in line with the full-screen dialog style chosen in
        // showDialog.
        return true;
    }

    /** Opens the transport's edit form (request code 1) for its type and JSON. */
    public final void openItem(final String transportType, final JSONObject options) {
        // Uses request code 1 and the JSON text, the same as the edit button's listener, so both
        // open the same form.
        ItemDialogs.show(getChildFragmentManager(), 1, transportType, options.toString());
    }

    /** A screen that opens a transport's edit form. */
    public interface ItemOwner {
        void openItem(String transportType, JSONObject options);
    }
} // end of TransportDialogFragment class
