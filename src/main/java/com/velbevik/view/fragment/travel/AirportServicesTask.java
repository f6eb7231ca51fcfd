/*
 * Loads the map of ancillary services for a flight off the UI thread. On the UI thread it shows
 * each service row whose key is in that map, sets the row title from the entry's name and attaches
 * a click listener. The task keeps every view and flight value those listeners need. Its
 * package-private open methods forward to the owning TransportFlightDialog, which starts the link
 * tasks, ride requests and location requests. The dialog hides these rows before it starts the
 * task, so binding here only makes rows visible or sets them GONE again.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.dao.entity.AncillaryModel;
import com.velbevik.uber.UberRideLauncher;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.model.AncillaryInfo;
import com.velbevik.dao.TripDao;

import java.util.HashMap;

import org.json.JSONObject;

final class AirportServicesTask extends AsyncTask<Void, Void, HashMap<String, AncillaryModel>> {

    final String departureCity;
    final JSONObject flight;
    final String departure;
    final boolean isValidAirport;
    final String estimatedDeparture;
    final JSONObject departureAirport;
    final View airportTransferTV;
    final View v;
    final String transportNumber;
    final String reservation;
    final View purchaseBaggageProtection;
    final View parkingRentalLL;
    final View departureLoungeLL;
    final Context context;
    final View uberRB;
    final View navigationBarView;
    final View lyftL;
    final TransportFlightDialog owner;

    AirportServicesTask(TransportFlightDialog owner, String departureCity, JSONObject flight, String estimatedDeparture, String departure, JSONObject departureAirport, View airportTransferTV, View v, String transportNumber, String reservation, View purchaseBaggageProtection, View parkingRentalLL, View departureLoungeLL, boolean isValidAirport, View uberRB, Context context, View navigationBarView, View lyftL) {
        this.owner = owner;
        this.departureCity = departureCity;
        this.flight = flight;
        this.estimatedDeparture = estimatedDeparture;
        this.departure = departure;
        this.departureAirport = departureAirport;
        this.airportTransferTV = airportTransferTV;
        this.v = v;
        this.transportNumber = transportNumber;
        this.reservation = reservation;
        this.purchaseBaggageProtection = purchaseBaggageProtection;
        this.parkingRentalLL = parkingRentalLL;
        this.departureLoungeLL = departureLoungeLL;
        this.isValidAirport = isValidAirport;
        this.uberRB = uberRB;
        this.context = context;
        this.navigationBarView = navigationBarView;
        this.lyftL = lyftL;
    }

    @Override
    protected HashMap<String, AncillaryModel> doInBackground(Void... params) {
        return load();
    }

    @Override
    protected void onPostExecute(HashMap<String, AncillaryModel> mess) {
        super.onPostExecute(mess);

        // Nothing is bound if the dialog is leaving, if loading failed and returned null, or if
        // the map is empty. In all three cases every row keeps the state the dialog gave it.
        boolean isOwnerRemoving = owner.isRemovingOrDetached();
        if (isOwnerRemoving) return;
        if (mess == null) return;
        if (mess.isEmpty()) return;

        // firstDate is the yyyy-MM-dd day of the scheduled departure, or of the estimated
        // departure when the scheduled one is blank. It is null when neither value is present or
        // the value does not parse.
        final String firstDate = TransportFlightDialog.parseDateOnly(estimatedDeparture, departure);

        // depIata is null when there is no departure airport and empty when the airport has no
        // iata code. The listeners receive it unchanged.
        final String depIata = departureAirport != null ? departureAirport.optString("iata"): null;

        final JSONObject transportAirline = flight.optJSONObject("transport_airline");
        // The ICAO code is empty text when the flight has no transport_airline object or that
        // object has no icao field.
        final String airlineIcao = AppUtils.emptyIfNull(transportAirline != null ? transportAirline.optString("icao", "") : "");

        // The transfer, baggage-protection and lounge rows all use the same listener type with the
        // same flight values. Only the ancillary entry passed to each one differs.
        if (mess.containsKey("airport_transfer")) {
            airportTransferTV.setVisibility(View.VISIBLE);
            final AncillaryModel ancillary = mess.get("airport_transfer");
            ((TextView) v.findViewById(R.id.title_aiport_transfer)).setText(ancillary.name);
            airportTransferTV.setOnClickListener(new AirportTransferClickListener(this,
                    ancillary,
                    departureCity,
                    depIata,
                    transportNumber,
                    firstDate,
                    reservation,
                    airlineIcao));
        } else {
            airportTransferTV.setVisibility(View.GONE);
        }

        // Before each later group of rows the owner state is checked again, and binding stops at
        // that point if the dialog is leaving.
        if (owner.isRemovingOrDetached()) return;
        // purchase baggage protection
        if (mess.containsKey("baggage_insurance")) {
            purchaseBaggageProtection.setVisibility(View.VISIBLE);
            final AncillaryModel ancillary = mess.get("baggage_insurance");
            ((TextView) v.findViewById(R.id.title_purchase_baggage_protection)).setText(ancillary.name);
            purchaseBaggageProtection.setOnClickListener(new AirportTransferClickListener(this,
                    ancillary,
                    departureCity,
                    depIata,
                    transportNumber,
                    firstDate,
                    reservation,
                    airlineIcao));
        } else {
            purchaseBaggageProtection.setVisibility(View.GONE);
        }

        // parking rental
        if (mess.containsKey("airport_parking_rental")) {
            parkingRentalLL.setVisibility(View.VISIBLE);
            final AncillaryModel ancillary = mess.get("airport_parking_rental");
            ((TextView) v.findViewById(R.id.title_parking_rental_tv)).setText(ancillary.name);
            // secondDate is the departure time minus three hours, formatted as HH:mm. For example,
            // 10:30:00 gives 07:30. The parking listener receives it together with firstDate.
            String secondDate = TransportFlightDialog.formatTime(estimatedDeparture, departure);
            parkingRentalLL.setOnClickListener(new TripOptionClickListener(this,
                    ancillary,
                    depIata,
                    firstDate,
                    secondDate));
        } else {
            parkingRentalLL.setVisibility(View.GONE);
        }

        if (owner.isRemovingOrDetached()) return;
        // airport lounge
        if (mess.containsKey("airport_lounge")) {
            final AncillaryModel ancillary = mess.get("airport_lounge");
            // The lounge row is shown only when a departure iata code exists. There is no else
            // branch, so without a code the row keeps the GONE state set in bindFlightDetails.
            if (!AppUtils.isBlank(depIata)) {
                departureLoungeLL.setVisibility(View.VISIBLE);
                departureLoungeLL.setOnClickListener(new AirportTransferClickListener(this,
                        ancillary,
                        departureCity,
                        depIata,
                        transportNumber,
                        firstDate,
                        reservation,
                        airlineIcao));
            }
        }

        if (owner.isRemovingOrDetached()) return;
        // car service
        if (mess.containsKey("car_service_uber") && departureAirport != null && isValidAirport) {

            // A blank API key in resources leaves only the ride button hidden. The route button
            // below is still shown and wired.
            final String uberKey = owner.getString(R.string.uber_api_key);
            if (!AppUtils.isBlank(uberKey)) {
                uberRB.setVisibility(View.VISIBLE);
                uberRB.setOnClickListener(new CarServiceClickListener(this, uberKey, departureAirport, context));
            }

            navigationBarView.setVisibility(View.VISIBLE);
            navigationBarView.setOnClickListener(new RouteRequestClickListener(this));
        }

        if (owner.isRemovingOrDetached()) return;
        if (mess.containsKey("car_service_lyft")) {
            // check if Lyft is installed
            if (AndroidUtils.isPackageInstalled("me.lyft.android", owner.getContext()) && isValidAirport) {
                lyftL.setVisibility(View.VISIBLE);
                lyftL.setOnClickListener(new TripCancelClickListener(this));
            }
        }
    }

    private HashMap<String, AncillaryModel> load() {
        try {
            // The map is looked up by departure city and flight id, and its keys are names such as
            // airport_transfer or airport_lounge. optInt returns 0 when the flight has no id.
            return AncillaryInfo.loadAncillaryMap(
                    departureCity,
                    flight.optInt("id"),
                    TripDao.getInstance(owner.getContext())
            );
        } catch (Exception ex) {
            // Any failure is reported and null is returned, which onPostExecute treats as no
            // services.
            AndroidUtils.reportException(ex, false);
        }
        return null;
    }

    void openPartnerLink(AncillaryModel link, String departureIata, String flightNumber, String departureDate, String reservation, String airlineIcao) {
        owner.openPartnerLink(owner.getContext(), link, departureIata, flightNumber, departureDate, reservation, airlineIcao);
    }

    void openParkingLink(AncillaryModel link, String departureIata, String departureDate, String departureTime) {
        owner.openParkingLink(owner.getContext(), link, departureIata, departureDate, departureTime);
    }

    void openUberRide(String apiKey, JSONObject airport, Context context) {
        if (!AppUtils.isBlank(apiKey)) {
            // The destination text is street1, or the airport name when street1 is blank, followed
            // by ", city" when a city exists. For example, a blank street1 with name X and city Y
            // gives "X, Y".
            String address = airport.optString("street1");
            if (AppUtils.isBlank(address)) {
                address = AppUtils.emptyIfNull(airport.optString("name"));
            }
            String city = airport.optString("city");
            String destination = !AppUtils.isBlank(city) ? address + ", " + city : address;
            // owner.location, which bindFlightDetails fills with the departure airport's
            // coordinates, is passed along with the destination text, the key and the airport
            // name.
            UberRideLauncher.requestRide(owner.location, destination, apiKey, airport.optString("name"), context);
        }
    }

    void requestRouteLocation() {
        owner.requestRouteLocation();
    }

    void openLyftRide() {
        owner.openLyftRide();
    }
}
