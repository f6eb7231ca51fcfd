/*
 * Parses one leg of a trip, such as a flight, from a server JSON object into display fields. These
 * cover the flight name, departure times and airport, layover flags, cancellation and tracking
 * state, and a terminal label. With null JSON only index is set. Subclasses call this constructor
 * first and then add their own fields.
 */
package com.velbevik.model.travel;

import android.content.Context;

import com.velbevik.tools.TripUtils;

import java.text.SimpleDateFormat;

import org.json.JSONObject;

import static com.velbevik.tools.AndroidUtils.reportException;
import static com.velbevik.tools.AppUtils.isBlank;

public class TransportSegment {
    public int index;
    public String companyLogo;
    public String terminal;
    public String airportTimeZone;
    public String departureAirport;
    public String departure;
    public String estimatedDeparture;
    public boolean isTracked;
    public boolean isDelayed;
    public String flightName;
    public boolean fromLayover;
    public boolean toLayover;
    public String transportType;
    public boolean cancelled;
    public String guideName;

    public TransportSegment(int index, JSONObject json, SimpleDateFormat formatServer, Context context) {
        this.index = index;
        if (json != null) {
            fromLayover = json.optBoolean("from_layover");
            companyLogo = json.optString("company_logo_small");
            departureAirport = json.optString("departure_airport");
            final JSONObject transportDepartureAirport = json.optJSONObject("transport_departure_airport");
            // The time zone is empty, not null, when the departure airport object or its region
            // name is missing.
            airportTimeZone = transportDepartureAirport != null && transportDepartureAirport.has("time_zone_region_name")
                    ? transportDepartureAirport.optString("time_zone_region_name") : "";
            final String airlineCode = json.optString("airline_code");
            final String transportNumber = json.optString("flight_number");
            // Airline code 'AB' with flight number '123' gives 'AB 123'; if either is blank, the
            // transport_number field is used instead.
            if (!isBlank(airlineCode) && !isBlank(transportNumber)) {
                flightName = airlineCode + " " + transportNumber;
            } else {
                flightName = json.optString("transport_number");
            }
            isTracked = json.optBoolean("is_tracked");
            cancelled = json.optBoolean("cancelled");
            estimatedDeparture = json.optString("estimated_departure");
            departure = json.optString("departure");
            guideName = json.optString("guide_name");
            toLayover = json.optBoolean("to_layover");
            transportType = json.optString("transport_type");
            // Delay is computed only when both times are present and differ as text. isDelayed
            // becomes true when departure parses later than estimated_departure, for example
            // departure 10:30 with an estimate of 10:00. A parse failure leaves it false.
            if ((!isBlank(estimatedDeparture)) && !isBlank(departure) && (!estimatedDeparture.equalsIgnoreCase(departure))) {
                try {
                    final long departureTime = formatServer.parse(departure).getTime();
                    final long estimatedTimeDeparture = formatServer.parse(estimatedDeparture).getTime();
                    isDelayed = departureTime > estimatedTimeDeparture;
                } catch (Exception e) {
                    isDelayed = false;
                    reportException(e, false);
                }
            }
            // terminal stays null when no departure terminal is sent; otherwise the suffix for the
            // transport type is placed in front of the terminal value.
            final String departureTerminal = json.optString("departure_terminal");
            if(!isBlank(departureTerminal)){
                terminal = TripUtils.getTerminalSuffix(transportType, context) + departureTerminal ;
            }
        }
    }
}
